/*
 * Holds text taken from an inode's inline data: the first getSize() bytes, decoded with the
 * charset whose name the static initializer sets when the class loads.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.TextSource;

import java.io.IOException;

public class EntryName implements TextSource
{
    private String name;
    private static final String charset;
    
    public EntryName(final InodeRecord inode) throws IOException {
        // The constructor throws IOException because a charset name the JVM does not support
        // raises UnsupportedEncodingException. A size larger than the inline data array makes the
        // String constructor throw IndexOutOfBoundsException.
        this.name = new String(inode.getInlineData(), 0, (int)inode.getSize(), EntryName.charset);
    }
    
    @Override
    public String getText() {
        return this.name;
    }
    
    // decodes the charset name
    static {
        final char[] data = "".toCharArray();
        final int length = data.length;
        int magic = 0;
        while (magic < length) {
            data[magic] ^= (char)(switch (magic % 5) {
                case 0 -> 42;
                case 1 -> 13;
                case 2 -> 2;
                case 3 -> 7;
                default -> 29;
            });
            ++magic;
        }
        charset = new String(data).intern();
    }
}
