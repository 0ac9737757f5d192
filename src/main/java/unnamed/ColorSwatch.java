/*
 * Draws an image region, then fills a rectangle of one color inset by gridHeight / 4 on every
 * side; with gridHeight 16 and width 32, the fill is 24 wide.
 */
package unnamed;

import com.lorvitor.GameManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorSwatch extends ImageWidget {
    private int color;

    public ColorSwatch(Image image, int offsetX, int offsetY,
            int srcW, int srcH, int color) {
        super(image, offsetX, offsetY, srcW, srcH);
        this.color = color;
    }

    public final void paint(Graphics g, int x, int y, boolean active) {
        super.paint(g, x, y, active);
        g.setColor(color);
        g.fillRect(x + offsetX + GameManager.gridHeight / 4,
                y + offsetY + GameManager.gridHeight / 4,
                width - GameManager.gridHeight / 2,
                height - GameManager.gridHeight / 2);
    }
}
