/*
 * Drives a real XContainer over pages written to a temporary folder, clicks links through mouse
 * events, and checks the title, base URL, history, hyperlink events and status. Clicks that start
 * a page load are wrapped in load, which waits for the loaded event; clicks that load nothing are
 * sent bare.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.html.event.HyperlinkEvent;
import com.quavatec.xml.node.Node;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.Test;

/** Following links (relative and base hrefs, anchors, program links, filter) and hovering them. */
public class FollowLinkTest {

	@Test
	public void followsRelativeAndBaseLinks() throws Exception {
		XContainer xc = browser();
		URL a = page("fl-a.html", "<title>A</title><a href=fl-b.html>b</a>");
		// The base points into fl-sub/, so ../fl-c.html resolves to the fl-c.html beside the other
		// pages.
		URL b = page("fl-b.html", "<title>B</title><base href=\"" + new URL(a, "fl-sub/") + "\"><a href=../fl-c.html>c</a>");
		URL c = page("fl-c.html", "<title>C</title>");
		List<URL> told = new CopyOnWriteArrayList<>();
		xc.addHyperlinkListener(e -> told.add(e.getURL()));
		load(xc, () -> xc.setPage(a));
		load(xc, () -> click(xc.view, node(xc.view, "a", 0)));
		assertEquals("B", xc.getTitle());
		// getBaseURL reports the page's own URL, not the href of its base element.
		assertEquals(b, xc.getBaseURL());
		load(xc, () -> click(xc.view, node(xc.view, "a", 0)));
		assertEquals("C", xc.getTitle());
		// The second hyperlink event carries c, resolved through the base element.
		assertEquals(c, told.get(1));
	}

	@Test
	public void anchorOnSamePageOnlyScrolls() throws Exception {
		XContainer xc = browser();
		// Eighty paragraphs push the named anchor below the bottom of the 600-pixel-high
		// container.
		URL url = page("fl-long.html", "<a href=#end>end</a>" + "<p>line".repeat(80) + "<p><a name=end>E</a>");
		load(xc, () -> xc.setPage(url));
		List<Integer> types = new CopyOnWriteArrayList<>();
		xc.addDocListener(e -> types.add(e.getType()));
		load(xc, () -> click(xc.view, node(xc.view, "a", 0)));
		// Only one document event follows the click, of type 1, the type that load waits for.
		assertEquals("[1]", types.toString());
		assertTrue(xc.getScrollPosition().y > 0);
		assertEquals("end", xc.getHistoryModel().getCurrentEntry().getFragment());
	}

	@Test
	public void programLinkAndFilter() throws Exception {
		XContainer xc = browser();
		URL url = page("fl-js.html", "<title>J</title><a href=\"javascript:go()\">js</a> <a href=fl-no.html>no</a>");
		List<HyperlinkEvent> told = new CopyOnWriteArrayList<>();
		xc.addHyperlinkListener(told::add);
		load(xc, () -> xc.setPage(url));
		click(xc.view, node(xc.view, "a", 0));
		// A javascript: href raises an event with method 10 that carries the href under the key
		// program.
		assertEquals(10, told.get(0).getMethod());
		assertEquals("javascript:go()", told.get(0).getMessage("program"));
		xc.setHyperlinkFilter(e -> true);
		click(xc.view, node(xc.view, "a", 1));
		// A filter that returns true swallows the event, so no second one reaches the listener.
		assertEquals(1, told.size());
	}

	@Test
	public void hoverShowsHref() throws Exception {
		XContainer xc = browser();
		JLabel status = new JLabel();
		xc.setStatusLabel(status);
		List<String> told = new CopyOnWriteArrayList<>();
		xc.addBrowserMessageListener(e -> told.add(e.getMessage()));
		URL url = page("fl-hover.html", "<p>plain<p><a href=fl-to.html onmouseover=in()>link</a>");
		load(xc, () -> xc.setPage(url));
		xc.setDefaultStatus("Ready");
		mouse(xc.view, MouseEvent.MOUSE_MOVED, node(xc.view, "a", 0), 2, 2);
		// the first hovered node is the one that gets onmouseout later
		assertSame(node(xc.view, "a", 0), xc.view.mouseHandler.overNode.getNode());
		// Hovering a link puts its href as written, not the resolved URL, in the status label and
		// the last browser message.
		assertEquals("fl-to.html", status.getText());
		assertEquals(Cursor.HAND_CURSOR, xc.view.getCursor().getType());
		assertEquals("fl-to.html", told.get(told.size() - 1));
		mouse(xc.view, MouseEvent.MOUSE_MOVED, node(xc.view, "p", 0), 2, 2);
		// Moving onto plain text brings back the default status and the default cursor.
		assertEquals("Ready", status.getText());
		assertEquals(Cursor.DEFAULT_CURSOR, xc.view.getCursor().getType());
	}
}
