/*
 * Links one user to one volume, with setters that mark the object modified and a peer created at
 * construction for getPeer. toString joins two labels, decoded once at class load, with the text
 * of the user and of the volume.
 */
package com.dalralin.backup.server.om;

public class BaseUserVolumePermissions extends BaseObject
{
	private static final long serialVersionUID = 1L;
	protected User user;
	protected Volume volume;	
	
	public UserVolumePermissionsPeer peer;
	
	public BaseUserVolumePermissions(User user, Volume volume)
	{
		init();
		this.user = user;
		this.volume = volume;
	}
	
	private void init()
	{
		peer = new UserVolumePermissionsPeer();
	}
	
	protected Peer getPeer()
	{
		return peer;
	}

	public String toString()
	{
		// Unlike the other two permission classes, label index 0 leads here and index 1 precedes
		// the volume. Both user and volume are dereferenced, so neither may be null.
		StringBuffer tempUser = new StringBuffer(toStringLabels[0]);
		tempUser.append(user.toString());
		tempUser.append("");
		tempUser.append("");
		tempUser.append(toStringLabels[1]);
		tempUser.append(volume.toString());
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

	public Volume getVolume()
	{
		return volume;
	}

	public void setVolume(Volume volume)
	{
		this.volume = volume;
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
		// Each character is XORed with a key chosen by its index modulo 5, so indexes 2 and 7
		// share one key. XOR with the same key restores the input, and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 43;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
