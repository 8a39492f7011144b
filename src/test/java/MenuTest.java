/*
 * Drives the real start-up and the main menu wheel through the canvas key callbacks, plus the
 * language commands. toMenu lets a running screen's own loop advance and presses fire or the right
 * soft key only in the states that wait for them. Wheel tests wait for each turn to finish before
 * checking selectedItem and angle. The language test calls handleCommand directly on a stopped
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Start-up to the main menu wheel, the wheel's turning and the language commands.
public class MenuTest {
    /**
     * Raw key codes for keyPressed, unlike the bit masks in Emulator.
     */
    static final int FIRE = -5, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4;

    // Runs a new screen from its start to the main menu with key presses.
    static GameScreen toMenu() throws Exception {
        GameScreen s = Emulator.running();
        long end = System.currentTimeMillis() + 30000;
        while (!(s.screenId == 180 && (s.phase & 0xf000ffff) == 0x20002000) && System.currentTimeMillis() < end) {
            int state = s.phase & 0xf000ffff;
            // Fire is pressed in states 0x20001001 and 0x20001005 once arrowsReady clears; the
            // right soft key in 0x20001004 once softKeyEntries[7] is set; the loop gives up after
            // 30 seconds.
            if ((state == 0x20001001 || state == 0x20001005) && !s.arrowsReady) Emulator.press(s, FIRE);
            else if (state == 0x20001004 && s.softKeyEntries[7] != 0) Emulator.press(s, RIGHT_SOFT);
            else Thread.sleep(20);
        }
        return s;
    }

    @Test
    public void startReachesTheMainMenuWheel() throws Exception {
        GameScreen s = toMenu();
        assertEquals(180, s.screenId);
        assertEquals(0x20002000, s.phase & 0xf000ffff);
        assertTrue(s.languageIndex >= 0);
        s.stopThread();
    }

    // Waits for the turn a key press started to end.
    static void turned(GameScreen s) throws Exception {
        // First waits for the turn to begin, then for rotating to clear, within 3 seconds in all.
        long end = System.currentTimeMillis() + 3000;
        while (!s.rotating && s.rotateStep == 0 && s.pressedKeys != 0 && System.currentTimeMillis() < end) Thread.sleep(5);
        while (s.rotating && System.currentTimeMillis() < end) Thread.sleep(5);
    }

    @Test
    public void wheelTurnsFortyDegreesAndWrapsAround() throws Exception {
        GameScreen s = toMenu();
        int items = s.currentLayout[2];
        assertEquals(0, s.selectedItem);
        Emulator.press(s, LEFT);
        turned(s);
        // Left from item 0 wraps to the last item; two rights then go through 0 to 1.
        assertEquals(items - 1, s.selectedItem);
        assertEquals(0, s.angle % 40);
        Emulator.press(s, RIGHT);
        turned(s);
        Emulator.press(s, RIGHT);
        turned(s);
        assertEquals(1, s.selectedItem);
        s.stopThread();
    }

    @Test
    public void languageCommandsSetTheLanguage() throws Exception {
        GameScreen s = Emulator.quiet();
        s.loadStage(-1);
        s.languageCodes = new String[] {"en", "fr", "it", "de", "es"};
        s.languageIndex = -1;
        // Command 1073741874 plus an index selects that language and sets the phase's low bits to
        // 4097; the plain command picks index 0 and opens screen 180.
        s.handleCommand(1073741874 + 3);
        assertEquals(3, s.languageIndex);
        assertEquals(4097, s.phase & 0xffff);
        String german = s.getString(340);
        s.handleCommand(1073741874);
        assertEquals(0, s.languageIndex);
        assertEquals(180, s.screenId);
        // Text 340 changing proves the texts were reloaded for the new language.
        assertTrue(!german.equals(s.getString(340)));
    }
}
