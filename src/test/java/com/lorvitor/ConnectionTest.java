/*
 * Tests three failure paths in one session: a packet with bytes the client leaves unread, a server
 * that shuts down, and a login attempt while it is down. The client reports the unread bytes with
 * a code 2 packet. Losing the server shows an "Error: " log line and the main menu. The later
 * login adds one more such line.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.TextBlock;
import unnamed.Widget;

public class ConnectionTest {
    /**
     * Returns the first line of the newest log entry, or "" when the log is empty.
     */
    private static String lastLogLine() {
        Widget[] lines = GameManager.board.messageLog.getChildren();
        return lines.length == 0 ? "" : ((TextBlock) lines[lines.length - 1]).lines[0];
    }

    @Test
    public void unreadBytesAreReportedAndALostOrRefusedConnectionShowsTheErrorAndTheMainMenu() throws Exception {
        Client.start();
        Client.register("lost", "pw", "Drift");
        Client.waitForGameView();

        // coins (code 18) followed by two bytes the client does not read
        Client.server.sendAll(18, new byte[]{7, 0, 1, 2});
        Client.waitFor("the report of unread bytes", () -> Client.count(2) == 1);

        Client.server.close();
        Client.waitFor("the main menu", () -> Client.item("exit") != null);
        assertTrue(lastLogLine(), lastLogLine().startsWith("Error: "));

        int lines = GameManager.board.messageLog.getChildren().length;
        Client.logIn("lost", "pw");
        // The log already ends with an error, so the wait counts one new line before checking its
        // text.
        Client.waitFor("the refusal", () -> GameManager.board.messageLog.getChildren().length == lines + 1);
        assertTrue(lastLogLine(), lastLogLine().startsWith("Error: "));
        Client.waitFor("the main menu", () -> Client.item("exit") != null);
    }
}
