/*
 * Static helpers parse bytes or a UTF-8 string into a DOM, find an element's direct children by
 * tag name, read attributes and text as strings, ints or booleans, escape text for XML, and
 * serialize a node back to a string. Reading takes two steps: getDocumentElement yields the root,
 * and the getters are then called on it and on the elements they return. Parse failures return
 * null rather than throwing, while the int readers let NumberFormatException from non-numeric text
 * through.
 */
package com.bralevio.rc.core.utils;

import com.bralevio.rc.core.global.Logger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtils
{
	/**
	 * Returns null on any failure, including a null input string; parse errors are logged by the
	 * byte overload, which also returns null.
	 */
	public static Element getDocumentElement(String str)
	{
		try
		{
			return getDocumentElement(str.getBytes("UTF-8"));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static Element getDocumentElement(byte[] buf)
	{
		return getDocumentElement(buf, 0, buf.length);
	}

	/**
	 * Coalescing merges CDATA sections into the neighbouring text, so getElementStringValue sees
	 * one text node for mixed text and CDATA.
	 */
	public static Element getDocumentElement(byte[] buf, int off, int len)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setCoalescing(true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// never resolve external entities
			docBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Each external entity resolves to an empty stream, so references to external
					// DTDs or entities expand to nothing instead of being fetched.
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = docBuilder.parse(new ByteArrayInputStream(buf, off, len));
			return doc.getDocumentElement();
		}
		catch (Exception ex)
		{
			Logger.logE("Failed.", ex);
		}
		return null;
	}

	/**
	 * Compares the full node name, prefix included, case-sensitively; text, comment and other
	 * non-element nodes never match.
	 */
	public static boolean isElement(Node node, String elemName)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			String nodeName = node.getNodeName();
			return (nodeName != null && nodeName.equals(elemName));
		}
		return false;
	}

	/**
	 * Searches direct children only, not deeper descendants, and returns the first match or null.
	 */
	public static Element getChildElement(Element element, String elemName)
	{
		Node node = element.getFirstChild();
		while (node != null)
		{
			if (isElement(node, elemName))
			{
				return (Element) node;
			}
			node = node.getNextSibling();
		}
		return null;
	}

	/**
	 * The children are walked twice, once to count and once to fill, so the array is exactly as
	 * long as the number of matches and is empty when there are none.
	 */
	public static Element[] getChildElements(Element element, String elemName)
	{
		int count = countChildElements(element, elemName);
		Element[] elements = new Element[count];

		int childIndex = 0;
		Node child = element.getFirstChild();
		while (child != null)
		{
			if (isElement(child, elemName))
			{
				elements[childIndex++] = (Element) child;
			}

			child = child.getNextSibling();
		}

		return elements;
	}

	public static int countChildElements(Element element, String elemName)
	{
		int count = 0;

		Node child = element.getFirstChild();
		while (child != null)
		{
			if (isElement(child, elemName))
			{
				count++;
			}

			child = child.getNextSibling();
		}

		return count;
	}

	/**
	 * A missing attribute yields 0; an empty or non-numeric value throws NumberFormatException.
	 */
	public static int getAttributeIntValue(Element element, String attrName)
	{
		String value = getAttributeStringValue(element, attrName);
		return (value != null) ? Integer.parseInt(value) : 0;
	}

	public static String getAttributeStringValue(Element element, String attrName)
	{
		Node attrNode = element.getAttributeNode(attrName);
		return (attrNode != null) ? attrNode.getNodeValue() : null;
	}

	/**
	 * Empty text, including an element without a text child, yields 0; other non-numeric text
	 * throws NumberFormatException.
	 */
	public static int getElementIntValue(Element element)
	{
		String value = getElementStringValue(element);

		return (value.length() > 0) ? Integer.parseInt(value) : 0;
	}

	/**
	 * Only the exact text "1" is true; "true", " 1" and an empty element are all false.
	 */
	public static boolean getElementBooleanValue(Element element)
	{
		String value = getElementStringValue(element);
		return "1".equals(value);
	}

	/**
	 * Takes only the first direct text node, for example "12" for <a>12<b/>34</a>, and returns ""
	 * rather than null when there is none.
	 */
	public static String getElementStringValue(Element element)
	{
		String value = "";

		Node child = element.getFirstChild();
		while (child != null)
		{
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				value = child.getNodeValue();
				break;
			}

			child = child.getNextSibling();
		}

		return value;
	}

	/**
	 * Yields 0 when the child is missing or its text is empty.
	 */
	public static int getChildElementIntValue(Element element, String childElemName)
	{
		String value = getChildElementStringValue(element, childElemName);

		return (value != null && value.length() > 0) ? Integer.parseInt(value) : 0;
	}

	/**
	 * Null means the child element is absent; a child with no text gives "".
	 */
	public static String getChildElementStringValue(Element element, String childElemName)
	{
		String value = null;

		Element childElem = getChildElement(element, childElemName);
		if (childElem != null)
		{
			value = getElementStringValue(childElem);
		}

		return value;
	}

	/**
	 * XML string escape utility (which avoids any exceptions (or failures),
	 * rather all chars are safely escaped such that any attribute text follows
	 * the following rules: &amp; - &amp;amp; &lt; - &amp;lt; &gt; - &amp;gt; " - &amp;quot; ' - &amp;apos;
	 * 
	 * @param str
	 *            the char sequence to safely escape for attribute XML
	 *            serialization
	 * @return <code>str</code> as an escaped, safe XML string
	 */
	public static String escape(String str)
	{
		// null yields an empty string
		if (str == null)
		{
			return "";
		}

		int len = str.length();
		StringBuffer buf = new StringBuffer(len + 50);

		for (int i = 0; i < len; i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
				case '"':
				{
					buf.append("&quot;");
					break;
				}
				case '\'':
				{
					buf.append("&apos;");
					break;
				}
				case '&':
				{
					buf.append("&amp;");
					break;
				}
				case '<':
				{
					buf.append("&lt;");
					break;
				}
				case '>':
				{
					buf.append("&gt;");
					break;
				}
				default:
				{
					// Control characters below 32, except tab, newline and carriage return, become
					// '.', so none of that range reaches the output.
					if (ch < 32)
					{
						if (ch != '\t' && ch != '\n' && ch != '\r')
						{
							buf.append(".");
						}
						else
						{
							buf.append(ch);
						}
					}
					else
					{
						buf.append(ch);
					}
					break;
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Serializes the node with a default identity Transformer; transform failures are printed and
	 * yield null.
	 */
	public static String xmlToString(Node node)
	{
		Source source;
		try
		{
			source = new DOMSource(node);
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(source, result);
			return stringWriter.getBuffer().toString();
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
