/*
 * Builds HtmlDocument objects from parsed strings and checks what finishDocument does to them:
 * merging scattered head and body parts, keeping only framesets, applying style blocks in order,
 * and reading the title, base target and meta refresh into properties. Link targets are checked
 * through an HtmlPanel, because its layout gives the image bounds that click points are measured
 * against.
 */
package com.quavatec.html.document;

import static org.junit.Assert.*;

import com.quavatec.html.HtmlParser;
import com.quavatec.html.TokenBuffer;
import com.quavatec.xml.gui.HtmlPanel;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.Node;

import java.awt.Rectangle;
import java.net.URL;

import org.junit.Test;

/** HtmlDocument's public calls, and its rules for regrouping, image maps, frames, meta refresh and styles. */
public class HtmlDocumentTest {

	static HtmlDocument doc(String html, boolean finish) throws Exception {
		HtmlParser p = new HtmlParser(null, false);
		p.setBuffer(new TokenBuffer(64));
		p.load(html.toCharArray(), html.length());
		HtmlDocument d = new HtmlDocument();
		d.setDocument(p.parse());
		d.setProperty("base", new URL("http://h/d/page.html"));
		if (finish)
			d.finishDocument();
		return d;
	}

	static String text(Node n) {
		return n.toString().replace("\n", "");
	}

	static String style(Node n, String property) {
		return n.getStyle().getProperty(property);
	}

	@Test
	public void regroupsHeadAndBody() throws Exception {
		HtmlDocument d = doc("<head><title>T</title><meta http-equiv=Refresh content=\"2;url=n.html\">"
				+ "<p>h<div>j</div></head>\n<p>x</p><head><title>U</title><link rel=x></head><style>p{}</style>"
				+ "<body bgcolor=red><i>y</i></body>\n<body text=blue bgcolor=green><b>z</b></body><base target=f>",
				false);
		// Before finishDocument the body is already found in the unchanged tree, at child index 5.
		assertSame(d.getDocument().getChild(5), d.getBody());
		d.finishDocument();
		Element html = d.getDocument();
		assertEquals(2, html.getChildCount());
		// Only the first title survives; the second head's title and its link are gone, and the
		// style block and the trailing base move into the head.
		assertEquals("<head><title>T</title><meta http-equiv=\"Refresh\" content=\"2;url=n.html\">"
				+ "<style>p{}</style><base target=\"f\"></head>", text(html.getChild(0)));
		assertSame(d.getBody(), html.getChild(1));
		// The body keeps the first bgcolor (red) and adds the later text attribute; content from
		// the head and from both bodies is joined in document order.
		assertEquals("<body bgcolor=\"red\" text=\"blue\"><p>h</p><div>j</div><p>x</p><i>y</i><b>z</b></body>",
				text(d.getBody()));
		assertEquals("T", d.getProperty("title"));
		assertEquals("f", d.getProperty("target"));
		// Period 2 and the URL come from content 2;url=n.html, with the URL resolved against the
		// base.
		assertEquals(2, d.getProperty("refresh.period"));
		assertEquals("http://h/d/n.html", d.getProperty("refresh.url"));
		assertFalse(d.isFrameset());
	}

	@Test
	public void prunesFrameset() throws Exception {
		HtmlDocument d = doc("<p>before</p><frameset cols=\"50%,50%\"><frame src=a.html name=a><p>junk</p>"
				+ "<frameset rows=\"1,1\"> <frame src=b.html><noframes>no</noframes></frameset></frameset><p>after", true);
		assertTrue(d.isFrameset());
		assertEquals(2, d.getDocument().getChildCount());
		assertSame(d.getBody(), d.getDocument().getChild(1));
		// Everything outside the framesets, including the p elements, the whitespace and noframes,
		// is dropped, and the outer frameset becomes the body's only child.
		assertEquals("<body><frameset cols=\"50%,50%\"><frame src=\"a.html\" name=\"a\">"
				+ "<frameset rows=\"1,1\"><frame src=\"b.html\"></frameset></frameset></body>", text(d.getBody()));
	}

	@Test
	public void laterRulesAndInlineStylesWin() throws Exception {
		HtmlDocument d = doc("<style>p{color:red;font-size:10} .c{margin:1}</style><style>p{color:blue}</style>"
				+ "<body><p>a</p><p class=c style=\"font-size:9;color:olive\">b</p>"
				+ "<style>p{font-size:12} .c{margin:2}</style></body>", true);
		Node a = d.getBody().getChild(0), b = d.getBody().getChild(1);
		// For the first p: color red then blue gives blue, font-size 10 then 12 takes 12 from the
		// block inside the body, and margin is null because .c does not match.
		assertEquals("blue 12 null", style(a, "color") + " " + style(a, "font-size") + " " + style(a, "margin"));
		// The inline style gives color olive and font-size 9 over every block, while margin takes
		// 2 from the later .c rule.
		assertEquals("olive 9 2", style(b, "color") + " " + style(b, "font-size") + " " + style(b, "margin"));
		d = doc("<body><p style=color:olive>b</p><style>p{color:red}</style></body>", true);
		assertEquals("olive", style(d.getBody().getChild(0), "color"));
	}

	static String refresh(String content) throws Exception {
		HtmlDocument d = doc("", false);
		d.parseMetaRefresh(content);
		return d.getProperty("refresh.period") + " " + d.getProperty("refresh.url");
	}

	@Test
	public void readsMetaRefresh() throws Exception {
		assertEquals("5 http://h/d/next.html", refresh("5; URL=next.html"));
		// A period that is not a number leaves refresh.period null, yet the url part is still
		// read, and an absolute url stays as written.
		assertEquals("null http://o/n", refresh("soon;url=http://o/n"));
		assertEquals("7 null", refresh("7"));
	}

	@Test
	public void findsLinkTargets() throws Exception {
		HtmlPanel panel = new HtmlPanel();
		panel.setHtml("<map name=m><area coords=0,0,10,10 href=r.html><area shape=CIRCLE coords=30,5,5 href=c.html target=f>"
				+ "<area shape=poly coords=40,0,60,0,50,10,99 href=p.html><area href=no.html><area coords=0,0,100,20 href=all.html>"
				+ "</map><img usemap=#m width=120 height=20><a href=s.html target=t><img ismap width=50 height=50></a>"
				+ "<a href=d.html disabled=true>off</a><a href=on.html disabled=false>on</a>");
		HtmlDocument d = (HtmlDocument) panel.getContext();
		Node map = (Node) panel.findNodes("img").get(0), server = (Node) panel.findNodes("img").get(1);
		Rectangle r = panel.getBounds(map);
		// Offsets are from the image box: (9,9) lies inside the rect 0,0,10,10, and that area has
		// no target, hence nothing after the bar.
		assertEquals("r.html|", d.getLinkTarget(map, r.x + 9, r.y + 9));
		// (35,5) is exactly 5 from the circle centre (30,5), which is its radius, so a point on
		// the circle counts.
		assertEquals("c.html|f", d.getLinkTarget(map, r.x + 35, r.y + 5));
		assertEquals("p.html|", d.getLinkTarget(map, r.x + 50, r.y + 3));
		// (10,10) is the far corner of the first rect, yet the hit falls to the later all.html
		// area, so that corner is outside the rect; the area with no coords does not match either.
		assertEquals("all.html|", d.getLinkTarget(map, r.x + 10, r.y + 10));
		assertNull(d.getLinkTarget(map, r.x + 110, r.y + 5));
		r = panel.getBounds(server);
		// The server-side map appends the click point, relative to the image, as a query and takes
		// its target from the enclosing anchor.
		assertEquals("s.html?12,30|t", d.getLinkTarget(server, r.x + 12, r.y + 30));
		// An anchor with disabled=true gives no target, while disabled=false behaves as a normal
		// link.
		assertNull(d.getLinkTarget(((Node) panel.findNodes("a").get(1)).getChild(0), 0, 0));
		assertEquals("on.html|", d.getLinkTarget(((Node) panel.findNodes("a").get(2)).getChild(0), 0, 0));
	}

	@Test
	public void resetDisposesPlugins() throws Exception {
		HtmlDocument d = doc("<p>x", true);
		int[] disposed = new int[1];
		d.addPlugin("a", null, () -> disposed[0]++);
		d.addPlugin("b", null, () -> disposed[0] += 10);
		d.reset();
		d.reset();
		// Each plugin is disposed once, 1 + 10 = 11, and the second reset adds nothing.
		assertEquals(11, disposed[0]);
	}
}
