package com.quatator.email;

import com.quatator.utils.AppProperties;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;

/**
 * Sends plain text mail through the SMTP server named by email.smtp_host and email.smtp_port.
 */
public class MailAgent {

    /**
     * @param recipients the addresses to send to
     * @param subject the subject line
     * @param message the text
     * @param from the sender's address
     * @throws MessagingException when the mail cannot be sent
     * @throws NamingException when a mail session cannot be looked up
     */
    public void postMail(final String[] recipients, final String subject, final String message, final String from)
            throws MessagingException, NamingException {
        AppProperties appProperties = AppProperties.getAppProperties();
        Properties mailProperties = new Properties();
        mailProperties.put("mail.smtp.host", appProperties.getStringProperty("email.smtp_host", "localhost"));
        mailProperties.put("mail.smtp.port", appProperties.getStringProperty("email.smtp_port", "25"));
        // getInstance builds a new session on each call from the current properties, not a shared
        // default session.
        Session session = Session.getInstance(mailProperties);

        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(from));
        // Each address is parsed first; a malformed one throws AddressException, a
        // MessagingException, before anything is sent.
        InternetAddress[] addresses = new InternetAddress[recipients.length];
        for (int ix = 0; ix < recipients.length; ix++) {
            addresses[ix] = new InternetAddress(recipients[ix]);
        }
        // Every recipient goes in To, so each one sees the others.
        mimeMessage.setRecipients(Message.RecipientType.TO, addresses);
        mimeMessage.setSubject(subject);
        // Sent as text/plain.
        mimeMessage.setText(message);
        Transport.send(mimeMessage);
    }
}
