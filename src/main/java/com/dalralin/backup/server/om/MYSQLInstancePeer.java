/*
 * Maps rows of one database table to MYSQLInstance objects and back through JDBC. The static
 * initializer decodes every SQL fragment, message and column name into static fields, qualifies
 * each column with the table name, and then calls setup to assemble the INSERT, SELECT and DELETE
 * texts; the methods only read those fields afterward. Writes go through obj2Statement, which
 * binds eighteen parameters in the INSERT column order, and reads go through rs2Obj, which also
 * resolves the owning Host and Partition through HostPeer and PartitionPeer. Each public lookup or
 * delete comes in two forms: one opens an embedded connection and releases it in finally, the
 * other uses the caller's connection and leaves it open.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Declares no instance fields; instances are created only to hand this table's static SQL and row
 * mapping to calls such as _doMultipleSelect and the UPDATE and DELETE builders.
 */
public class MYSQLInstancePeer extends Peer
{
    private static final long serialVersionUID = 1;
    /**
     * Assigned in the static initializer after STRINGS and before setup, so it is set before any
     * lookup can log.
     */
    private static Logger logger;

    //Database attributes

     protected static String   TABLE_NAME;
     /**
      * Bare column names, used as labels when rs2Obj reads values from a ResultSet.
      */
     protected static String   MYSQLINSTANCE_ID_MOST_COL;
     protected static String   MYSQLINSTANCE_ID_LEAST_COL;
     protected static String   HOST_ID_MOST_COL;
     protected static String   HOST_ID_LEAST_COL;
     protected static String   DEVICEPATH_COL;
     protected static String   MYSQLSOCKET_COL;
     protected static String   SOCKET_TYPE_COL;
     protected static String   MYSQL_PORT_COL;
     protected static String   MYSQL_USER_COL;
     protected static String   MYSQL_PASS_COL;
     protected static String   MYSQL_DATA_DIR_COL;
     protected static String   MYSQL_START_COMMAND_COL;
     protected static String   MYSQL_STOP_COMMAND_COL;
     protected static String   INNO_DATA_DIR_COL;
     protected static String   INNO_LOG_DIR_COL;
     protected static String   MYSQL_DATA_OVERRIDE_DIR_COL;
     protected static String   DESCRIPTION_COL;
     protected static String   FLAGS_COL;

     /**
      * Each is TABLE_NAME joined to the matching bare column name, built in the static
      * initializer; these qualified forms are the ones COLUMNS and the SQL texts use.
      */
     protected static String   MYSQLINSTANCE_ID_MOST;
     protected static String   MYSQLINSTANCE_ID_LEAST;
     protected static String   HOST_ID_MOST;
     protected static String   HOST_ID_LEAST;
     protected static String   DEVICEPATH;
     protected static String   MYSQLSOCKET;
     protected static String   SOCKET_TYPE;
     protected static String   MYSQL_PORT;
     protected static String   MYSQL_USER;
     protected static String   MYSQL_PASS;
     protected static String   MYSQL_DATA_DIR;
     protected static String   MYSQL_START_COMMAND;
     protected static String   MYSQL_STOP_COMMAND;
     protected static String   INNO_DATA_DIR;
     protected static String   INNO_LOG_DIR;
     protected static String   MYSQL_DATA_OVERRIDE_DIR;
     protected static String   DESCRIPTION;
     protected static String   FLAGS;
     

    /**
     * Number of columns in the table
     */
     protected static int numColumns;

    /**
     * Array of table columns
     */
     protected static String[] COLUMNS;
    
    /**
     * SQL WHERE clause
     */
     protected static String WHERE_CLAUSE;

    /**
     * SQL WHERE clause to select by PK
     */
     protected static String SELECT_PK_WHERE_CLAUSE;

    /**
     * SQL WHERE clause to select by PK (includes records marked non-existent)
     */
     protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;

    /**
     * SQL WHERE clause to physically DELETE by PK
     */
     protected static String DELETE_PK_WHERE_CLAUSE;

    /**
     * SQL INSERT Statement for this table.
     */
     private static String INSERT_STATEMENT;

    
    /**
     * SQL UPDATE Statement for this table.
     */
     protected static String UPDATE_STATEMENT;

    
    /**
     * SQL DELETE statement for this table.
     */
     protected static String DELETE_STATEMENT;

    /**
     * SQL SELECT statement for this table.
     */
     protected static String SELECT_STATEMENT;

    /*
     * SQL SELECT count statement for this table.
     */
     protected static String SELECT_STATMENT_COUNT;


    /**
     * SQL SELECT statement for this table by PK.
     */
     protected static String SELECT_PK_STATEMENT;
    
    /**
     * SQL SELECT all by host statement for this table.
     */
     protected static String SELECT_ALL_BY_HOST_STATEMENT;

    /**
     * SQL get the count of mysql instances by Host
     */
     protected static String SELECT_COUNT_BY_HOST_STATEMENT;
    
    /**
     * SQL SELECT all by host, partitionid statement for this table.
     */
     protected static String SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT;
    
    /**
     * SQL SELECT all by partition statement for this table.
     */
     protected static String SELECT_ALL_BY_PARTITION_STATEMENT;
    
    /**
     * SQL SELECT all by partition statement for counting this table.
     */
     protected static String SELECT_COUNT_BY_PARTITION_STATEMENT;

    /**
     * SQL SELECT all Incremental by partition statement for counting this table.
     */
     protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;


    /**
     * SQL DELETE, for all mysqlinstance objects belonging to a specific Host
     */
     protected static String DELETE_ALL_HOST_ID_STATEMENT;

    /**
     * Encoded message and SQL fragments, decoded on class load.
     */
     private static final String[] STRINGS;

    /**
     * Builds every SQL text from names set in the static initializer, so it must run after
     * STRINGS, the column names and numColumns are assigned; that initializer calls it once, as
     * its last step. The throwaway instance o is what the shared UPDATE and DELETE builders
     * receive.
     */
    protected static void setup()
    {
        MYSQLInstancePeer o = new MYSQLInstancePeer();

        //Initialize our columns array.
        COLUMNS = new String[numColumns];

        // This index order is the parameter order obj2Statement binds for positions 1 to 16:
        // socket, socket type, port, user, password, data dir, start and stop commands,
        // description, device path, the two host id halves, the two inno dirs, override dir and
        // flags. numColumns, set to 16 before setup runs, sizes the array, so adding a column
        // means raising it as well.
        COLUMNS[0] = MYSQLSOCKET;
        COLUMNS[1] = SOCKET_TYPE;
        COLUMNS[2] = MYSQL_PORT;
        COLUMNS[3] = MYSQL_USER;
        COLUMNS[4] = MYSQL_PASS;
        COLUMNS[5] = MYSQL_DATA_DIR;
        COLUMNS[6] = MYSQL_START_COMMAND;
        COLUMNS[7] = MYSQL_STOP_COMMAND;
        COLUMNS[8] = DESCRIPTION;
        COLUMNS[9] = DEVICEPATH;
        COLUMNS[10] = HOST_ID_MOST;
        COLUMNS[11] = HOST_ID_LEAST;
        COLUMNS[12] = INNO_DATA_DIR;
        COLUMNS[13] = INNO_LOG_DIR;
        COLUMNS[14] = MYSQL_DATA_OVERRIDE_DIR;
        COLUMNS[15] = FLAGS;



        //Initialize SQL WHERE clause.
        WHERE_CLAUSE = initWhereClause();

        //Initialize UPDATE SQL statement
        UPDATE_STATEMENT = initUpdateStatement(o);

        //Initialize DELETE SQL statement
        DELETE_STATEMENT = initDeleteStatement(o);

        //Initialize SELECT SQL statements
        SELECT_STATEMENT = STRINGS[17] + TABLE_NAME + "";
        // Lists the same sixteen columns in COLUMNS order and then the two instance id halves, so
        // its column list lines up with parameters 1 to 18 in obj2Statement; reordering one side
        // without the other would store values in the wrong columns.
        INSERT_STATEMENT = STRINGS[15] + TABLE_NAME +STRINGS[20]+MYSQLSOCKET+STRINGS[18]+SOCKET_TYPE+STRINGS[18]+MYSQL_PORT+STRINGS[18]+MYSQL_USER+
                                                            ""+MYSQL_PASS+
                                                            ""+MYSQL_DATA_DIR+
                                                            ""+MYSQL_START_COMMAND+
                                                            ""+MYSQL_STOP_COMMAND+
                                                            ""+DESCRIPTION+
                                                            ""+DEVICEPATH+
                                                            STRINGS[18]+HOST_ID_MOST+STRINGS[18]+HOST_ID_LEAST+
                                                            STRINGS[18]+INNO_DATA_DIR+
                                                            ""+INNO_LOG_DIR+
                                                            ""+MYSQL_DATA_OVERRIDE_DIR+
                                                            ""+FLAGS+
                                                            ""+MYSQLINSTANCE_ID_MOST+
                                                            ""+MYSQLINSTANCE_ID_LEAST+STRINGS[12];
        // Built by the same steps as WHERE_CLAUSE, filtering on the instance id's most significant
        // half and then its least significant half; doGetByPKPS binds those halves as parameters 1
        // and 2 in that order.
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        SELECT_PK_STATEMENT = initSelectPKStatement(o);

        // Each by-host query starts from a fresh copy of SELECT_STATEMENT, leaving the base text
        // unchanged. This one filters on the two host id halves, which doGetAllHost binds as
        // parameters 1 and 2, and then appends a fragment naming the DESCRIPTION column.
        StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append( STRINGS[9] );
        sb.append(HOST_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(HOST_ID_LEAST);
        sb.append(STRINGS[13]);
        sb.append(STRINGS[16]);
        sb.append(DESCRIPTION);
        sb.append(STRINGS[19]);
        SELECT_ALL_BY_HOST_STATEMENT = sb.toString();

         // Adds the device path as a third filter after the host id halves;
         // doGetAllHostPartitionPath binds it as parameter 3.
         sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(" ");
        sb.append( STRINGS[9] );
        sb.append(HOST_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(HOST_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(DEVICEPATH);
        sb.append( STRINGS[13] );
        sb.append("");

        SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = sb.toString();

        // Targets every row whose host id halves match, bound as parameters 1 and 2 by
        // doDeleteAllHost.
        DELETE_ALL_HOST_ID_STATEMENT = STRINGS[21] +
        TABLE_NAME +
        STRINGS[14] +HOST_ID_MOST+STRINGS[10]+HOST_ID_LEAST+STRINGS[13]+
        "";


        
    }

    /**
     * Filters on the two halves of the instance UUID, most significant first, the same order
     * psSetPK binds them.
     */
    protected static String initWhereClause()
    {
        StringBuffer sb = new StringBuffer(STRINGS[9]);
        
        sb.append( MYSQLINSTANCE_ID_MOST );
        sb.append( STRINGS[10] );
        sb.append( MYSQLINSTANCE_ID_LEAST );
        sb.append( STRINGS[8] );
        sb.append( "" );

        return sb.toString();
    }

    protected static String initSelectPKWhereClause()
    {
        StringBuffer sb = new StringBuffer(STRINGS[9]);
        
        sb.append( MYSQLINSTANCE_ID_MOST );
        sb.append( STRINGS[10] );
        sb.append( MYSQLINSTANCE_ID_LEAST );
        sb.append( STRINGS[8] );
        sb.append( "" );

        return sb.toString();
    }

    /**
     * Binds all columns through obj2Statement and runs the insert. markObjectSaved is reached only
     * after executeUpdate returns, so a failing insert leaves the object unmarked and surfaces as
     * an OMException with the SQLException as its cause.
     */
    protected void _doInsertPS(BaseObject obj, PreparedStatement preparedStatement)
    		throws OMException
    {

        BaseMYSQLInstance pObj = (BaseMYSQLInstance) obj;
        try
        {
            obj2Statement(pObj, preparedStatement);
            preparedStatement.executeUpdate();
        } catch(SQLException e)
        {
            throw new OMException(STRINGS[4], e);
        }

        markObjectSaved(obj); //mark as saved
    }

     /**
      * These accessors return the static values built during class initialization, exposing this
      * table's SQL and column data through instance methods.
      */
     protected String[] getCOLUMNS()
    {
        return COLUMNS;
    }

     protected String getDATABASE_NAME()
    {
        return DATABASE_NAME;
    }

     protected String getDELETE_STATEMENT()
    {
        return DELETE_STATEMENT;
    }

     protected String getINSERT_STATEMENT()
    {
        return INSERT_STATEMENT;
    }


     protected int getNumColumns()
    {
        return numColumns;
    }

     protected String getPRIMARYKEY()
    {
        return PRIMARYKEY;
    }

     protected String getSELECT_PK_STATEMENT()
    {
        return SELECT_PK_STATEMENT;
    }

     protected String getSELECT_PK_WHERE_CLAUSE()
    {
        return SELECT_PK_WHERE_CLAUSE;
    }

     protected String getSELECT_STATEMENT()
    {
        return SELECT_STATEMENT;
    }

     protected String getTABLE_NAME()
    {
        return TABLE_NAME;
    }

     protected String getUPDATE_STATEMENT()
    {
        return UPDATE_STATEMENT;
    }

     protected String getWHERE_CLAUSE()
    {
        return WHERE_CLAUSE;
    }

     /**
      * Returns an instance whose id is null; rs2Obj sets the id from the row when one is mapped
      * onto it.
      */
     protected BaseObject newObject()
    {
        return new MYSQLInstance((UUID) null);
    }

     /**
      * Binds parameters 1 to 18 in the INSERT column order: the sixteen COLUMNS values, then the
      * instance UUID split into its most and least significant longs. It dereferences the
      * partition, the host and both ids, so all must be set on the object before it is written.
      */
     protected void obj2Statement(BaseObject obj, PreparedStatement preparedStatement)
    		 throws SQLException
    {
        BaseMYSQLInstance pObj = (BaseMYSQLInstance) obj;
        
        preparedStatement.setString( 1, pObj.getMysqlSocket() );
        preparedStatement.setInt( 2, pObj.getSocketType() );
        preparedStatement.setInt( 3, pObj.getMysqlPort() );
        preparedStatement.setString( 4, pObj.getMysqlUser() );
        preparedStatement.setString( 5, pObj.getMysqlPass() );
        preparedStatement.setString( 6, pObj.getMysqlDataDir() );
        preparedStatement.setString( 7, pObj.getMysqlStartCommand() );
        preparedStatement.setString( 8, pObj.getMysqlStopCommand() );
        preparedStatement.setString( 9, pObj.getDescription() );
        preparedStatement.setString( 10, pObj.getPartition().getDevicePath() );
        preparedStatement.setLong( 11, pObj.getHost().getHostID().getMostSignificantBits() );
        preparedStatement.setLong( 12, pObj.getHost().getHostID().getLeastSignificantBits() );
        preparedStatement.setString( 13, pObj.getInnoDataDir() );
        preparedStatement.setString( 14, pObj.getInnoLogDir() );
        preparedStatement.setString( 15, pObj.getMysqlDataOverrideDir() );
        preparedStatement.setInt( 16, pObj.getFlags() );
        preparedStatement.setLong( 17, pObj.getMysqlInstanceID().getMostSignificantBits() );
        preparedStatement.setLong( 18, pObj.getMysqlInstanceID().getLeastSignificantBits() ); 
    }

     /**
      * Binds only the primary key, most significant half as parameter 1 and least as parameter 2,
      * matching WHERE_CLAUSE.
      */
     protected void psSetPK(BaseObject obj, PreparedStatement preparedStatement) 
    		 throws SQLException
    {
        
        BaseMYSQLInstance pObj = (BaseMYSQLInstance) obj;
        preparedStatement.setLong( 1, pObj.getMysqlInstanceID().getMostSignificantBits() );
        preparedStatement.setLong( 2, pObj.getMysqlInstanceID().getLeastSignificantBits() );
    }

     /**
      * Copies each scalar column by its bare name, then resolves references. The host comes from
      * doGetByPKIncludeDeleted, so an instance whose host row is marked non-existent still loads;
      * the partition lookup takes that host, so the host must be resolved first. An
      * OMNotFoundException from either lookup becomes a plain OMException carrying the id or
      * device path, without the original exception as cause, and the object is marked saved only
      * after both references are set.
      */
     protected void rs2Obj(BaseObject obj, ResultSet rs)
    		 throws OMException, SQLException
    {


        BaseMYSQLInstance pObj = (BaseMYSQLInstance) obj;
        UUID uuid = null;
        Host host = null;
        Partition partition = null;
        String tempDevicePath = null;
        

        // Both UUIDs in a row are stored as two long columns, most significant half first, the
        // same split obj2Statement writes.
        pObj.setMysqlInstanceID( new UUID( rs.getLong( MYSQLINSTANCE_ID_MOST_COL ), rs.getLong( MYSQLINSTANCE_ID_LEAST_COL ) ) );
        pObj.setMysqlSocket( rs.getString( MYSQLSOCKET_COL ) );
        pObj.setSocketType( rs.getInt( SOCKET_TYPE_COL ) );
        pObj.setMysqlPort( rs.getInt( MYSQL_PORT_COL ) );
        pObj.setMysqlUser( rs.getString( MYSQL_USER_COL ) );
        pObj.setMysqlPass( rs.getString( MYSQL_PASS_COL ) );
        pObj.setMysqlDataDir( rs.getString( MYSQL_DATA_DIR_COL ) );
        pObj.setMysqStartCommand( rs.getString( MYSQL_START_COMMAND_COL ) );
        pObj.setMysqlStopCommand( rs.getString( MYSQL_STOP_COMMAND_COL ) );
        pObj.setInnoDataDir( rs.getString( INNO_DATA_DIR_COL ) );
        pObj.setInnoLogDir( rs.getString( INNO_LOG_DIR_COL ) );
        pObj.setMysqlDataOverrideDir( rs.getString( MYSQL_DATA_OVERRIDE_DIR_COL ) );
        pObj.setDescription( rs.getString( DESCRIPTION_COL ) );
        pObj.setFlags( rs.getInt( FLAGS_COL ) );

        try
        {
            
            long most = rs.getLong( HOST_ID_MOST_COL );
            long least = rs.getLong( HOST_ID_LEAST_COL );
            uuid = new UUID( most, least );
            host = HostPeer.doGetByPKIncludeDeleted( uuid );
        } catch(OMNotFoundException nfe)
        {
            // uuid is assigned before the lookup runs, so this message names the host id that was
            // searched for.
            throw new OMException( STRINGS[6] + uuid + STRINGS[5] );
        }

        pObj.setHost( host );

        try
        {
        	 
             tempDevicePath = rs.getString( DEVICEPATH_COL );
             partition = PartitionPeer.doGetByPK(tempDevicePath,host);
        } catch(OMNotFoundException nfe)
        {
            // tempDevicePath is read before the lookup, so the message names the path that was not
            // found for this host.
            throw new OMException(STRINGS[7]+ tempDevicePath +STRINGS[5]);
        }

        pObj.setPartition( partition );

        markObjectSaved( pObj );
    }

    /**
     * Opens an embedded connection, delegates to the two-argument form, and closes the connection
     * in finally whether the lookup returns, throws OMNotFoundException or fails. The two-argument
     * form declares no SQLException, so the one caught here can only come from
     * getEmbeddedConnection.
     */
    public static MYSQLInstance doGetByPK(UUID mysqlInstanceID)
    		throws OMException, OMNotFoundException
    {

        MYSQLInstance retMYSQLInstance;
        Connection connection = null;
        try
        {
            connection = DataEngine.getEmbeddedConnection();
            retMYSQLInstance = doGetByPK( mysqlInstanceID, connection );
        } catch(SQLException e)
        {
            throw new OMException( STRINGS[0], e );
        }finally{
        	closeConnection(connection);
        }

        return retMYSQLInstance;
    }

    /**
     * Uses the caller's connection and leaves it open, closing only the statement it prepared. The
     * debug check skips building the log message when debug logging is off.
     */
    public static MYSQLInstance doGetByPK(UUID mysqlInstanceID, Connection connection)
    		throws OMException, OMNotFoundException
    {

        PreparedStatement preparedStatement = null;
        MYSQLInstance retObj = null;
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( STRINGS[23] + SELECT_PK_STATEMENT );
            }

            preparedStatement = prepareSelectStatement( connection, SELECT_PK_STATEMENT );
            retObj = doGetByPKPS( mysqlInstanceID, preparedStatement );
        } catch(SQLException e)
        {
            throw new OMException( STRINGS[22], e );
        } finally
        {
            closePreparedStmt( preparedStatement );
        }
        return retObj;
    }

    /**
     * Creates the result object with the requested id up front, binds that id's halves to
     * parameters 1 and 2, and hands both to _doSelect; the same object is returned.
     */
    private static MYSQLInstance doGetByPKPS(UUID mysqlInstanceID, PreparedStatement preparedStatement)
    		throws OMException, OMNotFoundException
    {
        MYSQLInstance retObj = new MYSQLInstance( mysqlInstanceID );
        if( logger.isDebugEnabled() )
        {
            logger.debug( STRINGS[3] + mysqlInstanceID + "" );
        }
        try
        {
            preparedStatement.setLong( 1, mysqlInstanceID.getMostSignificantBits() );
            preparedStatement.setLong( 2, mysqlInstanceID.getLeastSignificantBits() );
            _doSelect( retObj, preparedStatement );
        }
        catch( SQLException e )
        {
            throw new OMException(STRINGS[2], e );
        }

        return retObj;
    }

    /**
     * Follows the one-argument doGetByPK pattern: open an embedded connection, delegate, close it
     * in finally.
     */
    public static Records doGetAllHost(Host host, int pageNumber, int rowsPerPage)
    		throws OMException,OMNotFoundException
    {
        Records r;
        Connection conn = null;

        try
        {
            conn = DataEngine.getEmbeddedConnection();
            r = doGetAllHost( host, conn, pageNumber, rowsPerPage );
        } catch(SQLException sqle)
        {
            throw new OMException( STRINGS[0], sqle );
        } finally
        {
            closeConnection( conn );
        }
        return r;
    }

    /**
     * pageNumber and rowsPerPage go unchanged to _doMultipleSelect along with a new peer instance.
     * host and its id must be non-null, since both halves are read before the query runs.
     */
    public static Records doGetAllHost(Host host, Connection conn, int pageNumber, int rowsPerPage)
    		throws OMException,OMNotFoundException
    {
        Records r;
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = prepareSelectStatement( conn, SELECT_ALL_BY_HOST_STATEMENT );
            preparedStatement.setLong( 1, host.getHostID().getMostSignificantBits() );
            preparedStatement.setLong( 2, host.getHostID().getLeastSignificantBits() );
            r = _doMultipleSelect( new MYSQLInstancePeer(), preparedStatement, pageNumber, rowsPerPage );
        }
        catch( SQLException sqle )
        {
            throw new OMException( STRINGS[11] , sqle );
        }
        finally
        {
            closePreparedStmt( preparedStatement );
        }
        return r;
    }
    /**
     * Opens its own embedded connection around the five-argument form and closes it in finally.
     */
    public static Records doGetAllHostPartitionPath(Host host, Partition partition,
    		int pageNumber, int rowsPerPage)
    						throws OMException,OMNotFoundException
    {
	Records r;
        Connection conn = null;

        try
        {
            conn = DataEngine.getEmbeddedConnection();
            r = doGetAllHostPartitionPath( host,partition, conn, pageNumber, rowsPerPage );
        } catch(SQLException sqle)
        {
            throw new OMException( STRINGS[0], sqle );
        } finally
        {
            closeConnection( conn );
        }
        return r;
    }
    /**
     * Matches rows by the host argument's id and the partition's device path alone; the
     * partition's own host is not read, so the host argument alone decides which host's rows
     * match.
     */
    public static Records doGetAllHostPartitionPath(Host host, Partition partition,
    		Connection conn, int pageNumber, int rowsPerPage)
    					throws OMException,OMNotFoundException
    {
        Records r;
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = prepareSelectStatement( conn, SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT );
            preparedStatement.setLong( 1, host.getHostID().getMostSignificantBits());
            preparedStatement.setLong( 2, host.getHostID().getLeastSignificantBits() );
            // partition must be non-null, since its device path is bound directly.
            preparedStatement.setString( 3, partition.getDevicePath() );
            r = _doMultipleSelect( new MYSQLInstancePeer(), preparedStatement, pageNumber, rowsPerPage );
        }
        catch( SQLException sqle )
        {
            throw new OMException( STRINGS[11] , sqle );
        }
        finally
        {
            closePreparedStmt( preparedStatement );
        }
        return r;
    }
    /**
     * commitAndCloseConnection runs in finally, so it is reached both after a successful delete
     * and after a failure. The form taking a caller's connection never commits, leaving the
     * transaction to the caller.
     */
    public static int doDeleteAllHost(Host host) throws OMException  {
        int ret = 0;
        Connection conn = null;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            ret = doDeleteAllHost( host, conn );
        } catch(SQLException e)
        {
            throw new OMException(STRINGS[0],e);
        }finally
        {
        	commitAndCloseConnection(conn);
        }
        return ret;
    }

    /**
     * Prepares the delete through prepareSelectStatement and returns executeUpdate's count of
     * removed rows, zero when the host has none. Only the statement is closed here.
     */
    public static int doDeleteAllHost(Host host, Connection conn) throws OMException  {
        int ret = 0;
        PreparedStatement stmt = null;
        try
        {
            stmt = prepareSelectStatement( conn, DELETE_ALL_HOST_ID_STATEMENT );
            stmt.setLong( 1, host.getHostID().getMostSignificantBits());
            stmt.setLong( 2, host.getHostID().getLeastSignificantBits() );
            ret = stmt.executeUpdate();
        }
        catch( SQLException sqle )
        {
            throw new OMException( STRINGS[1] , sqle );
        }
        finally {
            closePreparedStmt( stmt );
        }
        return ret;
    }
    /**
     * Returns the array unchanged when it is empty or has two or more chars; only a single-char
     * input has that char XORed with 'Y'. For example, a three-char input comes back as the same
     * three chars.
     */
    private static char[] flipLeadingCase(String s)
    {
      char[] cs = s.toCharArray();
      if (cs.length < 2) {
        if (cs.length == 0) {
          return cs;
        }
        cs[0] = ((char)(cs[0] ^ 'Y'));
        return cs;
      }
      return cs;
    }
    
    /**
     * Each char is XORed in place with a key picked by its index modulo 5, so index 7 uses 7 % 5 =
     * 2 and key 'q', and index 10 restarts the cycle with '"'. The result is interned, so equal
     * decoded texts share one String instance.
     */
    private static String decodeChars(char[] chars)
    {
      // XOR each char with a five-char rotating key
      for (int i = 0; i < chars.length; i++)
      {
        char key;
        switch (i % 5)
        {
        case 0: 
          key = '"';
          break;
        case 1: 
          key = 'u';
          break;
        case 2: 
          key = 'q';
          break;
        case 3: 
          key = 'g';
          break;
        default: 
          key = 'Y';
        }
        chars[i] = ((char)(chars[i] ^ key));
      }
      return new String(chars).intern();
    }
    /**
     * Order matters here: STRINGS is decoded first because setup reads it, then the logger, the
     * bare column names, their qualified forms and numColumns, and setup runs last.
     */
    static
    {
        // Code elsewhere in the class reads this array by fixed index, so entries must not be
        // reordered or removed.
        STRINGS = new String[] {
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase("")),
            decodeChars(flipLeadingCase(""))
        };

        logger = Logger.getLogger(MYSQLInstancePeer.class.getName());
    
       //Initialize table and column names
        TABLE_NAME = decodeChars(flipLeadingCase(""));
        MYSQLINSTANCE_ID_MOST_COL = decodeChars(flipLeadingCase(""));
        MYSQLINSTANCE_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
        HOST_ID_MOST_COL = decodeChars(flipLeadingCase(""));
        HOST_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
        DEVICEPATH_COL = decodeChars(flipLeadingCase(""));
        MYSQLSOCKET_COL = decodeChars(flipLeadingCase(""));
        SOCKET_TYPE_COL = decodeChars(flipLeadingCase(""));
        MYSQL_PORT_COL = decodeChars(flipLeadingCase(""));
        MYSQL_USER_COL = decodeChars(flipLeadingCase(""));
        MYSQL_PASS_COL = decodeChars(flipLeadingCase(""));
        MYSQL_DATA_DIR_COL = decodeChars(flipLeadingCase(""));
        MYSQL_START_COMMAND_COL = decodeChars(flipLeadingCase(""));
        MYSQL_STOP_COMMAND_COL = decodeChars(flipLeadingCase(""));
        INNO_DATA_DIR_COL = decodeChars(flipLeadingCase(""));
        INNO_LOG_DIR_COL = decodeChars(flipLeadingCase(""));
        MYSQL_DATA_OVERRIDE_DIR_COL = decodeChars(flipLeadingCase(""));
        DESCRIPTION_COL = decodeChars(flipLeadingCase(""));
        FLAGS_COL = decodeChars(flipLeadingCase(""));
      
        // These depend on TABLE_NAME and the bare names, so they must follow their decoding.
        MYSQLINSTANCE_ID_MOST  = TABLE_NAME + "" +MYSQLINSTANCE_ID_MOST_COL;
        MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" +MYSQLINSTANCE_ID_LEAST_COL;
        HOST_ID_MOST = TABLE_NAME + "" +HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" +HOST_ID_LEAST_COL;
        DEVICEPATH = TABLE_NAME + "" +DEVICEPATH_COL;
        MYSQLSOCKET = TABLE_NAME + "" +MYSQLSOCKET_COL;
        SOCKET_TYPE = TABLE_NAME + "" +SOCKET_TYPE_COL;
        MYSQL_PORT = TABLE_NAME + "" +MYSQL_PORT_COL;
        MYSQL_USER = TABLE_NAME + "" +MYSQL_USER_COL;
        MYSQL_PASS = TABLE_NAME + "" +MYSQL_PASS_COL;
        MYSQL_DATA_DIR = TABLE_NAME + "" +MYSQL_DATA_DIR_COL;
        MYSQL_START_COMMAND = TABLE_NAME + "" +MYSQL_START_COMMAND_COL;
        MYSQL_STOP_COMMAND = TABLE_NAME + "" +MYSQL_STOP_COMMAND_COL;
        INNO_DATA_DIR = TABLE_NAME + "" +INNO_DATA_DIR_COL;
        INNO_LOG_DIR = TABLE_NAME + "" +INNO_LOG_DIR_COL;
        MYSQL_DATA_OVERRIDE_DIR = TABLE_NAME + "" +MYSQL_DATA_OVERRIDE_DIR_COL;
        DESCRIPTION = TABLE_NAME + "" +DESCRIPTION_COL;
        FLAGS = TABLE_NAME + "" +FLAGS_COL;
       
        //Initialize numColumns
        numColumns = 16;

        //Initialize attributes to null;

        COLUMNS = null;
        // These resets run before setup, which then assigns the fields it builds; moving setup
        // above them would leave those statements null. Fields setup never assigns, such as
        // SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE and the count statements, stay null.
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
        DELETE_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_STATMENT_COUNT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_BY_HOST_STATEMENT = null;
        SELECT_COUNT_BY_HOST_STATEMENT = null;
        SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = null;
        SELECT_ALL_BY_PARTITION_STATEMENT = null;
        SELECT_COUNT_BY_PARTITION_STATEMENT = null;
        SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
        DELETE_ALL_HOST_ID_STATEMENT = null;

            // Runs once at class load, after every name and fragment it reads has been set.
            setup();
    }
}
