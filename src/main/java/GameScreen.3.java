import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
  int gameState;
  private Graphics graphics;
  public int score;
  int phase;
  int phase2;
  protected long elapsedMillis;
  boolean paused;
  public int level;
  protected int keyState;
  public Image frameImage;
  public Image backBuffer;
  int frameCounter;
  int tickCount;
  public int[] currentLayout;
  public int rotation;
  public int[] pendingFlags;
  public int mode;
  int frameCounter2;
  public static final int[] buttonAnchors;
  public static final int[] xOffsets;
  public Image[] sprites;
  public Image background;
  Image mapBuffer;
  int cooldown;
  int animFrame;
  boolean inMenu;
  int currentSlot;
  int cursorRow;
  int bgX;
  int bgY;
  boolean boardDirty;
  int battleStep;
  int animPhase;
  int[] pointX;
  int[] pointY;
  int activePointer;
  byte[][] cellGrid;
  byte[] extraData;
  int[][] lookupTable;
  boolean flagSet;
  int stepIndex;
  int maxSteps;
  int[] entityKinds;
  int[] entityAnim;
  int[] entityFrameCount;
  int[] entityFrameLen;
  int[] entityHp;
  int[] entityMaxHp;
  int[] pieceTargetY;
  int[] pieceStartY;
  int[] pieceCount;
  int[] pieceRows;
  int[] pieceMode;
  int[] pieceVisible;
  int entityCount;
  int bgOffset;
  public int bannerOffset;
  int colorMode;
  int countdown;
  int deathFrame;
  int[][] board;
  int[][] cellValues;
  boolean[][] revealedTiles;
  public int[] arrowX;
  public int[] arrowY;
  public boolean arrowsReady;
  int arrowStep;
  int sideCount;
  int flashFrame;
  int boardOffset;
  int centerOffset;
  int[][] horizGrid;
  int[][] newTilesB;
  byte[][] cardCounts;
  int cellX2;
  int cellY2;
  int hoverFrame;
  public int[] playerDirX;
  public int[] buttonPos;
  int[][] boxMask;
  public int gravity;
  public int cosValue;
  
  
  public final synchronized void paintScreen(Graphics g, int paramInt) {
    g.setClip(0, 0, 176, 220);
    
    // The argument packs three fields: a top nibble (masked by 0xF0000000), a screen nibble
    // (masked by 0xF000) and a low 12-bit sub-state. A top nibble of 0x10000000 with any screen
    // other than 0x1000 draws only the health bar.
    if (((paramInt & 0xF0000000) == 268435456) && ((paramInt & 0xF000) != 4096)) {
      if (keyState > 0) {
        drawHealthBar(g, 6997181, 106 + 82 * (backBuffer != null ? 1 : 0));
      }
      return;
    }
    // A top nibble of zero draws nothing, including the banners at the end.
    if ((paramInt & 0xF0000000) == 0) {
      return;
    }
    
    switch (paramInt & 0xF000) {
      case 36864:
        if ((paramInt & 0xF0000000) == 536870912) {
          if ((paramInt & 0xFFF) == 1) {
            drawScreen(g, paramInt);
          } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            // The sliding scene is drawn only while flagSet is set or countdown is nonzero.
            // Otherwise a scrolling text page is shown.
            int i = (flagSet) || (countdown != 0) ? 1 : 0;
            int j;
            int k;
            int m;
            if (i != 0) {
              j = (sprites[125].getWidth() << 1);
              k = 88 / j + 1;
              
              // Horizontal offset of the whole scene. It is 0 when flagSet is set and 1760 (ten
              // screen widths, off screen) below countdown 15. In between it follows a quadratic,
              // e.g. countdown 60 gives 0 and countdown 45 gives 15*15*176/225 = 176.
              m = flagSet ? 0 : countdown < 15 ? 1760 : (60 - countdown) * (60 - countdown) * 176 / 225;
              
              switch (colorMode) {
                case 14: 
                  g.setColor(10079436);
                  g.fillRect(m, 26, 176, 15);
                  break;
                case 0: 
                  g.setColor(16742672);
                  g.fillRect(m, 26, 176, 18);
                  break;
              }
              
              for (int i1 = 0; i1 < entityCount; i1++)
              {
                int n = 1;
                int i2 = sprites[entityKinds[i1]].getWidth();
                int i3 = sprites[entityKinds[i1]].getHeight();
                // Quadratic easing factor, which requires maxSteps to be nonzero. When stepIndex
                // is 0 it equals maxSteps squared, so i5 lands on pieceTargetY. When stepIndex
                // equals maxSteps it is 0, so i5 lands on pieceStartY.
                int i4 = (maxSteps - stepIndex) * (maxSteps - stepIndex);
                
                int i5 = 26 + pieceStartY[i1] + (pieceTargetY[i1] - pieceStartY[i1]) * i4 / (maxSteps * maxSteps);
                int i6 = 17;
                if (pieceVisible[i1] == 0) i6 = 20;
                
                switch (entityKinds[i1]) {
                  case 133: 
                    g.setClip(0, 26, 176, 90);
                    // With a negative bgOffset this break skips n = 0, so the sprite is still
                    // drawn by the pieceMode switch below.
                    if (bgOffset < 0) {
                      g.setColor(13421670);
                      g.fillRect(0, 26, 176, 90);
                      break;
                    } else {
                      g.setColor(0);
                      g.fillRect(0, 26, 176, 90);
                      
                      g.setColor(13421772);
                      for (int i7 = 0; i7 < 8; i7++) {
                        g.fillRect(88 - DataSource.nextRandom(88), 26 + DataSource.nextRandom(90), DataSource.nextRandom(176), DataSource.nextRandom(3));
                      }
                    }
                    n = 0;
                    break;
                  case 138: 
                    g.setClip(m, 26, 176, 90);
                    for (int i7 = 0; i7 < 9; i7++) {
                      g.drawImage(sprites[entityKinds[i1]], m + 15, i5 + i7 * 40, 17);
                      g.drawImage(sprites[entityKinds[i1]], m + 176 - 15, i5 + i7 * 40, 17);
                    }
                    
                    g.setColor(0);
                    g.fillRect(m, i5, 15, 360);
                    g.fillRect(m + 176 - 15, i5, 15, 360);
                    
                    n = 0;
                    break;
                }
                
                if (n != 0)
                {
                  switch (pieceMode[i1]) {
                    case 0: 
                      g.setClip(m, 26, 176, 90);
                      g.drawImage(sprites[entityKinds[i1]], m + entityHp[i1], i5, i6);
                      break;
                    case 1: 
                      g.setClip(0, 0, 176, 220);
                      // Tiles frames side by side around entityHp. A count of 4 gives columns -2
                      // to 1.
                      for (int i7 = -(pieceCount[i1] >> 1); i7 < pieceCount[i1] >> 1; i7++) {
                        for (int i8 = 0; i8 < pieceRows[i1]; i8++) {
                          // The clip narrows the strip to one frame of width i2 /
                          // entityFrameCount. The image is then shifted left so that frame
                          // entityAnim >> 1 shows through.
                          g.setClip(m + entityHp[i1] + i7 * (i2 / entityFrameCount[i1]), i5 + i8 * i3, i2 / entityFrameCount[i1], 90);
                          
                          g.drawImage(sprites[entityKinds[i1]], m + entityHp[i1] + i7 * (i2 / entityFrameCount[i1]) - (entityAnim[i1] >> 1) * (i2 / entityFrameCount[i1]), i5 + i8 * i3, i6);
                        }
                      }
                      break;
                    case 2: 
                      int i7 = 0;
                      int i8 = 0;
                      switch (entityKinds[i1])
                      {
                      
                      case 129: 
                      case 143: 
                        i7 = m + entityHp[i1] / 4;
                        break;
                      case 130: 
                        // Eases x from entityHp toward entityMaxHp, using the same factor as the
                        // vertical motion.
                        i7 = m + entityMaxHp[i1] + (entityHp[i1] - entityMaxHp[i1]) * i4 / (maxSteps * maxSteps);
                        
                        break;
                      default: 
                        i7 = m + entityHp[i1] / 1;
                      }
                      
                      g.setClip(i7, i5, i2 / entityFrameCount[i1], i3);
                      // entityFrameLen is the number of ticks per frame and must be nonzero.
                      g.drawImage(sprites[entityKinds[i1]], i7 - entityAnim[i1] / entityFrameLen[i1] * (i2 / entityFrameCount[i1]), i5, i6);
                    }
                  
                }
              }
              
              drawSnow(g);
              
              g.setClip(0, 0, 176, 220);
              // Runs 0 to 15 as countdown falls from 15 to 0. The four corner sprites part until
              // they reach x = 0 and x = 176.
              int slide = !flagSet && countdown < 15 ? 15 - countdown : 0;
              g.drawImage(sprites[36], 88 - 88 * slide / 15, 7, 40);
              g.drawImage(sprites[36], 88 + 88 * slide / 15, 7, 36);
              g.drawImage(sprites[36], 88 - 88 * slide / 15, 135, 24);
              g.drawImage(sprites[36], 88 + 88 * slide / 15, 135, 20);
              
              g.setColor(0);
              g.fillRect(0, 7, 176, 19);
              g.fillRect(0, 116, 176, 19);
              
              // Keeps the stripe offset within one period j, so the loop from -k to k still covers
              // the width. For example, with j = 20 and m = 176, m becomes 176 - 1280 = -1104,
              // then -1104 + 1100 = -4.
              if ((m = m - 176 / j * j * 8) < 0) {
                m -= m / j * j;
              }
              for (int i7 = -k; i7 < k; i7++) {
                g.drawImage(sprites[125], m + 88 + i7 * j + (j >> 2), 17, 6);
                g.drawImage(sprites[125], m + 88 + i7 * j + (j >> 2), 125, 6);
              }
              
              drawOverlay(g);
            } else {
              drawTextPage(g, 17, 110 - (frameCounter2 * 12 >> 1), 140);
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
        if ((paramInt & 0xF0000000) == 536870912) {
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          if (mapBuffer != null) {
            g.drawImage(mapBuffer, 0, 0, 20);
          } else {
            drawMapRegion(g, bgX, bgY, 176, 220);
          }
          
          if (battleStep >= 24) {
            g.setColor(16777215);
            g.setClip(0, 0, 176, 220);
            g.fillRect(pointX[activePointer] - 40, pointY[activePointer] + 40, 80, 2);
            g.fillRect(pointX[activePointer] - 40, pointY[activePointer] + 40, 2, 80);
            g.fillRect(pointX[activePointer], pointY[activePointer] + 40, 2, 120);
            g.fillRect(pointX[activePointer] + 40, pointY[activePointer] + 40, 2, 80);
            for (int j = -1; j < 2; j++) {
              for (int k = 0; k < 2; k++) {
                g.drawLine(pointX[activePointer] + 40 * j, pointY[activePointer] + 120 + k, pointX[activePointer], pointY[activePointer] + 120 + 40 + k);
              }
            }
          }
          for (int i = 0; i < 2; i++) {
            g.setClip(pointX[i] - 12, pointY[i] - 12, 25, 24);
            g.drawImage(sprites[48], pointX[i] - 12, pointY[i] - 12, 20);
          }
          
          if (boardDirty) {
            for (int j = -1; j < 2; j++) {
              for (int k = 1; k < 5; k++) {
                if (lookupTable[(k - 1)][(j + 1)] != -1) {
                  // Frames past 3 in the sheet are used unless the cell value is 2.
                  int m = lookupTable[(k - 1)][(j + 1)] + (cellGrid[(k - 1)][(j + 1)] == 2 ? 0 : 3);
                  int i1 = pointX[activePointer] + 40 * j - 12;
                  int i2 = pointY[activePointer] + 40 * k - 12;
                  if (battleStep < 24) {
                    // Before step 24, battleStep / 2 random one-pixel rows of each icon are drawn,
                    // so the icons build up over time.
                    for (int i3 = 0; i3 < (battleStep >> 1); i3++) {
                      g.setClip(i1, i2 + DataSource.nextRandom(24), 25, 1);
                      g.drawImage(sprites[48], i1 - m * 25, i2, 20);
                    }
                  } else {
                    g.setClip(i1, i2, 25, 24);
                    g.drawImage(sprites[48], i1 - m * 25, i2, 20);
                    if ((cellGrid[(k - 1)][(j + 1)] == 0) && 
                      (extraData[((k - 1) * 3 + j + 1)] > -1)) {
                      g.setClip(0, 0, 176, 220);
                      g.drawImage(sprites[49], i1 + 25, i2 + 24, 40);
                    }
                  }
                }
              }
            }
            
            if (battleStep >= 24) {
              int j = pointX[activePointer] + 40 * (currentSlot - 1) - 6;
              int k = pointY[activePointer] + 40 * (cursorRow + 1) - 6;
              g.setClip(j, k, 12, 12);
              g.drawImage(sprites[50], j - (animPhase >> 2) * 12, k, 20);
              
              drawOverlay(g);
            }
          }
          else if (activePointer == 1) {
            g.setClip(0, 0, 176, 220);
            // Height of the line between the two pointers at x = 88. This needs the pointers to
            // have different x values.
            int j = pointY[0] + (pointY[1] - pointY[0]) * (88 - pointX[0]) / (pointX[1] - pointX[0]);
            g.setColor(16711680);
            // The step must be nonzero, so the pointers need to differ by at least 8 pixels in y.
            int k = (pointY[1] - pointY[0]) / 8;
            for (int m = 0; m <= (j - pointY[0]) / k; m++) {
              g.drawImage(sprites[57], pointX[0] + m * ((pointX[1] - pointX[0]) / 8), pointY[0] + m * k, 3);
            }
            g.drawImage(sprites[51], 88, j, 3);
          }
          
          drawButtons(g, arrowsReady, true);
          // The full overlay screen is drawn only at sub-state 0 once arrowStep has reached 16.
          if (((paramInt & 0xFFF) != 0) || (arrowStep != 16)) break;
          drawScreen(g, paramInt);
        }
        else {
          drawButtons(g, arrowsReady, true);
        }
        break;
      case 4096: 
        if (((paramInt & 0xFFF) == 1) || ((paramInt & 0xFFF) == 5)) {
          drawScreen(g, paramInt);
        } else if ((paramInt == 536875012) && (elapsedMillis > 3000L) && (backBuffer != null)) {
          drawCentered(g, backBuffer, 0);
          frameImage = null;
        } else {
          drawCentered(g, frameImage, -1);
          if ((paramInt != 536875012) && (keyState <= 100) && (keyState > 0))
          {
            drawHealthBar(g, 16724787, 200);
          }
        }
        break;
      case 8192: 
        drawScreen(g, paramInt);
        drawButtons(g, arrowsReady, true);
        break;
      case 12288: 
        if ((paramInt & 0xF0000000) == 536870912) {
          if (arrowStep < 16) {
            drawBackground(g);
            drawBoard(g, paramInt & 0xFFF);
            drawState(g, paramInt & 0xFFF);
            drawStats(g);
            drawOverlay(g);
          }
          drawButtons(g, arrowsReady, true);
          if (((paramInt & 0xFFF) != 0) || (arrowStep != 16)) {
            if ((((paramInt & 0xFFF) != 5) && ((paramInt & 0xFFF) != 7)) || (deathFrame < 50) || (arrowsReady)) break;
            drawScreen(g, paramInt);
          } else {
            drawScreen(g, paramInt);
          }
        } else {
          drawButtons(g, arrowsReady, true);
        }
      }
    // Slots 4/5 and 8/9 of pendingFlags hold two banners as (string id, mode). Mode 2 places the
    // banner at the left edge, and any other nonzero mode places it at the right. Banners are
    // drawn last, so they sit on top.
    if (pendingFlags[5] != 0) drawTextBanner(g, getString(pendingFlags[4]), pendingFlags[5] == 2);
    if (pendingFlags[9] != 0) drawTextBanner(g, getString(pendingFlags[8]), pendingFlags[9] == 2);
    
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
    String sTitle = getString(currentLayout[(4 + rotation * 4 + 0)]);
    // Target x for the title, which cooldown moves toward.
    int iLimit = (sTitle.length() + 2) * 8;
    drawText(g, sTitle, 35, cooldown, 92, 24);
    if (cooldown != iLimit)
    {
      int i = 0;
      // Shift binds looser than addition, so the step is (d + 1) >> 3 or (d - 1) >> 3. For
      // example, d = 80 gives 10 and d = -80 gives -11.
      if (iLimit - cooldown > 0) i = 1 + (iLimit - cooldown) >> 3; else
        i = -1 + (iLimit - cooldown) >> 3;
      // animFrame wraps within 0 to 4.
      animFrame += (i >> 1);
      if (animFrame >= 5) {
        animFrame = 0;
      } else if (animFrame < 0) {
        animFrame = 4;
      }
      cooldown += i;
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
  
  public final void drawButtons(Graphics g, boolean flag1, boolean flag2) {
    int x = 0;
    int y = 0;
    g.setClip(0, 0, 176, 220);
    if (flag1) {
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
        g.drawImage(sprites[36], x, y, buttonAnchors[i]);
        if (flag2)
          g.drawImage(sprites[(37 + i)], x, y, buttonAnchors[i]);
      }
    }
  }
  
  final void drawBackground(Graphics g) {
    g.drawImage(background, 0, 0, 20);
  }
  
  final void drawBoard(Graphics g, int dirExt) {
    switch (mode) {
    case 1: 
      for (int x = 0; x < 4; x++) {
        for (int y = 0; y < 4; y++) {
          drawSlot(g, x, y, dirExt);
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
            drawTile(g, board[y][x], -31 + x * 36 + horizGrid[y][x] * centerOffset, 15 + y * 36 + newTilesB[y][x] * centerOffset);
          }
          else {
            // the eight tiles around the centre are drawn on a rotating ring
            int dir1 = (slot & 0x3) == 0 ? 3 : 2 + (slot >> 2 << 1);
            // Slots 0 to 7 map to (row, col) cells (4,3), (4,2), (3,2), (2,2), (2,3), (2,4),
            // (3,4), (4,4), each placed 45 degrees further round.
            int dir2 = (slot & 0x3) == 2 ? 3 : slot / 3 == 1 ? 2 : 4;
            computeSinCos(boardOffset + slot * 45);
            // gravity and cosValue are treated as fixed point with 10 fraction bits, giving a ring
            // radius of 36 pixels.
            drawTile(g, board[dir2][dir1], 88 - (36 * gravity >> 10) - 11 + horizGrid[dir2][dir1] * centerOffset, 123 + (36 * cosValue >> 10) + newTilesB[dir2][dir1] * centerOffset);slot++;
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
  
  final void drawSlot(Graphics g, int x, int y, int boxIndex)
  {
    int boxCode = board[y][x];
    // Slots sit on a 27-pixel pitch with a 3-pixel inset, each showing a 21 by 17 frame.
    int xx = 37 + x * 27;
    int yy = 80 + y * 27;
    xx += 3;
    yy += 3;
    
    g.setClip(xx, yy, 21, 17);
    if ((x == cellX2) && (y == cellY2)) {
      g.drawImage(sprites[80], xx - boxCode * 21, yy - hoverFrame * 17, 20);
    } else {
      g.drawImage(sprites[80], xx - boxCode * 21, yy, 20);
      // The count badge appears only in states 5 and 6, and only while cardCounts >> 1 is below 3.
      if (((boxIndex == 6) || (boxIndex == 5)) && (cardCounts[y][x] >> 1 < 3)) {
        g.drawImage(sprites[85], xx - (cardCounts[y][x] >> 1) * 18, yy, 20);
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
      g.drawImage(sprites[(81 + i)], 88 + playerDirX[i] * (88 + xOffsets[buttonPos[i]]), 80 + (i / 2 * 2 + 1) * 27, (i & 0x1) == 0 ? 6 : 10);
    }
  }
  
  final void drawPiece(Graphics g, int type, int x, int y, boolean bgFlag)
  {
    // Empty cells (negative type or 16) without mask bits are skipped. Type 16 with mask bits
    // draws only the overlays.
    if (((type < 0) || (type == 16)) && (boxMask[y][x] == 0)) return;
    int xx = 28 + x * 15;
    int yy = 66 + y * 15;
    
    g.setClip(xx, yy, 15, 17);
    
    if (type != 16) g.drawImage(sprites[91], xx - type * 15, yy - (cellValues[y][x] >> 2) * 17, 20);
    if (bgFlag) {
      // Each of the four low bits of boxMask overlays its own frame of sprites[92].
      for (int i = 0; i < 4; i++)
        if ((boxMask[y][x] & 1 << i) != 0)
          g.drawImage(sprites[92], xx - i * 15, yy, 20);
    }
  }
}
