/*
 * Contract for a backup destination: implementations take a source date, then open returns the
 * stream the archive is written to.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

public abstract interface DestinationOutputStreamWrapper extends Serializable
{
	public abstract OutputStream open()
            throws ServerException;

	public abstract void setSourceDate(Date sourceDate);

}
