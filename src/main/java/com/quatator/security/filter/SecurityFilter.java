package com.quatator.security.filter;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.http.HttpRequestHelper;
import com.quatator.id.Id;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.rest.IResourceConstants;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.rest.Status;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.exception.SecurityExceptionHelper;
import com.quatator.security.exception.SuspiciousRequestException;
import com.quatator.security.http.SecureHttpRequest;
import com.quatator.security.http.SecureHttpRequestParser;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IStandardIdentity;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.validation.InputValidationManager;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** 
* Processes all security checks within a single module application.
*/
public abstract class SecurityFilter implements Filter {
	/** The app properties */
	protected AppProperties appProperties = AppProperties.getAppProperties();

	/**
	 * Set in init and cleared in destroy; getServletContext throws NullPointerException outside
	 * that window.
	 */
	private FilterConfig filterConfig;

	/**
	 * Entries are matched as substrings of the normalized servlet path, not as exact paths or
	 * patterns.
	 */
	private final List<String> exclusionFilterList = new ArrayList<String>();
    
	protected FilterConfig getFilterConfig() {
		return filterConfig;
	}
	
	protected ServletContext getServletContext() {
		return filterConfig.getServletContext();
	}
	
	public void init(final FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		
		String exclusionFilter = this.filterConfig.getInitParameter("security_filter_exclusion_list");
		if(exclusionFilter!=null && exclusionFilter.length()>0) {
			// Semicolon separated, for example "/static;.js" gives two entries; empty pieces
			// between separators are dropped, since every path contains the empty string.
			String exclusionFilterItems[] = exclusionFilter.split(";");
			ArrayHelper.copyToCollection(exclusionFilterItems,0,this.exclusionFilterList);
			this.exclusionFilterList.removeIf(String::isEmpty);
		}
	}
	
	public void destroy() {
		this.filterConfig = null;
		this.appProperties = null;
		this.exclusionFilterList.clear();
	}

	public SecurityFilter() {
		super();
		// Runs in every subclass constructor, so a subclass with instance state fails when the
		// container creates the filter.
		verifyIsStateless();
	}
	
	/** 
	* Fail fast if the concrete class contains stateful logic.  The concrete class should
	* declare no instance fields, and all of its static fields must be final.
	* @throws IllegalStateException when the construction rules are broken.
	*/
	private void verifyIsStateless() {
		final Class<?> thisClass = getClass();
		// getDeclaredFields covers only the concrete class, not fields inherited from intermediate
		// superclasses.
		final Field fields[] = thisClass.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			final int modifiers = fields[i].getModifiers();
			
			if (!Modifier.isStatic(modifiers)) {
				final String fieldName = fields[i].toString();

				// Field.toString gives the full declaration with modifiers, type and name, so it
				// will not equal a bare class name; this exemption never matches.
				if (!fieldName.equals(FilterConfig.class.getName())) {
					final String classIsStatefulMessage = "The class: '" + thisClass.getName() + "' contains a stateful declaration: '" + fields[i].toString() + "'.";
					throw new IllegalStateException(classIsStatefulMessage);
				}
			} else if (!Modifier.isFinal(modifiers)) {
				// all static declarations should be final.
				final String classIsNonFinalMessage = "The class: '" + thisClass.getName() + "' contains a static non final declaration: '" + fields[i].toString() + "'.";
				throw new IllegalStateException(classIsNonFinalMessage);
			}
		}
	}
    
	/**
	 * Check if the request is in the exclusion list.
	 * @param request The http request.
	 * @return boolean flag
	 */
	protected boolean shouldExclude(final HttpServletRequest request) {
		// Logger is looked up per call from the concrete subclass's package.
		final Logger logger = LoggingManager.getLogger(getClass().getPackage().getName());		
		
		// An empty list means every request is filtered.
		if( this.exclusionFilterList.isEmpty() ) {
			logger.finest("There is no exclusion filter list defined, all requests will pass through this filter");
			return false;
		}
		
		final String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
		logger.finest("Exclusion filter list is " + this.exclusionFilterList);
		
		boolean exclude = false;
		
		for ( final String exclusion : this.exclusionFilterList) {
			// The first matching entry wins. A ".js" entry is skipped for any path containing
			// ".jsp", so JSP pages are not excluded by the ".js" rule; a later entry can still
			// exclude them.
			if(servletPath.contains(".jsp") && ".js".equals(exclusion)) {
				exclude = false;
			}
			else if (servletPath.contains(exclusion)) {
				exclude = true;
				logger.info(
						String.format("Request has been excluded from security filter processing: RequestURI='%s'. ServletPath='%s'. Exclusion satisfied: '%s'",request.getRequestURI(),servletPath,exclusion));
				break;
			}
		}

		if (!exclude) {
			logger.finer(String.format("Request has not been excluded from security filter processing: uri='%s'. ExclusionFilterList: '%s'",servletPath,this.exclusionFilterList));
		}
		
		return exclude;
	}
    
	/**
	 *  Custom handle security exception without session.
	 * @param securityException security exception
	 * @param request http request
	 * @param response http response
	 * @param securityProfile profile object
	 * @throws ServletException potentially by nested filter
	 * @throws IOException on file io issues
	 * @return boolean flag indicating to continue down the chain
	 */
	protected  abstract boolean handleSecurityException(final SecurityException securityException, final HttpServletRequest request, final HttpServletResponse response, final ISecurityProfile securityProfile) throws ServletException, IOException;
 	
	/**
	 * Retrieves the Audit Link of the first entry in a Collection of IDs
	 * @param securityItems a collection of ids
	 * @return the first item found or null
	 */
	private AuditLink getAuditLinkForFirstSecurityItem(final Collection<? extends IStandardIdentity> securityItems) {

		// Collections such as HashSet have no defined order, so which item is "first" can differ
		// from run to run.
		if (SecurityFilter.containsSomething(securityItems)) {
			final Iterator<? extends IStandardIdentity> iterator = securityItems.iterator();
			if (iterator.hasNext()) {
				final IStandardIdentity securityItem = iterator.next();
				return securityItem.getAuditLink();
			}
		}
		return null;
	}
	
	/**
	 * Audit a security exception within the audit file.
	 * @param securityProfile the security profile perhaps associated with the session
	 * @param request the servlet request object.
	 * @param secondaryTarget an optional secondary target that may be sought or otherwise provided by derived classes.
	 * @param securityException security exception.
	 */
	protected void writeAuditRecord(final ISecurityProfile securityProfile, final HttpServletRequest request, final AuditLink secondaryTarget, final SecurityException securityException) {
		SecurityAuditor.writeAuditRecord(securityProfile, request, secondaryTarget, securityException);
	}
	
	/**
	 * Log a security exception within the audit file.
	 * @param auditRecord the audit record to stream.
	 * @param securityProfile the security profile perhaps associated with the session
	 * @param request the servlet request object.
	 * @param securityException security exception.
	 */
	protected void logAuditRecord(final AuditRecord auditRecord, final ISecurityProfile securityProfile, final HttpServletRequest request, final SecurityException securityException) {
		SecurityAuditor.logAuditRecord(auditRecord, securityProfile, request, securityException);
	}
	
	/**
	 * Initialize internal state.
	 * @param request
	 * @param response
	 * @throws IOException on failed IO operations
	 * @throws ServletException
	 * @throws SecurityException on security issue
	 */
	private void initialize(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException, SecurityException {
		// Clean the application thread of any properties that may be setup for this request thread.
		ThreadLocalStorage.clearAll();
		
		// get required request/response information
		final HttpSession session = request.getSession(false);
		// Without a session the locale is left as cleared by clearAll.
		if (session != null) {
			final Locale locale = (Locale)session.getAttribute("LOCALE_SESSION_ID");
			LocaleStore.setLocale(locale);
		}
		
		// Set before customInitialize and the checks so that log output from them carries this
		// request's context.
		final LoggingContext loggingContext = new LoggingContext(request, response);
		LoggingContextStore.setLoggingContext(loggingContext);
		
		// Call any additional derived class initialization
		customInitialize(request, response);
		
		// Special header/body environment checks
		checkForSuspiciousContent(request);
		
		// Control possible cross site scripting from text we will project to the caller
		validateInput(request, response);
		
		// Prevent cross site request forgery
		verifyCSRFToken(request);
	}
	
	/**
	* Checks for any suspicious content within the parsed request.
	*/
	protected void checkForSuspiciousContent(final HttpServletRequest request) throws SecurityException {
		// Parsing happens before the parameter map is read.
		final SecureHttpRequest secureHttpRequest = SecureHttpRequestParser.parse(request);
		
		// Forces the request parameters to be parsed.
		request.getParameterMap();
		
		// check for all other security breaches
		if(secureHttpRequest.containsQuestionableContent()) {
			final String suspiciousDetectedMessage = ResourceBundleManager.get().getExceptionText("message.Security.SuspiciousContentDetected");
			throw new SuspiciousRequestException(suspiciousDetectedMessage);
		}
	}

	protected void verifyCSRFToken(final HttpServletRequest request) throws SecurityException {
		final ICSRFGuard csrfGuard = CSRFHelper.getCSRFGuard(request);
		// A null guard means no CSRF check for this request.
		if (csrfGuard != null) {
			csrfGuard.verifyRequest(request);
		}		
	}

	protected void applyCSRFGuard(final HttpServletRequest request) throws SecurityException {
		// Installs a guard after every checked request, so the next request can be verified by
		// verifyCSRFToken.
		final ICSRFGuard csrfGuard = CSRFHelper.installGuard(request);
		if (csrfGuard != null) {
			csrfGuard.initialize(request);
		}	
	}

	
	/**
	 * Runs before the suspicious content, input and CSRF checks; a SecurityException thrown here
	 * skips all of them.
	 */
	protected void customInitialize(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException, SecurityException {
	}
	
	/**
	 * Always called from applyFilter's finally block, even when profile acquisition failed, so
	 * securityProfile may be null here.
	 */
	private void tearDown(final HttpServletRequest request, final HttpServletResponse response, final ISecurityProfile securityProfile) throws IOException, ServletException {
		// Call any additional derived class tear down methods
		customTearDown(request, response, securityProfile);
		
		// Released only after the rest of the chain has finished using it.
		if (securityProfile != null) {
			securityProfile.release();
		}
	}
	
	/** Hook for derived class tear down logic. */
	protected void customTearDown(final HttpServletRequest request, final HttpServletResponse response, final ISecurityProfile securityProfile) throws IOException, ServletException {
	}

	
	
	/**
	 * Applies the filter for the specific module and servlet passed in.
	 * @param httpReq the current HTTP request body.
	 * @param httpResp the current HTTP response body.
	 * @param filterChain handle to the filter chain.
	 * @throws IOException on file io issues.
	 * @throws ServletException any nested servlet exception.
	 */
	private void applyFilter(final HttpServletRequest httpReq, final HttpServletResponse httpResp, final FilterChain filterChain) throws IOException, ServletException {
		// Ended in the innermost finally, so it closes even if tearDown throws.
		final long performanceTranId = PerfObjectCollector.beginTran();
		// Stays null if initialize or acquire throws; the handlers and the audit record then
		// receive null.
		ISecurityProfile securityProfile = null;

		boolean chain = true;

		// Tracks the last check reached, so an audit record names the role, permission or data
		// item that was being checked when the failure was thrown.
		AuditLink secondaryTargetLink = null;
		final PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName()+".applyFilter");
				
		// Immediately initialize any thread local store.
		try {
			try {
				// Runs the suspicious content, input and CSRF checks before any profile is acquired.
				initialize(httpReq, httpResp);

				// Ensure the module resource type checks match what was loaded in the definition
				final ISecurityProfileManager profileManager = SecurityProfileManager.get();
				securityProfile = profileManager.acquire(httpReq, httpResp);

				// All requests will get a CSRF Guard
				applyCSRFGuard(httpReq);
			
				final ISecureResource[] securedResources = securityProfile.getSecureResources().recognizesRequest(httpReq, securityProfile);
			
				// Role check if required.
				final Set<IRole> roleRequired = getValidRolesNeededForExecutingRequest(httpReq, securityProfile, securedResources);
			
				if (SecurityFilter.containsSomething(roleRequired)) {
					// set the target (in the event that there should be an audit failure record generated)
					secondaryTargetLink = getAuditLinkForFirstSecurityItem(roleRequired);
					// Passing one role is enough; the required set is a union from all matching
					// resources.
					securityProfile.checkIsInOneOfRoles(roleRequired);
				}
			
				// Perform permission checks
				final Set<IPermission> permissionsNeeded = getPermissionsNeededForExecutingRequest(httpReq, securityProfile, securedResources);
			
				if (SecurityFilter.containsSomething(permissionsNeeded)) {
					// set the target (in the event that there should be an audit failure record generated)
					secondaryTargetLink = getAuditLinkForFirstSecurityItem(permissionsNeeded);
					// All listed permissions are checked, not just the first.
					securityProfile.checkPermissions(permissionsNeeded);
				}
			
				// perform data item access checks
				final Id dataItemToAccess = getDataItemIdAssociatedWithRequest(httpReq, securityProfile, securedResources);
			
				if (dataItemToAccess !=null) {
					// set the target (in the event that there should be an audit failure record generated)
					secondaryTargetLink = AuditLink.create(dataItemToAccess, "dataItemId", "unknown");
					// The link's extra fields are fixed to "dataItemId" and "unknown".
					securityProfile.checkDataAccess(dataItemToAccess);
				}
			} catch (SecurityException securityException) {
		
				// Only risky exceptions are audited and get the REST handler; others always take the
				// non-REST path, even on API calls.
				if(securityException.isSecurityRisk()) { 
					writeAuditRecord(securityProfile, httpReq, secondaryTargetLink, securityException);
				
					if (isRestRequest(httpReq)) {
						chain = handleSecurityExceptionForRestRequests(securityException, httpReq, httpResp, securityProfile);
					} else {
						// Status is set before the subclass hook, which may override it.
						httpResp.setStatus(SecurityExceptionHelper.getHttpResponseStatus(securityException).getStatusCode());
					
						chain = handleSecurityException(securityException, httpReq, httpResp, securityProfile);
					}				
				} else {
					httpResp.setStatus(SecurityExceptionHelper.getHttpResponseStatus(securityException).getStatusCode());
				
					chain = handleSecurityException(securityException, httpReq, httpResp, securityProfile);
				}
			} finally {
				// Stops timing the checks only; time spent down the chain is not part of this measure.
				perfObject.stop();
			}
		
			if (chain) {
				// Chains only if every check passed or a handler returned true.
				filterChain.doFilter(httpReq, httpResp);
			}
		} finally {
			// Reached however the checks, the handlers or the chain end, exceptions included.
			try {
				tearDown(httpReq, httpResp, securityProfile);
			} finally {
				PerfObjectCollector.endTran(performanceTranId);
			}
		}
	}

	/**
	 * Performs request and response validation logic.
	 * 
	 * @param httpReq the current HTTP request object.
	 * @param httpResp the current HTTP response object.
	 * @throws SecurityException in the event the validation process deemed the request malicious.
	 */
	protected void validateInput(final HttpServletRequest httpReq, final HttpServletResponse httpResp) throws SecurityException {
		InputValidationManager.getValidationManager().validateRequest(httpReq, httpResp);
	}

	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain filterChain) throws IOException, ServletException {

		try {
			final SecurityModelFactory securityModelFactory = SecurityModelFactory.get();
			
			// Set the request encoding from configuration.
			req.setCharacterEncoding(CharacterEncoding.get().getCharacterEncoding());
			
			final HttpServletRequest httpReq = securityModelFactory.createHttpServletRequestWrapper((HttpServletRequest) req);
			final HttpServletResponse httpResp = securityModelFactory.createHttpServletResponseWrapper((HttpServletResponse) res);
			final boolean shouldExclude = shouldExclude(httpReq);
	
			// Excluded requests skip thread local setup, the checks and tearDown, but the finally
			// below still clears thread locals.
			if (shouldExclude) {
				// Here we must still call the filterChain to release resources properly, but we are not going to
				// invoke any custom code to initialize internal or thread loval state. 
				filterChain.doFilter(httpReq, httpResp);
			} else {
				applyFilter(httpReq, httpResp, filterChain);
			}
		} finally {
			// Cleared again after the chain so that pooled threads keep no request state.
			ThreadLocalStorage.clearAll();
		}
	}

	/**
	 * Retrieves a flag indicating whether a collection contains anything.
	 * @param collection the collection to inspect (allowed to be null or empty).
	 * @return true if the collection has length, and false otherwise.
	 */
	private static boolean containsSomething(final Collection<?> collection) {
		// Null and empty mean the same thing: no requirement.
		return (collection != null) && (!collection.isEmpty());
	}

	/**
	 * Gets all the valid roles that may gain access to the request that is being executed.
	 * 
	 * @param request the http servlet request being executed.
	 * @param securityProfile the security profile associated with the request.
	 * @param securedResources the securedResources associated with this request.
	 * @return a set of role constants (empty means no role requirement, otherwise at least one role listed is necessary).
	 * @throws SecurityException in the event that role requirements could not be determined.
	 */
	public Set<IRole> getValidRolesNeededForExecutingRequest(final HttpServletRequest request, final ISecurityProfile securityProfile, final ISecureResource[] securedResources) throws SecurityException {
		// Union over all resources; duplicates collapse via the set.
		Set<IRole> allRoles = new HashSet<IRole>();
		
		for (ISecureResource secureResource : securedResources) {
			Set<IRole> roles = secureResource.getValidRolesNeededForExecutingRequest(request,securityProfile);
			if (SecurityFilter.containsSomething(roles)) {
				allRoles.addAll(roles);
			}
		}
		
		return allRoles;		
	}

	/**
	 * Get permissions needed by pages executing the request that is being executed.
	 * 
	 * @param request the http servlet request being executed.
	 * @param securityProfile the security profile associated with the request.
	 * @param securedResources the securedResources associated with this request.
	 * @return a set of permissions needed to execute the request.
	 * @throws SecurityException in the event that permissions requirements could not be determined.
	 */
	public Set<IPermission> getPermissionsNeededForExecutingRequest(final HttpServletRequest request, final ISecurityProfile securityProfile, final ISecureResource[] securedResources) throws SecurityException {
		// Union over all resources; an empty result means no permission check.
		Set<IPermission> allPermissions = new HashSet<IPermission>();
		
		for (ISecureResource secureResource : securedResources) {
			Set<IPermission> permissions = secureResource.getPermissionsNeededForExecutingRequest(request,securityProfile);
			if (SecurityFilter.containsSomething(permissions)) {
				allPermissions.addAll(permissions);
			}
		}
		
		return allPermissions;
	}

	/**
	 * Resolves the identification of the data item associated with the request that is being executed.
	 * 
	 * @param request  the http servlet request being executed.
	 * @param securityProfile the security profile associated with the request.
	 * @param securedResources the securedResources associated with this request.
	 * @return the id of the first data item found.  Null if no data item to associate with request. 
	 * @throws SecurityException in the event that data access requirements could not be determined.
	 */
	public Id getDataItemIdAssociatedWithRequest(final HttpServletRequest request, final ISecurityProfile securityProfile, final ISecureResource[] securedResources) throws SecurityException {
		Id dataItemIdAssociated = null;
		
		// Resource order matters: only the first non-null id is checked.
		for (ISecureResource secureResource : securedResources) {
			Id dataItem = secureResource.getDataItemIdAssociatedWithRequest(request,securityProfile);
			if (dataItem != null) {
				dataItemIdAssociated = dataItem;
				break;
			}
		}
		
		return dataItemIdAssociated;
	}

	/**
	 * Attempts to determine whether this is a API request or an older hybrid one.
	 * Decision is based on evaluation of the http request headers and path information.
	 * @param request http request
	 * @return boolean flag
	 */
	protected boolean isRestRequest(final HttpServletRequest request) {
		final String servletPath = HttpRequestHelper.getNormalizedServletPath(request);

		// Matches the API path with or without its leading character, since normalized paths may
		// lack it.
		if (servletPath.startsWith(IResourceConstants.API_PATH) 
				|| servletPath.startsWith(IResourceConstants.API_PATH.substring(1))) {
			return true;
		}
		
		final String contentType = request.getContentType();
		final String acceptsHeader = request.getHeader("Accept");
		
		// A POST without content type or with JSON content is treated as REST.
		if ("POST".equals(request.getMethod())) {
			// For a POST, a missing content type alone makes it a REST request; the Accept header
			// is not consulted.
			return StringUtilities.isEmptyOnTrim(contentType) || contentType.contains("application/json");
		}
		
		// For other methods, only an Accept header containing JSON makes it a REST request.
		return !StringUtilities.isEmptyOnTrim(acceptsHeader) && acceptsHeader.contains("application/json");
	}
	
	/**
	 *	Custom handle security exception for REST Request.
	 * @param securityException security exception
	 * @param request http request
	 * @param response http response
	 * @param securityProfile profile object
	 * @throws ServletException potentially by nested filter
	 * @throws IOException on file io issues
	 * @return boolean flag indicating whether to continue down the chain, default is false.
	 */
	protected boolean handleSecurityExceptionForRestRequests(final SecurityException securityException, final HttpServletRequest request, 
			final HttpServletResponse response, final ISecurityProfile securityProfile) throws ServletException, IOException {
		final Logger logger = LoggingManager.getLogger(getClass().getPackage().getName());		
		
		if( logger.isLoggable(Level.FINE) ) {
			ExceptionLogger.log(securityException, this.getClass(), "handleSecurityExceptionForRestRequests");
		}
		
		final Response.Status httpStatus = SecurityExceptionHelper.getHttpResponseStatus(securityException);

		// A security failure on a REST call ends any existing session.
		final HttpSession session = request.getSession(false);
		if (session != null) {
			logger.warning("Invalidating session in reaction to security exception");
			session.invalidate();
		}

		
		final Status status = SecurityExceptionHelper.getRestStatus(securityException);
		
		// Set before getWriter so the status is in place before the body is written.
		response.setStatus(httpStatus.getStatusCode());
		final String accept = request.getHeader("Accept");
		
		MediaType targetMediaType = MediaType.APPLICATION_JSON_TYPE;
		
		if (!StringUtilities.isEmpty(accept)) {
			try {
				// Only an XML type changes the body, which is otherwise written as JSON; wildcards and
				// other types keep the JSON type.
				final MediaType acceptedMediaType = MediaType.valueOf(accept);
				if (acceptedMediaType.getSubtype().endsWith("xml")) {
					targetMediaType = acceptedMediaType;
				}
			} catch (IllegalArgumentException iaException) {
				ExceptionLogger.log(iaException, this.getClass(), "handleSecurityExceptionForRestRequests");
			}
		}
		response.setContentType(targetMediaType.toString());
		
		final StandardResponseEntity standardResponse =  StandardResponseEntity.createMessageResponse(status,securityException.getSecureMessage());

		final StandardOutputter standardOutputter = new StandardOutputter(targetMediaType,response.getWriter(),standardResponse);
		standardOutputter.render();
		// Always stops the chain; the response is already written.
		return false;
	}
}
