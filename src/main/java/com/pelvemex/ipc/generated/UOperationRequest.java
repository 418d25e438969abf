/*
 * Represents a single storage operation request as a Thrift union, where at most one of eight
 * request kinds is held at a time: bucket create, delete and list, and object put, get, size,
 * delete and list. The TUnion base keeps the chosen member in setField_ and its object in value_.
 * Those two fields are filled by the static factories and setters, by the two-argument constructor
 * after checkType approves the value, or by reading from a protocol. Reading dispatches on the
 * wire field id through _Fields.findByThriftId and then on the field type. Writing dispatches on
 * setField_. Java serialization is routed through the same Thrift read and write using the compact
 * protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TUnion;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Type parameters tie the base class to this union and its _Fields enum, so the base can call the
 * enum lookups and the per-member hooks below.
 */
public class UOperationRequest extends TUnion<UOperationRequest, UOperationRequest._Fields> {
  /**
   * The struct name written as the header when the union is serialized, and returned from
   * getStructDesc.
   */
  private static final TStruct STRUCT_DESC = new TStruct("UOperationRequest");
  /**
   * The id and type in each descriptor must match its _Fields constant, because
   * standardSchemeReadValue compares the incoming type against these descriptors and getFieldDesc
   * supplies them when writing.
   */
  private static final TField CREATE_BUCKET_FIELD_DESC = new TField("CreateBucket", TType.STRUCT, (short)1);
  private static final TField DELETE_BUCKET_FIELD_DESC = new TField("DeleteBucket", TType.STRUCT, (short)2);
  private static final TField LIST_BUCKETS_FIELD_DESC = new TField("ListBuckets", TType.STRUCT, (short)3);
  private static final TField PUT_FIELD_DESC = new TField("Put", TType.STRUCT, (short)4);
  private static final TField GET_FIELD_DESC = new TField("Get", TType.STRUCT, (short)5);
  private static final TField GET_SIZE_FIELD_DESC = new TField("GetSize", TType.STRUCT, (short)6);
  private static final TField DELETE_FIELD_DESC = new TField("Delete", TType.STRUCT, (short)7);
  private static final TField LIST_FIELD_DESC = new TField("List", TType.STRUCT, (short)8);

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each thrift id here must match the id in the matching FIELD_DESC constant and the case in
     * findByThriftId, or reads and writes would disagree about which member a number means.
     */
    CREATE_BUCKET((short)1, "CreateBucket"),
    DELETE_BUCKET((short)2, "DeleteBucket"),
    LIST_BUCKETS((short)3, "ListBuckets"),
    PUT((short)4, "Put"),
    GET((short)5, "Get"),
    GET_SIZE((short)6, "GetSize"),
    DELETE((short)7, "Delete"),
    LIST((short)8, "List");

    /**
     * Keyed on the wire names such as "GetSize", not on the enum constant names such as GET_SIZE.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Runs once when the enum class loads, and the eight names are distinct, so no entry
      // overwrites another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Unknown ids give null rather than an exception, which lets standardSchemeReadValue skip
      // members it does not know instead of failing.
      switch(fieldId) {
        case 1: // CREATE_BUCKET
          return CREATE_BUCKET;
        case 2: // DELETE_BUCKET
          return DELETE_BUCKET;
        case 3: // LIST_BUCKETS
          return LIST_BUCKETS;
        case 4: // PUT
          return PUT;
        case 5: // GET
          return GET;
        case 6: // GET_SIZE
          return GET_SIZE;
        case 7: // DELETE
          return DELETE;
        case 8: // LIST
          return LIST;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For example, fieldId 9 gets null from findByThriftId and ends in "Field 9 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // The match is exact and case-sensitive, so "getsize" or "GET_SIZE" gives null.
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

  /**
   * Every member is marked OPTIONAL because a union carries only one of them at once.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.CREATE_BUCKET, new FieldMetaData("CreateBucket", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, CreateBucketRequest.class)));
    tmpMap.put(_Fields.DELETE_BUCKET, new FieldMetaData("DeleteBucket", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, DeleteBucketRequest.class)));
    tmpMap.put(_Fields.LIST_BUCKETS, new FieldMetaData("ListBuckets", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, ListBucketsRequest.class)));
    tmpMap.put(_Fields.PUT, new FieldMetaData("Put", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, PutRequest.class)));
    tmpMap.put(_Fields.GET, new FieldMetaData("Get", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, GetRequest.class)));
    tmpMap.put(_Fields.GET_SIZE, new FieldMetaData("GetSize", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, GetSizeRequest.class)));
    tmpMap.put(_Fields.DELETE, new FieldMetaData("Delete", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, DeleteRequest.class)));
    tmpMap.put(_Fields.LIST, new FieldMetaData("List", TFieldRequirementType.OPTIONAL, 
        new StructMetaData(TType.STRUCT, ListRequest.class)));
    // Wrapped as unmodifiable so callers cannot alter the shared map, then registered so Thrift
    // metadata lookups by class can find it.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(UOperationRequest.class, metaDataMap);
  }

  /**
   * Creates an empty union with no member chosen, so getSetField returns null until a setter or
   * factory runs.
   */
  public UOperationRequest() {
    super();
  }

  /**
   * Passes the pair to the base, which validates the value with checkType before storing it, so a
   * wrong type raises ClassCastException here.
   */
  public UOperationRequest(_Fields setField, Object value) {
    super(setField, value);
  }

  /**
   * How deeply the other union's value is copied is left to the base copy constructor.
   */
  public UOperationRequest(UOperationRequest other) {
    super(other);
  }

  @Override
  public UOperationRequest deepCopy() {
    // Delegates to the copy constructor, so any copy depth comes from the base.
    return new UOperationRequest(this);
  }

  /**
   * Each factory starts from an empty union and calls the matching setter, so a null argument
   * throws NullPointerException. For example, Put(p) gives a union where isSetPut() is true and
   * getPut() returns p.
   */
  public static UOperationRequest CreateBucket(CreateBucketRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setCreateBucket(value);
    return x;
  }

  public static UOperationRequest DeleteBucket(DeleteBucketRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setDeleteBucket(value);
    return x;
  }

  public static UOperationRequest ListBuckets(ListBucketsRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setListBuckets(value);
    return x;
  }

  public static UOperationRequest Put(PutRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setPut(value);
    return x;
  }

  public static UOperationRequest Get(GetRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setGet(value);
    return x;
  }

  public static UOperationRequest GetSize(GetSizeRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setGetSize(value);
    return x;
  }

  public static UOperationRequest Delete(DeleteRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setDelete(value);
    return x;
  }

  public static UOperationRequest List(ListRequest value) {
    UOperationRequest x = new UOperationRequest();
    x.setList(value);
    return x;
  }


  @Override
  protected void checkType(_Fields setField, Object value) throws ClassCastException {
    // Guards values that enter through the base, such as the two-argument constructor. A subclass
    // of the expected request class also passes the instanceof test.
    switch (setField) {
      case CREATE_BUCKET:
        if (value instanceof CreateBucketRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type CreateBucketRequest for field 'CreateBucket', but got " + value.getClass().getSimpleName());
      case DELETE_BUCKET:
        if (value instanceof DeleteBucketRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type DeleteBucketRequest for field 'DeleteBucket', but got " + value.getClass().getSimpleName());
      case LIST_BUCKETS:
        if (value instanceof ListBucketsRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type ListBucketsRequest for field 'ListBuckets', but got " + value.getClass().getSimpleName());
      case PUT:
        if (value instanceof PutRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type PutRequest for field 'Put', but got " + value.getClass().getSimpleName());
      case GET:
        if (value instanceof GetRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type GetRequest for field 'Get', but got " + value.getClass().getSimpleName());
      case GET_SIZE:
        if (value instanceof GetSizeRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type GetSizeRequest for field 'GetSize', but got " + value.getClass().getSimpleName());
      case DELETE:
        if (value instanceof DeleteRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type DeleteRequest for field 'Delete', but got " + value.getClass().getSimpleName());
      case LIST:
        if (value instanceof ListRequest) {
          break;
        }
        throw new ClassCastException("Was expecting value of type ListRequest for field 'List', but got " + value.getClass().getSimpleName());
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
    // Resolves the id from the field header just read. An id outside 1 to 8 gives null and is
    // handled by the skip at the end.
    _Fields setField = _Fields.findByThriftId(field.id);
    if (setField != null) {
      switch (setField) {
        case CREATE_BUCKET:
          // Each member must arrive with the STRUCT type from its descriptor. For example, id 4
          // sent as an I32 is skipped, and null is returned instead of a PutRequest.
          if (field.type == CREATE_BUCKET_FIELD_DESC.type) {
            CreateBucketRequest CreateBucket;
            CreateBucket = new CreateBucketRequest();
            // The new request reads its own fields from the same protocol, consuming the bytes of
            // the nested struct.
            CreateBucket.read(iprot);
            return CreateBucket;
          } else {
            // Skipping consumes the whole value of the wire type, so the stream stays positioned
            // at whatever follows the field.
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case DELETE_BUCKET:
          if (field.type == DELETE_BUCKET_FIELD_DESC.type) {
            DeleteBucketRequest DeleteBucket;
            DeleteBucket = new DeleteBucketRequest();
            DeleteBucket.read(iprot);
            return DeleteBucket;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case LIST_BUCKETS:
          if (field.type == LIST_BUCKETS_FIELD_DESC.type) {
            ListBucketsRequest ListBuckets;
            ListBuckets = new ListBucketsRequest();
            ListBuckets.read(iprot);
            return ListBuckets;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case PUT:
          if (field.type == PUT_FIELD_DESC.type) {
            PutRequest Put;
            Put = new PutRequest();
            Put.read(iprot);
            return Put;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case GET:
          if (field.type == GET_FIELD_DESC.type) {
            GetRequest Get;
            Get = new GetRequest();
            Get.read(iprot);
            return Get;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case GET_SIZE:
          if (field.type == GET_SIZE_FIELD_DESC.type) {
            GetSizeRequest GetSize;
            GetSize = new GetSizeRequest();
            GetSize.read(iprot);
            return GetSize;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case DELETE:
          if (field.type == DELETE_FIELD_DESC.type) {
            DeleteRequest Delete;
            Delete = new DeleteRequest();
            Delete.read(iprot);
            return Delete;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case LIST:
          if (field.type == LIST_FIELD_DESC.type) {
            ListRequest List;
            List = new ListRequest();
            List.read(iprot);
            return List;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        default:
          // Only reachable if a _Fields constant is added without a matching case here.
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // Ids this code does not know are skipped rather than rejected, so input carrying an unknown
      // member id is consumed without error.
      TProtocolUtil.skip(iprot, field.type);
      return null;
    }
  }

  @Override
  protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
    // Writes only the member's value; the field header around it uses the descriptor returned by
    // getFieldDesc for setField_.
    switch (setField_) {
      case CREATE_BUCKET:
        // The cast holds because setCreateBucket and checkType only let a CreateBucketRequest be
        // stored under CREATE_BUCKET.
        CreateBucketRequest CreateBucket = (CreateBucketRequest)value_;
        CreateBucket.write(oprot);
        return;
      case DELETE_BUCKET:
        DeleteBucketRequest DeleteBucket = (DeleteBucketRequest)value_;
        DeleteBucket.write(oprot);
        return;
      case LIST_BUCKETS:
        ListBucketsRequest ListBuckets = (ListBucketsRequest)value_;
        ListBuckets.write(oprot);
        return;
      case PUT:
        PutRequest Put = (PutRequest)value_;
        Put.write(oprot);
        return;
      case GET:
        GetRequest Get = (GetRequest)value_;
        Get.write(oprot);
        return;
      case GET_SIZE:
        GetSizeRequest GetSize = (GetSizeRequest)value_;
        GetSize.write(oprot);
        return;
      case DELETE:
        DeleteRequest Delete = (DeleteRequest)value_;
        Delete.write(oprot);
        return;
      case LIST:
        ListRequest List = (ListRequest)value_;
        List.write(oprot);
        return;
      default:
        // Reached only for a constant with no case above.
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
    // The tuple scheme sends no field type, so the id alone picks the member, which is then read as
    // in the standard scheme.
    _Fields setField = _Fields.findByThriftId(fieldID);
    if (setField == null) {
      // The tuple scheme carries no field type that could be skipped, so an unknown id here is an
      // error, unlike in the standard scheme.
      throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }
    // The descriptor supplies the expected STRUCT type, so the type check in
    // standardSchemeReadValue passes for every known id, and the value is read just as in the
    // standard scheme.
    return standardSchemeReadValue(iprot, getFieldDesc(setField));
  }

  @Override
  protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
    // The value bytes are the same in both schemes; only the framing around them differs.
    standardSchemeWriteValue(oprot);
  }

  @Override
  protected TField getFieldDesc(_Fields setField) {
    // Used both when writing field headers and when building the error messages in the getters
    // below.
    switch (setField) {
      case CREATE_BUCKET:
        return CREATE_BUCKET_FIELD_DESC;
      case DELETE_BUCKET:
        return DELETE_BUCKET_FIELD_DESC;
      case LIST_BUCKETS:
        return LIST_BUCKETS_FIELD_DESC;
      case PUT:
        return PUT_FIELD_DESC;
      case GET:
        return GET_FIELD_DESC;
      case GET_SIZE:
        return GET_SIZE_FIELD_DESC;
      case DELETE:
        return DELETE_FIELD_DESC;
      case LIST:
        return LIST_FIELD_DESC;
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  @Override
  protected _Fields enumForId(short id) {
    // Throws for an unknown id, whereas fieldForId returns null for the same input.
    return _Fields.findByThriftIdOrThrow(id);
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }


  public CreateBucketRequest getCreateBucket() {
    // Each getter only returns the value when its own member is chosen, so callers should check
    // the matching isSet method first.
    if (getSetField() == _Fields.CREATE_BUCKET) {
      return (CreateBucketRequest)getFieldValue();
    } else {
      // The message names the member that is actually set, by its wire name. For example, calling
      // getPut on a union holding a GetRequest reports "currently set to Get".
      throw new RuntimeException("Cannot get field 'CreateBucket' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setCreateBucket(CreateBucketRequest value) {
    // Rejecting null ensures a chosen member never has a null value.
    if (value == null) throw new NullPointerException();
    // Replaces whichever member was chosen before, so calling setGet after setPut leaves only the
    // GetRequest. The parameter type already matches, so checkType is not involved.
    setField_ = _Fields.CREATE_BUCKET;
    value_ = value;
  }

  public DeleteBucketRequest getDeleteBucket() {
    if (getSetField() == _Fields.DELETE_BUCKET) {
      return (DeleteBucketRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'DeleteBucket' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setDeleteBucket(DeleteBucketRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.DELETE_BUCKET;
    value_ = value;
  }

  public ListBucketsRequest getListBuckets() {
    if (getSetField() == _Fields.LIST_BUCKETS) {
      return (ListBucketsRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'ListBuckets' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setListBuckets(ListBucketsRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.LIST_BUCKETS;
    value_ = value;
  }

  public PutRequest getPut() {
    if (getSetField() == _Fields.PUT) {
      return (PutRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'Put' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setPut(PutRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.PUT;
    value_ = value;
  }

  public GetRequest getGet() {
    if (getSetField() == _Fields.GET) {
      return (GetRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'Get' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setGet(GetRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.GET;
    value_ = value;
  }

  public GetSizeRequest getGetSize() {
    if (getSetField() == _Fields.GET_SIZE) {
      return (GetSizeRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'GetSize' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setGetSize(GetSizeRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.GET_SIZE;
    value_ = value;
  }

  public DeleteRequest getDelete() {
    if (getSetField() == _Fields.DELETE) {
      return (DeleteRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'Delete' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setDelete(DeleteRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.DELETE;
    value_ = value;
  }

  public ListRequest getList() {
    if (getSetField() == _Fields.LIST) {
      return (ListRequest)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'List' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setList(ListRequest value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.LIST;
    value_ = value;
  }

  /**
   * Each isSet method compares setField_ directly, so all of them return false on an empty union
   * and at most one returns true.
   */
  public boolean isSetCreateBucket() {
    return setField_ == _Fields.CREATE_BUCKET;
  }


  public boolean isSetDeleteBucket() {
    return setField_ == _Fields.DELETE_BUCKET;
  }


  public boolean isSetListBuckets() {
    return setField_ == _Fields.LIST_BUCKETS;
  }


  public boolean isSetPut() {
    return setField_ == _Fields.PUT;
  }


  public boolean isSetGet() {
    return setField_ == _Fields.GET;
  }


  public boolean isSetGetSize() {
    return setField_ == _Fields.GET_SIZE;
  }


  public boolean isSetDelete() {
    return setField_ == _Fields.DELETE;
  }


  public boolean isSetList() {
    return setField_ == _Fields.LIST;
  }


  public boolean equals(Object other) {
    // A null argument or any other class fails the instanceof test and gives false.
    if (other instanceof UOperationRequest) {
      return equals((UOperationRequest)other);
    } else {
      return false;
    }
  }

  public boolean equals(UOperationRequest other) {
    // Both the chosen member and the value must match, so a Put and a Get are unequal even if
    // their request objects compare alike.
    return other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue());
  }

  @Override
  public int compareTo(UOperationRequest other) {
    // Compares the chosen members first, by enum declaration order, which here follows ids 1 to 8.
    // A Put union therefore sorts before a Get union whatever the values hold.
    int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
    if (lastComparison == 0) {
      // Values are compared only when both unions hold the same member, so they are of the same
      // request class.
      return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
    }
    return lastComparison;
  }


  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Serializes the union with the Thrift compact protocol.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Java serialization hook: the union writes itself in compact protocol form straight onto
      // the object stream. A TException is wrapped so callers see the IOException that
      // serialization expects.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Deserializes the union with the Thrift compact protocol.
   */
  private void readObject(ObjectInputStream in) 
      throws IOException, ClassNotFoundException {
    try {
      // Deserialization runs no constructor, so the base read alone fills setField_ and value_
      // from the compact bytes written by writeObject.
      super.read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
