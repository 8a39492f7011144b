/*
 * Tests the 4x4 number puzzle with a small backtracking solver as the reference. solve fills the
 * holes in row-major order under row, column and 2x2 block rules, and solveByKeys enters that
 * solution cell by cell with arrow and fire frames. The tests check the win and payout, the next
 * level's fresh time bar, generated boards against the hole masks in resource 217, the grid
 * checks, and story grids with more than one layer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Quick game 2: the 4x4 number grid (mode 1).
public class NumbersTest {
    // Fills the holes of a copy of the board so that it is a valid grid; null when none fits.
    static int[][] solve(int[][] b) {
        int[][] g = new int[4][4];
        // Rows are cloned so the screen's board is not changed.
        for (int r = 0; r < 4; r++) g[r] = b[r].clone();
        return fill(g, 0) ? g : null;
    }

    static boolean fill(int[][] g, int cell) {
        if (cell == 16) return true;
        int r = cell / 4, c = cell % 4;
        // Given cells are kept; only holes are tried with 1 to 4, and a hole is reset to 0 before
        // backtracking.
        if (g[r][c] != 0) return fill(g, cell + 1);
        for (int v = 1; v <= 4; v++) {
            if (fits(g, r, c, v)) {
                g[r][c] = v;
                if (fill(g, cell + 1)) return true;
                g[r][c] = 0;
            }
        }
        return false;
    }

    static boolean fits(int[][] g, int r, int c, int v) {
        for (int i = 0; i < 4; i++) if (g[r][i] == v || g[i][c] == v) return false;
        // r & 2 gives the block's first row, 0 or 2: row 3 checks rows 2 and 3.
        for (int i = r & 2; i < (r & 2) + 2; i++) for (int j = c & 2; j < (c & 2) + 2; j++) if (g[i][j] == v) return false;
        return true;
    }

    // Moves the cursor with the arrows, then commits values with fire until the cell holds v.
    static void enter(GameScreen s, int r, int c, int v) throws Exception {
        Emulator.moveCursor(s, r, c);
        // Each round presses fire on one frame of eight; it stops when the cell holds v or play
        // (sub-state 3) ends, at most four rounds.
        for (int i = 0; i < 4 && s.board[r][c] != v && (s.phase & 0xfff) == 3; i++) Emulator.frames(s, 8, Emulator.FIRE);
    }

    static void solveByKeys(GameScreen s) throws Exception {
        // The solution is taken from the board as it starts, before any entries.
        int[][] solution = solve(s.board);
        for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
            // Revealed cells are given and skipped.
            if (!s.revealedTiles[r][c] && (s.phase & 0xfff) == 3) enter(s, r, c, solution[r][c]);
        }
    }

    @Test
    public void playsToAWinAndTheNextLevel() throws Exception {
        GameScreen s = Emulator.quickGame(1);
        solveByKeys(s);
        assertEquals(5, s.phase & 0xfff);
        assertTrue(s.isSolved());
        // Payout is (timeSegments + 1) * 100; the best score is kept in the bits above the low 8.
        int paid = (s.timeSegments + 1) * 100, banked = s.bankedScore, level = s.level;
        // fire held on the result screen: Next waits until the whole payout is banked
        for (int i = 0; i < 600 && (s.phase & 0xfff) == 5; i++) Emulator.frames(s, 1, Emulator.FIRE);
        assertEquals(banked + paid, s.bankedScore);
        assertEquals(s.bankedScore, s.bestScores[2] >> 8);
        assertEquals(level + 1, s.level);
        assertEquals(3, s.phase & 0xfff);
        // the next puzzle starts with no points and its whole time bar
        Emulator.frames(s, 5, 0);
        assertEquals(0, s.timeBonus);
        // Level 0 with base 0: (85 - 0) * 33 / (2805 / 28) = 2805 / 100 = 28 segments; level 2:
        // 2640 / 100 = 26.
        assertEquals((85 - (s.level + s.levelBase) * 5 / 2) * 33 / (85 * 33 / 28), s.timeSegments);
    }

    @Test
    public void generatedBoardsAreValidGridsWithTheMasksHoles() throws Exception {
        GameScreen s = Emulator.quickGame(1);
        byte[] masks = DataSource.loadBytes(217);
        for (int level = 0; level < 24; level++) {
            s.quickMode = true;
            s.level = level;
            s.generateBoard();
            int holes = 0, expected = 0;
            for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
                if (s.board[r][c] == 0) holes++;
                // Mask byte (r * 24 + level) * 4 + c is 1 for a hole: row 1, level 2, column 3 is
                // byte 107, and the 384 bytes cover 4 rows of 24 levels of 4 cells.
                if (masks[(r * 24 + level) * 4 + c] == 1) expected++;
            }
            assertEquals(expected, holes);
            assertTrue(holes > 0);
            assertTrue(solve(s.board) != null);
        }
    }

    @Test
    public void blockAndGridChecks() throws Exception {
        GameScreen s = Emulator.quickGame(1);
        s.board = new int[][] {{1, 2, 3, 4}, {3, 4, 1, 2}, {2, 1, 4, 3}, {4, 3, 2, 1}};
        assertTrue(s.isSolved());
        s.board[3][3] = 0;
        assertTrue(!s.isSolved());
        // (1,1) is the block holding the emptied corner; the other block stays complete.
        assertTrue(s.isBlockComplete(0, 1));
        assertTrue(!s.isBlockComplete(1, 1));
        // Every row and column is valid, but the top-left 2x2 holds 1, 2, 2, 1, so the grid is not
        // solved.
        s.board = new int[][] {{1, 2, 3, 4}, {2, 1, 4, 3}, {3, 4, 1, 2}, {4, 3, 2, 1}};
        assertTrue(s.isRowComplete(0) && s.isColumnComplete(0));
        assertTrue(!s.isBlockComplete(0, 0));
        assertTrue(!s.isSolved());
    }

    @Test
    public void storyGridsCountTheirLayers() throws Exception {
        GameScreen s = Emulator.quickGame(1);
        s.quickMode = false;
        // With two layers, the first solve goes to sub-state 6 and play then starts again; the
        // second ends in the result (5).
        s.layersLeft = 2;
        solveByKeys(s);
        assertEquals(6, s.phase & 0xfff);
        assertEquals(1, s.layersLeft);
        assertTrue(Emulator.until(s, 0x20003003, 2000));
        solveByKeys(s);
        assertEquals(5, s.phase & 0xfff);
        assertEquals(0, s.layersLeft);
    }
}
