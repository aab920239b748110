/*
 * Reads resources and draws image strips for the other classes. readText feeds wrapText, and
 * loadConfig builds on both to turn one line of a .i file into ints. The number and panel drawers
 * cut cells out of strips through drawClipped, which leaves its clip set, so later drawing resets
 * it, as drawPanel and MenuList.draw do. Loaders log failures and return "" or null, but
 * loadConfig lets its errors through.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared readers and drawing helpers. Images are "/image/<name>.png"; a .i file holds one record
 * per line of decimal ints separated by ','.
 */
public final class GameUtil {
    /**
     * This is the MIDP proportional (64), plain (0), small (8) font, used by drawText and
     * loadConfig.
     */
    public static Font font = Font.getFont(64, 0, 8);

    private static Random random = new Random();

    public static final void log(String text) {
        System.out.println(text);
    }

    public static final String readText(String path, String charset) {
        try {
            // A missing resource gives a null stream, so the read throws; that and any other
            // failure is logged and "" is returned.
            InputStream is = GameUtil.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            is.close();
            return new String(data.toByteArray(), charset);
        } catch (Exception e) {
            log("readText " + path + " " + e);
            return "";
        }
    }

    /**
     * Returns the ints of 0-based line row.
     */
    public static final int[] loadConfig(String path, int row) {
        // The huge width stops any wrapping, so this only splits lines; a row past the last line
        // throws ArrayIndexOutOfBoundsException.
        String line = wrapText(readText(path, "UTF-8"), 1000000, font)[row];
        Vector values = new Vector();
        int start = 0;
        // "3, 4,5" yields the trimmed fields "3", "4" and "5"; i reaching length closes the last
        // field.
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ',') {
                values.addElement(line.substring(start, i).trim());
                start = i + 1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            // An empty field, from ",," or a trailing comma, throws NumberFormatException.
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }

    /**
     * Splits at line breaks ('\r' dropped, no row after a final break), then breaks each line so
     * that none is wider than width.
     */
    public static final String[] wrapText(String text, int width, Font f) {
        Vector rows = new Vector();
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            if (i == length || text.charAt(i) == '\n') {
                // No empty row is added after a final '\n', but empty text still yields one empty
                // row.
                if (i == length && start == length && length > 0) {
                    break;
                }
                // For "ab\r\ncd" the '\n' at 3 gives end 2, so the rows are "ab" and "cd".
                int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
                int rowStart = start;
                for (int j = start + 1; j <= end; j++) {
                    // Once rowStart..j is wider than width, the row ends one character earlier;
                    // requiring two characters keeps each row non-empty, so an over-wide character
                    // gets a row alone. Breaks can fall inside words.
                    if (j - rowStart > 1 && f.substringWidth(text, rowStart, j - rowStart) > width) {
                        rows.addElement(text.substring(rowStart, j - 1));
                        rowStart = j - 1;
                    }
                }
                rows.addElement(text.substring(rowStart, end));
                start = i + 1;
            }
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/image/" + name + ".png");
        } catch (Exception e) {
            log("loadImage " + name + " " + e);
            return null;
        }
    }

    // 包含lo与hi
    public static final int randomInt(int lo, int hi) {
        // randomInt(0, 3) calls nextInt(4) and returns 0 to 3; hi below lo throws
        // IllegalArgumentException.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static final int fontHeight(Font f) {
        return f.getHeight();
    }

    public static final int stringWidth(String text, Font f) {
        return f.stringWidth(text);
    }

    /**
     * Draws the w x h window of img that starts at (-dx, -dy) at (x, y).
     */
    public static final void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int dx, int dy) {
        // With dx -20 and w 10 the image lands 20 px left of x, so its columns 20..29 show in the
        // window.
        g.setClip(x, y, w, h);
        g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text in color with a one pixel outline in outline.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
        g.setFont(font);
        g.setColor(outline);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the digits of text from x on, each a cellW wide cell of the strip img.
     */
    public static final void drawNumber(Graphics g, String text, int x, int y, int cellW, int cellH, int gap, Image img) {
        for (int i = 0; i < text.length(); i++) {
            // Every character is taken as a digit, so text must hold only '0'..'9'.
            int digit = text.charAt(i) - '0';
            drawClipped(g, img, x + i * (cellW + gap), y, cellW, cellH, -digit * cellW, 0);
        }
    }

    // 右对齐,数字结束于x
    public static final void drawNumberAligned(Graphics g, String text, int x, int y, int cellW, int cellH, int gap, Image img) {
        // "123" with cellW 8 and gap 1 starts at x - 26, and its last cell spans x - 8 to x.
        drawNumber(g, text, x - text.length() * (cellW + gap) + gap, y, cellW, cellH, gap, img);
    }

    // 以x为中心
    public static final void drawImageNumber(Graphics g, String text, int x, int y, int cellW, int cellH, int gap, Image img) {
        // The shift binds after the minus: "12" with cellW 8 and gap 1 is 17 px wide and starts at
        // x - 8.
        drawNumber(g, text, x - (text.length() * (cellW + gap) - gap >> 1), y, cellW, cellH, gap, img);
    }

    /**
     * A panel filled with fill, ringed by colors (outermost first), with corner x corner quarters
     * of img in its corners.
     */
    public static final void drawPanel(Graphics g, Image img, int x, int y, int w, int h, int corner, int fill, int[] colors) {
        // Clears the small clip that drawClipped leaves, so the fill and rings draw whole.
        g.setClip(0, 0, 240, 320);
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        drawClipped(g, img, x, y, corner, corner, 0, 0);
        // The offset corner - iw aligns the image's right edge with the window's, showing its
        // rightmost columns; corner - ih does the same at the bottom.
        drawClipped(g, img, x + w - corner, y, corner, corner, corner - iw, 0);
        drawClipped(g, img, x, y + h - corner, corner, corner, 0, corner - ih);
        drawClipped(g, img, x + w - corner, y + h - corner, corner, corner, corner - iw, corner - ih);
    }

    public static final byte[] intToBytes(int value) {
        // Big-endian: 258 becomes {0, 0, 1, 2}, and bytesToInt reverses it.
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static final int bytesToInt(byte[] b) {
        // The & 0xff stops sign extension, so byte -1 adds 255; b needs at least four bytes.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }
}
