import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
   static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
         "\u9000\u51fa\u6e38\u620f"};
   static final String[] playerMenuItems = {"\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9"};
   static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
         "\u4fdd\u5b58\u9000\u51fa"};
   static final String[] helpMenuItems = {"\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"};
   static final String[] settingsMenuItems = {"\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"};
   static final String[] useDiscardItems = {"\u4f7f\u7528", "\u4e22\u5f03"};
   static final String[] equipDropItems = {"\u5378\u4e0b", "\u4e22\u5f03"};
   static final String[] buyCancelItems = {"\u4e70\u8fdb", "\u53d6\u6d88"};
   static final String[] sellCancelItems = {"\u5356\u51fa", "\u53d6\u6d88"};
   static final String[] upgradeMessages = {"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b",
         "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
   static final int[] menuOrder = {2, 0, 3, 5, 1, 4, 6, 7};
   static final int[] labelX = {10, 25, 45, 11, 25, 42, 25};
   static final int[] labelY = {13, 15, 14, 14, 17, 16, 15};
   public static SaveStore saveStore = new SaveStore();
   static final byte MAX_INDEX = 7;
   static byte gameState;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean busy;
   Form form;
   static ResourceLoader mainScript;
   static ResourceLoader fallbackScript;
   Image skillIcon;
   Image avatar;
   Image skillImage;
   Image background2;
   public Image[] menuIcons;
   public Image[] helpImages;
   Image coinImage;
   Image equipImage;
   Image menuBgImage;
   Image menuFrameImage;
   Image menuIconImage;
   Image digitImage;
   static Image mapBuffer;
   static Image rowBuffer;
   int menuIndex;
   int dialogMode;
   public static byte[] flags = new byte[4];
   byte[] mapData;
   Image[] tileImages;
   static Actor player;
   static Vector actors = new Vector<>();
   static Vector effects = new Vector<>();
   byte bytesPerCell = 2;
   int cameraX;
   int cameraY;
   String currentMapName;
   String[] mapLabels;
   int[] labelIds;
   int mapCols;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int viewCols;
   int viewRows;
   int facingActorId;
   int facingCell;
   boolean inDialog;
   int readPos;
   int frameCount;
   String requestedMap = null;
   String tilesetName;
   String baseLabel;
   String label = new String(" ");
   int eventStep;
   int startLevel;
   int cursorX;
   int cursorY;
   int mapFlags;
   boolean buyMode;
   public static boolean scriptRunning;
   boolean menuAutoOpen = true;
   boolean overlayOn = false;
   static byte[] bagItems;
   static byte[] bagCounts;
   int gold;
   static byte[] skillLevels;
   int lastSlot;
   int primarySlot;
   Menu mainMenu;
   Menu itemMenu;
   Menu itemChoiceMenu;
   Menu pauseMenu;
   Menu actionMenu;
   Menu detailMenu;
   Menu bagMenu;
   Menu equipMenu;
   Menu buyMenu;
   Menu skillMenu;
   Menu roleMenu;
   Menu helpPanel;
   Menu hudPanel;
   Menu dialogMenu;
   Menu titleMenu;
   Menu choicePanel;
   Menu settingsMenu;
   Menu confirmMenu;
   public static int scriptState;
   String nextMapName;
   public boolean redrawAll = true;

   private boolean hasSave(String name) {
      try {
         // Opening with create=true makes an empty store when none exists; that counts as no save,
         // and any failure also returns false.
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            store.closeRecordStore();
            return true;
         }
         store.closeRecordStore();
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   public int getLevelSpan() {
      // Levels 0 to 2 use fixed spans; later levels scale the previous span stored in gold.
      if (player.level == 0) {
         return 100;
      }
      if (player.level == 1) {
         return 400;
      }
      if (player.level == 2) {
         return 1000;
      }
      if (player.level > 2 && player.level < 7) {
         // gold is multiplied before dividing, so it must stay below about 10 million or the
         // product overflows int.
         return gold * (200 - (player.level - 3) * 10) / 105;
      }
      if (player.level >= 7 && player.level <= 10) {
         return gold * (170 - (player.level - 6) * 8) / 105;
      }
      if (player.level >= 11 && player.level < 20) {
         return gold * (150 - (player.level - 10) * 5) / 102;
      }
      if (player.level >= 20 && player.level < 30) {
         return gold * (130 - (player.level - 19) * 2) / 105;
      }
      // From level 30 up, each span is 2% larger than the last.
      return gold * 102 / 100;
   }

   public void levelUp() {
      // getLevelSpan runs before level++, so the new span is based on the level being left. At
      // level 4 with gold 1000 it gives 1000*190/105 = 1809.
      gold = getLevelSpan();
      player.maxHp = player.maxHp * 110 / 100;
      player.hp = player.maxHp;
      player.maxMp = player.maxMp * 115 / 100;
      player.mp = player.maxMp;
      player.maxAttack = player.maxAttack * 105 / 100;
      player.attack = player.maxAttack;
      player.defense += 5;
      player.skillPoints++;
      player.level++;
      // Clamps accuracy to 100; the other stats are left unclamped.
      if (player.accuracy > 100) {
         player.accuracy = 100;
      }
      saveGame();
   }

   public void loadGame(String name) {
      gameState = 13;
      this.requestedMap = name;
      // requestedMap and gameState are set even for the same name, but resources are reloaded only
      // when the name changes.
      if (label.compareTo(name) == 0) {
         return;
      }
      clearCache();
      clearImageCache();
      // The old loader is dropped and collected before the new one is built, so both are never
      // held at once.
      mainScript = null;
      System.gc();
      baseLabel = name;
      label = name;
      mainScript = new ResourceLoader(name, true);
   }

   public final int getTileX() {
      if (tileWidth <= 0) {
         return 0;
      }
      // cameraX becomes negative as the view scrolls, so its absolute value gives the pixel
      // offset; with tileWidth 16 and cameraX -40 this is tile 2.
      return Math.abs(cameraX) / tileWidth;
   }

   public final int getTileY() {
      if (tileHeight <= 0) {
         return 0;
      }
      return Math.abs(cameraY) / tileHeight;
   }

   public final int getVisibleCols() {
      // When the map's right edge is flush with the screen, no partial column shows, so the extra
      // column is left off.
      if (mapCols * tileWidth + cameraX == GameCanvas.screenWidth) {
         return viewCols;
      }
      return viewCols + 1;
   }

   public final int getVisibleRows() {
      if (mapRows * tileHeight + cameraY == GameCanvas.screenHeight) {
         return viewRows;
      }
      return viewRows + 1;
   }

   /**
    * Cells are stored row-major: the index is row * mapCols + col.
    */
   public final byte getCellAt(int col, int row, int layer) {
      return getCell(mapCols * row + col, layer);
   }

   public final byte getCell(int index, int layer) {
      // cell data starts after the 4-byte map header
      return (byte) Math.abs(mapData[index * 2 + layer + 4]);
   }

   public byte readByte() {
      byte value = mapData[readPos];
      readPos++;
      return value;
   }

   public void readBytes(byte[] target) {
      for (int i = 0; i < target.length; i++) {
         target[i] = mapData[readPos];
         readPos++;
      }
   }

   public boolean loadMap(String mapFile, String tileset) {
      // scriptState stays 4 while the map loads and becomes 3 once loading is done.
      scriptState = 4;
      cameraY = 0;
      cameraX = 0;
      redrawAll = true;
      currentMapName = nextMapName;
      if (hudPanel != null) {
         hudPanel = null;
      }
      mapLabels = null;
      clearImageCache();
      eventStep = 0;
      // The player is appended to actors on every map load and then reset.
      actors.addElement(player);
      player.reset();
      startLevel = player.level;
      readPos = 0;
      mapData = mainScript.loadData(mapFile);
      // The header bytes are signed, so sizes above 127 would read as negative.
      mapCols = readByte();
      mapRows = readByte();
      tileWidth = readByte();
      tileHeight = readByte();
      // Skips the cell grid; getCell reads it later straight out of mapData using the same 4-byte
      // offset.
      readPos += mapCols * mapRows * bytesPerCell;
      byte labelCount = readByte();
      mapLabels = new String[labelCount];
      labelIds = new int[labelCount];
      int index = 0;
      for (int i = 0; i < labelCount; i++) {
         // Java evaluates operands left to right, so the first byte read is the high byte. The
         // high byte keeps its sign, so ids of 0x8000 and above come out negative.
         int id = readByte() << 8 | readByte() & 0xff;
         // The length is a signed byte, so one label holds at most 127 bytes.
         byte length = readByte();
         labelIds[index] = id;
         // Decoded with the platform default charset.
         String text = new String(mapData, readPos, length);
         readPos += length;
         mapLabels[index] = text;
         index++;
      }
      mapFlags = readByte();
      loadTiles(tileset);
      tilesetName = tileset;
      viewCols = GameCanvas.screenWidth / tileWidth;
      viewRows = GameCanvas.screenHeight / tileHeight;
      // One extra tile in each direction leaves room for a partly visible column and row while
      // scrolling between tile boundaries.
      mapBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
      rowBuffer = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
      scriptState = 3;
      return true;
   }

   public void clearCache() {
      effects.removeAllElements();
      tileImages = null;
      System.gc();
   }

   public void loadTiles(String tileset) {
      clearCache();
      tileImages = ((GameCanvas) this).splitImage(mainScript.loadImage(tileset), tileWidth, tileHeight);
      System.gc();
   }

   public int findLabel(int id) {
      // Returns the first index with a matching id and a non-null text, or -1 if none is found.
      int length = labelIds.length;
      for (int i = 0; i < length; i++) {
         if (id == labelIds[i] && mapLabels[i] != null) {
            return i;
         }
      }
      return -1;
   }

   public boolean isSelectKey(int key) {
      // A select press is any of -6, -5 or the '5' key.
      if (key != -6 && key != 53 && key != -5) {
         return false;
      }
      return true;
   }

   private void performAction() {
      int handled = 0;
      if (player.actionState == 0) {
         // Talking to a faced actor takes priority over a skill; scriptState is set to 3 and the
         // method returns, so no skill fires on the same press.
         if (!hasObstacle(player) && !scriptRunning && !inDialog) {
            Actor target = findActor(facingActorId);
            if (target != null && facingCell >= 0 && facingCell < mapCols * mapRows) {
               if (target.script != null) {
                  runScript(mainScript, target.script);
               }
               scriptState = 3;
               return;
            }
         }
         // Outside a running script, a nonzero column 1 for the selected skill blocks the action
         // and shows a message instead.
         if (!scriptRunning && readTableValue(player.selectedSkill, 1) != 0) {
            player.say("\u8fd9\u8fb9\u4e0d\u884c", 500);
            return;
         }
         if (handled == 0 && player.selectedSkill >= 0) {
            // The effect applies only when column 8 is 1 and mp covers column 5. The action
            // animation from column 9 starts either way.
            if (readTableValue(player.selectedSkill, 8) == 1 && player.mp >= readTableValue(player.selectedSkill, 5)) {
               applySkillEffect(getSkillEffect(player.selectedSkill));
            }
            player.setAction((byte) 3, readTableValue(player.selectedSkill, 9));
         }
      }
   }

   public void clearSlot(int slot) {
      // The bonus is removed before the slot is overwritten, because applyBonus needs the item id
      // still stored there.
      applyBonus(bagItems[slot], 1, slot);
      bagItems[slot] = -1;
      if (bagMenu != null) {
         bagMenu.entries[slot] = null;
      }
      bagCounts[slot] = 0;
   }

   public void openPauseMenu() {
      int length = pauseMenuItems.length;
      String[] items = new String[length];
      for (int i = 0; i < length; i++) {
         items[i] = pauseMenuItems[i];
      }
      pauseMenu = new Menu(null, items, 22, 12, length, 1, 53);
      pauseMenu.initList();
      pauseMenu.focus();
      pauseMenu.setActive(true);
      gameState = 18;
   }

   public void keyPressed(int key) {
      // Keys are ignored while busy is set.
      if (busy) {
         return;
      }
      switch (gameState) {
         case 11:
            switch (key) {
               case -7:
                  {
                     menuAutoOpen = true;
                     Image[] images = ((GameCanvas) this).splitImage(fallbackScript.loadImage("/i.png"), 16, 16);
                     // Centres a 90-pixel-wide grid; on a 176-pixel screen x is 43.
                     mainMenu = new Menu(images, (GameCanvas.screenWidth - 90) / 2, GameCanvas.screenHeight - 75, 1, 4);
                     mainMenu.initGrid();
                     mainMenu.itemWidth = 18;
                     mainMenu.itemHeight = 18;
                     mainMenu.labels = playerMenuItems;
                     mainMenu.focus();
                     gameState = 16;
                     break;
                  }
               case -6:
                  openPauseMenu();
                  break;
               case -5:
                  performAction();
                  break;
               case -4:
                  keyRight = true;
                  break;
               case -3:
                  keyLeft = true;
                  break;
               case -2:
                  keyDown = true;
                  break;
               case -1:
                  keyUp = true;
                  break;
               case 35:
                  if (indexOfKey(2, 3) > -1) {
                     clearSlot(primarySlot);
                     refreshSlots();
                  }
                  break;
               case 42:
                  if (indexOfKey(0, 1) > -1) {
                     clearSlot(lastSlot);
                     refreshSlots();
                  }
                  break;
               case 48:
                  overlayOn = !overlayOn;
                  break;
               case 49:
               case 50:
               case 51:
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
                  {
                     // number keys 1..8 pick a skill
                     int skill = key - 49;
                     if (skillLevels[skill] > 0) {
                        player.selectedSkill = skill;
                        skillIcon = menuIcons[player.selectedSkill];
                        frameCount = 1;
                        performAction();
                        break;
                     }
                     player.say("魔法不足", 500);
                     break;
                  }
               case 57:
                  castSpell(1);
                  break;
               default:
                  break;
            }
            break;
         case 12:
            scriptState = 3;
            gameState = 11;
            break;
         case 14:
            if (key != -5 && key != -6 && key != -7 && key != -11) {
               break;
            }
            resetAndToggleView();
            break;
         case 16:
            mainMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            mainMenu = null;
            gameState = 11;
            break;
         case 17:
            if (itemMenu.layout == 3) {
               if (key == -1 || key == -2) {
                  itemChoiceMenu.handleKey(key);
               }
               if (key == -4 || key == 53 || key == -5) {
                  applyMenuChoice(itemChoiceMenu, 0, itemChoiceMenu.getSelected());
               }
            }
            // The -6 key switches focus between the item list (layout 7) and the choice list
            // (layout 3).
            if (key == -6) {
               if (itemMenu.layout == 7) {
                  itemMenu.layout = 3;
                  itemMenu.layoutOffset = 7;
                  itemChoiceMenu.focus();
                  break;
               }
               itemMenu.layout = 7;
               itemMenu.layoutOffset = 0;
               itemMenu.focus();
               break;
            }
            if (key != -7 && key != -11) {
               break;
            }
            itemMenu = null;
            itemChoiceMenu = null;
            gameState = 16;
            mainMenu.focus();
            break;
         case 18:
            pauseMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            pauseMenu = null;
            gameState = 11;
            break;
         case 24:
            if (actionMenu != null) {
               actionMenu.handleKey(key);
               if (key != -7 && key != -11) {
                  break;
               }
               // String[].equals is reference identity, so a branch only matches when the action
               // menu was built with that exact static array, not a copy of it.
               if (actionMenu.options.equals(useDiscardItems)) {
                  bagMenu.focus();
               } else if (actionMenu.options.equals(equipDropItems)) {
                  equipMenu.focus();
               } else if (actionMenu.options.equals(buyCancelItems)) {
                  buyMenu.focus();
               } else if (actionMenu.options.equals(sellCancelItems)) {
                  bagMenu.focus();
               }
               actionMenu = null;
               break;
            }
            if (!buyMode) {
               if (equipMenu.isFocused()) {
                  if (key == -4) {
                     bagMenu.focus();
                  }
                  equipMenu.handleKey(key);
               }
            } else if (buyMenu.isFocused()) {
               buyMenu.handleKey(key);
            }
            if (bagMenu.isFocused()) {
               if (key == 35) {
                  // sort the bag by item id, empty slots (-1) last
                  for (int i = 0; i < bagItems.length; i++) {
                     if (bagItems[i] == -1) {
                        bagItems[i] = 127;
                     }
                  }
                  for (int i = 0; i < bagItems.length - 1; i++) {
                     byte minItem = bagItems[i];
                     byte minCount = bagCounts[i];
                     int minIndex = i;
                     for (int k = i + 1; k < bagItems.length; k++) {
                        if (bagItems[k] < minItem) {
                           minItem = bagItems[k];
                           minIndex = k;
                           minCount = bagCounts[k];
                        }
                     }
                     // Item id and count are swapped together so each count stays with its item.
                     bagCounts[minIndex] = bagCounts[i];
                     bagCounts[i] = (byte) minCount;
                     bagItems[minIndex] = bagItems[i];
                     bagItems[i] = (byte) minItem;
                  }
                  for (int i = 0; i < bagItems.length; i++) {
                     if (bagItems[i] == 127) {
                        bagItems[i] = -1;
                     }
                  }
                  bagMenu = createMenu(0);
                  refreshSlots();
               }
               bagMenu.handleKey(key);
            }
            if (key != -7 && key != -11) {
               break;
            }
            avatar = null;
            equipImage = null;
            coinImage = null;
            bagMenu = null;
            equipMenu = null;
            buyMenu = null;
            buyMode = false;
            System.gc();
            // menuAutoOpen decides whether closing the bag goes back to the player menu or
            // straight to play.
            if (mainMenu != null && !menuAutoOpen) {
               gameState = 11;
               mainMenu = null;
               break;
            }
            if (mainMenu != null && menuAutoOpen) {
               gameState = 16;
               mainMenu.focus();
            }
            break;
         case 28:
            {
               if (detailMenu != null) {
                  // Upgrades happen only when the detail panel's first line is upgradeMessages[0]
                  // and a skill point is left.
                  if (isSelectKey(key) && player.skillPoints > 0 && detailMenu.options[0].compareTo(upgradeMessages[0]) == 0) {
                     player.skillPoints--;
                     // A skill at -1 is raised twice, so it goes straight to level 1 on its first
                     // upgrade.
                     if (skillLevels[skillMenu.getSelected()] == -1) {
                        skillLevels[skillMenu.getSelected()]++;
                     }
                     skillLevels[skillMenu.getSelected()]++;
                     showDetailMenu();
                  }
                  if (key != -7 && key != -11) {
                     break;
                  }
                  detailMenu = null;
                  int selected = skillMenu.getSelected();
                  initSkillMenu();
                  skillMenu.selected = selected;
                  skillMenu.focus();
                  break;
               }
               skillMenu.handleKey(key);
               int position = 0;
               // Finds where the current selection sits in menuOrder, so left and right move
               // through the skills in that order rather than by raw index.
               for (int i = 0; i < menuOrder.length; i++) {
                  if (menuOrder[i] == skillMenu.getSelected()) {
                     position = i;
                  }
               }
               if ((key == -3 || key == 4) && position > 0) {
                  position--;
               }
               if ((key == -4 || key == 6) && position < menuOrder.length - 1) {
                  position++;
               }
               // The selection is always written back from menuOrder, so it stays one of the
               // listed indices.
               skillMenu.selected = menuOrder[position];
               if (key != -7 && key != -11) {
                  break;
               }
               skillMenu = null;
               skillImage = null;
               background2 = null;
               System.gc();
               gameState = 16;
               mainMenu.focus();
               break;
            }
         case 38:
            roleMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            roleMenu = null;
            gameState = 104;
            break;
         case 39:
            // When several menus could be underneath, back returns to the pause menu first, then
            // the main menu, then the help panel, and only then resumes play.
            if (pauseMenu != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = 18;
               pauseMenu.focus();
               break;
            }
            if (mainMenu != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = 16;
               mainMenu.focus();
               break;
            }
            if (helpPanel != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = 41;
               helpPanel.focus();
               break;
            }
            if (key != -7 && key != -11) {
               break;
            }
            flags[1] = 0;
            resumeGame();
            gameState = 11;
            break;
         case 40:
            if (key == -6 || key == -5) {
               saveStore.prepare();
               gameState = 45;
            }
            if (key == -7 || key == -11) {
               helpImages = null;
               gameState = 16;
               mainMenu.focus();
            }
            ((Canvas) this).repaint();
            break;
         case 41:
            helpPanel.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            helpPanel = null;
            System.gc();
            gameState = 104;
            break;
         case 42:
            if (key != -7 && key != -11) {
               break;
            }
            gameState = 11;
            break;
         case 43:
            hudPanel.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            hudPanel = null;
            System.gc();
            gameState = 11;
            break;
         case 44:
            choicePanel.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            choicePanel = null;
            gameState = 16;
            mainMenu.focus();
            break;
         case 46:
            if (key != -7 && key != -6 && key != -11) {
               break;
            }
            gameState = 40;
            break;
         case 47:
            if (key != -7 && key != -11) {
               break;
            }
            gameState = 40;
            break;
         case 48:
            settingsMenu.handleKey(key);
            // handleKey may leave settingsMenu null, and then closing is skipped.
            if (key != -7 && key != -11 || settingsMenu == null) {
               break;
            }
            settingsMenu = null;
            System.gc();
            gameState = 104;
            titleMenu.focus();
            break;
         case 49:
            settingsMenu.handleKey(key);
            if (key != -7 && key != -11 || settingsMenu == null) {
               break;
            }
            settingsMenu = null;
            System.gc();
            gameState = 18;
            pauseMenu.focus();
            break;
         case 50:
            confirmMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            confirmMenu = null;
            gameState = 38;
            roleMenu.focus();
            break;
         case 51:
            if (key != -7 && key != -11) {
               break;
            }
            menuBgImage = null;
            menuFrameImage = null;
            menuIconImage = null;
            digitImage = null;
            gameState = 44;
            choicePanel.focus();
            break;
         case 52:
            if (key == -7) {
               returnToTitle();
            }
            break;
         case 101:
            {
               // The title menu is rebuilt on the next key after a back press from state 104.
               String[] items = new String[mainMenuItems.length];
               for (int i = 0; i < mainMenuItems.length; i++) {
                  items[i] = mainMenuItems[i];
               }
               titleMenu = new Menu(null, items, 20, 30, mainMenuItems.length, 1, 60);
               titleMenu.style = 1;
               gameState = 104;
               break;
            }
         case 102:
            if (dialogMode == 2 || dialogMode == 0) {
               dialogMenu.handleKey(key);
               if (key != -7 && key != -11) {
                  if (key == -1) {
                     dialogMenu.autoScroll = false;
                     // Scrolling up only happens when at least 3 pixels remain, so scrollY never
                     // goes below zero.
                     if (dialogMenu.scrollY >= 3) {
                        dialogMenu.scrollY -= 3;
                     }
                  } else if (key == -2) {
                     dialogMenu.autoScroll = false;
                     // Scrolling down continues while scrollY is at or below maxScroll, so it can
                     // end up to 3 pixels past it.
                     if (dialogMenu.scrollY <= dialogMenu.maxScroll) {
                        dialogMenu.scrollY += 3;
                     }
                  } else {
                     dialogMenu.autoScroll = false;
                  }
               } else {
                  dialogMenu = null;
                  gameState = 41;
               }
            }
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
            break;
         case 104:
            titleMenu.handleKey(key);
            menuIndex = titleMenu.getSelected();
            switch (key) {
               case -11:
               case -7:
                  gameState = 101;
                  break;
               case -6:
               case -5:
               case 53:
                  switch (menuIndex) {
                     case 0:
                        startNewGame();
                        gameState = 38;
                        break;
                     case 1:
                        {
                           int length = helpMenuItems.length;
                           String[] items = new String[length];
                           for (int i = 0; i < length; i++) {
                              items[i] = helpMenuItems[i];
                           }
                           helpPanel = new Menu(null, items, 10, 40, length, 1, 53);
                           helpPanel.initPanel();
                           helpPanel.focus();
                           helpPanel.setActive(true);
                           gameState = 41;
                           break;
                        }
                     case 2:
                        {
                           int length = settingsMenuItems.length;
                           String[] items = new String[length];
                           for (int i = 0; i < length; i++) {
                              items[i] = settingsMenuItems[i];
                           }
                           settingsMenu = new Menu(null, items, 10, 40, length, 1, 63);
                           loadSettings();
                           settingsMenu.initPanel();
                           settingsMenu.focus();
                           settingsMenu.setActive(true);
                           gameState = 48;
                           break;
                        }
                     case 3:
                        gameState = -1;
                        GameMidlet.quit();
                        return;
                     default:
                        break;
                  }
                  // Quitting sets gameState to -1 and returns first, so onMenuChosen runs only for
                  // the other choices.
                  if (gameState != -1) {
                     onMenuChosen();
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }
}
