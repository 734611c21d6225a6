import javax.microedition.lcdui.Image;
import org.junit.Assert;
import org.junit.Test;

/** Picking a new role and 进入游戏 loads the tables and var.s, runs /start.s and shows the first map with the HUD. */
public class EnterGameJobTest {
    @Test
    public void enterRunsStartScriptAndShowsFirstMapWithHud() {
        GameCanvas game = GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-5);
        GameHarness.waitFor(38);
        GameHarness.press(-5);
        GameHarness.submit("hero", "确定");
        GameHarness.waitFor(38);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(50);
        GameHarness.press(-5);
        // help tips are on in a fresh store: the first map opens with them (39), back closes them
        GameHarness.waitFor(39);
        GameHarness.press(-7);
        GameHarness.settle();

        Assert.assertEquals(35, game.itemNames.length);
        Assert.assertEquals(8, GameCanvas.skillLevels.length);
        Assert.assertTrue(game.findVariable("met") >= 0);
        Assert.assertEquals("/1.s", game.currentMapName);
        Assert.assertEquals(12, game.mapCols);
        Assert.assertEquals(4, GameCanvas.actors.size());
        Assert.assertEquals(80, GameCanvas.player.posX);
        Assert.assertEquals(96, GameCanvas.player.posY);
        Assert.assertEquals(1, GameCanvas.player.direction);

        Image screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        game.paint(screen.getGraphics());
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 1, 21, 4, 1, 2);
        Assert.assertEquals("hp bar", 0xFF0000, rgb[0] & 0xFFFFFF);
        screen.getRGB(rgb, 0, 1, 21, 8, 1, 2);
        Assert.assertEquals("mp bar", 0x0000FF, rgb[0] & 0xFFFFFF);
    }
}
