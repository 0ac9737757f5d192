/*
 * A one-line text input whose key and pointer actions open the board's text box for it, while
 * arrow keys move a cursor. paintText draws a white frame around the text, masks it for passwords,
 * and scrolls it while active so the cursor stays in view.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextField extends Widget {
    private int inputType, scrollOffset, cursor;
    private boolean password;

    public TextField(String text, int inputType, boolean password) {
        this("", text, inputType, password);
    }

    private TextField(String label, String text, int inputType,
            boolean password) {
        scrollOffset = 0;
        cursor = 0;
        System.out.println("Edit " + (password ? "" : text));
        this.label = label;
        this.text = text;
        this.inputType = inputType;
        // The cursor starts after the last character.
        cursor = text.length();
        this.password = password;
    }

    public final int getKind() { return 1; }
    public final boolean isFocusable() { return true; }
    public final void setWidth(int w) {
        super.setWidth(w);
        // The height ignores w: one glyph row plus gridHeight / 4.
        setHeight(GameManager.tiles[0].glyphHeight + GameManager.gridHeight / 4);
    }

    public final String getText() { return text; }

    public final void onLeftRightKey(int keyCode) {
        int gameAction = Main.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT && cursor > 0) {
            cursor--;
        } else if (gameAction == Canvas.RIGHT) {
            // Right moves without a bound here; paint pulls the cursor back to the text length.
            cursor++;
        }
    }

    public final void onFireKey(int keyCode) {
        GameManager.board.showTextBox(this, text, inputType, password);
    }
    public final void onPointerReleased(int x, int y) { onFireKey(0); }

    public final void paint(Graphics g, int x, int y, boolean active) {
        super.paint(g, x, y, active);
        paintText(g, x, y, active);
    }

    public final void paintText(Graphics g, int x, int y, boolean active) {
        x += this.offsetX;
        y += this.offsetY + (getHeight() - GameManager.tiles[0].glyphHeight) / 2;
        g.setColor(0xFFFFFFFF);
        // Four bars of thickness gridHeight / 16 frame the text row on the left, right, top and
        // bottom.
        g.fillRect(x, y, GameManager.gridHeight / 16,
                GameManager.tiles[0].glyphHeight);
        g.fillRect(x + width - GameManager.gridHeight / 16, y,
                GameManager.gridHeight / 16,
                GameManager.tiles[0].glyphHeight);
        g.fillRect(x, y - GameManager.gridHeight / 16,
                width, GameManager.gridHeight / 16);
        g.fillRect(x, y + GameManager.tiles[0].glyphHeight,
                width, GameManager.gridHeight / 16);

        String text_ = this.text;
        if (password) {
            // Masking shows one asterisk per character up to 24, and 24 for any longer text.
            text_ = ((text_.length() < 24) ? "************************".
                        substring(0, text_.length()) : "************************");
        }
        if (active) {
            // The scroll amount from the previous paint shifts this draw; the loops below only
            // update it for the next one.
            x -= scrollOffset;
            if (cursor > text_.length()) {
                cursor = text_.length();
            }
            // x1 is the width of the text before the cursor. The loops step the scroll one pixel
            // at a time until x1 - scrollOffset lies in [0, width), so width 100 and x1 130 from
            // offset 0 end at 31.
            int x1 = GameManager.tiles[0].measureWidth(text_.
                    substring(0, cursor));
            // Scroll so that the cursor stays inside the field.
            while (x1 - scrollOffset >= width) {
                scrollOffset++;
            }
            while (x1 - scrollOffset < 0) {
                scrollOffset--;
            }
        }
        GameManager.tiles[0].drawText(g, text_, x + 1, y);
    }

    public String text;
}
