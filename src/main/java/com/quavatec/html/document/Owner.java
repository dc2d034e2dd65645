package com.quavatec.html.document;

/**
 * What a form or an html element belongs to.
 */
public interface Owner
{
}
