/*
 * Decodes an interior tree node: after the shared node header come a run of keys, then one more
 * child reference than there are keys, and every byte left up to the node size is kept as raw
 * data. The key count is the depth field read by the superclass, so readBlock must run before
 * findChild or the array getters return anything but null. findChild then uses the decoded keys to
 * choose which child to follow.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;

@SuppressWarnings("unused")
public class BranchNode extends TreeNode {
    
    protected EntryId[] keys;
    protected Node2[] children;
    protected byte[] data;
    
    public BranchNode(EntryHeader context, int index) {
        super(context, index);
    }
    
    public EntryId[] getKeys() {
        return keys;
    }

    public void setKeys(EntryId[] keys) {
        this.keys = keys;
    }

    public Node2[] getChildren() {
        return children;
    }

    public void setChildren(Node2[] children) {
        this.children = children;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
    
    /**
     * Scans the keys in stored order and returns the child paired with the first key that the
     * search key is greater than, or the extra last child at index keys.length when there is none;
     * with keys [10, 20], a key of 15 gives children[0] and a key of 5 gives children[2].
     */
    public Node2 findChild(EntryId key) {
        
        for(int i=0; i < keys.length; i++ ) {
            if(key.compareTo(keys[i]) > 0) {
                return children[i];
            }
        }
        return children[keys.length];
    }
    
    @Override
    public void readBlock(byte[] data, int offset) throws FsException {
    
        // Runs first because every size and count below is derived from getDepth().
        super.readBlock(data, offset);
        
        this.keys = new EntryId[getDepth()];
        this.children = new Node2[getDepth()+1];
        
        MutableDirEntry keySlot = new MutableDirEntry();
        Node2 template = new Node2();
        
        // Layout in absolute positions: with offset 0 and depth 2, keys start at 24, children at
        // 24 + 2 key slots, and data after 3 child slots.
        int keysOffset = offset + headerSize();
        int keysLength = keySlot.size() * getDepth();
        int nodesOffset = keysOffset + keysLength;
        
        //Read remaining bytes till end as data
        int dataOffset = nodesOffset + ((getDepth() + 1) * template.size());
        // dataOffset is absolute, so the data length is size() minus that position.
        int length = size() - dataOffset;
        
        // Summed as long so a large offset cannot wrap past the check; a negative length means the
        // keys and children already run past the node size.
        if(offset < 0 || length < 0 || (long) dataOffset + length > data.length) {
            throw new FsException("Branch node exceeds block data: " + dataOffset + "+" + length);
        }
        
       
        for(int i = 0; i < getDepth(); i++) {
            keys[i] = EntryId.parse(reader, data, keysOffset + (keySlot.size() * i));
            // Key extents are relative to this node's extent, so the block offset is not added
            // here.
            keys[i].setExtent(headerAt(headerSize() + (keySlot.size() * i), keySlot.size()));
        }
        for(int i = 0; i <= getDepth(); i++) {
            Node2 node = new Node2();
            
            node.setReader(reader);
            
            // Subtracting offset gives the child's node-relative position for its extent, while
            // readBlock reads from the absolute position.
            node.setExtent(headerAt(nodesOffset-offset + (i * template.size()), template.size()));
            node.readBlock(data, nodesOffset + (i * template.size()));
            children[i] = node;
        }
        
        this.data = new byte[length];
        
        System.arraycopy(data, dataOffset, this.data, 0, length);
       
    }
}
