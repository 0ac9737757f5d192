package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.ImageLoader;
import com.lorvitor.LoadListener;

import javax.microedition.lcdui.Image;

public final class ImageSlot implements LoadListener {
    public ImageSlot(int kind, int resourceId) {
        // The image is requested from the loader and arrives in onImageLoaded.
        this.kind = kind + GameManager.gridHeight / 16 - 1;
        this.resourceId = resourceId;
        ImageLoader.load(this.kind, resourceId, resourceId, this);
    }

    /**
     * Slots built from an existing image keep kind at -1, so release never unloads them.
     */
    public ImageSlot(Image image, int offsetX, int offsetY, int srcW, int srcH) {
        this.image = image;
        srcX = offsetX;
        srcY = offsetY;
        visibleWidth = srcW;
        visibleHeight = srcH;
    }

    /* from LoadListener */
    public final void onLoaded(int kind, int resourceId, Object data) {
        image = (Image) data;
        // The size may have been explicitly set.
        if (visibleWidth == 0 || visibleHeight == 0) {
            visibleWidth = image.getWidth();
            visibleHeight = image.getHeight();
        }
    }

    int kind = -1, resourceId = -1;
    public Image image;
    public int srcX, srcY;
    public int visibleWidth, visibleHeight;
}
