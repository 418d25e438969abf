package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * The numbers are wire values, so renumbering a constant changes its meaning to peers. Values
 * start at 1, so 0 has no constant.
 */
public enum SnapshotFilterKind implements TEnum {
  RETURN_ALL_SNAPSHOTS(1),
  RETURN_SNAPSHOTS_FOR_VM_ID(2),
  RETURN_ALL_ORPHANED_SNAPSHOTS(3),
  RETURN_SNAPSHOTS_FOR_SYNC_REPL_ID(4),
  RETURN_SNAPSHOTS_FOR_PATH(5);

  private final int value;

  private SnapshotFilterKind(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static SnapshotFilterKind findByValue(int value) { 
    // Any value outside 1 to 5, including 0, gives null, and callers must handle it.
    switch (value) {
      case 1:
        return RETURN_ALL_SNAPSHOTS;
      case 2:
        return RETURN_SNAPSHOTS_FOR_VM_ID;
      case 3:
        return RETURN_ALL_ORPHANED_SNAPSHOTS;
      case 4:
        return RETURN_SNAPSHOTS_FOR_SYNC_REPL_ID;
      case 5:
        return RETURN_SNAPSHOTS_FOR_PATH;
      default:
        return null;
    }
  }
}
