import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** 退出游戏 ends the MIDlet. */
public class ExitJobTest {
    @Test
    public void exitEndsMidlet() throws Exception {
        GameHarness.start();
        GameHarness.press(-5);
        GameHarness.waitFor(104);
        GameHarness.press(-2, -2, -2, -5);
        // MIDlet.notifyDestroyed marks the MIDlet destroyed for the emulator
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (!destroyed.getBoolean(GameMidlet.midlet) && System.currentTimeMillis() < end) {
            GameHarness.sleep(20);
        }
        assertTrue(destroyed.getBoolean(GameMidlet.midlet));
        // the emulator has moved on from the game's screen to its launcher
        assertNotSame(GameMidlet.canvas, GameHarness.current());
    }
}
