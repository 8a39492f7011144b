import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   int phase;
   public DataSource host;
   private Graphics graphics;
   public int width;
   public int height;
   int pausedSubState;
   int previousPhase;
   private Thread gameThread;
   private long lastFrameTime;
   protected long elapsedMillis;
   boolean pauseEntered;
   boolean hiddenWhilePaused;
   boolean hidden;
   boolean resumePending;
   boolean pendingFlag;
   private int startParam;
   private static final int[] bitMasks = new int[]{
      1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
      1048576, 2097152, 4194304, 8388608, 16777216, 33554432
   };
   private int[] keyCodes = new int[]{
      48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48, 35, -11
   };
   long heldKeys;
   long releasedKeys;
   long pressedKeys;
   private int cheatBuffer;
   private int[] cheatCodes;
   private int cheatCount;
   public int cheatFlags;
   protected int loadProgress;
   public Image frameImage;
   public Image backBuffer;
   int pendingSoftKey;
   boolean softKeysEnabled;
   static final String[] soundExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   static final String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   Player[] players;
   InputStream[] streams;
   int[] soundTypes;
   short[] soundIds;
   short[] playCounts;
   boolean[] releaseOnEnd;
   int defaultVolume;
   int capacity;
   int soundCount;
   int maxPrefetched;
   int prefetchedCount;
   int memoryLimit;
   int loadedBytes;
   boolean keepPlayers;
   int loopsLeft;
    public int[] currentLayout;
    public int bonus;
    public int rotation;
    public int[] screenHistory;
    public int[] stackValues;
    public int coins;
    public int[] layoutTable;
    public int[] pendingFlags;
   boolean gamePaused;
   public int mode;
   static final int[] modeDurations = new int[]{1, 4, 1};
   int attackCooldown;
   int frameCounter;
   public static final int[] backgroundColors = new int[]{3765016, 1600371, 12664125, 9464468};
   public static final int[] borderColors = new int[]{12447644, 10285039, 15251126, 14207450};
   int frameCounter2;
   static final int[] easeTable = new int[]{64, 48, 36, 27, 20, 15, 11, 8, 6, 4, 3, 2, 1, 0, 0, 0, 0};
   public static final int[] anchorFlags = new int[]{40, 24, 20, 36};
   static final int[][] frameTable = new int[][]{
      new int[]{45, 50, 50, 55, 60, 65, 65, 70}, new int[]{25, 25, 35, 45, 60, 70, 100, 100}, new int[]{30, 35, 40, 45, 40, 50, 60, 70}
   };
   static final int[] barColors = new int[]{9928499, 10509984, 6988735, 9483868};
   static final int[] difficultyCaps = new int[]{2, 3, 3, 4, 5, 6, 6, 7};
   int difficulty;
   static final int[] spriteWidths = new int[]{12, 9};
   static final int[] spriteHeights = new int[]{12, 12};
   public static final int[] anchorX = new int[]{17, 159, 17, 159};
   public static final int[] anchorY = new int[]{65, 64, 203, 203};
   static final int[] xPositions = new int[]{3, 162, 1, 162};
   static final int[] yPositions = new int[]{70, 68, 182, 182};
   public static final int[] offsetX = new int[]{3, 0, 2, 4, 8, 16, 32, 64};
   static final int[] frameDelays = new int[]{3, 2};
   public Image[] sprites;
   public Image background;
   Image mapBuffer;
   public Graphics bufferGraphics;
   public Image[][] fontGlyphs;
   int cursorY;
   String[] languageCodes;
   boolean turning;
   int swayScale;
   int angle;
   int angle2;
   int energy;
   int cooldown;
   int animFrame;
   int barStep;
   int digitIndex;
   int ammo;
   byte[] digitData;
   boolean inMenu;
   int[] buttonX;
   int[] buttonY;
   boolean actionPending;
   int currentSlot;
   int cursorRow;
   int lastSlot;
   int bgX;
   int bgY;
   int combo;
   boolean boardDirty;
   int battleStep;
   int animPhase;
   int[] pathX;
   int[] pathY;
   int pathLength;
   byte[][] tileMap;
   boolean[][] tileVisited;
   byte[] tileTypes;
   int[][] tileOffsets;
   public byte[] saveData;
   boolean mapLoaded;
   boolean mapScrolling;
   int mapWidth;
   int mapHeight;
   int[] unitX;
   int[] unitY;
   int[] unitType;
   int[] unitHp;
   int[] unitState;
   int[] unitFrame;
   int[] unitTargetX;
   int[] unitTargetY;
   int[] unitSpeed;
   int[] unitDir;
   int[] unitTimer;
   int[] unitOwner;
   int unitCount;
   int selectedUnit;
   int[] unitOrder;
   boolean unitsDirty;
   int[] shotX;
   int[] shotY;
   int[] shotDx;
   int[] shotDy;
   int[] shotType;
   int[] shotLife;
   int[] shotOwner;
   int shotCount;
   int scrollX;
   int scrollY;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int level;
   int levelTimer;
   boolean levelComplete;
   boolean levelFailed;
   public int lives;
   int bonusTimer;
   int messageTimer;
   int messageId;
   int messageY;
   public byte[] settings;
   boolean[] unlocked;
   String[] menuItems;
   int menuIndex;
   int menuOffset;
   boolean menuChanged;
   int textX;
   int textY;
   int textWidth;
   int textHeight;
   int textLine;
   int textLines;
   int textScroll;
   int textSpeed;
   int[] lineBreaks;
   int boxX;
   int boxY;
   int boxWidth;
   int boxHeight;
   int boxTimer;
   int boxStyle;
   int boxColor;
   int boxState;
   int[][] gridValues;
   int[][] gridTargets;
   boolean[][] gridLocked;
   int[][] gridAnimX;
   int[][] gridAnimY;
   boolean[][] gridMarked;
   int gridCols;
   int gridRows;
   int gridCellSize;
   int gridLeft;
   int gridTop;
   int selectedCol;
   int selectedRow;
   boolean swapping;
   public int[] particleX;
   public int[] particleY;
   int[] particleDx;
   int[] particleDy;
   public boolean particlesActive;
   int particleCount;
   int shakeTimer;
   int shakeX;
   int shakeY;
   int[] starX;
   int[] starY;
   int starCount;
   int[] itemX;
   int[] itemY;
   int[] itemType;
   int[] itemTimer;
   boolean itemsVisible;
   int itemCount;
   int collectedItems;
   boolean dragging;
   boolean dropped;
   boolean snapping;
   int dragTimer;
   int[][] pathCosts;
   int[][] pathParents;
   int targetX;
   int targetY;
   int targetDistance;
   int[] enemyX;
   int[] enemyY;
   int[] enemyType;
   int[] enemyHp;
   int[] enemyState;
   int[] enemyFrame;
   int[] enemyTimer;
   int[] enemyDir;
   boolean[] enemyAlive;
   int enemyCount;
   int[] spawnTimes;
   byte[][] waveData;
   int waveIndex;
   int waveTimer;
   boolean waveActive;
   int waveCount;
   public int[] highScores;
   public int[] highLevels;
   int[] rankOrder;
   int rankIndex;
   int nameCursor;
   int nameLength;
   int nameChar;
   boolean enteringName;
   int[] effectX;
   int[] effectY;
   int[] effectType;
   int[] effectFrame;
   int[] effectDelay;
   int effectCount;
   int flashTimer;
   int flashColor;
   int fadeLevel;
   int fadeStep;
   int transitionTimer;
   int transitionType;
   int nextState;
   byte[] nameBuffer;
   int nameSlot;
   byte lastChar;
   boolean[][] wallsH;
   boolean[][] wallsV;
   boolean mazeReady;
   int[][] distanceMap;
   int[][] visitMap;
   int startCellX;
   int startCellY;
   int[] queueX;
   int[] queueY;
   int queueHead;
   int queueTail;
   int exitCellX;
   int exitCellY;
   short[][] animFrames;
   short[][] animDurations;
   public int animId;
   public int animTime;
   public int animFrameIndex;
   public boolean animLooping;
   String[][] dialogLines;
   public int dialogPage;
   public int dialogLine;
   static byte[] imageHeader;
   static byte[] imageFooter;
   static byte[] imageChunk;
   static int[] crcTable;

   static {
	byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0,
		0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	int[] shadeColors = {13434879, 6723993, 3368550, 13107};
   }

    public final void init(DataSource host){
	this.host = host;
	setFullScreenMode(true);
	setViewport(0, 0, 176, 220);
	graphics = getGraphics();
    }

    public final int getHeight(){
	// Always reports 220, whatever the device height.
	return 220;
    }

    public final void setFullScreenMode(boolean fullScreen){
	super.setFullScreenMode(fullScreen);
    }

    final void render(){
	try {
	    paintFrame(graphics, phase);
	    flushGraphics();
	} catch (Exception e) {
	    // Graphics are fetched again after a failed frame, so the next frame draws with a new
	    // context.
	    graphics = getGraphics();
	}
    }

    public final void paint(Graphics g){
	super.paint(g);
    }

    public final void setViewport(int x, int y, int width, int height){
	// Only the size is kept; x and y are ignored.
	this.width = width;
	this.height = height;
    }

    public final void vibrate(long vibrateTime){
	try {
	    if (host.vibrationEnabled) Display.getDisplay(host).vibrate((int)vibrateTime);
	} catch(Exception e) {}
    }

    public final void attachMidlet(DataSource host){init(host);}
    protected final void initKeyBuffer(){
	DataSource.prepare(1);
	cheatCount = 0;
	cheatCodes = new int[10];
    }
    final void startThread(){
	if(gameThread == null){
	    gameThread = new Thread(this);
	    gameThread.setPriority(Thread.MIN_PRIORITY);
	    gameThread.start();
	}
    }
    public final void stopThread(){
	// The loop ends at its next check; the thread is not interrupted.
	gameThread = null;
    }
    public final void run(){
	// Two threads run this method: the game thread runs the loop, and the thread from startGame
	// loads the stage.
	if (Thread.currentThread() == gameThread) {
	    gameLoop();
	    return;
	}
	hiddenWhilePaused = false;
	try {
		loadStage(startParam);
	} catch (IOException ioex) {}
	// Progress is set to 101 even when loadStage threw an IOException.
	loadProgress = 101;
	startParam = 0;
	resetKeys();
    }
    public final boolean handleKeys(int phase, long keys){
	 // A queued soft key is sent before the current keys, and its result is ignored.
	 if (pendingSoftKey != -1) {
	    onSoftKey(pendingSoftKey);
	    pendingSoftKey = -1;
	 }
	 // 0x4000 and 0x8000 are the bits keyToMask gives to key codes -7 and -6.
	 if ((keys & 0x4000L) != 0L && softKeysEnabled) return onSoftKey(0);
	 if ((keys & 0x8000L) != 0L && softKeysEnabled) return onSoftKey(1);
        return false;
    }
  public final boolean resumeGame(){onResume();return true;}
  private final void gameLoop(){
	lastFrameTime = System.currentTimeMillis();
	while(gameThread != null){
	    long now = System.currentTimeMillis();
	    // The difference is cast to int before widening, so elapsed time is kept within int range.
	    long elapsed = (int)(now - lastFrameTime);
	    lastFrameTime = now;
	    elapsedMillis += elapsed;
	    // Held bits are cleared for released keys only here, once per frame, so a key pressed and
	    // released within one frame is still seen as held for that frame.
	    heldKeys &= ~releasedKeys;
	    releasedKeys = 0L;
	    // the application was hidden while the pause screen was shown
	    if((phase & ~0xfff) == 536883200 && hiddenWhilePaused){
		hiddenWhilePaused = false;
		if (resumeGame()) continue;
	    }
	    // A negative step, or a stall of 500 ms or more, skips input and update for that frame but
	    // still renders; the step is still added to elapsedMillis.
	    if(elapsed >= 0L && elapsed < 500L){
		try {
		    // Pressed keys are copied and cleared together, so presses that arrive during the
		    // update go to the next frame rather than being lost.
		    long heldKeys = this.heldKeys;
		    long pressedKeys = this.pressedKeys;
		    this.pressedKeys = 0L;

		    // A handled soft key skips this frame's update, render and sleep.
		    if (handleKeys(phase, pressedKeys)) continue;

		    if(!hidden) updateFrame(elapsed, phase, heldKeys, pressedKeys);
		} catch (Exception e) {
		    // An exception in input or update skips the render and the sleep for this frame.
		    continue;
		}
	    }

	    if(!hidden) render();
	    sleepMs(5L);
	}
    }
    public final void sleepMs(long ms){
	try {
	    Thread.sleep(ms);
	} catch (Exception e) {}
    }
    public final void setLoadProgress(int loadProgress){
	this.loadProgress = loadProgress;
    }
    public final void resetTimer(){lastFrameTime = System.currentTimeMillis();}
    public final void applyFlags(int phase,int flags){
	// Only the top four bits count: ready when they equal 0x2, not ready for any other non-zero
	// value, and unchanged when they are zero.
	if ((flags & 0xf0000000) != 0) setReady((flags & 0xf0000000) == 536870912);
    }
    public final void setState(int newPhase){
	resetBuffer();
	previousPhase = this.phase;
	// sub-state of the pause screen (0x3000) is kept and restored on re-entry
	if((previousPhase & 0xf000)==12288)
	    pausedSubState = previousPhase & 0xfff;
	else if((newPhase & 0xf000)==12288){
	    // Re-entering the pause range (0x3000) restores the sub-state saved when it was last left.
	    newPhase = newPhase & ~0xfff | pausedSubState;
	    if(!pauseEntered)pauseEntered=true;
	    }
	// The top four bits of the new phase are always dropped; setStateBit is the only way to set
	// them.
	this.phase = newPhase & 0xfffffff;
	onStateChanged(previousPhase,this.phase);
    }
    public final void setStateBits(int phaseBits){setState(phase & ~0xfff | phaseBits);}
    private final void setStateBit(int bit){previousPhase=phase;
	// The top four bits are replaced by the given bit, and the low 28 bits are kept.
	phase=phase&0xfffffff|bit;
	onStateChanged(previousPhase,phase);}
    public final void resetKeys(){
	if ((phase & 0xf000) == 12288){
	    if (resumePending) {
		resetSaveData();
		resumePending = false;
	    } else if (pendingFlag) pendingFlag = false;
	}
	releasedKeys = 0L;
	pressedKeys = 0L;
	heldKeys = 0L;
	setStateBit(536870912);
    }
    final int keyToMask(int keyCode){
	int mask = 0;
	int[] array = this.keyCodes;
	int[] array2 = bitMasks;
	int n = array.length - 1;

	while(n >= 0){
	    // The loop checks every entry, so a code listed twice sets two bits: 42 gives 1024 |
	    // 4194304, 48 gives 1 | 8388608.
	    if (keyCode == array[n]) mask |= array2[n];
	    n--;
	}

	return mask;
    }
    public final void keyPressed2(int keyCode){
	int keyDigit = 0;
	switch(keyCode){
	    case 48:
		keyDigit=0;
		break;
	    case 49:
		keyDigit=1;
		break;
	    case 50:
		keyDigit=2;
		break;
	    case 51:
		keyDigit=3;
		break;
	    case 52:
		keyDigit=4;
		break;
	    case 53:
		keyDigit=5;
		break;
	    case 54:
		keyDigit=6;
		break;
	    case 55:
		keyDigit=7;
		break;
	    case 56:
		keyDigit=8;
		break;
	    case 57:
		keyDigit=9;
		break;
	    case 35:
		keyDigit=11;
		break;
	    case 42:
		keyDigit=10;
		break;
	    default:
		cheatBuffer=0;
		break;
	}
	// typed digits are collected and compared with the registered cheat codes
	cheatBuffer=cheatBuffer<<4|keyDigit;
	int typedCode = cheatBuffer&~0;
	int n2 = 0;
	while(n2 < cheatCount){
	    // Matching code n sets bit n of cheatFlags and clears the buffer, so a code must be typed
	    // in full again to match a second time.
	    if(cheatCodes[n2]==typedCode){cheatFlags|=(1<<n2);cheatBuffer=0;break;}
	    n2++;
	}
	int mask3 = this.keyToMask(keyCode);
	heldKeys |= (long)mask3;
	pressedKeys |= (long)mask3;
	releasedKeys &= (long)~mask3;

    }
    protected final void keyRepeated(int keyCode){
	super.keyRepeated(keyCode);
    }
    public final void keyReleased(int keyCode){
	int mask2 = this.keyToMask(keyCode);
	// Only the release is recorded here; the game loop clears the held bit at the start of the
	// next frame.
	releasedKeys |= (long)mask2;
    }
    protected final void pointerPressed(int x, int y){}
    protected final void pointerReleased(int x, int y){}
    protected final void pointerDragged(int x, int y){}

    public final void shutdown(){
	pauseEntered = false;
	setReady(false);
	// Settings are saved before the app is destroyed; a failed save does not stop the exit.
	try { host.saveSettings(); } catch (IOException e) {}
	host.destroyApp(true);
    }
    public final void showNotify(){hidden = false;}
    public final void hideNotify(){
	// Repeated hide events are ignored, so sounds stop only once.
	if(hidden)return;
	hidden = true;
	stopSounds();
	// A pause-screen hide is recorded so the game loop resumes the game when it is shown again.
	if ((phase & 0xf000) == 12288)hiddenWhilePaused = true;
    }
	
    public final void startGame(int stageStart){
	startParam = stageStart;
	loadProgress = 0;
	setStateBit(268435456);
	Thread thread = new Thread(this);
	// The loading thread runs at normal priority, above the game thread set in startThread.
	thread.setPriority(5);
	thread.start();
    }

    public final String getString (int stringId) {
	return host.getText(stringId);
    }
    public final void setup(DataSource host){
	attachMidlet(host);
	this.host=host;
	// Starts with five sound slots; findFreeSlot adds five more whenever all are in use.
	growPlayers(5);
	defaultVolume=100;
	maxPrefetched=16;
	keepPlayers = true;
	// 131072 bytes is 128 KiB of loaded sound data before eviction starts.
	memoryLimit = 131072;
    }
    public final void playSound(int channel, int soundId){
	playSoundLoop(channel,soundId,1,false);
    }
    public final void playSoundLoop(int channel, int soundId, int loopCount, boolean release){
	playSoundFull(channel,soundId,loopCount,release,defaultVolume);
    }
    public final void playSoundFull(int channel, int soundId, int loopCount, boolean release, int volume){
	// Channel 0 obeys the music setting and channels 1 and up the sound setting. Nothing plays
	// while hidden or at zero volume.
	if(channel==0&&!host.musicEnabled||channel>=1&&!host.soundEnabled||!host.musicEnabled&&!host.soundEnabled||hidden||volume<=0)
	    return;
	try {
	    // Every sound stops before a new one starts, so at most one plays at a time.
	    stopSounds();
	    int slot = loadSound(soundId);
	    releaseOnEnd[slot] = release;
	    loopsLeft = loopCount;
	    players[slot].setLoopCount(loopCount);
	    if(volume<100){
		try {
		    ((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).setLevel(volume);
		} catch(Exception e) {}
	    }
	    // Rewinds a reused player so it starts from the beginning.
	    try {players[slot].setMediaTime(0L);} catch (Exception e) {}
	    players[slot].start();
	    playCounts[slot]++;
	} catch (Exception e) {}
    }

public final void stopAll(int channel) {
	    loopsLeft = 0;

	    for (int n = 0; n < soundCount; n++) {
		if (players[n] != null) {
		    try{players[n].stop();} catch(MediaException ex){}
		}
	    }
	}
    public final void stopSounds(){stopAll(0);}
    public final void setVolume(int volume){defaultVolume=volume;}
 public final void playerUpdate(Player player,String event,Object eventData){
		event.equals("started");
    int idx = 0;
		if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
		    for (idx = 0; idx < soundCount && players[idx] != player; idx++) {}
		    if (idx < soundCount && releaseOnEnd[idx]) {
	 		// With a loop count of -1, end of media keeps the sound. Otherwise each end or stop
	 		// event counts down the shared loopsLeft, and the sound is released when it reaches
	 		// zero.
	 		if (event.equals("endOfMedia") && loopsLeft == -1) return;
			if (--loopsLeft > 0) return;
			releaseOnEnd[idx] = false;
			releaseSound(soundIds[idx]);
 		    }
		}
	 }
public final int loadSound(int id) throws MediaException,IOException{
	int idx = findSound(id);
	    if (idx == -1) {
		idx = findFreeSlot();
		soundIds[idx] = (short)id;
		playCounts[idx] = 0;
	    }
			if (streams[idx] == null) {
		    int soundType;
		    byte[] dat = DataSource.loadResource(id);
		    if (dat != null) {
			// A resource found under the bare id takes its type from the host format, minus 3, as
			// an index into soundExtensions.
			soundType = host.getSoundFormat()-3;
		    } else {
			// Extensions are tried in array order, and the index found doubles as the mimeTypes
			// index.
			for (soundType=0; soundType<soundExtensions.length; ++soundType) {
			    if ((dat=DataSource.loadResource(DataSource.resourceId(id, soundExtensions[soundType]))) != null) {
				break;
			    }
			}
			if (dat == null) {
				throw new IOException();
			}
		    }
		    loadedBytes += dat.length;
		    streams[idx] = new ByteArrayInputStream(dat);
		    soundTypes[idx] = soundType;
		}
		// Rewinds a cached stream so a new player reads it from the start.
		streams[idx].reset();
	    if (players[idx] == null) {
		// Type 6 ("bin") has no MIME type; its bytes are played as a tone sequence instead.
		if (soundTypes[idx] == 6) {
		    ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		    int curByte;
		    while ((curByte=streams[idx].read()) != -1) {
			bos.write(curByte);
		    }
		    players[idx] = Manager.createPlayer("device://tone");
		    players[idx].realize();
		    ToneControl tc = (ToneControl)((Controllable)players[idx]).getControl("ToneControl");
		    tc.setSequence(bos.toByteArray());
		} else {
		    players[idx] = Manager.createPlayer(streams[idx], mimeTypes[soundTypes[idx]]);
		}
		players[idx].addPlayerListener(this);
	    }
			prefetchSound(idx);
			resetTimer();
	    return idx;
	    }
public final void releaseSound( int id) {
    int idx = findSound(id);
    if (idx != -1) {
	try {
	    closeSound(idx, false);
            if (streams[idx]!=null) {
		streams[idx].reset();
		// After reset, available() is the full length, which undoes the amount added to
		// loadedBytes on load.
		loadedBytes -= streams[idx].available();
		streams[idx] = null;
	    }
	    soundIds[idx] = 0;
    	    // Only the last slot shrinks the count; earlier freed slots keep id 0 and are reused
    	    // by findFreeSlot.
    	    if (idx == soundCount-1) {
		soundCount--;
	    }
	} catch (Exception e) {
	}
    }
}
public final void releaseAllSounds() {
	for (int i = 0; i < soundIds.length; i++) {
	    if (soundIds[i] != 0) {
		releaseSound(soundIds[i]);
	    }
	}
}
private void growPlayers(int newCapacity) {
	Player[] pa = players;
	boolean[] ba = releaseOnEnd;
	short[] id = soundIds;
	short[] ca = playCounts;
	InputStream[] sa = streams;
	int[] ta = soundTypes;
	players = new Player[newCapacity];
	soundIds = new short[newCapacity];
	releaseOnEnd = new boolean[newCapacity];
	playCounts = new short[newCapacity];
	streams = new InputStream[newCapacity];
	soundTypes = new int[newCapacity];
	if (pa != null) {
	    System.arraycopy(pa, 0, players, 0, soundCount);
	    System.arraycopy(ba, 0, releaseOnEnd, 0, soundCount);
	    System.arraycopy(id, 0, soundIds, 0, soundCount);
	    System.arraycopy(ca, 0, playCounts, 0, soundCount);
	    System.arraycopy(sa, 0, streams, 0, soundCount);
	    System.arraycopy(ta, 0, soundTypes, 0, soundCount);
	}
	capacity = newCapacity;
}
private int findSound(int id) {
	int i;
	for (i=0; i<soundCount && soundIds[i]!=id; ++i) {}
	if (i < soundCount) {
	    return i;
	}
	return -1;
}
private int findFreeSlot(){
	int i;
	// A slot whose id is zero or negative counts as free.
	for (i=0; i<soundCount && soundIds[i] > 0; ++i) {}
	if (i == soundCount) {
	    if (soundCount == capacity) {
		// Grows five slots at a time; only the first soundCount entries are copied.
		growPlayers(capacity+5);
	    }
	    ++soundCount;
	}
	return i;
}
private void prefetchSound(int idx) {
	int state = players[idx].getState();
	if (state==Player.PREFETCHED || state==Player.STARTED) {
	    return;
	}
	// frees the least played players until the prefetch and memory limits allow another one
	while (prefetchedCount>=maxPrefetched || loadedBytes>memoryLimit) {
	    int victim = -1;
	    int minPlays = Integer.MAX_VALUE;
	    for (int n=0; n<soundCount; ++n) {
		int otherState;
		if (     idx != n &&
			players[n] != null &&
			((otherState=players[n].getState())==Player.PREFETCHED || otherState==Player.STARTED ||
				loadedBytes>memoryLimit) &&
			playCounts[n]<minPlays) {
	 	    victim = n;
		    minPlays = playCounts[n];
		}
	    }
	    // With nothing left to evict, the player is not prefetched and stays unprefetched.
	    if (victim == -1) {
		return;
	    }
	    closeSound(victim, keepPlayers);
	}
	try {
	    players[idx].prefetch();
	    ++prefetchedCount;
	} catch (Exception e) {}
}
private void closeSound(int idx, boolean keep) {
	int state = players[idx].getState();
	// The count only drops for players that were counted when prefetched.
	if (state==Player.PREFETCHED || state==Player.STARTED) {
	    --prefetchedCount;
	}
	// Over the memory limit, the player is always closed and its stream dropped, even when keep
	// was asked.
	if (loadedBytes > memoryLimit) keep = false;
	if (keep) {
	    try {
		players[idx].stop();
		players[idx].deallocate();
	    } catch (Exception e) {}
	} else {
	    players[idx].close();
	    players[idx] = null;
	}
        if (loadedBytes>memoryLimit && streams[idx]!=null) {
	    try {
		streams[idx].reset();
		loadedBytes -= streams[idx].available();
        	streams[idx] = null;
	    } catch (Exception e) {}
	}
}
}
