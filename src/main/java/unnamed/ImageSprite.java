/*
 * A positioned image loaded from a resource, which can be hidden and shrunk to fit a screen. A
 * resource that fails to load leaves image null, so paint draws nothing and the size reads 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite implements Drawable {
    public Image image;
    public int imageWidth;
    public int imageHeight;
    public int x;
    public int y;
    public boolean visible;

    public ImageSprite(String resource, int x, int y, boolean visible) {
        this.x = x;
        this.y = y;
        this.visible = visible;
        try {
            image = Image.createImage(resource);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } catch (Exception e) {
            new StringBuffer().append("no image ").append(resource).toString();
        }
    }

    public void paint(Graphics g) {
        if (visible && image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void update() {
    }

    // Position and size divided by the factors, the pixels resampled to the new size.
    public void scale(double hScale, double wScale) {
        x = (int) (x / wScale);
        y = (int) (y / hScale);
        if (image == null) {
            return;
        }
        // Dimensions are divided by the factors and kept at least 1 pixel, so factors of 2 turn
        // 100 by 40 into 50 by 20.
        int width = Math.max(1, (int) (imageWidth / wScale));
        int height = Math.max(1, (int) (imageHeight / hScale));
        int[] source = new int[imageWidth * imageHeight];
        image.getRGB(source, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                // proportional row and column, e.g. column 10 of 50 reads source column 10 * 100 /
                // 50 = 20.
                pixels[row * width + col] = source[(row * imageHeight / height) * imageWidth + col * imageWidth / width];
            }
        }
        // Alpha is processed, so transparent areas stay transparent.
        image = Image.createRGBImage(pixels, width, height, true);
        imageWidth = width;
        imageHeight = height;
    }

    public void setText(String text) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getWidth() {
        return imageWidth;
    }

    public int getHeight() {
        return imageHeight;
    }
}
