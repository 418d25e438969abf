package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public enum AuthEntityTypes
                       implements TEnum {
// These integers are the values sent on the wire. Renumbering them changes how existing peers
// interpret them.
USER(0),
GROUP(1),
COMPUTER(2);

  private final int value;

  private AuthEntityTypes(int value) {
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
  public static AuthEntityTypes findByValue(int value) {
    // An unrecognized integer returns null rather than throwing, so callers must check for it.
    switch (value) {
      case 0:
        return USER;
      case 1:
        return GROUP;
      case 2:
        return COMPUTER;
      default:
        return null;
    }
  }
}
