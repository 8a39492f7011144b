/*
 * Gives the tests one shared headless emulator and the ways to drive a GameScreen without real
 * time or input. start boots the emulator once and keeps the DataSource it launched; every other
 * helper builds screens on that same MIDlet, so settings, texts and stores carry over between
 * tests. quiet and atMenu give screens whose own loop is stopped; frames then steps them by hand,
 * handling keys first and updating only when a key was not consumed. until, quickGame and
 * moveCursor build on frames to reach a phase, a running puzzle or a board cell.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: one headless MicroEmulator per test run, with the game's MIDlet started in it.
final class Emulator {
    /**
     * Set once per test run and shared by every test class.
     */
    static DataSource midlet;

    /**
     * If the MIDlet does not appear within 10 seconds, midlet stays null and the next call tries
     * again.
     */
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
        // The constructor starts loading; stopping the thread and then waiting while loadProgress
        // is in 1..100 lets that loading finish before the test drives the screen.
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

    // Presses and releases a key through the canvas's key callbacks, as the phone does.
    static void press(GameScreen screen, int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(60);
        screen.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /**
     * Bit masks for the keys argument of frames, not the raw key codes that press passes to
     * keyPressed.
     */
    static final long UP = 0x40000, DOWN = 0x80000, LEFT = 0x10000, RIGHT = 0x20000, FIRE = 0x100000, SOFT_LEFT = 0x8000, SOFT_RIGHT = 0x4000;

    static javax.microedition.lcdui.Graphics graphics;

    static javax.microedition.lcdui.Graphics canvas() {
        // One 176x220 off-screen image is reused; the clip is reset on each call so an earlier
        // paint's clip does not carry over.
        if (graphics == null) graphics = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        graphics.setClip(0, 0, 176, 220);
        return graphics;
    }

    // Runs frames as the game loop does, the keys pressed in the first one; loading threads get time.
    static void frames(GameScreen s, int n, long pressed) throws Exception {
        for (int i = 0; i < n; i++) {
            // Keys are passed only on the first frame, so a press never repeats.
            long keys = i == 0 ? pressed : 0;
            if (!s.handleKeys(s.phase, keys)) s.updateFrame(30, s.phase, 0, keys);
            // ready frames are drawn directly, so a frame that fails to draw fails the test
            if ((s.phase & 0xf0000000) == 0x20000000) s.paintScreen(canvas(), s.phase);
            else Thread.sleep(2);
        }
    }

    // Runs frames until the phase (low 16 bits and the ready bit) is reached, at most max frames.
    static boolean until(GameScreen s, int phase, int max) throws Exception {
        // The mask keeps the top four bits and the low 16; for example 0x20003003 is the ready bit
        // with state 0x3003.
        for (int i = 0; i < max && (s.phase & 0xf000ffff) != phase; i++) frames(s, 1, 0);
        return (s.phase & 0xf000ffff) == phase;
    }

    // A stopped screen brought to the main menu wheel the way the boot does, loaded but with no splash waits.
    static GameScreen atMenu() throws Exception {
        GameScreen s = quiet();
        // Stages -1, 7 and -2 are loaded in this order before the menu opens.
        s.loadStage(-1);
        s.loadStage(7);
        s.loadStage(-2);
        // Languages are set directly, without the language menu.
        s.languageCodes = new String[] {"en", "fr", "it", "de", "es"};
        s.languageIndex = 0;
        s.openScreen(180);
        until(s, 0x20002000, 2000);
        return s;
    }

    // From the menu, starts quick game mode with its tutorial seen, and runs it to play (sub-state 3).
    static GameScreen quickGame(int mode) throws Exception {
        GameScreen s = atMenu();
        // Marking the tutorial seen makes the command go straight into the game.
        s.tutorialSeen[mode] = true;
        s.handleCommand(1073741824 + mode);
        until(s, 0x20003003, 3000);
        // Waits up to 100 frames for arrowsReady to clear.
        for (int i = 0; i < 100 && s.arrowsReady; i++) frames(s, 1, 0);
        // one frame of play puts up the soft-key banners
        frames(s, 1, 0);
        return s;
    }

    // Moves the board cursor with the arrow keys.
    static void moveCursor(GameScreen s, int row, int col) throws Exception {
        while (s.cursorRow < row) frames(s, 1, DOWN);
        while (s.cursorRow > row) frames(s, 1, UP);
        while (s.cursorCol < col) frames(s, 1, RIGHT);
        while (s.cursorCol > col) frames(s, 1, LEFT);
    }
}
