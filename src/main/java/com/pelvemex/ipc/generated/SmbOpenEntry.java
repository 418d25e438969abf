/*
 * Holds one record of an open file handle as a Thrift struct with 26 numbered fields: user and
 * client details, access masks, times, identifiers and SCSI reservation details. It converts the
 * record to and from any Thrift protocol. Ten primitive fields track whether they are present in a
 * BitSet indexed by the __*_ISSET_ID constants; String fields count as present whenever they are
 * non-null. Data comes in through read(), which dispatches on wire field id and type, and goes out
 * through write(), which emits fields in id order. Java serialization is routed through the same
 * two methods over the compact protocol. Field metadata is registered with the Thrift library
 * once, when the class loads.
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

// SMB open.
public class SmbOpenEntry implements TBase<SmbOpenEntry, SmbOpenEntry._Fields>, Serializable, Cloneable {
  /**
   * Passed to oprot.writeStructBegin at the start of write(); it carries the struct name for
   * protocols that use one.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SmbOpenEntry");

  /**
   * Each descriptor pairs a wire name, a Thrift type and a field id, and write() hands it to
   * writeFieldBegin. The id and type here must match the case label and type check for the same
   * field in read(). If they differ, a value written by this class is skipped when it is read back
   * instead of being assigned.
   */
  private static final TField ID_FIELD_DESC = new TField("id", TType.I64, (short)1);
  private static final TField USER_NAME_FIELD_DESC = new TField("userName", TType.STRING, (short)2);
  private static final TField CLIENT_ADDRESS_FIELD_DESC = new TField("clientAddress", TType.STRING, (short)3);
  private static final TField MODE_FIELD_DESC = new TField("mode", TType.STRING, (short)4);
  private static final TField LOCK_COUNT_FIELD_DESC = new TField("lockCount", TType.I32, (short)5);
  private static final TField FILE_PATH_FIELD_DESC = new TField("filePath", TType.STRING, (short)6);
  private static final TField SERVER_ADDRESS_FIELD_DESC = new TField("serverAddress", TType.STRING, (short)7);
  private static final TField SESSION_ID_FIELD_DESC = new TField("sessionId", TType.I64, (short)8);
  private static final TField GRANTED_ACCESS_FIELD_DESC = new TField("grantedAccess", TType.I32, (short)9);
  private static final TField SHARE_ACCESS_FIELD_DESC = new TField("shareAccess", TType.I32, (short)10);
  private static final TField OPENED_TIME_FIELD_DESC = new TField("openedTime", TType.I64, (short)11);
  private static final TField SHARE_PATH_FIELD_DESC = new TField("sharePath", TType.STRING, (short)12);
  private static final TField OPEN_GUID_FIELD_DESC = new TField("openGuid", TType.STRING, (short)13);
  private static final TField CLIENT_GUID_FIELD_DESC = new TField("clientGuid", TType.STRING, (short)14);
  private static final TField APP_INSTANCE_ID_FIELD_DESC = new TField("appInstanceId", TType.STRING, (short)15);
  private static final TField FILE_ID_FIELD_DESC = new TField("fileId", TType.I64, (short)16);
  private static final TField IDLE_TIME_FIELD_DESC = new TField("idleTime", TType.I64, (short)17);
  /**
   * Ids 18 and 19 are the per-file reservation strings; ids 25 and 26 further down are their
   * counterparts without the File suffix. Each pair is read, written and compared independently.
   */
  private static final TField SCSI_PR_RESERVATION_TYPE_FILE_FIELD_DESC = new TField("scsiPrReservationTypeFile", TType.STRING, (short)18);
  private static final TField SCSI_PR_RESERVATION_KEY_FILE_FIELD_DESC = new TField("scsiPrReservationKeyFile", TType.STRING, (short)19);
  /**
   * Both BOOL descriptors are written unconditionally by write(), so a false value still appears
   * on the wire, just like the integer fields.
   */
  private static final TField SHARED_VHDX_FIELD_DESC = new TField("sharedVhdx", TType.BOOL, (short)20);
  private static final TField VIRTUAL_SCSI_DISK_FIELD_DESC = new TField("virtualScsiDisk", TType.BOOL, (short)21);
  private static final TField RSVD_VERSION_FIELD_DESC = new TField("rsvdVersion", TType.STRING, (short)22);
  private static final TField INITIATOR_NAME_FIELD_DESC = new TField("initiatorName", TType.STRING, (short)23);
  private static final TField INITIATOR_ID_FIELD_DESC = new TField("initiatorId", TType.STRING, (short)24);
  private static final TField SCSI_PR_RESERVATION_KEY_FIELD_DESC = new TField("scsiPrReservationKey", TType.STRING, (short)25);
  private static final TField SCSI_PR_RESERVATION_TYPE_FIELD_DESC = new TField("scsiPrReservationType", TType.STRING, (short)26);

  /**
   * Handle. Internal use.
   */
  public long id;
  /**
   * Domain\UserName, or guest.
   */
  public String userName;
  /**
   * Presence of this String is defined only by non-null, with no bit; write() omits it when null,
   * and read() leaves it untouched if the stream lacks field 3.
   */
  public String clientAddress;
  /**
   * SMB2_GENERIC_READ, etc.
   */
  public String mode;
  /**
   * Presence is tracked by bit __LOCKCOUNT_ISSET_ID, because an int cannot be null. A value of 0
   * is therefore ambiguous without isSetLockCount(): the field may have been read as 0 or never
   * set at all.
   */
  public int lockCount;
  /**
   * "\\<vm-file-path>\charmander_...."
   */
  public String filePath;
  /**
   * Field 7; like every String field here it is serialized only when non-null and compared with
   * String.equals in equals().
   */
  public String serverAddress;
  /**
   * SMB session ID.
   */
  public long sessionId;
  /**
   * This is the combination of "Desired Access" requested by the client, and the "Desired Access" granted by the server.
   * For those open requests in which the underlying open to the file system succeeded, this is the combination of the
   * requested access mask and any additional permissions granted by the file system (Open.DesiredAccess |
   * DesiredAccessGrantedByFileSystem). For those open requests in which the underlying open to the file system failed or
   * in which no requests were made to the underlying file system, it is just the requested access mask (Open.
   * DesiredAccess).
   */
  public int grantedAccess;
  /**
   * I32 field 10, presence bit 4. It is written on every call to write() whether or not the bit is
   * set.
   */
  public int shareAccess;
  /**
   * Opened time in epoch milliseconds.
   */
  public long openedTime;
  /**
   * The following four Strings, ids 12 to 15, follow the null-means-absent rule and are skipped by
   * write() when null.
   */
  public String sharePath;
  public String openGuid;
  public String clientGuid;
  public String appInstanceId;
  /**
   * I64 field 16, presence bit 6; getFileId() returns 0 both when the value is 0 and when it was
   * never set.
   */
  public long fileId;
  /**
   * Idle time in milliseconds.
   */
  public long idleTime;
  /**
   * Scsi persistent reservation release type of file opened in cluster. 'Non-Cluster', 'Write Exclusive',
   * 'Exclusive Access', 'Write Exclusive Registrants Only', 'Exclusive Access Registrants Only', 'Write Exclusive All
   * Registrants', 'Exclusive Access All Registrants'
   */
  public String scsiPrReservationTypeFile;
  /**
   * Scsi persistent reservation key of file opened in cluster. Valid range is [1, 18446744073709551615]. '-1' if
   * reservation doesn't exists.
   */
  public String scsiPrReservationKeyFile;
  /**
   * A primitive boolean defaults to false, so a set false and an unset field are told apart only
   * by bit __SHAREDVHDX_ISSET_ID (index 8).
   */
  public boolean sharedVhdx;
  /**
   * Boolean field 21, presence bit 9, the highest index in the BitSet.
   */
  public boolean virtualScsiDisk;
  /**
   * The Strings with ids 22 to 24 have no presence bit; read() assigns them only when the wire
   * type is STRING.
   */
  public String rsvdVersion;
  public String initiatorName;
  public String initiatorId;
  /**
   * Scsi persistent reservation key. Valid range is [1, 18446744073709551615]. '-1' if reservation doesn't exists.
   */
  public String scsiPrReservationKey;
  /**
   * Scsi persistent reservation release type. 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive
   * Registrants Only', 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All
   * Registrants'
   */
  public String scsiPrReservationType;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Handle. Internal use.
     */
    ID((short)1, "id"),
    /**
     * Domain\UserName, or guest.
     */
    USER_NAME((short)2, "userName"),
    /**
     * Each constant pairs the numeric Thrift id with the wire name. The id must equal the one in
     * the matching TField descriptor and the case in findByThriftId, or lookups by id and by name
     * return different constants.
     */
    CLIENT_ADDRESS((short)3, "clientAddress"),
    /**
     * SMB2_GENERIC_READ, etc.
     */
    MODE((short)4, "mode"),
    /**
     * LOCK_COUNT is one of the ten constants whose field is primitive and therefore backed by a
     * presence bit rather than a null check.
     */
    LOCK_COUNT((short)5, "lockCount"),
    /**
     * "\\<vm-file-path>\charmander_...."
     */
    FILE_PATH((short)6, "filePath"),
    /**
     * The name string given here is the key stored in byName, so findByName("serverAddress")
     * returns this constant and the lookup is case-sensitive.
     */
    SERVER_ADDRESS((short)7, "serverAddress"),
    /**
     * SMB session ID.
     */
    SESSION_ID((short)8, "sessionId"),
    /**
     * This is the combination of "Desired Access" requested by the client, and the "Desired Access" granted by the
     * server. For those open requests in which the underlying open to the file system succeeded, this is the
     * combination of the requested access mask and any additional permissions granted by the file system
     * (Open.DesiredAccess | DesiredAccessGrantedByFileSystem). For those open requests in which the underlying open to
     * the file system failed or in which no requests were made to the underlying file system, it is just the requested
     * access mask (Open.DesiredAccess).
     */
    GRANTED_ACCESS((short)9, "grantedAccess"),
    /**
     * The constant order follows the ids 1 to 26, and the EnumMap built from these constants
     * iterates in this declaration order.
     */
    SHARE_ACCESS((short)10, "shareAccess"),
    /**
     * Opened time in epoch milliseconds.
     */
    OPENED_TIME((short)11, "openedTime"),
    /**
     * Constants 12 to 15 refer to String fields; isSet() reports them present only when the field
     * is non-null.
     */
    SHARE_PATH((short)12, "sharePath"),
    OPEN_GUID((short)13, "openGuid"),
    CLIENT_GUID((short)14, "clientGuid"),
    APP_INSTANCE_ID((short)15, "appInstanceId"),
    FILE_ID((short)16, "fileId"),
    /**
     * Idle time in milliseconds.
     */
    IDLE_TIME((short)17, "idleTime"),
    /**
     * Scsi persistent reservation release type of file opened in cluster. 'Non-Cluster', 'Write Exclusive',
     * 'Exclusive Access', 'Write Exclusive Registrants Only', 'Exclusive Access Registrants Only', 'Write Exclusive
     * All Registrants', 'Exclusive Access All Registrants'
     */
    SCSI_PR_RESERVATION_TYPE_FILE((short)18, "scsiPrReservationTypeFile"),
    /**
     * Scsi persistent reservation key of file opened in cluster. Valid range is [1, 18446744073709551615]. '-1' if
     * reservation doesn't exists.
     */
    SCSI_PR_RESERVATION_KEY_FILE((short)19, "scsiPrReservationKeyFile"),
    /**
     * SHARED_VHDX and VIRTUAL_SCSI_DISK are the only BOOL fields. getFieldValue boxes them with
     * Boolean.valueOf, and setFieldValue expects a Boolean.
     */
    SHARED_VHDX((short)20, "sharedVhdx"),
    VIRTUAL_SCSI_DISK((short)21, "virtualScsiDisk"),
    /**
     * The remaining constants up to id 26 all refer to String fields.
     */
    RSVD_VERSION((short)22, "rsvdVersion"),
    INITIATOR_NAME((short)23, "initiatorName"),
    INITIATOR_ID((short)24, "initiatorId"),
    /**
     * Scsi persistent reservation key. Valid range is [1, 18446744073709551615]. '-1' if reservation doesn't exists.
     */
    SCSI_PR_RESERVATION_KEY((short)25, "scsiPrReservationKey"),
    /**
     * Scsi persistent reservation release type. 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive
     * Registrants Only', 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All
     * Registrants'
     */
    SCSI_PR_RESERVATION_TYPE((short)26, "scsiPrReservationType");

    /**
     * Name-to-constant index filled once in the static block below and never changed afterwards.
     * findByName reads it, so any renamed wire name must also change the constant's second
     * argument.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Iterates every constant, so the map ends up with 26 entries; a duplicated field name would
      // keep only the later constant.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps the numeric id to a constant by a direct switch instead of a table. Ids 1 to 26
      // resolve, and anything else, including 0, negatives or 27, yields null. fieldForId
      // delegates here; read() keeps its own switch on the raw id.
      switch(fieldId) {
        case 1: // ID
          return ID;
        case 2: // USER_NAME
          return USER_NAME;
        case 3: // CLIENT_ADDRESS
          return CLIENT_ADDRESS;
        case 4: // MODE
          return MODE;
        case 5: // LOCK_COUNT
          return LOCK_COUNT;
        case 6: // FILE_PATH
          return FILE_PATH;
        case 7: // SERVER_ADDRESS
          return SERVER_ADDRESS;
        case 8: // SESSION_ID
          return SESSION_ID;
        case 9: // GRANTED_ACCESS
          return GRANTED_ACCESS;
        case 10: // SHARE_ACCESS
          return SHARE_ACCESS;
        case 11: // OPENED_TIME
          return OPENED_TIME;
        case 12: // SHARE_PATH
          return SHARE_PATH;
        case 13: // OPEN_GUID
          return OPEN_GUID;
        case 14: // CLIENT_GUID
          return CLIENT_GUID;
        case 15: // APP_INSTANCE_ID
          return APP_INSTANCE_ID;
        case 16: // FILE_ID
          return FILE_ID;
        case 17: // IDLE_TIME
          return IDLE_TIME;
        case 18: // SCSI_PR_RESERVATION_TYPE_FILE
          return SCSI_PR_RESERVATION_TYPE_FILE;
        case 19: // SCSI_PR_RESERVATION_KEY_FILE
          return SCSI_PR_RESERVATION_KEY_FILE;
        case 20: // SHARED_VHDX
          return SHARED_VHDX;
        case 21: // VIRTUAL_SCSI_DISK
          return VIRTUAL_SCSI_DISK;
        case 22: // RSVD_VERSION
          return RSVD_VERSION;
        case 23: // INITIATOR_NAME
          return INITIATOR_NAME;
        case 24: // INITIATOR_ID
          return INITIATOR_ID;
        case 25: // SCSI_PR_RESERVATION_KEY
          return SCSI_PR_RESERVATION_KEY;
        case 26: // SCSI_PR_RESERVATION_TYPE
          return SCSI_PR_RESERVATION_TYPE;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but for callers that treat an unknown id as an error.
      _Fields fields = findByThriftId(fieldId);
      // For example, fieldId 27 produces an IllegalArgumentException with the message "Field 27
      // doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // HashMap.get returns null for an unknown name and also for a null argument, because no null
      // key is ever stored.
      return byName.get(name);
    }

    /**
     * Final per-constant data set by the enum constructor and returned by getThriftFieldId and
     * getFieldName; these are the TFieldIdEnum contract methods used by library code.
     */
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Enum constructors are implicitly private, so these 26 constants are the only instances.
     */
    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Returns the short id from the constant declaration, e.g. 20 for SHARED_VHDX.
     */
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
   * The ten primitive fields get consecutive bit indices 0 to 9, in field-id order. String fields
   * need no index because null marks their absence. A new primitive field needs the next free
   * index.
   */
  private static final int __LOCKCOUNT_ISSET_ID = 1;
  private static final int __SESSIONID_ISSET_ID = 2;
  private static final int __GRANTEDACCESS_ISSET_ID = 3;
  private static final int __SHAREACCESS_ISSET_ID = 4;
  private static final int __OPENEDTIME_ISSET_ID = 5;
  private static final int __FILEID_ISSET_ID = 6;
  private static final int __IDLETIME_ISSET_ID = 7;
  private static final int __SHAREDVHDX_ISSET_ID = 8;
  private static final int __VIRTUALSCSIDISK_ISSET_ID = 9;
  /**
   * Shared presence state for the ten primitive fields. It is read by the isSetX methods and
   * compareTo, copied wholesale by the copy constructor, and replaced in readObject. BitSet grows
   * on demand, so the initial size of 10 is only a capacity hint.
   */
  private BitSet __isset_bit_vector = new BitSet(10);

  /**
   * Public, immutable map from each field constant to its metadata, built in the static block
   * below.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields declaration order, i.e. by ascending id, regardless of
    // the order of the put calls.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every entry uses TFieldRequirementType.DEFAULT, so no field is declared required; validate()
    // correspondingly performs no checks.
    tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.USER_NAME, new FieldMetaData("userName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLIENT_ADDRESS, new FieldMetaData("clientAddress", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MODE, new FieldMetaData("mode", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.LOCK_COUNT, new FieldMetaData("lockCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FILE_PATH, new FieldMetaData("filePath", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SERVER_ADDRESS, new FieldMetaData("serverAddress", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SESSION_ID, new FieldMetaData("sessionId", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.GRANTED_ACCESS, new FieldMetaData("grantedAccess", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SHARE_ACCESS, new FieldMetaData("shareAccess", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.OPENED_TIME, new FieldMetaData("openedTime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SHARE_PATH, new FieldMetaData("sharePath", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.OPEN_GUID, new FieldMetaData("openGuid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLIENT_GUID, new FieldMetaData("clientGuid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.APP_INSTANCE_ID, new FieldMetaData("appInstanceId", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.FILE_ID, new FieldMetaData("fileId", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.IDLE_TIME, new FieldMetaData("idleTime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SCSI_PR_RESERVATION_TYPE_FILE, new FieldMetaData("scsiPrReservationTypeFile", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SCSI_PR_RESERVATION_KEY_FILE, new FieldMetaData("scsiPrReservationKeyFile", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SHARED_VHDX, new FieldMetaData("sharedVhdx", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.VIRTUAL_SCSI_DISK, new FieldMetaData("virtualScsiDisk", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.RSVD_VERSION, new FieldMetaData("rsvdVersion", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.INITIATOR_NAME, new FieldMetaData("initiatorName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.INITIATOR_ID, new FieldMetaData("initiatorId", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SCSI_PR_RESERVATION_KEY, new FieldMetaData("scsiPrReservationKey", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SCSI_PR_RESERVATION_TYPE, new FieldMetaData("scsiPrReservationType", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    // The map is wrapped as unmodifiable before it is published, so callers of metaDataMap cannot
    // add or remove entries.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with the Thrift metadata registry under this class, so library code can
    // look up field metadata by class.
    FieldMetaData.addStructMetaDataMap(SmbOpenEntry.class, metaDataMap);
  }

  /**
   * Leaves every String null, every number 0 and both booleans false, with all ten presence bits
   * clear, so every isSetX returns false.
   */
  public SmbOpenEntry() {
  }

  /**
   * Full-value constructor. Every primitive argument is marked present even when it is 0 or false,
   * while each String is present only when the argument is non-null. For example, passing
   * lockCount 0 and userName null gives isSetLockCount() true and isSetUserName() false.
   */
  public SmbOpenEntry(
      long id,
      String userName,
      String clientAddress,
      String mode,
      int lockCount,
      String filePath,
      String serverAddress,
      long sessionId,
      int grantedAccess,
      int shareAccess,
      long openedTime,
      String sharePath,
      String openGuid,
      String clientGuid,
      String appInstanceId,
      long fileId,
      long idleTime,
      String scsiPrReservationTypeFile,
      String scsiPrReservationKeyFile,
      boolean sharedVhdx,
      boolean virtualScsiDisk,
      String rsvdVersion,
      String initiatorName,
      String initiatorId,
      String scsiPrReservationKey,
      String scsiPrReservationType)
  {
    // The explicit this() call only runs the empty constructor; the BitSet field initializer has
    // already run as part of construction.
    this();
    this.id = id;
    setIdIsSet(true);
    this.userName = userName;
    this.clientAddress = clientAddress;
    this.mode = mode;
    this.lockCount = lockCount;
    setLockCountIsSet(true);
    this.filePath = filePath;
    this.serverAddress = serverAddress;
    this.sessionId = sessionId;
    setSessionIdIsSet(true);
    this.grantedAccess = grantedAccess;
    setGrantedAccessIsSet(true);
    this.shareAccess = shareAccess;
    setShareAccessIsSet(true);
    this.openedTime = openedTime;
    setOpenedTimeIsSet(true);
    this.sharePath = sharePath;
    this.openGuid = openGuid;
    this.clientGuid = clientGuid;
    this.appInstanceId = appInstanceId;
    this.fileId = fileId;
    setFileIdIsSet(true);
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    this.scsiPrReservationTypeFile = scsiPrReservationTypeFile;
    this.scsiPrReservationKeyFile = scsiPrReservationKeyFile;
    this.sharedVhdx = sharedVhdx;
    setSharedVhdxIsSet(true);
    this.virtualScsiDisk = virtualScsiDisk;
    setVirtualScsiDiskIsSet(true);
    this.rsvdVersion = rsvdVersion;
    this.initiatorName = initiatorName;
    this.initiatorId = initiatorId;
    this.scsiPrReservationKey = scsiPrReservationKey;
    this.scsiPrReservationType = scsiPrReservationType;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SmbOpenEntry(SmbOpenEntry other) {
    // Clearing first and then OR-ing in the other vector makes this object's bits an exact copy of
    // other's, instead of sharing the same BitSet instance.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Primitive values are copied regardless of their presence bits, so an unset field with a
    // leftover value carries that value into the copy.
    this.id = other.id;
    // The String reference is copied as is. Strings are immutable, so sharing the reference is
    // equivalent to a deep copy; the null check only skips assigning a null that is already there.
    if (other.isSetUserName()) {
      this.userName = other.userName;
    }
    if (other.isSetClientAddress()) {
      this.clientAddress = other.clientAddress;
    }
    if (other.isSetMode()) {
      this.mode = other.mode;
    }
    // Like id, lockCount is copied unconditionally; its presence was already taken over with the
    // bit vector above.
    this.lockCount = other.lockCount;
    if (other.isSetFilePath()) {
      this.filePath = other.filePath;
    }
    if (other.isSetServerAddress()) {
      this.serverAddress = other.serverAddress;
    }
    this.sessionId = other.sessionId;
    this.grantedAccess = other.grantedAccess;
    this.shareAccess = other.shareAccess;
    this.openedTime = other.openedTime;
    if (other.isSetSharePath()) {
      this.sharePath = other.sharePath;
    }
    if (other.isSetOpenGuid()) {
      this.openGuid = other.openGuid;
    }
    if (other.isSetClientGuid()) {
      this.clientGuid = other.clientGuid;
    }
    if (other.isSetAppInstanceId()) {
      this.appInstanceId = other.appInstanceId;
    }
    this.fileId = other.fileId;
    this.idleTime = other.idleTime;
    if (other.isSetScsiPrReservationTypeFile()) {
      this.scsiPrReservationTypeFile = other.scsiPrReservationTypeFile;
    }
    if (other.isSetScsiPrReservationKeyFile()) {
      this.scsiPrReservationKeyFile = other.scsiPrReservationKeyFile;
    }
    // The booleans are copied by value; their presence bits 8 and 9 came over with the vector at
    // the top.
    this.sharedVhdx = other.sharedVhdx;
    this.virtualScsiDisk = other.virtualScsiDisk;
    if (other.isSetRsvdVersion()) {
      this.rsvdVersion = other.rsvdVersion;
    }
    if (other.isSetInitiatorName()) {
      this.initiatorName = other.initiatorName;
    }
    if (other.isSetInitiatorId()) {
      this.initiatorId = other.initiatorId;
    }
    if (other.isSetScsiPrReservationKey()) {
      this.scsiPrReservationKey = other.scsiPrReservationKey;
    }
    if (other.isSetScsiPrReservationType()) {
      this.scsiPrReservationType = other.scsiPrReservationType;
    }
  }

  /**
   * Delegates to the copy constructor, so its rules apply: the bits are copied wholesale and
   * Strings are copied by reference.
   */
  public SmbOpenEntry deepCopy() {
    return new SmbOpenEntry(this);
  }

  /**
   * Returns the object to the state produced by the default constructor: every presence bit clear,
   * numbers 0, booleans false and Strings null. Each primitive's bit and value are reset as a
   * pair, in either order.
   */
  public void clear() {
    setIdIsSet(false);
    this.id = 0;
    this.userName = null;
    this.clientAddress = null;
    this.mode = null;
    setLockCountIsSet(false);
    this.lockCount = 0;
    this.filePath = null;
    this.serverAddress = null;
    setSessionIdIsSet(false);
    this.sessionId = 0;
    setGrantedAccessIsSet(false);
    this.grantedAccess = 0;
    setShareAccessIsSet(false);
    this.shareAccess = 0;
    setOpenedTimeIsSet(false);
    this.openedTime = 0;
    this.sharePath = null;
    this.openGuid = null;
    this.clientGuid = null;
    this.appInstanceId = null;
    setFileIdIsSet(false);
    this.fileId = 0;
    setIdleTimeIsSet(false);
    this.idleTime = 0;
    this.scsiPrReservationTypeFile = null;
    this.scsiPrReservationKeyFile = null;
    setSharedVhdxIsSet(false);
    this.sharedVhdx = false;
    setVirtualScsiDiskIsSet(false);
    this.virtualScsiDisk = false;
    this.rsvdVersion = null;
    this.initiatorName = null;
    this.initiatorId = null;
    this.scsiPrReservationKey = null;
    this.scsiPrReservationType = null;
  }

  /**
   * Handle. Internal use.
   */
  public long getId() {
    // Returns the stored value whether or not the presence bit is set; check isSetId() to tell a
    // real 0 from an unset field.
    return this.id;
  }

  /**
   * Handle. Internal use.
   */
  public SmbOpenEntry setId(long id) {
    // Setting the value and raising bit __ID_ISSET_ID together keeps isSetId() consistent with
    // what was assigned. It returns this so calls can be chained, e.g. new
    // SmbOpenEntry().setId(7).setLockCount(2).
    this.id = id;
    setIdIsSet(true);
    return this;
  }

  public void unsetId() {
    // Clears only the presence bit. The numeric value is kept, so getId() still returns it and
    // write(), which emits id unconditionally, still sends it.
    __isset_bit_vector.clear(__ID_ISSET_ID);
  }

  // Returns true if field id is set (has been assigned a value) and false otherwise
  public boolean isSetId() {
    return __isset_bit_vector.get(__ID_ISSET_ID);
  }

  /**
   * This helper is what setId, clear and read use to flip bit 0; passing false is equivalent to
   * unsetId().
   */
  public void setIdIsSet(boolean value) {
    __isset_bit_vector.set(__ID_ISSET_ID, value);
  }

  /**
   * Domain\UserName, or guest.
   */
  public String getUserName() {
    return this.userName;
  }

  /**
   * Domain\UserName, or guest.
   */
  public SmbOpenEntry setUserName(String userName) {
    // Because presence is defined as non-null, passing null here is the same as calling
    // unsetUserName().
    this.userName = userName;
    return this;
  }

  public void unsetUserName() {
    this.userName = null;
  }

  // Returns true if field userName is set (has been assigned a value) and false otherwise
  public boolean isSetUserName() {
    return this.userName != null;
  }

  /**
   * Only false has an effect, because it nulls the field. Passing true cannot make a null String
   * present, so setUserNameIsSet(true) on a null field leaves isSetUserName() false.
   */
  public void setUserNameIsSet(boolean value) {
    if (!value) {
      this.userName = null;
    }
  }

  public String getClientAddress() {
    return this.clientAddress;
  }

  /**
   * Stores the reference as given and returns this for chaining; a null argument makes the field
   * absent for write() and equals().
   */
  public SmbOpenEntry setClientAddress(String clientAddress) {
    this.clientAddress = clientAddress;
    return this;
  }

  public void unsetClientAddress() {
    this.clientAddress = null;
  }

  // Returns true if field clientAddress is set (has been assigned a value) and false otherwise
  public boolean isSetClientAddress() {
    return this.clientAddress != null;
  }

  /**
   * Same rule as the other String IsSet helpers: true is ignored and false nulls the field.
   */
  public void setClientAddressIsSet(boolean value) {
    if (!value) {
      this.clientAddress = null;
    }
  }

  /**
   * SMB2_GENERIC_READ, etc.
   */
  public String getMode() {
    return this.mode;
  }

  /**
   * SMB2_GENERIC_READ, etc.
   */
  public SmbOpenEntry setMode(String mode) {
    this.mode = mode;
    return this;
  }

  public void unsetMode() {
    this.mode = null;
  }

  // Returns true if field mode is set (has been assigned a value) and false otherwise
  public boolean isSetMode() {
    return this.mode != null;
  }

  public void setModeIsSet(boolean value) {
    if (!value) {
      this.mode = null;
    }
  }

  public int getLockCount() {
    return this.lockCount;
  }

  /**
   * Assigns the int and raises bit 1, so a deliberate 0 is reported as present by isSetLockCount()
   * and compareTo.
   */
  public SmbOpenEntry setLockCount(int lockCount) {
    this.lockCount = lockCount;
    setLockCountIsSet(true);
    return this;
  }

  /**
   * Leaves lockCount's value untouched. equals() still compares it, because equals ignores the
   * presence bits of primitive fields.
   */
  public void unsetLockCount() {
    __isset_bit_vector.clear(__LOCKCOUNT_ISSET_ID);
  }

  // Returns true if field lockCount is set (has been assigned a value) and false otherwise
  public boolean isSetLockCount() {
    return __isset_bit_vector.get(__LOCKCOUNT_ISSET_ID);
  }

  public void setLockCountIsSet(boolean value) {
    __isset_bit_vector.set(__LOCKCOUNT_ISSET_ID, value);
  }

  /**
   * "\\<vm-file-path>\charmander_...."
   */
  public String getFilePath() {
    return this.filePath;
  }

  /**
   * "\\<vm-file-path>\charmander_...."
   */
  public SmbOpenEntry setFilePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  public void unsetFilePath() {
    this.filePath = null;
  }

  // Returns true if field filePath is set (has been assigned a value) and false otherwise
  public boolean isSetFilePath() {
    return this.filePath != null;
  }

  public void setFilePathIsSet(boolean value) {
    if (!value) {
      this.filePath = null;
    }
  }

  public String getServerAddress() {
    return this.serverAddress;
  }

  public SmbOpenEntry setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
    return this;
  }

  public void unsetServerAddress() {
    this.serverAddress = null;
  }

  // Returns true if field serverAddress is set (has been assigned a value) and false otherwise
  public boolean isSetServerAddress() {
    return this.serverAddress != null;
  }

  public void setServerAddressIsSet(boolean value) {
    if (!value) {
      this.serverAddress = null;
    }
  }

  /**
   * SMB session ID.
   */
  public long getSessionId() {
    // Returns the raw long even when bit 2 is clear; read() sets that bit only when field 8
    // arrives with type I64.
    return this.sessionId;
  }

  /**
   * SMB session ID.
   */
  public SmbOpenEntry setSessionId(long sessionId) {
    this.sessionId = sessionId;
    setSessionIdIsSet(true);
    return this;
  }

  /**
   * Clears bit __SESSIONID_ISSET_ID only; the previous long stays in place and is still written by
   * write().
   */
  public void unsetSessionId() {
    __isset_bit_vector.clear(__SESSIONID_ISSET_ID);
  }

  // Returns true if field sessionId is set (has been assigned a value) and false otherwise
  public boolean isSetSessionId() {
    return __isset_bit_vector.get(__SESSIONID_ISSET_ID);
  }

  public void setSessionIdIsSet(boolean value) {
    __isset_bit_vector.set(__SESSIONID_ISSET_ID, value);
  }

  /**
   * This is the combination of "Desired Access" requested by the client, and the "Desired Access" granted by the server. For those open requests in which the underlying open to the file system succeeded, this is the combination of the requested access mask and any additional permissions granted by the file system (Open.DesiredAccess | DesiredAccessGrantedByFileSystem). For those open requests in which the underlying open to the file system failed or in which no requests were made to the underlying file system, it is just the requested access mask (Open.DesiredAccess).
   */
  public int getGrantedAccess() {
    return this.grantedAccess;
  }

  /**
   * This is the combination of "Desired Access" requested by the client, and the "Desired Access" granted by the server. For those open requests in which the underlying open to the file system succeeded, this is the combination of the requested access mask and any additional permissions granted by the file system (Open.DesiredAccess | DesiredAccessGrantedByFileSystem). For those open requests in which the underlying open to the file system failed or in which no requests were made to the underlying file system, it is just the requested access mask (Open.DesiredAccess).
   */
  public SmbOpenEntry setGrantedAccess(int grantedAccess) {
    // The access mask is stored exactly as the caller passes it; no bits are combined or masked
    // here.
    this.grantedAccess = grantedAccess;
    setGrantedAccessIsSet(true);
    return this;
  }

  public void unsetGrantedAccess() {
    __isset_bit_vector.clear(__GRANTEDACCESS_ISSET_ID);
  }

  // Returns true if field grantedAccess is set (has been assigned a value) and false otherwise
  public boolean isSetGrantedAccess() {
    return __isset_bit_vector.get(__GRANTEDACCESS_ISSET_ID);
  }

  public void setGrantedAccessIsSet(boolean value) {
    __isset_bit_vector.set(__GRANTEDACCESS_ISSET_ID, value);
  }

  public int getShareAccess() {
    return this.shareAccess;
  }

  /**
   * Stores the int and raises bit 4; like the other primitive setters it returns this for
   * chaining.
   */
  public SmbOpenEntry setShareAccess(int shareAccess) {
    this.shareAccess = shareAccess;
    setShareAccessIsSet(true);
    return this;
  }

  public void unsetShareAccess() {
    __isset_bit_vector.clear(__SHAREACCESS_ISSET_ID);
  }

  // Returns true if field shareAccess is set (has been assigned a value) and false otherwise
  public boolean isSetShareAccess() {
    return __isset_bit_vector.get(__SHAREACCESS_ISSET_ID);
  }

  public void setShareAccessIsSet(boolean value) {
    __isset_bit_vector.set(__SHAREACCESS_ISSET_ID, value);
  }

  /**
   * Opened time in epoch milliseconds.
   */
  public long getOpenedTime() {
    return this.openedTime;
  }

  /**
   * Opened time in epoch milliseconds.
   */
  public SmbOpenEntry setOpenedTime(long openedTime) {
    // Stores the long and raises bit 5; no unit conversion is done here.
    this.openedTime = openedTime;
    setOpenedTimeIsSet(true);
    return this;
  }

  public void unsetOpenedTime() {
    __isset_bit_vector.clear(__OPENEDTIME_ISSET_ID);
  }

  // Returns true if field openedTime is set (has been assigned a value) and false otherwise
  public boolean isSetOpenedTime() {
    return __isset_bit_vector.get(__OPENEDTIME_ISSET_ID);
  }

  public void setOpenedTimeIsSet(boolean value) {
    __isset_bit_vector.set(__OPENEDTIME_ISSET_ID, value);
  }

  public String getSharePath() {
    return this.sharePath;
  }

  /**
   * Null is allowed and makes the field absent, matching the null check in write().
   */
  public SmbOpenEntry setSharePath(String sharePath) {
    this.sharePath = sharePath;
    return this;
  }

  public void unsetSharePath() {
    this.sharePath = null;
  }

  // Returns true if field sharePath is set (has been assigned a value) and false otherwise
  public boolean isSetSharePath() {
    return this.sharePath != null;
  }

  public void setSharePathIsSet(boolean value) {
    if (!value) {
      this.sharePath = null;
    }
  }

  public String getOpenGuid() {
    return this.openGuid;
  }

  public SmbOpenEntry setOpenGuid(String openGuid) {
    this.openGuid = openGuid;
    return this;
  }

  public void unsetOpenGuid() {
    this.openGuid = null;
  }

  // Returns true if field openGuid is set (has been assigned a value) and false otherwise
  public boolean isSetOpenGuid() {
    return this.openGuid != null;
  }

  public void setOpenGuidIsSet(boolean value) {
    if (!value) {
      this.openGuid = null;
    }
  }

  public String getClientGuid() {
    return this.clientGuid;
  }

  public SmbOpenEntry setClientGuid(String clientGuid) {
    this.clientGuid = clientGuid;
    return this;
  }

  public void unsetClientGuid() {
    this.clientGuid = null;
  }

  // Returns true if field clientGuid is set (has been assigned a value) and false otherwise
  public boolean isSetClientGuid() {
    return this.clientGuid != null;
  }

  public void setClientGuidIsSet(boolean value) {
    if (!value) {
      this.clientGuid = null;
    }
  }

  public String getAppInstanceId() {
    return this.appInstanceId;
  }

  public SmbOpenEntry setAppInstanceId(String appInstanceId) {
    this.appInstanceId = appInstanceId;
    return this;
  }

  public void unsetAppInstanceId() {
    this.appInstanceId = null;
  }

  // Returns true if field appInstanceId is set (has been assigned a value) and false otherwise
  public boolean isSetAppInstanceId() {
    return this.appInstanceId != null;
  }

  public void setAppInstanceIdIsSet(boolean value) {
    if (!value) {
      this.appInstanceId = null;
    }
  }

  public long getFileId() {
    return this.fileId;
  }

  /**
   * Assigns fileId and raises bit 6; read() does the same when field 16 arrives as I64.
   */
  public SmbOpenEntry setFileId(long fileId) {
    this.fileId = fileId;
    setFileIdIsSet(true);
    return this;
  }

  public void unsetFileId() {
    __isset_bit_vector.clear(__FILEID_ISSET_ID);
  }

  // Returns true if field fileId is set (has been assigned a value) and false otherwise
  public boolean isSetFileId() {
    return __isset_bit_vector.get(__FILEID_ISSET_ID);
  }

  public void setFileIdIsSet(boolean value) {
    __isset_bit_vector.set(__FILEID_ISSET_ID, value);
  }

  /**
   * Idle time in milliseconds.
   */
  public long getIdleTime() {
    return this.idleTime;
  }

  /**
   * Idle time in milliseconds.
   */
  public SmbOpenEntry setIdleTime(long idleTime) {
    // Stores the long and raises bit 7, the last of the numeric presence bits before the two
    // booleans.
    this.idleTime = idleTime;
    setIdleTimeIsSet(true);
    return this;
  }

  public void unsetIdleTime() {
    __isset_bit_vector.clear(__IDLETIME_ISSET_ID);
  }

  // Returns true if field idleTime is set (has been assigned a value) and false otherwise
  public boolean isSetIdleTime() {
    return __isset_bit_vector.get(__IDLETIME_ISSET_ID);
  }

  public void setIdleTimeIsSet(boolean value) {
    __isset_bit_vector.set(__IDLETIME_ISSET_ID, value);
  }

  /**
   * Scsi persistent reservation release type of file opened in cluster.
   * 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive Registrants Only',
   * 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All Registrants'
   */
  public String getScsiPrReservationTypeFile() {
    return this.scsiPrReservationTypeFile;
  }

  /**
   * Scsi persistent reservation release type of file opened in cluster.
   * 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive Registrants Only',
   * 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All Registrants'
   */
  public SmbOpenEntry setScsiPrReservationTypeFile(String scsiPrReservationTypeFile) {
    // The value is kept as a free-form String; nothing here checks it against the listed
    // reservation types.
    this.scsiPrReservationTypeFile = scsiPrReservationTypeFile;
    return this;
  }

  public void unsetScsiPrReservationTypeFile() {
    this.scsiPrReservationTypeFile = null;
  }

  // Returns true if field scsiPrReservationTypeFile is set (has been assigned a value) and false otherwise
  public boolean isSetScsiPrReservationTypeFile() {
    return this.scsiPrReservationTypeFile != null;
  }

  public void setScsiPrReservationTypeFileIsSet(boolean value) {
    if (!value) {
      this.scsiPrReservationTypeFile = null;
    }
  }

  /**
   * Scsi persistent reservation key of file opened in cluster.
   * Valid range is [1, 18446744073709551615].
   * '-1' if reservation doesn't exists.
   */
  public String getScsiPrReservationKeyFile() {
    return this.scsiPrReservationKeyFile;
  }

  /**
   * Scsi persistent reservation key of file opened in cluster.
   * Valid range is [1, 18446744073709551615].
   * '-1' if reservation doesn't exists.
   */
  public SmbOpenEntry setScsiPrReservationKeyFile(String scsiPrReservationKeyFile) {
    // The key is held as a String, and no range or format check is made on assignment.
    this.scsiPrReservationKeyFile = scsiPrReservationKeyFile;
    return this;
  }

  public void unsetScsiPrReservationKeyFile() {
    this.scsiPrReservationKeyFile = null;
  }

  // Returns true if field scsiPrReservationKeyFile is set (has been assigned a value) and false otherwise
  public boolean isSetScsiPrReservationKeyFile() {
    return this.scsiPrReservationKeyFile != null;
  }

  public void setScsiPrReservationKeyFileIsSet(boolean value) {
    if (!value) {
      this.scsiPrReservationKeyFile = null;
    }
  }

  /**
   * Boolean getter named with "is"; getFieldValue calls it for SHARED_VHDX and boxes the result.
   */
  public boolean isSharedVhdx() {
    return this.sharedVhdx;
  }

  /**
   * Raising bit 8 here is the only way, besides the full constructor and read(), to mark a false
   * value as present.
   */
  public SmbOpenEntry setSharedVhdx(boolean sharedVhdx) {
    this.sharedVhdx = sharedVhdx;
    setSharedVhdxIsSet(true);
    return this;
  }

  public void unsetSharedVhdx() {
    __isset_bit_vector.clear(__SHAREDVHDX_ISSET_ID);
  }

  // Returns true if field sharedVhdx is set (has been assigned a value) and false otherwise
  public boolean isSetSharedVhdx() {
    return __isset_bit_vector.get(__SHAREDVHDX_ISSET_ID);
  }

  /**
   * Sets or clears bit 8 directly, without touching the stored boolean.
   */
  public void setSharedVhdxIsSet(boolean value) {
    __isset_bit_vector.set(__SHAREDVHDX_ISSET_ID, value);
  }

  public boolean isVirtualScsiDisk() {
    return this.virtualScsiDisk;
  }

  /**
   * Stores the flag and raises bit 9, the last index allocated in the presence vector.
   */
  public SmbOpenEntry setVirtualScsiDisk(boolean virtualScsiDisk) {
    this.virtualScsiDisk = virtualScsiDisk;
    setVirtualScsiDiskIsSet(true);
    return this;
  }

  public void unsetVirtualScsiDisk() {
    __isset_bit_vector.clear(__VIRTUALSCSIDISK_ISSET_ID);
  }

  // Returns true if field virtualScsiDisk is set (has been assigned a value) and false otherwise
  public boolean isSetVirtualScsiDisk() {
    return __isset_bit_vector.get(__VIRTUALSCSIDISK_ISSET_ID);
  }

  public void setVirtualScsiDiskIsSet(boolean value) {
    __isset_bit_vector.set(__VIRTUALSCSIDISK_ISSET_ID, value);
  }

  public String getRsvdVersion() {
    return this.rsvdVersion;
  }

  /**
   * Like every String setter, this stores the reference unchanged; an empty string still counts as
   * present because it is non-null.
   */
  public SmbOpenEntry setRsvdVersion(String rsvdVersion) {
    this.rsvdVersion = rsvdVersion;
    return this;
  }

  public void unsetRsvdVersion() {
    this.rsvdVersion = null;
  }

  // Returns true if field rsvdVersion is set (has been assigned a value) and false otherwise
  public boolean isSetRsvdVersion() {
    return this.rsvdVersion != null;
  }

  public void setRsvdVersionIsSet(boolean value) {
    if (!value) {
      this.rsvdVersion = null;
    }
  }

  public String getInitiatorName() {
    return this.initiatorName;
  }

  public SmbOpenEntry setInitiatorName(String initiatorName) {
    this.initiatorName = initiatorName;
    return this;
  }

  public void unsetInitiatorName() {
    this.initiatorName = null;
  }

  // Returns true if field initiatorName is set (has been assigned a value) and false otherwise
  public boolean isSetInitiatorName() {
    return this.initiatorName != null;
  }

  public void setInitiatorNameIsSet(boolean value) {
    if (!value) {
      this.initiatorName = null;
    }
  }

  public String getInitiatorId() {
    return this.initiatorId;
  }

  public SmbOpenEntry setInitiatorId(String initiatorId) {
    this.initiatorId = initiatorId;
    return this;
  }

  public void unsetInitiatorId() {
    this.initiatorId = null;
  }

  // Returns true if field initiatorId is set (has been assigned a value) and false otherwise
  public boolean isSetInitiatorId() {
    return this.initiatorId != null;
  }

  public void setInitiatorIdIsSet(boolean value) {
    if (!value) {
      this.initiatorId = null;
    }
  }

  /**
   * Scsi persistent reservation key.
   * Valid range is [1, 18446744073709551615].
   * '-1' if reservation doesn't exists.
   */
  public String getScsiPrReservationKey() {
    return this.scsiPrReservationKey;
  }

  /**
   * Scsi persistent reservation key.
   * Valid range is [1, 18446744073709551615].
   * '-1' if reservation doesn't exists.
   */
  public SmbOpenEntry setScsiPrReservationKey(String scsiPrReservationKey) {
    // The String is stored without parsing, so a "-1" value or a numeric string outside any range
    // is kept as is.
    this.scsiPrReservationKey = scsiPrReservationKey;
    return this;
  }

  public void unsetScsiPrReservationKey() {
    this.scsiPrReservationKey = null;
  }

  // Returns true if field scsiPrReservationKey is set (has been assigned a value) and false otherwise
  public boolean isSetScsiPrReservationKey() {
    return this.scsiPrReservationKey != null;
  }

  public void setScsiPrReservationKeyIsSet(boolean value) {
    if (!value) {
      this.scsiPrReservationKey = null;
    }
  }

  /**
   * Scsi persistent reservation release type.
   * 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive Registrants Only',
   * 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All Registrants'
   */
  public String getScsiPrReservationType() {
    return this.scsiPrReservationType;
  }

  /**
   * Scsi persistent reservation release type.
   * 'Non-Cluster', 'Write Exclusive', 'Exclusive Access', 'Write Exclusive Registrants Only',
   * 'Exclusive Access Registrants Only', 'Write Exclusive All Registrants', 'Exclusive Access All Registrants'
   */
  public SmbOpenEntry setScsiPrReservationType(String scsiPrReservationType) {
    // Stores the reservation type verbatim; equals and compareTo treat it as an ordinary String.
    this.scsiPrReservationType = scsiPrReservationType;
    return this;
  }

  public void unsetScsiPrReservationType() {
    this.scsiPrReservationType = null;
  }

  // Returns true if field scsiPrReservationType is set (has been assigned a value) and false otherwise
  public boolean isSetScsiPrReservationType() {
    return this.scsiPrReservationType != null;
  }

  /**
   * The last of the String IsSet helpers; false nulls the field and true is ignored.
   */
  public void setScsiPrReservationTypeIsSet(boolean value) {
    if (!value) {
      this.scsiPrReservationType = null;
    }
  }

  /**
   * Generic setter used by reflection-style callers. A null value unsets the field; anything else
   * is cast to the field's boxed type. A mismatched type throws ClassCastException, e.g. an
   * Integer given for ID fails the (Long) cast. A null field argument throws NullPointerException
   * from the enum switch.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ID:
      if (value == null) {
        unsetId();
      } else {
        // The cast result is auto-unboxed to long before setId is called, so setId also raises the
        // presence bit.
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

    case MODE:
      if (value == null) {
        unsetMode();
      } else {
        setMode((String)value);
      }
      break;

    case LOCK_COUNT:
      if (value == null) {
        unsetLockCount();
      } else {
        // LOCK_COUNT and the other i32 fields require an Integer; a Long or Short value is not
        // converted and throws ClassCastException.
        setLockCount((Integer)value);
      }
      break;

    case FILE_PATH:
      if (value == null) {
        unsetFilePath();
      } else {
        setFilePath((String)value);
      }
      break;

    case SERVER_ADDRESS:
      if (value == null) {
        unsetServerAddress();
      } else {
        setServerAddress((String)value);
      }
      break;

    case SESSION_ID:
      if (value == null) {
        unsetSessionId();
      } else {
        setSessionId((Long)value);
      }
      break;

    case GRANTED_ACCESS:
      if (value == null) {
        unsetGrantedAccess();
      } else {
        setGrantedAccess((Integer)value);
      }
      break;

    case SHARE_ACCESS:
      if (value == null) {
        unsetShareAccess();
      } else {
        setShareAccess((Integer)value);
      }
      break;

    case OPENED_TIME:
      if (value == null) {
        unsetOpenedTime();
      } else {
        setOpenedTime((Long)value);
      }
      break;

    case SHARE_PATH:
      if (value == null) {
        unsetSharePath();
      } else {
        setSharePath((String)value);
      }
      break;

    case OPEN_GUID:
      if (value == null) {
        unsetOpenGuid();
      } else {
        setOpenGuid((String)value);
      }
      break;

    case CLIENT_GUID:
      if (value == null) {
        unsetClientGuid();
      } else {
        setClientGuid((String)value);
      }
      break;

    case APP_INSTANCE_ID:
      if (value == null) {
        unsetAppInstanceId();
      } else {
        setAppInstanceId((String)value);
      }
      break;

    case FILE_ID:
      if (value == null) {
        unsetFileId();
      } else {
        setFileId((Long)value);
      }
      break;

    case IDLE_TIME:
      if (value == null) {
        unsetIdleTime();
      } else {
        setIdleTime((Long)value);
      }
      break;

    case SCSI_PR_RESERVATION_TYPE_FILE:
      if (value == null) {
        unsetScsiPrReservationTypeFile();
      } else {
        setScsiPrReservationTypeFile((String)value);
      }
      break;

    case SCSI_PR_RESERVATION_KEY_FILE:
      if (value == null) {
        unsetScsiPrReservationKeyFile();
      } else {
        setScsiPrReservationKeyFile((String)value);
      }
      break;

    case SHARED_VHDX:
      if (value == null) {
        unsetSharedVhdx();
      } else {
        // A Boolean unboxes into setSharedVhdx, which marks the flag present even when the value
        // is false.
        setSharedVhdx((Boolean)value);
      }
      break;

    case VIRTUAL_SCSI_DISK:
      if (value == null) {
        unsetVirtualScsiDisk();
      } else {
        setVirtualScsiDisk((Boolean)value);
      }
      break;

    case RSVD_VERSION:
      if (value == null) {
        unsetRsvdVersion();
      } else {
        setRsvdVersion((String)value);
      }
      break;

    case INITIATOR_NAME:
      if (value == null) {
        unsetInitiatorName();
      } else {
        setInitiatorName((String)value);
      }
      break;

    case INITIATOR_ID:
      if (value == null) {
        unsetInitiatorId();
      } else {
        setInitiatorId((String)value);
      }
      break;

    case SCSI_PR_RESERVATION_KEY:
      if (value == null) {
        unsetScsiPrReservationKey();
      } else {
        setScsiPrReservationKey((String)value);
      }
      break;

    case SCSI_PR_RESERVATION_TYPE:
      if (value == null) {
        unsetScsiPrReservationType();
      } else {
        setScsiPrReservationType((String)value);
      }
      break;

    }
  }

  /**
   * Returns the field through its getter, auto-boxing primitives, e.g. Long for ID and Integer for
   * LOCK_COUNT. Primitive fields yield their value even when unset, so an unset lockCount comes
   * back as 0 rather than null. A null field throws NullPointerException from the switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ID:
      return getId();

    case USER_NAME:
      return getUserName();

    case CLIENT_ADDRESS:
      return getClientAddress();

    case MODE:
      return getMode();

    case LOCK_COUNT:
      return getLockCount();

    case FILE_PATH:
      return getFilePath();

    case SERVER_ADDRESS:
      return getServerAddress();

    case SESSION_ID:
      return getSessionId();

    case GRANTED_ACCESS:
      return getGrantedAccess();

    case SHARE_ACCESS:
      return getShareAccess();

    case OPENED_TIME:
      return getOpenedTime();

    case SHARE_PATH:
      return getSharePath();

    case OPEN_GUID:
      return getOpenGuid();

    case CLIENT_GUID:
      return getClientGuid();

    case APP_INSTANCE_ID:
      return getAppInstanceId();

    case FILE_ID:
      return getFileId();

    case IDLE_TIME:
      return getIdleTime();

    case SCSI_PR_RESERVATION_TYPE_FILE:
      return getScsiPrReservationTypeFile();

    case SCSI_PR_RESERVATION_KEY_FILE:
      return getScsiPrReservationKeyFile();

    case SHARED_VHDX:
      // Boolean.valueOf returns the shared TRUE or FALSE instance instead of allocating a new
      // Boolean.
      return Boolean.valueOf(isSharedVhdx());

    case VIRTUAL_SCSI_DISK:
      return Boolean.valueOf(isVirtualScsiDisk());

    case RSVD_VERSION:
      return getRsvdVersion();

    case INITIATOR_NAME:
      return getInitiatorName();

    case INITIATOR_ID:
      return getInitiatorId();

    case SCSI_PR_RESERVATION_KEY:
      return getScsiPrReservationKey();

    case SCSI_PR_RESERVATION_TYPE:
      return getScsiPrReservationType();

    }
    // Reached only if a _Fields constant has no case above; all 26 constants currently have one.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // The explicit null check turns a null argument into IllegalArgumentException before the
    // switch is reached.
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
    case MODE:
      return isSetMode();
    case LOCK_COUNT:
      return isSetLockCount();
    case FILE_PATH:
      return isSetFilePath();
    case SERVER_ADDRESS:
      return isSetServerAddress();
    case SESSION_ID:
      return isSetSessionId();
    case GRANTED_ACCESS:
      return isSetGrantedAccess();
    case SHARE_ACCESS:
      return isSetShareAccess();
    case OPENED_TIME:
      return isSetOpenedTime();
    case SHARE_PATH:
      return isSetSharePath();
    case OPEN_GUID:
      return isSetOpenGuid();
    case CLIENT_GUID:
      return isSetClientGuid();
    case APP_INSTANCE_ID:
      return isSetAppInstanceId();
    case FILE_ID:
      return isSetFileId();
    case IDLE_TIME:
      return isSetIdleTime();
    case SCSI_PR_RESERVATION_TYPE_FILE:
      return isSetScsiPrReservationTypeFile();
    case SCSI_PR_RESERVATION_KEY_FILE:
      return isSetScsiPrReservationKeyFile();
    case SHARED_VHDX:
      return isSetSharedVhdx();
    case VIRTUAL_SCSI_DISK:
      return isSetVirtualScsiDisk();
    case RSVD_VERSION:
      return isSetRsvdVersion();
    case INITIATOR_NAME:
      return isSetInitiatorName();
    case INITIATOR_ID:
      return isSetInitiatorId();
    case SCSI_PR_RESERVATION_KEY:
      return isSetScsiPrReservationKey();
    case SCSI_PR_RESERVATION_TYPE:
      return isSetScsiPrReservationType();
    }
    // As in getFieldValue, this is reached only for a constant without a case.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Type-checked entry point: null and objects of other types are unequal, and anything else
    // goes to the typed overload.
    if (that == null)
      return false;
    if (that instanceof SmbOpenEntry)
      return this.equals((SmbOpenEntry)that);
    return false;
  }

  /**
   * Compares fields in id order and returns false at the first difference. For primitives the
   * present flags are fixed to true, so their values are compared directly and the presence bits
   * are ignored. A String counts as present when non-null: both null is equal, exactly one null is
   * unequal, and otherwise String.equals decides.
   */
  public boolean equals(SmbOpenEntry that) {
    if (that == null)
      return false;

    // The constant true means both sides always count as present, so the inner branch always runs
    // and compares the two ids with !=.
    boolean this_present_id = true;
    boolean that_present_id = true;
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (this.id != that.id)
        return false;
    }

    // The "true &&" prefix has no effect; presence is simply isSetUserName(). For example,
    // userName null on both sides passes this block, while "guest" against null returns false.
    boolean this_present_userName = true && this.isSetUserName();
    boolean that_present_userName = true && that.isSetUserName();
    if (this_present_userName || that_present_userName) {
      if (!(this_present_userName && that_present_userName))
        return false;
      // This is reached only when both sides are non-null, so calling equals on this.userName
      // cannot throw.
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

    boolean this_present_mode = true && this.isSetMode();
    boolean that_present_mode = true && that.isSetMode();
    if (this_present_mode || that_present_mode) {
      if (!(this_present_mode && that_present_mode))
        return false;
      if (!this.mode.equals(that.mode))
        return false;
    }

    boolean this_present_lockCount = true;
    boolean that_present_lockCount = true;
    if (this_present_lockCount || that_present_lockCount) {
      if (!(this_present_lockCount && that_present_lockCount))
        return false;
      if (this.lockCount != that.lockCount)
        return false;
    }

    boolean this_present_filePath = true && this.isSetFilePath();
    boolean that_present_filePath = true && that.isSetFilePath();
    if (this_present_filePath || that_present_filePath) {
      if (!(this_present_filePath && that_present_filePath))
        return false;
      if (!this.filePath.equals(that.filePath))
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

    boolean this_present_sessionId = true;
    boolean that_present_sessionId = true;
    if (this_present_sessionId || that_present_sessionId) {
      if (!(this_present_sessionId && that_present_sessionId))
        return false;
      if (this.sessionId != that.sessionId)
        return false;
    }

    boolean this_present_grantedAccess = true;
    boolean that_present_grantedAccess = true;
    if (this_present_grantedAccess || that_present_grantedAccess) {
      if (!(this_present_grantedAccess && that_present_grantedAccess))
        return false;
      if (this.grantedAccess != that.grantedAccess)
        return false;
    }

    boolean this_present_shareAccess = true;
    boolean that_present_shareAccess = true;
    if (this_present_shareAccess || that_present_shareAccess) {
      if (!(this_present_shareAccess && that_present_shareAccess))
        return false;
      if (this.shareAccess != that.shareAccess)
        return false;
    }

    boolean this_present_openedTime = true;
    boolean that_present_openedTime = true;
    if (this_present_openedTime || that_present_openedTime) {
      if (!(this_present_openedTime && that_present_openedTime))
        return false;
      if (this.openedTime != that.openedTime)
        return false;
    }

    boolean this_present_sharePath = true && this.isSetSharePath();
    boolean that_present_sharePath = true && that.isSetSharePath();
    if (this_present_sharePath || that_present_sharePath) {
      if (!(this_present_sharePath && that_present_sharePath))
        return false;
      if (!this.sharePath.equals(that.sharePath))
        return false;
    }

    boolean this_present_openGuid = true && this.isSetOpenGuid();
    boolean that_present_openGuid = true && that.isSetOpenGuid();
    if (this_present_openGuid || that_present_openGuid) {
      if (!(this_present_openGuid && that_present_openGuid))
        return false;
      if (!this.openGuid.equals(that.openGuid))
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

    boolean this_present_appInstanceId = true && this.isSetAppInstanceId();
    boolean that_present_appInstanceId = true && that.isSetAppInstanceId();
    if (this_present_appInstanceId || that_present_appInstanceId) {
      if (!(this_present_appInstanceId && that_present_appInstanceId))
        return false;
      if (!this.appInstanceId.equals(that.appInstanceId))
        return false;
    }

    boolean this_present_fileId = true;
    boolean that_present_fileId = true;
    if (this_present_fileId || that_present_fileId) {
      if (!(this_present_fileId && that_present_fileId))
        return false;
      if (this.fileId != that.fileId)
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

    boolean this_present_scsiPrReservationTypeFile = true && this.isSetScsiPrReservationTypeFile();
    boolean that_present_scsiPrReservationTypeFile = true && that.isSetScsiPrReservationTypeFile();
    if (this_present_scsiPrReservationTypeFile || that_present_scsiPrReservationTypeFile) {
      if (!(this_present_scsiPrReservationTypeFile && that_present_scsiPrReservationTypeFile))
        return false;
      if (!this.scsiPrReservationTypeFile.equals(that.scsiPrReservationTypeFile))
        return false;
    }

    boolean this_present_scsiPrReservationKeyFile = true && this.isSetScsiPrReservationKeyFile();
    boolean that_present_scsiPrReservationKeyFile = true && that.isSetScsiPrReservationKeyFile();
    if (this_present_scsiPrReservationKeyFile || that_present_scsiPrReservationKeyFile) {
      if (!(this_present_scsiPrReservationKeyFile && that_present_scsiPrReservationKeyFile))
        return false;
      if (!this.scsiPrReservationKeyFile.equals(that.scsiPrReservationKeyFile))
        return false;
    }

    // Booleans are compared with != on the raw values. An unset false and a set false are
    // therefore equal here, even though compareTo separates them.
    boolean this_present_sharedVhdx = true;
    boolean that_present_sharedVhdx = true;
    if (this_present_sharedVhdx || that_present_sharedVhdx) {
      if (!(this_present_sharedVhdx && that_present_sharedVhdx))
        return false;
      if (this.sharedVhdx != that.sharedVhdx)
        return false;
    }

    boolean this_present_virtualScsiDisk = true;
    boolean that_present_virtualScsiDisk = true;
    if (this_present_virtualScsiDisk || that_present_virtualScsiDisk) {
      if (!(this_present_virtualScsiDisk && that_present_virtualScsiDisk))
        return false;
      if (this.virtualScsiDisk != that.virtualScsiDisk)
        return false;
    }

    boolean this_present_rsvdVersion = true && this.isSetRsvdVersion();
    boolean that_present_rsvdVersion = true && that.isSetRsvdVersion();
    if (this_present_rsvdVersion || that_present_rsvdVersion) {
      if (!(this_present_rsvdVersion && that_present_rsvdVersion))
        return false;
      if (!this.rsvdVersion.equals(that.rsvdVersion))
        return false;
    }

    boolean this_present_initiatorName = true && this.isSetInitiatorName();
    boolean that_present_initiatorName = true && that.isSetInitiatorName();
    if (this_present_initiatorName || that_present_initiatorName) {
      if (!(this_present_initiatorName && that_present_initiatorName))
        return false;
      if (!this.initiatorName.equals(that.initiatorName))
        return false;
    }

    boolean this_present_initiatorId = true && this.isSetInitiatorId();
    boolean that_present_initiatorId = true && that.isSetInitiatorId();
    if (this_present_initiatorId || that_present_initiatorId) {
      if (!(this_present_initiatorId && that_present_initiatorId))
        return false;
      if (!this.initiatorId.equals(that.initiatorId))
        return false;
    }

    boolean this_present_scsiPrReservationKey = true && this.isSetScsiPrReservationKey();
    boolean that_present_scsiPrReservationKey = true && that.isSetScsiPrReservationKey();
    if (this_present_scsiPrReservationKey || that_present_scsiPrReservationKey) {
      if (!(this_present_scsiPrReservationKey && that_present_scsiPrReservationKey))
        return false;
      if (!this.scsiPrReservationKey.equals(that.scsiPrReservationKey))
        return false;
    }

    boolean this_present_scsiPrReservationType = true && this.isSetScsiPrReservationType();
    boolean that_present_scsiPrReservationType = true && that.isSetScsiPrReservationType();
    if (this_present_scsiPrReservationType || that_present_scsiPrReservationType) {
      if (!(this_present_scsiPrReservationType && that_present_scsiPrReservationType))
        return false;
      if (!this.scsiPrReservationType.equals(that.scsiPrReservationType))
        return false;
    }

    // Reached only after all 26 fields matched.
    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns the same value, which is consistent with equals because equal objects
    // always share a hash code.
    return 0;
  }

  /**
   * Orders entries field by field in id order. For each field, presence is compared first through
   * the isSet methods, and an unset field sorts before a set one because Boolean false is less
   * than true. When both are set, the values are compared with TBaseHelper. The first non-zero
   * result wins, and 0 means no field differed.
   */
  public int compareTo(SmbOpenEntry other) {
    // A null other throws NullPointerException here. Objects of different runtime classes are
    // ordered by class name instead of by fields.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    // The cast always succeeds, because the parameter is already typed SmbOpenEntry.
    SmbOpenEntry typedOther = (SmbOpenEntry)other;

    // For example, if this has id set and other does not, Boolean.TRUE.compareTo(false) is 1, so
    // this sorts after other without comparing the id values.
    lastComparison = Boolean.valueOf(isSetId()).compareTo(typedOther.isSetId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides are set, since the presence comparison above
    // already returned when they differ.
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
      // Strings are compared through TBaseHelper once both are known to be non-null, so null
      // values never reach this call.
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
    lastComparison = Boolean.valueOf(isSetMode()).compareTo(typedOther.isSetMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMode()) {
      lastComparison = TBaseHelper.compareTo(this.mode, typedOther.mode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLockCount()).compareTo(typedOther.isSetLockCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLockCount()) {
      lastComparison = TBaseHelper.compareTo(this.lockCount, typedOther.lockCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFilePath()).compareTo(typedOther.isSetFilePath());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFilePath()) {
      lastComparison = TBaseHelper.compareTo(this.filePath, typedOther.filePath);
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
    lastComparison = Boolean.valueOf(isSetSessionId()).compareTo(typedOther.isSetSessionId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSessionId()) {
      lastComparison = TBaseHelper.compareTo(this.sessionId, typedOther.sessionId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGrantedAccess()).compareTo(typedOther.isSetGrantedAccess());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGrantedAccess()) {
      lastComparison = TBaseHelper.compareTo(this.grantedAccess, typedOther.grantedAccess);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetShareAccess()).compareTo(typedOther.isSetShareAccess());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShareAccess()) {
      lastComparison = TBaseHelper.compareTo(this.shareAccess, typedOther.shareAccess);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOpenedTime()).compareTo(typedOther.isSetOpenedTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOpenedTime()) {
      lastComparison = TBaseHelper.compareTo(this.openedTime, typedOther.openedTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSharePath()).compareTo(typedOther.isSetSharePath());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSharePath()) {
      lastComparison = TBaseHelper.compareTo(this.sharePath, typedOther.sharePath);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOpenGuid()).compareTo(typedOther.isSetOpenGuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOpenGuid()) {
      lastComparison = TBaseHelper.compareTo(this.openGuid, typedOther.openGuid);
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
    lastComparison = Boolean.valueOf(isSetAppInstanceId()).compareTo(typedOther.isSetAppInstanceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppInstanceId()) {
      lastComparison = TBaseHelper.compareTo(this.appInstanceId, typedOther.appInstanceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileId()).compareTo(typedOther.isSetFileId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileId()) {
      lastComparison = TBaseHelper.compareTo(this.fileId, typedOther.fileId);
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
    lastComparison = Boolean.valueOf(isSetScsiPrReservationTypeFile()).compareTo(typedOther.isSetScsiPrReservationTypeFile());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetScsiPrReservationTypeFile()) {
      lastComparison = TBaseHelper.compareTo(this.scsiPrReservationTypeFile, typedOther.scsiPrReservationTypeFile);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetScsiPrReservationKeyFile()).compareTo(typedOther.isSetScsiPrReservationKeyFile());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetScsiPrReservationKeyFile()) {
      lastComparison = TBaseHelper.compareTo(this.scsiPrReservationKeyFile, typedOther.scsiPrReservationKeyFile);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSharedVhdx()).compareTo(typedOther.isSetSharedVhdx());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSharedVhdx()) {
      // TBaseHelper orders booleans with false before true once both presence bits are set.
      lastComparison = TBaseHelper.compareTo(this.sharedVhdx, typedOther.sharedVhdx);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVirtualScsiDisk()).compareTo(typedOther.isSetVirtualScsiDisk());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVirtualScsiDisk()) {
      lastComparison = TBaseHelper.compareTo(this.virtualScsiDisk, typedOther.virtualScsiDisk);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRsvdVersion()).compareTo(typedOther.isSetRsvdVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRsvdVersion()) {
      lastComparison = TBaseHelper.compareTo(this.rsvdVersion, typedOther.rsvdVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInitiatorName()).compareTo(typedOther.isSetInitiatorName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInitiatorName()) {
      lastComparison = TBaseHelper.compareTo(this.initiatorName, typedOther.initiatorName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetInitiatorId()).compareTo(typedOther.isSetInitiatorId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInitiatorId()) {
      lastComparison = TBaseHelper.compareTo(this.initiatorId, typedOther.initiatorId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetScsiPrReservationKey()).compareTo(typedOther.isSetScsiPrReservationKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetScsiPrReservationKey()) {
      lastComparison = TBaseHelper.compareTo(this.scsiPrReservationKey, typedOther.scsiPrReservationKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetScsiPrReservationType()).compareTo(typedOther.isSetScsiPrReservationType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetScsiPrReservationType()) {
      lastComparison = TBaseHelper.compareTo(this.scsiPrReservationType, typedOther.scsiPrReservationType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // 0 means every field had the same presence and value, which also covers two freshly
    // constructed objects.
    return 0;
  }

  /**
   * Required by TBase; it delegates to the enum lookup and returns null for unknown ids.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Decodes one struct from iprot into this object. It loops over fields until a STOP marker. A
   * known id whose wire type matches is assigned, and its presence bit is raised if it is
   * primitive. A wrong type or an unknown id is skipped, so extra or mistyped fields do not abort
   * the read. Fields absent from the input keep their current values, because the object is not
   * cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    // readStructBegin must come before the first readFieldBegin, and it is paired with
    // readStructEnd after the loop.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP marks the end of the struct's fields; write() emits it with writeFieldStop, and this
      // check is the only exit from the loop.
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatches on the raw numeric id from the wire, not on the field name, so each case number
      // must match the id in the corresponding TField descriptor.
      switch (field.id) {
        case 1: // ID
          // The type check guards against a peer sending id 1 with a different type. For example,
          // id 1 arriving as STRING is skipped and leaves id and its presence bit unchanged.
          if (field.type == TType.I64) {
            this.id = iprot.readI64();
            // The presence bit is raised only after a successful readI64, so a failed read leaves
            // isSetId() as it was.
            setIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // USER_NAME
          if (field.type == TType.STRING) {
            // Strings need no presence bit; the non-null assignment itself marks the field as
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
        case 4: // MODE
          if (field.type == TType.STRING) {
            this.mode = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // LOCK_COUNT
          if (field.type == TType.I32) {
            // An I32 read for LOCK_COUNT is followed by setting bit 1, so a received 0 is still
            // reported present.
            this.lockCount = iprot.readI32();
            setLockCountIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // FILE_PATH
          if (field.type == TType.STRING) {
            this.filePath = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // SERVER_ADDRESS
          if (field.type == TType.STRING) {
            this.serverAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // SESSION_ID
          if (field.type == TType.I64) {
            this.sessionId = iprot.readI64();
            setSessionIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // GRANTED_ACCESS
          if (field.type == TType.I32) {
            this.grantedAccess = iprot.readI32();
            setGrantedAccessIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // SHARE_ACCESS
          if (field.type == TType.I32) {
            this.shareAccess = iprot.readI32();
            setShareAccessIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // OPENED_TIME
          if (field.type == TType.I64) {
            this.openedTime = iprot.readI64();
            setOpenedTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // SHARE_PATH
          if (field.type == TType.STRING) {
            this.sharePath = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // OPEN_GUID
          if (field.type == TType.STRING) {
            this.openGuid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // CLIENT_GUID
          if (field.type == TType.STRING) {
            this.clientGuid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // APP_INSTANCE_ID
          if (field.type == TType.STRING) {
            this.appInstanceId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // FILE_ID
          if (field.type == TType.I64) {
            this.fileId = iprot.readI64();
            setFileIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // IDLE_TIME
          if (field.type == TType.I64) {
            this.idleTime = iprot.readI64();
            setIdleTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // SCSI_PR_RESERVATION_TYPE_FILE
          if (field.type == TType.STRING) {
            this.scsiPrReservationTypeFile = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // SCSI_PR_RESERVATION_KEY_FILE
          if (field.type == TType.STRING) {
            this.scsiPrReservationKeyFile = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // SHARED_VHDX
          if (field.type == TType.BOOL) {
            // The boolean is stored and bit 8 is raised, so a received false is distinguishable
            // from a field that never arrived.
            this.sharedVhdx = iprot.readBool();
            setSharedVhdxIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // VIRTUAL_SCSI_DISK
          if (field.type == TType.BOOL) {
            this.virtualScsiDisk = iprot.readBool();
            setVirtualScsiDiskIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // RSVD_VERSION
          if (field.type == TType.STRING) {
            this.rsvdVersion = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // INITIATOR_NAME
          if (field.type == TType.STRING) {
            this.initiatorName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // INITIATOR_ID
          if (field.type == TType.STRING) {
            this.initiatorId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // SCSI_PR_RESERVATION_KEY
          if (field.type == TType.STRING) {
            this.scsiPrReservationKey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // SCSI_PR_RESERVATION_TYPE
          if (field.type == TType.STRING) {
            this.scsiPrReservationType = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids, such as 27, are consumed with TProtocolUtil.skip, which reads past the
        // value according to its wire type and keeps the stream aligned for the next field.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // readFieldEnd is called for every field, whether it was assigned or skipped, to keep reads
      // balanced with the protocol's field framing.
      iprot.readFieldEnd();
    }
    // Closes the struct after STOP; the call to validate() that follows performs no checks in this
    // class.
    iprot.readStructEnd();

    // check for required fields of primitive type, which can't be checked in the validate method
    validate();
  }

  /**
   * Encodes this object onto oprot in ascending id order. Primitive fields are written
   * unconditionally, even when their presence bit is clear, and String fields only when non-null.
   * The sequence ends with a field stop and struct end, which read() relies on to finish its loop.
   */
  public void write(TProtocol oprot) throws TException {
    // validate() runs before anything is written, but it has no checks, so no state is rejected
    // here.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // id is written even when isSetId() is false. A reader therefore always receives field 1 and
    // marks it present, for example 0 after new SmbOpenEntry().
    oprot.writeFieldBegin(ID_FIELD_DESC);
    oprot.writeI64(this.id);
    oprot.writeFieldEnd();
    // A null String is left out entirely. The reader then keeps whatever value its object already
    // held for that field.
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
    if (this.mode != null) {
      oprot.writeFieldBegin(MODE_FIELD_DESC);
      oprot.writeString(this.mode);
      oprot.writeFieldEnd();
    }
    // The i32 fields are written as raw values, so negative numbers are sent as they are.
    oprot.writeFieldBegin(LOCK_COUNT_FIELD_DESC);
    oprot.writeI32(this.lockCount);
    oprot.writeFieldEnd();
    if (this.filePath != null) {
      oprot.writeFieldBegin(FILE_PATH_FIELD_DESC);
      oprot.writeString(this.filePath);
      oprot.writeFieldEnd();
    }
    if (this.serverAddress != null) {
      oprot.writeFieldBegin(SERVER_ADDRESS_FIELD_DESC);
      oprot.writeString(this.serverAddress);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SESSION_ID_FIELD_DESC);
    oprot.writeI64(this.sessionId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(GRANTED_ACCESS_FIELD_DESC);
    oprot.writeI32(this.grantedAccess);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SHARE_ACCESS_FIELD_DESC);
    oprot.writeI32(this.shareAccess);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(OPENED_TIME_FIELD_DESC);
    oprot.writeI64(this.openedTime);
    oprot.writeFieldEnd();
    if (this.sharePath != null) {
      oprot.writeFieldBegin(SHARE_PATH_FIELD_DESC);
      oprot.writeString(this.sharePath);
      oprot.writeFieldEnd();
    }
    if (this.openGuid != null) {
      oprot.writeFieldBegin(OPEN_GUID_FIELD_DESC);
      oprot.writeString(this.openGuid);
      oprot.writeFieldEnd();
    }
    if (this.clientGuid != null) {
      oprot.writeFieldBegin(CLIENT_GUID_FIELD_DESC);
      oprot.writeString(this.clientGuid);
      oprot.writeFieldEnd();
    }
    if (this.appInstanceId != null) {
      oprot.writeFieldBegin(APP_INSTANCE_ID_FIELD_DESC);
      oprot.writeString(this.appInstanceId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(FILE_ID_FIELD_DESC);
    oprot.writeI64(this.fileId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IDLE_TIME_FIELD_DESC);
    oprot.writeI64(this.idleTime);
    oprot.writeFieldEnd();
    if (this.scsiPrReservationTypeFile != null) {
      oprot.writeFieldBegin(SCSI_PR_RESERVATION_TYPE_FILE_FIELD_DESC);
      oprot.writeString(this.scsiPrReservationTypeFile);
      oprot.writeFieldEnd();
    }
    if (this.scsiPrReservationKeyFile != null) {
      oprot.writeFieldBegin(SCSI_PR_RESERVATION_KEY_FILE_FIELD_DESC);
      oprot.writeString(this.scsiPrReservationKeyFile);
      oprot.writeFieldEnd();
    }
    // Both booleans are always emitted, so a reader always ends up with bits 8 and 9 set.
    oprot.writeFieldBegin(SHARED_VHDX_FIELD_DESC);
    oprot.writeBool(this.sharedVhdx);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(VIRTUAL_SCSI_DISK_FIELD_DESC);
    oprot.writeBool(this.virtualScsiDisk);
    oprot.writeFieldEnd();
    if (this.rsvdVersion != null) {
      oprot.writeFieldBegin(RSVD_VERSION_FIELD_DESC);
      oprot.writeString(this.rsvdVersion);
      oprot.writeFieldEnd();
    }
    if (this.initiatorName != null) {
      oprot.writeFieldBegin(INITIATOR_NAME_FIELD_DESC);
      oprot.writeString(this.initiatorName);
      oprot.writeFieldEnd();
    }
    if (this.initiatorId != null) {
      oprot.writeFieldBegin(INITIATOR_ID_FIELD_DESC);
      oprot.writeString(this.initiatorId);
      oprot.writeFieldEnd();
    }
    if (this.scsiPrReservationKey != null) {
      oprot.writeFieldBegin(SCSI_PR_RESERVATION_KEY_FIELD_DESC);
      oprot.writeString(this.scsiPrReservationKey);
      oprot.writeFieldEnd();
    }
    if (this.scsiPrReservationType != null) {
      oprot.writeFieldBegin(SCSI_PR_RESERVATION_TYPE_FIELD_DESC);
      oprot.writeString(this.scsiPrReservationType);
      oprot.writeFieldEnd();
    }
    // The stop marker is mandatory: without it read() would keep requesting fields past the end of
    // this struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Produces "SmbOpenEntry(" followed by every field as name:value, separated by ", ", and a
   * closing parenthesis. Null Strings appear as "null" and unset primitives show their stored
   * value. For example, a fresh object starts "SmbOpenEntry(id:0, userName:null,
   * clientAddress:null, ...".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SmbOpenEntry(");
    // first becomes false right after id is printed and never becomes true again, so a separator
    // goes before each field after the first.
    boolean first = true;

    sb.append("id:");
    // The primitive is appended directly, without checking its presence bit.
    sb.append(this.id);
    first = false;
    if (!first) sb.append(", ");
    sb.append("userName:");
    if (this.userName == null) {
      sb.append("null");
    } else {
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
    sb.append("mode:");
    if (this.mode == null) {
      sb.append("null");
    } else {
      sb.append(this.mode);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("lockCount:");
    sb.append(this.lockCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("filePath:");
    if (this.filePath == null) {
      sb.append("null");
    } else {
      sb.append(this.filePath);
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
    sb.append("sessionId:");
    sb.append(this.sessionId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("grantedAccess:");
    sb.append(this.grantedAccess);
    first = false;
    if (!first) sb.append(", ");
    sb.append("shareAccess:");
    sb.append(this.shareAccess);
    first = false;
    if (!first) sb.append(", ");
    sb.append("openedTime:");
    sb.append(this.openedTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sharePath:");
    if (this.sharePath == null) {
      sb.append("null");
    } else {
      sb.append(this.sharePath);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("openGuid:");
    if (this.openGuid == null) {
      sb.append("null");
    } else {
      sb.append(this.openGuid);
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
    if (!first) sb.append(", ");
    sb.append("appInstanceId:");
    if (this.appInstanceId == null) {
      sb.append("null");
    } else {
      sb.append(this.appInstanceId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileId:");
    sb.append(this.fileId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("idleTime:");
    sb.append(this.idleTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("scsiPrReservationTypeFile:");
    if (this.scsiPrReservationTypeFile == null) {
      sb.append("null");
    } else {
      sb.append(this.scsiPrReservationTypeFile);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("scsiPrReservationKeyFile:");
    if (this.scsiPrReservationKeyFile == null) {
      sb.append("null");
    } else {
      sb.append(this.scsiPrReservationKeyFile);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("sharedVhdx:");
    sb.append(this.sharedVhdx);
    first = false;
    if (!first) sb.append(", ");
    sb.append("virtualScsiDisk:");
    sb.append(this.virtualScsiDisk);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rsvdVersion:");
    if (this.rsvdVersion == null) {
      sb.append("null");
    } else {
      sb.append(this.rsvdVersion);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("initiatorName:");
    if (this.initiatorName == null) {
      sb.append("null");
    } else {
      sb.append(this.initiatorName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("initiatorId:");
    if (this.initiatorId == null) {
      sb.append("null");
    } else {
      sb.append(this.initiatorId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("scsiPrReservationKey:");
    if (this.scsiPrReservationKey == null) {
      sb.append("null");
    } else {
      sb.append(this.scsiPrReservationKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("scsiPrReservationType:");
    if (this.scsiPrReservationType == null) {
      sb.append("null");
    } else {
      sb.append(this.scsiPrReservationType);
    }
    first = false;
    // The closing parenthesis is appended directly, with no trailing separator.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Empty because no field is declared required; read() and write() both call it, so any check
   * added here runs in both directions.
   */
  public void validate() throws TException {
  }

  /**
   * Method called during java standard serialization, i.e. ObjectOutputStream.writeObject(..).
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Java serialization writes the struct in Thrift compact encoding straight onto the
    // ObjectOutputStream, not as ordinary Java fields.
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // The TException is wrapped as the cause of an IOException, because writeObject may only
      // throw IOException.
      throw new IOException(te);
    }
  }

  /**
   * Method called during java standard deserialization, i.e. ObjectInputSream.readObject().
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // BitSet grows on demand, so the size of 1 given below still holds all ten presence indices
    // once read() raises them.
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // The incoming bytes must be the compact encoding produced by writeObject. Fields missing
      // from the stream keep their Java default values in the new object.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // A decoding failure surfaces to the ObjectInputStream caller as an IOException, with the
      // TException as its cause.
      throw new IOException(te);
    }
  }

}
