/*
 * Plays menu and game sounds through one MMAPI Player held in a static field, so every instance
 * shares it and a new sound replaces the old one. playSound and playStream close the current
 * player, then create and realize a new one; the static play starts it and stop tears it down. The
 * enabled flag of an instance gates only those two creation methods.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    public boolean enabled;
    private static Player player;

    public SoundPlayer() {
        enabled = true;
    }

    /**
     * Only prints each player event; nothing else is done with it.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        System.out.println("playerUpdate " + event);
    }

    /**
     * Returns false and leaves the player unchanged when disabled. Uses an mp3 path when the
     * "sample.impl" property is set, otherwise a MIDI resource. The player is only realized here,
     * and play starts it. A player still held is closed first.
     */
    public final boolean playSound(String name) throws IOException, MediaException {
        if (!enabled)
            return false;
        stop();
        if (System.getProperty("sample.impl") != null)
            player = Manager.createPlayer("/snd/" + name + ".mp3");
        else
            player = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + name + ".mid"), "audio/midi");
        player.addPlayerListener(this);
        player.realize();
        return true;
    }

    /**
     * Works like playSound for a MIDI stream, but registers no listener and reports failure by
     * returning false instead of throwing.
     */
    public final boolean playStream(InputStream inputstream) {
        try {
            if (!enabled)
                return false;
            stop();
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.realize();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Steps the player down through its states one at a time, then drops it even if a step failed,
     * so the next sound starts from null.
     */
    public static void stop() {
        if (player == null) return;
        try {
            if (player.getState() == Player.STARTED)
                player.stop();
            if (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED)
                player.deallocate();
            if (player.getState() != Player.CLOSED)
                player.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        player = null;
    }

    public static void play(boolean loop) {
        // Does nothing unless playSound or playStream created a player since the last stop.
        if (player == null) return;
        System.out.println("Play: " + player);
        try {
            // A loop count of -1 repeats the sound until it is stopped.
            if (loop)
                player.setLoopCount(-1);
            if (player != null)
                player.start();
        } catch (Exception exception) {
            System.out.println("SPlayer: " + exception);
        }
    }
}
