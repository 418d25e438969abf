/*
 * Holds a four-part identifier and moves it to and from Thrift protocols: two 64-bit halves of a
 * UUID, a creator file id and a creator snapshot id. Each public long field is paired with a bit
 * in __isset_bit_vector. Setters, the all-args constructor and read() turn that bit on, while the
 * unset methods and clear() turn it off. The _Fields enum maps wire ids 1 to 4 and names to
 * fields, and drives the generic setFieldValue, getFieldValue and isSet dispatch. Java
 * serialization goes through the same read() and write() using TCompactProtocol.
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
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase so Thrift code can read, write, copy and compare it generically; Serializable
 * support runs through the custom writeObject and readObject below rather than default field
 * serialization.
 */
public class SnapshotFileGlobalId implements TBase<SnapshotFileGlobalId, SnapshotFileGlobalId._Fields>, java.io.Serializable, Cloneable   {
  /**
   * Struct descriptor handed to writeStructBegin in write().
   */
  private static final TStruct STRUCT_DESC = new TStruct("SnapshotFileGlobalId");

  /**
   * Each descriptor gives a field's wire name, its type I64 and its id; the ids 1 to 4 must match
   * the cases in read() and _Fields.findByThriftId, or written data would be skipped on read.
   */
  private static final TField UUID_LOW_VALUE_FIELD_DESC = new TField("uuidLowValue", TType.I64, (short)1);
  private static final TField UUID_HIGH_VALUE_FIELD_DESC = new TField("uuidHighValue", TType.I64, (short)2);
  private static final TField CREATOR_FILE_ID_FIELD_DESC = new TField("creatorFileId", TType.I64, (short)3);
  private static final TField CREATOR_SNAPSHOT_ID_FIELD_DESC = new TField("creatorSnapshotId", TType.I64, (short)4);

  /**
   * Assigning these public fields directly does not set the matching isset bit, so isSet methods
   * and compareTo still treat such a field as unset until a setter runs.
   */
  public long uuidLowValue;
  public long uuidHighValue;
  public long creatorFileId;
  public long creatorSnapshotId;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant pairs the wire id with the field name, matching the TField descriptors above.
     */
    UUID_LOW_VALUE((short)1, "uuidLowValue"),
    UUID_HIGH_VALUE((short)2, "uuidHighValue"),
    CREATOR_FILE_ID((short)3, "creatorFileId"),
    CREATOR_SNAPSHOT_ID((short)4, "creatorSnapshotId");

    /**
     * Filled once by the static block below from every constant, keyed by exact wire name, so
     * "creatorFileId" maps to CREATOR_FILE_ID.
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
      // Ids outside 1 to 4, for example 0 or 5, fall to the default and yield null; fieldForId
      // passes that null straight on.
      switch(fieldId) {
        case 1: // UUID_LOW_VALUE
          return UUID_LOW_VALUE;
        case 2: // UUID_HIGH_VALUE
          return UUID_HIGH_VALUE;
        case 3: // CREATOR_FILE_ID
          return CREATOR_FILE_ID;
        case 4: // CREATOR_SNAPSHOT_ID
          return CREATOR_SNAPSHOT_ID;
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
      // For id 9 this throws with the message "Field 9 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // The lookup is case-sensitive, so "CreatorFileId" or any unknown name returns null.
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
  private static final int __UUIDLOWVALUE_ISSET_ID = 0;
  private static final int __UUIDHIGHVALUE_ISSET_ID = 1;
  private static final int __CREATORFILEID_ISSET_ID = 2;
  private static final int __CREATORSNAPSHOTID_ISSET_ID = 3;
  /**
   * One bit per field at indexes 0 to 3; a set bit means the field has been assigned. BitSet grows
   * on demand, so the initial size is only a hint.
   */
  private BitSet __isset_bit_vector = new BitSet(4);

  /**
   * Read-only map from each field to its name, requirement DEFAULT and I64 type; creatorFileId and
   * creatorSnapshotId also carry the typedef names FileId and SnapshotId.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.UUID_LOW_VALUE, new FieldMetaData("uuidLowValue", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.UUID_HIGH_VALUE, new FieldMetaData("uuidHighValue", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CREATOR_FILE_ID, new FieldMetaData("creatorFileId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64, "FileId")));
    tmpMap.put(_Fields.CREATOR_SNAPSHOT_ID, new FieldMetaData("creatorSnapshotId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64, "SnapshotId")));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map globally under this class so FieldMetaData lookups by class can find it.
    FieldMetaData.addStructMetaDataMap(SnapshotFileGlobalId.class, metaDataMap);
  }

  public SnapshotFileGlobalId() {
  }

  /**
   * All four values are assigned and each isset bit is turned on, so the result counts as fully
   * set in compareTo and isSet.
   */
  public SnapshotFileGlobalId(
      long uuidLowValue,
      long uuidHighValue,
      long creatorFileId,
      long creatorSnapshotId)
  {
    this();
    this.uuidLowValue = uuidLowValue;
    setUuidLowValueIsSet(true);
    this.uuidHighValue = uuidHighValue;
    setUuidHighValueIsSet(true);
    this.creatorFileId = creatorFileId;
    setCreatorFileIdIsSet(true);
    this.creatorSnapshotId = creatorSnapshotId;
    setCreatorSnapshotIdIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SnapshotFileGlobalId(SnapshotFileGlobalId other) {
    // Clearing and then OR-ing copies the other object's flags into this object's own BitSet, so
    // later flag changes on either side stay separate; the values are primitive longs, so the copy
    // is fully independent.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.uuidLowValue = other.uuidLowValue;
    this.uuidHighValue = other.uuidHighValue;
    this.creatorFileId = other.creatorFileId;
    this.creatorSnapshotId = other.creatorSnapshotId;
  }

  public SnapshotFileGlobalId deepCopy() {
    return new SnapshotFileGlobalId(this);
  }

  /**
   * Zeroes every value and turns off all four isset bits, leaving the object in the same state as
   * a new instance.
   */
  public void clear() {
    setUuidLowValueIsSet(false);
    this.uuidLowValue = 0;
    setUuidHighValueIsSet(false);
    this.uuidHighValue = 0;
    setCreatorFileIdIsSet(false);
    this.creatorFileId = 0;
    setCreatorSnapshotIdIsSet(false);
    this.creatorSnapshotId = 0;
  }

  public long getUuidLowValue() {
    return this.uuidLowValue;
  }

  /**
   * Returns this so setters can be chained, e.g. new
   * SnapshotFileGlobalId().setUuidLowValue(1).setUuidHighValue(2).
   */
  public SnapshotFileGlobalId setUuidLowValue(long uuidLowValue) {
    this.uuidLowValue = uuidLowValue;
    setUuidLowValueIsSet(true);
    return this;
  }

  /**
   * Only the flag is dropped; the stored value stays, and write(), equals and toString still use
   * it.
   */
  public void unsetUuidLowValue() {
    __isset_bit_vector.clear(__UUIDLOWVALUE_ISSET_ID);
  }

  /** Returns true if field uuidLowValue is set (has been assigned a value) and false otherwise */
  public boolean isSetUuidLowValue() {
    return __isset_bit_vector.get(__UUIDLOWVALUE_ISSET_ID);
  }

  public void setUuidLowValueIsSet(boolean value) {
    __isset_bit_vector.set(__UUIDLOWVALUE_ISSET_ID, value);
  }

  public long getUuidHighValue() {
    return this.uuidHighValue;
  }

  public SnapshotFileGlobalId setUuidHighValue(long uuidHighValue) {
    this.uuidHighValue = uuidHighValue;
    setUuidHighValueIsSet(true);
    return this;
  }

  public void unsetUuidHighValue() {
    __isset_bit_vector.clear(__UUIDHIGHVALUE_ISSET_ID);
  }

  /** Returns true if field uuidHighValue is set (has been assigned a value) and false otherwise */
  public boolean isSetUuidHighValue() {
    return __isset_bit_vector.get(__UUIDHIGHVALUE_ISSET_ID);
  }

  public void setUuidHighValueIsSet(boolean value) {
    __isset_bit_vector.set(__UUIDHIGHVALUE_ISSET_ID, value);
  }

  public long getCreatorFileId() {
    return this.creatorFileId;
  }

  public SnapshotFileGlobalId setCreatorFileId(long creatorFileId) {
    this.creatorFileId = creatorFileId;
    setCreatorFileIdIsSet(true);
    return this;
  }

  public void unsetCreatorFileId() {
    __isset_bit_vector.clear(__CREATORFILEID_ISSET_ID);
  }

  /** Returns true if field creatorFileId is set (has been assigned a value) and false otherwise */
  public boolean isSetCreatorFileId() {
    return __isset_bit_vector.get(__CREATORFILEID_ISSET_ID);
  }

  public void setCreatorFileIdIsSet(boolean value) {
    __isset_bit_vector.set(__CREATORFILEID_ISSET_ID, value);
  }

  public long getCreatorSnapshotId() {
    return this.creatorSnapshotId;
  }

  public SnapshotFileGlobalId setCreatorSnapshotId(long creatorSnapshotId) {
    this.creatorSnapshotId = creatorSnapshotId;
    setCreatorSnapshotIdIsSet(true);
    return this;
  }

  public void unsetCreatorSnapshotId() {
    __isset_bit_vector.clear(__CREATORSNAPSHOTID_ISSET_ID);
  }

  /** Returns true if field creatorSnapshotId is set (has been assigned a value) and false otherwise */
  public boolean isSetCreatorSnapshotId() {
    return __isset_bit_vector.get(__CREATORSNAPSHOTID_ISSET_ID);
  }

  public void setCreatorSnapshotIdIsSet(boolean value) {
    __isset_bit_vector.set(__CREATORSNAPSHOTID_ISSET_ID, value);
  }

  /**
   * A null value unsets the field's flag without zeroing the value. Any other value must be a
   * Long; an Integer 5, for instance, makes the cast throw ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    // A null field throws NullPointerException here, as any switch on a null enum does.
    switch (field) {
    case UUID_LOW_VALUE:
      if (value == null) {
        unsetUuidLowValue();
      } else {
        setUuidLowValue((Long)value);
      }
      break;

    case UUID_HIGH_VALUE:
      if (value == null) {
        unsetUuidHighValue();
      } else {
        setUuidHighValue((Long)value);
      }
      break;

    case CREATOR_FILE_ID:
      if (value == null) {
        unsetCreatorFileId();
      } else {
        setCreatorFileId((Long)value);
      }
      break;

    case CREATOR_SNAPSHOT_ID:
      if (value == null) {
        unsetCreatorSnapshotId();
      } else {
        setCreatorSnapshotId((Long)value);
      }
      break;

    }
  }

  /**
   * Boxes the stored value whether or not its flag is set, so an unset field reads back as
   * whatever it holds, 0 after clear().
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case UUID_LOW_VALUE:
      return Long.valueOf(getUuidLowValue());

    case UUID_HIGH_VALUE:
      return Long.valueOf(getUuidHighValue());

    case CREATOR_FILE_ID:
      return Long.valueOf(getCreatorFileId());

    case CREATOR_SNAPSHOT_ID:
      return Long.valueOf(getCreatorSnapshotId());

    }
    // Reached only if a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case UUID_LOW_VALUE:
      return isSetUuidLowValue();
    case UUID_HIGH_VALUE:
      return isSetUuidHighValue();
    case CREATOR_FILE_ID:
      return isSetCreatorFileId();
    case CREATOR_SNAPSHOT_ID:
      return isSetCreatorSnapshotId();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SnapshotFileGlobalId)
      return this.equals((SnapshotFileGlobalId)that);
    return false;
  }

  /**
   * Compares the four values directly and ignores the isset flags, so an unset field holding 0
   * equals a set field holding 0. The present flags are fixed at true, so each block reduces to a
   * plain value comparison.
   */
  public boolean equals(SnapshotFileGlobalId that) {
    if (that == null)
      return false;

    boolean this_present_uuidLowValue = true;
    boolean that_present_uuidLowValue = true;
    if (this_present_uuidLowValue || that_present_uuidLowValue) {
      if (!(this_present_uuidLowValue && that_present_uuidLowValue))
        return false;
      if (this.uuidLowValue != that.uuidLowValue)
        return false;
    }

    boolean this_present_uuidHighValue = true;
    boolean that_present_uuidHighValue = true;
    if (this_present_uuidHighValue || that_present_uuidHighValue) {
      if (!(this_present_uuidHighValue && that_present_uuidHighValue))
        return false;
      if (this.uuidHighValue != that.uuidHighValue)
        return false;
    }

    boolean this_present_creatorFileId = true;
    boolean that_present_creatorFileId = true;
    if (this_present_creatorFileId || that_present_creatorFileId) {
      if (!(this_present_creatorFileId && that_present_creatorFileId))
        return false;
      if (this.creatorFileId != that.creatorFileId)
        return false;
    }

    boolean this_present_creatorSnapshotId = true;
    boolean that_present_creatorSnapshotId = true;
    if (this_present_creatorSnapshotId || that_present_creatorSnapshotId) {
      if (!(this_present_creatorSnapshotId && that_present_creatorSnapshotId))
        return false;
      if (this.creatorSnapshotId != that.creatorSnapshotId)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders field by field in id order. For each field, unset sorts before set because Boolean
   * false is less than true, and values are compared only when both are set. Example: if this has
   * uuidLowValue set to 7 and the other has it set to 9, the result is negative and later fields
   * are never looked at. A null other throws NullPointerException at getClass.
   */
  public int compareTo(SnapshotFileGlobalId other) {
    // Objects of different runtime classes are ordered by class name; only same-class objects
    // reach the field comparison.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SnapshotFileGlobalId typedOther = (SnapshotFileGlobalId)other;

    lastComparison = Boolean.valueOf(isSetUuidLowValue()).compareTo(typedOther.isSetUuidLowValue());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUuidLowValue()) {
      // Longs are compared numerically, so negative ids sort before positive ones.
      lastComparison = TBaseHelper.compareTo(this.uuidLowValue, typedOther.uuidLowValue);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUuidHighValue()).compareTo(typedOther.isSetUuidHighValue());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUuidHighValue()) {
      lastComparison = TBaseHelper.compareTo(this.uuidHighValue, typedOther.uuidHighValue);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCreatorFileId()).compareTo(typedOther.isSetCreatorFileId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreatorFileId()) {
      lastComparison = TBaseHelper.compareTo(this.creatorFileId, typedOther.creatorFileId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCreatorSnapshotId()).compareTo(typedOther.isSetCreatorSnapshotId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreatorSnapshotId()) {
      lastComparison = TBaseHelper.compareTo(this.creatorSnapshotId, typedOther.creatorSnapshotId);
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
   * Reads fields in any order until a STOP marker. An unknown id, or a known id with a type other
   * than I64, is skipped rather than failing the read. Nothing is reset first, so fields missing
   * from the input keep their earlier values and flags.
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
        case 1: // UUID_LOW_VALUE
          if (field.type == TType.I64) {
            this.uuidLowValue = iprot.readI64();
            setUuidLowValueIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // UUID_HIGH_VALUE
          if (field.type == TType.I64) {
            this.uuidHighValue = iprot.readI64();
            setUuidHighValueIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // CREATOR_FILE_ID
          if (field.type == TType.I64) {
            this.creatorFileId = iprot.readI64();
            setCreatorFileIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // CREATOR_SNAPSHOT_ID
          if (field.type == TType.I64) {
            this.creatorSnapshotId = iprot.readI64();
            setCreatorSnapshotIdIsSet(true);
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

    // validate() has an empty body, so reading requires no particular field to be present.
    validate();
  }

  /**
   * Writes all four fields as I64 in id order whatever their isset bits say, then the STOP marker
   * that read() stops at.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(UUID_LOW_VALUE_FIELD_DESC);
    oprot.writeI64(this.uuidLowValue);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(UUID_HIGH_VALUE_FIELD_DESC);
    oprot.writeI64(this.uuidHighValue);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CREATOR_FILE_ID_FIELD_DESC);
    oprot.writeI64(this.creatorFileId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CREATOR_SNAPSHOT_ID_FIELD_DESC);
    oprot.writeI64(this.creatorSnapshotId);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces text such as SnapshotFileGlobalId(uuidLowValue:1, uuidHighValue:2, creatorFileId:3,
    // creatorSnapshotId:4), printing each value whether or not its flag is set.
    StringBuilder sb = new StringBuilder("SnapshotFileGlobalId(");
    boolean first = true;

    sb.append("uuidLowValue:");
    sb.append(this.uuidLowValue);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uuidHighValue:");
    sb.append(this.uuidHighValue);
    first = false;
    if (!first) sb.append(", ");
    sb.append("creatorFileId:");
    sb.append(this.creatorFileId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("creatorSnapshotId:");
    sb.append(this.creatorSnapshotId);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Performs no checks, so read() and write() accept any mix of set and unset fields.
   */
  public void validate() throws TException {
  }

  /**
   * Replaces default serialization: the object goes onto the stream as compact-protocol bytes, and
   * any TException is wrapped in an IOException.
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
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // read() then turns on the flag for each field found in the stream, starting from the fresh
      // empty BitSet.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
