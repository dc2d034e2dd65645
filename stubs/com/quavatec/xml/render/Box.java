/*
 * Stand-in for the page renderer: a plain layout and paint stand-in, not the real renderer.
 */
package com.quavatec.xml.render;

import com.quavatec.xml.node.Node;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;

/**
 * A box of the render tree. A box with a node mirrors that document node; a box of layout only
 * (no node) is one laid-out piece of its parent's content: a run of text on one line, an image,
 * a rule or a list marker.
 */
public class Box {

    /** Piece kinds. */
    static final int TEXT = 0, IMAGE = 1, RULE = 2, NO_IMAGE = 3;

    Node node;
    Box parent;
    ArrayList<Box> kids = new ArrayList<Box>();
    /** Whether the node starts and ends lines. */
    boolean block;
    /** The image of an img node, loaded when the tree is made. */
    Image image;

    /** Bounds in panel coordinates, set by the layout. */
    int x, y, width, height;
    /** Set until the layout gives an inline box the bounds of one of its pieces. */
    boolean empty;

    /** Piece content. */
    int kind;
    String text;
    Color color;
    boolean underline, bold;

    Box(Node node, Box parent) {
        this.node = node;
        this.parent = parent;
    }

    /**
     * Returns the document node of this box, null for a box of layout only.
     */
    public Node getNode() {
        return node;
    }

    public Box getParent() {
        return parent;
    }

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * Grows the bounds to hold the piece's.
     */
    void add(Box piece) {
        if (empty) {
            x = piece.x;
            y = piece.y;
            width = piece.width;
            height = piece.height;
            empty = false;
        } else {
            int x2 = Math.max(x + width, piece.x + piece.width);
            int y2 = Math.max(y + height, piece.y + piece.height);
            x = Math.min(x, piece.x);
            y = Math.min(y, piece.y);
            width = x2 - x;
            height = y2 - y;
        }
    }
}
