package com.quavatec.xml.node;

public class CharData extends Node
{
  /*
    The actual text.
  */
  char[] chars;

  /*
    Offset and length of the text in <code>chars</code>.
  */
  int offset;
  int length;

  /*
    Static name for all CDATA nodes
  */
  static final String CDATA_TYPE = "CDATA";

  /**
   * Constructor for text nodes, taking a char[],offset,length argument.
   * @param chars the characters
   * @param offset index of the first char used in <code>chars</code>.
   * @param len number of chars used.
   */
  public CharData(char[] chars, int offset, int len) {
    this.chars = chars;
    this.offset = offset;
    this.length = len;
    this.name = CharData.CDATA_TYPE;
  }

  public void release() {
    this.parent = null;
    this.chars = null;
  }

  public void appendChild(Node child) {
    // no children
  }

  public int getChildCount() {
    return 0;
  }

  public String getAttribute(String name) {
    return null;
  }

  public String getAttributeInNamespace(String namespace, String name) {
    return null;
  }

  public int getLength() {
    return length;
  }

  /**
   * Reduce this component by a few chars at the end
   * @param n number of chars to snip from the end of this component
   */
  public void truncate(int n) {
    if (n < length) length -= n;
  }

  /**
   * Gets the offset in this component's char[] after which the real data
   * starts.
   * @return offset index, into the array returned by <tt>getChars</tt>
   */
  public int getOffset() {
    return offset;
  }

  /**
   * Snips <tt>n</tt> chars from the start of this component's <tt>char[]</tt>,
   * thus reducing it's length by <tt>n</tt>.
   * @param n number of chars to snip from the start of this component.
   */
  public void advance(int n) {
    if (n > 0 && n < length) {
      offset += n;
      length -= n;
    }
  }

  public char[] getChars() {
    return chars;
  }

  /**
   * Gets the char at the given <tt>index</tt>, <i>relatively</i>:
   * <code>chars[offset+index]</code>
   * @param index char to get, relative to the <tt>offset</tt> into the
   * <tt>char[]</tt> array.
   * @return char at <code>offset+index</code> of the data <tt>char[]</tt>
   */
  public char charAt(int index) {
    return chars[index + offset];
  }

  /**
   * Gets a copy of this component's chars as defined by the offset and length,
   * without any replacement of marker chars.
   * @param n number of leading chars to skip.
   * @return copy char[] of the chars after the first <tt>n</tt>.
   */
  public char[] copyChars(int n) {
    char[] c = new char[length - n];
    System.arraycopy(chars, (n + offset), c, 0, c.length);
    return c;
  }

  public String getText() {
    return buildString(offset, length);
  }

  /**
   * Gets part of this component's contents, relative to the defined <tt>length</tt>:
   * <code>new String(chars, offset+index, len)</code>.
   * @param index offset from the start of the defined text, as returned by getText()
   * @param len number of chars to return. If this arg. is over <tt>length - index</tt>,
   * bad things might happen...
   * @return part of the text returned by <tt>getText()</tt>
   */
  public String getTextRange(int index, int len) {
    return buildString(offset + index, len);
  }

  public void setText(String text) {
    this.chars = text.toCharArray();
    this.offset = 0;
    this.length = text.length();
  }

  /*
    Builds a String of the given range; chars with code 1 are given as spaces.
  */
  private String buildString(int off, int len) {
    final int lim = off + len;
    char[] val = null;
    int i = off;
    int j = 0;

    // find where the first marker char is, if any, to create a char[] for the String.
    while(i < lim) {
      if (chars[i] == '\u0001') {
        val = new char[len];
        j = i - off;
        break;
      }
      i++;
    }

    if (val != null) {
      // create a new char[] from some or the entire array
      if (j > 0)
        System.arraycopy(chars, off, val, 0, j);

      while(i < lim) {
        val[j++] = (chars[i] == '\u0001') ? ' ' : chars[i];
        i++;
      }
      return new String(val);

    } else {
      // no marker chars, so the range is used as is
      return new String(chars, off, len);
    }
  }

  public String toString() {
    return getText();
  }
}
