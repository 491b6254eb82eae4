/*
 * Holds a backup-server user account: an identifier, a name, an email address, a password and an
 * int of permission and state bits. Each bit is exposed through a boolean getter and setter pair.
 * Every public setter records the change through setModified(true) from BaseObject, but setUserID
 * does not. The public constructors chain to the protected one, which supplies a generated
 * identifier, the persistence peer and the default flags before the caller's values are stored.
 * refresh overwrites every field with the stored copy fetched by identifier through the peer
 * client factory.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseUser extends BaseObject
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant is a distinct power of two, so several combine in flags by OR; for example
	 * SUPER_USER | CAN_ADD_USER is 18.
	 */
	public static final int ENABLED = 1;
	public static final int SUPER_USER = 2;
	public static final int CAN_CHANGE_PASSWORD = 4;
	public static final int MUST_CHANGE_PASSWORD = 8;
	public static final int CAN_ADD_USER = 16;
	public static final int CAN_ADD_HOST = 32;
	public static final int HAS_LOGGED_IN = 64;
	public static final int TASK_HISTORY_REFRESH_ENABLED = 128;

	protected UUID userID;
	protected String username;
	protected String emailAddress;
	protected String password;
	protected int flags;

	/**
	 * Being transient, the peer is not serialized, which is why getPeer rebuilds it whenever it is
	 * found null.
	 */
	public transient UserPeer peer;
	
	/**
	 * A null userid is replaced by a freshly generated one. Flags are cleared and then only the
	 * task-history refresh bit is set, so a user built here starts with the
	 * TASK_HISTORY_REFRESH_ENABLED bit, 128, set.
	 */
	protected BaseUser(UUID userid)
	{
		if(userid == null) {
			userid = (new UUIDGenerator()).generate();
		}
		this.userID = userid;
		init();
		this.flags = 0;
		this.setTaskHistoryRefreshEnabled(true);
	}

	public BaseUser(String username, String emailAddress, String password, int flags)
	{
		// The flags argument replaces the whole value set by the protected constructor, so the
		// task-history refresh bit stays on only if the caller includes 128.
		this((UUID) null);
		this.username = username;
		this.emailAddress = emailAddress;
		this.password = password;
		this.flags = flags;
	}

	public BaseUser(String username, String emailAddress, String password,
			boolean enabled, boolean canChangePassword,
			boolean mustChangePassword, boolean isSuperUser,
			boolean canAddUser, boolean canAddAgent)
	{
		// Each boolean updates one bit on top of the protected constructor's value, so the
		// task-history refresh bit stays set and HAS_LOGGED_IN ends up cleared; canAddAgent drives
		// CAN_ADD_HOST.
		this((UUID) null);
		this.username = username;
		this.emailAddress = emailAddress;
		this.password = password;
		setEnabled(enabled);
		setCanChangePassword(canChangePassword);
		setMustChangePassword(mustChangePassword);
		setIsSuperUser(isSuperUser);
		setCanAddUser(canAddUser);
		setCanAddHost(canAddAgent);
		setHasLoggedIn(false);
	}
	
	public void refresh() throws OMException, OMNotFoundException
	{
		// The record is looked up by this object's current identifier; if the lookup throws
		// OMException or OMNotFoundException, no field below is touched.
		BaseUser user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(this.getUserID());

		// Copying through the setters marks this object modified even when every value equals the
		// stored one.
		this.setEmailAddress(user.getEmailAddress());
		// setFlags copies every bit in one step, including HAS_LOGGED_IN and the task-history
		// refresh bit.
		this.setFlags(user.getFlags());
		this.setPassword(user.getPassword());
		this.setUserID(user.getUserID());
		this.setUsername(user.getUsername());
	}


	protected Peer getPeer()
	{
		if (this.peer == null)
		{
			this.peer = new UserPeer();
		}
		return this.peer;
	}

	private void init()
	{
		peer = new UserPeer();
	}

	public UUID getUserID()
	{
		return userID;
	}

	protected void setUserID(UUID userID)
	{
		this.userID = userID;
	}

	public String getEmailAddress()
	{
		return this.emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
		setModified(true);
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
		setModified(true);
	}

	public String getUsername()
	{
		return this.username;
	}

	public void setUsername(String username)
	{
		this.username = username;
		setModified(true);
	}

	public String toString()
	{
		// Produces colon-separated fields: identifier, username, email, then seven booleans in the
		// order enabled, can change password, must change password, super user, can add user, can
		// add host, has logged in. The task-history bit is not included, and a null username or
		// email is appended as the text "null".
		StringBuffer tempUser = new StringBuffer(userID.toString());
		tempUser.append(":");
		tempUser.append(username);
		tempUser.append(":");
		tempUser.append(emailAddress);
		tempUser.append(":");
		tempUser.append(Boolean.toString(isEnabled()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(getCanChangePassword()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(getMustChangePassword()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(isSuperUser()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(getCanAddUser()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(getCanAddHost()));
		tempUser.append(":");
		tempUser.append(Boolean.toString(getHasLoggedIn()));
		return tempUser.toString();
	}
	
	//  Get Set Helpers
	
	public boolean isEnabled()
	{
		boolean bActive = false; 
		bActive = Util.getBits(this.flags, ENABLED);
		return (bActive);
	}
	
	public void setEnabled( boolean bActive )
	{
		// Every flag setter below follows this pattern: one named bit is passed to Util.setBits,
		// the result is stored back into flags, and the object is marked modified.
		flags = Util.setBits(flags, bActive, ENABLED);
		setModified(true);
	}
	
	public boolean getMustChangePassword()
	{
		boolean bActive = false; 
		bActive = Util.getBits(this.flags, MUST_CHANGE_PASSWORD);
		return (bActive);
	}
	
	public void setMustChangePassword( boolean bActive )
	{
		flags = Util.setBits( flags, bActive, MUST_CHANGE_PASSWORD );
		setModified(true);
	}
	
	public boolean getCanChangePassword()
	{
		boolean bActive = false;
		bActive = Util.getBits(this.flags, CAN_CHANGE_PASSWORD );
		return (bActive); 
	}
	public void setCanChangePassword( boolean bActive )
	{
		flags = Util.setBits( flags, bActive, CAN_CHANGE_PASSWORD );
		setModified(true);
	}
	
	public boolean getCanAddHost()
	{
		boolean canAddHost = false;
		canAddHost = Util.getBits(this.flags, CAN_ADD_HOST);
		return (canAddHost);
	}
	
	public void setCanAddHost( boolean hostActive )
	{
		flags = Util.setBits( flags, hostActive, CAN_ADD_HOST );
		setModified(true);
	}
	 
	public boolean getCanAddUser()
	{
		boolean canAddUser = false;
		canAddUser = Util.getBits(this.flags, CAN_ADD_USER);
		return (canAddUser);
	}
	
	public void setCanAddUser( boolean isCanAdd )
	{
		flags = Util.setBits( flags, isCanAdd, CAN_ADD_USER );
		setModified(true);
	}
	
	public boolean isSuperUser()
	{
		boolean isSuper = false;
		isSuper = Util.getBits(this.flags, SUPER_USER);
		return (isSuper);
	}
	
	public void setIsSuperUser( boolean isSuper )
	{
		flags = Util.setBits( flags, isSuper, SUPER_USER );
		setModified(true);
	}
	
	public void setHasLoggedIn( boolean hasLoggedIn )
	{
		flags = Util.setBits( flags, hasLoggedIn, HAS_LOGGED_IN );
		setModified(true);
	}
	
	public boolean getHasLoggedIn()
	{
		boolean hasLoggedIn = false;
		hasLoggedIn = Util.getBits(this.flags, HAS_LOGGED_IN );
		return (hasLoggedIn); 
	}
	
	public void setTaskHistoryRefreshEnabled( boolean refreshEnabled )
	{
		flags = Util.setBits( flags, refreshEnabled, TASK_HISTORY_REFRESH_ENABLED );
		setModified(true);
	}
	
	public boolean getTaskHistoryRefreshEnabled()
	{
		boolean refreshEnabled = false;
		refreshEnabled = Util.getBits(this.flags, TASK_HISTORY_REFRESH_ENABLED );
		return (refreshEnabled); 
	}

	
	public int getFlags() {
		return flags;
	}

	/**
	 * Replaces all bits at once, bypassing the per-flag setters; for example 5 is ENABLED |
	 * CAN_CHANGE_PASSWORD, with SUPER_USER and the remaining named bits absent.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}
