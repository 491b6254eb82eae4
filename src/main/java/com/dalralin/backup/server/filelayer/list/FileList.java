/*
 * Reads and writes a list file on a BackingFile, made of a fixed header followed by inode records
 * from byte 28 on. create() must run on an empty file first: it writes the header and builds the
 * buffered reader and the quota-tracking writer that every record method needs through
 * ensureOpen(). Records are read by offset and passed, by their stored type byte, to the
 * directory, symlink or plain-file reader. Path lookup walks from the root record through each
 * directory's children by name, using a per-directory iteration cursor. save() flushes and
 * optionally syncs only while dirty, and open() always throws.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.io.InodeDataReader;
import com.dalralin.backup.server.filelayer.io.QuotaWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class FileList extends FileLayer
{
	private static Logger logger = Logger.getLogger(FileList.class.getName());

	public  static final String FILE_LIST_SUFFIX = decode("");
	public  static final String CORRUPTED_INODE_OFFSET_MESSAGE = decode("");

	private static final long FILE_LIST_MAGIC = 3874286835L;
	private static final long FILE_LIST_VERSION = 0x20000;
	private static final long FILE_LIST_HEADER_MAGIC = 3874285288L;
	private static final long LIST_FILES_START_MAGIC	= 3974558708L;
	/**
	 * The gaps between the offsets below give the field widths: 4 bytes each for the two magics, 2
	 * for header size, 4 for version, 2 for the dirty flag, 4 each for set ID, incremental ID and
	 * start magic, so the first record begins at 28.
	 */
	private static final int FILE_LIST_HEADER_SIZE = 14;
	protected static final long FILE_LIST_MAGIC_OFFSET	      = 0;
	protected static final long FILE_LIST_HEADER_MAGIC_OFFSET = 4;
	protected static final long FILE_LIST_HEADER_SIZE_OFFSET  = 8;
	protected static final long FILE_LIST_VERSION_OFFSET      = 10;
	private static final long DIRTY_OFFSET  = 14;
	protected static final long SET_ID_OFFSET = 16;
	protected static final long INCREMENTAL_ID_OFFSET = 20;
	protected static final long LIST_FILES_START_MAGIC_OFFSET	= 24;
	protected static final long LIST_FILES_START_OFFSET = 28;

	private InodeDataReader	reader;
	private QuotaWriter writer;
	private int	bufSize;
	private long incrementalID;
	private long version;
	/**
	 * Shared scratch buffers for header I/O. intField and longField are views over them used for
	 * the 2-byte and 4-byte header fields, so header reads and writes must not overlap.
	 */
	private byte[] headerBuffer = new byte[4];
	private byte[] valueBuffer = new byte[8];
	private ByteBuffer intField = window(headerBuffer, 2);
	private ByteBuffer longField = window(valueBuffer, 4);

	public FileList( BackingFile theFile)
			throws FileLayerException
	{
		super(theFile);
		init();
	}

	/**
	 * Positions the shared reader at fileOffset, checks the record magic, then reads one type byte
	 * and picks the record reader from it. A read error in the record is wrapped in a
	 * FileLayerException.
	 */
	public ListFile readFileAtOffset( long fileOffset) throws FileLayerException
	{
		boolean debugFlag = ListFile.debugFlag;
		ListFile	resultFile;
		byte	type;
		int	realType;
		long fileStartOffset;

		ensureOpen();

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[2] +
					fileOffset + strings[0]);
		}

		if (fileOffset < 0)
		{
			throw new FileLayerException(strings[3] +
					fileOffset + strings[0]);
		}

		// An offset of 0xffffffff marks no record and yields null instead of a read.
		if (fileOffset == 0xffffffffL)
		{
			return ((ListFile) null);
		}

		fileStartOffset = fileOffset;

		reader.seek(fileOffset);

		try
		{
			ListFile.checkMagicNumber(reader.readMagic());
			type = reader.readByte();

			// map the stored type byte to the file mode type bits
			typeMapping:
			{
				if ((((int) type) & 0xff) == 0)
				{
					realType = 32768;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 1)
				{
					realType = 16384;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 2)
				{
					realType = 40960;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 4)
				{
					realType = 24576;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 8)
				{
					realType = 8192;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 16)
				{
					realType = 4096;
					if (!debugFlag) break typeMapping;
				}

				if ((((int) type) & 0xff) == 32)
				{
					realType = 49152;
					if (!debugFlag) break typeMapping;
				}

				throw new FileLayerException(strings[4] +
						type + strings[0]);
			}

			if (realType == 16384)
			{
				resultFile = (ListFile) ListDirectory.read(reader,
						fileStartOffset,
						this);
			}
			else if (realType == 40960)
			{
				resultFile = (ListFile) ListSymLink.read(reader,
						fileStartOffset);
			}
			else
			{
				resultFile = ListFile.read(reader,
						fileStartOffset,
						realType);
			}

			return (resultFile);

		}
		catch(UtilException utilException)
		{
			throw new FileLayerException(strings[1], utilException);
		}
	}

	public ListFile readRoot() throws FileLayerException
	{
		return (readFileAtOffset(LIST_FILES_START_OFFSET));
	}

	/**
	 * Dispatches on the mode type so that directories and symlinks use their own write logic. It
	 * returns whatever offset the record's write reports through the shared writer.
	 */
	public long writeFile( ListFile theFile)
			throws FileLayerException
	{
		boolean debugFlag = ListFile.debugFlag;
		long fileOffset;

		ensureOpen();

		if (theFile.type == 16384)
		{
			fileOffset = ((ListDirectory) theFile).write(writer);

			if (!debugFlag)
			{
				return (fileOffset);
			}
		}

		if (theFile.type == 40960)
		{
			fileOffset = ((ListSymLink) theFile).write(writer);
			if (!debugFlag)
			{
				return (fileOffset);
			}

		}

		fileOffset = theFile.write(writer);

		return (fileOffset);
	}

	public void writeNextInodeOffset(  ListDirectory listDirectory, long nextInodeOffset) throws FileLayerException
	{
		ensureOpen();
		listDirectory.writeNextInodeOffset(writer, nextInodeOffset);
	}

	public long readNextInodeOffset(  ListDirectory theDirectory) throws FileLayerException
	{
		ensureOpen();
		return (theDirectory.readNextInodeOffset(reader));
	}

	/**
	 * Accepts only a zero-length backing file positioned at 0; otherwise it throws without
	 * touching the file. The header is written before the writer and reader exist, because
	 * writeNewHeader writes through the base layer directly.
	 */
	public void create(long setID, long incremental, QuotaTracker theTracker) throws UtilException, FileLayerException
	{
		ensureWritable();

		try
		{

			if (backingFile.getLength() != 0 || backingFile.getPosition() != 0)
			{
				throw new FileLayerException(strings[19]);
			}

		} catch (java.io.IOException ex)
		{
			throw new FileLayerException(strings[20], ex);
		}

		setDirty(true);
		// setCurrentOffset stores the set ID here, and writeNewHeader later writes it from
		// currentOffset at SET_ID_OFFSET.
		setCurrentOffset(setID);
		incrementalID = incremental;
		writeNewHeader();
		writer = new QuotaWriter(backingFile, bufSize, theTracker);
		reader = new InodeDataReader(backingFile, bufSize);
		setReady(true);
		// Starts quota accounting at the first record position, so the header bytes are not
		// counted.
		if (theTracker != null) theTracker.set(LIST_FILES_START_OFFSET);
	}

	public void open() throws FileLayerException
	{
		throw new FileLayerException(strings[18]);
	}

	/*
     * close and save are distinct concept.
     * save() means made the file data consistent
     * close() means last save and release resources.
     */

	public void close() throws FileLayerException
	{
		// Saves before init() drops the reader and writer, because save needs the writer to flush.
		save();
		init();
	}

	@Override
	public void save() throws FileLayerException
	{
		// A clean list skips the flush and sync. After a successful save the dirty flag is
		// cleared, so a second save does nothing.
		if (isDirty())
		{
			writer.forceFlush();

			if (syncOnSave)
			{
				try
				{

					backingFile.sync();
				} catch (java.io.IOException ex)
				{
					throw new FileLayerException(strings[21], ex);
				}
			}

			setDirty(false);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer	buffer;

		buffer = new StringBuffer();

		buffer.append(super.toString());

		buffer.append(strings[17])
				.append(incrementalID)
				.append("\n");


		return (buffer.toString());
	}

	/**
	 * Resets the identifiers to -1 and drops the I/O objects, so every record method fails
	 * ensureOpen until create() runs again. The buffer size comes from a system property and falls
	 * back to 16384 bytes.
	 */
	private void init() throws FileLayerException
	{
		currentOffset = -1;
		incrementalID = -1;
		reader = null;
		writer = null;

		bufSize = Integer.getInteger(strings[5], 16384).intValue();
	}

	/**
	 * Fills the header field by field at fixed offsets. The dirty value written here reflects the
	 * setDirty(true) done earlier in create(). IO and util failures are wrapped in distinct
	 * exceptions.
	 */
	private void writeNewHeader() throws FileLayerException
	{
		try
		{
			if (logger.isDebugEnabled())
				logger.debug(strings[24]);
			writeLong(FILE_LIST_MAGIC, FILE_LIST_MAGIC_OFFSET);

			writeLong(FILE_LIST_HEADER_MAGIC, FILE_LIST_HEADER_MAGIC_OFFSET);

			if (logger.isDebugEnabled())
				logger.debug(strings[25] +
						backingFile.getPosition() + strings[0]);

			ByteUtil.writeInt(headerBuffer, 0, FILE_LIST_HEADER_SIZE);
			writeField(intField, FILE_LIST_HEADER_SIZE_OFFSET);

			if (logger.isDebugEnabled())
				logger.debug(strings[25] +
						backingFile.getPosition() + strings[0]);

			ByteUtil.writeLong(valueBuffer, 0, FILE_LIST_VERSION);
			writeField(longField, FILE_LIST_VERSION_OFFSET);

			if (logger.isDebugEnabled())
				logger.debug(strings[25] +
						backingFile.getPosition() + strings[0]);

			ByteUtil.writeInt(headerBuffer, 0, getDirtyValue());
			writeField(intField, DIRTY_OFFSET);

			if (logger.isDebugEnabled())
				logger.debug(strings[25] +
						backingFile.getPosition() + strings[0]);

			ByteUtil.writeLong(valueBuffer, 0, currentOffset);
			writeField(longField, SET_ID_OFFSET);

			if (logger.isDebugEnabled())
				logger.debug(strings[25] +
						backingFile.getPosition() + strings[0]);

			ByteUtil.writeLong(valueBuffer, 0, incrementalID);
			writeField(longField, INCREMENTAL_ID_OFFSET);

			ByteUtil.writeLong(valueBuffer, 0, LIST_FILES_START_MAGIC);
			writeField(longField, LIST_FILES_START_MAGIC_OFFSET);
		}
		catch (java.io.IOException ex)
		{
			throw new FileLayerException(strings[23], ex);
		}
		catch (UtilException utilException)
		{
			throw new FileLayerException(strings[22], utilException);
		}
	}

	/**
	 * Checks the three magics, the header size and the version in file order, then loads the dirty
	 * flag, set ID and incremental ID. Any failure turns into a FileLayerException without its
	 * cause.
	 */
	private void readHeader() throws FileLayerException
	{
		try
		{
			checkMagic(FILE_LIST_MAGIC,
					readLong(FILE_LIST_MAGIC_OFFSET));

			checkMagic(FILE_LIST_HEADER_MAGIC,
					readLong(FILE_LIST_HEADER_MAGIC_OFFSET));

			readField(intField, FILE_LIST_HEADER_SIZE_OFFSET);

			checkHeaderSize(FILE_LIST_HEADER_SIZE,
					ByteUtil.readInt(headerBuffer, 0));

			readField(longField, FILE_LIST_VERSION_OFFSET);

			version = ByteUtil.readLong(valueBuffer, 0);

			checkVersionField(FILE_LIST_VERSION, version);

			readField(intField, DIRTY_OFFSET);

			setDirtyValue(ByteUtil.readInt(headerBuffer, 0));

			readField(longField, SET_ID_OFFSET);

			setCurrentOffset(ByteUtil.readLong(valueBuffer, 0));

			readField(longField, INCREMENTAL_ID_OFFSET);

			incrementalID = ByteUtil.readLong(valueBuffer, 0);

			checkMagic(LIST_FILES_START_MAGIC,
					readLong(LIST_FILES_START_MAGIC_OFFSET));
		}
		catch (java.io.IOException ex)
		{
			throw new FileLayerException(strings[8]);
		}
		catch (UtilException utilException)
		{
			throw new FileLayerException(strings[7]);
		}
	}

	/**
	 * Gives the base layer the location of the dirty flag in this format, at offset 14.
	 */
	@Override
	protected int readDirtyField() throws FileLayerException
	{
		return (readInt(FileList.DIRTY_OFFSET));
	}

	@Override
	protected void updateDirtyField() throws FileLayerException
	{
		writeInt(FileList.DIRTY_OFFSET);
	}


	public ListFile		getByPath( java.lang.String	pathName)
			throws FileLayerException
	{
		return (getByPath(pathName, (java.util.Collection) null));
	}


	/**
	 * Starts from the root record and follows each path component through getChildByName. When
	 * backtrack is non-null, it gets every directory passed on the way down. A blank path returns
	 * the root itself.
	 */
	public ListFile		getByPath( java.lang.String pathName, java.util.Collection backtrack)
			throws FileLayerException
	{
		boolean debugFlag = ListFile.debugFlag;
		ListFile		currentFile;
		String[]	pathComponents;

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[11] +
					pathName);
		}

		currentFile = (com.dalralin.backup.server.filelayer.list.ListDirectory)readRoot();

		//Reset iterator of collection of inodes for root directory.
		if (currentFile.isDirectory())
		{
			((ListDirectory)currentFile).resetLastInodeRead();
		}

		if (pathName.trim().length() == 0 || pathName.trim().equals(""))
		{
			return (currentFile);
		}

		pathComponents = pathName.split("");

		if (logger.isDebugEnabled())
		{
			logger.debug(strings[13] +
					pathComponents.length + strings[14]);
		}

		// The walk stops early once a component has no match, which makes currentFile null, or
		// once it lands on a non-directory.
		for (int index = 0;
			 index < pathComponents.length && currentFile != null && currentFile.isDirectory();
			 index ++)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[10] +
						index + strings[9] +
						pathComponents[index]);
			}

			if (pathComponents                              [index] != null &&
					((pathComponents                              [index]).length() >= 1 || debugFlag))
			{
				if (backtrack != null)
				{
					// remember every directory passed on the way down
					backtrack.add(currentFile);
				}

				currentFile =
						getChildByName( (com.dalralin.backup.server.filelayer.list.ListDirectory) currentFile,
								pathComponents[index]);

				if (logger.isDebugEnabled() && currentFile != null)
				{
					logger.debug(strings[12] +
							currentFile.getName());
				}
			}

			if (debugFlag) break;
		}

		if (currentFile != null)
		{
			String	name;

			name = currentFile.getName();

			if (logger.isDebugEnabled() && name != null)
			{
				logger.debug(strings[15] +
						name);
			}

			// The last entry reached must carry the final component's name. This rejects walks
			// that stopped early, for example at a file before the path ended.
			if (name == null || !name.equals(pathComponents                                                             [pathComponents.length - 1]))
			{
				currentFile = null;
			}
		}

		return (currentFile);
	}


	/**
	 * Resets the directory's cursor and scans child offsets until the list yields -1. On duplicate
	 * names the first match wins. The shared cursor means an interleaved scan of the same
	 * directory restarts the iteration.
	 */
	public ListFile getChildByName( ListDirectory theDirectory, String theName) throws FileLayerException
	{
		boolean debugFlag = ListFile.debugFlag;
		long childOffset;
		ListFile		child;
		ListFile		result;

		result = null;

		theDirectory.resetLastInodeRead();

		childOffset = readNextInodeOffset(theDirectory);

		while (childOffset != -1 && result == null)
		{
			child = readFileAtOffset(childOffset);

			if (logger.isDebugEnabled())
			{
				logger.debug(strings[16] +
						child.getName());
			}

			if (child.getName().equals(theName))
			{
				result = child;
				if (!debugFlag) continue;
			}

			childOffset = readNextInodeOffset(theDirectory);

			if (debugFlag) break;
		}

		return (result);
	}

	/**
	 * Returns true at the first child directory whose name is neither empty nor the excluded name
	 * in the string table. A directory with no such child scans to the end and returns false.
	 */
	public boolean hasSubDir( ListDirectory theDirectory)
			throws FileLayerException
	{
		boolean debugFlag = ListFile.debugFlag;
		long childOffset;
		ListFile		child;
		boolean			result;

		result = false;

		theDirectory.resetLastInodeRead();

		childOffset = readNextInodeOffset(theDirectory);

		while (childOffset != -1)
		{
			child = readFileAtOffset(childOffset);


			if (child != null && child.isDirectory())
			{
				if (!child.getName().equals("") &&
						!child.getName().equals(strings[6]))
				{
					result = true;
					if (!debugFlag) return (result);
				}
			}

			childOffset = readNextInodeOffset(theDirectory);

			if (debugFlag) break;
		}

		return (result);
	}
	/**
	 * Set only by readHeader; until that runs, the field keeps its default of 0.
	 */
	public long getVersion()
	{
		return version;
	}

	// reverses the XOR applied to the stored string table
	private static String decode( String encoded)
	{
		char[]	chars = encoded.toCharArray();

		for (int index = 0; index < chars.length; index++)
		{
			int	key;

			switch (index % 5)
			{
				case 0:
					key = 124;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 5;
					break;
			}

			chars[index] = (char) (chars[index] ^ key);
		}

		return (new String(chars).intern());
	}


	/**
	 * Log and exception texts, plus the system property name that init() reads, are looked up in
	 * this table by index.
	 */
	private static final  String strings []={
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};



}
