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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the game's server, which can't be had. It is written from what the client
 * sends and reads (the packet format of com/lorvitor/Connection.java: marker 42, code, 16-bit
 * length low byte first, payload; all fields little-endian) and serves the resources the client
 * asks for (code 30) as plain placeholders drawn with java.awt. It keeps its accounts in memory:
 * registration (code 0), log in (code 1) with a small world of the player's ships, neighbours'
 * ships and neutral objects, moves along a path (code 7), chat with the neighbours (code 10), and
 * a menu with every kind of item (code 17), whose answers (code 41) it reports back. It listens
 * on this machine only.
 *
 * Run: java stubs/server/GameServer.java [port]   (20161 by default)
 */
public final class GameServer implements Runnable {
    /** The codes of every packet received, in order, for whoever started the server. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;
    private final List<OutputStream> clients = new ArrayList<>();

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

    /** Stops listening and drops every client, as a server that goes away. */
    public void close() throws IOException {
        socket.close();
        synchronized (clients) {
            for (OutputStream out : clients)
                out.close();
        }
    }

    /** Sends a packet to every client. */
    public void sendAll(int code, byte[] payload) throws IOException {
        synchronized (clients) {
            for (OutputStream out : clients)
                out.write(new Packet(code).raw(payload).bytes());
        }
    }

    private void serve(Socket client) {
        OutputStream out = null;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            synchronized (clients) {
                clients.add(out);
            }
            Session session = new Session();
            for (int marker; (marker = in.read()) == 42; ) {
                int code = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(data);
                System.out.println("Stand-in got code " + code + ", " + data.length + " bytes");
                received.add(code);
                List<Packet> answers;
                synchronized (accounts) {
                    answers = session.answer(code, new Reader(data));
                }
                synchronized (clients) {
                    for (Packet answer : answers)
                        out.write(answer.bytes());
                }
            }
        } catch (IOException e) {
            System.out.println("Stand-in client gone: " + e);
        } finally {
            synchronized (clients) {
                clients.remove(out);
            }
        }
    }

    /** A player's account, kept in memory with the objects of the player's world. */
    static final class Account {
        final int id;
        final String password, ship;
        final List<Thing> things = new ArrayList<>();

        Account(int id, String password, String ship) {
            this.id = id;
            this.password = password;
            this.ship = ship;
        }
    }

    /** An object of a world: position in world units (64 a tile), angle in half degrees. */
    static final class Thing {
        final int id, view;
        int x, y, angle, owner, code;

        Thing(int id, int x, int y, int owner, int view, int code) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.owner = owner;
            this.view = view;
            this.code = code;
        }

        Packet write(Packet p) {
            return p.s32(id).u16(x).u16(y).u8(angle).s32(owner).u16(view).u8(0).u8(code);
        }
    }

    static final int GRID = 2048, EXPLOSION = 50;
    static final int[] NEIGHBOURS = {901, 902, 903, 904};
    static final String[] NEIGHBOUR_NAMES = {"Red Fleet", "Violet Wing", "Magenta Corsairs", "Amber Traders"};
    private final Map<String, Account> accounts = new HashMap<>();
    private int nextId = 1;

    /** What one connection has said: the account it logged in with. */
    final class Session {
        private Account account;
        private String login;

        List<Packet> answer(int code, Reader in) throws IOException {
            List<Packet> out = new ArrayList<>();
            if (code == 30) {
                int kind = in.u8();
                int id = in.u16();
                out.add(new Packet(31).u8(kind).u16(id).raw(Resources.make(kind, id)));
            } else if (code == 0 || code == 1) {
                in.u8();
                in.s32();
                in.string();
                login = in.string();
                String password = in.string();
                String ship = code == 0 ? in.string() : null;
                account = accounts.get(login);
                if (code == 0 && account != null) {
                    account = null;
                    out.add(message("Registration", "The login " + login + " is taken."));
                } else if (code == 0) {
                    accounts.put(login, account = new Account(nextId++, password, ship));
                    out.add(new Packet(11).u8(0).s32(account.id).string("signature-" + account.id));
                    out.add(new Packet(18).u16(100));
                    out.add(new Packet(19).u16(300));
                } else if (account == null || !account.password.equals(password)) {
                    account = null;
                    out.add(message("Login", "Wrong login or password."));
                } else {
                    out.add(world());
                    out.add(new Packet(10).s32(3).string("Welcome, [b]" + login + "[/b]! Your ship " + account.ship + " is ready."));
                }
            } else if (code == 7 && account != null) {
                int id = in.s32(), count = in.u8(), x = 0, y = 0;
                for (int i = 0; i < count; i++) {
                    x = in.s16();
                    y = in.s16();
                }
                Thing ship = find(id);
                if (ship != null && count > 0)
                    move(ship, x, y, out);
            } else if (code == 10 && account != null) {
                int to = in.s32();
                String text = in.string(), name = "someone";
                for (int i = 0; i < NEIGHBOURS.length; i++)
                    name = NEIGHBOURS[i] == to ? NEIGHBOUR_NAMES[i] : name;
                out.add(new Packet(10).s32(0).string("[b]" + login + "[/b] to " + name + ": " + text));
                out.add(new Packet(10).s32(1).string("[b]" + name + "[/b] to " + login + ": got it"));
            } else if (code == 17 && account != null) {
                String[] items = {"TBuild or buy parts for your ship.", "Cff8000Prices in coins.",
                        "E" + account.ship, "F5\n1\n10", "Lsmall\nSmall hull\nlarge\nLarge hull", "I20",
                        "U21|Shield", "U22|Laser|10", "Vbuy\n23|Engine|25", "Bbuild\nBuild", "B@refresh\nAsk again"};
                Packet menu = new Packet(41).u8(7).string("^Shipyard").u8(items.length);
                for (String item : items)
                    menu.text(item);
                out.add(menu);
            } else if (code == 41 && account != null) {
                int header = in.u8(), count = in.u8();
                List<String> texts = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    texts.add(in.text());
                String pressed = texts.remove(texts.size() - 1);
                String got = "menu " + header + ", values " + String.join(", ", texts) + ", button " + pressed;
                if (pressed.startsWith("@"))
                    out.add(new Packet(10).s32(2).string("[i]Shipyard[/i]: " + got));
                else
                    out.add(message("Shipyard", "Received " + got + "."));
            } else if (code == 2) {
                System.out.println("Client log: " + in.string());
            }
            return out;
        }

        private Packet message(String title, String text) {
            return new Packet(2).string(title).text(text);
        }

        /** The world (code 3, state 1): neighbours, grid size and every object. */
        private Packet world() {
            if (account.things.isEmpty()) {
                for (int i = -1; i <= 1; i++)
                    account.things.add(new Thing(nextId++, i * 192, i * -64, account.id, 1, 80 - i * 10));
                for (int i = 0; i < NEIGHBOURS.length; i++)
                    account.things.add(new Thing(nextId++, -384 + i * 256, -320, NEIGHBOURS[i], 2 + i, 50));
                account.things.add(new Thing(nextId++, 0, 320, 0, 7, 100));
                account.things.add(new Thing(nextId++, 384, 256, 0, 7, 100));
            }
            Packet p = new Packet(3).u8(1).s32(account.id);
            for (int i = 0; i < 5; i++)
                p.s32(i < NEIGHBOURS.length ? NEIGHBOURS[i] : -1).string(i < NEIGHBOURS.length ? NEIGHBOUR_NAMES[i] : "");
            p.u16(GRID).u16(account.things.size());
            for (Thing t : account.things)
                t.write(p);
            return p;
        }

        private Thing find(int id) {
            for (Thing t : account.things)
                if (t.id == id)
                    return t;
            return null;
        }

        /**
         * Moves the ship to the path's end, turned toward it, at some cost to its code (step,
         * code 6). Another owner's object lying there is removed with an animation (code 5) and
         * an object of the player takes its place (code 4).
         */
        private void move(Thing ship, int x, int y, List<Packet> out) {
            if (ship.owner != account.id)
                return;
            ship.angle = (int) Math.round((Math.toDegrees(Math.atan2(y - ship.y, x - ship.x)) + 360) % 360 / 2) % 180;
            ship.x = x;
            ship.y = y;
            ship.code = Math.max(1, ship.code - 5);
            out.add(new Packet(6).u16(1).s32(ship.id).u8(3).u16(x).u16(y).u8(ship.angle).u8(0).u8(ship.code));
            for (Thing t : new ArrayList<>(account.things)) {
                if (t.owner != account.id && Math.abs(t.x - x) < 64 && Math.abs(t.y - y) < 64) {
                    account.things.remove(t);
                    out.add(new Packet(5).u16(t.id).u8(EXPLOSION));
                    Thing taken = new Thing(nextId++, t.x, t.y, account.id, 1, 40);
                    account.things.add(taken);
                    out.add(taken.write(new Packet(4)));
                }
            }
        }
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
            int cell = gameSize * 3 / 2;
            BufferedImage image = image(cell * 4, cell);
            Graphics2D g = graphics(image);
            g.setColor(id == 50 ? Color.ORANGE : Color.getHSBColor(id * 0.17f, 0.6f, 0.9f));
            int c = cell / 2, r = gameSize * 5 / 8;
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
