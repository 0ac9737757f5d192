package com.lorvitor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite resource: its image, the frame sequences WorldObject.getFrameValue walks (count,
 * delay, frame numbers) and six ints a frame: source x, source y, width, height and the draw
 * offset x and y. The stream holds, in this order, the image length and bytes, the frameData
 * length and bytes, the frame count and the frames' ints.
 */
public final class Sprite {
    private Image image;
    public byte[] frameData;
    public int[] data;

    Sprite(InputStream in) {
        int imageSize = DataIO.readInt(in);
        image = Image.createImage(DataIO.readBytes(in, imageSize), 0, imageSize);
        frameData = DataIO.readBytes(in, DataIO.readInt(in));
        data = new int[DataIO.readInt(in) * 6];
        for (int i = 0; i < data.length; i++)
            data[i] = DataIO.readInt(in);
    }

    /**
     * Draws the frame's cell at (x, y) plus its offset, clipped to the cell within the caller's
     * clip, which is restored afterwards.
     */
    public final void paint(Graphics g, int frame, int x, int y) {
        int cell = frame * 6;
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        int left = x + data[cell + 4], top = y + data[cell + 5];
        g.clipRect(left, top, data[cell + 2], data[cell + 3]);
        g.drawImage(image, left - data[cell], top - data[cell + 1], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
