/*
 * Lays out a small page in an HtmlPanel and checks its node queries, the bounds of node boxes and
 * hits by point. It then checks that frames in nested framesets can be found by name.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.node;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Node;

import java.awt.EventQueue;
import java.awt.Rectangle;

import org.junit.Test;

/** HtmlPanel's queries on a laid-out page. */
public class PanelQueriesTest {

	@Test
	public void answersQueries() throws Exception {
		HtmlPanel panel = new HtmlPanel();
		panel.setHtml("<h1>Title</h1><p>one <a href=x.html>link</a></p><p>two</p>");
		panel.setSize(400, 300);
		// An empty task run through invokeAndWait returns only after the event thread has run what
		// was queued before it.
		EventQueue.invokeAndWait(() -> { });
		assertEquals(2, panel.findNodes("p").size());
		Node p1 = node(panel, "p", 0), p2 = node(panel, "p", 1), a = node(panel, "a", 0);
		assertSame(p1, a.getParent());
		assertEquals("two", p2.getChild(0).toString());
		Rectangle r1 = panel.getBounds(p1), r2 = panel.getBounds(p2), ra = panel.getBounds(a);
		// The link's box is inline, so its bounds are the union of its text pieces, and these lie
		// inside the first paragraph's block.
		assertTrue(r1 + " " + ra, r1.contains(ra) && ra.width > 0);
		assertTrue(r2.y >= r1.y + r1.height);
		// A point just inside the link resolves to the link's text node, whose parent is the a
		// element.
		assertSame(a, panel.getNodeAt(ra.x + 1, ra.y + 1).getNode().getParent());
		// Near the right edge of the second paragraph there is no text, so the hit falls back to
		// the innermost block holding the point, the p itself.
		assertSame(p2, panel.getNodeAt(r2.x + r2.width - 2, r2.y + 1).getNode());
		assertSame(a, panel.getBoxFor(a).getNode());

		panel.setHtml("<frameset cols=\"50%,50%\"><frame name=left>"
				+ "<frameset rows=\"1,1\"><frame name=top.main><frame name=low></frameset></frameset>");
		assertEquals("left", panel.findFrame("left").getName());
		// A frame named top.main is also found by main alone.
		assertEquals("top.main", panel.findFrame("main").getName());
		assertEquals("low", panel.findFrame("low").getName());
		assertNull(panel.findFrame("none"));
	}
}
