import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Job 9: monsters spawn, chase and hit; a kill gives exp and a level; key 1 heals for mp; regeneration. */
public class FightJobTest {
    @Test
    public void fightKillLevelHealAndRegenerate() {
        enter();
        toField();
        Actor p = GameCanvas.player;
        Actor m = nearest();
        assertTrue("monsters spawned", GameCanvas.actors.size() >= 6 && m != null);
        for (long end = System.currentTimeMillis() + 40000; p.hp == p.maxHp && System.currentTimeMillis() < end;) {
            waitBy(m);
        }
        assertTrue("a monster hit", p.hp < p.maxHp);
        p.exp = 99; // set-up: one kill short of level 1
        assertEquals(99 + kill(m), p.exp);
        assertEquals(1, p.level);

        p.hp = 60; // set-up: hurt
        GameHarness.press(49); // skill 1 heals 30 (strikes may land too)
        for (int i = 0; i < 50 && p.hp < 80; i++) {
            GameHarness.sleep(20);
        }
        assertEquals(0, p.selectedSkill);
        assertTrue("healed", p.hp >= 80);
        assertTrue("mp spent", p.mp < p.maxMp);

        int energy = p.energy;
        boolean hpRose = false;
        for (int i = 0, hp = p.hp; i < 30; i++, hp = p.hp) {
            GameHarness.sleep(100);
            hpRose |= p.hp > hp;
        }
        assertTrue("hp regenerates", hpRose);
        assertEquals(p.maxMp, p.mp);
        assertTrue("stamina regenerates", p.energy > energy || p.energy == p.maxEnergy);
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

    /** Stands by the monster (walking into it would hold its strikes back). */
    private static void waitBy(Actor m) {
        if (near(m)) {
            GameHarness.sleep(100);
        } else {
            closeIn(m);
        }
    }
}
