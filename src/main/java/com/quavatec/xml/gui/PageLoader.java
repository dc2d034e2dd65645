/*
 * Downloads pages into growable byte buffers, with one PageFetch per frame target and each load
 * running on its own thread; GET responses can be served from and stored into a cache. Slot 0
 * always holds "_top" with a 32 KB buffer, and a main-target load cancels every other page before
 * reusing it. Finished bytes go to the container's loadBytes. A shared static instance runs a
 * daemon thread over a queue: queueLoad returns a PageFetch handle, and awaitText blocks on that
 * handle's monitor until the run loop sets a nonzero length.
 */
package com.quavatec.xml.gui;

import com.quavatec.browser.CacheData;
import com.quavatec.browser.cache.GenericCache;
import com.quavatec.net.ConnectionFactory;
import com.quavatec.net.http.HttpURLConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Vector;

public class PageLoader implements Runnable {

	/**
	 * This is null for the shared instance, so download checks it before each status update.
	 */
	XContainer container;

	/**
	 * Slots 0 to pageCount-1 are live, and slot 0 is always the "_top" page.
	 */
	PageFetch pages[];

	int pageCount;

	GenericCache cache;

	boolean cacheEnabled;

	Vector loadQueue = new Vector();

	static String userAgent = "Mozilla/4.0 (Example Browser 4.1; ";

	// shared loader serving queued background requests
	static PageLoader instance;

	/**
	 * The default cache size is 2 MB, used by the two-argument constructor and by setCacheEnabled.
	 */
	static final int defaultCacheSize = 2 * 1024 * 1024;

	static {
		// Completes the user-agent string by appending the os.name system property and a closing
		// parenthesis.
		userAgent += System.getProperty("os.name") + ")";

		// The shared instance has no container and a 512 KB cache. Its thread is a daemon, so it
		// does not keep the program running.
		instance = new PageLoader(null, true, 512 * 1024);
		Thread thread = new Thread(instance);
		thread.setDaemon(true);
		thread.start();
		Thread.yield();
	}

	public PageLoader(XContainer container, boolean cacheEnabled) {
		this(container, cacheEnabled, defaultCacheSize);
	}

	/**
	 * If the cache cannot be created, caching is turned off and the constructor does not throw.
	 */
	public PageLoader(XContainer container, boolean cacheEnabled, int cacheSize) {
		this.container = container;
		pageCount = 1;
		pages = new PageFetch[15];
		pages[0] = new PageFetch("_top", 32768);

		if (cacheEnabled) {
			try {
				cache = new com.quavatec.browser.DefaultCache(cacheSize);
				this.cacheEnabled = true;
			} catch (Exception e) {
				this.cacheEnabled = false;
			}
		} else
			this.cacheEnabled = false;
	}

	public PageLoader(XContainer container, GenericCache cache, boolean cacheEnabled) {
		this.container = container;
		pageCount = 1;
		pages = new PageFetch[15];
		pages[0] = new PageFetch("_top", 32768);
		this.cache = cache;
		// Caching is enabled only when a cache was supplied and the flag is true.
		this.cacheEnabled = (this.cache != null) & cacheEnabled;
	}

	public GenericCache getCache() {
		return cache;
	}

	public void setCache(GenericCache cache) {
		this.cache = cache;
		// A null cache turns caching off, but a non-null cache does not turn it back on.
		cacheEnabled = cacheEnabled & (cache != null);
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		// Turning caching on with no cache set creates one of the default size.
		if (enabled && cache == null) {
			try {
				cache = new com.quavatec.browser.DefaultCache(defaultCacheSize);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Every load is cancelled. Extra slots are released, but "_top" stays in slot 0 for reuse.
	 */
	public void clearPages() {
		synchronized (this) {
			for (int i = 1; i < pageCount; i++) {
				pages[i].cancel();
				pages[i] = null;
			}
			pages[0].cancel();
			pageCount = 1;
		}
	}

	/**
	 * Decodes from the start of the page buffer up to its length, using the platform charset when
	 * encoding is null. If several pages match, the last one wins. A decoding failure is ignored
	 * and leaves the previous result.
	 */
	String getPageText(String target, String encoding) {
		String s = null;
		for (int i = 0; i < pageCount; i++) {
			if (pages[i].matchesTarget(target)) {
				byte[] data = pages[i].getData();
				int len = pages[i].getLength();
				try {
					s = (encoding == null ? new String(data, 0, len)
							: new String(data, 0, len, encoding));
				} catch (Exception ex) {
				}
			}
		}
		return s;
	}

	/**
	 * Reuses the page for an existing target after cancelling its load, or appends a new one. The
	 * array starts with 15 slots, including "_top", and doubles when it is full.
	 */
	synchronized PageFetch getOrCreatePage(String target) {
		for (int i = 0; i < pageCount; i++) {
			if (pages[i].matchesTarget(target)) {
				pages[i].cancel();
				return pages[i];
			}
		}
		PageFetch page = new PageFetch(target);
		// The array grows by doubling, for example from 15 to 30 slots on the 16th target.
		if (pageCount == pages.length)
			pages = Arrays.copyOf(pages, pageCount * 2);
		pages[pageCount++] = page;
		return page;
	}

	synchronized boolean isAnyLoading() {
		boolean loading = false;
		for (int i = 0; i < pageCount; i++)
			loading |= pages[i].isLoading();
		return loading;
	}

	/**
	 * Returns at once while the page loads on its own thread. A subframe load always bypasses the
	 * cache. isMainTarget reads the container's name, so a non-null container is needed unless the
	 * target is null or "_top".
	 */
	public PageFetch loadPage(URL url, int method, String postData, String target, boolean bypassCache) {

		boolean mainTarget = isMainTarget(target);
		PageFetch page;
		if (mainTarget) {
			container.getImageFactory().flush();
			clearPages();
			page = pages[0];
		} else {
			bypassCache = true;
			page = getOrCreatePage(target);
		}
		page.startLoad(url, method, postData, target, bypassCache);
		return page;
	}

	PageFetch enqueueRequest(URL url) {
		// Queued pages are never stored in pages. They keep method 0 and bypassCache false, so
		// download may serve them from the cache.
		PageFetch page = new PageFetch(null);
		page.url = url;
		synchronized (loadQueue) {
			loadQueue.addElement(page);
			loadQueue.notify();
		}
		return page;
	}

	/**
	 * Because the run loop holds the page's monitor for the whole download, this either blocks on
	 * entry or waits for notify until length is set. The result is null for a failed load (-1) or
	 * when decoding fails.
	 */
	String awaitPageText(PageFetch page) {
		String data = null;
		int length = -1;

		synchronized (page) {
			if (page.getLength() == 0) {
				try {
					page.wait();
				} catch (Exception ex) {
				}
			}
			length = page.getLength();
		}
		if (length > 0) {
			try {
				String charset = page.getCharset();
				data = (charset == null ? new String(page.getData(), 0, length)
						: new String(page.getData(), 0, length, charset));
			} catch (Exception ex) {
				data = null;
			}
		}
		return data;
	}

	public void run() {
		if (loadQueue == null)
			loadQueue = new Vector();
		while (true) {
			PageFetch page = null;
			synchronized (loadQueue) {
				// Requests are served in FIFO order, and the loop waits on loadQueue when the
				// queue is empty.
				if (loadQueue.size() > 0) {
					page = (PageFetch) loadQueue.elementAt(0);
					loadQueue.removeElementAt(0);
				}
			}
			if (page != null) {
				synchronized (page) {
					try {
						page.length = download(page.url, 0, null, page);
						// 0 would read as "not finished" to a later awaitPageText, which would wait forever
						if (page.length == 0) page.length = -1;
					} catch (Exception ex) {
						page.length = -1;
					}
					page.notify();
				}
			} else {
				synchronized (loadQueue) {
					try {
						loadQueue.wait();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	protected XContainer getContainer() {
		return container;
	}

	/**
	 * Returns the number of bytes placed in page's buffer. Only a GET (method 0) that does not
	 * bypass the cache may be answered from the cache. A method above 0 sends postData as a
	 * form-encoded body.
	 */
	public int download(URL url, int method, String postData, PageFetch page) throws IOException {
		int totalLength = 0;
		if (cacheEnabled && method == 0 && !page.bypassCache) {
			String key = url.toString();
			CacheData data = cache.get(key, false);
			if (data != null) {
				byte[] buffer = page.getData();
				int length = data.getSize();
				// A cached entry larger than the buffer replaces it with a buffer of exactly that
				// size.
				if (length > buffer.length)
					page.setData(resizeBuffer(data.getData(), length, true));
				else
					System.arraycopy(data.getData(), 0, buffer, 0, length);
				// A hit keeps no type, so loadBytes types the bytes by the URL's name.
				page.contentType = null;
				return length;
			}
		}
		String domain = url.getHost();

		if (container != null)
			container.updateStatus("Contacting " + domain);

		URLConnection conn;
		if (url.getProtocol().equals("https"))
			conn = url.openConnection();
		else
			conn = ConnectionFactory.open(url);

		if (method > 0) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		if (container != null && container.referrerURL != null)
			conn.setRequestProperty("Referer", container.referrerURL.toString());

		if (method > 0 && postData != null) {
			DataOutputStream post = new DataOutputStream(conn.getOutputStream());
			post.writeBytes(postData);
			post.flush();
			post.close();
		}
		InputStream in = conn.getInputStream();

		if (container != null) {
			container.updateStatus("Connected to " + domain);
		}
		page.contentType = conn.getContentType();
		int contentLength = conn.getContentLength();
		// When the length is unknown (-1) or 0, the loop reads until end of stream.
		boolean known = contentLength > 0;

		byte[] buffer = page.getData();
		int bufSize = buffer.length;
		int thisTime;
		String msg;
		while ((thisTime = in.read(buffer, totalLength, bufSize - totalLength)) != -1) {
			totalLength += thisTime;
			msg = "read " + totalLength + " bytes...";
			if (known) {
				msg += (totalLength * 100 / contentLength) + "%";
				if (totalLength >= contentLength)
					break;
				// With a known length of 40000 and an 8192-byte buffer, the buffer grows to 16384,
				// then 32768, then 32768 + min(32768, 7232) = 40000.
				if (contentLength > bufSize && (bufSize - totalLength) < 1024) {
					buffer = resizeBuffer(buffer, bufSize + Math.min(bufSize, contentLength - bufSize), true);
					page.setData(buffer);
					bufSize = buffer.length;
				}
			} else if ((bufSize - totalLength) < 1024) {
				buffer = resizeBuffer(buffer, bufSize + Math.min(16384, bufSize), true);
				page.setData(buffer);
				bufSize = buffer.length;
			}
			if (container != null)
				container.updateStatus(msg);
		}
		in.close();
		if (container != null)
			container.updateStatus("Page loaded.");
		if (conn instanceof HttpURLConnection)
			((HttpURLConnection) conn).disconnect();

		// Records the connection's URL, which PageFetch.run later passes to loadBytes.
		page.url = conn.getURL();
		return totalLength;
	}

	/**
	 * A null target, "_top" or the container's own name counts as the main frame.
	 */
	boolean isMainTarget(String target) {
		return (target == null || target.equals("_top") || target
				.equals(container.getName()));
	}

	byte[] resizeBuffer(byte[] buffer, int newLength, boolean copy) {
		byte[] buf2 = new byte[newLength];
		// The whole old buffer is copied, so newLength must not be smaller than it.
		if (copy)
			System.arraycopy(buffer, 0, buf2, 0, buffer.length);
		return buf2;
	}

	public static Object queueLoad(URL url) {
		return instance.enqueueRequest(url);
	}

	public static String awaitText(Object handle) {
		return instance.awaitPageText((PageFetch) handle);
	}

	/**
	 * Holds one load's request, buffer and result. For queued requests, the page's monitor is what
	 * awaitPageText waits on.
	 */
	class PageFetch implements Runnable {

		String target, contentType, charset;
		URL url;
		Thread loader;

		byte[] data;
		/**
		 * For queued requests, 0 means not finished and -1 means the load failed.
		 */
		int length;

		String postData;
		String targetFrame;
		int method;

		boolean bypassCache, loading;

		PageFetch(String target) {
			this(target, 8192);
		}

		PageFetch(String target, int bufferSize) {
			this.target = target;
			data = new byte[bufferSize];
		}

		public void startLoad(URL url, int method, String postData, String targetFrame,
				boolean bypass) {
			this.url = url;
			this.method = method;
			this.postData = postData;
			this.charset = null;
			this.targetFrame = targetFrame;
			this.bypassCache = bypass;
			loading = true;
			loader = new Thread(this);
			loader.start();
		}

		public boolean isLoading() {
			return loading;
		}

		public void run() {
			try {
				// The key is taken before download, so the cache entry uses the requested URL even
				// if download replaces url.
				String key = url.toString();
				length = download(url, method, postData, this);

				if (cacheEnabled && method == 0) {
					// A copy trimmed to exactly length bytes is stored, and only when the key is
					// not cached yet, so a cache hit is not written back.
					if (cache.get(key, true) == null) {
						byte[] input = new byte[length];
						System.arraycopy(data, 0, input, 0, length);
						cache.set(key, new CacheData(input, 0), Long.MAX_VALUE, false);
					}
				}
				getContainer().loadBytes(data, getCharset(), length, url, targetFrame, contentType);
				postData = null;
				targetFrame = null;
			} catch (Exception e) {
				if (getContainer() != null)
					getContainer().postDocEvent(target, 11, e.toString());
				else
					length = -1;
			}
			loading = false;
		}

		void cancel() {
			if (loader != null) {
				// Stops the old load so it cannot deliver bytes after the page is reused.
				loader.stop();
				loader = null;
			}
			// the stopped thread never reaches its own "loading = false"
			loading = false;
		}

		/**
		 * For "text/html; charset=UTF-8" the part after ';' is "charset=UTF-8", so substring(8)
		 * gives "UTF-8" and contentType becomes "text/html". Any parameter after ';' is removed
		 * from contentType, even one that is not a charset.
		 */
		String getCharset() {
			if (charset == null && contentType != null) {
				int pos = contentType.indexOf(';');
				if (pos != -1) {
					String s = contentType.substring(pos + 1).trim();
					if (s.toLowerCase().startsWith("charset"))
						charset = s.substring(8).trim();
					contentType = contentType.substring(0, pos).trim();
				}
			}
			return charset;
		}

		boolean matchesTarget(String target) {
			return this.target.equals(target);
		}

		byte[] getData() {
			return data;
		}

		void setData(byte[] data) {
			this.data = data;
		}

		int getLength() {
			return length;
		}
	}
}
