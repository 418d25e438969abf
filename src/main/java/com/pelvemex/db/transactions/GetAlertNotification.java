/*
 * Returns the latest notifiedtimestamp among support_notifications rows that have the set severity
 * and fall at or after minDate. Returns null when no row qualifies.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Gets the max notified timestamp of support notification.
 */
public class GetAlertNotification extends DatabaseOperation<Date> {
    /**
     * Public, so a caller can change the severity filter before execution.
     */
    public String severity = "a";
    public Date minDate;

    public GetAlertNotification(Date minDate) {
        this.minDate = minDate;
    }

    @Override
    protected Date executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement("SELECT MAX(notifiedtimestamp) FROM support_notifications WHERE severity = ? AND notifiedtimestamp >= ?");
        st.setString(1, severity);
        st.setTimestamp(2, new Timestamp(minDate.getTime()));

        ResultSet rs = st.executeQuery();
        if (rs == null) {
            return null;
        }

        if (rs.next()) {
            // PostgreSQL names an unaliased MAX column max, and the aggregate yields one row
            // holding NULL when nothing matches, which becomes null here.
            Timestamp max = rs.getTimestamp("max");
            if (max != null) {
                return new Date(max.getTime());
            }
            return null;
        }
        return null;
    }
}
