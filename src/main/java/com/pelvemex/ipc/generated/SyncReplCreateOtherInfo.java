/*
 * Holds seventeen values as a Thrift struct and moves them to and from a Thrift protocol stream,
 * with field IDs 1 to 17 tying each Java field to its wire slot. Six primitive fields (one
 * boolean, five ints) record whether they have been assigned in a shared BitSet, while the eleven
 * String fields count as set whenever they are non-null. The _Fields enum and metaDataMap let
 * callers reach fields by ID or name through setFieldValue, getFieldValue and isSet. read fills
 * fields from a protocol and write emits them in ID order, and both call validate. Java
 * serialization is routed through the same read and write using the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class SyncReplCreateOtherInfo implements org.apache.thrift.TBase<SyncReplCreateOtherInfo, SyncReplCreateOtherInfo._Fields>, java.io.Serializable, Cloneable {
  /**
   * Struct descriptor passed to writeStructBegin at the start of write; read does not consult it,
   * since it matches incoming fields by numeric ID alone.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("SyncReplCreateOtherInfo");

  /**
   * Each field descriptor pairs a field name with its wire type and numeric ID. The IDs here must
   * agree with the _Fields constants and the case labels in read, or data written by one side
   * lands in the wrong field or is skipped on the other.
   */
  private static final org.apache.thrift.protocol.TField SERVICE_GROUP_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("serviceGroupName", org.apache.thrift.protocol.TType.STRING, (short)1);
  private static final org.apache.thrift.protocol.TField SERVICE_GROUP_DESCRIPTION_FIELD_DESC = new org.apache.thrift.protocol.TField("serviceGroupDescription", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField SERVICE_GROUP_CREATOR_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("serviceGroupCreatorType", org.apache.thrift.protocol.TType.STRING, (short)3);
  /**
   * The only BOOL descriptor; read accepts field 4 only when its incoming type is BOOL and skips
   * it otherwise.
   */
  private static final org.apache.thrift.protocol.TField CREATE_AS_PRIMARY_FIELD_DESC = new org.apache.thrift.protocol.TField("createAsPrimary", org.apache.thrift.protocol.TType.BOOL, (short)4);
  private static final org.apache.thrift.protocol.TField CLUSTER_IP_ADDRESS_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("clusterIpAddressForCreate", org.apache.thrift.protocol.TType.STRING, (short)5);
  private static final org.apache.thrift.protocol.TField CLUSTER_NETMASK_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("clusterNetmaskForCreate", org.apache.thrift.protocol.TType.STRING, (short)6);
  private static final org.apache.thrift.protocol.TField CLUSTER_GATEWAY_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("clusterGatewayForCreate", org.apache.thrift.protocol.TType.STRING, (short)7);
  private static final org.apache.thrift.protocol.TField CLUSTER_VLAN_ID_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("clusterVlanIdForCreate", org.apache.thrift.protocol.TType.STRING, (short)8);
  /**
   * Fields 9 to 12 and 16 are I32 on the wire and map to Java int; read skips any of these IDs
   * that arrive with a different type, leaving the current value and isset bit untouched.
   */
  private static final org.apache.thrift.protocol.TField ERROR_ALERT_INITIAL_DELAY_IN_SECONDS_FIELD_DESC = new org.apache.thrift.protocol.TField("errorAlertInitialDelayInSeconds", org.apache.thrift.protocol.TType.I32, (short)9);
  private static final org.apache.thrift.protocol.TField ERROR_ALERT_INTERVAL_IN_SECONDS_FIELD_DESC = new org.apache.thrift.protocol.TField("errorAlertIntervalInSeconds", org.apache.thrift.protocol.TType.I32, (short)10);
  private static final org.apache.thrift.protocol.TField OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS_FIELD_DESC = new org.apache.thrift.protocol.TField("outOfSyncAlertInitialDelayInSeconds", org.apache.thrift.protocol.TType.I32, (short)11);
  private static final org.apache.thrift.protocol.TField OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS_FIELD_DESC = new org.apache.thrift.protocol.TField("outOfSyncAlertIntervalInSeconds", org.apache.thrift.protocol.TType.I32, (short)12);
  private static final org.apache.thrift.protocol.TField MY_IP_ADDRESS_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("myIpAddressForCreate", org.apache.thrift.protocol.TType.STRING, (short)13);
  private static final org.apache.thrift.protocol.TField PARTNER_IP_ADDRESS_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("partnerIpAddressForCreate", org.apache.thrift.protocol.TType.STRING, (short)14);
  private static final org.apache.thrift.protocol.TField PARTNER_AUTH_KEY_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("partnerAuthKeyForCreate", org.apache.thrift.protocol.TType.STRING, (short)15);
  private static final org.apache.thrift.protocol.TField PARTNER_PORT_FOR_CREATE_FIELD_DESC = new org.apache.thrift.protocol.TField("partnerPortForCreate", org.apache.thrift.protocol.TType.I32, (short)16);
  private static final org.apache.thrift.protocol.TField QUORUM_SERVER_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("quorumServerName", org.apache.thrift.protocol.TType.STRING, (short)17);

  /**
   * Public String fields double as their own presence flag: null means unset, so
   * isSetServiceGroupName, write and equals all key off null checks rather than the isset BitSet.
   */
  public String serviceGroupName;
  public String serviceGroupDescription;
  public String serviceGroupCreatorType;
  /**
   * Assigning this public field directly leaves its isset bit alone. Only setCreateAsPrimary, the
   * full constructor, read and the copy constructor (by copying the source's bits) mark it, so
   * after a direct assignment isSetCreateAsPrimary and compareTo may still treat it as unset.
   */
  public boolean createAsPrimary;
  public String clusterIpAddressForCreate;
  public String clusterNetmaskForCreate;
  public String clusterGatewayForCreate;
  public String clusterVlanIdForCreate;
  /**
   * Looking at the field alone, a value of 0 cannot be told apart from never having been assigned;
   * the isset bit at index 1 carries that distinction.
   */
  public int errorAlertInitialDelayInSeconds;
  public int errorAlertIntervalInSeconds;
  public int outOfSyncAlertInitialDelayInSeconds;
  public int outOfSyncAlertIntervalInSeconds;
  public String myIpAddressForCreate;
  public String partnerIpAddressForCreate;
  public String partnerAuthKeyForCreate;
  /**
   * Stored as a plain int with no range check in this class, so any 32-bit value, including
   * negatives, round-trips through read and write unchanged.
   */
  public int partnerPortForCreate;
  public String quorumServerName;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries the same ID and name as the matching TField descriptor above;
     * findByThriftId and byName both depend on these pairs staying in step.
     */
    SERVICE_GROUP_NAME((short)1, "serviceGroupName"),
    SERVICE_GROUP_DESCRIPTION((short)2, "serviceGroupDescription"),
    SERVICE_GROUP_CREATOR_TYPE((short)3, "serviceGroupCreatorType"),
    CREATE_AS_PRIMARY((short)4, "createAsPrimary"),
    CLUSTER_IP_ADDRESS_FOR_CREATE((short)5, "clusterIpAddressForCreate"),
    CLUSTER_NETMASK_FOR_CREATE((short)6, "clusterNetmaskForCreate"),
    CLUSTER_GATEWAY_FOR_CREATE((short)7, "clusterGatewayForCreate"),
    CLUSTER_VLAN_ID_FOR_CREATE((short)8, "clusterVlanIdForCreate"),
    ERROR_ALERT_INITIAL_DELAY_IN_SECONDS((short)9, "errorAlertInitialDelayInSeconds"),
    ERROR_ALERT_INTERVAL_IN_SECONDS((short)10, "errorAlertIntervalInSeconds"),
    OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS((short)11, "outOfSyncAlertInitialDelayInSeconds"),
    OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS((short)12, "outOfSyncAlertIntervalInSeconds"),
    MY_IP_ADDRESS_FOR_CREATE((short)13, "myIpAddressForCreate"),
    PARTNER_IP_ADDRESS_FOR_CREATE((short)14, "partnerIpAddressForCreate"),
    PARTNER_AUTH_KEY_FOR_CREATE((short)15, "partnerAuthKeyForCreate"),
    PARTNER_PORT_FOR_CREATE((short)16, "partnerPortForCreate"),
    QUORUM_SERVER_NAME((short)17, "quorumServerName");

    /**
     * Name-to-constant index, filled once in the static block below and read only by findByName;
     * nothing else in the class writes to it.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks constants in declaration order and keys each by getFieldName, so two
      // constants sharing a name would leave only the later one reachable by name.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps wire IDs to constants with an explicit switch rather than a map. For example, fieldId
      // 16 yields PARTNER_PORT_FOR_CREATE, while 0, negatives or 18 fall to the default branch.
      switch(fieldId) {
        case 1: // SERVICE_GROUP_NAME
          return SERVICE_GROUP_NAME;
        case 2: // SERVICE_GROUP_DESCRIPTION
          return SERVICE_GROUP_DESCRIPTION;
        case 3: // SERVICE_GROUP_CREATOR_TYPE
          return SERVICE_GROUP_CREATOR_TYPE;
        case 4: // CREATE_AS_PRIMARY
          return CREATE_AS_PRIMARY;
        case 5: // CLUSTER_IP_ADDRESS_FOR_CREATE
          return CLUSTER_IP_ADDRESS_FOR_CREATE;
        case 6: // CLUSTER_NETMASK_FOR_CREATE
          return CLUSTER_NETMASK_FOR_CREATE;
        case 7: // CLUSTER_GATEWAY_FOR_CREATE
          return CLUSTER_GATEWAY_FOR_CREATE;
        case 8: // CLUSTER_VLAN_ID_FOR_CREATE
          return CLUSTER_VLAN_ID_FOR_CREATE;
        case 9: // ERROR_ALERT_INITIAL_DELAY_IN_SECONDS
          return ERROR_ALERT_INITIAL_DELAY_IN_SECONDS;
        case 10: // ERROR_ALERT_INTERVAL_IN_SECONDS
          return ERROR_ALERT_INTERVAL_IN_SECONDS;
        case 11: // OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS
          return OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS;
        case 12: // OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS
          return OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS;
        case 13: // MY_IP_ADDRESS_FOR_CREATE
          return MY_IP_ADDRESS_FOR_CREATE;
        case 14: // PARTNER_IP_ADDRESS_FOR_CREATE
          return PARTNER_IP_ADDRESS_FOR_CREATE;
        case 15: // PARTNER_AUTH_KEY_FOR_CREATE
          return PARTNER_AUTH_KEY_FOR_CREATE;
        case 16: // PARTNER_PORT_FOR_CREATE
          return PARTNER_PORT_FOR_CREATE;
        case 17: // QUORUM_SERVER_NAME
          return QUORUM_SERVER_NAME;
        default:
          // Returning null lets callers such as fieldForId report an unknown ID without an
          // exception; findByThriftIdOrThrow adds the strict behaviour on top.
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // The null check is the only difference from findByThriftId; for fieldId 18 the message
      // reads "Field 18 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Lookup is exact and case-sensitive on the camelCase wire name, so "partnerPortForCreate"
      // matches but "PARTNER_PORT_FOR_CREATE" returns null. A null name also returns null because
      // HashMap accepts null keys.
      return byName.get(name);
    }

    /**
     * Held as a short because Thrift field IDs are 16-bit; getThriftFieldId hands it out
     * unchanged.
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
  private static final int __CREATEASPRIMARY_ISSET_ID = 0;
  /**
   * Indices into __isset_bit_vector, one per primitive field; Strings need none because null
   * already marks them unset. Changing an index shifts which bit every accessor, the copy
   * constructor and compareTo consult for that field.
   */
  private static final int __ERRORALERTINITIALDELAYINSECONDS_ISSET_ID = 1;
  private static final int __ERRORALERTINTERVALINSECONDS_ISSET_ID = 2;
  private static final int __OUTOFSYNCALERTINITIALDELAYINSECONDS_ISSET_ID = 3;
  private static final int __OUTOFSYNCALERTINTERVALINSECONDS_ISSET_ID = 4;
  private static final int __PARTNERPORTFORCREATE_ISSET_ID = 5;
  /**
   * Sized for the six indices 0 to 5. A fresh instance starts with every bit clear, so each
   * primitive reads as unset until it is assigned through a setter, the full constructor or read.
   */
  private BitSet __isset_bit_vector = new BitSet(6);

  /**
   * Read-only view of per-field metadata keyed by _Fields, also registered with Thrift's
   * FieldMetaData so it can be looked up by class.
   */
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which is ascending field ID. Every field
    // is marked with DEFAULT requirement, and validate enforces none of them.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SERVICE_GROUP_NAME, new org.apache.thrift.meta_data.FieldMetaData("serviceGroupName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.SERVICE_GROUP_DESCRIPTION, new org.apache.thrift.meta_data.FieldMetaData("serviceGroupDescription", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.SERVICE_GROUP_CREATOR_TYPE, new org.apache.thrift.meta_data.FieldMetaData("serviceGroupCreatorType", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CREATE_AS_PRIMARY, new org.apache.thrift.meta_data.FieldMetaData("createAsPrimary", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    tmpMap.put(_Fields.CLUSTER_IP_ADDRESS_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("clusterIpAddressForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CLUSTER_NETMASK_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("clusterNetmaskForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CLUSTER_GATEWAY_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("clusterGatewayForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.CLUSTER_VLAN_ID_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("clusterVlanIdForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.ERROR_ALERT_INITIAL_DELAY_IN_SECONDS, new org.apache.thrift.meta_data.FieldMetaData("errorAlertInitialDelayInSeconds", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.ERROR_ALERT_INTERVAL_IN_SECONDS, new org.apache.thrift.meta_data.FieldMetaData("errorAlertIntervalInSeconds", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS, new org.apache.thrift.meta_data.FieldMetaData("outOfSyncAlertInitialDelayInSeconds", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS, new org.apache.thrift.meta_data.FieldMetaData("outOfSyncAlertIntervalInSeconds", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.MY_IP_ADDRESS_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("myIpAddressForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.PARTNER_IP_ADDRESS_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("partnerIpAddressForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.PARTNER_AUTH_KEY_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("partnerAuthKeyForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.PARTNER_PORT_FOR_CREATE, new org.apache.thrift.meta_data.FieldMetaData("partnerPortForCreate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.QUORUM_SERVER_NAME, new org.apache.thrift.meta_data.FieldMetaData("quorumServerName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // Because the map is wrapped in unmodifiableMap, any put by a caller throws
    // UnsupportedOperationException, so the published metadata cannot drift from the class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class during class initialization, so it is available as soon
    // as the class has been loaded.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(SyncReplCreateOtherInfo.class, metaDataMap);
  }

  /**
   * Leaves every String null and every primitive at its Java default with its isset bit clear, so
   * isSet reports false for all seventeen fields.
   */
  public SyncReplCreateOtherInfo() {
  }

  /**
   * Sets all seventeen fields in one call. The six primitives are marked set even when given 0 or
   * false, while a String passed as null stays unset, since presence for Strings is just non-null.
   */
  public SyncReplCreateOtherInfo(
    String serviceGroupName,
    String serviceGroupDescription,
    String serviceGroupCreatorType,
    boolean createAsPrimary,
    String clusterIpAddressForCreate,
    String clusterNetmaskForCreate,
    String clusterGatewayForCreate,
    String clusterVlanIdForCreate,
    int errorAlertInitialDelayInSeconds,
    int errorAlertIntervalInSeconds,
    int outOfSyncAlertInitialDelayInSeconds,
    int outOfSyncAlertIntervalInSeconds,
    String myIpAddressForCreate,
    String partnerIpAddressForCreate,
    String partnerAuthKeyForCreate,
    int partnerPortForCreate,
    String quorumServerName)
  {
    // Delegates to the no-arg constructor first; the BitSet itself comes from the field
    // initializer, which has already run before either body.
    this();
    this.serviceGroupName = serviceGroupName;
    this.serviceGroupDescription = serviceGroupDescription;
    this.serviceGroupCreatorType = serviceGroupCreatorType;
    this.createAsPrimary = createAsPrimary;
    // Marking the bit right after each primitive assignment lets isSetCreateAsPrimary and
    // compareTo see a false passed in here as an explicit value rather than a default.
    setCreateAsPrimaryIsSet(true);
    this.clusterIpAddressForCreate = clusterIpAddressForCreate;
    this.clusterNetmaskForCreate = clusterNetmaskForCreate;
    this.clusterGatewayForCreate = clusterGatewayForCreate;
    this.clusterVlanIdForCreate = clusterVlanIdForCreate;
    this.errorAlertInitialDelayInSeconds = errorAlertInitialDelayInSeconds;
    setErrorAlertInitialDelayInSecondsIsSet(true);
    this.errorAlertIntervalInSeconds = errorAlertIntervalInSeconds;
    setErrorAlertIntervalInSecondsIsSet(true);
    this.outOfSyncAlertInitialDelayInSeconds = outOfSyncAlertInitialDelayInSeconds;
    setOutOfSyncAlertInitialDelayInSecondsIsSet(true);
    this.outOfSyncAlertIntervalInSeconds = outOfSyncAlertIntervalInSeconds;
    setOutOfSyncAlertIntervalInSecondsIsSet(true);
    this.myIpAddressForCreate = myIpAddressForCreate;
    this.partnerIpAddressForCreate = partnerIpAddressForCreate;
    this.partnerAuthKeyForCreate = partnerAuthKeyForCreate;
    this.partnerPortForCreate = partnerPortForCreate;
    // A port of 0 is still recorded as set here, so an instance built with port 0 reports
    // isSetPartnerPortForCreate() as true.
    setPartnerPortForCreateIsSet(true);
    this.quorumServerName = quorumServerName;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SyncReplCreateOtherInfo(SyncReplCreateOtherInfo other) {
    // Clearing before the OR makes the result an exact copy of the source bits; an OR alone would
    // also keep any bits already set in this BitSet.
    __isset_bit_vector.clear();
    // Reading other's BitSet dereferences other, so passing null throws NullPointerException
    // before any field is copied.
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Strings are immutable, so sharing the reference gives the same result as copying; an unset
    // (null) source String is skipped and stays null here.
    if (other.isSetServiceGroupName()) {
      this.serviceGroupName = other.serviceGroupName;
    }
    if (other.isSetServiceGroupDescription()) {
      this.serviceGroupDescription = other.serviceGroupDescription;
    }
    if (other.isSetServiceGroupCreatorType()) {
      this.serviceGroupCreatorType = other.serviceGroupCreatorType;
    }
    // Primitive values are copied unconditionally. Whether they count as set comes only from the
    // bits copied above, so an unset source field yields an unset copy holding the same raw value.
    this.createAsPrimary = other.createAsPrimary;
    if (other.isSetClusterIpAddressForCreate()) {
      this.clusterIpAddressForCreate = other.clusterIpAddressForCreate;
    }
    if (other.isSetClusterNetmaskForCreate()) {
      this.clusterNetmaskForCreate = other.clusterNetmaskForCreate;
    }
    if (other.isSetClusterGatewayForCreate()) {
      this.clusterGatewayForCreate = other.clusterGatewayForCreate;
    }
    if (other.isSetClusterVlanIdForCreate()) {
      this.clusterVlanIdForCreate = other.clusterVlanIdForCreate;
    }
    this.errorAlertInitialDelayInSeconds = other.errorAlertInitialDelayInSeconds;
    this.errorAlertIntervalInSeconds = other.errorAlertIntervalInSeconds;
    this.outOfSyncAlertInitialDelayInSeconds = other.outOfSyncAlertInitialDelayInSeconds;
    this.outOfSyncAlertIntervalInSeconds = other.outOfSyncAlertIntervalInSeconds;
    if (other.isSetMyIpAddressForCreate()) {
      this.myIpAddressForCreate = other.myIpAddressForCreate;
    }
    if (other.isSetPartnerIpAddressForCreate()) {
      this.partnerIpAddressForCreate = other.partnerIpAddressForCreate;
    }
    if (other.isSetPartnerAuthKeyForCreate()) {
      this.partnerAuthKeyForCreate = other.partnerAuthKeyForCreate;
    }
    this.partnerPortForCreate = other.partnerPortForCreate;
    if (other.isSetQuorumServerName()) {
      this.quorumServerName = other.quorumServerName;
    }
  }

  /**
   * Returns an independent instance via the copy constructor; later setter calls on either object
   * do not affect the other, since the BitSet is separate and String values are immutable.
   */
  public SyncReplCreateOtherInfo deepCopy() {
    return new SyncReplCreateOtherInfo(this);
  }

  /**
   * Returns the instance to the state the no-arg constructor produces: Strings become null, and
   * primitives become false or 0 with their bits cleared. Clearing a bit and zeroing its value are
   * independent steps, so their order within each pair does not matter.
   */
  @Override
  public void clear() {
    this.serviceGroupName = null;
    this.serviceGroupDescription = null;
    this.serviceGroupCreatorType = null;
    setCreateAsPrimaryIsSet(false);
    this.createAsPrimary = false;
    this.clusterIpAddressForCreate = null;
    this.clusterNetmaskForCreate = null;
    this.clusterGatewayForCreate = null;
    this.clusterVlanIdForCreate = null;
    setErrorAlertInitialDelayInSecondsIsSet(false);
    this.errorAlertInitialDelayInSeconds = 0;
    setErrorAlertIntervalInSecondsIsSet(false);
    this.errorAlertIntervalInSeconds = 0;
    setOutOfSyncAlertInitialDelayInSecondsIsSet(false);
    this.outOfSyncAlertInitialDelayInSeconds = 0;
    setOutOfSyncAlertIntervalInSecondsIsSet(false);
    this.outOfSyncAlertIntervalInSeconds = 0;
    this.myIpAddressForCreate = null;
    this.partnerIpAddressForCreate = null;
    this.partnerAuthKeyForCreate = null;
    setPartnerPortForCreateIsSet(false);
    this.partnerPortForCreate = 0;
    this.quorumServerName = null;
  }

  /**
   * Returns null when the field is unset; no default value is substituted.
   */
  public String getServiceGroupName() {
    return this.serviceGroupName;
  }

  /**
   * Returns this so calls chain, e.g. new
   * SyncReplCreateOtherInfo().setServiceGroupName(a).setCreateAsPrimary(true). Passing null is
   * accepted and makes the field unset.
   */
  public SyncReplCreateOtherInfo setServiceGroupName(String serviceGroupName) {
    this.serviceGroupName = serviceGroupName;
    return this;
  }

  /**
   * Equivalent to setServiceGroupName(null); there is no separate flag to clear.
   */
  public void unsetServiceGroupName() {
    this.serviceGroupName = null;
  }

  /** Returns true if field serviceGroupName is set (has been assigned a value) and false otherwise */
  public boolean isSetServiceGroupName() {
    return this.serviceGroupName != null;
  }

  /**
   * Only the false case acts, by clearing the value. Passing true cannot mark a String as set
   * without a value, so it does nothing.
   */
  public void setServiceGroupNameIsSet(boolean value) {
    if (!value) {
      this.serviceGroupName = null;
    }
  }

  public String getServiceGroupDescription() {
    return this.serviceGroupDescription;
  }

  public SyncReplCreateOtherInfo setServiceGroupDescription(String serviceGroupDescription) {
    this.serviceGroupDescription = serviceGroupDescription;
    return this;
  }

  public void unsetServiceGroupDescription() {
    this.serviceGroupDescription = null;
  }

  /** Returns true if field serviceGroupDescription is set (has been assigned a value) and false otherwise */
  public boolean isSetServiceGroupDescription() {
    return this.serviceGroupDescription != null;
  }

  public void setServiceGroupDescriptionIsSet(boolean value) {
    if (!value) {
      this.serviceGroupDescription = null;
    }
  }

  public String getServiceGroupCreatorType() {
    return this.serviceGroupCreatorType;
  }

  public SyncReplCreateOtherInfo setServiceGroupCreatorType(String serviceGroupCreatorType) {
    this.serviceGroupCreatorType = serviceGroupCreatorType;
    return this;
  }

  public void unsetServiceGroupCreatorType() {
    this.serviceGroupCreatorType = null;
  }

  /** Returns true if field serviceGroupCreatorType is set (has been assigned a value) and false otherwise */
  public boolean isSetServiceGroupCreatorType() {
    return this.serviceGroupCreatorType != null;
  }

  public void setServiceGroupCreatorTypeIsSet(boolean value) {
    if (!value) {
      this.serviceGroupCreatorType = null;
    }
  }

  /**
   * Returns the raw value, which is false both when explicitly set to false and when never
   * assigned; isSetCreateAsPrimary tells the two apart.
   */
  public boolean isCreateAsPrimary() {
    return this.createAsPrimary;
  }

  /**
   * Sets the isset bit after storing the value, so setCreateAsPrimary(false) makes
   * isSetCreateAsPrimary() return true even though the value equals the default.
   */
  public SyncReplCreateOtherInfo setCreateAsPrimary(boolean createAsPrimary) {
    this.createAsPrimary = createAsPrimary;
    setCreateAsPrimaryIsSet(true);
    return this;
  }

  /**
   * Clears only the bit. The stored boolean keeps its last value, so isCreateAsPrimary may still
   * return true afterwards, and equals, write and toString still use that value.
   */
  public void unsetCreateAsPrimary() {
    __isset_bit_vector.clear(__CREATEASPRIMARY_ISSET_ID);
  }

  /** Returns true if field createAsPrimary is set (has been assigned a value) and false otherwise */
  public boolean isSetCreateAsPrimary() {
    return __isset_bit_vector.get(__CREATEASPRIMARY_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching createAsPrimary; read and the constructors call it right
   * after assigning the value.
   */
  public void setCreateAsPrimaryIsSet(boolean value) {
    __isset_bit_vector.set(__CREATEASPRIMARY_ISSET_ID, value);
  }

  public String getClusterIpAddressForCreate() {
    return this.clusterIpAddressForCreate;
  }

  /**
   * No format check is made here, so any non-null text counts as set and is later written as field
   * 5.
   */
  public SyncReplCreateOtherInfo setClusterIpAddressForCreate(String clusterIpAddressForCreate) {
    this.clusterIpAddressForCreate = clusterIpAddressForCreate;
    return this;
  }

  public void unsetClusterIpAddressForCreate() {
    this.clusterIpAddressForCreate = null;
  }

  /** Returns true if field clusterIpAddressForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetClusterIpAddressForCreate() {
    return this.clusterIpAddressForCreate != null;
  }

  public void setClusterIpAddressForCreateIsSet(boolean value) {
    if (!value) {
      this.clusterIpAddressForCreate = null;
    }
  }

  public String getClusterNetmaskForCreate() {
    return this.clusterNetmaskForCreate;
  }

  public SyncReplCreateOtherInfo setClusterNetmaskForCreate(String clusterNetmaskForCreate) {
    this.clusterNetmaskForCreate = clusterNetmaskForCreate;
    return this;
  }

  public void unsetClusterNetmaskForCreate() {
    this.clusterNetmaskForCreate = null;
  }

  /** Returns true if field clusterNetmaskForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetClusterNetmaskForCreate() {
    return this.clusterNetmaskForCreate != null;
  }

  public void setClusterNetmaskForCreateIsSet(boolean value) {
    if (!value) {
      this.clusterNetmaskForCreate = null;
    }
  }

  public String getClusterGatewayForCreate() {
    return this.clusterGatewayForCreate;
  }

  public SyncReplCreateOtherInfo setClusterGatewayForCreate(String clusterGatewayForCreate) {
    this.clusterGatewayForCreate = clusterGatewayForCreate;
    return this;
  }

  public void unsetClusterGatewayForCreate() {
    this.clusterGatewayForCreate = null;
  }

  /** Returns true if field clusterGatewayForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetClusterGatewayForCreate() {
    return this.clusterGatewayForCreate != null;
  }

  public void setClusterGatewayForCreateIsSet(boolean value) {
    if (!value) {
      this.clusterGatewayForCreate = null;
    }
  }

  public String getClusterVlanIdForCreate() {
    return this.clusterVlanIdForCreate;
  }

  /**
   * Held as a String rather than a number, so write sends it as wire type STRING in field 8 and no
   * numeric range is applied.
   */
  public SyncReplCreateOtherInfo setClusterVlanIdForCreate(String clusterVlanIdForCreate) {
    this.clusterVlanIdForCreate = clusterVlanIdForCreate;
    return this;
  }

  public void unsetClusterVlanIdForCreate() {
    this.clusterVlanIdForCreate = null;
  }

  /** Returns true if field clusterVlanIdForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetClusterVlanIdForCreate() {
    return this.clusterVlanIdForCreate != null;
  }

  public void setClusterVlanIdForCreateIsSet(boolean value) {
    if (!value) {
      this.clusterVlanIdForCreate = null;
    }
  }

  /**
   * A fresh instance returns 0 here; callers that must tell 0 from unset have to consult
   * isSetErrorAlertInitialDelayInSeconds.
   */
  public int getErrorAlertInitialDelayInSeconds() {
    return this.errorAlertInitialDelayInSeconds;
  }

  /**
   * Stores the value and sets bit 1. No check rejects negative or zero delays, so a value such as
   * -5 is stored and later written as-is.
   */
  public SyncReplCreateOtherInfo setErrorAlertInitialDelayInSeconds(int errorAlertInitialDelayInSeconds) {
    this.errorAlertInitialDelayInSeconds = errorAlertInitialDelayInSeconds;
    setErrorAlertInitialDelayInSecondsIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 only. The int keeps its value, which write still emits because write does not
   * consult isset bits for primitives.
   */
  public void unsetErrorAlertInitialDelayInSeconds() {
    __isset_bit_vector.clear(__ERRORALERTINITIALDELAYINSECONDS_ISSET_ID);
  }

  /** Returns true if field errorAlertInitialDelayInSeconds is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorAlertInitialDelayInSeconds() {
    return __isset_bit_vector.get(__ERRORALERTINITIALDELAYINSECONDS_ISSET_ID);
  }

  public void setErrorAlertInitialDelayInSecondsIsSet(boolean value) {
    __isset_bit_vector.set(__ERRORALERTINITIALDELAYINSECONDS_ISSET_ID, value);
  }

  public int getErrorAlertIntervalInSeconds() {
    return this.errorAlertIntervalInSeconds;
  }

  public SyncReplCreateOtherInfo setErrorAlertIntervalInSeconds(int errorAlertIntervalInSeconds) {
    this.errorAlertIntervalInSeconds = errorAlertIntervalInSeconds;
    setErrorAlertIntervalInSecondsIsSet(true);
    return this;
  }

  public void unsetErrorAlertIntervalInSeconds() {
    __isset_bit_vector.clear(__ERRORALERTINTERVALINSECONDS_ISSET_ID);
  }

  /** Returns true if field errorAlertIntervalInSeconds is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorAlertIntervalInSeconds() {
    return __isset_bit_vector.get(__ERRORALERTINTERVALINSECONDS_ISSET_ID);
  }

  public void setErrorAlertIntervalInSecondsIsSet(boolean value) {
    __isset_bit_vector.set(__ERRORALERTINTERVALINSECONDS_ISSET_ID, value);
  }

  public int getOutOfSyncAlertInitialDelayInSeconds() {
    return this.outOfSyncAlertInitialDelayInSeconds;
  }

  /**
   * Follows the same pattern as the other int setters, recording bit 3 for field 11 after the
   * value is stored.
   */
  public SyncReplCreateOtherInfo setOutOfSyncAlertInitialDelayInSeconds(int outOfSyncAlertInitialDelayInSeconds) {
    this.outOfSyncAlertInitialDelayInSeconds = outOfSyncAlertInitialDelayInSeconds;
    setOutOfSyncAlertInitialDelayInSecondsIsSet(true);
    return this;
  }

  public void unsetOutOfSyncAlertInitialDelayInSeconds() {
    __isset_bit_vector.clear(__OUTOFSYNCALERTINITIALDELAYINSECONDS_ISSET_ID);
  }

  /** Returns true if field outOfSyncAlertInitialDelayInSeconds is set (has been assigned a value) and false otherwise */
  public boolean isSetOutOfSyncAlertInitialDelayInSeconds() {
    return __isset_bit_vector.get(__OUTOFSYNCALERTINITIALDELAYINSECONDS_ISSET_ID);
  }

  public void setOutOfSyncAlertInitialDelayInSecondsIsSet(boolean value) {
    __isset_bit_vector.set(__OUTOFSYNCALERTINITIALDELAYINSECONDS_ISSET_ID, value);
  }

  public int getOutOfSyncAlertIntervalInSeconds() {
    return this.outOfSyncAlertIntervalInSeconds;
  }

  public SyncReplCreateOtherInfo setOutOfSyncAlertIntervalInSeconds(int outOfSyncAlertIntervalInSeconds) {
    this.outOfSyncAlertIntervalInSeconds = outOfSyncAlertIntervalInSeconds;
    setOutOfSyncAlertIntervalInSecondsIsSet(true);
    return this;
  }

  public void unsetOutOfSyncAlertIntervalInSeconds() {
    __isset_bit_vector.clear(__OUTOFSYNCALERTINTERVALINSECONDS_ISSET_ID);
  }

  /** Returns true if field outOfSyncAlertIntervalInSeconds is set (has been assigned a value) and false otherwise */
  public boolean isSetOutOfSyncAlertIntervalInSeconds() {
    return __isset_bit_vector.get(__OUTOFSYNCALERTINTERVALINSECONDS_ISSET_ID);
  }

  public void setOutOfSyncAlertIntervalInSecondsIsSet(boolean value) {
    __isset_bit_vector.set(__OUTOFSYNCALERTINTERVALINSECONDS_ISSET_ID, value);
  }

  public String getMyIpAddressForCreate() {
    return this.myIpAddressForCreate;
  }

  public SyncReplCreateOtherInfo setMyIpAddressForCreate(String myIpAddressForCreate) {
    this.myIpAddressForCreate = myIpAddressForCreate;
    return this;
  }

  public void unsetMyIpAddressForCreate() {
    this.myIpAddressForCreate = null;
  }

  /** Returns true if field myIpAddressForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetMyIpAddressForCreate() {
    return this.myIpAddressForCreate != null;
  }

  public void setMyIpAddressForCreateIsSet(boolean value) {
    if (!value) {
      this.myIpAddressForCreate = null;
    }
  }

  public String getPartnerIpAddressForCreate() {
    return this.partnerIpAddressForCreate;
  }

  public SyncReplCreateOtherInfo setPartnerIpAddressForCreate(String partnerIpAddressForCreate) {
    this.partnerIpAddressForCreate = partnerIpAddressForCreate;
    return this;
  }

  public void unsetPartnerIpAddressForCreate() {
    this.partnerIpAddressForCreate = null;
  }

  /** Returns true if field partnerIpAddressForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetPartnerIpAddressForCreate() {
    return this.partnerIpAddressForCreate != null;
  }

  public void setPartnerIpAddressForCreateIsSet(boolean value) {
    if (!value) {
      this.partnerIpAddressForCreate = null;
    }
  }

  public String getPartnerAuthKeyForCreate() {
    return this.partnerAuthKeyForCreate;
  }

  /**
   * Stores the string reference as given; null makes the field unset, and write then omits field
   * 15.
   */
  public SyncReplCreateOtherInfo setPartnerAuthKeyForCreate(String partnerAuthKeyForCreate) {
    this.partnerAuthKeyForCreate = partnerAuthKeyForCreate;
    return this;
  }

  public void unsetPartnerAuthKeyForCreate() {
    this.partnerAuthKeyForCreate = null;
  }

  /** Returns true if field partnerAuthKeyForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetPartnerAuthKeyForCreate() {
    return this.partnerAuthKeyForCreate != null;
  }

  public void setPartnerAuthKeyForCreateIsSet(boolean value) {
    if (!value) {
      this.partnerAuthKeyForCreate = null;
    }
  }

  /**
   * Returns 0 for a fresh instance; isSetPartnerPortForCreate distinguishes that from an explicit
   * 0.
   */
  public int getPartnerPortForCreate() {
    return this.partnerPortForCreate;
  }

  /**
   * Stores the value and marks bit 5. Any int is accepted, including values outside the 0 to 65535
   * TCP port range, since this class applies no range check.
   */
  public SyncReplCreateOtherInfo setPartnerPortForCreate(int partnerPortForCreate) {
    this.partnerPortForCreate = partnerPortForCreate;
    setPartnerPortForCreateIsSet(true);
    return this;
  }

  /**
   * Clears bit 5 only; the stored port remains and is still written by write.
   */
  public void unsetPartnerPortForCreate() {
    __isset_bit_vector.clear(__PARTNERPORTFORCREATE_ISSET_ID);
  }

  /** Returns true if field partnerPortForCreate is set (has been assigned a value) and false otherwise */
  public boolean isSetPartnerPortForCreate() {
    return __isset_bit_vector.get(__PARTNERPORTFORCREATE_ISSET_ID);
  }

  public void setPartnerPortForCreateIsSet(boolean value) {
    __isset_bit_vector.set(__PARTNERPORTFORCREATE_ISSET_ID, value);
  }

  public String getQuorumServerName() {
    return this.quorumServerName;
  }

  /**
   * Returns this for chaining. This is field ID 17, the highest, so write emits it last before the
   * stop marker.
   */
  public SyncReplCreateOtherInfo setQuorumServerName(String quorumServerName) {
    this.quorumServerName = quorumServerName;
    return this;
  }

  public void unsetQuorumServerName() {
    this.quorumServerName = null;
  }

  /** Returns true if field quorumServerName is set (has been assigned a value) and false otherwise */
  public boolean isSetQuorumServerName() {
    return this.quorumServerName != null;
  }

  public void setQuorumServerNameIsSet(boolean value) {
    if (!value) {
      this.quorumServerName = null;
    }
  }

  /**
   * Generic setter for code that addresses fields through _Fields. A null value unsets the field;
   * any other value must be the boxed type for that field, e.g. Integer for
   * PARTNER_PORT_FOR_CREATE, or the cast throws ClassCastException. A null field argument makes
   * the switch throw NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SERVICE_GROUP_NAME:
      if (value == null) {
        unsetServiceGroupName();
      } else {
        setServiceGroupName((String)value);
      }
      break;

    case SERVICE_GROUP_DESCRIPTION:
      if (value == null) {
        unsetServiceGroupDescription();
      } else {
        setServiceGroupDescription((String)value);
      }
      break;

    case SERVICE_GROUP_CREATOR_TYPE:
      if (value == null) {
        unsetServiceGroupCreatorType();
      } else {
        setServiceGroupCreatorType((String)value);
      }
      break;

    case CREATE_AS_PRIMARY:
      if (value == null) {
        unsetCreateAsPrimary();
      } else {
        // The Boolean is unboxed into setCreateAsPrimary, which also sets the isset bit, so
        // passing Boolean.FALSE marks the field as set with value false.
        setCreateAsPrimary((Boolean)value);
      }
      break;

    case CLUSTER_IP_ADDRESS_FOR_CREATE:
      if (value == null) {
        unsetClusterIpAddressForCreate();
      } else {
        setClusterIpAddressForCreate((String)value);
      }
      break;

    case CLUSTER_NETMASK_FOR_CREATE:
      if (value == null) {
        unsetClusterNetmaskForCreate();
      } else {
        setClusterNetmaskForCreate((String)value);
      }
      break;

    case CLUSTER_GATEWAY_FOR_CREATE:
      if (value == null) {
        unsetClusterGatewayForCreate();
      } else {
        setClusterGatewayForCreate((String)value);
      }
      break;

    case CLUSTER_VLAN_ID_FOR_CREATE:
      if (value == null) {
        unsetClusterVlanIdForCreate();
      } else {
        setClusterVlanIdForCreate((String)value);
      }
      break;

    case ERROR_ALERT_INITIAL_DELAY_IN_SECONDS:
      if (value == null) {
        unsetErrorAlertInitialDelayInSeconds();
      } else {
        // An Integer is unboxed here; a Long or Short fails the cast even when its value fits in
        // an int.
        setErrorAlertInitialDelayInSeconds((Integer)value);
      }
      break;

    case ERROR_ALERT_INTERVAL_IN_SECONDS:
      if (value == null) {
        unsetErrorAlertIntervalInSeconds();
      } else {
        setErrorAlertIntervalInSeconds((Integer)value);
      }
      break;

    case OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS:
      if (value == null) {
        unsetOutOfSyncAlertInitialDelayInSeconds();
      } else {
        setOutOfSyncAlertInitialDelayInSeconds((Integer)value);
      }
      break;

    case OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS:
      if (value == null) {
        unsetOutOfSyncAlertIntervalInSeconds();
      } else {
        setOutOfSyncAlertIntervalInSeconds((Integer)value);
      }
      break;

    case MY_IP_ADDRESS_FOR_CREATE:
      if (value == null) {
        unsetMyIpAddressForCreate();
      } else {
        setMyIpAddressForCreate((String)value);
      }
      break;

    case PARTNER_IP_ADDRESS_FOR_CREATE:
      if (value == null) {
        unsetPartnerIpAddressForCreate();
      } else {
        setPartnerIpAddressForCreate((String)value);
      }
      break;

    case PARTNER_AUTH_KEY_FOR_CREATE:
      if (value == null) {
        unsetPartnerAuthKeyForCreate();
      } else {
        setPartnerAuthKeyForCreate((String)value);
      }
      break;

    case PARTNER_PORT_FOR_CREATE:
      if (value == null) {
        unsetPartnerPortForCreate();
      } else {
        setPartnerPortForCreate((Integer)value);
      }
      break;

    case QUORUM_SERVER_NAME:
      if (value == null) {
        unsetQuorumServerName();
      } else {
        setQuorumServerName((String)value);
      }
      break;

    }
  }

  /**
   * Generic getter. String fields come back as they are (possibly null), while primitives are
   * boxed, so unset primitives return Boolean.FALSE or Integer 0 rather than null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SERVICE_GROUP_NAME:
      return getServiceGroupName();

    case SERVICE_GROUP_DESCRIPTION:
      return getServiceGroupDescription();

    case SERVICE_GROUP_CREATOR_TYPE:
      return getServiceGroupCreatorType();

    case CREATE_AS_PRIMARY:
      return isCreateAsPrimary();

    case CLUSTER_IP_ADDRESS_FOR_CREATE:
      return getClusterIpAddressForCreate();

    case CLUSTER_NETMASK_FOR_CREATE:
      return getClusterNetmaskForCreate();

    case CLUSTER_GATEWAY_FOR_CREATE:
      return getClusterGatewayForCreate();

    case CLUSTER_VLAN_ID_FOR_CREATE:
      return getClusterVlanIdForCreate();

    case ERROR_ALERT_INITIAL_DELAY_IN_SECONDS:
      // Integer.valueOf returns cached instances for small values such as 0, so the same box may
      // be returned across calls; compare results with equals, not ==.
      return Integer.valueOf(getErrorAlertInitialDelayInSeconds());

    case ERROR_ALERT_INTERVAL_IN_SECONDS:
      return Integer.valueOf(getErrorAlertIntervalInSeconds());

    case OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS:
      return Integer.valueOf(getOutOfSyncAlertInitialDelayInSeconds());

    case OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS:
      return Integer.valueOf(getOutOfSyncAlertIntervalInSeconds());

    case MY_IP_ADDRESS_FOR_CREATE:
      return getMyIpAddressForCreate();

    case PARTNER_IP_ADDRESS_FOR_CREATE:
      return getPartnerIpAddressForCreate();

    case PARTNER_AUTH_KEY_FOR_CREATE:
      return getPartnerAuthKeyForCreate();

    case PARTNER_PORT_FOR_CREATE:
      return Integer.valueOf(getPartnerPortForCreate());

    case QUORUM_SERVER_NAME:
      return getQuorumServerName();

    }
    // Every _Fields constant returns above, so this throw is reached only if a constant is added
    // to _Fields without a matching case here. A null field throws NullPointerException at the
    // switch instead.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue and setFieldValue, a null field is rejected up front with
    // IllegalArgumentException instead of failing inside the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SERVICE_GROUP_NAME:
      return isSetServiceGroupName();
    case SERVICE_GROUP_DESCRIPTION:
      return isSetServiceGroupDescription();
    case SERVICE_GROUP_CREATOR_TYPE:
      return isSetServiceGroupCreatorType();
    case CREATE_AS_PRIMARY:
      return isSetCreateAsPrimary();
    case CLUSTER_IP_ADDRESS_FOR_CREATE:
      return isSetClusterIpAddressForCreate();
    case CLUSTER_NETMASK_FOR_CREATE:
      return isSetClusterNetmaskForCreate();
    case CLUSTER_GATEWAY_FOR_CREATE:
      return isSetClusterGatewayForCreate();
    case CLUSTER_VLAN_ID_FOR_CREATE:
      return isSetClusterVlanIdForCreate();
    case ERROR_ALERT_INITIAL_DELAY_IN_SECONDS:
      return isSetErrorAlertInitialDelayInSeconds();
    case ERROR_ALERT_INTERVAL_IN_SECONDS:
      return isSetErrorAlertIntervalInSeconds();
    case OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS:
      return isSetOutOfSyncAlertInitialDelayInSeconds();
    case OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS:
      return isSetOutOfSyncAlertIntervalInSeconds();
    case MY_IP_ADDRESS_FOR_CREATE:
      return isSetMyIpAddressForCreate();
    case PARTNER_IP_ADDRESS_FOR_CREATE:
      return isSetPartnerIpAddressForCreate();
    case PARTNER_AUTH_KEY_FOR_CREATE:
      return isSetPartnerAuthKeyForCreate();
    case PARTNER_PORT_FOR_CREATE:
      return isSetPartnerPortForCreate();
    case QUORUM_SERVER_NAME:
      return isSetQuorumServerName();
    }
    // Reached only when a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /**
   * Narrows to the typed overload; any argument that is not a SyncReplCreateOtherInfo (or a
   * subclass) yields false.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SyncReplCreateOtherInfo)
      return this.equals((SyncReplCreateOtherInfo)that);
    return false;
  }

  /**
   * Compares field by field in ID order and returns false at the first difference. A String field
   * matches when both sides are null or both are non-null and equal; one null and one non-null is
   * a mismatch.
   */
  public boolean equals(SyncReplCreateOtherInfo that) {
    if (that == null)
      return false;

    boolean this_present_serviceGroupName = true && this.isSetServiceGroupName();
    boolean that_present_serviceGroupName = true && that.isSetServiceGroupName();
    // When both sides are absent the comparison is skipped entirely, so two null names count as
    // equal for this field.
    if (this_present_serviceGroupName || that_present_serviceGroupName) {
      // Exactly one side present means the objects differ; for example, a name of "a" against null
      // returns false here.
      if (!(this_present_serviceGroupName && that_present_serviceGroupName))
        return false;
      // Dereferencing this.serviceGroupName cannot throw here because both presence flags were
      // just confirmed true.
      if (!this.serviceGroupName.equals(that.serviceGroupName))
        return false;
    }

    boolean this_present_serviceGroupDescription = true && this.isSetServiceGroupDescription();
    boolean that_present_serviceGroupDescription = true && that.isSetServiceGroupDescription();
    if (this_present_serviceGroupDescription || that_present_serviceGroupDescription) {
      if (!(this_present_serviceGroupDescription && that_present_serviceGroupDescription))
        return false;
      if (!this.serviceGroupDescription.equals(that.serviceGroupDescription))
        return false;
    }

    boolean this_present_serviceGroupCreatorType = true && this.isSetServiceGroupCreatorType();
    boolean that_present_serviceGroupCreatorType = true && that.isSetServiceGroupCreatorType();
    if (this_present_serviceGroupCreatorType || that_present_serviceGroupCreatorType) {
      if (!(this_present_serviceGroupCreatorType && that_present_serviceGroupCreatorType))
        return false;
      if (!this.serviceGroupCreatorType.equals(that.serviceGroupCreatorType))
        return false;
    }

    // Primitive fields are treated as present on both sides, so their isset bits play no part in
    // equality: an instance where setCreateAsPrimary(false) was called equals a fresh one whose
    // bit is clear.
    boolean this_present_createAsPrimary = true;
    boolean that_present_createAsPrimary = true;
    if (this_present_createAsPrimary || that_present_createAsPrimary) {
      if (!(this_present_createAsPrimary && that_present_createAsPrimary))
        return false;
      if (this.createAsPrimary != that.createAsPrimary)
        return false;
    }

    boolean this_present_clusterIpAddressForCreate = true && this.isSetClusterIpAddressForCreate();
    boolean that_present_clusterIpAddressForCreate = true && that.isSetClusterIpAddressForCreate();
    if (this_present_clusterIpAddressForCreate || that_present_clusterIpAddressForCreate) {
      if (!(this_present_clusterIpAddressForCreate && that_present_clusterIpAddressForCreate))
        return false;
      if (!this.clusterIpAddressForCreate.equals(that.clusterIpAddressForCreate))
        return false;
    }

    boolean this_present_clusterNetmaskForCreate = true && this.isSetClusterNetmaskForCreate();
    boolean that_present_clusterNetmaskForCreate = true && that.isSetClusterNetmaskForCreate();
    if (this_present_clusterNetmaskForCreate || that_present_clusterNetmaskForCreate) {
      if (!(this_present_clusterNetmaskForCreate && that_present_clusterNetmaskForCreate))
        return false;
      if (!this.clusterNetmaskForCreate.equals(that.clusterNetmaskForCreate))
        return false;
    }

    boolean this_present_clusterGatewayForCreate = true && this.isSetClusterGatewayForCreate();
    boolean that_present_clusterGatewayForCreate = true && that.isSetClusterGatewayForCreate();
    if (this_present_clusterGatewayForCreate || that_present_clusterGatewayForCreate) {
      if (!(this_present_clusterGatewayForCreate && that_present_clusterGatewayForCreate))
        return false;
      if (!this.clusterGatewayForCreate.equals(that.clusterGatewayForCreate))
        return false;
    }

    boolean this_present_clusterVlanIdForCreate = true && this.isSetClusterVlanIdForCreate();
    boolean that_present_clusterVlanIdForCreate = true && that.isSetClusterVlanIdForCreate();
    if (this_present_clusterVlanIdForCreate || that_present_clusterVlanIdForCreate) {
      if (!(this_present_clusterVlanIdForCreate && that_present_clusterVlanIdForCreate))
        return false;
      if (!this.clusterVlanIdForCreate.equals(that.clusterVlanIdForCreate))
        return false;
    }

    // As with createAsPrimary, only the raw ints are compared, so two sides both holding 0 match
    // whether or not either side's bit for field 9 is set.
    boolean this_present_errorAlertInitialDelayInSeconds = true;
    boolean that_present_errorAlertInitialDelayInSeconds = true;
    if (this_present_errorAlertInitialDelayInSeconds || that_present_errorAlertInitialDelayInSeconds) {
      if (!(this_present_errorAlertInitialDelayInSeconds && that_present_errorAlertInitialDelayInSeconds))
        return false;
      if (this.errorAlertInitialDelayInSeconds != that.errorAlertInitialDelayInSeconds)
        return false;
    }

    boolean this_present_errorAlertIntervalInSeconds = true;
    boolean that_present_errorAlertIntervalInSeconds = true;
    if (this_present_errorAlertIntervalInSeconds || that_present_errorAlertIntervalInSeconds) {
      if (!(this_present_errorAlertIntervalInSeconds && that_present_errorAlertIntervalInSeconds))
        return false;
      if (this.errorAlertIntervalInSeconds != that.errorAlertIntervalInSeconds)
        return false;
    }

    boolean this_present_outOfSyncAlertInitialDelayInSeconds = true;
    boolean that_present_outOfSyncAlertInitialDelayInSeconds = true;
    if (this_present_outOfSyncAlertInitialDelayInSeconds || that_present_outOfSyncAlertInitialDelayInSeconds) {
      if (!(this_present_outOfSyncAlertInitialDelayInSeconds && that_present_outOfSyncAlertInitialDelayInSeconds))
        return false;
      if (this.outOfSyncAlertInitialDelayInSeconds != that.outOfSyncAlertInitialDelayInSeconds)
        return false;
    }

    boolean this_present_outOfSyncAlertIntervalInSeconds = true;
    boolean that_present_outOfSyncAlertIntervalInSeconds = true;
    if (this_present_outOfSyncAlertIntervalInSeconds || that_present_outOfSyncAlertIntervalInSeconds) {
      if (!(this_present_outOfSyncAlertIntervalInSeconds && that_present_outOfSyncAlertIntervalInSeconds))
        return false;
      if (this.outOfSyncAlertIntervalInSeconds != that.outOfSyncAlertIntervalInSeconds)
        return false;
    }

    boolean this_present_myIpAddressForCreate = true && this.isSetMyIpAddressForCreate();
    boolean that_present_myIpAddressForCreate = true && that.isSetMyIpAddressForCreate();
    if (this_present_myIpAddressForCreate || that_present_myIpAddressForCreate) {
      if (!(this_present_myIpAddressForCreate && that_present_myIpAddressForCreate))
        return false;
      if (!this.myIpAddressForCreate.equals(that.myIpAddressForCreate))
        return false;
    }

    boolean this_present_partnerIpAddressForCreate = true && this.isSetPartnerIpAddressForCreate();
    boolean that_present_partnerIpAddressForCreate = true && that.isSetPartnerIpAddressForCreate();
    if (this_present_partnerIpAddressForCreate || that_present_partnerIpAddressForCreate) {
      if (!(this_present_partnerIpAddressForCreate && that_present_partnerIpAddressForCreate))
        return false;
      if (!this.partnerIpAddressForCreate.equals(that.partnerIpAddressForCreate))
        return false;
    }

    boolean this_present_partnerAuthKeyForCreate = true && this.isSetPartnerAuthKeyForCreate();
    boolean that_present_partnerAuthKeyForCreate = true && that.isSetPartnerAuthKeyForCreate();
    if (this_present_partnerAuthKeyForCreate || that_present_partnerAuthKeyForCreate) {
      if (!(this_present_partnerAuthKeyForCreate && that_present_partnerAuthKeyForCreate))
        return false;
      if (!this.partnerAuthKeyForCreate.equals(that.partnerAuthKeyForCreate))
        return false;
    }

    // The port is compared by value alone, so 0 from a fresh instance matches 0 from an explicit
    // setPartnerPortForCreate(0).
    boolean this_present_partnerPortForCreate = true;
    boolean that_present_partnerPortForCreate = true;
    if (this_present_partnerPortForCreate || that_present_partnerPortForCreate) {
      if (!(this_present_partnerPortForCreate && that_present_partnerPortForCreate))
        return false;
      if (this.partnerPortForCreate != that.partnerPortForCreate)
        return false;
    }

    boolean this_present_quorumServerName = true && this.isSetQuorumServerName();
    boolean that_present_quorumServerName = true && that.isSetQuorumServerName();
    if (this_present_quorumServerName || that_present_quorumServerName) {
      if (!(this_present_quorumServerName && that_present_quorumServerName))
        return false;
      if (!this.quorumServerName.equals(that.quorumServerName))
        return false;
    }

    // Reached only when all seventeen fields matched under the rules above.
    return true;
  }

  /**
   * Every instance hashes to 0. This is consistent with equals, since equal objects then share a
   * hash, and HashMap or HashSet rely entirely on equals to separate entries.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders instances field by field in ID order. For each field, an unset side sorts before a set
   * side (Boolean false before true), and values are compared only when both are set; the first
   * non-zero result decides. Unlike equals, primitives here depend on their isset bits.
   */
  public int compareTo(SyncReplCreateOtherInfo other) {
    // The classes differ only when a subclass is involved; the order then falls back to comparing
    // class names as strings. A null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SyncReplCreateOtherInfo typedOther = (SyncReplCreateOtherInfo)other;

    // Example: this has serviceGroupName "a" and other has none, so Boolean.TRUE.compareTo(false)
    // is 1 and this sorts after other without looking further.
    lastComparison = Boolean.valueOf(isSetServiceGroupName()).compareTo(typedOther.isSetServiceGroupName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Both sides are known to agree on presence at this point, so testing this side alone
    // suffices; fields unset on both sides compare equal and fall through to the next field.
    if (isSetServiceGroupName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.serviceGroupName, typedOther.serviceGroupName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServiceGroupDescription()).compareTo(typedOther.isSetServiceGroupDescription());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServiceGroupDescription()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.serviceGroupDescription, typedOther.serviceGroupDescription);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetServiceGroupCreatorType()).compareTo(typedOther.isSetServiceGroupCreatorType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetServiceGroupCreatorType()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.serviceGroupCreatorType, typedOther.serviceGroupCreatorType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Uses the isset bit, not the value: a fresh instance (bit clear) sorts before one where
    // setCreateAsPrimary(false) was called, even though both hold false.
    lastComparison = Boolean.valueOf(isSetCreateAsPrimary()).compareTo(typedOther.isSetCreateAsPrimary());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreateAsPrimary()) {
      // Resolves to TBaseHelper's boolean overload; the same call shape is used for the int and
      // String fields through their own overloads.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.createAsPrimary, typedOther.createAsPrimary);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClusterIpAddressForCreate()).compareTo(typedOther.isSetClusterIpAddressForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClusterIpAddressForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clusterIpAddressForCreate, typedOther.clusterIpAddressForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClusterNetmaskForCreate()).compareTo(typedOther.isSetClusterNetmaskForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClusterNetmaskForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clusterNetmaskForCreate, typedOther.clusterNetmaskForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClusterGatewayForCreate()).compareTo(typedOther.isSetClusterGatewayForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClusterGatewayForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clusterGatewayForCreate, typedOther.clusterGatewayForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClusterVlanIdForCreate()).compareTo(typedOther.isSetClusterVlanIdForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClusterVlanIdForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.clusterVlanIdForCreate, typedOther.clusterVlanIdForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorAlertInitialDelayInSeconds()).compareTo(typedOther.isSetErrorAlertInitialDelayInSeconds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorAlertInitialDelayInSeconds()) {
      // Resolves to the int overload; for example, 30 against 60 gives a negative result, so the
      // instance with the shorter delay sorts first.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.errorAlertInitialDelayInSeconds, typedOther.errorAlertInitialDelayInSeconds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorAlertIntervalInSeconds()).compareTo(typedOther.isSetErrorAlertIntervalInSeconds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorAlertIntervalInSeconds()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.errorAlertIntervalInSeconds, typedOther.errorAlertIntervalInSeconds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOutOfSyncAlertInitialDelayInSeconds()).compareTo(typedOther.isSetOutOfSyncAlertInitialDelayInSeconds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOutOfSyncAlertInitialDelayInSeconds()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.outOfSyncAlertInitialDelayInSeconds, typedOther.outOfSyncAlertInitialDelayInSeconds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOutOfSyncAlertIntervalInSeconds()).compareTo(typedOther.isSetOutOfSyncAlertIntervalInSeconds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOutOfSyncAlertIntervalInSeconds()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.outOfSyncAlertIntervalInSeconds, typedOther.outOfSyncAlertIntervalInSeconds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMyIpAddressForCreate()).compareTo(typedOther.isSetMyIpAddressForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMyIpAddressForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.myIpAddressForCreate, typedOther.myIpAddressForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPartnerIpAddressForCreate()).compareTo(typedOther.isSetPartnerIpAddressForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPartnerIpAddressForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.partnerIpAddressForCreate, typedOther.partnerIpAddressForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPartnerAuthKeyForCreate()).compareTo(typedOther.isSetPartnerAuthKeyForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPartnerAuthKeyForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.partnerAuthKeyForCreate, typedOther.partnerAuthKeyForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // The port follows the same bit-then-value rule, so an unset port sorts before any set port,
    // including a set port of 0.
    lastComparison = Boolean.valueOf(isSetPartnerPortForCreate()).compareTo(typedOther.isSetPartnerPortForCreate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPartnerPortForCreate()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.partnerPortForCreate, typedOther.partnerPortForCreate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQuorumServerName()).compareTo(typedOther.isSetQuorumServerName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQuorumServerName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.quorumServerName, typedOther.quorumServerName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every field agreed in presence and, where present, in value.
    return 0;
  }

  /**
   * Lets generic Thrift code map a numeric ID to a constant; it returns null for unknown IDs such
   * as 0 or 18.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fills this instance from the protocol by looping over incoming fields until a STOP marker.
   * Fields are matched by numeric ID in whatever order they arrive. Fields missing from the stream
   * keep their current values and isset bits, so reading into a reused instance without clear()
   * mixes old and new data. A repeated ID overwrites the earlier value.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    org.apache.thrift.protocol.TField field;
    // Opens the struct; readStructEnd at the end closes it, and the two calls must stay paired for
    // the protocol to stay aligned with the stream.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The STOP marker ends the struct and is the only way out of this loop apart from an
      // exception.
      if (field.type == org.apache.thrift.protocol.TType.STOP) { 
        break;
      }
      // Dispatch uses field.id alone and never the name in the incoming TField, so the Java field
      // names can change freely while the numeric IDs must stay fixed.
      switch (field.id) {
        case 1: // SERVICE_GROUP_NAME
          // A matching ID with the wrong wire type is skipped rather than rejected; for example,
          // field 1 arriving as I32 leaves serviceGroupName unchanged.
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.serviceGroupName = iprot.readString();
          } else { 
            // TProtocolUtil.skip consumes the whole value of the given type, including nested
            // structs or containers, leaving the stream positioned at the next field.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SERVICE_GROUP_DESCRIPTION
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.serviceGroupDescription = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SERVICE_GROUP_CREATOR_TYPE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.serviceGroupCreatorType = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // CREATE_AS_PRIMARY
          if (field.type == org.apache.thrift.protocol.TType.BOOL) {
            // Unlike String fields, each primitive needs its bit set explicitly after reading;
            // without it isSetCreateAsPrimary and compareTo would treat the received value as
            // absent.
            this.createAsPrimary = iprot.readBool();
            setCreateAsPrimaryIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // CLUSTER_IP_ADDRESS_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.clusterIpAddressForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // CLUSTER_NETMASK_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.clusterNetmaskForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // CLUSTER_GATEWAY_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.clusterGatewayForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // CLUSTER_VLAN_ID_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.clusterVlanIdForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // ERROR_ALERT_INITIAL_DELAY_IN_SECONDS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.errorAlertInitialDelayInSeconds = iprot.readI32();
            setErrorAlertInitialDelayInSecondsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // ERROR_ALERT_INTERVAL_IN_SECONDS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.errorAlertIntervalInSeconds = iprot.readI32();
            setErrorAlertIntervalInSecondsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.outOfSyncAlertInitialDelayInSeconds = iprot.readI32();
            setOutOfSyncAlertInitialDelayInSecondsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.outOfSyncAlertIntervalInSeconds = iprot.readI32();
            setOutOfSyncAlertIntervalInSecondsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // MY_IP_ADDRESS_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.myIpAddressForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // PARTNER_IP_ADDRESS_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.partnerIpAddressForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // PARTNER_AUTH_KEY_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.partnerAuthKeyForCreate = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // PARTNER_PORT_FOR_CREATE
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.partnerPortForCreate = iprot.readI32();
            setPartnerPortForCreateIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // QUORUM_SERVER_NAME
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.quorumServerName = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // IDs outside 1 to 17 are consumed and ignored so the loop can continue with later fields.
        default:
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field before the next readFieldBegin, including fields that were skipped or
      // unknown.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate runs only after the whole struct has been consumed; its body is empty, so no field
    // is required.
    validate();
  }

  /**
   * Writes fields in ascending ID order followed by a STOP marker, which is what read expects.
   * String fields are written only when non-null, while the six primitives are written
   * unconditionally, so an unset int still goes out as its stored value, e.g. 0.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Runs before anything is written, so a failing validation would leave the output untouched;
    // with the current empty body it never throws.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // A null String is left out entirely rather than written as an empty value, so the reader
    // keeps whatever it already held for field 1.
    if (this.serviceGroupName != null) {
      oprot.writeFieldBegin(SERVICE_GROUP_NAME_FIELD_DESC);
      oprot.writeString(this.serviceGroupName);
      oprot.writeFieldEnd();
    }
    if (this.serviceGroupDescription != null) {
      oprot.writeFieldBegin(SERVICE_GROUP_DESCRIPTION_FIELD_DESC);
      oprot.writeString(this.serviceGroupDescription);
      oprot.writeFieldEnd();
    }
    if (this.serviceGroupCreatorType != null) {
      oprot.writeFieldBegin(SERVICE_GROUP_CREATOR_TYPE_FIELD_DESC);
      oprot.writeString(this.serviceGroupCreatorType);
      oprot.writeFieldEnd();
    }
    // createAsPrimary is emitted regardless of isSetCreateAsPrimary, so a reader receives field 4
    // and sets its bit even when the bit was clear on this side.
    oprot.writeFieldBegin(CREATE_AS_PRIMARY_FIELD_DESC);
    oprot.writeBool(this.createAsPrimary);
    oprot.writeFieldEnd();
    if (this.clusterIpAddressForCreate != null) {
      oprot.writeFieldBegin(CLUSTER_IP_ADDRESS_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.clusterIpAddressForCreate);
      oprot.writeFieldEnd();
    }
    if (this.clusterNetmaskForCreate != null) {
      oprot.writeFieldBegin(CLUSTER_NETMASK_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.clusterNetmaskForCreate);
      oprot.writeFieldEnd();
    }
    if (this.clusterGatewayForCreate != null) {
      oprot.writeFieldBegin(CLUSTER_GATEWAY_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.clusterGatewayForCreate);
      oprot.writeFieldEnd();
    }
    if (this.clusterVlanIdForCreate != null) {
      oprot.writeFieldBegin(CLUSTER_VLAN_ID_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.clusterVlanIdForCreate);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(ERROR_ALERT_INITIAL_DELAY_IN_SECONDS_FIELD_DESC);
    oprot.writeI32(this.errorAlertInitialDelayInSeconds);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ERROR_ALERT_INTERVAL_IN_SECONDS_FIELD_DESC);
    oprot.writeI32(this.errorAlertIntervalInSeconds);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(OUT_OF_SYNC_ALERT_INITIAL_DELAY_IN_SECONDS_FIELD_DESC);
    oprot.writeI32(this.outOfSyncAlertInitialDelayInSeconds);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(OUT_OF_SYNC_ALERT_INTERVAL_IN_SECONDS_FIELD_DESC);
    oprot.writeI32(this.outOfSyncAlertIntervalInSeconds);
    oprot.writeFieldEnd();
    if (this.myIpAddressForCreate != null) {
      oprot.writeFieldBegin(MY_IP_ADDRESS_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.myIpAddressForCreate);
      oprot.writeFieldEnd();
    }
    if (this.partnerIpAddressForCreate != null) {
      oprot.writeFieldBegin(PARTNER_IP_ADDRESS_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.partnerIpAddressForCreate);
      oprot.writeFieldEnd();
    }
    if (this.partnerAuthKeyForCreate != null) {
      oprot.writeFieldBegin(PARTNER_AUTH_KEY_FOR_CREATE_FIELD_DESC);
      oprot.writeString(this.partnerAuthKeyForCreate);
      oprot.writeFieldEnd();
    }
    // The port is written even when unset; a fresh instance sends 0 for field 16.
    oprot.writeFieldBegin(PARTNER_PORT_FOR_CREATE_FIELD_DESC);
    oprot.writeI32(this.partnerPortForCreate);
    oprot.writeFieldEnd();
    if (this.quorumServerName != null) {
      oprot.writeFieldBegin(QUORUM_SERVER_NAME_FIELD_DESC);
      oprot.writeString(this.quorumServerName);
      oprot.writeFieldEnd();
    }
    // The STOP marker is what ends read's loop on the receiving side; without it the reader would
    // go on consuming the following bytes as fields.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Builds a one-line form listing every field in ID order as name:value, joined by ", ". Null
   * Strings print as null, and primitives print their raw value whether or not they are set, so a
   * fresh instance begins "SyncReplCreateOtherInfo(serviceGroupName:null,
   * serviceGroupDescription:null, serviceGroupCreatorType:null, createAsPrimary:false, ...".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SyncReplCreateOtherInfo(");
    boolean first = true;

    sb.append("serviceGroupName:");
    if (this.serviceGroupName == null) {
      sb.append("null");
    } else {
      sb.append(this.serviceGroupName);
    }
    // first is set false after each field so the next field is preceded by a separator; the check
    // on the following line is therefore true every time it runs.
    first = false;
    if (!first) sb.append(", ");
    sb.append("serviceGroupDescription:");
    if (this.serviceGroupDescription == null) {
      sb.append("null");
    } else {
      sb.append(this.serviceGroupDescription);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("serviceGroupCreatorType:");
    if (this.serviceGroupCreatorType == null) {
      sb.append("null");
    } else {
      sb.append(this.serviceGroupCreatorType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("createAsPrimary:");
    sb.append(this.createAsPrimary);
    first = false;
    if (!first) sb.append(", ");
    sb.append("clusterIpAddressForCreate:");
    if (this.clusterIpAddressForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.clusterIpAddressForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("clusterNetmaskForCreate:");
    if (this.clusterNetmaskForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.clusterNetmaskForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("clusterGatewayForCreate:");
    if (this.clusterGatewayForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.clusterGatewayForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("clusterVlanIdForCreate:");
    if (this.clusterVlanIdForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.clusterVlanIdForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorAlertInitialDelayInSeconds:");
    sb.append(this.errorAlertInitialDelayInSeconds);
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorAlertIntervalInSeconds:");
    sb.append(this.errorAlertIntervalInSeconds);
    first = false;
    if (!first) sb.append(", ");
    sb.append("outOfSyncAlertInitialDelayInSeconds:");
    sb.append(this.outOfSyncAlertInitialDelayInSeconds);
    first = false;
    if (!first) sb.append(", ");
    sb.append("outOfSyncAlertIntervalInSeconds:");
    sb.append(this.outOfSyncAlertIntervalInSeconds);
    first = false;
    if (!first) sb.append(", ");
    sb.append("myIpAddressForCreate:");
    if (this.myIpAddressForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.myIpAddressForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("partnerIpAddressForCreate:");
    if (this.partnerIpAddressForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.partnerIpAddressForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("partnerAuthKeyForCreate:");
    if (this.partnerAuthKeyForCreate == null) {
      sb.append("null");
    } else {
      sb.append(this.partnerAuthKeyForCreate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("partnerPortForCreate:");
    sb.append(this.partnerPortForCreate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("quorumServerName:");
    if (this.quorumServerName == null) {
      sb.append("null");
    } else {
      sb.append(this.quorumServerName);
    }
    first = false;
    // No separator comes before the closing parenthesis because separators are written only in
    // front of a field.
    sb.append(")");
    return sb.toString();
  }

  /**
   * The empty body means no field is required, so read accepts a struct with any subset of fields
   * and write proceeds with any combination of set and unset fields.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization hook that encodes the struct with Thrift's compact protocol directly onto
   * the ObjectOutputStream instead of using default field serialization.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      // Wraps the TException to fit the IOException signature the serialization hook must declare;
      // the original stays available as the cause.
      throw new java.io.IOException(te);
    }
  }

  /**
   * Counterpart of writeObject; it must use the same compact protocol, or the bytes written there
   * would not decode here.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits are recreated here.
      __isset_bit_vector = new BitSet(1);
      // Fields absent from the stream keep Java defaults: null for Strings, and false or 0 for
      // primitives with their bits clear. BitSet grows on demand, so the initial size of 1 still
      // holds bits 0 to 5.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

}
