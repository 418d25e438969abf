/*
 * Holds a Thrift struct of four optional fields: a nested CloudContext and three strings, Bucket,
 * Prefix and Delimiter. A field counts as set exactly when it is non-null, and every operation in
 * the class works from that rule. read and write convert the struct to and from a TProtocol field
 * by field, keyed by wire ids 1 to 4. Java serialization goes through the same read and write
 * using TCompactProtocol. equals and compareTo walk the fields in id order and treat an unset
 * field as distinct from any set value.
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

@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked"})
public class ListRequest implements TBase<ListRequest, ListRequest._Fields>, Serializable, Cloneable {
  // write emits this struct name at the start of every struct it writes.
  private static final TStruct STRUCT_DESC = new TStruct("ListRequest");

  // Each descriptor pairs a wire id with a Thrift type; read's switch expects the same ids and
  // types, so changing one here must be matched there and in _Fields.
  private static final TField CONTEXT_FIELD_DESC = new TField("Context", TType.STRUCT, (short)1);
  private static final TField BUCKET_FIELD_DESC = new TField("Bucket", TType.STRING, (short)2);
  private static final TField PREFIX_FIELD_DESC = new TField("Prefix", TType.STRING, (short)3);
  private static final TField DELIMITER_FIELD_DESC = new TField("Delimiter", TType.STRING, (short)4);

  // There is no separate isset bitset: null means unset for isSet*, equals, compareTo and write
  // alike.
  public CloudContext Context;
  public String Bucket;
  public String Prefix;
  public String Delimiter;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    CONTEXT((short)1, "Context"),
    BUCKET((short)2, "Bucket"),
    PREFIX((short)3, "Prefix"),
    DELIMITER((short)4, "Delimiter");

    /**
     * Filled once by the static block from getFieldName, so findByName needs an exact,
     * case-sensitive match such as "Bucket"; any other string gives null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      // Ids outside 1 to 4 give null; read does not use this lookup but skips unknown ids through
      // its own switch.
      switch(fieldId) {
        case 1: 
          return CONTEXT;
        case 2: 
          return BUCKET;
        case 3: 
          return PREFIX;
        case 4: 
          return DELIMITER;
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, fieldId 5 makes findByThriftId return null, so this throws
      // IllegalArgumentException with "Field 5 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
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

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps the entries in enum order; the map is wrapped unmodifiable and registered by
    // class so Thrift's reflective metadata lookups find it.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // DEFAULT requirement lets the field be absent on the wire, which matches write skipping null
    // fields.
    tmpMap.put(_Fields.CONTEXT, new FieldMetaData("Context", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudContext.class)));
    tmpMap.put(_Fields.BUCKET, new FieldMetaData("Bucket", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PREFIX, new FieldMetaData("Prefix", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DELIMITER, new FieldMetaData("Delimiter", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ListRequest.class, metaDataMap);
  }

  // Leaves all four fields null, so a new instance has nothing set and writes as an empty struct.
  public ListRequest() {
  }

  public ListRequest(
    CloudContext Context,
    String Bucket,
    String Prefix,
    String Delimiter)
  {
    // References are stored as given; a null argument simply leaves that field unset.
    this();
    this.Context = Context;
    this.Bucket = Bucket;
    this.Prefix = Prefix;
    this.Delimiter = Delimiter;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ListRequest(ListRequest other) {
    if (other.isSetContext()) {
      // The nested struct is copied through CloudContext's copy constructor so the two objects do
      // not share it, while the immutable strings can share references.
      this.Context = new CloudContext(other.Context);
    }
    if (other.isSetBucket()) {
      this.Bucket = other.Bucket;
    }
    if (other.isSetPrefix()) {
      this.Prefix = other.Prefix;
    }
    if (other.isSetDelimiter()) {
      this.Delimiter = other.Delimiter;
    }
  }

  public ListRequest deepCopy() {
    return new ListRequest(this);
  }

  // Resets to the same all-null state the no-arg constructor produces.
  @Override
  public void clear() {
    this.Context = null;
    this.Bucket = null;
    this.Prefix = null;
    this.Delimiter = null;
  }

  public CloudContext getContext() {
    return this.Context;
  }

  // Setters return this for chaining, e.g. new ListRequest().setBucket("b").setPrefix("p");
  // passing null here unsets the field.
  public ListRequest setContext(CloudContext Context) {
    this.Context = Context;
    return this;
  }

  public void unsetContext() {
    this.Context = null;
  }

  /** Returns true if field Context is set (has been assigned a value) and false otherwise */
  public boolean isSetContext() {
    return this.Context != null;
  }

  // Since set means non-null, passing true changes nothing; only false clears the field.
  public void setContextIsSet(boolean value) {
    if (!value) {
      this.Context = null;
    }
  }

  public String getBucket() {
    return this.Bucket;
  }

  public ListRequest setBucket(String Bucket) {
    this.Bucket = Bucket;
    return this;
  }

  public void unsetBucket() {
    this.Bucket = null;
  }

  /** Returns true if field Bucket is set (has been assigned a value) and false otherwise */
  public boolean isSetBucket() {
    return this.Bucket != null;
  }

  public void setBucketIsSet(boolean value) {
    if (!value) {
      this.Bucket = null;
    }
  }

  public String getPrefix() {
    return this.Prefix;
  }

  public ListRequest setPrefix(String Prefix) {
    this.Prefix = Prefix;
    return this;
  }

  public void unsetPrefix() {
    this.Prefix = null;
  }

  /** Returns true if field Prefix is set (has been assigned a value) and false otherwise */
  public boolean isSetPrefix() {
    return this.Prefix != null;
  }

  public void setPrefixIsSet(boolean value) {
    if (!value) {
      this.Prefix = null;
    }
  }

  public String getDelimiter() {
    return this.Delimiter;
  }

  public ListRequest setDelimiter(String Delimiter) {
    this.Delimiter = Delimiter;
    return this;
  }

  public void unsetDelimiter() {
    this.Delimiter = null;
  }

  /** Returns true if field Delimiter is set (has been assigned a value) and false otherwise */
  public boolean isSetDelimiter() {
    return this.Delimiter != null;
  }

  public void setDelimiterIsSet(boolean value) {
    if (!value) {
      this.Delimiter = null;
    }
  }

  // A null value unsets the field; a non-null value is cast to the field's type, so a wrong type
  // throws ClassCastException.
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case CONTEXT:
      if (value == null) {
        unsetContext();
      } else {
        setContext((CloudContext)value);
      }
      break;

    case BUCKET:
      if (value == null) {
        unsetBucket();
      } else {
        setBucket((String)value);
      }
      break;

    case PREFIX:
      if (value == null) {
        unsetPrefix();
      } else {
        setPrefix((String)value);
      }
      break;

    case DELIMITER:
      if (value == null) {
        unsetDelimiter();
      } else {
        setDelimiter((String)value);
      }
      break;

    }
  }

  // Unset fields come back as null. The throw after the switch is reached only by a constant
  // without a case, and a null field fails at the switch with NullPointerException.
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case CONTEXT:
      return getContext();

    case BUCKET:
      return getBucket();

    case PREFIX:
      return getPrefix();

    case DELIMITER:
      return getDelimiter();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Null is rejected explicitly here with IllegalArgumentException rather than left to the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case CONTEXT:
      return isSetContext();
    case BUCKET:
      return isSetBucket();
    case PREFIX:
      return isSetPrefix();
    case DELIMITER:
      return isSetDelimiter();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // ListRequest arguments go to the typed overload below; anything else is unequal.
    if (that == null)
      return false;
    if (that instanceof ListRequest)
      return this.equals((ListRequest)that);
    return false;
  }

  public boolean equals(ListRequest that) {
    if (that == null)
      return false;

    // Per field: both unset counts as a match, exactly one set returns false, both set compares
    // values. For example, Bucket null against Bucket "" is unequal because "" is set. The leading
    // true && has no effect.
    boolean this_present_Context = true && this.isSetContext();
    boolean that_present_Context = true && that.isSetContext();
    if (this_present_Context || that_present_Context) {
      if (!(this_present_Context && that_present_Context))
        return false;
      if (!this.Context.equals(that.Context))
        return false;
    }

    boolean this_present_Bucket = true && this.isSetBucket();
    boolean that_present_Bucket = true && that.isSetBucket();
    if (this_present_Bucket || that_present_Bucket) {
      if (!(this_present_Bucket && that_present_Bucket))
        return false;
      if (!this.Bucket.equals(that.Bucket))
        return false;
    }

    boolean this_present_Prefix = true && this.isSetPrefix();
    boolean that_present_Prefix = true && that.isSetPrefix();
    if (this_present_Prefix || that_present_Prefix) {
      if (!(this_present_Prefix && that_present_Prefix))
        return false;
      if (!this.Prefix.equals(that.Prefix))
        return false;
    }

    boolean this_present_Delimiter = true && this.isSetDelimiter();
    boolean that_present_Delimiter = true && that.isSetDelimiter();
    if (this_present_Delimiter || that_present_Delimiter) {
      if (!(this_present_Delimiter && that_present_Delimiter))
        return false;
      if (!this.Delimiter.equals(that.Delimiter))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0, so equal objects always share a hash code as equals requires.
    return 0;
  }

  // Orders field by field in id order, stopping at the first difference; unset sorts before set
  // because Boolean false compares below true. For example, this Context unset and other's set
  // gives a negative result.
  public int compareTo(ListRequest other) {
    // Instances of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ListRequest typedOther = (ListRequest)other;

    lastComparison = Boolean.valueOf(isSetContext()).compareTo(typedOther.isSetContext());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetContext()) {
      lastComparison = TBaseHelper.compareTo(this.Context, typedOther.Context);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBucket()).compareTo(typedOther.isSetBucket());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBucket()) {
      lastComparison = TBaseHelper.compareTo(this.Bucket, typedOther.Bucket);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrefix()).compareTo(typedOther.isSetPrefix());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrefix()) {
      lastComparison = TBaseHelper.compareTo(this.Prefix, typedOther.Prefix);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDelimiter()).compareTo(typedOther.isSetDelimiter());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDelimiter()) {
      lastComparison = TBaseHelper.compareTo(this.Delimiter, typedOther.Delimiter);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  // Reads fields until the STOP marker. A known id with the expected type is stored, while a
  // mismatched type or unknown id is skipped so input with extra fields still parses. Fields
  // missing from the input keep whatever value this object already had, since nothing is cleared
  // first.
  public void read(TProtocol iprot) throws TException {
    TField __field;
    iprot.readStructBegin();
    while (true)
    {
      __field = iprot.readFieldBegin();
      if (__field.type == TType.STOP) { 
        break;
      }
      switch (__field.id) {
        case 1: // CONTEXT
          if (__field.type == TType.STRUCT) {
            // A fresh CloudContext consumes the nested struct, including its own stop marker, from
            // the same protocol before this loop continues.
            this.Context = new CloudContext();
            this.Context.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        case 2: // BUCKET
          if (__field.type == TType.STRING) {
            this.Bucket = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        case 3: // PREFIX
          if (__field.type == TType.STRING) {
            this.Prefix = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        case 4: // DELIMITER
          if (__field.type == TType.STRING) {
            this.Delimiter = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, __field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, __field.type);
      }
      // Called after every field, skipped ones included, so each readFieldBegin stays paired.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is read, so the check sees the final field values.
    validate();
  }

  // Null fields are omitted entirely, so a reader leaves them unset; set fields go out in id order
  // 1 to 4.
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.Context != null) {
      oprot.writeFieldBegin(CONTEXT_FIELD_DESC);
      this.Context.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.Bucket != null) {
      oprot.writeFieldBegin(BUCKET_FIELD_DESC);
      oprot.writeString(this.Bucket);
      oprot.writeFieldEnd();
    }
    if (this.Prefix != null) {
      oprot.writeFieldBegin(PREFIX_FIELD_DESC);
      oprot.writeString(this.Prefix);
      oprot.writeFieldEnd();
    }
    if (this.Delimiter != null) {
      oprot.writeFieldBegin(DELIMITER_FIELD_DESC);
      oprot.writeString(this.Delimiter);
      oprot.writeFieldEnd();
    }
    // This marker is what read's loop tests for TType.STOP to end the struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all four fields in id order, with the literal null for unset ones, e.g.
    // ListRequest(Context:null, Bucket:b, Prefix:null, Delimiter:null); Context uses its own
    // toString.
    StringBuilder sb = new StringBuilder("ListRequest(");
    boolean first = true;

    sb.append("Context:");
    if (this.Context == null) {
      sb.append("null");
    } else {
      sb.append(this.Context);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Bucket:");
    if (this.Bucket == null) {
      sb.append("null");
    } else {
      sb.append(this.Bucket);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Prefix:");
    if (this.Prefix == null) {
      sb.append("null");
    } else {
      sb.append(this.Prefix);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Delimiter:");
    if (this.Delimiter == null) {
      sb.append("null");
    } else {
      sb.append(this.Delimiter);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // No field is required, so read and write accept any mix of set and unset fields.
  public void validate() throws TException {
  }

  // Java serialization stores the struct as Thrift compact-protocol bytes on the object stream,
  // wrapping any TException in an IOException.
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  // Must use the same protocol as writeObject; the fields start null before read fills in
  // whichever ones the stream contains.
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
