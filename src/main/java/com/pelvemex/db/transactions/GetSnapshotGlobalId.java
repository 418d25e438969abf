/*
 * Reads the global id fields of snapshots not marked deleted, filtered in one of several ways:
 * creator filesystem, creator snapshot id, uploader filesystem, repository and last update time.
 * Each public method records a mode from the private enum plus its filter arguments in fields,
 * then calls execute(). executeImpl switches on the mode and passes only the fields that mode uses
 * to one of two query builders. Both builders start from the same SELECT with is_deleted = false
 * and append optional conditions. They then hand the text to executeGetSnapshotStatement, which
 * runs it and maps each row through processingResult. Because the arguments live in instance
 * fields, the mode and its fields must be set before each execute().
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotFilterKind;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapperWithLastUpdatedTs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * GetSnapshotGlobalId - Gets the global id information of snapshots that are not deleted.
 *
 */
public class GetSnapshotGlobalId extends DatabaseOperation<List<SnapshotGlobalIdWrapper>> {
    private static final Logger logger = Logger.getLogger("transactions");

    /**
     * Each constant decides which fields executeImpl forwards to the query builders; fields
     * belonging to other modes are ignored even if an earlier call left them set.
     */
    private enum GetSnasphotGlobalIdFunction {
        GET_ALL, GET_BY_VM_PELVEMEX_UUID_LIST, GET_BY_SNAPSHOT_KIND, GET_BY_UPLOADER_FS_UUID_AND_REPOSITORY_ID, GET_ALL_LOCAL, GET_EXPIRED_CLOUD_SNAPSHOTS_BY_PARTITION
    }

    /**
     * These five columns are exactly the ones processingResult reads back, so adding a field to
     * the result needs a change in both places.
     */
    private final static String COLUMNS = "creator_filesystem_uuid , creator_snapshot_id , uploader_filesystem_uuid , repository_id , last_update_ts";

    private GetSnasphotGlobalIdFunction getSnapshotGlobalIdFunction = null;
    private List<String> vmPelvemexUuids = null;
    private List<SnapshotKind> snapshotKinds = null;
    private String uploaderFsUuid = null;
    private String repositoryId = null;
    private DatabaseId database;

    public GetSnapshotGlobalId(DatabaseId database) {
        assert (database != null) : "database is null";
        this.database = database;
    }

    public List<SnapshotGlobalIdWrapper> getAllSnapshotGlobalId() throws PersistenceException {
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_ALL;
        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getAllLocalSnapshotGlobalId() throws PersistenceException {
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_ALL_LOCAL;
        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdByUploaderFsUuidAndRepositoryId(String uploaderFsUuid, String repositoryId)
            throws PersistenceException {
        // A null uploaderFsUuid or repositoryId drops that condition, so passing both null returns
        // the same rows as getAllSnapshotGlobalId.
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_BY_UPLOADER_FS_UUID_AND_REPOSITORY_ID;
        this.uploaderFsUuid = uploaderFsUuid;
        this.repositoryId = repositoryId;

        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getExpiredCloudSnapshotGlobalIds(String uploaderFsUuid, String repositoryId) throws PersistenceException {
        // Matches live snapshots in the given uploader and repository whose expiration_ts is
        // already in the past; see getExpiredCloudSnapshotGlobalIdsFromDB.
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_EXPIRED_CLOUD_SNAPSHOTS_BY_PARTITION;

        this.uploaderFsUuid = uploaderFsUuid;
        this.repositoryId = repositoryId;

        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdByVmPelvemexUuidList(List<String> vmPelvemexUuids, String uploaderFsId, String repositoryId)
            throws PersistenceException {
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_BY_VM_PELVEMEX_UUID_LIST;
        this.vmPelvemexUuids = vmPelvemexUuids;
        snapshotKinds = null;
        uploaderFsUuid = uploaderFsId;
        this.repositoryId = repositoryId;

        // An empty or null list returns an empty result without querying. This guard matters
        // because applyVmIdsFilter skips the IN clause for an empty list, which would otherwise
        // return every live snapshot for the uploader and repository.
        if (CollectionUtils.isEmpty(vmPelvemexUuids)) {
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }
        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdByVmPelvemexUuidList(List<String> vmPelvemexUuids) throws PersistenceException {
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_BY_VM_PELVEMEX_UUID_LIST;
        this.vmPelvemexUuids = vmPelvemexUuids;
        snapshotKinds = null;
        uploaderFsUuid = null;
        // Clearing the uploader and repository fields makes this overload search across all of
        // them.
        repositoryId = null;

        if (CollectionUtils.isEmpty(vmPelvemexUuids)) {
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }
        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdByVmPelvemexUuid(String vmPelvemexUuid) throws PersistenceException {
        // A singleton list is never empty, so this always reaches execute(), even when
        // vmPelvemexUuid is null.
        return getSnapshotGlobalIdByVmPelvemexUuidList(Collections.singletonList(vmPelvemexUuid));
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdBySnasphotKinds(List<SnapshotKind> snapshotKinds) throws PersistenceException {
        getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_BY_SNAPSHOT_KIND;
        this.snapshotKinds = snapshotKinds;
        vmPelvemexUuids = null;

        // Same guard as for VM lists: without it an empty kinds list would drop the snapshot_kind
        // condition and match every live snapshot.
        if (CollectionUtils.isEmpty(snapshotKinds)) {
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }
        return execute();
    }

    public List<SnapshotGlobalIdWrapper> getSnapshotGlobalIdBySnapshotFiler(SnapshotFilter filter) throws PersistenceException {
        // Only RETURN_ALL_SNAPSHOTS selects a mode here; the orphaned and per-VM kinds throw
        // UnsupportedOperationException before any query runs.
        switch (filter.filterKind) {
            case RETURN_ALL_SNAPSHOTS:
                getSnapshotGlobalIdFunction = GetSnasphotGlobalIdFunction.GET_ALL;
                break;
            case RETURN_ALL_ORPHANED_SNAPSHOTS:
                throw new UnsupportedOperationException(SnapshotFilterKind.RETURN_ALL_ORPHANED_SNAPSHOTS + " is not supported.");
            case RETURN_SNAPSHOTS_FOR_VM_ID:
                throw new UnsupportedOperationException(SnapshotFilterKind.RETURN_SNAPSHOTS_FOR_VM_ID + " is not supported.");
            default:
                break;
        }

        return execute();
    }

    @Override
    protected DatabaseId whichDatabase() {
        return database;
    }

    @Override
    protected List<SnapshotGlobalIdWrapper> executeImpl() throws SQLException, PersistenceException {
        switch (getSnapshotGlobalIdFunction) {
            case GET_ALL:
                return getSnapshotGlobalIds(null, null, null, null);
            case GET_BY_VM_PELVEMEX_UUID_LIST:
                return getSnapshotGlobalIds(vmPelvemexUuids, null, uploaderFsUuid, repositoryId);
            case GET_BY_SNAPSHOT_KIND:
                return getSnapshotGlobalIds(null, snapshotKinds, null, null);
            case GET_BY_UPLOADER_FS_UUID_AND_REPOSITORY_ID:
                return getSnapshotGlobalIds(null, null, uploaderFsUuid, repositoryId);
            case GET_ALL_LOCAL:
                // Local snapshots are those whose uploader filesystem and repository id are both
                // the literal "local".
                return getSnapshotGlobalIds(null, null, "local", "local");
            case GET_EXPIRED_CLOUD_SNAPSHOTS_BY_PARTITION:
                return getExpiredCloudSnapshotGlobalIdsFromDB(uploaderFsUuid, repositoryId);
            default:
                logger.error("getSnapshotFunction is null, it should never reach here.");
                return null;
        }
    }

    private StringBuilder getStatementBuilder() {
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement, COLUMNS, "snapshots");

        // The WHERE clause is opened here with the deleted check, so every query in this class
        // excludes deleted snapshots and later helpers extend this clause.
        statement.append(" WHERE ").append("is_deleted").append(" = ").append(false);
        return statement;
    }

    /**
     * Only null means no restriction; an empty string is still applied as a condition.
     */
    private void applyFsUuidFilter(StringBuilder statement, String uploaderFsUuid) {
        if (uploaderFsUuid != null) {
            DatabaseTransaction.appendWhereAndString(statement, "uploader_filesystem_uuid", uploaderFsUuid, true);
        }
    }

    private void applyRepositoryIdFilter(StringBuilder statement, String repositoryId) {
        if (repositoryId != null) {
            DatabaseTransaction.appendWhereAndString(statement, "repository_id", repositoryId, true);
        }
    }

    // Restrict to the given VMs when a VM id list is provided.
    private void applyVmIdsFilter(StringBuilder statement, List<String> vmPelvemexUuids) {
        if (CollectionUtils.isNotEmpty(vmPelvemexUuids)) {
            DatabaseTransaction.appendAndIn(statement, "vm_id", vmPelvemexUuids);
        }
    }

    /**
     * Rows with expiration_ts below now are expired, but -1 would also pass that test, so the
     * second condition removes it. For example, with now = 1,000,000 a row at 999,999 matches and
     * one at 1,000,001 does not. A row at -1 passes the first test but is dropped by the second.
     */
    private void applyExpirationFilter(StringBuilder statement, long now) {
        DatabaseTransaction.appendWhereAndLessThan(statement, "expiration_ts", now, true);
        DatabaseTransaction.appendWhereAndNotEqual(statement, "expiration_ts", -1L, true);
    }

    // Apply extra where clause for snapshot kind
    private void applySnapshotKindsFilter(StringBuilder statement, List<SnapshotKind> snapshotKinds) {
        if (CollectionUtils.isNotEmpty(snapshotKinds)) {
            // The snapshot_kind column is compared against each kind's integer from getValue(),
            // not against the enum itself.
            List<Integer> values = new ArrayList<Integer>();
            for (SnapshotKind kind : snapshotKinds) {
                values.add(kind.getValue());
            }
            DatabaseTransaction.appendAndIn(statement, "snapshot_kind", values);
        }
    }

    /**
     * Both query paths use this step: it logs the finished SQL at trace level, runs it without
     * binding any parameters, and converts the rows.
     */
    private List<SnapshotGlobalIdWrapper> executeGetSnapshotStatement(StringBuilder statement) throws SQLException, PersistenceException {
        String select = statement.toString();
        logger.trace("SQL QUERY from getSnapshotGlobalIds - " + select);

        PreparedStatement st = prepareStatement(select);
        ResultSet rs = st.executeQuery();

        return processingResult(rs);
    }

    /**
     * Each null argument or empty list adds no condition, so calling with all nulls yields every
     * live snapshot.
     */
    private List<SnapshotGlobalIdWrapper> getSnapshotGlobalIds(List<String> vmPelvemexUuids, List<SnapshotKind> snapshotKinds, String uploaderFsUuid,
            String repositoryId) throws SQLException, PersistenceException {
        StringBuilder statement = getStatementBuilder();

        applyFsUuidFilter(statement, uploaderFsUuid);

        applyRepositoryIdFilter(statement, repositoryId);

        applyVmIdsFilter(statement, vmPelvemexUuids);

        applySnapshotKindsFilter(statement, snapshotKinds);

        return executeGetSnapshotStatement(statement);
    }

    /**
     * Unlike getSnapshotGlobalIds, this path ignores VM ids and kinds. It adds an expiration test
     * against the current wall-clock time in milliseconds, read once per query.
     */
    private List<SnapshotGlobalIdWrapper> getExpiredCloudSnapshotGlobalIdsFromDB(String uploaderFsUuid, String repositoryId) throws SQLException,
            PersistenceException {
        StringBuilder statement = getStatementBuilder();

        applyFsUuidFilter(statement, uploaderFsUuid);

        applyRepositoryIdFilter(statement, repositoryId);

        // Filter 1: expiration ts < (now ) &&
        // Filter 2: expiration_ts != -1
        long now = System.currentTimeMillis();
        applyExpirationFilter(statement, now);

        return executeGetSnapshotStatement(statement);
    }

    private List<SnapshotGlobalIdWrapper> processingResult(ResultSet rs) throws SQLException {
        List<SnapshotGlobalIdWrapper> snapshotGlobalIds = new ArrayList<SnapshotGlobalIdWrapper>();
        while (rs.next()) {
            // The constructor takes last_update_ts third, between the creator snapshot id and the
            // uploader filesystem, which differs from the column order in COLUMNS.
            SnapshotGlobalIdWrapperWithLastUpdatedTs snapshotId = new SnapshotGlobalIdWrapperWithLastUpdatedTs(rs.getString(("creator_filesystem_uuid")),
                    rs.getLong("creator_snapshot_id"), rs.getLong("last_update_ts"), rs.getString("uploader_filesystem_uuid"),
                    rs.getString("repository_id"));
            snapshotGlobalIds.add(snapshotId);
        }
        // An empty result set yields an empty list, never null.
        return snapshotGlobalIds;
    }
}
