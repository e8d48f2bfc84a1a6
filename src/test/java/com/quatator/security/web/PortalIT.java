/*
 * Drives the deployed web application over HTTP with java.net.http clients, each holding its own
 * cookie store, so one client acts as one browser. Subjects are set up directly through the admin
 * provider. Tests then post the logon form and check status codes, Location headers and page text,
 * and they pull hidden fields such as returnTo and CSRF_TOKEN out of the HTML with regular
 * expressions to send them back. Mail is caught by a GreenMail SMTP server that runs only while a
 * test needs it, and audit rows are counted straight from the database.
 */
package com.quatator.security.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quatator.database.DatabaseAgent;
import com.quatator.security.admin.BuiltinAdminSecurityProfile;
import com.quatator.security.admin.SecurityAdminProvider;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.utils.APDate;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The web application as web.xml joins it, running in Jetty (started by the build before the integration tests).
 */
class PortalIT {

    private static final String BASE = "http://localhost:" + System.getProperty("jetty.http.port", "8080");

    /**
     * Each call gives a new cookie manager, so a fresh client has no session, and cookies set
     * during a client's logon travel only with that client's later requests.
     */
    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Extra headers are given as alternating names and values, such as "Accept",
     * "application/json", and they are set only when some are passed.
     */
    private static HttpResponse<String> get(final HttpClient client, final String path, final String... headers)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).GET();
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fields alternate between names and values. Values are URL-encoded as UTF-8 and names are
     * written as given, so ("a", "x y", "b", "1") gives the body a=x+y&b=1. A trailing name
     * without a value is dropped by the ix + 1 bound.
     */
    private static HttpResponse<String> post(final HttpClient client, final String path, final String... fields)
            throws Exception {
        StringBuilder body = new StringBuilder();
        for (int ix = 0; ix + 1 < fields.length; ix += 2) {
            body.append(body.length() == 0 ? "" : "&").append(fields[ix]).append('=')
                .append(URLEncoder.encode(fields[ix + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A password expiry of -1 days makes the password already expired at logon. The email address
     * is derived from the unique login id, so the forgot-password test can find this user alone.
     */
    private static ISubject newUser(final int passwordExpiresInDays) throws Exception {
        SecurityModelFactory factory = SecurityModelFactory.get();
        String loginId = "web" + System.nanoTime();
        ISubject subject = factory.createSubject(loginId, "secret-1");
        IUserInfo userInfo = factory.createUserInfo();
        userInfo.setName("Web", null, "User");
        userInfo.setEmailAddress(loginId + "@example.com");
        subject.setUserInfo(userInfo);
        APDate expiry = new APDate();
        expiry.get().add(Calendar.DAY_OF_MONTH, passwordExpiresInDays);
        subject.setPasswordExpirationDate(expiry);
        SecurityAdminProvider.create(BuiltinAdminSecurityProfile.get().getProfile()).addSubject(subject);
        return subject;
    }

    /**
     * The login id and password pairs go in front of any extra pairs; more = {"returnTo", "/x"}
     * gives six fields.
     */
    private static HttpResponse<String> logon(final HttpClient client, final String loginId, final String password,
            final String... more) throws Exception {
        String[] fields = new String[4 + more.length];
        fields[0] = "loginId";
        fields[1] = loginId;
        fields[2] = "password";
        fields[3] = password;
        System.arraycopy(more, 0, fields, 4, more.length);
        return post(client, "/ProcessLogonForm", fields);
    }

    /**
     * An empty string for a missing header lets the endsWith checks fail with the header shown
     * instead of throwing.
     */
    private static String location(final HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * The pattern is bound as a parameter to a LIKE match. count(*) always yields exactly one row,
     * so a single next() is enough.
     */
    private static int auditCount(final String table, final String column, final String like) throws Exception {
        try (Connection connection = DatabaseAgent.get().newConnection();
             PreparedStatement pstmt = connection.prepareStatement(
                     "select count(*) from " + table + " where " + column + " like ?")) {
            pstmt.setString(1, like);
            try (ResultSet rs = pstmt.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Without a session the protected page answers 401 with the logon page itself, along with the
     * anti-framing headers. The logon form page carries the nosniff header.
     */
    @Test
    void protectedPageWithoutSessionShowsTheLogonPageWithTheSecureHeaders() throws Exception {
        HttpResponse<String> response = get(client(), "/home/home.jsp");
        assertEquals(401, response.statusCode());
        assertTrue(response.body().contains("<h1>Log on</h1>"), response.body());
        assertEquals("DENY", response.headers().firstValue("X-Frame-Options").orElse(""));
        assertEquals("frame-ancestors 'none'", response.headers().firstValue("Content-Security-Policy").orElse(""));
        assertEquals("nosniff", get(client(), "/DisplayLogonForm").headers()
                .firstValue("X-Content-Type-Options").orElse(""));
    }

    /**
     * A wrong password is checked only through the message on the returned page. The right one
     * redirects with 302 to the home page, which then shows the login id and the full name built
     * from the first and last names.
     */
    @Test
    void logonLandsOnTheHomePageOrThePageAskedForAndAWrongPasswordShowsTheMessage() throws Exception {
        ISubject user = newUser(30);
        HttpClient client = client();
        HttpResponse<String> wrong = logon(client, user.getLoginId(), "wrong-1");
        assertTrue(wrong.body().contains("The login id or password is not correct."), wrong.body());

        HttpResponse<String> right = logon(client, user.getLoginId(), "secret-1");
        assertEquals(302, right.statusCode());
        assertTrue(location(right).endsWith("/home/home.jsp"), location(right));
        HttpResponse<String> home = get(client, "/home/home.jsp");
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("Logged on as " + user.getLoginId()), home.body());
        assertTrue(home.body().contains("Web User"));

        HttpClient returning = client();
        get(returning, "/DisplayLogonForm");
        // The 401 answer for the page asked for carries that page in a hidden returnTo field. The
        // regex reads it out, and posting it back with the logon redirects to exactly that page,
        // query included.
        HttpResponse<String> asked = get(returning, "/home/home.jsp?tab=2");
        Matcher returnTo = Pattern.compile("name=\"returnTo\" value=\"([^\"]+)\"").matcher(asked.body());
        assertTrue(returnTo.find(), asked.body());
        HttpResponse<String> back = logon(returning, user.getLoginId(), "secret-1", "returnTo", returnTo.group(1));
        assertEquals(302, back.statusCode());
        assertTrue(location(back).endsWith("/home/home.jsp?tab=2"), location(back));
    }

    /**
     * The expired password brings back a page with a newPassword field. Posting the old password
     * together with the new one redirects, and a fresh client can then log on with the new
     * password.
     */
    @Test
    void expiredPasswordLeadsToThePasswordChangePageAndTheNewPasswordLogsOn() throws Exception {
        ISubject user = newUser(-1);
        HttpClient client = client();
        HttpResponse<String> expired = logon(client, user.getLoginId(), "secret-1");
        assertTrue(expired.body().contains("name=\"newPassword\""), expired.body());

        HttpResponse<String> changed = logon(client, user.getLoginId(), "secret-1", "newPassword", "better-2");
        assertEquals(302, changed.statusCode());
        assertEquals(302, logon(client(), user.getLoginId(), "better-2").statusCode());
    }

    /**
     * A logoff post without the token taken from the home page is refused with 401. With the
     * token, the answer is the logon page, and the session no longer reaches the protected page.
     */
    @Test
    void logoffNeedsTheSessionsCsrfTokenAndEndsTheSession() throws Exception {
        ISubject user = newUser(30);
        HttpClient client = client();
        logon(client, user.getLoginId(), "secret-1");
        Matcher token = Pattern.compile("name=\"CSRF_TOKEN\" value=\"([0-9a-f]+)\"")
                .matcher(get(client, "/home/home.jsp").body());
        assertTrue(token.find());
        HttpResponse<String> forged = post(client, "/ProcessLogoff");
        assertEquals(401, forged.statusCode());
        assertTrue(forged.body().contains("could not be verified as coming from this application"), forged.body());

        HttpResponse<String> logoff = post(client, "/ProcessLogoff", "CSRF_TOKEN", token.group(1));
        assertEquals(200, logoff.statusCode());
        assertTrue(logoff.body().contains("<h1>Log on</h1>"));
        assertEquals(401, get(client, "/home/home.jsp").statusCode());
    }

    @Test
    void cookiesOfTheLogonRecoverALostSession() throws Exception {
        ISubject user = newUser(30);
        CookieManager cookies = new CookieManager();
        HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        logon(client, user.getLoginId(), "secret-1");
        // The loop runs over a copy, so removing JSESSIONID from the store cannot disturb it.
        // Dropping only that cookie stands for a lost session while the cookies set at logon
        // remain.
        for (HttpCookie cookie : new java.util.ArrayList<>(cookies.getCookieStore().getCookies())) {
            if ("JSESSIONID".equals(cookie.getName())) {
                cookies.getCookieStore().remove(null, cookie);
            }
        }
        // The remaining logon cookies let the server recover the subject, so the home page still
        // answers 200 for the same user.
        HttpResponse<String> home = get(client, "/home/home.jsp");
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("Logged on as " + user.getLoginId()));

        Matcher token = Pattern.compile("name=\"CSRF_TOKEN\" value=\"([0-9a-f]+)\"").matcher(home.body());
        assertTrue(token.find());
        // Logoff after a recovery must also clear what allowed the recovery, otherwise the next
        // request would be recovered again.
        post(client, "/ProcessLogoff", "CSRF_TOKEN", token.group(1));
        assertEquals(401, get(client, "/home/home.jsp").statusCode(), "the cookies of a recovery end with logoff");
    }

    /**
     * A forgot-password request mails a link of the form "open <url>" and leaves the password
     * unchanged. Following the link while no SMTP server runs reports that the mail could not be
     * sent and still changes nothing. With a server running again, the link mails a new password:
     * the new one logs on, the old one no longer does, and the link afterwards leads back to the
     * request page.
     */
    @Test
    void forgotPasswordMailsAConfirmationLinkThenANewPassword() throws Exception {
        ISubject user = newUser(30);
        String address = user.getUserInfo().getEmailAddress();
        GreenMail mailServer = new GreenMail(ServerSetupTest.SMTP);
        mailServer.start();
        String link;
        try {
            HttpResponse<String> asked = post(client(), "/ProcessForgotPassword", "emailAddress", address);
            assertTrue(asked.body().contains("A link that confirms your request"), asked.body());
            assertTrue(mailServer.waitForIncomingEmail(5000, 1));
            MimeMessage mail = mailServer.getReceivedMessages()[0];
            assertEquals(address, mail.getAllRecipients()[0].toString());
            Matcher open = Pattern.compile("open (\\S+)").matcher(GreenMailUtil.getBody(mail));
            assertTrue(open.find(), GreenMailUtil.getBody(mail));
            // The base is stripped so that get() can prepend it again.
            link = open.group(1).replace(BASE, "");
            assertEquals(302, logon(client(), user.getLoginId(), "secret-1").statusCode(), "asking changes nothing");
        } finally {
            mailServer.stop();
        }

        assertTrue(get(client(), link).body().contains("could not be sent"));
        assertEquals(302, logon(client(), user.getLoginId(), "secret-1").statusCode(), "no mail, no new password");

        mailServer = new GreenMail(ServerSetupTest.SMTP);
        mailServer.start();
        try {
            HttpResponse<String> sent = get(client(), link);
            assertTrue(sent.body().contains("A new password has been mailed to you."), sent.body());
            assertTrue(mailServer.waitForIncomingEmail(5000, 1));
            Matcher password = Pattern.compile("Your new password is ([0-9A-Za-z_-]+)\\.")
                    .matcher(GreenMailUtil.getBody(mailServer.getReceivedMessages()[0]));
            assertTrue(password.find());
            assertEquals(302, logon(client(), user.getLoginId(), password.group(1)).statusCode());
            // A failed logon answers 200 with the logon page, not a 302 redirect.
            assertEquals(200, logon(client(), user.getLoginId(), "secret-1").statusCode(), "the old one is gone");
            assertTrue(get(client(), link).body().contains("A link that confirms your request"), "a link works once");

            // An unknown address gives a message and the request form again, with no mail sent.
            HttpResponse<String> unknown = post(client(), "/ProcessForgotPassword",
                    "emailAddress", "nobody" + System.nanoTime() + "@example.com");
            assertTrue(unknown.body().contains("There is no user with the email address"), unknown.body());
            assertTrue(unknown.body().contains("name=\"emailAddress\""));
        } finally {
            mailServer.stop();
        }
    }

    /**
     * The returnTo is an absolute URL outside the configured valid start sequences. Logon answers
     * 200 with the logon page instead of redirecting, and exactly one audit record names the
     * target; the unique target keeps rows from earlier runs out of the count.
     */
    @Test
    void redirectOutsideTheValidUrlStartsIsRefusedAndAudited() throws Exception {
        ISubject user = newUser(30);
        String target = "/elsewhere" + System.nanoTime();
        HttpResponse<String> response = logon(client(), user.getLoginId(), "secret-1",
                "returnTo", "http://localhost:8080" + target);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<h1>Log on</h1>"));
        assertEquals(1, auditCount("audit_record", "description", "%" + target + "%"));
    }

    /**
     * A script tag in the value of a uniquely named parameter is refused with 400 and leaves
     * exactly one audit event naming the parameter. A quoted SQL condition and the value "perhaps"
     * for change are refused as well, while change=true passes and then meets the missing session
     * with 401.
     */
    @Test
    void suspiciousOrInvalidParametersAreRefusedWith400AndAudited() throws Exception {
        String marker = "x" + System.nanoTime();
        HttpResponse<String> script = get(client(), "/home/home.jsp?" + marker + "="
                + URLEncoder.encode("<script>alert(1)</script>", StandardCharsets.UTF_8));
        assertEquals(400, script.statusCode());
        assertEquals(1, auditCount("audit_event", "target_short_name", "%" + marker + "%"));

        assertEquals(400, get(client(), "/home/home.jsp?q="
                + URLEncoder.encode("1' or '1'='1", StandardCharsets.UTF_8)).statusCode());
        assertEquals(400, get(client(), "/home/home.jsp?change=perhaps").statusCode());
        assertEquals(401, get(client(), "/home/home.jsp?change=true").statusCode());
    }

    /**
     * With an Accept header asking for JSON, the authentication failure comes back as a JSON body
     * whose status is AUTHENTICATION_FAILURE, not as the logon page.
     */
    @Test
    void apiRequestFailingAuthenticationGets401WithAJsonBody() throws Exception {
        HttpResponse<String> response = get(client(), "/api/subjects", "Accept", "application/json");
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(response.body().startsWith("{\"status\":\"AUTHENTICATION_FAILURE\""), response.body());
    }
}
