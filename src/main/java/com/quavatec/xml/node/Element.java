package com.quavatec.xml.node;

import com.quavatec.core.Style;
import com.quavatec.xml.XmlNamespace;

import java.util.Vector;

public class Element extends Node
{
  ElementAttributes attributes;
  Style style;
  Node[] children;

  /**
   * Stores this element's containing document. Elements don't always
   * have a document set, so {@link #getDocument} asks the parent
   * when none is set here.
   */
  PageContext document;

  /**
   * XML namespace URI of this element. This value may be
   * <code>null</code>.
   */
  String namespace;

  /**
   * Number of children stored in the <tt>children</tt> array.
   */
  int childCount;

  /**
   * Constructor, for <code>Element</code>s with no namespace.
   * @param name element name. No namespace, so this is also the
   * <i>qualified name</i> (<i>qName</i>)
   * @param attributes element attributes
   */

  public Element(String name, ElementAttributes attributes) {
    this.name = name.intern();
    this.attributes = attributes;
  }

  public void release() {
    for (int i = 0; i < childCount; i++) {
      children[i].release();
    }
    this.children = null;
    this.childCount = 0;

    this.attributes = null;
    this.document = null;
    this.style = null;
    parent = null;
  }

  public void addChild(Node child) {
    // Starts with room for two children and doubles when full, so for example 2 grows to 4 and 4
    // grows to 8, copying only the first childCount slots.
    if (children == null) children = new Node[2];
    if (childCount >= children.length) {
      Node[] newChildren = new Node[childCount << 1];
      System.arraycopy(children, 0, newChildren, 0, childCount);
      children = newChildren;
    }
    // This does not set child.parent; insertChild and insertChildrenFrom do, so callers of
    // addChild set the parent link themselves.
    children[childCount++] = child;
  }

  /**
   * Returns the backing array itself, which may be longer than childCount and padded with nulls,
   * or null before any child is added.
   */
  public Node[] getChildren() {
    return children;
  }

  public int getChildCount() {
    return childCount;
  }

  public Node getChild(int i) {
    if (i < 0 || i >= childCount)
      return null;

    return children[i];
  }

  public int indexOfChild(Node child) {
    for (int i = 0; i < childCount; i++) {
      if (child == children[i]) return i;
    }
    return -1;
  }

  public boolean isEmptyElement() {
    return false;
  }

  public void setChild(Node child, int i) {
    children[i] = child;
  }

  /**
   * Removes a child node from this element
   * @param index index of the node to remove in this element
   */
  public void removeChild(int index) {
    // With no bounds check here, index must lie within 0 and childCount-1 and at least one child
    // must exist.
    childCount--;
    if (children.length > (index+1))
      System.arraycopy(children, index+1, children, index, childCount-index);
    // Clears the freed tail slot so the removed node is not kept reachable by the array.
    children[childCount] = null;
  }

  public void removeLastChild() {
    childCount--;
    children[childCount] = null;
  }

  /**
   * An atIndex past childCount is clamped only when the array has room; in the other branches it
   * must lie within 0 and childCount.
   */
  public void insertChild(int atIndex, Node insertNode) {
    if (children == null) {
      // A fresh two-slot array is empty, so atIndex must be 0 here.
      children = new Node[2];
    } else if (childCount + 1 > children.length) {
      // Growth copies the old children around a gap at atIndex in one pass, for example 4 children
      // become an 8-slot array with slot atIndex left free.
      Node[] newChildren = new Node[childCount << 1];
      System.arraycopy(children, 0, newChildren, 0, atIndex);
      System.arraycopy(children, atIndex, newChildren, atIndex+1, childCount-atIndex);
      children = newChildren;
    } else {
      // Appending past the end is clamped to childCount so no gap of nulls appears between
      // children.
      if (atIndex >= childCount) {
        atIndex = childCount;
      } else {
        System.arraycopy(children, atIndex, children, atIndex+1, childCount-atIndex);
        children[atIndex] = insertNode;
      }
    }

    childCount++;
    children[atIndex] = insertNode;
    insertNode.parent = this;
  }

  public void insertChildren(int atIndex, Node[] insertNodes) {
    insertChildrenFrom(atIndex, 0, insertNodes);
  }

  public void insertChildrenFrom(int atIndex, int fromOffset, Node[] insertNodes) {
    // without children yet, the nodes go into a fresh empty array as below
    if (children == null)
      children = new Node[2];

    // The nodes from fromOffset on are inserted. Worked example with atIndex 1, fromOffset 1, 4
    // given nodes and 4 children: len is 3, start is 1, copyLen is 3 and end is 4, so children 1
    // to 3 move to slots 4 to 6.
    int len = (insertNodes.length - fromOffset);
    int start = atIndex;
    int copyLen = (childCount - start);
    int end = (start + len);

    // Uses >= rather than >, so growth also happens when the result would exactly fill the array.
    if (childCount + len >= children.length) {
      Node[] newChildren = new Node[Math.max(children.length << 1, childCount + len)];

      System.arraycopy(children, 0, newChildren, 0, atIndex);
      System.arraycopy(insertNodes, fromOffset, newChildren, atIndex, len);
      System.arraycopy(children, start, newChildren, end, copyLen);
      children = newChildren;
    } else {
      System.arraycopy(children, start, children, end, copyLen);
      System.arraycopy(insertNodes, fromOffset, children, atIndex, len);
    }

    for (int i = fromOffset; i < insertNodes.length; i++) {
      insertNodes[i].parent = this;
    }
    childCount += len;
  }

  public void setDocument(PageContext doc) {
    this.document = doc;
  }

  /**
   * Gets the PageContext object containing this element. If this
   * element has no document set, <code>getDocument</code> asks the
   * element's parent and caches the result, which may still be
   * <code>null</code>.
   * @return document containing this element.
   */
  public PageContext getDocument() {
    if(document == null) {
      if (parent != null) {
        // Caches the parent's answer, so a later change to the parent's document is not seen here
        // once this is non-null.
        document = parent.getDocument();
      }
    }
    return document;
  }

  public boolean isElement() {
    return true;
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
    // Compares by reference, so the HTML branch is taken only when the caller passes that same
    // String instance.
    return (namespace == XmlNamespace.HTML.uri) ?
      attributes.getValue(attrib) :
      attributes.getValue(namespace, attrib);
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

  public ElementAttributes getAttributes() {
    return attributes;
  }

  public void setAttributes(ElementAttributes attributes) {
    this.attributes = attributes;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getNamespace() {
    return namespace;
  }

  /**
   * Gets this element's style, creating it if needed.
   * @return Style for this element.
   */
  public Style getStyle() {
    if (style == null)
      style = new Style();
    return style;
  }

  public Style peekStyle() {
    return style;
  }

  public void setStyle(Style style) {
    this.style = style;
  }

  /**
   * Find the first Node with an attribute matching the key, value
   * pair given.
   * @param key attribute name to look for
   * @param val attribute value to look for
   * @return Node with matching <code>key</code> and
   * <code>value</code> attribute values, or <code>null</code>.
   */
  Node findElement(String key, String val) {
    if (attributes != null) {
      // val.equals is called first, so val must not be null, while a missing attribute value just
      // fails to match.
      if (val.equals( attributes.getValue(key) )) {
        return this;
      }
    }

    int len = getChildCount();
    Node node = null;
    // Stops at the first match, searching depth first in child order, after checking this element
    // itself.
    for (int i = 0; (i < len && node == null); i++) {
      node = getChild(i).findElement(key, val);
    }
    return node;
  }

  public void collectElements(Vector vec, String name) {
    super.collectElements(vec, name);

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      Node node = getChild(i);
      node.collectElements(vec, name);
    }
  }

  public String toString() {
    // Attributes are written by local name only, and values are not escaped.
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
    for (int i = 0; i < childCount; i++) {
      sb.append(children[i].toString());
    }
    sb.append("</");
    sb.append(name);
    sb.append(">\n");
    return sb.toString();
  }
}
