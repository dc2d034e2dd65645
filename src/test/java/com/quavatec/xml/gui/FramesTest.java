/*
 * Loads a two-column frameset whose frames point at pages in the temporary folder, then clicks
 * links inside the frames and, by polling, waits for the named frame to show the expected page.
 * Loads inside a frame are awaited with shown; only the _top link is awaited through the
 * container's loaded event.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Node;

import java.net.URL;

import org.junit.Test;

/** Frames and link targets: target=name, base target, _self and _top. */
public class FramesTest {

	@Test
	public void framesShowTheirPagesAndTakeTargetedLinks() throws Exception {
		XContainer xc = browser();
		URL left = page("fr-left.html", "<title>L</title><a href=fr-r2.html target=right>r2</a>");
		URL right = page("fr-right.html", "<title>R</title>");
		URL r2 = page("fr-r2.html", "<title>R2</title><p>two");
		showFrames(xc, "fr-top.html", left, right);
		HtmlPanel l = xc.view.findFrame("left");
		// Each named frame has its own panel.
		assertNotSame(l, xc.view.findFrame("right"));
		assertEquals("L", l.getContext().getProperty("title"));
		assertEquals("R", xc.view.findFrame("right").getContext().getProperty("title"));
		click(l, node(l, "a", 0));
		shown(xc, "right", r2);
		assertEquals(1, xc.view.findFrame("right").findNodes("p").size());
		// getBaseURL with a frame name reports the page shown in that frame.
		assertEquals(left, xc.getBaseURL("left"));
	}

	@Test
	public void linkTargetsInFrames() throws Exception {
		XContainer xc = browser();
		URL left = page("ft-left.html", "<a href=ft-l2.html target=_self>self</a>");
		// The base target sends this page's untargeted link into the left frame.
		URL right = page("ft-right.html", "<base target=left><a href=ft-l3.html>l3</a>");
		URL l2 = page("ft-l2.html", "L2");
		URL l3 = page("ft-l3.html", "<a href=ft-end.html target=_top>top</a>");
		page("ft-end.html", "<title>End</title>");
		showFrames(xc, "ft-top.html", left, right);
		HtmlPanel l = xc.view.findFrame("left");
		click(l, node(l, "a", 0));
		shown(xc, "left", l2);
		HtmlPanel r = xc.view.findFrame("right");
		click(r, node(r, "a", 0));
		shown(xc, "left", l3);
		assertEquals(right, xc.getBaseURL("right"));
		HtmlPanel l3Panel = xc.view.findFrame("left");
		load(xc, () -> click(l3Panel, node(l3Panel, "a", 0)));
		assertEquals("End", xc.getTitle());
		// After the _top link the frameset is gone, and findFrame answers with the view itself.
		assertSame(xc.view, xc.view.findFrame("left"));
	}

	static void showFrames(XContainer xc, String name, URL left, URL right) throws Exception {
		// The frame src attributes hold the absolute file: URLs of the two pages.
		URL top = page(name, "<frameset cols=\"50%,*\"><frame src=" + left + " name=left>"
				+ "<frame src=" + right + " name=right></frameset>");
		xc.setPage(top);
		shown(xc, "left", left);
		shown(xc, "right", right);
	}

	/** Waits until the named frame shows the page, ready for clicks. */
	static void shown(XContainer xc, String frame, URL url) throws Exception {
		// The frame must show the URL and be in STATE_READY before the test goes on to click in
		// it.
		waitFor(frame + " shows " + url, () -> url.equals(xc.getBaseURL(frame))
				&& xc.view.findFrame(frame).getLoadState() == HtmlPanel.STATE_READY);
	}
}
