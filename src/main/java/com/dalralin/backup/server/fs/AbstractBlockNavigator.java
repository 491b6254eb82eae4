/*
 * Finds the next allocated or free block by stepping with next() and testing each block with
 * isAllocated(); subclasses supply both, and first() defaults to block 0.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

public abstract class AbstractBlockNavigator implements BlockNavigator {

	/*
	 * (non-Javadoc)
	 * 
	 * See BlockNavigator.findAllocated(long)
	 */
	@Override
	public long findAllocated(long blockNumber) throws FsException, IOException {
		// The start block is never tested: a search from 5 checks 6 onward, and a -1 from next()
		// ends it.
		blockNumber = next(blockNumber);
		while (blockNumber != -1) {
			if (isAllocated(blockNumber)) {
				return blockNumber;
			}
			blockNumber = next(blockNumber);
		}

		return -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * See BlockNavigator.findFree(long)
	 */
	@Override
	public long findFree(long blockNumber) throws FsException, IOException {
		blockNumber = next(blockNumber);
		while (blockNumber != -1) {
			if (!isAllocated(blockNumber)) {
				return blockNumber;
			}
			blockNumber = next(blockNumber);
		}
		return -1;
	}

	@Override
	public long first() throws FsException, IOException {
		return 0;
	}

}
