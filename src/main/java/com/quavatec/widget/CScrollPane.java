package com.quavatec.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scroll pane holding a page panel (or a frame) in its viewport.
 */
public class CScrollPane extends JScrollPane {

    public CScrollPane(Component view) {
        super(view);
        // The page panel is no Scrollable, so the bars would otherwise move one pixel a step.
        getVerticalScrollBar().setUnitIncrement(16);
        // Sixteen pixels a step on both bars.
        getHorizontalScrollBar().setUnitIncrement(16);
    }

    /**
     * Sets when the scroll bars show: 0 as needed, 1 always, 2 never.
     */
    public void setScrollPolicy(int policy) {
        if (policy == 1) {
            setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
            setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_ALWAYS);
        } else if (policy == 2) {
            setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
            setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            // Any value other than 1 and 2, including 0, means as needed.
            setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
            setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
    }

    /**
     * Moves the view so that its point x, y shows at the top left, kept within the view.
     */
    public void setScrollPosition(int x, int y) {
        JViewport vp = getViewport();
        Dimension view = vp.getViewSize();
        Dimension extent = vp.getExtentSize();
        // Clamped: a view 1000 wide in an extent of 400 turns x 900 into 600; a view narrower than
        // its extent gives 0.
        x = Math.max(0, Math.min(x, view.width - extent.width));
        y = Math.max(0, Math.min(y, view.height - extent.height));
        vp.setViewPosition(new Point(x, y));
    }

    /**
     * Returns the scrolled view.
     */
    public Component getScrolledObject() {
        // Null when the viewport holds no view.
        return getViewport().getView();
    }
}
