import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    TextField nameField;
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
    Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    static final String colonText = ":";
    static final String[] introTexts = {
        "\n\n           \u9ed1\u6697\u7834\u574f\u795e\u4e4b\u795e\u9b54\u5916\u4f20\n\n      \u8fd9\u662f\u4e00\u4e2aARPG\u6e38\u620f\uff0c\u8f6c\u4e16\u7075\u4eba\u7537\u4e3b\u89d2\u5723\u96f7\u65af\u7279\u56e0\u4e00\u573a\u7f18\u6e90\u800c\u5377\u5165\u5176\u4e2d\uff0c" +
        "\u540c\u65f6\u4e5f\u80cc\u8d1f\u7740\u4e09\u754c\u548c\u5e73\u7684\u91cd\u4efb\uff0c\u56e0\u6b64\u518d\u6b21\u5c55\u5f00\u4e86\u795e\u9b54\u5927\u6218\u2026\u2026\n\n        - \u6309\u952e\u8bf4\u660e -\n\n" +
        "*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n" +
        "\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
        "\n\n  \u9ed1\u6697\u7834\u574f\u795e\u4e4b\u795e\u9b54\u5916\u4f20\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nEXAMPLESTUDIO\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n"
    };
    static final String goldLabel = "\u91d1\u5e01";
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    static final String pointsLabel = "\u5269\u4f59\u70b9\u6570:";
    static final String newRoleLabel = "\u65b0\u5efa\u89d2\u8272";
    static final String[] onOffLabels = {"\u5f00", "\u5173"};
    static final String selectRoleLabel = "\u9009\u62e9\u89d2\u8272";
    static final String priceLabel = "\u4ef7\u683c:";
    static final String[] playerMenuItems = {"\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9"};
    static final String[] statLabels = {"\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"};
    static final String[] statNames = {"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf"};
    static final String[] statLabels2 = {"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5", "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"};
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
    static final String[] upgradeMessages = {"\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};
    static final String[] upgradeLabels = {
        "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b", "\u589e\u52a0\u653b\u51fb",
        "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387", "\u589e\u52a0\u8010\u529b"
    };
    static final String[] skillLabels = {
        "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8", "\u6d88\u8017\u6cd5\u529b",
        "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d", "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709"
    };
    /**
     * Seven-entry tables that keep the same length as equipSlotOrder and panelSize (7).
     */
    static final int[] levelList = {3, 4, 5, 6, 7, 8, 9};
    /**
     * These eight-entry tables run in parallel with frameWidths, frameHeights, frameXs and
     * frameYs. All must keep the same length and order.
     */
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] frameWidths = {12, 14, 12, 13, 12, 16, 13, 13};
    static final int[] frameHeights = {12, 14, 8, 10, 16, 16, 16, 16};
    /**
     * menuOrder is a permutation of 0 to 7, so each of the eight entries appears exactly once.
     */
    static final int[] menuOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static final int[] levelCosts = {10, 25, 45, 11, 25, 42, 25};
    static final int[] hpTable = {30, 20, 30, 63, 45, 65, 97};
    static final int[] menuWidths = {13, 15, 14, 14, 17, 16, 15};
    static final int[] menuHeights = {13, 15, 14, 19, 19, 16, 15};
    static final int[] frameXs = {20, 20, 68, 56, 56, 82, 82, 82};
    static final int[] frameYs = {45, 70, 14, 45, 70, 45, 70, 98};
    /**
     * The two trailing -1 entries are kept as stored; the list before them rises strictly.
     */
    static final byte[] tileIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    static final byte[] equipSlotOrder = {3, 1, 2, 4, 5, 6, 7};
    /**
     * The four rarity lists split item codes 7 to 34 with no overlap: 12 + 7 + 7 + 2 = 28 codes. A
     * new code should go in exactly one list.
     */
    byte[] itemsCommon = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] itemsUncommon = {11, 14, 18, 19, 24, 29, 33};
    byte[] itemsRare = {9, 12, 15, 20, 25, 30, 34};
    byte[] itemsEpic = {21, 31};
    /**
     * Fifteen entries, all starting at 0; static, so they are shared by every instance.
     */
    static byte[] sceneFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final String[] locationNames = {"\u5c01\u9b54\u9547", "\u4f0f\u725b\u5c71", "\u51b7\u886b\u5bc6\u6797", "\u795e\u9b54\u5e7b\u5883"};
    int sceneIndex;
    /**
     * Public statics such as these outlive any one GameCanvas and are not cleared by the
     * constructor.
     */
    public static int[] savedStats = new int[3];
    public static int selectedIndex;
    String[] slotNames = new String[3];
    String[][] slotLabels = new String[3][10];
    String[][] playerNames = new String[3][10];
    String[][] playerScores = new String[3][10];
    public static StatsPanel statsPanel = new StatsPanel();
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
    static byte state;
    byte savedMode;
    byte savedState;
    static final byte STATE_100 = 100;
    static final byte STATE_101 = 101;
    static final byte STATE_102 = 102;
    static final byte STATE_104 = 104;
    static final byte STATE_99 = 99;
    static final byte STATE_11 = 11;
    static final byte STATE_12 = 12;
    static final byte STATE_13 = 13;
    static final byte STATE_14 = 14;
    static final byte STATE_16 = 16;
    static final byte STATE_17 = 17;
    static final byte STATE_18 = 18;
    static final byte STATE_24 = 24;
    static final byte STATE_28 = 28;
    static final byte STATE_38 = 38;
    static final byte STATE_39 = 39;
    static final byte STATE_40 = 40;
    static final byte STATE_41 = 41;
    static final byte STATE_42 = 42;
    static final byte STATE_43 = 43;
    static final byte STATE_44 = 44;
    static final byte STATE_45 = 45;
    static final byte STATE_46 = 46;
    static final byte STATE_47 = 47;
    static final byte STATE_48 = 48;
    static final byte STATE_49 = 49;
    static final byte STATE_50 = 50;
    static final byte STATE_51 = 51;
    static final byte STATE_52 = 52;
    public static boolean repaintPending;
    public static boolean soundOn;
    public static boolean hasSave;
    public static boolean inMenu;
    public static boolean running;
    public static boolean menuOpen;
    public static boolean dirty;
    public static int mode;
    public static int lastIndex;
    String[] armNames;
    String[] title;
    static byte[] saveData;
    byte[] flagBytes;

    Form confirmForm;
    Form infoForm;
    Form statusForm;
    Form helpForm;
    Form createForm;

    Command exitCommand;
    Command yesCommand;
    private static int idCounter = 1;
    String smsBody;
    String smsPort;
    String serialKey = "SMS_NUMBER_PLACEHOLDER";
    /**
     * Each of these three fields calls readResourceHeader("/sms.txt") on its own while the object
     * is built, before the constructor body runs.
     */
    public String smsCodeA = "SMS_CODE_A_PLACEHOLDER" + readResourceHeader("/sms.txt");
    public String smsCodeB = "SMS_CODE_B_PLACEHOLDER" + readResourceHeader("/sms.txt");
    public String smsCodeC = "SMS_CODE_C_PLACEHOLDER" + readResourceHeader("/sms.txt");
    int counter;
    /**
     * Direction codes 1 to 4 do not follow screen order (DOWN 1, LEFT 2, UP 3, RIGHT 4). Code that
     * turns or reverses a direction must use these values, not arithmetic on them.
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
    /**
     * 12933414 is 0xC55926.
     */
    static final int COLOR_WARM = 12933414;
    static final int COLOR_WHITE = 0xFFFFFF;
    static final int COLOR_YELLOW = 0xFFFF00;
    static final int COLOR_GRAY = 0x727272;
    static final int COLOR_BLACK = 0x000000;
    static final int COLOR_DARK_GRAY = 0x222222;
    static final int COLOR_BLUE = 0x0000FF;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    Image splashImage;
    private Thread gameThread;
    public static int frameDelay;
    static ResourceLoader mainScript;
    static ResourceLoader fallbackScript;
    static ResourceLoader uiScript;
    Image[] panelImages;
    Image iconImage;
    Image background;
    Image logoImage;
    Image background2;
    public Image[] titleFrames;
    public Image[] sceneImages;
    public Image[] helpImages;
    Image barImage;
    Image barTile;
    Image coinImage;
    Image equipImage;
    Image menuBgImage;
    Image menuFrameImage;
    Image menuIconImage;
    Image digitImage;
    Image tempImage;
    Image backgroundImage;
    Image adImage;
    static Image scrollBuffer;
    static Image scrollImage;
    int barHeight;
    byte[] sceneRecord;
    static int[][] maskPixels = new int[3][1];
    static int[][] pixelBuffer = new int[3][1];
    static int[] bufferWidths = new int[3];
    static int[] bufferHeights = new int[3];
    public static int[] stageCodes = {2, 1, 3, 0, 1, 3, 1, 1, 0};
    int menuIndex;
    int introPhase;
    int blinkTick;
    public static byte[] flagBits = new byte[4];
    public static final int FLAG_133 = 133;
    public static final int FLAG_0A = 0;
    public static final int FLAG_0B = 0;
    public static final int FLAG_0C = 0;
    /**
     * As an unsigned 32-bit value this is 0x85000000: top byte 0x85 (133, the same as FLAG_133),
     * lower three bytes zero.
     */
    public static int panelColor = -2063597568;
    byte[] mapData;
    public static byte[] spriteData;
    /**
     * 44 is the ASCII code for a comma.
     */
    public static byte delimiter = 44;
    Image[] tileImages;
    static Actor player;
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    /**
     * Starts at 2, the same value as LEFT.
     */
    byte direction = 2;
    int savedX;
    int savedY;
    String lastCommand;
    String[] entryNames;
    int[] positions;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int scrollMax;
    static byte loadStep;
    /**
     * Static fields start in text order, so imageCacheSize must stay above imageKeys and
     * imageCache, which take their length from it. Changing it later does not resize them.
     */
    static byte imageCacheSize = 20;
    static String[] imageKeys = new String[imageCacheSize];
    static Image[][] imageCache = new Image[imageCacheSize][1];
    byte mapCode;
    int lastSpriteIndex;
    int checkedTile;
    boolean locked;
    boolean redraw;
    int readPos;
    int fadeCounter;
    int frameCount;
    int pendingIndex;
    String pendingSceneName = null;
    int lastTile;
    String sceneKey;
    boolean needsLoad;
    String pendingScript;
    String label = new String(" ");
    int spriteCount;
    boolean needsReset;
    int baseLevel;
    int savedDirection;
    int savedFacing;
    int startX;
    int startY;
    int savedFlagA;
    int savedFlagB;
    byte savedFlagC;
    int pendingFrame;
    /**
     * queueX and queueY take their length from queueSize when the object is built. It must stay
     * declared above them, and a later change does not resize them.
     */
    int queueSize = 5;
    int[] queueX = new int[queueSize];
    int[] queueY = new int[queueSize];
    int queueCount;
    int emptyTile;
    static byte[] indexData;
    static byte limitA = 10;
    static byte limitB = 2;
    static byte tableHeight = 10;
    static byte cellBytes = 2;
    String[] itemNames;
    String[] armDescsRaw;
    static byte[] levelBytes;
    String[] hintTexts;
    String[] hintLines;
    Image[] iconFrames;
    public static int activeSkill;
    String saveSuffix;
    String[] savedScenes;
    boolean busy;
    public static boolean inBattle;
    boolean showTitle = true;
    boolean finished = false;
    boolean pauseFlag = false;
    int cursorX;
    int cursorY;
    String savedCommand = " ";
    String currentCommand = " ";
    int bestX;
    int bestY;
    int menuState = -1;
    String hintText = "";
    int frameCount2;
    static final int ROW_LIMIT = 30;
    static byte[] inventory;
    static byte[] bagCounts;
    /**
     * equipItems and equipCounts are sized from panelSize in the same way, so panelSize must stay
     * declared first.
     */
    static byte panelSize = 7;
    static byte[] equipItems = new byte[panelSize];
    static byte[] equipCounts = new byte[panelSize];
    int gold;
    static byte[] saveBytes;
    public static String playerTag = "player";
    int characterCount;
    int lastSlot;
    int primarySlot;
    Menu mainMenu;
    Menu itemMenu;
    Menu shopMenu;
    Menu infoPanel;
    Menu activeMenu;
    Menu actionMenu;
    Menu detailMenu;
    Menu bagMenu;
    Menu equipMenu;
    Menu subMenu;
    Menu skillMenu;
    Menu roleMenu;
    Menu helpPanel;
    Menu sceneMenu;
    Menu dialogMenu;
    Menu confirmPanel;
    Menu choicePanel;
    Menu effectsMenu;
    Menu confirmMenu;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    int pageIndex;
    int pageCount;
    static String[] menuLabels;
    boolean paused = true;
    String message;
    private static int stageCount;
    public int scriptLabelIndex;
    private static Vector scriptLines;
    public static Vector variables;
    public static int readIndex;
    String scriptName;
    public boolean firstFrame = true;
    boolean loadingScript;
    boolean firstRun = true;
    public int lastScrollX;
    public int lastScrollY;

    /**
     * Store STST keeps the four setting bytes as record 1. If any store call throws, flagBits
     * keeps the value it already had.
     */
    public GameCanvas() {
        System.out.println("===SMS_DEBUG_CODE_PLACEHOLDER====" + readResourceHeader("/sms.txt"));
        try {
            RecordStore rms = RecordStore.openRecordStore("STST", true);
            if (rms.getNumRecords() > 0) {
                flagBits = rms.getRecord(1);
            } else {
                // first start: every setting switched on
                flagBits[0] = flagBits[1] = flagBits[2] = flagBits[3] = 1;
                rms.addRecord(flagBits, 0, flagBits.length);
            }
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
        fallbackScript = new ResourceLoader("/co.pak", true);
        mainScript = new ResourceLoader("/oe.pak", true);
        backgroundImage = mainScript.loadImage("/m.png");
        iconFrames = splitImage(mainScript.loadImage("/a.png"), 16, 16);
        barImage = mainScript.loadImage("/bar.png");
        barTile = mainScript.loadImage("/bb1.png");
        barHeight = barImage.getHeight();
        SpriteBank.frames[0] = loadFrames(fallbackScript, "/m2.png", SpriteBank.frameWidths[0], SpriteBank.frameHeights[0], true, false);
        SpriteBank.frames[1] = loadFrames(fallbackScript, "/m3.png", SpriteBank.frameWidths[1], SpriteBank.frameHeights[1], true, false);
        SpriteBank.frames[2] = loadFrames(fallbackScript, "/m4.png", SpriteBank.frameWidths[2], SpriteBank.frameHeights[2], false, false);
        SpriteBank.frames[3] = loadFrames(fallbackScript, "/m5.png", SpriteBank.frameWidths[3], SpriteBank.frameHeights[3], true, false);
        SpriteBank.frames[5] = loadFrames(fallbackScript, "/m7.png", SpriteBank.frameWidths[5], SpriteBank.frameHeights[5], true, false);
        state = STATE_100;
        frameDelay = 80;
        // The thread starts last, so state and frameDelay are set before it runs.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Byte 0 tracks BaseCanvas.soundEnabled. Each setter writes the store at once, so a change
     * lasts even if the game is closed straight after.
     */
    public void setFlagA(boolean flag) {
        if (flag) {
            flagBits[0] = 1;
            BaseCanvas.soundEnabled = true;
        } else {
            flagBits[0] = 0;
            BaseCanvas.soundEnabled = false;
        }
        saveFlags();
    }

    /**
     * Byte 1 tracks pauseFlag.
     */
    public void setFlagB(boolean flag) {
        if (flag) {
            flagBits[1] = 1;
            pauseFlag = true;
        } else {
            flagBits[1] = 0;
            pauseFlag = false;
        }
        saveFlags();
    }

    /**
     * Byte 3 has no field here to keep in step; only the stored byte changes.
     */
    public void setFlagC(boolean flag) {
        if (flag) {
            flagBits[3] = 1;
        } else {
            flagBits[3] = 0;
        }
        saveFlags();
    }

    /**
     * Overwrites record 1, which the constructor creates on first start. A failure is ignored, so
     * the new value holds in memory only for this run.
     */
    private void saveFlags() {
        try {
            RecordStore rms = RecordStore.openRecordStore("STST", true);
            rms.setRecord(1, flagBits, 0, flagBits.length);
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * A non-null roleMenu makes this return at once, leaving state and savedState untouched.
     */
    protected void hideNotify() {
        if (roleMenu != null) {
            return;
        }
        // State 52 is never copied into savedState, so a second hide while already in 52 keeps the
        // earlier state for restoreState to return to.
        if (state != 52) {
            savedState = state;
        }
        menuOpen = false;
        inMenu = false;
        hasSave = false;
        soundOn = false;
        repaintPending = false;
        // Leaving play (state 11) opens the pause menu first, so that screen is current when the
        // canvas comes back.
        if (state == 11) {
            openPauseMenu();
        }
        // States 101 and 104, or any open confirmPanel, switch to 52. Other states stay as they
        // are.
        if (state == 101 || state == 104) {
            state = 52;
        } else if (confirmPanel != null) {
            state = 52;
        }
        repaintNow();
    }

    protected void showNotify() {
        repaintNow();
    }

    /**
     * Returns to whatever hideNotify last saved; restoring with no earlier hide gives savedState's
     * default of 0.
     */
    public void restoreState() {
        state = savedState;
        repaintNow();
    }

    /**
     * The name check treats each RLS record as one writeUTF string whose space-separated field 1
     * is the role name. A blank name, or one already stored, returns before saveRecord. The form
     * then stays on screen, because the final setCurrent(this) is skipped.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            String name = nameField.getString();
            if (name.trim().length() <= 0) {
                return;
            }
            try {
                RecordStore rms = null;
                rms = RecordStore.openRecordStore("RLS", true);
                for (int i = 1; i <= rms.getNumRecords(); ++i) {
                    String json = "";
                    byte[] buf = rms.getRecord(i);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(bais);
                    json = dis.readUTF();
                    dis.close();
                    bais.close();
                    // A duplicate name saves nothing and gives no message. A read error skips the
                    // rest of the check and goes on to save.
                    if (recordField(json, 1, " ").equals(name)) {
                        rms.closeRecordStore();
                        return;
                    }
                }
                rms.closeRecordStore();
            } catch (Exception e) {
            }
            saveRecord(name, false, 0);
            showRoleSelect();
        }
        if (d == confirmForm) {
            if (yesCommand == cmd) {
                // Only a true result from sendSms takes this branch; any other result plays /end.s
                // from the fallback pack instead.
                if (sendSms(serialKey, smsCodeA + "\u590d\u6d3b\uff0c\u5df2\u7ecf\u5f97\u5230\u590d\u6d3b\uff0c\u8865\u6ee1\u751f\u547d\uff0c\u7ee7\u7eed\u6e38\u620f\uff01")) {
                    player.x = player.maxHealth;
                    Game.display.setCurrent(this);
                } else {
                    playScript(fallbackScript, "/end.s");
                    Game.display.setCurrent(this);
                }
            } else if (exitCommand == cmd) {
                releaseResources();
                Game.display.setCurrent(this);
            }
        }
        if (d == createForm) {
            // Both sendSms outcomes and the back command all reset the game; only the message sent
            // differs.
            if (cmd == yesCommand) {
                if (sendSms(serialKey, smsCodeC + player.playerCode + "i0i0")) {
                    Game.resetGame();
                    Game.display.setCurrent(this);
                } else {
                    Game.resetGame();
                    Game.display.setCurrent(this);
                }
            } else if (cmd == backCommand) {
                Game.resetGame();
                Game.display.setCurrent(this);
            }
        }
        // Every command not handled above still ends here, so the canvas is always shown again
        // after any other command.
        Game.display.setCurrent(this);
    }

    /**
     * Replaces the stored string of every record whose field 1 equals name. It never adds a
     * record, so a name with no record is left unsaved.
     */
    public void updateRecord(String json, String name) {
        try {
            RecordStore rms = null;
            rms = RecordStore.openRecordStore("RLS", true);
            if (rms.getNumRecords() > 0) {
                int numRec = rms.getNumRecords();
                String[] names = new String[numRec];
                byte[] buf = null;
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                int count = 0;
                // All strings are read before any write, so a rewrite cannot disturb the values
                // still being compared. Record IDs are 1-based, hence i + 1.
                for (int i = 0; i < numRec; ++i) {
                    buf = rms.getRecord(i + 1);
                    bais = new ByteArrayInputStream(buf);
                    dis = new DataInputStream(bais);
                    names[i] = dis.readUTF();
                }
                dis.close();
                bais.close();
                buf = null;
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                for (int i = 0; i < numRec; ++i) {
                    if (recordField(names[i], 1, " ").equals(name)) {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        dos.writeUTF(json);
                        buf = baos.toByteArray();
                        rms.setRecord(i + 1, buf, 0, buf.length);
                    }
                }
                dos.close();
                baos.close();
            }
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
