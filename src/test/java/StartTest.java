import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Starts the MIDlet the way MicroEmulator does and waits for the game's loading phase.
public class StartTest {
    @Test
    public void startAppReachesLoading() throws Exception {
        DataSource midlet = Emulator.start();
        GameScreen screen = midlet.screen;
        assertTrue(screen != null);
        long end = System.currentTimeMillis() + 10000;
        // 0x10001000: loading bit on phase 4096; it turns to the ready bit when loading ends.
        while ((screen.phase & 0xfff0ffff) != 0x10001000 && (screen.phase & 0xfff0ffff) != 0x20001000
                && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue("phase " + Integer.toHexString(screen.phase), (screen.phase & 0xffff) >= 0x1000);
    }
}
