/*
 * The base for focusable pickers that hold an option list and one selected index. It steps the
 * index on left/right keys or picks it by tap, and reports change (-2), release (1) and select (2)
 * to the shared ScrollPanel.listener.
 */
package unnamed;

import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;

public class OptionSelector extends Widget {
    public final int getKind() { return 3; }
    public final boolean isFocusable() { return true; }

    public String getText() { return options[selectedIndex[0]]; }

    /**
     * Steps stop at both ends, and id -2 is sent only when the index actually moved.
     */
    public void onLeftRightKey(int keyCode) {
        int gameAction = Main.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            if (selectedIndex[0] > 0) {
                selectedIndex[0]--;
                ScrollPanel.listener.onWidgetEvent(this, -2); // Change
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (selectedIndex[0] < options.length - 1) {
                selectedIndex[0]++;
                ScrollPanel.listener.onWidgetEvent(this, -2); // Change
            }
        }
    }

    public void onFireKey(int keyCode) {
        int gameAction = Main.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.FIRE && ScrollPanel.listener != null) {
            ScrollPanel.listener.onWidgetEvent(this, 1); // Release
        }
    }

    public void onPointerPressed(int x, int y) {
        // The width is split evenly among the options, and the tapped share is selected.
        selectedIndex[0] = Math.min(x * options.length / getWidth(), options.length - 1);
        ScrollPanel.listener.onWidgetEvent(this, -2); // Change
    }

    public final void onSelect() {
        if (ScrollPanel.listener != null) {
            ScrollPanel.listener.onWidgetEvent(this, 2); // Select
        }
    }

    public void onPointerReleased(int x, int y) {
        if (ScrollPanel.listener != null) {
            ScrollPanel.listener.onWidgetEvent(this, 1); // Release
        }
    }

    public int[] selectedIndex = new int[1];
    public String[] options;
}
