/*
 * Holds one RAID-group record of nine numbered fields and moves it to and from Thrift protocols
 * and Java serialization. The fields are a list of 64-bit device values, a list of bytes, and
 * seven int or long numbers. read fills the fields from a protocol stream, and write sends them
 * back out in field-id order. Each of the seven numbers has a bit in a shared BitSet that records
 * whether it was assigned, while each list counts as assigned when it is non-null. compareTo uses
 * those bits, equals ignores them, and Java serialization goes through write and read over the
 * compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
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

@SuppressWarnings("all") public class RaidGroupInfo implements TBase<RaidGroupInfo, RaidGroupInfo._Fields>, Serializable, Cloneable {
  /**
   * Struct name that write passes to writeStructBegin before any field is emitted.
   */
  private static final TStruct STRUCT_DESC = new TStruct("RaidGroupInfo");

  /**
   * Each descriptor pairs a field name, a wire type and a numeric id; write emits these ids and
   * read's switch matches the same ids 1 to 9 with the same types, so ids and types must change
   * together in both places.
   */
  private static final TField DEV_LIST_FIELD_DESC = new TField("devList", TType.LIST, (short)1);
  private static final TField NUM_DEVICE_FIELD_DESC = new TField("numDevice", TType.I32, (short)2);
  private static final TField NUM_STRIPE_FIELD_DESC = new TField("numStripe", TType.I64, (short)3);
  private static final TField UNIT_SIZE_FIELD_DESC = new TField("unitSize", TType.I32, (short)4);
  private static final TField NUM_CHECK_FIELD_DESC = new TField("numCheck", TType.I32, (short)5);
  private static final TField UUID_FIELD_DESC = new TField("uuid", TType.I64, (short)6);
  private static final TField IS_SSD_FIELD_DESC = new TField("isSsd", TType.I32, (short)7);
  private static final TField RG_STATUS_FIELD_DESC = new TField("rgStatus", TType.I32, (short)8);
  private static final TField USER_SUPER_BLOCK_FIELD_DESC = new TField("userSuperBlock", TType.LIST, (short)9);

  /**
   * Fields are public, so callers can assign them directly; for the seven numbers this bypasses
   * the isset bits, e.g. obj.numDevice = 3 on a fresh object leaves isSetNumDevice() false and
   * compareTo treats it as unset.
   */
  public List<Long> devList;
  public int numDevice;
  public long numStripe;
  public int unitSize;
  public int numCheck;
  public long uuid;
  public int isSsd;
  public int rgStatus;
  /**
   * Bytes are held boxed, one Byte object per entry, and read and write handle them one at a time.
   */
  public List<Byte> userSuperBlock;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the same id and name as the matching TField descriptor above, which is
     * what lets findByThriftId and findByName resolve wire ids and names to fields.
     */
    DEV_LIST((short)1, "devList"), NUM_DEVICE((short)2, "numDevice"), NUM_STRIPE((short)3, "numStripe"), UNIT_SIZE((short)4, "unitSize"), NUM_CHECK((short)5, "numCheck"), UUID((short)6, "uuid"), IS_SSD((short)7, "isSsd"), RG_STATUS((short)8, "rgStatus"), USER_SUPER_BLOCK((short)9, "userSuperBlock");

    /**
     * Name-to-constant index, filled once by the static block below and read-only afterwards.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Every constant is keyed by its wire name, so findByName("numDevice") returns NUM_DEVICE.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Fixed id-to-constant mapping; ids outside 1 to 9, including 0 and negatives, fall through
      // to the default.
      switch(fieldId) {
        case 1: // DEV_LIST
          return DEV_LIST;
        case 2: // NUM_DEVICE
          return NUM_DEVICE;
        case 3: // NUM_STRIPE
          return NUM_STRIPE;
        case 4: // UNIT_SIZE
          return UNIT_SIZE;
        case 5: // NUM_CHECK
          return NUM_CHECK;
        case 6: // UUID
          return UUID;
        case 7: // IS_SSD
          return IS_SSD;
        case 8: // RG_STATUS
          return RG_STATUS;
        case 9: // USER_SUPER_BLOCK
          return USER_SUPER_BLOCK;
        default:
          // A null here lets fieldForId report an id this struct does not know without throwing.
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Same lookup as findByThriftId, but an unknown id such as 10 becomes an
      // IllegalArgumentException naming that id.
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name; "NumDevice" or an unknown name yields null.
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

  // isset id assignments
  private static final int __NUMDEVICE_ISSET_ID = 0;
  private static final int __NUMSTRIPE_ISSET_ID = 1;
  private static final int __UNITSIZE_ISSET_ID = 2;
  private static final int __NUMCHECK_ISSET_ID = 3;
  private static final int __UUID_ISSET_ID = 4;
  private static final int __ISSSD_ISSET_ID = 5;
  private static final int __RGSTATUS_ISSET_ID = 6;
  /**
   * Bits 0 to 6 are the ISSET ids above, one per numeric field, and all start cleared; the two
   * lists have no bit because null marks them unset.
   */
  private BitSet __isset_bit_vector = new BitSet(7);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, so iteration over metaDataMap follows
    // field ids 1 to 9.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every field is registered with DEFAULT requirement, which matches validate checking nothing.
    tmpMap.put(_Fields.DEV_LIST, new FieldMetaData("devList", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.I64))));
    tmpMap.put(_Fields.NUM_DEVICE, new FieldMetaData("numDevice", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.NUM_STRIPE, new FieldMetaData("numStripe", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.UNIT_SIZE, new FieldMetaData("unitSize", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.NUM_CHECK, new FieldMetaData("numCheck", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.UUID, new FieldMetaData("uuid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.IS_SSD, new FieldMetaData("isSsd", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.RG_STATUS, new FieldMetaData("rgStatus", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.USER_SUPER_BLOCK, new FieldMetaData("userSuperBlock", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.BYTE))));
    // Wrapped unmodifiable so callers of the public map cannot add or remove entries.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's metadata registry under this class, making field types
    // discoverable by class.
    FieldMetaData.addStructMetaDataMap(RaidGroupInfo.class, metaDataMap);
  }

  /**
   * Leaves both lists null, every number 0 and every isset bit cleared.
   */
  public RaidGroupInfo() {
  }

  public RaidGroupInfo(
      List<Long> devList,
      int numDevice,
      long numStripe,
      int unitSize,
      int numCheck,
      long uuid,
      int isSsd,
      int rgStatus,
      List<Byte> userSuperBlock)
  {
    // The lists are stored by reference, not copied, and all seven isset bits are set even when a
    // passed value is 0.
    this();
    this.devList = devList;
    this.numDevice = numDevice;
    setNumDeviceIsSet(true);
    this.numStripe = numStripe;
    setNumStripeIsSet(true);
    this.unitSize = unitSize;
    setUnitSizeIsSet(true);
    this.numCheck = numCheck;
    setNumCheckIsSet(true);
    this.uuid = uuid;
    setUuidIsSet(true);
    this.isSsd = isSsd;
    setIsSsdIsSet(true);
    this.rgStatus = rgStatus;
    setRgStatusIsSet(true);
    this.userSuperBlock = userSuperBlock;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RaidGroupInfo(RaidGroupInfo other) {
    // Clearing and then OR-ing copies the other object's isset bits exactly, so unset fields stay
    // unset in the copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetDevList()) {
      // A fresh list decouples the copy from the source list; sharing the Long elements is
      // harmless because they are immutable.
      List<Long> __this__devList = new ArrayList<Long>();
      for (Long other_element : other.devList) {
        __this__devList.add(other_element);
      }
      this.devList = __this__devList;
    }
    // Numbers are copied regardless of their isset bits, so an unset field keeps whatever value
    // the source held.
    this.numDevice = other.numDevice;
    this.numStripe = other.numStripe;
    this.unitSize = other.unitSize;
    this.numCheck = other.numCheck;
    this.uuid = other.uuid;
    this.isSsd = other.isSsd;
    this.rgStatus = other.rgStatus;
    if (other.isSetUserSuperBlock()) {
      List<Byte> __this__userSuperBlock = new ArrayList<Byte>();
      for (Byte other_element : other.userSuperBlock) {
        __this__userSuperBlock.add(other_element);
      }
      this.userSuperBlock = __this__userSuperBlock;
    }
  }

  /**
   * Same result as the copy constructor: new lists, same numbers and bits.
   */
  public RaidGroupInfo deepCopy() {
    return new RaidGroupInfo(this);
  }

  /**
   * Returns the object to the no-arg state: lists null, numbers 0, all bits cleared.
   */
  public void clear() {
    this.devList = null;
    setNumDeviceIsSet(false);
    this.numDevice = 0;
    setNumStripeIsSet(false);
    this.numStripe = 0;
    setUnitSizeIsSet(false);
    this.unitSize = 0;
    setNumCheckIsSet(false);
    this.numCheck = 0;
    setUuidIsSet(false);
    this.uuid = 0;
    setIsSsdIsSet(false);
    this.isSsd = 0;
    setRgStatusIsSet(false);
    this.rgStatus = 0;
    this.userSuperBlock = null;
  }

  public int getDevListSize() {
    // A null list reports size 0, so callers cannot tell null from empty by this method.
    return (this.devList == null) ? 0 : this.devList.size();
  }

  public java.util.Iterator<Long> getDevListIterator() {
    // Returns null rather than an empty iterator when the list is unset, so callers must check
    // before iterating.
    return (this.devList == null) ? null : this.devList.iterator();
  }

  public void addToDevList(long elem) {
    // Creates the list on first add, so repeated addToDevList calls on a fresh object build a new
    // list and also mark the field as set.
    if (this.devList == null) {
      this.devList = new ArrayList<Long>();
    }
    this.devList.add(elem);
  }

  public List<Long> getDevList() {
    return this.devList;
  }

  /**
   * Stores the caller's list itself, so later changes to it show up here; passing null is the same
   * as unsetDevList.
   */
  public RaidGroupInfo setDevList(List<Long> devList) {
    this.devList = devList;
    return this;
  }

  public void unsetDevList() {
    this.devList = null;
  }

  /** Returns true if field devList is set (has been assigned a value) and false otherwise */
  public boolean isSetDevList() {
    return this.devList != null;
  }

  public void setDevListIsSet(boolean value) {
    // Passing true does nothing, because only a non-null list can mark this field as set.
    if (!value) {
      this.devList = null;
    }
  }

  public int getNumDevice() {
    return this.numDevice;
  }

  /**
   * Setting the value also sets its bit; returning this allows chained setters.
   */
  public RaidGroupInfo setNumDevice(int numDevice) {
    this.numDevice = numDevice;
    setNumDeviceIsSet(true);
    return this;
  }

  public void unsetNumDevice() {
    // Only the bit is cleared and the value stays, e.g. after setNumDevice(5) then
    // unsetNumDevice(), getNumDevice() still returns 5 and write still sends 5.
    __isset_bit_vector.clear(__NUMDEVICE_ISSET_ID);
  }

  /** Returns true if field numDevice is set (has been assigned a value) and false otherwise */
  public boolean isSetNumDevice() {
    return __isset_bit_vector.get(__NUMDEVICE_ISSET_ID);
  }

  public void setNumDeviceIsSet(boolean value) {
    __isset_bit_vector.set(__NUMDEVICE_ISSET_ID, value);
  }

  public long getNumStripe() {
    return this.numStripe;
  }

  /**
   * numStripe is a 64-bit value, written and read as I64, unlike the int counts beside it.
   */
  public RaidGroupInfo setNumStripe(long numStripe) {
    this.numStripe = numStripe;
    setNumStripeIsSet(true);
    return this;
  }

  public void unsetNumStripe() {
    __isset_bit_vector.clear(__NUMSTRIPE_ISSET_ID);
  }

  /** Returns true if field numStripe is set (has been assigned a value) and false otherwise */
  public boolean isSetNumStripe() {
    return __isset_bit_vector.get(__NUMSTRIPE_ISSET_ID);
  }

  public void setNumStripeIsSet(boolean value) {
    __isset_bit_vector.set(__NUMSTRIPE_ISSET_ID, value);
  }

  public int getUnitSize() {
    return this.unitSize;
  }

  public RaidGroupInfo setUnitSize(int unitSize) {
    this.unitSize = unitSize;
    setUnitSizeIsSet(true);
    return this;
  }

  public void unsetUnitSize() {
    __isset_bit_vector.clear(__UNITSIZE_ISSET_ID);
  }

  /** Returns true if field unitSize is set (has been assigned a value) and false otherwise */
  public boolean isSetUnitSize() {
    return __isset_bit_vector.get(__UNITSIZE_ISSET_ID);
  }

  public void setUnitSizeIsSet(boolean value) {
    __isset_bit_vector.set(__UNITSIZE_ISSET_ID, value);
  }

  public int getNumCheck() {
    return this.numCheck;
  }

  public RaidGroupInfo setNumCheck(int numCheck) {
    this.numCheck = numCheck;
    setNumCheckIsSet(true);
    return this;
  }

  public void unsetNumCheck() {
    __isset_bit_vector.clear(__NUMCHECK_ISSET_ID);
  }

  /** Returns true if field numCheck is set (has been assigned a value) and false otherwise */
  public boolean isSetNumCheck() {
    return __isset_bit_vector.get(__NUMCHECK_ISSET_ID);
  }

  public void setNumCheckIsSet(boolean value) {
    __isset_bit_vector.set(__NUMCHECK_ISSET_ID, value);
  }

  public long getUuid() {
    return this.uuid;
  }

  /**
   * uuid is carried as one 64-bit number (I64 on the wire), not as a string or two halves.
   */
  public RaidGroupInfo setUuid(long uuid) {
    this.uuid = uuid;
    setUuidIsSet(true);
    return this;
  }

  public void unsetUuid() {
    __isset_bit_vector.clear(__UUID_ISSET_ID);
  }

  /** Returns true if field uuid is set (has been assigned a value) and false otherwise */
  public boolean isSetUuid() {
    return __isset_bit_vector.get(__UUID_ISSET_ID);
  }

  public void setUuidIsSet(boolean value) {
    __isset_bit_vector.set(__UUID_ISSET_ID, value);
  }

  public int getIsSsd() {
    return this.isSsd;
  }

  public RaidGroupInfo setIsSsd(int isSsd) {
    this.isSsd = isSsd;
    setIsSsdIsSet(true);
    return this;
  }

  public void unsetIsSsd() {
    __isset_bit_vector.clear(__ISSSD_ISSET_ID);
  }

  /** Returns true if field isSsd is set (has been assigned a value) and false otherwise */
  public boolean isSetIsSsd() {
    return __isset_bit_vector.get(__ISSSD_ISSET_ID);
  }

  public void setIsSsdIsSet(boolean value) {
    __isset_bit_vector.set(__ISSSD_ISSET_ID, value);
  }

  public int getRgStatus() {
    return this.rgStatus;
  }

  public RaidGroupInfo setRgStatus(int rgStatus) {
    this.rgStatus = rgStatus;
    setRgStatusIsSet(true);
    return this;
  }

  public void unsetRgStatus() {
    __isset_bit_vector.clear(__RGSTATUS_ISSET_ID);
  }

  /** Returns true if field rgStatus is set (has been assigned a value) and false otherwise */
  public boolean isSetRgStatus() {
    return __isset_bit_vector.get(__RGSTATUS_ISSET_ID);
  }

  public void setRgStatusIsSet(boolean value) {
    __isset_bit_vector.set(__RGSTATUS_ISSET_ID, value);
  }

  public int getUserSuperBlockSize() {
    // Like getDevListSize, null and empty both report 0.
    return (this.userSuperBlock == null) ? 0 : this.userSuperBlock.size();
  }

  public java.util.Iterator<Byte> getUserSuperBlockIterator() {
    // Returns null when the list is unset, as getDevListIterator does.
    return (this.userSuperBlock == null) ? null : this.userSuperBlock.iterator();
  }

  public void addToUserSuperBlock(byte elem) {
    // Lazily creates the list, so the first addToUserSuperBlock also marks the field as set.
    if (this.userSuperBlock == null) {
      this.userSuperBlock = new ArrayList<Byte>();
    }
    this.userSuperBlock.add(elem);
  }

  public List<Byte> getUserSuperBlock() {
    return this.userSuperBlock;
  }

  public RaidGroupInfo setUserSuperBlock(List<Byte> userSuperBlock) {
    // Keeps the caller's list by reference; null unsets the field.
    this.userSuperBlock = userSuperBlock;
    return this;
  }

  public void unsetUserSuperBlock() {
    this.userSuperBlock = null;
  }

  /** Returns true if field userSuperBlock is set (has been assigned a value) and false otherwise */
  public boolean isSetUserSuperBlock() {
    return this.userSuperBlock != null;
  }

  public void setUserSuperBlockIsSet(boolean value) {
    if (!value) {
      this.userSuperBlock = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DEV_LIST:
      if (value == null) {
        unsetDevList();
      } else {
        setDevList((List<Long>)value);
      }
      break;

    case NUM_DEVICE:
      if (value == null) {
        unsetNumDevice();
      } else {
        // The cast needs an Integer; passing a Long or Short here throws ClassCastException before
        // anything changes.
        setNumDevice((Integer)value);
      }
      break;

    case NUM_STRIPE:
      if (value == null) {
        unsetNumStripe();
      } else {
        setNumStripe((Long)value);
      }
      break;

    case UNIT_SIZE:
      if (value == null) {
        unsetUnitSize();
      } else {
        setUnitSize((Integer)value);
      }
      break;

    case NUM_CHECK:
      if (value == null) {
        unsetNumCheck();
      } else {
        setNumCheck((Integer)value);
      }
      break;

    case UUID:
      if (value == null) {
        unsetUuid();
      } else {
        setUuid((Long)value);
      }
      break;

    case IS_SSD:
      if (value == null) {
        unsetIsSsd();
      } else {
        setIsSsd((Integer)value);
      }
      break;

    case RG_STATUS:
      if (value == null) {
        unsetRgStatus();
      } else {
        setRgStatus((Integer)value);
      }
      break;

    case USER_SUPER_BLOCK:
      if (value == null) {
        unsetUserSuperBlock();
      } else {
        setUserSuperBlock((List<Byte>)value);
      }
      break;

    }
  }

  /**
   * Numbers come back boxed whether or not their bits are set, so an unset numDevice still yields
   * its stored value; lists come back as the stored reference, possibly null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case DEV_LIST:
      return getDevList();

    case NUM_DEVICE:
      return Integer.valueOf(getNumDevice());

    case NUM_STRIPE:
      return Long.valueOf(getNumStripe());

    case UNIT_SIZE:
      return Integer.valueOf(getUnitSize());

    case NUM_CHECK:
      return Integer.valueOf(getNumCheck());

    case UUID:
      return Long.valueOf(getUuid());

    case IS_SSD:
      return Integer.valueOf(getIsSsd());

    case RG_STATUS:
      return Integer.valueOf(getRgStatus());

    case USER_SUPER_BLOCK:
      return getUserSuperBlock();

    }
    // Reached only for a constant with no case above; each of the nine constants currently has
    // one.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DEV_LIST:
      return isSetDevList();
    case NUM_DEVICE:
      return isSetNumDevice();
    case NUM_STRIPE:
      return isSetNumStripe();
    case UNIT_SIZE:
      return isSetUnitSize();
    case NUM_CHECK:
      return isSetNumCheck();
    case UUID:
      return isSetUuid();
    case IS_SSD:
      return isSetIsSsd();
    case RG_STATUS:
      return isSetRgStatus();
    case USER_SUPER_BLOCK:
      return isSetUserSuperBlock();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Only another RaidGroupInfo can be equal; any other type or null gives false.
    if (that == null)
      return false;
    if (that instanceof RaidGroupInfo)
      return this.equals((RaidGroupInfo)that);
    return false;
  }

  public boolean equals(RaidGroupInfo that) {
    if (that == null)
      return false;

    // The leading true has no effect; presence for a list is just non-null.
    boolean this_present_devList = true && this.isSetDevList();
    boolean that_present_devList = true && that.isSetDevList();
    // If exactly one list is null the objects differ; two null lists count as equal and the check
    // moves on.
    if (this_present_devList || that_present_devList) {
      if (!(this_present_devList && that_present_devList))
        return false;
      if (!this.devList.equals(that.devList))
        return false;
    }

    // Presence is fixed at true for the numbers, so their values are always compared and isset
    // bits are ignored, e.g. two objects with numDevice 0, one set and one unset, are equal here.
    boolean this_present_numDevice = true;
    boolean that_present_numDevice = true;
    if (this_present_numDevice || that_present_numDevice) {
      if (!(this_present_numDevice && that_present_numDevice))
        return false;
      if (this.numDevice != that.numDevice)
        return false;
    }

    boolean this_present_numStripe = true;
    boolean that_present_numStripe = true;
    if (this_present_numStripe || that_present_numStripe) {
      if (!(this_present_numStripe && that_present_numStripe))
        return false;
      if (this.numStripe != that.numStripe)
        return false;
    }

    boolean this_present_unitSize = true;
    boolean that_present_unitSize = true;
    if (this_present_unitSize || that_present_unitSize) {
      if (!(this_present_unitSize && that_present_unitSize))
        return false;
      if (this.unitSize != that.unitSize)
        return false;
    }

    boolean this_present_numCheck = true;
    boolean that_present_numCheck = true;
    if (this_present_numCheck || that_present_numCheck) {
      if (!(this_present_numCheck && that_present_numCheck))
        return false;
      if (this.numCheck != that.numCheck)
        return false;
    }

    boolean this_present_uuid = true;
    boolean that_present_uuid = true;
    if (this_present_uuid || that_present_uuid) {
      if (!(this_present_uuid && that_present_uuid))
        return false;
      if (this.uuid != that.uuid)
        return false;
    }

    boolean this_present_isSsd = true;
    boolean that_present_isSsd = true;
    if (this_present_isSsd || that_present_isSsd) {
      if (!(this_present_isSsd && that_present_isSsd))
        return false;
      if (this.isSsd != that.isSsd)
        return false;
    }

    boolean this_present_rgStatus = true;
    boolean that_present_rgStatus = true;
    if (this_present_rgStatus || that_present_rgStatus) {
      if (!(this_present_rgStatus && that_present_rgStatus))
        return false;
      if (this.rgStatus != that.rgStatus)
        return false;
    }

    boolean this_present_userSuperBlock = true && this.isSetUserSuperBlock();
    boolean that_present_userSuperBlock = true && that.isSetUserSuperBlock();
    if (this_present_userSuperBlock || that_present_userSuperBlock) {
      if (!(this_present_userSuperBlock && that_present_userSuperBlock))
        return false;
      // List.equals is element-wise and order-sensitive, so [1, 2] and [2, 1] differ.
      if (!this.userSuperBlock.equals(that.userSuperBlock))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns the same hash, which equal objects trivially share.
    return 0;
  }

  public int compareTo(RaidGroupInfo other) {
    // Objects of different classes are ordered by class name; a null other throws
    // NullPointerException from getClass.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    RaidGroupInfo typedOther = (RaidGroupInfo)other;

    // Presence is compared first, and Boolean orders false before true, so an object with devList
    // null sorts before one with a list regardless of contents.
    lastComparison = Boolean.valueOf(isSetDevList()).compareTo(typedOther.isSetDevList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // The flags are equal at this point, so values are compared only when both sides have the
    // field.
    if (isSetDevList()) {
      lastComparison = TBaseHelper.compareTo(this.devList, typedOther.devList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering uses the isset bits: with numDevice 0 on both sides, the unset one
    // sorts first.
    lastComparison = Boolean.valueOf(isSetNumDevice()).compareTo(typedOther.isSetNumDevice());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumDevice()) {
      lastComparison = TBaseHelper.compareTo(this.numDevice, typedOther.numDevice);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumStripe()).compareTo(typedOther.isSetNumStripe());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumStripe()) {
      lastComparison = TBaseHelper.compareTo(this.numStripe, typedOther.numStripe);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUnitSize()).compareTo(typedOther.isSetUnitSize());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUnitSize()) {
      lastComparison = TBaseHelper.compareTo(this.unitSize, typedOther.unitSize);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumCheck()).compareTo(typedOther.isSetNumCheck());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumCheck()) {
      lastComparison = TBaseHelper.compareTo(this.numCheck, typedOther.numCheck);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUuid()).compareTo(typedOther.isSetUuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUuid()) {
      lastComparison = TBaseHelper.compareTo(this.uuid, typedOther.uuid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsSsd()).compareTo(typedOther.isSetIsSsd());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsSsd()) {
      lastComparison = TBaseHelper.compareTo(this.isSsd, typedOther.isSsd);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRgStatus()).compareTo(typedOther.isSetRgStatus());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRgStatus()) {
      lastComparison = TBaseHelper.compareTo(this.rgStatus, typedOther.rgStatus);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUserSuperBlock()).compareTo(typedOther.isSetUserSuperBlock());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUserSuperBlock()) {
      lastComparison = TBaseHelper.compareTo(this.userSuperBlock, typedOther.userSuperBlock);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Reaching here means every field has the same presence and, where present, the same value.
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Delegates to the enum, so unknown ids give null.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      // Each pass reads one field header; the STOP header ends the loop.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // DEV_LIST
          // A field whose wire type does not match is skipped instead of rejected, and the stored
          // value is left unchanged.
          if (field.type == TType.LIST) {
            {
              TList _list8 = iprot.readListBegin();
              // Replaces any list already held; the header's element count sizes the new list.
              this.devList = new ArrayList<Long>(_list8.size);
              for (int _i9 = 0; _i9 < _list8.size; ++_i9)
              {
                long _elem10;
                _elem10 = iprot.readI64();
                this.devList.add(_elem10);
              }
              iprot.readListEnd();
            }
          } else { 
            // Skipping consumes the whole value of whatever type arrived, keeping the stream
            // aligned for the next header.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // NUM_DEVICE
          if (field.type == TType.I32) {
            this.numDevice = iprot.readI32();
            // The bit is set only when the value is actually read; a field absent from the stream
            // keeps its prior value and bit.
            setNumDeviceIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // NUM_STRIPE
          if (field.type == TType.I64) {
            this.numStripe = iprot.readI64();
            setNumStripeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // UNIT_SIZE
          if (field.type == TType.I32) {
            this.unitSize = iprot.readI32();
            setUnitSizeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // NUM_CHECK
          if (field.type == TType.I32) {
            this.numCheck = iprot.readI32();
            setNumCheckIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // UUID
          if (field.type == TType.I64) {
            this.uuid = iprot.readI64();
            setUuidIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // IS_SSD
          if (field.type == TType.I32) {
            this.isSsd = iprot.readI32();
            setIsSsdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // RG_STATUS
          if (field.type == TType.I32) {
            this.rgStatus = iprot.readI32();
            setRgStatusIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // USER_SUPER_BLOCK
          if (field.type == TType.LIST) {
            {
              TList _list11 = iprot.readListBegin();
              this.userSuperBlock = new ArrayList<Byte>(_list11.size);
              for (int _i12 = 0; _i12 < _list11.size; ++_i12)
              {
                byte _elem13;
                _elem13 = iprot.readByte();
                this.userSuperBlock.add(_elem13);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids this struct does not know are consumed and ignored, so extra fields from a peer do
        // not stop decoding.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Each field must be closed before the next header is read.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after decoding; validate has no checks, so it adds no failures.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Called before anything is written, so a future check would stop a partial write.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null lists are omitted from the stream, and a reader then leaves its own list untouched.
    if (this.devList != null) {
      oprot.writeFieldBegin(DEV_LIST_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.I64, this.devList.size()));
        for (long _iter14 : this.devList)
        {
          oprot.writeI64(_iter14);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // Numbers are written even when their bits are cleared, so an unset numDevice of 0 is sent and
    // the reader marks it set.
    oprot.writeFieldBegin(NUM_DEVICE_FIELD_DESC);
    oprot.writeI32(this.numDevice);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_STRIPE_FIELD_DESC);
    oprot.writeI64(this.numStripe);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(UNIT_SIZE_FIELD_DESC);
    oprot.writeI32(this.unitSize);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_CHECK_FIELD_DESC);
    oprot.writeI32(this.numCheck);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(UUID_FIELD_DESC);
    oprot.writeI64(this.uuid);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_SSD_FIELD_DESC);
    oprot.writeI32(this.isSsd);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RG_STATUS_FIELD_DESC);
    oprot.writeI32(this.rgStatus);
    oprot.writeFieldEnd();
    if (this.userSuperBlock != null) {
      oprot.writeFieldBegin(USER_SUPER_BLOCK_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.BYTE, this.userSuperBlock.size()));
        for (byte _iter15 : this.userSuperBlock)
        {
          oprot.writeByte(_iter15);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // The stop marker is what ends read's loop on the other side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // The output lists every field, e.g. RaidGroupInfo(devList:[1, 2], numDevice:2, numStripe:0,
    // ...).
    StringBuilder sb = new StringBuilder("RaidGroupInfo(");
    boolean first = true;

    sb.append("devList:");
    if (this.devList == null) {
      sb.append("null");
    } else {
      sb.append(this.devList);
    }
    // After the first field the flag is always false, so each later field is preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("numDevice:");
    sb.append(this.numDevice);
    first = false;
    if (!first) sb.append(", ");
    sb.append("numStripe:");
    sb.append(this.numStripe);
    first = false;
    if (!first) sb.append(", ");
    sb.append("unitSize:");
    sb.append(this.unitSize);
    first = false;
    if (!first) sb.append(", ");
    sb.append("numCheck:");
    sb.append(this.numCheck);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uuid:");
    sb.append(this.uuid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("isSsd:");
    sb.append(this.isSsd);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rgStatus:");
    sb.append(this.rgStatus);
    first = false;
    if (!first) sb.append(", ");
    sb.append("userSuperBlock:");
    if (this.userSuperBlock == null) {
      sb.append("null");
    } else {
      sb.append(this.userSuperBlock);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so this never throws and read and write accept any field values.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization writes the struct in compact-protocol form onto the object stream; any
   * TException is rethrown as an IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Reverses writeObject: decodes compact-protocol bytes from the stream into this object.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips the field initializers, so the isset vector has to be recreated here.
      __isset_bit_vector = new BitSet(1);
      // BitSet grows as needed, so the small initial size still holds all seven bits that read
      // sets.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
