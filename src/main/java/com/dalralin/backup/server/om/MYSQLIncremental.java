/*
 * Ties a MySQL instance to an Incremental, builds the file name for that pair, and keeps a status
 * value only in memory.
 */
package com.dalralin.backup.server.om;

public class MYSQLIncremental extends BaseMYSQLIncremental {
	private static final long serialVersionUID = 1L;

	public static final String DOT_CHAR = "";
	public static final String FILE_SUB_EXT;

	/**
	 * Equals the default of status, so a new or deserialized object reads as this value.
	 */
	public static final long STATUS_COMPLEATE = 0;

	/**
	 * Transient, so the value is not serialized and reads back as 0.
	 */
	private transient long status = 0;

	// decodes the stored extension by xor-ing each char with a rotating five-value mask
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 104;
					break;
				case 3:
					mask = 78;
					break;
				default:
					mask = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		FILE_SUB_EXT = new String(chars).intern();
	}

	protected MYSQLIncremental(){
	}
	
	public MYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental) {
		super(mysqlInstance, incremental);
	}


	
	/**
	 * Extends the Incremental file name with the MySQL instance ID and FILE_SUB_EXT, putting
	 * DOT_CHAR before each part: storage device name, DOT_CHAR, incremental ID, DOT_CHAR, instance
	 * ID, DOT_CHAR, FILE_SUB_EXT.
	 */
	public String getFileName(){
		StringBuffer fileNameBuff = new StringBuffer(getIncremental().getStorageDevName());
		fileNameBuff.append(DOT_CHAR)
			.append(getIncremental().incrementalID)
			.append(DOT_CHAR)
			.append(getMysqlInstance().getMysqlInstanceID().toString())
			.append(DOT_CHAR)
			.append(FILE_SUB_EXT);
		return fileNameBuff.toString();
	}
	
	public long getStatus(){
		return status;
	}
	
	public void setStatus(long status){
		this.status = status;
	}
}
