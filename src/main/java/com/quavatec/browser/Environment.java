package com.quavatec.browser;

import java.util.Hashtable;

/**
 * The browser's settings, read from Java system properties (for example -Dcache=no),
 * and the set of visited links shared by every browser.
 */
public class Environment {

  /**
   * The Hashtable is static and synchronized, shared by every browser. URLs are only ever added to
   * it, never removed.
   */
  private static Hashtable visitedLinks = new Hashtable();

  /**
   * @return the setting of that name, or null when it is not set.
   */
  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  /**
   * Marks a URL as visited; HistoryModel calls it for each URL it takes.
   */
  public static void addVisitedLink(String url) {
    // A Hashtable rejects a null key, so url must not be null.
    visitedLinks.put(url, Boolean.TRUE);
  }

  /**
   * @return true when the URL has been visited.
   */
  public static boolean isVisitedLink(String url) {
    return visitedLinks.containsKey(url);
  }
}
