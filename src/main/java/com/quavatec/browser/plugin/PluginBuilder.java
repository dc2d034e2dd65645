package com.quavatec.browser.plugin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This final class preserves associations between mime types and internal/external plugins.
 */
public final class PluginBuilder {

  // Holds all our mime type references
  private static Hashtable mimeRegistry = new Hashtable(32);
  /**
   * Maps suffixes to plugin classes, used when a server sends no usable mime type.
   */
  private static Hashtable suffixRegistry = new Hashtable(32);

  // suffixes whose plugins have no loader; no further instances are created for them
  private static Vector noLoaderSuffixes = new Vector(16, 8);

  /**
   * An internal plugin is registered by loading the plugin class whose fully specified name is
   * given as last variable. An association with the mime type is always made, an association
   * with a suffix only if a suffix is given. The suffix is only known for backward compatibility
   * with HTTP1.0 - servers (or servers badly configured). Nothing is registered if the mime type
   * or the class name is null, or if the class cannot be loaded.
   *
   * @param mimeType the mime type
   * @param suffix an eventual file suffix
   * @param className the name of the plugin class to instantiate when needed.
   */
  public static void registerPlugin(String mimeType, String suffix, String className) {

    if ((mimeType == null) || (className == null)) {
      return;
    }


    Class c;
    try {
      c = Class.forName(className);
      // Registering a mime type or suffix again replaces the class stored for it before.
      mimeRegistry.put(mimeType, c);
      if (suffix != null) {
        suffixRegistry.put(suffix, c);
      }
    } catch (Exception e) {
    }
  }


  /**
   * A simple query of the plugin collections for the best suiting plugin regarding the given file suffix
   *
   * @param suffix the dataSource's file suffix
   *
   * @return referenced by suffix plugin resource or null
   *
   */
  public static BrowserPlugin getInstanceBySuffix(String suffix) {

    BrowserPlugin p = null;
    // After one plugin for a suffix reports no loader, every later lookup for that suffix returns
    // null.
    if (!noLoaderSuffixes.contains(suffix)) {
      Class c = (Class) suffixRegistry.get(suffix);
      if (c != null) {
        try {
          // Needs a public no-argument constructor; a failure here, or a class that is not a
          // BrowserPlugin, is swallowed and null is returned.
          p = (BrowserPlugin) c.newInstance();
          if (!p.hasLoader()) {
            noLoaderSuffixes.addElement(suffix);
          }
        } catch (Exception e) {
        }
      }
    }

    return p;
  }


  /**
   * A simple query of the plugin collections for the best suiting plugin regarding the given mime type
   *
   * @param mimeType the dataSource's mime type
   *
   * @return referenced by mime type plugin resource or null
   *
   */
  public static BrowserPlugin getInstanceByMimeType(String mimeType) {
    BrowserPlugin p = null;
    // A null mimeType makes Hashtable.get throw NullPointerException; it is not caught here.
    Class c = (Class) mimeRegistry.get(mimeType);

    if (c != null) {
      try {
        p = (BrowserPlugin) c.newInstance();
      } catch (Exception e) {
      }
    }

    return p;
  }

}
