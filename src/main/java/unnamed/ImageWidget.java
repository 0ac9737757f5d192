/*
 * Shows one image region, clipped to the slot's visible size. The image is either loaded by
 * resource id through an ImageSlot or cut from an image passed in.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends Widget {
    public ImageWidget(int resourceId, boolean isIcon) {
        // Icons use kind 17, and other images use kind 24.
        this(isIcon ? 17 : 24, resourceId);
    }

    private ImageWidget(int kind, int resourceId) {
        slot = new ImageSlot(kind, resourceId);
        // Icons take one grid cell.
        if (kind == 17) {
            setSize(GameManager.gridHeight, GameManager.gridHeight);
        }
    }

    public ImageWidget(Image image, int offsetX, int offsetY,
            int srcW, int srcH) {
        slot = new ImageSlot(image, offsetX, offsetY, srcW, srcH);
        width = srcW;
        setHeight(srcH);
    }

    /**
     * Only slots built from a resource id hold a loader kind, so images passed in are never
     * released here.
     */
    public final void release() {
        if (slot.kind != -1) {
            ImageLoader.release(slot.kind, slot.resourceId, slot);
        }
    }

    public void paint(Graphics g, int x, int y, boolean active) {
        // Take the size from the loaded image, once it is there, and relayout the menu.
        if (getHeight() == 0 && slot.kind >= 24 && slot.image != null) {
            setSize(slot.image.getWidth(), slot.image.getHeight());
            GameManager.board.setMenuWidth(Math.max(width,
                    GameManager.board.menu.getWidth()));
            GameManager.board.layout();
        }
        paintImage(slot, g, x + offsetX, y + offsetY);
    }

    private ImageSlot slot;

    private static final void paintImage(ImageSlot slot, Graphics g, int x, int y) {
        if (slot.image == null) return;

        int[] clip = new int[] { g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight() };
        int clipX = Math.max(x, clip[0]);
        int clipY = Math.max(y, clip[1]);
        g.setClip(clipX, clipY,
                Math.min(x + slot.visibleWidth, clip[0] + clip[2]) - clipX,
                Math.min(y + slot.visibleHeight, clip[1] + clip[3]) - clipY);
        // The image is shifted back by srcX and srcY so its source region lands at (x, y); with
        // srcX 32 and a visible width of 16, columns 32 to 47 show.
        g.drawImage(slot.image, x - slot.srcX, y - slot.srcY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
