import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    
    // 属性名称
    static final String[] statNames = {"力量","敏捷","活力","能量"};
    static final String[] statLabels2 = {"等级","经验","下级","生命","魔法","体力","伤害","防御","命中率","剩余点数"};
    
    // 物品分组大小
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
    
    static final int[] hpTable = {30, 20, 30, 63, 45, 65, 97};
    
    // 按键状态
    public static boolean keyFire;
    public static boolean downHeld;
    public static boolean keyLeft;
    public static boolean keyDown;
    public static boolean idleMode;
    public static boolean keyUp;
    
    public static int gameMode;
    public static int mapStage;
    
    static final int baseIndex = 0;
    /**
     * 16384 is bit 14 (1 << 14).
     */
    public static final int flagMask = 16384;
    
    // 资源加载器
    static ResourceLoader mainScript;
    static ResourceLoader fallbackScript;
    
    // 标志位
    public static byte[] flags = new byte[4];
    int freeSlot;
    int freeLoadSlot;
    
    // 玩家
    static Actor player;
    
    // 特效列表
    static Vector effects = new Vector();
    
    int hitId;           // 击中的目标 ID
    boolean blocked;
    int frameCount;
    
    static byte[] indexData;
    
    static byte tableWidth = (byte)10;
    static byte cellSize = (byte)2;
    static byte tableHeight = (byte)10;
    static byte cellBytes = (byte)2;
    String[] itemNames;
    
    static byte[] levelData;
    
    boolean buyMode;

    /**
     * Values are item IDs, used to index itemNames.
     */
    byte[] itemsCommon = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] itemsUncommon = {11, 14, 18, 19, 24, 29, 33};
    byte[] itemsRare = {9, 12, 15, 20, 25, 30, 34};
    static final byte defaultSlot = (byte)7;
    static byte gameState;
    byte[] itemsEpic = {21, 31};
    Image background;
    Menu mainMenu;
    Menu bagMenu;
    Menu equipMenu;
    public Image[] menuIcons;
    static byte[] bagCounts;
    Menu skillMenu;
    String hintText = "";
    Menu roleMenu;
    int characterCount;
    
    /**
     * 显示角色选择菜单
     */
    private void showRoleSelect()
    {
        String[] loadSlots = new String[1];
        loadSlots[0] = "新建角色";

        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                loadSlots = new String[store.getNumRecords() + 1];
                loadSlots[0] = "新建角色";

                for (int i = 0; i < store.getNumRecords(); i++) {
                    // Record IDs are read as 1..getNumRecords(), so this assumes no record was
                    // ever deleted from "RLS".
                    byte[] buffer = store.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);
                    loadSlots[i + 1] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        // The count includes the "新建角色" entry. If the store cannot be opened it is 1.
        characterCount = loadSlots.length;

        // 反转数组
        int last = loadSlots.length - 1;
        // Swaps only indices 1..last, so the "新建角色" entry stays first while saved names are listed
        // in reverse record order. With four entries (last = 3) only 1 and 3 swap; 2 stays.
        for (int i = 1; i <= last / 2; i++) {
            String temp = "";
            temp = loadSlots[i];
            loadSlots[i] = loadSlots[last - i + 1];
            loadSlots[last - i + 1] = temp;
        }

        int size = loadSlots.length;
        // At most five rows are visible at once. Longer lists scroll inside the menu.
        if (size > 5) {
            size = 5;
        }

        roleMenu = new Menu("选择角色", loadSlots, 0, 0, size, 1, BaseCanvas.screenWidth - 40);
        roleMenu.rowCount = 1;
        roleMenu.reset();
        roleMenu.show();
    }

    /**
     * 处理按键释放
     */
    protected void keyReleased(int key) {
        // 重置所有按键状态
        keyUp = false;
        // Every flag is cleared whatever key was released, so holding one key while releasing
        // another stops both.
        keyDown = false;
        keyLeft = false;
        downHeld = false;
        keyFire = false;
        idleMode = false;
    }


    /**
     * 生成随机值（基于基础值的比例）
     */
    private int scaledRoll(int base, int bonus, int range) {
        // nextInt() % range can be negative, so the roll spans bonus-range+1 to bonus+range-1
        // percent of base. For base 50, bonus 60 and range 30 that is 31..89 percent, giving
        // 15..44 after truncation.
        int random = bonus + BaseCanvas.random.nextInt() % range;
        return Math.abs(base * random / 100);
    }

    /**
     * 处理攻击碰撞
     */
    public void monsterAttack(Actor monster) {
        Object result = null;
        // The probe runs on a copy, so doubling speed to look further ahead never changes the
        // monster itself.
        Actor target = new Actor(monster);
        target.speed = target.speed * 2;

        if (!canMove(target) && hitId > 0) {
            Object actor = null;
            Actor monster2 = findSpriteById(hitId);
            
            if (target.side == 1 && hitId > 0) {
                if (monster2.attack > 0) {
                    monster2.onHit();
                }
                
                // The roll is 1..100, so hitRate 100 always hits and hitRate 0 never does.
                int rand = Math.abs(random.nextInt() % 100) + 1;
                if (rand <= player.hitRate) {
                    monster2.hp = monster2.hp - player.attack;
                }
                
                if (monster2.hp <= 0) {
                    dropLoot(monster2, hitId);
                }
            } else if (player.hp >= 0 && !blocked) {
                // 怪物攻击玩家
                int damage = monster2.attack - player.defense;
                // Armor never cancels a hit completely. Attack 9 against defense 12 still deals 9
                // / 3 = 3.
                if (damage <= 0) {
                    damage = monster2.attack / 3;
                }
                
                // The remainder is -1, 0 or 1, so damage lands on 0 or -1, about three times in
                // four.
                if (random.nextInt() % 2 != 1) {
                    if (player.tier == 1) {
                        // Tier 1 takes a fifth of the damage. 14 damage becomes 2 after integer
                        // division.
                        player.hp = player.hp - damage / 5;
                    } else {
                        player.hp = player.hp - damage;
                    }
                }

                // Called even when the roll missed. It acts only once hp has gone below zero.
                handleHeroDeath();
            }
        }
    }

    /**
     * 处理英雄死亡
     */
    public void handleHeroDeath() {
        // hp of exactly 0 does not trigger the end screen. Only negative hp does.
        if (player.hp < 0) {
            if (mainMenu != null) {
                mainMenu = null;
            }

            // 惩罚 - 减少金币
            if (player.gold > 0) {
                // Keeps two thirds, truncated. 100 gold becomes 66, and 1 becomes 0.
                player.gold = player.gold * 2 / 3;
            }

            showEndForm();
        }
    }

    /**
     * 掉落物品
     */
    public void dropLoot(Actor monster, int index) {
        byte slot = 0;
        int quality = 0;
        
        if (monster.rank >= 13) {
            // 高级怪物
            if (random.nextInt() % 100 > 30) {
                slot = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                
                // nextInt() % 100 runs from -99 to 99 here with no Math.abs, so "< 40" passes for
                // roughly seventy percent of rolls and "> 30" above for roughly a third.
                if (random.nextInt() % 100 < 40) {
                    quality = 4;
                } else {
                    quality = 0;
                }
                
                // addItem returns a negative index when nothing was stored. The quality byte is
                // written only for a real bag slot.
                int bagIndex = addItem(slot, false);
                if (bagIndex >= 0) {
                    bagCounts[bagIndex] = (byte)quality;
                }
                
                frameCount = 20;
                hintText = new StringBuffer().append("得到:").append(itemNames[slot]).toString();
            }
        } else if (monster.rank >= 10) {
            // 中级怪物
            if (random.nextInt() % 100 > 50) {
                slot = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                
                if (random.nextInt() % 100 < 50) {
                    quality = 3;
                } else {
                    quality = 0;
                }
                
                int bagIndex = addItem(slot, false);
                if (bagIndex >= 0) {
                    bagCounts[bagIndex] = (byte)quality;
                }
                
                frameCount = 20;
                hintText = new StringBuffer().append("得到:").append(itemNames[slot]).toString();
            }
        } else {
            // 普通怪物
            int chance = Math.abs(random.nextInt() % 100);
            
            if (chance >= 70) {
                // 物品
                chance = Math.abs(random.nextInt() % 100);
                
                // A roll of exactly 60 falls through both branches and gives no item.
                if (chance < 60) {
                    // 特殊物品
                    frameCount = 20;
                    // Only the first six entries of group 0 can drop, although groupSizes gives
                    // that group seven.
                    int subIndex = Math.abs(random.nextInt() % 6);
                    addItem((byte) itemIndexOffset(0, subIndex), false);
                    hintText = new StringBuffer().append("得到:").append(itemNames[itemIndexOffset(0, subIndex)]).toString();
                } else if (chance > 60) {
                    // 装备
                    chance = Math.abs(random.nextInt() % 100);
                    
                    // Higher player levels move the thresholds down, shifting drops from the
                    // common list toward the rare and epic lists. The quality bonus rises with the
                    // list, 1 to 4.
                    if (player.level <= 10) {
                        if (chance < 80) {
                            slot = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 92) {
                            slot = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 97) {
                            slot = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            slot = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else if (player.level <= 25) {
                        if (chance < 65) {
                            slot = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 85) {
                            slot = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 95) {
                            slot = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            slot = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else if (player.level <= 45) {
                        if (chance < 40) {
                            slot = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 70) {
                            slot = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 90) {
                            slot = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            slot = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    } else {
                        if (chance < 30) {
                            slot = itemsCommon[Math.abs(random.nextInt() % itemsCommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 1;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 60) {
                            slot = itemsUncommon[Math.abs(random.nextInt() % itemsUncommon.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 2;
                            } else {
                                quality = 0;
                            }
                        } else if (chance < 85) {
                            slot = itemsRare[Math.abs(random.nextInt() % itemsRare.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 3;
                            } else {
                                quality = 0;
                            }
                        } else {
                            slot = itemsEpic[Math.abs(random.nextInt() % itemsEpic.length)];
                            if (random.nextInt() % 100 < 40) {
                                quality = 4;
                            } else {
                                quality = 0;
                            }
                        }
                    }
                    
                    int bagIndex = addItem(slot, false);
                    if (bagIndex >= 0) {
                        bagCounts[bagIndex] = (byte)quality;
                    }
                    
                    frameCount = 20;
                    hintText = new StringBuffer().append("得到:").append(itemNames[slot]).toString();
                }
            } else if (chance < 30) {
                // 金币
                int gold = scaledRoll(monster.attack, 60, 30);
                player.gold += gold;
                frameCount = 20;
                hintText = new StringBuffer().append("得到:").append(gold).append("金币").toString();
            }
        }
        
        if (flags[0] == 1) {
        }
        
        // Experience is awarded on every kill, whether or not anything dropped. A monster with
        // maxHp 45 gives 22.
        player.exp += monster.maxHp / 2;
        
        // A monster with no entry in mainScript is marked with tier -1 after death.
        if (monster != null && !hasScript(mainScript, monster.id)) {
            monster.tier = -1;
        }
        
        Effect effect = new Effect((byte) 0, monster, this, monster.posX + monster.width / 2, monster.posY + monster.height / 2);
        effects.addElement(effect);
        player.hitCombo = 0;
        afterDrop(index);
        
        // Checked after afterDrop, so the kill is fully processed before any level-up runs.
        if (player.exp >= getLevelSpan()) {
            levelUp();
        }
    }
    
    /**
     * 物品索引偏移
     */
    private int itemIndexOffset(int count, int offset) {
        // Item IDs are laid out group by group. The first count group sizes are summed, so count 2
        // gives 7 + 3 = 10, and offset is added to that. Count 0 returns offset unchanged.
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += groupSizes[i];
        }
        return total + offset;
    }
    
    /**
     * 获取缩放值
     */
    public int getScaledValue(int row, int col, int modifier) {
        int value = 0;

        // In mode 1 the table is read only on map stage 2. Otherwise the value stays 0 and every
        // modifier returns 0.
        if (gameMode == 1) {
            if (mapStage == 2) {
                // Each row is tableHeight cells of cellBytes bytes, and the first cell is skipped.
                // Row 1, col 3 gives 20 + 6 + 2 = 28.
                int index = row * tableHeight * cellBytes + col * cellBytes + 1 * cellBytes;
                // Reads a signed big-endian 16-bit value. Only the low byte is masked.
                value = (indexData[index] << 8 | indexData[index + 1] & 0xff);
            }
        } else {
            int index = row * tableHeight * cellBytes + col * cellBytes + 1 * cellBytes;
            value = (indexData[index] << 8 | indexData[index + 1] & 0xff);
            System.out.println("99----9999------------------99999999----------------9=" + gameMode);
        }

        // Multipliers are 110, 118, 130 and 150 percent, truncated. A value of 200 with modifier 3
        // gives 260.
        switch (modifier) {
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
    public int readTableValue(int row, int col) {
        // Same layout as getScaledValue but strided by tableWidth. The first cell of each table is
        // skipped.
        int index = row * tableWidth * cellSize + col * cellSize + 1 * cellSize;
        return (levelData[index] << 8 | levelData[index + 1] & 0xff);
    }

    /**
     * Paired by index with frameYs: eight positions, one per skill menu icon.
     */
    static final int[] frameXs = {20,20,68,56,56,82,82,82};
    static final int[] frameYs = {45,70,14,45,70,45,70,98};



    /**
     * 初始化技能菜单
     */
    private void initSkillMenu() {
        Image[] icons = menuIcons;
        int size = 15;

        int[] sizes = new int[8];
        // All eight frames are 15 by 15.
        for (int i = 0; i < 8; i++) {
            sizes[i] = size;
        }

        skillMenu = new Menu(icons, 0, 0, 8, 1);
        skillMenu.setFrames(frameXs, frameYs, sizes, sizes);
        skillMenu.arrange();
        skillMenu.loop = false;
        skillMenu.compact = true;
        skillMenu.setActive(true);
        skillMenu.show();
    }

    /**
     * 构建状态行
     */
    private String[] buildStatusLines() {
        // Line order must match statLabels2, since each line takes its label by the same index.
        String[] lines = new String[statLabels2.length];

        lines[0] = new StringBuffer()
                .append(statLabels2[0])
                .append(":")
                .append(player.level)
                .toString();  // 等级

        lines[1] = new StringBuffer()
                .append(statLabels2[1])
                .append(":")
                .append(player.exp)
                .toString();  // 经验

        lines[2] = new StringBuffer()
                .append(statLabels2[2])
                .append(":")
                .append(getLevelSpan())
                .toString();  // 下级

        lines[3] = new StringBuffer()
                .append(statLabels2[3])
                .append(":")
                .append(player.hp)
                .append("/")
                .append(player.maxHp)
                .toString();  // 生命

        lines[4] = new StringBuffer()
                .append(statLabels2[4])
                .append(":")
                .append(player.mp)
                .append("/")
                .append(player.maxMp)
                .toString();  // 魔法

        lines[5] = new StringBuffer()
                .append(statLabels2[5])
                .append(":")
                .append(player.stamina)
                .append("/")
                .append(player.maxStamina)
                .toString();  // 体力

        int bonus = 0;
        // The bonus is added only when column 1 of the player's tier row holds 2.
        if (readTableValue(player.tier, 1) == 2) {
            bonus = compoundValue(player.tier);
        }
        // Shown damage spans 80 to 120 percent of attack plus the bonus. Attack 50 with no bonus
        // shows 40-60.
        lines[6] = new StringBuffer()
                .append(statLabels2[6])
                .append(":")
                .append(player.attack * 80 / 100 + bonus)
                .append("-")
                .append(player.attack * 120 / 100 + bonus)
                .toString();  // 伤害

        lines[7] = new StringBuffer()
                .append(statLabels2[7])
                .append(":")
                .append(player.defense)
                .toString();  // 防御

        lines[8] = new StringBuffer()
                .append(statLabels2[8])
                .append(":")
                .append(player.hitRate)
                .append("%")
                .toString();  // 命中率

        lines[9] = new StringBuffer()
                .append(statLabels2[9])
                .append(":")
                .append(player.bonusPoints)
                .toString();  // 剩余点数

        return lines;
    }

    /**
     * 构建属性行
     */
    private String[] buildAttributeLines() {
        // Order must match statNames.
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
                .append(player.energy)
                .toString();  // 能量

        return lines;
    }

    /**
     * 初始化菜单
     */
    private void initMenus() {
        // In buy mode neither the background nor the equip panel is created, so both keep whatever
        // they held before.
        if (!buyMode) {
            background = fallbackScript.loadImage("/p.png");
        }

        bagMenu = createMenu(0);

        if (!buyMode) {
            equipMenu = createPanel();
        }

        // Set last, after the menus exist, so code reading state 24 finds them ready.
        gameState = 24;
    }
    
    
}
