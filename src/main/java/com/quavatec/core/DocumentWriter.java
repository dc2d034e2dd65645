package com.quavatec.core;

import java.util.StringTokenizer;

/**
 * CSS parser: reads rule sets into a DocumentOutput. Comments and @-rules
 * are skipped, and so is a selector beyond the simple ones Selector knows.
 */
public class DocumentWriter
{
  protected DocumentOutput output;
  protected boolean html;

  /**
   * @param output rule list to fill
   * @param html whether element names in selectors are lower-cased
   */
  public DocumentWriter(DocumentOutput output, boolean html) {
    this.output = output;
    this.html = html;
  }

  /**
   * Reads the rule sets <tt>sel, sel { prop: value; ... }</tt> of a style
   * sheet into the output.
   * @param css style sheet text
   */
  public void parse(String css) {
    // Comments are stripped first, so braces or ';' inside them cannot end a rule.
    css = stripComments(css);
    int len = css.length();
    int i = 0;
    while (i < len) {
      char c = css.charAt(i);
      // A stray '}' left from a skipped or broken rule is passed over.
      if (Character.isWhitespace(c) || c == '}') {
        i++;
      } else if (css.startsWith("<!--", i)) {
        i += 4;
      } else if (css.startsWith("-->", i)) {
        i += 3;
      } else if (c == '@') {
        // an @-rule ends at its ';' or after its block
        int semi = css.indexOf(';', i);
        int open = css.indexOf('{', i);
        // "@import x;" ends at its ';'. "@media print { a { } }" has '{' before any ';', so its
        // whole nested block is skipped.
        if (open < 0 || (semi >= 0 && semi < open)) {
          i = (semi < 0) ? len : semi + 1;
        } else {
          i = skipBlock(css, open);
        }
      } else {
        int open = css.indexOf('{', i);
        // Trailing text with no '{' is dropped.
        if (open < 0) break;
        // An ordinary rule ends at the first '}' and does not nest. A missing '}' takes the rest
        // of the text.
        int close = css.indexOf('}', open);
        if (close < 0) close = len;
        addRules(css.substring(i, open), css.substring(open + 1, close));
        i = close + 1;
      }
    }
  }

  /**
   * Adds one rule per selector of the group <tt>selectors</tt>, all with
   * the declarations of <tt>block</tt>.
   */
  void addRules(String selectors, String block) {
    // One Style object is shared by every rule of the group.
    Style decl = parseDeclarations(block);
    StringTokenizer st = new StringTokenizer(selectors, ",");
    while (st.hasMoreTokens()) {
      // A selector that fails to parse is dropped; the others of the group are kept.
      Selector sel = Selector.parse(st.nextToken().trim(), html);
      if (sel != null)
        addRule(sel, decl);
    }
  }

  /**
   * Parses declarations <tt>prop: value; ...</tt>; property names are
   * lower-cased.
   */
  protected Style parseDeclarations(String block) {
    Style decl = new Style();
    StringTokenizer st = new StringTokenizer(block, ";");
    while (st.hasMoreTokens()) {
      String d = st.nextToken();
      int colon = d.indexOf(':');
      // A piece with no colon, or with the colon first, is skipped. Values keep their case.
      if (colon <= 0) continue;
      String prop = d.substring(0, colon).trim().toLowerCase();
      String value = d.substring(colon + 1).trim();
      if (prop.length() > 0 && value.length() > 0)
        decl.setProperty(prop, value);
    }
    return decl;
  }

  protected void addRule(Selector selector, Style decl) {
    output.addRule(selector, decl);
  }

  private static String stripComments(String css) {
    int start = css.indexOf("/*");
    if (start < 0) return css;
    StringBuffer sb = new StringBuffer(css.length());
    int i = 0;
    while (start >= 0) {
      sb.append(css, i, start);
      int end = css.indexOf("*/", start + 2);
      if (end < 0) return sb.toString();
      i = end + 2;
      start = css.indexOf("/*", i);
    }
    sb.append(css, i, css.length());
    return sb.toString();
  }

  /**
   * Returns the index after the block opened at <tt>open</tt>, nested
   * blocks included.
   */
  private static int skipBlock(String css, int open) {
    int depth = 0;
    int len = css.length();
    // The scan starts on the opening '{', so depth is 1 at once. An unbalanced block runs to the
    // end of the text.
    for (int i = open; i < len; i++) {
      char c = css.charAt(i);
      if (c == '{') depth++;
      else if (c == '}' && --depth == 0) return i + 1;
    }
    return len;
  }
}
