/*
 * Exercises the menus reached from the main menu: the wrapped help text, text fields edited
 * through a native TextBox, settings that change sound, sizes, language and a label and get saved,
 * and navigation by keys, long presses and the pointer. The client is started once for the class,
 * and after each test the @After method waits for the main menu to return, so every test has to
 * end there. Widgets are found by label through Client.item, or by index in the open menu's
 * children, so the indexes here follow the order each menu lists its items.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import porting.Model;
import unnamed.LabelChooser;
import unnamed.TextBlock;
import unnamed.TextField;
import unnamed.Widget;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    /** Each test starts and ends on the main menu. */
    @After
    public void mainMenu() throws Exception {
        // An item labelled exit is what marks the main menu as back.
        Client.waitFor("the main menu", () -> Client.item("exit") != null);
    }

    private static Widget[] items() {
        // Children of whichever menu is open now, so the same index means different widgets on
        // different screens.
        return GameManager.board.menu.getChildren();
    }

    private static void tapHalf(Widget widget, boolean right) {
        // Taps 2 pixels in from the left or right edge; on a LabelChooser the left side steps back
        // and the right side steps forward.
        Client.tap(widget, right ? widget.getWidth() - 2 : 2);
    }

    @Test
    public void helpShowsTheWelcomeTextWrappedAndOkSelectsHelp() throws Exception {
        Client.tap(Client.item("help"));
        // The joined lines must equal the welcome text minus its newlines, so wrapping drops
        // nothing else, and every line must fit the block's width in tiles[0].
        TextBlock text = (TextBlock) items()[0];
        assertEquals(BitmapFont.textWelcome.replace("\n", ""), String.join("", text.lines));
        for (String line : text.lines)
            assertTrue(line, GameManager.tiles[0].measureWidth(line) <= text.getWidth());
        Client.tap(Client.item("ok"));
        // OK returns to the main menu with Help, index 3, selected.
        assertEquals(3, GameManager.board.menu.selectedIndex);
    }

    @Test
    public void textFieldsEditInTheTextBoxOkKeepsTheTextCancelLeavesIt() throws Exception {
        Client.tap(Client.item("enter"));
        TextField login = (TextField) items()[1], password = (TextField) items()[3];
        // The TextBox opened for a field must start with that field's text.
        TextBox box = Client.textBox(login);
        assertEquals(login.text, box.getString());
        box.setString("neo");
        // okCommand writes the text back and shows the canvas again, while backCommand leaves the
        // field unchanged and keeps the form open.
        Client.command("okCommand");
        assertEquals("neo", login.text);
        assertSame(Main.canvas, Main.display.getCurrent());
        Client.textBox(login).setString("trinity");
        Client.command("backCommand");
        assertEquals("neo", login.text);
        assertNotNull("the form stays", Client.item("ok"));
        box = Client.textBox(password);
        // Masking with PASSWORD keeps only that modifier bit, which the password box must carry.
        assertEquals(javax.microedition.lcdui.TextField.PASSWORD, box.getConstraints() & javax.microedition.lcdui.TextField.PASSWORD);
        Client.command("backCommand");
        // Board child 1 is tapped to leave the form; playerName must then hold "neo", the text
        // confirmed earlier.
        Client.tap(GameManager.board.getChildren()[1]);
        assertEquals("back keeps what was typed", "neo", GameManager.playerName);
    }

    @Test
    public void settingsApplySaveAndASizeChangeReloadsTheFonts() throws Exception {
        Client.tap(Client.item("set"));
        LabelChooser sound = (LabelChooser) items()[1];
        // The left half turns sound off, and SoundPlayer's static player field must become null;
        // the right half turns it on and the field must be set again.
        tapHalf(sound, false);
        assertFalse(GameManager.sound.enabled);
        assertNull("the music stopped", Client.field(SoundPlayer.class, "player", null));
        tapHalf(sound, true);
        assertTrue(GameManager.sound.enabled);
        assertNotNull("the music again", Client.field(SoundPlayer.class, "player", null));

        tapHalf(items()[5], true);  // menu size 32
        tapHalf(items()[7], true);  // one more line in chat
        tapHalf(items()[9], true);  // Russian
        ((TextField) items()[10]).text = "Hello there!";
        // Baselines for the checks made after the settings are applied.
        int lines = GameManager.chatLines, asked = Client.count(30);
        // Tapping board child 1 applies the settings and returns to the main menu with Settings,
        // index 2, selected.
        Client.tap(GameManager.board.getChildren()[1]);

        assertEquals(2, GameManager.board.menu.selectedIndex);
        assertEquals(32, GameManager.gridHeight);
        assertEquals(lines + 1, GameManager.chatLines);
        // textExit must take the value that the Russian language gives.
        assertEquals("\u0412\u044b\u0445\u043e\u0434", BitmapFont.textExit);
        assertEquals("Hello there!", GameManager.labels[0]);
        // The new fonts count as loaded when count(30) has risen by at least two and tiles[1] has
        // a glyph height over 20.
        Client.waitFor("the fonts of menu size 32", () -> Client.count(30) >= asked + 2
                && GameManager.tiles[1].glyphHeight > 20);
        // openRecordStore with createIfNecessary false throws when the store is missing, so this
        // asserts that store "33-1" exists: kind 32 + 32 / 16 - 1 = 33, id 1.
        RecordStore.openRecordStore("33-1", false).closeRecordStore();

        RecordStore store = RecordStore.openRecordStore("OrganicA", false);
        // The saved record is read in the order it was written: three strings, the sound flag (0
        // for on), chat lines, an unchecked short and int, an int that must be 1, grid width, grid
        // height 32, then the label.
        InputStream saved = Model.readFirstRecord(store.enumerateRecords(null, null, false));
        store.closeRecordStore();
        for (int i = 0; i < 3; i++)
            DataIO.readString(saved);
        assertEquals("sound on", 0, DataIO.readInt(saved));
        assertEquals(lines + 1, DataIO.readInt(saved));
        DataIO.readShort(saved);
        DataIO.readInt(saved);
        assertEquals(1, DataIO.readInt(saved));
        assertEquals(GameManager.gridWidth, DataIO.readInt(saved));
        assertEquals(32, DataIO.readInt(saved));
        assertEquals("Hello there!", DataIO.readString(saved));

        Client.tap(Client.item("set"));
        int before = Client.count(30);
        // Clear must remove the OrganicA store; listRecordStores returns null when no stores
        // exist, which also passes. The fonts must then be asked for again, exactly two more
        // counts.
        Client.tap(Client.item("clear"));
        String[] stores = RecordStore.listRecordStores();
        assertFalse("the stores dropped", stores != null && Arrays.asList(stores).contains("OrganicA"));
        Client.waitFor("the fonts asked again", () -> Client.count(30) == before + 2);
        // The BitmapFont texts are static, so the language is reset to index 0 for the tests that
        // follow.
        BitmapFont.loadLanguage(0);
    }

    @Test
    public void keysMoveTheFocusStepChoosersPageAndPressAndALongPressSelects() throws Exception {
        Client.tap(Client.item("set"));
        // Settings opens with item 1 focused; DOWN skips to 3, the next item that takes focus, and
        // UP returns to 1.
        assertEquals(1, GameManager.board.menu.selectedIndex);
        Client.action(Canvas.DOWN);
        assertEquals("the next item that takes focus", 3, GameManager.board.menu.selectedIndex);
        Client.action(Canvas.UP);
        assertEquals(1, GameManager.board.menu.selectedIndex);
        // From 1, three DOWN steps land on 3, 5, then 7, the chat lines chooser.
        for (int i = 0; i < 3; i++)
            Client.action(Canvas.DOWN);
        LabelChooser lines = (LabelChooser) items()[7];
        assertEquals(7, GameManager.board.menu.selectedIndex);
        String value = lines.getText();
        // RIGHT must change the focused chooser's value, and LEFT must restore it.
        Client.action(Canvas.RIGHT);
        assertNotEquals(value, lines.getText());
        Client.action(Canvas.LEFT);
        assertEquals(value, lines.getText());

        // Pound pages down, keeping the focused item at or below the scroll offset; star pages
        // back to offset 0.
        Client.key(Canvas.KEY_POUND);
        assertTrue("paged down", GameManager.board.menu.scrollY > 0);
        Widget first = items()[GameManager.board.menu.selectedIndex];
        assertTrue(first.offsetY >= GameManager.board.menu.scrollY);
        Client.key(Canvas.KEY_STAR);
        assertEquals(0, GameManager.board.menu.scrollY);

        // The left soft key acts as back and selects Settings, index 2, on the main menu.
        Client.key(GameManager.softKeyLeft);
        assertEquals("back pressed", 2, GameManager.board.menu.selectedIndex);
        // UP then FIRE presses Register; the board's last child must show the rules text.
        Client.action(Canvas.UP);
        Client.action(Canvas.FIRE);
        assertEquals("register pressed: the rules", BitmapFont.textRules, Client.field(TextBlock.class, "text",
                GameManager.board.getChildren()[GameManager.board.getChildren().length - 1]));
        // OK leaves the rules, and board child 1 backs out of the registration form.
        Client.tap(Client.item("ok"));
        Client.tap(GameManager.board.getChildren()[1]);

        // holding fire on Settings selects it (event 2), which opens it; the release is swallowed
        int fire = Main.canvas.getKeyCode(Canvas.FIRE);
        assertEquals("back on the register form selects Register", 1, GameManager.board.menu.selectedIndex);
        Client.action(Canvas.DOWN);
        // FIRE is held until Settings opens without a release; the release that follows must not
        // act on the opened screen, so clear must still be there.
        Main.canvas.keyPressed(fire);
        Client.waitFor("the long press", () -> Client.item("clear") != null);
        Main.canvas.keyReleased(fire);
        assertNotNull(Client.item("clear"));
        Client.key(GameManager.softKeyLeft);

        // and so does holding the pointer on Help
        Widget help = Client.item("help");
        // The pointer held 4 pixels inside Help's top-left corner must open Help before it is
        // released.
        Main.canvas.pointerPressed(help.getAbsoluteX() + 4, help.getAbsoluteY() + 4);
        Client.waitFor("the long press", () -> Client.item("ok") != null);
        Main.canvas.pointerReleased(help.getAbsoluteX() + 4, help.getAbsoluteY() + 4);
        Client.tap(Client.item("ok"));
    }
}
