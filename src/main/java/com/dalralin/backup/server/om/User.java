/*
 * Models a logged-in user and answers permission questions about that user's access to volumes,
 * hosts and other users. authorize sets the shared authOK flag. isAuthorized combines that flag
 * with the enabled state, login state, required-settings state and licence state. Most checks
 * follow one order: a disabled user is refused, a superuser is allowed, and anyone else needs a
 * permission record fetched through the peer client factory. A lookup that fails or finds nothing
 * yields null, which the checks treat as no permission. Log lines and the invalid-user message
 * come from the MESSAGES table, looked up by fixed index.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyLicenseInfo;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.AuthSession;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class User extends BaseUser implements AuthSession, Option {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(User.class.getName());

	public static final int USER_NAME_MAX_LENGTH = 50;
	public static final int USER_NAME_MIN_LENGTH = 2;
	public static final int EMAIL_ADDRESS_MAX_LENGTH = 255;
	public static final int EMAIL_ADDRESS_MIN_LENGTH = 3;
	public static final int PASSWORD_MAX_LENGTH = 50;
	public static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * Transient, so a deserialized user has null here until getSessionParams recreates it.
	 */
	private transient Parameters sessionParams;

	/**
	 * Reset to false by init and otherwise changed only by authorize and setAuthOK.
	 */
	protected boolean authOK;
	protected transient String invalidUserMessage;

	/**
	 * Text for log lines and the invalid-user message, built once at class load and read by index;
	 * every index used in this class must stay below the array's length.
	 */
	private static final String[] MESSAGES;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		MESSAGES = new String[encoded.length];
		for (int x = 0; x < encoded.length; x++) {
			MESSAGES[x] = decode(encoded[x]);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int x = 0; x < chars.length; x++) {
			int key;
			switch (x % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 19;
					break;
			}
			chars[x] = (char) (chars[x] ^ key);
		}
		// Interning lets equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	protected User(UUID userID) {
		super(userID);
		init();
	}

	public User(String username, String password, String emailAddress, int userType) {
		super(username, password, emailAddress, userType);
		init();
	}

	public User(String username, String password, String emailAddress, boolean canChangePassword, boolean mustChangePassword, boolean isSuperUser, boolean canAddUser, boolean canAddHost, boolean isEnabled) {
		super(username, password, emailAddress, canChangePassword, mustChangePassword, isSuperUser, canAddUser, canAddHost, isEnabled);
		init();
	}

	/**
	 * Every constructor ends here, so a new user starts unauthorized with its own empty parameter
	 * set.
	 */
	private void init() {
		authOK = false;
		sessionParams = new Parameters();
	}

	@Override
	public boolean authorize(String password) throws ServerException {
		if (isEnabled() == false) {
			return false;
		}
		byte[] expected = this.password.getBytes(StandardCharsets.UTF_8);
		if (password != null && MessageDigest.isEqual(expected, password.getBytes(StandardCharsets.UTF_8))) {
			authOK = true;
		} else {
			authOK = false;
		}
		return authOK;
	}

	@Override
	public boolean isAuthorized() {
		// The last two conditions can only block superusers, because both methods return false for
		// anyone else. isValidUser also rewrites invalidUserMessage as a side effect.
		return authOK && isValidUser() && getHasLoggedIn() && !mustSetRequiredProperties() && !mustActivateLicense();
	}

	@Override
	public synchronized Parameters getSessionParams() {
		if (sessionParams == null) {
			sessionParams = new Parameters();
		}
		return sessionParams;
	}

	@Override
	public void setSessionParams(Parameters sessionParams) {
		this.sessionParams = sessionParams;
	}

	@Override
	public boolean getCanAddHost() {
		if (isEnabled() == false) {
			return false;
		}

		if (isSuperUser()) {
			return true;
		}

		return super.getCanAddHost();
	}

	@Override
	public boolean getCanAddUser() {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return super.getCanAddUser();
	}

	@Override
	public boolean getCanChangePassword() {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		return super.getCanChangePassword();
	}

	/**
	 * Returns true without saving when access already exists, which includes every enabled
	 * superuser. A failed save gives false.
	 */
	public boolean addPermissionsOnVolume(Volume volume) {
		boolean success = false;
		if (volume == null) {
			return false;
		}

		if (canUseVolume(volume)) {
			return true;
		}

		UserVolumePermissions up = new UserVolumePermissions(this, volume);
		try {
			up.save();
			success = true;
		} catch (OMException e) {
			success = false;
		}

		return success;
	}

	/**
	 * Returns true when there is nothing to revoke. An enabled superuser passes canUseVolume, so a
	 * delete is still attempted for them. A delete error is logged at debug and gives false.
	 */
	public boolean removePermissionsOnVolume(Volume volume) {
		boolean success = false;
		if (volume == null) {
			return false;
		}

		if (!canUseVolume(volume)) {
			return true;
		}

		UserVolumePermissions up = new UserVolumePermissions(this, volume);
		try {
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(up);
			success = true;
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[12]);
			}
		}
		return success;
	}

	public boolean canUseVolume(Volume volume) {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}

		boolean success = false;

		if (getPermissionsOnVolume(volume) == null) {
			success = false;
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Returns null both when no record exists and when the lookup throws OMException, so callers
	 * cannot tell the two apart.
	 */
	public UserVolumePermissions getPermissionsOnVolume(Volume volume) {
		UserVolumePermissions permissions = null;

		try {
			permissions = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByUserVolume(this, volume);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[4]);
			}
		} catch (OMNotFoundException e) {
			permissions = null;
		}
		return permissions;
	}

	public UserUserPermissions getPermissionsOnUser(User user) {
		return getPermissionsOnUser(user.getUserID());
	}

	public UserUserPermissions getPermissionsOnUser(UUID userID) {
		UserUserPermissions permissions = null;
		try {
			// The key is the target user's ID first, then this user's ID.
			permissions = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(userID, getUserID());
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[2] + permissions.toString());
			}
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[1]);
			}
		} catch (OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[0]);
			}
			permissions = null;
		}

		return permissions;
	}

	public boolean canAdminUser(User user) {
		return canAdminUser(user.getUserID());
	}

	/**
	 * The self check comes before the superuser shortcut, so no one, not even a superuser, can
	 * administer themselves. A record does not help an admin who is not a superuser when the
	 * target is a superuser.
	 */
	public boolean canAdminUser(UUID userID) {
		if (isEnabled() == false) {
			return false;
		}

		// User cant manipulate themselves
		if (this.userID.equals(userID)) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[6]);
			}
			return false;
		}

		if (isSuperUser()) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(MESSAGES[5]);
		}
		boolean success = false;
		UserUserPermissions permissions = getPermissionsOnUser(userID);
		if (permissions == null) {
			success = false;
		} else {
			if (permissions.getUser().isSuperUser() && !permissions.getAdmin().isSuperUser()) {
				success = false;
			} else {
				success = true;
			}
		}

		return success;
	}

	public UserHostPermissions getPermissionsOnHost(Host host) {
		return getPermissionsOnHost(host.getHostID());
	}

	public UserHostPermissions getPermissionsOnHost(UUID hostID) {
		UserHostPermissions permissions = null;
		try {
			// The key order here is user first, then host, the reverse of the user-to-user lookup.
			permissions = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(getUserID(), hostID);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[4], e);
			}
		} catch (OMNotFoundException e) {
			// no permissions found
		}
		return permissions;
	}

	public boolean hasPermissionsOnHost(Host host, int bitmask) {
		return hasPermissionsOnHost(host.getHostID(), bitmask);
	}

	/**
	 * This method does not check isEnabled. A zero bitmask returns true for anyone before any
	 * lookup is made.
	 */
	public boolean hasPermissionsOnHost(UUID hostID, int bitmask) {

		if (bitmask == 0)
			return true;
		if (isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[11]);
			}
			return true;
		}
		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		if (permissions == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[8]);
			}
			return false;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[10] + Integer.toBinaryString(permissions.getPermissions()) + MESSAGES[9] + Integer.toBinaryString(bitmask) + MESSAGES[7]);
			}

			// Only stored records reach this point. The earlier debug line prints both values in
			// binary.
			return Util.getBits(permissions.getPermissions(), bitmask);
		}
	}

	public boolean hasAnyOfThesePermissionsOnHost(Host host, final int[] permissions) {
		return hasAnyOfThesePermissionsOnHost(host.getHostID(), permissions);
	}

	/**
	 * A null array allows everything. An empty array gives false for a non-superuser because the
	 * loop never runs. Each element goes through hasPermissionsOnHost, so {0, 4} returns true at
	 * the first element.
	 */
	public boolean hasAnyOfThesePermissionsOnHost(UUID hostID, final int[] permissions) {
		if (permissions == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[14]);
			}
			return true;
		}

		if (isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(MESSAGES[11]);
			}
			return true;
		}

		for (int x = 0; x < permissions.length; x++) {
			boolean has = hasPermissionsOnHost(hostID, permissions[x]);

			if (has) {
				return true;
			}
		}

		return false;
	}

	public boolean hasAnyPermissionsOnHost(Host host) {
		return hasAnyPermissionsOnHost(host.getHostID());
	}

	public boolean hasAnyPermissionsOnHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}

		if (isSuperUser()) {
			return true;
		}
		boolean success = false;
		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		// A missing record throws NullPointerException, which becomes false. A record whose
		// permissions value is 0 also gives false.
		try {
			if (permissions.hasPermissions()) {
				success = true;
			} else {
				success = false;
			}
		} catch (NullPointerException ex) {
			success = false;
		}

		return success;
	}

	public boolean canBrowseHost(Host host) {
		return canBrowseHost(host.getHostID());
	}

	public boolean canBrowseHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}

		if (isSuperUser()) {
			return true;
		}
		boolean success = false;
		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		try {

			// Any stored record is enough, even one whose permissions value is 0, which differs
			// from hasAnyPermissionsOnHost.
			success = permissions != null;
		} catch (NullPointerException ex) {
			success = false;
		}

		return success;
	}

	public boolean canAdminHost(Host host) {
		return canAdminHost(host.getHostID());
	}

	public boolean canAdminHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}

		UserHostPermissions permissions = getPermissionsOnHost(hostID);

		boolean success = false;
		try {
			// Admin alone is enough; otherwise both restore and backup are needed. For example,
			// restore true, backup false and admin false gives false.
			success = permissions.getAdmin() || (permissions.getRestore() && permissions.getBackup());
		} catch (NullPointerException ex) {
			success = false;
		}

		return success;
	}

	public boolean canRestoreHost(Host host) {
		return canRestoreHost(host.getHostID());
	}

	public boolean canRestoreHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}

		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		boolean success = false;

		try {
			success = permissions.getRestore() || permissions.getAdmin();
		} catch (NullPointerException ex) {
			success = false;
		}

		return success;
	}

	public boolean canRestoreHostFiles(Host host) {
		return canRestoreHostFiles(host.getHostID());
	}

	public boolean canRestoreHostFiles(UUID hostID) {
		// File restore uses the same rule as a host restore.
		return canRestoreHost(hostID);
	}

	public boolean canBackupHost(Host host) {
		return canBackupHost(host.getHostID());
	}

	public boolean canBackupHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		boolean success = false;
		try {

			success = permissions.getBackup() || permissions.getAdmin();
		} catch (NullPointerException ex) {
			success = false;
		}

		return success;
	}

	public boolean canChangeQuotaOnHost(Host host) {
		return canChangeQuotaOnHost(host.getHostID());
	}

	public boolean canChangeQuotaOnHost(UUID hostID) {
		if (isEnabled() == false) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		UserHostPermissions permissions = getPermissionsOnHost(hostID);
		boolean success = false;
		try {
			// The admin flag is not consulted here; only the quota flag or full control counts.
			success = permissions.getCanChangeQuota() || permissions.getFullControl();
		} catch (NullPointerException ex) {
			success = false;
		}
		return success;
	}

	@Override
	public boolean equals(Object obj) {
		boolean success = false;

		if (obj == null) {
			success = false;
		} else if (!(obj instanceof User)) {
			success = false;
		} else {
			User pobj = (User) obj;
			if (this.getUserID() == null) {
				if (pobj.getUserID() == null) {
					success = true;
				} else {
					success = false;
				}
			} else if (this.getUserID().equals(pobj.getUserID())) {
				success = true;
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug(MESSAGES[15] + obj + MESSAGES[9] + this + MESSAGES[7] + success);
		}
		return success;
	}

	@Override
	public int hashCode() {
		if (userID == null)
			return 0;
		return userID.hashCode();
	}

	@Override
	public String getValue() {
		return userID.toString();
	}

	@Override
	public String getLabel() {
		return username;
	}

	public boolean isCPUser() {
		return false;
	}

	/**
	 * Only the enabled flag is checked. The message is cleared first, so it reflects the latest
	 * call only.
	 */
	public boolean isValidUser() {
		boolean userOK = true;
		this.invalidUserMessage = null;
		if (!this.isEnabled()) {
			userOK = false;
			this.invalidUserMessage = MESSAGES[3];
		}
		return userOK;
	}

	public String getInvalidUserMessage() {
		return invalidUserMessage;
	}

	/**
	 * For a superuser, a failed call to the control server counts as "must set", which keeps
	 * isAuthorized false.
	 */
	public boolean mustSetRequiredProperties() {
		if (!isSuperUser())
			return false;
		try {
			return ControlServerClientFactory.getControlServerClient().requiredPropertiesMustBeSet();
		} catch (ServerException e) {
			return true;
		}
	}

	public boolean mustActivateLicense() {
		if (!isSuperUser()) {
			return false;
		}
		if (KeyLicenseInfo.getInstance().isLicenseActivated()) {
			return false;
		}
		return true;
	}

	public boolean isAuthOK() {
		return authOK;
	}

	public void setAuthOK(boolean authOK) {
		this.authOK = authOK;
	}

	/**
	 * The server-side user flag is written first, under bit value 128. The local field changes
	 * only if that call succeeds, and a missing user surfaces as OMException.
	 */
	public void updateTaskHistoryRefreshEnabledField(boolean b) throws OMException {
		try {
			PeerClientFactory.getPeerClientFactory().getUserPeerClient().doSetUserFlags(getUserID(), 128, b);
		} catch (OMNotFoundException e) {
			throw new OMException(MESSAGES[13]);
		}
		setTaskHistoryRefreshEnabled(b);
	}

	/**
	 * Fixed column order of nine values. Columns 5, 7 and 8 use the overridden getters, so an
	 * enabled superuser shows true even when the stored flag is false. A null email becomes "".
	 */
	public Object[] toArray() {
		Object[] u = new Object[9];
		u[0] = getUserID().toString();
		u[1] = getUsername();
		u[2] = getEmailAddress() != null ? getEmailAddress() : "";
		u[3] = new Boolean(isEnabled());
		u[4] = new Boolean(isSuperUser());
		u[5] = new Boolean(getCanChangePassword());
		u[6] = new Boolean(getMustChangePassword());
		u[7] = new Boolean(getCanAddUser());
		u[8] = new Boolean(getCanAddHost());
		return u;
	}

	@Override
	public boolean isValid() {
		return isValidUser();
	}

	@Override
	public String getInvalidMessage() {
		return getInvalidUserMessage();
	}

}
