/*
 * A focusable widget that wraps one child, either text or an image region, paints the base
 * highlight behind it, and reports press, release and select to the shared ScrollPanel.listener
 * with ids 0, 1 and 2.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button extends Widget {
    private Widget child;

    public static Button createText(String s, String text) {
        Button button = new Button(s);
        // The label uses the dark text color and switches to white when painted active.
        TextBlock textBlock = new TextBlock(text, 0xFF527088, 0);
        textBlock.focusColor = 0xFFFFFFFF;
        button.child = textBlock;
        return button;
    }

    public static Button createImage(String s, Image image,
            int offsetX, int offsetY, int srcW, int srcH) {
        Button button = new Button(s);
        button.child = new ImageWidget(image, offsetX, offsetY, srcW, srcH);
        // setHeight must follow setWidth: setWidth pads the child by gridHeight / 8 above and
        // below, then setHeight resets the child to (0, 0) at full height. With srcW = srcH = 32
        // and gridHeight 16, the height goes to 36 and then back to 32.
        button.setWidth(srcW);
        button.setHeight(srcH);
        return button;
    }

    public Button(String text) { label = text; }
    public Button(String text, Widget child) { label = text; this.child = child; }

    public final void setWidth(int w) {
        super.setWidth(w); child.setWidth(w);
        child.setPosition(0, GameManager.gridHeight / 8);
        // The height comes from the child after it has wrapped to w.
        super.setHeight(child.getHeight() + GameManager.gridHeight / 4);
    }

    public final void setHeight(int h) { super.setHeight(h); child.setHeight(h); child.setPosition(0, 0); }

    public final int getKind() { return 5; }
    public final boolean isFocusable() { return true; }

    public final void onFireKey(int keyCode) {
        // FIRE replays a release at (0, 0), which lies inside the bounds whenever width and height
        // are positive, so it sends id 1.
        if (Main.canvas.getGameAction(keyCode) == Canvas.FIRE) {
            onPointerReleased(0, 0);
        }
    }

    public final void onSelect() { if (ScrollPanel.listener != null) ScrollPanel.listener.onWidgetEvent(this, 2); }

    public final void onPointerPressed(int x, int y) { if (ScrollPanel.listener != null) ScrollPanel.listener.onWidgetEvent(this, 0); }
    public final void onPointerReleased(int x, int y) {
        if (ScrollPanel.listener != null && x >= 0 && y >= 0 && x < width && y < height) {
            ScrollPanel.listener.onWidgetEvent(this, 1);
        }
    }

    public final void paint(Graphics g, int x, int y, boolean active) {
        super.paint(g, x, y, active);
        x += offsetX;
        y += offsetY;
        child.paint(g, x, y, active);
    }
}
