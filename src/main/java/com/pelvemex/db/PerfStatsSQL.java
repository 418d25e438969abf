/*
 * Holds table-name constants and static helpers that build pieces of SQL text for
 * performance-stats queries. The metricTo* methods map a Util.Metric to the column to order by,
 * the system and VM variants handling their own metrics and deferring the rest to
 * metricToCommonColumn. The where* helpers each append one condition to a caller's StringBuilder,
 * letting DatabaseTransaction.appendWhereOrAnd choose the joining keyword from the and flag. They
 * return true when they appended something; the single-value helpers return false when they skip,
 * while the list helpers return the incoming and flag. String values are embedded as quoted
 * literals with single quotes doubled by escapeLiteral.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * SQL routines for perf stats tables
 */
public class PerfStatsSQL
{
    public static final Logger logger = Logger.getLogger("sql");
    
    public static final String SYSTEM_STATS_RAW_TABLE = "system_perf_stats_raw";
    public static final String SYSTEM_STATS_TABLE = "system_perf_stats";
    public static final String SVG_STATS_TABLE = "svg_perf_stats";
    public static final String SVG_STATS_CURRENT_TABLE = "svg_perf_stats_current";
    public static final String VM_STATS_TABLE = "vm_perf_stats";
    public static final String VM_STATS_RAW_TABLE = "vm_perf_stats_raw";
    public static final String REPL_STATS_TABLE = "repl_perf_stats";
    public static final String REPL_STATS_RAW_TABLE = "repl_perf_stats_raw";
    public static final String VM_STATS_RAW_REALTIME_TABLE = "vm_perf_stats_raw_realtime";
    public static final String REPL_STATS_RAW_REALTIME_TABLE = "repl_perf_stats_raw_realtime";
    public static final String VD_STATS_TABLE = "vd_perf_stats";
    public static final String HOST_STATS_TABLE = "host_perf_stats";
    public static final String VM_CHANGE_RATE_TABLE = "vm_change_rate";
    public static final String NOTIFICATIONS_TABLE = "notifications";
    public static final String SYSTEM_STATS_CURRENT_TABLE = "system_perf_stats_current";
    public static final String VM_STATS_CURRENT_TABLE = "vm_perf_stats_current";
    public static final String VD_STATS_CURRENT_TABLE = "vd_perf_stats_current";
    public static final String VMVD_OLD_PERF_STATS_TABLE = "vmvd_old_perf_stats";

    public static final String SNAPSHOTS_TABLE = "snapshots";
    public static final String VM_DELETED_TABLE = "vm_deleted";
    public static final String VM_PERSISTENT = "vm_persistent";
    
    public static final String PHASETIMERS_TABLE = "phasetimers";
    public static final String PHASETIMER_STATS_TABLE = "phasetimer_stats";
    public static final String PHASETIMER_PHASE_STATS_TABLE = "phasetimer_phase_stats";
    
    /**
     * Only the three replication metrics get system-specific columns, e.g. REPLICATION_RATE orders
     * by src_physical_throughput; any other metric goes to metricToCommonColumn, which throws for
     * metrics it does not list.
     */
    public static String metricToColumnForSystem(Util.Metric metric)
    {
        String orderByColumn;
        switch(metric) {
        case REPLICATION_RATE:
            orderByColumn = "src_physical_throughput";
            break;
        case REPLICATION_RATE_INCOMING:
            orderByColumn = "dst_physical_throughput";
            break;
        case BYTES_REMAINING:
            orderByColumn = "logical_bytes_remaining";
            break;
        default:
            orderByColumn = metricToCommonColumn(metric);
            break;
        }
        
        return orderByColumn;
    }
    
    /**
     * Maps the same three replication metrics to VM columns and also accepts HOST_CPU_MEMORY; that
     * metric is only handled here, so passing it to metricToColumnForSystem falls through to
     * metricToCommonColumn and throws.
     */
    public static String metricToColumnForVM(Util.Metric metric)
    {
        String orderByColumn;
        switch(metric) {
        case REPLICATION_RATE:
            orderByColumn = "repl_physical_throughput";
            break;
        case REPLICATION_RATE_INCOMING:
            orderByColumn = "dst_repl_physical_throughput";
            break;
        case BYTES_REMAINING:
            orderByColumn = "repl_total_bytes_remaining";
            break;
        case HOST_CPU_MEMORY:
            orderByColumn = "vc_cpu_usage_1000";
            break;
        default:
            orderByColumn = metricToCommonColumn(metric);
            break;
        }
        
        return orderByColumn;
    }
    
    /**
     * NONE and TIMESTAMP both order by sample_ts; any metric not listed, including the replication
     * ones and HOST_CPU_MEMORY when called directly, raises a RuntimeException.
     */
    public static String metricToCommonColumn(Util.Metric metric)
    {
        String orderByColumn;
        switch(metric) {
        case NONE:
        case TIMESTAMP:
            orderByColumn = "sample_ts";
            break;
        case PERFORMANCE_RESOURCE:
            orderByColumn = "tru";
            break;
        case THROUGHPUT:
            orderByColumn = "total_bytes_ps";
            break;
        case IOPS:
            orderByColumn = "total_iops";
            break;
        case LATENCY:
            orderByColumn = "rpc_average_latency_us";
            break;
        case CACHE_HIT_RATIO:
            orderByColumn = "cache_hit_ratio";
            break;
        case USAGE:
            orderByColumn = "live_physical_bytes";
            break;
        default:
            throw new RuntimeException("tcInit: invalid metric");
        }
        
        return orderByColumn;
    }

    /**
     * Escape single quotes for use inside an SQL string literal
     */
    private static String escapeLiteral(String value) {
        // Doubling each quote keeps the value inside its literal: it's becomes it''s.
        if (value == null)
            return null;
        return value.replace("'", "''");
    }
    
    /**
     * Create time constraints
     */
    public static boolean whereTimestamp(StringBuilder statement, boolean and, Date startTs, Date endTs) {
        // No start time means no time condition and a false return; a missing end time defaults to
        // the current time.
        if (startTs == null)
            return false;
        
        if (endTs == null)
            endTs = new Date();
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        // A later end gives the half-open range from start up to but not including end, so a
        // sample exactly at endTs is excluded; equal times select that single instant, and an end
        // before the start throws instead of producing an empty range.
        if(endTs.after(startTs)) {
            statement.append("sample_ts >= '").append(DateFormatISO8601.format(startTs)).append("'")
                     .append(" AND ")
                     .append("sample_ts < '").append(DateFormatISO8601.format(endTs)).append("'");
        } else if(endTs.equals(startTs)) {
            statement.append(" sample_ts = '")
                    .append(DateFormatISO8601.format(startTs)).append("'");
        } else {
            throw new RuntimeException("whereTimestamp: non null timestamps in wrong order");
        }
        return true;
    }
    
    /**
     * Restrict to the latest sample per given uuid column
     */
    public static boolean whereLatestTimestamp(StringBuilder statement, boolean and, String tableName, String vUuid) {
         // Unlike the other helpers here it has no skip case: it always appends and returns true.
         DatabaseTransaction.appendWhereOrAnd(statement, and);
         // A row matches when its sample_ts equals the latest timestamp of its own group in
         // tableName. tableName and vUuid are inserted as given, so they must be a table name and
         // a column name.
         statement.append("(").append(vUuid).append(", sample_ts) IN (")
             .append("SELECT ").append(vUuid).append(", MAX(sample_ts) FROM ").append(tableName)
             .append(" GROUP BY ").append(vUuid)
             .append(") ");                         
         return true;
     }
    
    /**
     * Add file id argument to statement
     */
    public static boolean whereFileID(StringBuilder statement, boolean and, long file_id) {
        // -1 means no file filter; any other value, including 0, is appended as a bare number
        // without quotes.
        if (file_id == -1)
            return false;
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" file_id  = ");
        statement.append(file_id);
        
        return true;
    }

    /**
     * Add vdisk uuid argument to statement
     */
    public static boolean whereVDiskUUID(StringBuilder statement, boolean and, String uuid) {
        // The same pattern holds for the vcenter, svg and vm helpers below: a null uuid adds
        // nothing and returns false whatever and was, otherwise the escaped value is compared
        // inside single quotes.
        if (uuid == null)
            return false;
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" vdisk_uuid = '" + escapeLiteral(uuid) + "'");
        
        return true;
    }

    /**
     * Add vcenter uuid argument to statement
     */
    public static boolean whereVCenterUUID(StringBuilder statement, boolean and, String uuid) {
        if (uuid == null)
            return false;
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" vcenter_uuid = '" + escapeLiteral(uuid) + "'");
        
        return true;
    }

    /**
     * Add vcenter uuid collection argument to statement
     */
    public static boolean whereVCenterUuidIn(StringBuilder statement, boolean and, List<String> uuids) {
        // A null or empty list adds no condition and passes the and flag through.
        if (uuids == null || uuids.isEmpty())
            return and; // No vcenters set
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);

        statement.append(" vcenter_uuid IN (");
        // The first value opens with a quote and later ones with a comma and quote, so the list a,
        // b yields vcenter_uuid IN ('a','b') with no trailing comma.
        boolean first = true;
        for (String u : uuids) {
            if (!first) {
                statement.append(",'");
            } else
                {
                statement.append("'");
                first = false;
            }
            statement.append(escapeLiteral(u));
            statement.append("'");
        }
        statement.append(")");

        return true;
    }

    /**
     * Add svg uuid argument to statement
     */
    public static boolean whereSvgUUID(StringBuilder statement, boolean and, String uuid) {
        if (uuid == null)
            return false;
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" svg_uuid = '" + escapeLiteral(uuid) + "'");
        
        return true;
    }

    /**
     * Add svg uuid collection argument to statement
     */
    public static boolean whereSvgUuidIn(StringBuilder statement, boolean and, List<String> uuids) {
        // Same empty rule as whereVCenterUuidIn: a null or empty list adds nothing and returns and
        // unchanged.
        if (uuids == null || uuids.isEmpty())
            return and; // No svgs set
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);

        statement.append(" svg_uuid IN (");
        boolean first = true;
        for (String u : uuids) {
            if (!first) {
                statement.append(",'");
            } else
                {
                statement.append("'");
                first = false;
            }
            statement.append(escapeLiteral(u));
            statement.append("'");
        }
        statement.append(")");

        return true;
    }

    /**
     * Add vm uuid argument to statement
     */
    public static boolean whereVmUUID(StringBuilder statement, boolean and, String uuid) {
        if (uuid == null)
            return false;
        
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" vm_uuid = '" + escapeLiteral(uuid) + "'");
        
        return true;
    }
    
    /**
     * Always appended; keeps only rows whose cache_hit_ratio is above 0, and rows where it is NULL
     * fail the comparison too.
     */
    public static boolean whereCacheHitRatioNonzero(StringBuilder statement, boolean and) {
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" cache_hit_ratio > 0");
        return true;
    }
    
    /**
     * Add list of hosts to where clause
     */
    public static boolean whereHostIdIn(StringBuilder statement, boolean and, List<String> hostIds)
    {
        // CollectionUtils.isEmpty treats null and empty alike, matching the explicit checks in the
        // other list helpers; ids are escaped and quoted the same way.
        if (CollectionUtils.isEmpty(hostIds)) {
            return and;
        }
        DatabaseTransaction.appendWhereOrAnd(statement, and);
        statement.append(" host_id IN (");
        boolean first = true;
        for (String id : hostIds) {
            if (!first) {
                statement.append(",'");
            } else {
                statement.append("'");
                first = false;
            }
            statement.append(escapeLiteral(id));
            statement.append("'");
        }
        statement.append(")");
        return true;
    }
}
