/*
 * Runs a container against file: URLs and a local HTTP server that records each request. It covers
 * a missing file and a refused connection, when a cached page is reused, how POST data, cookies
 * and basic authentication reach the server, how downloaded text is decoded, and how stopLoading
 * ends a download. The last two tests call the static PageLoader fetch directly, with no
 * container.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.browser.AuthListener;
import com.quavatec.browser.DefaultCache;
import com.quavatec.browser.plugin.PluginBuilder;
import com.quavatec.net.http.HttpURLConnection;
import com.quavatec.xml.node.CharData;
import com.quavatec.xml.node.Node;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.Test;

/** Load errors, page cache, POST, cookies, authentication, source, stop, background fetch. */
public class NetworkTest {

	/**
	 * Joins the text of all character data below the node, depth first, skipping tags, so error
	 * pages can be searched as plain text.
	 */
	private static String text(Node n) {
		if (n instanceof CharData)
			return ((CharData) n).getText();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n.getChildCount(); i++)
			sb.append(text(n.getChild(i)));
		return sb.toString();
	}

	/**
	 * Sends bytes that are already encoded, so a test chooses the encoding and names its charset
	 * in the content type.
	 */
	private static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JLabel status(XContainer xc) {
		JLabel label = new JLabel();
		xc.setStatusLabel(label);
		return label;
	}

	@Test
	public void loadErrorsShowErrorPageUnlessHandlerRefuses() throws Exception {
		XContainer xc = browser();
		JLabel status = status(xc);
		// Resolved next to a page just written, so the folder exists but the file does not.
		URL missing = new URL(page("err-fine.html", "<title>Fine</title>"), "err-missing.html");
		load(xc, () -> xc.setPage(missing));
		String text = text(xc.view.getContext().getDocument());
		assertTrue(text, text.contains("Error(s) occurred in downloading"));
		assertTrue(text, text.contains(missing.toString()));
		// The error page gives the exception class name and, on the next line, the file path.
		assertTrue(text, text.contains("java.io.FileNotFoundException\n" + new File(missing.toURI())));
		assertEquals("Error!", status.getText());

		int port;
		// Binding and then closing a socket leaves a local port with no listener, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		URL dead = new URL("http://127.0.0.1:" + port + "/dead.html");
		load(xc, () -> xc.setPage(dead));
		text = text(xc.view.getContext().getDocument());
		assertTrue(text, text.contains(dead + "") && text.contains("java.net.ConnectException\nConnection refused"));
		load(xc, xc::moveBackward);
		// Going back from the second error page reaches the first one, now at the start of
		// history, so error pages are kept as history entries.
		assertTrue(xc.getHistoryModel().isBegin());
		assertTrue(text(xc.view.getContext().getDocument()).contains(missing.toString()));

		List<String> handled = new CopyOnWriteArrayList<>();
		// The handler records the frame and the message and returns false through && false; with
		// that answer the container keeps showing the current page, as the checks below require.
		xc.setErrorHandler((frame, msg) -> handled.add(frame + "|" + msg) && false);
		URL fine = new URL(missing, "err-fine.html");
		load(xc, () -> xc.setPage(fine));
		// Not wrapped in load, because this failed load is expected to show no new page.
		xc.setPage(dead);
		waitFor("handler and loader done", () -> !handled.isEmpty() && !xc.loader.isAnyLoading());
		assertTrue(handled.toString(), handled.get(0).startsWith("_top|java.net.ConnectException"));
		assertEquals("Fine", xc.getTitle());
		assertNotEquals("Error!", status.getText());
	}

	@Test
	public void pageCacheAvoidsNewRequestUnlessTurnedOff() throws Exception {
		// The note type is shown through the test's DataPlugin, which lets the container leave the
		// cached HTML page and come back to it.
		PluginBuilder.registerPlugin("application/x-note", null, PluginAndScrollTest.DataPlugin.class.getName());
		try (Server s = new Server().page("/cached.html", "text/html", "<title>Cached</title>")
				.page("/doc.note", "application/x-note", "note")) {
			URL url = s.url("/cached.html");
			XContainer xc = browser(new XContainer(new DefaultCache(64 * 1024), 0));
			load(xc, () -> xc.setPage(url));
			xc.setPage(s.url("/doc.note"));
			waitFor("plugin shown", () -> "Plugin note".equals(xc.getTitle()));
			load(xc, () -> xc.setPage(url));
			// Coming back to the page after the plugin makes no new request.
			assertEquals(1, s.count("/cached.html"));
			assertEquals("Cached", xc.getTitle());
			// A fresh cache does not hold the page: the first load requests it (count 2) and the
			// second is served from the cache.
			xc.setBrowserCache(new DefaultCache(64 * 1024));
			load(xc, () -> xc.setPage(url));
			load(xc, () -> xc.setPage(url));
			assertEquals(2, s.count("/cached.html"));

			String old = System.getProperty("cache");
			// With the system property cache set to no, both loads reach the server: the 2 earlier
			// requests plus 2 more give 4.
			System.setProperty("cache", "no");
			try {
				XContainer off = browser(new XContainer(new DefaultCache(64 * 1024), 0));
				load(off, () -> off.setPage(url));
				load(off, () -> off.setPage(url));
				assertEquals(4, s.count("/cached.html"));
			} finally {
				// Puts the property back as it was, so later tests see the same setting.
				if (old == null)
					System.clearProperty("cache");
				else
					System.setProperty("cache", old);
			}
		}
	}

	@Test
	public void postsFormData() throws Exception {
		try (Server s = new Server().page("/post", "text/html", "<title>Posted</title>")) {
			URL url = s.url("/post");
			XContainer xc = browser();
			// Sends a=1&b=2 as the request body, with _top as the target.
			load(xc, () -> xc.setPage(url, 1, "a=1&b=2", "_top", true, true));
			Hit hit = s.last();
			assertEquals("POST", hit.method);
			assertEquals("application/x-www-form-urlencoded", hit.contentType);
			assertEquals("a=1&b=2", hit.body);
			assertEquals("Posted", xc.getTitle());
		}
	}

	@Test
	public void historyKeepsPostData() throws Exception {
		try (Server s = new Server().page("/post-again", "text/html", "<title>Posted</title>")) {
			URL url = s.url("/post-again");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(url, 1, "c=3", "_top", true, true));
			load(xc, xc::reload);
			assertEquals(2, s.count("/post-again"));
			// Reload repeats the POST with the same body.
			assertEquals("POST c=3", s.last().method + " " + s.last().body);
		}
	}

	@Test
	public void cookieIsSentBack() throws Exception {
		try (Server s = new Server().page("/cookie/next.html", "text/html", "<title>Next</title>")) {
			s.answers.put("/cookie/set.html", ex -> {
				// Path=/cookie makes the cookie apply to every path under /cookie, as the check on
				// /cookie/other shows.
				ex.getResponseHeaders().add("Set-Cookie", "visitor=yes; Path=/cookie");
				Server.send(ex, 200, "text/html", "<title>Set</title>");
			});
			URL set = s.url("/cookie/set.html"), next = s.url("/cookie/next.html");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(set));
			// The response that sets the cookie answers a request that carried none.
			assertNull(s.last().cookie);
			load(xc, () -> xc.setPage(next));
			assertEquals("visitor=yes", s.last().cookie);
			assertEquals("visitor=yes", xc.getCookie());
			assertEquals("visitor=yes", xc.getCookieStore().getCookies(s.url("/cookie/other")));
		}
	}

	@Test
	public void basicAuthAsksListenerAndLoads() throws Exception {
		// The only Authorization value the server accepts, built from the user and password the
		// listener below returns.
		String good = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes());
		try (Server s = new Server()) {
			s.answers.put("/auth.html", ex -> {
				if (good.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					Server.send(ex, 200, "text/html", "<title>Inside</title>");
				} else {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"private\"");
					// Any request without that exact header gets a 401 naming the realm private.
					Server.send(ex, 401, "text/html", "no");
				}
			});
			URL url = s.url("/auth.html");
			XContainer xc = browser();
			// The container installs its own auth listener as the JVM-wide default Authenticator.
			assertSame(XContainer.authListener, Authenticator.getDefault());
			List<String> asked = new CopyOnWriteArrayList<>();
			HttpURLConnection.setAuthListener(new AuthListener(xc) {
				protected PasswordAuthentication getPasswordAuthentication() {
					asked.add(getRequestingPrompt());
					return new PasswordAuthentication("joe", "secret".toCharArray());
				}
			});
			try {
				load(xc, () -> xc.setPage(url));
			} finally {
				// Puts the shared listener back, so later tests do not meet this stub.
				HttpURLConnection.setAuthListener(XContainer.authListener);
			}
			// The listener is asked exactly once, with the realm as the prompt.
			assertEquals("[private]", asked.toString());
			assertEquals(good, s.last().authorization);
			assertEquals("Inside", xc.getTitle());
		}
	}

	@Test
	public void pageContentIsTextAsDownloaded() throws Exception {
		String source = "<title>caf\u00e9</title><p>x & y";
		try (Server s = new Server()) {
			// The é is a single byte in ISO-8859-1, so the page content matches only if it is
			// decoded with the charset named in the header.
			s.answers.put("/source.html", ex -> sendBytes(ex, "text/html; charset=ISO-8859-1",
					source.getBytes(StandardCharsets.ISO_8859_1)));
			URL url = s.url("/source.html");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(url));
			// A null frame name and _top both give the text of the top page.
			assertEquals(source, xc.getPageContent(null));
			assertEquals(source, xc.getPageContent("_top"));
		}
	}

	@Test
	public void stopLoadingInterruptsDownload() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		try (Server s = new Server()) {
			s.answers.put("/slow.html", ex -> {
				ex.getResponseHeaders().set("Content-Type", "text/html");
				// Announces 4000 bytes but sends only the 19-byte title, then waits up to 5
				// seconds on the latch before sending the other 3981.
				ex.sendResponseHeaders(200, 4000);
				OutputStream out = ex.getResponseBody();
				out.write("<title>Slow</title>".getBytes());
				out.flush();
				try {
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(new String(new char[4000 - 19]).replace('\0', ' ').getBytes());
				out.close();
			});
			URL url = s.url("/slow.html");
			XContainer xc = browser();
			JLabel status = status(xc);
			xc.setPage(url);
			// A status that starts with read shows that the download is under way.
			waitFor("reading", () -> status.getText().startsWith("read "));
			// Keeps the thread of the first page slot from before the stop, so the test can check
			// later that it ends.
			Thread download = xc.loader.pages[0].loader;
			xc.stopLoading();
			assertEquals("Download interrupted!", status.getText());
			go.countDown();
			waitFor("download ended", () -> !download.isAlive());
			// The status stays as the stop set it, and the partial page sets no title.
			assertEquals("Download interrupted!", status.getText());
			assertNull(xc.getTitle());
			xc.setDefaultStatus("idle");
			xc.stopLoading();
			// With nothing loading, stopLoading shows the default status.
			assertEquals("idle", status.getText());
		} finally {
			// Releases the server handler even when an assertion failed before the earlier
			// countDown.
			go.countDown();
		}
	}

	@Test(timeout = 10000)
	public void backgroundFetchGivesText() throws Exception {
		// ö is outside ASCII, so the text matches only if it is decoded with the charset from the
		// header.
		String text = "line one\nzw\u00f6lf";
		try (Server s = new Server()) {
			s.answers.put("/background.txt", ex -> sendBytes(ex, "text/plain; charset=ISO-8859-1",
					text.getBytes(StandardCharsets.ISO_8859_1)));
			Object handle = PageLoader.queueLoad(s.url("/background.txt"));
			// queueLoad returns a handle, and awaitText blocks until the whole text has arrived.
			assertEquals(text, PageLoader.awaitText(handle));
			assertEquals(1, s.count("/background.txt"));
		}
	}

	@Test(timeout = 10000)
	public void backgroundFetchEndsOnEmptyOrFailedFetch() throws Exception {
		try (Server s = new Server().page("/empty", "text/plain", "")) {
			Object empty = PageLoader.queueLoad(s.url("/empty"));
			waitFor("request", () -> s.count("/empty") == 1);
			synchronized (empty) {
				// the fetch holds this lock until it has ended
			}
			// An empty body gives null, and so does a file that cannot be read; the timeout fails
			// the test if a wait never ends.
			assertNull(PageLoader.awaitText(empty));
			assertNull(PageLoader.awaitText(PageLoader.queueLoad(new URL("file:/no/such/missing-file"))));
		}
	}
}
