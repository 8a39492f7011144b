import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener, CommandListener {

	int phase;
	private Graphics graphics;
	public int level;
	int flowState;
	protected long elapsedMillis;
	boolean paused;
	long lastTickTime;
	public int coins;
	public Image backBuffer;
	int internalState;
	InputStream[] gameSounds;
	int soundId;
	int soundLoop;
	int maxFrame;
	public int[] currentLayout;
	public int bonus;
	public int rotation;
	public int score;
	public int mode;
	int smoothRotation;
	int cursorPosition;
	int menuPage;
	int difficulty;
	public Image[] sprites;
	int actualItem;
	int energy;
	int cooldown;
	int animFrame;
	int barStep;
	int digitIndex;
	byte[] digitData;
	boolean inMenu;
	int[] buttonX;
	int[] buttonY;
	int currentSlot;
	int cursorRow;
	int bgX;
	int bgY;
	int[] pointX;
	int[] pointY;
	int activePointer;
	byte[][] cellGrid;
	byte[] extraData;
	int[][] lookupTable;
	int comboScore;
	boolean dirty;
	String[] helpLines;
	boolean hardMode;
	int combo2;
	int bonusCount;
	int baseX;
	int baseY;
	int roundScore;
	int scrollTimer;
	int bankedScore;
	int[] bestScores;
	int deathFrame;
	int finishCounter;
	int[][] board;
	int[][] mask;
	int[][] rotated;
	int boardSize;
	int cursorCol;
	int cursorRow2;
	int cursorActive;
	public int[] arrowX;
	public int[] arrowY;
	int[] arrowDX;
	int[] arrowDY;
	public boolean arrowsReady;
	int arrowStep;
	int arrowDir;
	boolean busy;
	boolean moved;
	boolean hasCenter;
	int centerOffset;
	int[][] horizGrid;
	int[][] newTilesB;
	int bgLayer;
	byte[][] cardCounts;
	int cellX;
	int cellY;
	boolean hasTarget;
	int[] buttonVel;
	int[] batX;
	int[] batY;
	int[] batDx;
	int[] batDy;
	int[] batFrame;
	int ballX;
	int ballY;
	int ballDX;
	int ballDY;
	int ballTimer;
	int bounceCount2;
	int cursorTimer;
	int cursorState;
	int bannerX;
	int bannerY;
	public int cameraX;
	String[][] menuItems;
	public int gravity;
	public int cosValue;

	public final void drawScreen(Graphics g, int ip11) {
		int showTitle;
		if ((currentLayout[1]&0xff) != 6) {
			showTitle = 1;
		} else {
			showTitle = 0;
		}
		backBuffer = null;
		if (showTitle!=0) {

			g.setColor( 0x6677AA );
			g.fillRect( 0, 0, 176, 220 );
			for (int i = 0; i< 2; i++ ) {
				g.drawImage( sprites[ 33 + i ], buttonX[ i ], buttonY[ i ], Graphics.TOP | Graphics.LEFT );
			}
			g.drawImage( sprites[ 0 ], 88, 110, Graphics.HCENTER|Graphics.VCENTER );
			paintSpinner( g );
			g.setClip( 24, 127, 15, 9 );
			// The clip shows one 15 px frame of a strip, advancing every 3 steps of barStep; the
			// 7, 25 and 17 px clips below work the same way.
			g.drawImage( sprites[31], 24 - ( barStep / 3 ) * 15, 127, 20 );
			g.setClip( 27, 136, 7, 84 );
			for ( int i = 0; i < 4; i++) {
				g.drawImage( sprites[32], 27 - ( barStep / 3 ) * 7, 136 + i * 20, 20 );
			}
			
			if ( digitData==null ) {
				digitData = GameUtil.loadBytes( 202 );
			}
			g.setClip( 126, 85, 25, 32 );
			g.drawImage( sprites[30], 126 - digitData[ digitIndex ] * 25, 85, Graphics.TOP|Graphics.LEFT );
			g.setClip( 0, 116, 17, 17 );
			g.drawImage( sprites[29], -animFrame * 17, 116, 20 );
			g.setClip( 0, 0, 176, 220 );

			 g.drawImage( sprites[26], 88, 6, Graphics.HCENTER | Graphics.TOP );

			for (int i = 0; i > -5; i--) {
				int imgId = i == 0 ? 28 : 27;
				g.drawImage( sprites[ imgId ], cooldown + (i * 44), 80, 20 );
			}
			
			drawAnimatedTitle(g);

 			drawBorder( g );
		}
		if (showTitle == 0) {

			int height =0;
			int layout0 = currentLayout[0];
			int itemNumber = currentLayout[2];
			int showBuffer = bonus == 0x124 || bonus == 0x140 ? 1 : 0;

			if (showBuffer==0) {
				inMenu = true;
				drawButtons( g, true, false );
				inMenu = false;
			}

			if (layout0 >= 0) {
				wrapText( getString( layout0 ), 132, 8, false );
				g.setColor( 0xBBBBBB );
				g.drawLine( 0, 4, 176, 4 );
				g.drawLine( 0, 4 + helpLines.length * 12 + 1 + 2 + 2, 176, 4 + helpLines.length * 12 + 1 + 2 + 2 );
				g.setColor( 0 );
				g.fillRect( 0, 5, 176, helpLines.length * 12 + 2 + 2 );
				for (int i1 = 0; i1 < helpLines.length; i1++)
				{
					drawText( g, helpLines[ i1 ], 98, 88, 7 + i1 * 12, Graphics.HCENTER | Graphics.TOP );
				}
				height = 4 + helpLines.length * 12 + 2 + 2 + 2 + 4;
			} else if ( sprites[26] != null && showBuffer == 0) {
				g.drawImage( sprites[26], 88, 2, Graphics.HCENTER | Graphics.TOP );
				height += sprites[26].getHeight() + 2 + 4;
			} else {
				height += 4;
			}
			// vertical middle of the area below the header
			int mh = 216 + height;
			// With a 40 px header, mh = (216 + 40) / 2 = 128.
			mh >>= 1;

			// Twice the distance from header to middle, less 13 px per edge row: with a 40 px
			// header, (128 - 40 - 13) * 2 = 150.
			int lh = ( mh - height - 13 ) << 1;
			if (showBuffer != 0) {
				lh >>= 1;
			}

			// visible height of the panel grows with energy above 128
			int address;
			if (energy > 128) {
				address = energy - 128;
			} else {
				address = 0;
			}
			// Energy 128..256 opens the panel from 0 to lh: energy 192 with lh 150 gives 150 * 64
			// >> 7 = 75.
			address = (lh * address) >> 7;
			// Leaves room for a border column on each side but never goes below 128; toX centres
			// the panel on x = 88.
			int rectRoad = 165 - ( sprites[17].getWidth() << 1 );
			if (rectRoad < 128) {
				rectRoad = 128;
			}
			int toX = 88 - ( rectRoad >> 1 );
			g.setClip( toX - 3, mh - ( address >> 1 ) - 6, rectRoad + 6, address + 13 );
			
			for (int y1 = mh - ( address >> 1 ) - 6; y1 < mh + ( address >> 1 ) + 6; y1 += sprites[42].getHeight()) {
				for (int x1 = toX - 3; x1 < toX + rectRoad + 3; x1 += sprites[42].getWidth()) {
					g.drawImage( sprites[42], x1, y1, Graphics.TOP | Graphics.LEFT );
				}
			}
			
			if (energy > 128) {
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
						// mh, or a negative rotation gives a free scroll offset.
						if (height <= address) {
							height = mh - ( totalHeight >> 1 );
						} else {
							if (rotation < 0) {
								xPos = ( address >> 1 ) + ( ( -1 - rotation ) * address >> 6 );
							}
							g.setColor(0xffffff);
							height = mh - xPos;
							// Clamps scrolling at the top edge; while content remains above, a
							// small triangle marks it.
							if ( height >= mh - ( address >> 1 ) ) {
								height = mh - ( address >> 1 );
							} else if ( (totalHeight > lh) && (cursorActive > 0)) {
								for ( int i = 0; i < 3; i++) {
									g.drawLine( toX + 4 - i, ( ( mh - ( address >> 1 ) ) + 1 ) + i, ( toX + 5 + i ), ( ( mh - ( address >> 1 ) ) + 1 ) + i );
								}
							}
							
							// Same clamp at the bottom edge; a negative rotation is also limited
							// so it cannot scroll past the last item.
							if ( height <= (mh - totalHeight + ( address >> 1 ))){
								height =  mh - totalHeight + ( address >> 1 );
								if ( rotation < 0 ) {  
									int limit = -2 - ( ( mh - height - ( address >> 1 ) ) << 6 ) / address;
									if ( rotation < limit ) {
										rotation = limit;
									}
								}
							} else if ( totalHeight > lh && (cursorActive > 0) ) {
								for (int i = 0; i < 3; i++) {
									g.drawLine( toX + 4 - i, ( mh + ( address >> 1 ) ) - 1 - i, toX + 5 + i, ( mh + ( address >> 1 ) ) - 1 - i );
								}
							}
							if ( totalHeight > lh ) {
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
										text = String.valueOf( comboScore );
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
									text = replaceName( text, String.valueOf( baseY * ( 3-activePointer ) ) );
								} else if (textId == 352) {
									text = replaceName( text, String.valueOf( scrollTimer / 1000 ) );
								} else if (textId == 354) {
									text = replaceName( text, String.valueOf( roundScore ) );
								} else if (textId == 355) {
									text = replaceName( text, String.valueOf( hardMode ? bankedScore : baseX ) );
								}  
							}
							if ( freshItems != 0 || textId < 0) {
								wrapText( text, rectRoad - iconWidth - 8, 8, false );
								menuItems[ item ] = helpLines;
							}
						}
						int textHeight = menuItems[ item ].length * 12;
						int itemHeight = (textHeight > iconHeight) ? textHeight : iconHeight;
						if (rotation == item) {
							xPos = height + (itemHeight>>1);
						}
						if ( pass == 1 ) {
							for (int line = 0; line < menuItems[ item ].length; line++) {
								int lineY = height + ((itemHeight - textHeight) >> 1) + line * 12;
								// Only lines inside the open part of the panel, mh plus or minus
								// address/2, are drawn.
								if ( lineY < ( mh + ( address >> 1 ) ) && lineY > ( mh - 12 - ( address >> 1 ) ) ) {
									if ( iconId == -1 ) {
										drawText( g, menuItems[ item ][ line ], 98, 88 + ( iconWidth >> 1 ) + ( scrollBar != 0 ? 4 : 0 ), lineY, Graphics.HCENTER | Graphics.TOP );
									} else {
										drawText( g, menuItems[ item ][ line ], 98, 88 + ( scrollBar != 0 ? 8 : 4 ) - ( ( 8 + maxWidth - iconWidth ) >> 1 ), lineY, Graphics.TOP | Graphics.LEFT );
									}
								}
							}

							g.setClip( 0, mh - ( address >> 1 ), 176, address );
							if ( iconId != -1 ) {
								int iconX = toX + ( iconWidth >> 1 ) + 2 + (scrollBar != 0 ? 4 : 2);
								int iconY = height + ( itemHeight >> 1 );
								if ( rotation == item ) {
									g.drawImage( sprites[1], iconX, iconY, Graphics.VCENTER | Graphics.HCENTER );
								}
								 
								g.drawImage( sprites[ iconId ], iconX, iconY, Graphics.VCENTER | Graphics.HCENTER );

								if ( rotation >= 0 && isMarkerCleared( item ) ) {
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
			
			g.setClip( 0, mh - ( address >> 1 ) - 6, 176, address + 13 );
			for (int di = mh - ( address >> 1 ) - 6; di < mh + ( address >> 1 ) + 6; di += sprites[17].getHeight()) {
				g.drawImage( sprites[17], toX, di, Graphics.TOP | Graphics.RIGHT );
				g.drawImage( sprites[17], toX + rectRoad, di, Graphics.TOP | Graphics.LEFT );
			}
			for (int side = 0; side < 2; side++) {
				int offsetY = mh - 6 + ( ( address + 13 ) >> 1 ) * ( -1 + ( side << 1 ) );
				g.setClip( 0, offsetY, 176, 13 );
				for (int segment = 0; segment < 5; segment++) {

					int rowDy = 0;
					if (segment == 4) {
						rowDy = side + 1;
					}
					// Edge segments slide in as energy rises to 128: (256 - grow)^2 >> 8 is 256 px
					// at energy 0, 64 px at energy 64 and 0 from 128 on.
					int grow = energy < 128 ? energy << 1 : 256;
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

	final void initState()
	{
		roundScore = 0;
		extraData = GameUtil.loadBytes(activePointer == 0 ? 203 : 204);
		currentSlot = 1;
		cursorRow = 0;
		for ( int row=0; row < 4; row++ )
			for ( int col=0; col < 3; col++ )
				cellGrid[ row ][ col ] = (byte)( row==0 ? 1 : 0 );
	}

	final void setPositions()
	{
		pointX[ 0 ] = 90 + bgX;
		pointY[ 0 ] = 102 + bgY;
		pointX[ 1 ] = 246 + bgX;
		pointY[ 1 ] = 30 + bgY;
		buildLookup();
		dirty = false;
	}

	final void buildLookup()
	{

		lookupTable = new int[4][3];
		for (int col= 0; col < 3; col++ )
			for (int row= 0; row < 4; row++ )
			{
				// Reads 12 entries row-major with 3 columns: negative ones become -1, row 3
				// becomes 4, the rest value + 1.
				int index = row*3 + col;
				if ( extraData[ index ] > -1 )
				{
					if ( row == 3 )
						lookupTable[row][ col ] = 4;
					else
						lookupTable[row][ col ] = extraData[ index ] + 1;
				}
				else
					lookupTable[row][col] = -1;
			}
	}

	final void resetRound()
	{
		bounceCount2 = 0;
		ballDX = 0;
		ballDY = -1 + ( GameUtil.random( 2 ) << 1 );
		ballX = GameUtil.random( 176 );
		// Starts the ball just off screen on the side it moves away from: ballDY = -1 gives 110 +
		// 122 = 232, below the 220 px screen; ballDY = 1 gives -12.
		ballY = 110 + ( -ballDY * 116 ) + ( -ballDY * 6 );
		ballTimer = 0;
		cursorState = 0;
		cursorTimer = 20 + GameUtil.random( 10 );
	}

	public final void computeSinCos(int x)
	{
		while ( x > 180 ) x -= 360;
		while ( x < -180 ) x += 360;		
		// Converts degrees to radians scaled by 1024, since 143/8 = 17.875 is close to
		// 1024*pi/180; 90 degrees gives 12870 >> 3 = 1608.
		x = 143 * x >> 3;
		gravity = 0;
		cosValue = 1024;
		int i = x;
		// Taylor series up to the ninth power: odd terms build gravity as sine*1024, even terms
		// build cosValue as cosine*1024, and the sign flips after each odd term.
		for (int sgn = 1, n = 1; n < 10; n++) {
			if ((n & 1) == 1) {
				gravity += sgn * i;
				sgn = -sgn;
			} else {
				cosValue += sgn * i;
			}
			// Each term is the previous one times x/(n+1), rescaled by 1024; with |x| at most 3216
			// the product stays well inside int range.
			i = (i * x / (n + 1)) >> 10;
		}
	}

	final void initSprite(int ip57)
	{
		batX[ ip57 ] = 176 + GameUtil.random( 300 );
		batY[ ip57 ] = GameUtil.random( 188 );
		batDx[ ip57 ] = -4 - GameUtil.random( 8 );
		batDy[ ip57 ] = 1 + GameUtil.random( 4 );
		batFrame[ ip57 ] = GameUtil.random( 7 );
	}

	final void randomizeOffsets()
	{
		bannerX = -GameUtil.random( 176 );
		bannerY = GameUtil.random( 33 );
	}

	final void generateBoard()
	{
		int waveCount = 4;
		boardSize = waveCount;
		cardCounts = new byte[waveCount][waveCount];
		for ( int row=0; row < waveCount; row++ )
			for ( int col=0; col < waveCount; col++ )
				cardCounts[row][col] = (byte)( -1 - col - row );
		board = new int[waveCount][waveCount];

		do
		{
			for ( int row=0; row < waveCount; row++ )
			{
				for ( int col=0; col < waveCount; col++ )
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
							val = GameUtil.random(4) + 1;							
						} while ( ( usedFlags & ( 1 << val ) ) != 0 );
						board[row][col] = val;
					}else{
						// no value left for this cell: abandon this attempt
						col = row = waveCount;
					}							
				}
			}
		} while ( !isSolved() );

         int shape = hardMode ? bonusCount % 24 : GameUtil.random( 3 ) + bonusCount * 3;
		mask = new int[waveCount][waveCount];

		byte[] data = GameUtil.loadBytes( 217 );
		for (int col = 0; col < waveCount; col++) {
			for (int row = 0; row < waveCount; row++){
				// The table holds 24 shapes of 4 bytes per row, so shape must stay below 24; in
				// normal mode that holds while bonusCount is at most 7.
				mask[row][col] = data[(row*24+shape) * 4 + col];
			}
		}
		for ( int col=0; col < waveCount; col++ )
			for ( int row=0; row < waveCount; row++ )
				if ( mask[row][col] == 1 ) board[row][col] = 0;

		for ( int step=0; step < GameUtil.random(3); step++ )
			rotateGrid();

		applyFlips( GameUtil.random( 2 ), GameUtil.random( 2 ));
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
				board[row][col] = rotated[ boardSize - 1 - col ][row];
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
		if ( rotated==null || rotated.length != boardSize )
			rotated = new int[boardSize][boardSize];
		for ( int row=0; row < boardSize; row++ )
			for ( int col=0; col < boardSize; col++ )
				rotated[row][col] = board[row][col];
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
					board[row][col] = rotated[row][ boardSize - 1 - col];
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
					board[row][col] = rotated[ boardSize - 1 - row ][col];
				}
			}
		}
	}

	final void initGrid7()
	{
		horizGrid = new int[7][7];
		newTilesB = new int[7][7];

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
					// Each tile packs two parts: value % 7, below difficulty, and value / 7, in
					// 0..3. When moved is set, even-parity cells of the centre block keep their
					// previous value.
					if ( !moved || row < 2 || col < 2 || row > 4 || col > 4 || ( ( row + col ) & 1 ) == 1 )
						board[col][row] = (GameUtil.random( difficulty ) ) + ( GameUtil.random(4) * 7 );
				}

		for ( int i=0; i < 2; i++ )
		{
			int x;
			int y;
			if ( GameUtil.random( 2 ) == 0 )
			{
				x = 2 + ( GameUtil.random(2) << 1 ); // 2 or 4
				y = 3;
			}
			else
			{
				x = 3;
				y = 2 + ( GameUtil.random(2) << 1 );  // 2 or 4
			}
			// Copies one part of the centre tile into a cell two steps from it, so that cell
			// shares either its % 7 or its / 7 part with the centre; both passes may pick the same
			// cell.
			if ( GameUtil.random( 2 ) == 0 )
				board[ y ][ x ] = ( board[ 3 ][ 3 ] % 7 ) + ( board[ y ][ x ] / 7 ) * 7;
			else
				board[ y ][ x ] = ( board[ y ][ x ] % 7 ) + ( board[ 3 ][ 3 ] / 7 ) * 7;
		}
		// Cells before the centre on row 3 get 1 and cells after it -1; newTilesB does the same on
		// column 3, and the centre stays 0.
		horizGrid[ 3 ][ 0 ] = 1;
		horizGrid[ 3 ][ 1 ] = 1;
		horizGrid[ 3 ][ 2 ] = 1;
		horizGrid[ 3 ][ 4 ] = -1;
		horizGrid[ 3 ][ 5 ] = -1;
		horizGrid[ 3 ][ 6 ] = -1;
		newTilesB[ 0 ][ 3 ] = 1;
		newTilesB[ 1 ][ 3 ] = 1;
		newTilesB[ 2 ][ 3 ] = 1;
		newTilesB[ 4 ][ 3 ] = -1;
		newTilesB[ 5 ][ 3 ] = -1;
		newTilesB[ 6 ][ 3 ] = -1;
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

	final void updateInput()
	{
		//tile status
		int col, row;
		for ( col=0; col < 2; col++ )
		{

			for ( row=0; row < 2; row++ )
			{
				int k = -1;
				// Each 2x2 block of the 4x4 board reports 1 when complete and -1 otherwise, stored
				// in buttonVel[row * 2 + col].
				if ( isBlockComplete( col, row ) )
				{
					k = 1;
					if( hasTarget && (cursorCol >> 1) == col && (cursorRow2 >> 1) == row	)
					{	
						if ( isSolved() )
						{     									
							if ( bgLayer > -1 )
							{		
								bgLayer--;
								// The last layer, or any layer in hard mode, leads to state 5;
								// earlier layers lead to state 6 and count combo2.
								if (bgLayer <=0 || hardMode) {
									deathFrame = 0;
									resetBuffer();
									setStateBits( 5 );
									resetKeys();
								} else {
									finishCounter = 0;
									resetBuffer();
									setStateBits( 6 );
									resetKeys();
									combo2++;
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
					buttonVel[0] = k;
				else if ( col==1 && row==0 )
					buttonVel[1] = k;
				else if ( col==0 && row==1 )
					buttonVel[2] = k;
				else if ( col==1 && row==1 )
					buttonVel[3] = k;
			}
		}
	}
}
