/*
 * Tests the laser puzzle through GameScreen's board, held tile and beam tracer. board() starts a
 * quick game of mode 2, then overwrites the cells with a small hand-made layout so each test knows
 * where the beam should go. Tests change cells and call traceBeams, then check targetsLeft,
 * targetsHit and beamSegments; one places the held tile with cursor moves and fire to reach the
 * win. The last two go through many scrambled starts and every stored board in all four quarter
 * turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Quick game 3: the laser board (mode 2).
public class LaserTest {
    // An empty board walled with blockers, an emitter firing right at (1,1) and a target at (5,3).
    static GameScreen board() throws Exception {
        GameScreen s = Emulator.quickGame(2);
        // Fills the border with 17 and the inside with 16.
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) s.board[r][c] = r == 0 || c == 0 || r == 7 || c == 7 ? 17 : 16;
        s.board[1][1] = 8;
        s.board[3][5] = 15;
        s.heldTile = 16;
        // targetsHit is cleared and targetsHitBefore replaced so nothing left over from the
        // started game counts as hit.
        s.targetsHit = null;
        s.targetsHitBefore = new boolean[8][8];
        return s;
    }

    @Test
    public void placingTheHeldMirrorWinsTheBoard() throws Exception {
        GameScreen s = board();
        s.heldTile = 1;
        s.traceBeams();
        // Before placing, the beam along row 1 misses the target below column 5.
        assertEquals(1, s.targetsLeft);
        Emulator.moveCursor(s, 1, 5);
        // One fire puts the held tile 1 at (1,5), empties the hand and moves the sub-state to 5;
        // the 300 frames then lead to screen 292.
        Emulator.frames(s, 1, Emulator.FIRE);
        assertEquals(1, s.board[1][5]);
        assertEquals(16, s.heldTile);
        assertEquals(5, s.phase & 0xfff);
        Emulator.frames(s, 300, 0);
        assertEquals(292, s.screenId);
    }

    @Test
    public void mirrorsCornersAndBlockersTurnOrStopTheBeam() throws Exception {
        GameScreen s = board();
        // Tile 0 at (1,5) leaves a segment in that cell but none below it, so the target stays
        // unlit.
        s.board[1][5] = 0;
        s.traceBeams();
        assertEquals(1, s.targetsLeft);
        assertTrue(s.beamSegments[1][5] != 0 && s.beamSegments[2][5] == 0);
        s.board[1][5] = 1;
        s.traceBeams();
        assertEquals(0, s.targetsLeft);
        // Tile 14 with (1,4) emptied also lights the target.
        s.board[1][5] = 14;
        s.board[1][4] = 16;
        s.traceBeams();
        assertEquals(0, s.targetsLeft);
        // A 17 between the turn and the target stops the beam: no segment at (3,5).
        s.board[2][5] = 17;
        s.traceBeams();
        assertEquals(1, s.targetsLeft);
        assertEquals(0, s.beamSegments[3][5]);
    }

    @Test
    public void splittersQueueEmittersAndPortalsJump() throws Exception {
        GameScreen s = board();
        // Removes the first target; (4,4) and (6,1) are the targets here, and only (4,4) is
        // reached.
        s.board[3][5] = 16;
        s.board[1][1] = 9;
        s.board[4][1] = 4;
        s.board[4][4] = 15;
        s.board[6][1] = 15;
        s.traceBeams();
        assertEquals(1, s.targetsLeft);
        assertTrue(s.targetsHit[4][4]);
        s.board[4][1] = 16;
        // Tile 6 at (2,1) and (2,4), with (3,4) empty, still reaches (4,4).
        s.board[2][1] = 6;
        s.board[2][4] = 6;
        s.board[3][4] = 16;
        s.traceBeams();
        assertTrue(s.targetsHit[4][4]);
        s.board[2][1] = 16;
        // Tile 2 at (3,1) leaves no segment at (4,1) and (6,1) unlit.
        s.board[3][1] = 2;
        s.traceBeams();
        assertTrue(!s.targetsHit[6][1] && s.beamSegments[4][1] == 0);
    }

    @Test(timeout = 60000)
    public void scrambledBoardsNeverStartSolved() throws Exception {
        GameScreen s = Emulator.quickGame(2);
        // Alternates modes: even steps use quick levels 0..29 and odd steps story levels 0..7; the
        // 60 s timeout bounds the 60000 starts.
        for (int i = 0; i < 60000; i++) {
            s.quickMode = i % 2 == 0;
            s.level = s.quickMode ? i / 2 % 30 : i / 2 % 8;
            s.startPuzzle();
            assertTrue(s.targetsLeft > 0);
        }
    }

    @Test
    public void everyBoardIsSolvedAsStoredAndAfterAQuarterTurn() throws Exception {
        GameScreen s = Emulator.quickGame(2);
        byte[][] boards = DataSource.loadData(201);
        for (int i = 0; i < boards.length; i++) {
            byte[] cells = DataSource.decode(boards[i]);
            for (int turn = 0; turn < 4; turn++) {
                // Cell (r,c) is byte r * 8 + c of the 64-byte record; later turns rotate the grid
                // in place, so turn 3 is three quarter turns from the stored board.
                if (turn == 0) for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) s.board[r][c] = cells[r * 8 + c];
                else s.rotateGrid();
                // Cleared before each trace so hits from the previous turn do not count.
                s.targetsHit = null;
                s.traceBeams();
                assertTrue("board " + i + " turn " + turn, s.targetsLeft <= 0);
            }
        }
    }
}
