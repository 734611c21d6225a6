import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
   static final int[] groupSizes = new int[]{7, 3, 3, 3, 6, 4, 6, 3};
   static final int[] levelCosts = new int[]{10, 25, 45, 11, 25, 42, 25};
   static final int[] hpTable = new int[]{30, 20, 30, 63, 45, 65, 97};
   static final int[] menuWidths = new int[]{13, 15, 14, 14, 17, 16, 15};
   static final int[] menuHeights = new int[]{13, 15, 14, 19, 19, 16, 15};
   static final byte[] panelSlots = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
   static byte gameState = 0;
   String[] armNames;
   String[] armDescs;
   byte[] panelOrder;
   Form form;
   Image splashImage;
   private Thread gameThread;
   public static int frameDelay;
   static ResourceLoader display;
   static ResourceLoader imageLoader;
   static ResourceLoader menuResources;
   Image[] iconFrames2;
   Image avatar;
   Image background2;
   public Image[] menuIcons;
   Image barImage;
   Image barTile;
   Image tempImage;
   Image backgroundImage;
   Image adImage;
   int menuIndex;
   int introPhase = 0;
   public static byte[] spriteData;
   static Actor player = null;
   static Vector drawables = new Vector();
   static Vector effects = new Vector();
   int cameraX;
   int cameraY;
   String baseName;
   int[] entryIds;
   static byte imageCacheCount;
   static byte imageCacheSize = 20;
   static String[] imageKeys = new String[imageCacheSize];
   static Image[][] imageCache = new Image[imageCacheSize][1];
   int tickCount = 0;
   int frameCount = 0;
   String baseLabel;
   String label = new String(" ");
   int lastX;
   int colorIndex;
   int lastLevel;
   int lastAp;
   int lastMinX;
   int lastMinY;
   byte lastDir;
   static byte[] indexData;
   String[] itemNames;
   String[] armDescsRaw;
   static byte[] levelData;
   String[] hintTexts;
   String[] skillDescs;
   Image[] iconFrames;
   public static int activeSkill;
   String playerName;
   String[] savedScenes;
   String labelA = " ";
   String labelB = " ";
   int bestX;
   int bestY;
   int selectedIndex2 = -1;
   static byte[] bagItems;
   static byte[] bagCounts;
   static byte panelSize = 7;
   static byte[] equipItems = new byte[panelSize];
   static byte[] equipCounts = new byte[panelSize];
   int gold;
   static byte[] achieved;
   Menu activeMenu;
   Menu helpPanel;
   Menu dialogMenu;
   int pageIndex;
   int accumulator;
   private static int loadedBytes;
   private static Vector loadedRecords;
   public static Vector fileList;
   public static int scriptState;
   boolean paused;
   boolean firstRun = true;

   public void saveRecord(String path, boolean overwrite, int record) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         RecordStore recordStore = RecordStore.openRecordStore("RLS", true);
         dataStream.writeUTF(path);
         byte[] data = byteStream.toByteArray();
         if (!overwrite) {
            // overwrite replaces the given record ID, and otherwise a new record is appended.
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(record, data, 0, data.length);
         }

         recordStore.closeRecordStore();
         dataStream.close();
         byteStream.close();
      } catch (Exception ex) {
         ;
      }

   }

   public void deleteSaveSlot(String name) {
      int unused = 0;
      int kept = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("RLS", true);
         int numRecords = store.getNumRecords();
         if (numRecords <= 0) {
            store.closeRecordStore();
            return;
         }

         // The array is sized for exactly one entry matching name. If no entry matches, the last
         // store throws, and the remaining steps run with savedScenes partly filled.
         this.savedScenes = new String[numRecords - 1];
         ByteArrayInputStream inputStream = null;
         DataInputStream dataStream = null;

         for(int i = 0; i < numRecords; ++i) {
            // Record IDs are taken as 1..n with no gaps. This holds because the list store is
            // deleted and rebuilt in order below.
            byte[] record = store.getRecord(i + 1);
            inputStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(inputStream);
            String entry = dataStream.readUTF();
            dataStream.close();
            inputStream.close();
            if (!this.getField(entry, 1, " ").equals(name)) {
               this.savedScenes[kept] = entry;
               ++kept;
            }
         }

         store.closeRecordStore();
         // The list store is removed as a whole so that re-adding the kept entries numbers them
         // from 1 again.
         RecordStore.deleteRecordStore("RLS");
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore sceneStore = RecordStore.openRecordStore("SCENE" + name, true);
         if (sceneStore.getNumRecords() <= 0) {
            sceneStore.closeRecordStore();
         } else {
            // Record 1 is deleted before the store itself is removed.
            sceneStore.deleteRecord(1);
            sceneStore.closeRecordStore();
            RecordStore.deleteRecordStore("SCENE" + name);
         }
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore roleStore = RecordStore.openRecordStore("ROLE" + name, true);
         roleStore.closeRecordStore();
         RecordStore.deleteRecordStore("ROLE" + name);
      } catch (Exception e) {
         ;
      }

      // Rebuild the slot list without the deleted entry.
      try {
         RecordStore listStore = RecordStore.openRecordStore("RLS", true);

         for(int i = 0; i < this.savedScenes.length; ++i) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(this.savedScenes[i]);
            byte[] data = byteStream.toByteArray();
            listStore.addRecord(data, 0, data.length);
            dataStream.close();
            byteStream.close();
         }

         listStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   public void loadImages() {
      // The first call uses the display loader as it stands, and later calls reopen it. Each image
      // loads only while null, so images already held are not reloaded.
      if (!this.firstRun) {
         display = new ResourceLoader("/oe.pak", true);
      } else {
         this.firstRun = false;
      }

      if (backgroundImage == null) {
         backgroundImage = display.loadImage("/m.png");
      }

      if (this.iconFrames == null) {
         this.iconFrames = this.splitFrames(display.loadImage("/a.png"), 16, 16);
      }

      if (barImage == null) {
         barImage = display.loadImage("/bar.png");
      }

      if (barTile == null) {
         barTile = display.loadImage("/bb1.png");
      }

      if (adImage == null) {
         adImage = display.loadImage("/ad.png");
      }

      if (this.iconFrames2 == null) {
         this.iconFrames2 = this.splitFrames(display.loadImage("/r.png"), 8, 8);
      }

      this.menuIndex = 0;
      gameState = 101;
   }

   public void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();
         if (!this.paused) {
            this.handleKeys();
         }

         ++this.tickCount;
         ++this.frameCount;
         switch(gameState) {
         case 11:
            this.tick();
            // Energy is restored every 8 ticks by level + 1, and MP every 3 ticks by spirit / 10 +
            // 1. For example, spirit 25 restores 3.
            if (this.tickCount % 8 == 0) {
               this.restoreEnergy(player.level + 1);
            }

            if (this.tickCount % 3 == 0) {
               this.restoreMp(player.spirit / 10 + 1);
            }

            Object noEffect = null;

            Effect effect;
            for(int i = 0; i < effects.size(); ++i) {
               effect = (Effect)effects.elementAt(i);
               if (effect.finished) {
                  effects.removeElementAt(i);
                  System.gc();
               } else {
                  effect.update();
               }
            }

            Object noActor = null;

            // The loop starts at 1, so the drawable at index 0 is not updated here. Only actors
            // that pass isOnScreen are updated.
            for(int i = 1; i < drawables.size(); ++i) {
               Actor actor = (Actor)drawables.elementAt(i);
               if (this.isOnScreen(actor)) {
                  this.updateActor(actor);
               }
            }
            break;
         case 14:
            // The accumulator adds frameDelay each frame. The view toggles once the total reaches
            // pageIndex.
            this.accumulator += frameDelay;
            this.activeMenu.update();
            if (this.accumulator >= this.pageIndex) {
               this.resetAndToggleView();
            }
            break;
         case 45:
            try {
               Thread thread = this.gameThread;
               thread.sleep(2000L);
            } catch (Exception e) {
               ;
            }
            break;
         case 100:
            // Loading runs once, on the first tick after tickCount is reset. It needs imageLoader
            // already set.
            if (this.tickCount == 1) {
               menuResources = new ResourceLoader("/ma.pak", true);
               this.menuIcons = this.splitFrames(imageLoader.loadImage("/mf.png"), 16, 16);
               this.splashImage = menuResources.loadImage("/m8.png");
               this.tempImage = null;
               this.splashImage = null;
               menuResources = null;
               this.loadImages();
            }
            break;
         case 102:
            // The dialog only updates during intro phases 0 and 2.
            if (this.introPhase != 2 && this.introPhase != 0) {
               break;
            }

            this.dialogMenu.update();
         }

         if (gameState != -1) {
            this.repaintNow();
         }

         // The loop yields until at least frameDelay ms have passed since the frame began, which
         // caps the frame rate.
         while(System.currentTimeMillis() - frameStart < (long)frameDelay) {
            Thread.yield();
         }
      }
   }

   public void drawImage(Graphics graphics, Image image, int x, int y) {
      if (image != null) {
         // Anchor 20 is TOP | LEFT, so x,y is the image's top-left corner.
         graphics.drawImage(image, x, y, 20);
      }

   }

   public void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
      int transform = 0;
      // The angle is counterclockwise: 90 maps to ROT270 and 270 to ROT90. 8192 selects a
      // horizontal mirror, and any other value draws the image unchanged. A new image is created
      // on every call.
      switch(angle) {
      case 90:
         transform = 6;
         break;
      case 180:
         transform = 3;
         break;
      case 270:
         transform = 5;
         break;
      case 8192:
         transform = 2;
      }

      Object transformed = null;
      graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), x, y, 20);
   }

   public int findStageIndex(int value) {
      int total = 0;
      int length = groupSizes.length;

      // groupSizes gives the running totals 7, 10, 13, 16, 22, 26, 32 and 35. For example, value 8
      // returns 1 and value 34 returns 7. Any value of 35 or more returns -1.
      for(int i = 0; i < length; ++i) {
         total += groupSizes[i];
         if (total > value) {
            return i;
         }
      }

      return -1;
   }

   private Menu createMenu(int type) {
      Menu menu;
      if (type == 0) {
         // Type 0 is the bag with its counts, type 1 is panelSlots, and any other type lists every
         // item index in order.
         menu = new Menu(this.toImages(bagItems), BaseCanvas.screenWidth / 2 + 2, 10, 5, 3);
         menu.counts = bagCounts;
      } else if (type == 1) {
         menu = new Menu(this.toImages(panelSlots), BaseCanvas.screenWidth / 2 - 62, 10, 5, 3);
      } else {
         this.panelOrder = new byte[this.itemNames.length];

         int i;
         for(i = 0; i < this.panelOrder.length; ++i) {
            this.panelOrder[i] = (byte)i;
         }

         menu = new Menu(this.toImages(this.panelOrder), BaseCanvas.screenWidth / 2 - 62, 10, 5, 3);
      }

      menu.cellWidth = 17;
      menu.cellHeight = 17;
      menu.gap = 1;
      menu.scrollable = false;
      menu.framed = false;
      menu.measure();
      menu.active = true;
      menu.layout();
      return menu;
   }

   private Menu createPanel() {
      Menu panel = new Menu(this.toImages(equipItems), 0, 0, panelSize, 1);
      panel.counts = equipCounts;
      // The four tables each hold panelSize (7) entries, one per panel cell.
      panel.setCellBounds(levelCosts, hpTable, menuWidths, menuHeights);
      panel.scrollable = false;
      panel.framed = false;
      panel.setFocused(true);
      panel.active = true;
      panel.freePlacement = true;
      panel.layout();
      return panel;
   }

   private Image[] toImages(byte[] indices) {
      int length = indices.length;
      Image[] images = new Image[length];

      for(int i = 0; i < length; ++i) {
         // Negative indexes, such as the -1 entries in panelSlots and empty slots, leave a null
         // image.
         if (indices[i] >= 0) {
            images[i] = this.iconFrames[indices[i]];
         }
      }

      return images;
   }

   public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
      // The text is drawn four times at one-pixel offsets in the outline color, then once on top,
      // to give a one-pixel outline.
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, 20);
   }

   public static String[] wrapText(String text, int width) {
      int startIndex = 0;
      int unusedIndex = 0;
      int charWidth = 0;
      int count = 0;
      Vector wrappedLines = new Vector();
      // The appended newline makes sure the last line is flushed. An empty text yields one empty
      // line.
      String inputWithNewline = new StringBuffer().append(text).append('\n').toString();
      int length = inputWithNewline.length();

      for(int i = 0; i < length; ++i) {
         charWidth += BaseCanvas.font.charWidth(inputWithNewline.charAt(i));
         // When the width is reached, the character at i is not put on the finished line and
         // starts the next one. Its width is not counted there, because charWidth is reset.
         if (charWidth >= width || inputWithNewline.charAt(i) == '\n') {
            wrappedLines.addElement(new String(inputWithNewline.substring(startIndex, i)));
            startIndex = i;
            if (inputWithNewline.charAt(i) == '\n') {
               startIndex = i + 1;
            }

            ++count;
            charWidth = 0;
         }
      }

      String[] result = new String[wrappedLines.size()];

      for(int j = 0; j < result.length; ++j) {
         result[j] = (String)wrappedLines.elementAt(j);
      }

      return result;
   }

   public void loadGame(boolean loadFromSave) {
      Effect.frames[4] = this.loadImageSet(imageLoader, "/m6.png", Effect.frameWidths[4], Effect.frameHeights[4], true, false);
      this.setMessage("");
      spriteData = display.loadBytes("/x.spr");
      player = new Actor(0, 0);
      player.kind = 1;
      this.gold = this.getLevelSpan();
      indexData = display.loadBytes("/arm.g");
      byte high = indexData[0];
      // The count is a big-endian 16-bit value in the first two bytes. For example, bytes 0x01,
      // 0x2C give 256 + 44 = 300.
      int count = high << 8 | indexData[1] & 255;
      this.itemNames = new String[count];
      this.armDescsRaw = new String[count];
      this.parsePairs("/arm.ini", count, this.itemNames, this.armDescsRaw);
      indexData = display.loadBytes("/arm1.g");
      high = indexData[0];
      count = high << 8 | indexData[1] & 255;
      this.armNames = new String[count];
      this.armDescs = new String[count];
      this.parsePairs("/arm1.ini", count, this.armNames, this.armDescs);
      levelData = display.loadBytes("/sk.g");
      high = levelData[0];
      count = high << 8 | levelData[1] & 255;
      this.hintTexts = new String[count];
      this.skillDescs = new String[count];
      this.parsePairs("/sk.ini", count, this.hintTexts, this.skillDescs);
      this.cameraY = 0;
      this.cameraX = 0;
      this.selectedIndex2 = -1;
      this.bestY = -1;
      this.bestX = -1;
      achieved = new byte[count];
      bagItems = new byte[30];
      bagCounts = new byte[30];
      int unusedSlot = 0;

      int i;
      // The bag is filled with -1 and a count of 0, which marks an empty slot.
      for(i = (byte)(30 - 1); i >= 0; --i) {
         bagItems[i] = -1;
         bagCounts[i] = 0;
      }

      for(i = panelSize - 1; i >= 0; --i) {
         equipItems[i] = -1;
         equipCounts[i] = 0;
      }

      for(i = count - 1; i >= 0; --i) {
         achieved[i] = 0;
      }

      // These indexes are preset, so the skill table must hold at least three entries.
      achieved[0] = 1;
      achieved[2] = 1;
      activeSkill = 2;
      gameState = 13;
      this.repaintNow();
      this.resetScene();
      if (loadFromSave) {
         try {
            RecordStore store = RecordStore.openRecordStore("ROLE" + this.playerName, true);
            // With no saved record this returns early, so player.skillIndex and avatar below are
            // not set on this path.
            if (store.getNumRecords() <= 0) {
               scriptState = 3;
               store.closeRecordStore();
               return;
            }

            scriptState = 5;
            loadedRecords.removeAllElements();
            this.label = " ";
            this.setMessage("");
            this.repaintNow();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The stored count drives the loop, so fileList must already hold at least that many
            // entries in the same order as when saved.
            short entryCount = dataStream.readShort();
            RoleEntry entry = null;

            for(i = 0; i < entryCount; ++i) {
               entry = (RoleEntry)fileList.elementAt(i);
               entry.value = dataStream.readInt();
            }

            this.cameraX = dataStream.readShort();
            this.cameraY = dataStream.readShort();
            player.level = dataStream.readShort();
            player.experience = dataStream.readInt();
            player.nextExperience = dataStream.readInt();
            this.gold = dataStream.readInt();
            player.hp = dataStream.readInt();
            player.maxHp = dataStream.readInt();
            player.mp = dataStream.readInt();
            player.maxMp = dataStream.readInt();
            player.attack = dataStream.readInt();
            player.defense = dataStream.readInt();
            player.tileX = dataStream.readShort();
            player.tileY = dataStream.readShort();
            player.pixelX = dataStream.readShort();
            player.pixelY = dataStream.readShort();
            player.direction = dataStream.readByte();
            player.attackBonus = dataStream.readInt();
            player.defenseBonus = dataStream.readInt();
            player.strength = dataStream.readShort();
            player.agility = dataStream.readShort();
            player.vitality = dataStream.readShort();
            player.spirit = dataStream.readShort();
            player.dexterity = dataStream.readShort();
            player.luck = dataStream.readShort();
            player.rank = dataStream.readByte();
            this.selectedIndex2 = dataStream.readByte();
            activeSkill = dataStream.readByte();

            // achieved is sized from the sk.g count, so this read only lines up when the save was
            // written with the same skill table.
            for(i = 0; i < count; ++i) {
               achieved[i] = dataStream.readByte();
            }

            for(i = 0; i < 30; ++i) {
               bagItems[i] = dataStream.readByte();
               bagCounts[i] = dataStream.readByte();
            }

            this.refreshBag();

            for(i = 0; i < panelSize; ++i) {
               equipItems[i] = dataStream.readByte();
               equipCounts[i] = dataStream.readByte();
            }

            byte[] newlineAndRef = new byte[dataStream.readByte()];
            dataStream.read(newlineAndRef);
            this.baseLabel = new String(newlineAndRef);
            newlineAndRef = new byte[dataStream.readByte()];
            dataStream.read(newlineAndRef);
            String savedBaseName = new String(newlineAndRef);
            // These copies keep the position as loaded before the scripts below run.
            this.lastX = this.cameraX;
            this.colorIndex = this.cameraY;
            this.lastLevel = player.tileX;
            this.lastAp = player.tileY;
            this.lastMinX = player.pixelX;
            this.lastMinY = player.pixelY;
            this.lastDir = player.direction;
            i = 1;
            this.bestX = dataStream.readShort();
            this.bestY = dataStream.readShort();
            this.selectedIndex2 = dataStream.readByte();
            newlineAndRef = new byte[dataStream.readByte()];
            dataStream.read(newlineAndRef);
            this.labelA = new String(newlineAndRef);
            newlineAndRef = new byte[dataStream.readByte()];
            dataStream.read(newlineAndRef);
            this.labelB = new String(newlineAndRef);
            loadedBytes = 0;
            // The scripts run only after every field is read, so they see the restored state.
            this.runCommand("M" + this.baseLabel);
            this.runCommand("6" + savedBaseName);
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }

         scriptState = 3;
      } else {
         this.runScript(imageLoader, "/start.s");
         scriptState = 3;
      }

      player.skillIndex = activeSkill;
      this.avatar = this.menuIcons[0];
   }

   // Comma-separated entries alternate between the two target arrays.
   private void parsePairs(String showsplitscreen, int j1, String[] newGameLabel, String[] centerY) {
      String remaining = display.loadText(showsplitscreen);
      int j = 0;
      int start = 0;
      int count = remaining.length();

      // Only text followed by a comma is stored, and anything after the last comma is dropped. For
      // example, "a,b,c,d," fills the first array with a, c and the second with b, d. The file
      // must not hold more pairs than the arrays have room for.
      for(int i = 0; i < count; ++i) {
         if (remaining.charAt(i) == 44) {
            if (j % 2 == 0) {
               newGameLabel[j / 2] = new String(remaining.substring(start, i));
            } else {
               centerY[j / 2] = new String(remaining.substring(start, i));
            }

            ++j;
            start = i + 1;
         }
      }

   }

   public void saveGame() {
      // The field order below must match loadGame exactly, since the record holds no tags. Adding,
      // removing or reordering a field makes older saves load shifted values.
      this.updateSaveList(new StringBuffer().append(this.playerName).append(" ").append(player.level).append("级").toString(), this.playerName);

      try {
         Object emptyRef = null;
         Object emptyEntry = null;
         ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(dataOutputStream);
         out.writeShort(fileList.size());
         int unused = 0;
         RoleEntry mpTable = (RoleEntry)emptyRef;

         int i;
         for(i = 0; i < fileList.size(); ++i) {
            mpTable = (RoleEntry)fileList.elementAt(i);
            out.writeInt(mpTable.value);
         }

         out.writeShort(this.cameraX);
         out.writeShort(this.cameraY);
         out.writeShort(player.level);
         out.writeInt(player.experience);
         out.writeInt(player.nextExperience);
         out.writeInt(this.gold);
         out.writeInt(player.hp);
         out.writeInt(player.maxHp);
         out.writeInt(player.mp);
         out.writeInt(player.maxMp);
         out.writeInt(player.attack);
         out.writeInt(player.defense);
         out.writeShort(player.tileX);
         out.writeShort(player.tileY);
         out.writeShort(player.pixelX);
         out.writeShort(player.pixelY);
         out.writeByte(player.direction);
         out.writeInt(player.attackBonus);
         out.writeInt(player.defenseBonus);
         out.writeShort(player.strength);
         out.writeShort(player.agility);
         out.writeShort(player.vitality);
         out.writeShort(player.spirit);
         out.writeShort(player.dexterity);
         out.writeShort(player.luck);
         out.writeByte(player.rank);
         out.writeByte(this.selectedIndex2);
         out.writeByte(activeSkill);
         int levelCount = achieved.length;

         for(i = 0; i < levelCount; ++i) {
            out.writeByte(achieved[i]);
         }

         for(i = 0; i < 30; ++i) {
            out.writeByte(bagItems[i]);
            out.writeByte(bagCounts[i]);
         }

         for(i = 0; i < panelSize; ++i) {
            out.writeByte(equipItems[i]);
            out.writeByte(equipCounts[i]);
         }

         // Each string is stored as a one-byte length followed by its bytes, and loadGame reads it
         // back with that length.
         out.writeByte(this.baseLabel.length());
         out.write(this.baseLabel.getBytes());
         out.writeByte(this.baseName.length());
         out.write(this.baseName.getBytes());
         out.writeShort(this.bestX);
         out.writeShort(this.bestY);
         out.writeByte(this.selectedIndex2);
         out.writeByte(this.labelA.length());
         out.write(this.labelA.getBytes());
         out.writeByte(this.labelB.length());
         out.write(this.labelB.getBytes());

         RecordStore store = RecordStore.openRecordStore("ROLE" + this.playerName, true);
         if (store.getNumRecords() > 0) {
            // The role store keeps the whole save in record 1, which is replaced when it exists
            // and added otherwise.
            store.setRecord(1, dataOutputStream.toByteArray(), 0, dataOutputStream.toByteArray().length);
         } else {
            store.addRecord(dataOutputStream.toByteArray(), 0, dataOutputStream.toByteArray().length);
         }

         store.closeRecordStore();
         out.close();
         dataOutputStream.close();
      } catch (Exception e) {
         ;
      }

   }

   public void clearImageCache() {
      drawables.removeAllElements();
      // The old arrays are dropped before the gc call so they can be reclaimed before the new ones
      // are allocated.
      imageKeys = null;
      imageCache = (Image[][])null;
      System.gc();
      imageKeys = new String[imageCacheSize];
      imageCache = new Image[imageCacheSize][1];
      imageCacheCount = 0;
   }

   public Image[] loadImageSet(ResourceLoader loader, String resourceName, int tileWidth, int tileHeight, boolean useWhitePoint, boolean useBlackPoint) {
      int cachedIndex = -1;

      // A hit matches on the name only, so a later call with other tile sizes or flags gets the
      // frames built by the first call.
      for(int i = 0; i < imageCacheCount; ++i) {
         if (resourceName.compareTo(imageKeys[i]) == 0) {
            cachedIndex = i;
            break;
         }
      }

      if (cachedIndex == -1) {
         // There is no bound check, so no more than imageCacheSize (20) distinct names may be
         // loaded between calls to clearImageCache.
         imageKeys[imageCacheCount] = resourceName;
         Object unusedImage = null;
         Image sheet = loader.loadImage(resourceName);
         imageCache[imageCacheCount] = this.splitFrames(sheet, tileWidth, tileHeight);
         if (useWhitePoint) {
            // Append the frames rotated by 90, 180 and 270 degrees.
            int frameCount = imageCache[imageCacheCount].length;
            Object unusedFrames = null;
            Image[] guiLoader = new Image[frameCount * 4];

            for(int j = 0; j < frameCount; ++j) {
               guiLoader[j] = imageCache[imageCacheCount][j];
               // Transforms 6, 3 and 5 are Sprite's ROT270, ROT180 and ROT90. The four blocks of
               // frameCount entries are therefore the original, then 90 degrees counterclockwise,
               // 180 and 90 clockwise. Each region starts at 0,0 and is one tile in size, so the
               // split frames must be exactly tileWidth by tileHeight.
               guiLoader[j + frameCount] = Image.createImage(guiLoader[j], 0, 0, tileWidth, tileHeight, 6);
               guiLoader[j + frameCount * 2] = Image.createImage(guiLoader[j], 0, 0, tileWidth, tileHeight, 3);
               guiLoader[j + frameCount * 3] = Image.createImage(guiLoader[j], 0, 0, tileWidth, tileHeight, 5);
            }

            imageCache[imageCacheCount] = guiLoader;
            guiLoader = null;
         } else if (useBlackPoint) {
            // Append the horizontally mirrored frames.
            int frameCount = imageCache[imageCacheCount].length;
            Object unusedFrames = null;
            Image[] mirrored = new Image[frameCount * 2];

            for(int i = 0; i < frameCount; ++i) {
               mirrored[i] = imageCache[imageCacheCount][i];
               // Transform 2 is Sprite's MIRROR. Frame i of the mirrored half sits at frameCount +
               // i.
               mirrored[frameCount + i] = Image.createImage(mirrored[i], 0, 0, tileWidth, tileHeight, 2);
            }

            imageCache[imageCacheCount] = mirrored;
            mirrored = null;
         }

         ++imageCacheCount;
         return imageCache[imageCacheCount - 1];
      } else {
         return imageCache[cachedIndex];
      }
   }

}
