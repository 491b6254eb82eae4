package com.dalralin.util.web.util;

import java.util.Hashtable;

/** The errors found in a form: the message of each field in error, by the
 * field's name.
 */
public class Errortable
	extends Hashtable<String, String>
{
	private static final long serialVersionUID = 1L;

	public void addError(String field, String message)
	{
		put(field, message);
	}
}
