package com.quatator.security.validation;

/**
 * Wrapper around our cross site scripting (XSS) validation logic.
 */
public final class XSSContentValidator extends SuspiciousContentValidator
{
	private static final String SECURITY_XSS_PATTERNS = "security.xss_patterns";
	
	/**
	 * Built when the class loads, so the property must already be readable then; the patterns are
	 * not reloaded if it later changes.
	 */
	private static final SuspiciousContentValidator SINGLETON = new XSSContentValidator();

	/**
	 * @return
	 * the shared XSS content validator instance.
	 */
	public static SuspiciousContentValidator get()
	{
		return SINGLETON;
	}
	
	/**
	 * Prevents outside instantiation.
	 */
	private XSSContentValidator()
	{
		// Every pattern is read from this property key.
		super (SECURITY_XSS_PATTERNS);
	}
}
