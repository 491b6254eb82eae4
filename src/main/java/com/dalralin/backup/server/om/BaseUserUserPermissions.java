/*
 * Links one user to a second user held in the admin field, with setters that mark the object
 * modified and a peer created at construction for getPeer. toString joins two labels, decoded once
 * at class load, with the text of the user and of the admin.
 */
package com.dalralin.backup.server.om;

public class BaseUserUserPermissions extends BaseObject
{
	private static final long serialVersionUID = 1L;
	
	protected User user;
	protected User admin;	
	
	public UserUserPermissionsPeer peer;
	
	public BaseUserUserPermissions(User user, User admin)
	{
		init();
		this.user = user;
		this.admin = admin;
	}
	
	private void init()
	{
		peer = new UserUserPermissionsPeer();
	}
	
	protected Peer getPeer()
	{
		return peer;
	}

	public String toString()
	{
		// Label index 1 leads and index 0 precedes the admin. Both user and admin are
		// dereferenced, so neither may be null when this runs.
		StringBuffer tempUser = new StringBuffer(toStringLabels[1]);
		tempUser.append(user.toString());
		tempUser.append("");
		tempUser.append("");
		tempUser.append(toStringLabels[0]);
		tempUser.append(admin.toString());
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

	public User getAdmin()
	{
		return admin;
	}

	public void setAdmin(User admin)
	{
		this.admin = admin;
		setModified(true);
	}

	private static final String[] toStringLabels;
	
	static
	{
		String [] labels = new String[2];
		labels[0] = decode("");
		labels[1] = decode("");
		toStringLabels = labels;
	}

	// Reverses the XOR masking applied to the embedded strings
	private static String decode(String encoded)
	{
		// Each character is XORed with one of the five keys below, picked by its index modulo 5,
		// so index 7 uses the case 2 key. These keys belong to this class, so any string passed
		// here must use the same cycle; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 24;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 40;
					break;
				default:
					key = 106;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
