package com.quatator.security.http;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.validation.SQLInjectionContentValidator;
import com.quatator.security.validation.XSSContentValidator;

import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * The parameters of a request, parsed once. For a multipart/form-data request the form fields become parameters
 * and every uploaded file is saved to a temporary file and recorded with {@link SecureFileAttachmentInfo#add}.
 * Whether any parameter or header value matches the configured XSS or SQL injection patterns is decided when
 * the request is parsed.
 */
public class SecureHttpRequest {

    private final Map<String, String[]> parameters;

    private final boolean questionableContent;

    public SecureHttpRequest(final HttpServletRequest request, final boolean isMultiPartRequest)
            throws SecurityException {
        Map<String, String[]> parsed = new LinkedHashMap<>(request.getParameterMap());
        if (isMultiPartRequest) {
            parseParts(request, parsed);
        }
        parameters = Collections.unmodifiableMap(parsed);
        questionableContent = findQuestionableContent(request);
    }

    private static void parseParts(final HttpServletRequest request, final Map<String, String[]> parsed)
            throws SecurityException {
        Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8
                : Charset.forName(request.getCharacterEncoding());
        Map<String, String[]> fields = new LinkedHashMap<>();
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    fields.put(part.getName(), append(fields.get(part.getName()), read(part, charset)));
                } else {
                    Path file = Files.createTempFile("upload", ".tmp");
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    SecureFileAttachmentInfo.add(new SecureFileAttachmentInfo(part.getName(), file.toString(),
                            part.getSubmittedFileName(), part.getSize(), part.getContentType()), request);
                }
            }
            // the container may or may not have merged the form fields into its parameters already
            parsed.putAll(fields);
        } catch (IOException | ServletException exception) {
            throw SecurityException.createSecurityException(exception);
        }
    }

    private static String read(final Part part, final Charset charset) throws IOException {
        try (InputStream in = part.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new String(bytes.toByteArray(), charset);
        }
    }

    private static String[] append(final String[] values, final String value) {
        List<String> all = new ArrayList<>();
        if (values != null) {
            Collections.addAll(all, values);
        }
        all.add(value);
        return all.toArray(new String[0]);
    }

    private boolean findQuestionableContent(final HttpServletRequest request) {
        for (String[] values : parameters.values()) {
            for (String value : values) {
                if (isQuestionable(value)) {
                    return true;
                }
            }
        }
        Enumeration<String> headerNames = request.getHeaderNames();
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
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String[] getParameterValues(final HttpServletRequest request, final String name) {
        String[] values = parameters.get(name);
        return values == null ? null : values.clone();
    }

    public Enumeration<String> getParameterNames(final HttpServletRequest request) {
        return Collections.enumeration(parameters.keySet());
    }

    public Map<String, String[]> getParameterMap(final HttpServletRequest request) {
        return parameters;
    }

    public String getHeader(final HttpServletRequest request, final String name) {
        return request.getHeader(name);
    }
}
