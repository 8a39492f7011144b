import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the menu wheel, the stage map and three puzzles chosen by gameType: 0 a symbol
 * board, 1 a 4x4 number grid, 2 a laser board.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    // ── General state ─────────────────────────────────────────────────────────
    int state;
    public GameCore core;
    private Graphics backBuffer;
    public int prevState;
    int stateTimer;
    boolean paused;
    long lastFrameTime;
    long frameStartTime;
    long lastTickTime;
    public int keyState;
    protected int keyPressed;
    int keyReleased;
    InputStream[] soundStreams;
    int[] soundTypes;
    short[] textOffsets;
    int loadStep;
    int loadTotal;
    int textIndex;

    // ── Menu wheel ────────────────────────────────────────────────────────────
    public int[] menuData;
    public int menuId;
    public int menuIndex;
    public int menuScroll;
    public int gameType;
    int phase;
    int nextPhase;
    static final int[][] TIME_TABLE;
    static final int[] SYMBOL_COUNTS;
    int symbolCount;
    public static final int[] slotTableX;
    public static final int[] slotTableY;
    public Image[] sprites;
    public Graphics bufferGraphics;
    int wheelDirection;
    int wheelOffset;
    int frameCounter;
    int fadeLevel;
    int shakeTimer;
    int blinkTimer;
    int flashTimer;
    int[] sparkleX;
    int[] sparkleY;

    // ── Stage map ─────────────────────────────────────────────────────────────
    int stageColumn;
    int stageRow;
    int lastStageColumn;
    int transitionTimer;
    int transitionFrame;
    int worldIndex;
    byte[][] stageStates;
    byte[] saveData;
    int moveCount;
    boolean finished;
    int nextScreen;
    boolean[] worldsCleared;
    boolean endlessMode;
    int level;
    int bonusLevel;
    int scoreKind;
    int scoreValue;

    // ── Time bar ──────────────────────────────────────────────────────────────
    int timeSegments;
    int segmentLength;
    int segmentTimer;
    int elapsed;
    int introTimer;
    int comboCount;
    int comboTimer;

    // ── Puzzle boards ─────────────────────────────────────────────────────────
    int[][] board;
    int[][] cellVariants;
    boolean[][] fixedCells;
    int[][] ringCopy;
    boolean[][] givenCells;
    int boardSize;
    int cursorX;
    int cursorY;
    int slideDelay;
    int[] meters;
    int[] meterOffsets;
    int[] fallX;
    int[] fallY;
    int[] fallSpeed;
    int[] fallKind;
    int chainCount;
    int chainTimer;
    boolean sliding;
    boolean reshuffle;
    boolean stuck;
    int slideProgress;
    int[][] slideX;
    int[][] slideY;
    int slideDirX;
    int slideDirY;

    // ── Particles ─────────────────────────────────────────────────────────────
    int particleIndex;
    int[] particleX;
    int[] particleY;
    int[] particleSpeed;
    int[] particleColor;
    int[] particleLife;
    int[] particleFrame;
    int[] particleTargetX;
    int[] particleTargetY;
    boolean[] particleActive;
    int selectedX;
    int selectedY;
    boolean selecting;
    public int[] spinDirection;
    public int[] spinSpeed;
    int[] spinAngle;

    // ── Laser puzzle ──────────────────────────────────────────────────────────
    byte[] boardsPerLevel;
    int beamMode;
    byte targetsLeft;
    boolean[][] targetsHit;
    boolean[][] targetsHitBefore;
    boolean emitterQueued;
    int[][] pendingEmitters;
    int[][] beamSegments;
    int beamDx;
    int beamDy;
    int[] portalX;
    int[] portalY;
    int laserMoves;
    short[][] barOffsetX;
    short[][] barOffsetY;
    public int angle;
    public int sinValue;
    public int cosValue;

    /**
     * The 4x4 grid is solved when all four rows, columns and 2x2 blocks pass checkRegion.
     */
    final boolean isSolved() {
        for (int side = 0; side < 4; side++) {
            if (!isRowComplete(side)) return false;
        }
        for (int side = 0; side < 4; side++) {
            if (!isColumnComplete(side)) return false;
        }
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                if (!isBlockComplete(col, row)) return false;
            }
        }
        return true;
    }

    final boolean isRowComplete(int row) {
        return checkRegion(0, 3, row, row);
    }

    final boolean isColumnComplete(int col) {
        return checkRegion(col, col, 0, 3);
    }

    final boolean isBlockComplete(int col, int row) {
        // Blocks are 2x2. Block (1,0) covers columns 2-3 and rows 0-1.
        return checkRegion(col << 1, (col << 1) + 1, row << 1, (row << 1) + 1);
    }

    final boolean checkRegion(int minCol, int maxCol, int minRow, int maxRow) {
        int mask = 0;
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                mask |= 1 << board[row][col];
            }
        }
        // 0x1e is bits 1 to 4, so a region passes only when it holds 1, 2, 3 and 4. An empty 0
        // sets bit 0, and a repeat leaves a bit unset.
        return mask == 0x1e;
    }

    final void trySlide(int slideDirX, int slideDirY) {
        int center = board[3][3];
        int target = board[3 + slideDirY][3 + slideDirX];
        // 99 marks a wildcard piece that matches anything
        if (center != 99 && target != 99 && center % 7 != target % 7 && center / 7 != target / 7) {
            // Frame 4 is the empty look. Segments 0..timeSegments are lit, so the redraw after the
            // decrement empties the topmost lit one. At -1 none are left and the puzzle is lost.
            drawTimeSegment(timeSegments + 1, 4);
            timeSegments--;
            drawTimeSegment(timeSegments + 1, 4);
            if (timeSegments < 0) {
                changeState(4);
                finishPuzzle();
                showMessage(1, 222);
            }
            return;
        }
        sliding = true;
        this.slideDirX = slideDirX;
        this.slideDirY = slideDirY;
        slideProgress = 0;
        slideDelay = 0;
        if (center == 99) {
            spawnParticles(99, -1);
        } else {
            spawnParticles(center, target);
        }
        // The centre empties to -1, and the three cells on each arm get an offset back toward it.
        // A zero direction component only writes 0 into the centre entry.
        board[3][3] = -1;
        for (int step = 1; step < 4; step++) {
            slideX[3][3 + step * slideDirX] = -slideDirX;
        }
        for (int step = 1; step < 4; step++) {
            slideY[3 + step * slideDirY][3] = -slideDirY;
        }
    }

    final void spawnParticles(int symbol, int other) {
        // symbol / 7 picks one of four meters, so non-wildcard symbols must stay below 28.
        int meter = symbol / 7;
        if (symbol == 99) {
            meter = 99;
        }
        // Particles come in groups of eight. particleIndex steps 0, 8, 16, 24 and wraps, so a
        // fifth call reuses the oldest group. A full meter spawns none.
        for (int index = particleIndex; index < particleIndex + 8; index++) {
            if (meter == 99 || meters[meter] < 100) {
                particleActive[index] = true;
                particleFrame[index] = 0;
                particleX[index] = 88;
                particleY[index] = 134;
                particleLife[index] = 32;
                if (meter == 99) {
                    if (meter == 99) {
                        particleColor[index] = GameCore.randomInt(4);
                    } else {
                        particleColor[index] = meter;
                    }
                    // Wildcard particles get a random colour and a target equal to their start, so
                    // they do not travel.
                    particleTargetX[index] = particleX[index];
                    particleTargetY[index] = particleY[index];
                } else {
                    particleColor[index] = meter;
                    particleTargetX[index] = slotTableX[meter];
                    particleTargetY[index] = slotTableY[meter];
                }
            }
        }
        if (meter != 99 && meters[meter] < 100) {
            // A match adds 10, and two identical pieces add 20. Meters stop at 100, and the puzzle
            // is won only when all four are full.
            meters[meter] += 10;
            if (symbol == other) {
                meters[meter] += 10;
            }
            if (meters[meter] >= 100) {
                meters[meter] = 100;
                int fullMeters = 4;
                for (int m = 0; m < 4; m++) {
                    if (meters[m] < 100) {
                        fullMeters--;
                    }
                }
                if (fullMeters >= 4) {
                    recordWin();
                    changeState(5);
                    finishPuzzle();
                    showMessage(1, 221);
                } else {
                    showMessage(1, 219);
                }
            }
        }
        particleIndex += 8;
        if (particleIndex >= 32) {
            particleIndex = 0;
        }
    }

    final void drawTimeSegment(int segment, int frame) {
        if (segment >= 0 && segment <= 27) {
            // Segments run 0 to 27. Offsets are subtracted from 220 so the bar grows upward. The
            // 9x8 clip shows one frame of a horizontal strip, with frame n starting n*9 pixels in.
            // Anchor 20 is TOP|LEFT.
            int x = 88 + barOffsetX[gameType][segment];
            int offset = 0;
            int y = 220 - barOffsetY[gameType][segment];
            bufferGraphics.setClip(x, y, 9, 8);
            bufferGraphics.drawImage(sprites[59 + gameType], x - frame * 9, y, 20);
        }
    }

    /** Rotates the eight cells around the centre of the board by one step. */
    final void rotateRing() {
        // ringCopy keeps the old 3x3 so no cell reads an overwritten value. Each edge cell takes
        // its neighbour's value clockwise: left-middle moves to top-left, top-left to top-middle,
        // and so on. The centre is untouched.
        ringCopy = new int[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                ringCopy[row][col] = board[2 + row][2 + col];
            }
        }
        board[2][2] = ringCopy[1][0];
        board[2][3] = ringCopy[0][0];
        board[2][4] = ringCopy[0][1];
        board[3][4] = ringCopy[0][2];
        board[4][4] = ringCopy[1][2];
        board[4][3] = ringCopy[2][2];
        board[4][2] = ringCopy[2][1];
        board[3][2] = ringCopy[2][0];
    }

    /** Starts a reshuffle when no neighbour of the centre piece matches it. */
    final void checkForMoves() {
        int center = board[3][3];
        int found = 0;
        for (int col = 2; col < 5; col++) {
            for (int row = 2; row < 5; row++) {
                if (col != 3 || row != 3) {
                    int cell = board[row][col];
                    // Same match rule as trySlide. A wildcard among the eight neighbours or in the
                    // centre always counts as a move.
                    if ((center % 7 == cell % 7 || center / 7 == cell / 7) && (col != 3 || row != 3) || cell == 99 || center == 99) {
                        found = 1;
                        // Setting both counters to 99 leaves both loops at the first match.
                        row = 99;
                        col = 99;
                    }
                }
            }
        }
        if (found == 0) {
            // With no move left, every arm cell is pushed outward: left and up by -1, right and
            // down by +1.
            sliding = true;
            stuck = true;
            reshuffle = true;
            delay(500L);
            slideProgress = 0;
            slideX[3][0] = -1;
            slideX[3][1] = -1;
            slideX[3][2] = -1;
            slideX[3][4] = 1;
            slideX[3][5] = 1;
            slideX[3][6] = 1;
            slideY[0][3] = -1;
            slideY[1][3] = -1;
            slideY[2][3] = -1;
            slideY[4][3] = 1;
            slideY[5][3] = 1;
            slideY[6][3] = 1;
        }
    }

    final void completeStage() {
        transitionFrame = 0;
        transitionTimer = 30;
        stageStates[stageRow][stageColumn] = 2;
        // Raised before scoring, so each cleared stage is worth 5 more than the last.
        scoreValue += 5;
        addScore(scoreKind, scoreValue, 0);
        lastStageColumn = stageColumn;
        // Row 3 holds one stage, in column 1. Clearing it moves to row 4, which ends the world.
        if (++stageRow == 3) {
            if (saveData[10] == 9) {
                // Filled only while the slot holds 9. Adding 1 or 2 before % 3 always gives a
                // value different from saveData[6 + stageColumn]; from 2 it gives 0 or 1.
                saveData[10] = (byte) ((saveData[6 + stageColumn] + 1 + GameCore.randomInt(2)) % 3);
            }
            stageColumn = 1;
        }
        if (stageRow > 3) {
            // Computed before worldIndex++, so world 1 leads to screen 27.
            nextScreen = worldIndex * 14 + 13;
            goToScreen(nextScreen, 0);
            worldIndex++;
            phase = 5;
            return;
        }
        // Only a stage still at 0 is opened; one already at 2 stays cleared.
        if (stageStates[stageRow][stageColumn] == 0) {
            stageStates[stageRow][stageColumn] = 1;
        }
        phase = 6;
        refreshStage();
    }

    final void loadLaserBoard(int index) {
        boardSize = 8;
        board = new int[8][8];
        byte[] cells = GameCore.decode(GameCore.loadData(201)[index]);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Level data is row-major, eight cells per row.
                board[row][col] = cells[row * 8 + col];
            }
        }
        int swapRow = 0;
        int swapCol = 0;
        // move eight random pieces onto random empty (16) cells
        for (int n = 0; n < 8; n++) {
            int srcRow;
            int srcCol;
            // Sources are codes below 7 and destinations code 16. Each loop spins until one is
            // found, so the board needs at least one of each. Moves keep the counts, so this holds
            // for all eight moves.
            do {
                srcRow = GameCore.randomInt(8);
                srcCol = GameCore.randomInt(8);
            } while (board[srcRow][srcCol] >= 7);
            int dstRow;
            int dstCol;
            do {
                dstRow = GameCore.randomInt(8);
                dstCol = GameCore.randomInt(8);
            } while (board[dstRow][dstCol] != 16);
            board[dstRow][dstCol] = board[srcRow][srcCol];
            board[srcRow][srcCol] = 16;
        }
        // randomInt(3) is drawn again at every test of the condition, not once, so the shuffle
        // counts are not equally likely.
        for (int n = 0; n < GameCore.randomInt(3); n++) {
            shuffleBoard();
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 15:
                        // Fixed only after the random moves, which may already have moved a
                        // portal, since 6 is below 7.
                        fixedCells[row][col] = true;
                        break;
                    case 17:
                        cellVariants[row][col] = GameCore.randomInt(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final void traceBeams() {
        pendingEmitters = new int[8][8];
        if (targetsHit != null) {
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    // Previous hits are kept so traceBeam can tell a newly lit target, which shows
                    // message 220, from one that stayed lit. targetsHitBefore must be allocated
                    // before this runs.
                    targetsHitBefore[row][col] = targetsHit[row][col];
                }
            }
        }
        targetsHit = new boolean[8][8];
        beamSegments = new int[8][8];
        int portals = 0;
        portalX = new int[2];
        portalY = new int[2];
        targetsLeft = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 6:
                        // Only two portal slots exist, so the board may hold at most two 6 cells.
                        portalX[portals] = col;
                        portalY[portals] = row;
                        portals++;
                        break;
                    case 15:
                        targetsLeft++;
                        break;
                    default:
                        break;
                }
            }
        }
        emitterQueued = false;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        traceBeam(board[row][col], col, row);
                        break;
                    default:
                        break;
                }
            }
        }
        // emitters reached by a beam fire in turn until none is left
        while (emitterQueued) {
            // Cleared before each pass. traceBeam sets it again whenever a relay queues an
            // emitter.
            emitterQueued = false;
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    switch (pendingEmitters[row][col]) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            traceBeam(pendingEmitters[row][col], col, row);
                            // Clearing the cell lets a later pass queue this relay again.
                            pendingEmitters[row][col] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    final void traceBeam(int emitter, int x, int y) {
        int newTarget = 0;
        // 7 fires up, 8 right, 9 down, 10 left. The emitter cell's leaving side is marked before
        // the first step.
        this.beamDx = 0;
        this.beamDy = 0;
        switch (emitter) {
            case 7:
                this.beamDy = -1;
                break;
            case 8:
                this.beamDx = 1;
                break;
            case 9:
                this.beamDy = 1;
                break;
            case 10:
                this.beamDx = -1;
                break;
            default:
                break;
        }
        markBeam(-1, x, y, this.beamDx, this.beamDy);
        int cellX = x + this.beamDx;
        int cellY = y + this.beamDy;
        // 64 steps cover every cell once, and step = 99 ends the loop early. The first cell is
        // read before any bounds check, so an emitter must not face the board edge.
        for (int step = 0; step < 64; step++) {
            int stopped = 0;
            int blocked = 0;
            int prevX = cellX;
            int prevY = cellY;
            int prevDx = this.beamDx;
            int prevDy = this.beamDy;
            switch (board[cellY][cellX]) {
                // Mirror 0 turns up to right and right to up. Mirror 1 turns up to left and right
                // to down.
                case 0:
                    if (this.beamDy != 0) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx != 0) {
                        turnBeam(false);
                    }
                    break;
                case 1:
                    if (this.beamDy != 0) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx != 0) {
                        turnBeam(true);
                    }
                    break;
                case 2:
                    // Relays 2 to 5 accept one incoming direction. The beam turns clockwise and
                    // goes on, and an emitter facing the opposite way is queued on the same cell.
                    // Example: 2 takes an upward beam, sends it right and queues 10, which fires
                    // left. Any other direction is blocked.
                    if (this.beamDy == -1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(10, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 3:
                    if (this.beamDx == 1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(7, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 4:
                    if (this.beamDy == 1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(8, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 5:
                    if (this.beamDx == -1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(9, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 6:
                    // portal: continue from the other portal
                    for (int portal = 0; portal < 2; portal++) {
                        if (cellX == portalX[portal] && cellY == portalY[portal]) {
                            // In beamMode 6 the beam still moves to the other portal but stops
                            // there.
                            if (beamMode == 6) {
                                stopped = 1;
                            }
                            if (portal == 0) {
                                cellX = portalX[1];
                                cellY = portalY[1];
                            } else {
                                cellX = portalX[0];
                                cellY = portalY[0];
                            }
                            // portal = 3 ends the loop; otherwise the jumped-to portal would match
                            // the next pass and send the beam back.
                            portal = 3;
                        }
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    blocked = 1;
                    break;
                // Corners join two sides and stop beams from the others: 11 top and left, 12 top
                // and right, 13 bottom and right, 14 bottom and left.
                case 11:
                    if (this.beamDy == 1) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx == 1) {
                        turnBeam(false);
                        break;
                    }
                    stopped = 1;
                    break;
                case 12:
                    if (this.beamDy == 1) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx == -1) {
                        turnBeam(true);
                        break;
                    }
                    stopped = 1;
                    break;
                case 13:
                    if (this.beamDy == -1) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx == -1) {
                        turnBeam(false);
                        break;
                    }
                    stopped = 1;
                    break;
                case 14:
                    if (this.beamDy == -1) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx == 1) {
                        turnBeam(true);
                        break;
                    }
                    stopped = 1;
                    break;
                case 15:
                    if (!targetsHit[cellY][cellX]) {
                        targetsHit[cellY][cellX] = true;
                        targetsLeft--;
                        if (!targetsHitBefore[cellY][cellX]) {
                            newTarget = 1;
                        }
                    }
                    // A target absorbs the beam. With zero direction the loop re-reads this cell
                    // until step 64, and the targetsHit check keeps it from being counted twice.
                    this.beamDy = 0;
                    this.beamDx = 0;
                    break;
                case 17:
                    stopped = 1;
                    break;
                default:
                    break;
            }
            if (stopped != 0 || blocked != 0) {
                this.beamDy = 0;
                this.beamDx = 0;
                step = 99;
            }
            // Stopped cells get no marks. A blocked cell already has its direction cleared, so
            // only its entry side, at prevX and prevY, is marked.
            if (stopped == 0 || blocked != 0) {
                markBeam(1, prevX, prevY, prevDx, prevDy);
                markBeam(-1, cellX, cellY, this.beamDx, this.beamDy);
            }
            cellX += this.beamDx;
            cellY += this.beamDy;
            if (cellX < 0 || cellY < 0 || cellX >= 8 || cellY >= 8) {
                step = 99;
            }
        }
        // targetsLeft is shared by every beam in one traceBeams pass, so whichever beam lights the
        // last target ends the puzzle.
        if (targetsLeft <= 0) {
            recordWin();
            changeState(5);
            finishPuzzle();
            showMessage(1, 221);
            return;
        }
        if (newTarget != 0) {
            showMessage(1, 220);
        }
    }

    final void turnBeam(boolean clockwise) {
        int dx = this.beamDx;
        int dy = this.beamDy;
        this.beamDy = 0;
        this.beamDx = 0;
        if (clockwise) {
            // Clockwise on screen, where y grows downward: (dx,dy) becomes (-dy,dx), so up (0,-1)
            // becomes right (1,0). The other way gives (dy,-dx).
            this.beamDx = -dy;
            this.beamDy = dx;
            return;
        }
        this.beamDx = dy;
        this.beamDy = -dx;
    }

    final boolean queueEmitter(int emitter, int x, int y) {
        // A cell keeps the first emitter queued for it until it fires; later requests return
        // false.
        if (pendingEmitters[y][x] == 0) {
            pendingEmitters[y][x] = emitter;
            return true;
        }
        return false;
    }

    /** Sets the bit for the beam side entering (-1) or leaving (1) a cell. */
    final void markBeam(int side, int x, int y, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        // Precedence makes this (5 + 3*side*(dx-dy)) >> |dy|. With side -1 it gives the side the
        // direction points to: up 1, right 2, down 4, left 8. Side 1 gives the opposite side.
        // Example: dy 1, side -1 gives (5+3)>>1 = 4.
        int bit = 5 + 3 * side * (dx - dy) >> Math.abs(dy);
        // The bit is added only when not yet set, so the sum acts as a bitwise OR when beams cross
        // a cell.
        if ((beamSegments[y][x] & bit) == 0) {
            beamSegments[y][x] += bit;
        }
    }

    final void drawWheel(Graphics graphics) {
        // The +1 keeps spacing at least 1, so the loop advances and % spacing never divides by
        // zero. Example: width 40 gives 1627200 / 85910 = 18, so 19 degrees.
        int spacing = 40680 * sprites[17].getWidth() / 85910 + 1;
        for (int deg = 70; deg < 200; deg += spacing) {
            setAngle((deg + frameCounter % spacing) % 360);
            drawWheelItem(graphics, -1, false);
        }
        for (int offset = -2; offset <= 2; offset++) {
            // Adding the item count menuData[2] keeps the index non-negative. Example: 5 items,
            // index 0, offset -2 gives 3.
            int item = (menuIndex + offset + menuData[2]) % menuData[2];
            int image = menuData[4 + item * 4 + 2];
            // Items sit 40 degrees apart around 135, shifted by wheelOffset in wheelDirection.
            setAngle(offset * 40 + wheelOffset * wheelDirection + 135);
            drawWheelItem(graphics, image, isItemMarked(item));
        }
    }

    final boolean isItemMarked(int item) {
        boolean marked = false;
        // Items are four ints each from menuData[4]: +0 is compared with 326 here, +2 is the
        // sprite and +3 the flags.
        if (menuId == 136) {
            marked = menuData[4 + item * 4 + 0] == 326;
        } else {
            int flags;
            if ((flags = menuData[4 + item * 4 + 3]) == 1073741828) {
                marked = worldsCleared[0] && worldsCleared[1] && worldsCleared[2];
            } else if ((flags & 0x4000000) != 0) {
                // Bits 8 to 15 of the flags hold the key, so 0x04000300 reads key 3. The item is
                // marked when that value is 0.
                marked = core.getValue((flags & 0xff00) >> 8) == 0;
            }
        }
        return marked;
    }

    final void drawWheelItem(Graphics graphics, int image, boolean marked) {
        // sinValue and cosValue use 1024 as one, so sinValue 1024 puts x at 175 - 123 = 52. Anchor
        // 3 centres the image on that point.
        int x = 175 - (123 * sinValue >> 10);
        int y = 219 + (119 * cosValue >> 10);
        if (image == -1) {
            graphics.drawImage(sprites[17], x, y, 3);
            return;
        }
        graphics.drawImage(sprites[1], x, y, 3);
        graphics.drawImage(sprites[image], x, y, 3);
        if (marked) {
            graphics.drawImage(sprites[16], x, y, 3);
        }
    }

    final void resetSparkle(int index) {
        sparkleX[index] = 88 + GameCore.randomInt(88);
        sparkleY[index] = GameCore.randomInt(36);
    }

    final void resetFaller(int index) {
        fallX[index] = GameCore.randomInt(176);
        fallY[index] = -GameCore.randomInt(880);
        fallSpeed[index] = 0;
        fallKind[index] = GameCore.randomInt(2);
    }

    public final void startPuzzle() {
        introTimer = 20;
        comboTimer = 0;
        comboCount = 0;
        moveCount = 0;
        cursorX = 0;
        cursorY = 0;
        switch (gameType) {
            case 0:
                // 32 particle slots, four groups of eight for spawnParticles.
                particleX = new int[32];
                particleY = new int[32];
                particleSpeed = new int[32];
                particleLife = new int[32];
                particleColor = new int[32];
                particleFrame = new int[32];
                particleTargetX = new int[32];
                particleTargetY = new int[32];
                particleActive = new boolean[32];
                meters = new int[4];
                meterOffsets = new int[4];
                meterOffsets[0] = -32;
                meterOffsets[1] = -32;
                meterOffsets[2] = -32;
                meterOffsets[3] = -32;
                fallX = new int[2];
                fallY = new int[2];
                fallSpeed = new int[2];
                fallKind = new int[2];
                for (int i = 0; i < 2; i++) {
                    resetFaller(i);
                }
                chainTimer = 0;
                chainCount = 0;
                slideDelay = 5;
                reshuffle = false;
                if (endlessMode) {
                    // Precedence gives 2 + ((level + bonusLevel) >> 2), so level 5 with bonus 3
                    // gives 4. The result is capped at 7 below.
                    symbolCount = 2 + (level + bonusLevel >> 2);
                } else {
                    symbolCount = SYMBOL_COUNTS[level];
                }
                if (symbolCount > 7) {
                    symbolCount = 7;
                }
                board = new int[7][7];
                fillBoard();
                break;
            case 1:
                generateSudoku();
                givenCells = new boolean[4][4];
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 4; row++) {
                        // Cells that are non-zero after generation become givens.
                        if (board[row][col] > 0) {
                            givenCells[row][col] = true;
                        }
                    }
                }
                selecting = false;
                selectedY = -1;
                selectedX = -1;
                spinDirection = new int[4];
                spinDirection[0] = -1;
                spinDirection[1] = 1;
                spinDirection[2] = -1;
                spinDirection[3] = 1;
                spinSpeed = new int[4];
                for (int i = 0; i < 4; i++) {
                    spinSpeed[i] = 7;
                }
                spinAngle = new int[4];
                prepareSudoku();
                break;
            case 2:
                beamMode = 16;
                resetLaserState();
                laserMoves = 0;
                cellVariants = new int[8][8];
                fixedCells = new boolean[8][8];
                if (endlessMode) {
                    loadLaserBoard(level);
                } else {
                    int firstBoard = 0;
                    for (int l = 0; l < level; l++) {
                        // Boards are stored level after level, and firstBoard sums the counts of
                        // earlier levels. With counts 3 and 4, level 1 picks from 3 to 6.
                        firstBoard += boardsPerLevel[l];
                    }
                    loadLaserBoard(firstBoard + GameCore.randomInt(boardsPerLevel[level]));
                }
                // Allocated before traceBeams, which copies any earlier targetsHit into it.
                targetsHitBefore = new boolean[8][8];
                do {
                    traceBeams();
                } while (targetsLeft == 0);
                break;
            default:
                break;
        }
        elapsed = 0;
        if (endlessMode) {
            int total = 0;
            int penalty = 0;
            switch (gameType) {
                case 0:
                    total = 95;
                    penalty = (level + bonusLevel >> 1) * 4;
                    break;
                case 1:
                    total = 85;
                    penalty = (level + bonusLevel) * 5 >> 1;
                    break;
                case 2:
                    total = 75;
                    penalty = (level + bonusLevel >> 1) * 5 >> 1;
                    break;
                default:
                    break;
            }
            // The bar has 28 segments. Example: total 95 gives 95*33/28 = 111 per segment.
            segmentLength = segmentTimer = total * 33 / 28;
            // timeSegments is the index of the top lit segment. Type 0, level 4, bonus 2: penalty
            // 12 and (83*33)/111 = 24, so 25 segments are lit.
            timeSegments = (total - penalty) * 33 / segmentLength;
        } else {
            segmentLength = segmentTimer = TIME_TABLE[gameType][7] * 33 / 28;
            if (gameType != 1) {
                timeSegments = TIME_TABLE[gameType][level] * 33 / segmentLength;
            }
        }
        finished = false;
        // All 28 segments are drawn empty with frame 4, then 0..timeSegments are lit with frame 0.
        // A negative timeSegments lights none.
        for (int i = 0; i <= 27; i++) {
            drawTimeSegment(i, 4);
        }
        for (int i = 0; i <= timeSegments; i++) {
            drawTimeSegment(i, 0);
        }
    }
}
