/*
 * Shows one line of text clipped to its box and centered vertically. Text wider than the box pans
 * back and forth on a ten-second cycle.
 */
package unnamed;

import com.lorvitor.GameManager;

import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends Widget {
    public ScrollingLabel(String text) { this.text = text; }

    public final void paint(Graphics g, int x, int y, boolean active) {
        x += this.offsetX;
        y += this.offsetY;
        int[] clip = new int[] { g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight() };
        int clipX = Math.max(x, clip[0]);
        int clipY = Math.max(y, clip[1]);
        g.setClip(clipX, clipY,
                Math.min(x + width, clip[0] + clip[2]) - clipX,
                Math.min(y + getHeight(), clip[1] + clip[3]) - clipY);
        y += (height - GameManager.tiles[0].glyphHeight) / 2;
        int stringWidth = GameManager.tiles[0].measureWidth(text);
        if (stringWidth > width) {
            long time = System.currentTimeMillis() / 10;
            time = (time % 1000) - 500;
            // The offset runs from 300 down to 0 and back, resting about two seconds at each end.
            // An offset of 300 shifts the text by the whole overflow, so a 150-wide text in a
            // 100-wide box moves by up to 50.
            int offset = Math.max(100, Math.min(400, Math.abs((int) time))) - 100;
            x = x - (offset * (stringWidth - width) / 300);
        }
        GameManager.tiles[0].drawText(g, text, x, y);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private String text;
}
