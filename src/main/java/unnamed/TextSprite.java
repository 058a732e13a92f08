/*
 * A line of text drawn at a position, scrolling leftwards when it runs past the screen's right
 * edge.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextSprite implements Drawable {
    public static final int step = 3;
    public String text;
    public int x;
    public int y;
    public boolean visible;
    public int color;
    public int offset = 0;
    public int screenWidth = 0;
    public Font font = Font.getDefaultFont();

    public TextSprite(String text, int x, int y, boolean visible, int color) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.visible = visible;
        this.color = color;
    }

    public void paint(Graphics g) {
        // The right edge of the clip is remembered as the screen width; until the first paint it
        // is 0 and update does not scroll.
        screenWidth = g.getClipX() + g.getClipWidth();
        if (visible) {
            g.setColor(color);
            g.setFont(font);
            g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A text wider than the screen moves one step left per call and starts again when it has gone by.
    public void update() {
        int width = getWidth();
        if (width > 0 && screenWidth > 0 && x + width > screenWidth) {
            // The offset wraps at the text width, e.g. with width 200, offset 198 becomes 201 %
            // 200 = 1.
            offset = (offset + step) % width;
        } else {
            offset = 0;
        }
    }

    public void scale(double hScale, double wScale) {
        // Only the position is scaled; the font, and so the text size, stays the same.
        x = (int) (x / wScale);
        y = (int) (y / hScale);
    }

    public void setText(String text) {
        this.text = text;
        offset = 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getWidth() {
        return font.stringWidth(text);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
