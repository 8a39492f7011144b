import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int gameMode;
    public DataSource dataSource;
    private Graphics screenGraphics;
    public int score;
    public int scrollX;
    protected int keyState;
    int cursor;
    int index;
    int limit;
    int counter;
    int step;
    boolean paused;
    int attackCooldown;
    int delay;
    /** Text lines shown per page */
    int linesPerPage;

    /** Sprite/image array */
    public Image[] images;
    public Image backgroundImage;
    Image mapImage;
    public Graphics bufferGraphics;
    /** Font glyph arrays [font][char] */
    public Image[][] fontGlyphs;
    int lastLevel;
    int heroX;
    int heroY;
    int heroDirection;
    int optionSound;
    int optionVibration;
    int optionLanguage;
    int totalScore;
    int playTime;
    int bonus;
    boolean tutorialSeen;
    int combo;
    int[] pointerX;
    int[] pointerY;
    int currentStage;
    byte[][] stageRatings;
    boolean[][] stageCompleted;
    byte[] extraData;
    boolean speakerShown;
    /** Text is shown as full-screen pages */
    boolean pagedText;
    int levelTimer;
    int timeLimit;
    int[] entityType;
    int[] entityAnimation;
    int[] entityX;
    int[] entityY;
    int[] entityWidth;
    int[] entityHeight;
    int[] entitySpeedX;
    int[] entitySpeedY;
    int[] entityMinX;
    int[] entityMaxX;
    int[] entityTimer;
    int[] entityHp;
    int entityCount;
    /** Level data array, 11 values per entity */
    int[] levelData;
    /** Display flag for the snow particles */
    boolean snowEnabled;
    int[] snowX;
    int[] snowY;
    int[] snowSwayStep;
    int[] snowSpeed;
    int[] snowSway;
    int[] snowSwayLimit;
    int[] snowFlakeType;
    boolean heroReady;
    public int speaker;
    int gameState;
    int subState;
    /** Unlock flags */
    boolean[] unlocks;
    /** Wrapped text lines */
    String[] textLines;
    /** Current text page */
    int textPage;
    /** Index of the last text page */
    int lastTextPage;
    int gamesPlayed;
    int totalTime;
    int gamesWon;
    int gamesLost;
    int[] bestScores;
    int arrowBlink;
    int pendingAction;
    boolean quitRequested;
    byte[] levelCounts;
    public int selectedItem;
    /** PNG signature and IHDR chunk template */
    static byte[] pngHeader;
    /** PNG IEND chunk */
    static byte[] pngEnd;
    /** PNG tRNS chunk */
    static byte[] pngTransparency;
    static int[] crcTable;

    public final void drawText(Graphics g, String s, int color, int x, int y, int anchor) {
        int length;
        if((length = s.length()) > 0) {
            int column = 0;
            int row = 0;
            int offset = 0;
            if((anchor & 1) != 0) {
                // Glyphs are 8 pixels wide. Anchor bit 1 centres horizontally, and bit 8
                // right-aligns.
                x -= (length * 8) >> 1;
            } else if((anchor & 8) != 0) {
                x -= length * 8;
            }
            if((anchor & 2) != 0) {
                // Bit 2 centres vertically on the 11-pixel glyph height.
                y -= 5;
            }
            // Strings lying wholly outside the 176x220 screen are skipped.
            if(x < 176 && y < 220 && x + length * 8 >= 0 && y + 11 >= 0) {
                for(int pos = 0; pos < length; pos++) {
                    int glyph;
                    // A space gives -1 and draws nothing, but the next glyph still moves on,
                    // because x uses pos.
                    if((glyph = s.charAt(pos) - 33) != -1) {
                        // map the character code onto the glyph sheet
                        switch(glyph) {
                            // Codes 161 and 191 map to fixed glyphs. Otherwise, codes above 222
                            // drop by 68, codes 161 to 222 drop by 99, and codes 97 to 160 rise by
                            // 32.
                            case 128:
                                glyph = 59;
                                break;
                            case 158:
                                glyph = 58;
                                break;
                            default:
                                if(glyph > 189) {
                                    glyph -= 68;
                                } else if(glyph > 127) {
                                    glyph -= 99;
                                } else if(glyph > 63) {
                                    glyph += 32;
                                }
                                break;
                        }
                        // Indices outside the sheet, and empty glyphs, leave a blank cell.
                        if(glyph >= 0 && glyph < fontGlyphs[0].length && fontGlyphs[0][glyph] != null) {
                            g.drawImage(fontGlyphs[0][glyph], x + pos * 8, y, 20);
                        }
                    }
                }

            }
        }
    }

    final void wrapText(String s, int maxWidth, int charWidth, boolean withSpeaker) {
        int prefixLength = 0;
        char chars[];
        int spaceWidth;
        int pass;
        if(withSpeaker) {
            linesPerPage = 5;
            // a two-character "X_" prefix selects the speaker
            if(s.length() > 2 && s.charAt(1) == '_') {
                // 'J' gives -1, which selects full-screen paged text at 140 pixels and 13 lines. A
                // letter not in the list gives -2. Without a prefix, speaker keeps its previous
                // value.
                speaker = "JAZLR".indexOf(s.charAt(0)) - 1;
                if(speaker == -1) {
                    pagedText = true;
                    maxWidth = 140;
                    linesPerPage = 13;
                }
                prefixLength = 2;
            }
            // In states 13 and 27 this branch runs on every call, so paged mode set just above is
            // cleared again.
            if(speaker > -1 && !speakerShown || gameState == 13 || gameState == 27) {
                speakerShown = true;
                if(!heroReady) {
                    resetHero();
                }
                if(pagedText) {
                    pagedText = false;
                    snowEnabled = false;
                    subState = 1;
                }
            }
        } else {
            linesPerPage = 5;
        }
        int textWidth;
        // Text that fits and has no newline becomes a single line.
        if((textWidth = (s.length() - prefixLength) * charWidth) <= maxWidth && s.indexOf('\n') == -1) {
            textLines = new String[1];
            textPage = 0;
            lastTextPage = 0;
            if(prefixLength == 0) {
                textLines[0] = s;
            } else {
                textLines[0] = s.substring(prefixLength);
            }
            replaceTildes();
            return;
        }
        chars = s.toCharArray();
        spaceWidth = charWidth;
        // first pass counts the lines, second pass fills them
        for(pass = 0; pass < 2; pass++) {
            int lineCount = 0;
            int lineStart = prefixLength;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            for(int pos = prefixLength; pos < chars.length; pos++) {
                if(chars[pos] != ' ' && chars[pos] != '\n') {
                    wordWidth += charWidth;
                    wordLength++;
                }
                if(pos == chars.length - 1 || chars[pos] == ' ' || chars[pos] == '\n') {
                    int nextWidth;
                    // A word fits only if its width plus one space fits, even at the start of a
                    // line.
                    if((lineWidth + wordWidth) + spaceWidth > maxWidth) {
                        // At the last character, that character belongs to the word, hence the +1.
                        int wordStart = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
                        // A word too wide for an empty line is not split; it starts a line that
                        // overflows.
                        if(lineWidth != 0) {
                            if(pass == 1) {
                                // The line ends before the space that precedes the wrapped word.
                                textLines[lineCount] = new String(chars, lineStart, (wordStart - 1) - lineStart);
                            }
                            lineCount++;
                        }
                        nextWidth = 0;
                        lineStart = wordStart;
                    } else {
                        nextWidth = lineWidth + spaceWidth;
                    }
                    lineWidth = nextWidth + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    if(pos == chars.length - 1 || chars[pos] == '\n') {
                        if(pass == 1) {
                            // The final character is included, but a closing newline is not.
                            textLines[lineCount] = new String(chars, lineStart, (pos - lineStart) + (pos != chars.length - 1 ? 0 : 1));
                        }
                        lineStart = pos + 1;
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }

            if(pass == 0) {
                textLines = new String[lineCount];
                textPage = 0;
                // For example, 11 lines at 5 per page gives pages 0 to 2, so lastTextPage is 2.
                // Both passes take the same branches, so pass 1 fills exactly lineCount entries.
                lastTextPage = lineCount != 0 ? (lineCount - 1) / linesPerPage : 0;
            }
        }

        // Tildes become spaces only after wrapping, so a tilde keeps two words on one line.
        replaceTildes();
    }

    final void replaceTildes() {
        for(int line = 0; line < textLines.length; line++) {
            while(textLines[line].indexOf('~') != -1) {
                textLines[line] = replaceFirst(textLines[line], "~", " ");
            }
        }

    }

    final void drawTextPage(Graphics g, int x, int y, int width) {
        int firstLine = 0;
        int lineCount = 0;
        if(pagedText) {
            // pages end early at an empty line
            int lineIndex = 0;
            int page = 0;
            do {
                int pageLines;
                if((pageLines = textLines.length - lineIndex) > linesPerPage) {
                    pageLines = linesPerPage;
                }
                if(page == textPage) {
                    firstLine = lineIndex;
                }
                // Scanning backwards finds the last empty line in the window. The page stops
                // there, and that empty line is not shown.
                for(int line = pageLines - 1; line >= 0; line--) {
                    if(textLines[lineIndex + line].length() == 0) {
                        pageLines = line;
                        line = -1;
                    }
                }

                if(page == textPage) {
                    lineCount = pageLines;
                }
                lineIndex += pageLines + 1;
                page++;
            } while(lineIndex < textLines.length);
            // Paged mode recomputes lastTextPage from these breaks, replacing the value set by
            // wrapText.
            lastTextPage = page - 1;
        } else {
            firstLine = textPage * linesPerPage;
            if((lineCount = textLines.length - firstLine) > linesPerPage) {
                lineCount = linesPerPage;
            }
        }
        if(pagedText) {
            if(lineCount < linesPerPage) {
                // Short pages are centred vertically: 9 of 13 lines shifts the text down (4*12)/2
                // = 24 pixels.
                y += (((linesPerPage - lineCount) * 12) >> 1);
            }
            if(arrowBlink > 0) {
                if(textPage > 0) {
                    // 88 is half of the 176-pixel screen width. The arrows show only while
                    // arrowBlink is positive.
                    g.drawImage(images[99], 88, y - 8, 3);
                }
                if(textPage < lastTextPage) {
                    g.drawImage(images[100], 88, y + lineCount * 12 + 8, 3);
                }
            }
        }
        for(int line = 0; line < lineCount; line++) {
            // Each line is centred within width at 8 pixels per character.
            drawText(g, textLines[firstLine + line], 98, x + ((width - textLines[firstLine + line].length() * 8) >> 1), y + line * 12, 20);
        }
    }

    public final void clearImages(int from, int to) {
        for(int slot = from; slot <= to; slot++) {
            images[slot] = null;
        }
    }

    final void releaseResources(int group) {
        switch(group) {
            // Groups 0 to 2 also drop the background image and its buffer Graphics.
            case 0:
                backgroundImage = null;
                bufferGraphics = null;
                images[59] = null;
                clearImages(62, 75);
                break;
            case 1:
                backgroundImage = null;
                bufferGraphics = null;
                images[60] = null;
                clearImages(76, 89);
                break;
            case 2:
                backgroundImage = null;
                bufferGraphics = null;
                images[61] = null;
                clearImages(90, 96);
                break;
            case 3:
                images[26] = null;
                images[3] = null;
                images[4] = null;
                images[5] = null;
                images[6] = null;
                images[14] = null;
                images[13] = null;
                images[12] = null;
                images[10] = null;
                images[7] = null;
                images[11] = null;
                clearImages(18, 34);
                break;
            case 4:
                mapImage = null;
                bufferGraphics = null;
                clearImages(46, 56);
                break;
            case 5:
                clearImages(125, 147);
                break;
            case 6:
                clearImages(97, 124);
                break;
            default:
                break;
        }
        // Collection runs after the references are dropped, so the freed images can be reclaimed
        // before the next group loads.
        System.gc();
    }

    final void loadFont(int slot, int resource) {
        if(fontGlyphs == null) {
            fontGlyphs = new Image[2][];
        }
        byte data[] = DataSource.readResource(resource);
        int pos = 0;
        // Width and height are big-endian 32-bit values at the start of the resource.
        int sheetWidth = ((data[pos++] & 0xff) << 24) | ((data[pos++] & 0xff) << 16) | ((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff);
        int sheetHeight = ((data[pos++] & 0xff) << 24) | ((data[pos++] & 0xff) << 16) | ((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff);
        // The stored count is one less than the number of entries, and the byte is read signed.
        int paletteSize = (data[pos++] + 1);
        byte palette[] = new byte[paletteSize * 3];
        for(int p = 0; p < paletteSize * 3; p++) {
            palette[p] = data[pos++];
        }

        int unusedRow = 0;
        int unusedColumn = 0;
        int unusedPixel = 0;
        int unusedOffset = 0;

        // glyphs are 8x11 pixels, 4 bits per pixel in the sheet
        byte glyph[] = new byte[88];
        int columns;
        int glyphCount = (columns = sheetWidth / 8) * (sheetHeight / 11);
        fontGlyphs[slot] = new Image[glyphCount];

        for(int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++) {
            int empty = 1;
            // A glyph starts at its sheet row times 11 pixel rows times sheetWidth, plus its
            // column times 8. With sheetWidth 128 (16 columns), glyph 17 starts at 11*128 + 8 =
            // 1416.
            int pixel = ((glyphIndex / columns) * 11 * columns + glyphIndex % columns) * 8;
            int out = 0;
            for(int row = 0; row < 11; row++) {
                for(int col = 0; col < 8; col++) {
                    // The sheet packs two pixels per byte, with the even pixel in the low nibble.
                    // Each pixel is copied into its own byte, which is why encodePng is called
                    // with bit depth 8.
                    empty &= ((glyph[out++] = (byte) ((data[pos + (pixel >> 1)] >> ((pixel & 1) << 2)) & 0xf)) == 0 ? 1 : 0);
                    pixel++;
                }

                // Moves to the same column in the next pixel row.
                pixel += sheetWidth - 8;
            }

            // An all-zero glyph is left null, and drawText skips null glyphs.
            if(empty == 0) {
                // The glyph buffer is reused for every glyph; encodePng copies it into a new
                // array.
                byte png[] = encodePng(8, 11, 8, glyph, palette, true);
                fontGlyphs[slot][glyphIndex] = Image.createImage(png, 0, png.length);
            }
            if((glyphIndex & 0xf) == 0) {
                // Progress is reported every 16 glyphs: slot 0 reports 30 to 54, slot 1 reports 55
                // to 79.
                setStatus(30 + 25 * slot + (glyphIndex * 25) / glyphCount);
            }
        }

    }

    final void loadImage(int slot, int resource) throws IOException {
        // Slots 35 and 98 load fonts 0 and 1 into fontGlyphs, not into images.
        if(slot == 35 || slot == 98) {
            loadFont(slot != 35 ? 1 : 0, resource);
        } else {
            // Other images load only once; a slot must be cleared before it can be reloaded.
            if(images[slot] == null) {
                images[slot] = DataSource.createImage(resource);
            }
        }
    }

    public final void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // 11 marks the save format
            out.writeByte(11);
            // Field order must match loadGame exactly.
            out.writeByte(lastLevel);
            out.writeByte(currentStage);
            out.writeByte(optionSound);
            out.writeByte(optionVibration);
            out.writeByte(optionLanguage);
            out.writeInt(totalScore);
            out.writeInt(playTime);
            out.writeInt(gamesPlayed);
            out.writeInt(gamesWon);
            out.writeInt(gamesLost);
            out.writeInt(totalTime);
            out.writeByte(tutorialSeen ? 1 : 0);
            for(int world = 0; world < 4; world++) {
                for(int stage = 0; stage < 3; stage++) {
                    out.writeByte(stageCompleted[world][stage] ? 1 : 0);
                    out.writeByte(stageRatings[world][stage]);
                }
            }
            for(int slot = 0; slot < 4; slot++) {
                out.writeInt(bestScores[slot]);
            }
            for(int slot = 0; slot < unlocks.length; slot++) {
                out.writeByte(unlocks[slot] ? 1 : 0);
            }
            if(extraData != null) {
                // The length takes one byte and loadGame reads it signed, so only lengths up to
                // 127 read back.
                out.writeByte(extraData.length);
                for(int slot = 0; slot < extraData.length; slot++) {
                    out.writeByte(extraData[slot]);
                }
            } else {
                out.writeByte(0);
            }
        }
        catch(Exception exception) {
        }
        dataSource.writeRecord(0, stream.toByteArray(), true);
    }

    public final void reloadState() {
        shutdown();
    }

    public final void loadGame() {
        byte[] data = dataSource.readRecord(0);
        // The arrays are replaced before reading, so a missing or rejected record leaves them all
        // false or zero.
        stageCompleted = new boolean[4][3];
        stageRatings = new byte[4][3];
        unlocks = new boolean[3];
        pointerX = new int[2];
        pointerY = new int[2];
        int loaded = 0;
        if(data != null) {
            try {
                DataInputStream in;
                if((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 11) {
                    lastLevel = in.readByte();
                    currentStage = in.readByte();
                    optionSound = in.readByte();
                    optionVibration = in.readByte();
                    optionLanguage = in.readByte();
                    totalScore = in.readInt();
                    playTime = in.readInt();
                    gamesPlayed = in.readInt();
                    gamesWon = in.readInt();
                    gamesLost = in.readInt();
                    totalTime = in.readInt();
                    tutorialSeen = in.readByte() == 1;
                    for(int world = 0; world < 4; world++) {
                        for(int stage = 0; stage < 3; stage++) {
                            stageCompleted[world][stage] = in.readByte() == 1;
                            stageRatings[world][stage] = in.readByte();
                        }
                    }
                    for(int slot = 0; slot < 4; slot++) {
                        bestScores[slot] = in.readInt();
                    }
                    for(int slot = 0; slot < unlocks.length; slot++) {
                        unlocks[slot] = in.readByte() == 1;
                    }
                    byte extraLength;
                    // With a zero length, extraData keeps whatever it held before.
                    if((extraLength = in.readByte()) != 0) {
                        extraData = new byte[extraLength];
                        for(int slot = 0; slot < extraLength; slot++) {
                            extraData[slot] = in.readByte();
                        }
                    }
                    loaded = 1;
                }
            }
            catch(Exception exception) {
            }
        }
        // If reading fails partway, fields read before the failure keep their new values;
        // resetSaveData resets only currentStage, bestScores and unlocks.
        if(loaded == 0) {
            resetSaveData();
            // -1 is the value used when no save was loaded.
            lastLevel = -1;
        }
    }

    public final void resetSaveData() {
        currentStage = -1;
        for(int slot = 0; slot < 4; slot++) {
            bestScores[slot] = 100;
        }

        unlocks = new boolean[3];
    }

    public final void recordBestScore(int rank, int time, int slot) {
        int value;
        // Rank fills the high bits, and within a rank a shorter time scores higher: rank 2 with
        // time 30 gives 512 + 70 = 582. The default of 100 is beaten by any rank above 0 with a
        // time under 100.
        if ((value = (rank << 8) + (100 - time)) > bestScores[slot]) bestScores[slot] = value;
    }

    public final void requestQuit() {
        quitRequested = true;
    }

    final void initLevel() {
        levelTimer = 0;
        levelData = DataSource.readIntArray(207);
        snowEnabled = true;
        // Records 0–5, 6–11, 12, 13–14 and 15–23 belong to the different states and sub-states.
        int first = 0;
        // Cases that do not set timeLimit or entityCount keep the previous values.
        switch (gameState) {
            case 0:
                first = 0;
                entityCount = 6;
                timeLimit = 80;
                break;
            case 13:
                switch (subState) {
                    case 0:
                    case 8:
                        first = 6;
                        entityCount = 6;
                        timeLimit = 80;
                        break;
                    case 4:
                        first = 12;
                        entityCount = 1;
                        timeLimit = 80;
                        break;
                    case 7:
                        first = 13;
                        entityCount = 2;
                        snowEnabled = false;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                timeLimit = 180;
                first = 15;
                entityCount = 9;
                break;
            case 27:
                switch (subState) {
                    case 0:
                    case 7:
                        first = 6;
                        entityCount = 6;
                        timeLimit = 80;
                        break;
                    case 4:
                        first = 12;
                        entityCount = 1;
                        timeLimit = 80;
                        break;
                    case 6:
                        first = 13;
                        entityCount = 2;
                        snowEnabled = false;
                        break;
                    case 9:
                        first = 0;
                        entityCount = 0;
                        snowEnabled = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        entityType = new int[entityCount];
        entityX = new int[entityCount];
        entityY = new int[entityCount];
        entityWidth = new int[entityCount];
        entityHeight = new int[entityCount];
        entitySpeedX = new int[entityCount];
        entitySpeedY = new int[entityCount];
        entityHp = new int[entityCount];
        entityMinX = new int[entityCount];
        entityMaxX = new int[entityCount];
        entityTimer = new int[entityCount];
        entityAnimation = new int[entityCount];
        for(int e = 0; e < entityCount; e++) {
            // Each entity takes 11 consecutive ints: type, x, y, width, height, speedX, speedY,
            // hp, minX, maxX and timer. entityAnimation starts at 0.
            entityType[e] = levelData[(e + first) * 11];
            entityX[e] = levelData[1 + (e + first) * 11];
            entityY[e] = levelData[2 + (e + first) * 11];
            entityWidth[e] = levelData[3 + (e + first) * 11];
            entityHeight[e] = levelData[4 + (e + first) * 11];
            entitySpeedX[e] = levelData[5 + (e + first) * 11];
            entitySpeedY[e] = levelData[6 + (e + first) * 11];
            entityHp[e] = levelData[7 + (e + first) * 11];
            entityMinX[e] = levelData[8 + (e + first) * 11];
            entityMaxX[e] = levelData[9 + (e + first) * 11];
            entityTimer[e] = levelData[10 + (e + first) * 11];
        }

    }

    final void updateSnow() {
        for(int i = 0; i < 16; i++) {
            // Positions are in half pixels and are drawn shifted right by one. y decreases, so
            // flakes rise and respawn once they pass the top.
            snowY[i] += snowSpeed[i] - DataSource.random(2);
            if(snowY[i] < 0) {
                resetSnowflake(i);
            }
            snowX[i] += snowSway[i] + (-1 + DataSource.random(3));
            snowSway[i] += snowSwayStep[i];
            // The sway reverses only on an exact hit of plus or minus the limit, so the step must
            // keep a magnitude of 1 from a start of 0.
            if(snowSway[i] == snowSwayLimit[i] || snowSway[i] == -snowSwayLimit[i]) {
                snowSwayStep[i] = -snowSwayStep[i];
            }
        }

    }

    final void resetSnowflake(int i) {
        snowX[i] = DataSource.random(352);
        // Flakes respawn below the bottom edge; 440 half pixels is 220 screen pixels.
        snowY[i] = 440 + DataSource.random(220);
        snowSwayLimit[i] = 2 + DataSource.random(12);
        snowSwayStep[i] = -1 + DataSource.random(2) * 2;
        snowSpeed[i] = -1 - DataSource.random(6);
        snowSway[i] = 0;
        snowFlakeType[i] = DataSource.random(4);
    }

    final void drawSnow(Graphics g) {
        // Resets any clip left by earlier drawing.
        g.setClip(0, 0, 176, 220);
        if(snowEnabled) {
            for(int i = 0; i < 16; i++) {
                // images 144 to 147 are the four flake types, and releaseResources group 5 clears
                // them.
                g.drawImage(images[144 + snowFlakeType[i]], snowX[i] >> 1, snowY[i] >> 1, 3);
            }

        }
    }

    final void collectGarbage() {
        int i = 0;
        System.gc();
    }

    /** Builds an indexed-colour PNG with an uncompressed zlib stream. */
    public static final byte[] encodePng(int width, int height, int bitDepth, byte pixels[], byte palette[], boolean transparent) {
        // The three templates are read on the first call and reused afterwards.
        if(pngHeader == null) {
            pngHeader = DataSource.readResource(214);
            pngEnd = DataSource.readResource(215);
            pngTransparency = DataSource.readResource(216);
        }
        int rowBytes;
        // Each row gets a leading filter byte. For an 8x11 glyph at 8 bits, rowBytes is 8 and
        // dataLength is (8+1)*11 = 99.
        int dataLength = ((rowBytes = width * bitDepth + 7 >> 3) + 1) * height;
        // The 80 fixed bytes are: 29 header, IHDR CRC 4, PLTE length and type 8, PLTE CRC 4, IDAT
        // length and type 8, zlib and block headers 7, Adler 4, IDAT CRC 4 and IEND 12.
        byte png[] = new byte[80 + dataLength + palette.length + (transparent ? 13 : 0)];
        System.arraycopy(pngHeader, 0, png, 0, 29);
        // Only the low 16 bits of width and height are written, and the high bytes stay as in the
        // template, so both must be below 65536.
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;
        // IHDR crc, then PLTE length and type
        int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        int paletteEnd = pos + palette.length;
        pos = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if(transparent) {
            // The transparency chunk is copied as-is, so it does not depend on the palette passed
            // in.
            System.arraycopy(pngTransparency, 0, png, pos, 13);
            pos += 13;
        }
        // IDAT length and type
        pos = writeInt(png, writeInt(png, pos, dataLength + 11), 1229209940);
        png[pos++] = 120;
        png[pos++] = -38;
        // This is one final stored block, so dataLength must fit in 16 bits. LEN and NLEN follow
        // little-endian, with NLEN the complement of LEN.
        png[pos++] = 1;
        png[pos++] = (byte) dataLength;
        png[pos++] = (byte) (dataLength >> 8);
        png[pos++] = (byte) ~dataLength;
        png[pos++] = (byte) (~dataLength >> 8);
        for(int row = 0; row < height; row++) {
            png[pos++] = 0;
            System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
            pos += rowBytes;
        }

        // Adler-32 covers only the raw rows, not the zlib or block headers.
        pos = writeInt(png, pos, adler32(png, pos, dataLength));
        // The IDAT CRC spans the type (4), the headers (7), the data and the Adler value (4),
        // which is 15 + dataLength bytes.
        pos = writeInt(png, pos, crc32(png, pos, 15 + dataLength));
        System.arraycopy(pngEnd, 0, png, pos, 12);
        return png;
    }

    public static final int writeInt(byte buffer[], int pos, int value) {
        // Stores the value big-endian.
        buffer[pos++] = (byte) (value >> 24);
        buffer[pos++] = (byte) (value >> 16);
        buffer[pos++] = (byte) (value >> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }

    static final void initCrcTable() {
        crcTable = new int[256];
        for(int n = 0; n < 256; n++) {
            int c = n;
            for(int bit = 0; bit < 8; bit++) {
                if((c & 1) == 1) {
                    // 0xedb88320 is the reflected CRC-32 polynomial, processed low bit first.
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /** CRC-32 of the length bytes that end at end. */
    public static final int crc32(byte buffer[], int end, int length) {
        // Starts from all ones and is inverted at the end, as PNG CRCs require. The table is built
        // on the first call.
        int crc = -1;
        if(crcTable == null) {
            initCrcTable();
        }
        for(int pos = end - length; pos < end; pos++) {
            // Sign extension of buffer[pos] does no harm, because the table index is masked to 8
            // bits.
            crc = crcTable[(crc ^ buffer[pos]) & 0xff] ^ crc >>> 8;
        }

        return ~crc;
    }

    /** Adler-32 of the length bytes that end at end. */
    public static final int adler32(byte buffer[], int end, int length) {
        int a = 1;
        int b = 0;
        for(int pos = end - length; pos < end; pos++) {
            // Reducing on every step keeps a and b below 65521, so they never overflow.
            a = (a + (buffer[pos] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }

        // b goes in the high half and a in the low half.
        return (b << 16) + a;
    }

    public GameScreen(DataSource ds) throws IOException {
        // Passing false keeps key events delivered to the key callbacks as well as to
        // getKeyStates.
        super(false);

        int[] masks = {
            8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216
        };
        this.cursor = -1;
        this.paused = false;
        // bestScores is allocated here, because loadGame and resetSaveData write into it without
        // allocating it.
        this.bestScores = new int[4];
        this.pendingAction = -1;
        this.levelCounts = new byte[] {
            3, 5, 3, 4, 4, 5, 3, 3
        };

        loadScreen(ds);
    }
}
