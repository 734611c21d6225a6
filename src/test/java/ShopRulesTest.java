import org.junit.Assert;
import org.junit.Test;

/** The gold shop's arithmetic: price from the item table, sell at half the graded price. */
public class ShopRulesTest {

    @Test
    public void buyCostsThePriceAndSellGivesHalfTheGradedPrice() {
        GameHarness.start();
        GameHarness.newRole("rules");
        ShopJobTest.walkIntoShopkeeper();

        // slot 7 of the gold shop: item 7, price 30 (arm1.g column 2)
        GameHarness.press(-2, -2, -4);
        GameCanvas.player.gold = 29;
        GameHarness.press(-5, -5);
        Assert.assertEquals(14, GameCanvas.gameState);
        Assert.assertEquals(-1, GameCanvas.bagItems[0]);
        Assert.assertEquals(29, GameCanvas.player.gold);
        GameHarness.waitFor(24);

        GameCanvas.player.gold = 30;
        GameHarness.press(-5, -5);
        Assert.assertEquals(7, GameCanvas.bagItems[0]);
        Assert.assertEquals(0, GameCanvas.player.gold);

        // a grade-3 copy is worth 30 * 130 / 100 = 39; selling gives half
        GameCanvas.bagGrades[0] = 3;
        GameHarness.press(-4, -4, -3, -5, -5);
        Assert.assertEquals(-1, GameCanvas.bagItems[0]);
        Assert.assertEquals(19, GameCanvas.player.gold);

        // a full bag takes no gold
        for (int i = 0; i < GameCanvas.bagItems.length; i++) {
            GameCanvas.bagItems[i] = 0;
        }
        GameCanvas.player.gold = 100;
        GameHarness.press(-3, -5);
        Assert.assertSame(GameCanvas.buyCancelItems, GameMidlet.canvas.actionMenu.labels);
        GameHarness.press(-5);
        Assert.assertEquals(100, GameCanvas.player.gold);
    }
}
