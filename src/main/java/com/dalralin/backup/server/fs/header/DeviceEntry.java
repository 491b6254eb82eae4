/*
 * Works out the device type and device numbers from an inode. The file-type bits of the mode
 * choose character or block device, and the numbers come from the first or second direct-block
 * slot. The FileAttributes methods return values that differ from their names: isReadable gives
 * the block-device flag, isWritable the character-device flag, getMode the major number and
 * getSize the minor number.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FileAttributes;

public class DeviceEntry implements FileAttributes
{
    private boolean blockDevice;
    private boolean charDevice;
    private int major;
    private int minor;
    
    public DeviceEntry(final InodeRecord inode) {
        this.blockDevice = false;
        this.charDevice = false;
        // 0xF000 masks the file-type bits; 8192 is 0x2000 and 24576 is 0x6000. A mode that matches
        // neither leaves both flags false.
        if ((inode.getMode() & 0xF000) == 8192) {
            this.charDevice = true;
        }
        if ((inode.getMode() & 0xF000) == 24576) {
            this.blockDevice = true;
        }
        // old-style device numbers live in the first block slot, new-style ones in the second
        final int id1 = (int)inode.getDirectBlock(0);
        if (id1 != 0) {
            // Slot 0 holds major in bits 8-15 and minor in bits 0-7, so 0x0801 gives major 8 and
            // minor 1. When readCount is nonzero the constructor carries on and overwrites both
            // from slot 1.
            this.major = (id1 & 0xFF00) >> 8;
            this.minor = (id1 & 0xFF);
            if (InodeRecord.readCount == 0) {
                return;
            }
        }
        final int id2 = (int)inode.getDirectBlock(1);
        // Slot 1 holds major in bits 8-19 and minor in bits 0-7 plus bits 20-31. For example,
        // 0x00100305 gives major 3 and minor 0x105.
        this.major = (id2 & 0xFFF00) >> 8;
        this.minor = ((id2 >> 12 & 0xFFF00) | (id2 & 0xFF));
    }
    
    @Override
    public boolean isReadable() {
        return this.blockDevice;
    }
    
    @Override
    public boolean isWritable() {
        return this.charDevice;
    }
    
    @Override
    public int getMode() {
        return this.major;
    }
    
    @Override
    public int getSize() {
        return this.minor;
    }
}
