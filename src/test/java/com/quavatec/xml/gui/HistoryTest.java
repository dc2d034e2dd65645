/*
 * Loads two pages from a local server into a container built with a page cache, then steps back,
 * forward and reloads, counting the requests that reach the server.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.browser.DefaultCache;

import java.awt.EventQueue;
import java.net.URL;

import org.junit.Test;

/** Back, forward and reload through the history. */
public class HistoryTest {

	@Test
	public void backForwardReload() throws Exception {
		try (Server server = new Server()) {
			server.page("/h1", "text/html", "<title>H1</title>").page("/h2", "text/html", "<title>H2</title>");
			XContainer xc = browser(new XContainer(new DefaultCache(1 << 20), 0));
			// Drains the event queue once more after the container is shown.
			EventQueue.invokeAndWait(() -> { });
			URL h1 = server.url("/h1"), h2 = server.url("/h2");
			load(xc, () -> xc.setPage(h1));
			load(xc, () -> xc.setPage(h2));
			load(xc, xc::moveBackward);
			assertEquals("H1", xc.getTitle());
			assertEquals(h1, xc.getBaseURL());
			assertEquals("H1", xc.getHistoryModel().getCurrentEntry().getTitle());
			load(xc, xc::moveForward);
			assertEquals("H2", xc.getTitle());
			// Moving forward shows H2 again without fetching /h2 a second time.
			assertEquals(1, server.count("/h2"));
			load(xc, xc::reload);
			// Reload, unlike forward, fetches the page anew.
			assertEquals(2, server.count("/h2"));
			assertEquals("H2", xc.getTitle());
		}
	}
}
