/*
 * Writes one normalized performance data point as a single row in the performance database, with
 * the target table chosen by which public method is called. Each public method stores its data
 * point and a table name in the two fields, then calls the inherited execute(), through which
 * executeImpl reads both fields. executeImpl builds an INSERT from the point's own column list,
 * lets the point bind its values, and throws if no row was written. The fields keep the last
 * call's values, so each call sets both before executing.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PerfStatsNormalizedHostDataPoint;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSvgDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SetPerfStatsNormalized extends DatabaseTransaction
{
    
    /**
     * Data point for the current call. Its columns() list supplies both the column names and the
     * placeholder count, so the two always agree.
     */
    private BatchInsertableDataPoint    normalizedDataPoint = null;
    /**
     * Target table for the current call. For system, vm, vd and svg points, a _current method and
     * a plain method take the same point type but write to different tables.
     */
    private String                      tableName = null;
    
    public SetPerfStatsNormalized()
    {
        this.normalizedDataPoint = null;
    }
    
    @Override
    protected DatabaseOperation.DatabaseId whichDatabase()
    {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }
    
    public void systemStatsCurrent( PerfStatsNormalizedSystemDataPoint dataPoint ) 
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "system_perf_stats_current";
        this.execute();
    }
    
    public void vmStatsCurrent( PerfStatsNormalizedVmDataPoint dataPoint ) 
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "vm_perf_stats_current";
        this.execute();
    }
    
    public void vdStatsCurrent( PerfStatsNormalizedVdDataPoint dataPoint ) 
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "vd_perf_stats_current";
        this.execute();
    }
    
    public void systemStats( PerfStatsNormalizedSystemDataPoint dataPoint ) 
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "system_perf_stats";
        this.execute();
    }
    
    public void svgStats( PerfStatsNormalizedSvgDataPoint dataPoint )
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "svg_perf_stats";
        this.execute();
    }
    
    public void svgStatsCurrent( PerfStatsNormalizedSvgDataPoint dataPoint )
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "svg_perf_stats_current";
        this.execute();
    }
    
    public void vmStats( PerfStatsNormalizedVmDataPoint dataPoint )
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "vm_perf_stats";
        this.execute();
    }
    
    public void replStats( PerfStatsNormalizedReplDataPoint dataPoint )
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "repl_perf_stats";
        this.execute();
    }
    
    public void vdStats( PerfStatsNormalizedVdDataPoint dataPoint ) 
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "vd_perf_stats";
        this.execute();
    }
    
    public void hostStats( PerfStatsNormalizedHostDataPoint dataPoint )
            throws PersistenceException
    {
        this.normalizedDataPoint = dataPoint;
        this.tableName = "host_perf_stats";
        this.execute();
    }

    @Override
    protected Object executeImpl() 
            throws SQLException, PersistenceException
    {
        // The statement is rebuilt on every call because the table and the columns change with the
        // data point.
        StringBuilder   statement = new StringBuilder();
        
        DatabaseTransaction.appendInsert(
                statement,
                DatabaseTransaction.joinColumns(this.normalizedDataPoint.columns()),
                DatabaseTransaction.generatePSPlaceholders(this.normalizedDataPoint.columns()),
                this.tableName);
        
        String  insert = statement.toString();
        PreparedStatement ps = this.prepareStatement(insert);

        // The point must bind its values in columns() order, since the placeholders were generated
        // from that list; it is also handed the connection.
        this.normalizedDataPoint.populatePreparedStatement(ps, this.conn);
        
        // An update count of zero means no row was inserted, and the exception carries the SQL
        // text and the point's toString() to show which insert failed.
        if ( ps.executeUpdate() == 0 )
        {
            throw new PersistenceException("INSERT failed: " + insert + this.normalizedDataPoint.toString());
        }
        return null;
    }

}
