import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Left soft key in play opens the pause menu: back to play, help, settings, save and exit to the title. */
public class PauseJobTest {
    @Test
    public void pauseMenuInPlay() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.newRole("停");
        GameHarness.press(-6);
        GameHarness.waitFor(18);
        assertArrayEquals(GameCanvas.pauseMenuItems, game.pauseMenu.labels);
        GameHarness.press(-5);
        GameHarness.waitFor(11);
        // 游戏帮助 and 游戏设置 each come back to the pause menu
        GameHarness.press(-6, -2, -5);
        GameHarness.waitFor(39);
        GameHarness.press(-7);
        GameHarness.waitFor(18);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(49);
        GameHarness.press(-7);
        GameHarness.waitFor(18);
        // 保存退出 saves the role, frees the level and shows the title
        GameCanvas.player.gold = 4321;
        GameHarness.press(-2, -5);
        GameHarness.waitFor(101);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.record("ROLE停")));
        in.skipBytes(in.readShort() * 4 + 10);
        assertEquals(4321, in.readInt());
        assertNull(game.mapData);
        assertNull(game.pauseMenu);
    }
}
