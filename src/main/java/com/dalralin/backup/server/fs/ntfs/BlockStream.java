/*
 * Reads a record's data stream in units of cluster size shifted left by getOwnerGroup, keeping one
 * unit in buffer. read copies from that buffer and loads the next unit whenever position2 lands on
 * a unit boundary. seek loads a unit itself only for unaligned offsets. A unit whose runs mix zero
 * and nonzero block sizes is read raw into rawBuffer and decompressed by Lz77Decoder; any other
 * unit is read straight into buffer.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class BlockStream extends SeekableBlockInputStream
{

	public BlockStream(ByteCodec fileSystem, BlockDevice source, List blocks, BootSector volume, ExtendedRecord data)
	{
		super(source, blocks);

		long clusterSize = (long) volume.getSectorsPerCluster() * (long) volume.getBytesPerSector();
		int unitShift = data.getOwnerGroup();

		// Rejects shifts whose product would overflow an int; 4096-byte clusters with shift 4 give
		// 65536-byte units.
		if (clusterSize <= 0L || unitShift < 0 || unitShift > 30 || clusterSize > (Integer.MAX_VALUE >> unitShift))
			throw new IllegalArgumentException("Invalid block size: cluster size " + clusterSize + ", unit shift " + unitShift);

		this.blockSize = (int) (clusterSize << unitShift);
		this.length = data.getDataLength();
		this.buffer = new byte[this.blockSize];
		this.rawBuffer = new byte[this.blockSize];

		this.fileSystem = fileSystem;
	}

	protected void loadBlock(int block) throws IOException
	{
		int blockLen = this.blockSize;
		super.seek((long) block * this.blockSize);

		if (isCompressed())
		{
			int len = 0;

			while (len < rawBuffer.length)
			{
				len += super.read(rawBuffer, len, rawBuffer.length - len);
			}

			// The final unit may be partial: with length 10000 and 4096-byte units, unit 2
			// decompresses 10000 % 4096 = 1808 bytes.
			if (block == length / blockSize)
				blockLen = (int) (length % blockSize);

			new Lz77Decoder(fileSystem, rawBuffer, buffer).decompress(blockLen);
		}
		else
		{
			int len = 0;

			while (len < buffer.length)
			{
				len += super.read(buffer, len, buffer.length - len);
			}
		}
	}

	protected boolean isCompressed()
	{
		int nonzeroBlocks = 0;
		int zeroBlocks = 0;
		int blockCount = 0;

		// Starts at minus the superclass position and adds run lengths until a whole unit is
		// covered, counting zero and nonzero block-size runs on the way.
		for (long dataLength = -this.position; dataLength < this.blockSize;)
		{
			BlockExtent run = (BlockExtent) this.blocks.get(this.blockIndex + blockCount);
			blockCount++;
			dataLength += run.getLength();

			if (run.getBlockSize() == 0)
				zeroBlocks++;
			else
				nonzeroBlocks++;
		}

		// The product is nonzero only when both kinds of run occur inside the unit.
		return zeroBlocks * nonzeroBlocks != 0;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (eof)
			throw new EOFException();

		if (position2 == this.length)
		{
			this.eof = true;

			return -1;
		}

		// An aligned position means the buffer does not yet hold this unit, so it is loaded before
		// copying.
		if (position2 % this.blockSize == 0L)
			loadBlock((int) (this.position2 / this.blockSize));

		int len = length;

		if (len > this.blockSize - this.position2 % this.blockSize)
			len = (int) (this.blockSize - this.position2 % this.blockSize);

		if (len > this.length - this.position2)
			len = (int) (this.length - this.position2);

		System.arraycopy(this.buffer, (int) (this.position2 % this.blockSize), buffer, offset, len);
		this.position2 += len;

		return len;
	}

	@Override
	public long getBytesRead()
	{
		return this.position2;
	}

	@Override
	public void seek(long offset) throws IOException
	{
		// Aligned offsets are left for read to load; an unaligned offset reloads unless position2
		// is already inside the same unit, whose buffer is then current.
		if (offset % this.blockSize != 0 && (this.position2 % this.blockSize == 0 || offset / this.blockSize != this.position2 / this.blockSize))
		{
			loadBlock((int) (offset / this.blockSize));
		}

		this.position2 = offset;
	}

	private ByteCodec fileSystem;
	private long position2;
	private int blockSize;
	private long length;
	private byte[] buffer;
	private byte[] rawBuffer;
}
