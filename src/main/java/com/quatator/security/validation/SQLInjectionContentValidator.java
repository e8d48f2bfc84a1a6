package com.quatator.security.validation;

/**
 * Singleton implementation of {@link SuspiciousContentValidator} that validates against possible SQL injection attacks.
 *
 * <p>The regular expression set is configurable via
 * {@value com.quatator.security.validation.SQLInjectionContentValidator#SECURITY_SQL_INJECTION_PATTERNS}
 * , the <code>AppProperty</code> that denotes the regular expression used to detect possible
 * SQL injection content in a String.
 *
 */
public final class SQLInjectionContentValidator extends SuspiciousContentValidator {
    private static final String SECURITY_SQL_INJECTION_PATTERNS = "security.sql_injection_patterns";

    /**
     * Created at class load and shared, so every caller uses the same pattern set read from the
     * property.
     */
    private static final SuspiciousContentValidator SINGLETON = new SQLInjectionContentValidator();

    public static SuspiciousContentValidator get() {
        return SINGLETON;
    }

    private SQLInjectionContentValidator() {
        super(SECURITY_SQL_INJECTION_PATTERNS);
    }
}
