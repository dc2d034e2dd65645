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

/** Jobs 16 (plugins) and 20 (scrolling). */
public class PanelJobsTest {

	/** A caller's plugin that is handed the bytes. */
	public static class Data16 extends BrowserPlugin {
		static volatile Data16 last;
		final JPanel box = new JPanel();
		volatile String uri, data;

		public Data16() {
			last = this;
		}

		public void setContent(String uri, byte[] content, int count, String mime) {
			this.uri = uri;
			data = new String(content, 0, count);
		}

		public void setURI(String uri) {
			this.uri = uri;
		}

		public Container getContainer() {
			return box;
		}

		public String getProperty(String name) {
			return name.equals(OBJECT_TITLE) ? "Plugin " + data : null;
		}

		public boolean hasLoader() {
			return false;
		}
	}

	/** A caller's plugin that fetches its URI itself. */
	public static class Own16 extends Data16 {
		public boolean hasLoader() {
			return true;
		}
	}

	@Test
	public void pluginsGetBytesOrUri() throws Exception {
		PluginBuilder.registerPlugin("application/x-t2data", null, Data16.class.getName());
		PluginBuilder.registerPlugin("application/x-t2own", "t2own", Own16.class.getName());
		try (Server s = new Server().page("/p16.dat", "application/x-t2data", "bytes16")) {
			URL url = s.url("/p16.dat"), own = s.url("/p16.t2own");
			XContainer xc = browser();
			List<String> events = new CopyOnWriteArrayList<>();
			xc.addDocListener(e -> events.add(e.getType() + ":" + e.getMessage()));
			xc.setPage(url);
			waitFor("plugin content", () -> Data16.last != null && "bytes16".equals(Data16.last.data));
			Data16 p = Data16.last;
			assertEquals(url.toString(), p.uri);
			assertSame(xc.view, p.box.getParent());
			assertEquals("Plugin bytes16", xc.getTitle());
			p.fireEvent(new DocEvent(xc.view, 5, "from plugin"));
			assertTrue(events.toString(), events.contains("5:from plugin"));

			xc.setPage(own);
			Data16 q = Data16.last;
			assertTrue(q instanceof Own16);
			assertEquals(own.toString(), q.uri);
			assertSame(xc.view, q.box.getParent());
			assertNull(p.box.getParent());
			assertEquals(0, s.count("/p16.t2own"));
		}
	}

	@Test
	public void scrollsAndJumpsToAnchor() throws Exception {
		StringBuilder sb = new StringBuilder("<title>Tall</title>");
		for (int i = 0; i < 120; i++)
			sb.append(i == 60 ? "<p><a name=end>End</a>" : "<p>line " + i);
		URL end = new URL(page("tall20.html", sb.toString()), "tall20.html#end");
		XContainer xc = browser();
		load(xc, () -> xc.setPage(end));
		int y = xc.view.getBounds(node(xc.view, "a", 0)).y;
		assertTrue("anchor at " + y, y > 300);
		assertEquals(new Point(0, y), xc.getScrollPosition());
		xc.setScrollPosition(0, 300);
		assertEquals(new Point(0, 300), xc.getScrollPosition());
		xc.setScrollPolicy(2);
		xc.scrollPane.doLayout();
		assertFalse(xc.scrollPane.getVerticalScrollBar().isVisible());
		xc.setScrollPolicy(0);
		xc.scrollPane.doLayout();
		assertTrue(xc.scrollPane.getVerticalScrollBar().isVisible());
	}
}
