import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// The ranking client: sends the player's name and scores over HTTP and hands the ranking text to GameCanvas.onStateEvent.
public class StatsPanel implements Runnable {
    /**
     * Set by onStateEvent when the fetch starts; a later 3/101 event then means failure.
     */
    public static boolean started;
    public byte[] data;

    /**
     * Starts a ranking request: 0 shows "connecting" (45), 101 makes the canvas call fetch().
     */
    public void prepare() {
        started = false;
        this.data = null;
        GameMidlet.canvas.onStateEvent(0, 0);
        GameMidlet.canvas.onStateEvent(101, 0);
    }

    public void fetch() {
        new Thread(this).start();
    }

    /**
     * The request, on its own thread: 1 when the ranking text is in data, 3 on any failure.
     */
    public void run() {
        HttpConnection conn = null;
        InputStream in = null;
        byte[] answer = null;
        try {
            GameCanvas canvas = GameMidlet.canvas;
            String url = getUrl() + "?name=" + encode(canvas.playerName) + "&exp=" + GameCanvas.scoreValues[0]
                    + "&level=" + GameCanvas.scoreValues[1] + "&gold=" + GameCanvas.scoreValues[2];
            conn = (HttpConnection) Connector.open(url);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            answer = out.toByteArray();
        } catch (Throwable e) {
            System.out.println("ranking: " + e);
        }
        try {
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (IOException e) {
        }
        this.data = answer;
        // Reported on the event thread, after the key that asked for it has been handled.
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                if (StatsPanel.this.data != null) {
                    try {
                        GameMidlet.canvas.onStateEvent(1, 0);
                        return;
                    } catch (RuntimeException e) {
                        System.out.println("ranking: bad answer " + e);
                    }
                }
                GameMidlet.canvas.onStateEvent(3, 0);
            }
        });
    }

    /**
     * System property ranking.url, else the MIDlet property of that name, else a local server.
     */
    static String getUrl() {
        String url = System.getProperty("ranking.url");
        if (url == null && GameMidlet.midlet != null) {
            url = GameMidlet.midlet.getAppProperty("ranking.url");
        }
        return url == null ? "http://localhost:8765/rank" : url;
    }

    static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = (s == null ? "" : s).getBytes("UTF-8");
        } catch (IOException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
