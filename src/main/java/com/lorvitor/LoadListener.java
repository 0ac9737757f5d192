package com.lorvitor;

/**
 * Receives a resource from ImageLoader: at once when it is held, else when the server sends it.
 * The tag is the value the caller passed to ImageLoader.load.
 */
public interface LoadListener {
    public void onLoaded(int kind, int tag, Object resource);
}
