/*
 * Runs the whole game on one canvas. The constructor loads the settings and shared images, then
 * starts a thread whose run loop steps the script interpreter, advances play and repaints every
 * frameDelay milliseconds. paint and keyPressed both branch on the static gameState byte. Script
 * files are split into scriptLines and run one line per frame by stepScript through runCommand,
 * and scriptState gates that stepping as well as player movement and contact scripts. The player,
 * the other actors and the effects live in static fields and Vectors shared with Actor and Effect,
 * and the map is drawn from a tile buffer that updateScroll shifts as the camera moves. Roles,
 * settings, reached scenes and saves persist in record stores, and onMenuAction receives menu
 * selections, telling menus apart by which field holds the sender.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable supplies the frame loop that the constructor starts on its own thread. CommandListener
 * receives the commands of the name-entry, revive and ranking forms, and commandAction tells these
 * apart by the Displayable and by comparing Command references.
 */
public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * A new field is created each time the new-role form is built from the role menu.
     * commandAction reads its string when okCommand arrives, so it must be set before that form is
     * shown.
     */
    TextField nameField;
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
    Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    static final String colonText = ":";
    /**
     * Entry 0 is shown by help option 0 and entry 1 by help option 2. Each is wrapped to
     * screenWidth - 18 pixels by wrapText, which also breaks at the embedded newlines.
     */
    static final String[] introTexts = {
        "\n\n           \u9ed1\u6697\u7834\u574f\u795e\u4e4b\u795e\u9b54\u5916\u4f20\n\n      \u8fd9\u662f\u4e00\u4e2aARPG\u6e38\u620f\uff0c\u8f6c\u4e16\u7075\u4eba\u7537\u4e3b\u89d2\u5723\u96f7\u65af\u7279\u56e0\u4e00\u573a\u7f18\u6e90\u800c\u5377\u5165\u5176\u4e2d\uff0c" +
        "\u540c\u65f6\u4e5f\u80cc\u8d1f\u7740\u4e09\u754c\u548c\u5e73\u7684\u91cd\u4efb\uff0c\u56e0\u6b64\u518d\u6b21\u5c55\u5f00\u4e86\u795e\u9b54\u5927\u6218\u2026\u2026\n\n        - \u6309\u952e\u8bf4\u660e -\n\n" +
        "*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n" +
        "\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
        "\n\n  \u9ed1\u6697\u7834\u574f\u795e\u4e4b\u795e\u9b54\u5916\u4f20\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nEXAMPLESTUDIO\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n"
    };
    static final String goldLabel = "\u91d1\u5e01";
    static final String[] titleMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    static final String pointsLabel = "\u5269\u4f59\u70b9\u6570:";
    static final String newRoleLabel = "\u65b0\u5efa\u89d2\u8272";
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
    static final String selectRoleLabel = "\u9009\u62e9\u89d2\u8272";
    static final String priceLabel = "\u4ef7\u683c:";
    static final String[] playerMenuItems = {"\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9"};
    /**
     * The score screen draws these next to scoreValues, which onMenuAction fills with exp, level
     * and gold in that order. The ranking category menu copies the same three labels, so
     * rankCategory indexes them the same way.
     */
    static final String[] STAT_LABELS = {"\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"};
    // 属性名称
    static final String[] statNames = {"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf"};
    /**
     * Ten labels, one for each line that buildStatusLines builds. That array of lines is sized
     * from this one, so adding a label here means adding a line at the same index there.
     */
    static final String[] statusLabels = {"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"};
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa"};
    static final String[] helpMenuItems = {"\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"};
    static final String[] effectHelpItems = {"\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"};
    static final String savingText = "\u6b63\u5728\u4fdd\u5b58\u6570\u636e...";
    static final String[] enterDeleteItems = {"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};
    static final String[] useDiscardItems = {"\u4f7f\u7528", "\u4e22\u5f03"};
    static final String[] equipDropItems = {"\u5378\u4e0b", "\u4e22\u5f03"};
    static final String[] buyCancelItems = {"\u4e70\u8fdb", "\u53d6\u6d88"};
    static final String[] sellCancelItems = {"\u5356\u51fa", "\u53d6\u6d88"};
    static final String skillPointsLabel = "\u6280\u80fd\u70b9:";
    static final String enterNameLabel = "\u8f93\u5165\u73a9\u5bb6\u540d\u5b57:";
    static final String notEnoughGoldMsg = "\u91d1\u94b1\u4e0d\u8db3\uff01";
    static final String goldPrompt = "\u91d1\u94b1:";
    static final String blockedMsg = "\u8fd9\u8fb9\u4e0d\u884c";
    static final String bagFullMsg = "\u7269\u54c1\u7bb1\u5df2\u6ee1";
    static final String notEnoughMagicMsg = "\u9b54\u6cd5\u4e0d\u8db3";
    static final String levelUpToLabel = "\u5347\u7ea7\u81f3:";
    static final String gotGoldLabel = "\u5f97\u5230\u91d1\u94b1:";
    static final String gotLabel = "\u5f97\u5230:";
    static final String levelSuffix = "\u7ea7";
    static final String levelNotReachedMsg = "\u7b49\u7ea7\u672a\u8fbe\u5230";
    /**
     * upgradeStatus returns one of these three strings. The skill screen lets a skill point be
     * spent only when the detail menu's first option equals entry 0, so that entry also acts as
     * the permission to upgrade.
     */
    static final String[] upgradeMessages = {"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
    /**
     * showItemMenu indexes this array by statColumns[i] - 3, so entry k labels item table column k
     * + 3. Column 3 is the level requirement and columns 4 to 9 are the stat bonuses.
     */
    static final String[] upgradeLabels = {
        "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b", "\u589e\u52a0\u653b\u51fb",
        "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387", "\u589e\u52a0\u8010\u529b"
    };
    /**
     * showDetailMenu uses entry 0 for the required level, entry 1 for the current level and entry
     * 3 for the magic cost. Entries 4 to 8 are the effect line, chosen by skill table column 8 (0
     * or less, 1, 2, 3, 4).
     */
    static final String[] skillLabels = {
        "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8", "\u6d88\u8017\u6cd5\u529b",
        "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d", "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709"
    };
    static final int[] levelList = {3, 4, 5, 6, 7, 8, 9};
    /**
     * These eight-entry tables run in parallel with frameWidths, frameHeights, skillCellX and
     * skillCellY. All must keep the same length and order.
     */
    // 物品分组大小
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] frameWidths = {12, 14, 12, 13, 12, 16, 13, 13};
    static final int[] frameHeights = {12, 14, 8, 10, 16, 16, 16, 16};
    /**
     * In the skill screen, left and right walk this list, not the cell order. The selected skill's
     * position in the list is found and moved by one, and the entry at the new position becomes
     * the selection. With skill 0 selected (position 1), left selects position 0, which is skill
     * 2.
     */
    static final int[] menuOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    /**
     * Rectangles of the seven equipment slots, passed to setCellRects in createPanel. Index k is
     * equip slot k, the same index that indexOfSlot returns.
     */
    static final int[] equipCellX = {10, 25, 45, 11, 25, 42, 25};
    static final int[] equipCellY = {30, 20, 30, 63, 45, 65, 97};
    static final int[] equipCellW = {13, 15, 14, 14, 17, 16, 15};
    static final int[] equipCellH = {13, 15, 14, 19, 19, 16, 15};
    /**
     * Paired by index with skillCellY: eight positions, one per skill menu icon.
     */
    static final int[] skillCellX = {20, 20, 68, 56, 56, 82, 82, 82};
    static final int[] skillCellY = {45, 70, 14, 45, 70, 45, 70, 98};
    static final byte[] tileIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * indexOfSlot looks up an item group here and returns its position as the equip slot, so group
     * 3 maps to slot 0 and group 1 to slot 1. A group that is not listed, such as group 0, gives
     * -1, and the bag's use action then consumes the item instead of equipping it.
     */
    static final byte[] equipSlotOrder = {3, 1, 2, 4, 5, 6, 7};
    /**
     * dropLoot picks an id uniformly from one of these pools. When the grade roll succeeds, the
     * common, uncommon, rare and epic pools give grades 1, 2, 3 and 4.
     */
    byte[] itemsCommon = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] itemsUncommon = {11, 14, 18, 19, 24, 29, 33};
    byte[] itemsRare = {9, 12, 15, 20, 25, 30, 34};
    byte[] itemsEpic = {21, 31};
    /**
     * One byte per scene, set to 1 once the scene is reached. runCommand '8' writes this array as
     * the first record of the role's SCENE store when that store is empty, and showSceneSelect
     * reads the record back into sceneRecord.
     */
    static byte[] sceneFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final String[] locationNames = {"\u5c01\u9b54\u9547", "\u4f0f\u725b\u5c71", "\u51b7\u886b\u5bc6\u6797", "\u795e\u9b54\u5e7b\u5883"};
    int sceneIndex;
    /**
     * Filled with the player's exp, level and gold when the score screen opens, in the order of
     * STAT_LABELS.
     */
    public static int[] scoreValues = new int[3];
    /**
     * The row chosen in the ranking category menu. It picks which of the three parsed ranking
     * sections, and which rankTexts entry, the top-ten screen draws.
     */
    public static int rankCategory;
    String[] rankTexts = new String[3];
    String[][] slotLabels = new String[3][10];
    /**
     * playerNames and playerScores are indexed [category][place], with ten places per category.
     * onStateEvent resets every entry to "***" and "0" before copying the received values in.
     */
    String[][] playerNames = new String[3][10];
    String[][] playerScores = new String[3][10];
    /**
     * Fetches the ranking data. onStateEvent(1) parses its data bytes, and onStateEvent(3) or
     * (101) starts the fetch the first time only.
     */
    public static StatsPanel rankingClient = new StatsPanel();
    static final byte STATE_0 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_2 = 2;
    static final byte STATE_3 = 3;
    static final byte STATE_4 = 4;
    static final byte STATE_5 = 5;
    static final byte STATE_6 = 6;
    static final byte STATE_7 = 7;
    static final byte STATE_8 = 8;
    static final byte MAX_ITEMS = 9;
    static final byte KIND_1 = 1;
    static final byte KIND_5 = 5;
    static final byte KIND_7 = 7;
    static final byte KIND_4 = 4;
    static final byte KIND_6 = 6;
    static final byte KIND_9 = 9;
    /**
     * Static, so the whole game shares one current screen; run, paint and keyPressed all branch on
     * it. The value -1 is set only when quitting, and it stops run and keyPressed from repainting.
     */
    static byte gameState;
    /**
     * showMessage sets this to the state that was active. resetAndToggleView returns to it, or to
     * play when it equals the state being left.
     */
    byte stateBeforeMessage;
    /**
     * hideNotify records the current state here, except state 52 itself. restoreState puts it back
     * when the right soft key is pressed on the interrupted screen.
     */
    byte savedState;
    static final byte STATE_STARTUP = 100;
    static final byte STATE_TITLE_PROMPT = 101;
    static final byte STATE_TEXT_DIALOG = 102;
    static final byte STATE_TITLE_MENU = 104;
    static final byte STATE_99 = 99;
    static final byte STATE_PLAY = 11;
    static final byte STATE_12 = 12;
    static final byte STATE_LOADING = 13;
    static final byte STATE_MESSAGE = 14;
    static final byte STATE_PLAYER_MENU = 16;
    static final byte STATE_CHARACTER = 17;
    static final byte STATE_PAUSE_MENU = 18;
    static final byte STATE_BAG = 24;
    static final byte STATE_SKILLS = 28;
    static final byte STATE_ROLE_LIST = 38;
    static final byte STATE_HELP = 39;
    static final byte STATE_SCORE = 40;
    static final byte STATE_TITLE_HELP = 41;
    static final byte STATE_42 = 42;
    static final byte STATE_SCENE_MENU = 43;
    static final byte STATE_RANK_CATEGORY = 44;
    static final byte STATE_CONNECTING = 45;
    static final byte STATE_CONNECT_FAILED = 46;
    static final byte STATE_RANKING_RECEIVED = 47;
    static final byte STATE_TITLE_SETTINGS = 48;
    static final byte STATE_GAME_SETTINGS = 49;
    static final byte STATE_ROLE_CHOICE = 50;
    static final byte STATE_TOP_TEN = 51;
    static final byte STATE_INTERRUPTED = 52;
    // 按键状态
    public static boolean keyUp;
    /**
     * keyUp, keyDown, keyLeft and keyRight are set by the direction keys during play and cleared
     * together by keyReleased and hideNotify. tick moves along at most one of them per frame,
     * checking down, up, right and left in that order.
     */
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean running;
    /**
     * While this is true, keyPressed ignores every key and tick counts idle frames instead of
     * moving. keyReleased and hideNotify clear it.
     */
    public static boolean idleMode;
    public static boolean dirty;
    /**
     * 0 selects the ordinary shop and 1 the shop whose purchases are paid by text message. setMode
     * sets it, closing the bag puts it back to 0, and getScaledValue also branches on it.
     */
    public static int gameMode;
    public static int mapStage;
    String[] armNames;
    String[] armDescs;
    static byte[] saveData;
    /**
     * createMenu's default branch builds this as the identity list 0..n-1 over itemNames. The
     * mode-1 buy menu therefore shows every item, and cell k stands for item k.
     */
    byte[] panelOrder;

    /**
     * The revive form built by showEndForm. commandAction recognises it by reference, so only the
     * most recently built form answers.
     */
    Form confirmForm;
    Form infoForm;
    Form statusForm;
    Form helpForm;
    Form createForm;

    /**
     * Replaced whenever showEndForm or showCreateForm builds a form, so commandAction compares
     * against the commands of the last form shown.
     */
    Command exitCommand;
    Command actionCommand;
    private static int idCounter = 1;
    String smsBody;
    String smsPort;
    /**
     * Destination number for the revive and ranking messages that commandAction sends.
     */
    String serialKey = "SMS_NUMBER_PLACEHOLDER";
    /**
     * Field initialisers run before the constructor body, so each of these three codes already
     * ends with the first four bytes of /sms.txt when the constructor starts.
     */
    public String smsCodeA = "SMS_CODE_A_PLACEHOLDER" + readResourceHeader("/sms.txt");
    public String smsCodeB = "SMS_CODE_B_PLACEHOLDER" + readResourceHeader("/sms.txt");
    public String smsCodeC = "SMS_CODE_C_PLACEHOLDER" + readResourceHeader("/sms.txt");
    int counter;
    /**
     * Direction codes used by setFacing, canMove and advanceSprite: 1 moves down (y grows), 2
     * left, 3 up and 4 right. Stances above 4 are diagonal and are split into these components.
     */
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte KEY_5 = 5;
    static final byte KEY_6 = 6;
    static final byte KEY_7 = 7;
    static final byte KEY_8 = 8;
    static final int COLOR_RED = 0xFF0000;
    static final int COLOR_WARM = 12933414;
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_YELLOW = 0xFFFF00;
    static final int COLOR_GRAY = 0x727272;
    static final int COLOR_BLACK = 0x000000;
    static final int COLOR_DARK_GRAY = 0x222222;
    static final int COLOR_BLUE = 0x0000FF;
    /**
     * drawRotatedImage switches on these values. ROTATE_90, ROTATE_180, ROTATE_270 and
     * FLIP_HORIZONTAL map to the image transforms 6, 3, 5 and 2.
     */
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    Image splashImage;
    private Thread gameThread;
    /**
     * Milliseconds per frame. run waits until this much time has passed since the frame began, and
     * the message state adds it to messageElapsed every frame.
     */
    public static int frameDelay;
    // 资源加载器
    static ResourceLoader mainPak;
    /**
     * This class sets commonPak only in the constructor. loadScript falls back to it when mainPak
     * lacks a script, and it supplies the effect sheets, icons and menu images.
     */
    static ResourceLoader commonPak;
    static ResourceLoader menuPak;
    /**
     * 8 by 8 frames of /r.png, used by drawPanel. Frames 0, 2, 6 and 8 are the corners, 1 and 7
     * the top and bottom edges, and 3 and 5 the left and right edges.
     */
    Image[] panelImages;
    Image skillIcon;
    Image portraitImage;
    Image skillPanelImage;
    Image lockImage;
    /**
     * 16 by 16 frames of /mf.png, indexed by skill number; the HUD's skillIcon is one of these.
     */
    public Image[] skillIcons;
    public Image[] loadingFrames;
    public Image[] softkeyImages;
    Image barImage;
    Image barTile;
    Image moneyIcon;
    Image equipImage;
    Image rankTitleImage;
    Image rankLineImage;
    Image rankHeaderImage;
    Image digitsImage;
    Image tempImage;
    Image backgroundImage;
    Image arrowImage;
    /**
     * mapBuffer holds the visible tiles plus one spare row and column, starting at tile
     * (lastScrollX, lastScrollY). rowBuffer is one tile row tall and is scratch space when the
     * buffer is shifted left or up. loadMap rebuilds both.
     */
    static Image mapBuffer;
    static Image rowBuffer;
    int barHeight;
    /**
     * Copy of the SCENE record. The scene menu loads scene n only when byte n - 1 is 1.
     */
    byte[] sceneRecord;
    /**
     * Indexed by mask number 0 to 2. maskBuffers[i] and maskPixels[i] must each hold maskWidths[i]
     * * maskHeights[i] ints, because the blend loops read and write that many.
     */
    static int[][] maskPixels = new int[3][1];
    static int[][] maskBuffers = new int[3][1];
    static int[] maskWidths = new int[3];
    static int[] maskHeights = new int[3];
    public static int[] stageCodes = {2, 1, 3, 0, 1, 3, 1, 1, 0};
    int menuIndex;
    int introPhase;
    int blinkCounter;
    // 标志位
    public static byte[] settings = new byte[4];
    public static final int FLAG_133 = 133;
    public static final int FLAG_0A = 0;
    public static final int FLAG_0B = 0;
    public static final int FLAG_0C = 0;
    /**
     * In hex this is 0x85000000, alpha 0x85 over black. drawColorBlock draws it with alpha
     * processing, so translucent panels darken whatever lies under them.
     */
    public static int panelColor = -2063597568;
    /**
     * The layout that loadMap reads: four header bytes (columns, rows, tile width, tile height),
     * then two bytes per cell for layers 0 and 1, then the label table, then the empty-tile value.
     * Cell bytes start at offset 4.
     */
    byte[] mapData;
    public static byte[] spriteData;
    public static byte delimiter = 44;
    /**
     * Frames of the map tileset. A cell value v draws tileImages[v - 1], so a value of 0 draws
     * nothing.
     */
    Image[] tileImages;
    // 玩家
    static Actor player;
    /**
     * Once loadMap runs, element 0 is the player: updateEnemy's loop starts at 1 and canMove
     * treats index 0 as the player. clearImageCache empties this list.
     */
    static Vector actors = new Vector();
    // 特效列表
    static Vector effects = new Vector();
    /**
     * Bytes per map cell, one per layer. loadMap skips mapCols * mapRows * bytesPerCell bytes, and
     * isWalkable checks this many bytes per cell.
     */
    byte bytesPerCell = 2;
    /**
     * cameraX and cameraY are 0 or negative, and the map is drawn shifted left and up by their
     * size. tryScroll keeps each between screen size minus map size and 0.
     */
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
    /**
     * loadImageSet fills the cache slots in order; clearImageCache resets the count and both
     * arrays.
     */
    static byte imageCacheCount;
    static byte imageCacheSize = 20;
    static String[] imageKeys = new String[imageCacheSize];
    static Image[][] imageCache = new Image[imageCacheSize][1];
    byte mapCode;
    /**
     * Id of the actor that canMove last found touching, or -1 after removeSprite or after the
     * player runs into the map edge. resolveAttack, performAction and addSprite look this actor
     * up.
     */
    int lastContactId;
    /**
     * Index of the last tile canMove tested, or -1 when the move left the map. performAction only
     * talks to an actor when this lies inside the map.
     */
    int checkedTile;
    // 击中的目标 ID
    boolean blocked;
    /**
     * Set when a talkable non-player that is moving touches the player actor at index 0.
     * updateEnemy reads it to choose between attacking and turning away.
     */
    boolean touchedPlayer;
    /**
     * Read cursor into mapData for readByte and readBytes; loadMap resets it to 0 first.
     */
    int readPos;
    /**
     * Counts frames since startLoading reset it to 0. The startup state loads on tick 1, and play
     * restores energy every 8th tick and magic every 3rd.
     */
    int tickCount;
    /**
     * Frames since the bottom text was set. Below 20 the skill name shows, and from 20 to 39
     * statusMessage shows. Setting it to 20 shows a status message for 20 frames; the skill keys
     * set it to 1 to show the skill name.
     */
    int messageTimer;
    int pendingIndex;
    /**
     * The name most recently passed to loadPak, even when nothing was reloaded. loadScriptFile
     * copies it into pakName.
     */
    String requestedPak = null;
    /**
     * The tile the player's centre was on at the last move. A map label script fires only when the
     * centre enters a different tile.
     */
    int lastTile;
    String tilesetName;
    boolean needsLoad;
    String pakName;
    /**
     * Name of the pack now held in mainPak. loadPak reloads only for a different name, and " "
     * forces the next loadPak to reload.
     */
    String loadedPak = new String(" ");
    /**
     * Source of ids for the sprites addSprite creates. It is incremented before use, so the first
     * sprite on a map gets id 1, and loadMap resets it to 0.
     */
    int spriteCount;
    /**
     * Set from hasSave when a role is picked. resolvePending applies the saved camera and player
     * position once, then clears it.
     */
    boolean restoreFromSave;
    /**
     * The player's level when the current map was loaded. addSprite strengthens monsters by how
     * many levels the player has gained since then.
     */
    int startLevel;
    /**
     * The saved* fields hold the camera and player position read from the save. resolvePending
     * copies them back after the map script has placed the player, and addSprite uses savedPosX
     * and savedPosY as the player's spot.
     */
    int savedCameraX;
    int savedCameraY;
    int savedPosX;
    int savedPosY;
    int savedScreenX;
    int savedScreenY;
    byte savedDirection;
    int pendingFrame;
    /**
     * queuedTypes and queuedCounts take their length from queueSize when the object is built. It must stay
     * declared above them, and a later change does not resize them.
     */
    int queueSize = 5;
    /**
	 * queuedTypes holds the type and queuedCounts the count of each spawnSprites call.
	 */
    int[] queuedTypes = new int[queueSize];
    int[] queuedCounts = new int[queueSize];
    /**
     * Number of entries of queuedTypes and queuedCounts in use. spawnSprites stops recording at
     * queueSize - 1 entries.
     */
    int queueCount;
    /**
     * The layer-0 value read after the label table. spawnSprites and the minimap treat cells with
     * this value as open ground.
     */
    int emptyTile;
    /**
     * loadGame loads /arm.g into this and then replaces it with /arm1.g, so afterwards it holds
     * /arm1.g. The first two bytes are a big-endian count, and getScaledValue reads the 16-bit
     * cells that follow.
     */
    static byte[] itemTable;
    static byte skillRowCells = 10;
    static byte skillCellBytes = 2;
    static byte itemRowCells = 10;
    static byte itemCellBytes = 2;
    String[] itemNames;
    String[] itemDescs;
    /**
     * Loaded from /sk.g, with the same layout as itemTable, and read through readTableValue. Its
     * count also sizes skillLevels.
     */
    static byte[] skillTable;
    String[] skillNames;
    String[] skillDescs;
    /**
     * 16 by 16 frames of /a.png, indexed by item id; toImages and the HUD take item icons from
     * here.
     */
    Image[] iconFrames;
    /**
     * The selected skill, kept across saves. loadGame copies it to player.selectedSkill at the
     * end.
     */
    public static int activeSkill;
    /**
     * The first space-separated field of the chosen role label. It names that role's ROLE and
     * SCENE record stores.
     */
    String playerName;
    /**
     * The role entries that deleteRole keeps; they are written back, in the same order, to the
     * rebuilt RLS store.
     */
    String[] keptRoles;
    /**
     * True while a shop opened by setMode is showing. The right panel is then buyMenu instead of
     * the equipment panel, and bag items offer sell instead of use.
     */
    boolean buyMode;
    /**
     * startLoading sets this and script command 'f' clears it. performAction talks to a touched
     * actor, and refuses some skills, only while it is false.
     */
    public static boolean inBattle;
    /**
     * setMode clears this, so closing a bag that setMode opened goes straight back to play.
     * Opening the player menu with its own key sets it again.
     */
    boolean showPlayerMenu = true;
    boolean showMinimap = false;
    boolean helpHints = false;
    int cursorX;
    int cursorY;
    /**
     * returnPak, returnScript and the return tile name a map spot to come back to. returnStep
     * moves through -1, 0, 1, 2 and 3 via script command 'g', resolvePending and any item whose
     * column 0 is 5.
     */
    String returnPak = " ";
    String returnScript = " ";
    int returnTileX;
    int returnTileY;
    /**
     * -1 means no return is pending. loadGame resets it and then reads it back from the save.
     */
    int returnStep = -1;
    /**
     * Text drawn at the bottom right while messageTimer is between 20 and 39; paint clears it once
     * the timer reaches 40.
     */
    String statusMessage = "";
    int idleFrames;
    static final int ROW_LIMIT = 30;
    /**
     * Thirty bag slots of item ids, with -1 for an empty slot. bagGrades holds the grade, 0 to 4,
     * for the same slot and must always be moved with it.
     */
    static byte[] bagItems;
    /**
     * Grade of the item in each bag slot. Grades 1 to 4 raise the item's values by 10, 18, 30 and
     * 50 percent in getScaledValue.
     */
    static byte[] bagGrades;
    /**
     * equipItems and equipGrades are sized from panelSize in the same way, so panelSize must stay
     * declared first.
     */
    static byte panelSize = 7;
    /**
     * equipItems holds the item id in each equipment slot, or -1. equipGrades holds that item's
     * grade, which applyBonus reads when the item is taken off.
     */
    static byte[] equipItems = new byte[panelSize];
    static byte[] equipGrades = new byte[panelSize];
    /**
     * The exp span of the level before the current one. getLevelSpan scales it for levels above 2,
     * and it is saved with the role.
     */
    int levelSpan;
    /**
     * Level of each skill, indexed like skillTable. 0 means not learned, and the skill screen
     * draws a lock over such skills.
     */
    static byte[] skillLevels;
    /**
     * The full label of the chosen role, such as "abc 3级". Its first field is playerName, and the
     * score screen draws it.
     */
    public static String currentRole = "player";
    /**
     * Number of labels in the role menu, including the new-role entry.
     */
    int characterCount;
    /**
     * hpItemSlot is the bag slot of the first healing item (id 0 or 1) and mpItemSlot that of the
     * first magic item (id 2 or 3), or -1. The * and # keys use them and the HUD draws their
     * icons.
     */
    int hpItemSlot;
    int mpItemSlot;
    /**
     * onMenuAction identifies a menu by comparing the sender with these fields, so a menu must be
     * stored in its field before it reports a selection.
     */
    Menu playerMenu;
    Menu statusMenu;
    Menu attributeMenu;
    Menu pauseMenu;
    Menu messageMenu;
    Menu actionMenu;
    Menu detailMenu;
    Menu bagMenu;
    Menu equipMenu;
    Menu buyMenu;
    Menu skillMenu;
    Menu roleMenu;
    Menu helpPanel;
    Menu sceneMenu;
    Menu dialogMenu;
    Menu titleMenu;
    Menu rankCategoryMenu;
    Menu settingsMenu;
    Menu confirmMenu;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    /**
     * Message display time in milliseconds. messageElapsed adds frameDelay each frame, and the
     * message closes when it reaches this value: 1000 ms at 80 ms per frame closes on the 13th
     * frame.
     */
    int messageDuration;
    int messageElapsed;
    /**
     * Lines of the last message after wrapText, as shown by messageMenu.
     */
    static String[] pageLines;
    /**
     * startLoading clears this and resolvePending sets it.
     */
    boolean paused = true;
    /**
     * The title passed to startLoading, drawn at the top of the play screen.
     */
    String mapName;
    private static int scriptPos;
    /**
     * Total for the progress bar: the number of lines before the first '4' or 'I' command, or all
     * lines if neither appears.
     */
    public int loadingTotal;
    /**
     * Lines of the loaded script, trimmed and without blank lines; stepScript runs them in order.
     */
    private static Vector scriptLines;
    /**
     * Script variables as RoleEntry name and value pairs, created by '7' commands while /var.s
     * runs. The save stores their values by position, so the order in which /var.s creates them
     * must not change.
     */
    public static Vector variables;
    /**
	 * 5 allows tile and actor scripts to fire, and firing sets 3. moveToTile and showMessage hold 4
	 * while they run.
	 */
    public static int scriptState;
    /**
     * Name of the file loadScript last read. loadMap copies it to currentMapName, which saveGame
     * stores.
     */
    String scriptName;
    /**
     * loadMap sets this so that the next updateScroll redraws the whole buffer instead of shifting
     * it.
     */
    public boolean firstFrame = true;
    /**
     * True while runMainScript steps the script itself, so run does not step it a second time.
     */
    boolean loadingScript;
    /**
     * The constructor already created mainPak, so the first loadImages call keeps it. Later calls
     * reload /oe.pak after releaseResources has dropped resources.
     */
    boolean firstRun = true;
    /**
     * Tile coordinates that mapBuffer was last drawn from. updateScroll compares them with the
     * camera's tile to decide what to redraw.
     */
    public int lastScrollX;
    public int lastScrollY;

    /**
     * Store STST keeps the four setting bytes as record 1. If any store call throws, settings
     * keeps the value it already had.
     */
    public GameCanvas() {
        System.out.println("===SMS_DEBUG_CODE_PLACEHOLDER====" + readResourceHeader("/sms.txt"));
        try {
            // Passing true creates the store on first start. A new store numbers its first record
            // 1, which is why the rest of the class addresses record 1.
            RecordStore rms = RecordStore.openRecordStore("STST", true);
            if (rms.getNumRecords() > 0) {
                // The stored array replaces settings outright, so its length is whatever was
                // stored; the first-start branch stores four bytes.
                settings = rms.getRecord(1);
            } else {
                // first start: every setting switched on
                settings[0] = settings[1] = settings[2] = settings[3] = 1;
                rms.addRecord(settings, 0, settings.length);
            }
            BaseCanvas.showEffects = settings[0] == 1;
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
        // Both packs must exist before the thread starts, because the startup state's first frame
        // loads from commonPak.
        commonPak = new ResourceLoader("/co.pak", true);
        mainPak = new ResourceLoader("/oe.pak", true);
        backgroundImage = mainPak.loadImage("/m.png");
        iconFrames = splitImage(mainPak.loadImage("/a.png"), 16, 16);
        barImage = mainPak.loadImage("/bar.png");
        barTile = mainPak.loadImage("/bb1.png");
        barHeight = barImage.getHeight();
        // loadGame fills slot 4 of Effect.frames later. Slot 2 is built without the rotated
        // copies.
        Effect.frames[0] = loadImageSet(commonPak, "/m2.png", Effect.frameWidths[0], Effect.frameHeights[0], true, false);
        Effect.frames[1] = loadImageSet(commonPak, "/m3.png", Effect.frameWidths[1], Effect.frameHeights[1], true, false);
        Effect.frames[2] = loadImageSet(commonPak, "/m4.png", Effect.frameWidths[2], Effect.frameHeights[2], false, false);
        Effect.frames[3] = loadImageSet(commonPak, "/m5.png", Effect.frameWidths[3], Effect.frameHeights[3], true, false);
        Effect.frames[5] = loadImageSet(commonPak, "/m7.png", Effect.frameWidths[5], Effect.frameHeights[5], true, false);
        // The thread is started last, so every field that the loop and paint read is already set
        // when the first frame runs.
        gameState = STATE_STARTUP;
        frameDelay = 80;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Byte 0 tracks BaseCanvas.showEffects, which the drawing code reads. Each setter writes the
     * store at once, so a change lasts even if the game is closed straight after.
     */
    public void setShowEffects(boolean flag) {
        if (flag) {
            settings[0] = 1;
            BaseCanvas.showEffects = true;
        } else {
            settings[0] = 0;
            BaseCanvas.showEffects = false;
        }
        saveSettings();
    }

    /**
     * Byte 1 tracks helpHints.
     */
    public void setHelpHints(boolean flag) {
        if (flag) {
            settings[1] = 1;
            helpHints = true;
        } else {
            settings[1] = 0;
            helpHints = false;
        }
        saveSettings();
    }

    /**
     * Writes byte 3 of the settings and stores it at once, like the other setters.
     */
    public void setFlagC(boolean flag) {
        if (flag) {
            settings[3] = 1;
        } else {
            settings[3] = 0;
        }
        saveSettings();
    }

    /**
     * setRecord assumes record 1 exists, which the constructor ensures. On any failure the stored
     * copy stays unchanged, while the in-memory settings keep the new value.
     */
    private void saveSettings() {
        try {
            RecordStore rms = RecordStore.openRecordStore("STST", true);
            rms.setRecord(1, settings, 0, settings.length);
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when the canvas stops being shown, for instance when a form or an incoming call takes
     * the screen. While the role menu exists it does nothing, so returning from the name form
     * leaves the role list as it was.
     */
    protected void hideNotify() {
        if (roleMenu != null) {
            return;
        }
        // State 52 is never saved, so a second hide while already interrupted keeps the state from
        // before the first hide.
        if (gameState != STATE_INTERRUPTED) {
            savedState = gameState;
        }
        // Clearing the key flags stops the player walking on in a direction whose key release the
        // canvas will not see.
        idleMode = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        // In play the pause menu opens and sets state 18, so the game comes back paused.
        if (gameState == STATE_PLAY) {
            openPauseMenu();
        }
        // States 101 and 104, or any open titleMenu, switch to 52. Other states stay as they
        // are.
        if (gameState == STATE_TITLE_PROMPT || gameState == STATE_TITLE_MENU) {
            gameState = STATE_INTERRUPTED;
        } else if (titleMenu != null) {
            gameState = STATE_INTERRUPTED;
        }
        repaintNow();
    }

    protected void showNotify() {
        // The host calls this before the canvas is current, so the paint is queued, not waited on.
        repaint();
    }

    /**
     * Called only from the interrupted screen, on the right soft key.
     */
    public void restoreState() {
        gameState = savedState;
        repaintNow();
    }

    /**
     * Handles every form command. okCommand creates a role unless the name is blank or already
     * taken, and the revive and ranking forms are recognised by their Displayable. backCommand has
     * no branch of its own, so it only returns to the canvas through the last statement.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            String name = nameField.getString();
            // A name made only of spaces is refused, and the form stays on screen.
            if (name.trim().length() <= 0) {
                return;
            }
            try {
                RecordStore rms = null;
                rms = RecordStore.openRecordStore("RLS", true);
                // Records are read by id from 1 to the count, which matches the stored entries
                // only while the ids have no gaps. deleteRole rebuilds the store to keep them that
                // way.
                for (int i = 1; i <= rms.getNumRecords(); ++i) {
                    String entry = "";
                    byte[] buf = rms.getRecord(i);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(bais);
                    entry = dis.readUTF();
                    dis.close();
                    bais.close();
                    // The name is the first space-separated field, so "abc" matches the entry "abc
                    // 3级". A duplicate name returns without creating a role.
                    if (splitField(entry, 1, " ").equals(name)) {
                        rms.closeRecordStore();
                        return;
                    }
                }
                rms.closeRecordStore();
            } catch (Exception e) {
            }
            // The new entry holds only the name; saveGame later replaces it with the name and
            // level.
            saveRecord(name, false, 0);
            showRoleSelect();
        }
        if (d == confirmForm) {
            if (actionCommand == cmd) {
                // If the message is sent, the player is fully healed and play continues; otherwise
                // /end.s is loaded and runs.
                if (sendSms(serialKey, smsCodeA + "\u590d\u6d3b\uff0c\u5df2\u7ecf\u5f97\u5230\u590d\u6d3b\uff0c\u8865\u6ee1\u751f\u547d\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
                    player.hp = player.maxHp;
                } else {
                    loadScript(commonPak, "/end.s");
                }
            } else if (exitCommand == cmd) {
                // Drops the map and returns to the title through loadImages.
                releaseResources();
            }
        }
        if (d == createForm) {
            // Both sendSms outcomes and the exit command all reset the game; only the message sent
            // differs.
            if (cmd == actionCommand) {
                if (sendSms(serialKey, smsCodeC + player.playerCode + "i0i0")) {
                    GameMidlet.resetGame();
                } else {
                    GameMidlet.resetGame();
                }
            } else if (cmd == exitCommand) {
                GameMidlet.resetGame();
            }
        }
        // Every command ends here, so the canvas is shown again once after any command. A second
        // setCurrent(this) would hide and show the canvas again (hideNotify pauses it).
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Rewrites every RLS record whose first field equals name with entry. All entries are read
     * first, then each matching one is replaced using its record id i + 1.
     */
    public void updateRecord(String entry, String name) {
        try {
            RecordStore rms = null;
            rms = RecordStore.openRecordStore("RLS", true);
            if (rms.getNumRecords() > 0) {
                int numRec = rms.getNumRecords();
                String[] entries = new String[numRec];
                byte[] buf = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                int count = 0;
                for (int i = 0; i < numRec; ++i) {
                    buf = rms.getRecord(i + 1);
                    bais = new ByteArrayInputStream(buf);
                    dis = new DataInputStream(bais);
                    entries[i] = dis.readUTF();
                }
                dis.close();
                bais.close();
                buf = null;
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                for (int i = 0; i < numRec; ++i) {
                    if (splitField(entries[i], 1, " ").equals(name)) {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        dos.writeUTF(entry);
                        buf = baos.toByteArray();
                        rms.setRecord(i + 1, buf, 0, buf.length);
                    }
                }
                if (dos != null) {
                    dos.close();
                    baos.close();
                }
            }
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

   static final byte[] panelSlots = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};

   /**
    * With overwrite false the entry is appended as a new record; with true it replaces record
    * recordId, which must already exist.
    */
   public void saveRecord(String entry, boolean overwrite, int recordId) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         RecordStore recordStore = RecordStore.openRecordStore("RLS", true);
         dataStream.writeUTF(entry);
         byte[] data = byteStream.toByteArray();
         if (!overwrite) {
            recordStore.addRecord(data, 0, data.length);
         } else {
            recordStore.setRecord(recordId, data, 0, data.length);
         }

         recordStore.closeRecordStore();
         dataStream.close();
         byteStream.close();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Removes a role in four steps: read the RLS list without the role and delete the store, delete
    * the role's SCENE store, delete its ROLE store, then recreate RLS from keptRoles.
    */
   public void deleteRole(String name) {
      int kept = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("RLS", true);
         int numRecords = store.getNumRecords();
         if (numRecords <= 0) {
            store.closeRecordStore();
            return;
         }

         // The array is sized for exactly one entry matching name. If no entry matches, the last
         // store throws, and the remaining steps run with keptRoles partly filled.
         this.keptRoles = new String[numRecords - 1];
         ByteArrayInputStream inputStream = null;
         DataInputStream dataStream = null;

         for(int i = 0; i < numRecords; ++i) {
            byte[] record = store.getRecord(i + 1);
            inputStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(inputStream);
            String entry = dataStream.readUTF();
            dataStream.close();
            inputStream.close();
            if (!this.splitField(entry, 1, " ").equals(name)) {
               this.keptRoles[kept] = entry;
               ++kept;
            }
         }

         store.closeRecordStore();
         // The whole store is deleted rather than single records, so the rebuilt store numbers its
         // records from 1 again and record id i + 1 still means position i for the readers.
         RecordStore.deleteRecordStore("RLS");
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore sceneStore = RecordStore.openRecordStore("SCENE" + name, true);
         // Opening with create set to true makes an empty store when the role never reached a
         // scene, and that empty store is left in place.
         if (sceneStore.getNumRecords() <= 0) {
            sceneStore.closeRecordStore();
         } else {
            sceneStore.deleteRecord(1);
            sceneStore.closeRecordStore();
            RecordStore.deleteRecordStore("SCENE" + name);
         }
      } catch (Exception e) {
         ;
      }

      try {
         // Opening with create set to true first makes sure the store exists, so deleteRecordStore
         // has something to delete.
         RecordStore roleStore = RecordStore.openRecordStore("ROLE" + name, true);
         roleStore.closeRecordStore();
         RecordStore.deleteRecordStore("ROLE" + name);
      } catch (Exception e) {
         ;
      }

      // Rebuild the slot list without the deleted entry.
      try {
         RecordStore listStore = RecordStore.openRecordStore("RLS", true);

         for(int i = 0; i < this.keptRoles.length; ++i) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(this.keptRoles[i]);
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

   /**
    * Reloads any missing title-screen images and switches to the title prompt. releaseResources
    * clears barImage, among others, so those images come back here.
    */
   public void loadImages() {
      if (!this.firstRun) {
         mainPak = new ResourceLoader("/oe.pak", true);
      } else {
         this.firstRun = false;
      }

      if (backgroundImage == null) {
         backgroundImage = mainPak.loadImage("/m.png");
      }

      if (this.iconFrames == null) {
         this.iconFrames = this.splitImage(mainPak.loadImage("/a.png"), 16, 16);
      }

      if (barImage == null) {
         barImage = mainPak.loadImage("/bar.png");
      }

      if (barTile == null) {
         barTile = mainPak.loadImage("/bb1.png");
      }

      if (arrowImage == null) {
         arrowImage = mainPak.loadImage("/ad.png");
      }

      if (this.panelImages == null) {
         this.panelImages = this.splitImage(mainPak.loadImage("/r.png"), 8, 8);
      }

      this.menuIndex = 0;
      // The title prompt waits for any key, and that key builds the title menu.
      gameState = STATE_TITLE_PROMPT;
   }

   /**
    * Runs one iteration per frame for the whole life of the application: step the script, update
    * the current state, repaint synchronously, then wait out the rest of frameDelay.
    */
   public void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();
         if (!this.loadingScript) {
            this.stepScript();
         }

         // tickCount and messageTimer grow every frame, in every state.
         ++this.tickCount;
         ++this.messageTimer;
         switch(gameState) {
         case STATE_PLAY:
            this.tick();
            // Energy returns by level + 1 every 8 frames, and magic by spirit / 10 + 1 every 3
            // frames; spirit 25 gives 3 magic each time.
            if (this.tickCount % 8 == 0) {
               this.restoreEnergy(player.level + 1);
            }

            if (this.tickCount % 3 == 0) {
               this.restoreMp(player.spirit / 10 + 1);
            }

            Effect effect;
            for(int i = 0; i < effects.size(); ++i) {
               effect = (Effect)effects.elementAt(i);
               if (effect.finished) {
                  // After a removal, i-- makes the next pass read the element that moved into this
                  // index, so no effect is skipped.
                  effects.removeElementAt(i--);
                  System.gc();
               } else {
                  effect.update();
               }
            }

            // Starts at 1 to skip the player. Only actors overlapping the screen act, so monsters
            // off screen stand still.
            for(int i = 1; i < actors.size(); ++i) {
               Actor actor = (Actor)actors.elementAt(i);
               if (this.isOnScreen(actor)) {
                  this.updateEnemy(actor);
               }
            }
            break;
         case STATE_MESSAGE:
            // messageElapsed grows by frameDelay each frame. The view toggles once the total reaches
            // messageDuration.
            this.messageElapsed += frameDelay;
            this.messageMenu.animateScroll();
            if (this.messageElapsed >= this.messageDuration) {
               this.resetAndToggleView();
            }
            break;
         // While connecting, each frame sleeps 2 seconds; the ranking client changes the state
         // through onStateEvent.
         case STATE_CONNECTING:
            try {
               Thread.sleep(2000L);
            } catch (Exception e) {
               ;
            }
            break;
         case STATE_STARTUP:
            // Loading runs once, on the first tick after tickCount is reset. It needs commonPak
            // already set.
            if (this.tickCount == 1) {
               menuPak = new ResourceLoader("/ma.pak", true);
               this.skillIcons = this.splitImage(commonPak.loadImage("/mf.png"), 16, 16);
               this.splashImage = menuPak.loadImage("/m8.png");
               this.tempImage = null;
               this.splashImage = null;
               menuPak = null;
               this.loadImages();
            }
            break;
         case STATE_TEXT_DIALOG:
            // The dialog scrolls by itself only in intro phases 0 and 2, the same phases that
            // paint draws.
            if (this.introPhase != 2 && this.introPhase != 0) {
               break;
            }

            this.dialogMenu.animateScroll();
         }

         // -1 is set only when quitting, and no repaint is requested then.
         if (gameState != -1) {
            this.repaintNow();
         }

         // Busy-waits with yields until frameDelay ms have passed since the frame began. A frame
         // that already took longer goes straight on.
         while(System.currentTimeMillis() - frameStart < frameDelay) {
            Thread.yield();
         }
      }
   }

   /**
    * Null images are skipped. Anchor 20 is TOP | LEFT, so x and y give the top-left corner.
    */
   public void drawImage(Graphics graphics, Image image, int x, int y) {
      if (image != null) {
         graphics.drawImage(image, x, y, 20);
      }

   }

   /**
    * Builds a transformed copy on each call and draws it anchored top-left. 90, 180 and 270 map to
    * the Sprite transforms ROT270, ROT180 and ROT90, and 8192 maps to MIRROR. Any other value
    * draws the image unchanged.
    */
   public void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
      int transform = 0;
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

      graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), x, y, 20);
   }

   /**
    * Returns the first group whose running total of groupSizes exceeds value. The totals are 7,
    * 10, 13, 16, 22, 26, 32 and 35, so item 8 is in group 1 and an item of 35 or more gives -1.
    */
   public int findItemGroup(int value) {
      int total = 0;
      int length = groupSizes.length;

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
         // Type 0 is the bag with its grades, type 1 is panelSlots, and any other type lists every
         // item index in order.
         menu = new Menu(this.toImages(bagItems), BaseCanvas.screenWidth / 2 + 2, 10, 5, 3);
         menu.colorIndexes = bagGrades;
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

      // Each cell is 17 pixels with 1 pixel of padding, one pixel more than the 16-pixel item
      // icons.
      menu.cellWidth = 17;
      menu.cellHeight = 17;
      menu.cellPadding = 1;
      menu.reportsEdges = true;
      menu.drawBackground = false;
      menu.measure();
      menu.activate();
      menu.layout();
      return menu;
   }

   /**
    * One row of panelSize cells, each placed at its own rectangle from equipCellX to equipCellH.
    * autoCenter is off so those absolute positions hold.
    */
   private Menu createPanel() {
      Menu panel = new Menu(this.toImages(equipItems), 0, 0, panelSize, 1);
      panel.colorIndexes = equipGrades;
      panel.setCellRects(equipCellX, equipCellY, equipCellW, equipCellH);
      panel.reportsEdges = true;
      panel.drawBackground = false;
      panel.activate();
      panel.autoCenter = false;
      panel.layout();
      return panel;
   }

   /**
    * An id below 0 leaves its cell null, so empty slots show no icon. The result has the same
    * length as the input.
    */
   private Image[] toImages(byte[] indices) {
      int length = indices.length;
      Image[] images = new Image[length];

      for(int i = 0; i < length; ++i) {
         if (indices[i] >= 0) {
            images[i] = this.iconFrames[indices[i]];
         }
      }

      return images;
   }

   /**
    * Draws the text four times in outlineColor, offset one pixel left, right, up and down, then
    * once in textColor on top, giving a one-pixel outline.
    */
   public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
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
      int charWidth = 0;
      Vector wrappedLines = new Vector();
      // The appended newline ends the last line, so text without a trailing newline still yields
      // its last line. An empty string yields one empty line, and "ab" yields {"ab"}.
      String inputWithNewline = new StringBuffer().append(text).append('\n').toString();
      int length = inputWithNewline.length();

      for(int i = 0; i < length; ++i) {
         charWidth += BaseCanvas.font.charWidth(inputWithNewline.charAt(i));
         // When the width is reached, the character at i is not put on the finished line and
         // starts the next one, where its width is counted.
         if (charWidth >= width || inputWithNewline.charAt(i) == '\n') {
            wrappedLines.addElement(new String(inputWithNewline.substring(startIndex, i)));
            startIndex = i;
            if (inputWithNewline.charAt(i) == '\n') {
               startIndex = i + 1;
            }

            charWidth = startIndex == i ? BaseCanvas.font.charWidth(inputWithNewline.charAt(i)) : 0;
         }
      }

      String[] result = new String[wrappedLines.size()];

      for(int j = 0; j < result.length; ++j) {
         result[j] = (String)wrappedLines.elementAt(j);
      }

      return result;
   }

   /**
    * Starts a session. It loads the item and skill tables, builds a fresh player and runs /var.s
    * to create the script variables. It then either restores the role's save and map or loads
    * /start.s; loadFromSave is false for roles without a save record.
    */
   public void loadGame(boolean loadFromSave) {
      Effect.frames[4] = this.loadImageSet(commonPak, "/m6.png", Effect.frameWidths[4], Effect.frameHeights[4], true, false);
      this.startLoading("");
      spriteData = mainPak.loadBytes("/x.spr");
      player = new Actor(0, 0);
      player.kind = 1;
      this.levelSpan = this.getLevelSpan();
      itemTable = mainPak.loadBytes("/arm.g");
      byte high = itemTable[0];
      // A big-endian 16-bit count. & 255 keeps the low byte unsigned, so the bytes 0x01 and 0x2C
      // give 256 + 44 = 300.
      int count = high << 8 | itemTable[1] & 255;
      this.itemNames = new String[count];
      this.itemDescs = new String[count];
      this.parsePairs("/arm.ini", count, this.itemNames, this.itemDescs);
      itemTable = mainPak.loadBytes("/arm1.g");
      high = itemTable[0];
      count = high << 8 | itemTable[1] & 255;
      this.armNames = new String[count];
      this.armDescs = new String[count];
      this.parsePairs("/arm1.ini", count, this.armNames, this.armDescs);
      skillTable = mainPak.loadBytes("/sk.g");
      high = skillTable[0];
      count = high << 8 | skillTable[1] & 255;
      this.skillNames = new String[count];
      this.skillDescs = new String[count];
      this.parsePairs("/sk.ini", count, this.skillNames, this.skillDescs);
      this.cameraY = 0;
      this.cameraX = 0;
      this.returnStep = -1;
      this.returnTileY = -1;
      this.returnTileX = -1;
      // count here is the skill count from /sk.g, since that is the last place count was set.
      skillLevels = new byte[count];
      bagItems = new byte[30];
      bagGrades = new byte[30];

      int i;
      // The bag is filled with -1 and a grade of 0, which marks an empty slot.
      for(i = 30 - 1; i >= 0; --i) {
         bagItems[i] = -1;
         bagGrades[i] = 0;
      }

      for(i = panelSize - 1; i >= 0; --i) {
         equipItems[i] = -1;
         equipGrades[i] = 0;
      }

      for(i = count - 1; i >= 0; --i) {
         skillLevels[i] = 0;
      }

      // Skills 0 and 2 start learned, and skill 2 is selected.
      skillLevels[0] = 1;
      skillLevels[2] = 1;
      activeSkill = 2;
      gameState = STATE_LOADING;
      this.repaintNow();
      // Runs synchronously, so variables holds every entry that /var.s declares before the save's
      // values are copied into them by position.
      this.runMainScript();
      if (loadFromSave) {
         try {
            RecordStore store = RecordStore.openRecordStore("ROLE" + this.playerName, true);
            // With no saved record this returns early, so player.selectedSkill and skillIcon below are
            // not set on this path.
            if (store.getNumRecords() <= 0) {
               scriptState = 3;
               store.closeRecordStore();
               return;
            }

            // Clears what the var script left behind and shows the loading screen again while the
            // save is read.
            scriptState = 5;
            scriptLines.removeAllElements();
            this.loadedPak = " ";
            this.startLoading("");
            this.repaintNow();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The stored count drives the loop, so variables must already hold at least that many
            // entries in the same order as when saved.
            short entryCount = dataStream.readShort();
            RoleEntry entry = null;

            for(i = 0; i < entryCount; ++i) {
               entry = (RoleEntry)variables.elementAt(i);
               entry.value = dataStream.readInt();
            }

            this.cameraX = dataStream.readShort();
            this.cameraY = dataStream.readShort();
            player.level = dataStream.readShort();
            player.exp = dataStream.readInt();
            player.gold = dataStream.readInt();
            this.levelSpan = dataStream.readInt();
            player.hp = dataStream.readInt();
            player.maxHp = dataStream.readInt();
            player.mp = dataStream.readInt();
            player.maxMp = dataStream.readInt();
            player.attack = dataStream.readInt();
            player.defense = dataStream.readInt();
            player.posX = dataStream.readShort();
            player.posY = dataStream.readShort();
            player.screenX = dataStream.readShort();
            player.screenY = dataStream.readShort();
            player.direction = dataStream.readByte();
            player.maxEnergy = dataStream.readInt();
            player.hitRate = dataStream.readInt();
            player.strength = dataStream.readShort();
            player.agility = dataStream.readShort();
            player.vitality = dataStream.readShort();
            player.spirit = dataStream.readShort();
            player.skillPoints = dataStream.readShort();
            player.bonusPoints = dataStream.readShort();
            player.rank = dataStream.readByte();
            this.returnStep = dataStream.readByte();
            activeSkill = dataStream.readByte();

            // skillLevels is sized from the sk.g count, so this read only lines up when the save was
            // written with the same skill table.
            for(i = 0; i < count; ++i) {
               skillLevels[i] = dataStream.readByte();
            }

            for(i = 0; i < 30; ++i) {
               bagItems[i] = dataStream.readByte();
               bagGrades[i] = dataStream.readByte();
            }

            this.updateItemSlots();

            for(i = 0; i < panelSize; ++i) {
               equipItems[i] = dataStream.readByte();
               equipGrades[i] = dataStream.readByte();
            }

            // Strings are stored as an unsigned length byte followed by the bytes, as saveGame
            // writes them, so each is limited to 255 bytes.
            byte[] newlineAndRef = new byte[dataStream.readUnsignedByte()];
            dataStream.read(newlineAndRef);
            this.pakName = new String(newlineAndRef);
            newlineAndRef = new byte[dataStream.readUnsignedByte()];
            dataStream.read(newlineAndRef);
            // savedBaseName is the map script the role was saved on; running it below reloads that
            // map.
            String savedBaseName = new String(newlineAndRef);
            // The values just read are kept aside, because running the map script below resets the
            // camera and moves the player; resolvePending puts them back.
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
            this.savedPosX = player.posX;
            this.savedPosY = player.posY;
            this.savedScreenX = player.screenX;
            this.savedScreenY = player.screenY;
            this.savedDirection = player.direction;
            this.returnTileX = dataStream.readShort();
            this.returnTileY = dataStream.readShort();
            // returnStep is stored twice in the record, and this second copy is the one that
            // stays.
            this.returnStep = dataStream.readByte();
            newlineAndRef = new byte[dataStream.readUnsignedByte()];
            dataStream.read(newlineAndRef);
            this.returnPak = new String(newlineAndRef);
            newlineAndRef = new byte[dataStream.readUnsignedByte()];
            dataStream.read(newlineAndRef);
            this.returnScript = new String(newlineAndRef);
            // runCommand is called directly here, not through stepScript, so nothing increments
            // scriptPos afterwards. Setting it back to 0 undoes the -1 that loadScriptFile leaves,
            // so the map script starts at its first line.
            scriptPos = 0;
            this.runCommand("M" + this.pakName);
            this.runCommand("6" + savedBaseName);
            scriptPos = 0;
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }

         // State 3 lets stepScript run the map script, or /start.s, from the next frame.
         scriptState = 3;
      } else {
         this.loadScript(commonPak, "/start.s");
         scriptState = 3;
      }

      player.selectedSkill = activeSkill;
      this.skillIcon = this.skillIcons[0];
   }

   // Comma-separated entries alternate between the two target arrays.
   private void parsePairs(String fileName, int count, String[] firstValues, String[] secondValues) {
      // A field is stored only when a comma follows it, so the text must end with a comma. Field k
      // goes to index k / 2 of the first array when k is even and of the second when odd:
      // "a,b,c,d," gives first {a, c} and second {b, d}.
      String text = mainPak.loadText(fileName);
      int field = 0;
      int start = 0;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         if (text.charAt(i) == 44) {
            if (field % 2 == 0) {
               firstValues[field / 2] = new String(text.substring(start, i));
            } else {
               secondValues[field / 2] = new String(text.substring(start, i));
            }

            ++field;
            start = i + 1;
         }
      }

   }

   /**
    * Updates the role's label to "name level级", then writes the whole game state as record 1 of
    * the store ROLE + name. The fields are written in the order loadGame reads them, so both
    * methods must change together.
    */
   public void saveGame() {
      this.updateRecord(new StringBuffer().append(this.playerName).append(" ").append(player.level).append("级").toString(), this.playerName);

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The variable count is written as a short, then each value as an int in list order.
         out.writeShort(variables.size());
         RoleEntry entry;

         int i;
         for(i = 0; i < variables.size(); ++i) {
            entry = (RoleEntry)variables.elementAt(i);
            out.writeInt(entry.value);
         }

         out.writeShort(this.cameraX);
         out.writeShort(this.cameraY);
         out.writeShort(player.level);
         out.writeInt(player.exp);
         out.writeInt(player.gold);
         out.writeInt(this.levelSpan);
         out.writeInt(player.hp);
         out.writeInt(player.maxHp);
         out.writeInt(player.mp);
         out.writeInt(player.maxMp);
         out.writeInt(player.attack);
         out.writeInt(player.defense);
         out.writeShort(player.posX);
         out.writeShort(player.posY);
         out.writeShort(player.screenX);
         out.writeShort(player.screenY);
         out.writeByte(player.direction);
         out.writeInt(player.maxEnergy);
         out.writeInt(player.hitRate);
         out.writeShort(player.strength);
         out.writeShort(player.agility);
         out.writeShort(player.vitality);
         out.writeShort(player.spirit);
         out.writeShort(player.skillPoints);
         out.writeShort(player.bonusPoints);
         out.writeByte(player.rank);
         out.writeByte(this.returnStep);
         out.writeByte(activeSkill);
         int levelCount = skillLevels.length;

         for(i = 0; i < levelCount; ++i) {
            out.writeByte(skillLevels[i]);
         }

         for(i = 0; i < 30; ++i) {
            out.writeByte(bagItems[i]);
            out.writeByte(bagGrades[i]);
         }

         for(i = 0; i < panelSize; ++i) {
            out.writeByte(equipItems[i]);
            out.writeByte(equipGrades[i]);
         }

         // pakName and currentMapName must be set, which means a pack and a map have been loaded,
         // before saving.
         out.writeByte(this.pakName.getBytes().length);
         out.write(this.pakName.getBytes());
         out.writeByte(this.currentMapName.getBytes().length);
         out.write(this.currentMapName.getBytes());
         out.writeShort(this.returnTileX);
         out.writeShort(this.returnTileY);
         out.writeByte(this.returnStep);
         out.writeByte(this.returnPak.getBytes().length);
         out.write(this.returnPak.getBytes());
         out.writeByte(this.returnScript.getBytes().length);
         out.write(this.returnScript.getBytes());

         RecordStore store = RecordStore.openRecordStore("ROLE" + this.playerName, true);
         // Record 1 is replaced when it exists, otherwise it is created; a new store numbers it 1.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
         } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         }

         store.closeRecordStore();
         out.close();
         bytes.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Also empties actors, so the player must be added back; loadMap does that right after calling
    * this.
    */
   public void clearImageCache() {
      actors.removeAllElements();
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[imageCacheSize];
      imageCache = new Image[imageCacheSize][1];
      imageCacheCount = 0;
   }

   // Cuts a sheet into frames of w x h, row by row.
   public Image[] splitImage(Image sheet, int w, int h) {
      // Partial tiles at the right and bottom are dropped: a 40 by 20 sheet cut into 16 by 16
      // frames gives 2 columns, 1 row and 2 frames.
      int cols = sheet.getWidth() / w;
      Image[] frames = new Image[cols * (sheet.getHeight() / h)];
      for(int i = 0; i < frames.length; ++i) {
         frames[i] = Image.createImage(sheet, i % cols * w, i / cols * h, w, h, 0);
      }
      return frames;
   }

   /**
    * Cuts a sheet into frames and caches them under the resource name. addRotations gives four
    * times as many frames and addMirrored twice as many; when both are set, addRotations wins.
    */
   public Image[] loadImageSet(ResourceLoader loader, String resourceName, int frameWidth, int frameHeight, boolean addRotations, boolean addMirrored) {
      int cachedIndex = -1;

      // A hit matches on the name only, so a later call with other frame sizes or flags gets the
      // frames built by the first call.
      for(int i = 0; i < imageCacheCount; ++i) {
         if (resourceName.compareTo(imageKeys[i]) == 0) {
            cachedIndex = i;
            break;
         }
      }

      if (cachedIndex == -1) {
         imageKeys[imageCacheCount] = resourceName;
         Image sheet = loader.loadImage(resourceName);
         imageCache[imageCacheCount] = this.splitImage(sheet, frameWidth, frameHeight);
         if (addRotations) {
            // Append the frames rotated by 90, 180 and 270 degrees.
            int frameCount = imageCache[imageCacheCount].length;
            Image[] rotated = new Image[frameCount * 4];

            for(int j = 0; j < frameCount; ++j) {
               rotated[j] = imageCache[imageCacheCount][j];
               // Transforms 6, 3 and 5 are Sprite's ROT270, ROT180 and ROT90. The four blocks of
               // frameCount entries are therefore the original, then 90 degrees counterclockwise,
               // 180 and 90 clockwise. Each region starts at 0,0 and is one tile in size, so the
               // split frames must be exactly frameWidth by frameHeight.
               rotated[j + frameCount] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, 6);
               rotated[j + frameCount * 2] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, 3);
               rotated[j + frameCount * 3] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, 5);
            }

            imageCache[imageCacheCount] = rotated;
            rotated = null;
         } else if (addMirrored) {
            // Append the horizontally mirrored frames.
            int frameCount = imageCache[imageCacheCount].length;
            Image[] mirrored = new Image[frameCount * 2];

            for(int i = 0; i < frameCount; ++i) {
               mirrored[i] = imageCache[imageCacheCount][i];
               mirrored[frameCount + i] = Image.createImage(mirrored[i], 0, 0, frameWidth, frameHeight, 2);
            }

            imageCache[imageCacheCount] = mirrored;
            mirrored = null;
         }

         // Returns the slot just filled, the same array that later cache hits return.
         ++imageCacheCount;
         return imageCache[imageCacheCount - 1];
      } else {
         return imageCache[cachedIndex];
      }
   }


    
    static final int baseIndex = 0;
    public static final int flagMask = 16384;
    int idleTicks;
    int freeLoadSlot;
    static final byte defaultSlot = (byte)7;
    
    /**
     * 显示角色选择菜单
     */
    private void showRoleSelect()
    {
        // Builds the role list. Entry 0 is the new-role label, and the stored roles follow, read
        // by record id.
        String[] roleLabels = new String[1];
        roleLabels[0] = "新建角色";

        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                roleLabels = new String[store.getNumRecords() + 1];
                roleLabels[0] = "新建角色";

                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] buffer = store.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);
                    roleLabels[i + 1] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        characterCount = roleLabels.length;

        // 反转数组
        int last = roleLabels.length - 1;
        // Reverses entries 1..last and leaves entry 0 first, so the newest role comes right after
        // the new-role entry: {new, A, B, C} becomes {new, C, B, A}.
        for (int i = 1; i <= last / 2; i++) {
            String temp = "";
            temp = roleLabels[i];
            roleLabels[i] = roleLabels[last - i + 1];
            roleLabels[last - i + 1] = temp;
        }

        // At most five rows are visible at once.
        int visibleRows = roleLabels.length;
        if (visibleRows > 5) {
            visibleRows = 5;
        }

        roleMenu = new Menu("选择角色", roleLabels, 0, 0, visibleRows, 1, BaseCanvas.screenWidth - 40);
        roleMenu.reset();
        roleMenu.activate();
    }

    /**
     * 处理按键释放
     */
    protected void keyReleased(int key) {
        // 重置所有按键状态
        dirty = false;
        // Any key release clears all four directions, so with two direction keys held, releasing
        // one stops the player.
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        idleMode = false;
    }


    /**
     * 生成随机值（基于基础值的比例）
     */
    private int scaledRoll(int base, int bonus, int range) {
        // A signed remainder lies between -(range - 1) and range - 1, so percent spans bonus ±
        // (range - 1). dropLoot's call with (60, 30) gives 31 to 89 percent of base; attack 50 at
        // percent 60 gives 30.
        int percent = bonus + BaseCanvas.random.nextInt() % range;
        return Math.abs(base * percent / 100);
    }

    /**
     * 处理攻击碰撞
     */
    public void resolveAttack(Actor attacker) {
        // The probe runs on a copy, so doubling speed to look further ahead never changes the
        // attacker itself.
        Actor probe = new Actor(attacker);
        probe.speed = probe.speed * 2;

        // Acts only when the doubled step is blocked and lastContactId names an actor.
        if (!canMove(probe) && lastContactId > 0) {
            Actor enemy = findSpriteById(lastContactId);
            
            // A blocked probe hit a tile, so lastContactId still names an earlier contact.
            if (probe.kind == 1 && !blocked) {
                // Only enemies whose attack is above 0 react to being hit.
                if (enemy.attack > 0) {
                    enemy.onHit();
                }
                
                // The roll runs from 1 to 100 and hits when it is at or below hitRate, so hitRate
                // 80 hits four times in five.
                int rand = Math.abs(random.nextInt() % 100) + 1;
                if (rand <= player.hitRate) {
                    enemy.hp = enemy.hp - player.attack;
                }
                
                // hp of zero or less counts as a kill.
                if (enemy.hp <= 0) {
                    dropLoot(enemy, lastContactId);
                }
            } else if (player.hp >= 0 && !blocked) {
                // 怪物攻击玩家
                int damage = enemy.attack - player.defense;
                // When defense meets or beats attack, the hit still does a third of attack: attack
                // 30 against defense 40 does 10.
                if (damage <= 0) {
                    damage = enemy.attack / 3;
                }
                
                // The signed remainder is 1 only for positive odd values, so the player is hit
                // about three times in four.
                if (random.nextInt() % 2 != 1) {
                    if (player.selectedSkill == 1) {
                        // Skill 1 takes a fifth of the damage. 14 damage becomes 2 after integer
                        // division.
                        player.hp = player.hp - damage / 5;
                    } else {
                        player.hp = player.hp - damage;
                    }
                }

                // Checked after every enemy hit, even one that did no damage.
                handleHeroDeath();
            }
        }
    }

    /**
     * 处理英雄死亡
     */
    public void handleHeroDeath() {
        // Death means hp below zero; exactly 0 is still alive here.
        if (player.hp < 0) {
            if (playerMenu != null) {
                playerMenu = null;
            }

            // 惩罚 - 减少金币
            if (player.gold > 0) {
                // Keeps two thirds of the gold, rounded down: 100 becomes 66.
                player.gold = player.gold * 2 / 3;
            }

            // The revive form takes over the display, and its commands come back through
            // commandAction.
            showEndForm();
        }
    }

    /**
     * 掉落物品
     */
    public void dropLoot(Actor monster, int spriteId) {
        // Three rank tiers: rank 13 and above rolls the epic pool, 10 to 12 the rare pool, and
        // lower ranks roll for a consumable, equipment or gold. The exp gain, the death effect and
        // the removal follow in every case.
        byte itemId = 0;
        int quality = 0;
        
        if (monster.rank >= 13) {
            // 高级怪物
            if (random.nextInt() % 100 > 30) {
                // The remainder is signed, from -99 to 99, so the "> 30" test above passes about
                // one time in three and the "< 40" test below about seven times in ten.
                itemId = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                
                if (random.nextInt() % 100 < 40) {
                    quality = 4;
                } else {
                    quality = 0;
                }
                
                // A full bag returns -1, and the grade is then not written.
                int bagIndex = addItem(itemId, false);
                if (bagIndex >= 0) {
                    bagGrades[bagIndex] = (byte)quality;
                }
                
                messageTimer = 20;
                // The status message shows for 20 frames, because messageTimer starts at 20.
                statusMessage = new StringBuffer().append("得到:").append(itemNames[itemId]).toString();
            }
        } else if (monster.rank >= 10) {
            // 中级怪物
            if (random.nextInt() % 100 > 50) {
                itemId = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                
                if (random.nextInt() % 100 < 50) {
                    quality = 3;
                } else {
                    quality = 0;
                }
                
                int bagIndex = addItem(itemId, false);
                if (bagIndex >= 0) {
                    bagGrades[bagIndex] = (byte)quality;
                }
                
                messageTimer = 20;
                statusMessage = new StringBuffer().append("得到:").append(itemNames[itemId]).toString();
            }
        } else {
            // 普通怪物
            int chance = Math.abs(random.nextInt() % 100);
            
            // chance is 0 to 99 here: 70 and above rolls for an item, below 30 gives gold, and 30
            // to 69 gives nothing.
            if (chance >= 70) {
                // 物品
                chance = Math.abs(random.nextInt() % 100);
                
                // Below 60 gives a consumable and above 60 gives equipment; exactly 60 gives
                // nothing.
                if (chance < 60) {
                    // 特殊物品
                    messageTimer = 20;
                    // itemIndexOffset(0, n) is n itself, so the consumable is one of items 0 to 5.
                    int subIndex = Math.abs(random.nextInt() % 6);
                    addItem((byte) itemIndexOffset(0, subIndex), false);
                    statusMessage = new StringBuffer().append("得到:").append(itemNames[itemIndexOffset(0, subIndex)]).toString();
                } else if (chance > 60) {
                    // 装备
                    chance = Math.abs(random.nextInt() % 100);
                    
                    // The higher the level, the smaller the common share. Up to level 10, common
                    // takes chance 0 to 79, uncommon 80 to 91, rare 92 to 96 and epic 97 to 99.
                    if (player.level <= 10) {
                        if (chance < 80) {
                            itemId = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 92) {
                            itemId = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 97) {
                            itemId = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            itemId = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else if (player.level <= 25) {
                        if (chance < 65) {
                            itemId = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 85) {
                            itemId = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 95) {
                            itemId = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            itemId = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else if (player.level <= 45) {
                        if (chance < 40) {
                            itemId = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 70) {
                            itemId = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 90) {
                            itemId = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            itemId = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else {
                        if (chance < 30) {
                            itemId = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 60) {
                            itemId = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 85) {
                            itemId = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            itemId = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    }
                    
                    int bagIndex = addItem(itemId, false);
                    if (bagIndex >= 0) {
                        bagGrades[bagIndex] = (byte)quality;
                    }
                    
                    messageTimer = 20;
                    statusMessage = new StringBuffer().append("得到:").append(itemNames[itemId]).toString();
                }
            } else if (chance < 30) {
                // 金币
                int amount = scaledRoll(monster.attack, 60, 30);
                // amount is 31 to 89 percent of the monster's attack, taken from scaledRoll.
                player.gold += amount;
                messageTimer = 20;
                statusMessage = new StringBuffer().append("得到:").append(amount).append("金币").toString();
            }
        }
        
        // Every kill gives half the monster's maxHp as exp, whether anything dropped or not: maxHp
        // 50 gives 25.
        player.exp += monster.maxHp / 2;
        
        // A monster with no entry in mainPak is marked with tier -1 after death.
        if (monster != null && !hasScript(mainPak, monster.id)) {
            monster.tier = -1;
        }
        
        // The death effect is centred on the monster's box.
        Effect effect = new Effect((byte) 0, monster, this, monster.posX + monster.width / 2, monster.posY + monster.height / 2);
        effects.addElement(effect);
        player.hitCombo = 0;
        removeSprite(spriteId);
        
        // Checked after removeSprite, so the kill is fully processed before any level-up runs.
        if (player.exp >= getLevelSpan()) {
            levelUp();
        }
    }
    
    /**
     * 物品索引偏移
     */
    private int itemIndexOffset(int group, int offset) {
        // Item IDs are laid out group by group. The first group sizes are all summed, so group 2
        // gives 7 + 3 = 10, and offset is added to that. Group 0 returns offset unchanged.
        int total = 0;
        for (int i = 0; i < group; i++) {
            total += groupSizes[i];
        }
        return total + offset;
    }
    
    /**
     * 获取缩放值
     */
    public int getScaledValue(int itemId, int col, int grade) {
        int value = 0;

        // In mode 1 the table is read only on map stage 2. Otherwise the value stays 0 and every
        // grade returns 0.
        if (gameMode == 1) {
            if (mapStage == 2) {
                // Each row is itemRowCells cells of itemCellBytes bytes, and the first cell is skipped.
                // Row 1, col 3 gives 20 + 6 + 2 = 28.
                int index = itemId * itemRowCells * itemCellBytes + col * itemCellBytes + 1 * itemCellBytes;
                // The high byte is shifted with its sign and the low byte masked to 0..255. Bytes
                // 0x01 0x2C therefore read as 300, and a high byte of 0x80 or more gives a
                // negative value.
                value = (itemTable[index] << 8 | itemTable[index + 1] & 0xff);
            }
        } else {
            int index = itemId * itemRowCells * itemCellBytes + col * itemCellBytes + 1 * itemCellBytes;
            value = (itemTable[index] << 8 | itemTable[index + 1] & 0xff);
            System.out.println("99----9999------------------99999999----------------9=" + gameMode);
        }

        // Multipliers are 110, 118, 130 and 150 percent, truncated. A value of 200 with grade 3
        // gives 260.
        switch (grade) {
            case 1:
                return value * 110 / 100;
            case 2:
                return value * 118 / 100;
            case 3:
                return value * 130 / 100;
            case 4:
                return value * 150 / 100;
            default:
                return value;
        }
    }
    
    /**
     * 读取表格值
     */
    public int readTableValue(int skill, int col) {
        // Same layout as getScaledValue but strided by skillRowCells. The first cell of each table is
        // skipped.
        int index = skill * skillRowCells * skillCellBytes + col * skillCellBytes + 1 * skillCellBytes;
        return (skillTable[index] << 8 | skillTable[index + 1] & 0xff);
    }



    /**
     * 初始化技能菜单
     */
    private void initSkillMenu() {
        // Eight skill cells, each 15 by 15, placed at skillCellX and skillCellY; the icon at index
        // k is skill k.
        Image[] icons = skillIcons;
        int size = 15;

        int[] sizes = new int[8];
        for (int i = 0; i < 8; i++) {
            sizes[i] = size;
        }

        skillMenu = new Menu(icons, 0, 0, 8, 1);
        skillMenu.setCellRects(skillCellX, skillCellY, sizes, sizes);
        skillMenu.arrange();
        skillMenu.reportsEdges = true;
        skillMenu.drawBackground = false;
        skillMenu.activate();
    }

    /**
     * 构建状态行
     */
    private String[] buildStatusLines() {
        // Line order must match statusLabels, since each line takes its label by the same index.
        String[] lines = new String[statusLabels.length];

        lines[0] = new StringBuffer()
                .append(statusLabels[0])
                .append(":")
                .append(player.level)
                .toString();  // 等级

        lines[1] = new StringBuffer()
                .append(statusLabels[1])
                .append(":")
                .append(player.exp)
                .toString();  // 经验

        lines[2] = new StringBuffer()
                .append(statusLabels[2])
                .append(":")
                .append(getLevelSpan())
                .toString();  // 下级

        lines[3] = new StringBuffer()
                .append(statusLabels[3])
                .append(":")
                .append(player.hp)
                .append("/")
                .append(player.maxHp)
                .toString();  // 生命

        lines[4] = new StringBuffer()
                .append(statusLabels[4])
                .append(":")
                .append(player.mp)
                .append("/")
                .append(player.maxMp)
                .toString();  // 魔法

        lines[5] = new StringBuffer()
                .append(statusLabels[5])
                .append(":")
                .append(player.energy)
                .append("/")
                .append(player.maxEnergy)
                .toString();  // 体力

        int bonus = 0;
        // The bonus is added only when column 1 of the player's skill row holds 2.
        if (readTableValue(player.selectedSkill, 1) == 2) {
            // compoundValue is the skill's column-6 base, grown by column 7 for each level.
            bonus = compoundValue(player.selectedSkill);
        }
        // The damage line shows 80 to 120 percent of attack plus the bonus: attack 50 with no
        // bonus shows 40-60.
        lines[6] = new StringBuffer()
                .append(statusLabels[6])
                .append(":")
                .append(player.attack * 80 / 100 + bonus)
                .append("-")
                .append(player.attack * 120 / 100 + bonus)
                .toString();  // 伤害

        lines[7] = new StringBuffer()
                .append(statusLabels[7])
                .append(":")
                .append(player.defense)
                .toString();  // 防御

        lines[8] = new StringBuffer()
                .append(statusLabels[8])
                .append(":")
                .append(player.hitRate)
                .append("%")
                .toString();  // 命中率

        lines[9] = new StringBuffer()
                .append(statusLabels[9])
                .append(":")
                .append(player.bonusPoints)
                .toString();  // 剩余点数

        return lines;
    }

    /**
     * 构建属性行
     */
    private String[] buildAttributeLines() {
        // The line order matches the attribute menu cases in onMenuAction: 0 strength, 1 agility,
        // 2 vitality, 3 spirit.
        String[] lines = new String[statNames.length];

        lines[0] = new StringBuffer()
                .append(statNames[0])
                .append(" - ")
                .append(player.strength)
                .toString();  // 力量

        lines[1] = new StringBuffer()
                .append(statNames[1])
                .append(" - ")
                .append(player.agility)
                .toString();  // 敏捷

        lines[2] = new StringBuffer()
                .append(statNames[2])
                .append(" - ")
                .append(player.vitality)
                .toString();  // 活力

        lines[3] = new StringBuffer()
                .append(statNames[3])
                .append(" - ")
                .append(player.spirit)
                .toString();  // 能量

        return lines;
    }

    /**
     * 初始化菜单
     */
    private void initMenus() {
        // In a shop the right side shows buyMenu, so neither the portrait nor the equipment panel
        // is built.
        if (!buyMode) {
            portraitImage = commonPak.loadImage("/p.png");
        }

        bagMenu = createMenu(0);

        if (!buyMode) {
            equipMenu = createPanel();
        }

        // paint then draws the bag screen, and keyPressed routes keys to whichever grid is active.
        gameState = STATE_BAG;
    }
    
    

    static final int[] layoutValues = {10, 25, 45, 11, 25, 42, 25};
    static final byte LEVEL_ENTRIES_COUNT = 7;
    String smsNumber = "555010000";
    public String smsCommand = new StringBuffer().append("SMS_APP_ID").append(readResourceHeader("/sms.txt")).toString();
    static final int BASE_OFFSET = 0;
    public static final int BUFFER_SIZE = 16384;
    int extraValue;
    int markerX;
    int markerY;

    /**
     * Dispatches a selection by which menu field holds the sender. A negative event is an edge
     * report: the bag sends -1 to pass focus to the panel on its right, and the buy menu sends -2
     * to pass it back. selected is the chosen row.
     */
    public void onMenuAction(Object sender, int event, int selected) {
        if (sender == this.sceneMenu) {
            // Menu rows count from 0 and scenes from 1.
            int sceneNo = this.sceneMenu.getSelectedIndex() + 1;
            if (this.sceneIndex != sceneNo) {
                // Variables named "s", in any case, are zeroed before the scene changes.
                for (int i = 0; i < variables.size(); i++) {
                    RoleEntry entry = (RoleEntry) variables.elementAt(i);
                    if (entry.name.toLowerCase().compareTo("s") == 0) {
                        entry.value = 0;
                    }
                }
                // Only scenes whose record byte is 1 can be entered; their script /n.s comes from
                // /1.pak.
                if (this.sceneRecord[sceneNo - 1] == 1) {
                    loadPak("/1.pak");
                    loadScript(mainPak, new StringBuffer().append("/").append(sceneNo).append(".s").toString());
                }
            }
        } else if (sender == this.settingsMenu) {
            switch (selected) {
                case 0:
                    // Toggles the effects setting, relabels the menu and stays in whichever
                    // settings state matches where the menu was opened from.
                    if (settings[0] == 1) {
                        setShowEffects(false);
                    } else {
                        setShowEffects(true);
                    }
                    updateOptionLabels();
                    if (this.titleMenu != null) {
                        gameState = STATE_TITLE_SETTINGS;
                    } else {
                        gameState = STATE_GAME_SETTINGS;
                    }
                    break;
                case 1:
                    if (settings[1] == 1) {
                        setHelpHints(false);
                    } else {
                        setHelpHints(true);
                    }
                    updateOptionLabels();
                    if (this.titleMenu != null) {
                        gameState = STATE_TITLE_SETTINGS;
                    } else {
                        gameState = STATE_GAME_SETTINGS;
                    }
                    break;
            }
        } else if (sender == this.playerMenu) {
            // Player menu rows are 0 character, 1 bag, 2 skills, 3 help and 4 score. setMode also
            // calls this with row 1 to open the bag directly.
            switch (selected) {
                case 0:
                    // The status list shows seven rows at a time, and the attribute list sits
                    // under it at y 55.
                    this.statusMenu = new Menu(null, buildStatusLines(), 0, 5, 7, 1, 90);
                    this.statusMenu.setVisible(true);
                    this.statusMenu.captionColor = 16777215;
                    this.statusMenu.drawBackground = false;
                    this.statusMenu.reportsEdges = true;
                    this.attributeMenu = new Menu(null, buildAttributeLines(), 0, 55, 4, 1, 90);
                    this.attributeMenu.setVisible(true);
                    this.attributeMenu.reportsEdges = true;
                    gameState = STATE_CHARACTER;
                    break;
                case 1:
                    initMenus();
                    break;
                case 2:
                    this.skillPanelImage = commonPak.loadImage("/sk.png");
                    this.lockImage = commonPak.loadImage("/mk.png");
                    initSkillMenu();
                    gameState = STATE_SKILLS;
                    break;
                case 3:
                    gameState = STATE_HELP;
                    break;
                case 4:
                    scoreValues[0] = player.exp;
                    scoreValues[1] = player.level;
                    scoreValues[2] = player.gold;
                    gameState = STATE_SCORE;
                    break;
            }
        } else if (sender == this.rankCategoryMenu) {
            rankCategory = selected;
            gameState = STATE_TOP_TEN;
        } else if (sender == this.pauseMenu) {
            switch (selected) {
                case 0:
                    // pauseMenu is cleared before returning to play so that paint stops drawing
                    // it.
                    this.pauseMenu = null;
                    gameState = STATE_PLAY;
                    break;
                case 1:
                    gameState = STATE_HELP;
                    break;
                case 2:
                    int length = effectHelpItems.length;
                    String[] effectsLabels = new String[length];
                    for (int i = 0; i < length; i++) {
                        effectsLabels[i] = effectHelpItems[i];
                    }
                    this.settingsMenu = new Menu(null, effectsLabels, 22, 12, length, 1, 60);
                    updateOptionLabels();
                    this.settingsMenu.init();
                    this.settingsMenu.activate();
                    this.settingsMenu.setVisible(true);
                    gameState = STATE_GAME_SETTINGS;
                    break;
                case 3:
                    // The message is painted synchronously so it is on screen while saveGame and
                    // releaseResources run.
                    showMessage("正在保存数据...", 5000, false);
                    if (gameState != -1) {
                        repaintNow();
                    }
                    saveGame();
                    // Ends the session and returns to the title.
                    releaseResources();
                    break;
            }
        } else if (sender == this.helpPanel) {
            switch (selected) {
                case 0:
                    // Shows the help text in a borderless dialog that run scrolls on its own.
                    this.dialogMenu = new Menu(null, wrapText(introTexts[0], BaseCanvas.screenWidth - 18), -2, -15, 12, 1, BaseCanvas.screenWidth);
                    this.dialogMenu.drawBackground = false;
                    this.dialogMenu.captionColor = 16777215;
                    this.dialogMenu.reportsEdges = true;
                    this.dialogMenu.autoCenter = true;
                    gameState = STATE_TEXT_DIALOG;
                    break;
                case 1:
                    gameState = STATE_HELP;
                    break;
                case 2:
                    this.dialogMenu = new Menu(null, wrapText(introTexts[1], BaseCanvas.screenWidth - 18), -2, -20, 12, 1, BaseCanvas.screenWidth);
                    this.dialogMenu.drawBackground = false;
                    this.dialogMenu.captionColor = 16777215;
                    this.dialogMenu.reportsEdges = true;
                    this.dialogMenu.autoCenter = true;
                    gameState = STATE_TEXT_DIALOG;
                    break;
            }
        } else if (sender == this.attributeMenu && player.bonusPoints > 0) {
            // Spend one bonus point on the chosen attribute
            switch (this.attributeMenu.getSelectedIndex()) {
                case 0:
                    // Each attribute point raises one stat by a percentage, rounded down, so small
                    // values may not change: attack 20 * 103 / 100 stays 20, while attack 50
                    // becomes 51.
                    player.attack = player.attack * 103 / 100;
                    player.strength++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    // hitRate is raised only while it is below 100.
                    if (player.hitRate < 100) {
                        player.hitRate++;
                    }
                    player.agility++;
                    break;
                case 2:
                    player.maxHp = player.maxHp * 104 / 100;
                    player.hp = player.maxHp;
                    player.vitality++;
                    break;
                case 3:
                    player.speed = player.speed * 103 / 100;
                    player.spirit++;
                    break;
            }
            // Uses up the point and rebuilds both lists so the new values show.
            player.bonusPoints--;
            this.statusMenu.labels = buildStatusLines();
            this.attributeMenu.labels = buildAttributeLines();
        } else if (sender == this.confirmMenu) {
            switch (selected) {
                case 0:
                    // Entering the game drops the title and role menus and the background before
                    // loadGame allocates the session data.
                    this.roleMenu = null;
                    this.backgroundImage = null;
                    this.titleMenu = null;
                    this.confirmMenu = null;
                    System.gc();
                    loadGame(this.restoreFromSave);
                    // loadGame leaves the map script queued in state 13; the script's 'I' command
                    // later switches to play.
                    gameState = 99;
                    break;
                case 1:
                    // Deletes the role, then rebuilds the menu and returns to the role list.
                    deleteRole(this.playerName);
                    this.confirmMenu = null;
                    showRoleSelect();
                    gameState = STATE_ROLE_LIST;
                    break;
            }
        } else if (sender == this.roleMenu) {
            // Row 0 opens the name form, whose commands come back through commandAction.
            if (this.roleMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                // Names are at most 6 characters long.
                this.nameField = new TextField("输入玩家名字:", "", 6, 0);
                form.append(this.nameField);
                form.addCommand(this.okCommand);
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                GameMidlet.display.setCurrent(form);
            } else {
                currentRole = this.roleMenu.labels[this.roleMenu.getSelectedIndex()];
                this.playerName = splitField(currentRole, 1, " ");
                // restoreFromSave tells loadGame whether there is a ROLE record to restore.
                this.restoreFromSave = hasSave(new StringBuffer().append("ROLE").append(this.playerName).toString());
                String[] entryOptions = new String[enterDeleteItems.length];
                for (int i = 0; i < enterDeleteItems.length; i++) {
                    entryOptions[i] = enterDeleteItems[i];
                }
                this.confirmMenu = new Menu(null, entryOptions, 22, 12, enterDeleteItems.length, 1, 52);
                this.confirmMenu.init();
                this.confirmMenu.activate();
                this.confirmMenu.setVisible(true);
                gameState = STATE_ROLE_CHOICE;
            }
        } else if (sender == this.buyMenu) {
            if (gameMode == 1) {
                // In mode 1 a selection opens the item box only for cells inside the icon list.
                if (event == -2) {
                    this.bagMenu.activate();
                } else if (event >= 0) {
                    if (this.buyMenu.getSelectedIndex() >= 0 && this.buyMenu.getSelectedIndex() < this.buyMenu.icons.length) {
                        showItemMenu(this.buyMenu.getSelectedIndex());
                    }
                    System.out.println(new StringBuffer().append("7777777777777777777777777777777777777777  ==").append(this.buyMenu.getSelectedIndex()).toString());
                }
            } else if (event == -2) {
                this.bagMenu.activate();
            } else if (event >= 0 && panelSlots[this.buyMenu.getSelectedIndex()] >= 0) {
                showItemMenu(panelSlots[this.buyMenu.getSelectedIndex()]);
            }
        } else if (sender == this.bagMenu) {
            // When the bag reports -1, focus passes to the equipment panel, or to the buy menu in
            // a shop.
            if (event == -1) {
                if (!this.buyMode) {
                    this.equipMenu.activate();
                } else {
                    this.buyMenu.activate();
                }
            } else if (event >= 0 && bagItems[this.bagMenu.getSelectedIndex()] >= 0) {
                showItemMenu(bagItems[this.bagMenu.getSelectedIndex()]);
            }
        } else if (sender == this.equipMenu) {
            if (equipItems[this.equipMenu.getSelectedIndex()] >= 0) {
                showItemMenu(equipItems[this.equipMenu.getSelectedIndex()]);
            }
        } else if (sender == this.skillMenu) {
            showDetailMenu();
        } else if (sender == this.actionMenu) {
            switch (this.actionMenu.getSelectedIndex()) {
                case 0:
                    if (this.actionMenu.labels.equals(useDiscardItems)) {
                        // Use: an item whose group has an equipment slot is equipped, swapping out
                        // any item already there; any other item is consumed.
                        int bagSlot = this.bagMenu.getSelectedIndex();
                        int targetSlot = indexOfSlot((byte) findItemGroup(bagItems[bagSlot]));
                        byte usedItemId = bagItems[bagSlot];
                        if (targetSlot < 0) {
                            useItem(bagSlot);
                            updateItemSlots();
                        } else if (player.level < getScaledValue(bagItems[bagSlot], 3, 0)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            byte tempId = -1;
                            Image tempIcon = null;
                            byte tempGrade = 0;
                            if (equipItems[targetSlot] >= 0) {
                                tempId = equipItems[targetSlot];
                                tempIcon = this.equipMenu.icons[targetSlot];
                                tempGrade = equipGrades[targetSlot];
                                // The old item's bonus is removed using its own grade, which is
                                // still in equipGrades.
                                applyBonus(tempId, -1, targetSlot);
                            }
                            equipItems[targetSlot] = bagItems[bagSlot];
                            this.equipMenu.icons[targetSlot] = this.bagMenu.icons[bagSlot];
                            equipGrades[targetSlot] = bagGrades[bagSlot];
                            // applyBonus reads the grade from bagGrades[bagSlot]. That slot still
                            // holds the new item's grade, because the old item's grade is moved
                            // into it only afterwards.
                            applyBonus(bagItems[bagSlot], 1, bagSlot);
                            if (tempId >= 0) {
                                bagItems[bagSlot] = tempId;
                                bagGrades[bagSlot] = tempGrade;
                                this.bagMenu.icons[bagSlot] = tempIcon;
                            } else {
                                bagItems[bagSlot] = -1;
                                this.bagMenu.icons[bagSlot] = null;
                                bagGrades[bagSlot] = 0;
                            }
                        }
                        this.actionMenu = null;
                        this.bagMenu.activate();
                        // An item whose column 0 is 5 records the current map and tile as the
                        // return point and loads /start.s with returnStep 1. The two
                        // right-soft-key presses close the bag and then the player menu.
                        if (getScaledValue(usedItemId, 0, 0) == 5) {
                            this.returnStep = -1;
                            this.returnTileY = -1;
                            this.returnTileX = -1;
                            this.returnPak = this.pakName;
                            this.returnScript = this.currentMapName;
                            // Both return tiles were just set to -1, so they always take the
                            // player's current tile.
                            if (this.returnTileX == -1) {
                                this.returnTileX = player.posX / this.tileWidth;
                            }
                            if (this.returnTileY == -1) {
                                this.returnTileY = player.posY / this.tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            loadScript(commonPak, "/start.s");
                            this.returnStep = 1;
                        }
                        // An item whose column 0 is 6 turns the minimap on.
                        if (getScaledValue(usedItemId, 0, 0) == 6) {
                            this.showMinimap = true;
                        }
                    } else if (this.actionMenu.labels.equals(equipDropItems)) {
                        int equipSlot = this.equipMenu.getSelectedIndex();
                        // The item goes to the first free bag slot. With a full bag, addItem shows
                        // the bag-full message and the item stays equipped.
                        int emptyIdx = addItem(equipItems[equipSlot], false);
                        if (emptyIdx >= 0) {
                            applyBonus(equipItems[equipSlot], -1, equipSlot);
                            equipItems[equipSlot] = -1;
                            this.bagMenu.icons[emptyIdx] = this.equipMenu.icons[equipSlot];
                            this.equipMenu.icons[equipSlot] = null;
                            bagGrades[emptyIdx] = equipGrades[equipSlot];
                            equipGrades[equipSlot] = 0;
                        }
                        this.actionMenu = null;
                        this.equipMenu.activate();
                    } else if (this.actionMenu.labels.equals(buyCancelItems)) {
                        if (gameMode == 1) {
                            System.out.println("999999999999999++++++++++++++++777777777777----------");
                            // In mode 1, each purchase sends one message and, if it goes through,
                            // adds a fixed number of the item. Rows 0, 2, 5, 13 and 33 give 3;
                            // rows 16, 22 and 27 give 4; rows 14, 18, 20, 23, 24, 26, 28 and 34
                            // give 2; other rows give 1. Rows above 34 do nothing.
                            int sel = this.buyMenu.getSelectedIndex();
                            // panelOrder is the identity list, so the item id equals the row.
                            byte imgid2 = this.panelOrder[this.buyMenu.getSelectedIndex()];
                            getScaledValue(imgid2, 2, 0);
                            // Paid by SMS; each entry grants a fixed number of the item
                            switch (sel) {
                                case 0:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i6 = 0; i6 < 3; i6++) {
                                            addItem(imgid2, false);
                                        }
                                        // addItem changes only bagItems, so the icons are rebuilt
                                        // from it after each purchase.
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 1:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 2:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i7 = 0; i7 < 3; i7++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 3:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 4:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 5:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i8 = 0; i8 < 3; i8++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 6:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 7:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 8:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 9:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 10:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 11:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 12:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 13:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i9 = 0; i9 < 3; i9++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 14:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i10 = 0; i10 < 2; i10++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 15:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 16:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i11 = 0; i11 < 4; i11++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 17:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 18:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i12 = 0; i12 < 2; i12++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 19:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 20:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i13 = 0; i13 < 2; i13++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 21:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 22:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i14 = 0; i14 < 4; i14++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 23:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i15 = 0; i15 < 2; i15++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 24:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i16 = 0; i16 < 2; i16++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 25:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 26:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i17 = 0; i17 < 2; i17++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 27:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i18 = 0; i18 < 4; i18++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 28:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i19 = 0; i19 < 2; i19++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 29:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 30:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 31:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 32:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        addItem(imgid2, false);
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 33:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i20 = 0; i20 < 3; i20++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                                case 34:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i21 = 0; i21 < 2; i21++) {
                                            addItem(imgid2, false);
                                        }
                                        this.bagMenu.icons = toImages(bagItems);
                                    }
                                    break;
                            }
                            this.actionMenu = null;
                            this.buyMenu.activate();
                        } else {
                            // Ordinary purchase: column 2 is the price, and it is charged only
                            // when a free bag slot was found.
                            byte itemId = panelSlots[this.buyMenu.getSelectedIndex()];
                            if (player.gold >= getScaledValue(itemId, 2, 0)) {
                                int bagSlot = addItem(itemId, false);
                                if (bagSlot >= 0) {
                                    player.gold -= getScaledValue(itemId, 2, 0);
                                    bagGrades[bagSlot] = 0;
                                }
                                this.bagMenu.icons = toImages(bagItems);
                            } else {
                                showMessage("金钱不足！", 500, false);
                            }
                            updateItemSlots();
                            this.actionMenu = null;
                            this.buyMenu.activate();
                            System.out.println(new StringBuffer().append("$$$$$$$$$$$$$$$$$$$$$$$$$").append(itemId).toString());
                        }
                    } else if (this.actionMenu.labels.equals(sellCancelItems)) {
                        int bagSlot = this.bagMenu.getSelectedIndex();
                        // Selling returns half the graded price: price 100 at grade 2 gives 118 /
                        // 2 = 59.
                        player.gold += getScaledValue(bagItems[bagSlot], 2, bagGrades[bagSlot]) / 2;
                        bagItems[bagSlot] = -1;
                        bagGrades[bagSlot] = 0;
                        this.bagMenu.icons[bagSlot] = null;
                        updateItemSlots();
                        this.actionMenu = null;
                        this.bagMenu.activate();
                    }
                    break;
                case 1:
                    // The second option discards a bag item, drops an equipped item after removing
                    // its bonus, or cancels a purchase or sale.
                    if (this.actionMenu.labels.equals(useDiscardItems)) {
                        bagItems[this.bagMenu.getSelectedIndex()] = -1;
                        bagGrades[this.bagMenu.getSelectedIndex()] = 0;
                        this.bagMenu.icons[this.bagMenu.getSelectedIndex()] = null;
                        this.bagMenu.activate();
                        updateItemSlots();
                    } else if (this.actionMenu.labels.equals(equipDropItems)) {
                        applyBonus(equipItems[this.equipMenu.getSelectedIndex()], -1, this.equipMenu.getSelectedIndex());
                        equipGrades[this.equipMenu.getSelectedIndex()] = 0;
                        equipItems[this.equipMenu.getSelectedIndex()] = -1;
                        this.equipMenu.icons[this.equipMenu.getSelectedIndex()] = null;
                        this.equipMenu.activate();
                    } else if (this.actionMenu.labels.equals(buyCancelItems)) {
                        this.buyMenu.activate();
                    } else if (this.actionMenu.labels.equals(sellCancelItems)) {
                        this.bagMenu.activate();
                    }
                    this.actionMenu = null;
                    break;
            }
        }
    }

    static final int[] statColumns = { 3, 4, 5, 6, 7, 8, 9 };

    /**
     * Column 6 is the base and column 7 a percentage applied once for each level above 1. With
     * base 20, 10 percent and level 3, the value goes 20, 22, 24. Levels 0 and 1 return the base.
     */
    public int compoundValue(int skill) {
        int value = readTableValue(skill, 6);
        for (int k = 1; k < skillLevels[skill]; k++)
            value = (value * (100 + readTableValue(skill, 7))) / 100;

        return value;
    }

    /**
     * Returns the equipment slot for an item group, or -1 when the group has none.
     */
    private int indexOfSlot(int group) {
        for (int j = 0; j < equipSlotOrder.length; j++)
            if (group == equipSlotOrder[j])
                return j;
            else
                continue;

        return -1;
    }

    // A negative factor removes the bonus of an equipped item, a positive one applies a bag item.
    private void applyBonus(int itemId, int factor, int slot) {
        // Removing an item uses the grade of the equipped item, and applying one uses the grade of
        // the bag item, so slot must index the matching array.
        byte grade = bagGrades[slot];
        if (factor < 0)
            grade = equipGrades[slot];
        // Column 1 of 0 marks a consumable, whose columns 4, 5 and 9 restore current hp, energy
        // and magic; otherwise those columns raise the maxima. Columns 6, 7 and 8 always change
        // attack, defense and hitRate.
        if (getScaledValue(itemId, 1, 0) == 0) {
            restoreHp(factor * getScaledValue(itemId, 4, grade));
            restoreEnergy(factor * getScaledValue(itemId, 5, grade));
            restoreMp(factor * getScaledValue(itemId, 9, grade));
        } else {
            player.maxHp += factor * getScaledValue(itemId, 4, grade);
            player.maxEnergy += factor * getScaledValue(itemId, 5, grade);
            player.maxMp += factor * getScaledValue(itemId, 9, grade);
        }
        player.attack += factor * getScaledValue(itemId, 6, grade);
        player.defense += factor * getScaledValue(itemId, 7, grade);
        // Not clamped at 100: a clamp here would make taking the item off remove more than was
        // added. The 1..100 roll in resolveAttack hits always from 100 up.
        player.hitRate += factor * getScaledValue(itemId, 8, grade);
    }

    /**
     * Checks in order. A level below column 3 gives entry 2 (cannot yet); a skill level at column
     * 4's maximum gives entry 1; a prerequisite in column 2 (999 for none) that is not learned
     * gives entry 2; otherwise entry 0.
     */
    private String upgradeStatus(int skill) {
        if (player.level < readTableValue(skill, 3))
            return upgradeMessages[2];
        if (skillLevels[skill] >= readTableValue(skill, 4))
            return upgradeMessages[1];
        int prerequisite = readTableValue(skill, 2);
        if (prerequisite != 999 && skillLevels[prerequisite] <= 0)
            return upgradeMessages[2];
        else
            return upgradeMessages[0];
    }

    /**
     * Builds the detail box for the selected skill. A description from sk.ini longer than one
     * character is shown as it is; otherwise the text is built from the table. A skill not yet
     * learned gets a second option showing the required level.
     */
    private void showDetailMenu() {
        int skill = skillMenu.getSelectedIndex();
        String text = "";
        String options[] = new String[1];
        if (skillDescs[skill].length() > 1) {
            text = text + skillDescs[skill];
            options[0] = upgradeStatus(skill);
        } else {
            if (skillLevels[skill] > 0) {
                options[0] = upgradeStatus(skill);
                text = text + skillLabels[1] + ":" + skillLevels[skill] + "\n";
            } else {
                options = new String[2];
                options[0] = upgradeStatus(skill);
                options[1] = skillLabels[0] + ":" + readTableValue(skill, 3);
            }
            if (readTableValue(skill, 5) > 0)
                text = text + skillLabels[3] + ":" + readTableValue(skill, 5);
            // Column 8 picks the effect label: 0 or below means damage, and 1 to 4 the restore
            // labels. The value is shown only when column 6 is above 0.
            int effectKind = readTableValue(skill, 8);
            if (effectKind <= 0 && readTableValue(skill, 6) > 0)
                text = text + "\n" + skillLabels[4] + ":" + compoundValue(skill);
            else if (effectKind == 1 && readTableValue(skill, 6) > 0)
                text = text + "\n" + skillLabels[5] + ":" + compoundValue(skill);
            else if (effectKind == 2 && readTableValue(skill, 6) > 0)
                text = text + "\n" + skillLabels[6] + ":" + compoundValue(skill);
            else if (effectKind == 3 && readTableValue(skill, 6) > 0)
                text = text + "\n" + skillLabels[7] + ":" + compoundValue(skill);
            else if (effectKind == 4 && readTableValue(skill, 6) > 0)
                text = text + "\n" + skillLabels[8] + ":" + compoundValue(skill);
        }
        detailMenu = new Menu(skillNames[skill] + "\n" + text, options, 0, 0, options.length, 1, 100);
        detailMenu.captionColor = 0xffffff;
        detailMenu.setModal(true);
        detailMenu.layout();
        // -1 leaves no option selected when the box opens.
        detailMenu.selected = -1;
        detailMenu.activate();
    }

    /**
     * Builds the action box for an item: use or discard for bag items, take off or drop for
     * equipped items, sell or cancel for bag items in a shop, buy or cancel for shop items. byte1
     * marks the sell case.
     */
    private void showItemMenu(int itemId) {
        String[] options = null;
        byte grade = 0;
        byte byte1 = 1;
        if (bagMenu.isActive()) {
            if (!buyMode) {
                options = useDiscardItems;
                byte1 = 1;
            } else {
                options = sellCancelItems;
                byte1 = 2;
            }
            grade = bagGrades[bagMenu.getSelectedIndex()];
        } else if (!buyMode) {
            options = equipDropItems;
            byte1 = 1;
            grade = equipGrades[equipMenu.getSelectedIndex()];
        } else {
            options = buyCancelItems;
            byte1 = 1;
        }
        String statText = "";
        // Only positive stats are listed. Column 3, the level requirement, is read without the
        // grade bonus.
        for (int i = 0; i < statColumns.length; i++) {
            int value = 0;
            if (i == 0)
                value = getScaledValue(itemId, statColumns[i], 0);
            else
                value = getScaledValue(itemId, statColumns[i], grade);
            if (value > 0)
                statText = statText + upgradeLabels[statColumns[i] - 3] + ":" + value + "\n";
        }

        String description;
        // When there is no stat line, the item's description from arm.ini is shown instead.
        if (statText.length() > 1)
            description = statText.substring(0, statText.length() - 1);
        else
            description = itemDescs[itemId];
        String gradeNames[] = {
            "\u9752\u94dc\u88c5\u5907", "\u6c34\u6676\u88c5\u5907", "\u9ec4\u91d1\u88c5\u5907",
            "\u6697\u91d1\u88c5\u5907"
        };
        // gradeNames is indexed by grade - 1, so grades 1 to 4 name the tier and grade 0 shows no
        // tier line.
        String text;
        if (!buyMode) {
            if (grade == 0)
                text = itemNames[itemId] + '\n' + description;
            else
                text = itemNames[itemId] + '\n' + gradeNames[grade - 1] + '\n' + description;
        } else if (gameMode == 1) {
            // Grade 0 omits the grade line, as above.
            if (byte1 == 2)
                text = itemNames[itemId] + "\n" + (grade == 0 ? "" : gradeNames[grade - 1] + '\n') + "\u4ef7\u683c:" + 100 + "\u91d1\u5e01" +
                    '\n' + description;
            else
                text = armNames[itemId] + "\n" + "\u4ef7\u683c:" + armDescs[itemId] + '\n' + description;
        } else {
            // The ordinary shop text shows the graded price from column 2.
            text = itemNames[itemId] + "\n" + "\u4ef7\u683c:" + getScaledValue(itemId, 2, grade) + "\u91d1\u5e01" + '\n' + description;
        }
        actionMenu = new Menu(text, options, 0, 3, 2, 1, 100);
        actionMenu.layout();
        actionMenu.reset();
        actionMenu.textAlign = Menu.ALIGN_CENTER;
        // The caption colour follows the item's grade.
        actionMenu.captionColor = actionMenu.colorOf(grade);
        actionMenu.activate();
    }

    /**
     * Only the upper bound is enforced, so the negative amounts applyBonus passes can take hp
     * below zero.
     */
    public void restoreHp(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp)
            player.hp = player.maxHp;
    }

    public void restoreMp(int amount) {
        player.mp += amount;
        if (player.mp > player.maxMp)
            player.mp = player.maxMp;
    }

    public void restoreEnergy(int amount) {
        player.energy += amount;
        if (player.energy > player.maxEnergy)
            player.energy = player.maxEnergy;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is up to date when
     * this returns.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    /**
     * The player moves only while no script runs (scriptState 5); while idleMode holds, idle
     * frames are counted instead.
     */
    public void tick() {
        if (scriptState != 5) {
            return;
        }
        if (keyDown)
            movePlayer(1);
        else if (keyUp)
            movePlayer(3);
        else if (keyRight)
            movePlayer(4);
        else if (keyLeft)
            movePlayer(2);
        else if (idleMode) {
            idleTicks++;
            idleFrames++;
        }
        player.update();
    }

    /**
     * Moves one monster for one frame. Within four tiles on x it turns toward the player
     * horizontally, otherwise within four tiles on y vertically, and it may start an attack.
     * Returns true only when it is blocked against the player actor with a contact id set.
     */
    public boolean updateEnemy(Actor actor) {
        actor.update();
        if (!actor.active)
            return false;
        int dxTiles = Math.abs(actor.posX - player.posX) / tileWidth;
        int dyTiles = Math.abs(actor.posY - player.posY) / tileHeight;
        byte oldDirection = actor.direction;
        if (dxTiles <= 4 && dxTiles > 0) {
            if (actor.posX > player.posX)
                actor.setFacing(2);
            else if (actor.posX < player.posX)
                actor.setFacing(4);
            // This ranged action needs hp of at least 1000 when horizontal or 5000 when vertical,
            // and it lasts 2000 - 2 * attack.
            if (BaseCanvas.random.nextInt() % 3 == 1 && actor.attack > 0 && actor.hp >= 1000)
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
        } else if (dyTiles <= 4 && dyTiles > 0) {
            if (actor.posY > player.posY)
                actor.setFacing(3);
            else if (actor.posY < player.posY)
                actor.setFacing(1);
            if (BaseCanvas.random.nextInt() % 2 == 1 && actor.attack > 0 && actor.hp >= 5000)
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
        }
        // Blocked by terrain, the monster turns once and steps if the way is now free. Pressed
        // against the player it may attack. Pressed against another actor it keeps its old facing
        // and turns instead.
        if (!canMove(actor)) {
            if (!blocked && touchedPlayer) {
                if (lastContactId > 0) {
                    if (BaseCanvas.random.nextInt() % 3 == 1 && actor.attack > 0)
                        actor.performAction((byte) 1, 200);
                    return true;
                }
                actor.direction = oldDirection;
                maybeTurn(actor, 1);
                return false;
            } else {
                maybeTurn(actor, 1);
                if (canMove(actor))
                    advanceSprite(actor);
            }
        } else {
            advanceSprite(actor);
        }
        // An active actor also turns at random about once in 30 frames.
        if (actor.active)
            maybeTurn(actor, 30);
        return false;
    }

    /**
     * Closes a message. Scripts resume (state 3), and the screen goes back to the state from
     * before the message, or to play when that state was the message state itself.
     */
    private void resetAndToggleView() {
        messageElapsed = 0;
        messageMenu = null;
        scriptState = 3;
        if (gameState == stateBeforeMessage)
            gameState = STATE_PLAY;
        else
            gameState = stateBeforeMessage;
        repaintNow();
    }

   static final int[] SKILL_ICON_X = {20, 20, 68, 56, 56, 82, 82, 82};
   static final int[] SKILL_ICON_Y = {45, 70, 14, 45, 70, 45, 70, 98};

   /**
    * Draws the screen for the current state. Play, and the menus shown over it, draw the map, the
    * effects behind, the actors sorted by depth, the effects in front, then the menus, captions
    * and HUD.
    */
   public void paint(Graphics graphics) {
      graphics.setFont(BaseCanvas.font);
      switch (gameState) {
         case STATE_PLAY:
         case STATE_PLAYER_MENU:
         case STATE_PAUSE_MENU:
         case 42:
         case STATE_SCENE_MENU:
         case STATE_GAME_SETTINGS:
            graphics.setColor(0);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (tileWidth != 0 && tileHeight != 0 && gameState != STATE_LOADING) {
               updateScroll();
               drawMap(graphics);
               // The back layers of effects are drawn only with effects switched on; the front
               // layers are always drawn.
               int effectCount = effects.size();
               int i = 0;
               if (BaseCanvas.showEffects) {
                  for (; i < effectCount; i++) {
                     Effect effect = (Effect) effects.elementAt(i);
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
               // actors must hold at least the player here.
               Actor first = (Actor) actors.elementAt(0);
               depths[0] = first.posY + first.depthOffset;
               order[0] = 0;
               for (int pos = 0; pos < actorCount; pos++) {
                  if (pos < actorCount - 1) {
                     int minDepth = depths[pos];
                     int minIndex = order[pos];
                     int minPos = pos;
                     for (int next = pos + 1; next < actorCount; next++) {
                        // Depths and indices for positions 1..n-1 are filled in lazily during the
                        // first outer pass (pos == 0), which visits every one of them. Later passes
                        // reuse the cached values.
                        if (firstPass != 0) {
                           Actor other = (Actor) actors.elementAt(next);
                           depths[next] = other.posY + other.depthOffset;
                           order[next] = next;
                        }
                        if (depths[next] < minDepth) {
                           minDepth = depths[next];
                           minIndex = order[next];
                           minPos = next;
                        }
                     }
                     firstPass = 0;
                     depths[minPos] = depths[pos];
                     depths[pos] = minDepth;
                     order[minPos] = order[pos];
                     order[pos] = minIndex;
                  }
                  // Position pos is final once its pass ends, so each actor is drawn as soon as it
                  // is selected, not after the whole sort.
                  Actor actor = (Actor) actors.elementAt(order[pos]);
                  if (actor.active && isOnScreen(actor)) {
                     actor.draw(graphics, cameraX, cameraY);
                     if (actor.showsLabel()) {
                        actor.drawLabel(graphics);
                     }
                  }
               }
               for (int j = 0; j < effectCount; j++) {
                  Effect effect = (Effect) effects.elementAt(j);
                  if (!effect.hidden) {
                     effect.draw(graphics, cameraX, cameraY);
                  }
               }
            }
            if (playerMenu != null && showPlayerMenu) {
               playerMenu.paint(graphics);
            }
            if (pauseMenu != null) {
               pauseMenu.paint(graphics);
            }
            if (sceneMenu != null) {
               sceneMenu.paint(graphics);
            }
            if (settingsMenu != null) {
               settingsMenu.paint(graphics);
            }
            // The top caption is mapName, as set by startLoading.
            drawOutlinedText(graphics, mapName, 70, 2, 0, 16711680);
            graphics.setColor(16711680);
            drawOutlinedText(graphics, "9\u952e\u8d2d\u4e70\u7269\u54c1\u88c5\u5907", 70, 100, 0, 16776960);
            drawHud(graphics);
            // messageTimer picks the bottom text. Below 20 it shows the skill name for
            // player.selectedSkill, from 20 to 39 it shows statusMessage, and from 40 on
            // statusMessage is cleared.
            if (messageTimer < 20) {
               graphics.setColor(16777215);
               graphics.drawString(skillNames[player.selectedSkill], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(skillNames[player.selectedSkill])) / 2, BaseCanvas.screenHeight - 42, 20);
            } else if (messageTimer >= 20 && messageTimer < 40) {
               drawOutlinedText(graphics, statusMessage, BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(statusMessage) - 10, BaseCanvas.screenHeight - 48, 0, 16777215);
            } else {
               statusMessage = "";
            }
            // 小地图
            if (showMinimap) {
               // Each map tile is one dot on a 2-pixel grid. Only tiles on layer 0 equal to
               // emptyTile are marked.
               int originX = BaseCanvas.screenWidth / 2 - mapCols + 45;
               int originY = BaseCanvas.screenHeight / 2 - mapRows - 60;
               graphics.setColor(16777215);
               for (int row = 0; row < mapRows; row++) {
                  for (int col = 0; col < mapCols; col++) {
                     if (getCellAt(col, row, 0) == emptyTile) {
                        graphics.fillRect(col * 2 + originX, row * 2 + originY, 1, 1);
                     }
                  }
               }
               graphics.setColor(16711680);
               graphics.fillRect(player.posX / 16 * 2 + originX, player.posY / 16 * 2 + originY, 3, 3);
            }
            break;
         case STATE_LOADING:
            {
               if (loadingFrames == null) {
                  loadingFrames = splitImage(commonPak.loadImage("/m5.png"), 21, 22);
               }
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               graphics.setColor(16777215);
               String text = "\u52a0\u8f7d\u4e2d...";
               graphics.drawString(text, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(text)) / 2 - 10, BaseCanvas.screenHeight / 2 - 20, 20);
               // Until a script has been loaded, only the text shows.
               if (loadingTotal <= 0) {
                  return;
               }
               graphics.drawRect(10, 79, 100, 13);
               graphics.setColor(16711680);
               int percent = scriptPos * 100 / loadingTotal;
               if (percent > 100) {
                  percent = 100;
               }
               if (loadingTotal > 5) {
                  graphics.fillRect(11, 80, percent, 12);
                  // The runner picture cycles through four frames as scriptPos grows.
                  graphics.drawImage(loadingFrames[scriptPos % 4], percent - 4, 75, 0);
               }
               break;
            }
         case STATE_MESSAGE:
            if (messageMenu != null) {
               messageMenu.paint(graphics);
            }
            break;
         case STATE_CHARACTER:
            drawMap(graphics);
            drawHud(graphics);
            if (playerMenu != null) {
               playerMenu.paint(graphics);
            }
            // blinkCounter cycles from 0 to 3, so the arrow bobs by up to 3 pixels.
            if (blinkCounter++ >= 3) {
               blinkCounter = 0;
            }
            drawPanel(graphics, 10, 5, 100, 120, false);
            statusMenu.paint(graphics);
            // The sub-menu is shown only while the status list starts at row 7.
            if (statusMenu.firstRow == 7) {
               attributeMenu.paint(graphics);
            }
            if (arrowImage != null) {
               graphics.drawImage(arrowImage, 10, 100 + blinkCounter, 20);
            }
            break;
         case STATE_BAG:
            moneyIcon = commonPak.loadImage("/mn.png");
            drawMap(graphics);
            if (playerMenu != null && showPlayerMenu) {
               playerMenu.paint(graphics);
            }
            drawPanel(graphics, 0, 0, 64, 131, false);
            drawPanel(graphics, BaseCanvas.screenWidth / 2, 0, 64, 131, false);
            drawImage(graphics, portraitImage, 10, 20);
            graphics.setColor(16776960);
            graphics.drawImage(moneyIcon, 20, 122, 20);
            graphics.drawString(String.valueOf(player.gold), 70, 118, 20);
            bagMenu.paint(graphics);
            if (equipMenu != null) {
               equipMenu.paint(graphics);
            }
            if (buyMenu != null) {
               buyMenu.paint(graphics);
            }
            if (actionMenu != null) {
               actionMenu.paint(graphics);
            }
            drawHud(graphics);
            break;
         case STATE_SKILLS:
            drawMap(graphics);
            if (playerMenu != null) {
               playerMenu.paint(graphics);
            }
            drawPanel(graphics, 15, 10, 100, 110, false);
            drawImage(graphics, skillPanelImage, BaseCanvas.screenWidth / 2 - 45, 15);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("\u6280\u80fd\u70b9:").append(player.skillPoints).toString(), 20, 95,
                    20);
            skillMenu.paint(graphics);
            // 未学会的技能盖上锁图
            for (int i = 0; i < skillLevels.length; i++) {
               if (skillLevels[i] <= 0) {
                  // SKILL_ICON_X and SKILL_ICON_Y hold the same coordinates as skillCellX and
                  // skillCellY, so each lock covers its skill's cell.
                  drawImage(graphics, lockImage, SKILL_ICON_X[i], SKILL_ICON_Y[i]);
               }
            }
            if (detailMenu != null) {
               detailMenu.paint(graphics);
            }
            drawHud(graphics);
            break;
         case STATE_ROLE_LIST:
         case STATE_TITLE_HELP:
         case STATE_TITLE_SETTINGS:
         case STATE_ROLE_CHOICE:
         case STATE_TITLE_MENU:
            drawBackground(graphics);
            // Only the menu state draws titleMenu. The other states in this group share the
            // background and optional menus.
            if (gameState == STATE_TITLE_MENU) {
               titleMenu.paint(graphics);
            }
            if (helpPanel != null) {
               helpPanel.paint(graphics);
            }
            if (settingsMenu != null) {
               settingsMenu.paint(graphics);
            }
            if (roleMenu != null) {
               roleMenu.paint(graphics);
            }
            if (confirmMenu != null) {
               confirmMenu.paint(graphics);
            }
            break;
         case STATE_HELP:
            // Help opened during play is drawn over the map, and title help over the title
            // background. When help was opened from the pause or player menu, that menu stays
            // visible underneath.
            if (playerMenu == null && pauseMenu == null) {
               if (helpPanel != null) {
                  drawBackground(graphics);
                  drawHelpScreen(graphics, true);
                  break;
               }
               drawMap(graphics);
               drawHelpScreen(graphics, true);
               break;
            }
            drawMap(graphics);
            if (playerMenu != null) {
               playerMenu.paint(graphics);
            }
            if (pauseMenu != null) {
               pauseMenu.paint(graphics);
            }
            drawHelpScreen(graphics, true);
            break;
         case STATE_SCORE:
            {
               softkeyImages = splitImage(commonPak.loadImage("/uc.png"), 27, 18);
               drawMap(graphics);
               if (playerMenu != null) {
                  playerMenu.paint(graphics);
               }
               drawPanel(graphics, 25, 18, 128, 148, false);
               graphics.setColor(16711680);
               String text = "\u7684\u5f97\u5206\u60c5\u51b5";
               // The role name is the first field of currentRole.
               graphics.drawString(splitField(currentRole, 1, " "), (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(splitField(currentRole, 1, " "))) / 2, 25, 20);
               graphics.drawString(text, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(text)) / 2, 43, 20);
               graphics.drawLine(27, 62, 150, 62);
               graphics.setColor(16777215);
               for (int i = 0; i < 3; i++) {
                  graphics.drawString(STAT_LABELS[i], 33, 70 + i * 20, 20);
                  graphics.drawString(Integer.toString(scoreValues[i]), 100, 70 + i * 20, 20);
               }
               graphics.drawImage(softkeyImages[0], 33, 142, 20);
               graphics.drawImage(softkeyImages[1], 120, 142, 20);
               drawHud(graphics);
               break;
            }
         case STATE_RANK_CATEGORY:
            drawMap(graphics);
            if (playerMenu != null) {
               playerMenu.paint(graphics);
            }
            if (rankCategoryMenu != null) {
               rankCategoryMenu.paint(graphics);
            }
            drawHud(graphics);
            break;
         case STATE_CONNECTING:
            {
               String text = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               graphics.setColor(16777215);
               graphics.drawString(text, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(text)) / 2, BaseCanvas.screenHeight / 2, 20);
               // repaint keeps the connecting screen refreshing while the ranking client works.
               repaint();
               break;
            }
         case STATE_CONNECT_FAILED:
            {
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               String text = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
               graphics.setColor(16777215);
               graphics.drawString(text, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(text)) / 2, BaseCanvas.screenHeight / 2, 20);
               repaint();
               break;
            }
         case STATE_RANKING_RECEIVED:
            {
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               int length = STAT_LABELS.length;
               String[] options = new String[length];
               for (int i = 0; i < length; i++) {
                  options[i] = STAT_LABELS[i];
               }
               // This menu is built here in paint, once the ranking has arrived, and the state
               // moves to 44 so that later paints only draw it.
               rankCategoryMenu = new Menu("\u8bf7\u9009\u62e9", options, 22, 25, length, 1, 42);
               rankCategoryMenu.open();
               rankCategoryMenu.layout();
               rankCategoryMenu.activate();
               gameState = STATE_RANK_CATEGORY;
               break;
            }
         case STATE_TOP_TEN:
            {
               rankTitleImage = commonPak.loadImage("/scte.png");
               rankLineImage = commonPak.loadImage("/scli.png");
               rankHeaderImage = commonPak.loadImage("/scre.png");
               digitsImage = commonPak.loadImage("/num.png");
               drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
               graphics.drawImage(rankHeaderImage, (BaseCanvas.screenWidth - rankHeaderImage.getWidth()) / 2, 10, 20);
               int width = rankLineImage.getWidth();
               int count = BaseCanvas.screenWidth / width;
               for (int i = 0; i < count; i++) {
                  drawImage(graphics, rankLineImage, 2 + i * (width + 2), 24);
               }
               graphics.drawImage(rankTitleImage, 18, 28, 20);
               // Ten places per category, drawn with the digit strip.
               for (int i = 0; i < 10; i++) {
                  drawDigitString(graphics, digitsImage, new StringBuffer().append(i + 1).append("").toString(), 23, 42 + i * 14, 6, 0);
                  drawDigitString(graphics, digitsImage, playerNames[rankCategory][i], 50, 42 + i * 14, 6, 0);
                  drawDigitString(graphics, digitsImage, playerScores[rankCategory][i], 125, 42 + i * 14, 6, 0);
               }
               for (int i = 0; i < count; i++) {
                  drawImage(graphics, rankLineImage, 2 + i * (width + 2), 178);
               }
               graphics.setColor(16777215);
               graphics.drawString(new StringBuffer().append(playerName).append("   \u7b2c").append(rankTexts[rankCategory])
                       .append("\u540d").toString(), 23, 186, 20);
               break;
            }
         case STATE_INTERRUPTED:
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                       BaseCanvas.screenWidth);
               graphics.setFont(BaseCanvas.font);
               for (int i = 0; i < lines.length; i++) {
                  drawOutlinedText(graphics, lines[i], (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(lines[i])) / 2, 80 + i * 15, 16776960, 0);
               }
               break;
            }
         case STATE_TITLE_PROMPT:
            {
               drawBackground(graphics);
               // blinkCounter runs from 0 to 3 and the prompt is drawn only at 1 to 3, so it
               // disappears one frame in four.
               if (blinkCounter++ >= 3) {
                  blinkCounter = 0;
               }
               if (arrowImage != null) {
                  graphics.drawImage(arrowImage, BaseCanvas.screenWidth - 10, BaseCanvas.screenHeight + blinkCounter - 18, 20);
               }
               graphics.setColor(16777215);
               graphics.setFont(BaseCanvas.font);
               String text = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
               if (blinkCounter >= 1) {
                  graphics.drawString(text, (BaseCanvas.screenWidth - BaseCanvas.font.stringWidth(text)) / 2, 80, 20);
               }
               break;
            }
         case STATE_TEXT_DIALOG:
            if (introPhase == 0 || introPhase == 2) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
               dialogMenu.paint(graphics);
            }
            // Requests another paint so the dialog keeps scrolling.
            repaint();
            break;
         default:
            break;
      }
   }

   /**
    * 将遮罩与画面像素混合；asImage 为 true 时返回生成的图片，否则直接绘制
    */
   public Image blendMask(Graphics graphics, Image image, Image image1, int x, int y, int offsetX, int offsetY, int tint, int maskIndex,
           boolean asImage) {
      // Works only when the mask fits on screen at x, y; otherwise nothing is drawn and null is
      // returned.
      if (x >= 0 && y >= 0 && x <= BaseCanvas.screenWidth - maskWidths[maskIndex] - 1 && y <= BaseCanvas.screenHeight - maskHeights[maskIndex] - 1) {
         int[] buffer = maskBuffers[maskIndex];
         // The background is read only when the region lies inside image; otherwise the buffer
         // keeps its earlier contents.
         if (x + offsetX > 0 && y + offsetY > 0 && x + offsetX + maskWidths[maskIndex] < image.getWidth()
                 && y + offsetY + maskHeights[maskIndex] < image.getHeight()) {
            image.getRGB(buffer, 0, maskWidths[maskIndex], x + offsetX, y + offsetY, maskWidths[maskIndex], maskHeights[maskIndex]);
         }
         int[] mask = maskPixels[maskIndex];
         // 每次处理 10 个像素
         int total = maskWidths[maskIndex] * maskHeights[maskIndex] / 10 * 10;
         for (int p = 0; p < total; p += 10) {
            // The mask pixel's bits from 16 up give the blend level, and blendColor keeps their
            // low 8 bits, the mask's red channel. A pixel equal to transparentMask becomes 0,
            // which is fully transparent when drawn with alpha.
            if (mask[p] != BaseCanvas.transparentMask) {
               buffer[p] = blendColor(buffer[p], tint, mask[p] >> 16);
            } else {
               buffer[p] = 0;
            }
            if (mask[p + 1] != BaseCanvas.transparentMask) {
               buffer[p + 1] = blendColor(buffer[p + 1], tint, mask[p + 1] >> 16);
            } else {
               buffer[p + 1] = 0;
            }
            if (mask[p + 2] != BaseCanvas.transparentMask) {
               buffer[p + 2] = blendColor(buffer[p + 2], tint, mask[p + 2] >> 16);
            } else {
               buffer[p + 2] = 0;
            }
            if (mask[p + 3] != BaseCanvas.transparentMask) {
               buffer[p + 3] = blendColor(buffer[p + 3], tint, mask[p + 3] >> 16);
            } else {
               buffer[p + 3] = 0;
            }
            if (mask[p + 4] != BaseCanvas.transparentMask) {
               buffer[p + 4] = blendColor(buffer[p + 4], tint, mask[p + 4] >> 16);
            } else {
               buffer[p + 4] = 0;
            }
            if (mask[p + 5] != BaseCanvas.transparentMask) {
               buffer[p + 5] = blendColor(buffer[p + 5], tint, mask[p + 5] >> 16);
            } else {
               buffer[p + 5] = 0;
            }
            if (mask[p + 6] != BaseCanvas.transparentMask) {
               buffer[p + 6] = blendColor(buffer[p + 6], tint, mask[p + 6] >> 16);
            } else {
               buffer[p + 6] = 0;
            }
            if (mask[p + 7] != BaseCanvas.transparentMask) {
               buffer[p + 7] = blendColor(buffer[p + 7], tint, mask[p + 7] >> 16);
            } else {
               buffer[p + 7] = 0;
            }
            if (mask[p + 8] != BaseCanvas.transparentMask) {
               buffer[p + 8] = blendColor(buffer[p + 8], tint, mask[p + 8] >> 16);
            } else {
               buffer[p + 8] = 0;
            }
            if (mask[p + 9] != BaseCanvas.transparentMask) {
               buffer[p + 9] = blendColor(buffer[p + 9], tint, mask[p + 9] >> 16);
            } else {
               buffer[p + 9] = 0;
            }
         }
         // Pixels after the last full group of ten are done one at a time.
         for (int p = total; p < maskWidths[maskIndex] * maskHeights[maskIndex]; ++p) {
            buffer[p] = mask[p] != BaseCanvas.transparentMask ? blendColor(buffer[p], tint, mask[p] >> 16) : 0;
         }
         if (asImage) {
            return Image.createRGBImage(buffer, maskWidths[maskIndex], maskHeights[maskIndex], true);
         }
         graphics.drawRGB(buffer, 0, maskWidths[maskIndex], x, y, maskWidths[maskIndex], maskHeights[maskIndex], true);
         return null;
      }
      return null;
   }

   /**
    * Converts screen coordinates to mapBuffer coordinates. drawMap places the buffer at cameraX +
    * |cameraX| / tileWidth * tileWidth, so with cameraX -40 and 16-pixel tiles the buffer sits at
    * -8 and the offset is +8.
    */
   public void drawMask(Graphics graphics, Image image, Image image1, int x, int y, int tint, int maskIndex, boolean enabled) {
      if (enabled) {
         blendMask(graphics, image, image1, x, y, -1 * (GameMidlet.canvas.cameraX + Math.abs(GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth * GameMidlet.canvas.tileWidth)),
                 -1 * (GameMidlet.canvas.cameraY + Math.abs(GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight * GameMidlet.canvas.tileHeight)), tint, maskIndex, false);
      }
   }

   /**
    * Uses the same offsets as drawMask and draws the result directly instead of returning an
    * image.
    */
   public static void drawMaskAt(Graphics graphics, Image image, Image image1, int x, int y, int tint, int maskIndex) {
      drawMaskedSprite(graphics, image, image1, x, y, -1 * (GameMidlet.canvas.cameraX + Math.abs(GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth * GameMidlet.canvas.tileWidth)),
              -1 * (GameMidlet.canvas.cameraY + Math.abs(GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight * GameMidlet.canvas.tileHeight)), maskIndex, tint, false, false);
   }


	public static Image drawMaskedSprite(Graphics graphics, Image srcImage, Image maskImage, int x, int y, int offsetX,
			int offsetY, int maskIndex, int tint, boolean asImage, boolean skipBlack) {
		// Returns null, drawing nothing, unless the mask fits on screen.
		if (x < 0 || y < 0 || x > BaseCanvas.screenWidth - maskWidths[maskIndex] - 1
				|| y > BaseCanvas.screenHeight - maskHeights[maskIndex] - 1) {
			return null;
		}
		int[] pixels = maskBuffers[maskIndex];
		srcImage.getRGB(pixels, 0, maskWidths[maskIndex], x + offsetX, y + offsetY, maskWidths[maskIndex],
				maskHeights[maskIndex]);

		int[] mask = maskPixels[maskIndex];
		// processed ten pixels per pass; pixels beyond the last full group of ten follow one by one
		int step = maskWidths[maskIndex] * maskHeights[maskIndex] / 10 * 10;
		// A 15x7 buffer has 105 pixels, so 100 are processed in groups and the last 5 after them.
		for (int i = 0; i < step; i += 10) {
			if (mask[i] != BaseCanvas.transparentMask) {
				pixels[i] = GameMidlet.canvas.blendColor(pixels[i], tint, mask[i] >> 16);
			} else {
				pixels[i] = 0;
			}
			if (mask[i + 1] != BaseCanvas.transparentMask) {
				pixels[i + 1] = GameMidlet.canvas.blendColor(pixels[i + 1], tint, mask[i + 1] >> 16);
			} else {
				pixels[i + 1] = 0;
			}
			if (mask[i + 2] != BaseCanvas.transparentMask) {
				pixels[i + 2] = GameMidlet.canvas.blendColor(pixels[i + 2], tint, mask[i + 2] >> 16);
			} else {
				pixels[i + 2] = 0;
			}
			if (mask[i + 3] != BaseCanvas.transparentMask) {
				pixels[i + 3] = GameMidlet.canvas.blendColor(pixels[i + 3], tint, mask[i + 3] >> 16);
			} else {
				pixels[i + 3] = 0;
			}
			if (mask[i + 4] != BaseCanvas.transparentMask) {
				pixels[i + 4] = GameMidlet.canvas.blendColor(pixels[i + 4], tint, mask[i + 4] >> 16);
			} else {
				pixels[i + 4] = 0;
			}
			if (mask[i + 5] != BaseCanvas.transparentMask) {
				pixels[i + 5] = GameMidlet.canvas.blendColor(pixels[i + 5], tint, mask[i + 5] >> 16);
			} else {
				pixels[i + 5] = 0;
			}
			if (mask[i + 6] != BaseCanvas.transparentMask) {
				pixels[i + 6] = GameMidlet.canvas.blendColor(pixels[i + 6], tint, mask[i + 6] >> 16);
			} else {
				pixels[i + 6] = 0;
			}
			if (mask[i + 7] != BaseCanvas.transparentMask) {
				pixels[i + 7] = GameMidlet.canvas.blendColor(pixels[i + 7], tint, mask[i + 7] >> 16);
			} else {
				pixels[i + 7] = 0;
			}
			if (mask[i + 8] != BaseCanvas.transparentMask) {
				pixels[i + 8] = GameMidlet.canvas.blendColor(pixels[i + 8], tint, mask[i + 8] >> 16);
			} else {
				pixels[i + 8] = 0;
			}
			if (mask[i + 9] != BaseCanvas.transparentMask) {
				pixels[i + 9] = GameMidlet.canvas.blendColor(pixels[i + 9], tint, mask[i + 9] >> 16);
			} else {
				pixels[i + 9] = 0;
			}
		}
		for (int i = step; i < maskWidths[maskIndex] * maskHeights[maskIndex]; ++i) {
			pixels[i] = mask[i] != BaseCanvas.transparentMask ? GameMidlet.canvas.blendColor(pixels[i], tint, mask[i] >> 16) : 0;
		}

		// With asImage set, the blended pixels come back as a new image and nothing is drawn.
		if (asImage) {
			return Image.createRGBImage(pixels, maskWidths[maskIndex], maskHeights[maskIndex], true);
		}
		graphics.drawRGB(pixels, 0, maskWidths[maskIndex], x, y, maskWidths[maskIndex],
				maskHeights[maskIndex], true);
		return null;
	}

	/**
	 * Each channel mixes toward colour t as (c * (255 - weight) + t * weight) / 255. For example, red 100
	 * with tint 0 and level 128 gives (100*127 + 105*128) / 255 = 102. A level below 5 yields 0, a
	 * fully transparent pixel. A tint outside 0 to 3 leaves colour t at zero, so the result darkens
	 * toward black.
	 */
	public int blendColor(int color, int tint, int level) {
		int red = (byte) (color >> 16) & 0xFF;
		int green = (byte) (color >> 8) & 0xFF;
		int blue = color & 0xFF;

		int r = 0;
		int g = 0;
		int b = 0;
		int weight = level & 0xFF;
		if (weight < 5) {
			return 0;
		}

		switch (tint) {
		case 0:
			r = red + 5;
			g = green + 100;
			b = blue + 10;
			break;
		case 1:
			r = red + 5;
			g = green + 80;
			b = blue + 5;
			break;
		case 2:
			r = red + 5;
			g = green + 5;
			b = blue + 80;
			break;
		case 3:
			r = red + 30;
			g = green + 10;
			b = blue + 140;
		}

		if (r > 255) {
			r = 255;
		}
		if (g > 255) {
			g = 255;
		}
		if (b > 255) {
			b = 255;
		}
		return 0xFF000000 | (red * (255 - weight) + r * weight) / 255 << 16 | (green * (255 - weight) + g * weight) / 255 << 8
				| (blue * (255 - weight) + b * weight) / 255;
	}

	/**
	 * Draws the HUD bars and icons. Each bar is 24 pixels long when full, so hp 30 of 60 gives 12
	 * pixels. maxHp and maxMp must not be 0.
	 */
	public void drawHud(Graphics graphics) {
		graphics.drawImage(barImage, 0, 0, 20);
		graphics.drawImage(barTile, 0, BaseCanvas.screenHeight - 22, 0);
		graphics.drawImage(barTile, 20, BaseCanvas.screenHeight - 22, 0);
		graphics.drawImage(barTile, 39, BaseCanvas.screenHeight - 22, 0);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(20, 3, 24 * player.hp / player.maxHp, 3);
		graphics.setColor(0, 0, 255);
		graphics.fillRect(20, 7, 24 * player.mp / player.maxMp, 3);
		graphics.setColor(0, 255, 0);
		// The exp bar shows exp against exp plus the span to the next level.
		graphics.fillRect(20, 11, 24 * player.exp / (getLevelSpan() + player.exp), 3);
		// The quick-use icons appear only while a healing or magic item is in the bag.
		if (hpItemSlot >= 0 && bagItems[hpItemSlot] >= 0) {
			graphics.drawImage(iconFrames[bagItems[hpItemSlot]], 22, BaseCanvas.screenHeight - 19, 20);
		}
		if (mpItemSlot >= 0 && bagItems[mpItemSlot] >= 0) {
			graphics.drawImage(iconFrames[bagItems[mpItemSlot]], 44, BaseCanvas.screenHeight - 19, 20);
		}
		graphics.drawImage(skillIcon, 3, BaseCanvas.screenHeight - 19, 20);
	}

	/**
	 * Sets the player's facing, fires a map label script on entering a labelled tile, adjusts
	 * speed for energy, then moves or scrolls. Stances above 4 try each entry of player.stances in
	 * turn.
	 */
	public void movePlayer(int stance) {
		player.setFacing(stance);
		// The tile under the centre of the player's hit box decides which label fires.
		int tile = tileIndex(player.posX + player.offsetX + player.hitWidth / 2,
				player.posY + player.offsetY + player.hitHeight / 2);
		int labelIndex = findLabel(tile);
		// A label script runs once per entry and only while no script runs; scriptState 3 starts
		// it.
		if (labelIndex != -1 && lastTile != tile && scriptState == 5) {
			loadScript(mainPak, new StringBuffer().append("/").append(mapLabels[labelIndex]).toString());
			scriptState = 3;
		}

		lastTile = tile;
		// In state 11, moving at speed 6 drains energy. With maxEnergy 100, the player stays
		// at 6 while energy is above 20, then drops to 4.
		if (gameState == STATE_PLAY) {
			if (player.energy > 0 && player.speed == 6) {
				player.energy--;
			}
			if (player.energy > player.maxEnergy / 5) {
				player.speed = 6;
			} else {
				player.speed = 4;
			}
		}

		// For stances 1 to 4 the move is tested once; a diagonal moves along each component its
		// stance lists.
		if (stance <= 4) {
			player.stance = stance;
			if (canMove(player)) {
				scrollOrMove(stance);
			}
		} else {
			player.stance = stance;

			int j = player.stances.length;
			for (int l = 0; l < j; l++) {
				player.setFacing(player.stances[l]);
				if (canMove(player)) {
					scrollOrMove(player.stances[l]);
				}
			}

			player.setStance(player.stance);
		}
	}

	/**
	 * Tests one step of actor in its direction against the map edge, nine points of its hit box
	 * and other actors within two tiles. As side effects it sets blocked, touchedPlayer,
	 * checkedTile and lastContactId, and it may start a contact script.
	 */
	public boolean canMove(Actor actor) {
		blocked = false;
		touchedPlayer = false;
		checkedTile = -1;
		int j = 1;

		int x = actor.posX + actor.offsetX;
		int y = actor.posY + actor.offsetY;
		int checkX = actor.posX;
		int checkY = actor.posY;

		// diagonal stances move at half speed vertically
		int movePixels = actor.speed;
		// Diagonal stances halve only the vertical step; horizontal steps use full speed.
		if (actor.stance > 4) {
			movePixels /= 2;
		}

		switch (actor.direction) {
		case 1:
			y += movePixels;
			checkY += movePixels;
			break;
		case 2:
			x -= actor.speed;
			checkX -= actor.speed;
			break;
		case 3:
			y -= movePixels;
			checkY -= movePixels;
			break;
		case 4:
			x += actor.speed;
			checkX += actor.speed;
		}

		// The map bounds use the position without offset, while the tile tests use the offset
		// position. Leaving the map clears lastContactId for actor 0.
		if (checkX < 0 || checkY < 0 || checkX + actor.width >= mapCols * tileWidth
				|| checkY + actor.height >= mapRows * tileHeight) {
			if (actor.id == 0) {
				lastContactId = -1;
			}
			return false;
		}

		// Nine sample points (corners, edge midpoints and centre) must all be walkable; blocked is
		// set at the first one that is not.
		int tile = tileIndex(x + actor.hitWidth / 2, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth / 2, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x, y + actor.hitHeight);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		tile = tileIndex(x + actor.hitWidth / 2, y + actor.hitHeight / 2);
		checkedTile = tile;
		if (!isWalkable(tile)) {
			blocked = true;
			return false;
		}

		try {
			int count = actors.size();

			for (int i = 0; i < count; i++) {
				Actor other = (Actor) actors.elementAt(i);
				// Only actors within two tiles on both axes are tested for overlap.
				int dxTiles = Math.abs(other.posX - actor.posX) / tileWidth;
				int dyTiles = Math.abs(other.posY - actor.posY) / tileHeight;

				if (other.id != actor.id && dxTiles < 2 && dyTiles < 2) {
					if (other.containsPoint(x, y)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth, y)) {
						j = 0;
					} else if (other.containsPoint(x, y + actor.hitHeight)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth, y + actor.hitHeight)) {
						j = 0;
					} else if (other.containsPoint(x + actor.hitWidth / 2, y + actor.hitHeight / 2)) {
						j = 0;
					}

					if (j == 0) {
						// A talkable non-player with hp left that touches the player while no
						// script runs starts its own script.
						if (actor.kind != 1 && i == 0 && actor.talkable && actor.hp > 0 && scriptState == 5) {
							touchedPlayer = true;
							lastContactId = actor.id;
							if (player.hp > 0) {
								loadScript(mainPak, actor.script);
							}
							scriptState = 3;
						}

						// When the player touches a talkable actor, that actor turns to face the
						// player and its script starts. Any touch blocks the move.
						if (actor.kind == 1) {
							lastContactId = ((Actor) actors.elementAt(i)).id;
							Actor target = findSpriteById(lastContactId);
							if (target != null && scriptState == 5 && target.talkable) {
								target.setFacing(player.direction);
								if (player.hp > 0) {
									loadScript(mainPak, target.script);
								}
								scriptState = 3;
								return false;
							}

						}

						return false;
					}
				}
			}

			return true;
		} catch (Exception e) {
			// Any exception here, such as a division when tileWidth is 0, lets the move through.
			return true;
		}
	}

	/**
	 * Each label is the option text followed by the on or off word; a setting byte of 0 shows off,
	 * any other value on.
	 */
	public void updateOptionLabels() {
		String s = onOffLabels[0];
		if (settings[0] == 0) {
			s = onOffLabels[1];
		}

		settingsMenu.labels[0] = new StringBuffer().append(effectHelpItems[0]).append(s).toString();

		s = onOffLabels[0];
		if (settings[1] == 0) {
			s = onOffLabels[1];
		}

		settingsMenu.labels[1] = new StringBuffer().append(effectHelpItems[1]).append(s).toString();
	}

	/**
	 * With chance n, the actor picks one of the four facings about once in n calls. Otherwise
	 * choice stays 0 and the stance is unchanged.
	 */
	public void maybeTurn(Actor actor, int chance) {
		int choice = 0;
		if (BaseCanvas.random.nextInt() % chance == 0) {
			choice = Math.abs(BaseCanvas.random.nextInt() % 4) + 1;
		}

		switch (choice) {
		case 1:
			actor.setStance(1);
			break;
		case 2:
			actor.setStance(2);
			break;
		case 3:
			actor.setStance(3);
			break;
		case 4:
			actor.setStance(4);
		}
	}

	/**
	 * Moves the actor by speed in its current direction and advances the walking frame, wrapping
	 * at frameCount. An actor that is not moving or not animated stays put.
	 */
	public void advanceSprite(Actor actor) {
		if (actor.moving && actor.animated) {
			switch (actor.direction) {
			case 1:
				actor.posY += actor.speed;
				break;
			case 2:
				actor.posX -= actor.speed;
				break;
			case 3:
				actor.posY -= actor.speed;
				break;
			case 4:
				actor.posX += actor.speed;
			}

			actor.frame++;

			if (actor.frame >= actor.frameCount) {
				actor.frame = 0;
			}
		}

	}

	/**
	 * A layer-0 value of 0 blocks, and so does any negative byte in the cell. An index outside
	 * mapData throws and is caught, so tiles off the map block.
	 */
	public boolean isWalkable(int tile) {
		try {
			if (mapData[tile * 2 + 4] == 0) {
				return false;
			}
			for (int i = 0; i < bytesPerCell; i++) {
				if (mapData[tile * 2 + i + 4] < 0) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public int tileIndex(int x, int y) {
		// Tiles are numbered row by row. With 16-pixel tiles and mapCols 20, point (40, 35) is
		// tile 2*20 + 2 = 42.
		return y / tileHeight * mapCols + x / tileWidth;
	}

	/**
	 * The camera values are 0 or negative, so their size is the world position of the screen's
	 * top-left corner. The actor is on screen when its box overlaps that rectangle.
	 */
	public boolean isOnScreen(Actor actor) {
		int x = Math.abs(cameraX);
		int y = Math.abs(cameraY);

		if (actor.posX + actor.width > x && actor.posY + actor.height > y && actor.posX < x + BaseCanvas.screenWidth
				&& actor.posY < y + BaseCanvas.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Uses scroll codes. The screen scrolls only once the player's centre has reached the screen
	 * centre in the direction of travel; before that the player walks on screen. Code 2 needs the
	 * centre at or right of the middle.
	 */
	public boolean canScrollDir(int dir) {
		int posX = player.screenX + player.width / 2;
		int posY = player.screenY + player.height / 2;
		int centerX = BaseCanvas.screenWidth / 2;
		int centerY = BaseCanvas.screenHeight / 2;

		if (dir == 2) {
			if (posX < centerX) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 4) {
			if (posX > centerX) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 3) {
			if (posY < centerY) {
				return false;
			} else {
				return true;
			}
		}
		if (dir == 1) {
			if (posY > centerY) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	/**
	 * An id that is not found gives index -1, elementAt throws, and null is returned.
	 */
	public Actor findSpriteById(int id) {
		try {
			int index = indexOfSprite(id);
			return (Actor) actors.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	// Whether the pack holds the script of the actor with this id.
	public boolean hasScript(ResourceLoader loader, int id) {
		Actor actor = findSpriteById(id);
		return actor != null && actor.script != null && loader.indexOf(actor.script) >= 0;
	}

	public int indexOfSprite(int id) {
		int count = actors.size();
		for (int i = 0; i < count; i++) {
			if (((Actor) actors.elementAt(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scrolls the camera by amount in scroll direction dir, halved vertically for diagonals and
	 * clamped to the map. Returns false when the camera is already at that edge. A 320-pixel map
	 * on a 176-pixel screen allows cameraX from -144 to 0.
	 */
	public boolean tryScroll(int dir, int amount) {
		int step = amount;
		if (player.stance > 4) {
			step = amount / 2;
		}
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY = Math.min(cameraY + step, 0);
				return true;
			} else {
				return false;
			}
		case 2:
			if (cameraX > BaseCanvas.screenWidth - mapCols * tileWidth) {
				cameraX = Math.max(cameraX - amount, BaseCanvas.screenWidth - mapCols * tileWidth);
				return true;
			} else {
				return false;
			}
		case 3:
			if (cameraY > BaseCanvas.screenHeight - mapRows * tileHeight) {
				cameraY = Math.max(cameraY - step, BaseCanvas.screenHeight - mapRows * tileHeight);
				return true;
			} else {
				return false;
			}
		case 4:
			if (cameraX < 0) {
				cameraX = Math.min(cameraX + amount, 0);
				return true;
			} else {
				return false;
			}

		}
		return true;
	}

	private void scrollOrMove(int dir) {
		// The scroll helpers count 1 up, 2 right, 3 down, 4 left: the mirror of the facing codes.
		if (canScrollDir(toScrollDirection(dir))) {
			// When the camera is at the map edge, the player moves on screen instead, kept inside
			// the screen by clampTo.
			if (tryScroll(toScrollDirection(dir), player.speed)) {
				player.move(dir);
			} else {
				player.clampTo(dir, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			}
		} else {
			player.clampTo(dir, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
	}

	/**
	 * Teleports by stepping. The camera and player are reset, then whole-tile steps go right
	 * columns times and down rows times, so the camera and screen position end up as if the player
	 * had walked there. scriptState 4 keeps contact scripts from firing meanwhile.
	 */
	public void moveToTile(int columns, int rows) {
		scriptState = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.stance = 1;
		// The real speed is kept here and restored after the steps.
		int speed = player.speed;
		player.speed = tileWidth;

		int limitX = columns * tileWidth;
		int limitY = rows * tileHeight;

		for (int i = 0; i < limitX; i += player.speed) {
			scrollOrMove(4);
		}

		player.speed = tileHeight;
		for (int i = 0; i < limitY; i += player.speed) {
			scrollOrMove(1);
		}
		player.speed = speed;

		scriptState = 3;
	}

	/**
	 * Opens a message box and enters state 14 until its time runs out or a key closes it;
	 * scriptState 4 holds the script until then.
	 */
	public void showMessage(String text, int duration, boolean closable) {
		messageDuration = duration;
		pageLines = wrapText(text, BaseCanvas.screenWidth - 40);

		int visible = pageLines.length;
		// At most four lines show at once; five or more lines scroll.
		if (visible >= 5)
			visible = 4;

		// The box is centred on the full line count, at 17 pixels per line.
		messageMenu = new Menu(null, pageLines, 8, (BaseCanvas.screenHeight - pageLines.length * 17) / 2, visible, 1,
				BaseCanvas.screenWidth - 26);
		messageMenu.reportsEdges = true;
		messageMenu.closable = closable;
		messageMenu.activate();
		messageMenu.reset();

		// The current state is kept in stateBeforeMessage before switching to 14, so it can be returned
		// to.
		stateBeforeMessage = gameState;
		gameState = STATE_MESSAGE;
		scriptState = 4;
	}

	/**
	 * Ends a session. Effects, the map, tiles, cached images and actors are dropped, the scroll
	 * state is reset, and loadImages brings back the title.
	 */
	public void releaseResources() {
		effects.removeAllElements();
		loadedPak = " ";
		tilesetName = null;
		tileImages = null;
		mapLabels = null;

		clearImageCache();
		mapData = null;
		pauseMenu = null;

		rowBuffer = null;
		mapBuffer = null;
		barImage = null;
		skillIcon = null;

		System.gc();

		lastScrollX = 0;
		lastScrollY = 0;
		loadImages();
	}

	/**
	 * Places count sprites of the given type on random open cells, and records the call in the
	 * queue while the queue has room.
	 */
	public void spawnSprites(int type, int count) {
		// With queueSize 5, at most four calls are recorded.
		if (queueCount + 1 < queueSize) {
			queuedTypes[queueCount] = type;
			queuedCounts[queueCount] = count;
			queueCount++;
		}
		int x = 0;
		int y = 0;
		boolean valid = false;

		// Cells come from columns 0 to mapCols-1 and rows 1 to mapRows-3, so the row below
		// stays inside the map. mapRows must exceed 3, and the search repeats forever if no cell
		// qualifies.
		for (int i = 0; i < count; i++) {
			// pick a random free cell whose cell below is also free
			while (!valid) {
				x = Math.abs(BaseCanvas.random.nextInt() % mapCols);
				y = Math.abs(BaseCanvas.random.nextInt() % (mapRows - 3)) + 1;

				if (getCellAt(x, y, 0) == emptyTile && getCellAt(x, y + 1, 0) == emptyTile
						&& isWalkable(y * mapCols + x) && isWalkable((y + 1) * mapCols + x)
						&& !isCellOccupied(x, y)) {
					valid = true;
				}
			}

			// Each sprite faces a random direction from 1 to 4.
			addSprite(type, Math.abs(BaseCanvas.random.nextInt() % 4) + 1, x, y);
			valid = false;
		}
	}

	/**
	 * A cell is taken when an actor's top-left tile is that cell or the cell below it, matching
	 * the two cells that spawnSprites needs free.
	 */
	private boolean isCellOccupied(int x, int y) {
		int count = actors.size();
		for (int i = 0; i < count; i++) {
			Actor a = (Actor) actors.elementAt(i);
			if (a.posX / tileWidth == x && a.posY / tileHeight == y) {
				return true;
			}

			if (a.posX / tileWidth == x && a.posY / tileHeight == y + 1) {
				return true;
			}
		}

		return false;
	}


	static final int[] tileSizes = { 13, 15, 14, 14, 17, 16, 15 };
	static final String[] sceneNames = { "封魔镇",
			"伏牛山",
			"冷血密林",
			"神魔幻境"
	};

	/**
	 * Creates a sprite with the next id, scales a scalable monster by the levels gained since the
	 * map loaded, places it on a tile, nudges it off blockers and appends it to actors.
	 * scriptState 4 during placement keeps canMove's probes from starting contact scripts.
	 */
	public Actor addSprite(int type, int stance, int col, int row) {
		++this.spriteCount;
		GameCanvas.scriptState = 4;
		final Actor sprite = new Actor(type, this.spriteCount);
		final int levelDiff = GameCanvas.player.level - this.startLevel;
		if (sprite.scaleFlag && levelDiff > 0) {
			// A gain of 1 to 3 levels adds 2 percent, 4 or 5 levels add 5 percent, and more add 10
			// percent: hp 200 after 4 levels becomes 210.
			if (levelDiff <= 3) {
				sprite.hp = (102 * sprite.hp / 100);
				sprite.attack = (102 * sprite.attack / 100);
				sprite.defense = (102 * sprite.defense / 100);
			} else if (levelDiff <= 5) {
				sprite.hp = (105 * sprite.hp / 100);
				sprite.attack = (105 * sprite.attack / 100);
				sprite.defense = (105 * sprite.defense / 100);
			} else {
				sprite.hp = (110 * sprite.hp / 100);
				sprite.attack = (110 * sprite.attack / 100);
				sprite.defense = (110 * sprite.defense / 100);
			}
			// Cleared so the scaling is applied only once.
			sprite.scaleFlag = false;
		}
		sprite.setStance(stance);
		sprite.posX = col * this.tileWidth;
		sprite.posY = row * this.tileHeight;
		if (sprite.hp == 30000 && sprite.attack == 0) {
			// Try the free spots around the last sprite (or the own spot) until one fits
			if (!this.canMove(sprite)) {
				final Actor last = this.findSpriteById(this.lastContactId);
				if (last != null) {
					sprite.posY = last.posY + sprite.height;
					if (!this.canMove(sprite)) {
						sprite.posY = last.posY - sprite.height;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = last.posX + sprite.width;
						sprite.posY = last.posY;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = last.posX - sprite.width;
						sprite.posY = last.posY;
					}
				} else {
					final int cx = sprite.posX;
					final int cy = sprite.posY;
					sprite.posY = cy + sprite.height;
					if (!this.canMove(sprite)) {
						sprite.posY = cy - sprite.height;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = cx + sprite.width;
						sprite.posY = cy;
					}
					if (!this.canMove(sprite)) {
						sprite.posX = cx - sprite.width;
						sprite.posY = cy;
					}
				}
			}
		} else if (sprite.kind != 1) {
			// Move the sprite away if it overlaps one of the player's corners
			final int px = this.savedPosX + GameCanvas.player.offsetX;
			final int py = this.savedPosY + GameCanvas.player.offsetY;
			if (sprite.containsPoint(px, py)
					|| sprite.containsPoint(px, py + GameCanvas.player.height)
					|| sprite.containsPoint(px + GameCanvas.player.width, py + GameCanvas.player.height)
					|| sprite.containsPoint(px + GameCanvas.player.width, py)) {
				sprite.posY += this.tileHeight;
				if (!this.canMove(sprite)) {
					sprite.posY -= this.tileHeight * 2;
				}
				if (!this.canMove(sprite)) {
					sprite.posX += this.tileWidth;
					sprite.posY = GameCanvas.player.posY;
				}
				if (!this.canMove(sprite)) {
					sprite.posX -= this.tileWidth * 2;
					sprite.posY = GameCanvas.player.posY;
				}
			}
		}
		// Always ends with scriptState 3, whatever it was before.
		GameCanvas.actors.addElement(sprite);
		GameCanvas.scriptState = 3;

		return sprite;
	}

	/**
	 * Clears lastContactId so that no later lookup finds the removed actor.
	 */
	public void removeSprite(final int id) {
		this.lastContactId = -1;
		final int idx = indexOfSprite(id);
		GameCanvas.actors.removeElementAt(idx);
	}

	/**
	 * Opens a shop. A one-item player menu is created so that closing the bag has a menu to return
	 * to, and calling onMenuAction with row 1 then opens the bag. buyMode must already be true so
	 * that the equipment panel is skipped. Mode 0 sells from panelSlots, and mode 1 lists every
	 * item.
	 */
	public void setMode(final int modeVal) {
		if (modeVal == 0) {
			gameMode = 0;
			this.playerMenu = new Menu( null, null, 1, 1, 1, 1, 0);
			this.playerMenu.itemCount = 1;
			this.buyMode = true;
			this.onMenuAction(this.playerMenu, 0, 1);
			this.buyMenu = this.createMenu(1);
			this.showPlayerMenu = false;
		} else if (modeVal == 1) {
			gameMode = 1;
			this.playerMenu = new Menu( null, null, 1, 1, 1, 1, 0);
			this.playerMenu.itemCount = 1;
			this.buyMode = true;
			this.onMenuAction(this.playerMenu, 0, 1);
			this.buyMenu = this.createMenu(2);
			this.showPlayerMenu = false;
			System.out.println("||||||||||||||||||||||||||||||||||||----------+   " + this.armDescs);
		}
	}

	/**
	 * Puts item in the first free slot and returns that slot, or -1 with the bag-full message.
	 * Grades are not touched; callers set them.
	 */
	public int addItem(final byte item, final boolean showMsg) {
		int i = -1;
		for (int j = 0; j < GameCanvas.bagItems.length; ++j) {
			if (GameCanvas.bagItems[j] == -1) {
				i = j;
				break;
			}
		}
		if (i >= 0) {
			GameCanvas.bagItems[i] = item;
			if (showMsg) {
				showMessage("得到:" + this.itemNames[item], 1000, false);
			}
		} else {
			showMessage("物品箱已满", 1000, false);
		}
		this.updateItemSlots();
		return i;
	}

	/**
	 * Healing items are ids 0 and 1, and magic items are ids 2 and 3.
	 */
	public void updateItemSlots() {
		this.hpItemSlot = this.indexOfItem(0, 1);
		this.mpItemSlot = this.indexOfItem(2, 3);
	}

	/**
	 * Shows the loading screen: tickCount restarts, the state becomes 13 and battle mode is turned
	 * on.
	 */
	public void startLoading(final String title) {
		this.mapName = title;
		this.tickCount = 0;
		GameCanvas.gameState = STATE_LOADING;
		GameCanvas.running = true;
		GameCanvas.inBattle = true;
		this.paused = false;
	}

	/**
	 * Runs at the end of a map's script, through command 'I'. It restores a pending save position,
	 * advances the return state, autosaves and enters play.
	 */
	public void resolvePending() {
		if (this.restoreFromSave) {
			this.restoreFromSave = false;
			this.cameraX = this.savedCameraX;
			this.cameraY = this.savedCameraY;
			GameCanvas.player.posX = this.savedPosX;
			GameCanvas.player.posY = this.savedPosY;
			GameCanvas.player.screenX = this.savedScreenX;
			GameCanvas.player.screenY = this.savedScreenY;
			GameCanvas.player.direction = this.savedDirection;
		}
		// Order matters: a returnStep of 1 becomes 2 here, so the following check still runs in
		// this same call.
		if (this.returnStep == 0 && this.currentMapName.compareTo(this.returnScript) == 0) {
			this.placeReturnPoint();
		}
		if (this.returnStep == 1) {
			this.returnStep = 2;
		}
		if (this.returnStep == 2 && this.currentMapName.compareTo("/1.s") == 0) {
			final Actor s = this.addSprite(4, 1, GameCanvas.player.posX / this.tileWidth - 1, GameCanvas.player.posY / this.tileHeight);
			s.visible = false;
		}
		// Scanning resets the return tile to -1, which placeReturnPoint treats as "not set".
		if (this.returnStep == 3) {
			this.moveToTile(this.returnTileX, this.returnTileY);
			this.returnStep = -1;
			this.returnTileX = -1;
			this.returnTileY = -1;
		}
		if (GameCanvas.player.hp < 0) {
			GameCanvas.player.hp = 0;
		}
		// Every completed map load is saved.
		this.saveGame();
		GameCanvas.gameState = STATE_PLAY;
		this.paused = true;
		GameCanvas.running = false;
	}

	/**
	 * Runs /var.s to completion on the calling thread; it stops only when stepScript reaches the
	 * end of the lines and sets state 5.
	 */
	public void runMainScript() {
		this.loadingScript = true;
		GameCanvas.variables = new Vector();
		GameCanvas.scriptLines = new Vector();
		this.loadScript(GameCanvas.mainPak, "/var.s");
		GameCanvas.scriptState = 3;
		while (GameCanvas.scriptState != 5) {
			this.stepScript();
		}
		this.loadingScript = false;
	}

	private void addScriptLine(final String line) {
		GameCanvas.scriptLines.addElement(line);
	}

	/**
	 * Reads a script and splits it into lines, returning false only for a null name. scriptPos is
	 * reset to 0 and scriptState set to 3, so stepScript starts running it.
	 */
	private boolean loadScript(ResourceLoader loader, final String scriptFile) {
		this.loadingTotal = 0;
		if (scriptFile == null) {
			System.out.println(scriptFile);
			return false;
		}
		// Uses commonPak when mainPak does not contain the file.
		if (loader.indexOf(scriptFile) < 0) {
			loader = GameCanvas.commonPak;
		}
		GameCanvas.scriptState = 4;
		this.scriptName = scriptFile;
		String content = loader.readText(scriptFile);
		// The added '\r' ends the last line, so a file without a trailing return still yields that
		// line.
		content = String.valueOf(content) + '\r';
		int lineStart = 0;
		int lineEnd = 0;
		GameCanvas.scriptPos = 0;
		GameCanvas.scriptLines.removeAllElements();
		final int len = content.length();
		String line = null;
		System.out.println("com=" + len);
		for (int i = 0; i < len; ++i) {
			if (content.charAt(i) == '\r') {
				lineEnd = i;
				line = new String(content.substring(lineStart, lineEnd).trim());
				// lineStart lands on the '\r' itself, which trim removes along with any newline
				// that follows it.
				lineStart = i;
				if (line.trim().length() > 0) {
					final char command = line.charAt(0);
					if ((command == '4' || command == 'I')
							&& this.loadingTotal == 0) {
						this.loadingTotal = GameCanvas.scriptLines.size();
					}
					GameCanvas.scriptLines.addElement(line);
				}
			}
			System.out.print(String.valueOf(content.charAt(i)) + " ");
		}
		if (this.loadingTotal == 0) {
			this.loadingTotal = GameCanvas.scriptLines.size();
		}
		System.gc();
		GameCanvas.scriptState = 3;
		return true;
	}

	private void loadScriptFile(final String scriptFile) {
		this.pakName = this.requestedPak;
		GameCanvas.scriptState = 5;
		this.loadScript(GameCanvas.mainPak, scriptFile);
		GameCanvas.scriptPos = -1;
	}

	/**
	 * Runs one script line. The first character picks the command, and the comma-separated rest
	 * gives the arguments from index 1. Lines ending in ':' are labels and do nothing, unknown
	 * commands also do nothing, and the method always returns true.
	 */
	public final boolean runCommand(final String line) {
		if (line.charAt(line.length() - 1) == ':') {
			return true;
		}
		final RoleEntry entry = new RoleEntry();
		switch (line.charAt(0)) {
			case '0': {
				// '0' x,y teleports to tile x, y.
				this.moveToTile(this.getIntArg(line, 1), this.getIntArg(line, 2));
				break;
			}

			case '2': {
				this.saveGame();
				this.showCreateForm();
				break;
			}

			case '3': {
				this.loadMap(this.getArg(line, 1), this.getArg(line, 2));
				break;
			}

			case '4': {
				// '4' text,duration,closable shows a message; a missing or non-positive duration
				// becomes 1000 ms.
				int duration = this.getIntArg(line, 2);
				if (duration <= 0) {
					duration = 1000;
				}
				this.showMessage(this.getArg(line, 1), duration,
						this.getBoolArg(line, 3));
				break;
			}

			case '6': {
				this.loadScriptFile(this.getArg(line, 1));
				break;
			}

			case '7': {
				// '7' name,value declares a variable; /var.s is made of these.
				final String varName = this.getArg(line, 1);
				final int varValue = this.getIntArg(line, 2);
				entry.name = varName;
				entry.value = varValue;
				GameCanvas.variables.addElement(entry);
				break;
			}

			case '8': {
				RoleEntry target;
				// An unknown name sets variable 0 instead.
				if (this.findVariable(this.getArg(line, 1)) < 0) {
					target = (RoleEntry)GameCanvas.variables.elementAt(0);
				} else {
					target = (RoleEntry)GameCanvas.variables.elementAt(this.findVariable(this.getArg(line, 1)));
				}
				target.value = this.getIntArg(line, 2);
				// The value is also a scene number, and a positive one marks that scene as
				// reached.
				this.sceneIndex = target.value;
				if (this.sceneIndex > 0) {
					// Mark the reached scene in the record store
					try {
						RecordStore store = RecordStore.openRecordStore(String.valueOf("SCENE") + this.playerName, true);
						if (store.getNumRecords() <= 0) {
							for (int i = 0; i < 15; ++i) {
								GameCanvas.sceneFlags[i] = 0;
							}
							GameCanvas.sceneFlags[this.sceneIndex - 1] = 1;
							store.addRecord(GameCanvas.sceneFlags, 0, GameCanvas.sceneFlags.length);
						} else {
							final byte[] v = store.getRecord(1);
							v[this.sceneIndex - 1] = 1;
							int count = 0;
							for (int j = 0; j < v.length; ++j) {
								if (v[j] == 1) {
									++count;
								}
							}
							// The count includes the scene just marked, and the record is written
							// only when the scene number is at least the count. With scenes 1 and
							// 2 reached, setting 3 writes; setting 1 again counts 2 and does not
							// write.
							if (this.sceneIndex >= count) {
								store.setRecord(1, v, 0, v.length);
							}
						}
						store.closeRecordStore();
					} catch (Exception ex) {}
				}
				break;
			}

			case '9': {
				// Condition false: skip ahead to the next "a" line
				if (!this.evalCondition(this.getArg(line, 1))) {
					// The loop stops on the "a" line, and stepScript then moves past it. When the
					// condition holds, the lines run, and the "a" line itself does nothing.
					for (int i = GameCanvas.scriptLines.size(), j = GameCanvas.scriptPos; j < i && ((String)GameCanvas.scriptLines.elementAt(j)).compareTo("a") != 0; ++j) {
						++GameCanvas.scriptPos;
					}
				}
				break;
			}

			case ';': {
				// State 5 stops stepScript at once; the next loadScript clears the lines left
				// over.
				GameCanvas.scriptState = 5;
				GameCanvas.scriptPos = GameCanvas.scriptLines.size();
				break;
			}

			case '<': {
				// '<' type,direction,column,row adds a sprite.
				this.addSprite(this.getIntArg(line, 1),
						this.parseDirection(this.getArg(line, 2).toLowerCase()),
						this.getIntArg(line, 3),
						this.getIntArg(line, 4));
				break;
			}

			case '>': {
				GameCanvas.player.setStance(this.parseDirection(this.getArg(line, 1).toLowerCase()));
				break;
			}

			case 'C': {
				this.findSpriteById(this.getIntArg(line, 1)).visible = this.getBoolArg(line, 2);
				break;
			}

			case 'G': {
				int _mode = this.getIntArg(line, 1);
				this.setMode(_mode);
				break;
			}

			case 'H': {
				this.startLoading(this.getArg(line, 1));
				break;
			}

			case 'I': {
				this.resolvePending();
				// When byte 1 of settings is set, the help screen shows after the map loads;
				// leaving that screen clears the byte.
				if (GameCanvas.settings[1] == 1) {
					this.repaintNow();
					GameCanvas.gameState = STATE_HELP;
				}
				if (this.loadingFrames != null) {
					// Drops the loading frames so System.gc() can reclaim them.
					this.loadingFrames=null;
					System.gc();
				}
				break;
			}

			case 'M': {
				this.loadPak(this.getArg(line, 1));
				break;
			}

			case 'O': {
				final int itemId = this.getIntArg(line, 1);
				final boolean hint = this.getBoolArg(line, 2);
				this.addItem((byte)itemId, hint);
				break;
			}

			case 'V': {
				this.restoreHp(GameCanvas.player.maxHp);
				this.restoreEnergy(GameCanvas.player.maxEnergy);
				this.restoreMp(GameCanvas.player.maxMp);
				break;
			}

			case ']': {
				this.levelUp();
				break;
			}

			case 'd': {
				// 'd' type,count scatters sprites over the map.
				this.spawnSprites(this.getIntArg(line, 1),
						this.getIntArg(line, 2));
				break;
			}

			case 'f': {
				GameCanvas.inBattle = false;
				break;
			}

			case 'g': {
				// returnStep 0 starts a new script. Otherwise the return pak and script are
				// reloaded, and returnStep 3 moves the player back in resolvePending.
				if (this.returnStep == 0) {
					this.loadScriptFile("/start.s");
					this.returnStep = 1;
					break;
				}
				this.loadPak(this.returnPak);
				this.loadScriptFile(this.returnScript);
				this.returnStep = 3;
				break;
			}

			case 'i': {
				this.showSceneSelect();
				break;
			}

			case 'j': {
				this.onTick(99);
				break;
			}
		}
		return true;
	}

	/**
	 * Shows the reached scenes from the role's SCENE record, one item per record byte; without a
	 * record nothing opens.
	 */
	public void showSceneSelect() {
		try {
			RecordStore store = RecordStore.openRecordStore(String.valueOf("SCENE") + this.playerName, true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			this.sceneRecord = store.getRecord(1);
			store.closeRecordStore();
			final String[] items = new String[this.sceneRecord.length];
			for (int j = 0; j < this.sceneRecord.length; ++j) {
				if (this.sceneRecord[j] == 1) {
					items[j] = GameCanvas.sceneNames[j];
				} else {
					items[j] = "未到达";
				}
			}
			(this.sceneMenu = new Menu( "选择场景", items, 22, 12, 6, 2, 60)).build();
			this.sceneMenu.layout();
			this.sceneMenu.setVisible(true);
			this.sceneMenu.activate();
			GameCanvas.gameState = STATE_SCENE_MENU;
		}
		catch (Exception ex) {}
	}

	/**
	 * Records the current map, and the player's tile if none is set yet, as the return point. It
	 * then sets returnStep 0 and places a hidden type-4 sprite on that tile.
	 */
	private void placeReturnPoint() {
		this.returnPak = this.pakName;
		this.returnScript = this.currentMapName;
		if (this.returnTileX == -1) {
			this.returnTileX = GameCanvas.player.posX / this.tileWidth;
		}
		if (this.returnTileY == -1) {
			this.returnTileY = GameCanvas.player.posY / this.tileHeight;
		}
		this.returnStep = 0;
		final Actor sprite = this.addSprite(4, 1, this.returnTileX, this.returnTileY);
		sprite.visible = false;
	}

	/**
	 * Only the first letter counts: "l" gives 2, "r" gives 4, "u" gives 3 and anything else gives
	 * 1, which is down.
	 */
	public int parseDirection(final String dir) {
		final char c = dir.charAt(0);
		if (c == 'l') {
			return 2;
		}
		if (c == 'r') {
			return 4;
		}
		if (c == 'u') {
			return 3;
		}
		return 1;
	}

	/**
	 * Maps facing codes to scroll codes: 1 to 3, 2 to 4, 3 to 1 and 4 to 2; any other value gives
	 * 1.
	 */
	public int toScrollDirection(final int dir) {
		switch (dir) {
			case 1: {
				return 3;
			}

			case 2: {
				return 4;
			}

			case 3: {
				return 1;
			}

			case 4: {
				return 2;
			}

			default: {
				return 1;
			}
		}
	}

	/**
	 * Splits at the first operator found, checking <, =, > and ! in that order, and compares the
	 * named variable with the number after it: "hp>5" tests whether variable hp is above 5. The
	 * not-equal form is name!value, and an expression holding both ! and = splits at =. With no
	 * operator the result is false.
	 */
	public final boolean evalCondition(final String expr) {
		final String[] pattern = { "<", "=", ">", "!" };
		int token = 0;
		int opPos = 0;
		for (int i = 0, len = pattern.length; i < len; ++i) {
			opPos = expr.indexOf(pattern[i]);
			if (opPos >= 0) {
				token = i;
				break;
			}
		}
		if (opPos < 0) {
			return false;
		}
		final int varValue = this.getVariable(expr.substring(0, opPos));
		final int constVal = this.parseInt(expr.substring(opPos + 1,
				expr.length()));
		switch (token) {
			case 0: {
				return varValue < constVal;
			}

			case 1: {
				return varValue == constVal;
			}

			case 2: {
				return varValue > constVal;
			}

			case 3: {
				return varValue != constVal;
			}

			default: {
				return true;
			}
		}
	}

	/**
	 * The comparison ignores case; returns -1 when the name is absent.
	 */
	public final int findVariable(final String name) {
		for (int total = GameCanvas.variables.size(), i = 0; i < total; ++i) {
			if (((RoleEntry)GameCanvas.variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The comparison ignores case; an unknown name reads as 0.
	 */
	public final int getVariable(final String name) {
		final int total = GameCanvas.variables.size();
		RoleEntry entry = null;
		for (int i = 0; i < total; ++i) {
			entry = (RoleEntry)GameCanvas.variables.elementAt(i);
			if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return entry.value;
			}
		}
		return 0;
	}

	/**
	 * Drops the command character, trims, appends a comma and returns field argIndex. For
	 * "4hello,1000,true", field 1 is "hello" and field 2 is "1000". A missing field gives null.
	 */
	public final String getArg(final String line, final int argIndex) {
		try {
			final String content = new String(line.substring(1, line.length()).trim());
			return splitField(String.valueOf(content) + ",", argIndex, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only "true", in any case, counts as true; a missing argument is false.
	 */
	public final boolean getBoolArg(final String line, final int argIndex) {
		try {
			final String val = this.getArg(line, argIndex).toLowerCase();
			if (val.compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing or non-numeric argument gives 0.
	 */
	public final int getIntArg(final String line, final int argIndex) {
		try {
			return this.parseInt(this.getArg(line, argIndex));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Runs one line per call while the state is 3. Past the last line it sets state 5, clears the
	 * lines and resets loadingTotal.
	 */
	public final void stepScript() {
		if (GameCanvas.scriptState == 3) {
			if (GameCanvas.scriptPos < GameCanvas.scriptLines.size()) {
				this.runCommand((String)GameCanvas.scriptLines.elementAt(GameCanvas.scriptPos));
				++GameCanvas.scriptPos;
			} else {
				GameCanvas.scriptState = 5;
				GameCanvas.scriptLines.removeAllElements();
				this.loadingTotal = 0;
			}
		}
	}

	/**
	 * An opaque panel fills its area in one colour; a translucent one fills its inside with
	 * panelColor and is at least 8 by 16. The frame is then tiled from panelImages.
	 */
	public void drawPanel(final Graphics g, int x, int y, int width,
			int height, final boolean translucent) {
		if (!translucent) {
			g.setColor(7929856);
			g.fillRect(x, y, width, height);
		}
		if (!translucent) {
			g.setColor(7929856);
			g.fillRect(x + 3, y + 3, width - 6, height - 6);
		}
		if (translucent) {
			if (width < 8) {
				width = 8;
			}
			if (height < 16) {
				height = 16;
			}
			GameCanvas.panelColor = -2063597568;
			this.drawColorBlock(g, GameCanvas.panelColor, x + 3, y + 3,
					width - 6, height - 6);
		}
		// x is the left edge and y the top edge. Edges are tiled one extra time, and the clip
		// trims the overflow.
		g.setClip(x - 3, y, width - 4, height);
		for (int i = 0; i < width / this.panelImages[1].getWidth() + 1; ++i) {
			this.drawImage(g, this.panelImages[1],
					x + this.panelImages[1].getWidth() * i + 4, y);
			this.drawImage(g, this.panelImages[7],
					x + this.panelImages[1].getWidth() * i + 4, y + height
							- this.panelImages[7].getHeight());
		}
		g.setClip(x, y + 3, width, height - 6);
		for (int i = 0; i < height / this.panelImages[3].getHeight() + 1; ++i) {
			this.drawImage(g, this.panelImages[3], x, y
					+ this.panelImages[3].getHeight() * i);
			this.drawImage(g, this.panelImages[5], x + width
					- this.panelImages[5].getWidth(), y
					+ this.panelImages[5].getHeight() * i);
		}
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		this.drawImage(g, this.panelImages[0], x, y);
		this.drawImage(g, this.panelImages[2], x + width
				- this.panelImages[2].getWidth(), y);
		this.drawImage(g, this.panelImages[6], x, y + height
				- this.panelImages[6].getHeight());
		this.drawImage(g, this.panelImages[8], x + width
				- this.panelImages[8].getWidth(), y + height
				- this.panelImages[8].getHeight());
	}

	/**
	 * Builds a width * height pixel array on each call and draws it with alpha.
	 */
	public void drawColorBlock(final Graphics g, final int color, final int x,
			final int y, final int width, final int height) {
		final int n = width * height;
		final int[] data = new int[n];
		for (int i = 0; i < n; ++i) {
			data[i] = color;
		}
		g.drawRGB(data, 0, width, x, y, width, height, true);
	}

	/**
	 * Returns field index (counting from 1) of str split by delim, or null when there are fewer
	 * fields: field 1 of "abc 3级" split by " " is "abc".
	 */
	public String splitField(final String str, final int index,
			final String delim) {
		final int start = this.findFieldStart(str, index, delim);
		if (start == -1) {
			return null;
		}
		final int end = this.findFieldEnd(str, index, delim);
		return new String(str.substring(start, end));
	}

	/**
	 * Field 1 starts at 0, and field n starts just after the (n-1)th delimiter.
	 */
	public int findFieldStart(final String str, final int index,
			final String delim) {
		if (index == 1) {
			return 0;
		}
		int start = 0;
		int pos = 0;
		int count = 1;
		do {
			pos = str.indexOf(delim, start);
			++count;
			if (pos == -1) {
				return -1;
			}
			start = pos + delim.length();
		} while (count != index);
		return start;
	}

	/**
	 * Field n ends at the nth delimiter, or at the end of the string when there is none.
	 */
	public int findFieldEnd(final String str, final int index,
			final String delim) {
		int pos = 0;
		int start = 0;
		int count = 0;
		while (true) {
			pos = str.indexOf(delim, start);
			++count;
			if (pos == -1) {
				return str.length();
			}
			if (count == index) {
				return pos;
			}
			start = pos + delim.length();
		}
	}

	/**
	 * A null or non-numeric string gives 0.
	 */
	public int parseInt(final String str) {
		try {
			return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Keeps mapBuffer matching the camera's tile. On the first frame after a map load everything
	 * is drawn; after that, a one-tile change shifts the buffer and draws only the newly exposed
	 * column or row.
	 */
	public void updateScroll() {
		if (this.firstFrame) {
			this.renderFullMap();
			this.firstFrame = false;
			return;
		}
		final int tx = this.getTileX();
		final int ty = this.getTileY();
		final int wt = this.getVisibleCols();
		final int ht = this.getVisibleRows();
		if (this.lastScrollX == tx && this.lastScrollY == ty) {
			return;
		}
		final Graphics g = GameCanvas.mapBuffer.getGraphics();
		final Graphics gi = GameCanvas.rowBuffer.getGraphics();
		final int iw = GameCanvas.rowBuffer.getWidth();
		final int ih = GameCanvas.rowBuffer.getHeight();
		gi.setColor(0);
		final int endY = ty + ht;
		final int endX = tx + wt;
		final int lastY = endY - 1;
		final int lastX = endX - 1;
		// Moving right: the buffer is drawn onto itself one tile to the left, then the last column
		// is drawn.
		if (this.lastScrollX < tx) {
			this.drawImage(g, GameCanvas.mapBuffer, -this.tileWidth, 0);
			for (int row = endY - 1; row >= ty; --row) {
				this.drawTile(g, lastX, row, tx, ty);
			}
			this.lastScrollX = tx;
		} else if (this.lastScrollX > tx) {
			// Leftward and upward shifts go through rowBuffer one row strip at a time, bottom
			// row first, instead of copying the buffer onto itself.
			for (int row = this.viewRows; row >= 0; --row) {
				gi.fillRect(0, 0, iw, ih);
				this.drawImage(gi, GameCanvas.mapBuffer, 0, -row * this.tileHeight);
				this.drawImage(g, GameCanvas.rowBuffer, this.tileWidth, row * this.tileHeight);
			}
			for (int row = endY - 1; row >= ty; --row) {
				this.drawTile(g, tx, row, tx, ty);
			}
			this.lastScrollX = tx;
		} else if (this.lastScrollY < ty) {
			this.drawImage(g, GameCanvas.mapBuffer, 0, -this.tileHeight);
			for (int col = endX - 1; col >= tx; --col) {
				this.drawTile(g, col, lastY, tx, ty);
			}
			this.lastScrollY = ty;
		} else if (this.lastScrollY > ty) {
			for (int row = this.viewRows; row >= 0; --row) {
				gi.fillRect(0, 0, iw, ih);
				this.drawImage(gi, GameCanvas.mapBuffer, 0, -row * this.tileHeight);
				this.drawImage(g, GameCanvas.rowBuffer, 0, (row + 1) * this.tileHeight);
			}
			for (int col = endX - 1; col >= tx; --col) {
				this.drawTile(g, col, ty, tx, ty);
			}
			this.lastScrollY = ty;
		}
	}


    /**
     * Clears the cell to black, then draws layer 0 if it is nonzero and layer 1 if it is positive.
     * x and y are map tiles, placed relative to startX and startY.
     */
    public void drawTile(Graphics g, int x, int y, int startX, int startY) {
        if (x >= 0 && y >= 0 && x < this.mapCols && y < this.mapRows) {
            int px = (x - startX) * this.tileWidth;
            int py = (y - startY) * this.tileHeight;
            g.setColor(0);
            g.fillRect(px, py, this.tileWidth, this.tileHeight);
            if (this.getCellAt(x, y, 0) != 0) {
                this.drawImage(g, this.tileImages[this.getCellAt(x, y, 0) - 1], px, py);
            }

            if (this.getCellAt(x, y, 1) > 0) {
                this.drawImage(g, this.tileImages[this.getCellAt(x, y, 1) - 1], px, py);
            }

        }
    }

    /**
     * Draws layer 1 only, without clearing, over whatever the buffer already holds.
     */
    public void drawOverlayTile(Graphics g, int x, int y, int startX, int startY) {
        if (x >= 0 && y >= 0 && x < this.mapCols && y < this.mapRows) {
            int px = (x - startX) * this.tileWidth;
            int py = (y - startY) * this.tileHeight;
            if (this.getCellAt(x, y, 1) > 0) {
                this.drawImage(g, this.tileImages[this.getCellAt(x, y, 1) - 1], px, py);
            }

        }
    }

    /**
     * Clears the whole buffer and redraws every visible tile. lastScrollX/lastScrollY record the tile
     * origin the buffer now matches. Loops run from bottom-right to top-left, so where tile images
     * spill into neighbouring cells, upper-left tiles are painted last and end up on top.
     */
    public void renderFullMap() {
        Graphics buffer = mapBuffer.getGraphics();
        buffer.setColor(0);
        buffer.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int startX = this.getTileX();
        int startY = this.getTileY();
        int visibleCols = this.getVisibleCols();
        int visibleRows = this.getVisibleRows();
        int endY = startY + visibleRows;
        int endX = startX + visibleCols;

        for (int tileY = endY - 1; tileY >= startY; --tileY) {
            for (int tileX = endX - 1; tileX >= startX; --tileX) {
                this.drawTile(buffer, tileX, tileY, startX, startY);
            }
        }

        this.lastScrollX = startX;
        this.lastScrollY = startY;
    }

    /**
     * Redraws only layer 1 over the current buffer, and records the origin as renderFullMap does.
     */
    public void renderOverlayMap() {
        Graphics buffer = mapBuffer.getGraphics();
        int startX = this.getTileX();
        int startY = this.getTileY();
        int visibleCols = this.getVisibleCols();
        int visibleRows = this.getVisibleRows();
        int endY = startY + visibleRows;
        int endX = startX + visibleCols;

        for (int tileY = endY - 1; tileY >= startY; --tileY) {
            for (int tileX = endX - 1; tileX >= startX; --tileX) {
                this.drawOverlayTile(buffer, tileX, tileY, startX, startY);
            }
        }

        this.lastScrollX = startX;
        this.lastScrollY = startY;
    }

    /**
     * The buffer starts on a tile boundary, so it is drawn at the camera's remainder within one
     * tile: cameraX -40 with 16-pixel tiles draws it at -8.
     */
    public void drawMap(Graphics g) {
        int screenX = this.cameraX + Math.abs(this.cameraX) / this.tileWidth * this.tileWidth;
        int screenY = this.cameraY + Math.abs(this.cameraY) / this.tileHeight * this.tileHeight;
        this.drawImage(g, mapBuffer, screenX, screenY);
    }

    /**
     * Returns the first bag slot holding either id, or -1.
     */
    public int indexOfItem(int itemA, int itemB) {
        for (int i = 0; i < 30; ++i) {
            if (bagItems[i] == itemA || bagItems[i] == itemB) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Draws each character by clipping a cell widthPerChar wide and shifting the digit strip left
     * by digit * widthPerChar. A one-character string's hashCode is its char code, so '3' selects
     * digit 3, and '*' is mapped to slot 10, just after '9'. The old clip is restored at the end.
     */
    public void drawDigitString(Graphics g, Image digits, String text, int left, int top, int widthPerChar, int spacing) {
        int x = 0;
        int y = 0;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            int code = text.substring(i, i + 1).hashCode();
            x = i * (widthPerChar + spacing) + left;
            y = top;
            if (code == 42) {
                code = 58;
            }

            int digit = code - 48;
            g.setClip(x, y, widthPerChar, digits.getHeight());
            g.drawImage(digits, x - digit * widthPerChar, y, 20);
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public void onTick(int gameTime) {
    }

    public void drawBackground(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.drawImage(this.backgroundImage, 0, 0, 20);
    }

    public void drawHelpScreen(Graphics g, boolean translucent) {
        this.drawPanel(g, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, translucent);
        g.setColor(255, 255, 255);
        g.drawString("导航键：控制移动", 10, 30, 0);
        g.drawString("确定键：攻击或对话", 10, 50, 0);
        g.drawString("数字键：换魔法", 10, 70, 0);
    }

    /**
     * Handles ranking client events: 0 shows the connecting screen, 1 parses the received data,
     * and 3 or 101 start a fetch the first time and report failure after that.
     */
    public void onStateEvent(int eventCode, int param) {
        switch(eventCode) {
            case 0:
                gameState = STATE_CONNECTING;
                this.repaint();
                break;
            case 1:
                // Ranking data: ';'-separated sections, each a ','-separated list of count then name/score pairs
                String txt = new String(rankingClient.data, 0, rankingClient.data.length).trim();
                String[] sections = new String[3];

                for(int i = 0; i < 3; ++i) {
                    // The sections are fields 2 to 4 of the ';'-separated text. Each begins with a
                    // count followed by name and score pairs, so "2,abc,50,def,40" holds two
                    // places.
                    sections[i] = this.splitField(txt, i + 2, ";");

                    int count;
                    for(count = 0; count < 10; ++count) {
                        this.playerNames[i][count] = "***";
                        this.playerScores[i][count] = "0";
                    }

                    // At most ten places are kept; places that were not sent keep "***" and "0".
                    count = Integer.valueOf(this.splitField(sections[i], 1, ",")).intValue();
                    if (count > 10) {
                        count = 10;
                    }

                    for(int j = 0; j < count; ++j) {
                        this.playerNames[i][j] = this.splitField(sections[i], 2 + j * 2, ",");
                        if (this.playerNames[i][j] != null && this.playerNames[i][j].compareTo("null") == 0) {
                            this.playerNames[i][j] = "***";
                        }

                        this.playerScores[i][j] = this.splitField(sections[i], 3 + j * 2, ",");
                    }

                    // Section 5 holds the three ranks reached as comma fields.
                    String ownRanks = this.splitField(txt, 5, ";");
                    this.rankTexts[0] = this.splitField(ownRanks, 1, ",");
                    this.rankTexts[1] = this.splitField(ownRanks, 2, ",");
                    this.rankTexts[2] = this.splitField(ownRanks, 3, ",");
                }

                gameState = STATE_RANKING_RECEIVED;
                break;
            case 3:
            case 101:
                if (!StatsPanel.started) {
                    StatsPanel.started = true;
                    rankingClient.fetch();
                } else {
                    gameState = STATE_CONNECT_FAILED;
                }
        }

    }

    /**
     * Sends strMsg to strAddr using the sms: scheme. Returns true only when both the send and the
     * close succeeded; if the connection cannot be opened it returns false.
     */
    public boolean sendSms(String strAddr, String strMsg) {
        MessageConnection msgConnection = null;
        TextMessage textMessage = null;
        boolean isSend = true;

        try {
            String addr = "sms://" + strAddr;
            msgConnection = (MessageConnection)Connector.open(addr);
            textMessage = (TextMessage)msgConnection.newMessage("text");
            textMessage.setAddress(addr);
            textMessage.setPayloadText(strMsg);
            msgConnection.send(textMessage);
        } catch (Throwable e) {
            isSend = false;
        }

        if (msgConnection != null) {
            try {
                msgConnection.close();
                return isSend;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * The game-over form; its revive and exit commands come back through commandAction.
     */
    public void showEndForm() {
        this.confirmForm = new Form("游戏结束");
        this.confirmForm.append("点击复活人物将在原地满血复活，资费1.0元。");
        this.actionCommand = new Command("复活", 4, 1);
        this.exitCommand = new Command("退出", 2, 1);
        this.confirmForm.addCommand(this.actionCommand);
        this.confirmForm.addCommand(this.exitCommand);
        this.confirmForm.setCommandListener(this);
        GameMidlet.display.setCurrent(this.confirmForm);
    }

    /**
     * The ranking form shown by script command '2'; in commandAction both of its commands reset
     * the game.
     */
    public void showCreateForm() {
        this.createForm = new Form("新建角色");
        this.createForm.append("点击排名将获得战绩评估，资费1.0元；点击退出将退出游戏。");
        this.actionCommand = new Command("排名", 4, 1);
        this.exitCommand = new Command("退出", 7, 1);
        this.createForm.addCommand(this.actionCommand);
        this.createForm.addCommand(this.exitCommand);
        this.createForm.setCommandListener(this);
        GameMidlet.display.setCurrent(this.createForm);
    }

    /**
     * Returns up to the first four bytes of a resource as a string, or "" when the resource cannot
     * be read.
     */
    public String readResourceHeader(String fileName) {
        String strRet = "";
        InputStream reader = null;
        byte[] bytes = new byte[4];

        try {
            reader = this.getClass().getResourceAsStream(fileName);
            reader.read(bytes);
            reader.close();
            strRet = new String(bytes);
            reader = null;
        } catch (Exception e) {
            System.out.println("readUTF Error." + e.toString());
            reader = null;
        } finally {
            reader = null;
        }

        return strRet;
    }

   static final String[] settingsMenuItems = {"\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"};
   static final int[] labelX = {10, 25, 45, 11, 25, 42, 25};
   static final int[] labelY = {13, 15, 14, 14, 17, 16, 15};
   static final byte MAX_INDEX = 7;

   /**
    * Opening with create set to true makes an empty store for a name that has none, so this
    * returns false for it on the first call.
    */
   private boolean hasSave(String name) {
      try {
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

   /**
    * The exp needed for the next level. Level 3 with levelSpan 1000 gives 1000 * 200 / 105 = 1904;
    * from level 30 on, each span is 2 percent above the last.
    */
   public int getLevelSpan() {
      // Levels 0 to 2 use fixed spans; later levels scale the previous span stored in levelSpan.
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
         // levelSpan is multiplied before dividing, so it must stay below about 10 million or the
         // product overflows int.
         return levelSpan * (200 - (player.level - 3) * 10) / 105;
      }
      if (player.level >= 7 && player.level <= 10) {
         return levelSpan * (170 - (player.level - 6) * 8) / 105;
      }
      if (player.level >= 11 && player.level < 20) {
         return levelSpan * (150 - (player.level - 10) * 5) / 102;
      }
      if (player.level >= 20 && player.level < 30) {
         return levelSpan * (130 - (player.level - 19) * 2) / 105;
      }
      return levelSpan * 102 / 100;
   }

   public void levelUp() {
      // getLevelSpan runs before level++, so the new span is based on the level being left. At
      // level 4 with levelSpan 1000 it gives 1000*190/105 = 1809.
      levelSpan = getLevelSpan();
      // Max hp rises 10 percent, max magic 15 percent and attack 5 percent, defense gains 5, and
      // the player gets one skill point and five attribute points; hp and magic are refilled.
      // maxHp 100 becomes 110.
      player.maxHp = player.maxHp * 110 / 100;
      player.hp = player.maxHp;
      player.maxMp = player.maxMp * 115 / 100;
      player.mp = player.maxMp;
      player.attack = player.attack * 105 / 100;
      player.attack = player.attack;
      player.defense += 5;
      player.skillPoints++;
      player.bonusPoints += 5;
      player.level++;
      saveGame();
   }

   /**
    * Switches mainPak to another pack. Effects, tiles and cached images are dropped first, so
    * their memory is free before the new pack loads.
    */
   public void loadPak(String name) {
      gameState = STATE_LOADING;
      this.requestedPak = name;
      // requestedPak and gameState are set even for the same name, but resources are reloaded only
      // when the name changes.
      if (loadedPak.compareTo(name) == 0) {
         return;
      }
      clearCache();
      clearImageCache();
      mainPak = null;
      System.gc();
      pakName = name;
      loadedPak = name;
      mainPak = new ResourceLoader(name, true);
   }

   /**
    * The tile column at the screen's left edge; 0 before any map has been loaded.
    */
   public final int getTileX() {
      if (tileWidth <= 0) {
         return 0;
      }
      return Math.abs(cameraX) / tileWidth;
   }

   public final int getTileY() {
      if (tileHeight <= 0) {
         return 0;
      }
      return Math.abs(cameraY) / tileHeight;
   }

   /**
    * One extra column is drawn unless the camera sits exactly at the right edge of the map, where
    * the last column already fills the screen.
    */
   public final int getVisibleCols() {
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
    * Cells are stored row by row: column 3, row 2 on a 20-column map is cell 43.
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

   /**
    * Loads a map from mainPak. It resets the camera and actors (the player becomes actors[0]),
    * parses the header, labels and empty-tile byte, loads the tileset and sizes the tile buffers.
    * Returns true.
    */
   public boolean loadMap(String mapFile, String tileset) {
      scriptState = 4;
      cameraY = 0;
      cameraX = 0;
      firstFrame = true;
      currentMapName = scriptName;
      if (sceneMenu != null) {
         sceneMenu = null;
      }
      mapLabels = null;
      clearImageCache();
      spriteCount = 0;
      actors.addElement(player);
      player.reset();
      startLevel = player.level;
      readPos = 0;
      mapData = mainPak.loadData(mapFile);
      mapCols = readByte();
      mapRows = readByte();
      tileWidth = readByte();
      tileHeight = readByte();
      // The cell data is skipped here; getCell reads it in place later.
      readPos += mapCols * mapRows * bytesPerCell;
      byte labelCount = readByte();
      mapLabels = new String[labelCount];
      labelIds = new int[labelCount];
      for (int i = 0; i < labelCount; i++) {
         // Each label is a 16-bit id, a length byte and that many bytes of text. The ids are tile
         // indices, which findLabel compares.
         int id = readByte() << 8 | readByte() & 0xff;
         byte length = readByte();
         labelIds[i] = id;
         String text = new String(mapData, readPos, length);
         readPos += length;
         mapLabels[i] = text;
      }
      emptyTile = readByte();
      loadTiles(tileset);
      tilesetName = tileset;
      viewCols = GameCanvas.screenWidth / tileWidth;
      viewRows = GameCanvas.screenHeight / tileHeight;
      // Both buffers are one tile wider, and mapBuffer one tile taller, than the screen's whole
      // tiles, so a partial tile fits at each edge.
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

   /**
    * Cuts the tileset into tileWidth by tileHeight frames, so the map header must be read first.
    */
   public void loadTiles(String tileset) {
      clearCache();
      tileImages = this.splitImage(mainPak.loadImage(tileset), tileWidth, tileHeight);
      System.gc();
   }

   /**
    * Returns the label for a tile index, skipping labels without text, or -1.
    */
   public int findLabel(int id) {
      int length = labelIds.length;
      for (int i = 0; i < length; i++) {
         if (id == labelIds[i] && mapLabels[i] != null) {
            return i;
         }
      }
      return -1;
   }

   /**
    * -6, '5' (53) and -5 count as confirm keys.
    */
   public boolean isSelectKey(int key) {
      if (key != -6 && key != 53 && key != -5) {
         return false;
      }
      return true;
   }

   /**
    * The fire key in play. Outside battle, when the move is blocked by an actor inside the map,
    * that actor's script starts. Otherwise the selected skill is tried: outside battle a skill
    * with nonzero column 1 is refused, and otherwise healing skills cost magic and the action
    * animation starts.
    */
   private void performAction() {
      int handled = 0;
      if (player.actionState == 0) {
         if (!canMove(player) && !inBattle && !blocked) {
            Actor target = findSpriteById(lastContactId);
            if (target != null && checkedTile >= 0 && checkedTile < mapCols * mapRows) {
               if (target.script != null) {
                  loadScript(mainPak, target.script);
               }
               scriptState = 3;
               return;
            }
         }
         if (!inBattle && readTableValue(player.selectedSkill, 1) != 0) {
            player.say("\u8fd9\u8fb9\u4e0d\u884c", 500);
            return;
         }
         if (handled == 0 && player.selectedSkill >= 0) {
            // The effect applies only when column 8 is 1 and mp covers column 5, which it then
            // costs. The action animation from column 9 starts either way.
            if (readTableValue(player.selectedSkill, 8) == 1 && player.mp >= readTableValue(player.selectedSkill, 5)) {
               player.mp -= readTableValue(player.selectedSkill, 5);
               restoreHp(compoundValue(player.selectedSkill));
            }
            player.performAction((byte) 3, readTableValue(player.selectedSkill, 9));
         }
      }
   }

   public void useItem(int slot) {
      // The effect is applied before the slot is cleared, because applyBonus needs the item id
      // still stored there.
      applyBonus(bagItems[slot], 1, slot);
      bagItems[slot] = -1;
      if (bagMenu != null) {
         bagMenu.icons[slot] = null;
      }
      bagGrades[slot] = 0;
   }

   /**
    * Opens the pause menu in state 18; onMenuAction handles its rows.
    */
   public void openPauseMenu() {
      int length = pauseMenuItems.length;
      String[] items = new String[length];
      for (int i = 0; i < length; i++) {
         items[i] = pauseMenuItems[i];
      }
      pauseMenu = new Menu(null, items, 22, 12, length, 1, 53);
      pauseMenu.initList();
      pauseMenu.activate();
      gameState = STATE_PAUSE_MENU;
   }

   /**
    * Routes a key press by state. The codes are -1 up, -2 down, -3 left, -4 right, -5 fire, and -6
    * and -7 the soft keys; -7 or -11 closes most screens and returns to the one below.
    */
   public void keyPressed(int key) {
      // Keys are ignored while idleMode is set.
      if (idleMode) {
         return;
      }
      switch (gameState) {
         case STATE_PLAY:
            switch (key) {
               case -7:
                  {
                     showPlayerMenu = true;
                     // The player menu is a single row of five 18-pixel icons above the bottom
                     // edge.
                     Image[] images = this.splitImage(commonPak.loadImage("/i.png"), 16, 16);
                     playerMenu = new Menu(images, (GameCanvas.screenWidth - 90) / 2, GameCanvas.screenHeight - 75, 1, 5);
                     playerMenu.initGrid();
                     playerMenu.cellWidth = 18;
                     playerMenu.cellHeight = 18;
                     playerMenu.descriptions = playerMenuItems;
                     playerMenu.activate();
                     gameState = STATE_PLAYER_MENU;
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
                  // # uses the first magic item in the bag, and * the first healing item.
                  if (indexOfItem(2, 3) > -1) {
                     useItem(mpItemSlot);
                     updateItemSlots();
                  }
                  break;
               case 42:
                  if (indexOfItem(0, 1) > -1) {
                     useItem(hpItemSlot);
                     updateItemSlots();
                  }
                  break;
               case 48:
                  showMinimap = !showMinimap;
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
                     // Keys '1' to '8' select skills 0 to 7, so '3' is skill 2. A learned skill
                     // becomes the selection, its name is shown and it is used at once.
                     if (skillLevels[skill] > 0) {
                        player.selectedSkill = skill;
                        skillIcon = skillIcons[player.selectedSkill];
                        messageTimer = 1;
                        performAction();
                        break;
                     }
                     player.say("魔法不足", 500);
                     break;
                  }
               case 57:
                  // The 9 key opens the shop paid by text message.
                  setMode(1);
                  break;
               default:
                  break;
            }
            break;
         // In state 12 any key resumes the script.
         case 12:
            scriptState = 3;
            gameState = STATE_PLAY;
            break;
         case STATE_MESSAGE:
            if (key != -5 && key != -6 && key != -7 && key != -11) {
               break;
            }
            resetAndToggleView();
            break;
         case STATE_PLAYER_MENU:
            playerMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            playerMenu = null;
            gameState = STATE_PLAY;
            break;
         case STATE_CHARACTER:
            // In the split view (three status rows), up and down move the attribute cursor, and
            // fire or right spends a point.
            if (statusMenu.visibleRows == 3) {
               if (key == -1 || key == -2) {
                  attributeMenu.handleKey(key);
               }
               if (key == -4 || key == 53 || key == -5) {
                  onMenuAction(attributeMenu, 0, attributeMenu.getSelectedIndex());
               }
            }
            // The left soft key switches between the full status list and the split view with the
            // attribute menu.
            if (key == -6) {
               if (statusMenu.visibleRows == 7) {
                  statusMenu.visibleRows = 3;
                  statusMenu.firstRow = 7;
                  attributeMenu.activate();
                  break;
               }
               statusMenu.visibleRows = 7;
               statusMenu.firstRow = 0;
               statusMenu.activate();
               break;
            }
            if (key != -7 && key != -11) {
               break;
            }
            statusMenu = null;
            attributeMenu = null;
            gameState = STATE_PLAYER_MENU;
            playerMenu.activate();
            break;
         case STATE_PAUSE_MENU:
            pauseMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            pauseMenu = null;
            gameState = STATE_PLAY;
            break;
         case STATE_BAG:
            // While an item box is open, keys go to it; closing the box returns focus to the grid
            // it came from.
            if (actionMenu != null) {
               actionMenu.handleKey(key);
               if (key != -7 && key != -11) {
                  break;
               }
               if (actionMenu.labels.equals(useDiscardItems)) {
                  bagMenu.activate();
               } else if (actionMenu.labels.equals(equipDropItems)) {
                  equipMenu.activate();
               } else if (actionMenu.labels.equals(buyCancelItems)) {
                  buyMenu.activate();
               } else if (actionMenu.labels.equals(sellCancelItems)) {
                  bagMenu.activate();
               }
               actionMenu = null;
               break;
            }
            // Outside a shop, right from the equipment panel moves focus to the bag; in a shop,
            // keys go to the buy menu while it is active.
            if (!buyMode) {
               if (equipMenu.isActive()) {
                  if (key == -4) {
                     bagMenu.activate();
                  }
                  equipMenu.handleKey(key);
               }
            } else if (buyMenu.isActive()) {
               buyMenu.handleKey(key);
            }
            if (bagMenu.isActive()) {
               if (key == 35) {
                  // sort the bag by item id, empty slots (-1) last
                  for (int i = 0; i < bagItems.length; i++) {
                     // Empty slots become 127 for the sort, so they end up last.
                     if (bagItems[i] == -1) {
                        bagItems[i] = 127;
                     }
                  }
                  for (int i = 0; i < bagItems.length - 1; i++) {
                     byte minItem = bagItems[i];
                     byte minGrade = bagGrades[i];
                     int minIndex = i;
                     for (int k = i + 1; k < bagItems.length; k++) {
                        if (bagItems[k] < minItem) {
                           minItem = bagItems[k];
                           minIndex = k;
                           minGrade = bagGrades[k];
                        }
                     }
                     // Item id and grade are swapped together so each grade stays with its item.
                     bagGrades[minIndex] = bagGrades[i];
                     bagGrades[i] = (byte) minGrade;
                     bagItems[minIndex] = bagItems[i];
                     bagItems[i] = (byte) minItem;
                  }
                  for (int i = 0; i < bagItems.length; i++) {
                     if (bagItems[i] == 127) {
                        bagItems[i] = -1;
                     }
                  }
                  // The menu is rebuilt so its icons and grades follow the new order.
                  bagMenu = createMenu(0);
                  updateItemSlots();
               }
               bagMenu.handleKey(key);
            }
            if (key != -7 && key != -11) {
               break;
            }
            // Closing the bag drops its images and leaves shop mode.
            portraitImage = null;
            equipImage = null;
            moneyIcon = null;
            bagMenu = null;
            equipMenu = null;
            buyMenu = null;
            buyMode = false;
            gameMode = 0;
            System.gc();
            // showPlayerMenu decides whether closing the bag goes back to the player menu or
            // straight to play.
            if (playerMenu != null && !showPlayerMenu) {
               gameState = STATE_PLAY;
               playerMenu = null;
               break;
            }
            if (playerMenu != null && showPlayerMenu) {
               gameState = STATE_PLAYER_MENU;
               playerMenu.activate();
            }
            break;
         case STATE_SKILLS:
            {
               if (detailMenu != null) {
                  // A point is spent only on a confirm key, with points left, when the box says
                  // the skill can be upgraded.
                  if (isSelectKey(key) && player.skillPoints > 0 && detailMenu.labels[0].compareTo(upgradeMessages[0]) == 0) {
                     player.skillPoints--;
                     // A level of -1 is raised twice so that it lands on 1.
                     if (skillLevels[skillMenu.getSelectedIndex()] == -1) {
                        skillLevels[skillMenu.getSelectedIndex()]++;
                     }
                     skillLevels[skillMenu.getSelectedIndex()]++;
                     showDetailMenu();
                  }
                  if (key != -7 && key != -11) {
                     break;
                  }
                  detailMenu = null;
                  int selected = skillMenu.getSelectedIndex();
                  // After the box closes, the skill menu is rebuilt and the cursor restored.
                  initSkillMenu();
                  skillMenu.selected = selected;
                  skillMenu.activate();
                  break;
               }
               skillMenu.handleKey(key);
               int position = 0;
               // menuOrder sets the cursor order: the current skill's position moves by one on
               // left or right and stops at the ends.
               for (int i = 0; i < menuOrder.length; i++) {
                  if (menuOrder[i] == skillMenu.getSelectedIndex()) {
                     position = i;
                  }
               }
               if ((key == -3 || key == 52) && position > 0) {
                  position--;
               }
               if ((key == -4 || key == 54) && position < menuOrder.length - 1) {
                  position++;
               }
               skillMenu.selected = menuOrder[position];
               if (key != -7 && key != -11) {
                  break;
               }
               skillMenu = null;
               skillPanelImage = null;
               lockImage = null;
               System.gc();
               gameState = STATE_PLAYER_MENU;
               playerMenu.activate();
               break;
            }
         case STATE_ROLE_LIST:
            roleMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            roleMenu = null;
            gameState = STATE_TITLE_MENU;
            break;
         case STATE_HELP:
            if (pauseMenu != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = STATE_PAUSE_MENU;
               pauseMenu.activate();
               break;
            }
            if (playerMenu != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = STATE_PLAYER_MENU;
               playerMenu.activate();
               break;
            }
            if (helpPanel != null) {
               if (key != -7 && key != -11) {
                  break;
               }
               gameState = STATE_TITLE_HELP;
               helpPanel.activate();
               break;
            }
            if (key != -7 && key != -11) {
               break;
            }
            // Closing the help shown after a map load turns help hints off for good.
            settings[1] = 0;
            saveSettings();
            gameState = STATE_PLAY;
            break;
         case STATE_SCORE:
            // Fire or the left soft key starts a ranking request.
            if (key == -6 || key == -5) {
               rankingClient.prepare();
               gameState = STATE_CONNECTING;
            }
            if (key == -7 || key == -11) {
               softkeyImages = null;
               gameState = STATE_PLAYER_MENU;
               playerMenu.activate();
            }
            repaint();
            break;
         case STATE_TITLE_HELP:
            helpPanel.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            helpPanel = null;
            System.gc();
            gameState = STATE_TITLE_MENU;
            break;
         case 42:
            if (key != -7 && key != -11) {
               break;
            }
            gameState = STATE_PLAY;
            break;
         case STATE_SCENE_MENU:
            sceneMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            sceneMenu = null;
            System.gc();
            gameState = STATE_PLAY;
            break;
         case STATE_RANK_CATEGORY:
            rankCategoryMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            rankCategoryMenu = null;
            gameState = STATE_PLAYER_MENU;
            playerMenu.activate();
            break;
         case STATE_CONNECT_FAILED:
            if (key != -7 && key != -6 && key != -11) {
               break;
            }
            gameState = STATE_SCORE;
            break;
         case STATE_RANKING_RECEIVED:
            if (key != -7 && key != -11) {
               break;
            }
            gameState = STATE_SCORE;
            break;
         case STATE_TITLE_SETTINGS:
            settingsMenu.handleKey(key);
            // The menu's own action may have dropped it, so it is checked before closing.
            if (key != -7 && key != -11 || settingsMenu == null) {
               break;
            }
            settingsMenu = null;
            System.gc();
            gameState = STATE_TITLE_MENU;
            titleMenu.activate();
            break;
         case STATE_GAME_SETTINGS:
            settingsMenu.handleKey(key);
            if (key != -7 && key != -11 || settingsMenu == null) {
               break;
            }
            settingsMenu = null;
            System.gc();
            gameState = STATE_PAUSE_MENU;
            pauseMenu.activate();
            break;
         case STATE_ROLE_CHOICE:
            confirmMenu.handleKey(key);
            if (key != -7 && key != -11) {
               break;
            }
            confirmMenu = null;
            gameState = STATE_ROLE_LIST;
            roleMenu.activate();
            break;
         case STATE_TOP_TEN:
            if (key != -7 && key != -11) {
               break;
            }
            rankTitleImage = null;
            rankLineImage = null;
            rankHeaderImage = null;
            digitsImage = null;
            gameState = STATE_RANK_CATEGORY;
            rankCategoryMenu.activate();
            break;
         case STATE_INTERRUPTED:
            // Only the right soft key returns from the interrupted screen.
            if (key == -7) {
               restoreState();
            }
            break;
         case STATE_TITLE_PROMPT:
            {
               // Any key on the title prompt builds the title menu.
               String[] items = new String[titleMenuItems.length];
               for (int i = 0; i < titleMenuItems.length; i++) {
                  items[i] = titleMenuItems[i];
               }
               titleMenu = new Menu(null, items, 20, 30, titleMenuItems.length, 1, 60);
               titleMenu.textAlign = Menu.ALIGN_CENTER;
               gameState = STATE_TITLE_MENU;
               break;
            }
         case STATE_TEXT_DIALOG:
            if (introPhase == 2 || introPhase == 0) {
               dialogMenu.handleKey(key);
               if (key != -7 && key != -11) {
                  if (key == -1) {
                     dialogMenu.autoScroll = false;
                     // Scrolling up only happens when at least 3 pixels remain, so scrollOffset never
                     // goes below zero.
                     if (dialogMenu.scrollOffset >= 3) {
                        dialogMenu.scrollOffset -= 3;
                     }
                  } else if (key == -2) {
                     dialogMenu.autoScroll = false;
                     // Scrolling down continues while scrollOffset is at or below maxScroll, so it can
                     // end up to 3 pixels past it.
                     if (dialogMenu.scrollOffset <= dialogMenu.maxScroll) {
                        dialogMenu.scrollOffset += 3;
                     }
                  } else {
                     dialogMenu.autoScroll = false;
                  }
               } else {
                  dialogMenu = null;
                  gameState = STATE_TITLE_HELP;
               }
            }
            repaint();
            serviceRepaints();
            break;
         case STATE_TITLE_MENU:
            titleMenu.handleKey(key);
            // menuIndex follows the cursor after every key.
            menuIndex = titleMenu.getSelectedIndex();
            switch (key) {
               case -11:
               case -7:
                  gameState = STATE_TITLE_PROMPT;
                  break;
               case -6:
               case -5:
               case 53:
                  switch (menuIndex) {
                     case 0:
                        showRoleSelect();
                        gameState = STATE_ROLE_LIST;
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
                           helpPanel.activate();
                           gameState = STATE_TITLE_HELP;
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
                           updateOptionLabels();
                           settingsMenu.initPanel();
                           settingsMenu.activate();
                           gameState = STATE_TITLE_SETTINGS;
                           break;
                        }
                     case 3:
                        // Quitting sets -1 first, so run and this method skip further repaints.
                        gameState = -1;
                        GameMidlet.quit();
                        return;
                     default:
                        break;
                  }
                  // Quitting sets gameState to -1 and returns first, so the repaint runs only for
                  // the other choices.
                  if (gameState != -1) {
                     repaintNow();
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
