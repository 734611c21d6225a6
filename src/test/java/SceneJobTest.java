import javax.microedition.lcdui.Form;
import org.junit.Assert;
import org.junit.Test;

/** Job 17: each reached scene is marked in SCENE<name>; the scene menu (43, from the NPC at town tile (9,9)) lists them and travels. */
public class SceneJobTest {
    @Test
    public void reachedScenesAreMarkedListedAndTravelled() throws Exception {
        GameCanvas game = enter("scener");
        byte[] marks = GameHarness.record("SCENEscener");
        Assert.assertEquals(15, marks.length);
        Assert.assertEquals(1, marks[0]);
        Assert.assertEquals(0, marks[1]);

        walk(-2, 192); // the trigger tile (6,12) leads to 伏牛山
        walk(-4, 100);
        GameHarness.settle();
        Assert.assertEquals("/2.s", game.currentMapName);
        Assert.assertEquals(1, GameHarness.record("SCENEscener")[1]);

        // back to town by the trigger tile (1,1); monsters may stand in the way, so retry and strike
        for (int i = 0; i < 10 && "/2.s".equals(game.currentMapName); i++) {
            walk(-1, 16);
            walk(-3, 16);
            if (GameCanvas.gameState == 11 && "/2.s".equals(game.currentMapName)) {
                GameHarness.press(-5, -5);
            }
            GameHarness.settle();
        }
        Assert.assertEquals("/1.s", game.currentMapName);

        walk(-2, 144);
        walk(-4, 999); // into the NPC at (9,9): /n5.s opens the scene menu
        GameHarness.waitFor(43);
        Assert.assertEquals("封魔镇", game.sceneMenu.labels[0]);
        Assert.assertEquals("伏牛山", game.sceneMenu.labels[1]);
        Assert.assertEquals("未到达", game.sceneMenu.labels[2]);
        GameHarness.press(-4, -5);
        GameHarness.settle();
        Assert.assertEquals("/2.s", game.currentMapName);
        Assert.assertEquals(2, game.sceneIndex);
    }

    /** Holds an arrow until x (left/right) or y (up/down) passes target, play is left, or the player stops. */
    private static void walk(int key, int target) {
        Actor p = GameCanvas.player;
        GameHarness.display().keyPressed(key);
        int last = -1;
        for (int i = 0; i < 300 && GameCanvas.gameState == 11; i++) {
            int at = key == -4 || key == -3 ? p.posX : p.posY;
            if ((key == -4 || key == -2) ? at >= target : at <= target) {
                break;
            }
            if (i % 15 == 0) {
                if (at == last) {
                    break;
                }
                last = at;
            }
            GameHarness.sleep(20);
        }
        GameHarness.display().keyReleased(key);
        GameHarness.sleep(100);
    }

    /** A new role from a fresh store, help tips off first (title 游戏设置), into play. */
    private static GameCanvas enter(String name) {
        GameCanvas game = GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(48);
        GameHarness.press(-2, -5, -7);
        GameHarness.waitFor(104);
        GameHarness.press(-1, -1, -5);
        GameHarness.waitFor(38);
        GameHarness.press(-5);
        for (int i = 0; i < 250 && !(GameHarness.current() instanceof Form); i++) {
            GameHarness.sleep(20);
        }
        GameHarness.submit(name, "确定");
        GameHarness.waitFor(38);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(50);
        GameHarness.press(-5);
        GameHarness.settle();
        return game;
    }
}
