/*
 * Checks the request-protection pieces on Mockito mocks of servlet requests, parts and contexts.
 * These are the multipart request wrapper and its attachment store, XML and request-wide input
 * validation, the portal filter's REST detection and exclusion list, tear down when filter setup
 * fails, XSS stripping, guarded forwards and CSRF entry matching. Private parts of
 * InputValidationManager are reached by reflection so validators can be registered from spec
 * strings. Attachments are read back through the raw request's attributes, so the request mock
 * keeps attributes in a real map.
 */
package com.quatator.security.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.quatator.domXML.APDataCollection;
import com.quatator.security.exception.SuspiciousRequestException;
import com.quatator.security.filter.builtin.PortalSecurityFilter;
import com.quatator.security.http.SecureFileAttachmentInfo;
import com.quatator.security.http.SecureHttpRequestWrapper;
import com.quatator.security.csrf.impl.CSRFConfigEntry;
import com.quatator.security.validation.IInputValidator;
import com.quatator.security.validation.InputValidationManager;
import com.quatator.security.validation.XSSContentValidator;
import com.quatator.servlets.base.APBaseServlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class RequestProtectionTest {

    /**
     * A null file name marks a plain form field. getInputStream answers with a new stream on every
     * call, so the content can be read more than once.
     */
    private static Part part(final String name, final String fileName, final String content) throws Exception {
        Part part = mock(Part.class);
        when(part.getName()).thenReturn(name);
        when(part.getSubmittedFileName()).thenReturn(fileName);
        when(part.getSize()).thenReturn((long) content.length());
        when(part.getContentType()).thenReturn("text/plain");
        when(part.getInputStream()).thenAnswer(call -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return part;
    }

    /**
     * setAttribute writes into the given map and getAttribute reads from it, so whatever the
     * wrapper stores is visible to SecureFileAttachmentInfo through the same request. The
     * parameter map and header names are empty, so only the parts supply input.
     */
    private static HttpServletRequest request(final Map<String, Object> attributes) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getAttribute(org.mockito.ArgumentMatchers.anyString()))
                .thenAnswer(call -> attributes.get(call.<String>getArgument(0)));
        org.mockito.Mockito.doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
                .when(request).setAttribute(org.mockito.ArgumentMatchers.anyString(), org.mockito.ArgumentMatchers.any());
        when(request.getParameterMap()).thenReturn(Collections.emptyMap());
        when(request.getHeaderNames()).thenReturn(Collections.emptyEnumeration());
        return request;
    }

    @Test
    void multipartFieldsBecomeParametersAndFilesAttachments() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = request(attributes);
        List<Part> parts = List.of(part("title", null, "Quarterly"), part("report", "report.txt", "numbers"));
        when(request.getContentType()).thenReturn("multipart/form-data; boundary=xyz");
        when(request.getParts()).thenReturn(parts);

        // Building the wrapper splits the parts: fields become single-valued parameters and files
        // become attachments.
        SecureHttpRequestWrapper wrapper = new SecureHttpRequestWrapper(request);
        assertEquals("Quarterly", wrapper.getParameter("title"));
        assertArrayEquals(new String[] {"Quarterly"}, wrapper.getParameterMap().get("title"));
        assertFalse(wrapper.getSecureHttpRequest().containsQuestionableContent());

        assertEquals(1, SecureFileAttachmentInfo.size(request));
        SecureFileAttachmentInfo attachment = SecureFileAttachmentInfo.get(request, 0);
        assertEquals("report.txt", attachment.getFileName());
        assertEquals("report", attachment.getFieldName());
        try (InputStream in = attachment.getInputStream()) {
            assertEquals("numbers", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // delete returns true here for the stored attachment.
        assertTrue(attachment.delete());

        // Quote-and-equals text in a multipart field is not refused when the wrapper is built. It
        // is only flagged through containsQuestionableContent.
        List<Part> injection = List.of(part("note", null, "x' or '1'='1"));
        HttpServletRequest suspicious = request(new HashMap<>());
        when(suspicious.getContentType()).thenReturn("multipart/form-data; boundary=xyz");
        when(suspicious.getParts()).thenReturn(injection);
        assertTrue(new SecureHttpRequestWrapper(suspicious).getSecureHttpRequest().containsQuestionableContent());
    }

    @Test
    void xmlDocumentWithSuspiciousElementOrAttributeIsRefused() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        InputValidationManager manager = InputValidationManager.getValidationManager();

        // change="true" is accepted. Escaped script in element text, a semicolon and SQL text in
        // an id attribute, and change="perhaps" are each refused. The last case shows that
        // attribute values are checked by the validator configured for the attribute's name.
        manager.validateXMLDocument(xml("<order><line change=\"true\">two pens</line></order>"), request, response);
        assertThrows(SuspiciousRequestException.class, () -> manager.validateXMLDocument(
                xml("<order><line>two pens</line><note>&lt;script&gt;x()&lt;/script&gt;</note></order>"),
                request, response));
        assertThrows(SuspiciousRequestException.class, () -> manager.validateXMLDocument(
                xml("<order><line id=\"1; drop table subject \">pens</line></order>"), request, response));
        assertThrows(SuspiciousRequestException.class, () -> manager.validateXMLDocument(
                xml("<order><line change=\"perhaps\">pens</line></order>"), request, response),
                "the validator configured for the attribute's name");
    }

    private static APDataCollection xml(final String text) throws Exception {
        return new APDataCollection(new SAXBuilder().build(new StringReader(text)));
    }

    private static HttpServletRequest pathRequest(final String method, final String servletPath) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        when(request.getServletPath()).thenReturn(servletPath);
        return request;
    }

    /**
     * A request counts as REST when its path is under /api, when it accepts application/json, or
     * when it is a POST whose content type is not form-encoded. A POST with no content type at all
     * counts as REST.
     */
    @Test
    void restRequestsAreTheApiPathJsonPostsAndJsonAcceptingRequests() {
        PortalSecurityFilter filter = new PortalSecurityFilter();
        assertTrue(filter.isRestRequest(pathRequest("GET", "/api/subjects")));
        assertFalse(filter.isRestRequest(pathRequest("GET", "/home/home.jsp")));

        HttpServletRequest json = pathRequest("GET", "/home/home.jsp");
        when(json.getHeader("Accept")).thenReturn("application/json");
        assertTrue(filter.isRestRequest(json));

        HttpServletRequest form = pathRequest("POST", "/ProcessLogoff");
        when(form.getContentType()).thenReturn("application/x-www-form-urlencoded");
        assertFalse(filter.isRestRequest(form));
        assertTrue(filter.isRestRequest(pathRequest("POST", "/ProcessLogoff")), "a POST without content type");
    }

    @Test
    void exclusionListEntriesMatchWithinThePathButJsNotInJspPaths() throws Exception {
        PortalSecurityFilter filter = new PortalSecurityFilter();
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("security_filter_exclusion_list")).thenReturn(".js;/logon/");
        filter.init(config);
        assertTrue(filter.shouldExclude(pathRequest("GET", "/scripts/app.js")));
        assertTrue(filter.shouldExclude(pathRequest("GET", "/logon/logon.jsp")));
        assertFalse(filter.shouldExclude(pathRequest("GET", "/home/home.jsp")), ".js does not exclude .jsp");
        assertFalse(filter.shouldExclude(pathRequest("GET", "/home/../logon.js/../home.jsp")),
                "the path is normalised first");

        // Every path contains the empty string, so this checks that the blank entry between ";;"
        // is skipped and not matched.
        when(config.getInitParameter("security_filter_exclusion_list")).thenReturn("/logon/;;.js");
        filter.init(config);
        assertFalse(filter.shouldExclude(pathRequest("GET", "/home/home.jsp")), "an empty entry excludes nothing");
    }

    /** A filter whose own initialisation fails, as when the client goes away; it records its tear downs. */
    static final class FailingFilter extends SecurityFilter {
        /**
         * The list is static so the test can read the recorded tear downs after the filter
         * instance has been used.
         */
        static final List<String> TORN_DOWN = new java.util.ArrayList<>();

        @Override
        protected void customInitialize(final HttpServletRequest request, final HttpServletResponse response)
                throws java.io.IOException {
            // Fails during the filter's own setup with an IOException, which is not a
            // SecurityException.
            throw new java.io.IOException("the client went away");
        }

        @Override
        protected void customTearDown(final HttpServletRequest request, final HttpServletResponse response,
                final com.quatator.security.profile.ISecurityProfile securityProfile) {
            TORN_DOWN.add(request.getServletPath());
        }

        @Override
        protected boolean handleSecurityException(final com.quatator.security.exception.SecurityException exception,
                final HttpServletRequest request, final HttpServletResponse response,
                final com.quatator.security.profile.ISecurityProfile securityProfile) {
            return false;
        }
    }

    @Test
    void requestIsTornDownWhenTheChecksFailWithAnotherException() throws Exception {
        HttpServletRequest request = request(new HashMap<>());
        when(request.getServletPath()).thenReturn("/home/home.jsp");
        javax.servlet.FilterChain chain = mock(javax.servlet.FilterChain.class);
        assertThrows(java.io.IOException.class,
                () -> new FailingFilter().doFilter(request, mock(HttpServletResponse.class), chain));
        assertEquals(List.of("/home/home.jsp"), FailingFilter.TORN_DOWN);
        verify(chain, never()).doFilter(org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any());
    }

    @Test
    void requestWideValidatorsAllRunWithOptionsThatHoldCommas() throws Exception {
        java.lang.reflect.Method register = InputValidationManager.class
                .getDeclaredMethod("registerInputValidator", String.class, Map.class);
        register.setAccessible(true);
        Map<String, IInputValidator> validators = new HashMap<>();
        register.invoke(null, "*,com.quatator.security.validation.MaxSizeValidator,3", validators);
        register.invoke(null, "*,com.quatator.security.validation.RegExValidator,[0-9]{2,}~true", validators);
        java.lang.reflect.Constructor<InputValidationManager> create =
                InputValidationManager.class.getDeclaredConstructor(Map.class);
        create.setAccessible(true);
        InputValidationManager manager = create.newInstance(validators);

        HttpServletResponse response = mock(HttpServletResponse.class);
        // Traced: "ab1" passes both validators. "abcd" is 4 characters, over the limit of 3. "12"
        // is refused by the regex validator. The XML is still checked for XSS even though its
        // parameter passes.
        manager.validateRequest(parameter("q", "ab1"), response);
        assertThrows(SuspiciousRequestException.class, () -> manager.validateRequest(parameter("q", "abcd"), response));
        assertThrows(SuspiciousRequestException.class, () -> manager.validateRequest(parameter("q", "12"), response));
        assertThrows(SuspiciousRequestException.class, () -> manager.validateXMLDocument(
                xml("<a><b>&lt;script&gt;</b></a>"), parameter("q", "a"), response), "the XSS check of the XML");
    }

    private static HttpServletRequest parameter(final String name, final String value) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameterMap()).thenReturn(Map.of(name, new String[] {value}));
        return request;
    }

    @Test
    void strippingRemovesWhatTheRemovalItselfJoinsTogether() {
        // Stripping must repeat until nothing more can be removed. Deleting the inner tag text
        // here joins the rest into a new "<script" run, which must also go, leaving "a > b". In
        // the second case, removing "<iframe" forms "<script".
        assertEquals("a > b", XSSContentValidator.get().stripSuspiciousContent("a <<scriptscript> b"));
        assertEquals("x", XSSContentValidator.get().stripSuspiciousContent("x<sc<iframeript"));
    }

    @Test
    void forwardToAResourceTheVerifierRejectsShowsTheErrorPageInstead() throws Exception {
        ServletContext context = mock(ServletContext.class);
        RequestDispatcher errorPage = mock(RequestDispatcher.class);
        RequestDispatcher logonPage = mock(RequestDispatcher.class);
        when(context.getRequestDispatcher("/site/error.jsp")).thenReturn(errorPage);
        when(context.getRequestDispatcher("/logon/logon.jsp")).thenReturn(logonPage);
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpServletResponse response = mock(HttpServletResponse.class);

        // A target the verifier rejects gets status 400 and the error page, and no dispatcher is
        // ever requested for it. "/logon/readme.txt" is also rejected, while "/logon/logon.jsp" is
        // forwarded.
        APBaseServlet.forwardNextPage(context, request, response, "/WEB-INF/web.xml");
        verify(response).setStatus(400);
        verify(errorPage).forward(request, response);
        verify(context, never()).getRequestDispatcher("/WEB-INF/web.xml");

        APBaseServlet.forwardNextPage(context, request, response, "/logon/readme.txt");
        verify(errorPage, times(2)).forward(request, response);

        APBaseServlet.forwardNextPage(context, request, response, "/logon/logon.jsp");
        verify(logonPage).forward(request, response);
    }

    @Test
    void csrfEntryMatchesMethodExactlyAndUriAsPrefix() {
        CSRFConfigEntry entry = new CSRFConfigEntry("ProcessLogoff", "POST");
        assertTrue(entry.matches(pathRequest("POST", "/ProcessLogoff")));
        assertFalse(entry.matches(pathRequest("GET", "/ProcessLogoff")));
        assertFalse(entry.matches(pathRequest("POST", "/home/home.jsp")));
        assertTrue(new CSRFConfigEntry("ProcessLogoff", null).matches(pathRequest("GET", "/ProcessLogoff")));
        assertTrue(new CSRFConfigEntry("*", "PUT").matches(pathRequest("POST", "/anything")));
        assertFalse(new CSRFConfigEntry("ProcessLogoff", " GET").matches(pathRequest("GET", "/ProcessLogoff")),
                "the entry takes its method as given");
    }
}
