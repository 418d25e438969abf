package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPersistentRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Query to obtain a list of VM records, either for all VMs on a given hypervisor
 * or by a range of record ids.
 */
public class GetVmPersistentRecords extends DatabaseOperation<List<VmPersistentRecord>> {
    private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("transactions");
    /**
     * The hypervisor is bound twice because the subquery has its own placeholder. The latest
     * generation is the newest one for that hypervisor only, not the newest in the whole table.
     */
    private static final String SQL_HYPERVISOR_TEMPLATE = ("SELECT * from vm_persistent WHERE hypervisor = ? "
            + "AND generation_ts = (SELECT MAX(generation_ts) FROM vm_persistent WHERE hypervisor = ? )").intern();

    /**
     * The range excludes startId and includes endId. For example, (100, 200] returns ids 101 to
     * 200.
     */
    private static final String SQL_ID_RANGE_TEMPLATE = "SELECT * from vm_persistent WHERE id > ? AND id <= ? ORDER BY id ASC"
            .intern();

    /**
     * Here the subquery takes the newest generation across all hypervisors. Ordering by id before
     * the limit lets a caller page by passing the last id it received as the next startId.
     */
    private static final String SQL_LATEST_GEN_GREATER_THAN_ID_TEMPLATE = ("SELECT * from vm_persistent WHERE generation_ts = (SELECT MAX(generation_ts) FROM vm_persistent)"
            + " AND id > ? ORDER BY id ASC LIMIT ?").intern();

    protected String hypervisor;
    protected long startId;
    protected long endId;
    protected long limit;

    /**
     * This is set by each public entry point just before execute(), and executeImpl uses it to
     * choose a query. It stays null until one of them is called.
     */
    private GetRecordFunction function = null;

    private enum GetRecordFunction {
        GET_BY_HYPERVISOR,
        GET_BY_ID_RANGE,
        GET_LATEST_GREATER_THAN_ID
    }

    /**
     * Get the latest records for vms on the specified hypervisor.
     * @param hypervisor the name of the hypervisor in the latest generation
     * @return latest records for vms on the specified hypervisor
     * @throws PersistenceException
     */
    public List<VmPersistentRecord> getLatestRecordsForHypervisor(String hypervisor) throws PersistenceException {
        // Assertions run only with -ea, so nothing here stops a blank name in normal runs.
        assert StringUtils.isNotBlank(hypervisor) : "hypervisor is null or blank";

        this.hypervisor = hypervisor;
        function = GetRecordFunction.GET_BY_HYPERVISOR;
        return execute();
    }

    /**
     * Return a list of records that have ids greater than startId and up to (and including) endId.
     * @param startId
     * @param endId
     * @throws PersistenceException
     */
    @Deprecated
    public List<VmPersistentRecord> getRecordsForSync(long startId, long endId) throws PersistenceException {
        assert startId >= 0 : " start < 0";
        assert endId > startId : " end < start";

        this.startId = startId;
        this.endId = endId;
        function = GetRecordFunction.GET_BY_ID_RANGE;
        return execute();
    }

    /**
     * Return up to limit records that have ids greater than startId and are in the latest generation
     * @param startId
     * @param limit
     * @throws PersistenceException
     */
    public List<VmPersistentRecord> getLatestRecordsForSync(long startId, long limit) throws PersistenceException {
        assert startId >= 0 : " start < 0";
        assert limit > 0 : " limit <= 0";

        this.startId = startId;
        this.limit = limit;
        function = GetRecordFunction.GET_LATEST_GREATER_THAN_ID;
        return execute();
    }

    /**
     * Prepare and execute the appropriate templates depending on the different functions of this class.
     */
    @Override
    protected List<VmPersistentRecord> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = null;

        int pos = 0;
        // A switch on a null enum throws NullPointerException, so calling execute() directly,
        // without an entry point, fails here.
        switch (function) {
        case GET_BY_HYPERVISOR:
            st = prepareStatement(SQL_HYPERVISOR_TEMPLATE);
            st.setString(++pos, hypervisor);
            st.setString(++pos, hypervisor);
            logger.debug("Query VM record for hypervisor " + hypervisor);
            break;
        case GET_LATEST_GREATER_THAN_ID:
            st = prepareStatement(SQL_LATEST_GEN_GREATER_THAN_ID_TEMPLATE);
            st.setLong(++pos, startId);
            st.setLong(++pos, limit);
            logger.debug("Query lastest VM record with startId and limit [ " + startId + ", " + limit + " ]");
            break;
        // The default branch serves GET_BY_ID_RANGE. Adding a new enum value without its own case
        // would send it here silently.
        default:
            st = prepareStatement(SQL_ID_RANGE_TEMPLATE);
            st.setLong(++pos, startId);
            st.setLong(++pos, endId);
            logger.debug("Query VM record by range [ " + startId + ", " + endId + " ]");
            break;
        }

        ResultSet rs = st.executeQuery();
        return processingResult(rs);
    }

    protected static List<VmPersistentRecord> processingResult(ResultSet rs) throws SQLException {
        List<VmPersistentRecord> vmRecords = Lists.newArrayList();
        // A null result set yields an empty list, never null.
        if (rs != null) {
            while (rs.next()) {
                VmPersistentRecord vmRecord = new VmPersistentRecord();
                vmRecord.setDataPoint(rs);
                vmRecords.add(vmRecord);
            }
        }

        return vmRecords;
    }

    @Override
    protected DatabaseId whichDatabase() {
        return DatabaseId.PerformanceDatabase;
    }
}
