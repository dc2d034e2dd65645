package com.quavatec.css;

import com.quavatec.core.DocumentOutput;
import com.quavatec.core.DocumentWriter;

/**
 * CSS parser of HTML documents; it also reads the declarations of
 * style="..." attributes.
 */
public class CssParser extends DocumentWriter
{
  public CssParser(DocumentOutput output, boolean html) {
    super(output, html);
  }

  /**
   * Adds the declarations of a style attribute as a rule for the current
   * selector of the output, a StyleSheet.
   * @param declarations the attribute value
   */
  public void parseInline(String declarations) {
    // The output must be a StyleSheet, or this throws ClassCastException. Its selector should be
    // set first, since every inline rule takes the current selector.
    addRule(((StyleSheet) output).selector, parseDeclarations(declarations));
  }
}
