import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, reads STST, loads the packs, shows the title prompt; a key opens the title menu. */
public class StartJobTest {
    @Test
    public void startsToTitleMenu() throws Exception {
        GameCanvas game = GameHarness.start();
        assertSame(game, GameHarness.current());
        // first start writes every setting on, and the game holds what it read
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameHarness.record("STST"));
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameCanvas.settings);
        // loading (100) read the common and main packs
        assertNotNull(game.skillIcons);
        assertNotNull(game.panelImages);
        assertEquals(101, GameCanvas.gameState);
        GameHarness.press(53);
        GameHarness.waitFor(104);
        assertEquals("开始游戏", game.titleMenu.labels[0]);
        assertEquals("退出游戏", game.titleMenu.labels[3]);
    }
}
