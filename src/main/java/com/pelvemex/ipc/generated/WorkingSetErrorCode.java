/*
 * Lists the working-set error codes with their wire values 1 and 2; findByValue maps a received
 * integer back to a constant and returns null for any other value.
 */
package com.pelvemex.ipc.generated;

import org.apache.thrift.TEnum;

public enum WorkingSetErrorCode
  implements TEnum
{
  NO_ERROR(1), 
  VM_NOT_FOUND(2);

  private final int value;

  private WorkingSetErrorCode(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  public static WorkingSetErrorCode findByValue(int value)
  {
    switch (value) {
    case 1:
      return NO_ERROR;
    case 2:
      return VM_NOT_FOUND;
    }
    return null;
  }
}
