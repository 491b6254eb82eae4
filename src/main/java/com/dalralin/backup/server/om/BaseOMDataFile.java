/*
 * Persistable record that ties a numeric data-file ID to the Set, StorageDisk and Partition it
 * belongs to, with an OMDataFilePeer for storage. The constructor fills all four values, and the
 * protected setters change them afterwards while marking the object modified through BaseObject.
 * toString joins the ID and the three linked objects with separators prepared once in a static
 * block.
 */
package com.dalralin.backup.server.om;

public class BaseOMDataFile extends BaseObject 
{
    public BaseOMDataFile(	long 		dataFileID,
                            Set 		set,
                            StorageDisk disk,
                            Partition 	partition )
    {
        // Creates the peer before the fields are set. No setModified call is needed, because
        // BaseObject starts every instance as new and modified.
        init();
        
        this.dataFileID = dataFileID;
        this.set = set;
        this.disk = disk;
        this.partition = partition;
        
    } // END BaseOMDataFile()
    
    /** Internal initialization method */
    private void init()
    {
        this.peer = new OMDataFilePeer();
    } // END init()
    
    /** Return the Peer */
    protected Peer getPeer()
    {
        return peer;
    } // END getPeer()

    public String toString()
    {        
        // The output order is ID, set, disk, partition, with separators taken in index order 0, 2,
        // 1. Set, disk and partition are dereferenced directly, so each must be non-null or this
        // throws NullPointerException.
        StringBuffer s = new StringBuffer( Long.toString( this.dataFileID ));
        s.append( "" );
        s.append( separators[0] );
        s.append( "" );
        s.append( this.set.toString() );
        s.append( "" );
        s.append( "" );
        s.append( separators[2] );
        s.append( "" );
        s.append( this.disk.toString() );
        s.append( "" );
        s.append( separators[1] );
        s.append( "" );
        s.append( this.partition.toString() );
        s.append( "" );
        
        return s.toString();
        
    } // END toString()
    
    public long getDataFileID() { return dataFileID; }
    /**
     * The setters are protected, so outside this package and subclasses the ID and links are
     * read-only after construction. Each setter marks the object modified.
     */
    protected void setDataFileID( long dataFileID ) { this.dataFileID = dataFileID; setModified( true ); }

    public StorageDisk getDisk() { return this.disk; }
    protected void setDisk( StorageDisk disk ) { this.disk = disk; setModified( true ); }
    
    public Partition getPartition() { return this.partition; }
    protected void setPartition( Partition partition ) { this.partition = partition; setModified( true ); }
    
    public Set getSet() { return this.set; }
    protected void setSet( Set set ) { this.set = set; setModified( true ); }
    
    protected long dataFileID;
    protected Set set;
    protected StorageDisk disk;
    protected Partition partition;
    
    public OMDataFilePeer peer;

    private static final long serialVersionUID = 1L;
    private static final String[] separators;
    static {
        // XOR-decode the string constants
        String[] encoded = { "", "", "" };
        // Each of the three literals is transformed the same way: every character is XOR-ed with a
        // key picked by its position modulo 5 (94, 15, 40, 59, 47). The interned results keep
        // their array positions in separators.
        String[] result = new String[3];
        for (int n = 0; n < encoded.length; n++) {
            char[] array = encoded[n].toCharArray();
            for (int i = 0; i < array.length; i++) {
                switch (i % 5) {
                case 0:
                    array[i] ^= (char)94;
                    break;
                case 1:
                    array[i] ^= (char)15;
                    break;
                case 2:
                    array[i] ^= (char)40;
                    break;
                case 3:
                    array[i] ^= (char)59;
                    break;
                case 4:
                    array[i] ^= (char)47;
                    break;
                }
            }
            result[n] = new String(array).intern();
        }
        separators = result;
    }
} // END CLASS
