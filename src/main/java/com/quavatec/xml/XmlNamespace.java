package com.quavatec.xml;

/**
 * The XML namespaces the document model knows. Each uri is one constant String, so callers may
 * compare a namespace with ==.
 */
public final class XmlNamespace
{
  public static final XmlNamespace HTML = new XmlNamespace("http://www.w3.org/1999/xhtml");
  public static final XmlNamespace XML = new XmlNamespace("http://www.w3.org/XML/1998/namespace");
  public static final XmlNamespace XLINK = new XmlNamespace("http://www.w3.org/1999/xlink");

  /**
   * Literals are interned, so uri also compares with == against the same literal text.
   */
  public final String uri;

  /**
   * Private, so these three are the only instances and == between them is exact.
   */
  private XmlNamespace(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
