/*
 * Holds one bucket-info reply as a Thrift struct of thirteen fields and moves it to and from any
 * TProtocol. Object fields count as present when non-null, while the six numeric fields record
 * presence in a shared BitSet that the setters, read and clear keep up to date. read fills fields
 * by numeric id and skips unknown or mistyped ones; write emits the non-null object fields and
 * every numeric field in id order, then a stop marker. Java serialization reuses the same read and
 * write over the compact protocol, and the _Fields enum drives the generic getFieldValue,
 * setFieldValue and isSet access.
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
import org.apache.thrift.meta_data.EnumMetaData;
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
 * Implements TBase so Thrift code can read, write, copy and compare it generically through
 * _Fields. Serializable goes through the private writeObject and readObject below rather than
 * default field-by-field serialization.
 */
public class CloudReplGetBucketInfoReply implements TBase<CloudReplGetBucketInfoReply, CloudReplGetBucketInfoReply._Fields>, Serializable, Cloneable {
  /**
   * Struct name passed to writeStructBegin in write; read does not check it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplGetBucketInfoReply");

  /**
   * Each descriptor pairs a wire name, a wire type and a field id. read checks incoming fields
   * against the same id and type pairs, so changing one here without changing read makes that
   * field be skipped. errorCode travels as I32 because write sends the enum's getValue().
   */
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)1);
  private static final TField BUCKET_ID_FIELD_DESC = new TField("bucketId", TType.I64, (short)2);
  private static final TField REF_COUNT_FIELD_DESC = new TField("refCount", TType.I32, (short)3);
  /**
   * String fields use the STRING wire type, which read checks before calling readString.
   */
  private static final TField REPOSITORY_ID_FIELD_DESC = new TField("repositoryId", TType.STRING, (short)4);
  private static final TField STORAGE_TYPE_FIELD_DESC = new TField("storageType", TType.I32, (short)5);
  private static final TField PROTOCOL_END_POINT_FIELD_DESC = new TField("protocolEndPoint", TType.STRING, (short)6);
  private static final TField ADMIN_PROTOCOL_END_POINT_FIELD_DESC = new TField("adminProtocolEndPoint", TType.STRING, (short)7);
  private static final TField MAX_JOB_ID_FIELD_DESC = new TField("maxJobId", TType.I32, (short)8);
  private static final TField MEK_VERSION_FIELD_DESC = new TField("mekVersion", TType.I32, (short)9);
  private static final TField AEK_VERSION_FIELD_DESC = new TField("aekVersion", TType.I32, (short)10);
  private static final TField MEK_ALGORITHM_FIELD_DESC = new TField("mekAlgorithm", TType.STRING, (short)11);
  private static final TField ACCESS_KEY_FIELD_DESC = new TField("accessKey", TType.STRING, (short)12);
  private static final TField SECRET_KEY_FIELD_DESC = new TField("secretKey", TType.STRING, (short)13);

  /**
   * Null means absent. isSetErrorCode, equals, compareTo and write all test for null, so no isset
   * bit is needed for this field.
   */
  public CloudReplErrorCode errorCode;
  /**
   * Public and primitive: assigning it directly leaves its isset bit unchanged, so isSetBucketId
   * can stay false even though write still sends the value. Use setBucketId to keep value and bit
   * together.
   */
  public long bucketId;
  public int refCount;
  /**
   * Like every String field here, null means absent. write omits a null string, and equals treats
   * two nulls as a match.
   */
  public String repositoryId;
  public int storageType;
  public String protocolEndPoint;
  public String adminProtocolEndPoint;
  public int maxJobId;
  public int mekVersion;
  public int aekVersion;
  public String mekAlgorithm;
  public String accessKey;
  public String secretKey;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * The short ids must match the TField descriptors and the case labels in read and
     * findByThriftId; the names must match the descriptor names because findByName is keyed on
     * them.
     */
    ERROR_CODE((short)1, "errorCode"),
    BUCKET_ID((short)2, "bucketId"),
    REF_COUNT((short)3, "refCount"),
    REPOSITORY_ID((short)4, "repositoryId"),
    STORAGE_TYPE((short)5, "storageType"),
    PROTOCOL_END_POINT((short)6, "protocolEndPoint"),
    ADMIN_PROTOCOL_END_POINT((short)7, "adminProtocolEndPoint"),
    MAX_JOB_ID((short)8, "maxJobId"),
    MEK_VERSION((short)9, "mekVersion"),
    AEK_VERSION((short)10, "aekVersion"),
    MEK_ALGORITHM((short)11, "mekAlgorithm"),
    ACCESS_KEY((short)12, "accessKey"),
    SECRET_KEY((short)13, "secretKey");

    /**
     * Reverse index from wire name to constant. The static block below fills it once at class
     * load, and findByName reads it.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Every constant is visited; the thirteen names are all distinct, so no entry overwrites
      // another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id straight to its constant. Any id outside 1 to 13 falls to default and
      // yields null, which fieldForId passes on to callers.
      switch(fieldId) {
        case 1: // ERROR_CODE
          return ERROR_CODE;
        case 2: // BUCKET_ID
          return BUCKET_ID;
        case 3: // REF_COUNT
          return REF_COUNT;
        case 4: // REPOSITORY_ID
          return REPOSITORY_ID;
        case 5: // STORAGE_TYPE
          return STORAGE_TYPE;
        case 6: // PROTOCOL_END_POINT
          return PROTOCOL_END_POINT;
        case 7: // ADMIN_PROTOCOL_END_POINT
          return ADMIN_PROTOCOL_END_POINT;
        case 8: // MAX_JOB_ID
          return MAX_JOB_ID;
        case 9: // MEK_VERSION
          return MEK_VERSION;
        case 10: // AEK_VERSION
          return AEK_VERSION;
        case 11: // MEK_ALGORITHM
          return MEK_ALGORITHM;
        case 12: // ACCESS_KEY
          return ACCESS_KEY;
        case 13: // SECRET_KEY
          return SECRET_KEY;
        // Unknown ids, including 0 and negative values, end up here.
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For example, id 14 has no constant, so this throws IllegalArgumentException with the
      // message "Field 14 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive lookup of a wire name such as "bucketId"; any other string,
      // including one differing only in case, returns null.
      return byName.get(name);
    }

    /**
     * Id and name are fixed per constant by the constructor and exposed through the two getters
     * below.
     */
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
  private static final int __BUCKETID_ISSET_ID = 0;
  /**
   * Bits 0 through 5 map one-to-one onto the six numeric fields. Object fields need no bit because
   * null already marks them absent.
   */
  private static final int __REFCOUNT_ISSET_ID = 1;
  private static final int __STORAGETYPE_ISSET_ID = 2;
  private static final int __MAXJOBID_ISSET_ID = 3;
  private static final int __MEKVERSION_ISSET_ID = 4;
  private static final int __AEKVERSION_ISSET_ID = 5;
  /**
   * Shared presence record for bucketId, refCount, storageType, maxJobId, mekVersion and
   * aekVersion. The setters set a bit, the unset methods and clear reset it, read sets it for each
   * numeric field received, and the copy constructor copies all of it.
   */
  private BitSet __isset_bit_vector = new BitSet(6);

  /**
   * Per-field metadata keyed by _Fields. It is built once in the static block and wrapped
   * read-only, so callers cannot change it.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap iterates in constant declaration order, so the metadata lists fields in id order 1
    // to 13.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // DEFAULT marks the field as neither required nor optional; validate enforces nothing, so a
    // missing field never stops read or write.
    tmpMap.put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, CloudReplErrorCode.class)));
    // The second argument records a type name next to the I64 wire type; the value is still read
    // and written as a plain long.
    tmpMap.put(_Fields.BUCKET_ID, new FieldMetaData("bucketId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64        , "CloudReplBucketId")));
    tmpMap.put(_Fields.REF_COUNT, new FieldMetaData("refCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REPOSITORY_ID, new FieldMetaData("repositoryId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.STORAGE_TYPE, new FieldMetaData("storageType", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.PROTOCOL_END_POINT, new FieldMetaData("protocolEndPoint", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ADMIN_PROTOCOL_END_POINT, new FieldMetaData("adminProtocolEndPoint", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MAX_JOB_ID, new FieldMetaData("maxJobId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.MEK_VERSION, new FieldMetaData("mekVersion", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.AEK_VERSION, new FieldMetaData("aekVersion", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.MEK_ALGORITHM, new FieldMetaData("mekAlgorithm", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ACCESS_KEY, new FieldMetaData("accessKey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SECRET_KEY, new FieldMetaData("secretKey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapped before registration so the map shared with FieldMetaData cannot be modified
    // afterwards.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this class's metadata with Thrift's FieldMetaData so it can be looked up by struct
    // class.
    FieldMetaData.addStructMetaDataMap(CloudReplGetBucketInfoReply.class, metaDataMap);
  }

  /**
   * Leaves every object field null, every number 0 and every isset bit clear, so nothing counts as
   * present.
   */
  public CloudReplGetBucketInfoReply() {
  }

  /**
   * Marks all six numeric fields as set, whatever their values. The object fields count as present
   * only if the argument passed for them is non-null.
   */
  public CloudReplGetBucketInfoReply(
    CloudReplErrorCode errorCode,
    long bucketId,
    int refCount,
    String repositoryId,
    int storageType,
    String protocolEndPoint,
    String adminProtocolEndPoint,
    int maxJobId,
    int mekVersion,
    int aekVersion,
    String mekAlgorithm,
    String accessKey,
    String secretKey)
  {
    this();
    this.errorCode = errorCode;
    this.bucketId = bucketId;
    setBucketIdIsSet(true);
    this.refCount = refCount;
    setRefCountIsSet(true);
    this.repositoryId = repositoryId;
    this.storageType = storageType;
    setStorageTypeIsSet(true);
    this.protocolEndPoint = protocolEndPoint;
    this.adminProtocolEndPoint = adminProtocolEndPoint;
    this.maxJobId = maxJobId;
    setMaxJobIdIsSet(true);
    this.mekVersion = mekVersion;
    setMekVersionIsSet(true);
    this.aekVersion = aekVersion;
    setAekVersionIsSet(true);
    this.mekAlgorithm = mekAlgorithm;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplGetBucketInfoReply(CloudReplGetBucketInfoReply other) {
    // Clearing and then OR-ing copies the other object's presence bits exactly, including bits for
    // numbers that are 0.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // The guard only matters when the other field is null, in which case this field simply stays
    // null. Strings are immutable and enum constants are shared, so copying references gives
    // independent copies for these fields.
    if (other.isSetErrorCode()) {
      this.errorCode = other.errorCode;
    }
    // Numeric values are copied even when their bit is clear; the bits copied above keep their
    // presence status intact.
    this.bucketId = other.bucketId;
    this.refCount = other.refCount;
    if (other.isSetRepositoryId()) {
      this.repositoryId = other.repositoryId;
    }
    this.storageType = other.storageType;
    if (other.isSetProtocolEndPoint()) {
      this.protocolEndPoint = other.protocolEndPoint;
    }
    if (other.isSetAdminProtocolEndPoint()) {
      this.adminProtocolEndPoint = other.adminProtocolEndPoint;
    }
    this.maxJobId = other.maxJobId;
    this.mekVersion = other.mekVersion;
    this.aekVersion = other.aekVersion;
    if (other.isSetMekAlgorithm()) {
      this.mekAlgorithm = other.mekAlgorithm;
    }
    if (other.isSetAccessKey()) {
      this.accessKey = other.accessKey;
    }
    if (other.isSetSecretKey()) {
      this.secretKey = other.secretKey;
    }
  }

  /**
   * Equivalent to the copy constructor; the copy shares no mutable state with this instance.
   */
  public CloudReplGetBucketInfoReply deepCopy() {
    return new CloudReplGetBucketInfoReply(this);
  }

  /**
   * Returns the object to the no-argument-constructor state: object fields null, numbers 0, bits
   * clear.
   */
  public void clear() {
    this.errorCode = null;
    setBucketIdIsSet(false);
    this.bucketId = 0;
    setRefCountIsSet(false);
    this.refCount = 0;
    this.repositoryId = null;
    setStorageTypeIsSet(false);
    this.storageType = 0;
    this.protocolEndPoint = null;
    this.adminProtocolEndPoint = null;
    setMaxJobIdIsSet(false);
    this.maxJobId = 0;
    setMekVersionIsSet(false);
    this.mekVersion = 0;
    setAekVersionIsSet(false);
    this.aekVersion = 0;
    this.mekAlgorithm = null;
    this.accessKey = null;
    this.secretKey = null;
  }

  /**
   * 
   * @see CloudReplErrorCode
   */
  public CloudReplErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * 
   * @see CloudReplErrorCode
   */
  public CloudReplGetBucketInfoReply setErrorCode(CloudReplErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  /**
   * Same as setErrorCode(null); presence for this field is nothing more than being non-null.
   */
  public void unsetErrorCode() {
    this.errorCode = null;
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return this.errorCode != null;
  }

  /**
   * Passing true has no effect, because a null value cannot be marked present; only false changes
   * anything, and it clears the field.
   */
  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.errorCode = null;
    }
  }

  public long getBucketId() {
    return this.bucketId;
  }

  /**
   * Sets both the value and its isset bit, so a bucketId of 0 set here still counts as present.
   */
  public CloudReplGetBucketInfoReply setBucketId(long bucketId) {
    this.bucketId = bucketId;
    setBucketIdIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; the stored number stays, so getBucketId and write still return and send
   * the old value.
   */
  public void unsetBucketId() {
    __isset_bit_vector.clear(__BUCKETID_ISSET_ID);
  }

  /** Returns true if field bucketId is set (has been assigned a value) and false otherwise */
  public boolean isSetBucketId() {
    // Reflects only setter, read and copy activity, not the stored value. A value of 0 can be set,
    // and a non-zero value can be unset.
    return __isset_bit_vector.get(__BUCKETID_ISSET_ID);
  }

  public void setBucketIdIsSet(boolean value) {
    __isset_bit_vector.set(__BUCKETID_ISSET_ID, value);
  }

  public int getRefCount() {
    return this.refCount;
  }

  public CloudReplGetBucketInfoReply setRefCount(int refCount) {
    this.refCount = refCount;
    setRefCountIsSet(true);
    return this;
  }

  public void unsetRefCount() {
    __isset_bit_vector.clear(__REFCOUNT_ISSET_ID);
  }

  /** Returns true if field refCount is set (has been assigned a value) and false otherwise */
  public boolean isSetRefCount() {
    return __isset_bit_vector.get(__REFCOUNT_ISSET_ID);
  }

  public void setRefCountIsSet(boolean value) {
    __isset_bit_vector.set(__REFCOUNT_ISSET_ID, value);
  }

  public String getRepositoryId() {
    return this.repositoryId;
  }

  /**
   * Passing null here has the same effect as unsetRepositoryId.
   */
  public CloudReplGetBucketInfoReply setRepositoryId(String repositoryId) {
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

  /**
   * Like the other object fields, only false has an effect: it nulls the value.
   */
  public void setRepositoryIdIsSet(boolean value) {
    if (!value) {
      this.repositoryId = null;
    }
  }

  public int getStorageType() {
    return this.storageType;
  }

  /**
   * Bit 2 belongs to storageType. The getter, setter and unset methods for refCount, maxJobId,
   * mekVersion and aekVersion use their own bits in the same way.
   */
  public CloudReplGetBucketInfoReply setStorageType(int storageType) {
    this.storageType = storageType;
    setStorageTypeIsSet(true);
    return this;
  }

  public void unsetStorageType() {
    __isset_bit_vector.clear(__STORAGETYPE_ISSET_ID);
  }

  /** Returns true if field storageType is set (has been assigned a value) and false otherwise */
  public boolean isSetStorageType() {
    return __isset_bit_vector.get(__STORAGETYPE_ISSET_ID);
  }

  public void setStorageTypeIsSet(boolean value) {
    __isset_bit_vector.set(__STORAGETYPE_ISSET_ID, value);
  }

  public String getProtocolEndPoint() {
    return this.protocolEndPoint;
  }

  /**
   * A null argument leaves the field absent, so write will omit it.
   */
  public CloudReplGetBucketInfoReply setProtocolEndPoint(String protocolEndPoint) {
    this.protocolEndPoint = protocolEndPoint;
    return this;
  }

  public void unsetProtocolEndPoint() {
    this.protocolEndPoint = null;
  }

  /** Returns true if field protocolEndPoint is set (has been assigned a value) and false otherwise */
  public boolean isSetProtocolEndPoint() {
    return this.protocolEndPoint != null;
  }

  public void setProtocolEndPointIsSet(boolean value) {
    if (!value) {
      this.protocolEndPoint = null;
    }
  }

  public String getAdminProtocolEndPoint() {
    return this.adminProtocolEndPoint;
  }

  public CloudReplGetBucketInfoReply setAdminProtocolEndPoint(String adminProtocolEndPoint) {
    this.adminProtocolEndPoint = adminProtocolEndPoint;
    return this;
  }

  public void unsetAdminProtocolEndPoint() {
    this.adminProtocolEndPoint = null;
  }

  /** Returns true if field adminProtocolEndPoint is set (has been assigned a value) and false otherwise */
  public boolean isSetAdminProtocolEndPoint() {
    return this.adminProtocolEndPoint != null;
  }

  public void setAdminProtocolEndPointIsSet(boolean value) {
    if (!value) {
      this.adminProtocolEndPoint = null;
    }
  }

  public int getMaxJobId() {
    return this.maxJobId;
  }

  public CloudReplGetBucketInfoReply setMaxJobId(int maxJobId) {
    this.maxJobId = maxJobId;
    setMaxJobIdIsSet(true);
    return this;
  }

  /**
   * Clears bit 3 but keeps the stored number, just as unsetBucketId does.
   */
  public void unsetMaxJobId() {
    __isset_bit_vector.clear(__MAXJOBID_ISSET_ID);
  }

  /** Returns true if field maxJobId is set (has been assigned a value) and false otherwise */
  public boolean isSetMaxJobId() {
    return __isset_bit_vector.get(__MAXJOBID_ISSET_ID);
  }

  public void setMaxJobIdIsSet(boolean value) {
    __isset_bit_vector.set(__MAXJOBID_ISSET_ID, value);
  }

  public int getMekVersion() {
    return this.mekVersion;
  }

  /**
   * The stored int is passed through unchanged, and any value is accepted because validate has no
   * range check.
   */
  public CloudReplGetBucketInfoReply setMekVersion(int mekVersion) {
    this.mekVersion = mekVersion;
    setMekVersionIsSet(true);
    return this;
  }

  public void unsetMekVersion() {
    __isset_bit_vector.clear(__MEKVERSION_ISSET_ID);
  }

  /** Returns true if field mekVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetMekVersion() {
    return __isset_bit_vector.get(__MEKVERSION_ISSET_ID);
  }

  public void setMekVersionIsSet(boolean value) {
    __isset_bit_vector.set(__MEKVERSION_ISSET_ID, value);
  }

  public int getAekVersion() {
    return this.aekVersion;
  }

  public CloudReplGetBucketInfoReply setAekVersion(int aekVersion) {
    this.aekVersion = aekVersion;
    setAekVersionIsSet(true);
    return this;
  }

  public void unsetAekVersion() {
    __isset_bit_vector.clear(__AEKVERSION_ISSET_ID);
  }

  /** Returns true if field aekVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetAekVersion() {
    return __isset_bit_vector.get(__AEKVERSION_ISSET_ID);
  }

  public void setAekVersionIsSet(boolean value) {
    __isset_bit_vector.set(__AEKVERSION_ISSET_ID, value);
  }

  public String getMekAlgorithm() {
    return this.mekAlgorithm;
  }

  /**
   * Setting null here is the same as calling unsetMekAlgorithm.
   */
  public CloudReplGetBucketInfoReply setMekAlgorithm(String mekAlgorithm) {
    this.mekAlgorithm = mekAlgorithm;
    return this;
  }

  public void unsetMekAlgorithm() {
    this.mekAlgorithm = null;
  }

  /** Returns true if field mekAlgorithm is set (has been assigned a value) and false otherwise */
  public boolean isSetMekAlgorithm() {
    return this.mekAlgorithm != null;
  }

  public void setMekAlgorithmIsSet(boolean value) {
    if (!value) {
      this.mekAlgorithm = null;
    }
  }

  public String getAccessKey() {
    return this.accessKey;
  }

  public CloudReplGetBucketInfoReply setAccessKey(String accessKey) {
    this.accessKey = accessKey;
    return this;
  }

  public void unsetAccessKey() {
    this.accessKey = null;
  }

  /** Returns true if field accessKey is set (has been assigned a value) and false otherwise */
  public boolean isSetAccessKey() {
    return this.accessKey != null;
  }

  public void setAccessKeyIsSet(boolean value) {
    if (!value) {
      this.accessKey = null;
    }
  }

  public String getSecretKey() {
    return this.secretKey;
  }

  /**
   * Same pattern as the other string fields: null means absent, and equals, compareTo and write
   * all test for null.
   */
  public CloudReplGetBucketInfoReply setSecretKey(String secretKey) {
    this.secretKey = secretKey;
    return this;
  }

  public void unsetSecretKey() {
    this.secretKey = null;
  }

  /** Returns true if field secretKey is set (has been assigned a value) and false otherwise */
  public boolean isSetSecretKey() {
    return this.secretKey != null;
  }

  public void setSecretKeyIsSet(boolean value) {
    if (!value) {
      this.secretKey = null;
    }
  }

  /**
   * Generic setter used by code that works through _Fields. A null value unsets the field; any
   * other value is cast to the field's boxed type, so a wrong type, such as an Integer for
   * BUCKET_ID, throws ClassCastException. A null field argument fails when the switch reads it.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((CloudReplErrorCode)value);
      }
      break;

    case BUCKET_ID:
      if (value == null) {
        unsetBucketId();
      } else {
        // The cast Long is unboxed into the long parameter, and setBucketId then sets bit 0.
        setBucketId((Long)value);
      }
      break;

    case REF_COUNT:
      if (value == null) {
        unsetRefCount();
      } else {
        setRefCount((Integer)value);
      }
      break;

    case REPOSITORY_ID:
      if (value == null) {
        unsetRepositoryId();
      } else {
        setRepositoryId((String)value);
      }
      break;

    case STORAGE_TYPE:
      if (value == null) {
        unsetStorageType();
      } else {
        setStorageType((Integer)value);
      }
      break;

    case PROTOCOL_END_POINT:
      if (value == null) {
        unsetProtocolEndPoint();
      } else {
        setProtocolEndPoint((String)value);
      }
      break;

    case ADMIN_PROTOCOL_END_POINT:
      if (value == null) {
        unsetAdminProtocolEndPoint();
      } else {
        setAdminProtocolEndPoint((String)value);
      }
      break;

    case MAX_JOB_ID:
      if (value == null) {
        unsetMaxJobId();
      } else {
        setMaxJobId((Integer)value);
      }
      break;

    case MEK_VERSION:
      if (value == null) {
        unsetMekVersion();
      } else {
        setMekVersion((Integer)value);
      }
      break;

    case AEK_VERSION:
      if (value == null) {
        unsetAekVersion();
      } else {
        setAekVersion((Integer)value);
      }
      break;

    case MEK_ALGORITHM:
      if (value == null) {
        unsetMekAlgorithm();
      } else {
        setMekAlgorithm((String)value);
      }
      break;

    case ACCESS_KEY:
      if (value == null) {
        unsetAccessKey();
      } else {
        setAccessKey((String)value);
      }
      break;

    case SECRET_KEY:
      if (value == null) {
        unsetSecretKey();
      } else {
        setSecretKey((String)value);
      }
      break;

    }
  }

  /**
   * Numbers are boxed whatever their isset bit, so an unset bucketId returns its stored value, for
   * example Long 0 on a fresh object, not null. Object fields return null when absent.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ERROR_CODE:
      return getErrorCode();

    case BUCKET_ID:
      return Long.valueOf(getBucketId());

    case REF_COUNT:
      return Integer.valueOf(getRefCount());

    case REPOSITORY_ID:
      return getRepositoryId();

    case STORAGE_TYPE:
      return Integer.valueOf(getStorageType());

    case PROTOCOL_END_POINT:
      return getProtocolEndPoint();

    case ADMIN_PROTOCOL_END_POINT:
      return getAdminProtocolEndPoint();

    case MAX_JOB_ID:
      return Integer.valueOf(getMaxJobId());

    case MEK_VERSION:
      return Integer.valueOf(getMekVersion());

    case AEK_VERSION:
      return Integer.valueOf(getAekVersion());

    case MEK_ALGORITHM:
      return getMekAlgorithm();

    case ACCESS_KEY:
      return getAccessKey();

    case SECRET_KEY:
      return getSecretKey();

    }
    // Reached only if a _Fields constant has no case above; all thirteen constants are currently
    // handled.
    throw new IllegalStateException();
  }

  /**
   * Routes to the per-field isSet method. For numbers that means the bit; for object fields it
   * means non-null.
   */
  @Override
  public boolean isSet(_Fields field) {
    // Rejects a null field before the switch would fail on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ERROR_CODE:
      return isSetErrorCode();
    case BUCKET_ID:
      return isSetBucketId();
    case REF_COUNT:
      return isSetRefCount();
    case REPOSITORY_ID:
      return isSetRepositoryId();
    case STORAGE_TYPE:
      return isSetStorageType();
    case PROTOCOL_END_POINT:
      return isSetProtocolEndPoint();
    case ADMIN_PROTOCOL_END_POINT:
      return isSetAdminProtocolEndPoint();
    case MAX_JOB_ID:
      return isSetMaxJobId();
    case MEK_VERSION:
      return isSetMekVersion();
    case AEK_VERSION:
      return isSetAekVersion();
    case MEK_ALGORITHM:
      return isSetMekAlgorithm();
    case ACCESS_KEY:
      return isSetAccessKey();
    case SECRET_KEY:
      return isSetSecretKey();
    }
    throw new IllegalStateException();
  }

  /**
   * Any non-instance, including null, is unequal; instances go to the typed overload below.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CloudReplGetBucketInfoReply)
      return this.equals((CloudReplGetBucketInfoReply)that);
    return false;
  }

  /**
   * Checks fields in id order and stops at the first difference. For object fields, two absent
   * values match, one absent value is a mismatch, and otherwise the values' equals decides.
   */
  public boolean equals(CloudReplGetBucketInfoReply that) {
    if (that == null)
      return false;

    // The leading "true &&" has no effect; presence here is just isSetErrorCode.
    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (!this.errorCode.equals(that.errorCode))
        return false;
    }

    // Numeric presence is fixed at true, so only the stored longs are compared and isset bits are
    // ignored. An instance with bucketId 0 set therefore equals one with bucketId 0 unset.
    boolean this_present_bucketId = true;
    boolean that_present_bucketId = true;
    if (this_present_bucketId || that_present_bucketId) {
      if (!(this_present_bucketId && that_present_bucketId))
        return false;
      if (this.bucketId != that.bucketId)
        return false;
    }

    boolean this_present_refCount = true;
    boolean that_present_refCount = true;
    if (this_present_refCount || that_present_refCount) {
      if (!(this_present_refCount && that_present_refCount))
        return false;
      if (this.refCount != that.refCount)
        return false;
    }

    boolean this_present_repositoryId = true && this.isSetRepositoryId();
    boolean that_present_repositoryId = true && that.isSetRepositoryId();
    if (this_present_repositoryId || that_present_repositoryId) {
      if (!(this_present_repositoryId && that_present_repositoryId))
        return false;
      // Both sides are non-null at this point, so calling equals on this.repositoryId cannot
      // throw.
      if (!this.repositoryId.equals(that.repositoryId))
        return false;
    }

    boolean this_present_storageType = true;
    boolean that_present_storageType = true;
    if (this_present_storageType || that_present_storageType) {
      if (!(this_present_storageType && that_present_storageType))
        return false;
      if (this.storageType != that.storageType)
        return false;
    }

    boolean this_present_protocolEndPoint = true && this.isSetProtocolEndPoint();
    boolean that_present_protocolEndPoint = true && that.isSetProtocolEndPoint();
    if (this_present_protocolEndPoint || that_present_protocolEndPoint) {
      if (!(this_present_protocolEndPoint && that_present_protocolEndPoint))
        return false;
      if (!this.protocolEndPoint.equals(that.protocolEndPoint))
        return false;
    }

    boolean this_present_adminProtocolEndPoint = true && this.isSetAdminProtocolEndPoint();
    boolean that_present_adminProtocolEndPoint = true && that.isSetAdminProtocolEndPoint();
    if (this_present_adminProtocolEndPoint || that_present_adminProtocolEndPoint) {
      if (!(this_present_adminProtocolEndPoint && that_present_adminProtocolEndPoint))
        return false;
      if (!this.adminProtocolEndPoint.equals(that.adminProtocolEndPoint))
        return false;
    }

    boolean this_present_maxJobId = true;
    boolean that_present_maxJobId = true;
    if (this_present_maxJobId || that_present_maxJobId) {
      if (!(this_present_maxJobId && that_present_maxJobId))
        return false;
      if (this.maxJobId != that.maxJobId)
        return false;
    }

    boolean this_present_mekVersion = true;
    boolean that_present_mekVersion = true;
    if (this_present_mekVersion || that_present_mekVersion) {
      if (!(this_present_mekVersion && that_present_mekVersion))
        return false;
      if (this.mekVersion != that.mekVersion)
        return false;
    }

    boolean this_present_aekVersion = true;
    boolean that_present_aekVersion = true;
    if (this_present_aekVersion || that_present_aekVersion) {
      if (!(this_present_aekVersion && that_present_aekVersion))
        return false;
      if (this.aekVersion != that.aekVersion)
        return false;
    }

    boolean this_present_mekAlgorithm = true && this.isSetMekAlgorithm();
    boolean that_present_mekAlgorithm = true && that.isSetMekAlgorithm();
    if (this_present_mekAlgorithm || that_present_mekAlgorithm) {
      if (!(this_present_mekAlgorithm && that_present_mekAlgorithm))
        return false;
      if (!this.mekAlgorithm.equals(that.mekAlgorithm))
        return false;
    }

    boolean this_present_accessKey = true && this.isSetAccessKey();
    boolean that_present_accessKey = true && that.isSetAccessKey();
    if (this_present_accessKey || that_present_accessKey) {
      if (!(this_present_accessKey && that_present_accessKey))
        return false;
      if (!this.accessKey.equals(that.accessKey))
        return false;
    }

    boolean this_present_secretKey = true && this.isSetSecretKey();
    boolean that_present_secretKey = true && that.isSetSecretKey();
    if (this_present_secretKey || that_present_secretKey) {
      if (!(this_present_secretKey && that_present_secretKey))
        return false;
      if (!this.secretKey.equals(that.secretKey))
        return false;
    }

    // Reached only when all thirteen fields have matched.
    return true;
  }

  /**
   * Returns the same value for every instance, which keeps it consistent with equals, since equal
   * objects must have equal hashes.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders field by field in id order and returns the first non-zero result. Presence is compared
   * first, and absent sorts before present: if only the other object has a repositoryId,
   * Boolean.FALSE.compareTo(true) gives -1. Values are compared only when both sides have the
   * field.
   */
  public int compareTo(CloudReplGetBucketInfoReply other) {
    // Instances of different runtime classes are ordered by class name, so fields are compared
    // only between objects of the same class.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplGetBucketInfoReply typedOther = (CloudReplGetBucketInfoReply)other;

    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // The presence results have just matched, so checking this side alone tells whether both sides
    // hold the field.
    if (isSetErrorCode()) {
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, numeric fields take their isset bit into account here, so an unset 0 sorts
    // before a set 0.
    lastComparison = Boolean.valueOf(isSetBucketId()).compareTo(typedOther.isSetBucketId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBucketId()) {
      lastComparison = TBaseHelper.compareTo(this.bucketId, typedOther.bucketId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRefCount()).compareTo(typedOther.isSetRefCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRefCount()) {
      lastComparison = TBaseHelper.compareTo(this.refCount, typedOther.refCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRepositoryId()).compareTo(typedOther.isSetRepositoryId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRepositoryId()) {
      lastComparison = TBaseHelper.compareTo(this.repositoryId, typedOther.repositoryId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStorageType()).compareTo(typedOther.isSetStorageType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStorageType()) {
      lastComparison = TBaseHelper.compareTo(this.storageType, typedOther.storageType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetProtocolEndPoint()).compareTo(typedOther.isSetProtocolEndPoint());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetProtocolEndPoint()) {
      lastComparison = TBaseHelper.compareTo(this.protocolEndPoint, typedOther.protocolEndPoint);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAdminProtocolEndPoint()).compareTo(typedOther.isSetAdminProtocolEndPoint());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAdminProtocolEndPoint()) {
      lastComparison = TBaseHelper.compareTo(this.adminProtocolEndPoint, typedOther.adminProtocolEndPoint);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMaxJobId()).compareTo(typedOther.isSetMaxJobId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMaxJobId()) {
      lastComparison = TBaseHelper.compareTo(this.maxJobId, typedOther.maxJobId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMekVersion()).compareTo(typedOther.isSetMekVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMekVersion()) {
      lastComparison = TBaseHelper.compareTo(this.mekVersion, typedOther.mekVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAekVersion()).compareTo(typedOther.isSetAekVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAekVersion()) {
      lastComparison = TBaseHelper.compareTo(this.aekVersion, typedOther.aekVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMekAlgorithm()).compareTo(typedOther.isSetMekAlgorithm());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMekAlgorithm()) {
      lastComparison = TBaseHelper.compareTo(this.mekAlgorithm, typedOther.mekAlgorithm);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAccessKey()).compareTo(typedOther.isSetAccessKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAccessKey()) {
      lastComparison = TBaseHelper.compareTo(this.accessKey, typedOther.accessKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSecretKey()).compareTo(typedOther.isSetSecretKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSecretKey()) {
      lastComparison = TBaseHelper.compareTo(this.secretKey, typedOther.secretKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Gives the Thrift runtime id-to-field lookup; unknown ids return null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the stop marker and assigns each recognized one. Fields missing from the
   * stream keep whatever this object already held, because nothing is cleared first, so call clear
   * before reusing an instance.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The stop marker that write emits last ends the loop.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // ERROR_CODE
          if (field.type == TType.I32) {
            // Maps the wire integer to an enum constant through CloudReplErrorCode.findByValue;
            // the isSetErrorCode result then depends on whether that returns null.
            this.errorCode = CloudReplErrorCode.findByValue(iprot.readI32());
          } else { 
            // A field with the right id but the wrong wire type is skipped whole and leaves the
            // existing value untouched.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // BUCKET_ID
          if (field.type == TType.I64) {
            // The value and its bit are set together, so a bucketId received from the wire always
            // counts as present, even when it is 0.
            this.bucketId = iprot.readI64();
            setBucketIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // REF_COUNT
          if (field.type == TType.I32) {
            this.refCount = iprot.readI32();
            setRefCountIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // REPOSITORY_ID
          if (field.type == TType.STRING) {
            // No bit is needed here; a non-null string read makes isSetRepositoryId true.
            this.repositoryId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // STORAGE_TYPE
          if (field.type == TType.I32) {
            this.storageType = iprot.readI32();
            setStorageTypeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // PROTOCOL_END_POINT
          if (field.type == TType.STRING) {
            this.protocolEndPoint = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // ADMIN_PROTOCOL_END_POINT
          if (field.type == TType.STRING) {
            this.adminProtocolEndPoint = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // MAX_JOB_ID
          if (field.type == TType.I32) {
            this.maxJobId = iprot.readI32();
            setMaxJobIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // MEK_VERSION
          if (field.type == TType.I32) {
            this.mekVersion = iprot.readI32();
            setMekVersionIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // AEK_VERSION
          if (field.type == TType.I32) {
            this.aekVersion = iprot.readI32();
            setAekVersionIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // MEK_ALGORITHM
          if (field.type == TType.STRING) {
            this.mekAlgorithm = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // ACCESS_KEY
          if (field.type == TType.STRING) {
            this.accessKey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // SECRET_KEY
          if (field.type == TType.STRING) {
            this.secretKey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids this class does not know are skipped, so a stream carrying extra fields still
        // parses.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Each field read is closed before the next readFieldBegin, as the protocol requires.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; validate's body is empty, so it currently accepts
    // anything.
    validate();
  }

  /**
   * Writes fields in id order. validate runs first but has no checks, so any field combination is
   * written.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null object fields are omitted entirely, so a reader keeps its own value for them, which is
    // null on a fresh object.
    if (this.errorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode.getValue());
      oprot.writeFieldEnd();
    }
    // The six numeric fields are written whatever their isset bits, so after a round trip the
    // reader has all six bits set, even for values that were unset and 0 here.
    oprot.writeFieldBegin(BUCKET_ID_FIELD_DESC);
    oprot.writeI64(this.bucketId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REF_COUNT_FIELD_DESC);
    oprot.writeI32(this.refCount);
    oprot.writeFieldEnd();
    if (this.repositoryId != null) {
      oprot.writeFieldBegin(REPOSITORY_ID_FIELD_DESC);
      oprot.writeString(this.repositoryId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(STORAGE_TYPE_FIELD_DESC);
    oprot.writeI32(this.storageType);
    oprot.writeFieldEnd();
    if (this.protocolEndPoint != null) {
      oprot.writeFieldBegin(PROTOCOL_END_POINT_FIELD_DESC);
      oprot.writeString(this.protocolEndPoint);
      oprot.writeFieldEnd();
    }
    if (this.adminProtocolEndPoint != null) {
      oprot.writeFieldBegin(ADMIN_PROTOCOL_END_POINT_FIELD_DESC);
      oprot.writeString(this.adminProtocolEndPoint);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(MAX_JOB_ID_FIELD_DESC);
    oprot.writeI32(this.maxJobId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MEK_VERSION_FIELD_DESC);
    oprot.writeI32(this.mekVersion);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(AEK_VERSION_FIELD_DESC);
    oprot.writeI32(this.aekVersion);
    oprot.writeFieldEnd();
    if (this.mekAlgorithm != null) {
      oprot.writeFieldBegin(MEK_ALGORITHM_FIELD_DESC);
      oprot.writeString(this.mekAlgorithm);
      oprot.writeFieldEnd();
    }
    if (this.accessKey != null) {
      oprot.writeFieldBegin(ACCESS_KEY_FIELD_DESC);
      oprot.writeString(this.accessKey);
      oprot.writeFieldEnd();
    }
    if (this.secretKey != null) {
      oprot.writeFieldBegin(SECRET_KEY_FIELD_DESC);
      oprot.writeString(this.secretKey);
      oprot.writeFieldEnd();
    }
    // Ends the field list; read stops at this marker.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Lists all thirteen fields in id order. Absent object fields show as null, and numbers show
   * their stored value whatever the bit, so a fresh instance starts
   * "CloudReplGetBucketInfoReply(errorCode:null, bucketId:0, refCount:0, ...".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("CloudReplGetBucketInfoReply(");
    boolean first = true;

    sb.append("errorCode:");
    if (this.errorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.errorCode);
    }
    // Once set to false after the first field, first never changes again, so every later field is
    // preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("bucketId:");
    sb.append(this.bucketId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("refCount:");
    sb.append(this.refCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("repositoryId:");
    if (this.repositoryId == null) {
      sb.append("null");
    } else {
      sb.append(this.repositoryId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("storageType:");
    sb.append(this.storageType);
    first = false;
    if (!first) sb.append(", ");
    sb.append("protocolEndPoint:");
    if (this.protocolEndPoint == null) {
      sb.append("null");
    } else {
      sb.append(this.protocolEndPoint);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("adminProtocolEndPoint:");
    if (this.adminProtocolEndPoint == null) {
      sb.append("null");
    } else {
      sb.append(this.adminProtocolEndPoint);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("maxJobId:");
    sb.append(this.maxJobId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mekVersion:");
    sb.append(this.mekVersion);
    first = false;
    if (!first) sb.append(", ");
    sb.append("aekVersion:");
    sb.append(this.aekVersion);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mekAlgorithm:");
    if (this.mekAlgorithm == null) {
      sb.append("null");
    } else {
      sb.append(this.mekAlgorithm);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("accessKey:");
    if (this.accessKey == null) {
      sb.append("null");
    } else {
      sb.append(this.accessKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("secretKey:");
    if (this.secretKey == null) {
      sb.append("null");
    } else {
      sb.append(this.secretKey);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write; with an empty body it never throws, because no field is
   * required.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization stores the Thrift compact encoding rather than Java's default field layout,
   * and any TException is rethrown as an IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips the field initializers, so the isset bits need a fresh BitSet.
      __isset_bit_vector = new BitSet(1);
      // Rebuilds the fields from the compact bytes that writeObject produced. BitSet grows on
      // demand, so the small starting size still holds bits 0 to 5.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Keeps the TException as the cause so the original protocol error can still be seen.
      throw new IOException(te);
    }
  }

}
