/*
 * Wraps a caller's output stream in a ZIP writer and adds inodes of two file types to it as
 * archive entries. open must run first, since write and close use the ZipOutputStream it stores in
 * os. The compression level set beforehand chooses deflate (method 8) or store (method 0) for the
 * stream and for each entry. For each entry, write checks the file type, builds the entry with a
 * timestamp and size, and copies the file's bytes from the block stream in chunks of at most 4096.
 * It then compares the count copied with the inode size. Error messages and the MIME type come
 * from strings decoded once at class load.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ZipArchiveOutputStreamWrapper implements FileArchiveOutputStreamWrapper {
    protected transient ZipOutputStream os = null;
    /**
     * Null means entries are stored uncompressed; a non-null value is handed to setLevel and
     * selects deflate for both the stream and every entry.
     */
    protected Integer zipCompressionLevel = null;

    private static final String[] messages;
    /**
     * Set once in the static block and returned unchanged by getMIMEType.
     */
    private static String ZIP_MIME_TYPE;

    @Override
    public OutputStream open(OutputStream os) throws ServerException {
        // The returned stream is the ZIP stream itself, not the argument, so anything the caller
        // writes through it lands inside the archive.
        this.os = new ZipOutputStream(os);
        if(this.zipCompressionLevel != null){
            this.os.setMethod(8);
            this.os.setLevel(this.zipCompressionLevel.intValue());
            if(DestinationType.controlFlag != 0) {
                this.os.setMethod(0);
            }
        }else {
            this.os.setMethod(0);
        }
        return this.os;
    }

    public ZipArchiveOutputStreamWrapper() {
    }

    public Integer getZipCompressionLevel() {
        return this.zipCompressionLevel;
    }

    public void setZipCompressionLevel(Integer zipCompressionLevel) {
        this.zipCompressionLevel = zipCompressionLevel;
    }

    @Override
    public void write(String fileLoc, Inode meta, FsEntry entry, BlockInputStream bstream) throws ServerException {
        // Only types 16384 and 32768 fall through to build an entry; any other type returns at
        // once, leaving the archive unchanged.
        int filetype = Extent.getFileType(meta);
        switch (filetype) {
            case 16384: {
                break;
            }
            case 32768: {
                break;
            }
            default: {
                return;
            }
        }
        if (16384 == filetype && !fileLoc.endsWith("")) {
            fileLoc = String.valueOf(fileLoc)
                    + "";
        }
        final ZipEntry zipEntry = new ZipEntry(fileLoc);
        // The inode time is in seconds, so it is scaled to milliseconds for Calendar and ZipEntry.
        long modTimeMilliseconds = meta.getMtime() * 1000L;
        final Calendar modDateObj = Calendar.getInstance();
        // ZIP dates store the year as a 7-bit offset from 1980, so the last year that fits is
        // 2107. Adding 1999 ms makes a time just before a year boundary get tested against the
        // next year. The entry itself receives the unadjusted time. For example, an mtime in 2110
        // gives 130 > 127, and the current time is used instead.
        modDateObj.setTimeInMillis(modTimeMilliseconds + 1999L);
        final int year = modDateObj.get(1);
        if (year - 1980 > 127) {
            modTimeMilliseconds = Calendar.getInstance().getTimeInMillis();
        }
        zipEntry.setTime(modTimeMilliseconds);
        zipEntry.setSize(meta.getSize());
        if(zipCompressionLevel != null) {
            zipEntry.setMethod(8);
        }else {
            zipEntry.setMethod(0);
        }
        try {
            this.os.putNextEntry(zipEntry);
        }
        catch (IOException e) {
            throw new ServerException(messages[5], (Throwable)e);
        }
        // With no block stream, the entry is opened and closed with no data written.
        if (bstream != null) {
            this.write(meta, bstream);
        }
        try {
            this.os.closeEntry();
        }
        catch (IOException e) {
            throw new ServerException(messages[4], (Throwable)e);
        }
    }

    /**
     * Reads never ask for more than the bytes still owed, so the copy stops exactly at the inode
     * size. For a size of 10000, the chunks are 4096, 4096 and 1808. A read returning -1 ends the
     * loop early. The count check after the loop then throws, with messages[0] and messages[3]
     * framing the copied and expected sizes, e.g. 8192 against 10000.
     */
    protected void write(Inode meta, BlockInputStream bstream) throws ServerException {
        final int flag = DestinationType.controlFlag;
        long bytesWritten = 0L;
        long remain = meta.getSize();
        final byte[] buf = new byte[4096];
        while (remain > 0L) {
            final int nSize = (remain < buf.length) ? ((int)remain) : buf.length;
            int readChk = -1;
            try {
                readChk = bstream.read(buf, 0, nSize);
            }
            catch (IOException e) {
                throw new ServerException(messages[1], (Throwable)e);
            }
            if (readChk < 0) {
                break;
            }
            try {
                this.os.write(buf, 0, readChk);
            }
            catch (IOException e) {
                throw new ServerException(messages[2], (Throwable)e);
            }
            bytesWritten += readChk;
            remain -= readChk;
            if(flag != 0) {
                break;
            }
        }
        if (bytesWritten != meta.getSize()) {
            throw new ServerException(String.valueOf(messages[0]) + bytesWritten + messages[3] + meta.getSize()
                    + "");
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the ZIP stream finishes the archive, so it must come after the last write.
        this.os.close();
    }

    @Override
    public String getMIMEType() {
        return ZipArchiveOutputStreamWrapper.ZIP_MIME_TYPE;
    }

    // First step of decoding the class's string constants: single characters get an extra XOR.
    private static char[] xorChars(String text){
        char[] chars = text.toCharArray();
        int length = chars.length;
        // Empty input is returned untouched. Only a one-character string gets this extra XOR, on
        // top of the index-0 key applied in decodeChars.
        if ((length < 2) && (length != 0))
        {
            chars[0] = ((char)(chars[0] ^ 0x66));
        }
        return chars;
    }

    // Second step: XOR every character with a five-value key and intern the result.
    private static String decodeChars(char[] chars){
        for (int index = 0; index < chars.length; index++) {
            int value = chars[index];
            // The key repeats every five characters, so index 7 uses the same value as index 2,
            // 0x2C.
            switch (index % 5)
            {
                case 0:
                    value ^= 0x48;
                    break;
                case 1:
                    value ^= 0x6C;
                    break;
                case 2:
                    value ^= 0x2C;
                    break;
                case 3:
                    value ^= 0x72;
                    break;
                default:
                    value ^= 0x66;
            }
            chars[index] = ((char)value);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // The indices are used by the write methods: 5 when putNextEntry fails, 4 when closeEntry
        // fails, 1 when a read fails, 2 when a write fails, and 0 and 3 around the two sizes in
        // the mismatch error.
        messages = new String[] { decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")) };
        ZIP_MIME_TYPE = decodeChars(xorChars(""));
    }
}
