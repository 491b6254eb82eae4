/*
 * Models one attribute parsed from a record buffer. The static create factory checks byte 8 of the
 * header to pick a resident or non-resident subclass and wires in the codec, extent, data source
 * and owning record. It then lets the subclass parse its header, sets the extent's length to the
 * header size and reads the name. The FileInfo view reports type and name from the header's
 * getOffset value, which getSize returns; the value 128 is the plain case.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FileInfo;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockDevice;

public abstract class Attribute implements FileInfo {

	/**
	 * Type codes spaced 0x10 apart, from 0x00 up to 0x100.
	 */
	public final static int TYPE_00 = 0x00;
	public final static int TYPE_10 = 0x10;
	public final static int TYPE_20 = 0x20;
	public final static int TYPE_30 = 0x30;
	public final static int TYPE_40 = 0x40;
	public final static int TYPE_50 = 0x50;
	public final static int TYPE_60 = 0x60;
	public final static int TYPE_70 = 0x70;
	public final static int TYPE_80 = 0x80;
	public final static int TYPE_90 = 0x90;
	public final static int TYPE_A0 = 0xa0;
	public final static int TYPE_B0 = 0xb0;
	public final static int TYPE_C0 = 0xc0;
	public final static int TYPE_D0 = 0xd0;
	public final static int TYPE_E0 = 0xe0;
	public final static int TYPE_F0 = 0xf0;
	public final static int TYPE_100 = 0x100;
	protected ByteCodec volume;
	/**
	 * Extent where the header sits; create stores the caller's own object here and rewrites its
	 * length.
	 */
	protected BlockExtent run;
	protected BlockDevice dataSource;
	protected BaseRecord header;
	protected NodeCache record;
	protected String name;

	protected Attribute() {
	}

	/**
	 * Copies references only, so the copy and the source share the same extent, header, record and
	 * codec objects.
	 */
	protected Attribute(Attribute attribute) {
		this.volume = attribute.volume;
		this.run = attribute.run;
		this.dataSource = attribute.dataSource;
		this.header = attribute.header;
		this.record = attribute.record;
		this.name = attribute.name;
	}

	public void setVolume(ByteCodec volume) {
		this.volume = volume;
	}

	public ByteCodec getVolume() {
		return volume;
	}

	public BlockExtent getRun() {
		return run;
	}

	public void setRun(BlockExtent run) {
		this.run = run;
	}

	public BaseRecord getHeader() {
		return header;
	}

	public void setHeader(BaseRecord header) {
		this.header = header;
	}

	public BlockDevice getDataSource() {
		return dataSource;
	}

	public void setDataSource(BlockDevice dataSource) {
		this.dataSource = dataSource;
	}

	public NodeCache getRecord() {
		return record;
	}

	public void setRecord(NodeCache record) {
		this.record = record;
	}

	public String getName2() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return getHeader().getOffset();
	}

	/* the name is stored as little-endian UTF-16 */
	protected void readName(BaseRecord h, byte[] buf, int base) {
		// Reads h.getKind() characters starting h.getOwner() bytes past base, two bytes each, low
		// byte first; bytes 0x24 0x00 give '$'. If the shared loopGuard flag is set, only the
		// first character is read.
		char[] c = new char[h.getKind()];
		base = base + h.getOwner();
		int i = 0;
		while (i < c.length) {
			c[i] = (char) ((buf[base + i * 2] & 0xff) | ((buf[base + i * 2 + 1] & 0xff) << 8));
			i++;
			if (AbstractIndexBlock.loopGuard) {
				break;
			}
		}
		name = new String(c);
	}

	public abstract void parse(byte[] buf, int base) throws FsException;

	public static Attribute create(ByteCodec volume, BlockExtent run, BlockDevice dataSource,
			NodeCache record, byte[] buf, int base) throws FsException {
		Attribute a;
		/* byte 8 of the header tells resident from non-resident attributes */
		if ((buf[base + 8]) == 0) {
			a = new ResidentAttribute();
		} else {
			a = new NonResidentAttribute();
		}
		// Volume, extent and record must be set before parse, because both subclasses' parse
		// methods read them.
		a.setVolume(volume);
		a.setRun(run);
		a.setDataSource(dataSource);
		a.setRecord(record);
		a.parse(buf, base);
		// The extent object the caller passed in is changed here: its length becomes the parsed
		// header size.
		run.setLength(a.getHeader().getSize());
		a.setRun(run);
		BaseRecord h = a.getHeader();
		// Long arithmetic keeps this bound check from overflowing. For base 0, name offset 64 and
		// 4 characters, the buffer needs at least 72 bytes; otherwise FsException is thrown before
		// any name byte is read.
		long nameStart = (long) base + h.getOwner();
		if (h.getKind() < 0 || h.getOwner() < 0 || base < 0
				|| nameStart + 2L * h.getKind() > buf.length) {
			throw new FsException("attribute name exceeds record bounds");
		}
		a.readName(h, buf, base);
		return a;
	}

	@Override
	public int getType() {
		if (getSize() == 128) {
			return 0;
		}
		return 1;
	}

	@Override
	public String getName() {
		// With size 128 the bare name is returned and getType gives 0; otherwise getType gives 1
		// and the size in hex is prefixed, so size 0x90 and name x give 90|x.
		if (getSize() == 128) {
			return getName2();
		}
		return Long.toHexString(getSize()) + "|" + getName2();
	}

}
