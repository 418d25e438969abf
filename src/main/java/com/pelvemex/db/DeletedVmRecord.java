/*
 * Row of the vm_deleted table in the configuration database, recording a removed VM by sample
 * time, its two uuids, names and optional JSON attributes. Batch inserts use its column list
 * together with either JDBC binding or literal SQL value text. Its has-row query and binder let an
 * insert skip rows whose timestamp and both uuids already exist. JSON attributes are stored as
 * text and parsed back when a row is read.
 */
package com.pelvemex.db;

import com.google.gson.Gson;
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

public class DeletedVmRecord implements BatchInsertableDataPoint, Serializable
{
    private long timestampInMs;
    private String pelvemexUuid;
    private String vcenterUuid;
    private String name;
    private String vcenterName;
    /**
     * Optional; null means no attributes, and the field is left out of equals and hashCode.
     */
    private VmRecordJsonAttributes jsonAttributes;
    
    public static final String TABLE_NAME = "vm_deleted";

    /**
     * Rows are identified by sample_ts, pelvemex_uuid and vcenter_uuid; in SQL "= ?" with a null
     * never matches, so a null uuid never finds an existing row.
     */
    public static final String HAS_ROW_QUERY = "SELECT sample_ts from vm_deleted " +
                                                   "WHERE sample_ts = ? " +
                                                   "AND pelvemex_uuid = ? " +
                                                   "AND vcenter_uuid = ? ";
    
    private static String[] COLUMNS = {
        "sample_ts",
        "pelvemex_uuid",
        "vcenter_uuid",
        "name",
        "vcenter_name",
        "json_attributes"
    };
    
    public DeletedVmRecord()
    {
    }
    
    public DeletedVmRecord(long timestampInMs, String pelvemexUuid, String vcenterUuid, String name, String vcenterName)
    {
        // Delegates with null attributes.
        this(timestampInMs, pelvemexUuid, vcenterUuid, name, vcenterName, null);
    }
    
    public DeletedVmRecord(long timestampInMs, String pelvemexUuid, String vcenterUuid, String name, String vcenterName, VmRecordJsonAttributes jsonAttributes)
    {
        this.timestampInMs = timestampInMs;
        this.pelvemexUuid = pelvemexUuid;
        this.vcenterUuid = vcenterUuid;
        this.name = name;
        this.vcenterName = vcenterName;
        this.jsonAttributes = jsonAttributes;
    }
    
    public String[] columns()
    {
        return DeletedVmRecord.COLUMNS;
    }
    
    public DatabaseId whichDatabase()
    {
        return DatabaseId.ConfigurationDatabase;
    }
    
    public void setTimestampInMs(long newValue)
    {
        this.timestampInMs = newValue;
    }
    
    public void setPelvemexUuid(String newValue)
    {
        this.pelvemexUuid = newValue;
    }
    
    public void setVcenterUuid(String newValue)
    {
        this.vcenterUuid = newValue;
    }
    
    public void setName(String newValue)
    {
        this.name = newValue;
    }
    
    public void setVcenterName(String newValue)
    {
        this.vcenterName = newValue;
    }
    
    public long getTimestampInMs()
    {
        return timestampInMs;
    }
    
    public String getPelvemexUuid()
    {
        return pelvemexUuid;
    }
    
    public String getVcenterUuid()
    {
        return vcenterUuid;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getVcenterName()
    {
        return vcenterName;
    }
    
    public VmRecordJsonAttributes getJsonAttributes()
    {
        return jsonAttributes;
    }
    
    public void setJsonAttributes(VmRecordJsonAttributes jsonAttributes)
    {
        this.jsonAttributes = jsonAttributes;
    }
    
    public void setDataPoint(ResultSet rs) throws SQLException
    {
        timestampInMs = rs.getTimestamp("sample_ts").getTime();
        pelvemexUuid = rs.getString("pelvemex_uuid");
        vcenterUuid = rs.getString("vcenter_uuid");
        name = rs.getString("name");
        vcenterName = rs.getString("vcenter_name");

        // Reset first so a null or unparsable json_attributes column leaves attributes null rather
        // than keeping an earlier value; parse errors are ignored.
        jsonAttributes = null;
        String jsonString = rs.getString("json_attributes");
        if (jsonString != null)
        {
            try 
            {
                jsonAttributes = VmRecordJsonAttributes.fromJson(jsonString);
            } 
            catch (Exception ignored) 
            {
            }
        } 
    }
    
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
        if (object.getClass() != this.getClass())
        {
            return false;
        }
        DeletedVmRecord rhs = (DeletedVmRecord) object;
        // jsonAttributes is not compared, so two records differing only in attributes are equal.
        return new EqualsBuilder()
            .append(getTimestampInMs(), rhs.getTimestampInMs())
            .append(this.getName(), rhs.getName())
            .append(this.getPelvemexUuid(), rhs.getPelvemexUuid())
            .append(this.getVcenterUuid(), rhs.getVcenterUuid())
            .append(this.getVcenterName(), rhs.getVcenterName())
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder()
            .append(getTimestampInMs())
            .append(getName())
            .append(getPelvemexUuid())
            .append(getVcenterUuid())
            .append(getVcenterName())
            .toHashCode();
    }

    /**
     * Binds six parameters in COLUMNS order; missing attributes are bound as SQL null.
     */
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException
    {
        int pos = 1;
        
        // sample_ts
        ps.setTimestamp(pos++, new Timestamp(timestampInMs));
        
        // pelvemex_uuid
        ps.setString(pos++, pelvemexUuid);
        
        // vcenter_uuid
        ps.setString(pos++, vcenterUuid);
        
        // name
        ps.setString(pos++, name);
        
        // vcenter_name
        ps.setString(pos++, vcenterName);
        
        // json_attributes
        if (jsonAttributes != null)
        {
            ps.setString(pos++, jsonAttributes.toJson());
        }
        else
        {
            ps.setString(pos++, null);
        }
    }
    
    public String hasRowQuery() {
        return HAS_ROW_QUERY;
    }
    
    /**
     * Binds parameters 1 to 3 in HAS_ROW_QUERY order: timestamp, pelvemex uuid, vcenter uuid.
     */
    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException
    {
        // pos starts at zero and is incremented before each set, so the binds land on indices 1, 2
        // and 3.
        int pos = 0;
        
        // bind the key columns used by HAS_ROW_QUERY
        pos++;
        ps.setTimestamp(pos, new Timestamp(getTimestampInMs()));
        pos++;
        ps.setString(pos, getPelvemexUuid());
        pos++;
        ps.setString(pos, getVcenterUuid());

    }
    
    // quotes a value as an SQL string literal, doubling embedded single quotes
    private static String quote(String value)
    {
        // String.valueOf turns a null into the text "null", so a null uuid or name is written as
        // 'null'. Example: O'Brien becomes 'O''Brien'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
    
    protected StringBuilder builder = null; 
    /**
     * Writes six comma-separated values in COLUMNS order, each string passed through quote.
     * Missing attributes become the empty literal '' here, whereas populatePreparedStatement binds
     * SQL null.
     */
    public StringBuilder insertValues() {
        builder = new StringBuilder();
        DateTime ts = new DateTime(this.timestampInMs);
        builder
          	.append("'" + ts.toString() + "',")
            .append(quote(this.pelvemexUuid) + ",")
            .append(quote(this.vcenterUuid) + ",")
            .append(quote(this.name) + ",")
            .append(quote(this.vcenterName) + ",");

        if (jsonAttributes != null) {
            builder.append(quote(jsonAttributes.toJson()));
        }
        else {
            builder.append("''");
        }
    	return builder;	
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("DeletedVmRecord [");
        buf.append("timestamp=").append(DateFormatISO8601.format(new Date(this.timestampInMs)));
        buf.append(", pelvemexUuid=").append(this.pelvemexUuid);
        buf.append(", vcenterUuid=").append(this.vcenterUuid);
        buf.append(", name=").append(this.name);
        buf.append(", vcenterName=").append(this.vcenterName);
        // Attributes appear only when present, so records without them print no trailing attribute
        // text.
        if (this.jsonAttributes != null)
        {
            buf.append(", ");
            buf.append(this.jsonAttributes.toString());
        }
        buf.append("]");
        return buf.toString();
    }
    
    /**
     * Serializes the non-static fields of this object through Gson reflection.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
