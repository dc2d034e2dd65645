/*
 * Stand-in for the page renderer: a plain layout and paint stand-in, not the real renderer.
 */
package com.quavatec.xml.render;

import com.quavatec.context.DocumentContext;
import com.quavatec.image.ImageFactory;
import com.quavatec.widget.CScrollPane;
import com.quavatec.widget.SplitPane;
import com.quavatec.xml.gui.HtmlPanel;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.Node;

import java.awt.BorderLayout;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Builds the box tree of a document: one box per node, the images of img elements loaded, and
 * for a frameset the split panes and frame panels put into the renderer's panel.
 */
public class ContentFactory {

    static final ContentFactory INSTANCE = new ContentFactory();

    /** Elements that start and end lines. */
    static final HashSet<String> BLOCKS = new HashSet<String>(Arrays.asList(new String[] {
        "body", "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "table", "tr",
        "pre", "hr", "center", "blockquote", "form", "dl", "dt", "dd"}));

    /** Counts the frames without a name, to make up one. */
    static int unnamedFrames;

    /**
     * Returns the factory for a mime type; one serves every type.
     */
    public static ContentFactory forMimeType(String mimeType) {
        return INSTANCE;
    }

    /**
     * Returns the box tree mirroring the element tree from root down.
     */
    public Box create(Element root, RenderRoot renderer, DocumentContext context) {
        return build(root, null, renderer, null);
    }

    Box build(Node node, Box parent, RenderRoot renderer, Container frames) {
        Box box = new Box(node, parent);
        String name = node.getName();
        box.block = BLOCKS.contains(name);
        HtmlPanel panel = renderer.panel;
        if (name == "img") {
            String src = node.getAttribute("src");
            if (src != null) {
                try {
                    box.image = ImageFactory.getInstance().getImage(new URL(panel.getBaseUrl(), src));
                } catch (MalformedURLException ex) {
                }
            }
        } else if (name == "frameset") {
            String rows = node.getAttribute("rows");
            SplitPane split = new SplitPane(rows != null, rows != null ? rows : node.getAttribute("cols"));
            if (frames == null) {
                // The outermost frameset fills the panel.
                panel.setLayout(new BorderLayout());
                panel.add(split);
            } else {
                frames.add(split);
            }
            frames = split;
        } else if (name == "frame" && frames != null) {
            frames.add(createFrame(node, panel.getBaseUrl()));
        }
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            box.kids.add(build(node.getChild(i), box, renderer, frames));
        }
        return box;
    }

    /**
     * Makes the panel of a frame, in a scroll pane, named by the frame (an unnamed frame gets a
     * made-up name so it never loads into _top) and noting its src for refreshSubFrames.
     */
    CScrollPane createFrame(Node frame, URL base) {
        HtmlPanel panel = new HtmlPanel();
        String name = frame.getAttribute("name");
        panel.setName(name != null ? name : "_frame" + (++unnamedFrames));
        String src = frame.getAttribute("src");
        if (src != null) {
            try {
                panel.setPageUrl(new URL(base, src));
            } catch (MalformedURLException ex) {
            }
        }
        CScrollPane pane = new CScrollPane(panel);
        if ("no".equalsIgnoreCase(frame.getAttribute("scrolling"))) {
            pane.setScrollPolicy(2);
        }
        return pane;
    }
}
