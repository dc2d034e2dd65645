package com.quavatec.widget;

/**
 * Sign showing loading progress, kept by XContainer.
 */
public class ProgressSign {
}
