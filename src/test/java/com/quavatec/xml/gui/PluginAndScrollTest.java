/*
 * Registers two plugin classes for test mime types and checks that XContainer hands the page bytes
 * to one and only the URI to the other. Each plugin's container is placed in the view and swapped
 * out on the next page. A second test loads a tall page with a fragment and checks that the view
 * scrolls to the anchor and that setScrollPosition moves it. It also checks that scroll policy 2
 * hides the vertical bar and policy 0 shows it.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.browser.plugin.BrowserPlugin;
import com.quavatec.browser.plugin.PluginBuilder;
import com.quavatec.xml.gui.event.DocEvent;

import java.awt.Container;
import java.awt.Point;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.junit.Test;

/** Plugins and scrolling. */
public class PluginAndScrollTest {

	/** A caller's plugin that is handed the bytes. */
	public static class DataPlugin extends BrowserPlugin {
		/**
		 * Set by each constructor, so the test can reach the instance the browser makes from the
		 * registered class name. It is volatile so that polling in waitFor sees a write made on
		 * another thread.
		 */
		static volatile DataPlugin last;
		final JPanel box = new JPanel();
		volatile String uri, data;

		public DataPlugin() {
			last = this;
		}

		public void setContent(String uri, byte[] content, int count, String mime) {
			this.uri = uri;
			// Only the first count bytes are content; they are decoded with the platform's default
			// charset.
			data = new String(content, 0, count);
		}

		public void setURI(String uri) {
			this.uri = uri;
		}

		public Container getContainer() {
			return box;
		}

		public String getProperty(String name) {
			// The title answered here is what the test expects back from XContainer.getTitle.
			return name.equals(OBJECT_TITLE) ? "Plugin " + data : null;
		}

		public boolean hasLoader() {
			return false;
		}
	}

	/** A caller's plugin that fetches its URI itself. */
	public static class OwnLoaderPlugin extends DataPlugin {
		/**
		 * Returning true marks the plugin as fetching its own URI, so it is given setURI rather
		 * than bytes; the test checks the server saw no request for it.
		 */
		public boolean hasLoader() {
			return true;
		}
	}

	@Test
	public void pluginsGetBytesOrUri() throws Exception {
		// The extension ownload is what picks this plugin for /plugin.ownload, a path with no page
		// on the server.
		PluginBuilder.registerPlugin("application/x-test-data", null, DataPlugin.class.getName());
		PluginBuilder.registerPlugin("application/x-own-loader", "ownload", OwnLoaderPlugin.class.getName());
		try (Server s = new Server().page("/plugin.dat", "application/x-test-data", "bytes")) {
			URL url = s.url("/plugin.dat"), own = s.url("/plugin.ownload");
			XContainer xc = browser();
			List<String> events = new CopyOnWriteArrayList<>();
			xc.addDocListener(e -> events.add(e.getType() + ":" + e.getMessage()));
			xc.setPage(url);
			// The plugin is made and filled on another thread, so the test polls until its data
			// arrives.
			waitFor("plugin content", () -> DataPlugin.last != null && "bytes".equals(DataPlugin.last.data));
			DataPlugin p = DataPlugin.last;
			assertEquals(url.toString(), p.uri);
			assertSame(xc.view, p.box.getParent());
			assertEquals("Plugin bytes", xc.getTitle());
			// An event fired by the plugin must reach the listeners added to the XContainer,
			// recorded as type:message.
			p.fireEvent(new DocEvent(xc.view, 5, "from plugin"));
			assertTrue(events.toString(), events.contains("5:from plugin"));

			xc.setPage(own);
			// The test reads the plugin at once, so a plugin with its own loader must be set up
			// within setPage itself.
			DataPlugin q = DataPlugin.last;
			assertTrue(q instanceof OwnLoaderPlugin);
			assertEquals(own.toString(), q.uri);
			assertSame(xc.view, q.box.getParent());
			// The first plugin's container leaves the view when the second replaces it.
			assertNull(p.box.getParent());
			assertEquals(0, s.count("/plugin.ownload"));
		}
	}

	@Test
	public void scrollsAndJumpsToAnchor() throws Exception {
		StringBuilder sb = new StringBuilder("<title>Tall</title>");
		for (int i = 0; i < 120; i++)
			sb.append(i == 60 ? "<p><a name=end>End</a>" : "<p>line " + i);
		// Resolving the name with the fragment end against the written page points at the anchor
		// in the 61st paragraph of 120.
		URL end = new URL(page("scroll-tall.html", sb.toString()), "scroll-tall.html#end");
		XContainer xc = browser();
		load(xc, () -> xc.setPage(end));
		int y = xc.view.getBounds(node(xc.view, "a", 0)).y;
		// The sixty paragraphs above the anchor put it lower than 300 pixels, so scrolling to it
		// is a real move.
		assertTrue("anchor at " + y, y > 300);
		// The view scrolls so that the anchor's top is at the top of the viewport.
		assertEquals(new Point(0, y), xc.getScrollPosition());
		xc.setScrollPosition(0, 300);
		assertEquals(new Point(0, 300), xc.getScrollPosition());
		// Policy 2 hides the vertical bar even on this tall page, and policy 0 brings it back;
		// doLayout lays the pane out at once so the bar's visibility can be read.
		xc.setScrollPolicy(2);
		xc.scrollPane.doLayout();
		assertFalse(xc.scrollPane.getVerticalScrollBar().isVisible());
		xc.setScrollPolicy(0);
		xc.scrollPane.doLayout();
		assertTrue(xc.scrollPane.getVerticalScrollBar().isVisible());
	}
}
