package com.quatator.security.provider;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.APDate;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SubjectProvider class is responsible for accessing the Subject table in the APSRS database.
 * ISubject objects are retrieved and persisted.
 */
public class SubjectProvider extends BaseSecurityDBProvider {

	/**
	 * The name of the master table (subject).
	 */
	private static final String TABLE_NAME = "subject";
	
	/**
	 * The name of the primary key column (subject_id).
	 */
	private static final String KEY_COLUMN_NAME = "subject_id";
	
	/**
	 * An array of column names whose values are to be written whenever information in the table
	 * is modified.
	 */
	private static final String[] NON_KEY_COLUMN_NAME_LIST = {"login_id","epassword",
		                                             "first_name","middle_name","last_name","prefix","suffix",
		                                             "invalid_logon_attempts","account_locked_status",
		                                             "password_expiration","email_address",
		                                             "last_update_by","last_update","account_expiration"};
	
	/**
	 * The name of the table key column (subject_id).
	 */
	private static final String[] KEY_COLUMN_NAME_LIST = {KEY_COLUMN_NAME};
	
	/**
	 * The SQL statement used to insert a new subject into the APSRS database.
	 */
	private static final String INSERT_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildInsertStatement(TABLE_NAME,KEY_COLUMN_NAME,NON_KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to update an existing subject.
	 */
	private static final String UPDATE_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildUpdateStatement(TABLE_NAME,KEY_COLUMN_NAME,NON_KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to remove information about a subject from the subject table in 
	 * the APSRS database.
	 */
	private static final String DELETE_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildDeleteStatement(TABLE_NAME,KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to retrieve information about a specific subject.
	 */
	private static final String SELECT_SPECIFIC_SUBJECT_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildSelectStatement(TABLE_NAME,KEY_COLUMN_NAME,NON_KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to retrieve information about a specific subject based on login id.
	 */
	private static final String SELECT_SPECIFIC_SUBJECT_BY_LOGIN_ID_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildSelectStatement(TABLE_NAME,"login_id",KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to retrieve information about a specific subject based on email address.
	 */
	private static final String SELECT_SPECIFIC_SUBJECT_BY_EMAIL_ADDRESS_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildSelectStatement(TABLE_NAME,"email_address",KEY_COLUMN_NAME_LIST));
	
	/**
	 * The SQL statement used to retrieve information about all the subjects in the 
	 * subject table in the APSRS database.
	 */
	private static final String SELECT_ALL_SUBJECTS_STATEMENT = databaseAgent.normalizeSQLStatement(
			buildSelectStatement(TABLE_NAME,null,combineColumnNames(KEY_COLUMN_NAME,NON_KEY_COLUMN_NAME_LIST)));
	
	/**
	 * Creates instances of the class SubjectProvider.
	 * @param user The security profile that controls database updates.
	 */
	public SubjectProvider(final ISecurityProfile user){
		super(user);
	}
	
	/**
	 * Creates an ISubject instance and populates it with information from a database
	 * result set.
	 * @param row Database result set (aka row).
	 * @throws SQLException Thrown if a SQLException occurs while attempting to process the database
	 * result set.
	 * @return The newly created and populated ISubject instance.
	 */
	private ISubject create(final ResultSet row) throws SQLException {
		
		// Result columns follow the select order: 1 is subject_id, then 2 to 15 are the non-key
		// columns in list order, e.g. 2 login_id, 3 epassword, 12 email_address.
		final IUserPrincipal user = modelFactory.createUserPrincipal(new Id(row.getInt(1)),row.getString(2));
		
		final ISubject subject = modelFactory.createSubject(user);
		CredentialsAgent.get().setEncryptedCredentialValue(subject,CredentialsAgent.PASSWORD_CREDENTIAL_KEY,row.getString(3));
		final IUserInfo userInfo = modelFactory.createUserInfo();
		// Columns 4, 5 and 6 are the first, middle and last names.
		userInfo.setName(row.getString(4),row.getString(5),row.getString(6));
		userInfo.setPrefix(row.getString(7));
		userInfo.setSuffix(row.getString(8));
		subject.setInvalidLogonAttempts(row.getInt(9));
		subject.setAccountLocked(row.getInt(10)>0);
		// A null date leaves the subject's password expiration unset rather than storing a
		// placeholder.
		java.sql.Date expirationDate = row.getDate(11);
		if (expirationDate != null) {
			subject.setPasswordExpirationDate(new APDate(expirationDate));
		}
		userInfo.setEmailAddress(row.getString(12));
		subject.setUserInfo(userInfo);
		// Columns 14 and 13 are last_update and last_update_by in the select order; their argument
		// order must match what transferUpdateInfo expects.
		transferUpdateInfo(row, 14, 13, subject);
		expirationDate = row.getDate(15);
		if (expirationDate != null) {
			subject.setAccountExpirationDate(new APDate(expirationDate));		
		}
		return subject;
	}

	/**
	 * Retrieves information about a specific subject from the APSRS database.
	 * @param subjectId The Id of the subject to be retrieved.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to retrieve the
	 * subject's information.
	 * @return The information about the subject.
	 */
	public ISubject getSubject(final Id subjectId) throws SecurityException {
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			final Connection connection = getConnection(true);
			pstmt = connection.prepareStatement(SELECT_SPECIFIC_SUBJECT_STATEMENT);
			pstmt.setInt(1,subjectId.intValue());
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return create(rs);
		} catch (SQLException exception) {
			// Failures are logged, then rethrown as SecurityException so callers see a single
			// exception type.
			ExceptionLogger.log(exception,this.getClass(),"getSubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Retrieves information about a specific subject from the APSRS database - based on login id.
	 * @param loginId The login id of the subject to be retrieved.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to retrieve the
	 * subject's information.
	 * @return The information about the subject.
	 */
	public ISubject getSubject(final String loginId) throws SecurityException {
		try {
			getConnection(true);
			// This lookup selects only subject_id, so the key is result column 2. The full record
			// then comes from the id-based getSubject.
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_SPECIFIC_SUBJECT_BY_LOGIN_ID_STATEMENT);
			pstmt.setString(1, loginId);
			final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
			
			// An unknown login id returns null rather than throwing.
			if (!rs.next()) {
				return null;
			}
		
			final Id subjectId = new Id(rs.getInt(2));
			// The id-based lookup gets and releases its own database resources in its finally
			// block, so this is a second round trip.
			return getSubject(subjectId);
			
		} catch (SQLException exception) {
			ExceptionLogger.log(exception,this.getClass(),"getSubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Retrieves information about a specific subject from the APSRS database - based on email address.
	 * @param emailAddress The email address of the subject to be retrieved.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to retrieve the
	 * subject's information.
	 * @return The information about the subject.
	 */
	public ISubject getSubjectByEmailAddress(final String emailAddress) throws SecurityException {
		try {
			getConnection(true);
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_SPECIFIC_SUBJECT_BY_EMAIL_ADDRESS_STATEMENT);
			pstmt.setString(1, emailAddress);
			final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
			
			// An unknown email address returns null. If several rows match, only the first is
			// used.
			if (!rs.next()) {
				return null;
			}
		
			final Id subjectId = new Id(rs.getInt(2));
			return getSubject(subjectId);
			
		} catch (SQLException exception) {
			ExceptionLogger.log(exception,this.getClass(),"getSubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Retrieves information about all the subjects in the APSRS database. The 
	 * subjects returned will be only those in the current user's group.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to retrieve the
	 * subjects' information.
	 * @return The information about the subjects.
	 */
	public Set<ISubject> getSubjects() throws SecurityException {
		try {
			getConnection(true);
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ALL_SUBJECTS_STATEMENT);
			final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
			final Set<ISubject> subjects = new HashSet<ISubject>();
			// Every row is read and built, and the group filter is applied in memory, so subjects
			// outside the current user's group are dropped after loading.
			while (rs.next()) {
				final ISubject subject = create(rs);
				if (isInUserGroup(subject.getPrincipal())) {
					subjects.add(subject);
				}
			}
			return subjects;
		} catch (SQLException exception) {
			ExceptionLogger.log(exception,this.getClass(),"getSubjects");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Removes a subject from the APSRS database. Also removes all role information
	 * about the user.
	 * @param subjectId The Id of the subject to be removed.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to remove the
	 * subject from the database.
	 */
	public void removeSubject(final Id subjectId) throws SecurityException {
		try {
			// The subject is loaded before the write connection is opened, so its principal is
			// available for the role removals below.
			final ISubject subject = getSubject(subjectId);
			getConnection(false);
			final RoleProvider roleProvider = new RoleProvider(currentProfile);
			final IRoles roles = roleProvider.getRoles(subjectId);
			final IRole[] rolesForSubject = roles.getRoles();
			// The role provider shares this resource agent, so the role removals and the subject
			// delete commit or roll back together.
			roleProvider.useDatabaseResourceAgent(dbResourceAgent);
			// Role memberships are removed before the subject row is deleted.
			for (int ix = 0;ix < rolesForSubject.length; ix++) {
				roleProvider.removePrincipalFromRole(rolesForSubject[ix].getId(),subject.getPrincipal());
			}
			
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_STATEMENT);
			pstmt.setInt(1,subjectId.intValue());
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			// A failure here rolls back both the role removals and the delete.
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception,this.getClass(),"removeSubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Transfers the specified subject's information into the prepared statement.
	 * @param subject The information that is to be persisted in the subject table in the APSRS
	 * database.
	 * @param pstmt The SQL statement to be filled in with the information 
	 * from the specified subject.
	 * @param isInsert Determines whether this is an insert operation 
	 * (if it is not, then it is an update operation).
	 * @throws SQLException Thrown if a SQLException occurs while attempting to build the prepared
	 *                      statement.
	 * @throws SecurityException Thrown if the credentials are missing or the password is empty.
	 */
	private void transferSubjectInfoToSQLStatement(final ISubject subject,
												   final PreparedStatement pstmt,
												   final boolean isInsert) throws SQLException, SecurityException {
		
		// On insert the key takes parameter 1, so login_id is 2 and the non-key values run from 2
		// upward. On update they shift down by one, so login_id is 1 and the key goes last.
		int columnAdjustment = -1;
		if (isInsert) {
			pstmt.setInt(1,subject.getId().intValue());
			columnAdjustment = 0;
		} else {
			// The update statement binds the key after the non-key values, at position 14 here.
			pstmt.setInt(NON_KEY_COLUMN_NAME_LIST.length,subject.getId().intValue());
		}
		final IUserPrincipal principal = subject.getPrincipal();
		pstmt.setString(2+columnAdjustment,principal.getLoginId());
		final Map<Object,Object> credentials = subject.getCredentials();
		
		final String missingCredentialsExceptionText = "Missing or invalid credentials on subject";
		// A subject without a credentials map cannot be persisted; this fails before any password
		// lookup.
		if (credentials == null) {
			throw new SecurityException(missingCredentialsExceptionText);
		}
		String password = CredentialsAgent.get().getEncryptedCredentialValue(subject,CredentialsAgent.PASSWORD_CREDENTIAL_KEY);
		// The current encrypted password must be present even when a new one is supplied.
		if (BaseValidator.checkIsEmpty(password)) {
			throw new SecurityException(missingCredentialsExceptionText);
		}
		// If a new password is present, it replaces the current one.
		String newPassword = CredentialsAgent.get().getEncryptedCredentialValue(subject,CredentialsAgent.NEW_PASSWORD_CREDENTIAL_KEY);
		if (!BaseValidator.checkIsEmpty(newPassword)) {
			password = newPassword;
		}

		pstmt.setString(3+columnAdjustment,password);
		
		final IUserInfo userInfo = subject.getUserInfo();
		pstmt.setString(4+columnAdjustment,userInfo.getFirstName());
		pstmt.setString(5+columnAdjustment,userInfo.getMiddleName());
		pstmt.setString(6+columnAdjustment,userInfo.getLastName());
		pstmt.setString(7+columnAdjustment,userInfo.getPrefix());
		pstmt.setString(8+columnAdjustment,userInfo.getSuffix());
		pstmt.setInt(9+columnAdjustment,subject.getInvalidLogonAttempts());
		pstmt.setInt(10+columnAdjustment,subject.getAccountLocked() ? 1 : 0);
		final APDate expirationDate = subject.getPasswordExpirationDate();
		if (expirationDate != null) {
		    pstmt.setTimestamp(11+columnAdjustment,expirationDate.getTimestamp());
		} else {
			pstmt.setTimestamp(11+columnAdjustment,null);
		}
		final String emailAddress = userInfo.getEmailAddress();
		pstmt.setString(12+columnAdjustment,emailAddress);
		// The stored updater is the login of the current security profile, not a value taken from
		// the subject.
		pstmt.setString(13+columnAdjustment,getUpdateLoginId());
		final APDate accountExpirationDate = subject.getAccountExpirationDate();
		if (accountExpirationDate != null) {
		    pstmt.setTimestamp(14+columnAdjustment,accountExpirationDate.getTimestamp());			
		} else {
			pstmt.setTimestamp(14+columnAdjustment,null);
		}
	}	
	
	/**
	 * Inserts information about the specific subject into the APSRS database.
	 * @param subject The information to be persisted in the subject table in the APSRS database.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to
	 * insert the information into the specified table.
	 */
	public void addSubject(final ISubject subject) throws SecurityException {
		try {
			// The new key is set on the caller's subject before the insert, and it stays set even
			// if the insert is rolled back.
			final Id subjectId = createKeyValue();
			subject.setId(subjectId);
			
			getConnection(false);
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_STATEMENT);
			transferSubjectInfoToSQLStatement(subject,pstmt, true);
			pstmt.executeUpdate();			
			dbResourceAgent.commit(this);
			// Update information is refreshed only after a successful commit.
			refreshUpdateInfo(subject);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception,this.getClass(),"addSubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Updates information about the specific subject in the APSRS database.
	 * @param subject The information to be persisted in the subject table in the APSRS database.
	 * @throws SecurityException Thrown if a SQLException occurs while attempting to
	 * update the information in the specified table.
	 */
	public void modifySubject(final ISubject subject) throws SecurityException {
		try {
			getConnection(false);
			final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(UPDATE_STATEMENT);
			// The update matches on the subject's existing id. If no row has that id, nothing is
			// changed and no error is raised.
			transferSubjectInfoToSQLStatement(subject,pstmt, false);
			pstmt.executeUpdate();			
			dbResourceAgent.commit(this);
			refreshUpdateInfo(subject);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception,this.getClass(),"modifySubject");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
}
