package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads and caches resources by kind and id: kinds 0-3 are sprites (by game size), 17-20 icons
 * and 24-27 images (by menu size or screen height), 32-35 fonts (by menu size). A resource comes
 * from the memory cache, else from its record store "kind-id", else from the server (code 30).
 */
public final class ImageLoader {
    private static Hashtable cache = new Hashtable();
    /** Each entry is {kind, id, tag, listener} of a listener waiting for the server. */
    private static Vector waiting = new Vector();

    static void init() {
        GameManager.connection.open();
    }

    public static void load(int kind, int id, int tag, LoadListener listener) {
        Object resource = cache.get(kind + "-" + id);
        if (resource == null) {
            InputStream stored = GameManager.loadRecord(kind, id);
            try {
                if (stored != null)
                    resource = store(kind, id, DataIO.readBytes(stored, stored.available()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resource != null) {
            listener.onLoaded(kind, tag, resource);
            return;
        }
        boolean asked;
        synchronized (waiting) {
            asked = find(kind, id, null) != -1;
            waiting.addElement(new Object[]{new int[]{kind, id, tag}, listener});
        }
        if (asked)
            return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataIO.writeByte(out, kind);
            DataIO.writeShort(out, id);
            if (GameManager.connection.closed)
                GameManager.connection.open();
            GameManager.connection.send((byte) 30, out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a resource sent by the server (kind, id, then its bytes to the packet's end), keeps
     * it in the record store when save is set, and hands it to every listener waiting for it.
     */
    static void loadImage(InputStream in, boolean save) throws IOException {
        int kind = DataIO.readByte(in);
        int id = DataIO.readShort(in);
        byte[] data = DataIO.readBytes(in, in.available());
        if (save)
            GameManager.saveRecord(kind, id, data);
        Object resource = store(kind, id, data);
        for (int index; ; ) {
            Object[] request;
            synchronized (waiting) {
                if ((index = find(kind, id, null)) == -1)
                    return;
                request = (Object[]) waiting.elementAt(index);
                waiting.removeElementAt(index);
            }
            ((LoadListener) request[1]).onLoaded(kind, ((int[]) request[0])[2], resource);
        }
    }

    /** Drops the listener's waiting request for that resource. */
    public static void release(int kind, int id, LoadListener listener) {
        synchronized (waiting) {
            int index = find(kind, id, listener);
            if (index != -1)
                waiting.removeElementAt(index);
        }
    }

    static void clearCache() {
        cache.clear();
    }

    static void flush() {
        waiting.removeAllElements();
    }

    private static int find(int kind, int id, LoadListener listener) {
        for (int i = 0; i < waiting.size(); i++) {
            Object[] request = (Object[]) waiting.elementAt(i);
            int[] key = (int[]) request[0];
            if (key[0] == kind && key[1] == id && (listener == null || request[1] == listener))
                return i;
        }
        return -1;
    }

    private static Object store(int kind, int id, byte[] data) {
        Object resource;
        if (kind < 16)
            resource = new Sprite(new ByteArrayInputStream(data));
        else if (kind >= 32)
            resource = new BitmapFont(new ByteArrayInputStream(data));
        else
            resource = Image.createImage(data, 0, data.length);
        cache.put(kind + "-" + id, resource);
        return resource;
    }
}
