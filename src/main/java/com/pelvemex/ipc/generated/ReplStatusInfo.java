/*
 * Holds one replication status record as 37 numbered fields and converts it to and from Thrift
 * protocol streams. Values live in public fields. The 22 object-typed fields count as present when
 * non-null. The 15 primitive fields track presence in a shared BitSet, whose bits are raised by
 * their setters and by read, and lowered by their unset methods and clear. read fills fields from
 * a TProtocol in whatever order they arrive, and write emits them in id order, leaving out null
 * objects but always sending primitives. Java serialization goes through the same pair using the
 * compact protocol, while _Fields and metaDataMap let generic code reach each field by id or name.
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
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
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

/**
 * Implementing TBase lets generic Thrift code read, write, compare and deep-copy instances.
 * Serializable is routed through writeObject and readObject at the end of the class, so the Java
 * stream carries Thrift compact bytes rather than default field-by-field serialization.
 */
public class ReplStatusInfo implements TBase<ReplStatusInfo, ReplStatusInfo._Fields>, Serializable, Cloneable {
  /**
   * Header handed to writeStructBegin at the start of write; it is shared by every instance and
   * never changes.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ReplStatusInfo");

  /**
   * Each descriptor pairs a wire name with a Thrift type and a numeric id. Ids 1 to 37 must stay
   * in step with the _Fields constants and the case labels in read, or incoming values land in the
   * wrong field or are skipped as unknown.
   */
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)1);
  private static final TField CONNECTED_FIELD_DESC = new TField("connected", TType.BOOL, (short)2);
  private static final TField LAST_CONNECT_TIME_FIELD_DESC = new TField("lastConnectTime", TType.I32, (short)3);
  private static final TField LAST_DISCONNECT_TIME_FIELD_DESC = new TField("lastDisconnectTime", TType.I32, (short)4);
  private static final TField SYNC_TIME_FIELD_DESC = new TField("syncTime", TType.I64, (short)5);
  private static final TField REPL_ERROR_NUMBER_FIELD_DESC = new TField("replErrorNumber", TType.I32, (short)6);
  private static final TField REPL_ERROR_NAME_FIELD_DESC = new TField("replErrorName", TType.STRING, (short)7);
  private static final TField REPL_ERROR_DESCRIPTION_FIELD_DESC = new TField("replErrorDescription", TType.STRING, (short)8);
  private static final TField REPL_ERROR_DETAILED_DESCRIPTION_FIELD_DESC = new TField("replErrorDetailedDescription", TType.STRING, (short)9);
  private static final TField REPL_ERROR_TEXT_FIELD_DESC = new TField("replErrorText", TType.STRING, (short)10);
  private static final TField LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY_FIELD_DESC = new TField("lastReplicatedSnapshotIdSourceOnly", TType.I64, (short)11);
  private static final TField SOURCE_IP_ADDRESS_FROM_SOURCE_FIELD_DESC = new TField("sourceIpAddressFromSource", TType.STRING, (short)12);
  /**
   * The LIST type here says nothing about the elements; write supplies the I64 element type and
   * the count in the TList header it emits.
   */
  private static final TField DEST_FILE_IDS_FIELD_DESC = new TField("destFileIds", TType.LIST, (short)13);
  private static final TField DEST_ID_FIELD_DESC = new TField("destId", TType.I64, (short)14);
  private static final TField SOURCE_FIELD_DESC = new TField("source", TType.BOOL, (short)15);
  private static final TField VM_ID_FIELD_DESC = new TField("vmId", TType.STRING, (short)16);
  private static final TField ENABLED_FIELD_DESC = new TField("enabled", TType.BOOL, (short)17);
  private static final TField VM_NAME_FIELD_DESC = new TField("vmName", TType.STRING, (short)18);
  private static final TField IS_ONE_SHOT_FIELD_DESC = new TField("isOneShot", TType.BOOL, (short)19);
  private static final TField ONE_SHOT_DEST_DIR_FIELD_DESC = new TField("oneShotDestDir", TType.STRING, (short)20);
  private static final TField VCENTER_INSTANCE_UUID_FIELD_DESC = new TField("vcenterInstanceUUID", TType.STRING, (short)21);
  private static final TField CREATION_TIME_MS_FIELD_DESC = new TField("creationTimeMs", TType.I64, (short)22);
  /**
   * Field 23 is a nested struct, so write calls SnapshotGlobalId's own write between this field's
   * begin and end calls, and read lets that struct consume its own fields.
   */
  private static final TField LAST_REPLICATED_SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("lastReplicatedSnapshotGlobalId", TType.STRUCT, (short)23);
  private static final TField PEER_FILESYSTEM_UUID_FIELD_DESC = new TField("peerFilesystemUUID", TType.STRING, (short)24);
  private static final TField PEER_SYSTEM_SERIAL_NUMBER_FIELD_DESC = new TField("peerSystemSerialNumber", TType.STRING, (short)25);
  private static final TField LOCAL_SYSTEM_SERIAL_NUMBER_FIELD_DESC = new TField("localSystemSerialNumber", TType.STRING, (short)26);
  /**
   * Enum-valued fields such as this one and errorCode travel as I32, carrying the number from
   * getValue rather than the Java constant.
   */
  private static final TField FAILOVER_STATE_FIELD_DESC = new TField("failoverState", TType.I32, (short)27);
  private static final TField FAILOVER_GROUP_ID_FIELD_DESC = new TField("failoverGroupId", TType.STRING, (short)28);
  private static final TField FAILOVER_GROUP_NAME_FIELD_DESC = new TField("failoverGroupName", TType.STRING, (short)29);
  private static final TField FAILOVER_GROUP_SOURCE_DIR_FIELD_DESC = new TField("failoverGroupSourceDir", TType.STRING, (short)30);
  private static final TField FAILOVER_GROUP_DEST_DIR_FIELD_DESC = new TField("failoverGroupDestDir", TType.STRING, (short)31);
  private static final TField FAILOVER_GROUP_SRM_TARGET_KEY_FIELD_DESC = new TField("failoverGroupSrmTargetKey", TType.STRING, (short)32);
  private static final TField FAILOVER_VM_DIR_FIELD_DESC = new TField("failoverVmDir", TType.STRING, (short)33);
  private static final TField SMFLAGS_FIELD_DESC = new TField("SMFlags", TType.I64, (short)34);
  private static final TField CURRENT_BYTE_OFFSET_FIELD_DESC = new TField("currentByteOffset", TType.I64, (short)35);
  private static final TField CURRENT_FILE_SIZE_FIELD_DESC = new TField("currentFileSize", TType.I64, (short)36);
  private static final TField REPL_FLAGS_FIELD_DESC = new TField("replFlags", TType.I64, (short)37);

  /**
   * Object-typed fields like this one have no isset bit: null means absent and any other reference
   * means present.
   */
  public ReplErrorCode errorCode;
  /**
   * Public primitive fields can be assigned directly, but that skips the isset bit, so isSet and
   * compareTo still report the field as absent until its setter or setXxxIsSet(true) runs.
   */
  public boolean connected;
  public int lastConnectTime;
  public int lastDisconnectTime;
  public long syncTime;
  public int replErrorNumber;
  public String replErrorName;
  public String replErrorDescription;
  public String replErrorDetailedDescription;
  public String replErrorText;
  public long lastReplicatedSnapshotIdSourceOnly;
  public String sourceIpAddressFromSource;
  /**
   * Holds 64-bit ids boxed as Long. Null means absent, while an empty list is present and is
   * written as a zero-length list.
   */
  public List<Long> destFileIds;
  public long destId;
  public boolean source;
  public String vmId;
  public boolean enabled;
  public String vmName;
  public boolean isOneShot;
  public String oneShotDestDir;
  public String vcenterInstanceUUID;
  public long creationTimeMs;
  /**
   * Nested struct. The copy constructor duplicates it through SnapshotGlobalId's copy constructor
   * instead of sharing the reference.
   */
  public SnapshotGlobalId lastReplicatedSnapshotGlobalId;
  public String peerFilesystemUUID;
  public String peerSystemSerialNumber;
  public String localSystemSerialNumber;
  public DRFailoverState failoverState;
  public String failoverGroupId;
  public String failoverGroupName;
  public String failoverGroupSourceDir;
  public String failoverGroupDestDir;
  public String failoverGroupSrmTargetKey;
  public String failoverVmDir;
  /**
   * The capitalised name is used exactly as spelled by findByName and by the wire descriptor, so
   * lookups must use "SMFlags".
   */
  public long SMFlags;
  public long currentByteOffset;
  public long currentFileSize;
  public long replFlags;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the wire id and the exact wire name. Declaration order matches ids 1
     * to 37, which is the order EnumSet and the metadata map iterate in.
     */
    ERROR_CODE((short)1, "errorCode"),
    CONNECTED((short)2, "connected"),
    LAST_CONNECT_TIME((short)3, "lastConnectTime"),
    LAST_DISCONNECT_TIME((short)4, "lastDisconnectTime"),
    SYNC_TIME((short)5, "syncTime"),
    REPL_ERROR_NUMBER((short)6, "replErrorNumber"),
    REPL_ERROR_NAME((short)7, "replErrorName"),
    REPL_ERROR_DESCRIPTION((short)8, "replErrorDescription"),
    REPL_ERROR_DETAILED_DESCRIPTION((short)9, "replErrorDetailedDescription"),
    REPL_ERROR_TEXT((short)10, "replErrorText"),
    LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY((short)11, "lastReplicatedSnapshotIdSourceOnly"),
    SOURCE_IP_ADDRESS_FROM_SOURCE((short)12, "sourceIpAddressFromSource"),
    DEST_FILE_IDS((short)13, "destFileIds"),
    DEST_ID((short)14, "destId"),
    SOURCE((short)15, "source"),
    VM_ID((short)16, "vmId"),
    ENABLED((short)17, "enabled"),
    VM_NAME((short)18, "vmName"),
    IS_ONE_SHOT((short)19, "isOneShot"),
    ONE_SHOT_DEST_DIR((short)20, "oneShotDestDir"),
    VCENTER_INSTANCE_UUID((short)21, "vcenterInstanceUUID"),
    CREATION_TIME_MS((short)22, "creationTimeMs"),
    LAST_REPLICATED_SNAPSHOT_GLOBAL_ID((short)23, "lastReplicatedSnapshotGlobalId"),
    PEER_FILESYSTEM_UUID((short)24, "peerFilesystemUUID"),
    PEER_SYSTEM_SERIAL_NUMBER((short)25, "peerSystemSerialNumber"),
    LOCAL_SYSTEM_SERIAL_NUMBER((short)26, "localSystemSerialNumber"),
    FAILOVER_STATE((short)27, "failoverState"),
    FAILOVER_GROUP_ID((short)28, "failoverGroupId"),
    FAILOVER_GROUP_NAME((short)29, "failoverGroupName"),
    FAILOVER_GROUP_SOURCE_DIR((short)30, "failoverGroupSourceDir"),
    FAILOVER_GROUP_DEST_DIR((short)31, "failoverGroupDestDir"),
    FAILOVER_GROUP_SRM_TARGET_KEY((short)32, "failoverGroupSrmTargetKey"),
    FAILOVER_VM_DIR((short)33, "failoverVmDir"),
    SMFLAGS((short)34, "SMFlags"),
    CURRENT_BYTE_OFFSET((short)35, "currentByteOffset"),
    CURRENT_FILE_SIZE((short)36, "currentFileSize"),
    REPL_FLAGS((short)37, "replFlags");

    /**
     * Filled once when the enum class initialises and read-only afterwards. Keys are
     * case-sensitive, so "SMFlags" finds SMFLAGS but "smflags" gives null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf visits every constant in declaration order. All 37 names differ, so no entry
      // overwrites another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a raw wire id straight to its constant. For example 13 gives DEST_FILE_IDS, while 0,
      // 38 or any negative id reaches default and yields null.
      switch(fieldId) {
        case 1: // ERROR_CODE
          return ERROR_CODE;
        case 2: // CONNECTED
          return CONNECTED;
        case 3: // LAST_CONNECT_TIME
          return LAST_CONNECT_TIME;
        case 4: // LAST_DISCONNECT_TIME
          return LAST_DISCONNECT_TIME;
        case 5: // SYNC_TIME
          return SYNC_TIME;
        case 6: // REPL_ERROR_NUMBER
          return REPL_ERROR_NUMBER;
        case 7: // REPL_ERROR_NAME
          return REPL_ERROR_NAME;
        case 8: // REPL_ERROR_DESCRIPTION
          return REPL_ERROR_DESCRIPTION;
        case 9: // REPL_ERROR_DETAILED_DESCRIPTION
          return REPL_ERROR_DETAILED_DESCRIPTION;
        case 10: // REPL_ERROR_TEXT
          return REPL_ERROR_TEXT;
        case 11: // LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY
          return LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY;
        case 12: // SOURCE_IP_ADDRESS_FROM_SOURCE
          return SOURCE_IP_ADDRESS_FROM_SOURCE;
        case 13: // DEST_FILE_IDS
          return DEST_FILE_IDS;
        case 14: // DEST_ID
          return DEST_ID;
        case 15: // SOURCE
          return SOURCE;
        case 16: // VM_ID
          return VM_ID;
        case 17: // ENABLED
          return ENABLED;
        case 18: // VM_NAME
          return VM_NAME;
        case 19: // IS_ONE_SHOT
          return IS_ONE_SHOT;
        case 20: // ONE_SHOT_DEST_DIR
          return ONE_SHOT_DEST_DIR;
        case 21: // VCENTER_INSTANCE_UUID
          return VCENTER_INSTANCE_UUID;
        case 22: // CREATION_TIME_MS
          return CREATION_TIME_MS;
        case 23: // LAST_REPLICATED_SNAPSHOT_GLOBAL_ID
          return LAST_REPLICATED_SNAPSHOT_GLOBAL_ID;
        case 24: // PEER_FILESYSTEM_UUID
          return PEER_FILESYSTEM_UUID;
        case 25: // PEER_SYSTEM_SERIAL_NUMBER
          return PEER_SYSTEM_SERIAL_NUMBER;
        case 26: // LOCAL_SYSTEM_SERIAL_NUMBER
          return LOCAL_SYSTEM_SERIAL_NUMBER;
        case 27: // FAILOVER_STATE
          return FAILOVER_STATE;
        case 28: // FAILOVER_GROUP_ID
          return FAILOVER_GROUP_ID;
        case 29: // FAILOVER_GROUP_NAME
          return FAILOVER_GROUP_NAME;
        case 30: // FAILOVER_GROUP_SOURCE_DIR
          return FAILOVER_GROUP_SOURCE_DIR;
        case 31: // FAILOVER_GROUP_DEST_DIR
          return FAILOVER_GROUP_DEST_DIR;
        case 32: // FAILOVER_GROUP_SRM_TARGET_KEY
          return FAILOVER_GROUP_SRM_TARGET_KEY;
        case 33: // FAILOVER_VM_DIR
          return FAILOVER_VM_DIR;
        case 34: // SMFLAGS
          return SMFLAGS;
        case 35: // CURRENT_BYTE_OFFSET
          return CURRENT_BYTE_OFFSET;
        case 36: // CURRENT_FILE_SIZE
          return CURRENT_FILE_SIZE;
        case 37: // REPL_FLAGS
          return REPL_FLAGS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lookup above for callers that treat an unknown id as an error. For id 99 it
      // throws IllegalArgumentException with the message "Field 99 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // An unknown name, or null, finds no entry and returns null rather than throwing.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    /**
     * Runs once per constant during enum initialisation, before the static block fills byName from
     * getFieldName.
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

  // isset id assignments
  private static final int __CONNECTED_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bit_vector, one per primitive field, numbered 0 to 14 in field-id
   * order. Object fields have no position because null already marks them absent.
   */
  private static final int __LASTCONNECTTIME_ISSET_ID = 1;
  private static final int __LASTDISCONNECTTIME_ISSET_ID = 2;
  private static final int __SYNCTIME_ISSET_ID = 3;
  private static final int __REPLERRORNUMBER_ISSET_ID = 4;
  private static final int __LASTREPLICATEDSNAPSHOTIDSOURCEONLY_ISSET_ID = 5;
  private static final int __DESTID_ISSET_ID = 6;
  private static final int __SOURCE_ISSET_ID = 7;
  private static final int __ENABLED_ISSET_ID = 8;
  private static final int __ISONESHOT_ISSET_ID = 9;
  private static final int __CREATIONTIMEMS_ISSET_ID = 10;
  private static final int __SMFLAGS_ISSET_ID = 11;
  private static final int __CURRENTBYTEOFFSET_ISSET_ID = 12;
  private static final int __CURRENTFILESIZE_ISSET_ID = 13;
  private static final int __REPLFLAGS_ISSET_ID = 14;
  /**
   * Records which primitive fields hold an assigned value. The 15 is only an initial size and
   * BitSet grows if needed. clear() resets it, the copy constructor copies it, and readObject
   * recreates it.
   */
  private BitSet __isset_bit_vector = new BitSet(15);

  /**
   * Read-only map from each _Fields constant to its wire name, requirement (DEFAULT for all 37)
   * and type. The double-brace block is an anonymous EnumMap subclass whose initialiser runs the
   * put calls before unmodifiableMap wraps it, so later put calls through metaDataMap throw
   * UnsupportedOperationException.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap = Collections.unmodifiableMap(new EnumMap<_Fields, FieldMetaData>(_Fields.class) {{
    put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, ReplErrorCode.class)));
    put(_Fields.CONNECTED, new FieldMetaData("connected", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.LAST_CONNECT_TIME, new FieldMetaData("lastConnectTime", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    put(_Fields.LAST_DISCONNECT_TIME, new FieldMetaData("lastDisconnectTime", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    put(_Fields.SYNC_TIME, new FieldMetaData("syncTime", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.REPL_ERROR_NUMBER, new FieldMetaData("replErrorNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    put(_Fields.REPL_ERROR_NAME, new FieldMetaData("replErrorName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.REPL_ERROR_DESCRIPTION, new FieldMetaData("replErrorDescription", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.REPL_ERROR_DETAILED_DESCRIPTION, new FieldMetaData("replErrorDetailedDescription", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.REPL_ERROR_TEXT, new FieldMetaData("replErrorText", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY, new FieldMetaData("lastReplicatedSnapshotIdSourceOnly", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.SOURCE_IP_ADDRESS_FROM_SOURCE, new FieldMetaData("sourceIpAddressFromSource", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // The element type carries the typedef name FileId, and destId below carries
    // ReplDestinationId. On the wire both are still plain I64 values.
    put(_Fields.DEST_FILE_IDS, new FieldMetaData("destFileIds", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.I64, "FileId"))));
    put(_Fields.DEST_ID, new FieldMetaData("destId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64, "ReplDestinationId")));
    put(_Fields.SOURCE, new FieldMetaData("source", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.VM_ID, new FieldMetaData("vmId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.ENABLED, new FieldMetaData("enabled", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.VM_NAME, new FieldMetaData("vmName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.IS_ONE_SHOT, new FieldMetaData("isOneShot", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.ONE_SHOT_DEST_DIR, new FieldMetaData("oneShotDestDir", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.VCENTER_INSTANCE_UUID, new FieldMetaData("vcenterInstanceUUID", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.CREATION_TIME_MS, new FieldMetaData("creationTimeMs", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    // Struct entries point at the nested class, so generic code can follow it to that struct's own
    // registered metadata.
    put(_Fields.LAST_REPLICATED_SNAPSHOT_GLOBAL_ID, new FieldMetaData("lastReplicatedSnapshotGlobalId", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, SnapshotGlobalId.class)));
    put(_Fields.PEER_FILESYSTEM_UUID, new FieldMetaData("peerFilesystemUUID", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.PEER_SYSTEM_SERIAL_NUMBER, new FieldMetaData("peerSystemSerialNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.LOCAL_SYSTEM_SERIAL_NUMBER, new FieldMetaData("localSystemSerialNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_STATE, new FieldMetaData("failoverState", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, DRFailoverState.class)));
    put(_Fields.FAILOVER_GROUP_ID, new FieldMetaData("failoverGroupId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_GROUP_NAME, new FieldMetaData("failoverGroupName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_GROUP_SOURCE_DIR, new FieldMetaData("failoverGroupSourceDir", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_GROUP_DEST_DIR, new FieldMetaData("failoverGroupDestDir", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_GROUP_SRM_TARGET_KEY, new FieldMetaData("failoverGroupSrmTargetKey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FAILOVER_VM_DIR, new FieldMetaData("failoverVmDir", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.SMFLAGS, new FieldMetaData("SMFlags", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.CURRENT_BYTE_OFFSET, new FieldMetaData("currentByteOffset", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.CURRENT_FILE_SIZE, new FieldMetaData("currentFileSize", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.REPL_FLAGS, new FieldMetaData("replFlags", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
  }});

  static {
    // Registers the map under this class in Thrift's global registry, where
    // FieldMetaData.getStructMetaDataMap can find it. It runs once at class initialisation, after
    // metaDataMap has been built by the field initialiser above it.
    FieldMetaData.addStructMetaDataMap(ReplStatusInfo.class, metaDataMap);
  }

  /**
   * A fresh instance has every object field null and every isset bit clear, so isSet reports
   * nothing present. Primitives still hold the Java defaults 0 and false, and write sends them
   * anyway.
   */
  public ReplStatusInfo() {
  }

  /**
   * Takes all 37 values in id order. Object arguments are stored by reference, so a list or
   * SnapshotGlobalId passed in stays shared with the caller. Null object arguments leave those
   * fields absent.
   */
  public ReplStatusInfo(
    ReplErrorCode errorCode,
    boolean connected,
    int lastConnectTime,
    int lastDisconnectTime,
    long syncTime,
    int replErrorNumber,
    String replErrorName,
    String replErrorDescription,
    String replErrorDetailedDescription,
    String replErrorText,
    long lastReplicatedSnapshotIdSourceOnly,
    String sourceIpAddressFromSource,
    List<Long> destFileIds,
    long destId,
    boolean source,
    String vmId,
    boolean enabled,
    String vmName,
    boolean isOneShot,
    String oneShotDestDir,
    String vcenterInstanceUUID,
    long creationTimeMs,
    SnapshotGlobalId lastReplicatedSnapshotGlobalId,
    String peerFilesystemUUID,
    String peerSystemSerialNumber,
    String localSystemSerialNumber,
    DRFailoverState failoverState,
    String failoverGroupId,
    String failoverGroupName,
    String failoverGroupSourceDir,
    String failoverGroupDestDir,
    String failoverGroupSrmTargetKey,
    String failoverVmDir,
    long SMFlags,
    long currentByteOffset,
    long currentFileSize,
    long replFlags)
  {
    // Delegates to the no-argument constructor first; the isset BitSet itself comes from the field
    // initialiser, which runs before either body.
    this();
    this.errorCode = errorCode;
    this.connected = connected;
    // Each primitive is marked set straight after assignment, so all 15 bits end up true even when
    // the value passed is 0 or false.
    setConnectedIsSet(true);
    this.lastConnectTime = lastConnectTime;
    setLastConnectTimeIsSet(true);
    this.lastDisconnectTime = lastDisconnectTime;
    setLastDisconnectTimeIsSet(true);
    this.syncTime = syncTime;
    setSyncTimeIsSet(true);
    this.replErrorNumber = replErrorNumber;
    setReplErrorNumberIsSet(true);
    this.replErrorName = replErrorName;
    this.replErrorDescription = replErrorDescription;
    this.replErrorDetailedDescription = replErrorDetailedDescription;
    this.replErrorText = replErrorText;
    this.lastReplicatedSnapshotIdSourceOnly = lastReplicatedSnapshotIdSourceOnly;
    setLastReplicatedSnapshotIdSourceOnlyIsSet(true);
    this.sourceIpAddressFromSource = sourceIpAddressFromSource;
    // Stored without copying, unlike the copy constructor, which builds a new ArrayList.
    this.destFileIds = destFileIds;
    this.destId = destId;
    setDestIdIsSet(true);
    this.source = source;
    setSourceIsSet(true);
    this.vmId = vmId;
    this.enabled = enabled;
    setEnabledIsSet(true);
    this.vmName = vmName;
    this.isOneShot = isOneShot;
    setIsOneShotIsSet(true);
    this.oneShotDestDir = oneShotDestDir;
    this.vcenterInstanceUUID = vcenterInstanceUUID;
    this.creationTimeMs = creationTimeMs;
    setCreationTimeMsIsSet(true);
    this.lastReplicatedSnapshotGlobalId = lastReplicatedSnapshotGlobalId;
    this.peerFilesystemUUID = peerFilesystemUUID;
    this.peerSystemSerialNumber = peerSystemSerialNumber;
    this.localSystemSerialNumber = localSystemSerialNumber;
    this.failoverState = failoverState;
    this.failoverGroupId = failoverGroupId;
    this.failoverGroupName = failoverGroupName;
    this.failoverGroupSourceDir = failoverGroupSourceDir;
    this.failoverGroupDestDir = failoverGroupDestDir;
    this.failoverGroupSrmTargetKey = failoverGroupSrmTargetKey;
    this.failoverVmDir = failoverVmDir;
    this.SMFlags = SMFlags;
    setSMFlagsIsSet(true);
    this.currentByteOffset = currentByteOffset;
    setCurrentByteOffsetIsSet(true);
    this.currentFileSize = currentFileSize;
    setCurrentFileSizeIsSet(true);
    this.replFlags = replFlags;
    setReplFlagsIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ReplStatusInfo(ReplStatusInfo other) {
    // The field initialiser has already made an empty BitSet. clear followed by or copies other's
    // bits exactly, including clear bits for primitives that hold values but were never marked
    // set.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Object fields are copied only when present. When other's is null, this instance keeps its
    // own default null, which has the same effect.
    if (other.isSetErrorCode()) {
      this.errorCode = other.errorCode;
    }
    // Primitive values are copied whatever their bit says. Their presence comes from the bits
    // copied at the start, so value and flag stay paired.
    this.connected = other.connected;
    this.lastConnectTime = other.lastConnectTime;
    this.lastDisconnectTime = other.lastDisconnectTime;
    this.syncTime = other.syncTime;
    this.replErrorNumber = other.replErrorNumber;
    // Strings are immutable, so sharing the reference is enough for a deep copy.
    if (other.isSetReplErrorName()) {
      this.replErrorName = other.replErrorName;
    }
    if (other.isSetReplErrorDescription()) {
      this.replErrorDescription = other.replErrorDescription;
    }
    if (other.isSetReplErrorDetailedDescription()) {
      this.replErrorDetailedDescription = other.replErrorDetailedDescription;
    }
    if (other.isSetReplErrorText()) {
      this.replErrorText = other.replErrorText;
    }
    this.lastReplicatedSnapshotIdSourceOnly = other.lastReplicatedSnapshotIdSourceOnly;
    if (other.isSetSourceIpAddressFromSource()) {
      this.sourceIpAddressFromSource = other.sourceIpAddressFromSource;
    }
    if (other.isSetDestFileIds()) {
      // A new list holding the same Long elements, so adding to or removing from the copy never
      // changes other's list. The Long values themselves are immutable and safe to share.
      List<Long> __this__destFileIds = new ArrayList<Long>();
      for (Long other_element : other.destFileIds) {
        __this__destFileIds.add(other_element);
      }
      this.destFileIds = __this__destFileIds;
    }
    this.destId = other.destId;
    this.source = other.source;
    if (other.isSetVmId()) {
      this.vmId = other.vmId;
    }
    this.enabled = other.enabled;
    if (other.isSetVmName()) {
      this.vmName = other.vmName;
    }
    this.isOneShot = other.isOneShot;
    if (other.isSetOneShotDestDir()) {
      this.oneShotDestDir = other.oneShotDestDir;
    }
    if (other.isSetVcenterInstanceUUID()) {
      this.vcenterInstanceUUID = other.vcenterInstanceUUID;
    }
    this.creationTimeMs = other.creationTimeMs;
    if (other.isSetLastReplicatedSnapshotGlobalId()) {
      // SnapshotGlobalId's copy constructor is used so that changes to the nested struct in one
      // instance do not show in the other.
      this.lastReplicatedSnapshotGlobalId = new SnapshotGlobalId(other.lastReplicatedSnapshotGlobalId);
    }
    if (other.isSetPeerFilesystemUUID()) {
      this.peerFilesystemUUID = other.peerFilesystemUUID;
    }
    if (other.isSetPeerSystemSerialNumber()) {
      this.peerSystemSerialNumber = other.peerSystemSerialNumber;
    }
    if (other.isSetLocalSystemSerialNumber()) {
      this.localSystemSerialNumber = other.localSystemSerialNumber;
    }
    if (other.isSetFailoverState()) {
      // Enum constants are singletons, so copying the reference is a full copy.
      this.failoverState = other.failoverState;
    }
    if (other.isSetFailoverGroupId()) {
      this.failoverGroupId = other.failoverGroupId;
    }
    if (other.isSetFailoverGroupName()) {
      this.failoverGroupName = other.failoverGroupName;
    }
    if (other.isSetFailoverGroupSourceDir()) {
      this.failoverGroupSourceDir = other.failoverGroupSourceDir;
    }
    if (other.isSetFailoverGroupDestDir()) {
      this.failoverGroupDestDir = other.failoverGroupDestDir;
    }
    if (other.isSetFailoverGroupSrmTargetKey()) {
      this.failoverGroupSrmTargetKey = other.failoverGroupSrmTargetKey;
    }
    if (other.isSetFailoverVmDir()) {
      this.failoverVmDir = other.failoverVmDir;
    }
    this.SMFlags = other.SMFlags;
    this.currentByteOffset = other.currentByteOffset;
    this.currentFileSize = other.currentFileSize;
    this.replFlags = other.replFlags;
  }

  public ReplStatusInfo deepCopy() {
    // Same as the copy constructor, under the name TBase callers expect.
    return new ReplStatusInfo(this);
  }

  /**
   * Returns the instance to the state of a newly constructed one: object fields null, all 15 isset
   * bits cleared, primitives 0 or false. The old destFileIds list is dropped rather than emptied,
   * so anyone still holding it keeps its elements.
   */
  public void clear() {
    this.errorCode = null;
    // Each bit is cleared together with its value, so isSet and compareTo see the reset state and
    // not a leftover flag.
    setConnectedIsSet(false);
    this.connected = false;
    setLastConnectTimeIsSet(false);
    this.lastConnectTime = 0;
    setLastDisconnectTimeIsSet(false);
    this.lastDisconnectTime = 0;
    setSyncTimeIsSet(false);
    this.syncTime = 0L;
    setReplErrorNumberIsSet(false);
    this.replErrorNumber = 0;
    this.replErrorName = null;
    this.replErrorDescription = null;
    this.replErrorDetailedDescription = null;
    this.replErrorText = null;
    setLastReplicatedSnapshotIdSourceOnlyIsSet(false);
    this.lastReplicatedSnapshotIdSourceOnly = 0L;
    this.sourceIpAddressFromSource = null;
    this.destFileIds = null;
    setDestIdIsSet(false);
    this.destId = 0L;
    setSourceIsSet(false);
    this.source = false;
    this.vmId = null;
    setEnabledIsSet(false);
    this.enabled = false;
    this.vmName = null;
    setIsOneShotIsSet(false);
    this.isOneShot = false;
    this.oneShotDestDir = null;
    this.vcenterInstanceUUID = null;
    setCreationTimeMsIsSet(false);
    this.creationTimeMs = 0L;
    this.lastReplicatedSnapshotGlobalId = null;
    this.peerFilesystemUUID = null;
    this.peerSystemSerialNumber = null;
    this.localSystemSerialNumber = null;
    this.failoverState = null;
    this.failoverGroupId = null;
    this.failoverGroupName = null;
    this.failoverGroupSourceDir = null;
    this.failoverGroupDestDir = null;
    this.failoverGroupSrmTargetKey = null;
    this.failoverVmDir = null;
    setSMFlagsIsSet(false);
    this.SMFlags = 0L;
    setCurrentByteOffsetIsSet(false);
    this.currentByteOffset = 0L;
    setCurrentFileSizeIsSet(false);
    this.currentFileSize = 0L;
    setReplFlagsIsSet(false);
    this.replFlags = 0L;
  }

  /**
   * Returns null when the field is absent, so callers must check before calling methods on the
   * result.
   */
  public ReplErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * Fluent setter that returns this so calls can be chained. Passing null has the same effect as
   * unsetErrorCode.
   */
  public ReplStatusInfo setErrorCode(ReplErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  /**
   * Presence of errorCode is its non-null state, so unsetting discards the value itself.
   */
  public void unsetErrorCode() {
    this.errorCode = null;
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return this.errorCode != null;
  }

  /**
   * Only false has an effect. setErrorCodeIsSet(true) cannot make a null value present; a value
   * has to be assigned through setErrorCode.
   */
  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.errorCode = null;
    }
  }

  /**
   * Returns the stored boolean even when bit 0 is clear, so false here can mean either absent or
   * explicitly false. Check isSetConnected to tell them apart.
   */
  public boolean isConnected() {
    return this.connected;
  }

  /**
   * Assigns the value and raises bit 0 in one step. This is what lets isSetConnected and compareTo
   * treat false as a real value rather than absence.
   */
  public ReplStatusInfo setConnected(boolean connected) {
    this.connected = connected;
    setConnectedIsSet(true);
    return this;
  }

  /**
   * Clears bit 0 but keeps the boolean. write still sends it and equals still compares it, while
   * isSet and compareTo treat the field as absent.
   */
  public void unsetConnected() {
    __isset_bit_vector.clear(__CONNECTED_ISSET_ID);
  }

  /** Returns true if field connected is set (has been assigned a value) and false otherwise */
  public boolean isSetConnected() {
    return __isset_bit_vector.get(__CONNECTED_ISSET_ID);
  }

  /**
   * Changes only the bit, never the stored value. setConnectedIsSet(true) marks whatever value is
   * currently held, false by default, as present.
   */
  public void setConnectedIsSet(boolean value) {
    __isset_bit_vector.set(__CONNECTED_ISSET_ID, value);
  }

  /**
   * Returns 0 both for a never-assigned field and for an explicit 0; isSetLastConnectTime
   * separates the two cases.
   */
  public int getLastConnectTime() {
    return this.lastConnectTime;
  }

  /**
   * Uses bit 1. The value travels as I32, so every int value, negatives included, round-trips
   * unchanged.
   */
  public ReplStatusInfo setLastConnectTime(int lastConnectTime) {
    this.lastConnectTime = lastConnectTime;
    setLastConnectTimeIsSet(true);
    return this;
  }

  /**
   * Clearing bit 1 keeps the number in place. A later setLastConnectTimeIsSet(true) makes the old
   * value count again without reassigning it.
   */
  public void unsetLastConnectTime() {
    __isset_bit_vector.clear(__LASTCONNECTTIME_ISSET_ID);
  }

  /** Returns true if field lastConnectTime is set (has been assigned a value) and false otherwise */
  public boolean isSetLastConnectTime() {
    return __isset_bit_vector.get(__LASTCONNECTTIME_ISSET_ID);
  }

  /**
   * Used by read and by the all-fields constructor to mark the field after storing a value.
   */
  public void setLastConnectTimeIsSet(boolean value) {
    __isset_bit_vector.set(__LASTCONNECTTIME_ISSET_ID, value);
  }

  public int getLastDisconnectTime() {
    return this.lastDisconnectTime;
  }

  /**
   * Uses bit 2. As with the other primitives, a value of 0 still counts as set once this runs.
   */
  public ReplStatusInfo setLastDisconnectTime(int lastDisconnectTime) {
    this.lastDisconnectTime = lastDisconnectTime;
    setLastDisconnectTimeIsSet(true);
    return this;
  }

  public void unsetLastDisconnectTime() {
    // Only bit 2 changes; the int keeps its last value, and write still sends it.
    __isset_bit_vector.clear(__LASTDISCONNECTTIME_ISSET_ID);
  }

  /** Returns true if field lastDisconnectTime is set (has been assigned a value) and false otherwise */
  public boolean isSetLastDisconnectTime() {
    return __isset_bit_vector.get(__LASTDISCONNECTTIME_ISSET_ID);
  }

  public void setLastDisconnectTimeIsSet(boolean value) {
    __isset_bit_vector.set(__LASTDISCONNECTTIME_ISSET_ID, value);
  }

  /**
   * Returns the raw 64-bit value whether or not bit 3 is set.
   */
  public long getSyncTime() {
    return this.syncTime;
  }

  /**
   * Uses bit 3. The value is written with writeI64, so the full long range is preserved.
   */
  public ReplStatusInfo setSyncTime(long syncTime) {
    this.syncTime = syncTime;
    setSyncTimeIsSet(true);
    return this;
  }

  /**
   * Clears bit 3 only; compareTo then treats the field as absent even though the long still holds
   * its value.
   */
  public void unsetSyncTime() {
    __isset_bit_vector.clear(__SYNCTIME_ISSET_ID);
  }

  /** Returns true if field syncTime is set (has been assigned a value) and false otherwise */
  public boolean isSetSyncTime() {
    return __isset_bit_vector.get(__SYNCTIME_ISSET_ID);
  }

  public void setSyncTimeIsSet(boolean value) {
    __isset_bit_vector.set(__SYNCTIME_ISSET_ID, value);
  }

  public int getReplErrorNumber() {
    return this.replErrorNumber;
  }

  /**
   * Uses bit 4. This int is stored apart from errorCode, so either one can be present without the
   * other.
   */
  public ReplStatusInfo setReplErrorNumber(int replErrorNumber) {
    this.replErrorNumber = replErrorNumber;
    setReplErrorNumberIsSet(true);
    return this;
  }

  /**
   * Leaves the int untouched and lowers bit 4, which compareTo and isSet read.
   */
  public void unsetReplErrorNumber() {
    __isset_bit_vector.clear(__REPLERRORNUMBER_ISSET_ID);
  }

  /** Returns true if field replErrorNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetReplErrorNumber() {
    return __isset_bit_vector.get(__REPLERRORNUMBER_ISSET_ID);
  }

  public void setReplErrorNumberIsSet(boolean value) {
    __isset_bit_vector.set(__REPLERRORNUMBER_ISSET_ID, value);
  }

  /**
   * Null when absent; an empty string is a present value.
   */
  public String getReplErrorName() {
    return this.replErrorName;
  }

  /**
   * Null is accepted and has the same effect as unsetReplErrorName, because presence is just the
   * reference being non-null.
   */
  public ReplStatusInfo setReplErrorName(String replErrorName) {
    this.replErrorName = replErrorName;
    return this;
  }

  /**
   * Drops the string, so the field is left out of the next write.
   */
  public void unsetReplErrorName() {
    this.replErrorName = null;
  }

  /** Returns true if field replErrorName is set (has been assigned a value) and false otherwise */
  public boolean isSetReplErrorName() {
    return this.replErrorName != null;
  }

  /**
   * Passing true does nothing; passing false nulls the string.
   */
  public void setReplErrorNameIsSet(boolean value) {
    if (!value) {
      this.replErrorName = null;
    }
  }

  public String getReplErrorDescription() {
    return this.replErrorDescription;
  }

  /**
   * Stores the reference as given; null means absent, and write then leaves field 8 out.
   */
  public ReplStatusInfo setReplErrorDescription(String replErrorDescription) {
    this.replErrorDescription = replErrorDescription;
    return this;
  }

  public void unsetReplErrorDescription() {
    this.replErrorDescription = null;
  }

  /** Returns true if field replErrorDescription is set (has been assigned a value) and false otherwise */
  public boolean isSetReplErrorDescription() {
    return this.replErrorDescription != null;
  }

  /**
   * As with every object field, only false has an effect.
   */
  public void setReplErrorDescriptionIsSet(boolean value) {
    if (!value) {
      this.replErrorDescription = null;
    }
  }

  public String getReplErrorDetailedDescription() {
    return this.replErrorDetailedDescription;
  }

  /**
   * Fluent setter for field 9; stores the reference directly, and null makes the field absent.
   */
  public ReplStatusInfo setReplErrorDetailedDescription(String replErrorDetailedDescription) {
    this.replErrorDetailedDescription = replErrorDetailedDescription;
    return this;
  }

  public void unsetReplErrorDetailedDescription() {
    this.replErrorDetailedDescription = null;
  }

  /** Returns true if field replErrorDetailedDescription is set (has been assigned a value) and false otherwise */
  public boolean isSetReplErrorDetailedDescription() {
    return this.replErrorDetailedDescription != null;
  }

  public void setReplErrorDetailedDescriptionIsSet(boolean value) {
    if (!value) {
      this.replErrorDetailedDescription = null;
    }
  }

  public String getReplErrorText() {
    return this.replErrorText;
  }

  /**
   * Fluent setter for field 10; an empty string is present and is written, while null is left out
   * of write.
   */
  public ReplStatusInfo setReplErrorText(String replErrorText) {
    this.replErrorText = replErrorText;
    return this;
  }

  public void unsetReplErrorText() {
    this.replErrorText = null;
  }

  /** Returns true if field replErrorText is set (has been assigned a value) and false otherwise */
  public boolean isSetReplErrorText() {
    return this.replErrorText != null;
  }

  /**
   * The true branch is empty because a non-null value already counts as present.
   */
  public void setReplErrorTextIsSet(boolean value) {
    if (!value) {
      this.replErrorText = null;
    }
  }

  /**
   * Returns the stored long even when bit 5 is clear.
   */
  public long getLastReplicatedSnapshotIdSourceOnly() {
    return this.lastReplicatedSnapshotIdSourceOnly;
  }

  /**
   * Uses bit 5. Like the other I64 fields it round-trips every long value.
   */
  public ReplStatusInfo setLastReplicatedSnapshotIdSourceOnly(long lastReplicatedSnapshotIdSourceOnly) {
    this.lastReplicatedSnapshotIdSourceOnly = lastReplicatedSnapshotIdSourceOnly;
    setLastReplicatedSnapshotIdSourceOnlyIsSet(true);
    return this;
  }

  /**
   * Clears bit 5 and keeps the value, which write still sends.
   */
  public void unsetLastReplicatedSnapshotIdSourceOnly() {
    __isset_bit_vector.clear(__LASTREPLICATEDSNAPSHOTIDSOURCEONLY_ISSET_ID);
  }

  /** Returns true if field lastReplicatedSnapshotIdSourceOnly is set (has been assigned a value) and false otherwise */
  public boolean isSetLastReplicatedSnapshotIdSourceOnly() {
    return __isset_bit_vector.get(__LASTREPLICATEDSNAPSHOTIDSOURCEONLY_ISSET_ID);
  }

  /**
   * Sets or clears bit 5 without touching the value.
   */
  public void setLastReplicatedSnapshotIdSourceOnlyIsSet(boolean value) {
    __isset_bit_vector.set(__LASTREPLICATEDSNAPSHOTIDSOURCEONLY_ISSET_ID, value);
  }

  public String getSourceIpAddressFromSource() {
    return this.sourceIpAddressFromSource;
  }

  /**
   * Null unsets; any other string, empty included, is stored and sent as field 12 without checks
   * on its contents.
   */
  public ReplStatusInfo setSourceIpAddressFromSource(String sourceIpAddressFromSource) {
    this.sourceIpAddressFromSource = sourceIpAddressFromSource;
    return this;
  }

  public void unsetSourceIpAddressFromSource() {
    this.sourceIpAddressFromSource = null;
  }

  /** Returns true if field sourceIpAddressFromSource is set (has been assigned a value) and false otherwise */
  public boolean isSetSourceIpAddressFromSource() {
    return this.sourceIpAddressFromSource != null;
  }

  public void setSourceIpAddressFromSourceIsSet(boolean value) {
    if (!value) {
      this.sourceIpAddressFromSource = null;
    }
  }

  /**
   * Treats an absent list as empty: null gives 0. An absent list and an empty one both report size
   * 0, while isSetDestFileIds answers false and true respectively.
   */
  public int getDestFileIdsSize() {
    return (this.destFileIds == null) ? 0 : this.destFileIds.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is absent, so callers must check before
   * looping.
   */
  public Iterator<Long> getDestFileIdsIterator() {
    return (this.destFileIds == null) ? null : this.destFileIds.iterator();
  }

  /**
   * Creates the list on first use, which also makes the field present. The long is autoboxed to
   * Long before it is appended.
   */
  public void addToDestFileIds(long elem) {
    if (this.destFileIds == null) {
      this.destFileIds = new ArrayList<Long>();
    }
    this.destFileIds.add(elem);
  }

  /**
   * Returns the live list, so changes made through it show up in this struct and in later writes.
   */
  public List<Long> getDestFileIds() {
    return this.destFileIds;
  }

  /**
   * Keeps the caller's list by reference. Null makes the field absent.
   */
  public ReplStatusInfo setDestFileIds(List<Long> destFileIds) {
    this.destFileIds = destFileIds;
    return this;
  }

  /**
   * Drops only the reference. The old list object is not emptied, so holders of it keep its
   * elements.
   */
  public void unsetDestFileIds() {
    this.destFileIds = null;
  }

  /** Returns true if field destFileIds is set (has been assigned a value) and false otherwise */
  public boolean isSetDestFileIds() {
    return this.destFileIds != null;
  }

  /**
   * False nulls the list; true leaves it as it is, whether null or not.
   */
  public void setDestFileIdsIsSet(boolean value) {
    if (!value) {
      this.destFileIds = null;
    }
  }

  /**
   * Returns the long even when bit 6 is clear, 0 by default.
   */
  public long getDestId() {
    return this.destId;
  }

  /**
   * Uses bit 6. The metadata marks this value with the typedef name ReplDestinationId, but it is
   * an ordinary long here.
   */
  public ReplStatusInfo setDestId(long destId) {
    this.destId = destId;
    setDestIdIsSet(true);
    return this;
  }

  /**
   * Bit 6 goes down and the long stays, so the field keeps being written.
   */
  public void unsetDestId() {
    __isset_bit_vector.clear(__DESTID_ISSET_ID);
  }

  /** Returns true if field destId is set (has been assigned a value) and false otherwise */
  public boolean isSetDestId() {
    return __isset_bit_vector.get(__DESTID_ISSET_ID);
  }

  public void setDestIdIsSet(boolean value) {
    __isset_bit_vector.set(__DESTID_ISSET_ID, value);
  }

  /**
   * Like the other boolean getters, false is ambiguous until isSetSource is checked.
   */
  public boolean isSource() {
    return this.source;
  }

  /**
   * Uses bit 7.
   */
  public ReplStatusInfo setSource(boolean source) {
    this.source = source;
    setSourceIsSet(true);
    return this;
  }

  /**
   * Only bit 7 is cleared; equals still compares the stored boolean.
   */
  public void unsetSource() {
    __isset_bit_vector.clear(__SOURCE_ISSET_ID);
  }

  /** Returns true if field source is set (has been assigned a value) and false otherwise */
  public boolean isSetSource() {
    return __isset_bit_vector.get(__SOURCE_ISSET_ID);
  }

  public void setSourceIsSet(boolean value) {
    __isset_bit_vector.set(__SOURCE_ISSET_ID, value);
  }

  public String getVmId() {
    return this.vmId;
  }

  /**
   * Null unsets field 16; any other string is stored by reference.
   */
  public ReplStatusInfo setVmId(String vmId) {
    this.vmId = vmId;
    return this;
  }

  public void unsetVmId() {
    this.vmId = null;
  }

  /** Returns true if field vmId is set (has been assigned a value) and false otherwise */
  public boolean isSetVmId() {
    return this.vmId != null;
  }

  /**
   * False nulls vmId; true is ignored.
   */
  public void setVmIdIsSet(boolean value) {
    if (!value) {
      this.vmId = null;
    }
  }

  /**
   * Returns the stored flag regardless of bit 8.
   */
  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Uses bit 8.
   */
  public ReplStatusInfo setEnabled(boolean enabled) {
    this.enabled = enabled;
    setEnabledIsSet(true);
    return this;
  }

  /**
   * Clears bit 8 only; the boolean is still written and still compared by equals.
   */
  public void unsetEnabled() {
    __isset_bit_vector.clear(__ENABLED_ISSET_ID);
  }

  /** Returns true if field enabled is set (has been assigned a value) and false otherwise */
  public boolean isSetEnabled() {
    return __isset_bit_vector.get(__ENABLED_ISSET_ID);
  }

  public void setEnabledIsSet(boolean value) {
    __isset_bit_vector.set(__ENABLED_ISSET_ID, value);
  }

  public String getVmName() {
    return this.vmName;
  }

  /**
   * Stores the reference; null makes field 18 absent and it is then left out of write.
   */
  public ReplStatusInfo setVmName(String vmName) {
    this.vmName = vmName;
    return this;
  }

  public void unsetVmName() {
    this.vmName = null;
  }

  /** Returns true if field vmName is set (has been assigned a value) and false otherwise */
  public boolean isSetVmName() {
    return this.vmName != null;
  }

  public void setVmNameIsSet(boolean value) {
    if (!value) {
      this.vmName = null;
    }
  }

  /**
   * The getter keeps the is prefix of boolean getters even though the field name already starts
   * with is.
   */
  public boolean isIsOneShot() {
    return this.isOneShot;
  }

  /**
   * Uses bit 9.
   */
  public ReplStatusInfo setIsOneShot(boolean isOneShot) {
    this.isOneShot = isOneShot;
    setIsOneShotIsSet(true);
    return this;
  }

  /**
   * Clears bit 9 and leaves the boolean as it was.
   */
  public void unsetIsOneShot() {
    __isset_bit_vector.clear(__ISONESHOT_ISSET_ID);
  }

  /** Returns true if field isOneShot is set (has been assigned a value) and false otherwise */
  public boolean isSetIsOneShot() {
    return __isset_bit_vector.get(__ISONESHOT_ISSET_ID);
  }

  /**
   * Sets or clears bit 9 without changing isOneShot.
   */
  public void setIsOneShotIsSet(boolean value) {
    __isset_bit_vector.set(__ISONESHOT_ISSET_ID, value);
  }

  public String getOneShotDestDir() {
    return this.oneShotDestDir;
  }

  /**
   * Stored as given; no check ties it to isOneShot, so either can be present without the other.
   */
  public ReplStatusInfo setOneShotDestDir(String oneShotDestDir) {
    this.oneShotDestDir = oneShotDestDir;
    return this;
  }

  public void unsetOneShotDestDir() {
    this.oneShotDestDir = null;
  }

  /** Returns true if field oneShotDestDir is set (has been assigned a value) and false otherwise */
  public boolean isSetOneShotDestDir() {
    return this.oneShotDestDir != null;
  }

  /**
   * Only false has an effect, nulling the string.
   */
  public void setOneShotDestDirIsSet(boolean value) {
    if (!value) {
      this.oneShotDestDir = null;
    }
  }

  public String getVcenterInstanceUUID() {
    return this.vcenterInstanceUUID;
  }

  /**
   * No format check is applied; any string, including an empty one, is stored and sent as field
   * 21.
   */
  public ReplStatusInfo setVcenterInstanceUUID(String vcenterInstanceUUID) {
    this.vcenterInstanceUUID = vcenterInstanceUUID;
    return this;
  }

  public void unsetVcenterInstanceUUID() {
    this.vcenterInstanceUUID = null;
  }

  /** Returns true if field vcenterInstanceUUID is set (has been assigned a value) and false otherwise */
  public boolean isSetVcenterInstanceUUID() {
    return this.vcenterInstanceUUID != null;
  }

  public void setVcenterInstanceUUIDIsSet(boolean value) {
    if (!value) {
      this.vcenterInstanceUUID = null;
    }
  }

  /**
   * Returns the stored long even when bit 10 is clear.
   */
  public long getCreationTimeMs() {
    return this.creationTimeMs;
  }

  /**
   * Uses bit 10.
   */
  public ReplStatusInfo setCreationTimeMs(long creationTimeMs) {
    this.creationTimeMs = creationTimeMs;
    setCreationTimeMsIsSet(true);
    return this;
  }

  /**
   * Clears bit 10, leaving the long in place for write.
   */
  public void unsetCreationTimeMs() {
    __isset_bit_vector.clear(__CREATIONTIMEMS_ISSET_ID);
  }

  /** Returns true if field creationTimeMs is set (has been assigned a value) and false otherwise */
  public boolean isSetCreationTimeMs() {
    return __isset_bit_vector.get(__CREATIONTIMEMS_ISSET_ID);
  }

  public void setCreationTimeMsIsSet(boolean value) {
    __isset_bit_vector.set(__CREATIONTIMEMS_ISSET_ID, value);
  }

  /**
   * Returns the live nested struct, so changes made through it show in this instance.
   */
  public SnapshotGlobalId getLastReplicatedSnapshotGlobalId() {
    return this.lastReplicatedSnapshotGlobalId;
  }

  /**
   * Stores the given struct by reference; later changes made to it through another reference also
   * show here.
   */
  public ReplStatusInfo setLastReplicatedSnapshotGlobalId(SnapshotGlobalId lastReplicatedSnapshotGlobalId) {
    this.lastReplicatedSnapshotGlobalId = lastReplicatedSnapshotGlobalId;
    return this;
  }

  public void unsetLastReplicatedSnapshotGlobalId() {
    this.lastReplicatedSnapshotGlobalId = null;
  }

  /** Returns true if field lastReplicatedSnapshotGlobalId is set (has been assigned a value) and false otherwise */
  public boolean isSetLastReplicatedSnapshotGlobalId() {
    return this.lastReplicatedSnapshotGlobalId != null;
  }

  /**
   * False nulls the nested struct; true has no effect.
   */
  public void setLastReplicatedSnapshotGlobalIdIsSet(boolean value) {
    if (!value) {
      this.lastReplicatedSnapshotGlobalId = null;
    }
  }

  public String getPeerFilesystemUUID() {
    return this.peerFilesystemUUID;
  }

  /**
   * Null unsets field 24; the string is stored without checks.
   */
  public ReplStatusInfo setPeerFilesystemUUID(String peerFilesystemUUID) {
    this.peerFilesystemUUID = peerFilesystemUUID;
    return this;
  }

  public void unsetPeerFilesystemUUID() {
    this.peerFilesystemUUID = null;
  }

  /** Returns true if field peerFilesystemUUID is set (has been assigned a value) and false otherwise */
  public boolean isSetPeerFilesystemUUID() {
    return this.peerFilesystemUUID != null;
  }

  public void setPeerFilesystemUUIDIsSet(boolean value) {
    if (!value) {
      this.peerFilesystemUUID = null;
    }
  }

  public String getPeerSystemSerialNumber() {
    return this.peerSystemSerialNumber;
  }

  /**
   * Null unsets field 25; the string is stored as given.
   */
  public ReplStatusInfo setPeerSystemSerialNumber(String peerSystemSerialNumber) {
    this.peerSystemSerialNumber = peerSystemSerialNumber;
    return this;
  }

  public void unsetPeerSystemSerialNumber() {
    this.peerSystemSerialNumber = null;
  }

  /** Returns true if field peerSystemSerialNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetPeerSystemSerialNumber() {
    return this.peerSystemSerialNumber != null;
  }

  public void setPeerSystemSerialNumberIsSet(boolean value) {
    if (!value) {
      this.peerSystemSerialNumber = null;
    }
  }

  public String getLocalSystemSerialNumber() {
    return this.localSystemSerialNumber;
  }

  /**
   * Null unsets field 26; the string is stored as given.
   */
  public ReplStatusInfo setLocalSystemSerialNumber(String localSystemSerialNumber) {
    this.localSystemSerialNumber = localSystemSerialNumber;
    return this;
  }

  public void unsetLocalSystemSerialNumber() {
    this.localSystemSerialNumber = null;
  }

  /** Returns true if field localSystemSerialNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetLocalSystemSerialNumber() {
    return this.localSystemSerialNumber != null;
  }

  public void setLocalSystemSerialNumberIsSet(boolean value) {
    if (!value) {
      this.localSystemSerialNumber = null;
    }
  }

  /**
   * Null when absent. read can also leave it null, since it stores whatever findByValue returns.
   */
  public DRFailoverState getFailoverState() {
    return this.failoverState;
  }

  /**
   * Enum constants are stored by reference; null makes field 27 absent.
   */
  public ReplStatusInfo setFailoverState(DRFailoverState failoverState) {
    this.failoverState = failoverState;
    return this;
  }

  public void unsetFailoverState() {
    this.failoverState = null;
  }

  /** Returns true if field failoverState is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverState() {
    return this.failoverState != null;
  }

  /**
   * Passing false nulls the enum; true leaves it alone.
   */
  public void setFailoverStateIsSet(boolean value) {
    if (!value) {
      this.failoverState = null;
    }
  }

  public String getFailoverGroupId() {
    return this.failoverGroupId;
  }

  /**
   * Fields 28 to 33 all follow the object pattern: present when non-null, written only when
   * non-null.
   */
  public ReplStatusInfo setFailoverGroupId(String failoverGroupId) {
    this.failoverGroupId = failoverGroupId;
    return this;
  }

  public void unsetFailoverGroupId() {
    this.failoverGroupId = null;
  }

  /** Returns true if field failoverGroupId is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverGroupId() {
    return this.failoverGroupId != null;
  }

  public void setFailoverGroupIdIsSet(boolean value) {
    if (!value) {
      this.failoverGroupId = null;
    }
  }

  public String getFailoverGroupName() {
    return this.failoverGroupName;
  }

  /**
   * Stores the reference for field 29; null unsets it.
   */
  public ReplStatusInfo setFailoverGroupName(String failoverGroupName) {
    this.failoverGroupName = failoverGroupName;
    return this;
  }

  public void unsetFailoverGroupName() {
    this.failoverGroupName = null;
  }

  /** Returns true if field failoverGroupName is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverGroupName() {
    return this.failoverGroupName != null;
  }

  public void setFailoverGroupNameIsSet(boolean value) {
    if (!value) {
      this.failoverGroupName = null;
    }
  }

  public String getFailoverGroupSourceDir() {
    return this.failoverGroupSourceDir;
  }

  /**
   * Stores the reference for field 30; null unsets it.
   */
  public ReplStatusInfo setFailoverGroupSourceDir(String failoverGroupSourceDir) {
    this.failoverGroupSourceDir = failoverGroupSourceDir;
    return this;
  }

  public void unsetFailoverGroupSourceDir() {
    this.failoverGroupSourceDir = null;
  }

  /** Returns true if field failoverGroupSourceDir is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverGroupSourceDir() {
    return this.failoverGroupSourceDir != null;
  }

  public void setFailoverGroupSourceDirIsSet(boolean value) {
    if (!value) {
      this.failoverGroupSourceDir = null;
    }
  }

  public String getFailoverGroupDestDir() {
    return this.failoverGroupDestDir;
  }

  /**
   * Stores the reference for field 31; null unsets it.
   */
  public ReplStatusInfo setFailoverGroupDestDir(String failoverGroupDestDir) {
    this.failoverGroupDestDir = failoverGroupDestDir;
    return this;
  }

  public void unsetFailoverGroupDestDir() {
    this.failoverGroupDestDir = null;
  }

  /** Returns true if field failoverGroupDestDir is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverGroupDestDir() {
    return this.failoverGroupDestDir != null;
  }

  public void setFailoverGroupDestDirIsSet(boolean value) {
    if (!value) {
      this.failoverGroupDestDir = null;
    }
  }

  public String getFailoverGroupSrmTargetKey() {
    return this.failoverGroupSrmTargetKey;
  }

  /**
   * Stores the reference for field 32; null unsets it.
   */
  public ReplStatusInfo setFailoverGroupSrmTargetKey(String failoverGroupSrmTargetKey) {
    this.failoverGroupSrmTargetKey = failoverGroupSrmTargetKey;
    return this;
  }

  public void unsetFailoverGroupSrmTargetKey() {
    this.failoverGroupSrmTargetKey = null;
  }

  /** Returns true if field failoverGroupSrmTargetKey is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverGroupSrmTargetKey() {
    return this.failoverGroupSrmTargetKey != null;
  }

  public void setFailoverGroupSrmTargetKeyIsSet(boolean value) {
    if (!value) {
      this.failoverGroupSrmTargetKey = null;
    }
  }

  public String getFailoverVmDir() {
    return this.failoverVmDir;
  }

  /**
   * Stores the reference for field 33; null unsets it.
   */
  public ReplStatusInfo setFailoverVmDir(String failoverVmDir) {
    this.failoverVmDir = failoverVmDir;
    return this;
  }

  public void unsetFailoverVmDir() {
    this.failoverVmDir = null;
  }

  /** Returns true if field failoverVmDir is set (has been assigned a value) and false otherwise */
  public boolean isSetFailoverVmDir() {
    return this.failoverVmDir != null;
  }

  public void setFailoverVmDirIsSet(boolean value) {
    if (!value) {
      this.failoverVmDir = null;
    }
  }

  /**
   * Returns the raw 64-bit value. This struct does not read or interpret any of its individual
   * bits.
   */
  public long getSMFlags() {
    return this.SMFlags;
  }

  /**
   * Uses bit 11.
   */
  public ReplStatusInfo setSMFlags(long SMFlags) {
    this.SMFlags = SMFlags;
    setSMFlagsIsSet(true);
    return this;
  }

  /**
   * Clears bit 11 and leaves the value, which is still written.
   */
  public void unsetSMFlags() {
    __isset_bit_vector.clear(__SMFLAGS_ISSET_ID);
  }

  /** Returns true if field SMFlags is set (has been assigned a value) and false otherwise */
  public boolean isSetSMFlags() {
    return __isset_bit_vector.get(__SMFLAGS_ISSET_ID);
  }

  public void setSMFlagsIsSet(boolean value) {
    __isset_bit_vector.set(__SMFLAGS_ISSET_ID, value);
  }

  /**
   * Returns the long whether or not bit 12 is set.
   */
  public long getCurrentByteOffset() {
    return this.currentByteOffset;
  }

  /**
   * Uses bit 12.
   */
  public ReplStatusInfo setCurrentByteOffset(long currentByteOffset) {
    this.currentByteOffset = currentByteOffset;
    setCurrentByteOffsetIsSet(true);
    return this;
  }

  /**
   * Clears bit 12 only.
   */
  public void unsetCurrentByteOffset() {
    __isset_bit_vector.clear(__CURRENTBYTEOFFSET_ISSET_ID);
  }

  /** Returns true if field currentByteOffset is set (has been assigned a value) and false otherwise */
  public boolean isSetCurrentByteOffset() {
    return __isset_bit_vector.get(__CURRENTBYTEOFFSET_ISSET_ID);
  }

  public void setCurrentByteOffsetIsSet(boolean value) {
    __isset_bit_vector.set(__CURRENTBYTEOFFSET_ISSET_ID, value);
  }

  /**
   * Returns the long whether or not bit 13 is set.
   */
  public long getCurrentFileSize() {
    return this.currentFileSize;
  }

  /**
   * Uses bit 13. Nothing here checks this value against currentByteOffset.
   */
  public ReplStatusInfo setCurrentFileSize(long currentFileSize) {
    this.currentFileSize = currentFileSize;
    setCurrentFileSizeIsSet(true);
    return this;
  }

  /**
   * Clears bit 13 only.
   */
  public void unsetCurrentFileSize() {
    __isset_bit_vector.clear(__CURRENTFILESIZE_ISSET_ID);
  }

  /** Returns true if field currentFileSize is set (has been assigned a value) and false otherwise */
  public boolean isSetCurrentFileSize() {
    return __isset_bit_vector.get(__CURRENTFILESIZE_ISSET_ID);
  }

  public void setCurrentFileSizeIsSet(boolean value) {
    __isset_bit_vector.set(__CURRENTFILESIZE_ISSET_ID, value);
  }

  /**
   * Returns the raw long whatever bit 14 says; individual flag bits are left to callers.
   */
  public long getReplFlags() {
    return this.replFlags;
  }

  /**
   * Uses bit 14, the highest position in the isset vector.
   */
  public ReplStatusInfo setReplFlags(long replFlags) {
    this.replFlags = replFlags;
    setReplFlagsIsSet(true);
    return this;
  }

  /**
   * Clears bit 14 and keeps the stored value.
   */
  public void unsetReplFlags() {
    __isset_bit_vector.clear(__REPLFLAGS_ISSET_ID);
  }

  /** Returns true if field replFlags is set (has been assigned a value) and false otherwise */
  public boolean isSetReplFlags() {
    return __isset_bit_vector.get(__REPLFLAGS_ISSET_ID);
  }

  public void setReplFlagsIsSet(boolean value) {
    __isset_bit_vector.set(__REPLFLAGS_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields. Null routes to the field's unset method; anything else is
   * cast to the field's boxed type and handed to the typed setter. A value of the wrong type
   * throws ClassCastException, and a null field throws NullPointerException from the switch.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        // The cast accepts only a ReplErrorCode; an Integer wire value has to be converted by the
        // caller first.
        setErrorCode((ReplErrorCode)value);
      }
      break;

    case CONNECTED:
      if (value == null) {
        unsetConnected();
      } else {
        // Unboxing the Boolean feeds setConnected a primitive, which raises bit 0 just like a
        // direct call.
        setConnected((Boolean)value);
      }
      break;

    case LAST_CONNECT_TIME:
      if (value == null) {
        unsetLastConnectTime();
      } else {
        // Requires an Integer; a Long for this I32 field fails the cast rather than being
        // narrowed.
        setLastConnectTime((Integer)value);
      }
      break;

    case LAST_DISCONNECT_TIME:
      if (value == null) {
        unsetLastDisconnectTime();
      } else {
        setLastDisconnectTime((Integer)value);
      }
      break;

    case SYNC_TIME:
      if (value == null) {
        unsetSyncTime();
      } else {
        // Requires a Long; an Integer fails the cast even though it would fit.
        setSyncTime((Long)value);
      }
      break;

    case REPL_ERROR_NUMBER:
      if (value == null) {
        unsetReplErrorNumber();
      } else {
        setReplErrorNumber((Integer)value);
      }
      break;

    case REPL_ERROR_NAME:
      if (value == null) {
        unsetReplErrorName();
      } else {
        setReplErrorName((String)value);
      }
      break;

    case REPL_ERROR_DESCRIPTION:
      if (value == null) {
        unsetReplErrorDescription();
      } else {
        setReplErrorDescription((String)value);
      }
      break;

    case REPL_ERROR_DETAILED_DESCRIPTION:
      if (value == null) {
        unsetReplErrorDetailedDescription();
      } else {
        setReplErrorDetailedDescription((String)value);
      }
      break;

    case REPL_ERROR_TEXT:
      if (value == null) {
        unsetReplErrorText();
      } else {
        setReplErrorText((String)value);
      }
      break;

    case LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY:
      if (value == null) {
        unsetLastReplicatedSnapshotIdSourceOnly();
      } else {
        // The Long is unboxed, and the setter raises bit 5.
        setLastReplicatedSnapshotIdSourceOnly((Long)value);
      }
      break;

    case SOURCE_IP_ADDRESS_FROM_SOURCE:
      if (value == null) {
        unsetSourceIpAddressFromSource();
      } else {
        setSourceIpAddressFromSource((String)value);
      }
      break;

    case DEST_FILE_IDS:
      if (value == null) {
        unsetDestFileIds();
      } else {
        // The cast checks only that the value is a List; element types are not checked here, and
        // the list is stored without copying.
        setDestFileIds((List<Long>)value);
      }
      break;

    case DEST_ID:
      if (value == null) {
        unsetDestId();
      } else {
        // The Long is unboxed, and the setter raises bit 6.
        setDestId((Long)value);
      }
      break;

    case SOURCE:
      if (value == null) {
        unsetSource();
      } else {
        setSource((Boolean)value);
      }
      break;

    case VM_ID:
      if (value == null) {
        unsetVmId();
      } else {
        setVmId((String)value);
      }
      break;

    case ENABLED:
      if (value == null) {
        unsetEnabled();
      } else {
        setEnabled((Boolean)value);
      }
      break;

    case VM_NAME:
      if (value == null) {
        unsetVmName();
      } else {
        setVmName((String)value);
      }
      break;

    case IS_ONE_SHOT:
      if (value == null) {
        unsetIsOneShot();
      } else {
        setIsOneShot((Boolean)value);
      }
      break;

    case ONE_SHOT_DEST_DIR:
      if (value == null) {
        unsetOneShotDestDir();
      } else {
        setOneShotDestDir((String)value);
      }
      break;

    case VCENTER_INSTANCE_UUID:
      if (value == null) {
        unsetVcenterInstanceUUID();
      } else {
        setVcenterInstanceUUID((String)value);
      }
      break;

    case CREATION_TIME_MS:
      if (value == null) {
        unsetCreationTimeMs();
      } else {
        setCreationTimeMs((Long)value);
      }
      break;

    case LAST_REPLICATED_SNAPSHOT_GLOBAL_ID:
      if (value == null) {
        unsetLastReplicatedSnapshotGlobalId();
      } else {
        // The nested struct is stored by reference, the same as calling the typed setter.
        setLastReplicatedSnapshotGlobalId((SnapshotGlobalId)value);
      }
      break;

    case PEER_FILESYSTEM_UUID:
      if (value == null) {
        unsetPeerFilesystemUUID();
      } else {
        setPeerFilesystemUUID((String)value);
      }
      break;

    case PEER_SYSTEM_SERIAL_NUMBER:
      if (value == null) {
        unsetPeerSystemSerialNumber();
      } else {
        setPeerSystemSerialNumber((String)value);
      }
      break;

    case LOCAL_SYSTEM_SERIAL_NUMBER:
      if (value == null) {
        unsetLocalSystemSerialNumber();
      } else {
        setLocalSystemSerialNumber((String)value);
      }
      break;

    case FAILOVER_STATE:
      if (value == null) {
        unsetFailoverState();
      } else {
        // Requires a DRFailoverState constant; its integer value is not accepted here.
        setFailoverState((DRFailoverState)value);
      }
      break;

    case FAILOVER_GROUP_ID:
      if (value == null) {
        unsetFailoverGroupId();
      } else {
        setFailoverGroupId((String)value);
      }
      break;

    case FAILOVER_GROUP_NAME:
      if (value == null) {
        unsetFailoverGroupName();
      } else {
        setFailoverGroupName((String)value);
      }
      break;

    case FAILOVER_GROUP_SOURCE_DIR:
      if (value == null) {
        unsetFailoverGroupSourceDir();
      } else {
        setFailoverGroupSourceDir((String)value);
      }
      break;

    case FAILOVER_GROUP_DEST_DIR:
      if (value == null) {
        unsetFailoverGroupDestDir();
      } else {
        setFailoverGroupDestDir((String)value);
      }
      break;

    case FAILOVER_GROUP_SRM_TARGET_KEY:
      if (value == null) {
        unsetFailoverGroupSrmTargetKey();
      } else {
        setFailoverGroupSrmTargetKey((String)value);
      }
      break;

    case FAILOVER_VM_DIR:
      if (value == null) {
        unsetFailoverVmDir();
      } else {
        setFailoverVmDir((String)value);
      }
      break;

    case SMFLAGS:
      if (value == null) {
        unsetSMFlags();
      } else {
        // Unboxes into setSMFlags, which raises bit 11.
        setSMFlags((Long)value);
      }
      break;

    case CURRENT_BYTE_OFFSET:
      if (value == null) {
        unsetCurrentByteOffset();
      } else {
        setCurrentByteOffset((Long)value);
      }
      break;

    case CURRENT_FILE_SIZE:
      if (value == null) {
        unsetCurrentFileSize();
      } else {
        setCurrentFileSize((Long)value);
      }
      break;

    case REPL_FLAGS:
      if (value == null) {
        unsetReplFlags();
      } else {
        // The last case; a constant without a case here would fall through silently, leaving the
        // struct unchanged.
        setReplFlags((Long)value);
      }
      break;

    }
  }

  /**
   * Generic getter. Object fields come back as stored, possibly null. Primitives are boxed even
   * when their isset bit is clear, so a returned 0 or false does not prove the field was set; use
   * isSet to tell.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ERROR_CODE:
      return getErrorCode();

    case CONNECTED:
      // Boxed via Boolean.valueOf, which returns one of two shared instances.
      return Boolean.valueOf(isConnected());

    case LAST_CONNECT_TIME:
      return Integer.valueOf(getLastConnectTime());

    case LAST_DISCONNECT_TIME:
      return Integer.valueOf(getLastDisconnectTime());

    case SYNC_TIME:
      return Long.valueOf(getSyncTime());

    case REPL_ERROR_NUMBER:
      return Integer.valueOf(getReplErrorNumber());

    case REPL_ERROR_NAME:
      return getReplErrorName();

    case REPL_ERROR_DESCRIPTION:
      return getReplErrorDescription();

    case REPL_ERROR_DETAILED_DESCRIPTION:
      return getReplErrorDetailedDescription();

    case REPL_ERROR_TEXT:
      return getReplErrorText();

    case LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY:
      return Long.valueOf(getLastReplicatedSnapshotIdSourceOnly());

    case SOURCE_IP_ADDRESS_FROM_SOURCE:
      return getSourceIpAddressFromSource();

    // Returns the live list rather than a copy, so changes made through it reach this struct.
    case DEST_FILE_IDS:
      return getDestFileIds();

    case DEST_ID:
      return Long.valueOf(getDestId());

    case SOURCE:
      return Boolean.valueOf(isSource());

    case VM_ID:
      return getVmId();

    case ENABLED:
      return Boolean.valueOf(isEnabled());

    case VM_NAME:
      return getVmName();

    case IS_ONE_SHOT:
      return Boolean.valueOf(isIsOneShot());

    case ONE_SHOT_DEST_DIR:
      return getOneShotDestDir();

    case VCENTER_INSTANCE_UUID:
      return getVcenterInstanceUUID();

    case CREATION_TIME_MS:
      return Long.valueOf(getCreationTimeMs());

    case LAST_REPLICATED_SNAPSHOT_GLOBAL_ID:
      // Returns the nested struct itself, not a copy.
      return getLastReplicatedSnapshotGlobalId();

    case PEER_FILESYSTEM_UUID:
      return getPeerFilesystemUUID();

    case PEER_SYSTEM_SERIAL_NUMBER:
      return getPeerSystemSerialNumber();

    case LOCAL_SYSTEM_SERIAL_NUMBER:
      return getLocalSystemSerialNumber();

    case FAILOVER_STATE:
      return getFailoverState();

    case FAILOVER_GROUP_ID:
      return getFailoverGroupId();

    case FAILOVER_GROUP_NAME:
      return getFailoverGroupName();

    case FAILOVER_GROUP_SOURCE_DIR:
      return getFailoverGroupSourceDir();

    case FAILOVER_GROUP_DEST_DIR:
      return getFailoverGroupDestDir();

    case FAILOVER_GROUP_SRM_TARGET_KEY:
      return getFailoverGroupSrmTargetKey();

    case FAILOVER_VM_DIR:
      return getFailoverVmDir();

    case SMFLAGS:
      return Long.valueOf(getSMFlags());

    case CURRENT_BYTE_OFFSET:
      return Long.valueOf(getCurrentByteOffset());

    case CURRENT_FILE_SIZE:
      return Long.valueOf(getCurrentFileSize());

    case REPL_FLAGS:
      return Long.valueOf(getReplFlags());

    }
    // Reached only if a constant had no case above. With all 37 listed, a null field fails earlier
    // with NullPointerException at the switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected here with an explicit
    // IllegalArgumentException before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ERROR_CODE:
      // Object fields report non-null; primitive fields report their isset bit.
      return isSetErrorCode();
    case CONNECTED:
      return isSetConnected();
    case LAST_CONNECT_TIME:
      return isSetLastConnectTime();
    case LAST_DISCONNECT_TIME:
      return isSetLastDisconnectTime();
    case SYNC_TIME:
      return isSetSyncTime();
    case REPL_ERROR_NUMBER:
      return isSetReplErrorNumber();
    case REPL_ERROR_NAME:
      return isSetReplErrorName();
    case REPL_ERROR_DESCRIPTION:
      return isSetReplErrorDescription();
    case REPL_ERROR_DETAILED_DESCRIPTION:
      return isSetReplErrorDetailedDescription();
    case REPL_ERROR_TEXT:
      return isSetReplErrorText();
    case LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY:
      return isSetLastReplicatedSnapshotIdSourceOnly();
    case SOURCE_IP_ADDRESS_FROM_SOURCE:
      return isSetSourceIpAddressFromSource();
    case DEST_FILE_IDS:
      // An empty list counts as set, since only null is absent.
      return isSetDestFileIds();
    case DEST_ID:
      return isSetDestId();
    case SOURCE:
      return isSetSource();
    case VM_ID:
      return isSetVmId();
    case ENABLED:
      return isSetEnabled();
    case VM_NAME:
      return isSetVmName();
    case IS_ONE_SHOT:
      return isSetIsOneShot();
    case ONE_SHOT_DEST_DIR:
      return isSetOneShotDestDir();
    case VCENTER_INSTANCE_UUID:
      return isSetVcenterInstanceUUID();
    case CREATION_TIME_MS:
      return isSetCreationTimeMs();
    case LAST_REPLICATED_SNAPSHOT_GLOBAL_ID:
      return isSetLastReplicatedSnapshotGlobalId();
    case PEER_FILESYSTEM_UUID:
      return isSetPeerFilesystemUUID();
    case PEER_SYSTEM_SERIAL_NUMBER:
      return isSetPeerSystemSerialNumber();
    case LOCAL_SYSTEM_SERIAL_NUMBER:
      return isSetLocalSystemSerialNumber();
    case FAILOVER_STATE:
      return isSetFailoverState();
    case FAILOVER_GROUP_ID:
      return isSetFailoverGroupId();
    case FAILOVER_GROUP_NAME:
      return isSetFailoverGroupName();
    case FAILOVER_GROUP_SOURCE_DIR:
      return isSetFailoverGroupSourceDir();
    case FAILOVER_GROUP_DEST_DIR:
      return isSetFailoverGroupDestDir();
    case FAILOVER_GROUP_SRM_TARGET_KEY:
      return isSetFailoverGroupSrmTargetKey();
    case FAILOVER_VM_DIR:
      return isSetFailoverVmDir();
    case SMFLAGS:
      return isSetSMFlags();
    case CURRENT_BYTE_OFFSET:
      return isSetCurrentByteOffset();
    case CURRENT_FILE_SIZE:
      return isSetCurrentFileSize();
    case REPL_FLAGS:
      // Reads bit 14.
      return isSetReplFlags();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Delegates to the typed overload only for ReplStatusInfo instances; any other type, or null,
    // compares unequal.
    if (that == null)
      return false;
    if (that instanceof ReplStatusInfo)
      return this.equals((ReplStatusInfo)that);
    return false;
  }

  /**
   * Walks the fields in id order and returns false at the first difference. Object fields must be
   * both null, or both non-null and equal. Primitives are compared by value alone because their
   * presence flags are fixed at true below, so isset bits play no part here.
   */
  public boolean equals(ReplStatusInfo that) {
    if (that == null)
      return false;

    // The leading true && does not change the result; presence of an object field is just
    // non-null.
    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (!this.errorCode.equals(that.errorCode))
        return false;
    }

    // Both flags are constant true for primitives, so the outer checks always pass and only the
    // values decide. For example, two fresh instances both holding connected false match here even
    // though neither has bit 0 set.
    boolean this_present_connected = true;
    boolean that_present_connected = true;
    if (this_present_connected || that_present_connected) {
      if (!(this_present_connected && that_present_connected))
        return false;
      // Plain != on the primitive values.
      if (this.connected != that.connected)
        return false;
    }

    boolean this_present_lastConnectTime = true;
    boolean that_present_lastConnectTime = true;
    if (this_present_lastConnectTime || that_present_lastConnectTime) {
      if (!(this_present_lastConnectTime && that_present_lastConnectTime))
        return false;
      if (this.lastConnectTime != that.lastConnectTime)
        return false;
    }

    boolean this_present_lastDisconnectTime = true;
    boolean that_present_lastDisconnectTime = true;
    if (this_present_lastDisconnectTime || that_present_lastDisconnectTime) {
      if (!(this_present_lastDisconnectTime && that_present_lastDisconnectTime))
        return false;
      if (this.lastDisconnectTime != that.lastDisconnectTime)
        return false;
    }

    boolean this_present_syncTime = true;
    boolean that_present_syncTime = true;
    if (this_present_syncTime || that_present_syncTime) {
      if (!(this_present_syncTime && that_present_syncTime))
        return false;
      if (this.syncTime != that.syncTime)
        return false;
    }

    boolean this_present_replErrorNumber = true;
    boolean that_present_replErrorNumber = true;
    if (this_present_replErrorNumber || that_present_replErrorNumber) {
      if (!(this_present_replErrorNumber && that_present_replErrorNumber))
        return false;
      if (this.replErrorNumber != that.replErrorNumber)
        return false;
    }

    boolean this_present_replErrorName = true && this.isSetReplErrorName();
    boolean that_present_replErrorName = true && that.isSetReplErrorName();
    if (this_present_replErrorName || that_present_replErrorName) {
      if (!(this_present_replErrorName && that_present_replErrorName))
        return false;
      // String.equals is case-sensitive, so "Err" and "err" make the instances unequal.
      if (!this.replErrorName.equals(that.replErrorName))
        return false;
    }

    boolean this_present_replErrorDescription = true && this.isSetReplErrorDescription();
    boolean that_present_replErrorDescription = true && that.isSetReplErrorDescription();
    if (this_present_replErrorDescription || that_present_replErrorDescription) {
      if (!(this_present_replErrorDescription && that_present_replErrorDescription))
        return false;
      if (!this.replErrorDescription.equals(that.replErrorDescription))
        return false;
    }

    boolean this_present_replErrorDetailedDescription = true && this.isSetReplErrorDetailedDescription();
    boolean that_present_replErrorDetailedDescription = true && that.isSetReplErrorDetailedDescription();
    if (this_present_replErrorDetailedDescription || that_present_replErrorDetailedDescription) {
      if (!(this_present_replErrorDetailedDescription && that_present_replErrorDetailedDescription))
        return false;
      if (!this.replErrorDetailedDescription.equals(that.replErrorDetailedDescription))
        return false;
    }

    boolean this_present_replErrorText = true && this.isSetReplErrorText();
    boolean that_present_replErrorText = true && that.isSetReplErrorText();
    if (this_present_replErrorText || that_present_replErrorText) {
      if (!(this_present_replErrorText && that_present_replErrorText))
        return false;
      if (!this.replErrorText.equals(that.replErrorText))
        return false;
    }

    boolean this_present_lastReplicatedSnapshotIdSourceOnly = true;
    boolean that_present_lastReplicatedSnapshotIdSourceOnly = true;
    if (this_present_lastReplicatedSnapshotIdSourceOnly || that_present_lastReplicatedSnapshotIdSourceOnly) {
      if (!(this_present_lastReplicatedSnapshotIdSourceOnly && that_present_lastReplicatedSnapshotIdSourceOnly))
        return false;
      if (this.lastReplicatedSnapshotIdSourceOnly != that.lastReplicatedSnapshotIdSourceOnly)
        return false;
    }

    boolean this_present_sourceIpAddressFromSource = true && this.isSetSourceIpAddressFromSource();
    boolean that_present_sourceIpAddressFromSource = true && that.isSetSourceIpAddressFromSource();
    if (this_present_sourceIpAddressFromSource || that_present_sourceIpAddressFromSource) {
      if (!(this_present_sourceIpAddressFromSource && that_present_sourceIpAddressFromSource))
        return false;
      if (!this.sourceIpAddressFromSource.equals(that.sourceIpAddressFromSource))
        return false;
    }

    boolean this_present_destFileIds = true && this.isSetDestFileIds();
    boolean that_present_destFileIds = true && that.isSetDestFileIds();
    if (this_present_destFileIds || that_present_destFileIds) {
      if (!(this_present_destFileIds && that_present_destFileIds))
        return false;
      // List.equals compares size and then elements in order, so [1, 2] and [2, 1] differ.
      if (!this.destFileIds.equals(that.destFileIds))
        return false;
    }

    boolean this_present_destId = true;
    boolean that_present_destId = true;
    if (this_present_destId || that_present_destId) {
      if (!(this_present_destId && that_present_destId))
        return false;
      if (this.destId != that.destId)
        return false;
    }

    boolean this_present_source = true;
    boolean that_present_source = true;
    if (this_present_source || that_present_source) {
      if (!(this_present_source && that_present_source))
        return false;
      if (this.source != that.source)
        return false;
    }

    boolean this_present_vmId = true && this.isSetVmId();
    boolean that_present_vmId = true && that.isSetVmId();
    if (this_present_vmId || that_present_vmId) {
      if (!(this_present_vmId && that_present_vmId))
        return false;
      // Null on both sides passed the presence check above, so this line runs only when both
      // strings are non-null.
      if (!this.vmId.equals(that.vmId))
        return false;
    }

    boolean this_present_enabled = true;
    boolean that_present_enabled = true;
    if (this_present_enabled || that_present_enabled) {
      if (!(this_present_enabled && that_present_enabled))
        return false;
      if (this.enabled != that.enabled)
        return false;
    }

    boolean this_present_vmName = true && this.isSetVmName();
    boolean that_present_vmName = true && that.isSetVmName();
    if (this_present_vmName || that_present_vmName) {
      if (!(this_present_vmName && that_present_vmName))
        return false;
      if (!this.vmName.equals(that.vmName))
        return false;
    }

    boolean this_present_isOneShot = true;
    boolean that_present_isOneShot = true;
    if (this_present_isOneShot || that_present_isOneShot) {
      if (!(this_present_isOneShot && that_present_isOneShot))
        return false;
      if (this.isOneShot != that.isOneShot)
        return false;
    }

    boolean this_present_oneShotDestDir = true && this.isSetOneShotDestDir();
    boolean that_present_oneShotDestDir = true && that.isSetOneShotDestDir();
    if (this_present_oneShotDestDir || that_present_oneShotDestDir) {
      if (!(this_present_oneShotDestDir && that_present_oneShotDestDir))
        return false;
      if (!this.oneShotDestDir.equals(that.oneShotDestDir))
        return false;
    }

    boolean this_present_vcenterInstanceUUID = true && this.isSetVcenterInstanceUUID();
    boolean that_present_vcenterInstanceUUID = true && that.isSetVcenterInstanceUUID();
    if (this_present_vcenterInstanceUUID || that_present_vcenterInstanceUUID) {
      if (!(this_present_vcenterInstanceUUID && that_present_vcenterInstanceUUID))
        return false;
      if (!this.vcenterInstanceUUID.equals(that.vcenterInstanceUUID))
        return false;
    }

    boolean this_present_creationTimeMs = true;
    boolean that_present_creationTimeMs = true;
    if (this_present_creationTimeMs || that_present_creationTimeMs) {
      if (!(this_present_creationTimeMs && that_present_creationTimeMs))
        return false;
      if (this.creationTimeMs != that.creationTimeMs)
        return false;
    }

    boolean this_present_lastReplicatedSnapshotGlobalId = true && this.isSetLastReplicatedSnapshotGlobalId();
    boolean that_present_lastReplicatedSnapshotGlobalId = true && that.isSetLastReplicatedSnapshotGlobalId();
    if (this_present_lastReplicatedSnapshotGlobalId || that_present_lastReplicatedSnapshotGlobalId) {
      if (!(this_present_lastReplicatedSnapshotGlobalId && that_present_lastReplicatedSnapshotGlobalId))
        return false;
      // Delegates to SnapshotGlobalId's own equals.
      if (!this.lastReplicatedSnapshotGlobalId.equals(that.lastReplicatedSnapshotGlobalId))
        return false;
    }

    boolean this_present_peerFilesystemUUID = true && this.isSetPeerFilesystemUUID();
    boolean that_present_peerFilesystemUUID = true && that.isSetPeerFilesystemUUID();
    if (this_present_peerFilesystemUUID || that_present_peerFilesystemUUID) {
      if (!(this_present_peerFilesystemUUID && that_present_peerFilesystemUUID))
        return false;
      if (!this.peerFilesystemUUID.equals(that.peerFilesystemUUID))
        return false;
    }

    boolean this_present_peerSystemSerialNumber = true && this.isSetPeerSystemSerialNumber();
    boolean that_present_peerSystemSerialNumber = true && that.isSetPeerSystemSerialNumber();
    if (this_present_peerSystemSerialNumber || that_present_peerSystemSerialNumber) {
      if (!(this_present_peerSystemSerialNumber && that_present_peerSystemSerialNumber))
        return false;
      if (!this.peerSystemSerialNumber.equals(that.peerSystemSerialNumber))
        return false;
    }

    boolean this_present_localSystemSerialNumber = true && this.isSetLocalSystemSerialNumber();
    boolean that_present_localSystemSerialNumber = true && that.isSetLocalSystemSerialNumber();
    if (this_present_localSystemSerialNumber || that_present_localSystemSerialNumber) {
      if (!(this_present_localSystemSerialNumber && that_present_localSystemSerialNumber))
        return false;
      if (!this.localSystemSerialNumber.equals(that.localSystemSerialNumber))
        return false;
    }

    boolean this_present_failoverState = true && this.isSetFailoverState();
    boolean that_present_failoverState = true && that.isSetFailoverState();
    if (this_present_failoverState || that_present_failoverState) {
      if (!(this_present_failoverState && that_present_failoverState))
        return false;
      // Enum constants are compared by identity through equals.
      if (!this.failoverState.equals(that.failoverState))
        return false;
    }

    boolean this_present_failoverGroupId = true && this.isSetFailoverGroupId();
    boolean that_present_failoverGroupId = true && that.isSetFailoverGroupId();
    if (this_present_failoverGroupId || that_present_failoverGroupId) {
      if (!(this_present_failoverGroupId && that_present_failoverGroupId))
        return false;
      if (!this.failoverGroupId.equals(that.failoverGroupId))
        return false;
    }

    boolean this_present_failoverGroupName = true && this.isSetFailoverGroupName();
    boolean that_present_failoverGroupName = true && that.isSetFailoverGroupName();
    if (this_present_failoverGroupName || that_present_failoverGroupName) {
      if (!(this_present_failoverGroupName && that_present_failoverGroupName))
        return false;
      if (!this.failoverGroupName.equals(that.failoverGroupName))
        return false;
    }

    boolean this_present_failoverGroupSourceDir = true && this.isSetFailoverGroupSourceDir();
    boolean that_present_failoverGroupSourceDir = true && that.isSetFailoverGroupSourceDir();
    if (this_present_failoverGroupSourceDir || that_present_failoverGroupSourceDir) {
      if (!(this_present_failoverGroupSourceDir && that_present_failoverGroupSourceDir))
        return false;
      if (!this.failoverGroupSourceDir.equals(that.failoverGroupSourceDir))
        return false;
    }

    boolean this_present_failoverGroupDestDir = true && this.isSetFailoverGroupDestDir();
    boolean that_present_failoverGroupDestDir = true && that.isSetFailoverGroupDestDir();
    if (this_present_failoverGroupDestDir || that_present_failoverGroupDestDir) {
      if (!(this_present_failoverGroupDestDir && that_present_failoverGroupDestDir))
        return false;
      if (!this.failoverGroupDestDir.equals(that.failoverGroupDestDir))
        return false;
    }

    boolean this_present_failoverGroupSrmTargetKey = true && this.isSetFailoverGroupSrmTargetKey();
    boolean that_present_failoverGroupSrmTargetKey = true && that.isSetFailoverGroupSrmTargetKey();
    if (this_present_failoverGroupSrmTargetKey || that_present_failoverGroupSrmTargetKey) {
      if (!(this_present_failoverGroupSrmTargetKey && that_present_failoverGroupSrmTargetKey))
        return false;
      if (!this.failoverGroupSrmTargetKey.equals(that.failoverGroupSrmTargetKey))
        return false;
    }

    boolean this_present_failoverVmDir = true && this.isSetFailoverVmDir();
    boolean that_present_failoverVmDir = true && that.isSetFailoverVmDir();
    if (this_present_failoverVmDir || that_present_failoverVmDir) {
      if (!(this_present_failoverVmDir && that_present_failoverVmDir))
        return false;
      if (!this.failoverVmDir.equals(that.failoverVmDir))
        return false;
    }

    // The last four fields are all primitives compared by value only.
    boolean this_present_SMFlags = true;
    boolean that_present_SMFlags = true;
    if (this_present_SMFlags || that_present_SMFlags) {
      if (!(this_present_SMFlags && that_present_SMFlags))
        return false;
      if (this.SMFlags != that.SMFlags)
        return false;
    }

    boolean this_present_currentByteOffset = true;
    boolean that_present_currentByteOffset = true;
    if (this_present_currentByteOffset || that_present_currentByteOffset) {
      if (!(this_present_currentByteOffset && that_present_currentByteOffset))
        return false;
      if (this.currentByteOffset != that.currentByteOffset)
        return false;
    }

    boolean this_present_currentFileSize = true;
    boolean that_present_currentFileSize = true;
    if (this_present_currentFileSize || that_present_currentFileSize) {
      if (!(this_present_currentFileSize && that_present_currentFileSize))
        return false;
      if (this.currentFileSize != that.currentFileSize)
        return false;
    }

    boolean this_present_replFlags = true;
    boolean that_present_replFlags = true;
    if (this_present_replFlags || that_present_replFlags) {
      if (!(this_present_replFlags && that_present_replFlags))
        return false;
      if (this.replFlags != that.replFlags)
        return false;
    }

    // Reached only when all 37 fields matched.
    return true;
  }

  @Override
  public int hashCode() {
    // Returns the same value for every instance, which keeps hashCode consistent with equals
    // whatever the field values.
    return 0;
  }

  @Override
  public int compareTo(ReplStatusInfo other) {
    // Instances of different runtime classes, such as a subclass, are ordered by class name
    // instead of by field values.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ReplStatusInfo typedOther = (ReplStatusInfo)other;

    // For each field in id order, the presence flags are compared first. Boolean false sorts
    // before true, so the instance lacking the field comes first: this with errorCode null against
    // other with it set gives -1. Values are compared only when both have the field.
    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Both sides have the field at this point, since their presence flags compared equal just
    // above.
    if (isSetErrorCode()) {
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Primitive presence comes from isset bits, so unlike equals, an unset connected holding false
    // orders before a set one holding false.
    lastComparison = Boolean.valueOf(isSetConnected()).compareTo(typedOther.isSetConnected());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetConnected()) {
      // TBaseHelper compares booleans with false before true.
      lastComparison = TBaseHelper.compareTo(this.connected, typedOther.connected);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastConnectTime()).compareTo(typedOther.isSetLastConnectTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastConnectTime()) {
      lastComparison = TBaseHelper.compareTo(this.lastConnectTime, typedOther.lastConnectTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastDisconnectTime()).compareTo(typedOther.isSetLastDisconnectTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastDisconnectTime()) {
      lastComparison = TBaseHelper.compareTo(this.lastDisconnectTime, typedOther.lastDisconnectTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSyncTime()).compareTo(typedOther.isSetSyncTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSyncTime()) {
      // Longs compare numerically, so 5 orders before 10 and negatives before zero.
      lastComparison = TBaseHelper.compareTo(this.syncTime, typedOther.syncTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplErrorNumber()).compareTo(typedOther.isSetReplErrorNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplErrorNumber()) {
      lastComparison = TBaseHelper.compareTo(this.replErrorNumber, typedOther.replErrorNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplErrorName()).compareTo(typedOther.isSetReplErrorName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplErrorName()) {
      // Strings compare lexicographically by char value, so "B" orders before "a".
      lastComparison = TBaseHelper.compareTo(this.replErrorName, typedOther.replErrorName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplErrorDescription()).compareTo(typedOther.isSetReplErrorDescription());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplErrorDescription()) {
      lastComparison = TBaseHelper.compareTo(this.replErrorDescription, typedOther.replErrorDescription);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplErrorDetailedDescription()).compareTo(typedOther.isSetReplErrorDetailedDescription());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplErrorDetailedDescription()) {
      lastComparison = TBaseHelper.compareTo(this.replErrorDetailedDescription, typedOther.replErrorDetailedDescription);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplErrorText()).compareTo(typedOther.isSetReplErrorText());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplErrorText()) {
      lastComparison = TBaseHelper.compareTo(this.replErrorText, typedOther.replErrorText);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastReplicatedSnapshotIdSourceOnly()).compareTo(typedOther.isSetLastReplicatedSnapshotIdSourceOnly());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastReplicatedSnapshotIdSourceOnly()) {
      lastComparison = TBaseHelper.compareTo(this.lastReplicatedSnapshotIdSourceOnly, typedOther.lastReplicatedSnapshotIdSourceOnly);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSourceIpAddressFromSource()).compareTo(typedOther.isSetSourceIpAddressFromSource());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSourceIpAddressFromSource()) {
      lastComparison = TBaseHelper.compareTo(this.sourceIpAddressFromSource, typedOther.sourceIpAddressFromSource);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestFileIds()).compareTo(typedOther.isSetDestFileIds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestFileIds()) {
      // TBaseHelper compares list sizes first and then elements in order, so [9] orders before [1,
      // 2].
      lastComparison = TBaseHelper.compareTo(this.destFileIds, typedOther.destFileIds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestId()).compareTo(typedOther.isSetDestId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestId()) {
      lastComparison = TBaseHelper.compareTo(this.destId, typedOther.destId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSource()).compareTo(typedOther.isSetSource());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSource()) {
      lastComparison = TBaseHelper.compareTo(this.source, typedOther.source);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmId()).compareTo(typedOther.isSetVmId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmId()) {
      lastComparison = TBaseHelper.compareTo(this.vmId, typedOther.vmId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEnabled()).compareTo(typedOther.isSetEnabled());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEnabled()) {
      lastComparison = TBaseHelper.compareTo(this.enabled, typedOther.enabled);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmName()).compareTo(typedOther.isSetVmName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmName()) {
      lastComparison = TBaseHelper.compareTo(this.vmName, typedOther.vmName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsOneShot()).compareTo(typedOther.isSetIsOneShot());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsOneShot()) {
      lastComparison = TBaseHelper.compareTo(this.isOneShot, typedOther.isOneShot);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOneShotDestDir()).compareTo(typedOther.isSetOneShotDestDir());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOneShotDestDir()) {
      lastComparison = TBaseHelper.compareTo(this.oneShotDestDir, typedOther.oneShotDestDir);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVcenterInstanceUUID()).compareTo(typedOther.isSetVcenterInstanceUUID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVcenterInstanceUUID()) {
      lastComparison = TBaseHelper.compareTo(this.vcenterInstanceUUID, typedOther.vcenterInstanceUUID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCreationTimeMs()).compareTo(typedOther.isSetCreationTimeMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreationTimeMs()) {
      lastComparison = TBaseHelper.compareTo(this.creationTimeMs, typedOther.creationTimeMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastReplicatedSnapshotGlobalId()).compareTo(typedOther.isSetLastReplicatedSnapshotGlobalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastReplicatedSnapshotGlobalId()) {
      // The nested struct is compared through its own compareTo.
      lastComparison = TBaseHelper.compareTo(this.lastReplicatedSnapshotGlobalId, typedOther.lastReplicatedSnapshotGlobalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPeerFilesystemUUID()).compareTo(typedOther.isSetPeerFilesystemUUID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPeerFilesystemUUID()) {
      lastComparison = TBaseHelper.compareTo(this.peerFilesystemUUID, typedOther.peerFilesystemUUID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPeerSystemSerialNumber()).compareTo(typedOther.isSetPeerSystemSerialNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPeerSystemSerialNumber()) {
      lastComparison = TBaseHelper.compareTo(this.peerSystemSerialNumber, typedOther.peerSystemSerialNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLocalSystemSerialNumber()).compareTo(typedOther.isSetLocalSystemSerialNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLocalSystemSerialNumber()) {
      lastComparison = TBaseHelper.compareTo(this.localSystemSerialNumber, typedOther.localSystemSerialNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverState()).compareTo(typedOther.isSetFailoverState());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverState()) {
      // Enums compare by their Java declaration order, not by the numbers getValue returns.
      lastComparison = TBaseHelper.compareTo(this.failoverState, typedOther.failoverState);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverGroupId()).compareTo(typedOther.isSetFailoverGroupId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverGroupId()) {
      lastComparison = TBaseHelper.compareTo(this.failoverGroupId, typedOther.failoverGroupId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverGroupName()).compareTo(typedOther.isSetFailoverGroupName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverGroupName()) {
      lastComparison = TBaseHelper.compareTo(this.failoverGroupName, typedOther.failoverGroupName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverGroupSourceDir()).compareTo(typedOther.isSetFailoverGroupSourceDir());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverGroupSourceDir()) {
      lastComparison = TBaseHelper.compareTo(this.failoverGroupSourceDir, typedOther.failoverGroupSourceDir);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverGroupDestDir()).compareTo(typedOther.isSetFailoverGroupDestDir());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverGroupDestDir()) {
      lastComparison = TBaseHelper.compareTo(this.failoverGroupDestDir, typedOther.failoverGroupDestDir);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverGroupSrmTargetKey()).compareTo(typedOther.isSetFailoverGroupSrmTargetKey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverGroupSrmTargetKey()) {
      lastComparison = TBaseHelper.compareTo(this.failoverGroupSrmTargetKey, typedOther.failoverGroupSrmTargetKey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFailoverVmDir()).compareTo(typedOther.isSetFailoverVmDir());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFailoverVmDir()) {
      lastComparison = TBaseHelper.compareTo(this.failoverVmDir, typedOther.failoverVmDir);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSMFlags()).compareTo(typedOther.isSetSMFlags());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSMFlags()) {
      // The flag words compare as signed longs, so a value with the top bit set orders below zero.
      lastComparison = TBaseHelper.compareTo(this.SMFlags, typedOther.SMFlags);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCurrentByteOffset()).compareTo(typedOther.isSetCurrentByteOffset());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCurrentByteOffset()) {
      lastComparison = TBaseHelper.compareTo(this.currentByteOffset, typedOther.currentByteOffset);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCurrentFileSize()).compareTo(typedOther.isSetCurrentFileSize());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCurrentFileSize()) {
      lastComparison = TBaseHelper.compareTo(this.currentFileSize, typedOther.currentFileSize);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplFlags()).compareTo(typedOther.isSetReplFlags());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplFlags()) {
      // The last field; ties here fall through to 0.
      lastComparison = TBaseHelper.compareTo(this.replFlags, typedOther.replFlags);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every presence flag and every compared value tied.
    return 0;
  }

  /**
   * Lets generic TBase code map a wire id to its constant; an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the STOP marker, in whatever order they arrive. A known id with the
   * expected wire type is stored, raising the isset bit for primitives. A known id with a wrong
   * type, or any unknown id, is skipped with TProtocolUtil.skip so the stream stays aligned.
   * Fields missing from the stream keep their current values, so reading into a used instance
   * mixes old and new data unless clear() ran first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      // Each field header gives the type and id used to choose the case below; a field repeated in
      // the stream overwrites the earlier value.
      field = iprot.readFieldBegin();
      // STOP ends the struct; no readFieldEnd follows it.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // ERROR_CODE
          if (field.type == TType.I32) {
            // The wire carries the enum's integer, which findByValue turns into a ReplErrorCode
            // constant.
            this.errorCode = ReplErrorCode.findByValue(iprot.readI32());
          } else { 
            // A type mismatch is skipped rather than treated as an error, leaving errorCode as it
            // was.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // CONNECTED
          if (field.type == TType.BOOL) {
            // The bit is raised only after the value is read successfully, so a failing read
            // leaves the old flag.
            this.connected = iprot.readBool();
            setConnectedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // LAST_CONNECT_TIME
          if (field.type == TType.I32) {
            this.lastConnectTime = iprot.readI32();
            setLastConnectTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // LAST_DISCONNECT_TIME
          if (field.type == TType.I32) {
            this.lastDisconnectTime = iprot.readI32();
            setLastDisconnectTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SYNC_TIME
          if (field.type == TType.I64) {
            this.syncTime = iprot.readI64();
            setSyncTimeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // REPL_ERROR_NUMBER
          if (field.type == TType.I32) {
            this.replErrorNumber = iprot.readI32();
            setReplErrorNumberIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // REPL_ERROR_NAME
          if (field.type == TType.STRING) {
            // Strings are stored as read, with no trimming or validation.
            this.replErrorName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // REPL_ERROR_DESCRIPTION
          if (field.type == TType.STRING) {
            this.replErrorDescription = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // REPL_ERROR_DETAILED_DESCRIPTION
          if (field.type == TType.STRING) {
            this.replErrorDetailedDescription = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // REPL_ERROR_TEXT
          if (field.type == TType.STRING) {
            this.replErrorText = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY
          if (field.type == TType.I64) {
            this.lastReplicatedSnapshotIdSourceOnly = iprot.readI64();
            setLastReplicatedSnapshotIdSourceOnlyIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // SOURCE_IP_ADDRESS_FROM_SOURCE
          if (field.type == TType.STRING) {
            this.sourceIpAddressFromSource = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // DEST_FILE_IDS
          if (field.type == TType.LIST) {
            {
              TList destFileIdsList = iprot.readListBegin();
              // The list is sized from the count in its header, and a repeated field 13 replaces
              // the list rather than appending to it.
              this.destFileIds = new ArrayList<Long>(destFileIdsList.size);
              // Reads exactly size I64 elements, then readListEnd closes the list.
              for (int i = 0; i < destFileIdsList.size; ++i)
              {
                long elem;
                elem = iprot.readI64();
                this.destFileIds.add(elem);
              }
              // Ends the list before the field, matching the nesting used in write.
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // DEST_ID
          if (field.type == TType.I64) {
            // Stores the long and raises bit 6.
            this.destId = iprot.readI64();
            setDestIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // SOURCE
          if (field.type == TType.BOOL) {
            this.source = iprot.readBool();
            setSourceIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // VM_ID
          if (field.type == TType.STRING) {
            // A string read replaces any earlier vmId.
            this.vmId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // ENABLED
          if (field.type == TType.BOOL) {
            this.enabled = iprot.readBool();
            setEnabledIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // VM_NAME
          if (field.type == TType.STRING) {
            this.vmName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // IS_ONE_SHOT
          if (field.type == TType.BOOL) {
            this.isOneShot = iprot.readBool();
            setIsOneShotIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // ONE_SHOT_DEST_DIR
          if (field.type == TType.STRING) {
            this.oneShotDestDir = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // VCENTER_INSTANCE_UUID
          if (field.type == TType.STRING) {
            this.vcenterInstanceUUID = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // CREATION_TIME_MS
          if (field.type == TType.I64) {
            // Stores the long and raises bit 10.
            this.creationTimeMs = iprot.readI64();
            setCreationTimeMsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // LAST_REPLICATED_SNAPSHOT_GLOBAL_ID
          if (field.type == TType.STRUCT) {
            // A fresh SnapshotGlobalId is created and fills itself from the same protocol,
            // consuming the nested struct up to its own STOP, so the previous nested object is not
            // reused.
            this.lastReplicatedSnapshotGlobalId = new SnapshotGlobalId();
            this.lastReplicatedSnapshotGlobalId.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // PEER_FILESYSTEM_UUID
          if (field.type == TType.STRING) {
            this.peerFilesystemUUID = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // PEER_SYSTEM_SERIAL_NUMBER
          if (field.type == TType.STRING) {
            this.peerSystemSerialNumber = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // LOCAL_SYSTEM_SERIAL_NUMBER
          if (field.type == TType.STRING) {
            this.localSystemSerialNumber = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 27: // FAILOVER_STATE
          if (field.type == TType.I32) {
            // Same conversion as errorCode, using DRFailoverState.findByValue.
            this.failoverState = DRFailoverState.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 28: // FAILOVER_GROUP_ID
          if (field.type == TType.STRING) {
            this.failoverGroupId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 29: // FAILOVER_GROUP_NAME
          if (field.type == TType.STRING) {
            this.failoverGroupName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 30: // FAILOVER_GROUP_SOURCE_DIR
          if (field.type == TType.STRING) {
            this.failoverGroupSourceDir = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 31: // FAILOVER_GROUP_DEST_DIR
          if (field.type == TType.STRING) {
            this.failoverGroupDestDir = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 32: // FAILOVER_GROUP_SRM_TARGET_KEY
          if (field.type == TType.STRING) {
            this.failoverGroupSrmTargetKey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 33: // FAILOVER_VM_DIR
          if (field.type == TType.STRING) {
            // Field 33 follows the same string pattern as fields 28 to 32.
            this.failoverVmDir = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 34: // SMFLAGS
          if (field.type == TType.I64) {
            this.SMFlags = iprot.readI64();
            setSMFlagsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 35: // CURRENT_BYTE_OFFSET
          if (field.type == TType.I64) {
            this.currentByteOffset = iprot.readI64();
            setCurrentByteOffsetIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 36: // CURRENT_FILE_SIZE
          if (field.type == TType.I64) {
            this.currentFileSize = iprot.readI64();
            setCurrentFileSizeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 37: // REPL_FLAGS
          if (field.type == TType.I64) {
            this.replFlags = iprot.readI64();
            // Stores the long and raises bit 14.
            setReplFlagsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids outside 1 to 37 are skipped whole, whatever their type, so extra fields in the
        // stream do not break the read.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Closes every field, including skipped ones, before the next header is read.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate runs after the whole struct has been consumed; it contains no checks, so any mix of
    // present and absent fields is accepted.
    validate();
  }

  /**
   * Writes fields in ascending id order from 1 to 37. Object fields are written only when
   * non-null; the 15 primitives are always written with their current values whether or not their
   * isset bit is set, so a reader receives them and marks them set.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // errorCode goes out as its getValue integer; when null the field is left out, and a reader
    // reusing an instance keeps its own value.
    if (this.errorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode.getValue());
      oprot.writeFieldEnd();
    }
    // No null check and no isset check for primitives; the current value is sent.
    oprot.writeFieldBegin(CONNECTED_FIELD_DESC);
    oprot.writeBool(this.connected);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LAST_CONNECT_TIME_FIELD_DESC);
    oprot.writeI32(this.lastConnectTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LAST_DISCONNECT_TIME_FIELD_DESC);
    oprot.writeI32(this.lastDisconnectTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SYNC_TIME_FIELD_DESC);
    oprot.writeI64(this.syncTime);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_ERROR_NUMBER_FIELD_DESC);
    oprot.writeI32(this.replErrorNumber);
    oprot.writeFieldEnd();
    // Each string is guarded by a null check so that an absent field produces no header at all.
    if (this.replErrorName != null) {
      oprot.writeFieldBegin(REPL_ERROR_NAME_FIELD_DESC);
      oprot.writeString(this.replErrorName);
      oprot.writeFieldEnd();
    }
    if (this.replErrorDescription != null) {
      oprot.writeFieldBegin(REPL_ERROR_DESCRIPTION_FIELD_DESC);
      oprot.writeString(this.replErrorDescription);
      oprot.writeFieldEnd();
    }
    if (this.replErrorDetailedDescription != null) {
      oprot.writeFieldBegin(REPL_ERROR_DETAILED_DESCRIPTION_FIELD_DESC);
      oprot.writeString(this.replErrorDetailedDescription);
      oprot.writeFieldEnd();
    }
    if (this.replErrorText != null) {
      oprot.writeFieldBegin(REPL_ERROR_TEXT_FIELD_DESC);
      oprot.writeString(this.replErrorText);
      oprot.writeFieldEnd();
    }
    // Field 11 is sent even when bit 5 is clear.
    oprot.writeFieldBegin(LAST_REPLICATED_SNAPSHOT_ID_SOURCE_ONLY_FIELD_DESC);
    oprot.writeI64(this.lastReplicatedSnapshotIdSourceOnly);
    oprot.writeFieldEnd();
    if (this.sourceIpAddressFromSource != null) {
      oprot.writeFieldBegin(SOURCE_IP_ADDRESS_FROM_SOURCE_FIELD_DESC);
      oprot.writeString(this.sourceIpAddressFromSource);
      oprot.writeFieldEnd();
    }
    // An empty list is still written, with a zero count, because only null is omitted.
    if (this.destFileIds != null) {
      oprot.writeFieldBegin(DEST_FILE_IDS_FIELD_DESC);
      {
        // The header records element type I64 and the current size, and each Long is unboxed into
        // writeI64; a null element throws NullPointerException during unboxing.
        oprot.writeListBegin(new TList(TType.I64, this.destFileIds.size()));
        for (long destFileId : this.destFileIds)
        {
          oprot.writeI64(destFileId);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // destId and source follow, both unconditional.
    oprot.writeFieldBegin(DEST_ID_FIELD_DESC);
    oprot.writeI64(this.destId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SOURCE_FIELD_DESC);
    oprot.writeBool(this.source);
    oprot.writeFieldEnd();
    if (this.vmId != null) {
      oprot.writeFieldBegin(VM_ID_FIELD_DESC);
      oprot.writeString(this.vmId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(ENABLED_FIELD_DESC);
    oprot.writeBool(this.enabled);
    oprot.writeFieldEnd();
    if (this.vmName != null) {
      oprot.writeFieldBegin(VM_NAME_FIELD_DESC);
      oprot.writeString(this.vmName);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(IS_ONE_SHOT_FIELD_DESC);
    oprot.writeBool(this.isOneShot);
    oprot.writeFieldEnd();
    if (this.oneShotDestDir != null) {
      oprot.writeFieldBegin(ONE_SHOT_DEST_DIR_FIELD_DESC);
      oprot.writeString(this.oneShotDestDir);
      oprot.writeFieldEnd();
    }
    if (this.vcenterInstanceUUID != null) {
      oprot.writeFieldBegin(VCENTER_INSTANCE_UUID_FIELD_DESC);
      oprot.writeString(this.vcenterInstanceUUID);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(CREATION_TIME_MS_FIELD_DESC);
    oprot.writeI64(this.creationTimeMs);
    oprot.writeFieldEnd();
    if (this.lastReplicatedSnapshotGlobalId != null) {
      oprot.writeFieldBegin(LAST_REPLICATED_SNAPSHOT_GLOBAL_ID_FIELD_DESC);
      // The nested struct writes its own fields and STOP inside this field.
      this.lastReplicatedSnapshotGlobalId.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.peerFilesystemUUID != null) {
      oprot.writeFieldBegin(PEER_FILESYSTEM_UUID_FIELD_DESC);
      oprot.writeString(this.peerFilesystemUUID);
      oprot.writeFieldEnd();
    }
    if (this.peerSystemSerialNumber != null) {
      oprot.writeFieldBegin(PEER_SYSTEM_SERIAL_NUMBER_FIELD_DESC);
      oprot.writeString(this.peerSystemSerialNumber);
      oprot.writeFieldEnd();
    }
    if (this.localSystemSerialNumber != null) {
      oprot.writeFieldBegin(LOCAL_SYSTEM_SERIAL_NUMBER_FIELD_DESC);
      oprot.writeString(this.localSystemSerialNumber);
      oprot.writeFieldEnd();
    }
    // Sent as the integer from getValue, like errorCode.
    if (this.failoverState != null) {
      oprot.writeFieldBegin(FAILOVER_STATE_FIELD_DESC);
      oprot.writeI32(this.failoverState.getValue());
      oprot.writeFieldEnd();
    }
    if (this.failoverGroupId != null) {
      oprot.writeFieldBegin(FAILOVER_GROUP_ID_FIELD_DESC);
      oprot.writeString(this.failoverGroupId);
      oprot.writeFieldEnd();
    }
    if (this.failoverGroupName != null) {
      oprot.writeFieldBegin(FAILOVER_GROUP_NAME_FIELD_DESC);
      oprot.writeString(this.failoverGroupName);
      oprot.writeFieldEnd();
    }
    if (this.failoverGroupSourceDir != null) {
      oprot.writeFieldBegin(FAILOVER_GROUP_SOURCE_DIR_FIELD_DESC);
      oprot.writeString(this.failoverGroupSourceDir);
      oprot.writeFieldEnd();
    }
    if (this.failoverGroupDestDir != null) {
      oprot.writeFieldBegin(FAILOVER_GROUP_DEST_DIR_FIELD_DESC);
      oprot.writeString(this.failoverGroupDestDir);
      oprot.writeFieldEnd();
    }
    if (this.failoverGroupSrmTargetKey != null) {
      oprot.writeFieldBegin(FAILOVER_GROUP_SRM_TARGET_KEY_FIELD_DESC);
      oprot.writeString(this.failoverGroupSrmTargetKey);
      oprot.writeFieldEnd();
    }
    if (this.failoverVmDir != null) {
      oprot.writeFieldBegin(FAILOVER_VM_DIR_FIELD_DESC);
      oprot.writeString(this.failoverVmDir);
      oprot.writeFieldEnd();
    }
    // The last four fields are all primitives and are written unconditionally.
    oprot.writeFieldBegin(SMFLAGS_FIELD_DESC);
    oprot.writeI64(this.SMFlags);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CURRENT_BYTE_OFFSET_FIELD_DESC);
    oprot.writeI64(this.currentByteOffset);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CURRENT_FILE_SIZE_FIELD_DESC);
    oprot.writeI64(this.currentFileSize);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_FLAGS_FIELD_DESC);
    oprot.writeI64(this.replFlags);
    oprot.writeFieldEnd();
    // The STOP marker tells read where this struct ends.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Builds "ReplStatusInfo(name:value, ...)" with all 37 fields in id order, printing null for
    // absent object fields and raw values for primitives regardless of isset bits. A fresh
    // instance starts "ReplStatusInfo(errorCode:null, connected:false, lastConnectTime:0, ...".
    StringBuilder sb = new StringBuilder("ReplStatusInfo(");
    boolean first = true;

    sb.append("errorCode:");
    if (this.errorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.errorCode);
    }
    // first is false after the opening entry, so each later field gets ", " before its name.
    first = false;
    if (!first) sb.append(", ");
    sb.append("connected:");
    // Printed as stored even if bit 0 is clear, so an unset field shows as false.
    sb.append(this.connected);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastConnectTime:");
    sb.append(this.lastConnectTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastDisconnectTime:");
    sb.append(this.lastDisconnectTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("syncTime:");
    sb.append(this.syncTime);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replErrorNumber:");
    sb.append(this.replErrorNumber);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replErrorName:");
    if (this.replErrorName == null) {
      sb.append("null");
    } else {
      sb.append(this.replErrorName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("replErrorDescription:");
    if (this.replErrorDescription == null) {
      sb.append("null");
    } else {
      sb.append(this.replErrorDescription);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("replErrorDetailedDescription:");
    if (this.replErrorDetailedDescription == null) {
      sb.append("null");
    } else {
      sb.append(this.replErrorDetailedDescription);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("replErrorText:");
    if (this.replErrorText == null) {
      sb.append("null");
    } else {
      sb.append(this.replErrorText);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastReplicatedSnapshotIdSourceOnly:");
    sb.append(this.lastReplicatedSnapshotIdSourceOnly);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sourceIpAddressFromSource:");
    if (this.sourceIpAddressFromSource == null) {
      sb.append("null");
    } else {
      sb.append(this.sourceIpAddressFromSource);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("destFileIds:");
    if (this.destFileIds == null) {
      sb.append("null");
    } else {
      // The list prints through its own toString, for example [4, 7].
      sb.append(this.destFileIds);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("destId:");
    sb.append(this.destId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("source:");
    sb.append(this.source);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmId:");
    if (this.vmId == null) {
      sb.append("null");
    } else {
      sb.append(this.vmId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("enabled:");
    sb.append(this.enabled);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmName:");
    if (this.vmName == null) {
      sb.append("null");
    } else {
      sb.append(this.vmName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("isOneShot:");
    sb.append(this.isOneShot);
    first = false;
    if (!first) sb.append(", ");
    sb.append("oneShotDestDir:");
    if (this.oneShotDestDir == null) {
      sb.append("null");
    } else {
      sb.append(this.oneShotDestDir);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("vcenterInstanceUUID:");
    if (this.vcenterInstanceUUID == null) {
      sb.append("null");
    } else {
      sb.append(this.vcenterInstanceUUID);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("creationTimeMs:");
    sb.append(this.creationTimeMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastReplicatedSnapshotGlobalId:");
    if (this.lastReplicatedSnapshotGlobalId == null) {
      sb.append("null");
    } else {
      // Relies on SnapshotGlobalId's toString for the nested text.
      sb.append(this.lastReplicatedSnapshotGlobalId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("peerFilesystemUUID:");
    if (this.peerFilesystemUUID == null) {
      sb.append("null");
    } else {
      sb.append(this.peerFilesystemUUID);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("peerSystemSerialNumber:");
    if (this.peerSystemSerialNumber == null) {
      sb.append("null");
    } else {
      sb.append(this.peerSystemSerialNumber);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("localSystemSerialNumber:");
    if (this.localSystemSerialNumber == null) {
      sb.append("null");
    } else {
      sb.append(this.localSystemSerialNumber);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverState:");
    if (this.failoverState == null) {
      sb.append("null");
    } else {
      // Prints the enum constant's name rather than its wire integer.
      sb.append(this.failoverState);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverGroupId:");
    if (this.failoverGroupId == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverGroupId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverGroupName:");
    if (this.failoverGroupName == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverGroupName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverGroupSourceDir:");
    if (this.failoverGroupSourceDir == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverGroupSourceDir);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverGroupDestDir:");
    if (this.failoverGroupDestDir == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverGroupDestDir);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverGroupSrmTargetKey:");
    if (this.failoverGroupSrmTargetKey == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverGroupSrmTargetKey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("failoverVmDir:");
    if (this.failoverVmDir == null) {
      sb.append("null");
    } else {
      sb.append(this.failoverVmDir);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("SMFlags:");
    // Printed as a plain signed decimal, not as hex or bits.
    sb.append(this.SMFlags);
    first = false;
    if (!first) sb.append(", ");
    sb.append("currentByteOffset:");
    sb.append(this.currentByteOffset);
    first = false;
    if (!first) sb.append(", ");
    sb.append("currentFileSize:");
    sb.append(this.currentFileSize);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replFlags:");
    sb.append(this.replFlags);
    first = false;
    // Closes the parenthesis opened in the StringBuilder's initial text.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called at the end of read and at the start of write. It throws nothing, so no field is
   * required for either to succeed.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook: the struct is written as compact-protocol bytes into the object
   * stream. Any TException becomes an IOException with it as the cause.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Counterpart to writeObject; reads the same compact encoding back into a new instance.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits must be recreated here.
      __isset_bit_vector = new BitSet(1);
      // The BitSet(1) above only sizes the first allocation. read sets bits up to index 14 and the
      // set grows to fit, so primitives that arrived end up marked present.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Wrapping keeps the checked TException inside the IOException that readObject is allowed to
      // throw.
      throw new IOException(te);
    }
  }

}
