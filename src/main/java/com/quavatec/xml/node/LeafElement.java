package com.quavatec.xml.node;

import com.quavatec.core.Style;
import com.quavatec.xml.XmlNamespace;

import java.util.Vector;

/**
 * Tree element that holds no child nodes.
 */
public class LeafElement extends Node
{
  ElementAttributes attributes;
  Style style;
  /**
   * XML namespace URI of this element. This value may be
   * <code>null</code>.
   */
  String namespace;

  /**
   * Constructor, for <code>LeafElement</code>s with no namespace.
   * @param name element name. No namespace, so this is also the
   * <i>qualified name</i> (<i>qName</i>)
   * @param attributes element attributes
   */

  public LeafElement(String name, ElementAttributes attributes) {
    // Interned so that names can be compared with == elsewhere, as PageContext does with "svg" and
    // "a"; name must not be null.
    this.name = name.intern();
    this.attributes = attributes;
  }

  /**
   * Unlike Element, there are no children to release, only this node's own references.
   */
  public void release() {
    this.attributes = null;
    this.style = null;
    parent = null;
  }

  /**
   * Get the value of an attribute. This may be <code>null</code> if
   * the attribute is not defined.
   * @param key the name of the attribute
   * @return attribute value
   */
  public String getAttribute(String key) {
    return attributes == null ? null : attributes.getValue(key);
  }

  /**
   * Get an attribute value, qualified by namespace.
   * @param namespace XML/Xlink/etc namespace
   * @param attrib attribute name
   * @return attribute value
   */
  public String getAttributeInNamespace(String namespace, String attrib) {
    if (attributes == null) return null;
    // This is a reference comparison, so only the same String instance as the HTML uri takes the
    // non-namespaced lookup.
    return (namespace == XmlNamespace.HTML.uri) ?
      attributes.getValue(attrib) :
      attributes.getValue(namespace, attrib);
  }

  public ElementAttributes getAttributes() {
    return attributes;
  }

  /**
   * Set the value of an attribute
   * @param attrib attribute name
   * @param value attribute value
   */
  public void setAttribute(String attrib, String value) {
    if (attributes == null) attributes = new ElementAttributes();
    attributes.put(attrib, value);
  }

  /**
   * Remove an attribute
   * @param attrib attribute name
   */
  public void removeAttribute(String attrib) {
    if (attributes != null) attributes.remove(attrib);
  }

  public Style peekStyle() {
    return style;
  }

  /**
   * Gets this element's style, creating it if needed.
   * @return Style for this element.
   */
  public Style getStyle() {
    if (style == null) style = new Style();
    return style;
  }

  public void setStyle(Style style) {
    this.style = style;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getNamespace() {
    return namespace;
  }

  /**
   * Returns this element if it has an attribute matching the key, value
   * pair given.
   * @param key attribute name to look for
   * @param val attribute value to look for
   * @return this element with matching <code>key</code> and
   * <code>value</code> attribute values, or <code>null</code>.
   */
  Node findElement(String key, String val) {
    if (attributes != null) {
      // val must be non-null, since it is dereferenced first; a missing attribute gives no match.
      if (val.equals( attributes.getValue(key) )) {
        return this;
      }
    }
    return null;
  }

  /**
   * Matches on the "name" attribute against the given name, so name must be non-null; an element
   * without attributes is never added.
   */
  public void collectElements(Vector vec, String name) {
    if (attributes != null) {
      if (name.equals( attributes.getValue("name") )) {
        vec.addElement(this);
      }
    }
  }

  /**
   * Writes only the start tag with no closing tag, because a leaf holds no children; attribute
   * values are not escaped.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("<");
    sb.append(name);
    if (attributes != null) {
      int len = attributes.getLength();
      for (int i = 0; i < len; i++) {
        sb.append(' ');
        sb.append(attributes.getLocalName(i));
        sb.append("=\"");
        sb.append(attributes.getValue(i));
        sb.append('"');
      }
    }
    sb.append('>');
    return sb.toString();
  }
}
