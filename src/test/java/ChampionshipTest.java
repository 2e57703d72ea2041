import static org.junit.Assert.*;

import org.junit.Test;

// Races driven to the finish: a single race, and a championship's qualifying lap and race.
public class ChampionshipTest {

    // Drives the player with 5 held, most of the way round in one go: the lap is timed from the
    // line, so a few seconds of it pass before the finish.
    static void driveToTheFinish(final GameCanvas game) {
        Phone.waitForMode(1);
        game.keyPressed(Phone.FIRE);
        Phone.frames(10);
        int lap = game.trackLength << 8;
        game.carState[126 + 3] = (GameCanvas.LAP_LINE << 8) + (game.saveData[87] - 1) * lap + 1;
        Phone.frames(20);
        game.carState[126 + 3] += lap - (game.carState[126 + 15] >> 7) * 20;
        Phone.waitForMode(3);
        game.keyReleased(Phone.FIRE);
    }

    static void waitForTheMenus(final GameCanvas game) {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                if (game.gameMode == 5) {
                    Phone.tap(Phone.FIRE);
                }
                if (game.gameMode == 6 && game.saveData[78] == 2) {
                    Phone.tap(Phone.FIRE);
                }
                // after a race the menu waits for a select key before it shows
                if (game.gameState == 1 && !game.menuActive) {
                    Phone.tap(Phone.FIRE);
                }
                return game.gameState == 1 && game.menuActive;
            }
        });
    }

    @Test
    public void aSingleRaceEndsWithStandingsAndANewBestTime() {
        GameCanvas game = Phone.startInMainMenu();
        game.saveData[2] = 1;
        Phone.startSingleRace();
        driveToTheFinish(game);
        Phone.waitForMode(5);
        waitForTheMenus(game);
        // the player won: first in the standings, grid place 1 for the next race
        assertEquals(0, game.standings[0]);
        assertEquals(1, game.saveData[4]);
        assertEquals(2, game.saveData[81]);
        byte[] stored = new byte[88];
        game.loadRecord("S", stored);
        int best = (stored[5] & 255) | (stored[6] & 255) << 8;
        assertTrue(best > 0 && best < 848);
        assertEquals(0, game.menuID);
    }

    @Test
    public void aChampionshipQualifiesRacesGivesPointsAndEnds() {
        GameCanvas game = Phone.startInMainMenu();
        game.saveData[2] = 1;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(8, game.menuID);
        Phone.tap(Phone.FIRE);
        assertEquals(0x0e, game.menuID);
        Phone.tap(Phone.FIRE);
        // the qualifying lap: alone on the track
        Phone.waitForState(2);
        assertEquals(3, game.saveData[78]);
        assertEquals(-1, game.carState[2]);
        driveToTheFinish(game);
        waitForTheMenus(game);
        assertEquals(8, game.menuID);
        assertEquals(1, game.saveData[68]);
        assertEquals(1, game.saveData[72]);

        // the race from the qualifying place: the last of the championship's tracks
        game.saveData[63] = 8;
        Phone.tap(Phone.FIRE);
        Phone.waitForState(2);
        assertEquals(2, game.saveData[78]);
        assertEquals(8, game.saveData[79]);
        assertEquals(892 << 8, game.carState[128]);
        driveToTheFinish(game);
        waitForTheMenus(game);
        assertEquals(10, game.saveData[45]);
        // all nine tracks run: the championship is over and won
        assertEquals(9, game.menuID);
        assertEquals(0, game.saveData[63]);
        Phone.tap(Phone.FIRE);
        assertEquals(0x11, game.menuID);
        Phone.tap(Phone.FIRE);
        assertEquals(8, game.menuID);
    }
}
