/*
 * Builds XML as text through chained calls, keeping the names of open elements on a stack so that
 * endElement knows which closing tag to write. The _startElementOpen flag marks a start tag whose
 * '>' is still pending. Attributes can be added only while it is set, and the next child, value or
 * end closes the tag. Example: startElement("a").withAttribute("x", 1).withElement("b",
 * "t").endElement() produces <a x="1"><b>t</b></a>, and an element ended with no content is
 * written as <a />.
 */
package com.bralevio.rc.core.utils;

import java.util.Vector;

public class XMLWriter
{
	/**
	 * Output so far; toString and toBytes read it without clearing it.
	 */
	private StringBuffer	_sb;
	/**
	 * Names of elements started but not yet ended, innermost last.
	 */
	private Vector<String>	_stack;
	private boolean			_startElementOpen;

	public XMLWriter()
	{
		_sb = new StringBuffer();
		_stack = new Vector<String>();
	}
	
	public XMLWriter startElement(String elementName)
	{
		if (_startElementOpen)
			_sb.append(">");
		
		_stack.addElement(elementName);
		_sb.append("<").append(elementName);
		_startElementOpen = true;
		return this;
	}

	/**
	 * Each call must pair with an earlier startElement, because the stack is popped in both
	 * branches and the Vector calls throw on an empty stack.
	 */
	public XMLWriter endElement()
	{
		if (_startElementOpen)
		{
			_sb.append(" />");
			_startElementOpen = false;
		}
		else
		{
			String elementName = _stack.lastElement();
			_sb.append("</").append(elementName).append(">");
		}
		
		_stack.removeElementAt(_stack.size()-1);
		return this;
	}
	
	public XMLWriter withAttribute(String attrName, int attrValue)
	{
		return withAttribute(attrName, Integer.toString(attrValue));
	}

	/**
	 * Writes straight into the pending start tag, so it must follow startElement or another
	 * attribute, or the text ends up in element content; the value is escaped, but attrName is
	 * written as given.
	 */
	public XMLWriter withAttribute(String attrName, String attrValue)
	{
		_sb.append(" ").append(attrName).append("=\"").append(escapeValue(attrValue)).append("\"");
		return this;
	}
	
	/**
	 * Zero counts as absent, so an attribute whose real value is 0 is left out.
	 */
	public XMLWriter withAttributeIfNotZero(String attrName, int attrValue)
	{
		if (attrValue != 0)
		{
			return withAttribute(attrName, attrValue);
		}
		return this;
	}
	
	public XMLWriter withAttributeIfNotNull(String attr, String attrValue)
	{
		if (attrValue != null)
		{
			return withAttribute(attr, attrValue);
		}
		return this;
	}

	public XMLWriter withValue(int value)
	{
		return withValue(Integer.toString(value));
	}
	
	/**
	 * A null value throws in escapeValue; withElementIfNotNull avoids that for whole elements.
	 */
	public XMLWriter withValue(String value)
	{
		if (_startElementOpen)
		{
			_sb.append(">");
			_startElementOpen = false;
		}
		
		_sb.append(escapeValue(value));
		return this;
	}

	public XMLWriter withElement(String elementName, int value)
	{
		return withElement(elementName, Integer.toString(value));
	}
	
	public XMLWriter withElement(String elementName, String value)
	{
		return startElement(elementName).withValue(value).endElement();
	}
	
	public XMLWriter withElementIfNotNull(String elementName, String value)
	{
		if (value != null)
		{
			return withElement(elementName, value);
		}
		return this;
	}
	
	@Override
	public String toString()
	{
		return _sb.toString();
	}
	
	/**
	 * Returns null only if the UTF-8 encoding fails, since that exception is swallowed.
	 */
	public byte[] toBytes()
	{
		byte[] ret = null;
		try
		{
			ret = _sb.toString().getBytes("UTF-8");
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	/**
	 * Unlike XMLUtils.escape, which turns control characters into '.', this replaces every
	 * disallowed character, unpaired surrogates included, with U+FFFD.
	 */
	private String escapeValue(String srcString)
	{
		int len = srcString.length();
		StringBuffer buf = new StringBuffer(len + 50);
		
		for (int i = 0; i < len; i++)
		{
			char ch = srcString.charAt(i);
			switch (ch)
			{
				case '"':
					buf.append("&quot;"); break;
				case '\'':
					buf.append("&apos;"); break;
				case '&':
					buf.append("&amp;"); break;
				case '<':
					buf.append("&lt;"); break;
				case '>':
					buf.append("&gt;"); break;
				default:
					// chars allowed in XML, anything else is replaced by U+FFFD:
					// [#x9] | [#xA] | [#xD] | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
					// The last range comes as a surrogate pair, which is kept whole.
					if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(srcString.charAt(i + 1)))
						buf.append(ch).append(srcString.charAt(++i));
					else if ((ch < 0x20 && ch != 0x9 && ch != 0xA && ch != 0xD) ||
						(ch > 0xD7FF && ch < 0xE000) ||
						(ch > 0xFFFD))
						buf.append('\uFFFD');
					else
						buf.append(ch);
					break;
			}
		}
		return buf.toString();
	}
}
