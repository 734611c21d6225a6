import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Rules: exp, gold and level-up arithmetic, and the spans past level 2 that build on the last one. */
public class CombatRulesTest {
    @Test
    public void levelSpansAndLevelUpArithmetic() {
        enter();
        toField();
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
        int gain = kill(nearest());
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

    private static void enter() {
        GameHarness.start();
        GameHarness.press(-5, -5, -5); // to 新建角色
        while (!(GameHarness.current() instanceof Form)) {
            GameHarness.sleep(20);
        }
        GameHarness.submit("hero", "\u786e\u5b9a");
        GameHarness.press(-2, -5, -5); // 进入游戏
        for (int i = 0; i < 750 && (GameCanvas.scriptState != 5 || GameCanvas.gameState != 11 && GameCanvas.gameState != 39); i++) {
            GameHarness.sleep(20);
        }
        if (GameCanvas.gameState == 39) {
            GameHarness.press(-7); // help
        }
        GameHarness.settle();
    }

    private static void toField() {
        for (int i = 0; i < 60 && Math.abs(GameCanvas.player.posX - 96) > 3; i++) {
            GameHarness.hold(GameCanvas.player.posX < 96 ? -4 : -3, 60);
        }
        for (int i = 0; i < 60 && !"/2.s".equals(GameHarness.game.currentMapName); i++) {
            GameHarness.hold(-2, 100); // onto the exit tile
        }
        GameHarness.settle();
    }

    private static Actor nearest() {
        Actor best = null;
        for (int i = 1, d = 1 << 30; i < GameCanvas.actors.size(); i++) {
            Actor a = (Actor) GameCanvas.actors.elementAt(i);
            int ad = Math.abs(a.posX - GameCanvas.player.posX) + Math.abs(a.posY - GameCanvas.player.posY);
            if (a.attack > 0 && ad < d) {
                best = a;
                d = ad;
            }
        }
        return best;
    }

    private static boolean near(Actor m) {
        int ax = Math.abs(m.posX - GameCanvas.player.posX), ay = Math.abs(m.posY - GameCanvas.player.posY);
        return ax <= 24 && ay < 10 || ay <= 24 && ax < 10;
    }

    /** A step toward the monster, or a turn to face it when near. */
    private static void closeIn(Actor m) {
        int dx = m.posX - GameCanvas.player.posX, dy = m.posY - GameCanvas.player.posY;
        int ax = Math.abs(dx), ay = Math.abs(dy), h = dx > 0 ? -4 : -3, v = dy > 0 ? -2 : -1;
        GameHarness.hold(near(m) ? (ay < 10 ? h : v) : ax < ay ? (ax >= 10 ? h : v) : (ay >= 10 ? v : h), near(m) ? 40 : 80);
    }

    /** Strikes until the monster falls; returns the exp of all killed (a neighbour may fall too). */
    private static int kill(Actor m) {
        java.util.Vector before = (java.util.Vector) GameCanvas.actors.clone();
        for (long end = System.currentTimeMillis() + 40000; GameCanvas.actors.contains(m) && System.currentTimeMillis() < end;) {
            closeIn(m);
            if (near(m)) {
                GameHarness.press(-5);
                GameHarness.sleep(300);
            }
        }
        assertFalse("killed", GameCanvas.actors.contains(m));
        int exp = 0;
        for (int i = 0; i < before.size(); i++) {
            Actor a = (Actor) before.elementAt(i);
            exp += GameCanvas.actors.contains(a) ? 0 : a.maxHp / 2;
        }
        return exp;
    }
}
