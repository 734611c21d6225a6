import javax.microedition.lcdui.Image;
import org.junit.Assert;
import org.junit.Test;

/** Walls stop the walk and the camera follows; an NPC's script runs on contact and on fire; 0 shows the minimap; a trigger tile loads its level. */
public class ExploreJobTest {
    @Test
    public void walkTalkMinimapAndTrigger() {
        GameCanvas game = GameHarness.newRole("walker");
        Actor player = GameCanvas.player;

        // east along row 6 from tile (5,6): the blocked tile (9,6) stops the player, the camera has scrolled
        GameHarness.walk(-4, 999);
        Assert.assertEquals(128, player.posX);
        Assert.assertTrue(game.cameraX < 0);

        // walking into the villager at tile (3,3) runs /n1.s: greeting and four items, then play goes on
        GameHarness.walk(-3, 44);
        GameHarness.walk(-1, 0);
        GameHarness.waitFor(14);
        Assert.assertEquals("欢迎来到封魔镇！", game.pageLines[0]);
        GameHarness.settle();
        GameHarness.sleep(500);
        Assert.assertEquals(11, GameCanvas.gameState);
        Assert.assertArrayEquals(new byte[] {0, 2, 5, 13, -1}, new byte[] {GameCanvas.bagItems[0], GameCanvas.bagItems[1],
                GameCanvas.bagItems[2], GameCanvas.bagItems[3], GameCanvas.bagItems[4]});

        // fire next to him runs the script again: now met=1, so only the warning after 'a'
        GameHarness.press(-5);
        GameHarness.waitFor(14);
        Assert.assertEquals("野外有怪物，小心！", game.pageLines[0]);
        GameHarness.settle();
        Assert.assertEquals(-1, GameCanvas.bagItems[4]);

        // 0: the minimap marks the player's tile in red, two pixels per tile
        GameHarness.press(48);
        Image screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        game.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, BaseCanvas.screenWidth / 2 - game.mapCols + 45 + player.posX / 16 * 2 + 1,
                BaseCanvas.screenHeight / 2 - game.mapRows - 60 + player.posY / 16 * 2 + 1, 1, 1);
        Assert.assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);

        // the trigger tile (6,12) runs /t1.s, which loads the second level
        GameHarness.walk(-2, 192);
        GameHarness.walk(-4, 100);
        GameHarness.settle();
        Assert.assertEquals("/2.s", game.currentMapName);
    }
}
