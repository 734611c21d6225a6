import static org.junit.Assert.*;

import org.junit.Test;

/**
 * 光影效果 and 帮助提示 toggle in the title (48) and in-game (49) settings; each change is in
 * STST (four bytes, [0] light, [1] tips) at once and is what the game reads at its next start.
 */
public class SettingsJobTest {
    @Test
    public void settingsToggleAndHold() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(48);
        assertEquals("光影效果开", game.settingsMenu.labels[0]);
        assertEquals("帮助提示开", game.settingsMenu.labels[1]);
        GameHarness.press(-5, -2, -5);
        GameHarness.press(-7);
        GameHarness.waitFor(104);
        assertArrayEquals(new byte[] {0, 0, 1, 1}, GameHarness.record("STST"));
        assertFalse(BaseCanvas.showEffects);
        // tips off: play opens on the map, not on the key help (39)
        GameHarness.press(-7);
        GameHarness.newRole("设");
        GameHarness.press(-6);
        GameHarness.waitFor(18);
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(49);
        assertEquals("光影效果关", game.settingsMenu.labels[0]);
        assertEquals("帮助提示关", game.settingsMenu.labels[1]);
        GameHarness.press(-5, -7);
        GameHarness.waitFor(18);
        assertArrayEquals(new byte[] {1, 0, 1, 1}, GameHarness.record("STST"));
        assertTrue(BaseCanvas.showEffects);
        // a restart: the game's constructor reads STST again
        GameCanvas.settings = new byte[4];
        BaseCanvas.showEffects = false;
        new GameCanvas();
        assertArrayEquals(new byte[] {1, 0, 1, 1}, GameCanvas.settings);
        assertTrue(BaseCanvas.showEffects);
    }
}
