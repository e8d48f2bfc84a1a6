package com.quatator.constants;

import com.quatator.utils.AppProperties;

/**
 * The pages of the portal, as configured in acsi.properties.
 */
public final class PageConstantsProvider {

    /**
     * Not instantiable; only static lookups.
     */
    private PageConstantsProvider() {
    }

    /** @return the logon page (page.logon) */
    public static String getLoginPage() {
        // Each getter looks its property up on every call, with no default here.
        return AppProperties.getAppProperties().getStringProperty("page.logon");
    }

    /** @return the page shown after logging on (page.home) */
    public static String getHomePage() {
        return AppProperties.getAppProperties().getStringProperty("page.home");
    }

    /** @return the page where an expired password is changed (page.password_change) */
    public static String getPasswordChangePage() {
        return AppProperties.getAppProperties().getStringProperty("page.password_change");
    }

    /** @return the application error page (page.error) */
    public static String getErrorPage() {
        return AppProperties.getAppProperties().getStringProperty("page.error");
    }

    /** @return the name of the request attribute and parameter holding the page to return to after logon */
    public static String getReturnToPageAttributeName() {
        // One name serves both as a request attribute and as a request parameter.
        return AppProperties.getAppProperties().getStringProperty("page.return_to_attribute");
    }
}
