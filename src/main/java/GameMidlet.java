import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameCanvas (whose constructor starts its own thread) and shows it.
public class GameMidlet extends MIDlet {
    public static Display display;
    public static GameCanvas canvas;
    static GameMidlet midlet;

    protected void startApp() {
        midlet = this;
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    // The phone's interruption (e.g. a minimised emulator window) pauses the game as a hidden canvas does.
    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Back to the title: frees the level and reloads the title images (state 101). The caller
     * shows the canvas again.
     */
    public static void resetGame() {
        canvas.releaseResources();
    }
}
