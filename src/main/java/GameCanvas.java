import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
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

    String[] mimeTypes = new String[] {
        "audio/amr",
        "audio/wav",
        "audio/midi"
    };

    // Sound resources, indexed like the pairs in stepPattern
    String[] resourcePaths = {"/25", "/11", "/21", "/23", "/22", ""};

    int currentSound = -1;

    int previousSound = -1;

    Player[] players;

    int cursor;

    int cursorY;

    int[] blockTable;

    int viewX;

    int viewY;

    int viewWidth;

    int viewHeight;

    int[] playOrder;

    int flashTimer;

    int scoreB;

    int frameTotal;

    int animCount;

    int hitCount;

    int[] sectionOffsets;

    String[] textLines;

    int textLineCount;

    int textScroll;

    byte[][] tileData;

    int[] tileFlags;

    short[] levelLimits;

    short[] lookupTable;

    short[] spriteFrame;

    short[] spriteWidth;

    short[] charWidths2;

    short[] frameHeights;

    short[] charSpacing;

    short[] frameOffsetsY;

    short[] spriteParts;

    int spriteCount;

    short[] enemyX;

    short[] enemyY;

    Image[] images;

    byte[][] imageBytes;

    boolean[] imageLoaded;

    int[] spriteTable;

    int[] directionFlags = {1, 4, 4, 1, 2, 8, 8, 2};

    int state;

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

    byte gameMode;

    int lives;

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

    int jumpTimer;

    int fallTimer;

    int invincibleTimer;

    int comboCount;

    int bonusTimer;

    int bonusScore;

    int levelTimer;

    int timeLeft;

    int exitX;

    int exitY;

    int[] enemyStates;

    int enemyCount;

    int activeEnemy;

    int[] itemStates;

    int itemCount;

    boolean itemsVisible;

    int[] spawnTable = {1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0,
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

    Random random;

    int frameDelay;

    long lastFrameTime;

    boolean replaying;

    long startTime;

    boolean interrupted;

    int interruptCount;

    long pauseTime;

    // Saved settings; index 0 is the sound switch, index 3 the language offset
    byte[] saveData = new byte[88];

    int[] keyBuffer = new int[5];

    int keyBufferHead;

    int keyBufferTail;

    public final void playerUpdate(Player player, String evt, Object eventData) {
        // Media events that arrive on the player's thread during shutdown are ignored.
        if (instance.quitRequested) {
            return;
        }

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

    final void initResources() {
        currentSound = -1;
        previousSound = -1;
        players = new Player[6];
        // cursor -1 means no sound is queued. cursor 1 means the sound in cursorY waits for
        // replayPending.
        instance.cursor = -1;
    }

    final void loadMissingPlayers() {
        for (int i = 0; i < 6; i++) {
            if (players[i] == null) {
                loadPlayer(i);
            }
        }
    }

    final void loadPlayer(int i) {
        try {
            // The even entry of the stepPattern pair picks the MIME type, so 2 selects audio/midi.
            // An entry of -1 makes the lookup throw. The exception is swallowed and that slot
            // stays null.
            players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream(resourcePaths[i]), mimeTypes[stepPattern[i << 1]]);
            players[i].addPlayerListener(this);
            // If realize fails, the slot still holds the unrealized player because it was assigned
            // first.
            players[i].realize();
        } catch (Exception e) {
        }
    }

    final void stopCurrent(boolean wait) {
        if (currentSound != -1) {
            closePlayer(currentSound);
            // previousSound keeps the closed slot so playSound can reload it.
            previousSound = currentSound;
            currentSound = -1;
            if (wait) {
                try {
                    // Yields briefly after closing before the caller continues.
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
        }
    }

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
        if (players[index] == null) {
            loadPlayer(index);
        }

        // Prefetch records the index as current without starting it. A later start of the same
        // index then does not close it first.
        if (mode == 2) {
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
            // Switching sounds closes the old player rather than just stopping it. That leaves its
            // slot null until it is reloaded below.
            if (currentSound != index) {
                stopCurrent(false);
            }

            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                    System.gc();
                    // MMAPI treats a negative media time as zero, so a sound that is already
                    // playing restarts from the beginning.
                    players[index].setMediaTime(-1L);
                }
            } catch (Exception e) {
            }

            players[index].start();

            // Players without a VolumeControl throw here. The sound still plays.
            try {
                ((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel(100);
            } catch (Exception e) {
            }

            // The player closed by the switch is rebuilt so it is ready for its next use.
            if (previousSound != -1 && players[previousSound] == null) {
                loadPlayer(previousSound);
            }

            currentSound = index;
        } catch (Exception e) {
        }
    }

    final void replayPending() {
        if (instance.cursor == 1) {
            instance.cursor = -1;
            instance.playSound(instance.cursorY, 1);
        }
    }

    final void stopPlayback() {
        instance.stopCurrent(true);
        cursor = -1;
    }

    final void queueSound(int index) {
        // Nothing is queued while replaying.
        if (replaying) {
            return;
        }

        // Queuing only happens when sound is switched on (saveData[0] != 0) and the canvas is not
        // busy. The sound starts later, in replayPending.
        if (index != -1 && instance.saveData[0] != 0 && !busy) {
            cursor = 1;
            cursorY = index;
        }
    }

    final void prefetchSound(int i) {
        if (i != -1 && instance.saveData[0] != 0) {
            instance.playSound(i, 2);
        }
    }

    final void loadBlockTable() {
        blockTable = readIntTable(0);
    }

    final void clearBlockTable() {
        blockTable = null;
    }

    final int absInt(int value) {
        return value < 0 ? -value : value;
    }

    final long absLong(long value) {
        return value < 0L ? -value : value;
    }

    final DataInputStream openResourceStream(String name, int skip) {
        try {
            String path = new String(name);
            // Returns null if the resource cannot be opened. The read helpers catch the resulting
            // exceptions, so reads then yield -1 or leave buffers zeroed.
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

    final short readShort(DataInputStream stream) {
        try {
            return stream.readShort();
        } catch (Exception e) {
            // -1 doubles as the failure value, so a stored -1 cannot be told apart from a failed
            // read.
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

    final void readFully(DataInputStream stream, byte[] buffer) {
        try {
            stream.readFully(buffer);
        } catch (Exception e) {
        }
    }

    // Reads big-endian 32-bit values into the buffer
    final void readIntArray(DataInputStream stream, int[] buffer) {
        byte[] bytes = new byte[buffer.length * 4];
        // On a short or failed read, the unfilled bytes stay zero, so the affected values read as
        // 0.
        readFully(stream, bytes);

        for (int i = 0; i < buffer.length; i++) {
            // The masks stop sign extension of each byte. The last term parses as (bytes[i * 4 +
            // 3] & 255) because & binds tighter than |. Example: bytes 00 00 01 02 give 258.
            buffer[i] = ((bytes[i * 4] & 255) << 24)
                      | ((bytes[i * 4 + 1] & 255) << 16)
                      | ((bytes[i * 4 + 2] & 255) << 8)
                      | bytes[i * 4 + 3] & 255;
        }
    }

    // Tables in "/24" start at offset 3680 with a directory of 16-bit entry offsets
    final int[] readIntTable(int i) {
        DataInputStream stream = openResourceStream("/24", 3680);
        skipStream(stream, i * 2);
        // Each directory entry is a byte offset measured from that entry's own position. Entry i =
        // 3 holding 40 puts the table at 3680 + 6 + 40 = 3726. An offset of 2 or less skips
        // nothing.
        skipStream(stream, (readShort(stream) & 0xFFFF) - 2);

        // The element count is a signed 16-bit value. A failed read returns -1, and the allocation
        // then throws.
        int[] table = new int[readShort(stream)];
        readIntArray(stream, table);
        closeStream(stream);
        return table;
    }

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

    final Image loadImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception exception) {
            return null;
        }
    }

    int[] stepPattern = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};

    String musicUrl;

    short gridWidth2;

    int[] stepOffsets;

    // Concatenates all strings of the table into one text; stepOffsets holds each string's start
    final void loadStringTable(String path, int skip) {
        DataInputStream stream = openResourceStream(path, skip);
        gridWidth2 = readShort(stream);
        // One extra slot holds the total length, so string i spans stepOffsets[i] to stepOffsets[i
        // + 1]. Example: "ab" and "cde" give offsets 0, 2, 5.
        stepOffsets = new int[gridWidth2 + 1];
        musicUrl = new String();
        int offset = 0;

        int i;
        for (i = 0; i < gridWidth2; i++) {
            // The stored length counts one trailing byte, which is read and discarded after the
            // characters.
            short len = (short) (readShort(stream) - 1);
            byte[] bytes = new byte[len];
            readFully(stream, bytes);
            readByte(stream);

            char[] chars = new char[len];

            for (int i2 = 0; i2 < len; i2++) {
                chars[i2] = (char) bytes[i2];
                // Casting a negative byte to char sign-extends it, so the mask brings it back to
                // 0..255. Example: byte 0xE9 becomes 0xFFE9, then 0xE9.
                chars[i2] &= 255;
            }

            String str = new String(chars);
            musicUrl = new StringBuffer().append(musicUrl).append(str).toString();
            stepOffsets[i] = offset;
            offset += len;
        }

        stepOffsets[i] = offset;
        closeStream(stream);
    }

    final String getString(int i) {
        // Ids 0-11 are shared. Higher ids are shifted by the language offset in saveData[3].
        // Example: offset 20 turns id 12 into 32, which must still be below gridWidth2.
        if (i > 11) {
            i += instance.saveData[3];
        }
        return musicUrl.substring(stepOffsets[i], stepOffsets[i + 1]);
    }

    final boolean loadRecord(String name, byte[] data) {
        boolean result = false;

        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) {
                // Only record id 1 is used. data must be large enough for the stored record, or
                // getRecord throws and false is returned.
                store.getRecord(1, data, 0);
                store.closeRecordStore();
                result = true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }

        return result;
    }

    final void saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds the record, which gets id 1 in a new store. Later saves
            // overwrite id 1.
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

    final void configureSlots(int count, int extra) {
        frameCount = count;
        initSlots();
    }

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

    final void releaseResources() {
        resetSectionCounters();
        resetFileTables();

        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }

        images = null;
        tileData = (byte[][])null;
        enemyX = null;
        enemyY = null;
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

    String[] imagePaths = {"/10", "/8", "/3", "/4", "/13"};

    int[] fileSizes = new int[imagePaths.length];

    short[] levelRows = new short[imagePaths.length];

    short[] levelCols = new short[imagePaths.length];

    short[] levelBonus = new short[imagePaths.length];

    short[] levelParam = new short[imagePaths.length];

    short[] levelLimit = new short[imagePaths.length];

    // Header fields are big-endian 16-bit values
    final void loadLevelHeaders() {
        for (int i = 0; i < imagePaths.length; i++) {
            DataInputStream stream = openResourceStream(imagePaths[i], 0);
            byte[] header = new byte[32];
            readFully(stream, header);
            closeStream(stream);
            // The file size is kept unsigned in 0..65535. The fields below are cast to short and
            // so keep their sign.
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
    final int accumulateStats(String name) {
        // Packs the totals as they were before this call: flashTimer in bits 0-11, playCount in
        // bits 12-15, frameTotal in bits 16-31. Larger values lose their high bits. Example:
        // frameTotal 3, playCount 2, flashTimer 100 give 196608 + 8192 + 100 = 204900.
        int flags = flashTimer << 0 & 4095 | frameTotal << 16 & -65536 | playCount << 12 & 61440;

        int i;
        // name must equal one of imagePaths. Otherwise i ends at imagePaths.length and the lookups
        // below throw ArrayIndexOutOfBoundsException.
        for (i = 0; i < imagePaths.length; i++) {
            if (imagePaths[i].compareTo(name) == 0) {
                break;
            }
        }

        // Adds this file's header values to the running totals after the snapshot above was taken.
        flashTimer += levelCols[i];
        scoreB += levelBonus[i];
        frameTotal += levelRows[i];
        animCount += levelParam[i];
        hitCount += levelLimit[i];
        // playOrder must have room for playCount + 1 entries. playCount must stay below 16 to fit
        // its 4-bit field in the packed value.
        playOrder[playCount] = i;
        ++playCount;
        return flags;
    }

}
