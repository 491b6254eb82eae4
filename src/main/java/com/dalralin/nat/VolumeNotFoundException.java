package com.dalralin.nat;

/** Thrown when no volume is mounted at a path. */
public class VolumeNotFoundException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public VolumeNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
