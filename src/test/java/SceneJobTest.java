import org.junit.Assert;
import org.junit.Test;

/** Each reached scene is marked in SCENE<name>; the scene menu (43, from the NPC at town tile (9,9)) lists them and travels. */
public class SceneJobTest {
    @Test
    public void reachedScenesAreMarkedListedAndTravelled() throws Exception {
        GameCanvas game = GameHarness.newRole("scener");
        byte[] marks = GameHarness.record("SCENEscener");
        Assert.assertEquals(15, marks.length);
        Assert.assertEquals(1, marks[0]);
        Assert.assertEquals(0, marks[1]);

        GameHarness.walk(-2, 192); // the trigger tile (6,12) leads to 伏牛山
        GameHarness.walk(-4, 100);
        GameHarness.settle();
        Assert.assertEquals("/2.s", game.currentMapName);
        Assert.assertEquals(1, GameHarness.record("SCENEscener")[1]);

        // back to town by the trigger tile (1,1); monsters may stand in the way, so retry and strike
        for (int i = 0; i < 10 && "/2.s".equals(game.currentMapName); i++) {
            GameHarness.walk(-1, 16);
            GameHarness.walk(-3, 16);
            if (GameCanvas.gameState == 11 && "/2.s".equals(game.currentMapName)) {
                GameHarness.press(-5, -5);
            }
            GameHarness.settle();
        }
        Assert.assertEquals("/1.s", game.currentMapName);

        GameHarness.walk(-2, 144);
        GameHarness.walk(-4, 999); // into the NPC at (9,9): /n5.s opens the scene menu
        GameHarness.waitFor(43);
        Assert.assertEquals("封魔镇", game.sceneMenu.labels[0]);
        Assert.assertEquals("伏牛山", game.sceneMenu.labels[1]);
        Assert.assertEquals("未到达", game.sceneMenu.labels[2]);
        // up from the top row goes to the last scene, on the last page; fire on the empty cell
        // after it chooses nothing
        int s = game.getVariable("s");
        GameHarness.press(-1);
        Assert.assertEquals(14, game.sceneMenu.getSelectedIndex());
        Assert.assertEquals(2, game.sceneMenu.firstRow);
        GameHarness.press(-4, -5);
        Assert.assertEquals(43, GameCanvas.gameState);
        Assert.assertEquals(s, game.getVariable("s"));
        GameHarness.press(-2, -4, -5);
        GameHarness.settle();
        Assert.assertEquals("/2.s", game.currentMapName);
        Assert.assertEquals(2, game.sceneIndex);
    }
}
