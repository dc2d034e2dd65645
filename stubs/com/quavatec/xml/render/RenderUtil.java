/*
 * Stand-in for the page renderer: a plain layout and paint stand-in, not the real renderer.
 */
package com.quavatec.xml.render;

/**
 * Helpers for renderers.
 */
public class RenderUtil {

    /**
     * Drops the box tree of a renderer that is no longer shown.
     */
    public static void release(RenderRoot root) {
        root.release();
    }
}
