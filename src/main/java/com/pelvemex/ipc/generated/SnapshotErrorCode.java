/*
 * Defines the fixed set of error codes a snapshot service can report across a Thrift interface,
 * each tied to an integer that is sent in place of the name. Senders call getValue to turn a
 * constant into its integer, and receivers call findByValue to turn a decoded integer back into a
 * constant. The two directions share no state beyond the constants themselves, so the constructor
 * arguments and the switch cases must be kept in step with each other.
 */
package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * Implementing TEnum lets Thrift's serialization code read the integer through getValue rather
 * than through the constant's ordinal.
 */
public enum SnapshotErrorCode implements TEnum {
  /**
   * Values run from 1 to 46 with no gaps, in declaration order, so each constant's value is its
   * ordinal plus one; for example NO_ERROR has ordinal 0 and value 1. Code that stores or
   * transmits a code must use getValue, not ordinal, or every code would be off by one.
   */
  NO_ERROR(1),
  FILE_NOT_FOUND(2),
  SNAPSHOT_NOT_FOUND(3),
  DELETION_IN_PROGRESS(4),
  COPYOUT_IN_PROGRESS(5),
  WRITEBACK_IN_PROGRESS(6),
  MAX_SNAPSHOTS(7),
  MAX_SNAPSHOTS_PER_FILE(8),
  OUT_OF_SPACE(9),
  CANNOT_DELETE_SHARED_SNAPSHOT(10),
  CLONE_SNAPSHOT_RETRY_NEEDED(11),
  CLONE_SNAPSHOT_INPUT_DIR_DUPLICATE(12),
  CLONE_SNAPSHOT_INPUT_DIR_EXISTS(13),
  CLONE_SNAPSHOT_INPUT_DIR_INVALID(14),
  CREATE_SNAPSHOT_TIMEOUT(15),
  CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING(16),
  CANNOT_CLONE_DELETED_SNAPSHOT(17),
  CREATE_SNAPSHOT_DISABLED(18),
  CANNOT_DELETE_SNAPSHOT_NEEDED_FOR_REPLICATION(19),
  CREATE_SNAPSHOT_VMID_IN_USE(20),
  MAX_FILELEVEL_SNAPSHOTS(21),
  SNAPSHOT_TOO_MANY_FILES(22),
  CREATE_SNAPSHOT_DUPLICATE_RELATIVE_PATHS_IN_CLONE(23),
  TOO_MANY_SNAPSHOTS_WITH_SAME_VMID(24),
  INVALID_ARGUMENT(25),
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_LIVE_FILE(26),
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_NEIGHBORING_SNAPSHOTS(27),
  CANNOT_DELETE_SHARED_SNAPSHOT_WITH_SNAPSHOTS_PENDING_DELETION(28),
  CANNOT_DELETE_SHARED_SNAPSHOT_CLONE_UNAVAILABLE(29),
  CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_DELETED(30),
  CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_THICK(31),
  CANNOT_CREATE_SNAPSHOT_ON_SYNCREPL_DATASTORE(32),
  CANNOT_DELETE_RESYNC_SNAPSHOT(33),
  CANNOT_CREATE_CLONE_OF_RESYNC_SNAPSHOT(34),
  CANNOT_CLONE_INTO_SYNCREPL_DATASTORE(35),
  ACCESS_DENIED(36),
  SNAPSHOT_ACROSS_DATASTORE(37),
  CANNOT_CLONE_DIFFERENT_SYNCREPL_DATASTORES(38),
  SYNC_REPL_FILE_SPACE_RESERVED(39),
  SYNC_REPL_UNSUPPORTED_CLONE_FORMAT(40),
  CREATE_SNAPSHOT_UNSUPPORTED_FILE_TYPE(41),
  CANNOT_CLONE_ACROSS_DIFFERENT_QUOTAS(42),
  QUOTA_OUT_OF_SPACE(43),
  CANNOT_CREATE_SNAPSHOT_ACROSS_DIFFERENT_SUBMOUNTS(44),
  UNKNOWN_ERROR(45),
  CANNOT_CREATE_CLONE_BASE_SNAPSHOT_RESYNCING(46);

  /**
   * Fixed at construction and never reassigned; it is the only number the peer sees for this
   * constant.
   */
  private final int value;

  private SnapshotErrorCode(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static SnapshotErrorCode findByValue(int value) {
    // Maps each integer back to its constant with one case per value. The cases must mirror the
    // constructor arguments above, since a constant added without a matching case would be written
    // correctly but read back as null. For example, 9 returns OUT_OF_SPACE.
    switch (value) {
      case 1:
        return NO_ERROR;
      case 2:
        return FILE_NOT_FOUND;
      case 3:
        return SNAPSHOT_NOT_FOUND;
      case 4:
        return DELETION_IN_PROGRESS;
      case 5:
        return COPYOUT_IN_PROGRESS;
      case 6:
        return WRITEBACK_IN_PROGRESS;
      case 7:
        return MAX_SNAPSHOTS;
      case 8:
        return MAX_SNAPSHOTS_PER_FILE;
      case 9:
        return OUT_OF_SPACE;
      case 10:
        return CANNOT_DELETE_SHARED_SNAPSHOT;
      case 11:
        return CLONE_SNAPSHOT_RETRY_NEEDED;
      case 12:
        return CLONE_SNAPSHOT_INPUT_DIR_DUPLICATE;
      case 13:
        return CLONE_SNAPSHOT_INPUT_DIR_EXISTS;
      case 14:
        return CLONE_SNAPSHOT_INPUT_DIR_INVALID;
      case 15:
        return CREATE_SNAPSHOT_TIMEOUT;
      case 16:
        return CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING;
      case 17:
        return CANNOT_CLONE_DELETED_SNAPSHOT;
      case 18:
        return CREATE_SNAPSHOT_DISABLED;
      case 19:
        return CANNOT_DELETE_SNAPSHOT_NEEDED_FOR_REPLICATION;
      case 20:
        return CREATE_SNAPSHOT_VMID_IN_USE;
      case 21:
        return MAX_FILELEVEL_SNAPSHOTS;
      case 22:
        return SNAPSHOT_TOO_MANY_FILES;
      case 23:
        return CREATE_SNAPSHOT_DUPLICATE_RELATIVE_PATHS_IN_CLONE;
      case 24:
        return TOO_MANY_SNAPSHOTS_WITH_SAME_VMID;
      case 25:
        return INVALID_ARGUMENT;
      case 26:
        return CANNOT_DELETE_SHARED_SNAPSHOT_WITH_LIVE_FILE;
      case 27:
        return CANNOT_DELETE_SHARED_SNAPSHOT_WITH_NEIGHBORING_SNAPSHOTS;
      case 28:
        return CANNOT_DELETE_SHARED_SNAPSHOT_WITH_SNAPSHOTS_PENDING_DELETION;
      case 29:
        return CANNOT_DELETE_SHARED_SNAPSHOT_CLONE_UNAVAILABLE;
      case 30:
        return CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_DELETED;
      case 31:
        return CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_THICK;
      case 32:
        return CANNOT_CREATE_SNAPSHOT_ON_SYNCREPL_DATASTORE;
      case 33:
        return CANNOT_DELETE_RESYNC_SNAPSHOT;
      case 34:
        return CANNOT_CREATE_CLONE_OF_RESYNC_SNAPSHOT;
      case 35:
        return CANNOT_CLONE_INTO_SYNCREPL_DATASTORE;
      case 36:
        return ACCESS_DENIED;
      case 37:
        return SNAPSHOT_ACROSS_DATASTORE;
      case 38:
        return CANNOT_CLONE_DIFFERENT_SYNCREPL_DATASTORES;
      case 39:
        return SYNC_REPL_FILE_SPACE_RESERVED;
      case 40:
        return SYNC_REPL_UNSUPPORTED_CLONE_FORMAT;
      case 41:
        return CREATE_SNAPSHOT_UNSUPPORTED_FILE_TYPE;
      case 42:
        return CANNOT_CLONE_ACROSS_DIFFERENT_QUOTAS;
      case 43:
        return QUOTA_OUT_OF_SPACE;
      case 44:
        return CANNOT_CREATE_SNAPSHOT_ACROSS_DIFFERENT_SUBMOUNTS;
      case 45:
        return UNKNOWN_ERROR;
      case 46:
        return CANNOT_CREATE_CLONE_BASE_SNAPSHOT_RESYNCING;
      // Any integer outside 1 to 46, such as 0, a negative number or 47, yields null rather than
      // an exception, so callers must check for null before using the result.
      default:
        return null;
    }
  }
}
