/*
 * The constructor must parse the parts before scanning, because the scan reads parameters through
 * getParameterMap, which merges the request's own parameters with the parsed form fields. The
 * getters take the wrapped request on each call instead of storing it, and a form field hides a
 * request parameter of the same name. The scan result is fixed at construction, so parameters that
 * appear in the request later are not checked.
 */
package com.quatator.security.http;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.validation.SQLInjectionContentValidator;
import com.quatator.security.validation.XSSContentValidator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * The parameters of a request: those of the wrapped request itself (so parameters added by a forward or include
 * show), and for a multipart/form-data request its form fields, read once; every uploaded file is saved to a
 * temporary file and recorded with {@link SecureFileAttachmentInfo#add}. Whether any parameter or header value
 * matches the configured XSS or SQL injection patterns is decided when the request is parsed.
 */
public class SecureHttpRequest {

    /**
     * Form fields in part order, each name mapped to all of its values; it stays empty for a
     * request that is not multipart.
     */
    private final Map<String, String[]> formFields = new LinkedHashMap<>();

    private final boolean questionableContent;

    public SecureHttpRequest(final HttpServletRequest request, final boolean isMultiPartRequest)
            throws SecurityException {
        if (isMultiPartRequest) {
            parseParts(request);
        }
        questionableContent = findQuestionableContent(request);
    }

    private void parseParts(final HttpServletRequest request) throws SecurityException {
        // Form field bytes are decoded with the request's character encoding, or UTF-8 when none
        // is set; an unknown encoding name makes Charset.forName throw unchecked, before the try
        // below.
        Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8
                : Charset.forName(request.getCharacterEncoding());
        try {
            for (Part part : request.getParts()) {
                // A part without a submitted file name is a form field; a repeated name adds
                // another value, so fields a=1 and then a=2 store ["1", "2"].
                if (part.getSubmittedFileName() == null) {
                    try (InputStream in = part.getInputStream()) {
                        formFields.put(part.getName(), append(formFields.get(part.getName()),
                                new String(in.readAllBytes(), charset)));
                    }
                } else {
                    // Each upload gets its own temporary file; REPLACE_EXISTING is needed because
                    // createTempFile has already created that file empty.
                    Path file = Files.createTempFile("upload", ".tmp");
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    SecureFileAttachmentInfo.add(new SecureFileAttachmentInfo(part.getName(), file.toString(),
                            part.getSubmittedFileName(), part.getSize(), part.getContentType()), request);
                }
            }
        } catch (IOException | ServletException exception) {
            // I/O and servlet failures while reading the parts become a wrapped SecurityException,
            // whose secure message keeps the details out of the client's view.
            throw SecurityException.createSecurityException(exception);
        }
    }

    /**
     * Returns a new array one element longer than values, with value last; when values is null the
     * result has one element.
     */
    private static String[] append(final String[] values, final String value) {
        List<String> all = new ArrayList<>();
        if (values != null) {
            Collections.addAll(all, values);
        }
        all.add(value);
        return all.toArray(new String[0]);
    }

    private boolean findQuestionableContent(final HttpServletRequest request) {
        // Returns at the first questionable value, checking parameters first and then every value
        // of every header.
        for (String[] values : getParameterMap(request).values()) {
            for (String value : values) {
                if (isQuestionable(value)) {
                    return true;
                }
            }
        }
        Enumeration<String> headerNames = request.getHeaderNames();
        // The servlet API lets getHeaderNames return null when header access is not allowed, so
        // the loop checks for it.
        while (headerNames != null && headerNames.hasMoreElements()) {
            Enumeration<String> values = request.getHeaders(headerNames.nextElement());
            while (values.hasMoreElements()) {
                if (isQuestionable(values.nextElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isQuestionable(final String value) {
        return XSSContentValidator.get().containsSuspiciousContent(value)
                || SQLInjectionContentValidator.get().containsSuspiciousContent(value);
    }

    /**
     * @return true when a parameter or header value matches the XSS or SQL injection patterns
     */
    public boolean containsQuestionableContent() {
        return questionableContent;
    }

    public String getParameter(final HttpServletRequest request, final String name) {
        String[] values = formFields.get(name);
        // A form field answers with its first value; otherwise the wrapped request's getParameter
        // is asked.
        return values == null ? request.getParameter(name) : values[0];
    }

    public String[] getParameterValues(final HttpServletRequest request, final String name) {
        String[] values = formFields.get(name);
        // A copy is returned so that callers cannot change the stored field values.
        return values == null ? request.getParameterValues(name) : values.clone();
    }

    public Enumeration<String> getParameterNames(final HttpServletRequest request) {
        // Request names come first, then form field names not already present, in insertion order
        // and without duplicates.
        Set<String> names = new LinkedHashSet<>(Collections.list(request.getParameterNames()));
        names.addAll(formFields.keySet());
        return Collections.enumeration(names);
    }

    public Map<String, String[]> getParameterMap(final HttpServletRequest request) {
        // Form fields are put last so they replace request parameters of the same name; the
        // returned map cannot be modified.
        Map<String, String[]> parameters = new LinkedHashMap<>(request.getParameterMap());
        parameters.putAll(formFields);
        return Collections.unmodifiableMap(parameters);
    }

    public String getHeader(final HttpServletRequest request, final String name) {
        return request.getHeader(name);
    }
}
