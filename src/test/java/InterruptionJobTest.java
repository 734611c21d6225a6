import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** When another screen hides the game, or the phone pauses it, the title goes to 52 and play to the pause menu; the right soft key goes back. */
public class InterruptionJobTest {
    @Test
    public void hideAndReturn() throws Exception {
        GameCanvas game = GameHarness.start();
        interrupt(game);
        GameHarness.waitFor(52);
        GameHarness.press(-7);
        GameHarness.waitFor(101);
        GameHarness.newRole("断");
        interrupt(game);
        GameHarness.waitFor(18);
        GameHarness.press(-7);
        GameHarness.waitFor(11);
        // The host pauses the MIDlet (a minimised window): the pause menu is there before it resumes.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(18, GameCanvas.gameState);
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.sleep(200);
        GameHarness.press(-7);
        GameHarness.waitFor(11);
    }

    /** Shows another screen (the host calls hideNotify), then the game again. */
    private static void interrupt(GameCanvas game) {
        GameMidlet.display.setCurrent(new Form("来电"));
        GameHarness.sleep(200);
        GameMidlet.display.setCurrent(game);
        GameHarness.waitForCanvas();
    }
}
