import static org.junit.Assert.*;

import org.junit.Test;

// The rules under the race start: track segments, grid, the road ring and the track path.
public class RaceRulesTest {

    @Test
    public void theStartBuildsSegmentsFromThePathAndPlacesTheGrid() {
        GameCanvas game = Phone.startInMainMenu();
        game.saveData[4] = 3;
        Phone.startSingleRace();
        int[] path = game.gridValues[0];
        int rows = 0;
        for (int i = 0; i < game.segmentCount; i++) {
            rows += (path[i * 3] >> 8) & 0xfff;
            assertEquals(rows << 8, game.segmentTable[i * 4 + 1]);
        }
        assertEquals((path.length / 3 - 1), game.segmentCount);
        assertEquals(3, (path[path.length - 3] >> 20) & 15);
        assertEquals(rows, game.trackLength);
        // grid place 3 is the third mark from the line, on the left; the others fill the rest
        assertEquals(10 + 5 * 126 << 8, game.carState[128]);
        assertTrue(game.carState[126] < 0);
        assertEquals(892 << 8, game.carState[2]);
        assertEquals(766 << 8, game.carState[18 + 2]);
        assertEquals(514 << 8, game.carState[36 + 2]);
        assertEquals(0, game.carState[126 + 6]);
        assertEquals(3, game.carState[36 + 6]);
    }

    @Test
    public void theRoadRingFillsOnTheFirstFrameAndThePathWrapsAtItsEndRecord() {
        GameCanvas game = Phone.startInMainMenu();
        Phone.startSingleRace();
        Phone.waitForMode(1);
        Phone.frames(3);
        Phone.tap(Phone.BACK);
        assertTrue(game.pauseDialogOpen);
        int start = 10;
        // the whole ring holds the start straight, written from record 0
        assertFalse(game.fadingOut);
        for (int row = 0; row < 504; row++) {
            assertEquals(3, game.curveTable2[row][2]);
        }
        assertEquals(start + 504 + (game.bufferPosition >> 8), game.jumpTimer);

        // past the end record the path starts again at record 0
        game.pathColumn = game.gridValues[0].length - 3;
        game.fireOn = false;
        Phone.tap(Phone.FIRE);
        Phone.frames(2);
        assertEquals(0, game.pathRow);
        assertEquals(3, game.pathColumn);
    }
}
