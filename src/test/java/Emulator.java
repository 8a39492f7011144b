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
}
