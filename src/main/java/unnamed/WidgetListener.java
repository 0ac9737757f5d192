/*
 * Receives widget events, each a widget and a numeric event id.
 */
package unnamed;

public interface WidgetListener {
    public void onWidgetEvent(Widget widget, int id);
}
