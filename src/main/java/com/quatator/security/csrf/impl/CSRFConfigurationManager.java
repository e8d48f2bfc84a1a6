package com.quatator.security.csrf.impl;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration holder for common parameters to the CSRF protection mechanisms. 
 * The default implementation can be overriden by extending this class and
 * pointing to that implementation in the <b>security.csrf_configuration_manager</b> configuration property.
 * 
 */
public class CSRFConfigurationManager {
	/**
	 * Built during class initialization, before LOGGER below is assigned; a failure here surfaces
	 * as an initialization error of this class.
	 */
	private static final CSRFConfigurationManager SINGLETON = createInstance();
	private static final Logger LOGGER = LoggingManager.getLogger(CSRFConfigurationManager.class.getPackage().getName());
	
	private final boolean isActive;
	private final List<CSRFConfigEntry> requestVerificationInclusionFilter;
	private final String csrfTokenTagName;
	
	/**
	 * Retrieves the singleton instance of the security configuration object.
	 * @return The singleton instance of the CSRF configuration manager.
	 */
	public static CSRFConfigurationManager get() {
		return SINGLETON;
	}
	
	/**
	 * Constructor. To customize this class extend this class and override the 
	 * <code>customInitialize()</code> method.
	 */
	public CSRFConfigurationManager() {
		AppProperties props = AppProperties.getAppProperties();
		
		this.isActive = props.getTrueFalseBooleanProperty("security.csrf_protection",true);
		this.csrfTokenTagName = props.getStringProperty("security.csrf_token_name","CSRF_TOKEN");		
		this.requestVerificationInclusionFilter = loadInclusionFilter();
	}
	
	private static List<CSRFConfigEntry> loadInclusionFilter()
	{
		List<String> filterList = AppProperties.getAppProperties().getPropertyAsTokens("security.csrf_uri_include_list", null, false);
		List<CSRFConfigEntry> configEntries = new ArrayList<>();
		
		for (String entry : filterList) {
			int leftParen = entry.indexOf('(');
			int rightParen = entry.indexOf(')');
			
			// Each entry must contain "(" before ")", as in FrontServlet(POST, GET); anything else
			// fails startup.
			if (leftParen > rightParen || leftParen == -1 || rightParen == -1) {
				throw new IllegalArgumentException(String.format("Invalid syntax found on CSRF entry: %s. Expecting format such as FrontServlet(POST, GET)", entry));
			}
			
			// Text after the closing parenthesis is ignored.
			String uri = entry.substring(0, leftParen);
			String methodsAsConfigured =  entry.substring(leftParen + 1, rightParen);
			// Methods are split on commas and trimmed, so "POST, GET" yields "POST" and "GET". "X()"
			// yields one empty method that matches nothing.
			String[] methods = methodsAsConfigured.split(",");
			
			for (String method : methods) {
				CSRFConfigEntry configEntry = new CSRFConfigEntry(uri, method.trim());
				configEntries.add(configEntry);
			}
		}
		
		return configEntries;
	}
	
	private static CSRFConfigurationManager createInstance() {
		try {
			CSRFConfigurationManager configurationManager = (CSRFConfigurationManager)GenericFactory.create("security.csrf_configuration_manager", CSRFConfigurationManager.class.getName());
			// Runs after the constructor, so overrides see the base configuration already loaded.
			configurationManager.customInitialize();
			return configurationManager;
		} catch (APException exception) {
			// Factory failure becomes unchecked, so it escapes static initialization of this
			// class.
			throw new IllegalArgumentException(exception);
		}
	}
	
	/**
	 * Allows classes extending this one to write additional initialization logic
	 * before this instance is used. The default implementation does nothing.
	 */
	protected void customInitialize() {
		
	}
	
	/**
	 * Determines whether or not the argument request falls into the list of requests
	 * that require CSRF protection as defined through property <b>security.csrf_uri_include_list</b>
	 * 
	 * @param request the http request to be verified. Null values are not tolerated.
	 * 
	 * @return True if this request belongs to the inclusion filter; otherwise, it returns false.
	 */
	public boolean shouldBeVerified(HttpServletRequest request) 
	{
		// First matching entry wins; an empty list means no request is selected by this filter.
		for (CSRFConfigEntry configEntry : this.requestVerificationInclusionFilter) {
			if (configEntry.matches(request)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the package logger appropriate to the current context.
	 * @return The logger instance with which messages will be 
	 * logged.
	 */
	public Logger getLogger() {
		return LOGGER;
	}

	/**
	 *	Verifies that this CSRF module is active. 
	 * 
	 * @return True if the CSRF protection mechanisms are enforced. False if they are turned off.
	 */
	public  boolean isActive() {
		return this.isActive;
	}

	/**
	 *	Retrieves the token variable name for the current configuration. 
	 * 
	 * @return The name under which the CSRF token must be 
	 * potentially stored in a page.
	 */
	public String getCSRFTokenTagName() {
		return this.csrfTokenTagName;
	}
	
	@Override
	public String toString() {
		return "CSRFConfigurationManager [isActive=" + this.isActive  + 
			", requestVerificationInclusionFilter="	+ this.requestVerificationInclusionFilter +
			", csrfTokenTagName=" + this.csrfTokenTagName + "]";
	}
}
