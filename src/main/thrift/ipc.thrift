// Schema of the IPC between the management server, the SNMP agent and the appliance's
// services. The build generates com.pelvemex.ipc.generated from it with thrift --gen java;
// where a class of that package is in the sources, that class is built instead. The build
// makes the generated exceptions extend java.lang.Exception rather than TException, since
// their callers catch them beside TException.

namespace java com.pelvemex.ipc.generated

enum AuthConfigType {
  DISABLED = 0,
  ADS = 1,
  LDAP = 2,
  TEST = 3
}

enum AuthEntityTypes {
  USER = 0,
  GROUP = 1,
  COMPUTER = 2
}

enum BitmapErrorCode {
  NO_ERROR = 0,
  INVALID_INPUT = 1,
  FILE_NOT_FOUND = 2,
  OPERATION_TIMEDOUT = 3,
  SNAPSHOT_NOT_FOUND = 4,
  INVALID_SNAPSHOT = 5
}

enum CloneKind {
  CLONE_KIND_NONE = 1,
  CLONE_KIND_USER = 2,
  CLONE_KIND_VAAI = 3,
  CLONE_KIND_REPL_DEST = 4,
  CLONE_KIND_ODX = 5,
  CLONE_KIND_SYNCHRONIZE = 6,
  CLONE_KIND_GENERIC_SYSTEM_INTERNAL = 7,
  CLONE_KIND_HYPERV_SHARE = 8
}

enum CloudProxyErrorCode {
}

enum CloudReplDestStatsFilter {
  GET_OUTGOING_DEST_STATS = 0
}

enum CloudReplEncryptionAlgo {
}

enum CloudReplErrorCode {
  CloudReplErrNoError = 0,
  CloudReplErrInvalidArgument = 20003,
  CloudReplErrNotFound = 20007,
  CloudReplErrRetry = 20009,
  CloudReplErrInUse = 20013,
  CloudReplErrFileSystemFull = 20033,
  CloudReplErrNotSupported = 20034,
  CloudReplErrSnapshotNotFound = 27001,
  CloudReplErrDestinationNotFound = 39002,
  CloudReplErrVmNotFound = 39003,
  CloudReplErrVmAlreadyConfigured = 39004,
  CloudReplErrUnsupportedStorage = 39005,
  CloudReplErrInvalidCredentials = 39006,
  CloudReplErrProtocolError = 39007,
  CloudReplErrUnsupportedOperation = 39008,
  CloudReplErrNetworkError = 39009,
  CloudReplErrInvalidStorageType = 39010,
  CloudReplErrInvalidProtocolEndPointSpecified = 39011,
  CloudReplErrInvalidRepositoryId = 39012,
  CloudReplErrInvalidSourceIpAddress = 39013,
  CloudReplErrInvalidCloudCredentials = 39014,
  CloudReplErrMaxDestinationsConfigured = 39015,
  CloudReplErrRepositoryIdTooLong = 39016,
  CloudReplErrDestinationStillInUse = 39017,
  CloudReplErrBucketConfigurationFailed = 39018,
  CloudReplErrUUIDMismatch = 39019,
  CloudReplErrInvalidSnapshotGlobalId = 39020,
  CloudReplErrImmutableField = 39021,
  CloudReplErrSnapshotExistsAlready = 39022,
  CloudReplErrConfigPaused = 39023,
  CloudReplErrInvalidVmId = 39024,
  CloudReplErrOutOfOrderSnapshotReplicate = 39025,
  CloudReplErrSnapshotAlreadyMarkedAsDeleted = 39026,
  CloudReplErrVmReplicationJobQueueFull = 39028,
  CloudReplErrConnectingToCProxy = 39029,
  CloudReplErrCloudIOFailure = 39030,
  CloudReplErrDestinationPaused = 39032,
  CloudReplErrDestinationPausedForIncoming = 39033,
  CloudReplErrDestinationPausedForOutgoing = 39034,
  CloudReplErrRequestBatchSizeTooBig = 39035,
  CloudReplErrCloudOpTimedOut = 39036,
  CloudReplErrCloudSnapshotNeededForReplication = 39037,
  CloudReplErrMaxSnapshotsUploadedByVMLimitReached = 39038,
  CloudReplErrMaxSnapshotsUploadedByVMStoreLimitReached = 39039,
  CloudReplErrMaxVMsReplicatedToDestinationLimitReached = 39040,
  CloudReplErrInvalidMasterEncryptionKey = 39041,
  CloudReplErrMekFileNotFoundInCloud = 39042,
  CloudReplErrMultipleDestConfiguredToBucket = 39044,
  CloudReplErrSnapshotRestoreInProgress = 39045,
  CloudReplErrVmConfigIsStillInUse = 39046,
  CloudReplErrConfigInPermanentErrorState = 39047,
  CloudReplErrChecksumMisMatch = 39049,
  CloudReplErrChecksumPopulationFailure = 39050,
  CloudReplErrCloudReplDisallowedOnSyncReplVms = 39051,
  CloudReplErrBucketNotFound = 39052,
  CloudReplErrMaxBucketCountReached = 39053,
  CloudReplErrBucketStillInUse = 39055,
  CloudReplErrVMStoreAdoptionFailure = 39058,
  CloudReplErrVMStoreNotManaged = 39060,
  CloudReplErrOwnershipObjectNotPresent = 39064,
  CloudReplErrOwnershipObjectAlreadyPresent = 39065,
  CloudReplErrUnAdoptionTimeout = 39066
}

enum CloudReplOwnershipStatus {
  OWNER = 0,
  ADOPTION_COMPLETE = 1,
  UNADOPTION_INITIATED = 2,
  NOT_OWNER = 3,
  ADOPTION_FAILED = 4,
  ADOPTION_VERIFICATION = 5,
  ADOPTION_IN_PROGRESS = 6
}

enum CloudStorageType {
  AWS = 0,
  S3CLONE = 1
}

enum DRFailoverState {
  FailoverNone = 0,
  FailoverPrimary = 1,
  FailoverPrimaryPreparingToFailOver = 2,
  FailoverNormalSecondary = 3,
  FailoverFormerPrimaryExpectingReverse = 4,
  FailoverInTestFailover = 5,
  FailoverPromotedSecondary = 6
}

enum DiskState {
  DISK_STATE_NONE = 0,
  DISK_STATE_ACTIVE = 1,
  DISK_STATE_FAILED = 2,
  DISK_STATE_MISPLACED = 3,
  DISK_STATE_REBUILD = 4,
  DISK_STATE_SPARE = 5,
  DISK_STATE_REMOVED = 6,
  DISK_STATE_OFFLINE = 7,
  DISK_STATE_POWEROFF = 8,
  DISK_STATE_INVALID = 9,
  DISK_STATE_EMPTY = 10
}

enum DiskType {
  DISK_TYPE_NONE = 0,
  DISK_TYPE_HDD = 1,
  DISK_TYPE_SSD = 2
}

enum EventNotificationType {
  SNAPSHOT_CREATION = 0,
  SNAPSHOT_ATTRIBUTE_MODIFICATION = 1,
  SNAPSHOT_DELETION_INITIATED = 2,
  CLOUD_SNAPSHOT_RESTORE_COMPLETION = 3,
  CLOUD_SNAPSHOT_REPLICATION_COMPLETION = 4,
  CLOUD_SNAPSHOT_DELETION_COMPLETED = 5
}

enum FileOperationsErrorCode {
  NO_ERROR = 0,
  ERROR_NOENT = 1,
  ERROR_EXIST = 2,
  ERROR_INVAL = 3,
  OPEN_HANDLES_CLOSE_ERROR = 4,
  ERROR_PERM = 5,
  DIRECTORY_NOT_EMPTY = 6,
  SRCFILE_NOT_FOUND = 7,
  DSTFILE_EXISTS = 8,
  DSTFILE_NOT_FOUND = 9
}

enum FileShareAceType {
  ACE_TYPE_ACCESS_ALLOW = 0
}

enum FileShareErrorCode {
  NO_ERROR = 0,
  ERROR_INVALID_SHARE = 1
}

enum FileShareType {
  SMB_REALSTORE = 0,
  SMB_IPC = 1,
  SMB_REALSTORE_SNAPSHOT = 2
}

enum FilesystemSpaceAccountingMode {
  SPACE_ACCOUNTING_ALL_FLASH = 0,
  SPACE_ACCOUNTING_CANE = 1,
  SPACE_ACCOUNTING_EXTENT_STORE = 2
}

enum FilesystemSpaceErrorCode {
  spaceErrNoError = 0,
  spaceErrInvalidArgument = 1,
  spaceErrUsedSpaceNearOrExceedsThreshold = 2,
  spaceErrSetThresholdFailedConcurrentUpdate = 3,
  spaceErrGenericError = 4
}

enum FilesystemSpaceThresholdId {
  SPACE_THRESHOLD_DISABLE_REPLICATION = 0,
  SPACE_THRESHOLD_DISABLE_SNAPSHOTS = 1
}

enum HardwareParentType {
  CONTROLLER = 0
}

enum KeyValueErrorCode {
  NO_ERROR = 0,
  ENTRY_NOT_FOUND = 1
}

enum LdapSchemaType {
  NONE = 0,
  RFC2307 = 1,
  ADS = 2,
  FREEIPA = 3
}

enum LdapTlsStrategies {
  NONE = 0,
  DISABLED = 1,
  PREFERRED = 2,
  REQUIRED = 3
}

enum NetBondType {
  NET_BOND_UNKNOWN = 0,
  NET_BOND_ADMIN = 1,
  NET_BOND_DATA = 2,
  NET_BOND_REPL = 3
}

enum QuotaErrorCode {
  QuotaErrNoError = 0,
  QuotaErrDirNotFound = 1,
  QuotaErrNotFound = 2,
  QuotaErrLimitTooSmall = 3
}

enum QuotaSpaceAccountingMode {
  QUOTA_SAM_LOGICAL = 0
}

enum QuotaType {
  QUOTA_TYPE_HARD = 0
}

enum ReplErrorCode {
  ReplErrNoError = 0,
  ReplErrInUse = 1,
  ReplErrReplVmNotFound = 2,
  ReplErrNotFound = 3,
  ReplErrReplDestinationNotFound = 4,
  ReplErrAlreadyConfigured = 5,
  ReplErrDestinationDiskEncryptionNotEnabled = 6,
  ReplErrDestLargeFileSizeNotSupported = 7,
  ReplErrDestinationBusy = 8
}

enum ReplSMSharedFlags {
  VmEnabledForMigration = 1,
  RemoteOdx = 2,
  VmEnabledForCloudSnapshot = 4,
  VmEnabledForCloudSnapshotRestore = 8
}

enum SmbServerCmdErrorCode {
}

enum SnapshotDeletionPolicy {
  DELETE_ON_EXPIRATION = 1,
  DELETE_ON_ZERO_CLONE_REFERENCES = 2,
  DELETE_ON_SYNCREPL_RESYNC_COMPLETE = 3
}

enum SnapshotDeletionState {
  SNAPSHOT_NOT_MARKED_FOR_DELETION = 0,
  SNAPSHOT_DELETION_IN_PROGRESS = 1,
  SNAPSHOT_DELETION_PENDING = 2
}

enum SnapshotErrorCode {
  NO_ERROR = 1,
  FILE_NOT_FOUND = 2,
  SNAPSHOT_NOT_FOUND = 3,
  DELETION_IN_PROGRESS = 4,
  COPYOUT_IN_PROGRESS = 5,
  WRITEBACK_IN_PROGRESS = 6,
  MAX_SNAPSHOTS = 7,
  MAX_SNAPSHOTS_PER_FILE = 8,
  OUT_OF_SPACE = 9,
  CANNOT_DELETE_SHARED_SNAPSHOT = 10,
  CLONE_SNAPSHOT_RETRY_NEEDED = 11,
  CLONE_SNAPSHOT_INPUT_DIR_DUPLICATE = 12,
  CLONE_SNAPSHOT_INPUT_DIR_EXISTS = 13,
  CLONE_SNAPSHOT_INPUT_DIR_INVALID = 14,
  CREATE_SNAPSHOT_TIMEOUT = 15,
  CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING = 16,
  CANNOT_CLONE_DELETED_SNAPSHOT = 17,
  CREATE_SNAPSHOT_DISABLED = 18,
  CANNOT_DELETE_SNAPSHOT_NEEDED_FOR_REPLICATION = 19,
  CREATE_SNAPSHOT_VMID_IN_USE = 20,
  MAX_FILELEVEL_SNAPSHOTS = 21,
  SNAPSHOT_TOO_MANY_FILES = 22,
  CREATE_SNAPSHOT_DUPLICATE_RELATIVE_PATHS_IN_CLONE = 23,
  TOO_MANY_SNAPSHOTS_WITH_SAME_VMID = 24,
  INVALID_ARGUMENT = 25,
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_LIVE_FILE = 26,
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_NEIGHBORING_SNAPSHOTS = 27,
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_SNAPSHOTS_PENDING_DELETION = 28,
  CANNOT_DELETE_SHARED_SNAPSHOT_CLONE_UNAVAILABLE = 29,
  CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_DELETED = 30,
  CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_THICK = 31,
  CANNOT_CREATE_SNAPSHOT_ON_SYNCREPL_DATASTORE = 32,
  CANNOT_DELETE_RESYNC_SNAPSHOT = 33,
  CANNOT_CREATE_CLONE_OF_RESYNC_SNAPSHOT = 34,
  CANNOT_CLONE_INTO_SYNCREPL_DATASTORE = 35,
  ACCESS_DENIED = 36,
  SNAPSHOT_ACROSS_DATASTORE = 37,
  CANNOT_CLONE_DIFFERENT_SYNCREPL_DATASTORES = 38,
  SYNC_REPL_FILE_SPACE_RESERVED = 39,
  SYNC_REPL_UNSUPPORTED_CLONE_FORMAT = 40,
  CREATE_SNAPSHOT_UNSUPPORTED_FILE_TYPE = 41,
  CANNOT_CLONE_ACROSS_DIFFERENT_QUOTAS = 42,
  QUOTA_OUT_OF_SPACE = 43,
  CANNOT_CREATE_SNAPSHOT_ACROSS_DIFFERENT_SUBMOUNTS = 44,
  UNKNOWN_ERROR = 45,
  CANNOT_CREATE_CLONE_BASE_SNAPSHOT_RESYNCING = 46
}

enum SnapshotFilterKind {
  RETURN_ALL_SNAPSHOTS = 1,
  RETURN_SNAPSHOTS_FOR_VM_ID = 2,
  RETURN_ALL_ORPHANED_SNAPSHOTS = 3,
  RETURN_SNAPSHOTS_FOR_SYNC_REPL_ID = 4,
  RETURN_SNAPSHOTS_FOR_PATH = 5
}

enum SnapshotFormat {
  VMWARE_SNAPSHOT = 0,
  RHEV_SNAPSHOT = 1,
  HYPERV_SNAPSHOT = 2,
  CINDER_SNAPSHOT = 3,
  GENERIC_SNAPSHOT = 4
}

enum SnapshotKind {
  SCHEDULED_SNAPSHOT = 1,
  USER_GENERATED_SNAPSHOT = 2,
  AUTO_GENERATED_CLONING_SNAPSHOT = 3,
  VAAI_GENERATED_SNAPSHOT = 4,
  ODX_GENERATED_SNAPSHOT = 5,
  SCHEDULED_HIGH_FREQUENCY_SNAPSHOT = 6,
  CINDER_GENERATED_SNAPSHOT = 7,
  HYPERV_SHARE_SNAPSHOT = 8,
  SYNCREPL_RESYNC_SNAPSHOT = 9
}

enum SnmpConfigurationType {
  SYSLOG_CONFIGURATION = 0,
  MAINTENANCE_MODE_CONFIGURATION = 1,
  AGENT_CONFIGURATION = 2,
  USER_PROFILE = 3,
  SNMP_TRAP_TARGET = 4
}

enum SyncReplConfigStatus {
  Paused = 0,
  In_Sync = 1,
  Error = 2,
  Resyncing = 3,
  Initializing = 4,
  Unknown = 5
}

enum SyncReplErrorCode {
  SyncReplErrNoError = 0,
  SyncReplErrCorrupted = 20002,
  SyncReplErrInvalidArgument = 20003,
  SyncReplErrExists = 20008,
  SyncReplErrRetry = 20009,
  SyncReplErrConnShutdown = 20010,
  SyncReplErrCouldNotCreateFile = 22004,
  SyncReplErrShutdown = 36001,
  SyncReplErrSocketError = 36002,
  SyncReplErrNotConfigured = 36003,
  SyncReplErrStateIncompatible = 36004,
  SyncReplErrUUIDMismatch = 36005,
  SyncReplErrOutOfSync = 36006,
  SyncReplErrInvalidReplId = 36007,
  SyncReplErrTimeoutConnecting = 36009,
  SyncReplErrInvalidSourceIpAddress = 36010,
  SyncReplErrConnectionRefused = 36011,
  SyncReplErrNetworkError = 36012,
  SyncReplErrProtocolError = 36013,
  SyncReplErrProtocolVerisonMismatch = 36014,
  SyncReplErrAuthenticationFailed = 36015,
  SyncReplErrInvalidSocketMessage = 36016,
  SyncReplErrFailed = 36017,
  SyncReplErrDatastoreNotFound = 36018,
  SyncReplErrDatastoreExists = 36019,
  SyncReplErrInvalidDirectoryName = 36020,
  SyncReplErrGeneric = 36021,
  SyncReplErrTestDestinationTimeout = 36022,
  SyncReplErrInvalidDatastoreNfsIpAddress = 36024,
  SyncReplErrInvalidDestinationIpAddress = 36025,
  SyncReplErrInvalidQuorumServerIpAddress = 36026,
  SyncReplErrDuplicateDatastoreNfsIpAddress = 36027,
  SyncReplErrFailoverIsNoOp = 36029,
  SyncReplErrDatastoreDirectoryNotEmpty = 36030,
  SyncReplErrOutOfSpace = 36035,
  SyncReplErrConfigPaused = 36036,
  SyncReplErrDeletionInProgress = 36037,
  SyncReplErrNamespaceReconciliationFailed = 36038,
  SyncReplErrInvalidQuorumServerPort = 36041,
  SyncReplErrUnknownError = 36042,
  SyncReplErrContainsSnapshotsClones = 36043,
  SyncReplErrConfigContainsRecentlyModifiedFiles = 36044,
  SyncReplErrSecondaryWasReconfigured = 36046,
  SyncReplErrNamespaceReconciliationSuicideTimeout = 36047,
  SyncReplErrTimeoutToDrainMetadataOps = 36048,
  SyncReplErrSystemDisabled = 36049,
  SyncReplErrConfigContainsAlignedFiles = 36059,
  SyncReplErrConfigContainsSpaceReservedFilesWithSnapshots = 36066,
  SyncReplErrConfigContainsAlignedSnapshots = 36067,
  SyncReplErrConfigContainsSnapshotsOfDeletedFiles = 36068,
  SyncReplErrPauseUnsupportedOnSecondary = 36074,
  SyncReplErrUnsafeToConvertClusterIpToDataIp = 36075,
  SyncReplErrUnsafeToModifyQuorumServerConfig = 36076,
  SyncReplErrQsConnFailure = 36077,
  SyncReplErrConfigSnapshotFilesNotContained = 43001,
  SyncReplErrConfigSnapshotCloneFilesNotContained = 43002,
  SyncReplErrConfigCloneBaseSnapshotNotContained = 43003
}

enum VirtualMachineFileFlags {
  FLAG_MASTERCONFIG = 0,
  FLAG_PROVISIONED_SIZE = 1,
  FLAG_PERFORMANCE = 2,
  FLAG_PRIMARY_OWNER = 3,
  FLAG_SNAPSHOT = 4,
  FLAG_REPLICATE = 5,
  FLAG_HYPERVISOR_SNAPSHOT = 6,
  FLAG_PREFETCH_AGGRESSIVELY = 7,
  FLAG_WORKINGSET = 8
}

enum WorkingSetErrorCode {
  NO_ERROR = 1,
  VM_NOT_FOUND = 2
}

struct AccessControlListEntry {
  1: string clientIpLow
  2: string clientIpHigh
  3: string vmstoreIpLow
  4: string vmstoreIpHigh
  5: bool allow
}

exception ActiveDirectoryUpdateException {
  1: string message
}

struct PortInfo {
  1: string locator
  2: string address
  3: i32 speed
  4: string unit
  5: i32 maxSpeed
  6: string maxUnit
  7: string status
}

struct AdapterInfo {
  1: string locator
  2: string model
  3: list<PortInfo> portList
  4: string status
  5: string description
}

struct AddCapacityErrorInfo {
  1: i32 errorCode
  2: string errorName
  3: string errorDescription
  4: string errorDetailedDescription
}

struct AdsConfig {
  1: string realm
  2: list<string> servers
  3: string shortDomain
  4: string organizationalUnit
  5: bool force
}

struct LdapConfig {
  1: string baseDn
  2: list<string> uri
  3: LdapTlsStrategies useTls
  4: LdapSchemaType schemaType
}

struct TestConfig {
}

struct DisabledConfig {
}

union AuthConfig {
  1: LdapConfig ldap
  2: AdsConfig ads
  3: TestConfig test
  4: DisabledConfig disabled
}

struct AuthEntity {
  1: string id
  2: string name
  3: AuthEntityTypes type
  4: i64 attributes
}

exception AuthenticationConfigurationException {
  1: string message
}

exception AuthenticationFailureException {
  1: string message
}

exception AuthenticationProfileException {
  1: string message
}

struct AwsCloudContext {
  1: string AwsRegion
  2: string AwsAccessKey
  3: string AwsSecretKey
}

struct BitmapResult {
  1: BitmapErrorCode error
  2: list<i16> bitmap
}

struct BytesConsumed {
}

struct CloneSnapshotFileName {
  1: string originalName
  2: string newName
}

struct CloneSnapshotInfo {
  1: i64 cloneId
  2: string destPath
  3: SnapshotErrorCode errorCode
}

struct CloneSnapshotRequestInfo {
  1: SnapshotErrorCode errCode
  2: list<CloneSnapshotInfo> cloneInfo
  3: list<CloneSnapshotFileName> cloneFileNames
}

struct CloudClientConfig {
  1: string sourceIpAddress
  2: i32 perRequestTimeout
  3: i32 socketConnectTimeout
  4: i32 clientExecTimeout
  5: i32 socketTimeout
  6: i32 numErrorRetries
}

struct S3CloneCloudContext {
  1: string S3CloneEndPoint
  2: string S3CloneAccessKey
  3: string S3CloneSecretKey
  4: string S3CloneAdminEndPoint
}

union UCloudContext {
  1: AwsCloudContext aws
  2: S3CloneCloudContext s3clone
}

struct CloudContext {
  1: CloudStorageType CloudKind
  2: UCloudContext U
  3: CloudClientConfig clientConfig
}

struct SnapshotGlobalId {
  1: string creatorFilesystemUUID
  2: i64 creatorSnapshotId
}

struct SnapshotFormatInfo {
  1: SnapshotFormat snapshotFormat
  2: i8 snapshotFormatVersion
}

struct SnapshotAttributes {
  1: string snapshotName
  2: string snapshotCreator
  3: string vmName
  4: string vmId
  5: bool vmwareSnapshotTaken
  6: i64 creationTimeMs
  7: i64 expirationTimeMs
  8: i32 numCloneReferences
  9: SnapshotDeletionPolicy deletionPolicy
  10: SnapshotKind snapshotKind
  11: SnapshotErrorCode errorCode
  12: i64 totalLogicalSpaceUsed
  13: string vmSnapshotId
  14: bool vmIsTemplate
  15: bool isReplica
  16: bool isCollapsed
  17: i64 replicaRetentionMinutes
  18: list<i64> fileIds
  19: list<string> filePaths
  20: SnapshotDeletionState deletionState
  21: string vcenterInstanceUUID
  22: SnapshotGlobalId snapshotGlobalId
  23: i64 lastUpdateTimeMs
  24: SnapshotFormatInfo snapshotFormatInfo
  25: i64 snapshotId
  26: i64 totalPhysicalSpaceUsed
  27: bool incompleteVm
  28: string snapshotTag
  29: i64 syncReplId
  30: string cloudreplInfoTag
  31: i64 cloudSnapshotRestoreTimeMs
  32: i64 totalLogicalSpaceUsedMapped
}

struct CloudPerVMSnapshotAttrs {
  1: list<SnapshotAttributes> snapshotAttrs
  2: list<SnapshotGlobalId> snapshotGlobalIds
  3: list<CloudReplErrorCode> errorCodes
}

struct CloudPerVMSnapshots {
  1: string vmId
  2: list<SnapshotGlobalId> snapshotGlobalIds
}

struct CloudReplAdoptVMstoreReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplAdoptVMstoreRequest {
  1: i64 destId
  2: string uploaderFSUUID
}

struct CloudReplBasicStats {
  1: i64 compressedDataBytesReplicated
  2: i64 logicalBytesRemaining
  3: i64 logicalBytesReplicated
  4: i64 logicalBytesReplicatedPostDedup
  5: i64 physicalBytesReplicated
}

struct CloudReplBucketInfoRequest {
}

struct CloudReplCancelJobReply {
}

struct CloudReplCancelJobRequest {
}

struct CloudReplCleanupRestoreRequest {
}

struct CloudReplCommonObjectHdr {
}

struct CloudReplCreateDestinationReply {
  1: CloudReplErrorCode errorCode
  2: i64 destId
}

union CloudStorageCredentials {
  1: AwsCloudContext aws
  2: S3CloneCloudContext s3clone
}

struct CloudReplDestinationParams {
  1: CloudStorageType cloudStorageType
  2: CloudStorageCredentials credentials
  3: i64 bucketId
  4: i64 smFlags
  5: string sourceIpAddress
  6: binary authEncryptionKey
  7: string mediaKeyEncrytionAlgo
  8: string mekFileNamePrefix
  9: i64 mekVersion
  10: i64 aekVersion
}

struct CloudReplCreateDestinationRequest {
  1: CloudReplDestinationParams destParams
  2: string repositoryId
}

struct CloudReplCreateSourceConfigReply {
  1: CloudReplErrorCode errorCode
  2: i64 replId
}

struct CloudReplCreateSourceConfigReq {
  1: i64 destId
  2: bool enabled
  3: i64 smFlags
  4: string vcenterInstanceUUID
  5: string vmId
  6: string vmName
}

struct CloudReplDeleteConfigReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplDeleteConfigRequest {
  1: list<i64> replIds
}

struct CloudReplDeleteDestinationReq {
  1: list<i64> destId
}

struct CloudReplSnapshotFilter {
  1: i64 destId
  2: string uploaderFsUuid
}

struct CloudReplDeleteSnapshotRequest {
  1: CloudReplSnapshotFilter filter
  2: list<CloudPerVMSnapshots> perVmSnapshots
}

struct CloudReplDeleteVMSnapshotsReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplDeleteSnapshotsReply {
  1: list<CloudReplDeleteVMSnapshotsReply> replies
}

struct CloudReplDeletionDestinationReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplGetStatsInfo {
  1: CloudReplErrorCode errorCode
  2: CloudReplBasicStats stats
}

struct CloudReplDestStatsReply {
  1: list<CloudReplGetStatsInfo> destStatsInfo
}

struct CloudReplDestStatsRequest {
  1: list<i64> destIds
  2: CloudReplDestStatsFilter filter
}

struct CloudReplDestinationInfo {
  1: bool enabled
  2: string repositoryId
  3: CloudReplDestinationParams destParams
}

struct CloudReplDropBucketReply {
}

struct CloudReplDropBucketRequest {
}

struct CloudReplErrorFullInfo {
  1: CloudReplErrorCode errorCode
  2: string errorName
  3: string errorDescription
  4: string errorDetailedDescription
}

struct CloudReplFileHdr {
}

struct SnapshotFileGlobalId {
  1: i64 uuidLowValue
  2: i64 uuidHighValue
  3: i64 creatorFileId
  4: i64 creatorSnapshotId
}

struct CloudReplFileObject {
  1: CloudReplCommonObjectHdr commonHdr
  2: CloudReplFileHdr fileHdr
  3: i32 permissions
  4: string fileName
  5: i32 uid
  6: i32 gid
  7: i64 fileSize
  8: bool hasChecksums
  9: binary md5Checksum
  10: binary fileContentChecksum
  11: i32 alignmentMode
  12: binary alignmentTable
  13: i32 numSublists
  14: SnapshotFileGlobalId baseSnapshotFileGlobalId
}

struct CloudReplFsckReply {
}

struct CloudReplFsckRequest {
  1: i64 destId
  2: string vmId
  3: SnapshotGlobalId snapshotGlobalId
  4: string uploaderFSUUID
}

struct CloudReplGetAttrSnapshotsReply {
  1: list<CloudPerVMSnapshotAttrs> vmSnapshotAttrs
}

struct CloudReplGetAttrSnapshotsRequest {
  1: CloudReplSnapshotFilter filter
  2: list<CloudPerVMSnapshots> perVmSnapshots
}

struct CloudReplGetBucketInfoReply {
  1: CloudReplErrorCode errorCode
  2: i64 bucketId
  3: i32 refCount
  4: string repositoryId
  5: i32 storageType
  6: string protocolEndPoint
  7: string adminProtocolEndPoint
  8: i32 maxJobId
  9: i32 mekVersion
  10: i32 aekVersion
  11: string mekAlgorithm
  12: string accessKey
  13: string secretKey
}

struct CloudReplGetDestinationsReply {
  1: list<CloudReplDestinationInfo> infos
}

struct CloudReplGetDestinationsRequest {
  1: list<i64> destIds
}

struct CloudReplGetErrorInfoReply {
  1: list<CloudReplErrorFullInfo> infos
}

struct CloudReplGetErrorInfoRequest {
}

struct CloudReplGetIncomingPauseStateReply {
  1: CloudReplErrorCode errorCode
  2: bool incomingPaused
}

struct CloudReplGetOutgoingPauseStateReply {
  1: CloudReplErrorCode errorCode
  2: bool outgoingPaused
}

struct CloudReplGetRestoreStatusRequest {
}

struct CloudReplStatusInfo {
  1: i64 smFlags
  2: string vmName
  3: string vmId
  4: i64 creationTimeMs
  5: string vcenterInstanceUUID
  6: i64 syncTime
  7: i32 cloudReplErrorNumber
  8: i64 destId
  9: bool enabled
  10: SnapshotGlobalId lastReplicatedSnapshotGlobalId
  11: CloudReplErrorCode errorCode
}

struct CloudReplGetStateInfo {
  1: CloudReplErrorCode errorCode
  2: CloudReplBasicStats stats
  3: CloudReplStatusInfo status
}

struct CloudReplGetStatusOnly {
  1: CloudReplErrorCode errorCode
  2: CloudReplStatusInfo status
}

struct CloudReplVMStoreInfo {
  1: string fsUUID
  2: string hostname
  3: string serialNumber
}

struct CloudReplGetVMStoresReply {
  1: CloudReplErrorCode errorCode
  2: list<CloudReplVMStoreInfo> vmstores
}

struct CloudReplGetVMStoresRequest {
  1: i64 destId
}

struct CloudReplGetVMstoreOwnershipStatusReply {
  1: CloudReplErrorCode errorCode
  2: CloudReplOwnershipStatus ownershipStatus
}

struct CloudReplGetVMstoreOwnershipStatusRequest {
  1: i64 destId
  2: string uploaderFSUUID
}

struct CloudReplInitiateRestoreRequest {
}

struct CloudReplJobObject {
  1: CloudReplCommonObjectHdr commonHdr
  2: string vmId
  3: SnapshotGlobalId snapshotGlobalId
}

struct CloudReplListBucketsReply {
}

struct CloudReplListDestinationsInfo {
  1: CloudReplErrorCode errorCode
  2: list<i64> destIds
}

struct CloudReplListOwnedVMstoresReply {
}

struct CloudReplListOwnedVMstoresRequest {
}

struct CloudReplListSnapshotsReply {
  1: list<CloudPerVMSnapshots> vmsnapshots
  2: list<CloudReplErrorCode> errorCodes
}

struct CloudReplListSnapshotsRequest {
  1: CloudReplSnapshotFilter filter
  2: list<string> vmIds
}

struct CloudReplListVmConfigsInfo {
  1: list<i64> replIds
  2: CloudReplErrorCode errorCode
}

struct CloudReplListVmsReply {
  1: CloudReplErrorCode errorCode
  2: list<string> vmIds
}

struct CloudReplListVmsRequest {
  1: string uploaderFSUUID
  2: i64 destId
}

struct CloudReplMekObject {
  1: CloudReplCommonObjectHdr commonHdr
  2: string mekPrefix
  3: i32 saltLengthInBytes
  4: CloudReplEncryptionAlgo encryptionAlgorithm
  5: binary salt
  6: i64 aekVersion
  7: i64 mekVersion
  8: i64 prevAekVersion
  9: binary encryptedMek
  10: binary encryptedPrevAek
}

struct CloudReplModifyDestinationReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplModifyDestinationRequest {
  1: i64 destId
  2: CloudReplDestinationParams DestParams
}

struct CloudReplModifySourceConfigReply {
}

struct CloudReplModifySourceConfigReq {
}

struct CloudReplNumSnapshotsReply {
}

struct CloudReplNumSnapshotsReq {
}

struct CloudReplPauseDestinationReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplPauseDestinationReq {
  1: list<i64> destIds
  2: bool pause
}

struct CloudReplPauseIncomingReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplPauseIncomingReq {
  1: bool pause
}

struct CloudReplPauseOutgoingReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplPauseOutgoingReq {
  1: bool pause
}

struct CloudReplPauseVmsReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplPauseVmsRequest {
  1: bool pause
  2: list<i64> replIds
}

struct CloudReplReplicateSnapshotsReply {
  1: list<CloudReplErrorCode> errorCodes
}

struct CloudReplSnapshotAttributes {
  1: i32 retentionMinutes
  2: string comment
}

struct CloudReplSnapInfo {
  1: i64 replId
  2: SnapshotGlobalId snapshotGlobalId
  3: CloudReplSnapshotAttributes snapshotAttributes
}

struct CloudReplReplicateSnapshotsRequest {
  1: list<CloudReplSnapInfo> replSnapInfos
}

struct CloudReplRotateAekReply {
}

struct CloudReplRotateAekRequest {
}

struct CloudReplStateReply {
  1: list<CloudReplGetStateInfo> replStates
}

struct CloudReplStateRequest {
  1: list<i64> replIds
}

struct CloudReplSubListEntry {
}

struct CloudReplSubListHdr {
}

struct CloudReplSubListObject {
  1: CloudReplCommonObjectHdr commonHdr
  2: CloudReplSubListHdr subListHdr
  3: list<CloudReplSubListEntry> entries
}

struct CloudReplTestDestinationReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplTestDestinationRequest {
  1: CloudReplDestinationParams destParams
  2: string repositoryId
  3: bool testDestinationBandwidth
}

struct CloudReplUnAdoptVMstoreReply {
  1: CloudReplErrorCode errorCode
}

struct CloudReplUnAdoptVMstoreRequest {
  1: i64 destId
  2: string uploaderFSUUID
}

struct CloudReplVMRestoreReply {
}

struct CloudReplVMSnapshotRestoreReply {
  1: CloudReplErrorCode errorCode
  2: i64 replId
}

struct CloudReplVMSnapshotRestoreRequest {
  1: CloudReplSnapshotFilter filter
  2: string VmId
  3: string VmName
  4: string VCenterInstanceUUID
  5: i64 SMFlags
  6: SnapshotGlobalId SnapshotGlobalId
  7: i64 retentionMinutes
}

struct CloudReplVMStoreSummaryInfo {
  1: i64 numVms
  2: i64 numLiveVms
  3: i64 numLiveSnapshots
  4: i64 numSnapshotsUploaded
  5: i64 maxJobIdUploaded
  6: i64 minJobIdUnreclaimed
}

struct CloudReplVmStatusReply {
  1: list<CloudReplGetStatusOnly> infos
}

struct CloudReplVmStatusRequest {
  1: list<i64> replIds
}

struct FsUuid {
  1: i64 uuidLow
  2: i64 uuidhigh
}

struct CloudVMSnapshotAttributes {
  1: i32 jobId_
  2: i64 chunkSize_
  3: FsUuid uuid_
  4: SnapshotAttributes snapshotAttributes
  5: i64 numTotalDataChunks_
  6: i64 numChunksInDelta_
  7: string prevVMIDDiffedAgainst_
  8: SnapshotGlobalId prevSnapshotGlobalIdDiffedAgainst_
  9: bool isCloneDedup_
  10: map<SnapshotFileGlobalId,SnapshotFileGlobalId> baseSnapshotFileMapping_
}

struct CloudVMSnapshotDelMarkerMetadata {
  1: CloudReplCommonObjectHdr commonHdr
  2: binary cipherData
  3: i64 encryptionKeyId
}

struct Config {
  1: AuthConfig config
  2: bool attemptDiscovery
  3: string dnsDomain
  4: string password
  5: AuthConfigType type
  6: string username
  7: string shortHostName
}

struct Temperature {
  1: string locator
  2: i32 value
  3: string unit
  4: string status
  5: string description
}

struct CpuInfo {
  1: string locator
  2: double speed
  3: string unit
  4: string status
  5: list<Temperature> temperatureList
  6: string description
}

struct MemoryInfo {
  1: string locator
  2: i64 size
  3: string unit
  4: string parentId
  5: string status
  6: HardwareParentType parentType
  7: list<Temperature> temperatureList
  8: string description
}

struct FanInfo {
  1: string locator
  2: i32 speed
  3: string unit
  4: string status
  5: string description
}

struct DomInfo {
  1: string description
  2: string status
}

struct ControllerInfo {
  1: string locator
  2: string role
  3: string status
  4: list<CpuInfo> cpuList
  5: list<MemoryInfo> memoryList
  6: list<AdapterInfo> adapterList
  7: list<Temperature> temperatureList
  8: list<FanInfo> fanList
  9: string description
  10: string customer_model
  11: list<DomInfo> domList
}

struct CreateBucketRequest {
}

struct CreateSyncReplConfigResult {
  1: SyncReplErrorCode errorCode
  2: i64 syncReplId
}

struct SyncReplCreateOtherInfo {
  1: string serviceGroupName
  2: string serviceGroupDescription
  3: string serviceGroupCreatorType
  4: bool createAsPrimary
  5: string clusterIpAddressForCreate
  6: string clusterNetmaskForCreate
  7: string clusterGatewayForCreate
  8: string clusterVlanIdForCreate
  9: i32 errorAlertInitialDelayInSeconds
  10: i32 errorAlertIntervalInSeconds
  11: i32 outOfSyncAlertInitialDelayInSeconds
  12: i32 outOfSyncAlertIntervalInSeconds
  13: string myIpAddressForCreate
  14: string partnerIpAddressForCreate
  15: string partnerAuthKeyForCreate
  16: i32 partnerPortForCreate
  17: string quorumServerName
}

struct CreateSyncReplDestConfigArgs {
  1: string submount
  2: string sourceAuthKey
  3: SyncReplCreateOtherInfo otherInfo
  4: string quorumServerAuthKey
}

struct SyncReplConnectionParameters {
  1: string sourceIpAddress
  2: string destVmstoreIpAddress
  3: i32 destVmstorePortNumber
  4: string destAuthkey
  5: string datastoreNFSIpAddress
  6: string quorumServerIpAddress
  7: i32 quorumServerPort
  8: string quorumServerAuthkey
}

struct CreateSyncReplSourceConfigArgs {
  1: string submount
  2: SyncReplConnectionParameters connectionParameters
  3: SyncReplCreateOtherInfo otherInfo
}

struct DeleteBucketRequest {
}

struct DeleteRequest {
}

struct DirOperationsResult {
  1: FileOperationsErrorCode errorCode
  2: i64 dirLogicalWrittenSize
}

struct DiskInfo {
  1: DiskType type
  2: DiskState status
  3: string locator
  4: i64 size
  5: string unit
  6: string serialNumber
  7: string model
  8: string revision
  9: string manufacturer
  10: i32 rebuildPercent
  11: i64 rebuildSecLeft
  12: string description
}

struct EventNotificationInfo {
  1: i64 eventTimeMs
  2: EventNotificationType eventType
  3: SnapshotGlobalId snapshotGlobalId
  4: i64 fileId
  5: i64 replId
  6: i64 destId
  7: string uploaderFSUUID
}

struct EventNotificationEventsInfo {
  1: i64 eventsDropped
  2: list<EventNotificationInfo> events
}

struct EvictionGroup {
  1: string id
  2: list<i64> files
  3: bool pinned
  4: i64 bytesCountedAgainstGroup
  5: string someFilePath
  6: i64 reservedBytes
  7: i64 dirtyLogicalBlocks
  8: i64 accessesInHistogram
  9: i64 writeReservationSize
  10: i64 blocksWritten
  11: double blocksQueuedRatio
  12: i64 writeReservationError
  13: i64 bytesEvicted
  14: i64 dedupedBytes
  15: i64 nonDedupedBytes
  16: i64 liveLogicalBlocks
  17: i64 liveCleanLogicalBlocks
  18: i64 logicalUnsharedWrittenSize
  19: i64 sharedSnapshotLogicalUnsharedWrittenSize
  20: i64 logicalBlocks
  21: i64 cleanLogicalBlocks
  22: double diskIosPerFlashByte
  23: i64 maxQuota
  24: i64 minQuota
  25: i64 solverCost
  26: i64 maxEvictionQueueSize
  27: i64 maxWritebackQueueSize
  28: i64 evictionQueueSize
  29: i64 writebackQueueSize
}

struct EvictionGroupHistogram {
  1: list<i64> blockHistogram
  2: i64 liveLogicalBlocksInFlash
  3: i64 liveLogicalBlocksTotal
  4: i64 bytesCountedAgainstGroup
}

struct ExpansionEntry {
  1: i64 timeStamp
  2: i32 numDevice
}

struct ExpansionHistory {
  1: list<ExpansionEntry> history
}

struct Export {
}

struct OperationDoneState {
}

struct FetchAsyncOpResultsReply {
  1: CloudProxyErrorCode ErrorCode
  2: string ErrorMsg
  3: i64 sumSubmitWorkLatency
  4: i64 sumCloudLatency
  5: i64 sumRespondWaitLatency
  6: i64 sumTotalCProxyLatency
  7: list<OperationDoneState> DoneList
}

struct FileAttr {
  1: string name
  2: i32 fileCreationTime
  3: string path
  4: i64 fileId
  5: i32 fileType
  6: i64 fileSize
  7: i64 physicalSpaceUsedLive
}

struct FileMetadataStats {
}

struct FileOperationsAttrResult {
  1: FileOperationsErrorCode errorCode
  2: FileAttr fileAttr
}

struct ProtocolClientInfo {
  1: string ipAddress
  2: i32 currentConnections
  3: i64 lastDisconnectTimeDeltaSec
}

struct FileOperationsClientInfoResult {
  1: i64 uptimeSeconds
  2: list<ProtocolClientInfo> clients
}

struct FileOperationsCreateResult {
  1: FileOperationsErrorCode errorCode
  2: i64 fileId
}

struct FileOperationsQosResult {
}

struct FileOperationsReaddirResult {
  1: FileOperationsErrorCode errorCode
  2: list<FileAttr> dirEntries
  3: i32 numEntries
}

struct FileOperationsRenameResult {
  1: FileOperationsErrorCode errorCode
  2: list<i64> fileIds
}

struct FileOperationsResult {
  1: FileOperationsErrorCode errorCode
  2: list<i8> contents
  3: i64 fileSize
}

struct FileOperationsSecurityAttrResult {
}

struct FileShareACE {
  1: string smbSid
  2: i32 accessMask
  3: i8 flags
  4: FileShareAceType type
}

struct ShareSecurityDescriptor {
  1: i8 revision
  2: i8 sbz
  3: i16 control
  4: string ownerSid
  5: string groupSid
  6: list<FileShareACE> shareSacl
  7: list<FileShareACE> shareDacl
  8: i32 securityInformation
}

struct FileShareHost {
}

struct FileShareAttr {
  1: FileShareErrorCode errorCode
  2: FileShareType fileShareType
  3: string fileShareName
  4: string filePathName
  5: string comment
  6: i64 quotaBytes
  7: i32 maxConnections
  8: ShareSecurityDescriptor shareSecDesc
  9: list<FileShareHost> hostAcl
  10: bool createDirectory
  11: bool encryptData
  12: string fileSystemName
}

struct FileShareList {
  1: list<FileShareAttr> fileShares
}

struct FilesystemSpaceThresholdInfo {
  1: i32 value
  2: bool isCustom
  3: i32 defaultValue
}

struct FilesystemSpaceConfiguration {
  1: bool vaaiThickSupportDisabled
  2: i32 spaceAccountingMode
  3: bool nfsReportLogicalSystemSpace
  4: bool smbReportLogicalSystemSpace
  5: FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableSnapshots
  6: FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableReplication
}

struct FilesystemSpaceErrorInfo {
  1: FilesystemSpaceErrorCode errorCode
  2: string errorDetailedDescription
}

struct FilesystemSpaceReportingProtocol {
}

struct GetQuotaResult {
}

struct GetRequest {
}

struct GetSizeRequest {
}

struct HistogramResult {
  1: string vmPelvemexId
  2: WorkingSetErrorCode errorCode
  3: list<EvictionGroupHistogram> evictionGroupResult
}

struct HypervisorHost {
  1: string hostFqdn
  2: i32 hostFlags
}

struct IpmiLanInfo {
  1: string parentId
  2: string status
  3: string macaddr
  4: string ipaddr
  5: string gateway
  6: string netmask
}

struct KeyValueIterationResult {
  1: list<string> keys
  2: list<i64> timestamps
  3: i64 iterationCookie
  4: KeyValueErrorCode errorCode
}

struct KeyValueReadResult {
  1: list<KeyValueErrorCode> errorCodes
  2: list<string> keys
  3: list<string> data
  4: list<i64> timestamps
}

struct KeyValueUpdateResult {
  1: list<KeyValueErrorCode> errorCodes
}

struct List {
}

struct ListBucketsRequest {
}

struct ListRequest {
  1: CloudContext Context
  2: string Bucket
  3: string Prefix
  4: string Delimiter
}

struct ListSyncReplConfigsInfo {
  1: list<i64> replIds
}

struct ListSyncReplIgnoreOsns {
}

struct ModifySyncReplConfigArgs {
  1: SyncReplConnectionParameters connectionParameters
  2: SyncReplCreateOtherInfo otherInfo
}

struct NetIfInfo {
  1: string role
  2: string carrier
  3: string duplex
  4: PortInfo port
}

struct NetBondInfo {
  1: string locator
  2: string bondname
  3: string ipaddr
  4: string parentId
  5: string macAddress
  6: string status
  7: NetBondType bondType
  8: HardwareParentType parentType
  9: list<NetIfInfo> ifList
}

exception NotPrimaryControllerException {
  1: string message
}

struct NumFileDeletionsResult {
  1: i64 numLiveFileDeletions
  2: i32 smallFilesQueueDepth
  3: i32 largeFilesQueueDepth
}

struct ParentVhdInfo {
  1: string parentVhdAbsolutePath
  2: string parentVhdRelativePath
  3: FileShareErrorCode errorCode
  4: bool isParentVhdPresent
}

struct ParentVhdxInfo {
  1: string parentVhdPath
  2: string parentVhdPathRelative
  3: FileShareErrorCode errorCode
  4: bool isParentVhdPresent
}

exception PelvemexThriftException {
  1: string message
}

struct PerVmSnapshotAttributes {
  1: SnapshotErrorCode errorCode
  2: list<SnapshotAttributes> snapshotAttributes
}

struct PowerInfo {
  1: string locator
  2: string status
  3: string description
}

struct PlatformInfo {
  1: list<ControllerInfo> controllerList
  2: list<DiskInfo> diskList
  3: list<Temperature> temperatureList
  4: list<FanInfo> fanList
  5: list<PowerInfo> powerList
  6: string serialNumber
  7: string modelName
  8: bool isAllFlash
  9: bool isExpandable
  10: bool expansionSupported
  11: bool isPasswordSyncNeeded
}

struct PutRequest {
}

struct QosPrincipal {
  1: string principalId
  2: i32 minNormalizedIops
  3: i32 maxNormalizedIops
  4: i32 readNormalizedIops
  5: i32 writeNormalizedIops
  6: i32 avgReadAdmitQueueDepth
  7: i32 avgWriteAdmitQueueDepth
  8: i32 avgReadPipelineQueueDepth
  9: i32 avgWriteFrontPipelineQueueDepth
  10: i32 avgWriteBackPipelineQueueDepth
  11: i32 avgSendNetworkQueueDepth
  12: i32 avgThrottlerQueueDepth
}

struct QuotaErrorFullInfo {
  1: string errorName
  2: string errorDescription
  3: QuotaErrorCode errorCode
}

struct QuotaStats {
  1: i64 spaceTotal
  2: i64 spaceUsedLiveLogical
  3: i64 spaceUsedLivePhysical
  4: i64 spaceUsedSnapshotsPelvemexLogical
  5: i64 spaceUsedSnapshotsPelvemexPhysical
  6: i64 spaceProvisioned
  7: double spaceSavingsFactor
  8: double compressionFactor
}

struct QuotaInfo {
  1: QuotaStats stats
  2: string dirPath
  3: i64 limit
}

struct RaidDeviceInfo {
}

struct RaidDiskInfo {
}

struct RaidGroupInfo {
  1: list<i64> devList
  2: i32 numDevice
  3: i64 numStripe
  4: i32 unitSize
  5: i32 numCheck
  6: i64 uuid
  7: i32 isSsd
  8: i32 rgStatus
  9: list<i8> userSuperBlock
}

struct RaidGroupList {
  1: list<i64> uuidList
}

struct RaidReadSecurityHdrOutput {
}

struct RaidSecurityHdr {
}

struct RealstoreSummary {
  1: i64 date
  2: i32 numUnreadAlerts
  3: string uptime
  4: i32 realstoreStatus
  5: string urgentMessage
  6: double mrp
  7: double arp
  8: double orphanedSpace
  9: double pelvemexSnapshotSpace
  10: double vmwareSnapshot
  11: double liveDataSpace
  12: double remainingSpace
  13: i32 provisionedPercent
  14: i32 daysTillFull
  15: double throughput
  16: double lowThroughput
  17: double highThroughput
  18: double iops
  19: double lowIops
  20: double highIops
  21: double latency
  22: double lowLatency
  23: double highLatency
  24: double hostLatency
  25: double networkLatency
  26: double fsLatency
  27: double diskLatency
  28: double cacheHitRatio
  29: double lowCacheHitRatio
  30: double highCacheHitRatio
  31: i32 replLinkCount
  32: i32 replOutgoingCount
  33: i32 replIncomingCount
  34: double replBytesRemaining
  35: double replSrcLogicalThroughput
  36: double replSrcPhysicalThroughput
  37: double replDstLogicalThroughput
  38: double replDstPhysicalThroughput
  39: double replSrcLogicalReplicatedPerDay
  40: double replDstLogicalReplicatedPerDay
  41: double replSrcPhysicalReplicatedPerDay
  42: double replDstPhysicalReplicatedPerDay
  43: double mirrorLatency
  44: double mirrorReadLatency
  45: double mirrorWriteLatency
  46: double mirrorWriteNetworkLatency
}

struct ReplBasicStats {
  1: i64 logicalBytesReplicated
  2: i64 logicalBytesReplicatedPostDedup
  3: i64 compressedDataBytesReplicated
  4: i64 physicalBytesReplicated
  5: i64 logicalBytesRemaining
}

struct ReplBasicStats2 {
  1: i64 srcLogicalBytesReplicated
  2: i64 srcLogicalBytesReplicatedPostDedup
  3: i64 srcCompressedDataBytesReplicated
  4: i64 srcPhysicalBytesReplicated
  5: i64 logicalBytesRemaining
  6: i64 dstLogicalBytesReplicated
  7: i64 dstLogicalBytesReplicatedPostDedup
  8: i64 dstCompressedDataBytesReplicated
  9: i64 dstPhysicalBytesReplicated
}

struct ReplCreateDestinationInfo {
  1: ReplErrorCode errorCode
  2: i64 destinationId
}

struct ReplCreateSourceConfigInfo {
  1: ReplErrorCode errorCode
  2: i64 replId
}

struct ReplErrorFullInfo {
  1: ReplErrorCode errorCode
  2: string errorName
  3: string errorDescription
  4: string errorDetailedDescription
}

struct ReplGetDestinationInfo {
  1: ReplErrorCode errorCode
  2: bool enabled
  3: string sourceIpAddress
  4: string destHost
  5: i32 destPortNumber
  6: string authKey
  7: i64 sMFlags
}

struct ReplGetGlobalConfigInfo {
  1: i32 syncReplServerPortNumber
  2: string localAuthkey
  3: bool outgoingReplicationEnabled
  4: bool incomingReplicationEnabled
  5: i32 serverPortNumber
}

struct ReplStatusInfo {
  1: ReplErrorCode errorCode
  2: bool connected
  3: i32 lastConnectTime
  4: i32 lastDisconnectTime
  5: i64 syncTime
  6: i32 replErrorNumber
  7: string replErrorName
  8: string replErrorDescription
  9: string replErrorDetailedDescription
  10: string replErrorText
  11: i64 lastReplicatedSnapshotIdSourceOnly
  12: string sourceIpAddressFromSource
  13: list<i64> destFileIds
  14: i64 destId
  15: bool source
  16: string vmId
  17: bool enabled
  18: string vmName
  19: bool isOneShot
  20: string oneShotDestDir
  21: string vcenterInstanceUUID
  22: i64 creationTimeMs
  23: SnapshotGlobalId lastReplicatedSnapshotGlobalId
  24: string peerFilesystemUUID
  25: string peerSystemSerialNumber
  26: string localSystemSerialNumber
  27: DRFailoverState failoverState
  28: string failoverGroupId
  29: string failoverGroupName
  30: string failoverGroupSourceDir
  31: string failoverGroupDestDir
  32: string failoverGroupSrmTargetKey
  33: string failoverVmDir
  34: i64 SMFlags
  35: i64 currentByteOffset
  36: i64 currentFileSize
  37: i64 replFlags
}

struct ReplGetStateInfo {
  1: ReplErrorCode errorCode
  2: ReplBasicStats stats
  3: ReplStatusInfo status
}

struct ReplGetStatsInfo {
  1: ReplErrorCode errorCode
  2: ReplBasicStats stats
}

struct ReplGetStatsInfo2 {
}

struct ReplGetStatusOnly {
  1: ReplStatusInfo status
  2: ReplErrorCode errorCode
}

struct ReplInternalStatsResult {
}

struct ReplListDestinationsInfo {
  1: ReplErrorCode errorCode
  2: list<i64> replDestinationIds
}

struct ReplListVmConfigsInfo {
  1: list<i64> replIds
  2: ReplErrorCode errorCode
}

struct ReplSrcAuthenticationInfo {
  1: list<string> ips
  2: string authKey
  3: i32 port
  4: string preferredIp
}

struct ReplTestBandwidthInfo {
}

struct SecondaryReportParams {
  1: string secondaryReportZipPath
  2: string remoteTransactionKey
}

struct SetQuotaResult {
  1: QuotaErrorCode errorCode
  2: i64 limit
}

struct ShelfConfig {
}

struct SmbConnectionEntry {
  1: i64 id
  2: string clientAddress
  3: string serverAddress
  4: i32 sessionCount
  5: i32 treeCount
  6: i32 openFileCount
  7: i64 connectedTime
  8: i32 idleTime
  9: bool signing
  10: i32 clientCapabilities
  11: i32 serverCapabilities
  12: i16 dialect
  13: i64 requestCount
  14: string clientGuid
}

struct SmbOpenEntry {
  1: i64 id
  2: string userName
  3: string clientAddress
  4: string mode
  5: i32 lockCount
  6: string filePath
  7: string serverAddress
  8: i64 sessionId
  9: i32 grantedAccess
  10: i32 shareAccess
  11: i64 openedTime
  12: string sharePath
  13: string openGuid
  14: string clientGuid
  15: string appInstanceId
  16: i64 fileId
  17: i64 idleTime
  18: string scsiPrReservationTypeFile
  19: string scsiPrReservationKeyFile
  20: bool sharedVhdx
  21: bool virtualScsiDisk
  22: string rsvdVersion
  23: string initiatorName
  24: string initiatorId
  25: string scsiPrReservationKey
  26: string scsiPrReservationType
}

struct SmbPrivilege {
  1: string roleSID
  2: string roleName
  3: list<string> externalGroups
  4: i64 privileges
}

struct SmbPrivilegeList {
}

struct SmbServerSetting {
  1: string smbDataPathHostname
  2: i32 setSmbDataPathHostname
  3: string dnsAuthenticationDomain
  4: i32 setDnsAuthenticationDomain
  5: string netBIOSWorkgroupName
  6: i32 setNetBIOSWorkgroupName
  7: string shortHostname
  8: i32 setShortHostname
  9: bool encryptData
  10: i32 setEncryptData
  11: bool rejectUnencryptedAccess
  12: i32 setRejectUnencryptedAccess
  13: FileShareErrorCode errorCode
}

struct SmbServerStatus {
  1: SmbServerCmdErrorCode code
  2: bool isRunning
  3: i32 upTime
  4: i32 connectionCount
  5: i32 sessionCount
  6: i32 treeCount
  7: i32 openFileCount
  8: i32 lockCount
  9: i32 shareCount
  10: bool signing
  11: bool multichannel
  12: bool encryptData
  13: bool rejectUnencryptedAccess
  14: i64 requestCount
  15: i32 fssagentContextCount
  16: i32 fssagentShadowCopySetCount
  17: i32 fssagentShadowCopyCount
  18: i64 packetCount
  19: bool rsvd
  20: i32 rsvdVersion
}

struct SmbSessionEntry {
  1: i64 id
  2: string userName
  3: string clientAddress
  4: i32 openFileCount
  5: i64 connectedTime
  6: i32 idleTime
  7: bool isGuest
  8: i64 privileges
  9: i64 roles
  10: i32 treeCount
  11: string userSid
  12: string ownerSid
  13: string groupSid
  14: string serverAddress
  15: bool signing
  16: i64 connectionId
  17: list<i64> channelList
  18: bool encryption
  19: i64 requestCount
  20: i32 state
  21: string serverName
  22: string clientGuid
}

struct SnapshotAttrInfo {
}

struct SnapshotCloneFile {
}

struct SnapshotCreationInfo {
  1: SnapshotErrorCode errorCode
  2: SnapshotGlobalId snapshotGlobalId
}

struct SnapshotCreationInfoWithSnapshotId {
}

struct SnapshotCreationTimeParameters {
  1: i32 intervalSeconds
  2: i32 initialDelaySeconds
  3: i32 retentionSeconds
}

struct SnapshotFilter {
  1: SnapshotFilterKind filterKind
  2: string id
}

struct SnapshotGlobalIdAndUpdateTime {
  1: SnapshotGlobalId globalId
  2: SnapshotErrorCode errorCode
  3: i64 lastUpdateTimeMs
}

struct USMProfile {
  1: string username
  2: i32 authProtocol
  3: string authPassword
  4: i32 privProtocol
  5: string privPassword
}

struct SnmpTrapTarget {
  1: USMProfile userProfile
  2: string host
}

struct SpaceCheckResult {
}

struct SyncReplCheckIntegrityInfo {
}

struct SyncReplErrorFullInfo {
  1: string errorName
  2: string errorDescription
  3: string errorDetailedDescription
  4: SyncReplErrorCode errorCode
}

struct SyncReplGetStateInfo {
  1: SyncReplErrorCode errorCode
  2: i64 replId
  3: bool isPrimary
  4: SyncReplConnectionParameters connectionParameters
  5: SyncReplCreateOtherInfo otherCreateInfo
  6: bool isConnectedToQS
  7: bool isConnected
  8: SyncReplErrorCode qsConnErrorCode
  9: SyncReplConfigStatus status
  10: string datastoreUUID
  11: i64 resyncStartTimestampSeconds
  12: i64 resyncTotalLogicalBytes
  13: i64 resyncLogicalBytesRemaining
  14: string datastoreDir
  15: i64 logicalBytesSent
  16: i64 physicalBytesSent
  17: i64 writesSent
  18: i64 metadataOperationsSent
  19: i64 logicalBytesReceived
  20: i64 physicalBytesReceived
  21: i64 writesReceived
  22: i64 metadataOperationsReceived
  23: i32 replErrorNumber
  24: string replErrorName
  25: string replErrorDescription
  26: string replErrorDetailDescription
  27: string replErrorText
}

struct SyncReplIgnoreSecondaryOsnAction {
}

struct SyncReplIntentLogResult {
}

struct SyncReplPawMapResult {
}

struct SyncReplTestInfo {
  1: SyncReplErrorCode errorCode
}

struct SyncReplVersionInfo {
}

struct SystemPerfStats {
  1: i64 timestamp
  2: i64 counter_base_timestamp
  3: i64 write_bytes
  4: i64 read_bytes
  5: i64 cache_read_bytes
  6: i64 write_operations
  8: i64 read_operations
  9: i64 write_latency_us
  10: i64 read_latency_us
  11: i64 totalLiveLogicalSpaceUsed
  12: i64 totalSnapshotLogicalSpaceUsed
  13: i64 bytes_in_flash
  15: i64 write_operations_extent
  16: i64 read_operations_extent
  17: i64 rpc_read_operations
  18: i64 rpc_write_operations
  19: i64 rpc_read_latency_us
  20: i64 rpc_write_latency_us
  21: i64 rpcReadRecvOps
  22: i64 rpcReadRecvNs
  23: i64 rpcReadWaitNs
  24: i64 rpcReadNfsNs
  25: i64 rpcReadSendNs
  26: i64 rpcReadBytes
  27: i64 rpcReadOps
  28: i64 rpcReadNs
  29: i64 rpcWriteRecvOps
  30: i64 rpcWriteRecvNs
  31: i64 rpcWriteWaitNs
  32: i64 rpcWriteNfsNs
  33: i64 rpcWriteSendNs
  34: i64 rpcWriteBytes
  35: i64 rpcWriteOps
  36: i64 rpcWriteNs
  37: i64 realstoreFileReadSsdNs
  38: i64 realstoreFileReadHddNs
  39: i64 logicalBytesRemaining
  40: i64 srcLogicalBytesReplicated
  41: i64 dstLogicalBytesReplicated
  42: i64 srcPhysicalBytesReplicated
  43: i64 dstPhysicalBytesReplicated
  44: i64 totalLivePhysicalSpaceUsed
  45: i64 totalSnapshotPhysicalSpaceUsed
  46: double cloneDedupFactor
  47: double compressionFactor
  48: i64 totalLogicalMappedSpaceUsed
  49: i64 rpcReadAdmitQNs
  50: i64 rpcReadSendQNs
  51: i64 rpcReadMaxQNs
  52: i64 rpcReadQNs
  53: i64 rpcWriteAdmitQNs
  54: i64 rpcWriteSendQNs
  55: i64 rpcWriteMaxQNs
  56: i64 rpcWriteQNs
  57: i64 rpcReadNormalizedOps
  58: i64 rpcWriteNormalizedOps
  59: i64 rpcReadNetworkNs
  60: i64 rpcWriteNetworkNs
  61: i64 totalLiveThickProvisionedSpaceUsed
  62: i64 totalLogicalUniqueSpaceUsed
  63: double dedupFactor
  64: i64 rpcReadMirrorOverheadNs
  65: i64 rpcWriteMirrorOverheadNs
  66: i64 rpcWriteMirrorRttNs
  67: i64 writeOpsMirrored
  68: i64 readOpsMirrored
  69: i64 totalLogicalMappedSpaceUsedWithFullSnapshots
  70: double snapshotSavingsFactor
}

struct TargetList {
}

struct TargetProperties {
}

struct TestQuorumServerConfigArgs {
  1: string ipAddress
  2: i32 port
  3: string authKey
}

struct TestResult {
  1: string testName
  2: bool testResult
  3: string testResultDetail
}

struct TrustedDomain {
}

union UOperationRequest {
  1: optional CreateBucketRequest CreateBucket
  2: optional DeleteBucketRequest DeleteBucket
  3: optional ListBucketsRequest ListBuckets
  4: optional PutRequest Put
  5: optional GetRequest Get
  6: optional GetSizeRequest GetSize
  7: optional DeleteRequest Delete
  8: optional ListRequest List
}

struct UnsetQuotaResult {
  1: QuotaErrorCode errorCode
}

struct VdInfo {
  1: string diskId
  2: bool isAutoAligned
  3: SnapshotGlobalId clonedFrom
}

struct VmVdPerfStats {
  1: i64 throughputWriteBps
  2: i64 throughputReadBps
  3: i64 throughputCacheReadBps
  4: i32 operationsWriteIops
  5: i32 operationsReadIops
  6: i32 operationsExtentWriteIops
  7: i32 operationsExtentReadIops
  8: i64 logicalSpaceUsedHypervisorSnapshotLive
  9: i64 physicalSpaceUsedHypervisorSnapshotLive
  10: i64 operationsWriteOps
  11: i64 latencyWriteNs
  12: i64 operationsReadOps
  13: i64 latencyReadNs
  14: i64 logicalSpaceUsedLive
  15: i64 physicalSpaceUsedLive
  16: double compressionFactor
  17: double cloneDedupFactor
  18: double dedupFactor
  19: i64 logicalUniqueSpaceUsed
  20: i64 flashBytes
  21: i64 latencyReadWaitNs
  22: i64 latencyReadNfsNs
  23: i64 latencyReadHddNs
  24: i64 latencyWriteWaitNs
  25: i64 latencyWriteNfsNs
  26: i64 latencyReadSendQNs
  27: i64 latencyReadMaxQNs
  28: i64 latencyReadAdmitQNs
  29: i64 latencyWriteSendQNs
  30: i64 latencyWriteMaxQNs
  31: i64 latencyWriteAdmitQNs
  32: i32 normOperationsReadOps
  33: i32 normOperationsWriteOps
  34: i64 intervalLengthMs
  35: i64 latencyReadMirrorOverheadNs
  36: i64 latencyWriteMirrorOverheadNs
  37: i64 latencyWriteMirrorRttNs
  38: i64 operationsMirrorReadOps
  39: i64 operationsMirrorWriteOps
  40: i64 spaceUsedPinningWrittenBytes
  41: i64 logicalSpaceUsedSnapshotOnly
  42: i64 physicalSpaceUsedSnapshotOnly
  43: i64 logicalMappedSpaceUsedLive
  44: i64 throughputAlignedWriteBps
  45: i64 throughputAlignedReadBps
  46: i64 numThickProvisionedFiles
  47: i64 compressedSpaceUsedLive
  48: i64 compressedSpaceUsedSnapshotOnly
  49: i64 spaceUsedMaxProvisionedBytes
  50: i64 spaceUsedMaxFileSizeBytes
  51: i64 logicalSpaceUsedLiveUnshared
  52: i64 logicalSpaceUsedSnapshotOnlyUnshared
  53: i64 physicalSpaceUsedLiveUnshared
  54: i64 physicalSpaceUsedSnapshotOnlyUnshared
}

struct VdPerfStats {
  1: string diskId
  2: VmVdPerfStats stats
}

struct VirtualDisk {
  1: string vm_id
  2: string vdisk_id
}

struct VirtualMachineFile {
  1: i64 fileId
  2: string filePath
  3: i64 flags
}

struct VirtualDiskUpdate {
  1: string id
  2: string name
  3: bool synthetic
  4: bool pinned
  5: i32 minNormalizedIops
  6: i32 maxNormalizedIops
  7: string principalId
  8: list<VirtualMachineFile> files
}

struct VirtualMachine {
  1: string vm_id
}

struct VirtualMachineUpdate {
  1: string pelvemexId
  2: string instanceId
  3: string name
  4: list<VirtualMachineFile> vmOnlyFiles
  5: list<VirtualDiskUpdate> disks
}

struct VmInfo {
  1: string vmPelvemexId
  2: list<VdInfo> disks
}

struct VmPerfStats {
  1: VmVdPerfStats total
  2: string vmPelvemexId
  3: i64 sample_ts
  4: list<VdPerfStats> disks
}

struct VolumeCreateRequest {
  1: string volumeName
  2: i64 volumeSizeInBytes
  3: string volumePathOnVmstore
}

struct VolumeList {
}

struct VolumeNameIdMap {
  1: string volumeName
  2: i64 volumeId
}

struct WorkingSetBucket {
  1: i32 accessCount
  2: i32 numBlocks
}

service Authentication {
  AuthEntity authenticateNtlmUser(1: string username, 2: string domain, 3: list<i8> challenge, 4: list<i8> response) throws (1: AuthenticationFailureException e)
  AuthEntity authenticateUser(1: string username, 2: string password) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationFailureException e3, 4: AuthenticationProfileException e4)
  list<TestResult> configurationTest(1: Config config) throws (1: PelvemexThriftException e, 2: ActiveDirectoryUpdateException e2, 3: AuthenticationConfigurationException e3, 4: AuthenticationProfileException e4)
  bool configureAuthenticationServer(1: Config config) throws (1: PelvemexThriftException e, 2: ActiveDirectoryUpdateException e2, 3: AuthenticationConfigurationException e3, 4: AuthenticationFailureException e4, 5: AuthenticationProfileException e5)
  list<string> enumDomains() throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  list<AuthEntity> enumGroups() throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  list<AuthEntity> enumUsers() throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  AuthEntity getEntityById(1: string id) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  AuthEntity getEntityByName(1: string name) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  list<AuthEntity> getGroupMembership(1: AuthEntity entity) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  list<TrustedDomain> getTrustedDomains() throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationFailureException e3, 4: AuthenticationProfileException e4)
  list<HypervisorHost> hypervHostsList(1: string servicePrincipal) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  list<TestResult> servicePrincipalTest(1: string servicePrincipal) throws (1: PelvemexThriftException e, 2: AuthenticationConfigurationException e2, 3: AuthenticationProfileException e3)
  bool setServicePrincipal(1: string hostname, 2: string shortName, 3: string realm) throws (1: PelvemexThriftException e, 2: ActiveDirectoryUpdateException e2, 3: AuthenticationConfigurationException e3, 4: AuthenticationProfileException e4)
}

service CloudRepl {
  CloudReplAdoptVMstoreReply adoptVMstore(1: CloudReplAdoptVMstoreRequest req)
  CloudReplCancelJobReply cancelJob(1: CloudReplCancelJobRequest req)
  CloudReplCreateDestinationReply createDestination(1: CloudReplCreateDestinationRequest req)
  CloudReplCreateSourceConfigReply createReplSourceConfig(1: CloudReplCreateSourceConfigReq replSourceConfigReq)
  CloudReplDeleteConfigReply deleteReplConfigs(1: CloudReplDeleteConfigRequest replDeleteConfigsReq)
  CloudReplDeletionDestinationReply deleteReplDestinations(1: CloudReplDeleteDestinationReq req)
  CloudReplDeleteSnapshotsReply deleteSnapshots(1: CloudReplDeleteSnapshotRequest replDeleteSnapshotRequest)
  CloudReplDropBucketReply dropBucketInfo(1: CloudReplDropBucketRequest req)
  string dumpCloudReplLocalMetadata()
  CloudReplFsckReply fsck(1: CloudReplFsckRequest req)
  CloudReplGetAttrSnapshotsReply getAttrSnapshots(1: CloudReplGetAttrSnapshotsRequest req)
  CloudReplGetBucketInfoReply getBucketInfo(1: CloudReplBucketInfoRequest req)
  CloudReplGetDestinationsReply getDestinations(1: CloudReplGetDestinationsRequest req)
  CloudReplGetErrorInfoReply getErrorInfo(1: CloudReplGetErrorInfoRequest cloudReplStateRequest)
  CloudReplGetIncomingPauseStateReply getIncomingPauseState()
  i64 getNumSnapshotManagedByVMStore()
  CloudReplGetOutgoingPauseStateReply getOutgoingPauseState()
  CloudReplStateReply getState(1: CloudReplStateRequest cloudReplStateRequest)
  CloudReplDestStatsReply getStatsDest(1: CloudReplDestStatsRequest req)
  CloudReplGetVMStoresReply getVMStoresAtDestination(1: CloudReplGetVMStoresRequest req)
  CloudReplGetVMstoreOwnershipStatusReply getVMstoreOwnershipStatus(1: CloudReplGetVMstoreOwnershipStatusRequest req)
  CloudReplListBucketsReply listBucketIds()
  CloudReplListVmConfigsInfo listConfigs()
  CloudReplListDestinationsInfo listDestinations()
  CloudReplListOwnedVMstoresReply listOwnedVMstores(1: CloudReplListOwnedVMstoresRequest req)
  list<string> listOwnershipObjects(1: i64 destId, 2: string uploaderFSUUID)
  CloudReplListSnapshotsReply listSnapshots(1: CloudReplListSnapshotsRequest req)
  CloudReplListVmsReply listVms(1: CloudReplListVmsRequest req)
  CloudReplModifyDestinationReply modifyDestination(1: CloudReplModifyDestinationRequest req)
  CloudReplModifySourceConfigReply modifyReplSourceConfig(1: CloudReplModifySourceConfigReq req)
  CloudReplNumSnapshotsReply numSnapshots(1: CloudReplNumSnapshotsReq req)
  CloudReplPauseIncomingReply pauseAllIncoming(1: CloudReplPauseIncomingReq replPauseReq)
  CloudReplPauseOutgoingReply pauseAllOutgoing(1: CloudReplPauseOutgoingReq replPauseReq)
  CloudReplPauseDestinationReply pauseDestinations(1: CloudReplPauseDestinationReq req)
  string printCloudSnapshots()
  CloudReplPauseVmsReply replPauseVms(1: CloudReplPauseVmsRequest req)
  CloudReplReplicateSnapshotsReply replicateSnapshots(1: CloudReplReplicateSnapshotsRequest req)
  CloudReplRotateAekReply rotateAek(1: CloudReplRotateAekRequest replRotateAekReq)
  CloudReplTestDestinationReply testDestination(1: CloudReplTestDestinationRequest req)
  CloudReplUnAdoptVMstoreReply unAdoptVMstore(1: CloudReplUnAdoptVMstoreRequest req)
  i64 verifyAndReclaimSpace()
  bool verifyCloudSnapshotTable(1: i64 destId, 2: string uploaderFSUUID, 3: string vmId, 4: SnapshotGlobalId snapshotGlobalId)
  CloudReplVMSnapshotRestoreReply vmSnapshotRestore(1: CloudReplVMSnapshotRestoreRequest req)
  CloudReplVmStatusReply vmStatus(1: CloudReplVmStatusRequest cloudReplVmStateRequest)
}

service Eviction {
  i64 allowedBytesInSystem() throws (1: PelvemexThriftException e)
  i64 bytesInSystem() throws (1: PelvemexThriftException e)
  i64 desiredBytesInSystem() throws (1: PelvemexThriftException e)
  void evictAllFiles()
  void evictFile(1: i64 file) throws (1: PelvemexThriftException e)
  EvictionGroup evictionGroup(1: string id) throws (1: PelvemexThriftException e)
  list<string> evictionGroups()
  void setBlockRangeAccessCounts(1: i64 fid, 2: i64 start, 3: i64 size, 4: i32 accessCount) throws (1: PelvemexThriftException e)
  void setReservedBytes(1: string id, 2: i64 reservedBytes) throws (1: PelvemexThriftException e)
  void slowClock(1: i64 msAfterEachRange) throws (1: PelvemexThriftException e)
  void testSetAllowedBytesInSystem(1: i64 allowedBytesInSystem) throws (1: PelvemexThriftException e)
  void testSetDesiredBytesInSystem(1: i64 desired) throws (1: PelvemexThriftException e)
  string virtualDiskEvictionGroup(1: string vmPelvemexId, 2: string diskId) throws (1: PelvemexThriftException e)
}

service FileMetadata {
  BitmapResult allocatedBitmapForFile(1: string filePath, 2: i64 startByte, 3: i64 length, 4: i64 chunkSizeInBytes, 5: i64 timeOutUs) throws (1: PelvemexThriftException e)
  BitmapResult allocatedBitmapForSnapshot(1: SnapshotGlobalId snapshotGlobalId, 2: i64 startByte, 3: i64 length, 4: i64 chunkSizeInBytes, 5: i64 timeOutUs) throws (1: PelvemexThriftException e)
  i64 chunkSizeInBytes() throws (1: PelvemexThriftException e)
  void disableChecksumsForFile(1: string filePath) throws (1: PelvemexThriftException e)
  void disableIos(1: string filePath) throws (1: PelvemexThriftException e)
  bool earlyFlush() throws (1: PelvemexThriftException e)
  void enableIos(1: string filePath) throws (1: PelvemexThriftException e)
  FileMetadataStats fileStats(1: string path) throws (1: PelvemexThriftException e)
  bool getSyncSnapshotsCollapsed(1: i64 fileId) throws (1: PelvemexThriftException e)
  bool iosDisabled(1: string filePath) throws (1: PelvemexThriftException e)
  bool isThickProvisioned(1: string path) throws (1: PelvemexThriftException e)
  i32 numLogicalUnitsBeyondEOF(1: i64 fileId) throws (1: PelvemexThriftException e)
  list<SpaceCheckResult> pollSpaceChecksDone(1: list<i64> checkIds) throws (1: PelvemexThriftException e)
  bool remoteClone(1: string srcIp, 2: string dstIp, 3: string sourcePath, 4: string dstPath)
  bool resetFileGlobalId(1: i64 fileId, 2: bool removeFileHandleMapping) throws (1: PelvemexThriftException e)
  void setSyncSnapshotsCollapsed(1: i64 fileId, 2: bool syncCollapsed) throws (1: PelvemexThriftException e)
  SpaceCheckResult spaceCheckFiles(1: list<string> filenames) throws (1: PelvemexThriftException e)
  SpaceCheckResult spaceCheckVMs(1: list<string> vmPelvemexIds) throws (1: PelvemexThriftException e)
  bool spaceReserve(1: string path, 2: bool convertToThick) throws (1: PelvemexThriftException e)
  BitmapResult unsharedBitmapForFileAndSnapshot(1: string filePath, 2: SnapshotGlobalId baseSnapshotGlobalId, 3: i64 startByte, 4: i64 length, 5: i64 chunkSizeInBytes, 6: i64 timeOutUs) throws (1: PelvemexThriftException e)
  BitmapResult unsharedBitmapForFiles(1: string filePath1, 2: string filePath2, 3: i64 startByte, 4: i64 length, 5: i64 chunkSizeInBytes, 6: i64 timeOutUs) throws (1: PelvemexThriftException e)
  BitmapResult unsharedBitmapForSnapshotAndFile(1: SnapshotGlobalId snapshotGlobalId, 2: string baseFilePath, 3: i64 startByte, 4: i64 length, 5: i64 chunkSizeInBytes, 6: i64 timeOutUs) throws (1: PelvemexThriftException e)
  bool updateFileGlobalIdRandomUUID(1: i64 fileId, 2: i64 newFileId) throws (1: PelvemexThriftException e)
  void verifyAndFixDataBeyondEOF(1: i64 fileId) throws (1: PelvemexThriftException e)
}

service FileOperations {
  void alignFile(1: string filePathName) throws (1: PelvemexThriftException e)
  FileOperationsResult copySecurityAttr(1: string srcfilePathName, 2: string dstfilePathName) throws (1: PelvemexThriftException e)
  FileOperationsCreateResult create(1: string filePathName) throws (1: PelvemexThriftException e)
  FileOperationsResult deleteIfNoDataAndSnapshots(1: string fileName) throws (1: PelvemexThriftException e)
  DirOperationsResult getDirLogicalWrittenSize(1: string dirPath) throws (1: PelvemexThriftException e)
  FileOperationsSecurityAttrResult getSecurityAttr(1: string filePathName, 2: bool effective) throws (1: PelvemexThriftException e)
  FileOperationsAttrResult getattr(1: string filePathName) throws (1: PelvemexThriftException e)
  FileOperationsAttrResult getattrCaseInsensitive(1: string filePathName) throws (1: PelvemexThriftException e)
  FileOperationsResult makeDatastoreReadOnlyForSRMPrepareFailover(1: string dirName) throws (1: PelvemexThriftException e)
  FileOperationsCreateResult mkdir(1: string dirPathName) throws (1: PelvemexThriftException e)
  NumFileDeletionsResult numFileDeletions()
  i64 numFiles()
  void pauseDeletionThreads(1: bool pause) throws (1: PelvemexThriftException e)
  void printAndResetFileStatsWrapper()
  void printFiles(1: string fileName)
  void printStrayFiles(1: string fileName)
  FileOperationsResult read(1: string filePathName, 2: i64 maxReadSize) throws (1: PelvemexThriftException e)
  FileOperationsResult readFileFromSnapshot(1: string filePathName, 2: SnapshotGlobalId snapshotGlobalId, 3: i64 maxReadSize) throws (1: PelvemexThriftException e)
  FileOperationsReaddirResult readdir(1: string directoryPath) throws (1: PelvemexThriftException e)
  FileOperationsResult recursiveChmod(1: string fileName, 2: i32 bitsToTurnOn, 3: i32 bitsToTurnOff, 4: bool recursive) throws (1: PelvemexThriftException e)
  FileOperationsResult recursiveDelete(1: string fileName) throws (1: PelvemexThriftException e)
  FileOperationsRenameResult rename(1: string originalFilePathName, 2: string newFilePathName) throws (1: PelvemexThriftException e)
  FileOperationsRenameResult renameDeletedFile(1: i64 fileId, 2: string newPath) throws (1: PelvemexThriftException e)
  FileOperationsReaddirResult renameDirs(1: string srcDirName, 2: string dstDirName, 3: string tmpDirName) throws (1: PelvemexThriftException e)
  FileOperationsRenameResult renameFiles(1: list<string> srcFileNames, 2: list<string> dstFileNames) throws (1: PelvemexThriftException e)
  FileOperationsRenameResult revertFiles(1: list<string> srcFileNames, 2: list<string> dstFileNames) throws (1: PelvemexThriftException e)
  FileOperationsResult rmdir(1: string fileName) throws (1: PelvemexThriftException e)
  FileOperationsQosResult setQos(1: string filePathName, 2: i32 minNormalizedIops, 3: i32 maxNormalizedIops) throws (1: PelvemexThriftException e)
  bool triggerWritePipelineFlush() throws (1: PelvemexThriftException e)
  FileOperationsResult truncate(1: string filePathName, 2: i64 size) throws (1: PelvemexThriftException e)
  FileOperationsResult unlink(1: string filePathName) throws (1: PelvemexThriftException e)
  FileOperationsResult write(1: string filePathName, 2: list<i8> contents) throws (1: PelvemexThriftException e)
  FileOperationsClientInfoResult getClientInfo()
}

service FileShare {
  FileShareAttr fileShareCreate(1: FileShareAttr fileShare) throws (1: PelvemexThriftException e)
  FileShareAttr fileShareDelete(1: FileShareAttr fileShare) throws (1: PelvemexThriftException e)
  FileShareList fileShareEnumerate() throws (1: PelvemexThriftException e)
  FileShareAttr fileShareLookup(1: string fileShareName, 2: string fileSharePath) throws (1: PelvemexThriftException e)
  FileShareErrorCode fileShareResetFileAcls(1: string fileShareName, 2: bool preserveExistingAces) throws (1: PelvemexThriftException e)
  FileShareAttr fileShareUpdate(1: FileShareAttr currentShare, 2: FileShareAttr goalShare) throws (1: PelvemexThriftException e)
  ParentVhdInfo getParentVhdInfo(1: string childVhdPath) throws (1: PelvemexThriftException e)
  ParentVhdxInfo getParentVhdxInfo(1: string childVhdPath) throws (1: PelvemexThriftException e)
  SmbPrivilegeList getSmbPrivileges() throws (1: PelvemexThriftException e)
  SmbServerSetting getSmbServerSetting() throws (1: PelvemexThriftException e)
  FileShareErrorCode setSmbPrivileges(1: list<SmbPrivilege> privileges) throws (1: PelvemexThriftException e)
  FileShareErrorCode setSmbServerSetting(1: SmbServerSetting setting) throws (1: PelvemexThriftException e)
}

service Iscsi {
  i64 createTarget(1: TargetProperties targetProperties)
  i64 createVolume(1: VolumeCreateRequest volCreateReq)
  i64 deleteTarget(1: string targetName)
  i64 deleteVolume(1: string volName)
  i64 getVolumeId(1: string volName)
  TargetList listTargets()
  VolumeList listVolumes(1: i64 targetId)
  bool tgtdRestarted()
}

service KeyValueStore {
  KeyValueReadResult get(1: string databaseName, 2: list<string> keysToGet)
  KeyValueIterationResult iterate(1: string databaseName, 2: i64 cookie)
  KeyValueUpdateResult put(1: string databaseName, 2: list<string> keys, 3: list<string> values, 4: list<i64> versions)
  KeyValueUpdateResult remove(1: string databaseName, 2: list<string> keysToRemove)
}

service Performance {
  list<i64> bytesInBottomNthPercentile(1: list<VirtualDisk> vdIds, 2: double percentile)
  i32 getCurrentIOPS()
  i64 getCurrentThroughput()
  i64 getFileId(1: string path) throws (1: PelvemexThriftException e)
  double getFlashBytesPerLogicalByte()
  i64 getProvisionedSize()
  SystemPerfStats getSystemPerfStats()
  VmVdPerfStats strayFileStats(1: bool realtimeStats, 2: i64 endWallTime) throws (1: PelvemexThriftException e)
  list<VmPerfStats> vmPerfStats(1: list<string> vmPelvemexUUIDs, 2: bool realtimeStats, 3: i64 endWallTime) throws (1: PelvemexThriftException e)
}

service PlatformManagement {
  AddCapacityErrorInfo expandCapacity(1: bool overwrite, 2: i32 testPoint, 3: i32 timeOutMs) throws (1: PelvemexThriftException e)
  bool getAutoPower() throws (1: PelvemexThriftException e)
  list<IpmiLanInfo> getIpmiLanInfo() throws (1: PelvemexThriftException e)
  list<NetBondInfo> getNetBondInfo() throws (1: PelvemexThriftException e)
  list<NetBondInfo> getPeerBondInfo() throws (1: PelvemexThriftException e)
  ControllerInfo getPeerControllerInfo() throws (1: PelvemexThriftException e)
  IpmiLanInfo getPeerIpmiLanInfo() throws (1: PelvemexThriftException e)
  bool getPeerPasswordSyncStatus() throws (1: PelvemexThriftException e)
  list<RaidDiskInfo> getPeerRaidDiskInfo() throws (1: PelvemexThriftException e)
  PlatformInfo getPlatformInfo() throws (1: PelvemexThriftException e)
  i32 hotplugEvent(1: string event) throws (1: PelvemexThriftException e)
  i32 prepareDiskForPeer(1: i16 enclosure, 2: i16 slot) throws (1: PelvemexThriftException e)
  void setAutoPower(1: bool enableAutoPower) throws (1: PelvemexThriftException e)
  void setUpgradeTimeout(1: i32 timeout) throws (1: PelvemexThriftException e)
}

service Quota {
  GetQuotaResult getQuota(1: string path) throws (1: PelvemexThriftException e)
  list<QuotaErrorFullInfo> getQuotaErrorInfo()
  list<QuotaInfo> listQuotas() throws (1: PelvemexThriftException e)
  SetQuotaResult setQuota(1: string path, 2: QuotaType type, 3: QuotaSpaceAccountingMode mode, 4: i64 sizeBytes) throws (1: PelvemexThriftException e)
  UnsetQuotaResult unsetQuota(1: string path) throws (1: PelvemexThriftException e)
}

service Raid {
  i32 raidFailDevice(1: i64 grpUuid, 2: i64 uuid)
  RaidDeviceInfo raidGetDeviceInfo(1: string devName)
  RaidDeviceInfo raidGetDeviceInfoByUuid(1: i64 uuid)
  RaidGroupInfo raidGetGroupInfo(1: i64 uuid)
  RaidGroupList raidGetGroupList()
  RaidReadSecurityHdrOutput raidReadSecurityHdr(1: RaidSecurityHdr secHdr)
  i32 raidReplaceFailedDevice(1: i64 grpUuid, 2: i64 uuidFailed, 3: string replacementDevice)
  i32 raidVerifyRaidHdrs(1: i64 grpUuid)
  i32 raidWriteRaidHdrs(1: i64 grpUuid)
  i32 raidWriteSecurityHdr(1: RaidSecurityHdr secHdr, 2: list<i8> buf)
}

service RaidMuxer {
  AddCapacityErrorInfo addDevicesToGroup(1: i64 groupToModifyUuid, 2: bool sysadminSerialLocked)
  AddCapacityErrorInfo addShelves(1: list<ShelfConfig> shelfConfigs, 2: bool verifyMetadata, 3: bool sysadminSerialLocked)
  ExpansionHistory getExpansionHistory(1: i64 groupUuid)
}

service RealstorePhoneHome {
  void writeSupportBundleFiles(1: string outputDirectoryPath) throws (1: PelvemexThriftException e)
  void writeTpsFiles(1: string outputDirectoryPath) throws (1: PelvemexThriftException e)
}

service Replication {
  ReplErrorCode beginRemoteOffloadAndSetAuthInfo(1: list<ReplSrcAuthenticationInfo> replSrcAuthenticatioInfo)
  CloudReplVMRestoreReply cleanupRestore(1: CloudReplCleanupRestoreRequest req)
  ReplErrorCode configureFailover(1: i64 replId, 2: string failoverGroupId, 3: string failoverGroupName, 4: string sourceGroupDir, 5: string destGroupDir, 6: string groupSrmTargetKey, 7: string vmDir)
  ReplCreateSourceConfigInfo createOneShotSourceConfig(1: SnapshotGlobalId snapshotGlobalId, 2: i64 destId, 3: string destinationDirectory)
  ReplCreateSourceConfigInfo createOneShotSourceConfigWithSnapshotId(1: i64 snapshotId, 2: i64 destId, 3: string destinationDirectory)
  ReplCreateDestinationInfo createReplDestination(1: string destHost, 2: string authKey, 3: i64 throttle, 4: string sourceIpAddress, 5: i32 destPortNumber, 6: i64 SMFlags)
  ReplCreateSourceConfigInfo createReplSourceConfig(1: string vmId, 2: i64 destId, 3: string vmName, 4: string vcenterInstanceUUID, 5: i64 SMFlags, 6: bool enabledInFilesystem)
  list<ReplErrorCode> deleteReplConfigs(1: list<i64> replIds)
  list<ReplErrorCode> deleteReplDestinations(1: list<i64> destIds)
  ReplErrorCode endRemoteOffload(1: list<string> replSrcIps)
  ReplErrorCode failoverVm(1: list<i64> replIds)
  list<ReplErrorFullInfo> getErrorInfo()
  ReplGetGlobalConfigInfo getGlobalConfig()
  ReplInternalStatsResult getInternalStats()
  string getLocalAuthkey()
  list<ReplGetDestinationInfo> getReplDestinations(1: list<i64> destIds)
  list<ReplErrorCode> getReplErrorCodes(1: list<i64> replIds)
  string getReplInternalState()
  list<ReplGetStateInfo> getReplState(1: list<i64> replIds)
  ReplGetStatsInfo getReplStatsAll()
  ReplGetStatsInfo2 getReplStatsAll2()
  list<ReplGetStatsInfo> getReplStatsDest(1: list<i64> destIds)
  list<ReplGetStatusOnly> getReplStatusOnly(1: list<i64> replIds)
  CloudReplVMRestoreReply getRestoreStatus(1: CloudReplGetRestoreStatusRequest req)
  ReplErrorCode hideReplConfig(1: i64 replId, 2: bool hide)
  CloudReplVMRestoreReply initiateRestore(1: CloudReplInitiateRestoreRequest req)
  ReplListVmConfigsInfo listReplConfigs()
  ReplListVmConfigsInfo listReplConfigsByFailoverGroup(1: string failoverGroupId)
  ReplListDestinationsInfo listReplDestinations()
  ReplErrorCode modifyReplDestination(1: i64 destId, 2: string newDestHost, 3: string newAuthKey, 4: string newSourceIpAddress, 5: i32 newDestPortNumber)
  ReplErrorCode modifyReplSourceConfig(1: i64 replId, 2: string newVmName)
  list<ReplErrorCode> replPauseDestinations(1: list<i64> destIds, 2: bool pause)
  ReplErrorCode replPauseIncoming(1: bool pause)
  ReplErrorCode replPauseOutgoing(1: bool pause)
  list<ReplErrorCode> replPauseVms(1: list<i64> replIds, 2: bool pause)
  ReplErrorCode restoreReplication(1: list<i64> replIds)
  ReplErrorCode reverseReplication(1: list<i64> replIds, 2: i64 replDestinationid, 3: string failoverGroupSourceDir, 4: string failoverGroupDestDir, 5: string failoverGroupSrmTargetKey)
  ReplErrorCode setLocalAuthkey(1: string localAuthkey)
  ReplErrorCode setReplDestinationSMFlags(1: i64 destId, 2: i64 flags)
  ReplErrorCode setReplDestinationThrottle(1: i64 destId, 2: i64 throttle)
  ReplErrorCode setReplVmSMFlags(1: i64 replId, 2: i64 flags)
  ReplErrorCode setServerPortNumber(1: i32 serverPortNumber)
  ReplErrorCode shutdownRealstoreReplManager(1: string password)
  ReplErrorCode testReplDestination(1: string destHost, 2: string authKey, 3: string sourceIpAddress, 4: i32 destPortNumber, 5: bool failIfDestinationDiskEncryptionNotEnabled)
  ReplTestBandwidthInfo testReplDestinationBandwidth(1: string destHost, 2: string authKey, 3: string sourceIpAddress, 4: i32 destPortNumber)
  ReplErrorCode updateReplFlags(1: i64 replId, 2: i64 enableFlags, 3: i64 disableFlags)
}

service Snapshot {
  BytesConsumed bytesConsumed()
  CloneSnapshotRequestInfo cloneSnapshot(1: SnapshotGlobalId snapshotGlobalId, 2: list<string> destPaths, 3: CloneKind cloneKind) throws (1: PelvemexThriftException e)
  i64 cloneSnapshotBatchSize() throws (1: PelvemexThriftException e)
  CloneSnapshotRequestInfo cloneSnapshotId(1: i64 snapshotId, 2: list<string> destPaths, 3: CloneKind cloneKind) throws (1: PelvemexThriftException e)
  list<SnapshotCreationInfoWithSnapshotId> createSnapshotIds(1: list<list<string>> filenames, 2: list<SnapshotAttributes> attrs, 3: bool reuseSnapshots) throws (1: PelvemexThriftException e)
  list<SnapshotCreationInfo> createSnapshots(1: list<list<string>> filenames, 2: list<SnapshotAttributes> attrs, 3: bool reuseSnapshots) throws (1: PelvemexThriftException e)
  list<SnapshotErrorCode> deleteSnapshotIds(1: list<i64> snapshotIds) throws (1: PelvemexThriftException e)
  list<SnapshotErrorCode> deleteSnapshots(1: list<SnapshotGlobalId> snapshotGlobalIds) throws (1: PelvemexThriftException e)
  void disableHighFrequencySnapshotCreation(1: list<string> vmIds) throws (1: PelvemexThriftException e)
  void enableHighFrequencySnapshotCreation(1: list<string> vmIds, 2: list<list<string>> filenames, 3: list<SnapshotAttributes> attrs, 4: list<SnapshotCreationTimeParameters> timeParams) throws (1: PelvemexThriftException e)
  EventNotificationEventsInfo getFilesystemEvents(1: i32 maxEventsToReturn)
  bool isVMSnapshotDeleted(1: i64 snapshotId)
  list<SnapshotCloneFile> listSnapshotClones(1: i64 snapshotId) throws (1: PelvemexThriftException e)
  list<SnapshotGlobalId> listSnapshotGlobalIds(1: SnapshotFilter filter) throws (1: PelvemexThriftException e)
  list<SnapshotGlobalIdAndUpdateTime> listSnapshotGlobalIdsWithUpdateTime(1: SnapshotFilter filter) throws (1: PelvemexThriftException e)
  list<i64> listSnapshotIds(1: SnapshotFilter filter) throws (1: PelvemexThriftException e)
  list<i64> listSnapshots(1: SnapshotFilter filter) throws (1: PelvemexThriftException e)
  i64 numFileLevelSnapshots()
  i64 numPendingSnapshotDeletions()
  i64 numSnapshotDeletions()
  i64 numSnapshots()
  void printSnapshots(1: string filename)
  list<SnapshotAttributes> snapshotAttributes(1: list<SnapshotGlobalId> snapshotGlobalIds) throws (1: PelvemexThriftException e)
  list<PerVmSnapshotAttributes> snapshotAttributesForVmIds(1: list<string> vmIds) throws (1: PelvemexThriftException e)
  i64 snapshotFileGlobalIdToSnapshotId(1: i64 uuidLow, 2: i64 uuidHigh, 3: i64 fileId, 4: i64 snapshotId) throws (1: PelvemexThriftException e)
  list<i64> snapshotGlobalIdToSnapshotId(1: list<SnapshotGlobalId> snapshotGlobalIds) throws (1: PelvemexThriftException e)
  list<SnapshotAttributes> snapshotIdAttributes(1: list<i64> snapshotIds) throws (1: PelvemexThriftException e)
  list<SnapshotFileGlobalId> snapshotIdToSnapshotFileGlobalIds(1: i64 snapshotId) throws (1: PelvemexThriftException e)
  list<SnapshotAttrInfo> updateExpirationTime(1: list<SnapshotGlobalId> snapshotGlobalIds, 2: i64 expirationTime) throws (1: PelvemexThriftException e)
  list<SnapshotAttrInfo> updateVmId(1: list<SnapshotGlobalId> snapshotGlobalIds, 2: string vmId) throws (1: PelvemexThriftException e)
}

service SnmpAgent {
  void becomePrimary() throws (1: PelvemexThriftException e)
  string getAlerts(1: i64 fromTime, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  string getJvmTimeZoneId() throws (1: PelvemexThriftException e)
  string getNotificationPolicies(1: i64 fromTime, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  string getSupportMessages(1: i64 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  string getUserMessages(1: i64 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  string notifications(1: i64 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  void reloadConfiguration(1: SnmpConfigurationType type) throws (1: PelvemexThriftException e)
  void sendTestSyslogMessage(1: string remoteServer) throws (1: PelvemexThriftException e)
  void sendTestTrap(1: SnmpTrapTarget targetInfo) throws (1: PelvemexThriftException e)
  string snmpNotifications(1: i64 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  void stopSnmpAgent() throws (1: PelvemexThriftException e)
  string supportNotifications(1: i64 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  void updateNotifications(1: string json) throws (1: PelvemexThriftException e)
  void writeStats() throws (1: PelvemexThriftException e)
}

service SuperBlockSvc {
  string getFilesystemUUID()
}

service SyncRepl {
  SyncReplCheckIntegrityInfo checkIntegrity(1: i64 replId, 2: list<string> filePaths)
  SyncReplErrorCode clobberConnection(1: i64 replId)
  SyncReplErrorCode clobberQsConnection(1: i64 replId)
  CreateSyncReplConfigResult createSyncReplDestConfig(1: CreateSyncReplDestConfigArgs createArgs)
  CreateSyncReplConfigResult createSyncReplSourceConfig(1: CreateSyncReplSourceConfigArgs createArgs)
  list<SyncReplErrorCode> deleteSyncReplConfigs(1: list<i64> replIds)
  SyncReplErrorCode failoverSyncReplConfig(1: i64 replId, 2: bool localNodeShouldBePrimary)
  SyncReplIntentLogResult getSyncReplActiveIntentLog(1: i64 replId)
  list<SyncReplErrorFullInfo> getSyncReplErrorInfo()
  string getSyncReplInternalState(1: i64 replId, 2: bool verbose)
  SyncReplPawMapResult getSyncReplPawMapState(1: i64 replId)
  SyncReplIntentLogResult getSyncReplPersistentIntentLog(1: i64 replId)
  i32 getSyncReplServerPortNumber()
  list<SyncReplGetStateInfo> getSyncReplState(1: list<i64> replIds)
  SyncReplVersionInfo getSyncReplVersionInfo()
  SyncReplErrorCode ignoreOsnOnSecondary(1: SyncReplIgnoreSecondaryOsnAction action, 2: i64 replId, 3: i32 clusterGenerationNum, 4: i64 localSequenceNum)
  ListSyncReplIgnoreOsns listIgnoredOsns(1: i64 replId)
  ListSyncReplConfigsInfo listSyncReplConfigs()
  SyncReplErrorCode modifySyncReplConfig(1: i64 replId, 2: ModifySyncReplConfigArgs modifyArgs)
  list<SyncReplErrorCode> pauseSyncReplConfigs(1: list<i64> replIds, 2: bool pause)
  SyncReplErrorCode resyncFile(1: string filePath)
  SyncReplErrorCode setResyncCheckpoint(1: i64 replId, 2: i64 fileId, 3: i64 snapshotId, 4: i64 offset)
  SyncReplErrorCode setSyncReplServerPortNumber(1: i32 serverPortNumber)
  SyncReplErrorCode systemDisableSyncReplConfig(1: i64 replId, 2: bool disable)
  SyncReplErrorCode testQuorumServerConfig(1: TestQuorumServerConfigArgs qsConfig)
  SyncReplErrorCode testSyncReplConnectionParams(1: SyncReplConnectionParameters connParams)
  SyncReplErrorCode testSyncReplDestConfig(1: CreateSyncReplDestConfigArgs createArgs)
  SyncReplTestInfo testSyncReplSourceConfig(1: CreateSyncReplSourceConfigArgs createArgs)
}

service SystemConfiguration {
  FilesystemSpaceErrorCode deleteCustomUsedSpacePercentThreshold(1: FilesystemSpaceThresholdId id, 2: bool force) throws (1: PelvemexThriftException e)
  bool filesystemSupportsInlineCompression()
  list<AccessControlListEntry> getAccessControlList() throws (1: PelvemexThriftException e)
  string getDefaultValueOfTuningVariable(1: string tuningVariableName) throws (1: PelvemexThriftException e)
  FilesystemSpaceConfiguration getFilesystemSpaceConfiguration() throws (1: PelvemexThriftException e)
  list<FilesystemSpaceErrorInfo> getFilesystemSpaceErrorInfo()
  list<Export> getNfsAcl() throws (1: PelvemexThriftException e)
  i16 getNumberOfFlashDrives()
  i16 getNumberOfHardDrives()
  i64 getRawDiskSize(1: i16 index) throws (1: PelvemexThriftException e)
  i64 getRawFlashSize(1: i16 index) throws (1: PelvemexThriftException e)
  i64 getStatValue(1: string statName) throws (1: PelvemexThriftException e)
  i64 getSystemSupportedNormalizedIops()
  string getTuningVariable(1: string tuningVariableName) throws (1: PelvemexThriftException e)
  i64 getUsableDiskSize()
  i64 getUsableFlashSize()
  list<string> listStats() throws (1: PelvemexThriftException e)
  list<i16> refreshPortmap()
  void resetTuningVariableToDefaultValue(1: string tuningVariableName) throws (1: PelvemexThriftException e)
  void setBooleanTuningVariable(1: string tuningVariableName, 2: bool tuningVariableValue) throws (1: PelvemexThriftException e)
  FilesystemSpaceErrorCode setCustomUsedSpacePercentThreshold(1: FilesystemSpaceThresholdId id, 2: i32 usedSpacePercentThreshold, 3: bool force) throws (1: PelvemexThriftException e)
  void setFilesystemSpaceVaaiThickSupportDisabled(1: bool disable) throws (1: PelvemexThriftException e)
  void setFloatTuningVariable(1: string tuningVariableName, 2: double tuningVariableValue) throws (1: PelvemexThriftException e)
  void setIntegerTuningVariable(1: string tuningVariableName, 2: i64 tuningVariableValue) throws (1: PelvemexThriftException e)
  void setProtocolLogicalSystemSpaceReporting(1: FilesystemSpaceReportingProtocol protocol, 2: bool enableLogicalReporting) throws (1: PelvemexThriftException e)
  void setStatValue(1: string statName, 2: i64 value) throws (1: PelvemexThriftException e)
  void setStringTuningVariable(1: string tuningVariableName, 2: string tuningVariableValue) throws (1: PelvemexThriftException e)
}

service SystemManagement {
  bool addDeletedVmRecords(1: string records) throws (1: PelvemexThriftException e)
  list<QosPrincipal> allQosPrincipals() throws (1: PelvemexThriftException e)
  list<VirtualMachineUpdate> allVirtualMachines() throws (1: PelvemexThriftException e)
  void becomePrimary() throws (1: PelvemexThriftException e)
  void clearAllCrashPoints() throws (1: PelvemexThriftException e)
  void clearAllDelayPoints() throws (1: PelvemexThriftException e)
  void clearCrashPoint(1: string crashPointName) throws (1: PelvemexThriftException e)
  void clearDelayPoint(1: string delayPointName) throws (1: PelvemexThriftException e)
  void clearLastSyncedPoint(1: string lastSyncedPointColumnName) throws (1: PelvemexThriftException e)
  string currentConfiguration() throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string currentPinningStatus() throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string currentTuningVariableFile() throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string currentVCenterCache() throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  list<binary> currentVCenterCacheBlob(1: binary md5) throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string getAdminNetworkGateway() throws (1: PelvemexThriftException e)
  string getAdminNetworkHostname() throws (1: PelvemexThriftException e)
  string getAdminNetworkIp() throws (1: PelvemexThriftException e)
  string getAdminNetworkNetmask() throws (1: PelvemexThriftException e)
  string getAdminNetworkVlanId() throws (1: PelvemexThriftException e)
  string getDeletedVmRecords(1: i64 beginTime, 2: i64 endTime) throws (1: PelvemexThriftException e)
  string getGlobalVars() throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string getJobProgressRecords(1: i64 fromTime) throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  string getOldVdPerfStats(1: i64 startTime) throws (1: PelvemexThriftException e)
  string getOldVmPerfStats(1: i64 startTime) throws (1: PelvemexThriftException e)
  string getPerformanceDataPointsFromPeer(1: i32 datapointType, 2: i64 beginTime, 3: i64 endTime) throws (1: PelvemexThriftException e)
  string getPhaseTimerStats(1: i64 startSeq) throws (1: PelvemexThriftException e)
  string getPhaseTimersRecords(1: i64 startSeq) throws (1: PelvemexThriftException e)
  RealstoreSummary getRealstoreSummaryData() throws (1: PelvemexThriftException e)
  string getSnapshotsRecords(1: i64 beginTime, 2: i64 endTime) throws (1: PelvemexThriftException e)
  string getStorageObjectRecords(1: i64 fromTime) throws (1: PelvemexThriftException e, 2: NotPrimaryControllerException e2)
  list<string> getUnfinsihedWorkflows() throws (1: PelvemexThriftException e)
  string getVmPersistentRecords(1: i64 startSeq) throws (1: PelvemexThriftException e)
  bool isConsoleOobCompleted() throws (1: PelvemexThriftException e)
  bool isEulaAccepted() throws (1: PelvemexThriftException e)
  bool isPrimaryPerfDbResponding() throws (1: PelvemexThriftException e)
  bool isUiServerPrimary() throws (1: PelvemexThriftException e)
  string notifications(1: i32 minSequenceNumber, 2: i64 databaseGenerationNumber) throws (1: PelvemexThriftException e)
  string notifiyUpgrade(1: string eventMsgId) throws (1: PelvemexThriftException e)
  void notifySyncReplClusterIpChange() throws (1: PelvemexThriftException e)
  string phoneHomeReportInventory() throws (1: PelvemexThriftException e)
  void purgeCurrentSession(1: string sessionId) throws (1: PelvemexThriftException e)
  void pushConfigurationChange(1: string json) throws (1: PelvemexThriftException e)
  void pushCurrentSession(1: string json) throws (1: PelvemexThriftException e)
  void pushNotificationChange(1: string json) throws (1: PelvemexThriftException e)
  void pushPinningStatus(1: string json) throws (1: PelvemexThriftException e)
  void pushTuningVariables(1: string json) throws (1: PelvemexThriftException e)
  bool requestJsonDbPush() throws (1: PelvemexThriftException e)
  void requestReplicationEnable(1: bool incomingOutgoing) throws (1: PelvemexThriftException e)
  void restartTomcat() throws (1: PelvemexThriftException e)
  void setAdminNetworkConfig(1: string hostname, 2: string ip, 3: string netmask, 4: string gateway, 5: string vlanId) throws (1: PelvemexThriftException e)
  void setConsoleOobStates(1: bool isEulaAccepted, 2: bool isConsoleOobCompleted) throws (1: PelvemexThriftException e)
  void setCrashPoint(1: string crashPointName, 2: i32 crashPointCount) throws (1: PelvemexThriftException e)
  void setDelayPoint(1: string delayPointName, 2: i32 delayPointMs) throws (1: PelvemexThriftException e)
  void updateConfigSync() throws (1: PelvemexThriftException e)
  void updatePelvemexIdOnMakeLive(1: string pelvemexId, 2: list<i64> fileIds) throws (1: PelvemexThriftException e)
}

service UiPhoneHome {
  SecondaryReportParams generateControllerRawSupportBundle() throws (1: PelvemexThriftException e)
  SecondaryReportParams generateControllerRawTpsReport() throws (1: PelvemexThriftException e)
  string generateLocalSupportBundle() throws (1: PelvemexThriftException e)
  string generateLocalTpsReport() throws (1: PelvemexThriftException e)
  void sendSupportBundle() throws (1: PelvemexThriftException e)
  void sendTpsReport() throws (1: PelvemexThriftException e)
  void waitForReport(1: string location) throws (1: PelvemexThriftException e)
}

service VirtualMachineManagement {
  list<QosPrincipal> allQosPrincipals() throws (1: PelvemexThriftException e)
  list<VirtualMachineUpdate> allVirtualMachines()
  list<string> allVmsUpdated() throws (1: PelvemexThriftException e)
  void createEmptyVm(1: string pelvemexId)
  void createVmFromFile(1: string pelvemexId, 2: string filePath)
  void deleteVm(1: string pelvemexId) throws (1: PelvemexThriftException e)
  void updateVirtualMachines(1: list<VirtualMachineUpdate> updates) throws (1: PelvemexThriftException e)
  void updateVmQos(1: string instanceid, 2: i32 minNormalizedIops, 3: i32 maxNormalizedIops)
  list<VmInfo> vmInfo(1: list<string> vmPelvemexIds) throws (1: PelvemexThriftException e)
}

service WorkingSet {
  EvictionGroupHistogram getDefaultEvictionGroupHistogram() throws (1: PelvemexThriftException e)
  list<HistogramResult> getEvictionHistogramForVMs(1: list<string> vmPelvemexIds) throws (1: PelvemexThriftException e)
}
