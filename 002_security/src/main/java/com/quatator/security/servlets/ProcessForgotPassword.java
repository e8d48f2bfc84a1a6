package com.quatator.security.servlets;

import com.quatator.email.MailAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.utils.AppProperties;

import java.io.IOException;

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

    private static final String MAIL_FAILURE_TEXT = "The new password could not be mailed, so your password is unchanged. Please try again later.";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String emailAddress = request.getParameter("emailAddress");
            updatePassword(emailAddress);
        } catch (com.quatator.security.exception.SecurityException sse) {
            request.setAttribute("LOGON_STATUS", sse);
            request.setAttribute("bodyClass", "class=\"logon\"");
            request.setAttribute("NEXT_PAGE", "../logon/forgotPassword.jsp");
            forwardNextPage(request, response, "/site/site_shell.jsp");
            return;
        }
        request.setAttribute("bodyClass", "class=\"logon\"");
        request.setAttribute("NEXT_PAGE", "../logon/logon.jsp?change=true");
        forwardNextPage(request, response, "/site/site_shell.jsp");
    }

    private String updatePassword(String emailAddress)
            throws com.quatator.security.exception.SecurityException {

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
        CredentialsAgent.get().setCredentialValue(subject, "new_epassword",
                newUnencryptedPassword);
        // The new password is stored only once its mail is sent, so the old one stays when the
        // mail fails.
        sendMail(emailAddress, newUnencryptedPassword);
        securityProvider.modifySubject(null, subject);

        return newUnencryptedPassword;
    }

    private void sendMail(String emailAddress, String newUnencryptedPassword)
            throws com.quatator.security.exception.SecurityException {
        MailAgent mailAgent = new MailAgent();
        String[] recip = { emailAddress };
        AppProperties appProperties = AppProperties.getAppProperties();
        String message = "Your new password is " + newUnencryptedPassword
                + ". You can sign in at "
                + AppProperties.getAppProperties().getStringProperty(
                        "my_portal_app");
        try {
            mailAgent.postMail(recip, appProperties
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
