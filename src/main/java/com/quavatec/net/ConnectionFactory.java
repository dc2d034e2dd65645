package com.quavatec.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections for the browser: http URLs get the project's HttpURLConnection,
 * every other protocol the platform's own connection.
 */
public class ConnectionFactory {

  public static URLConnection open(URL url) throws IOException {
    // Only plain http; https, file and others take the platform connection.
    if (url.getProtocol().equals("http")) {
      return new com.quavatec.net.http.HttpURLConnection(url);
    }
    return url.openConnection();
  }
}
