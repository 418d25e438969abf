/*
 * Holds eight connection settings (four addresses, two ports, two key strings) as a Thrift struct
 * and moves them to and from any TProtocol. A string field counts as present when it is non-null,
 * while each of the two int ports has its presence tracked by a bit in a shared BitSet that the
 * setters, read, clear and the copy constructor keep in step. read walks the incoming fields until
 * a STOP marker, matching each by numeric id and wire type and skipping anything unknown. write
 * emits the non-null strings and both ports in id order, then STOP. Java serialization goes
 * through the same write and read using the compact protocol, and the nested _Fields enum with
 * metaDataMap gives id and name lookup for the generic setFieldValue, getFieldValue and isSet.
 */
package com.pelvemex.ipc.generated;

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

/**
 * Implementing TBase lets generic Thrift code read, write, compare and deep-copy instances;
 * Serializable is handled by the private writeObject and readObject below rather than by default
 * field serialization.
 */
public class SyncReplConnectionParameters implements TBase<SyncReplConnectionParameters, SyncReplConnectionParameters._Fields>, Serializable, Cloneable   {
  /**
   * Struct descriptor handed to writeStructBegin at the start of every write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SyncReplConnectionParameters");

  /**
   * Each descriptor pairs a field's wire name, wire type and numeric id. write passes them to
   * writeFieldBegin, so the ids here must stay equal to the case labels in read and to the ids in
   * _Fields, or a peer would decode values into the wrong fields.
   */
  private static final TField SOURCE_IP_ADDRESS_FIELD_DESC = new TField("sourceIpAddress", TType.STRING, (short)1);
  private static final TField DEST_VMSTORE_IP_ADDRESS_FIELD_DESC = new TField("destVmstoreIpAddress", TType.STRING, (short)2);
  private static final TField DEST_VMSTORE_PORT_NUMBER_FIELD_DESC = new TField("destVmstorePortNumber", TType.I32, (short)3);
  private static final TField DEST_AUTHKEY_FIELD_DESC = new TField("destAuthkey", TType.STRING, (short)4);
  private static final TField DATASTORE_NFSIP_ADDRESS_FIELD_DESC = new TField("datastoreNFSIpAddress", TType.STRING, (short)5);
  private static final TField QUORUM_SERVER_IP_ADDRESS_FIELD_DESC = new TField("quorumServerIpAddress", TType.STRING, (short)6);
  private static final TField QUORUM_SERVER_PORT_FIELD_DESC = new TField("quorumServerPort", TType.I32, (short)7);
  private static final TField QUORUM_SERVER_AUTHKEY_FIELD_DESC = new TField("quorumServerAuthkey", TType.STRING, (short)8);

  /**
   * Public fields can be assigned directly; for strings that is enough because presence is
   * non-null-ness, but a direct write to either int port leaves its isset bit unchanged.
   */
  public String sourceIpAddress;
  public String destVmstoreIpAddress;
  /**
   * Presence of this port is carried by bit __DESTVMSTOREPORTNUMBER_ISSET_ID, not by its value, so
   * 0 can be a set value.
   */
  public int destVmstorePortNumber;
  public String destAuthkey;
  public String datastoreNFSIpAddress;
  public String quorumServerIpAddress;
  /**
   * Presence is carried by bit __QUORUMSERVERPORT_ISSET_ID; a port of 0 with the bit set still
   * counts as set.
   */
  public int quorumServerPort;
  public String quorumServerAuthkey;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the same numeric id and wire name as the matching TField descriptor
     * above.
     */
    SOURCE_IP_ADDRESS((short)1, "sourceIpAddress"),
    DEST_VMSTORE_IP_ADDRESS((short)2, "destVmstoreIpAddress"),
    DEST_VMSTORE_PORT_NUMBER((short)3, "destVmstorePortNumber"),
    DEST_AUTHKEY((short)4, "destAuthkey"),
    DATASTORE_NFSIP_ADDRESS((short)5, "datastoreNFSIpAddress"),
    QUORUM_SERVER_IP_ADDRESS((short)6, "quorumServerIpAddress"),
    QUORUM_SERVER_PORT((short)7, "quorumServerPort"),
    QUORUM_SERVER_AUTHKEY((short)8, "quorumServerAuthkey");

    /**
     * Filled once in the static block below with every constant keyed by its wire name, so
     * findByName is a single map lookup.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf visits every constant, so all eight names are registered before any lookup
      // can run.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant; any id outside 1 to 8 yields null, which fieldForId passes
      // straight on to its caller.
      switch(fieldId) {
        case 1: // SOURCE_IP_ADDRESS
          return SOURCE_IP_ADDRESS;
        case 2: // DEST_VMSTORE_IP_ADDRESS
          return DEST_VMSTORE_IP_ADDRESS;
        case 3: // DEST_VMSTORE_PORT_NUMBER
          return DEST_VMSTORE_PORT_NUMBER;
        case 4: // DEST_AUTHKEY
          return DEST_AUTHKEY;
        case 5: // DATASTORE_NFSIP_ADDRESS
          return DATASTORE_NFSIP_ADDRESS;
        case 6: // QUORUM_SERVER_IP_ADDRESS
          return QUORUM_SERVER_IP_ADDRESS;
        case 7: // QUORUM_SERVER_PORT
          return QUORUM_SERVER_PORT;
        case 8: // QUORUM_SERVER_AUTHKEY
          return QUORUM_SERVER_AUTHKEY;
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but an unknown id becomes an IllegalArgumentException
      // naming that id instead of a null.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name; an unknown name or null returns null, since
      // HashMap accepts a null key.
      return byName.get(name);
    }

    /**
     * Numeric id used on the wire for this field.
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
  private static final int __DESTVMSTOREPORTNUMBER_ISSET_ID = 0;
  private static final int __QUORUMSERVERPORT_ISSET_ID = 1;
  /**
   * Bit 0 tracks destVmstorePortNumber and bit 1 tracks quorumServerPort; a fresh instance has
   * both clear.
   */
  private BitSet __isset_bit_vector = new BitSet(2);

  /**
   * Read-only per-field metadata keyed by _Fields. Every entry uses TFieldRequirementType.DEFAULT,
   * which matches validate below checking no field.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SOURCE_IP_ADDRESS, new FieldMetaData("sourceIpAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DEST_VMSTORE_IP_ADDRESS, new FieldMetaData("destVmstoreIpAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DEST_VMSTORE_PORT_NUMBER, new FieldMetaData("destVmstorePortNumber", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DEST_AUTHKEY, new FieldMetaData("destAuthkey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DATASTORE_NFSIP_ADDRESS, new FieldMetaData("datastoreNFSIpAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.QUORUM_SERVER_IP_ADDRESS, new FieldMetaData("quorumServerIpAddress", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.QUORUM_SERVER_PORT, new FieldMetaData("quorumServerPort", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.QUORUM_SERVER_AUTHKEY, new FieldMetaData("quorumServerAuthkey", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's class-keyed metadata registry so code that inspects structs
    // by class can find these field descriptions.
    FieldMetaData.addStructMetaDataMap(SyncReplConnectionParameters.class, metaDataMap);
  }

  /**
   * Leaves every string null, both ports 0 and both isset bits clear, the same state clear()
   * produces.
   */
  public SyncReplConnectionParameters() {
  }

  /**
   * Takes every field at once; both ports are marked set whatever value is passed, so a port of 0
   * given here still counts as set.
   */
  public SyncReplConnectionParameters(
    String sourceIpAddress,
    String destVmstoreIpAddress,
    int destVmstorePortNumber,
    String destAuthkey,
    String datastoreNFSIpAddress,
    String quorumServerIpAddress,
    int quorumServerPort,
    String quorumServerAuthkey)
  {
    this();
    this.sourceIpAddress = sourceIpAddress;
    this.destVmstoreIpAddress = destVmstoreIpAddress;
    this.destVmstorePortNumber = destVmstorePortNumber;
    // Without this the port value would be stored but isSetDestVmstorePortNumber would report
    // false and compareTo would treat the field as absent.
    setDestVmstorePortNumberIsSet(true);
    this.destAuthkey = destAuthkey;
    this.datastoreNFSIpAddress = datastoreNFSIpAddress;
    this.quorumServerIpAddress = quorumServerIpAddress;
    this.quorumServerPort = quorumServerPort;
    // Marks quorumServerPort present for the same reason, so it is compared by value in compareTo.
    setQuorumServerPortIsSet(true);
    this.quorumServerAuthkey = quorumServerAuthkey;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SyncReplConnectionParameters(SyncReplConnectionParameters other) {
    // Copying the bits first makes this instance's view of which ports are present match other's
    // exactly before any values are copied.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Strings are immutable, so sharing the reference gives an independent copy; an unset source
    // string simply leaves this field null.
    if (other.isSetSourceIpAddress()) {
      this.sourceIpAddress = other.sourceIpAddress;
    }
    if (other.isSetDestVmstoreIpAddress()) {
      this.destVmstoreIpAddress = other.destVmstoreIpAddress;
    }
    // Ports are copied unconditionally; the bit vector copied above already records whether each
    // one counts as set.
    this.destVmstorePortNumber = other.destVmstorePortNumber;
    if (other.isSetDestAuthkey()) {
      this.destAuthkey = other.destAuthkey;
    }
    if (other.isSetDatastoreNFSIpAddress()) {
      this.datastoreNFSIpAddress = other.datastoreNFSIpAddress;
    }
    if (other.isSetQuorumServerIpAddress()) {
      this.quorumServerIpAddress = other.quorumServerIpAddress;
    }
    this.quorumServerPort = other.quorumServerPort;
    if (other.isSetQuorumServerAuthkey()) {
      this.quorumServerAuthkey = other.quorumServerAuthkey;
    }
  }

  /**
   * Returns a new instance built with the copy constructor, so later changes to either object do
   * not affect the other.
   */
  public SyncReplConnectionParameters deepCopy() {
    return new SyncReplConnectionParameters(this);
  }

  @Override
  public void clear() {
    this.sourceIpAddress = null;
    this.destVmstoreIpAddress = null;
    setDestVmstorePortNumberIsSet(false);
    this.destVmstorePortNumber = 0;
    this.destAuthkey = null;
    this.datastoreNFSIpAddress = null;
    this.quorumServerIpAddress = null;
    setQuorumServerPortIsSet(false);
    this.quorumServerPort = 0;
    this.quorumServerAuthkey = null;
  }

  public String getSourceIpAddress() {
    return this.sourceIpAddress;
  }

  /**
   * Returns this so setters can be chained; passing null here leaves the field unset.
   */
  public SyncReplConnectionParameters setSourceIpAddress(String sourceIpAddress) {
    this.sourceIpAddress = sourceIpAddress;
    return this;
  }

  /**
   * Nulling the reference is the whole unset operation for a string field.
   */
  public void unsetSourceIpAddress() {
    this.sourceIpAddress = null;
  }

  /** Returns true if field sourceIpAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetSourceIpAddress() {
    return this.sourceIpAddress != null;
  }

  /**
   * Only false has an effect: it nulls the field. Passing true changes nothing because a string
   * can only become set by assigning a value.
   */
  public void setSourceIpAddressIsSet(boolean value) {
    if (!value) {
      this.sourceIpAddress = null;
    }
  }

  public String getDestVmstoreIpAddress() {
    return this.destVmstoreIpAddress;
  }

  public SyncReplConnectionParameters setDestVmstoreIpAddress(String destVmstoreIpAddress) {
    this.destVmstoreIpAddress = destVmstoreIpAddress;
    return this;
  }

  public void unsetDestVmstoreIpAddress() {
    this.destVmstoreIpAddress = null;
  }

  /** Returns true if field destVmstoreIpAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetDestVmstoreIpAddress() {
    return this.destVmstoreIpAddress != null;
  }

  public void setDestVmstoreIpAddressIsSet(boolean value) {
    if (!value) {
      this.destVmstoreIpAddress = null;
    }
  }

  public int getDestVmstorePortNumber() {
    return this.destVmstorePortNumber;
  }

  /**
   * Stores the value and sets bit 0 together, so a later isSetDestVmstorePortNumber returns true
   * even when the value is 0.
   */
  public SyncReplConnectionParameters setDestVmstorePortNumber(int destVmstorePortNumber) {
    this.destVmstorePortNumber = destVmstorePortNumber;
    setDestVmstorePortNumberIsSet(true);
    return this;
  }

  /**
   * Clears only the bit; the int keeps its old value, and write still sends that value.
   */
  public void unsetDestVmstorePortNumber() {
    __isset_bit_vector.clear(__DESTVMSTOREPORTNUMBER_ISSET_ID);
  }

  /** Returns true if field destVmstorePortNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetDestVmstorePortNumber() {
    return __isset_bit_vector.get(__DESTVMSTOREPORTNUMBER_ISSET_ID);
  }

  /**
   * Sets or clears bit 0 without touching the stored port; read uses this right after it assigns a
   * decoded value.
   */
  public void setDestVmstorePortNumberIsSet(boolean value) {
    __isset_bit_vector.set(__DESTVMSTOREPORTNUMBER_ISSET_ID, value);
  }

  public String getDestAuthkey() {
    return this.destAuthkey;
  }

  public SyncReplConnectionParameters setDestAuthkey(String destAuthkey) {
    this.destAuthkey = destAuthkey;
    return this;
  }

  public void unsetDestAuthkey() {
    this.destAuthkey = null;
  }

  /** Returns true if field destAuthkey is set (has been assigned a value) and false otherwise */
  public boolean isSetDestAuthkey() {
    return this.destAuthkey != null;
  }

  public void setDestAuthkeyIsSet(boolean value) {
    if (!value) {
      this.destAuthkey = null;
    }
  }

  public String getDatastoreNFSIpAddress() {
    return this.datastoreNFSIpAddress;
  }

  public SyncReplConnectionParameters setDatastoreNFSIpAddress(String datastoreNFSIpAddress) {
    this.datastoreNFSIpAddress = datastoreNFSIpAddress;
    return this;
  }

  public void unsetDatastoreNFSIpAddress() {
    this.datastoreNFSIpAddress = null;
  }

  /** Returns true if field datastoreNFSIpAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetDatastoreNFSIpAddress() {
    return this.datastoreNFSIpAddress != null;
  }

  public void setDatastoreNFSIpAddressIsSet(boolean value) {
    if (!value) {
      this.datastoreNFSIpAddress = null;
    }
  }

  public String getQuorumServerIpAddress() {
    return this.quorumServerIpAddress;
  }

  public SyncReplConnectionParameters setQuorumServerIpAddress(String quorumServerIpAddress) {
    this.quorumServerIpAddress = quorumServerIpAddress;
    return this;
  }

  public void unsetQuorumServerIpAddress() {
    this.quorumServerIpAddress = null;
  }

  /** Returns true if field quorumServerIpAddress is set (has been assigned a value) and false otherwise */
  public boolean isSetQuorumServerIpAddress() {
    return this.quorumServerIpAddress != null;
  }

  public void setQuorumServerIpAddressIsSet(boolean value) {
    if (!value) {
      this.quorumServerIpAddress = null;
    }
  }

  public int getQuorumServerPort() {
    return this.quorumServerPort;
  }

  /**
   * Stores the value and sets bit 1, so e.g. setQuorumServerPort(0) makes isSetQuorumServerPort
   * true.
   */
  public SyncReplConnectionParameters setQuorumServerPort(int quorumServerPort) {
    this.quorumServerPort = quorumServerPort;
    setQuorumServerPortIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 only; quorumServerPort keeps its value and is still written by write.
   */
  public void unsetQuorumServerPort() {
    __isset_bit_vector.clear(__QUORUMSERVERPORT_ISSET_ID);
  }

  /** Returns true if field quorumServerPort is set (has been assigned a value) and false otherwise */
  public boolean isSetQuorumServerPort() {
    return __isset_bit_vector.get(__QUORUMSERVERPORT_ISSET_ID);
  }

  /**
   * Sets or clears bit 1 without touching the stored port.
   */
  public void setQuorumServerPortIsSet(boolean value) {
    __isset_bit_vector.set(__QUORUMSERVERPORT_ISSET_ID, value);
  }

  public String getQuorumServerAuthkey() {
    return this.quorumServerAuthkey;
  }

  public SyncReplConnectionParameters setQuorumServerAuthkey(String quorumServerAuthkey) {
    this.quorumServerAuthkey = quorumServerAuthkey;
    return this;
  }

  public void unsetQuorumServerAuthkey() {
    this.quorumServerAuthkey = null;
  }

  /** Returns true if field quorumServerAuthkey is set (has been assigned a value) and false otherwise */
  public boolean isSetQuorumServerAuthkey() {
    return this.quorumServerAuthkey != null;
  }

  public void setQuorumServerAuthkeyIsSet(boolean value) {
    if (!value) {
      this.quorumServerAuthkey = null;
    }
  }

  /**
   * Generic setter keyed by _Fields: a null value unsets the field, otherwise the value is cast to
   * the field's type, so a wrong type throws ClassCastException. Port values must be Integer and
   * are unboxed before the typed setter stores them and sets their bit.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SOURCE_IP_ADDRESS:
      if (value == null) {
        unsetSourceIpAddress();
      } else {
        setSourceIpAddress((String)value);
      }
      break;

    case DEST_VMSTORE_IP_ADDRESS:
      if (value == null) {
        unsetDestVmstoreIpAddress();
      } else {
        setDestVmstoreIpAddress((String)value);
      }
      break;

    case DEST_VMSTORE_PORT_NUMBER:
      if (value == null) {
        unsetDestVmstorePortNumber();
      } else {
        setDestVmstorePortNumber((Integer)value);
      }
      break;

    case DEST_AUTHKEY:
      if (value == null) {
        unsetDestAuthkey();
      } else {
        setDestAuthkey((String)value);
      }
      break;

    case DATASTORE_NFSIP_ADDRESS:
      if (value == null) {
        unsetDatastoreNFSIpAddress();
      } else {
        setDatastoreNFSIpAddress((String)value);
      }
      break;

    case QUORUM_SERVER_IP_ADDRESS:
      if (value == null) {
        unsetQuorumServerIpAddress();
      } else {
        setQuorumServerIpAddress((String)value);
      }
      break;

    case QUORUM_SERVER_PORT:
      if (value == null) {
        unsetQuorumServerPort();
      } else {
        setQuorumServerPort((Integer)value);
      }
      break;

    case QUORUM_SERVER_AUTHKEY:
      if (value == null) {
        unsetQuorumServerAuthkey();
      } else {
        setQuorumServerAuthkey((String)value);
      }
      break;

    }
  }

  /**
   * Generic getter; the ports are autoboxed to Integer and returned even when their bit is clear,
   * so a port that was never set comes back as 0. A null field makes the enum switch throw
   * NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SOURCE_IP_ADDRESS:
      return getSourceIpAddress();

    case DEST_VMSTORE_IP_ADDRESS:
      return getDestVmstoreIpAddress();

    case DEST_VMSTORE_PORT_NUMBER:
      return getDestVmstorePortNumber();

    case DEST_AUTHKEY:
      return getDestAuthkey();

    case DATASTORE_NFSIP_ADDRESS:
      return getDatastoreNFSIpAddress();

    case QUORUM_SERVER_IP_ADDRESS:
      return getQuorumServerIpAddress();

    case QUORUM_SERVER_PORT:
      return getQuorumServerPort();

    case QUORUM_SERVER_AUTHKEY:
      return getQuorumServerAuthkey();

    }
    // Reached only if the switch matches no constant; each of the eight constants returns before
    // this point.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // An explicit check so a null field gives IllegalArgumentException rather than the switch's
    // NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SOURCE_IP_ADDRESS:
      return isSetSourceIpAddress();
    case DEST_VMSTORE_IP_ADDRESS:
      return isSetDestVmstoreIpAddress();
    case DEST_VMSTORE_PORT_NUMBER:
      return isSetDestVmstorePortNumber();
    case DEST_AUTHKEY:
      return isSetDestAuthkey();
    case DATASTORE_NFSIP_ADDRESS:
      return isSetDatastoreNFSIpAddress();
    case QUORUM_SERVER_IP_ADDRESS:
      return isSetQuorumServerIpAddress();
    case QUORUM_SERVER_PORT:
      return isSetQuorumServerPort();
    case QUORUM_SERVER_AUTHKEY:
      return isSetQuorumServerAuthkey();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SyncReplConnectionParameters)
      return this.equals((SyncReplConnectionParameters)that);
    return false;
  }

  /**
   * Compares field by field in id order and stops at the first difference.
   */
  public boolean equals(SyncReplConnectionParameters that) {
    if (that == null)
      return false;

    // For each string field: both absent counts as equal, exactly one present returns false, both
    // present compares with String.equals.
    boolean this_present_sourceIpAddress = true && this.isSetSourceIpAddress();
    boolean that_present_sourceIpAddress = true && that.isSetSourceIpAddress();
    if (this_present_sourceIpAddress || that_present_sourceIpAddress) {
      if (!(this_present_sourceIpAddress && that_present_sourceIpAddress))
        return false;
      if (!this.sourceIpAddress.equals(that.sourceIpAddress))
        return false;
    }

    boolean this_present_destVmstoreIpAddress = true && this.isSetDestVmstoreIpAddress();
    boolean that_present_destVmstoreIpAddress = true && that.isSetDestVmstoreIpAddress();
    if (this_present_destVmstoreIpAddress || that_present_destVmstoreIpAddress) {
      if (!(this_present_destVmstoreIpAddress && that_present_destVmstoreIpAddress))
        return false;
      if (!this.destVmstoreIpAddress.equals(that.destVmstoreIpAddress))
        return false;
    }

    // Both flags are fixed true, so the ports are always compared by value and the isset bits play
    // no part; e.g. an unset port holding 0 equals a set port of 0.
    boolean this_present_destVmstorePortNumber = true;
    boolean that_present_destVmstorePortNumber = true;
    if (this_present_destVmstorePortNumber || that_present_destVmstorePortNumber) {
      if (!(this_present_destVmstorePortNumber && that_present_destVmstorePortNumber))
        return false;
      if (this.destVmstorePortNumber != that.destVmstorePortNumber)
        return false;
    }

    boolean this_present_destAuthkey = true && this.isSetDestAuthkey();
    boolean that_present_destAuthkey = true && that.isSetDestAuthkey();
    if (this_present_destAuthkey || that_present_destAuthkey) {
      if (!(this_present_destAuthkey && that_present_destAuthkey))
        return false;
      if (!this.destAuthkey.equals(that.destAuthkey))
        return false;
    }

    boolean this_present_datastoreNFSIpAddress = true && this.isSetDatastoreNFSIpAddress();
    boolean that_present_datastoreNFSIpAddress = true && that.isSetDatastoreNFSIpAddress();
    if (this_present_datastoreNFSIpAddress || that_present_datastoreNFSIpAddress) {
      if (!(this_present_datastoreNFSIpAddress && that_present_datastoreNFSIpAddress))
        return false;
      if (!this.datastoreNFSIpAddress.equals(that.datastoreNFSIpAddress))
        return false;
    }

    boolean this_present_quorumServerIpAddress = true && this.isSetQuorumServerIpAddress();
    boolean that_present_quorumServerIpAddress = true && that.isSetQuorumServerIpAddress();
    if (this_present_quorumServerIpAddress || that_present_quorumServerIpAddress) {
      if (!(this_present_quorumServerIpAddress && that_present_quorumServerIpAddress))
        return false;
      if (!this.quorumServerIpAddress.equals(that.quorumServerIpAddress))
        return false;
    }

    // Same fixed-true comparison for quorumServerPort: only the stored ints matter.
    boolean this_present_quorumServerPort = true;
    boolean that_present_quorumServerPort = true;
    if (this_present_quorumServerPort || that_present_quorumServerPort) {
      if (!(this_present_quorumServerPort && that_present_quorumServerPort))
        return false;
      if (this.quorumServerPort != that.quorumServerPort)
        return false;
    }

    boolean this_present_quorumServerAuthkey = true && this.isSetQuorumServerAuthkey();
    boolean that_present_quorumServerAuthkey = true && that.isSetQuorumServerAuthkey();
    if (this_present_quorumServerAuthkey || that_present_quorumServerAuthkey) {
      if (!(this_present_quorumServerAuthkey && that_present_quorumServerAuthkey))
        return false;
      if (!this.quorumServerAuthkey.equals(that.quorumServerAuthkey))
        return false;
    }

    return true;
  }

  public int hashCode() {
    return 0;
  }

  /**
   * Orders instances field by field in id order. For each field an unset value sorts before a set
   * one, because Boolean false compares below true, and two set values are compared by
   * TBaseHelper. Example: if this has sourceIpAddress set and other does not, the result is
   * positive at once and later fields are never looked at.
   */
  public int compareTo(SyncReplConnectionParameters other) {
    // Different runtime classes are ordered by class name alone, so no fields are compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SyncReplConnectionParameters typedOther = (SyncReplConnectionParameters)other;

    lastComparison = Boolean.valueOf(isSetSourceIpAddress()).compareTo(typedOther.isSetSourceIpAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSourceIpAddress()) {
      lastComparison = TBaseHelper.compareTo(this.sourceIpAddress, typedOther.sourceIpAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestVmstoreIpAddress()).compareTo(typedOther.isSetDestVmstoreIpAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestVmstoreIpAddress()) {
      lastComparison = TBaseHelper.compareTo(this.destVmstoreIpAddress, typedOther.destVmstoreIpAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, the ports are ranked by their isset bits first, so a set port sorts after an
    // unset one even when both hold 0.
    lastComparison = Boolean.valueOf(isSetDestVmstorePortNumber()).compareTo(typedOther.isSetDestVmstorePortNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestVmstorePortNumber()) {
      lastComparison = TBaseHelper.compareTo(this.destVmstorePortNumber, typedOther.destVmstorePortNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestAuthkey()).compareTo(typedOther.isSetDestAuthkey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestAuthkey()) {
      lastComparison = TBaseHelper.compareTo(this.destAuthkey, typedOther.destAuthkey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDatastoreNFSIpAddress()).compareTo(typedOther.isSetDatastoreNFSIpAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDatastoreNFSIpAddress()) {
      lastComparison = TBaseHelper.compareTo(this.datastoreNFSIpAddress, typedOther.datastoreNFSIpAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQuorumServerIpAddress()).compareTo(typedOther.isSetQuorumServerIpAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQuorumServerIpAddress()) {
      lastComparison = TBaseHelper.compareTo(this.quorumServerIpAddress, typedOther.quorumServerIpAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQuorumServerPort()).compareTo(typedOther.isSetQuorumServerPort());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQuorumServerPort()) {
      lastComparison = TBaseHelper.compareTo(this.quorumServerPort, typedOther.quorumServerPort);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetQuorumServerAuthkey()).compareTo(typedOther.isSetQuorumServerAuthkey());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQuorumServerAuthkey()) {
      lastComparison = TBaseHelper.compareTo(this.quorumServerAuthkey, typedOther.quorumServerAuthkey);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Every field matched in presence and value.
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId, so an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Decodes fields one by one until the STOP marker. Fields are accepted in any order. read does
   * not clear the object first, so a field missing from the input keeps whatever value it had
   * before.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // A STOP-typed field header marks the end of this struct on the wire.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // SOURCE_IP_ADDRESS
          if (field.type == TType.STRING) {
            this.sourceIpAddress = iprot.readString();
          } else { 
            // A known id with the wrong wire type is skipped, leaving the field unchanged rather
            // than reading it as the wrong type.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // DEST_VMSTORE_IP_ADDRESS
          if (field.type == TType.STRING) {
            this.destVmstoreIpAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // DEST_VMSTORE_PORT_NUMBER
          if (field.type == TType.I32) {
            // The bit is set right after the value is stored, so a port received as 0 still counts
            // as set afterwards.
            this.destVmstorePortNumber = iprot.readI32();
            setDestVmstorePortNumberIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // DEST_AUTHKEY
          if (field.type == TType.STRING) {
            this.destAuthkey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // DATASTORE_NFSIP_ADDRESS
          if (field.type == TType.STRING) {
            this.datastoreNFSIpAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // QUORUM_SERVER_IP_ADDRESS
          if (field.type == TType.STRING) {
            this.quorumServerIpAddress = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // QUORUM_SERVER_PORT
          if (field.type == TType.I32) {
            this.quorumServerPort = iprot.readI32();
            setQuorumServerPortIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // QUORUM_SERVER_AUTHKEY
          if (field.type == TType.STRING) {
            this.quorumServerAuthkey = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids this struct does not know are skipped, so input carrying extra fields still decodes
        // the known ones.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Closes every field header, whether the field was read or skipped, keeping the protocol's
      // position consistent.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; with the empty validate below it never rejects
    // input.
    validate();
  }

  /**
   * Encodes the struct in id order. Null strings are left out entirely, while both ports are
   * always written, even when their isset bit is clear.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.sourceIpAddress != null) {
      oprot.writeFieldBegin(SOURCE_IP_ADDRESS_FIELD_DESC);
      oprot.writeString(this.sourceIpAddress);
      oprot.writeFieldEnd();
    }
    if (this.destVmstoreIpAddress != null) {
      oprot.writeFieldBegin(DEST_VMSTORE_IP_ADDRESS_FIELD_DESC);
      oprot.writeString(this.destVmstoreIpAddress);
      oprot.writeFieldEnd();
    }
    // The port field has no presence check, so after unsetDestVmstorePortNumber the old value is
    // still sent and the reader will mark it set.
    oprot.writeFieldBegin(DEST_VMSTORE_PORT_NUMBER_FIELD_DESC);
    oprot.writeI32(this.destVmstorePortNumber);
    oprot.writeFieldEnd();
    if (this.destAuthkey != null) {
      oprot.writeFieldBegin(DEST_AUTHKEY_FIELD_DESC);
      oprot.writeString(this.destAuthkey);
      oprot.writeFieldEnd();
    }
    if (this.datastoreNFSIpAddress != null) {
      oprot.writeFieldBegin(DATASTORE_NFSIP_ADDRESS_FIELD_DESC);
      oprot.writeString(this.datastoreNFSIpAddress);
      oprot.writeFieldEnd();
    }
    if (this.quorumServerIpAddress != null) {
      oprot.writeFieldBegin(QUORUM_SERVER_IP_ADDRESS_FIELD_DESC);
      oprot.writeString(this.quorumServerIpAddress);
      oprot.writeFieldEnd();
    }
    // Written without checking bit 1, so the receiver always sees a quorumServerPort and marks it
    // set.
    oprot.writeFieldBegin(QUORUM_SERVER_PORT_FIELD_DESC);
    oprot.writeI32(this.quorumServerPort);
    oprot.writeFieldEnd();
    if (this.quorumServerAuthkey != null) {
      oprot.writeFieldBegin(QUORUM_SERVER_AUTHKEY_FIELD_DESC);
      oprot.writeString(this.quorumServerAuthkey);
      oprot.writeFieldEnd();
    }
    // The STOP marker is what ends the loop in read on the other side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SyncReplConnectionParameters(");
    boolean first = true;

    sb.append("sourceIpAddress:");
    if (this.sourceIpAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.sourceIpAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("destVmstoreIpAddress:");
    if (this.destVmstoreIpAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.destVmstoreIpAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("destVmstorePortNumber:");
    sb.append(this.destVmstorePortNumber);
    first = false;
    if (!first) sb.append(", ");
    sb.append("destAuthkey:");
    if (this.destAuthkey == null) {
      sb.append("null");
    } else {
      sb.append(this.destAuthkey);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("datastoreNFSIpAddress:");
    if (this.datastoreNFSIpAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.datastoreNFSIpAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("quorumServerIpAddress:");
    if (this.quorumServerIpAddress == null) {
      sb.append("null");
    } else {
      sb.append(this.quorumServerIpAddress);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("quorumServerPort:");
    sb.append(this.quorumServerPort);
    first = false;
    if (!first) sb.append(", ");
    sb.append("quorumServerAuthkey:");
    if (this.quorumServerAuthkey == null) {
      sb.append("null");
    } else {
      sb.append(this.quorumServerAuthkey);
    }
    first = false;
    // Closing parenthesis after the last field, with no trailing separator.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks nothing, since no field is marked required, so read and write never fail here.
   */
  public void validate() throws TException {
  }

  /**
   * Replaces Java's default field serialization with this struct's compact-protocol encoding
   * written onto the object stream; a TException is wrapped in IOException to fit the
   * serialization signature.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Rebuilds the instance by decoding compact-protocol bytes from the stream, mirroring
   * writeObject; a TException becomes an IOException.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization does not run the field initializers, so the isset bit vector must be created here.
      __isset_bit_vector = new BitSet(1);
      // Fields and isset bits are restored through read, so the ports come back marked set because
      // write always sends them.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
