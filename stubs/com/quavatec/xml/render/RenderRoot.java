/*
 * Stand-in for the page renderer: a plain layout and paint stand-in, not the real renderer.
 */
package com.quavatec.xml.render;

import com.quavatec.core.Style;
import com.quavatec.xml.gui.BrowserView;
import com.quavatec.xml.gui.HtmlPanel;
import com.quavatec.xml.node.CharData;
import com.quavatec.xml.node.Node;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Root of a panel's box tree. It lays the tree out at the panel's width as lines of words in
 * one font (bold in headings, b, strong and th), block elements starting new lines, and paints
 * it; it answers the panel's questions about boxes, nodes and their places.
 */
public class RenderRoot extends Box {

    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    static final Font BOLD = FONT.deriveFont(Font.BOLD);
    static final Color LINK = new Color(0, 0, 238);
    static final int MARGIN = 8, INDENT = 30;
    /** Width to lay out at while the panel has none. */
    static final int DEFAULT_WIDTH = 600;

    static final Hashtable<String, Color> COLORS = new Hashtable<String, Color>();
    static {
        String[] names = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey",
            "silver", "maroon", "purple", "fuchsia", "lime", "olive", "navy", "teal", "aqua",
            "orange"};
        int[] rgbs = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080,
            0x808080, 0xc0c0c0, 0x800000, 0x800080, 0xff00ff, 0x00ff00, 0x808000, 0x000080,
            0x008080, 0x00ffff, 0xffa500};
        for (int i = 0; i < names.length; i++) {
            COLORS.put(names[i], new Color(rgbs[i]));
        }
    }

    HtmlPanel panel;
    FontMetrics fm, boldFm;

    /** Width of the last layout, -1 before one. */
    int layoutWidth = -1;
    /** Laid-out height, and the least width the content needs. */
    int extentHeight, minWidth;
    /** The pieces of the last layout, in document order. */
    ArrayList<Box> pieces = new ArrayList<Box>();

    /* Layout state: the pieces of the open line, the left and right edges, the pen, the gap
       due before the next line, whether a space is due before the next word, the marker of the
       next list item. */
    ArrayList<Box> line = new ArrayList<Box>();
    int left, right, cx, cy, gap;
    boolean space;
    String marker;

    public RenderRoot(HtmlPanel panel) {
        super(null, null);
        this.panel = panel;
        fm = panel.getFontMetrics(FONT);
        boldFm = panel.getFontMetrics(BOLD);
    }

    /**
     * Takes the box tree to show; it is laid out when first needed.
     */
    public void bind(Box tree) {
        synchronized (this) {
            kids.clear();
            if (tree != null) {
                tree.parent = this;
                kids.add(tree);
            }
            layoutWidth = -1;
        }
        // Invalid now, so that a validate of the container asks the new size.
        panel.invalidate();
        refreshLater();
    }

    synchronized void release() {
        kids.clear();
        pieces = new ArrayList<Box>();
    }

    /**
     * Lays the tree out at width w.
     */
    public synchronized void resize(int w, int h) {
        if (w > 0 && w != layoutWidth) {
            layout(w);
        }
    }

    /**
     * Returns the least width the content needs (axis 0; the panel may be wider, and the
     * layout follows its width) or the laid-out height (axis 1).
     */
    public synchronized int getExtent(int axis) {
        ensureLayout();
        return axis == 0 ? minWidth : extentHeight;
    }

    /**
     * Returns the least width (axis 0) or the height at the present width (axis 1).
     */
    public synchronized int getMinExtent(int axis) {
        return getExtent(axis);
    }

    /**
     * Returns the deepest box under the point: a piece, else the innermost block holding the
     * point, else the top box.
     */
    public synchronized Box hitTest(int x, int y) {
        ensureLayout();
        for (Box p : pieces) {
            if (p.contains(x, y)) {
                return p;
            }
        }
        Box hit = kids.isEmpty() ? null : kids.get(0);
        while (hit != null) {
            Box inner = null;
            for (Box k : hit.kids) {
                if (k.block && k.contains(x, y)) {
                    inner = k;
                }
            }
            if (inner == null) {
                break;
            }
            hit = inner;
        }
        return hit;
    }

    /**
     * Returns the box of a node, or null.
     */
    public synchronized Box findTarget(Node node) {
        return find(this, node);
    }

    static Box find(Box b, Node node) {
        if (b.node == node) {
            return b;
        }
        for (Box k : b.kids) {
            Box found = find(k, node);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the bounds of a node's box in panel coordinates, null when it has no box.
     */
    public synchronized Rectangle getBounds(Node node) {
        ensureLayout();
        Box b = find(this, node);
        return b == null ? null : new Rectangle(b.x, b.y, b.width, b.height);
    }

    /**
     * Adds to v each node of the given (interned) name, in document order.
     */
    public synchronized void collectByName(Vector v, String name) {
        collect(this, v, name);
    }

    static void collect(Box b, Vector v, String name) {
        if (b.node != null && b.node.getName() == name) {
            v.addElement(b.node);
        }
        for (Box k : b.kids) {
            collect(k, v, name);
        }
    }

    /**
     * Finds the nearest box from box upward whose node has an attribute named eventName
     * (onmouseover, onmouseout, onmousedown) and hands its value to BrowserView.onPageEvent;
     * returns that box, or null when there is none.
     */
    public Box dispatchEvent(String eventName, Box box) {
        for (Box b = box; b != null; b = b.parent) {
            String value = b.node == null ? null : b.node.getAttribute(eventName);
            if (value != null) {
                BrowserView viewer = HtmlPanel.findViewer(panel);
                if (viewer != null) {
                    viewer.onPageEvent(panel.getName(), eventName, value);
                }
                return b;
            }
        }
        return null;
    }

    public synchronized void paint(Graphics g) {
        ensureLayout();
        g.setColor(panel.getBackground());
        g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle clip = g.getClipBounds();
        for (Box p : pieces) {
            if (clip != null && !clip.intersects(p.x, p.y, p.width, p.height)) {
                continue;
            }
            if (p.kind == TEXT) {
                g.setFont(p.bold ? BOLD : FONT);
                g.setColor(p.color);
                int base = p.y + (p.bold ? boldFm : fm).getAscent();
                g.drawString(p.text, p.x, base);
                if (p.underline) {
                    g.drawLine(p.x, base + 1, p.x + p.width - 1, base + 1);
                }
            } else if (p.kind == IMAGE) {
                g.drawImage(p.parent.image, p.x, p.y, p.width, p.height, panel);
            } else if (p.kind == RULE) {
                g.setColor(Color.gray);
                g.drawLine(p.x, p.y + p.height / 2, p.x + p.width - 1, p.y + p.height / 2);
            } else {
                g.setColor(Color.gray);
                g.drawRect(p.x, p.y, p.width - 1, p.height - 1);
            }
        }
    }

    /**
     * Lays out again when the panel's width differs from the last layout's.
     */
    void ensureLayout() {
        int w = panel.getWidth();
        if (w <= 0) {
            if (layoutWidth > 0) {
                return;
            }
            w = DEFAULT_WIDTH;
        }
        if (w != layoutWidth) {
            layout(w);
        }
    }

    /**
     * Lays the tree out at width w; when the height changes, the panel's container is
     * validated again later, so that its scroll bars follow.
     */
    void layout(int w) {
        int oldHeight = extentHeight;
        layoutWidth = w;
        pieces = new ArrayList<Box>();
        line.clear();
        left = cx = cy = MARGIN;
        right = w - MARGIN;
        gap = 0;
        minWidth = 0;
        space = false;
        marker = null;
        for (Box b : kids) {
            place(b, false, false);
        }
        endLine();
        extentHeight = cy + MARGIN;
        // Inline boxes take the bounds of their pieces; blocks have theirs already.
        for (Box p : pieces) {
            for (Box b = p.parent; b != this && !b.block; b = b.parent) {
                b.add(p);
            }
        }
        if (extentHeight != oldHeight) {
            refreshLater();
        }
    }

    void place(Box b, boolean bold, boolean pre) {
        Node node = b.node;
        String name = node.getName();
        int oldLeft = left;
        int blockGap = (name == "p" || name == "pre" || name == "ul" || name == "ol"
                        || name == "dl" || name == "table" || name == "blockquote"
                        || isHeading(name)) ? fm.getHeight() / 2 : 0;
        if (b.block) {
            breakLine(blockGap);
        }
        b.x = cx;
        b.y = cy;
        b.width = 0;
        b.height = fm.getHeight();
        b.empty = true;
        if (node instanceof CharData) {
            text(b, ((CharData) node).getText(), bold, pre);
            return;
        }
        if (name == "script" || name == "style" || name == "title") {
            return;
        }
        if (name == "ul" || name == "ol" || name == "blockquote" || name == "dd") {
            left += INDENT;
            cx = left;
        }
        if (name == "li" && marker != null) {
            Box p = piece(b, TEXT, left - 6 - fm.stringWidth(marker), fm.stringWidth(marker), fm.getHeight());
            p.text = marker;
            p.color = Color.black;
            marker = null;
        } else if (name == "br") {
            newLine();
        } else if (name == "hr") {
            piece(b, RULE, left, right - left, 12);
        } else if (name == "img") {
            int w = size(node.getAttribute("width"), b.image == null ? 20 : b.image.getWidth(null));
            int h = size(node.getAttribute("height"), b.image == null ? 20 : b.image.getHeight(null));
            int sw = space && cx > left ? fm.charWidth(' ') : 0;
            if (cx > left && cx + sw + w > right) {
                endLine();
                sw = 0;
            }
            piece(b, b.image == null ? NO_IMAGE : IMAGE, cx + sw, w, h);
            cx += sw + w;
            space = false;
            minWidth = Math.max(minWidth, left + w + MARGIN);
        } else if ((name == "td" || name == "th") && cx > left) {
            cx += 16;
        }
        boolean kidsBold = bold || isHeading(name) || name == "b" || name == "strong" || name == "th";
        int number = 0;
        for (Box k : b.kids) {
            if (k.node.getName() == "li") {
                marker = name == "ol" ? (++number) + "." : name == "ul" ? "\u2022" : null;
            }
            place(k, kidsBold, pre || name == "pre");
        }
        if (b.block) {
            breakLine(blockGap);
            left = cx = oldLeft;
            b.x = oldLeft;
            b.width = right - oldLeft;
            b.height = cy - b.y;
            b.empty = false;
        }
    }

    static boolean isHeading(String name) {
        return name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6';
    }

    static int size(String value, int dflt) {
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
            }
        }
        return dflt;
    }

    /**
     * Lays out the words of a text node, wrapped at the right edge (split at its line breaks
     * only, inside pre).
     */
    void text(Box b, String s, boolean bold, boolean pre) {
        FontMetrics m = bold ? boldFm : fm;
        // The nearest style color wins; a link nearer than any such style is blue.
        Color color = null;
        boolean link = false;
        for (Node n = b.node.getParent(); n != null; n = n.getParent()) {
            boolean isLink = n.getName() == "a" && n.getAttribute("href") != null;
            if (color == null) {
                Style style = n.getStyle();
                color = parseColor(style == null ? null : style.getProperty("color"));
                if (color == null && isLink) {
                    color = LINK;
                }
            }
            link |= isLink;
        }
        if (color == null) {
            color = Color.black;
        }
        Box run = null;
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (pre ? c == '\n' : Character.isWhitespace(c)) {
                if (pre) {
                    newLine();
                    run = null;
                } else {
                    space = true;
                }
                i++;
                continue;
            }
            int j = i;
            while (j < n && (pre ? s.charAt(j) != '\n' : !Character.isWhitespace(s.charAt(j)))) {
                j++;
            }
            String word = pre ? s.substring(i, j).replace("\t", "        ") : s.substring(i, j);
            int ww = m.stringWidth(word);
            int sw = space && cx > left ? m.charWidth(' ') : 0;
            if (!pre && cx > left && cx + sw + ww > right) {
                endLine();
                sw = 0;
                run = null;
            }
            if (run != null) {
                run.text += (sw > 0 ? " " : "") + word;
                run.width += sw + ww;
            } else {
                run = piece(b, TEXT, cx + sw, ww, m.getHeight());
                run.text = word;
                run.color = color;
                run.underline = link;
                run.bold = bold;
            }
            cx += sw + ww;
            minWidth = Math.max(minWidth, pre ? cx + MARGIN : left + ww + MARGIN);
            space = false;
            i = j;
        }
    }

    static Color parseColor(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim().toLowerCase();
        if (value.startsWith("#")) {
            if (value.length() == 4) {
                value = new StringBuffer("#").append(value.charAt(1)).append(value.charAt(1))
                    .append(value.charAt(2)).append(value.charAt(2))
                    .append(value.charAt(3)).append(value.charAt(3)).toString();
            }
            try {
                return new Color(Integer.parseInt(value.substring(1), 16));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return COLORS.get(value);
    }

    /**
     * Adds a piece to the open line; the first piece of a line moves it down by the gap due.
     */
    Box piece(Box owner, int kind, int x, int w, int h) {
        if (line.isEmpty()) {
            cy += gap;
            gap = 0;
        }
        Box p = new Box(null, owner);
        p.kind = kind;
        p.x = x;
        p.width = w;
        p.height = h;
        line.add(p);
        pieces.add(p);
        return p;
    }

    /**
     * Ends the open line: its pieces share its bottom, and the pen goes to the next line.
     */
    void endLine() {
        if (!line.isEmpty()) {
            int h = 0;
            for (Box p : line) {
                h = Math.max(h, p.height);
            }
            for (Box p : line) {
                p.y = cy + h - p.height;
            }
            cy += h;
            line.clear();
        }
        cx = left;
        space = false;
    }

    /**
     * A forced line break (br, a new line in pre): an empty line still takes its height.
     */
    void newLine() {
        if (line.isEmpty()) {
            cy += gap + fm.getHeight();
            gap = 0;
        }
        endLine();
    }

    /**
     * Ends the open line at a block's edge, with at least the given gap before the next one
     * (none at the top of the page).
     */
    void breakLine(int g) {
        endLine();
        if (!pieces.isEmpty()) {
            gap = Math.max(gap, g);
        }
    }

    /**
     * Validates the panel's container again and repaints, on the event thread.
     */
    void refreshLater() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                panel.invalidate();
                for (Container c = panel.getParent(); c != null; c = c.getParent()) {
                    if (c instanceof JComponent) {
                        ((JComponent) c).revalidate();
                        break;
                    }
                }
                panel.repaint();
            }
        });
    }
}
