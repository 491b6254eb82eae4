package com.dalralin.backup.server.om;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.uuid.UUID;

import org.junit.Test;

/**
 * The permission rules computed in User and UserHostPermissions; the stored permissions
 * are handed in instead of read from the database.
 */
public class UserPermissionsTest
{
	private static final UUID HOST = new UUID(7, 9);

	/** A user whose stored permissions are given by the test */
	private static class TestUser extends User
	{
		private static final long serialVersionUID = 1L;
		UserHostPermissions onHost;
		UserUserPermissions onUser;

		TestUser(boolean enabled, boolean superUser)
		{
			super((UUID) null);
			setEnabled(enabled);
			setIsSuperUser(superUser);
		}

		TestUser withHostPermissions(int permissions)
		{
			onHost = new UserHostPermissions(this, null, permissions);
			return this;
		}

		@Override
		public UserHostPermissions getPermissionsOnHost(UUID hostID)
		{
			return onHost;
		}

		@Override
		public UserUserPermissions getPermissionsOnUser(UUID userID)
		{
			return onUser;
		}
	}

	@Test
	public void loginComparesThePasswordOfAnEnabledUser() throws Exception
	{
		User u = new User("bob", "bob@example.com", "s3cret", true, true, false, false, false, false);
		assertTrue(u.authorize("s3cret"));
		assertTrue(u.isAuthOK());
		assertFalse(u.authorize("S3cret"));
		assertFalse(u.authorize(null));
		assertFalse(u.toString().contains("s3cret"));
		u.setEnabled(false);
		assertFalse(u.authorize("s3cret"));
	}

	@Test
	public void hostRightsFollowTheStoredBits()
	{
		TestUser admin = new TestUser(true, false).withHostPermissions(BaseUserHostPermissions.ADMIN);
		assertTrue(admin.canAdminHost(HOST));
		assertTrue(admin.canRestoreHost(HOST));
		assertTrue(admin.canBackupHost(HOST));
		assertFalse(admin.canChangeQuotaOnHost(HOST));

		// restore and backup together make a host admin
		int restoreBackup = BaseUserHostPermissions.RESTORE | BaseUserHostPermissions.BACKUP;
		TestUser both = new TestUser(true, false).withHostPermissions(restoreBackup);
		assertTrue(both.canAdminHost(HOST));

		TestUser restore = new TestUser(true, false).withHostPermissions(BaseUserHostPermissions.RESTORE);
		assertFalse(restore.canAdminHost(HOST));
		assertTrue(restore.canRestoreHostFiles(HOST));
		assertFalse(restore.canBackupHost(HOST));
		assertTrue(restore.hasPermissionsOnHost(HOST, BaseUserHostPermissions.RESTORE));
		assertFalse(restore.hasPermissionsOnHost(HOST, restoreBackup)); // every bit of the mask is needed
		assertTrue(restore.hasAnyOfThesePermissionsOnHost(HOST,
				new int[] { BaseUserHostPermissions.BACKUP, BaseUserHostPermissions.RESTORE }));
		assertFalse(restore.hasAnyOfThesePermissionsOnHost(HOST, new int[] { BaseUserHostPermissions.ADMIN }));
		assertTrue(restore.hasAnyPermissionsOnHost(HOST));
		assertTrue(restore.canBrowseHost(HOST));

		TestUser none = new TestUser(true, false);
		assertFalse(none.canAdminHost(HOST));
		assertFalse(none.canRestoreHost(HOST));
		assertFalse(none.hasAnyPermissionsOnHost(HOST));
		assertFalse(none.canBrowseHost(HOST));
		assertFalse(none.hasPermissionsOnHost(HOST, BaseUserHostPermissions.BACKUP));
		assertTrue(none.hasPermissionsOnHost(HOST, 0)); // an empty mask asks for nothing
		assertFalse(new TestUser(true, false).withHostPermissions(0).hasAnyPermissionsOnHost(HOST));

		// a disabled user may do nothing, whatever is stored
		TestUser disabled = new TestUser(false, true).withHostPermissions(BaseUserHostPermissions.ADMIN);
		assertFalse(disabled.canAdminHost(HOST));
		assertFalse(disabled.canBackupHost(HOST));
		assertFalse(disabled.hasAnyPermissionsOnHost(HOST));
		assertFalse(disabled.canUseVolume(null));

		// a super user may do everything without stored rights
		TestUser superUser = new TestUser(true, true);
		assertTrue(superUser.canAdminHost(HOST));
		assertTrue(superUser.canChangeQuotaOnHost(HOST));
		assertTrue(superUser.hasPermissionsOnHost(HOST, BaseUserHostPermissions.CAN_CHANGE_QUOTA));
		assertTrue(superUser.canUseVolume(null));
	}

	@Test
	public void newHostPermissionsGrantAdminAndFullControlGrantsAll()
	{
		UserHostPermissions p = new UserHostPermissions(null, null);
		assertTrue(p.getAdmin());
		assertFalse(p.getRestore());
		assertFalse(p.getFullControl());
		p.setFullControl(true);
		assertTrue(p.getRestore() && p.getBackup() && p.getCanChangeQuota() && p.getFullControl());
		p.setAdmin(false);
		assertFalse(p.getFullControl());
		p.setFullControl(false);
		assertFalse(p.getAdmin() || p.getRestore() || p.getBackup() || p.getCanChangeQuota());
	}

	@Test
	public void userAdminRules()
	{
		TestUser superUser = new TestUser(true, true);
		assertFalse(superUser.canAdminUser(superUser.getUserID())); // nobody administers himself
		assertTrue(superUser.canAdminUser(new UUID(1, 1)));

		TestUser admin = new TestUser(true, false);
		assertFalse(admin.canAdminUser(new UUID(1, 1))); // no stored right

		TestUser plainTarget = new TestUser(true, false);
		admin.onUser = new UserUserPermissions(plainTarget, admin);
		assertTrue(admin.canAdminUser(plainTarget.getUserID()));

		// only a super user administers a super user
		TestUser superTarget = new TestUser(true, true);
		admin.onUser = new UserUserPermissions(superTarget, admin);
		assertFalse(admin.canAdminUser(superTarget.getUserID()));
	}
}
