import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements
		PlayerListener, Runnable, CommandListener {
	int status;
	public GameMidlet host;
	private Graphics screenGraphics;
	public int counter;
	int tick;
	int delay;
	protected long elapsedTime;
	boolean running;
	boolean paused;
	public int keyState;
	protected int lastKey;
	static final String[] ordinals;
	int tabIndex;
	int itemStart;
	int itemCount;
	int itemIndex;
	int textOffset;
	int textLength;
	public int[] activeTimers;
	public int screenId;
	public int selectedItem;
	public int[] screenHistory;
	public int historySize;
	public int[] layoutData;
	public int[] groundTiles;
	public int mask;
	static final int[] ticksPerFrame;
	int nextState;
	int stateParam;
	public static final int[] cellColors;
	public static final int[] edgeColors;
	static final int[] counters;
	static final int[] tileWidths;
	static final int[] tileHeights;
	public static final int[] startX;
	public static final int[] startY;
	static final int[] offsetX;
	static final int[] offsetY;
	public Image[] sprites;
	public Graphics bufferGraphics;
	int languageIndex;
	String[] languageCodes;
	boolean rotating;
	int rotateDirection;
	int rotateStep;
	int angle;
	int fadeLevel;
	int menuTimer;
	int menuOffset;
	int animFrame;
	int swayPosition;
	int swaySpeed;
	int[] cloudX;
	int[] cloudY;
	boolean introShown;
	int roundCount;
	int boardX;
	int boardY;
	int timeLeft;
	boolean boardDone;
	int moveCount;
	int gameProgress;
	boolean[][] completed;
	int statsY;
	int statsSpeed;
	public int dialogTimer;
	public int dialogState;
	public int panelWidth;
	public int panelHeight;
	int appearStep;
	boolean panelVisible;
	public int characterIndex;
	int characterX;
	int characterFrame;
	boolean[] options;
	int pageIndex;
	int pageCount;
	boolean singleGame;
	int roundIndex;
	int levelStep;
	int levelBase;
	int totalScore;
	int roundScore;
	int roundTime;
	int roundBonus;
	int gameScore;
	int[] bestScores;
	int pauseTimer;
	int cursorCol;
	int cursorRow;
	int cursorTimer;
	public boolean locked;
	int waveFrame;
	int[] fillPercent;
	int[] glowFrame;
	int[] moverX;
	int[] moverY;
	int[] moverFrame;
	int[] moverType;
	int[] bubbleX;
	int[] bubbleY;
	int[] bubbleCol;
	int[] bubbleRow;
	boolean[] bubbleActive;
	int starCount;
	int[] starFrame;
	int bonusX;
	int bonusY;
	int bonusFrame;
	boolean bonusVisible;
	int[] flyerX;
	int[] flyerY;
	int[] flyerFrame;
	int pieceX;
	int pieceY;
	int pieceCol;
	int pieceRow;
	int pieceImage;
	int heldPiece;
	int markerFrame;
	int markerX;
	int markerY;
	int transitionStep;
	public int pendingKeys;
	public boolean commandPending;
	String[][] textPages;

	final void drawState(Graphics graphics, int phase) {
		switch (this.mask) {
		case 0:
			for (int slot = 0; slot < 4; slot++) {
				// Fill height in pixels of the 23-pixel gauge: 50 percent gives 11.
				int height = 23 * this.fillPercent[slot] / 100;
				graphics.setColor(counters[slot]);
				graphics.setClip(startX[slot] - 11, startY[slot] + 11 - height, 23, height);
				// Anchor 20 is TOP | LEFT. The wave strip shifts 20 pixels per frame, each frame
				// held for three waveFrame ticks.
				graphics.drawImage(sprites[69],
						startX[slot] - 10 - this.waveFrame / 3 * 20, startY[slot] + 11
								- height - slot * 4, 20);
				// The fill starts 4 pixels below the wave's top edge so the wave image forms the
				// surface.
				graphics.fillRect(startX[slot] - 11, startY[slot] + 11 - height + 4, 23, height);
				drawAnchorSprite(graphics, slot);
				if (this.fillPercent[slot] >= 100) {
					graphics.setClip(startX[slot] - 13, startY[slot] - 12, 26, 25);
					// Glow frames are 26 pixels wide, each shown for four glowFrame ticks.
					graphics.drawImage(sprites[65], startX[slot] - 13
							- (this.glowFrame[slot] >> 2) * 26, startY[slot] - 12, 20);
				}
			}

			// The bubble pool has a fixed 32 slots; only active ones are drawn.
			for (int bubble = 0; bubble < 32; bubble++)
				if (this.bubbleActive[bubble]) {
					graphics.setClip(this.bubbleX[bubble] - 3, this.bubbleY[bubble] - 3, 6, 6);
					graphics.drawImage(sprites[64], this.bubbleX[bubble] - 3
							- this.bubbleCol[bubble] * 6, this.bubbleY[bubble] - 3
							- this.bubbleRow[bubble] * 6, 20);
				}

			for (int mover = 0; mover < 2; mover++) {
				graphics.setClip(this.moverX[mover], this.moverY[mover],
						tileWidths[this.moverType[mover]],
						tileHeights[this.moverType[mover]]);
				graphics.drawImage(sprites[74 + this.moverType[mover]], this.moverX[mover]
						- (this.moverFrame[mover] >> 1) * tileWidths[this.moverType[mover]],
						this.moverY[mover], 20);
			}
			break;
		case 1:
			if (this.bonusVisible) {
				graphics.setClip(this.bonusX, this.bonusY, 16, 16);
				graphics.drawImage(sprites[86], this.bonusX - this.bonusFrame * 16,
						this.bonusY, 20);
			}

			if (phase == 3 && this.cursorTimer > 0) {
				// Resets to the full 176×220 screen, since an earlier clip may still be set.
				graphics.setClip(0, 0, 176, 220);
				// Cursor cells are 27 pixels apart starting at (37, 80), and the image is offset
				// by (-6, -9).
				graphics.drawImage(sprites[78], 37 + this.cursorCol * 27 - 6,
						80 + this.cursorRow * 27 - 9, 20);
			}

			for (int star = 0; star < this.starCount; star++) {
				graphics.setClip(offsetX[star], offsetY[star], 10, 9);
				graphics.drawImage(sprites[79],
						offsetX[star] - this.starFrame[star] / 2 * 10, offsetY[star], 20);
			}
			graphics.setClip(this.pieceX, this.pieceY, 12, 12);
			graphics.drawImage(sprites[88 + this.pieceImage], this.pieceX - this.pieceCol * 12,
					this.pieceY - this.pieceRow * 12, 20);
			for (int flyer = 0; flyer < 4; flyer++) {
				graphics.setClip(this.flyerX[flyer], this.flyerY[flyer], 19, 14);
				graphics.drawImage(sprites[87], this.flyerX[flyer] - this.flyerFrame[flyer] / 3 * 19,
						this.flyerY[flyer], 20);
			}

			graphics.setClip(0, 0, 176, 220);
			drawCharacters(graphics);
			break;
		case 2:
			graphics.setClip(0, 0, 176, 220);
			if (phase == 3 && this.cursorTimer > 0) {
				// On the 15-pixel grid from (28, 66), +7 centres the image in its cell; anchor 3
				// is HCENTER | VCENTER.
				graphics.drawImage(sprites[93], 28 + this.cursorCol * 15 + 7,
						66 + this.cursorRow * 15 + 7, 3);
				// A heldPiece of 16 draws no held piece.
				if (this.heldPiece != 16)
					drawPiece(graphics, this.heldPiece, this.cursorCol, this.cursorRow, false);
			}

			// markerX is kept at double resolution and halved for drawing.
			graphics.setClip(this.markerX >> 1, this.markerY, 22, 10);
			graphics.drawImage(sprites[95], (this.markerX >> 1) - (this.markerFrame >> 2) * 22,
					this.markerY, 20);
			if (phase == 5)
				if (this.transitionStep <= 8) {
					// White curtain widening from the centre of the board
					graphics.setColor(16777215);
					graphics.setClip(28, 66, 120, 120);
					for (int pass = 0; pass <= this.transitionStep; pass++)
						graphics.fillRect(88 - this.transitionStep * 15, 66,
								(this.transitionStep << 1) * 15, 120);
				} else if (this.transitionStep <= 60)
					for (int col = 0; col < 8; col++)
						for (int row = 0; row < 8; row++) {
							int cellX = 28 + col * 15;
							int cellY = 66 + row * 15;
							graphics.setClip(cellX, cellY, 15, 15);
							// Steps 9 to 60 play frames 0 to 26 of the tile sheet, each for two
							// steps.
							graphics.drawImage(sprites[96], cellX
									- (this.transitionStep - 8 >> 1) * 15, cellY,
									20);
						}
			break;
		default:
			break;
		}
	}

	/**
	 * Slots 0 to 3 use images 72, 73, 70 and 71.
	 */
	final void drawAnchorSprite(Graphics graphics, int slot) {
		int imageIndex = 72;
		switch (slot) {
		default:
			break;
		case 1:
			imageIndex = 73;
			break;
		case 2:
			imageIndex = 70;
			break;
		case 3:
			imageIndex = 71;
			break;
		}

		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(sprites[imageIndex], startX[slot], startY[slot], 3);
	}

	final void drawStats(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.drawImage(sprites[58], 88, this.statsY, 17);
		drawText(g, getString(330), 35, 20, this.statsY + 0, 20);
		drawText(g, getString(331), 35, 156, this.statsY + 0, 24);
		drawText(g, String.valueOf(this.singleGame ? this.gameScore : this.totalScore), 35, 20,
				this.statsY + 14, 20);
		// Best scores keep the score above the low 8 bits. Index 0 goes with totalScore, 1 + mask
		// with the single-game mode.
		drawText(g,
				String.valueOf(this.bestScores[this.singleGame ? 1 + this.mask : 0] >> 8), 35, 156,
				this.statsY + 14, 24);
	}

	final void drawBoard(Graphics graphics) {
		if (this.panelVisible) {
			if (this.appearStep == 0) {
				drawPanel(graphics);
				// Text and page arrows appear only once the panel has widened to at least 141
				// pixels.
				if (this.panelWidth >= 141) {
					if (this.cursorTimer > 0) {
						if (this.pageIndex > 0)
							graphics.drawImage(sprites[99],
									26 + (this.panelWidth >> 1), 145, 3);
						if (this.pageIndex < this.pageCount)
							graphics.drawImage(sprites[100],
									26 + (this.panelWidth >> 1), 142 + this.panelHeight - 3, 3);
					}

					drawTextPage(graphics, 32, 148, 129);
				}
			}

			// One random frame is shared by all four 13-pixel tiles of the 2×2 block around
			// (characterX, 133).
			int frame = GameMidlet.random(4);
			for (int dx = -1; dx < 1; dx++)
				for (int dy = -1; dy < 1; dy++) {
					graphics.setClip(this.characterX + dx * 13, 133 + dy * 13, 13, 13);
					graphics.drawImage(sprites[105 + this.characterIndex], this.characterX + dx * 13
							- frame * 13, 133 + dy * 13, 20);
				}

			// While appearing, only random one-pixel rows of the character are drawn
			if (this.appearStep != 0)
				for (int line = 0; line < 26 - this.appearStep; line++) {
					int lineY = GameMidlet.random(26);
					graphics.setClip(this.characterX - 13, 133 - 13 + lineY, 26, 1);
					graphics.drawImage(sprites[101 + this.characterIndex], this.characterX,
							133 + 13, 33);
				}
			else {
				graphics.setClip(0, 0, 176, 220);
				graphics.drawImage(sprites[101 + this.characterIndex], this.characterX,
						133 + 13, 33);
				// Once fully shown, one random row is redrawn shifted sideways as a flicker.
				int lineY = GameMidlet.random(26);
				graphics.setClip(this.characterX - 13, 133 - 13 + lineY, 26, 1);
				graphics.drawImage(sprites[101 + this.characterIndex], this.characterX
						- 3 + GameMidlet.random(6), 133 + 13, 33);
			}

			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(sprites[97], this.characterX, 133, 3);
		}
	}

	/**
	 * Two overlapping rectangles at (26, 142) form a cross with 12-pixel notched corners, covered
	 * by four corner images. Each corner set has one image per characterIndex, starting at 109,
	 * 113, 117 and 121.
	 */
	public final void drawPanel(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(cellColors[this.characterIndex]);
		g.fillRect(26, 133 + 13 + 8, this.panelWidth, this.panelHeight - 24);
		g.fillRect(26 + 12, 133 + 9, this.panelWidth - 24, this.panelHeight);
		g.setColor(edgeColors[this.characterIndex]);
		g.drawLine(0 + 26, 133 + 13 + 8, 26, (133 + 9) + this.panelHeight - 12);
		g.drawLine(0 + 26 + (this.panelWidth - 0) - 1, 133 + 13 + 8,
				0 + 26 + (this.panelWidth - 0) - 1,
				(133 + 13 + 8) + (this.panelHeight - 24));
		g.drawLine(0 + 26 + 12, 133 + 9, 0 + 26 + (this.panelWidth - 0) - 12,
				133 + 9);
		g.drawLine(26 + 12, (133 + 9) + this.panelHeight - 0 - 1, 0 + 26
				+ (this.panelWidth - 0) - 12, (133 + 9) + this.panelHeight - 0 - 1);
		g.drawImage(sprites[109 + this.characterIndex], 0 + 26, 133 + 9, 20);
		g.drawImage(sprites[113 + this.characterIndex],
				0 + 26 + (this.panelWidth - 0) - 12, 133 + 9, 20);
		g.drawImage(sprites[117 + this.characterIndex], 0 + 26,
				(133 + 9) + this.panelHeight - 12, 20);
		g.drawImage(sprites[121 + this.characterIndex],
				0 + 26 + (this.panelWidth - 0) - 12, (133 + 9) + this.panelHeight - 12, 20);
	}

	public final void handlePointer(int x, int y) {
		this.commandPending = false;
		applyFlags(x, y);
	}

	public final void handleEvent(long time, int event, long keysHeld, long keysPressed) {
		if (event == 4097) {
			openScreen(136);
			resetKeys();
			return;
		}

		// Events whose bits 12 to 15 hold 2, and the listed codes, fall through to the menu
		// handling below; every other event is dispatched here and returns.
		if ((event & 0xf000) != 8192 && event != 536875009 && event != 536883200
				&& event != 536903680 && event != 536875013 && event != 536883205
				&& event != 536907777 && event != 536883207) {
			switch (event) {
			case 4096:
				startGame(-1);
				return;
			case 4098:
				startGame(-5);
				this.elapsedTime = 0L;
				return;
			case 4099:
				startGame(7);
				return;
			case 4100:
				startGame(-2);
				return;
			case 4101:
				startGame(8);
				openScreen(20);
				return;
			case 536875008:
				// The order must match the five language items built for screen 20 and the command
				// offset in handleCommand.
				this.languageCodes = new String[] { "en", "fr", "it", "de", "es" };
				// -1 means no language has been picked yet.
				if (this.languageIndex == -1) {
					setState(4101);
					return;
				}
				getString(0);
				this.host.setLanguage(this.languageCodes[this.languageIndex]);
				setState(4097);
				return;
			case 536875010:
				if (this.elapsedTime > 3000L)
					setState(4099);
				return;
			case 536875011:
				if (this.elapsedTime > 6000L)
					setState(4100);
				return;
			case 536875012:
				if (this.groundTiles[7] == 0)
					initRegion(322, 1, 0, 262324);
				return;
			default:
				return;
			}
		}

		// Layouts of type 6 are plain lists; all others are the rotating menu
		boolean rotaryMenu = (this.activeTimers[1] & 0xff) != 6;
		// The top four bits give the event kind: 0 clears keys, 1 is ignored, 2 runs one menu
		// frame.
		switch (event & 0xf0000000) {
		case 0:
			resetKeys();
			return;
		case 268435456:
			return;
		case 536870912:
			if (this.screenId == 180 && !this.introShown && !this.locked) {
				scheduleEvent(1, 224);
				this.introShown = true;
			}
			if (rotaryMenu) {
				if (this.rotating) {
					// The step shrinks as the turn proceeds (11, 8, 6, 4, 3, 3, 2, 1, 1, 1) and
					// never overshoots, so every turn adds exactly 40 degrees over ten frames.
					int step = 1 + (40 - this.rotateStep >> 2);
					// Adding 360 keeps the result non-negative, since Java's % keeps the sign of a
					// negative left operand.
					this.angle = (this.angle + step * this.rotateDirection + 360) % 360;
					this.rotateStep += step;
					if (this.rotateStep >= 40) {
						this.rotateStep = 0;
						this.rotating = false;
						// Adding the item count before % wraps index 0 round to the last item
						// instead of going negative.
						this.selectedItem = (this.selectedItem - (this.rotateDirection > 0 ? 1 : -1)
								+ this.activeTimers[2]) % this.activeTimers[2];
					}
				} else if ((keysPressed & 0x60044L) != 0L) {
					this.rotating = true;
					this.rotateDirection = -1;
					this.rotateStep = 0;
					this.swaySpeed = -1;
				} else if ((keysPressed & 0x90110L) != 0L) {
					this.rotating = true;
					this.rotateDirection = 1;
					this.rotateStep = 0;
					this.swaySpeed = 1;
				} else if ((keysPressed & 0x100020L) != 0L && this.selectedItem >= 0) {
					activateItem(this.selectedItem);
				}
				// animFrame runs 0 to 8, giving three frames of three ticks each.
				if (++this.animFrame / 3 >= 3)
					this.animFrame = 0;

				for (int cloud = 0; cloud < 2; cloud++) {
					// Each cloud moves 1 pixel left per frame and is placed again by tilePlaced
					// once past -200.
					if (--this.cloudX[cloud] < -200) {
						tilePlaced(cloud);
					}
				}
				this.swayPosition += this.swaySpeed;
				// Leaving the range 0 to 26 recentres the sway at 13 and stops it.
				if (this.swayPosition < 0 || this.swayPosition > 26) {
					this.swayPosition = 13;
					this.swaySpeed = 0;
				}
			}
			if (!rotaryMenu) {
				// Input is ignored until the fade reaches 256. That takes 16 frames from the 0 set
				// in openScreen, so the step must divide 256.
				if (this.fadeLevel != 256) {
					this.fadeLevel += 16;
					return;
				}

				// A non-negative selection reacts to fresh presses. A negative one reacts to held
				// keys, so it keeps moving while the key stays down.
				long keys = this.selectedItem >= 0 ? keysPressed : keysHeld;
				if ((keys & 0x40004L) != 0L) {
					if (this.selectedItem < 0) {
						// Below -1 the up keys step towards -1; at -1 they do nothing further.
						if (this.selectedItem < -1) {
							this.selectedItem++;
							return;
						}
						break;
					}
					// Skips items whose word 2 is -1, wrapping at both ends. At least one item
					// must hold another value, or this loop never ends.
					do
						if (this.selectedItem > 0) {
							this.selectedItem--;
						} else {
							this.selectedItem = this.activeTimers[2] - 1;
						}
					while (this.activeTimers[4 + this.selectedItem * 4 + 2] == -1);
					return;
				}
				if ((keys & 0x80100L) != 0L) {
					if (this.selectedItem < 0) {
						// Down keys move a negative selection further below zero with no lower
						// bound.
						this.selectedItem--;
						return;
					}

					do
						if (this.selectedItem + 1 >= this.activeTimers[2]) {
							this.selectedItem = 0;
						} else {
							this.selectedItem++;
						}
					while (this.activeTimers[4 + this.selectedItem * 4 + 2] == -1);
					return;
				}
				if ((keysPressed & 0x100020L) != 0L && this.selectedItem >= 0) {
					activateItem(this.selectedItem);
				}
			}
			break;
		default:
			break;
		}
	}

	public final int openScreen(int screen) {
		this.textPages = (String[][]) null;
		if (screen == 180) {
			this.swayPosition = 13;
			this.swaySpeed = 0;
			this.cloudX = new int[2];
			this.cloudY = new int[2];
			for (int cloud = 0; cloud < 2; cloud++)
				tilePlaced(cloud);

			acknowledge();
			setState(8192);
		}

		this.rotating = false;
		this.rotateStep = 0;
		this.rotateDirection = 0;
		this.menuTimer = 0;
		this.fadeLevel = 0;
		resetBuffer();
		this.panelVisible = false;
		// Reopening the current screen does not push history again, except screen 0. The listed
		// top-level screens clear the history first.
		if (this.screenId != screen || screen == 0) {
			if (screen == 180 || screen == 220 || screen == 240 || screen == 292
					|| screen == 320 || screen == 344)
				this.historySize = 0;

			this.screenHistory[this.historySize++] = screen;
		}

		this.screenId = screen;
		this.activeTimers = buildLayout(screen);
		this.selectedItem = this.activeTimers[3];
		// Two optional dialog entries follow the item list
		int first = 4 + this.activeTimers[2] * 4;
		int second = first + 4;
		// A dialog entry is used only when its word 1 is non-zero.
		if (this.activeTimers[first + 1] != 0) {
			initRegion(this.activeTimers[first + 0], this.activeTimers[first + 1],
					this.activeTimers[first + 2], this.activeTimers[first + 3]);
		}
		if (this.activeTimers[second + 1] != 0) {
			initRegion(this.activeTimers[second + 0], this.activeTimers[second + 1],
					this.activeTimers[second + 2], this.activeTimers[second + 3]);
		}
		updateLayout(true);
		return screen;
	}

	public final void initRegion(int left, int top, int right, int bottom) {
		addEntry(left, top, right, bottom);
		this.dialogTimer = 75;
		this.dialogState = -1;
	}

	/**
	 * A layout is a 4-word header (word 1's low byte is the layout type, word 2 the item count,
	 * word 3 the initial selection), then 4 words per item with the command in its last word, then
	 * two 4-word dialog entries. With 3 items that is 4 + 12 + 8 = 24 words.
	 */
	public final int[] buildLayout(int screen) {
		int length = this.layoutData[screen + 2] * 4 + 4;
		length += 8;
		boolean withExtras = screen == 116 || screen == 220 || screen == 240;
		int size = length;
		int extraItems = 0;
		if (withExtras) {
			extraItems = 2;
			size += 8;
		}
		boolean languageMenu = screen == 20;
		if (languageMenu) {
			size += 5 * 4;
		} else if (screen == 116) {
			extraItems++;
			size += 4;
		}

		int[] layout = new int[size];
		// Screens 116, 220 and 240 get two option items inserted before their own items, 116 also
		// a language item, and screen 20 five language items. The header is copied first and the
		// rest shifted by 4 words per inserted item.
		if (!withExtras && !languageMenu)
			System.arraycopy(this.layoutData, screen, layout, 0, length);
		else {
			System.arraycopy(this.layoutData, screen, layout, 0, 4);
			int item = 0;
			if (withExtras) {
				layout[2] += extraItems;
				layout[6] = 8;
				layout[4] = 311;
				// Command 67108864 carries option 0 in bits 8 to 15; 67109376 below carries option
				// 2.
				layout[7] = 67108864;
				item++;
				layout[10] = 9;
				layout[8] = 10 + 302;
				layout[11] = 67109376;
				item++;
			}
			if (screen == 116) {
				layout[4 + item * 4 + 2] = 20 + 128 + this.languageIndex;
				layout[4 + item * 4 + 0] = 270 + 48;
				layout[4 + item * 4 + 3] = 262164;
				item++;
			}
			if (languageMenu) {
				layout[2] += 5;
				for (int language = 0; language < 5; language++) {
					layout[4 + item * 4 + 2] = 128 + 20 + language;
					layout[4 + item * 4 + 0] = 250 + language;
					// 1073741824 | (50 + language) equals 1073741874 + language, which
					// handleCommand maps back to languageCodes.
					layout[4 + item * 4 + 3] = 1073741824
							| (50 + language);
					item++;
				}
			}
			System.arraycopy(this.layoutData, screen + 4, layout,
					4 + item * 4, length - 4);
		}

		// Shifts the initial selection past the inserted items so it still points at the same
		// entry; screen 116 is not shifted.
		if (withExtras && screen != 116)
			layout[3] += extraItems;
		if (languageMenu)
			if (this.languageIndex != -1) {
				layout[3] += this.languageIndex;
			} else
				layout[4 + layout[2] * 4 + 1] = 0;
		return layout;
	}

	/**
	 * Commands with bit 30 set are direct actions and are ignored while locked. The rest carry a
	 * type in the upper 16 bits and an argument in the lower 16.
	 */
	public final void handleCommand(int command) {
		this.commandPending = false;
		if ((command & 0x40000000) != 0) {
			if (this.locked) {
				return;
			}

			switch (command) {
			case 1073741824:
			case 1073741825:
			case 1073741826:
				this.singleGame = true;
				this.levelBase = 0;
				this.levelStep = 0;
				// The low byte, 0 to 2, is the game mode that indexes ticksPerFrame and
				// bestScores.
				this.mask = command & 0xff;
				this.statsY = -66;
				this.statsSpeed = 11;
				initVolMax();
				this.gameScore = 0;
				this.nextState = 2;
				enterState(true);
				return;
			case 1073741827:
				if (this.gameProgress == -1) {
					this.singleGame = false;
					this.levelBase = 0;
					this.gameProgress = 0;
					this.characterFrame = 0;
					this.boardDone = false;
					for (int player = 0; player < 4; player++) {
						for (int round = 0; round < 3; round++) {
							this.completed[player][round] = false;
						}
					}

					this.boardX = -2;
					this.boardY = -75;
					resetBoard();
					resetPlayers();
					this.moveCount = 0;
					this.timeLeft = 30;
					this.totalScore = 0;
					this.roundTime = 0;
					this.roundScore = 0;
					this.roundBonus = 0;
					this.nextState = 5;
					this.introShown = false;
					enterState(true);
					return;
				}
				openScreen(276);
				return;
			case 1073741828: {
				// If all three are on, all are turned off; otherwise all are turned on.
				boolean allOn = this.options[0] && this.options[1] && this.options[2];
				for (int option = 0; option < 3; option++) {
					this.options[option] = !allOn;
				}
				return;
			}
			case 1073741829:
				this.nextState = 8;
				enterState(true);
				resetBuffer();
				return;
			case 1073741830:
				this.nextState = 9;
				enterState(false);
				return;
			case 1073741831:
				this.singleGame = false;
				this.introShown = false;
				this.nextState = 13;
				enterState(true);
				return;
			case 1073741832:
				this.gameProgress = -1;
				writeData();
				openScreen(180);
				return;
			case 1073741833:
				this.nextState = 10;
				enterState(true);
				resetBuffer();
				return;
			case 1073741834:
				this.nextState = 11;
				enterState(false);
				return;
			case 1073741835:
				gainXp();
				writeData();
				openScreen(180);
				return;
			case 1073741836: {
				int current = this.activeTimers[3];
				// activeTimers[3] serves as the page number here. Going past -1 resumes the game
				// instead of opening another page.
				if (current == -1) {
					handleCommand(524288);
				} else {
					openScreen(100);
					setMenuLayout(current + 1);
				}
				return;
			}
			case 1073741837: {
				int current = this.activeTimers[3];
				// Going back from page -4 resumes the game instead.
				if (current == -4) {
					handleCommand(524288);
				} else {
					openScreen(100);
					setMenuLayout(current - 1);
				}
				return;
			}
			case 1073741838:
				if (this.pauseTimer <= 0) {
					// roundIndex counts rounds up to the per-mode limit in ticksPerFrame.
					if (++this.roundIndex >= ticksPerFrame[this.mask]) {
						if (this.singleGame) {
							switch (this.mask) {
							case 0:
								// Mode 0 holds levelStep at 7 and raises levelBase by one. Modes 1
								// and 2 wrap levelStep at 24 and 30 and add that amount to
								// levelBase, e.g. step 23 becomes step 0 with base 24.
								if (++this.levelStep > 7) {
									this.levelStep = 7;
									this.levelBase++;
								}
								break;
							case 1:
								if (++this.levelStep > 23) {
									this.levelStep = 0;
									this.levelBase += 24;
								}
								break;
							case 2:
								if (++this.levelStep > 29) {
									this.levelStep = 0;
									this.levelBase += 30;
								}
								break;
							default:
								break;
							}
							initVolMax();
							initVolume();
							loadLevel(3);
							resetKeys();
							return;
						}

						endMatch();
						enterState(true);
						return;
					}

					initVolume();
					loadLevel(3);
					resetKeys();
					return;
				}
				break;
			case 1073741839:
				if (this.gameProgress > 1) {
					this.nextState = 7;
					this.gameProgress = -1;
					writeData();
				} else {
					this.nextState = 4;
				}
				enterState(true);
				return;
			case 1073741840:
				// Queues the bits the menu's select check tests, as if select were pressed.
				this.pendingKeys |= 0x100020;
				return;
			default:
				if (command >= 1073741874) {
					// Language commands are 1073741874 plus the index into languageCodes.
					int language = command - 1073741874;
					this.host.setLanguage(this.languageCodes[language]);
					if (this.languageIndex == -1)
						setState(4097);
					else
						openScreen(180);
					// Assigned after the test above, so that test sees the previous value. The
					// first choice goes to state 4097, later ones back to screen 180.
					this.languageIndex = language;
					return;
				}
				break;
			}
		} else {
			switch (command & ~0xffff) {
			case 65536:
				this.host.setOption(0, command & 1);
				setState(4098);
				return;
			case 262144:
				enterState(true);
				this.nextState = 14;
				// The low 16 bits become stateParam, e.g. 262164 gives 20.
				this.stateParam = command & 0xffff;
				return;
			case 524288:
				resumeGame();
				return;
			case 1048576:
				// An argument of 0 keeps the current selection.
				if ((command & 0xffff) > 0)
					this.selectedItem = command & 0xffff;
				activateItem(this.selectedItem);
				return;
			case 8388608:
				writeData();
				appendScore();
				return;
			case 67108864: {
				// Bits 8 to 15 pick the option and the low byte is the value passed to nextOption,
				// e.g. 67109376 gives option 2, value 0.
				int option = (command & 0xff00) >> 8;
				this.host.setOption(option, this.host.nextOption(option, command & 0xff));
				return;
			}
			default:
				break;
			}
		}
	}
}
