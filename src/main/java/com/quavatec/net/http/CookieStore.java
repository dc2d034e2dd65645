package com.quavatec.net.http;

import java.net.CookieManager;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies kept for the browser, read back per URL.
 */
public class CookieStore {

  private CookieManager manager;

  CookieStore(CookieManager manager) {
    this.manager = manager;
  }

  /**
   * @param url the URL a request would go to.
   * @return the cookies sent with such a request, as "name=value; name2=value2", or null for
   * a null URL or when there are none.
   */
  public String getCookies(URL url) {
    if (url == null) {
      return null;
    }
    // A URL that is no valid URI, or a failure in the manager, yields null.
    try {
      // The empty map stands for the request headers; the manager answers with a "Cookie" entry.
      Map<String, List<String>> headers = manager.get(url.toURI(), new HashMap<String, List<String>>());
      List<String> cookies = headers.get("Cookie");
      if (cookies == null || cookies.isEmpty()) {
        return null;
      }
      // Joined as one header: "a=1" and "b=2" give "a=1; b=2".
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < cookies.size(); i++) {
        if (i > 0) {
          sb.append("; ");
        }
        sb.append(cookies.get(i));
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
