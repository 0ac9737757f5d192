package com.lorvitor;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import server.GameServer;
import unnamed.ScrollPanel;
import unnamed.TextField;
import unnamed.Widget;

/** Starts the stand-in server and the MIDlet headless in this JVM, and drives the canvas. */
final class Client {
    static GameServer server;

    static void start() throws Exception {
        server = new GameServer(0).start();
        System.setProperty("server.url", "socket://127.0.0.1:" + server.port());
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", Main.class.getName()});
        waitFor("the main menu", () -> GameManager.level != null && item("exit") != null);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
    }

    static int count(int code) {
        synchronized (server.received) {
            return (int) server.received.stream().filter(c -> c == code).count();
        }
    }

    /** The widget of the open menu whose label is given, or null, also while the menu is not yet laid out. */
    static Widget item(String label) {
        Widget[] items = GameManager.board.menu.getChildren();
        // show clears the board's children, sets the menu's items, and sets the board's children again at the end of layout
        for (int i = 0; items != null && GameManager.board.getChildren() != null && i < items.length; i++)
            if (items[i] != null && items[i].label.equals(label))
                return items[i];
        return null;
    }

    /** Taps the widget's centre, first scrolling its panel to show it as a user's drag would. */
    static void tap(Widget widget) {
        tap(widget, widget.getWidth() / 2);
    }

    /** Taps the widget x pixels from its left edge, scrolled into view. */
    static void tap(Widget widget, int x) {
        ScrollPanel panel = widget.parent;
        if (panel != null && widget.offsetY + widget.getHeight() > panel.scrollY + panel.getHeight())
            panel.scroll(widget.offsetY + widget.getHeight() - panel.scrollY - panel.getHeight());
        if (panel != null && widget.offsetY < panel.scrollY)
            panel.scroll(widget.offsetY - panel.scrollY);
        tap(widget.getAbsoluteX() + x, widget.getAbsoluteY() + widget.getHeight() / 2);
    }

    static void tap(int x, int y) {
        Main.canvas.pointerPressed(x, y);
        Main.canvas.pointerReleased(x, y);
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, Canvas.UP, ...). */
    static void action(int gameAction) {
        key(Main.canvas.getKeyCode(gameAction));
    }

    /** Fills the open form's text fields at the given indexes (1, 3, 5) and taps OK. */
    static void submit(String... values) throws InterruptedException {
        waitFor("the form", () -> item("ok") != null && GameManager.board.menu.getChildren().length > 2 * values.length);
        // a user's time to type, in which the threads of a connection closed before the form end
        waitFor("the closed connection's threads", () -> !GameManager.connection.closed || !alive("writer") && !alive("reader"));
        for (int i = 0; i < values.length; i++)
            ((TextField) GameManager.board.menu.getChildren()[2 * i + 1]).text = values[i];
        tap(item("ok"));
    }

    private static boolean alive(String thread) {
        Thread t = (Thread) field(Connection.class, thread, GameManager.connection);
        return t != null && t.isAlive();
    }

    static void register(String login, String password, String ship) throws InterruptedException {
        tap(item("reg"));
        tap(item("ok"));
        submit(login, password, ship);
    }

    static void logIn(String login, String password) throws InterruptedException {
        tap(item("enter"));
        submit(login, password);
    }

    /** Starts, registers an account, logs in with it and waits for the world and its sprites. */
    static void startLoggedIn(String login) throws Exception {
        start();
        register(login, "pw", "Swift");
        waitForGameView();
        GameManager.level.showScreen(0);
        logIn(login, "pw");
        waitForGameView();
        waitFor("the world with its sprites", () -> {
            List<WorldObject> objects = objects();
            return objects.size() == 9 && objects.stream().allMatch(o -> o.sprite != null)
                    && field(World.class, "backgroundImage", null) != null;
        });
    }

    /** The game view's HUD widget whose label is given, or null. */
    static Widget hud(String label) {
        for (Widget widget : GameManager.board.getChildren())
            if (widget.label.equals(label))
                return widget;
        return null;
    }

    /** Waits for the game view: no menu open and the world's HUD listening. */
    static void waitForGameView() throws InterruptedException {
        waitFor("the game view", () -> !GameManager.board.hasItems() && ScrollPanel.listener == GameManager.controller
                && GameManager.board.getChildren() != null);
    }

    /** The world's objects, in list (drawing) order. */
    static List<WorldObject> objects() {
        List<WorldObject> list = new ArrayList<>();
        synchronized (GameManager.controller) {
            for (WorldObject o = (WorldObject) field(World.class, "objects", GameManager.controller); o != null; o = o.next)
                list.add(o);
        }
        return list;
    }

    /** A private field's value, of the given object or static. */
    static Object field(Class<?> type, String name, Object of) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the canvas into an image and returns its pixels. */
    static int[] render() {
        int w = GameManager.screenWidth, h = GameManager.screenHeight;
        Image image = Image.createImage(w, h);
        Main.canvas.paint(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    static boolean shows(int[] pixels, int color) {
        for (int pixel : pixels)
            if ((pixel | 0xff000000) == color)
                return true;
        return false;
    }

    /** Taps a text field and returns the text box it opens. */
    static TextBox textBox(Widget field) throws InterruptedException {
        tap(field);
        waitFor("the text box", () -> Main.display.getCurrent() instanceof TextBox);
        return (TextBox) Main.display.getCurrent();
    }

    /** Gives the open text box's okCommand or backCommand as the window does: its soft key's release then goes to the canvas. */
    static void command(String name) throws InterruptedException {
        GameManager.board.commandAction((Command) field(MenuScreen.class, name, GameManager.board), Main.display.getCurrent());
        waitFor("the canvas", () -> Main.display.getCurrent() == Main.canvas);
        Main.canvas.keyReleased(name.equals("okCommand") ? GameManager.softKeyRight : GameManager.softKeyLeft);
    }

    static void key(int code) {
        Main.canvas.keyPressed(code);
        Main.canvas.keyReleased(code);
    }
}
