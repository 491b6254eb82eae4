/*
 * Parses a non-resident attribute. parse reads a 72-byte extended header, then parseRuns walks the
 * packed run list and hands each extent to addRun. addRun fills runs up to the attribute's byte
 * limit and sends any excess to remainderRuns. getSource streams the first list, through a
 * BlockStream when bit 0 of the header group is set, and getTarget streams the excess.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class NonResidentAttribute extends Attribute {

	protected List runs;
	protected List remainderRuns;
	private long remaining;

	public NonResidentAttribute() {
		super();
		runs = new ArrayList(1);
		remainderRuns = new ArrayList(0);
	}

	public NonResidentAttribute(NonResidentAttribute a) {
		super(a);
		runs = new ArrayList(1);
		remainderRuns = new ArrayList(0);
		// Fresh lists hold the same extents, so later additions leave the source attribute's lists
		// unchanged, though the extent objects themselves are shared.
		runs.addAll(a.runs);
		remainderRuns.addAll(a.remainderRuns);
		remaining = a.remaining;
	}

	@Override
	public SeekableBlockInputStream getSource() {
		if ((header.getGroup() & 1) != 0) {
			return new BlockStream(getRecord().getCodec(),
					getDataSource(), runs, getRecord().getLayout(),
					(ExtendedRecord) getHeader());
		}
		return new SeekableBlockInputStream(getDataSource(), runs);
	}

	@Override
	public SeekableBlockInputStream getTarget() {
		return new SeekableBlockInputStream(getDataSource(), remainderRuns);
	}

	public void parseRuns(byte[] buf, int base) {
		int runOffs = 0;
		long offset = 0;
		BootSector s = getRecord().getLayout();
		int clusterSize;
		clusterSize = s.getSectorsPerCluster() * s.getBytesPerSector();
		// The run list starts at the header's getOwnerId offset. The byte limit is the data
		// length, or the block count when bit 0 of the group is set.
		int runList = ((ExtendedRecord) header).getOwnerId();
		remaining = ((ExtendedRecord) header).getDataLength();
		long l = ((ExtendedRecord) header).getBlockCount();
		if ((header.getGroup() & 1) != 0) {
			remaining = l;
		}
		do {
			// Each packed extent is decoded relative to the previous one's offset and advances the
			// position by its own encoded length; the walk ends at the first one that yields no
			// block.
			PackedExtent pe = new PackedExtent(buf, base + runList, offset, clusterSize);
			BlockExtent block = pe.getBlock();
			if (block == null) {
				if (!AbstractIndexBlock.loopGuard) {
					break;
				}
			}
			l -= block.getLength();
			runList += pe.getLength();
			offset = pe.getOffset();
			addRun(block);
			if (AbstractIndexBlock.loopGuard) {
				break;
			}
		} while (true);
	}

	public void addRunsFrom(NonResidentAttribute attribute) {
		// Extents of the other attribute, both kept and excess, are re-split against this
		// attribute's own limit.
		Iterator i = attribute.getSource().iterator();
		while (i.hasNext()) {
			addRun((BlockExtent) i.next());
			if (AbstractIndexBlock.loopGuard) {
				break;
			}
		}
		i = attribute.getTarget().iterator();
		while (i.hasNext()) {
			addRun((BlockExtent) i.next());
			if (AbstractIndexBlock.loopGuard) {
				break;
			}
		}
	}

	protected void addRun(BlockExtent run) {
		BootSector s = getRecord().getLayout();
		int clusterSize = s.getSectorsPerCluster() * s.getBytesPerSector();
		// Shortens the incoming extent in place. With 4096-byte clusters, 10000 bytes left and a
		// 16384-byte run at cluster 50, the run keeps 10000 bytes and the excess starts at cluster
		// 52, byte 1808, 6384 bytes long. Once the limit reaches 0, each later run is kept with
		// length 0 and moved whole to the excess.
		if (remaining <= run.getLength()) {
			// save remainder
			long length = run.getLength();
			BlockExtent remainder = new BlockExtent();
			run.setLength(remaining);
			remaining = 0;
			runs.add(run);
			remainder.setPhysicalOffset(run.getPhysicalOffset() + 
					(run.getLength() / clusterSize));
			remainder.setLogicalOffset(run.getLength() % clusterSize);
			remainder.setLength(length - run.getLength());
			remainder.setBlockSize(run.getBlockSize());
			remainderRuns.add(remainder);
			return;
		}
		runs.add(run);
		remaining -= run.getLength();
	}

	@Override
	public void parse(byte[] buf, int base) throws FsException {
		BlockExtent block = new BlockExtent();
		BlockExtent b = getRun();
		ExtendedRecord c = new ExtendedRecord();
		setHeader(c);
		block.setPhysicalOffset(b.getPhysicalOffset());
		block.setLogicalOffset(b.getLogicalOffset());
		block.setLength(72);
		block.setBlockSize(b.getBlockSize());
		c.setBlock(block);
		c.setReader(getVolume());
		c.readBlock(buf, base);
		parseRuns(buf, base);
	}
}
