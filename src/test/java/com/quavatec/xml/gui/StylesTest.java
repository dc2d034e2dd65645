/*
 * Loads a page that pulls in a linked style sheet, a style element and style attributes, then
 * checks the color each element ends with. Links to an already visited page get a visited
 * attribute and the a:visited color, while the others get a:link.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Node;

import java.net.URL;

import org.junit.Test;

/** Style sheets, style attributes and a:link/a:visited through XContainer. */
public class StylesTest {

	static String color(Node n) {
		// Reads the color that the cascade left on the node's style.
		return n.getStyle().getProperty("color");
	}

	@Test
	public void appliesStyles() throws Exception {
		XContainer xc = browser();
		URL seen = page("st-seen.html", "<title>Seen</title>");
		// Loading st-seen.html first makes the later link to it count as visited.
		load(xc, () -> xc.setPage(seen));
		page("st.css", "p { color: red } h1 { color: green }");
		URL url = page("st-page.html", "<link rel=stylesheet href=st.css><style>p { color: blue }"
				+ " a:link { color: olive } a:visited { color: purple }</style>"
				+ "<h1>H</h1><p>one</p><p style=\"color: black\">two</p>"
				+ "<a href=st-seen.html style=\"margin: 2\">seen</a> <a href=st-new.html>new</a>"
				+ " <a name=named style=\"color: teal\">named</a>");
		load(xc, () -> xc.setPage(url));
		HtmlPanel v = xc.view;
		assertEquals("green", color(node(v, "h1", 0)));
		// The style element comes after the link element, so its p rule wins over the sheet's red,
		// while the sheet's green h1 rule stands unopposed.
		assertEquals("blue", color(node(v, "p", 0)));
		// The style attribute on the second p beats both p rules.
		assertEquals("black", color(node(v, "p", 1)));
		Node visited = node(v, "a", 0), fresh = node(v, "a", 1);
		assertEquals("true", visited.getAttribute("visited"));
		assertEquals("purple", color(visited));
		// A style attribute without a color leaves the a:visited color in place and adds its own
		// margin.
		assertEquals("2", visited.getStyle().getProperty("margin"));
		assertNull(fresh.getAttribute("visited"));
		assertEquals("olive", color(fresh));
		// The third a has no href, and its style attribute sets teal.
		assertEquals("teal", color(node(v, "a", 2)));
	}
}
