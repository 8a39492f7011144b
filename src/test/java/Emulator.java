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

    // A new screen on the MIDlet with its own game loop running, as startApp makes it.
    static GameScreen running() throws Exception {
        return new GameScreen(start());
    }

    // Waits up to ten seconds for the phase (its low 16 bits and its ready bit) to be reached.
    static boolean await(GameScreen screen, int phase) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while ((screen.phase & 0xf000ffff) != phase && System.currentTimeMillis() < end) Thread.sleep(5);
        return (screen.phase & 0xf000ffff) == phase;
    }

    // Presses and releases a key through the canvas's key callbacks, as the phone does.
    static void press(GameScreen screen, int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(60);
        screen.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
