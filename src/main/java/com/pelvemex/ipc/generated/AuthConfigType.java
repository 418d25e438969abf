package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public enum AuthConfigType
                       implements TEnum {
// These wire values are numbered independently of AuthConfig's field ids: LDAP is 2 here but field
// 1 there, and DISABLED is 0 here but field 4 there.
DISABLED(0),
ADS(1),
LDAP(2),
TEST(3);

  private final int value;

  private AuthConfigType(int value) {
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
  public static AuthConfigType findByValue(int value) {
    // An unknown integer yields null, so callers must handle values this enum does not define.
    switch (value) {
      case 0:
        return DISABLED;
      case 1:
        return ADS;
      case 2:
        return LDAP;
      case 3:
        return TEST;
      default:
        return null;
    }
  }
}
