/*
 * Checks that HistoryModel keeps at most its capacity of entries and that adding an entry after
 * going back drops the entries ahead.
 */
package com.quavatec.browser;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

/** HistoryModel capacity and adding after going back. */
public class HistoryModelTest {

	static URL url(String s) throws Exception {
		return new URL("http://h/history/" + s);
	}

	@Test
	public void keepsCapacityAndDropsEntriesAhead() throws Exception {
		HistoryModel h = new HistoryModel(15);
		assertNull(h.getCurrentEntry());
		for (int i = 0; i < 17; i++)
			h.addURL(url("p" + i), null, 0, "_top");
		int back = 0;
		for (; back < 20 && !h.isBegin(); back++)
			h.backward();
		// Of 17 pages only the last 15, p2 to p16, are kept, so 14 steps back reach the first.
		assertEquals(14, back);
		assertEquals(url("p2"), h.getCurrentEntry().getURL());

		h.forward();
		// Adding from p3 drops p4 to p16, and the URL counts as visited; backward stops at p2 and
		// forward at the new entry.
		h.addURL(url("new#part"), "a=1", 1, "main");
		assertTrue(h.isEnd());
		HistoryEntry e = h.getCurrentEntry();
		assertEquals("part", e.getFragment());
		assertTrue(Environment.isVisitedLink(url("new#part").toString()));
		assertEquals(url("p3"), h.backward().getURL());
		assertEquals(url("p2"), h.backward().getURL());
		assertEquals(url("p2"), h.backward().getURL());
		h.forward();
		assertEquals(url("new#part"), h.forward().getURL());
		assertEquals(url("new#part"), h.forward().getURL());
		// A program link, method 10, adds no entry.
		h.addURL(null, null, 10, "_top");
		assertSame(e, h.getCurrentEntry());
	}
}
