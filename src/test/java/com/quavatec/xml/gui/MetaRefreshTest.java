/*
 * Shows pages whose meta refresh names another page, and checks that the next page appears only
 * after the period and that leaving a page stops its refresh.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;

/** A meta refresh loads the next page after its period, unless the page was left. */
public class MetaRefreshTest {

	@Test
	public void refreshesAfterPeriod() throws Exception {
		XContainer xc = browser();
		page("mr-next.html", "<title>Next</title>");
		URL url = page("mr-wait.html", "<title>Wait</title><meta http-equiv=refresh content=\"1;url=mr-next.html\">");
		long start = System.currentTimeMillis();
		load(xc, () -> xc.setPage(url));
		assertEquals("Wait", xc.getTitle());
		waitFor("next page", () -> "Next".equals(xc.getTitle()));
		// A period of 1 second means at least 1000 ms have passed since the load began.
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void leavingCancelsRefresh() throws Exception {
		try (Server server = new Server()) {
			server.page("/r1", "text/html", "<meta http-equiv=refresh content=\"1;url=/n1\">");
			server.page("/r2", "text/html", "<meta http-equiv=refresh content=\"2;url=/n2\">");
			URL r1 = server.url("/r1"), r2 = server.url("/r2");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(r1));
			load(xc, () -> xc.setPage(r2));
			// Waiting for /n2, due 2 seconds after r2 loaded, leaves time for the 1-second refresh
			// of r1 to fire if it were still alive.
			waitFor("second refresh", () -> server.count("/n2") == 1);
			assertEquals(0, server.count("/n1"));
		}
	}
}
