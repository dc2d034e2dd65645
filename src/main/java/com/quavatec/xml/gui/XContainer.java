package com.quavatec.xml.gui;

import com.quavatec.image.ImageFactory;
import com.quavatec.browser.cache.GenericCache;
import com.quavatec.browser.AuthListener;
import com.quavatec.browser.Environment;
import com.quavatec.browser.HistoryEntry;
import com.quavatec.browser.HistoryModel;
import com.quavatec.browser.HyperlinkFilter;
import com.quavatec.browser.plugin.BrowserPlugin;
import com.quavatec.browser.plugin.PluginBuilder;
import com.quavatec.html.event.EventListenerList;
import com.quavatec.html.event.HyperlinkEvent;
import com.quavatec.html.event.HyperlinkListener;
import com.quavatec.net.http.CookieStore;
import com.quavatec.net.http.HttpMachine;
import com.quavatec.net.http.HttpURLConnection;
import com.quavatec.widget.CScrollPane;
import com.quavatec.widget.ProgressSign;
import com.quavatec.xml.node.PageContext;
import com.quavatec.xml.gui.event.BrowserMessageEvent;
import com.quavatec.xml.gui.event.BrowserMessageListener;
import com.quavatec.xml.gui.event.DocEvent;
import com.quavatec.xml.gui.event.DocListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that displays and navigates pages inside a scroll pane,
 * keeping a history, a status message and the registered listeners.
 */

public class XContainer extends JPanel
	 implements BrowserMessageListener {
	/**
	 * Shared by all containers; the first one constructed becomes the listener installed on
	 * HttpURLConnection.
	 */
	static AuthListener authListener;
	/**
	 * One cookie store is shared by every container.
	 */
	static CookieStore cookieStore = HttpMachine.getCookieStore();
    /**
     * Set when a hyperlink leaves a page; the next loaded page takes it as its "referrer"
     * property, then it is cleared.
     */
    URL referrerURL;
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * The client can install their own error handler. When there is no client
	 * installed error handler, the default handler would be used.
	 */
	DocErrorHandler defaultErrorHandler;
	DocErrorHandler errorHandler;


	BrowserView view;
	BrowserView contentView;

	CScrollPane scrollPane;
	private Insets insets = new Insets(0, 0, 0, 0);

	ProgressSign progressSign;
	String statusMessage;
	String defaultStatus = "";
	JLabel statusLabel;

	ImageFactory imageFactory = ImageFactory.getInstance();
	PageLoader loader;



	HistoryModel historyModel;

	public XContainer() {
		this(null, 0);
	}

	public XContainer(int scrollPolicy, ProgressSign progressSign) {
		this(scrollPolicy);
		this.progressSign = progressSign;
	}

	public XContainer(int scrollPolicy) {
		this(null, scrollPolicy);
	}

	public XContainer(GenericCache cache, int scrollPolicy) {

		setDoubleBuffered(false);

		contentView = new BrowserView();
		view = contentView;
		view.addBrowserMessageListener(this);

		setLayout(new BorderLayout());
		scrollPane = new CScrollPane(contentView);
		scrollPane.setScrollPolicy(scrollPolicy);
		add(scrollPane);

		historyModel = new HistoryModel(15);
		String cacheSetting = Environment.getProperty("cache");

		// Only the exact value "no" turns caching off; a missing property or any other value
		// leaves it on.
		if (cacheSetting != null && cacheSetting.equals("no")) {
			loader = new PageLoader(this, cache, false);
		}
		else {
			loader = new PageLoader(this, cache, true);
		}

		// The auth listener is static, so only the first container registers one.
		if (authListener == null) {
			authListener = new AuthListener(this);
			HttpURLConnection.setAuthListener(authListener);
		}
		installHyperlinkListener(contentView);
		installDocListener();


	}



	//==========================================================


	/**
	 *  Returns the version.
	 *
	 *  @return The version string
	 */
	public String getVersion() {
		return "4.1.0";
	}

	public void setName(String frameName) {
		if (contentView != null)
			contentView.setName(frameName);
		super.setName(frameName);
	}

	/**
	 * Determines whether script is enabled. No script engine runs here: program links go to
	 * BrowserView.onPageEvent.
	 *
	 * @return true if script is enabled
	 */
	public boolean isScriptEnabled() {
		return false;
	}

	/**
	 * Sets a progress sign to display loading progress.
	 */
	public void setProgressSign(ProgressSign progressSign) {
		this.progressSign = progressSign;
	}

	/**
	 * Sets the scroll policy of the scroll pane.
	 *
	 * @param policy One of the CScrollPane scroll policies
	 */
	public void setScrollPolicy(int policy) {
		scrollPane.setScrollPolicy(policy);
	}



	/**
	 * Returns the URL of the html document attached to this panel.
	 *
	 * @return URL of the html document
	 */
	public URL getBaseURL() {
		HistoryEntry entry = historyModel.getCurrentEntry();
		return (entry == null) ? null : entry.getURL();
	}

	/**
	 *
	 * @param frameName to the target frame (I/FRAME) to be resolved
	 * @return the frame's URL
	 */
	public URL getBaseURL(String frameName) {
		return view.getUrl(frameName);
	}

	/**
	 * Reloads the current history entry.
	 */
	public void reload() {
		HistoryEntry entry = historyModel.getCurrentEntry();

		if (entry != null) {
			loadEntry(entry, true);
		}
	}

	/**
	 * Leads the action when user pushes forward button.
	 */
	public void moveForward() {
		if (!historyModel.isEnd()) {
			HistoryEntry entry = historyModel.forward();
			loadEntry(entry, false);
		}
	}

	/**
	 * Leads the action when user pushes backward button.
	 */
	public void moveBackward() {
		if (!historyModel.isBegin()) {
			HistoryEntry entry = historyModel.backward();
			loadEntry(entry, false);
		}
	}

	/**
	 * Interrupt loading current page
	 */
	public void stopLoading() {
		if (loader.isAnyLoading()) {
			updateStatus("Download interrupted!");
		}
		loader.clearPages();
	}

	/**
	 * Scrolls this browser to a desired position.
	 *
	 * @param x Number of pixels from the left edge of the client area.
	 * @param y Number of pixels from the top edge of the client area.
	 */
	public void setScrollPosition(int x, int y) {
		if (scrollPane != null) {
			scrollPane.setScrollPosition(x, y);
		}
	}

	/**
	 * Gets current scrolling position.
	 *
	 * @return point offset from the top left.
	 */
	public Point getScrollPosition() {
		return (scrollPane != null) ?
			 scrollPane.getViewport().getViewPosition() :
			 new Point(0, 0);
	}

	/**
	 *  Shows a history entry: scrolls to its anchor when the page is
	 *  already displayed and no reload is forced, otherwise loads it.
	 */

	void loadEntry(HistoryEntry he, boolean bForce) {
		// Pending loads are cleared first so they cannot overwrite the entry being shown.
		stopLoading();
		// If the target frame already shows this URL and no reload is forced, the page is only
		// scrolled. Event type 1 then reruns the page-loaded handling for title and anchor.
		if (!bForce && view.matchesUrl(he.getTarget(), he.getURL())) {
			view.scrollToAnchor(he.getTarget(), he.getFragment());
			view.processEvent(new DocEvent(view, 1));

		}
		else
			setPage(
				he.getURL(),
				he.getMethod(),
				he.getPostContent(),
				he.getTarget(),
				bForce,
				false);
	}

	/**
	 * Loads from URL
	 *
	 * @param url the URL to load
	 */
	public void setPage(URL url) {
		setPage(url, 0, null, "_top", false, true);
	}

	public void setPage(URL url, String frameTarget, boolean bForce) {
		setPage(url, 0, null, frameTarget, bForce, true);
	}

	public void setPage(
		URL url,
		int method,
		String postContent,
		String frameTarget,
		boolean bForce,
		boolean saveHistory) {

		String fname;
		boolean loadImage = false;

		// The entry is recorded before loading starts, so the page-loaded handler finds it as the
		// current entry.
		if (saveHistory) {
			historyModel.addURL(url, postContent, method, frameTarget);
		}

		fname = url.getFile();
		// The suffix test is case-sensitive and runs on the path plus any query, so "a.GIF" or
		// "a.gif?x=1" load as pages. Matching images are wrapped in a generated page.
		if (fname.endsWith(".gif")
			|| fname.endsWith(".jpg")
			|| fname.endsWith(".bmp")
			|| fname.endsWith(".png")) {
			loadImage = true;
		}


		if (loadImage) {
			// The URL is escaped because it sits inside a double-quoted attribute. The page is
			// loaded as text with no second history entry.
			String content = "<body><img src=\"" + escapeHtml(url.toString()) + "\"></body>";
			loadChars(content.toCharArray(), content.length(), url, frameTarget, "text/html");
		}
		else {
			loadURL(
				normalizeFileURL(url),
				method,
				postContent,
				frameTarget,
				bForce);
		}

	}

	/**
	 * Loads the page of a triggered hyperlink, optionally
	 * recording it in the history first.
	 */
	void handleHyperlink(
		HyperlinkEvent e,
		boolean bForce,
		boolean saveHistory) {
		int method = e.getMethod();
		String target = e.getTarget();
		// A link without a target replaces the top frame.
		if (target == null)
			target = "_top";
		URL url = e.getURL();
		if (saveHistory) {
			historyModel.addURL(url, null, method, target, e.getAnchor());
		}





		// Method 0 sends no body; a program link (10) passes its "program" message, any other
		// method sends the event's "post" message as the query.
		if (method == 0) {
			loadURL(
				url,
				method,
				null,
				target,
				bForce);
		}
		else {
			loadURL(
				url,
				method,
				e.getMessage(method == 10 ? "program" : "post"),
				target,
				bForce);

		}

	}




	/**
	 * Escapes the five characters that could end an attribute value or start markup.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private URL normalizeFileURL(URL url) {
		if (url.getProtocol().equals("file")) {
			String newURL = url.toString().replace('\\', '/');
			// Index 5 is the character right after "file:". For example, "file:C:\dir\a.html"
			// becomes "file:C:/dir/a.html" and then "file:/C:/dir/a.html".
			if (newURL.charAt(5) != '/')
				newURL = "file:/" + newURL.substring(5);

			// If the rewritten form is not a valid URL, the original URL is returned unchanged.
			try {
				url = new URL(newURL);
			}
			catch (Exception e) {
			}

		}
		return url;
	}

	/**
	 * Load a contents of text as raw HTML string into the HTML widget.
	 * The base url will be set as current directory and default encoding as html.
	 *
	 *@param content - A string that contains HTML source code.
	 */
	public void setPageContent(String content) {
		// The absolute path of "." ends in ".", for example "/home/u/.". Dropping that last
		// character leaves "file:/home/u/", so relative links resolve inside the directory.
		String baseURL = new File(".").getAbsolutePath().replace('\\', '/');
		baseURL = "file:" + baseURL.substring(0, baseURL.length() - 1);
		// If the base URL cannot be built, the content is not loaded at all.
		try {
			setPageContent(content, new URL(baseURL), "text/html");
		}
		catch (Exception e) {
		}
	}

	/**
	 * Load a contents of text as raw HTML string into the HTML widget.
	 *
	 *@param content A string that contains HTML source code
	 *@param hostURL The URL value will be used as a base URL to resolve
	 *		 relative links.
	 *@param mimeType The mime type of the content, such as text/html.
	 */
	public void setPageContent(
		String content,
		URL hostURL,
		String mimeType) {
		setPageContent(
			content,
			hostURL,
			"_top",
			mimeType);
	}

	/**
	 * Internal method
	 */
	public void setPageContent(
		String text,
		URL url,
		String frameTarget,
		String mimeType) {

		char chars[] = text.toCharArray();

		loadChars(
			chars,
			text.length(),
			url,
			frameTarget,
			mimeType);

		// The URL is added to history after the text is loaded, with method 0.
		historyModel.addURL(url, null, 0, frameTarget);
	}

	/**
	 * Retrieves the contents of this panel as a raw text string.
	 *
	 *@return The raw text string
	 */
	public String getPageContent(String frameName) {
		// A page attribute held by the view takes precedence. Otherwise the loader's stored text
		// is decoded with the page's charset, and a null frame means "_top".
		String content = view.getPageAttribute(frameName);
		if (content == null) {
			if (frameName == null)
				frameName = "_top";

			String charset =
				(String) view.getContext().getProperty(PageContext.CHARSET);
			content = loader.getPageText(frameName, charset);
		}
		return content;
	}

    protected void runScript(String target, int level, String message) {
        view.postDocEvent(target, level, message);
    }

    /**
     * Posts a document event (such as an error, 11 to 13) for the named frame to the view.
     */
    public void postDocEvent(String target, int level, String message) {
        view.postDocEvent(target, level, message);
    }

	protected void loadURL(URL url, int method, String query, String target, boolean bForce) {

        /* javascript type */
        if (url == null) {
            if (method != 10) {
                updateStatus("Invalid URL!!");
            }
            else {
                String type, script;
                int k = query.indexOf(':');
                if (k != -1) {
                    type = query.substring(0, k );
                    script = query.substring(k+1);
                }
                else {
                    type = "javascript";
                    script = query;
                }
                view.onPageEvent(type, script, target);
            }
        }
        else {
    		String file = url.getFile();
    		String extension;
    		int lastDot = file.lastIndexOf('.');
            int lastSlash = file.lastIndexOf('/');
    		// Only a dot after the last slash starts an extension. For "/a.b/c", the dot is at 2
    		// and the slash at 4, so there is no extension.
    		BrowserPlugin plugin = null;
    		// the last dot belongs to the file name, not to a directory
    		if (lastDot > lastSlash) {
    			extension = file.substring(lastDot + 1);
    			plugin = PluginBuilder.getInstanceBySuffix(extension);
    		}

    		// A plugin is used here only if it fetches the URL itself. Otherwise the page loader
    		// fetches it, and loadBytes may still route the bytes by mime type.
    		if (plugin != null && plugin.hasLoader()) {
    			view.runPlugin(plugin, url.toString(), target);
    		} else {
    			loader.loadPage(url, method, query, target, bForce);
            }
        }
	}

	/**
	 * Loads received bytes into the view or into a plugin
	 * matching the mime type.
	 */
	protected void loadBytes(
		byte[] bytes,
		String charset,
		int count,
		URL url,
		String target,
		String mimeType) {
		try {
			BrowserPlugin plugin = null;
			// Without a mime type, only .html and .htm names are typed as text/html. Anything else
			// stays null and gets no plugin lookup.
			if (mimeType == null) {
				String file = url.getFile();
				if (file.endsWith(".html") || file.endsWith(".htm")) {
					mimeType = "text/html";
				}

			}
			else {
                mimeType = mimeType.trim();
            }

			if (mimeType != null)
				plugin = PluginBuilder.getInstanceByMimeType(mimeType);

			if (plugin != null) {
				view.runPluginData(plugin, bytes, count, url.toString(), charset, target);
			} else {
                view.loadBytes(bytes, charset, count, url, target, mimeType);
            }
			 PageContext context = view.getContext();
			// The referrer is applied once, then cleared so later pages do not inherit it.
			if (referrerURL != null) {
				context.setProperty (PageContext.REFERRER, referrerURL);
				referrerURL = null;
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Loads the given characters into the view.
	 *
	 */
	protected void loadChars(
		char[] chars,
		int count,
		URL url,
		String target,
		String mimeType) {
		try {
			view.loadText(chars, count, url, target, mimeType);
			PageContext context = view.getContext();
			if (referrerURL != null) {
				context.setProperty (PageContext.REFERRER, referrerURL);
				referrerURL = null;
			}
		}
		catch (Exception ex) {
		}
	}

	public void update(Graphics g) {
	}

	/*
	 * retrieve cookie for browsing url
	 */
	public String getCookie() {
		return cookieStore.getCookies(getBaseURL());
	}


	protected String getCookiesFor(URL url) {
		return cookieStore.getCookies(url);
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public String getTitle() {
		Object title = view.getProperty(PageContext.TITLE);
		// A non-String title property is reported as null.
		if (title != null && title instanceof String) {
			return (String) title;
		}
		return null;
    }

    public HistoryModel getHistoryModel() {
        return historyModel;
    }

    public void setHistoryModel(HistoryModel historyModel) {
        this.historyModel = historyModel;
    }

	public void setBrowserCache(GenericCache cache) {
		loader.setCache(cache);
	}

	public GenericCache getBrowserCache() {
		return loader.getCache();
	}


	public void setStatusLabel(JLabel label) {
		statusLabel = label;
	}
	public JLabel getStatusLabel() {
		return statusLabel;
	}

    public void updateStatus(String msg) {
        view.setStatus(1, msg);
    }

    public void receiveMessage(BrowserMessageEvent e) {
	    statusMessage = e.getMessage();

        if (statusLabel != null) {
            // A null message shows the default status instead.
            statusLabel.setText(statusMessage == null ? defaultStatus : statusMessage);
        }
    }
    public String getStatusMessage() {
        return statusMessage;
    }

	public String getDefaultStatus() {
		return defaultStatus;
	}
	public void setDefaultStatus(String status) {
		defaultStatus = status;
		// The new default is also shown right away.
		updateStatus(status);
	}

	//----------------------------
	public void setInsets(Insets newInsets) {
		insets = newInsets;
	}

	/**
	 * Returns the stored insets (zero unless set) rather than the layout's own.
	 */
	public Insets getInsets() {
		return insets;
	}

	public Dimension getMinimumSize() {
		return new Dimension(250, 200);
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}


	public void setHyperlinkFilter(HyperlinkFilter filter) {
        view.setHyperlinkFilter (filter);
    }

    public HyperlinkFilter getHyperlinkFilter() {
        return view.getHyperlinkFilter();
    }

	//---------------------------------------------

    public synchronized void addHyperlinkListener( HyperlinkListener listener ) {
    	view.addHyperlinkListener (listener);
	}

    /* Remove the listeners. */
    public synchronized void removeHyperlinkListener( HyperlinkListener listener ) {
    	view.removeHyperlinkListener (listener);
    }

	public synchronized void addBrowserMessageListener( BrowserMessageListener listener ) {
		view.addBrowserMessageListener(listener);
	}

    /* Remove the listeners. */
    public synchronized void removeBrowserMessageListener( BrowserMessageListener listener ) {
    	view.removeBrowserMessageListener(listener);
	}

	public synchronized void addMouseListener( MouseListener listener ) {
		view.addMouseListener(listener);
	}


    public synchronized void removeMouseListener( MouseListener listener ) {
	    view.removeMouseListener (listener);
    }

	public synchronized void addMouseMotionListener(  MouseMotionListener  listener ) {
	    view.addMouseMotionListener(listener);
    }


    public synchronized void removeMouseMotionListener(  MouseMotionListener  listener ) {
	    view.removeMouseMotionListener(listener);
	}

	public synchronized void addDocListener( DocListener listener ) {
		view.addDocListener(listener);
	}

	public synchronized void removeDocListener( DocListener listener ) {
		view.removeDocListener(listener);
	}

	public void setErrorHandler(DocErrorHandler eh) {
		errorHandler = eh;
	}
	/* add a document-level listeners */
	void installDocListener() {
		defaultErrorHandler = new ErrorHandler();
		DocListener listener = new DocListener() {
			public void handleDocumentEvent(DocEvent e) {
				int type = e.getType();
				// type 1: page loaded; types 11 to 13: errors
				switch (type) {
					case 1:
						// remember the title
						HistoryEntry entry = historyModel.getCurrentEntry();
						if (entry != null) {
							String title = getTitle();
							if (title != null) {
								entry.setTitle(title);
							}
							else {
								entry.setTitle(getBaseURL().toString());
							}

							// a loader thread validates only after posting this event; the anchor needs the layout
							validate();
							view.scrollToAnchor (entry.getTarget(), entry.getFragment());
						}
						break;

					case 11:
					case 12:
					case 13:
						Object source = e.getSource();
						// Only errors raised by an HtmlPanel are reported, named after that
						// panel's frame.
						if (source instanceof HtmlPanel) {
							// A client handler returning true, or no client handler at all, lets
							// the default handler show its error page.
							if (errorHandler != null) {
								boolean again = errorHandler.handleError(((HtmlPanel) source).getName(), e.getMessage());
								if (!again)
									// do not report error again by default handler
									break;
							}
							// use default handler
							defaultErrorHandler.handleError(((HtmlPanel) source).getName(), e.getMessage());
						}
						break;
					default:
						break;
				}
			}
		};
		view.addDocListener(listener);
	}

	/* add a HTML element listeners */
	private void installHyperlinkListener(final BrowserView view) {
		view.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkTriggered(HyperlinkEvent e) {
				try {
					String frameName = (e.getTarget() == null) ? "_top" : e.getTarget();
					HistoryEntry he = historyModel.getCurrentEntry();
					// An anchor link to the URL already shown in that frame only scrolls. It
					// records a history entry with the current entry's URL, method and target plus
					// the new anchor.
					if (e.getAnchor() != null && view.matchesUrl (frameName, e.getURL())) {
						// move anchor
						view.scrollToAnchor(frameName, e.getAnchor());
                        historyModel.addURL(he.getURL(), null, he.getMethod(), he.getTarget(), e.getAnchor());

						// to fire onload event
						view.processEvent (new DocEvent (view, 1));
					}
					else {
						// need to setup a history entry
						handleHyperlink(e, false, true);
						// The page being left becomes the referrer for the page being loaded.
						referrerURL = he.getURL();
					}
				}
				// check for internal exceptions
				catch (Exception exc) {
				}
			}
		});
	}


	//==========================================================
	class ErrorHandler implements DocErrorHandler {
		public boolean handleError(String frameName, String msg) {
			StringBuffer content = new StringBuffer();
			content.append("<h3>Error(s) occurred in downloading</h3>");
			content.append("&nbsp;<b>URL:</b> ");
			content.append(escapeHtml(getBaseURL().toString()));

			content.append("<table><tr><td valign=top><b>Reason:</b></td><td><pre>");

			int k,
			i = 0;
			// Each ": " starts a new line. For example, "IOException: Connection refused: connect"
			// shows as the lines "IOException", "Connection refused" and "connect".
			while ((k = msg.indexOf(": ", i)) != -1) {
				content.append(escapeHtml(msg.substring(i, k)));
				content.append('\n');
				i = k + 2;
			}
			// Any text after the last separator is appended; an empty tail is skipped.
			if (i < msg.length())
				content.append(escapeHtml(msg.substring(i)));
			content.append("</pre></td></tr></table>");
			String errmsg = content.toString();
			// The failed page already has its history entry.
			loadChars(errmsg.toCharArray(), errmsg.length(), getBaseURL(), frameName, "text/html");
			updateStatus("Error!");
			return true;
		}
	}
}
