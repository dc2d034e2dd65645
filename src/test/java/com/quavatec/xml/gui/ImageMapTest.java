/*
 * Clicks inside the areas of a client-side image map and on an image with ismap, checking which
 * page each click loads and what query the server receives.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Node;

import java.awt.event.MouseEvent;
import java.net.URL;

import org.junit.Test;

/** Client-side image map areas and a server-side map. */
public class ImageMapTest {

	@Test
	public void areasLoadTheirPages() throws Exception {
		XContainer xc = browser();
		URL map = page("im-map.html", "<img usemap=#m width=100 height=100><map name=m>"
				+ "<area shape=rect coords=0,0,30,30 href=im-r.html>"
				+ "<area shape=circle coords=70,30,15 href=im-c.html>"
				+ "<area shape=poly coords=0,60,40,60,0,100 href=im-p.html></map>");
		// (10,20) is inside the rect 0..30; (75,38) is about 9.4 from the circle centre (70,30),
		// under radius 15; (8,90) has x + y = 98, under 100, so it lies inside the triangle.
		int[][] points = {{10, 20}, {75, 38}, {8, 90}};
		String[] titles = {"R", "C", "P"};
		for (int i = 0; i < 3; i++) {
			page("im-" + titles[i].toLowerCase() + ".html", "<title>" + titles[i] + "</title>");
			// The map page is loaded again in every round because the previous click left it.
			load(xc, () -> xc.setPage(map));
			int[] p = points[i];
			load(xc, () -> mouse(xc.view, MouseEvent.MOUSE_CLICKED, node(xc.view, "img", 0), p[0], p[1]));
			assertEquals(titles[i], xc.getTitle());
		}
	}

	@Test
	public void serverMapGetsClickPoint() throws Exception {
		try (Server server = new Server()) {
			server.page("/ismap", "text/html", "<a href=go><img ismap width=50 height=50></a>");
			server.page("/go", "text/html", "<title>Go</title>");
			URL url = server.url("/ismap");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(url));
			Node img = node(xc.view, "img", 0);
			load(xc, () -> mouse(xc.view, MouseEvent.MOUSE_CLICKED, img, 12, 30));
			assertEquals("Go", xc.getTitle());
			// The query is the click offset within the image, 12,30.
			assertEquals("12,30", server.last().query);
		}
	}
}
