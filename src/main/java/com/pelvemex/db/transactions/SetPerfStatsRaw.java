/*
 * Inserts one raw performance data point as a row in the performance database, with the same flow
 * as the normalized writer. A public method picks the table and stores the point, then the
 * inherited execute() runs executeImpl. executeImpl builds the INSERT from the point's columns,
 * lets the point bind its values, and throws if nothing was written. Vm and repl points each have
 * a regular table and a _realtime table that take the same point type.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsRawDataPoint;
import com.pelvemex.db.PerfStatsRawReplDataPoint;
import com.pelvemex.db.PerfStatsRawSystemDataPoint;
import com.pelvemex.db.PerfStatsRawVmDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SetPerfStatsRaw extends DatabaseTransaction
{

    private PerfStatsRawDataPoint   rawDataPoint = null;
    /**
     * Set by every public method before execute(), and it keeps the last call's value afterwards.
     */
    private String                  tableName = null;
    
    public SetPerfStatsRaw()
    {
        this.rawDataPoint = null;
    }
    
    @Override
    protected DatabaseOperation.DatabaseId whichDatabase()
    {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }
        
    public void systemStats( PerfStatsRawSystemDataPoint dp ) 
            throws PersistenceException
    {
        this.rawDataPoint = dp;
        this.tableName = "system_perf_stats_raw";
        this.execute();
    }
    
    public void vmStats( PerfStatsRawVmDataPoint dp ) 
            throws PersistenceException
    {
        this.rawDataPoint = dp;
        this.tableName = "vm_perf_stats_raw";
        this.execute();
    }
    
    public void replStats( PerfStatsRawReplDataPoint dp ) 
            throws PersistenceException
    {
        this.rawDataPoint = dp;
        this.tableName = "repl_perf_stats_raw";
        this.execute();
    }
    
    public void vmStatsRealtime( PerfStatsRawVmDataPoint dp ) 
            throws PersistenceException
    {
        this.rawDataPoint = dp;
        this.tableName = "vm_perf_stats_raw_realtime";
        this.execute();
    }
    
    public void replStatsRealtime( PerfStatsRawReplDataPoint dp ) 
            throws PersistenceException
    {
        this.rawDataPoint = dp;
        this.tableName = "repl_perf_stats_raw_realtime";
        this.execute();
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException
    {
        StringBuilder   statement = new StringBuilder();
        
        DatabaseTransaction.appendInsert(
                statement,
                DatabaseTransaction.joinColumns(this.rawDataPoint.columns()),
                DatabaseTransaction.generatePSPlaceholders(this.rawDataPoint.columns()),
                this.tableName);
        
        String  insert = statement.toString();
        PreparedStatement ps = this.prepareStatement(insert);

        // Binding must follow columns() order, because the placeholders were generated from that
        // same list.
        this.rawDataPoint.populatePreparedStatement(ps, this.conn);
        
        // A zero row count is reported as a PersistenceException that names both the statement and
        // the point.
        if ( ps.executeUpdate() == 0 )
        {
            throw new PersistenceException("INSERT failed: " + insert + this.rawDataPoint.toString());
        }
        return null;
    }

}
