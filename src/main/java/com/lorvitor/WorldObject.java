/*
 * Animated map object that owns a sprite and an optional overlay, both loaded asynchronously
 * through ImageLoader into the slots release and clearOverlay give back. Each update picks the
 * display frame from the sprite's frame sequences plus a rotation quadrant, advances the timers
 * and, while a move is set, interpolates position and angle linearly from start to end values.
 */
package com.lorvitor;

public final class WorldObject implements LoadListener {
	public static final int FRAME = 0;
	public int y;
	public int startY;
	public int endY;
	public int x;
	public int startX;
	public int endX;
	public int angle;
	public int startAngle;
	public int endAngle;
	public int frameValue;
	public int frameIndex;
	public int view;
	public int owner;
	/**
	 * -1 means no move is in progress.
	 */
	int duration = -1;
	public int code;
	public int id;
	int elapsed;
	int pulsing;
	int pulseTime;

	public Sprite sprite;
	int frameTime;
	public Sprite overlay;
	/**
	 * Overlay slot requested through schedule, or -1 when none is held.
	 */
	int pendingSlot = -1;
	WorldObject next;
	int overlayTime;
	
	public final void release() {
		ImageLoader.release(GameManager.gridWidth / 16 - 1, view, this);
		clearOverlay();
	}
	public final void clearOverlay() {
		if (pendingSlot != -1) {
			ImageLoader.release(GameManager.gridWidth / 16 - 1, pendingSlot, this);
			overlay = null;
			pendingSlot = -1;
		}
	}
	/**
	 * The frame is picked from frameTime before delta is added. Interpolation: start 0, end 100,
	 * duration 200, elapsed 50 gives (0*150 + 100*50) / 200 = 25. On completion both fields become
	 * -1, so remaining is 0 and (start*0 + end*-1) / -1 lands exactly on the end values.
	 */
	public final void update(int delta) {
		try {
			if(sprite != null && sprite.frameData != null) {
				frameValue = getFrameValue(sprite, frameIndex, frameTime, true);
				frameValue += getRotationIndex();
			}
		}
		catch (Exception e) {
			System.err.println("Cannot get frame for " + owner + " " + view + " " + angle);
			e.printStackTrace();
		}
		frameTime += delta;
		if(overlay != null)
			overlayTime += delta;
		if(pulsing != 0) {
			pulseTime += delta;
			if(pulseTime >= 1000)
				pulsing = 0;
		}
		if (duration == -1)
			return;
		if ((elapsed += delta) >= duration) {
			elapsed = -1;
			duration = -1;
		}
		int remaining = duration - elapsed;
		y = (startY * remaining + endY * elapsed) / duration;
		x = (startX * remaining + endX * elapsed) / duration;
		angle = (startAngle * remaining + endAngle * elapsed) / duration;	
	}
	/**
	 * Tag FRAME fills the main sprite; any other tag is the overlay, whose timer restarts.
	 */
	public final void onLoaded(int kind, int tag, Object source) {
		if(tag == FRAME)
			sprite = (Sprite) source;
		else { 
			overlay = (Sprite) source; 
			overlayTime = 0; 
		}
	}
	public final boolean isEnded() {
		return code == 255;
	}
	public final int getRotationIndex() {
		// Each 90 units of angle selects one of four quadrants; angle 0 gives (225/90 + 2) % 4 = 0
		// and angle 90 gives 1, scaled into data.length/6.
		return ((angle + 225) / 90 + 2) % 4 * (sprite.data.length/6) / 4;
	}
	public final void schedule(int index) {
		clearOverlay();
		pendingSlot = index;
		ImageLoader.load(GameManager.gridWidth / 16 - 1, pendingSlot, 1, this);
	}
    /**
     * frameData holds sequences of a count byte, a delay byte and count frame bytes, and
     * frameIndex sequences are skipped at count + 2 each. Step is frameTime / delay / 10, so delay
     * 10 and frameTime 250 give step 2. It wraps with modulo, or returns -1 past the end when
     * interpolate is false.
     */
    static final int getFrameValue(Sprite sprite, int frameIndex, int frameTime, boolean interpolate) {
        int sequenceStart = 0;
        for (int repeat = frameIndex; repeat > 0; --repeat)
        	sequenceStart += (0xff & sprite.frameData[sequenceStart]) + 2;
    	int step = frameTime / (0xff & sprite.frameData[sequenceStart + 1]) / 10;
    	int frameCount = (0xff & sprite.frameData[sequenceStart]);
    	if(!interpolate && step >= frameCount)
    		return -1;
    	return sprite.frameData[sequenceStart + 2 + step % frameCount];
   }
}
