package com.quatator.audit.core;

import com.quatator.audit.AuditLink;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.DatabaseAgent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates audit events and stores them in the audit_event table of the APSRS database.
 */
public class AuditManager {

    /**
     * One shared factory; it holds no state.
     */
    private static final AuditEventFactory EVENT_FACTORY = new AuditEventFactory();

    /**
     * Creates the audit events.
     */
    public static final class AuditEventFactory {

        private AuditEventFactory() {
        }

        /**
         * @param eventType the kind of event, such as "FRONT_DOOR"
         * @param actor who acted; filled in on the event when given
         * @param target what was acted on; filled in on the event when given
         * @return a new event
         */
        public BaseAuditEvent createEvent(final String eventType, final AuditLink actor, final AuditLink target) {
            AuditMiscEvent event = new AuditMiscEvent(eventType);
            if (actor != null) {
                event.setActorShortName(actor.getShortName());
                event.setActorType(actor.getType());
                // String.valueOf turns a null key into the text "null" rather than leaving the
                // column unset.
                event.setActorValue(String.valueOf(actor.getKey()));
            }
            if (target != null) {
                event.setTargetShortName(target.getShortName());
                event.setTargetType(target.getType());
                event.setTargetValue(String.valueOf(target.getKey()));
            }
            return event;
        }
    }

    public static AuditEventFactory getAuditEventFactory() {
        return EVENT_FACTORY;
    }

    /**
     * Stores the event.
     *
     * @throws SQLException when it cannot be stored
     */
    public void persist(final BaseAuditEvent event) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        // Placeholders and values come from one pass over the ordered map, and the column list
        // from the same map's keys, so names and bound values line up.
        for (Map.Entry<String, Object> column : event.getColumnValues().entrySet()) {
            placeholders.append(placeholders.length() == 0 ? "?" : ", ?");
            values.add(column.getValue());
        }
        // Column names go into the SQL text; only values are bound as parameters.
        String statement = DatabaseAgent.get().normalizeSQLStatement("insert into ${db_table_prefix}audit_event ("
                + String.join(", ", event.getColumnValues().keySet()) + ") values (" + placeholders + ")");
        // Own auto-commit connection; unlike AuditRecord, a failure is thrown to the caller.
        try (Connection connection = DatabaseAgent.get().newConnection();
             PreparedStatement pstmt = connection.prepareStatement(statement)) {
            for (int ix = 0; ix < values.size(); ix++) {
                pstmt.setObject(ix + 1, values.get(ix));
            }
            pstmt.executeUpdate();
        }
    }
}
