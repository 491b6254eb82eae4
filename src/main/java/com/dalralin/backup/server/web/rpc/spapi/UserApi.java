/*
 * Handles user-account operations for the RPC layer: creating, reading, changing and deleting
 * users, and keeping the admin links between users. Most methods follow one path: resolve the
 * target user from an ID string, check that the inherited `user` may act on it (requireAdmin or a
 * specific right), validate input, change the User object, then persist it through storeUser.
 * Reads and deletes go through peer clients obtained from PeerClientFactory; OMException is
 * rewrapped as ServerException, while OMNotFoundException either means "absent" or is rethrown
 * with a message. The `targetUser` field is instance state written by several methods and read by
 * requireAdmin, so every check applies to whichever user was set last.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The `user`, `targetUser`, loadTargetUser, getUserByID and getMessage members are not declared
 * here, so they come from BaseApi.
 */
public class UserApi extends BaseApi {
    private static Logger logger = Logger.getLogger(UserApi.class.getName());

    /**
     * A caller who is not a superuser may create a user but cannot grant any right they lack. For
     * example, a caller with canAddHost false who passes canAddHost true is refused before
     * anything is stored.
     */
    public String addUser(String userName, String emailAddress, String password, boolean enabled, boolean isSuperUser, boolean canChangePassword, boolean mustChangePassword, boolean canAddUser, boolean canAddHost) throws ServerException {
        requireCanAddUser();
        validateUsername(userName, true);
        validatePassword(password);

        if (!user.isSuperUser()) {
            if (isSuperUser) {
                throw new ServerException(user.getUsername() + messages[6]);
            }

            if (canChangePassword && !user.getCanChangePassword()) {
                throw new ServerException(user.getUsername() + messages[5]);
            }

            if (canAddHost && !user.getCanAddHost()) {
                throw new ServerException(user.getUsername() + messages[4]);
            }

            if (canAddUser && !user.getCanAddUser()) {
                throw new ServerException(user.getUsername() + messages[3]);
            }
        }

        // The User constructor takes the flags in a different order from this method's parameters
        // (enabled, canChangePassword, mustChangePassword, isSuperUser, canAddUser, canAddHost),
        // so keep the mapping aligned when editing either side.
        targetUser = new User(userName, emailAddress, password, enabled, canChangePassword, mustChangePassword, isSuperUser, canAddUser, canAddHost);


        storeUser(targetUser);

        // allow direct management from the admin
        addUserUserPermissions(targetUser, user);
        return targetUser.getUserID().toString();
    }

    public String addSuperUser(String userName, String emailAddress, String password) throws ServerException {
        // Because isSuperUser is true, only a caller who is already a superuser gets past the
        // checks in addUser.
        return addUser(userName, emailAddress, password, true, true, true, true, true, true);
    }

    public String addBasicUser(String userName, String emailAddress, String password) throws ServerException {
        // Creates an enabled user who may change their password and must do so, with no superuser,
        // add-user or add-host rights.
        return addUser(userName, emailAddress, password, true, false, true, true, false, false);
    }

    /**
     * Resolves the target and checks admin rights over it, refuses to delete the last superuser,
     * removes the target's permission rows, then deletes the user record.
     */
    public String deleteUser(String userIDStr) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();


        try {
            // Only runs when the target is a superuser, to keep at least one superuser in the
            // system.
            if (targetUser.isSuperUser()) {
                try {
                    // ensure there is still 1 super admin.
                    Records result = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByFlags(2, 0, 1);
                    // A total of 1 or fewer means the target is the only one left, so deletion
                    // stops here.
                    if (result.getTotalRecordsAvailable() <= 1) {
                        throw new ServerException(messages[10]);
                    }
                } catch (OMException e) {
                    throw new ServerException(messages[7], e);
                } catch (OMNotFoundException e) {
                }
            }

            // Permission rows are removed before the user record, so no permission row is left
            // naming a deleted user. User-user links are removed whether the target is the managed
            // user or the admin.
            removeAllUserUserPermissions(targetUser);
            removeAllUserHostPermissions(targetUser);
            removeAllUserVolumePermissions(targetUser);

            PeerClientFactory.getPeerClientFactory().getUserPeerClient().doDelete(targetUser);
            return userIDStr;

        } catch (ServerException e) {
            // Every ServerException above, including the last-superuser refusal, is logged and
            // rethrown with a prefixed message.
            logger.error(messages[9], e);
            throw new ServerException(messages[8] + getMessage(e), e);
        }
    }

    /**
     * Links userDirectManagement as an admin of the target. The caller needs admin rights over the
     * target, and must either be that manager or be able to administer them. The method always
     * returns 1.
     */
    public int addAdmin(String userIDStr, String userIDDirectManagementStr) throws ServerException {
        loadTargetUser(userIDStr);

        requireAdmin();

        User userDirectManagement = getUserByID(userIDDirectManagementStr);
        // The self case is allowed, so a caller may add themselves as an admin of a target they
        // already administer.
        if (!user.equals(userDirectManagement) && !user.canAdminUser(userDirectManagement)) {
            throw new ServerException(user.getUsername() + messages[25] + userDirectManagement.getUsername() + "");
        }
        addUserUserPermissions(targetUser, userDirectManagement);

        return 1;
    }

    /**
     * Mirrors addAdmin with the same permission checks, but deletes the link. A missing link is
     * treated as success.
     */
    public int removeAdmin(String userIDStr, String userIDDirectManagementStr) throws ServerException {
        loadTargetUser(userIDStr);

        requireAdmin();

        User userDirectManagement = getUserByID(userIDDirectManagementStr);
        if (!user.equals(userDirectManagement) && !user.canAdminUser(userDirectManagement)) {
            throw new ServerException(user.getUsername() + messages[25] + userDirectManagement.getUsername() + "");
        }
        removeUserUserPermissions(targetUser, userDirectManagement);

        return 1;
    }

    /**
     * Drops every link in which the target acts as admin. The count comes from the peer client's
     * delete call.
     */
    public int removeAllUserAdminPriveleges(String userIDStr) throws ServerException {
        loadTargetUser(userIDStr);

        requireAdmin();


        // remove all admin permissions of the user
        return removeAllAdminPermissions(targetUser);
    }

    /**
     * Returns the ID of the inherited `user`; getMe returns the same value.
     */
    public String getMyId() {
        return user.getUserID().toString();
    }

    public String getMe() {
        return user.getUserID().toString();
    }

    /**
     * A superuser gets every user ordered by username; anyone else gets only the users they
     * administer. Both queries ask for the full range, from 0 to Integer.MAX_VALUE.
     */
    public String[] getUserIds() throws ServerException, OMNotFoundException {
        Records users;

        try {
            if (user.isSuperUser()) {
                users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetAllOrderByUserName(0, Integer.MAX_VALUE);
            } else {
                users = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetAllUsersByAdmin(user.getUserID(), 0, Integer.MAX_VALUE);
            }
            // The array is sized from the returned Records, then filled in iteration order.
            String[] result = new String[users.size()];

            int idx = 0;
            Iterator iterator = users.iterator();
            while (iterator.hasNext()) {
                User usr = (User) iterator.next();
                result[idx++] = usr.getUserID().toString();
            }
            return result;

        } catch (OMException e) {
            throw new ServerException(messages[27] + getMessage(e), e);
        } catch (OMNotFoundException e) {
            // An empty result is rethrown as OMNotFoundException rather than returned as an empty
            // array.
            throw new OMNotFoundException(messages[26], e);
        }
    }

    /**
     * Users may read their own record without admin rights; any other target requires them.
     */
    public Object[] getUser(String userIDStr) throws ServerException {
        loadTargetUser(userIDStr);

        if (!user.equals(targetUser)) {
            requireAdmin();
        }

        return targetUser.toArray();
    }

    public Object[] getUserByUsername(String username) throws ServerException {

        try {
            // Sets targetUser directly instead of calling loadTargetUser, because requireAdmin
            // below reads that field.
            targetUser = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
        } catch (OMException e) {
            throw new ServerException(messages[2] + getMessage(e), e);
        } catch (OMNotFoundException e) {
            throw new OMNotFoundException(messages[1], e);
        }

        if (!user.equals(targetUser)) {
            requireAdmin();
        }

        return targetUser.toArray();
    }

    public String setUsername(String userIDStr, String username) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();

        String oldUsername = targetUser.getUsername();
        // When the name is unchanged, the duplicate check is skipped, because isDuplicateUsername
        // would find the target's own record and reject it.
        boolean boolCheckForDuplicate = (oldUsername.equals(username)) ? false : true;
        validateUsername(username, boolCheckForDuplicate);

        targetUser.setUsername(username);

        storeUser(targetUser);
        return oldUsername;
    }


    /**
     * An admin may reset another user's password without holding canChangePassword, but a user
     * changing their own password must hold it. The method returns the new password.
     */
    public String setPassword(String userIDStr, String password) throws ServerException {
        loadTargetUser(userIDStr);
        if (!user.equals(targetUser)) {
            requireAdmin();
        } else if (!user.getCanChangePassword()) {
            throw new ServerException(user.getUsername() + messages[5]);
        }
        validatePassword(password);
        targetUser.setPassword(password);
        storeUser(targetUser);
        return password;
    }

    public String setEmailAddress(String userIDStr, String emailAddress) throws ServerException {
        loadTargetUser(userIDStr);

        if (!user.equals(targetUser)) {
            requireAdmin();
        }
        validateEmailAddress(emailAddress);
        String oldEmailAddress = targetUser.getEmailAddress();
        targetUser.setEmailAddress(emailAddress);
        storeUser(targetUser);
        return oldEmailAddress;
    }

    /**
     * This and the following setters return the flag's previous value, read before it is
     * overwritten.
     */
    public boolean setEnabled(String userIDStr, boolean enabled) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();
        boolean result = targetUser.isEnabled();
        targetUser.setEnabled(enabled);
        storeUser(targetUser);
        return result;
    }

    public boolean setIsSuperUser(String userIDStr, boolean isSuperUser) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();
        // Only a superuser may grant or revoke superuser status, on top of admin rights over the
        // target.
        if (!user.isSuperUser()) {
            throw new ServerException(user.getUsername() + messages[6]);
        }
        boolean result = targetUser.isSuperUser();

        targetUser.setIsSuperUser(isSuperUser);
        storeUser(targetUser);
        return result;
    }

    public boolean setCanChangePassword(String userIDStr, boolean canChangePassword) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();
        // The caller must hold canChangePassword themselves before setting it on others; the
        // canAddUser and canAddHost setters apply the same rule.
        if (!user.getCanChangePassword()) {
            throw new ServerException(user.getUsername() + messages[5]);
        }
        boolean result = targetUser.getCanChangePassword();
        targetUser.setCanChangePassword(canChangePassword);
        storeUser(targetUser);
        return result;
    }

    /**
     * This setter needs only admin rights, with no matching flag on the caller.
     */
    public boolean setMustChangePassword(String userIDStr, boolean mustChangePassword) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();

        boolean result = targetUser.getMustChangePassword();
        targetUser.setMustChangePassword(mustChangePassword);
        storeUser(targetUser);
        return result;
    }

    public boolean setCanAddUser(String userIDStr, boolean canAddUser) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();
        if (!user.getCanAddUser()) {
            throw new ServerException(user.getUsername() + messages[3]);
        }
        boolean result = targetUser.getCanAddUser();
        targetUser.setCanAddUser(canAddUser);
        storeUser(targetUser);
        return result;
    }

    public boolean setCanAddHost(String userIDStr, boolean canAddHost) throws ServerException {
        loadTargetUser(userIDStr);
        requireAdmin();
        if (!user.getCanAddHost()) {
            throw new ServerException(user.getUsername() + messages[4]);
        }
        boolean result = targetUser.getCanAddHost();
        targetUser.setCanAddHost(canAddHost);
        storeUser(targetUser);
        return result;
    }

    /**
     * The single persistence point for User changes; it wraps save failures with a message prefix.
     */
    protected void storeUser(User targetUser) throws ServerException {
        try {
            targetUser.save();
        } catch (OMException e) {
            throw new ServerException(messages[16] + getMessage(e), e);
        }
    }

    /**
     * Creates the link that lets userDirectManagement administer targetUser, unless the link
     * already exists.
     */
    protected void addUserUserPermissions(User targetUser, User userDirectManagement) throws ServerException {
        // Superusers get no link row, because their access is not stored as links.
        if (userDirectManagement.isSuperUser()) {
            return;
        }

        try {
            // This is an existence probe: if it succeeds, the link already exists and nothing is
            // written. Only OMNotFoundException leads to creating one.
            PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(targetUser.getUserID(), userDirectManagement.getUserID());
        } catch (OMException e) {
            throw new ServerException(messages[18] + userDirectManagement.getUsername() + messages[17] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        } catch (OMNotFoundException e) {
            UserUserPermissions userUserPermissions = new UserUserPermissions(targetUser, userDirectManagement);
            userUserPermissions.save();
        }


    }

    /**
     * Looks up the link by its composite key and deletes it. If the lookup finds none, the method
     * returns quietly.
     */
    protected void removeUserUserPermissions(User targetUser, User userDirectManagement) throws ServerException {
        try {
            UserUserPermissions userUserPermissions = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(targetUser.getUserID(), userDirectManagement.getUserID());
            PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDelete(userUserPermissions);
        } catch (OMException e) {
            throw new ServerException(messages[21] + userDirectManagement.getUsername() + messages[20] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        } catch (OMNotFoundException e) {
            return;
        }
    }


    protected int removeAllAdminPermissions(User targetUser) throws ServerException {
        try {
            return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByAdmin(targetUser.getUserID());
        } catch (OMException e) {
            throw new ServerException(messages[24] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        }
    }

    /**
     * Uses a delete that matches the user in either role, as managed user or as admin, so
     * deleteUser leaves no link pointing at the removed user.
     */
    protected int removeAllUserUserPermissions(User targetUser) throws ServerException {
        try {
            return PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doDeleteAllByUserOrAdmin(targetUser.getUserID());
        } catch (OMException e) {
            throw new ServerException(messages[19] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        }
    }

    protected int removeAllUserHostPermissions(User targetUser) throws ServerException {
        try {
            return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByUser(targetUser.getUserID());
        } catch (OMException e) {
            throw new ServerException(messages[15] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        }
    }

    protected int removeAllUserVolumePermissions(User targetUser) throws ServerException {
        try {
            return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByUser(targetUser.getUserID());
        } catch (OMException e) {
            throw new ServerException(messages[14] + targetUser.getUsername() + messages[13] + getMessage(e), e);
        }
    }

    /**
     * The length must be between 2 and 50 inclusive: "a" fails, while 50 characters pass. The
     * duplicate check runs only when requested.
     */
    protected void validateUsername(String username, boolean checkForDuplicate) throws ServerException {

        if (username.length() < 2 || username.length() > 50) {
            throw new ServerException(messages[23]);
        }

        if (checkForDuplicate && isDuplicateUsername(username)) {
            throw new ServerException(messages[22]);
        }
    }

    /**
     * Any successful lookup counts as taken; only OMNotFoundException means the name is free.
     * OMException is rethrown without the cause attached.
     */
    protected boolean isDuplicateUsername(String username) throws ServerException {
        try {
            PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
            return true;
        } catch (OMException e) {
            throw new ServerException(messages[12] + getMessage(e));
        } catch (OMNotFoundException e) {
            // username is not taken yet
            return false;
        }
    }

    protected void validatePassword(String password) throws ServerException {
        // The password length must be between 6 and 50 inclusive, so "abc12" (5 characters) is
        // rejected.
        if (password.length() < 6 || password.length() > 50) {
            throw new ServerException(messages[28]);
        }
    }

    protected void validateEmailAddress(String emailAddress) throws ServerException {
        // Blank or whitespace-only input is accepted as "no address". Otherwise the untrimmed
        // length must be between 3 and 255, so "ab" fails.
        if (emailAddress.trim().length() == 0) {
            return;
        }
        if (emailAddress.length() < 3 || emailAddress.length() > 255) {
            throw new ServerException(messages[0]);
        }
    }

    /**
     * Checks rights over the current targetUser, so callers must have set that field first. A null
     * targetUser would reach canAdminUser unchecked.
     */
    protected void requireAdmin() throws ServerException {
        if (!user.canAdminUser(targetUser)) {
            throw new ServerException(user.getUsername() + messages[25] + targetUser.getUsername() + "");
        }
    }


    /**
     * Only the caller's own canAddUser flag is checked; the target plays no part.
     */
    protected void requireCanAddUser() throws ServerException {
        if (!user.getCanAddUser()) {
            throw new ServerException(user.getUsername() + messages[11]);
        }
    }

    /**
     * Indexed message fragments, often concatenated around usernames; the indices used above run
     * from 0 to 28.
     */
    private static final String[] messages = new String[29];

    // message texts are stored encoded and decoded when the class is loaded
    static {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = decode("");
        }
    }

    /**
     * Decodes by XOR-ing each character with a key chosen by its position modulo 5, so the keys
     * repeat every five characters. Applying the same cycle again restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the index. For example, characters 0, 5 and 10 all use 7,
            // and characters 4 and 9 use 51.
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
