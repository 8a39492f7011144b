/*
 * Starts the MIDlet through Emulator.start() and polls for up to ten seconds, 5 ms apart, until
 * sprite 36 is loaded. It then checks that the layout table was read and that the top nibble of
 * phase moved to 0x1000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Starts the MIDlet the way MicroEmulator does and sees the game run its loading phase.
public class StartTest {
    @Test
    public void startAppRunsTheLoadingPhase() throws Exception {
        DataSource midlet = Emulator.start();
        GameScreen screen = midlet.screen;
        assertNotNull(screen);
        long end = System.currentTimeMillis() + 10000;
        while (screen.sprites[36] == null && System.currentTimeMillis() < end) Thread.sleep(5);
        // stage -1 has read the layout table and the door image, and the phase has left 0
        assertNotNull(screen.layoutData);
        assertNotNull(screen.sprites[36]);
        assertEquals(0x1000, screen.phase & 0xf000);
    }
}
