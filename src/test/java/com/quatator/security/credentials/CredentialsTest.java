/*
 * Checks the credentials agent and the cookie agent through their public calls. Encryption must
 * depend on the value and the salt yet decrypt without the salt, and the command-line entry point
 * must give the same results as the agent. Password validation must enforce length and character
 * rules with fixed messages. User info must derive a full name and initials. A subject's cookies
 * must persist and rebuild the subject until they are overwritten with the removal marker. Servlet
 * requests are Mockito mocks.
 */
package com.quatator.security.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.quatator.id.Id;
import com.quatator.security.credentials.CredentialsAgent.EncodingType;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.factory.SecurityModelFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class CredentialsTest {

    private final CredentialsAgent agent = CredentialsAgent.get();

    @Test
    void encryptionDependsOnValueAndSaltAndDecryptsWithoutTheSalt() throws SecurityException {
        // The two-argument encrypt must equal the BASE64 form, so BASE64 is what that overload
        // produces. Changing either the salt or the value must change the output.
        String stored = agent.encrypt("secret-1", "alice", EncodingType.BASE64);
        assertEquals(stored, agent.encrypt("secret-1", "alice"), "the same value and salt give the same text");
        assertNotEquals(stored, agent.encrypt("secret-1", "bob"));
        assertNotEquals(stored, agent.encrypt("secret-2", "alice"));
        assertEquals("secret-1", agent.decrypt(stored, EncodingType.BASE64));

        // A null salt is accepted, and HEX output uses only lower-case hex digits.
        String hex = agent.encrypt("42", null, EncodingType.HEX);
        assertTrue(hex.matches("[0-9a-f]+"));
        assertEquals("42", agent.decrypt(hex, EncodingType.HEX));

        assertThrows(SecurityException.class, () -> agent.decrypt("not-encrypted", EncodingType.HEX));
    }

    @Test
    void commandLineEncryptsAndDecryptsAndShowsUsageOnBadArguments() throws SecurityException {
        // "encrypt value salt" prints the same text as encrypt, and "decrypt text" prints the
        // original value back.
        String stored = runCommandLine("encrypt", "secret-1", "alice");
        assertEquals(agent.encrypt("secret-1", "alice"), stored);
        assertEquals("secret-1", runCommandLine("decrypt", stored));

        // Printing usage when there are no arguments, and the identical usage for an unknown
        // command, shows that both cases take the same path.
        String usage = runCommandLine();
        assertTrue(usage.startsWith("Usage: java " + BuiltinCredentialsAgent.class.getName()), usage);
        assertEquals(usage, runCommandLine("scramble", "x"));
    }

    /**
     * Output is captured by swapping System.out. The finally block restores the original stream
     * even if main throws, so later output is not lost. Trimming drops the trailing line break.
     */
    private static String runCommandLine(final String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            BuiltinCredentialsAgent.main(args);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void passwordsMustKeepTheRules() throws SecurityException {
        // Twenty generated passwords must all pass the same rules that are applied to typed ones.
        for (int ix = 0; ix < 20; ix++) {
            agent.validatePassword(agent.generatePassword());
        }
        // These two sit on the bounds of 6 and 12 characters, and they show that hyphen and
        // underscore are allowed. One character fewer ("abc12") or more ("abcdef1234567") is
        // refused.
        agent.validatePassword("abc-12");
        agent.validatePassword("abcdef_12345");
        assertEquals("A password must have at least 6 characters.", assertThrows(SecurityException.class,
                () -> agent.validatePassword("abc12")).getMessage());
        assertThrows(SecurityException.class, () -> agent.validatePassword(null));
        assertEquals("A password may have at most 12 characters.", assertThrows(SecurityException.class,
                () -> agent.validatePassword("abcdef1234567")).getMessage());
        // A space is refused, and the message ends with the characters ": -_".
        assertTrue(assertThrows(SecurityException.class, () -> agent.validatePassword("abc 123"))
                .getMessage().endsWith(": -_"));
    }

    @Test
    void userInfoDerivesFullNameAndInitials() {
        IUserInfo userInfo = SecurityModelFactory.get().createUserInfo();
        // A null middle name is skipped, so the full name has single spaces and the initials have
        // two letters instead of three.
        userInfo.setName("Ann", null, "Cole");
        assertEquals("Ann Cole", userInfo.getFullName());
        assertEquals("AC", userInfo.getInitial());
        userInfo.setName("Ann", "Beth", "Cole");
        assertEquals("Ann Beth Cole", userInfo.getFullName());
        assertEquals("ABC", userInfo.getInitial());
    }

    @Test
    void cookiesGiveBackTheSubjectUnlessMarkedRemoved() throws SecurityException {
        SecurityModelFactory factory = SecurityModelFactory.get();
        ISubject subject = factory.createSubject(factory.createUserPrincipal(new Id(1234), "alice"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getScheme()).thenReturn("http");
        // Persisting adds two cookies to the subject, and the first of them is HttpOnly.
        CookieAgent.get().persist(subject, request, null);
        Cookie[] cookies = subject.getCookies();
        assertEquals(2, cookies.length);
        assertTrue(cookies[0].isHttpOnly());

        HttpServletRequest next = mock(HttpServletRequest.class);
        when(next.getCookies()).thenReturn(cookies);
        // The request carrying those cookies rebuilds the subject's id and login id, and the
        // subject is marked as recovered from the request.
        ISubject recovered = CookieAgent.get().build(next);
        assertEquals(new Id(1234), recovered.getId());
        assertEquals("alice", recovered.getLoginId());
        assertTrue(recovered.recoveredFromRequest());

        // The mock returns the same Cookie objects, so the removal is visible on them. Each gets
        // the value "_" and a max age of 0, and a later build returns null.
        CookieAgent.get().removeCookies(next, null);
        assertEquals("_", cookies[0].getValue());
        assertEquals(0, cookies[0].getMaxAge());
        assertNull(CookieAgent.get().build(next), "a cookie holding the removal marker counts as absent");
    }
}
