import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;

/** The player's hp below 0 shows 游戏结束; 复活 (unpaid) plays /end.s back to town; 退出 goes to the title. */
public class DeathJobTest {
    @Test
    public void deathFormReviveAndExit() {
        GameHarness.newRole("hero");
        GameHarness.toField();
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

        GameHarness.toField();
        dieInField();
        GameHarness.submit(null, "\u9000\u51fa");
        GameHarness.waitFor(101);
        GameHarness.sleep(300);
        assertEquals("the title, not paused", 101, GameCanvas.gameState);
    }

    /** Set-up: 1 hp; then stands by the nearest monster until the end form shows. */
    private static Form dieInField() {
        GameCanvas.player.hp = 1;
        Actor m = GameHarness.nearest();
        for (long end = System.currentTimeMillis() + 40000; !(GameHarness.current() instanceof Form) && System.currentTimeMillis() < end;) {
            GameHarness.waitBy(m);
        }
        assertTrue("the end form", GameHarness.current() instanceof Form);
        return (Form) GameHarness.current();
    }
}
