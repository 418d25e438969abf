/*
 * Holds one SMB connection record and moves it to and from any Thrift TProtocol. The record has an
 * id, client and server addresses, session, tree and open-file counts, times, a signing flag,
 * capability words, a dialect, a request count and a client GUID. Eleven primitive fields track
 * presence in one shared BitSet, while the three String fields count as present whenever they are
 * non-null. read walks wire fields by numeric id into the public fields, and write emits them in
 * id order. Both Java serialization hooks route through read and write with the compact protocol,
 * and _Fields plus metaDataMap give id- or name-based access for the generic TBase methods.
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

/**
 * Public fields may be assigned directly, but that bypasses the presence bits: assigning id = 5
 * leaves isSetId() false until setIdIsSet(true) runs.
 */
public class SmbConnectionEntry implements TBase<SmbConnectionEntry, SmbConnectionEntry._Fields>, java.io.Serializable, Cloneable {
  /**
   * Struct descriptor handed to writeStructBegin at the start of write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SmbConnectionEntry");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id. The case in read's
   * switch must accept the same id and type, or a value sent by write would be skipped when read
   * back.
   */
  private static final TField ID_FIELD_DESC = new TField("id", TType.I64, (short)1);
  private static final TField CLIENT_ADDRESS_FIELD_DESC = new TField("clientAddress", TType.STRING, (short)2);
  private static final TField SERVER_ADDRESS_FIELD_DESC = new TField("serverAddress", TType.STRING, (short)3);
  private static final TField SESSION_COUNT_FIELD_DESC = new TField("sessionCount", TType.I32, (short)4);
  private static final TField TREE_COUNT_FIELD_DESC = new TField("treeCount", TType.I32, (short)5);
  private static final TField OPEN_FILE_COUNT_FIELD_DESC = new TField("openFileCount", TType.I32, (short)6);
  private static final TField CONNECTED_TIME_FIELD_DESC = new TField("connectedTime", TType.I64, (short)7);
  private static final TField IDLE_TIME_FIELD_DESC = new TField("idleTime", TType.I32, (short)8);
  private static final TField SIGNING_FIELD_DESC = new TField("signing", TType.BOOL, (short)9);
  private static final TField CLIENT_CAPABILITIES_FIELD_DESC = new TField("clientCapabilities", TType.I32, (short)10);
  private static final TField SERVER_CAPABILITIES_FIELD_DESC = new TField("serverCapabilities", TType.I32, (short)11);
  private static final TField DIALECT_FIELD_DESC = new TField("dialect", TType.I16, (short)12);
  private static final TField REQUEST_COUNT_FIELD_DESC = new TField("requestCount", TType.I64, (short)13);
  private static final TField CLIENT_GUID_FIELD_DESC = new TField("clientGuid", TType.STRING, (short)14);

  /**
   * For the eleven primitive fields, presence lives in __isset_bit_vector. For the three String
   * fields, null means unset.
   */
  public long id;
  public String clientAddress;
  public String serverAddress;
  public int sessionCount;
  public int treeCount;
  public int openFileCount;
  public long connectedTime;
  public int idleTime;
  public boolean signing;
  public int clientCapabilities;
  public int serverCapabilities;
  /**
   * Sixteen-bit value sent with TType.I16, so read accepts it only when the incoming field carries
   * that wire type.
   */
  public short dialect;
  public long requestCount;
  public String clientGuid;

  /**
   * Maps each field to its wire id and name. The ids match the *_FIELD_DESC constants and the
   * cases in read and findByThriftId.
   */
  public enum _Fields implements TFieldIdEnum {
    ID((short)1, "id"),
    CLIENT_ADDRESS((short)2, "clientAddress"),
    SERVER_ADDRESS((short)3, "serverAddress"),
    SESSION_COUNT((short)4, "sessionCount"),
    TREE_COUNT((short)5, "treeCount"),
    OPEN_FILE_COUNT((short)6, "openFileCount"),
    CONNECTED_TIME((short)7, "connectedTime"),
    IDLE_TIME((short)8, "idleTime"),
    SIGNING((short)9, "signing"),
    CLIENT_CAPABILITIES((short)10, "clientCapabilities"),
    SERVER_CAPABILITIES((short)11, "serverCapabilities"),
    DIALECT((short)12, "dialect"),
    REQUEST_COUNT((short)13, "requestCount"),
    CLIENT_GUID((short)14, "clientGuid");

    /**
     * Name-to-constant index filled once when the enum initializes. Lookups match the exact,
     * case-sensitive field name, such as clientAddress.
     */
    private static final Map<String, _Fields> byName;

    static {
      // Filled from every constant, so each of the fourteen names has exactly one entry.
      Map<String, _Fields> byNameMap = new HashMap<>();
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byNameMap.put(field.getFieldName(), field);
      // Wrapped unmodifiable so findByName callers cannot alter the shared index.
      byName = Collections.unmodifiableMap(byNameMap);
    }

    /**
     * Returns null for any id outside 1 to 14. fieldForId passes that null on to its caller
     * unchanged.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch (fieldId) {
        case 1:
          return ID;
        case 2:
          return CLIENT_ADDRESS;
        case 3:
          return SERVER_ADDRESS;
        case 4:
          return SESSION_COUNT;
        case 5:
          return TREE_COUNT;
        case 6:
          return OPEN_FILE_COUNT;
        case 7:
          return CONNECTED_TIME;
        case 8:
          return IDLE_TIME;
        case 9:
          return SIGNING;
        case 10:
          return CLIENT_CAPABILITIES;
        case 11:
          return SERVER_CAPABILITIES;
        case 12:
          return DIALECT;
        case 13:
          return REQUEST_COUNT;
        case 14:
          return CLIENT_GUID;
        default:
          return null;
      }
    }

    /**
     * Same lookup, but an unknown id such as 15 raises IllegalArgumentException with the message
     * "Field 15 doesn't exist!" instead of returning null.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Returns null when the name matches no field, including for a null name, since HashMap allows
     * a null key lookup.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    /**
     * Each constant stores its id as a short, the same width TField uses for field ids.
     */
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
   * Bit positions in __isset_bit_vector, one for each primitive field, numbered 0 through 10.
   * String fields need no bit because null already marks them unset.
   */
  private static final int __ID_ISSET_ID = 0;
  private static final int __SESSIONCOUNT_ISSET_ID = 1;
  private static final int __TREECOUNT_ISSET_ID = 2;
  private static final int __OPENFILECOUNT_ISSET_ID = 3;
  private static final int __CONNECTEDTIME_ISSET_ID = 4;
  private static final int __IDLETIME_ISSET_ID = 5;
  private static final int __SIGNING_ISSET_ID = 6;
  private static final int __CLIENTCAPABILITIES_ISSET_ID = 7;
  private static final int __SERVERCAPABILITIES_ISSET_ID = 8;
  private static final int __DIALECT_ISSET_ID = 9;
  private static final int __REQUESTCOUNT_ISSET_ID = 10;
  /**
   * Presence flags for the primitive fields, which cannot hold null. It is sized for the eleven
   * positions above, and a BitSet grows if a higher bit is set.
   */
  private BitSet __isset_bit_vector = new BitSet(11);
  /**
   * Per-field type and requirement info keyed by _Fields. Every entry is DEFAULT, so no field is
   * required on the wire.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  static {
    // An EnumMap keeps entries in the enum's declaration order, which is also id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CLIENT_ADDRESS, new FieldMetaData("clientAddress", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SERVER_ADDRESS, new FieldMetaData("serverAddress", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SESSION_COUNT, new FieldMetaData("sessionCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.TREE_COUNT, new FieldMetaData("treeCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.OPEN_FILE_COUNT, new FieldMetaData("openFileCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CONNECTED_TIME, new FieldMetaData("connectedTime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.IDLE_TIME, new FieldMetaData("idleTime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SIGNING, new FieldMetaData("signing", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.CLIENT_CAPABILITIES, new FieldMetaData("clientCapabilities", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SERVER_CAPABILITIES, new FieldMetaData("serverCapabilities", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DIALECT, new FieldMetaData("dialect", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I16)));
    tmpMap.put(_Fields.REQUEST_COUNT, new FieldMetaData("requestCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CLIENT_GUID, new FieldMetaData("clientGuid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class with Thrift's global metadata registry, so field metadata
    // can be looked up by struct class.
    FieldMetaData.addStructMetaDataMap(SmbConnectionEntry.class, metaDataMap);
  }

  /**
   * Leaves every bit clear and every String null, so every field reads as unset.
   */
  public SmbConnectionEntry() {
  }

  /**
   * Marks each primitive present by setting its bit right after its value. The Strings are stored
   * as given, so passing null for clientAddress leaves it unset.
   */
  public SmbConnectionEntry(
    long id,
    String clientAddress,
    String serverAddress,
    int sessionCount,
    int treeCount,
    int openFileCount,
    long connectedTime,
    int idleTime,
    boolean signing,
    int clientCapabilities,
    int serverCapabilities,
    short dialect,
    long requestCount,
    String clientGuid)
  {
    this();
    this.id = id;
    setIdIsSet(true);
    this.clientAddress = clientAddress;
    this.serverAddress = serverAddress;
    this.sessionCount = sessionCount;
    setSessionCountIsSet(true);
    this.treeCount = treeCount;
    setTreeCountIsSet(true);
    this.openFileCount = openFileCount;
    setOpenFileCountIsSet(true);
    this.connectedTime = connectedTime;
    setConnectedTimeIsSet(true);
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    this.signing = signing;
    setSigningIsSet(true);
    this.clientCapabilities = clientCapabilities;
    setClientCapabilitiesIsSet(true);
    this.serverCapabilities = serverCapabilities;
    setServerCapabilitiesIsSet(true);
    this.dialect = dialect;
    setDialectIsSet(true);
    this.requestCount = requestCount;
    setRequestCountIsSet(true);
    this.clientGuid = clientGuid;
  }

  /**
   * Copies presence by clearing this bit vector and then OR-ing in the other's, so the bits end up
   * identical. Primitives copy whether set or not. A null argument throws NullPointerException at
   * the first access to other.
   */
  public SmbConnectionEntry(SmbConnectionEntry other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.id = other.id;
    // The guard only skips a null reference, which this field already holds after construction.
    // Sharing the String reference is enough because Strings are immutable.
    if (other.isSetClientAddress()) {
      this.clientAddress = other.clientAddress;
    }
    if (other.isSetServerAddress()) {
      this.serverAddress = other.serverAddress;
    }
    this.sessionCount = other.sessionCount;
    this.treeCount = other.treeCount;
    this.openFileCount = other.openFileCount;
    this.connectedTime = other.connectedTime;
    this.idleTime = other.idleTime;
    this.signing = other.signing;
    this.clientCapabilities = other.clientCapabilities;
    this.serverCapabilities = other.serverCapabilities;
    this.dialect = other.dialect;
    this.requestCount = other.requestCount;
    if (other.isSetClientGuid()) {
      this.clientGuid = other.clientGuid;
    }
  }

  /**
   * Returns an independent copy, so later setter calls on either object do not change the other's
   * fields.
   */
  @Override
  public SmbConnectionEntry deepCopy() {
    return new SmbConnectionEntry(this);
  }

  /**
   * Returns the object to the state of a newly built one: every bit cleared, every primitive zero
   * or false, every String null. This matters when an instance is reused for another read, since
   * read overwrites only fields that arrive.
   */
  public void clear() {
    setIdIsSet(false);
    this.id = 0;
    this.clientAddress = null;
    this.serverAddress = null;
    setSessionCountIsSet(false);
    this.sessionCount = 0;
    setTreeCountIsSet(false);
    this.treeCount = 0;
    setOpenFileCountIsSet(false);
    this.openFileCount = 0;
    setConnectedTimeIsSet(false);
    this.connectedTime = 0;
    setIdleTimeIsSet(false);
    this.idleTime = 0;
    setSigningIsSet(false);
    this.signing = false;
    setClientCapabilitiesIsSet(false);
    this.clientCapabilities = 0;
    setServerCapabilitiesIsSet(false);
    this.serverCapabilities = 0;
    setDialectIsSet(false);
    this.dialect = 0;
    setRequestCountIsSet(false);
    this.requestCount = 0;
    this.clientGuid = null;
  }

  /**
   * Returns the stored value whether or not isSetId() is true. An unset id reads as 0 after
   * construction or clear, and as its last value after unsetId.
   */
  public long getId() {
    return this.id;
  }

  /**
   * Assigns the value, then sets the bit. It returns this so calls can chain, e.g. new
   * SmbConnectionEntry().setId(1).setSessionCount(2).
   */
  public SmbConnectionEntry setId(long id) {
    this.id = id;
    setIdIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit. The value stays in id, and write still sends it.
   */
  public void unsetId() {
    __isset_bit_vector.clear(__ID_ISSET_ID);
  }

  public boolean isSetId() {
    return __isset_bit_vector.get(__ID_ISSET_ID);
  }

  /**
   * Flips the bit without touching id. read and the full constructor call it right after assigning
   * the value.
   */
  public void setIdIsSet(boolean value) {
    __isset_bit_vector.set(__ID_ISSET_ID, value);
  }

  public String getClientAddress() {
    return this.clientAddress;
  }

  /**
   * Presence follows the argument, so passing null has the same effect as unsetClientAddress.
   */
  public SmbConnectionEntry setClientAddress(String clientAddress) {
    this.clientAddress = clientAddress;
    return this;
  }

  public void unsetClientAddress() {
    this.clientAddress = null;
  }

  public boolean isSetClientAddress() {
    return this.clientAddress != null;
  }

  /**
   * Passing true has no effect, because a String field becomes present only by getting a value.
   * Passing false drops the value to null.
   */
  public void setClientAddressIsSet(boolean value) {
    if (!value) {
      this.clientAddress = null;
    }
  }

  public String getServerAddress() {
    return this.serverAddress;
  }

  /**
   * As with clientAddress, a null argument leaves the field unset and write will omit it.
   */
  public SmbConnectionEntry setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
    return this;
  }

  public void unsetServerAddress() {
    this.serverAddress = null;
  }

  public boolean isSetServerAddress() {
    return this.serverAddress != null;
  }

  public void setServerAddressIsSet(boolean value) {
    if (!value) {
      this.serverAddress = null;
    }
  }

  /**
   * Like every primitive getter here, returns the raw value without checking the presence bit.
   */
  public int getSessionCount() {
    return this.sessionCount;
  }

  public SmbConnectionEntry setSessionCount(int sessionCount) {
    this.sessionCount = sessionCount;
    setSessionCountIsSet(true);
    return this;
  }

  /**
   * Leaves sessionCount holding its old value; only isSetSessionCount and compareTo see the
   * change.
   */
  public void unsetSessionCount() {
    __isset_bit_vector.clear(__SESSIONCOUNT_ISSET_ID);
  }

  public boolean isSetSessionCount() {
    return __isset_bit_vector.get(__SESSIONCOUNT_ISSET_ID);
  }

  public void setSessionCountIsSet(boolean value) {
    __isset_bit_vector.set(__SESSIONCOUNT_ISSET_ID, value);
  }

  public int getTreeCount() {
    return this.treeCount;
  }

  public SmbConnectionEntry setTreeCount(int treeCount) {
    this.treeCount = treeCount;
    setTreeCountIsSet(true);
    return this;
  }

  public void unsetTreeCount() {
    __isset_bit_vector.clear(__TREECOUNT_ISSET_ID);
  }

  public boolean isSetTreeCount() {
    return __isset_bit_vector.get(__TREECOUNT_ISSET_ID);
  }

  public void setTreeCountIsSet(boolean value) {
    __isset_bit_vector.set(__TREECOUNT_ISSET_ID, value);
  }

  public int getOpenFileCount() {
    return this.openFileCount;
  }

  public SmbConnectionEntry setOpenFileCount(int openFileCount) {
    this.openFileCount = openFileCount;
    setOpenFileCountIsSet(true);
    return this;
  }

  public void unsetOpenFileCount() {
    __isset_bit_vector.clear(__OPENFILECOUNT_ISSET_ID);
  }

  public boolean isSetOpenFileCount() {
    return __isset_bit_vector.get(__OPENFILECOUNT_ISSET_ID);
  }

  public void setOpenFileCountIsSet(boolean value) {
    __isset_bit_vector.set(__OPENFILECOUNT_ISSET_ID, value);
  }

  public long getConnectedTime() {
    return this.connectedTime;
  }

  public SmbConnectionEntry setConnectedTime(long connectedTime) {
    this.connectedTime = connectedTime;
    setConnectedTimeIsSet(true);
    return this;
  }

  public void unsetConnectedTime() {
    __isset_bit_vector.clear(__CONNECTEDTIME_ISSET_ID);
  }

  /**
   * Reads bit 4 of the shared vector, the position assigned to connectedTime above.
   */
  public boolean isSetConnectedTime() {
    return __isset_bit_vector.get(__CONNECTEDTIME_ISSET_ID);
  }

  public void setConnectedTimeIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTEDTIME_ISSET_ID, value);
  }

  public int getIdleTime() {
    return this.idleTime;
  }

  public SmbConnectionEntry setIdleTime(int idleTime) {
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    return this;
  }

  public void unsetIdleTime() {
    __isset_bit_vector.clear(__IDLETIME_ISSET_ID);
  }

  public boolean isSetIdleTime() {
    return __isset_bit_vector.get(__IDLETIME_ISSET_ID);
  }

  public void setIdleTimeIsSet(boolean value) {
    __isset_bit_vector.set(__IDLETIME_ISSET_ID, value);
  }

  /**
   * Returns the flag value itself. Presence of the flag is reported separately by isSetSigning.
   */
  public boolean isSigning() {
    return this.signing;
  }

  public SmbConnectionEntry setSigning(boolean signing) {
    this.signing = signing;
    setSigningIsSet(true);
    return this;
  }

  public void unsetSigning() {
    __isset_bit_vector.clear(__SIGNING_ISSET_ID);
  }

  /**
   * A false signing that was set explicitly and one left at its default differ only here, not in
   * the field value.
   */
  public boolean isSetSigning() {
    return __isset_bit_vector.get(__SIGNING_ISSET_ID);
  }

  public void setSigningIsSet(boolean value) {
    __isset_bit_vector.set(__SIGNING_ISSET_ID, value);
  }

  public int getClientCapabilities() {
    return this.clientCapabilities;
  }

  public SmbConnectionEntry setClientCapabilities(int clientCapabilities) {
    this.clientCapabilities = clientCapabilities;
    setClientCapabilitiesIsSet(true);
    return this;
  }

  public void unsetClientCapabilities() {
    __isset_bit_vector.clear(__CLIENTCAPABILITIES_ISSET_ID);
  }

  public boolean isSetClientCapabilities() {
    return __isset_bit_vector.get(__CLIENTCAPABILITIES_ISSET_ID);
  }

  public void setClientCapabilitiesIsSet(boolean value) {
    __isset_bit_vector.set(__CLIENTCAPABILITIES_ISSET_ID, value);
  }

  public int getServerCapabilities() {
    return this.serverCapabilities;
  }

  public SmbConnectionEntry setServerCapabilities(int serverCapabilities) {
    this.serverCapabilities = serverCapabilities;
    setServerCapabilitiesIsSet(true);
    return this;
  }

  public void unsetServerCapabilities() {
    __isset_bit_vector.clear(__SERVERCAPABILITIES_ISSET_ID);
  }

  public boolean isSetServerCapabilities() {
    return __isset_bit_vector.get(__SERVERCAPABILITIES_ISSET_ID);
  }

  public void setServerCapabilitiesIsSet(boolean value) {
    __isset_bit_vector.set(__SERVERCAPABILITIES_ISSET_ID, value);
  }

  public short getDialect() {
    return this.dialect;
  }

  /**
   * Takes a short, so an int value needs a cast, e.g. setDialect((short) 2).
   */
  public SmbConnectionEntry setDialect(short dialect) {
    this.dialect = dialect;
    setDialectIsSet(true);
    return this;
  }

  public void unsetDialect() {
    __isset_bit_vector.clear(__DIALECT_ISSET_ID);
  }

  public boolean isSetDialect() {
    return __isset_bit_vector.get(__DIALECT_ISSET_ID);
  }

  public void setDialectIsSet(boolean value) {
    __isset_bit_vector.set(__DIALECT_ISSET_ID, value);
  }

  public long getRequestCount() {
    return this.requestCount;
  }

  public SmbConnectionEntry setRequestCount(long requestCount) {
    this.requestCount = requestCount;
    setRequestCountIsSet(true);
    return this;
  }

  public void unsetRequestCount() {
    __isset_bit_vector.clear(__REQUESTCOUNT_ISSET_ID);
  }

  public boolean isSetRequestCount() {
    return __isset_bit_vector.get(__REQUESTCOUNT_ISSET_ID);
  }

  public void setRequestCountIsSet(boolean value) {
    __isset_bit_vector.set(__REQUESTCOUNT_ISSET_ID, value);
  }

  public String getClientGuid() {
    return this.clientGuid;
  }

  /**
   * Storing null here removes clientGuid from the next write, since write skips null Strings.
   */
  public SmbConnectionEntry setClientGuid(String clientGuid) {
    this.clientGuid = clientGuid;
    return this;
  }

  public void unsetClientGuid() {
    this.clientGuid = null;
  }

  /**
   * Presence of a String field is just a non-null test.
   */
  public boolean isSetClientGuid() {
    return this.clientGuid != null;
  }

  public void setClientGuidIsSet(boolean value) {
    if (!value) {
      this.clientGuid = null;
    }
  }

  /**
   * Dispatches on the field. A null value unsets it through the matching unset method. Otherwise
   * the value is cast to that field's boxed type and passed to the setter, so a mismatched type
   * throws ClassCastException. A null field throws NullPointerException from the switch.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ID:
      if (value == null) {
        unsetId();
      } else {
        // (Long) value unboxes to long, and setId then marks the bit. An Integer passed for ID
        // fails this cast.
        setId((Long)value);
      }
      break;

    case CLIENT_ADDRESS:
      if (value == null) {
        unsetClientAddress();
      } else {
        setClientAddress((String)value);
      }
      break;

    case SERVER_ADDRESS:
      if (value == null) {
        unsetServerAddress();
      } else {
        setServerAddress((String)value);
      }
      break;

    case SESSION_COUNT:
      if (value == null) {
        unsetSessionCount();
      } else {
        setSessionCount((Integer)value);
      }
      break;

    case TREE_COUNT:
      if (value == null) {
        unsetTreeCount();
      } else {
        setTreeCount((Integer)value);
      }
      break;

    case OPEN_FILE_COUNT:
      if (value == null) {
        unsetOpenFileCount();
      } else {
        setOpenFileCount((Integer)value);
      }
      break;

    case CONNECTED_TIME:
      if (value == null) {
        unsetConnectedTime();
      } else {
        setConnectedTime((Long)value);
      }
      break;

    case IDLE_TIME:
      if (value == null) {
        unsetIdleTime();
      } else {
        setIdleTime((Integer)value);
      }
      break;

    case SIGNING:
      if (value == null) {
        unsetSigning();
      } else {
        setSigning((Boolean)value);
      }
      break;

    case CLIENT_CAPABILITIES:
      if (value == null) {
        unsetClientCapabilities();
      } else {
        setClientCapabilities((Integer)value);
      }
      break;

    case SERVER_CAPABILITIES:
      if (value == null) {
        unsetServerCapabilities();
      } else {
        setServerCapabilities((Integer)value);
      }
      break;

    case DIALECT:
      if (value == null) {
        unsetDialect();
      } else {
        // An Integer for DIALECT fails this cast even when it fits in sixteen bits, e.g.
        // Integer.valueOf(2).
        setDialect((Short)value);
      }
      break;

    case REQUEST_COUNT:
      if (value == null) {
        unsetRequestCount();
      } else {
        setRequestCount((Long)value);
      }
      break;

    case CLIENT_GUID:
      if (value == null) {
        unsetClientGuid();
      } else {
        setClientGuid((String)value);
      }
      break;

    }
  }

  /**
   * Boxes primitives with valueOf and returns Strings as they are. Presence is not checked, so an
   * unset count comes back as its stored number rather than null, while an unset String comes back
   * as null.
   */
  @Override
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ID:
      return Long.valueOf(getId());

    case CLIENT_ADDRESS:
      return getClientAddress();

    case SERVER_ADDRESS:
      return getServerAddress();

    case SESSION_COUNT:
      return Integer.valueOf(getSessionCount());

    case TREE_COUNT:
      return Integer.valueOf(getTreeCount());

    case OPEN_FILE_COUNT:
      return Integer.valueOf(getOpenFileCount());

    case CONNECTED_TIME:
      return Long.valueOf(getConnectedTime());

    case IDLE_TIME:
      return Integer.valueOf(getIdleTime());

    case SIGNING:
      return Boolean.valueOf(isSigning());

    case CLIENT_CAPABILITIES:
      return Integer.valueOf(getClientCapabilities());

    case SERVER_CAPABILITIES:
      return Integer.valueOf(getServerCapabilities());

    case DIALECT:
      return Short.valueOf(getDialect());

    case REQUEST_COUNT:
      return Long.valueOf(getRequestCount());

    case CLIENT_GUID:
      return getClientGuid();

    }
    // Every constant has a case above, so this line runs only if the switch misses a constant. A
    // null field fails earlier, at the switch itself.
    throw new IllegalStateException();
  }

  /**
   * Routes to the per-field check: a bit lookup for primitives and a non-null test for Strings.
   */
  @Override
  public boolean isSet(_Fields field) {
    // Rejected explicitly so a null field raises IllegalArgumentException rather than the switch's
    // NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ID:
      return isSetId();
    case CLIENT_ADDRESS:
      return isSetClientAddress();
    case SERVER_ADDRESS:
      return isSetServerAddress();
    case SESSION_COUNT:
      return isSetSessionCount();
    case TREE_COUNT:
      return isSetTreeCount();
    case OPEN_FILE_COUNT:
      return isSetOpenFileCount();
    case CONNECTED_TIME:
      return isSetConnectedTime();
    case IDLE_TIME:
      return isSetIdleTime();
    case SIGNING:
      return isSetSigning();
    case CLIENT_CAPABILITIES:
      return isSetClientCapabilities();
    case SERVER_CAPABILITIES:
      return isSetServerCapabilities();
    case DIALECT:
      return isSetDialect();
    case REQUEST_COUNT:
      return isSetRequestCount();
    case CLIENT_GUID:
      return isSetClientGuid();
    }
    throw new IllegalStateException();
  }

  /**
   * Accepts any SmbConnectionEntry instance, including subclasses via instanceof, and defers to
   * the typed overload.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SmbConnectionEntry)
      return this.equals((SmbConnectionEntry)that);
    return false;
  }

  /**
   * Compares field by field in id order and stops at the first difference. For primitive fields
   * both presence flags are fixed true, so only the values count: an entry with id unset and one
   * with id set to 0 compare equal. For Strings, one null and one non-null differ, two nulls
   * match, and two non-nulls use String.equals.
   */
  public boolean equals(SmbConnectionEntry that) {
    if (that == null)
      return false;

    boolean this_present_id = true;
    boolean that_present_id = true;
    // With both flags true this branch always runs, and the and-test inside never fails.
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (this.id != that.id)
        return false;
    }

    boolean this_present_clientAddress = true && this.isSetClientAddress();
    boolean that_present_clientAddress = true && that.isSetClientAddress();
    // Presence must match before equals is called, which also keeps the call off a null
    // clientAddress.
    if (this_present_clientAddress || that_present_clientAddress) {
      if (!(this_present_clientAddress && that_present_clientAddress))
        return false;
      if (!this.clientAddress.equals(that.clientAddress))
        return false;
    }

    boolean this_present_serverAddress = true && this.isSetServerAddress();
    boolean that_present_serverAddress = true && that.isSetServerAddress();
    if (this_present_serverAddress || that_present_serverAddress) {
      if (!(this_present_serverAddress && that_present_serverAddress))
        return false;
      if (!this.serverAddress.equals(that.serverAddress))
        return false;
    }

    boolean this_present_sessionCount = true;
    boolean that_present_sessionCount = true;
    if (this_present_sessionCount || that_present_sessionCount) {
      if (!(this_present_sessionCount && that_present_sessionCount))
        return false;
      if (this.sessionCount != that.sessionCount)
        return false;
    }

    boolean this_present_treeCount = true;
    boolean that_present_treeCount = true;
    if (this_present_treeCount || that_present_treeCount) {
      if (!(this_present_treeCount && that_present_treeCount))
        return false;
      if (this.treeCount != that.treeCount)
        return false;
    }

    boolean this_present_openFileCount = true;
    boolean that_present_openFileCount = true;
    if (this_present_openFileCount || that_present_openFileCount) {
      if (!(this_present_openFileCount && that_present_openFileCount))
        return false;
      if (this.openFileCount != that.openFileCount)
        return false;
    }

    boolean this_present_connectedTime = true;
    boolean that_present_connectedTime = true;
    if (this_present_connectedTime || that_present_connectedTime) {
      if (!(this_present_connectedTime && that_present_connectedTime))
        return false;
      if (this.connectedTime != that.connectedTime)
        return false;
    }

    boolean this_present_idleTime = true;
    boolean that_present_idleTime = true;
    if (this_present_idleTime || that_present_idleTime) {
      if (!(this_present_idleTime && that_present_idleTime))
        return false;
      if (this.idleTime != that.idleTime)
        return false;
    }

    boolean this_present_signing = true;
    boolean that_present_signing = true;
    if (this_present_signing || that_present_signing) {
      if (!(this_present_signing && that_present_signing))
        return false;
      if (this.signing != that.signing)
        return false;
    }

    boolean this_present_clientCapabilities = true;
    boolean that_present_clientCapabilities = true;
    if (this_present_clientCapabilities || that_present_clientCapabilities) {
      if (!(this_present_clientCapabilities && that_present_clientCapabilities))
        return false;
      if (this.clientCapabilities != that.clientCapabilities)
        return false;
    }

    boolean this_present_serverCapabilities = true;
    boolean that_present_serverCapabilities = true;
    if (this_present_serverCapabilities || that_present_serverCapabilities) {
      if (!(this_present_serverCapabilities && that_present_serverCapabilities))
        return false;
      if (this.serverCapabilities != that.serverCapabilities)
        return false;
    }

    boolean this_present_dialect = true;
    boolean that_present_dialect = true;
    if (this_present_dialect || that_present_dialect) {
      if (!(this_present_dialect && that_present_dialect))
        return false;
      if (this.dialect != that.dialect)
        return false;
    }

    boolean this_present_requestCount = true;
    boolean that_present_requestCount = true;
    if (this_present_requestCount || that_present_requestCount) {
      if (!(this_present_requestCount && that_present_requestCount))
        return false;
      if (this.requestCount != that.requestCount)
        return false;
    }

    // Same three-way rule as the address fields: two null GUIDs match, one null differs.
    boolean this_present_clientGuid = true && this.isSetClientGuid();
    boolean that_present_clientGuid = true && that.isSetClientGuid();
    if (this_present_clientGuid || that_present_clientGuid) {
      if (!(this_present_clientGuid && that_present_clientGuid))
        return false;
      if (!this.clientGuid.equals(that.clientGuid))
        return false;
    }

    return true;
  }

  /**
   * Returns the same value for every instance, which keeps equal objects at equal hashes as the
   * hashCode contract requires.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders field by field in id order, first by presence and then by value. Boolean false sorts
   * before true, so an entry lacking a field sorts before one that has it. For example, if this
   * has id unset and other has id 7, Boolean.valueOf(false).compareTo(true) is negative and the
   * method returns at once. Unlike equals, presence bits count here, so an unset id and a set id
   * of 0 compare unequal.
   */
  @Override
  public int compareTo(SmbConnectionEntry other) {
    // Entries of different runtime classes, such as a subclass, are ordered by class name instead
    // of by fields. A null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SmbConnectionEntry typedOther = (SmbConnectionEntry)other;

    lastComparison = Boolean.valueOf(isSetId()).compareTo(typedOther.isSetId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when this side is set. Presence already matched above, so the other
    // side is set too.
    if (isSetId()) {
      lastComparison = TBaseHelper.compareTo(this.id, typedOther.id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientAddress()).compareTo(typedOther.isSetClientAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientAddress()) {
      lastComparison = TBaseHelper.compareTo(this.clientAddress, typedOther.clientAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerAddress()).compareTo(typedOther.isSetServerAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerAddress()) {
      lastComparison = TBaseHelper.compareTo(this.serverAddress, typedOther.serverAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSessionCount()).compareTo(typedOther.isSetSessionCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSessionCount()) {
      lastComparison = TBaseHelper.compareTo(this.sessionCount, typedOther.sessionCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTreeCount()).compareTo(typedOther.isSetTreeCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTreeCount()) {
      lastComparison = TBaseHelper.compareTo(this.treeCount, typedOther.treeCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOpenFileCount()).compareTo(typedOther.isSetOpenFileCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOpenFileCount()) {
      lastComparison = TBaseHelper.compareTo(this.openFileCount, typedOther.openFileCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetConnectedTime()).compareTo(typedOther.isSetConnectedTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConnectedTime()) {
      lastComparison = TBaseHelper.compareTo(this.connectedTime, typedOther.connectedTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIdleTime()).compareTo(typedOther.isSetIdleTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIdleTime()) {
      lastComparison = TBaseHelper.compareTo(this.idleTime, typedOther.idleTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSigning()).compareTo(typedOther.isSetSigning());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSigning()) {
      lastComparison = TBaseHelper.compareTo(this.signing, typedOther.signing);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientCapabilities()).compareTo(typedOther.isSetClientCapabilities());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientCapabilities()) {
      lastComparison = TBaseHelper.compareTo(this.clientCapabilities, typedOther.clientCapabilities);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerCapabilities()).compareTo(typedOther.isSetServerCapabilities());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerCapabilities()) {
      lastComparison = TBaseHelper.compareTo(this.serverCapabilities, typedOther.serverCapabilities);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDialect()).compareTo(typedOther.isSetDialect());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDialect()) {
      lastComparison = TBaseHelper.compareTo(this.dialect, typedOther.dialect);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRequestCount()).compareTo(typedOther.isSetRequestCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequestCount()) {
      lastComparison = TBaseHelper.compareTo(this.requestCount, typedOther.requestCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientGuid()).compareTo(typedOther.isSetClientGuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientGuid()) {
      lastComparison = TBaseHelper.compareTo(this.clientGuid, typedOther.clientGuid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field has matching presence and, where set, a matching value.
    return 0;
  }

  /**
   * Returns null for an id this struct does not define, as findByThriftId does.
   */
  @Override
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the STOP marker, in whatever order they arrive. A known id with the
   * expected wire type is stored and, for primitives, marked present. A known id with another
   * type, or an unknown id, is skipped so the read carries on. Fields absent from the input keep
   * whatever this object held before, so clear an instance before reusing it.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true)
    {
      TField schemeField = iprot.readFieldBegin();
      // STOP ends the struct, and no readFieldEnd follows it.
      if (schemeField.type == TType.STOP) { 
        break;
      }
      switch (schemeField.id) {
        case 1:
          if (schemeField.type == TType.I64) {
            this.id = iprot.readI64();
            setIdIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2:
          if (schemeField.type == TType.STRING) {
            // No bit is set here: a non-null result is itself the presence marker for this String
            // field.
            this.clientAddress = iprot.readString();
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3:
          if (schemeField.type == TType.STRING) {
            this.serverAddress = iprot.readString();
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 4:
          if (schemeField.type == TType.I32) {
            this.sessionCount = iprot.readI32();
            setSessionCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 5:
          if (schemeField.type == TType.I32) {
            this.treeCount = iprot.readI32();
            setTreeCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 6:
          if (schemeField.type == TType.I32) {
            this.openFileCount = iprot.readI32();
            setOpenFileCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 7:
          if (schemeField.type == TType.I64) {
            this.connectedTime = iprot.readI64();
            setConnectedTimeIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 8:
          if (schemeField.type == TType.I32) {
            this.idleTime = iprot.readI32();
            setIdleTimeIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 9:
          if (schemeField.type == TType.BOOL) {
            this.signing = iprot.readBool();
            setSigningIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 10:
          if (schemeField.type == TType.I32) {
            this.clientCapabilities = iprot.readI32();
            setClientCapabilitiesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 11:
          if (schemeField.type == TType.I32) {
            this.serverCapabilities = iprot.readI32();
            setServerCapabilitiesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 12:
          if (schemeField.type == TType.I16) {
            this.dialect = iprot.readI16();
            setDialectIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 13:
          if (schemeField.type == TType.I64) {
            this.requestCount = iprot.readI64();
            setRequestCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 14:
          if (schemeField.type == TType.STRING) {
            this.clientGuid = iprot.readString();
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        // Ids outside 1 to 14 are consumed and dropped, so input with extra fields still parses.
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
      }
      // Closes the field opened by readFieldBegin before the loop reads the next one.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs only after the whole struct, including STOP, has been consumed.
    validate();
  }

  /**
   * Writes the eleven primitive fields every time, whether or not their bits are set, and the
   * three Strings only when non-null. For example, after unsetId with id holding 42, id still goes
   * out as 42 and a reader sets its bit, so primitive presence does not survive a round trip.
   * Fields go out in id order 1 to 14.
   */
  public void write(TProtocol oprot) throws TException {
    // Runs before any bytes are written, so a failing check would leave the output untouched.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(ID_FIELD_DESC);
    oprot.writeI64(this.id);
    oprot.writeFieldEnd();
    // A null String is left out entirely instead of being written. The reader then leaves its own
    // field as it was, null on a fresh instance.
    if (this.clientAddress != null) {
      oprot.writeFieldBegin(CLIENT_ADDRESS_FIELD_DESC);
      oprot.writeString(this.clientAddress);
      oprot.writeFieldEnd();
    }
    if (this.serverAddress != null) {
      oprot.writeFieldBegin(SERVER_ADDRESS_FIELD_DESC);
      oprot.writeString(this.serverAddress);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SESSION_COUNT_FIELD_DESC);
    oprot.writeI32(this.sessionCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TREE_COUNT_FIELD_DESC);
    oprot.writeI32(this.treeCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(OPEN_FILE_COUNT_FIELD_DESC);
    oprot.writeI32(this.openFileCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONNECTED_TIME_FIELD_DESC);
    oprot.writeI64(this.connectedTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IDLE_TIME_FIELD_DESC);
    oprot.writeI32(this.idleTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SIGNING_FIELD_DESC);
    oprot.writeBool(this.signing);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CLIENT_CAPABILITIES_FIELD_DESC);
    oprot.writeI32(this.clientCapabilities);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SERVER_CAPABILITIES_FIELD_DESC);
    oprot.writeI32(this.serverCapabilities);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DIALECT_FIELD_DESC);
    oprot.writeI16(this.dialect);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REQUEST_COUNT_FIELD_DESC);
    oprot.writeI64(this.requestCount);
    oprot.writeFieldEnd();
    if (this.clientGuid != null) {
      oprot.writeFieldBegin(CLIENT_GUID_FIELD_DESC);
      oprot.writeString(this.clientGuid);
      oprot.writeFieldEnd();
    }
    // Emits the STOP marker that ends read's loop. Without it, read would keep consuming bytes
    // past this struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Lists all fourteen fields in id order with ", " between them. A missing String is written as
   * null, and every primitive is written as its raw value whether set or not, e.g.
   * SmbConnectionEntry(id:0, clientAddress:null, ...) for a new instance.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SmbConnectionEntry(");
    // first becomes false after the opening field, so every later field gets the separator.
    boolean first = true;

    sb.append("id:");
    sb.append(this.id);
    first = false;
    if (!first) sb.append(", ");
    sb.append("clientAddress:");
    if (this.clientAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.clientAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("serverAddress:");
    if (this.serverAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.serverAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("sessionCount:");
    sb.append(this.sessionCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("treeCount:");
    sb.append(this.treeCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("openFileCount:");
    sb.append(this.openFileCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("connectedTime:");
    sb.append(this.connectedTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("idleTime:");
    sb.append(this.idleTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("signing:");
    sb.append(this.signing);
    first = false;
    if (!first) sb.append(", ");
    sb.append("clientCapabilities:");
    sb.append(this.clientCapabilities);
    first = false;
    if (!first) sb.append(", ");
    sb.append("serverCapabilities:");
    sb.append(this.serverCapabilities);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dialect:");
    sb.append(this.dialect);
    first = false;
    if (!first) sb.append(", ");
    sb.append("requestCount:");
    sb.append(this.requestCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("clientGuid:");
    if (this.clientGuid == null) {
      sb.append("null");
    } else {
      sb.append(this.clientGuid);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so there are no checks. read calls this after the last field and write
   * calls it before the first.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook: the object's state goes out as Thrift compact-protocol bytes on the
   * ObjectOutputStream. A TException is wrapped in IOException because the hook may throw only
   * IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Deserialization does not run this class's constructor or field initializers, so
   * __isset_bit_vector would be null. A fresh BitSet is made before read fills it, and BitSet(1)
   * grows as bits up to 10 are set.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      __isset_bit_vector = new BitSet(1);
      // Must use the same protocol as writeObject, since the bytes were written in compact form.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
