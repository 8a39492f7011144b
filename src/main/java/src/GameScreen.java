import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
        extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
    int angle;
    private Graphics graphics;
    public int score;
    int count;
    boolean paused;
    boolean hasSave;
    public int coins;
    int phase;
    int phase2;
    int effectTimer;
    int effectFrame;
    public int cursor;
    public int bonus;
    public int mode;
    int attackCooldown;
    int difficulty;
    static final int[] frameDelays;
    int digitIndex;
    int animFrame;
    int animFrame2;
    int energy;
    int spawnTimer2;
    int comboScore2;
    int comboScore;
    int bounceCount;
    int bounceStep;
    public int barWidth;
    public int barHeight;
    int fallCount;
    boolean dirty;
    boolean landed;
    int centerX;
    boolean hardMode;
    int baseX;
    int roundScore;
    int bankedScore;
    int delayTicks;
    int animTimer;
    int animReset;
    int flashPhase;
    int spawnTimer;
    int deathFrame;
    int introCounter;
    int finishCounter;
    /**
     * Indexed [row][col]. Mode 0 uses a 7 by 7 board centred on [3][3], mode 1 reads the top-left
     * 4 by 4, and mode 2 uses 8 by 8.
     */
    int[][] board;
    int[][] cellValues;
    boolean[][] locked;
    public boolean arrowsReady;
    int bgFrame;
    int sideCount;
    int[] completion;
    int[] enemyAge;
    int flashFrame;
    int[] enemyY;
    int[] enemyState;
    boolean shaking;
    int hintX;
    int boardOffset;
    boolean busy;
    boolean moved;
    boolean hasCenter;
    int centerOffset;
    int[][] horizGrid;
    int[][] newTilesB;
    int dirX;
    int dirY;
    int[] markerX;
    int[] markerY;
    int[] markerFrameX;
    int[] slotSize;
    int[] slotAngle;
    int[] slotImageX;
    int[] slotImageY;
    boolean[] markerActive;
    int bgLayer;
    int[] effectFrames;
    byte[][] cardCounts;
    int cellX;
    int cellY;
    boolean hasTarget;
    int hoverFrame;
    public int buttonPos[];
    int[] buttonVel;
    int highlightX;
    int highlightY;
    int highlightFrame;
    int hunterCooldown;
    boolean bossFlag;
    int[] batX;
    int[] batY;
    int[] batDx;
    int[] batDy;
    int[] batFrame;
    int ballX;
    int ballY;
    int ballDX;
    int ballDY;
    int ballTimer;
    int bounceCount2;
    int cursorTimer;
    int cursorState;
    int bannerFrame;
    int bannerX;
    int bonusLevel;
    public boolean inputEnabled;
    public int gravity;
    public int cosValue;

    /**
     * One game tick. The first switch animates the current mode, then the second advances the
     * phase held in the low 12 bits of state.
     */
    final void updateFrame2(long time, int state, long inputA, long inputB) {
        switch (mode) {
            case 0: {

                flashFrame += 1;
                // Cycles 0..5, showing each of 3 frames for two ticks.
                if ((flashFrame >> 1) >= 3) {
                    flashFrame = 0;
                }

                for (int i = 0; i < 2; i++) {
                    enemyState[i] += 1;
                    if (enemyState[i] >> 1 >= 3) {
                        enemyState[i] = 0;
                    }
                    enemyY[i] += 8;
                    if (enemyY[i] > 220) {
                        initEnemy(i);
                    }
                }

                if (sideCount < 5) {
                    sideCount++;
                }

                bgFrame += 1;
                // Cycles 0..11, showing each of 4 frames for three ticks.
                if (bgFrame / 3 >= 4) {
                    bgFrame = 0;
                }

                for (int i = 0; i < 4; i++) {
                    // Ageing starts only once completion reaches 100 and stops at 12, where 12 >>
                    // 2 is 3.
                    if ((completion[i] >= 100) && ((enemyAge[i] >> 2) < 3)) {
                        enemyAge[i] = enemyAge[i] + 1;
                    }
                }

                if (shaking) {
                    boardOffset += hintX * 15;
                    // With hintX at 1 or -1 the offset reaches 45 or -45 on the third tick. Only
                    // then is the centre rotated.
                    if (boardOffset >= 45 || boardOffset <= -45) {
                        shaking = false;
                        boardOffset = 0;
                        rotateCenter();
                    }
                }

                if (this.busy && (this.hasCenter || (!this.arrowsReady && this.inputEnabled && (((state & 0xFFF) == 3) || ((state & 0xFFF) == 4) || ((state & 0xFFF) == 5))))) {
                    if (this.hasCenter) {
                        if (this.moved) {
                            this.centerOffset += 1 + ((144 - this.centerOffset) >> 5);
                            if (this.centerOffset >= 144) {
                                this.hasCenter = false;
                                this.busy = false;
                            }
                        } else {
                            this.centerOffset += 1 + ((0 - this.centerOffset) >> 4);
                            if (this.centerOffset >= 0) {
                                this.hasCenter = false;
                                this.busy = false;
                            }
                        }
                    } else {
                        // Eases centerOffset up to 36. From below, a step never passes 36, so the
                        // equality test is reached: 0, 19, 28, 33, 35, 36.
                        this.centerOffset += 1 + ((36 - this.centerOffset) >> 1);
                        if (this.centerOffset == 36) {
                            this.busy = false;
                        }
                    }

                    if (!this.busy) {
                        if (this.moved) {
                            this.initGrid7();
                            this.moved = false;
                        } else {
                            this.centerOffset = 36;
                            this.busy = false;
                            this.horizGrid = new int[7][7];
                            this.newTilesB = new int[7][7];
                            int tile = DataSource.nextInt(4) * 7 + DataSource.nextInt(this.difficulty);
                            if (DataSource.nextInt(70) == 0) {
                                tile = 99;
                            }

                            // Shift the centre row or column one cell toward the middle, starting
                            // at the centre so each cell is read before it is overwritten. Only
                            // one of dirX and dirY is non-zero, and a zero direction makes its
                            // line copy board[3][3] onto itself, so both lines can run every step.
                            for (int step = 0; step < 3; ++step) {
                                this.board[3][3 + step * this.dirX] = this.board[3][3 + (step + 1) * this.dirX];
                                this.board[3 + step * this.dirY][3] = this.board[3 + (step + 1) * this.dirY][3];
                            }

                            if (this.dirX != 0) {
                                this.board[3][3 + 3 * this.dirX] = tile;
                            } else if (this.dirY != 0) {
                                this.board[3 + 3 * this.dirY][3] = tile;
                            }

                            // Clearing the direction means the next shift needs a new one.
                            this.dirY = 0;
                            this.dirX = 0;
                            this.tryUnlock();
                        }
                    }
                }

                for (int i = 0; i < 32; i++) {
                    if (markerActive[i]) {
                        markerFrameX[i]++;
                        if (markerFrameX[i] > 3) {
                            markerFrameX[i] = 0;
                        }
                        // While slotSize is positive the marker sits on a circle around (88, 110).
                        // slotAngle is used as the radius and grows by a halving step, so 16 adds
                        // 16 + 8 + 4 + 2 + 1 = 31 in total. gravity and cosValue are read as
                        // values scaled by 1024.
                        if (slotSize[i] > 0) {
                            computeSinCos((45 * i));
                            markerX[i] = 88 - (slotAngle[i] * gravity >> 10);
                            markerY[i] = 110 + (slotAngle[i] * cosValue >> 10);
                            slotAngle[i] += slotSize[i];
                            slotSize[i] = slotSize[i] >> 1;
                        } else {
                            // Closes a quarter of the remaining distance per tick. The shift
                            // rounds down, so a marker short of its target by 1 to 3 pixels stops
                            // there, while one past it by up to 3 pixels still moves the last
                            // pixel.
                            int dx = (slotImageX[i] - markerX[i]) >> 2;
                            int dy = (slotImageY[i] - markerY[i]) >> 2;
                            if (dx == 0 && dy == 0) {
                                markerActive[i] = false;
                            } else {
                                markerX[i] += dx;
                                markerY[i] += dy;
                            }
                        }
                    }

                }

                break;
            }
            case 1: {

                for (int i = 0; i < 4; i++) {
                    batX[i] += batDx[i] - 4 + DataSource.nextInt(8);
                    batY[i] += batDy[i] - 4 + DataSource.nextInt(8);
                    batFrame[i] += 1;
                    if (batFrame[i] / 3 >= 7) {
                        batFrame[i] = 0;
                    }
                    if (batX[i] < -32) {
                        initSprite(i);
                    }
                }

                if (bossFlag) {
                    highlightFrame += 1;
                    if (highlightFrame > 7) {
                        bossFlag = false;
                        hunterCooldown = 20 + DataSource.nextInt(20);
                    }
                } else {
                    hunterCooldown--;
                    if (hunterCooldown == 0) {
                        bossFlag = true;
                        int i;
                        int j;
                        // Picks random cells until it finds a non-zero one. At least one of
                        // board[0..3][0..3] must be non-zero, or this never ends. Cells are 27
                        // pixels apart from (37, 80).
                        do {
                            i = DataSource.nextInt(4);
                            j = DataSource.nextInt(4);
                        } while (this.board[j][i] == 0);
                        this.highlightX = 37 + i * 27;
                        this.highlightY = 80 + j * 27;
                        highlightFrame = 0;
                    }
                }

                if (hasTarget && !arrowsReady && inputEnabled && ((state & 0xfff) == 3)) {
                    hoverFrame++;
                    if (hoverFrame >= 6) {
                        cycleCell();
                        updateInput();
                        hasTarget = false;
                        cellY = -1;
                        // -1 marks that no cell is targeted.
                        cellX = -1;
                    }
                }

                for (int i = 0; i < bgLayer; i++) {
                    int half = effectFrames[i] / 2;
                    if (half < 4) {
                        effectFrames[i]++;
                    } else {
                        // Once a counter reaches 8 it keeps being re-rolled to 8 or 10, so the
                        // effect flickers between those frames and never returns to 0.
                        effectFrames[i] = (4 + DataSource.nextInt(2)) * 2;
                    }
                }

                for (int i = 0; i < 4; i++) {
                    // A move that would leave 0..7 zeroes the velocity, so the button stops
                    // instead of being clamped.
                    if ((buttonPos[i] + buttonVel[i] > 7) || (buttonPos[i] + buttonVel[i] < 0)) {
                        buttonVel[i] = 0;
                    } else {
                        buttonPos[i] += buttonVel[i];
                    }
                }

                if ((state & 0xfff) == 6 || (state & 0xfff) == 5) {
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            // Stops at 6, where 6 >> 1 is 3, so the byte never overflows.
                            if (this.cardCounts[j][i] >> 1 < 3) {
                                this.cardCounts[j][i]++;
                            }
                        }
                    }
                }

                this.ballTimer++;
                // cursorState indexes frameDelays, so it must stay a valid index.
                if (this.ballTimer > frameDelays[this.cursorState]) {
                    this.ballTimer = 0;
                }

                switch (this.cursorState) {
                    case 0: {
                        this.cursorTimer--;
                        if (this.cursorTimer < 0) {
                            this.cursorTimer = 10 + DataSource.nextInt(10);
                            this.ballDX = -1 + DataSource.nextInt(3);
                            this.ballDY = -1 + DataSource.nextInt(3);
                            if (DataSource.nextInt(2) == 0) {
                                this.cursorState = 1;
                                this.bounceCount2 = 2;
                                // The round is reset only when the ball is outside 0..176 by
                                // 0..220 at the moment it switches state.
                                if (this.ballX < 0 || this.ballX > 176 || this.ballY < 0 || this.ballY > 220) {
                                    this.resetRound();
                                }
                            }
                        } else {
                            this.ballX += this.ballDX * 3 + (-2 + DataSource.nextInt(5));
                            this.ballY += this.ballDY * 3 + (-2 + DataSource.nextInt(5));
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.ballX += this.ballDX * 1 + (-1 + DataSource.nextInt(3));
                        this.ballY -= DataSource.nextInt(2);
                        if (this.bounceCount2 == 2) {
                            this.ballY -= 1;
                        }
                        if (--this.cursorTimer < 0) {
                            if (DataSource.nextInt(4) == 0) {
                                this.cursorState = 0;
                                this.bounceCount2 = 0;
                                this.cursorTimer = 40 + DataSource.nextInt(30);
                            } else {
                                if (DataSource.nextInt(5) == 0) {
                                    this.ballDX = 0;
                                    this.ballDY = 0;
                                } else {
                                    // Random walk of bounceCount2 kept in 0..4, which maps to
                                    // ballDX -1, -1, 0, 1, 1.
                                    this.bounceCount2 += -1 + DataSource.nextInt(3);
                                    if (this.bounceCount2 < 0) {
                                        this.bounceCount2 = 0;
                                    } else if (this.bounceCount2 > 4) {
                                        this.bounceCount2 = 4;
                                    }
                                    switch (this.bounceCount2) {
                                        case 0:
                                            this.ballDX = -1;
                                            break;
                                        case 1:
                                            this.ballDX = -1;
                                            break;
                                        case 2:
                                            this.ballDX = 0;
                                            break;
                                        case 3:
                                            this.ballDX = 1;
                                            break;
                                        case 4:
                                            this.ballDX = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.cursorTimer = 5 + DataSource.nextInt(10);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
            break;

            case 2: {

                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (locked[j][i]) {
                            this.cellValues[j][i]++;
                            // A locked cell animates through 0..15. It is unlocked at wrap-around
                            // only if its board value is below 6, so higher values keep animating.
                            if (this.cellValues[j][i] >> 2 > 3) {
                                this.cellValues[j][i] = 0;
                                if (board[j][i] < 6) {
                                    locked[j][i] = false;
                                }
                            }
                        }
                    }
                }

                int row = DataSource.nextInt(8);
                int col = DataSource.nextInt(8);
                // Locks at most one random cell per tick, and only a cell whose board value is
                // below 6.
                if ((this.board[row][col] < 6) && !this.locked[row][col]) {
                    this.locked[row][col] = true;
                    this.cellValues[row][col] = 0;
                }

                // bonusLevel stops at 40.
                if ((state & 0xfff) == 5 && this.bonusLevel >> 1 < 20) {
                    this.bonusLevel++;
                }

                bannerFrame++;
                if (bannerFrame >> 2 > 7) {
                    bannerFrame = 0;
                }

                bannerX++;
                // bannerX >> 1 first passes 176 when bannerX reaches 354.
                if ((bannerX >> 1) > 176) {
                    randomizeOffsets();
                }

            }
            break;

            default:
                break;
        }

        // The low 12 bits of state pick the phase. updateFall also reads the high bits.
        switch (state & 0xfff) {
            case 1: {
                if (!this.arrowsReady) {
                    this.spawnTimer--;
                    // spawnTimer only counts down, so once it goes below 0 every later tick takes
                    // this branch. bounceCount then moves by a shrinking step and leaves state 1
                    // only when it lands on exactly 0.
                    if (this.spawnTimer < 0) {
                        if (this.bounceCount != 0) {
                            this.bounceCount += this.bounceStep;
                            this.bounceStep--;
                        } else {
                            this.setStateBits(3);
                            this.resetKeys();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.updateFall(state);
                return;
            }
            case 3: {
                if (!this.arrowsReady) {
                    // Each time the timer runs out, one tick is taken from delayTicks and a
                    // four-frame flash is drawn on the tile just removed (delayTicks + 1).
                    if (--this.animTimer < 0) {
                        this.animTimer = this.animReset;
                        this.delayTicks--;
                        this.flashPhase = 1;
                    }
                    if (this.flashPhase > 0) {
                        this.drawTile(this.delayTicks + 1, this.flashPhase);
                        if (++this.flashPhase > 4) {
                            this.flashPhase = 0;
                            // State 4 is entered only after the flash of the last tile ends, not
                            // when delayTicks first goes negative.
                            if (this.delayTicks < 0) {
                                this.setStateBits(4);
                                this.resetKeys();
                                this.queueAction(1, 222);
                                return;
                            }
                        }
                    }
                }
            }
            break;
            case 6: {

                this.finishCounter++;
                if (this.finishCounter > 50) {
                    this.startLevel();
                    this.resetBuffer();
                    this.setStateBits(3);
                    this.resetKeys();
                }
            }
            break;
            case 4: {

                this.introCounter++;
                if (this.introCounter == 100) {
                    if (hardMode) {
                        // Starting at 49 means the next tick in case 7 reaches deathFrame 50 at
                        // once and runs its one-time branch.
                        this.deathFrame = 49;
                        this.resetBuffer();
                        this.setStateBits(7);
                        this.resetKeys();
                        break;
                    } else {
                        this.attackCooldown = 6;
                        this.setDirections(true);
                    }
                }
            }
            break;
            case 5:
            case 7: {
                this.deathFrame++;

                if (this.deathFrame >= 50) {
                    // 50 is hit on exactly one tick, so the vibration and screen change happen
                    // once. Every later tick goes to handleEvent.
                    if (this.deathFrame == 50) {
                        this.vibrate2(400L);
                        this.openScreen(((state & 0xfff) == 5 ? 292 : 320));
                    } else {
                        this.handleEvent(time, state, inputA, inputB);
                        // In state 5 with energy 256, one remaining tick is turned into 100 points
                        // per frame. delayTicks 4 pays 500 over 5 frames. The >= 0 guard makes the
                        // payout run only once.
                        if (this.energy == 256 && (state & 0xfff) == 5 && this.delayTicks >= 0) {
                            this.drawTile(this.delayTicks, 4);
                            this.comboScore += 100;
                            this.delayTicks--;
                            if (this.delayTicks < 0) {
                                if (this.hardMode) {
                                    this.bankedScore += this.comboScore;
                                    this.recordBestScore(this.bankedScore, 0, this.mode + 1);
                                    this.saveGame();
                                    break;
                                } else {
                                    this.baseX += this.comboScore;
                                    this.roundScore += this.comboScore;
                                }
                            }
                        }
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    // Replaces the first occurrence of target in text with replacement.
    public static final String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        // When target ends the text, nothing follows it to append. Only the first match is
        // replaced: replaceFirst("%N and %N", "%N", "Bo") gives "Bo and %N".
        if (index != (text.length() - target.length())) {
            result = new StringBuffer().append(result).append(text.substring((index + target.length()))).toString();
        }
        return result;
    }

    // Fills the "%N" placeholder in text with value.
    public static final String replaceName(String text, String value) {
        return replaceFirst(text, "%N", value);
    }

    final void updateFall(int state) {

        if (!this.dirty) {
            return;
        }

        if (!landed) {
            if (centerX != 17) {
                // Eases centerX up to 17. From below, each step lands on 17 at the latest, never
                // past it.
                centerX += ((17 - centerX) >> 3) + 1;
            } else if (fallCount > 0) {
                fallCount--;
            } else if (barWidth != 141) {
                // The loop stops on barWidth alone, so barHeight ends wherever it is when barWidth
                // reaches 141.
                barWidth += ((141 - barWidth) >> 2) + 1;
                barHeight += ((72 - barHeight) >> 2) + 1;
            }
        } else {
            if (fallCount != 13) {
                fallCount++;
            } else if ((state & 0xf000) == 12288) {
                centerX -= 8;
                if (centerX < -64) {
                    setStateBits(3);
                    resetKeys();
                    // Clearing dirty stops further updates until it is set again.
                    dirty = false;
                }

            }
        }
    }
}
