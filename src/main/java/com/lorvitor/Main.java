/*
 * Runs the game as a MIDlet. The first startApp creates the single GameManager canvas and stores
 * the MIDlet and its Display in static fields. Every startApp, including one after a pause, shows
 * that same canvas.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameManager canvas and shows it.
 */
public final class Main extends MIDlet {
    public static Main app;
    public static Display display;
    public static GameManager canvas;

    protected void startApp() {
        if (canvas == null) {
            app = this;
            display = Display.getDisplay(this);
            canvas = new GameManager();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    /**
     * Runs the same cleanup as a destroy from the host, stopping SoundPlayer, before telling the
     * host that the MIDlet has ended.
     */
    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
