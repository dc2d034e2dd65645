package com.quavatec.xml.node;

import com.quavatec.context.DocumentContext;
import com.quavatec.core.DocumentOutput;
import com.quavatec.core.DocumentReader;
import com.quavatec.core.DocumentWriter;
import com.quavatec.html.ResourceLoader;
import com.quavatec.xml.XmlNamespace;
import com.quavatec.xml.gui.HtmlPanel;

import java.net.URL;
import java.util.Hashtable;

public class PageContext
{
  /*
    Property keys.
  */
  public final static String BASE = "base";
  public final static String TITLE = "title";
  public final static String CHARSET = "charset";
  public final static String REFERRER = "referrer";
  public final static String TARGET = "target";
  public final static String WEBCORE = "webcore";
  public final static String USER = "user";
  public static final String DOCBUF = "docbuf";
  public final static String REFRESH = "refresh";

  /**
   * The document mime type, if set explicitly.
   */
  String mimeType;

  /**
   * Root of the document tree.
   */
  protected Element document;

  protected DocumentReader reader;
  protected DocumentWriter writer;
  protected DocumentOutput output;
  Hashtable properties = new Hashtable(16);
  protected StringBuffer pendingText;
  /**
   * <code>HtmlPanel</code> armed with this document.
   */
  protected HtmlPanel handler;
  int depth;
  Object[] stack = new Object[8];

  /**
   * Creates a <code>PageContext</code> with a new
   * <code>DocumentReader</code> for the XML namespace.
   */
  public PageContext() throws CloneNotSupportedException {
    this(XmlNamespace.XML.getUri());
  }

  public PageContext(String namespaceURI) throws CloneNotSupportedException {
    reader = new DocumentReader(namespaceURI);
  }

  /**
   * Resets this <code>PageContext</code>, dropping the reader, writer,
   * handler, properties and document.
   */
  public void reset() {
    reader = null;
    writer = null;
    output = null;
    handler = null;
    properties.clear();
    document = null;
  }

  /**
   * Sets the document tree and makes this its containing document.
   * @param doc document root
   */
  public void setDocument(Element doc) {
    this.document = doc;
    // Needs a non-null doc; the root then finds this context directly, and its descendants reach
    // it through the parent chain in getDocument.
    this.document.setDocument(this);
  }

  /**
   * Gets the document tree.
   * @return document root
   */
  public Element getDocument() {
    return document;
  }

  /**
   * Creates an empty Xml document, replacing any existing one.
   * @return the newly created document.
   */
  public Element createDocument() {
    // The new root gets neither this context as its document nor any attributes, unlike
    // setDocument.
    document = new Element("xml", null);
    return document;
  }

  /**
   * Sets the mime type of the document, such as <tt>image/svg+xml</tt>
   * or <tt>text/xml</tt>.
   * @param mimeType document content type.
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * Gets this document's mime type. This is the one set by
   * {@link #setMimeType}, else <tt>image/svg+xml</tt> for an svg
   * document, else <code>null</code>.
   */
  public String getMimeType() {
    if (mimeType != null) return mimeType;
    String type = null;

    // Compares by reference, which holds because element names are interned in the constructors
    // shown here.
    if (document != null && document.getName() == "svg") {
      type = "image/svg+xml";
    }
    return type;
  }

  /**
   * Get a PageContext-specific property Object.
   * @param key
   * @return the object keyed by <code>key</code>.
   */
  public Object getProperty(Object key) {
    return properties.get(key);
  }

  /**
   * Set a PageContext-specific property Object. <code>null</code>
   * values are ignored.
   * @param key
   * @param val
   */
  public void setProperty(Object key, Object val) {
    // A null value leaves any existing entry under the key in place; removeProperty is the way to
    // drop it.
    if (val != null) {
      properties.put(key, val);
    }
  }

  /**
   * Removes a specific, keyed, property.
   * @param key text or object used to identify the property
   */
  public void removeProperty(Object key) {
    properties.remove(key);
  }

  public void finishDocument() {
    finishNode(document);
  }

  public void finishNode(Node node) {
    // pending resource text is handed to the writer first
    if (pendingText != null && pendingText.length() > 0) {
      if (output == null) {
        output = new DocumentOutput(reader);
        writer = new DocumentWriter(output, false);
      }

      writer.parse( pendingText.toString() );
      pendingText = null;
    }
    // The reader is reset to the XML namespace before the hook runs, so reset() must not have been
    // called first, or reader is null here.
    reader.reset(XmlNamespace.XML.getUri());
    onElement(XmlNamespace.XML.getUri(), node);
  }

  /**
   * Gets the reader currently registered
   * @return DocumentReader of this context
   */
  public DocumentReader getReader() {
    return reader;
  }

  /**
   * Gets the <code>DocumentContext</code> of this
   * <code>PageContext</code>'s <code>reader</code>, or <code>null</code>
   * without a reader.
   */
  public DocumentContext getContext() {
    return (reader != null) ? reader.getContext() : null;
  }

  /**
   * To be overidden for appropriate action to be taken.
   * @param namespaceURI XMl namespace name
   * @param node the finished node in the document tree
   */
  protected void onElement(String namespaceURI, Node node) { }

  /**
   * Appends the text of a resource to the text pending for the writer.
   * @param url the URL to read
   * @param encoding encoding of the resource.
   */
  public void appendResource(URL url, String encoding) {
    String result = ResourceLoader.loadText(url, encoding);
    if (result != null) {
      if (pendingText == null)
        pendingText = new StringBuffer(result);
      else
        pendingText.append(result);
    }
  }

  /**
   * Sets the <code>HtmlPanel</code> this request/document uses.
   */
  public void setHandler(HtmlPanel handler) {
    this.handler = handler;
  }

  /**
   * Gets the HtmlPanel of this request
   */
  public HtmlPanel getHandler() {
    return handler;
  }

  /**
   * The coordinates x and y are not used. The result is href followed by '|' and the target, if
   * one is set; a disabled link returns null at once and stops the search.
   */
  public String getLinkTarget(Node node, int x, int y) {
    while(node != null) {
      // Reference comparisons are used here as well; the namespace is inherited from the nearest
      // ancestor that has one set.
      if (node.getName() == "a" &&
          findNamespace(node) == XmlNamespace.HTML.getUri()) {
        String dis = node.getAttribute("disabled");
        if (dis != null && dis.equals("true"))
          return null;
        String href = node.getAttribute("href");
        if (href != null) {
          String target = node.getAttribute("target");
          return (target != null) ? href + '|' + target : href + '|';
        }
      } else {
        // else it may be a link to an image or some other object
        String href = node.getAttributeInNamespace(XmlNamespace.XLINK.getUri(),
                                                   "href");
        if (href != null)
          return href + '|';
      }
      // Walks up toward the root, so a link on any ancestor applies to nested content.
      node = node.getParent();
    }
    return null;
  }

  private String findNamespace(Node node) {
    Node el = node;
    while (el != null) {
      if (el.getNamespace() != null)
        return el.getNamespace();
      el = el.getParent();
    }
    return null;
  }

  /**
   * Creates a new PageContext holding the document of <tt>source</tt>.
   * @param source PageContext to be copied.
   */
  public static PageContext copy(PageContext source) throws CloneNotSupportedException
  {
    // Only the document tree is shared; properties, mime type, handler and pending text are not
    // carried over, and a new reader is built.
    PageContext dest = new PageContext();

    // The source document's root is the same object, so its document link now points at the new
    // context.
    dest.setDocument( source.getDocument() );

    return dest;
  }
}
