import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    int[] stepPattern = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};
    String[] resourcePaths = {"/25", "/11", "/21", "/23", "/22", ""};
    int previousSound = -1;
    int cursor;
    int[] blockTable;
    String[] imagePaths = {"/10", "/8", "/3", "/4", "/13"};
    int[] frames;
    int clipY;
    int clipHeight;
    short[] levelLimits;
    short[] lookupTable;
    short[] charWidths2;
    short[] frameHeights;
    short[] charSpacing;
    short[] frameOffsetsY;
    int comboIndex;
    int[] levelIds = {3, 4, 5, 6, 7, 8, 9, 10};
    int[] layoutValues;
    byte[] audioBuffer;
    Image inputImage;
    Image buttonImage;
    Image footerImage;
    int bottomBarHeight;
    int footerHeight;
    int active2;
    int[] carState;
    int cellHeight;
    int boardX;
    int boardY;
    int flashA;
    int dropTimer;
    int dropSpeed;
    int fallX;
    int dirX;
    int dirY;
    int activeCount;
    int[] activeEntries;
    /**
     * Five (left, right) pairs of lateral offsets, one per line type.
     */
    int[] angleTable = {-86016, -45056, 45056, 86016, -131072, -130048, 131072, 132096, -131072, 131072};
    int[] colorTable;
    boolean colorDirty;
    int colorIndex;
    int paletteIndex;
    int bannerColor;
    int[] obstacleData;
    int leftEdgeA;
    int leftEdgeB;
    int leftScanIndex;
    int mapCols;
    int[] sideBuffer;
    int nearIndex;
    int[] edgeBuffer;
    int bulletX;
    int bulletY;
    Image explosionImage;
    Image bannerImage2;
    int bannerWidth;
    Image endImage;
    int enemyIndex;
    int enemyTimer;
    int enemySpeed;
    int enemyShots;
    int[] enemyTypes;
    int bufferPosition;
    int powerupType;
    int curveAcc;
    int farTop;
    int nearTop;
    int curveFactor;
    int[][] curveTable2;
    int[][] gridB;
    int[] curveTable;
    int[] gridColOffsets;
    int[] bgTable;
    int[][] gridCells;
    int gridWidth;
    int altPatch;
    byte[] dataBytesA;
    byte[] dataBytesB;
    int[] bankOffsets;
    int hitX = 0;
    int hitLane = 0;
    int hitWidth = 0;
    int fontId;
    int gameMode;
    int loadSlot;
    int countdownTotal;
    int countdownTicks;
    int[] currentLapTimes;
    int[] dataB;
    int[] bestRunTimes;
    String playerName;
    String messageText;
    int trackLength;
    Image titleImage;
    byte dialogType;
    boolean dialogOpen;
    boolean dialogClosing;
    int dialogTimer;
    boolean finished;
    boolean autoPilot;
    boolean actionSent;
    boolean inputDown = false;
    String labelYes;
    String labelNo;
    String labelOk;
    int option1Width;
    int option2Width;
    int option3Width;
    /**
     * Three banks of 8 poses. Values index lookupTable relative to bank 2, and 8 marks a pose
     * shared by all banks.
     */
    int[] charWidths = {17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
    int cursorPos;
    // Shared instance used for save data and frame lookups.
    public static GameCanvas instance = null;
    volatile boolean needsFullPaint;
    boolean active;
    /**
     * saveData indices used here: 0 (vibration while 0), 54-61 (ranks), 78 (mode) and 87 (lap
     * count).
     */
    byte[] saveData = new byte[88];

    /**
     * Paints nothing until autoPilot is set. Everything assumes a fixed 132 x 176 screen.
     */
    final void drawScreen(Graphics graphics) {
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
                if (!dialogClosing || needsFullPaint) {
                    // The road area lies between the footer strip at the top and the bottom bar.
                    graphics.setClip(0, footerHeight, 132, 176 - bottomBarHeight - footerHeight);
                    setClipBounds(0, footerHeight, 132, 176 - bottomBarHeight - footerHeight);
                    // Rows run from 35, the farthest, down to 0, using gridColOffsets[0..35].
                    int row = 35;
                    int lineCountdown = 0;
                    int bankB = bulletX - 1;
                    int bankA = bulletY - 1;
                    int stepAccum = 0;
                    int rowOffset = 0;
                    // steer is carState[126] in 16.16 scaled by 55. Example: 65536 gives 55
                    // pixels.
                    int steer = carState[126] * 55 >> 16;
                    int scroll = bufferPosition >> 8;
                    int column = 0;
                    int prevX = 0;
                    int slope = 0;
                    int offsetX = 0;
                    int depth = 128;
                    int farCell;
                    // The track grid is a 504-cell ring and scroll is bufferPosition in 8.8 fixed
                    // point. A single subtraction is enough only while scroll + offset stays below
                    // 1008. Example: scroll 500 + offset 10 = 510, which maps to cell 6.
                    if ((farCell = scroll + gridColOffsets[35]) >= 504) {
                        farCell -= 504;
                    }
                    int nearCell;
                    if ((nearCell = scroll + gridColOffsets[0]) >= 504) {
                        nearCell -= 504;
                    }
                    int screenY = enemyIndex - (curveTable2[farCell][0] - curveTable2[nearCell][0] + 36);
                    // carState[127] is an 8.8 offset that moves both backdrop strips together.
                    farTop = enemyIndex - 36 - (bannerImage2.getHeight() - 6) + (carState[127] >> 8);
                    nearTop = enemyIndex - 36 - endImage.getHeight() + (carState[127] >> 8);
                    // Backdrop scrolls with the track curve and the car's steering
                    int backgroundX = (-curveAcc * 128 >> 8) + (-((bannerWidth >> 1) - 66) + (-steer * curveTable[0] >> 8));
                    // Subtracts whole multiples of 128, counted by curveFactor as a 16.16 factor.
                    // Example: backgroundX 300 with curveFactor 512 gives 300*512>>16 = 2, so left
                    // = 300 - 256 = 44.
                    int backgroundLeft = backgroundX - (backgroundX * curveFactor >> 16) * 128;
                    graphics.drawImage(endImage, backgroundLeft, nearTop, 0);
                    graphics.drawImage(bannerImage2, backgroundLeft, farTop, 0);
                    // Three copies of each backdrop strip are drawn so the 132-pixel width stays
                    // covered. When left < 0 the extra copies go to the right; otherwise one goes
                    // to each side.
                    if (backgroundLeft < 0) {
                        graphics.drawImage(endImage, backgroundLeft + bannerWidth, nearTop, 0);
                        graphics.drawImage(endImage, backgroundLeft + (bannerWidth << 1), nearTop, 0);
                        graphics.drawImage(bannerImage2, backgroundLeft + bannerWidth, farTop, 0);
                        graphics.drawImage(bannerImage2, backgroundLeft + (bannerWidth << 1), farTop, 0);
                    } else {
                        graphics.drawImage(endImage, backgroundLeft + bannerWidth, nearTop, 0);
                        graphics.drawImage(endImage, backgroundLeft - bannerWidth, nearTop, 0);
                        graphics.drawImage(bannerImage2, backgroundLeft + bannerWidth, farTop, 0);
                        graphics.drawImage(bannerImage2, backgroundLeft - bannerWidth, farTop, 0);
                    }
                    if (nearTop >= 0) {
                        graphics.setColor(enemySpeed);
                        graphics.fillRect(0, 0, 132, nearTop);
                    }
                    graphics.setColor(enemyTimer);
                    int groundTop;
                    // The ground fill starts at whichever is higher on screen: the bottom of the
                    // far strip (its height less 6) or the first road row.
                    if (farTop + (bannerImage2.getHeight() - 6) > screenY) {
                        groundTop = screenY;
                    } else {
                        groundTop = farTop + (bannerImage2.getHeight() - 6);
                    }
                    if (groundTop >= 0 && enemyIndex - groundTop >= 0) {
                        graphics.fillRect(0, groundTop, 132, enemyIndex - groundTop);
                    }
                    int tilt = this.powerupType;
                    // Horizontal offset of each road row from the accumulated curve angles
                    for (; column <= 35; column++) {
                        int cell;
                        if ((cell = scroll + gridColOffsets[column]) >= 504) {
                            cell -= 504;
                        }
                        int angle = gridB[cell][1] - tilt >> 8;
                        int lastX = prevX;
                        prevX = gridB[cell][0];
                        gridCells[column][1] = gridB[cell][1];
                        // blockTable is indexed modulo 1024 through & 0x3ff. The two lookups are
                        // 256 entries apart, a quarter of the table, and the result is taken down
                        // 8 bits.
                        int cos = blockTable[angle + 256 + 256 & 0x3ff] >> 8;
                        int sin = blockTable[angle + 256 & 0x3ff] >> 8;
                        // bgTable is indexed by the magnitude only, so the sign is put back
                        // afterwards. The index must stay within bgTable's length.
                        int tangent = bgTable[abs(sin)];
                        if (sin < 0) {
                            tangent = -tangent;
                        }
                        slope += cos * (tangent >> 8) >> 8;
                        if (prevX != lastX) {
                            // When the row's base x changes, offsetX is corrected by slope*(lastX
                            // - prevX) >> 12. This keeps gridCells[column][0] continuous across
                            // the change instead of jumping.
                            offsetX += slope * lastX - slope * prevX >> 12;
                        }
                        gridCells[column][0] = (slope * prevX >> 12) + offsetX;
                    }
                    int edgeIndex = nearIndex - 1;
                    int entryIndex = activeCount - 1;
                    int leftEnd;
                    // obstacleData is a ring of 300 ints, 6 per entry (50 entries). Stepping back
                    // by 6 wraps by adding 300, and the scan stops one entry before its start
                    // index.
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
                        int roadX = gridCells[row][0] - 44 + (-steer * curveTable[rowOffset] + 128 >> 8);
                        // stepAccum is 16.16 fixed point: the height step between this cell and
                        // the previous one is shifted up 16 bits. When it is non-negative and
                        // screenY is on screen, one 1-pixel strip is drawn per whole unit, plus
                        // one more.
                        if ((stepAccum += curveTable2[rowCell][0] - curveTable2[prevCell][0] << 16) >= 0 && screenY >= 0) {
                            for (; stepAccum >= 65536; stepAccum -= 65536) {
                                // The one-row clip limits each drawImage to a single scanline.
                                // Shifting the image up by enemyTypes[roadType] and rowOffset
                                // picks which scanline of the strip shows there.
                                graphics.setClip(0, screenY, 132, 1);
                                graphics.drawImage(explosionImage, roadX, screenY - enemyTypes[roadType] - rowOffset, 0);
                                screenY++;
                            }
                            graphics.setClip(0, screenY, 132, 1);
                            graphics.drawImage(explosionImage, roadX, screenY - enemyTypes[roadType] - rowOffset, 0);
                        } else if (stepAccum < 0) {
                            screenY += (stepAccum + 32768 >> 16) - 1;
                            stepAccum = (stepAccum & 0xffff) + 65536;
                        } else {
                            // Rows still above the screen (screenY < 0) are skipped, moving
                            // screenY by the rounded step plus one. The whole unit is taken back
                            // out of stepAccum.
                            screenY += (stepAccum + 32768 >> 16) + 1;
                            stepAccum = (stepAccum & 0xffff) - 65536;
                        }
                        int nearest = 0;
                        int leftDist;
                        // Distances are measured from the car position rounded from 8.8 (+128 >>
                        // 8). A negative result means the object lies past the lap wrap, so
                        // trackLength is added.
                        if ((leftDist = obstacleData[leftPos + 2] - (carState[128] + 128 >> 8)) < 0) {
                            leftDist += trackLength;
                        }
                        // Draws every left-side object whose distance reaches the previous row's
                        // offset, so each object lands on the first row at or beyond it.
                        while (leftEnd != leftPos && leftDist >= gridColOffsets[prevRow]) {
                            int frame = obstacleData[leftPos + 0];
                            int best = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int dist = abs(gridColOffsets[row - k] - leftDist);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            // (depth + 128) >> 8 rounds the 8.8 depth to a whole curveTable index.
                            int scale = depth + nearest * enemyShots + 128 >> 8;
                            if (rowY + nearest < enemyIndex) {
                                // The leading 110 cancels the -44 in roadX, so 66, the screen
                                // centre, is the base. Left objects use -1 times their lateral
                                // offset and right ones +1. frame & 0x7ff keeps the low 11 bits,
                                // and the current bank is added to them.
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
                                    int dist = abs(gridColOffsets[row - k] - rightDist);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            int scale = depth + nearest * enemyShots + 128 >> 8;
                            if (rowY + nearest < enemyIndex) {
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
                        // activeEntries holds (type, distance) pairs, consumed from the last pair
                        // backwards while they reach this row.
                        for (; entryIndex >= 0 && activeEntries[(entryIndex << 1) + 1] >= gridColOffsets[prevRow]; entryIndex--) {
                            int type = activeEntries[(entryIndex << 1) + 0];
                            int best = Integer.MAX_VALUE;
                            for (int k = 0; k < 1; k++) {
                                if (row - k >= 0) {
                                    int dist = abs(gridColOffsets[row - k] - activeEntries[(entryIndex << 1) + 1]);
                                    if (best > dist) {
                                        best = dist;
                                        nearest = k;
                                    }
                                }
                            }
                            if (rowY + nearest < enemyIndex) {
                                int height = 0;
                                // angleTable holds one left/right pair per line type at type*2 and
                                // type*2+1. Example: -86016 * 55 >> 16 = -73 before scaling by
                                // curveTable[rowOffset] >> 8.
                                int left = 110 + roadX + ((angleTable[(type << 1) + 0] * 55 >> 16) * curveTable[rowOffset] >> 8);
                                int right = 110 + roadX + ((angleTable[(type << 1) + 1] * 55 >> 16) * curveTable[rowOffset] >> 8);
                                // Types 0 and 1 give 1-pixel lines, 2 pixels on rows below 18.
                                // Types 2 and 3 are blocks, 64 pixels tall at row 0 (36*384>>8 =
                                // 54, plus 10). Type 4 grows from 1 at row 35 to 3 at row 0.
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
                                // Types other than 2 and 3 are not drawn here. They arm
                                // lineCountdown so the white line in hitX/hitLane/hitWidth is
                                // drawn once on each of the next height rows.
                                if (type != 3 && type != 2) {
                                    if (rowY + nearest >= 0 && right - left >= 0 && height >= 0) {
                                        lineCountdown = height;
                                        hitX = left;
                                        hitLane = nearest;
                                        hitWidth = right - left;
                                    }
                                } else if (rowY + nearest - height >= 0 && right - left + 1 >= 0 && height >= 0) {
                                    // Blocks are clipped from the footer strip down to enemyIndex,
                                    // so they never paint into the bottom bar.
                                    graphics.setClip(0, footerHeight, 132, enemyIndex - footerHeight);
                                    graphics.setColor(1052704);
                                    graphics.fillRect(left, rowY + nearest - height, right - left + 1, height);
                                }
                            }
                        }
                        if (lineCountdown != 0) {
                            graphics.setClip(hitX, rowY + hitLane, hitWidth, 1);
                            graphics.setColor(16777215);
                            graphics.fillRect(hitX, rowY + hitLane, hitWidth, 1);
                            lineCountdown--;
                        }
                        int edgePos;
                        // Entries with a negative position are drawn only once row reaches 1 or 0.
                        // Those are lifted by half their distance and use a larger curveTable
                        // index.
                        for (; edgeIndex >= 0 && ((edgePos = edgeBuffer[(edgeIndex << 1) + 1]) >= gridColOffsets[prevRow]
                                || (edgePos = edgeBuffer[(edgeIndex << 1) + 1]) < 0 && row <= 1); edgeIndex--) {
                            int lateral = sideBuffer[edgeBuffer[(edgeIndex << 1) + 0] + 1];
                            int bank = bankB;
                            int frame;
                            if (bankB < 2) {
                                // Pick the sprite pose from the lateral distance to the player's car
                                int sector = 0;
                                int delta = lateral - carState[126];
                                int distance = abs(delta);
                                int span = 14563;
                                // The first sector is 14563 wide and each later one 29127. The
                                // extra +2 lets boundaries overlap, and distances past 131072 end
                                // the loop. Example: 20000 is outside sector 0 but inside the
                                // next, giving sector 1.
                                for (int start = 0; start < 131072 && (distance < start || distance > start + span + 2); start += span, span = 29127) {
                                    sector++;
                                }
                                // Sectors are capped at 3, and a car on the negative side adds 4.
                                // That gives 8 poses per bank, and pose = sector + bank*8 indexes
                                // the 24-entry charWidths.
                                if (sector >= 4) {
                                    sector = 3;
                                }
                                if (delta < 0) {
                                    sector += 4;
                                }
                                int pose = sector + (bank << 3);
                                frame = lookupTable[((bankOffsets[2] & 0xfff) >> 0) + charWidths[pose]];
                                // A charWidths value of 8 means a pose shared by all banks, so the
                                // bank moves the frame instead (bank 1 uses it unchanged).
                                if (charWidths[pose] == 8) {
                                    frame += bank - 1;
                                }
                            } else {
                                frame = lookupTable[((bankOffsets[2] & 0xfff) >> 0) + 8] + bank - 1;
                            }
                            int lift = 0;
                            int scale;
                            if (edgePos < 0) {
                                nearest = 0;
                                lift = abs(edgePos) >> 1;
                                scale = rowOffset + (abs(edgePos) >> 1);
                            } else {
                                int best = Integer.MAX_VALUE;
                                for (int k = 0; k < 1; k++) {
                                    if (row - k >= 0) {
                                        int dist = abs(gridColOffsets[row - k] - edgePos);
                                        if (best > dist) {
                                            best = dist;
                                            nearest = k;
                                        }
                                    }
                                }
                                scale = depth + nearest * enemyShots + 128 >> 8;
                            }
                            int spriteY;
                            if ((spriteY = lift + (rowY + nearest)) < enemyIndex + 40) {
                                drawFrameSet(graphics, 110 + roadX + ((lateral >> 8) * 55 * curveTable[scale] >> 16), spriteY, frame, 0, null);
                            }
                        }
                        screenY++;
                        // depth is 8.8 fixed point, capped so rowOffset never exceeds 26. When
                        // depth + 128 reaches 6912 (27 units) it is reset to 6528, and (6528 +
                        // 128) >> 8 = 26.
                        if ((depth += enemyShots) + 128 >= 6912) {
                            depth = 6528;
                        }
                        rowOffset = depth + 128 >> 8;
                        row--;
                        // Each bank drops by one once row falls below its threshold byte, and it
                        // never goes under 0. The (byte) cast matches the signed threshold bytes.
                        if ((byte) row < dataBytesB[bulletX - 1 - bankB] && --bankB < 0) {
                            bankB = 0;
                        }
                        if ((byte) row < dataBytesA[bulletY - 1 - bankA] && --bankA < 0) {
                            bankA = 0;
                        }
                    }
                    graphics.setClip(0, 0, 132, 176);
                    setClipBounds(0, 0, 132, 176);
                    // Bit 1 of colorIndex requests the footer image and bit 0 the input bar. Each
                    // bit is cleared once drawn, and colorDirty forces both.
                    if ((colorIndex & 2) != 0 || colorDirty) {
                        graphics.drawImage(footerImage, 0, 0, 0);
                        colorIndex &= ~2;
                    }
                    if ((colorIndex & 1) != 0 || colorDirty) {
                        graphics.drawImage(inputImage, 0, 176 - bottomBarHeight + buttonImage.getHeight(), 0);
                        colorIndex &= ~1;
                    }
                    drawFrameSet(graphics, 66, enemyIndex - 4, gridWidth, 0, null);
                    if (altPatch != -1) {
                        drawFrameSet(graphics, 66, enemyIndex - 4, altPatch, 0, null);
                    }
                    if (flashA != -1) {
                        drawFrameSet(graphics, 55, enemyIndex - 4, flashA, 0, null);
                        // Adding 256 per paint against a threshold of 384 advances this animation
                        // 2 frames every 3 paints (3*256 = 2*384). It stops at -1 after the limit
                        // frame.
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
                        drawFrameSet(graphics, 77, enemyIndex - 4, dropTimer, 0, null);
                        fallX += 256;
                        if (fallX >= 384) {
                            fallX -= 384;
                            dropTimer++;
                            if (dropTimer > levelLimits[(bankOffsets[1] & 0xfff) + 0]) {
                                dropTimer = -1;
                            }
                        }
                    }
                    if (dirX != -1) {
                        drawFrameSet(graphics, 66 + dirY, enemyIndex - 4, dirX, 0, null);
                        // This animation advances one frame on every paint, with no rate divider.
                        dirX++;
                        if (dirX > levelLimits[(bankOffsets[1] & 0xfff) + 1]) {
                            dirX = -1;
                        }
                    }
                    if (cellHeight != -1) {
                        if (boardX == 0) {
                            cellHeight = -1;
                        } else {
                            int popupX = 42;
                            if (boardY == 1) {
                                popupX = 90;
                            }
                            // cellHeight packs three values: bits 0-11 are a frame offset into
                            // bank 0 of lookupTable, bits 12-15 are added to that frame, and the
                            // high 16 bits go through as the last drawFrameSet argument. The popup
                            // stays up for boardX paints.
                            drawFrameSet(graphics, popupX, 59, lookupTable[((bankOffsets[0] & 0xfff) >> 0) + (cellHeight & 0xfff)] + ((cellHeight & 0xf000) >> 12),
                                    cellHeight & ~0xffff, null);
                            boardX--;
                        }
                    }
                    // A full repaint sets colorDirty, so every cached HUD slot in colorTable is
                    // redrawn below.
                    if (needsFullPaint) {
                        colorDirty = true;
                    }
                    // HUD: speed gauge and digits, position, lap time, lap count
                    int speedFrame;
                    // Gauge frames run 0 to 21. The factor 22*851/2^20 means speed 1232 (after
                    // >>8) gives 21. 351*speed*851 stays within int only while speed is below
                    // about 7190.
                    if ((speedFrame = 22 * (carState[141] >> 8) * 851 >> 20) > 21) {
                        speedFrame = 21;
                    }
                    // Each colorTable slot holds the value last drawn, and a HUD element is only
                    // redrawn when it changes. Slot 0 is the gauge, 1-3 the speed digits, 4-6 the
                    // time, 8 the lap, 9 active2, 10 the marker, 11 the position and 12 the fixed
                    // labels.
                    if (colorTable[0] != speedFrame || colorDirty) {
                        drawFrame(graphics, 4, 1, ((bankOffsets[0] & ~0xffff) >> 16) + 0 + speedFrame, 0, null);
                        colorTable[0] = speedFrame;
                    }
                    graphics.setColor(0);
                    String speedText;
                    // Left-pads with zeros to three characters. Only the first three characters
                    // are drawn.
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
                    if (instance.saveData[78] != 3 && instance.saveData[78] != 0) {
                        paletteIndex = 1;
                        // The other cars take 18 ints each across carState[0..125]. Every car
                        // whose value at offset 3 exceeds carState[129] pushes the position down
                        // one from 1.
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
                    int timeIndex = 4;
                    int timeX = 103;
                    for (int part = 0; part < 3; part++) {
                        int value;
                        // While inputDown is set, the dataB times are shown in place of the
                        // current ones; inputDown clears on the next active paint. Indices 4, 3
                        // and 2 are read, with a separator frame before the second.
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
                    // Slot 12 is always 0 after the first label block, so this block runs only on
                    // a full repaint.
                    if (colorTable[12] != 0 || colorDirty) {
                        drawFrame(graphics, 4 + (132 - getFrameWidth(((bankOffsets[0] & ~0xffff) >> 16) + 54) - 8),
                                0 + (2 + (1 + getFrameHeight(((bankOffsets[0] & ~0xffff) >> 16) + 0))),
                                ((bankOffsets[0] & ~0xffff) >> 16) + 52 + 2, 0, null);
                        colorTable[12] = 0;
                    }
                    if (colorTable[8] != carState[134] || colorDirty) {
                        int lap;
                        // The shown lap is carState[134] + 1, capped at the lap count in
                        // saveData[87].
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
                    if (colorTable[10] != bannerColor || colorDirty) {
                        if (bannerColor != Integer.MAX_VALUE) {
                            graphics.setClip(0, 0, 132, 176);
                            graphics.drawImage(buttonImage, 0, 176 - bottomBarHeight, 0);
                            // Low 24 bits hold a signed marker offset
                            int offset;
                            // Bits 0-23 are sign-extended from bit 23. Example: 0xFFFFF6 gives
                            // -10, so markerX = 47, clamped to 0..114. The top 8 bits are added to
                            // frame 49, and Integer.MAX_VALUE means no marker is drawn.
                            if (((offset = bannerColor & 0xffffff) & 0x800000) != 0) {
                                offset |= 0xff000000;
                            }
                            int markerX;
                            if ((markerX = 57 + offset) < 0) {
                                markerX = 0;
                            }
                            if (markerX > 114) {
                                markerX = 114;
                            }
                            drawFrame(graphics, markerX, 176 - bottomBarHeight, ((bankOffsets[0] & ~0xffff) >> 16) + 49 + (bannerColor >> 24), 0, null);
                        } else {
                            graphics.setClip(0, 0, 132, 176);
                            graphics.drawImage(buttonImage, 0, 176 - bottomBarHeight, 0);
                        }
                        colorTable[10] = bannerColor;
                    }
                    colorDirty = false;
                    graphics.setClip(0, 0, 132, 176);
                    setClipBounds(0, 0, 132, 176);
                    // Start countdown
                    if (gameMode == 0 && countdownTicks < countdownTotal) {
                        if (active) {
                            if (countdownTicks > -1) {
                                startTimer(1000);
                            }
                            countdownTicks++;
                            actionSent = false;
                        }
                        drawFrameSet(graphics, 131, 0 + footerHeight, loadSlot + countdownTicks, 0, null);
                        // The last countdown frame switches to mode 1 and plays sound 3 once. It
                        // vibrates for 500 ms only while saveData[0] is 0.
                        if (countdownTicks == countdownTotal - 1) {
                            gameMode = 1;
                            if (!actionSent) {
                                actionSent = true;
                                queueSound(3);
                                if (instance.saveData[0] == 0) {
                                    requestVibrate(500);
                                }
                            }
                        } else if (!actionSent) {
                            actionSent = true;
                            queueSound(2);
                        }
                    }
                    if (dialogOpen) {
                        if (active) {
                            dialogOpen = false;
                        }
                        int nameWidth = measureTextWidth(playerName, 0, fontId, 0);
                        drawText(graphics, messageText + playerName, 132 - nameWidth >> 1, footerHeight + 0, 0, fontId,
                                0, null);
                    }
                    // dialogType moves from 0 (start a 2 s timer) to 1 (result text until an
                    // active paint, then a 3.5 s timer) to 2. At 2 the best time is shown, except
                    // when saveData[78] is 0 or 3.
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
                            // bestRunTimes is read from index 4 down to 1, with colons before the
                            // second and fourth values.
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
                        drawText(graphics, message, messageX, (enemyIndex >> 1) - 8 + 0, 0, fontId, 0, null);
                        int timeTextX = 132 - measureTextWidth(timeText, 0, fontId, 0) >> 1;
                        int lineHeight = measureTextHeight("A", 0, fontId, 0) + 2;
                        drawText(graphics, timeText, timeTextX, (enemyIndex >> 1) - 8 + lineHeight + 0, 0, fontId, 0, null);
                    }
                }
                if (dialogClosing) {
                    graphics.setColor(10526912);
                    graphics.fillRect(4, 55, 124, 41);
                    graphics.setColor(5267648);
                    graphics.fillRect(6, 57, 120, 37);
                    // When finished is set, only the single OK label is drawn in the box.
                    if (!finished) {
                        graphics.setColor(16752704);
                        // dialogTimer selects the highlighted row. The rows sit 17 pixels apart,
                        // so 0 is the first option and 1 the second.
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
                    if (active) {
                        instance.drawFrame(graphics, 132 - instance.getFrameWidth(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4),
                                176 - instance.getFrameHeight(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4), ((fontId & ~0xffff) >> 16) + 246, 0,
                                null);
                        instance.drawFrame(graphics, 0, 176 - instance.getFrameHeight(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4),
                                ((fontId & ~0xffff) >> 16) + 246, 0, null);
                    }
                    return;
                }
            case 6:
            case 7:
                {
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
                        // The name is never cut below 9 characters, the length of "8   " plus 5.
                        if (nameLength > name.length() - (name.length() - (new String("8   ").length() + 5))) {
                            nameLength--;
                            continue;
                        }
                        if (gameMode == 7) {
                            continue;
                        }
                        scoreLength--;
                        if (score.substring(scoreLength, scoreLength) == "\"") {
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
                    if (titleWidth > 132) {
                        title = shortTitle;
                    }
                    drawText(graphics, title, 0, 0, 0, fontId, 0, null);
                    int rows;
                    // As many rows as fit below the header line and one spare row, at most 8.
                    if ((rows = (176 - (lineHeight + 1 + (lineHeight >> 1)) - rowHeight) / rowHeight) > 8) {
                        rows = 8;
                    }
                    int firstTime = layoutValues[1];
                    for (int rank = 0; rank < rows; rank++) {
                        String entryName;
                        String entryScore;
                        if (gameMode == 7) {
                            // Next highest score not yet listed; entry 0 wins ties
                            int top = -1;
                            for (int k = 0; k < 8; k++) {
                                int points;
                                // Scores are shifted up 8 bits and entry 0 gets +1, so it wins
                                // ties. Example: two scores of 10 become 2561 and 2560, and top >>
                                // 8 recovers 10.
                                if ((points = k == 0 ? (audioBuffer[k] << 8) + 1 : audioBuffer[k] << 8) > top && !listed[k]) {
                                    top = points;
                                    best = k;
                                }
                            }
                            listed[best] = true;
                            entryName = Integer.toString(rank + 1) + "   " + getString(levelIds[best]);
                            entryScore = "  " + (top >> 8 < 10 ? " " + Integer.toString(top >> 8) : Integer.toString(top >> 8)) + " pts";
                            // saveData[54 + entry] records the rank just given to that entry.
                            saveData[54 + best] = (byte) rank;
                        } else {
                            entryName = Integer.toString(rank + 1) + "   " + getString(levelIds[layoutValues[rank * 2 + 0]]);
                            int time;
                            if (rank != 0) {
                                // Only the first time is absolute; the others are stored as
                                // offsets from it. Times are in tenths: 754 shows as 01'15"4.
                                time = layoutValues[rank * 2 + 1] + firstTime;
                            } else {
                                time = firstTime;
                            }
                            int minutes = time / 600;
                            int seconds = time / 10 % 60;
                            int tenths = time % 10;
                            entryScore = "  " + (minutes < 10 ? "0" : "") + Integer.toString(minutes) + "'" + (seconds < 10 ? "0" : "")
                                    + Integer.toString(seconds) + "\"" + Integer.toString(tenths);
                            saveData[54 + layoutValues[rank * 2 + 0]] = (byte) rank;
                        }
                        if (entryName.length() <= nameLength) {
                            drawText(graphics, entryName, nameX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, -1, fontId, 0, null);
                        } else {
                            drawText(graphics, entryName.substring(0, nameLength), nameX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, -1, fontId, 0, null);
                        }
                        if (gameMode == 7) {
                            drawText(graphics, entryScore, scoreX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, 32776, fontId, 0, null);
                        } else {
                            drawText(graphics, entryScore.substring(0, scoreLength), scoreX, lineHeight + 1 + (lineHeight >> 1) + rank * rowHeight, 32776, fontId, 0,
                                    null);
                        }
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineHeight + 1, 132, lineHeight + 1);
                    // The soft-key frames go in both bottom corners only in mode 6 with
                    // saveData[78] == 2, and only on active paints.
                    if (instance.saveData[78] == 2 && gameMode == 6 && active) {
                        instance.drawFrame(graphics, 132 - instance.getFrameWidth(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4),
                                176 - instance.getFrameHeight(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4), ((fontId & ~0xffff) >> 16) + 246, 0,
                                null);
                        instance.drawFrame(graphics, 0, 176 - instance.getFrameHeight(((instance.cursorPos & ~0xffff) >> 16) + 240 + 4),
                                ((fontId & ~0xffff) >> 16) + 246, 0, null);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
