/*
 * Records which operations one user may perform on one host as a bit mask of permission constants.
 * Boolean getters and setters read or write single bits, and a full-control pair works on several
 * at once. Setters mark the object modified through BaseObject, and the peer created at
 * construction is returned by getPeer. toString joins labels from a table built by decode at class
 * load with the user, the host and the mask in binary.
 */
package com.dalralin.backup.server.om;

public class BaseUserHostPermissions extends BaseObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Masks combine by OR; for example BACKUP | RESTORE is 0x0A.
	 */
	public static final int NO_PERMISSIONS = 0x00; 
	public static final int RESTORE = 0x02; 
	public static final int ADMIN = 0x04;  
	public static final int BACKUP = 0x08;
	public static final int CAN_CHANGE_QUOTA = 0x10;
	
	protected User user;
	protected Host host;
	protected int permissions;
	
	public UserHostPermissionsPeer peer;
	
	/**
	 * The mask starts at NO_PERMISSIONS and is then given ADMIN, so an object built by this
	 * constructor starts with a mask of 0x04.
	 */
	public BaseUserHostPermissions(User user, Host host)
	{
		init();
		this.user = user;
		this.host = host;
		this.permissions = NO_PERMISSIONS;
		this.setAdmin(true);
	}
	
	public BaseUserHostPermissions(User user, Host host, int permissions)
	{
		this(user,host);
		// Overwrites the ADMIN default from the chained constructor, so passing NO_PERMISSIONS
		// yields a mask of 0.
		this.permissions = permissions;
	}
	
	private void init()
	{
		peer = new UserHostPermissionsPeer();
	}
	
	protected Peer getPeer()
	{
		return peer;
	}

	public String toString()
	{
		// Label index 1 leads and index 0 precedes the host. Both user and host are dereferenced,
		// so neither may be null here; the mask prints in binary, so 0x0C appears as "1100".
		StringBuffer tempUser = new StringBuffer(toStringLabels[1]);
		tempUser.append(user.toString());
		tempUser.append("");
		tempUser.append("");
		tempUser.append(toStringLabels[0]);
		tempUser.append(host.toString());
		tempUser.append("");
		tempUser.append("");
		tempUser.append("");
		tempUser.append(Integer.toBinaryString(permissions));
		tempUser.append("");
		return tempUser.toString();
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
		setModified(true);
	}

	public Host getHost()
	{
		return host;
	}

	public void setHost(Host host)
	{
		this.host = host;
		setModified(true);
	}

	public int getPermissions()
	{
		return permissions;
	}

	public void setPermissions(int permissions)
	{
		this.permissions = permissions;
		setModified(true);
	}	
	
	public boolean getFullControl()
	{
		// True only when both the ADMIN and CAN_CHANGE_QUOTA bits are set; RESTORE and BACKUP are
		// not consulted.
		return (getAdmin() && getCanChangeQuota());
	}
	
	public boolean getRestore()
	{
		return Util.getBits(permissions, RESTORE);
	}

	public boolean getAdmin()
	{
		return Util.getBits(permissions, ADMIN);
	}

	public boolean getBackup()
	{
		return Util.getBits(permissions, BACKUP);
	}

	public boolean getCanChangeQuota()
	{
		return Util.getBits(permissions, CAN_CHANGE_QUOTA);
	}
	
	/**
	 * Applies the same value to ADMIN, RESTORE, BACKUP and CAN_CHANGE_QUOTA, each setter also
	 * marking the object modified.
	 */
	public void setFullControl(boolean fullControl){
		setAdmin(fullControl);
		setRestore(fullControl);
		setBackup(fullControl);
		setCanChangeQuota(fullControl);
		setModified(true);
	}

	public void setRestore(boolean isRestore)
	{
		this.permissions = Util.setBits(permissions, isRestore, RESTORE);
		setModified(true);
	}

	public void setAdmin(boolean isAdmin)
	{
		this.permissions = Util.setBits(permissions, isAdmin, ADMIN);
		setModified(true);
	}

	public void setBackup(boolean isBackup)
	{
		this.permissions = Util.setBits(permissions, isBackup, BACKUP);
		setModified(true);
	}

	public void setCanChangeQuota(boolean isCanChangeQuota)
	{
		this.permissions = Util.setBits(permissions, isCanChangeQuota, CAN_CHANGE_QUOTA);
		setModified(true);
	}

	private static final String[] toStringLabels;
	
	static
	{
		// Filled once during class initialization, so the labels exist before any toString call.
		String [] labels = new String[2];
		labels[0] = decode("");
		labels[1] = decode("");
		toStringLabels = labels;
	}

	// Reverses the XOR masking applied to the embedded strings
	private static String decode(String encoded)
	{
		// Works on a copy of the characters. The key for each character depends only on its index
		// modulo 5, so indexes 0, 5 and 10 share a key, and XOR with the same key undoes itself.
		// The result is interned, so equal labels share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 26;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
