import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped lines that scrolls one line per key. configure sets the colours, the number of
 * visible lines and the x of the scroll marks; draw places the box.
 */
public final class TextRenderer {
    public static String[] lines = null;
    public static int lineHeight = GameUtil.font.getHeight() + 2;
    // lines shown, and lines still below them
    public static int lineCount = 0;
    public static int pending = 0;
    private static int top = 0;
    private static int visible = 1;
    private static int color;
    private static int outline;
    private static int scrollX;
    private static boolean marks;
    private static boolean centred;

    public static final void clearText() {
        top = 0;
        measure();
    }

    /**
     * An outline of -2 draws none; centred centres each line in the box.
     */
    public static final void configure(int textColor, int outlineColor, int visibleLines, int marksX, boolean showMarks, boolean centreLines) {
        color = textColor;
        outline = outlineColor;
        visible = visibleLines;
        scrollX = marksX;
        marks = showMarks;
        centred = centreLines;
        measure();
    }

    private static final void measure() {
        int total = lines == null ? 0 : lines.length;
        lineCount = total - top < visible ? total - top : visible;
        pending = total - top - lineCount;
    }

    public static final int textHeight() {
        return lineCount * lineHeight;
    }

    public static final void handleKey(int key) {
        switch (key) {
            case -1:
            case 50:
                if (top > 0) {
                    top--;
                }
                break;
            case -2:
            case 56:
                if (pending > 0) {
                    top++;
                }
                break;
        }
        measure();
    }

    /**
     * Anchor 1,1 centres the box on (x, y); 0,0 puts its top left corner there.
     */
    public static final void draw(Graphics g, int x, int y, int hAlign, int vAlign) {
        if (lines == null) {
            return;
        }
        int width = 0;
        for (int i = 0; i < lineCount; i++) {
            int w = GameUtil.font.stringWidth(lines[top + i]);
            width = w > width ? w : width;
        }
        int left = hAlign == 1 ? x - width / 2 : x;
        int boxTop = vAlign == 1 ? y - textHeight() / 2 : y;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < lineCount; i++) {
            String line = lines[top + i];
            int lineX = centred ? left + (width - GameUtil.font.stringWidth(line)) / 2 : left;
            int lineY = boxTop + i * lineHeight;
            if (outline == -2) {
                g.setFont(GameUtil.font);
                g.setColor(color);
                g.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
                GameUtil.drawText(g, line, lineX, lineY, outline, color, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (marks) {
            g.setColor(color);
            if (top > 0) {
                g.fillTriangle(scrollX, boxTop, scrollX - 4, boxTop + 6, scrollX + 4, boxTop + 6);
            }
            if (pending > 0) {
                int bottom = boxTop + textHeight();
                g.fillTriangle(scrollX, bottom, scrollX - 4, bottom - 6, scrollX + 4, bottom - 6);
            }
        }
    }
}
