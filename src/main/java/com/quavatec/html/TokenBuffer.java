package com.quavatec.html;

import java.util.Arrays;

/**
 * Growable character buffer in which the parser builds names, attribute values and text; the
 * panel keeps one and hands it to each parser it makes, so the array is reused between pages.
 */
public class TokenBuffer
{
	public TokenBuffer(int size)
	{
		chars = new char[size];
	}

	/**
	 * Keeps the array, so its grown capacity carries over to the next token.
	 */
	void clear()
	{
		length = 0;
	}

	void append(char c)
	{
		if (length == chars.length)
			chars = Arrays.copyOf(chars, length * 2 + 16);
		chars[length++] = c;
	}

	/**
	 * Only valid with at least one character held.
	 */
	char last()
	{
		return chars[length - 1];
	}

	/** A copy of the characters held, for a text node to keep. */
	char[] toChars()
	{
		return Arrays.copyOf(chars, length);
	}

	public String toString()
	{
		return new String(chars, 0, length);
	}

	char[] chars;
	int length;
}
