import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // --- Music Handling ---
    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    String[] resourcePaths = {"/25", "/11", "/21", "/23", "/22", ""};
    int previousSound = -1;
    int currentSound;
    int soundLoopCount;
    String[] Frames = {"/10", "/8", "/3", "/4", "/13"};
    int frameCount;
    int[] frameOffsets;
    int frameIndex;
    short[] frameData;
    int frameDataLength;
    Image sliderTrack;

    // --- Menu System ---
    int menuAction; // layout type of the open menu, low nibble of its definition
    int menuCount;
    int fieldCount;
    int pendingMenuId;
    int scriptParam;
    int menuID;
    int selectedItem;
    int[] menuData;
    int[] menuStates;
    /**
     * Menu ids are pushed with the high bit set.
     */
    int[] menuStack;
    int menuX;
    int titleYOffset;
    short[] posXarray2;
    short[] itemY;
    short[] itemFlags;
    short[] itemIds;
    String[] textStrings;

    // --- Flags ---
    boolean paused;
    boolean menuActive;
    boolean lastItem;
    boolean hasMenuFlag1;
    int menuSpriteBank;
    int maxLabelWidth;
    int repaintFlags;
    int uiSpriteBank;

    public static GameCanvas instance = null;
    /**
     * volatile so a write from another thread is seen by the paint code.
     */
    volatile boolean needsFullPaint;

    /**
     * 88-byte record. Offsets read here: times from 5 (four bytes per slot), 63, 68, 78 on, 80 and
     * 86.
     */
    byte[] recordData = new byte[0x58];

    // -----------------------------------------------------------------------------------
    // Menus & UI
    // -----------------------------------------------------------------------------------

    final void applyOpcode(int nextID, int actionType) {
        clearItems();
        fieldCount = 0;
        switch (actionType) {
            case 1:
                menuStates[menuID] = selectedItem;
                menuStack[menuX++] = menuID | 0x80000000;
                break;
            case 2:
                menuStates[menuID] = selectedItem;
                // Popped entries keep the high bit, and menuData is searched for that packed
                // value, so it must match a key stored with the bit set.
                int packedID = menuStack[--menuX];
                nextID = packedID;
                break;
            // Action 0 empties the back stack. Values other than 0, 1 and 2 leave it as it is.
            case 0:
                menuX = 0;
                break;
        }

        // Find menu definition
        int i = 0;
        // If nextID is absent, i runs to menuData.length and the read below throws.
        while (i < menuData.length) {
            if (menuData[i++] == nextID) break;
        }

        // Definition word: low nibble is the layout type, bits 4-7 the initial selection, bits
        // 8-11 the record index used by selection style 14.
        int definition = menuData[i++];
        menuAction = (definition & 15) >> 0;

        // Layout 10 shows no items. The old ones are already cleared, but menuID keeps the
        // previous menu.
        if (menuAction == 10) {
            return;
        }

        // Load menu items
        int dataPtr;
        // Item word: bits 0-11 item id, 12-19 text id, 20-25 record field, 26-28 text format. -1
        // ends the list.
        while ((dataPtr = menuData[i++]) != -1) {
            itemIds[menuCount] = (short) (dataPtr & 4095);
            layoutText(menuCount, dataPtr);
            menuCount++;
        }

        menuID = nextID & 0x7fffffff;
        setFlagForItems((byte) 0, -1);

        if (menuAction == 0 || menuAction == 5 || menuAction == 6) {
            // Centres 16 px rows above the soft-key bar. Example: a 16 px bar and 4 items give
            // (176 - 16 - 64) / 2 + 1 = 49.
            titleYOffset = (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - 16 * menuCount) / 2 + 0 + 1;
            for (int k = 0; k < menuCount; k++) {
                itemY[k] = (short) (16 * k);
            }
            if (menuAction == 0 || menuAction == 6) {
                // Initial selection: remembered per menu, taken from a record field, or fixed
                int styleType;
                if ((styleType = (definition & 240) >> 4) == 15) {
                    selectedItem = menuStates[menuID];
                } else if (styleType == 14) {
                    selectedItem = instance.recordData[(definition & 3840) >> 8];
                } else {
                    // Any other nibble is itself the index of the selected item.
                    selectedItem = (definition & 240) >> 4;
                }
                setFlagForItems((byte) 1, selectedItem);
            }
        }

        // The last item sits at the bottom of the screen
        if (menuAction == 2) {
            titleYOffset = (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - 16 * menuCount) / 2 + 0 + 1;
            for (int k = 0; k < menuCount - 1; k++) {
                itemY[k] = (short) (16 * k);
            }
            // titleYOffset is added at draw time, so the last item lands at y 161 whatever the
            // list height. It is right-aligned against x 132.
            itemY[menuCount - 1] = (short) (161 - titleYOffset);
            posXarray2[menuCount - 1] = (short) (132 - instance.measureTextWidth(textStrings[menuCount - 1], -1, 0, 0));
        }

        if (menuAction == 7) {
            // hasMenuFlag1 records which background is loaded ("/12" when true), so the image is
            // reloaded only when switching to or from layout 7. Clearing the field first drops the
            // old image before the new one is allocated.
            if (hasMenuFlag1) {
                sliderTrack = null;
                sliderTrack = instance.loadImage(new String("/9"));
                hasMenuFlag1 = false;
            }
        } else if (!hasMenuFlag1) {
            sliderTrack = null;
            sliderTrack = instance.loadImage(new String("/12"));
            hasMenuFlag1 = true;
        }

        if (menuAction == 1 || menuAction == 13 || menuAction == 3) {
            // In scrolling layouts titleYOffset counts scrolled rows, not pixels. Painting
            // multiplies it by 15, and it goes negative as the text scrolls up.
            titleYOffset = 0;
        }

        if (menuAction == 6) {
            int texts[] = {12, 24, 33};
            // The widest of three fixed labels sets the highlight width in layout 6.
            maxLabelWidth = -1;
            for (int j = 0; j < texts.length; j++) {
                int width2;
                if ((width2 = instance.measureTextWidth(instance.getString(texts[j]), -1, 0, 0)) > maxLabelWidth) {
                    maxLabelWidth = width2;
                }
            }
        }
        repaintFlags |= 0xffff;
    }

    /**
     * Only flags and texts are reset. Ids and positions are overwritten on the next load.
     */
    final void clearItems() {
        while (menuCount > 0) {
            menuCount--;
            itemFlags[menuCount] = 0;
            textStrings[menuCount] = null;
        }
    }

    final void layoutText(int itemIndex, int dataPtr) {
        int textID = (dataPtr & 0xff000) >> 12;
        int fieldID = (dataPtr & 0x3f00000) >> 20;

        if (menuAction == 1 || menuAction == 13 || menuAction == 7) {
            // Text Wrapping Logic
            int currentIdx = menuCount;
            String fullText = instance.getString(textID);
            boolean verticalWrap = false;
            boolean lineBreak = false;
            boolean overflow = false;
            boolean done = false;
            boolean indented = false;
            String word = new String("");
            String line = new String("");
            int indentation = 0;
            int nextIndent = 0;
            // Rows are 15 px apart. Height above the soft-key bar that does not fill a whole row
            // is split, half of it above the first row. Example: a 16 px bar leaves 160, ten rows
            // use 150, so row 0 is stored at 5 + 15 = 20.
            short lineY = (short) (currentIdx * 15 + (0 + (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15));
            int lengthPtr = 0;

            while (!done) {
                char ch;
                // charAt(0) throws on an empty string, so every wrapped text needs at least one
                // character. The last character always closes the final line.
                switch (ch = fullText.charAt(lengthPtr)) {
                    // A tab indents this line and the lines after it by 7 px, until a newline
                    // resets the indent.
                    case '\t':
                        verticalWrap = true;
                        indented = true;
                        nextIndent = 7;
                        indentation = 7;
                        break;
                    case '\n':
                        lineBreak = true;
                        verticalWrap = true;
                        nextIndent = 0;
                        break;
                    case ' ':
                        verticalWrap = true;
                        break;
                    case '\u00b7':
                        word = new StringBuffer().append(word).append('#').toString();
                        break;
                    default:
                        word = new StringBuffer().append(word).append(ch).toString();
                        break;
                }

                if (lengthPtr == fullText.length() - 1) {
                    lineBreak = true;
                    verticalWrap = true;
                    done = true;
                }

                while (verticalWrap || lineBreak || overflow) {
                    if (verticalWrap) {
                        String nextLine = line;
                        if (line.length() == 0) {
                            line = word;
                        } else {
                            line = new StringBuffer().append(line).append(" ").append(word).toString();
                        }
                        int prevLength = instance.measureTextWidth(line, -1, 0, 0);
                        if (indented) prevLength += indentation;

                        // Including the indent, a line must measure under 131 px.
                        if (prevLength < 131) {
                            word = "";
                            verticalWrap = false;
                            if (done) lineBreak = true;
                        } else {
                            // Word does not fit: emit the line without it
                            line = nextLine;
                            // verticalWrap stays set, so the same word is tried again on the fresh
                            // line. Continuation lines get no indent.
                            overflow = true;
                            nextIndent = 0;
                        }
                    }

                    if (!lineBreak && !overflow) {
                        continue;
                    }
                    textStrings[currentIdx] = line;
                    posXarray2[currentIdx] = (short) indentation;
                    itemY[currentIdx] = lineY;
                    lineY += 15;
                    currentIdx++;
                    line = "";
                    fieldCount++;

                    if (overflow) {
                        overflow = false;
                    } else {
                        lineBreak = false;
                        indented = false;
                    }
                    indentation = nextIndent;
                }
                lengthPtr++;
            }
            // The caller adds one to menuCount after this returns, so it is left one below the
            // next free slot and ends up equal to currentIdx.
            menuCount = currentIdx - 1;
            return;
        }

        // Bits 26-28 select the format. Only single-bit values have a case, and any other value
        // shows the plain text.
        switch (dataPtr & 469762048) {
            case 67108864:
                textStrings[itemIndex] = new StringBuffer().append(instance.getString(textID)).append(" ").append(Integer.toString(instance.recordData[fieldID])).toString();
                break;
            case 134217728:
                // The appended string is chosen by the record value, with ids three apart per
                // value.
                textStrings[itemIndex] = new StringBuffer().append(instance.getString(textID)).append(" ").append(instance.getString(63 + instance.recordData[fieldID] * 3)).toString();
                break;
            case 268435456:
                // Option text chosen by the value stored from record index 78 on
                textStrings[itemIndex] = instance.getString(textID + instance.recordData[fieldID + 78] * 3);
                break;
            default:
                textStrings[itemIndex] = instance.getString(textID);
                break;
        }

        if (menuAction == 3) {
            // Layout 3 rows use the same 15 px grid as wrapped text and count into fieldCount for
            // scrolling.
            itemY[itemIndex] = (short) (itemIndex * 15 + (0 + (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15));
            fieldCount++;
        }
        // Centred on the 132 px wide screen.
        posXarray2[itemIndex] = (short) ((132 - instance.measureTextWidth(textStrings[itemIndex], -1, 0, 0) >> 1) + 0);
    }

    // Runs the script block starting with key: opcode in the top nibble, operands in the lower bits
    final byte runScript(int key, int[] program) {
        int count = 0;
        boolean[] branchDepth = new boolean[10];
        for (int i = 0; i < 10; i++) branchDepth[i] = true;
        boolean execute = true;
        int result = 0;

        // Find entry point
        for (int entry = 0; entry < program.length; entry++) {
            if (program[entry] == key) {
                // Loop through instruction list until -1
                for (; program[entry] != -1; entry++) {
                    // Top nibble is the opcode, bits 8-15 a record index or menu id, and the low
                    // byte a value or index.
                    int data = program[entry] & 0xfffffff;
                    int interVar = (program[entry] & 0xff00) >> 8;
                    byte fieldVar = (byte) (program[entry] & 0xff);
                    int type;

                    // If, else and end run even when execute is false, so nesting stays balanced
                    // inside a skipped branch. branchDepth holds ten levels. Deeper nesting, or an
                    // else or end with no open if, throws.
                    switch (type = program[entry] & 0xf0000000) {
                        case 268435456:
                            branchDepth[count++] = execute;
                            if (execute) execute = instance.recordData[interVar] == fieldVar;
                            break;
                        case 536870912:
                            // Else flips only when the enclosing level was running, so both arms
                            // stay off inside a skipped block.
                            if (branchDepth[count - 1]) execute = !execute;
                            break;
                        case 805306368:
                            count--;
                            execute = branchDepth[count];
                            break;
                        default:
                            break;
                    }

                    if (execute) {
                        switch (type) {
                            case -2147483648:
                                instance.recordData[interVar] = fieldVar;
                                instance.saveRecord("S", instance.recordData, 0x4e);
                                break;
                            case -1879048192:
                                result = 5;
                                break;
                            case -1610612736: {
                                int itemIdx;
                                // If no item has the id in bits 20-27, itemIdx stops at menuCount
                                // and the text goes into the slot after the last item.
                                for (itemIdx = 0; itemIdx < menuCount
                                        && itemIds[itemIdx] != (program[entry] & 0xff00000) >> 20; itemIdx++) {}
                                // The shift moves the operand into layoutText's layout: bits 0-7
                                // become the text id, 8-13 the field and 14-16 the format. Bits
                                // 20-27 fall off the top.
                                layoutText(itemIdx, data << 12);
                                repaintFlags |= 0xffff;
                                break;
                            }
                            case -1342177280:
                                scriptParam = data;
                                break;
                            case -1073741824:
                                instance.queueSound(fieldVar);
                                break;
                            case -805306368:
                                instance.stopPlayback();
                                break;
                            case -536870912:
                                instance.requestVibrate(333);
                                break;
                            case -268435456:
                                // Goes back to the previous menu. The 0 is replaced by the popped
                                // id.
                                applyOpcode(0, 2);
                                break;
                            case 1073741824:
                                return (byte) result;
                            case 1342177280:
                                // fieldVar is a signed byte, so the source index must be below
                                // 128.
                                instance.recordData[interVar] = instance.recordData[fieldVar];
                                break;
                            case 1879048192: {
                                // The high bit marks a menu id the same way menuStack entries do.
                                // applyOpcode masks it off.
                                int target = interVar | 0x80000000;
                                result = 1;
                                pendingMenuId = target;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return (byte) result;
            }
        }
        // 6 means the key was not found. Otherwise the result is 0, 1 after a menu jump or 5,
        // whichever was set last.
        return 6;
    }

    /**
     * index is the flag value: 0 clears the highlight and 1 sets it. An i of -1 applies it to
     * every item.
     */
    final void setFlagForItems( byte index, int i) {
        if (i == -1) {
            for (int n = menuCount; n > 0; ) {
                n--;
                setItemFlag(n, index);
            }
            return;
        }
        setItemFlag(i, index);
    }

    final void setItemFlag(int i, int flag) {
        // Only bit 7, the highlight, is changed. Other flag values do nothing.
        if (flag == 0) {
            itemFlags[i] &= -129;
            repaintFlags |= 0xffff;
            return;
        }
        if (flag == 1) {
            itemFlags[i] |= 0x80; // Set bit 7 (128)
            repaintFlags |= 0xffff;
            return;
        }
    }

    // -----------------------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------------------

    final void paintItems(Graphics g) {
        g.setColor(16777215);
        int BaseX = 0;

        for (int i = 0; i < menuCount; i++) {
            // Scrolling text: only lines inside the visible window
            if ((menuAction == 1 || menuAction == 13 || menuAction == 3)
                    && itemY[i] + titleYOffset * 15 < (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0) / 15 * 15
                    + (0 + (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15) - 1
                    && itemY[i] + titleYOffset * 15 >= 0 + (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15 - 1) {
                String text = textStrings[i];
                short x = posXarray2[i];

                // Drawn 15 px above the stored row, so with a 5 px margin row 0 (stored at 20)
                // draws at y 5.
                instance.drawText(g, text, x, itemY[i] + titleYOffset * 15 - 15, -1, 0, 0, null);
            }

            if (menuAction == 0 || menuAction == 2 || menuAction == 5 || menuAction == 8 || menuAction == 9 || menuAction == 12 || menuAction == 11) {
                String text = textStrings[i];
                short x = posXarray2[i];

                // Highlight bar behind the selected item
                if ((itemFlags[i] & 0x80) != 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setColor(0x10314A);
                    // A dark 128x15 bar under a 127x14 one leaves a one-pixel dark edge on the
                    // right and bottom.
                    fillSlantedRect(g, 2, titleYOffset + itemY[i] + BaseX, 128, 15, 2);

                    g.setColor(0xA0314A);
                    fillSlantedRect(g, 2, titleYOffset + itemY[i] + BaseX, 127, 14, 2);
                }

                instance.drawText(g, text, x, itemY[i] + titleYOffset, -1, 0, 0, null);
            }
        }

        if (menuAction == 4) {
            // When record 86 is 1, the slot comes from 63 instead of 80 and the arrows are not
            // drawn.
            boolean hasSave = (instance.recordData[86] == 1);
            byte slot = hasSave ? instance.recordData[63] : instance.recordData[80];

            int Pane2xVar = 0;

            drawCenteredText(g, instance.getString(183 + slot * 3), 88
                    - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1) - 30 - 6 + 15);

            // With a save, string 171 or 141 is shown depending on record 68. Without one, string
            // 174 is shown.
            int stringID = 174;
            if (hasSave) {
                if (instance.recordData[68] == 1) {
                    stringID = 171;
                } else {
                    stringID = 141;
                }
            }

            drawCenteredText(g, instance.getString(stringID), 88
                    - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1) - 30 - 6);

            // Time stored little-endian, four bytes per slot from index 5
            int clockValue = (instance.recordData[5 + (slot << 2) + 0] & 0xFF)
                    + ((instance.recordData[5 + (slot << 2) + 1] & 0xFF) << 8)
                    + ((instance.recordData[5 + (slot << 2) + 2] & 0xFF) << 16)
                    + ((instance.recordData[5 + (slot << 2) + 3] & 0xFF) << 24);
            drawClock(g, clockValue, 88 - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)
                    + instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) + 6);

            // Car Image Draw (Centered ChoiceBox)
            instance.drawFrame(g, 66 - (instance.getFrameWidth(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1),
                    88 - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1),
                    ((menuSpriteBank & ~0xffff) >> 16) + 3 + slot, 0, null);

            // Left/right arrows beside the car
            if (!hasSave) {
                instance.drawFrame(g,
                        66 - (instance.getFrameWidth(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1) - 3
                        - instance.getFrameWidth(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 2),
                        (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 2) >> 1)
                        + (88 - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)),
                        ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 2, 0, null);

                instance.drawFrame(g,
                        66 - (instance.getFrameWidth(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)
                        + instance.getFrameWidth(((menuSpriteBank & ~0xffff) >> 16) + 3) + 3,
                        (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)
                        - (instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 3) >> 1)
                        + (88 - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1)),
                        ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 3, 0, null);
            }
        }

        if (menuAction == 6) {
            int[] credFrame = {((menuSpriteBank & ~0xffff) >> 16) + 0 + 0, ((menuSpriteBank & ~0xffff) >> 16) + 0 + 1,
                    ((menuSpriteBank & ~0xffff) >> 16) + 0 + 2};
            int hStepS = instance.getFrameHeight(credFrame[0]) + 4;
            // The icon column, a 4 px gap and the widest label, centred on x 66.
            int frameX = 66 - (maxLabelWidth + 4 + instance.getFrameWidth(credFrame[0]) >> 1);
            int frameY;
            int textRowY = frameY = (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4)
                    - 0 - 0 >> 1) - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 0 + 0) * 3 + 8 >> 1)
                    + 0 - 5;

            for (int i = 0; i < 3; i++) {
                instance.drawFrame(g, frameX, frameY, credFrame[i], 0, null);
                frameY += hStepS;
            }

            int hStepF = hStepS - 15;
            int textX = frameX + (instance.getFrameWidth(credFrame[0]) + 4);

            for (int i = 0; i < menuCount; i++) {
                // The last item is centred
                if (i == menuCount - 1) {
                    textX = 132 - instance.measureTextWidth(textStrings[i], -1, 0, 0) >> 1;
                }

                if ((itemFlags[i] & 128) != 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setColor(0xA0314A);
                    if (i == menuCount - 1) {
                        fillSlantedRect(g, 2, textRowY + 0, 128, 14, 2);
                    } else {
                        fillSlantedRect(g, textX - 2, textRowY + 0, maxLabelWidth + 4, 14, 2);
                    }
                }
                instance.drawText(g, textStrings[i], textX, textRowY, -1, 0, 0, null);
                // Two rows per icon: steps alternate between 15 and hStepS - 15, so each pair
                // advances one icon height plus 4. Example: 26 px icons give 30 px per pair, 15
                // and 15.
                textRowY += (i & 1) == 0 ? 15 : hStepF;
            }
        }
    }

    final void drawCenteredText(Graphics g, String string, int i) {
        int width = instance.measureTextWidth(string, -1, 0, 0);
        instance.drawText(g, string, 132 - width >> 1, i, -1, 0, 0, null);
    }

    // Draws a time given in tenths of a second as mm'ss,t
    final void drawClock(Graphics g, int time, int y) {
        String str;
        // Example: 754 gives 1 min, 15 s and 4 tenths, shown as "01'15,4" after string 180. Zero
        // or negative shows "--:--".
        int minutes = time / 600;
        int seconds = time / 10 % 60;
        int tenths = time % 10;

        if (time > 0) {
            String minutePart = new StringBuffer().append(instance.getString(180)).append(minutes
                < 10 ? "0" : "").append(Integer.toString(minutes)).toString();

            String secondPart = new StringBuffer().append(seconds < 10 ? "0" : "").append(Integer.toString(seconds)).toString();

            String tenthPart = Integer.toString(tenths);
            str = new StringBuffer().append(minutePart).append("'").append(secondPart).append(",").append(tenthPart).toString();
        } else {
            str = new StringBuffer().append(instance.getString(180)).append("--:--").toString();
        }

        int width = instance.measureTextWidth(str, -1, 0, 0);
        instance.drawText(g, str, 132 - width >> 1, y, -1, 0, 0, null);
    }

    final void paintOverlay( Graphics g) {
        // A full repaint request pauses and sets every repaint bit. Inside a menu only the low 16
        // bits are kept.
        if (instance.needsFullPaint) {
            repaintFlags = -1;
            paused = true;
        }
        if (!paused) return;

        if (menuActive) {
            if (instance.needsFullPaint) {
                repaintFlags = 65535;
            }
            int BaseX = 0;
            g.setClip(0, 0, 132, 176);

            // Bit 1: background, bit 4: items, bit 2: soft key and scroll arrows
            if ((repaintFlags & 1) == 1) {
                // Each bit is cleared as its part is drawn, so later frames redraw only what was
                // flagged. The background goes first so items and arrows paint over it.
                repaintFlags &= -2;
                if (menuAction == 7) {
                    g.drawImage(sliderTrack, 0, 0, 0);
                } else {
                    g.drawImage(sliderTrack, 0, 0, 0);
                }
            }

            if ((repaintFlags & 4) == 4) {
                repaintFlags &= -5;
                paintItems(g);
            }

            if ((repaintFlags & 2) == 2) {
                repaintFlags &= -3;
                if (menuAction == 1 || menuAction == 13 || menuAction == 3) {
                    // The up arrow shows once scrolled. The down arrow shows while rows remain
                    // below. Example: 14 lines with 10 visible keep it until titleYOffset reaches
                    // -4.
                    if (titleYOffset < 0) {
                        instance.drawFrame(g, 67, 176 - (instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 0)
                            + 1), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 1, 0, null);
                    }
                    if (titleYOffset > -(fieldCount - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff)
                        >> 16) + 240 + 4) - 0 - 0 - 0) / 15)) {
                        instance.drawFrame(g, 66 - instance.getFrameWidth(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 0) - 1, 176
                            - (instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 0) + 1),
                            ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 0, 0, null);
                    }
                }

                // Layouts 2, 8 and 7 draw no soft-key frames.
                if (menuAction != 2 && menuAction != 8 && menuAction != 7) {
                    instance.drawFrame(g, 132 - instance.getFrameWidth(((instance.uiSpriteBank &
                        ~0xffff) >> 16) + 240 + 4), 176 - instance.getFrameHeight(((instance.uiSpriteBank &
                        ~0xffff) >> 16) + 240 + 4), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 6, 0, null);

                    int var30 = ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4;
                    instance.drawFrame(g, 0, 176 - instance.getFrameHeight(((instance.uiSpriteBank &
                        ~0xffff) >> 16) + 240 + 4), var30, 0, null);
                }
            }
        }

        // Outside a menu while paused, the same frame goes in both corners unless lastItem is set.
        if (!menuActive && paused && !lastItem) {
            instance.drawFrame(g, 132 - instance.getFrameWidth(((instance.uiSpriteBank &
                ~0xffff) >> 16) + 240 + 4), 176 - instance.getFrameHeight(((instance.uiSpriteBank &
                ~0xffff) >> 16) + 240 + 4), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 6, 0, null);

            instance.drawFrame(g, 0, 176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >>
                16) + 240 + 4), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 6, 0, null);
        }
    }

    /**
     * Cuts the corners of a bar: each pass is 2 px wider, 2 px shorter and 1 px lower. Example: x
     * 2, w 128, h 15, offset 2 draws x 3 w 126 h 15, then x 2 w 128 h 13. Offset 0 draws nothing.
     */
    final void fillSlantedRect( Graphics g, int x, int y, int w, int h, int offset) {
        x--;
        w += 2;
        int currentX = x + offset;
        int currentW = w - (offset << 1);
        for (int i = 0; i < offset; i++) {
            g.fillRect(currentX, y, currentW, h);
            h -= 2;
            currentW += 2;
            currentX--;
            y++;
        }
    }
}
