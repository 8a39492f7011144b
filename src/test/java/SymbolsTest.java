/*
 * Plays quick game 0 on a 7x7 board. The centre cell [3][3] slides along one of four arms when it
 * matches the arm's first cell. Cells match when they agree under % 7 or / 7, or when either is
 * 99. matchingArm repeats that rule so the tests can pick keys. Failed slides cost a time segment,
 * and a timeSegments value below zero ends in a loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Quick game 1: the symbol cross (mode 0).
public class SymbolsTest {
    // The arm direction whose first cell matches the centre, or -1.
    static int matchingArm(GameScreen s) {
        // Directions are {dx, dy} in the same up, down, left, right order as KEYS, so the index
        // found picks the key.
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        int c = s.board[3][3];
        for (int d = 0; d < 4; d++) {
            int t = s.board[3 + dirs[d][1]][3 + dirs[d][0]];
            // For example, 3 and 10 match by % 7, since both give 3. 8 and 12 match by / 7, since
            // both give 1.
            if (c == 99 || t == 99 || c % 7 == t % 7 || c / 7 == t / 7) return d;
        }
        return -1;
    }

    static final long[] KEYS = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};

    @Test
    public void playsToAWinAndTheResultScreen() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        assertEquals(0x20003003, s.phase & 0xf000ffff);
        assertEquals(49, s.board.length * s.board[0].length);
        int score = s.timeBonus;
        for (int move = 0; move < 5000 && (s.phase & 0xfff) == 3; move++) {
            Emulator.frames(s, 1, 0);
            // Input waits while a slide or ring turn is running. Then the matching arm's key is
            // pressed, or fire when no arm matches.
            if (s.busy || s.ringTurning) continue;
            int arm = matchingArm(s);
            Emulator.frames(s, 1, arm < 0 ? Emulator.FIRE : KEYS[arm]);
        }
        assertEquals(5, s.phase & 0xfff);
        // A win leaves all four meters at 100, and 200 idle frames later the result screen 292
        // shows.
        for (int m = 0; m < 4; m++) assertEquals(100, s.meters[m]);
        Emulator.frames(s, 200, 0);
        assertEquals(292, s.screenId);
        assertTrue(s.timeBonus > score);
        assertTrue(s.bankedScore > 0);
    }

    @Test
    public void wrongSlidesEmptyTheTimeBarAndLose() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        int segments = s.timeSegments;
        // 0 against 8 differs under both % 7 (0 vs 1) and / 7 (0 vs 1). The up slide fails, costs
        // one segment and leaves busy false.
        s.board[3][3] = 0;
        s.board[2][3] = 8;
        Emulator.frames(s, 1, Emulator.UP);
        assertEquals(segments - 1, s.timeSegments);
        assertTrue(!s.busy);
        // segments + 1 failures push timeSegments below zero, giving low phase bits 4 and, 400
        // frames on, screen 320.
        for (int i = 0; i <= segments; i++) {
            s.board[3][3] = 0;
            s.board[2][3] = 8;
            Emulator.frames(s, 1, Emulator.UP);
        }
        assertEquals(4, s.phase & 0xfff);
        Emulator.frames(s, 400, 0);
        assertEquals(320, s.screenId);
    }

    @Test
    public void matchesByColourShapeOrWildcard() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        int[][] pairs = {{3, 10}, {8, 12}, {99, 20}, {5, 99}};
        for (int i = 0; i < pairs.length; i++) {
            s.busy = false;
            s.board[3][3] = pairs[i][0];
            s.board[3][4] = pairs[i][1];
            int before = s.timeSegments;
            // A matching slide to the right starts, costs no time and leaves the centre at -1.
            s.trySlide(1, 0);
            assertTrue("pair " + i, s.busy);
            assertEquals(before, s.timeSegments);
            assertEquals(-1, s.board[3][3]);
        }
    }

    @Test
    public void ringTurnsOneStepClockwise() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        int n = 0;
        for (int r = 2; r < 5; r++) for (int c = 2; c < 5; c++) s.board[r][c] = n++;
        s.rotateRing();
        // The 3x3 ring filled 0..8 row by row turns one step clockwise while 4 stays in the
        // centre. The top row 0 1 2 becomes 3 0 1.
        int[][] expected = {{3, 0, 1}, {6, 4, 2}, {7, 8, 5}};
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) assertEquals(expected[r][c], s.board[2 + r][2 + c]);
    }

    @Test
    public void aBoardWithoutMovesReshuffles() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        // Every 8 fails against centre 0, so checkForMoves reshuffles. A 7 in the corner (7 % 7 =
        // 0) counts as a move, leaving busy false.
        for (int r = 2; r < 5; r++) for (int c = 2; c < 5; c++) s.board[r][c] = 8;
        s.board[3][3] = 0;
        s.busy = false;
        s.checkForMoves();
        assertTrue(s.busy && s.moved && s.hasCenter);
        s.busy = false;
        s.board[2][2] = 7;
        s.checkForMoves();
        assertTrue(!s.busy);
    }

    @Test
    public void timeRunsOutToALoss() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        // With no input the time bar runs out within 200000 frames, and timeSegments ends at -1.
        assertTrue(Emulator.until(s, 0x20003004, 200000));
        assertEquals(-1, s.timeSegments);
    }
}
