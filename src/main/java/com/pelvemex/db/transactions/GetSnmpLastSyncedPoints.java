package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.SnmpLastSyncedPoints;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetSnmpLastSyncedPoints extends DatabaseTransaction<SnmpLastSyncedPoints> {

    String hostname = null;

    public GetSnmpLastSyncedPoints(String hostname) {
        this.hostname = hostname;
    }

    @Override
    protected SnmpLastSyncedPoints executeImpl() throws SQLException {

        PreparedStatement st = prepareStatement("SELECT * FROM snmp_last_synced_points WHERE hostname = ?");
        st.setString(1, hostname);
        ResultSet rs1 = st.executeQuery();

        st = prepareStatement("SELECT * FROM last_synced_points WHERE hostname = ?");
        st.setString(1, hostname);
        ResultSet rs2 = st.executeQuery();

        return toLastSyncedPoints(rs1, rs2);
    }

    /**
     * Merges the row for this host from snmp_last_synced_points with notifications_seqnum from
     * last_synced_points. Returns null only when neither table has a row.
     */
    public static SnmpLastSyncedPoints toLastSyncedPoints(ResultSet rs1, ResultSet rs2) throws SQLException {
        SnmpLastSyncedPoints p = null;

        // If several rows match, each one overwrites the previous, so the last row read wins.
        while (rs1.next()) {
            p = new SnmpLastSyncedPoints();
            p.id = rs1.getInt("id");
            p.hostname = rs1.getString("hostname");
            p.dbGeneration = rs1.getLong("db_generation");
            p.snmpNotificationsSeqnum = rs1.getInt("snmp_notifications_seqnum");
            p.supportNotificationsSeqnum = rs1.getInt("support_notifications_seqnum");
            p.userMessagesSeqNum = rs1.getInt("usermsgs_seqnum");
            p.supportMessagesSeqNum = rs1.getInt("supportmsgs_seqnum");
            p.alertsTime = rs1.getLong("alerts_time");
            p.notificationPoliciesTime = rs1.getLong("notification_policies_time");
        }

        while (rs2.next()) {
            // The host may only have a row in last_synced_points
            if (p == null) {
                p = new SnmpLastSyncedPoints();
            }
            p.notificationsSeqnum = rs2.getInt("notifications_seqnum");
        }

        return p;
    }
}
