/*
 * Carries two 32-bit counts, an access count and a number of blocks, as a Thrift struct exchanged
 * over a TProtocol, with copying, ordering and Java serialization. Both fields are primitives, so
 * their presence lives in bits 0 and 1 of a BitSet. Setters raise those bits, unset methods lower
 * them, and read raises each bit as its field arrives. write always emits both fields. Java
 * serialization reuses read and write through the compact protocol, and _Fields with metaDataMap
 * let generic code reach the fields by wire id or name.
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

public class WorkingSetBucket implements TBase<WorkingSetBucket, WorkingSetBucket._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("WorkingSetBucket");

  /**
   * Both fields use type code 8, a Thrift i32, under wire ids 1 and 2.
   */
  private static final TField ACCESS_COUNT_FIELD_DESC = new TField("accessCount", (byte)8, (short)1);
  private static final TField NUM_BLOCKS_FIELD_DESC = new TField("numBlocks", (byte)8, (short)2);

  public int accessCount;
  public int numBlocks;

  /**
   * Binds each field to its wire id and name: id lookup is a switch, and name lookup uses byName,
   * filled by the static block below.
   */
  public enum _Fields implements TFieldIdEnum
  {
    ACCESS_COUNT((short)1, "accessCount"),
    NUM_BLOCKS((short)2, "numBlocks");

    private static final Map<String, _Fields> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    public static _Fields findByThriftId(int fieldId)
    {
      switch(fieldId) {
      case 1:
        return ACCESS_COUNT;
      case 2:
        return NUM_BLOCKS;
      }
      // Ids other than 1 and 2 give null; findByThriftIdOrThrow turns that into an
      // IllegalArgumentException naming the id.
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

    static
    {
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byName.put(field.getFieldName(), field);
    } }

  /**
   * Bit positions for the two presence flags; the accessors below use the literals 0 and 1
   * directly.
   */
  private static final int __ACCESSCOUNT_ISSET_ID = 0;
  private static final int __NUMBLOCKS_ISSET_ID = 1;
  private BitSet __isset_bit_vector = new BitSet(2);
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  public WorkingSetBucket()
  {
  }

  /**
   * Both flags are raised, so isSet reports true even when a value passed in is 0.
   */
  public WorkingSetBucket(int accessCount, int numBlocks)
  {
    this();
    this.accessCount = accessCount;
    setAccessCountIsSet(true);
    this.numBlocks = numBlocks;
    setNumBlocksIsSet(true);
  }

  /**
   * Flags are copied before values so the copy answers isSet identically; as both fields are ints,
   * nothing further needs duplicating.
   */
  public WorkingSetBucket(WorkingSetBucket other)
  {
    this.__isset_bit_vector.clear();
    this.__isset_bit_vector.or(other.__isset_bit_vector);
    this.accessCount = other.accessCount;
    this.numBlocks = other.numBlocks;
  }

  public WorkingSetBucket deepCopy()
  {
    return new WorkingSetBucket(this);
  }

  /**
   * Each flag is lowered and its value zeroed, leaving the bucket as (0, 0) with neither field
   * set.
   */
  public void clear()
  {
    setAccessCountIsSet(false);
    this.accessCount = 0;
    setNumBlocksIsSet(false);
    this.numBlocks = 0;
  }

  public int getAccessCount()
  {
    return this.accessCount;
  }

  public WorkingSetBucket setAccessCount(int accessCount) {
    this.accessCount = accessCount;
    setAccessCountIsSet(true);
    return this;
  }

  /**
   * Only bit 0 is lowered; getAccessCount still returns the stored number.
   */
  public void unsetAccessCount() {
    this.__isset_bit_vector.clear(0);
  }

  public boolean isSetAccessCount()
  {
    return this.__isset_bit_vector.get(0);
  }

  public void setAccessCountIsSet(boolean value) {
    this.__isset_bit_vector.set(0, value);
  }

  public int getNumBlocks()
  {
    return this.numBlocks;
  }

  public WorkingSetBucket setNumBlocks(int numBlocks) {
    this.numBlocks = numBlocks;
    setNumBlocksIsSet(true);
    return this;
  }

  public void unsetNumBlocks() {
    this.__isset_bit_vector.clear(1);
  }

  public boolean isSetNumBlocks()
  {
    return this.__isset_bit_vector.get(1);
  }

  public void setNumBlocksIsSet(boolean value) {
    this.__isset_bit_vector.set(1, value);
  }

  /**
   * A null value unsets the field; any other value must be an Integer, or the cast throws
   * ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field)
    {
    case ACCESS_COUNT:
      if (value == null)
        unsetAccessCount();
      else
        setAccessCount(((Integer)value).intValue());
      break;

    case NUM_BLOCKS:
      if (value == null)
        unsetNumBlocks();
      else
        setNumBlocks(((Integer)value).intValue());
      break;
    }
  }

  public Object getFieldValue(_Fields field)
  {
    switch (field)
    {
    case ACCESS_COUNT:
      // Boxing means an unset count is returned as its stored int, never as null.
      return Integer.valueOf(getAccessCount());

    case NUM_BLOCKS:
      return Integer.valueOf(getNumBlocks());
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
    case ACCESS_COUNT:
      return isSetAccessCount();
    case NUM_BLOCKS:
      return isSetNumBlocks();
    }
    throw new IllegalStateException();
  }

  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof WorkingSetBucket))
      return equals((WorkingSetBucket)that);
    return false;
  }

  /**
   * Both fields are treated as always present, so equality compares only the two ints and ignores
   * the flags. For example, (5, 0) with numBlocks unset equals (5, 0) with it set.
   */
  public boolean equals(WorkingSetBucket that)
  {
    if (that == null) {
      return false;
    }
    boolean this_present_accessCount = true;
    boolean that_present_accessCount = true;
    if ((this_present_accessCount) || (that_present_accessCount)) {
      if ((!this_present_accessCount) || (!that_present_accessCount)) {
        return false;
      }
      if (this.accessCount != that.accessCount) {
        return false;
      }
    }
    boolean this_present_numBlocks = true;
    boolean that_present_numBlocks = true;
    if ((this_present_numBlocks) || (that_present_numBlocks)) {
      if ((!this_present_numBlocks) || (!that_present_numBlocks)) {
        return false;
      }
      if (this.numBlocks != that.numBlocks) {
        return false;
      }
    }
    return true;
  }

  public int hashCode()
  {
    return 0;
  }

  /**
   * Fields are compared in id order, flags before values. For example, a bucket with accessCount
   * unset against one with accessCount 3 returns a negative result from the flag comparison (false
   * sorts before true), without looking at either count.
   */
  public int compareTo(WorkingSetBucket other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    WorkingSetBucket typedOther = other;

    lastComparison = Boolean.valueOf(isSetAccessCount()).compareTo(Boolean.valueOf(typedOther.isSetAccessCount()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAccessCount()) {
      lastComparison = TBaseHelper.compareTo(this.accessCount, typedOther.accessCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumBlocks()).compareTo(Boolean.valueOf(typedOther.isSetNumBlocks()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumBlocks()) {
      lastComparison = TBaseHelper.compareTo(this.numBlocks, typedOther.numBlocks);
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
   * Reads until a STOP field (type 0). An i32 under id 1 or 2 is stored and flagged; anything else
   * is skipped, and that field keeps its previous value.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    TField field = iprot.readFieldBegin();
    while (field.type != 0) {
      switch (field.id) {
      case 1:
        if (field.type == 8) {
          this.accessCount = iprot.readI32();
          setAccessCountIsSet(true);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }break;
      case 2:
        if (field.type == 8) {
          this.numBlocks = iprot.readI32();
          setNumBlocksIsSet(true);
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
   * Both counts are written whether or not their flags are set, so the reader flags both.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(ACCESS_COUNT_FIELD_DESC);
    oprot.writeI32(this.accessCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_BLOCKS_FIELD_DESC);
    oprot.writeI32(this.numBlocks);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("WorkingSetBucket(");
    boolean first = true;

    sb.append("accessCount:");
    sb.append(this.accessCount);
    first = false;
    // first was cleared on the line before, so this separator is always written.
    if (!first) sb.append(", ");
    sb.append("numBlocks:");
    sb.append(this.numBlocks);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException
  {
  }

  /**
   * Java serialization goes through write with the compact protocol, wrapping TException in
   * IOException as this hook requires.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te); }
  }

  /**
   * Field initializers are skipped during deserialization, so the flag set is built here before
   * read raises bits 0 and 1.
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
   * Registers default-requirement i32 metadata for both fields with FieldMetaData, keyed by this
   * class.
   */
  static
  {
    Map tmpMap = new EnumMap(_Fields.class);
    tmpMap.put(_Fields.ACCESS_COUNT, new FieldMetaData("accessCount", (byte)3, new FieldValueMetaData((byte)8)));

    tmpMap.put(_Fields.NUM_BLOCKS, new FieldMetaData("numBlocks", (byte)3, new FieldValueMetaData((byte)8)));

    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(WorkingSetBucket.class, metaDataMap);
  }
}
