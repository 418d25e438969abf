/*
 * Maps one snapshot's attributes to and from a row of the snapshots table in the performance
 * database, adding four local fields to the generated SnapshotAttributes. Rows are written in one
 * of two ways: insertValues renders one literal SQL value list, and populatePreparedStatement
 * binds the same 39 values by position. Both follow the order of RAW_COLUMNS, and setDataPoint
 * reads the values back by column name. A row is keyed by creator filesystem UUID, creator
 * snapshot id, uploader filesystem UUID and repository id, with both UUIDs lowercased on each
 * write and lookup here. The last two key parts live inside the cloudreplInfoTag JSON string in
 * memory but are stored as separate columns. The snapshot UUID and local expiration are derived by
 * populateAttributesFromSM, and the equality methods compare the cloud tag in parsed form.
 */
package com.pelvemex.db;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Util;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each instance carries one snapshot's data plus the SQL needed to insert, find or delete its row.
 */
public class SnapshotAttributesDataPoint extends SnapshotAttributes implements BatchInsertableDataPoint {

    private static final long serialVersionUID = -5192528855729189588L;

    /**
     * The base type carries no Pelvemex UUID or local expiration, so this constructor derives both
     * from the copied fields instead of copying them. It does this by calling SnapshotManager
     * through populateAttributesFromSM, after super has filled every base field.
     */
    public SnapshotAttributesDataPoint(SnapshotAttributes attribute) {
        super(attribute);
        assert attribute != null : "SnapshotAttributes is null";
        populateAttributesFromSM();
    }

    /**
     * Copies the four subclass fields as they are, so this path never consults SnapshotManager and
     * keeps whatever UUID and expiration the source already held.
     */
    public SnapshotAttributesDataPoint(SnapshotAttributesDataPoint attribute) {
        super(attribute);
        isDeleted = attribute.isDeleted;
        dbLastUpdateTs = attribute.dbLastUpdateTs;
        snapshotPelvemexUuid = attribute.snapshotPelvemexUuid;
        localExpirationTs = attribute.localExpirationTs;
    }

    /**
     * Leaves every field at its default, including -1 for both timestamps, until setDataPoint or
     * fillInFakeData fills it.
     */
    public SnapshotAttributesDataPoint() {
    }

    /**
     * Stored in the is_deleted column and compared by equals, but not by
     * equalsIgnoreDeletionState.
     */
    public boolean isDeleted = false;
    /**
     * Holds -1 until it is set or read from the db_last_update_ts column.
     */
    public long dbLastUpdateTs = -1;
    /**
     * Built by populateSnasphotPelvemexUuid from the creator filesystem UUID and the creator
     * snapshot id.
     */
    public String snapshotPelvemexUuid = null;
    /**
     * Filled by populateLocalExpirationTime from SnapshotManager; -1 until then.
     */
    public long localExpirationTs = -1;

    public long getDbLastUpdateTs() { return dbLastUpdateTs;}

    public void setDbLastUpdateTs(long dbLastUpdateTs) { this.dbLastUpdateTs = dbLastUpdateTs; }

    public boolean getIsDeleted() { return isDeleted; }

    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }

    public long getLocalExpirationTs() { return localExpirationTs; }

    public void setLocalExpirationTs(long localExpirationTs) { this.localExpirationTs = localExpirationTs; }

    // These are parallel lists.
    public static final String SNAPSHOT_NAME = "snapshot_name";
    public static final String SNAPSHOT_CREATOR = "snapshot_creator";
    public static final String VM_NAME = "vm_name";
    public static final String VM_ID = "vm_id";
    public static final String VMWARE_SNAPSHOT_TAKEN = "vmware_snapshot_taken";
    public static final String CREATION_TS = "creation_ts";
    public static final String EXPIRATION_TS = "expiration_ts";
    public static final String NUM_CLONE_REFERENCES = "num_clone_references";
    public static final String DELETION_POLICY = "deletion_policy";
    public static final String SNAPSHOT_KIND = "snapshot_kind";
    public static final String ERROR_CODE = "error_code";
    public static final String TOTAL_LOGICAL_SPACE_USED = "total_logical_space_used";
    public static final String VM_SNAPSHOT_ID = "vm_snapshot_id";
    public static final String VM_IS_TEMPLATE = "vm_is_template";
    public static final String IS_REPLICA = "is_replica";
    public static final String IS_COLLAPSED = "is_collapsed";
    public static final String REPLICA_RETENTION_MINUTES = "replica_retention_minutes";
    public static final String FILE_IDS = "file_ids";
    public static final String FILE_PATHS = "file_paths";
    public static final String DELETION_STATE = "deletion_state";
    public static final String VCENTER_INSTANCE_UUID = "vcenter_instance_uuid";
    public static final String CREATOR_FILESYSTEM_UUID = "creator_filesystem_uuid";
    public static final String CREATOR_SNAPSHOT_ID = "creator_snapshot_id";
    public static final String LAST_UPDATE_TS = "last_update_ts";
    public static final String SNAPSHOT_FORMAT = "snapshot_format";
    public static final String SNAPSHOT_FORMAT_VERSION = "snapshot_format_version";
    public static final String SNAPSHOT_ID = "snapshot_id";
    public static final String TOTAL_PHYSICAL_SPACE_USED = "total_physical_space_used";
    public static final String IS_DELETED = "is_deleted";
    public static final String DB_LAST_UPDATE_TS = "db_last_update_ts";
    public static final String SNAPSHOT_PELVEMEX_UUID = "snapshot_pelvemex_uuid";
    public static final String LOCAL_EXPIRATION_TS = "local_expiration_ts";
    public static final String INCOMPLETE_VM = "incomplete_vm";
    public static final String SNAPSHOT_TAG = "snapshot_tag";
    public static final String SYNCREPL_ID = "sync_repl_id";
    public static final String UPLOADER_FS_UUID = "uploader_filesystem_uuid";
    public static final String REPOSITORY_ID = "repository_id";
    public static final String RESTORE_TIME = "restore_time";
    public static final String TOTAL_LOGICAL_SPACE_USED_MAPPED ="totalLogicalSpaceUsedMapped";


    /**
     * The order here fixes the value order in insertValues and the parameter positions in
     * populatePreparedStatement, 39 entries in all. Adding a column means adding it at the same
     * index in all three places.
     */
    private static String[] RAW_COLUMNS = {SNAPSHOT_NAME, SNAPSHOT_CREATOR, VM_NAME, VM_ID, VMWARE_SNAPSHOT_TAKEN,
                                           CREATION_TS, EXPIRATION_TS, NUM_CLONE_REFERENCES, DELETION_POLICY, SNAPSHOT_KIND,
                                           ERROR_CODE, TOTAL_LOGICAL_SPACE_USED, VM_SNAPSHOT_ID, VM_IS_TEMPLATE,
                                           IS_REPLICA, IS_COLLAPSED, REPLICA_RETENTION_MINUTES, FILE_IDS, FILE_PATHS,
                                           DELETION_STATE, VCENTER_INSTANCE_UUID, CREATOR_FILESYSTEM_UUID, CREATOR_SNAPSHOT_ID,
                                           LAST_UPDATE_TS, SNAPSHOT_FORMAT, SNAPSHOT_FORMAT_VERSION, SNAPSHOT_ID,
                                           TOTAL_PHYSICAL_SPACE_USED, IS_DELETED, DB_LAST_UPDATE_TS, SNAPSHOT_PELVEMEX_UUID,
                                           LOCAL_EXPIRATION_TS, INCOMPLETE_VM, SNAPSHOT_TAG, SYNCREPL_ID, UPLOADER_FS_UUID,
                                           REPOSITORY_ID, RESTORE_TIME, TOTAL_LOGICAL_SPACE_USED_MAPPED};

    @Override
    public String[] columns() {
        return RAW_COLUMNS;
    }

    /**
     * Holds the result of the last insertValues call; toJson clears it before serializing this
     * object.
     */
    protected StringBuilder builder = null;
    @Override
    public StringBuilder insertValues() {
        // The uploader filesystem UUID and repository id come from the parsed JSON tag rather than
        // from fields. The uploader UUID must be non-null, because toLowerCase is called on it
        // below.
        SnapshotCloudBackupInfo cbi = SnapshotCloudBackupInfo.fromJsonString(this.cloudreplInfoTag);
        builder = new StringBuilder();
        // String fields go through quoteSqlLiteral and the two lists through
        // convertToArraySqlQuery. Numbers, booleans and enum codes are appended as their Java
        // text, so true is written as true and an enum as its getValue integer. The last value has
        // no trailing comma.
        builder.append(quoteSqlLiteral(this.snapshotName) + ",")
               .append(quoteSqlLiteral(this.snapshotCreator) + ",")
               .append(quoteSqlLiteral(this.vmName) + ",")
               .append(quoteSqlLiteral(this.vmId) + ",")
               .append(this.vmwareSnapshotTaken + ",")
               .append(this.creationTimeMs + ",")
               .append(this.expirationTimeMs + ",")
               .append(this.numCloneReferences + ",")
               .append(this.deletionPolicy.getValue() + ",")
               .append(this.snapshotKind.getValue() + ",")
               .append(this.errorCode.getValue() + ",")
               .append(this.totalLogicalSpaceUsed + ",")
               .append(quoteSqlLiteral(this.vmSnapshotId) + ",")
               .append(this.vmIsTemplate + ",")
               .append(this.isReplica + ",")
               .append(this.isCollapsed + ",")
               .append(this.replicaRetentionMinutes + ",")
               .append(convertToArraySqlQuery(this.fileIds) + ",")
               .append(convertToArraySqlQuery(this.filePaths) + ",")
               .append(this.deletionState.getValue() + ",")
               .append(quoteSqlLiteral(this.vcenterInstanceUUID) + ",")
               .append(quoteSqlLiteral(this.snapshotGlobalId.creatorFilesystemUUID.toLowerCase()) + ",")
               .append(this.snapshotGlobalId.creatorSnapshotId + ",")
               .append(this.lastUpdateTimeMs + ",")
               .append(this.snapshotFormatInfo.getSnapshotFormat().getValue() + ",")
               .append(this.snapshotFormatInfo.getSnapshotFormatVersion() + ",")
               .append(this.snapshotId + ",")
               .append(this.totalPhysicalSpaceUsed + ",")
               .append(this.isDeleted + ",")
               .append(this.dbLastUpdateTs + ",")
               .append(quoteSqlLiteral(this.snapshotPelvemexUuid) + ",")
               .append(this.localExpirationTs + ",")
               .append(this.incompleteVm + ",")
               .append(quoteSqlLiteral(this.snapshotTag) + ",")
               .append(this.syncReplId + ",")
               .append(quoteSqlLiteral(cbi.getUploaderFilesystemUUID().toLowerCase()) + ",")
               .append(quoteSqlLiteral(cbi.getRepositoryId()) + ",")
               .append(this.cloudSnapshotRestoreTimeMs + ",")
               .append(this.totalLogicalSpaceUsedMapped);

        return builder;
    }

    @Override
    public void populatePreparedStatement (PreparedStatement ps, Connection con) throws SQLException {
        // Parses the same tag as insertValues so the two write paths give identical uploader and
        // repository values.
        SnapshotCloudBackupInfo cbi = SnapshotCloudBackupInfo.fromJsonString(this.cloudreplInfoTag);
        // Each step raises pos before binding, so the first parameter gets JDBC index 1. Entry 39,
        // totalLogicalSpaceUsedMapped, goes last, matching the end of RAW_COLUMNS.
        int pos = 0;
        pos += 1; ps.setString(pos, this.snapshotName);
        pos += 1; ps.setString(pos, this.snapshotCreator);
        pos += 1; ps.setString(pos, this.vmName);
        pos += 1; ps.setString(pos, this.vmId);
        pos += 1; ps.setBoolean(pos, this.vmwareSnapshotTaken);
        pos += 1; ps.setLong(pos, this.creationTimeMs);
        pos += 1; ps.setLong(pos, this.expirationTimeMs);
        pos += 1; ps.setInt(pos, this.numCloneReferences);
        pos += 1; ps.setInt(pos, this.deletionPolicy.getValue());
        pos += 1; ps.setInt(pos, this.snapshotKind.getValue());
        pos += 1; ps.setInt(pos, this.errorCode.getValue());
        pos += 1; ps.setLong(pos, this.totalLogicalSpaceUsed);
        pos += 1; ps.setString(pos, this.vmSnapshotId);
        pos += 1; ps.setBoolean(pos, this.vmIsTemplate);
        pos += 1; ps.setBoolean(pos, this.isReplica);
        pos += 1; ps.setBoolean(pos, this.isCollapsed);
        pos += 1; ps.setLong(pos, this.replicaRetentionMinutes);
        // The lists become typed SQL arrays: file ids as bigint and file paths as text, the same
        // element types setDataPoint casts back to Long[] and String[].
        pos += 1; ps.setArray(pos, con.createArrayOf("bigint", this.fileIds.toArray()));
        pos += 1; ps.setArray(pos, con.createArrayOf("text", this.filePaths.toArray()));
        pos += 1; ps.setInt(pos, this.deletionState.getValue());
        pos += 1; ps.setString(pos, this.vcenterInstanceUUID);
        // Lowercasing here and in populateHasRowStatement keeps the stored key in the same case as
        // the key used to look it up.
        pos += 1; ps.setString(pos, this.snapshotGlobalId.getCreatorFilesystemUUID().toLowerCase());
        pos += 1; ps.setLong(pos, this.snapshotGlobalId.getCreatorSnapshotId());
        pos += 1; ps.setLong(pos, this.lastUpdateTimeMs);
        pos += 1; ps.setInt(pos, this.snapshotFormatInfo.getSnapshotFormat().getValue());
        pos += 1; ps.setInt(pos, this.snapshotFormatInfo.getSnapshotFormatVersion());
        pos += 1; ps.setLong(pos, this.snapshotId);
        pos += 1; ps.setLong(pos, this.totalPhysicalSpaceUsed);
        pos += 1; ps.setBoolean(pos, this.isDeleted);
        pos += 1; ps.setLong(pos, this.dbLastUpdateTs);
        pos += 1; ps.setString(pos, this.snapshotPelvemexUuid);
        pos += 1; ps.setLong(pos, this.localExpirationTs);
        pos += 1; ps.setBoolean(pos, this.incompleteVm);
        pos += 1; ps.setString(pos, this.snapshotTag);
        pos += 1; ps.setLong(pos, this.syncReplId);
        pos += 1; ps.setString(pos, cbi.getUploaderFilesystemUUID().toLowerCase());
        pos += 1; ps.setString(pos, cbi.getRepositoryId());
        pos += 1; ps.setLong(pos, this.cloudSnapshotRestoreTimeMs);
        pos += 1; ps.setLong(pos, this.totalLogicalSpaceUsedMapped);
    }

    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
        this.snapshotName = rs.getString(SNAPSHOT_NAME);
        this.snapshotCreator = rs.getString(SNAPSHOT_CREATOR);
        this.vmName = rs.getString(VM_NAME);
        this.vmId = rs.getString(VM_ID);
        this.vmwareSnapshotTaken = rs.getBoolean(VMWARE_SNAPSHOT_TAKEN);
        this.creationTimeMs = rs.getLong(CREATION_TS);
        this.expirationTimeMs = rs.getLong(EXPIRATION_TS);
        this.numCloneReferences = rs.getInt(NUM_CLONE_REFERENCES);
        // Enum columns hold the getValue integer, and findByValue turns it back into the constant.
        this.deletionPolicy = SnapshotDeletionPolicy.findByValue(rs.getInt(DELETION_POLICY));
        this.snapshotKind = SnapshotKind.findByValue(rs.getInt(SNAPSHOT_KIND));
        this.errorCode = SnapshotErrorCode.findByValue(rs.getInt(ERROR_CODE));
        this.totalLogicalSpaceUsed = rs.getLong(TOTAL_LOGICAL_SPACE_USED);
        this.vmSnapshotId = rs.getString(VM_SNAPSHOT_ID);
        this.vmIsTemplate = rs.getBoolean(VM_IS_TEMPLATE);
        this.isReplica = rs.getBoolean(IS_REPLICA);
        this.isCollapsed = rs.getBoolean(IS_COLLAPSED);
        this.replicaRetentionMinutes = rs.getLong(REPLICA_RETENTION_MINUTES);
        this.fileIds = Lists.newArrayList();
        // The cast relies on the driver returning a Long[] for the bigint array; the values are
        // copied into a new mutable list.
        this.fileIds.addAll(Arrays.asList((Long[])rs.getArray(FILE_IDS).getArray()));
        this.filePaths = Lists.newArrayList();
        this.filePaths.addAll(Arrays.asList((String[])rs.getArray(FILE_PATHS).getArray()));
        this.deletionState = SnapshotDeletionState.findByValue(rs.getInt(DELETION_STATE));
        this.vcenterInstanceUUID = rs.getString(VCENTER_INSTANCE_UUID);
        // The two key columns are rebuilt into a SnapshotGlobalId exactly as stored, already
        // lowercased by the write paths.
        this.snapshotGlobalId = new SnapshotGlobalId(rs.getString(CREATOR_FILESYSTEM_UUID), rs.getLong(CREATOR_SNAPSHOT_ID));
        this.lastUpdateTimeMs = rs.getLong(LAST_UPDATE_TS);
        this.snapshotFormatInfo = new SnapshotFormatInfo();
        this.snapshotFormatInfo.snapshotFormat = SnapshotFormat.findByValue(rs.getInt(SNAPSHOT_FORMAT));
        // The version column is read as an int and narrowed to a byte, so only values from -128 to
        // 127 come back unchanged.
        this.snapshotFormatInfo.snapshotFormatVersion = (byte)rs.getInt(SNAPSHOT_FORMAT_VERSION);
        this.snapshotId = rs.getLong(SNAPSHOT_ID);
        this.totalPhysicalSpaceUsed = rs.getLong(TOTAL_PHYSICAL_SPACE_USED);
        this.isDeleted = rs.getBoolean(IS_DELETED);
        this.dbLastUpdateTs = rs.getLong(DB_LAST_UPDATE_TS);
        this.snapshotPelvemexUuid = rs.getString(SNAPSHOT_PELVEMEX_UUID);
        this.localExpirationTs = rs.getLong(LOCAL_EXPIRATION_TS);
        this.incompleteVm = rs.getBoolean(INCOMPLETE_VM);
        this.snapshotTag = rs.getString(SNAPSHOT_TAG);
        // A NULL tag column is turned into an empty string, so code reading snapshotTag never sees
        // null from this path.
        if (snapshotTag == null) {
            snapshotTag = "";
        }
        this.syncReplId = rs.getLong(SYNCREPL_ID);
        // The separate uploader and repository columns are packed back into the JSON tag form the
        // base type keeps.
        String uploaderFsUuid = rs.getString(UPLOADER_FS_UUID);
        String repositoryId = rs.getString(REPOSITORY_ID);
        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo(uploaderFsUuid, repositoryId);
        this.cloudreplInfoTag = cbi.toJson();
        this.cloudSnapshotRestoreTimeMs = rs.getLong(RESTORE_TIME);
        // getLong gives 0 for SQL NULL, so wasNull is checked right after the read to tell a
        // stored 0 from a missing value. A missing value becomes -1.
        this.totalLogicalSpaceUsedMapped = rs.getLong(TOTAL_LOGICAL_SPACE_USED_MAPPED);
        if (rs.wasNull()) {
            this.totalLogicalSpaceUsedMapped = -1;
        }
    }

    @Override
    public String hasRowQuery() {
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendSelect(statement, "*" , "snapshots");
        statement.append(" WHERE " + CREATOR_FILESYSTEM_UUID + " = ? AND " + CREATOR_SNAPSHOT_ID + " = ? AND " + UPLOADER_FS_UUID + " = ? AND " + REPOSITORY_ID + " = ?");

        return statement.toString();
    }

    @Override
    public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
        int pos = 0;
        pos += 1; ps.setString(pos, this.snapshotGlobalId.getCreatorFilesystemUUID().toLowerCase());
        pos += 1; ps.setLong(pos, this.snapshotGlobalId.getCreatorSnapshotId());

        SnapshotCloudBackupInfo cbi = SnapshotCloudBackupInfo.fromJsonString(this.cloudreplInfoTag);
        pos += 1; ps.setString(pos, cbi.getUploaderFilesystemUUID().toLowerCase());
        pos += 1; ps.setString(pos, cbi.getRepositoryId());
    }

    /**
     * Uses the same WHERE clause and placeholder order as hasRowQuery, so populateHasRowStatement
     * fills its parameters as well.
     */
    public String deleteRowQuery() {
        StringBuilder statement = new StringBuilder();
        DatabaseTransaction.appendDelete(statement, "snapshots");
        statement.append(" WHERE " + CREATOR_FILESYSTEM_UUID + " = ? AND " + CREATOR_SNAPSHOT_ID + " = ? AND " + UPLOADER_FS_UUID + " = ? AND " + REPOSITORY_ID + " = ?");

        return statement.toString();
    }

    @Override
    public DatabaseOperation.DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }

    /**
     * The random generator is seeded from the current time, so two calls do not give the same
     * data. Example for creatorSnapshotId 25: vmName is pelvemex_vm_2 and vmwareSnapshotTaken is
     * true.
     */
    public void fillInFakeData(String creatorFilesystemUUID, long creatorSnapshotId, Date date, boolean deleted) {
        // Most values are derived from creatorSnapshotId so tests can predict them, and only the
        // fields drawn from random change between calls.
        Random random = new Random(new Date().getTime());
        snapshotName = "Pelvemex_Snapshot_" + String.valueOf(creatorSnapshotId);
        snapshotCreator = "System_fake_generator";
        // Integer division groups ten ids under one VM name: ids 20 through 29 all give
        // pelvemex_vm_2.
        vmName = "pelvemex_vm_" + String.valueOf(creatorSnapshotId/10);
        vmId = "FAKE_VM_ID_" + String.valueOf(creatorSnapshotId);
        vmwareSnapshotTaken = (creatorSnapshotId % 2 == 1);
        creationTimeMs = date.getTime();
        // The random part is added to a fixed 3600000 ms, one hour after creation.
        expirationTimeMs = creationTimeMs + Util.genRandomInt(random, true, 100000L) + 3600000L;
        numCloneReferences = Util.genRandomInt(random, true, 5L);
        deletionPolicy = SnapshotDeletionPolicy.findByValue(Util.genRandomInt(random, true, 2L) + 1);
        // The long is cast to int before the modulo, and the plus one moves the result from
        // 0-based to 1-based. With four kinds, id 25 gives 25 % 4 + 1, which is kind value 2.
        snapshotKind = SnapshotKind.findByValue((int)creatorSnapshotId % SnapshotKind.values().length + 1);
        errorCode = SnapshotErrorCode.NO_ERROR;
        totalLogicalSpaceUsed = Util.genRandomInt(random, true, 100000L);
        vmSnapshotId = "pelvemex_vm_snapshot" + String.valueOf(creatorSnapshotId);
        vmIsTemplate = random.nextBoolean();
        isReplica = random.nextBoolean();
        isCollapsed = random.nextBoolean();
        // Converts the milliseconds between expiration and creation into whole minutes. If the
        // random part were 0, 3600000 ms gives 60 minutes.
        replicaRetentionMinutes = (expirationTimeMs-creationTimeMs) / 1000 / 60;
        this.fileIds = new ArrayList<Long>();
        // For id 25 the file ids are 25 and 26, while both file paths below are /25.
        fileIds.add(creatorSnapshotId);
        fileIds.add(creatorSnapshotId + 1);
        this.filePaths = new ArrayList<String>();
        filePaths.add("/" + String.valueOf(creatorSnapshotId));
        filePaths.add("/" + String.valueOf(creatorSnapshotId));
        deletionState = SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION;
        vcenterInstanceUUID = "fake_instance_uuid_" + creatorFilesystemUUID;
        // Lowercased here so the fake key matches the form the write and lookup paths use.
        snapshotGlobalId = new SnapshotGlobalId(creatorFilesystemUUID.toLowerCase(), creatorSnapshotId);
        lastUpdateTimeMs = creationTimeMs;
        snapshotFormatInfo = new SnapshotFormatInfo();
        snapshotFormatInfo.snapshotFormat = SnapshotFormat.findByValue(Util.genRandomInt(random, true, 2L));
        snapshotFormatInfo.snapshotFormatVersion = (byte)Util.genRandomInt(random, true, 5L);
        snapshotId = creatorSnapshotId;
        // Physical space is always one less than logical space, and the mapped space set below is
        // always 100 more.
        totalPhysicalSpaceUsed = totalLogicalSpaceUsed - 1;
        isDeleted = deleted;
        // Uses the current time, not the date passed in, so this field differs between calls even
        // for the same arguments.
        dbLastUpdateTs = new Date().getTime();
        incompleteVm = random.nextBoolean();
        snapshotTag = "snapshot tag " + String.valueOf(creatorSnapshotId);
        syncReplId = Util.genRandomInt(random, true, 2L);
        // A default cloud backup info is serialized as the tag, so the fake data has no specific
        // uploader or repository.
        SnapshotCloudBackupInfo cbi = new SnapshotCloudBackupInfo();
        this.cloudreplInfoTag = cbi.toJson();
        this.cloudSnapshotRestoreTimeMs = 0;
        this.totalLogicalSpaceUsedMapped = totalLogicalSpaceUsed + 100;
        // Runs last, so the UUID and local expiration are derived from the finished fake fields.
        populateAttributesFromSM();
    }
    /**
     * Renders a collection as a PostgreSQL ARRAY constructor: ids [25, 26] give ARRAY[25,26], and
     * an empty collection gives ARRAY[]. The firstOne flag puts commas only between elements.
     */
    private String convertToArraySqlQuery(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();
        builder.append("ARRAY[");
        boolean firstOne = true;
        for (Object element : collection) {
            if (!firstOne) {
                builder.append(",");
            }
            if (element instanceof Long) {
                builder.append(element);
            } else if (element instanceof String) {
                builder.append(quoteSqlLiteral(element));
            } else {
                // Only Long and String elements are accepted; any other element type stops the
                // whole insert with this exception.
                throw new UnsupportedOperationException(element.getClass() + " is not supported in convertToArraySqlQuery.");
            }
            firstOne = false;
        }
        builder.append("]");
        return builder.toString();
    }

    // Renders the value as an escape string literal, independent of standard_conforming_strings.
    private static String quoteSqlLiteral(Object value) {
        // Backslashes are doubled before quotes are doubled, so O'B\x becomes E'O''B\\x'. A null
        // value goes through String.valueOf and is written as the text null inside the quotes.
        return "E'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // Unlike quoteSqlLiteral, this does not add the quotes or the E prefix and leaves
        // backslashes alone; callers wrap the result in plain single quotes.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds one AND condition per id over the four key columns. Each condition lowercases both
     * UUIDs and leaves the repository id as it is, matching populateHasRowStatement.
     */
    public static List<String> prepareSnapshotGlobalIdWrapperTupleStrings(
            String systemIdColumn, String snapshotIdColumn, Collection<SnapshotGlobalIdWrapper> snapshotIds, String uploaderIdColumn, String repositoryIdColumn) {
        List<String> tuples = new ArrayList<>();
        // A null or empty collection returns an empty list rather than a condition that would
        // match nothing.
        if (CollectionUtils.isEmpty(snapshotIds)) {
            return tuples;
        }

        for (SnapshotGlobalIdWrapper id : snapshotIds) {
            // Example with columns a, b, c, d and id (FS1, 7, UP, R): gives a = 'fs1' AND b = 7
            // AND c = 'up' AND d = 'R' with a trailing space. The snapshot id is a number and is
            // not quoted.
            tuples.add(systemIdColumn + " = " + "'" + escapeSqlLiteral(id.getCreatorFilesystemUUID().toLowerCase()) + "'" + " AND " +
                    snapshotIdColumn + " = " + id.getCreatorSnapshotId() + " AND " +
                    uploaderIdColumn + " = " + "'" + escapeSqlLiteral(id.getUploaderFilesystemUUID().toLowerCase()) + "'" + " AND " +
                    repositoryIdColumn + " = " + "'" + escapeSqlLiteral(id.getRepositoryId()) + "'" + " ");
        }
        return tuples;
    }

    /**
     * Two tags count as the same when their parsed SnapshotCloudBackupInfo objects are equal, even
     * if the JSON text differs.
     */
    private boolean isSameCloudReplInfoTag(String tag1, String tag2) {
        SnapshotCloudBackupInfo cbi1 = SnapshotCloudBackupInfo.fromJsonString(tag1);
        SnapshotCloudBackupInfo cbi2 = SnapshotCloudBackupInfo.fromJsonString(tag2);
        return cbi1.equals(cbi2);
    }

    /**
     * Let Equal operation override the Equal operation in SnapshotAttributes.
     */
    @Override
    public boolean equals(Object that) {
        // The first matching branch below decides the result: first this subclass, then any plain
        // SnapshotAttributes.
        if (that == null) {
            return false;
        }
        if (that instanceof SnapshotAttributesDataPoint) {
            // The cast makes the compiler pick the overload that also checks the four subclass
            // fields.
            return this.equals((SnapshotAttributesDataPoint)that);
        } else if (that instanceof SnapshotAttributes) {
            SnapshotAttributes ssa = (SnapshotAttributes) that;
            // The argument is deep-copied so that replacing its tag below does not change the
            // caller's object.
            ssa = ssa.deepCopy();
            // When the tags match in parsed form, this object's tag text is copied in, so
            // super.equals does not fail on JSON text that differs only in form. The four subclass
            // fields are not compared on this branch.
            if (isSameCloudReplInfoTag(ssa.cloudreplInfoTag, this.cloudreplInfoTag)) {
                ssa.cloudreplInfoTag = this.cloudreplInfoTag;
            }
            return super.equals(ssa);
        } else {
            return false;
        }
    }


    /**
     * Compares field by field like equals, but deletionState is not checked, nor isDeleted,
     * dbLastUpdateTs, snapshotPelvemexUuid or localExpirationTs. The cloud tags are compared in
     * parsed form.
     */
    public boolean equalsIgnoreDeletionState(SnapshotAttributes obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only fields of the base type are checked; the fields this subclass adds play no part in
        // the result.
        SnapshotAttributes other = obj;

        if (this.creationTimeMs != other.creationTimeMs) {
            return false;
        }
        if (deletionPolicy == null) {
            if (other.deletionPolicy != null) {
                return false;
            }
        } else if (!deletionPolicy.equals(other.deletionPolicy)) {
            return false;
        }
        if (errorCode == null) {
            if (other.errorCode != null) {
                return false;
            }
        } else if (!errorCode.equals(other.errorCode)) {
            return false;
        }
        if (this.expirationTimeMs != other.expirationTimeMs) {
            return false;
        }
        if (fileIds == null) {
            if (other.fileIds != null) {
                return false;
            }
        } else if (!fileIds.equals(other.fileIds)) {
            return false;
        }
        if (filePaths == null) {
            if (other.filePaths != null) {
                return false;
            }
        } else if (!filePaths.equals(other.filePaths)) {
            return false;
        }
        if (this.isCollapsed != other.isCollapsed) {
            return false;
        }
        if (this.isReplica != other.isReplica) {
            return false;
        }
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) {
            return false;
        }
        if (numCloneReferences != other.numCloneReferences) {
            return false;
        }
        if (replicaRetentionMinutes != other.replicaRetentionMinutes) {
            return false;
        }
        if (snapshotCreator == null) {
            if (other.snapshotCreator != null) {
                return false;
            }
        } else if (!snapshotCreator.equals(other.snapshotCreator)) {
            return false;
        }
        if (snapshotFormatInfo == null) {
            if (other.snapshotFormatInfo != null) {
                return false;
            }
        } else if (!snapshotFormatInfo.equals(other.snapshotFormatInfo)) {
            return false;
        }
        if (snapshotGlobalId == null) {
            if (other.snapshotGlobalId != null) {
                return false;
            }
        } else if (!snapshotGlobalId.equals(other.snapshotGlobalId)) {
            return false;
        }
        if (snapshotId != other.snapshotId) {
            return false;
        }
        if (snapshotKind == null) {
            if (other.snapshotKind != null) {
                return false;
            }
        } else if (!snapshotKind.equals(other.snapshotKind)) {
            return false;
        }
        if (snapshotName == null) {
            if (other.snapshotName != null) {
                return false;
            }
        } else if (!snapshotName.equals(other.snapshotName)) {
            return false;
        }
        if (this.totalLogicalSpaceUsed != other.totalLogicalSpaceUsed) {
            return false;
        }
        if (this.totalPhysicalSpaceUsed != other.totalPhysicalSpaceUsed) {
            return false;
        }
        // The mapped space is compared directly, so a value read back as -1 from a NULL column
        // differs from any stored number.
        if (this.totalLogicalSpaceUsedMapped != other.totalLogicalSpaceUsedMapped) {
            return false;
        }
        if (vcenterInstanceUUID == null) {
            if (other.vcenterInstanceUUID != null) {
                return false;
            }
        } else if (!vcenterInstanceUUID.equals(other.vcenterInstanceUUID)) {
            return false;
        }
        if (vmId == null) {
            if (other.vmId != null) {
                return false;
            }
        } else if (!vmId.equals(other.vmId)) {
            return false;
        }
        if (this.vmIsTemplate != other.vmIsTemplate) {
            return false;
        }
        if (vmName == null) {
            if (other.vmName != null) {
                return false;
            }
        } else if (!vmName.equals(other.vmName)) {
            return false;
        }
        if (vmSnapshotId == null) {
            if (other.vmSnapshotId != null) {
                return false;
            }
        } else if (!vmSnapshotId.equals(other.vmSnapshotId)) {
            return false;
        }
        if (this.vmwareSnapshotTaken != other.vmwareSnapshotTaken) {
            return false;
        }
        if (this.incompleteVm != other.incompleteVm) {
            return false;
        }
        if (snapshotTag == null) {
            if (other.snapshotTag != null) {
                return false;
            }
        } else if (!snapshotTag.equals(other.snapshotTag)) {
            return false;
        }
        if (syncReplId != other.syncReplId) {
            return false;
        }
        // The tag is compared in parsed form here too, so two tags with equal content but
        // different JSON text still match.
        if (! isSameCloudReplInfoTag(this.cloudreplInfoTag, other.cloudreplInfoTag)) {
            return false;
        }
        if (this.cloudSnapshotRestoreTimeMs != other.cloudSnapshotRestoreTimeMs) {
            return false;
        }
        return true;
    }

    /**
     * The tags are compared in parsed form first, and a mismatch returns false at once. that must
     * be non-null because deepCopy is called on it, and this.snapshotPelvemexUuid must be non-null.
     */
    public boolean equals(SnapshotAttributesDataPoint that) {
        // The copy lets the tag be replaced without changing the argument, while the four subclass
        // fields are read from the original argument.
        SnapshotAttributes ssa = that;
        ssa = ssa.deepCopy();
        if (!isSameCloudReplInfoTag(ssa.cloudreplInfoTag, this.cloudreplInfoTag)) {
            return false;
        }
        // With the tags known to match, this object's tag text is copied in so super.equals
        // compares the rest of the base fields.
        ssa.cloudreplInfoTag = this.cloudreplInfoTag;
        // After the base fields, all four subclass fields must match too, so two rows that differ
        // only in isDeleted are not equal here.
        return super.equals(ssa) &&
               this.isDeleted == that.isDeleted &&
               this.dbLastUpdateTs == that.dbLastUpdateTs &&
               this.snapshotPelvemexUuid.equals(that.snapshotPelvemexUuid) &&
               this.localExpirationTs == that.localExpirationTs;
    }

    public String toJson() {
        // Drop the cached insert values so they are not serialized
        builder = null;
        // Gson serializes this object's fields, so clearing builder above keeps the cached SQL
        // text out of the JSON.
        return new Gson().toJson(this);
    }

    /**
     * Elements that already are data points go into the result as the same objects, not copies.
     * Others are wrapped through the constructor, which asks SnapshotManager for their local
     * expiration. An empty input gives an empty list.
     */
    public static List<SnapshotAttributesDataPoint> toSnapshotAttributesDataPoints(List<SnapshotAttributes> snapshotAttributes) {
        List<SnapshotAttributesDataPoint> snapshotAttributesDataPoints = new ArrayList<>();
        for (SnapshotAttributes snapshot : snapshotAttributes) {
            if (snapshot instanceof SnapshotAttributesDataPoint) {
                snapshotAttributesDataPoints.add((SnapshotAttributesDataPoint) snapshot);
            } else {
                snapshotAttributesDataPoints.add(new SnapshotAttributesDataPoint(snapshot));
            }
        }

        return snapshotAttributesDataPoints;
    }

    /**
     * The Pelvemex UUID is set before SnapshotManager is handed this object.
     */
    public void populateAttributesFromSM() {
        populateSnasphotPelvemexUuid();
        populateLocalExpirationTime();
    }

    /**
     * The asserts run only when assertions are enabled; without them a missing global id fails on
     * the method calls below instead.
     */
    public void populateSnasphotPelvemexUuid() {
        assert this.snapshotGlobalId != null : "SnapshotGlobalId is null";
        assert this.snapshotGlobalId.creatorFilesystemUUID != null : "SnapshotGlobalId.creatorFilesystemUUID is null";
        // Uses the creator filesystem UUID as stored, without the lowercasing applied on the write
        // paths.
        this.snapshotPelvemexUuid = SnapshotPelvemexUuid.buildSnapshotUuid(getSnapshotGlobalId().getCreatorFilesystemUUID(),
                                                                       getSnapshotGlobalId().getCreatorSnapshotId());
    }

    public void populateLocalExpirationTime() {
        // Passes this object itself to SnapshotManager. Both callers in this class run this only
        // after every other field has been set.
        this.localExpirationTs = SnapshotManager.getInstance().getExpirationTimeInMs(this);
    }

}
