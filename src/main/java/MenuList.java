import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list that shows its selected entry as one row of an image strip. Entry i draws row rows[i] of
 * the strip's left half.
 */
public final class MenuList {
    public int selectedIndex = 0;
    public int width = 0;
    // 1 after a move up, 0 after a move down: the arrow on that side is drawn lit
    public int edgeState = 0;
    // the menu state a purchase prompt returns to
    public byte returnState = -1;
    private byte[] rows = null;
    private int itemHeight = 0;
    private boolean wraps;

    public MenuList(boolean wraps) {
        this.wraps = wraps;
    }

    /**
     * The list shows one row at a time, so the visible row count is not needed for drawing.
     */
    public final void setItems(byte[] rows, int selected, int visibleRows) {
        this.rows = rows;
        this.selectedIndex = selected;
    }

    public final void setItemSize(int w, int h) {
        this.width = w;
        this.itemHeight = h;
    }

    public final void select(int index) {
        this.selectedIndex = index;
    }

    public final int getHeight() {
        return this.itemHeight;
    }

    public final void handleKey(int key) {
        switch (key) {
            case -1:
            case 50:
                this.edgeState = 1;
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                } else if (this.wraps) {
                    this.selectedIndex = this.rows.length - 1;
                }
                break;
            case -2:
            case 56:
                this.edgeState = 0;
                if (this.selectedIndex < this.rows.length - 1) {
                    this.selectedIndex++;
                } else if (this.wraps) {
                    this.selectedIndex = 0;
                }
                break;
        }
    }

    public final void draw(Graphics g, int x, int y, Image strip) {
        GameUtil.drawClipped(g, strip, x, y, this.width, this.itemHeight, 0, -this.rows[this.selectedIndex] * this.itemHeight);
        g.setClip(0, 0, 240, 320);
    }
}
