/*
 * Maps integer error codes to named constants and back, for use with Apache Thrift through the
 * TEnum interface. Each constant passes a fixed int to the constructor, getValue hands that int
 * out, and findByValue turns an int back into a constant with an explicit switch. The two
 * directions are kept in step by hand, so adding a constant needs both a constructor argument and
 * a matching case, or findByValue returns null for the new code. The only state is the final
 * per-constant value.
 */
package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * CloudRepl specific error codes.
 */
public enum CloudReplErrorCode implements TEnum {
  /**
   * Zero marks the no-error case, and it is the only code outside the 20000 to 39999 span.
   */
  CloudReplErrNoError(0),

  /**
   * The codes are not contiguous: here they jump from 20003 to 20007, 20009, 20013, 20033 and
   * 20034, so a code can't be inferred from its position in the list.
   */
  CloudReplErrInvalidArgument(20003),
  CloudReplErrNotFound(20007),
  CloudReplErrRetry(20009),
  CloudReplErrInUse(20013),
  CloudReplErrFileSystemFull(20033),
  CloudReplErrNotSupported(20034),

  /**
   * This is the only code in the 27000 range.
   */
  CloudReplErrSnapshotNotFound(27001),

  /**
   * The 39000 block starts at 39002 and has gaps. 39027, 39031, 39043, 39048, 39054, 39056, 39057,
   * 39059 and 39061 to 39063 have no constant, and findByValue returns null for them.
   */
  CloudReplErrDestinationNotFound(39002),
  CloudReplErrVmNotFound(39003),
  CloudReplErrVmAlreadyConfigured(39004),
  CloudReplErrUnsupportedStorage(39005),
  CloudReplErrInvalidCredentials(39006),
  CloudReplErrProtocolError(39007),
  CloudReplErrUnsupportedOperation(39008),
  CloudReplErrNetworkError(39009),
  CloudReplErrInvalidStorageType(39010),
  CloudReplErrInvalidProtocolEndPointSpecified(39011),
  CloudReplErrInvalidRepositoryId(39012),
  CloudReplErrInvalidSourceIpAddress(39013),
  CloudReplErrInvalidCloudCredentials(39014),
  CloudReplErrMaxDestinationsConfigured(39015),
  CloudReplErrRepositoryIdTooLong(39016),
  CloudReplErrDestinationStillInUse(39017),
  CloudReplErrBucketConfigurationFailed(39018),
  CloudReplErrUUIDMismatch(39019),
  CloudReplErrInvalidSnapshotGlobalId(39020),
  CloudReplErrImmutableField(39021),
  CloudReplErrSnapshotExistsAlready(39022),
  CloudReplErrConfigPaused(39023),
  CloudReplErrInvalidVmId(39024),
  CloudReplErrOutOfOrderSnapshotReplicate(39025),
  CloudReplErrSnapshotAlreadyMarkedAsDeleted(39026),
  CloudReplErrVmReplicationJobQueueFull(39028),
  CloudReplErrConnectingToCProxy(39029),
  CloudReplErrCloudIOFailure(39030),
  CloudReplErrDestinationPaused(39032),
  CloudReplErrDestinationPausedForIncoming(39033),
  CloudReplErrDestinationPausedForOutgoing(39034),
  CloudReplErrRequestBatchSizeTooBig(39035),
  CloudReplErrCloudOpTimedOut(39036),
  CloudReplErrCloudSnapshotNeededForReplication(39037),
  CloudReplErrMaxSnapshotsUploadedByVMLimitReached(39038),
  CloudReplErrMaxSnapshotsUploadedByVMStoreLimitReached(39039),
  CloudReplErrMaxVMsReplicatedToDestinationLimitReached(39040),
  CloudReplErrInvalidMasterEncryptionKey(39041),
  CloudReplErrMekFileNotFoundInCloud(39042),
  CloudReplErrMultipleDestConfiguredToBucket(39044),
  CloudReplErrSnapshotRestoreInProgress(39045),
  CloudReplErrVmConfigIsStillInUse(39046),
  CloudReplErrConfigInPermanentErrorState(39047),
  CloudReplErrChecksumMisMatch(39049),
  CloudReplErrChecksumPopulationFailure(39050),
  CloudReplErrCloudReplDisallowedOnSyncReplVms(39051),
  CloudReplErrBucketNotFound(39052),
  CloudReplErrMaxBucketCountReached(39053),
  CloudReplErrBucketStillInUse(39055),
  CloudReplErrVMStoreAdoptionFailure(39058),
  CloudReplErrVMStoreNotManaged(39060),
  CloudReplErrOwnershipObjectNotPresent(39064),
  CloudReplErrOwnershipObjectAlreadyPresent(39065),
  /**
   * 39066 is the highest code, so findByValue returns null for any larger value.
   */
  CloudReplErrUnAdoptionTimeout(39066);

  /**
   * Set once per constant when the enum class initializes. All values listed are distinct, which
   * keeps the mapping one-to-one in both directions.
   */
  private final int value;

  /**
   * Enum constructors run only during class initialization, once for each constant, with the int
   * written beside it above.
   */
  private CloudReplErrorCode(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    // This is the wire value, not the ordinal. For example, CloudReplErrInvalidArgument has
    // ordinal 1 but value 20003, so code that stores or sends a code must use getValue rather than
    // ordinal().
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static CloudReplErrorCode findByValue(int value) {
    // Each case mirrors one constant's constructor argument. Any constant without a case here can
    // be created but never found by its number.
    switch (value) {
    case 0:
      return CloudReplErrNoError;
    case 20003:
      return CloudReplErrInvalidArgument;
    case 20007:
      return CloudReplErrNotFound;
    case 20009:
      return CloudReplErrRetry;
    case 20013:
      return CloudReplErrInUse;
    case 20033:
      return CloudReplErrFileSystemFull;
    case 20034:
      return CloudReplErrNotSupported;
    case 27001:
      return CloudReplErrSnapshotNotFound;
    case 39002:
      return CloudReplErrDestinationNotFound;
    case 39003:
      return CloudReplErrVmNotFound;
    case 39004:
      return CloudReplErrVmAlreadyConfigured;
    case 39005:
      return CloudReplErrUnsupportedStorage;
    case 39006:
      return CloudReplErrInvalidCredentials;
    case 39007:
      return CloudReplErrProtocolError;
    case 39008:
      return CloudReplErrUnsupportedOperation;
    case 39009:
      return CloudReplErrNetworkError;
    case 39010:
      return CloudReplErrInvalidStorageType;
    case 39011:
      return CloudReplErrInvalidProtocolEndPointSpecified;
    case 39012:
      return CloudReplErrInvalidRepositoryId;
    case 39013:
      return CloudReplErrInvalidSourceIpAddress;
    case 39014:
      return CloudReplErrInvalidCloudCredentials;
    case 39015:
      return CloudReplErrMaxDestinationsConfigured;
    case 39016:
      return CloudReplErrRepositoryIdTooLong;
    case 39017:
      return CloudReplErrDestinationStillInUse;
    case 39018:
      return CloudReplErrBucketConfigurationFailed;
    case 39019:
      return CloudReplErrUUIDMismatch;
    case 39020:
      return CloudReplErrInvalidSnapshotGlobalId;
    case 39021:
      return CloudReplErrImmutableField;
    case 39022:
      return CloudReplErrSnapshotExistsAlready;
    case 39023:
      return CloudReplErrConfigPaused;
    case 39024:
      return CloudReplErrInvalidVmId;
    case 39025:
      return CloudReplErrOutOfOrderSnapshotReplicate;
    case 39026:
      return CloudReplErrSnapshotAlreadyMarkedAsDeleted;
    case 39028:
      return CloudReplErrVmReplicationJobQueueFull;
    case 39029:
      return CloudReplErrConnectingToCProxy;
    case 39030:
      return CloudReplErrCloudIOFailure;
    case 39032:
      return CloudReplErrDestinationPaused;
    case 39033:
      return CloudReplErrDestinationPausedForIncoming;
    case 39034:
      return CloudReplErrDestinationPausedForOutgoing;
    case 39035:
      return CloudReplErrRequestBatchSizeTooBig;
    case 39036:
      return CloudReplErrCloudOpTimedOut;
    case 39037:
      return CloudReplErrCloudSnapshotNeededForReplication;
    case 39038:
      return CloudReplErrMaxSnapshotsUploadedByVMLimitReached;
    case 39039:
      return CloudReplErrMaxSnapshotsUploadedByVMStoreLimitReached;
    case 39040:
      return CloudReplErrMaxVMsReplicatedToDestinationLimitReached;
    case 39041:
      return CloudReplErrInvalidMasterEncryptionKey;
    case 39042:
      return CloudReplErrMekFileNotFoundInCloud;
    case 39044:
      return CloudReplErrMultipleDestConfiguredToBucket;
    case 39045:
      return CloudReplErrSnapshotRestoreInProgress;
    case 39046:
      return CloudReplErrVmConfigIsStillInUse;
    case 39047:
      return CloudReplErrConfigInPermanentErrorState;
    case 39049:
      return CloudReplErrChecksumMisMatch;
    case 39050:
      return CloudReplErrChecksumPopulationFailure;
    case 39051:
      return CloudReplErrCloudReplDisallowedOnSyncReplVms;
    case 39052:
      return CloudReplErrBucketNotFound;
    case 39053:
      return CloudReplErrMaxBucketCountReached;
    case 39055:
      return CloudReplErrBucketStillInUse;
    case 39058:
      return CloudReplErrVMStoreAdoptionFailure;
    case 39060:
      return CloudReplErrVMStoreNotManaged;
    case 39064:
      return CloudReplErrOwnershipObjectNotPresent;
    case 39065:
      return CloudReplErrOwnershipObjectAlreadyPresent;
    case 39066:
      return CloudReplErrUnAdoptionTimeout;
    // Any int without a case, whether negative, a gap, or past the end, falls through to null
    // rather than throwing. For example, findByValue(39027) matches no case and returns null, so
    // callers must check the result before dereferencing it.
    default:
      return null;
    }
  }
}
