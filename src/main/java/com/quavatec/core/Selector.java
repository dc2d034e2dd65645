package com.quavatec.core;

import com.quavatec.xml.node.Node;

import java.util.StringTokenizer;

/**
 * A simple CSS selector: element name (or any), id, classes and the
 * :link or :visited pseudo-class; or one node itself, for inline styles.
 */
public class Selector
{
  String name;
  String id;
  String[] classes;
  String pseudo;
  Node node;

  /**
   * Creates a selector that matches <tt>node</tt> alone.
   */
  public Selector(Node node) {
    // Name, id, classes and pseudo stay null, so only identity with the node can match.
    this.node = node;
  }

  Selector(String name, String id, String[] classes, String pseudo) {
    this.name = name;
    this.id = id;
    this.classes = classes;
    this.pseudo = pseudo;
  }

  /**
   * Parses one selector of a group: <tt>*</tt> or an element name, then
   * <tt>.class</tt> and <tt>#id</tt> parts, then <tt>:link</tt> or
   * <tt>:visited</tt>. Returns <code>null</code> for anything else.
   * @param text selector text, trimmed
   * @param html whether element names are lower-cased
   */
  static Selector parse(String text, boolean html) {
    int len = text.length();
    // For "div.note:link" the name is "div", then ".note" and ":link" are read.
    int i = identEnd(text, 0);
    String name = null;
    if (i > 0) {
      name = text.substring(0, i);
      if (html) name = name.toLowerCase();
    } else if (len > 0 && text.charAt(0) == '*') {
      i = 1;
    }

    String id = null;
    String pseudo = null;
    StringBuffer cls = null;
    while (i < len) {
      char c = text.charAt(i);
      int end = identEnd(text, i + 1);
      // A bare '.', '#' or ':', or anything after the pseudo-class, rejects the selector, so the
      // pseudo-class must come last.
      if (end == i + 1 || pseudo != null) return null;
      String part = text.substring(i + 1, end);
      if (c == '.') {
        if (cls == null) cls = new StringBuffer(part);
        else cls.append(' ').append(part);
      } else if (c == '#' && id == null) {
        id = part;
      } else if (c == ':') {
        pseudo = part.toLowerCase();
        if (!pseudo.equals("link") && !pseudo.equals("visited")) return null;
      } else {
        return null;
      }
      i = end;
    }
    // Only empty text leaves i at 0.
    if (i == 0) return null;
    return new Selector(name, id, (cls != null) ? split(cls.toString()) : null, pseudo);
  }

  private static int identEnd(String text, int i) {
    int len = text.length();
    while (i < len) {
      char c = text.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') break;
      i++;
    }
    return i;
  }

  private static String[] split(String s) {
    StringTokenizer st = new StringTokenizer(s);
    String[] parts = new String[st.countTokens()];
    for (int i = 0; i < parts.length; i++)
      parts[i] = st.nextToken();
    return parts;
  }

  /**
   * Tells whether this selector matches <tt>n</tt>.
   * @param n node to test
   * @param linkState "link" or "visited" when <tt>n</tt> is such a link,
   * else <code>null</code>; a pseudo-class selector matches only that state.
   */
  boolean matches(Node n, String linkState) {
    // An inline selector matches its own node and nothing else.
    if (node != null) return node == n;
    if (pseudo != null && !pseudo.equals(linkState)) return false;
    // The name is compared exactly. In html mode it is lower case, so node names must be lower
    // case too.
    if (name != null && !name.equals(n.getName())) return false;
    if (id != null && !id.equals(n.getAttribute("id"))) return false;
    if (classes != null) {
      String attr = n.getAttribute("class");
      if (attr == null) return false;
      // Every listed class must be present, in any order: ".a.b" matches class="b x a".
      String[] have = split(attr);
      for (int i = 0; i < classes.length; i++) {
        int j = 0;
        while (j < have.length && !have[j].equals(classes[i])) j++;
        if (j == have.length) return false;
      }
    }
    return true;
  }
}
