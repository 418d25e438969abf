/*
 * Holds a request made of a numeric destId, a vmId string, a nested SnapshotGlobalId struct and an
 * uploaderFSUUID string, and moves it to and from the Apache Thrift wire format. read walks the
 * incoming field stream by numeric id and fills the public fields. write emits them in id order,
 * and Java serialization routes through both using the compact protocol. Presence is tracked in
 * two ways: a BitSet bit for the primitive destId, and non-null for the three object fields. The
 * setters, copy constructor, compareTo and serialization all consult these same flags.
 */
package com.pelvemex.ipc.generated;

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

/**
 * Implements TBase so generic Thrift code and TBaseHelper can read, write, compare and copy it;
 * Serializable is met by the custom writeObject/readObject at the bottom, which write Thrift bytes
 * instead of the default field layout.
 */
public class CloudReplFsckRequest implements TBase<CloudReplFsckRequest, CloudReplFsckRequest._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplFsckRequest");

  /**
   * Descriptors written ahead of each value; their short ids 1 to 4 and types must match the cases
   * in read and the _Fields constants, or a peer will skip or misroute the field.
   */
  private static final TField DEST_ID_FIELD_DESC = new TField("destId", TType.I64, (short)1);
  private static final TField VM_ID_FIELD_DESC = new TField("vmId", TType.STRING, (short)2);
  private static final TField SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("snapshotGlobalId", TType.STRUCT, (short)3);
  private static final TField UPLOADER_FSUUID_FIELD_DESC = new TField("uploaderFSUUID", TType.STRING, (short)4);

  /**
   * A primitive cannot be null, so its presence lives in __isset_bit_vector; assigning this public
   * field directly does not touch that flag.
   */
  public long destId;
  /**
   * For this and the next two fields, null means unset; isSet*, equals and write test for null.
   */
  public String vmId;
  public SnapshotGlobalId snapshotGlobalId;
  public String uploaderFSUUID;

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    DEST_ID((short)1, "destId"),
    VM_ID((short)2, "vmId"),
    SNAPSHOT_GLOBAL_ID((short)3, "snapshotGlobalId"),
    UPLOADER_FSUUID((short)4, "uploaderFSUUID");

    /**
     * Filled once by the static block below from every constant, keyed by wire name, so findByName
     * is a single map lookup.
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
      // The switch does not consult the constants' stored ids, so adding a field needs a new case
      // here as well as a new constant.
      switch(fieldId) {
        case 1: // DEST_ID
          return DEST_ID;
        case 2: // VM_ID
          return VM_ID;
        case 3: // SNAPSHOT_GLOBAL_ID
          return SNAPSHOT_GLOBAL_ID;
        case 4: // UPLOADER_FSUUID
          return UPLOADER_FSUUID;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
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
  private static final int __DESTID_ISSET_ID = 0;
  /**
   * Only bit 0 (__DESTID_ISSET_ID) is used, since destId is the sole primitive field.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // DEST_ID metadata records the type name ReplDestinationId while the wire type stays I64.
    tmpMap.put(_Fields.DEST_ID, new FieldMetaData("destId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64, "ReplDestinationId")));
    tmpMap.put(_Fields.VM_ID, new FieldMetaData("vmId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SNAPSHOT_GLOBAL_ID, new FieldMetaData("snapshotGlobalId", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, SnapshotGlobalId.class)));
    tmpMap.put(_Fields.UPLOADER_FSUUID, new FieldMetaData("uploaderFSUUID", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapped read-only and registered globally so Thrift's metadata lookups can find this class's
    // field descriptions.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CloudReplFsckRequest.class, metaDataMap);
  }

  /**
   * Leaves destId at 0 with its bit clear and the object fields null, so isSet reports every field
   * unset.
   */
  public CloudReplFsckRequest() {
  }

  public CloudReplFsckRequest(
    long destId,
    String vmId,
    SnapshotGlobalId snapshotGlobalId,
    String uploaderFSUUID)
  {
    this();
    this.destId = destId;
    // Marks destId present even for 0, so new CloudReplFsckRequest(0, ...) differs from the no-arg
    // constructor in isSetDestId and compareTo.
    setDestIdIsSet(true);
    this.vmId = vmId;
    this.snapshotGlobalId = snapshotGlobalId;
    this.uploaderFSUUID = uploaderFSUUID;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplFsckRequest(CloudReplFsckRequest other) {
    // OR-ing the source bits into a cleared vector gives an exact copy of the source's destId
    // presence flag.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.destId = other.destId;
    if (other.isSetVmId()) {
      // Strings are immutable, so the reference is shared; the nested struct is instead passed to
      // SnapshotGlobalId's copy constructor rather than shared.
      this.vmId = other.vmId;
    }
    if (other.isSetSnapshotGlobalId()) {
      this.snapshotGlobalId = new SnapshotGlobalId(other.snapshotGlobalId);
    }
    if (other.isSetUploaderFSUUID()) {
      this.uploaderFSUUID = other.uploaderFSUUID;
    }
  }

  public CloudReplFsckRequest deepCopy() {
    return new CloudReplFsckRequest(this);
  }

  /**
   * Resets to the no-arg constructor state; the value is zeroed as well as the bit because equals
   * and write read destId regardless of its flag.
   */
  public void clear() {
    setDestIdIsSet(false);
    this.destId = 0;
    this.vmId = null;
    this.snapshotGlobalId = null;
    this.uploaderFSUUID = null;
  }

  /**
   * Returns the stored value whether or not the bit is set; use isSetDestId to tell an explicit 0
   * from unset.
   */
  public long getDestId() {
    return this.destId;
  }

  public CloudReplFsckRequest setDestId(long destId) {
    this.destId = destId;
    setDestIdIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; destId keeps its value and write still emits it.
   */
  public void unsetDestId() {
    __isset_bit_vector.clear(__DESTID_ISSET_ID);
  }

  /** Returns true if field destId is set (has been assigned a value) and false otherwise */
  public boolean isSetDestId() {
    return __isset_bit_vector.get(__DESTID_ISSET_ID);
  }

  public void setDestIdIsSet(boolean value) {
    __isset_bit_vector.set(__DESTID_ISSET_ID, value);
  }

  public String getVmId() {
    return this.vmId;
  }

  public CloudReplFsckRequest setVmId(String vmId) {
    this.vmId = vmId;
    return this;
  }

  public void unsetVmId() {
    this.vmId = null;
  }

  /** Returns true if field vmId is set (has been assigned a value) and false otherwise */
  public boolean isSetVmId() {
    return this.vmId != null;
  }

  /**
   * Passing true has no effect, because presence of an object field is simply non-null; only false
   * changes anything, by nulling the field. The same holds for the two IsSet setters below.
   */
  public void setVmIdIsSet(boolean value) {
    if (!value) {
      this.vmId = null;
    }
  }

  public SnapshotGlobalId getSnapshotGlobalId() {
    return this.snapshotGlobalId;
  }

  public CloudReplFsckRequest setSnapshotGlobalId(SnapshotGlobalId snapshotGlobalId) {
    this.snapshotGlobalId = snapshotGlobalId;
    return this;
  }

  public void unsetSnapshotGlobalId() {
    this.snapshotGlobalId = null;
  }

  /** Returns true if field snapshotGlobalId is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotGlobalId() {
    return this.snapshotGlobalId != null;
  }

  public void setSnapshotGlobalIdIsSet(boolean value) {
    if (!value) {
      this.snapshotGlobalId = null;
    }
  }

  public String getUploaderFSUUID() {
    return this.uploaderFSUUID;
  }

  public CloudReplFsckRequest setUploaderFSUUID(String uploaderFSUUID) {
    this.uploaderFSUUID = uploaderFSUUID;
    return this;
  }

  public void unsetUploaderFSUUID() {
    this.uploaderFSUUID = null;
  }

  /** Returns true if field uploaderFSUUID is set (has been assigned a value) and false otherwise */
  public boolean isSetUploaderFSUUID() {
    return this.uploaderFSUUID != null;
  }

  public void setUploaderFSUUIDIsSet(boolean value) {
    if (!value) {
      this.uploaderFSUUID = null;
    }
  }

  /**
   * Generic setter for reflective callers: null unsets the field, and any other value is cast to
   * the field's Java type, so a wrong type throws ClassCastException; DEST_ID needs a Long, which
   * is unboxed to long.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DEST_ID:
      if (value == null) {
        unsetDestId();
      } else {
        setDestId((Long)value);
      }
      break;

    case VM_ID:
      if (value == null) {
        unsetVmId();
      } else {
        setVmId((String)value);
      }
      break;

    case SNAPSHOT_GLOBAL_ID:
      if (value == null) {
        unsetSnapshotGlobalId();
      } else {
        setSnapshotGlobalId((SnapshotGlobalId)value);
      }
      break;

    case UPLOADER_FSUUID:
      if (value == null) {
        unsetUploaderFSUUID();
      } else {
        setUploaderFSUUID((String)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DEST_ID:
      // Boxed because the return type is Object; an unset destId still returns its current value,
      // such as 0.
      return Long.valueOf(getDestId());

    case VM_ID:
      return getVmId();

    case SNAPSHOT_GLOBAL_ID:
      return getSnapshotGlobalId();

    case UPLOADER_FSUUID:
      return getUploaderFSUUID();

    }
    // Not reached for the four current constants, since each has a returning case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DEST_ID:
      return isSetDestId();
    case VM_ID:
      return isSetVmId();
    case SNAPSHOT_GLOBAL_ID:
      return isSetSnapshotGlobalId();
    case UPLOADER_FSUUID:
      return isSetUploaderFSUUID();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CloudReplFsckRequest)
      return this.equals((CloudReplFsckRequest)that);
    return false;
  }

  public boolean equals(CloudReplFsckRequest that) {
    if (that == null)
      return false;

    // destId counts as always present, so it is compared by value alone; for example, destId 0
    // with its bit clear equals destId 0 set through setDestId(0).
    boolean this_present_destId = true;
    boolean that_present_destId = true;
    if (this_present_destId || that_present_destId) {
      if (!(this_present_destId && that_present_destId))
        return false;
      if (this.destId != that.destId)
        return false;
    }

    // For each object field, both null counts as equal, exactly one null returns false, and
    // otherwise the values' own equals decides; the leading true has no effect.
    boolean this_present_vmId = true && this.isSetVmId();
    boolean that_present_vmId = true && that.isSetVmId();
    if (this_present_vmId || that_present_vmId) {
      if (!(this_present_vmId && that_present_vmId))
        return false;
      if (!this.vmId.equals(that.vmId))
        return false;
    }

    boolean this_present_snapshotGlobalId = true && this.isSetSnapshotGlobalId();
    boolean that_present_snapshotGlobalId = true && that.isSetSnapshotGlobalId();
    if (this_present_snapshotGlobalId || that_present_snapshotGlobalId) {
      if (!(this_present_snapshotGlobalId && that_present_snapshotGlobalId))
        return false;
      if (!this.snapshotGlobalId.equals(that.snapshotGlobalId))
        return false;
    }

    boolean this_present_uploaderFSUUID = true && this.isSetUploaderFSUUID();
    boolean that_present_uploaderFSUUID = true && that.isSetUploaderFSUUID();
    if (this_present_uploaderFSUUID || that_present_uploaderFSUUID) {
      if (!(this_present_uploaderFSUUID && that_present_uploaderFSUUID))
        return false;
      if (!this.uploaderFSUUID.equals(that.uploaderFSUUID))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public int compareTo(CloudReplFsckRequest other) {
    // Objects of different runtime classes are ordered by class name before any field is compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplFsckRequest typedOther = (CloudReplFsckRequest)other;

    // Each field is ordered first by presence, with unset before set because false sorts below
    // true, then by value if both are set. The first nonzero result wins, so destId dominates,
    // then vmId, snapshotGlobalId and uploaderFSUUID; for example, a request with vmId null sorts
    // before one with vmId "a" whatever its later fields hold.
    lastComparison = Boolean.valueOf(isSetDestId()).compareTo(typedOther.isSetDestId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestId()) {
      lastComparison = TBaseHelper.compareTo(this.destId, typedOther.destId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmId()).compareTo(typedOther.isSetVmId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmId()) {
      lastComparison = TBaseHelper.compareTo(this.vmId, typedOther.vmId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotGlobalId()).compareTo(typedOther.isSetSnapshotGlobalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotGlobalId()) {
      // Uses TBaseHelper's Comparable overload, so SnapshotGlobalId must be Comparable for this to
      // compile.
      lastComparison = TBaseHelper.compareTo(this.snapshotGlobalId, typedOther.snapshotGlobalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUploaderFSUUID()).compareTo(typedOther.isSetUploaderFSUUID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUploaderFSUUID()) {
      lastComparison = TBaseHelper.compareTo(this.uploaderFSUUID, typedOther.uploaderFSUUID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fields may arrive in any order and are read until the STOP marker. A known id with an
   * unexpected wire type, or an unknown id, is skipped rather than rejected. Fields absent from
   * the stream keep the values this object already held, because read does not reset them first.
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
      switch (field.id) {
        case 1: // DEST_ID
          if (field.type == TType.I64) {
            this.destId = iprot.readI64();
            // The bit is set only after readI64 returns, so a read that throws leaves destId
            // unflagged.
            setDestIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // VM_ID
          if (field.type == TType.STRING) {
            this.vmId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SNAPSHOT_GLOBAL_ID
          if (field.type == TType.STRUCT) {
            // A fresh nested struct is allocated for each occurrence and fills itself from the
            // same protocol stream.
            this.snapshotGlobalId = new SnapshotGlobalId();
            this.snapshotGlobalId.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // UPLOADER_FSUUID
          if (field.type == TType.STRING) {
            this.uploaderFSUUID = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs only after the whole struct, including the nested one, has been consumed.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Validation comes before any output, so a rejected struct writes nothing.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // destId is always written, even with its bit clear, while the three object fields below are
    // omitted when null; a reader then leaves them null, so null round-trips.
    oprot.writeFieldBegin(DEST_ID_FIELD_DESC);
    oprot.writeI64(this.destId);
    oprot.writeFieldEnd();
    if (this.vmId != null) {
      oprot.writeFieldBegin(VM_ID_FIELD_DESC);
      oprot.writeString(this.vmId);
      oprot.writeFieldEnd();
    }
    if (this.snapshotGlobalId != null) {
      oprot.writeFieldBegin(SNAPSHOT_GLOBAL_ID_FIELD_DESC);
      this.snapshotGlobalId.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.uploaderFSUUID != null) {
      oprot.writeFieldBegin(UPLOADER_FSUUID_FIELD_DESC);
      oprot.writeString(this.uploaderFSUUID);
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the field list; read loops until it sees it.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Lists every field in id order, printing null literally; the nested struct contributes its
    // own toString.
    StringBuilder sb = new StringBuilder("CloudReplFsckRequest(");
    boolean first = true;

    sb.append("destId:");
    sb.append(this.destId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmId:");
    if (this.vmId == null) {
      sb.append("null");
    } else {
      sb.append(this.vmId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotGlobalId:");
    if (this.snapshotGlobalId == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotGlobalId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("uploaderFSUUID:");
    if (this.uploaderFSUUID == null) {
      sb.append("null");
    } else {
      sb.append(this.uploaderFSUUID);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  /**
   * Writes this object into the Java stream as Thrift compact-protocol bytes; TException is
   * wrapped so callers see only IOException.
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
      // field initializers are not run on deserialization
      __isset_bit_vector = new BitSet(1);
      // Must use the same compact protocol as writeObject, or the bytes will not parse.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
