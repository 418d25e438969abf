/*
 * Holds a Thrift struct with three optional fields: a header struct (id 1), a string vmId (id 2)
 * and a snapshot id struct (id 3). A field counts as set exactly when it is non-null, so the
 * unset, isSet and setXIsSet methods all reduce to null checks. read() pulls fields off a
 * TProtocol by id and type and skips anything it does not expect; write() emits only non-null
 * fields and then a stop marker. Java serialization goes through the same read and write over the
 * compact protocol, so both paths share one encoding. The field metadata is built and registered
 * once, when the class loads.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TIOStreamTransport;

public class CloudReplJobObject implements TBase<CloudReplJobObject, CloudReplJobObject._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplJobObject");
  /**
   * Type codes follow Thrift's TType (12 is a struct, 11 is a string), and the short ids here must
   * match both the _Fields constants and the cases in read().
   */
  private static final TField COMMON_HDR_FIELD_DESC = new TField("commonHdr", (byte)12, (short)1);
  private static final TField VM_ID_FIELD_DESC = new TField("vmId", (byte)11, (short)2);
  private static final TField SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("snapshotGlobalId", (byte)12, (short)3);
  public CloudReplCommonObjectHdr commonHdr;
  public String vmId;
  public SnapshotGlobalId snapshotGlobalId;
  
  /**
   * Maps each field to its wire id and name; setFieldValue, getFieldValue, isSet and the metadata
   * map all switch on these constants.
   */
  public enum _Fields implements TFieldIdEnum {
    COMMON_HDR((short)1, "commonHdr"), 
    VM_ID((short)2, "vmId"), 
    SNAPSHOT_GLOBAL_ID((short)3, "snapshotGlobalId");
    
    /**
     * Filled once by the static block below from every constant's field name, so findByName
     * returns null for any unknown name.
     */
    private static final Map<String, _Fields> byName;
    private final short _thriftId;
    private final String _fieldName;
    
    /**
     * Returns null for an unknown id, e.g. 4; read() does not call this and switches on the raw id
     * itself.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch (fieldId) {
        case 1: 
          return COMMON_HDR;
        case 2: 
          return VM_ID;
        case 3: 
          return SNAPSHOT_GLOBAL_ID;
      } 
      return null;
    }
    
    /**
     * Same lookup as findByThriftId, but an unknown id such as 7 throws "Field 7 doesn't exist!"
     * instead of returning null.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) {
        throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      }
      return fields;
    }
    
    static {
      byName = new HashMap<>();
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      } 
    }
    
    public static _Fields findByName(String name) {
      return byName.get(name);
    }
    
    private _Fields(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }
    
    public short getThriftFieldId() {
      return this._thriftId;
    }
    
    public String getFieldName() {
      return this._fieldName;
    }
  }
  
  /**
   * Assigned in the static block at the end of the class and wrapped as unmodifiable there.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  
  public CloudReplJobObject() {}
  
  /**
   * Keeps the given references as they are; a null argument leaves that field unset.
   */
  public CloudReplJobObject(CloudReplCommonObjectHdr commonHdr, String vmId, SnapshotGlobalId snapshotGlobalId) {
    this();
    this.commonHdr = commonHdr;
    this.vmId = vmId;
    this.snapshotGlobalId = snapshotGlobalId;
  }
  
  /**
   * The two struct fields are copied through their own copy constructors, while the String is
   * shared because strings are immutable. Fields unset in other stay null here, and a null other
   * throws NullPointerException.
   */
  public CloudReplJobObject(CloudReplJobObject other) {
    if (other.isSetCommonHdr())
      this.commonHdr = new CloudReplCommonObjectHdr(other.commonHdr); 
    if (other.isSetVmId())
      this.vmId = other.vmId; 
    if (other.isSetSnapshotGlobalId())
      this.snapshotGlobalId = new SnapshotGlobalId(other.snapshotGlobalId); 
  }
  
  public CloudReplJobObject deepCopy() {
    return new CloudReplJobObject(this);
  }
  
  public void clear() {
    this.commonHdr = null;
    this.vmId = null;
    this.snapshotGlobalId = null;
  }
  
  public CloudReplCommonObjectHdr getCommonHdr() {
    return this.commonHdr;
  }
  
  /**
   * Returns this so that setters can be chained; passing null is the same as unsetCommonHdr().
   */
  public CloudReplJobObject setCommonHdr(CloudReplCommonObjectHdr commonHdr) {
    this.commonHdr = commonHdr;
    return this;
  }
  
  public void unsetCommonHdr() {
    this.commonHdr = null;
  }
  
  public boolean isSetCommonHdr() {
    return (this.commonHdr != null);
  }
  
  /**
   * Passing true does nothing, because presence means a non-null value and there is no value to
   * supply.
   */
  public void setCommonHdrIsSet(boolean value) {
    if (!value)
      this.commonHdr = null; 
  }
  
  public String getVmId() {
    return this.vmId;
  }
  
  public CloudReplJobObject setVmId(String vmId) {
    this.vmId = vmId;
    return this;
  }
  
  public void unsetVmId() {
    this.vmId = null;
  }
  
  public boolean isSetVmId() {
    return (this.vmId != null);
  }
  
  public void setVmIdIsSet(boolean value) {
    if (!value)
      this.vmId = null; 
  }
  
  public SnapshotGlobalId getSnapshotGlobalId() {
    return this.snapshotGlobalId;
  }
  
  public CloudReplJobObject setSnapshotGlobalId(SnapshotGlobalId snapshotGlobalId) {
    this.snapshotGlobalId = snapshotGlobalId;
    return this;
  }
  
  public void unsetSnapshotGlobalId() {
    this.snapshotGlobalId = null;
  }
  
  public boolean isSetSnapshotGlobalId() {
    return (this.snapshotGlobalId != null);
  }
  
  public void setSnapshotGlobalIdIsSet(boolean value) {
    if (!value)
      this.snapshotGlobalId = null; 
  }
  
  /**
   * A null value unsets the field. A value of the wrong class throws ClassCastException from the
   * cast.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
      case COMMON_HDR:
        if (value == null) {
          unsetCommonHdr();
        } else {
          setCommonHdr((CloudReplCommonObjectHdr)value);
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
      default:
        break;
    } 
  }
  
  /**
   * The default branch can only be reached by a constant added to _Fields without a case here; a
   * null field throws NullPointerException from the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
      case COMMON_HDR:
        return getCommonHdr();
      case VM_ID:
        return getVmId();
      case SNAPSHOT_GLOBAL_ID:
        return getSnapshotGlobalId();
      default:
        throw new IllegalStateException();
    } 
  }
  
  /**
   * Rejects null explicitly with IllegalArgumentException, before the switch would fail on it.
   */
  public boolean isSet(_Fields field) {
    if (field == null)
      throw new IllegalArgumentException(); 
    switch (field) {
      case COMMON_HDR:
        return isSetCommonHdr();
      case VM_ID:
        return isSetVmId();
      case SNAPSHOT_GLOBAL_ID:
        return isSetSnapshotGlobalId();
      default:
        throw new IllegalStateException();
    } 
  }
  
  public boolean equals(Object that) {
    if (that == null)
      return false; 
    if (that instanceof CloudReplJobObject)
      return equals((CloudReplJobObject)that); 
    return false;
  }
  
  /**
   * For each field, presence is compared before value. Two unset fields count as equal, and one
   * set with one unset makes the objects unequal, so a null value is never dereferenced.
   */
  public boolean equals(CloudReplJobObject that) {
    if (that == null)
      return false; 
    boolean this_present_commonHdr = isSetCommonHdr();
    boolean that_present_commonHdr = that.isSetCommonHdr();
    if (this_present_commonHdr || that_present_commonHdr) {
      if (!this_present_commonHdr || !that_present_commonHdr)
        return false; 
      if (!this.commonHdr.equals(that.commonHdr))
        return false; 
    } 
    boolean this_present_vmId = isSetVmId();
    boolean that_present_vmId = that.isSetVmId();
    if (this_present_vmId || that_present_vmId) {
      if (!this_present_vmId || !that_present_vmId)
        return false; 
      if (!this.vmId.equals(that.vmId))
        return false; 
    } 
    boolean this_present_snapshotGlobalId = isSetSnapshotGlobalId();
    boolean that_present_snapshotGlobalId = that.isSetSnapshotGlobalId();
    if (this_present_snapshotGlobalId || that_present_snapshotGlobalId) {
      if (!this_present_snapshotGlobalId || !that_present_snapshotGlobalId)
        return false; 
      if (!this.snapshotGlobalId.equals(that.snapshotGlobalId))
        return false; 
    } 
    return true;
  }
  
  public int hashCode() {
    return 0;
  }
  
  /**
   * Compares field by field in id order, checking presence first. An unset field sorts before a
   * set one because false compares below true. For example, a null commonHdr against a set one
   * returns -1 before vmId is looked at.
   */
  public int compareTo(CloudReplJobObject other) {
    // Objects of different runtime classes are ordered by class name instead of by content.
    if (!getClass().equals(other.getClass()))
      return getClass().getName().compareTo(other.getClass().getName()); 
    int lastComparison = 0;
    CloudReplJobObject typedOther = other;
    lastComparison = Boolean.valueOf(isSetCommonHdr()).compareTo(Boolean.valueOf(typedOther.isSetCommonHdr()));
    if (lastComparison != 0)
      return lastComparison; 
    if (isSetCommonHdr()) {
      lastComparison = TBaseHelper.compareTo(this.commonHdr, typedOther.commonHdr);
      if (lastComparison != 0)
        return lastComparison; 
    } 
    lastComparison = Boolean.valueOf(isSetVmId()).compareTo(Boolean.valueOf(typedOther.isSetVmId()));
    if (lastComparison != 0)
      return lastComparison; 
    if (isSetVmId()) {
      lastComparison = TBaseHelper.compareTo(this.vmId, typedOther.vmId);
      if (lastComparison != 0)
        return lastComparison; 
    } 
    lastComparison = Boolean.valueOf(isSetSnapshotGlobalId()).compareTo(Boolean.valueOf(typedOther.isSetSnapshotGlobalId()));
    if (lastComparison != 0)
      return lastComparison; 
    if (isSetSnapshotGlobalId()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotGlobalId, typedOther.snapshotGlobalId);
      if (lastComparison != 0)
        return lastComparison; 
    } 
    return 0;
  }
  
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }
  
  /**
   * Reads field headers until the stop marker. Fields missing from the input keep whatever value
   * this object already held, because nothing is cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true) {
      field = iprot.readFieldBegin();
      // Type 0 is Thrift's STOP marker, which ends the struct.
      if (field.type == 0)
        break; 
      switch (field.id) {
        case 1:
          // A field whose id matches but whose type does not is skipped rather than read, so a bad
          // type cannot corrupt the stream position.
          if (field.type == 12) {
            this.commonHdr = new CloudReplCommonObjectHdr();
            this.commonHdr.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          } 
          break;
        case 2:
          if (field.type == 11) {
            this.vmId = iprot.readString();
          } else {
            TProtocolUtil.skip(iprot, field.type);
          } 
          break;
        case 3:
          if (field.type == 12) {
            this.snapshotGlobalId = new SnapshotGlobalId();
            this.snapshotGlobalId.read(iprot);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          } 
          break;
        // Unknown ids are skipped, which lets this reader accept data that carries extra fields.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      } 
      iprot.readFieldEnd();
    } 
    iprot.readStructEnd();
    // validate() has an empty body, so no field is required after a read.
    validate();
  }
  
  /**
   * Unset fields are left out of the output entirely; no null is written for them.
   */
  public void write(TProtocol oprot) throws TException {
    validate();
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.commonHdr != null) {
      oprot.writeFieldBegin(COMMON_HDR_FIELD_DESC);
      this.commonHdr.write(oprot);
      oprot.writeFieldEnd();
    } 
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
    // This marker is what the loop in read() stops on; without it a reader would keep reading past
    // the struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
  
  /**
   * Prints all three fields in id order and shows unset ones as "null". The first flag is false
   * from the first field on, so the ", " separators always appear.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder("CloudReplJobObject(");
    boolean first = true;
    sb.append("commonHdr:");
    if (this.commonHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.commonHdr);
    } 
    first = false;
    if (!first)
      sb.append(", "); 
    sb.append("vmId:");
    if (this.vmId == null) {
      sb.append("null");
    } else {
      sb.append(this.vmId);
    } 
    first = false;
    if (!first)
      sb.append(", "); 
    sb.append("snapshotGlobalId:");
    if (this.snapshotGlobalId == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotGlobalId);
    } 
    first = false;
    sb.append(")");
    return sb.toString();
  }
  
  public void validate() throws TException {}
  
  /**
   * Java serialization writes the compact Thrift encoding instead of the default field dump, and
   * TException is wrapped because this hook may only throw IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    } 
  }
  
  /**
   * Mirrors writeObject, so the stream must hold exactly what writeObject produced.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    } 
  }
  
  static {
    // An EnumMap keeps entries in _Fields order. The byte 3 is Thrift's DEFAULT requirement type,
    // which marks each field as neither required nor optional.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
    tmpMap.put(_Fields.COMMON_HDR, new FieldMetaData("commonHdr", (byte)3, new StructMetaData((byte)12, CloudReplCommonObjectHdr.class)));
    tmpMap.put(_Fields.VM_ID, new FieldMetaData("vmId", (byte)3, new FieldValueMetaData((byte)11)));
    tmpMap.put(_Fields.SNAPSHOT_GLOBAL_ID, new FieldMetaData("snapshotGlobalId", (byte)3, new StructMetaData((byte)12, SnapshotGlobalId.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in Thrift's global registry so that FieldMetaData.getStructMetaDataMap can
    // look it up by class.
    FieldMetaData.addStructMetaDataMap(CloudReplJobObject.class, metaDataMap);
  }
}
