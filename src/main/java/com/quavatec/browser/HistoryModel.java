package com.quavatec.browser;

import java.net.URL;
import java.util.Vector;

/**
 * The back/forward history of a browser: at most capacity entries, oldest first, with
 * a current position. Every URL added is recorded as visited in Environment.
 */
public class HistoryModel {

  private int capacity;
  /**
   * The invariant is -1 <= current < entries.size(), with current == -1 only while entries is
   * empty.
   */
  private Vector entries = new Vector();
  // index of the current entry, -1 while empty
  private int current = -1;

  /**
   * @param capacity the number of entries kept; beyond it the oldest entry is dropped.
   */
  public HistoryModel(int capacity) {
    this.capacity = capacity;
  }

  /**
   * Adds an entry whose fragment is the URL's #ref.
   */
  public void addURL(URL url, String postContent, int method, String target) {
    // The fragment is null when the URL has no #ref.
    addURL(url, postContent, method, target, (url == null) ? null : url.getRef());
  }

  /**
   * Adds an entry after the current one and makes it current; the entries ahead of the
   * current one are dropped. A null URL (a program link opens no page) adds none.
   */
  public synchronized void addURL(URL url, String postContent, int method, String target, String fragment) {
    if (url == null) {
      return;
    }
    // This drops the forward entries. For A B C with current at A, adding D leaves A D, with
    // current at D.
    while (entries.size() > current + 1) {
      entries.removeElementAt(entries.size() - 1);
    }
    entries.addElement(new HistoryEntry(url, postContent, method, target, fragment));
    // Trimming comes after adding. With capacity 3 and entries A B C, adding D leaves B C D.
    if (entries.size() > capacity) {
      entries.removeElementAt(0);
    }
    current = entries.size() - 1;
    // The URL is marked visited even when a capacity below 1 drops the entry at once.
    Environment.addVisitedLink(url.toString());
  }

  /**
   * @return the current entry, or null while the history is empty.
   */
  public synchronized HistoryEntry getCurrentEntry() {
    return (current < 0) ? null : (HistoryEntry) entries.elementAt(current);
  }

  /**
   * @return true when there is no entry before the current one.
   */
  public synchronized boolean isBegin() {
    // This is also true when the history is empty or holds one entry.
    return current <= 0;
  }

  /**
   * @return true when there is no entry after the current one.
   */
  public synchronized boolean isEnd() {
    return current >= entries.size() - 1;
  }

  /**
   * Moves one entry back, unless at the beginning.
   *
   * @return the new current entry.
   */
  public synchronized HistoryEntry backward() {
    // At the beginning nothing moves, and the current entry is returned again; it is null while
    // the history is empty.
    if (current > 0) {
      current--;
    }
    return getCurrentEntry();
  }

  /**
   * Moves one entry forward, unless at the end.
   *
   * @return the new current entry.
   */
  public synchronized HistoryEntry forward() {
    if (current < entries.size() - 1) {
      current++;
    }
    return getCurrentEntry();
  }
}
