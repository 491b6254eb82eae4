/*
 * A sized source whose readBlock fills a caller's byte array.
 */
package com.dalralin.backup.server.fs;

public interface DataSource {

	public int size();
	public void readBlock(byte[] out,int offset) throws FsException;
	
}
