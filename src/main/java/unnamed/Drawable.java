/*
 * Screen elements that paint onto LCDUI Graphics, rescale, take text, show or hide, and report
 * their size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void paint(Graphics g);

    void update();

    void scale(double hScale, double wScale);

    void setText(String text);

    void setVisible(boolean visible);

    int getWidth();

    int getHeight();
}
