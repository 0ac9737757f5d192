/*
 * Starts the client, requires the MIDlet to have a context, taps the exit item, then requires that
 * context to be gone.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Client.start();
        assertNotNull(MIDletBridge.getMIDletContext(Main.app));
        Client.tap(Client.item("exit"));
        assertNull("the host let the MIDlet go", MIDletBridge.getMIDletContext(Main.app));
    }
}
