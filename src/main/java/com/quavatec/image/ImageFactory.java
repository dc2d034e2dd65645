package com.quavatec.image;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Loads the images shown in pages and keeps them by URL until flush(), which the page
 * loader calls on each main page load. One factory is shared by every browser.
 */
public class ImageFactory {

  private static ImageFactory instance = new ImageFactory();

  // URL string to image; a URL that could not be read maps to null so it is not read again.
  private HashMap<String, Image> images = new HashMap<String, Image>();

  public static ImageFactory getInstance() {
    return instance;
  }

  /**
   * @return the image at url, fully loaded, or null when it cannot be read.
   */
  public synchronized Image getImage(URL url) {
    // Keyed by string, since URL.equals and hashCode may resolve host names.
    String key = url.toString();
    // containsKey, not get, so a cached null keeps a failed URL from being read again until flush.
    if (images.containsKey(key)) {
      return images.get(key);
    }
    Image image = null;
    try {
      // ImageIO.read also returns null for a format no reader knows; that null is cached too.
      image = ImageIO.read(url);
    } catch (Exception e) {
    }
    images.put(key, image);
    return image;
  }

  /**
   * Drops every image held.
   */
  public synchronized void flush() {
    images.clear();
  }
}
