/*
 * Adds a fixed set of configured headers to every response it wraps and refuses redirects to
 * locations that fail URL verification. The header list is built once, when the class initializes,
 * from two application properties. Application headers come first and the secure headers follow,
 * unless the property security.add_secure_response_headers turns the secure set off. A rejected
 * redirect is written to the security audit log and then reported to the caller as an IOException.
 */
package com.quatator.security.http;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.audit.SecurityAuditor;
import com.quatator.security.exception.URLVerificationFailedException;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecureHttpResponseWrapper extends HttpServletResponseWrapper {

    /**
     * The logger is named after the package, so its output is shared with the other classes in
     * this package.
     */
    private final static Logger LOGGER = LoggingManager.getLogger(SecureHttpResponseWrapper.class.getPackage()
            .getName());

    private static final String STANDARD_SECURE_RESPONSE_HEADERS_PROPERTY_NAME = "security.secure_response_headers";

    private static final String STANDARD_APPLICATION_STANDARD_RESPONSE_HEADERS_PROPERTY_NAME =
            "application.standard_response_headers";

    // Response headers are read once from the application properties when the class is loaded.
    private final static List<NameValuePair<String, String>> RESPONSE_HEADERS = loadAllResponseHeaders();

    /**
     * The switch defaults to true, so the secure headers are added unless the property is
     * explicitly false; when it is false, an empty list comes back and only the application
     * headers remain.
     */
    private static List<NameValuePair<String, String>> loadStandardSecureResponseHeaders() {
        boolean addSecureResponseHeaders = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
                "security.add_secure_response_headers", true);
        if (!addSecureResponseHeaders) return Collections.emptyList();
        List<NameValuePair<String, String>> stdSecureResponseHeaders = loadResponseHeaders(STANDARD_SECURE_RESPONSE_HEADERS_PROPERTY_NAME);
        LOGGER.info(String.format("The following standard secure HTTP headers were read from application properties " +
                "under property '%s': %s", STANDARD_SECURE_RESPONSE_HEADERS_PROPERTY_NAME, stdSecureResponseHeaders.toString()));
        return stdSecureResponseHeaders;
    }

    /**
     * loadResponseHeaders always returns a new ArrayList, which is why addAll can append to it
     * here before it is frozen as unmodifiable.
     */
    private static List<NameValuePair<String, String>> loadAllResponseHeaders() {
        List<NameValuePair<String, String>> responseHeaders = loadResponseHeaders(STANDARD_APPLICATION_STANDARD_RESPONSE_HEADERS_PROPERTY_NAME);
        LOGGER.info(String.format("The following application standard HTTP headers were read from application properties " +
                "under property '%s': %s", STANDARD_APPLICATION_STANDARD_RESPONSE_HEADERS_PROPERTY_NAME, responseHeaders.toString()));
        responseHeaders.addAll(loadStandardSecureResponseHeaders());
        return Collections.unmodifiableList(responseHeaders);
    }

    /**
     * Entries are separated by & and each name is separated from its value by ~, so "A~1&B~2;"
     * yields the pairs (A, 1) and (B, 2). A missing or empty property yields an empty list.
     */
    private static List<NameValuePair<String, String>> loadResponseHeaders(String responseHeaderPropertyName) {
        List<NameValuePair<String, String>> responseHeaders = new ArrayList<>();
        String secureResponseHeaders = AppProperties.getAppProperties().getStringProperty
                (responseHeaderPropertyName, null);
        if (!StringUtilities.isEmpty(secureResponseHeaders)) {
            String[] configuredSecureResponseHeaders = secureResponseHeaders.split("&");
            for (String configuredSecureResponseHeader : configuredSecureResponseHeaders) {
                // String.split drops trailing empty pieces, so an entry such as "A~" splits into
                // one piece and fails the check below; pieces after the second are not used.
                String[] nameValuePairValue = configuredSecureResponseHeader.split("~");
                // This runs while RESPONSE_HEADERS is being initialized, so a malformed entry
                // makes the class itself fail to initialize.
                if (nameValuePairValue.length < 2) {
                    throw new IllegalStateException(String.format("Invalid configuration found (name value pairs must be" +
                            " separated by tilda character with each entry ampersand separated) in acsi.properties " +
                            "under property '%s' : %s", responseHeaderPropertyName,
                            Arrays.toString(configuredSecureResponseHeaders)));
                }
                // Only one trailing semicolon is removed, so "x;;" becomes "x;".
                String value = nameValuePairValue[1];

                // Trim the ; value which is common in the header values.
                if (value.endsWith(";")) value = value.substring(0, value.length() - 1);
                LOGGER.info(String.format("Adding HTTP header %s=%s for delivery back to clients", nameValuePairValue[0], value));
                responseHeaders.add(new NameValuePair<>(nameValuePairValue[0], value));
            }
        }
        return responseHeaders;
    }

    public SecureHttpResponseWrapper(HttpServletResponse response) {
        super(response);

        // Add the common headers on construction.  This does add the headers if they are already found.
        for (NameValuePair<String, String> nameValue : RESPONSE_HEADERS) {
            // addHeader appends rather than replaces, so each wrapper built over the same response
            // adds every configured header again.
            response.addHeader(nameValue.getName(), nameValue.getValue());
        }
    }

    /**
     * Override the send redirect to check the redirect location for validity.
     */
    @Override
    public void sendRedirect(String location) throws IOException {
        // On rejection super.sendRedirect is never reached, so no redirect is sent to the client.
        boolean isSafe = SecurityModelFactory.get().getURLVerifier().isSafe(location);
        if (!isSafe) {
            String urlVerificationFailureMsg = ResourceBundleManager.get().getExceptionText(
                    "message.Security.URLVerificationFailure");
            // The rejected location is substituted into the localized exception text, so it
            // appears in both the audit record and the thrown exception.
            urlVerificationFailureMsg = ResourceBundleStringUtils.makeSubstitutions(urlVerificationFailureMsg,
                    location);
            URLVerificationFailedException ex = new URLVerificationFailedException(urlVerificationFailureMsg);
            // The audit record is written before the throw, so the rejection is recorded even if
            // the caller ignores the IOException; the request comes from the logging context
            // because this wrapper holds no reference to it.
            SecurityAuditor.writeAuditRecord(SecurityProfileManager.get().acquire(), LoggingContextStore
                    .getLoggingContext().getRequest(), null, ex);
            throw new IOException(ex);
        }
        super.sendRedirect(location);
    }

    /**
     * Returns the response information for detailed logging.
     *
     * @return the response information
     */
    @Override
    public String toString() {
        // Builds a multi-line dump with one line per header, then status, character encoding,
        // content type and locale, each ending in AppProperties.LINE_BREAK.
        StringBuilder info = new StringBuilder();
        info.append("Implementation Class=");
        info.append(getClass().getName());
        info.append(AppProperties.LINE_BREAK);
        for (String headerName : getHeaderNames()) {
            info.append("Header Name : ");
            info.append(headerName);
            info.append("\tValue : ");
            // getHeader returns a single value per name, so a header added more than once shows
            // only one of its values here.
            info.append(getHeader(headerName));
            info.append(AppProperties.LINE_BREAK);
        }
        info.append("HTTP status code=");
        info.append(getStatus());
        info.append(AppProperties.LINE_BREAK);
        info.append("Character Encoding=");
        info.append(getCharacterEncoding());
        info.append(AppProperties.LINE_BREAK);
        info.append("Content Type=");
        info.append(getContentType());
        info.append(AppProperties.LINE_BREAK);
        info.append("Locale=");
        info.append(getLocale());
        info.append(AppProperties.LINE_BREAK);
        return info.toString();
    }

}
