import java.util.Arrays;
import javax.microedition.lcdui.Form;
import org.junit.Assert;
import org.junit.Test;

/** The field's end trigger (/t3.s, command 2) saves and shows the 排名 form; 排名 pays nothing and resets to the title. */
public class RankingFormJobTest {

    @Test
    public void endTriggerSavesShowsFormAndUnpaidRankingResets() throws Exception {
        GameCanvas g = GameHarness.start();
        GameHarness.newRole("form");
        // town -> field through the trigger tile at the bottom wall (/t1.s)
        GameHarness.hold(-2, 1500);
        long end = System.currentTimeMillis() + 10000;
        while (g.mapCols == 12 && System.currentTimeMillis() < end) {
            GameHarness.hold(-4, 30);
        }
        GameHarness.settle();
        byte[] before = GameHarness.record("ROLEform");

        // monsters block the walk to the far corner: put the player on the trigger tile (14, 14), then press a key
        Actor p = GameCanvas.player;
        p.posX = 14 * 16 + 8 - p.offsetX - p.hitWidth / 2;
        p.posY = 14 * 16 + 8 - p.offsetY - p.hitHeight / 2;
        GameHarness.hold(-2, 100);
        end = System.currentTimeMillis() + 10000;
        while (!(GameHarness.current() instanceof Form) && System.currentTimeMillis() < end) {
            GameHarness.sleep(50);
        }
        Assert.assertSame(g.createForm, GameHarness.current());
        Assert.assertFalse(Arrays.equals(before, GameHarness.record("ROLEform")));

        GameHarness.submit(null, "排名");
        GameHarness.waitFor(101);
        // the host's queued show/hide events have run: still the title, not the interruption screen (52)
        GameHarness.sleep(300);
        Assert.assertEquals(101, GameCanvas.gameState);
        Assert.assertSame(g, GameHarness.current());
    }
}
