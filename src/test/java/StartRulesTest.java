/*
 * Checks small GameScreen rules on screens built by Emulator.quiet(). It covers key codes turned
 * into masks, the state word keeping a sub-state, the sound slot table filling and reusing slots,
 * the checksums against java.util.zip, and the PNG output being walked chunk by chunk. It also
 * checks wrapText splitting into lines and pages. Each test makes its own screen, so no state
 * carries from one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import org.junit.Test;

// The rules the start rests on: keys, states, the sound slots, the PNG encoder and text wrapping.
public class StartRulesTest {
    @Test
    public void keyCodesBecomeMasks() throws Exception {
        GameScreen s = Emulator.quiet();
        // Codes with no mapping, such as 99, give 0, and one code can set two bits at once, as 42
        // gives 1024 | 4194304.
        assertEquals(0x100000, s.keyToMask(-5));
        assertEquals(0x4000, s.keyToMask(-7));
        assertEquals(0x8000, s.keyToMask(-6));
        assertEquals(1024 | 4194304, s.keyToMask(42));
        assertEquals(0, s.keyToMask(99));
        // A press and a release of the same code (-1, mask 0x40000) go into separate fields, so
        // each can be seen without the other clearing it.
        s.handleKeyPress(-1);
        assertEquals(0x40000L, s.pressedKeys);
        s.keyReleased(-1);
        assertEquals(0x40000L, s.releasedKeys);
    }

    @Test
    public void pauseSubStateIsKeptAcrossStates() throws Exception {
        GameScreen s = Emulator.quiet();
        s.setState(0x20003000);
        s.setStateBits(2);
        assertEquals(0x3002, s.phase);
        // Sub-state 2, set under 0x3000, is kept in pausedSubState while 0x2000 runs. It is put
        // back when 0x3000 is entered again, so phase returns to 0x3002 rather than 0x3000.
        s.setState(0x2000);
        assertEquals(2, s.pausedSubState);
        s.setState(0x3000);
        assertEquals(0x3002, s.phase);
        s.setStateBits(5);
        assertEquals(0x3005, s.phase);
    }

    @Test
    public void soundSlotsGrowAndShrink() throws Exception {
        GameScreen s = Emulator.quiet();
        // Exceptions from loadSound are swallowed because the test expects the slot count to reach
        // 6 whether or not the sound itself loads.
        for (int id = 219; id <= 224; id++) {
            try { s.loadSound(id); } catch (Exception e) {}
        }
        assertEquals(6, s.soundCount);
        assertEquals(10, s.capacity);
        // Freeing the last id (224) shrinks the count to 5. Freeing 220, the second slot, leaves a
        // hole, and the count stays 5.
        s.releaseSound(224);
        assertEquals(5, s.soundCount);
        s.releaseSound(220);
        assertEquals(5, s.soundCount);
        // The next load fills the hole at index 1 rather than growing the table.
        try { s.loadSound(225); } catch (Exception e) {}
        assertEquals(225, s.soundIds[1]);
    }

    @Test
    public void checksumsMatchJavaUtilZip() {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37);
        CRC32 crc = new CRC32();
        crc.update(data, 100, 200);
        // With arguments 300 and 200, crc32 must equal CRC32 over bytes 100 to 299. The second
        // argument is the end offset and the third the length, so the range starts at 300 - 200 =
        // 100.
        assertEquals((int) crc.getValue(), GameScreen.crc32(data, 300, 200));
        Adler32 adler = new Adler32();
        adler.update(data, 0, 300);
        // Here end and length are both 300, so the whole array is summed.
        assertEquals((int) adler.getValue(), GameScreen.adler32(data, 300, 300));
    }

    @Test
    public void encodedPngHoldsTheRowsAndValidChunks() throws Exception {
        // Eight by eleven one-byte pixels cycle through the values 0, 1 and 2.
        byte[] pixels = new byte[8 * 11];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i % 3);
        byte[] png = GameScreen.encodePng(8, 11, 8, pixels, new byte[] {0, 0, 0, 1, 2, 3, 4, 5, 6}, true);
        // The walk starts after the 8-byte PNG signature. Each chunk is a 4-byte big-endian
        // length, a 4-byte type, the data and a CRC over type plus data, so the next chunk starts
        // 12 + length further on.
        int pos = 8;
        byte[] rows = null;
        while (pos < png.length) {
            int length = ((png[pos] & 0xff) << 24) | ((png[pos + 1] & 0xff) << 16) | ((png[pos + 2] & 0xff) << 8) | (png[pos + 3] & 0xff);
            String type = new String(png, pos + 4, 4, "ISO-8859-1");
            CRC32 crc = new CRC32();
            crc.update(png, pos + 4, length + 4);
            int stored = ((png[pos + 8 + length] & 0xff) << 24) | ((png[pos + 9 + length] & 0xff) << 16) | ((png[pos + 10 + length] & 0xff) << 8) | (png[pos + 11 + length] & 0xff);
            assertEquals(type, (int) crc.getValue(), stored);
            if (type.equals("IDAT")) {
                Inflater inflater = new Inflater();
                inflater.setInput(png, pos + 8, length);
                // Eleven rows of eight pixel bytes, each led by one filter byte, make 11 * 9 = 99
                // bytes. Inflating exactly 99 and finishing shows nothing follows.
                rows = new byte[99];
                assertEquals(99, inflater.inflate(rows));
                assertTrue(inflater.finished());
            }
            pos += 12 + length;
        }
        for (int row = 0; row < 11; row++) {
            byte[] line = new byte[8];
            // Row r's pixels start at r * 9 + 1, past its filter byte. Matching the input byte for
            // byte needs the rows stored unfiltered.
            System.arraycopy(rows, row * 9 + 1, line, 0, 8);
            byte[] expected = new byte[8];
            System.arraycopy(pixels, row * 8, expected, 0, 8);
            assertArrayEquals(expected, line);
        }
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndKeepsTildes() throws Exception {
        GameScreen s = Emulator.quiet();
        s.wrapText("one two three four", 80, 8, false);
        assertArrayEquals(new String[] {"one two", "three four"}, s.textLines);
        s.wrapText("short", 80, 8, false);
        assertArrayEquals(new String[] {"short"}, s.textLines);
        // A newline forces a break, and the tilde in "b~c" comes out as a space within one line.
        s.wrapText("a\nb~c", 80, 8, false);
        assertArrayEquals(new String[] {"a", "b c"}, s.textLines);
        // A word wider than the width, such as "tremendously" at 40, stays whole on its own line.
        s.wrapText("tremendously long", 40, 8, false);
        assertArrayEquals(new String[] {"tremendously", "long"}, s.textLines);
        // At width 8 each number takes a line, making 12 lines, and lastTextPage, the index of the
        // final page, ends at 2.
        s.wrapText("1 2 3 4 5 6 7 8 9 10 11 12", 8, 8, false);
        assertEquals(12, s.textLines.length);
        assertEquals(2, s.lastTextPage);
    }
}
