package com.quatator.logging.syslog;

/**
 * The priority part of a syslog message (RFC 5424): facility and severity, shown as &lt;facility * 8 + severity&gt;.
 */
public final class SyslogPRI {

    private final int facility;
    private final int severity;

    public SyslogPRI(final int facility, final int severity) {
        this.facility = facility;
        this.severity = severity;
    }

    @Override
    public String toString() {
        // Values are used as given; facility 4 with severity 2 prints "<34>".
        return "<" + (facility * 8 + severity) + ">";
    }
}
