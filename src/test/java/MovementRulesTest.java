import org.junit.Assert;
import org.junit.Test;

/** Collision and scrolling on the town map (12x14 tiles of 16 px, border walls): walls hold the player, the camera follows and stops exactly at the map edges. */
public class MovementRulesTest {
    @Test
    public void wallsHoldAndCameraStopsAtMapEdges() {
        GameCanvas game = GameHarness.newRole("mover");
        Actor p = GameCanvas.player;
        int mapWidth = game.mapCols * game.tileWidth;
        int mapHeight = game.mapRows * game.tileHeight;

        GameHarness.walk(-1, 80); // into row 5, which has no inner wall
        GameHarness.walk(-4, 999);
        Assert.assertEquals("camera at the right edge", BaseCanvas.screenWidth - mapWidth, game.cameraX);
        Assert.assertTrue(p.posX + p.offsetX + p.hitWidth < mapWidth - game.tileWidth);
        GameHarness.walk(-2, 999);
        Assert.assertEquals("camera at the bottom edge", BaseCanvas.screenHeight - mapHeight, game.cameraY);
        Assert.assertTrue(p.posY + p.offsetY + p.hitHeight < mapHeight - game.tileHeight);
        Assert.assertEquals(p.posX + game.cameraX, p.screenX);
        Assert.assertEquals(p.posY + game.cameraY, p.screenY);

        GameHarness.walk(-1, 120); // rows 7-8: clear of the wall at (9,6), the NPC at (9,9) and the trigger in row 12
        GameHarness.walk(-3, -1);
        Assert.assertEquals("camera at the left edge", 0, game.cameraX);
        Assert.assertTrue(p.posX + p.offsetX >= game.tileWidth);
        GameHarness.walk(-1, -1);
        Assert.assertEquals("camera at the top edge", 0, game.cameraY);
        Assert.assertTrue(p.posY + p.offsetY >= game.tileHeight);
        Assert.assertEquals(p.posX + game.cameraX, p.screenX);
        Assert.assertEquals(p.posY + game.cameraY, p.screenY);
    }
}
