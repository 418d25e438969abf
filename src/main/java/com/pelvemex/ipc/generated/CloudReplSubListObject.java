/*
 * Holds a Thrift struct made of two headers and a list of entries, and moves it to and from any
 * Thrift protocol. Each of the three fields counts as set only when it is non-null, and that one
 * check drives copying, equality, ordering, writing and printing alike. write emits only the set
 * fields, in id order 1, 2, 3, followed by a stop marker. read loops over incoming fields until
 * that stop marker, filling the ones it recognises and skipping the rest. Java serialization goes
 * through the same read and write using the compact protocol, so the serialized form is the Thrift
 * encoding.
 */
package com.pelvemex.ipc.generated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked" })
public class CloudReplSubListObject implements TBase<CloudReplSubListObject, CloudReplSubListObject._Fields>, java.io.Serializable, Cloneable   {
  // Struct descriptor passed to writeStructBegin; protocols that record struct names take the name
  // from here.
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplSubListObject");

  // Descriptors written before each set field; their type codes and ids must agree with the cases
  // in read and with the _Fields constants, or a written object would be skipped or misread when
  // read back.
  private static final TField COMMON_HDR_FIELD_DESC = new TField("commonHdr", TType.STRUCT, (short)1);
  private static final TField SUB_LIST_HDR_FIELD_DESC = new TField("subListHdr", TType.STRUCT, (short)2);
  private static final TField ENTRIES_FIELD_DESC = new TField("entries", TType.LIST, (short)3);

  // Public and nullable: null means unset, and an unset field is left out of write and compared as
  // absent in equals and compareTo.
  public CloudReplCommonObjectHdr commonHdr;
  public CloudReplSubListHdr subListHdr;
  public List<CloudReplSubListEntry> entries;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    COMMON_HDR((short)1, "commonHdr"),
    SUB_LIST_HDR((short)2, "subListHdr"),
    ENTRIES((short)3, "entries");

    /**
     * Name lookup table for findByName, filled once from every constant's field name when the enum
     * class initialises.
     */
    private static final Map<String, _Fields> byName = new HashMap<>();

    static {
      for (final _Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(final int fieldId) {
      // Unknown ids return null rather than throwing, which is how fieldForId reports ids this
      // struct does not define.
      switch (fieldId) {
        case 1: // COMMON_HDR
          return COMMON_HDR;
        case 2: // SUB_LIST_HDR
          return SUB_LIST_HDR;
        case 3: // ENTRIES
          return ENTRIES;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(final int fieldId) {
      final _Fields fields = findByThriftId(fieldId);
      if (fields == null) {
        throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      }
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(final String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(final short thriftId, final String fieldName) {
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

  // Per-field metadata keyed by _Fields; all three fields use the DEFAULT requirement, so none is
  // forced to be present.
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    final Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
    tmpMap.put(_Fields.COMMON_HDR, new FieldMetaData("commonHdr", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudReplCommonObjectHdr.class)));
    tmpMap.put(_Fields.SUB_LIST_HDR, new FieldMetaData("subListHdr", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudReplSubListHdr.class)));
    tmpMap.put(_Fields.ENTRIES, new FieldMetaData("entries", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, CloudReplSubListEntry.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class so Thrift metadata lookups by class can find it; this
    // happens once, at class initialisation.
    FieldMetaData.addStructMetaDataMap(CloudReplSubListObject.class, metaDataMap);
  }

  public CloudReplSubListObject() {
  }

  // Stores the given references as they are, so the caller's list stays shared with this object.
  public CloudReplSubListObject(
    final CloudReplCommonObjectHdr commonHdr,
    final CloudReplSubListHdr subListHdr,
    final List<CloudReplSubListEntry> entries)
  {
    this();
    this.commonHdr = commonHdr;
    this.subListHdr = subListHdr;
    this.entries = entries;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplSubListObject(final CloudReplSubListObject other) {
    // Each set header is copied through its own copy constructor, and each entry is copied one by
    // one into a fresh ArrayList, while unset fields stay null. A null other throws
    // NullPointerException at the first isSet call.
    if (other.isSetCommonHdr()) {
      this.commonHdr = new CloudReplCommonObjectHdr(other.commonHdr);
    }
    if (other.isSetSubListHdr()) {
      this.subListHdr = new CloudReplSubListHdr(other.subListHdr);
    }
    if (other.isSetEntries()) {
      final List<CloudReplSubListEntry> __this__entries = new ArrayList<>();
      for (final CloudReplSubListEntry other_element : other.entries) {
        __this__entries.add(new CloudReplSubListEntry(other_element));
      }
      this.entries = __this__entries;
    }
  }

  @Override
  public CloudReplSubListObject deepCopy() {
    return new CloudReplSubListObject(this);
  }

  @Override
  public void clear() {
    // Resets every field to unset, the same state the no-arg constructor leaves.
    this.commonHdr = null;
    this.subListHdr = null;
    this.entries = null;
  }

  public CloudReplCommonObjectHdr getCommonHdr() {
    return this.commonHdr;
  }

  // Returns this so setters can be chained.
  public CloudReplSubListObject setCommonHdr(final CloudReplCommonObjectHdr commonHdr) {
    this.commonHdr = commonHdr;
    return this;
  }

  public void unsetCommonHdr() {
    this.commonHdr = null;
  }

  /** Returns true if field commonHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetCommonHdr() {
    return this.commonHdr != null;
  }

  // Passing true does nothing, because presence is simply non-null and there is no separate flag
  // to raise.
  public void setCommonHdrIsSet(final boolean value) {
    if (!value) {
      this.commonHdr = null;
    }
  }

  public CloudReplSubListHdr getSubListHdr() {
    return this.subListHdr;
  }

  public CloudReplSubListObject setSubListHdr(final CloudReplSubListHdr subListHdr) {
    this.subListHdr = subListHdr;
    return this;
  }

  public void unsetSubListHdr() {
    this.subListHdr = null;
  }

  /** Returns true if field subListHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetSubListHdr() {
    return this.subListHdr != null;
  }

  public void setSubListHdrIsSet(final boolean value) {
    if (!value) {
      this.subListHdr = null;
    }
  }

  // Returns 0 both when entries is unset and when it is an empty list; isSetEntries tells those
  // two states apart.
  public int getEntriesSize() {
    return (this.entries == null) ? 0 : this.entries.size();
  }

  public java.util.Iterator<CloudReplSubListEntry> getEntriesIterator() {
    // Returns null, not an empty iterator, when entries is unset, so callers must check before
    // iterating.
    return (this.entries == null) ? null : this.entries.iterator();
  }

  public void addToEntries(final CloudReplSubListEntry elem) {
    // Creates the list lazily on the first add, which turns an unset entries field into a set one.
    if (this.entries == null) {
      this.entries = new ArrayList<>();
    }
    this.entries.add(elem);
  }

  public List<CloudReplSubListEntry> getEntries() {
    return this.entries;
  }

  public CloudReplSubListObject setEntries(final List<CloudReplSubListEntry> entries) {
    this.entries = entries;
    return this;
  }

  public void unsetEntries() {
    this.entries = null;
  }

  /** Returns true if field entries is set (has been assigned a value) and false otherwise */
  public boolean isSetEntries() {
    return this.entries != null;
  }

  public void setEntriesIsSet(final boolean value) {
    if (!value) {
      this.entries = null;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(final _Fields field, final Object value) {
    // A null value unsets the field. A header of the wrong type throws ClassCastException here,
    // but the list cast is unchecked, so a list with other element types is accepted and only
    // fails when its elements are used.
    switch (field) {
    case COMMON_HDR:
      if (value == null) {
        unsetCommonHdr();
      } else {
        setCommonHdr((CloudReplCommonObjectHdr)value);
      }
      break;

    case SUB_LIST_HDR:
      if (value == null) {
        unsetSubListHdr();
      } else {
        setSubListHdr((CloudReplSubListHdr)value);
      }
      break;

    case ENTRIES:
      if (value == null) {
        unsetEntries();
      } else {
        setEntries((List<CloudReplSubListEntry>)value);
      }
      break;

    }
  }

  @Override
  public Object getFieldValue(final _Fields field) {
    switch (field) {
    case COMMON_HDR:
      return getCommonHdr();

    case SUB_LIST_HDR:
      return getSubListHdr();

    case ENTRIES:
      return getEntries();

    }
    // A null field throws NullPointerException from the switch itself; every non-null constant
    // returns above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(final _Fields field) {
    // Unlike getFieldValue, a null field is rejected with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case COMMON_HDR:
      return isSetCommonHdr();
    case SUB_LIST_HDR:
      return isSetSubListHdr();
    case ENTRIES:
      return isSetEntries();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(final Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof CloudReplSubListObject) {
      return this.equals((CloudReplSubListObject)that);
    }
    return false;
  }

  public boolean equals(final CloudReplSubListObject that) {
    if (that == null) {
      return false;
    }

    // For each field, both unset counts as equal, one set and one unset as unequal, and both set
    // defers to the field's own equals. entries uses List.equals, so the order and length of the
    // entries matter.
    final boolean this_present_commonHdr = this.isSetCommonHdr();
    final boolean that_present_commonHdr = that.isSetCommonHdr();
    if (this_present_commonHdr || that_present_commonHdr) {
      if (!(this_present_commonHdr && that_present_commonHdr)) {
        return false;
      }
      if (!this.commonHdr.equals(that.commonHdr)) {
        return false;
      }
    }

    final boolean this_present_subListHdr = this.isSetSubListHdr();
    final boolean that_present_subListHdr = that.isSetSubListHdr();
    if (this_present_subListHdr || that_present_subListHdr) {
      if (!(this_present_subListHdr && that_present_subListHdr)) {
        return false;
      }
      if (!this.subListHdr.equals(that.subListHdr)) {
        return false;
      }
    }

    final boolean this_present_entries = this.isSetEntries();
    final boolean that_present_entries = that.isSetEntries();
    if (this_present_entries || that_present_entries) {
      if (!(this_present_entries && that_present_entries)) {
        return false;
      }
      if (!this.entries.equals(that.entries)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(final CloudReplSubListObject other) {
    // A null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplSubListObject typedOther = (CloudReplSubListObject)other;

    // Presence is compared before value. Because Boolean false sorts before true, an object with
    // commonHdr unset compares as -1 against one that has it set, whatever its later fields hold.
    // Values are compared only when both sides are set, and the first nonzero result decides.
    lastComparison = Boolean.valueOf(isSetCommonHdr()).compareTo(typedOther.isSetCommonHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCommonHdr()) {
      lastComparison = TBaseHelper.compareTo(this.commonHdr, typedOther.commonHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSubListHdr()).compareTo(typedOther.isSetSubListHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSubListHdr()) {
      lastComparison = TBaseHelper.compareTo(this.subListHdr, typedOther.subListHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEntries()).compareTo(typedOther.isSetEntries());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEntries()) {
      lastComparison = TBaseHelper.compareTo(this.entries, typedOther.entries);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public _Fields fieldForId(final int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(final TProtocol iprot) throws TException {
    TField field;
    // Fields are assigned as they arrive and nothing is cleared first, so reading into a reused
    // instance keeps any field that the stream does not carry.
    iprot.readStructBegin();
    while (true) {
      // The loop ends only at the STOP field that write emits after the last field.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id) {
        case 1: // COMMON_HDR
          // A known id arriving with an unexpected wire type is skipped rather than failing, which
          // leaves the field as it was.
          if (field.type == TType.STRUCT) {
            this.commonHdr = new CloudReplCommonObjectHdr();
            this.commonHdr.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SUB_LIST_HDR
          if (field.type == TType.STRUCT) {
            this.subListHdr = new CloudReplSubListHdr();
            this.subListHdr.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // ENTRIES
          if (field.type == TType.LIST) {
            {
              final TList _list0 = iprot.readListBegin();
              // Pre-sizes the list from the count in the list header, then reads exactly that many
              // entries. Each entry consumes its own bytes from the same protocol before
              // readListEnd is called.
              this.entries = new ArrayList<>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1) {
                final CloudReplSubListEntry _elem2;
                _elem2 = new CloudReplSubListEntry();
                _elem2.read(iprot);
                this.entries.add(_elem2);
              }
              iprot.readListEnd();
            }
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown field ids are skipped whole, so data written with extra fields still reads.
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    validate();
  }

  @Override
  public void write(final TProtocol oprot) throws TException {
    // Only non-null fields are emitted, so an unset field does not appear on the wire and reads
    // back as null.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.commonHdr != null) {
      oprot.writeFieldBegin(COMMON_HDR_FIELD_DESC);
      this.commonHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.subListHdr != null) {
      oprot.writeFieldBegin(SUB_LIST_HDR_FIELD_DESC);
      this.subListHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.entries != null) {
      oprot.writeFieldBegin(ENTRIES_FIELD_DESC);
      {
        // The list header carries the element type and entries.size() ahead of the elements, and
        // read relies on that count to know how many entries to consume.
        oprot.writeListBegin(new TList(TType.STRUCT, this.entries.size()));
        for (final CloudReplSubListEntry _iter3 : this.entries) {
          _iter3.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // The stop marker ends the field loop in read; without it a reader would run on into whatever
    // data follows.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all three fields in order, with null for unset ones. For example, an object whose
    // only set field is an empty list prints as CloudReplSubListObject(commonHdr:null,
    // subListHdr:null, entries:[]).
    final StringBuilder sb = new StringBuilder("CloudReplSubListObject(");
    boolean first = true;

    sb.append("commonHdr:");
    if (this.commonHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.commonHdr);
    }
    first = false;
    if (!first) {
      sb.append(", ");
    }
    sb.append("subListHdr:");
    if (this.subListHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.subListHdr);
    }
    first = false;
    if (!first) {
      sb.append(", ");
    }
    sb.append("entries:");
    if (this.entries == null) {
      sb.append("null");
    } else {
      sb.append(this.entries);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  private void writeObject(final java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the Thrift compact encoding straight to the object stream, and a
      // TException is wrapped so it surfaces as the IOException that serialization expects.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (final TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(final java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Reads back the compact encoding that writeObject produced; both sides must use the same
      // protocol for the bytes to line up.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (final TException te) {
      throw new java.io.IOException(te);
    }
  }

}
