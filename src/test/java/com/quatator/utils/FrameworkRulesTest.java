/*
 * Checks the framework rules that the security code relies on. They cover how AppProperties reads
 * lists, numbers and booleans and when defaults apply, and how GenericFactory builds a class named
 * directly or through a property, with or without constructor arguments. They also cover how
 * message templates get their placeholders filled, and how APDate comparison decides password
 * expiry on Subject. The expected values come from the application's real property and message
 * files.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.factory.GenericFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.model.impl.Subject;
import com.quatator.security.profile.builtin.PortalSecurityProfile;
import com.quatator.security.validation.MaxSizeValidator;
import com.quatator.security.validation.RegExValidator;
import com.quatator.shared.APException;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class FrameworkRulesTest {

    private final AppProperties properties = AppProperties.getAppProperties();

    /**
     * security.valid_url_start_sequences is written on several lines: as tokens it gives three
     * entries, while as a string it gives only the first, "/home/". For an unset property the list
     * is empty and a default becomes one token, but a required one throws. A value that does not
     * parse as a number gives the int default, and a boolean is read only from true or false.
     */
    @Test
    void propertyGivenOnSeveralLinesIsAListAndDefaultsApplyOnlyWhenUnset() {
        List<String> sequences = properties.getPropertyAsTokens("security.valid_url_start_sequences", null, false);
        assertEquals(List.of("/home/", "/logon/", "/DisplayLogonForm"), sequences);
        assertEquals("/home/", properties.getStringProperty("security.valid_url_start_sequences", "x"));

        assertTrue(properties.getPropertyAsTokens("no.such.property", null, false).isEmpty());
        assertEquals(List.of("fallback"), properties.getPropertyAsTokens("no.such.property", "fallback", false));
        assertThrows(IllegalStateException.class, () -> properties.getPropertyAsTokens("no.such.property", null, true));

        assertEquals(128, properties.getIntProperty("security.csrf_token_repo_max_size", 7));
        assertEquals(7, properties.getIntProperty("no.such.property", 7));
        assertEquals(7, properties.getIntProperty("page.home", 7), "a value that is no number gives the default");
        assertTrue(properties.getTrueFalseBooleanProperty("security.csrf_protection", false));
        assertFalse(properties.getTrueFalseBooleanProperty("page.home", false), "neither true nor false");
        // values are taken as written: the backslashes of a pattern stay
        assertEquals("<\\s*script", properties.getPropertyAsTokens("security.xss_patterns").get(0));
    }

    /**
     * The first argument may be a property whose value names the class; when that property is
     * unset, the default class name is used. With true and "3", the string reaches
     * MaxSizeValidator's constructor as a limit of 3, so "1234" (4 characters) fails and "123"
     * passes. A missing class, a missing no-argument constructor and a throwing constructor all
     * surface as APException.
     */
    @Test
    void factoryCreatesTheClassNamedByAPropertyOrTheDefaultOrWithArguments() throws APException {
        assertInstanceOf(PortalSecurityProfile.class,
                GenericFactory.create("security.profile_classname", Subject.class.getName()));
        assertInstanceOf(Subject.class, GenericFactory.create("no.such.property", Subject.class.getName()));

        MaxSizeValidator withArgument = GenericFactory.create(MaxSizeValidator.class.getName(), true, "3");
        assertFalse(withArgument.isValid("p", "1234", null));
        assertTrue(withArgument.isValid("p", "123", null));

        assertThrows(APException.class, () -> GenericFactory.create("com.quatator.NoSuchClass"));
        assertThrows(APException.class, () -> GenericFactory.create(RegExValidator.class.getName(), true),
                "no constructor without arguments");
        assertThrows(APException.class, () -> GenericFactory.create(RegExValidator.class.getName(), true, "~"),
                "the constructor's own failure");
    }

    /**
     * Each {n} is replaced by the nth argument, counting from zero. In "{1} {0} {2}" with "a" and
     * "b", {1} becomes b and {0} becomes a, while {2} has no argument and stays as written.
     */
    @Test
    void messagesAreReadAndTheirPlaceholdersFilled() {
        String template = ResourceBundleManager.get().getExceptionText("message.Security.PasswordMinimumLength",
                Locale.ENGLISH);
        assertEquals("A password must have at least 6 characters.",
                ResourceBundleStringUtils.makeSubstitutions(template, "6"));
        assertEquals("b a {2}", ResourceBundleStringUtils.makeSubstitutions("{1} {0} {2}", "a", "b"));
    }

    /**
     * compare returns a value whose sign follows the time, and an APDate rebuilt from another's
     * timestamp compares as equal. A Subject with no expiry date is not expired, one expiring
     * tomorrow is not expired, and one that expired a minute ago is.
     */
    @Test
    void datesCompareByTimeAndDecideExpiry() {
        APDate now = new APDate();
        APDate later = new APDate();
        later.get().add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(APDate.compare(later, now) > 0);
        assertTrue(APDate.compare(now, later) < 0);
        assertEquals(0, APDate.compare(now, new APDate(now.getTimestamp())));

        Subject subject = new Subject();
        assertFalse(subject.hasPasswordExpired(), "no date set");
        subject.setPasswordExpirationDate(later);
        assertFalse(subject.hasPasswordExpired());
        APDate earlier = new APDate();
        earlier.get().add(Calendar.MINUTE, -1);
        subject.setPasswordExpirationDate(earlier);
        assertTrue(subject.hasPasswordExpired());
    }
}
