import org.junit.Assert;
import org.junit.Test;

/** The shopkeeper's script (G0) opens the gold shop; key 9 opens the SMS shop, which answers unpaid. */
public class ShopJobTest {
    /** The shopkeeper (/n2.s: "G0") stands at (128, 48): step under him and walk into him; waits for the shop (24). */
    static void walkIntoShopkeeper() {
        GameHarness.hold(-1, 300);
        while (GameCanvas.player.posX < 128) {
            GameHarness.hold(-4, 30);
        }
        GameHarness.hold(-1, 600);
        GameHarness.waitFor(24);
    }

    @Test
    public void shopBuysAndSellsForGoldAndSmsShopGivesNothing() {
        GameCanvas g = GameHarness.start();
        GameHarness.newRole("shop");
        walkIntoShopkeeper();
        Assert.assertEquals(0, GameCanvas.gameMode);

        // first slot: item 0 at 10 gold, with no gold
        GameHarness.press(-5, -5);
        Assert.assertEquals(14, GameCanvas.gameState);
        Assert.assertEquals("金钱不足！", GameCanvas.pageLines[0]);
        Assert.assertEquals(-1, GameCanvas.bagItems[0]);
        GameHarness.waitFor(24);

        GameCanvas.player.gold = 25;
        GameHarness.press(-5, -5);
        Assert.assertEquals(0, GameCanvas.bagItems[0]);
        Assert.assertEquals(15, GameCanvas.player.gold);

        // past the shop grid's right edge into the bag, back to its first slot, sell
        GameHarness.press(-4, -4, -4, -3, -5, -5);
        Assert.assertEquals(-1, GameCanvas.bagItems[0]);
        Assert.assertEquals(20, GameCanvas.player.gold);

        GameHarness.press(-7);
        GameHarness.waitFor(11);
        GameHarness.press(57);
        GameHarness.waitFor(24);
        Assert.assertEquals(1, GameCanvas.gameMode);
        GameHarness.press(-5, -5);
        Assert.assertNull(g.actionMenu);
        Assert.assertEquals(-1, GameCanvas.bagItems[0]);
        Assert.assertEquals(20, GameCanvas.player.gold);

        // selling a plain (grade 0) potion there shows its offer
        GameCanvas.bagItems[0] = 0;
        GameHarness.press(-4, -4, -4, -3, -5);
        Assert.assertSame(GameCanvas.sellCancelItems, g.actionMenu.labels);
        Assert.assertEquals("\u5c0f\u8840\u74f6", g.actionMenu.captions[0]);
    }
}
