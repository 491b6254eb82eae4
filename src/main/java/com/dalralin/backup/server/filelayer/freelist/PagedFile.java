package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.AbstractPagedFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class PagedFile extends AbstractPagedFile {

	private static Logger log = Logger.getLogger(PagedFile.class.getName());

	public static final String label;

	private static final long magicNumber = 3874284788L;

	private static final long extendedFormatLimit = 262400L;

	private static final long legacyFormatLimit = 262400L;

	private static final long secondaryMagic = 3874284776L;

	/**
	 * Marker written at the start of the data area of extended format files.
	 */
	private static final long extendedMagic = 4041733346L;

	/**
	 * Value stored in and expected from the header at reservedLengthOffset.
	 */
	private static final int reservedLength = 50;

	protected static final long magicOffset = 0L;

	protected static final long secondaryMagicOffset = 4L;

	protected static final long reservedLengthOffset = 8L;

	/**
	 * Offset of the header format marker (headerRecordLimit).
	 */
	protected static final long headerLimitOffset = 10L;

	/**
	 * Offset of the dirty field.
	 */
	private static final long dirtyOffset = 14L;

	private static final long lastCommitOffset = 16L;

	private static final long dataFileIdOffset = 20L;

	private static final long recordSizeOffset = 22L;

	private static final long pageSizeOffset = 24L;

	private static final long blockSizeOffset = 26L;

	private static final long checksumOffset = 28L;

	private static final long pageStrideOffset = 48L;

	private static final long pageCountOffset = 52L;

	private static final long trailerOffset = 56L;

	/**
	 * Location in the header page after the fixed header fields.
	 */
	protected static final long dataOffset = 60L;

	/**
	 * Location in the file after the page table region.
	 */
	protected static final long dataStart = dataOffset +
		PageTable.regionSize;

	/**
	 * Location at which pages begin for extended format files.
	 */
	protected static final long extendedDataStart = dataStart + 4L;

	/**
	 * Location at which pages begin for legacy format files.
	 */
	protected static final long legacyDataStart = dataStart;

	/**
	 * The number of entries per page.
	 */
	private int entriesPerPage;

	private PageTable pageTable;

	private Map pageIndex;

	/**
	 * When set, a dirty header does not stop the file from being read.
	 */
	private boolean needsRecovery = false;

	/**
	 * Selects how the file is flushed on save.
	 */
	private boolean autoSync = true;

	/**
	 * Flag that indicates whether a sync is being requested from an outside
	 * source.
	 */
	private boolean forceSync = false;

	/**
	 * Header format marker; values of at least extendedFormatLimit select
	 * the extended layout.
	 */
	private long headerRecordLimit;

	/**
	 * The id number of this datafile.
	 */
	private int dataFileId;

	/**
	 * Length of the main data pages in bytes.
	 */
	private int pageSize;

	private int blockSize;

	/**
	 * 20 byte checksum stored in the header.
	 */
	private byte[] checksum;

	private int recordSize;

	public static boolean singleStepMode;


	public PagedFile(PartitionFileLayer set) throws FileLayerException {
		super(set);
		resetHeader();
	}

	@Override
	public synchronized void checkPageIndex(long pageIndex) throws FileLayerException {
		if (pageIndex >= getPageCount()) {
			throw new FileLayerException(
					PagedFile.stringTable[19] + (new Long(pageIndex).toString()) + PagedFile.stringTable[17]
						+ dataFileId + PagedFile.stringTable[12] + owner.getPartition().getDevicePath()
						+ PagedFile.stringTable[18] + owner.getSet().getSetID()
						+ PagedFile.stringTable[16]);
		}
	}


	/**
	 * Get the page size for this file.
	 */
	public synchronized int getPageSize() {
		return pageSize;
	}

	public synchronized int getBlockSize() {
		return blockSize;
	}

	/**
	 * Get the checksum for this file.
	 */
	public synchronized byte[] getChecksum() {
		return checksum;
	}

	public synchronized int getRecordSize() {
		return recordSize;
	}

	/**
	 * Get the number of entries per page.
	 */
	public synchronized int getEntriesPerPage() {
		return entriesPerPage;
	}

	/**
	 * Get the distance in bytes between the starts of two pages.
	 */
	@Override
	public synchronized int getPageStride() {
		return pageStride;
	}

	public synchronized long getHeaderRecordLimit() {
		return headerRecordLimit;
	}

	public synchronized boolean isPageAllocated(long page) throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTable == null)
			loadPageTable();
		return pageTable.isAllocated(page);
	}

	/**
	 * Get the data file id for this datafile.
	 */
	public synchronized int getDataFileId() {
		return dataFileId;
	}

	/**
	 * Get a string representation of the page usage table.
	 */
	public synchronized String describePageTable() throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTable == null)
			loadPageTable();
		return pageTable.toString();
	}

	/**
	 * Load the page table if needed and return the size it reports.
	 */
	public synchronized long getSizeInBytes() throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTable == null)
			loadPageTable();
		return pageTable.loadRecords();
	}

	/**
	 * Get the end offset or file size of this file.
	 */
	public synchronized long getEndOffset() {
		if (getPageCount() == 0)
			return getPageOffset(0);
		else
			return getPageOffset(getPageCount() - 1) + getPageStride();
	}

	/**
	 * Load the page table if needed and return the used byte count it reports.
	 */
	public synchronized long getUsedBytes() throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTable == null)
			loadPageTable();
		return pageTable.rollbackBlocks();
	}

	/**
	 * Return the total number of bytes that can be stored in this file.
	 */
	public synchronized long getCapacityBytes() throws FileLayerException, InvalidArgumentException {
		return (long)PageLayout.usableBytes(getRecordSize(),
						  getPageSize())
			* getPageCount();
	}

	public synchronized double getUtilization() throws FileLayerException, DirtyException, InvalidArgumentException {
		long used = getUsedBytes();
		long capacity = getCapacityBytes();
		if (used == 0 || capacity == 0)
			return 0;
		return (double)used / (double)capacity;
	}

	/**
	 * Return true once the page count has reached 1000000.
	 */
	public synchronized boolean isFull() {
		return (pageCount == 1000000);
	}

	/**
	 * Return a string representation of this PagedFile.
	 *
	 * @return A String representation of this object.
	 */
	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(PagedFile.stringTable[32]).append(dataFileId).append(PagedFile.stringTable[27]);
		sb.append(super.toString());
		sb.append(PagedFile.stringTable[34]).append(pageStride).append("\n");
		sb.append(PagedFile.stringTable[31]).append(pageCount).append("\n");
		sb.append(PagedFile.stringTable[33]).append(pageSize).append("\n");
		sb.append(PagedFile.stringTable[30]).append(blockSize).append("\n");
		sb.append(PagedFile.stringTable[28]).append(ByteUtil.toHexString(checksum)).append("\n");
		sb.append(PagedFile.stringTable[29]).append(recordSize).append("\n");
		return sb.toString();
	}

	/**
	 * Close the file and reset the internal state of the object.
	 */
	@Override
	public synchronized void close() throws FileLayerException {
		try
		{
			save();
			if (pageTable != null)
				pageTable.createWriter();
		}
		finally
		{
			if (storage != null)
				storage.close();
			if (log.isDebugEnabled())
				log.debug(PagedFile.stringTable[15]);
			if (pageTable != null && pageTable.getSet() != null)
				pageTable.getSet().release();
			resetHeader();
		}
	}

	public synchronized void create(long id, OMDataFile dsc, File dbFileName,
									int pageSize,
									int blockSize,
									byte[] checksum,
									int recordSize, boolean freeCollection, QuotaTracker tracker) throws InvalidArgumentException, FileLayerException {
		checkNotOpen();
		headerRecordLimit = extendedFormatLimit;
		setDataFileId((int)dsc.getDataFileID());
		openFile(dbFileName, false);
		writeNewHeader(id, pageSize, blockSize, checksum,
					   recordSize, freeCollection);
		if (tracker != null)
			tracker.addUsage(getEndOffset());
	}

	public synchronized void open(File dbFileName) throws FileLayerException, DirtyException {
		checkNotOpen();
		openFile(dbFileName, true);
		reload();
	}

	public synchronized void refresh() throws FileLayerException, DirtyException {
		checkNotOpen();
		reload();
	}


	/**
	 * Trim unused pages from the end of the file.
	 *
	 * @return The number of pages that were removed during the process.
	 */
	public synchronized int truncateTrailingPages() throws FileLayerException {
		boolean singleStep = PagedFile.singleStepMode;

		long index = findLastUsedPage();

		int pagesTrimmed = 0;

		if (index == getPageCount()-1)
			return pagesTrimmed;

		// Remove all pages after this point
		for (long i = getPageCount()-1;
			 (i >= 0 && i > index);
			 i--)
		{
			pageTable.removePage(i);
			pagesTrimmed++;

			if (singleStep)
				break;
		}

		// Cut the file after this page.
		truncateAfter(index);

		// Adjust the page count and then write it to the header.
		setPageCount((int)index + 1);
		writePageCount();

		return pagesTrimmed;
	}

	@Override
	public synchronized void save() throws FileLayerException {
		boolean singleStep = PagedFile.singleStepMode;

		if (isOpen()) {
			writePageCount();
			if (syncRequired) {
				try {
					storage.sync();
				} catch (IOException e) {
					throw new FileLayerException(PagedFile.stringTable[20],e);
				}
			}

			if (autoSync)
			{
				if (forceSync)
				{
					flush(false);
					if (!singleStep)
						return;
				}

				flush(true);
				if (!singleStep)
					return;
			}

			flush(false);
		}
	}


	public synchronized PageTable getPageTable() throws FileLayerException {
		checkOpen();
		return pageTable;
	}


	protected synchronized FreeListFile addPage(FreeListFile ftop, int pageSize, QuotaTracker tracker) throws FileLayerException {
		FileLayerVersion page = newPage(owner.getIdentity(), getPageCount());
		int listIndex =
			((Integer)pageIndex.get(new Integer(pageSize))).intValue();
		ftop.initialize(page, this,
								 getPageOffset(page.getPageNumber()),
								 pageSize,
								 listIndex);
		pageCount++;
		writePageCount();
		if (tracker != null)
			tracker.addUsage(getPageStride());
		return ftop;
	}


	/**
	 * Get the offset of the first page on disk.  Extended format files
	 * reserve 4 more bytes than legacy files.
	 * @return The absolute offset of the first page.
	 */
	protected synchronized long getDataStart() {
		return (headerRecordLimit >= extendedFormatLimit) ?
			extendedDataStart : legacyDataStart;
	}


	public synchronized long getPageOffset(long page) {
		return getDataStart() + (page * pageStride);
	}

	protected synchronized void initialize(long uuid,
										   int dataFileId,
										   int pageSize,
										   int blockSize,
										   byte[] checksum,
										   int recordSize,
										   boolean force) throws InvalidArgumentException, FileLayerException {
		checkNotOpen();
		setDataFileId(dataFileId);
		writeNewHeader(uuid, pageSize, blockSize, checksum,
					   recordSize, force);
	}

	/**
	 * Find the last page whose bit is not set in the page table bitmap.
	 */
	protected synchronized long findLastUsedPage() {
		boolean singleStep = PagedFile.singleStepMode;

		// Start at the last page and work backwards while the bit is set.
		BlockBitmap bitmap = pageTable.getBitmap();
		long index = getPageCount()-1;
		while (index >= 0 && bitmap.isSet((long) (int) index))
		{
			index--;

			if (singleStep)
				break;
		}
		return index;
	}

	/**
	 * Truncate the file after the indicated page.
	 * @param page The page number.
	 * @throws FileLayerException On I/O error.
	 */
	protected synchronized void truncateAfter(long page)
		throws FileLayerException {
		long offset = getPageOffset(page + 1);
		try
		{
			storage.truncate(offset);
		}
		catch (IOException e)
		{
			throw new FileLayerException(PagedFile.stringTable[26], e);
		}
	}


	/**
	 * Accessor for the page index map.
	 */
	protected synchronized Map getPageIndex() {
		return pageIndex;
	}


	/**
	 * Reset the header data for this object.
	 */
	private void resetHeader() {
		lastCommitId = -1;
		pageSize = -1;
		blockSize = -1;
		checksum = new byte[20];
		Arrays.fill(checksum, (byte)0);
		recordSize = -1;
		pageStride = -1;
		pageCount = -1;
		headerRecordLimit = Long.MAX_VALUE;
		pageTable = null;
		setOpen(false);
	}

	/**
	 * Write out the initial header page for the file.
	 */
	private void writeNewHeader(long uuid,
								int pageSize,
								int blockSize,
								byte[] checksum,
								int recordSize,
								boolean force) throws InvalidArgumentException, FileLayerException {
		// Sanity check: ensure there is no data.
		try {
			storage.truncate(0);
			if (storage.size() != 0 || storage.position() != 0)
				throw new FileLayerException(PagedFile.stringTable[24]);
		} catch (IOException e) {
			throw new FileLayerException(PagedFile.stringTable[25],e);
		}


		flush(true);
		autoSync = false;

		setLastCommitId(uuid);

		setBlockSize(blockSize);
		setChecksum(checksum);
		setRecordSize(recordSize);
		setPageSize(pageSize);

		pageStride = PageLayout.pageStride(recordSize, pageSize);

		pageIndex = PageLayout.freeListIndex(recordSize, pageSize);

		setPageCount(0);
		writeHeader();

		pageTable = new PageTable(this);
		setOpen(true);
	}


	/**
	 * Write out all header data from the fields into the file.  Record
	 * data is left as-is.
	 */
	private void writeHeader() throws FileLayerException {
		ByteBuffer cBuffer = ByteBuffer.wrap(checksum);

		try {
			writeMagic(magicNumber, magicOffset);
			writeMagic(secondaryMagic, secondaryMagicOffset);
			ByteUtil.putShort(shortBytes, 0, reservedLength);
			write(shortBuffer, reservedLengthOffset);
			ByteUtil.putUnsignedInt(intBytes, 0, headerRecordLimit);
			write(intBuffer, headerLimitOffset);
			ByteUtil.putShort(shortBytes, 0, getDirtyValue());
			write(shortBuffer, dirtyOffset);
			ByteUtil.putUnsignedInt(intBytes, 0, lastCommitId);
			write(intBuffer, lastCommitOffset);
			ByteUtil.putShort(shortBytes, 0, dataFileId);
			write(shortBuffer, dataFileIdOffset);
			ByteUtil.putShort(shortBytes, 0, recordSize);
			write(shortBuffer, recordSizeOffset);
			ByteUtil.putShort(shortBytes, 0, pageSize);
			write(shortBuffer, pageSizeOffset);
			ByteUtil.putShort(shortBytes, 0, blockSize);
			write(shortBuffer, blockSizeOffset);
			write(cBuffer, checksumOffset);
			ByteUtil.putUnsignedInt(intBytes, 0, (long)pageStride);
			write(intBuffer, pageStrideOffset);
			ByteUtil.putUnsignedInt(intBytes, 0, (long)pageCount);
			write(intBuffer, pageCountOffset);
		} catch (IOException e) {
			throw new FileLayerException(PagedFile.stringTable[2], e);
		} catch (UtilException e) {
			throw new FileLayerException(PagedFile.stringTable[3], e);
		}

		if (headerRecordLimit >= extendedFormatLimit)
			writeMagic(extendedMagic, dataStart);
	}

	/**
	 * Read the header data from the file and validate it.
	 */
	private void readHeader()
		throws FileLayerException, DirtyException {
		ByteBuffer cBuffer = ByteBuffer.wrap(checksum);

		try {
			verifyMagic(magicNumber, readLong(magicOffset));
			verifyMagic(secondaryMagic, readLong(secondaryMagicOffset));
			read(shortBuffer, reservedLengthOffset);
			int reserved = ByteUtil.getShort(shortBytes, 0);
			read(intBuffer, headerLimitOffset);
			headerRecordLimit = ByteUtil.getUnsignedInt(intBytes, 0);
			expectLong(extendedFormatLimit, headerRecordLimit);
			expectInt(reservedLength, reserved);
			read(shortBuffer, dirtyOffset);
			setRecordCount(ByteUtil.getShort(shortBytes, 0));
			autoSync = isDirty();
			read(intBuffer, lastCommitOffset);
			setLastCommitId(ByteUtil.getUnsignedInt(intBytes, 0));
			read(shortBuffer, dataFileIdOffset);
			setDataFileId(ByteUtil.getShort(shortBytes, 0));
			read(shortBuffer, recordSizeOffset);
			setRecordSize(ByteUtil.getShort(shortBytes, 0));
			read(shortBuffer, pageSizeOffset);
			try {
				setPageSize(ByteUtil.getShort(shortBytes, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(PagedFile.stringTable[7],e);
			}
			read(shortBuffer, blockSizeOffset);
			try {
				setBlockSize(ByteUtil.getShort(shortBytes, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(PagedFile.stringTable[14],e);
			}
			read(cBuffer, checksumOffset);
			read(intBuffer, pageStrideOffset);
			pageStride = (int)ByteUtil.getUnsignedInt(intBytes, 0);
			read(intBuffer, pageCountOffset);
			setPageCount((int)ByteUtil.getUnsignedInt(intBytes, 0));

			if (isDirty() && !needsRecovery) {
				if (owner.getPartition() == null || owner.getSet() == null) {
					throw new DirtyException(PagedFile.stringTable[13] + dataFileId + PagedFile.stringTable[10],
							owner.getIdentity());
				} else {
					throw new DirtyException(PagedFile.stringTable[13] + dataFileId + PagedFile.stringTable[12]
							+ owner.getPartition().getDevicePath() + PagedFile.stringTable[11] + owner.getSet().getSetID() + PagedFile.stringTable[10],
							owner.getIdentity());
				}

			}

		} catch (IOException e) {
			throw new FileLayerException(PagedFile.stringTable[8]);
		} catch (UtilException e) {
			throw new FileLayerException(PagedFile.stringTable[9]);
		}

		if (headerRecordLimit >= extendedFormatLimit)
			verifyMagic(extendedMagic, readLong(dataStart));
	}

	public synchronized void loadPageTable() throws FileLayerException, DirtyException, InvalidArgumentException {
		ensurePageTable();
		if (!pageTable.open()) {
			pageTable.load();
		}
	}

	public synchronized void ensurePageTable() throws FileLayerException, InvalidArgumentException {
		if (pageTable == null) {
			pageTable = new PageTable(this);
		}
	}

	private void reload() throws FileLayerException, DirtyException {
		setPageCount(0);
		readHeader();
		try {
			pageIndex = PageLayout.freeListIndex(recordSize, pageSize);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(PagedFile.stringTable[5]
				+ dataFileId + PagedFile.stringTable[6] + pageSize, e);
		}
		setOpen(true);
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readFlag(dirtyOffset);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeFlag(dirtyOffset);
	}

	private void writePageCount() throws FileLayerException {
		try {
			ByteUtil.putUnsignedInt(intBytes, 0, (long)pageCount);
			write(intBuffer, pageCountOffset);
		} catch (IOException e) {
			throw new FileLayerException(PagedFile.stringTable[1]);
		} catch (UtilException e) {
			throw new FileLayerException(PagedFile.stringTable[0]);
		}
	}


	/**
	 * Set the page size for this file and recompute the entries per page.
	 */
	private void setPageSize(int pageSize) throws InvalidArgumentException {
		this.pageSize = pageSize;
		entriesPerPage = PageLayout.entriesPerPage(recordSize, pageSize);
	}

	/**
	 * Validate and set the block size.
	 */
	private void setBlockSize(int blockSize) throws InvalidArgumentException {
		ProtocolConstants.checkFlag(blockSize);
		this.blockSize = blockSize;
	}

	/**
	 * Set the checksum for this file; null is stored as 20 zero bytes.
	 */
	private void setChecksum(byte[] checksum) throws FileLayerException {
		if (checksum != null) {
			if (checksum.length != 20) {
				throw new FileLayerException(PagedFile.stringTable[4]);
			}
		} else {
			checksum = new byte[20];
			Arrays.fill(checksum, (byte)0);
		}

		this.checksum = checksum;
	}

	/**
	 * Set the data file id for this datafile after a range check.
	 */
	private void setDataFileId(int dataFileId) throws FileLayerException {
		RecordAddress.checkFileNumber(dataFileId);
		this.dataFileId = dataFileId;
	}

	private void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Create and return a new data page version for this file.
	 *
	 * @param id  The cache key id.
	 * @param page The page number.
	 * @return A new <tt>FileLayerVersion</tt>.
	 */
	@Override
	public FileLayerVersion newPage(CacheKey id, long page) {
		return new FileLayerVersion(id, page,
										  PageType.DATA_PAGE_TYPE, this.dataFileId);
	}

	/**
	 * @return <tt>true</tt> if a dirty header is accepted when reading.
	 */
	public boolean needsRecovery() {
		return needsRecovery;
	}

	/**
	 * @param needsRecovery <tt>true</tt> to accept a dirty header when
	 * reading, <tt>false</tt> otherwise.
	 */
	public void setNeedsRecovery(boolean needsRecovery) {
		this.needsRecovery = needsRecovery;
	}


	/**
	 * Flag this file as requiring a sync when it is saved.
	 */
	public void requestForcedSync() {
		this.forceSync = true;
	}


	/**
	 * Compare the size of the paged file with the stored page count.  If
	 * they disagree, the page count is replaced with the one calculated
	 * from the file size.
	 *
	 * @return <tt>true</tt> if the page count was corrected.
	 */
	public boolean syncPageCountFromFile()
			throws FileLayerException {
		try {
			long storeSize;
			storeSize = storage.size();
			if (storeSize <= extendedDataStart) {
				return false;
			}

			storeSize -= extendedDataStart;

			// number of pages needed to cover the stored bytes
			long newCount =
				(storeSize + (pageStride - 1)) / pageStride;
			if (pageCount == newCount) {
				return false;
			}

			log.info(PagedFile.stringTable[21] + pageCount + PagedFile.stringTable[23] + newCount+"");
			pageCount = (int) newCount;
			writePageCount();
			return true;
		} catch (IOException e) {
			throw new FileLayerException(PagedFile.stringTable[22]);
		}
	}

	@Override
	protected void flush(boolean full) throws FileLayerException {
		super.flush(full);
	}


	@Override
	protected void setRecordCount(int recordCount) throws FileLayerException {
		super.setRecordCount(recordCount);
	}

	private static final String[] stringTable;

	static
	{
		label = decode("");
		String[] strings = new String[35];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");
		strings[22] = decode("");
		strings[23] = decode("");
		strings[24] = decode("");
		strings[25] = decode("");
		strings[26] = decode("");
		strings[27] = decode("");
		strings[28] = decode("");
		strings[29] = decode("");
		strings[30] = decode("");
		strings[31] = decode("");
		strings[32] = decode("");
		strings[33] = decode("");
		strings[34] = decode("");
		stringTable = strings;
	}

	/**
	 * Strings are stored XOR-masked with a five character key.
	 */
	private static String decode(String str)
	{
		char[] chars = str.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			char k;
			switch (index % 5)
			{
			case 0:
				k = '`';
				break;
			case 1:
				k = 'y';
				break;
			case 2:
				k = '\027';
				break;
			case 3:
				k = '6';
				break;
			default:
				k = '\020';
				break;
			}

			chars[index] = (char)(chars[index] ^ k);
		}
		return new String(chars).intern();
	}

} // end class
