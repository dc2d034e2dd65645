/*
 * Callback that receives each BrowserMessageEvent passed to it.
 */
package com.quavatec.xml.gui.event;

import java.util.EventListener;

public interface BrowserMessageListener extends EventListener {
	void receiveMessage(BrowserMessageEvent e);
}
