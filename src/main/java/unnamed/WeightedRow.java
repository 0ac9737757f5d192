/*
 * Lays children side by side in one row, giving each a column width from its weight, then makes
 * all children as tall as the tallest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WeightedRow extends Widget {
    public WeightedRow(Widget[] children, int[] weights) {
        this.children = children;
        this.weights = weights;
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        int[] columnWidths = new int[weights.length];
        int columnX = w;
        // Positive weights are fixed widths; negative ones are percentages of the rest.
        for (int i = 0; i < columnWidths.length; ++i) {
            if (weights[i] > 0) {
                columnWidths[i] = weights[i];
                columnX -= weights[i];
            }
        }
        // Percentages apply to the width left after fixed columns: w 200 with weights {40, -50,
        // -50} leaves 160, giving columns of 40, 80 and 80.
        for (int i = 0; i < columnWidths.length; ++i) {
            if (weights[i] < 0) {
                columnWidths[i] = -columnX * weights[i] / 100;
            }
        }
        columnX = 0;
        int rowHeight = 0;
        // Each child needs a weight at the same index. Widths are set before heights are read,
        // since children such as text blocks derive their height from their width.
        for (int i = 0; i < children.length; i++) {
            children[i].setPosition(columnX, 0);
            children[i].setWidth(columnWidths[i]);
            rowHeight = Math.max(rowHeight, children[i].getHeight());
            columnX += columnWidths[i];
        }
        setHeight(rowHeight);
        for (int i = 0; i < children.length; i++) {
            children[i].setHeight(rowHeight);
        }
    }

    public final void paint(Graphics g, int x, int y, boolean active) {
        x += offsetX;
        y += offsetY;
        for (int i = 0; i < children.length; i++) {
            children[i].paint(g, x, y, active);
        }
    }

    private Widget[] children;
    private int[] weights;
}
