/*
 * Starts, prepares and shuts down the server's SQL database, and keeps its schema and startup data
 * current. A static block first builds every string constant and the positional encodedStrings
 * table with two XOR helpers; the table, function and index lists are then built from those
 * entries, so every other member depends on it. start() sets JVM system properties, loads the
 * driver class and registers a DBCP connection pool, then borrows one connection to test the
 * database and run initTables. initTables creates missing tables, upgrades columns and
 * constraints, rebuilds indices, adds functions and seeds default objects, all in a single
 * transaction. After that commit, start reconciles system tasks and clears deleted flags; stop()
 * closes the pool.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerInfo;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DataEngine {
	/**
	 * Shared class logger; compressTables writes to a Logger passed in by its caller instead of
	 * this one.
	 */
	private static Logger logger = Logger.getLogger(DataEngine.class.getName());

	/**
	 * Assigned in the static block: an eighth of the JVM maximum heap when
	 * BUServer.useLargeDatabaseCache() is true, otherwise 32 MiB, which is 33,554,432 bytes.
	 */
	public static final long DEFAULT_CACHE_SIZE_BYTES;
	/**
	 * Fallback page size used whenever the system property keyed by encodedStrings[94] is unset or
	 * not a valid integer; setProperties and pageCacheInPages both read that property with this
	 * default, so the published page size and the page-count divisor agree.
	 */
	public static final int DEFAULT_PAGE_SIZE_BYTES = 4096;

	public static final String DERBY_LOG_FILE_APPEND;
	public static final String DATABASE_AUTH_METHOD;
	public static final String DATABASE_NAME;
	public static final String DATABASE_USERNAME;
	public static final String DATABASE_PASSWORD;
	public static final String DATABASE_FRAMEWAORK;
	public static final String DATABASE_DRIVER;
	public static final String DATABASE_PROTOCOL;
	public static final String EMBEDDED_DATABASE_URL;
	public static final String EMBEDDED_POOL_NAME;
	public static final String EMBEDDED_POOL_URL;
	public static final String DB_LOCK_FILE_NAME;

	/**
	 * Passed to PoolableConnectionFactory as the isolation level of each pooled connection;
	 * initIndices(boolean) raises its own connections to TRANSACTION_SERIALIZABLE for the index
	 * work.
	 */
	public static final int DATABASE_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;
	/**
	 * The four pool limits below are applied to the GenericObjectPool in setupPool.
	 */
	public static final int MIN_IDLE_CONNECTIONS = 10;
	public static final int MAX_IDLE_CONNECTIONS = 20;
	public static final int MAX_ACTIVE_CONNECTIONS = 500;
	/**
	 * Milliseconds a borrower waits for a free connection when MAX_ACTIVE_CONNECTIONS are already
	 * out, before the borrow fails.
	 */
	public static final int MAX_CONNECTION_WAIT_MS = 1000;

	/**
	 * Run by the pool to validate each borrowed connection and run by testConnection, which
	 * requires at least one row and reads its first column as a time.
	 */
	public static final String TEST_CONNECTION_QUERY;

	/**
	 * Both defaults are false, so a pooled connection starts without auto-commit: code that writes
	 * through getEmbeddedConnection must commit or roll back itself, as initTables, compressTables
	 * and initIndices(boolean) do.
	 */
	public static final boolean DEFAULT_AUTO_COMMIT = false;
	public static final boolean DEFAULT_READ_ONLY = false;

	/**
	 * Four names set in the static block; initTables maps each one by case-insensitive comparison
	 * to its CREATE_FUNCTION_ statement.
	 */
	public static final String[] FUNCTION_NAMES;
	public static final String CREATE_FUNCTION_bitwiseAnd;
	public static final String CREATE_FUNCTION_bitwiseOr;
	public static final String CREATE_FUNCTION_invertBits;
	public static final String CREATE_FUNCTION_hostTypeToString;

	/**
	 * Working list shared across calls: initTables refills it from PERMANENT_TABLE_NAMES and then
	 * nulls every entry whose table already exists, so after a start it holds only the names of
	 * tables that start created.
	 */
	public static final String[] TABLE_NAMES;
	/**
	 * Full, unchanging list in creation order; used to reset TABLE_NAMES, to compress each table
	 * and to look up index metadata table by table.
	 */
	public static final String[] PERMANENT_TABLE_NAMES;
	public static final String CREATE_TABLE_BackupUser;
	public static final String CREATE_TABLE_Host;
	public static final String CREATE_TABLE_BackupSet;
	public static final String CREATE_TABLE_DataFile;
	public static final String CREATE_TABLE_Device;
	public static final String CREATE_TABLE_Incremental;

	public static final String CREATE_TABLE_Volume;
	public static final String CREATE_TABLE_StoragePool;
	public static final String CREATE_TABLE_StorageDisk;

	public static final String CREATE_TABLE_UserCanAdminHost;
	public static final String CREATE_TABLE_UserCanAdminUser;
	public static final String CREATE_TABLE_UserCanUseVolume;

	public static final String CREATE_TABLE_ScheduledTask;
	public static final String CREATE_TABLE_TaskRun;
	public static final String CREATE_TABLE_TaskLogMsg;

	public static final String CREATE_TABLE_ClusterNode;
	public static final String CREATE_TABLE_mysqlInstance;
	public static final String CREATE_TABLE_mysqlIncremental;

	public static final String CREATE_INDEX_HOST_NAME_INDEX;

	public static final String CREATE_INDEX_TASK_RUN_START_TIME_INDEX;
	public static final String CREATE_INDEX_TASK_RUN_END_TIME_INDEX;
	public static final String CREATE_INDEX_TASK_RUN_START_TIME_INDEX_DESC;
	public static final String CREATE_INDEX_TASK_RUN_END_TIME_INDEX_DESC;
	public static final String CREATE_INDEX_TASK_RUN_STATE_INDEX;
	public static final String CREATE_INDEX_TASK_RUN_NAME_INDEX;
	public static final String TASK_RUN_RUN_BY_INDEX;

	public static final String CREATE_INDEX_DEVICE_MOUNT_POINT;
	
	/**
	 * Rows of {index name, create statement}; mapIndices matches the name against index metadata,
	 * and initIndices uses it in the drop statement and runs the second element to build the
	 * index.
	 */
	public final static String[][] INDICES;

	public static final String INSERT_ADMIN_USER;

	public static final String INSERT_ADMIN_USER_PERMISSIONS;
	public static final String INSERT_DEFAULT_STORAGE_POOL;
	public static final String INSERT_DEFAULT_VOLUME;
	
	/**
	 * Decoded text filled in the static block and read only by position, so changing which slot
	 * holds which value changes table names, SQL and log messages together.
	 */
	private static final String[] encodedStrings;

	static {
		// Each constant is decoded by xorToChars followed by xorToString; none of these
		// assignments reads another constant, so their order within this group does not matter.
		INSERT_ADMIN_USER = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_END_TIME_INDEX = xorToString(xorToChars(""));
		DATABASE_USERNAME = xorToString(xorToChars(""));
		TEST_CONNECTION_QUERY = xorToString(xorToChars(""));
		CREATE_FUNCTION_hostTypeToString = xorToString(xorToChars(""));
		CREATE_TABLE_StorageDisk = xorToString(xorToChars(""));
		DATABASE_FRAMEWAORK = xorToString(xorToChars(""));
		CREATE_TABLE_Host = xorToString(xorToChars(""));
		DATABASE_NAME = xorToString(xorToChars(""));
		CREATE_TABLE_mysqlInstance = xorToString(xorToChars(""));
		CREATE_TABLE_StoragePool = xorToString(xorToChars(""));
		DB_LOCK_FILE_NAME = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_START_TIME_INDEX_DESC = xorToString(xorToChars(""));
		DATABASE_AUTH_METHOD = xorToString(xorToChars(""));
		CREATE_TABLE_UserCanAdminUser = xorToString(xorToChars(""));
		EMBEDDED_POOL_NAME = xorToString(xorToChars(""));
		DERBY_LOG_FILE_APPEND = xorToString(xorToChars(""));
		CREATE_TABLE_BackupSet = xorToString(xorToChars(""));
		CREATE_TABLE_Device = xorToString(xorToChars(""));
		CREATE_TABLE_Incremental = xorToString(xorToChars(""));
		CREATE_TABLE_TaskRun = xorToString(xorToChars(""));
		CREATE_TABLE_Volume = xorToString(xorToChars(""));
		DATABASE_DRIVER = xorToString(xorToChars(""));
		CREATE_TABLE_UserCanUseVolume = xorToString(xorToChars(""));
		CREATE_TABLE_DataFile = xorToString(xorToChars(""));
		DATABASE_PROTOCOL = xorToString(xorToChars(""));
		CREATE_FUNCTION_bitwiseOr = xorToString(xorToChars(""));
		CREATE_TABLE_ScheduledTask = xorToString(xorToChars(""));
		EMBEDDED_POOL_URL = xorToString(xorToChars(""));
		CREATE_TABLE_ClusterNode = xorToString(xorToChars(""));
		EMBEDDED_DATABASE_URL = xorToString(xorToChars(""));
		CREATE_TABLE_BackupUser = xorToString(xorToChars(""));
		CREATE_TABLE_mysqlIncremental = xorToString(xorToChars(""));
		TASK_RUN_RUN_BY_INDEX = xorToString(xorToChars(""));
		CREATE_TABLE_UserCanAdminHost = xorToString(xorToChars(""));
		DATABASE_PASSWORD = xorToString(xorToChars(""));
		INSERT_DEFAULT_STORAGE_POOL = xorToString(xorToChars(""));
		CREATE_INDEX_HOST_NAME_INDEX = xorToString(xorToChars(""));
		INSERT_ADMIN_USER_PERMISSIONS = xorToString(xorToChars(""));
		CREATE_INDEX_DEVICE_MOUNT_POINT = xorToString(xorToChars(""));
		INSERT_DEFAULT_VOLUME = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_START_TIME_INDEX = xorToString(xorToChars(""));
		CREATE_FUNCTION_bitwiseAnd = xorToString(xorToChars(""));
		CREATE_FUNCTION_invertBits = xorToString(xorToChars(""));
		CREATE_TABLE_TaskLogMsg = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_STATE_INDEX = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_END_TIME_INDEX_DESC = xorToString(xorToChars(""));
		CREATE_INDEX_TASK_RUN_NAME_INDEX = xorToString(xorToChars(""));

		// 204 slots, indexes 0 to 203; setProperties reads index 203, the highest used anywhere,
		// so the array cannot be made shorter without breaking it.
		String[] strings = new String[204];
		strings[0] = xorToString(xorToChars(""));
		strings[1] = xorToString(xorToChars(""));
		strings[2] = xorToString(xorToChars(""));
		strings[3] = xorToString(xorToChars(""));
		strings[4] = xorToString(xorToChars(""));
		strings[5] = xorToString(xorToChars(""));
		strings[6] = xorToString(xorToChars(""));
		strings[7] = xorToString(xorToChars(""));
		strings[8] = xorToString(xorToChars(""));
		strings[9] = xorToString(xorToChars(""));
		strings[10] = xorToString(xorToChars(""));
		strings[11] = xorToString(xorToChars(""));
		strings[12] = xorToString(xorToChars(""));
		strings[13] = xorToString(xorToChars(""));
		strings[14] = xorToString(xorToChars(""));
		strings[15] = xorToString(xorToChars(""));
		strings[16] = xorToString(xorToChars(""));
		strings[17] = xorToString(xorToChars(""));
		strings[18] = xorToString(xorToChars(""));
		strings[19] = xorToString(xorToChars(""));
		strings[20] = xorToString(xorToChars(""));
		strings[21] = xorToString(xorToChars(""));
		strings[22] = xorToString(xorToChars(""));
		strings[23] = xorToString(xorToChars(""));
		strings[24] = xorToString(xorToChars(""));
		strings[25] = xorToString(xorToChars(""));
		strings[26] = xorToString(xorToChars(""));
		strings[27] = xorToString(xorToChars(""));
		strings[28] = xorToString(xorToChars(""));
		strings[29] = xorToString(xorToChars(""));
		strings[30] = xorToString(xorToChars(""));
		strings[31] = xorToString(xorToChars(""));
		strings[32] = xorToString(xorToChars(""));
		strings[33] = xorToString(xorToChars(""));
		strings[34] = xorToString(xorToChars(""));
		strings[35] = xorToString(xorToChars(""));
		strings[36] = xorToString(xorToChars(""));
		strings[37] = xorToString(xorToChars(""));
		strings[38] = xorToString(xorToChars(""));
		strings[39] = xorToString(xorToChars(""));
		strings[40] = xorToString(xorToChars(""));
		strings[41] = xorToString(xorToChars(""));
		strings[42] = xorToString(xorToChars(""));
		strings[43] = xorToString(xorToChars(""));
		strings[44] = xorToString(xorToChars(""));
		strings[45] = xorToString(xorToChars(""));
		strings[46] = xorToString(xorToChars(""));
		strings[47] = xorToString(xorToChars(""));
		strings[48] = xorToString(xorToChars(""));
		strings[49] = xorToString(xorToChars(""));
		strings[50] = xorToString(xorToChars(""));
		strings[51] = xorToString(xorToChars(""));
		strings[52] = xorToString(xorToChars(""));
		strings[53] = xorToString(xorToChars(""));
		strings[54] = xorToString(xorToChars(""));
		strings[55] = xorToString(xorToChars(""));
		strings[56] = xorToString(xorToChars(""));
		strings[57] = xorToString(xorToChars(""));
		strings[58] = xorToString(xorToChars(""));
		strings[59] = xorToString(xorToChars(""));
		strings[60] = xorToString(xorToChars(""));
		strings[61] = xorToString(xorToChars(""));
		strings[62] = xorToString(xorToChars(""));
		strings[63] = xorToString(xorToChars(""));
		strings[64] = xorToString(xorToChars(""));
		strings[65] = xorToString(xorToChars(""));
		strings[66] = xorToString(xorToChars(""));
		strings[67] = xorToString(xorToChars(""));
		strings[68] = xorToString(xorToChars(""));
		strings[69] = xorToString(xorToChars(""));
		strings[70] = xorToString(xorToChars(""));
		strings[71] = xorToString(xorToChars(""));
		strings[72] = xorToString(xorToChars(""));
		strings[73] = xorToString(xorToChars(""));
		strings[74] = xorToString(xorToChars(""));
		strings[75] = xorToString(xorToChars(""));
		strings[76] = xorToString(xorToChars(""));
		strings[77] = xorToString(xorToChars(""));
		strings[78] = xorToString(xorToChars(""));
		strings[79] = xorToString(xorToChars(""));
		strings[80] = xorToString(xorToChars(""));
		strings[81] = xorToString(xorToChars(""));
		strings[82] = xorToString(xorToChars(""));
		strings[83] = xorToString(xorToChars(""));
		strings[84] = xorToString(xorToChars(""));
		strings[85] = xorToString(xorToChars(""));
		strings[86] = xorToString(xorToChars(""));
		strings[87] = xorToString(xorToChars(""));
		strings[88] = xorToString(xorToChars(""));
		strings[89] = xorToString(xorToChars(""));
		strings[90] = xorToString(xorToChars(""));
		strings[91] = xorToString(xorToChars(""));
		strings[92] = xorToString(xorToChars(""));
		strings[93] = xorToString(xorToChars(""));
		strings[94] = xorToString(xorToChars(""));
		strings[95] = xorToString(xorToChars(""));
		strings[96] = xorToString(xorToChars(""));
		strings[97] = xorToString(xorToChars(""));
		strings[98] = xorToString(xorToChars(""));
		strings[99] = xorToString(xorToChars(""));
		strings[100] = xorToString(xorToChars(""));
		strings[101] = xorToString(xorToChars(""));
		strings[102] = xorToString(xorToChars(""));
		strings[103] = xorToString(xorToChars(""));
		strings[104] = xorToString(xorToChars(""));
		strings[105] = xorToString(xorToChars(""));
		strings[106] = xorToString(xorToChars(""));
		strings[107] = xorToString(xorToChars(""));
		strings[108] = xorToString(xorToChars(""));
		strings[109] = xorToString(xorToChars(""));
		strings[110] = xorToString(xorToChars(""));
		strings[111] = xorToString(xorToChars(""));
		strings[112] = xorToString(xorToChars(""));
		strings[113] = xorToString(xorToChars(""));
		strings[114] = xorToString(xorToChars(""));
		strings[115] = xorToString(xorToChars(""));
		strings[116] = xorToString(xorToChars(""));
		strings[117] = xorToString(xorToChars(""));
		strings[118] = xorToString(xorToChars(""));
		strings[119] = xorToString(xorToChars(""));
		strings[120] = xorToString(xorToChars(""));
		strings[121] = xorToString(xorToChars(""));
		strings[122] = xorToString(xorToChars(""));
		strings[123] = xorToString(xorToChars(""));
		strings[124] = xorToString(xorToChars(""));
		strings[125] = xorToString(xorToChars(""));
		strings[126] = xorToString(xorToChars(""));
		strings[127] = xorToString(xorToChars(""));
		strings[128] = xorToString(xorToChars(""));
		strings[129] = xorToString(xorToChars(""));
		strings[130] = xorToString(xorToChars(""));
		strings[131] = xorToString(xorToChars(""));
		strings[132] = xorToString(xorToChars(""));
		strings[133] = xorToString(xorToChars(""));
		strings[134] = xorToString(xorToChars(""));
		strings[135] = xorToString(xorToChars(""));
		strings[136] = xorToString(xorToChars(""));
		strings[137] = xorToString(xorToChars(""));
		strings[138] = xorToString(xorToChars(""));
		strings[139] = xorToString(xorToChars(""));
		strings[140] = xorToString(xorToChars(""));
		strings[141] = xorToString(xorToChars(""));
		strings[142] = xorToString(xorToChars(""));
		strings[143] = xorToString(xorToChars(""));
		strings[144] = xorToString(xorToChars(""));
		strings[145] = xorToString(xorToChars(""));
		strings[146] = xorToString(xorToChars(""));
		strings[147] = xorToString(xorToChars(""));
		strings[148] = xorToString(xorToChars(""));
		strings[149] = xorToString(xorToChars(""));
		strings[150] = xorToString(xorToChars(""));
		strings[151] = xorToString(xorToChars(""));
		strings[152] = xorToString(xorToChars(""));
		strings[153] = xorToString(xorToChars(""));
		strings[154] = xorToString(xorToChars(""));
		strings[155] = xorToString(xorToChars(""));
		strings[156] = xorToString(xorToChars(""));
		strings[157] = xorToString(xorToChars(""));
		strings[158] = xorToString(xorToChars(""));
		strings[159] = xorToString(xorToChars(""));
		strings[160] = xorToString(xorToChars(""));
		strings[161] = xorToString(xorToChars(""));
		strings[162] = xorToString(xorToChars(""));
		strings[163] = xorToString(xorToChars(""));
		strings[164] = xorToString(xorToChars(""));
		strings[165] = xorToString(xorToChars(""));
		strings[166] = xorToString(xorToChars(""));
		strings[167] = xorToString(xorToChars(""));
		strings[168] = xorToString(xorToChars(""));
		strings[169] = xorToString(xorToChars(""));
		strings[170] = xorToString(xorToChars(""));
		strings[171] = xorToString(xorToChars(""));
		strings[172] = xorToString(xorToChars(""));
		strings[173] = xorToString(xorToChars(""));
		strings[174] = xorToString(xorToChars(""));
		strings[175] = xorToString(xorToChars(""));
		strings[176] = xorToString(xorToChars(""));
		strings[177] = xorToString(xorToChars(""));
		strings[178] = xorToString(xorToChars(""));
		strings[179] = xorToString(xorToChars(""));
		strings[180] = xorToString(xorToChars(""));
		strings[181] = xorToString(xorToChars(""));
		strings[182] = xorToString(xorToChars(""));
		strings[183] = xorToString(xorToChars(""));
		strings[184] = xorToString(xorToChars(""));
		strings[185] = xorToString(xorToChars(""));
		strings[186] = xorToString(xorToChars(""));
		strings[187] = xorToString(xorToChars(""));
		strings[188] = xorToString(xorToChars(""));
		strings[189] = xorToString(xorToChars(""));
		strings[190] = xorToString(xorToChars(""));
		strings[191] = xorToString(xorToChars(""));
		strings[192] = xorToString(xorToChars(""));
		strings[193] = xorToString(xorToChars(""));
		strings[194] = xorToString(xorToChars(""));
		strings[195] = xorToString(xorToChars(""));
		strings[196] = xorToString(xorToChars(""));
		strings[197] = xorToString(xorToChars(""));
		strings[198] = xorToString(xorToChars(""));
		strings[199] = xorToString(xorToChars(""));
		strings[200] = xorToString(xorToChars(""));
		strings[201] = xorToString(xorToChars(""));
		strings[202] = xorToString(xorToChars(""));
		strings[203] = xorToString(xorToChars(""));
		// Assigned only after every slot is filled; FUNCTION_NAMES and TABLE_NAMES below index
		// into this field, so it has to stay ahead of them.
		encodedStrings = strings;

		// Example: with a 1 GiB maximum heap the large cache is 134,217,728 bytes, which
		// setProperties turns into 32,768 pages of 4096 bytes; the 32 MiB default gives 8,192
		// pages.
		DEFAULT_CACHE_SIZE_BYTES = BUServer.useLargeDatabaseCache() ? (Runtime
				.getRuntime().maxMemory() / 8) : (32 * 1024 * 1024);

		// Order here only sets the order in which initTables tries to create the functions.
		FUNCTION_NAMES = new String[] { encodedStrings[162],
				encodedStrings[163],
				encodedStrings[159],
				encodedStrings[166],
		};

		// Tables are created in this order
		TABLE_NAMES = new String[] { encodedStrings[156],
				encodedStrings[167],
				encodedStrings[160],
				encodedStrings[152],
				encodedStrings[150],
				encodedStrings[158],
				encodedStrings[149],
				encodedStrings[157],
				encodedStrings[169],
				encodedStrings[165],
				encodedStrings[151],
				encodedStrings[153],
				encodedStrings[148],
				encodedStrings[172],
				encodedStrings[154],
				encodedStrings[161],
				encodedStrings[170],
				encodedStrings[147],
		};

		// Taken before initTables ever clears entries in TABLE_NAMES, so it holds the complete
		// list; both arrays share the same String instances.
		PERMANENT_TABLE_NAMES = Arrays.copyOf(TABLE_NAMES, TABLE_NAMES.length);

		// The first element of each row is decoded here; the second reuses a CREATE_INDEX
		// constant, which has to be assigned at the top of the block before this line runs, as it
		// is.
		INDICES = new String[][] {
				{ xorToString(xorToChars("")), CREATE_INDEX_HOST_NAME_INDEX },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_START_TIME_INDEX },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_END_TIME_INDEX },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_START_TIME_INDEX_DESC },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_END_TIME_INDEX_DESC },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_STATE_INDEX },
				{ xorToString(xorToChars("")), CREATE_INDEX_TASK_RUN_NAME_INDEX },
				{ xorToString(xorToChars("")), TASK_RUN_RUN_BY_INDEX },
				{ xorToString(xorToChars("")), CREATE_INDEX_DEVICE_MOUNT_POINT } };
	}

	/**
	 * Returns a new Properties each call holding DATABASE_USERNAME and DATABASE_PASSWORD under two
	 * decoded keys; setupPool adds more entries to its own copy without affecting later calls.
	 */
	private static Properties getConnProp() {
		Properties p = new Properties();
		p.put(encodedStrings[69], DataEngine.DATABASE_USERNAME);
		p.put(encodedStrings[68], DataEngine.DATABASE_PASSWORD);
		return p;
	}

	/**
	 * Sets the system properties used by the embedded database engine.
	 */
	private static void setProperties() {
		// start calls this before loading the driver class, so these values are already in place
		// when the class loads; they are JVM-wide system properties, visible to any other code
		// that reads them.
		System.setProperty(encodedStrings[194], DERBY_LOG_FILE_APPEND);

		// Carries the same DATABASE_USERNAME and DATABASE_PASSWORD values that getConnProp puts in
		// the connection properties, so the settings and the pool's connections use matching
		// values.
		System.setProperty(encodedStrings[197], DATABASE_AUTH_METHOD);
		System.setProperty(encodedStrings[200], DATABASE_PASSWORD);
		System.setProperty(encodedStrings[193], DATABASE_USERNAME);

		// page size and page cache size
		System.setProperty(encodedStrings[203], (Integer
				.getInteger(encodedStrings[94], DEFAULT_PAGE_SIZE_BYTES)).toString());
		// Cache size in pages: bytes from the property keyed by encodedStrings[196], or
		// DEFAULT_CACHE_SIZE_BYTES, divided by the page size; for example 33,554,432 / 4096 =
		// 8,192.
		System.setProperty(encodedStrings[199], (pageCacheInPages(
				Long.getLong(encodedStrings[196], DEFAULT_CACHE_SIZE_BYTES))).toString());

		// Reads both values back from System properties, so the log shows what was actually
		// stored, including any overrides.
		logger.info(encodedStrings[202]
				+ System.getProperty(encodedStrings[203]) + encodedStrings[201]
				+ System.getProperty(encodedStrings[199]));
		// Two more properties are set, both to the DERBY_LOG_FILE_APPEND value, only when verbose
		// logging is on.
		if (ServerInfo.isVerboseLogging()) {
			System.setProperty(encodedStrings[198], DERBY_LOG_FILE_APPEND);
			System.setProperty(encodedStrings[195], DERBY_LOG_FILE_APPEND);
		}
	}

	/**
	 * Builds the pool, connection factory and statement pool and registers the result under
	 * EMBEDDED_POOL_NAME; it has to run before getEmbeddedConnection, which only reaches the
	 * database through this registration.
	 */
	private static void setupPool() throws OMException {

		Properties p = getConnProp();
		// Three more connection properties, all set to the DERBY_LOG_FILE_APPEND value, go with
		// every physical connection the factory opens.
		p.setProperty(encodedStrings[65], DERBY_LOG_FILE_APPEND);
		p.setProperty(encodedStrings[63], DERBY_LOG_FILE_APPEND);
		p.setProperty(encodedStrings[64], DERBY_LOG_FILE_APPEND);

		/**
		 * The ObjectPool that will serve the connections. It keeps at least
		 * MIN_IDLE_CONNECTIONS and at most MAX_IDLE_CONNECTIONS idle
		 * connections, allows up to MAX_ACTIVE_CONNECTIONS active ones, waits
		 * up to MAX_CONNECTION_WAIT_MS for a free connection and validates
		 * connections when they are borrowed.
		 */
		GenericObjectPool pool = new GenericObjectPool(null);
		pool.setMinIdle(MIN_IDLE_CONNECTIONS);
		pool.setMaxIdle(MAX_IDLE_CONNECTIONS);
		pool.setMaxActive(MAX_ACTIVE_CONNECTIONS);
		pool.setMaxWait(MAX_CONNECTION_WAIT_MS);
		pool.setTestOnBorrow(true);

		/**
		 * This ConnectionFactory class will be used by the pool to make
		 * connections to EMBEDDED_DATABASE_URL with the connection properties
		 * above.
		 */
		DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
				EMBEDDED_DATABASE_URL, p);

		/**
		 * Pool factory for prepared statements; every pool made keeps up to
		 * 20 idle statements.
		 */
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxIdle = 20;

		GenericKeyedObjectPoolFactory prepStatementFactory = new GenericKeyedObjectPoolFactory(
				null, config);

		// Not kept in a variable: in commons-dbcp this constructor installs itself as the pool's
		// factory, which is how the pool, created with a null factory, learns to open, validate
		// and configure connections.
		new PoolableConnectionFactory(
				connectionFactory, // which ConnectionFactory
				pool, // which ObjectPool
				prepStatementFactory, // which PreparedStatementFactory
				TEST_CONNECTION_QUERY, // validation query
				DEFAULT_READ_ONLY, // read-only connections by default?
				DEFAULT_AUTO_COMMIT, // auto-commit connections by default?
				DATABASE_ISOLATION);

		/**
		 * Since we will obtain database connections by requesting them through
		 * the PoolingDriver class and by name, we must register the pool itself
		 * with the PoolingDriver.
		 */
		try {
			// Loading this class registers the pooling driver with DriverManager; getDriver then
			// finds it by the encodedStrings[66] URL, and stop looks it up the same way.
			Class.forName(encodedStrings[67]);
			PoolingDriver driver = (PoolingDriver) DriverManager
					.getDriver(encodedStrings[66]);
			driver.registerPool(EMBEDDED_POOL_NAME, pool);
		} catch (Exception e) {
			// Any failure here, including a ClassCastException when the driver found is not a
			// PoolingDriver, becomes an OMException that start passes on to its caller.
			throw new OMException(encodedStrings[62], e);
		}
	}

	/**
	 * The parent directory comes from the system property keyed by encodedStrings[24]; when that
	 * property is unset, File receives a null parent and the result is DATABASE_NAME alone,
	 * resolved against the working directory.
	 */
	public static File getDatabaseDir() {
		return new File(System.getProperty(encodedStrings[24]), DATABASE_NAME);
	}

	/**
	 * Only checks for the lock file inside getDatabaseDir() and throws when it exists; it never
	 * creates or removes the file.
	 */
	public static void checkLockFile() throws OMException {
		File dbDir = getDatabaseDir();
		File dbLockFile = new File(dbDir, DB_LOCK_FILE_NAME);
		if (dbLockFile.exists()) {
			throw new OMException(encodedStrings[122]);
		}
	}

	/**
	 * Same as start(true): default objects are created on an empty database, or the super user is
	 * recovered on an existing one.
	 */
	public static void start() throws OMException {
		start(true);
	}

	/**
	 * Order matters: system properties, then driver class, then pool, then one borrowed connection
	 * for the test and initTables; the remaining steps run only after that connection is closed
	 * and initTables has committed.
	 */
	public static void start(boolean initDefaultOBJ) throws OMException {
		Connection conn = null;

		setProperties();

		// ...and then load it
		try {
			// Besides loading DATABASE_DRIVER, an instance is created; any failure is wrapped in
			// an OMException with encodedStrings[76] and nothing after it runs.
			Class.forName(DATABASE_DRIVER).newInstance();
		} catch (Exception e) {
			throw new OMException(encodedStrings[76], e);
		}

		// ...and then bind the connection to it.
		setupPool();

		// All schema work happens on this single connection; initTables commits or rolls back
		// itself, and the finally block returns the connection to the pool either way.
		try {
			conn = getEmbeddedConnection();
			testConnection(conn);
			initTables(conn, initDefaultOBJ);
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(encodedStrings[74], e);
		} finally {
			// close() on a pooled connection hands it back to the pool rather than ending the
			// physical connection.
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException e) {
					logger.error(e);
					throw new OMException(encodedStrings[75], e);
				}
			}
		}

		// These run only after initTables has committed; none of them is given a connection.
		convertLinuxControlPanelHostType();

		// Reconciles scheduled system tasks with the two classes listed in initSystemTasks.
		initSystemTasks();
		// Each start clears the deleted flags on hosts, sets and incrementals.
		markAllNotDeleted();
	}

	/**
	 * Two independent steps: close the named pool, then make one more connection request; neither
	 * step lets an exception escape.
	 */
	public static void stop() {
		try {
			PoolingDriver driver = (PoolingDriver) DriverManager
					.getDriver(encodedStrings[66]);
			// A failure here is logged and ignored, so the second step still runs.
			driver.closePool(DataEngine.EMBEDDED_POOL_NAME);
		} catch (SQLException e) {
			logger.error(encodedStrings[79], e);
		}

		try {
			// Requests a connection on the URL in encodedStrings[78] and discards the result;
			// success and SQLException are both treated as normal outcomes and logged only at
			// debug level.
			DriverManager.getConnection(encodedStrings[78]);
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[77]);
			}
		} catch (SQLException ignore) {
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[80]);
			}
		}
	}

	/**
	 * DriverManager sends EMBEDDED_POOL_URL to the pooling driver registered in setupPool, so this
	 * borrows a pooled connection; without that registration the request fails with SQLException.
	 * No extra properties are passed.
	 */
	public static Connection getEmbeddedConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
		// Turns a null connection into an SQLException, so callers only handle one failure type.
		if (conn == null) {
			throw new SQLException(encodedStrings[23]);
		}
		return conn;
	}

	/**
	 * Runs TEST_CONNECTION_QUERY on the given connection; returning without an exception means the
	 * query produced at least one row.
	 */
	public static void testConnection(Connection conn) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(TEST_CONNECTION_QUERY);
			// The first column is read as a time only for the debug message; an empty result
			// counts as a failed test.
			if (rs.next()) {
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[2]
							+ rs.getTime(1) + encodedStrings[1]);
				}
			} else {
				throw new SQLException(encodedStrings[0]);
			}
		} finally {
			// The result set is closed before its statement, in the finally block, whether the
			// test passed or threw.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Wraps the two-argument compressTables with its own pooled connection and turns an
	 * SQLException into an OMException, logging it to the given Logger.
	 */
	public static void compressTables(Logger l) throws OMException {
		Connection conn = null;
		try {
			conn = getEmbeddedConnection();
			// Auto-commit is switched off so that all the per-table calls are committed together
			// by the single commit at the end of the inner method.
			conn.setAutoCommit(false);
			compressTables(conn, l);
		} catch (SQLException e) {
			l.error(e);
			throw new OMException(encodedStrings[173], e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (SQLException e) {
					l.error(e);
					throw new OMException(encodedStrings[174], e);
				}
			}
		}
	}

	/**
	 * Runs one prepared call for each table in PERMANENT_TABLE_NAMES, in creation order, and
	 * commits once after the last table.
	 */
	public static void compressTables(Connection conn, Logger l)
			throws SQLException {
		l.info(encodedStrings[92]);
		// Prepared once and reused: parameters 1 and 3 stay fixed and only parameter 2, the table
		// name, changes in each pass of the loop.
		CallableStatement cs = conn
				.prepareCall(encodedStrings[93]);
		// encodedStrings[11] is the same value passed as the schema pattern in the metadata
		// lookups elsewhere in this class.
		cs.setString(1, encodedStrings[11]);
		cs.setShort(3, (short) 1);
		for (String tn : PERMANENT_TABLE_NAMES) {
			cs.setString(2, tn);
			l.info(encodedStrings[90] + tn);
			cs.execute();
			l.info(encodedStrings[89] + tn);
		}
		// If any table's call throws, this commit is never reached, later tables are skipped, and
		// the wrapper logs and reports the failure.
		conn.commit();
		l.info(encodedStrings[91]);
	}

	/**
	 * Brings the schema up to date on the given connection in one transaction: finds existing
	 * tables, creates missing ones, upgrades columns and constraints, rebuilds indices, adds
	 * functions and seeds default objects, then commits or rolls back as a whole.
	 */
	public static void initTables(Connection conn, boolean initDefaultObj)
			throws SQLException, OMException {
		Statement stmt = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		DatabaseMetaData dbmd = null;
		// Stays true until every step has succeeded; the finally block uses it to choose rollback
		// or commit, so an exception from any step undoes all the work done on this connection.
		boolean rollback = true;
		// Set when at least one known table was found; it decides between creating default objects
		// and only recovering the super user.
		boolean tablesExisted = false;
		// the tables found are struck from the list below, so each start begins with all of them
		System.arraycopy(PERMANENT_TABLE_NAMES, 0, TABLE_NAMES, 0, TABLE_NAMES.length);
		try {
			stmt = conn.createStatement();

			dbmd = conn.getMetaData();
			// All null arguments request every table in every catalog and schema; column 3 of each
			// row is the table name.
			rs = dbmd.getTables(null, null, null, null);

			while (rs.next()) {
				// Each metadata row is compared, ignoring case, with every name still listed, so a
				// matching name in any schema marks that table as existing.
				for (int i = 0; i < TABLE_NAMES.length; i++) {
					if (TABLE_NAMES[i] != null
							&& TABLE_NAMES[i].equalsIgnoreCase(rs.getString(3))) {
						if (logger.isDebugEnabled()) {
							logger.debug(encodedStrings[168]
									+ rs.getString(3)
									+ "");
						}
						// Nulling the entry both skips creation below and records what was found,
						// since TABLE_NAMES is the working list.
						TABLE_NAMES[i] = null;
						tablesExisted = true;
					}
				}
			}

			// Tables are created in TABLE_NAMES order as arranged in the static block; a remaining
			// name with no matching branch is only logged.
			for (int i = 0; i < TABLE_NAMES.length; i++) {
				if (TABLE_NAMES[i] != null) {
					logger.info(encodedStrings[155]
							+ TABLE_NAMES[i] + encodedStrings[32]);
					if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[156])) {
						stmt.execute(CREATE_TABLE_BackupUser);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[150])) {
						stmt.execute(CREATE_TABLE_Host);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[149])) {
						stmt.execute(CREATE_TABLE_BackupSet);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[157])) {
						stmt.execute(CREATE_TABLE_Device);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[169])) {
						stmt.execute(CREATE_TABLE_Incremental);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[165])) {
						stmt.execute(CREATE_TABLE_UserCanAdminHost);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[151])) {
						stmt.execute(CREATE_TABLE_ScheduledTask);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[153])) {
						stmt.execute(CREATE_TABLE_TaskRun);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[148])) {
						stmt.execute(CREATE_TABLE_TaskLogMsg);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[164])) {
						stmt.execute(INSERT_ADMIN_USER_PERMISSIONS);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[160])) {
						stmt.execute(CREATE_TABLE_StoragePool);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[158])) {
						stmt.execute(CREATE_TABLE_StorageDisk);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[152])) {
						stmt.execute(CREATE_TABLE_Volume);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[172])) {
						stmt.execute(CREATE_TABLE_UserCanUseVolume);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[154])) {
						stmt.execute(CREATE_TABLE_UserCanAdminUser);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[161])) {
						stmt.execute(CREATE_TABLE_DataFile);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[167])) {
						stmt.execute(CREATE_TABLE_ClusterNode);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[170])) {
						stmt.execute(CREATE_TABLE_mysqlInstance);
					} else if (TABLE_NAMES[i]
							.equalsIgnoreCase(encodedStrings[147])) {
						stmt.execute(CREATE_TABLE_mysqlIncremental);
					}
					logger.info(encodedStrings[155]
							+ TABLE_NAMES[i] + encodedStrings[30]);
				}
			}
			// Existing tables are upgraded after the missing ones exist, so alterTables and its
			// constraints can refer to any table in the list.
			alterTables(stmt, dbmd);

			// true makes initIndices drop each index it finds and create it again, so every start
			// rebuilds the listed indices.
			initIndices(stmt, dbmd, true);
			// Each function is attempted on every start; an SQLException for one function is
			// logged at debug level and swallowed, so it neither stops the loop nor triggers the
			// rollback.
			for (int i = 0; i < FUNCTION_NAMES.length; i++) {
				if (FUNCTION_NAMES[i] != null) {
					try {
						if (FUNCTION_NAMES[i].equalsIgnoreCase(encodedStrings[162])) {
							stmt.execute(CREATE_FUNCTION_bitwiseAnd);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(encodedStrings[163])) {
							stmt.execute(CREATE_FUNCTION_bitwiseOr);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(encodedStrings[159])) {
							stmt.execute(CREATE_FUNCTION_invertBits);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(encodedStrings[166])) {
							stmt.execute(CREATE_FUNCTION_hostTypeToString);
						}
						logger.info(encodedStrings[171]
								+ FUNCTION_NAMES[i] + encodedStrings[32]);
						logger.info(encodedStrings[171]
								+ FUNCTION_NAMES[i] + encodedStrings[30]);
					} catch (SQLException e) {
						// don't complain
						if (logger.isDebugEnabled()) {
							logger.debug(e.getMessage());
						}
					}
				}
			}

			// Example: on a new database no table matches, tablesExisted stays false and
			// initDefaultObjects runs; on a restart with tables present only
			// recoverDefaultSuperUser runs. With initDefaultObj false neither runs.
			if (initDefaultObj) {
				if (!tablesExisted) {
					initDefaultObjects(conn);
				} else {
					recoverDefaultSuperUser(conn);
				}
			}

			rollback = false;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (ps1 != null) {
				ps1.close();
				ps1 = null;
			}
			if (ps2 != null) {
				ps2.close();
				ps2 = null;
			}
			// Rollback undoes all of the above; commit happens only when the try block finished
			// without an exception.
			if (rollback) {
				conn.rollback();
			} else {
				conn.commit();
				// The property is removed only after a successful commit, so a failed first start
				// keeps it for the next attempt; once it is gone, createSuperUser falls back to
				// DATABASE_USERNAME as the password.
				if (initDefaultObj) {
					// remove the default password property
					ConfigOptionProperties.getInstance().removeProperty(
							encodedStrings[129]);
				}
			}
		}
	}

	/**
	 * Makes the stored non-deletable system tasks match the two classes listed here: tasks already
	 * present are kept, unwanted or unloadable ones are deleted with their runs, and missing
	 * classes are scheduled.
	 */
	protected static void initSystemTasks() throws OMException {
		ArrayList systemTasks = new ArrayList();
		systemTasks.add(SystemQuotaCheckTask.class);
		systemTasks.add(LogCleanupTask.class);

		if (logger.isDebugEnabled()) {
			logger.debug(encodedStrings[187] + systemTasks);
		}

		// A single Recurrence instance and priority 3 are given to every task created at the end
		// of this method.
		Recurrence r = ScheduledTask.createDefaultWeeklyRecurrence();
		int priority = 3;

		Collection list = null;
		ScheduledTask st = null;
		Task systemTask;
		Class taskClass;

		try {
			// Integer.MAX_VALUE as the upper bound fetches every match; OMNotFoundException leaves
			// list null, so the removal loop is skipped and both system tasks are created.
			list = ScheduledTaskPeer.doGetByFlags(2, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException nfe) {
		}

		// remove non-deletable system tasks that are no longer in the list
		if (list != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(encodedStrings[191]
						+ list.size() + encodedStrings[186]);
			}
			for (Iterator it = list.iterator(); it.hasNext();) {
				st = (ScheduledTask) it.next();
				try {
					taskClass = st.getTask().getClass();

					// remove compares classes with equals and drops the class from the to-create
					// list, so it is not scheduled again; a second stored task of the same class
					// no longer finds its class there and, when not deletable, is deleted.
					if (systemTasks.remove(taskClass)) {
						if (logger.isDebugEnabled()) {
							logger.debug(encodedStrings[188]
									+ st.getScheduledTaskName() + encodedStrings[185]
									+ taskClass);
						}
					} else if (!st.getTask().isDeletableTask()) {
						// Stored tasks whose class is not wanted and that report themselves as
						// non-deletable are deleted, task runs first and then the task itself;
						// deletable tasks are left untouched.
						if (logger.isDebugEnabled()) {
							logger.error(encodedStrings[190]
									+ st.getScheduledTaskName() + encodedStrings[185]
									+ taskClass);
						} else {
							logger.error(encodedStrings[190]
									+ st.getScheduledTaskName() + "");
						}
						TaskRunPeer.doRemoveAllFromScheduledTask(st);
						Peer.doDelete(st);
						logger.warn(encodedStrings[184]
								+ st.getScheduledTaskName() + "");
					}
				} catch (OMException e) {
					// Walks the cause chain of the failure from getTask(); a
					// ClassNotFoundException at any depth marks the task as obsolete, and it is
					// deleted the same way as above.
					Throwable tmpE = e;
					while (tmpE.getCause() != null) {
						tmpE = tmpE.getCause();
						if (tmpE.getClass().equals(ClassNotFoundException.class)) {
							TaskRunPeer.doRemoveAllFromScheduledTask(st);
							Peer.doDelete(st);
							logger.warn(encodedStrings[184]
									+ st.getScheduledTaskName() + "");
							break;
						}
					}
					if (tmpE == null) {
						logger.error(e);
					}
				}
			}
		}

		/**
		 * Now add any system tasks we are missing
		 */
		for (Iterator it = systemTasks.iterator(); it.hasNext();) {
			// Only classes not matched by a stored task remain; example: if a stored
			// SystemQuotaCheckTask exists, only LogCleanupTask is created here, through its
			// no-argument constructor.
			taskClass = (Class) it.next();
			try {
				systemTask = (Task) taskClass.newInstance();
				logger.info(encodedStrings[189]
						+ systemTask.getTaskName());
				st = new ScheduledTask(systemTask.getTaskName(), null,
						systemTask, r, priority);
				st.save();
				logger.info(encodedStrings[192]
						+ systemTask.getTaskName());

			} catch (InstantiationException e) {
				// A class that cannot be instantiated is logged and skipped; the loop goes on with
				// the next class.
				logger.error(encodedStrings[183]
						+ taskClass, e);
			} catch (IllegalAccessException e) {
				logger.error(encodedStrings[183]
						+ taskClass, e);
			}
		}

	}

	/**
	 * Returns an array parallel to INDICES with 1 where an index of that name exists on any listed
	 * table and 0 otherwise; example: if only the first row's index is found, the result is
	 * {1,0,0,0,0,0,0,0,0}.
	 */
	protected static int[] mapIndices(Statement stmt, DatabaseMetaData dbmd)
			throws SQLException {

		int[] indexExists = new int[INDICES.length];
		ResultSet rs = null;
		for (String tableName : PERMANENT_TABLE_NAMES) {
			try {
				// unique=false asks for non-unique indices as well, and approximate=false asks for
				// exact data; column 6 of each row is the index name and column 9 the column name.
				rs = dbmd.getIndexInfo(null, encodedStrings[11],
						tableName, false, false);

				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[27]
							+ tableName + encodedStrings[26]);
				}
				while (rs.next()) {
					if (logger.isDebugEnabled()) {
						logger.debug(encodedStrings[29] + rs.getString(6)
								+ encodedStrings[28] + rs.getString(9)
								+ "");
					}

					// A multi-column index yields one metadata row per column, so the same slot
					// may be set to 1 more than once.
					for (int i = 0; i < INDICES.length; i++) {
						if (INDICES[i][0] != null
								&& INDICES[i][0]
										.equalsIgnoreCase(rs.getString(6))) {
							if (logger.isDebugEnabled()) {
								logger.debug(encodedStrings[25]
										+ rs.getString(6) + "");
							}
							indexExists[i] = 1;
						}
					}
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				// On failure the result set is closed and the same SQLException is thrown again,
				// ending the whole scan.
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e1) {
						// don't care
					}
				}
				throw e;
			}
		}
		return indexExists;
	}

	/**
	 * Runs on the caller's statement and therefore inside its transaction; initTables calls it
	 * with firstTimeSetup true.
	 */
	protected static void initIndices(Statement stmt,
			DatabaseMetaData dbmd, boolean firstTimeSetup) throws SQLException {
		int[] indexExists;
		if (firstTimeSetup) {
			logger.info(encodedStrings[31]);
		}
		indexExists = mapIndices(stmt, dbmd);
		for (int x = 0; x < INDICES.length; x++) {
			// With firstTimeSetup, an index that exists is dropped and its flag reset to 0, so the
			// next check creates it again in the same pass; without it, only missing indices are
			// created.
			if (firstTimeSetup && (indexExists[x] == 1)) {
				stmt.execute(encodedStrings[34] + INDICES[x][0]);
				logger.info(encodedStrings[35]
						+ INDICES[x][0] + encodedStrings[33]);
				indexExists[x] = 0;
			}
			// Example: a row flagged 1 with firstTimeSetup true is dropped and then recreated; a
			// row flagged 0 is only created; a null create statement is never run.
			if ((indexExists[x] == 0) && (INDICES[x][1] != null)) {
				logger.info(encodedStrings[35]
						+ INDICES[x][0] + encodedStrings[32]);
				stmt.execute(INDICES[x][1]);
				logger.info(encodedStrings[35]
						+ INDICES[x][0] + encodedStrings[30]);
			}
		}
	}

	/**
	 * Same work as the three-argument version, but it opens its own connections and commits each
	 * index separately instead of joining a caller's transaction.
	 */
	public static void initIndices(boolean firstTimeSetup)
			throws OMException {
		Statement stmt = null;
		Connection conn = null;
		DatabaseMetaData dbmd = null;
		int[] indexExists;
		try {
			conn = getEmbeddedConnection();
			dbmd = conn.getMetaData();
			stmt = conn.createStatement();

			// Existing indices are mapped on one connection, which is closed before any index is
			// changed.
			indexExists = mapIndices(stmt, dbmd);

			stmt.close();
			stmt = null;
			conn.close();
			conn = null;

			// Each index gets a fresh pooled connection at TRANSACTION_SERIALIZABLE; an
			// SQLException stops the loop, while indices already committed stay as they are.
			for (int x = 0; x < INDICES.length; x++) {
				conn = getEmbeddedConnection();
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

				stmt = conn.createStatement();

				if (firstTimeSetup && (indexExists[x] == 1)) {
					// Before the drop, a statement built around TaskRunPeer.TABLE_NAME runs in the
					// same transaction.
					stmt.execute(encodedStrings[178] + TaskRunPeer.TABLE_NAME
							+ encodedStrings[176]);
					stmt.execute(encodedStrings[34]
							+ INDICES[x][0]);
					logger.info(encodedStrings[35]
							+ INDICES[x][0] + encodedStrings[33]);
					indexExists[x] = 0;
				}

				if ((indexExists[x] == 0) && (INDICES[x][1] != null)) {
					logger.info(encodedStrings[35]
							+ INDICES[x][0] + encodedStrings[32]);
					stmt.execute(INDICES[x][1]);
					logger.info(encodedStrings[35]
							+ INDICES[x][0] + encodedStrings[30]);
				}
				stmt.close();
				stmt = null;

				// Committing per index makes each drop-and-create durable before the next
				// connection is taken.
				conn.commit();
				conn.close();
				conn = null;
			}
		} catch (SQLException e) {
			// Whatever stopped the loop becomes an OMException; the finally block still closes a
			// leftover statement or connection.
			throw new OMException(encodedStrings[175], e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error(encodedStrings[177], e);
				}
			}
			try {
				// The connection is closed only when the loop left one open; isClosed avoids
				// closing it twice.
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error(encodedStrings[174], e);
			}
		}
	}

	/**
	 * Runs on an existing database only, and only when the system property keyed by
	 * encodedStrings[72] is present at all.
	 */
	protected static void recoverDefaultSuperUser(Connection conn)
			throws OMException {
		String password;
		Properties p = System.getProperties();
		// containsKey is true even for an empty value. Example: a value of spaces trims to nothing
		// and leads to createSuperUser(conn); any other value becomes the super user's password.
		if (p.containsKey(encodedStrings[72])) {
			logger.warn(encodedStrings[70]);
			password = System.getProperty(encodedStrings[72], null);
			if (password == null || password.trim().length() <= 0) {
				logger.warn(encodedStrings[71]);
				createSuperUser(conn);
			} else {
				logger.warn(encodedStrings[73]);
				// true forces a password change at next login for a password given through the
				// property.
				createSuperUser(conn, password, true);
			}
		}
	}

	/**
	 * Creates the super user and, when BUServer.isDefaultStorageEnabled() is true, a storage pool,
	 * a volume in it and a storage disk, all through conn so that they belong to the initTables
	 * transaction.
	 */
	protected static void initDefaultObjects(Connection conn)
			throws OMException {

		createSuperUser(conn);

		// Create the default storage pool, volume and storage disk
		if (BUServer.isDefaultStorageEnabled()) {
			// The pool and the volume are both named with encodedStrings[134].
			StoragePool pool = new StoragePool(encodedStrings[134]);
			Peer.doSave(pool, conn);
			logger.info(encodedStrings[132]);

			// The volume belongs to the new pool and has every schedule frequency enabled before
			// it is saved.
			Volume v = new Volume(pool, encodedStrings[134]);
			v.enableAllScheduleFrequencies();
			Peer.doSave(v, conn);
			logger.info(encodedStrings[130]);

			// The disk path is taken from the system property keyed by encodedStrings[133]; when
			// that property is unset, null is passed.
			StorageDisk d = new StorageDisk(
					System.getProperty(encodedStrings[133]));
			d.setStoragePool(pool);
			// These saves use conn, so a later rollback in initTables removes the pool, volume and
			// disk too.
			Peer.doSave(d, conn);
			logger.info(encodedStrings[131]);
		}
	}

	/**
	 * Creates or updates the super user, using the configured initial
	 * password if one is set.
	 *
	 * @param conn
	 *            the connection to use
	 * @throws OMException
	 */
	protected static void createSuperUser(Connection conn) throws OMException {
		String password = null;
		boolean defaultPass = true;

		// This password property is removed after the initial load
		password = ConfigOptionProperties.getInstance().getProperty(
				encodedStrings[129], null);

		// Example: with the config property set, that password is used and no change is forced;
		// when it is absent, DATABASE_USERNAME becomes the password and a change is forced.
		if (password != null) {
			defaultPass = false;
		} else {
			password = DataEngine.DATABASE_USERNAME;
		}

		createSuperUser(conn, password, defaultPass);
	}

	/**
	 * Loads or creates the super user named encodedStrings[179], then overwrites only its
	 * password, super-user, enabled and must-change settings before saving through conn.
	 */
	protected static void createSuperUser(Connection conn, String password,
			boolean mustChangePassword) throws OMException {
		User user = null;
		boolean isNewUser = true;
		try {
			// The lookup uses conn, so it sees rows written earlier in the same uncommitted
			// transaction.
			user = UserPeer.doGetByUsername(encodedStrings[179],
					conn);
			isNewUser = false;
		} catch (OMNotFoundException onfe) {
			// Only reached when no user of that name exists; isNewUser stays true and chooses the
			// log wording below.
			user = new User(encodedStrings[179], "", "", 0);
		}
		user.setPassword(password);
		user.setIsSuperUser(true);
		user.setEnabled(true);
		user.setMustChangePassword(mustChangePassword);

		Peer.doSave(user, conn);
		logger.info(encodedStrings[180]
				+ (isNewUser ? encodedStrings[182]
						: encodedStrings[181]) + "");
	}

	/**
	 * Converts a byte count to whole pages using the same page-size property and default as
	 * setProperties.
	 */
	private static Long pageCacheInPages(final Long bytes) {
		// Integer division drops the remainder: 10,000 bytes with 4096-byte pages gives 2; a
		// page-size property of 0 throws ArithmeticException.
		return new Long((bytes.longValue()) / (Integer.getInteger(encodedStrings[94], DEFAULT_PAGE_SIZE_BYTES).intValue()));
	}

	/**
	 * Gets an SQL statement for altering a column in a specified table, or
	 * null if the column needs no change.
	 *
	 * @param dbmd
	 *            The DatabaseMetaData class
	 * @param tableName
	 *            The name of the table being checked
	 * @param columnName
	 *            The name of the column being checked
	 * @param dataType
	 *            The type of data in the column
	 * @param def
	 *            Text appended after the data type when the column is added,
	 *            or null
	 * @param constraints
	 *            Text appended last when the column is added, or null
	 * @return the statement, or null
	 */
	private static String getAlterTableColumnStatement(final DatabaseMetaData dbmd, final String tableName, final String columnName, final String dataType, final String def, final String constraints) {
		// retTxt stays null unless a change is needed, which callers read as "leave the column
		// alone".
		ResultSet rs = null;
		String retTxt = null;
		int colSize;
		int newColSize = -1;
		try {
			// Names are upper-cased for the lookup, with schema pattern encodedStrings[11].
			rs = dbmd.getColumns(null, encodedStrings[11], tableName.toUpperCase(), columnName.toUpperCase());
			if (rs.next()) {
				// Column 16 of the JDBC column metadata is the maximum length in bytes for
				// character columns.
				colSize = rs.getInt(16);
				// An existing column is only considered for change when dataType contains the
				// marker encodedStrings[81]; every other existing column yields null.
				if (dataType.indexOf(encodedStrings[81]) >= 0) {
					// Removing three marker strings and trimming should leave just the size digits
					// for parseInt.
					String sNewColSize = dataType.replaceAll(encodedStrings[81], "")
							.replaceAll(encodedStrings[84], "").replaceAll(encodedStrings[87], "").trim();
					try {
						// The parsed size is doubled before the compare; example: a size of 256
						// gives 512, so a metadata length of 512 returns null and 200 returns an
						// alter statement.
						newColSize = Integer.parseInt(sNewColSize) * 2;
						if (logger.isDebugEnabled()) {
							logger.debug(encodedStrings[85] + columnName
									+ encodedStrings[88] + colSize +
									encodedStrings[83] + newColSize);
						}
						if (newColSize != colSize) {
							retTxt = encodedStrings[3] + tableName + encodedStrings[55]
									+ columnName + encodedStrings[86] + dataType;
						}
					} catch (NumberFormatException nfe) {
						// Text that is not a number leaves retTxt null, so nothing is changed.
						retTxt = null;
					}
				}
			} else {
				// The column is missing, so an add statement is built; def and constraints are
				// used only on this path.
				retTxt = encodedStrings[3] + tableName + encodedStrings[51]
						+ columnName + " " + dataType;
				if (def != null) {
					retTxt += " " + def;
				}
				if (constraints != null) {
					retTxt += encodedStrings[82] + constraints;
				}
			}
		} catch (SQLException sqle) {
			// don't care
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sql) {
					// don't care
				}
			}
		}
		// An SQLException during the lookup is swallowed, so a failed lookup also returns null and
		// nothing is executed.
		return retTxt;
	}

	/**
	 * Compares the column in the metadata with the expected definition and
	 * executes the statement from getAlterTableColumnStatement, if there is
	 * one.
	 *
	 * @param stmt
	 *            The statement used in the update phase
	 * @param dbmd
	 *            The DatabaseMetaData class
	 * @param tableName
	 *            The name of the table being checked
	 * @param columnName
	 *            The name of the column being checked
	 * @param dataType
	 *            The type of data in the column
	 * @param def
	 *            Text appended after the data type when the column is added,
	 *            or null
	 * @param constraints
	 *            Text appended last when the column is added, or null
	 * @throws SQLException
	 */
	protected static void alterColumn(final Statement stmt,
			final DatabaseMetaData dbmd, final String tableName,
			final String columnName, final String dataType, final String def,
			final String constraints) throws SQLException {

		String alterColumnStmt = getAlterTableColumnStatement(dbmd, tableName,
				columnName, dataType, def, constraints);

		if (alterColumnStmt != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(alterColumnStmt);
			}
			// An SQLException from executing the statement propagates; alterTables catches it and
			// skips its remaining calls.
			stmt.execute(alterColumnStmt);
			logger.warn(encodedStrings[128] + columnName
					+ encodedStrings[127] + tableName + "");
		}
	}

	/**
	 * Adds a unique constraint only when no unique index named constraintName exists on the table.
	 */
	protected static void addUniqueConstraint(Statement stmt,
			DatabaseMetaData dbmd, String constraintName, String tableName,
			String[] columns) throws SQLException {
		ResultSet rs = null;
		boolean foundConstraint = false;

		try {
			// unique=true limits the metadata to unique indices.
			rs = dbmd.getIndexInfo(null, encodedStrings[11],
					tableName.toUpperCase(), true, false);
			// The loop stops at the first row whose index name matches, ignoring case.
			while (rs.next() && !foundConstraint) {
				foundConstraint |= constraintName.equalsIgnoreCase(rs
						.getString(6));
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[111] + rs.getBoolean(4)
							+ "\n" + encodedStrings[118] + rs.getString(5)
							+ "\n" + encodedStrings[121] + rs.getString(6)
							+ "\n" + encodedStrings[110] + rs.getShort(7)
							+ "\n" + encodedStrings[108] + rs.getShort(8)
							+ "\n" + encodedStrings[112] + rs.getString(9)
							+ "\n" + encodedStrings[115] + rs.getString(10)
							+ "\n" + encodedStrings[119] + rs.getInt(11)
							+ "\n" + encodedStrings[120] + rs.getInt(12)
							+ "\n" + encodedStrings[109] + rs.getString(13));
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		// The statement is built with HostPeer.TABLE_NAME; addHostDescription, the only caller in
		// this class, passes that same table.
		if (!foundConstraint) {
			StringBuffer sb = new StringBuffer();
			sb.append(encodedStrings[114]).append(constraintName);
			sb.append(encodedStrings[116]).append(HostPeer.TABLE_NAME)
					.append(encodedStrings[117]);
			// Columns are appended in the given order, with the separator literal placed before
			// each column after the first.
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					sb.append("");
				}
				sb.append(columns[i]);
			}
			sb.append("");

			if (logger.isDebugEnabled()) {
				logger.debug(sb.toString());
			}
			// Execution failures propagate to the caller; the warning is logged only after
			// success.
			stmt.execute(sb.toString());
			logger.warn(encodedStrings[113]
					+ constraintName);
		}
	}

	/**
	 * Adds a foreign key only when no key named constraintName is exported by the referenced
	 * table.
	 */
	protected static void addForeignKeyConstraint(Statement stmt,
			DatabaseMetaData dbmd, String constraintName, String tableName,
			String[] columns, String refTableName, String[] refColumns)
			throws SQLException {
		ResultSet rs = null;
		boolean foundConstraint = false;

		try {
			// Keys are looked up on the referenced table; column 12 of each row is the foreign-key
			// name.
			rs = dbmd.getExportedKeys(null, encodedStrings[11],
					refTableName.toUpperCase());
			while (rs.next() && !foundConstraint) {
				foundConstraint |= constraintName.equalsIgnoreCase(rs
						.getString(12));
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[8] + rs.getString(1) + encodedStrings[18]
							+ encodedStrings[13] + rs.getString(2) + encodedStrings[18]
							+ encodedStrings[10] + rs.getString(3) + encodedStrings[18]
							+ encodedStrings[16] + rs.getString(4) + encodedStrings[18]
							+ encodedStrings[17] + rs.getString(5) + encodedStrings[18]
							+ encodedStrings[4] + rs.getString(6) + encodedStrings[18]
							+ encodedStrings[12] + rs.getString(7) + encodedStrings[18]
							+ encodedStrings[19] + rs.getString(8) + encodedStrings[18]
							+ encodedStrings[15] + rs.getString(12) + encodedStrings[18]
							+ encodedStrings[7] + rs.getString(13));
				}
			}
		} catch (SQLException e) {

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
		}

		// A failed metadata lookup is swallowed and leaves foundConstraint false, so the code goes
		// on to attempt the add.
		if (!foundConstraint) {
			StringBuffer sb = new StringBuffer();
			sb.append(encodedStrings[3]).append(tableName)
					.append(encodedStrings[6]);
			sb.append(constraintName);
			sb.append(encodedStrings[14]);
			sb.append("");
			// Both column lists are written in the given order, so columns[i] pairs with
			// refColumns[i].
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					sb.append("");
				}
				sb.append(columns[i]);
			}
			sb.append("");
			sb.append(encodedStrings[9]);
			sb.append(refTableName);
			sb.append("");
			for (int i = 0; i < refColumns.length; i++) {
				if (i > 0) {
					sb.append("");
				}
				sb.append(refColumns[i]);
			}
			sb.append("");
			// An SQLException here reaches the catch in alterTables.
			stmt.execute(sb.toString());
			logger.warn(encodedStrings[5] + constraintName);
		}

	}

	/**
	 * Upgrades existing tables column by column; each alterColumn call does nothing once its
	 * column matches, so repeating this on every start changes nothing when the schema is current.
	 */
	protected static void alterTables(Statement stmt, DatabaseMetaData dbmd)
			throws SQLException {
		try {
			// encodedStrings[104], [100], [38], [102] and the others are the data-type texts
			// handed to getAlterTableColumnStatement.
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME,
					ScheduledTaskPeer.CREATED_BY_COL, encodedStrings[104], null,
					null);
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME,
					ScheduledTaskPeer.LAST_EDITED_BY_COL, encodedStrings[104], null,
					null);
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME,
					TaskRunPeer.RUN_BY_COL, encodedStrings[98], null, null);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.MAX_LINUX_HOSTS_COL, encodedStrings[100],
					encodedStrings[97], encodedStrings[103]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.MAX_LINUX_CP_HOSTS_COL, encodedStrings[100],
					encodedStrings[97], encodedStrings[103]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.MAX_WINDOWS_HOSTS_COL, encodedStrings[100],
					encodedStrings[97], encodedStrings[103]);
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME,
					TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, encodedStrings[38], null, null);
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME,
					TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, encodedStrings[38], null, null);
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME,
					ScheduledTaskPeer.TASK_TYPE_COL, encodedStrings[104],
					null, null);
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME,
					ScheduledTaskPeer.RECURRENCE_TYPE_COL, encodedStrings[100],
					null, null);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
					HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL,
					encodedStrings[106], null, null);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
					HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL,
					encodedStrings[100], null, null);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
					HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, encodedStrings[38],
					null, null);
			alterColumn(stmt, dbmd, BaseDevicePeer.TABLE_NAME,
					BaseDevicePeer.DEVICE_MOUNT_POINT_COL, encodedStrings[96],
					null, null);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.FLAGS_COL, encodedStrings[100], encodedStrings[97],
					"");
			alterColumn(stmt, dbmd, MYSQLIncrementalPeer.TABLE_NAME,
					MYSQLIncrementalPeer.FLAGS_COL, encodedStrings[100],
					encodedStrings[97],
					"");
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME,
					MYSQLInstancePeer.INNO_DATA_DIR_COL, encodedStrings[102], null,
					null);
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME,
					MYSQLInstancePeer.INNO_LOG_DIR_COL, encodedStrings[102], null,
					null);
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME,
					MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL,
					encodedStrings[102], null, null);

			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME,
					MYSQLInstancePeer.FLAGS_COL, encodedStrings[100],
					encodedStrings[97],
					"");

			// Cluster node columns of storage pools and disks
			alterColumn(
					stmt,
					dbmd,
					StoragePoolPeer.TABLE_NAME,
					StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL,
					encodedStrings[38], null, null);
			alterColumn(
					stmt,
					dbmd,
					StoragePoolPeer.TABLE_NAME,
					StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL,
					encodedStrings[38], null, null);
			// Runs after both cluster-node columns of the table have been ensured, since the key
			// refers to them.
			addForeignKeyConstraint(stmt, dbmd, encodedStrings[99],
					StoragePoolPeer.TABLE_NAME,
					new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL,
							StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL },
					ClusterNodePeer.TABLE_NAME, new String[] {
							ClusterNodePeer.SERVER_ID_MOST_COL,
							ClusterNodePeer.SERVER_ID_LEAST_COL });

			alterColumn(
					stmt,
					dbmd,
					StorageDiskPeer.TABLE_NAME,
					StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL,
					encodedStrings[38], null, null);
			alterColumn(
					stmt,
					dbmd,
					StorageDiskPeer.TABLE_NAME,
					StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL,
					encodedStrings[38], null, null);
			// Added after the storage disk's cluster-node columns, for the same reason.
			addForeignKeyConstraint(stmt, dbmd, encodedStrings[105],
					StorageDiskPeer.TABLE_NAME, new String[] {
							StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL,
							StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL },
					ClusterNodePeer.TABLE_NAME, new String[] {
							ClusterNodePeer.SERVER_ID_MOST_COL,
							ClusterNodePeer.SERVER_ID_LEAST_COL });
			alterColumn(stmt, dbmd, ClusterNodePeer.TABLE_NAME,
					ClusterNodePeer.FLAGS_COL, encodedStrings[100], encodedStrings[97],
					"");

			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, encodedStrings[100], encodedStrings[97],
					encodedStrings[103]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME,
					VolumePeer.MAX_ARCHIVING_ADDONS_COL, encodedStrings[100], encodedStrings[97],
					encodedStrings[103]);

			// Columns with a def and constraints get those clauses only when they are added;
			// existing columns are compared by size alone.
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
					HostPeer.REMOTE_PORT_COL, encodedStrings[100], encodedStrings[97], encodedStrings[95]);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
					HostPeer.TIMEOUT_COL, encodedStrings[100], encodedStrings[97], encodedStrings[107]);

		} catch (SQLException sqle) {
			/*
			 * A failure is logged; the remaining upgrade steps below still run.
			 */
			logger.fatal(encodedStrings[101], sqle);
		}
		// These two steps run even when the try block above failed, although the calls after the
		// failing one inside the try were skipped.
		convertStorageDiskToUseID(stmt, dbmd);
		// Unlike the calls above, an SQLException from these two steps goes on to initTables,
		// which then rolls back.
		addHostDescription(stmt, dbmd);
	}

	/**
	 * Ensures the host description column exists, sets missing descriptions
	 * to the host name and adds a unique constraint on the description.
	 */
	protected static void addHostDescription(Statement stmt, DatabaseMetaData dbmd)
			throws SQLException {
		// First pass adds the description column, if missing, with no default or constraint.
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
				HostPeer.DESCRIPTION_COL, encodedStrings[104], null, null);
		if (logger.isDebugEnabled()) {
			logger.debug(encodedStrings[124]);
		}

		try {
			// Missing descriptions are filled with the host name; a failure is logged and the
			// method goes on.
			HostPeer.doSetNullDescriptionToHostName(stmt.getConnection());
		} catch (OMException e) {
			logger.error(encodedStrings[123], e);
		}
		// By now the column exists, so the default text encodedStrings[126] is used only if the
		// column is still missing; an existing column is altered only when its size differs.
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME,
				HostPeer.DESCRIPTION_COL, encodedStrings[104], encodedStrings[126],
				null);
		if (logger.isDebugEnabled()) {
			logger.debug(encodedStrings[125]);
		}
		// The constraint is named after the description column and covers only that column.
		addUniqueConstraint(stmt, dbmd, HostPeer.DESCRIPTION_COL,
				HostPeer.TABLE_NAME,
				new String[] { HostPeer.DESCRIPTION_COL });
	}

	/**
	 * Moves storage disks to two-long UUID keys and copies those keys into data-file and set rows
	 * matched by disk path, as a one-time conversion inside the caller's transaction.
	 */
	protected static void convertStorageDiskToUseID(final Statement stmt, final DatabaseMetaData dbmd)
			throws SQLException {
		ResultSet rs = null;
		Statement stmt2 = null;
		// Auto-commit is forced off for the conversion and restored in the finally; by JDBC rules,
		// restoring it to true commits the pending work.
		boolean oldAutoCommit = stmt.getConnection().getAutoCommit();
		boolean hasBeenUpdated = false;
		stmt.getConnection().setAutoCommit(false);
		try {
			try {
				rs = dbmd.getColumns(
						null,
						encodedStrings[11],
						StorageDiskPeer.TABLE_NAME.toUpperCase(),
						StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());
				// True when the storage disk has no STORAGE_DISK_ID_MOST_COL column; after the
				// conversion adds that column, later starts take the else branch.
				hasBeenUpdated = !rs.next();

			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
					}
				}
			}

			if (hasBeenUpdated) {
				logger.warn(encodedStrings[39]);

				// Two statements on the data-file and set tables run before any ID columns exist.
				stmt.execute(encodedStrings[3] + OMDataFilePeer.TABLE_NAME
						+ encodedStrings[41] + encodedStrings[54]);
				stmt.execute(encodedStrings[3] + SetPeer.TABLE_NAME
						+ encodedStrings[41] + encodedStrings[36]);
				// The storage disk gets its two ID columns before they are filled.
				stmt.execute(encodedStrings[3] + StorageDiskPeer.TABLE_NAME
						+ encodedStrings[51]
						+ StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + encodedStrings[43]);
				stmt.execute(encodedStrings[3] + StorageDiskPeer.TABLE_NAME
						+ encodedStrings[51]
						+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + encodedStrings[43]);

				String sql = null;
				// generate a UUID for each storage disk and store it as two
				// long columns
				try {
					// Reading goes through a second Statement because executing another statement
					// on stmt would close its open result set.
					stmt2 = stmt.getConnection().createStatement();
					rs = stmt2.executeQuery(encodedStrings[40]
							+ StorageDiskPeer.PATH_COL + encodedStrings[46]
							+ StorageDiskPeer.TABLE_NAME);

					UUIDGenerator sdGen = new UUIDGenerator();
					while (rs.next()) {
						// Each disk gets a new UUID whose 128 bits are stored as two signed longs;
						// the update finds the row by its path.
						UUID sdUUID = sdGen.generate();
						sql = encodedStrings[59]
								+ StorageDiskPeer.TABLE_NAME
								+ encodedStrings[49]
								+ StorageDiskPeer.STORAGE_DISK_ID_MOST_COL
								+ encodedStrings[60]
								+ sdUUID.getMostSignificantBits()
								+ encodedStrings[58]
								+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
								+ encodedStrings[60]
								+ sdUUID.getLeastSignificantBits()
								+ encodedStrings[48] + rs.getString(1)
								+ "";
						stmt.execute(sql);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
						}
					}
					if (stmt2 != null) {
						try {
							stmt2.close();
						} catch (SQLException e) {
						}
					}
				}
				// Once every disk has an ID, two more statements on the storage disk follow, the
				// second naming both ID columns.
				stmt.execute(encodedStrings[3]
						+ StorageDiskPeer.TABLE_NAME + encodedStrings[47]);
				stmt.execute(encodedStrings[3]
						+ StorageDiskPeer.TABLE_NAME + encodedStrings[56]
						+ StorageDiskPeer.STORAGE_DISK_ID_MOST_COL
						+ encodedStrings[58]
						+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + "");

				// Data files get the same pair of ID columns so each row can be linked to its disk
				// by ID.
				stmt.execute(encodedStrings[3] + OMDataFilePeer.TABLE_NAME
						+ encodedStrings[51]
						+ OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + encodedStrings[43]);
				stmt.execute(encodedStrings[3] + OMDataFilePeer.TABLE_NAME
						+ encodedStrings[51]
						+ OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + encodedStrings[43]);

				try {
					stmt2 = stmt.getConnection().createStatement();
					// Disks are read again with their new IDs: column 1 is the path, 2 the most
					// significant half and 3 the least.
					rs = stmt2
							.executeQuery(encodedStrings[40]
									+ StorageDiskPeer.PATH_COL
									+ encodedStrings[58]
									+ StorageDiskPeer.STORAGE_DISK_ID_MOST_COL
									+ encodedStrings[58]
									+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
									+ encodedStrings[46]
									+ StorageDiskPeer.TABLE_NAME);

					while (rs.next()) {
						// Every data-file row whose path matches a disk gets that disk's two ID
						// values.
						sql = encodedStrings[42]
								+ OMDataFilePeer.TABLE_NAME
								+ encodedStrings[49]
								+ OMDataFilePeer.STORAGE_DISK_ID_MOST_COL
								+ encodedStrings[60]
								+ rs.getLong(2)
								+ encodedStrings[58]
								+ OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL
								+ encodedStrings[60]
								+ rs.getLong(3)
								+ encodedStrings[48]
								+ rs.getString(1)
								+ "";
						stmt.execute(sql);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
						}
					}
					if (stmt2 != null) {
						try {
							stmt2.close();
						} catch (SQLException e) {
						}
					}
				}

				// With the IDs copied, further statements change the data-file table.
				stmt.execute(encodedStrings[3] + OMDataFilePeer.TABLE_NAME
						+ encodedStrings[45] + encodedStrings[44]
						+ encodedStrings[53]);

				stmt.execute(encodedStrings[3] + OMDataFilePeer.TABLE_NAME
						+ encodedStrings[61] + encodedStrings[37]);
				stmt.execute(encodedStrings[42]
						+ OMDataFilePeer.TABLE_NAME + encodedStrings[49]
						+ encodedStrings[50]);

				// Sets get the same two ID columns, filled the same way below.
				stmt.execute(encodedStrings[3] + SetPeer.TABLE_NAME
						+ encodedStrings[51] + SetPeer.STORAGE_DISK_ID_MOST_COL
						+ encodedStrings[38]);
				stmt.execute(encodedStrings[3] + SetPeer.TABLE_NAME
						+ encodedStrings[51] + SetPeer.STORAGE_DISK_ID_LEAST_COL
						+ encodedStrings[38]);

				try {
					stmt2 = stmt.getConnection().createStatement();
					rs = stmt2
							.executeQuery(encodedStrings[40]
									+ StorageDiskPeer.PATH_COL
									+ encodedStrings[58]
									+ StorageDiskPeer.STORAGE_DISK_ID_MOST_COL
									+ encodedStrings[58]
									+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
									+ encodedStrings[46]
									+ StorageDiskPeer.TABLE_NAME);

					while (rs.next()) {
						// Set rows are matched to disks by path, exactly as the data-file rows
						// were.
						sql = encodedStrings[42]
								+ SetPeer.TABLE_NAME + encodedStrings[49]
								+ SetPeer.STORAGE_DISK_ID_MOST_COL + encodedStrings[60]
								+ rs.getLong(2) + encodedStrings[58]
								+ SetPeer.STORAGE_DISK_ID_LEAST_COL + encodedStrings[60]
								+ rs.getLong(3) + encodedStrings[48] + rs.getString(1)
								+ "";
						stmt.execute(sql);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
						}
					}
					if (stmt2 != null) {
						try {
							stmt2.close();
						} catch (SQLException e) {
						}
					}
				}

				// Closing statements for the set table mirror those run for the data-file table.
				stmt.execute(encodedStrings[3] + SetPeer.TABLE_NAME
						+ encodedStrings[45] + encodedStrings[52]
						+ encodedStrings[53]);

				stmt.execute(encodedStrings[3] + SetPeer.TABLE_NAME
						+ encodedStrings[55] + encodedStrings[37]);
				stmt.execute(encodedStrings[42] + SetPeer.TABLE_NAME
						+ encodedStrings[49] + encodedStrings[50]);

			} else {
				// Nothing to convert; only a debug note is written.
				if (logger.isDebugEnabled()) {
					logger.debug(encodedStrings[57]);
				}
			}

		} finally {
			// Runs even when the conversion threw, so the connection gets its previous auto-commit
			// mode back.
			stmt.getConnection().setAutoCommit(oldAutoCommit);
		}

	}

	/**
	 * Recomputes disk usage for every host from its sets, then for every volume from its hosts;
	 * errors are logged, never thrown.
	 */
	public static void syncDiskUsage() {

		logger.info(encodedStrings[146]);
		try {
			try {
				// Hosts are fetched in name order with no upper limit and are synchronized before
				// the volumes, whose totals come from hosts.
				for (Host h : (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0,
						Integer.MAX_VALUE)) {
					HostPeer.doSyncDiskUsageWithSets(h);
					if (logger.isDebugEnabled()) {
						try {
							// Loading usage is extra work done only for the debug message; any
							// failure there is logged and the loop continues.
							HostPeer.doLoadUsageAndQuota(h);
							logger.debug(encodedStrings[138]
									+ h.getHostName()
									+ encodedStrings[143]
									+ h.getDiskUsage()
									+ encodedStrings[139]);
						} catch (Exception e) {
							logger.debug(encodedStrings[142]);
						}
					}
				}
				logger.info(encodedStrings[141]);

			} catch (OMNotFoundException onfe) {
				// No hosts at all is not an error; the volume pass still runs.
				logger.info(encodedStrings[137]);
			}

			try {
				// Volumes are processed only after the host pass ended or found no hosts.
				for (Volume v : (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0,
						Integer.MAX_VALUE)) {
					VolumePeer.doSyncDiskUsageWithHosts(v);
					if (logger.isDebugEnabled()) {
						try {
							VolumePeer.doLoadUsageAndQuota(v);
							logger.debug(encodedStrings[136]
									+ v.getVolumeName()
									+ encodedStrings[143]
									+ v.getDiskUsage()
									+ encodedStrings[139]);
						} catch (Exception e) {
							logger.debug(encodedStrings[140]);
						}
					}

				}
				logger.info(encodedStrings[145]);
			} catch (OMNotFoundException onfe) {
				logger.info(encodedStrings[135]);
			}
		} catch (OMException ome) {
			// Any other OMException ends the method; a failure in the host pass therefore skips
			// the volume pass.
			logger.error(encodedStrings[144], ome);
		}
	}

	/**
	 * Volumes are converted before hosts; an OMException from either step passes to start.
	 */
	protected static void convertLinuxControlPanelHostType()
			throws OMException {
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}

	/**
	 * Each step has its own try, so a failure in one does not prevent the others from running.
	 */
	private static void markAllNotDeleted() {
		try {
			HostPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(encodedStrings[22], e);
		}
		try {
			SetPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(encodedStrings[21], e);
		}
		try {
			IncrementalPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(encodedStrings[20], e);
		}
	}

	// First step of decoding a string constant: single characters are
	// flipped with 0xa, longer strings are left as they are.
	private static char[] xorToChars(String s) {
		char[] rtv = s.toCharArray();
		if (rtv.length == 1) {
			// A single character is XORed with 10 here and again at index 0 in xorToString with
			// 60, a net XOR of 60 ^ 10 = 54.
			rtv[0] = (char) (rtv[0] ^ 10);
		}
		return rtv;
	}

	// Second step of decoding: XOR every character with a five-value key.
	private static String xorToString(char[] s) {
		// Example: the character at index 7 is XORed with 34, because 7 % 5 = 2; XORing with the
		// same key again restores it. The input array is changed in place.
		int len = s.length;
		for (int i = 0; i < len; i++) {
			switch (i % 5) {
			case 0:
				s[i] = (char) (s[i] ^ 60);
				break;
			case 1:
				s[i] = (char) (s[i] ^ 14);
				break;
			case 2:
				s[i] = (char) (s[i] ^ 34);
				break;
			case 3:
				s[i] = (char) (s[i] ^ 61);
				break;
			default:
				s[i] = (char) (s[i] ^ 10);
			}
		}
		// Interned, so equal results share one String instance.
		return new String(s).intern();
	}

}
