/*
 * Tests the per-car update rules on a race that pausedRace starts and pauses, so the game loop
 * leaves carState alone and each test can call updateCar and buildStandings directly. Each car
 * owns 18 ints of carState, and the player's block starts at 126. Positions are kept in 1/256ths,
 * and the key bits passed in are 0x10 for accelerate (the 5 key), 0x02 for brake and 0x08 for
 * steer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules under the cars, tried on a paused race, where the game loop moves nothing.
public class CarRulesTest {

    /**
     * Writes the lap count before the race starts, then waits for mode 1 so BACK opens the pause
     * dialog rather than acting during the countdown.
     */
    static GameCanvas pausedRace(int laps) {
        GameCanvas game = Phone.startInMainMenu();
        game.saveData[2] = (byte) laps;
        Phone.startSingleRace();
        Phone.waitForMode(1);
        Phone.tap(Phone.BACK);
        assertTrue(game.pauseDialogOpen);
        return game;
    }

    @Test
    public void speedRisesToTheCapFallsWithTheBrakeAndACutStartsTheBrakingCountDown() {
        GameCanvas game = pausedRace(3);
        int[] car = game.carState;
        game.updateCar(126, 0x10);
        assertTrue(car[126 + 15] > 0);
        for (int i = 0; i < 400; i++) {
            game.updateCar(126, 0x10);
        }
        // Four hundred accelerating calls are enough for the speed to reach the cap and stay
        // there.
        assertEquals(GameCanvas.TOP_SPEED, car[126 + 15]);
        game.updateCar(126, 0x02);
        // A brake call takes 6000 off the speed, and the coasting call after it takes another
        // 1000, giving TOP_SPEED - 7000.
        assertEquals(GameCanvas.TOP_SPEED - 6000, car[126 + 15]);
        // without 0x10 the player coasts; the other cars drive on
        game.updateCar(126, 0);
        assertEquals(GameCanvas.TOP_SPEED - 7000, car[126 + 15]);
        game.updateCar(0, 0);
        assertTrue(car[0 + 15] > 0);

        // a collision lowers the cap: the speed drops to it and the brake count-down starts
        car[126 + 16] = 98560;
        game.updateCar(126, 0x10);
        assertEquals(car[126 + 16], car[126 + 15]);
        assertTrue(car[126 + 16] < GameCanvas.TOP_SPEED / 2);
        assertEquals(8, car[126 + 7] & 15);

        // steering moves the car sideways with its speed, and off the road it slows down
        int x = car[126 + 0];
        game.updateCar(126, 0x18);
        assertTrue(car[126 + 0] > x);
        // Places the car far to the side at 200000 speed, which the test treats as off the road,
        // so the next call must slow it.
        car[126 + 0] = 120000;
        car[126 + 13] = 0;
        car[126 + 15] = 200000;
        car[126 + 16] = GameCanvas.TOP_SPEED;
        game.updateCar(126, 0x12);
        assertTrue(car[126 + 15] < 200000);
    }

    @Test
    public void lapsCountFromTheLineAndTheTrackPositionWraps() {
        GameCanvas game = pausedRace(1);
        int[] car = game.carState;
        // Shifts trackLength by 8 so one lap matches the car's position units.
        int lap = game.trackLength << 8;
        car[15] = 200 << 8;
        car[2] = lap - 10;
        car[3] = (GameCanvas.LAP_LINE << 8) - 10;
        car[9] = game.segmentCount - 1;
        game.updateCar(0, 0);
        // over the line for the first time: still the first lap
        assertEquals(0, car[8]);
        assertTrue(car[2] >= 0 && car[2] < 1000);
        // Field 5 trails the position by speed >> 7, here 200 << 8 >> 7 = 400.
        assertEquals(car[2] - (car[15] >> 7), car[5]);
        assertEquals(0, car[9]);

        car[3] = (GameCanvas.LAP_LINE << 8) + lap - 10;
        int bonus = game.bonusCount;
        game.updateCar(0, 0);
        assertEquals(1, car[8]);
        // The parsing is (bufferMax - startTime) >> 8, and the bonus is counted once per crossing.
        assertEquals(game.bufferMax - (int) game.startTime >> 8, car[17]);
        assertEquals(bonus + 1, game.bonusCount);
        game.updateCar(0, 0);
        assertEquals(bonus + 1, game.bonusCount);
    }

    @Test
    public void thePlayersLastLapAndFinishChangeTheRacePhase() {
        GameCanvas game = pausedRace(2);
        int[] car = game.carState;
        int lap = game.trackLength << 8;
        car[126 + 3] = (GameCanvas.LAP_LINE << 8) + lap - 1;
        // The four lap-time digits combine as 1*600 + 1*100 + 2*10 + 4 = 724. The next set gives
        // 5*100 + 9*10 + 9 = 599.
        game.currentLapTimes = new int[] {0, 4, 2, 1, 1};
        game.updateCar(126, 0x10);
        assertEquals(2, game.gameMode);
        assertEquals(1, car[126 + 8]);
        assertEquals(600 + 100 + 20 + 4, game.raceTime);
        assertTrue(game.inputDown);
        assertTrue(game.dialogOpen);

        car[126 + 3] = (GameCanvas.LAP_LINE << 8) + 2 * lap - 1;
        game.currentLapTimes = new int[] {0, 9, 9, 5, 0};
        game.updateCar(126, 0x10);
        assertEquals(3, game.gameMode);
        assertEquals(599, game.raceTime);
        assertTrue(car[126 + 17] < Integer.MAX_VALUE);
    }

    @Test
    public void standingsRankFinishTimesGivePointsAndKeepTheRecord() {
        GameCanvas game = pausedRace(3);
        int[] car = game.carState;
        int[] times = {500, 400, 400, 700, 800, 900, 1000, 450};
        for (int slot = 0; slot < 8; slot++) {
            car[slot * 18 + 17] = times[slot];
        }
        // Mode 2 is the championship race, in which points go into bytes 45 onward.
        game.saveData[78] = 2;
        game.raceTime = 300;
        assertTrue(game.buildStandings(0, false));
        // ties go to the car in the lower slot; the others are gaps to the winner
        assertEquals(2, game.standings[0]);
        assertEquals(400, game.standings[1]);
        assertEquals(3, game.standings[2]);
        assertEquals(0, game.standings[3]);
        assertEquals(0, game.standings[4]);
        assertEquals(50, game.standings[5]);
        assertEquals(1, game.standings[6]);
        assertEquals(10, game.saveData[45 + 2]);
        assertEquals(8, game.saveData[45 + 3]);
        assertEquals(6, game.saveData[45 + 0]);
        // The best time is stored low byte first in bytes 5 and 6.
        assertEquals(300, (game.saveData[5] & 255) | (game.saveData[6] & 255) << 8);

        game.raceTime = 400;
        // A slower time of 400 is no new record, so the call returns false and bestTime stays at
        // 300.
        assertFalse(game.buildStandings(0, false));
        assertEquals(300, game.bestTime);
    }
}
