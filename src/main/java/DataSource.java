/*
 * Serves as the MIDlet and the game's single data gateway. startApp loads the English texts and
 * builds one GameScreen, then shows it again on every later start. Static loaders read classpath
 * files named by id and unpack them as raw bytes, images, big-endian ints or shorts, or 64-byte
 * records; any missing file fails loudly. The settings and the saved game live in two record
 * stores, "settings" and "game", which each call opens and closes. The three option values drive
 * the sound, music and vibration flags that the rest of the game reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet: starts the game screen, reads the resources (one file per id under /) and the texts,
// and keeps the settings and the saved game in record stores.
public final class DataSource extends MIDlet {
    /**
     * Shared by all callers; prepare replaces it with a time-based seed.
     */
    static Random generator = new Random();
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public boolean vibrationEnabled = true;
    // option 0 = sound, 1 = music, 2 = vibration
    int[] options = {1, 1, 1};
    /**
     * Maps Integer ids to texts; setLanguage rebuilds it from scratch.
     */
    Hashtable texts;
    GameScreen screen;

    /**
     * Masking the sign bit keeps the remainder in 0..n-1 for a positive n, e.g. nextInt() = -7
     * gives 2147483641 % 6 = 1; n = 0 throws ArithmeticException.
     */
    public static final int random(int n) {
        return (generator.nextInt() & 0x7fffffff) % n;
    }

    public static final void prepare(int seed) {
        // Adding the clock makes two calls with the same seed still differ.
        generator = new Random(System.currentTimeMillis() + seed);
    }

    // Reads the stored settings back.
    public final void loadSettings() {
        // Any store failure is swallowed, leaving the options as they were; only as many bytes as
        // both the record and options hold are applied.
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // Each byte goes through setOption so the boolean flags follow the loaded values.
                for (int i = 0; i < options.length && i < data.length; i++) setOption(i, data[i]);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes the options as one byte each into record 1, which is the first id a new record store
     * hands out; store errors come back as IOException.
     */
    public final void saveSettings() throws IOException {
        byte[] data = new byte[options.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) options[i];
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds the record and later saves overwrite it, so the store keeps a
            // single record.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Recomputes all three flags on every call, so any nonzero value means on; an option outside
     * 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public final void setOption(int option, int value) {
        options[option] = value;
        soundEnabled = options[0] != 0;
        musicEnabled = options[1] != 0;
        vibrationEnabled = options[2] != 0;
    }

    // The value after the current one, cycling through 0..max (max 0 means an on/off option).
    public final int nextOption(int option, int max) {
        return options[option] >= (max > 0 ? max : 1) ? 0 : options[option] + 1;
    }

    public final int getValue(int option) {
        return options[option];
    }

    // Sounds ship as files named id.ext, so the bare id finds none.
    public final int getSoundFormat() {
        return 3;
    }

    // Texts: one UTF-8 file a language, a line "id<TAB>text" each; "\n" in a text is a line break.
    public final void setLanguage(String code) {
        // The old table is dropped before reading, so a missing or unreadable file leaves no texts
        // and getText returns "" for every id.
        texts = new Hashtable();
        try {
            String all = new String(loadBytes(code), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                // The last line may have no newline; end then becomes the text's length.
                int end = all.indexOf('\n', start);
                if (end < 0) end = all.length();
                String line = all.substring(start, end);
                int tab = line.indexOf('\t');
                // Lines with no tab, or with the tab first, are skipped.
                if (tab > 0) {
                    StringBuffer text = new StringBuffer();
                    for (int i = tab + 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        // Example: the line "340<TAB>Hallo\nWelt" followed by a carriage return is
                        // stored under 340 as "Hallo", a line break, "Welt"; the carriage return
                        // is dropped.
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                            text.append('\n');
                            i++;
                        } else if (c != '\r') text.append(c);
                    }
                    // A non-numeric id throws, and the outer catch ends the parse, keeping only
                    // the lines read before it; a repeated id keeps its last text.
                    texts.put(Integer.valueOf(line.substring(0, tab).trim()), text.toString());
                }
                start = end + 1;
            }
        } catch (Exception e) {}
    }

    /**
     * Never returns null: if no language is loaded or the id is unknown, the result is "".
     */
    public final String getText(int id) {
        String text = texts == null ? null : (String) texts.get(Integer.valueOf(id));
        return text == null ? "" : text;
    }

    /**
     * Example: (219, "mid") gives "219.mid".
     */
    public static final String resourceId(int id, String extension) {
        return id + "." + extension;
    }

    public static final byte[] loadResource(int id) {
        return loadResource(String.valueOf(id));
    }

    // The file's bytes, or null when there is no such file.
    public static final byte[] loadResource(String name) {
        // Names are looked up from the classpath root.
        InputStream in = DataSource.class.getResourceAsStream("/" + name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static final byte[] loadBytes(int id) {
        return loadBytes(String.valueOf(id));
    }

    /**
     * Turns a missing file into a RuntimeException naming it, so callers of the typed loaders
     * never see null.
     */
    static final byte[] loadBytes(String name) {
        byte[] data = loadResource(name);
        if (data == null) throw new RuntimeException("missing resource " + name);
        return data;
    }

    /**
     * A missing file throws a RuntimeException here, not an IOException.
     */
    public static final Image loadImage(int id) throws IOException {
        byte[] data = loadBytes(id);
        return Image.createImage(data, 0, data.length);
    }

    // Big-endian ints.
    public static final int[] loadInts(int id) {
        byte[] data = loadBytes(id);
        // Trailing bytes that do not fill a whole int are ignored.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            // The first byte is not masked, so its sign carries: bytes 00 00 01 02 give 258, and a
            // first byte of FF gives a negative value.
            values[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xff) << 16) | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
        }
        return values;
    }

    // Big-endian shorts.
    public static final short[] loadShorts(int id) {
        byte[] data = loadBytes(id);
        short[] values = new short[data.length / 2];
        // Bytes 01 02 give 258; a first byte of 80 or more gives a negative short.
        for (int i = 0; i < values.length; i++) values[i] = (short) ((data[i * 2] << 8) | (data[i * 2 + 1] & 0xff));
        return values;
    }

    // A list of 64-byte records.
    public static final byte[][] loadData(int id) {
        byte[] data = loadBytes(id);
        // A trailing part shorter than 64 bytes is dropped.
        byte[][] records = new byte[data.length / 64][64];
        for (int i = 0; i < records.length; i++) System.arraycopy(data, i * 64, records[i], 0, 64);
        return records;
    }

    // Records are stored plain.
    public static final byte[] decode(byte[] record) {
        // The same array is returned, so changing the result changes the record.
        return record;
    }

    // Record id n is record n + 1 of the "game" store; null when it was never written.
    public final byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // Store record ids start at 1, so id n exists when the store has more than n records;
            // any failure returns null.
            byte[] data = store.getNumRecords() > id ? store.getRecord(id + 1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean writeRecord(int id, byte[] data, boolean replace) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            while (store.getNumRecords() <= id) store.addRecord(new byte[0], 0, 0);
            // Without replace, only an empty record is filled, so the first write wins; returns
            // false on any store failure.
            if (replace || store.getRecordSize(id + 1) == 0) store.setRecord(id + 1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected final void startApp() {
        try {
            // startApp runs again after every pause, so the screen is only built once.
            if (screen == null) {
                // English until the player picks a language
                setLanguage("en");
                screen = new GameScreen(this);
            }
            Display.getDisplay(this).setCurrent(screen);
        } catch (IOException e) {
            // The screen's constructor can throw IOException; the MIDlet then ends instead of
            // showing nothing.
            notifyDestroyed();
        }
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) {
        // Stops the screen's thread before ending the MIDlet.
        if (screen != null) screen.stopThread();
        notifyDestroyed();
    }
}
