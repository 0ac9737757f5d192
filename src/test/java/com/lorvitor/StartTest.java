/*
 * Starts the client and checks the five main-menu labels in order and that the menu music is
 * playing. It then requires both fonts of the current size to be in the record store, and requires
 * that reloading the tiles without a cache asks nothing new.
 */
package com.lorvitor;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsTheMainMenuWithFontsFromTheServerThenFromTheStore() throws Exception {
        Client.start();
        String[] buttons = {"enter", "reg", "set", "help", "exit"};
        assertEquals(buttons.length, GameManager.board.menu.getChildren().length);
        for (int i = 0; i < buttons.length; i++)
            assertEquals(buttons[i], GameManager.board.menu.getChildren()[i].label);
        assertNotNull("the menu music", Client.field(SoundPlayer.class, "player", null));

        // For a grid height of 32 this gives 32 + 2 - 1 = 33, and 32 for a height of 16.
        int fontKind = 32 + GameManager.gridHeight / 16 - 1;
        assertTrue(Client.count(30) >= 2);
        for (int id = 0; id < 2; id++)
            RecordStore.openRecordStore(fontKind + "-" + id, false).closeRecordStore();

        int asked = Client.count(30);
        // With the image cache and both tiles cleared, loadTiles must rebuild them while count(30)
        // stays unchanged for 1.5 s.
        ImageLoader.clearCache();
        GameManager.tiles[0] = GameManager.tiles[1] = null;
        Main.canvas.loadTiles();
        assertNotNull(GameManager.tiles[0]);
        assertNotNull(GameManager.tiles[1]);
        Thread.sleep(1500);
        assertEquals(asked, Client.count(30));
    }
}
