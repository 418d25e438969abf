/*
 * Carries one replication performance sample and binds it into a JDBC PreparedStatement. columns
 * lists the column names in exactly the order in which populatePreparedStatement binds the values,
 * so a caller can build the statement text from one and fill it with the other. equals compares
 * every field that gets bound, and treats two null UUIDs as equal.
 */
package com.pelvemex.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ReplPerformanceDataPoint {
    public long sample_ts = 0;
    public String vcenter_uuid = null;
    public String pelvemex_uuid = null;
    public long replId;
    public long replDestinationId;
    public long replTotalBytesRemaining = 0;
    public long replLogicalThroughput = 0;
    public long replPhysicalThroughput = 0;
    
    /**
     * Parameter cursor for populatePreparedStatement, reset to 1 on each call; transient keeps it
     * out of Java serialization.
     */
    protected transient int pos;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ReplPerformanceDataPoint dp = (ReplPerformanceDataPoint) obj;
        if (sample_ts != dp.sample_ts) {
            return false;
        }
        
        if (vcenter_uuid == null) {
            if (dp.vcenter_uuid != null)
                return false;
        } else if (!vcenter_uuid.equals(dp.vcenter_uuid))
            return false;
        
        if (pelvemex_uuid == null) {
            if (dp.pelvemex_uuid != null)
                return false;
        } else if (!pelvemex_uuid.equals(dp.pelvemex_uuid))
            return false;

        return ((replId == dp.replId)
                && (replDestinationId == dp.replDestinationId)
                && (replTotalBytesRemaining == dp.replTotalBytesRemaining)
                && (replLogicalThroughput == dp.replLogicalThroughput)
                && (replPhysicalThroughput == dp.replPhysicalThroughput));
    }

    /**
     * Builds a new array on each call, so callers may modify the result; repl_dest_id comes before
     * repl_id here, as it does in the bind order.
     */
    public String[] columns() {
        String[] REPL_COLUMNS = { "sample_ts", "repl_dest_id", "repl_id", "vcenter_uuid", "pelvemex_uuid",
                "repl_total_bytes_remaining", "repl_logical_throughput", "repl_physical_throughput" };
        return REPL_COLUMNS;
    }

    /**
     * Binds eight parameters at JDBC indexes 1 to 8 and returns 9, the next free index, so a
     * caller can keep binding after them.
     */
    public int populatePreparedStatement(PreparedStatement ps) throws SQLException {
        pos = 1;
        // sample_ts is read as epoch milliseconds, so the default 0 binds as the epoch start.
        ps.setTimestamp(pos++, new Timestamp(sample_ts));
        ps.setLong(pos++, replDestinationId);
        ps.setLong(pos++, replId);
        ps.setString(pos++, vcenter_uuid);
        ps.setString(pos++, pelvemex_uuid);
        ps.setLong(pos++, replTotalBytesRemaining);
        ps.setLong(pos++, replLogicalThroughput);
        ps.setLong(pos++, replPhysicalThroughput);

        return pos;
    }
}
