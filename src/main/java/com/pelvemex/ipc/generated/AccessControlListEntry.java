/*
 * Holds one access-list rule and converts it to and from the Apache Thrift wire format. The rule
 * has four string fields (clientIpLow, clientIpHigh, vmstoreIpLow, vmstoreIpHigh) and a boolean
 * allow. A null string means that field is unset, while the primitive allow keeps its set state in
 * one bit of __isset_bit_vector. read fills fields from a TProtocol by numeric field id, and write
 * emits them back in id order. Java serialization goes through the same read and write using
 * TCompactProtocol, and _Fields plus metaDataMap let callers reach fields generically by id or by
 * name.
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

public class AccessControlListEntry implements TBase<AccessControlListEntry, AccessControlListEntry._Fields>, java.io.Serializable, Cloneable   {
  private static final TStruct STRUCT_DESC = new TStruct("AccessControlListEntry");

  /**
   * Wire ids 1 to 5 and their types are fixed here, and the case labels in read and the constants
   * in _Fields must use the same ids or fields will land in the wrong slot.
   */
  private static final TField CLIENT_IP_LOW_FIELD_DESC = new TField("clientIpLow", TType.STRING, (short)1);
  private static final TField CLIENT_IP_HIGH_FIELD_DESC = new TField("clientIpHigh", TType.STRING, (short)2);
  private static final TField VMSTORE_IP_LOW_FIELD_DESC = new TField("vmstoreIpLow", TType.STRING, (short)3);
  private static final TField VMSTORE_IP_HIGH_FIELD_DESC = new TField("vmstoreIpHigh", TType.STRING, (short)4);
  private static final TField ALLOW_FIELD_DESC = new TField("allow", TType.BOOL, (short)5);

  /**
   * These string fields are public, so assigning null directly has the same effect as calling the
   * matching unset method, because isSet checks only for null.
   */
  public String clientIpLow;
  public String clientIpHigh;
  public String vmstoreIpLow;
  public String vmstoreIpHigh;
  /**
   * A primitive cannot be null, so whether allow was assigned is tracked separately in bit
   * __ALLOW_ISSET_ID of __isset_bit_vector.
   */
  public boolean allow;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    CLIENT_IP_LOW((short)1, "clientIpLow"),
    CLIENT_IP_HIGH((short)2, "clientIpHigh"),
    VMSTORE_IP_LOW((short)3, "vmstoreIpLow"),
    VMSTORE_IP_HIGH((short)4, "vmstoreIpHigh"),
    ALLOW((short)5, "allow");

    /**
     * Filled once in the static block below from every constant, keyed by the wire name, so
     * findByName("allow") returns ALLOW and an unknown name returns null.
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
      // Any id outside 1 to 5 falls to the default case, so for example 7 yields null rather than
      // an exception.
      switch(fieldId) {
        case 1: // CLIENT_IP_LOW
          return CLIENT_IP_LOW;
        case 2: // CLIENT_IP_HIGH
          return CLIENT_IP_HIGH;
        case 3: // VMSTORE_IP_LOW
          return VMSTORE_IP_LOW;
        case 4: // VMSTORE_IP_HIGH
          return VMSTORE_IP_HIGH;
        case 5: // ALLOW
          return ALLOW;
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
      // Same lookup as findByThriftId, but an unknown id such as 9 fails with the message "Field 9
      // doesn't exist!" instead of returning null.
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
  private static final int __ALLOW_ISSET_ID = 0;
  
  /**
   * Sized for one bit, since allow is the only primitive field whose set state cannot be read from
   * a null check.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Every entry uses TFieldRequirementType.DEFAULT, so no field is declared required. The map is
    // made unmodifiable before it is published in metaDataMap.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.CLIENT_IP_LOW, new FieldMetaData("clientIpLow", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLIENT_IP_HIGH, new FieldMetaData("clientIpHigh", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VMSTORE_IP_LOW, new FieldMetaData("vmstoreIpLow", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VMSTORE_IP_HIGH, new FieldMetaData("vmstoreIpHigh", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ALLOW, new FieldMetaData("allow", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this class's field metadata in Thrift's shared registry, keyed by class, so
    // generic Thrift code can look it up without an instance.
    FieldMetaData.addStructMetaDataMap(AccessControlListEntry.class, metaDataMap);
  }

  public AccessControlListEntry() {
  }

  public AccessControlListEntry(
    String clientIpLow,
    String clientIpHigh,
    String vmstoreIpLow,
    String vmstoreIpHigh,
    boolean allow)
  {
    // The field assignments that follow do not touch the set bit, so setAllowIsSet(true) is called
    // explicitly to mark allow as assigned.
    this();
    this.clientIpLow = clientIpLow;
    this.clientIpHigh = clientIpHigh;
    this.vmstoreIpLow = vmstoreIpLow;
    this.vmstoreIpHigh = vmstoreIpHigh;
    this.allow = allow;
    setAllowIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AccessControlListEntry(AccessControlListEntry other) {
    // The bit vector is cleared and then OR-ed with the source's bits, copying allow's set state.
    // Strings are immutable, so sharing their references is enough for a full copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetClientIpLow()) {
      this.clientIpLow = other.clientIpLow;
    }
    if (other.isSetClientIpHigh()) {
      this.clientIpHigh = other.clientIpHigh;
    }
    if (other.isSetVmstoreIpLow()) {
      this.vmstoreIpLow = other.vmstoreIpLow;
    }
    if (other.isSetVmstoreIpHigh()) {
      this.vmstoreIpHigh = other.vmstoreIpHigh;
    }
    // allow is copied whether or not it is marked set; its set state has already come across with
    // the bit vector above.
    this.allow = other.allow;
  }

  public AccessControlListEntry deepCopy() {
    return new AccessControlListEntry(this);
  }

  /**
   * After this call every string reads as unset, allow is false and its set bit is cleared,
   * matching a freshly built instance.
   */
  public void clear() {
    this.clientIpLow = null;
    this.clientIpHigh = null;
    this.vmstoreIpLow = null;
    this.vmstoreIpHigh = null;
    setAllowIsSet(false);
    this.allow = false;
  }

  public String getClientIpLow() {
    return this.clientIpLow;
  }

  public AccessControlListEntry setClientIpLow(String clientIpLow) {
    this.clientIpLow = clientIpLow;
    return this;
  }

  public void unsetClientIpLow() {
    this.clientIpLow = null;
  }

  /** Returns true if field clientIpLow is set (has been assigned a value) and false otherwise */
  public boolean isSetClientIpLow() {
    return this.clientIpLow != null;
  }

  /**
   * Passing true does nothing for a string field, because only a non-null value can mark it set;
   * passing false nulls the field.
   */
  public void setClientIpLowIsSet(boolean value) {
    if (!value) {
      this.clientIpLow = null;
    }
  }

  public String getClientIpHigh() {
    return this.clientIpHigh;
  }

  public AccessControlListEntry setClientIpHigh(String clientIpHigh) {
    this.clientIpHigh = clientIpHigh;
    return this;
  }

  public void unsetClientIpHigh() {
    this.clientIpHigh = null;
  }

  /** Returns true if field clientIpHigh is set (has been assigned a value) and false otherwise */
  public boolean isSetClientIpHigh() {
    return this.clientIpHigh != null;
  }

  public void setClientIpHighIsSet(boolean value) {
    if (!value) {
      this.clientIpHigh = null;
    }
  }

  public String getVmstoreIpLow() {
    return this.vmstoreIpLow;
  }

  public AccessControlListEntry setVmstoreIpLow(String vmstoreIpLow) {
    this.vmstoreIpLow = vmstoreIpLow;
    return this;
  }

  public void unsetVmstoreIpLow() {
    this.vmstoreIpLow = null;
  }

  /** Returns true if field vmstoreIpLow is set (has been assigned a value) and false otherwise */
  public boolean isSetVmstoreIpLow() {
    return this.vmstoreIpLow != null;
  }

  public void setVmstoreIpLowIsSet(boolean value) {
    if (!value) {
      this.vmstoreIpLow = null;
    }
  }

  public String getVmstoreIpHigh() {
    return this.vmstoreIpHigh;
  }

  public AccessControlListEntry setVmstoreIpHigh(String vmstoreIpHigh) {
    this.vmstoreIpHigh = vmstoreIpHigh;
    return this;
  }

  public void unsetVmstoreIpHigh() {
    this.vmstoreIpHigh = null;
  }

  /** Returns true if field vmstoreIpHigh is set (has been assigned a value) and false otherwise */
  public boolean isSetVmstoreIpHigh() {
    return this.vmstoreIpHigh != null;
  }

  public void setVmstoreIpHighIsSet(boolean value) {
    if (!value) {
      this.vmstoreIpHigh = null;
    }
  }

  public boolean isAllow() {
    return this.allow;
  }

  /**
   * Stores the value and marks it set together, so isSetAllow turns true even when the value is
   * false.
   */
  public AccessControlListEntry setAllow(boolean allow) {
    this.allow = allow;
    setAllowIsSet(true);
    return this;
  }

  /**
   * Only the set bit is cleared and the stored value stays in place, so isAllow, equals, toString
   * and write still see the previous boolean.
   */
  public void unsetAllow() {
    __isset_bit_vector.clear(__ALLOW_ISSET_ID);
  }

  /** Returns true if field allow is set (has been assigned a value) and false otherwise */
  public boolean isSetAllow() {
    return __isset_bit_vector.get(__ALLOW_ISSET_ID);
  }

  public void setAllowIsSet(boolean value) {
    __isset_bit_vector.set(__ALLOW_ISSET_ID, value);
  }

  /**
   * A null value unsets the field. Any other value is cast to the field's type, so passing the
   * wrong type throws ClassCastException. For ALLOW, the Boolean is unboxed into setAllow.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case CLIENT_IP_LOW:
      if (value == null) {
        unsetClientIpLow();
      } else {
        setClientIpLow((String)value);
      }
      break;

    case CLIENT_IP_HIGH:
      if (value == null) {
        unsetClientIpHigh();
      } else {
        setClientIpHigh((String)value);
      }
      break;

    case VMSTORE_IP_LOW:
      if (value == null) {
        unsetVmstoreIpLow();
      } else {
        setVmstoreIpLow((String)value);
      }
      break;

    case VMSTORE_IP_HIGH:
      if (value == null) {
        unsetVmstoreIpHigh();
      } else {
        setVmstoreIpHigh((String)value);
      }
      break;

    case ALLOW:
      if (value == null) {
        unsetAllow();
      } else {
        setAllow((Boolean)value);
      }
      break;

    }
  }

  /**
   * Unset strings come back as null, while allow is always boxed from its current value regardless
   * of its set bit. A null field makes the enum switch itself throw NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case CLIENT_IP_LOW:
      return getClientIpLow();

    case CLIENT_IP_HIGH:
      return getClientIpHigh();

    case VMSTORE_IP_LOW:
      return getVmstoreIpLow();

    case VMSTORE_IP_HIGH:
      return getVmstoreIpHigh();

    case ALLOW:
      return Boolean.valueOf(isAllow());

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here before the switch, so callers get IllegalArgumentException
    // rather than the NullPointerException an enum switch would raise.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case CLIENT_IP_LOW:
      return isSetClientIpLow();
    case CLIENT_IP_HIGH:
      return isSetClientIpHigh();
    case VMSTORE_IP_LOW:
      return isSetVmstoreIpLow();
    case VMSTORE_IP_HIGH:
      return isSetVmstoreIpHigh();
    case ALLOW:
      return isSetAllow();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof AccessControlListEntry)
      return this.equals((AccessControlListEntry)that);
    return false;
  }

  /**
   * For each string field, both unset counts as a match, one set and one unset is a mismatch, and
   * both set falls through to String.equals. allow is always compared by value, so two entries
   * with the same allow but different set bits are equal.
   */
  public boolean equals(AccessControlListEntry that) {
    if (that == null)
      return false;

    boolean this_present_clientIpLow = true && this.isSetClientIpLow();
    boolean that_present_clientIpLow = true && that.isSetClientIpLow();
    if (this_present_clientIpLow || that_present_clientIpLow) {
      if (!(this_present_clientIpLow && that_present_clientIpLow))
        return false;
      if (!this.clientIpLow.equals(that.clientIpLow))
        return false;
    }

    boolean this_present_clientIpHigh = true && this.isSetClientIpHigh();
    boolean that_present_clientIpHigh = true && that.isSetClientIpHigh();
    if (this_present_clientIpHigh || that_present_clientIpHigh) {
      if (!(this_present_clientIpHigh && that_present_clientIpHigh))
        return false;
      if (!this.clientIpHigh.equals(that.clientIpHigh))
        return false;
    }

    boolean this_present_vmstoreIpLow = true && this.isSetVmstoreIpLow();
    boolean that_present_vmstoreIpLow = true && that.isSetVmstoreIpLow();
    if (this_present_vmstoreIpLow || that_present_vmstoreIpLow) {
      if (!(this_present_vmstoreIpLow && that_present_vmstoreIpLow))
        return false;
      if (!this.vmstoreIpLow.equals(that.vmstoreIpLow))
        return false;
    }

    boolean this_present_vmstoreIpHigh = true && this.isSetVmstoreIpHigh();
    boolean that_present_vmstoreIpHigh = true && that.isSetVmstoreIpHigh();
    if (this_present_vmstoreIpHigh || that_present_vmstoreIpHigh) {
      if (!(this_present_vmstoreIpHigh && that_present_vmstoreIpHigh))
        return false;
      if (!this.vmstoreIpHigh.equals(that.vmstoreIpHigh))
        return false;
    }

    // Both flags are constant true, so this block reduces to a plain comparison of the two allow
    // values.
    boolean this_present_allow = true;
    boolean that_present_allow = true;
    if (this_present_allow || that_present_allow) {
      if (!(this_present_allow && that_present_allow))
        return false;
      if (this.allow != that.allow)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns the same value, which stays consistent with equals whatever the field
    // contents.
    return 0;
  }

  /**
   * Fields are compared in id order, and the first difference decides the result. Within a field,
   * unset sorts before set because Boolean false compares below true, and only then are the values
   * compared.
   */
  public int compareTo(AccessControlListEntry other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    AccessControlListEntry typedOther = (AccessControlListEntry)other;

    lastComparison = Boolean.valueOf(isSetClientIpLow()).compareTo(typedOther.isSetClientIpLow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientIpLow()) {
      lastComparison = TBaseHelper.compareTo(this.clientIpLow, typedOther.clientIpLow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientIpHigh()).compareTo(typedOther.isSetClientIpHigh());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientIpHigh()) {
      lastComparison = TBaseHelper.compareTo(this.clientIpHigh, typedOther.clientIpHigh);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmstoreIpLow()).compareTo(typedOther.isSetVmstoreIpLow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmstoreIpLow()) {
      lastComparison = TBaseHelper.compareTo(this.vmstoreIpLow, typedOther.vmstoreIpLow);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmstoreIpHigh()).compareTo(typedOther.isSetVmstoreIpHigh());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmstoreIpHigh()) {
      lastComparison = TBaseHelper.compareTo(this.vmstoreIpHigh, typedOther.vmstoreIpHigh);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAllow()).compareTo(typedOther.isSetAllow());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Unlike equals, this comparison uses allow's set bit first, so an unset allow sorts before a
    // set one even when both hold the same value.
    if (isSetAllow()) {
      lastComparison = TBaseHelper.compareTo(this.allow, typedOther.allow);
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
   * Existing fields are not cleared first, so a field absent from the stream keeps its prior
   * value. Wire order does not matter, and a repeated id overwrites the earlier value.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The writer ends each struct with a STOP marker (see writeFieldStop in write), and that
      // marker is the only exit from this loop.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // CLIENT_IP_LOW
          // A known id arriving with an unexpected type is skipped rather than read, which keeps
          // the protocol positioned correctly for the next field.
          if (field.type == TType.STRING) {
            this.clientIpLow = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // CLIENT_IP_HIGH
          if (field.type == TType.STRING) {
            this.clientIpHigh = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VMSTORE_IP_LOW
          if (field.type == TType.STRING) {
            this.vmstoreIpLow = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // VMSTORE_IP_HIGH
          if (field.type == TType.STRING) {
            this.vmstoreIpHigh = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // ALLOW
          if (field.type == TType.BOOL) {
            this.allow = iprot.readBool();
            // The set bit is raised only when allow actually arrived with type BOOL, so a stream
            // without field 5 leaves isSetAllow unchanged.
            setAllowIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids this struct does not know are consumed and discarded, so a struct with extra
          // fields can still be read.
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // Each field header must be paired with readFieldEnd before the next readFieldBegin, as the
      // protocol requires.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate runs only after the whole struct has been consumed, so a rejection could not leave
    // the stream partway through a field.
    validate();
  }

  /**
   * validate runs before anything is emitted, so a failing check writes nothing. Strings appear
   * only when non-null, in ascending id order.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.clientIpLow != null) {
      oprot.writeFieldBegin(CLIENT_IP_LOW_FIELD_DESC);
      oprot.writeString(this.clientIpLow);
      oprot.writeFieldEnd();
    }
    if (this.clientIpHigh != null) {
      oprot.writeFieldBegin(CLIENT_IP_HIGH_FIELD_DESC);
      oprot.writeString(this.clientIpHigh);
      oprot.writeFieldEnd();
    }
    if (this.vmstoreIpLow != null) {
      oprot.writeFieldBegin(VMSTORE_IP_LOW_FIELD_DESC);
      oprot.writeString(this.vmstoreIpLow);
      oprot.writeFieldEnd();
    }
    if (this.vmstoreIpHigh != null) {
      oprot.writeFieldBegin(VMSTORE_IP_HIGH_FIELD_DESC);
      oprot.writeString(this.vmstoreIpHigh);
      oprot.writeFieldEnd();
    }
    // allow is written every time, even when its set bit is clear, so a reader on the other side
    // always receives field 5.
    oprot.writeFieldBegin(ALLOW_FIELD_DESC);
    oprot.writeBool(this.allow);
    oprot.writeFieldEnd();
    // This STOP marker is what ends the loop in read; if it were left out, the reader would run
    // into whatever bytes follow.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Every field is printed in id order, unset strings show as "null", and allow is printed
    // whether or not it is set.
    StringBuilder sb = new StringBuilder("AccessControlListEntry(");
    boolean first = true;

    sb.append("clientIpLow:");
    if (this.clientIpLow == null) {
      sb.append("null");
    } else {
      sb.append(this.clientIpLow);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("clientIpHigh:");
    if (this.clientIpHigh == null) {
      sb.append("null");
    } else {
      sb.append(this.clientIpHigh);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmstoreIpLow:");
    if (this.vmstoreIpLow == null) {
      sb.append("null");
    } else {
      sb.append(this.vmstoreIpLow);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmstoreIpHigh:");
    if (this.vmstoreIpHigh == null) {
      sb.append("null");
    } else {
      sb.append(this.vmstoreIpHigh);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("allow:");
    sb.append(this.allow);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No checks are made, so read and write accept any mix of set and unset fields.
   */
  public void validate() throws TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization of this object is carried as a compact-protocol Thrift struct over the
      // object stream, and any TException is wrapped in an IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // Reads back the compact-protocol bytes produced by writeObject, so both methods must keep
      // using the same protocol.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
