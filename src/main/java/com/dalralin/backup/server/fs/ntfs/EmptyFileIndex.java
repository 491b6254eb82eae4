/*
 * Supplies FsDataEntry streams from the node that the NodeCache returns for type 128 with an empty
 * name. getDirectories and getData return that node's source stream, getFiles and getMeta its
 * target stream, and the version 0 and empty prefix are fixed.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.util.ArrayList;

public class EmptyFileIndex implements FsDataEntry {
    protected NodeCache reader;

    public EmptyFileIndex(NodeCache fsNodesReader) {
        this.reader = fsNodesReader;
    }

    public int getVersion() {
        return 0;
    }

    public String getPrefix() {
        return "";
    }

    public SeekableBlockInputStream getDirectories() {
        // When no such node exists, an empty SeekableBlockInputStream over the reader's source is
        // returned instead of null.
        Attribute source = this.reader.getNode(128, "");
        if (source != null) {
            return source.getSource();
        }
        return new SeekableBlockInputStream(this.reader.getSource(), new ArrayList());
    }

    public SeekableBlockInputStream getFiles() {
        Attribute source = this.reader.getNode(128, "");
        if (source != null) {
            return source.getTarget();
        }
        return new SeekableBlockInputStream(this.reader.getSource(), new ArrayList());
    }

    @Override
    public BlockInputStream getMeta() {
        return getFiles();
    }

    @Override
    public BlockInputStream getData() {
        return getDirectories();
    }
}
