package com.quavatec.core;

/**
 * A list of CSS rules, each a selector with its declarations, in source
 * order. It registers itself with the reader's context when made.
 */
public class DocumentOutput
{
  Selector[] selectors = new Selector[8];
  Style[] declarations = new Style[8];
  int count;

  /**
   * An output is registered while still empty, and its rules apply from whenever they are added.
   */
  public DocumentOutput(DocumentReader reader) {
    reader.getContext().add(this);
  }

  void addRule(Selector selector, Style decl) {
    // The arrays double when full, 8 to 16 to 32. They grow together because index i of both
    // arrays is one rule.
    if (count == selectors.length) {
      Selector[] s = new Selector[count << 1];
      Style[] d = new Style[count << 1];
      System.arraycopy(selectors, 0, s, 0, count);
      System.arraycopy(declarations, 0, d, 0, count);
      selectors = s;
      declarations = d;
    }
    selectors[count] = selector;
    declarations[count++] = decl;
  }
}
