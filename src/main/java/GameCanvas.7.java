import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    int[] stepChange = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};
    String[] soundFiles = {"/25", "/11", "/21", "/23", "/22", ""};
    int soundCount;
    int currentSound;
    int[] soundLengths;
    short imageCount;
    int[] imageOffsets;
    int dataSize;
    int[] dataOffsets;
    int[] paletteData;
    int cursorX;
    int cursorY;
    int selection;
    int menuTop;
    int menuSize;
    int scrollOffset;
    int textLength;
    int textOffset;
    int textLine;
    byte[][] textData;
    short[] textIndex;
    int spriteCount;
    short[] imageIndex;
    Image[] images;
    boolean[] imageLoaded;
    boolean imagesDirty;
    Image bufferImage;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int viewX;
    int viewY;
    int viewWidth;
    int[] opponentTimes = {853, 754, 696, 842, 779, 787, 617, 913, 869};
    int[] defaultBestTimes = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    // pairs of (racer id, time) in finishing order
    int[] standings;
    int bestTime;
    byte[] championshipPoints;
    int[] racerData;
    Image backgroundImage;
    Image horizonImage;
    int horizonWidth;
    Image groundImage;
    int startX;
    int startY;
    int trackIndex;
    int[][] trackPath;
    int[] spriteSets;
    int[] dataBlocks;
    int pathIndex;
    int raceTime;
    int raceLap;
    String[] soundNames = {"/5", "/6", "/7"};
    String[] midiNames = {"/19", "/20"};
    int[] spriteVariants = {0, 2};
    int[] recolorSprites = {3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    boolean demoShown;
    int phase;
    Image[] tiles;
    Image splashImage;
    int[] tileFrames = {0, 6, 3, 5};
    boolean demoReleased = false;
    public static GameCanvas instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean quitRequested;
    volatile boolean repaintPending;
    volatile boolean repaintAll;
    volatile boolean needsFullPaint;
    boolean firstRun;
    volatile boolean hidden;
    int gameState;
    Random random;
    int vibrateRequest;
    long vibrateEnd;
    boolean muted;
    long timerEnd;
    boolean timerExpired;
    int frameIndex;
    long frameTimestamp;
    byte[] saveData = new byte[88];
    // key bits: presses are recorded from index 0, releases from index 2
    int[] keyStates = new int[5];
    int keysHeld;
    int keysHit;

    /**
     * Sprite sets 1 and 2 load the same sheet, so each can be recoloured with its own variant, 0
     * or 2. Recolouring and prepareSprite run before buildImages(), and images is read only after
     * it.
     */
    final void loadLevel(int i) {
        spriteSets[0] = loadSpriteSheet(new String("/8"));
        for (int i1 = 0; i1 < 2; i1++) {
            spriteSets[1 + i1] = loadSpriteSheet(new String("/3"));
        }
        dataBlocks[1] = loadBinary(new String("/14"), 0);
        dataBlocks[0] = loadBinary(new String("/14"), 688);
        processImages();
        processData();
        for (int i1 = 0; i1 < 2; i1++) {
            for (int i2 = 0; i2 < recolorSprites.length; i2++) {
                recolorSprite(recolorSprites[i2], spriteSets[1 + i1], dataBlocks[1], spriteVariants[i1]);
            }
        }
        // the upper 16 bits of a sprite set hold its first sprite index
        prepareSprite(((spriteSets[0] & ~0xffff) >> 16) + 146, dataBlocks[0] + 9 + i);
        buildImages();
        backgroundImage = images[imageIndex[((spriteSets[0] & ~0xffff) >> 16) + 146]];
        horizonImage = loadImage(new String(soundNames[layouts[i][1][0]]));
        groundImage = loadImage(new String(midiNames[layouts[i][2][0]]));
        horizonWidth = horizonImage.getWidth();
        startX = layouts[i][0][0];
        startY = layouts[i][0][1];
        pathIndex = layouts[i][3][0];
        trackPath = loadPath(pathIndex);
    }

    /**
     * Fills standings with 8 (racer, time) pairs. In a simulated race the player is id 0 and
     * opponents are made up from opponentTimes for the track. A real race ranks racerData, updates
     * points and saves the best time. Returns true only for a new record.
     */
    final boolean buildStandings(int time, boolean simulated) {
        boolean newRecord = false;
        if (simulated) {
            int opponent = 0;
            int offset = 0;
            int gap = 0;
            int placed = 0;
            int[] order = {1, 2, 3, 4, 5, 6, 7};
            // shuffle the opponents within two groups
            for (int pass = 0; pass < 2; pass++) {
                for (int rep = 0; rep < 2 + pass; rep++) {
                    for (int slot = pass * 4; slot < pass * 4 + 3 + (1 - pass); slot++) {
                        // The bar 256 - (slot + 1) * 48 falls as slot grows. It is 208 at slot 0,
                        // 64 at slot 3, 16 at slot 4 and negative at slots 5 and 6, so later slots
                        // are swapped far more often.
                        if (absValue(random.nextInt() % 256) > 256 - (slot + 1) * 48) {
                            int other = slot + 1;
                            if (pass == 0 && other > 3) {
                                other = 0;
                            }
                            if (pass == 1 && other > 6) {
                                other = 4;
                            }
                            int swap = order[slot];
                            order[slot] = order[other];
                            order[other] = swap;
                        }
                    }
                }
            }
            // The offset grows by 4 to 6 per row, since nextInt() % 2 is -1, 0 or 1. The player
            // takes the first row whose opponent time plus offset is not below the player's time.
            // Row 0 holds an absolute time and the other rows hold the gap to the winner.
            for (int pos = 0; pos < 8; pos++) {
                if (placed == 0 && opponentTimes[trackIndex] + offset >= time) {
                    placed = 1;
                    standings[pos * 2 + 0] = 0;
                    // A win stores the absolute time and keeps the winning margin in gap, which is
                    // added to every later opponent's offset.
                    if (offset == 0) {
                        standings[1] = time;
                        gap = opponentTimes[trackIndex] - time;
                        instance.saveData[81] = 2;
                    } else {
                        standings[pos * 2 + 1] = time - opponentTimes[trackIndex];
                    }
                } else if (opponent < 7) {
                    standings[pos * 2 + 0] = order[opponent];
                    if (offset == 0) {
                        standings[pos * 2 + 1] = opponentTimes[trackIndex];
                    } else {
                        standings[pos * 2 + 1] = offset + gap;
                    }
                    opponent++;
                }
                offset += 5 + random.nextInt() % 2;
            }
            // If all seven opponents finished ahead, the loop skips row 7, so the player is
            // written there as last.
            if (placed == 0) {
                standings[14] = 0;
                standings[15] = time - opponentTimes[trackIndex];
            }
        } else {
            int best = 0;
            int winnerTime = 0;
            byte[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
            // This is a selection sort on field 17 of each 18-int racer record. The strict compare
            // keeps the lower racer on ties. Each taken racer's time is set to Integer.MAX_VALUE,
            // so the times in racerData are used up by this call.
            for (int pos = 0; pos < 8; pos++) {
                int minTime = Integer.MAX_VALUE;
                for (int racer = 0; racer < 8; racer++) {
                    if (minTime > racerData[racer * 18 + 17]) {
                        minTime = racerData[racer * 18 + 17];
                        best = racer * 18;
                    }
                }
                racerData[best + 17] = Integer.MAX_VALUE;
                if (pos == 0) {
                    standings[1] = minTime;
                    winnerTime = minTime;
                } else {
                    standings[pos * 2 + 1] = minTime - winnerTime;
                }
                standings[pos * 2 + 0] = racerData[best + 6];
                // Points count only when saveData[78] is 2, and are then copied to bytes 45 to 52.
                if (instance.saveData[78] == 2) {
                    championshipPoints[standings[pos * 2 + 0]] += pointsTable[pos];
                }
            }
            // The record is checked against raceTime, not against the winner's time.
            if (bestTime > raceTime) {
                bestTime = raceTime;
                newRecord = true;
            }
            if (instance.saveData[78] == 2) {
                for (int racer = 0; racer < 8; racer++) {
                    saveData[45 + racer] = championshipPoints[racer];
                }
            }
            // The best time is stored little-endian in four bytes per track at 5 + track * 4, so
            // track 8 ends at byte 40.
            saveData[5 + trackIndex * 4 + 0] = (byte) (bestTime & 0xff);
            saveData[5 + trackIndex * 4 + 1] = (byte) (bestTime >> 8 & 0xff);
            saveData[5 + trackIndex * 4 + 2] = (byte) (bestTime >> 16 & 0xff);
            saveData[5 + trackIndex * 4 + 3] = (byte) (bestTime >> 24 & 0xff);
        }
        return newRecord;
    }

    /**
     * Zeros all 88 bytes and then writes the defaults. Bytes from 78 on are zeroed again by
     * initialize() on every start, so they do not carry over between runs.
     */
    final void resetSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            // Same layout as in buildStandings. For example, 848 becomes 80, 3, 0, 0.
            saveData[5 + i * 4 + 0] = (byte) (defaultBestTimes[i] & 0xff);
            saveData[5 + i * 4 + 1] = (byte) (defaultBestTimes[i] >> 8 & 0xff);
            saveData[5 + i * 4 + 2] = (byte) (defaultBestTimes[i] >> 16 & 0xff);
            saveData[5 + i * 4 + 3] = (byte) (defaultBestTimes[i] >> 24 & 0xff);
        }
        saveData[0] = 1;
        saveData[1] = 1;
        saveData[44] = 7;
        saveData[83] = 0;
        saveData[69] = 0;
        saveData[65] = 0;
        saveData[84] = 0;
        saveData[70] = 0;
        saveData[66] = 0;
        saveData[85] = 1;
        saveData[71] = 1;
        saveData[67] = 1;
        saveData[2] = 3;
        // signature checked by isSaveDataValid()
        saveData[73] = -21;
        saveData[74] = -114;
        saveData[75] = -56;
        saveData[76] = 68;
        saveRecord("S", saveData, 78);
    }

    final boolean isSaveDataValid() {
        int signature = (saveData[76] & 0xff) << 8 | saveData[75] & 0xff;
        signature = signature << 8 | saveData[74] & 0xff;
        signature = signature << 8 | saveData[73] & 0xff;
        // The four bytes are read back little-endian: 68, -56 (0xC8), -114 (0x8E) and -21 (0xEB)
        // give 0x44C88EEB = 1153994475, which is exactly what resetSaveData() writes at 73 to 76.
        // Any other value makes initialize() reset the save.
        if (signature == 1153994475) {
            return true;
        }
        return false;
    }

    final void updateKey(int keyCode, int base) {
        int bit;
        // Bits 1 and 2 come from keys 50 and 56, and bits 4 and 8 from keys 52 and 54. pollKeys()
        // cancels each pair when both are held.
        switch (keyCode) {
            case -62:
            case 54:
                bit = 8;
                break;
            case -61:
            case 52:
                bit = 4;
                break;
            case -60:
            case 56:
                bit = 2;
                break;
            case -59:
            case 50:
                bit = 1;
                break;
            case -26:
            case 48:
            case 53:
                bit = 16;
                break;
            case -4:
                bit = 16777216;
                break;
            case -1:
                bit = 33554432;
                break;
            case 49:
            case 55:
                bit = 32;
                break;
            case 51:
            case 57:
                bit = 64;
                break;
            default:
                return;
        }
        // A press (base 0) sets held and hit and drops a pending release at index 2. A release
        // (base 2) sets index 2 and 3 and clears 4. keyStates has 5 entries, so base + 2 stays in
        // range.
        keyStates[base] |= bit;
        keyStates[base + 1] |= bit;
        keyStates[base + 2] &= ~bit;
    }

    final void initIntro() {
        resizeImageCache(0, 4096);
        clearImageCache();
        loadSpriteSheet(new String("/10"));
        processImages();
        buildImages();
        tiles = new Image[4];
        for (int i = 0; i < 4; i++) {
            tiles[i] = Image.createImage(32, 32);
            Graphics graphics = tiles[i].getGraphics();
            graphics.setClip(0, 0, 32, 32);
            drawSprite(graphics, 0, 0, 1, tileFrames[i], null);
            // Turns the drawn tile into an immutable image.
            tiles[i] = Image.createImage(tiles[i]);
        }
        splashImage = loadImage(new String("/15"));
        prepareSound(0);
        setPhase(3, 12000);
        demoShown = false;
        frameIndex = 0;
    }

    final void setPhase(int phase, int time) {
        this.phase = phase;
        startTimer(time);
    }

    final void releaseIntro() {
        tiles = null;
        resizeImageCache(0, 0);
        clearImageCache();
    }

    final byte updateIntro() {
        switch (phase) {
            case 0:
                timerExpired = true;
                return 2;
            case 1:
            case 3:
                if (frameIndex == 1) {
                    playSound(0);
                    break;
                }
                // Frame 1 starts the sound. Up to frame 15 the intro only waits.
                if (frameIndex == 2 || frameIndex <= 15) {
                    break;
                }
                if (demoReleased) {
                    splashImage = null;
                }
                // demoShown is set by phase 4. This pass frees the intro and enters the main menu;
                // phases 2 and 0 then hand control to the menu by returning 2.
                if (demoShown) {
                    releaseSounds();
                    clearImageCache();
                    releaseIntro();
                    enterMainMenu();
                    demoShown = false;
                    demoReleased = true;
                }
                // This mask covers every mapped bit except 32 and 64, so those keys cannot skip
                // the intro.
                if (!demoReleased && !timerExpired && (keysHit & 0x300001f) == 0) {
                    break;
                }
                phase++;
                break;
            case 2:
                setPhase(0, 0);
                break;
            case 4:
                setPhase(1, 10000);
                demoShown = true;
                break;
            default:
                break;
        }
        return 0;
    }

    final void paintIntro(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        switch (phase) {
            case 1:
            case 2:
                if (splashImage != null) {
                    // Centred horizontally and aligned to the bottom. Anchor 0 means top-left.
                    graphics.drawImage(splashImage, 132 - splashImage.getWidth() >> 1, 176 - splashImage.getHeight(), 0);
                    if (!demoReleased) {
                        graphics.setFont(Font.getFont(64, 0, 8));
                        // outlined text: black copies around a white one
                        graphics.setColor(0);
                        graphics.drawString(instance.getString(69), 7, 160, 36);
                        graphics.drawString(instance.getString(69), 5, 160, 36);
                        graphics.drawString(instance.getString(69), 6, 161, 36);
                        graphics.drawString(instance.getString(69), 6, 159, 36);
                        graphics.setColor(16777215);
                        graphics.drawString(instance.getString(69), 6, 160, 36);
                        return;
                    }
                }
                break;
            case 3:
            case 4:
                {
                    int range = randomUpTo(15) + 1;
                    // frameIndex % range is below range, so jitter is 0 or 1 and only turns the
                    // sprite shake on or off.
                    int jitter = frameIndex % range * 2 / range;
                    // 6 x 5 tiles of 32 px cover 160 x 192, more than the 132 x 176 screen.
                    // frameIndex shifts the tile pattern every frame.
                    for (int row = 0; row < 6; row++) {
                        int tile = frameIndex + row;
                        for (int col = 0; col < 5; col++) {
                            graphics.drawImage(tiles[tile++ & 3], col * 32, row * 32, 0);
                        }
                    }
                    graphics.setColor(10070528);
                    // 88 lines two pixels apart span the 176-pixel height.
                    for (int line = 0; line < 88; line++) {
                        graphics.drawLine(0, line * 2, 132, line * 2);
                    }
                    // The sprite blinks off on frames divisible by 30 to 35, and the next one on
                    // frames divisible by 20 to 26.
                    if (frameIndex % (30 + randomUpTo(5)) != 0) {
                        drawSprite(graphics, 2 + randomUpTo(4) * jitter, 74 + randomUpTo(3) * jitter, 0, 0, null);
                    }
                    if (frameIndex % (20 + randomUpTo(6)) != 0) {
                        drawSprite(graphics, 46 + randomUpTo(2) * jitter, 132 + randomUpTo(1) * jitter, 5, 0, null);
                        return;
                    }
                    break;
                }
            default:
                return;
        }
    }

    /**
     * For a non-negative nextInt the result lies in 0 to max inclusive, so randomUpTo(15) + 1
     * gives 1 to 16.
     */
    final int randomUpTo(int max) {
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max + 1);
    }

    public GameCanvas(CTmidlet midlet) {
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        repaintPending = false;
        repaintAll = false;
        needsFullPaint = false;
        quitRequested = false;
        hidden = false;
        firstRun = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    final boolean initialize() {
        if (firstRun) {
            System.gc();
            timerExpired = true;
            random = new Random(System.currentTimeMillis());
            // A missing record and a bad signature both reset the save to its defaults.
            if (!loadRecord("S", saveData)) {
                resetSaveData();
            }
            if (!isSaveDataValid()) {
                resetSaveData();
            }
            instance.initGraphics();
            initPalette();
            setClipArea(0, 0, 132, 176);
            // Bytes 78 and up start at zero on every launch.
            for (int i = 78; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            loadStrings(new String("/24"), 0);
            instance.initAudio();
            createMenus();
            frameTimestamp = System.currentTimeMillis();
            frameIndex = 0;
            initIntro();
            gameState = 3;
            display.setCurrent(this);
            setFullScreenMode(true);
            System.gc();
            firstRun = false;
        }
        return true;
    }

    public final void run() {
        if (!initialize()) {
            midlet.quit();
            return;
        }
        while (!quitRequested) {
            pollKeys();
            switch (this.gameState) {
                case 1:
                    switch (updateMenu()) {
                        case 1:
                            quitRequested = true;
                            closeMenu();
                            break;
                        case 3:
                            {
                                keysHeld = 0;
                                keysHit = 0;
                                closeMenu();
                                muted = true;
                                applySoundSettings();
                                int savedFrame = this.frameIndex;
                                int savedState = this.gameState;
                                this.gameState = 2;
                                // run one silent frame off-screen to set up the race
                                Graphics graphics = Image.createImage(1, 1).getGraphics();
                                for (int i = 0; i < 1; i++) {
                                    timerExpired = true;
                                    updateGame();
                                    paintGame(graphics);
                                    this.frameIndex++;
                                }
                                this.gameState = savedState;
                                this.frameIndex = savedFrame;
                                resetGameState();
                                muted = false;
                                applySoundSettings();
                                timerExpired = true;
                                updateGame();
                                this.gameState = 2;
                                // Clears keys pressed in the menu so they do not act in the first
                                // race frame.
                                for (int i = 0; i < 5; i++) {
                                    keyStates[i] = 0;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (updateGame()) {
                        case 2:
                            {
                                keysHeld = 0;
                                keysHit = 0;
                                resetGameState();
                                enterMainMenu();
                                updateMenu();
                                this.gameState = 1;
                                for (int i = 0; i < 5; i++) {
                                    keyStates[i] = 0;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (updateIntro()) {
                        case 2:
                            this.gameState = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (vibrateRequest != 0) {
                synchronized (this) {
                    try {
                        display.vibrate(0);
                        // Stops any running vibration before starting the new one.
                        display.vibrate(vibrateRequest);
                    } catch (Exception e) {}
                }
                vibrateEnd = System.currentTimeMillis() + vibrateRequest;
                vibrateRequest = 0;
            } else if (System.currentTimeMillis() > vibrateEnd) {
                synchronized (this) {
                    try {
                        display.vibrate(0);
                    } catch (Exception e) {}
                }
                // Long.MAX_VALUE makes the stop run only once per vibration.
                vibrateEnd = Long.MAX_VALUE;
            }
            instance.updateSound();
            if (!hidden) {
                // paint() clears repaintPending, so the loop waits until the frame is really
                // drawn. The wait is skipped while hidden, since no paint may arrive then.
                instance.repaintPending = true;
                instance.repaint(0, 0, 132, 176);
                instance.serviceRepaints();
                do {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                } while (instance.repaintPending);
            }
            do {
                Thread.yield();
            } while (frameTimestamp > System.currentTimeMillis());
            // Frame starts are at least 66 ms apart, about 15 frames per second.
            frameTimestamp = System.currentTimeMillis() + 66L;
            this.frameIndex++;
            if (!timerExpired && System.currentTimeMillis() >= timerEnd) {
                timerExpired = true;
            }
        }
        // One last repaint shows the wait message before music stops and the midlet quits.
        instance.repaintPending = true;
        instance.repaint(0, 0, 132, 176);
        instance.serviceRepaints();
        do {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        } while (instance.repaintPending);
        instance.stopMusic();
        synchronized (this) {
            try {
                display.vibrate(0);
            } catch (Exception e) {}
        }
        setFullScreenMode(false);
        midlet.quit();
    }

    protected final void paint(Graphics graphics) {
        // firstRun stays true until initialize() ends, so no half-loaded state gets drawn.
        if (!firstRun) {
            if (needsFullPaint) {
                needsFullPaint = false;
                repaintPending = true;
                repaintAll = true;
            }
            if (repaintPending) {
                switch (gameState) {
                    case 1:
                        paintMenu(graphics);
                        break;
                    case 2:
                        paintGame(graphics);
                        break;
                    case 3:
                        paintIntro(graphics);
                        break;
                    default:
                        break;
                }
            }
        }
        // Drawn after the state's own paint so it covers it. Anchor 36 is BOTTOM | LEFT.
        if (quitRequested) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            graphics.setFont(Font.getFont(64, 0, 8));
            graphics.setColor(16777215);
            graphics.drawString(new String("Please wait..."),
                    132 - Font.getFont(64, 0, 8).stringWidth("Please wait...") >> 1,
                    72 + Font.getFont(64, 0, 8).getHeight() + 2, 36);
        }
        repaintPending = false;
        repaintAll = false;
    }

    /**
     * Keys are cleared so none stays stuck when the canvas is shown again, and a running race is
     * paused.
     */
    protected final synchronized void hideNotify() {
        if (!hidden && !quitRequested) {
            hidden = true;
            System.gc();
            if (instance.musicPlayer != null) {
                instance.stopMusic();
            }
            synchronized (this) {
                try {
                    display.vibrate(0);
                } catch (Exception e) {}
            }
            keysHeld = 0;
            keysHit = 0;
            for (int i = 0; i < 5; i++) {
                keyStates[i] = 0;
            }
            if (!quitRequested && gameState == 2) {
                pauseGame();
            }
        }
    }

    protected final synchronized void showNotify() {
        if (!hidden) {
            return;
        }
        hidden = false;
        System.gc();
        // The next paint() then runs with repaintPending and repaintAll set.
        needsFullPaint = true;
    }

    /**
     * Shares its lock with keyPressed and keyReleased. A key pressed and released between two
     * polls still shows once in both keysHit and keysHeld, because the release mask is applied
     * after the copy.
     */
    final synchronized void pollKeys() {
        keysHit = keyStates[1];
        keysHeld = keyStates[0];
        // Hit bits last a single poll. A held bit ends at the poll after its release.
        keyStates[1] &= ~keyStates[0];
        keyStates[0] &= ~keyStates[2];
        keyStates[2] = 0;
        // opposite directions cancel each other
        if ((keysHeld & 0xc) == 12) {
            keysHeld &= ~0xc;
        }
        if ((keysHeld & 3) == 3) {
            keysHeld &= ~3;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        updateKey(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode) {
        updateKey(keyCode, 2);
    }

    /**
     * run() sets timerExpired back to true once this time has passed.
     */
    final void startTimer(int time) {
        timerEnd = System.currentTimeMillis() + time;
        timerExpired = false;
    }

    final void requestVibration(int duration) {
        // muted also drops requests made during the hidden setup frame in run().
        if (muted) {
            return;
        }
        // vibration enabled in the settings
        if (saveData[1] != 0) {
            this.vibrateRequest = duration;
        }
    }
}
