package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerFactory;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the size of an image by reading the partition table from an image
 * file.
 */
public class PartitionTableReader
{
	private static final String[] decodedStrings;

	static
	{
		String[] tt = new String[13];

		String s = "";

		int checkval = -1;

		int index = 0;
		String t = "";

		decode: while (true)
		{
			char[] chars = s.toCharArray();

			int len = chars.length, en = 0;

			// a string of at most one character gets its first character
			// decoded before the length is checked
			boolean flag = false;

			if (len != 1)
			{
				flag = true;
			} else
			{
				flag = false;
			}

			decrypt: while (true)
			{
				if ((flag == true) && (len <= en))
				{
					break decrypt;
				}

				char c = chars[en];

				switch (en % 5)
				{
				case 0:
					c = (char) (c ^ 10);
					break;

				case 1:
					c = (char) (c ^ 81);
					break;

				case 2:
					c = (char) (c ^ 117);
					break;

				case 3:
					c = (char) (c ^ 29);
					break;

				default:
					c = (char) (c ^ 122);
					break;
				}

				chars[en] = c;

				++en;

				flag = true;
			}

			t = (new String(chars)).intern();

			switch (checkval)
			{
			case 0:
				tt[index] = t;
				index = 2;
				s = "";
				checkval = 1;
				break;

			case 1:
				tt[index] = t;
				index = 3;
				s = "";
				checkval = 2;
				break;

			case 2:
				tt[index] = t;
				index = 4;
				s = "";
				checkval = 3;
				break;

			case 3:
				tt[index] = t;
				index = 5;
				s = "";
				checkval = 4;
				break;

			case 4:
				tt[index] = t;
				index = 6;
				s = "";
				checkval = 5;
				break;

			case 5:
				tt[index] = t;
				index = 7;
				s = "";
				checkval = 6;
				break;

			case 6:
				tt[index] = t;
				index = 8;
				s = "";
				checkval = 7;
				break;

			case 7:
				tt[index] = t;
				index = 9;
				s = "";
				checkval = 8;
				break;

			case 8:
				tt[index] = t;
				index = 10;
				s = "";
				checkval = 9;
				break;

			case 9:
				tt[index] = t;
				index = 11;
				s = "";
				checkval = 10;
				break;

			case 10:
				tt[index] = t;
				index = 12;
				s = "";
				checkval = 11;
				break;

			case 11:
				tt[index] = t;
				break decode;

			default:
				tt[index] = t;
				index = 1;
				s = "";
				checkval = 0;
				break;
			}
		}

		decodedStrings = tt;
	}

	/**
	 * Computes the size of the image as the furthest byte reached either by an
	 * entry of the partition table in sector 0 or by a logical block of the
	 * image file.
	 * 
	 * @param host
	 *            the host the set is looked up for
	 * @param disk
	 *            the disk of the incremental
	 * @param setId
	 *            the primary key of the set
	 * @param incrementalId
	 *            the primary key of the incremental
	 * @return the size of the image in bytes
	 * @throws ServerException
	 *             if the set or the incremental can't be loaded, or the
	 *             incremental is not finished
	 */
	public static Long computeImageSize(final Host host, final Disk disk, final Long setId,
			final Long incrementalId) throws ServerException
	{
		int flag = SectorBuffer.flag;

		Long sizeOfImage = 0L;

		final List<PartitionTableEntry> entries = new ArrayList<PartitionTableEntry>();

		Set set = null;
		try
		{
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
		} catch (final OMException ex)
		{
			throw new ServerException(decodedStrings[0], ex);
		} catch (final OMNotFoundException ex)
		{
			throw new ServerException(decodedStrings[10] + setId + decodedStrings[3], ex);
		}

		final File storeDir = FileLayerFactory.StorageLocator.getStorageDirectory(host, set,
				set.getStorageDisk(), true);
		final File incDir = storeDir;

		Incremental inc = null;
		try
		{
			inc = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetByPK(incrementalId.longValue(), set, disk);
		} catch (final OMException ex)
		{
			throw new ServerException(decodedStrings[8] + incrementalId + decodedStrings[4]
					+ disk.getDevicePath() + "");
		} catch (final OMNotFoundException ex)
		{
			throw new ServerException(decodedStrings[7] + incrementalId
					+ decodedStrings[9] + disk.getDevicePath() + "");
		}

		if (!inc.isIncrementalFinished())
		{
			throw new ServerException(decodedStrings[12] + incrementalId + decodedStrings[6]
					+ setId + decodedStrings[1] + disk.getDevicePath() + decodedStrings[5]);
		}

		BackingFile backingFile = null;
		PartitionFileLayer layer = null;

		try
		{

			File imageFile;
			try
			{
				imageFile = new File(incDir, inc.getFileName()+decodedStrings[2]);
			} catch (final NullPointerException ex)
			{
				throw new ServerException(decodedStrings[11], ex);
			}

			backingFile = new BackingFile(imageFile, "", true);

			layer = new PartitionFileLayer(backingFile);
			layer.load();

			// read sector zero of the image
			SectorBuffer buf0 = new SectorBuffer((int) layer.getDataSize());
			layer.readEntry(0, buf0);

			ByteBuffer ubuf = buf0.getBuffer();

			// read in the 64-byte partition table located at offset 446
			byte[] partitionsBuf = new byte[64];
			ubuf.position(446);
			ubuf.get(partitionsBuf, 0, partitionsBuf.length);

			ByteBuffer partitions = ByteBuffer.wrap(partitionsBuf);
			int c = 0;

			while (c < partitionsBuf.length)
			{
				partitions.position(c);

				byte[] ptable = new byte[16];
				partitions.get(ptable, 0, 16);

				ByteBuffer ptBuffer = ByteBuffer.wrap(ptable);

				Short bootable = (short) (((short) ptBuffer.get()) & 0xFF); // 0

				byte[] startCHSBuf = new byte[3];

				ptBuffer.get(startCHSBuf, 0, 3); // 1-3

				long[] startCHS = parseChsFields(startCHSBuf);

				/** now we read the type byte */

				Short type = (short) (((short) ptBuffer.get()) & 0xFF);

				byte[] endCHSBuf = new byte[3];

				ptBuffer.get(endCHSBuf, 0, 3);

				long[] endCHS = parseChsFields(endCHSBuf);

				Long firstSector = readUnsignedInt(ptBuffer);

				Long lengthInSectors = readUnsignedInt(ptBuffer);

				PartitionTableEntry entry = new PartitionTableEntry(bootable, startCHS, type,
						endCHS, firstSector, lengthInSectors, Long.valueOf(layer.getDataSize()));

				entries.add(entry);

				c += 16;

				if (flag != 0)
				{
					ScreenRegistry.Counters.flowCounter++;
					break;
				}
			}

			long size = 0;

			for (PartitionTableEntry entry : entries)
			{
				Long lengthInSet = (entry.getFirstSector() * entry.getSectorSize()) + (entry.getLengthInSectors() * entry.getSectorSize());

				size = Math.max(size, lengthInSet);

				if (flag != 0)
					break;
			}

			/** now we go through the logical blocks and take the furthest end */
			long blockNum = 0;
			while (blockNum < layer.getTotalSize())
			{
				SectorBuffer buf = new SectorBuffer((int) layer.getDataSize());

				layer.readEntry(blockNum, buf);
				long currentLocation = 0;

				if (host.isLinuxHost())
				{
					currentLocation = buf.getOffset() * layer.getDataSize();
				} else
				{
					currentLocation = buf.getOffset();
				}

				Long lengthInSet = currentLocation + layer.getDataSize();

				size = Math.max(size, lengthInSet);

				++blockNum;

				if (flag != 0)
					break;
			}

			sizeOfImage = size;

		} finally
		{
			if (layer != null)
			{
				layer.reset();
			}

			if (backingFile != null)
			{
				backingFile.close();
			}
		}

		return sizeOfImage;
	}

	/**
	 * This function parses the bytes from the partition layout and returns the
	 * cylinder, head, and sector.
	 * 
	 * @param bb
	 *            a 3-byte array containing a CHS address.
	 * @return an array with cylinder, head, and sector values
	 */
	protected static long[] parseChsFields(byte[] bb)
	{
		int flag = SectorBuffer.flag;

		long[] out = new long[3];

		boolean[] sss = toBitArray(bb);

		List<boolean[]> out2 = new ArrayList<boolean[]>();

		// bits 0 - 8 // should be 8 bits
		out2.add(0, new boolean[8]);

		// bits 8 - 14 // should be 6 bits
		out2.add(1, new boolean[6]);

		// bits 14 - 24 // should be 10 bits
		out2.add(2, new boolean[10]);

		int i = 0;
		while (i < 24)
		{
			copy:
			{
				if (i < 8)
				{

					out2.get(0)[i] = sss[i];

					if (flag == 0)
						break copy;

				}

				if (i >= 8 && i < 14)
				{
					out2.get(1)[i - 8] = sss[i];

					if (flag != 0)
						out2.get(2)[i - 14] = sss[i];

				} else

				{
					out2.get(2)[i - 14] = sss[i];
				}
			}

			i++;
			if (flag != 0)
				break;
		}

		// 2 - cylinder

		out[0] = bitsToLong(out2.get(2));

		// 0 - head
		out[1] = bitsToLong(out2.get(0));

		// 1 - sector
		out[2] = bitsToLong(out2.get(1));

		return out;
	}

	/**
	 * Gets the long represented by a boolean array. The first element in the
	 * array is the LSB, the second element is the second bit, etc.
	 * 
	 * @param bits
	 *            a map of bits, where the bits at the end of the array have
	 *            higher order than those at the beginning
	 * @return the long represented by those bits
	 */
	protected static Long bitsToLong(boolean[] bits)
	{
		int flag = SectorBuffer.flag;

		Long out = 0L;

		int i = 0;

		while (i < bits.length)
		{
			if (bits[i])
				out |= (1L << i);
			i++;
			if (flag != 0)
				break;

		}
		return out;

	}

	/**
	 * This function reads an UNSIGNED int. Since Java doesn't support unsigned
	 * ints, a long has to be returned.
	 * 
	 * @param buffer
	 *            the byte buffer to read from
	 */
	protected static Long readUnsignedInt(ByteBuffer buffer)
	{
		int flag = SectorBuffer.flag;

		int[] ba = new int[4];
		int c = 0;
		while (c < 4)
		{
			ba[c] = ((int) buffer.get()) & 0xFF;
			c++;
			if (flag != 0)
				break;

		}

		long unsignedInt = (long) (ba[3] << 24) | (long) (ba[2] << 16) | ba[1] << 8 | ba[0];

		unsignedInt &= 0xFFFFFFFFl;

		return unsignedInt;
	}

	/**
	 * This function converts a byte array to a bit array.
	 */
	protected static boolean[] toBitArray(byte[] bytes)
	{
		int flag = SectorBuffer.flag;

		boolean[] a = new boolean[8 * bytes.length];

		int z = 0;
		while (z < bytes.length)
		{

			byte b = bytes[z];

			boolean[] n = byteToBits(b);

			int i = 0;

			while (i < n.length)
			{
				a[z * 8 + i] = n[i];
				i++;
				if (flag != 0)
					break;

			}

			z++;
			if (flag != 0)
				break;

		}

		return a;
	}

	/**
	 * This function converts a byte to a bit array.
	 * 
	 * @param b
	 *            the byte to be converted to a bit array
	 * @return the booleans corresponding to the provided byte
	 */
	protected static boolean[] byteToBits(Byte b)
	{
		int flag = SectorBuffer.flag;

		boolean[] a = new boolean[8];

		int i = 0;

		while (i < 8)
		{
			a[i] = (b & (1 << i)) != 0;
			i++;
			if (flag != 0)
				break;

		}

		return a;
	}
}
