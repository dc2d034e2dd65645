/*
 * Leaf element carrying an Owner, given at construction or set later; release clears it before the
 * superclass releases its own state.
 */
package com.quavatec.html.document;

import com.quavatec.xml.node.ElementAttributes;
import com.quavatec.xml.node.LeafElement;

public class HtmlElement extends LeafElement
{
	public HtmlElement(String name, ElementAttributes attributes, Owner owner)
	{
		super(name, attributes);
		this.owner = owner;
	}
		
	public Owner getOwner()
	{
		return owner;
	}
	
	public void setOwner(Owner owner)
	{
		this.owner = owner;
	}
	
	public void release()
	{
		owner = null;
		super.release();
	}

	Owner owner;
}
