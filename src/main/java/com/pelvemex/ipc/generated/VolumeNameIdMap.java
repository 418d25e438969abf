/*
 * Pairs a volume name with a 64-bit volume id as a Thrift struct that can be read from and written
 * to any TProtocol, copied, ordered and Java-serialized. Presence of the name is tracked by it
 * being non-null. Presence of the id is tracked by bit 0 of a BitSet, because a primitive long
 * cannot be null. read and write walk the fields by their wire ids 1 and 2, and writeObject and
 * readObject route Java serialization through those same two methods using the compact protocol.
 * The _Fields enum and metaDataMap let generic callers address fields by id or name.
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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TIOStreamTransport;

public class VolumeNameIdMap implements TBase<VolumeNameIdMap, VolumeNameIdMap._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("VolumeNameIdMap");

  /**
   * Type code 11 is a Thrift string and 10 an i64; the short values are the wire field ids that
   * read switches on.
   */
  private static final TField VOLUME_NAME_FIELD_DESC = new TField("volumeName", (byte)11, (short)1);
  private static final TField VOLUME_ID_FIELD_DESC = new TField("volumeId", (byte)10, (short)2);

  public String volumeName;
  public long volumeId;

  /**
   * Binds each field to its wire id and its name; id lookup is a plain switch, while name lookup
   * goes through byName, filled once by the static block below.
   */
  public enum _Fields implements TFieldIdEnum
  {
    VOLUME_NAME((short)1, "volumeName"),
    VOLUME_ID((short)2, "volumeId");

    private static final Map<String, _Fields> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    public static _Fields findByThriftId(int fieldId)
    {
      switch(fieldId) {
        case 1:
          return VOLUME_NAME;
        case 2:
          return VOLUME_ID;
      }
      // An unknown id such as 3 yields null here rather than an exception; findByThriftIdOrThrow
      // is the variant that throws.
      return null;
    }

    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    public static _Fields findByName(String name)
    {
      return byName.get(name);
    }

    private _Fields(short thriftId, String fieldName)
    {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public short getThriftFieldId()
    {
      return this._thriftId;
    }

    public String getFieldName()
    {
      return this._fieldName;
    }

    /**
     * Runs after both constants exist, so byName maps "volumeName" and "volumeId" before any
     * caller can reach findByName.
     */
    static
    {
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byName.put(field.getFieldName(), field);
    } }

  /**
   * Index of the volumeId presence flag in __isset_bit_vector; the accessors below use the literal
   * 0 for the same bit.
   */
  private static final int __VOLUMEID_ISSET_ID = 0;
  private BitSet __isset_bit_vector = new BitSet(1);
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  public VolumeNameIdMap()
  {
  }

  /**
   * Only the id needs an explicit flag here, since the name counts as set whenever it is non-null.
   */
  public VolumeNameIdMap(String volumeName, long volumeId)
  {
    this();
    this.volumeName = volumeName;
    this.volumeId = volumeId;
    setVolumeIdIsSet(true);
  }

  /**
   * Presence bits are copied first so the copy answers isSet the same way; the String reference is
   * shared rather than duplicated.
   */
  public VolumeNameIdMap(VolumeNameIdMap other)
  {
    this.__isset_bit_vector.clear();
    this.__isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetVolumeName()) {
      this.volumeName = other.volumeName;
    }
    this.volumeId = other.volumeId;
  }

  public VolumeNameIdMap deepCopy()
  {
    return new VolumeNameIdMap(this);
  }

  /**
   * Lowers the flag and zeroes the value, so a cleared struct reports the id as unset and
   * getVolumeId returns 0.
   */
  public void clear()
  {
    this.volumeName = null;
    setVolumeIdIsSet(false);
    this.volumeId = 0L;
  }

  public String getVolumeName()
  {
    return this.volumeName;
  }

  public VolumeNameIdMap setVolumeName(String volumeName) {
    this.volumeName = volumeName;
    return this;
  }

  public void unsetVolumeName() {
    this.volumeName = null;
  }

  public boolean isSetVolumeName()
  {
    return this.volumeName != null;
  }

  /**
   * Passing true does nothing, because the name's presence depends only on the field being
   * non-null.
   */
  public void setVolumeNameIsSet(boolean value) {
    if (!value)
      this.volumeName = null;
  }

  public long getVolumeId()
  {
    return this.volumeId;
  }

  public VolumeNameIdMap setVolumeId(long volumeId) {
    this.volumeId = volumeId;
    setVolumeIdIsSet(true);
    return this;
  }

  /**
   * Only the flag is lowered; getVolumeId keeps returning the last value stored.
   */
  public void unsetVolumeId() {
    this.__isset_bit_vector.clear(0);
  }

  public boolean isSetVolumeId()
  {
    return this.__isset_bit_vector.get(0);
  }

  public void setVolumeIdIsSet(boolean value) {
    this.__isset_bit_vector.set(0, value);
  }

  /**
   * A null value unsets the field; otherwise VOLUME_NAME needs a String and VOLUME_ID a Long, or
   * the cast throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field)
    {
    case VOLUME_NAME:
      if (value == null)
        unsetVolumeName();
      else
        setVolumeName((String)value);
      break;

    case VOLUME_ID:
      if (value == null)
        unsetVolumeId();
      else
        setVolumeId(((Long)value).longValue());
      break;
    }
  }

  public Object getFieldValue(_Fields field)
  {
    switch (field)
    {
    case VOLUME_NAME:
      return getVolumeName();

    case VOLUME_ID:
      // The primitive is boxed, so an unset id comes back as whatever long is stored, never null.
      return Long.valueOf(getVolumeId());
    }

    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field)
    {
    case VOLUME_NAME:
      return isSetVolumeName();
    case VOLUME_ID:
      return isSetVolumeId();
    }
    throw new IllegalStateException();
  }

  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof VolumeNameIdMap))
      return equals((VolumeNameIdMap)that);
    return false;
  }

  /**
   * The name must be absent on both sides, or present and equal on both. The id is treated as
   * always present, so only its values are compared and its flag is ignored. For example, two
   * structs holding id 0 are equal even if only one has the flag set.
   */
  public boolean equals(VolumeNameIdMap that)
  {
    if (that == null) {
      return false;
    }
    boolean this_present_volumeName = isSetVolumeName();
    boolean that_present_volumeName = that.isSetVolumeName();
    if ((this_present_volumeName) || (that_present_volumeName)) {
      if (!(this_present_volumeName) || (!that_present_volumeName)) {
        return false;
      }
      if (!this.volumeName.equals(that.volumeName)) {
        return false;
      }
    }

    boolean this_present_volumeId = true;
    boolean that_present_volumeId = true;
    if ((this_present_volumeId) || (that_present_volumeId)) {
      if ((!this_present_volumeId) || (!that_present_volumeId)) {
        return false;
      }
      if (this.volumeId != that.volumeId)
        return false;
    }
    return true;
  }

  public int hashCode()
  {
    return 0;
  }

  /**
   * Differing classes are ordered by class name. Otherwise fields are compared in id order: an
   * unset field sorts before a set one, and values are compared only when both sides have them
   * set.
   */
  public int compareTo(VolumeNameIdMap other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    VolumeNameIdMap typedOther = other;

    lastComparison = Boolean.valueOf(isSetVolumeName()).compareTo(Boolean.valueOf(typedOther.isSetVolumeName()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVolumeName()) {
      lastComparison = TBaseHelper.compareTo(this.volumeName, typedOther.volumeName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVolumeId()).compareTo(Boolean.valueOf(typedOther.isSetVolumeId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVolumeId()) {
      lastComparison = TBaseHelper.compareTo(this.volumeId, typedOther.volumeId);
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
   * Loops until a STOP field (type 0) arrives. A known id with an unexpected type, or an unknown
   * id, is skipped, so that field keeps whatever value it held before the call.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    TField field = iprot.readFieldBegin();
    while (field.type != 0) {
      switch (field.id) {
      case 1:
        if (field.type == 11) {
          this.volumeName = iprot.readString();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }break;
      case 2:
        if (field.type == 10) {
          this.volumeId = iprot.readI64();
          // Raising the flag here makes isSetVolumeId report a value that came off the wire.
          setVolumeIdIsSet(true);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }break;
      default:
        TProtocolUtil.skip(iprot, field.type);
      }

      iprot.readFieldEnd();
      field = iprot.readFieldBegin();
    }
    iprot.readStructEnd();
    validate();
  }

  /**
   * A null name is left out of the output, but the id is written unconditionally, so a reader
   * always sees it as set.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.volumeName != null) {
      oprot.writeFieldBegin(VOLUME_NAME_FIELD_DESC);
      oprot.writeString(this.volumeName);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(VOLUME_ID_FIELD_DESC);
    oprot.writeI64(this.volumeId);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("VolumeNameIdMap(");
    boolean first = true;

    sb.append("volumeName:");
    if (this.volumeName == null) {
      sb.append("null");
    } else {
      sb.append(this.volumeName);
    }
    // first is cleared just before its only test, so the separator is always appended.
    first = false;
    if (!first) sb.append(", ");
    sb.append("volumeId:");
    sb.append(this.volumeId);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException
  {
  }

  /**
   * Java serialization is delegated to write over the object stream with the compact protocol;
   * TException is wrapped because this hook may only throw IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te); }
  }

  /**
   * Field initializers do not run during deserialization, so the flag set is created here before
   * read raises bits in it.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try { this.__isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    }
    catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Records each field's default requirement and value type, string or i64, and registers the map
   * with FieldMetaData under this class so generic Thrift code can find it.
   */
  static
  {
    Map tmpMap = new EnumMap(_Fields.class);
    tmpMap.put(_Fields.VOLUME_NAME, new FieldMetaData("volumeName", (byte)3, new FieldValueMetaData((byte)11)));

    tmpMap.put(_Fields.VOLUME_ID, new FieldMetaData("volumeId", (byte)3, new FieldValueMetaData((byte)10)));

    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(VolumeNameIdMap.class, metaDataMap);
  }
}
