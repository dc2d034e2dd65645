package com.quavatec.html.plugin;

/**
 * An object a caller adds to a document; the document disposes it when it is reset.
 */
public interface Plugin
{
	/**
	 * Called by the document on reset; release whatever the plugin holds.
	 */
	void dispose();
}
