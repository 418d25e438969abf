/*
 * Maps the integer error codes of a sync-replication interface to Java constants and back, for use
 * with Apache Thrift. Each constant carries a fixed wire integer: getValue hands that number out
 * for encoding, and findByValue turns a received number back into a constant through an explicit
 * switch. The declarations and the switch hold the same numbers twice, so they must be edited
 * together. A constant added without a matching case will encode correctly but decode as null.
 */
package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * Implementing TEnum lets Thrift code treat each constant through its integer from getValue rather
 * than through its name or position.
 */
public enum SyncReplErrorCode implements TEnum {
  /**
   * The wire values are not contiguous. They fall in groups starting at 0, 20002, 22004, 36001 and
   * 43001, and there are gaps inside groups. For example, 36008, 36023 and 36028 have no constant.
   */
  SyncReplErrNoError(0),
  SyncReplErrCorrupted(20002),
  SyncReplErrInvalidArgument(20003),
  SyncReplErrExists(20008),
  SyncReplErrRetry(20009),
  SyncReplErrConnShutdown(20010),
  SyncReplErrCouldNotCreateFile(22004),
  SyncReplErrShutdown(36001),
  SyncReplErrSocketError(36002),
  SyncReplErrNotConfigured(36003),
  SyncReplErrStateIncompatible(36004),

  /**
   * Unexpected UUID
   */
  SyncReplErrUUIDMismatch(36005),

  /**
   * Out of sync
   */
  SyncReplErrOutOfSync(36006),
  /**
   * Between these two constants the number 36008 is skipped, so findByValue(36008) falls through
   * to the default case.
   */
  SyncReplErrInvalidReplId(36007),
  SyncReplErrTimeoutConnecting(36009),

  /**
   * Invalid Sync Replication Source IP Address
   */
  SyncReplErrInvalidSourceIpAddress(36010),

  /**
   * Connection refused
   */
  SyncReplErrConnectionRefused(36011),
  SyncReplErrNetworkError(36012),
  SyncReplErrProtocolError(36013),
  SyncReplErrProtocolVerisonMismatch(36014),
  SyncReplErrAuthenticationFailed(36015),
  SyncReplErrInvalidSocketMessage(36016),
  SyncReplErrFailed(36017),
  SyncReplErrDatastoreNotFound(36018),
  SyncReplErrDatastoreExists(36019),
  SyncReplErrInvalidDirectoryName(36020),
  SyncReplErrGeneric(36021),
  SyncReplErrTestDestinationTimeout(36022),
  SyncReplErrInvalidDatastoreNfsIpAddress(36024),
  SyncReplErrInvalidDestinationIpAddress(36025),
  SyncReplErrInvalidQuorumServerIpAddress(36026),
  SyncReplErrDuplicateDatastoreNfsIpAddress(36027),
  SyncReplErrFailoverIsNoOp(36029),
  SyncReplErrDatastoreDirectoryNotEmpty(36030),
  SyncReplErrOutOfSpace(36035),
  SyncReplErrConfigPaused(36036),

  /**
   * Datastore deletion is in progress
   */
  SyncReplErrDeletionInProgress(36037),
  SyncReplErrNamespaceReconciliationFailed(36038),
  SyncReplErrInvalidQuorumServerPort(36041),
  SyncReplErrUnknownError(36042),
  SyncReplErrContainsSnapshotsClones(36043),
  SyncReplErrConfigContainsRecentlyModifiedFiles(36044),
  SyncReplErrSecondaryWasReconfigured(36046),
  SyncReplErrNamespaceReconciliationSuicideTimeout(36047),
  SyncReplErrTimeoutToDrainMetadataOps(36048),
  SyncReplErrSystemDisabled(36049),
  SyncReplErrConfigContainsAlignedFiles(36059),
  SyncReplErrConfigContainsSpaceReservedFilesWithSnapshots(36066),
  SyncReplErrConfigContainsAlignedSnapshots(36067),
  SyncReplErrConfigContainsSnapshotsOfDeletedFiles(36068),
  SyncReplErrPauseUnsupportedOnSecondary(36074),
  SyncReplErrUnsafeToConvertClusterIpToDataIp(36075),
  SyncReplErrUnsafeToModifyQuorumServerConfig(36076),
  SyncReplErrQsConnFailure(36077),
  /**
   * The 43001 to 43003 group sits apart from the 36000 range. Any new constant still needs both
   * its declaration here and its own case in findByValue.
   */
  SyncReplErrConfigSnapshotFilesNotContained(43001),
  SyncReplErrConfigSnapshotCloneFilesNotContained(43002),
  SyncReplErrConfigCloneBaseSnapshotNotContained(43003);

  /**
   * This is the wire integer, fixed once by the constructor. It is independent of ordinal(), which
   * only counts declaration order.
   */
  private final int value;

  /**
   * Enum constructors are private and run once per constant when the class loads. Each call stores
   * the number given in that constant's declaration.
   */
  private SyncReplErrorCode(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  @Override
  public int getValue() {
    // Returns the declared number, not the ordinal. For example, SyncReplErrOutOfSync is the
    // thirteenth constant, so its ordinal is 12, but this method returns 36006.
    return value;
  }

  /**
   * Find the enum type by its integer value.
   *
   * @return null if the value is not found.
   */
  public static SyncReplErrorCode findByValue(int value) {
    // The lookup matches literal values instead of scanning values(), so each case must repeat the
    // number written in the declaration above. If one is mistyped, a received code decodes to the
    // wrong constant with no error. Tracing 36009: it matches its case and returns
    // SyncReplErrTimeoutConnecting.
    switch (value) {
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
      // Any number with no case returns null rather than throwing. That includes gap values such
      // as 36008, negative numbers and anything above 43003. Callers must check for null before
      // switching on the result or calling a method on it, because a Java switch on a null enum
      // throws NullPointerException.
      default:
        return null;
    }
  }
}
