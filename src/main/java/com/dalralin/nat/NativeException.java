package com.dalralin.nat;

/** Thrown when a volume's details can't be read. */
public class NativeException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public NativeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
