package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class SetSnmpLastSyncedPoints extends DatabaseTransaction<Object> {

    /**
     * Each constant carries the column it writes. That name is concatenated into SQL, so it must
     * exist in the target table.
     */
    public enum SyncedObjectType {
        DB_GENERATION("db_generation"),
        NOTIFICATIONS("notifications_seqnum"),
        SNMP_NOTIFICATIONS("snmp_notifications_seqnum"),
        SUPPORT_NOTIFICATION("support_notifications_seqnum"),
        USER_MESSAGES("usermsgs_seqnum"),
        SUPPORT_MESSAGES("supportmsgs_seqnum"),
        ALERTS_TIME("alerts_time"),
        NOTIFICATION_POLICIES_TIME("notification_policies_time");

        private String columnName;

        SyncedObjectType(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Matches the column name, not the constant name, ignoring case. For example,
         * "ALERTS_TIME" maps to ALERTS_TIME and "alerts_time" does too. Returns null when nothing
         * matches.
         */
        public static SyncedObjectType fromString(String s) {
            for (SyncedObjectType type : SyncedObjectType.values()) {
                if (type.columnName.equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return null;
        }
    }

    String hostname = null;
    SyncedObjectType syncedObjectType = null;
    long syncValue = -1;
    long lastKnownDatabaseGeneration;

    public SetSnmpLastSyncedPoints(String hostname, SyncedObjectType syncedObjectType, long syncValue, long lastKnownDatabaseGeneration) {
        // These checks run only when assertions are enabled.
        assert (StringUtils.isNotBlank(hostname)) : "hostname is blank";
        assert (syncedObjectType != null) : "syncedObjectType is null";

        this.hostname = hostname;
        this.syncedObjectType = syncedObjectType;
        this.syncValue = syncValue;
        this.lastKnownDatabaseGeneration = lastKnownDatabaseGeneration;
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        // Only NOTIFICATIONS is stored in last_synced_points. GetSnmpLastSyncedPoints reads
        // notifications_seqnum from that table as well.
        String tableName = "snmp_last_synced_points";
        if (SyncedObjectType.NOTIFICATIONS == syncedObjectType) {
            tableName = "last_synced_points";
        }

        PreparedStatement st = prepareStatement("SELECT * FROM " + tableName
                + " where hostname = ?");
        st.setString(1, hostname);

        ResultSet rs = st.executeQuery();

        String sql;
        boolean isDbGeneration = SyncedObjectType.DB_GENERATION == syncedObjectType;
        // Whether a row exists decides between update and insert. db_generation is written in both
        // cases.
        if (rs.next()) {
            // update mode
            sql = "UPDATE " + tableName + " SET "
                    + (isDbGeneration ? "" : " db_generation = ?, ")
                    + " " + syncedObjectType.getColumnName() + " = ? WHERE hostname = ?";
        } else {
            // insert mode
            sql = "INSERT INTO " + tableName
                    + " (" + (isDbGeneration ? "" : "db_generation, ") + syncedObjectType.getColumnName()
                    + " , hostname) values (" + (isDbGeneration ? "" : " ?,") + " ?, ? )";
        }

        st = prepareStatement(sql);
        // Both SQL forms take their parameters in the same order: db_generation (unless it is the
        // value itself), value, hostname.
        int idx = 1;
        if (!isDbGeneration) {
            st.setLong(idx++, lastKnownDatabaseGeneration);
        }

        if (isLong(syncedObjectType)) {
            st.setLong(idx, syncValue);
        } else {
            // Narrowing cast, so values beyond the int range wrap. For example, 2147483648 becomes
            // -2147483648.
            st.setInt(idx, (int) syncValue);
        }
        st.setString(idx + 1, hostname);

        int newRows = st.executeUpdate();
        // Zero affected rows throws, for an insert as well as an update.
        if (0 == newRows) {
            throw new PersistenceException("UPDATE failed: " + sql);
        }

        return null;
    }

    private boolean isLong(SyncedObjectType syncedObjectType) {
        return SyncedObjectType.ALERTS_TIME == syncedObjectType
                || SyncedObjectType.NOTIFICATION_POLICIES_TIME == syncedObjectType
                || SyncedObjectType.DB_GENERATION == syncedObjectType;
    }
}
