package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * Errors.
 *
 */
public enum SyncReplErrorCode implements TEnum {
  /**
   * No error.
   */
  SyncReplErrNoError(0),
  /**
   * Corrupted.
   */
  SyncReplErrCorrupted(20002),
  /**
   * Invalid argument.
   */
  SyncReplErrInvalidArgument(20003),
  /**
   * Exists.
   */
  SyncReplErrExists(20008),
  /**
   * Retry.
   */
  SyncReplErrRetry(20009),
  /**
   * Connection shutdown.
   */
  SyncReplErrConnShutdown(20010),
  /**
   * Could not create file.
   */
  SyncReplErrCouldNotCreateFile(22004),
  /**
   * Shutdown.
   */
  SyncReplErrShutdown(36001),
  /**
   * Socket error.
   */
  SyncReplErrSocketError(36002),
  /**
   * Not configured.
   */
  SyncReplErrNotConfigured(36003),
  /**
   * State incompatible.
   */
  SyncReplErrStateIncompatible(36004),
  /**
   * UUID mismatch.
   */
  SyncReplErrUUIDMismatch(36005),
  /**
   * Out of sync.
   */
  SyncReplErrOutOfSync(36006),
  /**
   * Invalid replication ID.
   */
  SyncReplErrInvalidReplId(36007),
  /**
   * Timeout connecting.
   */
  SyncReplErrTimeoutConnecting(36009),
  /**
   * Invalid source IP address.
   */
  SyncReplErrInvalidSourceIpAddress(36010),
  /**
   * Connection refused.
   */
  SyncReplErrConnectionRefused(36011),
  /**
   * Network error.
   */
  SyncReplErrNetworkError(36012),
  /**
   * Protocol error.
   */
  SyncReplErrProtocolError(36013),
  /**
   * Protocol version mismatch.
   */
  SyncReplErrProtocolVerisonMismatch(36014),
  /**
   * Authentication failed.
   */
  SyncReplErrAuthenticationFailed(36015),
  /**
   * Invalid socket message.
   */
  SyncReplErrInvalidSocketMessage(36016),
  /**
   * Failed.
   */
  SyncReplErrFailed(36017),
  /**
   * Datastore not found.
   */
  SyncReplErrDatastoreNotFound(36018),
  /**
   * Datastore exists.
   */
  SyncReplErrDatastoreExists(36019),
  /**
   * Invalid directory name.
   */
  SyncReplErrInvalidDirectoryName(36020),
  /**
   * Generic.
   */
  SyncReplErrGeneric(36021),
  /**
   * Test destination timeout.
   */
  SyncReplErrTestDestinationTimeout(36022),
  /**
   * Invalid datastore NFS IP address.
   */
  SyncReplErrInvalidDatastoreNfsIpAddress(36024),
  /**
   * Invalid destination IP address.
   */
  SyncReplErrInvalidDestinationIpAddress(36025),
  /**
   * Invalid quorum server IP address.
   */
  SyncReplErrInvalidQuorumServerIpAddress(36026),
  /**
   * Duplicate datastore NFS IP address.
   */
  SyncReplErrDuplicateDatastoreNfsIpAddress(36027),
  /**
   * Failover operation is no-op.
   */
  SyncReplErrFailoverIsNoOp(36029),
  /**
   * Datastore directory is not empty.
   */
  SyncReplErrDatastoreDirectoryNotEmpty(36030),
  /**
   * Out of space.
   */
  SyncReplErrOutOfSpace(36035),
  /**
   * Configuration is paused.
   */
  SyncReplErrConfigPaused(36036),
  /**
   * Deletion is in progress.
   */
  SyncReplErrDeletionInProgress(36037),
  /**
   * Namespace reconciliation failed.
   */
  SyncReplErrNamespaceReconciliationFailed(36038),
  /**
   * Invalid quorum server port.
   */
  SyncReplErrInvalidQuorumServerPort(36041),
  /**
   * Unknown error.
   */
  SyncReplErrUnknownError(36042),
  /**
   * Configuration contains snapshots clones.
   */
  SyncReplErrContainsSnapshotsClones(36043),
  /**
   * Configuration contains recently modified files.
   */
  SyncReplErrConfigContainsRecentlyModifiedFiles(36044),
  /**
   * Secondary was reconfigured.
   */
  SyncReplErrSecondaryWasReconfigured(36046),
  /**
   * Namespace reconciliation timed out.
   */
  SyncReplErrNamespaceReconciliationSuicideTimeout(36047),
  /**
   * Timeout to drain metadata operations.
   */
  SyncReplErrTimeoutToDrainMetadataOps(36048),
  /**
   * Replication is disabled for system.
   */
  SyncReplErrSystemDisabled(36049),
  /**
   * Configuration contains aligned files.
   */
  SyncReplErrConfigContainsAlignedFiles(36059),
  /**
   * Configuration contains space reserved files with snapshots.
   */
  SyncReplErrConfigContainsSpaceReservedFilesWithSnapshots(36066),
  /**
   * Configuration contains aligned snapshots.
   */
  SyncReplErrConfigContainsAlignedSnapshots(36067),
  /**
   * Configuration contains snapshots of deleted files.
   */
  SyncReplErrConfigContainsSnapshotsOfDeletedFiles(36068),
  /**
   * Pausing is not supported on secondary.
   */
  SyncReplErrPauseUnsupportedOnSecondary(36074),
  /**
   * Unsafe to convert cluster IP to data IP.
   */
  SyncReplErrUnsafeToConvertClusterIpToDataIp(36075),
  /**
   * Unsafe to modify quorum server configuration.
   */
  SyncReplErrUnsafeToModifyQuorumServerConfig(36076),
  /**
   * Quorum server connection failure.
   */
  SyncReplErrQsConnFailure(36077),
  /**
   * Snapshot files are not contained in the configuration.
   */
  SyncReplErrConfigSnapshotFilesNotContained(43001),
  /**
   * Snapshot clone files are not contained in the configuration.
   */
  SyncReplErrConfigSnapshotCloneFilesNotContained(43002),
  /**
   * Clone base snapshots are not contained in the configuration.
   */
  SyncReplErrConfigCloneBaseSnapshotNotContained(43003);

  /**
   * This number, not the ordinal, is what goes on the wire. Reordering or inserting constants
   * therefore keeps the encoding unchanged. Renumbering an existing constant breaks agreement with
   * any peer still using the old number.
   */
  private final int value;

  /**
   * Enum constructors run only once per constant while the class initializes, so value is fixed
   * for the life of the program and shared by every user of the constant.
   */
  private SyncReplErrorCode(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    // Thrift serializes a TEnum field by writing this integer and reads it back through
    // findByValue, so the two methods must stay inverse. For example, SyncReplErrOutOfSpace writes
    // 36035, and findByValue(36035) returns SyncReplErrOutOfSpace.
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static SyncReplErrorCode findByValue(int value) { 
    // This switch must list every constant above with exactly the same number. A constant added
    // without its case here can still be sent but is never decoded: findByValue returns null for
    // it. Two constants sharing a number would give duplicate case labels, which does not compile,
    // so each number stays unique. The codes are sparse and grouped in ranges rather than
    // contiguous, so a table indexed by value or by ordinal cannot replace this lookup.
    switch (value) {
      // Zero is the success code. A field that holds 0 decodes to SyncReplErrNoError and never to
      // null, so callers can distinguish success from an unknown code by the return value alone.
      case 0:
        return SyncReplErrNoError;
      case 20002:
        return SyncReplErrCorrupted;
      case 20003:
        return SyncReplErrInvalidArgument;
      case 20008:
        return SyncReplErrExists;
      case 20009:
        return SyncReplErrRetry;
      case 20010:
        return SyncReplErrConnShutdown;
      case 22004:
        return SyncReplErrCouldNotCreateFile;
      case 36001:
        return SyncReplErrShutdown;
      case 36002:
        return SyncReplErrSocketError;
      case 36003:
        return SyncReplErrNotConfigured;
      case 36004:
        return SyncReplErrStateIncompatible;
      case 36005:
        return SyncReplErrUUIDMismatch;
      case 36006:
        return SyncReplErrOutOfSync;
      case 36007:
        return SyncReplErrInvalidReplId;
      case 36009:
        return SyncReplErrTimeoutConnecting;
      case 36010:
        return SyncReplErrInvalidSourceIpAddress;
      case 36011:
        return SyncReplErrConnectionRefused;
      case 36012:
        return SyncReplErrNetworkError;
      case 36013:
        return SyncReplErrProtocolError;
      case 36014:
        return SyncReplErrProtocolVerisonMismatch;
      case 36015:
        return SyncReplErrAuthenticationFailed;
      case 36016:
        return SyncReplErrInvalidSocketMessage;
      case 36017:
        return SyncReplErrFailed;
      case 36018:
        return SyncReplErrDatastoreNotFound;
      case 36019:
        return SyncReplErrDatastoreExists;
      case 36020:
        return SyncReplErrInvalidDirectoryName;
      case 36021:
        return SyncReplErrGeneric;
      case 36022:
        return SyncReplErrTestDestinationTimeout;
      case 36024:
        return SyncReplErrInvalidDatastoreNfsIpAddress;
      case 36025:
        return SyncReplErrInvalidDestinationIpAddress;
      case 36026:
        return SyncReplErrInvalidQuorumServerIpAddress;
      case 36027:
        return SyncReplErrDuplicateDatastoreNfsIpAddress;
      case 36029:
        return SyncReplErrFailoverIsNoOp;
      case 36030:
        return SyncReplErrDatastoreDirectoryNotEmpty;
      case 36035:
        return SyncReplErrOutOfSpace;
      case 36036:
        return SyncReplErrConfigPaused;
      case 36037:
        return SyncReplErrDeletionInProgress;
      case 36038:
        return SyncReplErrNamespaceReconciliationFailed;
      case 36041:
        return SyncReplErrInvalidQuorumServerPort;
      case 36042:
        return SyncReplErrUnknownError;
      case 36043:
        return SyncReplErrContainsSnapshotsClones;
      case 36044:
        return SyncReplErrConfigContainsRecentlyModifiedFiles;
      case 36046:
        return SyncReplErrSecondaryWasReconfigured;
      case 36047:
        return SyncReplErrNamespaceReconciliationSuicideTimeout;
      case 36048:
        return SyncReplErrTimeoutToDrainMetadataOps;
      case 36049:
        return SyncReplErrSystemDisabled;
      case 36059:
        return SyncReplErrConfigContainsAlignedFiles;
      case 36066:
        return SyncReplErrConfigContainsSpaceReservedFilesWithSnapshots;
      case 36067:
        return SyncReplErrConfigContainsAlignedSnapshots;
      case 36068:
        return SyncReplErrConfigContainsSnapshotsOfDeletedFiles;
      case 36074:
        return SyncReplErrPauseUnsupportedOnSecondary;
      case 36075:
        return SyncReplErrUnsafeToConvertClusterIpToDataIp;
      case 36076:
        return SyncReplErrUnsafeToModifyQuorumServerConfig;
      case 36077:
        return SyncReplErrQsConnFailure;
      case 43001:
        return SyncReplErrConfigSnapshotFilesNotContained;
      case 43002:
        return SyncReplErrConfigSnapshotCloneFilesNotContained;
      case 43003:
        return SyncReplErrConfigCloneBaseSnapshotNotContained;
      // Any code without a case here, such as 36008 or a negative number, comes back as null
      // rather than throwing. A peer built from a newer IDL can send codes this side does not
      // know, so callers must check for null before using the result or calling getValue on it.
      default:
        return null;
    }
  }
}
