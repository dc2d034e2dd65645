package com.quavatec.css;

import com.quavatec.core.DocumentOutput;
import com.quavatec.core.DocumentReader;
import com.quavatec.core.Selector;

/**
 * A style sheet of a document. The sheet of inline styles also keeps the
 * selector under which the next inline declarations go.
 */
public class StyleSheet extends DocumentOutput
{
  /**
   * Changing this between parseInline calls lets one sheet hold inline rules for many nodes.
   */
  Selector selector;

  public StyleSheet(DocumentReader reader) {
    super(reader);
  }

  /**
   * @param reader reader to register with
   * @param selector selector for the first inline declarations, may be
   * <code>null</code> until {@link #setSelector} is called
   */
  public StyleSheet(DocumentReader reader, Selector selector) {
    super(reader);
    this.selector = selector;
  }

  /**
   * Sets the selector under which the next inline declarations go.
   */
  public void setSelector(Selector selector) {
    // Rules already added keep their earlier selector.
    this.selector = selector;
  }
}
