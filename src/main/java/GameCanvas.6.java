import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类 - 负责游戏渲染
 */
public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
   static final String[] STAT_LABELS = {"\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"};
   /**
    * These are parallel to SKILL_ICON_Y and indexed by skill number; they give the position of the
    * lock icon for each skill.
    */
   static final int[] SKILL_ICON_X = {20, 20, 68, 56, 56, 82, 82, 82};
   static final int[] SKILL_ICON_Y = {45, 70, 14, 45, 70, 45, 70, 98};
   /**
    * The order matches STAT_LABELS, as shown on the score screen and in the choice menu.
    */
   public static int[] scoreValues = new int[3];
   public static int rankCategory;
   String[] rankTexts = new String[3];
   /**
    * These are indexed by [rankCategory][rank 0..9]. rankCategory must stay within 0..2.
    */
   String[][] rankNames = new String[3][10];
   String[][] rankScores = new String[3][10];
   static byte state;
   static ResourceLoader loader;
   Image portraitImage;
   Image skillPanelImage;
   Image lockImage;
   public Image[] loadingFrames;
   public Image[] softkeyImages;
   Image moneyIcon;
   Image rankTitleImage;
   Image rankLineImage;
   Image rankHeaderImage;
   Image digitsImage;
   Image arrowImage;
   /**
    * These are indexed by maskIndex 0..2. Each pixel and buffer array must hold at least
    * maskWidths * maskHeights entries before blendMask is called; the initial length is 1.
    */
   static int[][] maskPixels = new int[3][1];
   static int[][] maskBuffers = new int[3][1];
   static int[] maskWidths = new int[3];
   static int[] maskHeights = new int[3];
   int introStep;
   int blinkCounter;
   static Actor player;
   static Vector actors = new Vector<>();
   static Vector effects = new Vector<>();
   int cameraX;
   int cameraY;
   int mapColumns;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int messageTimer;
   int minimapTile;
   String[] hintTexts;
   String rankOwner;
   boolean showMainMenu = true;
   boolean showMinimap = false;
   String statusMessage = "";
   static byte[] skillLevels;
   public static String playerRecord = "player";
   Menu mainMenu;
   Menu itemMenu;
   Menu itemSubMenu;
   Menu popupMenu;
   Menu titleMenu;
   Menu shopConfirmMenu;
   Menu skillConfirmMenu;
   Menu shopMenu;
   Menu shopItemMenu;
   Menu shopQuantityMenu;
   Menu skillMenu;
   Menu settingsMenu;
   Menu overlayMenu;
   Menu messageMenu;
   Menu introMenu;
   Menu helpMenu;
   Menu statChoiceMenu;
   Menu tipMenu;
   Menu confirmMenu;
   String mapName;
   private static int loadProgress;
   public int loadTotal;

   public void paint(Graphics graphics) {
      graphics.setFont(BaseCanvas.font);
      switch (state) {
         case 11:
         case 16:
         case 18:
         case 42:
         case 43:
         case 49:
            graphics.setColor(0);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (tileWidth != 0 && tileHeight != 0 && state != 13) {
               updateView();
               drawMap(graphics);
               int size = effects.size();
               int i1 = 0;
               // The back layer of effects is skipped when showEffects is off, but the front layer
               // below is drawn in either case. Both layers use the size counted before the actors
               // are drawn.
               if (BaseCanvas.showEffects) {
                  for (; i1 < size; i1++) {
                     Effect effect = (Effect) effects.elementAt(i1);
                     if (!effect.hidden) {
                        effect.drawBack(graphics, cameraX, cameraY);
                     }
                  }
               }
               int actorCount = actors.size();
               // 按深度排序后绘制角色（选择排序，首轮顺带计算深度）
               int[] depths = new int[actorCount];
               int[] order = new int[actorCount];
               int firstPass = 1;
               Actor first = (Actor) actors.elementAt(0);
               depths[0] = first.y + first.depthOffset;
               order[0] = 0;
               for (int i4 = 0; i4 < actorCount; i4++) {
                  if (i4 < actorCount - 1) {
                     int minDepth = depths[i4];
                     int minIndex = order[i4];
                     int minPos = i4;
                     for (int i8 = i4 + 1; i8 < actorCount; i8++) {
                        // Depths and indices for positions 1..n-1 are filled in lazily during the
                        // first outer pass (i4 == 0), which visits every one of them. Later passes
                        // reuse the cached values.
                        if (firstPass != 0) {
                           Actor other = (Actor) actors.elementAt(i8);
                           depths[i8] = other.y + other.depthOffset;
                           order[i8] = i8;
                        }
                        if (depths[i8] < minDepth) {
                           minDepth = depths[i8];
                           minIndex = order[i8];
                           minPos = i8;
                        }
                     }
                     firstPass = 0;
                     depths[minPos] = depths[i4];
                     depths[i4] = minDepth;
                     order[minPos] = order[i4];
                     order[i4] = minIndex;
                  }
                  // Position i4 is final once its pass ends, so each actor is drawn as soon as it
                  // is selected, not after the whole sort.
                  Actor actor = (Actor) actors.elementAt(order[i4]);
                  if (actor.active && isVisible(actor)) {
                     actor.draw(graphics, cameraX, cameraY);
                     if (actor.showsLabel()) {
                        actor.drawLabel(graphics);
                     }
                  }
               }
               for (int i4 = 0; i4 < size; i4++) {
                  Effect effect = (Effect) effects.elementAt(i4);
                  if (!effect.hidden) {
                     effect.draw(graphics, cameraX, cameraY);
                  }
               }
            }
            if (mainMenu != null && showMainMenu) {
               mainMenu.draw(graphics);
            }
            if (popupMenu != null) {
               popupMenu.draw(graphics);
            }
            if (messageMenu != null) {
               messageMenu.draw(graphics);
            }
            if (tipMenu != null) {
               tipMenu.draw(graphics);
            }
            drawOutlinedString(graphics, mapName, 70, 2, 0, 16711680);
            graphics.setColor(16711680);
            drawOutlinedString(graphics, "9\u952e\u8d2d\u4e70\u7269\u54c1\u88c5\u5907", 70, 100, 0, 16776960);
            drawSoftkeys(graphics);
            // messageTimer picks the bottom text. Below 20 it shows the region hint for
            // player.regionIndex, from 20 to 39 it shows statusMessage, and from 40 on
            // statusMessage is cleared.
            if (messageTimer < 20) {
               graphics.setColor(16777215);
               graphics.drawString(hintTexts[player.regionIndex], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(hintTexts[player.regionIndex])) / 2, BaseCanvas.screenHeight - 42, 20);
            } else if (messageTimer >= 20 && messageTimer < 40) {
               drawOutlinedString(graphics, statusMessage, BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(statusMessage) - 10, BaseCanvas.screenHeight - 48, 0, 16777215);
            } else {
               statusMessage = "";
            }
            // 小地图
            if (showMinimap) {
               // Each map tile is one dot on a 2-pixel grid. Only tiles on layer 0 equal to
               // minimapTile are marked.
               int originX = BaseCanvas.screenWidth / 2 - mapColumns + 45;
               int originY = BaseCanvas.screenHeight / 2 - mapRows - 60;
               graphics.setColor(16777215);
               for (int row = 0; row < mapRows; row++) {
                  for (int col = 0; col < mapColumns; col++) {
                     if (getTile(col, row, 0) == minimapTile) {
                        graphics.fillRect(col * 2 + originX, row * 2 + originY, 1, 1);
                     }
                  }
               }
               graphics.setColor(16711680);
               // The player's pixel position is turned into a tile by dividing by 16, then scaled
               // by 2 to match the grid. For example, x = 100 gives column 6 and is drawn 12
               // pixels from the origin.
               graphics.fillRect(player.x / 16 * 2 + originX, player.y / 16 * 2 + originY, 3, 3);
            }
            break;
         case 13:
            {
               if (loadingFrames == null) {
                  loadingFrames = splitImage(loader.loadImage("/m5.png"), 21, 22);
               }
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               graphics.setColor(16777215);
               String s1 = "\u52a0\u8f7d\u4e2d...";
               graphics.drawString(s1, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(s1)) / 2 - 10, BaseCanvas.screenHeight / 2 - 20, 20);
               // This guards the percentage division below. No bar is drawn until a total is
               // known.
               if (loadTotal <= 0) {
                  return;
               }
               if (100 * loadProgress / loadTotal >= 100) {
                  int percent = 100;
               }
               graphics.drawRect(10, 79, 100, 13);
               graphics.setColor(16711680);
               // The percentage is clamped so the bar never exceeds the 100-pixel frame. For
               // example, 3 of 12 steps gives 25 pixels. The running frame cycles through indices
               // 0..3.
               int percent = loadProgress * 100 / loadTotal;
               if (percent > 100) {
                  percent = 100;
               }
               // For totals of 5 or fewer, only the frame and text are shown.
               if (loadTotal > 5) {
                  graphics.fillRect(11, 80, percent, 12);
                  graphics.drawImage(loadingFrames[loadProgress % 4], percent - 4, 75, 0);
               }
               break;
            }
         case 14:
            if (titleMenu != null) {
               titleMenu.draw(graphics);
            }
            break;
         case 17:
            drawMap(graphics);
            drawSoftkeys(graphics);
            if (mainMenu != null) {
               mainMenu.draw(graphics);
            }
            // The post-increment cycles blinkCounter through 1, 2, 3, 0, which makes the arrow bob
            // by 0 to 3 pixels.
            if (blinkCounter++ >= 3) {
               blinkCounter = 0;
            }
            drawPanel(graphics, 10, 5, 100, 120, false);
            itemMenu.draw(graphics);
            // The sub-menu is shown only while the item cursor is on entry 7.
            if (itemMenu.cursor == 7) {
               itemSubMenu.draw(graphics);
            }
            if (arrowImage != null) {
               graphics.drawImage(arrowImage, 10, 100 + blinkCounter, 20);
            }
            break;
         case 24:
            moneyIcon = loader.loadImage("/mn.png");
            drawMap(graphics);
            if (mainMenu != null && showMainMenu) {
               mainMenu.draw(graphics);
            }
            drawPanel(graphics, 0, 0, 64, 131, false);
            drawPanel(graphics, BaseCanvas.screenWidth / 2, 0, 64, 131, false);
            drawImageAt(graphics, portraitImage, 10, 20);
            graphics.setColor(16776960);
            graphics.drawImage(moneyIcon, 20, 122, 20);
            graphics.drawString(String.valueOf(player.money), 70, 118, 20);
            shopMenu.draw(graphics);
            if (shopItemMenu != null) {
               shopItemMenu.draw(graphics);
            }
            if (shopQuantityMenu != null) {
               shopQuantityMenu.draw(graphics);
            }
            if (shopConfirmMenu != null) {
               shopConfirmMenu.draw(graphics);
            }
            drawSoftkeys(graphics);
            break;
         case 28:
            drawMap(graphics);
            if (mainMenu != null) {
               mainMenu.draw(graphics);
            }
            drawPanel(graphics, 15, 10, 100, 110, false);
            drawImageAt(graphics, skillPanelImage, BaseCanvas.screenWidth / 2 - 45, 15);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("\u6280\u80fd\u70b9:").append(player.skillPoints).toString(), 20, 95,
                    20);
            skillMenu.draw(graphics);
            // 未学会的技能盖上锁图
            for (int i1 = 0; i1 < skillLevels.length; i1++) {
               if (skillLevels[i1] <= 0) {
                  drawImageAt(graphics, lockImage, SKILL_ICON_X[i1], SKILL_ICON_Y[i1]);
               }
            }
            if (skillConfirmMenu != null) {
               skillConfirmMenu.draw(graphics);
            }
            drawSoftkeys(graphics);
            break;
         case 38:
         case 41:
         case 48:
         case 50:
         case 104:
            drawBackground(graphics);
            // Only the help state draws helpMenu. The other states in this group share the
            // background and optional menus.
            if (state == 104) {
               helpMenu.draw(graphics);
            }
            if (overlayMenu != null) {
               overlayMenu.draw(graphics);
            }
            if (tipMenu != null) {
               tipMenu.draw(graphics);
            }
            if (settingsMenu != null) {
               settingsMenu.draw(graphics);
            }
            if (confirmMenu != null) {
               confirmMenu.draw(graphics);
            }
            break;
         case 39:
            // When no map menus are open, an open overlay menu replaces the map with the
            // background.
            if (mainMenu == null && popupMenu == null) {
               if (overlayMenu != null) {
                  drawBackground(graphics);
                  drawOverlay(graphics, true);
                  break;
               }
               drawMap(graphics);
               drawOverlay(graphics, true);
               break;
            }
            drawMap(graphics);
            if (mainMenu != null) {
               mainMenu.draw(graphics);
            }
            if (popupMenu != null) {
               popupMenu.draw(graphics);
            }
            drawOverlay(graphics, true);
            break;
         case 40:
            {
               softkeyImages = splitImage(loader.loadImage("/uc.png"), 27, 18);
               drawMap(graphics);
               if (mainMenu != null) {
                  mainMenu.draw(graphics);
               }
               drawPanel(graphics, 25, 18, 128, 148, false);
               graphics.setColor(16711680);
               String s1 = "\u7684\u5f97\u5206\u60c5\u51b5";
               graphics.drawString(readRecord(playerRecord, 1, " "), (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(readRecord(playerRecord, 1, " "))) / 2, 25, 20);
               graphics.drawString(s1, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(s1)) / 2, 43, 20);
               graphics.drawLine(27, 62, 150, 62);
               graphics.setColor(16777215);
               for (int i1 = 0; i1 < 3; i1++) {
                  graphics.drawString(STAT_LABELS[i1], 33, 70 + i1 * 20, 20);
                  graphics.drawString(Integer.toString(scoreValues[i1]), 100, 70 + i1 * 20, 20);
               }
               graphics.drawImage(softkeyImages[0], 33, 142, 20);
               graphics.drawImage(softkeyImages[1], 120, 142, 20);
               drawSoftkeys(graphics);
               break;
            }
         case 44:
            drawMap(graphics);
            if (mainMenu != null) {
               mainMenu.draw(graphics);
            }
            if (statChoiceMenu != null) {
               statChoiceMenu.draw(graphics);
            }
            drawSoftkeys(graphics);
            break;
         case 45:
            {
               String s1 = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               graphics.setColor(16777215);
               graphics.drawString(s1, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(s1)) / 2, BaseCanvas.screenHeight / 2, 20);
               // Requesting a repaint from inside paint keeps this screen redrawing for as long as
               // the state is unchanged.
               repaint();
               break;
            }
         case 46:
            {
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               String s1 = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
               graphics.setColor(16777215);
               graphics.drawString(s1, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(s1)) / 2, BaseCanvas.screenHeight / 2, 20);
               repaint();
               break;
            }
         case 47:
            {
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               // This state only builds the choice menu and switches to 44. The menu therefore
               // appears from the next paint onward and is not rebuilt every frame.
               int length = STAT_LABELS.length;
               String[] options = new String[length];
               for (int i1 = 0; i1 < length; i1++) {
                  options[i1] = STAT_LABELS[i1];
               }
               statChoiceMenu = new Menu("\u8bf7\u9009\u62e9", options, 22, 25, length, 1, 42);
               statChoiceMenu.open();
               statChoiceMenu.layout();
               statChoiceMenu.setActive(true);
               state = 44;
               break;
            }
         case 51:
            {
               rankTitleImage = loader.loadImage("/scte.png");
               rankLineImage = loader.loadImage("/scli.png");
               rankHeaderImage = loader.loadImage("/scre.png");
               digitsImage = loader.loadImage("/num.png");
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               graphics.drawImage(rankHeaderImage, (BaseCanvas.screenWidth - rankHeaderImage.getWidth()) / 2, 10, 20);
               int width = rankLineImage.getWidth();
               // Only whole copies of the line image are tiled. Each copy is followed by a 2-pixel
               // gap.
               int count = BaseCanvas.screenWidth / width;
               for (int i2 = 0; i2 < count; i2++) {
                  drawImageAt(graphics, rankLineImage, 2 + i2 * (width + 2), 24);
               }
               graphics.drawImage(rankTitleImage, 18, 28, 20);
               for (int i2 = 0; i2 < 10; i2++) {
                  // Ranks are numbered from 1 and drawn with the digit strip, like the names and
                  // scores.
                  drawDigits(graphics, digitsImage, new StringBuffer().append(i2 + 1).append("").toString(), 23, 42 + i2 * 14, 6, 0);
                  drawDigits(graphics, digitsImage, rankNames[rankCategory][i2], 50, 42 + i2 * 14, 6, 0);
                  drawDigits(graphics, digitsImage, rankScores[rankCategory][i2], 125, 42 + i2 * 14, 6, 0);
               }
               for (int i2 = 0; i2 < count; i2++) {
                  drawImageAt(graphics, rankLineImage, 2 + i2 * (width + 2), 178);
               }
               graphics.setColor(16777215);
               graphics.drawString(new StringBuffer().append(rankOwner).append("   \u7b2c").append(rankTexts[rankCategory])
                       .append("\u540d").toString(), 23, 186, 20);
               break;
            }
         case 52:
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               // The newline characters in the text give the line breaks and blank lines. Each
               // resulting line is centred on its own width.
               String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                       BaseCanvas.screenWidth);
               graphics.setFont(BaseCanvas.font);
               for (int i1 = 0; i1 < lines.length; i1++) {
                  drawOutlinedString(graphics, lines[i1], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(lines[i1])) / 2, 80 + i1 * 15, 16776960, 0);
               }
               break;
            }
         case 101:
            {
               drawBackground(graphics);
               if (blinkCounter++ >= 3) {
                  blinkCounter = 0;
               }
               if (arrowImage != null) {
                  graphics.drawImage(arrowImage, BaseCanvas.screenWidth - 10, BaseCanvas.screenHeight + blinkCounter - 18, 20);
               }
               graphics.setColor(16777215);
               graphics.setFont(BaseCanvas.font);
               String s1 = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
               // The prompt is hidden only when blinkCounter is 0, so it shows in 3 of every 4
               // frames.
               if (blinkCounter >= 1) {
                  graphics.drawString(s1, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(s1)) / 2, 80, 20);
               }
               break;
            }
         case 102:
            if (introStep == 0 || introStep == 2) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               introMenu.draw(graphics);
            }
            // The repaint is requested on every intro step, even those that draw nothing.
            repaint();
            break;
         default:
            break;
      }
   }

   /**
    * 将遮罩与画面像素混合；asImage 为 true 时返回生成的图片，否则直接绘制
    */
   public Image blendMask(Graphics graphics, Image image, Image image1, int x, int y, int offsetX, int offsetY, int color, int maskIndex,
           boolean asImage) {
      // The whole mask must fit on screen with a 1-pixel margin, or nothing is drawn and null is
      // returned. For example, with a 176-wide screen and a 20-wide mask, x may be at most 155.
      if (x >= 0 && y >= 0 && x <= BaseCanvas.screenWidth - maskWidths[maskIndex] - 1 && y <= BaseCanvas.screenHeight - maskHeights[maskIndex] - 1) {
         int[] buffer = maskBuffers[maskIndex];
         // The source pixels are read only when the whole mask rectangle, shifted by the offset,
         // lies strictly inside the image. Otherwise the buffer keeps whatever the previous call
         // for this maskIndex left in it, and that data is blended again.
         if (x + offsetX > 0 && y + offsetY > 0 && x + offsetX + maskWidths[maskIndex] < image.getWidth()
                 && y + offsetY + maskHeights[maskIndex] < image.getHeight()) {
            image.getRGB(buffer, 0, maskWidths[maskIndex], x + offsetX, y + offsetY, maskWidths[maskIndex], maskHeights[maskIndex]);
         }
         int[] mask = maskPixels[maskIndex];
         // 每次处理 10 个像素
         int total = maskWidths[maskIndex] * maskHeights[maskIndex] / 10 * 10;
         for (int p = 0; p < total; p += 10) {
            // A mask pixel equal to the colour key becomes 0, which is fully transparent because
            // its alpha is 0. Any other pixel is blended with the weight taken from its upper 16
            // bits by a signed shift.
            if (mask[p] != BaseCanvas.maskColorKey) {
               buffer[p] = blendColor(buffer[p], color, mask[p] >> 16);
            } else {
               buffer[p] = 0;
            }
            if (mask[p + 1] != BaseCanvas.maskColorKey) {
               buffer[p + 1] = blendColor(buffer[p + 1], color, mask[p + 1] >> 16);
            } else {
               buffer[p + 1] = 0;
            }
            if (mask[p + 2] != BaseCanvas.maskColorKey) {
               buffer[p + 2] = blendColor(buffer[p + 2], color, mask[p + 2] >> 16);
            } else {
               buffer[p + 2] = 0;
            }
            if (mask[p + 3] != BaseCanvas.maskColorKey) {
               buffer[p + 3] = blendColor(buffer[p + 3], color, mask[p + 3] >> 16);
            } else {
               buffer[p + 3] = 0;
            }
            if (mask[p + 4] != BaseCanvas.maskColorKey) {
               buffer[p + 4] = blendColor(buffer[p + 4], color, mask[p + 4] >> 16);
            } else {
               buffer[p + 4] = 0;
            }
            if (mask[p + 5] != BaseCanvas.maskColorKey) {
               buffer[p + 5] = blendColor(buffer[p + 5], color, mask[p + 5] >> 16);
            } else {
               buffer[p + 5] = 0;
            }
            if (mask[p + 6] != BaseCanvas.maskColorKey) {
               buffer[p + 6] = blendColor(buffer[p + 6], color, mask[p + 6] >> 16);
            } else {
               buffer[p + 6] = 0;
            }
            if (mask[p + 7] != BaseCanvas.maskColorKey) {
               buffer[p + 7] = blendColor(buffer[p + 7], color, mask[p + 7] >> 16);
            } else {
               buffer[p + 7] = 0;
            }
            if (mask[p + 8] != BaseCanvas.maskColorKey) {
               buffer[p + 8] = blendColor(buffer[p + 8], color, mask[p + 8] >> 16);
            } else {
               buffer[p + 8] = 0;
            }
            if (mask[p + 9] != BaseCanvas.maskColorKey) {
               buffer[p + 9] = blendColor(buffer[p + 9], color, mask[p + 9] >> 16);
            } else {
               buffer[p + 9] = 0;
            }
         }
         // processAlpha is true, so the zeroed key pixels stay transparent both in the returned
         // image and in drawRGB.
         if (asImage) {
            return Image.createRGBImage(buffer, maskWidths[maskIndex], maskHeights[maskIndex], true);
         }
         graphics.drawRGB(buffer, 0, maskWidths[maskIndex], x, y, maskWidths[maskIndex], maskHeights[maskIndex], true);
         return null;
      }
      return null;
   }

   public void drawMask(Graphics graphics, Image image, Image image1, int x, int y, int color, int maskIndex, boolean enabled) {
      if (enabled) {
         // The offset is -(cameraX + |cameraX truncated to a whole tile|). For example, with
         // cameraX = -37 and tileWidth = 16, -37/16 = -2, giving 32, so the offset is -(-37 + 32)
         // = 5. For cameraX = 37 it is -(37 + 32) = -69. A tile size of 0 throws here.
         blendMask(graphics, image, image1, x, y, -1 * (GameMidlet.canvas.cameraX + Math.abs(GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth * GameMidlet.canvas.tileWidth)),
                 -1 * (GameMidlet.canvas.cameraY + Math.abs(GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight * GameMidlet.canvas.tileHeight)), color, maskIndex, false);
      }
   }

   public static void drawMaskAt(Graphics graphics, Image image, Image image1, int x, int y, int color, int maskIndex) {
      // Uses the same camera-derived offsets as drawMask, but always draws and never checks an
      // enabled flag.
      renderMask(graphics, image, image1, x, y, -1 * (GameMidlet.canvas.cameraX + Math.abs(GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth * GameMidlet.canvas.tileWidth)),
              -1 * (GameMidlet.canvas.cameraY + Math.abs(GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight * GameMidlet.canvas.tileHeight)), color, maskIndex, false, false);
   }
}
