/*
 * Holds a request made of destination parameters, a repository id and a flag asking for a
 * bandwidth test, and carries it across the Apache Thrift wire format and Java serialization. The
 * object fields count as set when they are non-null, while the boolean flag's set state lives in a
 * one-bit BitSet that its setter, the all-fields constructor and read keep up to date. The _Fields
 * enum maps wire ids and names to fields, and setFieldValue, getFieldValue and isSet dispatch on
 * it. read and write walk the fields by id, and writeObject and readObject route Java
 * serialization through those same methods using the compact protocol.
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

public class CloudReplTestDestinationRequest implements TBase<CloudReplTestDestinationRequest, CloudReplTestDestinationRequest._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplTestDestinationRequest");

  /**
   * Ids 1, 2 and 3 here must match the cases in read and findByThriftId, and read checks each
   * descriptor's wire type before decoding a field.
   */
  private static final TField DEST_PARAMS_FIELD_DESC = new TField("destParams", TType.STRUCT, (short)1);
  private static final TField REPOSITORY_ID_FIELD_DESC = new TField("repositoryId", TType.STRING, (short)2);
  private static final TField TEST_DESTINATION_BANDWIDTH_FIELD_DESC = new TField("testDestinationBandwidth", TType.BOOL, (short)3);

  /**
   * Null means absent: isSetDestParams and write use that test instead of an isset bit.
   */
  public CloudReplDestinationParams destParams;
  public String repositoryId;
  /**
   * A primitive cannot be null, so whether it was assigned is tracked separately by bit 0 of
   * __isset_bit_vector.
   */
  public boolean testDestinationBandwidth;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    DEST_PARAMS((short)1, "destParams"),
    REPOSITORY_ID((short)2, "repositoryId"),
    TEST_DESTINATION_BANDWIDTH((short)3, "testDestinationBandwidth");

    /**
     * Filled once by the static block from every constant, keyed by the name string each constant
     * was built with.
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
      // Ids outside 1 to 3 give null; for example 4 returns null here, while findByThriftIdOrThrow
      // throws IllegalArgumentException for it.
      switch(fieldId) {
        case 1: // DEST_PARAMS
          return DEST_PARAMS;
        case 2: // REPOSITORY_ID
          return REPOSITORY_ID;
        case 3: // TEST_DESTINATION_BANDWIDTH
          return TEST_DESTINATION_BANDWIDTH;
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
  private static final int __TESTDESTINATIONBANDWIDTH_ISSET_ID = 0;
  /**
   * Bit 0 records whether testDestinationBandwidth was assigned; a new instance starts with it
   * clear, so the flag reads false and unset.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.DEST_PARAMS, new FieldMetaData("destParams", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudReplDestinationParams.class)));
    tmpMap.put(_Fields.REPOSITORY_ID, new FieldMetaData("repositoryId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.TEST_DESTINATION_BANDWIDTH, new FieldMetaData("testDestinationBandwidth", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    // Made unmodifiable and then registered against this class so that Thrift's metadata lookups
    // can find the field descriptions.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CloudReplTestDestinationRequest.class, metaDataMap);
  }

  public CloudReplTestDestinationRequest() {
  }

  public CloudReplTestDestinationRequest(
    CloudReplDestinationParams destParams,
    String repositoryId,
    boolean testDestinationBandwidth)
  {
    this();
    this.destParams = destParams;
    this.repositoryId = repositoryId;
    this.testDestinationBandwidth = testDestinationBandwidth;
    // The flag is marked set even when false is passed, so compareTo and isSet treat it as
    // present.
    setTestDestinationBandwidthIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplTestDestinationRequest(CloudReplTestDestinationRequest other) {
    // The isset bits are copied first, so a flag that was never assigned stays unset in the copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetDestParams()) {
      // A new nested object is built with its copy constructor, so changes to the copy's
      // destParams do not reach other.
      this.destParams = new CloudReplDestinationParams(other.destParams);
    }
    if (other.isSetRepositoryId()) {
      // Strings are immutable, so sharing the reference is enough.
      this.repositoryId = other.repositoryId;
    }
    // Copied regardless of its bit, since a primitive always holds some value.
    this.testDestinationBandwidth = other.testDestinationBandwidth;
  }

  public CloudReplTestDestinationRequest deepCopy() {
    return new CloudReplTestDestinationRequest(this);
  }

  /**
   * Returns the object to the state of a fresh instance: both references null, the flag false and
   * its bit clear.
   */
  public void clear() {
    this.destParams = null;
    this.repositoryId = null;
    setTestDestinationBandwidthIsSet(false);
    this.testDestinationBandwidth = false;
  }

  public CloudReplDestinationParams getDestParams() {
    return this.destParams;
  }

  public CloudReplTestDestinationRequest setDestParams(CloudReplDestinationParams destParams) {
    this.destParams = destParams;
    return this;
  }

  public void unsetDestParams() {
    this.destParams = null;
  }

  /** Returns true if field destParams is set (has been assigned a value) and false otherwise */
  public boolean isSetDestParams() {
    return this.destParams != null;
  }

  /**
   * Passing true does nothing, since the field only counts as set once it holds a non-null value.
   */
  public void setDestParamsIsSet(boolean value) {
    if (!value) {
      this.destParams = null;
    }
  }

  public String getRepositoryId() {
    return this.repositoryId;
  }

  public CloudReplTestDestinationRequest setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
    return this;
  }

  public void unsetRepositoryId() {
    this.repositoryId = null;
  }

  /** Returns true if field repositoryId is set (has been assigned a value) and false otherwise */
  public boolean isSetRepositoryId() {
    return this.repositoryId != null;
  }

  public void setRepositoryIdIsSet(boolean value) {
    if (!value) {
      this.repositoryId = null;
    }
  }

  public boolean isTestDestinationBandwidth() {
    return this.testDestinationBandwidth;
  }

  /**
   * Setting false still marks the field set; for example setTestDestinationBandwidth(false) makes
   * isSetTestDestinationBandwidth return true.
   */
  public CloudReplTestDestinationRequest setTestDestinationBandwidth(boolean testDestinationBandwidth) {
    this.testDestinationBandwidth = testDestinationBandwidth;
    setTestDestinationBandwidthIsSet(true);
    return this;
  }

  public void unsetTestDestinationBandwidth() {
    // Only the bit is cleared; the stored boolean keeps its last value, which the getter, equals
    // and write still use.
    __isset_bit_vector.clear(__TESTDESTINATIONBANDWIDTH_ISSET_ID);
  }

  /** Returns true if field testDestinationBandwidth is set (has been assigned a value) and false otherwise */
  public boolean isSetTestDestinationBandwidth() {
    return __isset_bit_vector.get(__TESTDESTINATIONBANDWIDTH_ISSET_ID);
  }

  public void setTestDestinationBandwidthIsSet(boolean value) {
    __isset_bit_vector.set(__TESTDESTINATIONBANDWIDTH_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, Object value) {
    // A null value unsets the field; any other value is cast to the field's type, so an object of
    // the wrong class throws ClassCastException.
    switch (field) {
    case DEST_PARAMS:
      if (value == null) {
        unsetDestParams();
      } else {
        setDestParams((CloudReplDestinationParams)value);
      }
      break;

    case REPOSITORY_ID:
      if (value == null) {
        unsetRepositoryId();
      } else {
        setRepositoryId((String)value);
      }
      break;

    case TEST_DESTINATION_BANDWIDTH:
      if (value == null) {
        unsetTestDestinationBandwidth();
      } else {
        // The Boolean is unboxed here, after the null case has already been handled above.
        setTestDestinationBandwidth((Boolean)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DEST_PARAMS:
      return getDestParams();

    case REPOSITORY_ID:
      return getRepositoryId();

    case TEST_DESTINATION_BANDWIDTH:
      // The flag is boxed and returned even when its isset bit is clear.
      return Boolean.valueOf(isTestDestinationBandwidth());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front, since switching on it would otherwise throw
    // NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DEST_PARAMS:
      return isSetDestParams();
    case REPOSITORY_ID:
      return isSetRepositoryId();
    case TEST_DESTINATION_BANDWIDTH:
      return isSetTestDestinationBandwidth();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CloudReplTestDestinationRequest)
      return this.equals((CloudReplTestDestinationRequest)that);
    return false;
  }

  /**
   * Each object field must be absent on both sides, or present on both and equal; the flag is
   * compared by value alone, so two requests differing only in its isset bit are equal.
   */
  public boolean equals(CloudReplTestDestinationRequest that) {
    if (that == null)
      return false;

    boolean this_present_destParams = true && this.isSetDestParams();
    boolean that_present_destParams = true && that.isSetDestParams();
    if (this_present_destParams || that_present_destParams) {
      if (!(this_present_destParams && that_present_destParams))
        return false;
      if (!this.destParams.equals(that.destParams))
        return false;
    }

    boolean this_present_repositoryId = true && this.isSetRepositoryId();
    boolean that_present_repositoryId = true && that.isSetRepositoryId();
    if (this_present_repositoryId || that_present_repositoryId) {
      if (!(this_present_repositoryId && that_present_repositoryId))
        return false;
      if (!this.repositoryId.equals(that.repositoryId))
        return false;
    }

    boolean this_present_testDestinationBandwidth = true;
    boolean that_present_testDestinationBandwidth = true;
    if (this_present_testDestinationBandwidth || that_present_testDestinationBandwidth) {
      if (!(this_present_testDestinationBandwidth && that_present_testDestinationBandwidth))
        return false;
      if (this.testDestinationBandwidth != that.testDestinationBandwidth)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 0, so equal objects always share a hash code.
    return 0;
  }

  /**
   * Fields are compared in id order; for each, an unset field sorts before a set one because
   * Boolean false is less than true, and values are compared only when both are set. Here, unlike
   * in equals, the flag's isset bit takes part.
   */
  public int compareTo(CloudReplTestDestinationRequest other) {
    if (!getClass().equals(other.getClass())) {
      // Objects of different runtime classes are ordered by class name.
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplTestDestinationRequest typedOther = (CloudReplTestDestinationRequest)other;

    lastComparison = Boolean.valueOf(isSetDestParams()).compareTo(typedOther.isSetDestParams());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestParams()) {
      lastComparison = TBaseHelper.compareTo(this.destParams, typedOther.destParams);
      if (lastComparison != 0)
        return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetRepositoryId()).compareTo(typedOther.isSetRepositoryId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRepositoryId()) {
      lastComparison = TBaseHelper.compareTo(this.repositoryId, typedOther.repositoryId);
      if (lastComparison != 0)
        return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetTestDestinationBandwidth()).compareTo(typedOther.isSetTestDestinationBandwidth());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTestDestinationBandwidth()) {
      // False sorts before true, so with all else equal a request whose flag is false compares
      // less than one whose flag is true.
      lastComparison = TBaseHelper.compareTo(this.testDestinationBandwidth, typedOther.testDestinationBandwidth);
      if (lastComparison != 0)
        return lastComparison;
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fields may arrive in any order until a STOP marker, and fields missing from the input keep
   * whatever value this object already held, since nothing is cleared first.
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
      switch (field.id)
      {
        case 1: // DEST_PARAMS
          // A known id with an unexpected wire type is skipped, not rejected, leaving that field
          // unchanged.
          if (field.type == TType.STRUCT)
          {
            // A fresh nested object is created on each read, so an existing destParams is replaced
            // rather than merged.
            this.destParams = new CloudReplDestinationParams();
            this.destParams.read(iprot);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // REPOSITORY_ID
          if (field.type == TType.STRING)
          {
            this.repositoryId = iprot.readString();
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // TEST_DESTINATION_BANDWIDTH
          if (field.type == TType.BOOL)
          {
            this.testDestinationBandwidth = iprot.readBool();
            setTestDestinationBandwidthIsSet(true);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are skipped together with their payload, so extra fields in the input do
          // not stop decoding.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  /**
   * Null references are left out of the output entirely, while the flag is always written even
   * with its bit clear, so a reader of this output always sees field 3.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.destParams != null) {
      oprot.writeFieldBegin(DEST_PARAMS_FIELD_DESC);
      this.destParams.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.repositoryId != null) {
      oprot.writeFieldBegin(REPOSITORY_ID_FIELD_DESC);
      oprot.writeString(this.repositoryId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(TEST_DESTINATION_BANDWIDTH_FIELD_DESC);
    oprot.writeBool(this.testDestinationBandwidth);
    oprot.writeFieldEnd();
    // The STOP marker ends the field list; read's loop depends on it to finish.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Every field is printed, with null for absent references, for example
    // CloudReplTestDestinationRequest(destParams:null, repositoryId:r1,
    // testDestinationBandwidth:false).
    StringBuilder sb = new StringBuilder("CloudReplTestDestinationRequest(");
    boolean first = true;

    sb.append("destParams:");
    if (this.destParams == null) {
      sb.append("null");
    } else {
      sb.append(this.destParams);
    }
    first = false;
    // first was just set to false, so the separator is always appended.
    if (!first) sb.append(", ");
    sb.append("repositoryId:");
    if (this.repositoryId == null) {
      sb.append("null");
    } else {
      sb.append(this.repositoryId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("testDestinationBandwidth:");
    sb.append(this.testDestinationBandwidth);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Instead of default field serialization, the compact Thrift encoding is written straight
      // onto the object stream, and any TException is wrapped in an IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Mirrors writeObject, so both directions must keep using the compact protocol for serialized
   * data to round-trip.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't run the field initializers, so the isset bits must be recreated here.
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
