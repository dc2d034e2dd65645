package com.quavatec.net.http;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide HTTP state of the browser: the one cookie store, installed as the platform's
 * cookie handler so that every connection keeps the cookies servers set and sends them back.
 */
public class HttpMachine {

  private static CookieStore cookieStore;

  static {
    // Accept all cookies, including those of hosts such as localhost.
    CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    // Process-wide: replaces any cookie handler set before, for every connection the platform
    // makes.
    CookieHandler.setDefault(manager);
    cookieStore = new CookieStore(manager);
  }

  public static CookieStore getCookieStore() {
    return cookieStore;
  }
}
