import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    TextField nameField;
    Command backCommand = new Command("返回", 2, 0);
    Command okCommand = new Command("确定", 4, 0);
    static final String[] effectHelpItems = {"光影效果", "帮助提示"};
    static final String[] enterDeleteItems = {"进入游戏", "删除角色"};
    static final String[] useDiscardItems = {"使用", "丢弃"};
    static final String[] equipDropItems = {"卸下", "丢弃"};
    static final String[] buyCancelItems = {"买进", "取消"};
    static final String[] sellCancelItems = {"卖出", "取消"};
    static final int[] layoutValues = {10, 25, 45, 11, 25, 42, 25};
    static final byte[] panelSlots = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    int currentLevel;
    public static int[] savedStats = new int[3];
    public static int selectedIndex;
    static final byte LEVEL_ENTRIES_COUNT = 7;
    static byte state;
    public static int GAME_TYPE;
    byte[] itemIds;
    String smsNumber = "555010000";
    public String smsCommand = new StringBuffer().append("SMS_APP_ID").append(readResourceText("/sms.txt")).toString();
    static final int BASE_OFFSET = 0;
    public static final int BUFFER_SIZE = 16384;
    static ResourceLoader sceneLoader;
    static ResourceLoader imageLoader;
    Image skillImage;
    Image background2;
    Image backgroundImage;
    byte[] levelFlags;
    public static byte[] flags = new byte[4];
    static Player player;
    String defaultLabelB;
    int[] params;
    int tileWidth;
    int tileHeight;
    int extraValue;
    String defaultLabelA;
    boolean roleExists;
    int markerX;
    int markerY;
    String playerName;
    boolean buyMode;
    boolean finished = false;
    String labelA = " ";
    String labelB = " ";
    int bestX;
    int bestY;
    int selectedIndex1 = -1;
    static byte[] bagItems;
    static byte[] bagCounts;
    static byte[] equipItems = new byte[ITEM_COUNT];
    static byte[] equipCounts = new byte[ITEM_COUNT];
    public static String currentRole = "player";
    Menu mainMenu;
    Menu itemMenu;
    Menu itemChoiceMenu;
    Menu infoPanel;
    Menu actionMenu;
    Menu bagMenu;
    Menu equipMenu;
    Menu buyMenu;
    Menu skillMenu;
    Menu roleMenu;
    Menu helpPanel;
    Menu hudPanel;
    Menu dialogMenu;
    Menu confirmPanel;
    Menu choicePanel;
    Menu effectsMenu;
    Menu confirmMenu;
    public static Vector fileList;

    public void onMenuAction(Object sender, int index, int param) {
        if (sender == this.hudPanel) {
            int sceneNo = this.hudPanel.getSelectedIndex() + 1;
            if (this.currentLevel != sceneNo) {
                for (int i = 0; i < fileList.size(); i++) {
                    SceneEntry entry = (SceneEntry) fileList.elementAt(i);
                    if (entry.name.toLowerCase().compareTo("s") == 0) {
                        entry.flag = 0;
                    }
                }
                if (this.levelFlags[sceneNo - 1] == 1) {
                    loadPack("/1.pak");
                    runScript(sceneLoader, new StringBuffer().append("/").append(sceneNo).append(".s").toString());
                }
            }
        } else if (sender == this.effectsMenu) {
            switch (param) {
                case 0:
                    if (flags[0] == 1) {
                        setLightEffects(false);
                    } else {
                        setLightEffects(true);
                    }
                    updateOptionLabels();
                    if (this.confirmPanel != null) {
                        state = 48;
                    } else {
                        state = 49;
                    }
                    break;
                case 1:
                    if (flags[1] == 1) {
                        setHelpTips(false);
                    } else {
                        setHelpTips(true);
                    }
                    updateOptionLabels();
                    if (this.confirmPanel != null) {
                        state = 48;
                    } else {
                        state = 49;
                    }
                    break;
            }
        } else if (sender == this.mainMenu) {
            switch (param) {
                case 0:
                    this.itemMenu = new Menu(null, buildStatusLines(), 0, 5, 7, 1, 90);
                    this.itemMenu.setVisible(true);
                    this.itemMenu.color = 16777215;
                    this.itemMenu.drawBorder = false;
                    this.itemMenu.scrollable = false;
                    this.itemChoiceMenu = new Menu(null, buildAttributeLines(), 0, 55, 4, 1, 90);
                    this.itemChoiceMenu.setVisible(true);
                    this.itemChoiceMenu.scrollable = false;
                    state = 17;
                    break;
                case 1:
                    initMenus();
                    break;
                case 2:
                    this.skillImage = imageLoader.loadImage("/sk.png");
                    this.background2 = imageLoader.loadImage("/mk.png");
                    initSkillMenu();
                    state = 28;
                    break;
                case 3:
                    state = 39;
                    break;
                case 4:
                    savedStats[0] = player.strength;
                    savedStats[1] = player.level;
                    savedStats[2] = player.gold;
                    state = 40;
                    break;
            }
        } else if (sender == this.choicePanel) {
            selectedIndex = param;
            state = 51;
        } else if (sender == this.infoPanel) {
            switch (param) {
                case 0:
                    this.infoPanel = null;
                    state = 11;
                    break;
                case 1:
                    state = 39;
                    break;
                case 2:
                    int length = effectHelpItems.length;
                    String[] effectsLabels = new String[length];
                    for (int i3 = 0; i3 < length; i3++) {
                        effectsLabels[i3] = effectHelpItems[i3];
                    }
                    this.effectsMenu = new Menu(null, effectsLabels, 22, 12, length, 1, 60);
                    updateOptionLabels();
                    this.effectsMenu.init();
                    this.effectsMenu.refresh();
                    this.effectsMenu.setVisible(true);
                    state = 49;
                    break;
                case 3:
                    showMessage("正在保存数据...", 5000, false);
                    if (state != -1) {
                        repaintNow();
                    }
                    saveGame();
                    releaseResources();
                    break;
            }
        } else if (sender == this.helpPanel) {
            switch (param) {
                case 0:
                    this.dialogMenu = new Menu(null, wrapText(dialogLabels[0], BaseCanvas.screenWidth - 18), -2, -15, 12, 1, BaseCanvas.screenWidth);
                    this.dialogMenu.drawBorder = false;
                    this.dialogMenu.color = 16777215;
                    this.dialogMenu.scrollable = false;
                    this.dialogMenu.centered = true;
                    state = 102;
                    break;
                case 1:
                    state = 39;
                    break;
                case 2:
                    this.dialogMenu = new Menu(null, wrapText(dialogLabels[1], BaseCanvas.screenWidth - 18), -2, -20, 12, 1, BaseCanvas.screenWidth);
                    this.dialogMenu.drawBorder = false;
                    this.dialogMenu.color = 16777215;
                    this.dialogMenu.scrollable = false;
                    this.dialogMenu.centered = true;
                    state = 102;
                    break;
            }
        } else if (sender == this.itemChoiceMenu && player.bonusPoints > 0) {
            // Spend one bonus point on the chosen attribute
            switch (this.itemChoiceMenu.getSelectedIndex()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    player.attackUpgrades++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.evasion < 100) {
                        player.evasion++;
                    }
                    player.defenseUpgrades++;
                    break;
                case 2:
                    player.maxLife = player.maxLife * 104 / 100;
                    player.life = player.maxLife * 104 / 100;
                    player.lifeUpgrades++;
                    break;
                case 3:
                    player.speed = player.speed * 103 / 100;
                    player.speedUpgrades++;
                    break;
            }
            player.bonusPoints--;
            this.itemMenu.labels = buildStatusLines();
            this.itemChoiceMenu.labels = buildAttributeLines();
        } else if (sender == this.confirmMenu) {
            switch (param) {
                case 0:
                    this.roleMenu = null;
                    this.backgroundImage = null;
                    this.confirmPanel = null;
                    this.confirmMenu = null;
                    System.gc();
                    enterGame(this.roleExists);
                    state = 99;
                    break;
                case 1:
                    deleteSaveSlot(this.playerName);
                    this.confirmMenu = null;
                    showRoleSelect();
                    state = 38;
                    break;
            }
        } else if (sender == this.roleMenu) {
            if (this.roleMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                this.nameField = new TextField("输入玩家名字:", "", 6, 0);
                form.append(this.nameField);
                form.addCommand(this.okCommand);
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                Game.display.setCurrent(form);
            } else {
                currentRole = this.roleMenu.labels[this.roleMenu.getSelectedIndex()];
                this.playerName = formatRoleName(currentRole, 1, " ");
                this.roleExists = hasSave(new StringBuffer().append("ROLE").append(this.playerName).toString());
                String[] entryOptions = new String[enterDeleteItems.length];
                for (int i5 = 0; i5 < enterDeleteItems.length; i5++) {
                    entryOptions[i5] = enterDeleteItems[i5];
                }
                this.confirmMenu = new Menu(null, entryOptions, 22, 12, enterDeleteItems.length, 1, 52);
                this.confirmMenu.init();
                this.confirmMenu.refresh();
                this.confirmMenu.setVisible(true);
                state = 50;
            }
        } else if (sender == this.buyMenu) {
            if (GAME_TYPE == 1) {
                if (index == -2) {
                    this.bagMenu.refresh();
                } else if (index >= 0) {
                    if (this.buyMenu.getSelectedIndex() >= 0 && this.buyMenu.getSelectedIndex() < this.buyMenu.icons.length) {
                        showItemMenu(this.buyMenu.getSelectedIndex());
                    }
                    System.out.println(new StringBuffer().append("7777777777777777777777777777777777777777  ==").append(this.buyMenu.getSelectedIndex()).toString());
                }
            } else if (index == -2) {
                this.bagMenu.refresh();
            } else if (index >= 0 && panelSlots[this.buyMenu.getSelectedIndex()] >= 0) {
                showItemMenu(panelSlots[this.buyMenu.getSelectedIndex()]);
            }
        } else if (sender == this.bagMenu) {
            if (index == -1) {
                if (!this.buyMode) {
                    this.equipMenu.refresh();
                } else {
                    this.buyMenu.refresh();
                }
            } else if (index >= 0 && bagItems[this.bagMenu.getSelectedIndex()] >= 0) {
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
                        int size = this.bagMenu.getSelectedIndex();
                        int targetSlot = indexOfSlot((byte) findStageIndex(bagItems[size]));
                        byte itemId2 = bagItems[size];
                        if (targetSlot < 0) {
                            clearSlot(size);
                            refreshStats();
                        } else if (player.level < getScaledValue(bagItems[size], 3, 0)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            byte tempId = -1;
                            Image tempIcon = null;
                            byte tempCount = 0;
                            if (equipItems[targetSlot] > 0) {
                                tempId = equipItems[targetSlot];
                                tempIcon = this.equipMenu.icons[targetSlot];
                                tempCount = equipCounts[targetSlot];
                            }
                            equipItems[targetSlot] = bagItems[size];
                            this.equipMenu.icons[targetSlot] = this.bagMenu.icons[size];
                            equipCounts[targetSlot] = bagCounts[size];
                            applyBonus(bagItems[size], 1, size);
                            if (tempId >= 0) {
                                bagItems[size] = tempId;
                                bagCounts[size] = tempCount;
                                this.bagMenu.icons[size] = tempIcon;
                                applyBonus(tempId, -1, targetSlot);
                            } else {
                                bagItems[size] = -1;
                                this.bagMenu.icons[size] = null;
                                bagCounts[size] = 0;
                            }
                        }
                        this.actionMenu = null;
                        this.bagMenu.refresh();
                        if (getScaledValue(itemId2, 0, 0) == 5) {
                            this.selectedIndex1 = -1;
                            this.bestY = -1;
                            this.bestX = -1;
                            this.labelA = this.defaultLabelA;
                            this.labelB = this.defaultLabelB;
                            if (this.bestX == -1) {
                                this.bestX = player.posX / this.tileWidth;
                            }
                            if (this.bestY == -1) {
                                this.bestY = player.posY / this.tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            runScript(imageLoader, "/start.s");
                            this.selectedIndex1 = 1;
                        }
                        if (getScaledValue(itemId2, 0, 0) == 6) {
                            this.finished = true;
                        }
                    } else if (this.actionMenu.labels.equals(equipDropItems)) {
                        int size2 = this.equipMenu.getSelectedIndex();
                        int emptyIdx = addItem(equipItems[size2], false);
                        if (emptyIdx >= 0) {
                            applyBonus(equipItems[size2], -1, size2);
                            equipItems[size2] = -1;
                            this.bagMenu.icons[emptyIdx] = this.equipMenu.icons[size2];
                            this.equipMenu.icons[size2] = null;
                            bagCounts[emptyIdx] = equipCounts[size2];
                            equipCounts[size2] = 0;
                        }
                        this.actionMenu = null;
                        this.equipMenu.refresh();
                    } else if (this.actionMenu.labels.equals(buyCancelItems)) {
                        if (GAME_TYPE == 1) {
                            System.out.println("999999999999999++++++++++++++++777777777777----------");
                            int sel = this.buyMenu.getSelectedIndex();
                            byte imgid2 = this.itemIds[this.buyMenu.getSelectedIndex()];
                            getScaledValue(imgid2, 2, 0);
                            // Paid by SMS; each entry grants a fixed number of the item
                            switch (sel) {
                                case 0:
                                    if (sendSms(this.smsNumber, new StringBuffer().append(this.smsCommand).append("GOODLUCK,COMEON").toString())) {
                                        for (int i6 = 0; i6 < 3; i6++) {
                                            addItem(imgid2, false);
                                        }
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
                            this.buyMenu.refresh();
                        } else {
                            byte imgid3 = panelSlots[this.buyMenu.getSelectedIndex()];
                            if (player.gold >= getScaledValue(imgid3, 2, 0)) {
                                int emptyIdx2 = addItem(imgid3, false);
                                if (emptyIdx2 >= 0) {
                                    player.gold -= getScaledValue(imgid3, 2, 0);
                                    bagCounts[emptyIdx2] = 0;
                                }
                                this.bagMenu.icons = toImages(bagItems);
                            } else {
                                showMessage("金钱不足！", 500, false);
                            }
                            refreshStats();
                            this.actionMenu = null;
                            this.buyMenu.refresh();
                            System.out.println(new StringBuffer().append("$$$$$$$$$$$$$$$$$$$$$$$$$").append(imgid3).toString());
                        }
                    } else if (this.actionMenu.labels.equals(sellCancelItems)) {
                        int size4 = this.bagMenu.getSelectedIndex();
                        player.gold += getScaledValue(bagItems[size4], 2, bagCounts[size4]) / 2;
                        bagItems[size4] = -1;
                        bagCounts[size4] = 0;
                        this.bagMenu.icons[size4] = null;
                        refreshStats();
                        this.actionMenu = null;
                        this.bagMenu.refresh();
                    }
                    break;
                case 1:
                    if (this.actionMenu.labels.equals(useDiscardItems)) {
                        bagItems[this.bagMenu.getSelectedIndex()] = -1;
                        bagCounts[this.bagMenu.getSelectedIndex()] = 0;
                        this.bagMenu.icons[this.bagMenu.getSelectedIndex()] = null;
                        this.bagMenu.refresh();
                        refreshStats();
                    } else if (this.actionMenu.labels.equals(equipDropItems)) {
                        equipCounts[this.equipMenu.getSelectedIndex()] = 0;
                        equipItems[this.equipMenu.getSelectedIndex()] = -1;
                        this.equipMenu.icons[this.equipMenu.getSelectedIndex()] = null;
                        this.equipMenu.refresh();
                    } else if (this.actionMenu.labels.equals(buyCancelItems)) {
                        this.buyMenu.refresh();
                    } else if (this.actionMenu.labels.equals(sellCancelItems)) {
                        this.bagMenu.refresh();
                    }
                    this.actionMenu = null;
                    break;
            }
        }
    }
}
