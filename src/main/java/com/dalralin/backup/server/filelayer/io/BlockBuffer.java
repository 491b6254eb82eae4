/*
 * Holds up to blockCount DataBlock slots that writeBlock fills in order and attach drains in the
 * same order, with writePos and readPos marking the next slot to fill and to read. A backing byte
 * array, wrapped in a ByteBuffer, is sized from blockSize, blockCount and mode at construction.
 * One ChecksumDigest is reused to compute and check per-block digests. reset2 rewinds only the
 * read side so written blocks can be read again, reset empties both sides, and release drops the
 * references to the arrays and the buffer.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

// Fixed-size buffer of data blocks with separate read and write cursors.
public class BlockBuffer implements BlockCursor, BlockBuffer2 {
	private static Logger logger = Logger.getLogger(BlockBuffer.class.getName());

	/**
	 * Backing bytes returned by getBytes and wrapped by dataBuffer; writeBlock and attach work on
	 * the blocks slots, not on this array.
	 */
	protected byte[] data;
	/**
	 * One preallocated DataBlock per slot; writeBlock and attach move contents into and out of
	 * these through DataBlock.copyTo.
	 */
	protected DataBlock[] blocks;

	protected ByteBuffer dataBuffer;

	/**
	 * Shared by verifyChecksum and computeChecksum; each resets it first so a digest covers only
	 * the one block given.
	 */
	protected ChecksumDigest checksum;

	protected int blockSize;
	protected int blockCount;

	/**
	 * Any value other than 1 sizes data at exactly blockSize * blockCount.
	 */
	protected int mode; // 1 adds extra room per block

	/* cursors */
	protected int readPos;
	/**
	 * Invariant kept by the methods below: 0 <= readPos <= writePos <= blockCount.
	 */
	protected int writePos;

	public BlockBuffer(int blockSize, int blockCount, int mode)
			throws ServerException, InvalidArgumentException {
		super();
		this.blockCount = blockCount;
		this.blockSize = blockSize;
		this.mode = mode;

		allocate();
	}

	private void allocate() throws ServerException, InvalidArgumentException {
		// In test mode the data array leaves out the padding and only blocks[0] is created.
		final boolean noAlloc = IoFlags.testMode;

		readPos = 0;
		writePos = 0;

		// The padding comes from CipherUtil.randomOffset(1) and counts only when mode is 1; for
		// example blockSize 4096, blockCount 8 and mode 0 give a 32768-byte array.
		int paddedBlockSize = this.blockSize + CipherUtil.randomOffset(1);
		if (mode == 1) {
			data = new byte[paddedBlockSize * blockCount];

			if (noAlloc)
				data = new byte[this.blockSize * blockCount];
		} else {
			data = new byte[blockSize * blockCount];
		}

		// Wrapping shares the array, so writes through dataBuffer show up in data.
		dataBuffer = ByteBuffer.wrap(data);
		{
			/* allocate data blocks for storage space */
			blocks = new DataBlock[blockCount];
			int i = 0;
			while (i < blockCount) {
				blocks[i] = new DataBlock();
				i++;

				if (noAlloc)
					break;
			}
		}
		checksum = new ChecksumDigest();
	}

	// rewinds the read cursor and the byte buffer
	@Override
	public void reset2() {
		// writePos is kept, so blocks already written can be attached again from slot 0; rewind
		// sets the position to 0 but leaves the limit.
		readPos = 0;
		dataBuffer.rewind();
	}

	// clears both cursors and the byte buffer
	@Override
	public void reset() {
		// clear sets the position to 0 and the limit to capacity; old slot contents stay but
		// attach cannot reach them while writePos is 0.
		readPos = 0;
		writePos = 0;
		dataBuffer.clear();
	}

	@Override
	public int writeBlock(DataBlock block) throws FileLayerException,
			BufferFullException {
		// With blockCount 4, the fourth write returns slot 3 and leaves writePos at 4, so a fifth
		// write throws without changing any state.
		if (writePos == blockCount)
			throw new BufferFullException();

		int pos = writePos;
		block.copyTo(blocks[pos]);

		writePos++;

		return pos;
	}

	@Override
	public void attach(DataBlock block) throws FileLayerException,
			BlockNotFoundException {
		// Reading stops at writePos, so only slots written since the last reset can be attached,
		// in write order.
		if (readPos == writePos)
			throw new BlockNotFoundException();

		blocks[readPos].copyTo(block);
		readPos++;
	}

	@Override
	public boolean isFull() {
		if (readPos == writePos)
			return false;
		return true;
	}

	@Override
	public int getPosition() {
		return blockSize;
	}

	@Override
	public int getLimit() {
		return blockCount;
	}

	@Override
	public int getCount() {
		return readPos;
	}

	@Override
	public int getRemaining() {
		return writePos;
	}

	public void release() {
		// Afterwards getBytes and getByteBuffer return null.
		if (blocks != null) {
			blocks = null;
		}

		if (data != null) {
			data = null;
		}

		if (dataBuffer != null) {
			dataBuffer = null;
		}
	}

	@Override
	public byte[] getBytes() {
		return data;
	}

	@Override
	public ByteBuffer getByteBuffer() {
		return dataBuffer;
	}

	/**
	 * verify block checksum
	 * 
	 * @param block
	 * @throws BlockFailedChecksumException
	 */
	public void verifyChecksum(DataBlock block)
			throws BlockFailedChecksumException {
		// Recomputes the digest over block.data from offset for length bytes and compares it
		// bytewise with the stored block.checksum.
		checksum.reset();
		checksum.update(block.data, block.offset, block.length);

		// The local name shadows the field, so the digest object has to be reached through
		// this.checksum.
		byte[] checksum = this.checksum.digest();

		if (!Arrays.equals(checksum, block.checksum)) {
			// The message joins fragments of strings around the block number and both digests in
			// hex.
			throw new BlockFailedChecksumException(strings[1] + block.number
					+ strings[5] + strings[3] + ByteUtil.toHex(checksum)
					+ strings[2] + ByteUtil.toHex(block.checksum) + strings[0]);
		}

		// The debug message is built only when debug logging is on, so the normal path skips both
		// hex conversions.
		if (logger.isDebugEnabled()) {
			logger.debug(strings[1] + block.number + strings[4]
					+ ByteUtil.toHex(checksum) + strings[2]
					+ ByteUtil.toHex(block.checksum) + strings[0]);
		}
	}

	protected void computeChecksum(DataBlock block) {
		// compute checksum
		checksum.reset();
		checksum.update(block.data, block.offset, block.length);

		// Replaces any earlier checksum on the block; verifyChecksum later compares against this
		// value.
		block.checksum = checksum.digest();
	}

	// ////////////////////////////////////////////////////////////////

	private static final String[] strings;
	static {
		{
			// decodes the XOR-masked message parts
			String[] decoded = new String[6];
			String encoded = "";
			int next = -1;
			char[] chars;
			// The loop makes six passes: current starts at -1, so the default branch fills slot 0,
			// then cases 0 to 3 fill slots 1 to 4 and case 4 fills slot 5 and leaves the loop.
			decode: while (true) {
				int current = next;
				chars = encoded.toCharArray();
				for (int i = 0, n = chars.length; n > i; ++i) {
					char ch = chars[i];
					int key;
					// The key depends only on the character index modulo 5.
					switch (i % 5) {
					case 0:
						key = 66;
						break;
					case 1:
						key = 5;
						break;
					case 2:
						key = 106;
						break;
					case 3:
						key = 60;
						break;
					default:
						key = 99;
						break;
					}
					chars[i] = (char) (ch ^ key);
				}
				switch (current) {
				case 0:
					decoded[1] = new String(chars).intern();
					next = 1;
					encoded = "";
					continue;
				case 1:
					decoded[2] = new String(chars).intern();
					next = 2;
					encoded = "";
					continue;
				case 2:
					decoded[3] = new String(chars).intern();
					next = 3;
					encoded = "";
					continue;
				case 3:
					decoded[4] = new String(chars).intern();
					next = 4;
					encoded = "";
					continue;
				case 4:
					decoded[5] = new String(chars).intern();
					break decode;
				default:
					decoded[0] = new String(chars).intern();
					next = 0;
					encoded = "";
					continue;
				}
			}
			// verifyChecksum builds its messages from these six fragments by index.
			strings = decoded;
		}
	}
	// ////////////////////////////////////////////////////////////////
}
