package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * An interface that describes how to navigate a file system's block usage
 */
public interface BlockNavigator {

	/**
	 * Determines if a specified block is allocated.
	 * 
	 * @param block
	 *            The block of interest.
	 * @return true if the block is allocated.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	public boolean isAllocated(long block) throws FsException, IOException;

	/**
	 * Obtains the block following the specified block.
	 * 
	 * @param block
	 *            The current block.
	 * @return The next block, -1 if there is none.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	public long next(long block) throws FsException, IOException;

	/**
	 * Finds the next allocated block.
	 * 
	 * @param block
	 *            The current block.
	 * @return The next allocated block, -1 if there is none.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	public long findAllocated(long block) throws FsException, IOException;

	/**
	 * Find the next free block.
	 * 
	 * @param block
	 *            The current block.
	 * @return The next free block, -1 if there is none.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	public long findFree(long block) throws FsException, IOException;

	/**
	 * Finds the location of the first block in the file system.
	 * 
	 * @return the position of the first block.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If error reading first.
	 */
	public long first() throws FsException, IOException;

	/**
	 * Finds the location of the last block in the file system.
	 * 
	 * @return the position of the last block.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If error reading last.
	 */
	public long last() throws FsException, IOException;

}
