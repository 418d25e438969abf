package com.pelvemex.vm.vcenter;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pelvemex Snapshot UUID
 */
public class SnapshotPelvemexUuid extends Uuid {
    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * Snapshot UUID layout: a 36-character filesystem id, the snapshot entity code, then the
     * creator snapshot id as 16 hex digits.
     */
    protected static final short SNAPSHOT_ID_LENGTH = 16;
    protected static final short FILE_SYSTEM_ID_LENGTH = 36;

    private String snapshotCreator;

    private long creatorSnapshotId;

    /**
     * Getter for snapshot creator
     *
     * @return snapshot creator
     */
    public String getSnapshotCreator() {
        return snapshotCreator;
    }

    /**
     * Getter for creator snapshot ID
     *
     * @return Creator Snapshot Id
     */
    public long getCreatorSnapshotId() {
        return creatorSnapshotId;
    }

    /**
     * Leaves the uuid, creator and snapshot id unset.
     */
    public SnapshotPelvemexUuid() {
        this.entityTC = ManagedEntity.EntityTypeCode.SNAPSHOT;
    }

    /**
     * Ctor of SnapshotPelvemexUuid by passing in the uuid
     *
     * @param u
     *            - pelvemex snapshot uuid
     */
    public SnapshotPelvemexUuid(String u) {
        super(u);
        this.entityTC = ManagedEntity.EntityTypeCode.SNAPSHOT;

        // A malformed string makes the constructor throw IllegalArgumentException.
        parsePelvemexUuid();
    }

    /**
     * Ctor of SnapshotPelvemexUuid by passing in the SnapshotAttributes
     *
     * @param ss
     * @param defaultValue
     */
    public SnapshotPelvemexUuid(SnapshotAttributes ss, String defaultValue) {
        // Runs before the null check so the entity type is set first.
        this();
        if (ss == null) {
            throw new IllegalArgumentException("Argument " + "snapshot" + " is null.");
        }
        buildSnapshotPelvemexUuid(ss, defaultValue);
    }

    /**
     * Parse Pelvemex snapshot ID and store the snapshotId wrapper in the member variable
     *
     */
    public void parsePelvemexUuid() {
        final String arg = getUuid();
        SnapshotGlobalIdWrapper snapshotGlobalId = parsePelvemexUuid(arg);
        this.snapshotCreator = snapshotGlobalId.getCreatorFilesystemUUID();
        this.creatorSnapshotId = snapshotGlobalId.getCreatorSnapshotId();
    }

    /**
     * Parse Pelvemex snapshot ID and return a snapshotId
     *
     * @param snapshotPelvemexUuid
     * @return snapshot id wrapper
     */
    public static SnapshotGlobalIdWrapper parsePelvemexUuid(String snapshotPelvemexUuid) {
        final String arg = snapshotPelvemexUuid;
        logger.debug("parsing Pelvemex Snapshot ID: " + arg);
        if (arg != null) {
            final String eCode = getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SNAPSHOT);
            final int startCode = arg.indexOf(eCode);
            // Requires a non-empty prefix. A string that starts with the code, or lacks it, is
            // rejected.
            if (startCode > 0) {
                final String fileSystemId = arg.substring(0, startCode);
                final String ssIdString = arg.substring(startCode + eCode.length());

                long ssId = -1;
                try {
                    // Base-16 parse. The id must fit a positive signed long: zero, negative values
                    // and 16-digit values above 7FFFFFFFFFFFFFFF are all rejected as an invalid
                    // number.
                    ssId = Long.parseLong(ssIdString, 16);
                    if (ssId < 1) {
                        throw new IllegalArgumentException("Invalid SnapshotPelvemexUuid: invalid number");
                    }
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Invalid SnapshotPelvemexUuid: invalid number");
                }

                // Lengths are checked only after the number parses, so a bad number reports
                // "invalid number" even when the lengths are also wrong.
                if (fileSystemId != null && fileSystemId.length() == FILE_SYSTEM_ID_LENGTH && ssIdString.length() == SNAPSHOT_ID_LENGTH) {
                    return new SnapshotGlobalIdWrapper(fileSystemId, ssId);
                } else {
                    throw new IllegalArgumentException("Invalid SnapshotPelvemexUuid: incorrect format");
                }

            } else {
                throw new IllegalArgumentException("Invalid SnapshotPelvemexUuid: incorrect format");
            }
        } else {
            throw new IllegalArgumentException("Invalid SnapshotPelvemexUuid: string is null");
        }
    }

    /**
     * Build a SnapshotPelvemexUuid for a given snapshot
     *
     * @param ss
     * @param defaultValue
     */
    protected void buildSnapshotPelvemexUuid(SnapshotAttributes ss, String defaultValue) {
        this.snapshotCreator = ss.getSnapshotCreator();
        this.creatorSnapshotId = ss.snapshotGlobalId.creatorSnapshotId;
        this.uuid = buildSnapshotUuid(this.snapshotCreator, this.creatorSnapshotId);
    }

    /**
     * Build snapshot UUID
     *
     * @param creatorFileSystemId
     * @param creatorSnapshotId
     * @return the snapshot UUID as String
     */
    public static String buildSnapshotUuid(String creatorFileSystemId, long creatorSnapshotId) {
        return buildSnapshotUuid(creatorFileSystemId, long2HexadecimalLeftPadded(creatorSnapshotId, SNAPSHOT_ID_LENGTH));
    }

    /**
     * Build snapshot UUID
     *
     * @param fileSystemId
     * @param fileOrDirRef
     * @return the snapshot UUID as String
     */
    protected static String buildSnapshotUuid(String fileSystemId, String fileOrDirRef) {
        final StringBuilder sb = new StringBuilder();
        // A null part is logged and left out, and a string is still returned. Without the
        // filesystem id the code sits at index 0, so parsePelvemexUuid rejects the result.
        if (fileSystemId != null) {
            // Only the filesystem id is upper-cased; the snapshot part is appended unchanged.
            sb.append(fileSystemId.toUpperCase()); // make sure the hex digits are capitalized
        } else {
            logger.error("Missing fileSystemId while trying to build snapshot UUID.");
        }
        sb.append(getEntityCodeInUuid(ManagedEntity.EntityTypeCode.SNAPSHOT));
        if (fileOrDirRef != null) {
            sb.append(fileOrDirRef);
        } else {
            logger.error("Missing fileOrDirRef while trying to build snapshot UUID.");
        }

        return sb.toString();
    }

    /**
     * Convert the input list of snapshot ids to PelvemexSnapshotUuid
     *
     * @param globalIds
     * @return List of pelvemex snapshot ids
     */
    public static List<String> convertToPelvemexSnapshotUuid(List<SnapshotGlobalIdWrapper> globalIds) {
        final List<String> result = new ArrayList<>();
        // A null list throws NullPointerException. Skipped entries make the result shorter, and
        // input order is kept.
        for (final SnapshotGlobalIdWrapper globalId : globalIds) {
            try {
                // -1 marks an unset snapshot id and is skipped. Any other conversion failure is
                // logged and skipped as well.
                if (-1 == globalId.getCreatorSnapshotId()) {
                    logger.debug("Snapshot ID is invalid for snapshotId: " + globalId.getCreatorSnapshotId() + ", filesystemUuuid: " +
                            globalId.getCreatorFilesystemUUID());
                    continue;
                }
                final String pelvemexSnapId = SnapshotPelvemexUuid.buildSnapshotUuid(globalId.getCreatorFilesystemUUID(),
                        globalId.getCreatorSnapshotId());
                result.add(pelvemexSnapId);
            } catch (Exception ex) {
                logger.debug("Failed to convert snapshotId to Pelvemex snapshot ID for " + globalId.getCreatorSnapshotId() +
                        ", " + ex.toString());
            }
        }
        return result;
    }

    /**
     * Get the global Id for this snapshot
     *
     * @return the global snapshot id
     */
    public SnapshotGlobalIdWrapper getSnapshotGlobalId() {
        // Builds a new wrapper on each call.
        return new SnapshotGlobalIdWrapper(this.getSnapshotCreator(),
                this.getCreatorSnapshotId());
    }

    String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
