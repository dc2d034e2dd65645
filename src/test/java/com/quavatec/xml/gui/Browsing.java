package com.quavatec.xml.gui;

import static org.junit.Assert.assertTrue;

import com.quavatec.xml.gui.event.DocListener;
import com.quavatec.xml.node.Node;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: pages in a temporary folder, a local HTTP server that records what reaches
 * it, waiting for a page, and mouse events at a node.
 */
public class Browsing {

	/**
	 * One folder shared by all tests in the run, created on first use. Page names carry a per-test
	 * prefix so they do not clash.
	 */
	static File dir;

	/** Writes a page into the temporary folder and gives its file: URL. */
	static URL page(String name, String text) throws IOException {
		if (dir == null)
			dir = Files.createTempDirectory("pages").toFile();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.toURI().toURL();
	}

	/**
	 * A container as a window would hold it: displayable, sized and laid out, with the event of
	 * its first empty page handled.
	 */
	static XContainer browser(XContainer xc) throws Exception {
		// addNotify makes the container displayable without putting it in a window.
		xc.addNotify();
		xc.setSize(800, 600);
		xc.validate();
		// The event queue runs tasks in order, so once this empty task has run, every event posted
		// so far has been handled.
		EventQueue.invokeAndWait(() -> { });
		return xc;
	}

	static XContainer browser() throws Exception {
		return browser(new XContainer());
	}

	/** Runs the action and waits for the next "page loaded" event, then for the event queue. */
	static void load(XContainer xc, Runnable action) throws Exception {
		// The listener is added before the action runs so a load that ends at once is not missed.
		CountDownLatch loaded = new CountDownLatch(1);
		DocListener listener = e -> {
			// Only events of type 1 release the wait.
			if (e.getType() == 1)
				loaded.countDown();
		};
		xc.addDocListener(listener);
		try {
			action.run();
			assertTrue("page loaded", loaded.await(10, TimeUnit.SECONDS));
		} finally {
			// Removed even after a timeout, so it cannot count a later load.
			xc.removeDocListener(listener);
		}
		// Lets events posted alongside the loaded event run before the test asserts.
		EventQueue.invokeAndWait(() -> { });
	}

	/** Polls the condition for up to ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// At the deadline the assertion fails with the description.
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		EventQueue.invokeAndWait(() -> { });
	}

	/** The i-th node of that tag laid out in the panel. */
	static Node node(HtmlPanel panel, String tag, int i) {
		return (Node) panel.findNodes(tag).elementAt(i);
	}

	/** Sends a mouse event of the given id to the panel, inside the node's box. */
	static void mouse(HtmlPanel panel, int id, Node node, int dx, int dy) {
		Rectangle r = panel.getBounds(node);
		// A move carries NOBUTTON; every other id carries button 1 and a click count of 1.
		panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, r.x + dx, r.y + dy, 0, 0, 1, false,
				id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	static void click(HtmlPanel panel, Node node) {
		// (2,2) lands just inside the node's top left corner.
		mouse(panel, MouseEvent.MOUSE_CLICKED, node, 2, 2);
	}

	/** What reached the server in one request. */
	static class Hit {
		String method, path, query, cookie, authorization, contentType, body;
	}

	/** A server on 127.0.0.1 that answers each path from a table and records every request. */
	static class Server implements AutoCloseable {
		interface Answer {
			void answer(HttpExchange ex) throws IOException;
		}

		final HttpServer http;
		final Map<String, Answer> answers = new ConcurrentHashMap<>();
		final List<Hit> hits = new CopyOnWriteArrayList<>();

		Server() throws IOException {
			// Port 0 takes a free port, and a backlog of 0 takes the system default.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				Hit hit = new Hit();
				hit.method = ex.getRequestMethod();
				hit.path = ex.getRequestURI().getPath();
				// The raw query keeps any percent encoding.
				hit.query = ex.getRequestURI().getRawQuery();
				hit.cookie = ex.getRequestHeaders().getFirst("Cookie");
				hit.authorization = ex.getRequestHeaders().getFirst("Authorization");
				hit.contentType = ex.getRequestHeaders().getFirst("Content-Type");
				hit.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Recorded before answering, so requests that get a 404 are counted too.
				hits.add(hit);
				Answer answer = answers.get(hit.path);
				try {
					if (answer == null)
						send(ex, 404, "text/html", "<title>Not found</title>");
					else
						answer.answer(ex);
				} catch (IOException ignored) {
					// the browser stopped reading
				}
				// The exchange is closed even when the answer failed part way.
				ex.close();
			});
			http.start();
		}

		/** Serves a fixed text at the path. */
		Server page(String path, String type, String text) {
			answers.put(path, ex -> send(ex, 200, type, text));
			return this;
		}

		URL url(String path) throws IOException {
			return new URL("http://127.0.0.1:" + http.getAddress().getPort() + path);
		}

		long count(String path) {
			return hits.stream().filter(h -> h.path.equals(path)).count();
		}

		Hit last() {
			// Throws when nothing has reached the server yet.
			return hits.get(hits.size() - 1);
		}

		static void send(HttpExchange ex, int code, String type, String text) throws IOException {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			// The exact length is sent, so the response is not chunked.
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}

		public void close() {
			// Stops without waiting for open exchanges.
			http.stop(0);
		}
	}
}
