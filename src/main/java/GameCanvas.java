/*
 * Runs a small racing game on one background thread. run() polls the keys and advances the intro,
 * menu or race according to gameState, then asks for a repaint and waits until paint() has drawn
 * that same state before pacing the next frame to about 66 ms. Graphics come from numbered
 * sprite-sheet files loaded in fixed steps: loadSpriteSheet totals the counts, loadSectionData
 * reads the tables and image bytes, optional patching follows, and buildImages makes the Images;
 * int tables and all text come from "/24". The 88-byte saveData array is shared by menus and race,
 * and its first 78 bytes persist in record store "S". Menus are built from table-coded definitions
 * and small scripts, while a race keeps eight 18-int car records in carState and a 504-row ring of
 * road rows, and draws the road row by row from far to near.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: media player handling, resource and record loading, string and integer table
// reading, and the setup of level and sound data.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Chosen by the first value of each stepPattern pair, so with the pairs given, each of the
     * first five sounds is created with the third entry.
     */
    String[] mimeTypes = new String[] {
        "audio/amr",
        "audio/wav",
        "audio/midi"
    };

    // Sound resources, indexed like the pairs in stepPattern
    String[] resourcePaths = {"/25", "/11", "/21", "/23", "/22", ""};

    /**
     * Index of the sound last started or prefetched by playSound, or -1. playerUpdate reads it to
     * decide whether to restart on END_OF_MEDIA, and stopCurrent clears it.
     */
    int currentSound = -1;

    /**
     * The sound most recently closed by stopCurrent. playSound reloads this slot's player, so a
     * sound that was just closed can be started again without a slow first load.
     */
    int previousSound = -1;

    /**
     * Six player slots, one per resourcePaths entry, each null while closed; loadPlayer fills a
     * slot and closePlayer empties it.
     */
    Player[] players;

    /**
     * Pending-sound flag: 1 after queueSound has stored a request, -1 otherwise. replayPending
     * consumes it once per frame on the game thread.
     */
    int cursor;

    /**
     * Sound index stored by queueSound for replayPending to start.
     */
    int cursorY;

    /**
     * Int table 0 of "/24", always indexed modulo 1024. paintGame reads it at angle + 512 as its
     * cosine and at angle + 256 as its sine, and updateGame's height blend reads it at phase +
     * 256.
     */
    int[] blockTable;

    int viewX;

    int viewY;

    int viewWidth;

    int viewHeight;

    /**
     * Indices into imagePaths of the sheets registered by loadSpriteSheet, in call order;
     * loadSectionData reads the sheets in this order. resetSectionCounters sizes it for 10 sheets
     * per loading pass.
     */
    int[] playOrder;

    /**
     * Running number of frame sets over the sheets registered so far; it sizes tileFlags,
     * levelLimits and lookupTable, and its value before a sheet is added becomes that sheet's
     * first frame-set index.
     */
    int flashTimer;

    /**
     * Running number of cells over the registered sheets; it sizes spriteWidth and spriteFrame.
     */
    int scoreB;

    /**
     * Running number of sprites over the registered sheets; it sizes the per-sprite arrays, and
     * its value before a sheet is added becomes that sheet's first sprite index.
     */
    int frameTotal;

    /**
     * Running number of sprite parts; spriteParts gets four shorts for each.
     */
    int animCount;

    /**
     * Running number of embedded images; it sizes imageBytes and imageLoaded.
     */
    int hitCount;

    int[] sectionOffsets;

    String[] textLines;

    int textLineCount;

    int textScroll;

    /**
     * Raw byte chunks read by loadFrameData, 18 slots per registered file, used only to patch
     * image bytes before buildImages frees them.
     */
    byte[][] tileData;

    /**
     * One word per frame set; bit 0 is set when the low nibble of the set's header word is 1.
     */
    int[] tileFlags;

    /**
     * Last cell index of each frame set, inclusive; copyFrames and the race animations stop there.
     */
    short[] levelLimits;

    /**
     * First cell index of each frame set; adding a frame number gives the cell to hand to
     * drawFrameSet.
     */
    short[] lookupTable;

    short[] spriteFrame;

    /**
     * Per cell: index of the first part in spriteParts in the low 12 bits, number of parts in the
     * top 4 bits.
     */
    short[] spriteWidth;

    /**
     * Per sprite: width in pixels. drawText also uses it as the glyph width, since glyphs are
     * sprites.
     */
    short[] charWidths2;

    /**
     * Per sprite: height in pixels.
     */
    short[] frameHeights;

    /**
     * Per sprite: x offset added by drawFrame. drawText adds it to the advance as well.
     */
    short[] charSpacing;

    /**
     * Per sprite: y offset added by drawFrame.
     */
    short[] frameOffsetsY;

    /**
     * Four shorts per part: x, y, sprite index and a transform of 0 to 3.
     */
    short[] spriteParts;

    int spriteCount;

    /**
     * Per sprite: index of the image that holds it.
     */
    short[] imageIndex;

    /**
     * Per sprite: top row of the sprite's strip inside its image.
     */
    short[] imageY;

    Image[] images;

    /**
     * Encoded image data per image, kept only until buildImages turns it into Images.
     */
    byte[][] imageBytes;

    /**
     * Per image: set once copyFrameToImage has patched it, so later patches into the same image
     * are ignored.
     */
    boolean[] imageLoaded;

    int[] spriteTable;

    int[] directionFlags = {1, 4, 4, 1, 2, 8, 8, 2};

    int state;

    /**
     * Set by updateGame when the event scan wrapped round without finding an entry in view; while
     * set, scanIndex stops advancing until an entry comes within range again.
     */
    boolean paused;

    Image backgroundImage;

    int tickCount;

    int scrollX;

    int scrollY;

    int mapWidth;

    int mapHeight;

    int mapColumns;

    int mapRows;

    int[] mapCells;

    int[] mapLayer;

    int[] mapAttributes;

    int cameraX;

    int cameraY;

    short[] objectX;

    short[] objectY;

    short[] objectType;

    short[] objectState;

    String[] menuItems;

    boolean needsRedraw;

    boolean showHud;

    boolean levelComplete;

    boolean gameOver;

    boolean playerDead;

    boolean bonusActive;

    byte gameModeFlag;

    int menuDepth;

    int score;

    int highScore;

    int[] speedSteps = {3, 4, 5, 6, 7, 8, 9, 10};

    int[] textPositions = {853, 754, 696, 842, 779, 787, 617, 913, 869};

    int[] shadowPositions = {848, 749, 691, 837, 774, 782, 612, 908, 864};

    int[] levelTimes;

    int levelIndex;

    byte[] levelData;

    Image fontImage;

    Image hudImage;

    Image tilesImage;

    int playerX;

    int playerY;

    int playerDir;

    int[] playerFrames;

    int playerSpeed;

    int playerFrame;

    int playerState;

    int playerTimer;

    boolean playerJumping;

    int velocityX;

    int velocityY;

    /**
     * Track row at which the next roadside object is placed. It starts at the player's row and
     * counts one per ring row written, wrapping at trackLength.
     */
    int jumpTimer;

    int fallTimer;

    int invincibleTimer;

    /**
     * Road heading written into gridB[][1] for each new ring row: it goes up 64 per row for
     * direction 0, down 64 per row for direction 1, and stays put on straights.
     */
    int roadAngle;

    int bonusTimer;

    int bonusScore;

    int levelTimer;

    int timeLeft;

    int exitX;

    int exitY;

    int[] enemyStates;

    /**
     * Counts ring rows written; every 25 rows bandToggle flips, which alternates the road band
     * drawn from roadImage.
     */
    int bandRows;

    int activeEnemy;

    int[] itemStates;

    int itemCount;

    boolean itemsVisible;

    /**
     * Pairs of (line type, track position in 1/256 row). Types 0 and 1 sit at rows 10, 136, 262
     * and onward in steps of 126, one pair per grid place on the side where startRace puts that
     * car, and types 4, 2 and 3 sit at row 1088. paintGame draws types 0, 1 and 4 as lines and
     * types 2 and 3 as blocks, taking the x extents from angleTable.
     */
    int[] eventTable = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0,
            163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};

    int[] spawnOffsets = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};

    int[] particleData;

    boolean particlesActive;

    int particleCount;

    int particleTimer;

    int particleColor;

    int[] effectX;

    int[] effectY;

    int effectCount;

    int effectTimer;

    int effectType;

    int[] effectFrames;

    int shakeX;

    int shakeY;

    int shakeTimer;

    int fadeLevel;

    int fadeStep;

    int fadeTarget;

    int fadeTimer;

    int[][] animationSequences = {{-1, 0, 0, Integer.MAX_VALUE}, {4, 768, 1, 300, 3, 768, 1, 300}, {4, 768, 1, 200, 3, 768, 1, 200},
            {12, 768, 1, 200}, {8, 768, 1, 10}, {7, 768, 1, 10}, {5, 768, 1, 200, 6, 768, 1, 200},
            {5, 768, 1, 200, 6, 768, 1, 200}, {2, 1024, 1, 50}, {9, 768, 1, 20}, {11, 1536, 1, 40},
            {6, 768, 1, 200, 5, 768, 1, 200}, {7, 768, 1, 20, 12, 819, 1, 60}, {8, 768, 1, 20, 12, 921, 1, 60},
            {10, 1536, 1, 60}};

    int[] sequenceState;

    int sequenceIndex;

    int sequenceStep;

    int sequenceTimer;

    int[] sequenceValues;

    int menuIndex = 0;

    int menuTop;

    int menuCount;

    int menuTimer;

    Image logoImage;

    Image splashImage;

    int splashTimer;

    Image arrowImage;

    boolean menuVisible;

    int dialogX;

    int dialogY;

    int dialogWidth;

    int dialogHeight;

    int dialogLines;

    int[] dialogOffsets;

    int scrollOffset;

    int scrollSpeed;

    int scrollMax;

    int blinkTimer;

    int blinkState;

    int loadStep;

    int loadTotal;

    boolean loading;

    boolean loadDone;

    boolean loadFailed;

    int tallyStep;

    int tallyTimer;

    int tallyScore;

    int tallyBonus;

    int tallyTime;

    int tallyLives;

    int tallyTotal;

    int resultState;

    int resultTimer;

    int rankIndex;

    int rankTimer;

    int starCount;

    int starTimer;

    int levelScore;

    int levelBest;

    int levelTarget;

    int[][] pathPoints;

    int[][] pathSegments;

    int[] pathLengths;

    int[] pathDirections;

    int[] pathSpeeds;

    int[][] waveTable;

    int waveIndex;

    int waveTimer;

    int waveCount;

    int[][] triggerTable;

    byte[] levelProgress;

    byte[] levelStars;

    int[] bestScores;

    int[] bestTimes;

    int totalScore = 0;

    int totalTime = 0;

    int totalStars = 0;

    int selectedLevel;

    int selectedWorld;

    int unlockedLevel;

    int unlockedWorld;

    int worldCount;

    int levelsPerWorld;

    int[] worldOffsets;

    int[] worldColors;

    int[] worldIcons;

    int iconX;

    int iconY;

    int iconFrame;

    String titleText;

    String messageText;

    int messageTimer;

    int messageWidth;

    short messageId;

    int messageLines;

    Image messageBox;

    byte difficulty;

    boolean confirmPending;

    boolean confirmChoice;

    int confirmIndex;

    boolean hintShown;

    boolean tutorialActive;

    boolean tutorialDone;

    boolean demoMode = false;

    int demoTimer;

    String labelText;

    String valueText;

    String footerText;

    int footerX;

    int footerY;

    int footerWidth;

    int[] charWidths = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};

    String[] backgroundPaths = {"/5", "/6", "/7"};

    String[] logoPaths = {"/19", "/20"};

    int[][][] themeTable = {{{8620865, 10798574}, {0}, {0}, {4}}, {{8947848, 4821759}, {1}, {1}, {5}},
            {{8882499, 10798574}, {2}, {0}, {6}}, {{8096528, 4821759}, {0}, {1}, {7}},
            {{9145145, 10798574}, {1}, {0}, {8}}, {{8947780, 4821759}, {2}, {1}, {9}},
            {{8620890, 10798574}, {0}, {0}, {10}}, {{8882499, 4821759}, {1}, {1}, {11}},
            {{8618817, 10798574}, {2}, {0}, {12}}};

    int[] themeModes = {0, 2};

    int[] promptIds = {3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    boolean promptVisible;

    int promptIndex;

    Image[] iconImages;

    Image cursorImage;

    int[] softKeyIds = {0, 6, 3, 5};

    boolean softKeysVisible = false;

    int softKeyTimer;

    public static GameCanvas instance = null;

    CTmidlet midlet;

    Display display;

    volatile boolean quitRequested;

    volatile boolean running;

    volatile boolean paintPending;

    volatile boolean shown;

    boolean initialized;

    volatile boolean busy;

    int keyState;

    /**
     * Seeded with the time in initialize; used for the simulated standings, the intro jitter and
     * the choice of the two throttle animations.
     */
    Random random;

    int frameDelay;

    long lastFrameTime;

    boolean replaying;

    /**
     * bufferMax at the first updateCar call of a race. Finish times are (bufferMax - startTime) >>
     * 8 tenths of a second.
     */
    long startTime;

    boolean interrupted;

    int interruptCount;

    long pauseTime;

    // Saved settings; index 0 is the sound switch, index 3 the language offset
    byte[] saveData = new byte[88];

    int[] keyBuffer = new int[5];

    int keyBufferHead;

    int keyBufferTail;

    /**
     * Called by the media system on its own thread. The only event handled is END_OF_MEDIA, which
     * restarts the current sound when its stepPattern loop flag is 1.
     */
    public final void playerUpdate(Player player, String evt, Object eventData) {
        if (instance.quitRequested) {
            return;
        }

        // The second value of each stepPattern pair is the loop flag; no other event is acted on.
        if (evt == PlayerListener.END_OF_MEDIA) {
            // Looping sounds restart when they reach the end
            if (currentSound != -1 && stepPattern[(currentSound << 1) + 1] == 1) {
                try {
                    players[currentSound].start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts with all six slots empty and no pending request. Players are created lazily by
     * playSound.
     */
    final void initAudio() {
        currentSound = -1;
        previousSound = -1;
        players = new Player[6];
        instance.cursor = -1;
    }

    final void loadMissingPlayers() {
        for (int i = 0; i < 6; i++) {
            if (players[i] == null) {
                loadPlayer(i);
            }
        }
    }

    /**
     * Creates the player from the resource through an Object's class, so the path is resolved from
     * the root of the archive. Any exception is swallowed, leaving the slot null or holding a
     * player that is not realized; later calls in playSound then fail inside their own try blocks.
     */
    final void loadPlayer(int i) {
        try {
            // The MIME type comes from mimeTypes, indexed by the first value of the sound's
            // stepPattern pair.
            players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream(resourcePaths[i]), mimeTypes[stepPattern[i << 1]]);
            players[i].addPlayerListener(this);
            players[i].realize();
        } catch (Exception e) {
        }
    }

    /**
     * Closes the player rather than stopping it, which frees it entirely; previousSound remembers
     * the slot so playSound can reload it. The optional 1 ms sleep gives the closing player a
     * moment before the caller goes on.
     */
    final void stopCurrent(boolean wait) {
        if (currentSound != -1) {
            closePlayer(currentSound);
            previousSound = currentSound;
            currentSound = -1;
            if (wait) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes every slot and drops any pending request. Used when leaving the intro.
     */
    final void closeAllPlayers() {
        for (int i = 0; i < 6; i++) {
            closePlayer(i);
        }

        try {
            Thread.sleep(1L);
        } catch (Exception e) {
        }

        instance.cursor = -1;
    }

    /**
     * Closing a null slot does nothing. System.gc() runs after each real close to reclaim the
     * player's memory at once.
     */
    final void closePlayer(int i) {
        if (players[i] != null) {
            try {
                players[i].close();
            } catch (Exception e) {
            }
            players[i] = null;
            System.gc();
        }
    }

    // Mode 2 only prefetches the sound; any other mode starts it
    final void playSound(int index, int mode) {
        // Loads the player on first use; if loading failed, the calls below throw and the whole
        // request is abandoned.
        if (players[index] == null) {
            loadPlayer(index);
        }

        if (mode == 2) {
            // Prefetch mode also reloads the slot closed last, so both sounds are ready, and marks
            // the prefetched sound as current without starting it.
            if (previousSound != -1 && players[previousSound] == null) {
                loadPlayer(previousSound);
            }

            try {
                players[index].prefetch();
                currentSound = index;
            } catch (Exception e) {
            }
            return;
        }

        try {
            // Starting a different sound closes the current one first.
            if (currentSound != index) {
                stopCurrent(false);
            }

            try {
                // A sound that is still playing is stopped and rewound, so a repeated request
                // starts it from the beginning.
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                    System.gc();
                    players[index].setMediaTime(-1L);
                }
            } catch (Exception e) {
            }

            players[index].start();

            try {
                ((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel(100);
            } catch (Exception e) {
            }

            // Replaces the player that stopCurrent just closed. currentSound is set only if every
            // step above succeeded.
            if (previousSound != -1 && players[previousSound] == null) {
                loadPlayer(previousSound);
            }

            currentSound = index;
        } catch (Exception e) {
        }
    }

    /**
     * Called once per frame from run(), so a sound requested anywhere during the frame starts at
     * the end of that frame; at most the last request wins.
     */
    final void replayPending() {
        if (instance.cursor == 1) {
            instance.cursor = -1;
            instance.playSound(instance.cursorY, 1);
        }
    }

    /**
     * Stops sound at once and also cancels a request not yet started.
     */
    final void stopPlayback() {
        instance.stopCurrent(true);
        cursor = -1;
    }

    /**
     * Requests are dropped during the muted set-up frame, when saveData[0] is 0, or while the
     * canvas is hidden. An index of -1 queues nothing and leaves an earlier request in place.
     */
    final void queueSound(int index) {
        if (muted) {
            return;
        }

        if (index != -1 && instance.saveData[0] != 0 && !hidden) {
            cursor = 1;
            cursorY = index;
        }
    }

    /**
     * Prefetching honours the saveData[0] switch but not muted or hidden.
     */
    final void prefetchSound(int i) {
        if (i != -1 && instance.saveData[0] != 0) {
            instance.playSound(i, 2);
        }
    }

    /**
     * Loaded once in initialize; the race reads it every frame.
     */
    final void loadBlockTable() {
        blockTable = readIntTable(0);
    }

    final void clearBlockTable() {
        blockTable = null;
    }

    /**
     * As with Java negation generally, Integer.MIN_VALUE maps to itself.
     */
    final int absInt(int value) {
        return value < 0 ? -value : value;
    }

    final long absLong(long value) {
        return value < 0L ? -value : value;
    }

    /**
     * Returns a stream positioned skip bytes into the resource, or null if it could not be opened.
     * Callers pass the result straight to the read helpers, which catch the resulting exceptions
     * and return -1 or leave buffers unfilled.
     */
    final DataInputStream openResourceStream(String name, int skip) {
        try {
            String path = new String(name);
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(path));
            skipStream(data, skip);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    final void skipStream(DataInputStream stream, int count) {
        if (count > 0) {
            try {
                stream.skipBytes(count);
            } catch (Exception e) {
            }
        }
    }

    final void closeStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 on any failure, including end of stream, so a failed count read becomes -1.
     */
    final short readShort(DataInputStream stream) {
        try {
            return stream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    final byte readByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A short read leaves the rest of the buffer as it was, which is zeros for a fresh array.
     */
    final void readFully(DataInputStream stream, byte[] buffer) {
        try {
            stream.readFully(buffer);
        } catch (Exception e) {
        }
    }

    // Reads big-endian 32-bit values into the buffer
    final void readIntArray(DataInputStream stream, int[] buffer) {
        // Reads all values in one readFully. For example, the bytes 00 00 01 02 give 258.
        byte[] bytes = new byte[buffer.length * 4];
        readFully(stream, bytes);

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = ((bytes[i * 4] & 255) << 24)
                      | ((bytes[i * 4 + 1] & 255) << 16)
                      | ((bytes[i * 4 + 2] & 255) << 8)
                      | bytes[i * 4 + 3] & 255;
        }
    }

    // Tables in "/24" start at offset 3680 with a directory of 16-bit entry offsets
    final int[] readIntTable(int i) {
        // The directory entry for table i is read at 3680 + 2i, and its value counts from that
        // entry's own position. For example, an entry value of 40 for i = 1 puts the table at 3680
        // + 2 + 40 = 3722, where a 16-bit count precedes the ints.
        DataInputStream stream = openResourceStream("/24", 3680);
        skipStream(stream, i * 2);
        // Reading the entry has already moved 2 bytes past it, so 2 is taken off the skip.
        skipStream(stream, (readShort(stream) & 0xFFFF) - 2);

        int[] table = new int[readShort(stream)];
        readIntArray(stream, table);
        closeStream(stream);
        return table;
    }

    /**
     * Same directory lookup as readIntTable, but the target holds a 16-bit row count and then, for
     * each row, a 16-bit length followed by that many ints.
     */
    final int[][] readIntMatrix(int i) {
        DataInputStream stream = openResourceStream("/24", 3680);
        skipStream(stream, i * 2);
        skipStream(stream, (readShort(stream) & 0xFFFF) - 2);

        int rowCount = readShort(stream);
        int[][] matrix = new int[rowCount][];

        for (int i2 = 0; i2 < matrix.length; i2++) {
            matrix[i2] = new int[readShort(stream)];
            readIntArray(stream, matrix[i2]);
        }

        closeStream(stream);
        return matrix;
    }

    /**
     * Returns null if the image cannot be created; callers such as loadLevel then fail on first
     * use.
     */
    final Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Pairs per sound slot: an index into mimeTypes and a loop flag read by playerUpdate.
     */
    int[] stepPattern = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};

    String stringText;

    /**
     * Number of strings read by loadStringTable.
     */
    short gridWidth2;

    /**
     * Start offset of each string in stringText, plus a final entry holding the total length.
     */
    int[] stepOffsets;

    // Concatenates all strings of the table into one text; stepOffsets holds each string's start
    final void loadStringTable(String path, int skip) {
        DataInputStream stream = openResourceStream(path, skip);
        gridWidth2 = readShort(stream);
        stepOffsets = new int[gridWidth2 + 1];
        stringText = new String();
        int offset = 0;

        int i;
        for (i = 0; i < gridWidth2; i++) {
            // Each stored length counts one byte more than the text; that byte is read and
            // discarded after the text.
            short len = (short) (readShort(stream) - 1);
            byte[] bytes = new byte[len];
            readFully(stream, bytes);
            readByte(stream);

            char[] chars = new char[len];

            for (int i2 = 0; i2 < len; i2++) {
                // Masking with 255 turns each signed byte into a code point from 0 to 255, so
                // bytes above 127 become the matching Latin-1 characters rather than negative
                // values.
                chars[i2] = (char) bytes[i2];
                chars[i2] &= 255;
            }

            String str = new String(chars);
            stringText = new StringBuffer().append(stringText).append(str).toString();
            stepOffsets[i] = offset;
            offset += len;
        }

        // The extra end entry lets getString take every string as stepOffsets[i] to stepOffsets[i
        // + 1], the last one included.
        stepOffsets[i] = offset;
        closeStream(stream);
    }

    /**
     * Ids up to 11 are used as given. Higher ids are shifted by saveData[3]; for example, with
     * saveData[3] = 1, getString(144) returns entry 145, and callers space such ids three apart.
     */
    final String getString(int i) {
        if (i > 11) {
            i += instance.saveData[3];
        }
        return stringText.substring(stepOffsets[i], stepOffsets[i + 1]);
    }

    /**
     * Opens the store, creating it if needed, and copies record 1 into data. Returns true only
     * when that copy happened; an empty store or any exception gives false, and data must be at
     * least as long as the stored record.
     */
    final boolean loadRecord(String name, byte[] data) {
        boolean result = false;

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) {
                store.getRecord(1, data, 0);
                store.closeRecordStore();
                result = true;
            } else {
                store.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * An empty store gets the bytes as a new record (record ids in a fresh RMS store start at 1);
     * otherwise record 1 is overwritten. Callers pass 78, so bytes 78 and on are never stored.
     */
    final void saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    int frameCount;

    int[] slotIds;

    int[] levelBonuses;

    int[] frames;

    /**
     * The second argument is not read.
     */
    final void configureSlots(int count, int extra) {
        frameCount = count;
        initSlots();
    }

    /**
     * Allocates the three slot arrays with identity ids and the value 32768 in every frame slot.
     */
    final void initSlots() {
        slotIds = new int[frameCount];
        levelBonuses = new int[frameCount];
        frames = new int[frameCount];

        for (int i = 0; i < frameCount; i++) {
            slotIds[i] = i;
            levelBonuses[i] = i;
            frames[i] = 32768;
        }
    }

    /**
     * Starts a fresh loading pass: both counters reset, so the next sheet's indices begin at 0,
     * and every table and image of the previous pass is released for collection.
     */
    final void clearImageCache() {
        resetSectionCounters();
        resetFileTables();

        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }

        images = null;
        tileData = (byte[][])null;
        imageIndex = null;
        imageY = null;
        imageLoaded = null;
        imageBytes = (byte[][])null;
        tileFlags = null;
        levelLimits = null;
        lookupTable = null;
        spriteFrame = null;
        spriteWidth = null;
        charWidths2 = null;
        frameHeights = null;
        charSpacing = null;
        frameOffsetsY = null;
        spriteParts = null;
    }

    /**
     * Sprite-sheet files. Their position here is the index stored in playOrder and in the header
     * arrays below.
     */
    String[] imagePaths = {"/10", "/8", "/3", "/4", "/13"};

    /**
     * Size in bytes of each sheet's header and table block, which loadSectionData reads in one
     * piece before the image data that follows it.
     */
    int[] fileSizes = new int[imagePaths.length];

    /**
     * These five arrays hold each sheet's counts as read by initGraphics: sprites, frame sets,
     * cells, parts and images, in that order.
     */
    short[] levelRows = new short[imagePaths.length];

    short[] levelCols = new short[imagePaths.length];

    short[] levelBonus = new short[imagePaths.length];

    short[] levelParam = new short[imagePaths.length];

    short[] levelLimit = new short[imagePaths.length];

    // Header fields are big-endian 16-bit values
    final void initGraphics() {
        // Reads only the first 32 bytes of every sheet, once at start-up, so loadSpriteSheet can
        // total the counts before any table is read.
        for (int i = 0; i < imagePaths.length; i++) {
            DataInputStream stream = openResourceStream(imagePaths[i], 0);
            byte[] header = new byte[32];
            readFully(stream, header);
            closeStream(stream);
            // Bytes 0-1 hold the block size, 6-7 the sprite count, 8-9 the frame-set count, 10-11
            // the cell count, 12-13 the part count and 20-21 the image count.
            fileSizes[i] = (((header[0] & 255) << 8) | header[1] & 255) & 65535;
            levelRows[i] = (short) (((header[6] & 255) << 8) | header[7] & 255);
            levelCols[i] = (short) (((header[8] & 255) << 8) | header[9] & 255);
            levelBonus[i] = (short) (((header[10] & 255) << 8) | header[11] & 255);
            levelParam[i] = (short) (((header[12] & 255) << 8) | header[13] & 255);
            levelLimit[i] = (short) (((header[20] & 255) << 8) | header[21] & 255);
        }
    }

    int playCount;

    // Returns the running totals packed as frameTotal (high 16 bits), playCount (4 bits) and
    // flashTimer (low 12 bits), then adds the named file's header values to them
    final int loadSpriteSheet(String name) {
        // Callers keep the result as a sheet handle, taking (handle & ~0xffff) >> 16 as its first
        // sprite and handle & 0xfff as its first frame set. For example, after "/4" with 300
        // sprites and 20 sets, registering "/13" returns 300 << 16 | 1 << 12 | 20.
        int flags = flashTimer << 0 & 4095 | frameTotal << 16 & -65536 | playCount << 12 & 61440;

        int i;
        for (i = 0; i < imagePaths.length; i++) {
            if (imagePaths[i].compareTo(name) == 0) {
                break;
            }
        }

        // The totals grow only here; loadSectionData sizes its arrays from them, so every sheet of
        // a pass must be registered before that call.
        flashTimer += levelCols[i];
        scoreB += levelBonus[i];
        frameTotal += levelRows[i];
        animCount += levelParam[i];
        hitCount += levelLimit[i];
        // playOrder is sized for 10 sheets per pass.
        playOrder[playCount] = i;
        ++playCount;
        return flags;
    }

    /**
     * Id of the menu shown, with the top bit cleared; applyOpcode sets it and uses it to index
     * menuStates.
     */
    int menuID;
    int selectedItem;
    /**
     * Number of extra menu levels to drop, set by a script opcode and applied once by updateMenu
     * after the next menu change.
     */
    int backSteps;
    /**
     * clipX, clipY, clipWidth and clipHeight form the rectangle drawFrame intersects every sprite
     * with; setClipBounds sets it.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    /**
     * fileOffsets, fileNames, cursorX and byteCursor record what registerFile queued for
     * loadFrameData, and resetFileTables clears them.
     */
    int fileOffsets[];
    String fileNames[];
    int cursorX;
    /**
     * Next free tileData slot; it grows by 18 per registered file.
     */
    int byteCursor;
    /**
     * Next free index in spriteParts while loadSectionData runs; it advances by 4 per part.
     */
    int partCursor;
    /**
     * Menu script program, int table 14, run by runScript.
     */
    int infoIds[];
    /**
     * Key bits that must be pressed in this order, one per update, to set comboDone; any other key
     * press restarts the sequence.
     */
    int bitMasks[] = {
        1, 4, 4, 1, 2, 8, 8, 2
    };
    int comboIndex;
    boolean comboDone;
    /**
     * Background image of the menus: "/12" normally, "/9" for action 7.
     */
    Image sliderTrack;
    int menuAction; // layout type of the open menu, low nibble of its definition
    /**
     * Sheet handle of "/13" from loadSpriteSheet.
     */
    int menuSpriteBank;
    /**
     * Number of wrapped text lines (actions 1, 13, 7) or laid-out rows (action 3); it bounds
     * scrolling in updateMenu and paintMenu.
     */
    int fieldCount;
    /**
     * Menu id, with the top bit set, chosen by the last goto opcode of runScript.
     */
    int pendingMenuId;
    /**
     * Menu definitions, int table 13: for each menu its id with the top bit set, a definition
     * word, then item words up to -1.
     */
    int menuData[];
    /**
     * Remembered selection per menu id, restored when a definition asks for it with style 15.
     */
    int menuStates[];
    /**
     * Ids of the menus below the current one, each with the top bit set; applyOpcode pushes and
     * pops it.
     */
    int menuStack[];
    /**
     * itemX, itemY, itemFlags, itemIds and textStrings hold, for each item, position, selection
     * flag, script key and text. Fifty slots each, allocated in enterMainMenu.
     */
    short itemX[];
    short itemY[];
    short itemFlags[];
    short itemIds[];
    String textStrings[];
    /**
     * Dirty bits for paintMenu: 1 background, 4 items, 2 arrows and soft keys. Code sets all of
     * them with 0xffff, and each bit is cleared once painted.
     */
    int repaintFlags;
    /**
     * False until updateMenu has armed the menu; while false, paintMenu shows only the soft-key
     * icons.
     */
    boolean menuActive;
    /**
     * When set, the next active updateMenu call arms the menu without waiting for a key.
     */
    boolean lastItem;
    /**
     * True while sliderTrack holds "/12", so applyOpcode reloads only when the needed background
     * changes.
     */
    boolean hasMenuFlag1;
    /**
     * Last seen value of saveData[77]; a change marks the menu state as changed.
     */
    byte keyCode;
    /**
     * The same nine values as defaultBestTimes. updateMenu writes them back as the per-track best
     * times when a script asks for it.
     */
    int defaultSaveValues[] = {
        0x350, 0x2ed, 0x2b3, 0x345, 0x306, 0x30e, 0x264, 0x38c, 0x360
    };
    /**
     * Fraction for the crash animation: 256 is added per frame and one frame advances per 326, so
     * about four frames step every five updates.
     */
    int crashFrameFraction;
    /**
     * Sheet handle of "/4", loaded first in enterMainMenu so its sprites start at 0.
     */
    int uiSpriteBank;
    /**
     * False from startTimer until run() sees that the timer has ended; menus, countdown and result
     * screens wait on it.
     */
    boolean active;
    /**
     * Key bits newly pressed since the previous poll, copied by pollKeys.
     */
    int inputBits;
    /**
     * Vertical offset of the menu. For lists it is the y of the first item; for scrolling text it
     * is the scroll position in lines, from 0 downward.
     */
    int titleYOffset;
    /**
     * Set when a menu is entered or saveData[77] changes, so the next update can start or stop the
     * menu music.
     */
    boolean stateChanged;
    /**
     * Set once updateMenu has run for the current menu; paintMenu draws nothing before that.
     */
    boolean initializedAnim;

    /**
     * Second loading step. It sizes every table from the totals that loadSpriteSheet collected,
     * then reads the sheets in playOrder, offsetting each sheet's indices by the counts of the
     * sheets before it so the handles that loadSpriteSheet returned match. Must run before
     * loadFrameData, copyFrames and buildImages.
     */
    final void loadSectionData() {
        int lookupIdx = 0;
        int cellIdx = 0;
        short spriteIdx = 0;
        short imageIdx = 0;
        DataInputStream stream;
        // Sized from the totals, so a sheet registered after this call would write past these
        // arrays.
        tileFlags = (new int[flashTimer]);
        levelLimits = (new short[flashTimer]);
        lookupTable = (new short[flashTimer]);
        spriteWidth = (new short[scoreB]);
        spriteFrame = (new short[scoreB]);
        charWidths2 = (new short[frameTotal]);
        frameHeights = (new short[frameTotal]);
        charSpacing = (new short[frameTotal]);
        frameOffsetsY = (new short[frameTotal]);
        imageIndex = (new short[frameTotal]);
        imageY = (new short[frameTotal]);
        imageBytes = (new byte[hitCount][]);
        imageLoaded = (new boolean[hitCount]);
        spriteParts = (new short[4 * animCount]);
        partCursor = 0;
        for (int fileIdx = 0; fileIdx < playCount; fileIdx++) {
            stream = openResourceStream(imagePaths[playOrder[fileIdx]], 0);
            // Reads the whole header and table block at once; the stream is left at the image
            // data, which the last loop reads.
            byte data[] = new byte[fileSizes[playOrder[fileIdx]]];
            readFully(stream, data);
            // header: sprite count at 6, frame set count at 8, image count at 20; entries start at 22
            int pos = 6;
            int spriteCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int setCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            // Skips header bytes 10 to 19 to reach the image count at 20; the entries begin right
            // after it.
            pos += 10;
            int imageCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            // Sprite and part references inside a sheet are local to it; spriteBase turns them
            // into global indices.
            short spriteBase = spriteIdx;
            for (int n1 = 0; n1 < spriteCount; n1++) {
                int src;
                // A plain entry is 10 bytes: a local image index, then 16-bit values for y in the
                // image, width and height packed as two bytes, x offset and y offset. A flagged
                // entry is 2 bytes and copies every field of the local sprite it names.
                if (((src = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff) & 0x4000) == 0x4000) {
                    // flagged entry repeats an earlier sprite of the same file
                    short srcIdx = (short) ((short) (src & ~0x4000) + spriteBase);
                    charWidths2[spriteIdx] = charWidths2[srcIdx];
                    frameHeights[spriteIdx] = frameHeights[srcIdx];
                    charSpacing[spriteIdx] = charSpacing[srcIdx];
                    frameOffsetsY[spriteIdx] = frameOffsetsY[srcIdx];
                    imageIndex[spriteIdx] = imageIndex[srcIdx];
                    imageY[spriteIdx] = imageY[srcIdx];
                } else {
                    imageY[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    int packed = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    charWidths2[spriteIdx] = (short) ((packed & 0xff00) >> 8);
                    frameHeights[spriteIdx] = (short) (packed & 0xff);
                    charSpacing[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    frameOffsetsY[spriteIdx] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    // Local image index plus the images already read, so sprites point at their
                    // own sheet's images.
                    imageIndex[spriteIdx] = (short) (src + imageIdx);
                }
                spriteIdx++;
            }

            // Frame sets: a header word with the cell count in its high byte and a flag in its low
            // nibble, then the cells.
            for (int n2 = 0; n2 < setCount; n2++) {
                int header = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                int cellCount = (header & 0xff00) >> 8;
                tileFlags[lookupIdx] = 0;
                if ((header & 0xf) == 1) {
                    tileFlags[lookupIdx] |= 1;
                }
                // A set spans cells lookupTable to levelLimits inclusive; for example, starting at
                // cell 40 with 3 cells gives 40 to 42.
                lookupTable[lookupIdx] = (short) (cellIdx & 0xffff);
                levelLimits[lookupIdx] = (short) (lookupTable[lookupIdx] + cellCount - 1 & 0xffff);
                for (int n3 = 0; n3 < cellCount; n3++) {
                    // A cell word has its part count in the top 4 bits; each part is three words:
                    // x, y, and a sprite index in the low 14 bits with a transform in the top 2.
                    int cell = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    int partCount = (cell & 0xf000) >> 12;
                    spriteFrame[cellIdx] = (short) ((cell & 0xf) << 8);
                    // low 12 bits: index of the first part, high 4 bits: number of parts
                    spriteWidth[cellIdx] = (short) (partCursor & 0xfff | (partCount & 0xf) << 12);
                    for (int p1 = 0; p1 < partCount; p1++) {
                        spriteParts[partCursor + 0] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        spriteParts[partCursor + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        int packedPart = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        // The local sprite index becomes global by adding spriteBase.
                        spriteParts[partCursor + 2] = (short) ((packedPart & 0x3fff) + spriteBase);
                        // Transform 0 draws plainly; drawFrame passes 1 to 3 to drawRegion as MIDP
                        // sprite transforms.
                        spriteParts[partCursor + 3] = (short) ((packedPart & 0xc000) >> 14);
                        partCursor += 4;
                    }
                    cellIdx++;
                }
                lookupIdx++;
            }

            // Each image is a 16-bit length followed by that many bytes, read straight from the
            // stream.
            for (int n4 = 0; n4 < imageCount; n4++) {
                short size = readShort(stream);
                imageBytes[imageIdx] = new byte[size];
                readFully(stream, imageBytes[imageIdx]);
                // Cleared so copyFrameToImage patches each image once before buildImages turns
                // the bytes into an Image.
                imageLoaded[imageIdx] = false;
                imageIdx++;
            }
            closeStream(stream);
        }
        // Clears the totals so the next pass starts from zero, but the tables read here are kept.
        resetSectionCounters();
    }

    /**
     * Queues a file for loadFrameData and returns the first of the 18 tileData slots that file's
     * chunks will occupy. At most 10 files fit before resetFileTables.
     */
    final int registerFile(String path, int offset) {
        int start = byteCursor;
        byteCursor += 18;
        fileNames[cursorX] = path;
        fileOffsets[cursorX] = offset;
        cursorX++;
        return start;
    }

    /**
     * Reads every queued file from its offset: a 16-bit count, then chunks each prefixed by a
     * 16-bit size. File n's chunks land from slot 18n, so a file with more than 18 chunks overlaps
     * the next file's slots.
     */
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

            tileBase += 18;
            closeStream(stream);
        }

        resetFileTables();
    }

    /**
     * Patches every image used by frame set i of the sheet whose handle is j with tileData chunk k
     * + l. For example, loadLevel's recolouring of set 3 uses chunk dataBlocks[1] + 0 for the
     * first "/3" copy and dataBlocks[1] + 2 for the second.
     */
    final void copyFrames(int i, int j, int k, int l) {
        int base = i + ((j & 0xfff) >> 0);
        int target = l + k;
        // Walks each cell of the set and each part of the cell; parts sharing an image patch it
        // only once.
        for (int cell = lookupTable[base]; cell <= levelLimits[base]; cell++) {
            int part = spriteWidth[cell] & 0xfff;
            for (int count = (spriteWidth[cell] & 0xf000) >> 12; count > 0; count--) {
                copyFrameToImage(spriteParts[part + 2], target);
                part += 4;
            }
        }

    }

    /**
     * frame is a sprite index; the chunk goes into the image holding that sprite, so every sprite
     * in the same image sees the change.
     */
    final void copyFrameToImage(int frame, int index) {
        short s = imageIndex[frame];
        // Only the first copy into an image takes effect. It must run before buildImages, which
        // drops imageBytes and tileData.
        if (!imageLoaded[s]) {
            // patch the tile data into the image bytes after their first 33 bytes
            for (int j = 0; j < tileData[index].length; j++) {
                // The chunk must fit within the image bytes after the first 33.
                imageBytes[s][33 + j] = tileData[index][j];
            }

            imageLoaded[s] = true;
        }
    }

    /**
     * i is a cell index, as from lookupTable plus a frame number; each of its parts is drawn
     * through drawFrame at (x, y) plus the part's offset, with the part's transform.
     */
    final void drawFrameSet(Graphics g, int x, int y, int i, int j, byte flags[]) {
        int base = spriteWidth[i] & 0xfff;
        for (int k = (spriteWidth[i] & 0xf000) >> 12; k > 0; k--) {
            int id = spriteParts[base + 3];
            short s = spriteParts[base + 2];
            drawFrame(g, x + spriteParts[base + 0], y + spriteParts[base + 1], s, id, flags);
            base += 4;
        }

    }

    /**
     * Empties the registration totals and the sheet order; called before and after each loading
     * pass.
     */
    final void resetSectionCounters() {
        playOrder = new int[10];
        animCount = 0;
        frameTotal = 0;
        scoreB = 0;
        flashTimer = 0;
        playCount = 0;
        hitCount = 0;
    }

    /**
     * Clears the queue of registerFile, making room for 10 files again.
     */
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

    /**
     * Runs drawText without a Graphics, so nothing is drawn, and returns the furthest x reached
     * from x = 0 in the top 16 bits; this is the string's width.
     */
    final int measureTextWidth(String s, int i, int j, int k) {
        return drawText(null, s, 0, 0, i, j, k, null) >> 16;
    }

    /**
     * Same dry run as measureTextWidth, returning the lowest glyph bottom reached from y = 0.
     */
    final int measureTextHeight(String s, int i, int j, int k) {
        return drawText(null, s, 0, 0, i, j, k, null) & 0xffff;
    }

    /**
     * Draws or measures s with sprite glyphs: character c uses the sprite at firstFrame + first
     * sprite of font + (c - 32) + shift. spacing is extra pixels per glyph, or a fixed cell width
     * when bit 15 is set and bit 31 clear. For example, 32776 gives 8-pixel cells, while -1 gives
     * one pixel less per glyph. Returns the right-most x in the top half and the lowest bottom in
     * the bottom half.
     */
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
        // Only the high half of the font handle is used, its first sprite.
        int base = firstFrame + ((font & ~0xffff) >> 16);
        int lineStartX = xPos;
        int length = s.length();
        int shift = 0;
        int charIdx = 0;
        do {
            char c;
            switch (c = s.charAt(charIdx)) {
                // Each '\b' toggles between the glyph set at the base and the one 128 sprites
                // further on.
                case '\b':
                    shift ^= 0x80;
                    break;

                // '\t' breaks the line like '\n' but makes the next line's height 7 instead of the
                // height of its first glyph.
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

                // '\r' starts no new line; it makes the current x the column to which later line
                // breaks return.
                case '\r':
                    lineStartX = xPos;
                    startOfLine = true;
                    break;

                default:
                    // Glyph index for this character in the active glyph set.
                    int glyph = base + (c - 32) + shift;
                    // A line's height is fixed by its first non-space glyph plus one pixel, and it
                    // is applied only when the next glyph is drawn, so breaks at the end of the
                    // text add nothing.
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
                    if (lineBreak) {
                        yPos += lineHeight;
                        xPos = lineStartX;
                        lineBreak = false;
                    }
                    if (c != ' ') {
                        int drawX = xPos;
                        if (fixedWidth != 0) {
                            // Centres the glyph in its fixed cell; the shift binds weaker than the
                            // minus, so half of (cell - glyph width - x offset) is added.
                            drawX += fixedWidth - (charWidths2[glyph] + charSpacing[glyph]) >> 1;
                        }
                        if (g != null) {
                            drawFrame(g, drawX, yPos, glyph, 0, flags);
                        }
                        if (fixedWidth != 0) {
                            xPos += fixedWidth;
                        } else {
                            // Normal advance: glyph width, plus its x offset, plus the spacing
                            // argument.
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
                        // Proportional spaces advance 3 pixels and count towards no bound.
                        xPos += 3;
                    }
                    break;
            }
        } while (++charIdx < length);
        // If nothing but spaces was drawn, the bounds stay -1.
        return maxX << 16 | maxY & 0xffff;
    }

    /**
     * Third loading step. It turns every patched byte array into an Image and frees the bytes and
     * tile chunks, so copyFrameToImage cannot be called after it.
     */
    final void buildImages() {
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
     * Draws sprite k with its top-left offsets at (i, j): whole if l is 0, else through drawRegion
     * with transform l. It leaves g's clip set to the sprite's visible area, so callers that draw
     * with plain Graphics calls afterwards set their own clip first.
     */
    final void drawFrame(Graphics g, int i, int j, int k, int l, byte flags[]) {
        int drawX = i + charSpacing[k];
        int drawY = j + frameOffsetsY[k];
        // Sprites entirely outside the 132 by 176 screen are skipped before any clipping work.
        if (drawX >= 132 || drawY >= 176 || drawX + charWidths2[k] <= 0 || drawY + frameHeights[k] <= 0) {
            return;
        }
        int clipLeft = drawX;
        int clipW = charWidths2[k];
        // Intersects the sprite with the rectangle from setClipBounds on both axes; an empty
        // result draws nothing.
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
            // The whole image is drawn shifted up by imageY, and the clip limits it to this
            // frame's strip.
            g.drawImage(images[imageIndex[k]], drawX, drawY - imageY[k], 0);
        } else {
            // drawRegion cuts the sprite's strip out of the image and transforms it, so the strip
            // must be the sprite's full width and height.
            g.drawRegion(images[imageIndex[k]], 0, imageY[k], charWidths2[k], frameHeights[k], l, drawX, drawY, 0);
        }
    }

    /**
     * Sets the rectangle drawFrame clips every sprite to; paintGame narrows it to the road area
     * and restores the full screen after.
     */
    final void setClipBounds(int i, int j, int k, int l) {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
    }

    /**
     * Reads the menu definitions and the menu script program once in initialize.
     */
    final void createMenus() {
        menuData = instance.readIntTable(13);
        infoIds = instance.readIntTable(14);
    }

    /**
     * Builds the menu screen: loads "/4" and "/13" in a fresh pass, allocates the item arrays,
     * then picks the first menu from the session bytes left by the last race. A qualifying result
     * goes to menu 8, a series race to menu 8 or to the end-of-series menu 9 or 10, and anything
     * else to menu 0 or, when saveData[77] is 0, to menu 0x18.
     */
    final void enterMainMenu() {
        repaintFlags = 0;
        initializedAnim = false;
        menuActive = false;
        stateChanged = true;
        instance.prefetchSound(1);
        comboIndex = 0;
        instance.configureSlots(0, 0);
        instance.clearImageCache();
        // After clearImageCache the totals are zero, so "/4" starts at sprite 0 and "/13" follows
        // it.
        instance.uiSpriteBank = instance.loadSpriteSheet("/4");
        menuSpriteBank = instance.loadSpriteSheet("/13");
        // loadSectionData must run before buildImages, which converts the loaded image bytes
        // into Images.
        instance.loadSectionData();
        instance.buildImages();
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemIds = new short[50];
        textStrings = new String[50];
        fieldCount = 0;
        menuCount = 0;
        // Menu history holds up to 37 levels.
        menuStack = new int[37];
        // menuStates, lastItem and comboDone survive later entries; only the first entry sets them.
        if (!initialized) {
            menuStates = new int[25];
            lastItem = true;
            comboDone = false;
        }
        // The menus start on the "/12" background, which hasMenuFlag1 records.
        sliderTrack = instance.loadImage("/12");
        hasMenuFlag1 = true;
        initialized = true;
        instance.configureSlots(0, 0);

        boolean saveNeeded = false;
        // 0x80000000 is menu 0 with the top bit set; applyOpcode searches menuData for the full
        // value.
        int nextState = 0x80000000;
        menuDepth = 0;

        if (instance.saveData[77] == 0) {
            nextState = 0x80000018;
        }

        // saveData[81] is 1 when the player left the race from the pause dialog; then no result
        // menu is chosen.
        if (instance.saveData[78 + 3] == 1) {
            lastItem = true;
        } else {
            if (instance.saveData[78] == 3) {
                // saveData[72] keeps a copy of saveData[4], which updateMenu restores when
                // saveData[68] is 1.
                instance.saveData[68] = 1;
                instance.saveData[72] = instance.saveData[4];
                menuID = 0;
                selectedItem = 2;
                nextState = 0x80000008;
                saveNeeded = true;
            }
            // Mode 1 opens menu 0 as usual but saves the record.
            if (instance.saveData[78] == 1) {
                saveNeeded = true;
            }
            // Mode 2 is the series, whose points buildStandings adds up; saveData[63] counts its
            // races and picks the next track.
            if (instance.saveData[78] == 2) {
                instance.saveData[68] = 0;
                menuID = 0;
                selectedItem = 2;
                // The series length is 2, 5 or 8 races according to which of bits 0 to 2 of
                // saveData[44] are set, testing bit 2 first.
                int maxSlots = 2;
                if ((instance.saveData[44] & 4) != 0) {
                    maxSlots = 8;
                } else if ((instance.saveData[44] & 2) != 0) {
                    maxSlots = 5;
                }
                // With the series over, the result menu depends on saveData[4], set after the race
                // to the player's place plus one, being 1; the race count and saveData[64] are
                // then zeroed.
                if (instance.saveData[31 + 32] + 1 > maxSlots) {
                    if (instance.saveData[4] == 1) {
                        nextState = 0x80000009;
                    } else {
                        nextState = 0x8000000a;
                    }
                    instance.saveData[64] = 0;
                    instance.saveData[63] = 0;
                } else {
                    // The next race index moves on; if bit (index / 3) of saveData[44] is clear,
                    // it jumps to 6.
                    instance.saveData[28 + 35]++;
                    if ((instance.saveData[44] & 1 << instance.saveData[28 + 35] / 3) == 0) {
                        instance.saveData[28 + 35] = 6;
                    }
                    nextState = 0x80000008;
                }
                saveNeeded = true;
            }
        }

        // Menu 0 alone replaces the whole stack; any other start menu is pushed above the current
        // menuID so that back returns there.
        if (nextState == Integer.MIN_VALUE) {
            applyOpcode(Integer.MIN_VALUE, 0);
        } else {
            applyOpcode(nextState, 1);
        }
        // Saves only when a series or race result changed the record.
        if (saveNeeded) {
            instance.saveRecord("S", instance.saveData, 78);
        }
        instance.setClipBounds(0, 0, 132, 176);
    }

    /**
     * Leaves the menu: background freed, music stopped. When quitting, the arrays and images are
     * left as they are, since the program is ending.
     */
    final void closeMenu() {
        initializedAnim = false;
        sliderTrack = null;
        instance.stopPlayback();
        if (!instance.quitRequested) {
            clearItems();
            itemIds = null;
            itemFlags = null;
            itemY = null;
            itemX = null;
            textStrings = null;
            menuStack = null;
            instance.configureSlots(0, 0);
            instance.clearImageCache();
        }
    }

    /**
     * One menu frame. Returns 0 to stay, 1 to quit and 3 to start a race, and handles navigation,
     * scripts, track choice and music in between. Input bits come from updateKey: 1 and 2 are
     * keypad 2 and 8, 4 and 8 are keypad 4 and 6, 16 is fire, and the two high bits come from the
     * two other keys mapped there.
     */
    final byte updateMenu() {
        byte result = 0;
        if (!instance.active) {
            return result;
        }

        initializedAnim = true;
        // The first active call only arms the state, when lastItem is set or a select key is down.
        // That call's input is consumed and acted on no further.
        if (!menuActive) {
            if (lastItem || (instance.inputBits & 0x3000010) != 0) {
                menuActive = true;
                lastItem = false;
            }
            return result;
        }
        // saveData[77] can be changed by a script; a change counts as a new menu state.
        if (keyCode != instance.saveData[77]) {
            stateChanged = true;
            keyCode = instance.saveData[77];
        }
        // Menu music is sound 1. It is requested on the top list when neither playing nor already
        // queued, and the track picker one level down stops it when entered.
        if (instance.currentSound != 1 || stateChanged) {
            if (menuAction == 0 && menuDepth == 0 && instance.cursor != 1 && instance.cursorY != 1) {
                instance.queueSound(1);
            }
            if (menuAction == 4 && menuDepth == 1 && stateChanged) {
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
                    repaintFlags |= 0xffff;
                }
            } else {
                comboIndex = 0;
            }
        }
        // Action 7 and action 5 screens close on select; action 5 also closes on any direction.
        if (menuAction == 7 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0, 2);
            return result;
        }
        if (menuAction == 5 && (instance.inputBits & 0x300001f) != 0) {
            applyOpcode(0, 2);
            return result;
        }
        if (menuAction == 1 || menuAction == 13 || menuAction == 3) {
            // titleYOffset stays at or below 0. Down presses lower it to a bound derived from fieldCount
            // and a frame height, and up presses raise it back to 0.
            if ((instance.inputBits & 0xa) != 0 && titleYOffset > -(fieldCount - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0) / 15)) {
                titleYOffset--;
                repaintFlags |= 0xffff;
            }
            if ((instance.inputBits & 5) != 0 && titleYOffset < 0) {
                titleYOffset++;
                repaintFlags |= 0xffff;
            }
            if ((instance.inputBits & 0x1000010) != 0) {
                applyOpcode(0, 2);
                return result;
            }
        }
        // Action 0 lists move by one item, action 6 lists by two, as those lay out labels in
        // pairs.
        if (menuAction == 0 || menuAction == 6) {
            int step;
            if (menuAction == 0) {
                step = 1;
            } else {
                step = 2;
            }
            if ((instance.inputBits & 0xa) != 0) {
                setFlagForItems((byte) 0, selectedItem);
                selectedItem += step;
                // selectedItem stays in 0..menuCount-1. Wrapping forward resets to 0 without
                // carrying the remainder, so with menuCount 5 and step 2, 4 goes to 0.
                if (selectedItem >= menuCount) {
                    selectedItem = 0;
                }
                setFlagForItems((byte) 1, selectedItem);
            }
            if ((instance.inputBits & 5) != 0) {
                setFlagForItems((byte) 0, selectedItem);
                selectedItem -= step;
                if (selectedItem < 0) {
                    selectedItem = menuCount - 1;
                }
                setFlagForItems((byte) 1, selectedItem);
            }
            // Select runs the item's script; saveData[82] is cleared first so the script can set
            // it as a request.
            if ((instance.inputBits & 0x1000010) != 0) {
                instance.saveData[78 + 4] = 0;
                byte scriptResult = runScript(itemIds[selectedItem], infoIds);
                // Only when the request comes from a menu whose stack bottom entry is menu 2 are
                // the default best times written back and saved.
                if (instance.saveData[78 + 4] == 1 && menuStack[menuDepth] == 0x80000002) {
                    // store the default values little-endian, four bytes each from index 5
                    for (int i1 = 0; i1 < 9; i1++) {
                        instance.saveData[5 + i1 * 4 + 0] = (byte) (instance.defaultSaveValues[i1] & 0xff);
                        instance.saveData[5 + i1 * 4 + 1] = (byte) (instance.defaultSaveValues[i1] >> 8 & 0xff);
                        instance.saveData[5 + i1 * 4 + 2] = (byte) (instance.defaultSaveValues[i1] >> 16 & 0xff);
                        instance.saveData[5 + i1 * 4 + 3] = (byte) (instance.defaultSaveValues[i1] >> 24 & 0xff);
                    }
                    instance.saveRecord("S", instance.saveData, 78);
                }
                // Result 1 means the script chose a menu with a goto opcode; any other result
                // keeps the current menu.
                if (scriptResult == 1) {
                    applyOpcode(pendingMenuId, 1);
                    // Pending back steps are consumed once, and menuDepth never goes below 0.
                    if (backSteps != 0) {
                        menuDepth -= backSteps;
                        if (menuDepth < 0) {
                            menuDepth = 0;
                        }
                        backSteps = 0;
                    }
                    return result;
                }
            }
        }
        // Action 4 is the track picker. saveData[80] is the chosen track, 0 to 8, wrapping in both
        // directions; in a running series (saveData[86] = 1) the track is fixed.
        if (menuAction == 4) {
            if (instance.saveData[78 + 8] == 0) {
                if ((instance.inputBits & 8) != 0) {
                    instance.saveData[80]++;
                    if (instance.saveData[80] > 8) {
                        instance.saveData[80] = 0;
                    }
                    setFlagForItems((byte) 1, selectedItem);
                }
                if ((instance.inputBits & 4) != 0) {
                    instance.saveData[80]--;
                    if (instance.saveData[80] < 0) {
                        instance.saveData[80] = 8;
                    }
                    setFlagForItems((byte) 1, selectedItem);
                }
            }
            // On select the race track goes to saveData[79]: the series' next track from
            // saveData[63], or the picked one.
            if ((instance.inputBits & 0x1000010) != 0) {
                if (instance.saveData[78 + 8] == 1) {
                    instance.saveData[79] = instance.saveData[63];
                    if (instance.saveData[68] == 1) {
                        instance.saveData[78] = 2;
                        // 4 + 83 is index 87. saveData[4] gets back the value enterMainMenu stored in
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
                    // Outside a series, mode 1 goes on to menu 1 and other modes to menu 0x0e,
                    // which also clears a pending sound when one is playing.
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
        // Action 12 re-enters menu 8 from scratch with the row matching the current mode selected.
        if (menuAction == 12 && (instance.inputBits & 0x1000010) != 0) {
            selectedItem = instance.saveData[78];
            menuDepth = 0;
            menuID = 0;
            applyOpcode(0x80000008, 1);
            return result;
        }
        // Actions 9 and 11 lead to menu 0x11 on select.
        if (menuAction == 9 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0x80000011, 1);
            return result;
        }
        if (menuAction == 11 && (instance.inputBits & 0x1000010) != 0) {
            applyOpcode(0x80000011, 1);
            return result;
        }
        if (menuAction == 2) {
            // Called on every update while menuAction is 2, and the method then returns 3.
            instance.startTimer(3000);
        }
        // The first race of a series (saveData[63] = 0) zeroes the eight stored points,
        // saveData[45..52], before startRace reads them.
        if (menuAction == 2) {
            if (instance.saveData[31 + 32] == 0) {
                for (int i = 0; i < 8; i++) {
                    instance.saveData[28 + 17 + i] = 0;
                }

            }
            result = 3;
            return result;
        }
        // The 0x2000000 key returns 1 to the caller on the top level or when menuDepth is 0; otherwise
        // it steps back.
        if (menuAction != 2 && menuAction != 8 && (instance.inputBits & 0x2000000) != 0) {
            if (instance.saveData[77] == 0) {
                result = 1;
            } else {
                // In a running series, back from the picker leaves the series: the top menu
                // remembers row 2 and is rebuilt as the only level.
                if (menuAction == 4 && instance.saveData[78 + 8] == 1) {
                    menuStates[0] = 2;
                    applyOpcode(0x80000000, 0);
                } else {
                    if (menuDepth == 0) {
                        result = 1;
                    } else {
                        applyOpcode(0, 2);
                    }
                }
            }
        }
        return result;
    }

    int soundLoopCount;
    String[] Frames = {"/10", "/8", "/3", "/4", "/13"};
    int[] frameOffsets;
    /**
     * Frame counter, incremented by run() once per frame; animations and the intro use its parity
     * and remainders.
     */
    int frameIndex;
    short[] frameData;
    int frameDataLength;
    int maxLabelWidth;
    /**
     * Set by showNotify; paint() turns it into a full repaint of the next frame.
     */
    volatile boolean needsFullPaint;

    // -----------------------------------------------------------------------------------
    // Menus & UI
    // -----------------------------------------------------------------------------------

    final void applyOpcode(int nextID, int actionType) {
        // Switches menus. Action 1 pushes the current menu and opens nextID, action 2 pops back to
        // the menu below (ignoring nextID), and action 0 clears the stack and opens nextID. The
        // definition's low nibble becomes menuAction and decides layout, initial selection and
        // background.
        clearItems();
        fieldCount = 0;
        switch (actionType) {
            // Remembers the current selection so that returning with style 15 restores it.
            case 1:
                menuStates[menuID] = selectedItem;
                menuStack[menuDepth++] = menuID | 0x80000000;
                break;
            // The popped value still carries its top bit, as stored, which the search below
            // expects.
            case 2:
                menuStates[menuID] = selectedItem;
                int packedID = menuStack[--menuDepth];
                nextID = packedID;
                break;
            case 0:
                menuDepth = 0;
                break;
        }

        // Find menu definition
        int i = 0;
        // Searches menuData for the id word; the definition follows it, then the item words up to
        // -1.
        while (i < menuData.length) {
            if (menuData[i++] == nextID) break;
        }

        int definition = menuData[i++];
        menuAction = (definition & 15) >> 0;

        // Action 10 loads no items, and menuID and the layout keep their old values.
        if (menuAction == 10) {
            return;
        }

        // Load menu items
        int dataPtr;
        // Item word: low 12 bits script key, bits 12-19 text id, 20-25 a saveData index, 26-28 the
        // text kind.
        while ((dataPtr = menuData[i++]) != -1) {
            itemIds[menuCount] = (short) (dataPtr & 4095);
            layoutText(menuCount, dataPtr);
            menuCount++;
        }

        // Selections are cleared before the initial one is set below.
        menuID = nextID & 0x7fffffff;
        setFlagForItems((byte) 0, -1);

        if (menuAction == 0 || menuAction == 5 || menuAction == 6) {
            // Centres the list, 16 pixels per row, in the screen above the soft-key bar. For
            // example, a 16-pixel bar and 5 items give (176 - 16 - 80) / 2 + 1 = 41.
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
                    selectedItem = instance.saveData[(definition & 3840) >> 8];
                } else {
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
            // paintItems adds titleYOffset, so this puts the last item at screen y 161,
            // right-aligned by the next line.
            itemY[menuCount - 1] = (short) (161 - titleYOffset);
            itemX[menuCount - 1] = (short) (132 - instance.measureTextWidth(textStrings[menuCount - 1], -1, 0, 0));
        }

        // Action 7 uses the "/9" background; all other actions switch back to "/12" if needed.
        if (menuAction == 7) {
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
            titleYOffset = 0;
        }

        // Action 6 columns are aligned to the widest of strings 12, 24 and 33.
        if (menuAction == 6) {
            int texts[] = {12, 24, 33};
            maxLabelWidth = -1;
            for (int j = 0; j < texts.length; j++) {
                int width2;
                if ((width2 = instance.measureTextWidth(instance.getString(texts[j]), -1, 0, 0)) > maxLabelWidth) {
                    maxLabelWidth = width2;
                }
            }
        }
        // A new menu repaints everything.
        repaintFlags |= 0xffff;
    }

    /**
     * Empties the current items from the top; textStrings entries are set to null for collection.
     */
    final void clearItems() {
        while (menuCount > 0) {
            menuCount--;
            itemFlags[menuCount] = 0;
            textStrings[menuCount] = null;
        }
    }

    /**
     * Fills item itemIndex from the item word. For text actions 1, 13 and 7 it word-wraps the
     * whole string into one item per line; other actions get one line of text, optionally followed
     * by a saveData value or an option string, centred horizontally.
     */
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
            // Line k of the wrapped text sits at 15k plus a top margin of ((usable height) mod 15)
            // / 2 + 15, where usable height is 176 minus the bar frame. For example, a 16-pixel
            // bar gives 160 mod 15 = 10, so margin 20 and lines at 20, 35, 50 and onward.
            short lineY = (short) (currentIdx * 15 + (0 + (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15));
            int lengthPtr = 0;

            while (!done) {
                char ch;
                // '\t' ends the paragraph and indents the next line by 7 pixels; '\n' ends the
                // paragraph without indent; a space ends a word.
                switch (ch = fullText.charAt(lengthPtr)) {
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
                    // A middle dot in the text is stored in the line as '#'.
                    case '\u00b7':
                        word = new StringBuffer().append(word).append('#').toString();
                        break;
                    default:
                        word = new StringBuffer().append(word).append(ch).toString();
                        break;
                }

                // The last character forces the final word and line out.
                if (lengthPtr == fullText.length() - 1) {
                    lineBreak = true;
                    verticalWrap = true;
                    done = true;
                }

                // Each word is tried on the current line; a line that would reach 131 pixels,
                // counting indent, is emitted without the word, and the word is tried again on an
                // empty line.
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

                        if (prevLength < 131) {
                            word = "";
                            verticalWrap = false;
                            if (done) lineBreak = true;
                        } else {
                            // Word does not fit: emit the line without it
                            line = nextLine;
                            overflow = true;
                            nextIndent = 0;
                        }
                    }

                    if (!lineBreak && !overflow) {
                        continue;
                    }
                    // Emits one line as its own item, advancing the line position and fieldCount.
                    textStrings[currentIdx] = line;
                    itemX[currentIdx] = (short) indentation;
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
            // applyOpcode increments menuCount after this returns, so the final count equals the
            // number of lines written.
            menuCount = currentIdx - 1;
            return;
        }

        // Text kinds: 0x4000000 appends the saveData value as a number, 0x8000000 appends option
        // string 63 + 3 × value, and 0x10000000 picks the text itself by a value.
        switch (dataPtr & 469762048) {
            case 67108864:
                textStrings[itemIndex] = new StringBuffer().append(instance.getString(textID)).append(" ").append(Integer.toString(instance.saveData[fieldID])).toString();
                break;
            case 134217728:
                textStrings[itemIndex] = new StringBuffer().append(instance.getString(textID)).append(" ").append(instance.getString(63 + instance.saveData[fieldID] * 3)).toString();
                break;
            case 268435456:
                // Option text chosen by the value stored from record index 78 on
                textStrings[itemIndex] = instance.getString(textID + instance.saveData[fieldID + 78] * 3);
                break;
            default:
                textStrings[itemIndex] = instance.getString(textID);
                break;
        }

        // Action 3 rows use the same 15-pixel grid as wrapped text, and each row counts towards
        // scrolling.
        if (menuAction == 3) {
            itemY[itemIndex] = (short) (itemIndex * 15 + (0 + (176
                    - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0
                    - (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4) - 0 - 0 - 0)
                    / 15 * 15) / 2 + 15));
            fieldCount++;
        }
        // Centred in 132 pixels; the shift binds weaker than the minus, so this is (132 - width) /
        // 2.
        itemX[itemIndex] = (short) ((132 - instance.measureTextWidth(textStrings[itemIndex], -1, 0, 0) >> 1) + 0);
    }

    // Runs the script block starting with key: opcode in the top nibble, operands in the lower bits
    final byte runScript(int key, int[] program) {
        // Opcodes by top nibble: 1 is if saveData[b] equals a, 2 else, 3 end-if, 8 set saveData[b]
        // = a and save, 9 sets result 5, A re-lays out an item, B sets backSteps, C queues sound
        // a, D stops sound, E vibrates, F goes back, 4 returns, 5 copies saveData[a] to
        // saveData[b], 7 goes to menu b. Here b is bits 8-15 and a is the signed low byte. The key
        // word itself runs first, and item keys have top nibble 0, which does nothing. Returns 6
        // if the key is missing.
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
                    int data = program[entry] & 0xfffffff;
                    int interVar = (program[entry] & 0xff00) >> 8;
                    byte fieldVar = (byte) (program[entry] & 0xff);
                    int type;

                    switch (type = program[entry] & 0xf0000000) {
                        // Opens a condition: the current state is pushed, and execution continues
                        // only if it was already on and the test holds. For example, 0x10000403
                        // tests saveData[4] == 3. At most 10 levels nest.
                        case 268435456:
                            branchDepth[count++] = execute;
                            if (execute) execute = instance.saveData[interVar] == fieldVar;
                            break;
                        // Else flips the state only if the enclosing level was executing, so code
                        // inside a skipped block stays skipped.
                        case 536870912:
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
                                instance.saveData[interVar] = fieldVar;
                                instance.saveRecord("S", instance.saveData, 0x4e);
                                break;
                            case -1879048192:
                                result = 5;
                                break;
                            // Finds the item whose id is in bits 20-27 and re-lays it out;
                            // shifting the word left by 12 moves its low bits into layoutText's
                            // text, field and kind positions.
                            case -1610612736: {
                                int itemIdx;
                                for (itemIdx = 0; itemIdx < menuCount
                                        && itemIds[itemIdx] != (program[entry] & 0xff00000) >> 20; itemIdx++) {}
                                layoutText(itemIdx, data << 12);
                                repaintFlags |= 0xffff;
                                break;
                            }
                            case -1342177280:
                                backSteps = data;
                                break;
                            case -1073741824:
                                instance.queueSound(fieldVar);
                                break;
                            case -805306368:
                                instance.stopPlayback();
                                break;
                            case -536870912:
                                instance.requestVibration(333);
                                break;
                            case -268435456:
                                applyOpcode(0, 2);
                                break;
                            // Return ends the block at once with the result so far.
                            case 1073741824:
                                return (byte) result;
                            case 1342177280:
                                instance.saveData[interVar] = instance.saveData[fieldVar];
                                break;
                            // Goto only records the target; updateMenu opens it after the script
                            // has finished.
                            case 1879048192: {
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
        // No block starts with this key.
        return 6;
    }

    /**
     * index is the flag value, 0 or 1; i is one item, or -1 for all items.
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

    /**
     * Bit 7 of an item's flags marks it selected, which paintItems draws as a highlight bar.
     * Values other than 0 and 1 do nothing.
     */
    final void setItemFlag(int i, int flag) {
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
        // Draws the items of the current layout, then the extra content of the track picker
        // (action 4) and of the three-icon screen (action 6).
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
                short x = itemX[i];

                // Scrolling text is drawn at itemY plus 15 per scroll line, minus 15. With a
                // 16-pixel bar, the ten lines whose shifted y is from 19 to 168 are visible, the
                // first drawn at y 5.
                instance.drawText(g, text, x, itemY[i] + titleYOffset * 15 - 15, -1, 0, 0, null);
            }

            if (menuAction == 0 || menuAction == 2 || menuAction == 5 || menuAction == 8 || menuAction == 9 || menuAction == 12 || menuAction == 11) {
                String text = textStrings[i];
                short x = itemX[i];

                // Highlight bar behind the selected item
                if ((itemFlags[i] & 0x80) != 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setColor(0x10314A);
                    // Two bars, the second one pixel smaller in each direction, give the selection
                    // a border.
                    fillSlantedRect(g, 2, titleYOffset + itemY[i] + BaseX, 128, 15, 2);

                    g.setColor(0xA0314A);
                    fillSlantedRect(g, 2, titleYOffset + itemY[i] + BaseX, 127, 14, 2);
                }

                instance.drawText(g, text, x, itemY[i] + titleYOffset, -1, 0, 0, null);
            }
        }

        if (menuAction == 4) {
            // In a running series (saveData[86] = 1) the picker shows the series' next track,
            // saveData[63], with no arrows; otherwise the freely chosen saveData[80].
            boolean hasSave = (instance.saveData[86] == 1);
            byte slot = hasSave ? instance.saveData[63] : instance.saveData[80];

            drawCenteredText(g, instance.getString(183 + slot * 3), 88
                    - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1) - 30 - 6 + 15);

            // The caption is string 174 for a free pick; in a series it is 171 when saveData[68]
            // is 1 and 141 otherwise.
            int stringID = 174;
            if (hasSave) {
                if (instance.saveData[68] == 1) {
                    stringID = 171;
                } else {
                    stringID = 141;
                }
            }

            drawCenteredText(g, instance.getString(stringID), 88
                    - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 3) >> 1) - 30 - 6);

            // Time stored little-endian, four bytes per slot from index 5
            int clockValue = (instance.saveData[5 + (slot << 2) + 0] & 0xFF)
                    + ((instance.saveData[5 + (slot << 2) + 1] & 0xFF) << 8)
                    + ((instance.saveData[5 + (slot << 2) + 2] & 0xFF) << 16)
                    + ((instance.saveData[5 + (slot << 2) + 3] & 0xFF) << 24);
            // The clock shows the best time of the shown track, read little-endian from saveData[5
            // + 4 × track].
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
            // Three icons, cells 0 to 2 of "/13", stacked in a column; labels sit to their right,
            // aligned on the widest label measured in applyOpcode.
            int[] credFrame = {((menuSpriteBank & ~0xffff) >> 16) + 0 + 0, ((menuSpriteBank & ~0xffff) >> 16) + 0 + 1,
                    ((menuSpriteBank & ~0xffff) >> 16) + 0 + 2};
            int hStepS = instance.getFrameHeight(credFrame[0]) + 4;
            int frameX = 66 - (maxLabelWidth + 4 + instance.getFrameWidth(credFrame[0]) >> 1);
            int frameY;
            int textRowY = frameY = (176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4)
                    - 0 - 0 >> 1) - (instance.getFrameHeight(((menuSpriteBank & ~0xffff) >> 16) + 0 + 0) * 3 + 8 >> 1)
                    + 0 - 5;

            for (int i = 0; i < 3; i++) {
                instance.drawFrame(g, frameX, frameY, credFrame[i], 0, null);
                frameY += hStepS;
            }

            // Labels advance 15 and then the rest of one icon height in turn, so every two items
            // take one icon's height.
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
                textRowY += (i & 1) == 0 ? 15 : hStepF;
            }
        }
    }

    /**
     * i is the y position; the x centres the text on the 132-pixel screen.
     */
    final void drawCenteredText(Graphics g, String string, int i) {
        int width = instance.measureTextWidth(string, -1, 0, 0);
        instance.drawText(g, string, 132 - width >> 1, i, -1, 0, 0, null);
    }

    // Draws a time given in tenths of a second as mm'ss,t
    final void drawClock(Graphics g, int time, int y) {
        String str;
        // For example, 754 tenths gives 1 minute, 75 mod 60 = 15 seconds and 4 tenths, drawn after
        // string 180 as "01'15,4".
        int minutes = time / 600;
        int seconds = time / 10 % 60;
        int tenths = time % 10;

        // Zero or negative times show string 180 followed by "--:--".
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

    /**
     * Draws only what repaintFlags marks dirty, so most frames repaint little. A full repaint
     * after showNotify marks everything, and also draws before the first update of the menu.
     */
    final void paintMenu( Graphics g) {
        if (instance.needsFullPaint) {
            repaintFlags = -1;
            initializedAnim = true;
        }
        // Nothing is drawn until updateMenu has run for the current menu.
        if (!initializedAnim) return;

        if (menuActive) {
            if (instance.needsFullPaint) {
                repaintFlags = 65535;
            }
            g.setClip(0, 0, 132, 176);

            // Bit 1: background, bit 4: items, bit 2: soft key and scroll arrows
            if ((repaintFlags & 1) == 1) {
                // Each dirty bit is cleared as soon as its part is drawn.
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
                    // Scroll arrows: the up arrow shows while scrolled down and the down arrow
                    // while more lines remain, using the same bound as updateMenu.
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

                // Soft-key icons in both bottom corners, except on actions 2, 8 and 7.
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

        // Before the menu is armed, with lastItem clear, only the soft-key icons are drawn.
        if (!menuActive && initializedAnim && !lastItem) {
            instance.drawFrame(g, 132 - instance.getFrameWidth(((instance.uiSpriteBank &
                ~0xffff) >> 16) + 240 + 4), 176 - instance.getFrameHeight(((instance.uiSpriteBank &
                ~0xffff) >> 16) + 240 + 4), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 6, 0, null);

            instance.drawFrame(g, 0, 176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >>
                16) + 240 + 4), ((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 6, 0, null);
        }
    }

    /**
     * Draws offset rectangles, each one 2 pixels shorter, 2 pixels wider and 1 pixel lower, to
     * bevel the corners. For example, x 2, w 128, h 15 with offset 2 gives (3, y, 126, 15) and
     * then (2, y + 1, 128, 13).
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

    /**
     * Race phase: 0 countdown, 1 racing, 2 final lap, 3 finished (the player drives on by itself),
     * 5 new record screen, 6 results, 7 points table.
     */
    int gameMode;

    /**
     * Track length in rows, the sum of the path records' row counts; positions are kept in rows <<
     * 8.
     */
    int trackLength;

    /**
     * ampStep is added to moveDelay on each lap, and ampScale scales the sideways push of curves.
     */
    int ampStep, ampScale;

    /**
     * Eight records of 18 ints, the player at offset 126. Fields: +0 lateral x, +1 height, +2
     * position on the lap, +3 total distance, +4/+5 previous x and position, +6 racer id (0
     * player), +7 braking count-down in the low nibble, +8 laps, +9 segment, +10/+11 offsets of
     * cars ahead and behind, +12 flags, +13 steering, +14 push, +15 speed, +16 speed cap, +17
     * finish time.
     */
    int[] carState;

    /**
     * bonusCount counts cars whose finish time is set; the post-race simulation runs until it
     * reaches 8.
     */
    int bonusCount, currentRank,
                   curveAcc, flashA;

    /**
     * moveDelay starts at 256 and grows by ampStep per lap up to 320, increasing the sideways push
     * of curves.
     */
    int cameraOffset,
                   moveDelay;

    /**
     * Road heading at the player's ring row; changes in it move the backdrop and push the car
     * outward.
     */
    int viewAngle;

    /**
     * The road ring: 504 rows of [curve, heading, road band], indexed by track row modulo 504.
     */
    int[][] gridB;

    /**
     * fallY counts frames with the throttle held; flashA and dropTimer (with dirX) are animation
     * cells, -1 when idle.
     */
    int fallY, dropTimer;

    /**
     * Sheet handles: 0 is "/8", 1 and 2 are the two copies of "/3".
     */
    int[] bankOffsets;

    /**
     * Lap clock: [0] in 1/2560 second, [1] tenths, [2] seconds, [3] tens of seconds, [4] minutes;
     * it stops at 9'59.9.
     */
    int[] currentLapTimes;

    /**
     * Step of the finish message: 0 start, 1 first message, 2 after it, when updatePlayer leaves
     * for the results.
     */
    byte dialogType;

    int volume;

    int downTimer;

    int focusIndex;

    int throttle;

    /**
     * Race clock in 1/2560 second: 170 per frame, about 66 ms.
     */
    int bufferMax;

    /**
     * Player position within the ring, in rows << 8, kept below 504 << 8.
     */
    int bufferPosition;

    /**
     * Key bits held this frame, as left by pollKeys.
     */
    int keysHeld;

    /**
     * Per ring row: [height, a value always written as pitTicks, pathColumn | pathRow << 16 at the
     * time the row was written].
     */
    int[][] curveTable2;

    /**
     * Four ints per segment: [0] side in bits 20-23 and curve in the low byte, [1] end position in
     * rows << 8.
     */
    int[] segmentTable;

    int segmentCount;

    int finalLap,
        behindMarker;

    /**
     * Turns the keys into drive flags for the player's car and moves it; once finished (mode 3) it
     * drives the car by computeFlags, and after the finish message it completes the race and picks
     * the result screen. Then the height, the background scroll and the sideways push of curves
     * are applied.
     */
    final void updatePlayer()
    {
        int finalFlags;
        // Keypad 1/7 (0x20) and 3/9 (0x40) act as drive plus one steering direction.
        if (((finalFlags = this.keysHeld) & 0x60) == 0x60)
        {
            // both direction bits set at once cancel each other
            finalFlags &= ~0x60;
        }
        if ((finalFlags & 0x20) != 0)
        {
            finalFlags |= 0x16;
        }
        if ((finalFlags & 0x40) != 0)
        {
            finalFlags |= 0x1a;
        }
        // Finished: the car drives itself, steering back once it is more than 8840 off centre.
        if (gameMode == 3)
        {
            finalFlags = computeFlags(126);
            if (carState[(126 + 0)] < -8840)
            {
                finalFlags |= 0x08;
            }
            if (carState[(126 + 0)] > 8840)
            {
                finalFlags |= 0x04;
            }
            // After the finish message ends, a race (not qualifying) is run to the end off-screen:
            // each step moves the seven other cars one frame and advances the clock by 170, until
            // all eight have finish times.
            if (active && dialogType == 2)
            {
                if (instance.saveData[78] != 3)
                {
                    while (bonusCount < 8)
                    {
                        for (int m = 0; m < 126; m += 18)
                        {
                            carState[m + 12] = computeFlags(m);
                            updateCar(m, carState[m + 12]);
                        }
                        bufferMax += 170;
                        currentLapTimes[0] += 170;

                        // Carries the clock digits; 2560 units make one second.
                        if (currentLapTimes[0] >= 256 * 10)
                        {
                            currentLapTimes[0] -= 2560;
                            currentLapTimes[2]++;
                            if (currentLapTimes[2] >= 10)
                            {
                                currentLapTimes[2] -= 10;
                                currentLapTimes[3]++;
                                if (currentLapTimes[3] >= 6)
                                {
                                    currentLapTimes[3] -= 6;
                                    currentLapTimes[4]++;
                                    if (currentLapTimes[4] >= 10)
                                    {
                                        currentLapTimes[0] = 256 * 9;
                                        currentLapTimes[2] = 9;
                                        currentLapTimes[3] = 5;
                                        currentLapTimes[4] = 9;
                                    }
                                }
                            }
                        }
                        currentLapTimes[1] = currentLapTimes[0] >> 8;

                    }
                }

                // The results get 3 seconds; buildStandings decides between the record screen (5)
                // and the results (6).
                gameMode = 6;
                startTimer(3000);
                // Whatever buildStandings returns decides between mode 5 and mode 6.
                if (instance.saveData[78] == 3)
                {
                    if (buildStandings(carState[143], true))
                    {
                        gameMode = 5;
                    }
                    else
                    {
                        gameMode = 6;
                    }
                }
                else
                {
                    if (buildStandings(0, false))
                    {
                        gameMode = 5;
                    }
                    else
                    {
                        gameMode = 6;
                    }
                }
                queueSound(-1);
            }
        }

        // Lap count before the move, to detect a new lap.
        int previousState = carState[(126 + 8)];
        // Holding drive or brake counts frames, and after 11 of them at speed above 157696 the two
        // animations of frame set 0 of sheet 1 start, in random order.
        if ((finalFlags & 0x12) == 0)
        {
            throttle = 0;
            fallY = 0;
        }
        else
        {
            throttle = 1;
            fallY++;
            if (fallY >= 11 && carState[(126 + 15)] > 157696 && flashA == -1 && dropTimer == -1)
            {
                int pick = random.nextInt() & 0x01;
                flashA = lookupTable[(bankOffsets[1] & 0xfff) + 0] + pick;
                dropTimer = lookupTable[(bankOffsets[1] & 0xfff) + 0] + (pick ^ 0x01);
            }
        }

        // While those animations play, drive and brake are held on.
        if (flashA != -1 || dropTimer != -1)
        {
            finalFlags |= 0x12;

        }

        int p;
        // The count-down set by updateCar runs here too and forces the brake flag for its frames.
        if ((p = (carState[(126 + 7)] & 0x000f)) > 0)
        {
            carState[(126 + 7)] &= ~0x000f;
            carState[(126 + 7)] |= (p - 1);
            finalFlags |= 0x02;
        }
        updateCar(126, finalFlags);
        // Each new lap increases the curve push by ampStep, up to 320.
        if (carState[(126 + 8)] != previousState)
        {
            moveDelay += ampStep;
            if (moveDelay > 320)
            {
                moveDelay = 320;
            }
        }

        // delta is how far the car moved along the track this frame.
        int delta = carState[(126 + 2)] - carState[(126 + 5)];

        // Height follows the ring row under the player.
        carState[(126 + 1)] = curveTable2[bufferPosition >> 8][0] << 8;
        cameraOffset += delta * 104 >> 8;
        while (cameraOffset >= 64 * 8)
        {
            cameraOffset -= 512;
        }
        // The heading change since last frame moves curveAcc, which scrolls the backdrop.
        int originFlags = viewAngle;
        viewAngle = gridB[bufferPosition >> 8][1];
        // Shift binds weaker than minus, so this is (originFlags - viewAngle) >> 8.
        curveAcc += originFlags - viewAngle >> 8;
        // curves push the player sideways, scaled by speed
        if (gameMode != 3 && (originFlags - viewAngle) != 0 && viewAngle != 0)
        {
            // The push is the curve value halved, times speed × 80 / 256, times moveDelay and
            // ampScale over 256, against the turn, and the car is held within ±144128.
            if ((p = gridB[bufferPosition >> 8][0]) != 0)
            {
                if ((originFlags - viewAngle) < 0)
                {
                    p = -p;
                }
                p = (((p) * 128) >> 8);
                delta = (p * (carState[(126 + 15)] * 80 >> 8)) >> 8;
                delta = (((((delta) * (moveDelay)))) >> 8);
                delta = (((((delta) * (ampScale)))) >> 8);
                carState[(126 + 0)] -= delta;
                if ((originFlags - viewAngle) < 0)
                {
                    if (carState[(126 + 0)] < -144128)
                    {
                        carState[(126 + 0)] = -144128;
                    }
                }
                else
                {
                    if (carState[(126 + 0)] > 144128)
                    {
                        carState[(126 + 0)] = 144128;
                    }
                }
            }
        }
    }

    // links each car to the nearest car ahead and behind it
    final void linkNeighbors()
    {
        int k, d, i, p, bestI;
        // behindMarker stays at MAX_VALUE unless computeFlags finds the player directly ahead of
        // some car.
        behindMarker = Integer.MAX_VALUE;
        // The player's position is lowered by 18144 while distances are measured and restored
        // after the loop.
        int originCam = carState[(126 + 2)];
        // Only in modes other than 0 and 3, and after the countdown.
        if (instance.saveData[78] != 0 && instance.saveData[78] != 3 && gameMode != 0)
        {
            carState[(126 + 2)] -= 18144;
            for (p = 0; p < 8; p++)
            {
                k = Integer.MAX_VALUE;
                bestI = 0;

                // Finds the smallest forward distance, wrapping by track length; a car's behind
                // link is set by the last car in slot order that found it nearest.
                for (i = 0; i < 8; i++)
                {
                    if (i != p)
                    {
                        if ((d = carState[i * 18 + 2] - carState[p * 18 + 2]) < 0)
                        {
                            d += (trackLength << 8);
                        }
                        if (k > d)
                        {
                            k = d;
                            bestI = i;
                        }
                    }
                }
                carState[p * 18 + 10] = bestI * 18;
                carState[bestI * 18 + 11] = p * 18;
            }
            carState[(126 + 2)] = originCam;

            // All flags are computed before any car moves, so each car reacts to the same
            // positions.
            for (p = 0; p < 126; p += 18)
            {
                carState[p + 12] = computeFlags(p);
            }
            for (p = 0; p < 126; p += 18)
            {
                updateCar(p, carState[p + 12]);
            }
        }
    }

    /**
     * Returns the drive flags for car id: 0x02 brake, 0x04/0x08 steer. It also slows the car for
     * curves and to keep near the player, and when the player is just ahead it publishes the gap
     * in behindMarker. Cars start without the 0x10 drive flag, which updateCar reads as driving
     * on.
     */
    final int computeFlags(int id)
    {
        int flags = 0;
        boolean nextFlag = false;
        int carAhead = carState[(id + 10)];
        int carBehind = carState[(id + 11)];
        int k = 0, m = 0;

        // k is the gap to the car ahead and m the gap from the car behind, both wrapping by the
        // track length.
        if ((k = carState[(carAhead + 2)] - carState[(id + 2)]) < 0)
        {
            k += (trackLength << 8);
        }
        if ((m = carState[(id + 2)] - carState[(carBehind + 2)]) < 0)
        {
            m += (trackLength << 8);
        }

        // When the player is the car ahead and within 258048, behindMarker gets the lateral gap ×
        // 96 / 65536 in its low 24 bits and a level of 0 to 2 in the top byte. For example, a gap
        // of 500 rows gives 3 × 500 × 1849 >> 20 = 2, and 100 rows gives 0.
        if (carAhead == 126 && k < 258048)
        {
            int level;

            if ((level = 3 * (k >> 8) * 1849 >> 20) < 0)
            {
                level = 0;
            }
            if (level > 2)
            {
                level = 2;
            }
            behindMarker = ((-carState[(carAhead + 0)]) + carState[(id + 0)]) * 96 >> 16 & 0xffffff | level << 24;
        }
        // The default limit equals TOP_SPEED.
        int SPEED_LIMIT = 315392;
        int f = carState[id + 9];
        int ps = ((segmentTable[f * 4 + 0] & 0x00f00000) >> 20);
        int pso = ((segmentTable[f * 4 + 0] & 0xff));

        // A curve counts once the car is within 193536 of the segment end; its limit then applies.
        if ((carState[id + 2] + 193536) >= (segmentTable[f * 4 + 1]))
        {
            f++;
            if (f >= segmentCount)
            {
                f -= segmentCount;
            }
            ps = ((segmentTable[f * 4 + 0] & 0x00f00000) >> 20);
            pso = ((segmentTable[f * 4 + 0] & 0xff));
            nextFlag = true;
        }
        // A car obeys curve limits and stays near the player only after travelling (126 - slot) ×
        // 20000: slot 108 after 360000, slot 0 after 2520000.
        if (carState[id + 3] > ((126 - id) * 20000))
        {
            if (ps != 0x02)
            {
                // Curves of 104 and up limit to 177408, 82 to 216832, 60 to 256256; side 2 has no
                // limit.
                if (nextFlag)
                {
                    if (pso >= 104)
                    {
                        SPEED_LIMIT = 177408;
                    }
                    else if (pso == 82)
                    {
                        SPEED_LIMIT = 216832;
                    }
                    else if (pso == 60)
                    {
                        SPEED_LIMIT = 256256;
                    }
                }
            }

            // A car more than 120960 ahead of the player, and less than half a lap, brakes every
            // fourth frame.
            if (carBehind == 126 && m > 120960 && m < ((trackLength << 8) >> 1) && (frameIndex & 3) == 0)
            {
                flags = 0x02;
            }

            // With the player just ahead, the limit is 245/256 of the player's speed once the
            // player goes above 187264.
            if (carAhead == 126)
            {
                if (carState[(126 + 15)] > 187264)
                {
                    SPEED_LIMIT = (carState[(126 + 15)] * 245) >> 8;
                }
                else
                {
                    SPEED_LIMIT = 315392;
                }
            }
            else
            {
                if (k < 42840)
                {
                    flags |= 0x02;
                }
            }
        }

        // A car within 64512 and 49152 sideways of the one ahead steers away by the sign of that
        // car's x; very close behind the player it also takes the player's speed cap.
        if (k < 64512 && absInt(carState[carAhead + 0] - carState[id + 0]) < 49152)
        {
            if (carState[(carAhead + 0)] < 0)
            {
                flags |= 0x08;
            }
            else
            {
                flags |= 0x04;
            }
            if (k < 36288 && carAhead == 126)
            {
                carState[(id + 16)] = carState[(carAhead + 16)];
            }
        }

        // Steering away from the car behind compares the two x positions.
        if (m < 64512 && absInt(carState[carBehind + 0] - carState[id + 0]) < 49152)
        {
            if (carState[carBehind + 0] < carState[id + 0])
            {
                flags |= 0x08;
            }
            else
            {
                flags |= 0x04;
            }
        }

        if (carState[id + 15] > SPEED_LIMIT)
        {
            flags |= 0x02;
        }

        int p;
        if ((p = (carState[(id + 7)] & 0x000f)) > 0)
        {
            carState[(id + 7)] &= ~0x000f;
            carState[(id + 7)] |= (p - 1);
            flags |= 0x02;
        }

        // Other cars stay within ±72064 of the centre.
        if (carState[id + 0] > 72064)
        {
            carState[id + 0] = 72064;
        }
        if (carState[id + 0] < -72064)
        {
            carState[id + 0] = -72064;
        }

        return flags;
    }

    /**
     * Moves one car (slot offset 0..126, the player at 126) for one frame from its flags: 0x10
     * (and the up key, 0x01) drive, 0x02 brakes unless 0x10 is set too, 0x04 / 0x08 steer left /
     * right. The other cars, and the player once finished (mode 3), drive without 0x10 and never
     * slow below an eighth of the top speed. Speed
     * (+15) stays under the cap (+16) that collisions and going off the road lower and that
     * recovers toward the car's top speed; a cut starts the braking count-down in +7. Counts
     * laps (+8) from the first pass over the lap line, and on the last one the finish time (+17).
     */
    final void updateCar(int car, int flags) {
        // Set by the first moving car and not reset until startRace, so all finish times count
        // from the same clock.
        if (startTime == 0) {
            startTime = bufferMax;
        }
        carState[car + 4] = carState[car + 0];
        carState[car + 5] = carState[car + 2];
        int speed = carState[car + 15];
        // Each other car's top speed depends on its racer id: id 1 gets 242/256 of TOP_SPEED and
        // id 7 gets 254/256, that is 312928.
        int top = car == 126 ? TOP_SPEED : TOP_SPEED * (240 + 2 * carState[car + 6]) >> 8;
        boolean driven = car == 126 && gameMode != 3;
        // The cap recovers one sixteenth of its gap to the top speed every frame.
        carState[car + 16] += top - carState[car + 16] >> 4;
        // Driving adds 1/32 of the remaining speed plus 256, for example 10112 from a standstill;
        // braking takes 6000 and coasting 1000.
        if (driven ? (flags & 0x11) != 0 : (flags & 0x02) == 0) {
            speed += (top - speed >> 5) + 256;
        } else if ((flags & 0x02) != 0) {
            speed -= 6000;
        } else {
            speed -= 1000;
        }
        // Beyond 113920 from the centre, one sixteenth of the speed is lost each frame.
        if (absInt(carState[car + 0]) > 113920) {
            speed -= speed >> 4;
        }
        // The cut is only counted when the speed stored last frame already exceeded the cap, that
        // is, when the cap itself has dropped.
        if (speed > carState[car + 16]) {
            if (carState[car + 15] > carState[car + 16]) {
                carState[car + 7] = carState[car + 7] & ~0xf | 8;
            }
            speed = carState[car + 16];
        }
        // a car that drives itself never stops, so the rest of the field always gets home
        if (speed < (driven ? 0 : TOP_SPEED >> 3)) {
            speed = driven ? 0 : TOP_SPEED >> 3;
        }
        carState[car + 15] = speed;

        // steering: +13 moves toward full lock (1024) while a key is held and back to 0 after;
        // +14 is a sideways push that dies away
        int steer = carState[car + 13];
        if ((flags & 0x04) != 0) {
            // Steering moves by 128 per frame with a key held, up to ±1024, and returns by 256 per
            // frame after.
            steer = steer - 128 < -1024 ? -1024 : steer - 128;
        } else if ((flags & 0x08) != 0) {
            steer = steer + 128 > 1024 ? 1024 : steer + 128;
        } else {
            steer = absInt(steer) <= 256 ? 0 : steer - (steer > 0 ? 256 : -256);
        }
        carState[car + 13] = steer;
        // Full lock at top speed moves 1024 × 1232 >> 6 = 19712 sideways per frame, plus the push.
        carState[car + 0] += (steer * (speed >> 8) >> 6) + carState[car + 14];
        carState[car + 14] = carState[car + 14] * 3 >> 2;

        // At top speed this is 315392 >> 7 = 2464, that is 9.625 rows per frame.
        int distance = speed >> 7;
        int progress = carState[car + 3];
        carState[car + 3] += distance;
        carState[car + 2] += distance;
        // Lap position wraps at the track length; the previous position and the segment index wrap
        // with it.
        if (carState[car + 2] >= trackLength << 8) {
            carState[car + 2] -= trackLength << 8;
            carState[car + 5] -= trackLength << 8;
            carState[car + 9] = 0;
        }
        while (carState[car + 9] < segmentCount - 1 && carState[car + 2] >= segmentTable[carState[car + 9] * 4 + 1]) {
            carState[car + 9]++;
        }
        // The player's first pass over the line resets the lap clock, which started with the race.
        if (car == 126 && progress < LAP_LINE << 8 && carState[car + 3] >= LAP_LINE << 8) {
            // the first lap is timed from the line
            currentLapTimes = new int[5];
        }
        // Laps count from the first pass over the line, so that pass itself adds none; a car moves
        // far less than a lap per frame, so at most one lap is counted per call.
        if (carState[car + 3] < LAP_LINE << 8
                || (carState[car + 3] - (LAP_LINE << 8)) / (trackLength << 8) == carState[car + 8]) {
            return;
        }
        carState[car + 8]++;
        // The finish time is set once, on the lap that reaches saveData[87], in tenths of a
        // second.
        if (carState[car + 8] >= saveData[87] && carState[car + 17] == Integer.MAX_VALUE) {
            carState[car + 17] = bufferMax - (int) startTime >> 8;
            bonusCount++;
        }
        // Only the player's own laps, before the finish, are timed below.
        if (car != 126 || gameMode == 3) {
            return;
        }
        // the player's lap: its time stays on the HUD a moment, the best one is kept
        int lapTime = currentLapTimes[4] * 600 + currentLapTimes[3] * 100 + currentLapTimes[2] * 10 + currentLapTimes[1];
        // dataB keeps the finished lap's digits on the HUD while inputDown is set.
        dataB = currentLapTimes;
        inputDown = true;
        if (lapTime < raceTime) {
            raceTime = lapTime;
            bestRunTimes = currentLapTimes;
        }
        currentLapTimes = new int[5];
        // Laps left: for 3 laps, the first lap shows string 126 plus "2", and the second sets mode
        // 2 with string 129.
        if (carState[car + 8] < saveData[87]) {
            dialogOpen = true;
            startTimer(2000);
            if (carState[car + 8] == saveData[87] - 1) {
                gameMode = 2;
                lapText = getString(129);
            } else {
                lapText = getString(126) + (carState[car + 8] + 1);
            }
            return;
        }
        gameMode = 3;
        // In qualifying the ranking time is the best lap rather than the race time.
        if (saveData[78] == 3) {
            // a qualifying lap is ranked by its lap time
            carState[car + 17] = raceTime;
        }
    }

    int boardOffsetX;
    int currentId = 0;
    /**
     * Curve key of the last segment checked for a warning sign; a change triggers the next check.
     */
    int cellWidth;
    /**
     * Frames the curve warning sign remains; boardY picks its side, 1 for x 90, else x 42.
     */
    int boardX;
    int boardY;
    /**
     * Curve warning cell: frame set 14 or 15 of sheet 0 in the low bits, the sign in bits 12-15,
     * -1 for none.
     */
    int cellHeight;
    /**
     * Set when a double sign has covered the next segment too, so that segment shows no sign of
     * its own.
     */
    boolean boardDirty = false;
    /**
     * Off-road animation cell of sheet 1, -1 when idle; dirY is its x offset, ±11.
     */
    int dirX;
    int dirY;
    /**
     * Number of eventTable entries in view; activeEntries holds them as (type, distance) pairs.
     */
    int activeCount;
    int[] activeEntries;
    /**
     * First eventTable pair checked by the event scan.
     */
    int scanIndex;
    /**
     * Forces the whole HUD to repaint once; colorIndex bit 1 redraws the footer image and bit 0
     * the bottom bar image.
     */
    boolean colorDirty = false;
    int colorIndex;
    /**
     * Ring of 50 roadside records of 6 ints: left [cell, lateral, row], right [cell, lateral,
     * row]. It wraps at 300.
     */
    int[] obstacleData;
    /**
     * Left-side pattern now used, from spawnTable; leftIndex is its record, leftRepeat the repeats
     * left, leftRemaining the rows to the next object.
     */
    int[] currentSegment;
    int leftRemaining = 0;
    int leftRepeat;
    int leftIndex;
    /**
     * mapX, mapY and mapOffsetX do the same for the right-side pattern, mapCells.
     */
    int mapX = 0;
    int mapY = 0;
    int mapOffsetX;
    /**
     * leftEdgeA and leftEdgeB are the next record to write for the left and right objects.
     */
    int leftEdgeA;
    int leftEdgeB;
    /**
     * leftScanIndex and mapCols are the oldest left and right records still in view; older ones
     * are skipped.
     */
    int leftScanIndex;
    int mapCols;
    /**
     * Four ints per car in view: frame parity, lateral x, distance.
     */
    int[] sideBuffer;
    int nearIndex;
    int currentOffset;
    int relativeOffset;
    /**
     * Pairs of (sideBuffer offset, distance), sorted nearest first each frame.
     */
    int[] edgeBuffer;
    /**
     * Sub-row remainder of the player's movement, carried so that the ring fills exactly one row
     * per row moved.
     */
    int fractionalRemainder = 0;
    /**
     * Rows taken off the first path record at the start, the player's starting row.
     */
    int skipRows;
    boolean bandToggle = false;
    /**
     * Set for the initial ring fill, which writes all 504 rows in one frame.
     */
    boolean fadingOut = false;
    /**
     * fireOn is set while a path record is being written; keyHeld clears when it is used up, so
     * the next frame starts the next record.
     */
    boolean fireOn = false;
    boolean keyHeld = false;
    /**
     * Ring rows still to write this frame.
     */
    int pendingSamples;
    /**
     * -1 when nothing is owed; otherwise how far the last record ran past its length.
     */
    int overrunRows;
    /**
     * Ring row to be written next, 0 to 503.
     */
    int jumpVelocity;
    /**
     * Read position in the path matrix: row and column of the next record, three ints each.
     */
    int pathRow = 0;
    int pathColumn = 0;
    /**
     * Current record's curve, row count left and direction (0 and 1 turn, 2 straight).
     */
    int segmentCurve;
    int segmentRows;
    int segmentDirection;
    /**
     * Height blend phase from 0 to 2097152 across a record; previousHeight and targetHeight are
     * its two ends.
     */
    int phaseAccumulator;
    int previousHeight;
    int targetHeight;
    /**
     * Phase added per row written.
     */
    int phaseStep;
    int pitTicks;
    /**
     * Int table 1: for each of the 36 screen rows, its distance ahead in track rows.
     */
    int[] gridColOffsets;
    /**
     * Cell of the player's car to draw; altPatch is a second cell drawn over it during a crash, or
     * -1.
     */
    int gridWidth;
    int altPatch;
    /**
     * Current frame of the crash animation.
     */
    int crashFrame;
    /**
     * Path matrix of the track; row 0 holds its records as (direction, length, curve, height)
     * words followed by the left and right pattern ids.
     */
    int[][] gridValues;
    // Roadside patterns: records of 4 ints [sprite, value, repeat count, gap], picked by the
    // pattern ids of the track path records
    int[][] spawnTable;
    /**
     * 0 normal; 1 the player ran into a car ahead; 2 a car came in from the side. Non-zero plays a
     * crash animation.
     */
    short branchMode = 0;
    /**
     * Pause dialog shown; dialogTimer is its selected row, 0 continue or 1 quit.
     */
    boolean pauseDialogOpen = false;
    int dialogTimer;
    /**
     * Once set, updateGame returns 2, which ends the race.
     */
    boolean finished = false;
    /**
     * False until the first active update of the countdown, which arms it; paintGame and player
     * movement wait on it.
     */
    boolean autoPilot = false;

    /**
     * One race frame. Returns 2 once finished and 0 otherwise. In modes 0 to 3 it handles pause,
     * moves the cars, checks crashes and leaving the road, shows curve warnings, feeds path
     * records into the road ring and roadside objects, picks the car pose, collects cars and track
     * lines in view and advances the clocks. Later modes wait for keys on the result screens.
     */
    final byte updateGame() {
        if (this.gameMode == 0) {
            if (!this.active) {
                return 0;
            }

            // The first active countdown update only arms the race and drops its keys.
            if (!this.autoPilot) {
                this.autoPilot = true;
                this.keysHeld = 0;
                this.inputBits = 0;
                return 0;
            }
        }

        if (this.finished) {
            return 2;
        } else {
            switch (this.gameMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (!this.pauseDialogOpen) {
                        // Either of the two high key bits opens the pause dialog.
                        if ((this.inputBits & 0x3000000) != 0) {
                            this.pauseGame();
                            break;
                        }

                        if (this.gameMode != 0) {
                            if (this.autoPilot) {
                                this.updatePlayer();
                                this.linkNeighbors();
                                // Crash checks only in modes 1 and 2, and only when no crash
                                // animation plays.
                                if (this.branchMode == 0 && (instance.saveData[78] == 1 || instance.saveData[78] == 2)) {
                                    int playerX = this.carState[126];
                                    int playerPos = this.carState[128];
                                    int carZ = this.carState[130];
                                    int playerPrevPos = this.carState[131];
                                    int hitIndex = 0;
                                    int scanPos = 0;

                                    // Look for another car close enough to the player's car to collide with it
                                    while (true) {
                                        if (scanPos < 126) {
                                            // A car within 30 rows (7680) and 24576 sideways of
                                            // the player is hit: from the side (2) if it was
                                            // farther apart sideways last frame, from behind (1)
                                            // if it was more than 30 rows ahead last frame.
                                            if (absInt(this.carState[scanPos + 2] - playerPos) > 7680 || absInt(this.carState[scanPos + 0] - playerX) > 24576) {
                                                scanPos += 18;
                                                continue;
                                            }

                                            if (absInt(this.carState[scanPos + 4] - carZ) > 24576) {
                                                this.branchMode = 2;
                                                hitIndex = scanPos;
                                            } else {
                                                if (this.carState[scanPos + 5] - 7680 <= playerPrevPos) {
                                                    scanPos += 18;
                                                    continue;
                                                }

                                                this.branchMode = 1;
                                                hitIndex = scanPos;
                                            }
                                        }

                                        if (this.branchMode != 0) {
                                            queueSound(4);
                                            requestVibration(300);
                                            // The car further along keeps the higher cap, 98560,
                                            // and the other gets 78848.
                                            if (this.carState[129] > this.carState[hitIndex + 3]) {
                                                this.carState[142] = 98560;
                                                this.carState[hitIndex + 16] = 78848;
                                            } else {
                                                this.carState[hitIndex + 16] = 98560;
                                                this.carState[142] = 78848;
                                            }
                                        }
                                        break;
                                    }
                                }

                                if (this.gameMode > 0) {
                                    int offTrack = 0;
                                    // Reaching 113920 from the centre starts the off-road
                                    // animation on that side and cuts the cap to 192/256 of the
                                    // speed.
                                    if (this.dirX == -1) {
                                        if (this.carState[126] > 113920) {
                                            this.dirX = this.lookupTable[(this.bankOffsets[1] & 4095) + 1];
                                            this.dirY = 11;
                                            this.carState[142] = this.carState[141] * 192 >> 8;
                                        }

                                        if (this.carState[126] < -113920) {
                                            this.dirX = this.lookupTable[(this.bankOffsets[1] & 4095) + 1];
                                            this.dirY = -11;
                                            this.carState[142] = this.carState[141] * 192 >> 8;
                                        }
                                    }

                                    // Beyond ±144128 the car is put back at its previous x, pushed
                                    // 17920 toward the centre with steering cleared, and capped at
                                    // 59136.
                                    if (this.carState[126] > 144128) {
                                        offTrack = 1;
                                    }

                                    if (this.carState[126] < -144128) {
                                        offTrack = 1;
                                    }

                                    if (offTrack != 0) {
                                        this.carState[126] = this.carState[130];
                                        if (this.carState[126] > 0) {
                                            this.carState[140] = -17920;
                                        } else {
                                            this.carState[140] = 17920;
                                        }

                                        this.carState[139] = 0;
                                        this.carState[142] = 59136;
                                        queueSound(4);
                                        requestVibration(300);
                                    }
                                }

                                if (this.gameMode != 3) {
                                    // Looks one ring ahead (129024) for the next segment to warn
                                    // about.
                                    int segment = this.carState[135];
                                    int firstStart = this.segmentTable[segment * 4 + 1];
                                    if (this.carState[128] + 129024 >= this.segmentTable[segment * 4 + 1]) {
                                        segment++;
                                        if (segment >= this.segmentCount) {
                                            segment -= this.segmentCount;
                                        }
                                    }

                                    // Warns once per new segment key, for curves of 60 and up.
                                    int segmentKey = this.segmentTable[segment * 4 + 0] & 15728895;
                                    if (this.cellWidth != segmentKey) {
                                        this.cellWidth = segmentKey;
                                        int side = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
                                        int curve = this.segmentTable[segment * 4 + 0] & 255;
                                        int segmentStart = this.segmentTable[segment * 4 + 1];
                                        segment++;
                                        if (segment >= this.segmentCount) {
                                            segment -= this.segmentCount;
                                        }

                                        int nextSide = (this.segmentTable[segment * 4 + 0] & 15728640) >> 20;
                                        int nextCurve = this.segmentTable[segment * 4 + 0] & 255;
                                        if (curve >= 60) {
                                            if (this.boardDirty) {
                                                this.boardDirty = false;
                                            } else {
                                                int sign = 0;
                                                // The sign is 2 for curves of 104 and up, 1 for 82
                                                // and 0 otherwise.
                                                if (curve >= 104) {
                                                    sign = 2;
                                                }

                                                if (curve == 82) {
                                                    sign = 1;
                                                }

                                                // A curve followed, within 102400, by the same curve
                                                // to the other side shows the double sign (+3).
                                                if (side != nextSide && curve == nextCurve && segmentStart - firstStart <= 102400) {
                                                    sign += 3;
                                                    this.boardDirty = true;
                                                }

                                                if (side == 1) {
                                                    this.cellHeight = 15 | sign << 12;
                                                    this.boardX = 15;
                                                    this.boardY = 1;
                                                } else {
                                                    this.cellHeight = 14 | sign << 12;
                                                    this.boardX = 15;
                                                    this.boardY = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Starts the next path record: direction, row count, curve and target
                            // height from its first word, and new left and right patterns unless
                            // their id is 255.
                            if (!this.fireOn) {
                                this.fireOn = true;
                                this.keyHeld = true;
                                int direction = (this.gridValues[this.pathRow][this.pathColumn + 0] & 15728640) >> 20;
                                // Direction 3 marks the end of the path, which starts again from
                                // the first record.
                                if (direction == 3) {
                                    this.pathRow = 0;
                                    this.pathColumn = 0;
                                    direction = (this.gridValues[this.pathRow][this.pathColumn + 0] & 15728640) >> 20;
                                }

                                if (this.overrunRows > -1) {
                                    // overrunRows is -1 when nothing is owed. Otherwise the rows the last segment
                                    // overran, plus skipRows, are taken off this segment so that the
                                    // overall timing does not drift.
                                    this.segmentRows = ((this.gridValues[this.pathRow][this.pathColumn + 0] & 1048320) >> 8) - this.overrunRows - this.skipRows;
                                } else {
                                    this.segmentRows = ((this.gridValues[this.pathRow][this.pathColumn + 0] & 1048320) >> 8) - this.skipRows;
                                }

                                // The starting offset applies only to the first record.
                                this.skipRows = 0;
                                if (this.segmentRows < 1) {
                                    this.segmentRows = 1;
                                }

                                this.segmentDirection = direction;
                                if (this.segmentDirection != 2) {
                                    this.segmentCurve = this.gridValues[this.pathRow][this.pathColumn + 0] & 255;
                                }

                                this.pitTicks = 0;
                                this.phaseAccumulator = 0;
                                this.previousHeight = this.targetHeight;
                                // The record's height is the signed top byte.
                                this.targetHeight = (this.gridValues[this.pathRow][this.pathColumn + 0] & -16777216) >> 24;
                                // Sign-extend the top byte
                                if ((this.targetHeight & 128) != 0) {
                                    this.targetHeight |= -256;
                                }

                                // Phase runs from 0 to 2097152 (512 << 12) over the segment, so the step is
                                // that total divided by the segment's row count. segmentRows is at least 1
                                // here, so the division cannot fail.
                                this.phaseStep = 2097152 / this.segmentRows;
                                boolean hasLeftPattern = true;
                                boolean hasRightPattern = true;
                                int patternId;
                                // Pattern id 255 keeps the side's current pattern running.
                                if (((patternId = this.gridValues[this.pathRow][this.pathColumn + 1]) & 255) == 255) {
                                    hasLeftPattern = false;
                                } else {
                                    this.currentSegment = this.spawnTable[patternId & 255];
                                }

                                if (((patternId = this.gridValues[this.pathRow][this.pathColumn + 2]) & 255) == 255) {
                                    hasRightPattern = false;
                                } else {
                                    this.mapCells = this.spawnTable[patternId & 255];
                                }

                                if (hasLeftPattern) {
                                    this.leftIndex = 0;
                                    this.leftRemaining = 0;
                                    this.leftRepeat = this.currentSegment[2];
                                }

                                if (hasRightPattern) {
                                    this.mapOffsetX = 0;
                                    this.mapX = 0;
                                    this.mapY = this.mapCells[2];
                                }

                                if (this.gameMode >= 1) {
                                    this.pathColumn += 3;
                                }

                                // The owed overrun has been taken off this record.
                                this.overrunRows = -1;
                            }

                            // The initial fill ends once its 504 rows are written.
                            if (this.fadingOut && this.pendingSamples == 0) {
                                this.fadingOut = false;
                            }

                            // Rows to write equal the whole rows the player moved plus the carried
                            // fraction. For example, 2464 units is 9 rows with 160/256 carried.
                            if (!this.fadingOut) {
                                this.jumpVelocity = this.bufferPosition;
                                // The index the player just left now becomes the row 504 ahead, so
                                // the ring always holds the next 504 rows.
                                this.bufferPosition += this.carState[128] - this.carState[131];
                                this.fractionalRemainder += this.bufferPosition - this.jumpVelocity & 255;
                                this.pendingSamples = (this.bufferPosition - this.jumpVelocity >> 8) + (this.fractionalRemainder >> 8);
                                this.fractionalRemainder &= 255;
                                this.jumpVelocity >>= 8;
                            }

                            int writePos = this.jumpVelocity;
                            int sampleCount = this.pendingSamples;
                            int obstacleSteps = this.pendingSamples;
                            // Position wraps at 504 rows (129024).
                            if (this.bufferPosition >= 129024) {
                                this.bufferPosition -= 129024;
                            }

                            if (this.fireOn) {
                                while (this.pendingSamples > 0) {
                                    // Each row gets the record's curve, the heading and a road
                                    // band that alternates every 25 rows.
                                    if (this.segmentDirection == 0) {
                                        this.roadAngle += 64;
                                    } else if (this.segmentDirection == 1) {
                                        this.roadAngle -= 64;
                                    }

                                    this.gridB[this.jumpVelocity][0] = this.segmentCurve;
                                    this.gridB[this.jumpVelocity][1] = this.roadAngle;
                                    this.bandRows++;
                                    if (this.bandRows == 25) {
                                        this.bandRows = 0;
                                        this.bandToggle = !this.bandToggle;
                                    }

                                    if (this.bandToggle) {
                                        this.gridB[this.jumpVelocity][2] = 0;
                                    } else {
                                        this.gridB[this.jumpVelocity][2] = 1;
                                    }

                                    this.jumpVelocity++;
                                    if (this.jumpVelocity >= 504) {
                                        this.jumpVelocity -= 504;
                                    }

                                    this.pendingSamples--;
                                    this.segmentRows--;
                                    // Rows keep coming while the step still has rows to fill, even after
                                    // the segment has run out, so segmentRows can go negative. The segment only
                                    // ends once this step's rows are used up, or during a fade, once the
                                    // length reaches zero.
                                    if ((!this.fadingOut || this.segmentRows > 0) && (this.pendingSamples != 0 || this.segmentRows > 0)) {
                                        continue;
                                    }

                                    // The record is over: the next frame starts a new one.
                                    this.keyHeld = false;
                                    if (this.overrunRows < 0) {
                                        // Stores how many rows the segment ran past its length, once per segment.
                                        // The next segment's length is shortened by this much.
                                        this.overrunRows = -this.segmentRows;
                                    }

                                    this.segmentRows = 0;
                                    this.segmentDirection = 2;
                                    break;
                                }

                                // Blend between the previous and the new value along the table curve
                                if (this.phaseAccumulator < 2097152) {
                                    while (sampleCount > 0) {
                                        // The phase in 1/4096 units picks a table entry, rounded
                                        // to nearest.
                                        int tableIndex = this.phaseAccumulator >> 12;
                                        if ((this.phaseAccumulator & 4095) > 2047) {
                                            tableIndex++;
                                        }

                                        // weight is (65536 - blockTable[index + 256]) / 2; over
                                        // the phase the table is read from entry 256 to entry 768.
                                        int weight = 65536 - this.blockTable[tableIndex + 256 & 1023] >> 1;
                                        long blended = this.previousHeight * (65536 - weight) + this.targetHeight * weight;
                                        // Rounds half away from zero to whole height units.
                                        int sample = (int)(absLong(blended) + 32768L >> 16);
                                        if (blended < 0L) {
                                            sample = -sample;
                                        }

                                        this.curveTable2[writePos][0] = sample;
                                        this.curveTable2[writePos][1] = this.pitTicks;
                                        // The row remembers the path position, which the car pose
                                        // lookup uses.
                                        this.curveTable2[writePos][2] = this.pathColumn | this.pathRow << 16;
                                        this.phaseAccumulator += this.phaseStep;
                                        if (this.phaseAccumulator >= 2097152) {
                                            this.phaseAccumulator = 2097151;
                                        }

                                        sampleCount--;
                                        if (++writePos >= 504) {
                                            writePos -= 504;
                                        }
                                    }
                                }

                                // Records 504 rows or more behind the player (wrapping by track
                                // length) leave the drawing range.
                                if (this.leftScanIndex != this.leftEdgeA) {
                                    int again;
                                    do {
                                        again = 0;
                                        this.relativeOffset = this.obstacleData[this.leftScanIndex + 2] - (this.carState[128] + 128 >> 8);
                                        if (this.relativeOffset < 0) {
                                            this.relativeOffset += this.trackLength;
                                        }

                                        if (this.relativeOffset >= 504) {
                                            this.leftScanIndex += 6;
                                            if (this.leftScanIndex == 300) {
                                                this.leftScanIndex = 0;
                                            }

                                            if (this.leftScanIndex != this.leftEdgeA) {
                                                again = 1;
                                            }
                                        }
                                    } while(again != 0);
                                }

                                if (this.mapCols != this.leftEdgeB) {
                                    int again;
                                    do {
                                        again = 0;
                                        this.relativeOffset = this.obstacleData[this.mapCols + 5] - (this.carState[128] + 128 >> 8);
                                        if (this.relativeOffset < 0) {
                                            this.relativeOffset += this.trackLength;
                                        }

                                        if (this.relativeOffset >= 504) {
                                            this.mapCols += 6;
                                            if (this.mapCols == 300) {
                                                this.mapCols = 0;
                                            }

                                            if (this.mapCols != this.leftEdgeB) {
                                                again = 1;
                                            }
                                        }
                                    } while(again != 0);
                                }

                                // For each row written, each side counts down to its next object,
                                // stores it at the row jumpTimer, then takes the pattern's gap and
                                // repeat count and moves to the next pattern record after the last
                                // repeat.
                                while (obstacleSteps > 0) {
                                    if (this.leftRemaining-- == 0) {
                                        if (this.currentSegment[this.leftIndex + 0] != -1) {
                                            // Bit 11 of the pattern's sprite picks sheet 0 or 1;
                                            // the low 11 bits pick a frame set, whose first cell
                                            // is stored with the pattern's upper bits.
                                            this.obstacleData[this.leftEdgeA + 0] = this.lookupTable[((this.bankOffsets[(this.currentSegment[this.leftIndex] & 2048) >> 11] & 4095) >> 0) + (this.currentSegment[this.leftIndex] & 2047)] | this.currentSegment[this.leftIndex] & -2048;
                                            this.obstacleData[this.leftEdgeA + 1] = this.currentSegment[this.leftIndex + 1];
                                            this.obstacleData[this.leftEdgeA + 2] = this.jumpTimer;
                                            this.leftEdgeA += 6;
                                            if (this.leftEdgeA == 300) {
                                                this.leftEdgeA = 0;
                                            }
                                        }

                                        this.leftRemaining = this.currentSegment[this.leftIndex + 3];
                                        --this.leftRepeat;
                                        if (this.leftRepeat == 0) {
                                            this.leftIndex += 4;
                                            if (this.leftIndex == this.currentSegment.length) {
                                                this.leftIndex = 0;
                                            }

                                            this.leftRepeat = this.currentSegment[this.leftIndex + 2];
                                        }
                                    }

                                    if (this.mapX-- == 0) {
                                        if (this.mapCells[this.mapOffsetX + 0] != -1) {
                                            this.obstacleData[this.leftEdgeB + 3] = this.lookupTable[((this.bankOffsets[(this.mapCells[this.mapOffsetX] & 2048) >> 11] & 4095) >> 0) + (this.mapCells[this.mapOffsetX] & 2047)] | this.mapCells[this.mapOffsetX] & -2048;
                                            this.obstacleData[this.leftEdgeB + 4] = this.mapCells[this.mapOffsetX + 1];
                                            this.obstacleData[this.leftEdgeB + 5] = this.jumpTimer;
                                            this.leftEdgeB += 6;
                                            if (this.leftEdgeB == 300) {
                                                this.leftEdgeB = 0;
                                            }
                                        }

                                        this.mapX = this.mapCells[this.mapOffsetX + 3];
                                        --this.mapY;
                                        if (this.mapY == 0) {
                                            this.mapOffsetX += 4;
                                            if (this.mapOffsetX == this.mapCells.length) {
                                                this.mapOffsetX = 0;
                                            }

                                            this.mapY = this.mapCells[this.mapOffsetX + 2];
                                        }
                                    }

                                    obstacleSteps--;
                                    this.jumpTimer++;
                                    if (this.jumpTimer >= this.trackLength) {
                                        this.jumpTimer -= this.trackLength;
                                    }
                                }
                            }

                            // Clearing fireOn lets the next frame start a new path record.
                            if (!this.keyHeld) {
                                this.fireOn = false;
                            }

                            // The car pose comes from the side of the curve at the player's row
                            // and the steering: the steering range is split into bands of 256 (512
                            // on straights) giving 0 to 3, at least 1 in curves, plus 4 when
                            // steering right.
                            if (this.branchMode == 0) {
                                int frameStep = 0;
                                int row = (this.bufferPosition >> 8) + this.gridColOffsets[0];
                                if (row >= 504) {
                                    row -= 504;
                                }
                                // Column 2 of each row holds pathColumn | pathRow << 16 as it was when the row was
                                // written. pathColumn had already moved 3 ahead by then, so entry - 3 is the
                                // record that produced this row.
                                int entry = this.curveTable2[row][2] & 16777215;
                                int curveSide = (this.gridValues[0][entry - 3 + 0] & 15728640) >> 20;
                                int stepSize = 256;
                                int steer = this.carState[139];
                                if (curveSide == 1 && this.carState[139] <= 256) {
                                    steer = 257;
                                }

                                if (curveSide == 0 && this.carState[139] >= -256) {
                                    steer = -257;
                                }

                                int steerAmount = absInt(steer);
                                int threshold = 0;
                                if (curveSide == 2) {
                                    stepSize = 512;
                                }

                                // For example, steering 600 on a straight stops at the band
                                // starting at 512, so step 1, plus 4 gives pose 5, frame set
                                // charWidths[5] = 14.
                                for(; threshold < 1024 && (steerAmount < threshold || steerAmount > threshold + stepSize + 2); threshold += stepSize) {
                                    frameStep++;
                                }

                                if (frameStep >= 4) {
                                    frameStep = 3;
                                }

                                if (curveSide != 2 && frameStep < 1) {
                                    frameStep = 1;
                                }

                                if (steer > 0) {
                                    frameStep += 4;
                                }

                                // The pose's cell alternates with the next cell each frame.
                                this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + this.charWidths[frameStep]] + (this.frameIndex & 1);
                                this.altPatch = -1;
                            } else {
                                int frameBase;
                                int altBase;
                                int frameCount;
                                // Crash animations use frame sets 7 and 6 for type 1, and 5 and 4
                                // for type 2; afterwards the car returns to set 17.
                                if (this.branchMode == 1) {
                                    frameBase = 7;
                                    altBase = 6;
                                    frameCount = this.levelLimits[(this.bankOffsets[1] & 4095) + 7] - this.lookupTable[(this.bankOffsets[1] & 4095) + 7] + 1;
                                } else {
                                    frameBase = 5;
                                    altBase = 4;
                                    frameCount = this.levelLimits[(this.bankOffsets[1] & 4095) + 5] - this.lookupTable[(this.bankOffsets[1] & 4095) + 5] + 1;
                                }

                                this.crashFrameFraction += 256;
                                if (this.crashFrameFraction > 326) {
                                    this.crashFrameFraction -= 326;
                                    ++this.crashFrame;
                                }

                                if (this.crashFrame == frameCount) {
                                    this.crashFrame = 0;
                                    this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + 17];
                                    this.altPatch = -1;
                                    this.branchMode = 0;
                                } else {
                                    this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + frameBase] + this.crashFrame;
                                    this.altPatch = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + altBase] + this.crashFrame;
                                }
                            }

                            // Collect the cars that are in view
                            boolean behind = false;
                            int behindOffset = 0;
                            this.currentOffset = 0;
                            this.relativeOffset = 0;
                            this.nearIndex = 0;

                            int hit;
                            // Slots 0 to 6, the other cars only; cars placed at -1, as in
                            // qualifying, are left out.
                            for(hit = 0; hit < 7; ++hit) {
                                this.currentOffset = this.carState[hit * 18 + 2];
                                if (this.currentOffset != -1) {
                                    this.relativeOffset = this.currentOffset - this.carState[128] >> 8;
                                    // Cars up to 40 rows behind are kept with their negative
                                    // distance, so they can be drawn at the bottom of the screen.
                                    if (this.relativeOffset > -40 && this.relativeOffset < 0) {
                                        behind = true;
                                        behindOffset = this.relativeOffset;
                                    }

                                    if (this.relativeOffset < 0) {
                                        this.relativeOffset += this.trackLength;
                                    }

                                    if (behind || this.relativeOffset >= 0 && this.relativeOffset < 504) {
                                        this.sideBuffer[(this.nearIndex << 2) + 0] &= -65536;
                                        this.sideBuffer[(this.nearIndex << 2) + 0] |= this.frameIndex & 1;
                                        this.sideBuffer[(this.nearIndex << 2) + 1] = this.carState[hit * 18 + 0];
                                        if (behind) {
                                            this.sideBuffer[(this.nearIndex << 2) + 2] = behindOffset;
                                            this.edgeBuffer[(this.nearIndex << 1) + 1] = behindOffset;
                                        } else {
                                            this.sideBuffer[(this.nearIndex << 2) + 2] = this.relativeOffset;
                                            this.edgeBuffer[(this.nearIndex << 1) + 1] = this.relativeOffset;
                                        }

                                        this.edgeBuffer[(this.nearIndex << 1) + 0] = this.nearIndex << 2;
                                        ++this.nearIndex;
                                        behind = false;
                                    }
                                }
                            }

                            // Sort the collected cars by distance
                            int k = 0;
                            int l = 0;
                            if (this.nearIndex != 0) {
                                for(hit = 0; hit < this.nearIndex; hit++) {
                                    int min = Integer.MAX_VALUE;

                                    for(int idx = hit; idx < this.nearIndex; idx++) {
                                        if (this.edgeBuffer[(idx << 1) + 1] < min) {
                                            k = this.edgeBuffer[(idx << 1) + 0];
                                            min = this.edgeBuffer[(idx << 1) + 1];
                                            l = idx;
                                        }
                                    }

                                    int tmpOff = this.edgeBuffer[(hit << 1) + 0];
                                    int tmpVal = this.edgeBuffer[(hit << 1) + 1];
                                    this.edgeBuffer[(l << 1) + 0] = tmpOff;
                                    this.edgeBuffer[(l << 1) + 1] = tmpVal;
                                    this.edgeBuffer[(hit << 1) + 0] = k;
                                    this.edgeBuffer[(hit << 1) + 1] = min;
                                }
                            }

                            // Collects the run of eventTable entries within 504 rows ahead,
                            // starting at scanIndex; while none is found, scanIndex moves on,
                            // wrapping once and then pausing.
                            boolean found = false;
                            int eventIndex = this.scanIndex;
                            this.activeCount = 0;

                            while (true) {
                                boolean again = false;
                                this.relativeOffset = this.eventTable[(eventIndex << 1) + 1] - this.carState[128] >> 8;
                                if (this.relativeOffset < 0) {
                                    this.relativeOffset += this.trackLength;
                                }

                                if (this.relativeOffset >= 0 && this.relativeOffset < 504) {
                                    this.activeEntries[(this.activeCount << 1) + 0] = this.eventTable[(eventIndex << 1) + 0];
                                    this.activeEntries[(this.activeCount << 1) + 1] = this.relativeOffset;
                                    this.activeCount++;
                                    again = true;
                                    found = true;
                                    this.paused = false;
                                } else if (!found && !this.paused) {
                                    this.scanIndex++;
                                    if (this.scanIndex << 1 >= this.eventTable.length) {
                                        this.scanIndex = 0;
                                        this.paused = true;
                                    } else {
                                        again = true;
                                    }
                                }

                                if (++eventIndex << 1 >= this.eventTable.length) {
                                    eventIndex = 0;
                                }

                                if (!again) {
                                    // The race clock runs in all modes that reach here; the lap
                                    // clock below only in modes 1 and 2.
                                    this.bufferMax += 170;
                                    // Advance the lap clock, capped at its maximum
                                    if (this.gameMode >= 1 && this.gameMode < 3) {
                                        this.currentLapTimes[0] += 170;
                                        if (this.currentLapTimes[0] >= 2560) {
                                            this.currentLapTimes[0] -= 2560;
                                            this.currentLapTimes[2]++;
                                            if (this.currentLapTimes[2] >= 10) {
                                                this.currentLapTimes[2] -= 10;
                                                this.currentLapTimes[3]++;
                                                if (this.currentLapTimes[3] >= 6) {
                                                    this.currentLapTimes[3] -= 6;
                                                    this.currentLapTimes[4]++;
                                                    if (this.currentLapTimes[4] >= 10) {
                                                        this.currentLapTimes[0] = 2304;
                                                        this.currentLapTimes[2] = 9;
                                                        this.currentLapTimes[3] = 5;
                                                        this.currentLapTimes[4] = 9;
                                                    }
                                                }
                                            }
                                        }

                                        this.currentLapTimes[1] = this.currentLapTimes[0] >> 8;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }

                    // In the pause dialog, keypad 2 selects continue and keypad 8 quit; fire or a
                    // high key applies it, quitting with saveData[81] = 1.
                    if ((this.inputBits & 1) != 0) {
                        this.dialogTimer = 0;
                    }

                    if ((this.inputBits & 2) != 0) {
                        this.dialogTimer = 1;
                    }

                    if ((this.inputBits & 50331664) != 0) {
                        if (this.dialogTimer == 0) {
                            this.resumeGame();
                        }

                        if (this.dialogTimer == 1) {
                            this.finished = true;
                            instance.saveData[81] = 1;
                        }
                    }
                    break;
                case 4:
                default:
                    break;
                case 5:
                    // The record screen waits for any key, then goes to the results for at least 3
                    // seconds.
                    if (this.active && (this.keysHeld & 50331679) != 0) {
                        this.gameMode = 6;
                        this.startTimer(3000);
                    }
                    break;
                case 6:
                    if (this.active) {
                        // After the results of a race in mode 2, a key opens the points table; in
                        // modes 1 and 3 the race ends.
                        if (instance.saveData[78] != 3 && instance.saveData[78] != 1) {
                            if ((this.keysHeld & 50331679) != 0) {
                                this.gameMode = 7;
                                this.startTimer(3000);
                            }
                        } else {
                            // saveData[54] holds the player's place from the results, 0-based, so
                            // the grid place saved is that plus one.
                            instance.saveData[4] = (byte)(this.saveData[54] + 1);
                            this.finished = true;
                            instance.saveData[81] = 2;
                        }
                    }
                    break;
                case 7:
                    instance.saveData[4] = (byte)(this.saveData[54] + 1);
                    if (this.active) {
                        this.finished = true;
                        instance.saveData[81] = 2;
                    }
            }

            return 0;
        }
    }

    /**
     * The dialog starts on continue, and the HUD repaints once it closes.
     */
    final void pauseGame() {
        this.pauseDialogOpen = true;
        this.dialogTimer = 0;
        this.colorDirty = true;
        this.colorIndex = 3;
    }

    final void resumeGame() {
        this.pauseDialogOpen = false;
        this.colorIndex = 3;
        this.colorDirty = true;
    }

    /**
     * String ids of the racer names, by racer id.
     */
    int[] levelIds = {3, 4, 5, 6, 7, 8, 9, 10};
    // pairs of (racer id, time) in finishing order
    int[] standings;
    /**
     * Series points per racer id, loaded from saveData[45..52] and stored back after a series
     * race.
     */
    byte[] championshipPoints;
    Image inputImage;
    Image buttonImage;
    Image footerImage;
    /**
     * Height of the two images under the road; roadBottom is 176 minus it.
     */
    int bottomBarHeight;
    int footerHeight;
    int active2;
    /**
     * dropSpeed and fallX pace the two throttle animations: one frame per 384/256 frames, about
     * two frames every three.
     */
    int dropSpeed;
    int fallX;
    /**
     * x extents of the eventTable line types, two per type; paintGame scales them by 55 and by the
     * row's curveTable entry.
     */
    int[] angleTable = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    /**
     * Last values drawn on the HUD: [0] gauge, [1..3] speed digits, [4..6] time digits, [8] lap,
     * [9], [10] marker, [11] position, [12] labels; only changed parts redraw.
     */
    int[] colorTable;
    /**
     * Player's position: 1 plus the other cars with more distance travelled.
     */
    int paletteIndex;
    /**
     * Sizes of cars (carSizes) and objects (objectSizes); each size is a cell offset, with 0 the
     * nearest.
     */
    int carSizes;
    int objectSizes;
    /**
     * Image patched from chunk 9 + track of "/14", drawn one scanline at a time as the road.
     */
    Image roadImage;
    Image groundImage;
    int horizonWidth;
    Image horizonImage;
    /**
     * y of the bottom of the road area.
     */
    int roadBottom;
    int groundColor;
    int skyColor;
    /**
     * Added to depth per road row; depth picks the scanline and the scale.
     */
    int depthStep;
    /**
     * Top row of each of the two road bands in roadImage.
     */
    int[] bandOffsets;
    int farTop;
    int nearTop;
    /**
     * 512 makes the backdrop offset wrap by 128 pixels.
     */
    int curveFactor;
    /**
     * Int table 2: per depth, a scale applied to lateral positions.
     */
    int[] curveTable;
    /**
     * Int table 3: a tangent per sine value, read by the curve projection.
     */
    int[] bgTable;
    /**
     * Per screen row: [x offset of the road, heading].
     */
    int[][] gridCells;
    /**
     * Rows at which objects (A) and cars (B) move to the next larger size.
     */
    byte[] dataBytesA;
    byte[] dataBytesB;
    /**
     * Line being drawn over the next rows: x, row offset and width.
     */
    int hitX = 0;
    int hitLane = 0;
    int hitWidth = 0;
    /**
     * Sheet handle of "/4" in a race, also used for the soft-key icons.
     */
    int fontId;
    /**
     * First cell of the countdown, frame set 0 of "/8"; countdownTotal is its cell count and
     * countdownTicks the one shown.
     */
    int loadSlot;
    int countdownTotal;
    int countdownTicks;
    /**
     * Digits of the last lap, shown instead of the clock while inputDown is set.
     */
    int[] dataB;
    /**
     * Digits of the best lap.
     */
    int[] bestRunTimes;
    String lapText;
    Image titleImage;
    /**
     * Shows the lap message until active, that is, for the 2 seconds of its timer.
     */
    boolean dialogOpen;
    /**
     * Makes each countdown step play its sound once.
     */
    boolean actionSent;
    boolean inputDown = false;
    String labelYes;
    String labelNo;
    String labelOk;
    int option1Width;
    int option2Width;
    int option3Width;

    /**
     * Draws the race in modes 0 to 4 (road, objects, cars, HUD, countdown, messages, pause
     * dialog), the record screen in mode 5 and the standings in modes 6 and 7. Nothing is drawn
     * before autoPilot is armed.
     */
    final void paintGame(Graphics graphics) {
        if (!autoPilot) {
            return;
        }
        graphics.setClip(0, 0, 132, 176);
        setClipBounds(0, 0, 132, 176);
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // With the pause dialog open, the road is drawn only for a full repaint, which the
                // dialog then covers.
                if (!pauseDialogOpen || needsFullPaint) {
                    graphics.setClip(0, footerHeight, 132, 176 - bottomBarHeight - footerHeight);
                    setClipBounds(0, footerHeight, 132, 176 - bottomBarHeight - footerHeight);
                    int row = 35;
                    int lineCountdown = 0;
                    int bankB = carSizes - 1;
                    int bankA = objectSizes - 1;
                    int stepAccum = 0;
                    int rowOffset = 0;
                    // The player's x, scaled by 55 / 65536, shifts the road sideways on screen.
                    int steer = carState[126] * 55 >> 16;
                    int scroll = bufferPosition >> 8;
                    int column = 0;
                    int prevX = 0;
                    int slope = 0;
                    int offsetX = 0;
                    int depth = 128;
                    int farCell;
                    // farCell and nearCell are the ring rows of the farthest and nearest screen
                    // rows.
                    if ((farCell = scroll + gridColOffsets[35]) >= 504) {
                        farCell -= 504;
                    }
                    int nearCell;
                    if ((nearCell = scroll + gridColOffsets[0]) >= 504) {
                        nearCell -= 504;
                    }
                    // The road starts that much higher on screen as the far row stands higher than
                    // the near one.
                    int screenY = roadBottom - (curveTable2[farCell][0] - curveTable2[nearCell][0] + 36);
                    // farTop and nearTop place the ground and backdrop images above the road,
                    // moving with the car's height.
                    farTop = roadBottom - 36 - (groundImage.getHeight() - 6) + (carState[127] >> 8);
                    nearTop = roadBottom - 36 - horizonImage.getHeight() + (carState[127] >> 8);
                    // Backdrop scrolls with the track curve and the car's steering
                    int backgroundX = (-curveAcc * 128 >> 8) + (-((horizonWidth >> 1) - 66) + (-steer * curveTable[0] >> 8));
                    // With curveFactor 512, this is backgroundX modulo 128, 0 to 127; for example,
                    // -130 gives 126.
                    int backgroundLeft = backgroundX - (backgroundX * curveFactor >> 16) * 128;
                    graphics.drawImage(horizonImage, backgroundLeft, nearTop, 0);
                    graphics.drawImage(groundImage, backgroundLeft, farTop, 0);
                    if (backgroundLeft < 0) {
                        graphics.drawImage(horizonImage, backgroundLeft + horizonWidth, nearTop, 0);
                        graphics.drawImage(horizonImage, backgroundLeft + (horizonWidth << 1), nearTop, 0);
                        graphics.drawImage(groundImage, backgroundLeft + horizonWidth, farTop, 0);
                        graphics.drawImage(groundImage, backgroundLeft + (horizonWidth << 1), farTop, 0);
                    } else {
                        graphics.drawImage(horizonImage, backgroundLeft + horizonWidth, nearTop, 0);
                        graphics.drawImage(horizonImage, backgroundLeft - horizonWidth, nearTop, 0);
                        graphics.drawImage(groundImage, backgroundLeft + horizonWidth, farTop, 0);
                        graphics.drawImage(groundImage, backgroundLeft - horizonWidth, farTop, 0);
                    }
                    // Sky colour fills above the backdrop, and ground colour fills from the
                    // backdrop's ground to the road.
                    if (nearTop >= 0) {
                        graphics.setColor(skyColor);
                        graphics.fillRect(0, 0, 132, nearTop);
                    }
                    graphics.setColor(groundColor);
                    int groundTop;
                    if (farTop + (groundImage.getHeight() - 6) > screenY) {
                        groundTop = screenY;
                    } else {
                        groundTop = farTop + (groundImage.getHeight() - 6);
                    }
                    if (groundTop >= 0 && roadBottom - groundTop >= 0) {
                        graphics.fillRect(0, groundTop, 132, roadBottom - groundTop);
                    }
                    int tilt = this.viewAngle;
                    // Horizontal offset of each road row from the accumulated curve angles
                    for (; column <= 35; column++) {
                        int cell;
                        if ((cell = scroll + gridColOffsets[column]) >= 504) {
                            cell -= 504;
                        }
                        // Heading of each screen row relative to the player's, in table steps.
                        int angle = gridB[cell][1] - tilt >> 8;
                        int lastX = prevX;
                        prevX = gridB[cell][0];
                        gridCells[column][1] = gridB[cell][1];
                        int cos = blockTable[angle + 256 + 256 & 0x3ff] >> 8;
                        int sin = blockTable[angle + 256 & 0x3ff] >> 8;
                        int tangent = bgTable[absInt(sin)];
                        if (sin < 0) {
                            tangent = -tangent;
                        }
                        // slope accumulates sine over cosine along the rows, so the road bends
                        // more with distance.
                        slope += cos * (tangent >> 8) >> 8;
                        if (prevX != lastX) {
                            // When the curve value changes, the offset is corrected so that the
                            // road stays joined.
                            offsetX += slope * lastX - slope * prevX >> 12;
                        }
                        gridCells[column][0] = (slope * prevX >> 12) + offsetX;
                    }
                    // Drawing goes from the farthest entry of each list downward, so near things
                    // are drawn over far ones.
                    int edgeIndex = nearIndex - 1;
                    int entryIndex = activeCount - 1;
                    int leftEnd;
                    // Each drawing loop stops at the record before the oldest one still in view.
                    if ((leftEnd = leftScanIndex - 6) < 0) {
                        leftEnd += 300;
                    }
                    int rightEnd;
                    if ((rightEnd = mapCols - 6) < 0) {
                        rightEnd += 300;
                    }
                    int leftPos;
                    if ((leftPos = leftEdgeA - 6) < 0) {
                        leftPos += 300;
                    }
                    int rightPos;
                    if ((rightPos = leftEdgeB - 6) < 0) {
                        rightPos += 300;
                    }
                    // Road rows from far to near, with roadside objects, lines and sprites
                    while (row >= 0) {
                        int rowY = screenY;
                        int prevRow;
                        if ((prevRow = row - 1) < 0) {
                            prevRow = 0;
                        }
                        int rowCell;
                        if ((rowCell = scroll + gridColOffsets[row]) >= 504) {
                            rowCell -= 504;
                        }
                        int prevCell;
                        if ((prevCell = scroll + gridColOffsets[prevRow]) >= 504) {
                            prevCell -= 504;
                        }
                        int roadType = gridB[rowCell][2];
                        // x of the road strip for this row: curve offset, minus 44, plus the
                        // player's shift scaled by the row's curveTable entry.
                        int roadX = gridCells[row][0] - 44 + (-steer * curveTable[rowOffset] + 128 >> 8);
                        // stepAccum adds each row's height change in 1/65536 pixel. A positive
                        // total draws one scanline per whole pixel plus one; a negative total
                        // moves screenY up without drawing, so rows behind a crest are skipped.
                        if ((stepAccum += curveTable2[rowCell][0] - curveTable2[prevCell][0] << 16) >= 0 && screenY >= 0) {
                            for (; stepAccum >= 65536; stepAccum -= 65536) {
                                // The one-row clip limits each drawImage to a single scanline.
                                // Shifting the image up by bandOffsets[roadType] and rowOffset
                                // picks which scanline of the strip shows there.
                                graphics.setClip(0, screenY, 132, 1);
                                graphics.drawImage(roadImage, roadX, screenY - bandOffsets[roadType] - rowOffset, 0);
                                screenY++;
                            }
                            graphics.setClip(0, screenY, 132, 1);
                            graphics.drawImage(roadImage, roadX, screenY - bandOffsets[roadType] - rowOffset, 0);
                        } else if (stepAccum < 0) {
                            screenY += (stepAccum + 32768 >> 16) - 1;
                            stepAccum = (stepAccum & 0xffff) + 65536;
                        } else {
                            screenY += (stepAccum + 32768 >> 16) + 1;
                            stepAccum = (stepAccum & 0xffff) - 65536;
                        }
                        int nearest = 0;
                        int leftDist;
                        if ((leftDist = obstacleData[leftPos + 2] - (carState[128] + 128 >> 8)) < 0) {
                            leftDist += trackLength;
                        }
                        // Draws the left objects whose distance lies in this row's range, from far
                        // to near.
                        while (leftEnd != leftPos && leftDist >= gridColOffsets[prevRow]) {
                            int frame = obstacleData[leftPos + 0];
                            int best = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int dist = absInt(gridColOffsets[row - k] - leftDist);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            int scale = depth + nearest * depthStep + 128 >> 8;
                            if (rowY + nearest < roadBottom) {
                                // x is the road centre plus the object's lateral value × 55 × the
                                // row's scale, negated for the left side.
                                drawFrameSet(graphics, 110 + roadX + -1 * (obstacleData[leftPos + 1] * 55 * curveTable[scale] >> 16), rowY + nearest,
                                        (frame & 0x7ff) + bankA, 0, null);
                            }
                            leftPos -= 6;
                            if (leftPos < 0) {
                                leftPos += 300;
                            }
                            if ((leftDist = obstacleData[leftPos + 2] - (carState[128] + 128 >> 8)) < 0) {
                                leftDist += trackLength;
                            }
                        }
                        int rightDist;
                        if ((rightDist = obstacleData[rightPos + 5] - (carState[128] + 128 >> 8)) < 0) {
                            rightDist += trackLength;
                        }
                        while (rightEnd != rightPos && rightDist >= gridColOffsets[prevRow]) {
                            int frame = obstacleData[rightPos + 3];
                            int best = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int dist = absInt(gridColOffsets[row - k] - rightDist);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            int scale = depth + nearest * depthStep + 128 >> 8;
                            if (rowY + nearest < roadBottom) {
                                drawFrameSet(graphics, 110 + roadX + 1 * (obstacleData[rightPos + 4] * 55 * curveTable[scale] >> 16), rowY + nearest,
                                        (frame & 0x7ff) + bankA, 0, null);
                            }
                            rightPos -= 6;
                            if (rightPos < 0) {
                                rightPos += 300;
                            }
                            if ((rightDist = obstacleData[rightPos + 5] - (carState[128] + 128 >> 8)) < 0) {
                                rightDist += trackLength;
                            }
                        }
                        // Track lines in this row's range: types 0, 1 and 4 start a line of 1 to 2
                        // or (36 - row) / 16 + 1 rows, and types 2 and 3 draw a block growing
                        // taller as it nears.
                        for (; entryIndex >= 0 && activeEntries[(entryIndex << 1) + 1] >= gridColOffsets[prevRow]; entryIndex--) {
                            int type = activeEntries[(entryIndex << 1) + 0];
                            int best = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int dist = absInt(gridColOffsets[row - k] - activeEntries[(entryIndex << 1) + 1]);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            if (rowY + nearest < roadBottom) {
                                int height = 0;
                                int left = 110 + roadX + ((angleTable[(type << 1) + 0] * 55 >> 16) * curveTable[rowOffset] >> 8);
                                int right = 110 + roadX + ((angleTable[(type << 1) + 1] * 55 >> 16) * curveTable[rowOffset] >> 8);
                                switch (type) {
                                    case 0:
                                    case 1:
                                        height = 1;
                                        if (row < 18) {
                                            height++;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        height = ((36 - row) * 384 >> 8) + 10;
                                        break;
                                    case 4:
                                        height = (36 - row >> 4) + 1;
                                        break;
                                    default:
                                        System.out.println("ESTE OBJETO LINEA NO EXISTE!!!");
                                        break;
                                }
                                if (type != 3 && type != 2) {
                                    if (rowY + nearest >= 0 && right - left >= 0 && height >= 0) {
                                        lineCountdown = height;
                                        hitX = left;
                                        hitLane = nearest;
                                        hitWidth = right - left;
                                    }
                                } else if (rowY + nearest - height >= 0 && right - left + 1 >= 0 && height >= 0) {
                                    // Blocks are clipped from the footer strip down to roadBottom,
                                    // so they never paint into the bottom bar.
                                    graphics.setClip(0, footerHeight, 132, roadBottom - footerHeight);
                                    graphics.setColor(1052704);
                                    graphics.fillRect(left, rowY + nearest - height, right - left + 1, height);
                                }
                            }
                        }
                        // A started line is drawn one scanline per row until its height runs out.
                        if (lineCountdown != 0) {
                            graphics.setClip(hitX, rowY + hitLane, hitWidth, 1);
                            graphics.setColor(16777215);
                            graphics.fillRect(hitX, rowY + hitLane, hitWidth, 1);
                            lineCountdown--;
                        }
                        int edgePos;
                        // Cars are drawn in this row's range; cars behind the player are drawn on
                        // the last two rows.
                        for (; edgeIndex >= 0 && ((edgePos = edgeBuffer[(edgeIndex << 1) + 1]) >= gridColOffsets[prevRow]
                                || (edgePos = edgeBuffer[(edgeIndex << 1) + 1]) < 0 && row <= 1); edgeIndex--) {
                            int lateral = sideBuffer[edgeBuffer[(edgeIndex << 1) + 0] + 1];
                            int bank = bankB;
                            int frame;
                            // For the two nearest sizes, the pose comes from the car's lateral
                            // distance to the player: the first band spans 14563 and later bands
                            // 29127, 0 to 3, plus 4 on the left. Smaller sizes use frame set 8.
                            if (bankB < 2) {
                                // Pick the sprite pose from the lateral distance to the player's car
                                int sector = 0;
                                int delta = lateral - carState[126];
                                int distance = absInt(delta);
                                int span = 14563;
                                for (int start = 0; start < 131072 && (distance < start || distance > start + span + 2); start += span, span = 29127) {
                                    sector++;
                                }
                                if (sector >= 4) {
                                    sector = 3;
                                }
                                if (delta < 0) {
                                    sector += 4;
                                }
                                int pose = sector + (bank << 3);
                                frame = lookupTable[((bankOffsets[2] & 0xfff) >> 0) + charWidths[pose]];
                                if (charWidths[pose] == 8) {
                                    frame += bank - 1;
                                }
                            } else {
                                frame = lookupTable[((bankOffsets[2] & 0xfff) >> 0) + 8] + bank - 1;
                            }
                            int lift = 0;
                            int scale;
                            // A car behind the player is drawn lower and larger, by half its
                            // distance.
                            if (edgePos < 0) {
                                nearest = 0;
                                lift = absInt(edgePos) >> 1;
                                scale = rowOffset + (absInt(edgePos) >> 1);
                            } else {
                                int best = Integer.MAX_VALUE;
                                for (int k = 0; k < 1; k++) {
                                    if (row - k >= 0) {
                                        int dist = absInt(gridColOffsets[row - k] - edgePos);
                                        if (best > dist) {
                                            best = dist;
                                            nearest = k;
                                        }
                                    }
                                }
                                scale = depth + nearest * depthStep + 128 >> 8;
                            }
                            int spriteY;
                            if ((spriteY = lift + (rowY + nearest)) < roadBottom + 40) {
                                drawFrameSet(graphics, 110 + roadX + ((lateral >> 8) * 55 * curveTable[scale] >> 16), spriteY, frame, 0, null);
                            }
                        }
                        screenY++;
                        // depth runs from 128 on the far row to 128 + 35 × 182 = 6498 on the near
                        // one, where rowOffset is 25; it is capped at 6528.
                        if ((depth += depthStep) + 128 >= 6912) {
                            depth = 6528;
                        }
                        rowOffset = depth + 128 >> 8;
                        row--;
                        // Sizes step down as rows near: cars use size 3 on rows 35 to 20, 2 on 19
                        // to 10, 1 on 9 to 4 and 0 on 3 to 0.
                        if ((byte) row < dataBytesB[carSizes - 1 - bankB] && --bankB < 0) {
                            bankB = 0;
                        }
                        if ((byte) row < dataBytesA[objectSizes - 1 - bankA] && --bankA < 0) {
                            bankA = 0;
                        }
                    }
                    graphics.setClip(0, 0, 132, 176);
                    setClipBounds(0, 0, 132, 176);
                    // The footer and bottom bar images repaint only when marked.
                    if ((colorIndex & 2) != 0 || colorDirty) {
                        graphics.drawImage(footerImage, 0, 0, 0);
                        colorIndex &= ~2;
                    }
                    if ((colorIndex & 1) != 0 || colorDirty) {
                        graphics.drawImage(inputImage, 0, 176 - bottomBarHeight + buttonImage.getHeight(), 0);
                        colorIndex &= ~1;
                    }
                    // The player's car, and over it the crash cell when there is one.
                    drawFrameSet(graphics, 66, roadBottom - 4, gridWidth, 0, null);
                    if (altPatch != -1) {
                        drawFrameSet(graphics, 66, roadBottom - 4, altPatch, 0, null);
                    }
                    // The two throttle animations play once through frame set 0 of sheet 1 at x 55
                    // and 77.
                    if (flashA != -1) {
                        drawFrameSet(graphics, 55, roadBottom - 4, flashA, 0, null);
                        dropSpeed += 256;
                        if (dropSpeed >= 384) {
                            dropSpeed -= 384;
                            flashA++;
                            if (flashA > levelLimits[(bankOffsets[1] & 0xfff) + 0]) {
                                flashA = -1;
                            }
                        }
                    }
                    if (dropTimer != -1) {
                        drawFrameSet(graphics, 77, roadBottom - 4, dropTimer, 0, null);
                        fallX += 256;
                        if (fallX >= 384) {
                            fallX -= 384;
                            dropTimer++;
                            if (dropTimer > levelLimits[(bankOffsets[1] & 0xfff) + 0]) {
                                dropTimer = -1;
                            }
                        }
                    }
                    // The off-road animation advances every frame through frame set 1.
                    if (dirX != -1) {
                        drawFrameSet(graphics, 66 + dirY, roadBottom - 4, dirX, 0, null);
                        dirX++;
                        if (dirX > levelLimits[(bankOffsets[1] & 0xfff) + 1]) {
                            dirX = -1;
                        }
                    }
                    // The curve warning shows for boardX frames and then clears.
                    if (cellHeight != -1) {
                        if (boardX == 0) {
                            cellHeight = -1;
                        } else {
                            int popupX = 42;
                            if (boardY == 1) {
                                popupX = 90;
                            }
                            drawFrameSet(graphics, popupX, 59, lookupTable[((bankOffsets[0] & 0xfff) >> 0) + (cellHeight & 0xfff)] + ((cellHeight & 0xf000) >> 12),
                                    cellHeight & ~0xffff, null);
                            boardX--;
                        }
                    }
                    if (needsFullPaint) {
                        colorDirty = true;
                    }
                    // HUD: speed gauge and digits, position, lap time, lap count
                    int speedFrame;
                    // Gauge cell 0 to 21; at top speed 1232 × 851 ≈ 1048576 gives 21.
                    if ((speedFrame = 22 * (carState[141] >> 8) * 851 >> 20) > 21) {
                        speedFrame = 21;
                    }
                    if (colorTable[0] != speedFrame || colorDirty) {
                        drawFrame(graphics, 4, 1, ((bankOffsets[0] & ~0xffff) >> 16) + 0 + speedFrame, 0, null);
                        colorTable[0] = speedFrame;
                    }
                    graphics.setColor(0);
                    String speedText;
                    // Speed digits padded to three; at top speed 351 × 1232 × 851 >> 20 = 350.
                    for (speedText = Integer.toString(351 * (carState[141] >> 8) * 851 >> 20); speedText.length() < 3; speedText = "0" + speedText) {}
                    int digitX = 4;
                    for (int d = 0; d < 3; d++) {
                        int digit = speedText.charAt(d) - 48;
                        if (colorTable[1 + d] != digit || colorDirty) {
                            drawFrame(graphics, digitX,
                                    0 + (3 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))
                                    + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52))), ((bankOffsets[0] & ~0xffff) >> 16) + 35 + digit, 0,
                                    null);
                            colorTable[1 + d] = digit;
                        }
                        digitX += 7;
                    }
                    if (colorTable[12] != 0 || colorDirty) {
                        drawFrame(graphics, 4, 0 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))),
                                ((bankOffsets[0] & ~0xffff) >> 16) + 52, 0, null);
                        drawFrame(graphics, 25,
                                0 + (3
                                + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0)) + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52))),
                                ((bankOffsets[0] & ~0xffff) >> 16) + 35 + 11, 0, null);
                        colorTable[12] = 0;
                    }
                    // Position only in race modes, not in mode 0 or qualifying.
                    if (instance.saveData[78] != 3 && instance.saveData[78] != 0) {
                        paletteIndex = 1;
                        for (int car = 0; car < 126; car += 18) {
                            if (carState[car + 3] > carState[129]) {
                                paletteIndex++;
                            }
                        }
                        if (colorTable[11] != paletteIndex || colorDirty) {
                            drawFrame(graphics, 62,
                                    0 + (3 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))
                                    + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52))), ((bankOffsets[0] & ~0xffff) >> 16) + 35 + paletteIndex, 0,
                                    null);
                            drawFrame(graphics, 4 + (124 - getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 53) >> 1),
                                    0 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))),
                                    ((bankOffsets[0] & ~0xffff) >> 16) + 52 + 1, 0, null);
                            colorTable[11] = paletteIndex;
                        }
                    }
                    // Three clock digits: minutes, tens and units of seconds, a separator cell
                    // after the minutes, and no tenths.
                    int timeIndex = 4;
                    int timeX = 103;
                    for (int part = 0; part < 3; part++) {
                        int value;
                        // After a lap, the lap's time stays until the next active frame.
                        if (inputDown) {
                            if (active) {
                                inputDown = false;
                            }
                            value = dataB[timeIndex--];
                        } else {
                            value = currentLapTimes[timeIndex--];
                        }
                        if (part == 1) {
                            drawFrame(graphics, timeX,
                                    0 + (3 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))
                                    + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52))), ((bankOffsets[0] & ~0xffff) >> 16) + 35 + 10, 0,
                                    null);
                            timeX += 4;
                        }
                        if (colorTable[4 + part] != value || colorDirty) {
                            drawFrame(graphics, timeX,
                                    0 + (3 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))
                                    + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52))), ((bankOffsets[0] & ~0xffff) >> 16) + 35 + value, 0,
                                    null);
                            colorTable[4 + part] = value;
                        }
                        timeX += 7;
                    }
                    if (colorTable[12] != 0 || colorDirty) {
                        drawFrame(graphics, 4 + (132 - getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 54) - 8),
                                0 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))),
                                ((bankOffsets[0] & ~0xffff) >> 16) + 52 + 2, 0, null);
                        colorTable[12] = 0;
                    }
                    if (colorTable[8] != carState[134] || colorDirty) {
                        int lap;
                        // Lap shown as current / total, clamped to the total.
                        if ((lap = carState[134] + 1) > instance.saveData[87]) {
                            lap = instance.saveData[87];
                        }
                        drawFrame(graphics, 55, 166, ((bankOffsets[0] & ~0xffff) >> 16) + 35 + lap, 0, null);
                        drawFrame(graphics, 62, 166, ((bankOffsets[0] & ~0xffff) >> 16) + 35 + 12, 0, null);
                        drawFrame(graphics, 69, 166, ((bankOffsets[0] & ~0xffff) >> 16) + 35 + instance.saveData[87], 0, null);
                        drawFrame(graphics, 4 + (124 - getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 55) >> 1), 161,
                                ((bankOffsets[0] & ~0xffff) >> 16) + 52 + 3, 0, null);
                        colorTable[8] = carState[134];
                    }
                    if (colorTable[9] != active2 || colorDirty) {
                        drawFrame(graphics,
                                4 + (0 + getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 52) - getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 56)),
                                0 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))
                                + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 52) + 1), ((bankOffsets[0] & ~0xffff) >> 16) + 52 + 4 + active2, 0,
                                null);
                        colorTable[9] = active2;
                    }
                    if (colorTable[10] != behindMarker || colorDirty) {
                        if (behindMarker != Integer.MAX_VALUE) {
                            graphics.setClip(0, 0, 132, 176);
                            graphics.drawImage(buttonImage, 0, 176 - bottomBarHeight, 0);
                            // Low 24 bits hold a signed marker offset
                            int offset;
                            // The marker's signed offset sets its x, 57 + offset, held within 0 to
                            // 114; its cell is 49 plus the level.
                            if (((offset = behindMarker & 0xffffff) & 0x800000) != 0) {
                                offset |= 0xff000000;
                            }
                            int markerX;
                            if ((markerX = 57 + offset) < 0) {
                                markerX = 0;
                            }
                            if (markerX > 114) {
                                markerX = 114;
                            }
                            drawFrame(graphics, markerX, 176 - bottomBarHeight, ((bankOffsets[0] & ~0xffff) >> 16) + 49 + (behindMarker >> 24), 0, null);
                        } else {
                            graphics.setClip(0, 0, 132, 176);
                            graphics.drawImage(buttonImage, 0, 176 - bottomBarHeight, 0);
                        }
                        colorTable[10] = behindMarker;
                    }
                    colorDirty = false;
                    graphics.setClip(0, 0, 132, 176);
                    setClipBounds(0, 0, 132, 176);
                    // Start countdown
                    if (gameMode == 0 && countdownTicks < countdownTotal) {
                        // Each active frame shows the next countdown cell; after the first, each
                        // waits 1 second.
                        if (active) {
                            if (countdownTicks > -1) {
                                startTimer(1000);
                            }
                            countdownTicks++;
                            actionSent = false;
                        }
                        drawFrameSet(graphics, 131, 0 + footerHeight, loadSlot + countdownTicks, 0, null);
                        // The last cell starts the race with sound 3, vibrating only when sound is
                        // off; the other cells play sound 2.
                        if (countdownTicks == countdownTotal - 1) {
                            gameMode = 1;
                            if (!actionSent) {
                                actionSent = true;
                                queueSound(3);
                                if (instance.saveData[0] == 0) {
                                    requestVibration(500);
                                }
                            }
                        } else if (!actionSent) {
                            actionSent = true;
                            queueSound(2);
                        }
                    }
                    // The lap message uses the second glyph set through the "\b" prefix.
                    if (dialogOpen) {
                        if (active) {
                            dialogOpen = false;
                        }
                        int nameWidth = measureTextWidth(messageText + lapText, 0, fontId, 0);
                        drawText(graphics, messageText + lapText, 132 - nameWidth >> 1, footerHeight + 0, 0, fontId,
                                0, null);
                    }
                    // Finish: after 2 seconds, string 75 (qualifying) or 72 until active, then 3.5
                    // seconds more; in a race the best lap shows next, for example "1:35:2" for
                    // 1'35.2.
                    if (gameMode == 3) {
                        String timeText = "";
                        if (dialogType == 0) {
                            startTimer(2000);
                            dialogType++;
                        }
                        String message;
                        if (dialogType == 1) {
                            if (instance.saveData[78] == 3) {
                                message = getString(75);
                            } else {
                                message = getString(72);
                            }
                            if (active) {
                                dialogType++;
                                startTimer(3500);
                            }
                        } else if (instance.saveData[78] != 3 && instance.saveData[78] != 0) {
                            message = getString(78);
                            int bestIndex = 4;
                            for (int part = 0; part < 4; part++) {
                                int value = bestRunTimes[bestIndex--];
                                if (part == 1 || part == 3) {
                                    timeText = timeText + ":";
                                }
                                timeText = timeText + Integer.toString(value);
                            }
                        } else {
                            message = "";
                        }
                        int messageX = 132 - measureTextWidth(message, 0, fontId, 0) >> 1;
                        measureTextHeight(message, 0, fontId, 0);
                        drawText(graphics, message, messageX, (roadBottom >> 1) - 8 + 0, 0, fontId, 0, null);
                        int timeTextX = 132 - measureTextWidth(timeText, 0, fontId, 0) >> 1;
                        int lineHeight = measureTextHeight("A", 0, fontId, 0) + 2;
                        drawText(graphics, timeText, timeTextX, (roadBottom >> 1) - 8 + lineHeight + 0, 0, fontId, 0, null);
                    }
                }
                // Pause dialog: the selected row is highlighted; once finished only the OK label
                // shows.
                if (pauseDialogOpen) {
                    graphics.setColor(10526912);
                    graphics.fillRect(4, 55, 124, 41);
                    graphics.setColor(5267648);
                    graphics.fillRect(6, 57, 120, 37);
                    if (!finished) {
                        graphics.setColor(16752704);
                        graphics.fillRect(10, 59 + dialogTimer * 17 + 0, 112, 16);
                        drawText(graphics, labelYes, 63 - (option1Width >> 1), 62, 1, fontId, 0, null);
                        drawText(graphics, labelNo, 63 - (option2Width >> 1), 79, 1, fontId, 0, null);
                        return;
                    }
                    drawText(graphics, labelOk, 63 - (option3Width >> 1), 70, 1, fontId, 0, null);
                    return;
                }
                break;
            case 5:
                {
                    // Record screen: title strings 120 and 123, then the best lap as digits
                    // separated by ":", spaced 8 pixels.
                    int lineHeight = frameHeights[33] + frameOffsetsY[33];
                    graphics.drawImage(titleImage, 0, 0, 0);
                    String title = getString(120);
                    int titleX = 132 - measureTextWidth(title, 0, fontId, 0) >> 1;
                    drawText(graphics, title, titleX, 58, 0, fontId, 0, null);
                    String subtitle = getString(123);
                    int subtitleX = 132 - measureTextWidth(subtitle, 0, fontId, 0) >> 1;
                    int subtitleY = 58 + (lineHeight + (lineHeight >> 1));
                    drawText(graphics, subtitle, subtitleX, subtitleY, 0, fontId, 0, null);
                    int timeX = 132 - measureTextWidth("00:00:0", 0, fontId, 0) >> 1;
                    int timeY = subtitleY + (lineHeight + (lineHeight >> 1));
                    int timeIndex = 4;
                    for (int part = 0; part < 4; part++) {
                        int value = bestRunTimes[timeIndex--];
                        if (part == 1 || part == 3) {
                            drawText(graphics, ":", timeX, timeY, 0, fontId, 0, null);
                            timeX += 4;
                        }
                        drawText(graphics, Integer.toString(value), timeX, timeY, 0, fontId, 0, null);
                        timeX += 8;
                    }
                    // Soft-key icons show once the screen accepts a key.
                    if (active) {
                        instance.drawFrame(graphics, 132 - instance.getFrameWidth(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4),
                                176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4), ((fontId & ~0xffff) >> 16) + 246, 0,
                                null);
                        instance.drawFrame(graphics, 0, 176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4),
                                ((fontId & ~0xffff) >> 16) + 246, 0, null);
                    }
                    return;
                }
            case 6:
            case 7:
                {
                    // A sample row, the longest name with a sample score, sets the columns: the
                    // name is cut, down to 9 characters, until the row is under 132 pixels, then
                    // the time column loses characters.
                    int fits = 1;
                    int rowWidth = 0;
                    int nameWidth = 0;
                    boolean[] listed = new boolean[8];
                    int best = 0;
                    int lineHeight = frameHeights[33] + frameOffsetsY[33];
                    int rowHeight = frameHeights[33] + frameOffsetsY[33];
                    String score;
                    if (gameMode == 7) {
                        score = "  " + Integer.toString(10) + " pts";
                    } else {
                        score = "  " + "0" + Integer.toString(0) + "'" + "0" + Integer.toString(0) + "\"" + Integer.toString(0);
                    }
                    String name = Integer.toString(8) + "   " + getString(levelIds[2]);
                    int nameLength = name.length();
                    int scoreLength = score.length();
                    // Shorten the name column until a sample row fits the screen width
                    while (fits != 0) {
                        int width = 0;
                        String prefix = name.substring(0, nameLength);
                        for (int ch = 0; ch < prefix.length(); ch++) {
                            // Glyph widths are measured as drawText does with spacing -1: width
                            // plus x offset minus one, and 3 for a space.
                            width += -1 + ((prefix.charAt(ch) & 0xff) != 32
                                    ? charWidths2[0 + ((prefix.charAt(ch) & 0xff) - 32)] + charSpacing[0 + ((prefix.charAt(ch) & 0xff) - 32)]
                                    : 3);
                        }
                        width++;
                        nameWidth = width;
                        if ((rowWidth = width + scoreLength * 8) < 132) {
                            fits = 0;
                            continue;
                        }
                        if (nameLength > name.length() - (name.length() - (new String("8   ").length() + 5))) {
                            nameLength--;
                            continue;
                        }
                        if (gameMode == 7) {
                            continue;
                        }
                        scoreLength--;
                        if (score.substring(scoreLength - 1, scoreLength).equals("\"")) {
                            scoreLength--;
                        }
                        if (scoreLength < score.length() - (score.length() - (new String("  ").length() + 5))) {}
                    }
                    int nameX = 132 - rowWidth >> 1;
                    int scoreX = nameX + nameWidth;
                    graphics.drawImage(titleImage, 0, 0, 0);
                    String shortTitle;
                    String title;
                    if (gameMode == 7) {
                        shortTitle = getString(96);
                        title = getString(87);
                    } else if (instance.saveData[78] == 3) {
                        shortTitle = getString(90);
                        title = getString(81);
                    } else {
                        shortTitle = getString(93);
                        title = getString(84);
                    }
                    int titleWidth = 0;
                    for (int ch = 0; ch < title.length(); ch++) {
                        titleWidth += (title.charAt(ch) & 0xff) != 32
                                ? charWidths2[0 + ((title.charAt(ch) & 0xff) - 32)] + charSpacing[0 + ((title.charAt(ch) & 0xff) - 32)] : 3;
                    }
                    // The short title replaces one wider than the screen.
                    if (titleWidth > 132) {
                        title = shortTitle;
                    }
                    drawText(graphics, title, 0, 0, 0, fontId, 0, null);
                    int rows;
                    // As many rows as fit below the title line, at most 8.
                    if ((rows = (176 - (lineHeight + 1 + (lineHeight >> 1)) - rowHeight) / rowHeight) > 8) {
                        rows = 8;
                    }
                    int firstTime = standings[1];
                    for (int rank = 0; rank < rows; rank++) {
                        String entryName;
                        String entryScore;
                        if (gameMode == 7) {
                            // Next highest score not yet listed; entry 0 wins ties
                            int top = -1;
                            for (int k = 0; k < 8; k++) {
                                int points;
                                if ((points = k == 0 ? (championshipPoints[k] << 8) + 1 : championshipPoints[k] << 8) > top && !listed[k]) {
                                    top = points;
                                    best = k;
                                }
                            }
                            listed[best] = true;
                            entryName = Integer.toString(rank + 1) + "   " + getString(levelIds[best]);
                            entryScore = "  " + (top >> 8 < 10 ? " " + Integer.toString(top >> 8) : Integer.toString(top >> 8)) + " pts";
                            // Each racer's place is stored in saveData[54 + id]; the race end uses
                            // the player's as the next grid place.
                            saveData[54 + best] = (byte) rank;
                        } else {
                            entryName = Integer.toString(rank + 1) + "   " + getString(levelIds[standings[rank * 2 + 0]]);
                            int time;
                            // Rows after the first show the winner's time plus their gap. For
                            // example, 754 tenths shows as 01'15"4.
                            if (rank != 0) {
                                time = standings[rank * 2 + 1] + firstTime;
                            } else {
                                time = firstTime;
                            }
                            int minutes = time / 600;
                            int seconds = time / 10 % 60;
                            int tenths = time % 10;
                            entryScore = "  " + (minutes < 10 ? "0" : "") + Integer.toString(minutes) + "'" + (seconds < 10 ? "0" : "")
                                    + Integer.toString(seconds) + "\"" + Integer.toString(tenths);
                            saveData[54 + standings[rank * 2 + 0]] = (byte) rank;
                        }
                        // Names longer than the column are cut.
                        if (entryName.length() <= nameLength) {
                            drawText(graphics, entryName, nameX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, -1, fontId, 0, null);
                        } else {
                            drawText(graphics, entryName.substring(0, nameLength), nameX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, -1, fontId, 0, null);
                        }
                        if (gameMode == 7) {
                            // Points are drawn in fixed 8-pixel cells, 32776.
                            drawText(graphics, entryScore, scoreX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, 32776, fontId, 0, null);
                        } else {
                            drawText(graphics, entryScore.substring(0, scoreLength), scoreX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, 32776, fontId, 0,
                                    null);
                        }
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineHeight + 1, 132, lineHeight + 1);
                    // Soft-key icons show on the results of a series race once active.
                    if (instance.saveData[78] == 2 && gameMode == 6 && active) {
                        instance.drawFrame(graphics, 132 - instance.getFrameWidth(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4),
                                176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4), ((fontId & ~0xffff) >> 16) + 246, 0,
                                null);
                        instance.drawFrame(graphics, 0, 176 - instance.getFrameHeight(((instance.uiSpriteBank & ~0xffff) >> 16) + 240 + 4),
                                ((fontId & ~0xffff) >> 16) + 246, 0, null);
                    }
                    break;
                }
            default:
                break;
        }
    }

    int[] stepChange = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};
    String[] soundFiles = {"/25", "/11", "/21", "/23", "/22", ""};
    int soundCount;
    int[] soundLengths;
    short imageCount;
    int[] imageOffsets;
    int dataSize;
    int[] dataOffsets;
    int[] paletteData;
    int selection;
    int menuSize;
    int textLength;
    int textOffset;
    int textLine;
    byte[][] textData;
    short[] textIndex;
    boolean imagesDirty;
    Image bufferImage;
    /**
     * Per track, the time the simulated opponents are placed around.
     */
    int[] opponentTimes = {853, 754, 696, 842, 779, 787, 617, 913, 869};
    /**
     * Per track, the best time on a new save, each 5 tenths below the opponents' time.
     */
    int[] defaultBestTimes = {848, 749, 691, 837, 774, 782, 612, 908, 864};
    /**
     * Best time of the track, read from saveData[5 + 4 × track] and saved back after a race.
     */
    int bestTime;
    /**
     * Track of the race, from saveData[79].
     */
    int trackIndex;
    /**
     * tileData slots of the two "/14" blocks: [1] for the recolours, [0] for the road images.
     */
    int[] dataBlocks;
    int pathIndex;
    /**
     * Best lap of this race in tenths, Integer.MAX_VALUE before the first.
     */
    int raceTime;
    int raceLap;
    String[] soundNames = {"/5", "/6", "/7"};
    String[] groundPaths = {"/19", "/20"};
    /**
     * Chunk offset of each "/3" copy's recolour.
     */
    int[] spriteVariants = {0, 2};
    /**
     * Frame sets of "/3" that are recoloured.
     */
    int[] recolorSprites = {3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    boolean demoShown;
    int phase;
    /**
     * Four intro tiles, prerendered from cell 1 of "/10" with the transforms in tileFrames.
     */
    Image[] tiles;
    /**
     * 0 plain, then MIDP's Sprite.TRANS_ROT270 (6), TRANS_ROT180 (3) and TRANS_ROT90 (5).
     */
    int[] tileFrames = {0, 6, 3, 5};
    boolean demoReleased = false;
    /**
     * Set by run() before each repaint and cleared by paint(), which run() waits for.
     */
    volatile boolean repaintPending;
    volatile boolean repaintAll;
    boolean firstRun;
    /**
     * Set by hideNotify and cleared by showNotify; while set, no sound is queued and run() does
     * not wait for paints.
     */
    volatile boolean hidden;
    /**
     * 1 menu, 2 race, 3 intro; run() and paint() dispatch on it.
     */
    int gameState;
    /**
     * Vibration length asked for this frame; run() starts it and clears the request.
     */
    int vibrateRequest;
    /**
     * When the vibration ends; run() then stops it and sets Long.MAX_VALUE.
     */
    long vibrateEnd;
    /**
     * Set during the silent set-up frame of a race; sound, vibration and endRace are suppressed.
     */
    boolean muted;
    /**
     * When active becomes true again, set by startTimer.
     */
    long timerEnd;
    /**
     * Earliest start of the next frame, 66 ms after the last one.
     */
    long frameTimestamp;
    // key bits: presses are recorded from index 0, releases from index 2
    int[] keyStates = new int[5];

    /**
     * Sprite sets 1 and 2 load the same sheet, so each can be recoloured with its own variant, 0
     * or 2. Recolouring and copyFrameToImage run before buildImages(), and images is read only after
     * it.
     */
    final void loadLevel(int i) {
        // Sheet 0 is "/8"; "/3" is loaded twice as sheets 1 and 2, so each copy can take its own
        // recolour.
        bankOffsets[0] = loadSpriteSheet(new String("/8"));
        for (int i1 = 0; i1 < 2; i1++) {
            bankOffsets[1 + i1] = loadSpriteSheet(new String("/3"));
        }
        // Both blocks come from "/14", at two offsets.
        dataBlocks[1] = registerFile(new String("/14"), 0);
        dataBlocks[0] = registerFile(new String("/14"), 688);
        loadSectionData();
        loadFrameData();
        // Recolours run after loadFrameData and before buildImages, while the image bytes still
        // exist.
        for (int i1 = 0; i1 < 2; i1++) {
            for (int i2 = 0; i2 < recolorSprites.length; i2++) {
                copyFrames(recolorSprites[i2], bankOffsets[1 + i1], dataBlocks[1], spriteVariants[i1]);
            }
        }
        // the upper 16 bits of a sprite set hold its first sprite index
        copyFrameToImage(((bankOffsets[0] & ~0xffff) >> 16) + 146, dataBlocks[0] + 9 + i);
        buildImages();
        // Sprite 146 of sheet 0 was patched with this track's chunk; its image is the road.
        roadImage = images[imageIndex[((bankOffsets[0] & ~0xffff) >> 16) + 146]];
        // Theme per track: [0] ground and sky colours, [1] backdrop, [2] ground image, [3] path
        // matrix. For example, track 3 takes "/5", "/20" and matrix 7.
        horizonImage = loadImage(backgroundPaths[themeTable[i][1][0]]);
        groundImage = loadImage(groundPaths[themeTable[i][2][0]]);
        horizonWidth = horizonImage.getWidth();
        groundColor = themeTable[i][0][0];
        skyColor = themeTable[i][0][1];
        pathIndex = themeTable[i][3][0];
        gridValues = readIntMatrix(pathIndex);
    }

    /**
     * Fills standings with 8 (racer, time) pairs. In a simulated race the player is id 0 and
     * opponents are made up from opponentTimes for the track. A real race ranks carState, updates
     * points and saves the best time. Returns true only for a new record.
     */
    final boolean buildStandings(int time, boolean simulated) {
        boolean newRecord = false;
        // Simulated ranking, used for qualifying: the player (id 0) is placed by lap time among
        // opponents 5 ± 1 tenths apart, starting at the track's opponentTimes value.
        if (simulated) {
            int opponent = 0;
            int offset = 0;
            int gap = 0;
            int placed = 0;
            int[] order = {1, 2, 3, 4, 5, 6, 7};
            // shuffle the opponents within two groups
            for (int pass = 0; pass < 2; pass++) {
                for (int rep = 0; rep < 2 + pass; rep++) {
                    // Shuffles opponents 1 to 4 among themselves twice and 5 to 7 among themselves
                    // three times, so the two groups never mix.
                    for (int slot = pass * 4; slot < pass * 4 + 3 + (1 - pass); slot++) {
                        // The swap chance grows with the slot: slot 0 swaps on values above 208 of
                        // 255, slot 3 above 64.
                        if (absInt(random.nextInt() % 256) > 256 - (slot + 1) * 48) {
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
            for (int pos = 0; pos < 8; pos++) {
                // The player goes in at the first place whose opponent time is not below the
                // player's.
                if (placed == 0 && opponentTimes[trackIndex] + offset >= time) {
                    placed = 1;
                    standings[pos * 2 + 0] = 0;
                    // Placed first, the player keeps the absolute time; the opponents' gaps then
                    // add the player's lead, and saveData[81] is set to 2.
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
                // nextInt() % 2 can be -1, 0 or 1, so steps are 4 to 6 tenths.
                offset += 5 + random.nextInt() % 2;
            }
            // Slower than every opponent, the player is last.
            if (placed == 0) {
                standings[14] = 0;
                standings[15] = time - opponentTimes[trackIndex];
            }
        } else {
            int best = 0;
            int winnerTime = 0;
            // Race ranking: points 10, 8, 6, 5, 4, 3, 2, 1 by place in a series.
            byte[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
            // This is a selection sort on field 17 of each 18-int racer record. The strict compare
            // keeps the lower racer on ties. Each taken racer's time is set to Integer.MAX_VALUE,
            // so the times in carState are used up by this call.
            for (int pos = 0; pos < 8; pos++) {
                int minTime = Integer.MAX_VALUE;
                for (int racer = 0; racer < 8; racer++) {
                    if (minTime > carState[racer * 18 + 17]) {
                        minTime = carState[racer * 18 + 17];
                        best = racer * 18;
                    }
                }
                carState[best + 17] = Integer.MAX_VALUE;
                if (pos == 0) {
                    standings[1] = minTime;
                    winnerTime = minTime;
                } else {
                    standings[pos * 2 + 1] = minTime - winnerTime;
                }
                // Racer id of the car taken, 0 for the player.
                standings[pos * 2 + 0] = carState[best + 6];
                if (instance.saveData[78] == 2) {
                    championshipPoints[standings[pos * 2 + 0]] += pointsTable[pos];
                }
            }
            // The record compared is the best lap, and it is saved for the track little-endian.
            if (bestTime > raceTime) {
                bestTime = raceTime;
                newRecord = true;
            }
            if (instance.saveData[78] == 2) {
                for (int racer = 0; racer < 8; racer++) {
                    saveData[45 + racer] = championshipPoints[racer];
                }
            }
            saveData[5 + trackIndex * 4 + 0] = (byte) (bestTime & 0xff);
            saveData[5 + trackIndex * 4 + 1] = (byte) (bestTime >> 8 & 0xff);
            saveData[5 + trackIndex * 4 + 2] = (byte) (bestTime >> 16 & 0xff);
            saveData[5 + trackIndex * 4 + 3] = (byte) (bestTime >> 24 & 0xff);
        }
        return newRecord;
    }

    /**
     * New save: all bytes zero, default best times, settings and signature, then written at once.
     */
    final void resetSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            saveData[5 + i * 4 + 0] = (byte) (defaultBestTimes[i] & 0xff);
            saveData[5 + i * 4 + 1] = (byte) (defaultBestTimes[i] >> 8 & 0xff);
            saveData[5 + i * 4 + 2] = (byte) (defaultBestTimes[i] >> 16 & 0xff);
            saveData[5 + i * 4 + 3] = (byte) (defaultBestTimes[i] >> 24 & 0xff);
        }
        // saveData[0] is sound and [1] vibration, both on; [44] = 7 sets all three bits the series
        // lengths test.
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
        // saveData[2] is copied into [87] as the lap count, 3 by default.
        saveData[2] = 3;
        // signature checked by isSaveDataValid()
        saveData[73] = -21;
        saveData[74] = -114;
        saveData[75] = -56;
        saveData[76] = 68;
        saveRecord("S", saveData, 78);
    }

    /**
     * Reads bytes 73 to 76 little-endian, 73 lowest, and compares them with the value
     * resetSaveData writes there.
     */
    final boolean isSaveDataValid() {
        int signature = (saveData[76] & 0xff) << 8 | saveData[75] & 0xff;
        signature = signature << 8 | saveData[74] & 0xff;
        signature = signature << 8 | saveData[73] & 0xff;
        if (signature == 1153994475) {
            return true;
        }
        return false;
    }

    /**
     * Maps a key code to one bit; the numeric codes are the MIDP keypad values, 48 to 57 for '0'
     * to '9'. base 0 records a press in [0] (held) and [1] (pressed); base 2 records a release in
     * [2], which pollKeys clears from [0]. Other codes are ignored.
     */
    final void updateKey(int keyCode, int base) {
        int bit;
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
        keyStates[base] |= bit;
        keyStates[base + 1] |= bit;
        keyStates[base + 2] &= ~bit;
    }

    /**
     * Intro set-up: "/10" alone, so its cells start at 0. It prerenders the tiles, loads the
     * splash, prefetches sound 0 and starts phase 3 for 12 seconds.
     */
    final void initIntro() {
        configureSlots(0, 4096);
        clearImageCache();
        loadSpriteSheet(new String("/10"));
        loadSectionData();
        buildImages();
        tiles = new Image[4];
        for (int i = 0; i < 4; i++) {
            tiles[i] = Image.createImage(32, 32);
            Graphics graphics = tiles[i].getGraphics();
            graphics.setClip(0, 0, 32, 32);
            // Each tile is cell 1 drawn with one transform into a 32 by 32 image;
            // createImage(Image) then makes an immutable copy.
            drawFrameSet(graphics, 0, 0, 1, tileFrames[i], null);
            tiles[i] = Image.createImage(tiles[i]);
        }
        splashImage = loadImage(new String("/15"));
        prefetchSound(0);
        setPhase(3, 12000);
        demoShown = false;
        frameIndex = 0;
    }

    /**
     * Also starts the timer, so active is false for time milliseconds.
     */
    final void setPhase(int phase, int time) {
        this.phase = phase;
        startTimer(time);
    }

    /**
     * Frees the intro images and sprites.
     */
    final void releaseIntro() {
        tiles = null;
        configureSlots(0, 0);
        clearImageCache();
    }

    /**
     * Phase 3 shows the animation until its timer ends or a key is pressed; 4 moves to 1 and marks
     * demoShown; 1 then switches to the menus and moves on; 2 goes to 0; 0 returns 2 to change to
     * gameState 1.
     */
    final byte updateIntro() {
        switch (phase) {
            case 0:
                active = true;
                return 2;
            case 1:
            case 3:
                // The first frames only start sound 0; nothing advances before frame 16.
                if (frameIndex == 1) {
                    queueSound(0);
                    break;
                }
                if (frameIndex == 2 || frameIndex <= 15) {
                    break;
                }
                if (demoReleased) {
                    splashImage = null;
                }
                // Once the animation has run, the intro is freed and the menus are built in its
                // place.
                if (demoShown) {
                    closeAllPlayers();
                    clearImageCache();
                    releaseIntro();
                    enterMainMenu();
                    demoShown = false;
                    demoReleased = true;
                }
                // Without a key, the phase waits for the timer.
                if (!demoReleased && !active && (inputBits & 0x300001f) == 0) {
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

    /**
     * Phases 1 and 2 show the splash image, with string 69 outlined at its foot before the menus
     * are built; phases 3 and 4 show the animated tiles.
     */
    final void paintIntro(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        switch (phase) {
            case 1:
            case 2:
                if (splashImage != null) {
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
                    // jitter is 0 or 1, so the two cells shake by a few pixels at random.
                    int range = randomUpTo(15) + 1;
                    int jitter = frameIndex % range * 2 / range;
                    // Tiles shift by one per row and per frame, giving a moving pattern.
                    for (int row = 0; row < 6; row++) {
                        int tile = frameIndex + row;
                        for (int col = 0; col < 5; col++) {
                            graphics.drawImage(tiles[tile++ & 3], col * 32, row * 32, 0);
                        }
                    }
                    graphics.setColor(10070528);
                    for (int line = 0; line < 88; line++) {
                        graphics.drawLine(0, line * 2, 132, line * 2);
                    }
                    // The two cells are skipped on some frames, making them flicker.
                    if (frameIndex % (30 + randomUpTo(5)) != 0) {
                        drawFrameSet(graphics, 2 + randomUpTo(4) * jitter, 74 + randomUpTo(3) * jitter, 0, 0, null);
                    }
                    if (frameIndex % (20 + randomUpTo(6)) != 0) {
                        drawFrameSet(graphics, 46 + randomUpTo(2) * jitter, 132 + randomUpTo(1) * jitter, 5, 0, null);
                        return;
                    }
                    break;
                }
            default:
                return;
        }
    }

    /**
     * Uses the magnitude of nextInt() modulo max + 1.
     */
    final int randomUpTo(int max) {
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max + 1);
    }

    /**
     * instance is set before the thread starts, as run() and many helpers use it.
     */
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

    /**
     * First-run set-up on the game thread: save record, graphics headers, tables, strings, audio,
     * menus and intro, then the canvas is shown full screen. Bytes 78 to 87 of saveData are
     * session values, zeroed at every launch because only the first 78 bytes are stored.
     */
    final boolean initialize() {
        if (firstRun) {
            System.gc();
            active = true;
            random = new Random(System.currentTimeMillis());
            // A missing record, or one without the signature, is replaced by a new save.
            if (!loadRecord("S", saveData)) {
                resetSaveData();
            }
            if (!isSaveDataValid()) {
                resetSaveData();
            }
            instance.initGraphics();
            loadBlockTable();
            setClipBounds(0, 0, 132, 176);
            for (int i = 78; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            loadStringTable(new String("/24"), 0);
            instance.initAudio();
            createMenus();
            frameTimestamp = System.currentTimeMillis();
            frameIndex = 0;
            // The intro needs the strings and the audio loaded above.
            initIntro();
            gameState = 3;
            display.setCurrent(this);
            setFullScreenMode(true);
            System.gc();
            firstRun = false;
        }
        return true;
    }

    // Track rows of the lap line and of the last of the eight grid places (see eventTable)
    static final int LAP_LINE = 1088, LAST_GRID_ROW = 10, GRID_STEP = 126;

    // Top speed, in the units of carState[+15]; the speed HUD shows 1232 << 8 as its top
    static final int TOP_SPEED = 1232 << 8;

    /**
     * Starts a race from the save record: track saveData[79], laps [87], mode [78] (3 is a
     * lone qualifying lap from the pole) and, in a race, the grid place [4]. Loads the font, the
     * track's sheets and images, and sets every value the race reads to its start. run() calls
     * it muted before its silent set-up frame and again after that frame, which then only takes
     * back what the frame moved: the filled road ring and what is in view stay for the countdown.
     */
    final void startRace() {
        // The second call, after the set-up frame, only resets the countdown, the clock and the
        // player's pose; everything else stays as that frame left it.
        if (!muted) {
            gameMode = 0;
            bufferMax = 0;
            gridWidth = lookupTable[(bankOffsets[1] & 0xfff) + 17];
            return;
        }
        trackIndex = saveData[79];
        configureSlots(0, 0);
        // A fresh loading pass, so the font's sprites start at 0.
        clearImageCache();
        // the font first, so its glyphs are sprites 0 on
        fontId = loadSpriteSheet("/4");
        bankOffsets = new int[3];
        dataBlocks = new int[2];
        loadLevel(trackIndex);
        footerImage = loadImage("/16");
        buttonImage = loadImage("/17");
        inputImage = loadImage("/18");
        titleImage = loadImage("/1");
        // The road area is what remains between the footer and the two bottom images.
        footerHeight = footerImage.getHeight();
        bottomBarHeight = buttonImage.getHeight() + inputImage.getHeight();
        roadBottom = 176 - bottomBarHeight;

        // road projection: track distance and scale of each screen row, curve tangents
        gridColOffsets = readIntTable(1);
        curveTable = readIntTable(2);
        bgTable = readIntTable(3);
        // Matrix 15 holds the roadside patterns.
        spawnTable = readIntMatrix(15);
        gridCells = new int[36][2];
        curveFactor = 512;
        // depth step per road row: the nearest row uses scanline 25 of each road band
        depthStep = 182;
        bandOffsets = new int[] {0, 27};
        // four sizes of cars (carSizes) and roadside objects (objectSizes), and the rows where each
        // size gives way to the next larger one
        carSizes = 4;
        objectSizes = 4;
        dataBytesB = new byte[] {20, 10, 4, -1};
        dataBytesA = new byte[] {24, 14, 6, -1};

        // one segment a path record: its curve and side, and the track position where it ends
        segmentCount = gridValues[0].length / 3 - 1;
        segmentTable = new int[segmentCount * 4];
        trackLength = 0;
        for (int i = 0; i < segmentCount; i++) {
            // For example, records of 200 and 300 rows give segments ending at 200 << 8 and 500 <<
            // 8, and a track length of 500.
            trackLength += (gridValues[0][i * 3] & 1048320) >> 8;
            segmentTable[i * 4] = gridValues[0][i * 3] & 15728895;
            segmentTable[i * 4 + 1] = trackLength << 8;
        }

        // the cars on the grid: place 1 nearest the line, the places alternately left and right
        carState = new int[144];
        // Qualifying starts from place 1; a race uses saveData[4], with anything outside 1 to 8
        // becoming 8.
        int place = saveData[78] == 3 ? 1 : saveData[4];
        if (place < 1 || place > 8) {
            place = 8;
        }
        int otherPlace = 0;
        for (int car = 0; car < 144; car += 18) {
            int grid = place;
            if (car != 126) {
                // The other cars take the remaining places in slot order; for place 3, slots 0 to
                // 6 get 1, 2, 4, 5, 6, 7, 8.
                if (++otherPlace == place) {
                    otherPlace++;
                }
                grid = otherPlace;
            }
            // Places alternate sides: 8 on the right (+65536), 7 on the left.
            carState[car + 0] = ((8 - grid) & 1) == 0 ? 65536 : -65536;
            // Place 8 is at row 10 and place 1 at 10 + 7 × 126 = 892, nearest the lap line at
            // 1088.
            carState[car + 2] = LAST_GRID_ROW + (8 - grid) * GRID_STEP << 8;
            if (car != 126 && saveData[78] == 3) {
                // absent from a qualifying lap
                carState[car + 2] = -1;
            }
            carState[car + 3] = carState[car + 2];
            carState[car + 4] = carState[car + 0];
            carState[car + 5] = carState[car + 2];
            // Racer ids: the player 0, the slots 1 to 7.
            carState[car + 6] = car == 126 ? 0 : car / 18 + 1;
            carState[car + 16] = TOP_SPEED;
            carState[car + 17] = Integer.MAX_VALUE;
            // Each car starts in the segment that holds its grid position.
            while (carState[car + 9] < segmentCount - 1 && carState[car + 2] >= segmentTable[carState[car + 9] * 4 + 1]) {
                carState[car + 9]++;
            }
        }

        // the road ring: filled with the 504 rows ahead of the player by the set-up frame, from
        // the player's row of the first path record (the start straight)
        gridB = new int[504][3];
        curveTable2 = new int[504][3];
        bufferPosition = 0;
        jumpVelocity = 0;
        fractionalRemainder = 0;
        fadingOut = true;
        // 504 rows at once in the set-up frame fill the whole ring.
        pendingSamples = 504;
        // The first record loses the rows behind the player's start, and objects start at the
        // player's row.
        skipRows = carState[128] >> 8;
        jumpTimer = carState[128] >> 8;
        pathRow = 0;
        pathColumn = 0;
        fireOn = false;
        keyHeld = false;
        overrunRows = -1;
        segmentDirection = 2;
        segmentRows = 0;
        roadAngle = 0;
        segmentCurve = 0;
        previousHeight = 0;
        targetHeight = 0;
        phaseAccumulator = 0;
        bandRows = 0;
        bandToggle = false;
        // Both sides start with pattern 0 until a path record names another.
        currentSegment = spawnTable[0];
        mapCells = spawnTable[0];
        leftIndex = 0;
        mapOffsetX = 0;
        leftRemaining = 0;
        mapX = 0;
        leftRepeat = spawnTable[0][2];
        mapY = spawnTable[0][2];
        // 50 roadside records of 6 ints.
        obstacleData = new int[300];
        leftEdgeA = 0;
        leftEdgeB = 0;
        leftScanIndex = 0;
        mapCols = 0;
        sideBuffer = new int[28];
        edgeBuffer = new int[14];
        activeEntries = new int[eventTable.length];
        scanIndex = 0;
        paused = false;
        cellWidth = 0;
        boardDirty = false;

        // clocks, HUD and results
        bufferMax = 0;
        startTime = 0;
        currentLapTimes = new int[5];
        dataB = new int[5];
        bestRunTimes = new int[5];
        colorTable = new int[13];
        colorDirty = true;
        colorIndex = 3;
        behindMarker = Integer.MAX_VALUE;
        standings = new int[16];
        championshipPoints = new byte[8];
        for (int i = 0; i < 8; i++) {
            championshipPoints[i] = saveData[45 + i];
        }
        // The track's saved best time, little-endian.
        bestTime = (saveData[5 + trackIndex * 4] & 0xff) | (saveData[6 + trackIndex * 4] & 0xff) << 8
                | (saveData[7 + trackIndex * 4] & 0xff) << 16 | (saveData[8 + trackIndex * 4] & 0xff) << 24;
        raceTime = Integer.MAX_VALUE;
        bonusCount = 0;
        moveDelay = 256;
        ampStep = 16;
        ampScale = 256;
        curveAcc = 0;
        viewAngle = 0;
        cameraOffset = 0;
        // "\b" switches the lap message to the second glyph set.
        messageText = "\b";
        lapText = "";
        labelYes = getString(144);
        labelNo = getString(147);
        labelOk = getString(150);
        // Dialog labels measured with spacing 1, as they are drawn.
        option1Width = measureTextWidth(labelYes, 1, fontId, 0);
        option2Width = measureTextWidth(labelNo, 1, fontId, 0);
        option3Width = measureTextWidth(labelOk, 1, fontId, 0);

        // the countdown (frame set 0 of "/8"), then the race phases
        loadSlot = lookupTable[bankOffsets[0] & 0xfff];
        // One countdown cell per step, frame set 0 of "/8".
        countdownTotal = levelLimits[bankOffsets[0] & 0xfff] - loadSlot + 1;
        countdownTicks = -1;
        actionSent = false;
        // the set-up frame runs in mode 3, which fills the road ring and collects what is in view,
        // but moves no car (autoPilot is still false) and runs no lap clock
        gameMode = 3;
        autoPilot = false;
        finished = false;
        pauseDialogOpen = false;
        dialogTimer = 0;
        dialogType = 0;
        dialogOpen = false;
        inputDown = false;
        branchMode = 0;
        crashFrame = 0;
        crashFrameFraction = 0;
        // Car pose frame set 17 of sheet 1, the pose after a crash.
        gridWidth = lookupTable[(bankOffsets[1] & 0xfff) + 17];
        altPatch = -1;
        // No animation and no warning sign at the start.
        flashA = -1;
        dropTimer = -1;
        dirX = -1;
        cellHeight = -1;
        dropSpeed = 0;
        fallX = 0;
        fallY = 0;
        throttle = 0;
    }

    // Ends a race: frees what startRace loaded and leaves the canvas to enterMainMenu(). After
    // run()'s muted set-up frame it frees nothing, as the race goes on from that frame.
    final void endRace() {
        // While muted this was called after the set-up frame, which must keep its work for the
        // race.
        if (muted) {
            return;
        }
        autoPilot = false;
        stopPlayback();
        footerImage = null;
        buttonImage = null;
        inputImage = null;
        titleImage = null;
        roadImage = null;
        horizonImage = null;
        groundImage = null;
        gridB = null;
        curveTable2 = null;
        gridValues = null;
        spawnTable = null;
        obstacleData = null;
        // A fresh pass frees the race sprites before the menus load theirs.
        configureSlots(0, 0);
        clearImageCache();
    }

    /**
     * The game loop: a key poll, then one update by gameState, then vibration and sound, a repaint
     * it waits for, and frame pacing. It runs until quitRequested, then shows the wait message,
     * stops sound and vibration and quits the midlet.
     */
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
                                // Starting a race: the menu is closed, then the race is loaded
                                // muted and one frame is run off-screen into a 1 by 1 image. This
                                // fills the road ring and what is in view without sound, clock or
                                // car movement.
                                keysHeld = 0;
                                inputBits = 0;
                                closeMenu();
                                muted = true;
                                startRace();
                                int savedFrame = this.frameIndex;
                                int savedState = this.gameState;
                                this.gameState = 2;
                                // run one silent frame off-screen to set up the race
                                Graphics graphics = Image.createImage(1, 1).getGraphics();
                                for (int i = 0; i < 1; i++) {
                                    active = true;
                                    updateGame();
                                    paintGame(graphics);
                                    this.frameIndex++;
                                }
                                // Frame counter and state are put back so that the set-up frame
                                // leaves no trace.
                                this.gameState = savedState;
                                this.frameIndex = savedFrame;
                                endRace();
                                muted = false;
                                // Unmuted, startRace only resets the start values; the following
                                // active updateGame arms autoPilot so the countdown is drawn from
                                // the first race frame.
                                startRace();
                                active = true;
                                updateGame();
                                this.gameState = 2;
                                // Keys pressed during loading are dropped.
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
                                inputBits = 0;
                                // Back to the menus: the race is freed and the first menu is built
                                // and updated once.
                                endRace();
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
            // A new request stops the running vibration and starts its own; once its time has
            // passed, the vibration is stopped once.
            if (vibrateRequest != 0) {
                synchronized (this) {
                    try {
                        display.vibrate(0);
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
                vibrateEnd = Long.MAX_VALUE;
            }
            // A sound requested this frame starts now.
            instance.replayPending();
            if (!hidden) {
                // paint() clears repaintPending, so the loop waits until the frame is really
                // drawn. While hidden the wait is skipped or ends, since no paint may arrive then.
                instance.repaintPending = true;
                instance.repaint(0, 0, 132, 176);
                instance.serviceRepaints();
                do {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                } while (instance.repaintPending && !hidden);
            }
            // Frames start at least 66 ms apart, about 15 a second.
            do {
                Thread.yield();
            } while (frameTimestamp > System.currentTimeMillis());
            frameTimestamp = System.currentTimeMillis() + 66L;
            this.frameIndex++;
            // Ends a startTimer delay.
            if (!active && System.currentTimeMillis() >= timerEnd) {
                active = true;
            }
        }
        // One last repaint shows the wait message before music stops and the midlet quits. A
        // hidden canvas gets no paint, so then the wait ends at once.
        instance.repaintPending = true;
        instance.repaint(0, 0, 132, 176);
        instance.serviceRepaints();
        do {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        } while (instance.repaintPending && !hidden);
        // Stopping sound and vibration before quitting.
        instance.stopPlayback();
        synchronized (this) {
            try {
                display.vibrate(0);
            } catch (Exception e) {}
        }
        setFullScreenMode(false);
        midlet.quit();
    }

    /**
     * Draws the current state only when run() has asked for it with repaintPending; repaints from
     * elsewhere draw nothing for the game. After showNotify, one paint draws everything. Clearing
     * repaintPending releases run()'s wait.
     */
    protected final void paint(Graphics graphics) {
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
        // While quitting, the screen is covered with "Please wait...", in the small proportional
        // system font, anchored at BOTTOM | LEFT.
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
     * Stops sound and vibration, drops every key and pauses a running race; it runs only once per
     * hiding.
     */
    protected final synchronized void hideNotify() {
        if (!hidden && !quitRequested) {
            hidden = true;
            System.gc();
            if (instance.players != null) {
                instance.stopPlayback();
            }
            synchronized (this) {
                try {
                    display.vibrate(0);
                } catch (Exception e) {}
            }
            keysHeld = 0;
            inputBits = 0;
            for (int i = 0; i < 5; i++) {
                keyStates[i] = 0;
            }
            if (!quitRequested && gameState == 2) {
                pauseGame();
            }
        }
    }

    /**
     * A full repaint follows, as the screen content may be lost.
     */
    protected final synchronized void showNotify() {
        if (!hidden) {
            return;
        }
        hidden = false;
        System.gc();
        needsFullPaint = true;
    }

    /**
     * Shares its lock with keyPressed and keyReleased. A key pressed and released between two
     * polls still shows once in both inputBits and keysHeld, because the release mask is applied
     * after the copy.
     */
    final synchronized void pollKeys() {
        // inputBits gets the presses since the last poll and keysHeld the keys held.
        inputBits = keyStates[1];
        keysHeld = keyStates[0];
        // Every press sets the same bit in [0] and [1], so this leaves [1] empty and each press is
        // reported once.
        keyStates[1] &= ~keyStates[0];
        // Released keys stop being held only now, after the copy.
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

    /**
     * Runs on the system's event thread; the lock keeps it from interleaving with pollKeys.
     */
    protected final synchronized void keyPressed(int keyCode) {
        updateKey(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode) {
        updateKey(keyCode, 2);
    }

    /**
     * run() sets active back to true once this time has passed.
     */
    final void startTimer(int time) {
        timerEnd = System.currentTimeMillis() + time;
        active = false;
    }

    /**
     * Muted frames and a vibration setting of 0 ask for nothing; run() starts the request at the
     * end of the frame.
     */
    final void requestVibration(int duration) {
        if (muted) {
            return;
        }
        // vibration enabled in the settings
        if (saveData[1] != 0) {
            this.vibrateRequest = duration;
        }
    }
}
