import static org.junit.Assert.*;

import org.junit.Test;

/** 帮助信息 opens the help panel; help, keys and about open and close; the text scrolls. */
public class HelpJobTest {
    @Test
    public void helpPanelFromTitle() {
        GameCanvas game = GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-2, -5);
        GameHarness.waitFor(41);
        // 游戏帮助: a text dialog that scrolls down and back up
        GameHarness.press(-5);
        GameHarness.waitFor(102);
        GameHarness.press(-2);
        GameHarness.sleep(200);
        int top = game.dialogMenu.scrollOffset;
        assertEquals(top + 3, scroll(game, -2, top));
        assertEquals(top, scroll(game, -1, top + 3));
        GameHarness.press(-7);
        GameHarness.waitFor(41);
        // 按键操作: the key list, back to the panel
        GameHarness.press(-2, -5);
        GameHarness.waitFor(39);
        GameHarness.press(-7);
        GameHarness.waitFor(41);
        // 游戏关于
        GameHarness.press(-2, -5);
        GameHarness.waitFor(102);
        assertNotNull(game.dialogMenu);
        GameHarness.press(-7);
        GameHarness.waitFor(41);
        GameHarness.press(-7);
        GameHarness.waitFor(104);
    }

    /** Presses the key and returns the dialog's offset once it leaves 'from' (keys arrive on the host's event thread). */
    private static int scroll(GameCanvas game, int key, int from) {
        GameHarness.press(key);
        for (int i = 0; i < 50 && game.dialogMenu.scrollOffset == from; i++) {
            GameHarness.sleep(20);
        }
        return game.dialogMenu.scrollOffset;
    }
}
