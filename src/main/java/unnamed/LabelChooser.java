/*
 * A left/right chooser that stores option labels and the text shown for each one. It paints the
 * selected text centered between arrow marks and steps the choice from key or pointer input,
 * reporting each actual change as id -2.
 */
package unnamed;

import com.lorvitor.GameManager;
import com.lorvitor.MenuScreen;

import javax.microedition.lcdui.Graphics;

public final class LabelChooser extends OptionSelector {
    public LabelChooser(String s, String labelsAndValues, int value) {
        label = s;
        // Entries alternate between option labels and their shown values.
        String[] all = MenuScreen.wrapText(0,
                labelsAndValues, 10000);
        // An odd trailing entry has no partner and is dropped, so five entries give two pairs.
        values = new String[all.length >> 1];
        options = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            options[i] = all[i << 1];
            values[i] = all[(i << 1) + 1];
        }

        labelView = new TextBlock("", 0xFF527088, 0);
        labelView.focusColor = 0xFFFFFFFF;
        labelView.alignment = Graphics.HCENTER;
        // The index is stored unchecked, so value must lie within the options.
        selectedIndex[0] = value;
    }

    public LabelChooser(String labelsAndValues, int value) {
        this("", labelsAndValues, value);
    }

    public LabelChooser(String labelsAndValues, String value) {
        this("", labelsAndValues, 0);
        // Picks the first option label equal to value; with no match, the index stays 0.
        for (int i = 0; i < options.length; ++i) {
            if (options[i].equals(value)) {
                selectedIndex[0] = i;
                break;
            }
        }
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        labelView.offsetX = GameManager.gridHeight;
        // The shown text is inset one gridHeight on each side, leaving room for the arrow marks.
        labelView.setWidth(w - (GameManager.gridHeight << 1));
        setHeight(labelView.getHeight() + GameManager.gridHeight / 4);
        labelView.offsetY = GameManager.gridHeight / 8;
    }

    public final void setHeight(int h) {
        super.setHeight(h);
        labelView.setHeight(h);
    }

    /**
     * Left empty so a press does not pick an option by position; the choice changes only on
     * release.
     */
    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
        // A release in the left half steps back and one in the right half steps forward, stopping
        // at either end without an event.
        if (x < getWidth() / 2) {
            if (selectedIndex[0] > 0) {
                selectedIndex[0]--;
                ScrollPanel.listener.onWidgetEvent(this, -2); // Change
            }
        } else {
            if (selectedIndex[0] < options.length - 1) {
                selectedIndex[0]++;
                ScrollPanel.listener.onWidgetEvent(this, -2); // Change
            }
        }
    }

    public final void paint(Graphics g, int x, int y, boolean active) {
        super.paint(g, x, y, active);
        labelView.color = (focused || active) ? 0xFFFFFFFF : 0xFF527088;
        labelView.setText(values[selectedIndex[0]]);
        labelView.paint(g, x + offsetX, y + offsetY, active);
        y += offsetY + labelView.offsetY;

        GameManager.tiles[0].drawText(g, " <", x + offsetX, y);
        // The right mark is placed by its measured width so that it ends at the right edge.
        GameManager.tiles[0].drawText(g, "> ", x + offsetX + width - GameManager.tiles[0].measureWidth("> "), y);
    }

    private TextBlock labelView;
    private String[] values;
}
