/*
 * Builds an HTML page tree on top of PageContext. finishDocument rebuilds the parsed root into a
 * fresh html element holding one head followed by one body, reads head metadata, then walks the
 * body applying styles. The cached head, body and first frameset are used by later calls and
 * cleared by reset along with plugins and image maps. Map elements found while styling become
 * ImageMap entries that getLinkTarget uses to turn a click into an "href|target" string. Element
 * names are compared by reference, so they must be the interned literals used here.
 */
package com.quavatec.html.document;

import com.quavatec.browser.Environment;
import com.quavatec.css.CssParser;
import com.quavatec.core.Style;
import com.quavatec.css.StyleSheet;
import com.quavatec.html.Circle;
import com.quavatec.html.plugin.Plugin;
import com.quavatec.xml.XmlNamespace;
import com.quavatec.xml.node.CharData;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.ElementAttributes;
import com.quavatec.xml.node.Node;
import com.quavatec.xml.node.PageContext;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

public class HtmlDocument extends PageContext 
{
	public HtmlDocument() throws CloneNotSupportedException {
		super(XmlNamespace.HTML.getUri());
	}
	
	/**
	 * Only the source's root element is passed to the new document; nothing else from the source
	 * is set here.
	 */
	public static PageContext copy(PageContext source) throws CloneNotSupportedException {
		PageContext doc = new HtmlDocument();
		doc.setDocument(source.getDocument());
		return doc;
	}
		
	/**
	 * Plugins are disposed before the table is dropped, and the cached head, body, frameset and
	 * image maps are cleared, so a reused document keeps no nodes from the previous page.
	 */
	public void reset()
	{
		if (plugins != null) {
			Enumeration en = plugins.elements();
			while (en.hasMoreElements())
				((Plugin) en.nextElement()).dispose();
			plugins.clear();
			plugins = null;
		}
		
		framesetElement = null;
		bodyElement = null;
		headElement = null;
		if (imageMaps != null)
			imageMaps.clear();
			
		super.reset();
	}
		
	public String getMimeType()
	{
		return "text/html";
	}
	
	public void finishDocument()
	{
		bodyElement = null;
		headElement = null;
		
		// The parsed root's top-level children are sorted into head and body, which join the new
		// root only at the end, so head always precedes body whatever the source order.
		Element parsedRoot = document;
		document = new Element("html", null);
		document.setDocument(this);
		
		int count = parsedRoot.getChildCount();

		for (int i = 0; i < count; ++i) {
			Node node = parsedRoot.getChild(i);
			String name = node.getName();
			
			// A lone space between top-level tags is dropped rather than becoming body text.
			if (name == "CDATA") {
				CharData cd = (CharData) node;
				if (cd.getLength() == 1 && cd.charAt(0) == ' ')
					continue;
			}
			
			if (name == "head") {		// Only the first head is kept
				if (headElement == null) {
					headElement = (Element) node;
					headElement.setParent(document);
				}
				
			} else if (name == "body") {
				// A second body is merged into the first: its attributes are added (or taken whole
				// if the first has none), its children moved across, and the duplicate detached.
				if (bodyElement != null) {
					ElementAttributes attrs = bodyElement.getAttributes();
					if (attrs == null) bodyElement.setAttributes(((Element) node).getAttributes());
					else attrs.addAll(((Element) node).getAttributes());
					int n = node.getChildCount();
					for (int k = 0; k < n; )
					{
						Node child = node.getChild(k++);
						bodyElement.addChild(child);
						child.setParent(bodyElement);
					}
					node.setParent(null);
				} else {
					bodyElement = (Element) node;
					bodyElement.setParent(document);
				}
					
			} else if (name == "style" || name == "title" || 
					name == "meta" || name == "link" || name == "base") {
				// Head-only tags outside a head are gathered into the head, created on demand.
				if (headElement == null) {
					headElement = new Element("head", null);
					headElement.setParent(document);
				}
				node.setParent(headElement);
				headElement.addChild(node);
			
			} else {
				// Move all non-head nodes to body
				if (bodyElement == null) {
					bodyElement = new Element("body", null);
					bodyElement.setParent(document);
				}
				node.setParent(bodyElement);
				bodyElement.addChild(node);
			}
		}
		
		if (bodyElement == null) {
			bodyElement = new Element("body", null);
			bodyElement.setParent(document);
		}
		
		// A head made here is empty, so extractHeadInfo runs only for a parsed head or one built
		// for stray head tags.
		if (headElement == null) {
			headElement = new Element("head", null);
			headElement.setParent(document);
			document.addChild(headElement);
		} else {
			document.addChild(headElement);
			extractHeadInfo();
		}
		document.addChild(bodyElement);
		
		applyBodyStyles();
	}
		
	public void finishNode(Node node) 
	{
		onElement(getMimeType(), node);
	}
	
	/**
	 * Style text is gathered into pendingText, while title, meta refresh, stylesheet links and
	 * base set properties. A link resolves against BASE as set so far, so a later base tag does
	 * not affect it.
	 */
	void extractHeadInfo()
	{
		int offs = 0;
		int count = headElement.getChildCount();
		for (int i = 0; i < count; ++i) {
			Node node = headElement.getChild(i);
			String name = node.getName();
			if (name == "style") {
				int ncount = node.getChildCount();
				for (int j = 0; j < ncount; )
				{
					Node child = node.getChild(j++);
					if (child instanceof CharData) {
						CharData cd = (CharData) child;
						if (pendingText == null)
							pendingText = new StringBuffer();
						pendingText.append(cd.getChars(), cd.getOffset(), cd.getLength());
					}
				}
			} else if (name == "title") {
				Node child = node.getChild(0);
				if (child != null && child.getName() == "CDATA") {
					CharData text = (CharData) child;
					setProperty(TITLE, text.getText());
				}
			} else if (name == "meta") {
				String value = node.getAttribute("http-equiv");
				if (value != null && value.equalsIgnoreCase("refresh")) {
					value = node.getAttribute("content");
					if (value != null) parseMetaRefresh(value);
				}
			} else if (name == "link") {
				String rel = node.getAttribute("rel");
				if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
					String href = node.getAttribute("href");
					if (href != null) {
						try { appendResource(new URL((URL) getProperty(BASE), href), null); }
						catch (MalformedURLException ex) {}
					}
				}
				// A webcore attribute also sets WEBCORE and USER, which falls back to "guest".
				String webcore = node.getAttribute("webcore");
				if (webcore != null) {
					setProperty(WEBCORE, webcore);
					String user = node.getAttribute("user");
					if (user == null) user = "guest";
					setProperty(USER, user);
				}
			} else if (name == "base") {
				String href = node.getAttribute("href");
				if (href != null) {
					try {
						setProperty(BASE, new URL(href));
					}
					catch (Exception ex) {}
				}
				String target = node.getAttribute("target");
				if (target != null) {
					setProperty(TARGET, target);
				}
			} else if (name != "CDATA") {
				// Other elements move to the front of the body in their original order;
				// decrementing i and count keeps the loop on the next head child after removal.
				bodyElement.insertChild(offs++, node);
				headElement.removeChild(i--); count--;	// moved, not copied
			}
		}
		// All gathered style text is parsed in one pass into the document sheet, created on first
		// use and shared with onElement.
		if (pendingText != null && pendingText.length() > 0) {
			if (output == null) {
				output = new StyleSheet(reader);
				writer = new CssParser(output, getMimeType() == "text/html");
			}
			writer.parse(pendingText.toString());
			pendingText = null;
		}
	}
	
	protected void applyBodyStyles()
	{
		// The body walk is what records framesetElement, so it must run before the body is rebuilt
		// around a frameset.
		onElement(XmlNamespace.HTML.getUri(), bodyElement);
		if (framesetElement != null)
			wrapFramesetInBody();
	}
	
	/**
	 * Depth-first walk with an explicit stack, pushing children last-to-first so they pop in
	 * document order. A node's style children are parsed while the parent is visited, before its
	 * children are styled, so their rules also reach earlier siblings. Style, meta and text
	 * children are never pushed, so they get no styles.
	 */
	protected void onElement(String nsURI, Node node) 
	{
		// One inline sheet and parser serve the whole walk; each style attribute is parsed against
		// the current node's selector.
		StyleSheet inlineSheet = new StyleSheet(reader, null);
		CssParser inlineParser = new CssParser(inlineSheet, getMimeType() == "text/html");
				
		Stack stack = new Stack();
		stack.push(node);
		while (!stack.empty()) {
			node = (Node) stack.pop();
			String name = node.getName();
			if (name == "map")
				registerImageMap((Element) node);
			
			// Frameset nodes get no styles but their children are still walked.
			if (name == "frameset") {
				if (framesetElement == null)
					framesetElement = (Element) node;
			
			} else if (name == "a") {
				String href = node.getAttribute("href");
				String linkState = "link";
				if (href != null) {
					// Hrefs not starting with "http" are resolved against BASE before the visited
					// check; on failure the raw href is kept.
					if (!href.startsWith("http")) {
						URL base = (URL) getProperty(BASE);
						try { href = new URL(base, href).toString(); }
						catch (Exception ex) {}
					}
					if (Environment.isVisitedLink(href)) {
						node.setAttribute("visited", "true");
						linkState = "visited";
					}
					
					// Apply link callback
					Style style = node.getStyle();
					Style result = reader.applyLinkStyle(style, node, linkState);
					if (result != null && style == null)
						node.setStyle(result);
				}
				
				// Apply inline style
				String val = node.getAttribute("style");
				if (val != null) {
					inlineSheet.setSelector(node.getSelector());
					inlineParser.parseInline(val);
				}
				
				// Parse node styles
				reader.applyStyles(node);
				
			} else {
				// Apply inline style
				String val = node.getAttribute("style");
				if (val != null) {
					inlineSheet.setSelector(node.getSelector());
					inlineParser.parseInline(val);
				}
				
				// Parse node styles
				reader.applyStyles(node);
			}
			
			for (int i = node.getChildCount() - 1; i >= 0; --i) 
			{
				Node child = node.getChild(i);
				name = child.getName();
				if (name == "style") {
					int count = child.getChildCount();
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < count; )
					{
						Node textNode = child.getChild(j++);
						if (textNode instanceof CharData) {
							CharData cd = (CharData) textNode;
							sb.append(cd.getChars(), cd.getOffset(), cd.getLength());
						}
					}
					if (output == null) {
						output = new StyleSheet(reader);
						writer = new CssParser(output, getMimeType() == "text/html");
					}
					writer.parse(sb.toString());

				} else if (name == "meta") {
					// HTML meta tag
					String value = child.getAttribute("http-equiv");
					if (value != null && value.equalsIgnoreCase("refresh")) {
						value = child.getAttribute("content");
						if (value != null) parseMetaRefresh(value);
					}
					
				} else if (name != "CDATA")
					stack.push(child);
			}
		}
	}
	
	/**
	 * Relies on the body being the root's last child: it is replaced by a body holding only the
	 * frameset, so other body content is dropped.
	 */
	void wrapFramesetInBody()
	{
		document.removeLastChild();
		bodyElement = new Element("body", null);
		bodyElement.setParent(document);
		document.addChild(bodyElement);
		bodyElement.addChild(framesetElement);
		framesetElement.setParent(bodyElement);
		removeNonFrames(framesetElement);
	}
	
	/**
	 * Iterating from the end means a removal never shifts a child not yet visited.
	 */
	void removeNonFrames(Element node)
	{
		for (int i = node.getChildCount() - 1; i >= 0; --i) {
			Node child = node.getChild(i);
			String name = child.getName();
			if (name == "frameset")
				removeNonFrames((Element) child);
			else if (name != "frame")
				node.removeChild(i);
		}
	}
	
	public Element createDocument()
	{
		return document = new Element("html", null);
	}
	
	/**
	 * Before finishDocument caches a body, or after reset, falls back to a top-level body child,
	 * else null.
	 */
	public Element getBody() 
	{
		if (bodyElement == null) {
			int count = document.getChildCount();
			for (int i = 0; i < count; ++i) {
				Node node = document.getChild(i);
				String name = node.getName();
				if (name == "body")
					return (Element) node;
			}
		}
		return bodyElement;
	}
	
	public boolean isFrameset()
	{
		return framesetElement != null;
	}

	// Returns "href|target" for the link at the given point, or null
	public String getLinkTarget(Node element, int x, int y)
	{
		// With a usemap naming a registered map, the click is made relative to the element's
		// bounds and matched against its areas; otherwise the nearest enclosing anchor supplies
		// href and target. A missing target still yields the separator, e.g. "a.html|".
		String target = null, href = null;
		Node clicked = element;
		ImageMap imageMap = null;
		String mapref = element.getAttribute("usemap");
		if (mapref != null && imageMaps != null) {
			if (mapref.charAt(0) == '#')
				mapref = mapref.substring(1);
			imageMap = (ImageMap) imageMaps.get(mapref);
		}
		if (imageMap != null) {
			Rectangle r = handler.getBounds(element);
			ImageMap.Area area = imageMap.findArea(x - r.x, y - r.y);
			if (area != null) {
				href = area.getHref();
				target = area.getTarget();
			}
		} else {
			element = findAnchor(element);
			if (element != null) {
				// An anchor with disabled="true" gives no link even with an href.
				String disable = element.getAttribute("disabled");
				if (disable != null && disable.equals("true"))
					return null;
				href = element.getAttribute("href");
				target = element.getAttribute("target");
			}
		}
		// Server-side maps append the click position within the image, e.g. a click 12,30 into it
		// gives "page?12,30".
		if (href != null && mapref == null) {
			// Uses the clicked element's bounds, and only when it has no usemap attribute.
			if (clicked.getAttribute("ismap") != null) {
				Rectangle r = handler.getBounds(clicked);
				href = href + "?" + (x - r.x) + "," + (y - r.y);
			}
		}
		
		if (href == null) return null;

		if (target == null) return href + "|";
		else return href + "|" + target;
	}
	
	private Node findAnchor(Node node)
	{
		while (node != null) {
			if (node.getName() == "a") return node;
			node = node.getParent();
		}
		return null;
	}
	
	/**
	 * Content "5;url=next.html" gives period 5 and refresh.url "next.html" resolved against BASE.
	 * Without ';' the offset is -1, which indexOf treats as the start, so "url=x" still sets a URL
	 * with its period ignored, and "10" sets only the period.
	 */
	protected void parseMetaRefresh(String value)
	{
		// content="period;url=url"
		int offset = value.indexOf(';');
		String periodPart;
		if (offset >= 0) periodPart = value.substring(0, offset);
		else periodPart = value;

		try {
			int period = Integer.parseInt(periodPart);
			setProperty("refresh.period", new Integer(period));
		}
		catch (Exception ex) {}
		
		offset = value.indexOf('=', offset);
		if (offset >= 0) {
			String href = value.substring(offset + 1);
			if (!href.startsWith("http")) {
				try { href = new URL((URL) getProperty(BASE), href).toString(); }
				catch (Exception ex) {}
			}
			setProperty("refresh.url", href);
		}
	}
		
	/**
	 * Only direct area children are read; a map with no shaped area is not stored, and a later map
	 * with the same name replaces the earlier one.
	 */
	public void registerImageMap(Element element)
	{
		String name = element.getAttribute("name");
		if (name == null) return;
		
		int iCount = element.getChildCount();
		ImageMap imageMap = new ImageMap(iCount);
		boolean hasArea = false;
		for (int i = 0; i < iCount; ++i) {
			Node child = element.getChild(i);
			if (child.getName() == "area")
				hasArea |= addMapArea(imageMap, child);
		}
		if (hasArea) {
			if (imageMaps == null)
				imageMaps = new Hashtable(16);
			imageMaps.put(name, imageMap);
		}
	}
	
	private boolean addMapArea(ImageMap imageMap, Node element)
	{
		Shape shape = null;
		
		String coords = element.getAttribute("coords");
		if (coords == null) return false;
		
		// Tokens split on commas and spaces; non-integers are skipped and valid values packed to
		// the front, so count is how many parsed.
		StringTokenizer st = new StringTokenizer(coords, ", ");
		int[] icoords = new int[st.countTokens()];
		int count = 0;
		
		while (st.hasMoreTokens()) {
			String val = st.nextToken();
			try { 
				icoords[count] = Integer.parseInt(val);
				++count;
			}
			catch (NumberFormatException ex) {}
		}
		
		String stype = element.getAttribute("shape");
		if (stype == null) stype = "rect";
		// Interned so the reference comparisons match; an unknown shape yields no area.
		stype = stype.toLowerCase().intern();
		
		if (stype == "rect") {
			// Coords are corners: "10,20,50,60" becomes a 40 by 40 rectangle at (10,20).
			if (count >= 4)
				shape = new Rectangle(icoords[0], icoords[1], icoords[2] - icoords[0], icoords[3] - icoords[1]);
		}
		else if (stype == "circle") {
			if (count >= 3)
				shape = new Circle(icoords[0], icoords[1], icoords[2]);
		}
		else if (stype == "poly") {
			Polygon polygon = new Polygon();
			int pcount = count;
			// An odd trailing value is dropped, so five values make two points; a poly area is
			// added even with no points.
			if ((count & 1) != 0)
				--pcount;
			for (int i = 0; i < pcount; )
				polygon.addPoint(icoords[i++], icoords[i++]);
			shape = polygon;
		}
		
		if (shape != null) {
			imageMap.addArea(element, shape);
			return true;
		}
		return false;
	}
	
	/**
	 * A later call for the same element name replaces the entry; reset disposes only plugins still
	 * in the table.
	 */
	public void addPlugin(String elementName, String nsURI, Plugin plugin)
	{
		if (plugins == null)
			plugins = new Hashtable(8);
		plugins.put(elementName, plugin);
	}
		
	protected Element headElement;	// Holds document head
	protected Element bodyElement;	// Holds document body
	protected Element framesetElement; // Holds document frameset, if present
	/**
	 * Keyed by map name, filled while styling and read by getLinkTarget.
	 */
	Hashtable imageMaps;			// Holds image maps
	Hashtable plugins;
}
