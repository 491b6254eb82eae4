package com.dalralin.backup.server.web.support;

import com.dalralin.util.web.WebDisplayErrorException;

/** A page action that collects errors while it reads a request. */
public interface PageAction
{
	/** Throws if errors were collected for the request. */
	public void checkErrors() throws WebDisplayErrorException;
}
