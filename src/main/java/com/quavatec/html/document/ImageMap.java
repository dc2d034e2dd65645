/*
 * Holds clickable areas in insertion order; findArea returns the first containing the point, so
 * earlier areas win where shapes overlap. Each Area reads href and target from its node on each
 * call.
 */
package com.quavatec.html.document;

import com.quavatec.html.Circle;
import com.quavatec.xml.node.Node;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.Vector;

public class ImageMap
{
	public ImageMap()
	{
		this(10);
	}
	
	public ImageMap(int initialSize)
	{
		areas = new Vector(initialSize);
	}
	
	public void addArea(Node element, Shape shape)
	{
		areas.addElement(new Area(element, shape));
	}
	
	public Enumeration getAreas()
	{
		return areas.elements();
	}
	
	public Area findArea(int x, int y)
	{
		Enumeration en = areas.elements();
		while (en.hasMoreElements()) {
			Area area = (Area) en.nextElement();
			if (area.contains(x, y))
				return area;
		}
		return null;
	}

	public class Area
	{
		public Area(Node element, Shape shape)
		{
			this.element = element;
			this.shape = shape;
		}
		
		public String getHref()
		{
			return element.getAttribute("href");
		}
		
		public String getTarget()
		{
			return element.getAttribute("target");
		}
		
		protected Point getCenter() {
			Rectangle r = shape.getBounds();
			// Half the bounding size, relative to the bounds' corner: 40x20 gives (20,10).
			return new Point(r.width >> 1, r.height >> 1);
		}
		
		/**
		 * Only Rectangle, Circle and Polygon shapes can ever match.
		 */
		boolean contains(int x, int y) {
			if ((shape instanceof Rectangle && ((Rectangle) shape).contains(x, y)) || 
					(shape instanceof Circle && ((Circle) shape).containsPoint(x, y)) ||
					(shape instanceof Polygon && ((Polygon) shape).contains(x, y)))
				return true;
			return false;
		}
		
		Shape shape;
		Node element;
	}

	Vector areas;
}
