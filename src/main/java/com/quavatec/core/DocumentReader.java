package com.quavatec.core;

import com.quavatec.context.DocumentContext;
import com.quavatec.xml.node.Node;

/**
 * The style resolver of one document: applies the rules of the outputs
 * registered in its context to nodes.
 */
public class DocumentReader
{
  String namespaceURI;
  DocumentContext context = new DocumentContext();

  public DocumentReader(String namespaceURI) {
    this.namespaceURI = namespaceURI;
  }

  public DocumentContext getContext() {
    return context;
  }

  /**
   * Sets the namespace; the registered outputs are kept.
   */
  public void reset(String namespaceURI) {
    // The outputs of the previous document stay registered and still apply.
    this.namespaceURI = namespaceURI;
  }

  /**
   * Copies into the node's style the declarations of every rule whose
   * selector matches the node, in the order of the outputs and of their
   * rules, later rules winning. Inline rules (a selector of one node) come
   * after all others, so they win whatever output holds them.
   * @param node node to style; a node without style is left alone.
   */
  public void applyStyles(Node node) {
    Style style = node.getStyle();
    // A node without a style receives no rules.
    if (style == null) return;

    // the state of a link, for a:link and a:visited rules
    String linkState = null;
    // == works because node names are interned and string literals are interned too.
    if (node.getName() == "a" && node.getAttribute("href") != null)
      linkState = "true".equals(node.getAttribute("visited")) ? "visited" : "link";

    // Pass 0 applies sheet rules and pass 1 applies inline rules. An inline color:blue thus beats
    // a sheet color:red, whatever the output order.
    for (int pass = 0; pass < 2; pass++) {
      int n = context.size();
      for (int k = 0; k < n; k++) {
        DocumentOutput out = context.get(k);
        for (int i = 0; i < out.count; i++) {
          Selector sel = out.selectors[i];
          // A :link or :visited selector matches only when linkState equals its pseudo-class.
          if ((sel.node != null) == (pass == 1) && sel.matches(node, linkState))
            style.addAll(out.declarations[i]);
        }
      }
    }
  }

  /**
   * Applies the rules with the pseudo-class <tt>linkState</tt> that match
   * <tt>anchor</tt> onto <tt>style</tt>.
   * @param style style to change in place; a new Style when <code>null</code>
   * @param anchor the link node
   * @param linkState "link" or "visited"
   * @return the style, or <code>null</code> when no rule applies.
   */
  public Style applyLinkStyle(Style style, Node anchor, String linkState) {
    boolean applied = false;
    int n = context.size();
    for (int k = 0; k < n; k++) {
      DocumentOutput out = context.get(k);
      for (int i = 0; i < out.count; i++) {
        Selector sel = out.selectors[i];
        // Only pseudo-class rules count here; inline selectors have no pseudo-class.
        if (sel.pseudo != null && sel.matches(anchor, linkState)) {
          if (style == null) style = new Style();
          style.addAll(out.declarations[i]);
          applied = true;
        }
      }
    }
    // With no match the result is null, even when the caller passed in a style.
    return applied ? style : null;
  }
}
