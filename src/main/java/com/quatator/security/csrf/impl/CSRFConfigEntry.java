package com.quatator.security.csrf.impl;

import com.quatator.http.HttpRequestHelper;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import javax.servlet.http.HttpServletRequest;

/**
 *  Implements a way to store the tokenized configuration information for CSRF protection.
 *
 */
public class CSRFConfigEntry {
	private static final String ASTERISK = "*";
	private final String uri;
	private final String method;
	
	/**
	 * Creates a new Config entry. The arguments will be stored as is with the 
	 * exception of the method name.
	 * @param uri 
	 * 		the normalized URI to match against (for instance frontservlet/xa), may contain wildcards at the end  
	 * @param method 
	 * 		the name of the method to match (for instance POST), may contain a wildcard for all methods.
	 */
	public CSRFConfigEntry(String uri, String method) {
		this.uri = uri;
		// A null method is treated as the wildcard.
		this.method = method != null ? method : ASTERISK; 
	}
		
	/**
	 * Compares the argument request with the security configuration held in this instance.
	 * 
	 * @param request the request to analyze. Null values are not tolerated.
	 * 
	 * @return True means that this configuration is suitable for this request.
	 */
	public boolean matches(HttpServletRequest request)
	{
		// A bare "*" URI matches every request regardless of method.
		boolean matches = this.uri.equals(ASTERISK); // allows short-circuit if the config entry was configured with an '*'
		
		if (matches) {
			return matches;
		}
		
		matches = this.method.equals(ASTERISK);
		
		if (!matches) {
			String reqMethod = request.getMethod();
			// The comparison is case sensitive, so "post" in configuration never matches a POST
			// request.
			matches = reqMethod.equals(this.method);
		}
		
		if (matches) {
			String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
			if (servletPath.startsWith("/")) {
				// Configured URIs carry no leading slash, so the request path is stripped to line
				// up with them.
				servletPath = servletPath.substring(1); // chop off the leading forward slash
			}
			
			// Prefix match: "frontservlet" also covers "frontservlet/xa" and "frontservletx".
			matches = servletPath.startsWith(this.uri);
		}
		
		return matches;
	}
	
	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(this.uri, this.method);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof CSRFConfigEntry) {
			CSRFConfigEntry other = (CSRFConfigEntry)obj;
			return EqualityChecker.areEqual(this.uri, other.uri, this.method, other.method);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "CSRFConfigEntry [uri=" + this.uri + ", method=" + this.method + "]";
	}
}
