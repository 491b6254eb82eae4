/*
 * Builds a directory listing from nodes the NodeCache returns under one fixed name: type 144 holds
 * the root Catalog, type 160 the extra index blocks and type 176 a bitmap of blocks in use. The
 * constructor first copies the items of the 144 and 160 source and target streams into dirRecords
 * and fileRecords, which getDirectories2 and getFiles2 wrap as BlockInputStreams. getMeta then
 * reads the catalog records and fills offsetsByPath, the name-to-Offset map that getEntries
 * returns.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileIndex implements DirectoryNode {
    protected List dirRecords;
    protected List fileRecords;
    protected NodeCache reader;

    public int getDirectories() {
        return 0;
    }

    /**
     * Maps each entry name to the Offset of its record, or to Offset(-1) for names only seen by
     * the index block readers.
     */
    protected Map offsetsByPath;
    /**
     * Name used in every getNode lookup of this class.
     */
    private static final String streamName = decode("");

    public String getFiles() {
        return "";
    }

    /**
     * Node 144 is used without a null check in both steps, so the reader has to provide it; each
     * step replaces the fields it fills.
     */
    public FileIndex(NodeCache fsNodesReader) throws FsException, IOException {
        this.reader = fsNodesReader;
        getVersion();
        getMeta();
    }

    // Stored strings are XOR-masked with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private void getVersion() {
        boolean guard = AbstractIndexBlock.loopGuard;
        this.dirRecords = new ArrayList();
        this.fileRecords = new ArrayList();
        Iterator it = this.reader.getNode(144, streamName).getSource().iterator();
        while (it.hasNext()) {
            this.dirRecords.add(it.next());
            if (guard) {
                break;
            }
        }
        it = this.reader.getNode(144, streamName).getTarget().iterator();
        while (it.hasNext()) {
            this.fileRecords.add(it.next());
            if (guard) {
                break;
            }
        }
        Attribute attribute = this.reader.getNode(160, streamName);
        if (attribute != null) {
            it = attribute.getSource().iterator();
            while (it.hasNext()) {
                this.dirRecords.add(it.next());
                if (guard) {
                    break;
                }
            }
            it = attribute.getTarget().iterator();
            while (it.hasNext()) {
                this.fileRecords.add(it.next());
                if (guard) {
                    break;
                }
            }
        }
    }

    /**
     * Keys on the record's 48-bit offset. For two records with one offset, the first one seen is
     * kept, unless the stored record's attributes have version 2, in which case the newer record
     * replaces it.
     */
    private void putRecord(Map catalog, CatalogRecord newRec) {
        Offset key = new Offset(newRec.getOffset());
        CatalogRecord oldRec = (CatalogRecord) catalog.get(key);
        if (oldRec == null || oldRec.getAttributes().getVersion() == 2) {
            catalog.put(key, newRec);
        }
    }

    private void getMeta() throws FsException, IOException {
        boolean guard = AbstractIndexBlock.loopGuard;
        this.offsetsByPath = new HashMap();
        Map catalog = new HashMap();
        Set files = new HashSet();
        SeekableBlockInputStream source = this.reader.getNode(144, streamName).getSource();
        Catalog primary = new Catalog();
        primary.setCodec(this.reader.getCodec());
        primary.readFrom(source);
        Iterator it = primary.getRecords().iterator();
        while (it.hasNext()) {
            CatalogRecord rec = (CatalogRecord) it.next();
            // Records with flag bit 2 have no decoded attributes and are left out, since putRecord
            // and the name map read their attributes.
            if ((rec.getFlags() & 2) == 0) {
                putRecord(catalog, rec);
            }
            if (guard) {
                break;
            }
        }
        // Header flag bit 1 means more records live in index blocks of node 160, read according to
        // the bitmap in node 176.
        if ((primary.getHeader().getFlags() & 1) != 0) {
            SeekableBlockInputStream nodeData = this.reader.getNode(160, streamName).getSource();
            BlockInputStream blockStr = this.reader.getNode(176, streamName).getSource();
            int blockNum = -1;
            int bitmask;
            // Each bit of the bitmap marks whether the matching index block is in use.
            while ((bitmask = blockStr.read()) != -1) {
                int bit = 0;
                while (bit < 8) {
                    blockNum++;
                    // Bits are read lowest first and blockNum counts every bit: a first byte 0x05
                    // selects blocks 0 and 2, and bit 0 of the second byte is block 8.
                    if ((bitmask & (1 << bit)) != 0) {
                        IndexBlockReader extreader = new IndexBlockReader(this.reader.getLayout());
                        extreader.setCodec(this.reader.getCodec());
                        // Every block reader adds the names it sees to the shared files set, which
                        // is used at the end for names no kept record covers.
                        extreader.setSeenKeys(files);
                        // Each block starts at blockNum times the value primary.getChecksum
                        // returns, so with 4096, block 2 starts at byte 8192.
                        nodeData.seek(blockNum * primary.getChecksum());
                        extreader.readBlock(nodeData);
                        Iterator it2 = extreader.getRecords().iterator();
                        while (it2.hasNext()) {
                            CatalogRecord rec = (CatalogRecord) it2.next();
                            if ((rec.getFlags() & 2) == 0) {
                                putRecord(catalog, rec);
                            }
                            if (guard) {
                                break;
                            }
                        }
                    }
                    bit++;
                    if (guard) {
                        break;
                    }
                }
                if (guard) {
                    break;
                }
            }
        }
        // Names from kept records are entered first; a name held by two records keeps the one
        // visited last in HashMap order.
        it = catalog.values().iterator();
        while (it.hasNext()) {
            CatalogRecord rec = (CatalogRecord) it.next();
            this.offsetsByPath.put(rec.getAttributes().getName(), new Offset(rec.getOffset()));
            if (guard) {
                break;
            }
        }
        // Names from the files set get Offset(-1) only when no record supplied them, so a real
        // offset is never overwritten.
        Iterator it3 = files.iterator();
        while (it3.hasNext()) {
            String name = (String) it3.next();
            if (this.offsetsByPath.get(name) == null) {
                this.offsetsByPath.put(name, new Offset(-1L));
            }
            if (guard) {
                return;
            }
        }
    }

    public BlockInputStream getDirectories2() {
        return new BlockInputStream(this.reader.getSource(), this.dirRecords);
    }

    public BlockInputStream getFiles2() {
        return new BlockInputStream(this.reader.getSource(), this.fileRecords);
    }

    @Override
    public Map getEntries() {
        return this.offsetsByPath;
    }
}
