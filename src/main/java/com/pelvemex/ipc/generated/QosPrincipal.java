/*
 * Carries one principal's twelve quality-of-service values: an identifier string and eleven 32-bit
 * counters for normalized IOPS limits and average queue depths. It moves them over Thrift
 * protocols and Java serialization. The _Fields enum maps wire ids 1 to 12 and names to constants,
 * and metaDataMap describes each field. Presence is tracked in two ways: principalId counts as set
 * when non-null, and each int has a bit in __isset_bit_vector. The constructors, setters, clear,
 * read and the copy constructor all update those bits. write calls validate first, read calls it
 * last, and writeObject/readObject send the same encoding through TCompactProtocol.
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
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase with _Fields as its field-id type, so callers can read, set and test fields by
 * constant through getFieldValue, setFieldValue and isSet as well as through the named accessors.
 */
public class QosPrincipal implements TBase<QosPrincipal, QosPrincipal._Fields>, Serializable, Cloneable   {
  /**
   * Struct descriptor passed to writeStructBegin at the start of write; only its name is set here.
   */
  private static final TStruct STRUCT_DESC = new TStruct("QosPrincipal");

  /**
   * Each descriptor pairs a field name with its wire type and id. The ids 1 to 12 must match the
   * case labels in read and in _Fields.findByThriftId, or values written under one id are skipped
   * or misread by the other side.
   */
  private static final TField PRINCIPAL_ID_FIELD_DESC = new TField("principalId", TType.STRING, (short)1);
  private static final TField MIN_NORMALIZED_IOPS_FIELD_DESC = new TField("minNormalizedIops", TType.I32, (short)2);
  private static final TField MAX_NORMALIZED_IOPS_FIELD_DESC = new TField("maxNormalizedIops", TType.I32, (short)3);
  private static final TField READ_NORMALIZED_IOPS_FIELD_DESC = new TField("readNormalizedIops", TType.I32, (short)4);
  private static final TField WRITE_NORMALIZED_IOPS_FIELD_DESC = new TField("writeNormalizedIops", TType.I32, (short)5);
  private static final TField AVG_READ_ADMIT_QUEUE_DEPTH_FIELD_DESC = new TField("avgReadAdmitQueueDepth", TType.I32, (short)6);
  private static final TField AVG_WRITE_ADMIT_QUEUE_DEPTH_FIELD_DESC = new TField("avgWriteAdmitQueueDepth", TType.I32, (short)7);
  private static final TField AVG_READ_PIPELINE_QUEUE_DEPTH_FIELD_DESC = new TField("avgReadPipelineQueueDepth", TType.I32, (short)8);
  private static final TField AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH_FIELD_DESC = new TField("avgWriteFrontPipelineQueueDepth", TType.I32, (short)9);
  private static final TField AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH_FIELD_DESC = new TField("avgWriteBackPipelineQueueDepth", TType.I32, (short)10);
  private static final TField AVG_SEND_NETWORK_QUEUE_DEPTH_FIELD_DESC = new TField("avgSendNetworkQueueDepth", TType.I32, (short)11);
  private static final TField AVG_THROTTLER_QUEUE_DEPTH_FIELD_DESC = new TField("avgThrottlerQueueDepth", TType.I32, (short)12);

  /**
   * Has no isset bit: it counts as present exactly when non-null, so assigning null is how it is
   * unset.
   */
  public String principalId;
  /**
   * For this and the following ints, a value of 0 looks the same whether it was assigned or never
   * touched; only the matching bit in __isset_bit_vector tells the two apart.
   */
  public int minNormalizedIops;
  public int maxNormalizedIops;
  public int readNormalizedIops;
  public int writeNormalizedIops;
  public int avgReadAdmitQueueDepth;
  public int avgWriteAdmitQueueDepth;
  public int avgReadPipelineQueueDepth;
  public int avgWriteFrontPipelineQueueDepth;
  public int avgWriteBackPipelineQueueDepth;
  public int avgSendNetworkQueueDepth;
  public int avgThrottlerQueueDepth;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the wire id and the field name used in the descriptors above; the ids
     * run from 1 to 12 with no gaps.
     */
    PRINCIPAL_ID((short)1, "principalId"),
    MIN_NORMALIZED_IOPS((short)2, "minNormalizedIops"),
    MAX_NORMALIZED_IOPS((short)3, "maxNormalizedIops"),
    READ_NORMALIZED_IOPS((short)4, "readNormalizedIops"),
    WRITE_NORMALIZED_IOPS((short)5, "writeNormalizedIops"),
    AVG_READ_ADMIT_QUEUE_DEPTH((short)6, "avgReadAdmitQueueDepth"),
    AVG_WRITE_ADMIT_QUEUE_DEPTH((short)7, "avgWriteAdmitQueueDepth"),
    AVG_READ_PIPELINE_QUEUE_DEPTH((short)8, "avgReadPipelineQueueDepth"),
    AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH((short)9, "avgWriteFrontPipelineQueueDepth"),
    AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH((short)10, "avgWriteBackPipelineQueueDepth"),
    AVG_SEND_NETWORK_QUEUE_DEPTH((short)11, "avgSendNetworkQueueDepth"),
    AVG_THROTTLER_QUEUE_DEPTH((short)12, "avgThrottlerQueueDepth");

    /**
     * Lookup table from field name to constant, filled once when the enum class initializes and
     * only read afterwards.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Runs after every constant has been built, so each of the twelve names gets an entry.
      // HashMap lookup is exact and case-sensitive, so "PrincipalId" finds nothing.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Plain switch on the numeric id. Any id outside 1 to 12, such as 0 or 13 from a newer peer,
      // falls to the default and yields null rather than an exception.
      switch(fieldId) {
        case 1: // PRINCIPAL_ID
          return PRINCIPAL_ID;
        case 2: // MIN_NORMALIZED_IOPS
          return MIN_NORMALIZED_IOPS;
        case 3: // MAX_NORMALIZED_IOPS
          return MAX_NORMALIZED_IOPS;
        case 4: // READ_NORMALIZED_IOPS
          return READ_NORMALIZED_IOPS;
        case 5: // WRITE_NORMALIZED_IOPS
          return WRITE_NORMALIZED_IOPS;
        case 6: // AVG_READ_ADMIT_QUEUE_DEPTH
          return AVG_READ_ADMIT_QUEUE_DEPTH;
        case 7: // AVG_WRITE_ADMIT_QUEUE_DEPTH
          return AVG_WRITE_ADMIT_QUEUE_DEPTH;
        case 8: // AVG_READ_PIPELINE_QUEUE_DEPTH
          return AVG_READ_PIPELINE_QUEUE_DEPTH;
        case 9: // AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH
          return AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH;
        case 10: // AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH
          return AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH;
        case 11: // AVG_SEND_NETWORK_QUEUE_DEPTH
          return AVG_SEND_NETWORK_QUEUE_DEPTH;
        case 12: // AVG_THROTTLER_QUEUE_DEPTH
          return AVG_THROTTLER_QUEUE_DEPTH;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but turns the null for an unknown id into an error. For
      // example, 13 produces "Field 13 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Returns null both for an unknown name and for a null name, since HashMap.get accepts null
      // keys.
      return byName.get(name);
    }

    /**
     * Short because Thrift field ids are 16-bit on the wire.
     */
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Enum constructors run once per constant during class initialization.
     */
    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Returns the same id that findByThriftId maps back to this constant.
     */
    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __MINNORMALIZEDIOPS_ISSET_ID = 0;
  /**
   * Bit positions 0 to 10, one per int field in declaration order. principalId takes no position,
   * so the ids are each one below the Thrift ids of their fields.
   */
  private static final int __MAXNORMALIZEDIOPS_ISSET_ID = 1;
  private static final int __READNORMALIZEDIOPS_ISSET_ID = 2;
  private static final int __WRITENORMALIZEDIOPS_ISSET_ID = 3;
  private static final int __AVGREADADMITQUEUEDEPTH_ISSET_ID = 4;
  private static final int __AVGWRITEADMITQUEUEDEPTH_ISSET_ID = 5;
  private static final int __AVGREADPIPELINEQUEUEDEPTH_ISSET_ID = 6;
  private static final int __AVGWRITEFRONTPIPELINEQUEUEDEPTH_ISSET_ID = 7;
  private static final int __AVGWRITEBACKPIPELINEQUEUEDEPTH_ISSET_ID = 8;
  private static final int __AVGSENDNETWORKQUEUEDEPTH_ISSET_ID = 9;
  private static final int __AVGTHROTTLERQUEUEDEPTH_ISSET_ID = 10;
  /**
   * One flag per int field. BitSet grows on demand, so the initial size is only a hint, and a
   * cleared bit reads as false.
   */
  private BitSet __isset_bit_vector = new BitSet(11);

  /**
   * Per-field metadata keyed by constant: name, requirement level (DEFAULT for all twelve) and
   * wire type.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in declaration order, so iterating the map visits fields in wire-id
    // order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.PRINCIPAL_ID, new FieldMetaData("principalId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MIN_NORMALIZED_IOPS, new FieldMetaData("minNormalizedIops", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.MAX_NORMALIZED_IOPS, new FieldMetaData("maxNormalizedIops", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.READ_NORMALIZED_IOPS, new FieldMetaData("readNormalizedIops", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.WRITE_NORMALIZED_IOPS, new FieldMetaData("writeNormalizedIops", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_READ_ADMIT_QUEUE_DEPTH, new FieldMetaData("avgReadAdmitQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_WRITE_ADMIT_QUEUE_DEPTH, new FieldMetaData("avgWriteAdmitQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_READ_PIPELINE_QUEUE_DEPTH, new FieldMetaData("avgReadPipelineQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH, new FieldMetaData("avgWriteFrontPipelineQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH, new FieldMetaData("avgWriteBackPipelineQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_SEND_NETWORK_QUEUE_DEPTH, new FieldMetaData("avgSendNetworkQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AVG_THROTTLER_QUEUE_DEPTH, new FieldMetaData("avgThrottlerQueueDepth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    // Wrapped read-only so shared static metadata cannot be changed by callers.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's global per-class metadata registry, where library code can
    // look up this struct's field layout by class.
    FieldMetaData.addStructMetaDataMap(QosPrincipal.class, metaDataMap);
  }

  /**
   * Leaves principalId null, every int 0 and every isset bit clear, so isSet returns false for all
   * twelve fields.
   */
  public QosPrincipal() {
  }

  /**
   * Assigns all twelve fields and sets all eleven int bits. principalId is still unset afterwards
   * if null is passed.
   */
  public QosPrincipal(
    String principalId,
    int minNormalizedIops,
    int maxNormalizedIops,
    int readNormalizedIops,
    int writeNormalizedIops,
    int avgReadAdmitQueueDepth,
    int avgWriteAdmitQueueDepth,
    int avgReadPipelineQueueDepth,
    int avgWriteFrontPipelineQueueDepth,
    int avgWriteBackPipelineQueueDepth,
    int avgSendNetworkQueueDepth,
    int avgThrottlerQueueDepth)
  {
    // Runs the no-arg constructor so the field initializer that creates __isset_bit_vector is in
    // place before any bit is set.
    this();
    this.principalId = principalId;
    this.minNormalizedIops = minNormalizedIops;
    // Each int assignment is followed by its bit, because assigning the public field directly
    // leaves isSet reporting false.
    setMinNormalizedIopsIsSet(true);
    this.maxNormalizedIops = maxNormalizedIops;
    setMaxNormalizedIopsIsSet(true);
    this.readNormalizedIops = readNormalizedIops;
    setReadNormalizedIopsIsSet(true);
    this.writeNormalizedIops = writeNormalizedIops;
    setWriteNormalizedIopsIsSet(true);
    this.avgReadAdmitQueueDepth = avgReadAdmitQueueDepth;
    setAvgReadAdmitQueueDepthIsSet(true);
    this.avgWriteAdmitQueueDepth = avgWriteAdmitQueueDepth;
    setAvgWriteAdmitQueueDepthIsSet(true);
    this.avgReadPipelineQueueDepth = avgReadPipelineQueueDepth;
    setAvgReadPipelineQueueDepthIsSet(true);
    this.avgWriteFrontPipelineQueueDepth = avgWriteFrontPipelineQueueDepth;
    setAvgWriteFrontPipelineQueueDepthIsSet(true);
    this.avgWriteBackPipelineQueueDepth = avgWriteBackPipelineQueueDepth;
    setAvgWriteBackPipelineQueueDepthIsSet(true);
    this.avgSendNetworkQueueDepth = avgSendNetworkQueueDepth;
    setAvgSendNetworkQueueDepthIsSet(true);
    this.avgThrottlerQueueDepth = avgThrottlerQueueDepth;
    setAvgThrottlerQueueDepthIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public QosPrincipal(QosPrincipal other) {
    // Clearing and then OR-ing copies every bit of other's vector into this one, while keeping
    // this object's own BitSet instance rather than sharing other's.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetPrincipalId()) {
      // The string is shared by reference; Java strings are immutable, so both copies still read
      // the same value.
      this.principalId = other.principalId;
    }
    // Ints are copied whether or not their bits are set, so an unset field keeps whatever leftover
    // value the source held.
    this.minNormalizedIops = other.minNormalizedIops;
    this.maxNormalizedIops = other.maxNormalizedIops;
    this.readNormalizedIops = other.readNormalizedIops;
    this.writeNormalizedIops = other.writeNormalizedIops;
    this.avgReadAdmitQueueDepth = other.avgReadAdmitQueueDepth;
    this.avgWriteAdmitQueueDepth = other.avgWriteAdmitQueueDepth;
    this.avgReadPipelineQueueDepth = other.avgReadPipelineQueueDepth;
    this.avgWriteFrontPipelineQueueDepth = other.avgWriteFrontPipelineQueueDepth;
    this.avgWriteBackPipelineQueueDepth = other.avgWriteBackPipelineQueueDepth;
    this.avgSendNetworkQueueDepth = other.avgSendNetworkQueueDepth;
    this.avgThrottlerQueueDepth = other.avgThrottlerQueueDepth;
  }

  /**
   * Returns a new instance built by the copy constructor, with its own isset vector.
   */
  public QosPrincipal deepCopy() {
    return new QosPrincipal(this);
  }

  /**
   * Returns the object to the state of the no-arg constructor: principalId null, ints 0, all bits
   * clear. For each int the bit is cleared before the value is zeroed; the resulting state is the
   * same either way.
   */
  @Override
  public void clear() {
    this.principalId = null;
    setMinNormalizedIopsIsSet(false);
    this.minNormalizedIops = 0;
    setMaxNormalizedIopsIsSet(false);
    this.maxNormalizedIops = 0;
    setReadNormalizedIopsIsSet(false);
    this.readNormalizedIops = 0;
    setWriteNormalizedIopsIsSet(false);
    this.writeNormalizedIops = 0;
    setAvgReadAdmitQueueDepthIsSet(false);
    this.avgReadAdmitQueueDepth = 0;
    setAvgWriteAdmitQueueDepthIsSet(false);
    this.avgWriteAdmitQueueDepth = 0;
    setAvgReadPipelineQueueDepthIsSet(false);
    this.avgReadPipelineQueueDepth = 0;
    setAvgWriteFrontPipelineQueueDepthIsSet(false);
    this.avgWriteFrontPipelineQueueDepth = 0;
    setAvgWriteBackPipelineQueueDepthIsSet(false);
    this.avgWriteBackPipelineQueueDepth = 0;
    setAvgSendNetworkQueueDepthIsSet(false);
    this.avgSendNetworkQueueDepth = 0;
    setAvgThrottlerQueueDepthIsSet(false);
    this.avgThrottlerQueueDepth = 0;
  }

  /**
   * May return null, which is how an unset principalId shows.
   */
  public String getPrincipalId() {
    return this.principalId;
  }

  /**
   * Returns this so calls can be chained; passing null unsets the field.
   */
  public QosPrincipal setPrincipalId(String principalId) {
    this.principalId = principalId;
    return this;
  }

  /**
   * Nulls the field, which is the only presence marker principalId has.
   */
  public void unsetPrincipalId() {
    this.principalId = null;
  }

  /** Returns true if field principalId is set (has been assigned a value) and false otherwise */
  public boolean isSetPrincipalId() {
    // Presence is derived from the value; there is no separate flag to keep in step.
    return this.principalId != null;
  }

  /**
   * Only false has an effect, nulling the field; true does nothing because a string can't be
   * marked present without a value.
   */
  public void setPrincipalIdIsSet(boolean value) {
    if (!value) {
      this.principalId = null;
    }
  }

  /**
   * Returns the stored value even when the field is unset, in which case it is 0 or whatever was
   * held before the unset.
   */
  public int getMinNormalizedIops() {
    return this.minNormalizedIops;
  }

  /**
   * Assigns and marks present together; the returned this allows chaining such as
   * setMinNormalizedIops(10).setMaxNormalizedIops(500).
   */
  public QosPrincipal setMinNormalizedIops(int minNormalizedIops) {
    this.minNormalizedIops = minNormalizedIops;
    setMinNormalizedIopsIsSet(true);
    return this;
  }

  public void unsetMinNormalizedIops() {
    // Clears only the flag and keeps the value. After setMinNormalizedIops(5) and then this call,
    // isSetMinNormalizedIops() is false, yet getMinNormalizedIops() still returns 5 and write
    // still sends 5.
    __isset_bit_vector.clear(__MINNORMALIZEDIOPS_ISSET_ID);
  }

  /** Returns true if field minNormalizedIops is set (has been assigned a value) and false otherwise */
  public boolean isSetMinNormalizedIops() {
    // Reads bit 0 of the shared vector; a bit that was never set reads as false.
    return __isset_bit_vector.get(__MINNORMALIZEDIOPS_ISSET_ID);
  }

  public void setMinNormalizedIopsIsSet(boolean value) {
    // Changes only the flag, not the stored int, so setting it to true marks the current value, 0
    // by default, as present.
    __isset_bit_vector.set(__MINNORMALIZEDIOPS_ISSET_ID, value);
  }

  public int getMaxNormalizedIops() {
    return this.maxNormalizedIops;
  }

  /**
   * Same pattern as the minimum: assign, set bit 1, return this. Each later int setter uses its
   * own bit from the table of isset ids.
   */
  public QosPrincipal setMaxNormalizedIops(int maxNormalizedIops) {
    this.maxNormalizedIops = maxNormalizedIops;
    setMaxNormalizedIopsIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 only; the stored maximum remains and is still written by write.
   */
  public void unsetMaxNormalizedIops() {
    __isset_bit_vector.clear(__MAXNORMALIZEDIOPS_ISSET_ID);
  }

  /** Returns true if field maxNormalizedIops is set (has been assigned a value) and false otherwise */
  public boolean isSetMaxNormalizedIops() {
    return __isset_bit_vector.get(__MAXNORMALIZEDIOPS_ISSET_ID);
  }

  public void setMaxNormalizedIopsIsSet(boolean value) {
    __isset_bit_vector.set(__MAXNORMALIZEDIOPS_ISSET_ID, value);
  }

  /**
   * The getters and setters for the remaining nine ints follow the same pattern, each tied to one
   * isset id.
   */
  public int getReadNormalizedIops() {
    return this.readNormalizedIops;
  }

  public QosPrincipal setReadNormalizedIops(int readNormalizedIops) {
    this.readNormalizedIops = readNormalizedIops;
    setReadNormalizedIopsIsSet(true);
    return this;
  }

  /**
   * Clears bit 2; the read value stays in the field.
   */
  public void unsetReadNormalizedIops() {
    __isset_bit_vector.clear(__READNORMALIZEDIOPS_ISSET_ID);
  }

  /** Returns true if field readNormalizedIops is set (has been assigned a value) and false otherwise */
  public boolean isSetReadNormalizedIops() {
    return __isset_bit_vector.get(__READNORMALIZEDIOPS_ISSET_ID);
  }

  public void setReadNormalizedIopsIsSet(boolean value) {
    __isset_bit_vector.set(__READNORMALIZEDIOPS_ISSET_ID, value);
  }

  public int getWriteNormalizedIops() {
    return this.writeNormalizedIops;
  }

  public QosPrincipal setWriteNormalizedIops(int writeNormalizedIops) {
    this.writeNormalizedIops = writeNormalizedIops;
    setWriteNormalizedIopsIsSet(true);
    return this;
  }

  /**
   * Clears bit 3; the write value stays in the field.
   */
  public void unsetWriteNormalizedIops() {
    __isset_bit_vector.clear(__WRITENORMALIZEDIOPS_ISSET_ID);
  }

  /** Returns true if field writeNormalizedIops is set (has been assigned a value) and false otherwise */
  public boolean isSetWriteNormalizedIops() {
    return __isset_bit_vector.get(__WRITENORMALIZEDIOPS_ISSET_ID);
  }

  public void setWriteNormalizedIopsIsSet(boolean value) {
    __isset_bit_vector.set(__WRITENORMALIZEDIOPS_ISSET_ID, value);
  }

  public int getAvgReadAdmitQueueDepth() {
    return this.avgReadAdmitQueueDepth;
  }

  public QosPrincipal setAvgReadAdmitQueueDepth(int avgReadAdmitQueueDepth) {
    this.avgReadAdmitQueueDepth = avgReadAdmitQueueDepth;
    setAvgReadAdmitQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 4 without touching avgReadAdmitQueueDepth.
   */
  public void unsetAvgReadAdmitQueueDepth() {
    __isset_bit_vector.clear(__AVGREADADMITQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgReadAdmitQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgReadAdmitQueueDepth() {
    return __isset_bit_vector.get(__AVGREADADMITQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgReadAdmitQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGREADADMITQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgWriteAdmitQueueDepth() {
    return this.avgWriteAdmitQueueDepth;
  }

  public QosPrincipal setAvgWriteAdmitQueueDepth(int avgWriteAdmitQueueDepth) {
    this.avgWriteAdmitQueueDepth = avgWriteAdmitQueueDepth;
    setAvgWriteAdmitQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 5 without touching avgWriteAdmitQueueDepth.
   */
  public void unsetAvgWriteAdmitQueueDepth() {
    __isset_bit_vector.clear(__AVGWRITEADMITQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgWriteAdmitQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgWriteAdmitQueueDepth() {
    return __isset_bit_vector.get(__AVGWRITEADMITQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgWriteAdmitQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGWRITEADMITQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgReadPipelineQueueDepth() {
    return this.avgReadPipelineQueueDepth;
  }

  public QosPrincipal setAvgReadPipelineQueueDepth(int avgReadPipelineQueueDepth) {
    this.avgReadPipelineQueueDepth = avgReadPipelineQueueDepth;
    setAvgReadPipelineQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 6 without touching avgReadPipelineQueueDepth.
   */
  public void unsetAvgReadPipelineQueueDepth() {
    __isset_bit_vector.clear(__AVGREADPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgReadPipelineQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgReadPipelineQueueDepth() {
    return __isset_bit_vector.get(__AVGREADPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgReadPipelineQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGREADPIPELINEQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgWriteFrontPipelineQueueDepth() {
    return this.avgWriteFrontPipelineQueueDepth;
  }

  public QosPrincipal setAvgWriteFrontPipelineQueueDepth(int avgWriteFrontPipelineQueueDepth) {
    this.avgWriteFrontPipelineQueueDepth = avgWriteFrontPipelineQueueDepth;
    setAvgWriteFrontPipelineQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 7 without touching avgWriteFrontPipelineQueueDepth.
   */
  public void unsetAvgWriteFrontPipelineQueueDepth() {
    __isset_bit_vector.clear(__AVGWRITEFRONTPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgWriteFrontPipelineQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgWriteFrontPipelineQueueDepth() {
    return __isset_bit_vector.get(__AVGWRITEFRONTPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgWriteFrontPipelineQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGWRITEFRONTPIPELINEQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgWriteBackPipelineQueueDepth() {
    return this.avgWriteBackPipelineQueueDepth;
  }

  public QosPrincipal setAvgWriteBackPipelineQueueDepth(int avgWriteBackPipelineQueueDepth) {
    this.avgWriteBackPipelineQueueDepth = avgWriteBackPipelineQueueDepth;
    setAvgWriteBackPipelineQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 8 without touching avgWriteBackPipelineQueueDepth.
   */
  public void unsetAvgWriteBackPipelineQueueDepth() {
    __isset_bit_vector.clear(__AVGWRITEBACKPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgWriteBackPipelineQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgWriteBackPipelineQueueDepth() {
    return __isset_bit_vector.get(__AVGWRITEBACKPIPELINEQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgWriteBackPipelineQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGWRITEBACKPIPELINEQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgSendNetworkQueueDepth() {
    return this.avgSendNetworkQueueDepth;
  }

  public QosPrincipal setAvgSendNetworkQueueDepth(int avgSendNetworkQueueDepth) {
    this.avgSendNetworkQueueDepth = avgSendNetworkQueueDepth;
    setAvgSendNetworkQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 9 without touching avgSendNetworkQueueDepth.
   */
  public void unsetAvgSendNetworkQueueDepth() {
    __isset_bit_vector.clear(__AVGSENDNETWORKQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgSendNetworkQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgSendNetworkQueueDepth() {
    return __isset_bit_vector.get(__AVGSENDNETWORKQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgSendNetworkQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGSENDNETWORKQUEUEDEPTH_ISSET_ID, value);
  }

  public int getAvgThrottlerQueueDepth() {
    return this.avgThrottlerQueueDepth;
  }

  public QosPrincipal setAvgThrottlerQueueDepth(int avgThrottlerQueueDepth) {
    this.avgThrottlerQueueDepth = avgThrottlerQueueDepth;
    setAvgThrottlerQueueDepthIsSet(true);
    return this;
  }

  /**
   * Clears bit 10, the highest position, without touching avgThrottlerQueueDepth.
   */
  public void unsetAvgThrottlerQueueDepth() {
    __isset_bit_vector.clear(__AVGTHROTTLERQUEUEDEPTH_ISSET_ID);
  }

  /** Returns true if field avgThrottlerQueueDepth is set (has been assigned a value) and false otherwise */
  public boolean isSetAvgThrottlerQueueDepth() {
    return __isset_bit_vector.get(__AVGTHROTTLERQUEUEDEPTH_ISSET_ID);
  }

  public void setAvgThrottlerQueueDepthIsSet(boolean value) {
    __isset_bit_vector.set(__AVGTHROTTLERQUEUEDEPTH_ISSET_ID, value);
  }

  /**
   * Generic setter used when the field is picked at run time. A null value unsets the field; any
   * other value goes through the matching typed setter, so int bits are set as a side effect.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PRINCIPAL_ID:
      // Null means unset here, not "store zero": for an int field the old value stays and only the
      // flag is cleared.
      if (value == null) {
        unsetPrincipalId();
      } else {
        setPrincipalId((String)value);
      }
      break;

    case MIN_NORMALIZED_IOPS:
      if (value == null) {
        unsetMinNormalizedIops();
      } else {
        // The cast requires a boxed Integer; passing a Long or a String throws ClassCastException
        // before anything is changed.
        setMinNormalizedIops((Integer)value);
      }
      break;

    case MAX_NORMALIZED_IOPS:
      if (value == null) {
        unsetMaxNormalizedIops();
      } else {
        setMaxNormalizedIops((Integer)value);
      }
      break;

    case READ_NORMALIZED_IOPS:
      if (value == null) {
        unsetReadNormalizedIops();
      } else {
        setReadNormalizedIops((Integer)value);
      }
      break;

    case WRITE_NORMALIZED_IOPS:
      if (value == null) {
        unsetWriteNormalizedIops();
      } else {
        setWriteNormalizedIops((Integer)value);
      }
      break;

    case AVG_READ_ADMIT_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgReadAdmitQueueDepth();
      } else {
        setAvgReadAdmitQueueDepth((Integer)value);
      }
      break;

    case AVG_WRITE_ADMIT_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgWriteAdmitQueueDepth();
      } else {
        setAvgWriteAdmitQueueDepth((Integer)value);
      }
      break;

    case AVG_READ_PIPELINE_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgReadPipelineQueueDepth();
      } else {
        setAvgReadPipelineQueueDepth((Integer)value);
      }
      break;

    case AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgWriteFrontPipelineQueueDepth();
      } else {
        setAvgWriteFrontPipelineQueueDepth((Integer)value);
      }
      break;

    case AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgWriteBackPipelineQueueDepth();
      } else {
        setAvgWriteBackPipelineQueueDepth((Integer)value);
      }
      break;

    case AVG_SEND_NETWORK_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgSendNetworkQueueDepth();
      } else {
        setAvgSendNetworkQueueDepth((Integer)value);
      }
      break;

    case AVG_THROTTLER_QUEUE_DEPTH:
      if (value == null) {
        unsetAvgThrottlerQueueDepth();
      } else {
        setAvgThrottlerQueueDepth((Integer)value);
      }
      break;

    }
  }

  /**
   * Generic getter for the same dispatch. Int values come back boxed as Integer, and for unset
   * ints the stored value is still returned, not null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PRINCIPAL_ID:
      return getPrincipalId();

    case MIN_NORMALIZED_IOPS:
      // Autoboxing turns the int into an Integer here and in the cases below.
      return getMinNormalizedIops();

    case MAX_NORMALIZED_IOPS:
      return getMaxNormalizedIops();

    case READ_NORMALIZED_IOPS:
      return getReadNormalizedIops();

    case WRITE_NORMALIZED_IOPS:
      return getWriteNormalizedIops();

    case AVG_READ_ADMIT_QUEUE_DEPTH:
      return getAvgReadAdmitQueueDepth();

    case AVG_WRITE_ADMIT_QUEUE_DEPTH:
      return getAvgWriteAdmitQueueDepth();

    case AVG_READ_PIPELINE_QUEUE_DEPTH:
      return getAvgReadPipelineQueueDepth();

    case AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH:
      return getAvgWriteFrontPipelineQueueDepth();

    case AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH:
      return getAvgWriteBackPipelineQueueDepth();

    case AVG_SEND_NETWORK_QUEUE_DEPTH:
      return getAvgSendNetworkQueueDepth();

    case AVG_THROTTLER_QUEUE_DEPTH:
      return getAvgThrottlerQueueDepth();

    }
    // Reached only if a constant had no case above; all twelve are covered. A null field argument
    // fails earlier, at the switch, with NullPointerException.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, rejects null explicitly with IllegalArgumentException before the
    // switch would throw NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PRINCIPAL_ID:
      return isSetPrincipalId();
    case MIN_NORMALIZED_IOPS:
      return isSetMinNormalizedIops();
    case MAX_NORMALIZED_IOPS:
      return isSetMaxNormalizedIops();
    case READ_NORMALIZED_IOPS:
      return isSetReadNormalizedIops();
    case WRITE_NORMALIZED_IOPS:
      return isSetWriteNormalizedIops();
    case AVG_READ_ADMIT_QUEUE_DEPTH:
      return isSetAvgReadAdmitQueueDepth();
    case AVG_WRITE_ADMIT_QUEUE_DEPTH:
      return isSetAvgWriteAdmitQueueDepth();
    case AVG_READ_PIPELINE_QUEUE_DEPTH:
      return isSetAvgReadPipelineQueueDepth();
    case AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH:
      return isSetAvgWriteFrontPipelineQueueDepth();
    case AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH:
      return isSetAvgWriteBackPipelineQueueDepth();
    case AVG_SEND_NETWORK_QUEUE_DEPTH:
      return isSetAvgSendNetworkQueueDepth();
    case AVG_THROTTLER_QUEUE_DEPTH:
      return isSetAvgThrottlerQueueDepth();
    }
    // Only reachable if a constant lacked a case; all twelve are listed.
    throw new IllegalStateException();
  }

  /**
   * Routes any QosPrincipal, including subclasses, to the typed overload; every other type, and
   * null, compares unequal.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof QosPrincipal)
      return this.equals((QosPrincipal)that);
    return false;
  }

  /**
   * Compares field by field and returns false at the first difference.
   */
  public boolean equals(QosPrincipal that) {
    if (that == null)
      return false;

    // principalId is present when non-null; if only one side has it the objects differ, and if
    // both have it the strings are compared with String.equals.
    boolean this_present_principalId = true && this.isSetPrincipalId();
    boolean that_present_principalId = true && that.isSetPrincipalId();
    if (this_present_principalId || that_present_principalId) {
      if (!(this_present_principalId && that_present_principalId))
        return false;
      // Safe from null because both presence flags were checked true just above.
      if (!this.principalId.equals(that.principalId))
        return false;
    }

    // The presence flags for the ints are constant true, so the outer and inner checks always pass
    // and only the raw values are compared. The isset bits play no part: an unset 0 equals an
    // explicitly set 0.
    boolean this_present_minNormalizedIops = true;
    boolean that_present_minNormalizedIops = true;
    if (this_present_minNormalizedIops || that_present_minNormalizedIops) {
      if (!(this_present_minNormalizedIops && that_present_minNormalizedIops))
        return false;
      // A single differing int ends the comparison. For example, 100 versus 200 here returns false
      // without looking at later fields.
      if (this.minNormalizedIops != that.minNormalizedIops)
        return false;
    }

    boolean this_present_maxNormalizedIops = true;
    boolean that_present_maxNormalizedIops = true;
    if (this_present_maxNormalizedIops || that_present_maxNormalizedIops) {
      if (!(this_present_maxNormalizedIops && that_present_maxNormalizedIops))
        return false;
      if (this.maxNormalizedIops != that.maxNormalizedIops)
        return false;
    }

    boolean this_present_readNormalizedIops = true;
    boolean that_present_readNormalizedIops = true;
    if (this_present_readNormalizedIops || that_present_readNormalizedIops) {
      if (!(this_present_readNormalizedIops && that_present_readNormalizedIops))
        return false;
      if (this.readNormalizedIops != that.readNormalizedIops)
        return false;
    }

    boolean this_present_writeNormalizedIops = true;
    boolean that_present_writeNormalizedIops = true;
    if (this_present_writeNormalizedIops || that_present_writeNormalizedIops) {
      if (!(this_present_writeNormalizedIops && that_present_writeNormalizedIops))
        return false;
      if (this.writeNormalizedIops != that.writeNormalizedIops)
        return false;
    }

    boolean this_present_avgReadAdmitQueueDepth = true;
    boolean that_present_avgReadAdmitQueueDepth = true;
    if (this_present_avgReadAdmitQueueDepth || that_present_avgReadAdmitQueueDepth) {
      if (!(this_present_avgReadAdmitQueueDepth && that_present_avgReadAdmitQueueDepth))
        return false;
      if (this.avgReadAdmitQueueDepth != that.avgReadAdmitQueueDepth)
        return false;
    }

    boolean this_present_avgWriteAdmitQueueDepth = true;
    boolean that_present_avgWriteAdmitQueueDepth = true;
    if (this_present_avgWriteAdmitQueueDepth || that_present_avgWriteAdmitQueueDepth) {
      if (!(this_present_avgWriteAdmitQueueDepth && that_present_avgWriteAdmitQueueDepth))
        return false;
      if (this.avgWriteAdmitQueueDepth != that.avgWriteAdmitQueueDepth)
        return false;
    }

    boolean this_present_avgReadPipelineQueueDepth = true;
    boolean that_present_avgReadPipelineQueueDepth = true;
    if (this_present_avgReadPipelineQueueDepth || that_present_avgReadPipelineQueueDepth) {
      if (!(this_present_avgReadPipelineQueueDepth && that_present_avgReadPipelineQueueDepth))
        return false;
      if (this.avgReadPipelineQueueDepth != that.avgReadPipelineQueueDepth)
        return false;
    }

    boolean this_present_avgWriteFrontPipelineQueueDepth = true;
    boolean that_present_avgWriteFrontPipelineQueueDepth = true;
    if (this_present_avgWriteFrontPipelineQueueDepth || that_present_avgWriteFrontPipelineQueueDepth) {
      if (!(this_present_avgWriteFrontPipelineQueueDepth && that_present_avgWriteFrontPipelineQueueDepth))
        return false;
      if (this.avgWriteFrontPipelineQueueDepth != that.avgWriteFrontPipelineQueueDepth)
        return false;
    }

    boolean this_present_avgWriteBackPipelineQueueDepth = true;
    boolean that_present_avgWriteBackPipelineQueueDepth = true;
    if (this_present_avgWriteBackPipelineQueueDepth || that_present_avgWriteBackPipelineQueueDepth) {
      if (!(this_present_avgWriteBackPipelineQueueDepth && that_present_avgWriteBackPipelineQueueDepth))
        return false;
      if (this.avgWriteBackPipelineQueueDepth != that.avgWriteBackPipelineQueueDepth)
        return false;
    }

    boolean this_present_avgSendNetworkQueueDepth = true;
    boolean that_present_avgSendNetworkQueueDepth = true;
    if (this_present_avgSendNetworkQueueDepth || that_present_avgSendNetworkQueueDepth) {
      if (!(this_present_avgSendNetworkQueueDepth && that_present_avgSendNetworkQueueDepth))
        return false;
      if (this.avgSendNetworkQueueDepth != that.avgSendNetworkQueueDepth)
        return false;
    }

    boolean this_present_avgThrottlerQueueDepth = true;
    boolean that_present_avgThrottlerQueueDepth = true;
    if (this_present_avgThrottlerQueueDepth || that_present_avgThrottlerQueueDepth) {
      if (!(this_present_avgThrottlerQueueDepth && that_present_avgThrottlerQueueDepth))
        return false;
      if (this.avgThrottlerQueueDepth != that.avgThrottlerQueueDepth)
        return false;
    }

    // Reached only when principalId presence and value and all eleven ints match.
    return true;
  }

  /**
   * Returns the same constant for every instance, which satisfies the rule that equal objects have
   * equal hashes whatever their field values.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders first by class name when the classes differ, then field by field in wire-id order,
   * stopping at the first non-zero result. A null other throws NullPointerException at getClass.
   */
  public int compareTo(QosPrincipal other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    // The cast always succeeds here because the class check above has passed.
    QosPrincipal typedOther = (QosPrincipal)other;

    // Presence is compared before values. Boolean ordering puts false before true, so an object
    // lacking principalId sorts before one that has it.
    lastComparison = Boolean.valueOf(isSetPrincipalId()).compareTo(typedOther.isSetPrincipalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides are present, since the presence comparison above
    // returned 0. Strings are ordered lexicographically, so "a" sorts before "b".
    if (isSetPrincipalId()) {      lastComparison = TBaseHelper.compareTo(this.principalId, typedOther.principalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering uses the isset bits. If this has minNormalizedIops set and other
    // does not, Boolean.TRUE.compareTo(false) is 1 and this sorts after other, whatever the stored
    // values.
    lastComparison = Boolean.valueOf(isSetMinNormalizedIops()).compareTo(typedOther.isSetMinNormalizedIops());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Both bits are set at this point. 5 against 7 gives a negative result, so this sorts first
    // and no later field is examined.
    if (isSetMinNormalizedIops()) {      lastComparison = TBaseHelper.compareTo(this.minNormalizedIops, typedOther.minNormalizedIops);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMaxNormalizedIops()).compareTo(typedOther.isSetMaxNormalizedIops());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMaxNormalizedIops()) {      lastComparison = TBaseHelper.compareTo(this.maxNormalizedIops, typedOther.maxNormalizedIops);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReadNormalizedIops()).compareTo(typedOther.isSetReadNormalizedIops());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReadNormalizedIops()) {      lastComparison = TBaseHelper.compareTo(this.readNormalizedIops, typedOther.readNormalizedIops);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWriteNormalizedIops()).compareTo(typedOther.isSetWriteNormalizedIops());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWriteNormalizedIops()) {      lastComparison = TBaseHelper.compareTo(this.writeNormalizedIops, typedOther.writeNormalizedIops);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgReadAdmitQueueDepth()).compareTo(typedOther.isSetAvgReadAdmitQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgReadAdmitQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgReadAdmitQueueDepth, typedOther.avgReadAdmitQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgWriteAdmitQueueDepth()).compareTo(typedOther.isSetAvgWriteAdmitQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgWriteAdmitQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgWriteAdmitQueueDepth, typedOther.avgWriteAdmitQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgReadPipelineQueueDepth()).compareTo(typedOther.isSetAvgReadPipelineQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgReadPipelineQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgReadPipelineQueueDepth, typedOther.avgReadPipelineQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgWriteFrontPipelineQueueDepth()).compareTo(typedOther.isSetAvgWriteFrontPipelineQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgWriteFrontPipelineQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgWriteFrontPipelineQueueDepth, typedOther.avgWriteFrontPipelineQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgWriteBackPipelineQueueDepth()).compareTo(typedOther.isSetAvgWriteBackPipelineQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgWriteBackPipelineQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgWriteBackPipelineQueueDepth, typedOther.avgWriteBackPipelineQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgSendNetworkQueueDepth()).compareTo(typedOther.isSetAvgSendNetworkQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgSendNetworkQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgSendNetworkQueueDepth, typedOther.avgSendNetworkQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAvgThrottlerQueueDepth()).compareTo(typedOther.isSetAvgThrottlerQueueDepth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAvgThrottlerQueueDepth()) {      lastComparison = TBaseHelper.compareTo(this.avgThrottlerQueueDepth, typedOther.avgThrottlerQueueDepth);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // All presence flags and all present values matched. Unset ints holding different leftover
    // values still compare as 0 here, while equals would call them different.
    return 0;
  }

  /**
   * Delegates to the enum's switch, so unknown ids come back as null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Decodes one struct from the protocol, filling fields as their ids arrive. Fields absent from
   * the input keep whatever this object held before, so reusing an object without calling clear
   * can mix old and new values.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    // Opens the struct frame; readStructEnd below must be paired with it.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // A STOP marker ends the field list; it is the only way out of the loop, so input without
      // one ends in an exception from the protocol.
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatch is by numeric id alone; the field name is not checked.
      switch (field.id) {
        case 1: // PRINCIPAL_ID
          // A known id arriving with an unexpected type is skipped rather than rejected, leaving
          // the field as it was. For example, id 1 sent as I32 is consumed and principalId stays
          // unchanged.
          if (field.type == TType.STRING) {
            this.principalId = iprot.readString();
          } else { 
            // Skipping consumes the whole value, nested contents included, so the next
            // readFieldBegin starts on a field boundary.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // MIN_NORMALIZED_IOPS
          if (field.type == TType.I32) {
            // The bit is set only when a value was actually decoded, so after reading, isSet
            // reflects what the sender supplied.
            this.minNormalizedIops = iprot.readI32();
            setMinNormalizedIopsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // MAX_NORMALIZED_IOPS
          if (field.type == TType.I32) {
            this.maxNormalizedIops = iprot.readI32();
            setMaxNormalizedIopsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // READ_NORMALIZED_IOPS
          if (field.type == TType.I32) {
            this.readNormalizedIops = iprot.readI32();
            setReadNormalizedIopsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // WRITE_NORMALIZED_IOPS
          if (field.type == TType.I32) {
            this.writeNormalizedIops = iprot.readI32();
            setWriteNormalizedIopsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // AVG_READ_ADMIT_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgReadAdmitQueueDepth = iprot.readI32();
            setAvgReadAdmitQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // AVG_WRITE_ADMIT_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgWriteAdmitQueueDepth = iprot.readI32();
            setAvgWriteAdmitQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // AVG_READ_PIPELINE_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgReadPipelineQueueDepth = iprot.readI32();
            setAvgReadPipelineQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgWriteFrontPipelineQueueDepth = iprot.readI32();
            setAvgWriteFrontPipelineQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgWriteBackPipelineQueueDepth = iprot.readI32();
            setAvgWriteBackPipelineQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // AVG_SEND_NETWORK_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgSendNetworkQueueDepth = iprot.readI32();
            setAvgSendNetworkQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // AVG_THROTTLER_QUEUE_DEPTH
          if (field.type == TType.I32) {
            this.avgThrottlerQueueDepth = iprot.readI32();
            setAvgThrottlerQueueDepthIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids outside 1 to 12 are consumed and discarded, which lets this side read data from
        // peers that add newer fields.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // Closes each field frame, whether it was decoded, skipped or unknown.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed, so any rule added to validate sees the fully
    // decoded state.
    validate();
  }

  /**
   * Encodes the struct in wire-id order. All eleven ints are written on every call, whether their
   * bits are set or not, so a receiver reading with read ends up with all eleven bits set.
   */
  public void write(TProtocol oprot) throws TException {
    // Checked before any bytes are emitted, so a failing validate leaves the output untouched by
    // this call.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // principalId is the only optional field in the output: when null, no field header or value is
    // written for id 1.
    if (this.principalId != null) {
      oprot.writeFieldBegin(PRINCIPAL_ID_FIELD_DESC);
      oprot.writeString(this.principalId);
      oprot.writeFieldEnd();
    }
    // Written without checking isSetMinNormalizedIops. An unset field goes out as its stored
    // value, 0 on a fresh object.
    oprot.writeFieldBegin(MIN_NORMALIZED_IOPS_FIELD_DESC);
    oprot.writeI32(this.minNormalizedIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MAX_NORMALIZED_IOPS_FIELD_DESC);
    oprot.writeI32(this.maxNormalizedIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_NORMALIZED_IOPS_FIELD_DESC);
    oprot.writeI32(this.readNormalizedIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_NORMALIZED_IOPS_FIELD_DESC);
    oprot.writeI32(this.writeNormalizedIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_READ_ADMIT_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgReadAdmitQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_WRITE_ADMIT_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgWriteAdmitQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_READ_PIPELINE_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgReadPipelineQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_WRITE_FRONT_PIPELINE_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgWriteFrontPipelineQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_WRITE_BACK_PIPELINE_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgWriteBackPipelineQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_SEND_NETWORK_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgSendNetworkQueueDepth);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AVG_THROTTLER_QUEUE_DEPTH_FIELD_DESC);
    oprot.writeI32(this.avgThrottlerQueueDepth);
    oprot.writeFieldEnd();
    // The STOP marker is what ends the field loop in read; without it the reader keeps trying to
    // read fields.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Produces a single line such as "QosPrincipal(principalId:null, minNormalizedIops:0, ...)",
   * listing every field in wire order whether set or not.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("QosPrincipal(");
    // Starts true, but it is set false after the first field and no check sees the true value, so
    // every later field is preceded by ", ".
    boolean first = true;

    sb.append("principalId:");
    // Prints the literal "null" for an absent id rather than omitting it.
    if (this.principalId == null) {
      sb.append("null");
    } else {
      sb.append(this.principalId);
    }
    // From here on, each field is appended after a separator and the flag stays false.
    first = false;
    if (!first) sb.append(", ");
    sb.append("minNormalizedIops:");
    sb.append(this.minNormalizedIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("maxNormalizedIops:");
    sb.append(this.maxNormalizedIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("readNormalizedIops:");
    sb.append(this.readNormalizedIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("writeNormalizedIops:");
    sb.append(this.writeNormalizedIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgReadAdmitQueueDepth:");
    sb.append(this.avgReadAdmitQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgWriteAdmitQueueDepth:");
    sb.append(this.avgWriteAdmitQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgReadPipelineQueueDepth:");
    sb.append(this.avgReadPipelineQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgWriteFrontPipelineQueueDepth:");
    sb.append(this.avgWriteFrontPipelineQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgWriteBackPipelineQueueDepth:");
    sb.append(this.avgWriteBackPipelineQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgSendNetworkQueueDepth:");
    sb.append(this.avgSendNetworkQueueDepth);
    first = false;
    if (!first) sb.append(", ");
    sb.append("avgThrottlerQueueDepth:");
    sb.append(this.avgThrottlerQueueDepth);
    first = false;
    // Closes the parenthesis opened in the builder's initial text.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Holds no checks, so validate never throws as it stands. Because both read and write call it,
   * any check added here applies to decoding and encoding alike.
   */
  public void validate() throws TException {
  }

  /**
   * Replaces default Java field serialization: the object stream carries only this struct's
   * compact-protocol bytes, and the isset vector travels only through what write emits.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The transport writes straight into the object stream, so readObject must decode with the
      // same compact protocol for the bytes to line up.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // Thrift failures are wrapped as IOException, the only checked exception writeObject may
      // throw, keeping the cause.
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject: decodes the compact-protocol bytes back into the fields. Since write
   * sends every int, all eleven bits end up set, plus principalId when it was non-null.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // read fills the fresh vector; BitSet grows past its initial size, so all eleven bits fit.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Decoding errors surface to the serialization caller as IOException, with the Thrift
      // exception as the cause.
      throw new IOException(te);
    }
  }

}
