/*
 * Checks the HTML parser by parsing short strings and comparing the element tree it builds,
 * printed whole or walked child by child, with the expected tree: implied closing tags, decoded
 * entities, raw text elements and void elements.
 */
package com.quavatec.html;

import static org.junit.Assert.*;

import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.LeafElement;

import org.junit.Test;

/** The rules of the HTML parser. */
public class HtmlParserTest {

	/**
	 * Runs one parser over the whole string and returns the root element it builds.
	 */
	static Element parse(String html) throws Exception {
		HtmlParser p = new HtmlParser(null, false);
		p.setBuffer(new TokenBuffer(4));
		p.load(html.toCharArray(), html.length());
		return p.parse();
	}

	static String tree(String html) throws Exception {
		// Drops the line breaks that the printed tree contains, so each expected tree fits on one
		// line.
		return parse(html).toString().replace("\n", "");
	}

	@Test
	public void closesImplicitly() throws Exception {
		// The expected tree drops the doctype and the comment, lowercases tag names, ignores the
		// stray </i>, and closes p, li, td, tr, dt, dd and option where the next one begins.
		assertEquals("<html><p>a <b>b</b></p><p>c</p><div>d</div>"
				+ "<ul><li>x<ul><li>y</li></ul></li><li>z</li></ul>"
				+ "<table><tr><td>1</td><td><p>2</p></td></tr><tr><td>3</td></tr></table>"
				+ "<dl><dt>t</dt><dd>d</dd></dl><select><option>o</option><option>p</option></select>"
				+ "<head><title>T</title></head><body>e</body></html>",
				tree("<!DOCTYPE html><!-- <p>x --><HTML><P>a <b>b<p>c</i><div>d</div><ul><li>x<ul><li>y</ul><li>z</ul>"
						+ "<table><tr><td>1<td><p>2<tr><td>3</table><dl><dt>t<dd>d</dl>"
						+ "<select><option>o<option>p</select><head><title>T</title><body>e"));
	}

	@Test
	public void decodesEntitiesAndKeepsRawText() throws Exception {
		Element root = parse("1 < 2 a&amp;b &lt;&gt;&quot;&#65;&#x42;&foo; AT&T&nbsp;z"
				+ "<a href=\"?x=1&amp;y=2\" title='&#39;'>l</a>"
				+ "<script>if (a<b) x='<p>&amp;'</SCRIPT><title>A &amp;\n B</title>"
				+ "<textarea> <b>x</b>\n&lt;</textarea><pre>a\n  b</pre>  \n c");
		// The leading text run: known entities are decoded (&#65; to A, &#x42; to B), while &foo;
		// and the bare & in AT&T stay as written.
		assertEquals("1 < 2 a&b <>\"AB&foo; AT&T z", root.getChild(0).toString());
		assertEquals("?x=1&y=2", root.getChild(1).getAttribute("href"));
		assertEquals("'", root.getChild(1).getAttribute("title"));
		String raw = "";
		for (int i = 2; i < root.getChildCount(); i++)
			raw += root.getChild(i);
		assertEquals("<script>if (a<b) x='<p>&amp;'</script>\n<title>A & B</title>\n"
				+ "<textarea> <b>x</b>\n<</textarea>\n<pre>a\n  b</pre>\n c", raw);
	}

	@Test
	public void readsVoidElementsAndBareAttributes() throws Exception {
		Element root = parse("<p>a<br>b<img src=x.gif>c<INPUT Disabled NAME=Foo value='a b' x = y />d</p>");
		// Names come out in lower case, a bare attribute gets an empty value, spaces around = are
		// allowed, and br, img and input print with no closing tag or trailing slash.
		assertEquals("<p>a<br>b<img src=\"x.gif\">c<input disabled=\"\" name=\"Foo\" value=\"a b\" x=\"y\">d</p>",
				root.getChild(0).toString().trim());
		// Index 5 counts the children of p: a, br, b, img, c, input.
		assertTrue(root.getChild(0).getChild(5) instanceof LeafElement);
		// assertSame needs the very same String instance as the literal, not just an equal one.
		assertSame("input", root.getChild(0).getChild(5).getName());
	}
}
