package com.quavatec.xml.node;

import com.quavatec.core.Selector;
import com.quavatec.core.Style;

import java.util.Vector;

/**
 * Base of the document tree nodes. A node of this base holds no children,
 * attributes, style or namespace; Element, LeafElement and CharData add
 * what they hold.
 */
public abstract class Node
{
  /**
   * Node name, interned so that names can be compared with ==.
   */
  String name;

  /**
   * Parent element, or <code>null</code> for a root or a detached node.
   */
  Element parent;

  public String getName() {
    return name;
  }

  public Element getParent() {
    return parent;
  }

  public void setParent(Element parent) {
    this.parent = parent;
  }

  public int getChildCount() {
    // No children in this base; getChild gives null for any index.
    return 0;
  }

  public Node getChild(int i) {
    return null;
  }

  /**
   * Appends a child, making this node its parent. Only an Element holds
   * children; other nodes ignore the call.
   * @param child node to append
   */
  public void appendChild(Node child) {
    // On any other node the child's parent is left as it was.
    if (this instanceof Element) {
      ((Element) this).addChild(child);
      child.parent = (Element) this;
    }
  }

  public String getAttribute(String name) {
    return null;
  }

  public String getAttributeInNamespace(String namespace, String name) {
    return null;
  }

  public void setAttribute(String name, String value) {
  }

  public Style getStyle() {
    return null;
  }

  public void setStyle(Style style) {
  }

  public String getNamespace() {
    return null;
  }

  /**
   * Gets a CSS selector that matches this node alone, under which the
   * declarations of its inline style go.
   */
  public Selector getSelector() {
    // A new Selector on each call.
    return new Selector(this);
  }

  /**
   * Drops the links this node holds.
   */
  public void release() {
    // This base holds no link but the parent.
    parent = null;
  }

  /**
   * Finds the first node with an attribute matching the key, value pair
   * given; a node without attributes has none.
   */
  Node findElement(String key, String val) {
    // Always null here, since this base holds no attributes.
    return null;
  }

  /**
   * Adds this node to <tt>vec</tt> when its "name" attribute equals
   * <tt>name</tt>.
   * @param vec collected nodes
   * @param name value of the "name" attribute to look for
   */
  public void collectElements(Vector vec, String name) {
    // name must not be null; getAttribute gives null in this base, so such a node is never
    // collected.
    if (name.equals( getAttribute("name") )) {
      vec.addElement(this);
    }
  }
}
