import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: one headless MicroEmulator per test run, with the game's MIDlet started in it.
final class Emulator {
    static DataSource midlet;

    static synchronized DataSource start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "DataSource"});
            long end = System.currentTimeMillis() + 10000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(10);
            midlet = (DataSource) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // A second screen on the same MIDlet whose game loop is stopped, for calling its rules directly.
    static GameScreen quiet() throws Exception {
        GameScreen screen = new GameScreen(start());
        screen.stopThread();
        Thread.sleep(100);
        long end = System.currentTimeMillis() + 10000;
        while (screen.loadProgress > 0 && screen.loadProgress <= 100 && System.currentTimeMillis() < end) Thread.sleep(10);
        return screen;
    }
}
