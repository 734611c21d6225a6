import static org.junit.Assert.*;

import org.junit.Test;

/** 技能 grid and details, an upgrade only when allowed, number keys pick learned skills. */
public class SkillJobTest {
    @Test
    public void skillGridUpgradeAndNumberKeys() {
        GameHarness.newRole("hero");
        GameCanvas g = GameHarness.game;
        Actor p = GameCanvas.player;
        p.skillPoints = 1; // set-up: a level-up gives one
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-4, -4, -5);
        GameHarness.waitFor(28);
        GameHarness.press(54); // 6 and 4 step through the skills as the arrows do
        assertEquals(GameCanvas.menuOrder[1], g.skillMenu.getSelectedIndex());
        GameHarness.press(52);
        assertEquals(GameCanvas.menuOrder[0], g.skillMenu.getSelectedIndex());

        GameHarness.press(-4, -4, -4, -4, -5); // 冰箭: needs level 1
        for (int i = 0; i < 50 && g.detailMenu == null; i++) {
            GameHarness.sleep(20);
        }
        assertEquals("\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7", g.detailMenu.labels[0]);
        assertEquals("\u8981\u6c42\u7b49\u7ea7:1", g.detailMenu.labels[1]);
        String text = "";
        for (int i = 0; i < g.detailMenu.captions.length; i++) {
            text += g.detailMenu.captions[i];
        }
        assertTrue(text, text.indexOf("\u6d88\u8017\u6cd5\u529b:8") >= 0);
        GameHarness.press(-5);
        GameHarness.sleep(200);
        assertEquals(0, GameCanvas.skillLevels[1]);
        assertEquals(1, p.skillPoints);

        GameHarness.press(-7, -3, -3, -3, -3, -5, -5); // 攻击: allowed
        for (int i = 0; i < 50 && p.skillPoints > 0; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(2, GameCanvas.skillLevels[2]);
        assertEquals(0, p.skillPoints);
        GameHarness.press(-7, -7);
        GameHarness.waitFor(16);
        GameHarness.press(-7);
        GameHarness.waitFor(11);

        GameHarness.press(49);
        GameHarness.sleep(200);
        assertEquals(0, p.selectedSkill);
        GameHarness.press(50); // not learned
        GameHarness.sleep(200);
        assertEquals(0, p.selectedSkill);
        GameHarness.press(51);
        GameHarness.sleep(200);
        assertEquals(2, p.selectedSkill);
    }
}
