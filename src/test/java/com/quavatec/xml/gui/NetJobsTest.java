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

/** Jobs 11-15 and 17-19: load errors, page cache, POST, cookies, authentication, source, stop, background fetch. */
public class NetJobsTest {

	private static String text(Node n) {
		if (n instanceof CharData)
			return ((CharData) n).getText();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n.getChildCount(); i++)
			sb.append(text(n.getChild(i)));
		return sb.toString();
	}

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
		URL missing = new URL(page("fine11.html", "<title>Fine</title>"), "missing11.html");
		load(xc, () -> xc.setPage(missing));
		String text = text(xc.view.getContext().getDocument());
		assertTrue(text, text.contains("Error(s) occurred in downloading"));
		assertTrue(text, text.contains(missing.toString()));
		assertTrue(text, text.contains("java.io.FileNotFoundException\n" + new File(missing.toURI())));
		assertEquals("Error!", status.getText());

		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		URL dead = new URL("http://127.0.0.1:" + port + "/dead11.html");
		load(xc, () -> xc.setPage(dead));
		text = text(xc.view.getContext().getDocument());
		assertTrue(text, text.contains(dead + "") && text.contains("java.net.ConnectException\nConnection refused"));
		load(xc, xc::moveBackward);
		assertTrue(xc.getHistoryModel().isBegin());
		assertTrue(text(xc.view.getContext().getDocument()).contains(missing.toString()));

		List<String> handled = new CopyOnWriteArrayList<>();
		xc.setErrorHandler((frame, msg) -> handled.add(frame + "|" + msg) && false);
		URL fine = new URL(missing, "fine11.html");
		load(xc, () -> xc.setPage(fine));
		xc.setPage(dead);
		waitFor("handler and loader done", () -> !handled.isEmpty() && !xc.loader.isAnyLoading());
		assertTrue(handled.toString(), handled.get(0).startsWith("_top|java.net.ConnectException"));
		assertEquals("Fine", xc.getTitle());
		assertNotEquals("Error!", status.getText());
	}

	@Test
	public void pageCacheAvoidsNewRequestUnlessTurnedOff() throws Exception {
		PluginBuilder.registerPlugin("application/x-note", null, PanelJobsTest.Data16.class.getName());
		try (Server s = new Server().page("/c12.html", "text/html", "<title>C12</title>")
				.page("/doc.note", "application/x-note", "note12")) {
			URL url = s.url("/c12.html");
			XContainer xc = browser(new XContainer(new DefaultCache(64 * 1024), 0));
			load(xc, () -> xc.setPage(url));
			xc.setPage(s.url("/doc.note"));
			waitFor("plugin shown", () -> "Plugin note12".equals(xc.getTitle()));
			load(xc, () -> xc.setPage(url));
			assertEquals(1, s.count("/c12.html"));
			assertEquals("C12", xc.getTitle());
			xc.setBrowserCache(new DefaultCache(64 * 1024));
			load(xc, () -> xc.setPage(url));
			load(xc, () -> xc.setPage(url));
			assertEquals(2, s.count("/c12.html"));

			String old = System.getProperty("cache");
			System.setProperty("cache", "no");
			try {
				XContainer off = browser(new XContainer(new DefaultCache(64 * 1024), 0));
				load(off, () -> off.setPage(url));
				load(off, () -> off.setPage(url));
				assertEquals(4, s.count("/c12.html"));
			} finally {
				if (old == null)
					System.clearProperty("cache");
				else
					System.setProperty("cache", old);
			}
		}
	}

	@Test
	public void postsFormData() throws Exception {
		try (Server s = new Server().page("/post13", "text/html", "<title>Posted</title>")) {
			URL url = s.url("/post13");
			XContainer xc = browser();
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
		try (Server s = new Server().page("/post13b", "text/html", "<title>Posted</title>")) {
			URL url = s.url("/post13b");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(url, 1, "c=3", "_top", true, true));
			load(xc, xc::reload);
			assertEquals(2, s.count("/post13b"));
			assertEquals("POST c=3", s.last().method + " " + s.last().body);
		}
	}

	@Test
	public void cookieIsSentBack() throws Exception {
		try (Server s = new Server().page("/c14/next.html", "text/html", "<title>Next</title>")) {
			s.answers.put("/c14/set.html", ex -> {
				ex.getResponseHeaders().add("Set-Cookie", "t2c14=yes; Path=/c14");
				Server.send(ex, 200, "text/html", "<title>Set</title>");
			});
			URL set = s.url("/c14/set.html"), next = s.url("/c14/next.html");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(set));
			assertNull(s.last().cookie);
			load(xc, () -> xc.setPage(next));
			assertEquals("t2c14=yes", s.last().cookie);
			assertEquals("t2c14=yes", xc.getCookie());
			assertEquals("t2c14=yes", xc.getCookieStore().getCookies(s.url("/c14/other")));
		}
	}

	@Test
	public void basicAuthAsksListenerAndLoads() throws Exception {
		String good = "Basic " + Base64.getEncoder().encodeToString("joe:pw15".getBytes());
		try (Server s = new Server()) {
			s.answers.put("/auth15.html", ex -> {
				if (good.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					Server.send(ex, 200, "text/html", "<title>Inside</title>");
				} else {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"r15\"");
					Server.send(ex, 401, "text/html", "no");
				}
			});
			URL url = s.url("/auth15.html");
			XContainer xc = browser();
			assertSame(XContainer.authListener, Authenticator.getDefault());
			List<String> asked = new CopyOnWriteArrayList<>();
			HttpURLConnection.setAuthListener(new AuthListener(xc) {
				protected PasswordAuthentication getPasswordAuthentication() {
					asked.add(getRequestingPrompt());
					return new PasswordAuthentication("joe", "pw15".toCharArray());
				}
			});
			try {
				load(xc, () -> xc.setPage(url));
			} finally {
				HttpURLConnection.setAuthListener(XContainer.authListener);
			}
			assertEquals("[r15]", asked.toString());
			assertEquals(good, s.last().authorization);
			assertEquals("Inside", xc.getTitle());
		}
	}

	@Test
	public void pageContentIsTextAsDownloaded() throws Exception {
		String source = "<title>caf\u00e9</title><p>x & y";
		try (Server s = new Server()) {
			s.answers.put("/src17.html", ex -> sendBytes(ex, "text/html; charset=ISO-8859-1",
					source.getBytes(StandardCharsets.ISO_8859_1)));
			URL url = s.url("/src17.html");
			XContainer xc = browser();
			load(xc, () -> xc.setPage(url));
			assertEquals(source, xc.getPageContent(null));
			assertEquals(source, xc.getPageContent("_top"));
		}
	}

	@Test
	public void stopLoadingInterruptsDownload() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		try (Server s = new Server()) {
			s.answers.put("/slow18.html", ex -> {
				ex.getResponseHeaders().set("Content-Type", "text/html");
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
			URL url = s.url("/slow18.html");
			XContainer xc = browser();
			JLabel status = status(xc);
			xc.setPage(url);
			waitFor("reading", () -> status.getText().startsWith("read "));
			Thread download = xc.loader.pages[0].loader;
			xc.stopLoading();
			assertEquals("Download interrupted!", status.getText());
			go.countDown();
			waitFor("download ended", () -> !download.isAlive());
			assertEquals("Download interrupted!", status.getText());
			assertNull(xc.getTitle());
			xc.setDefaultStatus("idle");
			xc.stopLoading();
			assertEquals("idle", status.getText());
		} finally {
			go.countDown();
		}
	}

	@Test(timeout = 10000)
	public void backgroundFetchGivesText() throws Exception {
		String text = "line one\nzw\u00f6lf";
		try (Server s = new Server()) {
			s.answers.put("/bg19.txt", ex -> sendBytes(ex, "text/plain; charset=ISO-8859-1",
					text.getBytes(StandardCharsets.ISO_8859_1)));
			Object handle = PageLoader.queueLoad(s.url("/bg19.txt"));
			assertEquals(text, PageLoader.awaitText(handle));
			assertEquals(1, s.count("/bg19.txt"));
		}
	}

	@Test(timeout = 10000)
	public void backgroundFetchEndsOnEmptyOrFailedFetch() throws Exception {
		try (Server s = new Server().page("/empty19", "text/plain", "")) {
			Object empty = PageLoader.queueLoad(s.url("/empty19"));
			waitFor("request", () -> s.count("/empty19") == 1);
			synchronized (empty) {
				// the fetch holds this lock until it has ended
			}
			assertNull(PageLoader.awaitText(empty));
			assertNull(PageLoader.awaitText(PageLoader.queueLoad(new URL("file:/no/such/t2file19"))));
		}
	}
}
