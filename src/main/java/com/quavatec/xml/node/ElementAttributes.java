package com.quavatec.xml.node;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attribute list of an element, looked up by name.
 */
public class ElementAttributes extends AttributesImpl
{
  public ElementAttributes() {
  }

  /**
   * Sets the value of an attribute, adding it when absent.
   * @param name attribute name
   * @param value attribute value
   */
  public void put(String name, String value) {
    // Looked up by qualified name; a new attribute gets no namespace URI and type CDATA.
    int i = getIndex(name);
    if (i < 0)
      addAttribute("", name, name, "CDATA", value);
    else
      setValue(i, value);
  }

  /**
   * Removes an attribute, if present.
   * @param name attribute name
   */
  public void remove(String name) {
    int i = getIndex(name);
    // removeAttribute shifts later attributes down, so indices taken earlier go stale.
    if (i >= 0)
      removeAttribute(i);
  }

  /**
   * Adds the attributes of <tt>attrs</tt> that this list does not hold yet;
   * the values already here are kept. A <code>null</code> list adds nothing.
   */
  public void addAll(ElementAttributes attrs) {
    if (attrs == null) return;
    int len = attrs.getLength();
    for (int i = 0; i < len; i++) {
      // Matched by qualified name; a name twice in attrs is added once, with its first value.
      if (getIndex(attrs.getQName(i)) < 0)
        addAttribute(attrs.getURI(i), attrs.getLocalName(i), attrs.getQName(i),
                     attrs.getType(i), attrs.getValue(i));
    }
  }
}
