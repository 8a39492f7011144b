/*
 * Tests options, sound, help, best scores and exit through GameScreen commands and the shared
 * DataSource. open starts from the menu and sends a screen command, then runs frames until that
 * screen is up and its arrows are done. Since the MIDlet and its stores are shared across tests,
 * each test puts the options and saved world it changed back. The exit test runs last in its steps
 * because it ends the MIDlet and then reads the save on a new screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Options, sound, help pages, best scores and exit from the menus.
public class OptionsTest {
    static GameScreen open(int screen) throws Exception {
        GameScreen s = Emulator.atMenu();
        // The screen number is combined with 262144 by a bitwise or.
        s.handleCommand(262144 | screen);
        // At most 200 frames.
        for (int i = 0; i < 200 && (s.screenId != screen || s.arrowsReady); i++) Emulator.frames(s, 1, 0);
        assertEquals(screen, s.screenId);
        return s;
    }

    @Test
    public void optionItemsToggleSoundAndMarkTheirItem() throws Exception {
        DataSource host = Emulator.start();
        // Sound starts on, so the first fire turns it off.
        host.setOption(0, 1);
        GameScreen s = open(116);
        assertEquals(5, s.currentLayout[2]);
        assertEquals(311, s.currentLayout[4]);
        assertTrue(!s.isItemMarked(0));
        Emulator.frames(s, 2, Emulator.FIRE);
        assertTrue(!host.soundEnabled);
        // The item shows as marked once sound is off.
        assertTrue(s.isItemMarked(0));
        Emulator.frames(s, 2, Emulator.FIRE);
        assertTrue(host.soundEnabled);
        Emulator.frames(s, 1, Emulator.DOWN);
        Emulator.frames(s, 2, Emulator.FIRE);
        assertTrue(!host.vibrationEnabled);
        // Turns vibration back on for the tests that follow.
        host.setOption(2, 1);
    }

    @Test
    public void optionsCycleAndAreSavedAndReadBack() throws Exception {
        DataSource host = Emulator.start();
        host.setOption(2, 1);
        // On/off options: 1 goes to 0 and 0 goes to 1; with max 2, 0 goes to 1.
        assertEquals(0, host.nextOption(2, 0));
        host.setOption(0, 0);
        assertEquals(1, host.nextOption(0, 0));
        assertEquals(1, host.nextOption(0, 2));
        host.saveSettings();
        host.setOption(0, 1);
        // Loading restores the saved 0 over the 1 set after saving; vibration was saved as 1.
        host.loadSettings();
        assertEquals(0, host.getValue(0));
        assertTrue(!host.soundEnabled && host.vibrationEnabled);
        host.setOption(0, 1);
        // Saves sound on again for later tests.
        host.saveSettings();
    }

    @Test
    public void soundPlaysOnlyWhenSoundIsOn() throws Exception {
        DataSource host = Emulator.start();
        GameScreen s = Emulator.quiet();
        host.setOption(0, 0);
        // With sound off nothing is queued.
        s.playSound(1, 221);
        assertEquals(0, s.soundCount);
        host.setOption(0, 1);
        s.playSound(1, 221);
        assertEquals(1, s.soundCount);
        assertEquals(221, s.soundIds[0]);
        assertEquals(javax.microedition.media.Player.STARTED, s.players[0].getState());
    }

    @Test
    public void helpPagesTurnBothWays() throws Exception {
        GameScreen s = open(100);
        assertEquals(306, s.currentLayout[0]);
        // 1073741837 turns forward and 1073741836 back; forward goes 306, 308, then two more to
        // 307, and back from 307 reaches 309.
        s.handleCommand(1073741837);
        assertEquals(308, s.currentLayout[0]);
        assertEquals(371, s.currentLayout[4]);
        s.handleCommand(1073741837);
        s.handleCommand(1073741837);
        assertEquals(307, s.currentLayout[0]);
        assertEquals(373, s.currentLayout[4]);
        s.handleCommand(1073741836);
        assertEquals(309, s.currentLayout[0]);
    }

    @Test
    public void bestScoresPackRankAndTime() throws Exception {
        GameScreen s = open(40);
        assertEquals(8, s.currentLayout[2]);
        assertEquals(-1000, s.currentLayout[8]);
        s.bestScores[2] = 100;
        s.recordBestScore(2, 30, 2);
        // 582 is 2 << 8 | 70 and 778 is 3 << 8 | 10; the call with (2, 40) leaves the value as it
        // was.
        assertEquals(582, s.bestScores[2]);
        s.recordBestScore(2, 40, 2);
        assertEquals(582, s.bestScores[2]);
        s.recordBestScore(3, 90, 2);
        assertEquals(778, s.bestScores[2]);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.worldIndex = 1;
        // This command saves the game and ends the MIDlet; a new quiet screen then reads the saved
        // world.
        s.handleCommand(8388608);
        GameScreen t = Emulator.quiet();
        t.loadGame();
        assertEquals(1, t.worldIndex);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        // Saves an empty world back so later tests start without one.
        t.worldIndex = -1;
        t.saveGame();
    }
}
