/*
 * Shows HTML in an XContainer, given as a string or as bytes, and checks how the base URL resolves
 * links. A second test shows a PNG file URL as a page holding one img the size of the picture.
 */
package com.quavatec.xml.gui;

import static com.quavatec.xml.gui.Browsing.*;
import static org.junit.Assert.*;

import com.quavatec.xml.node.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Showing HTML text and an image URL. */
public class ShowTextTest {

	@Test
	public void showsTextWithBase() throws Exception {
		XContainer xc = browser();
		URL b = page("text-b.html", "<title>B</title>");
		// The base is the directory holding text-b.html, so the relative link in the content
		// resolves to that page.
		URL base = new URL(b, "./");
		load(xc, () -> xc.setPageContent("<p>Some <b>text</b> <a href=text-b.html>on</a>", base, "text/html"));
		assertEquals(1, xc.view.findNodes("b").size());
		assertEquals(base, xc.getBaseURL());
		load(xc, () -> click(xc.view, node(xc.view, "a", 0)));
		assertEquals("B", xc.getTitle());

		load(xc, () -> xc.setPageContent("<p>here"));
		// Without a base argument, the base becomes the file URL of the current working directory.
		assertEquals(new File("").getAbsoluteFile().toURI().toURL(), xc.getBaseURL());
		assertEquals(1, xc.view.findNodes("p").size());

		// HtmlPanel.setHtml parses text outside any browser; the unclosed p elements still give
		// two paragraphs.
		HtmlPanel panel = new HtmlPanel();
		panel.setHtml("<p>one<p>two");
		assertEquals(2, panel.findNodes("p").size());

		byte[] bytes = "<title>Bytes</title>".getBytes();
		// With target _top, the bytes are shown in the top view and change the browser's title.
		load(xc, () -> xc.view.loadBytes(bytes, null, bytes.length, null, "_top", "text/html"));
		assertEquals("Bytes", xc.getTitle());
	}

	@Test
	public void showsImageURL() throws Exception {
		XContainer xc = browser();
		page("x.txt", "");
		File png = new File(dir, "pic.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		URL url = png.toURI().toURL();
		load(xc, () -> xc.setPage(url));
		assertEquals(url, xc.getBaseURL());
		assertEquals(url.toString(), node(xc.view, "img", 0).getAttribute("src"));
		// The img has no width or height attributes, so its box takes the picture's own 30 by 20
		// pixel size.
		assertEquals(30, xc.view.getBounds(node(xc.view, "img", 0)).width);
		assertEquals(20, xc.view.getBounds(node(xc.view, "img", 0)).height);
	}
}
