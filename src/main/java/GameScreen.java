import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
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
   protected long elapsedTime;
   boolean pauseEntered;
   boolean hiddenInPuzzle;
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
   public Image splashImage;
   public Image titleImage;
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
    public int screenId;
    public int selectedItem;
    public int[] screenHistory;
    public int[] stackValues;
    public int historyDepth;
    public int[] layoutData;
    public int[] softKeyEntries;
   boolean paused;
   public int mode;
   static final int[] roundsPerMode = new int[]{1, 4, 1};
   int nextState;
   int nextScreen;
   public static final int[] backgroundColors = new int[]{3765016, 1600371, 12664125, 9464468};
   public static final int[] borderColors = new int[]{12447644, 10285039, 15251126, 14207450};
   int linesPerPage;
   static final int[] easeTable = new int[]{64, 48, 36, 27, 20, 15, 11, 8, 6, 4, 3, 2, 1, 0, 0, 0, 0};
   public static final int[] anchorFlags = new int[]{40, 24, 20, 36};
   static final int[][] levelTimes = new int[][]{
      new int[]{45, 50, 50, 55, 60, 65, 65, 70}, new int[]{25, 25, 35, 45, 60, 70, 100, 100}, new int[]{30, 35, 40, 45, 40, 50, 60, 70}
   };
   static final int[] meterColors = new int[]{9928499, 10509984, 6988735, 9483868};
   static final int[] symbolsPerLevel = new int[]{2, 3, 3, 4, 5, 6, 6, 7};
   int symbolCount;
   static final int[] moverWidths = new int[]{12, 9};
   static final int[] moverHeights = new int[]{12, 12};
   public static final int[] meterX = new int[]{17, 159, 17, 159};
   public static final int[] meterY = new int[]{65, 64, 203, 203};
   static final int[] starX = new int[]{3, 162, 1, 162};
   static final int[] starY = new int[]{70, 68, 182, 182};
   public static final int[] slideOffsets = new int[]{3, 0, 2, 4, 8, 16, 32, 64};
   static final int[] frameDelays = new int[]{3, 2};
   public Image[] sprites;
   public Image background;
   Image mapBuffer;
   public Graphics bufferGraphics;
   public Image[][] fontGlyphs;
   int languageIndex;
   String[] languageCodes;
   boolean rotating;
   int rotateDirection;
   int rotateStep;
   int angle;
   int menuFade;
   int titleX;
   int animFrame;
   int barStep;
   int swayPosition;
   int swaySpeed;
   byte[] dialFrames;
   boolean inMenu;
   int[] cloudX;
   int[] cloudY;
   boolean introShown;
   int stageColumn;
   int stageRow;
   int lastStageColumn;
   int bgX;
   int bgY;
   int mapDelay;
   boolean mapActive;
   int mapRevealStep;
   int animPhase;
   int[] pointX;
   int[] pointY;
   int worldIndex;
   byte[][] stageStates;
   boolean[][] stageDialogRead;
   byte[] stageModes;
   int[][] stageIcons;
   public byte[] mapLayout;
   boolean speakerShown;
   boolean pagedText;
   int stepIndex;
   int maxSteps;
   int[] entityKinds;
   int[] entityAnim;
   int[] entityFrameCount;
   int[] entityFrameLen;
   int[] entityX;
   int[] entityTargetX;
   int[] entityStartY;
   int[] entityTargetY;
   int[] entityColumns;
   int[] entityRows;
   int[] entityDrawMode;
   int[] entityCentered;
   int entityCount;
   int bgOffset;
   int[] levelData;
   boolean snowEnabled;
   int[] snowX;
   int[] snowY;
   int[] snowSwayStep;
   int[] snowSpeed;
   int[] snowSway;
   int[] snowSwayLimit;
   int[] snowFlakeType;
   int timeBonus;
   int statsY;
   int bounceStep;
   public int bannerOffset;
   public int bannerTimer;
   public int bannerDirection;
   public int panelWidth;
   public int panelHeight;
   int hiddenRows;
   boolean dialogOpen;
   boolean dialogLeaving;
   public int characterIndex;
   int characterX;
   int storySequence;
   int storyPage;
   int countdown;
   public byte[] pageCounts;
   boolean[] tutorialSeen;
   String[] textLines;
   int textPage;
   int lastTextPage;
   boolean quickMode;
   int roundIndex;
   int level;
   int levelBase;
   int totalScore;
   int scoreValue;
   int roundScore;
   int playTime;
   int bankedScore;
   int[] bestScores;
   int timeSegments;
   int segmentTimer;
   int segmentTime;
   int flashPhase;
   int spawnTimer;
   int endFrame;
   int lossCounter;
   int finishCounter;
   int[][] board;
   int[][] cellFrames;
   boolean[][] locked;
   int[][] mask;
   int[][] ringCopy;
   boolean[][] revealedTiles;
   int boardWidth;
   int boardHeight;
   int boardSize;
   int cursorCol;
   int cursorRow;
   int arrowBlink;
   int pendingAction;
   boolean pauseRequested;
   public int[] arrowX;
   public int[] arrowY;
   int[] arrowDX;
   int[] arrowDY;
   public boolean arrowsReady;
   int arrowStep;
   int arrowDir;
   int waveFrame;
   int sideCount;
   int[] meters;
   int[] glowFrames;
   int flashFrame;
   int[] moverX;
   int[] moverY;
   int[] moverFrame;
   int[] moverType;
   boolean ringTurning;
   int ringDirection;
   int ringAngle;
   boolean busy;
   boolean moved;
   boolean hasCenter;
   int centerOffset;
   int[][] shiftX;
   int[][] shiftY;
   int dirX;
   int dirY;
   int particleIndex;
   int[] particleX;
   int[] particleY;
   int[] particleFrame;
   int[] particleColor;
   int[] particleStep;
   int[] particleRadius;
   int[] particleTargetX;
   int[] particleTargetY;
   boolean[] particleActive;
   int layersLeft;
   int[] starFrames;
   byte[][] badgeFrames;
   int cellX;
   int cellY;
   boolean hasTarget;
   int hoverFrame;
   public int[] blockSide;
   public int[] blockSlide;
   int[] blockSlideStep;
   int sparkleX;
   int sparkleY;
   int sparkleFrame;
   int sparkleDelay;
   boolean sparkleShown;
   int[] batX;
   int[] batY;
   int[] batDx;
   int[] batDy;
   int[] batFrame;
   int ballX;
   int ballY;
   int ballDX;
   int ballDY;
   int ballFrame;
   int ballHeading;
   int ballStateTimer;
   int ballState;
   byte[] boardsPerLevel;
   int heldTile;
   byte targetsLeft;
   boolean[][] targetsHit;
   boolean[][] targetsHitBefore;
   boolean emitterQueued;
   int[][] pendingEmitters;
   int[][] beamSegments;
   int beamDx;
   int beamDy;
   int[] portalX;
   int[] portalY;
   int markerFrame;
   int markerX;
   int markerY;
   int transitionStep;
   short[][] segmentX;
   short[][] segmentY;
   public int accumTicks;
   public int bankedHeldKeys;
   public int bankedPressedKeys;
   public boolean stateUnchanged;
   String[][] menuItems;
   public int sinValue;
   public int cosValue;
   static byte[] pngHeader;
   static byte[] pngEnd;
   static byte[] pngTransparency;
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
	    paintScreen(graphics, phase);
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
	hiddenInPuzzle = false;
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
	    findPendingByKey(pendingSoftKey);
	    pendingSoftKey = -1;
	 }
	 // 0x4000 and 0x8000 are the bits keyToMask gives to key codes -7 and -6.
	 if ((keys & 0x4000L) != 0L && softKeysEnabled) return findPendingByKey(0);
	 if ((keys & 0x8000L) != 0L && softKeysEnabled) return findPendingByKey(1);
        return false;
    }
  public final boolean resumeGame(){requestPause();return true;}
  private final void gameLoop(){
	lastFrameTime = System.currentTimeMillis();
	while(gameThread != null){
	    long now = System.currentTimeMillis();
	    // The difference is cast to int before widening, so elapsed time is kept within int range.
	    long elapsed = (int)(now - lastFrameTime);
	    lastFrameTime = now;
	    elapsedTime += elapsed;
	    // Held bits are cleared for released keys only here, once per frame, so a key pressed and
	    // released within one frame is still seen as held for that frame.
	    heldKeys &= ~releasedKeys;
	    releasedKeys = 0L;
	    // the application was hidden while a puzzle was shown
	    if((phase & ~0xfff) == 536883200 && hiddenInPuzzle){
		hiddenInPuzzle = false;
		if (resumeGame()) continue;
	    }
	    // A negative step, or a stall of 500 ms or more, skips input and update for that frame but
	    // still renders; the step is still added to elapsedTime.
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
	clearSoftKeys();
	previousPhase = this.phase;
	// sub-state of the puzzle screen (0x3000) is kept and restored on re-entry
	if((previousPhase & 0xf000)==12288)
	    pausedSubState = previousPhase & 0xfff;
	else if((newPhase & 0xf000)==12288){
	    // Re-entering the puzzle range (0x3000) restores the sub-state saved when it was last left.
	    newPhase = newPhase & ~0xfff | pausedSubState;
	    if(!pauseEntered)pauseEntered=true;
	    }
	// The top four bits of the new phase are always dropped; setStateBit is the only way to set
	// them.
	this.phase = newPhase & 0xfffffff;
	stateChanged(previousPhase,this.phase);
    }
    public final void setStateBits(int phaseBits){setState(phase & ~0xfff | phaseBits);}
    private final void setStateBit(int bit){previousPhase=phase;
	// The top four bits are replaced by the given bit, and the low 28 bits are kept.
	phase=phase&0xfffffff|bit;
	stateChanged(previousPhase,phase);}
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
	int n = keyCodes.length - 1;

	while(n >= 0){
	    // The loop checks every entry, so a code listed twice sets two bits: 42 gives 1024 |
	    // 4194304, 48 gives 1 | 8388608.
	    if (keyCode == keyCodes[n]) mask |= bitMasks[n];
	    n--;
	}

	return mask;
    }
    public final void handleKeyPress(int keyCode){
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
	int n = 0;
	while(n < cheatCount){
	    // Matching code n sets bit n of cheatFlags and clears the buffer, so a code must be typed
	    // in full again to match a second time.
	    if(cheatCodes[n]==cheatBuffer){cheatFlags|=(1<<n);cheatBuffer=0;break;}
	    n++;
	}
	int mask = keyToMask(keyCode);
	heldKeys |= mask;
	pressedKeys |= mask;
	releasedKeys &= ~mask;

    }
    protected final void keyRepeated(int keyCode){
	super.keyRepeated(keyCode);
    }
    public final void keyReleased(int keyCode){
	// Only the release is recorded here; the game loop clears the held bit at the start of the
	// next frame.
	releasedKeys |= keyToMask(keyCode);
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
	// A hide during a puzzle is recorded so the game loop pauses the game when it is shown again.
	if ((phase & 0xf000) == 12288)hiddenInPuzzle = true;
    }
	
    public final void startGame(int stageStart){
	startParam = stageStart;
	loadProgress = 0;
	setStateBit(268435456);
	Thread thread = new Thread(this);
	// The loading thread runs at normal priority, above the game thread set in startThread.
	thread.setPriority(Thread.NORM_PRIORITY);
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
    public final void setMidletAndStart(DataSource host){
	setup(host);
	startThread();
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
	    // The level is set on every play, so a reused player does not keep an earlier one.
	    try {
		((VolumeControl)players[slot].getControl("VolumeControl")).setLevel(volume);
	    } catch(Exception e) {}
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
		    ToneControl tc = (ToneControl)players[idx].getControl("ToneControl");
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
	    // A player closed by eviction is already null.
	    if (players[idx] != null) closeSound(idx, false);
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
	Player[] oldPlayers = players;
	boolean[] oldReleaseOnEnd = releaseOnEnd;
	short[] oldSoundIds = soundIds;
	short[] oldPlayCounts = playCounts;
	InputStream[] oldStreams = streams;
	int[] oldSoundTypes = soundTypes;
	players = new Player[newCapacity];
	soundIds = new short[newCapacity];
	releaseOnEnd = new boolean[newCapacity];
	playCounts = new short[newCapacity];
	streams = new InputStream[newCapacity];
	soundTypes = new int[newCapacity];
	if (oldPlayers != null) {
	    System.arraycopy(oldPlayers, 0, players, 0, soundCount);
	    System.arraycopy(oldReleaseOnEnd, 0, releaseOnEnd, 0, soundCount);
	    System.arraycopy(oldSoundIds, 0, soundIds, 0, soundCount);
	    System.arraycopy(oldPlayCounts, 0, playCounts, 0, soundCount);
	    System.arraycopy(oldStreams, 0, streams, 0, soundCount);
	    System.arraycopy(oldSoundTypes, 0, soundTypes, 0, soundCount);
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


	public final void setReady(boolean ready)
	{
		softKeysEnabled = ready;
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
		layoutData = DataSource.loadInts(226);
		clearSoftKeys();
		setReady(true);
	}

	// Stores four values in the first or second slot of the pending buffer and counts the entry.
	public final void addEntry(int first, int second, int third, int fourth)
	{
		// The first slot (indices 4–7) counts as taken only when its second value, index 5, is
		// nonzero, so an entry whose second value is 0 leaves the next call writing the first slot
		// again. With two slots ending at index 11, a third entry overwrites the second slot while
		// index 2 still increments. softKeyEntries must already exist, so clearSoftKeys runs first.
		int index = 4;
		if (softKeyEntries[5] != 0)
		{
			index += 4;
		}
		softKeyEntries[index++] = first;
		softKeyEntries[index++] = second;
		softKeyEntries[index++] = third;
		softKeyEntries[index] = fourth;
		softKeyEntries[2]++;
	}

	public final void clearSoftKeys()
	{
		// The first call only allocates 12 zeroed ints. Later calls clear the same array in place,
		// so any holder of the reference sees the reset.
		if (softKeyEntries == null)
		{
			softKeyEntries = new int[12];
			return;
		}
		for (int i = 0; i < softKeyEntries.length; i++)
		{
			softKeyEntries[i] = 0;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}

	public final int setIndex(int screen, int item)
	{
		openScreen(screen);
		selectedItem = item;
		return screen;
	}

	public final void popState()
	{
		// historyDepth counts the history entries. Two are dropped and the lower one is reopened, so at
		// least two are needed. For example, depth 3 reopens entry 1.
		if (historyDepth > 1)
		{
			historyDepth--;
			historyDepth--;
			setIndex(screenHistory[historyDepth], stackValues[historyDepth]);
		}
	}

	public final void clearStack()
	{
		historyDepth = 0;
	}

	public final void setStackTop(int value)
	{
		// Needs historyDepth >= 1. currentLayout holds 4 header ints, then 4 ints per item, and the
		// item's fourth int is the command. For example, value 2 reads index 4 + 8 + 3 = 15.
		stackValues[historyDepth - 1] = value;
		handleCommand(currentLayout[4 + value * 4 + 3]);
	}

	public final void initScreen(DataSource host)
	{
		initStack(host);
	}

	public final void loadScreen(DataSource host) throws IOException
	{
		initScreen(host);
		sprites = new Image[153];
	}

	// Loads the resources of the given stage while reporting the loading progress.
	public final void loadStage(int stage) throws IOException
	{
		switch (stage)
		{
		case -5:
			splashImage = DataSource.loadImage(16);
			return;
		case -2:
			titleImage = DataSource.loadImage(18);
			// If slot 148 is already filled, the table-41 images are not loaded again.
			if (sprites[148] != null)
			{
				return;
			}
			break;
		case -1:
			setLoadProgress(10);
			initGame();
			setLoadProgress(20);
			host.loadSettings();
			arrowX = new int[4];
			arrowY = new int[4];
			loadImage(36, 155);
			loadImage(17, 35);
			setLoadProgress(30);
			loadImage(35, 154);
			setLoadProgress(80);
			loadImage(42, 158);
			loadImage(41, 157);
			loadImage(44, 162);
			loadImage(45, 163);
			loadImage(43, 164);
			loadImage(1, 19);
			loadImage(16, 34);
			loadImage(8, 26);
			setLoadProgress(90);
			loadGame();
			setLoadProgress(100);
			return;
		case 1:
			setLoadProgress(10);
			releaseResources(3);
			releaseResources(0);
			releaseResources(1);
			releaseResources(2);
			releaseResources(4);
			releaseResources(5);
			setLoadProgress(10);
			// An off-screen map is created only when mapActive is set. Without it, the map is not
			// pre-rendered here.
			if (mapBuffer == null && mapActive)
			{
				mapBuffer = Image.createImage(176, 220);
			}
			if (mapBuffer != null)
			{
				bufferGraphics = mapBuffer.getGraphics();
			}
			setLoadProgress(20);
			loadImage(53, 67);
			loadImage(52, 66);
			loadImage(54, 68);
			loadImage(56, 70);
			loadImage(55, 69);
			loadImage(57, 71);
			mapLayout = DataSource.loadBytes(72);
			setLoadProgress(40);
			loadImage(46, 60);
			loadImage(47, 61);
			// This must come after sprites 46, 47 and 52–57 and mapLayout are loaded, since
			// drawMap draws all of them.
			if (mapBuffer != null)
			{
				drawMap(bufferGraphics, bgX, bgY, 176,
						220);
			}
			setLoadProgress(80);
			loadImage(49, 63);
			loadImage(48, 62);
			loadImage(51, 64);
			loadImage(50, 65);
			setLoadProgress(100);
			return;
		case 2:
			setLoadProgress(10);
			releaseResources(3);
			releaseResources(4);
			releaseResources(mode);
			setLoadProgress(10);
			initLevel();
			// The slot arrays must exist before resetSnowflake runs on each of the 16 slots.
			snowX = new int[16];
			snowY = new int[16];
			snowSwayStep = new int[16];
			snowSpeed = new int[16];
			snowSway = new int[16];
			snowSwayLimit = new int[16];
			snowFlakeType = new int[16];
			loadImage(125, 129);
			for (int slot = 0; slot < 16; slot++)
			{
				resetSnowflake(slot);
			}
			loadImage(144, 148);
			loadImage(145, 149);
			loadImage(146, 150);
			loadImage(147, 151);
			switch (storySequence)
			{
			// Types 13 and 27 leave speakerShown unchanged, while 0 and 14 clear it.
			case 0:
				loadImage(126, 130);
				loadImage(127, 131);
				loadImage(128, 132);
				loadImage(129, 133);
				loadImage(130, 134);
				loadImage(131, 135);
				speakerShown = false;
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
				speakerShown = false;
				break;
			default:
				break;
			}
			setLoadProgress(100);
			playSound(1, 224);
			return;
		case 3:
			setLoadProgress(20);
			releaseResources(4);
			loadImage(62, 73);
			setLoadProgress(50);
			setLoadProgress(80);
			// The frame sprite loaded just above must be present before it is drawn into
			// background.
			drawFrameImage(62);
			setLoadProgress(85);
			loadImage(63, 84);
			loadImage(66, 169);
			loadImage(64, 74);
			loadImage(59, 160);
			loadImage(65, 75);
			setLoadProgress(90);
			loadImage(69, 80);
			loadImage(68, 81);
			loadImage(74, 82);
			loadImage(75, 83);
			loadImage(72, 76);
			setLoadProgress(95);
			loadImage(73, 77);
			loadImage(70, 78);
			loadImage(71, 79);
			setLoadProgress(100);
			startPuzzle();
			nextState = -1;
			setDirections(false);
			collectGarbage();
			return;
		case 4:
			releaseResources(4);
			setLoadProgress(20);
			boardHeight = 4;
			boardWidth = 4;
			loadImage(76, 85);
			setLoadProgress(50);
			setLoadProgress(80);
			drawFrameImage(76);
			setLoadProgress(85);
			loadImage(80, 88);
			loadImage(77, 86);
			loadImage(79, 87);
			setLoadProgress(90);
			loadImage(81, 89);
			loadImage(82, 90);
			loadImage(83, 91);
			loadImage(84, 92);
			setLoadProgress(95);
			loadImage(60, 159);
			loadImage(85, 93);
			loadImage(78, 152);
			loadImage(86, 94);
			loadImage(87, 95);
			loadImage(88, 97);
			loadImage(89, 96);
			setLoadProgress(100);
			startPuzzle();
			nextState = -1;
			setDirections(false);
			return;
		case 5:
			setLoadProgress(20);
			releaseResources(4);
			boardHeight = 8;
			boardWidth = 8;
			loadImage(90, 98);
			setLoadProgress(50);
			setLoadProgress(80);
			drawFrameImage(90);
			setLoadProgress(90);
			setLoadProgress(95);
			loadImage(91, 170);
			loadImage(92, 99);
			loadImage(93, 153);
			loadImage(61, 161);
			loadImage(96, 100);
			loadImage(95, 101);
			setLoadProgress(100);
			startPuzzle();
			nextState = -1;
			setDirections(false);
			return;
		case 6:
			setLoadProgress(5);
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
			setLoadProgress(25);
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
			setLoadProgress(50);
			loadImage(7, 25);
			loadImage(9, 27);
			loadImage(10, 28);
			setLoadProgress(75);
			loadImage(12, 29);
			loadImage(13, 30);
			loadImage(14, 31);
			loadImage(15, 32);
			loadImage(11, 33);
			setLoadProgress(100);
			return;
		case 7:
			splashImage = DataSource.loadImage(17);
			pageCounts = DataSource.loadBytes(205);
			setLoadProgress(5);
			loadImage(37, 165);
			loadImage(40, 168);
			loadImage(38, 166);
			loadImage(39, 167);
			setLoadProgress(15);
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
			setLoadProgress(50);
			loadImage(58, 156);
			setLoadProgress(60);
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
			setLoadProgress(90);
			// The frame tables are read only once and then kept across later calls.
			if (segmentX == null)
			{
				segmentX = new short[3][];
				segmentY = new short[3][];
				segmentX[0] = DataSource.loadShorts(208);
				segmentY[0] = DataSource.loadShorts(209);
				segmentX[1] = DataSource.loadShorts(210);
				segmentY[1] = DataSource.loadShorts(211);
				segmentX[2] = DataSource.loadShorts(212);
				segmentY[2] = DataSource.loadShorts(213);
			}
			setLoadProgress(95);
			setLoadProgress(100);
			return;
		case 8:
			break;
		case 9:
			return;
		default:
			return;
		}
		// Stages -2 (when not yet loaded) and 8 load the five images listed in table 41.
		setLoadProgress(10);
		int[] imageIds = DataSource.loadInts(41);
		for (int index = 0; index < 5; index++)
		{
			// Progress runs 10, 28, 46, 64, 82 for indices 0–4, then 100.
			setLoadProgress(10 + 90 * index / 5);
			loadImage(148 + index, imageIds[index]);
		}
		setLoadProgress(100);
	}

	final void drawMap(Graphics graphics, int x, int y, int right, int bottom)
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
		byte[] tiles = DataSource.loadBytes(218);
		for (int col = 0; col < 29; col++)
		{
			for (int row = 0; row < 26; row++)
			{
				// The map is 29 by 26 cells of 12 pixels (348 by 312), and -1 marks an empty cell.
				// The sheet has 20 tiles per row. Tile 23, for example, sits in column 3, row 1,
				// so the sheet is shifted by -36 and -12 under a one-cell clip.
				byte tile = tiles[row * 29 + col];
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
		int anchor = 20;
		// The first pass draws the line pattern around each object 53, the second draws the objects.
		for (int pass = 0; pass < 2; pass++)
		{
			for (int idx = 0; idx < mapLayout.length / 3; idx++)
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
						anchor = 3;
					}
				}
				else
				{
					graphics.drawImage(sprites[spriteId], x
							+ mapLayout[idx * 3 + 1] * 12, y + mapLayout[idx * 3 + 2] * 12, anchor);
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

	public final void drawProgressBar(Graphics graphics, int color, int y)
	{
		graphics.setColor(color);
		// Progress 100 gives a width of 59, filling the 60-pixel outline. Progress 0 or 1 gives 0,
		// because integer division truncates -60 / 100 to 0.
		graphics.fillRect(58, y, (loadProgress - 1) * 60 / 100, 6);
		graphics.setColor(0);
		graphics.drawRect(58, y, 59, 5);
	}

  
  
  public final synchronized void paintScreen(Graphics g, int state) {
    g.setClip(0, 0, 176, 220);
    
    // The argument packs three fields: a top nibble (masked by 0xF0000000), a screen nibble
    // (masked by 0xF000) and a low 12-bit sub-state. A top nibble of 0x10000000 with any screen
    // other than 0x1000 draws only the health bar.
    if (((state & 0xF0000000) == 268435456) && ((state & 0xF000) != 4096)) {
      if (loadProgress > 0) {
        drawProgressBar(g, 6997181, 106 + 82 * (titleImage != null ? 1 : 0));
      }
      return;
    }
    // A top nibble of zero draws nothing, including the banners at the end.
    if ((state & 0xF0000000) == 0) {
      return;
    }
    
    switch (state & 0xF000) {
      case 36864:
        if ((state & 0xF0000000) == 536870912) {
          if ((state & 0xFFF) == 1) {
            drawScreen(g, state);
          } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            // The sliding scene is drawn only while speakerShown is set or countdown is nonzero.
            // Otherwise a scrolling text page is shown.
            int showScene = (speakerShown) || (countdown != 0) ? 1 : 0;
            int stripeWidth;
            int stripeCount;
            int sceneX;
            if (showScene != 0) {
              stripeWidth = (sprites[125].getWidth() << 1);
              stripeCount = 88 / stripeWidth + 1;
              
              // Horizontal offset of the whole scene. It is 0 when speakerShown is set and 1760 (ten
              // screen widths, off screen) below countdown 15. In between it follows a quadratic,
              // e.g. countdown 60 gives 0 and countdown 45 gives 15*15*176/225 = 176.
              sceneX = speakerShown ? 0 : countdown < 15 ? 1760 : (60 - countdown) * (60 - countdown) * 176 / 225;
              
              switch (storySequence) {
                case 14: 
                  g.setColor(10079436);
                  g.fillRect(sceneX, 26, 176, 15);
                  break;
                case 0: 
                  g.setColor(16742672);
                  g.fillRect(sceneX, 26, 176, 18);
                  break;
              }
              
              for (int e = 0; e < entityCount; e++)
              {
                int drawSprite = 1;
                int spriteWidth = sprites[entityKinds[e]].getWidth();
                int spriteHeight = sprites[entityKinds[e]].getHeight();
                // Quadratic easing factor, which requires maxSteps to be nonzero. When stepIndex
                // is 0 it equals maxSteps squared, so entityY lands on entityStartY. When stepIndex
                // equals maxSteps it is 0, so entityY lands on entityTargetY.
                int ease = (maxSteps - stepIndex) * (maxSteps - stepIndex);
                
                int entityY = 26 + entityTargetY[e] + (entityStartY[e] - entityTargetY[e]) * ease / (maxSteps * maxSteps);
                int anchor = 17;
                if (entityCentered[e] == 0) anchor = 20;
                
                switch (entityKinds[e]) {
                  case 133: 
                    g.setClip(0, 26, 176, 90);
                    // With a negative bgOffset this break skips drawSprite = 0, so the sprite is
                    // still drawn by the entityDrawMode switch below.
                    if (bgOffset < 0) {
                      g.setColor(13421670);
                      g.fillRect(0, 26, 176, 90);
                      break;
                    } else {
                      g.setColor(0);
                      g.fillRect(0, 26, 176, 90);
                      
                      g.setColor(13421772);
                      for (int line = 0; line < 8; line++) {
                        g.fillRect(88 - DataSource.random(88), 26 + DataSource.random(90), DataSource.random(176), DataSource.random(3));
                      }
                    }
                    drawSprite = 0;
                    break;
                  case 138: 
                    g.setClip(sceneX, 26, 176, 90);
                    for (int tile = 0; tile < 9; tile++) {
                      g.drawImage(sprites[entityKinds[e]], sceneX + 15, entityY + tile * 40, 17);
                      g.drawImage(sprites[entityKinds[e]], sceneX + 176 - 15, entityY + tile * 40, 17);
                    }
                    
                    g.setColor(0);
                    g.fillRect(sceneX, entityY, 15, 360);
                    g.fillRect(sceneX + 176 - 15, entityY, 15, 360);
                    
                    drawSprite = 0;
                    break;
                }
                
                if (drawSprite != 0)
                {
                  switch (entityDrawMode[e]) {
                    case 0: 
                      g.setClip(sceneX, 26, 176, 90);
                      g.drawImage(sprites[entityKinds[e]], sceneX + entityX[e], entityY, anchor);
                      break;
                    case 1: 
                      g.setClip(0, 0, 176, 220);
                      // Tiles frames side by side around entityX. A count of 4 gives columns -2
                      // to 1.
                      for (int col = -(entityColumns[e] >> 1); col < entityColumns[e] >> 1; col++) {
                        for (int row = 0; row < entityRows[e]; row++) {
                          // The clip narrows the strip to one frame of width spriteWidth /
                          // entityFrameCount. The image is then shifted left so that frame
                          // entityAnim >> 1 shows through.
                          g.setClip(sceneX + entityX[e] + col * (spriteWidth / entityFrameCount[e]), entityY + row * spriteHeight, spriteWidth / entityFrameCount[e], 90);
                          
                          g.drawImage(sprites[entityKinds[e]], sceneX + entityX[e] + col * (spriteWidth / entityFrameCount[e]) - (entityAnim[e] >> 1) * (spriteWidth / entityFrameCount[e]), entityY + row * spriteHeight, anchor);
                        }
                      }
                      break;
                    case 2: 
                      int x = 0;
                      switch (entityKinds[e])
                      {
                      
                      case 129: 
                      case 143: 
                        x = sceneX + entityX[e] / 4;
                        break;
                      case 130: 
                        // Eases x from entityX toward entityTargetX, using the same factor as the
                        // vertical motion.
                        x = sceneX + entityTargetX[e] + (entityX[e] - entityTargetX[e]) * ease / (maxSteps * maxSteps);
                        
                        break;
                      default: 
                        x = sceneX + entityX[e];
                      }
                      
                      g.setClip(x, entityY, spriteWidth / entityFrameCount[e], spriteHeight);
                      // entityFrameLen is the number of ticks per frame and must be nonzero.
                      g.drawImage(sprites[entityKinds[e]], x - entityAnim[e] / entityFrameLen[e] * (spriteWidth / entityFrameCount[e]), entityY, anchor);
                    }
                  
                }
              }
              
              drawSnow(g);
              
              g.setClip(0, 0, 176, 220);
              // Runs 0 to 15 as countdown falls from 15 to 0. The four corner sprites part until
              // they reach x = 0 and x = 176.
              int slide = !speakerShown && countdown < 15 ? 15 - countdown : 0;
              g.drawImage(sprites[36], 88 - 88 * slide / 15, 7, 40);
              g.drawImage(sprites[36], 88 + 88 * slide / 15, 7, 36);
              g.drawImage(sprites[36], 88 - 88 * slide / 15, 135, 24);
              g.drawImage(sprites[36], 88 + 88 * slide / 15, 135, 20);
              
              g.setColor(0);
              g.fillRect(0, 7, 176, 19);
              g.fillRect(0, 116, 176, 19);
              
              // Keeps the stripe offset within one period stripeWidth, so the loop from -stripeCount to
              // stripeCount still covers the width. For example, with stripeWidth = 20 and sceneX = 176,
              // sceneX becomes 176 - 1280 = -1104, then -1104 + 1100 = -4.
              if ((sceneX = sceneX - 176 / stripeWidth * stripeWidth * 8) < 0) {
                sceneX -= sceneX / stripeWidth * stripeWidth;
              }
              for (int stripe = -stripeCount; stripe < stripeCount; stripe++) {
                g.drawImage(sprites[125], sceneX + 88 + stripe * stripeWidth + (stripeWidth >> 2), 17, 6);
                g.drawImage(sprites[125], sceneX + 88 + stripe * stripeWidth + (stripeWidth >> 2), 125, 6);
              }
              
              drawDialog(g);
            } else {
              drawTextPage(g, 17, 110 - (linesPerPage * 12 >> 1), 140);
              drawSnow(g);
            }
          }
          
          drawButtons(g, arrowsReady, true);
        }
        else {
          drawButtons(g, arrowsReady, true);
        }
        break;
      case 32768: 
        if ((state & 0xF0000000) == 536870912) {
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          if (mapBuffer != null) {
            g.drawImage(mapBuffer, 0, 0, 20);
          } else {
            drawMap(g, bgX, bgY, 176, 220);
          }
          
          if (mapRevealStep >= 24) {
            g.setColor(16777215);
            g.setClip(0, 0, 176, 220);
            g.fillRect(pointX[worldIndex] - 40, pointY[worldIndex] + 40, 80, 2);
            g.fillRect(pointX[worldIndex] - 40, pointY[worldIndex] + 40, 2, 80);
            g.fillRect(pointX[worldIndex], pointY[worldIndex] + 40, 2, 120);
            g.fillRect(pointX[worldIndex] + 40, pointY[worldIndex] + 40, 2, 80);
            for (int j = -1; j < 2; j++) {
              for (int k = 0; k < 2; k++) {
                g.drawLine(pointX[worldIndex] + 40 * j, pointY[worldIndex] + 120 + k, pointX[worldIndex], pointY[worldIndex] + 120 + 40 + k);
              }
            }
          }
          for (int i = 0; i < 2; i++) {
            g.setClip(pointX[i] - 12, pointY[i] - 12, 25, 24);
            g.drawImage(sprites[48], pointX[i] - 12, pointY[i] - 12, 20);
          }
          
          if (mapActive) {
            for (int col = -1; col < 2; col++) {
              for (int row = 1; row < 5; row++) {
                if (stageIcons[(row - 1)][(col + 1)] != -1) {
                  // Frames past 3 in the sheet are used unless the cell value is 2.
                  int frame = stageIcons[(row - 1)][(col + 1)] + (stageStates[(row - 1)][(col + 1)] == 2 ? 0 : 3);
                  int iconX = pointX[worldIndex] + 40 * col - 12;
                  int iconY = pointY[worldIndex] + 40 * row - 12;
                  if (mapRevealStep < 24) {
                    // Before step 24, mapRevealStep / 2 random one-pixel rows of each icon are drawn,
                    // so the icons build up over time.
                    for (int line = 0; line < (mapRevealStep >> 1); line++) {
                      g.setClip(iconX, iconY + DataSource.random(24), 25, 1);
                      g.drawImage(sprites[48], iconX - frame * 25, iconY, 20);
                    }
                  } else {
                    g.setClip(iconX, iconY, 25, 24);
                    g.drawImage(sprites[48], iconX - frame * 25, iconY, 20);
                    if ((stageStates[(row - 1)][(col + 1)] == 0) && 
                      (stageModes[((row - 1) * 3 + col + 1)] > -1)) {
                      g.setClip(0, 0, 176, 220);
                      g.drawImage(sprites[49], iconX + 25, iconY + 24, 40);
                    }
                  }
                }
              }
            }
            
            if (mapRevealStep >= 24) {
              int cursorX = pointX[worldIndex] + 40 * (stageColumn - 1) - 6;
              int cursorY = pointY[worldIndex] + 40 * (stageRow + 1) - 6;
              g.setClip(cursorX, cursorY, 12, 12);
              g.drawImage(sprites[50], cursorX - (animPhase >> 2) * 12, cursorY, 20);
              
              drawDialog(g);
            }
          }
          else if (worldIndex == 1) {
            g.setClip(0, 0, 176, 220);
            // Height of the line between the two pointers at x = 88. This needs the pointers to
            // have different x values.
            int lineY = pointY[0] + (pointY[1] - pointY[0]) * (88 - pointX[0]) / (pointX[1] - pointX[0]);
            g.setColor(16711680);
            // The step must be nonzero, so the pointers need to differ by at least 8 pixels in y.
            int stepY = (pointY[1] - pointY[0]) / 8;
            for (int dot = 0; dot <= (lineY - pointY[0]) / stepY; dot++) {
              g.drawImage(sprites[57], pointX[0] + dot * ((pointX[1] - pointX[0]) / 8), pointY[0] + dot * stepY, 3);
            }
            g.drawImage(sprites[51], 88, lineY, 3);
          }
          
          drawButtons(g, arrowsReady, true);
          // The full overlay screen is drawn only at sub-state 0 once arrowStep has reached 16.
          if (((state & 0xFFF) != 0) || (arrowStep != 16)) break;
          drawScreen(g, state);
        }
        else {
          drawButtons(g, arrowsReady, true);
        }
        break;
      case 4096: 
        if (((state & 0xFFF) == 1) || ((state & 0xFFF) == 5)) {
          drawScreen(g, state);
        } else if ((state == 536875012) && (elapsedTime > 3000L) && (titleImage != null)) {
          drawCentered(g, titleImage, 0);
          splashImage = null;
        } else {
          drawCentered(g, splashImage, -1);
          if ((state != 536875012) && (loadProgress <= 100) && (loadProgress > 0))
          {
            drawProgressBar(g, 16724787, 200);
          }
        }
        break;
      case 8192: 
        drawScreen(g, state);
        drawButtons(g, arrowsReady, true);
        break;
      case 12288: 
        if ((state & 0xF0000000) == 536870912) {
          if (arrowStep < 16) {
            drawBackground(g);
            drawBoard(g, state & 0xFFF);
            drawState(g, state & 0xFFF);
            drawStats(g);
            drawDialog(g);
          }
          drawButtons(g, arrowsReady, true);
          if (((state & 0xFFF) != 0) || (arrowStep != 16)) {
            if ((((state & 0xFFF) != 5) && ((state & 0xFFF) != 7)) || (endFrame < 50) || (arrowsReady)) break;
            drawScreen(g, state);
          } else {
            drawScreen(g, state);
          }
        } else {
          drawButtons(g, arrowsReady, true);
        }
      }
    // Slots 4/5 and 8/9 of softKeyEntries hold two banners as (string id, mode). Mode 2 places the
    // banner at the left edge, and any other nonzero mode places it at the right. Banners are
    // drawn last, so they sit on top.
    if (softKeyEntries[5] != 0) drawTextBanner(g, getString(softKeyEntries[4]), softKeyEntries[5] == 2);
    if (softKeyEntries[9] != 0) drawTextBanner(g, getString(softKeyEntries[8]), softKeyEntries[9] == 2);
    
    g.setClip(0, 0, 176, 220);
    g.drawLine(-1, -1, -1, -1);
  }
  
  public final void drawTextBanner(Graphics g, String str, boolean direction)
  {
    // The banner is hidden once bannerOffset reaches 19. Its bottom edge sits at 220 +
    // bannerOffset.
    if (bannerOffset < 19) {
      int baseX = 0;
      // Width in 20-pixel segments, with at least 1. Five characters give (40 + 10) / 20 = 2, so
      // three segments (end, middle, end) are drawn, 60 pixels wide, starting at x 116 when
      // right-aligned.
      int bannerLength = (str.length() * 8 + 10) / 20;
      if (bannerLength < 1) bannerLength = 1;
      baseX = direction ? 0 : 176 - 20 * (bannerLength + 1);
      g.setClip(0, 0, 176, 220);
      for (int i = 0; i <= bannerLength; i++) {
        int frameIndex = 45;
        if (i == 0) frameIndex = 44;
        if (i == bannerLength) frameIndex = 43;
        g.drawImage(sprites[frameIndex], baseX + 20 * i, 220 + bannerOffset, 36);
      }
      drawText(g, str, 35, baseX + ((bannerLength + 1) * 20 >> 1), 220 + bannerOffset - 9, 3);
    }
  }
  
  final void drawAnimatedTitle(Graphics g)
  {
    String title = getString(currentLayout[(4 + selectedItem * 4 + 0)]);
    // Target x for the title, which titleX moves toward.
    int targetX = (title.length() + 2) * 8;
    drawText(g, title, 35, titleX, 92, 24);
    if (titleX != targetX)
    {
      int i = 0;
      // Shift binds looser than addition, so the step is (d + 1) >> 3 or (d - 1) >> 3. For
      // example, d = 80 gives 10 and d = -80 gives -11.
      if (targetX - titleX > 0) i = 1 + (targetX - titleX) >> 3; else
        i = -1 + (targetX - titleX) >> 3;
      // animFrame wraps within 0 to 4.
      animFrame += (i >> 1);
      if (animFrame >= 5) {
        animFrame = 0;
      } else if (animFrame < 0) {
        animFrame = 4;
      }
      titleX += i;
    }
  }
  
  public final void drawBorder(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    // Edge tiles repeat every 51 pixels across and 66 pixels down, enough to span 176 by 220. The
    // corners are drawn afterwards, over the edge tiles.
    for (int i = 0; i <= 3; i++) {
      g.drawImage(sprites[18], i * 51, 0, 20);
      g.drawImage(sprites[20], i * 51, 220, 36);
    }
    for (int i = 0; i <= 3; i++) {
      g.drawImage(sprites[19], 0, i * 66, 20);
      g.drawImage(sprites[21], 176, i * 66, 24);
    }
    g.drawImage(sprites[22], 0, 0, 20);
    g.drawImage(sprites[23], 176, 0, 24);
    g.drawImage(sprites[24], 0, 220, 36);
    g.drawImage(sprites[25], 176, 220, 40);
  }
  
  public final void drawButtons(Graphics g, boolean visible, boolean withIcons) {
    int x = 0;
    int y = 0;
    g.setClip(0, 0, 176, 220);
    if (visible) {
      for (int i = 0; i < 4; i++) {
        // In the menu all four buttons share the centre, and their per-index anchors arrange them
        // around it.
        if (inMenu) {
          x = 88;
          y = 110;
        } else {
          x = arrowX[i];
          y = arrowY[i];
        }
        g.drawImage(sprites[36], x, y, anchorFlags[i]);
        if (withIcons)
          g.drawImage(sprites[(37 + i)], x, y, anchorFlags[i]);
      }
    }
  }
  
  final void drawBackground(Graphics g) {
    g.drawImage(background, 0, 0, 20);
  }
  
  final void drawBoard(Graphics g, int phase) {
    switch (mode) {
    case 1: 
      for (int x = 0; x < 4; x++) {
        for (int y = 0; y < 4; y++) {
          drawSlot(g, x, y, phase);
        }
      }
      break;
    case 0: 
      int slot = 0;
      if (sideCount < 5) {
        g.setClip(77, 123, 22, 22);
        g.drawImage(sprites[68], 77 - sideCount * 22, 123, 20);
      }
      for (int x = 0; x < 7; x++) {
        for (int y = 0; y < 7; y++) {
          // Outer cells and the centre use the fixed 36-pixel grid. The eight cells around the
          // centre are handled by the ring code below.
          if ((x < 2) || (x > 4) || (y < 2) || (y > 4) || ((x == 3) && (y == 3)))
          {
            drawTile(g, board[y][x], -31 + x * 36 + shiftX[y][x] * centerOffset, 15 + y * 36 + shiftY[y][x] * centerOffset);
          }
          else {
            // the eight tiles around the centre are drawn on a rotating ring
            int ringCol = (slot & 0x3) == 0 ? 3 : 2 + (slot >> 2 << 1);
            // Slots 0 to 7 map to (row, col) cells (4,3), (4,2), (3,2), (2,2), (2,3), (2,4),
            // (3,4), (4,4), each placed 45 degrees further round.
            int ringRow = (slot & 0x3) == 2 ? 3 : slot / 3 == 1 ? 2 : 4;
            computeSinCos(ringAngle + slot * 45);
            // sinValue and cosValue are treated as fixed point with 10 fraction bits, giving a ring
            // radius of 36 pixels.
            drawTile(g, board[ringRow][ringCol], 88 - (36 * sinValue >> 10) - 11 + shiftX[ringRow][ringCol] * centerOffset, 123 + (36 * cosValue >> 10) + shiftY[ringRow][ringCol] * centerOffset);slot++;
          }
        }
      }
      break;
    case 2:
      for (int x = 0; x < 8; x++) {
        for (int y = 0; y < 8; y++) {
          drawPiece(g, board[y][x], x, y, true);
        }
      }
    }
  }
  
  public final void drawTile(Graphics g, int type, int x, int y) {
    // A negative type draws nothing. Type 99 is an animated tile. Other types index a sheet 7
    // tiles wide: type 16 is column 2, row 2, so the sheet shifts by -44, -44.
    if (type > -1) {
      g.setClip(x, y, 22, 22);
      if (type == 99) {
        g.drawImage(sprites[66], x - (flashFrame >> 1) * 22, y, 20);
      } else {
        int col = type % 7;
        int row = type / 7;
        g.drawImage(sprites[63], x - col * 22, y - row * 22, 20);
      }
    }
  }
  
  final void drawSlot(Graphics g, int x, int y, int phase)
  {
    int value = board[y][x];
    // Slots sit on a 27-pixel pitch with a 3-pixel inset, each showing a 21 by 17 frame.
    int xx = 37 + x * 27;
    int yy = 80 + y * 27;
    xx += 3;
    yy += 3;
    
    g.setClip(xx, yy, 21, 17);
    if ((x == cellX) && (y == cellY)) {
      g.drawImage(sprites[80], xx - value * 21, yy - hoverFrame * 17, 20);
    } else {
      g.drawImage(sprites[80], xx - value * 21, yy, 20);
      // The count badge appears only in states 5 and 6, and only while badgeFrames >> 1 is below 3.
      if (((phase == 6) || (phase == 5)) && (badgeFrames[y][x] >> 1 < 3)) {
        g.drawImage(sprites[85], xx - (badgeFrames[y][x] >> 1) * 18, yy, 20);
      }
      
      if (revealedTiles[y][x]) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(sprites[77], xx - 3, yy - 3, 20);
      }
    }
  }
  
  public final void drawCharacters(Graphics g) {
    for (int i = 0; i < 4; i++) {
      // Pairs share a row at y 107 or y 161. Even indices anchor left, odd indices anchor right.
      g.drawImage(sprites[(81 + i)], 88 + blockSide[i] * (88 + slideOffsets[blockSlide[i]]), 80 + (i / 2 * 2 + 1) * 27, (i & 0x1) == 0 ? 6 : 10);
    }
  }
  
  final void drawPiece(Graphics g, int type, int x, int y, boolean withBeams)
  {
    // Empty cells (negative type or 16) without mask bits are skipped. Type 16 with mask bits
    // draws only the overlays.
    if (((type < 0) || (type == 16)) && (beamSegments[y][x] == 0)) return;
    int xx = 28 + x * 15;
    int yy = 66 + y * 15;
    
    g.setClip(xx, yy, 15, 17);
    
    if (type != 16) g.drawImage(sprites[91], xx - type * 15, yy - (cellFrames[y][x] >> 2) * 17, 20);
    if (withBeams) {
      // Each of the four low bits of beamSegments overlays its own frame of sprites[92].
      for (int i = 0; i < 4; i++)
        if ((beamSegments[y][x] & 1 << i) != 0)
          g.drawImage(sprites[92], xx - i * 15, yy, 20);
    }
  }


	final void drawState(Graphics graphics, int phase) {
		switch (this.mode) {
		case 0:
			for (int slot = 0; slot < 4; slot++) {
				// Fill height in pixels of the 23-pixel gauge: 50 percent gives 11.
				int height = 23 * this.meters[slot] / 100;
				graphics.setColor(meterColors[slot]);
				graphics.setClip(meterX[slot] - 11, meterY[slot] + 11 - height, 23, height);
				// Anchor 20 is TOP | LEFT. The wave strip shifts 20 pixels per frame, each frame
				// held for three waveFrame ticks.
				graphics.drawImage(sprites[69],
						meterX[slot] - 10 - this.waveFrame / 3 * 20, meterY[slot] + 11
								- height - slot * 4, 20);
				// The fill starts 4 pixels below the wave's top edge so the wave image forms the
				// surface.
				graphics.fillRect(meterX[slot] - 11, meterY[slot] + 11 - height + 4, 23, height);
				drawMeterSprite(graphics, slot);
				if (this.meters[slot] >= 100) {
					graphics.setClip(meterX[slot] - 13, meterY[slot] - 12, 26, 25);
					// Glow frames are 26 pixels wide, each shown for four glowFrames ticks.
					graphics.drawImage(sprites[65], meterX[slot] - 13
							- (this.glowFrames[slot] >> 2) * 26, meterY[slot] - 12, 20);
				}
			}

			// The bubble pool has a fixed 32 slots; only active ones are drawn.
			for (int bubble = 0; bubble < 32; bubble++)
				if (this.particleActive[bubble]) {
					graphics.setClip(this.particleX[bubble] - 3, this.particleY[bubble] - 3, 6, 6);
					graphics.drawImage(sprites[64], this.particleX[bubble] - 3
							- this.particleFrame[bubble] * 6, this.particleY[bubble] - 3
							- this.particleColor[bubble] * 6, 20);
				}

			for (int mover = 0; mover < 2; mover++) {
				graphics.setClip(this.moverX[mover], this.moverY[mover],
						moverWidths[this.moverType[mover]],
						moverHeights[this.moverType[mover]]);
				graphics.drawImage(sprites[74 + this.moverType[mover]], this.moverX[mover]
						- (this.moverFrame[mover] >> 1) * moverWidths[this.moverType[mover]],
						this.moverY[mover], 20);
			}
			break;
		case 1:
			if (this.sparkleShown) {
				graphics.setClip(this.sparkleX, this.sparkleY, 16, 16);
				graphics.drawImage(sprites[86], this.sparkleX - this.sparkleFrame * 16,
						this.sparkleY, 20);
			}

			if (phase == 3 && this.arrowBlink > 0) {
				// Resets to the full 176×220 screen, since an earlier clip may still be set.
				graphics.setClip(0, 0, 176, 220);
				// Cursor cells are 27 pixels apart starting at (37, 80), and the image is offset
				// by (-6, -9).
				graphics.drawImage(sprites[78], 37 + this.cursorCol * 27 - 6,
						80 + this.cursorRow * 27 - 9, 20);
			}

			for (int star = 0; star < this.layersLeft; star++) {
				graphics.setClip(starX[star], starY[star], 10, 9);
				graphics.drawImage(sprites[79],
						starX[star] - this.starFrames[star] / 2 * 10, starY[star], 20);
			}
			graphics.setClip(this.ballX, this.ballY, 12, 12);
			graphics.drawImage(sprites[88 + this.ballState], this.ballX - this.ballFrame * 12,
					this.ballY - this.ballHeading * 12, 20);
			for (int flyer = 0; flyer < 4; flyer++) {
				graphics.setClip(this.batX[flyer], this.batY[flyer], 19, 14);
				graphics.drawImage(sprites[87], this.batX[flyer] - this.batFrame[flyer] / 3 * 19,
						this.batY[flyer], 20);
			}

			graphics.setClip(0, 0, 176, 220);
			drawCharacters(graphics);
			break;
		case 2:
			graphics.setClip(0, 0, 176, 220);
			if (phase == 3 && this.arrowBlink > 0) {
				// On the 15-pixel grid from (28, 66), +7 centres the image in its cell; anchor 3
				// is HCENTER | VCENTER.
				graphics.drawImage(sprites[93], 28 + this.cursorCol * 15 + 7,
						66 + this.cursorRow * 15 + 7, 3);
				// A heldTile of 16 draws no held piece.
				if (this.heldTile != 16)
					drawPiece(graphics, this.heldTile, this.cursorCol, this.cursorRow, false);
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
	final void drawMeterSprite(Graphics graphics, int slot) {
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
		graphics.drawImage(sprites[imageIndex], meterX[slot], meterY[slot], 3);
	}

	final void drawStats(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.drawImage(sprites[58], 88, this.statsY, 17);
		drawText(g, getString(330), 35, 20, this.statsY, 20);
		drawText(g, getString(331), 35, 156, this.statsY, 24);
		drawText(g, String.valueOf(this.quickMode ? this.bankedScore : this.totalScore), 35, 20,
				this.statsY + 14, 20);
		// Best scores keep the score above the low 8 bits. Index 0 goes with totalScore, 1 + mask
		// with the single-game mode.
		drawText(g,
				String.valueOf(this.bestScores[this.quickMode ? 1 + this.mode : 0] >> 8), 35, 156,
				this.statsY + 14, 24);
	}

	final void drawDialog(Graphics graphics) {
		if (this.dialogOpen) {
			if (this.hiddenRows == 0) {
				drawPanel(graphics);
				// Text and page arrows appear only once the panel has widened to at least 141
				// pixels.
				if (this.panelWidth >= 141) {
					if (this.arrowBlink > 0) {
						if (this.textPage > 0)
							graphics.drawImage(sprites[99],
									26 + (this.panelWidth >> 1), 145, 3);
						if (this.textPage < this.lastTextPage)
							graphics.drawImage(sprites[100],
									26 + (this.panelWidth >> 1), 142 + this.panelHeight - 3, 3);
					}

					drawTextPage(graphics, 32, 148, 129);
				}
			}

			// One random frame is shared by all four 13-pixel tiles of the 2×2 block around
			// (characterX, 133).
			int frame = DataSource.random(4);
			for (int dx = -1; dx < 1; dx++)
				for (int dy = -1; dy < 1; dy++) {
					graphics.setClip(this.characterX + dx * 13, 133 + dy * 13, 13, 13);
					graphics.drawImage(sprites[105 + this.characterIndex], this.characterX + dx * 13
							- frame * 13, 133 + dy * 13, 20);
				}

			// While appearing, only random one-pixel rows of the character are drawn
			if (this.hiddenRows != 0)
				for (int line = 0; line < 26 - this.hiddenRows; line++) {
					int lineY = DataSource.random(26);
					graphics.setClip(this.characterX - 13, 133 - 13 + lineY, 26, 1);
					graphics.drawImage(sprites[101 + this.characterIndex], this.characterX,
							133 + 13, 33);
				}
			else {
				graphics.setClip(0, 0, 176, 220);
				graphics.drawImage(sprites[101 + this.characterIndex], this.characterX,
						133 + 13, 33);
				// Once fully shown, one random row is redrawn shifted sideways as a flicker.
				int lineY = DataSource.random(26);
				graphics.setClip(this.characterX - 13, 133 - 13 + lineY, 26, 1);
				graphics.drawImage(sprites[101 + this.characterIndex], this.characterX
						- 3 + DataSource.random(6), 133 + 13, 33);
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
		g.setColor(backgroundColors[this.characterIndex]);
		g.fillRect(26, 133 + 13 + 8, this.panelWidth, this.panelHeight - 24);
		g.fillRect(26 + 12, 133 + 9, this.panelWidth - 24, this.panelHeight);
		g.setColor(borderColors[this.characterIndex]);
		g.drawLine(26, 133 + 13 + 8, 26, (133 + 9) + this.panelHeight - 12);
		g.drawLine(26 + this.panelWidth - 1, 133 + 13 + 8,
				26 + this.panelWidth - 1,
				(133 + 13 + 8) + (this.panelHeight - 24));
		g.drawLine(26 + 12, 133 + 9, 26 + this.panelWidth - 12,
				133 + 9);
		g.drawLine(26 + 12, (133 + 9) + this.panelHeight - 1,
				26 + this.panelWidth - 12, (133 + 9) + this.panelHeight - 1);
		g.drawImage(sprites[109 + this.characterIndex], 26, 133 + 9, 20);
		g.drawImage(sprites[113 + this.characterIndex],
				26 + this.panelWidth - 12, 133 + 9, 20);
		g.drawImage(sprites[117 + this.characterIndex], 26,
				(133 + 9) + this.panelHeight - 12, 20);
		g.drawImage(sprites[121 + this.characterIndex],
				26 + this.panelWidth - 12, (133 + 9) + this.panelHeight - 12, 20);
	}

	public final void stateChanged(int previous, int current) {
		this.stateUnchanged = false;
		applyFlags(previous, current);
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
				if (this.softKeyEntries[7] == 0)
					showSoftKey(322, 1, 0, 262324);
				return;
			default:
				return;
			}
		}

		// Layouts of type 6 are plain lists; all others are the rotating menu
		boolean rotaryMenu = (this.currentLayout[1] & 0xff) != 6;
		// The top four bits give the event kind: 0 clears keys, 1 is ignored, 2 runs one menu
		// frame.
		switch (event & 0xf0000000) {
		case 0:
			resetKeys();
			return;
		case 268435456:
			return;
		case 536870912:
			if (this.screenId == 180 && !this.introShown && !this.arrowsReady) {
				playSound(1, 224);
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
								+ this.currentLayout[2]) % this.currentLayout[2];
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
					setStackTop(this.selectedItem);
				}
				// animFrame runs 0 to 8, giving three frames of three ticks each.
				if (++this.barStep / 3 >= 3)
					this.barStep = 0;

				for (int cloud = 0; cloud < 2; cloud++) {
					// Each cloud moves 1 pixel left per frame and is placed again by resetCloud
					// once past -200.
					if (--this.cloudX[cloud] < -200) {
						resetCloud(cloud);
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
				if (this.menuFade != 256) {
					this.menuFade += 16;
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
							this.selectedItem = this.currentLayout[2] - 1;
						}
					while (this.currentLayout[4 + this.selectedItem * 4 + 2] == -1);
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
						if (this.selectedItem + 1 >= this.currentLayout[2]) {
							this.selectedItem = 0;
						} else {
							this.selectedItem++;
						}
					while (this.currentLayout[4 + this.selectedItem * 4 + 2] == -1);
					return;
				}
				if ((keysPressed & 0x100020L) != 0L && this.selectedItem >= 0) {
					setStackTop(this.selectedItem);
				}
			}
			break;
		default:
			break;
		}
	}

	public final int openScreen(int screen) {
		this.menuItems = null;
		if (screen == 180) {
			this.swayPosition = 13;
			this.swaySpeed = 0;
			this.cloudX = new int[2];
			this.cloudY = new int[2];
			for (int cloud = 0; cloud < 2; cloud++)
				resetCloud(cloud);

			releaseGameSounds();
			setState(8192);
		}

		this.rotating = false;
		this.rotateStep = 0;
		this.rotateDirection = 0;
		this.titleX = 0;
		this.menuFade = 0;
		clearSoftKeys();
		this.dialogOpen = false;
		// Reopening the current screen does not push history again, except screen 0. The listed
		// top-level screens clear the history first.
		if (this.screenId != screen || screen == 0) {
			if (screen == 180 || screen == 220 || screen == 240 || screen == 292
					|| screen == 320 || screen == 344)
				this.historyDepth = 0;

			this.screenHistory[this.historyDepth++] = screen;
		}

		this.screenId = screen;
		this.currentLayout = buildLayout(screen);
		this.selectedItem = this.currentLayout[3];
		// Two optional dialog entries follow the item list
		int first = 4 + this.currentLayout[2] * 4;
		int second = first + 4;
		// A dialog entry is used only when its word 1 is non-zero.
		if (this.currentLayout[first + 1] != 0) {
			showSoftKey(this.currentLayout[first + 0], this.currentLayout[first + 1],
					this.currentLayout[first + 2], this.currentLayout[first + 3]);
		}
		if (this.currentLayout[second + 1] != 0) {
			showSoftKey(this.currentLayout[second + 0], this.currentLayout[second + 1],
					this.currentLayout[second + 2], this.currentLayout[second + 3]);
		}
		updateLayout(true);
		return screen;
	}

	// Wrapped item texts are cached in menuItems for the current layout.
	final void updateLayout(boolean changed) {
		this.menuItems = null;
	}

	// Back at the main menu the game sounds are let go.
	final void releaseGameSounds() {
		releaseAllSounds();
	}

	// Nothing is counted for a quit game.
	final void gainXp() {
	}

	// A new story starts at its first page, with the first speaker.
	final void resetStoryPage() {
		this.storyPage = 0;
	}

	final void resetSpeaker() {
		this.characterIndex = 0;
	}

	public final void showSoftKey(int left, int top, int right, int bottom) {
		addEntry(left, top, right, bottom);
		this.bannerTimer = 75;
		this.bannerDirection = -1;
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
		this.stateUnchanged = false;
		if ((command & 0x40000000) != 0) {
			if (this.arrowsReady) {
				return;
			}

			switch (command) {
			case 1073741824:
			case 1073741825:
			case 1073741826:
				this.quickMode = true;
				this.levelBase = 0;
				this.level = 0;
				// The low byte, 0 to 2, is the game mode that indexes roundsPerMode and
				// bestScores.
				this.mode = command & 0xff;
				this.statsY = -66;
				this.bounceStep = 11;
				initUnitState();
				this.bankedScore = 0;
				this.nextState = 2;
				setDirections(true);
				return;
			case 1073741827:
				if (this.worldIndex == -1) {
					this.quickMode = false;
					this.levelBase = 0;
					this.worldIndex = 0;
					this.storySequence = 0;
					this.mapActive = false;
					for (int player = 0; player < 4; player++) {
						for (int round = 0; round < 3; round++) {
							this.stageDialogRead[player][round] = false;
						}
					}

					this.bgX = -2;
					this.bgY = -75;
					resetStoryPage();
					resetSpeaker();
					this.mapRevealStep = 0;
					this.mapDelay = 30;
					this.totalScore = 0;
					this.roundScore = 0;
					this.scoreValue = 0;
					this.playTime = 0;
					this.nextState = 5;
					this.introShown = false;
					setDirections(true);
					return;
				}
				openScreen(276);
				return;
			case 1073741828: {
				// If all three are on, all are turned off; otherwise all are turned on.
				boolean allOn = this.tutorialSeen[0] && this.tutorialSeen[1] && this.tutorialSeen[2];
				for (int option = 0; option < 3; option++) {
					this.tutorialSeen[option] = !allOn;
				}
				return;
			}
			case 1073741829:
				this.nextState = 8;
				setDirections(true);
				clearSoftKeys();
				return;
			case 1073741830:
				this.nextState = 9;
				setDirections(false);
				return;
			case 1073741831:
				this.quickMode = false;
				this.introShown = false;
				this.nextState = 13;
				setDirections(true);
				return;
			case 1073741832:
				this.worldIndex = -1;
				saveGame();
				openScreen(180);
				return;
			case 1073741833:
				this.nextState = 10;
				setDirections(true);
				clearSoftKeys();
				return;
			case 1073741834:
				this.nextState = 11;
				setDirections(false);
				return;
			case 1073741835:
				gainXp();
				saveGame();
				openScreen(180);
				return;
			case 1073741836: {
				int current = this.currentLayout[3];
				// currentLayout[3] serves as the page number here. Going past -1 resumes the game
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
				int current = this.currentLayout[3];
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
				if (this.timeSegments < 0) {
					// roundIndex counts rounds up to the per-mode limit in roundsPerMode.
					if (++this.roundIndex >= roundsPerMode[this.mode]) {
						if (this.quickMode) {
							switch (this.mode) {
							case 0:
								// Mode 0 holds level at 7 and raises levelBase by one. Modes 1
								// and 2 wrap level at 24 and 30 and add that amount to
								// levelBase, e.g. step 23 becomes step 0 with base 24.
								if (++this.level > 7) {
									this.level = 7;
									this.levelBase++;
								}
								break;
							case 1:
								if (++this.level > 23) {
									this.level = 0;
									this.levelBase += 24;
								}
								break;
							case 2:
								if (++this.level > 29) {
									this.level = 0;
									this.levelBase += 30;
								}
								break;
							default:
								break;
							}
							initUnitState();
							startPuzzle();
							setStateBits(3);
							resetKeys();
							return;
						}

						completeStage();
						setDirections(true);
						return;
					}

					startPuzzle();
					setStateBits(3);
					resetKeys();
					return;
				}
				break;
			case 1073741839:
				if (this.worldIndex > 1) {
					this.nextState = 7;
					this.worldIndex = -1;
					saveGame();
				} else {
					this.nextState = 4;
				}
				setDirections(true);
				return;
			case 1073741840:
				// Queues the bits the menu's select check tests, as if select were pressed.
				this.bankedPressedKeys |= 0x100020;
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
				setDirections(true);
				this.nextState = 14;
				// The low 16 bits become nextScreen, e.g. 262164 gives 20.
				this.nextScreen = command & 0xffff;
				return;
			case 524288:
				resumeGame();
				return;
			case 1048576:
				// An argument of 0 keeps the current selection.
				if ((command & 0xffff) > 0)
					this.selectedItem = command & 0xffff;
				setStackTop(this.selectedItem);
				return;
			case 8388608:
				saveGame();
				exitGame();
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


    final void setMenuLayout(int layout)
    {
        this.currentLayout[3] = layout;
        if (layout != -1) { this.softKeyEntries[4] = 323; }

        switch (layout)
        {
            case -2:
                this.currentLayout[0] = 308;
                this.currentLayout[4] = 371;
                break;
            case -3:
                this.currentLayout[0] = 309;
                this.currentLayout[4] = 372;
                break;
            case -4:
                this.currentLayout[0] = 307;
                this.currentLayout[4] = 373;
                break;
        }
    }

    /**
     * This scans the entries at softKeyEntries[5] and [9]. keyType 0 matches the value 1, and any
     * other keyType matches 2. The last match wins and is left in pendingAction, and the return
     * value is always false.
     */
    public final boolean findPendingByKey(int keyType)
    {
        for (int i = 0; i < 2; i++)
        {
            if (this.softKeyEntries[4 + i * 4 + 1] == (keyType == 0 ? 1 : 2))
            {
                this.pendingAction = i;
            }
        }
        return false;
    }

    public final void keyPressed(int keyCode)
    {
        this.handleKeyPress(keyCode);
    }

    // Input is handled once per 30 banked time units, at most twice a call.
    public final synchronized void
    updateFrame(long ticks, int event, long heldKeys, long pressedKeys)
    {
        // Time is banked in units of 30. Below one unit the keys are only merged into bankedHeldKeys
        // and bankedPressedKeys, so a key seen between steps still reaches the next step.
        this.accumTicks += ticks;
        if (this.accumTicks < 30)
        {
            this.bankedHeldKeys |= (int) heldKeys;
            this.bankedPressedKeys |= (int) pressedKeys;
            return;
        }
        // Keys banked by earlier short calls are folded into this step and the banks are cleared,
        // so each bit is delivered once.
        heldKeys |= this.bankedHeldKeys;
        pressedKeys |= this.bankedPressedKeys;
        this.bankedHeldKeys = 0;
        this.bankedPressedKeys = 0;
        int pass = 0;
        this.stateUnchanged = true;
        // Each pass of this loop spends 30 units. processInput runs at most twice, and the second
        // run happens only if the first did not clear stateUnchanged. Example: a bank of 10 plus
        // ticks 95 makes 105, which gives three passes, two calls and 15 units left over.
        do
        {
            this.accumTicks -= 30;
            if (pass == 0 || this.stateUnchanged && pass < 2)
            {
                this.processInput(ticks, event, heldKeys, pressedKeys);
                // Pressed-key bits are cleared after the first call, so a second catch-up call
                // cannot act on the same press twice. Held keys are passed to both calls.
                pressedKeys = 0;
            }
            ++pass;
        }
        while (this.accumTicks >= 30);
    }

    public final void
    processInput(long ticks, int event, long heldKeys, long pressedKeys)
    {
        // arrowBlink cycles through 3, 2, 1, 0, -1 and back to 3, a period of five steps.
        this.arrowBlink--;
        if (this.arrowBlink < -1)
        {
            this.arrowBlink = 3;
        }

        if (this.arrowsReady)
            this.handleTransition(event);

        if (this.pendingAction != -1)
        {
            // A pending entry fires only on events whose top nibble is 0x2 and outside a
            // transition. softKeyEntries holds four ints per entry from index 4, with the command at
            // offset 3. Handling one clears stateUnchanged, so updateFrame runs no second call this
            // step.
            if ((event & 0xF0000000) == 0x20000000 && !this.arrowsReady)
            {
                int command;
                if ((command = this.softKeyEntries[4 + 4 * this.pendingAction + 3]) != 0)
                {
                    this.handleCommand(command);
                    this.pendingAction = -1;
                    this.stateUnchanged = false;
                    return;
                }
            }
            // The pending request is dropped whether or not it fired, so it never carries over to
            // the next step.
            this.pendingAction = -1;
        }

        if (this.pauseRequested && (event & 0xF0000000) == 0x20000000)
        {
            // The low 12 bits hold the key code, and bits 12 to 15 select the case below.
            int keyCode = event & 0xFFF;
            this.pauseRequested = false;

            switch (event & 0xF000)
            {
                case 0x3000:
                    if (keyCode == 2 || keyCode == 3)
                    {
                        this.setStateBits(0);
                        this.openScreen(220);
                        this.resetKeys();
                        this.arrowStep = 16;
                        this.arrowsReady = false;
                        return;
                    }
                    // Key 1 here keeps the quit request open. Any other key lets it lapse.
                    if (keyCode == 1)
                    {
                        this.pauseRequested = true;
                    }
                    break;

                case 0x8000:
                    if (keyCode == 1)
                    {
                        this.setStateBits(0);
                        this.openScreen(240);
                        this.resetKeys();
                        this.arrowStep = 16;
                        this.arrowsReady = false;
                        return;
                    }
                    break;
            }
        }

        // The mask keeps the top nibble and bits 12 to 15. Cases below 0x10000 therefore cover
        // events whose top nibble is 0.
        switch (event & 0xF000F000)
        {
            case 0x2000:
                this.startGame(6);
                break;

            case 0x3000:
                if ((event & 0xFFF) == 1)
                {
                    switch (this.mode)
                    {
                        case 0:
                            this.startGame(3);
                            break;
                        case 1:
                            this.startGame(4);
                            break;
                        case 2:
                            this.startGame(5);
                            break;
                    }
                    this.clearSoftKeys();
                }
                break;

            case 0x7000:
            case 0x20007000:
                break;

            case 0x8000:
                this.startGame(1);
                this.clearSoftKeys();
                break;

            case 0x9000:
                this.startGame(2);
                this.clearSoftKeys();
                break;

            case 0x20003000:
            {
                int keyCode;
                if ((keyCode = event & 0xFFF) == 0)
                {
                    if (!this.arrowsReady)
                        this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }

                if (!this.arrowsReady && this.softKeyEntries[7] == 0 && (keyCode == 2 || keyCode == 3))
                {
                    this.showSoftKey(321, 2, 0, 1073741829);
                    if (keyCode == 2)
                        this.showSoftKey(322, 1, 0, 1073741840);
                }

                this.updatePuzzle(ticks, event, heldKeys, pressedKeys);

                if (!this.arrowsReady)
                {
                    switch (keyCode)
                    {
                        case 2:
                            if (this.dialogOpen && this.panelWidth >= 141)
                            {
                                if ((pressedKeys & 0x40004L) != 0L && this.textPage > 0)  // up
                                    --this.textPage;
                                if ((pressedKeys & 0x80100L) != 0L && this.textPage < this.lastTextPage)  // down
                                    ++this.textPage;

                                // Confirm first advances through the remaining text pages. Only
                                // at the last one does it set dialogLeaving and record
                                // tutorialSeen[mode], so mode must be a valid index there.
                                if ((pressedKeys & 0x100020L) != 0L)
                                {
                                    if (this.textPage < this.lastTextPage)
                                    {
                                        ++this.textPage;
                                        break;
                                    }

                                    this.dialogLeaving = true;
                                    this.tutorialSeen[this.mode] = true;
                                }
                            }
                            break;

                        case 3:
                            // playTime grows by 30 per processed step outside quick games.
                            if (!this.quickMode)
                                this.playTime += 30;
                            // Until this mode's tutorial is seen, the step starts its intro.
                            // openDialog sets dialogOpen, so this branch does not restart while the
                            // intro plays.
                            if (!this.tutorialSeen[this.mode] && !this.dialogOpen)
                            {
                                this.storyPage = 0;
                                this.wrapText(this.getString(800 + this.mode), 129, 8, true);
                                this.openDialog();
                                this.setStateBits(2);
                                this.resetKeys();
                                break;
                            }

                            switch (this.mode)
                            {
                                case 0:
                                    if (!this.ringTurning && !this.busy)
                                    {
                                        if ((pressedKeys & 0x40004L) != 0L) this.trySlide(0, -1);  // up
                                        if ((pressedKeys & 0x80100L) != 0L) this.trySlide(0, 1);   // down
                                        if ((pressedKeys & 0x10010L) != 0L) this.trySlide(-1, 0);  // left
                                        if ((pressedKeys & 0x20040L) != 0L) this.trySlide(1, 0);   // right
                                        if ((pressedKeys & 0x100020L) != 0L) { this.ringTurning = true; this.ringDirection = 1; }
                                    }
                                    break;
                                case 1:
                                    if ((pressedKeys & 0x40004L) != 0L && this.cursorRow > 0)              this.cursorRow--;
                                    // board is indexed [cursorRow][cursorCol], so cursorRow is
                                    // bounded by boardWidth and cursorCol by boardHeight.
                                    if ((pressedKeys & 0x80100L) != 0L && this.cursorRow < this.boardWidth - 1) this.cursorRow++;
                                    if ((pressedKeys & 0x10010L) != 0L && this.cursorCol > 0)   this.cursorCol--;
                                    if ((pressedKeys & 0x20040L) != 0L && this.cursorCol < this.boardHeight - 1)  this.cursorCol++;
                                    if ((pressedKeys & 0x100020L) != 0L)
                                    {
                                        // The first confirm picks an unrevealed cell as the
                                        // target. A second confirm on the same cell cycles it, and
                                        // a confirm anywhere else does nothing.
                                        if (!this.hasTarget)
                                        {
                                            if (!this.revealedTiles[this.cursorRow][this.cursorCol])
                                            {
                                                this.cellX = this.cursorCol;
                                                this.cellY = this.cursorRow;
                                                this.hasTarget = true;
                                                this.hoverFrame = 0;
                                            }
                                        }
                                        else if (this.cursorCol == this.cellX && this.cursorRow == this.cellY)
                                        {
                                            this.cycleCell();
                                            this.hasTarget = true;
                                            this.hoverFrame = 0;
                                        }
                                    }
                                    break;
                                case 2:
                                    if ((pressedKeys & 0x40004L) != 0L && (this.cursorRow > 0)) this.cursorRow--;
                                    if ((pressedKeys & 0x80100L) != 0L && (this.cursorRow < this.boardWidth - 1)) this.cursorRow++;
                                    if ((pressedKeys & 0x10010L) != 0L && (this.cursorCol > 0)) this.cursorCol--;
                                    if ((pressedKeys & 0x20040L) != 0L && (this.cursorCol < this.boardHeight - 1)) this.cursorCol++;

                                    // swap with the held tile
                                    if ((pressedKeys & 0x100020L) != 0L && (this.board[this.cursorRow][this.cursorCol] < 7 || this.board[this.cursorRow][this.cursorCol] == 16))
                                    {
                                        int previous = this.board[this.cursorRow][this.cursorCol];
                                        this.board[this.cursorRow][this.cursorCol] = this.heldTile;

                                        this.heldTile = previous;
                                        // locked follows the placed tile: it is true exactly when
                                        // that tile is 6, so swapping a 6 out unlocks the cell.
                                        if (this.board[this.cursorRow][this.cursorCol] == 6)
                                            this.locked[this.cursorRow][this.cursorCol] = true;
                                        else
                                            this.locked[this.cursorRow][this.cursorCol] = false;

                                        if (this.stateUnchanged)
                                        {
                                            // Goals are reset after any swap unless both tiles
                                            // were 16, since that swap leaves the board unchanged.
                                            if (this.heldTile != 16 || this.board[this.cursorRow][this.cursorCol] != 16)
                                                this.traceBeams();
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
                break;
            }

            case 0x20008000:
                if (this.softKeyEntries[7] == 0)
                {
                    this.showSoftKey(321, 2, 0, 1073741833);
                    if (this.dialogOpen)
                        this.showSoftKey(322, 1, 0, 1073741840);
                }
                if ((event & 0xFFF) == 0 && !this.arrowsReady)
                {
                    this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }
                if (!this.arrowsReady)
                {
                    // While mapDelay is positive, each step spends one unit of it and skips the view
                    // update.
                    if (this.mapDelay > 0)
                    {
                        --this.mapDelay;
                        break;
                    }
                    // move the view step by step toward the current point
                    int dx = this.pointX[this.worldIndex] - 88;
                    int dy = this.pointY[this.worldIndex] - 27;
                    // The step toward the pointer is a twentieth of the offset for pointer 0 and a
                    // thirtieth otherwise. It is never less than one unit while the offset is
                    // nonzero, so the view always arrives. Example: dx 45 gives 2, dx 15 gives 1,
                    // dx -45 gives -2.
                    int stepX = dx / (this.worldIndex == 0 ? 20 : 30);
                    if (stepX == 0 && dx != 0)
                        stepX = dx < 0 ? -1 : 1;
                    int stepY = dy / (this.worldIndex == 0 ? 20 : 30);
                    if (stepY == 0 && dy != 0)
                        stepY = dy < 0 ? -1 : 1;
                    this.bgX -= stepX;
                    this.bgY -= stepY;
                    // Both points shift by the same step, so they stay fixed relative to the
                    // background while bgX and bgY scroll.
                    for (int i = 0; i < 2; ++i)
                    {
                        this.pointX[i] -= stepX;
                        this.pointY[i] -= stepY;
                    }
                    // Once centred with the map not active, storySequence becomes 0 or 14. Setting
                    // nextState to 5 makes handleTransition start that sequence when the
                    // transition ends.
                    if (dx == 0 && dy == 0 && !this.mapActive)
                    {
                        this.storySequence = 14 * this.worldIndex;
                        this.nextState = 5;
                        this.setDirections(true);
                    }
                    if (this.mapActive)
                    {
                        // Input here waits until mapRevealStep has counted up to 24.
                        if (this.mapRevealStep != 24)
                            ++this.mapRevealStep;
                        else
                        {
                            this.updateDialog(event);

                            if (this.dialogOpen)
                            {
                                if (this.panelWidth == 141)
                                {
                                    if ((pressedKeys & 0x40004L) != 0L && this.textPage > 0)
                                        --this.textPage;
                                    if ((pressedKeys & 0x80100L) != 0L && this.textPage < this.lastTextPage)
                                        ++this.textPage;

                                    if ((pressedKeys & 0x100020L) != 0L)
                                    {
                                        if (this.textPage < this.lastTextPage)
                                            ++this.textPage;
                                        else if (++this.storyPage >= this.pageCounts[1 + this.stageRow + this.stageModes[3 * this.stageRow + this.stageColumn] * 4 + 14 * this.worldIndex])
                                        {
                                            this.stageDialogRead[this.stageRow][this.stageColumn] = true;
                                            this.nextState = 3;
                                            this.setDirections(true);
                                        }
                                        else
                                            this.showHint(1 + this.stageRow + this.stageModes[3 * this.stageRow + this.stageColumn] * 4 + 14 * this.worldIndex, this.storyPage);
                                    }
                                }
                            }
                            else
                            {
                                int slot = this.stageColumn;
                                int row = this.stageRow;

                                if ((pressedKeys & 0x40004L) != 0L)  // up
                                {
                                    if (this.stageRow == 3)
                                        slot = this.lastStageColumn;
                                    if (this.stageRow != 0)
                                        --row;
                                }

                                if ((pressedKeys & 0x80100L) != 0L)  // down
                                {
                                    // Row 3 is reached only from row 2, only when the current cell
                                    // there is 2, and always at slot 1.
                                    if (this.stageRow == 2)
                                    {
                                        if (this.stageStates[2][this.stageColumn] == 2)
                                        {
                                            slot = 1;
                                            row = 3;
                                        }
                                    }
                                    else if (this.stageRow < 3)
                                        ++row;
                                }

                                if ((pressedKeys & 0x10010L) != 0L)  // left
                                {
                                    // Left and right move between slots 0 to 2 only on row 0.
                                    if (this.stageColumn != 0 && this.stageRow == 0)
                                        --slot;
                                }

                                if ((pressedKeys & 0x20040L) != 0L)  // right
                                {
                                    if (this.stageColumn != 2 && this.stageRow == 0)
                                        ++slot;
                                }

                                // A move is committed only when the target cell is nonzero and
                                // differs from the current one. lastStageColumn keeps the slot left
                                // behind, so moving up from row 3 returns there.
                                if (this.stageStates[row][slot] != 0 && (slot != this.stageColumn || row != this.stageRow))
                                {
                                    this.lastStageColumn = this.stageColumn;
                                    this.stageColumn = slot;
                                    this.stageRow = row;
                                }

                                // Cells holding 2 cannot be confirmed. An unflagged cell opens its
                                // hint sequence. A flagged cell queues action 3, which loads mode
                                // and level from this cell once the transition ends.
                                if ((pressedKeys & 0x100020L) != 0L && this.stageStates[row][slot] != 2)
                                {
                                    if (!this.stageDialogRead[this.stageRow][this.stageColumn])
                                    {
                                        this.openDialog();
                                        this.showHint(1 + this.stageRow + this.stageModes[3 * this.stageRow + this.stageColumn] * 4 + 14 * this.worldIndex, this.storyPage);
                                        this.clearSoftKeys();
                                    }
                                    else
                                    {
                                        this.nextState = 3;
                                        this.setDirections(true);
                                    }
                                }
                            }
                        }
                        // animPhase runs from 0 to 23 and wraps on reaching 24, giving six frames
                        // of four steps each.
                        if (++this.animPhase >> 2 > 5)
                            this.animPhase = 0;
                    }
                }
                break;

            case 0x20009000:
                if ((event & 0xFFF) == 1)
                {
                    if (!this.arrowsReady)
                        this.handleEvent(ticks, event, heldKeys, pressedKeys);
                    break;
                }

                if (!this.arrowsReady)
                {
                    if (this.softKeyEntries[7] == 0)
                        this.showSoftKey(322, 1, 0, 1073741840);

                    this.updateDialog(event);

                    this.updateSnow();

                    for (int i = 0; i < this.entityCount; ++i)
                    {
                        // Each entity loops its animation over entityFrameCount times entityFrameLen steps.
                        if (++this.entityAnim[i] >= this.entityFrameCount[i] * this.entityFrameLen[i])
                            this.entityAnim[i] = 0;

                        switch (this.entityKinds[i])
                        {
                            case 0x81:
                            case 0x8F:
                                --this.entityX[i];
                                break;
                        }
                    }

                    if ((this.dialogOpen && this.panelWidth == 141) || this.pagedText)
                    {
                        if (!this.pagedText)
                        {
                            if (this.stepIndex < this.maxSteps)
                                ++this.stepIndex;
                            --this.bgOffset;

                            // bgOffset falls one per step and, once below -4, restarts from 8 plus
                            // DataSource.random(20).
                            if (this.bgOffset < -4)
                            {
                                this.bgOffset = 8 + DataSource.random(20);
                            }

                            for (int i = 0; i < this.entityCount; ++i)
                            {
                                switch (this.entityKinds[i])
                                {
                                    case 0x85:
                                    case 0x86:
                                        // The excess over the maximum shrinks by 1 plus one
                                        // twelfth of itself. That amount never exceeds the excess,
                                        // so x stops exactly at entityTargetX. Example: x 40 with
                                        // max 10 drops by 3.
                                        if (this.entityX[i] > this.entityTargetX[i])
                                            this.entityX[i] -= 1 + (this.entityX[i] - this.entityTargetX[i]) / 12;
                                        break;
                                }
                            }
                        }

                        if ((pressedKeys & 0x40004L) != 0L)  // up
                        {
                            if (this.textPage > 0)
                                --this.textPage;
                        }
                        if ((pressedKeys & 0x80100L) != 0L)  // down
                        {
                            if (this.textPage < this.lastTextPage)
                                ++this.textPage;
                        }
                        // confirms by itself when the count reaches 60
                        if (this.countdown != 0 && ++this.countdown == 60)
                        {
                            pressedKeys |= 0x100020L;
                            // lastTextPage is zeroed so the synthesized confirm skips the text-page
                            // step and goes straight to advancing storyPage.
                            this.lastTextPage = 0;
                        }
                        if ((pressedKeys & 0x100020L) != 0L)
                        {
                            if (this.textPage < this.lastTextPage)
                                ++this.textPage;
                            else
                            {
                                ++this.storyPage;
                                switch (this.storySequence)
                                {
                                    case 0:
                                    case 14:
                                        // For storySequence 0 and 14, the first confirm only starts
                                        // the countdown and undoes the increment. Page 1 is held
                                        // until the countdown reaches 60, about 59 steps, and then
                                        // it proceeds with the countdown reset to 0.
                                        if (this.storyPage == 1)
                                        {
                                            if (this.countdown == 0)
                                                this.countdown = 1;
                                            if (this.countdown != 60)
                                            {
                                                --this.storyPage;
                                                break;
                                            }
                                            this.countdown = 0;
                                        }
                                        break;

                                    case 0x0D:
                                        switch (this.storyPage)
                                        {
                                            case 4:
                                            case 7:
                                            case 8:
                                                this.initLevel();
                                                break;
                                        }
                                        break;

                                    case 0x1B:
                                        switch (this.storyPage)
                                        {
                                            case 4:
                                            case 6:
                                            case 7:
                                            case 9:
                                                this.initLevel();
                                                break;
                                        }
                                        break;
                                }
                                // pageCounts[storySequence] is the page count. Until it is reached,
                                // showHint displays page storyPage.
                                if (this.storyPage >= this.pageCounts[this.storySequence])
                                {
                                    this.dialogOpen = false;

                                    // Sequences 0 and 14 arm the board and queue action 4. The
                                    // others clear the 4-by-3 stageDialogRead grid and queue action 12.
                                    if (this.storySequence == 0 || this.storySequence == 14)
                                    {
                                        this.mapActive = true;
                                        this.nextState = 4;
                                    }
                                    else
                                    {
                                        this.mapActive = false;
                                        for (int y = 0; y < 4; ++y)
                                        {
                                            for (int x = 0; x < 3; ++x)
                                            {
                                                this.stageDialogRead[y][x] = false;
                                            }
                                        }
                                        this.nextState = 12;
                                    }
                                    this.setDirections(true);
                                }
                                else
                                {
                                    this.showHint(this.storySequence, this.storyPage);
                                }
                            }
                        }
                    }
                }
                break;

            default:
                this.handleEvent(ticks, event, heldKeys, pressedKeys);
                break;
        }

        // This is a post-decrement. While the old value is still nonnegative, bannerOffset slides
        // back one per step to 0. Once it is negative, bannerOffset slides up one per step to 19.
        if (this.bannerTimer-- < 0)
        {
            this.bannerDirection = (this.bannerOffset == 19) ? 0 : 1;
            // The negative phase lasts until the count drops below -180, and then 75 steps of the
            // other phase follow. Holding any key outside a transition clamps the count at -150,
            // so the negative phase lasts as long as keys are down.
            if (this.bannerTimer < -180)
            {
                this.bannerTimer = 75;
            }
            else if (heldKeys != 0L && this.bannerTimer < -150 && !this.arrowsReady)
            {
                this.bannerTimer = -150;
            }
        }
        else
        {
            this.bannerDirection = (this.bannerOffset == 0) ? 0 : -1;
        }

        this.bannerOffset += this.bannerDirection;
    }

    final void initUnitState()
    {
        this.speakerShown = false;
        this.roundIndex = 0;
        this.busy = false;
        this.ringTurning = false;
        if (!quickMode)
        {
            this.statsY = -66;
            this.bounceStep = 11;
        }

        switch (this.mode)
        {
            case 1:
                if (quickMode)
                {
                    this.layersLeft = 1;
                    this.roundIndex = 4;
                }
                else
                {
                    // level is stageRow plus 4 times worldIndex, and half of it picks the
                    // layer and the remaining count. Example: level 5 gives layersLeft 3 and
                    // roundIndex 1.
                    this.layersLeft = 1 + (this.level >> 1);
                    this.roundIndex = 3 - (this.level >> 1);
                }
                // levelTimes[1][7] must be at least 1. Otherwise segmentTimer is 0 and the timeSegments
                // division below fails.
                this.segmentTime = levelTimes[1][7] * 33 / 28;
                this.segmentTimer = this.segmentTime;

                if (!quickMode)
                {
                    // This uses integer division and reads levelTimes[1][level], so
                    // level must index that row.
                    this.timeSegments = levelTimes[1][this.level] * 33 / this.segmentTimer;
                }

                this.starFrames = new int[4];
                this.sparkleDelay = 20 + DataSource.random(20);

                this.sparkleShown = false;

                // The bat arrays are allocated before resetBat fills each of the four entries.
                this.batX = new int[4];
                this.batY = new int[4];
                this.batDx = new int[4];
                this.batDy = new int[4];
                this.batFrame = new int[4];

                for (int i = 0; i < 4; ++i)
                {
                    this.resetBat(i);
                }
                this.resetBall();
                break;

            default:
                break;
        }
    }

    final void handleTransition(int event)
    {
        // Only events whose top nibble is 0x2 advance the transition.
        if ((event & 0xF0000000) != 0x20000000)
            return;

        for (int i = 0; i < 4; ++i)
        {
            // arrowStep indexes easeTable while the transition runs. The transition ends as soon
            // as the step leaves the range 0 to 15.
            this.arrowX[i] += this.arrowDX[i] * easeTable[this.arrowStep];
            this.arrowY[i] += this.arrowDY[i] * easeTable[this.arrowStep];
        }

        // The sound plays once, on the first step of a forward transition.
        if (this.arrowStep == 0 && this.arrowDir == 1 && this.arrowsReady)
            this.playSound(1, 223);

        this.arrowStep += this.arrowDir;
        if (this.arrowStep >= 16 || this.arrowStep < 0)
            this.arrowsReady = false;

        if (!this.arrowsReady)
        {
            // runs the queued action once the transition ends
            switch (this.nextState)
            {
                case 2:
                    this.releaseResources(3);
                    this.releaseResources(0);
                    this.releaseResources(1);
                    this.releaseResources(2);
                    this.releaseResources(4);
                    this.releaseResources(5);
                    this.introShown = false;
                    this.setState(12288);
                    this.setStateBits(1);
                    return;
                case 3:
                    this.vibrate(200L);
                    // mode and level are set before initUnitState because it reads both.
                    this.mode = this.stageModes[3 * this.stageRow + this.stageColumn];
                    this.level = this.stageRow + 4 * this.worldIndex;
                    this.initUnitState();
                    this.dialogOpen = false;
                    this.setState(12288);
                    this.setStateBits(1);
                    return;
                case 4:
                    this.vibrate(200L);
                    this.initWorld();
                    this.setPositions();
                    this.saveGame();
                    this.setState(32769);
                    this.setDirections(false);
                    break;
                case 5:
                    this.vibrate(200L);
                    this.releaseResources(3);
                    this.releaseResources(4);
                    this.releaseResources(mode);
                    this.storyPage = 0;
                    this.showHint(this.storySequence, 0);
                    this.setState(0x9000);
                    this.setDirections(false);
                    break;
                case 6:
                    this.vibrate(200L);
                    this.releaseResources(mode);
                    this.setState(0x8001);
                    this.setDirections(false);
                    break;
                case 7:
                    this.vibrate(200L);
                    this.openScreen(180);
                    this.setDirections(false);
                    break;
                case 8:
                    this.setStateBits(0);
                    this.openScreen(220);
                    this.resetKeys();
                    break;
                case 9:
                    this.clearSoftKeys();
                    this.setStateBits(3);
                    this.resetKeys();
                    break;
                case 10:
                    this.setStateBits(0);
                    this.openScreen(240);
                    this.resetKeys();
                    break;
                case 11:
                    this.clearSoftKeys();
                    this.setStateBits(1);
                    this.resetKeys();
                    break;
                case 12:
                    this.clearSoftKeys();
                    this.setStateBits(1);
                    this.openScreen(344);
                    this.resetKeys();
                    break;
                case 13:
                    this.vibrate(200L);
                    this.setPositions();
                    this.setState(32769);
                    this.setDirections(false);
                    break;
                case 14:
                    this.vibrate(200L);
                    this.openScreen(this.nextScreen);
                    this.setDirections(false);
                    break;
                default:
                    break;
            }
            // Each queued action runs once. Clearing the code means a later end of a transition
            // does nothing.
            this.nextState = -1;
        }
    }

    final void openDialog()
    {
        // This marks an intro as playing and restarts its page count. panelWidth starts at 12, below
        // the 141 that menu input waits for.
        this.dialogOpen = true;
        this.storyPage = 0;
        this.dialogLeaving = false;
        this.hiddenRows = 26;
        this.panelHeight = 12;
        this.panelWidth = 12;
        this.characterX = -64;
    }

    final void showHint(int sequence, int page)
    {
        // The string id is 400 when sequence is below 14 and 600 otherwise, plus (sequence mod 14)
        // times 10, plus the page. Example: sequence 21 at page 2 gives 600 + 70 + 2 = 672.
        // Pages must stay below 10, or they reach the ids of the next sequence.
        int idx = sequence < 14 ? 400 : 600;
        idx += sequence % 14 * 10 + page;
        String hintText = this.getString(idx);

        this.wrapText(hintText, 129, 8, true);
    }


	public final void drawScreen(Graphics g, int state) {
		int showTitle;
		if ((currentLayout[1]&0xff) != 6) {
			showTitle = 1;
		} else {
			showTitle = 0;
		}
		titleImage = null;
		if (showTitle!=0) {

			g.setColor( 0x6677AA );
			g.fillRect( 0, 0, 176, 220 );
			for (int i = 0; i< 2; i++ ) {
				g.drawImage( sprites[ 33 + i ], cloudX[ i ], cloudY[ i ], Graphics.TOP | Graphics.LEFT );
			}
			g.drawImage( sprites[ 0 ], 88, 110, Graphics.HCENTER|Graphics.VCENTER );
			drawWheel( g );
			g.setClip( 24, 127, 15, 9 );
			// The clip shows one 15 px frame of a strip, advancing every 3 steps of barStep; the
			// 7, 25 and 17 px clips below work the same way.
			g.drawImage( sprites[31], 24 - ( barStep / 3 ) * 15, 127, 20 );
			g.setClip( 27, 136, 7, 84 );
			for ( int i = 0; i < 4; i++) {
				g.drawImage( sprites[32], 27 - ( barStep / 3 ) * 7, 136 + i * 20, 20 );
			}
			
			if ( dialFrames==null ) {
				dialFrames = DataSource.loadBytes( 202 );
			}
			g.setClip( 126, 85, 25, 32 );
			g.drawImage( sprites[30], 126 - dialFrames[ swayPosition ] * 25, 85, Graphics.TOP|Graphics.LEFT );
			g.setClip( 0, 116, 17, 17 );
			g.drawImage( sprites[29], -animFrame * 17, 116, 20 );
			g.setClip( 0, 0, 176, 220 );

			 g.drawImage( sprites[26], 88, 6, Graphics.HCENTER | Graphics.TOP );

			for (int i = 0; i > -5; i--) {
				int imgId = i == 0 ? 28 : 27;
				g.drawImage( sprites[ imgId ], titleX + (i * 44), 80, 20 );
			}
			
			drawAnimatedTitle(g);

 			drawBorder( g );
		}
		if (showTitle == 0) {

			int height =0;
			int titleId = currentLayout[0];
			int itemNumber = currentLayout[2];
			int resultScreen = screenId == 292 || screenId == 320 ? 1 : 0;

			if (resultScreen==0) {
				inMenu = true;
				drawButtons( g, true, false );
				inMenu = false;
			}

			if (titleId >= 0) {
				wrapText( getString( titleId ), 132, 8, false );
				g.setColor( 0xBBBBBB );
				g.drawLine( 0, 4, 176, 4 );
				g.drawLine( 0, 4 + textLines.length * 12 + 1 + 2 + 2, 176, 4 + textLines.length * 12 + 1 + 2 + 2 );
				g.setColor( 0 );
				g.fillRect( 0, 5, 176, textLines.length * 12 + 2 + 2 );
				for (int i1 = 0; i1 < textLines.length; i1++)
				{
					drawText( g, textLines[ i1 ], 98, 88, 7 + i1 * 12, Graphics.HCENTER | Graphics.TOP );
				}
				height = 4 + textLines.length * 12 + 2 + 2 + 2 + 4;
			} else if ( sprites[26] != null && resultScreen == 0) {
				g.drawImage( sprites[26], 88, 2, Graphics.HCENTER | Graphics.TOP );
				height += sprites[26].getHeight() + 2 + 4;
			} else {
				height += 4;
			}
			// vertical middle of the area below the header
			int middleY = 216 + height;
			// With a 40 px header, middleY = (216 + 40) / 2 = 128.
			middleY >>= 1;

			// Twice the distance from header to middle, less 13 px per edge row: with a 40 px
			// header, (128 - 40 - 13) * 2 = 150.
			int listHeight = ( middleY - height - 13 ) << 1;
			if (resultScreen != 0) {
				listHeight >>= 1;
			}

			// visible height of the panel grows with menuFade above 128
			int openHeight;
			if (menuFade > 128) {
				openHeight = menuFade - 128;
			} else {
				openHeight = 0;
			}
			// menuFade 128..256 opens the panel from 0 to listHeight: menuFade 192 with listHeight 150
			// gives 150 * 64 >> 7 = 75.
			openHeight = (listHeight * openHeight) >> 7;
			// Leaves room for a border column on each side but never goes below 128; boxX centres
			// the panel on x = 88.
			int boxWidth = 165 - ( sprites[17].getWidth() << 1 );
			if (boxWidth < 128) {
				boxWidth = 128;
			}
			int boxX = 88 - ( boxWidth >> 1 );
			g.setClip( boxX - 3, middleY - ( openHeight >> 1 ) - 6, boxWidth + 6, openHeight + 13 );
			
			for (int y1 = middleY - ( openHeight >> 1 ) - 6; y1 < middleY + ( openHeight >> 1 ) + 6; y1 += sprites[42].getHeight()) {
				for (int x1 = boxX - 3; x1 < boxX + boxWidth + 3; x1 += sprites[42].getWidth()) {
					g.drawImage( sprites[42], x1, y1, Graphics.TOP | Graphics.LEFT );
				}
			}
			
			if (menuFade > 128) {
				int xPos = 0;
				int maxWidth = 0;
				int freshItems = 0;
				// Wrapped text is cached in menuItems and rebuilt only when the array is new or
				// the text id is negative, so menuItems must be set to null whenever currentLayout
				// changes.
				if ( menuItems == null ) {
					menuItems = new String[ itemNumber ][];
					freshItems = 1;
				}
				// the first pass wraps and measures the items, the second one draws them
				for (int pass = 0; pass < 2; pass++) {
					int scrollBar = 0;
					if (pass == 1) {
						int totalHeight = height;
						// Content that fits is centred; otherwise the selected item is scrolled to
						// middleY, or a negative rotation gives a free scroll offset.
						if (height <= openHeight) {
							height = middleY - ( totalHeight >> 1 );
						} else {
							if (selectedItem < 0) {
								xPos = ( openHeight >> 1 ) + ( ( -1 - selectedItem ) * openHeight >> 6 );
							}
							g.setColor(0xffffff);
							height = middleY - xPos;
							// Clamps scrolling at the top edge; while content remains above, a
							// small triangle marks it.
							if ( height >= middleY - ( openHeight >> 1 ) ) {
								height = middleY - ( openHeight >> 1 );
							} else if ( (totalHeight > listHeight) && (arrowBlink > 0)) {
								for ( int i = 0; i < 3; i++) {
									g.drawLine( boxX + 4 - i, ( ( middleY - ( openHeight >> 1 ) ) + 1 ) + i, ( boxX + 5 + i ), ( ( middleY - ( openHeight >> 1 ) ) + 1 ) + i );
								}
							}
							
							// Same clamp at the bottom edge; a negative rotation is also limited
							// so it cannot scroll past the last item.
							if ( height <= (middleY - totalHeight + ( openHeight >> 1 ))){
								height =  middleY - totalHeight + ( openHeight >> 1 );
								if ( selectedItem < 0 ) {  
									int limit = -2 - ( ( middleY - height - ( openHeight >> 1 ) ) << 6 ) / openHeight;
									if ( selectedItem < limit ) {
										selectedItem = limit;
									}
								}
							} else if ( totalHeight > listHeight && (arrowBlink > 0) ) {
								for (int i = 0; i < 3; i++) {
									g.drawLine( boxX + 4 - i, ( middleY + ( openHeight >> 1 ) ) - 1 - i, boxX + 5 + i, ( middleY + ( openHeight >> 1 ) ) - 1 - i );
								}
							}
							if ( totalHeight > listHeight ) {
								scrollBar = 1;
							}
						}
					} else {
						height = 0;
					}
					for (int item = 0, offset = 4; item < itemNumber; item++, offset += 4) {
						int iconId = currentLayout[ offset + 2 ];
						int iconWidth = iconId == -1 ? 0 : sprites[1].getWidth() + 4;
						int iconHeight = iconId == -1 ? 0 : sprites[1].getHeight();
						if (pass == 0) {
							int textId = currentLayout[ offset ];
							String text = "";
							if (textId < 0) {
								if ( textId != -3000 ) {
									if ( textId == -2000 ) {
										text = String.valueOf( timeBonus );
									} else if (textId <= -1000) {
										textId = -1000 - textId;
										// The score sits above the low 8 bits; for entry 0 the low
										// byte is shown as 100 minus it, as a percentage.
										int best = bestScores[ textId ];
										text = String.valueOf( best >> 8 );
										if (textId == 0) {
											text = new StringBuffer().append( text ).append( " (" ).append( 100-(best & 0xff) ).append( "%)" ).toString();
										}
									}
								}
							} else {
								text = getString(currentLayout[ offset ]);
								if (textId == 350) {
									text = replaceName( text, String.valueOf( scoreValue * ( 3-worldIndex ) ) );
								} else if (textId == 352) {
									text = replaceName( text, String.valueOf( playTime / 1000 ) );
								} else if (textId == 354) {
									text = replaceName( text, String.valueOf( roundScore ) );
								} else if (textId == 355) {
									text = replaceName( text, String.valueOf( quickMode ? bankedScore : totalScore ) );
								}  
							}
							if ( freshItems != 0 || textId < 0) {
								wrapText( text, boxWidth - iconWidth - 8, 8, false );
								menuItems[ item ] = textLines;
							}
						}
						int textHeight = menuItems[ item ].length * 12;
						int itemHeight = (textHeight > iconHeight) ? textHeight : iconHeight;
						if (selectedItem == item) {
							xPos = height + (itemHeight>>1);
						}
						if ( pass == 1 ) {
							for (int line = 0; line < menuItems[ item ].length; line++) {
								int lineY = height + ((itemHeight - textHeight) >> 1) + line * 12;
								// Only lines inside the open part of the panel, middleY plus or minus
								// openHeight/2, are drawn.
								if ( lineY < ( middleY + ( openHeight >> 1 ) ) && lineY > ( middleY - 12 - ( openHeight >> 1 ) ) ) {
									if ( iconId == -1 ) {
										drawText( g, menuItems[ item ][ line ], 98, 88 + ( iconWidth >> 1 ) + ( scrollBar != 0 ? 4 : 0 ), lineY, Graphics.HCENTER | Graphics.TOP );
									} else {
										drawText( g, menuItems[ item ][ line ], 98, 88 + ( scrollBar != 0 ? 8 : 4 ) - ( ( 8 + maxWidth - iconWidth ) >> 1 ), lineY, Graphics.TOP | Graphics.LEFT );
									}
								}
							}

							g.setClip( 0, middleY - ( openHeight >> 1 ), 176, openHeight );
							if ( iconId != -1 ) {
								int iconX = boxX + ( iconWidth >> 1 ) + 2 + (scrollBar != 0 ? 4 : 2);
								int iconY = height + ( itemHeight >> 1 );
								if ( selectedItem == item ) {
									g.drawImage( sprites[1], iconX, iconY, Graphics.VCENTER | Graphics.HCENTER );
								}
								 
								g.drawImage( sprites[ iconId ], iconX, iconY, Graphics.VCENTER | Graphics.HCENTER );

								if ( selectedItem >= 0 && isItemMarked( item ) ) {
									g.drawImage( sprites[16], iconX, iconY, Graphics.VCENTER | Graphics.HCENTER );
								}
							}
						} else if ( iconId != -1 ) {
							for (int line = 0; line < menuItems[ item ].length; line++) {
								int lineWidth;
								if ((lineWidth = menuItems[ item ][line].length()*8) > maxWidth) {
									maxWidth = lineWidth;
								}
							}
						}						 
						height += itemHeight;
					}

				}

			}
			
			g.setClip( 0, middleY - ( openHeight >> 1 ) - 6, 176, openHeight + 13 );
			for (int edgeY = middleY - ( openHeight >> 1 ) - 6; edgeY < middleY + ( openHeight >> 1 ) + 6; edgeY += sprites[17].getHeight()) {
				g.drawImage( sprites[17], boxX, edgeY, Graphics.TOP | Graphics.RIGHT );
				g.drawImage( sprites[17], boxX + boxWidth, edgeY, Graphics.TOP | Graphics.LEFT );
			}
			for (int side = 0; side < 2; side++) {
				int offsetY = middleY - 6 + ( ( openHeight + 13 ) >> 1 ) * ( -1 + ( side << 1 ) );
				g.setClip( 0, offsetY, 176, 13 );
				for (int segment = 0; segment < 5; segment++) {

					int rowDy = 0;
					if (segment == 4) {
						rowDy = side + 1;
					}
					// Edge segments slide in as menuFade rises to 128: (256 - grow)^2 >> 8 is 256 px
					// at menuFade 0, 64 px at menuFade 64 and 0 from 128 on.
					int grow = menuFade < 128 ? menuFade << 1 : 256;
					int edgeX = segment * 35 - ( ( 256 - grow ) * ( 256 - grow ) >> 8 );
					if (side != 0) {
						edgeX = 176 - edgeX;
					}
					// Anchor 20 is TOP|LEFT for the upper edge, 24 is TOP|RIGHT for the mirrored
					// lower edge.
					g.drawImage( sprites[41],  edgeX, offsetY - rowDy * 13, side == 0 ? 20 : 24);
				}

			}
		
		}
	}

	final void initWorld()
	{
		roundScore = 0;
		stageModes = DataSource.loadBytes(worldIndex == 0 ? 203 : 204);
		stageColumn = 1;
		stageRow = 0;
		for ( int row=0; row < 4; row++ )
			for ( int col=0; col < 3; col++ )
				stageStates[ row ][ col ] = (byte)( row==0 ? 1 : 0 );
	}

	final void setPositions()
	{
		pointX[ 0 ] = 90 + bgX;
		pointY[ 0 ] = 102 + bgY;
		pointX[ 1 ] = 246 + bgX;
		pointY[ 1 ] = 30 + bgY;
		buildStageIcons();
		dialogOpen = false;
	}

	final void buildStageIcons()
	{

		stageIcons = new int[4][3];
		for (int col= 0; col < 3; col++ )
			for (int row= 0; row < 4; row++ )
			{
				// Reads 12 entries row-major with 3 columns: negative ones become -1, row 3
				// becomes 4, the rest value + 1.
				int index = row*3 + col;
				if ( stageModes[ index ] > -1 )
				{
					if ( row == 3 )
						stageIcons[row][ col ] = 4;
					else
						stageIcons[row][ col ] = stageModes[ index ] + 1;
				}
				else
					stageIcons[row][col] = -1;
			}
	}

	final void resetBall()
	{
		ballHeading = 0;
		ballDX = 0;
		ballDY = -1 + ( DataSource.random( 2 ) << 1 );
		ballX = DataSource.random( 176 );
		// Starts the ball just off screen on the side it moves away from: ballDY = -1 gives 110 +
		// 122 = 232, below the 220 px screen; ballDY = 1 gives -12.
		ballY = 110 + ( -ballDY * 116 ) + ( -ballDY * 6 );
		ballFrame = 0;
		ballState = 0;
		ballStateTimer = 20 + DataSource.random( 10 );
	}

	public final void computeSinCos(int x)
	{
		while ( x > 180 ) x -= 360;
		while ( x < -180 ) x += 360;		
		// Converts degrees to radians scaled by 1024, since 143/8 = 17.875 is close to
		// 1024*pi/180; 90 degrees gives 12870 >> 3 = 1608.
		x = 143 * x >> 3;
		sinValue = 0;
		cosValue = 1024;
		int i = x;
		// Taylor series up to the ninth power: odd terms build sinValue as sine*1024, even terms
		// build cosValue as cosine*1024, and the sign flips after each odd term.
		for (int sgn = 1, n = 1; n < 10; n++) {
			if ((n & 1) == 1) {
				sinValue += sgn * i;
				sgn = -sgn;
			} else {
				cosValue += sgn * i;
			}
			// Each term is the previous one times x/(n+1), rescaled by 1024; with |x| at most 3216
			// the product stays well inside int range.
			i = (i * x / (n + 1)) >> 10;
		}
	}

	final void resetBat(int index)
	{
		batX[ index ] = 176 + DataSource.random( 300 );
		batY[ index ] = DataSource.random( 188 );
		batDx[ index ] = -4 - DataSource.random( 8 );
		batDy[ index ] = 1 + DataSource.random( 4 );
		batFrame[ index ] = DataSource.random( 7 );
	}

	final void randomizeOffsets()
	{
		markerX = -DataSource.random( 176 );
		markerY = DataSource.random( 33 );
	}

	final void generateBoard()
	{
		int size = 4;
		boardSize = size;
		badgeFrames = new byte[size][size];
		for ( int row=0; row < size; row++ )
			for ( int col=0; col < size; col++ )
				badgeFrames[row][col] = (byte)( -1 - col - row );
		board = new int[size][size];

		do
		{
			for ( int row=0; row < size; row++ )
			{
				for ( int col=0; col < size; col++ )
				{
					int usedFlags = 0;
					for ( int k=0; k < row; k++ ) usedFlags |= ( 1 << board[k][col] );
					for ( int k=0; k < col; k++ ) usedFlags |= ( 1 << board[row][k] ); 
					// A cell with odd row and odd column also excludes its upper-left diagonal
					// neighbour.
					if ((row & 1 ) == 1 && (col & 1 ) == 1) {
						usedFlags |= ( 1 << board[ row-1][ col-1 ] );
					}
					// Bits 1..4 stand for values 1..4, so 30 means every value is already taken by
					// this row, column or diagonal neighbour. Cells read here were always filled
					// earlier in the same attempt, so bit 0 never shows up.
					if(usedFlags != 30){
						int val;
						do{
							val = DataSource.random(4) + 1;							
						} while ( ( usedFlags & ( 1 << val ) ) != 0 );
						board[row][col] = val;
					}else{
						// no value left for this cell: abandon this attempt
						col = row = size;
					}							
				}
			}
		} while ( !isSolved() );

         int shape = quickMode ? level % 24 : DataSource.random( 3 ) + level * 3;
		mask = new int[size][size];

		byte[] data = DataSource.loadBytes( 217 );
		for (int col = 0; col < size; col++) {
			for (int row = 0; row < size; row++){
				// The table holds 24 shapes of 4 bytes per row, so shape must stay below 24; in
				// the story that holds while level is at most 7.
				mask[row][col] = data[(row*24+shape) * 4 + col];
			}
		}
		for ( int col=0; col < size; col++ )
			for ( int row=0; row < size; row++ )
				if ( mask[row][col] == 1 ) board[row][col] = 0;

		for ( int step=0; step < DataSource.random(3); step++ )
			rotateGrid();

		applyFlips( DataSource.random( 2 ), DataSource.random( 2 ));
	}


	final void rotateGrid()
	{
		saveGrid();
		for ( int row=0; row < boardSize; row++ )
		{
			for ( int col=0; col < boardSize; col++ )
			{
				// new(row, col) = old(n-1-col, row), a quarter turn clockwise; it reads from the
				// copy because board is overwritten in place.
				board[row][col] = ringCopy[ boardSize - 1 - col ][row];
				if ( mode == 2 )
				{
					// in mode 2 each tile also steps to the next one of its group
					switch ( board[row][col] )
					{
						case 0:
						case 1:
							board[row][col]++;
							if ( board[row][col] > 1 ) board[row][col] = 0;
							break;

						case 2:
						case 3:
						case 4:
						case 5:
							board[row][col]++;
							if ( board[row][col] > 5 ) board[row][col] = 2;
							break;

						case 7:
						case 8:
						case 9:
						case 10:
							board[row][col]++;
							if ( board[row][col] > 10 ) board[row][col] = 7;
							break;

						case 11:
						case 12:
						case 13:
						case 14:
							board[row][col]++;
							if ( board[row][col] > 14 ) board[row][col] = 11;
							break;
					}
				}
			}
		}
	}

	final void saveGrid()
	{
		if ( ringCopy==null || ringCopy.length != boardSize )
			ringCopy = new int[boardSize][boardSize];
		for ( int row=0; row < boardSize; row++ )
			for ( int col=0; col < boardSize; col++ )
				ringCopy[row][col] = board[row][col];
	}

	final void applyFlips(int flipH, int flipV)
	{
		if ( flipH == 1 )
		{
			// Each flip saves first, so a vertical flip after a horizontal one mirrors the already
			// flipped board.
			saveGrid();
			for ( int col = boardSize - 1; col >= 0; col-- )
			{
				for ( int row=0; row < boardSize; row++ )
				{
					board[row][col] = ringCopy[row][ boardSize - 1 - col];
				}
			}
		}
		if ( flipV == 1 )
		{
			saveGrid();
			for ( int col=0; col < boardSize; col++ )
			{
				for ( int row = boardSize - 1; row >= 0 ; row-- )
				{
					board[row][col] = ringCopy[ boardSize - 1 - row ][col];
				}
			}
		}
	}

	final void fillCross()
	{
		shiftX = new int[7][7];
		shiftY = new int[7][7];

		boardSize = 7;
		hasCenter = true;
		busy = true;
		centerOffset = -144;
		for ( int row=0; row < 7; row++ )
			for ( int col=0; col < 7; col++ )

				if ( row != 3 && col != 3 && (row < 2 || row > 4 || col < 2 || col > 4) )
					board[col][row] = -1;
				else
				{
					// Each tile packs two parts: value % 7, below symbolCount, and value / 7, in
					// 0..3. When moved is set, even-parity cells of the centre block keep their
					// previous value.
					if ( !moved || row < 2 || col < 2 || row > 4 || col > 4 || ( ( row + col ) & 1 ) == 1 )
						board[col][row] = (DataSource.random( symbolCount ) ) + ( DataSource.random(4) * 7 );
				}

		for ( int i=0; i < 2; i++ )
		{
			int x;
			int y;
			if ( DataSource.random( 2 ) == 0 )
			{
				x = 2 + ( DataSource.random(2) << 1 ); // 2 or 4
				y = 3;
			}
			else
			{
				x = 3;
				y = 2 + ( DataSource.random(2) << 1 );  // 2 or 4
			}
			// Copies one part of the centre tile into a cell two steps from it, so that cell
			// shares either its % 7 or its / 7 part with the centre; both passes may pick the same
			// cell.
			if ( DataSource.random( 2 ) == 0 )
				board[ y ][ x ] = ( board[ 3 ][ 3 ] % 7 ) + ( board[ y ][ x ] / 7 ) * 7;
			else
				board[ y ][ x ] = ( board[ y ][ x ] % 7 ) + ( board[ 3 ][ 3 ] / 7 ) * 7;
		}
		// Cells before the centre on row 3 get 1 and cells after it -1; shiftY does the same on
		// column 3, and the centre stays 0.
		shiftX[ 3 ][ 0 ] = 1;
		shiftX[ 3 ][ 1 ] = 1;
		shiftX[ 3 ][ 2 ] = 1;
		shiftX[ 3 ][ 4 ] = -1;
		shiftX[ 3 ][ 5 ] = -1;
		shiftX[ 3 ][ 6 ] = -1;
		shiftY[ 0 ][ 3 ] = 1;
		shiftY[ 1 ][ 3 ] = 1;
		shiftY[ 2 ][ 3 ] = 1;
		shiftY[ 4 ][ 3 ] = -1;
		shiftY[ 5 ][ 3 ] = -1;
		shiftY[ 6 ][ 3 ] = -1;
	}
	
	final void setDirections(boolean increment)
	{
		if ( arrowDX==null )
		{
			arrowDX = new int[4];
			arrowDY = new int[4];
		}
		arrowsReady = true;
		if ( increment )
		{
			arrowDir = 1;
			arrowStep = 0;
			// All four arrows start 245 px from the screen centre (88, 110) and move toward it:
			// 110 + 135, 355 - 110, 88 + 157 and 333 - 88.
			arrowX[ 0 ] = 88;
			arrowY[ 0 ] = -135 ;
			arrowDX[ 0 ] = 0;
			arrowDY[ 0 ] = 1;

			arrowX[ 1 ] = -157 ;
			arrowY[ 1 ] = 110;
			arrowDX[ 1 ] = 1;
			arrowDY[ 1 ] = 0;

			arrowX[ 2 ] = 88;
			arrowY[ 2 ] = 355 ;
			arrowDX[ 2 ] = 0;
			arrowDY[ 2 ] = -1;

			arrowX[ 3 ] = 333 ;
			arrowY[ 3 ] = 110;
			arrowDX[ 3 ] = -1;
			arrowDY[ 3 ] = 0;
		}
		else
		{
			// Keeps the current positions and sends the arrows out diagonally, counting arrowStep
			// down from 16.
			arrowDir = -1;
			arrowStep = 16;
			arrowDX[ 0 ] = -1;
			arrowDY[ 0 ] = -1;
			arrowDX[ 1 ] = -1;
			arrowDY[ 1 ] = 1;
			arrowDX[ 2 ] = 1;
			arrowDY[ 2 ] = 1;
			arrowDX[ 3 ] = 1;
			arrowDY[ 3 ] = -1;
		}
	}

	final void cycleCell()
	{
		// Cycles through 1..4, wrapping 4 back to 1.
		if ( ++board[cellY][cellX] > 4 )
			board[cellY][cellX] = 1;
	}

	final void checkBlocks()
	{
		//tile status
		int col, row;
		for ( col=0; col < 2; col++ )
		{

			for ( row=0; row < 2; row++ )
			{
				int k = -1;
				// Each 2x2 block of the 4x4 board reports 1 when complete and -1 otherwise, stored
				// in blockSlideStep[row * 2 + col].
				if ( isBlockComplete( col, row ) )
				{
					k = 1;
					if( hasTarget && (cursorCol >> 1) == col && (cursorRow >> 1) == row	)
					{	
						if ( isSolved() )
						{     									
							if ( layersLeft > -1 )
							{		
								layersLeft--;
								// The last layer, or any layer in a quick game, leads to state 5;
								// earlier layers lead to state 6 and count roundIndex.
								if (layersLeft <=0 || quickMode) {
									endFrame = 0;
									clearSoftKeys();
									setStateBits( 5 );
									resetKeys();
								} else {
									finishCounter = 0;
									clearSoftKeys();
									setStateBits( 6 );
									resetKeys();
									roundIndex++;
								}
								playSound( 1, 221 );
							}
						}
						else{
							playSound( 1, 225 );
						}
					}
				}
				if ( col==0 && row==0 )
					blockSlideStep[0] = k;
				else if ( col==1 && row==0 )
					blockSlideStep[1] = k;
				else if ( col==0 && row==1 )
					blockSlideStep[2] = k;
				else if ( col==1 && row==1 )
					blockSlideStep[3] = k;
			}
		}
	}


    /**
     * The 4x4 grid is solved when all four rows, columns and 2x2 blocks pass checkRegion.
     */
    final boolean isSolved() {
        for (int side = 0; side < 4; side++) {
            if (!isRowComplete(side)) return false;
        }
        for (int side = 0; side < 4; side++) {
            if (!isColumnComplete(side)) return false;
        }
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                if (!isBlockComplete(col, row)) return false;
            }
        }
        return true;
    }

    final boolean isRowComplete(int row) {
        return checkRegion(0, 3, row, row);
    }

    final boolean isColumnComplete(int col) {
        return checkRegion(col, col, 0, 3);
    }

    final boolean isBlockComplete(int col, int row) {
        // Blocks are 2x2. Block (1,0) covers columns 2-3 and rows 0-1.
        return checkRegion(col << 1, (col << 1) + 1, row << 1, (row << 1) + 1);
    }

    final boolean checkRegion(int minCol, int maxCol, int minRow, int maxRow) {
        int mask = 0;
        for (int col = minCol; col <= maxCol; col++) {
            for (int row = minRow; row <= maxRow; row++) {
                mask |= 1 << board[row][col];
            }
        }
        // 0x1e is bits 1 to 4, so a region passes only when it holds 1, 2, 3 and 4. An empty 0
        // sets bit 0, and a repeat leaves a bit unset.
        return mask == 0x1e;
    }

    final void trySlide(int slideDirX, int slideDirY) {
        int center = board[3][3];
        int target = board[3 + slideDirY][3 + slideDirX];
        // 99 marks a wildcard piece that matches anything
        if (center != 99 && target != 99 && center % 7 != target % 7 && center / 7 != target / 7) {
            // Frame 4 is the empty look. Segments 0..timeSegments are lit, so the redraw after the
            // decrement empties the topmost lit one. At -1 none are left and the puzzle is lost.
            drawTimeSegment(timeSegments + 1, 4);
            timeSegments--;
            drawTimeSegment(timeSegments + 1, 4);
            if (timeSegments < 0) {
                setStateBits(4);
                resetKeys();
                playSound(1, 222);
            }
            return;
        }
        busy = true;
        this.dirX = slideDirX;
        this.dirY = slideDirY;
        centerOffset = 0;
        arrowBlink = 0;
        if (center == 99) {
            spawnParticles(99, -1);
        } else {
            spawnParticles(center, target);
        }
        // The centre empties to -1, and the three cells on each arm get an offset back toward it.
        // A zero direction component only writes 0 into the centre entry.
        board[3][3] = -1;
        for (int step = 1; step < 4; step++) {
            shiftX[3][3 + step * slideDirX] = -slideDirX;
        }
        for (int step = 1; step < 4; step++) {
            shiftY[3 + step * slideDirY][3] = -slideDirY;
        }
    }

    final void spawnParticles(int symbol, int other) {
        // symbol / 7 picks one of four meters, so non-wildcard symbols must stay below 28.
        int meter = symbol / 7;
        if (symbol == 99) {
            meter = 99;
        }
        // Particles come in groups of eight. particleIndex steps 0, 8, 16, 24 and wraps, so a
        // fifth call reuses the oldest group. A full meter spawns none.
        for (int index = particleIndex; index < particleIndex + 8; index++) {
            if (meter == 99 || meters[meter] < 100) {
                particleActive[index] = true;
                particleRadius[index] = 0;
                particleX[index] = 88;
                particleY[index] = 134;
                particleStep[index] = 32;
                if (meter == 99) {
                    particleColor[index] = DataSource.random(4);
                    // Wildcard particles get a random colour and a target equal to their start, so
                    // they do not travel.
                    particleTargetX[index] = particleX[index];
                    particleTargetY[index] = particleY[index];
                } else {
                    particleColor[index] = meter;
                    particleTargetX[index] = meterX[meter];
                    particleTargetY[index] = meterY[meter];
                }
            }
        }
        if (meter != 99 && meters[meter] < 100) {
            // A match adds 10, and two identical pieces add 20. Meters stop at 100, and the puzzle
            // is won only when all four are full.
            meters[meter] += 10;
            if (symbol == other) {
                meters[meter] += 10;
            }
            if (meters[meter] >= 100) {
                meters[meter] = 100;
                int fullMeters = 4;
                for (int m = 0; m < 4; m++) {
                    if (meters[m] < 100) {
                        fullMeters--;
                    }
                }
                if (fullMeters >= 4) {
                    recordWin();
                    setStateBits(5);
                    resetKeys();
                    playSound(1, 221);
                } else {
                    playSound(1, 219);
                }
            }
        }
        particleIndex += 8;
        if (particleIndex >= 32) {
            particleIndex = 0;
        }
    }

    final void drawTimeSegment(int segment, int frame) {
        if (segment >= 0 && segment <= 27) {
            // Segments run 0 to 27. Offsets are subtracted from 220 so the bar grows upward. The
            // 9x8 clip shows one frame of a horizontal strip, with frame n starting n*9 pixels in.
            // Anchor 20 is TOP|LEFT.
            int x = 88 + segmentX[mode][segment];
            int y = 220 - segmentY[mode][segment];
            bufferGraphics.setClip(x, y, 9, 8);
            bufferGraphics.drawImage(sprites[59 + mode], x - frame * 9, y, 20);
        }
    }

    /** Rotates the eight cells around the centre of the board by one step. */
    final void rotateRing() {
        // ringCopy keeps the old 3x3 so no cell reads an overwritten value. Each edge cell takes
        // its neighbour's value clockwise: left-middle moves to top-left, top-left to top-middle,
        // and so on. The centre is untouched.
        ringCopy = new int[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                ringCopy[row][col] = board[2 + row][2 + col];
            }
        }
        board[2][2] = ringCopy[1][0];
        board[2][3] = ringCopy[0][0];
        board[2][4] = ringCopy[0][1];
        board[3][4] = ringCopy[0][2];
        board[4][4] = ringCopy[1][2];
        board[4][3] = ringCopy[2][2];
        board[4][2] = ringCopy[2][1];
        board[3][2] = ringCopy[2][0];
    }

    /** Starts a reshuffle when no neighbour of the centre piece matches it. */
    final void checkForMoves() {
        int center = board[3][3];
        int found = 0;
        for (int col = 2; col < 5; col++) {
            for (int row = 2; row < 5; row++) {
                if (col != 3 || row != 3) {
                    int cell = board[row][col];
                    // Same match rule as trySlide. A wildcard among the eight neighbours or in the
                    // centre always counts as a move.
                    if ((center % 7 == cell % 7 || center / 7 == cell / 7) && (col != 3 || row != 3) || cell == 99 || center == 99) {
                        found = 1;
                        // Setting both counters to 99 leaves both loops at the first match.
                        row = 99;
                        col = 99;
                    }
                }
            }
        }
        if (found == 0) {
            // With no move left, every arm cell is pushed outward: left and up by -1, right and
            // down by +1.
            busy = true;
            hasCenter = true;
            moved = true;
            sleepMs(500L);
            centerOffset = 0;
            shiftX[3][0] = -1;
            shiftX[3][1] = -1;
            shiftX[3][2] = -1;
            shiftX[3][4] = 1;
            shiftX[3][5] = 1;
            shiftX[3][6] = 1;
            shiftY[0][3] = -1;
            shiftY[1][3] = -1;
            shiftY[2][3] = -1;
            shiftY[4][3] = 1;
            shiftY[5][3] = 1;
            shiftY[6][3] = 1;
        }
    }

    final void recordWin() {
        endFrame = 0;
    }

    final void goToPage(int sequence, int page) {
        storySequence = sequence;
        storyPage = page;
    }

    // The flier over the laser board starts again off screen.
    final void resetLaserState() {
        randomizeOffsets();
        markerFrame = 0;
    }

    final void completeStage() {
        mapRevealStep = 0;
        mapDelay = 30;
        stageStates[stageRow][stageColumn] = 2;
        // Raised before scoring, so each cleared stage is worth 5 more than the last.
        scoreValue += 5;
        recordBestScore(totalScore, scoreValue, 0);
        lastStageColumn = stageColumn;
        // Row 3 holds one stage, in column 1. Clearing it moves to row 4, which ends the world.
        if (++stageRow == 3) {
            if (stageModes[10] == 9) {
                // Filled only while the slot holds 9. Adding 1 or 2 before % 3 always gives a
                // value different from stageModes[6 + stageColumn]; from 2 it gives 0 or 1.
                stageModes[10] = (byte) ((stageModes[6 + stageColumn] + 1 + DataSource.random(2)) % 3);
            }
            stageColumn = 1;
        }
        if (stageRow > 3) {
            // Computed before worldIndex++, so world 1 leads to screen 27.
            storySequence = worldIndex * 14 + 13;
            goToPage(storySequence, 0);
            worldIndex++;
            nextState = 5;
            return;
        }
        // Only a stage still at 0 is opened; one already at 2 stays cleared.
        if (stageStates[stageRow][stageColumn] == 0) {
            stageStates[stageRow][stageColumn] = 1;
        }
        nextState = 6;
        saveGame();
    }

    final void loadLaserBoard(int index) {
        boardSize = 8;
        board = new int[8][8];
        byte[] cells = DataSource.decode(DataSource.loadData(201)[index]);
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Level data is row-major, eight cells per row.
                board[row][col] = cells[row * 8 + col];
            }
        }
        int swapRow = 0;
        int swapCol = 0;
        // move eight random pieces onto random empty (16) cells
        for (int n = 0; n < 8; n++) {
            int srcRow;
            int srcCol;
            // Sources are codes below 7 and destinations code 16. Each loop spins until one is
            // found, so the board needs at least one of each. Moves keep the counts, so this holds
            // for all eight moves.
            do {
                srcRow = DataSource.random(8);
                srcCol = DataSource.random(8);
            } while (board[srcRow][srcCol] >= 7);
            int dstRow;
            int dstCol;
            do {
                dstRow = DataSource.random(8);
                dstCol = DataSource.random(8);
            } while (board[dstRow][dstCol] != 16);
            board[dstRow][dstCol] = board[srcRow][srcCol];
            board[srcRow][srcCol] = 16;
        }
        // random(3) is drawn again at every test of the condition, not once, so the shuffle
        // counts are not equally likely.
        for (int n = 0; n < DataSource.random(3); n++) {
            rotateGrid();
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 15:
                        // Fixed only after the random moves, which may already have moved a
                        // portal, since 6 is below 7.
                        locked[row][col] = true;
                        break;
                    case 17:
                        cellFrames[row][col] = DataSource.random(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    final void traceBeams() {
        pendingEmitters = new int[8][8];
        if (targetsHit != null) {
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    // Previous hits are kept so traceBeam can tell a newly lit target, which shows
                    // message 220, from one that stayed lit. targetsHitBefore must be allocated
                    // before this runs.
                    targetsHitBefore[row][col] = targetsHit[row][col];
                }
            }
        }
        targetsHit = new boolean[8][8];
        beamSegments = new int[8][8];
        int portals = 0;
        portalX = new int[2];
        portalY = new int[2];
        targetsLeft = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 6:
                        // Only two portal slots exist, so the board may hold at most two 6 cells.
                        portalX[portals] = col;
                        portalY[portals] = row;
                        portals++;
                        break;
                    case 15:
                        targetsLeft++;
                        break;
                    default:
                        break;
                }
            }
        }
        emitterQueued = false;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                switch (board[row][col]) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        traceBeam(board[row][col], col, row);
                        break;
                    default:
                        break;
                }
            }
        }
        // emitters reached by a beam fire in turn until none is left
        while (emitterQueued) {
            // Cleared before each pass. traceBeam sets it again whenever a relay queues an
            // emitter.
            emitterQueued = false;
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    switch (pendingEmitters[row][col]) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            traceBeam(pendingEmitters[row][col], col, row);
                            // Clearing the cell lets a later pass queue this relay again.
                            pendingEmitters[row][col] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    final void traceBeam(int emitter, int x, int y) {
        int newTarget = 0;
        // 7 fires up, 8 right, 9 down, 10 left. The emitter cell's leaving side is marked before
        // the first step.
        this.beamDx = 0;
        this.beamDy = 0;
        switch (emitter) {
            case 7:
                this.beamDy = -1;
                break;
            case 8:
                this.beamDx = 1;
                break;
            case 9:
                this.beamDy = 1;
                break;
            case 10:
                this.beamDx = -1;
                break;
            default:
                break;
        }
        markBeam(-1, x, y, this.beamDx, this.beamDy);
        int cellX = x + this.beamDx;
        int cellY = y + this.beamDy;
        // 64 steps cover every cell once, and step = 99 ends the loop early. The first cell is
        // read before any bounds check, so an emitter must not face the board edge.
        for (int step = 0; step < 64; step++) {
            int stopped = 0;
            int blocked = 0;
            int prevX = cellX;
            int prevY = cellY;
            int prevDx = this.beamDx;
            int prevDy = this.beamDy;
            switch (board[cellY][cellX]) {
                // Mirror 0 turns up to right and right to up. Mirror 1 turns up to left and right
                // to down.
                case 0:
                    if (this.beamDy != 0) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx != 0) {
                        turnBeam(false);
                    }
                    break;
                case 1:
                    if (this.beamDy != 0) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx != 0) {
                        turnBeam(true);
                    }
                    break;
                case 2:
                    // Relays 2 to 5 accept one incoming direction. The beam turns clockwise and
                    // goes on, and an emitter facing the opposite way is queued on the same cell.
                    // Example: 2 takes an upward beam, sends it right and queues 10, which fires
                    // left. Any other direction is blocked.
                    if (this.beamDy == -1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(10, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 3:
                    if (this.beamDx == 1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(7, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 4:
                    if (this.beamDy == 1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(8, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 5:
                    if (this.beamDx == -1) {
                        turnBeam(true);
                        emitterQueued = queueEmitter(9, cellX, cellY);
                        break;
                    }
                    blocked = 1;
                    break;
                case 6:
                    // portal: continue from the other portal
                    for (int portal = 0; portal < 2; portal++) {
                        if (cellX == portalX[portal] && cellY == portalY[portal]) {
                            // With heldTile 6 the beam still moves to the other portal but stops
                            // there.
                            if (heldTile == 6) {
                                stopped = 1;
                            }
                            if (portal == 0) {
                                cellX = portalX[1];
                                cellY = portalY[1];
                            } else {
                                cellX = portalX[0];
                                cellY = portalY[0];
                            }
                            // portal = 3 ends the loop; otherwise the jumped-to portal would match
                            // the next pass and send the beam back.
                            portal = 3;
                        }
                    }
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    blocked = 1;
                    break;
                // Corners join two sides and stop beams from the others: 11 top and left, 12 top
                // and right, 13 bottom and right, 14 bottom and left.
                case 11:
                    if (this.beamDy == 1) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx == 1) {
                        turnBeam(false);
                        break;
                    }
                    stopped = 1;
                    break;
                case 12:
                    if (this.beamDy == 1) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx == -1) {
                        turnBeam(true);
                        break;
                    }
                    stopped = 1;
                    break;
                case 13:
                    if (this.beamDy == -1) {
                        turnBeam(true);
                        break;
                    }
                    if (this.beamDx == -1) {
                        turnBeam(false);
                        break;
                    }
                    stopped = 1;
                    break;
                case 14:
                    if (this.beamDy == -1) {
                        turnBeam(false);
                        break;
                    }
                    if (this.beamDx == 1) {
                        turnBeam(true);
                        break;
                    }
                    stopped = 1;
                    break;
                case 15:
                    if (!targetsHit[cellY][cellX]) {
                        targetsHit[cellY][cellX] = true;
                        targetsLeft--;
                        if (!targetsHitBefore[cellY][cellX]) {
                            newTarget = 1;
                        }
                    }
                    // A target absorbs the beam. With zero direction the loop re-reads this cell
                    // until step 64, and the targetsHit check keeps it from being counted twice.
                    this.beamDy = 0;
                    this.beamDx = 0;
                    break;
                case 17:
                    stopped = 1;
                    break;
                default:
                    break;
            }
            if (stopped != 0 || blocked != 0) {
                this.beamDy = 0;
                this.beamDx = 0;
                step = 99;
            }
            // Stopped cells get no marks. A blocked cell already has its direction cleared, so
            // only its entry side, at prevX and prevY, is marked.
            if (stopped == 0 || blocked != 0) {
                markBeam(1, prevX, prevY, prevDx, prevDy);
                markBeam(-1, cellX, cellY, this.beamDx, this.beamDy);
            }
            cellX += this.beamDx;
            cellY += this.beamDy;
            if (cellX < 0 || cellY < 0 || cellX >= 8 || cellY >= 8) {
                step = 99;
            }
        }
        // targetsLeft is shared by every beam in one traceBeams pass, so whichever beam lights the
        // last target ends the puzzle.
        if (targetsLeft <= 0) {
            recordWin();
            setStateBits(5);
            resetKeys();
            playSound(1, 221);
            return;
        }
        if (newTarget != 0) {
            playSound(1, 220);
        }
    }

    final void turnBeam(boolean clockwise) {
        int dx = this.beamDx;
        int dy = this.beamDy;
        this.beamDy = 0;
        this.beamDx = 0;
        if (clockwise) {
            // Clockwise on screen, where y grows downward: (dx,dy) becomes (-dy,dx), so up (0,-1)
            // becomes right (1,0). The other way gives (dy,-dx).
            this.beamDx = -dy;
            this.beamDy = dx;
            return;
        }
        this.beamDx = dy;
        this.beamDy = -dx;
    }

    final boolean queueEmitter(int emitter, int x, int y) {
        // A cell keeps the first emitter queued for it until it fires; later requests return
        // false.
        if (pendingEmitters[y][x] == 0) {
            pendingEmitters[y][x] = emitter;
            return true;
        }
        return false;
    }

    /** Sets the bit for the beam side entering (-1) or leaving (1) a cell. */
    final void markBeam(int side, int x, int y, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        // Precedence makes this (5 + 3*side*(dx-dy)) >> |dy|. With side -1 it gives the side the
        // direction points to: up 1, right 2, down 4, left 8. Side 1 gives the opposite side.
        // Example: dy 1, side -1 gives (5+3)>>1 = 4.
        int bit = 5 + 3 * side * (dx - dy) >> Math.abs(dy);
        // The bit is added only when not yet set, so the sum acts as a bitwise OR when beams cross
        // a cell.
        if ((beamSegments[y][x] & bit) == 0) {
            beamSegments[y][x] += bit;
        }
    }

    final void drawWheel(Graphics graphics) {
        // The +1 keeps spacing at least 1, so the loop advances and % spacing never divides by
        // zero. Example: width 40 gives 1627200 / 85910 = 18, so 19 degrees.
        int spacing = 40680 * sprites[17].getWidth() / 85910 + 1;
        for (int deg = 70; deg < 200; deg += spacing) {
            computeSinCos((deg + angle % spacing) % 360);
            drawWheelItem(graphics, -1, false);
        }
        for (int offset = -2; offset <= 2; offset++) {
            // Adding the item count currentLayout[2] keeps the index non-negative. Example: 5 items,
            // index 0, offset -2 gives 3.
            int item = (selectedItem + offset + currentLayout[2]) % currentLayout[2];
            int image = currentLayout[4 + item * 4 + 2];
            // Items sit 40 degrees apart around 135, shifted by rotateStep in rotateDirection.
            computeSinCos(offset * 40 + rotateStep * rotateDirection + 135);
            drawWheelItem(graphics, image, isItemMarked(item));
        }
    }

    final boolean isItemMarked(int item) {
        boolean marked = false;
        // Items are four ints each from currentLayout[4]: +0 is compared with 326 here, +2 is the
        // sprite and +3 the flags.
        if (screenId == 136) {
            marked = currentLayout[4 + item * 4 + 0] == 326;
        } else {
            int flags;
            if ((flags = currentLayout[4 + item * 4 + 3]) == 1073741828) {
                marked = tutorialSeen[0] && tutorialSeen[1] && tutorialSeen[2];
            } else if ((flags & 0x4000000) != 0) {
                // Bits 8 to 15 of the flags hold the key, so 0x04000300 reads key 3. The item is
                // marked when that value is 0.
                marked = host.getValue((flags & 0xff00) >> 8) == 0;
            }
        }
        return marked;
    }

    final void drawWheelItem(Graphics graphics, int image, boolean marked) {
        // sinValue and cosValue use 1024 as one, so sinValue 1024 puts x at 175 - 123 = 52. Anchor
        // 3 centres the image on that point.
        int x = 175 - (123 * sinValue >> 10);
        int y = 219 + (119 * cosValue >> 10);
        if (image == -1) {
            graphics.drawImage(sprites[17], x, y, 3);
            return;
        }
        graphics.drawImage(sprites[1], x, y, 3);
        graphics.drawImage(sprites[image], x, y, 3);
        if (marked) {
            graphics.drawImage(sprites[16], x, y, 3);
        }
    }

    final void resetCloud(int index) {
        cloudX[index] = 88 + DataSource.random(88);
        cloudY[index] = DataSource.random(36);
    }

    final void resetFaller(int index) {
        moverX[index] = DataSource.random(176);
        moverY[index] = -DataSource.random(880);
        moverFrame[index] = 0;
        moverType[index] = DataSource.random(2);
    }

    public final void startPuzzle() {
        spawnTimer = 20;
        lossCounter = 0;
        endFrame = 0;
        timeBonus = 0;
        cursorCol = 0;
        cursorRow = 0;
        switch (mode) {
            case 0:
                // 32 particle slots, four groups of eight for spawnParticles.
                particleX = new int[32];
                particleY = new int[32];
                particleFrame = new int[32];
                particleStep = new int[32];
                particleColor = new int[32];
                particleRadius = new int[32];
                particleTargetX = new int[32];
                particleTargetY = new int[32];
                particleActive = new boolean[32];
                meters = new int[4];
                glowFrames = new int[4];
                glowFrames[0] = -32;
                glowFrames[1] = -32;
                glowFrames[2] = -32;
                glowFrames[3] = -32;
                moverX = new int[2];
                moverY = new int[2];
                moverFrame = new int[2];
                moverType = new int[2];
                for (int i = 0; i < 2; i++) {
                    resetFaller(i);
                }
                ringAngle = 0;
                ringDirection = 0;
                arrowBlink = 5;
                moved = false;
                if (quickMode) {
                    // Precedence gives 2 + ((level + levelBase) >> 2), so level 5 with levelBase
                    // 3 gives 4. The result is capped at 7 below.
                    symbolCount = 2 + (level + levelBase >> 2);
                } else {
                    symbolCount = symbolsPerLevel[level];
                }
                if (symbolCount > 7) {
                    symbolCount = 7;
                }
                board = new int[7][7];
                fillCross();
                break;
            case 1:
                generateBoard();
                revealedTiles = new boolean[4][4];
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 4; row++) {
                        // Cells that are non-zero after generation become givens.
                        if (board[row][col] > 0) {
                            revealedTiles[row][col] = true;
                        }
                    }
                }
                hasTarget = false;
                cellY = -1;
                cellX = -1;
                blockSide = new int[4];
                blockSide[0] = -1;
                blockSide[1] = 1;
                blockSide[2] = -1;
                blockSide[3] = 1;
                blockSlide = new int[4];
                for (int i = 0; i < 4; i++) {
                    blockSlide[i] = 7;
                }
                blockSlideStep = new int[4];
                checkBlocks();
                break;
            case 2:
                heldTile = 16;
                resetLaserState();
                transitionStep = 0;
                int boardIndex = level;
                if (!quickMode) {
                    int firstBoard = 0;
                    for (int l = 0; l < level; l++) {
                        // Boards are stored level after level, and firstBoard sums the counts of
                        // earlier levels. With counts 3 and 4, level 1 picks from 3 to 6.
                        firstBoard += boardsPerLevel[l];
                    }
                    boardIndex = firstBoard + DataSource.random(boardsPerLevel[level]);
                }
                // A board that comes out of the scramble solved is set up again.
                do {
                    cellFrames = new int[8][8];
                    locked = new boolean[8][8];
                    loadLaserBoard(boardIndex);
                    // Allocated before traceBeams, which copies any earlier targetsHit into it.
                    targetsHitBefore = new boolean[8][8];
                    traceBeams();
                } while (targetsLeft == 0);
                break;
            default:
                break;
        }
        flashPhase = 0;
        if (quickMode) {
            int total = 0;
            int penalty = 0;
            switch (mode) {
                case 0:
                    total = 95;
                    penalty = (level + levelBase >> 1) * 4;
                    break;
                case 1:
                    total = 85;
                    penalty = (level + levelBase) * 5 >> 1;
                    break;
                case 2:
                    total = 75;
                    penalty = (level + levelBase >> 1) * 5 >> 1;
                    break;
                default:
                    break;
            }
            // The bar has 28 segments. Example: total 95 gives 95*33/28 = 111 per segment.
            segmentTimer = segmentTime = total * 33 / 28;
            // timeSegments is the index of the top lit segment. Type 0, level 4, levelBase 2: penalty
            // 12 and (83*33)/111 = 24, so 25 segments are lit.
            timeSegments = (total - penalty) * 33 / segmentTimer;
        } else {
            segmentTimer = segmentTime = levelTimes[mode][7] * 33 / 28;
            if (mode != 1) {
                timeSegments = levelTimes[mode][level] * 33 / segmentTimer;
            }
        }
        dialogOpen = false;
        // All 28 segments are drawn empty with frame 4, then 0..timeSegments are lit with frame 0.
        // A negative timeSegments lights none.
        for (int i = 0; i <= 27; i++) {
            drawTimeSegment(i, 4);
        }
        for (int i = 0; i <= timeSegments; i++) {
            drawTimeSegment(i, 0);
        }
    }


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
                characterIndex = "JAZLR".indexOf(s.charAt(0)) - 1;
                if(characterIndex == -1) {
                    pagedText = true;
                    maxWidth = 140;
                    linesPerPage = 13;
                }
                prefixLength = 2;
            }
            // In states 13 and 27 this branch runs on every call, so paged mode set just above is
            // cleared again.
            if(characterIndex > -1 && !speakerShown || storySequence == 13 || storySequence == 27) {
                speakerShown = true;
                if(!dialogOpen) {
                    openDialog();
                }
                if(pagedText) {
                    pagedText = false;
                    snowEnabled = false;
                    storyPage = 1;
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
                        lineIndex++;
                    }
                }

                if(page == textPage) {
                    lineCount = pageLines;
                }
                lineIndex += pageLines;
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
                    g.drawImage(sprites[99], 88, y - 8, 3);
                }
                if(textPage < lastTextPage) {
                    g.drawImage(sprites[100], 88, y + lineCount * 12 + 8, 3);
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
            sprites[slot] = null;
        }
    }

    final void releaseResources(int group) {
        switch(group) {
            // Groups 0 to 2 also drop the background image and its buffer Graphics.
            case 0:
                background = null;
                bufferGraphics = null;
                sprites[59] = null;
                clearImages(62, 75);
                break;
            case 1:
                background = null;
                bufferGraphics = null;
                sprites[60] = null;
                clearImages(76, 89);
                break;
            case 2:
                background = null;
                bufferGraphics = null;
                sprites[61] = null;
                clearImages(90, 96);
                break;
            case 3:
                sprites[26] = null;
                sprites[3] = null;
                sprites[4] = null;
                sprites[5] = null;
                sprites[6] = null;
                sprites[14] = null;
                sprites[13] = null;
                sprites[12] = null;
                sprites[10] = null;
                sprites[7] = null;
                sprites[11] = null;
                clearImages(18, 34);
                break;
            case 4:
                mapBuffer = null;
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
        byte data[] = DataSource.loadBytes(resource);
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
                setLoadProgress(30 + 25 * slot + (glyphIndex * 25) / glyphCount);
            }
        }

    }

    final void loadImage(int slot, int resource) throws IOException {
        // Slots 35 and 98 load fonts 0 and 1 into fontGlyphs, not into images.
        if(slot == 35 || slot == 98) {
            loadFont(slot != 35 ? 1 : 0, resource);
        } else {
            // Other images load only once; a slot must be cleared before it can be reloaded.
            if(sprites[slot] == null) {
                sprites[slot] = DataSource.loadImage(resource);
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
            out.writeByte(languageIndex);
            out.writeByte(worldIndex);
            out.writeByte(stageColumn);
            out.writeByte(stageRow);
            out.writeByte(lastStageColumn);
            out.writeInt(bgX);
            out.writeInt(bgY);
            out.writeInt(totalScore);
            out.writeInt(roundScore);
            out.writeInt(playTime);
            out.writeInt(scoreValue);
            out.writeByte(mapActive ? 1 : 0);
            for(int world = 0; world < 4; world++) {
                for(int stage = 0; stage < 3; stage++) {
                    out.writeByte(stageDialogRead[world][stage] ? 1 : 0);
                    out.writeByte(stageStates[world][stage]);
                }
            }
            for(int slot = 0; slot < 4; slot++) {
                out.writeInt(bestScores[slot]);
            }
            for(int slot = 0; slot < tutorialSeen.length; slot++) {
                out.writeByte(tutorialSeen[slot] ? 1 : 0);
            }
            if(stageModes != null) {
                // The length takes one byte and loadGame reads it signed, so only lengths up to
                // 127 read back.
                out.writeByte(stageModes.length);
                for(int slot = 0; slot < stageModes.length; slot++) {
                    out.writeByte(stageModes[slot]);
                }
            } else {
                out.writeByte(0);
            }
        }
        catch(Exception exception) {
        }
        host.writeRecord(0, stream.toByteArray(), true);
    }

    public final void exitGame() {
        shutdown();
    }

    public final void loadGame() {
        byte[] data = host.readRecord(0);
        // The arrays are replaced before reading, so a missing or rejected record leaves them all
        // false or zero.
        stageDialogRead = new boolean[4][3];
        stageStates = new byte[4][3];
        tutorialSeen = new boolean[3];
        pointX = new int[2];
        pointY = new int[2];
        int loaded = 0;
        if(data != null) {
            try {
                DataInputStream in;
                if((in = new DataInputStream(new ByteArrayInputStream(data))).readByte() == 11) {
                    languageIndex = in.readByte();
                    worldIndex = in.readByte();
                    stageColumn = in.readByte();
                    stageRow = in.readByte();
                    lastStageColumn = in.readByte();
                    bgX = in.readInt();
                    bgY = in.readInt();
                    totalScore = in.readInt();
                    roundScore = in.readInt();
                    playTime = in.readInt();
                    scoreValue = in.readInt();
                    mapActive = in.readByte() == 1;
                    for(int world = 0; world < 4; world++) {
                        for(int stage = 0; stage < 3; stage++) {
                            stageDialogRead[world][stage] = in.readByte() == 1;
                            stageStates[world][stage] = in.readByte();
                        }
                    }
                    for(int slot = 0; slot < 4; slot++) {
                        bestScores[slot] = in.readInt();
                    }
                    for(int slot = 0; slot < tutorialSeen.length; slot++) {
                        tutorialSeen[slot] = in.readByte() == 1;
                    }
                    byte extraLength;
                    // With a zero length, stageModes keeps whatever it held before.
                    if((extraLength = in.readByte()) != 0) {
                        stageModes = new byte[extraLength];
                        for(int slot = 0; slot < extraLength; slot++) {
                            stageModes[slot] = in.readByte();
                        }
                    }
                    loaded = 1;
                }
            }
            catch(Exception exception) {
            }
        }
        // If reading fails partway, fields read before the failure keep their new values;
        // resetSaveData resets only worldIndex, bestScores and tutorialSeen.
        if(loaded == 0) {
            resetSaveData();
            // -1 is the value used when no save was loaded.
            languageIndex = -1;
        }
    }

    public final void resetSaveData() {
        worldIndex = -1;
        for(int slot = 0; slot < 4; slot++) {
            bestScores[slot] = 100;
        }

        tutorialSeen = new boolean[3];
    }

    public final void recordBestScore(int rank, int time, int slot) {
        int value;
        // Rank fills the high bits, and within a rank a shorter time scores higher: rank 2 with
        // time 30 gives 512 + 70 = 582. The default of 100 is beaten by any rank above 0 with a
        // time under 100.
        if ((value = (rank << 8) + (100 - time)) > bestScores[slot]) bestScores[slot] = value;
    }

    public final void requestPause() {
        pauseRequested = true;
    }

    final void initLevel() {
        stepIndex = 0;
        levelData = DataSource.loadInts(207);
        snowEnabled = true;
        // Records 0–5, 6–11, 12, 13–14 and 15–23 belong to the different states and sub-states.
        int first = 0;
        // Cases that do not set maxSteps or entityCount keep the previous values.
        switch (storySequence) {
            case 0:
                first = 0;
                entityCount = 6;
                maxSteps = 80;
                break;
            case 13:
                switch (storyPage) {
                    case 0:
                    case 8:
                        first = 6;
                        entityCount = 6;
                        maxSteps = 80;
                        break;
                    case 4:
                        first = 12;
                        entityCount = 1;
                        maxSteps = 80;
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
                maxSteps = 180;
                first = 15;
                entityCount = 9;
                break;
            case 27:
                switch (storyPage) {
                    case 0:
                    case 7:
                        first = 6;
                        entityCount = 6;
                        maxSteps = 80;
                        break;
                    case 4:
                        first = 12;
                        entityCount = 1;
                        maxSteps = 80;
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
        entityKinds = new int[entityCount];
        entityFrameCount = new int[entityCount];
        entityFrameLen = new int[entityCount];
        entityX = new int[entityCount];
        entityTargetX = new int[entityCount];
        entityStartY = new int[entityCount];
        entityTargetY = new int[entityCount];
        entityCentered = new int[entityCount];
        entityColumns = new int[entityCount];
        entityRows = new int[entityCount];
        entityDrawMode = new int[entityCount];
        entityAnim = new int[entityCount];
        for(int e = 0; e < entityCount; e++) {
            // Each entity takes 11 consecutive ints: sprite, frame count, frame length, x, target
            // x, start y, target y, centred, columns, rows and draw mode. entityAnim starts at 0.
            entityKinds[e] = levelData[(e + first) * 11];
            entityFrameCount[e] = levelData[1 + (e + first) * 11];
            entityFrameLen[e] = levelData[2 + (e + first) * 11];
            entityX[e] = levelData[3 + (e + first) * 11];
            entityTargetX[e] = levelData[4 + (e + first) * 11];
            entityStartY[e] = levelData[5 + (e + first) * 11];
            entityTargetY[e] = levelData[6 + (e + first) * 11];
            entityCentered[e] = levelData[7 + (e + first) * 11];
            entityColumns[e] = levelData[8 + (e + first) * 11];
            entityRows[e] = levelData[9 + (e + first) * 11];
            entityDrawMode[e] = levelData[10 + (e + first) * 11];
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
                g.drawImage(sprites[144 + snowFlakeType[i]], snowX[i] >> 1, snowY[i] >> 1, 3);
            }

        }
    }

    final void collectGarbage() {
        System.gc();
    }

    /** Builds an indexed-colour PNG with an uncompressed zlib stream. */
    public static final byte[] encodePng(int width, int height, int bitDepth, byte pixels[], byte palette[], boolean transparent) {
        // The three templates are read on the first call and reused afterwards.
        if(pngHeader == null) {
            pngHeader = DataSource.loadBytes(214);
            pngEnd = DataSource.loadBytes(215);
            pngTransparency = DataSource.loadBytes(216);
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

    public GameScreen(DataSource host) throws IOException {
        // Passing false keeps key events delivered to the key callbacks as well as to
        // getKeyStates.
        super(false);

        int[] masks = {
            8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216
        };
        this.pendingSoftKey = -1;
        this.paused = false;
        // bestScores is allocated here, because loadGame and resetSaveData write into it without
        // allocating it.
        this.bestScores = new int[4];
        this.pendingAction = -1;
        this.boardsPerLevel = new byte[] {
            3, 5, 3, 4, 4, 5, 3, 3
        };

        loadScreen(host);
        // the game starts at its loading phase
        setState(4096);
    }


    /**
     * One game tick. The first switch animates the current mode, then the second advances the
     * phase held in the low 12 bits of state.
     */
    final void updatePuzzle(long ticks, int state, long heldKeys, long pressedKeys) {
        switch (mode) {
            case 0: {

                flashFrame += 1;
                // Cycles 0..5, showing each of 3 frames for two ticks.
                if ((flashFrame >> 1) >= 3) {
                    flashFrame = 0;
                }

                for (int i = 0; i < 2; i++) {
                    moverFrame[i] += 1;
                    if (moverFrame[i] >> 1 >= 3) {
                        moverFrame[i] = 0;
                    }
                    moverY[i] += 8;
                    if (moverY[i] > 220) {
                        resetFaller(i);
                    }
                }

                if (sideCount < 5) {
                    sideCount++;
                }

                waveFrame += 1;
                // Cycles 0..11, showing each of 4 frames for three ticks.
                if (waveFrame / 3 >= 4) {
                    waveFrame = 0;
                }

                for (int i = 0; i < 4; i++) {
                    // Ageing starts only once completion reaches 100 and stops at 12, where 12 >>
                    // 2 is 3.
                    if ((meters[i] >= 100) && ((glowFrames[i] >> 2) < 3)) {
                        glowFrames[i] = glowFrames[i] + 1;
                    }
                }

                if (ringTurning) {
                    ringAngle += ringDirection * 15;
                    // With ringDirection at 1 or -1 the offset reaches 45 or -45 on the third tick. Only
                    // then is the centre rotated.
                    if (ringAngle >= 45 || ringAngle <= -45) {
                        ringTurning = false;
                        ringAngle = 0;
                        rotateRing();
                    }
                }

                if (this.busy && (this.hasCenter || (!this.arrowsReady && this.stateUnchanged && (((state & 0xFFF) == 3) || ((state & 0xFFF) == 4) || ((state & 0xFFF) == 5))))) {
                    if (this.hasCenter) {
                        if (this.moved) {
                            this.centerOffset += 1 + ((144 - this.centerOffset) >> 5);
                            if (this.centerOffset >= 144) {
                                this.hasCenter = false;
                                this.busy = false;
                            }
                        } else {
                            this.centerOffset += 1 + ((0 - this.centerOffset) >> 4);
                            if (this.centerOffset >= 0) {
                                this.hasCenter = false;
                                this.busy = false;
                            }
                        }
                    } else {
                        // Eases centerOffset up to 36. From below, a step never passes 36, so the
                        // equality test is reached: 0, 19, 28, 33, 35, 36.
                        this.centerOffset += 1 + ((36 - this.centerOffset) >> 1);
                        if (this.centerOffset == 36) {
                            this.busy = false;
                        }
                    }

                    if (!this.busy) {
                        if (this.moved) {
                            this.fillCross();
                            this.moved = false;
                        } else {
                            this.centerOffset = 36;
                            this.busy = false;
                            this.shiftX = new int[7][7];
                            this.shiftY = new int[7][7];
                            int tile = DataSource.random(4) * 7 + DataSource.random(this.symbolCount);
                            if (DataSource.random(70) == 0) {
                                tile = 99;
                            }

                            // Shift the centre row or column one cell toward the middle, starting
                            // at the centre so each cell is read before it is overwritten. Only
                            // one of dirX and dirY is non-zero, and a zero direction makes its
                            // line copy board[3][3] onto itself, so both lines can run every step.
                            for (int step = 0; step < 3; ++step) {
                                this.board[3][3 + step * this.dirX] = this.board[3][3 + (step + 1) * this.dirX];
                                this.board[3 + step * this.dirY][3] = this.board[3 + (step + 1) * this.dirY][3];
                            }

                            if (this.dirX != 0) {
                                this.board[3][3 + 3 * this.dirX] = tile;
                            } else if (this.dirY != 0) {
                                this.board[3 + 3 * this.dirY][3] = tile;
                            }

                            // Clearing the direction means the next shift needs a new one.
                            this.dirY = 0;
                            this.dirX = 0;
                            this.checkForMoves();
                        }
                    }
                }

                for (int i = 0; i < 32; i++) {
                    if (particleActive[i]) {
                        particleFrame[i]++;
                        if (particleFrame[i] > 3) {
                            particleFrame[i] = 0;
                        }
                        // While particleStep is positive the particle sits on a circle around (88, 110).
                        // particleRadius grows by a halving step, so 16 adds
                        // 16 + 8 + 4 + 2 + 1 = 31 in total. sinValue and cosValue are read as
                        // values scaled by 1024.
                        if (particleStep[i] > 0) {
                            computeSinCos((45 * i));
                            particleX[i] = 88 - (particleRadius[i] * sinValue >> 10);
                            particleY[i] = 110 + (particleRadius[i] * cosValue >> 10);
                            particleRadius[i] += particleStep[i];
                            particleStep[i] = particleStep[i] >> 1;
                        } else {
                            // Closes a quarter of the remaining distance per tick. The shift
                            // rounds down, so a marker short of its target by 1 to 3 pixels stops
                            // there, while one past it by up to 3 pixels still moves the last
                            // pixel.
                            int dx = (particleTargetX[i] - particleX[i]) >> 2;
                            int dy = (particleTargetY[i] - particleY[i]) >> 2;
                            if (dx == 0 && dy == 0) {
                                particleActive[i] = false;
                            } else {
                                particleX[i] += dx;
                                particleY[i] += dy;
                            }
                        }
                    }

                }

                break;
            }
            case 1: {

                for (int i = 0; i < 4; i++) {
                    batX[i] += batDx[i] - 4 + DataSource.random(8);
                    batY[i] += batDy[i] - 4 + DataSource.random(8);
                    batFrame[i] += 1;
                    if (batFrame[i] / 3 >= 7) {
                        batFrame[i] = 0;
                    }
                    if (batX[i] < -32) {
                        resetBat(i);
                    }
                }

                if (sparkleShown) {
                    sparkleFrame += 1;
                    if (sparkleFrame > 7) {
                        sparkleShown = false;
                        sparkleDelay = 20 + DataSource.random(20);
                    }
                } else {
                    sparkleDelay--;
                    if (sparkleDelay == 0) {
                        sparkleShown = true;
                        int i;
                        int j;
                        // Picks random cells until it finds a non-zero one. At least one of
                        // board[0..3][0..3] must be non-zero, or this never ends. Cells are 27
                        // pixels apart from (37, 80).
                        do {
                            i = DataSource.random(4);
                            j = DataSource.random(4);
                        } while (this.board[j][i] == 0);
                        this.sparkleX = 37 + i * 27;
                        this.sparkleY = 80 + j * 27;
                        sparkleFrame = 0;
                    }
                }

                if (hasTarget && !arrowsReady && stateUnchanged && ((state & 0xfff) == 3)) {
                    hoverFrame++;
                    if (hoverFrame >= 6) {
                        cycleCell();
                        checkBlocks();
                        hasTarget = false;
                        cellY = -1;
                        // -1 marks that no cell is targeted.
                        cellX = -1;
                    }
                }

                for (int i = 0; i < layersLeft; i++) {
                    int half = starFrames[i] / 2;
                    if (half < 4) {
                        starFrames[i]++;
                    } else {
                        // Once a counter reaches 8 it keeps being re-rolled to 8 or 10, so the
                        // effect flickers between those frames and never returns to 0.
                        starFrames[i] = (4 + DataSource.random(2)) * 2;
                    }
                }

                for (int i = 0; i < 4; i++) {
                    // A move that would leave 0..7 zeroes the velocity, so the button stops
                    // instead of being clamped.
                    if ((blockSlide[i] + blockSlideStep[i] > 7) || (blockSlide[i] + blockSlideStep[i] < 0)) {
                        blockSlideStep[i] = 0;
                    } else {
                        blockSlide[i] += blockSlideStep[i];
                    }
                }

                if ((state & 0xfff) == 6 || (state & 0xfff) == 5) {
                    for (int i = 0; i < 4; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            // Stops at 6, where 6 >> 1 is 3, so the byte never overflows.
                            if (this.badgeFrames[j][i] >> 1 < 3) {
                                this.badgeFrames[j][i]++;
                            }
                        }
                    }
                }

                this.ballFrame++;
                // ballState indexes frameDelays, so it must stay a valid index.
                if (this.ballFrame > frameDelays[this.ballState]) {
                    this.ballFrame = 0;
                }

                switch (this.ballState) {
                    case 0: {
                        this.ballStateTimer--;
                        if (this.ballStateTimer < 0) {
                            this.ballStateTimer = 10 + DataSource.random(10);
                            this.ballDX = -1 + DataSource.random(3);
                            this.ballDY = -1 + DataSource.random(3);
                            if (DataSource.random(2) == 0) {
                                this.ballState = 1;
                                this.ballHeading = 2;
                                // The round is reset only when the ball is outside 0..176 by
                                // 0..220 at the moment it switches state.
                                if (this.ballX < 0 || this.ballX > 176 || this.ballY < 0 || this.ballY > 220) {
                                    this.resetBall();
                                }
                            }
                        } else {
                            this.ballX += this.ballDX * 3 + (-2 + DataSource.random(5));
                            this.ballY += this.ballDY * 3 + (-2 + DataSource.random(5));
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.ballX += this.ballDX + (-1 + DataSource.random(3));
                        this.ballY -= DataSource.random(2);
                        if (this.ballHeading == 2) {
                            this.ballY -= 1;
                        }
                        if (--this.ballStateTimer < 0) {
                            if (DataSource.random(4) == 0) {
                                this.ballState = 0;
                                this.ballHeading = 0;
                                this.ballStateTimer = 40 + DataSource.random(30);
                            } else {
                                if (DataSource.random(5) == 0) {
                                    this.ballDX = 0;
                                    this.ballDY = 0;
                                } else {
                                    // Random walk of ballHeading kept in 0..4, which maps to
                                    // ballDX -1, -1, 0, 1, 1.
                                    this.ballHeading += -1 + DataSource.random(3);
                                    if (this.ballHeading < 0) {
                                        this.ballHeading = 0;
                                    } else if (this.ballHeading > 4) {
                                        this.ballHeading = 4;
                                    }
                                    switch (this.ballHeading) {
                                        case 0:
                                            this.ballDX = -1;
                                            break;
                                        case 1:
                                            this.ballDX = -1;
                                            break;
                                        case 2:
                                            this.ballDX = 0;
                                            break;
                                        case 3:
                                            this.ballDX = 1;
                                            break;
                                        case 4:
                                            this.ballDX = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.ballStateTimer = 5 + DataSource.random(10);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
            break;

            case 2: {

                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (locked[j][i]) {
                            this.cellFrames[j][i]++;
                            // A locked cell animates through 0..15. It is unlocked at wrap-around
                            // only if its board value is below 6, so higher values keep animating.
                            if (this.cellFrames[j][i] >> 2 > 3) {
                                this.cellFrames[j][i] = 0;
                                if (board[j][i] < 6) {
                                    locked[j][i] = false;
                                }
                            }
                        }
                    }
                }

                int row = DataSource.random(8);
                int col = DataSource.random(8);
                // Locks at most one random cell per tick, and only a cell whose board value is
                // below 6.
                if ((this.board[row][col] < 6) && !this.locked[row][col]) {
                    this.locked[row][col] = true;
                    this.cellFrames[row][col] = 0;
                }

                // transitionStep stops at 40.
                if ((state & 0xfff) == 5 && this.transitionStep >> 1 < 20) {
                    this.transitionStep++;
                }

                markerFrame++;
                if (markerFrame >> 2 > 7) {
                    markerFrame = 0;
                }

                markerX++;
                // markerX >> 1 first passes 176 when markerX reaches 354.
                if ((markerX >> 1) > 176) {
                    randomizeOffsets();
                }

            }
            break;

            default:
                break;
        }

        // The low 12 bits of state pick the phase. updateDialog also reads the high bits.
        switch (state & 0xfff) {
            case 1: {
                if (!this.arrowsReady) {
                    this.spawnTimer--;
                    // spawnTimer only counts down, so once it goes below 0 every later tick takes
                    // this branch. statsY then moves by a shrinking step and leaves state 1
                    // only when it lands on exactly 0.
                    if (this.spawnTimer < 0) {
                        if (this.statsY != 0) {
                            this.statsY += this.bounceStep;
                            this.bounceStep--;
                        } else {
                            this.setStateBits(3);
                            this.resetKeys();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.updateDialog(state);
                return;
            }
            case 3: {
                if (!this.arrowsReady) {
                    // Each time the timer runs out, one tick is taken from timeSegments and a
                    // four-frame flash is drawn on the tile just removed (timeSegments + 1).
                    if (--this.segmentTimer < 0) {
                        this.segmentTimer = this.segmentTime;
                        this.timeSegments--;
                        this.flashPhase = 1;
                    }
                    if (this.flashPhase > 0) {
                        this.drawTimeSegment(this.timeSegments + 1, this.flashPhase);
                        if (++this.flashPhase > 4) {
                            this.flashPhase = 0;
                            // State 4 is entered only after the flash of the last tile ends, not
                            // when timeSegments first goes negative.
                            if (this.timeSegments < 0) {
                                this.setStateBits(4);
                                this.resetKeys();
                                this.playSound(1, 222);
                                return;
                            }
                        }
                    }
                }
            }
            break;
            case 6: {

                this.finishCounter++;
                if (this.finishCounter > 50) {
                    this.startPuzzle();
                    this.clearSoftKeys();
                    this.setStateBits(3);
                    this.resetKeys();
                }
            }
            break;
            case 4: {

                this.lossCounter++;
                if (this.lossCounter == 100) {
                    if (quickMode) {
                        // Starting at 49 means the next tick in case 7 reaches endFrame 50 at
                        // once and runs its one-time branch.
                        this.endFrame = 49;
                        this.clearSoftKeys();
                        this.setStateBits(7);
                        this.resetKeys();
                        break;
                    } else {
                        this.nextState = 6;
                        this.setDirections(true);
                    }
                }
            }
            break;
            case 5:
            case 7: {
                this.endFrame++;

                if (this.endFrame >= 50) {
                    // 50 is hit on exactly one tick, so the vibration and screen change happen
                    // once. Every later tick goes to handleEvent.
                    if (this.endFrame == 50) {
                        this.vibrate(400L);
                        this.openScreen(((state & 0xfff) == 5 ? 292 : 320));
                    } else {
                        this.handleEvent(ticks, state, heldKeys, pressedKeys);
                        // In state 5 with menuFade 256, one remaining tick is turned into 100 points
                        // per frame. timeSegments 4 pays 500 over 5 frames. The current phase is read,
                        // since handleEvent may have started the next puzzle.
                        if (this.menuFade == 256 && (this.phase & 0xfff) == 5 && this.timeSegments >= 0) {
                            this.drawTimeSegment(this.timeSegments, 4);
                            this.timeBonus += 100;
                            this.timeSegments--;
                            if (this.timeSegments < 0) {
                                if (this.quickMode) {
                                    this.bankedScore += this.timeBonus;
                                    this.recordBestScore(this.bankedScore, 0, this.mode + 1);
                                    this.saveGame();
                                    break;
                                } else {
                                    this.totalScore += this.timeBonus;
                                    this.roundScore += this.timeBonus;
                                }
                            }
                        }
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    // Replaces the first occurrence of target in text with replacement.
    public static final String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        // When target ends the text, nothing follows it to append. Only the first match is
        // replaced: replaceFirst("%N and %N", "%N", "Bo") gives "Bo and %N".
        if (index != (text.length() - target.length())) {
            result = new StringBuffer().append(result).append(text.substring((index + target.length()))).toString();
        }
        return result;
    }

    // Fills the "%N" placeholder in text with value.
    public static final String replaceName(String text, String value) {
        return replaceFirst(text, "%N", value);
    }

    final void updateDialog(int state) {

        if (!this.dialogOpen) {
            return;
        }

        if (!dialogLeaving) {
            if (characterX != 17) {
                // Eases characterX up to 17. From below, each step lands on 17 at the latest, never
                // past it.
                characterX += ((17 - characterX) >> 3) + 1;
            } else if (hiddenRows > 0) {
                hiddenRows--;
            } else if (panelWidth != 141) {
                // The loop stops on panelWidth alone, so panelHeight ends wherever it is when panelWidth
                // reaches 141.
                panelWidth += ((141 - panelWidth) >> 2) + 1;
                panelHeight += ((72 - panelHeight) >> 2) + 1;
            }
        } else {
            if (hiddenRows != 13) {
                hiddenRows++;
            } else if ((state & 0xf000) == 12288) {
                characterX -= 8;
                if (characterX < -64) {
                    setStateBits(3);
                    resetKeys();
                    // Clearing dialogOpen stops further updates until it is set again.
                    dialogOpen = false;
                }

            }
        }
    }
}
