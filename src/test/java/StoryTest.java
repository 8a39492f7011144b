/*
 * Drives story mode from Emulator.atMenu(), stepping frames and pressing fire through
 * confirmUntil. Phases are compared under 0xf000ffff, which keeps the top nibble and the low 16
 * bits. Stage grids are read as stageStates[row][column], and stageModes is indexed row * 3 +
 * column, as the cases below show. The save test leaves worldIndex -1 stored afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Story mode: a new story through its intro, the map, a won stage and the save record.
public class StoryTest {
    // Presses fire every ten frames until the phase is reached.
    static boolean confirmUntil(GameScreen s, int phase, int max) throws Exception {
        // Fire goes down only on frames where i % 10 == 0, so nine key-free frames follow each
        // press. The return tells whether the phase was reached within max frames.
        for (int i = 0; i < max && (s.phase & 0xf000ffff) != phase; i++) Emulator.frames(s, 1, i % 10 == 0 ? Emulator.FIRE : 0);
        return (s.phase & 0xf000ffff) == phase;
    }

    @Test
    public void newStoryPlaysIntroMapAndAWonStage() throws Exception {
        GameScreen s = Emulator.atMenu();
        // With all three tutorials marked seen, command 1073741827 starts a new story. The test
        // expects storySequence back at 0 and entities created.
        s.tutorialSeen = new boolean[] {true, true, true};
        s.worldIndex = -1;
        s.storySequence = 27;
        s.handleCommand(1073741827);
        assertTrue(Emulator.until(s, 0x20009000, 3000));
        assertEquals(0, s.storySequence);
        assertTrue(s.entityCount > 0);
        assertTrue(confirmUntil(s, 0x20008001, 5000));
        assertEquals(0, s.worldIndex);
        // After the intro, world 0's map opens stage (0,1) at state 1, while (1,1) stays at 0.
        assertEquals(1, s.stageStates[0][1]);
        assertEquals(0, s.stageStates[1][1]);
        assertTrue(confirmUntil(s, 0x20003003, 5000));
        // its dialog read through, the stage lost on time is entered again without it
        assertTrue(s.stageDialogRead[0][1]);
        // With no time segments left the stage is lost and play returns to the map. The dialog
        // flag stays set, so entering again skips the dialog.
        s.timeSegments = 0;
        assertTrue(Emulator.until(s, 0x20008001, 5000));
        Emulator.frames(s, 40, 0);
        Emulator.frames(s, 1, Emulator.FIRE);
        assertTrue(Emulator.until(s, 0x20003003, 3000));
        // The entered stage's mode comes from stageModes[1], which is (0,1). It is expected to be
        // 1 so that NumbersTest.solveByKeys can solve it.
        assertEquals(s.stageModes[1], s.mode);
        assertEquals(1, s.mode);
        NumbersTest.solveByKeys(s);
        assertEquals(5, s.phase & 0xfff);
        for (int i = 0; i < 2000 && !(s.screenId == 292 && s.timeSegments < 0); i++) Emulator.frames(s, 1, 0);
        assertTrue(confirmUntil(s, 0x20008001, 3000));
        assertEquals(2, s.stageStates[0][1]);
        assertEquals(1, s.stageStates[1][1]);
        // bestScores packs totalScore above the low byte, with 95 in that byte. For example, a
        // totalScore of 3 gives 3 * 256 + 95 = 863.
        assertEquals(5, s.scoreValue);
        assertEquals((s.totalScore << 8) + 95, s.bestScores[0]);
    }

    @Test
    public void completingStagesOpensTheNextRowAndEndsTheWorld() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.worldIndex = 0;
        s.initWorld();
        s.stageRow = 0;
        s.stageColumn = 2;
        // Completing (0,2) marks it 2, opens (1,2) below at 1 and sets nextState 6.
        s.completeStage();
        assertEquals(2, s.stageStates[0][2]);
        assertEquals(1, s.stageStates[1][2]);
        assertEquals(6, s.nextState);
        s.stageRow = 2;
        s.stageColumn = 0;
        // Index 10 is (3,1), since 3 * 3 + 1 = 10. Its out-of-range 9 is replaced when completing
        // (2,0) moves the cursor there. The new mode falls in 0..2 and differs from stageModes[6],
        // which is (2,0).
        s.stageModes[10] = 9;
        s.completeStage();
        assertEquals(3, s.stageRow);
        assertEquals(1, s.stageColumn);
        assertEquals(1, s.stageStates[3][1]);
        assertTrue(s.stageModes[10] >= 0 && s.stageModes[10] <= 2 && s.stageModes[10] != s.stageModes[6]);
        // Completing (3,1), the last stage, ends the world. storySequence becomes 13, worldIndex 1
        // and nextState 5.
        s.completeStage();
        assertEquals(13, s.storySequence);
        assertEquals(1, s.worldIndex);
        assertEquals(5, s.nextState);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.worldIndex = 1;
        s.initWorld();
        s.stageStates[2][0] = 2;
        s.bestScores[2] = 1234;
        s.tutorialSeen[1] = true;
        s.saveGame();
        // A fresh quiet screen reads back what the first one stored.
        GameScreen t = Emulator.quiet();
        t.loadGame();
        assertEquals(1, t.worldIndex);
        assertEquals(s.languageIndex, t.languageIndex);
        assertEquals(2, t.stageStates[2][0]);
        assertArrayEquals(s.stageModes, t.stageModes);
        assertEquals(1234, t.bestScores[2]);
        assertTrue(t.tutorialSeen[1]);
        s.worldIndex = -1;
        s.saveGame();
    }

    @Test
    public void hintPagesMapToTextIds() throws Exception {
        GameScreen s = Emulator.atMenu();
        // Each case gives two showHint arguments and the text id whose string, without its first
        // two characters, must begin with the first wrapped line.
        int[][] cases = {{0, 1, 401}, {5, 1, 451}, {13, 8, 538}, {21, 1, 671}};
        for (int i = 0; i < cases.length; i++) {
            s.showHint(cases[i][0], cases[i][1]);
            String text = s.getString(cases[i][2]).substring(2);
            assertTrue(cases[i][2] + "", text.startsWith(s.textLines[0]));
        }
    }

    @Test
    public void worldEndingLeadsToTheSecondWorld() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.worldIndex = 0;
        s.initWorld();
        // With quickMode off, completing the last stage leads into the world ending, sequence 13.
        s.quickMode = false;
        s.stageRow = 3;
        s.stageColumn = 1;
        s.completeStage();
        s.setDirections(true);
        assertTrue(Emulator.until(s, 0x20009000, 3000));
        assertEquals(13, s.storySequence);
        // Fire every ten frames, for up to 20000 frames, until screen 344, whose layout slot 8
        // must hold 354.
        for (int i = 0; i < 20000 && s.screenId != 344; i++) Emulator.frames(s, 1, i % 10 == 0 ? Emulator.FIRE : 0);
        assertEquals(344, s.screenId);
        assertEquals(354, s.currentLayout[8]);
        s.handleCommand(1073741839);
        assertTrue(Emulator.until(s, 0x20008001, 3000));
        assertEquals(1, s.worldIndex);
        // Command 1073741839 leaves that screen for world 1's map. Its first stage mode must equal
        // the first byte of resource 204.
        assertEquals(DataSource.loadBytes(204)[0], s.stageModes[0]);
    }

    @Test
    public void mapDrawsItsLastObject() throws Exception {
        GameScreen s = Emulator.quiet();
        s.loadStage(-1);
        s.loadStage(1);
        byte[] m = s.mapLayout;
        // The last three bytes of mapLayout are an object index, a column and a row on a 12-pixel
        // grid. The pixel at (column * 12 + 1, row * 12 + 1) must equal pixel (1,1) of sprite 52 +
        // index.
        int n = m.length - 3;
        javax.microedition.lcdui.Image map = javax.microedition.lcdui.Image.createImage(348, 312);
        s.drawMap(map.getGraphics(), 0, 0, 348, 312);
        int[] drawn = new int[1], object = new int[1];
        map.getRGB(drawn, 0, 1, m[n + 1] * 12 + 1, m[n + 2] * 12 + 1, 1, 1);
        s.sprites[52 + m[n]].getRGB(object, 0, 1, 1, 1, 1, 1);
        assertEquals(object[0], drawn[0]);
    }

    @Test
    public void narratedPagesShowEveryLine() throws Exception {
        GameScreen s = Emulator.quiet();
        s.loadStage(-1);
        s.pagedText = true;
        s.linesPerPage = 13;
        // Fourteen lines at 13 per page fill page 0 and put the last line alone on page 1.
        s.textLines = new String[14];
        for (int i = 0; i < 14; i++) s.textLines[i] = "line " + i;
        s.textPage = 0;
        s.drawTextPage(Emulator.canvas(), 18, 16, 140);
        // one full page without an empty line, then the fourteenth line on a page of its own
        assertEquals(1, s.lastTextPage);
    }
}
