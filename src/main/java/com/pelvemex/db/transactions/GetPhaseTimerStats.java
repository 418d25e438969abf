/*
 * Reads phase timer definitions and their recorded stats from the performance database. Each
 * public method stores its arguments in fields and calls execute, and executeImpl picks one query
 * by checking those fields in a fixed order: the all-records flag, then afterId, then
 * phaseTimerName, then filters. The fields are not cleared afterwards, so on a reused instance an
 * earlier call's settings still take part in that choice. Definition lookups read the phasetimers
 * table. getDatapoints runs two joined queries, one for timer stats and one for their phases, and
 * returns both lists in one pack.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A database transaction to retrieve phase timer stats.
 */
public class GetPhaseTimerStats extends DatabaseOperation {
    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Set only by getAllInfoRecords; when true it wins over every other mode in executeImpl.
     */
    private boolean getAllRecords = false;
    /**
     * -1 means no afterId lookup was asked for; getInfoRecordsAfterId asserts a value of 0 or
     * more, so -1 is not passed when assertions are enabled.
     */
    private long afterId = -1;
    private String phaseTimerName = null;
    private String version = null;
    private Map<String, String> filters = null;
    private boolean orderByNameAndTimestamp = false;
    /**
     * Row limit for the phasetimers queries; only getAllInfoRecords sets it, so the other record
     * lookups use whatever value the field already holds.
     */
    private int limitRecords = 0;
    /**
     * limitStats and limitPhaseStats cap the timer stats query and the phase stats query of
     * getDatapoints, each applied to its own query.
     */
    private int limitStats = 0;
    private int limitPhaseStats = 0;

    /**
     * Keys of the filters map that getDatapoints accepts; appendFilters looks them up with
     * containsKey, which compares by equals, and ignores any other key.
     */
    public static final String FILTER_SINCE = "since".intern();
    public static final String FILTER_UNTIL = "until".intern();
    public static final String FILTER_NAME = "phaseTimerName".intern();
    public static final String FILTER_VERSION = "version".intern();
    public static final String FILTER_STATS_ID = "statsId".intern();

    /**
     * Returns phasetimers rows in ascending id order, capped by limitRecords.
     */
    public List<PhaseTimerRecord> getAllInfoRecords(int limitRecords) throws PersistenceException {
        this.getAllRecords = true;
        this.limitRecords = limitRecords;
        @SuppressWarnings("unchecked")
        List<PhaseTimerRecord> records = (List<PhaseTimerRecord>) execute();
        return records;
    }

    /**
     * Returns rows whose id is strictly greater than afterId, in ascending order; with afterId 5
     * the first row returned can have id 6.
     */
    public List<PhaseTimerRecord> getInfoRecordsAfterId(long afterId) throws PersistenceException {
        assert (afterId >= 0) : "afterId is less than 0, it should be no less than 0.";
        this.afterId = afterId;
        @SuppressWarnings("unchecked")
        List<PhaseTimerRecord> records = (List<PhaseTimerRecord>) execute();
        return records;
    }

    /**
     * Returns the lowest-id row with this name and version, or null when none matches.
     */
    public PhaseTimerRecord getInfoRecordByNameAndVersion(String phaseTimerName, String version) throws PersistenceException {
        this.phaseTimerName = phaseTimerName;
        this.version = version;
        return (PhaseTimerRecord) execute();
    }

    /**
     * Takes effect only when filters is non-null; with a null map and no other mode set,
     * executeImpl has no branch to take and returns null. An empty map applies no filter at all.
     */
    public PhaseTimerStatsPack getDatapoints(Map<String, String> filters, boolean orderByNameAndTimestamp, int limitStats, int limitPhaseStats)
            throws PersistenceException {
        this.filters = filters;
        this.orderByNameAndTimestamp = orderByNameAndTimestamp;
        this.limitStats = limitStats;
        this.limitPhaseStats = limitPhaseStats;
        return (PhaseTimerStatsPack) execute();
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        Object result = null;
        // Only the first matching branch runs; if no field selects a mode, the result stays null.
        if (this.getAllRecords) {
            result = getAllRecordsInternal();
        } else if (this.afterId != -1) {
            result = getRecordsAfterIdInternal(this.afterId);
        } else if (this.phaseTimerName != null) {
            result = getRecordByNameAndVersionInternal(this.phaseTimerName, this.version);
        } else if (this.filters != null) {
            result = getDatapointsInternal(this.filters);
        }
        return result;
    }

    @Override
    public DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }

    /**
     * A null name never reaches this method because executeImpl checks for it; the asserts catch
     * an empty name only when the JVM runs with assertions enabled.
     */
    private PhaseTimerRecord getRecordByNameAndVersionInternal(String name, String version) throws SQLException {
        assert (name != null) : "record name is null, it should be non-null.";
        assert (!name.isEmpty()) : "record name is empty, it should be non-empty.";

        StringBuilder builder = new StringBuilder();
        appendSelect(builder, "*", "phasetimers");
        appendWhereAndString(builder, PhaseTimerRecord.NAME, name, false);
        appendWhereAndString(builder, PhaseTimerRecord.VERSION, version, true);

        // expect only 1 record, order by ID to be sure the first record is the smallest ID.
        appendOrderBy(builder, Ordering.ASCENDING, PhaseTimerRecord.ID);
        appendLimit(builder, this.limitRecords);

        logger.trace(builder.toString());
        PreparedStatement st = prepareStatement(builder.toString());
        ResultSet rs = st.executeQuery();

        PhaseTimerRecord record = new PhaseTimerRecord();
        // Only the first row is read, so any further rows with the same name and version are
        // ignored.
        if (rs.next()) {
            record.setRecord(rs);
            return record;
        }
        // No matching record.
        return null;

    }

    private List<PhaseTimerRecord> getAllRecordsInternal() throws SQLException {

        StringBuilder builder = new StringBuilder();
        appendSelect(builder, "*", "phasetimers");
        appendOrderBy(builder, Ordering.ASCENDING, PhaseTimerRecord.ID);
        appendLimit(builder, this.limitRecords);

        logger.trace(builder.toString());
        PreparedStatement st = prepareStatement(builder.toString());
        ResultSet rs = st.executeQuery();

        List<PhaseTimerRecord> results = new ArrayList<PhaseTimerRecord>();
        while (rs.next()) {
            PhaseTimerRecord record = new PhaseTimerRecord();
            record.setRecord(rs);
            results.add(record);
        }
        return results;
    }

    private List<PhaseTimerRecord> getRecordsAfterIdInternal(long afterId) throws SQLException {

        StringBuilder builder = new StringBuilder();
        appendSelect(builder, "*", "phasetimers");
        // afterId is a long, so the text built into the WHERE clause is always a plain number.
        builder.append(" WHERE " + "id > " + afterId + " ");
        appendOrderBy(builder, Ordering.ASCENDING, PhaseTimerRecord.ID);
        appendLimit(builder, this.limitRecords);

        logger.trace(builder.toString());
        PreparedStatement st = prepareStatement(builder.toString());
        ResultSet rs = st.executeQuery();

        List<PhaseTimerRecord> results = new ArrayList<PhaseTimerRecord>();
        while (rs.next()) {
            PhaseTimerRecord record = new PhaseTimerRecord();
            record.setRecord(rs);
            results.add(record);
        }
        return results;
    }

    /**
     * Both queries are built from the same filters map and from the current ordering and limit
     * fields, then run one after the other.
     */
    protected PhaseTimerStatsPack getDatapointsInternal(Map<String, String> filters) throws SQLException, PersistenceException {

        String queryTimers = generateQueryTimers(filters);
        String queryPhases = generateQueryPhases(filters);

        List<PhaseTimerDataPoint> timerDatapoints = getTimerDps(queryTimers);
        List<PhaseTimerPhaseDataPoint> phaseDatapoints = getPhaseDps(queryPhases);

        return new PhaseTimerStatsPack(timerDatapoints, phaseDatapoints);
    }

    private String generateQueryTimers(Map<String, String> filters) {
        StringBuilder builder = new StringBuilder();

        // The aliases info and stats must stay as they are, because appendFilters writes
        // conditions against info.name, info.version, stats.timestamp and stats.id, and the phase
        // query uses the same aliases.
        builder.append("SELECT info.name AS phasetimer_name, ").
                    append("info.version AS version, info.metadata AS info_metadata, ").
                    append("stats.id, stats.timestamp, stats.total_elapsed, stats.metadata ").
                append("FROM phasetimers AS info, phasetimer_stats AS stats ").
                append("WHERE info.id = stats.phasetimers_id ");

        appendFilters(builder, filters);
        // Ordering by name and timestamp groups each timer's stats in time order, with id breaking
        // ties between equal timestamps; otherwise rows come in plain id order.
        if (this.orderByNameAndTimestamp) {
            builder.append(" ORDER BY phasetimer_name, timestamp, id");
        } else {
            builder.append(" ORDER BY id");
        }
        appendLimit(builder, this.limitStats);

        return builder.toString();
    }

    private String generateQueryPhases(Map<String, String> filters) {
        StringBuilder builder = new StringBuilder();

        // stats.timestamp is renamed phasetimer_stats_ts because phases.timestamp is also
        // selected, so the ORDER BY below can name each one without ambiguity.
        builder.append("SELECT info.name AS phasetimer_name, stats.id AS phasetimer_stats_id, stats.timestamp AS phasetimer_stats_ts, ").
                    append("phases.phase_id, phases.name, phases.timestamp, phases.elapsed ").
                append("FROM phasetimers AS info, phasetimer_stats AS stats, phasetimer_phase_stats AS phases ").
                append("WHERE info.id = stats.phasetimers_id AND stats.id = phases.phasetimer_stats_id ");

        appendFilters(builder, filters);
        if (this.orderByNameAndTimestamp) {
            // Both orderings end with the stats id and then phase_id, so the phases of one stats
            // row come out together and in phase order.
            builder.append(" ORDER BY phasetimer_name, phasetimer_stats_ts, phasetimer_stats_id, phase_id");
        } else {
            builder.append(" ORDER BY phasetimer_stats_id, phase_id");
        }
        appendLimit(builder, this.limitPhaseStats);

        return builder.toString();
    }

    /**
     * Maps each row of the timer stats query to a PhaseTimerDataPoint in result order; an empty
     * result gives an empty list.
     */
    private List<PhaseTimerDataPoint> getTimerDps(String query) throws SQLException {
        List<PhaseTimerDataPoint> results = new ArrayList<PhaseTimerDataPoint>();

        logger.trace(query);
        PreparedStatement st = prepareStatement(query);
        ResultSet rs = st.executeQuery();

        while (rs.next()) {
            PhaseTimerDataPoint dp = new PhaseTimerDataPoint();
            dp.setDataPoint(rs);
            results.add(dp);
        }
        return results;
    }

    /**
     * Works like getTimerDps for the phase query, producing one PhaseTimerPhaseDataPoint per row.
     */
    private List<PhaseTimerPhaseDataPoint> getPhaseDps(String query) throws SQLException {
        List<PhaseTimerPhaseDataPoint> results = new ArrayList<PhaseTimerPhaseDataPoint>();

        logger.trace(query);
        PreparedStatement st = prepareStatement(query);
        ResultSet rs = st.executeQuery();

        while (rs.next()) {
            PhaseTimerPhaseDataPoint dp = new PhaseTimerPhaseDataPoint();
            dp.setDataPoint(rs);
            results.add(dp);
        }
        return results;
    }

    /**
     * Appends one AND condition for each known key present, with the value passed through
     * escapeLiteral and wrapped in quotes. The SQL it is given must already have a WHERE clause,
     * since every condition starts with AND.
     */
    private void appendFilters (StringBuilder builder, Map<String, String> filters) {
        if (filters == null || filters.isEmpty()) return;

        // since and until are inclusive bounds on the stats timestamp; with both set to the same
        // value, only stats taken at exactly that time match.
        if (filters.containsKey(FILTER_SINCE)) {
            builder.append(" AND stats.timestamp >= '").append(escapeLiteral(filters.get(FILTER_SINCE))).append("'");
        }
        if (filters.containsKey(FILTER_UNTIL)) {
            builder.append(" AND stats.timestamp <= '").append(escapeLiteral(filters.get(FILTER_UNTIL))).append("'");
        }
        if (filters.containsKey(FILTER_NAME)) {
            builder.append(" AND info.name = '").append(escapeLiteral(filters.get(FILTER_NAME))).append("'");
        }
        if (filters.containsKey(FILTER_VERSION)) {
            builder.append(" AND info.version = '").append(escapeLiteral(filters.get(FILTER_VERSION))).append("'");
        }
        // statsId keeps only stats with an id above the given value, so passing the last id seen
        // returns only newer stats.
        if (filters.containsKey(FILTER_STATS_ID)) {
            builder.append(" AND stats.id > '").append(escapeLiteral(filters.get(FILTER_STATS_ID))).append("'");
        }
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in.
    private static String escapeLiteral(String value) {
        // For example, a'b becomes a''b, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

}
