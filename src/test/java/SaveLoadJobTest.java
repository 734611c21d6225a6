/*
 * Checks the role save round trip. Pause-menu saving writes the player's stats, skills, bag,
 * equipment, position, camera and script variables, and entering the role from the title reads
 * them back. values and bytes snapshot the same fields before and after, so two asserts compare
 * everything.
 */
import org.junit.Assert;
import org.junit.Test;

/** The level load saves ROLE<name>; 保存退出 saves, and entering the role again restores every saved value (one distinct value per field, so a shifted field order shows). */
public class SaveLoadJobTest {
    @Test
    public void saveAndQuitThenEnterRestoresTheRole() throws Exception {
        GameCanvas game = GameHarness.newRole("saver");
        Assert.assertNotNull(GameHarness.record("ROLEsaver"));
        Actor p = GameCanvas.player;

        // Walking first moves the position and camera off their start values, so a field that is
        // not restored cannot pass by accident.
        GameHarness.hold(-4, 1500); // to the wall at (9,6), the camera scrolls
        GameHarness.hold(-2, 2000); // down to the bottom wall
        GameHarness.press(-6);
        GameHarness.waitFor(18);
        p.level = 21;
        p.exp = 1001;
        p.gold = 1002;
        game.levelSpan = 1003;
        p.hp = 504;
        p.maxHp = 1005;
        p.mp = 506;
        p.maxMp = 1007;
        p.attack = 1008;
        p.defense = 1009;
        p.maxEnergy = 1010;
        p.hitRate = 1011;
        p.strength = 22;
        p.agility = 23;
        p.vitality = 24;
        p.spirit = 25;
        p.skillPoints = 26;
        p.bonusPoints = 27;
        p.rank = 5;
        GameCanvas.activeSkill = 3;
        GameCanvas.skillLevels[3] = 2;
        GameCanvas.bagItems[0] = 12;
        GameCanvas.bagGrades[0] = 3;
        GameCanvas.equipItems[2] = 9;
        GameCanvas.equipGrades[2] = 1;
        ((RoleEntry) GameCanvas.variables.elementAt(game.findVariable("met"))).value = 7;
        GameHarness.press(-2, -2, -2, -5); // 保存退出
        GameHarness.waitFor(101);
        // Taken at the title after the save, so it holds what was written.
        int[] saved = values(game);
        String bag = bytes();

        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-5);
        GameHarness.waitFor(38);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(50);
        GameHarness.press(-5); // 进入游戏
        GameHarness.settle();
        p = GameCanvas.player;
        int[] loaded = values(game);
        // hp and mp regenerate between entering and this check, so they may be up to 59 above the
        // saved values. Copying the saved values into loaded then leaves them out of the array
        // compare.
        Assert.assertTrue(p.hp >= saved[0] && p.hp < saved[0] + 60);
        Assert.assertTrue(p.mp >= saved[1] && p.mp < saved[1] + 60);
        loaded[0] = saved[0];
        loaded[1] = saved[1];
        Assert.assertArrayEquals(saved, loaded);
        Assert.assertEquals(bag, bytes());
        // The saved activeSkill comes back as the player's selected skill.
        Assert.assertEquals(3, p.selectedSkill);
    }

    private static int[] values(GameCanvas g) {
        Actor p = GameCanvas.player;
        return new int[] {p.hp, p.mp, p.level, p.exp, p.gold, g.levelSpan, p.maxHp, p.maxMp, p.attack, p.defense, p.maxEnergy,
                p.hitRate, p.strength, p.agility, p.vitality, p.spirit, p.skillPoints, p.bonusPoints, p.rank,
                GameCanvas.activeSkill, p.posX, p.posY, p.screenX, p.screenY, p.direction, g.cameraX, g.cameraY,
                g.getVariable("met"), g.getVariable("s")};
    }

    private static String bytes() {
        return java.util.Arrays.toString(GameCanvas.skillLevels) + java.util.Arrays.toString(GameCanvas.bagItems)
                + java.util.Arrays.toString(GameCanvas.bagGrades) + java.util.Arrays.toString(GameCanvas.equipItems)
                + java.util.Arrays.toString(GameCanvas.equipGrades);
    }
}
