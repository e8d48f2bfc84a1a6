package com.quatator.security.model.factory;

import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.security.csrf.impl.CSRFGuard;
import com.quatator.security.http.SecureHttpRequestWrapper;
import com.quatator.security.http.SecureHttpResponseWrapper;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUpdateInfo;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.impl.Permission;
import com.quatator.security.model.impl.Role;
import com.quatator.security.model.impl.RoleGroup;
import com.quatator.security.model.impl.Roles;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.model.impl.UpdateInfo;
import com.quatator.security.model.impl.UserGroup;
import com.quatator.security.model.impl.UserGroups;
import com.quatator.security.model.impl.UserInfo;
import com.quatator.security.model.impl.UserPrincipal;
import com.quatator.security.resource.ISecureResources;
import com.quatator.security.resource.impl.SecureResources;
import com.quatator.security.url.IURLVerifier;
import com.quatator.security.url.impl.URLVerifier;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Factory for creating instances of {@link IUserPrincipal}, {@link IRoleGroup}, {@link IRole}, {@link IPermission}, {@link ISubject}, and {@link IUpdateInfo}.
 * 
 */
public class SecurityModelFactory {
    /**
     * Must stay first among the static fields: URL_VERIFIER below calls SINGLETON.create, and
     * static fields initialize in textual order, so moving this line later would leave SINGLETON
     * null at that point.
     */
    private static final SecurityModelFactory SINGLETON = createSingleton();

    /**
     * Resolved once when the class loads. A bad class name or a missing one-argument constructor
     * fails class initialization, not the later per-request calls.
     */
    private static final Constructor<?> SECURE_HTTP_REQUEST_WRAPPER_CLASS_CTOR = loadSecureHttpClassCtor("security.http_request_wrapper_classname",
            SecureHttpRequestWrapper.class, HttpServletRequest.class);
    private static final Constructor<?> SECURE_HTTP_RESPONSE_WRAPPER_CLASS_CTOR = loadSecureHttpClassCtor("security.http_response_wrapper_classname",
            SecureHttpResponseWrapper.class, HttpServletResponse.class);

    /**
     * Created through SINGLETON, so a configured factory subclass that overrides create also
     * decides how the verifier is built.
     */
    private static final IURLVerifier URL_VERIFIER = SecurityModelFactory.SINGLETON.create("security.url_verifier_classname",
            URLVerifier.class.getName());

    /**
     * Create singleton @see SecurityModelFactory .
     * 
     * @return an instance of SecurityModelFactory
     */
    private static SecurityModelFactory createSingleton() {
        try {
            return GenericFactory.create("security.model_factory_classname", SecurityModelFactory.class.getName());
        } catch (final APException apEx) {
            ExceptionLogger.log(apEx, SecurityModelFactory.class, "createSingleton");
            throw new IllegalStateException(apEx);
        }
    }

    /**
     * This method returns a singleton instance of this class. Because instances of this class are accessed by multiple components, the use of Singleton will ensure
     * that this call always returns the same instance of the class to all consumers.
     * 
     * @return An instance of SecurityModelFactory.
     */
    public static SecurityModelFactory get() {
        return SINGLETON;
    }

    /**
     * Create an instance of the class named by the given AppProperties value, or of the default class if that value is not defined.
     * 
     * @param propertyName <code>String</code> which references an AppProperties value specifying the desired instance class name.
     * @param classNameDefault <code>String</code> containing the class name to instantiate if the AppProperties value is not defined.
     * @param <T> the class to be instantiated
     * @return An object of the configured or default class.
     */
    protected <T> T create(final String propertyName, final String classNameDefault) {
        try {
            return GenericFactory.create(propertyName, classNameDefault);
        } catch (final APException apException) {
            ExceptionLogger.log(apException, getClass(), "create");
            throw new IllegalArgumentException(apException);
        }
    }

    /**
     * This method will create an IUserPrincipal.
     * 
     * @param id The IUserPrincipal's id; a new id is generated if null.
     * @param loginId the LoginId
     * @return an IUserPrincipal
     */
    public IUserPrincipal createUserPrincipal(final Id id, final String loginId) {
        final IUserPrincipal principal = create("security.userprincipal_classname", UserPrincipal.class.getName());

        Id newId = id;

        if (id == null) {
            newId = new Id();
        }
        principal.setId(newId);
        principal.setLoginId(loginId);

        return principal;
    }

    /**
     * This method will create an IUserPrincipal.
     * 
     * @param loginId the LoginId
     * @return an IUserPrincipal
     */
    public IUserPrincipal createUserPrincipal(final String loginId) {
        return createUserPrincipal(null, loginId);
    }

    /**
     * This method creates an IRoleGroup.
     * 
     * @param roleId the RoleID
     * @return an IRoleGroup
     */
    public IRoleGroup createRoleGroup(final Id roleId) {
        final IRoleGroup roleGroup = create("security.rolegroup_classname", RoleGroup.class.getName());
        roleGroup.setId(roleId);
        return roleGroup;
    }

    /**
     * This method creates an IRoleGroup and sets the RoleID, Role Name, and Role Description.
     * 
     * @param roleId the RoleID
     * @param roleName the Role Name
     * @param roleDescription the Role Description
     * @return an IRoleGroup
     */
    public IRoleGroup createRoleGroup(final Id roleId, final String roleName, final String roleDescription) {
        final IRoleGroup roleGroup = createRoleGroup(roleId);
        roleGroup.setName(roleName);
        roleGroup.setDescription(roleDescription);

        return roleGroup;
    }

    /**
     * This method creates an IUserGroup.
     * 
     * @param userGroupId the UserGroupID
     * @return an IUserGroup
     */
    public IUserGroup createUserGroup(final Id userGroupId) {
        final IUserGroup userGroup = create("security.usergroup_classname", UserGroup.class.getName());
        userGroup.setId(userGroupId);
        return userGroup;
    }

    /**
     * This method creates an IUserGroups.
     * 
     * @return an IUserGroups
     */
    public IUserGroups createUserGroups() {
        return create("security.usergroups_classname", UserGroups.class.getName());
    }

    /**
     * This method creates a IRole.
     * 
     * @param roleId the RoleID
     * @return an IRole object.
     */
    public IRole createRole(final Id roleId) {
        final IRole role = create("security.role_classname", Role.class.getName());
        role.setId(roleId);
        return role;
    }

    /**
     * This method creates a IRole.
     * 
     * @param roleId the RoleID
     * @param principalInRole the IPrincipal in a given role
     * @return an IRole object.
     */
    public IRole createRole(final Id roleId, final IPrincipal principalInRole) {
        final IRole role = createRole(roleId);
        role.setPrincipal(principalInRole);
        return role;
    }

    /**
     * This method creates a IRoles.
     * 
     * @return an IRoles object.
     */
    public IRoles createRoles() {
        return create("security.roles_classname", Roles.class.getName());
    }

    /**
     * This method will create an IPermission.
     * 
     * @param permissionId the Permission ID
     * @param permissionName the Permission Name; the Permission ID is used as name if null
     * 
     * @return an IPermission.
     */
    public IPermission createPermission(final Id permissionId, final String permissionName) {
        final IPermission permission = create("security.permission_classname", Permission.class.getName());
        permission.setId(permissionId);

        if (permissionName == null) {
            permission.setName(permissionId.toString());
        } else {
            permission.setName(permissionName);
        }

        return permission;
    }

    /**
     * This method will create an ISubject.
     * 
     * @param user The user for this Subject
     * 
     * @return return an ISubject
     */
    public ISubject createSubject(final IUserPrincipal user) {
        final ISubject subject = create("security.subject_classname", Subject.class.getName());
        subject.setPrincipal(user);
        return subject;
    }

    /**
     * This method will create an ISubject.
     * 
     * @param loginId the user's login id to be set on the Subject and on the UserPrincipal
     * @param unencryptedPassword the user's plaintext password
     * 
     * @return an ISubject
     * @throws com.quatator.security.exception.SecurityException if the password credential cannot be set
     */
    public ISubject createSubject(final String loginId, final String unencryptedPassword)
            throws com.quatator.security.exception.SecurityException {
        final IUserPrincipal user = createUserPrincipal(loginId);
        final ISubject subject = createSubject(user);

        CredentialsAgent.get().setCredentialValue(subject, CredentialsAgent.PASSWORD_CREDENTIAL_KEY, unencryptedPassword);

        return subject;
    }

    /**
     * This method will create an IUserInfo.
     * 
     * @return an IUserInfo
     */
    public IUserInfo createUserInfo() {
        return create("security.userinfo_classname", UserInfo.class.getName());
    }

    /**
     * This method will create an IUpdateInfo.
     * 
     * @param updateTime the UpdateTime
     * @param loginId the UpdateLoginId
     * @return an IUpdateInfo
     */
    public IUpdateInfo createUpdateInfo(final APDate updateTime, final String loginId) {
        final IUpdateInfo updateInfo = create("security.updateinfo_classname", UpdateInfo.class.getName());
        updateInfo.setUpdateLoginId(loginId);
        updateInfo.setUpdateTime(updateTime);
        return updateInfo;
    }

    /**
     * This method will create an ISecureResources.
     * 
     * @return an ISecureResources
     */
    public ISecureResources createSecureResources() {
        return create("security.secureresources_classname", SecureResources.class.getName());
    }

    /**
     * This method will create an ICSRFGuard.
     * 
     * @return an ICSRFGuard
     */
    public ICSRFGuard createCSRFGuard() {
        return create("security.csrf_classname", CSRFGuard.class.getName());
    }

    /**
     * Look up and resolve the constructor of the <code>SecureHTTP</code> wrapper class.
     * 
     * @param propertyOverride the AppProperties name which may override the wrapper class name.
     * @param defaultClass the wrapper class used if no override is configured.
     * @param ctorArgType the argument type of the wrapper class constructor.
     * @return the <code>Constructor</code> object of the respective <code>SecureHTTP</code> wrapper class
     */
    private static Constructor<?> loadSecureHttpClassCtor(final String propertyOverride, final Class<?> defaultClass, final Class<?> ctorArgType) {
        String secureHTTPClass = defaultClass.getName();

        // The service override property is configurable, but its absence means the <code>SecureHTTP</code> enhanced classes
        // should be used.
        final AppProperties appProperties = AppProperties.getAppProperties();
        secureHTTPClass = appProperties.getStringProperty(propertyOverride, secureHTTPClass);

        // The constructor is resolved once and used in all future executions.
        try {
            final Class<?> classToCreate = Class.forName(secureHTTPClass);
            return classToCreate.getConstructor(ctorArgType);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            ExceptionLogger.log(e, SecurityModelFactory.class, "loadSecureHttpClassCtor");
            throw new IllegalStateException(e);
        }

    }

    /**
     * Creates a wrapped <code>HttpServletRequest</code>.
     * 
     * @param request the <code>HttpServletRequest</code> instance to be wrapped.
     * @return the wrapped <code>HttpServletRequest</code> instance.
     */
    public HttpServletRequest createHttpServletRequestWrapper(final HttpServletRequest request) {
        try {
            return (HttpServletRequest) SecurityModelFactory.SECURE_HTTP_REQUEST_WRAPPER_CLASS_CTOR.newInstance(request);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            ExceptionLogger.log(e, SecurityModelFactory.class, "createHttpServletRequestWrapper");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a wrapped <code>HttpServletResponse</code>.
     * 
     * @param response the <code>HttpServletResponse</code> instance to be wrapped.
     * @return the wrapped <code>HttpServletResponse</code> instance.
     */
    public HttpServletResponse createHttpServletResponseWrapper(final HttpServletResponse response) {
        try {
            return (HttpServletResponse) SecurityModelFactory.SECURE_HTTP_RESPONSE_WRAPPER_CLASS_CTOR.newInstance(response);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            ExceptionLogger.log(e, SecurityModelFactory.class, "createHttpServletResponseWrapper");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the application's permitted URL verifier.
     * 
     * @return the application's permitted URL verifier.
     */
    public IURLVerifier getURLVerifier() {
        return SecurityModelFactory.URL_VERIFIER;
    }
}
