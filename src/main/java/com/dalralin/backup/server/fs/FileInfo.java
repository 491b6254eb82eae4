package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

/**
 * Information about a file: its name, its type and its source and target
 * data as streams.
 */
public interface FileInfo {

	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;

	/**
	 * Gets the file's source data as a stream.
	 * 
	 * @return The source data.
	 */
	public SeekableBlockInputStream getSource();

	/**
	 * Gets the file's target data as a stream.
	 * 
	 * @return The target data.
	 */
	public SeekableBlockInputStream getTarget();

	public int getType();

	public String getName();
}
