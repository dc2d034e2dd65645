/*
 * Reports a document's state by type code, with an optional message; the two-argument constructor
 * leaves the message null.
 */
package com.quavatec.xml.gui.event;

import java.util.EventObject;

/**
 * Document event: type 0 loading, 1 page loaded, 11 to 13 errors.
 */
public class DocEvent extends EventObject {

	int type;
	String message;

	public DocEvent(Object source, int type) {
		this(source, type, null);
	}

	public DocEvent(Object source, int type, String message) {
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
