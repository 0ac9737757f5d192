/*
 * Full-screen game canvas that starts the game, restores and saves settings, and routes input and
 * network commands. The constructor picks soft-key codes, creates the sound player, connection and
 * message board, reads a device signature from system properties, then starts run() on its own
 * thread. run() waits for a real screen size, loads settings from the "OrganicA" store or derives
 * defaults, requests the two tile fonts, and shows loading text until onLoaded has stored both. It
 * then runs a frame loop that updates World and the board, repaints, and turns long holds into
 * long-press events. Input handlers on the event thread share holdTimer, pointer position and drag
 * distance with that loop, using controller as the lock.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import porting.Model;
import unnamed.ScrollPanel;

public final class GameManager extends Canvas implements LoadListener, Runnable {

  /**
   * Its enabled flag is saved and restored with the other settings.
   */
  static SoundPlayer sound;



  public static Connection connection;

  public static int screenWidth;
  
  public static int screenHeight;

  /**
   * One font per slot, filled by onLoaded; the slot count decides how many loads run() waits for.
   */
  public static BitmapFont[] tiles = new BitmapFont[2];

  public static MenuScreen board;
  
  /**
   * Set only by onLoaded, once no slot in tiles is null. paint() shows loading text and run()
   * spins until it is true.
   */
  private static boolean loaded;

  static Menu level;

  /**
   * Also the monitor that guards holdTimer between the frame loop and the release handlers.
   */
  static World controller = new World();

  static String playerName = "";

  static String password = "";

  static String shipName = "";

  static String deviceSignature = "";

  /**
   * Key codes set by detectSoftKeys.
   */
  static int softKeyLeft = 0;

  static int softKeyRight = 0;

  // The soft key whose press the canvas got. A soft key pressed on a text box (its OK or Cancel)
  // hands only its release to the canvas, which drops it.
  private static int softKeyDown = 0;

  /**
   * Saved and restored; it is 3 when no settings are stored.
   */
  static int chatLines = 3;

  static int credits = 0;

  static boolean pointerDown = false;

  /**
   * When false, addMessage drops code-5 messages.
   */
  private static boolean soundEnabled = true;
  
  /**
   * Flipped after every added message, so codes 0 and 1 alternate between two colors.
   */
  private boolean altColor = false;

  /**
   * -1 means no hold is in progress. Otherwise it is the milliseconds since the press or FIRE,
   * which the frame loop adds to. It is reset to -1 on release or when a long press fires.
   */
  private static int holdTimer = -1;

  static int pointerX;

  static int pointerY;

  /**
   * Sum of the per-step x and y movement since the press, compared against gridHeight / 2 to tell
   * a hold from a drag.
   */
  private static int dragDistance;

  /**
   * A multiple of 16 between 16 and 64 when derived from screen size; otherwise restored from the
   * settings record.
   */
  public static int gridWidth;

  public static int gridHeight;
  
  /**
   * Number of 16-pixel units in gridWidth, so 1 to 4 for derived widths.
   */
  public static int gridCells;

  /**
   * Nine strings, saved and restored in order.
   */
  public static String[] labels;

  GameManager() 
  {
    detectSoftKeys();
    
    setFullScreenMode(true);    
    
    sound = new SoundPlayer();
    
    connection = new Connection();
    
    board = new MenuScreen();

    // Each property below is tried only while the result is still null or empty. Each lookup has
    // its own try, so a failing property does not skip the rest.
    if (deviceSignature.length() == 0) 
    {
      try
      {
        deviceSignature = System.getProperty("phone.imei");
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0)
          deviceSignature = System.getProperty("com.nokia.IMEI");
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("com.sonyericsson.imei");
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("com.sonyericsson.imei");
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("IMEI");
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("com.motorola.IMEI");
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("com.samsung.imei");
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if(deviceSignature == null || deviceSignature.length() == 0) {
          deviceSignature = System.getProperty("com.siemens.imei");
        }
      }
      catch (Exception e)
      {
      }
      // Kept non-null so saveGame can write it and later length checks work.
      if (deviceSignature == null) {
        deviceSignature = "";
      }
    }

    System.out.println("Signature is " + deviceSignature);

    // The thread starts only after sound, connection and board exist, because run() reads and
    // writes them.
    new Thread(this).start();
  }
  
  public static void saveGame()
  {
    RecordStore store = null;
    try
    {
      // The store is deleted first, so it holds only the one record added below.
      RecordStore.deleteRecordStore("OrganicA");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      store = RecordStore.openRecordStore("OrganicA", true);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // This field order must match the reading order in run(): signature, name, password, sound
      // flag, chat lines, credits as a short, a zero int, language, grid width and height, then
      // nine labels.
      DataIO.writeString(b, deviceSignature);
      DataIO.writeString(b, playerName);
      DataIO.writeString(b, password);
      // 0 when sound is on and 2 when off; run() reads it back by testing bit 0x2.
      DataIO.writeInt(b, sound.enabled ? 0 : 2);
      DataIO.writeInt(b, chatLines);
      DataIO.writeShort(b, credits);
      DataIO.writeInt(b, 0);
      DataIO.writeInt(b, BitmapFont.currentLanguage);
      DataIO.writeInt(b, gridWidth);
      DataIO.writeInt(b, gridHeight);
      // labels must hold at least nine entries here.
      for (int i = 0; i < 9; i++) {
        DataIO.writeString(b, labels[i]);
      }
      store.addRecord(b.toByteArray(), 0, b.toByteArray().length);
      b.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** Clears all record stores. */
  public static void clearRecordStores()
  {
    try
    {
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; i < stores.length; i++)
      {
        System.out.println("Removing " + stores[i]);
        // Deleting a store removes all its records, so this clears the settings and every
        // "kind-id" store written by saveRecord.
        RecordStore.deleteRecordStore(stores[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    System.gc();
  }
  
  public final void run() 
  {
	  
    // getWidth and getHeight can be 0 before the canvas is shown, so they are polled every 10 ms
    // until both are nonzero.
    while (screenWidth == 0 || screenHeight == 0)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception e)
      {
      }
      screenWidth = getWidth();
      screenHeight = getHeight();
    }

    RecordStore rs = null;
    try
    {
      // Opened without create, so a missing store throws and control falls to the defaults below.
      rs = RecordStore.openRecordStore("OrganicA", false);
      RecordEnumeration r = rs.enumerateRecords(null, null, false);
      InputStream s;
      if ((s = Model.readFirstRecord(r)) != null)
      {
        deviceSignature = DataIO.readString(s);
        playerName = DataIO.readString(s);
        password = DataIO.readString(s);
        // Clear bit means on, matching the 0 or 2 written by saveGame.
        sound.enabled = (DataIO.readInt(s) & 0x2) == 0;
        chatLines = DataIO.readInt(s);
        credits = DataIO.readShort(s);
        // The zero int written by saveGame is read and dropped to keep the following fields
        // aligned.
        DataIO.readInt(s);
        BitmapFont.loadLanguage(DataIO.readInt(s));
        gridWidth = DataIO.readInt(s);
        gridHeight = DataIO.readInt(s);
        labels = new String[9];
        for (int i = 0; i < 9; i++)
          labels[i] = DataIO.readString(s);
        s.close();
      }
      // A store left empty by a failed save counts as no saved store.
      else
        throw new RecordStoreException("No record in OrganicA");
    }
    catch (Exception e)
    {
      // Defaults use the mean of width and height. For 240x320, size is 280: gridWidth = 16 +
      // ((280 / 350) << 4) = 16 and gridHeight = 16 + ((280 / 280) << 4) = 32. For 480x800, size
      // is 640, giving 32 and 48.
      int size = (getWidth() + getHeight()) / 2;

      String locale = System.getProperty("microedition.locale");
      System.out.println("Locale " + locale);
      // Language 1 is chosen only for the exact locale "ru"; any other locale, or none, gives 0.
      BitmapFont.loadLanguage(locale != null && locale.equals("ru") ? 1 : 0);

      System.out.println("Screen size " + size);
      gridWidth = Math.min(64, 16 + (size / 350 << 4));
      gridHeight = Math.min(64, 16 + (size / 280 << 4));
      // Shares the chatPhrases array itself rather than a copy.
      labels = BitmapFont.chatPhrases;

      e.printStackTrace();
    }
    try
    {
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    gridCells = gridWidth / 16;
    System.out.println("Cells " + gridWidth + " " + gridHeight);
    ImageLoader.init();

    // Each tile slot is requested with this canvas as the listener. The loop below repaints the
    // loading text until onLoaded has filled every slot.
    loadTiles();

    while (!(loaded)) {
    	
    	  this.repaint();
		  this.serviceRepaints();
		  try 
		  {
			Thread.sleep(10);
		  } catch (Exception e) {}
    }
    
    // Runs only after the tile fonts are present.
    board.init();
    board.setMenuWidth(-1);

    World.initialize();
    level = new Menu(true);

    long lastTime = System.currentTimeMillis();
    while (true)
    {
      try
      {
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        lastTime = now;
        // long press: pointer held long enough without much dragging. The lock keeps a release
        // on the event thread from falling between the check and the update of holdTimer.
        synchronized (controller)
        {
          // holdTimer grows only while a hold is active. With 16 ms frames a hold fires on the
          // 47th frame (752 ms), provided the drag so far is under half of gridHeight, for example
          // under 16 when gridHeight is 32.
          if (holdTimer != -1 && (holdTimer += (int)delta) >= 750 && dragDistance < gridHeight / 2)
          {
            // The scroll panel gets the long press first; the controller gets it only when the
            // panel does not take it.
            if (!ScrollPanel.longPress(0))
              controller.onLongPress(pointerX, pointerY);
            // Clearing it makes the later release return early in pointerReleased or keyReleased,
            // so a long press is not also treated as a tap.
            holdTimer = -1;
          }
        }

        World.update((int)delta);
        board.tick((int)delta);

        this.repaint();
        this.serviceRepaints();

        // Aims at a 16 ms frame: if the update and paint took 5 ms, it sleeps 11 ms. It never
        // sleeps less than 1 ms, so other threads get time even when a frame overruns.
        Thread.sleep(Math.max(1L, 16L - System.currentTimeMillis() + lastTime));
      }
      catch (Throwable e)
      {
        // Any Throwable is reported and shown as a code-16 message, and the loop carries on with
        // the next frame.
        e.printStackTrace();
        System.gc();
        Connection.log("Manager.run " + e.toString());
        Main.canvas.addMessage(16, e.getMessage());
      }
    }
  }

  public final void paint(Graphics g) 
  {

	  // The loading screen carries the same notice in two languages.
	  if (!loaded)
	  {
	  		g.setColor(-16777216);
	  		g.fillRect(0, 0, getWidth(), getHeight());
	  		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	  		g.setColor(-1);
	  		g.drawString("Loading data from network...", getWidth() / 2, getHeight() / 3,
	  				Graphics.HCENTER | Graphics.TOP);
	  		g.drawString("Загружаю данные из сети...", getWidth() / 2,
	  				getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	  	
	  }
	  else
	  {  
	    	try
	    	{
			    // Layers are drawn in order, so the header and then the scroll panels appear over
			    // the world.
			    World.render(g);
			    
			    board.paintHeader(g);
			    
			    ScrollPanel.paintAll(g);
			    
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}  	
	    }
  }

  public final void keyPressed(int code) 
  {
    System.out.println("Manager.keyPressed " + holdTimer + " " + pointerX);
    // Remembers which soft key went down so keyReleased can drop releases with no matching press.
    if (code == softKeyLeft || code == softKeyRight)
      softKeyDown = code;

    // Pressing FIRE starts a hold like a pointer press. pointerX gets a value no screen coordinate
    // reaches.
    if (Main.canvas.getGameAction(code) == Canvas.FIRE)
    {
      holdTimer = 0;
      pointerX = Integer.MAX_VALUE;
      dragDistance = 0;
    }

    // While the board has items it takes the keys and the controller sees none.
    if (board.hasItems())
    {
      board.onLeftRightKey(code);
      return;
    }

    controller.keyPressed(code);
  }

  public final void keyRepeated(int code) 
  {
    System.out.println("Manager.keyRepeated " + holdTimer + " " + pointerX);

    // Only non-FIRE repeats go to the board, so holding FIRE does not repeat its action there.
    if (Main.canvas.getGameAction(code) != Canvas.FIRE && board.hasItems()) {
      board.onLeftRightKey(code);
    }

  }

  public final void keyReleased(int code) 
  {
    System.out.println("Manager.keyReleased " + holdTimer + " " + pointerX);
    if (code == softKeyLeft || code == softKeyRight)
    {
      // A soft-key release without the matching press reaching this canvas is ignored.
      if (softKeyDown != code)
        return;
      softKeyDown = 0;
    }

    if (Main.canvas.getGameAction(code) == Canvas.FIRE)
    {
      synchronized (controller)
      {
        // A long press has already fired for this hold, so the release does nothing more.
        if (holdTimer == -1) {
          return;
        }
        holdTimer = -1;
      }
    }
    try
    {
      if (board.hasItems())
      {
        board.onFireKey(code);
        return;
      }
      controller.keyReleased(code);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void pointerPressed(int x, int y)
  {
    System.out.println("pointerPressed " + x + " " + y);
    pointerDown = true;
    // Every press starts a hold, whether or not the scroll panel takes it.
    holdTimer = 0;
    pointerX = x;
    pointerY = y;
    dragDistance = 0;
    if (!ScrollPanel.pointerPress(0, x, y))
      controller.pointerPressed(x, y);
  }

  public final void pointerReleased(int x, int y)
  {
    System.out.println("pointerReleased " + x + " " + y);
    synchronized (controller)
    {
      // The hold already ended as a long press, so no release action or path is sent.
      if (holdTimer == -1) {
        return;
      }

      holdTimer = -1;
    }
    // The controller sends its path only when the scroll panel does not take the release.
    if (!ScrollPanel.pointerRelease(0, x, y))
      controller.sendPath();
  }

  public final void pointerDragged(int x, int y)
  {
    // Drags are ignored once a hold has ended, for example after a long press.
    if (holdTimer == -1) {
      return;
    }

    // Moving from (10,10) to (13,14) adds 3 + 4 = 7.
    dragDistance += Math.abs(x - pointerX) + Math.abs(y - pointerY);
    if (!ScrollPanel.pointerDrag(0, x, y))
      controller.pointerDragged(x, y);
    pointerX = x;
    pointerY = y;
  }

  private void detectSoftKeys()
  {
    // Codes used when none of the checks below finds different ones.
    softKeyLeft = -6;
    softKeyRight = -7;
    
      try
      {
        // If this class exists, the soft keys are -1 and -4.
        Class.forName("com.siemens.mp.lcdui.Image");
        softKeyLeft = -1;
        softKeyRight = -4;
      }
      catch (ClassNotFoundException ex)
      {
        try
        {
          // If this property is present, the default codes are kept and the key-name probe is
          // skipped.
          String str = System.getProperty("com.sonyericsson.imei");
          if (str != null) {
            softKeyLeft = -6;
            softKeyRight = -7;

            System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
            return;
          }
        }
        catch (Exception ex2)
        {
        }

        // Otherwise each candidate code is asked for its key name. Names starting with SOFT1 or
        // SOFT2 override the left or right code, and codes the canvas rejects are skipped through
        // the catch.
        int[] codes = { -22, -21, 21, 22 };
        for (int i = 0; i < codes.length; i++)
        {
          try
          {
            String name = getKeyName(codes[i]);
            if (name.toUpperCase().startsWith("SOFT1"))
              softKeyLeft = codes[i];
            else if (name.toUpperCase().startsWith("SOFT2"))
              softKeyRight = codes[i];
          }
          catch (Exception ex2)
          {
          }
        }
      }

    System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
  }

  static InputStream loadRecord(int kind, int id)
  {
    System.out.println("Load " + kind + " " + id);

    RecordStore rs = null;
    try
    {
      // The store name joins both numbers; kind 3, id 32 gives "3-32". Gives null when the
      // store is absent or unreadable.
      rs = RecordStore.openRecordStore(kind + "-" + id, false);
      RecordEnumeration enu = rs.enumerateRecords(null, null, false);
      // Any failure, including a missing store, falls through to return null; the store is closed
      // in either case.
      return Model.readFirstRecord(enu);
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
    return null;
  }

  
  static void saveRecord(int kind, int id, byte[] b)
  {
    System.out.println("Save " + kind + " " + id + " " + b.length);
    RecordStore rs = null;
    try
    {
      // Deleting first leaves the new record as the only one in the store. Failing to delete an
      // absent store is only printed.
      RecordStore.deleteRecordStore(kind + "-" + id);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // Uses the same "kind-id" name that loadRecord opens.
      rs = RecordStore.openRecordStore(kind + "-" + id, true);
      rs.addRecord(b, 0, b.length);
    }
    catch (Exception e)
    {
      Connection.log(e.getMessage());
      e.printStackTrace();
    }
    try
    {
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  final void addMessage(int code, String text)
  {
    // Codes not listed below keep this starting color.
    int color = -16777216;
    if (code == 0)
    {
      color = altColor ? -13619152 : -16777216;
    }
    else if (code == 1)
    {
      color = altColor ? -2097152 : -4194304;
    }
    else if (code == 2)
    {
      color = -16776961;
    }
    else if (code == 3)
    {
      color = -16752640;
    }
    else if (code == 4)
    {
      color = -8192;
    }
    else if (code == 5)
    {
      // Returning here also skips the altColor flip below, so a dropped message does not shift the
      // alternation.
      if (!soundEnabled) {
        return;
      }
      color = -16727809;
    }
    else if (code == 16)
    {
      color = -1;      
    }
    // Flipped for every added message, including codes other than 0 and 1.
    altColor = !altColor;
    board.addItem(text, color);
  }

  
  public final void handleNetworkCommand(byte code, InputStream s) throws IOException
  {
    System.out.println("Manager networkCommand " + code);

    // Commands with codes not handled below are ignored and their payload is left unread.
    if (code == -1) {
      level.showScreen(0);
      return;
    }

    if (code == 2)
    {
      String title = DataIO.readString(s);
      // The title is read with readString and the message body with readText.
      String message = DataIO.readText(s);

      board.showMessage(level, title, message);

      level.redraw = true;

      return;
    }

    if (code == 3)
    {
      controller.load(s);
      return;
    }

    if (code == 4)
    {
      controller.readObject(s);
      return;
    }

    if (code == 5)
    {
      // Java evaluates arguments left to right, so the short is read before the byte, matching the
      // stream order.
      controller.removeObject(DataIO.readShort(s), DataIO.readByte(s));
      return;
    }

    if (code == 6)
    {
      controller.readStep(s);
      return;
    }

    if (code == 11)
    {
      World.readState(s);
      return;
    }

    if (code == 10)
    {
      // This int is passed to addMessage as its code, which selects the color.
      int color = DataIO.readInt(s);
      String text = stripMarkup(DataIO.readString(s));
      System.out.println("CODE_TEXT " + color + " " + text);
      addMessage(color, text);
      return;
    }

    if (code == 41)
    {
      level.loadMenu(s);
      return;
    }

    if (code == 18)
    {
      World.setCoins(DataIO.readShort(s));
      return;
    }

    if (code == 19)
    {
      World.setTimer(DataIO.readShort(s));
      return;
    }
  }

  
  private static String stripMarkup(String s)
  {
    String res = "";
    int left = -1;
    int right = -1;
    // Each span from '[' to its ']' is dropped: "[b]Ann[/b] hi" gives "Ann hi".
    while ((left = s.indexOf('[', right + 1)) != -1 && s.indexOf(']', left) != -1)
    {
      // Keeps the text between the previous ']' and this '['.
      res += s.substring(right + 1, left);
      right = s.indexOf(']', left);
    }

    // An unmatched '[' ends the loop and is kept with the rest of the text: "a [b" stays "a [b".
    // Nesting is not tracked, so "[a[b]c]d" gives "c]d".
    return res + s.substring(right + 1);
  }

  
  public final void loadTiles() 
  {
	  for (int n = 0; n < tiles.length; n += 1)
	  {
		  // The kind grows with grid height: 16 gives 32, 32 gives 33, and 64 gives 35. Slot n is
		  // passed back to onLoaded as its slot.
		  ImageLoader.load(32 + (gridHeight / 16) - 1, n, n, this);
	  }
  }
  
  public final void onLoaded(int kind, int slot, Object font) 
  {
	  // Each callback fills its own slot. The method returns while any slot is still empty, so
	  // loaded is set only when the last font arrives, in whatever order they come.
	  tiles[slot] = (BitmapFont) font;
	  for (int m = 0; m < tiles.length; m += 1)
	  {
		  if (tiles[m] == null) return;
	  }
	  loaded = true;
  }
  
}
