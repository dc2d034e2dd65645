/*
 * Checks that PageLoader.download fills a PageFetch whose buffer starts at 16 bytes with a body of
 * at least 40000 bytes, both when the server sends a length and when it streams the body without
 * one. It also checks that the charset and content type come from the Content-Type header. A
 * second test queues a request before the loader's thread starts and expects the text once the
 * thread runs.
 */
package com.quavatec.xml.gui;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** PageLoader's buffer growth and PageFetch.getCharset. */
public class PageLoaderTest {

	@Test
	public void growsBufferWithAndWithoutLength() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Appending numbers until the text reaches 40000 characters gives a body far larger than
		// the 16-byte starting buffer, so the buffer must grow many times.
		for (int i = 0; sb.length() < 40000; i++)
			sb.append(i).append(' ');
		String text = sb.toString();
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		try (Browsing.Server s = new Browsing.Server()) {
			s.page("/known", "text/plain", text);
			s.answers.put("/chunked", ex -> {
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
				// A length of 0 in sendResponseHeaders makes the server use chunked encoding, so
				// the loader sees no Content-Length and must grow its buffer without a known
				// total.
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					for (int i = 0; i < bytes.length; i += 1000)
						out.write(bytes, i, Math.min(1000, bytes.length - i));
				}
			});
			PageLoader loader = new PageLoader(null, false);
			PageLoader.PageFetch page = loader.new PageFetch("k", 16);
			assertEquals(bytes.length, loader.download(s.url("/known"), 0, null, page));
			assertArrayEquals(bytes, page.getData());
			// The text/plain header carries no charset parameter, so none is expected.
			assertNull(page.getCharset());

			page = loader.new PageFetch("c", 16);
			assertEquals(bytes.length, loader.download(s.url("/chunked"), 0, null, page));
			// Only the first bytes.length bytes are compared, since the test allows the grown
			// buffer to be longer than the data.
			assertArrayEquals(bytes, Arrays.copyOf(page.getData(), bytes.length));
			assertEquals("ISO-8859-1", page.getCharset());
			assertEquals("text/html", page.contentType);
		}
	}

	@Test(timeout = 10000)
	public void queuesBeforeItsThreadRuns() throws Exception {
		try (Browsing.Server s = new Browsing.Server().page("/q", "text/plain", "queued")) {
			PageLoader loader = new PageLoader(null, false);
			// The request is queued before any thread runs the loader; the 10-second timeout fails
			// the test if it is never picked up.
			PageLoader.PageFetch page = loader.enqueueRequest(s.url("/q"));
			Thread thread = new Thread(loader);
			thread.setDaemon(true);
			thread.start();
			assertEquals("queued", loader.awaitPageText(page));
		}
	}
}
