/*
 * Callback that receives each HyperlinkEvent, the link to follow.
 */
package com.quavatec.html.event;

import java.util.EventListener;

public interface HyperlinkListener extends EventListener {
	void hyperlinkTriggered(HyperlinkEvent e);
}
