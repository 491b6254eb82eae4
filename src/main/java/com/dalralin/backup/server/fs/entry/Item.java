/*
 * Abstract base for records that carry inode attributes: it declares the Inode accessors, which
 * subclasses fill from their payload, plus link count and flag bits. create is the factory that
 * LeafNode uses to pick the concrete class from the descriptor, and toString prints every
 * attribute through the abstract getters. Message prefixes come from a static table built once at
 * class load.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;

public abstract class Item extends Record implements Inode {

    private static final String[] TEXTS;

    static {
        // Ten slots, indexed directly by create and toString; every index used there is below 10.
        String[] texts = new String[10];
        for(int i = 0; i < texts.length; i++) {
            texts[i] = decode("");
        }
        TEXTS = texts;
    }

    // Strings are kept XOR-masked and unmasked once when the class loads.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles every five characters, so positions 0 and 5 share one mask; applying
            // decode twice returns the input.
            switch(i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 43;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

	public Item(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
		super(data, offset, owner, descriptor);
		
	}
	 
    @Override
    public abstract int getMode();
    @Override
    public abstract void setMode(int mode);
    
    @Override
    public abstract long getUid();
    @Override
    public abstract void setUid(long uid);
    
    @Override
    public abstract long getGid();
    @Override
    public abstract void setGid(long gid);
    
    
    @Override
    public abstract long getAtime();
    @Override
    public abstract void setAtime(long atime);
    
    @Override
    public abstract long getMtime();
    @Override
    public abstract void setMtime(long mtime);
    
    @Override
    public abstract long getCtime();
    @Override
    public abstract void setCtime(long ctime);
    
    @Override
    public abstract long getSize();
    @Override
    public abstract void setSize(long size);
    
    @Override
    public abstract long getBlocks();
    @Override
    public abstract void setBlocks(long blocks);
    
    public abstract long getLinks();
    public abstract void setLinks(long links);
    
    public abstract int getFlagBits();
       
    
    /**
     * The descriptor length serves as the type tag; StatItem's id 0x20 equals the 32 bytes its
     * readFields consumes.
     */
    public static Item create(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
    
        Item result = null;
        int type = descriptor.getLength();
        
        if(type == StatItem.getTypeId()) {
            result = new StatItem(data, offset, owner, descriptor);
        }else if(type == BlockItem.getTypeId()) {
            result = new BlockItem(data, offset, owner, descriptor);
        }else{
            // Any other length is rejected, with the offending value appended to the message.
            throw new FsException(TEXTS[9] + type);
        }
        return result;
        
    }
    
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        
        // Mode is printed in hex and every other field in decimal, appended in a fixed attribute
        // order that does not follow the table index order.
        b.append(TEXTS[6] + Integer.toHexString(getMode()));
        b.append(TEXTS[5] + getUid());
        b.append(TEXTS[8] + getGid());
        b.append(TEXTS[7] + getAtime());
        b.append(TEXTS[2] + getMtime());
        b.append(TEXTS[0] + getCtime());
        b.append(TEXTS[3] + getSize());
        b.append(TEXTS[4] + getBlocks());
        b.append(TEXTS[1] + getLinks());
        b.append("");

        return b.toString();
    }

}
