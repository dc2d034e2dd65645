package com.quavatec.html;

import java.awt.geom.Ellipse2D;

/**
 * Circular area of an image map, given by its centre and radius.
 */
public class Circle extends Ellipse2D.Double
{
	public Circle(int cx, int cy, int r)
	{
		// The bounding box runs from the centre minus r. With cx 10, cy 10 and r 5, it is at 5,5
		// with size 10 by 10.
		super(cx - r, cy - r, 2 * r, 2 * r);
		this.cx = cx;
		this.cy = cy;
		this.r = r;
	}

	/** Tells whether the point lies within the radius of the centre, the rim included. */
	public boolean containsPoint(int x, int y)
	{
		// The longs keep the squares from overflowing int for distant points.
		long dx = x - cx, dy = y - cy;
		return dx * dx + dy * dy <= (long) r * r;
	}

	int cx, cy, r;
}
