/*
 * Reads an entry's whole data stream into memory when constructed, decodes it with the charset
 * from the static initializer, and keeps the text up to the first NUL for getText. The stream
 * accessors go back to the entry itself, not to the buffered text.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.TextSource;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceReader implements TextSource {
    private String content;
    private FsDataEntry source;
    private static final String charset;

    /**
     * Decoding errors are rethrown as FsException carrying the original message and cause; I/O
     * errors from copying propagate unchanged.
     */
    public ResourceReader(FsDataEntry entry) throws IOException, FsException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        source = entry;
        copyStream(entry.getData(), buffer);

        try {
            content = new String(buffer.toByteArray(), charset);
            // the text ends at the first NUL character
            int trim = content.indexOf(0);
            // Example: text that decodes to ab, NUL, cd keeps only ab; with no NUL the whole text
            // stays.
            if (trim >= 0)
                content = content.substring(0, trim);
        } catch (Exception e) {
            FsException relay = new FsException(e.getMessage());
            relay.initCause(e);
            throw relay;
        }
    }

    @Override
    public String getText() {
        return content;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, then closes both streams; if
     * Record.loopFlag is nonzero it stops after the first read.
     */
    private void copyStream(InputStream from, OutputStream into) throws IOException {
    	boolean monitor = Record.loopFlag != 0;
        byte[] buffer = new byte[8192];
        int size = 0;
        
        for (;;) {
            size = from.read(buffer, 0, buffer.length);
            if (size == -1 && !monitor)
                break;
            into.write(buffer, 0, size);
            into.flush();
            if (monitor)
            	break;
        }

        from.close();
        into.close();
    }

    public int size() {
		return 1;
	}

    public String getEncodingName() {
    	return "";
    }

	public BlockInputStream getPrimary() {
		return source.getData();
	}

	public BlockInputStream getSecondary() {
		return source.getMeta();
	}

    static {
		// undo the XOR mask on the stored string
		char[] a = "".toCharArray();
		for (int j = 0; j < a.length; j++) {
			a[j] = (char) (a[j]
					^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 'M'
							: 'l' : 'C' : '\007' : 'p'));
		}
		charset = new String(a).intern();
    }
}
