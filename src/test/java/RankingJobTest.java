/*
 * Plays a role's score through a local HTTP ranking server and back: gold and exp are set, the
 * score screen sends them, and a category's top ten is checked. The server is then stopped, so the
 * same request lands on the failure screen and returns.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.Assert;
import org.junit.Test;

/** Score screen (40) -> ranking server (45) -> category menu (44) -> top ten (51); no server -> 46. */
public class RankingJobTest {

    @Test
    public void scoresGoToTheServerAndComeBackAsTopTen() throws Exception {
        HttpServer server = RankingServer.start(0);
        // The game posts to the address in this property; the port is the one the server actually
        // bound.
        System.setProperty("ranking.url", "http://localhost:" + server.getAddress().getPort() + "/rank");
        GameCanvas g = GameHarness.start();
        GameHarness.newRole("123");
        GameCanvas.player.gold = 77;
        GameCanvas.player.exp = 5;

        // player menu, fifth icon: the score screen
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-4, -4, -4, -4, -5);
        GameHarness.waitFor(40);
        Assert.assertArrayEquals(new int[] {5, GameCanvas.player.level, 77}, GameCanvas.scoreValues);

        GameHarness.press(-5);
        GameHarness.waitFor(44);
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(51);
        // Two downs from the first category select index 2, whose list holds this role's 77 first
        // and the filler *** in the empty second place.
        Assert.assertEquals(2, GameCanvas.rankCategory);
        Assert.assertEquals("123", g.playerNames[2][0]);
        Assert.assertEquals("77", g.playerScores[2][0]);
        Assert.assertEquals("***", g.playerNames[2][1]);
        Assert.assertEquals("1", g.rankTexts[2]);

        server.stop(0);
        GameHarness.press(-7);
        GameHarness.waitFor(44);
        GameHarness.press(-7);
        GameHarness.waitFor(16);
        GameHarness.press(-5);
        GameHarness.waitFor(40);
        GameHarness.press(-5);
        GameHarness.waitFor(46);
        GameHarness.press(-7);
        GameHarness.waitFor(40);
    }
}
