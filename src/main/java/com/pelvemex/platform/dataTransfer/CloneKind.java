/*
 * Lists the clone kinds, each tied to a fixed number from 1 to 8, and maps a number back to its
 * constant.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Kinds of clone, each with its numeric value.
 **/
@XStreamAlias("CloneKind")
public enum CloneKind
{
  /**
   * The stored numbers start at 1 and are set apart from the ordinals, which start at 0, so code
   * keeping the number must use getValue rather than ordinal().
   */
  CLONE_KIND_NONE(1), CLONE_KIND_USER(2), CLONE_KIND_VAAI(3), CLONE_KIND_REPL_DEST(4), CLONE_KIND_ODX(5), CLONE_KIND_SYNCHRONIZE(
      6), CLONE_KIND_GENERIC_SYSTEM_INTERNAL(7), CLONE_KIND_HYPERV_SHARE(8);

  private final int value;

  private CloneKind(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  /** Convert to CloneKind object based on value, null if value not valid. */
  public static CloneKind findByValue(int value)
  {
    // Any number outside 1 to 8, such as 0 or 9, falls through to null; a new constant also needs
    // its own case here to be found.
    switch (value)
    {
      case 1:
      {
        return CLONE_KIND_NONE;
      }
      case 2:
      {
        return CLONE_KIND_USER;
      }
      case 3:
      {
        return CLONE_KIND_VAAI;
      }
      case 4:
      {
        return CLONE_KIND_REPL_DEST;
      }
      case 5:
      {
        return CLONE_KIND_ODX;
      }
      case 6:
      {
        return CLONE_KIND_SYNCHRONIZE;
      }
      case 7:
      {
        return CLONE_KIND_GENERIC_SYSTEM_INTERNAL;
      }
      case 8:
      {
        return CLONE_KIND_HYPERV_SHARE;
      }
    }

    return null;
  }
};
