package com.quavatec.html.event;

import java.net.URL;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * A link to follow: method 0 gets the URL, 10 is a program link, any other posts. Messages
 * carry the program text ("program") or the post data ("post").
 */
public class HyperlinkEvent extends EventObject {

	URL url;
	int method;
	String target;
	String anchor;
	/**
	 * Hashtable refuses null keys and values, so setMessage needs both non-null.
	 */
	Hashtable messages = new Hashtable(4);
	boolean consumed;

	public HyperlinkEvent(Object source, URL url, int method) {
		super(source);
		this.url = url;
		this.method = method;
	}

	public URL getURL() {
		return url;
	}

	public int getMethod() {
		return method;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setMessage(String key, String value) {
		messages.put(key, value);
	}

	public String getMessage(String key) {
		return (String) messages.get(key);
	}

	/**
	 * Stops the delivery to the listeners not yet told.
	 */
	public void consume() {
		// Only sets the flag; stopping is up to the code that delivers the event.
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
