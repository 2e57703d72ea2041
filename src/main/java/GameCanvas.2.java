import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    int currentId;
    int boardOffsetY;
    int backSteps;
    String mimeTypes[] = {
        "audio/amr", "audio/wav", "audio/midi"
    };
    String resourcePaths[] = {
        "/25", "/11", "/21", "/23", "/22", ""
    };
    int currentSound = -1;
    int previousSound = -1;
    int cursor;
    int cursorY;
    String imagePaths[] = {
        "/10", "/8", "/3", "/4", "/13"
    };
    int frameCount;
    int frames[];
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    int playOrder[];
    int playCount;
    int flashTimer;
    int scoreB;
    int frameTotal;
    int animCount;
    int hitCount;

    int fileOffsets[];
    String fileNames[];
    int cursorX;
    int byteCursor;
    byte tileData[][];
    int tileFlags[];
    short levelLimits[];
    short lookupTable[];
    short spriteFrame[];
    short spriteWidth[];
    short charWidths2[];
    short frameHeights[];
    short charSpacing[];
    short frameOffsetsY[];
    short spriteParts[];
    int partCursor;
    short enemyX[];
    short enemyY[];
    Image images[];
    byte imageBytes[][];
    boolean imageLoaded[];
    int fileSizes[] = new int[imagePaths.length];
    int infoIds[];
    /**
     * One mask per combo step. All eight must be pressed in order.
     */
    int bitMasks[] = {
        1, 4, 4, 1, 2, 8, 8, 2
    };
    int comboIndex;
    boolean comboDone;
    Image backgroundImage;
    int carWidth;
    int maxCombo;
    int volume;
    int cellSize;
    int focusIndex;
    int menuItems[];
    int choiceIds[];
    int menuCounts[];
    short animFrames2[];
    short animDelays[];
    short animTypes[];
    short animPosX[];
    String helpLines[];
    int dirtyFlags;
    boolean gameOverFlag;
    boolean firstRun;
    boolean initialized;
    boolean imageToggle;
    byte keyCode;
    /**
     * Written little-endian into saveData[5..40] when the script sets saveData[82].
     */
    int defaultSaveValues[] = {
        0x350, 0x2ed, 0x2b3, 0x345, 0x306, 0x30e, 0x264, 0x38c, 0x360
    };
    int inputFire;
    int cursorPos;
    public static GameCanvas instance = null;
    boolean active;
    /**
     * Indices up to 87 are used.
     */
    byte saveData[] = new byte[88];
    int inputBits;
    int lives;
    int bonusTimer;
    boolean stateChanged;
    boolean initializedAnim;

    /**
     * Array sizes come from the counters flashTimer (frame sets), scoreB (cells), frameTotal
     * (sprites), hitCount (images) and animCount (parts), which must already cover every file in
     * playOrder. All indices run on across files, and the counters are cleared at the end.
     */
    final void loadSectionData() {
        int lookupIdx = 0;
        int cellIdx = 0;
        short spriteIdx = 0;
        short imageIdx = 0;
        DataInputStream stream;
        tileFlags = (new int[flashTimer]);
        levelLimits = (new short[flashTimer]);
        lookupTable = (new short[flashTimer]);
        spriteWidth = (new short[scoreB]);
        spriteFrame = (new short[scoreB]);
        charWidths2 = (new short[frameTotal]);
        frameHeights = (new short[frameTotal]);
        charSpacing = (new short[frameTotal]);
        frameOffsetsY = (new short[frameTotal]);
        enemyX = (new short[frameTotal]);
        enemyY = (new short[frameTotal]);
        imageBytes = (new byte[hitCount][]);
        imageLoaded = (new boolean[hitCount]);
        spriteParts = (new short[4 * animCount]);
        partCursor = 0;
        for (int fileIdx = 0; fileIdx < playCount; fileIdx++) {
            stream = openResourceStream(imagePaths[playOrder[fileIdx]], 0);
            byte data[] = new byte[fileSizes[playOrder[fileIdx]]];
            readFully(stream, data);
            // header: sprite count at 6, frame set count at 8, image count at 20; entries start at 22
            int pos = 6;
            int spriteCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int setCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            // Skips bytes 10..19 of the header.
            pos += 10;
            int imageCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            short spriteBase = spriteIdx;
            for (int n1 = 0; n1 < spriteCount; n1++) {
                int src;
                if (((src = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff) & 0x4000) == 0x4000) {
                    // flagged entry repeats an earlier sprite of the same file
                    short srcIdx = (short) ((short) (src & ~0x4000) + spriteBase);
                    charWidths2[spriteIdx] = charWidths2[srcIdx];
                    frameHeights[spriteIdx] = frameHeights[srcIdx];
                    charSpacing[spriteIdx] = charSpacing[srcIdx];
                    frameOffsetsY[spriteIdx] = frameOffsetsY[srcIdx];
                    enemyX[spriteIdx] = enemyX[srcIdx];
                    enemyY[spriteIdx] = enemyY[srcIdx];
                } else {
                    enemyY[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    int packed = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    // High byte is the width and low byte the height: 0x1208 gives width 18 and
                    // height 8.
                    charWidths2[spriteIdx] = (short) ((packed & 0xff00) >> 8);
                    frameHeights[spriteIdx] = (short) (packed & 0xff);
                    charSpacing[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    frameOffsetsY[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    // Image indices continue across files. If earlier files loaded 3 images and
                    // src is 1, this sprite uses image 4.
                    enemyX[spriteIdx] = (short) (src + imageIdx);
                }
                spriteIdx++;
            }

            for (int n2 = 0; n2 < setCount; n2++) {
                int header = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                int cellCount = (header & 0xff00) >> 8;
                tileFlags[lookupIdx] = 0;
                if ((header & 0xf) == 1) {
                    tileFlags[lookupIdx] |= 1;
                }
                // A frame set covers cells lookupTable through levelLimits inclusive. cellIdx 10
                // with cellCount 3 gives 10..12. With cellCount 0 the last cell is first - 1, so
                // loops over the set do nothing.
                lookupTable[lookupIdx] = (short) (cellIdx & 0xffff);
                levelLimits[lookupIdx] = (short) (lookupTable[lookupIdx] + cellCount - 1 & 0xffff);
                for (int n3 = 0; n3 < cellCount; n3++) {
                    int cell = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    int partCount = (cell & 0xf000) >> 12;
                    spriteFrame[cellIdx] = (short) ((cell & 0xf) << 8);
                    // low 12 bits: index of the first part, high 4 bits: number of parts
                    spriteWidth[cellIdx] = (short) (partCursor & 0xfff | (partCount & 0xf) << 12);
                    for (int p1 = 0; p1 < partCount; p1++) {
                        spriteParts[partCursor + 0] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        spriteParts[partCursor + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        int packedPart = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        // Low 14 bits are a file-local sprite index made global by spriteBase, and
                        // the top two bits go to slot 3. 0x8005 with spriteBase 20 gives sprite 25
                        // and value 2.
                        spriteParts[partCursor + 2] = (short) ((packedPart & 0x3fff) + spriteBase);
                        spriteParts[partCursor + 3] = (short) ((packedPart & 0xc000) >> 14);
                        partCursor += 4;
                    }
                    cellIdx++;
                }
                lookupIdx++;
            }

            // Image bytes are not part of the header block. They follow it in the stream, each a
            // size followed by that many bytes.
            for (int n4 = 0; n4 < imageCount; n4++) {
                short size = readShort(stream);
                imageBytes[imageIdx] = new byte[size];
                readFully(stream, imageBytes[imageIdx]);
                // Cleared so copyFrameToImage patches each image once before releaseImages turns
                // the bytes into an Image.
                imageLoaded[imageIdx] = false;
                imageIdx++;
            }
            closeStream(stream);
        }
        resetSectionCounters();
    }

    final int registerFile(String path, int offset) {
        // Each registered file reserves 18 tileData slots. The returned value is its first slot,
        // and fileNames holds at most 10 files.
        int start = byteCursor;
        byteCursor += 18;
        fileNames[cursorX] = path;
        fileOffsets[cursorX] = offset;
        cursorX++;
        return start;
    }

    final void loadFrameData() {
        int tileBase = 0;
        tileData = new byte[byteCursor][];
        for (int fileIdx = 0; fileIdx < cursorX; fileIdx++) {
            DataInputStream stream = openResourceStream(fileNames[fileIdx], fileOffsets[fileIdx]);
            short count = readShort(stream);
            for (int j = 0; j < count; j++) {
                short tileSize = readShort(stream);
                tileData[j + tileBase] = new byte[tileSize];
                readFully(stream, tileData[tileBase + j]);
            }

            // Files are laid out 18 slots apart, so a file must hold at most 18 entries or it runs
            // into the next file's slots.
            tileBase += 18;
            closeStream(stream);
        }

        resetFileTables();
    }

    /**
     * Copies tileData[k + l] into every image referenced by any part of any cell of frame set i +
     * (j & 0xfff).
     */
    final void copyFrames(int i, int j, int k, int l) {
        int base = i + ((j & 0xfff) >> 0);
        int target = l + k;
        for (int cell = lookupTable[base]; cell <= levelLimits[base]; cell++) {
            int part = spriteWidth[cell] & 0xfff;
            for (int count = (spriteWidth[cell] & 0xf000) >> 12; count > 0; count--) {
                copyFrameToImage(spriteParts[part + 2], target);
                part += 4;
            }
        }

    }

    final void copyFrameToImage(int frame, int index) {
        short s = enemyX[frame];
        // Only the first copy into an image takes effect. It must run before releaseImages, which
        // drops imageBytes and tileData.
        if (!imageLoaded[s]) {
            // patch the tile data into the image bytes after their first 33 bytes
            for (int j = 0; j < tileData[index].length; j++) {
                // The image bytes must be at least 33 bytes longer than the tile data.
                imageBytes[s][33 + j] = tileData[index][j];
            }

            imageLoaded[s] = true;
        }
    }

    final void drawFrameSet(Graphics g, int x, int y, int i, int j, byte flags[]) {
        int base = spriteWidth[i] & 0xfff;
        for (int k = (spriteWidth[i] & 0xf000) >> 12; k > 0; k--) {
            int id = 0;
            short s = spriteParts[base + 2];
            drawFrame(g, x + spriteParts[base + 0], y + spriteParts[base + 1], s, id, flags);
            base += 4;
        }

    }

    final void resetSectionCounters() {
        playOrder = new int[10];
        animCount = 0;
        frameTotal = 0;
        scoreB = 0;
        flashTimer = 0;
        playCount = 0;
        hitCount = 0;
    }

    final void resetFileTables() {
        fileNames = new String[10];
        fileOffsets = new int[10];
        byteCursor = 0;
        cursorX = 0;
    }

    final int getFrameWidth(int i) {
        return charWidths2[i];
    }

    final int getFrameHeight(int i) {
        return frameHeights[i];
    }

    final int measureTextWidth(String s, int i, int j, int k) {
        return drawText(null, s, 0, 0, i, j, k, null) >> 16;
    }

    final int measureTextHeight(String s, int i, int j, int k) {
        return drawText(null, s, 0, 0, i, j, k, null) & 0xffff;
    }

    final int drawText(Graphics g, String s, int xPos, int yPos, int spacing, int font, int firstFrame, byte flags[]) {
        int maxX = -1;
        short maxY = -1;
        if (s.length() == 0) {
            return 0;
        }
        int lineHeight = 0;
        boolean startOfLine = true;
        boolean lineBreak = false;
        boolean shortLine = false;
        int fixedWidth = 0;
        // bit 15 set and bit 31 clear selects a fixed advance per character
        if ((spacing & 0x80008000) == 32768) {
            fixedWidth = spacing & ~0x8000;
        }
        int base = firstFrame + ((font & ~0xffff) >> 16);
        int lineStartX = xPos;
        int length = s.length();
        int shift = 0;
        int charIdx = 0;
        do {
            char c;
            switch (c = s.charAt(charIdx)) {
                case '\b':
                    shift ^= 0x80;
                    break;

                case '\t':
                    lineBreak = true;
                    startOfLine = true;
                    shortLine = true;
                    break;

                case '\n':
                    lineBreak = true;
                    startOfLine = true;
                    shortLine = false;
                    break;

                case '\r':
                    // The current pen position becomes the left margin for later line breaks.
                    lineStartX = xPos;
                    startOfLine = true;
                    break;

                default:
                    // Glyph frames are indexed from ' ', so with base 100 and no shift, 'A' (65)
                    // maps to frame 133. '\b' adds 0x80, which selects the glyph set 128 frames
                    // further on.
                    int glyph = base + (c - 32) + shift;
                    // Line height comes from the first non-space glyph of each line, plus one
                    // pixel. After '\t' it is fixed at 6 + 1 = 7.
                    if (c != ' ' && startOfLine) {
                        if (shortLine) {
                            lineHeight = 6;
                        } else {
                            lineHeight = frameHeights[glyph];
                        }
                        shortLine = false;
                        lineHeight++;
                        startOfLine = false;
                    }
                    // A pending line break is applied only when the next printable character
                    // (space included) arrives, so trailing '\n' or '\t' never moves yPos.
                    if (lineBreak) {
                        yPos += lineHeight;
                        xPos = lineStartX;
                        lineBreak = false;
                    }
                    if (c != ' ') {
                        int drawX = xPos;
                        if (fixedWidth != 0) {
                            // The shift binds after the subtraction, which centres the glyph in
                            // the fixed cell. With fixedWidth 10 and width plus spacing 6, the
                            // glyph moves 2 pixels right.
                            drawX += fixedWidth - (charWidths2[glyph] + charSpacing[glyph]) >> 1;
                        }
                        if (g != null) {
                            drawFrame(g, drawX, yPos, glyph, 0, flags);
                        }
                        if (fixedWidth != 0) {
                            xPos += fixedWidth;
                        } else {
                            xPos += charWidths2[glyph] + charSpacing[glyph] + spacing;
                        }
                        short bottom = (short) (frameHeights[glyph] + (yPos + frameOffsetsY[glyph]));
                        if (xPos > maxX) {
                            maxX = xPos;
                        }
                        if (bottom > maxY) {
                            maxY = bottom;
                        }
                    } else if (fixedWidth != 0) {
                        xPos += fixedWidth;
                    } else {
                        // A space advances 3 pixels and does not add the spacing argument.
                        xPos += 3;
                    }
                    break;
            }
        } while (++charIdx < length);
        // Packs the extent as maxX in the high 16 bits and the lowest bottom edge in the low 16. A
        // string with no visible glyphs, such as "  ", leaves both at -1, so the result is -1 and
        // measureTextWidth returns -1. An empty string returns 0 instead.
        return maxX << 16 | maxY & 0xffff;
    }

    /**
     * After this, images are drawable and the raw bytes are gone, so copyFrameToImage can no
     * longer be used.
     */
    final void releaseImages() {
        images = new Image[imageBytes.length];
        for (int i = 0; i < imageBytes.length; i++) {
            images[i] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
            imageBytes[i] = null;
        }

        if (tileData != null) {
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = null;
            }

            tileData = null;
        }
        imageBytes = null;
    }

    /**
     * charSpacing and frameOffsetsY act as the frame's draw offsets. Frames wholly outside the 132
     * x 176 area are skipped before clipping.
     */
    final void drawFrame(Graphics g, int i, int j, int k, int l, byte flags[]) {
        int drawX = i + charSpacing[k];
        int drawY = j + frameOffsetsY[k];
        if (drawX >= 132 || drawY >= 176 || drawX + charWidths2[k] <= 0 || drawY + frameHeights[k] <= 0) {
            return;
        }
        // Intersects the frame rectangle with the bounds from setClipBounds. An empty intersection
        // draws nothing.
        int clipLeft = drawX;
        int clipW = charWidths2[k];
        if (clipLeft < clipX) {
            clipW -= clipX - clipLeft;
            clipLeft = clipX;
        }
        if (clipLeft + clipW > clipX + clipWidth) {
            clipW -= (clipLeft + clipW) - (clipX + clipWidth);
        }
        int clipTop = drawY;
        int clipH = frameHeights[k];
        if (clipTop < clipY) {
            clipH -= clipY - clipTop;
            clipTop = clipY;
        }
        if (clipTop + clipH > clipY + clipHeight) {
            clipH -= (clipTop + clipH) - (clipY + clipHeight);
        }
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        g.setClip(clipLeft, clipTop, clipW, clipH);
        if (l == 0) {
            // The whole image is drawn shifted up by enemyY, and the clip limits it to this
            // frame's strip.
            g.drawImage(images[enemyX[k]], drawX, drawY - enemyY[k], 0);
        } else {
            g.drawRegion(images[enemyX[k]], 0, enemyY[k], charWidths2[k], frameHeights[k], l, drawX, drawY, 0);
        }
    }

    final void setClipBounds(int i, int j, int k, int l) {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
    }

    final void loadMenuIds() {
        menuItems = instance.readIntTable(13);
        infoIds = instance.readIntTable(14);
    }

    final void enterState() {
        dirtyFlags = 0;
        initializedAnim = false;
        gameOverFlag = false;
        stateChanged = true;
        instance.prefetchSound(1);
        comboIndex = 0;
        instance.configureSlots(0, 0);
        instance.releaseResources();
        instance.cursorPos = instance.accumulateStats("/4");
        maxCombo = instance.accumulateStats("/13");
        // loadSectionData must run before releaseImages, which converts the loaded image bytes
        // into Images.
        instance.loadSectionData();
        instance.releaseImages();
        animFrames2 = new short[50];
        animDelays = new short[50];
        animTypes = new short[50];
        animPosX = new short[50];
        helpLines = new String[50];
        volume = 0;
        cellSize = 0;
        menuCounts = new int[37];
        // choiceIds, firstRun and comboDone survive later entries; only the first entry sets them.
        if (!initialized) {
            choiceIds = new int[25];
            firstRun = true;
            comboDone = false;
        }
        backgroundImage = instance.loadImage("/12");
        imageToggle = true;
        initialized = true;
        instance.configureSlots(0, 0);

        boolean saveNeeded = false;
        // 0x80000000 equals Integer.MIN_VALUE and means no branch below picked a state.
        int nextState = 0x80000000;
        lives = 0;

        if (instance.saveData[77] == 0) {
            nextState = 0x80000018;
        }

        if (instance.saveData[78 + 3] == 1) {
            firstRun = true;
        } else {
            if (instance.saveData[78] == 3) {
                // saveData[72] keeps a copy of saveData[4], which updateInput restores when
                // saveData[68] is 1.
                instance.saveData[68] = 1;
                instance.saveData[72] = instance.saveData[4];
                currentId = 0;
                boardOffsetY = 2;
                nextState = 0x80000008;
                saveNeeded = true;
            }
            if (instance.saveData[78] == 1) {
                saveNeeded = true;
            }
            if (instance.saveData[78] == 2) {
                instance.saveData[68] = 0;
                currentId = 0;
                boardOffsetY = 2;
                // Bit 2 of saveData[44] allows 8, bit 1 allows 5, otherwise 2.
                int maxSlots = 2;
                if ((instance.saveData[44] & 4) != 0) {
                    maxSlots = 8;
                } else if ((instance.saveData[44] & 2) != 0) {
                    maxSlots = 5;
                }
                // 31 + 32 and 28 + 35 are both index 63.
                if (instance.saveData[31 + 32] + 1 > maxSlots) {
                    if (instance.saveData[4] == 1) {
                        nextState = 0x80000009;
                    } else {
                        nextState = 0x8000000a;
                    }
                    instance.saveData[64] = 0;
                    instance.saveData[63] = 0;
                } else {
                    instance.saveData[28 + 35]++;
                    // saveData[63] / 3 selects a bit of saveData[44]. For 5 this is bit 1 (value
                    // 2). If that bit is clear, the value jumps to 6.
                    if ((instance.saveData[44] & 1 << instance.saveData[28 + 35] / 3) == 0) {
                        instance.saveData[28 + 35] = 6;
                    }
                    nextState = 0x80000008;
                }
                saveNeeded = true;
            }
        }

        if (nextState == Integer.MIN_VALUE) {
            applyOpcode(Integer.MIN_VALUE, 0);
        } else {
            applyOpcode(nextState, 1);
        }
        if (saveNeeded) {
            instance.saveRecord("S", instance.saveData, 78);
        }
        instance.setClipBounds(0, 0, 132, 176);
    }

    final void exitState() {
        initializedAnim = false;
        backgroundImage = null;
        instance.stopPlayback();
        // When quitRequested is set, the per-state arrays and resources are left in place.
        if (!instance.quitRequested) {
            clearItems();
            animPosX = null;
            animTypes = null;
            animDelays = null;
            animFrames2 = null;
            helpLines = null;
            menuCounts = null;
            instance.configureSlots(0, 0);
            instance.releaseResources();
        }
    }

    final byte updateInput() {
        byte result = 0;
        if (!instance.active) {
            return result;
        }

        initializedAnim = true;
        // The first active call only arms the state, when firstRun is set or a select key is down.
        // That call's input is consumed and acted on no further.
        if (!gameOverFlag) {
            if (firstRun || (instance.inputBits & 0x3000010) != 0) {
                gameOverFlag = true;
                firstRun = false;
            }
            return result;
        }
        if (keyCode != instance.saveData[77]) {
            stateChanged = true;
            keyCode = instance.saveData[77];
        }
        if (instance.currentSound != 1 || stateChanged) {
            if (carWidth == 0 && lives == 0 && instance.cursor != 1 && instance.cursorY != 1) {
                instance.queueSound(1);
            }
            if (carWidth == 4 && lives == 1 && stateChanged) {
                instance.stopPlayback();
            }
        }
        stateChanged = false;
        // key sequence from bitMasks completes the combo
        if (instance.inputBits != 0 && comboIndex < bitMasks.length && !comboDone) {
            if ((instance.inputBits & bitMasks[comboIndex]) != 0) {
                comboIndex++;
                if (comboIndex > bitMasks.length - 1) {
                    comboDone = true;
                    dirtyFlags |= 0xffff;
                }
            } else {
                comboIndex = 0;
            }
        }
        if (carWidth == 7 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0, 2);
            return result;
        }
        if (carWidth == 5 && (instance.inputBits & 0x300001f) != 0) {
            applyOpcode(0, 2);
            return result;
        }
        if (carWidth == 1 || carWidth == 13 || carWidth == 3) {
            // bonusTimer stays at or below 0. Down presses lower it to a bound derived from volume
            // and a frame height, and up presses raise it back to 0.
            if ((instance.inputBits & 0xa) != 0 && bonusTimer > -(volume - (176 - instance.getFrameHeight(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0) / 15)) {
                bonusTimer--;
                dirtyFlags |= 0xffff;
            }
            if ((instance.inputBits & 5) != 0 && bonusTimer < 0) {
                bonusTimer++;
                dirtyFlags |= 0xffff;
            }
            if ((instance.inputBits & 0x1000010) != 0) {
                applyOpcode(0, 2);
                return result;
            }
        }
        if (carWidth == 0 || carWidth == 6) {
            int step;
            if (carWidth == 0) {
                step = 1;
            } else {
                step = 2;
            }
            if ((instance.inputBits & 0xa) != 0) {
                // The flag is cleared at the old position before moving and set at the new one.
                setFlagForItems((byte) 0, boardOffsetY);
                boardOffsetY += step;
                // boardOffsetY stays in 0..cellSize-1. Wrapping forward resets to 0 without
                // carrying the remainder, so with cellSize 5 and step 2, 4 goes to 0.
                if (boardOffsetY >= cellSize) {
                    boardOffsetY = 0;
                }
                setFlagForItems((byte) 1, boardOffsetY);
            }
            if ((instance.inputBits & 5) != 0) {
                setFlagForItems((byte) 0, boardOffsetY);
                boardOffsetY -= step;
                if (boardOffsetY < 0) {
                    boardOffsetY = cellSize - 1;
                }
                setFlagForItems((byte) 1, boardOffsetY);
            }
            if ((instance.inputBits & 0x1000010) != 0) {
                // Cleared first so the check below sees only what runScript set.
                instance.saveData[78 + 4] = 0;
                byte scriptResult = runScript(animPosX[boardOffsetY], infoIds);
                if (instance.saveData[78 + 4] == 1 && menuCounts[lives] == 0x80000002) {
                    // store the default values little-endian, four bytes each from index 5
                    for (int i1 = 0; i1 < 9; i1++) {
                        instance.saveData[5 + i1 * 4 + 0] = (byte) (instance.defaultSaveValues[i1] & 0xff);
                        instance.saveData[5 + i1 * 4 + 1] = (byte) (instance.defaultSaveValues[i1] >> 8 & 0xff);
                        instance.saveData[5 + i1 * 4 + 2] = (byte) (instance.defaultSaveValues[i1] >> 16 & 0xff);
                        instance.saveData[5 + i1 * 4 + 3] = (byte) (instance.defaultSaveValues[i1] >> 24 & 0xff);
                    }
                    instance.saveRecord("S", instance.saveData, 78);
                }
                if (scriptResult == 1) {
                    applyOpcode(focusIndex, 1);
                    // Pending back steps are consumed once, and lives never goes below 0.
                    if (backSteps != 0) {
                        lives -= backSteps;
                        if (lives < 0) {
                            lives = 0;
                        }
                        backSteps = 0;
                    }
                    return result;
                }
            }
        }
        if (carWidth == 4) {
            if (instance.saveData[78 + 8] == 0) {
                if ((instance.inputBits & 8) != 0) {
                    instance.saveData[80]++;
                    // saveData[80] cycles through 0..8 in both directions.
                    if (instance.saveData[80] > 8) {
                        instance.saveData[80] = 0;
                    }
                    setFlagForItems((byte) 1, boardOffsetY);
                }
                if ((instance.inputBits & 4) != 0) {
                    instance.saveData[80]--;
                    if (instance.saveData[80] < 0) {
                        instance.saveData[80] = 8;
                    }
                    setFlagForItems((byte) 1, boardOffsetY);
                }
            }
            if ((instance.inputBits & 0x1000010) != 0) {
                if (instance.saveData[78 + 8] == 1) {
                    instance.saveData[79] = instance.saveData[63];
                    if (instance.saveData[68] == 1) {
                        instance.saveData[78] = 2;
                        // 4 + 83 is index 87. saveData[4] gets back the value enterState stored in
                        // saveData[72].
                        instance.saveData[4 + 83] = instance.saveData[2];
                        instance.saveData[4] = instance.saveData[72];
                        applyOpcode(0x80000001, 1);
                    } else {
                        applyOpcode(0x8000000e, 1);
                        if (instance.currentSound != -1) {
                            instance.queueSound(-1);
                        }
                    }
                } else {
                    instance.saveData[79] = instance.saveData[80];
                    if (instance.saveData[78] == 1) {
                        applyOpcode(0x80000001, 1);
                    } else {
                        applyOpcode(0x8000000e, 1);
                        if (instance.currentSound != -1) {
                            instance.queueSound(-1);
                        }
                    }
                }
                return result;
            }
        }
        if (carWidth == 12 && (instance.inputBits & 0x1000010) != 0) {
            boardOffsetY = instance.saveData[78];
            lives = 0;
            currentId = 0;
            applyOpcode(0x80000008, 1);
            return result;
        }
        if (carWidth == 9 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0x80000011, 1);
            return result;
        }
        if (carWidth == 11 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0x80000011, 1);
            return result;
        }
        if (carWidth == 2) {
            // Called on every update while carWidth is 2, and the method then returns 3.
            instance.startTimer(3000);
        }
        if (carWidth == 2) {
            if (instance.saveData[31 + 32] == 0) {
                // Clears saveData[45..52].
                for (int i = 0; i < 8; i++) {
                    instance.saveData[28 + 17 + i] = 0;
                }

            }
            result = 3;
            return result;
        }
        // The 0x2000000 key returns 1 to the caller on the top level or when lives is 0; otherwise
        // it steps back.
        if (carWidth != 2 && carWidth != 8 && (instance.inputBits & 0x2000000) != 0) {
            if (instance.saveData[77] == 0) {
                result = 1;
            } else {
                if (carWidth == 4 && instance.saveData[78 + 8] == 1) {
                    choiceIds[0] = 2;
                    applyOpcode(0x80000000, 0);
                } else {
                    if (lives == 0) {
                        result = 1;
                    } else {
                        applyOpcode(0, 2);
                    }
                }
            }
        }
        return result;
    }
}
