package com.quavatec.html;

import com.quavatec.net.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the text of a resource a page refers to, such as a linked style sheet.
 */
public class ResourceLoader
{
	/**
	 * Reads the resource through the same connections as pages.
	 * @param url the resource
	 * @param encoding its character encoding, null for the platform default
	 * @return the text, or null when it cannot be read
	 */
	public static String loadText(URL url, String encoding)
	{
		// The stream is closed on every path; readAllBytes holds the whole resource in memory at
		// once.
		try (InputStream in = ConnectionFactory.open(url).getInputStream()) {
			byte[] data = in.readAllBytes();
			// An unknown encoding name throws UnsupportedEncodingException, an IOException, so it
			// also gives null.
			return (encoding == null) ? new String(data) : new String(data, encoding);
		}
		catch (IOException ex) {
			return null;
		}
	}
}
