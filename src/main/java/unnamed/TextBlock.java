/*
 * Text wrapped to the widget width and painted one glyph row per line. It is centered vertically
 * in its box and can be centered horizontally; drawing is clipped to the box and the previous clip
 * is restored.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.MenuScreen;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Widget {
    public TextBlock(String text, int color) { this(text, color, 0); }
    public TextBlock(String text, int color, int textLevel) {
        this.text = text;
        this.color = color;
        focusColor = color;
        this.textLevel = textLevel;
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        // lines is only built here, so setWidth must run before paint. The height always follows
        // the line count: three lines of 12-pixel glyphs give 36.
        lines = MenuScreen.wrapText(textLevel, this.text, w - 2);
        setHeight(GameManager.tiles[textLevel].glyphHeight * lines.length);
    }

    /**
     * Rewraps at the current width so the height matches the new text.
     */
    public final void setText(String s) { text = s; setWidth(width); }

    public final void paint(Graphics g, int x, int y, boolean active) {
        x += offsetX;
        y += offsetY;
        int[] clip = new int[] { g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight() };
        int clipX = Math.max(x, clip[0]);
        int clipY = Math.max(y, clip[1]);
        g.setClip(clipX, clipY,
                Math.min(x + width, clip[0] + clip[2]) - clipX,
                Math.min(y + getHeight(), clip[1] + clip[3]) - clipY);
        g.setColor(active ? focusColor : color);
        if ((alignment & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        y += (height - (GameManager.tiles[textLevel].glyphHeight *
                lines.length)) / 2;
        for (int i = 0; i < lines.length; i++) {
            // When centered, x has already moved to the middle, and each line is pulled left by
            // half its own measured width.
            GameManager.tiles[textLevel].drawText(g, lines[i], x - ((alignment &
                    Graphics.HCENTER) != 0 ? GameManager.tiles[textLevel].
                    measureWidth(lines[i]) / 2 : 0), y + i * GameManager.tiles[textLevel].glyphHeight);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public String[] lines;
    public int color, focusColor;
    public int alignment = Graphics.LEFT;

    private String text;
    private int textLevel;
}
