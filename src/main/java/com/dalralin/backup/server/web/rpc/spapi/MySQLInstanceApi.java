/*
 * Exposes RPC operations that register, list, read, change and delete MySQL instances attached to
 * a backup host. Every public operation first checks the module license, then sets the shared host
 * field (through loadHost or from the loaded instance), then calls checkPermissions, which reads
 * that host and the user field, so this order must be kept. Operations that affect where data
 * lives run a discovery task on the control server before saving, so a failed discovery leaves the
 * stored record unchanged. Error texts come from the messages table, filled once in the static
 * initializer.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MySQLInstanceApi extends BaseApi {
	private static Logger logger = Logger.getLogger(MySQLInstanceApi.class.getName());

	/**
	 * Value returned by getHandlerName; it is computed once in the static block through
	 * maskFirstChar and then unmask.
	 */
	static public String HANDLER_NAME;

	/**
	 * Error texts at indexes 0 to 24, each read by the throw sites below; the length set in the
	 * static block must cover the highest index used.
	 */
	private static final String[] messages;

	static {
		messages = new String[25];
		for (int i = 0; i < messages.length; i++) {
			// maskFirstChar hands back a fresh char array, which unmask then rewrites in place and
			// turns into an interned String.
			messages[i] = unmask(maskFirstChar(""));
		}
		HANDLER_NAME = unmask(maskFirstChar(""));
	}
	
	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

   /**
    * Registers an instance with socket type 1 and returns its new ID as a string. The data
    * directory goes in the constructor position where remote instances pass the host, and -1 goes
    * in the port position. The description, user and password are trimmed before validation; a
    * null argument fails at trim with NullPointerException.
    */
   public String addLocalMySQLInstance( String hostId,  String mysqlDataDir,  String mysqlUser,  String mysqlPass,  String description) throws ServerException{
	   	this.checkKeyEnabled();
		// loadHost sets this.host, which checkPermissions reads on the next line.
		this.loadHost(hostId);
		this.checkPermissions();
		description = description.trim();
		this.validateDescription(description);
		mysqlUser = mysqlUser.trim();
		this.validateMySQLUser(mysqlUser);
		mysqlPass = mysqlPass.trim();
		this.validateMySQLPass(mysqlPass);
		// Create an instance of this MySQL Instance (socket type 1 = local)
		MYSQLInstance mysqlInstance = new MYSQLInstance( this.host , mysqlDataDir, 1, -1 , mysqlUser, mysqlPass, description  );
		
		// perform MySQL discovery
		this.doMySQLDiscovery(mysqlInstance);
		
		// save mysql instance
		this.saveMySQLInstance(mysqlInstance);
		return mysqlInstance.getMysqlInstanceID().toString();
	  }

	   
	 /**
	  * Registers an instance with socket type 2, reached by host and port. The port is an Integer,
	  * so a null value fails on unboxing inside validatePortNumber.
	  */
	 public String addRemoteMySQLInstance( String hostId,  String mysqlHost,  Integer mysqlPort,  String mysqlUser,  String mysqlPass,  String description) throws ServerException {
		 this.checkKeyEnabled();
		this.loadHost(hostId);
		this.checkPermissions();
		description = description.trim();
		this.validateDescription(description);
		mysqlHost = mysqlHost.trim();
		this.validateMySQLHost(mysqlHost);
		this.validatePortNumber(mysqlPort);
		mysqlUser = mysqlUser.trim();
		this.validateMySQLUser(mysqlUser);
		mysqlPass = mysqlPass.trim();
		this.validateMySQLPass(mysqlPass);
		// Create an instance of this MySQL Instance (socket type 2 = remote)
		MYSQLInstance mysqlInstance = new MYSQLInstance( this.host , mysqlHost , 2 ,mysqlPort, mysqlUser, mysqlPass, description );
		// perform MySQL discovery
		this.doMySQLDiscovery(mysqlInstance);
		// save mysql instance
		this.saveMySQLInstance(mysqlInstance);
		// return ID of new record
		return mysqlInstance.getMysqlInstanceID().toString();
	  }
	  
		/**
		 * Collects the string IDs of every instance on the host and returns them as an Object[]
		 * holding String values; a host with no instances gives an empty array.
		 */
		public Object[] getMySQLInstanceIds( String hostId) throws ServerException {
			this.checkKeyEnabled();
			this.loadHost(hostId);
			this.checkPermissions();
			List<String> ids = new ArrayList<String>();
			try {
				List<MYSQLInstance> mysqlInstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(this.host, 0, Integer.MAX_VALUE);
				for( MYSQLInstance mysqlInstance : mysqlInstances) {
					ids.add( mysqlInstance.getMysqlInstanceID().toString() );
				}
			} catch (OMException e) {
				// Storage errors keep their cause and append its text through getMessage; a
				// not-found result gets a fixed message instead.
				throw new ServerException( messages[24] + getMessage(e),e );
			} catch (OMNotFoundException e) {
				throw new ServerException(messages[23],e);
			}
			return ids.toArray();
		}

		
	/**
	 * Deletes an instance after the license and permission checks and returns whatever int
	 * doDelete returns.
	 */
	public int deleteMySQLInstance(String mysqlInstanceId) throws ServerException{
		this.checkKeyEnabled();
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// The host comes from the stored record, so the permission check applies to the host that
		// owns the instance rather than one named by the caller.
		this.host = mysqlInstance.getHost();
		this.checkPermissions();
		// Do delete of MySQL Instance
		return PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doDelete(mysqlInstance);
	}
	
	/**
	 * Replaces the MySQL data directory and returns the previous value. A value that trims to an
	 * empty string, such as "   ", clears the user-override flag; any other value sets it.
	 * Discovery then runs with the new setting before anything is saved.
	 */
	public String setCustomMySQLDataDirectory( String mysqlInstanceId,  String dataDir) throws ServerException{
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		
		dataDir = dataDir.trim();
		String oldDataDir = mysqlInstance.getMysqlDataDir();
		mysqlInstance.setMysqlDataDir( dataDir );
		mysqlInstance.setUserOverrideMySQLDataDir( dataDir.length() > 0 );
		// do mysql discovery
		this.doMySQLDiscovery(mysqlInstance);
		// save new val
		this.saveMySQLInstance(mysqlInstance);
		return oldDataDir;
	}
	
	/**
	 * Same flow as setCustomMySQLDataDirectory, applied to the InnoDB data directory and its
	 * override flag.
	 */
	public String setCustomInnoDBDataDirectory( String mysqlInstanceId,  String dataDir) throws ServerException{
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		
		dataDir = dataDir.trim();
		String oldDataDir = mysqlInstance.getInnoDataDir();
		mysqlInstance.setInnoDataDir( dataDir );
		mysqlInstance.setUserOverrideInnoDBDataDir( dataDir.length() > 0 );
		// do mysql discovery
		this.doMySQLDiscovery(mysqlInstance);
		// save discovered values
		this.saveMySQLInstance(mysqlInstance);
		return oldDataDir;
	}

	/**
	 * Same flow again for the InnoDB log directory, returning the previous log directory.
	 */
	public String setCustomInnoDBLogDirectory( String mysqlInstanceId,  String dataDir) throws ServerException{
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		
		dataDir = dataDir.trim();
		String oldLogDir = mysqlInstance.getInnoLogDir();
		mysqlInstance.setInnoLogDir( dataDir );
		mysqlInstance.setUserOverrideInnoDBLogDir( dataDir.length() > 0 );
		// do mysql discovery
		this.doMySQLDiscovery(mysqlInstance);
		// save discovered values
		this.saveMySQLInstance(mysqlInstance);
		return oldLogDir;
	}
	
	/**
	 * Changes only the description, with no discovery step, and returns the old description.
	 */
	public String setDescription( String mysqlInstanceId,  String description) throws ServerException{
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		
		description = description.trim();
		validateDescription(description);
		String oldDescription = mysqlInstance.getDescription();
		mysqlInstance.setDescription(description);
		this.saveMySQLInstance(mysqlInstance);
		return oldDescription;
	}
	
	/**
	 * Changes the host of a remote instance. The host is kept in the same field that holds the
	 * socket path for local instances, so getMysqlSocket returns the old host here.
	 */
	public String setMySQLHost( String mysqlInstanceId,  String mysqlHost) throws ServerException{
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		// only remote instances (socket type 2) have a host
		if( mysqlInstance.getSocketType() != 2) {
			throw new ServerException(messages[22]);
		}
		mysqlHost = mysqlHost.trim();
		this.validateMySQLHost(mysqlHost);
		String oldMysqlHost = mysqlInstance.getMysqlSocket();
		mysqlInstance.setMysqlSocket(mysqlHost);
		this.saveMySQLInstance(mysqlInstance);
		return oldMysqlHost;
	}

	/**
	 * Stores a new trimmed password. Validation checks only length, so an empty password is
	 * accepted, and the old password is not returned.
	 */
	public String setMySQLPass(String mysqlInstanceId,  String mysqlPass) throws ServerException {
		this.checkKeyEnabled();
		// load MySQLInstance from DB
		MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		// load host
		this.host = mysqlInstance.getHost();
		// check permissions
		this.checkPermissions();
		mysqlPass = mysqlPass.trim();
		this.validateMySQLPass(mysqlPass);
		mysqlInstance.setMysqlPass(mysqlPass);
		this.saveMySQLInstance(mysqlInstance);
		return "";
	 }
	
	 /**
	  * Changes the port of a remote instance and returns the old port; local instances are
	  * rejected before the port is validated.
	  */
	 public int setMySQLPort( String mysqlInstanceId,  Integer mysqlPort) throws ServerException{
		 	this.checkKeyEnabled();
			// load MySQLInstance from DB
			MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
			// load host
			this.host = mysqlInstance.getHost();
			// check permissions
			this.checkPermissions();
			
			// only remote instances (socket type 2) have a port
			if( mysqlInstance.getSocketType() != 2) {
				throw new ServerException(messages[10]);
			}
			this.validatePortNumber(mysqlPort);
			int oldMysqlPort = mysqlInstance.getMysqlPort();
			mysqlInstance.setMysqlPort(mysqlPort);
			this.saveMySQLInstance(mysqlInstance);
			return oldMysqlPort;
	 }

	/**
	 * Changes the socket file path of a local instance and returns the old path; remote instances
	 * are rejected.
	 */
	public String setMySQLSocketPath( String mysqlInstanceId,  String socketPath) throws ServerException{
		 	this.checkKeyEnabled();
			// load MySQLInstance from DB
			MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
			// load host
			this.host = mysqlInstance.getHost();
			// check permissions
			this.checkPermissions();
			
			// only local instances (socket type 1) have a socket file
			if( mysqlInstance.getSocketType() != 1 ) {
				throw new ServerException(messages[5]);
			}
			socketPath = socketPath.trim();
			this.validateSocketFilePath(socketPath);
			String oldSocketPath = mysqlInstance.getMysqlSocket();
			mysqlInstance.setMysqlSocket(socketPath);
			this.saveMySQLInstance(mysqlInstance);
			return oldSocketPath;
	 }
	 
	public String setMySQLUser( String mysqlInstanceId,  String mysqlUser ) throws ServerException{
			this.checkKeyEnabled();
			// load MySQLInstance from DB
			MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
			// load host
			this.host = mysqlInstance.getHost();
			// check permissions
			this.checkPermissions();
			// Unlike the other setters, the user name is not trimmed, so surrounding spaces count
			// toward the 255 limit and are stored as given.
			this.validateMySQLUser(mysqlUser);
			String oldMysqlUser = mysqlInstance.getMysqlUser();
			mysqlInstance.setMysqlUser(mysqlUser);
			this.saveMySQLInstance(mysqlInstance);
			return oldMysqlUser;
		 }
	  
	  /**
	   * Returns the instance's fields as built by MYSQLInstance.toArray, after the same license
	   * and permission checks as the setters.
	   */
	  public Object[] getMySQLInstance(String mysqlInstanceId) throws ServerException {
			// Ensure the MySQL backup module is licensed
		   	this.checkKeyEnabled();
			// find MySQL Instance
		   	MYSQLInstance mysqlInstance = this.loadMySQLInstance(mysqlInstanceId);
		   	// load host
			this.host = mysqlInstance.getHost();
		   	// check permissions
			this.checkPermissions();
		   	
			// load variables
			return mysqlInstance.toArray();
		}

	 // Validation
	 protected void checkKeyEnabled() throws ServerException{
		  // Asks the license client whether the module with this fixed ID is enabled. A disabled
		  // module and a KeyException each become a ServerException with its own message, and the
		  // KeyException is not attached as the cause.
		  try{
			   // license module id of the MySQL backup module
			   if( !KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L) ){
				   throw new ServerException(messages[14]);
			   }
		   }catch(KeyException e) {
			   throw new ServerException(messages[15]);
		   }
	   }
	 
	 /**
	  * Requires host to be set first. It rejects hosts whose MySQL backup module is off, then
	  * users who cannot browse the host, putting the user name in front of the message.
	  */
	 protected void checkPermissions() throws ServerException{
			if( host.isMySQLBackupModuleEnabled() == false ){
				throw new ServerException(messages[8]);
			}
			if( !this.user.canBrowseHost(host) ) {
				throw new ServerException(user.getUsername()+messages[9]);
			}
	 }
	  /**
	   * Runs discovery through the control server for the current user and host. A ServerException
	   * from that call is logged with the host ID and rethrown with its message appended. A task
	   * that ends in error or is cancelled is also rejected, so callers reach their save step only
	   * after a successful run.
	   */
	  protected void doMySQLDiscovery( MYSQLInstance mysqlInstance ) throws ServerException{
		  	TaskRun result = null;
			try {
				result = ControlServerClientFactory.getControlServerClient().MYSQLDiscovery(user, host, mysqlInstance);
			} catch (ServerException e) {
				logger.error(messages[21]+host.getHostID() + messages[20],e);
				throw new ServerException(messages[19]+ e.getMessage());
			}
			
			if( result.isError() || result.isCancelled() ) {
				throw new ServerException(messages[18]);
			}
	  }
	  
	  protected MYSQLInstance loadMySQLInstance( String mysqlInstanceId) throws ServerException{	
		// The string is parsed into a UUID, and the record is then fetched by primary key; a
		// storage error keeps its cause, and a missing record gets a not-found message.
		UUID mysqlInstanceUUID = new UUID( mysqlInstanceId );
		MYSQLInstance mysqlInstance = null;
		try {
			mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(mysqlInstanceUUID);
		}catch(OMException e) {
			throw new ServerException(messages[13],e );
		}catch(OMNotFoundException e) {
			throw new ServerException(messages[11]+mysqlInstance+messages[12]);
		}
		return mysqlInstance;
	  }
	  
	  protected void saveMySQLInstance( MYSQLInstance mysqlInstance ) throws ServerException{
		  // Only OMException is translated into a ServerException, which keeps it as the cause.
		  try {
			  PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(mysqlInstance);
		  }catch(OMException e) {
			  throw new ServerException(messages[0],e);
		  }
	  }
	  
	  /**
	   * Accepts 1 to 255 characters. Callers trim first, so a blank description is rejected as
	   * empty.
	   */
	  protected void validateDescription( String description ) throws ServerException {
		  if( description.isEmpty()) {
			  throw new ServerException(messages[16]);
		  }
		  if(description.length()> 255 ){
			  throw new ServerException(messages[17]);
		  }
	  }
	  
	  /**
	   * The user name follows the same 1 to 255 character rule as the description.
	   */
	  protected void validateMySQLUser( String mysqlUser ) throws ServerException {
		  if( mysqlUser.isEmpty() ) {
			  throw new ServerException(messages[2]);
		  }
		  if( mysqlUser.length() > 255 ) {
			  throw new ServerException(messages[3]);
		  }
	  }

	  protected void validateMySQLPass( String mysqlPass ) throws ServerException {
		  // Only the upper limit is enforced, so an empty password passes.
		  if( mysqlPass.length() > 255 ) {
			  throw new ServerException(messages[7]);
		  }
	  }
	  
	  protected void validatePortNumber( Integer portNumber ) throws ServerException {
		  // Accepts 1 through 65534: for example 3306 passes, while 0 and 65535 are rejected.
		  if( portNumber >= 65535 || portNumber < 1 ) {
			  throw new ServerException(messages[6]);
		  }
	  }

	  protected void validateMySQLHost( String mysqlHost ) throws ServerException {
		  // Only emptiness is checked; there is no format or length limit.
		  if( mysqlHost.isEmpty() ) {
			  throw new ServerException(messages[4]);
		  }
	  }
	  
	  protected void validateSocketFilePath( String socketPath ) throws ServerException {
		  // Only emptiness is checked, as for the host.
		  if( socketPath.isEmpty() ) {
			  throw new ServerException(messages[1]);
		  }
	  }

	  // First step of decoding an obfuscated string: single-char strings get their char masked
	  private static char[] maskFirstChar( String encoded ) {
		  // toCharArray yields a new array, so the input string is left untouched.
		  char[] chars = encoded.toCharArray();
		  // Only a one-character input is changed, by XOR with 0x13; empty and longer inputs pass
		  // through as they are before unmask applies its own keys.
		  if( chars.length == 1 ) {
			  chars[0] ^= 0x13;
		  }
		  return chars;
	  }

	  // Second step of decoding an obfuscated string: xor every char with a repeating 5-value key
	  private static String unmask( char[] chars ) {
		  for( int i = 0; i < chars.length; i++ ) {
			  int key;
			  // The key cycles by index modulo 5 through 13, 50, 13, 123, 19; for example index 7
			  // gives 7 % 5 = 2 and key 13. XOR with the same key undoes itself, so applying this
			  // loop twice restores the input.
			  switch( i % 5 ) {
				  case 0:
					  key = 13;
					  break;
				  case 1:
					  key = 50;
					  break;
				  case 2:
					  key = 13;
					  break;
				  case 3:
					  key = 123;
					  break;
				  default:
					  key = 19;
					  break;
			  }
			  chars[i] = (char) (chars[i] ^ key);
		  }
		  // intern returns the pooled canonical String for the result.
		  return new String(chars).intern();
	  }
}
