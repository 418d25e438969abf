/*
 * Represents one host performance sample as a row of host_perf_stats in the performance database
 * and moves it both ways. setDataPoint reads a result row by column name, while
 * populatePreparedStatement and insertValues write the six fields by position in the order given
 * by columns(). hasRowQuery together with populateHasRowStatement looks for an existing row by
 * timestamp and host id, and equals and hashCode compare all six fields.
 */
package com.pelvemex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PerfStatsNormalizedHostDataPoint implements BatchInsertableDataPoint {
    public static final Logger logger = Logger.getLogger("transactions");
    public Date sample_ts = null;
    public String host_id = null;
    public long cpu_usage_mhz = 0;
    public long cpu_usage_1000 = 0;
    public double mem_usage_mb = 0;
    public long mem_usage_1000 = 0;

    public PerfStatsNormalizedHostDataPoint() {
    }

    /**
     * Stores each argument as given with no scaling, so cpuUsagePercent and memUsagePercent land
     * unchanged in the _1000 fields.
     */
    public PerfStatsNormalizedHostDataPoint(Date timestamp, String computeResId, long cpuUsageMhz, long cpuUsagePercent, double memUsageMB, long memUsagePercent) {
        this.sample_ts = timestamp;
        this.host_id = computeResId;
        this.cpu_usage_mhz = cpuUsageMhz;
        this.cpu_usage_1000 = cpuUsagePercent;
        this.mem_usage_mb = memUsageMB;
        this.mem_usage_1000 = memUsagePercent;
    }

    @Override
    public String[] columns() {
        // This order is the positional contract for populatePreparedStatement and insertValues;
        // reordering one without the others shifts values into the wrong columns.
        String[] columnNames = {
                "sample_ts",
                "host_id",
                "cpu_usage_mhz",
                "cpu_usage_1000",
                "mem_usage_mb",
                "mem_usage_1000"
        };

        return columnNames;
    }

    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
        // A null result set leaves every field untouched.
        if (rs != null) {
            // Copies the millisecond value into a plain java.util.Date rather than keeping the
            // Timestamp subclass.
            sample_ts = new Date(rs.getTimestamp("sample_ts").getTime());
            host_id = rs.getString("host_id");
            cpu_usage_mhz = rs.getLong("cpu_usage_mhz");
            cpu_usage_1000 = rs.getLong("cpu_usage_1000");
            mem_usage_mb = rs.getDouble("mem_usage_mb");
            mem_usage_1000 = rs.getLong("mem_usage_1000");
        }
    }

    @Override
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
        int pos = 1;

        // sample_ts must be set, since its time is read here without a null check.
        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setString(pos++, host_id);
        ps.setLong(pos++, cpu_usage_mhz);
        ps.setLong(pos++, cpu_usage_1000);
        ps.setDouble(pos++, mem_usage_mb);
        ps.setLong(pos++, mem_usage_1000);
    }

    @Override
    public String hasRowQuery() {
        StringBuilder statement = new StringBuilder();

        DatabaseTransaction.appendSelect(statement, "*", "host_perf_stats");
        // Matches on timestamp and host id only, so a row with the same key but different usage
        // values still counts as present; populateHasRowStatement binds the two placeholders in
        // this order.
        statement.append(" WHERE sample_ts = ? AND host_id = ?");

        return statement.toString();
    }

    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
        int pos = 1;

        ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
        ps.setString(pos++, host_id);
    }

    @Override
    public StringBuilder insertValues() {
        StringBuilder builder = new StringBuilder();

        DateTime ts = new DateTime(sample_ts.getTime());
        // Produces one comma-separated value tuple with no parentheses and no trailing comma. The
        // timestamp, as Joda ISO text, and host_id go inside single quotes, while numbers are
        // bare; for example, host h1 with cpu 1200 gives '<ts>','h1',1200,... .
        builder.append("'" + ts.toString() + "',")
            .append("'" + host_id + "',")
            .append(cpu_usage_mhz + ",")
            .append(cpu_usage_1000 + ",")
            .append(mem_usage_mb + ",")
            .append(mem_usage_1000);
        return builder;
    }

    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal points always hash alike.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(sample_ts);
        builder.append(host_id);
        builder.append(cpu_usage_mhz);
        builder.append(cpu_usage_1000);
        builder.append(mem_usage_mb);
        builder.append(mem_usage_1000);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof also accepts subclasses, which are then compared on these six fields only.
        if (!(obj instanceof PerfStatsNormalizedHostDataPoint)) {
            return false;
        }

        PerfStatsNormalizedHostDataPoint other = (PerfStatsNormalizedHostDataPoint) obj;

        EqualsBuilder builder = new EqualsBuilder();
        builder.append(this.sample_ts, other.sample_ts);
        builder.append(this.host_id, other.host_id);
        builder.append(this.cpu_usage_mhz, other.cpu_usage_mhz);
        builder.append(this.cpu_usage_1000, other.cpu_usage_1000);
        builder.append(this.mem_usage_mb, other.mem_usage_mb);
        builder.append(this.mem_usage_1000, other.mem_usage_1000);
        return builder.isEquals();
    }

}
