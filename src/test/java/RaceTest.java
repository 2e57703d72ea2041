import static org.junit.Assert.*;

import org.junit.Test;

// A race started from the menus: the countdown, the road, the pause dialog.
public class RaceTest {

    @Test
    public void aRaceStartsFromTheTrackScreenCountsDownAndDrives() {
        GameCanvas game = Phone.startInMainMenu();
        Phone.startSingleRace();
        assertEquals(0, game.gameMode);
        assertNotNull(game.roadImage);
        // the player starts last on the grid, behind the seven others
        assertEquals(10 << 8, game.carState[128]);
        assertEquals(136 << 8, game.carState[108 + 2]);
        // the countdown shows the start straight with its posts, and the cars on the grid ahead
        assertEquals(3, game.curveTable2[(game.bufferPosition >> 8) + game.gridColOffsets[0]][2]);
        assertTrue(game.leftEdgeA > 0);
        assertTrue(game.nearIndex > 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return GameCanvas.instance.countdownTicks >= 2;
            }
        });
        assertEquals(0, game.gameMode);
        // the countdown beeps, and its last step queues the start sound
        assertEquals(2, game.cursorY);
        Phone.waitForMode(1);
        Phone.frames(1);
        assertEquals(3, game.cursorY);
        game.keyPressed(Phone.FIRE);
        Phone.frames(20);
        game.keyReleased(Phone.FIRE);
        assertTrue(game.carState[128] > 10 << 8);
        assertTrue(game.carState[141] > 0);
        assertTrue(game.bufferPosition > 0);
    }

    @Test
    public void pauseOffersContinueAndQuitBackToTheMenus() {
        GameCanvas game = Phone.startInMainMenu();
        Phone.startSingleRace();
        Phone.waitForMode(1);
        Phone.tap(Phone.BACK);
        assertTrue(game.pauseDialogOpen);
        int clock = game.bufferMax;
        Phone.frames(5);
        assertEquals(clock, game.bufferMax);
        Phone.tap(Phone.FIRE);
        assertFalse(game.pauseDialogOpen);

        // the phone resuming the game after pausing it pauses the race, and the game stays shown
        game.midlet.pauseApp();
        game.midlet.startApp();
        assertTrue(game.pauseDialogOpen);
        Phone.frames(5);
        assertFalse(game.hidden);
        Phone.tap(Phone.FIRE);
        assertFalse(game.pauseDialogOpen);

        // hiding the canvas pauses too; 8 then 5 quits
        game.hideNotify();
        game.showNotify();
        assertTrue(game.pauseDialogOpen);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(1);
        assertEquals(1, game.saveData[81]);
        assertEquals(0, game.menuID);
        assertNull(game.gridB);
    }
}
