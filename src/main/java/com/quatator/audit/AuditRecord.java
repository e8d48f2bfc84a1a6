package com.quatator.audit;

import com.quatator.database.DatabaseAgent;
import com.quatator.logging.ExceptionLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One audited action: who (actor) did what (action) to which target, and whether it succeeded. Creating a record
 * stores it in the audit_record table of the APSRS database; a failure to store it is logged, not thrown.
 */
public final class AuditRecord {

    /**
     * Normalised once when the class loads, so every insert uses the table prefix configured at
     * that time.
     */
    private static final String INSERT_STATEMENT = DatabaseAgent.get().normalizeSQLStatement(
            "insert into ${db_table_prefix}audit_record (category, actor_type, actor_key, actor_short_name,"
            + " action_code, target_type, target_key, target_short_name, target2_type, target2_key,"
            + " target2_short_name, description, success) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    private final String category;
    private final AuditLink actor;
    private final String actionCode;
    private final AuditLink target;
    private final AuditLink secondaryTarget;
    private final String description;
    private final boolean success;

    private AuditRecord(final String category, final AuditLink actor, final String actionCode,
            final AuditLink target, final AuditLink secondaryTarget, final String description, final boolean success) {
        this.category = category;
        this.actor = actor;
        this.actionCode = actionCode;
        this.target = target;
        this.secondaryTarget = secondaryTarget;
        this.description = description;
        this.success = success;
    }

    /**
     * Creates and stores a record.
     *
     * @param category the audit trail the record belongs to
     * @param actor who acted
     * @param actionCode what was done, such as "add"
     * @param target what it was done to
     * @param secondaryTarget a second party, such as the group a member was added to; may be null
     * @param description free text; may be null
     * @param success whether the action succeeded
     * @return the record
     */
    public static AuditRecord create(final String category, final AuditLink actor, final String actionCode,
            final AuditLink target, final AuditLink secondaryTarget, final String description, final boolean success) {
        AuditRecord auditRecord = new AuditRecord(category, actor, actionCode, target, secondaryTarget, description,
                success);
        // Stored before it is returned, but a storing failure is only logged, so callers get a
        // record even when no row was written.
        auditRecord.store();
        return auditRecord;
    }

    /**
     * Creates and stores a record without a secondary target.
     */
    public static AuditRecord create(final String category, final AuditLink actor, final String actionCode,
            final AuditLink target, final String description, final boolean success) {
        return create(category, actor, actionCode, target, null, description, success);
    }

    private void store() {
        // Each record uses its own auto-commit connection, so it is kept even when a surrounding
        // transaction on another connection rolls back.
        try (Connection connection = DatabaseAgent.get().newConnection();
             PreparedStatement pstmt = connection.prepareStatement(INSERT_STATEMENT)) {
            // Indexes follow the column order of INSERT_STATEMENT: 1 category, 2-4 actor, 5
            // action, 6-8 target, 9-11 secondary target, 12 description, 13 success. Change both
            // together.
            pstmt.setString(1, category);
            bindLink(pstmt, 2, actor);
            pstmt.setString(5, actionCode);
            bindLink(pstmt, 6, target);
            bindLink(pstmt, 9, secondaryTarget);
            pstmt.setString(12, description);
            pstmt.setBoolean(13, success);
            pstmt.executeUpdate();
        } catch (SQLException exception) {
            ExceptionLogger.log(exception, AuditRecord.class, "store");
        }
    }

    /**
     * Binds three consecutive parameters (type, key, short name) starting at index; a null link
     * binds three SQL nulls.
     */
    private static void bindLink(final PreparedStatement pstmt, final int index, final AuditLink link)
            throws SQLException {
        if (link == null) {
            pstmt.setNull(index, Types.VARCHAR);
            pstmt.setNull(index + 1, Types.INTEGER);
            pstmt.setNull(index + 2, Types.VARCHAR);
        } else {
            pstmt.setString(index, link.getType());
            // A link without a key stores 0, not null, unlike a missing link.
            pstmt.setInt(index + 1, link.getKey() == null ? 0 : link.getKey().intValue());
            pstmt.setString(index + 2, link.getShortName());
        }
    }

    @Override
    public String toString() {
        return "AuditRecord [category=" + category + ", actor=" + actor + ", action=" + actionCode + ", target="
                + target + ", secondaryTarget=" + secondaryTarget + ", description=" + description + ", success="
                + success + "]";
    }
}
