/*
 * Tests pausing from a puzzle and from the world map, resuming, quitting, and the pause on hiding.
 * Soft-key presses and requestPause open pause screens 220 or 240, and awaitScreen waits until the
 * menu has fully faded in. Resume must leave the board and time bar unchanged, quit must return to
 * the main menu, and a pause request must take effect only while play is running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Pause menus in a puzzle and on the map, resume, quit, and pausing when hidden.
public class PauseTest {
    static void awaitScreen(GameScreen s, int screen) throws Exception {
        // Done when the screen is up, its arrows are done and menuFade has reached 256; at most
        // 300 frames.
        for (int i = 0; i < 300 && (s.screenId != screen || s.arrowsReady || s.menuFade < 256); i++) Emulator.frames(s, 1, 0);
        assertEquals(screen, s.screenId);
    }

    @Test
    public void softKeyPausesAndResumeKeepsThePuzzle() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        int[][] board = new int[7][];
        for (int r = 0; r < 7; r++) board[r] = s.board[r].clone();
        int time = s.timeSegments;
        Emulator.frames(s, 1, Emulator.SOFT_LEFT);
        awaitScreen(s, 220);
        assertEquals(0x3000, s.phase & 0xffff);
        assertEquals(3, s.pausedSubState);
        // Entry 4 + 4 * selectedItem + 3 of the layout is the selected item's command, here the
        // resume command.
        assertEquals(1073741830, s.currentLayout[4 + 4 * s.selectedItem + 3]);
        Emulator.frames(s, 1, Emulator.FIRE);
        assertTrue(Emulator.until(s, 0x20003003, 300));
        for (int r = 0; r < 7; r++) assertArrayEquals(board[r], s.board[r]);
        assertEquals(time, s.timeSegments);
        Emulator.frames(s, 1, Emulator.SOFT_LEFT);
        awaitScreen(s, 220);
        // 1073741835 leaves the puzzle for the main menu.
        s.handleCommand(1073741835);
        assertEquals(180, s.screenId);
        assertTrue(Emulator.until(s, 0x20002000, 2000));
    }

    @Test
    public void mapPauseOpensItsMenuAndResumes() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.worldIndex = 0;
        s.initWorld();
        // 1073741831 opens the map; one frame after the arrows clear, the soft key can pause.
        s.handleCommand(1073741831);
        assertTrue(Emulator.until(s, 0x20008001, 3000));
        for (int i = 0; i < 100 && s.arrowsReady; i++) Emulator.frames(s, 1, 0);
        Emulator.frames(s, 1, 0);
        Emulator.frames(s, 1, Emulator.SOFT_LEFT);
        awaitScreen(s, 240);
        // 1073741834 resumes; 1073741832 leaves the world, clearing worldIndex.
        s.handleCommand(1073741834);
        assertTrue(Emulator.until(s, 0x20008001, 300));
        s.requestPause();
        Emulator.frames(s, 1, 0);
        awaitScreen(s, 240);
        s.handleCommand(1073741832);
        assertEquals(-1, s.worldIndex);
        assertEquals(180, s.screenId);
    }

    @Test
    public void pauseRequestPausesOnlyWherePlayIsRunning() throws Exception {
        GameScreen s = Emulator.quickGame(1);
        // Sub-state 1: the request stays pending and no pause menu opens.
        s.setStateBits(1);
        s.resetKeys();
        s.requestPause();
        s.processInput(30, s.phase, 0, 0);
        assertTrue(s.pauseRequested);
        // In play (sub-state 3) the pending request is taken and screen 220 opens.
        s.setStateBits(3);
        s.resetKeys();
        s.processInput(30, s.phase, 0, 0);
        assertTrue(!s.pauseRequested);
        assertEquals(220, s.screenId);
        s.openScreen(180);
        s.resetKeys();
        s.requestPause();
        s.processInput(30, s.phase, 0, 0);
        // On the main menu the request is dropped without a pause.
        assertTrue(!s.pauseRequested);
        assertEquals(180, s.screenId);
    }

    @Test
    public void hidingDuringAPuzzleOpensThePauseMenu() throws Exception {
        GameScreen s = Emulator.quickGame(0);
        // Hiding only records that a puzzle was running; the thread is started so the loop can
        // open the pause screen after showNotify, within 5 seconds.
        s.hideNotify();
        assertTrue(s.hiddenInPuzzle);
        s.startThread();
        Thread.sleep(100);
        s.showNotify();
        long end = System.currentTimeMillis() + 5000;
        while (s.screenId != 220 && System.currentTimeMillis() < end) Thread.sleep(10);
        s.stopThread();
        assertEquals(220, s.screenId);
    }
}
