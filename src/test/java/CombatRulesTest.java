import static org.junit.Assert.*;

import org.junit.Test;

/** Rules: exp, gold and level-up arithmetic, and the spans past level 2 that build on the last one. */
public class CombatRulesTest {
    @Test
    public void levelSpansAndLevelUpArithmetic() {
        GameHarness.newRole("hero");
        GameHarness.toField();
        Actor p = GameCanvas.player;
        p.level = 2; // set-up: two levels in, one kill from level 3
        p.exp = 999;
        killAndCheck(3, 1000 * 200 / 105);
        p.exp = 1903;
        killAndCheck(4, 1904 * 190 / 105);
    }

    private static void killAndCheck(int level, int span) {
        Actor p = GameCanvas.player;
        int exp = p.exp, gold = p.gold, maxHp = p.maxHp, maxMp = p.maxMp, attack = p.attack;
        int defense = p.defense, skillPoints = p.skillPoints, bonusPoints = p.bonusPoints;
        int gain = GameHarness.kill(GameHarness.nearest());
        assertEquals(exp + gain, p.exp);
        assertTrue("gold " + (p.gold - gold), p.gold >= gold && p.gold <= gold + gain * 7 / 20); // 2..7 a small one
        assertEquals(level, p.level);
        assertEquals(span, GameHarness.game.getLevelSpan());
        assertEquals(maxHp * 110 / 100, p.maxHp);
        assertTrue("hp filled (a monster may strike since)", p.hp > maxHp);
        assertEquals(maxMp * 115 / 100, p.maxMp);
        assertEquals(attack * 105 / 100, p.attack);
        assertEquals(defense + 5, p.defense);
        assertEquals(skillPoints + 1, p.skillPoints);
        assertEquals(bonusPoints + 5, p.bonusPoints);
    }
}
