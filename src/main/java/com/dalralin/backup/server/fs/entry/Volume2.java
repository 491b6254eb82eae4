/*
 * Mounts a little-endian volume from a block device and resolves items through a tree of branch
 * and leaf nodes that are searched by EntryId keys. open must run first: it reads the header,
 * switches the device to the header's block size and creates the bitmap navigator. Lookups start
 * at the root cluster, go down through readNode to a leaf, and try the next leaf when the key is
 * missing. getEntry uses an inode's file-type bits to choose a reader, and each reader is built
 * from repeated findRecord calls with derived keys.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.FileAttributes;
import com.dalralin.backup.server.fs.FileInfo;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.TextSource;
import com.dalralin.backup.server.fs.stream.BlockCache;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * File system whose items are located through a tree of nodes, searched by
 * keys made of two ids, an offset and a kind.
 */
public class Volume2 extends AbstractFileSystem implements FileSystem
{
  /**
   * the base storage.
   */
  private BlockDevice device;

  /**
   * This is used as an optimized buffer cache.
   */
  private BlockCache cache;

  /**
   * This is the block layout context of the original media.
   */
  private EntryHeader header;

  /**
   * This is the low level reader for all block orientated data.
   */
  private ByteCodec codec;

  /**
   * This is the node that is used for searching free or allocated blocks.
   */
  private BlockNavigator navigator;

  public static final String     EMPTY       =             "";

  private static final String    messages[]  =             new String[] {
                                                    "".intern(),
                                                    "".intern(),
                                                    "".intern(),
                                                    "".intern(),
                                                    "".intern(),
                                                        };

  @Override
  public BinaryRecord open(BlockDevice source) throws FsException, IOException
  {
    // The aligned volume record offset is located here
    int b = 65536;
    BlockExtent context = new BlockExtent();
    device = source;
    // The cache and the first block size are fixed before the header is known, so reading block 16
    // at 4096 bytes per block reads byte offset 65536.
    cache = new BlockCache(4096, 80 * 1024);
    device.setBlockSize(4096);
    codec = new ByteCodec();
    codec.setBigEndian(false); // The codec should be little endian.
    header = new EntryHeader();
    header.setReader(codec);
    byte[] blockData = device.readBlock(16);
    header.readBlock(blockData, 0);
    // The physical offset is 65536 divided by the header's block size, for example 16 for 4096 or
    // 64 for 1024, and a zero flags value would throw ArithmeticException.
    context.setPhysicalOffset(b / header.getFlags());
    context.setLogicalOffset(0);
    context.setLength(header.size());
    context.setBlockSize(header.getFlags());
    header.setContext(context);
    // From here on, device block numbers count in the header's block size, and readNode,
    // findRecord and the bitmap reader all read in those units.
    device.setBlockSize(header.getFlags());
    navigator = new BitmapReader(header, source);
    return header;
  }

  @Override
  public BlockDevice getStorage()
  {
    return device;
  }

  /**
   * Returns the interpreter that will be used to read data bytes.
   */
  public ByteCodec getBitmap()
  {
    return this.codec;
  }

  @Override
  public BlockNavigator openReader()
  {
    return navigator;
  }

  @Override
  public void flush() throws IOException
  {
    // Closes the underlying device, so reads through this volume after flush go to a closed
    // device.
    device.close();
  }

  /**
   * Root is entry 1.
   */
  @Override
  public FsInodeId getRootId()
  {
    // The root key is primary 1, secondary 2, offset 0 and kind 0, and kind 0 is also what findId
    // and getInodeById set for item lookups.
    MutableDirEntry root = new MutableDirEntry();
    root.setPrimary(1);
    root.setSecondary(2);
    root.setOffset(0);
    root.setKind(0);
    return root;
  }

  protected TreeNode readNode(int cluster) throws IOException, FsException
  {
    // Parsed nodes are cached by cluster number, and any node whose own index differs from the
    // requested cluster is rejected, whether it came from the cache or was freshly parsed.
    TreeNode node = (TreeNode) cache.get(cluster);
    if (node == null)
    {
      byte[] data = device.readBlock(cluster);
      node = TreeNode.parse(header, cluster, data, 0);
      cache.put(cluster, node);
    }
    if (node.getIndex() != cluster)
    {
      throw new FsException(messages[1]);
    }
    return node;
  }

  @Override
  public String getName()
  {
    return EMPTY;
  }

  @Override
  public Inode getInode(FsInodeId id) throws IOException, FsException
  {
    return (Item) findRecord((EntryId) id);
  }

  /**
   * Locates the actual entry record that describes an item.
   */
  public LeafNode findLeaf(EntryId key) throws FsException, IOException
  {
    int deadEnd = Record.loopFlag;
    // The cluster of the tree root is read from the header's created-time field.
    TreeNode node = readNode((int) header.getCreatedTime());
    while (node instanceof BranchNode)
    {
      // Each branch picks the child that covers the key, and the parent link is recorded so that
      // findNextLeaf can climb back up the tree.
      Node2 child = ((BranchNode) node).findChild(key);
      int cluster = (int) child.getBlock();
      TreeNode oldParent = node;
      node = readNode(cluster);
      node.setParent(oldParent);
      if (deadEnd != 0)
        break;
    }
    return (LeafNode) node;
  }

  public LeafNode findLeafFrom(TreeNode parent, int cluster) throws FsException, IOException
  {
    int deadEnd = Record.loopFlag;
    // Always follows the first child of each branch, so the result is the leftmost leaf under the
    // given cluster.
    TreeNode node = readNode(cluster);
    node.setParent(parent);
    while (node instanceof BranchNode)
    {
      cluster = (int) (((BranchNode) node).getChildren()[0]).getBlock();
      TreeNode oldParent = node;
      node = readNode(cluster);
      node.setParent(oldParent);
      if (deadEnd != 0)
        break;
    }
    return (LeafNode) node;
  }

  public LeafNode findNextLeaf(LeafNode leaf) throws FsException, IOException
  {
    int deadEnd = Record.loopFlag;
    int cluster = leaf.getIndex();
    BranchNode parent = (BranchNode) leaf.getParent();
    if (parent == null)
      return null;
    Node2[] children;
    while (true)
    {
      children = parent.getChildren();
      // While the current cluster is the last child of its parent, the loop climbs one level, and
      // reaching a node without a parent means there is no next leaf.
      if (cluster == (int) (children[children.length - 1]).getBlock() || deadEnd != 0)
      {
        cluster = parent.getIndex();
        parent = (BranchNode) parent.getParent();
        if (parent == null)
          return null;
        if (deadEnd != 0)
          break;
      }
      else
      {
        break;
      }
    }
    int i = 0;
    while (i < children.length)
    {
      if ((int) ((children[i]).getBlock()) == cluster)
      {
        // The sibling after the matched child starts the next subtree, and its leftmost leaf is
        // the next leaf in key order.
        return this.findLeafFrom(parent, (int) ((children[i + 1]).getBlock()));
      }
      i++;
      if (deadEnd != 0)
        break;
    }
    // Reached when the cluster being climbed from is not found among the parent's children.
    throw new FsException(messages[4]);
  }

  /**
   * Locates the object entry.
   * 
   * @param key
   *          the descriptor
   * @throws IOException
   * @throws FsException
   */
  public Record findRecord(EntryId key) throws FsException, IOException
  {
    LeafNode leaf = this.findLeaf(key);
    // The leaf's block is read again for the search. A miss is retried only in the one following
    // leaf, and null means neither leaf held the key.
    Record record = leaf.findEntry(device.readBlock(leaf.getIndex()), 0, key);
    if (record == null)
    {
      leaf = findNextLeaf(leaf);
      if (leaf == null)
      {
        return null;
      }

      record = leaf.findEntry(device.readBlock(leaf.getIndex()), 0, key);
    }
    return record;
  }

  public FileAttributes readAttributes(Item item) throws FsException, IOException
  {
    return new DeviceInfo(item);
  }

  /**
   * Opens a data reader based on the metadata extracted from the inode.
   * 
   * @param item
   * @return
   * @throws FsException
   * @throws IOException
   */
  public TextSource openTextSource(Item item) throws FsException, IOException
  {
    return new ResourceReader(readData(item));
  }

  /**
   * Reads the data records of a file.
   * 
   * @param item
   *          the parsed file item.
   * @throws IOException
   * @throws FsException
   */
  public FsDataEntry readData(Item item) throws FsException, IOException
  {
    int nest = Record.loopFlag;
    // Data records are keyed by the item's two ids with kind 1, and the offset equals the number
    // of bytes already covered, starting from 0.
    EntryId key = new MutableDirEntry();
    EntryId itemKey = item.getDescriptor().getKey();
    key.setPrimary(itemKey.getPrimary());
    key.setSecondary(itemKey.getSecondary());
    key.setOffset(0);
    key.setKind(1);
    long size = item.getSize();
    long bytesToRead = size;
    ExtentAllocator data = new ExtentAllocator(bytesToRead, device);
    while (size > 0)
    {
      Record record = findRecord(key);
      // A record that belongs to a different secondary id means the search has moved past this
      // item's data.
      if (record.getDescriptor().getKey().getSecondary() != key.getSecondary())
      {
        throw new FsException(messages[0]);
      }
      if (record instanceof IntArrayRecord)
      {
        int n = ((IntArrayRecord) record).getCount();
        data.allocate((IntArrayRecord) record);
        // An extent record covers its count times the block size: with 4096-byte blocks, a count
        // of 3 lowers size by 12288, and the next key offset becomes 12288.
        size -= (n * header.getFlags());
      }
      if (record instanceof ByteRecord)
      {
        data.consume((ByteRecord) record);
        size -= (record.getDescriptor().getSize());
      }
      key.setOffset(bytesToRead - size);
      if (nest != 0)
        break;
    }
    return data;
  }

  public DirectoryNode listDirectory(Item item) throws FsException, IOException
  {
    int deadEnd = Record.loopFlag;
    EntryId key = new MutableDirEntry();
    EntryId itemKey = (item.getDescriptor()).getKey();
    key.setPrimary(itemKey.getPrimary());
    key.setSecondary(itemKey.getSecondary());
    // Listing records use kind 3 with offsets starting at 1, and each later key is a copy of the
    // key just found with its offset increased by one.
    key.setOffset(1);
    key.setKind(3);
    long remainingBytes = item.getSize();
    EntryIndex listing = new EntryIndex(device);
    while (remainingBytes > 0)
    {
      ListRecord record = (ListRecord) findRecord(key);
      listing.addEntry(record);
      // decrement the amount of bytes left to read
      remainingBytes -= record.getDescriptor().getSize();
      try
      {
        // The clone keeps the found record's ids, so the next lookup continues from the record
        // just returned, not from the original key.
        key = (EntryId) record.getDescriptor().getKey().clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new FsException(messages[2]);
      }
      key.setOffset(key.getOffset() + 1);
      if (deadEnd != 0)
        break;
    }
    return listing;
  }

  @Override
  public FsInodeId findId(String id) throws FsException, IOException
  {
    EntryId key = new MutableDirEntry();
    String parts[] = id.split(Volume2.EMPTY);
    // Set the reference
    key.setPrimary(Long.parseLong(parts[0]));
    key.setSecondary(Long.parseLong(parts[1]));
    key.setOffset(0);
    key.setKind(0);
    return key;
  }

  @Override
  public Iterator entries()
  {
    return new DirectoryIterator(this);
  }

  @Override
  public List listChildren(Inode inode) throws FsException, IOException
  {
    // The list holds at most one element, which is the inode's own entry, and only when that entry
    // is a FileInfo.
    List list = new ArrayList();
    FsEntry entry = this.getEntry(inode);
    if (entry instanceof FileInfo)
    {
      list.add((FileInfo) entry);
    }
    return list;
  }

  @Override
  public FsEntry getEntry(Inode inode) throws FsException, IOException
  {
    Item item = (Item) inode;
    // Masking with 0xf000 keeps only the file-type bits, so mode 0x81A4 gives 32768 and is read as
    // file data, and an unlisted type ends in FsException carrying the masked value.
    int fmt = inode.getMode() & 0xf000;
    switch (fmt)
    {
      // fifo
      case 4096:
        return new EmptyEntry();
      // character device
      case 8192:
        return readAttributes(item);
      // directory
      case 16384:
        return listDirectory(item);
      // block device
      case 24576:
        return readAttributes(item);
      // regular file
      case 32768:
        return readData(item);
      // symbolic link
      case 40960:
        return openTextSource(item);
      // socket
      case 49152:
        return new FsNodeBase();
    }
    throw new FsException(messages[3] + fmt);
  }

  @Override
  public void setOptions(Map optionMap)
  {}

  /**
   * Creates an id reference from the high and low 32 bits of a packed id.
   */
  @Override
  public FsInodeId getInodeById(long id)
  {
    // The upper 32 bits become the primary id and the lower 32 bits the secondary, so
    // 0x0000000500000101 gives 5 and 257. The shift is arithmetic, so a negative id yields a
    // negative primary.
    Long high = new Long(id >> 32);
    Long low = new Long(id & 0x00000000FFFFFFFFL);
    EntryId key = new MutableDirEntry();
    key.setPrimary(high.longValue());
    key.setSecondary(low.longValue());
    key.setOffset(0L);
    key.setKind(0);
    return key;
  }
}
