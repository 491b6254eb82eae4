/*
 * Decodes a leaf tree node: after the shared node header it reads one fixed-size entry descriptor
 * per depth count, and turns a chosen descriptor into a typed Record on demand. readBlock must run
 * before findEntry, because findEntry walks the entries array that readBlock builds. The record
 * kind comes from the descriptor header's name field, and each record is built over the caller's
 * block array and offset instead of a copy.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;

@SuppressWarnings("unused")
public class LeafNode extends TreeNode {
    protected EntryHeader2[] entries;
    
    /**
     * Built once at class load and used as the prefix of the error for an unknown record kind.
     */
    private static final String ERROR_TEXT = decode("");
    
    // Strings are kept XOR-masked and unmasked once when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int mask;
            // Same five-way cycling mask scheme as in Item, with different mask values.
            switch(i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public LeafNode(EntryHeader context, int index) {
        super(context, index);
    }
    
    public EntryHeader2[] getEntries() {
        return entries;
    }

    public void setEntries(EntryHeader2[] entries) {
        this.entries = entries;
    }
    
    /**
     * Returns the record for the first entry, in stored order, whose header compares less than or
     * equal to the key; null when none matches, including an empty leaf.
     */
    public Record findEntry(byte[] data, int offset, EntryId key) throws FsException {
    
        for(int i =0; i < entries.length; i++ ) {
            if(entries[i].getHeader().compareTo(key) <= 0) {
                return createEntry(data, offset, entries[i]);
            }
        }
        return null;
    }
    
    public Record createEntry(byte[] data, int offset, EntryHeader2 descriptor) throws FsException {
        
        
        // Name 0 goes through Item.create, which picks the subclass again by length; 1 is an int
        // array, 2 raw bytes and 3 a list.
        switch(descriptor.getHeader().getName()) {
            case 0: 
                return Item.create(data, offset, this, descriptor);
            case 2: 
                return new ByteRecord(data, offset, this, descriptor);
            case 1:  
                return new IntArrayRecord(data, offset, this, descriptor);
            case 3:
                return new ListRecord(data, offset, this, descriptor);
            default:
                // Unknown kinds throw, with the name value appended.
                throw new FsException(ERROR_TEXT + descriptor.getHeader().getName());
                
        }
    }
    
    @Override
    public void readBlock(byte[] data, int offset) throws FsException {
        
        super.readBlock(data, offset);
        
        // For a leaf the depth field is the number of entries.
        this.entries = new EntryHeader2[getDepth()];
        EntryHeader2 template = new EntryHeader2();
        
        int structOffset = offset + headerSize();
        
        // Long arithmetic keeps the end of the entry table from wrapping before it is compared
        // with the array length.
        if(offset < 0 || (long) structOffset + (long) getDepth() * template.size() > data.length) {
            throw new FsException("Leaf node exceeds block data: " + getDepth());
        }
        
        for(int i = 0; i < getDepth(); i++) {
            EntryHeader2 entry = new EntryHeader2();
            entry.setReader(reader);
            // The extent is placed just after the node header, while the bytes are read from the
            // entry's own slot at structOffset plus i slots.
            entry.setExtent(headerAt(headerSize(), entry.size()));
            entry.readBlock(data, structOffset + (i * template.size()));
            entries[i] = entry;
        }
    }
    
}
