import javax.microedition.lcdui.CommandListener;

public class GameCanvas extends BaseCanvas
    implements Runnable, CommandListener {
    static final String[] useDiscardItems = { "\u4f7f\u7528", "\u4e22\u5f03" };
    static final String[] equipDropItems = { "\u5378\u4e0b", "\u4e22\u5f03" };
    static final String[] buyCancelItems = { "\u4e70\u8fdb", "\u53d6\u6d88" };
    static final String[] sellCancelItems = { "\u5356\u51fa", "\u53d6\u6d88" };
    static final String[] upgradeMessages = { "\u53ef\u4ee5\u5347\u7ea7",
            "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7" };
    static final int[] statIndices = { 3, 4, 5, 6, 7, 8, 9 };
    static final byte[] equipSlotOrder = { 3, 1, 2, 4, 5, 6, 7 };
    static byte gameState;
    byte defaultView;

    public static boolean keyFire;
    public static boolean downHeld;
    public static boolean keyLeft;
    public static boolean keyDown;
    public static boolean idleMode;
    public static int gameMode;

    String[] armNames;
    String[] armDescs;

    static Actor player;

    int[] entryIds;
    int tileWidth;
    int tileHeight;
    int hitId;

    boolean blocked;
    boolean aggressive;

    int freeSlot;

    String[] itemNames;
    String[] armDescsRaw;
    String[] hintTexts;
    String[] skillDescs;

    boolean buyMode;

    int frameCount2;
    static byte[] bagCounts;
    static byte[] equipCounts = new byte[((GameCanvas) (null)).maxItems];

    static byte[] achieved;

    Menu activeMenu;
    Menu actionMenu;
    Menu detailMenu;
    Menu bagMenu;
    Menu equipMenu;
    Menu skillMenu;
    Menu helpPanel;

    int accumulator;
    public static int scriptState;

    public int compoundValue(int i) {
        int j = readTableValue(i, 6);
        // Compounds the base value in column 6 by the column 7 percentage once for each level
        // above the first, truncating at every step. For example, base 50 at 10% and level 3 gives
        // 50, then 55, then 60 (60.5 truncated). Levels 0 and 1 return the base unchanged.
        for (int k = 1; k < achieved[i]; k++)
            j = (j * (100 + readTableValue(i, 7))) / 100;

        return j;
    }

    private int indexOfSlot(int i) {
        for (int j = 0; j < equipSlotOrder.length; j++)
            if (i == equipSlotOrder[j])
                return j;
            else
                continue;

        return -1;
    }

    // A negative factor removes the bonus of an equipped item, a positive one applies a bag item.
    private void applyBonus(int i, int j, int k) {
        // A negative factor reads the grade of the equipped copy and a positive one the grade of
        // the bag copy, so removal subtracts exactly what was applied.
        byte byte0 = bagCounts[k];
        if (j < 0)
            byte0 = equipCounts[k];
        // When column 1 is zero, current values are topped up through the restore methods, which
        // cap at the maximum. Otherwise the maximums themselves move.
        if (getScaledValue(i, 1, 0) == 0) {
            restoreHp(j * getScaledValue(i, 4, byte0));
            restoreEnergy(j * getScaledValue(i, 5, byte0));
            restoreMp(j * getScaledValue(i, 9, byte0));
        } else {
            player.maxHp += j * getScaledValue(i, 4, byte0);
            player.maxEnergy += j * getScaledValue(i, 5, byte0);
            player.maxMp += j * getScaledValue(i, 9, byte0);
        }
        player.attack += j * getScaledValue(i, 6, byte0);
        player.defense += j * getScaledValue(i, 7, byte0);
        player.critChance += j * getScaledValue(i, 8, byte0);
        // Only the upper bound is enforced, so removing a bonus can push crit below zero.
        if (player.critChance > 100)
            player.critChance = 100;
    }

    private String upgradeStatus(int i) {
        // Checks run in this order: level requirement, then the cap from column 4, then the
        // prerequisite skill in column 2. The value 999 there means no prerequisite.
        if (player.level < readTableValue(i, 3))
            return upgradeMessages[2];
        if (achieved[i] >= readTableValue(i, 4))
            return upgradeMessages[1];
        int j = readTableValue(i, 2);
        if (j != 999 && achieved[j] <= 0)
            return upgradeMessages[2];
        else
            return upgradeMessages[0];
    }

    private void showDetailMenu() {
        int i = skillMenu.selectedIndex();
        String s = "";
        String as[] = new String[1];
        // A description longer than one character replaces the computed stat lines entirely.
        if (skillDescs[i].length() > 1) {
            s = s + skillDescs[i];
            as[0] = upgradeStatus(i);
        } else {
            if (achieved[i] > 0) {
                as[0] = upgradeStatus(i);
                s = s + skillLabels[1] + ":" + achieved[i] + "\n";
            } else {
                as = new String[2];
                as[0] = upgradeStatus(i);
                as[1] = skillLabels[0] + ":" + readTableValue(i, 3);
            }
            if (readTableValue(i, 5) > 0)
                s = s + skillLabels[3] + ":" + readTableValue(i, 5);
            int j = readTableValue(i, 8);
            // Column 8 picks the label for the compounded value. Values at or below 0 share label
            // 4, and values above 4 add no line.
            if (j <= 0 && readTableValue(i, 6) > 0)
                s = s + "\n" + skillLabels[4] + ":" + compoundValue(i);
            else if (j == 1 && readTableValue(i, 6) > 0)
                s = s + "\n" + skillLabels[5] + ":" + compoundValue(i);
            else if (j == 2 && readTableValue(i, 6) > 0)
                s = s + "\n" + skillLabels[6] + ":" + compoundValue(i);
            else if (j == 3 && readTableValue(i, 6) > 0)
                s = s + "\n" + skillLabels[7] + ":" + compoundValue(i);
            else if (j == 4 && readTableValue(i, 6) > 0)
                s = s + "\n" + skillLabels[8] + ":" + compoundValue(i);
        }
        detailMenu = new Menu(hintTexts[i] + "\n" + s, as, 0, 0, as.length, 1, 100);
        detailMenu.textColor = 0xffffff;
        detailMenu.setModal(true);
        detailMenu.layout();
        detailMenu.cursor = -1;
        detailMenu.show();
    }

    private void showItemMenu(int i) {
        Object obj = null;
        Object obj1 = null;
        byte byte0 = 0;
        byte byte1 = 1;
        if (bagMenu.isActive()) {
            if (!buyMode) {
                obj1 = useDiscardItems;
                byte1 = 1;
            } else {
                obj1 = sellCancelItems;
                byte1 = 2;
            }
            // Buying from the equipment side leaves the grade at 0.
            byte0 = bagCounts[bagMenu.selectedIndex()];
        } else if (!buyMode) {
            obj1 = equipDropItems;
            byte1 = 1;
            byte0 = equipCounts[equipMenu.selectedIndex()];
        } else {
            obj1 = buyCancelItems;
            byte1 = 1;
        }
        String s = "";
        int l = 0;
        for (int i1 = 0; i1 < statIndices.length; i1++) {
            int j = 0;
            // The first stat is always read at grade 0, so grade never scales it.
            if (i1 == 0)
                j = getScaledValue(i, statIndices[i1], 0);
            else
                j = getScaledValue(i, statIndices[i1], byte0);
            if (j > 0)
                s = s + statLabels[statIndices[i1] - 3] + ":" + j + "\n";
        }

        String s1;
        // This drops the trailing newline. With no positive stat, the raw description is shown
        // instead.
        if (s.length() > 1)
            s1 = s.substring(0, s.length() - 1);
        else
            s1 = armDescsRaw[i];
        obj = null;
        String as[] = {
            "\u9752\u94dc\u88c5\u5907", "\u6c34\u6676\u88c5\u5907", "\u9ec4\u91d1\u88c5\u5907",
            "\u6697\u91d1\u88c5\u5907"
        };
        String s2;
        if (!buyMode) {
            byte byte2 = byte0;
            // The grade must be 0 to 4. Grade 0 omits the grade line, and 1 to 4 index the four
            // names above.
            if (byte2 == 0)
                s2 = itemNames[i] + '\n' + s1;
            else
                s2 = itemNames[i] + '\n' + as[byte2 - 1] + '\n' + s1;
        } else if (gameMode == 1) {
            // Selling needs a grade of at least 1, because it indexes the grade names with grade
            // minus 1.
            if (byte1 == 2)
                s2 = itemNames[i] + "\n" + as[byte0 - 1] + '\n' + "\u4ef7\u683c:" + 100 + "\u91d1\u5e01" +
                    '\n' + s1;
            else
                s2 = armNames[i] + "\n" + "\u4ef7\u683c:" + armDescs[i] + '\n' + s1;
        } else {
            s2 = itemNames[i] + "\n" + "\u4ef7\u683c:" + 100 + "\u91d1\u5e01" + '\n' + s1;
        }
        actionMenu = new Menu(s2, ((String []) (obj1)), 0, 3, 2, 1, 100);
        actionMenu.layout();
        actionMenu.reset();
        actionMenu.style = 1;
        actionMenu.textColor = actionMenu.gradeColor(byte0);
        actionMenu.show();
    }

    public void restoreHp(int i) {
        player.hp += i;
        if (player.hp > player.maxHp)
            player.hp = player.maxHp;
    }

    public void restoreMp(int i) {
        player.mp += i;
        if (player.mp > player.maxMp)
            player.mp = player.maxMp;
    }

    public void restoreEnergy(int i) {
        player.energy += i;
        if (player.energy > player.maxEnergy)
            player.energy = player.maxEnergy;
    }

    public void repaintNow() {
        repaint();
        // This blocks until the pending paint has been processed, so the screen is current on
        // return.
        serviceRepaints();
    }

    public void repaintRegion(int i, int j, int k, int l) {
        repaint(i, j, k, l);
        serviceRepaints();
    }

    public void tick() {
        if (scriptState != 5) {
            return;
        }
        // Only one direction moves per tick, with down held winning over every other key.
        if (downHeld)
            movePlayer(3);
        else if (keyFire)
            movePlayer(1);
        else if (keyDown)
            movePlayer(2);
        else if (keyLeft)
            movePlayer(4);
        else if (idleMode) {
            freeSlot++;
            frameCount2++;
        }
        player.update();
    }

    public boolean updateEnemy(Actor actor) {
        actor.update();
        if (!actor.active)
            return false;
        // Distances are in whole tiles, so 0 means the same column or row.
        int i = Math.abs(actor.posX - player.posX) / tileWidth;
        int j = Math.abs(actor.posY - player.posY) / tileHeight;
        byte byte0 = actor.direction;
        // A horizontal range of 1 to 4 tiles takes precedence over a vertical one.
        if (i <= 4 && i > 0) {
            if (actor.posX > player.posX)
                actor.turnTo(2);
            else if (actor.posX < player.posX)
                actor.turnTo(4);
            // nextInt() may be negative, so the remainder ranges from -2 to 2. This hits about 1
            // in 6 here and about 1 in 4 for the % 2 test below.
            if (BaseCanvas.random.nextInt() % 3 == 1 && actor.attack > 0 && actor.hp >= 1000)
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
        } else if (j <= 4 && j > 0) {
            if (actor.posY > player.posY)
                actor.turnTo(3);
            else if (actor.posY < player.posY)
                actor.turnTo(1);
            if (BaseCanvas.random.nextInt() % 2 == 1 && actor.attack > 0 && actor.hp >= 5000)
                actor.performAction((byte) 3, 2000 - actor.attack * 2);
        }
        if (!canMove(actor)) {
            if (!blocked && aggressive) {
                if (hitId > 0) {
                    if (BaseCanvas.random.nextInt() % 3 == 1 && actor.attack > 0)
                        actor.performAction((byte) 1, 200);
                    return true;
                }
                // This undoes the facing change made above before trying a turn.
                actor.direction = byte0;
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
        if (actor.active)
            maybeTurn(actor, 30);
        return false;
    }

    private void resetAndToggleView() {
        accumulator = 0;
        activeMenu = null;
        scriptState = 3;
        // The view toggles between the default view and state 11.
        if (gameState == defaultView)
            gameState = 11;
        else
            gameState = defaultView;
        repaintNow();
    }
}
