/*
 * Keeps a vertically scrolling list of child widgets, plus a static pointer dispatcher shared by
 * every panel in the static panels array. A press searches the panels from last to first,
 * hit-tests children through findAt, and binds the pointer id to the hit widget in a four-slot
 * table. Drags then scroll that widget, or its parent, and a release or long press frees the slot
 * and delivers the event. lastY and scrollDistance are static, so all panels share one drag state,
 * reset on each press. Key events reuse pointer slot 0 for the selected child.
 */
package unnamed;

import com.lorvitor.GameManager;
import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends Widget {
	public static ScrollPanel[] panels;
	public static WidgetListener listener;
	
	
	/**
	 * Y of the last press or drag; a drag scrolls by lastY minus the new y, so moving up from 200
	 * to 180 scrolls content down by 20.
	 */
	private static int lastY;
	/**
	 * Total scroll change since the last press, added to in scroll and checked on release.
	 */
	private static int scrollDistance;
	
	/**
	 * setSize resets this to the visible height, which keeps the maximum scroll at 0 until it is
	 * raised.
	 */
	public int contentHeight;
	
	private Widget[] children = null;
	/**
	 * Index of the selected child
	 */
	public int selectedIndex = -1;
	
	public boolean selectable;
	
	public int scrollY;
	
	/**
	 * Releases and drops every child, so paint draws nothing and pointerPress skips this panel.
	 */
	public void reset() {
		scrollY = 0;
		selectedIndex = -1;
		if(children != null) {
			for(int i = 0, l = children.length; i < l; i++) {
				children[i].release();
				children[i] = null;
			}
			children = null;
		}
	}
	
	/**
	 * Children are positioned from this value, so scrolling shifts them up; findAt bounds the
	 * panel itself with the unscrolled value.
	 */
	public final int getAbsoluteY() {
		return super.getAbsoluteY() - scrollY;
	}
	
	public final Widget findAt(int absRealX, int absRealY) {
		final int absX = getAbsoluteX(), absY = super.getAbsoluteY();
		// children must be non-null here; pointerPress checks this before calling.
		if(absRealX < absX || absRealY < absY || absRealX >= absX + width || absRealY >= absY + getHeight()) return null;
		Widget ret;
		// The last child is tested first, and a hit also becomes the selection.
		for(int i = children.length - 1; i >= 0; i--) {
			if((ret = children[i].findAt(absRealX, absRealY)) != null) {
				selectedIndex = i;
				return ret;
			}
		}
		// A non-selectable panel takes presses on empty space itself, so dragging there scrolls
		// it.
		return selectable ? null : this;
	}
	
	/**
	 * Slot value -1 marks a free slot.
	 */
	private static int[] pointerIds = new int[] {-1, -1, -1, -1};
	private static Widget[] pointerTargets = new Widget[] {null, null, null, null};
	
	/**
	 * Reuses a slot already holding this id, and returns false when all four hold other ids,
	 * dropping the press.
	 */
	private static boolean registerPointer(int id, Widget e) {
		for(int i = 0; i < pointerIds.length; i++) {
			if(pointerIds[i] == -1 || pointerIds[i] == id) {
				pointerIds[i] = id;
				pointerTargets[i] = e;
				e.focused = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With release false this only peeks, as pointerDrag needs.
	 */
	private static Widget takePointer(int id, boolean release) {
		for(int i = 0; i < pointerIds.length; i++) {
			if(pointerIds[i] == id) {
				final Widget ret = pointerTargets[i];
				if(release) {
					pointerIds[i] = -1;
					ret.focused = false;
				}
				return ret;
			}
		}
		return null;
	}
	
	public void onLeftRightKey(int key) {
		if(selectedIndex != -1) {
			registerPointer(0, children[selectedIndex]);
			children[selectedIndex].onLeftRightKey(key);
		}
	}

	public void onFireKey(int key) {
		if(selectedIndex != -1) {
			takePointer(0, true);
			children[selectedIndex].onFireKey(key);
		}
	}
	
	public static boolean pointerPress(int id, int x, int y) {
		if(panels == null) return false;
		for(int i = panels.length - 1; i >= 0; i--) {
			if(panels[i].children != null) {
				Widget e;
				if((e = panels[i].findAt(x, y)) != null
						&& registerPointer(id, e)) {
					lastY = y;
					scrollDistance = 0;
					e.onPointerPressed(x - e.getAbsoluteX(), y - e.getAbsoluteY());
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean longPress(int id) {
		Widget e = takePointer(id, true);
		System.out.println("Long press " + e);
		if(e != null) {
			e.onSelect();
			return true;
		}
		return false;
	}
	
	public static boolean pointerDrag(int id, int x, int y) {
		Widget e;
		if((e = takePointer(id, false)) != null) {
			if(e instanceof ScrollPanel) {
				((ScrollPanel)e).scroll(lastY - y);
			} else {
				e.parent.scroll(lastY - y);
			}
			lastY = y;
			return true;
		}
		return false;
	}
	
	public static boolean pointerRelease(int id, int x, int y) {
		Widget e = takePointer(id, true);
		System.out.println("Release " + e);
		if(e != null) {
			// A release after scrolling at least a quarter grid height counts as a drag, not a
			// tap; a gridHeight of 64 gives 16 pixels.
			if(scrollDistance >= GameManager.gridHeight / 4) {
				return true;
			}
			e.onPointerReleased(x - e.getAbsoluteX(), y - e.getAbsoluteY());
			return true;
		}
		return false;
	}
	
	public static void paintAll(Graphics g) {
		for(int i = 0; i < panels.length; i++) {
			panels[i].paint(g, 0, 0, false);
		}
	}
	
	public void paint(Graphics g, int x, int y, boolean paintSelected) {
		if(children == null) return;
		final int absoluteX = x + offsetX, absoluteY = y + offsetY;
		final int scrolledAbsoluteY = absoluteY - scrollY;
		Widget e;
		for(int i = 0; i < children.length; i++) {
			e = children[i];
			// Draws only children overlapping the visible band: with scrollY 50 and height 100, a
			// child at offsetY 160 is skipped.
			if(e.offsetY + e.getHeight() >= scrollY && e.offsetY - scrollY < getHeight()) {
				g.setClip(absoluteX, absoluteY, width, getHeight());
				g.setColor(-16777216);
				e.paint(g, absoluteX, scrolledAbsoluteY, selectedIndex == i);
			}
		}
	}
	
	public final int previousFocusable() {
		for(int i = selectedIndex - 1; i >= 0; i--) {
			if(children[i].isFocusable()) return i;
		}
		return -1;
	}
	
	public final int nextFocusable() {
		// With nothing selected the search starts at child 0; -1 means none found.
		for(int i = selectedIndex + 1; i < children.length; i++) {
			if(children[i].isFocusable()) return i;
		}
		return -1;
	}
	
	/**
	 * Scrolls the content by the given amount
	 * 
	 * @param by
	 */
	public void scroll(int by) {
		int oldScroll = scrollY;
		scrollY += by;
		if(scrollY < 0) {
			scrollY = 0;
		}
		
		// An empty panel only clamps at zero and does not add to scrollDistance.
		if(children == null) return;
		
		// scrolling too far down
		if(scrollY > contentHeight - getHeight()) {
			scrollY = contentHeight - getHeight();
		}
		
		scrollDistance += Math.abs(oldScroll - scrollY);
	}
	
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		contentHeight = height;
	}
	
	public final Widget[] getChildren() {
		return children;
	}
	
	public final void setChildren(Widget[] children) {
		// Parents are set first because pointerDrag scrolls a child's parent.
		for(int i = 0; i < children.length; i++) {
			children[i].parent = this;
		}
		this.children = children;
	}
}
