/*
 * Represents a control-panel user whose identity and rights come from the control server and its
 * host rather than from local storage. authorize sends the password to the control server and
 * copies the returned auth flag, uid, gid and directory list into this object. canUseDevice later
 * reads that directory list. Validity, restore rights and refresh all go through the host, and
 * save does nothing, so the state lives only in memory.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class CPUser extends User{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(CPUser.class.getName());
	
	/**
	 * Owning host; validity checks, refresh and restore permission all depend on it.
	 */
	private Host host;

	private long uid;
	private long gid;
	/**
	 * Stays null until authorize or setUserDirs fills it; canUseDevice reads it for partition
	 * devices.
	 */
	private CPUserDir userDirs[] = null;

	private static final String[] STRINGS = {
		decode(""),
		decode("")
	};

	// Decodes an obfuscated string constant.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 24;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 65;
				break;
			case 3:
				mask = 47;
				break;
			default:
				mask = 78;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public CPUser(Host host, String name) {
		super(name, null, null, 193);
		this.host = host;
	}
	@Override
	public boolean authorize(String password) throws ServerException {
	    // The control server checks the password and returns its own CPUser; only that copy's
	    // fields are copied here, so callers keep using this same instance.
	    CPUser remoteUser = ControlServerClientFactory.getControlServerClient().authorizeCPUser(this, password);
	    setAuthOK(remoteUser.authOK);
	    setUid(remoteUser.getUid());
	    setGid(remoteUser.getGid());
	    setUserDirs(remoteUser.getUserDirs());
	    // The password is kept even when authOK came back false.
	    this.password = password;
		return authOK;
	}
	@Override
	public boolean isValidUser() {
	// Starts from the base check and can only turn it false: a disabled control-panel module or a
	// KeyException from the host both mark the user invalid and set invalidUserMessage.
	boolean valid =      super.isValidUser();
    try {
	        if(!host.getAdjustedValueForControlPanelModuleEnabled()){
	            valid = false;
	            invalidUserMessage = host.getHostName() + STRINGS[1];
	        }
	    } catch (KeyException e) {
	        valid = false;
	        invalidUserMessage = STRINGS[0];
	    }
	    return valid;
	}


	@Override
	public void refresh() throws OMException, OMNotFoundException {
		// Only the host is reloaded; uid, gid and directories keep the values set by the last
		// authorize.
		host.refresh();
	}
	
	@Override
	public synchronized void save() throws OMException {
	    //Nothing is saved
	}
	
	public Host getHost(){
		return host;
	}
	@Override
	public UserHostPermissions getPermissionsOnHost(
			UUID hostID) {
		return null;
	}
	@Override
	public UserUserPermissions getPermissionsOnUser(
			UUID hostID) {
		return null;
	}
	@Override
	public UserVolumePermissions getPermissionsOnVolume(
			Volume volume) {
		return null;
	}
	
	@Override
	public boolean isCPUser() {
		return true;
	}
	
	@Override
	public boolean canRestoreHostFiles(UUID hostID) {
		// Restores are limited to the user's own host, decided by comparing host IDs.
		return host.getHostID().equals(hostID);
	}
	
	@Override
	public void updateTaskHistoryRefreshEnabledField(boolean refresh)
			throws OMException {
		setTaskHistoryRefreshEnabled(refresh);
	}
	
    public long getGid()
    {
        return gid;
    }

    public void setGid(long gid)
    {
        this.gid = gid;
    }

    public long getUid()
    {
        return uid;
    }

    public void setUid(long uid)
    {
        this.uid = uid;
    }
    public void setHost(Host host) {
        this.host = host;
    }
    
    public CPUserDir[] getUserDirs() {
        return userDirs;
    }
    public void setUserDirs(CPUserDir[] userDirs) {
        this.userDirs = userDirs;
    }
    public boolean canUseDevice(BaseDevice device) {
        // Non-partition devices are refused before the directory list is read.
        if(!device.isPartition()) {
            return false;
        }
        // Linear scan: the first directory whose device string equals the device path grants
        // access.
        for(int i=0;i<userDirs.length;i++) {
            if(userDirs[i].getDevice().equals(device.getDevicePath())) {
                return true;
            }
        }
        return false;
    }
}
