import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells showing labels and/or icons, with one selected index and vertical scrolling by
 * first visible row. Only the grid held in the static active field draws the selection frame
 * around icons.
 */
public class Menu
{
    public String[] labels;
    public String[] descriptions;
    public Image[] icons;
    public int x;
    public int y;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    int selected;
    int firstRow;
    int rowCount;
    public boolean keysEnabled;
    public boolean drawBackground;
    public String[] captions;
    public boolean clipEnabled;
    int scrollOffset;
    int pixelCounter;
    public int itemCount;
    int animPhase;
    /**
     * The one grid that currently owns the icon selection frame. activate() sets it, and the last
     * grid activated wins.
     */
    static Menu active;
    public byte textAlign;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    int captionColor;
    boolean visible;
    boolean reportsEdges;
    int cellPadding;
    int[] cellX;
    int[] cellY;
    int[] cellW;
    int[] cellH;
    boolean blink;
    boolean autoCenter;
    public byte[] colorIndexes;
    public boolean closable;
    // While true, animateScroll() scrolls the rows by itself; a key in the text dialog stops it.
    public boolean autoScroll;
    // How far scrollOffset may grow: the height of the rows below the last visible one.
    public int maxScroll;

    {
        // -1 means nothing is selected until reset() runs. The icon constructor never calls
        // reset(), so its grids start this way.
        this.selected = -1;
        this.keysEnabled = true;
        this.drawBackground = true;
        this.captions = null;
        this.captionColor = 7500402;
        this.cellPadding = 2;
        this.autoCenter = true;
        this.autoScroll = true;
    }

    public Menu(final String s, final String[] array, final int n, final int n2, final int n3, final int n4, final int cellWidth) {
        this.labels = array;
        int length;
        if (this.labels == null) {
            length = 0;
        }
        else {
            length = this.labels.length;
        }
        this.layout(length, n, n2, n3, n4);
        // This must come after layout(), which always sets cellWidth to 35. It must also come
        // before wrapText, because captions are wrapped to getGridWidth().
        this.cellWidth = cellWidth;
        if (s != null) {
            this.captions = GameCanvas.wrapText(s, this.getGridWidth());
        }
        // activate() may re-center using getGridWidth(), so the width has to be final before this
        // call.
        this.reset();
        this.activate();
    }
    
    /**
     * icons must be non-null because its length is read here. This grid stays invisible and
     * inactive until setVisible or activate is called.
     */
    public Menu(final Image[] icons, final int n, final int n2, final int n3, final int n4) {
        this.icons = icons;
        this.layout(this.icons.length, n, n2, n3, n4);
    }
    
    public void centerHorizontally() {
        this.x = (BaseCanvas.screenWidth - this.getGridWidth()) / 2;
    }
    
    public void centerVertically() {
        this.y = (BaseCanvas.screenHeight - this.getGridHeight()) / 2;
    }
    
    public void setCellRects(final int[] cellX, final int[] cellY, final int[] cellW, final int[] cellH) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellW = cellW;
        this.cellH = cellH;
    }
    
    /**
     * Adds an 8 pixel frame margin. For example, 4 columns of 35 give 35*4+8 = 148.
     */
    public int getGridWidth() {
        return this.cellWidth * this.columns + 8;
    }
    
    /**
     * For example, 3 rows of 18 plus 2 caption lines of 16 plus 16 gives 102.
     */
    public int getGridHeight() {
        int n = 0;
        if (this.captions != null) {
            if (GameCanvas.gameState == 101) {
                n = 26 * this.captions.length;
            }
            else {
                n = 16 * this.captions.length;
            }
        }
        return this.cellHeight * this.visibleRows + n + 16;
    }
    
    /**
     * columns must not be zero, because it divides itemCount. For example, 7 items in 3 columns
     * give 3 rows.
     */
    private void layout(final int itemCount, final int x, final int y, final int visibleRows, final int columns) {
        this.x = x;
        this.y = y;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        if (GameCanvas.gameState == 101) {
            this.cellHeight = 26;
        }
        else {
            this.cellHeight = 18;
        }
        this.itemCount = itemCount;
        // number of rows, rounded up for a partly filled last row
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
    }
    
    public void reset() {
        this.firstRow = 0;
        this.selected = 0;
    }

    /**
     * Width, height and cell places are worked out at paint time, so this only selects the first
     * cell (icon grids start with none).
     */
    public void layout() {
        this.reset();
    }

    /**
     * The size comes from the cells at paint time. The grid keeps the x it was given, so two grids
     * side by side are not both moved to the centre by activate().
     */
    public void measure() {
        this.autoCenter = false;
    }

    public void initGrid() {
        this.reset();
    }

    // The label constructor has already laid out, reset and activated the grid, and paint places
    // the cells from setCellRects(); these have nothing left to do.
    public void arrange() {
    }

    public void init() {
    }

    public void initList() {
    }

    public void initPanel() {
    }

    public void open() {
    }

    public void build() {
    }

    // The caller already sends keys only to the popup while it is open.
    public void setModal(final boolean modal) {
    }
    
    protected final void dispatch(final int n, final int n2) {
        GameMidlet.canvas.onMenuAction(this, n, n2);
    }
    
    public void activate() {
        Menu.active = this;
        this.setVisible(true);
    }
    
    public void setVisible(final boolean visible) {
        if (this.autoCenter) {
            this.centerHorizontally();
        }
        this.visible = visible;
    }
    
    public boolean isActive() {
        return Menu.active == this;
    }
    
    /**
     * Indexes 1 to 4 map to fixed RGB values, and anything else gives white. paint draws no marker
     * for white or non-positive colours.
     */
    public int colorOf(final int n) {
        switch (n) {
            case 1: {
                return 3440418;
            }
            case 2: {
                return 255;
            }
            case 3: {
                return 16776960;
            }
            case 4: {
                return 12453639;
            }
            default: {
                return 16777215;
            }
        }
    }
    
    public void paint(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // scrollOffset may be pushed past a whole row from outside: those rows move into firstRow.
        while (this.scrollOffset >= this.cellHeight && this.firstRow < this.rowCount - this.visibleRows) {
            this.scrollOffset -= this.cellHeight;
            ++this.firstRow;
        }
        this.maxScroll = Math.max(0, (this.rowCount - this.visibleRows - this.firstRow) * this.cellHeight);
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
        // Advances 70 per frame and wraps after 10000. The blink colour uses animPhase % 255 for
        // both red and green.
        this.animPhase += 70;
        if (this.animPhase > 10000) {
            this.animPhase = 0;
        }
        int n = 0;
        int n2;
        if (this.captions == null) {
            n2 = 0;
        }
        else {
            // Caption block height is 16 per line plus 2. Cell positions are pushed down by this
            // amount.
            n2 = this.captions.length * 16 + 2;
        }
        if (this.drawBackground) {
            int n3 = 8;
            // The frame is drawn slightly shorter when there are no rows, no columns or no labels.
            if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
                n3 = 6;
            }
            if (GameCanvas.gameState != 104 && GameCanvas.gameState != 101) {
                GameMidlet.canvas.drawPanel(graphics, this.x - 1, this.y - 1, this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + n3 + n2 + 8, false);
            }
            else {
                final int width = GameMidlet.canvas.arrowImage.getWidth();
                for (int i = 0; i < 4; ++i) {
                    graphics.drawImage(GameMidlet.canvas.arrowImage, (BaseCanvas.screenWidth - width) / 2, (BaseCanvas.screenHeight - 104) / 2 + 26 * i + 47, 20);
                }
            }
        }
        if (this.captions != null) {
            // Each caption is drawn twice: first in black one pixel lower as a shadow, then in
            // captionColor on top. The order matters.
            for (int length = this.captions.length, j = 0; j < length; ++j) {
                graphics.setColor(0);
                graphics.drawString(this.captions[j], this.x + 8, this.y + j * 16 + 5, 0x10 | 0x4);
                graphics.setColor(this.captionColor);
                graphics.drawString(this.captions[j], this.x + 8, this.y + j * 16 + 4, 0x10 | 0x4);
            }
        }
        if (this.clipEnabled) {
            // Clipping is inset 3 pixels from the grid bounds, so scrolled cells do not draw over
            // the frame.
            graphics.setClip(this.x + 3, this.y + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
        }
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int length2;
        int l;
        int i2;
        int n7;
        int n8;
        int n9;
        int n10;
        int n11;
        int n12;
        int j2;
        int n13;
        // Only visible rows are walked. On a partly filled last row n9 can exceed the item count,
        // which is why icon and label access is bounded.
        for (length2 = this.firstRow + this.visibleRows, l = this.firstRow; l < length2; ++l) {
            for (i2 = 0; i2 < this.columns; ++i2) {
                n7 = this.x + this.cellWidth * i2 + n6;
                n8 = this.y + this.cellHeight * (l - this.firstRow) + n4;
                n9 = l * this.columns + i2;
                n10 = -1;
                if (this.icons != null && n9 < this.icons.length) {
                    if (this.colorIndexes != null) {
                        n10 = this.colorOf(this.colorIndexes[n9]);
                    }
                    // Without explicit rectangles, cells are placed from the grid geometry. With
                    // them, cellX/cellY/cellW/cellH are indexed by row l, so each array needs at
                    // least firstRow+visibleRows entries.
                    if (this.cellX == null) {
                        graphics.setColor(3473408);
                        graphics.fillRect(n7 + n6 + 7, n8 + n2 - this.scrollOffset + 8, this.cellWidth - this.cellPadding, this.cellHeight - this.cellPadding);
                        if (this.icons[n9] != null) {
                            GameMidlet.canvas.drawImage(graphics, this.icons[n9], n7 + n6 + (this.cellWidth - this.icons[n9].getWidth() - 1) / 2 + 7, n8 + n2 - this.scrollOffset + (this.cellHeight - this.icons[n9].getHeight() - 1) / 2 + 8);
                            graphics.setColor(n10);
                            if (n10 > 0 && n10 != 16777215) {
                                graphics.fillRect(n7 + n6 + 8 + (this.cellWidth - this.icons[n9].getWidth() - 1) / 2, n8 + n2 - this.scrollOffset + 10 + (this.cellHeight - this.icons[n9].getHeight() - 1) / 2, 3, 3);
                            }
                        }
                        if (this.selected == n9 && Menu.active == this) {
                            if (this.blink) {
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(n7 + n6 + 6, n8 + n2 - this.scrollOffset + 7, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    }
                    else {
                        if (this.icons[n9] != null) {
                            GameMidlet.canvas.drawImage(graphics, this.icons[n9], this.cellX[l] + (this.cellW[l] - this.icons[n9].getWidth() - 1) / 2 + 1, this.cellY[l] + (this.cellH[l] - this.icons[n9].getHeight()) / 2 + 1);
                            graphics.setColor(n10);
                            if (n10 > 0 && n10 != 16777215) {
                                graphics.fillRect(this.cellX[l] + (this.cellW[l] - this.icons[n9].getWidth() - 1) / 2 + 4, this.cellY[l] + (this.cellH[l] - this.icons[n9].getHeight()) / 2 + 6, 3, 3);
                            }
                        }
                        if (this.selected == n9 && Menu.active == this) {
                            if (this.blink) {
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                                graphics.drawRoundRect(this.cellX[l] - 1, this.cellY[l], this.cellW[l] + 2, this.cellH[l] + 2, 3, 3);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(this.cellX[l], this.cellY[l] + 1, this.cellW[l], this.cellH[l], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    n11 = 0;
                    graphics.setColor(16777215);
                    if (this.textAlign == ALIGN_CENTER && n9 < this.labels.length) {
                        // Centering uses the free width of the whole row, not the cell, minus 5.
                        n11 = (this.cellWidth * this.columns - BaseCanvas.font.stringWidth(this.labels[n9])) / 2 - 5;
                    }
                    if (n9 < this.labels.length) {
                        if (GameCanvas.gameState == 104) {
                            graphics.drawString(this.labels[n9], n7 + n6 + n11 + 8, n8 + n2 - this.scrollOffset + 6, 0x4 | 0x10);
                        }
                        else {
                            graphics.drawString(this.labels[n9], n7 + n6 + n11 + 8, n8 + n2 - this.scrollOffset + 10, 0x4 | 0x10);
                        }
                    }
                    // The selected label is drawn again in yellow, one pixel higher, over the
                    // plain white copy.
                    if (this.selected == n9) {
                        if (this.textAlign == ALIGN_CENTER && n9 < this.labels.length) {
                            n11 = (this.cellWidth * this.columns - BaseCanvas.font.stringWidth(this.labels[n9])) / 2 - 5;
                        }
                        if (n9 < this.labels.length) {
                            if (GameCanvas.gameState == 104) {
                                GameMidlet.canvas.drawOutlinedText(graphics, this.labels[n9], n7 + n6 + n11 + 8, n8 + n2 - this.scrollOffset + 5, 0, 16776960);
                            }
                            else {
                                GameMidlet.canvas.drawOutlinedText(graphics, this.labels[n9], n7 + n6 + n11 + 8, n8 + n2 - this.scrollOffset + 9, 0, 16776960);
                            }
                        }
                    }
                }
                // The description of the selected item is drawn 16 pixels above its cell.
                // An index with no entry in descriptions shows none.
                if (this.selected != l * this.columns + i2 || this.descriptions == null || this.selected >= this.descriptions.length) {
                    continue;
                }
                j2 = 0;
                n13 = 16777215;
                GameMidlet.canvas.drawOutlinedText(graphics, this.descriptions[l * this.columns + i2], n7, n8 + n2 - 16, j2, n13);
            }
        }
        // Always restores full-screen clipping, so later drawing is not cut to this grid.
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
    
    /**
     * Returns -1 when there are no items or the selection is past the end. Moving right can reach
     * rowCount*columns-1. For example, with 7 items in 3 columns, indexes 7 and 8 report -1.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    public void handleKey(final int n) {
        if (this.keysEnabled) {
            // The fire check runs before any movement, so dispatch reports the index as it was
            // before this key.
            if (GameMidlet.canvas.isSelectKey(n) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
                this.dispatch(0, this.getSelectedIndex());
            }
            switch (n) {
                case -4:
                case 54: {
                    // Horizontal movement needs more than one column.
                    if (this.columns > 1) {
                        if (this.selected < this.rowCount * this.columns - 1) {
                            ++this.selected;
                            // With reportsEdges, stepping across a row edge is undone and reported
                            // through dispatch(-2) instead. Without it, passing the last cell
                            // returns to item 0 and the top row.
                            if (this.reportsEdges && this.selected % this.columns == 0) {
                                --this.selected;
                                this.dispatch(-2, 0);
                            }
                            break;
                        }
                        if (!this.reportsEdges) {
                            this.selected = 0;
                            this.firstRow = 0;
                            break;
                        }
                        this.dispatch(-2, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -3:
                case 52: {
                    if (this.columns > 1) {
                        // At item 0 with reportsEdges, only dispatch(-1) happens and the selection
                        // stays.
                        if (this.selected == 0 && this.reportsEdges) {
                            this.dispatch(-1, 0);
                        }
                        if (this.selected >= 1) {
                            --this.selected;
                            if (this.reportsEdges && this.selected % this.columns == this.columns - 1) {
                                ++this.selected;
                                this.dispatch(-1, 0);
                            }
                            break;
                        }
                        if (!this.reportsEdges) {
                            // Without reportsEdges, moving left from item 0 jumps to the last item
                            // and scrolls to the last page.
                            this.selected = this.itemCount - 1;
                            this.firstRow = Math.max(0, this.rowCount - this.visibleRows);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -2:
                case 56: {
                    if (this.rowCount > 1) {
                        // Scrolling down keeps the selection near the middle. firstRow advances
                        // when rows remain below and the selection sits at or below half of
                        // visibleRows. For example, with 4 visible rows that happens from relative
                        // row 2 on.
                        if (this.rowCount - this.firstRow > this.visibleRows && this.selected / this.columns - this.firstRow >= this.visibleRows / 2) {
                            ++this.firstRow;
                        }
                        if (this.selected < (this.rowCount - 1) * this.columns) {
                            this.selected += this.columns;
                            break;
                        }
                        if (!this.reportsEdges) {
                            this.selected = 0;
                            this.firstRow = 0;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -1:
                case 50: {
                    if (this.rowCount > 1) {
                        // This mirrors the down case: scroll up while the selection is at or above
                        // the middle and rows remain above.
                        if (this.firstRow > 0 && this.selected / this.columns - this.firstRow <= this.visibleRows / 2) {
                            --this.firstRow;
                        }
                        if (this.selected >= this.columns) {
                            this.selected -= this.columns;
                            break;
                        }
                        if (!this.reportsEdges) {
                            this.selected = this.itemCount - 1;
                            if (this.visibleRows > this.rowCount) {
                                this.firstRow = 0;
                                break;
                            }
                            this.firstRow = this.rowCount - this.visibleRows;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * When clipping or autoScroll is on, content shifts up 3 pixels per call until the last page is
     * shown. After a full cellHeight the offset resets and firstRow advances by one. For example,
     * with cellHeight 18 that takes 6 calls per row.
     */
    public void animateScroll() {
        if ((this.clipEnabled || this.autoScroll) && this.firstRow < this.rowCount - this.visibleRows) {
            this.scrollOffset += 3;
            System.out.println(this.scrollOffset);
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.firstRow;
                this.pixelCounter = 0;
            }
        }
    }
}
