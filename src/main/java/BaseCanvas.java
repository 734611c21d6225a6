import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// Base of GameCanvas: a full-screen canvas with the screen size, font, random source and display flags.
public abstract class BaseCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static Random random = new Random();
    public static boolean showEffects = true;
    /**
     * A light-mask pixel of this colour (opaque black) leaves the pixel under it transparent.
     */
    public static int transparentMask = 0xFF000000;

    protected BaseCanvas() {
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }
}
