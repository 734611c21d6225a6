import javax.microedition.lcdui.Form;
import org.junit.Assert;
import org.junit.Test;

/** Collision and scrolling on the town map (12x14 tiles of 16 px, border walls): walls hold the player, the camera follows and stops exactly at the map edges. */
public class MovementRulesTest {
    @Test
    public void wallsHoldAndCameraStopsAtMapEdges() {
        GameCanvas game = enter("mover");
        Actor p = GameCanvas.player;
        int mapWidth = game.mapCols * game.tileWidth;
        int mapHeight = game.mapRows * game.tileHeight;

        walk(-1, 80); // into row 5, which has no inner wall
        walk(-4, 999);
        Assert.assertEquals("camera at the right edge", BaseCanvas.screenWidth - mapWidth, game.cameraX);
        Assert.assertTrue(p.posX + p.offsetX + p.hitWidth < mapWidth - game.tileWidth);
        walk(-2, 999);
        Assert.assertEquals("camera at the bottom edge", BaseCanvas.screenHeight - mapHeight, game.cameraY);
        Assert.assertTrue(p.posY + p.offsetY + p.hitHeight < mapHeight - game.tileHeight);
        Assert.assertEquals(p.posX + game.cameraX, p.screenX);
        Assert.assertEquals(p.posY + game.cameraY, p.screenY);

        walk(-1, 120); // rows 7-8: clear of the wall at (9,6), the NPC at (9,9) and the trigger in row 12
        walk(-3, -1);
        Assert.assertEquals("camera at the left edge", 0, game.cameraX);
        Assert.assertTrue(p.posX + p.offsetX >= game.tileWidth);
        walk(-1, -1);
        Assert.assertEquals("camera at the top edge", 0, game.cameraY);
        Assert.assertTrue(p.posY + p.offsetY >= game.tileHeight);
        Assert.assertEquals(p.posX + game.cameraX, p.screenX);
        Assert.assertEquals(p.posY + game.cameraY, p.screenY);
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
