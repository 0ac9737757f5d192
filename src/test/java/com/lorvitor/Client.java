package com.lorvitor;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import server.GameServer;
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

    /** The widget of the open menu whose label is given, or null. */
    static Widget item(String label) {
        Widget[] items = GameManager.board.menu.getChildren();
        for (int i = 0; items != null && i < items.length; i++)
            if (items[i] != null && items[i].label.equals(label))
                return items[i];
        return null;
    }

    static void tap(Widget widget) {
        tap(widget.getAbsoluteX() + widget.getWidth() / 2, widget.getAbsoluteY() + widget.getHeight() / 2);
    }

    static void tap(int x, int y) {
        Main.canvas.pointerPressed(x, y);
        Main.canvas.pointerReleased(x, y);
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, Canvas.UP, ...). */
    static void action(int gameAction) {
        key(Main.canvas.getKeyCode(gameAction));
    }

    static void key(int code) {
        Main.canvas.keyPressed(code);
        Main.canvas.keyReleased(code);
    }
}
