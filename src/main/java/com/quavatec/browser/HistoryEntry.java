package com.quavatec.browser;

import java.net.URL;

/**
 * One visited page in a HistoryModel: how it was requested, where it was shown and
 * the title it had.
 */
public class HistoryEntry {

  private URL url;
  private String postContent;
  private int method;
  private String target;
  private String fragment;
  private String title;

  /**
   * The title is not given here; it stays null until setTitle is called.
   */
  public HistoryEntry(URL url, String postContent, int method, String target, String fragment) {
    this.url = url;
    this.postContent = postContent;
    this.method = method;
    this.target = target;
    this.fragment = fragment;
  }

  public URL getURL() {
    return url;
  }

  public String getPostContent() {
    return postContent;
  }

  public int getMethod() {
    return method;
  }

  /**
   * @return the frame the page was loaded into.
   */
  public String getTarget() {
    return target;
  }

  /**
   * @return the anchor name to scroll to, or null.
   */
  public String getFragment() {
    return fragment;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The title is the only field that changes after construction.
   */
  public void setTitle(String title) {
    this.title = title;
  }
}
