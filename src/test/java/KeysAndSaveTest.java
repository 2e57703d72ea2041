import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Key handling and the save record, the rules every job rests on.
public class KeysAndSaveTest {

    // The poll lock keeps the game loop from polling between the steps.
    @Test
    public void pressIsHitOncePollAndHeldUntilItsRelease() {
        GameCanvas game = Phone.start();
        synchronized (game) {
            game.keyPressed(Canvas.KEY_NUM5);
            game.pollKeys();
            assertEquals(16, game.inputBits);
            assertEquals(16, game.keysHeld);
            game.pollKeys();
            assertEquals(0, game.inputBits);
            assertEquals(16, game.keysHeld);
            // the release is applied after the copy, so the held bit ends one poll later
            game.keyReleased(Canvas.KEY_NUM5);
            game.pollKeys();
            assertEquals(16, game.keysHeld);
            game.pollKeys();
            assertEquals(0, game.keysHeld);

            // a tap between two polls still shows once
            game.keyPressed(-4);
            game.keyReleased(-4);
            game.pollKeys();
            assertEquals(0x1000000, game.inputBits);
            assertEquals(0x1000000, game.keysHeld);
            game.pollKeys();
            assertEquals(0, game.keysHeld);

            // opposite directions held together cancel; keys the game does not map are ignored
            game.keyPressed(Canvas.KEY_NUM4);
            game.keyPressed(Canvas.KEY_NUM6);
            game.keyPressed(Canvas.KEY_POUND);
            game.pollKeys();
            assertEquals(0, game.keysHeld);
            assertEquals(12, game.inputBits);
            game.keyReleased(Canvas.KEY_NUM4);
            game.keyReleased(Canvas.KEY_NUM6);
            game.pollKeys();
            game.pollKeys();
        }
    }

    @Test
    public void saveRecordKeepsSettingsAndChecksItsSignature() {
        GameCanvas game = Phone.start();
        game.resetSaveData();
        byte[] stored = new byte[88];
        assertTrue(game.loadRecord("S", stored));
        // sound and vibration on, three laps, the first track's default best time 848
        assertEquals(1, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals(3, stored[2]);
        assertEquals(848, (stored[5] & 255) | (stored[6] & 255) << 8);
        assertTrue(game.isSaveDataValid());

        // only the first 78 bytes are stored: the per-run bytes from 78 on are not
        game.saveData[80] = 5;
        game.saveRecord("S", game.saveData, 78);
        stored = new byte[88];
        game.loadRecord("S", stored);
        assertEquals(0, stored[80]);
        game.saveData[80] = 0;

        byte signature = game.saveData[75];
        game.saveData[75] = 0;
        assertFalse(game.isSaveDataValid());
        game.saveData[75] = signature;
        assertFalse(game.loadRecord("missing", stored));
    }
}
