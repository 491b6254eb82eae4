/*
 * Reads and writes a 36-byte header at the front of a backing file, followed by one
 * length-prefixed payload block. The header holds two magic values, a signature size, a block
 * size, a dirty flag, three unsigned 32-bit fields (length, data offset, data length), a third
 * magic value and the block size prefix. A layer starts unloaded: initialize writes a fresh header
 * into an empty file, load parses and checks an existing one, and release writes the dirty field
 * and resets the fields. writeBlock and readBlock store and fetch the block through inherited int
 * scratch buffers, and both initialize and writeBlock report growth to a QuotaTracker.
 */
package com.dalralin.backup.server.filelayer.header;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class HeaderFileLayer extends FileLayer {
	private static Logger LOG = Logger.getLogger(HeaderFileLayer.class
			.getName());

	public static final String NAME = decode("");
	/**
	 * Equals OFFSET_PAYLOAD (32 + 4), so skipping it lands on the first payload byte.
	 */
	public static final long HEADER_SIZE = 36L;

	/**
	 * Written at OFFSET_BLOCK_SIZE, and readHeader rejects a file unless the value reads back
	 * exactly.
	 */
	private static final long BLOCK_SIZE = 65536L;
	private static final long MAGIC_1 = 1748463606L;
	private static final long MAGIC_2 = 1748463869L;
	private static final long MAGIC_3 = 1748463608L;

	/**
	 * Stored as a 2-byte field and checked on load, while LENGTH_SIZE is the width of each 4-byte
	 * field used to chain the offsets below.
	 */
	private static final int SIGNATURE_SIZE = 26;
	private static final int LENGTH_SIZE = 4;

	protected static final long OFFSET_MAGIC_1 = 0L;
	protected static final long OFFSET_MAGIC_2 = 4L;
	protected static final long OFFSET_SIGNATURE = 8L;
	protected static final long OFFSET_BLOCK_SIZE = 10L;

	/**
	 * 10 + 4 = 14, so the 2-byte dirty flag fills bytes 14 and 15, just before OFFSET_FILE_LENGTH
	 * at 16.
	 */
	private static final long OFFSET_DIRTY_FLAG = OFFSET_BLOCK_SIZE
			+ LENGTH_SIZE;

	protected static final long OFFSET_FILE_LENGTH = 16L;

	/**
	 * Each offset adds one 4-byte field: data offset 20, data length 24, MAGIC_3 28, block header
	 * 32, payload 36.
	 */
	protected static final long OFFSET_DATA_OFFSET = OFFSET_FILE_LENGTH
			+ LENGTH_SIZE;

	protected static final long OFFSET_DATA_LENGTH = OFFSET_DATA_OFFSET
			+ LENGTH_SIZE;

	protected static final long OFFSET_MAGIC_3 = OFFSET_DATA_LENGTH
			+ LENGTH_SIZE;

	protected static final long OFFSET_BLOCK_HEADER = OFFSET_MAGIC_3
			+ LENGTH_SIZE;

	protected static final long OFFSET_PAYLOAD = OFFSET_BLOCK_HEADER
			+ LENGTH_SIZE;

	protected byte[] headerBytes;
	protected ByteBuffer headerBuffer;

	protected byte[] blockBytes;
	protected ByteBuffer blockBuffer;

	/**
	 * Filled from arguments by initialize or from the header by load; resetState sets dataOffset
	 * back to -1.
	 */
	private long dataOffset;
	private long dataLength;

	/**
	 * Entries are picked by index in the exception messages and toString labels below, so
	 * reordering them changes which text each throw reports.
	 */
	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };

	// message texts are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded) {
		// Each char is XORed with one of five keys chosen by its index modulo 5, so the same
		// routine both encodes and decodes.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 58;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public HeaderFileLayer(BackingFile b) throws FileLayerException {
		super(b);
		// Leaves length and dataOffset at -1 until load or initialize runs.
		resetState();
	}

	public void initialize(long length, long dataOffset, long dataLength,
			QuotaTracker tracker) throws FileLayerException {
		// Only a fresh layer may be initialized; a loaded layer already has a header in use.
		if (isLoaded()) {
			throw new FileLayerException(STRINGS[11]);
		}
		try {
			long currentLength = this.headerBytesLength.length();
			// Both must be zero, because a non-empty file or a moved position means existing bytes
			// would be overwritten.
			if ((currentLength != 0L) || (this.headerBytesLength.position() != 0L)) {
				throw new FileLayerException(STRINGS[9]
						+ this.headerBytesLength.length() + STRINGS[10]
						+ this.headerBytesLength.position()
						+ STRINGS[13]);
			}
			setLoading(true);
			// Stored before writeHeader, which serializes these three fields.
			this.length = length;
			this.dataOffset = dataOffset;
			this.dataLength = dataLength;

			writeHeader();

			setLoaded(true);

			try {
				// Since currentLength was checked to be zero, the charge equals the file's whole
				// length after the header is written.
				long newLength = this.headerBytesLength.length();
				tracker.addBytes(newLength - currentLength);

			} catch (IOException ex) {
				throw new FileLayerException(
						STRINGS[12], ex);
			}
		} catch (IOException ex) {
			throw new FileLayerException(STRINGS[14],
					ex);
		}
	}

	public static FileInputStream openStream(File base, String filename)
			throws ServerException {
		File file = null;
		HeaderFileLayer hfl = null;
		BackingFile bf = null;
		FileInputStream fis = null;
		try {
			try {
				// File(File, String) throws NullPointerException when filename is null, and it is
				// rewrapped as a ServerException.
				file = new File(base, filename);
			} catch (NullPointerException ex) {
				throw new ServerException(STRINGS[23], ex);
			}
			bf = new BackingFile(file, STRINGS[22], true);
			hfl = new HeaderFileLayer(bf);
			// Loading a throwaway layer checks the magic values, signature size and block size
			// before any stream is opened.
			hfl.load();
			fis = new FileInputStream(file);
			// Skipping HEADER_SIZE leaves the stream at byte 36, so the caller reads only the
			// payload.
			fis.skip(HEADER_SIZE);
		} catch (FileNotFoundException ex) {
			// file is non-null here, since it is assigned before any call that can throw
			// FileNotFoundException.
			throw new ServerException(STRINGS[20]
					+ file.getAbsolutePath() + STRINGS[21]);
		} catch (IOException ex) {
			throw new ServerException(STRINGS[19]
					+ file.getAbsolutePath() + STRINGS[21]);
		} finally {
			// Runs on success and failure alike; the returned stream is separate from the layer
			// and BackingFile, and the caller must close it.
			if (hfl != null) {
				hfl.release();
			}
			if (bf != null) {
				bf.close();
			}
		}
		return fis;
	}

	public void load() throws FileLayerException {
		// A second load is refused, so release must run before this layer is loaded again.
		if (isLoaded()) {
			throw new FileLayerException(STRINGS[16]);
		}
		readHeader();
		setLoaded(true);
	}

	public void release() throws FileLayerException {
		if (isLoaded()) {
			// The flush happens only when this layer owns the file.
			if (this.ownsFile) {
				try {
					this.headerBytesLength.flush();
				} catch (IOException ex) {
					throw new FileLayerException(
							STRINGS[15], ex);
				}
			}
			setLoading(false);
			// The dirty field is written while the layer still counts as loaded, and only then are
			// the fields reset, so a released layer must be loaded or initialized again before
			// use.
			updateDirtyField();
			setLoaded(false);

			resetState();
		}
	}

	@Override
	public void save() throws FileLayerException {
		// Fails when assertions are enabled and does nothing otherwise, since a header is written
		// only through initialize and writeBlock.
		assert (false);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		// Three labeled fields, one per line, follow the superclass text.
		buf.append(STRINGS[8]).append(this.length).append("\n");
		buf.append(STRINGS[7]).append(this.dataOffset).append("\n");
		buf.append(STRINGS[6]).append(this.dataLength).append("\n");
		return buf.toString();
	}

	/**
	 * Write a new header: see initialize.
	 */
	public void writeHeader(long length, long dataOffset, long dataLength,
			QuotaTracker tracker) throws FileLayerException {
		// Same preconditions as initialize: the layer is not loaded and the file is empty at
		// position zero.
		initialize(length, dataOffset, dataLength, tracker);
	}

	/**
	 * @return The first field of the header, the length (the file's id).
	 */
	public long getFileId() {
		return this.length;
	}

	public long getBytes() {
		// Returns the same stored length field as getFileId, which is -1 before load or
		// initialize.
		return this.length;
	}

	public long getDataOffset() {
		return this.dataOffset;
	}

	public long getDataLength() {
		return this.dataLength;
	}

	/**
	 * Writes MAGIC_3 at 28, the payload size as a 4-byte unsigned value at 32 and the payload from
	 * 36, then charges the quota size + 4, so a 100-byte buffer adds 104.
	 */
	public void writeBlock(HeaderBuffer buf, QuotaTracker tracker)
			throws FileLayerException {
		try {
			writeUnsignedInt(MAGIC_3, OFFSET_MAGIC_3);

			ByteUtil.putUnsignedInt(this.intBytes, 0, buf.getSize());

			write(this.intBuffer, OFFSET_BLOCK_HEADER);
			// A fresh wrap starts at position 0, so the whole array is written.
			this.blockBuffer = ByteBuffer.wrap(buf.getBytes());
			write(this.blockBuffer, OFFSET_PAYLOAD);

			tracker.addBytes(buf.getSize() + LENGTH_SIZE);
		} catch (IOException ex) {
			throw new FileLayerException(
					STRINGS[1],
					ex);
		} catch (UtilException ex) {
			throw new FileLayerException(STRINGS[0],
					ex);
		}
	}

	/**
	 * Requires a loaded layer and checks MAGIC_3 before trusting the stored size.
	 */
	public HeaderBuffer readBlock() throws FileLayerException {
		ensureLoaded();
		int value = 0;
		HeaderBuffer ret = null;
		try {
			verifyMagic(MAGIC_3, readUnsignedInt(OFFSET_MAGIC_3));

			read(this.intBuffer, OFFSET_BLOCK_HEADER);
			long size = ByteUtil.getUnsignedInt(this.intBytes, 0);
			// Bytes actually present after the payload offset, so a corrupt size cannot allocate
			// past the file; a 100-byte file gives 64, which rejects a stored size of 80 and
			// accepts 64.
			long available = this.headerBytesLength.length() - OFFSET_PAYLOAD;
			// The Integer.MAX_VALUE bound keeps the int cast below from overflowing.
			if (size < 0L || size > available || size > Integer.MAX_VALUE) {
				throw new IOException("block size " + size
						+ " exceeds available length " + available);
			}
			value = (int) size;

			ret = new HeaderBuffer(value);
			// getBuffer rewinds, so the read fills the new array from index 0.
			read(ret.getBuffer(), OFFSET_PAYLOAD);
		} catch (IOException ex) {
			throw new FileLayerException(
					STRINGS[5], ex);
		} catch (UtilException ex) {
			throw new FileLayerException(
					STRINGS[4], ex);
		}
		return ret;
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		try {
			// The current dirty value goes to bytes 14–15 as an unsigned short; the causes are
			// dropped from both wrapped exceptions.
			ByteUtil.putUnsignedShort(this.shortBytes, 0, getDirtyValue());
			write(this.shortBuffer, OFFSET_DIRTY_FLAG);
		} catch (IOException ex) {
			throw new FileLayerException(STRINGS[18]);
		} catch (UtilException ex) {
			throw new FileLayerException(STRINGS[17]);
		}
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		// Synchronized, and it reads the same 2-byte field at offset 14.
		return readShort(OFFSET_DIRTY_FLAG);
	}

	private void resetState() {
		// -1 marks these fields as unset until load or initialize fills them.
		this.length = -1L;
		this.dataOffset = -1L;
		// A new zeroed 8-byte scratch array and its wrapper replace the old ones on each reset.
		this.headerBytes = new byte[8];
		Arrays.fill(this.headerBytes, (byte) 0);
		this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
	}

	/**
	 * Writes the fields in offset order from 0 through 24; bytes from 28 on stay untouched until
	 * writeBlock.
	 */
	private void writeHeader() throws FileLayerException {
		try {
			writeUnsignedInt(MAGIC_1, OFFSET_MAGIC_1);
			writeUnsignedInt(MAGIC_2, OFFSET_MAGIC_2);

			ByteUtil.putUnsignedShort(this.shortBytes, 0, SIGNATURE_SIZE);
			write(this.shortBuffer, OFFSET_SIGNATURE);

			ByteUtil.putUnsignedInt(this.intBytes, 0, BLOCK_SIZE);
			write(this.intBuffer, OFFSET_BLOCK_SIZE);

			ByteUtil.putUnsignedShort(this.shortBytes, 0, getDirtyValue());
			write(this.shortBuffer, OFFSET_DIRTY_FLAG);

			ByteUtil.putUnsignedInt(this.intBytes, 0, this.length);
			write(this.intBuffer, OFFSET_FILE_LENGTH);

			ByteUtil.putUnsignedInt(this.intBytes, 0, this.dataOffset);
			write(this.intBuffer, OFFSET_DATA_OFFSET);

			ByteUtil.putUnsignedInt(this.intBytes, 0, this.dataLength);
			write(this.intBuffer, OFFSET_DATA_LENGTH);
		} catch (IOException ex) {
			throw new FileLayerException(
					STRINGS[1],
					ex);
		} catch (UtilException ex) {
			throw new FileLayerException(STRINGS[0],
					ex);
		}
	}

	private void readHeader() throws FileLayerException {
		try {
			// All three checks run before any field is assigned, so a file with a wrong magic,
			// signature size or block size throws without changing this layer's state.
			verifyMagic(MAGIC_1, readUnsignedInt(OFFSET_MAGIC_1));
			verifyMagic(MAGIC_2, readUnsignedInt(OFFSET_MAGIC_2));

			read(this.shortBuffer, OFFSET_SIGNATURE);
			verifyShort(SIGNATURE_SIZE, ByteUtil.getUnsignedShort(this.shortBytes, 0));

			read(this.intBuffer, OFFSET_BLOCK_SIZE);
			verifyInt(BLOCK_SIZE, ByteUtil.getUnsignedInt(this.intBytes, 0));

			read(this.shortBuffer, OFFSET_DIRTY_FLAG);
			// Dirty value, length and offsets are taken as stored, with no range check; the causes
			// are dropped from the wrapped exceptions below.
			setDirtyValue(ByteUtil.getUnsignedShort(this.shortBytes, 0));

			read(this.intBuffer, OFFSET_FILE_LENGTH);
			setLength(ByteUtil.getUnsignedInt(this.intBytes, 0));

			read(this.intBuffer, OFFSET_DATA_OFFSET);
			this.dataOffset = ByteUtil.getUnsignedInt(this.intBytes, 0);

			read(this.intBuffer, OFFSET_DATA_LENGTH);
			this.dataLength = ByteUtil.getUnsignedInt(this.intBytes, 0);
		} catch (IOException ex) {
			throw new FileLayerException(
					STRINGS[2]);
		} catch (UtilException ex) {
			throw new FileLayerException(
					STRINGS[3]);
		}
	}
}
