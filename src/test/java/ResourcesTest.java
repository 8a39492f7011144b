/*
 * Checks that the resources the game uses exist and have the sizes and formats their readers
 * expect. everyStageLoads loads every stage and story sequence on a stopped screen and records
 * which of the 153 sprite slots ever fill. tablesHaveTheirSizes reads each data table through the
 * matching DataSource loader, and the language test checks that every language file has a set of
 * texts. Changes to the shared MIDlet's language are put back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Every resource the code names loads in the format its reader expects.
public class ResourcesTest {
    @Test
    public void everyStageLoads() throws Exception {
        GameScreen s = Emulator.quiet();
        s.loadStage(-1);
        s.languageCodes = new String[] {"en", "fr", "it", "de", "es"};
        boolean[] seen = new boolean[153];
        int[] stages = {-5, -2, 1, 6, 7, 8, 3, 4, 5};
        for (int i = 0; i < stages.length; i++) {
            // mode is set to the stage minus 3 before each load.
            s.mode = stages[i] - 3;
            s.loadStage(stages[i]);
            for (int slot = 0; slot < 153; slot++) seen[slot] |= s.sprites[slot] != null;
        }
        int[] sequences = {0, 13, 14, 27};
        for (int i = 0; i < sequences.length; i++) {
            s.storySequence = sequences[i];
            s.loadStage(2);
            s.storyPage = 0;
            // Story sequences load through stage 2 and initLevel; every entity's kind must have a
            // sprite.
            s.initLevel();
            for (int e = 0; e < s.entityCount; e++) assertNotNull(s.sprites[s.entityKinds[e]]);
            for (int slot = 0; slot < 153; slot++) seen[slot] |= s.sprites[slot] != null;
        }
        for (int slot = 0; slot < 153; slot++) {
            // 35 is the font, 67, 94 and 98 are never loaded, 62, 76 and 90 are drawn into the frame and let go
            if (slot != 35 && slot != 67 && slot != 94 && slot != 98 && slot != 62 && slot != 76 && slot != 90) assertTrue("slot " + slot, seen[slot]);
        }
        assertEquals(160, s.fontGlyphs[0].length);
        // Glyphs are indexed by character minus 33, 160 entries in all.
        assertNotNull(s.fontGlyphs[0]['A' - 33]);
    }

    @Test
    public void tablesHaveTheirSizes() {
        // 30 boards of 64 bytes each.
        assertEquals(30, DataSource.loadData(201).length);
        assertEquals(384, DataSource.loadBytes(217).length);
        assertEquals(12, DataSource.loadBytes(203).length);
        assertEquals(12, DataSource.loadBytes(204).length);
        assertEquals(28, DataSource.loadBytes(205).length);
        assertEquals(264, DataSource.loadInts(207).length);
        for (int id = 208; id <= 213; id++) assertEquals(28, DataSource.loadShorts(id).length);
        assertEquals(754, DataSource.loadBytes(218).length);
        assertTrue(DataSource.loadBytes(202).length >= 27);
        assertEquals(368, DataSource.loadInts(226).length);
        // Sound 219 exists only with its extension, so the bare id finds nothing.
        assertEquals(null, DataSource.loadResource(219));
        assertNotNull(DataSource.loadResource(DataSource.resourceId(219, "mid")));
    }

    @Test
    public void everyLanguageHoldsTheSameTexts() throws Exception {
        DataSource texts = Emulator.start();
        String[] codes = {"en", "fr", "it", "de", "es"};
        int[] ids = {0, 250, 306, 311, 322, 340, 350, 400, 530, 538, 600, 739, 800, 802};
        for (int c = 0; c < codes.length; c++) {
            texts.setLanguage(codes[c]);
            for (int i = 0; i < ids.length; i++) assertTrue(codes[c] + " " + ids[i], texts.getText(ids[i]).length() > 0);
        }
        assertEquals("", texts.getText(9999));
        // Restores English on the shared MIDlet for later tests.
        texts.setLanguage("en");
    }
}
