import static org.junit.Assert.*;

import org.junit.Test;

// The intro and the data-driven menus, driven by keys as a player does.
public class MenusTest {

    @Test
    public void introLeadsToTheFirstStartQuestionOnlyOnce() {
        GameCanvas game = Phone.start();
        assertEquals(3, game.gameState);
        Phone.leaveIntro();
        assertEquals(0x18, game.menuID);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        // "No" switches the sound off and the question is answered for good
        assertEquals(0, game.menuID);
        assertEquals(0, game.saveData[0]);
        assertEquals(1, game.saveData[77]);

        game = Phone.restart();
        Phone.leaveIntro();
        assertEquals(0, game.menuID);
        assertEquals(0, game.saveData[0]);
    }

    @Test
    public void selectOpensAMenuAndBackReturnsToTheRememberedItem() {
        GameCanvas game = Phone.startInMainMenu();
        Phone.tap(Phone.DOWN);
        assertEquals(1, game.selectedItem);
        Phone.tap(Phone.SELECT);
        // the single race goes to the track screen, where 4 and 6 choose the track
        assertEquals(8, game.menuID);
        assertEquals(4, game.menuAction);
        assertEquals(1, game.saveData[78]);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, game.saveData[80]);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        assertEquals(8, game.saveData[80]);
        Phone.tap(Phone.BACK);
        assertEquals(0, game.menuID);
        assertEquals(0, game.menuDepth);
        assertEquals(1, game.selectedItem);
        // the selection wraps round from the first item to the last
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        assertEquals(4, game.selectedItem);
    }

    @Test
    public void anOptionSetInTheMenuIsStillSetAfterARestart() {
        GameCanvas game = Phone.startInMainMenu();
        Phone.tap(Phone.FIRE);
        assertEquals(2, game.menuID);
        assertEquals(" On", game.textStrings[1]);
        Phone.tap(Phone.FIRE);
        assertEquals(0, game.saveData[0]);
        assertEquals(" Off", game.textStrings[1]);
        // laps: 2 moves two rows, to the label of the next option
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(4, game.selectedItem);
        for (int laps = 4; laps <= 6; laps++) {
            Phone.tap(Phone.FIRE);
            assertEquals(laps > 5 ? 1 : laps, game.saveData[2]);
        }
        assertEquals(" 1", game.textStrings[5]);

        game = Phone.restart();
        Phone.leaveIntro();
        Phone.tap(Phone.FIRE);
        assertEquals(" Off", game.textStrings[1]);
        assertEquals(" 1", game.textStrings[5]);
    }

    @Test
    public void resettingTheRecordsFromTheOptionsRestoresTheBestTimes() {
        GameCanvas game = Phone.startInMainMenu();
        game.saveData[5] = 1;
        game.saveData[6] = 0;
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.UP);
        assertEquals(6, game.selectedItem);
        Phone.tap(Phone.FIRE);
        assertEquals(7, game.menuID);
        assertEquals(2, game.menuDepth);
        // "No" is preselected and leaves the times alone
        Phone.tap(Phone.FIRE);
        assertEquals(2, game.menuID);
        assertEquals(1, game.menuDepth);
        assertEquals(1, game.saveData[5]);
        assertEquals(6, game.selectedItem);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(2, game.menuID);
        byte[] stored = new byte[88];
        game.loadRecord("S", stored);
        assertEquals(848, (stored[5] & 255) | (stored[6] & 255) << 8);
    }

    @Test
    public void helpScrollsAndTheChampionshipTrackScreenGoesBackToTheTop() {
        GameCanvas game = Phone.startInMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(1, game.menuAction);
        assertTrue(game.fieldCount > 10);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(-2, game.titleYOffset);
        Phone.tap(Phone.UP);
        assertEquals(-1, game.titleYOffset);
        Phone.tap(Phone.FIRE);
        assertEquals(0, game.menuID);

        // from a championship's track screen, back empties the back stack
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(8, game.menuID);
        assertEquals(1, game.saveData[86]);
        Phone.tap(Phone.BACK);
        assertEquals(0, game.menuID);
        assertEquals(0, game.menuDepth);
        assertEquals(2, game.selectedItem);
    }

    @Test
    public void backInTheMainMenuOrTheHostLeavesTheGame() {
        final GameCanvas game = Phone.startInMainMenu();
        Phone.tap(Phone.BACK);
        assertTrue(game.quitRequested);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return !Phone.gameThreadRuns() && game.midlet.canvas == null;
            }
        });
        // The host destroying the MIDlet hides the canvas, and the game thread still ends. The
        // interrupts end serviceRepaints on the gone display, as MicroEmulator's thread
        // terminator does 5 s after the destroy.
        Phone.startInMainMenu().midlet.destroyApp(true);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                Thread gameThread = Phone.gameThread();
                if (gameThread != null) {
                    gameThread.interrupt();
                }
                return gameThread == null;
            }
        });
    }
}
