import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Story mode: a new story through its intro, the map, a won stage and the save record.
public class StoryTest {
    // Presses fire every ten frames until the phase is reached.
    static boolean confirmUntil(GameScreen s, int phase, int max) throws Exception {
        for (int i = 0; i < max && (s.phase & 0xf000ffff) != phase; i++) Emulator.frames(s, 1, i % 10 == 0 ? Emulator.FIRE : 0);
        return (s.phase & 0xf000ffff) == phase;
    }

    @Test
    public void newStoryPlaysIntroMapAndAWonStage() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.unlocks = new boolean[] {true, true, true};
        s.activePointer = -1;
        s.colorMode = 27;
        s.handleCommand(1073741827);
        assertTrue(Emulator.until(s, 0x20009000, 3000));
        assertEquals(0, s.colorMode);
        assertTrue(s.entityCount > 0);
        assertTrue(confirmUntil(s, 0x20008001, 5000));
        assertEquals(0, s.activePointer);
        assertEquals(1, s.cellGrid[0][1]);
        assertEquals(0, s.cellGrid[1][1]);
        assertTrue(confirmUntil(s, 0x20003003, 5000));
        // its dialog read through, the stage lost on time is entered again without it
        assertTrue(s.stageCompleted[0][1]);
        s.delayTicks = 0;
        assertTrue(Emulator.until(s, 0x20008001, 5000));
        Emulator.frames(s, 40, 0);
        Emulator.frames(s, 1, Emulator.FIRE);
        assertTrue(Emulator.until(s, 0x20003003, 3000));
        assertEquals(s.extraData[1], s.mode);
        assertEquals(1, s.mode);
        NumbersTest.solveByKeys(s);
        assertEquals(5, s.phase & 0xfff);
        for (int i = 0; i < 2000 && !(s.screenId == 292 && s.delayTicks < 0); i++) Emulator.frames(s, 1, 0);
        assertTrue(confirmUntil(s, 0x20008001, 3000));
        assertEquals(2, s.cellGrid[0][1]);
        assertEquals(1, s.cellGrid[1][1]);
        assertEquals(5, s.scoreValue);
        assertEquals((s.totalScore << 8) + 95, s.bestScores[0]);
    }

    @Test
    public void completingStagesOpensTheNextRowAndEndsTheWorld() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.activePointer = 0;
        s.initState();
        s.cursorRow = 0;
        s.currentSlot = 2;
        s.completeStage();
        assertEquals(2, s.cellGrid[0][2]);
        assertEquals(1, s.cellGrid[1][2]);
        assertEquals(6, s.nextState);
        s.cursorRow = 2;
        s.currentSlot = 0;
        s.extraData[10] = 9;
        s.completeStage();
        assertEquals(3, s.cursorRow);
        assertEquals(1, s.currentSlot);
        assertEquals(1, s.cellGrid[3][1]);
        assertTrue(s.extraData[10] >= 0 && s.extraData[10] <= 2 && s.extraData[10] != s.extraData[6]);
        s.completeStage();
        assertEquals(13, s.colorMode);
        assertEquals(1, s.activePointer);
        assertEquals(5, s.nextState);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameScreen s = Emulator.atMenu();
        s.activePointer = 1;
        s.initState();
        s.cellGrid[2][0] = 2;
        s.bestScores[2] = 1234;
        s.unlocks[1] = true;
        s.saveGame();
        GameScreen t = Emulator.quiet();
        t.loadGame();
        assertEquals(1, t.activePointer);
        assertEquals(s.languageIndex, t.languageIndex);
        assertEquals(2, t.cellGrid[2][0]);
        assertArrayEquals(s.extraData, t.extraData);
        assertEquals(1234, t.bestScores[2]);
        assertTrue(t.unlocks[1]);
        s.activePointer = -1;
        s.saveGame();
    }

    @Test
    public void hintPagesMapToTextIds() throws Exception {
        GameScreen s = Emulator.atMenu();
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
        s.activePointer = 0;
        s.initState();
        s.hardMode = false;
        s.cursorRow = 3;
        s.currentSlot = 1;
        s.completeStage();
        s.setDirections(true);
        assertTrue(Emulator.until(s, 0x20009000, 3000));
        assertEquals(13, s.colorMode);
        for (int i = 0; i < 20000 && s.screenId != 344; i++) Emulator.frames(s, 1, i % 10 == 0 ? Emulator.FIRE : 0);
        assertEquals(344, s.screenId);
        assertEquals(354, s.currentLayout[8]);
        s.handleCommand(1073741839);
        assertTrue(Emulator.until(s, 0x20008001, 3000));
        assertEquals(1, s.activePointer);
        assertEquals(DataSource.loadBytes(204)[0], s.extraData[0]);
    }

    @Test
    public void mapDrawsItsLastObject() throws Exception {
        GameScreen s = Emulator.quiet();
        s.loadStage(-1);
        s.loadStage(1);
        byte[] m = s.mapLayout;
        int n = m.length - 3;
        javax.microedition.lcdui.Image map = javax.microedition.lcdui.Image.createImage(348, 312);
        s.drawBackground(map.getGraphics(), 0, 0, 348, 312);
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
        s.textLines = new String[14];
        for (int i = 0; i < 14; i++) s.textLines[i] = "line " + i;
        s.textPage = 0;
        s.drawTextPage(Emulator.canvas(), 18, 16, 140);
        // one full page without an empty line, then the fourteenth line on a page of its own
        assertEquals(1, s.lastTextPage);
    }
}
