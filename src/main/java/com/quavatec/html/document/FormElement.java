package com.quavatec.html.document;

import com.quavatec.xml.node.ElementAttributes;
import com.quavatec.xml.node.Element;

import java.util.Vector;

public class FormElement extends Element 
{
	public FormElement(ElementAttributes attributes)
	{
		super("form", attributes);
	}
	
	public void setFormOwner(Owner formOwner)
	{
		this.formOwner = formOwner;
	}
	
	public Owner getFormOwner()
	{
		return formOwner;
	}
	
	/**
	 * Adds this form only when the element name is the same interned string as tagName.
	 */
	public void collectMatching(Vector found, String tagName)
	{
		if (getName() == tagName)
			found.addElement(this);
	}
	
	public void collectValues(Vector found, String[] form)
	{
	}
	
	/**
	 * The owner link is cleared before the base release so the element no longer refers to its
	 * owner once released.
	 */
	public void release()
	{
		formOwner = null;
		super.release();
	}
	
	Owner formOwner;
}
