/*
 * Tests chat, menus built by the server, and resource caching for one session, which
 * Client.startLoggedIn registers and logs in as "chatter". Each test taps HUD or menu widgets or
 * presses keys. It then waits on server packet counts by code, the message log's lines or the
 * menu's widgets. The tests share that one session, its open screens and its record stores.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Button;
import unnamed.ImageWidget;
import unnamed.LabelChooser;
import unnamed.NumberPicker;
import unnamed.TextBlock;
import unnamed.TextField;
import unnamed.WeightedRow;
import unnamed.Widget;

public class ChatAndMenuTest {
    @BeforeClass
    public static void logIn() throws Exception {
        Client.startLoggedIn("chatter");
    }

    /**
     * fromEnd 0 gives the newest log line, and 1 gives the line before it.
     */
    private static TextBlock logLine(int fromEnd) {
        Widget[] lines = GameManager.board.messageLog.getChildren();
        return (TextBlock) lines[lines.length - 1 - fromEnd];
    }

    private static String text(TextBlock block) {
        // Joins the block's lines with no separator, so whole messages can be compared.
        return String.join("", block.lines);
    }

    @Test
    public void chatPicksANeighbourAndAPhraseOrCustomTextAndShowsTheLinesWithoutMarkup() throws Exception {
        // Counting code 10 packets first lets the wait below expect exactly one more.
        int sent = Client.count(10);
        // Picking neighbour c0 leaves only its button and shows the phrase buttons, t9 being
        // Custom.
        Client.tap(Client.hud("c0"));
        assertNull("only the picked neighbour", Client.hud("c1"));
        assertNotNull("the nine phrases and Custom", Client.hud("t9"));
        Client.tap(Client.hud("t2"));
        Client.waitFor("the phrase sent", () -> Client.count(10) == sent + 1);
        Client.waitFor("the answer", () -> text(logLine(0)).equals("Red Fleet to chatter: got it"));
        assertEquals("chatter to Red Fleet: " + GameManager.labels[2], text(logLine(1)));
        // Incoming and outgoing lines are drawn in different colours.
        assertNotEquals(logLine(0).color, logLine(1).color);
        assertNotNull("all neighbours again", Client.hud("c3"));

        // With no neighbour picked, key '2' picks c1. Once one is picked, key '9' opens a TextBox
        // for custom text.
        Client.key('2');
        assertNotNull(Client.hud("c1"));
        assertNull(Client.hud("c0"));
        int menus = Client.count(17);
        Client.key('9');
        Client.waitFor("the text box", () -> Main.display.getCurrent() instanceof TextBox);
        ((TextBox) Main.display.getCurrent()).setString("See you");
        // Client.command sends OK and then the soft key's release to the canvas, as a device does.
        // That release must not also ask for the menu (code 17).
        Client.command("okCommand");
        Client.waitFor("the custom line", () -> text(logLine(0)).equals("Violet Wing to chatter: got it"));
        assertEquals("chatter to Violet Wing: See you", text(logLine(1)));
        assertEquals("no menu asked by OK's release", menus, Client.count(17));

        int height = GameManager.board.messageLog.getHeight();
        // The log is at most chatLines glyph rows high, and after a 5000 ms tick it is shorter.
        assertTrue(height <= GameManager.tiles[0].glyphHeight * GameManager.chatLines);
        GameManager.board.tick(5000);
        assertTrue("the strip shrinks", GameManager.board.messageLog.getHeight() < height);
    }

    private static void openMenu() throws InterruptedException {
        Client.tap(Client.hud("menu"));
        // The menu counts as open only once "build" exists and the board has its four children,
        // which include back and close.
        Client.waitFor("the server's menu", () -> Client.item("build") != null
                && GameManager.board.getChildren() != null && GameManager.board.getChildren().length == 4);
    }

    @Test
    public void serverMenuShowsEveryItemKindAndSendsItsValuesBack() throws Exception {
        // The original gridHeight is saved and put back before @refresh is tapped.
        int menuSize = GameManager.gridHeight;
        GameManager.gridHeight = 32;  // images are sized at every menu size
        openMenu();
        Widget[] items = GameManager.board.menu.getChildren();
        // Expected widget classes in menu order. A mismatch means the server's item kinds are no
        // longer all mapped.
        Class<?>[] kinds = {TextBlock.class, TextBlock.class, TextField.class, NumberPicker.class, LabelChooser.class,
                ImageWidget.class, WeightedRow.class, WeightedRow.class, Button.class, Button.class, Button.class};
        assertEquals(kinds.length, items.length);
        for (int i = 0; i < kinds.length; i++)
            assertEquals(kinds[i], items[i].getClass());
        assertEquals("back and close", 4, GameManager.board.getChildren().length);
        // Scrolls the image to the panel's top, then repaints until its height is twice
        // gridHeight, 64 at size 32.
        GameManager.board.menu.scroll(items[5].offsetY - GameManager.board.menu.scrollY);
        Client.waitFor("the image sized from its image", () -> {
            Client.render();
            return items[5].getHeight() == GameManager.gridHeight * 2;
        });

        int answers = Client.count(41);
        // Hawk is confirmed with OK, then Kite is cancelled. The chat line later shows Hawk, so
        // Cancel keeps the earlier text.
        Client.textBox(items[2]).setString("Hawk");
        Client.command("okCommand");
        Client.textBox(items[2]).setString("Kite");
        Client.command("backCommand");
        assertEquals("no answer sent by OK's or Cancel's release", answers, Client.count(41));
        // Tapping 2 px from the right edge steps the picker and the chooser, which gives 6 and
        // large.
        Client.tap(items[3], items[3].getWidth() - 2);
        Client.tap(items[4], items[4].getWidth() - 2);
        GameManager.gridHeight = menuSize;
        Client.tap(Client.item("@refresh"));
        // The server echoes the @refresh answer as a chat line and keeps the menu open.
        Client.waitFor("the chat line", () -> text(logLine(0)).startsWith("Shipyard: menu 7, values Hawk, 6, large, button @refresh"));
        assertNotNull("the menu stays open", Client.item("build"));

        Client.tap(Client.item("build"));
        Client.waitFor("the server's message", () -> GameManager.level.redraw);
        assertEquals("Received menu 7, values Hawk, 6, large, button build.", text((TextBlock) GameManager.board.menu.getChildren()[0]));
        Client.tap(Client.item("ok"));
        Client.waitForGameView();
        // Two code 41 answers were sent, from @refresh and from build.
        assertEquals(answers + 2, Client.count(41));

        // The left soft key opens the menu. The right soft key closes it and sends a third answer,
        // which the server answers with a message.
        Client.key(GameManager.softKeyLeft);
        Client.waitFor("the menu by the soft key", () -> Client.item("build") != null);
        Client.key(GameManager.softKeyRight);
        Client.waitFor("the close answered", () -> Client.count(41) == answers + 3 && GameManager.level.redraw);
        Client.tap(Client.item("ok"));
        Client.waitForGameView();
    }

    @Test
    public void resourcesComeFromTheServerOnceThenFromTheRecordStore() throws Exception {
        openMenu();
        Client.tap(GameManager.board.getChildren()[1]);
        Client.waitFor("the back answered", () -> GameManager.level.redraw);
        Client.tap(Client.item("ok"));
        Client.waitForGameView();
        // Names follow ImageLoader's "kind-id": an image and an icon, whose kinds are offset by
        // the menu size, and a sprite, whose kind comes from gridWidth.
        RecordStore.openRecordStore((24 + GameManager.gridHeight / 16 - 1) + "-20", false).closeRecordStore();
        RecordStore.openRecordStore((17 + GameManager.gridHeight / 16 - 1) + "-21", false).closeRecordStore();
        RecordStore.openRecordStore((GameManager.gridWidth / 16 - 1) + "-1", false).closeRecordStore();

        int asked = Client.count(30);
        // With the memory cache empty, loads must come from the record stores, so the code 30
        // request count must not change.
        ImageLoader.clearCache();
        openMenu();
        Client.waitFor("the image from the store", () -> {
            Client.render();
            return GameManager.board.menu.getChildren()[5].getHeight() > 0;
        });
        // ImageLoader calls the listener inside load only for a cached or stored resource, so the
        // sprite is set at once here.
        WorldObject ship = GameManager.controller.readObject(new java.io.ByteArrayInputStream(
                new byte[]{99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 50}));
        assertNotNull("a sprite from the store", ship.sprite);
        // The pause leaves time for any request to reach the server before the count is compared.
        Thread.sleep(1500);
        assertEquals(asked, Client.count(30));
    }
}
