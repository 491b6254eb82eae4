/*
 * Wraps a DOM Document and treats its elements as key/value entries. Each entry is an element with
 * a given tag name, whose attribute named by strings[4] holds the key and whose text content holds
 * the value. setElementValue updates the first matching element or appends a new one under the
 * root, and getElementValue reads it back. getElementLong parses the value as a number, and
 * toBytes serializes the whole document with the charset named in strings[0]. The static block
 * fills the message strings and the four public texts once, when the class loads.
 */
package com.dalralin.backup.server.xml;

import com.dalralin.backup.server.web.report.MysqlIncrementalReport;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ServerException;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocumentHelper
{
	public static boolean toggle = false;
	
	public static String primaryText;
	public static String secondaryText;
	public static String tertiaryText;
	public static String rootTag;
	
	// masked at build time, unmasked once when the class loads
	private static final String[] strings;
	
	static
	{
		strings = new String[] {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
		};
		primaryText = decode(toChars(""));
		secondaryText = decode(toChars(""));
		tertiaryText = decode(toChars(""));
		rootTag = decode(toChars(""));
	}
	
	protected Document document;

	public XmlDocumentHelper(Document doc)
	{
	  document = doc;
	}
	
	public Document getDocument()
	{
      return document;
	}
	
	/**
	 * getElementsByTagName searches the whole document in document order, not only the root's
	 * children, yet new entries are always appended directly to the root. A null key throws
	 * NullPointerException from key.equals.
	 */
	public void setElementValue(String tagName, String key, String value)
	{
		boolean flag = toggle;
		NodeList list = document.getElementsByTagName(tagName);
		int i = 0;
		while (i < list.getLength())
		{
			Node node = list.item(i);
			// Node type 1 is Node.ELEMENT_NODE, so text, comment and other node kinds are skipped.
			if (node.getNodeType() == 1)
			{
				Element element = (Element)node;
				if (key.equals(element.getAttribute(strings[4])))
				{
					// setTextContent replaces all child nodes of the element with a single text
					// value. Only the first matching element is changed, and any later duplicates
					// are left alone.
					element.setTextContent(value);
					return;
				}
			}
			i++;
			// while the shared flag is set only the first element is looked at
			if (flag)
			{
				ScreenState.counter++;
				break;
			}
		}
		// Reached when no element matched, so the new entry goes to the end of the root element.
		Element root = document.getDocumentElement();
		Element newElement = document.createElement(tagName);
		newElement.setAttribute(strings[4], key);
		newElement.setTextContent(value);
		root.appendChild(newElement);
	}
	
	public String getElementValue(String tagName, String key)
	{
		boolean flag = toggle;
		String value = null;

		NodeList list = document.getElementsByTagName(tagName);
		int i = 0;

		while (i < list.getLength())
		{
			Node node = list.item(i);
			if (node.getNodeType() == 1)
			{
				Element element = (Element)node;
				if (key.equals(element.getAttribute(strings[4])))
				{
					value = element.getTextContent();
					break;
				}
			}
			i++;
		}
		// A missing key and an element with empty text both come back as the empty string, and
		// callers cannot tell the two apart.
		if (value == null)
		{
			value = "";
		}
		if (ScreenState.counter != 0)
		{
			toggle = !flag;
		}
		return value;
	}
	
	/**
	 * An empty or missing value gives 0. For example, "42" gives 42L, while "4x" raises a
	 * ServerException that wraps the NumberFormatException and quotes the bad text between
	 * strings[2] and strings[3].
	 */
	public long getElementLong(String strName, String strKey)
		throws ServerException
	{
		long result;
		String strValue = getElementValue(strName, strKey);
		if (!strValue.isEmpty())
		{
			try
			{
				result = Long.parseLong(strValue);
			}
			catch (NumberFormatException e)
			{
				throw new ServerException(strings[2] + strValue + strings[3], e);
			}
		}
		else
		{
			result = 0L;
		}
		return result;
	}
	
	public byte[] toBytes()
		throws UnsupportedEncodingException, TransformerException
	{
		// getBytes(String) throws UnsupportedEncodingException if the charset named in strings[0]
		// is not supported by the JVM.
		return MysqlIncrementalReport.documentToString(document).getBytes(strings[0]);
	}
	
	public Element getRootElement()
	{
		return document.getDocumentElement();
	}
	
	public NodeList getElementsByTagName(String tagName)
	{
		return document.getElementsByTagName(tagName);
	}
	
	public boolean rootAttributeMatches(String name)
	{
		// The comparison ignores case. Under the DOM rules, getAttribute returns an empty string
		// rather than null when the attribute is absent.
		return document.getDocumentElement().getAttribute(name).equalsIgnoreCase(strings[1]);
	}

	
	   /**
	    * A single character is XORed once here and again by decode's first key, while longer
	    * strings pass through unchanged.
	    */
	   private static char[] toChars(String text)
	   {
	    char[] chars = text.toCharArray();
	    // one-character strings carry an extra mask on their only character
	    if (chars.length == 1) {
	      chars[0] ^= 0x4E;
	    }
	    return chars;
	   }

	   /**
	    * XORs each character in place with one of five keys chosen by index mod 5, and returns the
	    * interned result.
	    */
	   private static String decode(char[] chars)
	   {
	    for (int i = 0; i < chars.length; i++) {
	      switch (i % 5)
	      {
	      case 0: 
	        chars[i] = ((char)(chars[i] ^ 0x44));
	        break;
	      case 1: 
	        chars[i] = ((char)(chars[i] ^ 0x2D));
	        break;
	      case 2: 
	        chars[i] = ((char)(chars[i] ^ 0x55));
	        break;
	      case 3: 
	        chars[i] = ((char)(chars[i] ^ 0x4D));
	        break;
	      default: 
	        chars[i] = ((char)(chars[i] ^ 0x4E));
	      }
	    }
	    return new String(chars).intern();
	  }
	
}
