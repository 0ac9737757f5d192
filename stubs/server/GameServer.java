package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the game's server, which can't be had. It is written from what the client
 * sends and reads (the packet format of com/lorvitor/Connection.java: marker 42, code, 16-bit
 * length low byte first, payload; all fields little-endian) and serves the resources the client
 * asks for (code 30) as plain placeholders drawn with java.awt. It listens on this machine only.
 *
 * Run: java stubs/server/GameServer.java [port]   (20161 by default)
 */
public final class GameServer implements Runnable {
    /** The codes of every packet received, in order, for whoever started the server. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 20161);
        System.out.println("Stand-in server on port " + server.port());
        server.run();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public GameServer start() {
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "stand-in client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int marker = in.read();
                if (marker == -1)
                    return;
                int code = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(data);
                System.out.println("Stand-in got code " + code + ", " + data.length + " bytes");
                received.add(code);
                if (marker != 42)
                    return;
                Packet answer = answer(code, new Reader(data));
                if (answer != null) {
                    synchronized (out) {
                        out.write(answer.bytes());
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Stand-in client gone: " + e);
        }
    }

    private Packet answer(int code, Reader in) throws IOException {
        if (code == 30) {
            int kind = in.u8();
            int id = in.u16();
            return new Packet(31).u8(kind).u16(id).raw(Resources.make(kind, id));
        }
        return null;
    }

    /** Reads the little-endian fields of a packet's payload. */
    static final class Reader {
        private final byte[] data;
        private int at;

        Reader(byte[] data) {
            this.data = data;
        }

        int u8() {
            return data[at++] & 0xff;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int s16() {
            return (short) u16();
        }

        int s32() {
            return u16() | u16() << 16;
        }

        String string(int length) {
            String s = new String(data, at, length, StandardCharsets.UTF_8);
            at += length;
            return s;
        }

        String string() {
            return string(u16());
        }

        String text() {
            return string(s32());
        }
    }

    /** Builds a packet with little-endian fields. */
    static final class Packet {
        private final int code;
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        Packet(int code) {
            this.code = code;
        }

        Packet u8(int v) {
            payload.write(v);
            return this;
        }

        Packet u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Packet s32(int v) {
            return u16(v).u16(v >> 16);
        }

        Packet raw(byte[] bytes) {
            payload.write(bytes, 0, bytes.length);
            return this;
        }

        Packet string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return u16(b.length).raw(b);
        }

        Packet text(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return s32(b.length).raw(b);
        }

        byte[] bytes() {
            byte[] body = payload.toByteArray();
            Packet whole = new Packet(0).u8(42).u8(code).u16(body.length).raw(body);
            return whole.payload.toByteArray();
        }
    }

    /** Draws the placeholder resources: fonts, the UI sheet, backgrounds, icons, images, sprites. */
    static final class Resources {
        static byte[] make(int kind, int id) throws IOException {
            if (kind < 16)
                return sprite(16 * (kind + 1), id);
            if (kind >= 32)
                return font(16 * (kind - 31), id == 1);
            if (kind >= 24 && id == 10)
                return sheet(16 * (kind - 23));
            if (kind >= 24 && (id == 8 || id == 9))
                return background(128 * (kind - 23), id == 8);
            int size = 16 * (kind >= 24 ? kind - 23 : kind - 16);
            return tile(kind >= 24 ? size * 3 : size, kind >= 24 ? size * 2 : size, id);
        }

        private static BufferedImage image(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        private static Graphics2D graphics(BufferedImage image) {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            return g;
        }

        private static byte[] png(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** The character drawn in each of the 256 slots, as BitmapFont.charIndex maps them. */
        private static char slotChar(int slot) {
            if (slot >= 32 && slot < 127)
                return (char) slot;
            if (slot >= 192)
                return (char) ('\u0410' + slot - 192);
            return slot == 0 ? '?' : 0;
        }

        /** BitmapFont's stream: image length, image, glyph height, then x, y, advance a slot. */
        static byte[] font(int menuSize, boolean bold) throws IOException {
            Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, menuSize * 9 / 16);
            FontMetrics metrics = graphics(image(1, 1)).getFontMetrics(font);
            int cellWidth = metrics.getMaxAdvance() + 1, height = metrics.getHeight();
            BufferedImage image = image(cellWidth * 16, height * 16);
            Graphics2D g = graphics(image);
            g.setFont(font);
            g.setColor(Color.WHITE);
            Packet metricInts = new Packet(0);
            for (int slot = 0; slot < 256; slot++) {
                char c = slotChar(slot);
                int x = slot % 16 * cellWidth, y = slot / 16 * height;
                if (c != 0)
                    g.drawString(String.valueOf(c), x, y + metrics.getAscent());
                metricInts.s32(x).s32(y).s32(c == 0 ? 0 : metrics.charWidth(c));
            }
            byte[] png = png(image);
            return new Packet(0).s32(png.length).raw(png).s32(height).raw(metricInts.payload.toByteArray())
                    .payload.toByteArray();
        }

        /** The UI sheet: 5 x 5 cells of the menu size, with the marks the client's code picks. */
        static byte[] sheet(int cell) throws IOException {
            BufferedImage image = image(cell * 5, cell * 5);
            Graphics2D g = graphics(image);
            g.setStroke(new BasicStroke(Math.max(1, cell / 16)));
            int in = cell / 4, mid = cell / 2;
            g.setColor(new Color(0x527088));
            g.fillRoundRect(2, cell + 2, cell * 2 - 4, cell - 4, in, in);      // list button
            g.setColor(Color.WHITE);
            g.drawLine(cell * 4 + mid + in / 2, in, cell * 4 + in, mid);       // back: <
            g.drawLine(cell * 4 + in, mid, cell * 4 + mid + in / 2, cell - in);
            g.drawLine(cell * 3 + in, in, cell * 4 - in, cell - in);            // close: x
            g.drawLine(cell * 3 + in, cell - in, cell * 4 - in, in);
            for (int i = 1; i <= 3; i++)                                        // menu: three bars
                g.drawLine(cell * 3 + in, cell + i * cell / 4, cell * 4 - in, cell + i * cell / 4);
            g.drawOval(in, in, cell - 2 * in, cell - 2 * in);                   // timer: a clock
            g.drawLine(mid, mid, mid, in + 2);
            g.drawRect(cell + 1, cell * 4 + 1, cell - 3, cell - 3);             // colour swatch frame
            g.drawLine(cell * 4 + mid, cell * 2 + in, cell * 4 + mid, cell * 3 - in); // screen centre
            g.drawLine(cell * 4 + in, cell * 2 + mid, cell * 5 - in, cell * 2 + mid);
            g.setColor(Color.YELLOW);
            g.fillOval(cell * 2 + in, cell + in, cell - 2 * in, cell - 2 * in); // coin
            g.fillOval(cell * 4 + in + in / 2, cell + in + in / 2, in, in);     // path dot
            return png(image);
        }

        static byte[] background(int size, boolean overlay) throws IOException {
            BufferedImage image = image(size * 2, size);
            Graphics2D g = graphics(image);
            if (!overlay) {
                g.setColor(new Color(0x0b1830));
                g.fillRect(0, 0, size * 2, size);
            }
            g.setColor(overlay ? new Color(0x80a0c0ff, true) : new Color(0x6080a0));
            for (int i = 0; i < (overlay ? 12 : 40); i++) {
                int dot = overlay ? 3 : 1;
                g.fillOval((i * 97 + 31) % (size * 2), (i * 53 + 17) % size, dot, dot);
            }
            return png(image);
        }

        /** An icon or image: a plain coloured block with its id. */
        static byte[] tile(int width, int height, int id) throws IOException {
            BufferedImage image = image(width, height);
            Graphics2D g = graphics(image);
            g.setColor(Color.getHSBColor(id * 0.13f, 0.5f, 0.7f));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 2));
            g.drawString(String.valueOf(id), 2, height * 2 / 3);
            return png(image);
        }

        /**
         * A sprite: id 50 is the animation a removed object plays (four growing rings, once), any
         * other id a ship with one frame for each of four turns. Stream as Sprite reads it.
         */
        static byte[] sprite(int gameSize, int id) throws IOException {
            int cell = gameSize * 2;
            BufferedImage image = image(cell * 4, cell);
            Graphics2D g = graphics(image);
            g.setColor(id == 50 ? Color.ORANGE : Color.getHSBColor(id * 0.17f, 0.6f, 0.9f));
            int c = cell / 2, r = gameSize * 3 / 4;
            for (int frame = 0; frame < 4; frame++) {
                int x = frame * cell + c;
                if (id == 50) {
                    int ring = r * (frame + 1) / 4;
                    g.drawOval(x - ring, c - ring, ring * 2, ring * 2);
                    continue;
                }
                double a = Math.toRadians(frame * 90);
                int[] xs = new int[3], ys = new int[3];
                for (int p = 0; p < 3; p++) {
                    double t = a + p * Math.PI * 2 / 3;
                    int length = p == 0 ? r : r / 2;
                    xs[p] = x + (int) Math.round(Math.cos(t) * length);
                    ys[p] = c + (int) Math.round(Math.sin(t) * length);
                }
                g.fillPolygon(xs, ys, 3);
            }
            byte[] png = png(image);
            byte[] frameData = id == 50 ? new byte[]{4, 12, 0, 1, 2, 3} : new byte[]{1, 10, 0};
            Packet out = new Packet(0).s32(png.length).raw(png).s32(frameData.length).raw(frameData).s32(4);
            for (int frame = 0; frame < 4; frame++)
                out.s32(frame * cell).s32(0).s32(cell).s32(cell).s32(-c).s32(-c);
            return out.payload.toByteArray();
        }
    }
}
