package com.dalralin.backup.server.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLElementTest
{
	@Test
	public void anAttributeWithAQuoteKeepsItsName()
	{
		assertTrue(XMLElement.createAttributeString("name", "it's").startsWith("name"));
	}
}
