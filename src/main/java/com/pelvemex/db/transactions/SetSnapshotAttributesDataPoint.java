/*
 * Stores snapshot rows in the snapshots table through one of five operations: two upserts of data
 * points, flagging snapshots as deleted, deleting every row of one repository, and deleting rows
 * outside a set of kept repositories. Each public entry point copies its arguments into fields,
 * picks a SetSnasphotFunction value and calls execute(). executeImpl then switches on that value
 * to pick the worker method. Fields set by one call stay set on the object, so a later call on the
 * same instance still sees earlier inputs. The upserts compare each point with its stored row and
 * skip unchanged or older data.
 */
package com.pelvemex.db.transactions;

import com.google.common.collect.Lists;
import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SnapshotAttributesDataPoint;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Database transaction to insert/update/delete snapshot data points in the snapshots table
 *
 */
public class SetSnapshotAttributesDataPoint extends DatabaseTransaction<SnapshotAttributesDataPoint> {
    /**
     * Input for the two upsert modes. executeImpl enriches each element before the switch, and the
     * upsert then compares it against its stored row.
     */
    Collection<SnapshotAttributesDataPoint> dataPoints;
    /**
     * Snapshot ids to flag as deleted; only the mark mode reads them.
     */
    Collection<SnapshotGlobalIdWrapper> snapshotIds;
    /**
     * When not blank, narrows the delete-by-repository statement to rows with this uploader
     * filesystem.
     */
    String uploaderFilesystemUuid;
    /**
     * Required by the delete-by-repository mode; a blank value makes that mode log an error and
     * return without running SQL.
     */
    String repositoryId;
    /**
     * Repositories whose rows survive the orphan delete; null aborts that mode, and "local" is
     * always added to it.
     */
    Collection<String> excludeRepositoryIds;
    /**
     * Optional extra filter on vcenter_instance_uuid for the orphan delete: null means no filter,
     * an empty set aborts the delete.
     */
    Set<String> vmInstanceIds;
    Timestamp endTime;

    /**
     * Chosen by each public entry point just before execute() and read by executeImpl to pick the
     * branch.
     */
    private SetSnasphotFunction setSnapshotFunction = null;
    private DatabaseOperation.DatabaseId database;

    /**
     * The two SET_ values share one upsert path and differ only in whether every data point is
     * re-stamped with the current time first.
     */
    private enum SetSnasphotFunction {
        SET_SNAPSHOTS_KEEP_DB_TIMESTAMP,
        SET_SNAPSHOTS_UPDATE_DB_TIMESTAMP,
        MARK_SNAPSHOTS_DELETED,
        DELETE_SNAPSHOTS,
        DELETE_ORPHAN_CLOUD_SNAPSHOTS
    }

    public SetSnapshotAttributesDataPoint(DatabaseOperation.DatabaseId database) {
        // Checked only when assertions are enabled; the value is handed back by whichDatabase.
        assert (database != null) : "database is null";

        this.database = database;
    }

    /**
     * Insert the snapshot attributes data points while keeping the db last update timestamp
     *
     * Run the insert or update operation with everything inside one transaction so that it is robust to failure.
     *
     * @param dataPoints
     * @return snapShotAttributesDataPoint.
     * @throws PersistenceException
     */
    public SnapshotAttributesDataPoint insertKeepLastDatabaseUpdatedTimeStamp(
            Collection<SnapshotAttributesDataPoint> dataPoints)
            throws PersistenceException {
        this.dataPoints = dataPoints;
        this.setSnapshotFunction = SetSnasphotFunction.SET_SNAPSHOTS_KEEP_DB_TIMESTAMP;
        return execute();

    }

    /**
     * Insert the snapshot attributes data points while updating the db last update timestamp with new timestamp.
     *
     *
     * @param dataPoints
     * @return snapShotAttributesDataPoint.
     * @throws PersistenceException
     */
    public SnapshotAttributesDataPoint insertUpdateLastDatabaseUpdatedTimeStamp(
            Collection<SnapshotAttributesDataPoint> dataPoints)
            throws PersistenceException {
        this.dataPoints = dataPoints;
        this.setSnapshotFunction = SetSnasphotFunction.SET_SNAPSHOTS_UPDATE_DB_TIMESTAMP;
        return execute();

    }

    /**
     * Mark the snapshots to be deleted.
     *
     * @param snapshotIds
     * @param uploaderFilesystemUuid
     * @param repositoryId
     * @throws PersistenceException
     */
    public void markSnapshotsToBeDeleted(Collection<SnapshotGlobalIdWrapper> snapshotIds,
            String uploaderFilesystemUuid, String repositoryId) throws PersistenceException {
        this.snapshotIds = snapshotIds;
        this.setSnapshotFunction = SetSnasphotFunction.MARK_SNAPSHOTS_DELETED;
        this.uploaderFilesystemUuid = uploaderFilesystemUuid;
        this.repositoryId = repositoryId;
        execute();
    }

    /**
     * Delete the cloud snapshots attributed with provided repository id
     *
     * @param uploaderFilesystemUuid
     * @param repositoryId
     * @throws PersistenceException
     */
    public void deleteCloudSnapshotAttributes(String uploaderFilesystemUuid, String repositoryId)
            throws PersistenceException {
        this.setSnapshotFunction = SetSnasphotFunction.DELETE_SNAPSHOTS;
        this.repositoryId = repositoryId;
        this.uploaderFilesystemUuid = uploaderFilesystemUuid;
        execute();
    }

    /**
     * Delete the orphan cloud snapshots.
     *
     * @param excludeRepositoryIds repository ids that are not orphaned
     * @param vmInstanceIds instance ids of available hypervisor managers, null to disable the check
     * @throws PersistenceException
     */
    public void deleteOrphanCloudSnapshotAttributes(Collection<String> excludeRepositoryIds, Set<String> vmInstanceIds)
            throws PersistenceException {
        this.setSnapshotFunction = SetSnasphotFunction.DELETE_ORPHAN_CLOUD_SNAPSHOTS;
        this.vmInstanceIds = vmInstanceIds;
        this.excludeRepositoryIds = excludeRepositoryIds;
        execute();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.db.DatabaseOperation#whichDatabase()
     */
    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        return database;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvemex.db.DatabaseOperation#executeImpl()
     */
    @Override
    protected SnapshotAttributesDataPoint executeImpl() throws SQLException, PersistenceException {
        // Every point still held in dataPoints is enriched here before any mode runs, including
        // the delete modes if dataPoints was set by an earlier call on this object.
        if (CollectionUtils.isNotEmpty(dataPoints)) {
            for (SnapshotAttributesDataPoint snapshot : dataPoints) {
                SnapshotInventoryHelper.populateUuidAssocRecordFromSnapshot(snapshot);
            }
        }
        // The upsert modes return the last point's write result, which may be null; every other
        // mode returns null.
        switch (setSnapshotFunction) {
            case SET_SNAPSHOTS_KEEP_DB_TIMESTAMP:
                return udpateSnapshotAttributesDataPoints();
            case SET_SNAPSHOTS_UPDATE_DB_TIMESTAMP:
                return udpateSnapshotAttributesDataPoints();
            case MARK_SNAPSHOTS_DELETED:
                markSnapshotAttributesDataPointsDeleted();
                return null;
            case DELETE_SNAPSHOTS:
                deleteCloudSnapshotAttributesDataPoints();
                return null;
            case DELETE_ORPHAN_CLOUD_SNAPSHOTS:
                deleteOrphanCloudSnapshotAttributesDataPoints();
                return null;
            default:
                return null;
        }
    }

    /**
     * Saves the snapshot attributes in the snapshots table if the data has changed. If an existing attribute has not
     * changed then do not persist it.
     *
     * @throws SQLException
     * @throws PersistenceException
     */
    protected SnapshotAttributesDataPoint udpateSnapshotAttributesDataPoints() throws SQLException,
            PersistenceException {
        SnapshotAttributesDataPoint returnValue = null;
        if (CollectionUtils.isNotEmpty(dataPoints)) {
            for (SnapshotAttributesDataPoint dataPoint : dataPoints) {
                // The re-stamp happens before the per-point upsert, so that point's age check
                // compares the current time against the stored row's db_last_update_ts.
                if (setSnapshotFunction == SetSnasphotFunction.SET_SNAPSHOTS_UPDATE_DB_TIMESTAMP) {
                    dataPoint.setDbLastUpdateTs(new Date().getTime());
                }
                // Only the last point's result survives. For example, with points A (changed) then
                // B (unchanged), A is written, B yields null, and the method returns null.
                returnValue = udpateSnapshotAttributesDataPoint(dataPoint);
            }
        }

        return returnValue;
    }

    protected SnapshotAttributesDataPoint udpateSnapshotAttributesDataPoint(SnapshotAttributesDataPoint dataPoint)
            throws SQLException, PersistenceException {
        if (dataPoint == null) {
            return null;
        }
        // A value of -1 marks a missing timestamp. It is replaced with the current time so that
        // the age check and the inserted row both carry a real value.
        if (dataPoint.getDbLastUpdateTs() == -1) {
            dataPoint.setDbLastUpdateTs(new Date().getTime());
        }
        // Looks for the stored row using the data point's own lookup query and its own parameter
        // binding.
        PreparedStatement st = prepareStatement(dataPoint.hasRowQuery());
        dataPoint.populateHasRowStatement(st);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            SnapshotAttributesDataPoint existed = new SnapshotAttributesDataPoint();
            existed.setDataPoint(rs);
            // An identical stored row means nothing is written and null is returned.
            if (existed.equals(dataPoint)) {
                // nothing to be changed
                return null;
            }
            // Guards against stale writes. For example, an incoming ts of 1000 against a stored
            // 2000 is skipped, while equal timestamps with different content fall through and
            // replace the row.
            if (dataPoint.dbLastUpdateTs < existed.dbLastUpdateTs) {
                // the stored row already has newer data.
                return null;
            }
            // The replacement runs as a DELETE and then an INSERT. A DELETE that removes nothing
            // throws PersistenceException instead of going on to insert a second row.
            st = prepareStatement(dataPoint.deleteRowQuery());
            dataPoint.populateHasRowStatement(st);
            if (st.executeUpdate() == 0) {
                throw new PersistenceException("DELETE failed: " + st.toString() + dataPoint.toString());
            }
        }
        StringBuilder statement = new StringBuilder();
        // The VALUES text comes from insertValues() and is written into the SQL itself, so the
        // statement below has no parameters to bind.
        appendInsert(statement, joinColumns(dataPoint.columns()), dataPoint.insertValues().toString(), "snapshots");
        String insert = statement.toString();
        PreparedStatement ps = prepareStatement(insert);
        // An INSERT affecting zero rows throws, and the data point is returned only after a
        // confirmed write.
        if (ps.executeUpdate() == 0) {
            throw new PersistenceException("INSERT failed: " + insert + dataPoint.toString());
        }
        return dataPoint;
    }

    /**
     * Mark the snapshot attributes to be deleted.
     *
     * @throws SQLException
     */
    protected void markSnapshotAttributesDataPointsDeleted() throws SQLException {
        // A null or empty id list logs an error and issues no UPDATE.
        if (CollectionUtils.isEmpty(snapshotIds)) {
            logger.error("SetSnapshotAttributesDataPoint - The snapshot id list is empty.");
            return;
        }

        StringBuilder statement = new StringBuilder();
        // Flags rows rather than removing them, and stamps db_last_update_ts with the current time
        // so the change is dated.
        statement.append(" UPDATE ").append("snapshots").append(" SET ").append("is_deleted").append(" = ")
                .append(Boolean.TRUE).append(", ").append("db_last_update_ts").append(" = ")
                .append(System.currentTimeMillis());

        List<String> snapshotDeletionTuples = Lists.newArrayList();
        // Each id becomes one condition string over the creator filesystem, creator snapshot,
        // uploader filesystem and repository columns. appendWhereOrTuples then joins these
        // conditions into the WHERE clause.
        snapshotDeletionTuples.addAll(SnapshotAttributesDataPoint.prepareSnapshotGlobalIdWrapperTupleStrings(
                "creator_filesystem_uuid", "creator_snapshot_id", snapshotIds, "uploader_filesystem_uuid",
                "repository_id"));
        appendWhereOrTuples(statement, snapshotDeletionTuples);
        String update = statement.toString();
        PreparedStatement st = prepareStatement(update);
        int rs = st.executeUpdate();
        logger.debug("SnapshotDataPointDeletion:" + rs + " snapshots have been marked as deleted.");
    }

    /**
     * Delete the snapshot attributes.
     *
     * @throws SQLException
     */
    protected void deleteCloudSnapshotAttributesDataPoints() throws SQLException {
        if (StringUtils.isBlank(repositoryId)) {
            logger.error("SetSnapshotAttributesDataPoint - The cloud repositoryId is not provided.");
            return;
        }

        StringBuilder statement = new StringBuilder();
        statement.append(" DELETE FROM ").append("snapshots");

        // A single placeholder condition, bound to repositoryId as parameter 1 below.
        List<String> snapshotDeletionTuples = Lists.newArrayList("repository_id = ?");
        appendWhereOrTuples(statement, snapshotDeletionTuples);

        if (StringUtils.isNotBlank(uploaderFilesystemUuid)) {
            // Adds an AND condition on the uploader column only when a uploader uuid was given;
            // otherwise every row of the repository is deleted.
            appendWhereAndString(statement, "uploader_filesystem_uuid", uploaderFilesystemUuid, true);
        }
        String update = statement.toString();
        PreparedStatement st = prepareStatement(update);
        st.setString(1, repositoryId);
        int rs = st.executeUpdate();
        logger.debug("CloudSnapshotDataPointDeletion:" + rs + " snapshots have been deleted.");
    }

    /**
     * Delete the orphaned snapshot attributes.
     *
     * @throws SQLException
     */
    protected void deleteOrphanCloudSnapshotAttributesDataPoints() throws SQLException {
        if (excludeRepositoryIds == null) {
            logger.error("SetSnapshotAttrbutesDataPoint - The excludeRepositoryIds is null.");
            return;
        }

        List<String> excludeRepoIdsList = Lists.newArrayList();
        // never delete snapshots of the local repository
        excludeRepoIdsList.add("local");
        excludeRepoIdsList.addAll(excludeRepositoryIds);

        StringBuilder statement = new StringBuilder();
        statement.append(" DELETE FROM ").append("snapshots");
        // Restricts the DELETE to rows whose repository_id is not in the kept list.
        appendWhereNotIn(statement, "repository_id", excludeRepoIdsList);
        if (vmInstanceIds != null) {
            // an empty instance id set deletes nothing
            if (vmInstanceIds.size() == 0) {
                logger.error("SetSnapshotAttributesDataPoint - The vmInstanceIds is null");
                return;
            }
            List<String> vmInstanceIdsToBeDeleted = new ArrayList<String>();
            // The set is copied into a list because appendAndIn takes a list.
            vmInstanceIdsToBeDeleted.addAll(vmInstanceIds);
            appendAndIn(statement, "vcenter_instance_uuid", vmInstanceIdsToBeDeleted);
        }
        String update = statement.toString();
        PreparedStatement st = prepareStatement(update);
        int rs = st.executeUpdate();
        logger.debug("CloudSnapshotDataPointDeletion: " + rs + " orphan cloud snapshots have been deleted");
    }
}
