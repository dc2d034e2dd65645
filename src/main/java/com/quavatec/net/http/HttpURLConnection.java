package com.quavatec.net.http;

import com.quavatec.browser.AuthListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.URL;

/**
 * The browser's http connection: it hands the work to the platform's own HTTP connection
 * for the same URL, which uses the browser's cookie store and authentication listener.
 */
public class HttpURLConnection extends java.net.HttpURLConnection {

  static {
    // The cookie store must be the platform's cookie handler before the first request.
    HttpMachine.getCookieStore();
  }

  /**
   * Does the real work; calls reach it only through the methods overridden below.
   */
  private java.net.HttpURLConnection connection;

  public HttpURLConnection(URL url) throws IOException {
    super(url);
    // super(url) opens nothing; the platform connection comes from the URL's own handler.
    connection = (java.net.HttpURLConnection) url.openConnection();
  }

  /**
   * Installs the listener asked for name and password when a server answers 401.
   */
  public static void setAuthListener(AuthListener listener) {
    // Process-wide, replacing any earlier authenticator; it applies to every connection, not only
    // this class.
    Authenticator.setDefault(listener);
  }

  public void connect() throws IOException {
    connection.connect();
    // Keeps the inherited connected flag in step with the delegate.
    connected = true;
  }

  public void disconnect() {
    connection.disconnect();
  }

  public boolean usingProxy() {
    return connection.usingProxy();
  }

  public void setRequestProperty(String key, String value) {
    connection.setRequestProperty(key, value);
  }

  public String getRequestProperty(String key) {
    return connection.getRequestProperty(key);
  }

  public void setDoOutput(boolean doOutput) {
    connection.setDoOutput(doOutput);
  }

  public boolean getDoOutput() {
    return connection.getDoOutput();
  }

  public OutputStream getOutputStream() throws IOException {
    return connection.getOutputStream();
  }

  public InputStream getInputStream() throws IOException {
    return connection.getInputStream();
  }

  public int getResponseCode() throws IOException {
    return connection.getResponseCode();
  }

  /**
   * Null when the header is absent.
   */
  public String getHeaderField(String name) {
    return connection.getHeaderField(name);
  }

  public String getContentType() {
    return connection.getContentType();
  }

  /**
   * -1 when the length is unknown.
   */
  public int getContentLength() {
    return connection.getContentLength();
  }

  /**
   * @return the URL the connection ends at, after any redirects.
   */
  public URL getURL() {
    return connection.getURL();
  }
}
