/*
 * Event carrying one browser status message and its type, both set at construction and read by
 * BrowserMessageListener.receiveMessage.
 */
package com.quavatec.xml.gui.event;

import java.util.EventObject;

/**
 * A status message of the browser.
 */
public class BrowserMessageEvent extends EventObject {

	int type;
	String message;

	public BrowserMessageEvent(Object source, int type, String message) {
		super(source);
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
