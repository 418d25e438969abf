/*
 * Holds a request of seven numbered fields (a nested filter struct, three strings, two 64-bit
 * numbers and a nested SnapshotGlobalId struct) and moves it across a Thrift protocol. read walks
 * field headers until STOP, choosing a branch by field id and skipping unknown ids or mismatched
 * wire types, while write emits every non-null reference plus both long fields unconditionally. A
 * reference field counts as set when it is non-null; the two longs record presence in a shared
 * BitSet that the setters, copy constructor, clear, read and compareTo all consult. Java
 * serialization runs through the same write and read methods with the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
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

public class CloudReplVMSnapshotRestoreRequest implements TBase<CloudReplVMSnapshotRestoreRequest, CloudReplVMSnapshotRestoreRequest._Fields>, Serializable, Cloneable {
  /**
   * Struct name handed to writeStructBegin; the field descriptors below follow it on the wire.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplVMSnapshotRestoreRequest");

  /**
   * Each descriptor pairs a wire type with the numeric id written before the value; these ids must
   * match the cases in read and in _Fields.findByThriftId, or a written field would be skipped
   * when read back.
   */
  private static final TField FILTER_FIELD_DESC = new TField("filter", TType.STRUCT, (short)1);
  private static final TField VM_ID_FIELD_DESC = new TField("VmId", TType.STRING, (short)2);
  private static final TField VM_NAME_FIELD_DESC = new TField("VmName", TType.STRING, (short)3);
  private static final TField VCENTER_INSTANCE_UUID_FIELD_DESC = new TField("VCenterInstanceUUID", TType.STRING, (short)4);
  private static final TField SMFLAGS_FIELD_DESC = new TField("SMFlags", TType.I64, (short)5);
  private static final TField SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("SnapshotGlobalId", TType.STRUCT, (short)6);
  private static final TField RETENTION_MINUTES_FIELD_DESC = new TField("retentionMinutes", TType.I64, (short)7);

  /**
   * The fields are public, so direct assignment bypasses the setters; for SMFlags and
   * retentionMinutes that leaves the isset bit unchanged.
   */
  public CloudReplSnapshotFilter filter;
  public String VmId;
  public String VmName;
  public String VCenterInstanceUUID;
  public long SMFlags;
  public SnapshotGlobalId SnapshotGlobalId;
  public long retentionMinutes;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant ties a thrift id to the wire name used as the key in byName and in the
     * FieldMetaData entries.
     */
    FILTER((short)1, "filter"),
    VM_ID((short)2, "VmId"),
    VM_NAME((short)3, "VmName"),
    VCENTER_INSTANCE_UUID((short)4, "VCenterInstanceUUID"),
    SMFLAGS((short)5, "SMFlags"),
    SNAPSHOT_GLOBAL_ID((short)6, "SnapshotGlobalId"),
    RETENTION_MINUTES((short)7, "retentionMinutes");

    /**
     * Filled once by the static block below from every constant; lookups are exact and
     * case-sensitive, so "VmId" finds VM_ID while "vmId" returns null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 to 7 resolve; any other id, including 0 or a negative one, yields null, which
      // fieldForId passes straight to its caller.
      switch(fieldId) {
        case 1: // FILTER
          return FILTER;
        case 2: // VM_ID
          return VM_ID;
        case 3: // VM_NAME
          return VM_NAME;
        case 4: // VCENTER_INSTANCE_UUID
          return VCENTER_INSTANCE_UUID;
        case 5: // SMFLAGS
          return SMFLAGS;
        case 6: // SNAPSHOT_GLOBAL_ID
          return SNAPSHOT_GLOBAL_ID;
        case 7: // RETENTION_MINUTES
          return RETENTION_MINUTES;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null from findByThriftId into an exception; for example, id 8 throws
      // IllegalArgumentException with the message "Field 8 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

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
  private static final int __SMFLAGS_ISSET_ID = 0;
  /**
   * Bit indices into __isset_bit_vector; only the two primitive longs need them, because a long
   * cannot hold null to mark absence.
   */
  private static final int __RETENTIONMINUTES_ISSET_ID = 1;
  /**
   * Shared presence bits for SMFlags (bit 0) and retentionMinutes (bit 1); every isSet, unset and
   * setIsSet method for those fields reads or writes this set.
   */
  private BitSet __isset_bit_vector = new BitSet(2);
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keyed by _Fields keeps entries in id order; every field is registered with
    // DEFAULT requirement and its wire type, or its struct class for nested structs.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.FILTER, new FieldMetaData("filter", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudReplSnapshotFilter.class)));
    tmpMap.put(_Fields.VM_ID, new FieldMetaData("VmId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VM_NAME, new FieldMetaData("VmName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VCENTER_INSTANCE_UUID, new FieldMetaData("VCenterInstanceUUID", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SMFLAGS, new FieldMetaData("SMFlags", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SNAPSHOT_GLOBAL_ID, new FieldMetaData("SnapshotGlobalId", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, SnapshotGlobalId.class)));
    tmpMap.put(_Fields.RETENTION_MINUTES, new FieldMetaData("retentionMinutes", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    // The map is wrapped as unmodifiable and registered with FieldMetaData under this class, so
    // library code can look it up by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CloudReplVMSnapshotRestoreRequest.class, metaDataMap);
  }

  public CloudReplVMSnapshotRestoreRequest() {
  }

  /**
   * Marks both longs as set even when 0 is passed, whereas a null filter, string or
   * SnapshotGlobalId argument leaves that field unset.
   */
  public CloudReplVMSnapshotRestoreRequest(
      CloudReplSnapshotFilter filter,
      String VmId,
      String VmName,
      String VCenterInstanceUUID,
      long SMFlags,
      SnapshotGlobalId SnapshotGlobalId,
      long retentionMinutes)
  {
    this();
    this.filter = filter;
    this.VmId = VmId;
    this.VmName = VmName;
    this.VCenterInstanceUUID = VCenterInstanceUUID;
    this.SMFlags = SMFlags;
    setSMFlagsIsSet(true);
    this.SnapshotGlobalId = SnapshotGlobalId;
    this.retentionMinutes = retentionMinutes;
    setRetentionMinutesIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplVMSnapshotRestoreRequest(CloudReplVMSnapshotRestoreRequest other) {
    // Clearing and then OR-ing copies the other instance's isset bits exactly, so the presence of
    // the two longs carries over along with their values.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetFilter()) {
      // The nested struct is rebuilt through its own copy constructor instead of sharing the other
      // instance's reference.
      this.filter = new CloudReplSnapshotFilter(other.filter);
    }
    if (other.isSetVmId()) {
      // Strings are immutable, so the reference is shared rather than copied.
      this.VmId = other.VmId;
    }
    if (other.isSetVmName()) {
      this.VmName = other.VmName;
    }
    if (other.isSetVCenterInstanceUUID()) {
      this.VCenterInstanceUUID = other.VCenterInstanceUUID;
    }
    // Longs are copied whether or not their bit is set; the OR above already carried their
    // presence.
    this.SMFlags = other.SMFlags;
    if (other.isSetSnapshotGlobalId()) {
      this.SnapshotGlobalId = new SnapshotGlobalId(other.SnapshotGlobalId);
    }
    this.retentionMinutes = other.retentionMinutes;
  }

  /**
   * Delegates to the copy constructor, so the result has the same presence bits and fresh nested
   * structs.
   */
  public CloudReplVMSnapshotRestoreRequest deepCopy() {
    return new CloudReplVMSnapshotRestoreRequest(this);
  }

  @Override
  public void clear() {
    this.filter = null;
    this.VmId = null;
    this.VmName = null;
    this.VCenterInstanceUUID = null;
    // Both longs go back to 0 with their bits cleared, so isSet reports false; equals and write
    // still use the 0 values.
    setSMFlagsIsSet(false);
    this.SMFlags = 0;
    this.SnapshotGlobalId = null;
    setRetentionMinutesIsSet(false);
    this.retentionMinutes = 0;
  }

  public CloudReplSnapshotFilter getFilter() {
    return this.filter;
  }

  public CloudReplVMSnapshotRestoreRequest setFilter(CloudReplSnapshotFilter filter) {
    this.filter = filter;
    return this;
  }

  public void unsetFilter() {
    this.filter = null;
  }

  /** Returns true if field filter is set (has been assigned a value) and false otherwise */
  public boolean isSetFilter() {
    return this.filter != null;
  }

  /**
   * Passing true has no effect for reference fields, since presence comes only from the field
   * being non-null; false nulls the field.
   */
  public void setFilterIsSet(boolean value) {
    if (!value) {
      this.filter = null;
    }
  }

  public String getVmId() {
    return this.VmId;
  }

  public CloudReplVMSnapshotRestoreRequest setVmId(String VmId) {
    this.VmId = VmId;
    return this;
  }

  public void unsetVmId() {
    this.VmId = null;
  }

  /** Returns true if field VmId is set (has been assigned a value) and false otherwise */
  public boolean isSetVmId() {
    return this.VmId != null;
  }

  public void setVmIdIsSet(boolean value) {
    if (!value) {
      this.VmId = null;
    }
  }

  public String getVmName() {
    return this.VmName;
  }

  public CloudReplVMSnapshotRestoreRequest setVmName(String VmName) {
    this.VmName = VmName;
    return this;
  }

  public void unsetVmName() {
    this.VmName = null;
  }

  /** Returns true if field VmName is set (has been assigned a value) and false otherwise */
  public boolean isSetVmName() {
    return this.VmName != null;
  }

  public void setVmNameIsSet(boolean value) {
    if (!value) {
      this.VmName = null;
    }
  }

  public String getVCenterInstanceUUID() {
    return this.VCenterInstanceUUID;
  }

  public CloudReplVMSnapshotRestoreRequest setVCenterInstanceUUID(String VCenterInstanceUUID) {
    this.VCenterInstanceUUID = VCenterInstanceUUID;
    return this;
  }

  public void unsetVCenterInstanceUUID() {
    this.VCenterInstanceUUID = null;
  }

  /** Returns true if field VCenterInstanceUUID is set (has been assigned a value) and false otherwise */
  public boolean isSetVCenterInstanceUUID() {
    return this.VCenterInstanceUUID != null;
  }

  public void setVCenterInstanceUUIDIsSet(boolean value) {
    if (!value) {
      this.VCenterInstanceUUID = null;
    }
  }

  public long getSMFlags() {
    return this.SMFlags;
  }

  /**
   * Setting a long also sets its bit and returns this for chaining; for example, new
   * CloudReplVMSnapshotRestoreRequest().setVmId("a").setSMFlags(3L) ends with isSetSMFlags() true.
   */
  public CloudReplVMSnapshotRestoreRequest setSMFlags(long SMFlags) {
    this.SMFlags = SMFlags;
    setSMFlagsIsSet(true);
    return this;
  }

  /**
   * Only the presence bit is cleared; the stored number stays, so getSMFlags still returns it and
   * write still sends it.
   */
  public void unsetSMFlags() {
    __isset_bit_vector.clear(__SMFLAGS_ISSET_ID);
  }

  /** Returns true if field SMFlags is set (has been assigned a value) and false otherwise */
  public boolean isSetSMFlags() {
    return __isset_bit_vector.get(__SMFLAGS_ISSET_ID);
  }

  public void setSMFlagsIsSet(boolean value) {
    __isset_bit_vector.set(__SMFLAGS_ISSET_ID, value);
  }

  public SnapshotGlobalId getSnapshotGlobalId() {
    return this.SnapshotGlobalId;
  }

  public CloudReplVMSnapshotRestoreRequest setSnapshotGlobalId(SnapshotGlobalId SnapshotGlobalId) {
    this.SnapshotGlobalId = SnapshotGlobalId;
    return this;
  }

  public void unsetSnapshotGlobalId() {
    this.SnapshotGlobalId = null;
  }

  /** Returns true if field SnapshotGlobalId is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotGlobalId() {
    return this.SnapshotGlobalId != null;
  }

  public void setSnapshotGlobalIdIsSet(boolean value) {
    if (!value) {
      this.SnapshotGlobalId = null;
    }
  }

  public long getRetentionMinutes() {
    return this.retentionMinutes;
  }

  public CloudReplVMSnapshotRestoreRequest setRetentionMinutes(long retentionMinutes) {
    this.retentionMinutes = retentionMinutes;
    setRetentionMinutesIsSet(true);
    return this;
  }

  public void unsetRetentionMinutes() {
    // Like unsetSMFlags, this clears only bit 1 and leaves the stored number in place.
    __isset_bit_vector.clear(__RETENTIONMINUTES_ISSET_ID);
  }

  /** Returns true if field retentionMinutes is set (has been assigned a value) and false otherwise */
  public boolean isSetRetentionMinutes() {
    return __isset_bit_vector.get(__RETENTIONMINUTES_ISSET_ID);
  }

  public void setRetentionMinutesIsSet(boolean value) {
    __isset_bit_vector.set(__RETENTIONMINUTES_ISSET_ID, value);
  }

  /**
   * A null value unsets the field; otherwise the value is cast to the field's type, so a
   * mismatched object throws ClassCastException, and the long fields require a Long, not an
   * Integer.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case FILTER:
      if (value == null) {
        unsetFilter();
      } else {
        setFilter((CloudReplSnapshotFilter)value);
      }
      break;

    case VM_ID:
      if (value == null) {
        unsetVmId();
      } else {
        setVmId((String)value);
      }
      break;

    case VM_NAME:
      if (value == null) {
        unsetVmName();
      } else {
        setVmName((String)value);
      }
      break;

    case VCENTER_INSTANCE_UUID:
      if (value == null) {
        unsetVCenterInstanceUUID();
      } else {
        setVCenterInstanceUUID((String)value);
      }
      break;

    case SMFLAGS:
      if (value == null) {
        unsetSMFlags();
      } else {
        setSMFlags((Long)value);
      }
      break;

    case SNAPSHOT_GLOBAL_ID:
      if (value == null) {
        unsetSnapshotGlobalId();
      } else {
        setSnapshotGlobalId((SnapshotGlobalId)value);
      }
      break;

    case RETENTION_MINUTES:
      if (value == null) {
        unsetRetentionMinutes();
      } else {
        setRetentionMinutes((Long)value);
      }
      break;

    }
  }

  /**
   * Returns the stored value whether or not the field is set, boxing the longs; a null field makes
   * the enum switch throw NullPointerException before the trailing throw.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case FILTER:
      return getFilter();

    case VM_ID:
      return getVmId();

    case VM_NAME:
      return getVmName();

    case VCENTER_INSTANCE_UUID:
      return getVCenterInstanceUUID();

    case SMFLAGS:
      return Long.valueOf(getSMFlags());

    case SNAPSHOT_GLOBAL_ID:
      return getSnapshotGlobalId();

    case RETENTION_MINUTES:
      return Long.valueOf(getRetentionMinutes());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // An explicit check turns a null argument into IllegalArgumentException instead of the
    // NullPointerException the enum switch would raise.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case FILTER:
      return isSetFilter();
    case VM_ID:
      return isSetVmId();
    case VM_NAME:
      return isSetVmName();
    case VCENTER_INSTANCE_UUID:
      return isSetVCenterInstanceUUID();
    case SMFLAGS:
      return isSetSMFlags();
    case SNAPSHOT_GLOBAL_ID:
      return isSetSnapshotGlobalId();
    case RETENTION_MINUTES:
      return isSetRetentionMinutes();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    // Any object of this class goes to the typed overload; everything else, including null,
    // compares unequal.
    if (that instanceof CloudReplVMSnapshotRestoreRequest)
      return this.equals((CloudReplVMSnapshotRestoreRequest)that);
    return false;
  }

  public boolean equals(CloudReplVMSnapshotRestoreRequest that) {
    if (that == null)
      return false;

    // Reference fields match when both are absent, fail when only one is present, and otherwise
    // compare by their own equals.
    boolean this_present_filter = true && this.isSetFilter();
    boolean that_present_filter = true && that.isSetFilter();
    if (this_present_filter || that_present_filter) {
      if (!(this_present_filter && that_present_filter))
        return false;
      if (!this.filter.equals(that.filter))
        return false;
    }

    boolean this_present_VmId = true && this.isSetVmId();
    boolean that_present_VmId = true && that.isSetVmId();
    if (this_present_VmId || that_present_VmId) {
      if (!(this_present_VmId && that_present_VmId))
        return false;
      if (!this.VmId.equals(that.VmId))
        return false;
    }

    boolean this_present_VmName = true && this.isSetVmName();
    boolean that_present_VmName = true && that.isSetVmName();
    if (this_present_VmName || that_present_VmName) {
      if (!(this_present_VmName && that_present_VmName))
        return false;
      if (!this.VmName.equals(that.VmName))
        return false;
    }

    boolean this_present_VCenterInstanceUUID = true && this.isSetVCenterInstanceUUID();
    boolean that_present_VCenterInstanceUUID = true && that.isSetVCenterInstanceUUID();
    if (this_present_VCenterInstanceUUID || that_present_VCenterInstanceUUID) {
      if (!(this_present_VCenterInstanceUUID && that_present_VCenterInstanceUUID))
        return false;
      if (!this.VCenterInstanceUUID.equals(that.VCenterInstanceUUID))
        return false;
    }

    // The longs are treated as always present, so they are compared by value regardless of isset
    // bits; an instance whose SMFlags bit is cleared with value 0 equals one where SMFlags was
    // explicitly set to 0.
    boolean this_present_SMFlags = true;
    boolean that_present_SMFlags = true;
    if (this_present_SMFlags || that_present_SMFlags) {
      if (!(this_present_SMFlags && that_present_SMFlags))
        return false;
      if (this.SMFlags != that.SMFlags)
        return false;
    }

    boolean this_present_SnapshotGlobalId = true && this.isSetSnapshotGlobalId();
    boolean that_present_SnapshotGlobalId = true && that.isSetSnapshotGlobalId();
    if (this_present_SnapshotGlobalId || that_present_SnapshotGlobalId) {
      if (!(this_present_SnapshotGlobalId && that_present_SnapshotGlobalId))
        return false;
      if (!this.SnapshotGlobalId.equals(that.SnapshotGlobalId))
        return false;
    }

    boolean this_present_retentionMinutes = true;
    boolean that_present_retentionMinutes = true;
    if (this_present_retentionMinutes || that_present_retentionMinutes) {
      if (!(this_present_retentionMinutes && that_present_retentionMinutes))
        return false;
      if (this.retentionMinutes != that.retentionMinutes)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public int compareTo(CloudReplVMSnapshotRestoreRequest other) {
    // Objects of different runtime classes are ordered by class name before any field is examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplVMSnapshotRestoreRequest typedOther = (CloudReplVMSnapshotRestoreRequest)other;

    // Fields are compared in id order, presence first: Boolean false sorts before true, so if this
    // has no filter and other has one the result is negative and comparison stops.
    lastComparison = Boolean.valueOf(isSetFilter()).compareTo(typedOther.isSetFilter());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFilter()) {
      // The values are compared only when both are present; the first non-zero result decides the
      // order.
      lastComparison = TBaseHelper.compareTo(this.filter, typedOther.filter);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmId()).compareTo(typedOther.isSetVmId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmId()) {
      lastComparison = TBaseHelper.compareTo(this.VmId, typedOther.VmId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmName()).compareTo(typedOther.isSetVmName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmName()) {
      lastComparison = TBaseHelper.compareTo(this.VmName, typedOther.VmName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVCenterInstanceUUID()).compareTo(typedOther.isSetVCenterInstanceUUID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVCenterInstanceUUID()) {
      lastComparison = TBaseHelper.compareTo(this.VCenterInstanceUUID, typedOther.VCenterInstanceUUID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, the longs here are compared by their isset bits first, so an unset SMFlags
    // sorts before a set one even when both hold 0.
    lastComparison = Boolean.valueOf(isSetSMFlags()).compareTo(typedOther.isSetSMFlags());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSMFlags()) {
      lastComparison = TBaseHelper.compareTo(this.SMFlags, typedOther.SMFlags);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotGlobalId()).compareTo(typedOther.isSetSnapshotGlobalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotGlobalId()) {
      lastComparison = TBaseHelper.compareTo(this.SnapshotGlobalId, typedOther.SnapshotGlobalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRetentionMinutes()).compareTo(typedOther.isSetRetentionMinutes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRetentionMinutes()) {
      lastComparison = TBaseHelper.compareTo(this.retentionMinutes, typedOther.retentionMinutes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Exposes _Fields.findByThriftId, so unknown ids yield null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fields are assigned onto the existing object and nothing is reset first, so reading into a
   * used instance keeps earlier values for any field the stream does not carry.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // A STOP header marks the end of the struct, matching the writeFieldStop call in write.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // FILTER
          // When the id matches but the wire type does not, the value is skipped and the field
          // keeps its previous content.
          if (field.type == TType.STRUCT) {
            // A new nested struct is created before its read, so the incoming data never merges
            // into a filter object that was already held.
            this.filter = new CloudReplSnapshotFilter();
            this.filter.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // VM_ID
          if (field.type == TType.STRING) {
            this.VmId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VM_NAME
          if (field.type == TType.STRING) {
            this.VmName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // VCENTER_INSTANCE_UUID
          if (field.type == TType.STRING) {
            this.VCenterInstanceUUID = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SMFLAGS
          if (field.type == TType.I64) {
            this.SMFlags = iprot.readI64();
            // The bit is set only when a value of the expected type was actually read.
            setSMFlagsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SNAPSHOT_GLOBAL_ID
          if (field.type == TType.STRUCT) {
            this.SnapshotGlobalId = new SnapshotGlobalId();
            this.SnapshotGlobalId.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // RETENTION_MINUTES
          if (field.type == TType.I64) {
            this.retentionMinutes = iprot.readI64();
            setRetentionMinutesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unrecognised ids are skipped by type, so a stream carrying extra field ids still parses.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Each field, including skipped ones, is closed before the next header is read.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after every field has been read; validate has an empty body, so it never throws.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null references are left out of the stream entirely; a reader then leaves that field as it
    // was.
    if (this.filter != null) {
      oprot.writeFieldBegin(FILTER_FIELD_DESC);
      this.filter.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.VmId != null) {
      oprot.writeFieldBegin(VM_ID_FIELD_DESC);
      oprot.writeString(this.VmId);
      oprot.writeFieldEnd();
    }
    if (this.VmName != null) {
      oprot.writeFieldBegin(VM_NAME_FIELD_DESC);
      oprot.writeString(this.VmName);
      oprot.writeFieldEnd();
    }
    if (this.VCenterInstanceUUID != null) {
      oprot.writeFieldBegin(VCENTER_INSTANCE_UUID_FIELD_DESC);
      oprot.writeString(this.VCenterInstanceUUID);
      oprot.writeFieldEnd();
    }
    // Both longs are written even when their bit is clear, so a receiver's read always marks them
    // set.
    oprot.writeFieldBegin(SMFLAGS_FIELD_DESC);
    oprot.writeI64(this.SMFlags);
    oprot.writeFieldEnd();
    if (this.SnapshotGlobalId != null) {
      oprot.writeFieldBegin(SNAPSHOT_GLOBAL_ID_FIELD_DESC);
      this.SnapshotGlobalId.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(RETENTION_MINUTES_FIELD_DESC);
    oprot.writeI64(this.retentionMinutes);
    oprot.writeFieldEnd();
    // The stop marker ends the field list that read loops over.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all seven fields in id order, showing "null" for absent references and the longs as
    // numbers; a fresh instance gives "CloudReplVMSnapshotRestoreRequest(filter:null, VmId:null,
    // VmName:null, VCenterInstanceUUID:null, SMFlags:0, SnapshotGlobalId:null,
    // retentionMinutes:0)".
    StringBuilder sb = new StringBuilder("CloudReplVMSnapshotRestoreRequest(");
    boolean first = true;

    sb.append("filter:");
    if (this.filter == null) {
      sb.append("null");
    } else {
      sb.append(this.filter);
    }
    // first is cleared after each field, so every later field is preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("VmId:");
    if (this.VmId == null) {
      sb.append("null");
    } else {
      sb.append(this.VmId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("VmName:");
    if (this.VmName == null) {
      sb.append("null");
    } else {
      sb.append(this.VmName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("VCenterInstanceUUID:");
    if (this.VCenterInstanceUUID == null) {
      sb.append("null");
    } else {
      sb.append(this.VCenterInstanceUUID);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("SMFlags:");
    sb.append(this.SMFlags);
    first = false;
    if (!first) sb.append(", ");
    sb.append("SnapshotGlobalId:");
    if (this.SnapshotGlobalId == null) {
      sb.append("null");
    } else {
      sb.append(this.SnapshotGlobalId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("retentionMinutes:");
    sb.append(this.retentionMinutes);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No checks are made, which matches every field being registered with DEFAULT requirement in
   * metaDataMap; both read and write call this.
   */
  public void validate() throws TException {
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Java serialization writes the compact-protocol encoding into the object stream, and a
      // TException is rethrown wrapped in IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization does not run field initializers, so the bit vector is recreated here.
      __isset_bit_vector = new BitSet(1);
      // Must decode with the same compact protocol used by writeObject, since the stream holds
      // that encoding rather than default Java fields.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
