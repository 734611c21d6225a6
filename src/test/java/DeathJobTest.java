import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Job 10: hp below 0 shows 游戏结束; 复活 (unpaid) plays /end.s back to town; 退出 goes to the title. */
public class DeathJobTest {
    @Test
    public void deathFormReviveAndExit() {
        enter();
        toField();
        Actor p = GameCanvas.player;
        p.gold = 90; // set-up: death costs a third
        Form form = dieInField();
        assertEquals("\u6e38\u620f\u7ed3\u675f", form.getTitle());
        assertTrue(p.hp < 0);
        assertEquals(60, p.gold);

        GameHarness.submit(null, "\u590d\u6d3b");
        for (int i = 0; i < 500 && !("/1.s".equals(GameHarness.game.currentMapName) && GameCanvas.scriptState == 5); i++) {
            GameHarness.sleep(20);
        }
        GameHarness.settle();
        assertEquals("/1.s", GameHarness.game.currentMapName);
        assertSame(GameHarness.game, GameHarness.current());
        assertTrue(GameCanvas.player.hp > 0);

        toField();
        dieInField();
        GameHarness.submit(null, "\u9000\u51fa");
        GameHarness.waitFor(101);
        GameHarness.sleep(300);
        assertEquals("the title, not paused", 101, GameCanvas.gameState);
    }

    /** Set-up: 1 hp; then stands by the nearest monster until the end form shows. */
    private static Form dieInField() {
        GameCanvas.player.hp = 1;
        Actor m = nearest();
        for (long end = System.currentTimeMillis() + 40000; !(GameHarness.current() instanceof Form) && System.currentTimeMillis() < end;) {
            waitBy(m);
        }
        assertTrue("the end form", GameHarness.current() instanceof Form);
        return (Form) GameHarness.current();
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

    /** Stands by the monster (walking into it would hold its strikes back). */
    private static void waitBy(Actor m) {
        if (near(m)) {
            GameHarness.sleep(100);
        } else {
            closeIn(m);
        }
    }
}
