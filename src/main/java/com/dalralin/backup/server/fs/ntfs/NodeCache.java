/*
 * Reads a record of attribute nodes from a block stream and keeps them in maps whose keys join a
 * number and a name with a bar. readFrom works out the record's extent from the stream position,
 * reads size() bytes and hands them to readBlock. readBlock parses the header, applies the
 * update-sequence step and then walks the node headers. load can replace the entries map with one
 * produced by TreeLoader. Both maps start as the same object, but setEntries replaces only
 * entries, so after a load the two lookups can differ.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NodeCache extends AbstractIndexBlock {

    protected Map entries;

    protected Map entryIndex;

    /**
     * The entity that is the source of this object
     */
    protected BlockDevice source;

    protected long length;

    public NodeCache(BootSector layout, BlockDevice source, long length) {
        super(layout);
        this.source = source;
        entries = new HashMap();
        entryIndex = entries;
        this.length = length;
    }

    /**
     * @see AbstractIndexBlock#size()
     */
    @Override
    public int size() {
        // A positive value counts clusters per record, so 2 clusters of 8 sectors of 512 bytes
        // give 8192. A negative value gives 2 to its negated power, so -10 gives 1024.
        int kHat = layout.getClustersPerRecord();
        if (kHat > 0) {
            return kHat * layout.getSectorsPerCluster()
                    * layout.getBytesPerSector();
        } else {
            // A negative count encodes the size as a power of two.
            return 1 << -kHat;
        }
    }

    public Map getEntries() {
        return entries;
    }

    /**
     * Sets the entries attribute of the NodeCache object
     *
     */
    public void setEntries(Map entries) {
        this.entries = entries;
    }

    public Map getEntryIndex() {
        return entryIndex;
    }

    public void setEntryIndex(Map entryIndex) {
        this.entryIndex = entryIndex;
    }

    public Attribute getNode(int cluster, String name) {
        // The lookup key joins the number and the name with a bar, so cluster 7 and name x give
        // "7|x", but readBlock stores each node under its size rather than its cluster.
        String key = Integer.toString(cluster) + "|" + name;
        return (Attribute) entries.get(key);
    }

    public Attribute getIndexedNode(int cluster, String name) {
        String key = Integer.toString(cluster) + "|" + name;
        return (Attribute) entryIndex.get(key);
    }

    public long getLength() {
        return length;
    }

    public BlockDevice getSource() {
        return source;
    }

    @Override
    public void readBlock(byte[] b, int start) throws FsException {
        // Bytes per cluster, used to split an offset within the record into whole clusters and a
        // remainder.
        int bytesPerIndex = layout.getSectorsPerCluster()
                * layout.getBytesPerSector();
        VolumeHeader fileRecord = new VolumeHeader();
        BlockExtent oldExtent = getCursor();
        BlockExtent newExtent = new BlockExtent();
        newExtent.setPhysicalOffset(oldExtent.getPhysicalOffset());
        newExtent.setLogicalOffset(oldExtent.getLogicalOffset());
        newExtent.setLength(fileRecord.size());
        newExtent.setBlockSize(oldExtent.getBlockSize());
        fileRecord.setFileSystem(getCodec());
        fileRecord.readBlock(b, start);
        fileRecord.setInode(newExtent);
        // setUpdateSequence receives the parsed header before decodeSectors runs over size()
        // bytes, and nodes are parsed only after that step.
        setUpdateSequence(fileRecord);
        decodeSectors(b, start, size());
        int i = fileRecord.getGroupCount();
        // The walk is bounded by the smaller of the bytes after start and the record size, and it
        // needs four bytes left to read the end marker.
        int limit = Math.min(b.length - start, size());
        // The node list ends at an all-ones marker or at the end of the record
        while (i >= 0 && i <= limit - 4
                && 0xFFFFFFFFL != codec.readUInt32(b, start + i)) {
            // Compute the location of the index
            BlockExtent nodeBlock = new BlockExtent();
            // Node location: with 4096 bytes per cluster, a logical offset of 100 and an i of
            // 4050, the node lies one cluster past the physical offset, at offset 54.
            nodeBlock.setPhysicalOffset(
                    oldExtent.getPhysicalOffset()
                            + (oldExtent.getLogicalOffset() + i)
                                    / bytesPerIndex);
            nodeBlock
                    .setLogicalOffset((oldExtent.getLogicalOffset() + i)
                            % bytesPerIndex);
            nodeBlock.setLength(72);
            nodeBlock.setBlockSize(oldExtent.getBlockSize());
            Attribute node = Attribute.create(codec,
                                              nodeBlock,
                                              source,
                                              this,
                                              buffer,
                                              i);
            int headerLength = node.getHeader().size();
            // A header length of zero or less would leave i unchanged and parse the same node
            // again, so such a length is rejected.
            if (headerLength <= 0) {
                throw new FsException("Invalid node header length: "
                        + headerLength);
            }
            i += headerLength;
            // Each node is stored under its size and name joined by a bar, and a later node with
            // the same key replaces the earlier one.
            String key = Long.toString(node.getSize())
                    + "|"
                    + node.getName2();
            entries.put(key, node);
            if (AbstractIndexBlock.loopGuard)
                break;
        }

    }

    public void readFrom(BlockInputStream in) throws FsException, IOException {
        byte[] buffer = new byte[size()];
        BlockExtent oldExtent = in.currentBlock();
        long inodeOffset = in.getPosition();
        int blockSize = oldExtent.getBlockSize();
        BlockExtent newExtent = new BlockExtent();
        // The stream position is split into whole blocks added to the physical offset plus a
        // remainder, so position 5000 with 4096-byte blocks adds 1 block at offset 904.
        newExtent.setPhysicalOffset(oldExtent.getPhysicalOffset() + inodeOffset
                / blockSize);
        newExtent.setLogicalOffset(inodeOffset % blockSize);
        newExtent.setLength(size());
        newExtent.setBlockSize(blockSize);

        setCursor(newExtent);

        int offset = 0;
        // read can return fewer bytes than requested, so the loop keeps reading until the buffer
        // holds size() bytes.
        while (offset < buffer.length) {
            int remaining = buffer.length - offset;
            offset += in.read(buffer, offset, remaining);
            if (AbstractIndexBlock.loopGuard)
                break;
        }
        readBlock(buffer, 0);
    }

    public void load(SeekableBlockInputStream in) throws FsException,
            IOException {
        // A null result from the loader leaves the current entries map in place.
        Map results = new TreeLoader(this, in).loadEntries();
        if (results != null) {
            setEntries(results);
        }
    }

}
