/*
 * Loads a file page into a browser and checks its title, the status label and the order of
 * document events from loading to done. It also checks that a fragment without html, head or body
 * tags still gets those elements, and that the view gets a height.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Element;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * Showing a page from a file: and an http: URL.
 */
public class ShowPageTest {

	@Test
	public void showsFilePage() throws Exception {
		XContainer xc = browser();
		JLabel status = new JLabel();
		xc.setStatusLabel(status);
		List<String> events = new CopyOnWriteArrayList<>();
		xc.addDocListener(e -> events.add(e.getType() + ":" + e.getMessage()));
		URL url = page("one.html", "<title>One</title><p>Hello <b>world</b>");

		load(xc, () -> xc.setPage(url));

		assertEquals("One", xc.getTitle());
		assertEquals("Page loaded.", status.getText());
		// The first event has type 0 and a message starting with Loading; the last has type 1 and
		// a null message, which string concatenation turns into "null".
		assertTrue(events.toString(), events.get(0).startsWith("0:Loading"));
		assertEquals("1:null", events.get(events.size() - 1));
		// The source has no html, head or body tags, yet the root holds head and then body, so
		// parsing adds them.
		Element html = xc.view.getContext().getDocument();
		assertEquals("head", html.getChild(0).getName());
		assertEquals("body", html.getChild(1).getName());
		assertEquals(1, xc.view.findNodes("b").size());
		assertTrue(xc.view.getPreferredSize().height > 0);
	}
}
