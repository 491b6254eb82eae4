/*
 * Parses a resident attribute from its 24-byte compact header. Its content is described as one
 * extent, getDataSize bytes long, at the run's logical offset plus the header's getNameLength
 * value. Reads go through a ClusterStream over the owning record's buffer. remainderRuns is never
 * filled, so getTarget yields no extents.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.util.ArrayList;
import java.util.List;

public class ResidentAttribute extends Attribute {

	protected List runs = new ArrayList(1);
	protected List remainderRuns = new ArrayList(0);
	private ClusterStream stream;

	@Override
	public SeekableBlockInputStream getSource() {
		return new SeekableBlockInputStream(stream, runs);
	}

	@Override
	public SeekableBlockInputStream getTarget() {
		return new SeekableBlockInputStream(stream, remainderRuns);
	}

	@Override
	public void parse(byte[] buf, int base) throws FsException {
		BlockExtent block = new BlockExtent();
		BlockExtent remainder = new BlockExtent();
		BlockExtent b = getRun();
		CompactRecord c = new CompactRecord();
		setHeader(c);
		block.setPhysicalOffset(b.getPhysicalOffset());
		block.setLogicalOffset(b.getLogicalOffset());
		block.setLength(24);
		block.setBlockSize(b.getBlockSize());
		c.setBlock(block);
		c.setReader(getVolume());
		c.readBlock(buf, base);
		remainder.setPhysicalOffset(b.getPhysicalOffset());
		remainder.setLogicalOffset(b.getLogicalOffset() + c.getNameLength());
		remainder.setLength(c.getDataSize());
		remainder.setBlockSize(b.getBlockSize());
		runs.add(remainder);
		// Needs the record set beforehand, which create does before calling parse.
		stream = new ClusterStream(getRecord());
	}

}
