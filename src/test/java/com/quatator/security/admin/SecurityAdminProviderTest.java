/*
 * Runs the security admin provider against the live database. Each test creates subjects, roles,
 * permissions or user groups through an admin provider bound to the builtin admin profile. It
 * reads them back through that provider and through a plain security provider. It also counts the
 * rows written to audit_record under the security_admin_tracking category. Names get a nanoTime
 * suffix so runs against the same database don't collide. Audit counts are keyed by target id, so
 * a test either expects exactly one row for a fresh id or compares against a count taken before
 * acting on a shared built-in permission.
 */
package com.quatator.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.database.DatabaseAgent;
import com.quatator.id.Id;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.provider.PermissionProvider;
import com.quatator.security.provider.RoleProvider;
import com.quatator.security.provider.SecurityProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SecurityAdminProviderTest {

    /**
     * Builds model objects that exist only in memory until they are passed to one of the admin
     * provider's add methods.
     */
    private static final SecurityModelFactory FACTORY = SecurityModelFactory.get();

    /**
     * Acts as the builtin admin profile, so the permission checks pass. The update login id
     * recorded for these writes is the one the assertions expect, "luchadore".
     */
    private final ISecurityAdminProvider admin =
            SecurityAdminProvider.create(BuiltinAdminSecurityProfile.get().getProfile());

    /**
     * Serves the ordinary lookups, which show that each admin write is visible outside the admin
     * provider.
     */
    private final ISecurityProvider securityProvider = SecurityProvider.create();

    /**
     * Login ids, role names and group names must not match rows left by earlier runs. Appending
     * System.nanoTime() turns "ann" into "ann" followed by the current digits.
     */
    static String unique(final String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Every subject gets the same password and names. The email address is built from the login
     * id, so it is as unique as the login id and can be looked up by it later.
     */
    static ISubject newSubject(final String loginId) throws SecurityException {
        ISubject subject = FACTORY.createSubject(loginId, "secret-1");
        IUserInfo userInfo = FACTORY.createUserInfo();
        userInfo.setName("Ann", "Beth", "Cole");
        userInfo.setEmailAddress(loginId + "@example.com");
        subject.setUserInfo(userInfo);
        return subject;
    }

    /**
     * A count(*) query always returns exactly one row, so rs.next() needs no check. The target key
     * is bound as an int taken from the Id.
     */
    private static int auditRecords(final String actionCode, final Id targetKey) throws SQLException {
        try (Connection connection = DatabaseAgent.get().newConnection();
             PreparedStatement pstmt = connection.prepareStatement("select count(*) from audit_record"
                     + " where category='security_admin_tracking' and action_code=? and target_key=?")) {
            pstmt.setString(1, actionCode);
            pstmt.setInt(2, targetKey.intValue());
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * The role's principal is a new role group with the given name. The role is granted one
     * existing permission, looked up by name, and then stored. Its id is read back from the same
     * object afterwards, so the add evidently fills it in.
     */
    private IRole newRoleGroup(final String name, final String permissionName) throws SecurityException {
        IRole role = FACTORY.createRole(new Id(), FACTORY.createRoleGroup(new Id(), name, "a test role"));
        role.addPermission(PermissionProvider.getPermission(permissionName));
        admin.addRole(role);
        return role;
    }

    @Test
    void subjectIsAddedReadModifiedAndRemovedWithAuditRecords() throws Exception {
        String loginId = unique("ann");
        ISubject subject = newSubject(loginId);
        admin.addSubject(subject);
        Id id = subject.getId();
        // A positive id shows that addSubject assigned a stored key to the in-memory subject.
        assertTrue(id.intValue() > 0);
        assertEquals(1, auditRecords("add", id));

        ISubject stored = admin.getSubject(id);
        assertEquals(loginId, stored.getLoginId());
        assertEquals("Ann", stored.getUserInfo().getFirstName());
        assertEquals("Beth", stored.getUserInfo().getMiddleName());
        assertEquals("Cole", stored.getUserInfo().getLastName());
        // Rows written through the admin provider record the acting profile's login id, not the
        // subject's own.
        assertEquals("luchadore", stored.getUpdateInfo().getUpdateLoginId());
        assertEquals(id, securityProvider.getSubject(loginId).getId());
        // The subject can be found by login id and by email address, and both lookups resolve to
        // the same stored id.
        assertEquals(id, securityProvider.getSubjectByEmailAddress(loginId + "@example.com").getId());
        assertTrue(admin.getSubjects().contains(stored));

        stored.getUserInfo().setName("Ann", "Beth", "Dale");
        // Changing only the last name and saving must produce exactly one update audit row for
        // this subject.
        admin.modifySubject(stored);
        assertEquals("Dale", securityProvider.getSubject(id).getUserInfo().getLastName());
        assertEquals(1, auditRecords("update", id));
        // With a null profile, the update login id falls back to the subject's own login id.
        // Passing the admin profile on the next write sets it back to the admin's login id.
        securityProvider.modifySubject(null, stored);
        assertEquals(loginId, securityProvider.getSubject(id).getUpdateInfo().getUpdateLoginId());
        securityProvider.modifySubject(BuiltinAdminSecurityProfile.get().getProfile(), stored);
        assertEquals("luchadore", securityProvider.getSubject(id).getUpdateInfo().getUpdateLoginId(), "the acting user");

        // After removal, the subject is gone by id and by login id, one delete row is audited, and
        // the subject is in no user group.
        admin.removeSubject(id);
        assertNull(securityProvider.getSubject(id));
        assertNull(securityProvider.getSubject(loginId));
        assertEquals(1, auditRecords("delete", id));
        assertTrue(securityProvider.getUserGroups(id).get().isEmpty(), "a removed subject is in no group");
    }

    @Test
    void roleGroupCarriesItsPrincipalsAndPermissions() throws Exception {
        ISubject subject = newSubject(unique("bob"));
        admin.addSubject(subject);
        String roleName = unique("editors");
        IRole role = newRoleGroup(roleName, "getSubjects");
        Id roleId = role.getId();
        assertEquals(1, auditRecords("add", roleId));

        assertEquals(roleName, admin.getRole(roleId).getName());
        assertEquals(roleId, admin.getRole(roleName).getId());
        assertTrue(admin.getRoleGroups().stream().anyMatch(group -> roleName.equals(group.getName())));
        assertTrue(admin.getPermissionsForRole(roleId).contains(PermissionProvider.getPermission("getSubjects")));

        // Adding the subject's principal to the role puts the role name into the role set loaded
        // for that subject.
        admin.addPrincipalToRole(roleId, subject.getPrincipal());
        IPrincipal user = subject.getPrincipal();
        assertTrue(securityProvider.getRoles(subject.getId()).isUserInRole(user, roleName));

        // getRoles is a built-in permission whose id is the same in every run, so earlier runs may
        // already have delete rows for it. The count is taken now and the check below expects one
        // more.
        IPermission getRoles = PermissionProvider.getPermission("getRoles");
        int removals = auditRecords("delete", getRoles.getId());
        // Granting the permission to the role makes it pass checkPermission for the subject.
        // Revoking it removes it from the role and adds one delete audit row keyed by the
        // permission's id.
        admin.addPermissionToRole(roleId, getRoles.getId());
        assertTrue(securityProvider.getRoles(subject.getId()).checkPermission(user, "getRoles"));
        admin.removePermissionFromRole(roleId, getRoles.getId());
        assertFalse(admin.getPermissionsForRole(roleId).contains(getRoles));
        assertEquals(removals + 1, auditRecords("delete", getRoles.getId()));

        // The subject was in this role only, so after removing its principal the subject's role
        // array is empty.
        admin.removePrincipalFromRole(roleId, user);
        assertEquals(0, securityProvider.getRoles(subject.getId()).getRoles().length);

        // The role's principal is its role group. A description changed on it is stored by
        // modifyRoleGroup and is seen on the next getRole.
        IRoleGroup roleGroup = (IRoleGroup) admin.getRole(roleId).getPrincipal();
        roleGroup.setDescription("renamed");
        admin.modifyRoleGroup(roleGroup);
        assertEquals("renamed", ((IRoleGroup) admin.getRole(roleId).getPrincipal()).getDescription());

        // Removing the role makes a lookup by its name return null and writes one delete row keyed
        // by the role id.
        admin.removeRole(roleId);
        assertNull(admin.getRole(roleName));
        assertEquals(1, auditRecords("delete", roleId));
    }

    @Test
    void permissionIsAddedModifiedAndRemoved() throws Exception {
        String name = unique("report");
        IPermission permission = FACTORY.createPermission(new Id(), name);
        permission.setDescription("print reports");
        admin.addPermission(permission);
        // A permission added through the admin provider is found by name through
        // PermissionProvider, and the two compare as equal.
        assertEquals(permission, PermissionProvider.getPermission(name));
        assertTrue(admin.getPermissions().contains(permission));

        String newName = unique("print");
        // Renaming and saving makes the permission findable under the new name and writes one
        // update audit row.
        permission.setName(newName);
        admin.modifyPermission(permission);
        assertEquals(permission, PermissionProvider.getPermission(newName));
        assertEquals(1, auditRecords("update", permission.getId()));

        // After removal, lookups by the new name and by id both return null.
        admin.removePermission(permission.getId());
        assertNull(PermissionProvider.getPermission(newName));
        assertNull(PermissionProvider.getPermission(permission.getId()));
        assertEquals(1, auditRecords("delete", permission.getId()));
    }

    @Test
    void userGroupKeepsMembersAndNestedGroupsLoadAsAsked() throws Exception {
        ISubject subject = newSubject(unique("cid"));
        admin.addSubject(subject);
        // The child holds the subject directly and the parent holds the child, which makes a
        // two-level nesting.
        IUserGroup parent = FACTORY.createUserGroup(new Id());
        parent.setName(unique("sales"));
        admin.addUserGroup(parent);
        IUserGroup child = FACTORY.createUserGroup(new Id());
        child.setName(unique("north"));
        admin.addUserGroup(child);
        assertEquals(1, auditRecords("add", parent.getId()));

        admin.addMemberToUserGroup(child.getId(), subject.getPrincipal());
        admin.addMemberToUserGroup(parent.getId(), child);
        assertTrue(admin.getUserGroup(child.getId()).members().contains(subject.getPrincipal()));
        assertEquals(child.getId(), admin.getUserGroup(child.getName()).getId());

        // Loaded with both flags true, the parent lists the child and counts the subject as a
        // member through it. With the last flag false its member list is empty, because its only
        // member is a group. With the first flag false the child still appears.
        IUserGroup withGroups = admin.getUserGroup(parent.getId(), true, true);
        assertTrue(withGroups.members().contains(child));
        assertTrue(withGroups.isMember(subject.getPrincipal()), "members of a nested group count");
        IUserGroup withoutGroups = admin.getUserGroup(parent.getId(), true, false);
        assertTrue(withoutGroups.members().isEmpty(), "the nested group is not loaded");
        assertTrue(admin.getUserGroup(parent.getId(), false, true).members().contains(child),
                "nested groups load without the members");
        assertTrue(securityProvider.getUserGroups(subject.getId()).isOneOf(child));

        // The child is made to contain the parent, so each group now holds the other. The
        // membership check must still end and find the subject, and the subject must count as one
        // of the parent's members.
        admin.addMemberToUserGroup(child.getId(), parent);
        assertTrue(admin.getUserGroup(parent.getId(), true, true).isMember(subject.getPrincipal()),
                "groups that hold each other");
        assertTrue(securityProvider.getUserGroups(subject.getId()).isOneOf(parent));
        // Removing the cycle first means the later removal checks see only the simple nesting.
        admin.removeMemberFromUserGroup(child.getId(), parent);

        // The delete audit row for a membership removal is keyed by the removed member, here the
        // subject, not by the group.
        admin.removeMemberFromUserGroup(child.getId(), subject.getPrincipal());
        assertTrue(admin.getUserGroup(child.getId()).members().isEmpty());
        assertEquals(1, auditRecords("delete", subject.getId()));

        child.setDescription("the north");
        admin.modifyUserGroup(child);
        assertEquals("the north", admin.getUserGroup(child.getId()).getDescription());
        // Removing the child also drops it from the parent, so the parent's fully loaded member
        // list is empty.
        admin.removeUserGroup(child.getId());
        assertNull(admin.getUserGroup(child.getId()));
        assertTrue(admin.getUserGroup(parent.getId(), true, true).members().isEmpty(),
                "a removed group leaves the groups it was in");
    }

    @Test
    void userBasedRoleIsFoundAndItsRemovalKeepsTheUsersOtherRoles() throws Exception {
        ISubject subject = newSubject(unique("uma"));
        admin.addSubject(subject);
        IRole viewers = newRoleGroup(unique("viewers"), "getSubjects");
        admin.addPrincipalToRole(viewers.getId(), subject.getPrincipal());
        // A role whose principal is the user itself, not a role group, and which holds no
        // permissions. It must show up among the user-based roles.
        IRole own = FACTORY.createRole(new Id(), subject.getPrincipal());
        admin.addRole(own);
        assertTrue(admin.getUserBasedRoles().stream().anyMatch(role -> role.getId().equals(own.getId())));

        // Removing the user's own role must leave the subject's membership in the role-group role
        // intact.
        admin.removeRole(own.getId());
        assertTrue(securityProvider.getRoles(subject.getId()).isUserInRole(subject.getPrincipal(), viewers.getName()));
    }

    @Test
    void profileWithoutThePermissionIsRefused() throws SecurityException {
        // The profile's subject is never stored and its role set is empty, so it holds no
        // permissions. Both a write and a read through the provider are refused with
        // PermissionsDeniedException.
        ISecurityProfile profile = SecurityProfileManager.get().create();
        profile.setSubject(newSubject(unique("eve")));
        profile.setRoles(FACTORY.createRoles());
        ISecurityAdminProvider unprivileged = SecurityAdminProvider.create(profile);
        assertThrows(PermissionsDeniedException.class, () -> unprivileged.addSubject(newSubject(unique("mallory"))));
        assertThrows(PermissionsDeniedException.class, () -> unprivileged.getPermissions());
    }

    @Test
    void failedWriteRollsBackItsWholeTransaction() throws Exception {
        String roleName = unique("broken");
        IRole role = FACTORY.createRole(new Id(), FACTORY.createRoleGroup(new Id(), roleName, null));
        // The role is given a permission with id -7 that is never added. The test expects storing
        // the role to fail with a SecurityException.
        role.addPermission(FACTORY.createPermission(new Id(-7), "no such permission"));
        assertThrows(SecurityException.class, () -> new RoleProvider(null).addRole(role));
        // Neither the role group nor the role row is left in the database. This shows that the
        // writes made before the failure were undone together.
        assertNull(securityProvider.getRole(roleName), "the role group row is rolled back");
        try (Connection connection = DatabaseAgent.get().newConnection();
             PreparedStatement pstmt = connection.prepareStatement("select count(*) from role where role_id=?")) {
            pstmt.setInt(1, role.getId().intValue());
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1), "the role row is rolled back");
            }
        }
    }

    @Test
    void nestedRoleGroupsFoldTheirPermissionsIntoTheRole() throws Exception {
        IRole inner = newRoleGroup(unique("inner"), "getRoles");
        IRole outer = newRoleGroup(unique("outer"), "getSubjects");
        // The outer role group is given the inner role group as a member principal.
        admin.addPrincipalToRole(outer.getId(), inner.getPrincipal());

        // Loading the outer role folds in the inner group's permissions, so it passes checks for
        // both getRoles and getSubjects. Its group's names include the inner name, and the inner
        // role is still stored on its own.
        IRole loaded = admin.getRole(outer.getId());
        assertTrue(loaded.checkPermission(PermissionProvider.getPermission("getRoles")));
        assertTrue(loaded.checkPermission(PermissionProvider.getPermission("getSubjects")));
        assertTrue(((IRoleGroup) loaded.getPrincipal()).getNames().contains(inner.getName()));
        assertNotNull(admin.getRole(inner.getId()));
    }
}
