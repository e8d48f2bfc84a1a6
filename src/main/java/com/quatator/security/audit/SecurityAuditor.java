package com.quatator.security.audit;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.logging.syslog.SyslogPRI;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.text.StringUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Component for auditing the security of access to the application.
 *
 */
public final class SecurityAuditor {

  /** ap logger instance. */
  private static final Logger LOGGER =
    LoggingManager.getLogger(SecurityAuditor.class.getPackage().getName());

  /** audit link short name length. */
  private static final int TARGET_LINK_SHORT_NAME_MAX_LENGTH = 127;


  /**
   * Constructor.
   */
  private SecurityAuditor() {

  }

  /**
   * Write audit record.
   *
   * @param securityProfile the security profile
   * @param request the HTTP request object.
   * @param secondaryTarget an optional secondary target for the audit record
   * @param securityException the exception that caused the audit record
   */
  public static void writeAuditRecord(ISecurityProfile securityProfile, HttpServletRequest request,
          AuditLink secondaryTarget, SecurityException securityException) {

    // The audit link short name is the servlet path plus any query string, so a request for
    // "/login" with query "a=1" is recorded as "/login?a=1".
    String urlTargetLinkShortName = request.getServletPath();
    String queryString = request.getQueryString();
    if (!StringUtilities.isEmpty(queryString)) {
      urlTargetLinkShortName += "?" + queryString;
    }

    // Cut to at most 127 characters; a 200 character path and query keeps only its first 127.
    if (urlTargetLinkShortName.length() > TARGET_LINK_SHORT_NAME_MAX_LENGTH) {
      urlTargetLinkShortName = urlTargetLinkShortName.substring(0, TARGET_LINK_SHORT_NAME_MAX_LENGTH);
    }

    AuditLink urlTargetLink = AuditLink.create(new Id(), "urlId", urlTargetLinkShortName);

    AuditLink actor = null;

    if (securityProfile != null) {
      actor = securityProfile.getSubjectAuditLink();
    } else {

      // without a security profile the system is recorded as the actor.
      actor = AuditLink.createSystemLink();
    }

    // The record is built before the event is persisted so the log line below always gets it, even
    // when persisting fails.
    AuditRecord auditRecord = AuditRecord.create("front_door_access_tracking", actor,
         "access", urlTargetLink, secondaryTarget, securityException.getMessage(), false);

    try {
      AuditManager auditManager = new AuditManager();
      // Only an AuditMiscEvent is filled in and persisted; any other event type from the factory
      // is silently skipped, though the log record is still written.
      BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent("FRONT_DOOR", null, null);

      if (auditEvent instanceof AuditMiscEvent) {
        AuditMiscEvent miscEvent = (AuditMiscEvent)auditEvent;

        miscEvent.setActionCode("access");
        miscEvent.setActorShortName(actor.getShortName());
        miscEvent.setActorType(actor.getType());
        miscEvent.setActorValue(actor.getKey().toString());

        if (null != urlTargetLink) {
          miscEvent.setTargetShortName(urlTargetLink.getShortName());
          miscEvent.setTargetType(urlTargetLink.getType());
          miscEvent.setTargetValue(urlTargetLink.getKey().toString());
        }

        if (null != secondaryTarget) {
          miscEvent.setTargetShortName2(secondaryTarget.getShortName());
          miscEvent.setTargetType2(secondaryTarget.getType());
          miscEvent.setTargetValue2(secondaryTarget.getKey().toString());
        }

        // Zero marks the access as failed, matching the false success flag on the audit record.
        miscEvent.setSuccessFlag(0);

        miscEvent.setDecription(securityException.getMessage());

        auditManager.persist(auditEvent);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Unable to write security audit record.", e);

    }

    // Runs whether or not persisting succeeded.
    logAuditRecord(auditRecord, securityProfile, request, securityException);
  }



  /**
   * Log audit record.
   * @param auditRecord the audit record
   * @param securityProfile the security profile
   * @param request the HTTP request object
   * @param securityException the exception that caused the audit record
   */
  public static void logAuditRecord(AuditRecord auditRecord, ISecurityProfile securityProfile,
      HttpServletRequest request, SecurityException securityException) {

    // Every security audit log line carries this same fixed syslog priority.
    SyslogPRI syslogPRI = new SyslogPRI(4, 5);

    // The syslog priority, HTTP request and audit record are passed along as
    // extra logging parameters for Syslog formatting.
    Object[] extraLoggingParameters = new Object[] {syslogPRI, request, auditRecord};
    // The method name is reported as writeAuditRecord, the usual caller, rather than
    // logAuditRecord.
    LOGGER.logp(Level.WARNING, SecurityAuditor.class.getName(), "writeAuditRecord",
        securityException.getMessage(), extraLoggingParameters);
  }
}
