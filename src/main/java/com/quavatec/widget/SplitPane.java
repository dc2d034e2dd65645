package com.quavatec.widget;

import java.awt.Component;
import java.awt.Container;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Container holding the frames of one frameset side by side (cols) or one above the other
 * (rows), sized by the frameset's list of pixels, percentages and relative '*' parts.
 */
public class SplitPane extends Container {

    boolean rows;
    String sizes;

    /**
     * @param rows true to stack the parts one above the other, false to put them side by side
     * @param sizes the frameset's rows or cols list, such as "30%,*" or "100,2*,*"; null shares
     *        the room equally
     */
    public SplitPane(boolean rows, String sizes) {
        this.rows = rows;
        this.sizes = sizes;
    }

    /**
     * Returns the frames held here and in nested split panes, in order.
     */
    public Component[] getSplitComponents() {
        Vector found = new Vector();
        collect(this, found);
        Component[] result = new Component[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Depth first, so the frames of a nested pane take that pane's place in the order.
     */
    static void collect(SplitPane pane, Vector found) {
        Component[] comps = pane.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof SplitPane) {
                collect((SplitPane) comps[i], found);
            } else {
                found.addElement(comps[i]);
            }
        }
    }

    /**
     * Gives each part its share of the width (cols) or height (rows): pixels and percentages of
     * the whole first, then the rest among the '*' parts by their weights.
     */
    public void doLayout() {
        Component[] comps = getComponents();
        int n = comps.length;
        int total = rows ? getHeight() : getWidth();
        int[] len = new int[n];
        int[] stars = new int[n];
        // A null list counts as empty, so every part becomes '*'.
        StringTokenizer st = new StringTokenizer(sizes == null ? "" : sizes, ",");
        int used = 0, weights = 0;
        for (int i = 0; i < n; i++) {
            // Parts beyond the list count as '*'; list entries beyond the parts are ignored.
            String s = st.hasMoreTokens() ? st.nextToken().trim() : "*";
            try {
                if (s.endsWith("*")) {
                    stars[i] = s.length() == 1 ? 1 : Integer.parseInt(s.substring(0, s.length() - 1).trim());
                } else if (s.endsWith("%")) {
                    // Integer arithmetic: 30% of 801 is 240.
                    len[i] = total * Integer.parseInt(s.substring(0, s.length() - 1).trim()) / 100;
                } else {
                    len[i] = Integer.parseInt(s);
                }
            } catch (NumberFormatException ex) {
                // An unreadable entry becomes a '*' of weight 1.
                stars[i] = 1;
            }
            used += len[i];
            weights += stars[i];
        }
        // Fixed sizes over the whole leave nothing for the '*' parts.
        int rest = Math.max(0, total - used);
        int pos = 0;
        for (int i = 0; i < n; i++) {
            if (stars[i] > 0) {
                // Example: 600 wide with "100,2*,*" leaves 500 over three weights, so 333, and the
                // last part 167.
                len[i] = rest * stars[i] / weights;
            }
            // The last part ends at the far edge, taking what rounding or a list without '*'
            // left over.
            if (i == n - 1) {
                len[i] = total - pos;
            }
            // When fixed sizes overflow, the last part can come out negative; it is laid out with
            // size 0.
            len[i] = Math.max(0, len[i]);
            if (rows) {
                comps[i].setBounds(0, pos, getWidth(), len[i]);
            } else {
                comps[i].setBounds(pos, 0, len[i], getHeight());
            }
            pos += len[i];
        }
    }
}
