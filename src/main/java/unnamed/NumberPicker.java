/*
 * An integer field made of a TextField editor between arrow marks. Arrow keys and taps near either
 * edge step the value by one, and other input goes to the editor. Every step re-clamps the text to
 * the range.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NumberPicker extends OptionSelector {
    public NumberPicker(String text, int value, int minValue, int maxValue) {
        label = text;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The editor's third argument is the longer digit count of the two bounds plus one; bounds
        // 0 and 255 give 4.
        editor = new TextField(String.valueOf(value), Math.max(String.valueOf(minValue).length(),
                String.valueOf(maxValue).length()) + 1, false);
        options = new String[] { "" };
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        editor.offsetX = GameManager.gridHeight;
        editor.setWidth(w - (GameManager.gridHeight << 1));
        setHeight(editor.getHeight());
    }

    public final void setHeight(int h) {
        super.setHeight(h);
        editor.setHeight(h);
    }

    public final String getText() { return editor.getText(); }

    public final void onLeftRightKey(int keyCode) {
        int gameAction = Main.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            adjust(-1);
        } else if (gameAction == Canvas.RIGHT) {
            adjust(1);
        } else {
            // Other keys reach the editor first, then adjust(0) re-clamps whatever text it holds.
            editor.onLeftRightKey(keyCode);
            adjust(0);
        }
    }

    public final void onFireKey(int keyCode) {
        int gameAction = Main.canvas.getGameAction(keyCode);
        if (gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT) {
            editor.onFireKey(keyCode);
        }
    }

    public final void onPointerPressed(int x, int y) {
        // Bands two gridHeights wide at each edge act as arrows. With gridHeight 20 and width 200,
        // x below 40 steps down, x of 160 or more steps up, and the rest goes to the editor in its
        // own coordinates.
        if (x < (GameManager.gridHeight << 1) ||
                x >= getWidth() - (GameManager.gridHeight << 1)) {
            if (x < getWidth() / 2) {
                adjust(-1);
            } else {
                adjust(1);
            }
        } else {
            editor.onPointerPressed(x - editor.offsetX, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        // Releases in the arrow bands are ignored, so a tap on an arrow does not also open the
        // editor's text box.
        if (x < (GameManager.gridHeight << 1) ||
                x >= getWidth() - (GameManager.gridHeight << 1)) {
        } else {
            editor.onPointerReleased(x - editor.offsetX, y);
        }
    }

    public final void paint(Graphics g, int x, int y, boolean active) {
        super.paint(g, x, y, active);
        editor.paintText(g, x + this.offsetX, y + this.offsetY, active);
        g.setColor((focused || active) ? 0xFFFFFFFF : 0xFF527088);
        y += offsetY + (getHeight() - GameManager.tiles[0].glyphHeight) / 2;
        g.drawString(" <", x + offsetX, y, Graphics.TOP |
                Graphics.LEFT);
        g.drawString("> ", x + offsetX + width, y, Graphics.TOP |
                Graphics.RIGHT);
    }

    /**
     * Text that does not parse counts as 0 before clamping; with range 1 to 100, "abc" plus one
     * gives 1. The new text is written directly, so the editor's paint clamps the cursor.
     */
    private void adjust(int dx) {
        int value = 0;
        try {
            value = Integer.parseInt(editor.getText());
        } catch (Exception ex) {}
        value = Math.max(minValue, Math.min(maxValue, value + dx));
        editor.text = String.valueOf(value);
    }

    private TextField editor;
    private int minValue, maxValue;
}
