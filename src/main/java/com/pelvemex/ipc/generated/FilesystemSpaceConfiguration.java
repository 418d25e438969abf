/*
 * Holds six space-related settings as a Thrift struct and moves them to and from any TProtocol.
 * Four are primitives (three booleans and an int) whose presence is tracked in a BitSet. The other
 * two are nested FilesystemSpaceThresholdInfo structs, which count as present only when non-null.
 * The setters and the generic setFieldValue keep each value and its presence flag in step, while
 * unsetX on a primitive clears only the flag. read fills fields by numeric id, write emits them in
 * id order, and Java serialization is routed through the same two methods using the compact
 * protocol.
 */
package com.pelvemex.ipc.generated;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class FilesystemSpaceConfiguration implements TBase<FilesystemSpaceConfiguration, FilesystemSpaceConfiguration._Fields>, java.io.Serializable, Cloneable {
  /**
   * Name passed to writeStructBegin at the start of write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FilesystemSpaceConfiguration");

  /**
   * Wire descriptors used only by write; each pairs a name, a TType and a field id. The ids 1 to 6
   * must match both the _Fields constants and the case labels in read, or a written value would be
   * read back into the wrong field or skipped.
   */
  private static final TField VAAI_THICK_SUPPORT_DISABLED_FIELD_DESC = new TField("vaaiThickSupportDisabled", TType.BOOL, (short)1);
  private static final TField SPACE_ACCOUNTING_MODE_FIELD_DESC = new TField("spaceAccountingMode", TType.I32, (short)2);
  private static final TField NFS_REPORT_LOGICAL_SYSTEM_SPACE_FIELD_DESC = new TField("nfsReportLogicalSystemSpace", TType.BOOL, (short)3);
  private static final TField SMB_REPORT_LOGICAL_SYSTEM_SPACE_FIELD_DESC = new TField("smbReportLogicalSystemSpace", TType.BOOL, (short)4);
  private static final TField USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS_FIELD_DESC = new TField("usedSpacePercentThresholdDisableSnapshots", TType.STRUCT, (short)5);
  private static final TField USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION_FIELD_DESC = new TField("usedSpacePercentThresholdDisableReplication", TType.STRUCT, (short)6);

  /**
   * These fields can be assigned directly, but doing so for the four primitives leaves their isset
   * bits untouched, so isSetX and compareTo would still treat the field as unset; the setters
   * update both.
   */
  public boolean vaaiThickSupportDisabled;
  public int spaceAccountingMode;
  public boolean nfsReportLogicalSystemSpace;
  public boolean smbReportLogicalSystemSpace;
  /**
   * The two nested structs have no isset bit: null means unset, and write, the copy constructor
   * and equals all test for null before using them.
   */
  public FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableSnapshots;
  public FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableReplication;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    VAAI_THICK_SUPPORT_DISABLED((short)1, "vaaiThickSupportDisabled"),
    SPACE_ACCOUNTING_MODE((short)2, "spaceAccountingMode"),
    NFS_REPORT_LOGICAL_SYSTEM_SPACE((short)3, "nfsReportLogicalSystemSpace"),
    SMB_REPORT_LOGICAL_SYSTEM_SPACE((short)4, "smbReportLogicalSystemSpace"),
    USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS((short)5, "usedSpacePercentThresholdDisableSnapshots"),
    USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION((short)6, "usedSpacePercentThresholdDisableReplication");

    /**
     * Name-to-constant index for findByName, filled once by the static block below; lookups are
     * exact and case-sensitive because it is a plain HashMap keyed by string.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf yields every constant, so all six names are registered when the enum class
      // initialises, before any caller can reach findByName.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a numeric wire id to its constant; for example 3 gives
      // NFS_REPORT_LOGICAL_SYSTEM_SPACE, while 0, 7 or any negative id falls to default and yields
      // null.
      switch(fieldId) {
        case 1: // VAAI_THICK_SUPPORT_DISABLED
          return VAAI_THICK_SUPPORT_DISABLED;
        case 2: // SPACE_ACCOUNTING_MODE
          return SPACE_ACCOUNTING_MODE;
        case 3: // NFS_REPORT_LOGICAL_SYSTEM_SPACE
          return NFS_REPORT_LOGICAL_SYSTEM_SPACE;
        case 4: // SMB_REPORT_LOGICAL_SYSTEM_SPACE
          return SMB_REPORT_LOGICAL_SYSTEM_SPACE;
        case 5: // USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS
          return USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS;
        case 6: // USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION
          return USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // An id of 7, for instance, produces IllegalArgumentException with the message "Field 7
      // doesn't exist!" instead of a null the caller must check.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Keys are the exact field names, so "spaceAccountingMode" finds SPACE_ACCOUNTING_MODE,
      // while "SpaceAccountingMode" or the constant name returns null.
      return byName.get(name);
    }

    /**
     * Fixed per constant at construction; these are the values TFieldIdEnum exposes to generic
     * Thrift code.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __VAAITHICKSUPPORTDISABLED_ISSET_ID = 0;
  /**
   * Each constant is a bit index in __isset_bit_vector, 0 to 3, one per primitive field; the
   * struct fields need none because null marks them unset.
   */
  private static final int __SPACEACCOUNTINGMODE_ISSET_ID = 1;
  private static final int __NFSREPORTLOGICALSYSTEMSPACE_ISSET_ID = 2;
  private static final int __SMBREPORTLOGICALSYSTEMSPACE_ISSET_ID = 3;
  /**
   * All bits start clear, so a freshly built object reports every primitive as unset even though
   * the values hold the Java defaults false and 0.
   */
  private BitSet __isset_bit_vector = new BitSet(4);

  /**
   * Per-field metadata keyed by _Fields, made read-only once the static block has filled it.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in enum declaration order, which is id order 1 to 6. Every field is
    // given DEFAULT requirement, so none is required, which matches the empty validate.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.VAAI_THICK_SUPPORT_DISABLED, new FieldMetaData("vaaiThickSupportDisabled", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.SPACE_ACCOUNTING_MODE, new FieldMetaData("spaceAccountingMode", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.NFS_REPORT_LOGICAL_SYSTEM_SPACE, new FieldMetaData("nfsReportLogicalSystemSpace", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.SMB_REPORT_LOGICAL_SYSTEM_SPACE, new FieldMetaData("smbReportLogicalSystemSpace", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS, new FieldMetaData("usedSpacePercentThresholdDisableSnapshots", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, FilesystemSpaceThresholdInfo.class)));
    tmpMap.put(_Fields.USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION, new FieldMetaData("usedSpacePercentThresholdDisableReplication", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, FilesystemSpaceThresholdInfo.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class in Thrift's metadata registry so generic code can look up
    // this struct's field types without an instance.
    FieldMetaData.addStructMetaDataMap(FilesystemSpaceConfiguration.class, metaDataMap);
  }

  /**
   * Leaves every isset bit clear and both struct references null.
   */
  public FilesystemSpaceConfiguration() {
  }

  /**
   * Marks all four primitives as set, whatever values are passed. So new
   * FilesystemSpaceConfiguration(false, 0, false, false, null, null) reports those four as set but
   * both struct fields as unset.
   */
  public FilesystemSpaceConfiguration(
      boolean vaaiThickSupportDisabled,
      int spaceAccountingMode,
      boolean nfsReportLogicalSystemSpace,
      boolean smbReportLogicalSystemSpace,
      FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableSnapshots,
      FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableReplication)
  {
    this();
    this.vaaiThickSupportDisabled = vaaiThickSupportDisabled;
    setVaaiThickSupportDisabledIsSet(true);
    this.spaceAccountingMode = spaceAccountingMode;
    setSpaceAccountingModeIsSet(true);
    this.nfsReportLogicalSystemSpace = nfsReportLogicalSystemSpace;
    setNfsReportLogicalSystemSpaceIsSet(true);
    this.smbReportLogicalSystemSpace = smbReportLogicalSystemSpace;
    setSmbReportLogicalSystemSpaceIsSet(true);
    // The structs are stored by reference, not copied, so later changes to the passed objects show
    // through this one; a null argument leaves that field unset.
    this.usedSpacePercentThresholdDisableSnapshots = usedSpacePercentThresholdDisableSnapshots;
    this.usedSpacePercentThresholdDisableReplication = usedSpacePercentThresholdDisableReplication;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FilesystemSpaceConfiguration(FilesystemSpaceConfiguration other) {
    // clear followed by or copies other's flags bit for bit. A primitive that other has unset
    // therefore stays unset here, even though its stored value is copied below as well.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.vaaiThickSupportDisabled = other.vaaiThickSupportDisabled;
    this.spaceAccountingMode = other.spaceAccountingMode;
    this.nfsReportLogicalSystemSpace = other.nfsReportLogicalSystemSpace;
    this.smbReportLogicalSystemSpace = other.smbReportLogicalSystemSpace;
    // Each nested struct present in other is rebuilt through FilesystemSpaceThresholdInfo's copy
    // constructor, so the two objects do not share it; an absent one stays null.
    if (other.isSetUsedSpacePercentThresholdDisableSnapshots()) {
      this.usedSpacePercentThresholdDisableSnapshots = new FilesystemSpaceThresholdInfo(other.usedSpacePercentThresholdDisableSnapshots);
    }
    if (other.isSetUsedSpacePercentThresholdDisableReplication()) {
      this.usedSpacePercentThresholdDisableReplication = new FilesystemSpaceThresholdInfo(other.usedSpacePercentThresholdDisableReplication);
    }
  }

  /**
   * Delegates to the copy constructor, giving TBase callers an independent instance.
   */
  public FilesystemSpaceConfiguration deepCopy() {
    return new FilesystemSpaceConfiguration(this);
  }

  /**
   * Returns the object to the no-argument constructor's state: all four flags cleared, primitives
   * back to false or 0, both structs null.
   */
  public void clear() {
    setVaaiThickSupportDisabledIsSet(false);
    this.vaaiThickSupportDisabled = false;
    setSpaceAccountingModeIsSet(false);
    this.spaceAccountingMode = 0;
    setNfsReportLogicalSystemSpaceIsSet(false);
    this.nfsReportLogicalSystemSpace = false;
    setSmbReportLogicalSystemSpaceIsSet(false);
    this.smbReportLogicalSystemSpace = false;
    this.usedSpacePercentThresholdDisableSnapshots = null;
    this.usedSpacePercentThresholdDisableReplication = null;
  }

  /**
   * Returns the stored value whether or not the flag is set; on a fresh object that is false.
   */
  public boolean isVaaiThickSupportDisabled() {
    return this.vaaiThickSupportDisabled;
  }

  /**
   * Setters return this, so calls chain, e.g. new
   * FilesystemSpaceConfiguration().setVaaiThickSupportDisabled(true).setSpaceAccountingMode(2).
   */
  public FilesystemSpaceConfiguration setVaaiThickSupportDisabled(boolean vaaiThickSupportDisabled) {
    this.vaaiThickSupportDisabled = vaaiThickSupportDisabled;
    setVaaiThickSupportDisabledIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; the boolean keeps its value, which the getter returns and write still
   * sends.
   */
  public void unsetVaaiThickSupportDisabled() {
    __isset_bit_vector.clear(__VAAITHICKSUPPORTDISABLED_ISSET_ID);
  }

  /** Returns true if field vaaiThickSupportDisabled is set (has been assigned a value) and false otherwise */
  public boolean isSetVaaiThickSupportDisabled() {
    return __isset_bit_vector.get(__VAAITHICKSUPPORTDISABLED_ISSET_ID);
  }

  /**
   * Low-level flag setter used by the constructor, the value setters, clear and read. Passing true
   * leaves the stored value alone, so it can mark the current default false as set.
   */
  public void setVaaiThickSupportDisabledIsSet(boolean value) {
    __isset_bit_vector.set(__VAAITHICKSUPPORTDISABLED_ISSET_ID, value);
  }

  public int getSpaceAccountingMode() {
    return this.spaceAccountingMode;
  }

  public FilesystemSpaceConfiguration setSpaceAccountingMode(int spaceAccountingMode) {
    this.spaceAccountingMode = spaceAccountingMode;
    setSpaceAccountingModeIsSet(true);
    return this;
  }

  /**
   * Example: after setSpaceAccountingMode(7) then unsetSpaceAccountingMode(),
   * isSetSpaceAccountingMode() is false, but getSpaceAccountingMode() still returns 7 and write
   * still sends 7.
   */
  public void unsetSpaceAccountingMode() {
    __isset_bit_vector.clear(__SPACEACCOUNTINGMODE_ISSET_ID);
  }

  /** Returns true if field spaceAccountingMode is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceAccountingMode() {
    return __isset_bit_vector.get(__SPACEACCOUNTINGMODE_ISSET_ID);
  }

  public void setSpaceAccountingModeIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEACCOUNTINGMODE_ISSET_ID, value);
  }

  public boolean isNfsReportLogicalSystemSpace() {
    return this.nfsReportLogicalSystemSpace;
  }

  public FilesystemSpaceConfiguration setNfsReportLogicalSystemSpace(boolean nfsReportLogicalSystemSpace) {
    this.nfsReportLogicalSystemSpace = nfsReportLogicalSystemSpace;
    setNfsReportLogicalSystemSpaceIsSet(true);
    return this;
  }

  /**
   * As with the other primitives, only the flag is cleared and the stored boolean stays in place.
   */
  public void unsetNfsReportLogicalSystemSpace() {
    __isset_bit_vector.clear(__NFSREPORTLOGICALSYSTEMSPACE_ISSET_ID);
  }

  /** Returns true if field nfsReportLogicalSystemSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetNfsReportLogicalSystemSpace() {
    return __isset_bit_vector.get(__NFSREPORTLOGICALSYSTEMSPACE_ISSET_ID);
  }

  public void setNfsReportLogicalSystemSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__NFSREPORTLOGICALSYSTEMSPACE_ISSET_ID, value);
  }

  public boolean isSmbReportLogicalSystemSpace() {
    return this.smbReportLogicalSystemSpace;
  }

  public FilesystemSpaceConfiguration setSmbReportLogicalSystemSpace(boolean smbReportLogicalSystemSpace) {
    this.smbReportLogicalSystemSpace = smbReportLogicalSystemSpace;
    setSmbReportLogicalSystemSpaceIsSet(true);
    return this;
  }

  public void unsetSmbReportLogicalSystemSpace() {
    __isset_bit_vector.clear(__SMBREPORTLOGICALSYSTEMSPACE_ISSET_ID);
  }

  /** Returns true if field smbReportLogicalSystemSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetSmbReportLogicalSystemSpace() {
    return __isset_bit_vector.get(__SMBREPORTLOGICALSYSTEMSPACE_ISSET_ID);
  }

  public void setSmbReportLogicalSystemSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__SMBREPORTLOGICALSYSTEMSPACE_ISSET_ID, value);
  }

  public FilesystemSpaceThresholdInfo getUsedSpacePercentThresholdDisableSnapshots() {
    return this.usedSpacePercentThresholdDisableSnapshots;
  }

  /**
   * Stores the reference as given; passing null has the same effect as
   * unsetUsedSpacePercentThresholdDisableSnapshots.
   */
  public FilesystemSpaceConfiguration setUsedSpacePercentThresholdDisableSnapshots(FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableSnapshots) {
    this.usedSpacePercentThresholdDisableSnapshots = usedSpacePercentThresholdDisableSnapshots;
    return this;
  }

  public void unsetUsedSpacePercentThresholdDisableSnapshots() {
    this.usedSpacePercentThresholdDisableSnapshots = null;
  }

  /** Returns true if field usedSpacePercentThresholdDisableSnapshots is set (has been assigned a value) and false otherwise */
  public boolean isSetUsedSpacePercentThresholdDisableSnapshots() {
    return this.usedSpacePercentThresholdDisableSnapshots != null;
  }

  /**
   * Only false has an effect, nulling the field. true cannot mark the field set, because presence
   * comes solely from a non-null reference.
   */
  public void setUsedSpacePercentThresholdDisableSnapshotsIsSet(boolean value) {
    if (!value) {
      this.usedSpacePercentThresholdDisableSnapshots = null;
    }
  }

  public FilesystemSpaceThresholdInfo getUsedSpacePercentThresholdDisableReplication() {
    return this.usedSpacePercentThresholdDisableReplication;
  }

  public FilesystemSpaceConfiguration setUsedSpacePercentThresholdDisableReplication(FilesystemSpaceThresholdInfo usedSpacePercentThresholdDisableReplication) {
    this.usedSpacePercentThresholdDisableReplication = usedSpacePercentThresholdDisableReplication;
    return this;
  }

  public void unsetUsedSpacePercentThresholdDisableReplication() {
    this.usedSpacePercentThresholdDisableReplication = null;
  }

  /** Returns true if field usedSpacePercentThresholdDisableReplication is set (has been assigned a value) and false otherwise */
  public boolean isSetUsedSpacePercentThresholdDisableReplication() {
    return this.usedSpacePercentThresholdDisableReplication != null;
  }

  /**
   * As with the snapshot threshold, true is a no-op and false drops the reference to null.
   */
  public void setUsedSpacePercentThresholdDisableReplicationIsSet(boolean value) {
    if (!value) {
      this.usedSpacePercentThresholdDisableReplication = null;
    }
  }

  /**
   * Generic setter used by reflective Thrift code. A null value unsets the field; otherwise the
   * value is cast to the field's type, so passing a String for SPACE_ACCOUNTING_MODE throws
   * ClassCastException. A null field makes the switch throw NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case VAAI_THICK_SUPPORT_DISABLED:
      if (value == null) {
        unsetVaaiThickSupportDisabled();
      } else {
        setVaaiThickSupportDisabled((Boolean)value);
      }
      break;

    case SPACE_ACCOUNTING_MODE:
      if (value == null) {
        unsetSpaceAccountingMode();
      } else {
        // The Integer is unboxed into setSpaceAccountingMode; it cannot be null here because that
        // case was handled just above.
        setSpaceAccountingMode((Integer)value);
      }
      break;

    case NFS_REPORT_LOGICAL_SYSTEM_SPACE:
      if (value == null) {
        unsetNfsReportLogicalSystemSpace();
      } else {
        setNfsReportLogicalSystemSpace((Boolean)value);
      }
      break;

    case SMB_REPORT_LOGICAL_SYSTEM_SPACE:
      if (value == null) {
        unsetSmbReportLogicalSystemSpace();
      } else {
        setSmbReportLogicalSystemSpace((Boolean)value);
      }
      break;

    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS:
      if (value == null) {
        unsetUsedSpacePercentThresholdDisableSnapshots();
      } else {
        setUsedSpacePercentThresholdDisableSnapshots((FilesystemSpaceThresholdInfo)value);
      }
      break;

    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION:
      if (value == null) {
        unsetUsedSpacePercentThresholdDisableReplication();
      } else {
        setUsedSpacePercentThresholdDisableReplication((FilesystemSpaceThresholdInfo)value);
      }
      break;

    }
  }

  /**
   * Returns boxed values for the primitives regardless of their flags, so an unset
   * SPACE_ACCOUNTING_MODE still comes back as its stored int, which is 0 on a fresh object. Struct
   * fields return the reference or null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case VAAI_THICK_SUPPORT_DISABLED:
      return Boolean.valueOf(isVaaiThickSupportDisabled());

    case SPACE_ACCOUNTING_MODE:
      return Integer.valueOf(getSpaceAccountingMode());

    case NFS_REPORT_LOGICAL_SYSTEM_SPACE:
      return Boolean.valueOf(isNfsReportLogicalSystemSpace());

    case SMB_REPORT_LOGICAL_SYSTEM_SPACE:
      return Boolean.valueOf(isSmbReportLogicalSystemSpace());

    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS:
      return getUsedSpacePercentThresholdDisableSnapshots();

    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION:
      return getUsedSpacePercentThresholdDisableReplication();

    }
    // Reached only if no case matches; each of the six constants returns above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null explicitly with IllegalArgumentException, whereas the switches in getFieldValue
    // and setFieldValue would throw NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case VAAI_THICK_SUPPORT_DISABLED:
      return isSetVaaiThickSupportDisabled();
    case SPACE_ACCOUNTING_MODE:
      return isSetSpaceAccountingMode();
    case NFS_REPORT_LOGICAL_SYSTEM_SPACE:
      return isSetNfsReportLogicalSystemSpace();
    case SMB_REPORT_LOGICAL_SYSTEM_SPACE:
      return isSetSmbReportLogicalSystemSpace();
    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS:
      return isSetUsedSpacePercentThresholdDisableSnapshots();
    case USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION:
      return isSetUsedSpacePercentThresholdDisableReplication();
    }
    throw new IllegalStateException();
  }

  /**
   * Only FilesystemSpaceConfiguration instances can be equal; any other object, and null, gives
   * false.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FilesystemSpaceConfiguration)
      return this.equals((FilesystemSpaceConfiguration)that);
    return false;
  }

  public boolean equals(FilesystemSpaceConfiguration that) {
    if (that == null)
      return false;

    // The presence flags for the four primitives are fixed at true, so equality compares their
    // stored values alone and never consults the isset bits.
    boolean this_present_vaaiThickSupportDisabled = true;
    boolean that_present_vaaiThickSupportDisabled = true;
    if (this_present_vaaiThickSupportDisabled || that_present_vaaiThickSupportDisabled) {
      if (!(this_present_vaaiThickSupportDisabled && that_present_vaaiThickSupportDisabled))
        return false;
      if (this.vaaiThickSupportDisabled != that.vaaiThickSupportDisabled)
        return false;
    }

    boolean this_present_spaceAccountingMode = true;
    boolean that_present_spaceAccountingMode = true;
    if (this_present_spaceAccountingMode || that_present_spaceAccountingMode) {
      if (!(this_present_spaceAccountingMode && that_present_spaceAccountingMode))
        return false;
      if (this.spaceAccountingMode != that.spaceAccountingMode)
        return false;
    }

    boolean this_present_nfsReportLogicalSystemSpace = true;
    boolean that_present_nfsReportLogicalSystemSpace = true;
    if (this_present_nfsReportLogicalSystemSpace || that_present_nfsReportLogicalSystemSpace) {
      if (!(this_present_nfsReportLogicalSystemSpace && that_present_nfsReportLogicalSystemSpace))
        return false;
      if (this.nfsReportLogicalSystemSpace != that.nfsReportLogicalSystemSpace)
        return false;
    }

    boolean this_present_smbReportLogicalSystemSpace = true;
    boolean that_present_smbReportLogicalSystemSpace = true;
    if (this_present_smbReportLogicalSystemSpace || that_present_smbReportLogicalSystemSpace) {
      if (!(this_present_smbReportLogicalSystemSpace && that_present_smbReportLogicalSystemSpace))
        return false;
      if (this.smbReportLogicalSystemSpace != that.smbReportLogicalSystemSpace)
        return false;
    }

    // A struct field counts as present only when non-null. Both null is equal, exactly one null is
    // unequal, and two non-null values are compared with FilesystemSpaceThresholdInfo.equals.
    boolean this_present_usedSpacePercentThresholdDisableSnapshots = true && this.isSetUsedSpacePercentThresholdDisableSnapshots();
    boolean that_present_usedSpacePercentThresholdDisableSnapshots = true && that.isSetUsedSpacePercentThresholdDisableSnapshots();
    if (this_present_usedSpacePercentThresholdDisableSnapshots || that_present_usedSpacePercentThresholdDisableSnapshots) {
      if (!(this_present_usedSpacePercentThresholdDisableSnapshots && that_present_usedSpacePercentThresholdDisableSnapshots))
        return false;
      if (!this.usedSpacePercentThresholdDisableSnapshots.equals(that.usedSpacePercentThresholdDisableSnapshots))
        return false;
    }

    boolean this_present_usedSpacePercentThresholdDisableReplication = true && this.isSetUsedSpacePercentThresholdDisableReplication();
    boolean that_present_usedSpacePercentThresholdDisableReplication = true && that.isSetUsedSpacePercentThresholdDisableReplication();
    if (this_present_usedSpacePercentThresholdDisableReplication || that_present_usedSpacePercentThresholdDisableReplication) {
      if (!(this_present_usedSpacePercentThresholdDisableReplication && that_present_usedSpacePercentThresholdDisableReplication))
        return false;
      if (!this.usedSpacePercentThresholdDisableReplication.equals(that.usedSpacePercentThresholdDisableReplication))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Compares field by field in id order and stops at the first difference. For each field, unset
   * sorts before set because Boolean false is less than true. Values are compared only when both
   * sides have the field set.
   */
  public int compareTo(FilesystemSpaceConfiguration other) {
    // Objects of different runtime classes are ordered by class name alone.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    FilesystemSpaceConfiguration typedOther = (FilesystemSpaceConfiguration)other;

    // Example: if this has vaaiThickSupportDisabled unset and other has it set,
    // false.compareTo(true) is negative, so this sorts first whatever the later fields hold.
    lastComparison = Boolean.valueOf(isSetVaaiThickSupportDisabled()).compareTo(typedOther.isSetVaaiThickSupportDisabled());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVaaiThickSupportDisabled()) {
      // For booleans, TBaseHelper orders false before true.
      lastComparison = TBaseHelper.compareTo(this.vaaiThickSupportDisabled, typedOther.vaaiThickSupportDisabled);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceAccountingMode()).compareTo(typedOther.isSetSpaceAccountingMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceAccountingMode()) {
      // The ints are compared numerically, so a mode of 1 sorts before a mode of 2.
      lastComparison = TBaseHelper.compareTo(this.spaceAccountingMode, typedOther.spaceAccountingMode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNfsReportLogicalSystemSpace()).compareTo(typedOther.isSetNfsReportLogicalSystemSpace());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNfsReportLogicalSystemSpace()) {
      lastComparison = TBaseHelper.compareTo(this.nfsReportLogicalSystemSpace, typedOther.nfsReportLogicalSystemSpace);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSmbReportLogicalSystemSpace()).compareTo(typedOther.isSetSmbReportLogicalSystemSpace());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSmbReportLogicalSystemSpace()) {
      lastComparison = TBaseHelper.compareTo(this.smbReportLogicalSystemSpace, typedOther.smbReportLogicalSystemSpace);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUsedSpacePercentThresholdDisableSnapshots()).compareTo(typedOther.isSetUsedSpacePercentThresholdDisableSnapshots());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUsedSpacePercentThresholdDisableSnapshots()) {
      // For objects, TBaseHelper defers to FilesystemSpaceThresholdInfo's own compareTo.
      lastComparison = TBaseHelper.compareTo(this.usedSpacePercentThresholdDisableSnapshots, typedOther.usedSpacePercentThresholdDisableSnapshots);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUsedSpacePercentThresholdDisableReplication()).compareTo(typedOther.isSetUsedSpacePercentThresholdDisableReplication());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUsedSpacePercentThresholdDisableReplication()) {
      lastComparison = TBaseHelper.compareTo(this.usedSpacePercentThresholdDisableReplication, typedOther.usedSpacePercentThresholdDisableReplication);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Same result as _Fields.findByThriftId: null for any id outside 1 to 6.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields in whatever order they arrive until a STOP marker. Only fields found in the
   * stream are assigned, so on an object that already holds data, any field absent from the input
   * keeps its earlier value and flag.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // An id that is known but arrives with an unexpected wire type is skipped like an unknown
      // id, so that field is left unchanged instead of causing a failure.
      switch (field.id) {
        case 1: // VAAI_THICK_SUPPORT_DISABLED
          if (field.type == TType.BOOL) {
            this.vaaiThickSupportDisabled = iprot.readBool();
            // Setting the flag lets a value read as false be told apart from one that was never
            // received.
            setVaaiThickSupportDisabledIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SPACE_ACCOUNTING_MODE
          if (field.type == TType.I32) {
            this.spaceAccountingMode = iprot.readI32();
            setSpaceAccountingModeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // NFS_REPORT_LOGICAL_SYSTEM_SPACE
          if (field.type == TType.BOOL) {
            this.nfsReportLogicalSystemSpace = iprot.readBool();
            setNfsReportLogicalSystemSpaceIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SMB_REPORT_LOGICAL_SYSTEM_SPACE
          if (field.type == TType.BOOL) {
            this.smbReportLogicalSystemSpace = iprot.readBool();
            setSmbReportLogicalSystemSpaceIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS
          if (field.type == TType.STRUCT) {
            // A fresh instance is created before reading, so any previous nested struct is
            // replaced, not merged into.
            this.usedSpacePercentThresholdDisableSnapshots = new FilesystemSpaceThresholdInfo();
            this.usedSpacePercentThresholdDisableSnapshots.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION
          if (field.type == TType.STRUCT) {
            this.usedSpacePercentThresholdDisableReplication = new FilesystemSpaceThresholdInfo();
            this.usedSpacePercentThresholdDisableReplication.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are consumed by TProtocolUtil.skip, which keeps the stream aligned for the
          // next field header.
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // readFieldEnd runs after every field, skipped ones included, so each readFieldBegin is
      // matched.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so this step never throws.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // validate is empty, so nothing is checked before writing; fields follow in id order 1 to 6.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // The four primitives are written whatever their isset flags, so an unset field travels as its
    // stored value, and read on the other side will mark it set.
    oprot.writeFieldBegin(VAAI_THICK_SUPPORT_DISABLED_FIELD_DESC);
    oprot.writeBool(this.vaaiThickSupportDisabled);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_ACCOUNTING_MODE_FIELD_DESC);
    oprot.writeI32(this.spaceAccountingMode);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NFS_REPORT_LOGICAL_SYSTEM_SPACE_FIELD_DESC);
    oprot.writeBool(this.nfsReportLogicalSystemSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SMB_REPORT_LOGICAL_SYSTEM_SPACE_FIELD_DESC);
    oprot.writeBool(this.smbReportLogicalSystemSpace);
    oprot.writeFieldEnd();
    // A null struct is omitted entirely, so a reader into a fresh object leaves it null and unset.
    if (this.usedSpacePercentThresholdDisableSnapshots != null) {
      oprot.writeFieldBegin(USED_SPACE_PERCENT_THRESHOLD_DISABLE_SNAPSHOTS_FIELD_DESC);
      this.usedSpacePercentThresholdDisableSnapshots.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.usedSpacePercentThresholdDisableReplication != null) {
      oprot.writeFieldBegin(USED_SPACE_PERCENT_THRESHOLD_DISABLE_REPLICATION_FIELD_DESC);
      this.usedSpacePercentThresholdDisableReplication.write(oprot);
      oprot.writeFieldEnd();
    }
    // The stop marker ends the field list; read's loop ends only when it sees this marker.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * For a new object this builds "FilesystemSpaceConfiguration(vaaiThickSupportDisabled:false,
   * spaceAccountingMode:0, nfsReportLogicalSystemSpace:false, smbReportLogicalSystemSpace:false,
   * usedSpacePercentThresholdDisableSnapshots:null,
   * usedSpacePercentThresholdDisableReplication:null)". Primitives print regardless of their
   * flags.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("FilesystemSpaceConfiguration(");
    boolean first = true;

    sb.append("vaaiThickSupportDisabled:");
    sb.append(this.vaaiThickSupportDisabled);
    // first goes false after the first field and is never reset, so every later field gets a
    // leading ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceAccountingMode:");
    sb.append(this.spaceAccountingMode);
    first = false;
    if (!first) sb.append(", ");
    sb.append("nfsReportLogicalSystemSpace:");
    sb.append(this.nfsReportLogicalSystemSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("smbReportLogicalSystemSpace:");
    sb.append(this.smbReportLogicalSystemSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("usedSpacePercentThresholdDisableSnapshots:");
    if (this.usedSpacePercentThresholdDisableSnapshots == null) {
      sb.append("null");
    } else {
      sb.append(this.usedSpacePercentThresholdDisableSnapshots);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("usedSpacePercentThresholdDisableReplication:");
    if (this.usedSpacePercentThresholdDisableReplication == null) {
      sb.append("null");
    } else {
      sb.append(this.usedSpacePercentThresholdDisableReplication);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Nothing to enforce, since no field is required; read calls it last and write calls it first.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook: instead of default field serialization, the object is written as
   * Thrift compact-protocol bytes onto the stream, and any TException is rethrown wrapped in an
   * IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Deserialization does not run this class's field initializers or constructors, and no
      // default read is performed, so the BitSet would be null without this line. BitSet grows on
      // demand, so the small initial size still holds all four bits.
      __isset_bit_vector = new BitSet(1);
      // Reads the compact-protocol bytes that writeObject produced; both methods must use the same
      // protocol for the bytes to line up.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
