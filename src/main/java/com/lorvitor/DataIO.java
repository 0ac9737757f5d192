package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian reading and writing of the packet and record fields. Strings are UTF-8 with their
 * byte length before them: 16 bits for readString, 32 bits for the long texts of readText. The
 * reads throw no checked exception; a failed or short read throws a RuntimeException.
 */
public final class DataIO {
    public static int readByte(InputStream in) {
        int value;
        try {
            value = in.read();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        if (value == -1)
            throw new RuntimeException("End of stream");
        return value;
    }

    public static int readShort(InputStream in) {
        return readByte(in) | readByte(in) << 8;
    }

    public static int readInt(InputStream in) {
        return readShort(in) | readShort(in) << 16;
    }

    /** Signed 16 bits: world positions can be negative. */
    public static int readCoordinate(InputStream in) {
        return (short) readShort(in);
    }

    /** One byte of half degrees; the callers double it. */
    public static int readAngle(InputStream in) {
        return readByte(in);
    }

    public static byte[] readBytes(InputStream in, int length) {
        byte[] data = new byte[length];
        try {
            for (int offset = 0; offset < length; ) {
                int read = in.read(data, offset, length - offset);
                if (read == -1)
                    throw new RuntimeException("End of stream");
                offset += read;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        return data;
    }

    public static String readString(InputStream in) {
        return utf8(readBytes(in, readShort(in)));
    }

    public static String readText(InputStream in) {
        return utf8(readBytes(in, readInt(in)));
    }

    private static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static void writeByte(OutputStream out, int value) throws IOException {
        out.write(value);
    }

    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    public static void writeCoordinate(OutputStream out, int value) throws IOException {
        writeShort(out, value);
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        byte[] data = s.getBytes("UTF-8");
        writeShort(out, data.length);
        out.write(data);
    }

    public static void writeText(OutputStream out, String s) throws IOException {
        byte[] data = s.getBytes("UTF-8");
        writeInt(out, data.length);
        out.write(data);
    }
}
