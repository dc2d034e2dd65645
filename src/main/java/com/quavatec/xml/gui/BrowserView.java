/*
 * A top-level panel named "_top" that directs load, plugin, scroll and status requests to the
 * frame named by a target, and falls back to itself when no frame matches. Listeners for
 * hyperlinks and status messages share the inherited listeners list. Loading posts a DocEvent
 * status message, and a frameset render sets a one-shot flag that makes processEvent drop the next
 * DocEvent.
 */
package com.quavatec.xml.gui;

import com.quavatec.browser.HyperlinkFilter;
import com.quavatec.browser.plugin.BrowserPlugin;
import com.quavatec.html.document.HtmlDocument;
import com.quavatec.html.event.HyperlinkEvent;
import com.quavatec.html.event.HyperlinkListener;
import com.quavatec.widget.CScrollPane;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.render.ContentFactory;
import com.quavatec.xml.gui.event.BrowserMessageEvent;
import com.quavatec.xml.gui.event.BrowserMessageListener;
import com.quavatec.xml.gui.event.DocEvent;

import java.awt.Rectangle;
import java.net.URL;

public class BrowserView extends HtmlPanel {

	public BrowserView() {
		setName("_top");
	}

	/**
	 * The findFrame override never returns null, so only url must be non-null, because equals is
	 * called on it.
	 */
	public boolean matchesUrl(String target, URL url) {
		return url.equals(findFrame(target).getBaseUrl());
	}

	public String getPageAttribute(String name) {
		return null;
	}

	private boolean skipEvent;
	private HyperlinkFilter hyperlinkFilter;

	/**
	 * The "Loading" DocEvent is posted only while the target frame is not interactive. The viewer
	 * is revalidated only when this panel itself took the text, not a subframe.
	 */
	public void loadText(char[] chars, int length, URL url, String target, String mimeType) {
		HtmlPanel frame = findFrame(target);
		if (!frame.isInteractive())
			processEvent(new DocEvent(frame, 0, url == null ? "Loading" : "Loading " + url.toString()));
		frame.loadChars(chars, length, url, mimeType);

		if (frame == this)
			getViewer().validate();
	}

	public void loadBytes(byte[] data, String charset, int length, URL url, String target,
			String type) {
		HtmlPanel frame = findFrame(target);
		if (!frame.isInteractive())
			processEvent(new DocEvent(frame, 0, url == null ? "Loading" : "Loading " + url.toString()));
		frame.loadBytes(data, length, url, charset, type);
		if (frame == this)
			getViewer().validate();
	}

	public void onPageEvent(String target, String eventName, String eventData) {
	}

	void runPlugin(BrowserPlugin plugin, String uri, String target) {
		HtmlPanel frame = findFrame(target);
		frame.showPlugin(plugin, uri);
	}

	void runPluginData(BrowserPlugin plugin, byte[] data, int length, String uri, String charset,
			String target) {
		HtmlPanel frame = findFrame(target);
		frame.showPluginContent(plugin, uri, data, length, charset);
	}

	public boolean allowsNewWindow(String name) {
		return false;
	}

	/**
	 * While a plugin is showing, the generic "title" key is mapped to the plugin's title key. An
	 * empty string is reported as null, the same as a missing property.
	 */
	public Object getProperty(String name) {
		if (plugin != null) {
			if (name.equals("title"))
				name = BrowserPlugin.OBJECT_TITLE;
			String s = plugin.getProperty(name);
			return (s == null || s.length() == 0 ? null : s);
		} else
			return getContext().getProperty(name);
	}

	/**
	 * A null target means the top frame.
	 */
	public URL getUrl(String target) {
		if (target == null)
			target = "_top";
		HtmlPanel frame = findFrame(target);
		return (frame == null ? null : frame.getBaseUrl());
	}

	public void setStatus(int type, String message) {
		dispatchMessageEvent(new BrowserMessageEvent(getViewer(), type, message));
	}

	/**
	 * A null anchor name scrolls to the origin. An unknown anchor, or a frame with no scroll pane,
	 * leaves the position unchanged.
	 */
	public void scrollToAnchor(String target, String name) {
		HtmlPanel frame = findFrame(target);
		CScrollPane pane = getScrollPane(frame);
		if (pane != null) {
			if (name == null) {
				pane.setScrollPosition(0, 0);
			} else {
				Rectangle rect = frame.getAnchorBounds(name);
				if (rect != null) {
					pane.setScrollPosition(rect.x, rect.y);
				}
			}
		}
	}

	public void setHyperlinkFilter(HyperlinkFilter filter) {
		this.hyperlinkFilter = filter;
	}

	public HyperlinkFilter getHyperlinkFilter() {
		return hyperlinkFilter;
	}

	public synchronized void addHyperlinkListener(HyperlinkListener l) {
		listeners.add(HyperlinkListener.class, l);
	}

	public synchronized void removeHyperlinkListener(HyperlinkListener l) {
		listeners.remove(HyperlinkListener.class, l);
	}

	public synchronized void addBrowserMessageListener(BrowserMessageListener l) {
		listeners.add(BrowserMessageListener.class, l);
	}

	public synchronized void removeBrowserMessageListener(BrowserMessageListener l) {
		listeners.remove(BrowserMessageListener.class, l);
	}

	public void postDocEvent(String target, int level, String message) {
		HtmlPanel frame = findFrame(target);
		processEvent(new DocEvent(frame, level, message));
	}

	/**
	 * skipEvent works once: the first DocEvent after a frameset render is swallowed, and the flag
	 * is cleared so that later events pass through.
	 */
	public synchronized void processEvent(DocEvent e) {
		if (skipEvent) {
			skipEvent = false;
			return;
		}
		super.processEvent(e);
	}

	/**
	 * The filter can veto an event before any listener sees it. The listener array holds (class,
	 * listener) pairs, so the loop steps by 2 from the end, calling the most recently added
	 * listener first. Once a listener consumes the event, no listener after it is called.
	 */
	public void dispatchHyperlink(HyperlinkEvent event) {
		if (hyperlinkFilter != null && hyperlinkFilter.isFiltered(event)) {
			return;
		}

		Object[] list = listeners.getListenerList();
		for (int x = list.length - 2; x >= 0; x -= 2) {
			if (!event.isConsumed() && list[x] == HyperlinkListener.class)
				((HyperlinkListener) list[x + 1]).hyperlinkTriggered(event);
		}
	}

	/**
	 * This uses the same pair walk as dispatchHyperlink, but there is no consumption check, so
	 * every message listener receives the event.
	 */
	private void dispatchMessageEvent(BrowserMessageEvent event) {
		Object[] list = listeners.getListenerList();
		for (int x = list.length - 2; x >= 0; x -= 2) {
			if (list[x] == BrowserMessageListener.class)
				((BrowserMessageListener) list[x + 1]).receiveMessage(event);
		}
	}

	/**
	 * Nothing is rendered until both renderer and context are set. An HTML document renders from
	 * its body, and any other document renders from its root. skipEvent is reset first so that a
	 * flag left by an earlier frameset render does not carry over.
	 */
	protected void renderDocument(ContentFactory factory) {
		if (renderer == null || context == null)
			return;

		skipEvent = false;

		removeAll();
		Element e;
		if (context instanceof HtmlDocument) {
			HtmlDocument document = (HtmlDocument) context;
			e = document.getBody();
			skipEvent = document.isFrameset();
		} else
			e = context.getDocument();
		renderer.bind(factory.create(e, renderer, context.getContext()));
		refreshSubFrames();
	}

	/**
	 * Falling back to this panel lets callers use the result without a null check.
	 */
	public HtmlPanel findFrame(String target) {
		HtmlPanel frame = super.findFrame(target);
		return (frame == null ? this : frame);
	}
}
