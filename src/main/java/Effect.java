import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A short animation from one of the six shared effect sheets (/m2.png .. /m7.png), played once at a map point.
public class Effect {
    /** Sheets by type; the canvas fills them with loadImageSet. */
    static Image[][] frames = new Image[6][];
    static int[] frameWidths = {16, 16, 16, 21, 16, 16};
    static int[] frameHeights = {16, 16, 16, 22, 16, 16};
    /** Sheets loaded with rotation hold 4 blocks (0, 90, 180, 270 degrees); /m4.png (type 2) holds one. */
    static final boolean[] ROTATED = {true, true, false, true, true, true};
    /** Ticks each frame stays up. */
    static final int FRAME_TICKS = 2;

    boolean finished;
    boolean hidden;
    byte type;
    /** Centre in map pixels. */
    int x;
    int y;
    int frame;
    int ticks;

    public Effect(byte type, Actor owner, GameCanvas canvas, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /** Frames in one block of this effect's sheet. */
    int blockLength() {
        Image[] sheet = frames[this.type];
        if (sheet == null) {
            return 1;
        }
        return Math.max(1, ROTATED[this.type] ? sheet.length / 4 : sheet.length);
    }

    public void update() {
        this.ticks++;
        this.frame = this.ticks / FRAME_TICKS;
        if (this.frame >= this.blockLength()) {
            this.frame = this.blockLength() - 1;
            this.finished = true;
            this.hidden = true;
        }
    }

    /** The back layer: a shadow under the effect. */
    public void drawBack(Graphics g, int cameraX, int cameraY) {
        int w = frameWidths[this.type];
        int h = frameHeights[this.type];
        g.setColor(0x202020);
        g.fillArc(this.x + cameraX - w / 2, this.y + cameraY + h / 4, w, h / 2, 0, 360);
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        Image[] sheet = frames[this.type];
        if (sheet != null && this.frame < sheet.length) {
            g.drawImage(sheet[this.frame], this.x + cameraX, this.y + cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
