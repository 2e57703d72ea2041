import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * carState packs 18 ints per car: offsets 0 to 108 are the other cars and 126 is the player, so
 * eight slots in all.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    int gameMode;

    final void updatePlayer()
    {
        int finalFlags;
        if (((finalFlags = this.keyFlags) & 0x60) == 0x60)
        {
            // both direction bits set at once cancel each other
            finalFlags &= ~0x60;
        }
        if ((finalFlags & 0x20) != 0)
        {
            // 0x20 adds bits 0x10, 0x04 and 0x02, and 0x40 adds 0x10, 0x08 and 0x02.
            finalFlags |= 0x16;
        }
        if ((finalFlags & 0x40) != 0)
        {
            finalFlags |= 0x1a;
        }
        if (gameMode == 3)
        {
            // In mode 3 the player's keys are ignored and the player slot is steered like the
            // other cars.
            finalFlags = computeFlags(126);
            if (carState[(126 + 0)] < -8840)
            {
                finalFlags |= 0x08;
            }
            if (carState[(126 + 0)] > 8840)
            {
                finalFlags |= 0x04;
            }
            if (isOpen && dialogType == 2)
            {
                if (instance.saveData[78] != 3)
                {
                    // Steps only the seven other cars (offsets 0 to 108), 170 units per pass,
                    // until bonusCount reaches 8.
                    while (bonusCount < 8)
                    {
                        for (int m = 0; m < 126; m += 18)
                        {
                            carState[m + 12] = computeFlags(m);
                            updateCar(m, carState[m + 12]);
                        }
                        markId += 170;
                        // Odometer digits: [0] counts in 256ths of digit [1], [2] rolls over at
                        // 10, [3] at 6, [4] at 10. For example, 2500 + 170 = 2670 becomes 110 and
                        // carries one into [2].
                        currentLapTimes[0] += 170;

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
                                        // At overflow the counter holds at its largest value, 9 5
                                        // 9 9, instead of wrapping to zero.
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

                gameMode = 6;
                startTimer(3000);
                // Whatever generateSlots returns decides between mode 5 and mode 6.
                if (instance.saveData[78] == 3)
                {
                    if (generateSlots(carState[143], true))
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
                    if (generateSlots(0, false))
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

        int previousState = carState[(126 + 8)];
        if ((finalFlags & 0x12) == 0)
        {
            throttle = 0;
            fallY = 0;
        }
        else
        {
            throttle = 1;
            fallY++;
            // fallY counts frames with throttle held. After 11 frames above speed 157696, when
            // both values are idle, two adjacent table entries are handed out in random order.
            // pick ^ 1 makes sure the two differ.
            if (fallY >= 11 && carState[(126 + 15)] > 157696 && flashA == -1 && dropTimer == -1)
            {
                int pick = random.nextInt() & 0x01;
                flashA = lookupTable[(bankOffsets[1] & 0xfff) + 0] + pick;
                dropTimer = lookupTable[(bankOffsets[1] & 0xfff) + 0] + (pick ^ 0x01);
            }
        }

        // The 0x12 bits stay forced while either value is not -1.
        if (flashA != -1 || dropTimer != -1)
        {
            finalFlags |= 0x12;

        }

        int p;
        // The low nibble of slot word 7 is a countdown. Each frame takes one off it and forces
        // 0x02 until it reaches zero.
        if ((p = (carState[(126 + 7)] & 0x000f)) > 0)
        {
            carState[(126 + 7)] &= ~0x000f;
            carState[(126 + 7)] |= (p - 1);
            finalFlags |= 0x02;
        }
        updateCar(126, finalFlags);
        // moveDelay grows by ampStep each time slot word 8 changes, and stops at 320.
        if (carState[(126 + 8)] != previousState)
        {
            moveDelay += ampStep;
            if (moveDelay > 320)
            {
                moveDelay = 320;
            }
        }

        int delta = carState[(126 + 2)] - carState[(126 + 5)];

        carState[(126 + 1)] = curveTable2[trackPos >> 8][0] << 8;
        // Wraps only from above, so a negative cameraOffset is left as it is.
        cameraOffset += delta * 104 >> 8;
        while (cameraOffset >= 64 * 8)
        {
            cameraOffset -= 512;
        }
        int originFlags = powerupType;
        powerupType = gridB[trackPos >> 8][1];
        // Shift binds weaker than minus, so this is (originFlags - powerupType) >> 8.
        flashC += originFlags - powerupType >> 8;
        // curves push the player sideways, scaled by speed
        if (gameMode != 3 && (originFlags - powerupType) != 0 && powerupType != 0)
        {
            if ((p = gridB[trackPos >> 8][0]) != 0)
            {
                if ((originFlags - powerupType) < 0)
                {
                    p = -p;
                }
                p = (((p) * 128) >> 8);
                // Example: p = 256 halves to 128. At speed 256000 the factor is 80000, giving
                // 40000. moveDelay 320 raises it to 50000, and ampScale 256 leaves it at 50000.
                delta = (p * (carState[(126 + 15)] * 80 >> 8)) >> 8;
                delta = (((((delta) * (moveDelay)))) >> 8);
                delta = (((((delta) * (ampScale)))) >> 8);
                carState[(126 + 0)] -= delta;
                // The clamp applies only on the side the push moves toward.
                if ((originFlags - powerupType) < 0)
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

    int[] slotIds;

    // links each car to the nearest car ahead and behind it
    final void linkNeighbors()
    {
        int k, d, i, p, bestI;
        // bannerColor stays at MAX_VALUE unless computeFlags finds the player directly ahead of
        // some car.
        bannerColor = Integer.MAX_VALUE;
        int originCam = carState[(126 + 2)];
        if (instance.saveData[78] != 0 && instance.saveData[78] != 3 && gameMode != 0)
        {
            // The player is counted 18144 units back for the neighbour search only, then restored.
            carState[(126 + 2)] -= 18144;
            for (p = 0; p < 8; p++)
            {
                k = Integer.MAX_VALUE;
                bestI = 0;

                for (i = 0; i < 8; i++)
                {
                    if (i != p)
                    {
                        if ((d = carState[i * 18 + 2] - carState[p * 18 + 2]) < 0)
                        {
                            // Gaps wrap around the lap, so the car just behind is the farthest
                            // ahead.
                            d += (trackLength << 8);
                        }
                        if (k > d)
                        {
                            k = d;
                            bestI = i;
                        }
                    }
                }
                // The link stores a slot offset, not an index. On a tie the lower index wins. When
                // several cars share one car ahead, the last one written becomes its back link.
                carState[p * 18 + 10] = bestI * 18;
                carState[bestI * 18 + 11] = p * 18;
            }
            carState[(126 + 2)] = originCam;

            // All flags are computed before any car moves, so every car decides from the same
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

    final int computeFlags(int id)
    {
        int flags = 0;
        boolean nextFlag = false;
        int carAhead = carState[(id + 10)];
        int carBehind = carState[(id + 11)];
        int k = 0, m = 0;

        if ((k = carState[(carAhead + 2)] - carState[(id + 2)]) < 0)
        {
            k += (trackLength << 8);
        }
        if ((m = carState[(id + 2)] - carState[(carBehind + 2)]) < 0)
        {
            m += (trackLength << 8);
        }

        if (carAhead == 126 && k < 258048)
        {
            int level;

            // The level comes from the gap to the player. For example, k = 128000 gives 500, and 3
            // * 500 * 1849 >> 20 = 2.
            if ((level = 3 * (k >> 8) * 1849 >> 20) < 0)
            {
                level = 0;
            }
            if (level > 2)
            {
                level = 2;
            }
            // The top byte holds the level and the low 24 bits hold the scaled lateral offset.
            bannerColor = ((-carState[(carAhead + 0)]) + carState[(id + 0)]) * 96 >> 16 & 0xffffff | level << 24;
        }
        int SPEED_LIMIT = 315392;
        int f = carState[id + 9];
        int ps = ((segmentTable[f * 4 + 0] & 0x00f00000) >> 20);
        int pso = ((segmentTable[f * 4 + 0] & 0xff));

        // Looks 193536 units ahead, so a car reacts to the next segment before reaching it.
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
        // The threshold depends on the slot: 2520000 for offset 0, 360000 for offset 108.
        if (carState[id + 3] > ((126 - id) * 20000))
        {
            if (ps != 0x02)
            {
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

            // Applies on one frame in four only.
            if (carBehind == 126 && m > 120960 && m < ((trackLength << 8) >> 1) && (frameIndex & 3) == 0)
            {
                flags = 0x02;
            }

            if (carAhead == 126)
            {
                if (carState[(126 + 15)] > 187264)
                {
                    // Holds the car to about 96% of the player's speed, since 245/256 ≈ 0.957.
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

        // The lateral position is kept within ±72064 after the flags are set.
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

    boolean isOpen;

    public static GameCanvas instance = null;

    int trackLength;

    int ampStep, ampScale;

    int[] carState;

    int bonusCount, currentRank,
                   flashC, flashA;

    int cameraOffset,
                   moveDelay;

    int frameIndex;

    int powerupType;

    int[][] gridB;

    int fallY, dropTimer;

    short[] lookupTable;

    int[] bankOffsets;

    int[] currentLapTimes;

    byte dialogType;

    int volume;

    int downTimer;

    int focusIndex;

    int throttle;

    int markId;

    int trackPos;

    int keyFlags;

    int[][] curveTable2;

    String[] mimeTypes = { "audio/amr", "audio/wav", "audio/midi" };

    int[] segmentTable;

    int segmentCount;

    Random random;

    byte[] saveData = new byte[88];

    int finalLap,
        bannerColor;
    int[] frames;
    int[] stepPattern =
    {2, 0, 2,
         0, 2,
         0, 2, 0, 2, 0, -1, 0
    };
}
