import java.net.InetAddress;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import org.junit.Assert;
import org.junit.Test;

/** The ranking text parser (onStateEvent(1)), fed through the game's client by a server that answers a fixed text. */
public class RankingRulesTest {
    static String answer;

    static void ask(String text, int state) {
        answer = text;
        GameCanvas.rankingClient.prepare();
        GameHarness.waitFor(state);
    }

    @Test
    public void answerFillsThreeTopTensAndRanksOrFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rank", e -> {
            byte[] body = answer.getBytes("UTF-8");
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        System.setProperty("ranking.url", "http://localhost:" + server.getAddress().getPort() + "/rank");
        GameCanvas g = GameHarness.start();
        GameHarness.newRole("777");

        // twelve entries (only ten kept), a "null" name and a short list, an empty list, then the ranks
        ask("OK;12,1,90,2,80,3,70,4,60,5,50,6,40,7,30,8,20,9,10,10,5,11,4,12,3;2,null,9,7,8;0;5,12,3\n", 44);
        Assert.assertEquals("1", g.playerNames[0][0]);
        Assert.assertEquals("90", g.playerScores[0][0]);
        Assert.assertEquals("10", g.playerNames[0][9]);
        Assert.assertEquals("5", g.playerScores[0][9]);
        Assert.assertEquals("***", g.playerNames[1][0]);
        Assert.assertEquals("9", g.playerScores[1][0]);
        Assert.assertEquals("7", g.playerNames[1][1]);
        Assert.assertEquals("***", g.playerNames[1][2]);
        Assert.assertEquals("0", g.playerScores[1][2]);
        Assert.assertEquals("***", g.playerNames[2][0]);
        Assert.assertEquals("0", g.playerScores[2][9]);
        Assert.assertArrayEquals(new String[] {"5", "12", "3"}, g.rankTexts);

        // a shorter answer clears the places the longer one filled
        ask("OK;1,4,6;0;0;1,0,0", 44);
        Assert.assertEquals("4", g.playerNames[0][0]);
        Assert.assertEquals("***", g.playerNames[0][1]);
        Assert.assertEquals("0", g.playerScores[0][9]);

        // malformed: a count that is no number, then a missing section
        ask("OK;x,1,1;0;0;1,1,1", 46);
        ask("OK;0;0", 46);
        server.stop(0);
    }
}
