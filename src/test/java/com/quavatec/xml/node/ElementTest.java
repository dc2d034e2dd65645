/*
 * Checks how Element inserts and removes children, using toString to show the tree. The cases
 * include indexes out of range and inserting a slice of an array.
 */
package com.quavatec.xml.node;

import static org.junit.Assert.*;

import org.junit.Test;

/** The tree operations of Element. */
public class ElementTest {

	@Test
	public void insertsAndRemovesChildren() throws Exception {
		Element e = new Element("e", null);
		Node a = new LeafElement("a", null), b = new LeafElement("b", null), c = new CharData("c".toCharArray(), 0, 1);
		e.insertChild(0, b);
		e.insertChild(0, a);
		e.insertChild(2, c);
		// Index 9 is past the end of the three children, and the child is appended rather than
		// rejected.
		e.insertChild(9, new LeafElement("x", null));
		e.insertChild(1, new LeafElement("y", null));
		assertEquals("<e><a><y><b>c<x></e>\n", e.toString());
		Node[] more = {new LeafElement("m", null), new LeafElement("n", null)};
		e.insertChildren(2, more);
		e.insertChildren(0, new Node[] {new LeafElement("f", null)});
		assertEquals("<e><f><a><y><m><n><b>c<x></e>\n", e.toString());
		assertSame(e, more[1].getParent());
		assertSame(e, c.getParent());
		e.removeChild(0);
		// With f removed, x sits at index 6; index 2 then removes m, leaving a, y, n, b and c.
		e.removeChild(6);
		e.removeChild(2);
		assertEquals(5, e.getChildCount());
		// Asking for a child past the last index gives null rather than an exception.
		assertNull(e.getChild(5));
		assertEquals("<e><a><y><n><b>c</e>\n", e.toString());

		Element ul = new Element("ul", null);
		Node li = new LeafElement("li", null);
		ul.insertChildren(0, new Node[] {li, new LeafElement("li", null)});
		assertEquals("<ul><li><li></ul>\n", ul.toString());
		assertSame(ul, li.getParent());
		Node skipped = new LeafElement("s", null), ol = new LeafElement("ol", null);
		// With both numbers 1, ol goes in at index 1 while the array's first element is skipped
		// and keeps no parent.
		ul.insertChildrenFrom(1, 1, new Node[] {skipped, ol});
		assertEquals("<ul><li><ol><li></ul>\n", ul.toString());
		assertEquals(3, ul.getChildCount());
		assertSame(ul, ol.getParent());
		assertNull(skipped.getParent());
	}
}
