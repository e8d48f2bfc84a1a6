package com.quatator.audit.core.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audit event: its type and the values set on it, kept by the audit_event column they are stored in.
 */
public class BaseAuditEvent {

    /**
     * Linked so the insert lists columns in the order first set, with event_type always first.
     */
    private final Map<String, Object> columnValues = new LinkedHashMap<>();

    public BaseAuditEvent(final String eventType) {
        setColumnValue("event_type", eventType);
    }

    protected final void setColumnValue(final String columnName, final Object value) {
        columnValues.put(columnName, value);
    }

    /**
     * @return the values set, by column name, in the order they were set
     */
    public Map<String, Object> getColumnValues() {
        // A read-only view, not a copy: values set later show through.
        return Collections.unmodifiableMap(columnValues);
    }

    public void setActionCode(final String actionCode) {
        setColumnValue("action_code", actionCode);
    }

    /**
     * @param successFlag 1 for success, 0 for failure
     */
    public void setSuccessFlag(final int successFlag) {
        // Stored as an Integer, bound with setObject.
        setColumnValue("success_flag", successFlag);
    }

    public void setDecription(final String description) {
        setColumnValue("description", description);
    }
}
