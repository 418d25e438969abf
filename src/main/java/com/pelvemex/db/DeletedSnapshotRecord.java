/*
 * Row of the snapshot_deleted table in the performance database, recording that a snapshot id was
 * deleted at a sample time. It supplies the column list, JDBC binding, result-set loading and
 * literal SQL value text that batch inserts use. No existence query is provided, so rows are never
 * checked for duplicates.
 */
package com.pelvemex.db;

import com.pelvemex.db.DatabaseOperation.DatabaseId;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.DateTime;

public class DeletedSnapshotRecord implements BatchInsertableDataPoint, Serializable
{
    public long timestampInMs;
    private long snapshotId;
    
    /**
     * Order matters: populatePreparedStatement binds and insertValues writes values in this same
     * order.
     */
    private static String[] COLUMNS = {
        "sample_ts",
        "snapshot_id"
    };
    
    public static final String TABLE_NAME = "snapshot_deleted";
    
    public DeletedSnapshotRecord()
    {
    }
    
    public DeletedSnapshotRecord(long timestampInMs, long snapshotId)
    {
        this.timestampInMs = timestampInMs;
        this.snapshotId = snapshotId;
    }
    
    public DatabaseId whichDatabase()
    {
        return DatabaseId.PerformanceDatabase;
    }
    
    public void setTimestampInMs(long newValue)
    {
        this.timestampInMs = newValue;
    }
    
    public void setSnapshotId(long newValue)
    {
        this.snapshotId = newValue;
    }
    
    public long getTimestampInMs()
    {
        return timestampInMs;
    }
    
    public long getSnapshotId()
    {
        return snapshotId;
    }
    
    public String[] columns()
    {
        return DeletedSnapshotRecord.COLUMNS;
    }

    /**
     * sample_ts must be non-null, since getTime is called on the returned Timestamp.
     */
    public void setDataPoint(ResultSet rs) throws SQLException
    {
        timestampInMs = rs.getTimestamp("sample_ts").getTime();
        snapshotId = rs.getLong("snapshot_id");
    }

    /**
     * Binds parameter 1 as the timestamp and 2 as the snapshot id; the connection argument is not
     * used.
     */
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException
    {
        int pos =1;
        
        // sample_ts
        ps.setTimestamp(pos++, new Timestamp(timestampInMs));
        
        // snapshot_id
        ps.setLong(pos++, snapshotId);
    }
    
    /**
     * Null here means no has-row query, so populateHasRowStatement below binds nothing.
     */
    public String hasRowQuery() {
        return null;
    }
    
    @Override
	public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
	}

    /**
     * Holds the most recent insertValues result; each call replaces it with a new builder.
     */
    protected StringBuilder builder = null; 
    public StringBuilder insertValues() {
        builder = new StringBuilder();
        DateTime ts = new DateTime(this.timestampInMs);
        // Produces one value group like "'<ISO-8601 time with offset>',7" for snapshot 7. The
        // timestamp is rendered by Joda DateTime in the JVM default zone and quoted; the id is
        // written unquoted.
        builder.append("'" + ts.toString() + "',")
            .append(this.snapshotId);
        
        return builder;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null)
        {
            return false;
        }
        if (object == this)
        {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a
        // DeletedSnapshotRecord.
        if (object.getClass() != this.getClass())
        {
            return false;
        }
        DeletedSnapshotRecord rhs = (DeletedSnapshotRecord) object;
        return new EqualsBuilder()
                        .append(getTimestampInMs(), rhs.getTimestampInMs())
                        .append(this.getSnapshotId(), rhs.getSnapshotId())
                        .isEquals();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Built from the same two fields that equals compares, so equal records hash alike.
        return new HashCodeBuilder()
                        .append(getTimestampInMs())
                        .append(getTimestampInMs())
                        .append(getSnapshotId())
                        .toHashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("timestamp=").append(DateFormatISO8601.format(new Date(this.timestampInMs)));
        buf.append(", snapshotId=").append(this.snapshotId);
        
        return buf.toString();
    }
}
