/*
 * Shows a grid of selectable cells, either text labels or icon images, with a window of
 * visibleRows rows that can scroll over a longer list, plus optional wrapped caption lines above
 * it. The label constructor lays out the grid, selects the first cell and makes it the active,
 * visible menu; the icon constructor only lays out, so that grid paints nothing until activate()
 * or setVisible(true) is called. Each frame paint() first folds any whole rows of scrollOffset
 * into firstRow and clamps the offset, then draws the background, captions, cells, highlight and
 * description. handleKey() moves selected and firstRow and reports choices and edge hits to the
 * canvas through dispatch(). The static active field decides which of several menus draws its
 * selection highlight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    /**
     * Index of the highlighted cell, counted row by row across all rows; -1 until reset() runs, so
     * no cell matches it and nothing is highlighted.
     */
    int selected;
    /**
     * First row shown at the top of the window; paint and handleKey keep it between 0 and rowCount
     * - visibleRows where rows overflow.
     */
    int firstRow;
    /**
     * Rows needed for itemCount items, with a partly filled last row counted as a full row.
     */
    int rowCount;
    public boolean keysEnabled;
    public boolean drawBackground;
    public String[] captions;
    public boolean clipEnabled;
    /**
     * Pixels the cell content is shifted up inside the window, below one cellHeight once paint has
     * normalised it.
     */
    int scrollOffset;
    int pixelCounter;
    public int itemCount;
    /**
     * Grows by 70 per paint and wraps to 0 past 10000; its value mod 255 pulses the blinking
     * highlight colour.
     */
    int animPhase;
    /**
     * Only the menu stored here draws its selection highlight; activate() replaces it, so one menu
     * holds it at a time.
     */
    static Menu active;
    public byte textAlign;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    int captionColor;
    boolean visible;
    /**
     * When set, moving the selection past a row edge is reported through dispatch(-1) or
     * dispatch(-2) instead of wrapping.
     */
    boolean reportsEdges;
    /**
     * Subtracted from the cell size for the filled cell background, leaving a gap between
     * neighbouring cells.
     */
    int cellPadding;
    /**
     * Optional per-row cell rectangles from setCellRects(); when null, cells are placed from x, y
     * and the cell size.
     */
    int[] cellX;
    int[] cellY;
    int[] cellW;
    int[] cellH;
    /**
     * When set, the selection outline pulses with animPhase instead of using one fixed colour.
     */
    boolean blink;
    /**
     * While true, every setVisible() call moves the grid to the horizontal centre of the screen.
     */
    boolean autoCenter;
    /**
     * Per-item colour codes for the small marker on icon cells, turned into colours by colorOf().
     */
    public byte[] colorIndexes;
    public boolean closable;
    // While true, animateScroll() scrolls the rows by itself; a key in the text dialog stops it.
    public boolean autoScroll;
    // How far scrollOffset may grow: the height of the rows below the last visible one.
    public int maxScroll;

    {
        // Starts at -1 so a grid built by the icon constructor, which never calls reset(), begins
        // with no cell highlighted.
        this.selected = -1;
        this.keysEnabled = true;
        this.drawBackground = true;
        this.captions = null;
        this.captionColor = 7500402;
        this.cellPadding = 2;
        this.autoCenter = true;
        this.autoScroll = true;
    }

    public Menu(final String caption, final String[] labels, final int x, final int y, final int visibleRows, final int columns, final int cellWidth) {
        this.labels = labels;
        int length;
        if (this.labels == null) {
            length = 0;
        }
        else {
            length = this.labels.length;
        }
        // layout() also sets cellWidth to 35, so the caller's width has to be assigned after it.
        this.layout(length, x, y, visibleRows, columns);
        this.cellWidth = cellWidth;
        // The caption is wrapped to getGridWidth(), which depends on cellWidth, so this must come
        // after the assignment above.
        if (caption != null) {
            this.captions = GameCanvas.wrapText(caption, this.getGridWidth());
        }
        this.reset();
        this.activate();
    }
    
    public Menu(final Image[] icons, final int x, final int y, final int visibleRows, final int columns) {
        this.icons = icons;
        this.layout(this.icons.length, x, y, visibleRows, columns);
    }
    
    /**
     * For example, with a 240 pixel screen and a grid width of 113 (three 35 pixel columns plus
     * 8), x becomes 63.
     */
    public void centerHorizontally() {
        this.x = (BaseCanvas.screenWidth - this.getGridWidth()) / 2;
    }
    
    public void centerVertically() {
        this.y = (BaseCanvas.screenHeight - this.getGridHeight()) / 2;
    }
    
    /**
     * The arrays are kept as references, not copied, so later changes to them show on the next
     * paint.
     */
    public void setCellRects(final int[] cellX, final int[] cellY, final int[] cellW, final int[] cellH) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellW = cellW;
        this.cellH = cellH;
    }
    
    /**
     * The 8 extra pixels leave room for the frame; for example 3 columns of 35 pixels give 113.
     */
    public int getGridWidth() {
        return this.cellWidth * this.columns + 8;
    }
    
    /**
     * Caption lines count 26 pixels each in the title prompt state and 16 elsewhere; for example 2
     * caption lines and 4 rows of 18 pixels give 72 + 32 + 16 = 120.
     */
    public int getGridHeight() {
        int captionHeight = 0;
        if (this.captions != null) {
            if (GameCanvas.gameState == GameCanvas.STATE_TITLE_PROMPT) {
                captionHeight = 26 * this.captions.length;
            }
            else {
                captionHeight = 16 * this.captions.length;
            }
        }
        return this.cellHeight * this.visibleRows + captionHeight + 16;
    }
    
    /**
     * Sets the cell height from the current game state, so the state must already be set when a
     * menu is built.
     */
    private void layout(final int itemCount, final int x, final int y, final int visibleRows, final int columns) {
        this.x = x;
        this.y = y;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        if (GameCanvas.gameState == GameCanvas.STATE_TITLE_PROMPT) {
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
    
    /**
     * handleKey sends event 0 with the chosen index, and -1 or -2 with index 0 when the selection
     * hits a left or right row edge under reportsEdges.
     */
    protected final void dispatch(final int event, final int index) {
        GameMidlet.canvas.onMenuAction(this, event, index);
    }
    
    /**
     * An earlier active menu stays visible but stops drawing its highlight.
     */
    public void activate() {
        Menu.active = this;
        this.setVisible(true);
    }
    
    /**
     * Centring runs on hide as well as show, using the current grid width.
     */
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
     * Codes 1 to 4 give fixed colours; any other code, including 0, gives the default value, which
     * paint treats as no marker.
     */
    public int colorOf(final int colorIndex) {
        switch (colorIndex) {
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
        // For example, with 10 rows, 4 visible and firstRow 5, only 1 row remains below the
        // window, so the offset may reach 18 pixels with 18 pixel cells; with all rows visible it
        // is 0.
        this.maxScroll = Math.max(0, (this.rowCount - this.visibleRows - this.firstRow) * this.cellHeight);
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
        this.animPhase += 70;
        if (this.animPhase > 10000) {
            this.animPhase = 0;
        }
        int captionHeight;
        if (this.captions == null) {
            captionHeight = 0;
        }
        else {
            // Paint always counts 16 pixels per caption line plus 2, even in the state where
            // getGridHeight() counts 26.
            captionHeight = this.captions.length * 16 + 2;
        }
        if (this.drawBackground) {
            int frameMargin = 8;
            // Without labels or with an empty grid the frame gets a smaller bottom margin.
            if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
                frameMargin = 6;
            }
            // On the two title screens no panel is drawn; instead the arrow image is drawn four
            // times, centred and spaced 26 pixels apart.
            if (GameCanvas.gameState != GameCanvas.STATE_TITLE_MENU && GameCanvas.gameState != GameCanvas.STATE_TITLE_PROMPT) {
                GameMidlet.canvas.drawPanel(graphics, this.x - 1, this.y - 1, this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + frameMargin + captionHeight + 8, false);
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
        // The clip is the grid rectangle shrunk by 3 pixels on each side, which cuts off the rows
        // shifted up by scrollOffset; it is reset to the full screen after the loop whether or not
        // clipping was on.
        if (this.clipEnabled) {
            graphics.setClip(this.x + 3, this.y + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
        }
        int offsetY = 0;
        int offsetX = 0;
        int endRow;
        int row;
        int column;
        int left;
        int top;
        int index;
        int markerColor;
        int alignOffset;
        int outlineColor;
        int textColor;
        // Only visible rows are walked. On a partly filled last row index can exceed the item count,
        // which is why icon and label access is bounded.
        for (endRow = this.firstRow + this.visibleRows, row = this.firstRow; row < endRow; ++row) {
            for (column = 0; column < this.columns; ++column) {
                left = this.x + this.cellWidth * column + offsetX;
                top = this.y + this.cellHeight * (row - this.firstRow) + offsetY;
                // For example, with 3 columns, row 2 column 1 is item 7.
                index = row * this.columns + column;
                // Stays -1 without colorIndexes, so the marker test below draws nothing.
                markerColor = -1;
                if (this.icons != null && index < this.icons.length) {
                    if (this.colorIndexes != null) {
                        markerColor = this.colorOf(this.colorIndexes[index]);
                    }
                    // Without explicit rectangles, cells are placed from the grid geometry. With
                    // them, cellX/cellY/cellW/cellH are indexed by the row, so each array needs at
                    // least firstRow+visibleRows entries.
                    if (this.cellX == null) {
                        graphics.setColor(3473408);
                        graphics.fillRect(left + offsetX + 7, top + captionHeight - this.scrollOffset + 8, this.cellWidth - this.cellPadding, this.cellHeight - this.cellPadding);
                        if (this.icons[index] != null) {
                            GameMidlet.canvas.drawImage(graphics, this.icons[index], left + offsetX + (this.cellWidth - this.icons[index].getWidth() - 1) / 2 + 7, top + captionHeight - this.scrollOffset + (this.cellHeight - this.icons[index].getHeight() - 1) / 2 + 8);
                            graphics.setColor(markerColor);
                            if (markerColor > 0 && markerColor != 16777215) {
                                graphics.fillRect(left + offsetX + 8 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, top + captionHeight - this.scrollOffset + 10 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, 3, 3);
                            }
                        }
                        // The outline is drawn only while this menu is the active one, so an
                        // inactive grid shows no selection.
                        if (this.selected == index && Menu.active == this) {
                            if (this.blink) {
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(left + offsetX + 6, top + captionHeight - this.scrollOffset + 7, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    }
                    else {
                        if (this.icons[index] != null) {
                            GameMidlet.canvas.drawImage(graphics, this.icons[index], this.cellX[row] + (this.cellW[row] - this.icons[index].getWidth() - 1) / 2 + 1, this.cellY[row] + (this.cellH[row] - this.icons[index].getHeight()) / 2 + 1);
                            graphics.setColor(markerColor);
                            if (markerColor > 0 && markerColor != 16777215) {
                                graphics.fillRect(this.cellX[row] + (this.cellW[row] - this.icons[index].getWidth() - 1) / 2 + 4, this.cellY[row] + (this.cellH[row] - this.icons[index].getHeight()) / 2 + 6, 3, 3);
                            }
                        }
                        if (this.selected == index && Menu.active == this) {
                            if (this.blink) {
                                // Red and green follow animPhase mod 255 with blue 0, and in this
                                // branch a second, larger outline is drawn around the normal one.
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                                graphics.drawRoundRect(this.cellX[row] - 1, this.cellY[row], this.cellW[row] + 2, this.cellH[row] + 2, 3, 3);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(this.cellX[row], this.cellY[row] + 1, this.cellW[row], this.cellH[row], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    alignOffset = 0;
                    graphics.setColor(16777215);
                    // Centring is measured against the full row width, cellWidth * columns, then
                    // moved 5 pixels left; for example a 45 pixel label in a 105 pixel row gets an
                    // offset of 25.
                    if (this.textAlign == ALIGN_CENTER && index < this.labels.length) {
                        alignOffset = (this.cellWidth * this.columns - BaseCanvas.font.stringWidth(this.labels[index])) / 2 - 5;
                    }
                    if (index < this.labels.length) {
                        if (GameCanvas.gameState == GameCanvas.STATE_TITLE_MENU) {
                            graphics.drawString(this.labels[index], left + offsetX + alignOffset + 8, top + captionHeight - this.scrollOffset + 6, 0x4 | 0x10);
                        }
                        else {
                            graphics.drawString(this.labels[index], left + offsetX + alignOffset + 8, top + captionHeight - this.scrollOffset + 10, 0x4 | 0x10);
                        }
                    }
                    // The selected label is drawn a second time one pixel higher with an outline,
                    // over the plain copy drawn just above.
                    if (this.selected == index) {
                        if (this.textAlign == ALIGN_CENTER && index < this.labels.length) {
                            alignOffset = (this.cellWidth * this.columns - BaseCanvas.font.stringWidth(this.labels[index])) / 2 - 5;
                        }
                        if (index < this.labels.length) {
                            if (GameCanvas.gameState == GameCanvas.STATE_TITLE_MENU) {
                                GameMidlet.canvas.drawOutlinedText(graphics, this.labels[index], left + offsetX + alignOffset + 8, top + captionHeight - this.scrollOffset + 5, 0, 16776960);
                            }
                            else {
                                GameMidlet.canvas.drawOutlinedText(graphics, this.labels[index], left + offsetX + alignOffset + 8, top + captionHeight - this.scrollOffset + 9, 0, 16776960);
                            }
                        }
                    }
                }
                // The description of the selected item is drawn 16 pixels above its cell.
                // An index with no entry in descriptions shows none.
                if (this.selected != row * this.columns + column || this.descriptions == null || this.selected >= this.descriptions.length) {
                    continue;
                }
                outlineColor = 0;
                textColor = 16777215;
                GameMidlet.canvas.drawOutlinedText(graphics, this.descriptions[row * this.columns + column], left, top + captionHeight - 16, outlineColor, textColor);
            }
        }
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }
    
    public int getSelectedIndex() {
        // Forward movement can land on empty cells of a partly filled last row; for example with 7
        // items in 3 columns selected may reach 8, and items 7 and 8 give -1 here.
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    public void handleKey(final int keyCode) {
        if (this.keysEnabled) {
            // The select key dispatches event 0 and then still falls through to the movement
            // switch below.
            if (GameMidlet.canvas.isSelectKey(keyCode) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
                this.dispatch(0, this.getSelectedIndex());
            }
            switch (keyCode) {
                // Moves one cell forward; only grids with more than one column respond.
                case -4:
                case 54: {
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
                // Moves one cell back; only grids with more than one column respond.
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
                            // For example, with 3 columns and item 3 selected, stepping to 2 gives
                            // 2 % 3 == 2, so selected returns to 3 and -1 is dispatched.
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
                // Moves one row down; grids with a single row ignore it.
                case -2:
                case 56: {
                    if (this.rowCount > 1) {
                        // The window scrolls before the move, using the row of the current
                        // selection: with 4 visible rows it scrolls once that row sits 2 or more
                        // rows below firstRow and more rows remain below the window.
                        if (this.rowCount - this.firstRow > this.visibleRows && this.selected / this.columns - this.firstRow >= this.visibleRows / 2) {
                            ++this.firstRow;
                        }
                        // The step can land past itemCount on a partly filled last row, where
                        // getSelectedIndex() reports -1.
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
                // Moves one row up; grids with a single row ignore it.
                case -1:
                case 50: {
                    if (this.rowCount > 1) {
                        // Scrolls up while the selection sits in the upper half of the window,
                        // mirroring the downward case.
                        if (this.firstRow > 0 && this.selected / this.columns - this.firstRow <= this.visibleRows / 2) {
                            --this.firstRow;
                        }
                        if (this.selected >= this.columns) {
                            this.selected -= this.columns;
                            break;
                        }
                        if (!this.reportsEdges) {
                            this.selected = this.itemCount - 1;
                            // When every row fits in the window firstRow stays at 0; otherwise the
                            // last page is shown.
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
            // The offset is reset to 0 rather than reduced by cellHeight, so pixels over a full
            // row are dropped; with cellHeight 26 the offset goes 24 then 27 and restarts at 0,
            // taking 9 calls per row.
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.firstRow;
                this.pixelCounter = 0;
            }
        }
    }
}
