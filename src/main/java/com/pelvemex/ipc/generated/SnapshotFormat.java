package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

/**
 * The numbers are wire values starting at 0. Renumbering a constant changes its meaning to peers.
 */
public enum SnapshotFormat implements TEnum {
  VMWARE_SNAPSHOT(0),
  RHEV_SNAPSHOT(1),
  HYPERV_SNAPSHOT(2),
  CINDER_SNAPSHOT(3),
  GENERIC_SNAPSHOT(4);

  private final int value;

  private SnapshotFormat(int value) {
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
  public static SnapshotFormat findByValue(int value) { 
    // Any value outside 0 to 4 gives null.
    switch (value) {
      case 0:
        return VMWARE_SNAPSHOT;
      case 1:
        return RHEV_SNAPSHOT;
      case 2:
        return HYPERV_SNAPSHOT;
      case 3:
        return CINDER_SNAPSHOT;
      case 4:
        return GENERIC_SNAPSHOT;
      default:
        return null;
    }
  }
}
