/*
 * Maps disk devices to database rows and reads them back through JDBC prepared statements. The
 * static setup builds every SQL string once from column-name constants and fragments kept in
 * stringTable. The public finders come in pairs: one opens an embedded connection, delegates and
 * closes it, the other works on a connection the caller owns. Row data is copied into Disk objects
 * by rs2Obj, which also fills the disk's Host from the same row, and obj2Statement binds a disk's
 * fields for an insert. SQLExceptions are rethrown as OMException with a message taken from
 * stringTable.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DiskPeer extends BaseDevicePeer {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the 27 message and SQL fragments used below, filled once by the static block that
	 * follows; it must stay above the setup() block because setup reads it.
	 */
	private static final String[] stringTable;
static{
String[] strings=new String[27];
// the first entry is stored through the default branch, the rest through cases 0..25
int caseIndex=-2;
int slot=0;
// Each pass decodes one entry and stores it in the next slot; the loop ends only at case 25.
for(;;)
	{
	// caseIndex starts at -2, so the first pass sees -1 and lands in default; passes 0 to 25
	// follow, giving 27 stores in all, the size of the array.
	caseIndex++;
	String text="";
	char[] chars=text.toCharArray();
	for(int pos=0,length=chars.length;pos<length;pos++)
		{
		int value=chars[pos];
		int key;
		// Each character is XORed with one of five keys chosen by its position modulo 5, so the
		// keys repeat every five characters.
		switch (pos%5)
			{
			case 0:key=67;break;
			case 1:key=70;break;
			case 2:key=19;break;
			case 3:key=83;break;
			default:key=110;break;
			}
		chars[pos]=(char)(value^key);
		}
	// Interning makes equal decoded fragments share one String instance.
	text=new String(chars).intern();
	switch(caseIndex)
		{
		case 0:strings[slot++]=text;continue;
		case 1:strings[slot++]=text;continue;
		case 2:strings[slot++]=text;continue;
		case 3:strings[slot++]=text;continue;
		case 4:strings[slot++]=text;continue;
		case 5:strings[slot++]=text;continue;
		case 6:strings[slot++]=text;continue;
		case 7:strings[slot++]=text;continue;
		case 8:strings[slot++]=text;continue;
		case 9:strings[slot++]=text;continue;
		case 10:strings[slot++]=text;continue;
		case 11:strings[slot++]=text;continue;
		case 12:strings[slot++]=text;continue;
		case 13:strings[slot++]=text;continue;
		case 14:strings[slot++]=text;continue;
		case 15:strings[slot++]=text;continue;
		case 16:strings[slot++]=text;continue;
		case 17:strings[slot++]=text;continue;
		case 18:strings[slot++]=text;continue;
		case 19:strings[slot++]=text;continue;
		case 20:strings[slot++]=text;continue;
		case 21:strings[slot++]=text;continue;
		case 22:strings[slot++]=text;continue;
		case 23:strings[slot++]=text;continue;
		case 24:strings[slot++]=text;continue;
		// Only this case breaks out of the switch, and the break after the switch then leaves the
		// loop; every other case continues to the next pass.
		case 25:strings[slot++]=text;break;
	default:strings[slot++]=text;continue;
		}
	break;
	}
stringTable=strings;
}

	private static Logger logger = Logger.getLogger(DiskPeer.class
			.getName());
	
	/**
	 * Number of columns listed in COLUMNS and reported by getNumColumns.
	 */
	protected static int numColumns = 3;
	protected static String[] COLUMNS = null;
	
	
	/**
	 * These statement fields are set to null here and then assigned by setup(); the initializers
	 * run first only because they come before the static block, so moving that block above them
	 * would let these nulls overwrite setup's results.
	 */
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_STATEMENT = null;
	
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	protected static String IS_DISK_TYPE = null;
	
	/**
	 * Unlike the other selects, this one reads only the device path column.
	 */
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;
	
	static {
		setup();
	}
	
	/**
	 * Order matters: IS_DISK_TYPE must be set before any select that appends it, and
	 * SELECT_PK_WHERE_CLAUSE before initSelectPKStatement, which reads it.
	 */
	protected static void setup(){
		DiskPeer cache_peer = null;
		// initUpdateStatement takes a peer instance, so one is created here.
		cache_peer = new DiskPeer();
		
		COLUMNS = new String[numColumns];
		COLUMNS[0] = BaseDevicePeer.DEVICE_TYPE;
		COLUMNS[1] = BaseDevicePeer.DEVICE_FLAGS;
		COLUMNS[2] = BaseDevicePeer.DEVICE_SIZE;
		
		IS_DISK_TYPE = initIsDiskType();
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(cache_peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// Insert columns appear in the same order obj2Statement binds them: type, flags, size,
		// path, host ID most and least bits.
		INSERT_STATEMENT = stringTable[11] 
				+ TABLE_NAME
				+ stringTable[17] 
				+ DEVICE_TYPE
				+ stringTable[15]
				+ DEVICE_FLAGS
				+ stringTable[15]
				+ DEVICE_SIZE
				+ stringTable[15]
				+ DEVICE_PATH
				+ stringTable[15]
				+ HOST_ID_MOST
				+ stringTable[15]
				+ HOST_ID_LEAST
				+ stringTable[13];
		
		// Host-wide select: filters on the disk type test and on the two host ID halves, ties host
		// and volume ID columns to HostPeer and VolumePeer, and orders by the device path column;
		// callers bind the host ID halves as parameters 1 and 2.
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(stringTable[10]);
		sb.append(IS_DISK_TYPE);
		sb.append(stringTable[8]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[9]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append(stringTable[20]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[19]);
		SELECT_ALL_HOST_ID_STATEMENT = sb.toString();
		
		
		// Same as the host-wide select plus a flags fragment ahead of the host ID test; callers
		// bind two flag values first, then the host ID halves at 3 and 4.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(stringTable[10]);
		sb.append(IS_DISK_TYPE);
		sb.append(stringTable[8]);
		sb.append(stringTable[18] 
				+ DEVICE_FLAGS
				+ stringTable[21]);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[9]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append(stringTable[20]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[19]);
		
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = sb.toString();
		
		// Reads only DEVICE_PATH_COL from TABLE_NAME, with the same type, flags and host filters
		// and path ordering but no host or volume columns.
		sb = new StringBuffer(stringTable[16]);
		sb.append(DEVICE_PATH_COL);
		sb.append(stringTable[14]);
		sb.append(TABLE_NAME);
		sb.append(" ");
		sb.append(stringTable[10]);
		sb.append(IS_DISK_TYPE);
		sb.append(stringTable[8]);
		sb.append(stringTable[18] 
				+ DEVICE_FLAGS
				+ stringTable[21]);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[12]);
		sb.append(stringTable[20]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[19]);
		
		
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = sb.toString();
		
		
		// Flags-only select across all hosts: the flags fragment supplies the only two parameters,
		// and host and volume ID columns are tied as in the other selects.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(stringTable[10]);
		sb.append(IS_DISK_TYPE);
		sb.append(stringTable[8]);
		sb.append(stringTable[18] 
				+ DEVICE_FLAGS
				+ stringTable[21]);
		sb.append(stringTable[9]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append(stringTable[20]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[19]);
		
		SELECT_ALL_BY_FLAGS_STATEMENT = sb.toString();
	}
	
	/**
	 * Builds the disk type test from DEVICE_TYPE, a table fragment and the literal 1; every select
	 * that lists disks appends it.
	 */
	protected static String initIsDiskType(){
		StringBuffer sb = new StringBuffer();
		sb.append(BaseDevicePeer.DEVICE_TYPE);
		sb.append(stringTable[26]);
		sb.append(1);
		return sb.toString();
	}
	
	protected static String initSelectPKStatement(){
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(SELECT_PK_WHERE_CLAUSE);
		return sb.toString();
	}

	/**
	 * Names the device path and both host ID halves, the key used by getWHERE_CLAUSE.
	 */
	protected static String initWhereClause(){
		StringBuffer sb = new StringBuffer(stringTable[10]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[24]);
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Key lookup clause: device path and host ID halves become parameters 1 to 3, followed by the
	 * host and volume column pairings used by the other selects.
	 */
	protected static String initSelectPKWhereClause(){
		StringBuffer sb = new StringBuffer(stringTable[10]);
		sb.append(DEVICE_PATH);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[9]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(stringTable[8]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(stringTable[7]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append("");
		return sb.toString();
	}
	

	
   /**
    * Fills a new Disk through _doSelect with the row matched by devicePath and the host's ID; host
    * must not be null, since its ID is read both for the debug log and for the parameters.
    */
   private static Disk doGetByPKPS(String devicePath, Host host, PreparedStatement ps)
            throws OMException, OMNotFoundException
    {
        Disk object = new Disk(devicePath);
        
        if(logger.isDebugEnabled()){
        	logger.debug(stringTable[23]+devicePath+stringTable[15]+host.getHostID().toString()+"");
        }
        try {
        	// Parameter order follows SELECT_PK_WHERE_CLAUSE: path, then most and least
        	// significant bits of the host UUID.
        	ps.setString(1, devicePath);
            ps.setLong(2, host.getHostID().getMostSignificantBits());
            ps.setLong(3, host.getHostID().getLeastSignificantBits());
            _doSelect(object, ps);
            return object;
        }
        catch(SQLException e) {
            throw new OMException(stringTable[22], e);
        }
    }
   	/**
   	 * Opens an embedded connection, runs the connection-based lookup, and closes the connection in
   	 * finally even when the lookup throws.
   	 */
   	public static Disk doGetByPK(String devicePath, Host host) 
   		throws OMException, OMNotFoundException {
        Connection conn = null;
        Disk object = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            object = doGetByPK(devicePath, host, conn);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[0], e);
        }
        finally {
            closeConnection(conn);
        }
        return object;
    }	
    
	/**
	 * Uses the caller's connection and leaves it open; only the prepared statement is closed here.
	 */
	public static Disk doGetByPK(String devicePath, Host host, Connection conn) 
		throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Disk object = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            object = doGetByPKPS(devicePath, host, ps);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[6], e);
        }
        finally {
        	closePreparedStmt(ps);
        }
        return object;
    }
	
	
    /**
     * Returns one page of the host's disks, starting after offset rows and holding at most
     * long2get entries as handled by _doMultipleSelect.
     */
    public static Records doGetAllHost(Host host, int offset, int long2get)
            throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHost(host, conn, offset, long2get);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[0], e);
        }
        finally {
            closeConnection(conn);
        }
    }
		
	

    public static Records doGetAllHost(Host host, Connection conn, int offset, int long2get)
            throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        Disk object = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            return _doMultipleSelect(new DiskPeer(), ps, offset, long2get);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[5], e);
        }
        finally {
        	closePreparedStmt(ps);
        }
    }
    
    
    /**
     * Like doGetAllHost, but only disks that pass the flags test, which is bound with 1 for both
     * of its parameters.
     */
    public static Records doGetAllHostEnabled(Host host, int offset, int long2get)
            throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHostEnabled(host, conn, offset, long2get);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[0], e);
        }
        finally {
            closeConnection(conn);
        }
    }	

    public static Records doGetAllHostEnabled(Host host, Connection conn, int offset, int long2get)
            throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        Disk object = null;
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
            // Parameters 1 and 2 belong to the flags fragment, so the host ID halves move to 3 and
            // 4.
            ps.setInt(1, 1);
            ps.setInt(2, 1);
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            return _doMultipleSelect(new DiskPeer(), ps, offset, long2get);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[25], e);
        }
        finally {
        	closePreparedStmt(ps);
        }
    }	    
    
    public static Records doGetAllPathsByHostEnabled(Host host, int offset, int long2get)
            throws OMException
    {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllPathsByHostEnabled(host, conn, offset, long2get);
        }
        catch(SQLException e) {
            throw new OMException(stringTable[0], e);
        }
        finally {
            closeConnection(conn);
        }
    }
	
	

    /**
     * Pages over device paths by hand instead of through _doMultipleSelect, collecting plain
     * strings rather than Disk objects.
     */
    public static Records doGetAllPathsByHostEnabled(Host host, Connection conn, int offset, int long2get)
            throws OMException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Records pathRecords = new Records();
        
        try {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
            ps.setInt(1, 1);
            ps.setInt(2, 1);
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            rs = ps.executeQuery();
            // absolute is 1-based, so offset 0 starts at row 1 and offset 10 at row 11; if the
            // offset is past the last row, nothing is added and an empty Records is returned.
            if(rs.absolute( offset + 1)){
                do{
                	// The size check runs before each add, so long2get 5 with offset 10 collects
                	// rows 11 to 15, and long2get 0 collects nothing.
                	if(pathRecords.size() == long2get){ break; }
                	pathRecords.add(rs.getString(DEVICE_PATH_COL));
                }while(rs.next());
            }
            
            // The total is set only when the page holds rows; rs.last moves to the final row and
            // getRow gives its number, which is the count of all matching paths, for example 42
            // even when only 5 were returned.
            if(pathRecords.size() > 0){
            	rs.last();
            	pathRecords.setTotalRecordsAvailable(rs.getRow());
            }
        }
        catch(SQLException e) {
            throw new OMException(stringTable[4], e);
        }
        finally {
        	closeResultSet(rs);
        	closePreparedStmt(ps);
        }
        return pathRecords;
    }    
    
    
    /**
     * Lists disks of any host that match the given flags, on a connection opened and closed here.
     */
    public static Records doGetByFlags(int flags, int offset, int long2get)
    throws OMException, OMNotFoundException
	{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, conn, offset, long2get);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closeConnection(conn);
		}
	}	

	public static Records doGetByFlags(int flags, Connection conn, int offset,
			int long2get) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
		    // The statement text and its parameter count are logged only at debug level, so the
		    // debug path calls getParameterMetaData as well.
		    if(logger.isDebugEnabled()){
		    	logger.debug(stringTable[3] + SELECT_ALL_BY_FLAGS_STATEMENT);
		    	logger.debug(stringTable[2] + ps.getParameterMetaData().getParameterCount());
		    }
			// The same flags value fills both placeholders of the flags fragment.
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			return _doMultipleSelect(new DiskPeer(), ps, offset, long2get);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
    
	
    @Override
    protected BaseObject newObject() {
        return new Disk(null);
    }
	/**
	 * Binds device type, flags, size, device path and the host ID halves in insert column order.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement pst)
	throws SQLException {
		// The cast throws ClassCastException for any object that is not a BaseDisk.
		BaseDisk disk = (BaseDisk) obj;
		pst.setInt(1, disk.getDeviceType());
        pst.setInt(2, disk.getFlags());
        pst.setLong(3, disk.getSize());
        pst.setString(4, disk.getDevicePath());
        pst.setLong(5, disk.getHost().getHostID().getMostSignificantBits());
        pst.setLong(6, disk.getHost().getHostID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {
		BaseDisk disk = (BaseDisk) obj; 
		// The Host starts with a fresh UUID and is then filled by its own peer from the same row,
		// so the row must carry the host columns as well as the disk columns.
		Host host = new Host(new UUID());
		disk.setDevicePath(rs.getString(DEVICE_PATH_COL));
		disk.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		disk.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		disk.setSize(rs.getLong(DEVICE_SIZE_COL));
		host.getPeer().rs2Obj(host, rs);
		disk.setHost(host);
		// Called only after every field and the host are set, so the disk reaches markObjectSaved
		// fully filled.
		markObjectSaved(disk);
	}

	/**
	 * These overrides hand the base peer the column list, the statements built in setup() and the
	 * column count.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	/**
	 * Public no-argument constructor, used by setup() and by the finders that hand a fresh peer to
	 * _doMultipleSelect.
	 */
	public DiskPeer(){
		super();
	}
	

}
