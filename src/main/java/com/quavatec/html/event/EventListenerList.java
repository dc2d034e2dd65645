package com.quavatec.html.event;

/**
 * Holds (listener class, listener) pairs; getListenerList gives them as one flat array.
 */
public class EventListenerList extends javax.swing.event.EventListenerList {
}
