/*
 * The base for all widgets. It holds a position relative to the parent ScrollPanel and a size,
 * gives hit testing in absolute coordinates, and leaves input handlers empty for subclasses to
 * override.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {
    public void release() {}

    public int getKind() { return -1; }
    public boolean isFocusable() { return false; }

    public final void setPosition(int x, int y) { offsetX = x; offsetY = y; }
    public void setSize(int w, int h) { setWidth(w); setHeight(h); }

    public final int getWidth() { return width; }
    public void setWidth(int w) { width = w; }

    public final int getHeight() { return height; }
    public void setHeight(int h) { height = h; }

    public String getText() { return null; }

    public final int getAbsoluteX() {
        // Adds up offsets along the parent chain; a widget without a parent uses its own offset.
        return (parent != null) ? parent.getAbsoluteX() + offsetX : offsetX;
    }

    public int getAbsoluteY() {
        return (parent != null) ? parent.getAbsoluteY() + offsetY : offsetY;
    }

    public Widget findAt(int x, int y) {
        if (!isFocusable()) {
            return null;
        }
        int offset_x = getAbsoluteX();
        int offset_y = getAbsoluteY();
        // Only focusable widgets can be hit. The box includes its left and top edges and excludes
        // the right and bottom ones.
        return (x < offset_x || y < offset_y ||
                x >= offset_x + width || y >= offset_y + this.height) ?
                null : this;
    }

    public void onLeftRightKey(int keyCode) {}
    public void onFireKey(int keyCode) {}
    public void onPointerPressed(int x, int y) {}
    public void onSelect() {}
    public void onPointerReleased(int x, int y) {}

    public void paint(Graphics g, int x, int y, boolean active) {
        // Active widgets get a filled highlight behind their content.
        if (active) {
            g.setColor(0xFF527088);
            g.fillRect(x + offsetX, y + offsetY, width, height);
        }
    }

    public String label = "";
    public boolean focused;
    public int offsetX, offsetY;
    protected int width, height;
    public ScrollPanel parent;
}
