/*
 * Drives account registration and login from end to end through canvas taps, against the server
 * that Client starts once for the class. It covers a first registration, a refused duplicate, a
 * refused password and a successful login.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ScrollPanel;
import unnamed.TextField;

/**
 * registered_accountLogsIn logs in as "ace", which register creates, so the methods must run in
 * name order: "register" sorts first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    @Test
    public void register() throws Exception {
        Client.tap(Client.item("reg"));
        assertNotNull("the rules", Client.item("ok"));
        Client.tap(Client.item("ok"));
        // Opening the form closes the connection, and submitting it opens a new one, which the
        // next assertion checks.
        assertTrue("the form closed the connection", GameManager.connection.closed);
        Client.submit("ace", "secret", "Comet");
        assertFalse(GameManager.connection.closed);
        assertNull("the wait notice", ScrollPanel.listener);
        Client.waitForGameView();
        // Exactly one code 0 packet has reached the server by the time the game view shows.
        assertEquals(1, Client.count(0));
        assertTrue(GameManager.deviceSignature.startsWith("signature-"));
        // Opening without creation throws if the store is absent, so this proves registration
        // saved it.
        RecordStore.openRecordStore("OrganicA", false).closeRecordStore();
        // World's coins and timerEnd are private statics, so they are read by reflection.
        Client.waitFor("coins and timer", () -> (Integer) Client.field(World.class, "coins", null) == 100
                && (Integer) Client.field(World.class, "timerEnd", null) > 0);

        // A taken login is refused with the server's message, whose OK brings the form back.
        GameManager.level.showScreen(0);
        Client.register("ace", "other", "Nova");
        Client.waitFor("the refusal", () -> GameManager.level.redraw);
        Client.tap(Client.item("ok"));
        // Fields sit at odd indexes, as in Client.submit: after the refusal, the login at 1 and
        // the ship at 5 keep their values.
        assertEquals("ace", ((TextField) GameManager.board.menu.getChildren()[1]).text);
        assertEquals("Nova", ((TextField) GameManager.board.menu.getChildren()[5]).text);
        Client.tap(GameManager.board.getChildren()[1]);
        assertNotNull("back on the main menu", Client.item("exit"));
    }

    @Test
    public void registered_accountLogsIn() throws Exception {
        String saved = GameManager.password;
        PrintStream out = System.out;
        // Captures System.out while the login runs, so the check below covers everything the login
        // printed.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            Client.logIn("ace", "wrong");
        } finally {
            System.setOut(out);
        }
        assertFalse("the saved password is not printed", log.toString().contains(saved));
        Client.waitFor("the refusal", () -> GameManager.level.redraw);
        Client.tap(Client.item("ok"));
        assertEquals("ace", ((TextField) GameManager.board.menu.getChildren()[1]).text);
        Client.submit("ace", "secret");
        Client.waitForGameView();
        Client.waitFor("the world", () -> Client.objects().size() == 9);
    }
}
