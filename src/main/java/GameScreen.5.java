import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// ================================================================
// Main Game Canvas
// ================================================================
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{

    int phase;

    private Graphics graphics;

    public int score;

    int cursorIndex;

    int level;

    protected long elapsedMillis;

    boolean paused;

    boolean soundOn;

    public int cameraX;

    Player[] players;

    int index;

    int count;

    int lineCount;

    int memoryLimit;

    int animFrame2;

    int phase2;

    public int[] currentLayout;

    public int bonus;

    public int coins;

    public int[] pendingFlags;

    public int mode;

    /**
     * This is the code of the action handleTransition runs when a transition ends. -1 means none.
     */
    int attackCooldown;

    int frameCounter;

    static final int[] easeTable;

    static final int[][] frameTable;

    int cursorY;

    int cooldown;

    int digitIndex;

    boolean actionPending;

    int currentSlot;

    int cursorRow;

    int lastSlot;

    int bgX;

    int bgY;

    int combo;

    boolean boardDirty;

    int battleStep;

    int animPhase;

    int[] pointX;

    int[] pointY;

    int activePointer;

    byte[][] cellGrid;

    boolean[][] cellFlags;

    byte[] extraData;

    boolean flagSet;

    boolean freeMode;

    int steps;

    int maxSteps;

    int[] entityKinds;

    int[] entityAnim;

    int[] entityFrameCount;

    int[] entityFrameLen;

    int[] entityHp;

    int[] entityMaxHp;

    int entityCount;

    int bgOffset;

    int bounceCount;

    int bounceStep;

    public int bannerOffset;

    public int blinkCountdown;

    public int flashDir;

    public int barWidth;

    public int barHeight;

    int fallCount;

    boolean dirty;

    boolean landed;

    int centerX;

    int colorMode;

    int actionTimer;

    int countdown;

    public byte[] animDurations;

    boolean[] achievements;

    int menuCursor;

    int menuCount;

    boolean hardMode;

    int combo2;

    int bonusCount;

    int scrollTimer;

    int delayTicks;

    int animTimer;

    int animReset;

    int[][] board;

    boolean[][] locked;

    boolean[][] revealedTiles;

    int boardWidth;

    int boardHeight;

    int cursorCol;

    int cursorRow2;

    int cursorActive;

    /**
     * This is the pending entry to check on the next step. -1 means none.
     */
    int pendingAction;

    boolean quitRequested;

    public int[] arrowX;

    public int[] arrowY;

    int[] arrowDX;

    int[] arrowDY;

    public boolean arrowsReady;

    int arrowStep;

    int arrowDir;

    boolean shaking;

    int hintX;

    boolean busy;

    int bgLayer;

    int[] effectFrames;

    int cellX;

    int cellY;

    boolean hasTarget;

    int hoverFrame;

    int hunterCooldown;

    boolean bossFlag;

    int[] batX;

    int[] batY;

    int[] batDx;

    int[] batDy;

    int[] batFrame;

    int heldTile;

    public int accumTicks;

    /**
     * These are key bits collected while less than 30 time units are banked.
     */
    public int heldKeysLow;

    public int bonusScore;

    public boolean holdingPiece;

    final void setMenuLayout(int layout)
    {
        this.currentLayout[3] = layout;
        if (layout != -1) { this.pendingFlags[4] = 323; }

        switch (layout)
        {
            case -2:
                this.currentLayout[0] = 308;
                this.currentLayout[4] = 371;
                break;
            case -3:
                this.currentLayout[0] = 309;
                this.currentLayout[4] = 372;
                break;
            case -4:
                this.currentLayout[0] = 307;
                this.currentLayout[4] = 373;
                break;
        }
    }

    /**
     * This scans the entries at pendingFlags[5] and [9]. keyType 0 matches the value 1, and any
     * other keyType matches 2. The last match wins and is left in pendingAction, and the return
     * value is always false.
     */
    public final boolean findPendingByKey(int keyType)
    {
        for (int i = 0; i < 2; i++)
        {
            if (this.pendingFlags[4 + i * 4 + 1] == (keyType == 0 ? 1 : 2))
            {
                this.pendingAction = i;
            }
        }
        return false;
    }

    public final void keyPressed(int keyCode)
    {
        this.handleKey(keyCode);
    }

    // 每累计 30 个时间单位处理一次输入，一次最多处理两轮
    public final synchronized void
    updateFrame(long keyInfo, int keycode, long key1_0, long key1_1)
    {
        // Time is banked in units of 30. Below one unit the keys are only merged into heldKeysLow
        // and bonusScore, so a key seen between steps still reaches the next step.
        this.accumTicks += keyInfo;
        if (this.accumTicks < 30)
        {
            this.heldKeysLow |= (int) key1_0;
            this.bonusScore |= (int) key1_1;
            return;
        }
        // Keys banked by earlier short calls are folded into this step and the banks are cleared,
        // so each bit is delivered once.
        key1_0 |= this.heldKeysLow;
        key1_1 |= this.bonusScore;
        this.heldKeysLow = 0;
        this.bonusScore = 0;
        int pass = 0;
        this.holdingPiece = true;
        // Each pass of this loop spends 30 units. processInput runs at most twice, and the second
        // run happens only if the first did not clear holdingPiece. Example: a bank of 10 plus
        // keyInfo 95 makes 105, which gives three passes, two calls and 15 units left over.
        do
        {
            this.accumTicks -= 30;
            if (pass == 0 || this.holdingPiece && pass < 2)
            {
                this.processInput(keyInfo, keycode, key1_0, key1_1);
                // Pressed-key bits are cleared after the first call, so a second catch-up call
                // cannot act on the same press twice. Held keys are passed to both calls.
                key1_1 = 0;
            }
            ++pass;
        }
        while (this.accumTicks >= 30);
    }

    public final void
    processInput(long ticks, int event, long heldKeys, long pressedKeys)
    {
        // cursorActive cycles through 3, 2, 1, 0, -1 and back to 3, a period of five steps.
        this.cursorActive--;
        if (this.cursorActive < -1)
        {
            this.cursorActive = 3;
        }

        if (this.arrowsReady)
            this.handleTransition(event);

        if (this.pendingAction != -1)
        {
            // A pending entry fires only on events whose top nibble is 0x2 and outside a
            // transition. pendingFlags holds four ints per entry from index 4, with the command at
            // offset 3. Handling one clears holdingPiece, so updateFrame runs no second call this
            // step.
            if ((event & 0xF0000000) == 0x20000000 && !this.arrowsReady)
            {
                int command;
                if ((command = this.pendingFlags[4 + 4 * this.pendingAction + 3]) != 0)
                {
                    this.handleCommand(command);
                    this.pendingAction = -1;
                    this.holdingPiece = false;
                    return;
                }
            }
            // The pending request is dropped whether or not it fired, so it never carries over to
            // the next step.
            this.pendingAction = -1;
        }

        if (this.quitRequested && (event & 0xF0000000) == 0x20000000)
        {
            // The low 12 bits hold the key code, and bits 12 to 15 select the case below.
            int keyCode = event & 0xFFF;
            this.quitRequested = false;

            switch (event & 0xF000)
            {
                case 0x3000:
                    if (keyCode == 2 || keyCode == 3)
                    {
                        this.setStateBits(0);
                        this.openScreen(220);
                        this.resetKeys();
                        this.arrowStep = 16;
                        this.arrowsReady = false;
                        return;
                    }
                    // Key 1 here keeps the quit request open. Any other key lets it lapse.
                    if (keyCode == 1)
                    {
                        this.quitRequested = true;
                    }
                    break;

                case 0x8000:
                    if (keyCode == 1)
                    {
                        this.setStateBits(0);
                        this.openScreen(240);
                        this.resetKeys();
                        this.arrowStep = 16;
                        this.arrowsReady = false;
                        return;
                    }
                    break;
            }
        }

        // The mask keeps the top nibble and bits 12 to 15. Cases below 0x10000 therefore cover
        // events whose top nibble is 0.
        switch (event & 0xF000F000)
        {
            case 0x2000:
                this.startGame(6);
                break;

            case 0x3000:
                if ((event & 0xFFF) == 1)
                {
                    switch (this.mode)
                    {
                        case 0:
                            this.startGame(3);
                            break;
                        case 1:
                            this.startGame(4);
                            break;
                        case 2:
                            this.startGame(5);
                            break;
                    }
                    this.resetBuffer();
                }
                break;

            case 0x7000:
            case 0x20007000:
                break;

            case 0x8000:
                this.startGame(1);
                this.resetBuffer();
                break;

            case 0x9000:
                this.startGame(2);
                this.resetBuffer();
                break;

            case 0x20003000:
            {
                int keyCode;
                if ((keyCode = event & 0xFFF) == 0)
                {
                    if (!this.arrowsReady)
                        this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }

                if (!this.arrowsReady && this.pendingFlags[7] == 0 && (keyCode == 2 || keyCode == 3))
                {
                    this.initRegion(321, 2, 0, 1073741829);
                    if (keyCode == 2)
                        this.initRegion(322, 1, 0, 1073741840);
                }

                this.updateFrame2(ticks, event, heldKeys, pressedKeys);

                if (!this.arrowsReady)
                {
                    switch (keyCode)
                    {
                        case 2:
                            if (this.dirty && this.barWidth >= 141)
                            {
                                if ((pressedKeys & 0x40004L) != 0L && this.menuCursor > 0)  // 上键
                                    --this.menuCursor;
                                if ((pressedKeys & 0x80100L) != 0L && this.menuCursor < this.menuCount)  // 下键
                                    ++this.menuCursor;

                                // Confirm first advances through the remaining menu entries. Only
                                // at the last one does it set landed and record
                                // achievements[mode], so mode must be a valid index there.
                                if ((pressedKeys & 0x100020L) != 0L)
                                {
                                    if (this.menuCursor < this.menuCount)
                                    {
                                        ++this.menuCursor;
                                        break;
                                    }

                                    this.landed = true;
                                    this.achievements[this.mode] = true;
                                }
                            }
                            break;

                        case 3:
                            // scrollTimer grows by 30 per processed step outside hard mode.
                            if (!this.hardMode)
                                this.scrollTimer += 30;
                            // Until this mode's achievement is set, the step starts its intro.
                            // resetHero sets dirty, so this branch does not restart while the
                            // intro plays.
                            if (!this.achievements[this.mode] && !this.dirty)
                            {
                                this.actionTimer = 0;
                                this.playSoundLoop(this.getString(800 + this.mode), 129, 8, true);
                                this.resetHero();
                                this.setStateBits(2);
                                this.resetKeys();
                                break;
                            }

                            switch (this.mode)
                            {
                                case 0:
                                    if (!this.shaking && !this.busy)
                                    {
                                        if ((pressedKeys & 0x40004L) != 0L) this.startMove(0, -1);  // 向上
                                        if ((pressedKeys & 0x80100L) != 0L) this.startMove(0, 1);   // 向下
                                        if ((pressedKeys & 0x10010L) != 0L) this.startMove(-1, 0);  // 向左
                                        if ((pressedKeys & 0x20040L) != 0L) this.startMove(1, 0);   // 向右
                                        if ((pressedKeys & 0x100020L) != 0L) { this.shaking = true; this.hintX = 1; }
                                    }
                                    break;
                                case 1:
                                    if ((pressedKeys & 0x40004L) != 0L && this.cursorRow2 > 0)              this.cursorRow2--;
                                    // board is indexed [cursorRow2][cursorCol], so cursorRow2 is
                                    // bounded by boardWidth and cursorCol by boardHeight.
                                    if ((pressedKeys & 0x80100L) != 0L && this.cursorRow2 < this.boardWidth - 1) this.cursorRow2++;
                                    if ((pressedKeys & 0x10010L) != 0L && this.cursorCol > 0)   this.cursorCol--;
                                    if ((pressedKeys & 0x20040L) != 0L && this.cursorCol < this.boardHeight - 1)  this.cursorCol++;
                                    if ((pressedKeys & 0x100020L) != 0L)
                                    {
                                        // The first confirm picks an unrevealed cell as the
                                        // target. A second confirm on the same cell cycles it, and
                                        // a confirm anywhere else does nothing.
                                        if (!this.hasTarget)
                                        {
                                            if (!this.revealedTiles[this.cursorRow2][this.cursorCol])
                                            {
                                                this.cellX = this.cursorCol;
                                                this.cellY = this.cursorRow2;
                                                this.hasTarget = true;
                                                this.hoverFrame = 0;
                                            }
                                        }
                                        else if (this.cursorCol == this.cellX && this.cursorRow2 == this.cellY)
                                        {
                                            this.cycleCell();
                                            this.hasTarget = true;
                                            this.hoverFrame = 0;
                                        }
                                    }
                                    break;
                                case 2:
                                    if ((pressedKeys & 0x40004L) != 0L && (this.cursorRow2 > 0)) this.cursorRow2--;
                                    if ((pressedKeys & 0x80100L) != 0L && (this.cursorRow2 < this.boardWidth - 1)) this.cursorRow2++;
                                    if ((pressedKeys & 0x10010L) != 0L && (this.cursorCol > 0)) this.cursorCol--;
                                    if ((pressedKeys & 0x20040L) != 0L && (this.cursorCol < this.boardHeight - 1)) this.cursorCol++;

                                    // 与手中的方块交换
                                    if ((pressedKeys & 0x100020L) != 0L && (this.board[this.cursorRow2][this.cursorCol] < 7 || this.board[this.cursorRow2][this.cursorCol] == 16))
                                    {
                                        int previous = this.board[this.cursorRow2][this.cursorCol];
                                        this.board[this.cursorRow2][this.cursorCol] = this.heldTile;

                                        this.heldTile = previous;
                                        // locked follows the placed tile: it is true exactly when
                                        // that tile is 6, so swapping a 6 out unlocks the cell.
                                        if (this.board[this.cursorRow2][this.cursorCol] == 6)
                                            this.locked[this.cursorRow2][this.cursorCol] = true;
                                        else
                                            this.locked[this.cursorRow2][this.cursorCol] = false;

                                        if (this.holdingPiece)
                                        {
                                            // Goals are reset after any swap unless both tiles
                                            // were 16, since that swap leaves the board unchanged.
                                            if (this.heldTile != 16 || this.board[this.cursorRow2][this.cursorCol] != 16)
                                                this.resetGoals();
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
                break;
            }

            case 0x20008000:
                if (this.pendingFlags[7] == 0)
                {
                    this.initRegion(321, 2, 0, 1073741833);
                    if (this.dirty)
                        this.initRegion(322, 1, 0, 1073741840);
                }
                if ((event & 0xFFF) == 0 && !this.arrowsReady)
                {
                    this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }
                if (!this.arrowsReady)
                {
                    // While combo is positive, each step spends one unit of it and skips the view
                    // update.
                    if (this.combo > 0)
                    {
                        --this.combo;
                        break;
                    }
                    // 把视图逐步移向当前触点
                    int dx = this.pointX[this.activePointer] - 88;
                    int dy = this.pointY[this.activePointer] - 27;
                    // The step toward the pointer is a twentieth of the offset for pointer 0 and a
                    // thirtieth otherwise. It is never less than one unit while the offset is
                    // nonzero, so the view always arrives. Example: dx 45 gives 2, dx 15 gives 1,
                    // dx -45 gives -2.
                    int stepX = dx / (this.activePointer == 0 ? 20 : 30);
                    if (stepX == 0 && dx != 0)
                        stepX = dx < 0 ? -1 : 1;
                    int stepY = dy / (this.activePointer == 0 ? 20 : 30);
                    if (stepY == 0 && dy != 0)
                        stepY = dy < 0 ? -1 : 1;
                    this.bgX -= stepX;
                    this.bgY -= stepY;
                    // Both points shift by the same step, so they stay fixed relative to the
                    // background while bgX and bgY scroll.
                    for (int i = 0; i < 2; ++i)
                    {
                        this.pointX[i] -= stepX;
                        this.pointY[i] -= stepY;
                    }
                    // Once centred with no board active, colorMode becomes 0 or 14. Setting
                    // attackCooldown to 5 makes handleTransition start that sequence when the
                    // transition ends.
                    if (dx == 0 && dy == 0 && !this.boardDirty)
                    {
                        this.colorMode = 14 * this.activePointer;
                        this.attackCooldown = 5;
                        this.setDirections(true);
                    }
                    if (this.boardDirty)
                    {
                        // Input here waits until battleStep has counted up to 24.
                        if (this.battleStep != 24)
                            ++this.battleStep;
                        else
                        {
                            this.updateFall(event);

                            if (this.dirty)
                            {
                                if (this.barWidth == 141)
                                {
                                    if ((pressedKeys & 0x40004L) != 0L && this.menuCursor > 0)
                                        --this.menuCursor;
                                    if ((pressedKeys & 0x80100L) != 0L && this.menuCursor < this.menuCount)
                                        ++this.menuCursor;

                                    if ((pressedKeys & 0x100020L) != 0L)
                                    {
                                        if (this.menuCursor < this.menuCount)
                                            ++this.menuCursor;
                                        else if (++this.actionTimer >= this.animDurations[1 + this.cursorRow + this.extraData[3 * this.cursorRow + this.currentSlot] * 4 + 14 * this.activePointer])
                                        {
                                            this.attackCooldown = 3;
                                            this.setDirections(true);
                                        }
                                        else
                                            this.showHint(1 + this.cursorRow + this.extraData[3 * this.cursorRow + this.currentSlot] * 4 + 14 * this.activePointer, this.actionTimer);
                                    }
                                }
                            }
                            else
                            {
                                int slot = this.currentSlot;
                                int row = this.cursorRow;

                                if ((pressedKeys & 0x40004L) != 0L)  // 向上
                                {
                                    if (this.cursorRow == 3)
                                        slot = this.lastSlot;
                                    if (this.cursorRow != 0)
                                        --row;
                                }

                                if ((pressedKeys & 0x80100L) != 0L)  // 向下
                                {
                                    // Row 3 is reached only from row 2, only when the current cell
                                    // there is 2, and always at slot 1.
                                    if (this.cursorRow == 2)
                                    {
                                        if (this.cellGrid[2][this.currentSlot] == 2)
                                        {
                                            slot = 1;
                                            row = 3;
                                        }
                                    }
                                    else if (this.cursorRow < 3)
                                        ++row;
                                }

                                if ((pressedKeys & 0x10010L) != 0L)  // 向左
                                {
                                    // Left and right move between slots 0 to 2 only on row 0.
                                    if (this.currentSlot != 0 && this.cursorRow == 0)
                                        --slot;
                                }

                                if ((pressedKeys & 0x20040L) != 0L)  // 向右
                                {
                                    if (this.currentSlot != 2 && this.cursorRow == 0)
                                        ++slot;
                                }

                                // A move is committed only when the target cell is nonzero and
                                // differs from the current one. lastSlot keeps the slot left
                                // behind, so moving up from row 3 returns there.
                                if (this.cellGrid[row][slot] != 0 && (slot != this.currentSlot || row != this.cursorRow))
                                {
                                    this.lastSlot = this.currentSlot;
                                    this.currentSlot = slot;
                                    this.cursorRow = row;
                                }

                                // Cells holding 2 cannot be confirmed. An unflagged cell opens its
                                // hint sequence. A flagged cell queues action 3, which loads mode
                                // and bonusCount from this cell once the transition ends.
                                if ((pressedKeys & 0x100020L) != 0L && this.cellGrid[row][slot] != 2)
                                {
                                    if (!this.cellFlags[this.cursorRow][this.currentSlot])
                                    {
                                        this.resetHero();
                                        this.showHint(1 + this.cursorRow + this.extraData[3 * this.cursorRow + this.currentSlot] * 4 + 14 * this.activePointer, this.actionTimer);
                                        this.resetBuffer();
                                    }
                                    else
                                    {
                                        this.attackCooldown = 3;
                                        this.setDirections(true);
                                    }
                                }
                            }
                        }
                        // animPhase runs from 0 to 23 and wraps on reaching 24, giving six frames
                        // of four steps each.
                        if (++this.animPhase >> 2 > 5)
                            this.animPhase = 0;
                    }
                }
                break;

            case 0x20009000:
                if ((event & 0xFFF) == 1)
                {
                    if (!this.arrowsReady)
                        this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }

                if (!this.arrowsReady)
                {
                    if (this.pendingFlags[7] == 0)
                        this.initRegion(322, 1, 0, 1073741840);

                    this.updateFall(event);

                    this.updateSnow();

                    for (int i = 0; i < this.entityCount; ++i)
                    {
                        // Each entity loops its animation over frameCount times frameLen steps.
                        if (++this.entityAnim[i] >= this.entityFrameCount[i] * this.entityFrameLen[i])
                            this.entityAnim[i] = 0;

                        switch (this.entityKinds[i])
                        {
                            case 0x81:
                            case 0x8F:
                                --this.entityHp[i];
                                break;
                        }
                    }

                    if ((this.dirty && this.barWidth == 141) || this.freeMode)
                    {
                        if (!this.freeMode)
                        {
                            if (this.steps < this.maxSteps)
                                ++this.steps;
                            --this.bgOffset;

                            // bgOffset falls one per step and, once below -4, restarts from 8 plus
                            // Engine.random(20).
                            if (this.bgOffset < -4)
                            {
                                this.bgOffset = 8 + Engine.random(20);
                            }

                            for (int i = 0; i < this.entityCount; ++i)
                            {
                                switch (this.entityKinds[i])
                                {
                                    case 0x85:
                                    case 0x86:
                                        // The excess over the maximum shrinks by 1 plus one
                                        // twelfth of itself. That amount never exceeds the excess,
                                        // so hp stops exactly at entityMaxHp. Example: hp 40 with
                                        // max 10 drops by 3.
                                        if (this.entityHp[i] > this.entityMaxHp[i])
                                            this.entityHp[i] -= 1 + (this.entityHp[i] - this.entityMaxHp[i]) / 12;
                                        break;
                                }
                            }
                        }

                        if ((pressedKeys & 0x40004L) != 0L)  // 向上
                        {
                            if (this.menuCursor > 0)
                                --this.menuCursor;
                        }
                        if ((pressedKeys & 0x80100L) != 0L)  // 向下
                        {
                            if (this.menuCursor < this.menuCount)
                                ++this.menuCursor;
                        }
                        // 计时到 60 时自动确认
                        if (this.countdown != 0 && ++this.countdown == 60)
                        {
                            pressedKeys |= 0x100020L;
                            // menuCount is zeroed so the synthesized confirm skips the menu-cursor
                            // step and goes straight to advancing actionTimer.
                            this.menuCount = 0;
                        }
                        if ((pressedKeys & 0x100020L) != 0L)
                        {
                            if (this.menuCursor < this.menuCount)
                                ++this.menuCursor;
                            else
                            {
                                ++this.actionTimer;
                                switch (this.colorMode)
                                {
                                    case 0:
                                    case 14:
                                        // For colorMode 0 and 14, the first confirm only starts
                                        // the countdown and undoes the increment. Page 1 is held
                                        // until the countdown reaches 60, about 59 steps, and then
                                        // it proceeds with the countdown reset to 0.
                                        if (this.actionTimer == 1)
                                        {
                                            if (this.countdown == 0)
                                                this.countdown = 1;
                                            if (this.countdown != 60)
                                            {
                                                --this.actionTimer;
                                                break;
                                            }
                                            this.countdown = 0;
                                        }
                                        break;

                                    case 0x0D:
                                        switch (this.actionTimer)
                                        {
                                            case 4:
                                            case 7:
                                            case 8:
                                                this.initLevel();
                                                break;
                                        }
                                        break;

                                    case 0x1B:
                                        switch (this.actionTimer)
                                        {
                                            case 4:
                                            case 6:
                                            case 7:
                                            case 9:
                                                this.initLevel();
                                                break;
                                        }
                                        break;
                                }
                                // animDurations[colorMode] is the page count. Until it is reached,
                                // showHint displays page actionTimer.
                                if (this.actionTimer >= this.animDurations[this.colorMode])
                                {
                                    this.dirty = false;

                                    // Sequences 0 and 14 arm the board and queue action 4. The
                                    // others clear the 4-by-3 cellFlags grid and queue action 12.
                                    if (this.colorMode == 0 || this.colorMode == 14)
                                    {
                                        this.boardDirty = true;
                                        this.attackCooldown = 4;
                                    }
                                    else
                                    {
                                        this.boardDirty = false;
                                        for (int y = 0; y < 4; ++y)
                                        {
                                            for (int x = 0; x < 3; ++x)
                                            {
                                                this.cellFlags[y][x] = false;
                                            }
                                        }
                                        this.attackCooldown = 12;
                                    }
                                    this.setDirections(true);
                                }
                                else
                                {
                                    this.showHint(this.colorMode, this.actionTimer);
                                }
                            }
                        }
                    }
                }
                break;

            default:
                this.handleEvent(ticks, event, heldKeys, pressedKeys);
                break;
        }

        // This is a post-decrement. While the old value is still nonnegative, bannerOffset slides
        // back one per step to 0. Once it is negative, bannerOffset slides up one per step to 19.
        if (this.blinkCountdown-- < 0)
        {
            this.flashDir = (this.bannerOffset == 19) ? 0 : 1;
            // The negative phase lasts until the count drops below -180, and then 75 steps of the
            // other phase follow. Holding any key outside a transition clamps the count at -150,
            // so the negative phase lasts as long as keys are down.
            if (this.blinkCountdown < -180)
            {
                this.blinkCountdown = 75;
            }
            else if (heldKeys != 0L && this.blinkCountdown < -150 && !this.arrowsReady)
            {
                this.blinkCountdown = -150;
            }
        }
        else
        {
            this.flashDir = (this.bannerOffset == 0) ? 0 : -1;
        }

        this.bannerOffset += this.flashDir;
    }

    final void initUnitState()
    {
        this.flagSet = false;
        this.combo2 = 0;
        this.busy = false;
        this.shaking = false;
        if (!hardMode)
        {
            this.bounceCount = -66;
            this.bounceStep = 11;
        }

        switch (this.mode)
        {
            case 1:
                if (hardMode)
                {
                    this.bgLayer = 1;
                    this.combo2 = 4;
                }
                else
                {
                    // bonusCount is cursorRow plus 4 times activePointer, and half of it picks the
                    // layer and the remaining count. Example: bonusCount 5 gives bgLayer 3 and
                    // combo2 1.
                    this.bgLayer = 1 + (this.bonusCount >> 1);
                    this.combo2 = 3 - (this.bonusCount >> 1);
                }
                // frameTable[1][7] must be at least 1. Otherwise animTimer is 0 and the delayTicks
                // division below fails.
                this.animReset = frameTable[1][7] * 33 / 28;
                this.animTimer = this.animReset;

                if (!hardMode)
                {
                    // This uses integer division and reads frameTable[1][bonusCount], so
                    // bonusCount must index that row.
                    this.delayTicks = frameTable[1][this.bonusCount] * 33 / this.animTimer;
                }

                this.effectFrames = new int[4];
                this.hunterCooldown = 20 + Engine.random(20);

                this.bossFlag = false;

                // The bat arrays are allocated before resetBat fills each of the four entries.
                this.batX = new int[4];
                this.batY = new int[4];
                this.batDx = new int[4];
                this.batDy = new int[4];
                this.batFrame = new int[4];

                for (int i = 0; i < 4; ++i)
                {
                    this.resetBat(i);
                }
                this.resetRound();
                break;

            default:
                break;
        }
    }

    final void handleTransition(int funcId)
    {
        // Only events whose top nibble is 0x2 advance the transition.
        if ((funcId & 0xF0000000) != 0x20000000)
            return;

        for (int i = 0; i < 4; ++i)
        {
            // arrowStep indexes easeTable while the transition runs. The transition ends as soon
            // as the step leaves the range 0 to 15.
            this.arrowX[i] += this.arrowDX[i] * easeTable[this.arrowStep];
            this.arrowY[i] += this.arrowDY[i] * easeTable[this.arrowStep];
        }

        // The sound plays once, on the first step of a forward transition.
        if (this.arrowStep == 0 && this.arrowDir == 1 && this.arrowsReady)
            this.playSound(1, 223);

        this.arrowStep += this.arrowDir;
        if (this.arrowStep >= 16 || this.arrowStep < 0)
            this.arrowsReady = false;

        if (!this.arrowsReady)
        {
            // 过渡结束后执行挂起的动作
            switch (this.attackCooldown)
            {
                case 2:
                    this.releaseResources(3);
                    this.releaseResources(0);
                    this.releaseResources(1);
                    this.releaseResources(2);
                    this.releaseResources(4);
                    this.releaseResources(5);
                    this.actionPending = false;
                    this.setState(12288);
                    this.setStateBits(1);
                    return;
                case 3:
                    this.vibrate2(200L);
                    // mode and bonusCount are set before initUnitState because it reads both.
                    this.mode = this.extraData[3 * this.cursorRow + this.currentSlot];
                    this.bonusCount = this.cursorRow + 4 * this.activePointer;
                    this.initUnitState();
                    this.dirty = false;
                    this.setState(12288);
                    this.setStateBits(1);
                    return;
                case 4:
                    this.vibrate2(200L);
                    this.initState();
                    this.setPositions();
                    this.saveGame();
                    this.setState(32769);
                    this.setDirections(false);
                    break;
                case 5:
                    this.vibrate2(200L);
                    this.releaseResources(3);
                    this.releaseResources(4);
                    this.releaseResources(mode);
                    this.actionTimer = 0;
                    this.showHint(this.colorMode, 0);
                    this.setState(0x9000);
                    this.setDirections(false);
                    break;
                case 6:
                    this.vibrate2(200L);
                    this.releaseResources(mode);
                    this.setState(0x8001);
                    this.setDirections(false);
                    break;
                case 7:
                    this.vibrate2(200L);
                    this.openScreen(180);
                    this.setDirections(false);
                    break;
                case 8:
                    this.setStateBits(0);
                    this.openScreen(220);
                    this.resetKeys();
                    break;
                case 9:
                    this.resetBuffer();
                    this.setStateBits(3);
                    this.resetKeys();
                    break;
                case 10:
                    this.setStateBits(0);
                    this.openScreen(240);
                    this.resetKeys();
                    break;
                case 11:
                    this.resetBuffer();
                    this.setStateBits(1);
                    this.resetKeys();
                    break;
                case 12:
                    this.resetBuffer();
                    this.setStateBits(1);
                    this.openScreen(344);
                    this.resetKeys();
                    break;
                case 13:
                    this.vibrate2(200L);
                    this.setPositions();
                    this.setState(32769);
                    this.setDirections(false);
                    break;
                case 14:
                    this.vibrate2(200L);
                    this.openScreen(this.frameCounter);
                    this.setDirections(false);
                    break;
                default:
                    break;
            }
            // Each queued action runs once. Clearing the code means a later end of a transition
            // does nothing.
            this.attackCooldown = -1;
        }
    }

    final void resetHero()
    {
        // This marks an intro as playing and restarts its page count. barWidth starts at 12, below
        // the 141 that menu input waits for.
        this.dirty = true;
        this.actionTimer = 0;
        this.landed = false;
        this.fallCount = 26;
        this.barHeight = 12;
        this.barWidth = 12;
        this.centerX = -64;
    }

    final void showHint(int colorMode, int countdown)
    {
        int pad = 0;
        // The string id is 400 when colorMode is below 14 and 600 otherwise, plus (colorMode mod
        // 14) times 10, plus the page. Example: colorMode 21 at page 2 gives 600 + 70 + 2 = 672.
        // Pages must stay below 10, or they reach the ids of the next colorMode.
        int idx = colorMode < 14 ? 400 : 600;
        idx += colorMode % 14 * 10 + countdown;
        String hintText = this.getString(idx);

        this.playSoundLoop(hintText, 129, 8, true);
    }
}
