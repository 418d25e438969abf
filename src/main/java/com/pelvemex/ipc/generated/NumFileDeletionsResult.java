/*
 * Holds three counters, one 64-bit count and two 32-bit queue depths, as a Thrift struct that can
 * travel over any TProtocol. A BitSet records which of the three values has been assigned: the
 * setters and read() turn its bits on, and the unset methods and clear() turn them off. read()
 * fills fields from a protocol by numeric field id and skips unknown ids or mismatched types,
 * while write() always emits all three fields followed by a stop marker. The _Fields enum and
 * metaDataMap let generic Thrift code reach the fields by id or name through setFieldValue,
 * getFieldValue and isSet. Java serialization is routed through the compact protocol.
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

@SuppressWarnings({ "all", "unchecked", "unused" })
public class NumFileDeletionsResult
  implements TBase<NumFileDeletionsResult, NumFileDeletionsResult._Fields>, Serializable, Cloneable
{
  private static final TStruct STRUCT_DESC = new TStruct("NumFileDeletionsResult");
  // Wire descriptors pair each field name with its Thrift type code (10 is I64, 8 is I32) and
  // field id 1, 2 or 3; read() checks incoming fields against these same ids and codes, so the two
  // must change together.
  private static final TField NUM_LIVE_FILE_DELETIONS_FIELD_DESC = new TField("numLiveFileDeletions", (byte)10, (short)1);
  private static final TField SMALL_FILES_QUEUE_DEPTH_FIELD_DESC = new TField("smallFilesQueueDepth", (byte)8, (short)2);
  private static final TField LARGE_FILES_QUEUE_DEPTH_FIELD_DESC = new TField("largeFilesQueueDepth", (byte)8, (short)3);
  public long numLiveFileDeletions;
  public int smallFilesQueueDepth;
  public int largeFilesQueueDepth;
  // Bit positions in __isset_bit_vector; the accessors below use the literals 0, 1 and 2 directly
  // rather than these constants, so any renumbering has to be made in both places.
  private static final int __NUMLIVEFILEDELETIONS_ISSET_ID = 0;
  private static final int __SMALLFILESQUEUEDEPTH_ISSET_ID = 1;
  private static final int __LARGEFILESQUEUEDEPTH_ISSET_ID = 2;

  public enum _Fields
    implements TFieldIdEnum
  {
    /**
     * Each constant binds a wire id to a field name; findByThriftId uses its own switch, so a new
     * constant also needs a new case there.
     */
    NUM_LIVE_FILE_DELETIONS((short)1, "numLiveFileDeletions"), SMALL_FILES_QUEUE_DEPTH((short)2, "smallFilesQueueDepth"), LARGE_FILES_QUEUE_DEPTH((short)3, "largeFilesQueueDepth");

    /**
     * Name-to-constant index, filled once by the static block at the end of the enum from each
     * constant's field name.
     */
    private static final Map<String, _Fields> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Returns null for any id outside 1 to 3, for example 4, so callers can treat unknown ids as
     * fields to ignore.
     */
    public static _Fields findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1:
        return NUM_LIVE_FILE_DELETIONS;
      case 2:
        return SMALL_FILES_QUEUE_DEPTH;
      case 3:
        return LARGE_FILES_QUEUE_DEPTH;
      }
      return null;
    }

    /**
     * Same lookup as findByThriftId, but an unknown id throws IllegalArgumentException instead of
     * returning null.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    public static _Fields findByName(String name) {
      return (_Fields)byName.get(name);
    }

    private _Fields(short thriftId, String fieldName)
    {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return this._thriftId;
    }

    public String getFieldName() {
      return this._fieldName;
    }
    static {
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byName.put(field.getFieldName(), field); 
    }
  }

  // Presence flags, with bit 0 for numLiveFileDeletions, bit 1 for smallFilesQueueDepth and bit 2
  // for largeFilesQueueDepth; a primitive field alone cannot show whether 0 was assigned or just
  // defaulted.
  private BitSet __isset_bit_vector = new BitSet(3);
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  public NumFileDeletionsResult()
  {
  }

  // Assigns all three values and marks every one as set, so isSet reports true for each field.
  public NumFileDeletionsResult(long numLiveFileDeletions, int smallFilesQueueDepth, int largeFilesQueueDepth)
  {
    this();
    this.numLiveFileDeletions = numLiveFileDeletions;
    setNumLiveFileDeletionsIsSet(true);
    this.smallFilesQueueDepth = smallFilesQueueDepth;
    setSmallFilesQueueDepthIsSet(true);
    this.largeFilesQueueDepth = largeFilesQueueDepth;
    setLargeFilesQueueDepthIsSet(true);
  }

  public NumFileDeletionsResult(NumFileDeletionsResult other)
  {
    // Clearing and then OR-ing copies the other object's presence flags exactly, leaving this
    // object's bit vector as its own instance rather than a shared one.
    this.__isset_bit_vector.clear();
    this.__isset_bit_vector.or(other.__isset_bit_vector);

    this.numLiveFileDeletions = other.numLiveFileDeletions;

    this.smallFilesQueueDepth = other.smallFilesQueueDepth;

    this.largeFilesQueueDepth = other.largeFilesQueueDepth;
  }

  public NumFileDeletionsResult deepCopy()
  {
    return new NumFileDeletionsResult(this);
  }

  // Returns the object to its freshly constructed state: every value is 0 and every presence bit
  // is off.
  public void clear()
  {
    setNumLiveFileDeletionsIsSet(false);
    this.numLiveFileDeletions = 0L;
    setSmallFilesQueueDepthIsSet(false);
    this.smallFilesQueueDepth = 0;
    setLargeFilesQueueDepthIsSet(false);
    this.largeFilesQueueDepth = 0;
  }

  public long getNumLiveFileDeletions()
  {
    return this.numLiveFileDeletions;
  }

  // Assigning the value also marks it as set; returning this allows chained calls such as
  // setNumLiveFileDeletions(5).setSmallFilesQueueDepth(2).
  public NumFileDeletionsResult setNumLiveFileDeletions(long numLiveFileDeletions)
  {
    this.numLiveFileDeletions = numLiveFileDeletions;
    setNumLiveFileDeletionsIsSet(true);

    return this;
  }

  // Only the presence bit is cleared; the stored number stays as it was, so the getter still
  // returns the old value.
  public void unsetNumLiveFileDeletions()
  {
    this.__isset_bit_vector.clear(0);
  }

  public boolean isSetNumLiveFileDeletions()
  {
    return this.__isset_bit_vector.get(0);
  }

  public void setNumLiveFileDeletionsIsSet(boolean value) {
    this.__isset_bit_vector.set(0, value);
  }

  public int getSmallFilesQueueDepth()
  {
    return this.smallFilesQueueDepth;
  }

  public NumFileDeletionsResult setSmallFilesQueueDepth(int smallFilesQueueDepth)
  {
    this.smallFilesQueueDepth = smallFilesQueueDepth;
    setSmallFilesQueueDepthIsSet(true);

    return this;
  }

  public void unsetSmallFilesQueueDepth()
  {
    this.__isset_bit_vector.clear(1);
  }

  public boolean isSetSmallFilesQueueDepth()
  {
    return this.__isset_bit_vector.get(1);
  }

  public void setSmallFilesQueueDepthIsSet(boolean value) {
    this.__isset_bit_vector.set(1, value);
  }

  public int getLargeFilesQueueDepth()
  {
    return this.largeFilesQueueDepth;
  }

  public NumFileDeletionsResult setLargeFilesQueueDepth(int largeFilesQueueDepth)
  {
    this.largeFilesQueueDepth = largeFilesQueueDepth;
    setLargeFilesQueueDepthIsSet(true);

    return this;
  }

  public void unsetLargeFilesQueueDepth()
  {
    this.__isset_bit_vector.clear(2);
  }

  public boolean isSetLargeFilesQueueDepth()
  {
    return this.__isset_bit_vector.get(2);
  }

  public void setLargeFilesQueueDepthIsSet(boolean value) {
    this.__isset_bit_vector.set(2, value);
  }

  // A null value unsets the field; any other value is unboxed with a cast, so an Integer passed
  // for NUM_LIVE_FILE_DELETIONS throws ClassCastException.
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case NUM_LIVE_FILE_DELETIONS:
      if (value == null) {
        unsetNumLiveFileDeletions();
      }
      else {
        setNumLiveFileDeletions(((Long)value).longValue());
      }

      break;
    case SMALL_FILES_QUEUE_DEPTH:
      if (value == null) {
        unsetSmallFilesQueueDepth();
      }
      else {
        setSmallFilesQueueDepth(((Integer)value).intValue());
      }

      break;
    case LARGE_FILES_QUEUE_DEPTH:
      if (value == null) {
        unsetLargeFilesQueueDepth();
      }
      else
        setLargeFilesQueueDepth(((Integer)value).intValue());
      break;
    }
  }

  // Boxes whatever value is currently stored, whether or not its presence bit is on.
  public Object getFieldValue(_Fields field)
  {
    switch (field) {
    case NUM_LIVE_FILE_DELETIONS:
      return Long.valueOf(getNumLiveFileDeletions());
    case SMALL_FILES_QUEUE_DEPTH:
      return Integer.valueOf(getSmallFilesQueueDepth());
    case LARGE_FILES_QUEUE_DEPTH:
      return Integer.valueOf(getLargeFilesQueueDepth());
    }
    throw new IllegalStateException();
  }

  // A null field throws IllegalArgumentException; otherwise the answer comes from the matching
  // presence bit.
  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case NUM_LIVE_FILE_DELETIONS:
      return isSetNumLiveFileDeletions();
    case SMALL_FILES_QUEUE_DEPTH:
      return isSetSmallFilesQueueDepth();
    case LARGE_FILES_QUEUE_DEPTH:
      return isSetLargeFilesQueueDepth();
    }
    throw new IllegalStateException();
  }

  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof NumFileDeletionsResult)) {
      return equals((NumFileDeletionsResult)that);
    }
    return false;
  }

  public boolean equals(NumFileDeletionsResult that)
  {
    if (that == null) {
      return false;
    }
    // Each presence flag is fixed to true here, so the outer and inner tests always pass through
    // and equality comes down to the three raw values, with presence bits playing no part.
    boolean this_present_numLiveFileDeletions = true;
    boolean that_present_numLiveFileDeletions = true;
    if ((this_present_numLiveFileDeletions) || (that_present_numLiveFileDeletions)) {
      if ((!this_present_numLiveFileDeletions) || (!that_present_numLiveFileDeletions))
        return false;
      if (this.numLiveFileDeletions != that.numLiveFileDeletions) {
        return false;
      }
    }

    boolean this_present_smallFilesQueueDepth = true;
    boolean that_present_smallFilesQueueDepth = true;
    if ((this_present_smallFilesQueueDepth) || (that_present_smallFilesQueueDepth)) {
      if ((!this_present_smallFilesQueueDepth) || (!that_present_smallFilesQueueDepth))
        return false;
      if (this.smallFilesQueueDepth != that.smallFilesQueueDepth) {
        return false;
      }
    }

    boolean this_present_largeFilesQueueDepth = true;
    boolean that_present_largeFilesQueueDepth = true;
    if ((this_present_largeFilesQueueDepth) || (that_present_largeFilesQueueDepth)) {
      if ((!this_present_largeFilesQueueDepth) || (!that_present_largeFilesQueueDepth))
        return false;
      if (this.largeFilesQueueDepth != that.largeFilesQueueDepth) {
        return false;
      }
    }

    return true;
  }

  public int hashCode()
  {
    return 0;
  }

  // Fields are compared in id order; for each one, an unset field sorts before a set one because
  // false compares below true, and only when both are set are the values compared. For example,
  // with both first fields set to 5 and 7, the result is negative and the later fields are never
  // examined.
  public int compareTo(NumFileDeletionsResult other)
  {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    NumFileDeletionsResult typedOther = other;

    lastComparison = Boolean.valueOf(isSetNumLiveFileDeletions()).compareTo(Boolean.valueOf(typedOther.isSetNumLiveFileDeletions()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumLiveFileDeletions()) {
      lastComparison = TBaseHelper.compareTo(this.numLiveFileDeletions, typedOther.numLiveFileDeletions);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSmallFilesQueueDepth()).compareTo(Boolean.valueOf(typedOther.isSetSmallFilesQueueDepth()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSmallFilesQueueDepth()) {
      lastComparison = TBaseHelper.compareTo(this.smallFilesQueueDepth, typedOther.smallFilesQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLargeFilesQueueDepth()).compareTo(Boolean.valueOf(typedOther.isSetLargeFilesQueueDepth()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLargeFilesQueueDepth()) {
      lastComparison = TBaseHelper.compareTo(this.largeFilesQueueDepth, typedOther.largeFilesQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId)
  {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == 0) {
        break;
      }
      // Each accepted value sets its presence bit immediately after assignment, so a partially
      // read struct reports exactly which fields arrived.
      switch (field.id) {
      case 1:
        if (field.type == 10) {
          this.numLiveFileDeletions = iprot.readI64();
          setNumLiveFileDeletionsIsSet(true); break;
        }
        TProtocolUtil.skip(iprot, field.type);
        break;
      case 2:
        if (field.type == 8) {
          this.smallFilesQueueDepth = iprot.readI32();
          setSmallFilesQueueDepthIsSet(true); break;
        }
        TProtocolUtil.skip(iprot, field.type);
        break;
      case 3:
        if (field.type == 8) {
          this.largeFilesQueueDepth = iprot.readI32();
          setLargeFilesQueueDepthIsSet(true); break;
        }
        TProtocolUtil.skip(iprot, field.type);
        break;
      default:
        TProtocolUtil.skip(iprot, field.type);
      }

      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  // All three fields are written unconditionally, so unset fields go out with whatever value they
  // hold, 0 after construction or clear().
  public void write(TProtocol oprot) throws TException
  {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(NUM_LIVE_FILE_DELETIONS_FIELD_DESC);
    oprot.writeI64(this.numLiveFileDeletions);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SMALL_FILES_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.smallFilesQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LARGE_FILES_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.largeFilesQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  public String toString()
  {
    // The first flag is set to false before every separator check, so a comma always precedes the
    // second and third fields; the output looks like
    // NumFileDeletionsResult(numLiveFileDeletions:5, smallFilesQueueDepth:2,
    // largeFilesQueueDepth:0).
    StringBuilder sb = new StringBuilder("NumFileDeletionsResult(");
    boolean first = true;

    sb.append("numLiveFileDeletions:");
    sb.append(this.numLiveFileDeletions);
    first = false;
    if (!first) sb.append(", ");
    sb.append("smallFilesQueueDepth:");
    sb.append(this.smallFilesQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("largeFilesQueueDepth:");
    sb.append(this.largeFilesQueueDepth);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException
  {
  }

  // Java serialization writes the Thrift compact encoding to the object stream instead of the
  // default field layout, and wraps any TException in an IOException.
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  // Because this class is Serializable and no defaultReadObject call is made, the field
  // initializer does not run during deserialization, so the bit vector must be created here before
  // read() sets its bits.
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    try {
      this.__isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  static
  {
    // Builds per-field metadata keyed by enum constant; requirement code 3 is Thrift's default
    // requirement, and the value types 10 and 8 match the wire descriptors above.
    Map tmpMap = new EnumMap(_Fields.class);
    tmpMap.put(_Fields.NUM_LIVE_FILE_DELETIONS, new FieldMetaData("numLiveFileDeletions", (byte)3, new FieldValueMetaData((byte)10)));

    tmpMap.put(_Fields.SMALL_FILES_QUEUE_DEPTH, new FieldMetaData("smallFilesQueueDepth", (byte)3, new FieldValueMetaData((byte)8)));

    tmpMap.put(_Fields.LARGE_FILES_QUEUE_DEPTH, new FieldMetaData("largeFilesQueueDepth", (byte)3, new FieldValueMetaData((byte)8)));

    metaDataMap = Collections.unmodifiableMap(tmpMap);

    // Registers the read-only map with Thrift's global metadata registry under this class, so
    // generic tools can look the fields up by class.
    FieldMetaData.addStructMetaDataMap(NumFileDeletionsResult.class, metaDataMap);
  }
}
