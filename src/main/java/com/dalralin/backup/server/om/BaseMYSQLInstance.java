/*
 * Holds the settings of one MySQL server instance on a host as a persistable object: socket, port,
 * credentials, data and InnoDB directories, start and stop commands, and one int of option bits.
 * Every setter except setMysqlInstanceID marks the object modified through BaseObject, so a later
 * save() writes the changes through the peer client. The boolean options share the single flags
 * word, each on its own mask bit, and are read and written through Util.getBits and Util.setBits.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class BaseMYSQLInstance extends BaseObject
{

    /**
     * Both constructors run through here. A null ID is replaced by a newly generated UUID, and a
     * non-null ID is kept as given. It then creates the peer and clears every flag bit.
     */
    protected BaseMYSQLInstance( UUID mysqlInstanceID )
    {
        // Allow for a null ID
        if( mysqlInstanceID == null )
        {
            // generate a new ID
            UUIDGenerator generator = new UUIDGenerator();
            mysqlInstanceID = generator.generateUUID();
        }
        this.mysqlInstanceID = mysqlInstanceID;

        peer = new MYSQLInstancePeer();
        flags = 0x00000000;
    }

    /** Constructor to load the base object */
    public BaseMYSQLInstance(	Host host,
    							String mysqlSocket,
    							int socketType,
    							int mysqlPort,
    							String mysqlUser,
    							String mysqlPass,
    							String description)
    {
    	// Passing null forces a new UUID, so each object built with this constructor gets a fresh
    	// identity. The fields below are assigned only after the delegated constructor has created
    	// the peer and zeroed the flags.
    	this( null );// allocate a new UUID

		// Partition, the directories and the start and stop commands are not constructor
		// arguments, so they stay null until their setters run.
		this.host = host;
    	this.mysqlSocket = mysqlSocket;
		this.socketType = socketType;
		this.mysqlPort = mysqlPort;
		this.mysqlUser = mysqlUser;
		this.mysqlPass = mysqlPass;
		this.description = description;

    }

    /**
     * Returns the peer created in the constructor, which fills the abstract hook declared by
     * BaseObject.
     */
    protected Peer getPeer()
    {
        return peer;
    }

    public String toString()
    {
        // Builds a dump of all fields by reflection with commons-lang ToStringBuilder, then passes
        // the text through String.replace with the XOR-transformed replacement value built in the
        // static block.
        return ToStringBuilder.reflectionToString( this ).replace( "", replacement );
    }
    
    public Partition getPartition()
    {
        return partition;
    }
    
    public void setPartition( Partition partition )
    {
        this.partition = partition;
        setModified( true );
    }
    
	public Host getHost()
	{
		return host;
	}
	
	public void setHost( Host host )
	{
		this.host = host;
        setModified( true );
	}
    
	public String getMysqlStartCommand()
	{
		return this.mysqlStartCommand;
	}

	public void setMysqStartCommand( String mysqlStartCommand )
	{
		this.mysqlStartCommand = mysqlStartCommand;
        setModified( true );
	}
	
	public String getMysqlStopCommand()
	{
		return this.mysqlStopCommand;
	}

	public void setMysqlStopCommand( String mysqlStopCommand )
	{
		this.mysqlStopCommand = mysqlStopCommand;
        setModified( true );
	}
	
	/**
	 * Returns an empty string in place of null, so callers get a non-null value without checking.
	 * The setter still stores null as given, because null is only converted on read. The InnoDB
	 * data, InnoDB log and override directory getters follow the same rule.
	 */
	public String getMysqlDataDir()
	{
		if( mysqlDataDir == null )
		{
			return "";
		} else
		{
			return mysqlDataDir;
		}
	}
	
	public void setMysqlDataDir( String mysqlDataDir )
	{
		this.mysqlDataDir = mysqlDataDir;
        setModified( true );
	}
 
	public String getMysqlPass()
	{
		return mysqlPass;
	}
	
	public void setMysqlPass( String mysqlPass )
	{
		this.mysqlPass = mysqlPass;
        setModified( true );
	}
	
	public int getMysqlPort()
	{
		return mysqlPort;
	}
	
	public void setMysqlPort( int mysqlPort )
	{
		this.mysqlPort = mysqlPort;		
        setModified( true );
	}
	
	public String getMysqlSocket()
	{
		return mysqlSocket;
	}
	
	public void setMysqlSocket( String mysqlSocket )
	{
		this.mysqlSocket = mysqlSocket;
        setModified( true );
	}
	
	public String getMysqlUser()
	{
		return mysqlUser;
	}
	
	public void setMysqlUser( String mysqlUser )
	{
		this.mysqlUser = mysqlUser;
        setModified( true );
	}
	
	public int getSocketType()
	{
		return socketType;
	}
	
	public void setSocketType( int socketType )
	{
		this.socketType = socketType;		
        setModified( true );
	}
    
    public int getFlags()
    {
        return flags;
    }
    
    public void setFlags( int flags )
    {
        this.flags = flags;
        setModified( true );
    }
	
    public UUID getMysqlInstanceID()
	{
        return mysqlInstanceID;
    }
    
    /**
     * Unlike the other setters, this one leaves the modified flag as it is. It is protected, so
     * only this package and subclasses can change an instance's identity.
     */
    protected void setMysqlInstanceID( UUID mysqlInstanceID )
    {
        this.mysqlInstanceID = mysqlInstanceID;
    }

    public String getDescription()
    {
        return this.description;
    }
    
    public void setDescription( String description )
    {
        this.description = description;
        setModified( true );
    }
    
	public String getInnoDataDir() 
	{
		if( innoDataDir == null )
		{
			return "";
		} else
		{
			return innoDataDir;
		}
	}

	public void setInnoDataDir( String innoDataDir ) 
	{
		this.innoDataDir = innoDataDir;
        setModified( true );
	}
    
	public String getInnoLogDir() 
	{
		if( innoLogDir == null )
		{
			return "";
		} else
		{
			return innoLogDir;
		}
	}

	public void setInnoLogDir( String innoLogDir ) 
	{
		this.innoLogDir = innoLogDir;
        setModified( true );
	}

	public String getMysqlDataOverrideDir() 
	{
		if( mysqlDataOverrideDir == null )
		{
			return "";
		} else
		{
			return mysqlDataOverrideDir;
		}
	}

	public void setMysqlDataOverrideDir( String mysqlDataOverrideDir ) 
	{
		this.mysqlDataOverrideDir = mysqlDataOverrideDir;        
        setModified( true );
	}
    
    public void setDisabled( boolean disabled )
    {
        // Each of the four boolean setters passes the current flag word, the requested state and
        // one mask to Util.setBits, then stores the returned word. setFlags instead replaces the
        // whole word at once, including these bits.
        this.flags = Util.setBits( this.flags, disabled, DISABLED );
        setModified( true );
    }
    
    public void setUserOverrideMySQLDataDir( boolean val )
    {
        this.flags = Util.setBits( this.flags, val, OVERRIDE_MYSQL_DATADIR );
        setModified( true );
    }
    
    public void setUserOverrideInnoDBDataDir( boolean val )
    {
        this.flags = Util.setBits( this.flags, val, OVERRIDE_INNODB_DATADIR );
        setModified( true );
    }
    
    public void setUserOverrideInnoDBLogDir( boolean val )
    {
        this.flags = Util.setBits( this.flags, val, OVERRIDE_INNODB_LOGDIR );
        setModified( true );
    }
    
    public boolean isDisabled()
    {
        // This check and the three override checks below read only the flags word, so one setFlags
        // call can change all four answers together.
        return Util.getBits( this.flags, DISABLED );
    }
    
    public boolean userOverrideMySQLDataDir()
    {
        return Util.getBits( this.flags, BaseMYSQLInstance.OVERRIDE_MYSQL_DATADIR );
    }
    
    public boolean userOverrideInnoDBDataDir()
    {
        return Util.getBits( this.flags, BaseMYSQLInstance.OVERRIDE_INNODB_DATADIR );
    }
    
    public boolean userOverrideInnoDBLogDir()
    {
        return Util.getBits( this.flags, BaseMYSQLInstance.OVERRIDE_INNODB_LOGDIR );
    }

    /**
     * Not null right after construction, because the constructor replaces a null argument with a
     * generated UUID.
     */
    protected UUID 
    					mysqlInstanceID;
    
	protected Host		host;
    protected Partition partition;
    
    protected String 	mysqlSocket;
    protected int		socketType;
    
    protected int 		mysqlPort;
    
    protected String 	mysqlUser;
    protected String 	mysqlPass;
    
    protected String	mysqlDataDir;
    protected String	innoDataDir;
    protected String	innoLogDir;
    protected String	mysqlDataOverrideDir;
    protected String 	mysqlStartCommand;
    protected String 	mysqlStopCommand;
    
    protected String description;
    public static final int DESCRIPTION_MAX_LEN				= 255;
    
    public static final int MYSQL_MAX						= 1024;
    /**
     * MYSQLPORT_MAX equals the highest TCP port number, 65535, which is 2^16 - 1.
     */
    public static final int MYSQLPORT_MAX					= 65535;

    public static final int MYSQL_MIN						= 1;
    
    /**
     * The four masks below are distinct powers of two (0x1, 0x2, 0x4, 0x8), so all four options
     * fit in the low four bits. For example, 0x9 has the DISABLED and OVERRIDE_INNODB_LOGDIR bits
     * on and the other two off.
     */
    protected int 		flags;
    public static final int DISABLED						= 0x00000001;
    public static final int OVERRIDE_MYSQL_DATADIR			= 0x00000002;
    public static final int OVERRIDE_INNODB_DATADIR			= 0x00000004;
    public static final int OVERRIDE_INNODB_LOGDIR			= 0x00000008;
    
    /**
     * Created in the constructor and returned by getPeer(). Being public, it can also be read or
     * reassigned from outside the class.
     */
    public MYSQLInstancePeer peer;

    private static final long serialVersionUID = 1L;
    private static final String replacement;
    static {
        // Each character of the literal is XOR-ed with a key picked by its position modulo 5 (53,
        // 50, 34, 65, 123), so position 7 uses the same key as position 2. The result is interned
        // and stored in replacement.
        char[] array = "".toCharArray();
        for (int i = 0; i < array.length; i++) {
            switch (i % 5) {
            case 0:
                array[i] ^= (char)53;
                break;
            case 1:
                array[i] ^= (char)50;
                break;
            case 2:
                array[i] ^= (char)34;
                break;
            case 3:
                array[i] ^= (char)65;
                break;
            case 4:
                array[i] ^= (char)123;
                break;
            }
        }
        replacement = new String(array).intern();
    }
} // END CLASS
