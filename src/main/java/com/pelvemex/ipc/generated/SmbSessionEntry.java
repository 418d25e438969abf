/*
 * Holds one session record of twenty-two fields (numeric ids, counts, times, flags, several
 * strings and a list of 64-bit channel values) and converts it to and from the Thrift wire format.
 * Primitive fields record whether they were assigned in a shared bit vector, while string and list
 * fields count as assigned whenever they are non-null; setters, unset methods, isSet, compareTo
 * and the copy constructor all rely on these two schemes. The nested _Fields enum and the static
 * metadata map let generic Thrift code reach any field by numeric id or by name through
 * setFieldValue, getFieldValue and isSet. read fills the object from a protocol stream and write
 * emits it. Java serialization reuses both methods through the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Instances are mutable and use no synchronization, so sharing one across threads needs outside
 * locking. The public fields can be assigned directly, but doing so skips the isset bits that the
 * primitive setters maintain, so isSetX and compareTo will not see such assignments.
 */
public class SmbSessionEntry implements TBase<SmbSessionEntry, SmbSessionEntry._Fields>, Serializable, Cloneable {
  /**
   * Only the struct name is carried here; write passes it to writeStructBegin, and binary and
   * compact protocols do not put the name itself on the wire.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SmbSessionEntry");
  
  /**
   * Each descriptor pairs a field name with its wire type and numeric id. The id and type written
   * here must match the case labels and type checks in read and the _Fields constants, otherwise a
   * written field is skipped as unknown when it is read back.
   */
  private static final TField ID_FIELD_DESC = new TField("id", TType.I64, (short)1);
  private static final TField USER_NAME_FIELD_DESC = new TField("userName", TType.STRING, (short)2);
  private static final TField CLIENT_ADDRESS_FIELD_DESC = new TField("clientAddress", TType.STRING, (short)3);
  private static final TField OPEN_FILE_COUNT_FIELD_DESC = new TField("openFileCount", TType.I32, (short)4);
  private static final TField CONNECTED_TIME_FIELD_DESC = new TField("connectedTime", TType.I64, (short)5);
  private static final TField IDLE_TIME_FIELD_DESC = new TField("idleTime", TType.I32, (short)6);
  private static final TField IS_GUEST_FIELD_DESC = new TField("isGuest", TType.BOOL, (short)7);
  private static final TField PRIVILEGES_FIELD_DESC = new TField("privileges", TType.I64, (short)8);
  private static final TField ROLES_FIELD_DESC = new TField("roles", TType.I64, (short)9);
  private static final TField TREE_COUNT_FIELD_DESC = new TField("treeCount", TType.I32, (short)10);
  private static final TField USER_SID_FIELD_DESC = new TField("userSid", TType.STRING, (short)11);
  private static final TField OWNER_SID_FIELD_DESC = new TField("ownerSid", TType.STRING, (short)12);
  private static final TField GROUP_SID_FIELD_DESC = new TField("groupSid", TType.STRING, (short)13);
  private static final TField SERVER_ADDRESS_FIELD_DESC = new TField("serverAddress", TType.STRING, (short)14);
  private static final TField SIGNING_FIELD_DESC = new TField("signing", TType.BOOL, (short)15);
  private static final TField CONNECTION_ID_FIELD_DESC = new TField("connectionId", TType.I64, (short)16);
  /**
   * Declared as LIST only; the element type I64 is stated separately when write opens the list
   * with a TList header.
   */
  private static final TField CHANNEL_LIST_FIELD_DESC = new TField("channelList", TType.LIST, (short)17);
  private static final TField ENCRYPTION_FIELD_DESC = new TField("encryption", TType.BOOL, (short)18);
  private static final TField REQUEST_COUNT_FIELD_DESC = new TField("requestCount", TType.I64, (short)19);
  private static final TField STATE_FIELD_DESC = new TField("state", TType.I32, (short)20);
  private static final TField SERVER_NAME_FIELD_DESC = new TField("serverName", TType.STRING, (short)21);
  private static final TField CLIENT_GUID_FIELD_DESC = new TField("clientGuid", TType.STRING, (short)22);

  /**
   * Primitive fields always hold a value (0 or false by default), so whether they were assigned is
   * tracked only by the bit vector below, not by the field itself.
   */
  public long id;
  /**
   * String fields have no isset bit: null means absent, and any non-null value, including an empty
   * string, counts as set.
   */
  public String userName;
  public String clientAddress;
  public int openFileCount;
  public long connectedTime;
  public int idleTime;
  public boolean isGuest;
  public long privileges;
  public long roles;
  public int treeCount;
  public String userSid;
  public String ownerSid;
  public String groupSid;
  public String serverAddress;
  public boolean signing;
  public long connectionId;
  /**
   * Null means the list is absent. When present it holds boxed Long values, and write unboxes each
   * one, so the list must not contain null elements.
   */
  public List<Long> channelList;
  public boolean encryption;
  public long requestCount;
  public int state;
  public String serverName;
  public String clientGuid;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the same numeric id and name as the matching TField descriptor; the id
     * is what findByThriftId maps back from, and the name is the key in byName.
     */
    ID((short)1, "id"),
    USER_NAME((short)2, "userName"),
    CLIENT_ADDRESS((short)3, "clientAddress"),
    OPEN_FILE_COUNT((short)4, "openFileCount"),
    CONNECTED_TIME((short)5, "connectedTime"),
    IDLE_TIME((short)6, "idleTime"),
    IS_GUEST((short)7, "isGuest"),
    PRIVILEGES((short)8, "privileges"),
    ROLES((short)9, "roles"),
    TREE_COUNT((short)10, "treeCount"),
    USER_SID((short)11, "userSid"),
    OWNER_SID((short)12, "ownerSid"),
    GROUP_SID((short)13, "groupSid"),
    SERVER_ADDRESS((short)14, "serverAddress"),
    SIGNING((short)15, "signing"),
    CONNECTION_ID((short)16, "connectionId"),
    CHANNEL_LIST((short)17, "channelList"),
    ENCRYPTION((short)18, "encryption"),
    REQUEST_COUNT((short)19, "requestCount"),
    STATE((short)20, "state"),
    SERVER_NAME((short)21, "serverName"),
    CLIENT_GUID((short)22, "clientGuid");

    /**
     * Filled once by the static block below from every constant, so name lookups are exact,
     * case-sensitive matches on the field names such as "userName".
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
      // Maps wire ids 1 to 22 to their constants; any other id, such as 0, a negative number or
      // 23, returns null, which read and fieldForId treat as an unknown field.
      switch(fieldId) {
        case 1: // ID
          return ID;
        case 2: // USER_NAME
          return USER_NAME;
        case 3: // CLIENT_ADDRESS
          return CLIENT_ADDRESS;
        case 4: // OPEN_FILE_COUNT
          return OPEN_FILE_COUNT;
        case 5: // CONNECTED_TIME
          return CONNECTED_TIME;
        case 6: // IDLE_TIME
          return IDLE_TIME;
        case 7: // IS_GUEST
          return IS_GUEST;
        case 8: // PRIVILEGES
          return PRIVILEGES;
        case 9: // ROLES
          return ROLES;
        case 10: // TREE_COUNT
          return TREE_COUNT;
        case 11: // USER_SID
          return USER_SID;
        case 12: // OWNER_SID
          return OWNER_SID;
        case 13: // GROUP_SID
          return GROUP_SID;
        case 14: // SERVER_ADDRESS
          return SERVER_ADDRESS;
        case 15: // SIGNING
          return SIGNING;
        case 16: // CONNECTION_ID
          return CONNECTION_ID;
        case 17: // CHANNEL_LIST
          return CHANNEL_LIST;
        case 18: // ENCRYPTION
          return ENCRYPTION;
        case 19: // REQUEST_COUNT
          return REQUEST_COUNT;
        case 20: // STATE
          return STATE;
        case 21: // SERVER_NAME
          return SERVER_NAME;
        case 22: // CLIENT_GUID
          return CLIENT_GUID;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but turns the null result for an unknown id into an
      // IllegalArgumentException naming that id, for callers that require the field to exist.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // No null key is stored in byName, so a null or unknown name returns null rather than
      // throwing.
      return byName.get(name);
    }

    /**
     * Set once in the constructor and never changed, so each constant's id and name stay fixed for
     * the life of the program.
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
  private static final int __ID_ISSET_ID = 0;
  /**
   * Bit positions 0 to 12 in __isset_bit_vector, one per primitive field in field-id order; the
   * string and list fields have no position because null already marks them absent.
   */
  private static final int __OPENFILECOUNT_ISSET_ID = 1;
  private static final int __CONNECTEDTIME_ISSET_ID = 2;
  private static final int __IDLETIME_ISSET_ID = 3;
  private static final int __ISGUEST_ISSET_ID = 4;
  private static final int __PRIVILEGES_ISSET_ID = 5;
  private static final int __ROLES_ISSET_ID = 6;
  private static final int __TREECOUNT_ISSET_ID = 7;
  private static final int __SIGNING_ISSET_ID = 8;
  private static final int __CONNECTIONID_ISSET_ID = 9;
  private static final int __ENCRYPTION_ISSET_ID = 10;
  private static final int __REQUESTCOUNT_ISSET_ID = 11;
  private static final int __STATE_ISSET_ID = 12;
  /**
   * Shared record of which primitive fields have been assigned. The 13 is only a size hint for the
   * BitSet. The copy constructor copies its bits, clear resets them, and readObject replaces the
   * whole object because field initializers do not run during Java deserialization.
   */
  private BitSet __isset_bit_vector = new BitSet(13);
  /**
   * Read-only map from each field constant to its name, requirement level and type, used by
   * generic Thrift tools that inspect structs without knowing this class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in the declaration order of _Fields, so iterating the metadata visits
    // fields in id order 1 to 22.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every field is DEFAULT requirement, meaning neither required nor optional; that is
    // consistent with validate performing no checks.
    tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.USER_NAME, new FieldMetaData("userName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLIENT_ADDRESS, new FieldMetaData("clientAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.OPEN_FILE_COUNT, new FieldMetaData("openFileCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.CONNECTED_TIME, new FieldMetaData("connectedTime", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.IDLE_TIME, new FieldMetaData("idleTime", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.IS_GUEST, new FieldMetaData("isGuest", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.PRIVILEGES, new FieldMetaData("privileges", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.ROLES, new FieldMetaData("roles", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.TREE_COUNT, new FieldMetaData("treeCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.USER_SID, new FieldMetaData("userSid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.OWNER_SID, new FieldMetaData("ownerSid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.GROUP_SID, new FieldMetaData("groupSid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SERVER_ADDRESS, new FieldMetaData("serverAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SIGNING, new FieldMetaData("signing", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.CONNECTION_ID, new FieldMetaData("connectionId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    // The list entry nests an element descriptor, recording that channelList is a list whose
    // elements are I64 values.
    tmpMap.put(_Fields.CHANNEL_LIST, new FieldMetaData("channelList", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.I64))));
    tmpMap.put(_Fields.ENCRYPTION, new FieldMetaData("encryption", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.REQUEST_COUNT, new FieldMetaData("requestCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.STATE, new FieldMetaData("state", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SERVER_NAME, new FieldMetaData("serverName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLIENT_GUID, new FieldMetaData("clientGuid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapping makes the published map read-only; any attempt to put into metaDataMap throws
    // UnsupportedOperationException.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map against this class so code holding only the Class object can look up its
    // field metadata through FieldMetaData.
    FieldMetaData.addStructMetaDataMap(SmbSessionEntry.class, metaDataMap);
  }

  /**
   * Leaves every primitive at 0 or false with its isset bit clear and every string and the list
   * null, so isSet reports false for all twenty-two fields.
   */
  public SmbSessionEntry() {
  }

  /**
   * Marks all thirteen primitive fields as set even when the passed value is 0 or false. Strings
   * and the list are stored as given, not copied, so a null argument leaves that field unset and
   * later changes to the caller's list show through in this entry.
   */
  public SmbSessionEntry(
    long id,
    String userName,
    String clientAddress,
    int openFileCount,
    long connectedTime,
    int idleTime,
    boolean isGuest,
    long privileges,
    long roles,
    int treeCount,
    String userSid,
    String ownerSid,
    String groupSid,
    String serverAddress,
    boolean signing,
    long connectionId,
    List<Long> channelList,
    boolean encryption,
    long requestCount,
    int state,
    String serverName,
    String clientGuid)
  {
    this();
    this.id = id;
    setIdIsSet(true);
    this.userName = userName;
    this.clientAddress = clientAddress;
    this.openFileCount = openFileCount;
    setOpenFileCountIsSet(true);
    this.connectedTime = connectedTime;
    setConnectedTimeIsSet(true);
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    this.isGuest = isGuest;
    setIsGuestIsSet(true);
    this.privileges = privileges;
    setPrivilegesIsSet(true);
    this.roles = roles;
    setRolesIsSet(true);
    this.treeCount = treeCount;
    setTreeCountIsSet(true);
    this.userSid = userSid;
    this.ownerSid = ownerSid;
    this.groupSid = groupSid;
    this.serverAddress = serverAddress;
    this.signing = signing;
    setSigningIsSet(true);
    this.connectionId = connectionId;
    setConnectionIdIsSet(true);
    this.channelList = channelList;
    this.encryption = encryption;
    setEncryptionIsSet(true);
    this.requestCount = requestCount;
    setRequestCountIsSet(true);
    this.state = state;
    setStateIsSet(true);
    this.serverName = serverName;
    this.clientGuid = clientGuid;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SmbSessionEntry(SmbSessionEntry other) {
    // Clearing then OR-ing copies the other object's bits exactly while keeping this object's own
    // BitSet instance, so later bit changes on either object do not affect the other.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Primitive values are copied whether or not their bit is set, so an unset field keeps
    // whatever value the source held.
    this.id = other.id;
    // Strings are immutable, so sharing the reference is enough for a deep copy; a null source
    // leaves this field null and therefore unset.
    if (other.isSetUserName()) {
      this.userName = other.userName;
    }
    if (other.isSetClientAddress()) {
      this.clientAddress = other.clientAddress;
    }
    this.openFileCount = other.openFileCount;
    this.connectedTime = other.connectedTime;
    this.idleTime = other.idleTime;
    this.isGuest = other.isGuest;
    this.privileges = other.privileges;
    this.roles = other.roles;
    this.treeCount = other.treeCount;
    if (other.isSetUserSid()) {
      this.userSid = other.userSid;
    }
    if (other.isSetOwnerSid()) {
      this.ownerSid = other.ownerSid;
    }
    if (other.isSetGroupSid()) {
      this.groupSid = other.groupSid;
    }
    if (other.isSetServerAddress()) {
      this.serverAddress = other.serverAddress;
    }
    this.signing = other.signing;
    this.connectionId = other.connectionId;
    // The list is rebuilt element by element into a new ArrayList, so adding to or removing from
    // the copy's list never changes the source; the Long elements themselves are immutable and can
    // be shared.
    if (other.isSetChannelList()) {
      List<Long> __this__channelList = new ArrayList<Long>();
      for (Long other_element : other.channelList) {
        __this__channelList.add(other_element);
      }
      this.channelList = __this__channelList;
    }
    this.encryption = other.encryption;
    this.requestCount = other.requestCount;
    this.state = other.state;
    if (other.isSetServerName()) {
      this.serverName = other.serverName;
    }
    if (other.isSetClientGuid()) {
      this.clientGuid = other.clientGuid;
    }
  }

  /**
   * Returns an independent instance built by the copy constructor, with its own bit vector and its
   * own channel list.
   */
  public SmbSessionEntry deepCopy() {
    return new SmbSessionEntry(this);
  }

  @Override
  public void clear() {
    // Resets the object to the same state as the no-argument constructor: each primitive bit
    // cleared and value zeroed or false, each string and the list set to null.
    setIdIsSet(false);
    this.id = 0;
    this.userName = null;
    this.clientAddress = null;
    setOpenFileCountIsSet(false);
    this.openFileCount = 0;
    setConnectedTimeIsSet(false);
    this.connectedTime = 0;
    setIdleTimeIsSet(false);
    this.idleTime = 0;
    setIsGuestIsSet(false);
    this.isGuest = false;
    setPrivilegesIsSet(false);
    this.privileges = 0;
    setRolesIsSet(false);
    this.roles = 0;
    setTreeCountIsSet(false);
    this.treeCount = 0;
    this.userSid = null;
    this.ownerSid = null;
    this.groupSid = null;
    this.serverAddress = null;
    setSigningIsSet(false);
    this.signing = false;
    setConnectionIdIsSet(false);
    this.connectionId = 0;
    this.channelList = null;
    setEncryptionIsSet(false);
    this.encryption = false;
    setRequestCountIsSet(false);
    this.requestCount = 0;
    setStateIsSet(false);
    this.state = 0;
    this.serverName = null;
    this.clientGuid = null;
  }

  public long getId() {
    return this.id;
  }

  /**
   * Assigning through the setter marks the field set, so an explicit 0 is distinguishable from a
   * field never touched; returning this allows chained calls such as setId(1).setState(2).
   */
  public SmbSessionEntry setId(long id) {
    this.id = id;
    setIdIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; the stored number stays in id, and getId, write, equals and toString
   * still use it.
   */
  public void unsetId() {
    __isset_bit_vector.clear(__ID_ISSET_ID);
  }

  /** Returns true if field id is set (has been assigned a value) and false otherwise */
  public boolean isSetId() {
    return __isset_bit_vector.get(__ID_ISSET_ID);
  }

  /**
   * Changing the bit alone does not change the value, so setIdIsSet(true) on a fresh object
   * reports id as set with value 0.
   */
  public void setIdIsSet(boolean value) {
    __isset_bit_vector.set(__ID_ISSET_ID, value);
  }

  public String getUserName() {
    return this.userName;
  }

  /**
   * Passing null here is the same as unsetUserName, because presence for strings is defined by
   * non-null.
   */
  public SmbSessionEntry setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public void unsetUserName() {
    this.userName = null;
  }

  /** Returns true if field userName is set (has been assigned a value) and false otherwise */
  public boolean isSetUserName() {
    return this.userName != null;
  }

  /**
   * Only false has an effect, clearing the string to null; true does nothing, since a string
   * cannot be marked present without a value.
   */
  public void setUserNameIsSet(boolean value) {
    if (!value) {
      this.userName = null;
    }
  }

  public String getClientAddress() {
    return this.clientAddress;
  }

  public SmbSessionEntry setClientAddress(String clientAddress) {
    this.clientAddress = clientAddress;
    return this;
  }

  public void unsetClientAddress() {
    this.clientAddress = null;
  }

  /** Returns true if field clientAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetClientAddress() {
    return this.clientAddress != null;
  }

  public void setClientAddressIsSet(boolean value) {
    if (!value) {
      this.clientAddress = null;
    }
  }

  public int getOpenFileCount() {
    return this.openFileCount;
  }

  /**
   * Marks the count as assigned; compareTo then compares openFileCount values instead of ordering
   * this object by its unset flag.
   */
  public SmbSessionEntry setOpenFileCount(int openFileCount) {
    this.openFileCount = openFileCount;
    setOpenFileCountIsSet(true);
    return this;
  }

  /**
   * Leaves the stored count in place while clearing the bit, so write still sends the old number
   * even though isSetOpenFileCount returns false.
   */
  public void unsetOpenFileCount() {
    __isset_bit_vector.clear(__OPENFILECOUNT_ISSET_ID);
  }

  /** Returns true if field openFileCount is set (has been assigned a value) and false otherwise */
  public boolean isSetOpenFileCount() {
    return __isset_bit_vector.get(__OPENFILECOUNT_ISSET_ID);
  }

  public void setOpenFileCountIsSet(boolean value) {
    __isset_bit_vector.set(__OPENFILECOUNT_ISSET_ID, value);
  }

  public long getConnectedTime() {
    return this.connectedTime;
  }

  /**
   * Same setter pattern as setId: stores the 64-bit value and sets bit 2 in the shared vector.
   */
  public SmbSessionEntry setConnectedTime(long connectedTime) {
    this.connectedTime = connectedTime;
    setConnectedTimeIsSet(true);
    return this;
  }

  public void unsetConnectedTime() {
    __isset_bit_vector.clear(__CONNECTEDTIME_ISSET_ID);
  }

  /** Returns true if field connectedTime is set (has been assigned a value) and false otherwise */
  public boolean isSetConnectedTime() {
    return __isset_bit_vector.get(__CONNECTEDTIME_ISSET_ID);
  }

  public void setConnectedTimeIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTEDTIME_ISSET_ID, value);
  }

  public int getIdleTime() {
    return this.idleTime;
  }

  /**
   * Stores the value and sets bit 3; negative numbers are accepted as is, since nothing here
   * checks ranges.
   */
  public SmbSessionEntry setIdleTime(int idleTime) {
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    return this;
  }

  public void unsetIdleTime() {
    __isset_bit_vector.clear(__IDLETIME_ISSET_ID);
  }

  /** Returns true if field idleTime is set (has been assigned a value) and false otherwise */
  public boolean isSetIdleTime() {
    return __isset_bit_vector.get(__IDLETIME_ISSET_ID);
  }

  public void setIdleTimeIsSet(boolean value) {
    __isset_bit_vector.set(__IDLETIME_ISSET_ID, value);
  }

  public boolean isIsGuest() {
    return this.isGuest;
  }

  /**
   * Setting false still marks the flag as assigned, so isSetIsGuest distinguishes an explicit
   * false from one never touched.
   */
  public SmbSessionEntry setIsGuest(boolean isGuest) {
    this.isGuest = isGuest;
    setIsGuestIsSet(true);
    return this;
  }

  public void unsetIsGuest() {
    __isset_bit_vector.clear(__ISGUEST_ISSET_ID);
  }

  /** Returns true if field isGuest is set (has been assigned a value) and false otherwise */
  public boolean isSetIsGuest() {
    return __isset_bit_vector.get(__ISGUEST_ISSET_ID);
  }

  public void setIsGuestIsSet(boolean value) {
    __isset_bit_vector.set(__ISGUEST_ISSET_ID, value);
  }

  public long getPrivileges() {
    return this.privileges;
  }

  /**
   * Stores the 64-bit value unchanged and sets bit 5; no bits of the value are checked or masked.
   */
  public SmbSessionEntry setPrivileges(long privileges) {
    this.privileges = privileges;
    setPrivilegesIsSet(true);
    return this;
  }

  public void unsetPrivileges() {
    __isset_bit_vector.clear(__PRIVILEGES_ISSET_ID);
  }

  /** Returns true if field privileges is set (has been assigned a value) and false otherwise */
  public boolean isSetPrivileges() {
    return __isset_bit_vector.get(__PRIVILEGES_ISSET_ID);
  }

  public void setPrivilegesIsSet(boolean value) {
    __isset_bit_vector.set(__PRIVILEGES_ISSET_ID, value);
  }

  public long getRoles() {
    return this.roles;
  }

  /**
   * Stores the value and sets bit 6, following the same pattern as privileges.
   */
  public SmbSessionEntry setRoles(long roles) {
    this.roles = roles;
    setRolesIsSet(true);
    return this;
  }

  public void unsetRoles() {
    __isset_bit_vector.clear(__ROLES_ISSET_ID);
  }

  /** Returns true if field roles is set (has been assigned a value) and false otherwise */
  public boolean isSetRoles() {
    return __isset_bit_vector.get(__ROLES_ISSET_ID);
  }

  public void setRolesIsSet(boolean value) {
    __isset_bit_vector.set(__ROLES_ISSET_ID, value);
  }

  public int getTreeCount() {
    return this.treeCount;
  }

  /**
   * Stores the count and sets bit 7; the value is not validated against any range.
   */
  public SmbSessionEntry setTreeCount(int treeCount) {
    this.treeCount = treeCount;
    setTreeCountIsSet(true);
    return this;
  }

  public void unsetTreeCount() {
    __isset_bit_vector.clear(__TREECOUNT_ISSET_ID);
  }

  /** Returns true if field treeCount is set (has been assigned a value) and false otherwise */
  public boolean isSetTreeCount() {
    return __isset_bit_vector.get(__TREECOUNT_ISSET_ID);
  }

  public void setTreeCountIsSet(boolean value) {
    __isset_bit_vector.set(__TREECOUNT_ISSET_ID, value);
  }

  public String getUserSid() {
    return this.userSid;
  }

  /**
   * Stores the reference as given; null makes the field unset.
   */
  public SmbSessionEntry setUserSid(String userSid) {
    this.userSid = userSid;
    return this;
  }

  public void unsetUserSid() {
    this.userSid = null;
  }

  /** Returns true if field userSid is set (has been assigned a value) and false otherwise */
  public boolean isSetUserSid() {
    return this.userSid != null;
  }

  public void setUserSidIsSet(boolean value) {
    if (!value) {
      this.userSid = null;
    }
  }

  public String getOwnerSid() {
    return this.ownerSid;
  }

  /**
   * Same presence rule as the other strings: any non-null value, including an empty string, is
   * written and counts as set.
   */
  public SmbSessionEntry setOwnerSid(String ownerSid) {
    this.ownerSid = ownerSid;
    return this;
  }

  public void unsetOwnerSid() {
    this.ownerSid = null;
  }

  /** Returns true if field ownerSid is set (has been assigned a value) and false otherwise */
  public boolean isSetOwnerSid() {
    return this.ownerSid != null;
  }

  public void setOwnerSidIsSet(boolean value) {
    if (!value) {
      this.ownerSid = null;
    }
  }

  public String getGroupSid() {
    return this.groupSid;
  }

  /**
   * Stores the reference; there is no separate bit, so unsetGroupSid simply nulls it.
   */
  public SmbSessionEntry setGroupSid(String groupSid) {
    this.groupSid = groupSid;
    return this;
  }

  public void unsetGroupSid() {
    this.groupSid = null;
  }

  /** Returns true if field groupSid is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupSid() {
    return this.groupSid != null;
  }

  public void setGroupSidIsSet(boolean value) {
    if (!value) {
      this.groupSid = null;
    }
  }

  public String getServerAddress() {
    return this.serverAddress;
  }

  /**
   * Stores the reference; null here drops the field from the next write.
   */
  public SmbSessionEntry setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
    return this;
  }

  public void unsetServerAddress() {
    this.serverAddress = null;
  }

  /** Returns true if field serverAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetServerAddress() {
    return this.serverAddress != null;
  }

  public void setServerAddressIsSet(boolean value) {
    if (!value) {
      this.serverAddress = null;
    }
  }

  public boolean isSigning() {
    return this.signing;
  }

  /**
   * Stores the flag and sets bit 8; like isGuest, an explicit false still counts as assigned.
   */
  public SmbSessionEntry setSigning(boolean signing) {
    this.signing = signing;
    setSigningIsSet(true);
    return this;
  }

  public void unsetSigning() {
    __isset_bit_vector.clear(__SIGNING_ISSET_ID);
  }

  /** Returns true if field signing is set (has been assigned a value) and false otherwise */
  public boolean isSetSigning() {
    return __isset_bit_vector.get(__SIGNING_ISSET_ID);
  }

  public void setSigningIsSet(boolean value) {
    __isset_bit_vector.set(__SIGNING_ISSET_ID, value);
  }

  public long getConnectionId() {
    return this.connectionId;
  }

  /**
   * Stores the value and sets bit 9 in the shared vector.
   */
  public SmbSessionEntry setConnectionId(long connectionId) {
    this.connectionId = connectionId;
    setConnectionIdIsSet(true);
    return this;
  }

  public void unsetConnectionId() {
    __isset_bit_vector.clear(__CONNECTIONID_ISSET_ID);
  }

  /** Returns true if field connectionId is set (has been assigned a value) and false otherwise */
  public boolean isSetConnectionId() {
    return __isset_bit_vector.get(__CONNECTIONID_ISSET_ID);
  }

  public void setConnectionIdIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTIONID_ISSET_ID, value);
  }

  /**
   * Treats an absent list as empty for counting, so callers get 0 rather than a
   * NullPointerException.
   */
  public int getChannelListSize() {
    return (this.channelList == null) ? 0 : this.channelList.size();
  }

  /**
   * Unlike getChannelListSize, an absent list yields null here, not an empty iterator, so callers
   * must check before looping.
   */
  public Iterator<Long> getChannelListIterator() {
    return (this.channelList == null) ? null : this.channelList.iterator();
  }

  /**
   * Creates the list on first use, so adding one element to an entry with no list makes the field
   * set with size 1; the long is boxed on insertion.
   */
  public void addToChannelList(long elem) {
    if (this.channelList == null) {
      this.channelList = new ArrayList<Long>();
    }
    this.channelList.add(elem);
  }

  /**
   * Returns the live list, not a copy, so changes made through it alter this entry directly.
   */
  public List<Long> getChannelList() {
    return this.channelList;
  }

  /**
   * Keeps the caller's list object as is; passing null removes the field, and the same list shared
   * between entries is changed for all of them.
   */
  public SmbSessionEntry setChannelList(List<Long> channelList) {
    this.channelList = channelList;
    return this;
  }

  public void unsetChannelList() {
    this.channelList = null;
  }

  /** Returns true if field channelList is set (has been assigned a value) and false otherwise */
  public boolean isSetChannelList() {
    return this.channelList != null;
  }

  public void setChannelListIsSet(boolean value) {
    if (!value) {
      this.channelList = null;
    }
  }

  public boolean isEncryption() {
    return this.encryption;
  }

  /**
   * Stores the flag and sets bit 10.
   */
  public SmbSessionEntry setEncryption(boolean encryption) {
    this.encryption = encryption;
    setEncryptionIsSet(true);
    return this;
  }

  public void unsetEncryption() {
    __isset_bit_vector.clear(__ENCRYPTION_ISSET_ID);
  }

  /** Returns true if field encryption is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryption() {
    return __isset_bit_vector.get(__ENCRYPTION_ISSET_ID);
  }

  public void setEncryptionIsSet(boolean value) {
    __isset_bit_vector.set(__ENCRYPTION_ISSET_ID, value);
  }

  public long getRequestCount() {
    return this.requestCount;
  }

  /**
   * Stores the value and sets bit 11.
   */
  public SmbSessionEntry setRequestCount(long requestCount) {
    this.requestCount = requestCount;
    setRequestCountIsSet(true);
    return this;
  }

  public void unsetRequestCount() {
    __isset_bit_vector.clear(__REQUESTCOUNT_ISSET_ID);
  }

  /** Returns true if field requestCount is set (has been assigned a value) and false otherwise */
  public boolean isSetRequestCount() {
    return __isset_bit_vector.get(__REQUESTCOUNT_ISSET_ID);
  }

  public void setRequestCountIsSet(boolean value) {
    __isset_bit_vector.set(__REQUESTCOUNT_ISSET_ID, value);
  }

  public int getState() {
    return this.state;
  }

  /**
   * Stores the value and sets bit 12, the highest of the thirteen positions.
   */
  public SmbSessionEntry setState(int state) {
    this.state = state;
    setStateIsSet(true);
    return this;
  }

  public void unsetState() {
    __isset_bit_vector.clear(__STATE_ISSET_ID);
  }

  /** Returns true if field state is set (has been assigned a value) and false otherwise */
  public boolean isSetState() {
    return __isset_bit_vector.get(__STATE_ISSET_ID);
  }

  public void setStateIsSet(boolean value) {
    __isset_bit_vector.set(__STATE_ISSET_ID, value);
  }

  public String getServerName() {
    return this.serverName;
  }

  /**
   * Stores the reference; null makes the field unset.
   */
  public SmbSessionEntry setServerName(String serverName) {
    this.serverName = serverName;
    return this;
  }

  public void unsetServerName() {
    this.serverName = null;
  }

  /** Returns true if field serverName is set (has been assigned a value) and false otherwise */
  public boolean isSetServerName() {
    return this.serverName != null;
  }

  public void setServerNameIsSet(boolean value) {
    if (!value) {
      this.serverName = null;
    }
  }

  public String getClientGuid() {
    return this.clientGuid;
  }

  /**
   * Stores the reference; null makes the field unset and drops it from the next write.
   */
  public SmbSessionEntry setClientGuid(String clientGuid) {
    this.clientGuid = clientGuid;
    return this;
  }

  public void unsetClientGuid() {
    this.clientGuid = null;
  }

  /** Returns true if field clientGuid is set (has been assigned a value) and false otherwise */
  public boolean isSetClientGuid() {
    return this.clientGuid != null;
  }

  public void setClientGuidIsSet(boolean value) {
    if (!value) {
      this.clientGuid = null;
    }
  }

  /**
   * Generic setter keyed by field constant. A null value routes to the field's unset method, which
   * for primitives clears only the bit and keeps the stored number; a non-null value is cast to
   * the field's boxed type.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ID:
      if (value == null) {
        unsetId();
      } else {
        // The cast requires a Long: passing an Integer such as 5 throws ClassCastException rather
        // than widening to 5L.
        setId((Long)value);
      }
      break;

    case USER_NAME:
      if (value == null) {
        unsetUserName();
      } else {
        setUserName((String)value);
      }
      break;

    case CLIENT_ADDRESS:
      if (value == null) {
        unsetClientAddress();
      } else {
        setClientAddress((String)value);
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

    case IS_GUEST:
      if (value == null) {
        unsetIsGuest();
      } else {
        setIsGuest((Boolean)value);
      }
      break;

    case PRIVILEGES:
      if (value == null) {
        unsetPrivileges();
      } else {
        setPrivileges((Long)value);
      }
      break;

    case ROLES:
      if (value == null) {
        unsetRoles();
      } else {
        setRoles((Long)value);
      }
      break;

    case TREE_COUNT:
      if (value == null) {
        unsetTreeCount();
      } else {
        setTreeCount((Integer)value);
      }
      break;

    case USER_SID:
      if (value == null) {
        unsetUserSid();
      } else {
        setUserSid((String)value);
      }
      break;

    case OWNER_SID:
      if (value == null) {
        unsetOwnerSid();
      } else {
        setOwnerSid((String)value);
      }
      break;

    case GROUP_SID:
      if (value == null) {
        unsetGroupSid();
      } else {
        setGroupSid((String)value);
      }
      break;

    case SERVER_ADDRESS:
      if (value == null) {
        unsetServerAddress();
      } else {
        setServerAddress((String)value);
      }
      break;

    case SIGNING:
      if (value == null) {
        unsetSigning();
      } else {
        setSigning((Boolean)value);
      }
      break;

    case CONNECTION_ID:
      if (value == null) {
        unsetConnectionId();
      } else {
        setConnectionId((Long)value);
      }
      break;

    case CHANNEL_LIST:
      if (value == null) {
        unsetChannelList();
      } else {
        // The cast cannot check element types at runtime, so a list holding non-Long elements is
        // accepted here and only fails later, when write unboxes an element.
        setChannelList((List<Long>)value);
      }
      break;

    case ENCRYPTION:
      if (value == null) {
        unsetEncryption();
      } else {
        setEncryption((Boolean)value);
      }
      break;

    case REQUEST_COUNT:
      if (value == null) {
        unsetRequestCount();
      } else {
        setRequestCount((Long)value);
      }
      break;

    case STATE:
      if (value == null) {
        unsetState();
      } else {
        setState((Integer)value);
      }
      break;

    case SERVER_NAME:
      if (value == null) {
        unsetServerName();
      } else {
        setServerName((String)value);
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
   * Boxes primitive fields and returns references for strings and the list; the current value is
   * returned whether or not the field is set, so an unset id yields Long 0.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ID:
      return Long.valueOf(getId());

    case USER_NAME:
      return getUserName();

    case CLIENT_ADDRESS:
      return getClientAddress();

    case OPEN_FILE_COUNT:
      return Integer.valueOf(getOpenFileCount());

    case CONNECTED_TIME:
      return Long.valueOf(getConnectedTime());

    case IDLE_TIME:
      return Integer.valueOf(getIdleTime());

    case IS_GUEST:
      return Boolean.valueOf(isIsGuest());

    case PRIVILEGES:
      return Long.valueOf(getPrivileges());

    case ROLES:
      return Long.valueOf(getRoles());

    case TREE_COUNT:
      return Integer.valueOf(getTreeCount());

    case USER_SID:
      return getUserSid();

    case OWNER_SID:
      return getOwnerSid();

    case GROUP_SID:
      return getGroupSid();

    case SERVER_ADDRESS:
      return getServerAddress();

    case SIGNING:
      return Boolean.valueOf(isSigning());

    case CONNECTION_ID:
      return Long.valueOf(getConnectionId());

    case CHANNEL_LIST:
      return getChannelList();

    case ENCRYPTION:
      return Boolean.valueOf(isEncryption());

    case REQUEST_COUNT:
      return Long.valueOf(getRequestCount());

    case STATE:
      return Integer.valueOf(getState());

    case SERVER_NAME:
      return getServerName();

    case CLIENT_GUID:
      return getClientGuid();

    }
    // Reached only if a constant is missing from the switch; a null field argument fails before
    // this, with a NullPointerException from switching on null.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue and setFieldValue, a null field here throws IllegalArgumentException
    // explicitly.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ID:
      return isSetId();
    case USER_NAME:
      return isSetUserName();
    case CLIENT_ADDRESS:
      return isSetClientAddress();
    case OPEN_FILE_COUNT:
      return isSetOpenFileCount();
    case CONNECTED_TIME:
      return isSetConnectedTime();
    case IDLE_TIME:
      return isSetIdleTime();
    case IS_GUEST:
      return isSetIsGuest();
    case PRIVILEGES:
      return isSetPrivileges();
    case ROLES:
      return isSetRoles();
    case TREE_COUNT:
      return isSetTreeCount();
    case USER_SID:
      return isSetUserSid();
    case OWNER_SID:
      return isSetOwnerSid();
    case GROUP_SID:
      return isSetGroupSid();
    case SERVER_ADDRESS:
      return isSetServerAddress();
    case SIGNING:
      return isSetSigning();
    case CONNECTION_ID:
      return isSetConnectionId();
    case CHANNEL_LIST:
      return isSetChannelList();
    case ENCRYPTION:
      return isSetEncryption();
    case REQUEST_COUNT:
      return isSetRequestCount();
    case STATE:
      return isSetState();
    case SERVER_NAME:
      return isSetServerName();
    case CLIENT_GUID:
      return isSetClientGuid();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Accepts any object; a non-null object of a different class gives false, and an instance of
    // this class is compared field by field by the typed overload.
    if (that == null)
      return false;
    if (that instanceof SmbSessionEntry)
      return this.equals((SmbSessionEntry)that);
    return false;
  }

  /**
   * Compares all twenty-two fields in id order and returns false at the first difference.
   */
  public boolean equals(SmbSessionEntry that) {
    if (that == null)
      return false;

    // Primitive fields are always treated as present, so the isset bits play no part in equality:
    // an entry with id unset and one with id explicitly set to 0 compare equal here, although
    // compareTo orders them apart.
    boolean this_present_id = true;
    boolean that_present_id = true;
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (this.id != that.id)
        return false;
    }

    // For strings, both null counts as equal, exactly one null as unequal, and otherwise
    // String.equals decides; the true && form adds nothing to the result.
    boolean this_present_userName = true && this.isSetUserName();
    boolean that_present_userName = true && that.isSetUserName();
    if (this_present_userName || that_present_userName) {
      if (!(this_present_userName && that_present_userName))
        return false;
      if (!this.userName.equals(that.userName))
        return false;
    }

    boolean this_present_clientAddress = true && this.isSetClientAddress();
    boolean that_present_clientAddress = true && that.isSetClientAddress();
    if (this_present_clientAddress || that_present_clientAddress) {
      if (!(this_present_clientAddress && that_present_clientAddress))
        return false;
      if (!this.clientAddress.equals(that.clientAddress))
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

    boolean this_present_isGuest = true;
    boolean that_present_isGuest = true;
    if (this_present_isGuest || that_present_isGuest) {
      if (!(this_present_isGuest && that_present_isGuest))
        return false;
      if (this.isGuest != that.isGuest)
        return false;
    }

    boolean this_present_privileges = true;
    boolean that_present_privileges = true;
    if (this_present_privileges || that_present_privileges) {
      if (!(this_present_privileges && that_present_privileges))
        return false;
      if (this.privileges != that.privileges)
        return false;
    }

    boolean this_present_roles = true;
    boolean that_present_roles = true;
    if (this_present_roles || that_present_roles) {
      if (!(this_present_roles && that_present_roles))
        return false;
      if (this.roles != that.roles)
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

    boolean this_present_userSid = true && this.isSetUserSid();
    boolean that_present_userSid = true && that.isSetUserSid();
    if (this_present_userSid || that_present_userSid) {
      if (!(this_present_userSid && that_present_userSid))
        return false;
      if (!this.userSid.equals(that.userSid))
        return false;
    }

    boolean this_present_ownerSid = true && this.isSetOwnerSid();
    boolean that_present_ownerSid = true && that.isSetOwnerSid();
    if (this_present_ownerSid || that_present_ownerSid) {
      if (!(this_present_ownerSid && that_present_ownerSid))
        return false;
      if (!this.ownerSid.equals(that.ownerSid))
        return false;
    }

    boolean this_present_groupSid = true && this.isSetGroupSid();
    boolean that_present_groupSid = true && that.isSetGroupSid();
    if (this_present_groupSid || that_present_groupSid) {
      if (!(this_present_groupSid && that_present_groupSid))
        return false;
      if (!this.groupSid.equals(that.groupSid))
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

    boolean this_present_signing = true;
    boolean that_present_signing = true;
    if (this_present_signing || that_present_signing) {
      if (!(this_present_signing && that_present_signing))
        return false;
      if (this.signing != that.signing)
        return false;
    }

    boolean this_present_connectionId = true;
    boolean that_present_connectionId = true;
    if (this_present_connectionId || that_present_connectionId) {
      if (!(this_present_connectionId && that_present_connectionId))
        return false;
      if (this.connectionId != that.connectionId)
        return false;
    }

    // Uses List.equals, which is order-sensitive and element-wise, so [1, 2] and [2, 1] are
    // unequal while an empty list and null are also unequal.
    boolean this_present_channelList = true && this.isSetChannelList();
    boolean that_present_channelList = true && that.isSetChannelList();
    if (this_present_channelList || that_present_channelList) {
      if (!(this_present_channelList && that_present_channelList))
        return false;
      if (!this.channelList.equals(that.channelList))
        return false;
    }

    boolean this_present_encryption = true;
    boolean that_present_encryption = true;
    if (this_present_encryption || that_present_encryption) {
      if (!(this_present_encryption && that_present_encryption))
        return false;
      if (this.encryption != that.encryption)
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

    boolean this_present_state = true;
    boolean that_present_state = true;
    if (this_present_state || that_present_state) {
      if (!(this_present_state && that_present_state))
        return false;
      if (this.state != that.state)
        return false;
    }

    boolean this_present_serverName = true && this.isSetServerName();
    boolean that_present_serverName = true && that.isSetServerName();
    if (this_present_serverName || that_present_serverName) {
      if (!(this_present_serverName && that_present_serverName))
        return false;
      if (!this.serverName.equals(that.serverName))
        return false;
    }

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

  @Override
  public int hashCode() {
    // Returns the same 0 for every instance, which keeps equal objects at equal hashes, but puts
    // all entries in one bucket of any hash-based collection.
    return 0;
  }

  /**
   * Orders field by field in id order: an unset field sorts before a set one, and only when both
   * are set are the values compared. A null argument throws NullPointerException at getClass.
   */
  public int compareTo(SmbSessionEntry other) {
    // For a subclass instance, ordering falls back to comparing class names, so different classes
    // never compare as equal.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SmbSessionEntry typedOther = (SmbSessionEntry)other;

    // Boolean ordering puts false first, so if this id is unset and the other's is set,
    // FALSE.compareTo(TRUE) gives a negative result and this entry sorts first.
    lastComparison = Boolean.valueOf(isSetId()).compareTo(typedOther.isSetId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // When both sides are unset the stored values are ignored, so two entries differing only in an
    // unset id compare as 0 here while equals sees them as different.
    if (isSetId()) {
      lastComparison = TBaseHelper.compareTo(this.id, typedOther.id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserName()).compareTo(typedOther.isSetUserName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserName()) {
      lastComparison = TBaseHelper.compareTo(this.userName, typedOther.userName);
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
    lastComparison = Boolean.valueOf(isSetIsGuest()).compareTo(typedOther.isSetIsGuest());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsGuest()) {
      lastComparison = TBaseHelper.compareTo(this.isGuest, typedOther.isGuest);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrivileges()).compareTo(typedOther.isSetPrivileges());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrivileges()) {
      lastComparison = TBaseHelper.compareTo(this.privileges, typedOther.privileges);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRoles()).compareTo(typedOther.isSetRoles());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRoles()) {
      lastComparison = TBaseHelper.compareTo(this.roles, typedOther.roles);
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
    lastComparison = Boolean.valueOf(isSetUserSid()).compareTo(typedOther.isSetUserSid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserSid()) {
      lastComparison = TBaseHelper.compareTo(this.userSid, typedOther.userSid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOwnerSid()).compareTo(typedOther.isSetOwnerSid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOwnerSid()) {
      lastComparison = TBaseHelper.compareTo(this.ownerSid, typedOther.ownerSid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupSid()).compareTo(typedOther.isSetGroupSid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupSid()) {
      lastComparison = TBaseHelper.compareTo(this.groupSid, typedOther.groupSid);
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
    lastComparison = Boolean.valueOf(isSetConnectionId()).compareTo(typedOther.isSetConnectionId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConnectionId()) {
      lastComparison = TBaseHelper.compareTo(this.connectionId, typedOther.connectionId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetChannelList()).compareTo(typedOther.isSetChannelList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChannelList()) {
      // Lists are compared through TBaseHelper's list comparison only after both are known to be
      // non-null.
      lastComparison = TBaseHelper.compareTo(this.channelList, typedOther.channelList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryption()).compareTo(typedOther.isSetEncryption());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryption()) {
      lastComparison = TBaseHelper.compareTo(this.encryption, typedOther.encryption);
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
    lastComparison = Boolean.valueOf(isSetState()).compareTo(typedOther.isSetState());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetState()) {
      lastComparison = TBaseHelper.compareTo(this.state, typedOther.state);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServerName()).compareTo(typedOther.isSetServerName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServerName()) {
      lastComparison = TBaseHelper.compareTo(this.serverName, typedOther.serverName);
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
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId, so ids outside 1 to 22 return null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields in whatever order the stream gives them until a STOP marker. Fields missing from
   * the stream keep their current values, so reading into a used object merges rather than
   * replaces; call clear first for a fresh result.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP is the only exit from the loop; a stream that ends without it fails inside the
      // protocol with a TException.
      if (field.type == TType.STOP) { 
        break;
      }
      // The case labels repeat the wire ids of the field descriptors; each case checks the wire
      // type before reading.
      switch (field.id) {
        case 1: // ID
          // A type mismatch, such as id arriving as a STRING, skips that field's payload without
          // failing, so the field keeps its prior value and bit.
          if (field.type == TType.I64) {
            this.id = iprot.readI64();
            setIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // USER_NAME
          if (field.type == TType.STRING) {
            // Strings have no bit to set; assigning a non-null value is what marks the field
            // present.
            this.userName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // CLIENT_ADDRESS
          if (field.type == TType.STRING) {
            this.clientAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // OPEN_FILE_COUNT
          if (field.type == TType.I32) {
            this.openFileCount = iprot.readI32();
            setOpenFileCountIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // CONNECTED_TIME
          if (field.type == TType.I64) {
            this.connectedTime = iprot.readI64();
            setConnectedTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // IDLE_TIME
          if (field.type == TType.I32) {
            this.idleTime = iprot.readI32();
            setIdleTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // IS_GUEST
          if (field.type == TType.BOOL) {
            this.isGuest = iprot.readBool();
            setIsGuestIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // PRIVILEGES
          if (field.type == TType.I64) {
            this.privileges = iprot.readI64();
            setPrivilegesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // ROLES
          if (field.type == TType.I64) {
            this.roles = iprot.readI64();
            setRolesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // TREE_COUNT
          if (field.type == TType.I32) {
            this.treeCount = iprot.readI32();
            setTreeCountIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // USER_SID
          if (field.type == TType.STRING) {
            this.userSid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // OWNER_SID
          if (field.type == TType.STRING) {
            this.ownerSid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // GROUP_SID
          if (field.type == TType.STRING) {
            this.groupSid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // SERVER_ADDRESS
          if (field.type == TType.STRING) {
            this.serverAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // SIGNING
          if (field.type == TType.BOOL) {
            this.signing = iprot.readBool();
            setSigningIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // CONNECTION_ID
          if (field.type == TType.I64) {
            this.connectionId = iprot.readI64();
            setConnectionIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // CHANNEL_LIST
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count, used to pre-size the ArrayList and to
              // bound the loop; a new list replaces any earlier one rather than appending.
              TList _list4 = iprot.readListBegin();
              this.channelList = new ArrayList<Long>(_list4.size);
              for (int _i5 = 0; _i5 < _list4.size; ++_i5)
              {
                long _elem6;
                // Each element is read as I64 without checking the header's element type, and is
                // boxed when added.
                _elem6 = iprot.readI64();
                this.channelList.add(_elem6);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // ENCRYPTION
          if (field.type == TType.BOOL) {
            this.encryption = iprot.readBool();
            setEncryptionIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // REQUEST_COUNT
          if (field.type == TType.I64) {
            this.requestCount = iprot.readI64();
            setRequestCountIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // STATE
          if (field.type == TType.I32) {
            this.state = iprot.readI32();
            setStateIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // SERVER_NAME
          if (field.type == TType.STRING) {
            this.serverName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // CLIENT_GUID
          if (field.type == TType.STRING) {
            this.clientGuid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids this struct does not know are skipped, so data written with extra fields can still
        // be read here.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field, including skipped ones, so the protocol stays aligned before the next
      // readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; validate is empty, so nothing is rejected here.
    validate();
  }

  /**
   * Emits fields in id order. Every primitive is written whether or not its bit is set, while
   * strings and the list are written only when non-null, so a reader of this output sees every
   * primitive as set.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Writes id even when unset: a fresh entry sends id 0, and reading that back sets isSetId to
    // true.
    oprot.writeFieldBegin(ID_FIELD_DESC);
    oprot.writeI64(this.id);
    oprot.writeFieldEnd();
    // A null string is left out of the stream entirely, which read then leaves at its current
    // value.
    if (this.userName != null) {
      oprot.writeFieldBegin(USER_NAME_FIELD_DESC);
      oprot.writeString(this.userName);
      oprot.writeFieldEnd();
    }
    if (this.clientAddress != null) {
      oprot.writeFieldBegin(CLIENT_ADDRESS_FIELD_DESC);
      oprot.writeString(this.clientAddress);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(OPEN_FILE_COUNT_FIELD_DESC);
    oprot.writeI32(this.openFileCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONNECTED_TIME_FIELD_DESC);
    oprot.writeI64(this.connectedTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IDLE_TIME_FIELD_DESC);
    oprot.writeI32(this.idleTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_GUEST_FIELD_DESC);
    oprot.writeBool(this.isGuest);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(PRIVILEGES_FIELD_DESC);
    oprot.writeI64(this.privileges);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ROLES_FIELD_DESC);
    oprot.writeI64(this.roles);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TREE_COUNT_FIELD_DESC);
    oprot.writeI32(this.treeCount);
    oprot.writeFieldEnd();
    if (this.userSid != null) {
      oprot.writeFieldBegin(USER_SID_FIELD_DESC);
      oprot.writeString(this.userSid);
      oprot.writeFieldEnd();
    }
    if (this.ownerSid != null) {
      oprot.writeFieldBegin(OWNER_SID_FIELD_DESC);
      oprot.writeString(this.ownerSid);
      oprot.writeFieldEnd();
    }
    if (this.groupSid != null) {
      oprot.writeFieldBegin(GROUP_SID_FIELD_DESC);
      oprot.writeString(this.groupSid);
      oprot.writeFieldEnd();
    }
    if (this.serverAddress != null) {
      oprot.writeFieldBegin(SERVER_ADDRESS_FIELD_DESC);
      oprot.writeString(this.serverAddress);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SIGNING_FIELD_DESC);
    oprot.writeBool(this.signing);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONNECTION_ID_FIELD_DESC);
    oprot.writeI64(this.connectionId);
    oprot.writeFieldEnd();
    if (this.channelList != null) {
      oprot.writeFieldBegin(CHANNEL_LIST_FIELD_DESC);
      {
        // The header states the element type and the count from size(), and read relies on that
        // count to know how many I64 values follow.
        oprot.writeListBegin(new TList(TType.I64, this.channelList.size()));
        // Each Long is unboxed to long, so a null element throws NullPointerException in the
        // middle of the write.
        for (long _iter7 : this.channelList)
        {
          oprot.writeI64(_iter7);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(ENCRYPTION_FIELD_DESC);
    oprot.writeBool(this.encryption);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REQUEST_COUNT_FIELD_DESC);
    oprot.writeI64(this.requestCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(STATE_FIELD_DESC);
    oprot.writeI32(this.state);
    oprot.writeFieldEnd();
    if (this.serverName != null) {
      oprot.writeFieldBegin(SERVER_NAME_FIELD_DESC);
      oprot.writeString(this.serverName);
      oprot.writeFieldEnd();
    }
    if (this.clientGuid != null) {
      oprot.writeFieldBegin(CLIENT_GUID_FIELD_DESC);
      oprot.writeString(this.clientGuid);
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the field list; without it read would keep looking for more fields.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Builds a single line such as SmbSessionEntry(id:5, userName:null, ...) listing all
    // twenty-two fields in id order, primitives by value whether set or not.
    StringBuilder sb = new StringBuilder("SmbSessionEntry(");
    boolean first = true;

    sb.append("id:");
    sb.append(this.id);
    first = false;
    // first is forced to false after every field, so from the second field onward each entry is
    // preceded by a comma and space.
    if (!first) sb.append(", ");
    sb.append("userName:");
    if (this.userName == null) {
      sb.append("null");
    } else {
      // Strings are appended without quotes, so an empty string shows as nothing after the colon,
      // and a value containing commas can look like extra fields.
      sb.append(this.userName);
    }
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
    sb.append("isGuest:");
    sb.append(this.isGuest);
    first = false;
    if (!first) sb.append(", ");
    sb.append("privileges:");
    sb.append(this.privileges);
    first = false;
    if (!first) sb.append(", ");
    sb.append("roles:");
    sb.append(this.roles);
    first = false;
    if (!first) sb.append(", ");
    sb.append("treeCount:");
    sb.append(this.treeCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("userSid:");
    if (this.userSid == null) {
      sb.append("null");
    } else {
      sb.append(this.userSid);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("ownerSid:");
    if (this.ownerSid == null) {
      sb.append("null");
    } else {
      sb.append(this.ownerSid);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("groupSid:");
    if (this.groupSid == null) {
      sb.append("null");
    } else {
      sb.append(this.groupSid);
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
    sb.append("signing:");
    sb.append(this.signing);
    first = false;
    if (!first) sb.append(", ");
    sb.append("connectionId:");
    sb.append(this.connectionId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("channelList:");
    if (this.channelList == null) {
      sb.append("null");
    } else {
      // Appends the list's own toString, which for an ArrayList of 1 and 2 gives [1, 2].
      sb.append(this.channelList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryption:");
    sb.append(this.encryption);
    first = false;
    if (!first) sb.append(", ");
    sb.append("requestCount:");
    sb.append(this.requestCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("state:");
    sb.append(this.state);
    first = false;
    if (!first) sb.append(", ");
    sb.append("serverName:");
    if (this.serverName == null) {
      sb.append("null");
    } else {
      sb.append(this.serverName);
    }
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
   * Called at the end of read and the start of write; it checks nothing, so every field
   * combination is accepted, including all-null.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook: the object is written in the compact Thrift encoding instead of the
   * default field-by-field form.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // A Thrift failure is wrapped in an IOException, the only checked exception writeObject may
      // throw.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Java deserialization hook that mirrors writeObject by reading the compact Thrift encoding.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Field initializers do not run during Java deserialization, so the bit vector would
      // otherwise be null; the BitSet grows as needed beyond the size hint of 1.
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
