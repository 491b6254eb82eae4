/*
 * Parses a boot sector from a byte buffer. parse first runs a checksum over the leading 80 bytes
 * and copies the jump bytes. It then requires the 8-byte OEM id at offset 3 to equal messages[1],
 * throwing FsException otherwise, and reads each geometry field from its fixed offset. Derived
 * sizes come from the parsed values, except getSectorSize, which is fixed at 512. The static
 * initializer fills messages, which parse and verifyChecksum index; as a class initializer it runs
 * before either can be called.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.web.screens.common.ScreenStats;

import org.apache.log4j.Logger;

public class BootSector implements BinaryRecord {

    private static Logger log;
    protected byte[] jump;
    protected String oemId;
    protected int bytesPerSector;
    protected int sectorsPerCluster;
    protected int reservedSectors;
    protected int numberOfFats;
    protected int rootEntries;
    protected int totalSectors16;
    protected byte mediaDescriptor;
    protected int sectorsPerFat;
    protected int sectorsPerTrack;
    protected int numberOfHeads;
    protected long hiddenSectors;
    protected long totalSectors;
    protected long mftCluster;
    protected long mftMirrorCluster;
    protected long serialNumber;
    protected int clustersPerRecord;
    protected int clustersPerIndexBlock;
    protected long volumeSerial;
    /**
     * Codec and MFT extent are only held here for callers; parse does not touch them.
     */
    private ByteCodec volume;
    private BlockExtent mftRun;
    /**
     * Filled once by the static initializer. Index 0 is the charset name for the OEM id, 1 the
     * expected OEM id, 2 the mismatch error text and 3 the checksum warning prefix.
     */
    private static final String[] messages;

    public void setVolume(ByteCodec volume) {
        this.volume = volume;
    }

    public ByteCodec getVolume() {
        return volume;
    }

    public BlockExtent getMftRun() {
        return mftRun;
    }

    public void setMftRun(BlockExtent mftRun) {
        this.mftRun = mftRun;
    }

    public byte[] getJump() {
        return jump;
    }

    public void setJump(byte[] jump) {
        this.jump = jump;
    }

    public String getOemId() {
        return oemId;
    }

    public void setOemId(String oemId) {
        this.oemId = oemId;
    }

    public int getBytesPerSector() {
        return bytesPerSector;
    }

    public void setBytesPerSector(int bytesPerSector) {
        this.bytesPerSector = bytesPerSector;
    }

    public int getSectorsPerCluster() {
        return sectorsPerCluster;
    }

    public void setSectorsPerCluster(int sectorsPerCluster) {
        this.sectorsPerCluster = sectorsPerCluster;
    }

    /**
     * Bytes per sector times sectors per cluster, e.g. 512 × 8 = 4096. Both factors are set by
     * parse, so this is 0 before parse runs.
     */
    public int getClusterSize() {
        return getBytesPerSector() * getSectorsPerCluster();
    }

    public int getReservedSectors() {
        return reservedSectors;
    }

    public void setReservedSectors(int reservedSectors) {
        this.reservedSectors = reservedSectors;
    }

    public int getNumberOfFats() {
        return numberOfFats;
    }

    public void setNumberOfFats(int numberOfFats) {
        this.numberOfFats = numberOfFats;
    }

    public int getRootEntries() {
        return rootEntries;
    }

    public void setRootEntries(int rootEntries) {
        this.rootEntries = rootEntries;
    }

    public int getTotalSectors16() {
        return totalSectors16;
    }

    public void setTotalSectors16(int totalSectors16) {
        this.totalSectors16 = totalSectors16;
    }

    public byte getMediaDescriptor() {
        return mediaDescriptor;
    }

    public void setMediaDescriptor(byte mediaDescriptor) {
        this.mediaDescriptor = mediaDescriptor;
    }

    public int getSectorsPerFat() {
        return sectorsPerFat;
    }

    public void setSectorsPerFat(int sectorsPerFat) {
        this.sectorsPerFat = sectorsPerFat;
    }

    public int getSectorsPerTrack() {
        return sectorsPerTrack;
    }

    public void setSectorsPerTrack(int sectorsPerTrack) {
        this.sectorsPerTrack = sectorsPerTrack;
    }

    public int getNumberOfHeads() {
        return numberOfHeads;
    }

    public void setNumberOfHeads(int numberOfHeads) {
        this.numberOfHeads = numberOfHeads;
    }

    public long getHiddenSectors() {
        return hiddenSectors;
    }

    public void setHiddenSectors(long hiddenSectors) {
        this.hiddenSectors = hiddenSectors;
    }

    public long getTotalSectors() {
        return totalSectors;
    }

    public void setTotalSectors(long totalSectors) {
        this.totalSectors = totalSectors;
    }

    public long getMftCluster() {
        return mftCluster;
    }

    public void setMftCluster(long mftCluster) {
        this.mftCluster = mftCluster;
    }

    public long getMftMirrorCluster() {
        return mftMirrorCluster;
    }

    public void setMftMirrorCluster(long mftMirrorCluster) {
        this.mftMirrorCluster = mftMirrorCluster;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getClustersPerRecord() {
        return clustersPerRecord;
    }

    public void setClustersPerRecord(int clustersPerRecord) {
        this.clustersPerRecord = clustersPerRecord;
    }

    public int getClustersPerIndexBlock() {
        return clustersPerIndexBlock;
    }

    public void setClustersPerIndexBlock(int clustersPerIndexBlock) {
        this.clustersPerIndexBlock = clustersPerIndexBlock;
    }

    public long getVolumeSerial() {
        return volumeSerial;
    }

    public void setVolumeSerial(long volumeSerial) {
        this.volumeSerial = volumeSerial;
    }

    /**
     * Constant 512, independent of the bytesPerSector value read by parse.
     */
    public int getSectorSize() {
        return 512;
    }

    /* sums the first 20 dwords and compares with the stored sum at offset 80; a mismatch is only logged */
    private void verifyChecksum(byte[] buf, int base) throws FsException {
        // The sum is a plain int, so it wraps modulo 2^32 on overflow. Masking with the int
        // literal 0xffffffff widens it to -1L and keeps every bit; the int cast is what keeps the
        // low 32.
        int uf = 0;
        int i = 0;
        do {
            uf += (int) (ByteCodec.readUInt32(buf, base + (i * 4)) & 0xffffffff);
            i++;
            // If the shared loopGuard flag is set, only the first dword is added.
            if (AbstractIndexBlock.loopGuard) {
                break;
            }
        } while (i < 20);
        int sf = (int) (ByteCodec.readUInt32(buf, base + 80) & 0xffffffff);
        // A stored sum of zero means no comparison is made.
        if (sf == 0) {
            return;
        }
        if (uf != sf) {
            log.warn(messages[3] + Integer.toHexString(uf));
        }
    }

    public void parse(byte[] buf, int base) throws FsException {
        // The flag is sampled before parsing, so the counter at the end reflects its value on
        // entry.
        boolean guard = AbstractIndexBlock.loopGuard;
        verifyChecksum(buf, base);
        jump = new byte[3];
        System.arraycopy(buf, base + 0, jump, 0, 3);
        try {
            // Decodes 8 bytes with the charset named by messages[0]. Any failure, such as an
            // unknown charset name, is rethrown as FsException with the original as its cause.
            oemId = new String(buf, base + 3, 8, messages[0]);
        } catch (Exception e) {
            FsException f = new FsException(e.getMessage());
            f.initCause(e);
            throw f;
        }
        // A mismatch stops parsing before any geometry field is set, leaving those fields at their
        // prior values.
        if (!oemId.equals(messages[1])) {
            throw new FsException(messages[2]);
        }
        // Offsets are relative to base: 16-bit fields at 11, 14, 17, 19, 22, 24 and 26, 8-bit
        // fields at 13 and 16, and the raw media byte at 21.
        setBytesPerSector(ByteCodec.readUInt16(buf, base + 11));
        setSectorsPerCluster(ByteCodec.readUInt8(buf, base + 13));
        setReservedSectors(ByteCodec.readUInt16(buf, base + 14));
        setNumberOfFats(ByteCodec.readUInt8(buf, base + 16));
        setRootEntries(ByteCodec.readUInt16(buf, base + 17));
        setTotalSectors16(ByteCodec.readUInt16(buf, base + 19));
        setMediaDescriptor(buf[base + 21]);
        setSectorsPerFat(ByteCodec.readUInt16(buf, base + 22));
        setSectorsPerTrack(ByteCodec.readUInt16(buf, base + 24));
        setNumberOfHeads(ByteCodec.readUInt16(buf, base + 26));
        // The 32-bit counts at 28 and 32 go into long fields. The three 64-bit values sit at 40,
        // 48 and 56, and the volume serial at 72 is read with readLong.
        setHiddenSectors(ByteCodec.readUInt32(buf, base + 28));
        setTotalSectors(ByteCodec.readUInt32(buf, base + 32));
        setMftCluster(ByteCodec.readLong64(buf, base + 40));
        setMftMirrorCluster(ByteCodec.readLong64(buf, base + 48));
        setSerialNumber(ByteCodec.readLong64(buf, base + 56));
        // Both cluster counts come from single signed bytes at offsets 64 and 68, so a stored 0xF6
        // becomes -10 rather than 246.
        setClustersPerRecord(buf[base + 64]);
        setClustersPerIndexBlock(buf[base + 68]);
        setVolumeSerial(ByteCodec.readLong(buf, base + 72));
        if (guard) {
            ScreenStats.counter++;
        }
    }

    static {
        // each message is stored XOR-encoded with a rolling five-value key
        String[] encoded = { "", "", "", "" };
        // Each entry is transformed character by character. Position i uses the (i mod 5)th key,
        // so positions 0, 5 and 10 share 110, and positions 1, 6 and 11 share 8.
        String[] strings = new String[4];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 110;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 124;
                        break;
                    case 3:
                        key = 41;
                        break;
                    default:
                        key = 32;
                        break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            // Interned, so equal messages share one String instance.
            strings[n] = new String(cs).intern();
        }
        messages = strings;
        log = Logger.getLogger(BootSector.class.getName());
    }
}
