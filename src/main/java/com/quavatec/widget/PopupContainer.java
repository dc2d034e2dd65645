package com.quavatec.widget;

import java.awt.Container;

/**
 * Container for a popup shown over a page panel; HtmlPanel.clearPopups removes it.
 */
public class PopupContainer extends Container {
}
