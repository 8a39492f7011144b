import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	int state;
	public DataSource host;
	private Graphics screenGraphics;
	public int screenId;
	int selection;
	int lastSelection;
	boolean paused;
	public int score;
	protected int progress;
	public Image frameImage;
	public Image backBuffer;
	boolean keyFlag;
	InputStream[] soundStreams;
	int timer;
	int keyCode;
	int keyRepeat;
	int menuIndex;
	int menuCount;
	public int[] currentLayout;
	public int rotation;
	public int[] screenHistory;
	public int[] stackValues;
	public int coins;
	public int[] layoutTable;
	public int[] pendingFlags;
	public int mode;
	int activeIndex;
	int previousIndex;
	static final int[][] offsetTable;
	public Image[] sprites;
	public Image background;
	Image mapBuffer;
	public Graphics bufferGraphics;
	int elapsed;
	int delay;
	int bgX;
	int bgY;
	int frameCount;
	boolean boardDirty;
	public byte[] mapLayout;
	boolean decorated;
	int[] slotX;
	int[] slotY;
	int[] slotType;
	int[] slotState;
	int[] slotTimer;
	int[] slotFrame;
	int[] slotValue;
	int stageType;
	public byte[] animDurations;
	int boardWidth;
	int boardHeight;
	public int[] arrowX;
	public int[] arrowY;
	short[][] frameShorts;
	short[][] frameShortsAlt;
	public int statusValue;

	public final void setReady(boolean ready)
	{
		keyFlag = ready;
	}

	public final void initStack(DataSource source)
	{
		setMidletAndStart(source);
		screenHistory = new int[8];
		stackValues = new int[8];
	}

	protected final void initGame()
	{
		initKeyBuffer();
		layoutTable = DataSource.loadInts(226);
		resetBuffer();
		setReady(true);
	}

	// Stores four values in the first or second slot of the pending buffer and counts the entry.
	public final void addEntry(int first, int second, int third, int fourth)
	{
		// The first slot (indices 4–7) counts as taken only when its second value, index 5, is
		// nonzero, so an entry whose second value is 0 leaves the next call writing the first slot
		// again. With two slots ending at index 11, a third entry overwrites the second slot while
		// index 2 still increments. pendingFlags must already exist, so resetBuffer runs first.
		int reserved = 0;
		int index = 4;
		if (pendingFlags[5] != 0)
		{
			index += 4;
		}
		pendingFlags[index++] = first;
		pendingFlags[index++] = second;
		pendingFlags[index++] = third;
		pendingFlags[index] = fourth;
		pendingFlags[2]++;
	}

	public final void resetBuffer()
	{
		// The first call only allocates 12 zeroed ints. Later calls clear the same array in place,
		// so any holder of the reference sees the reset.
		if (pendingFlags == null)
		{
			pendingFlags = new int[12];
			return;
		}
		for (int i = 0; i < pendingFlags.length; i++)
		{
			pendingFlags[i] = 0;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}

	public final int setIndex(int index, int rot)
	{
		openScreen(index);
		rotation = rot;
		return index;
	}

	public final void popState()
	{
		// coins is the history depth. Two entries are dropped and the lower one is reopened, so at
		// least two are needed. For example, depth 3 reopens entry 1.
		if (coins > 1)
		{
			coins--;
			coins--;
			setIndex(screenHistory[coins], stackValues[coins]);
		}
	}

	public final void clearStack()
	{
		coins = 0;
	}

	public final void setStackTop(int value)
	{
		// Needs coins >= 1. currentLayout holds 4 header ints, then 4 ints per item, and the
		// item's fourth int is the command. For example, value 2 reads index 4 + 8 + 3 = 15.
		stackValues[coins - 1] = value;
		handleCommand(currentLayout[4 + value * 4 + 3]);
	}

	public final void initScreen(DataSource lz)
	{
		initStack(lz);
	}

	public final void loadScreen(DataSource lz) throws IOException
	{
		initScreen(lz);
		sprites = new Image[153];
	}

	// Loads the resources of the given stage while reporting the loading progress.
	public final void loadStage(int stage) throws IOException
	{
		switch (stage)
		{
		case -5:
			frameImage = DataSource.loadImage(16);
			return;
		case -2:
			backBuffer = DataSource.loadImage(18);
			// If slot 148 is already filled, the table-41 images are not loaded again.
			if (sprites[148] != null)
			{
				return;
			}
			break;
		case -1:
			setStatus(10);
			initGame();
			setStatus(20);
			host.prepare();
			arrowX = new int[4];
			arrowY = new int[4];
			loadImage(36, 155);
			loadImage(17, 35);
			setStatus(30);
			loadImage(35, 154);
			setStatus(80);
			loadImage(42, 158);
			loadImage(41, 157);
			loadImage(44, 162);
			loadImage(45, 163);
			loadImage(43, 164);
			loadImage(1, 19);
			loadImage(16, 34);
			loadImage(8, 26);
			setStatus(90);
			loadGame();
			setStatus(100);
			return;
		case 1:
			setStatus(10);
			releaseResources(3);
			releaseResources(0);
			releaseResources(1);
			releaseResources(2);
			releaseResources(4);
			releaseResources(5);
			setStatus(10);
			// An off-screen map is created only when boardDirty is set. Without it, the map is not
			// pre-rendered here.
			if (mapBuffer == null && boardDirty)
			{
				mapBuffer = Image.createImage(176, 220);
			}
			if (mapBuffer != null)
			{
				bufferGraphics = mapBuffer.getGraphics();
			}
			setStatus(20);
			loadImage(53, 67);
			loadImage(52, 66);
			loadImage(54, 68);
			loadImage(56, 70);
			loadImage(55, 69);
			loadImage(57, 71);
			mapLayout = DataSource.loadBytes(72);
			setStatus(40);
			loadImage(46, 60);
			loadImage(47, 61);
			// This must come after sprites 46, 47 and 52–57 and mapLayout are loaded, since
			// drawBackground draws all of them.
			if (mapBuffer != null)
			{
				drawBackground(bufferGraphics, bgX, bgY, 176,
						220);
			}
			setStatus(80);
			loadImage(49, 63);
			loadImage(48, 62);
			loadImage(51, 64);
			loadImage(50, 65);
			setStatus(100);
			return;
		case 2:
			setStatus(10);
			releaseResources(3);
			releaseResources(4);
			releaseResources(mode);
			setStatus(10);
			prepareStage();
			// The slot arrays must exist before initSlot runs on each of the 16 slots.
			slotX = new int[16];
			slotY = new int[16];
			slotType = new int[16];
			slotState = new int[16];
			slotTimer = new int[16];
			slotFrame = new int[16];
			slotValue = new int[16];
			loadImage(125, 129);
			for (int slot = 0; slot < 16; slot++)
			{
				initSlot(slot);
			}
			loadImage(144, 148);
			loadImage(145, 149);
			loadImage(146, 150);
			loadImage(147, 151);
			switch (stageType)
			{
			// Types 13 and 27 leave decorated unchanged, while 0 and 14 clear it.
			case 0:
				loadImage(126, 130);
				loadImage(127, 131);
				loadImage(128, 132);
				loadImage(129, 133);
				loadImage(130, 134);
				loadImage(131, 135);
				decorated = false;
				break;
			case 13:
			case 27:
				loadImage(132, 136);
				loadImage(135, 139);
				loadImage(136, 140);
				loadImage(134, 138);
				loadImage(133, 137);
				break;
			case 14:
				loadImage(137, 141);
				loadImage(138, 142);
				loadImage(139, 143);
				loadImage(140, 144);
				loadImage(141, 145);
				loadImage(142, 146);
				loadImage(143, 147);
				decorated = false;
				break;
			default:
				break;
			}
			setStatus(100);
			queueEvent(1, 224);
			return;
		case 3:
			setStatus(20);
			releaseResources(4);
			loadImage(62, 73);
			setStatus(50);
			setStatus(80);
			// The frame sprite loaded just above must be present before it is drawn into
			// background.
			drawFrameImage(62);
			setStatus(85);
			loadImage(63, 84);
			loadImage(66, 169);
			loadImage(64, 74);
			loadImage(59, 160);
			loadImage(65, 75);
			setStatus(90);
			loadImage(69, 80);
			loadImage(68, 81);
			loadImage(74, 82);
			loadImage(75, 83);
			loadImage(72, 76);
			setStatus(95);
			loadImage(73, 77);
			loadImage(70, 78);
			loadImage(71, 79);
			setStatus(100);
			startLevel();
			activeIndex = -1;
			setDirections(false);
			collectGarbage();
			return;
		case 4:
			releaseResources(4);
			setStatus(20);
			boardHeight = 4;
			boardWidth = 4;
			loadImage(76, 85);
			setStatus(50);
			setStatus(80);
			drawFrameImage(76);
			setStatus(85);
			loadImage(80, 88);
			loadImage(77, 86);
			loadImage(79, 87);
			setStatus(90);
			loadImage(81, 89);
			loadImage(82, 90);
			loadImage(83, 91);
			loadImage(84, 92);
			setStatus(95);
			loadImage(60, 159);
			loadImage(85, 93);
			loadImage(78, 152);
			loadImage(86, 94);
			loadImage(87, 95);
			loadImage(88, 97);
			loadImage(89, 96);
			setStatus(100);
			startLevel();
			activeIndex = -1;
			setDirections(false);
			return;
		case 5:
			setStatus(20);
			releaseResources(4);
			boardHeight = 8;
			boardWidth = 8;
			loadImage(90, 98);
			setStatus(50);
			setStatus(80);
			drawFrameImage(90);
			setStatus(90);
			setStatus(95);
			loadImage(91, 170);
			loadImage(92, 99);
			loadImage(93, 153);
			loadImage(61, 161);
			loadImage(96, 100);
			loadImage(95, 101);
			setStatus(100);
			startLevel();
			activeIndex = -1;
			setDirections(false);
			return;
		case 6:
			setStatus(5);
			releaseResources(mode);
			releaseResources(4);
			releaseResources(5);
			loadImage(0, 42);
			loadImage(18, 43);
			loadImage(19, 44);
			loadImage(22, 47);
			loadImage(20, 45);
			loadImage(21, 46);
			loadImage(23, 48);
			loadImage(24, 49);
			loadImage(25, 50);
			setStatus(25);
			loadImage(26, 59);
			loadImage(27, 57);
			loadImage(28, 58);
			loadImage(29, 56);
			loadImage(30, 55);
			loadImage(33, 53);
			loadImage(34, 54);
			loadImage(31, 51);
			loadImage(32, 52);
			loadImage(2, 20);
			loadImage(3, 21);
			loadImage(6, 24);
			loadImage(4, 22);
			loadImage(5, 23);
			setStatus(50);
			loadImage(7, 25);
			loadImage(9, 27);
			loadImage(10, 28);
			setStatus(75);
			loadImage(12, 29);
			loadImage(13, 30);
			loadImage(14, 31);
			loadImage(15, 32);
			loadImage(11, 33);
			setStatus(100);
			return;
		case 7:
			frameImage = DataSource.loadImage(17);
			animDurations = DataSource.loadBytes(205);
			setStatus(5);
			loadImage(37, 165);
			loadImage(40, 168);
			loadImage(38, 166);
			loadImage(39, 167);
			setStatus(15);
			loadImage(109, 109);
			loadImage(113, 113);
			loadImage(117, 117);
			loadImage(121, 121);
			loadImage(110, 110);
			loadImage(114, 114);
			loadImage(118, 118);
			loadImage(122, 122);
			loadImage(111, 111);
			loadImage(115, 115);
			loadImage(119, 119);
			loadImage(123, 123);
			loadImage(112, 112);
			loadImage(116, 116);
			loadImage(120, 120);
			loadImage(124, 124);
			setStatus(50);
			loadImage(58, 156);
			setStatus(60);
			loadImage(97, 102);
			loadImage(99, 103);
			loadImage(100, 104);
			loadImage(101, 105);
			loadImage(102, 106);
			loadImage(103, 107);
			loadImage(104, 108);
			loadImage(105, 125);
			loadImage(106, 126);
			loadImage(107, 127);
			loadImage(108, 128);
			setStatus(90);
			// The frame tables are read only once and then kept across later calls.
			if (frameShorts == null)
			{
				frameShorts = new short[3][];
				frameShortsAlt = new short[3][];
				frameShorts[0] = DataSource.loadShorts(208);
				frameShortsAlt[0] = DataSource.loadShorts(209);
				frameShorts[1] = DataSource.loadShorts(210);
				frameShortsAlt[1] = DataSource.loadShorts(211);
				frameShorts[2] = DataSource.loadShorts(212);
				frameShortsAlt[2] = DataSource.loadShorts(213);
			}
			setStatus(95);
			setStatus(100);
			return;
		case 8:
			break;
		case 9:
			return;
		default:
			return;
		}
		// Stages -2 (when not yet loaded) and 8 load the five images listed in table 41.
		setStatus(10);
		int[] imageIds = DataSource.loadInts(41);
		for (int index = 0; index < 5; index++)
		{
			// Progress runs 10, 28, 46, 64, 82 for indices 0–4, then 100.
			setStatus(10 + 90 * index / 5);
			loadImage(148 + index, imageIds[index]);
		}
		setStatus(100);
	}

	final void drawBackground(Graphics graphics, int x, int y, int right, int bottom)
	{
		// The 75-pixel grid starts one column left of x so a shifted map still has its left edge
		// covered. A cell is drawn only if it overlaps the area up to right and bottom.
		for (int col = -1; col <= 4; col++)
		{
			for (int row = 0; row <= 4; row++)
			{
				if ((x + (col + 1) * 75 > 0) && (y + (row + 1) * 75 > 0)
						&& (x + col * 75 < right) && (y + row * 75 < bottom))
				{
					graphics.drawImage(sprites[46], x + col * 75, y + row * 75, 20);
				}
			}
		}
		byte[] bs = DataSource.loadBytes(218);
		for (int col = 0; col < 29; col++)
		{
			for (int row = 0; row < 26; row++)
			{
				// The map is 29 by 26 cells of 12 pixels (348 by 312), and -1 marks an empty cell.
				// The sheet has 20 tiles per row. Tile 23, for example, sits in column 3, row 1,
				// so the sheet is shifted by -36 and -12 under a one-cell clip.
				byte tile = bs[row * 29 + col];
				if (tile != -1 && (x + (col + 1) * 12 > 0) && (y + (row + 1) * 12 > 0) && (x + col * 12 < right) && (y + row * 12 < bottom))
				{
					graphics.setClip(x + col * 12, y + row * 12, 12, 12);
					graphics.drawImage(sprites[47], x + col * 12 - (tile % 20) * 12,
							y + row * 12 - ((tile / 20) * 12), 20);
				}
			}
		}
		int bursts = 0;

		// This value is the drawImage anchor, 20 (TOP|LEFT). Once any object 53 appears in pass 0,
		// every object in pass 1 is drawn with anchor 3 (HCENTER|VCENTER).
		int alpha = 20;
		// The first pass draws the line pattern around each object 53, the second draws the objects.
		for (int pass = 0; pass < 2; pass++)
		{
			for (int idx = 0; idx < mapLayout.length / 3 - 1; idx++)
			{
				int spriteId = 52 + mapLayout[idx * 3];
				if (pass == 0)
				{
					if (spriteId == 53)
					{
						int px = x + mapLayout[idx * 3 + 1] * 12;
						int py = y + mapLayout[idx * 3 + 2] * 12;
						graphics.setClip(x, y, 348, 312);
						graphics.setColor(11246687);
						// Each further object 53 tilts its lines by another 174 pixels, half the
						// map width. Running k over 0 and 1 makes every line two pixels thick.
						int off = bursts * 174;
						for (int k = 0; k < 2; k++)
						{
							graphics.drawLine(px - 348, py + k - off,
									px + 348, py + k + off);
							graphics.drawLine(px + k + off, py - 312,
									px + k - off, py + 312);
							graphics.drawLine(px - 348 + k + off, py - 312,
									px + 348 + k - off, py + 312);
							graphics.drawLine(px - 348 + k, py + 312 - off,
									px + 348 + k, py - 312 + off);
						}
						bursts++;
						alpha = 3;
					}
				}
				else
				{
					graphics.drawImage(sprites[spriteId], x
							+ mapLayout[idx * 3 + 1] * 12, y + mapLayout[idx * 3 + 2] * 12, alpha);
				}
			}
		}
	}

	public final void drawFrameImage(int spriteIndex)
	{
		if (background == null)
		{
			background = Image.createImage(176, 220);
		}
		bufferGraphics = background.getGraphics();
		bufferGraphics.setClip(0, 0, 176, 220);
		// Anchor 33 (HCENTER|BOTTOM) puts the image's bottom middle at the screen's bottom centre.
		bufferGraphics.drawImage(sprites[spriteIndex], 88, 220, 33);
		clearImages(spriteIndex, spriteIndex);
	}

	public final void drawCentered(Graphics graphics, Image image, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 220);
		if (image != null)
		{
			// Subtraction binds tighter than the shift, so this is (176 - width) / 2. A width of
			// 100 gives 38.
			graphics.drawImage(image, 176 - image.getWidth() >> 1, 220 - image.getHeight() >> 1, 20);
		}
	}

	public final void drawHealthBar(Graphics graphics, int color, int y)
	{
		graphics.setColor(color);
		// Progress 100 gives a width of 59, filling the 60-pixel outline. Progress 0 or 1 gives 0,
		// because integer division truncates -60 / 100 to 0.
		graphics.fillRect(58, y, (progress - 1) * 60 / 100, 6);
		graphics.setColor(0);
		graphics.drawRect(58, y, 59, 5);
	}
}
