package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeDataReader;
import com.dalralin.backup.server.filelayer.io.QuotaWriter;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;

/**
 * A symbolic link of a file list: the entry of ListFile, then the length
 * of the link's target (in symLinkDestLengthBytes bytes) and the target in
 * UTF-8.
 */
public class ListSymLink
	extends ListFile
{
	private static final String TARGET_CHARSET = "UTF-8";

	private String target;

	public ListSymLink()
	{
		super();
	}

	@Override
	protected void reset()
	{
		super.reset();
		this.target = null;
	}

	/**
	 * Take the inode data of a link to the given target.
	 */
	public void copyFromInode(String name, Inode inode, FsInodeId inodeId, String target)
	{
		copyFromInode(40960, name, inode, inodeId);
		this.target = target;
		this.symLinkDestLengthBytes = target != null && target.length() > 0x3FFF ? LONG_SYM_LINK_DEST_LENGTH_BYTES
			: DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
	}

	public String getTarget()
	{
		return this.target;
	}

	/**
	 * Read the link whose entry starts at the offset.
	 */
	protected static ListSymLink read(InodeDataReader reader, long offset)
		throws FileLayerException
	{
		ListSymLink link = new ListSymLink();
		link.readListFile(reader, offset, 40960);
		try
		{
			long length = link.symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES ? reader.readUnsignedInt()
				: reader.readUnsignedShort();
			link.target = reader.readString((int) length, TARGET_CHARSET);
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot read the link at " + offset, e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new FileLayerException("cannot read the link at " + offset, e);
		}
		return link;
	}

	/**
	 * Write the entry and the target.
	 *
	 * @return The offset of the entry.
	 */
	@Override
	protected long write(QuotaWriter f)
		throws FileLayerException
	{
		long offset = super.write(f);
		try
		{
			byte[] bytes = (this.target != null ? this.target : "").getBytes(TARGET_CHARSET);
			if (this.symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES)
				f.writeUnsignedInt(bytes.length);
			else
				f.writeUnsignedShort(bytes.length);
			f.writeString(this.target != null ? this.target : "", TARGET_CHARSET);
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot write the link " + getName(), e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new FileLayerException("cannot write the link " + getName(), e);
		}
		return offset;
	}

	@Override
	public String toString()
	{
		return super.toString() + " -> " + this.target;
	}
}
