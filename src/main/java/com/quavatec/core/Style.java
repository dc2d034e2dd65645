package com.quavatec.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CSS declarations of one element or one rule: property name to value.
 */
public class Style
{
  /**
   * A LinkedHashMap keeps first-insertion order; replacing a value keeps its position.
   */
  LinkedHashMap props = new LinkedHashMap();

  public Style() {
  }

  /**
   * Gets the value of a property, or <code>null</code> when it is not set.
   * @param name property name, such as "color"
   */
  public String getProperty(String name) {
    return (String) props.get(name);
  }

  public void setProperty(String name, String value) {
    props.put(name, value);
  }

  /**
   * Copies every declaration of <tt>other</tt> into this style, replacing
   * the values already set for the same properties.
   */
  void addAll(Style other) {
    // Values from other win, and other is left unchanged.
    Iterator it = other.props.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      props.put(e.getKey(), e.getValue());
    }
  }
}
