import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   String[] mimeTypes = new String[]{"audio/amr", "audio/wav", "audio/midi"};
   int[] stepPattern = new int[]{2, 0, 2, 0, 2, 0, 2, 0, 2, 0, -1, 0};
   int cursor;
   int[] blockTable;
   int[] frames;
   int clipY = 0;
   int clipHeight = 0;
   short[] levelLimits;
   short[] lookupTable;
   int volume;
   int focusIndex;
   int boardOffsetX;
   int currentId = 0;
   int[] carState;
   int cellWidth;
   int boardX;
   int boardY;
   int cellHeight;
   boolean boardDirty = false;
   int dirX;
   int dirY;
   int[] segmentTable;
   int segmentCount;
   int activeCount;
   int[] activeEntries;
   int scanIndex;
   boolean paused;
   int[] eventTable = new int[]{1, 2560, 1, 2564, 0, 34816, 0, 34820, 1, 67072, 1, 67076, 0, 99328, 0, 99332, 1, 131584, 1, 131588, 0, 163840, 0, 163844, 1, 196096, 1, 196100, 0, 228352, 0, 228356, 4, 278528, 2, 278272, 3, 278016};
   boolean colorDirty = false;
   int colorIndex;
   int[] obstacleData;
   int[] currentSegment;
   int leftRemaining = 0;
   int leftRepeat;
   int leftIndex;
   int[] mapCells;
   int mapX = 0;
   int mapY = 0;
   int mapOffsetX;
   int leftEdgeA;
   int leftEdgeB;
   int leftScanIndex;
   int mapCols;
   int[] sideBuffer;
   int nearIndex;
   int currentOffset;
   int relativeOffset;
   int[] edgeBuffer;
   int fractionalRemainder = 0;
   int bulletSpeed;
   boolean enemyDirty = false;
   int enemyCount;
   int bufferPosition;
   boolean fadingOut = false;
   boolean fireOn = false;
   boolean keyHeld = false;
   int pendingSamples;
   int gravity;
   int jumpVelocity;
   int jumpTimer;
   int fuel = 0;
   int nitro = 0;
   int damage;
   int noteLength;
   int noteMode;
   int comboCount;
   int phaseAccumulator;
   int collisions;
   int nextSample;
   int drsTicks;
   int pitTicks;
   int[][] curveTable2;
   int[][] gridB;
   int[] gridColOffsets;
   int gridWidth;
   int altPatch;
   int bestLap;
   int[][] gridValues;
   int[] bankOffsets;
   int gameMode = 0;
   int[] currentLapTimes;
   int bufferMax;
   int trackLength;
   short branchMode = 0;
   boolean dialogClosing = false;
   int dialogTimer;
   boolean finished = false;
   boolean autoPilot = false;
   int inputFire = 0;
   int[] charWidths = new int[]{17, 16, 12, 10, 17, 14, 11, 9, 8, 8, 8, 15, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8};
   public static GameCanvas instance = null;
   boolean active = false;
   int frameIndex = 0;
   byte[] saveData = new byte[88];
   int flags;
   int inputBits;

   final byte processPlayback() {
      if (this.gameMode == 0) {
         if (!this.active) {
            return 0;
         }

         // The first active call in mode 0 only clears the pending input and returns, so a key
         // press left from before does not act at once.
         if (!this.autoPilot) {
            this.autoPilot = true;
            this.flags = 0;
            this.inputBits = 0;
            return 0;
         }
      }

      // Returns 2 once finished and 0 otherwise.
      if (this.finished) {
         return 2;
      } else {
         switch (this.gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
               if (!this.dialogClosing) {
                  // Either of these two bits opens the pause dialog this frame.
                  if ((this.inputBits & 0x3000000) != 0) {
                     this.suspendPlayback();
                     break;
                  }

                  if (this.gameMode != 0) {
                     if (this.autoPilot) {
                        this.updatePlayer();
                        this.linkNeighbors();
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
                                 // Seven cars at stride 18 occupy carState[0..125], and the
                                 // player's fields start at 126. A car counts as near only within
                                 // 7680 along the track and 24576 across it.
                                 if (absInt(this.carState[scanPos + 2] - playerPos) > 7680 || absInt(this.carState[scanPos + 0] - playerX) > 24576) {
                                    scanPos += 18;
                                    continue;
                                 }

                                 // A large height difference gives collision type 2. Otherwise
                                 // type 1 applies only when the other car's [5] is more than 7680
                                 // beyond the player's previous position.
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
                                 requestVibrate(300);
                                 // The car with the larger speed field gets 98560 and the other
                                 // gets 78848.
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
                           if (this.dirX == -1) {
                              if (this.carState[126] > 113920) {
                                 this.dirX = this.lookupTable[(this.bankOffsets[1] & 4095) + 1];
                                 this.dirY = 11;
                                 // 192 >> 8 scales by 3/4. Example: 40000 becomes 30000.
                                 this.carState[142] = this.carState[141] * 192 >> 8;
                              }

                              if (this.carState[126] < -113920) {
                                 this.dirX = this.lookupTable[(this.bankOffsets[1] & 4095) + 1];
                                 this.dirY = -11;
                                 this.carState[142] = this.carState[141] * 192 >> 8;
                              }
                           }

                           if (this.carState[126] > 144128) {
                              offTrack = 1;
                           }

                           if (this.carState[126] < -144128) {
                              offTrack = 1;
                           }

                           if (offTrack != 0) {
                              // Past ±144128 the car goes back to the stored x. It is pushed
                              // toward the opposite side, loses its steering and has [142] set to
                              // 59136.
                              this.carState[126] = this.carState[130];
                              if (this.carState[126] > 0) {
                                 this.carState[140] = -17920;
                              } else {
                                 this.carState[140] = 17920;
                              }

                              this.carState[139] = 0;
                              this.carState[142] = 59136;
                              queueSound(4);
                              requestVibrate(300);
                           }
                        }

                        if (this.gameMode != 3) {
                           int segment = this.carState[135];
                           int firstStart = this.segmentTable[segment * 4 + 1];
                           // Looks one whole buffer (129024 = 504 rows × 256) ahead of the player.
                           // Once that point reaches this segment's start, the next segment,
                           // wrapping past the last one, is the one checked.
                           if (this.carState[128] + 129024 >= this.segmentTable[segment * 4 + 1]) {
                              segment++;
                              if (segment >= this.segmentCount) {
                                 segment -= this.segmentCount;
                              }
                           }

                           // 15728895 keeps the side bits (20-23) and the curve bits (0-7). A new
                           // sign is only set up when this pair changes.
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
                                    if (curve >= 104) {
                                       sign = 2;
                                    }

                                    if (curve == 82) {
                                       sign = 1;
                                    }

                                    // A switch to the other side with the same curve within 102400
                                    // units (400 rows) gets the combined sign (+3). boardDirty
                                    // then suppresses the sign for the segment that follows.
                                    if (side != nextSide && curve == nextCurve && segmentStart - firstStart <= 102400) {
                                       sign += 3;
                                       this.boardDirty = true;
                                    }

                                    if (side == 1) {
                                       this.boardX = 15 | sign << 12;
                                       this.boardY = 15;
                                       this.cellHeight = 1;
                                    } else {
                                       this.boardX = 14 | sign << 12;
                                       this.boardY = 15;
                                       this.cellHeight = 0;
                                    }
                                 }
                              }
                           }
                        }
                     }

                     if (!this.fireOn) {
                        this.fireOn = true;
                        this.keyHeld = true;
                        // Grid records are 3 ints wide. The first packs a signed target in bits
                        // 24-31, the direction in 20-23 (3 = end, restart from record 0), the row
                        // length in 8-19 and a value in 0-7. The other two are pattern ids, where
                        // 255 means none.
                        int direction = (this.gridValues[this.fuel][this.nitro + 0] & 15728640) >> 20;
                        if (direction == 3) {
                           this.fuel = 0;
                           this.nitro = 0;
                           direction = (this.gridValues[this.fuel][this.nitro + 0] & 15728640) >> 20;
                        }

                        if (this.gravity > -1) {
                           // gravity is -1 when nothing is owed. Otherwise the rows the last note
                           // overran, plus bulletSpeed, are taken off this note so that the
                           // overall timing does not drift.
                           this.noteLength = ((this.gridValues[this.fuel][this.nitro + 0] & 1048320) >> 8) - this.gravity - this.bulletSpeed;
                        } else {
                           this.noteLength = ((this.gridValues[this.fuel][this.nitro + 0] & 1048320) >> 8) - this.bulletSpeed;
                        }

                        this.bulletSpeed = 0;
                        if (this.noteLength < 1) {
                           this.noteLength = 1;
                        }

                        this.noteMode = direction;
                        if (this.noteMode != 2) {
                           // Direction 2 keeps the previous value.
                           this.damage = this.gridValues[this.fuel][this.nitro + 0] & 255;
                        }

                        this.pitTicks = 0;
                        this.phaseAccumulator = 0;
                        // The previous target becomes the start of the blend toward the new one.
                        this.collisions = this.nextSample;
                        this.nextSample = (this.gridValues[this.fuel][this.nitro + 0] & -16777216) >> 24;
                        // Sign-extend the top byte
                        if ((this.nextSample & 128) != 0) {
                           this.nextSample |= -256;
                        }

                        // Phase runs from 0 to 2097152 (512 << 12) over the note, so the step is
                        // that total divided by the note's row count. noteLength is at least 1
                        // here, so the division cannot fail.
                        this.drsTicks = 2097152 / this.noteLength;
                        boolean hasLeftPattern = true;
                        boolean hasRightPattern = true;
                        int patternId;
                        if (((patternId = this.gridValues[this.fuel][this.nitro + 1]) & 255) == 255) {
                           hasLeftPattern = false;
                        } else {
                           this.currentSegment = this.spawnTable[patternId & 255];
                        }

                        if (((patternId = this.gridValues[this.fuel][this.nitro + 2]) & 255) == 255) {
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

                        // Only these modes step through the grid. Mode 0 replays the same record
                        // each time.
                        if (this.gameMode >= 1) {
                           this.nitro += 3;
                        }

                        this.gravity = -1;
                     }

                     if (this.fadingOut && this.pendingSamples == 0) {
                        this.fadingOut = false;
                     }

                     if (!this.fadingOut) {
                        this.jumpVelocity = this.bufferPosition;
                        this.bufferPosition += this.carState[128] - this.carState[131];
                        this.fractionalRemainder += this.bufferPosition - this.jumpVelocity & 255;
                        // Worked example: the position moves 448 units (1.75 rows) and 100 units
                        // were left over from before. 448 >> 8 gives 1 row, and 100 + 192 = 292
                        // carries 1 more, so 2 rows are written and 36 units remain.
                        this.pendingSamples = (this.bufferPosition - this.jumpVelocity >> 8) + (this.fractionalRemainder >> 8);
                        this.fractionalRemainder &= 255;
                        this.jumpVelocity >>= 8;
                     }

                     int writePos = this.jumpVelocity;
                     int sampleCount = this.pendingSamples;
                     int obstacleSteps = this.pendingSamples;
                     // bufferPosition wraps at 504 rows × 256. writePos and jumpVelocity were
                     // taken before the wrap, so this step still writes from the right row.
                     if (this.bufferPosition >= 129024) {
                        this.bufferPosition -= 129024;
                     }

                     if (this.fireOn) {
                        while (this.pendingSamples > 0) {
                           if (this.noteMode == 0) {
                              this.comboCount += 64;
                           } else if (this.noteMode == 1) {
                              this.comboCount -= 64;
                           }

                           this.gridB[this.jumpVelocity][0] = this.damage;
                           this.gridB[this.jumpVelocity][1] = this.comboCount;
                           this.enemyCount++;
                           // Column 2 flips every 25 rows, which gives alternating bands.
                           if (this.enemyCount == 25) {
                              this.enemyCount = 0;
                              this.enemyDirty = !this.enemyDirty;
                           }

                           if (this.enemyDirty) {
                              this.gridB[this.jumpVelocity][2] = 0;
                           } else {
                              this.gridB[this.jumpVelocity][2] = 1;
                           }

                           this.jumpVelocity++;
                           // gridB and curveTable2 are rings of 504 rows, and every index into
                           // them wraps at 504.
                           if (this.jumpVelocity >= 504) {
                              this.jumpVelocity -= 504;
                           }

                           this.pendingSamples--;
                           this.noteLength--;
                           // Rows keep coming while the step still has rows to fill, even after
                           // the note has run out, so noteLength can go negative. The note only
                           // ends once this step's rows are used up, or during a fade, once the
                           // length reaches zero.
                           if ((!this.fadingOut || this.noteLength > 0) && (this.pendingSamples != 0 || this.noteLength > 0)) {
                              continue;
                           }

                           this.keyHeld = false;
                           if (this.gravity < 0) {
                              // Stores how many rows the note ran past its length, once per note.
                              // The next note's length is shortened by this much.
                              this.gravity = -this.noteLength;
                           }

                           this.noteLength = 0;
                           this.noteMode = 2;
                           break;
                        }

                        // Blend between the previous and the new value along the table curve
                        if (this.phaseAccumulator < 2097152) {
                           while (sampleCount > 0) {
                              int tableIndex = this.phaseAccumulator >> 12;
                              if ((this.phaseAccumulator & 4095) > 2047) {
                                 tableIndex++;
                              }

                              // The table has 1024 entries and is read a quarter turn (256) ahead.
                              // Phase 0..2097151 maps to index 0..512, rounded to the nearest
                              // entry.
                              int weight = 65536 - this.blockTable[tableIndex + 256 & 1023] >> 1;
                              long blended = this.collisions * (65536 - weight) + this.nextSample * weight;
                              // Rounds by adding half (32768) before the 16-bit shift, working on
                              // the magnitude. The sign is put back afterwards.
                              int sample = (int)(absLong(blended + 32768L) >> 16);
                              if (blended < 0L) {
                                 sample = -sample;
                              }

                              this.curveTable2[writePos][0] = sample;
                              this.curveTable2[writePos][1] = this.pitTicks;
                              this.curveTable2[writePos][2] = this.nitro | this.fuel << 16;
                              this.phaseAccumulator += this.drsTicks;
                              if (this.phaseAccumulator >= 2097152) {
                                 // Capped just below the end so tableIndex never goes past 512
                                 // once rounded.
                                 this.phaseAccumulator = 2097151;
                              }

                              sampleCount--;
                              if (++writePos >= 504) {
                                 writePos -= 504;
                              }
                           }
                        }

                        if (this.leftScanIndex != this.leftEdgeA) {
                           int again;
                           do {
                              again = 0;
                              // Drops left entries that are now 504 or more rows ahead after
                              // wrapping, which means they are behind the player. It stops at the
                              // write index, which marks the ring as empty.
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

                        while (obstacleSteps > 0) {
                           // Post-decrement: a countdown of 0 fires right away, and a gap value g
                           // in the record fires every g + 1 rows. Example: g = 3 fires at rows 0,
                           // 4 and 8.
                           if (this.leftRemaining-- == 0) {
                              // Records are 4 ints: [sprite, value, repeat count, gap]. A sprite
                              // of -1 makes a blank record that only spends its gap.
                              if (this.currentSegment[this.leftIndex + 0] != -1) {
                                 // Bit 11 picks the bank and the low 11 bits index into it. The
                                 // bits from 11 upward are ORed back onto the looked-up value.
                                 this.obstacleData[this.leftEdgeA + 0] = this.lookupTable[((this.bankOffsets[(this.currentSegment[this.leftIndex] & 2048) >> 11] & 4095) >> 0) + (this.currentSegment[this.leftIndex] & 2047)] | this.currentSegment[this.leftIndex] & -2048;
                                 this.obstacleData[this.leftEdgeA + 1] = this.currentSegment[this.leftIndex + 1];
                                 this.obstacleData[this.leftEdgeA + 2] = this.jumpTimer;
                                 // obstacleData is a ring of 50 entries × 6 ints. Ints 0-2 hold
                                 // the left pattern and 3-5 the right, each with its own write
                                 // index that wraps at 300.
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

                     if (!this.keyHeld) {
                        this.fireOn = false;
                     }

                     if (this.branchMode == 0) {
                        int frameStep = 0;
                        int row = (this.bufferPosition >> 8) + this.gridColOffsets[0];
                        // Column 2 of each row holds nitro | fuel << 16 as it was when the row was
                        // written. nitro had already moved 3 ahead by then, so entry - 3 is the
                        // record that produced this row.
                        int entry = this.curveTable2[row][2] & 16777215;
                        int curveSide = (this.gridValues[0][entry - 3 + 0] & 15728640) >> 20;
                        int stepSize = 256;
                        int steer = this.carState[139];
                        // On a curve, steering is forced just past 256 toward the curve's side, so
                        // a turning frame is shown even when the input is small.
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

                        // Counts bands of stepSize (256, or 512 when straight) up to 1024 until
                        // one contains the steer magnitude, with 2 units of slack. The frame is
                        // then clamped to 1..3 on curves or 0..3 on straights, and 4 is added for
                        // the positive side.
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

                        // charWidths is read here as frame offsets, indexed 0..7. frameIndex & 1
                        // alternates between two sprites on successive frames.
                        this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + this.charWidths[frameStep]] + (this.frameIndex & 1);
                        this.altPatch = -1;
                     } else {
                        int frameBase;
                        int altBase;
                        int frameCount;
                        if (this.branchMode == 1) {
                           frameBase = 7;
                           altBase = 6;
                           frameCount = this.levelLimits[(this.bankOffsets[1] & 4095) + 7] - this.lookupTable[(this.bankOffsets[1] & 4095) + 7] + 1;
                        } else {
                           frameBase = 5;
                           altBase = 4;
                           frameCount = this.levelLimits[(this.bankOffsets[1] & 4095) + 5] - this.lookupTable[(this.bankOffsets[1] & 4095) + 5] + 1;
                        }

                        // Moves 256/326 of a frame per call, so the collision animation advances
                        // about 4 frames every 5 calls.
                        this.inputFire += 256;
                        if (this.inputFire > 326) {
                           this.inputFire -= 326;
                           ++this.bestLap;
                        }

                        // When the animation ends the normal sprite (offset 17) comes back and
                        // collision handling can run again.
                        if (this.bestLap == frameCount) {
                           this.bestLap = 0;
                           this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + 17];
                           this.altPatch = -1;
                           this.branchMode = 0;
                        } else {
                           this.gridWidth = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + frameBase] + this.bestLap;
                           this.altPatch = this.lookupTable[((this.bankOffsets[1] & 4095) >> 0) + altBase] + this.bestLap;
                        }
                     }

                     // Collect the cars that are in view
                     boolean behind = false;
                     int behindOffset = 0;
                     this.currentOffset = 0;
                     this.relativeOffset = 0;
                     this.nearIndex = 0;

                     int hit;
                     for(hit = 0; hit < 7; ++hit) {
                        this.currentOffset = this.carState[hit * 18 + 2];
                        if (this.currentOffset != -1) {
                           // Distances are in rows. Cars up to 40 rows behind keep their negative
                           // offset so they are still collected.
                           this.relativeOffset = this.currentOffset - this.carState[128] >> 8;
                           if (this.relativeOffset > -40 && this.relativeOffset < 0) {
                              behind = true;
                              behindOffset = this.relativeOffset;
                           }

                           if (this.relativeOffset < 0) {
                              this.relativeOffset += this.trackLength;
                           }

                           // Only 0..503 rows ahead is in view, the same span as the ring buffer.
                           if (behind || this.relativeOffset >= 0 && this.relativeOffset < 504) {
                              // Keeps the upper 16 bits of the first slot and sets the low bits to
                              // the frame parity.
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

                              // Each pair is [offset into sideBuffer, distance], so sorting the
                              // pairs orders the cars without moving sideBuffer.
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
                        // Selection sort, nearest first. There are at most 7 cars, so the
                        // quadratic cost does not matter.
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

                     boolean found = false;
                     int eventIndex = this.scanIndex;
                     this.activeCount = 0;

                     while (true) {
                        boolean again = false;
                        // eventTable holds pairs of [type, position] in ascending position order.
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

                        // The loop ends at the first event out of view after collection began, or
                        // when the search gives up.
                        if (!again) {
                           this.bufferMax += 170;
                           // Advance the lap clock, capped at its maximum
                           if (this.gameMode >= 1 && this.gameMode < 3) {
                              this.currentLapTimes[0] += 170;
                              // [0] counts in 1/256 of the lowest digit, and 2560 is 10 digits.
                              // The digits then roll over at 10, 6 and 10.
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
                                          // Stops at the highest value the digits can show (9, 5,
                                          // 9, 9) and does not wrap to zero.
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

               // Bits 1 and 2 choose between the two options. Any bit in 0x3000010 confirms the
               // choice.
               if ((this.inputBits & 1) != 0) {
                  this.dialogTimer = 0;
               }

               if ((this.inputBits & 2) != 0) {
                  this.dialogTimer = 1;
               }

               if ((this.inputBits & 50331664) != 0) {
                  if (this.dialogTimer == 0) {
                     this.resumePlayback();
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
               // Any bit in 0x300001F moves on to the next screen and starts the 3000 timer.
               if (this.active && (this.flags & 50331679) != 0) {
                  this.gameMode = 6;
                  this.startTimer(3000);
               }
               break;
            case 6:
               if (this.active) {
                  // In these two save modes mode 6 finishes at once without showing mode 7.
                  if (instance.saveData[78] != 3 && instance.saveData[78] != 1) {
                     if ((this.flags & 50331679) != 0) {
                        this.gameMode = 7;
                        this.startTimer(3000);
                     }
                  } else {
                     instance.saveData[4] = (byte)(this.saveData[54] + 1);
                     this.finished = true;
                     instance.saveData[81] = 2;
                  }
               }
               break;
            case 7:
               // Written on every call in mode 7, whether or not active is set.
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
    * Opens the dialog on option 0 and marks the colour for redrawing.
    */
   final void suspendPlayback() {
      this.dialogClosing = true;
      this.dialogTimer = 0;
      this.colorDirty = true;
      this.colorIndex = 3;
   }

   final void resumePlayback() {
      this.dialogClosing = false;
      this.colorIndex = 3;
      this.colorDirty = true;
   }

}
