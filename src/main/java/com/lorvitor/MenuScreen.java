/*
 * Lays out, draws and takes key input for a centred modal menu with a title row, optional back and
 * close image buttons, a scroll bar, and a message log strip along the bottom of the screen. Each
 * show call resets earlier state, installs the items and a listener shared through ScrollPanel,
 * builds the title block and buttons, then layout() sizes and centres everything and picks the
 * first selection. Text entry swaps the display to a native TextBox, and commandAction brings the
 * result back, either into the edited field or to the level as an "ok"/"back" button event, then
 * restores the full-screen canvas. addItem grows the log and tick slowly shrinks it.
 */
package com.lorvitor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.Button;
import unnamed.ScrollPanel;
import unnamed.TextBlock;
import unnamed.TextField;
import unnamed.Widget;
import unnamed.WidgetListener;

/**
 * Centred pop-up menu with title row and optional back/close buttons, plus a bottom log strip
 * (messageLog); text entry goes through a native TextBox.
 */
public final class MenuScreen extends ScrollPanel implements LoadListener, CommandListener {
	/**
	 * Set by onLoaded once the image requested in init arrives; the back and close icons are both
	 * cut from it, at x offsets of four and three grid heights.
	 */
	public static Image backgroundImage;
	private TextBox textBox;
	private Command okCommand;
	private Command backCommand;
    /**
     * Receives the confirmed TextBox text; when null the result goes to the level as an "ok" or
     * "back" button event instead.
     */
    private TextField editedField;
	/**
	 * Text last confirmed in the TextBox; getItemText and getItemLabel return it whenever the menu
	 * has no children.
	 */
	private String inputText = "";
	public ScrollPanel messageLog = new ScrollPanel();
	public ScrollPanel menu = new ScrollPanel();
	private TextBlock messageItem;
	private Button backButton;
	private Button closeButton;
	/**
	 * When true, layout leaves a gap of (gridHeight / 16) * 2 between consecutive items.
	 */
	private static boolean spaced = true;
	
	/**
	 * The log starts with an empty child array because addItem reads its length before appending.
	 */
	MenuScreen () {
		messageLog.setChildren(new Widget[0]);		
	}
	/**
	 * Creates the two commands that commandAction compares by identity and requests the background
	 * image with this screen as the load listener.
	 */
	final void init () {
		okCommand = new Command("OK", Command.OK, 1);		
		backCommand = new Command(BitmapFont.textCancel, Command.SCREEN, 2);
		ImageLoader.load(24 + GameManager.gridHeight / 16 - 1, 10, 10, this);
		setSize(GameManager.screenWidth, GameManager.screenHeight);
		panels = new ScrollPanel[] { messageLog, this };
        messageLog.selectable = true;
	}
	public final void onLoaded(int slots, int id, Object source) {
		backgroundImage = (Image) source;			
	}
	/**
	 * With -1 the width is the smaller of three quarters of the screen and ten grid heights; e.g.
	 * a 240 wide screen with gridHeight 16 gives min(180, 160) = 160 and offsetX (240 - 160) / 2 =
	 * 40.
	 */
	public final void setMenuWidth(int width) {
		if(width == -1)
				menu.setWidth(Math.min( GameManager.screenWidth*3/4, GameManager.gridHeight * 10));
		else
			menu.setWidth(width);
		menu.offsetX = (GameManager.screenWidth - menu.getWidth())/2;
        System.out.println("Set menu width " + menu.getWidth());
	}
	/**
	 * A pending TextBox also counts, so text-entry mode reports items even with an empty menu.
	 */
	public final boolean hasItems(){
		if(menu.getChildren() != null || textBox != null)
			return true;
		return false; 
	}
	/**
	 * Stacks the children top to bottom at full menu width, selects the first focusable item that
	 * is not kind 8 if nothing is selected, then centres the menu and places the title row and
	 * buttons above it.
	 */
	public final void layout() {
		Widget[] widgets = menu.getChildren();
		menu.setHeight(0);
		int prevSize = 0;
		for (int i = 0, l = widgets.length; i < l; i++) {
			int t = widgets[i].getKind();
			widgets[i].setWidth(menu.getWidth());
			// With gridHeight 32 the gap is 4: items of height 20 land at 0 and 24, giving a menu
			// height of 44.
			widgets[i].offsetY = menu.getHeight()  + (i != 0 && spaced ? (GameManager.gridHeight / 16 << 1) : 0);			                    
			menu.setHeight(widgets[i].offsetY + widgets[i].getHeight());
			if (t != 8 && menu.selectedIndex == -1 && widgets[i].isFocusable()) {
                    menu.selectedIndex = i;
                    prevSize = menu.getHeight();
			}
		}
        // Records the full stacked height before the clamp below, so scrolling and the scroll bar
        // can still reach items past the visible height.
        menu.contentHeight = menu.getHeight();
        if(menu.getHeight() > getMaxHeight())
            menu.setHeight(getMaxHeight());
        // the first focusable item is cut off by the height limit
        if(prevSize > menu.getHeight())
            menu.selectedIndex = -1;
        menu.offsetX = (GameManager.screenWidth - menu.getWidth())/2;
        menu.offsetY = (GameManager.screenHeight - menu.getHeight())/2;
        int spacing = (GameManager.gridHeight * 3)/16;
        // The title block is one grid height narrower on each side, leaving room for the back and
        // close buttons.
        messageItem.setSize(menu.getWidth() - (GameManager.gridHeight<<1), GameManager.tiles[1].glyphHeight);
        messageItem.alignment = Graphics.HCENTER;
        // The title row sits above the menu, separated by three times the spacing.
        messageItem.setPosition(menu.offsetX + GameManager.gridHeight, menu.offsetY - messageItem.getHeight() - spacing * 3);
        // Only the first wrapped line of the title is kept, so the row stays one glyph line high.
        messageItem.lines = new String[] {messageItem.lines[0]};
        if(backButton != null)
            backButton.setPosition(messageItem.offsetX - GameManager.gridHeight, messageItem.offsetY + (messageItem.getHeight() - backButton.getHeight())/2);
        if(closeButton != null)
            closeButton.setPosition(menu.offsetX + menu.getWidth() - closeButton.getWidth(), messageItem.offsetY + (messageItem.getHeight() - closeButton.getHeight())/2);
        // The child list depends on which buttons exist, but the menu is always first and the
        // title block always last.
        if(backButton != null && closeButton != null)
            setChildren(new Widget[] {  menu, backButton, closeButton, messageItem });
        else if(backButton != null)
            setChildren(new Widget[] {  menu, backButton, messageItem });
        else if(closeButton != null)
            setChildren(new Widget[] {  menu, closeButton, messageItem } );
        else setChildren(new Widget[] {  menu, messageItem } );
     }
	/**
	 * Leaves four grid heights of screen free; e.g. 320 - 4 * 16 = 256.
	 */
	private static int getMaxHeight() {
		return GameManager.screenHeight - (GameManager.gridHeight << 2);
	}
	final void show(WidgetListener listener, String title, Widget[] items) {
		show(listener, title, items, true);
	}
	final void show(WidgetListener listener, String title, Widget[] items, boolean back) {
		showWithButtons(listener, title, items, back, false);
	}
	/**
	 * reset runs first so any previous menu and any open TextBox are dismissed before the new
	 * items and listener are installed.
	 */
	final void showWithButtons(WidgetListener listener, String title, Widget[] items, boolean back, boolean close) {
		reset();
		ScrollPanel.listener = listener;
		menu.setChildren(items);
		// Cleared so that layout chooses the first focusable item.
		menu.selectedIndex = -1;
        TextBlock block = new TextBlock(title, -1, 1);
        block.offsetY = -1000;
        messageItem = block;
        if(back)
        	backButton = Button.createImage("back", backgroundImage, GameManager.gridHeight * 4, 0, GameManager.gridHeight, GameManager.gridHeight);
        else
        	backButton = null;
        if(close)
        	closeButton = Button.createImage("close", backgroundImage, GameManager.gridHeight * 3, 0, GameManager.gridHeight, GameManager.gridHeight);
        else
        	closeButton = null;
		layout();
		menu.nextFocusable();
        selectable = false;
	}
	/**
	 * An empty title falls back to the info text; the menu holds the message and an "ok" button,
	 * with no back button.
	 */
	final void showMessage (WidgetListener listener, String title, String msg) {
		if(title.length() == 0)
			title = BitmapFont.textInfo;
		show(listener, title, new Widget[] { new TextBlock(msg, -1), Button.createText("ok", "OK")}, false);
	}
	/**
	 * Returns inputText in text-entry mode; otherwise selectedIndex must be a valid index into the
	 * menu's children.
	 */
	final String getItemText(int selectedIndex) {
		if (menu.getChildren() == null)
			return inputText;
		return menu.getChildren()[selectedIndex].label;
	}
	final String getItemLabel (int selectedIndex) {
		if (menu.getChildren() == null)
			return inputText;
		return menu.getChildren()[selectedIndex].getText();
	}
	final void setSelected(int selectedIndex) {
		menu.selectedIndex = selectedIndex;
	}
	/**
	 * The message becomes the initial text of a TextBox limited to 80 characters with no edited
	 * field, so OK and Cancel reach the level as "ok" and "back" events.
	 */
	public final void showAlert (String msg, int length) {
		setMenuWidth(-1);
		showTextBox(null, msg, 80, false);
	}
    /**
     * Opens the native TextBox and leaves the canvas until commandAction runs; the password flag
     * selects the PASSWORD constraint, otherwise constraint 0 (ANY).
     */
    public final void showTextBox (TextField listener, String initialInputValue, int maxInputLength, boolean password) {
        System.out.println("Size " + initialInputValue.length());
        inputText = null;
        textBox = null;
        editedField = listener;
        System.out.println("input " + password + " " + initialInputValue.length());
        // Trimmed because the MIDP TextBox constructor rejects initial text longer than its
        // maximum size.
        if(initialInputValue.length() > maxInputLength)
        	initialInputValue = initialInputValue.substring(0, maxInputLength);
		textBox = new TextBox(BitmapFont.textEdit, initialInputValue, maxInputLength, password?javax.microedition.lcdui.TextField.PASSWORD:0);
		textBox.addCommand(okCommand);
		textBox.addCommand(backCommand);
		textBox.setCommandListener(this);
		Main.display.setCurrent(textBox);
    }
	/**
	 * Appends a line of text in the given colour at the bottom of the log; any exception is
	 * printed and the log is left as it was.
	 */
	public final void addItem(String text, int color) {
        try {
		messageLog.offsetX = 0;
		messageLog.setWidth(GameManager.screenWidth);
		// keeps at most 50 lines, dropping the oldest
		Widget[] newChildren = new Widget[ Math.min(50, messageLog.getChildren().length + 1)];
		for(int i = 0; i < newChildren.length - 1; ++i)
			newChildren[i] = messageLog.getChildren()[ messageLog.getChildren().length == 50 ? i + 1 : i];
		TextBlock item = new TextBlock(text, color);
		item.setWidth(GameManager.screenWidth);
		newChildren[newChildren.length - 1] = item;
		if(newChildren.length >= 2) {
			Widget parent = newChildren[newChildren.length - 2];
			// The new item is placed directly under the previous last entry.
			item.offsetY = parent.offsetY + parent.getHeight();
		}
		messageLog.setChildren(newChildren);
		// The strip grows by each item's height but never past glyphHeight * chatLines rows.
		messageLog.setHeight(Math.min(GameManager.tiles[0].glyphHeight * GameManager.chatLines, messageLog.getHeight() + item.getHeight()));
		messageLog.contentHeight = item.offsetY + item.getHeight();
		// Anchors the strip to the bottom edge, so a taller strip extends upward.
		messageLog.offsetY = GameManager.screenHeight - messageLog.getHeight();
		messageLog.scroll(1 << 12);
        } catch ( Exception e) { e.printStackTrace(); }
	}
	/**
	 * Shows a wait title over the connecting text, with no buttons to press.
	 */
	public final void showNotice() {
		show(null, BitmapFont.textWait, new Widget[] {new TextBlock(BitmapFont.textConnecting, -1)}, false);
	}
	/**
	 * Also dismisses an open TextBox as if Cancel had been chosen, which sends "back" to the level
	 * when there is no edited field.
	 */
	public final void reset() {
		super.reset();
		menu.reset();
		try { commandAction(backCommand, null); } catch (Exception e) { e.printStackTrace(); }
	}
	private int counter;
	/**
	 * Every 5000 units of accumulated delta, the log shrinks by gridHeight / 16 but never below
	 * zero; the remainder carries over, so long ticks keep their timing.
	 */
	final void tick(int delta) {
		counter += delta;
		if(counter >= 5000) {
			counter -= 5000;
			messageLog.setHeight(Math.max(0, messageLog.getHeight() - GameManager.gridHeight/16));
			messageLog.offsetY = GameManager.screenHeight - messageLog.getHeight();
			messageLog.scroll(1 << 12);
		}
	}	
	/**
	 * Turns a scroll-bar movement into a content scroll: thumb = h*h/content and track = h -
	 * thumb. E.g. h 100 and content 200 give a track of 50, so amount 10 scrolls -10 * 100 / 50 =
	 * -20. A zero track means all content fits, and returning there avoids dividing by zero.
	 */
	public final void scroll(int amount) {
		int scrollBarLength = menu.getHeight() - ((menu.getHeight() * menu.getHeight()) / menu.contentHeight);
		if (scrollBarLength == 0)
			return;
		menu.scroll(-amount * (menu.contentHeight - menu.getHeight()) / scrollBarLength);
	}
	/**
	 * Splits on '\n', drops '\r', and breaks a line once it measures wider than width. The break
	 * falls just after the last space, or before the last character if there is none. E.g. "ab cd"
	 * where only four characters fit gives "ab " and "cd". Empty input still yields one empty
	 * line.
	 */
	public static String[] wrapText(int font, String s, int width) {
		Vector result = new Vector();
		int length = s.length();
		char[] chars = s.toCharArray();
		StringBuffer buf = new StringBuffer();
		int wordIndex = 0;
		for (int i = 0; i < chars.length; ++i) {
			if (chars[i] == '\n') {
				result.addElement(buf.toString());
				buf = new StringBuffer();
				wordIndex = 0;
				continue;
			}
			if(chars[i] != '\r')
				buf.append(chars[i]);
			if (chars[i] == ' ')
				wordIndex = buf.length();
			if (GameManager.tiles[font].measureWidth(buf.toString()) > width) {
				if (wordIndex == 0)
					wordIndex = buf.length() - 1;
				result.addElement(buf.toString().substring(0, wordIndex));
				buf = new StringBuffer(buf.toString().substring(wordIndex));
				wordIndex = 0;
			}
		}
		if (buf.length() > 0 || result.size() == 0)
			result.addElement(buf.toString());
		String[] out = new String[result.size()];
		for (int i = 0, l = result.size(); i < l; ++i)
			out[i] = (String) result.elementAt(i);
		return out;
	}
	/**
	 * The frame is drawn only while the menu has children. dWidth = gridHeight * 3 / 16 sets the
	 * strips around the box and the title row, and the scroll thumb uses the same h*h/content
	 * length as scroll().
	 */
	public final void paint(Graphics g, int x, int y, boolean active) {
		g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		if(menu.getChildren() != null) {
			int dWidth = GameManager.gridHeight * 3/16;
			g.setColor(0x80131C23);
			g.fillRect(menu.offsetX - (dWidth << 1), menu.offsetY, dWidth, menu.getHeight());
			g.fillRect(menu.offsetX + menu.getWidth() + dWidth, menu.offsetY, dWidth, menu.getHeight());
			g.fillRect(menu.offsetX, menu.offsetY - (dWidth << 1), menu.getWidth(), dWidth);
			g.fillRect(menu.offsetX, menu.offsetY + menu.getHeight() + dWidth, menu.getWidth(), dWidth);
			g.setColor(0xC02D4051);
			g.fillRect(menu.offsetX - dWidth, menu.offsetY - dWidth, menu.getWidth() + (dWidth<<1), menu.getHeight() + (dWidth<<1));
			g.setColor(0x80131C23);
			g.fillRect(menu.offsetX, messageItem.offsetY - (dWidth << 1), menu.getWidth(), dWidth);
			g.fillRect(menu.offsetX - (dWidth << 1), messageItem.offsetY, dWidth, messageItem.getHeight());
			g.fillRect(menu.offsetX + menu.getWidth() + dWidth, messageItem.offsetY, dWidth, messageItem.getHeight());
			g.setColor(0xD0253541);
			g.fillRect(menu.offsetX - dWidth, messageItem.getAbsoluteY() - dWidth, menu.getWidth() + (dWidth<<1), messageItem.getHeight() + (dWidth<<1));
			// scroll bar
			if (menu.getHeight() < menu.contentHeight) {
				g.setColor(0x80ffffff);
				g.fillRect(menu.offsetX + menu.getWidth(), menu.offsetY + menu.scrollY * menu.getHeight() / menu.contentHeight, dWidth, menu.getHeight() * menu.getHeight() / menu.contentHeight);
			}			
		}
		super.paint(g, x, y, active);
	}
	/**
	 * Fills the log background, with a strip gridHeight / 16 high across its top edge.
	 */
	public final void paintHeader(Graphics g) {
		g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);				
		g.setColor(0xC02D4051);
		g.fillRect(0, messageLog.offsetY + GameManager.gridHeight / 16, GameManager.screenWidth, messageLog.getHeight());		
		g.setColor(0x80131C23);
		g.fillRect(0, messageLog.offsetY, GameManager.screenWidth, GameManager.gridHeight / 16);
	} 
	/**
	 * UP and DOWN move to the previous or next focusable item and scroll just enough to show it.
	 * If there is none, or it lies entirely outside the view, they scroll one glyph line instead
	 * and keep the selection. Star and pound page by the menu height. Other keys except the left
	 * soft key are passed to the menu.
	 */
	public final synchronized void onLeftRightKey(int keyCode) {
		int action = Main.canvas.getGameAction(keyCode);
        if(action == Canvas.UP) {
			int nf = menu.previousFocusable();
			if(nf == -1 || menu.getChildren()[nf].offsetY - menu.scrollY + menu.getChildren()[nf].getHeight() < 0) {
				menu.scroll(-GameManager.tiles[0].glyphHeight);
				return;
			}
			menu.scroll(Math.min(0, menu.getChildren()[nf].offsetY - menu.scrollY));
			menu.selectedIndex = nf;
		}
		else if (action == Canvas.DOWN) {
			int nf = menu.nextFocusable();
			if(nf == -1 || menu.getChildren()[nf].offsetY - menu.scrollY > menu.getHeight()) {
				menu.scroll(GameManager.tiles[0].glyphHeight);
				return;
			}
            menu.scroll(Math.max(0, menu.getChildren()[nf].offsetY - menu.scrollY + menu.getChildren()[nf].getHeight() - menu.getHeight()));
			menu.selectedIndex = nf;
		}
        else if(keyCode == Canvas.KEY_STAR)
            scrollTo(-menu.getHeight());
        else if(keyCode == Canvas.KEY_POUND)
            scrollTo(menu.getHeight());
        else if(keyCode != GameManager.softKeyLeft)
			menu.onLeftRightKey(keyCode);
	}
	/**
	 * Navigation keys are ignored here because onLeftRightKey handles them. The left soft key
	 * triggers back; either soft key triggers close. A button only counts when it exists, has
	 * non-zero height and a listener is set; otherwise the key goes to the menu.
	 */
	public final synchronized void onFireKey(int keyCode) {
		int action = Main.canvas.getGameAction(keyCode);
		if(action == Canvas.UP || action == Canvas.DOWN  || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
			return;
        if(keyCode == GameManager.softKeyLeft && backButton != null && backButton.getHeight() != 0 && listener != null)
            listener.onWidgetEvent(backButton, 1);
        else if((keyCode == GameManager.softKeyLeft || keyCode == GameManager.softKeyRight) && closeButton != null && closeButton.getHeight() != 0 && listener != null)
            listener.onWidgetEvent(closeButton, 1);
        else {
			menu.onFireKey(keyCode);
		}
	}
	/**
	 * Does nothing without an open TextBox. The field is cleared before dispatch, so a listener
	 * calling reset cannot handle the same box twice. Cancel with an edited field leaves the
	 * field's text unchanged.
	 */
	public final void commandAction(Command command, Displayable displayable) {
        if(textBox != null) {
            TextBox tempTextBox = textBox;
            textBox = null;
            if (command == okCommand) {
                inputText = tempTextBox.getString();
                if(editedField != null)
                	editedField.text = inputText;
                else GameManager.level.onWidgetEvent(new Button("ok"), 1);
            } else if(editedField == null)
            	GameManager.level.onWidgetEvent(new Button("back"), 1);
            Main.display.setCurrent(Main.canvas);
            Main.canvas.setFullScreenMode(true);
        }
	}
	/**
	 * After scrolling, selects the first focusable item whose top is at or below the new scroll
	 * position.
	 */
	private void scrollTo(int amount) {
		menu.scroll(amount);
		for(int i = 0; i < menu.getChildren().length; ++i) {
			Widget item = menu.getChildren()[i];
			if(item.isFocusable() && item.offsetY - menu.scrollY >= 0) {
				menu.selectedIndex = i;
				break;
			}
		}
	}
}
