package com.quavatec.browser.plugin;

import com.quavatec.xml.gui.HtmlPanel;
import com.quavatec.xml.gui.event.BrowserMessageEvent;
import com.quavatec.xml.gui.event.DocEvent;

import java.awt.Container;
import java.util.EventObject;

/**
 *   A <code>BrowserPlugin</code> has the responsibility of setting the content of
 * a document and communicating back with the host document model. Instances can
 * load the content for themselves by indirectly querying the host or can be supplied
 * one by it.
 */
public abstract class BrowserPlugin {

  // the host
  private HtmlPanel host;

  /**
   * This string represents the vendor information about this internal plugin from
   * the plugin catalogue.
   */
  public static final String PLUGIN_VENDOR = "p_vendor";


  /**
   * This string represents the version information about this internal plugin from
   * the plugin catalogue.
   */
  public static final String PLUGIN_VERSION = "p_version";


  /**
   * This string represents the mime type that the internal plugin declares to support.
   */
  public static final String PLUGIN_MIME = "p_mime";


  /**
   * This string represents the name of the object the plugin currently represents,
   * usually the document title.
   */
  public static final String OBJECT_TITLE = "o_title";


  /**
   * This string represents the URI that the plugin object represents.
   */
  public static final String OBJECT_URI = "o_uri";


  /**
   * This method is called by HtmlPanels upon holding a new plugin instance. The plugin
   * keeps the reference until it is disposed.
   *
   * @param host the host document model
   */
  public void setHost(HtmlPanel host) {
    // The host is used later by fireEvent, which dereferences it directly.
    this.host = host;
  }


  /**
   * This method will get called as soon as a new instance of a plugin has been initialized.
   *
   * @param uri the location where to fetch the content from
   * @param content the content for this plugin
   * @param readCount the number of valid bytes in content
   * @param mimeType the mimeType for this plugin to set the content
   */
  public void setContent(String uri, byte[] content, int readCount, String mimeType) {
  }


  /**
   * This method will set the source location for the plugin to use in case it must
   * fetch its own content through HTTP/FILE etc.
   *
   * @param uri the location of the document
   */
  public void setURI(String uri) {
  }


  /**
   * This method must return the <code>Container</code> to use to display the plugin.
   *
   * @return a <code>java.awt.Container</code>
   */
  public abstract Container getContainer();


  /**
   * Releases the reference to the host.
   */
  public void dispose() {
    // After dispose, fireEvent throws NullPointerException if given a DocEvent or
    // BrowserMessageEvent, since it uses the host without a check.
    host = null;
  }


  /**
   * Instructs the plugin to stop loading content
   */
  public void stop() {
  }


  /**
   * A plugin can make this method return false if it will require an own thread to work.
   */
  public boolean isDisplayable() {
    // The default is true; a subclass returns false when it needs its own thread to work.
    return true;
  }


  /**
   *  Lets the plugin fire a doc/message event through its host.
   *
   *  @param event an EventObject; can be a DocEvent or BrowserMessageEvent
   */
  public void fireEvent(EventObject event) {
    // Only DocEvent and BrowserMessageEvent are passed to the host; other event types are ignored
    // without notice.
    if(event instanceof DocEvent)
      host.fireDocEvent((DocEvent)event);
    else if(event instanceof BrowserMessageEvent) {
      BrowserMessageEvent me = (BrowserMessageEvent)event;
      // Message events become a status update built from their type and message text.
      host.setStatus(me.getType(), me.getMessage());
    }
  }


  /**
   * Returns the values for the request attribute (as specified)
   *
   * @param attrib - one of the public attribute String constants offered above
   */
  abstract public String getProperty(String attrib);


  /**
   *  The class that returns the container may decide to do the rendering on its own.
   *  In this case, it must return "false" when implementing this method.
   *
   *  @return whether the plugin depends on the controlling HTMLPanel's image loading.
   */
  abstract public boolean hasLoader();
}
