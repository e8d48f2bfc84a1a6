/*
 * Each setter stores its value under a fixed audit_event column name in the map kept by
 * BaseAuditEvent, so the insert built by AuditManager.persist lists only the columns that were
 * set, in the order they were first set. Setting a column again replaces its value but keeps its
 * place.
 */
package com.quatator.audit.core.events;

/**
 * An audit event naming an actor and up to two targets, each by short name, type and value.
 */
public class AuditMiscEvent extends BaseAuditEvent {

    /**
     * The event type is put into the map first, so event_type is always the first column of the
     * insert.
     */
    public AuditMiscEvent(final String eventType) {
        super(eventType);
    }

    public void setActorShortName(final String value) {
        setColumnValue("actor_short_name", value);
    }

    public void setActorType(final String value) {
        setColumnValue("actor_type", value);
    }

    public void setActorValue(final String value) {
        setColumnValue("actor_value", value);
    }

    public void setTargetShortName(final String value) {
        setColumnValue("target_short_name", value);
    }

    public void setTargetType(final String value) {
        setColumnValue("target_type", value);
    }

    public void setTargetValue(final String value) {
        setColumnValue("target_value", value);
    }

    /**
     * Nothing shown calls the second-target setters; AuditEventFactory.createEvent fills only the
     * actor and target columns.
     */
    public void setTargetShortName2(final String value) {
        setColumnValue("target2_short_name", value);
    }

    public void setTargetType2(final String value) {
        setColumnValue("target2_type", value);
    }

    public void setTargetValue2(final String value) {
        setColumnValue("target2_value", value);
    }
}
