package com.quavatec.xml.gui;

/**
 * An error handler callback implemented by the client to
 * display error when loading the document.
 */
public interface DocErrorHandler {
	/**
	 * Return false to keep the default handler from also showing its error page.
	 */
	boolean handleError(String frameName, String msg);
}
