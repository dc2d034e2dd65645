package com.quavatec.html;

import com.quavatec.html.document.FormElement;
import com.quavatec.xml.node.CharData;
import com.quavatec.xml.node.Element;
import com.quavatec.xml.node.ElementAttributes;
import com.quavatec.xml.node.LeafElement;
import com.quavatec.xml.node.Node;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * Reads HTML text, forgivingly, into a tree of Elements, LeafElements and CharData under one
 * "html" Element. The source's top-level nodes lie flat under it: a source &lt;html&gt; tag adds
 * no level and &lt;head&gt; and &lt;body&gt; stay where written, as HtmlDocument.finishDocument
 * regroups them itself. Names are lower-cased and interned, so they compare with ==.
 */
public class HtmlParser
{
	/** Elements that hold no children. */
	static final Set<String> LEAVES = Set.of("area", "base", "br", "col", "frame", "hr", "img",
			"input", "link", "meta", "param");

	/** Block elements whose start closes an open p. */
	static final Set<String> BLOCKS = Set.of("address", "blockquote", "center", "dd", "dir", "div",
			"dl", "dt", "fieldset", "form", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "li", "menu",
			"ol", "p", "pre", "table", "ul");

	static final Set<String> P = Set.of("p"), LI = Set.of("li"), DTDD = Set.of("dt", "dd"),
			TR = Set.of("tr"), CELL = Set.of("td", "th"), OPTION = Set.of("option"),
			HEAD = Set.of("head");

	/** Where the search for an open element to close stops, per kind. */
	static final Set<String> P_STOPS = Set.of("table", "td", "th", "caption", "button", "object"),
			LI_STOPS = Set.of("ul", "ol", "menu", "dir", "table", "td", "th"),
			DL_STOPS = Set.of("dl", "table", "td", "th"),
			TR_STOPS = Set.of("table", "thead", "tbody", "tfoot"),
			CELL_STOPS = Set.of("tr", "table"),
			OPTION_STOPS = Set.of("select"),
			NONE = Set.of();

	/**
	 * @param base URL of the page; not used, the panel gives the document its base itself
	 * @param flag not used
	 */
	public HtmlParser(URL base, boolean flag)
	{
	}

	public void setBuffer(TokenBuffer buffer)
	{
		this.buf = buffer;
	}

	/**
	 * Takes the bytes data[0..length) as the source, decoded with charset (null: the platform
	 * default).
	 */
	public void load(byte[] data, String charset, int length, boolean flag)
		throws UnsupportedEncodingException
	{
		String text = (charset == null) ? new String(data, 0, length)
				: new String(data, 0, length, charset);
		load(text.toCharArray(), text.length());
	}

	/** Takes the chars data[0..length) as the source. */
	public void load(char[] data, int length)
	{
		src = data;
		end = length;
		pos = 0;
	}

	/** Parses the loaded source; returns the "html" Element holding its top-level nodes. */
	public Element parse() throws Exception
	{
		Element root = new Element("html", null);
		open.clear();
		open.add(root);
		while (pos < end) {
			if (markupAt(pos)) {
				char c = src[pos + 1];
				if (c == '/')
					endTag();
				else if (c == '!' && startsWith("<!--", pos))
					pos = skipPast("-->", pos + 4);
				else if (c == '!' || c == '?')
					pos = skipPast(">", pos + 2);
				else
					startTag();
			} else {
				int start = pos++;
				while (pos < end && !markupAt(pos))
					pos++;
				addText(open.get(open.size() - 1), start, pos, true, !inPre());
			}
		}
		return root;
	}

	/** Whether a tag, end tag, comment, declaration or processing instruction starts at i. */
	boolean markupAt(int i)
	{
		if (src[i] != '<' || i + 1 >= end)
			return false;
		char c = src[i + 1];
		if (c == '/')
			return i + 2 < end && Character.isLetter(src[i + 2]);
		return c == '!' || c == '?' || Character.isLetter(c);
	}

	void startTag()
	{
		pos++;
		String name = name();
		ElementAttributes attrs = null;
		while (true) {
			while (pos < end && (space(src[pos]) || src[pos] == '/'))
				pos++;
			if (pos >= end)
				break;
			if (src[pos] == '>') {
				pos++;
				break;
			}
			String attr = name();
			String value = "";
			skipSpace();
			if (pos < end && src[pos] == '=') {
				pos++;
				skipSpace();
				value = value();
			}
			if (attr.length() > 0) {
				if (attrs == null)
					attrs = new ElementAttributes();
				attrs.put(attr, value);
			}
		}
		if (name == "html")
			return;

		if (BLOCKS.contains(name))
			closeOpen(P, P_STOPS);
		switch (name) {
			case "li": closeOpen(LI, LI_STOPS); break;
			case "dt": case "dd": closeOpen(DTDD, DL_STOPS); break;
			case "tr": closeOpen(TR, TR_STOPS); break;
			case "td": case "th": closeOpen(CELL, CELL_STOPS); break;
			case "option": closeOpen(OPTION, OPTION_STOPS); break;
			case "body": closeOpen(HEAD, NONE); break;
		}

		Node node;
		if (LEAVES.contains(name))
			node = new LeafElement(name, attrs);
		else if (name == "form")
			node = new FormElement(attrs);
		else
			node = new Element(name, attrs);
		Element parent = open.get(open.size() - 1);
		parent.addChild(node);
		node.setParent(parent);
		if (node instanceof LeafElement)
			return;

		Element element = (Element) node;
		boolean title = (name == "title");
		if (title || name == "textarea" || name == "style" || name == "script") {
			// raw text up to the end tag, which the main loop then meets with nothing open to close
			int close = find("</" + name, pos);
			if (close < 0)
				close = end;
			addText(element, pos, close, title || name == "textarea", title);
			pos = close;
		} else {
			open.add(element);
		}
	}

	/**
	 * Closes the innermost open element of the end tag's name, with all inside it; ignored when
	 * none is open.
	 */
	void endTag()
	{
		pos += 2;
		String name = name();
		pos = skipPast(">", pos);
		for (int i = open.size() - 1; i > 0; i--) {
			if (open.get(i).getName() == name) {
				open.subList(i, open.size()).clear();
				return;
			}
		}
	}

	/**
	 * Closes the innermost open element named in kinds, with all inside it, unless an element
	 * named in stops comes first.
	 */
	void closeOpen(Set<String> kinds, Set<String> stops)
	{
		for (int i = open.size() - 1; i > 0; i--) {
			String name = open.get(i).getName();
			if (kinds.contains(name)) {
				open.subList(i, open.size()).clear();
				return;
			}
			if (stops.contains(name))
				return;
		}
	}

	boolean inPre()
	{
		for (int i = open.size() - 1; i > 0; i--)
			if (open.get(i).getName() == "pre")
				return true;
		return false;
	}

	/** Reads a tag or attribute name, lower-cased and interned. */
	String name()
	{
		buf.clear();
		while (pos < end) {
			char c = src[pos];
			if (space(c) || c == '>' || c == '/' || c == '=')
				break;
			buf.append(Character.toLowerCase(c));
			pos++;
		}
		return buf.toString().intern();
	}

	/** Reads a quoted or unquoted attribute value, entities decoded. */
	String value()
	{
		if (pos >= end)
			return "";
		char q = src[pos];
		int start, stop;
		if (q == '"' || q == '\'') {
			start = pos + 1;
			stop = find(String.valueOf(q), start);
			if (stop < 0)
				stop = end;
			pos = Math.min(stop + 1, end);
		} else {
			start = pos;
			while (pos < end && !space(src[pos]) && src[pos] != '>')
				pos++;
			stop = pos;
		}
		collect(start, stop, true, false);
		return buf.toString();
	}

	/** Adds the text src[from..to) to parent as a CharData. */
	void addText(Element parent, int from, int to, boolean decode, boolean fold)
	{
		collect(from, to, decode, fold);
		if (buf.length == 0)
			return;
		CharData text = new CharData(buf.toChars(), 0, buf.length);
		parent.addChild(text);
		text.setParent(parent);
	}

	/**
	 * Puts src[from..to) into the buffer, entities decoded when decode is set, white-space runs
	 * folded into one space when fold is set, and line ends made '\n' otherwise.
	 */
	void collect(int from, int to, boolean decode, boolean fold)
	{
		buf.clear();
		for (int i = from; i < to; ) {
			char c = src[i++];
			if (fold && space(c)) {
				if (buf.length == 0 || buf.last() != ' ')
					buf.append(' ');
			} else if (decode && c == '&') {
				i = entity(i, to);
			} else if (c == '\r') {
				buf.append('\n');
				if (i < to && src[i] == '\n')
					i++;
			} else {
				buf.append(c);
			}
		}
	}

	/**
	 * Decodes the entity whose name starts at i, after an '&', into the buffer; returns where the
	 * text goes on. An unknown entity is kept as written.
	 */
	int entity(int i, int to)
	{
		int j = i, code;
		if (j < to && src[j] == '#') {
			int radix = 10;
			if (++j < to && (src[j] == 'x' || src[j] == 'X')) {
				radix = 16;
				j++;
			}
			int start = j;
			code = 0;
			while (j < to && Character.digit(src[j], radix) >= 0)
				code = Math.min(code * radix + Character.digit(src[j++], radix), 0x110000);
			if (j == start || code == 0 || !Character.isValidCodePoint(code))
				code = -1;
		} else {
			while (j < to && Character.isLetterOrDigit(src[j]))
				j++;
			switch (new String(src, i, j - i)) {
				case "amp": code = '&'; break;
				case "lt": code = '<'; break;
				case "gt": code = '>'; break;
				case "quot": code = '"'; break;
				case "apos": code = '\''; break;
				case "nbsp": code = '\u0001'; break;	// CharData.getText shows it as a space
				default: code = -1;
			}
		}
		if (code < 0) {
			buf.append('&');
			return i;
		}
		if (j < to && src[j] == ';')
			j++;
		for (char c : Character.toChars(code))
			buf.append(c);
		return j;
	}

	void skipSpace()
	{
		while (pos < end && space(src[pos]))
			pos++;
	}

	static boolean space(char c)
	{
		return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
	}

	/** Whether s (lower case) stands in the source at i, letters compared ignoring case. */
	boolean startsWith(String s, int i)
	{
		int n = s.length();
		if (i + n > end)
			return false;
		for (int k = 0; k < n; k++)
			if (Character.toLowerCase(src[i + k]) != s.charAt(k))
				return false;
		return true;
	}

	/** Index of s (lower case) in the source from i on, letters compared ignoring case; -1: none. */
	int find(String s, int i)
	{
		for (; i + s.length() <= end; i++)
			if (startsWith(s, i))
				return i;
		return -1;
	}

	/** Index just past the next s from i on, or the end of the source. */
	int skipPast(String s, int i)
	{
		int at = find(s, i);
		return (at < 0) ? end : at + s.length();
	}

	TokenBuffer buf;
	char[] src;
	int end, pos;
	/** The open elements, the root first. */
	ArrayList<Element> open = new ArrayList<>();
}
