package com.quavatec.browser;

import com.quavatec.html.event.HyperlinkEvent;

/**
 * Handed in by the caller to veto links before they are followed.
 */
public interface HyperlinkFilter {
	/**
	 * @return true to keep the link from being followed
	 */
	boolean isFiltered(HyperlinkEvent e);
}
