package com.dalralin.util;

/**
 * Turns exceptions into text for logs, task errors and web pages.
 */
public class ErrorMessages
{
	private ErrorMessages()
	{
	}

	/**
	 * @return the message of t, or its class name when it has none.
	 */
	public static String getMessage(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		String msg = t.getMessage();
		return isBlank(msg) ? t.getClass().getName() : msg;
	}

	/**
	 * @return the first non-empty message down the chain of causes, or the
	 *         class name of the innermost cause when none has a message.
	 */
	public static String getUsefulMessage(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		Throwable last = t;
		for (Throwable c = t; c != null; c = nextCause(c))
		{
			if (!isBlank(c.getMessage()))
			{
				return c.getMessage();
			}
			last = c;
		}
		return last.getClass().getName();
	}

	/**
	 * @return the messages of t and its causes, joined by ": ". A message that
	 *         only repeats its cause (as new Exception(cause) makes) is left out.
	 */
	public static String describe(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (Throwable c = t; c != null; c = nextCause(c))
		{
			String msg = c.getMessage();
			Throwable cause = nextCause(c);
			if (isBlank(msg) || (cause != null && msg.equals(cause.toString())))
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append(": ");
			}
			sb.append(msg);
		}
		return sb.length() > 0 ? sb.toString() : getMessage(t);
	}

	public static String format(Throwable t)
	{
		return describe(t);
	}

	public static String formatException(Throwable t)
	{
		return describe(t);
	}

	public static String toMessage(Throwable t)
	{
		return describe(t);
	}

	private static Throwable nextCause(Throwable t)
	{
		Throwable cause = t.getCause();
		return cause == t ? null : cause;
	}

	private static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}
}
