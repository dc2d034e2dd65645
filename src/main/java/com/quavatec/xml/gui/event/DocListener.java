/*
 * Callback that receives DocEvent notices of loading, completion and errors.
 */
package com.quavatec.xml.gui.event;

import java.util.EventListener;

public interface DocListener extends EventListener {
	void handleDocumentEvent(DocEvent e);
}
