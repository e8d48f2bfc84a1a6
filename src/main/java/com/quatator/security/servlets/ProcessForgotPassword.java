package com.quatator.security.servlets;

import com.quatator.email.MailAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.constants.ISecurityConstants;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is called when the user given an E-Mail to sends a new password
 * to his/her mail account
 * 
 */

public class ProcessForgotPassword extends APBaseServlet {

    private static final long serialVersionUID = -987643211L;

    /**
     * Shown on the forgot-password page. Its claim holds because the subject is written back only
     * after the new-password mail is sent.
     */
    private static final String MAIL_FAILURE_TEXT = "The mail could not be sent, so your password is unchanged. Please try again later.";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Used when updatePassword returns a password, meaning the password was replaced and
        // mailed.
        String nextPage = "../logon/logon.jsp?change=true";
        try {
            String emailAddress = request.getParameter("emailAddress");
            // A null result means only the confirmation link was mailed, so the page asks the user
            // to check the mail.
            if (updatePassword(emailAddress, request) == null) {
                nextPage = "../logon/logon.jsp?confirm=true";
            }
        } catch (com.quatator.security.exception.SecurityException securityException) {
            // Lookup and mail failures return to the forgot-password page with the exception as
            // logon status. The return keeps the forward below from running a second time.
            request.setAttribute(ISecurityConstants.LOGON_STATUS, securityException);
            request.setAttribute("bodyClass", "class=\"logon\"");
            request.setAttribute("NEXT_PAGE", "../logon/forgotPassword.jsp");
            forwardNextPage(request, response, "/site/site_shell.jsp");
            return;
        }
        request.setAttribute("bodyClass", "class=\"logon\"");
        request.setAttribute("NEXT_PAGE", nextPage);
        forwardNextPage(request, response, "/site/site_shell.jsp");
    }

    /**
     * Replaces the password of the subject with the e-mail address when the request carries the
     * confirmation mailed to that address; otherwise mails the link that carries it.
     * @return the new password, or null when the confirmation link was mailed instead
     */
    private String updatePassword(String emailAddress, HttpServletRequest request)
            throws com.quatator.security.exception.SecurityException {

        // Generated on every call, but stored only when the request carries the matching
        // confirmation.
        String newUnencryptedPassword = CredentialsAgent.get()
                .generatePassword();

        ISecurityProvider securityProvider = getSecurityProfileManager()
                .getSecurityProvider();

        ISubject subject = securityProvider
                .getSubjectByEmailAddress(emailAddress);
        if (null == subject) {
            throw new com.quatator.security.exception.SecurityException(
                    "There is no user with the email address: " + emailAddress);
        }
        // The confirmation is the stored password encrypted, so only the mail's reader has it, and
        // it stops working once the password has changed.
        String confirmation = CredentialsAgent.get().encrypt(
                CredentialsAgent.get().getEncryptedCredentialValue(subject, CredentialsAgent.PASSWORD_CREDENTIAL_KEY),
                subject.getLoginId(), CredentialsAgent.EncodingType.HEX);
        // A request without a confirmation parameter gives null here, which never matches, so the
        // first request always mails the link.
        if (!confirmation.equals(request.getParameter("confirmation"))) {
            sendMail(emailAddress, "To have a new password mailed to you, open "
                    + request.getRequestURL() + "?emailAddress="
                    + URLEncoder.encode(emailAddress, StandardCharsets.UTF_8)
                    + "&confirmation=" + confirmation);
            return null;
        }
        CredentialsAgent.get().setCredentialValue(subject, CredentialsAgent.NEW_PASSWORD_CREDENTIAL_KEY,
                newUnencryptedPassword);
        // The new password is stored only once its mail is sent, so the old one stays when the
        // mail fails.
        sendMail(emailAddress, "Your new password is " + newUnencryptedPassword
                + ". You can sign in at "
                + AppProperties.getAppProperties().getStringProperty(
                        "my_portal_app"));
        securityProvider.modifySubject(null, subject);

        return newUnencryptedPassword;
    }

    /**
     * Both mail failures are logged and turned into the same SecurityException, so callers see
     * MAIL_FAILURE_TEXT whichever one occurred.
     */
    private void sendMail(String emailAddress, String message)
            throws com.quatator.security.exception.SecurityException {
        MailAgent mailAgent = new MailAgent();
        String[] recipients = { emailAddress };
        AppProperties appProperties = AppProperties.getAppProperties();
        try {
            mailAgent.postMail(recipients, appProperties
                    .getStringProperty("FORGOT_PASSWORD_SUBJECT"),
                    message,
                    appProperties.getStringProperty("email.from_address")
                    );

        } catch (MessagingException me) {
            ExceptionLogger.log(me, this.getClass(), "sendMail");
            throw new com.quatator.security.exception.SecurityException(MAIL_FAILURE_TEXT);
        } catch (NamingException ne) {
            ExceptionLogger.log(ne, this.getClass(), "sendMail");
            throw new com.quatator.security.exception.SecurityException(MAIL_FAILURE_TEXT);
        }
    }
}
