/*
 * Holds one platform snapshot (lists of controller, disk, temperature, fan and power records, a
 * serial number, a model name and four boolean flags) and moves it to and from Thrift protocols.
 * read fills the fields from a TProtocol and write emits them under the same field ids, and Java
 * serialization routes through these two methods using the compact protocol. Reference fields
 * count as present when non-null, while the four booleans record presence in a shared bit vector
 * that the setters, read, clear and the copy constructor keep in step with the values. The _Fields
 * enum and metaDataMap let generic Thrift code reach each field by id or name through
 * setFieldValue, getFieldValue and isSet.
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
 * Fields are public and mutable with no synchronization. Assigning a boolean field directly leaves
 * its isset bit unchanged, so isSet and compareTo only see a flag as present when it was set
 * through its setter, a constructor or read.
 */
public class PlatformInfo implements TBase<PlatformInfo, PlatformInfo._Fields>, Serializable, Cloneable   {
  /**
   * Struct name handed to writeStructBegin; some protocols put it on the wire and others ignore
   * it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("PlatformInfo");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id. The ids 1 to 11 must
   * match findByThriftId and the case labels in read; if one side changes an id, the other side
   * skips that field as unknown.
   */
  private static final TField CONTROLLER_LIST_FIELD_DESC = new TField("controllerList", TType.LIST, (short)1);
  private static final TField DISK_LIST_FIELD_DESC = new TField("diskList", TType.LIST, (short)2);
  private static final TField TEMPERATURE_LIST_FIELD_DESC = new TField("temperatureList", TType.LIST, (short)3);
  private static final TField FAN_LIST_FIELD_DESC = new TField("fanList", TType.LIST, (short)4);
  private static final TField POWER_LIST_FIELD_DESC = new TField("powerList", TType.LIST, (short)5);
  private static final TField SERIAL_NUMBER_FIELD_DESC = new TField("serialNumber", TType.STRING, (short)6);
  private static final TField MODEL_NAME_FIELD_DESC = new TField("modelName", TType.STRING, (short)7);
  private static final TField IS_ALL_FLASH_FIELD_DESC = new TField("isAllFlash", TType.BOOL, (short)8);
  private static final TField IS_EXPANDABLE_FIELD_DESC = new TField("isExpandable", TType.BOOL, (short)9);
  private static final TField EXPANSION_SUPPORTED_FIELD_DESC = new TField("expansionSupported", TType.BOOL, (short)10);
  private static final TField IS_PASSWORD_SYNC_NEEDED_FIELD_DESC = new TField("isPasswordSyncNeeded", TType.BOOL, (short)11);

  /**
   * Every reference-typed field uses null to mean absent and has no default, so a fresh instance
   * reports all five lists and both strings as unset.
   */
  public List<ControllerInfo> controllerList;
  public List<DiskInfo> diskList;
  public List<Temperature> temperatureList;
  public List<FanInfo> fanList;
  public List<PowerInfo> powerList;
  public String serialNumber;
  public String modelName;
  /**
   * Primitive flags can't hold null, so whether each was assigned is tracked separately in
   * __isset_bit_vector; a value of false may mean either explicitly false or never set.
   */
  public boolean isAllFlash;
  public boolean isExpandable;
  public boolean expansionSupported;
  public boolean isPasswordSyncNeeded;

  /**
   * Maps each field to its wire id and its name. Generic Thrift code uses it to address fields
   * without reflection.
   */
  public enum _Fields implements TFieldIdEnum {
    CONTROLLER_LIST((short)1, "controllerList"),
    DISK_LIST((short)2, "diskList"),
    TEMPERATURE_LIST((short)3, "temperatureList"),
    FAN_LIST((short)4, "fanList"),
    POWER_LIST((short)5, "powerList"),
    SERIAL_NUMBER((short)6, "serialNumber"),
    MODEL_NAME((short)7, "modelName"),
    IS_ALL_FLASH((short)8, "isAllFlash"),
    IS_EXPANDABLE((short)9, "isExpandable"),
    EXPANSION_SUPPORTED((short)10, "expansionSupported"),
    IS_PASSWORD_SYNC_NEEDED((short)11, "isPasswordSyncNeeded");

    /**
     * Name lookup table filled once when the enum class is initialized. Keys are the exact field
     * names, so the lookup is case-sensitive.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Runs after all constants exist, so every one of the eleven fields gets an entry; two
      // constants sharing a name would leave only the later one.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Resolves a wire id to its constant. Ids outside 1 to 11 return null, which lets read and
     * fieldForId treat them as unknown fields rather than errors; for example id 12 returns null.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // CONTROLLER_LIST
          return CONTROLLER_LIST;
        case 2: // DISK_LIST
          return DISK_LIST;
        case 3: // TEMPERATURE_LIST
          return TEMPERATURE_LIST;
        case 4: // FAN_LIST
          return FAN_LIST;
        case 5: // POWER_LIST
          return POWER_LIST;
        case 6: // SERIAL_NUMBER
          return SERIAL_NUMBER;
        case 7: // MODEL_NAME
          return MODEL_NAME;
        case 8: // IS_ALL_FLASH
          return IS_ALL_FLASH;
        case 9: // IS_EXPANDABLE
          return IS_EXPANDABLE;
        case 10: // EXPANSION_SUPPORTED
          return EXPANSION_SUPPORTED;
        case 11: // IS_PASSWORD_SYNC_NEEDED
          return IS_PASSWORD_SYNC_NEEDED;
        default:
          return null;
      }
    }

    /**
     * Strict variant for callers that treat an unknown id as a programming error: id 12 throws
     * IllegalArgumentException with the message "Field 12 doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Returns null for any name not among the eleven field names, including names that differ only
     * in case.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    /**
     * Kept final so the id and name stay fixed for the lifetime of the enum constant.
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
  private static final int __ISALLFLASH_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bit_vector for the boolean flags, one per flag, numbered from 0 in
   * field order.
   */
  private static final int __ISEXPANDABLE_ISSET_ID = 1;
  private static final int __EXPANSIONSUPPORTED_ISSET_ID = 2;
  private static final int __ISPASSWORDSYNCNEEDED_ISSET_ID = 3;
  /**
   * One bit per boolean flag; the initial size is only a capacity hint, since BitSet grows on
   * demand. A cleared bit means the matching flag was never assigned or was unset.
   */
  private BitSet __isset_bit_vector = new BitSet(4);

  /**
   * Describes each field's requirement level and type, including the element struct class of each
   * list. It is read-only once the static block finishes.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in declaration order, so iterating metaDataMap visits fields in id
    // order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Each list is described as a LIST whose elements are STRUCT values of the named class, which
    // is what lets generic code recurse into the elements.
    tmpMap.put(_Fields.CONTROLLER_LIST, new FieldMetaData("controllerList", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, ControllerInfo.class))));
    tmpMap.put(_Fields.DISK_LIST, new FieldMetaData("diskList", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, DiskInfo.class))));
    tmpMap.put(_Fields.TEMPERATURE_LIST, new FieldMetaData("temperatureList", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, Temperature.class))));
    tmpMap.put(_Fields.FAN_LIST, new FieldMetaData("fanList", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, FanInfo.class))));
    tmpMap.put(_Fields.POWER_LIST, new FieldMetaData("powerList", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, PowerInfo.class))));
    // DEFAULT requirement means the field may be absent on the wire; validate therefore accepts
    // any combination of missing fields.
    tmpMap.put(_Fields.SERIAL_NUMBER, new FieldMetaData("serialNumber", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MODEL_NAME, new FieldMetaData("modelName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IS_ALL_FLASH, new FieldMetaData("isAllFlash", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.IS_EXPANDABLE, new FieldMetaData("isExpandable", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.EXPANSION_SUPPORTED, new FieldMetaData("expansionSupported", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.IS_PASSWORD_SYNC_NEEDED, new FieldMetaData("isPasswordSyncNeeded", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    // Wrapped before publication so callers can't add or replace entries after registration.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in Thrift's global per-class registry so FieldMetaData lookups for this
    // class find it.
    FieldMetaData.addStructMetaDataMap(PlatformInfo.class, metaDataMap);
  }

  /**
   * Leaves every list and string null and every flag false with its isset bit cleared, so isSet
   * returns false for every field.
   */
  public PlatformInfo() {
  }

  public PlatformInfo(
    List<ControllerInfo> controllerList,
    List<DiskInfo> diskList,
    List<Temperature> temperatureList,
    List<FanInfo> fanList,
    List<PowerInfo> powerList,
    String serialNumber,
    String modelName,
    boolean isAllFlash,
    boolean isExpandable,
    boolean expansionSupported,
    boolean isPasswordSyncNeeded)
  {
    // Delegating to the no-arg constructor keeps construction in one path; the bit vector is
    // already allocated by its field initializer.
    this();
    // Lists and strings are stored by reference, so later changes to the caller's lists show up in
    // this object.
    this.controllerList = controllerList;
    this.diskList = diskList;
    this.temperatureList = temperatureList;
    this.fanList = fanList;
    this.powerList = powerList;
    this.serialNumber = serialNumber;
    this.modelName = modelName;
    this.isAllFlash = isAllFlash;
    // Each flag is marked as set even when false, because the caller supplied it explicitly;
    // compareTo then compares the value instead of treating it as absent.
    setIsAllFlashIsSet(true);
    this.isExpandable = isExpandable;
    setIsExpandableIsSet(true);
    this.expansionSupported = expansionSupported;
    setExpansionSupportedIsSet(true);
    this.isPasswordSyncNeeded = isPasswordSyncNeeded;
    setIsPasswordSyncNeededIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public PlatformInfo(PlatformInfo other) {
    // Copies the presence bits wholesale: clear first, then OR in the other object's bits, giving
    // an exact copy of all four flags.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Only non-null lists are copied, so an unset list in the source stays null here rather than
    // becoming an empty list.
    if (other.isSetControllerList()) {
      List<ControllerInfo> __this__controllerList = new ArrayList<ControllerInfo>();
      for (ControllerInfo other_element : other.controllerList) {
        // Each element is copied through its own copy constructor, so changing an element of the
        // copy leaves the source element untouched.
        __this__controllerList.add(new ControllerInfo(other_element));
      }
      this.controllerList = __this__controllerList;
    }
    if (other.isSetDiskList()) {
      List<DiskInfo> __this__diskList = new ArrayList<DiskInfo>();
      for (DiskInfo other_element : other.diskList) {
        __this__diskList.add(new DiskInfo(other_element));
      }
      this.diskList = __this__diskList;
    }
    if (other.isSetTemperatureList()) {
      List<Temperature> __this__temperatureList = new ArrayList<Temperature>();
      for (Temperature other_element : other.temperatureList) {
        __this__temperatureList.add(new Temperature(other_element));
      }
      this.temperatureList = __this__temperatureList;
    }
    if (other.isSetFanList()) {
      List<FanInfo> __this__fanList = new ArrayList<FanInfo>();
      for (FanInfo other_element : other.fanList) {
        __this__fanList.add(new FanInfo(other_element));
      }
      this.fanList = __this__fanList;
    }
    if (other.isSetPowerList()) {
      List<PowerInfo> __this__powerList = new ArrayList<PowerInfo>();
      for (PowerInfo other_element : other.powerList) {
        __this__powerList.add(new PowerInfo(other_element));
      }
      this.powerList = __this__powerList;
    }
    if (other.isSetSerialNumber()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy.
      this.serialNumber = other.serialNumber;
    }
    if (other.isSetModelName()) {
      this.modelName = other.modelName;
    }
    // Flags are copied unconditionally; their presence already came across with the bit vector
    // above.
    this.isAllFlash = other.isAllFlash;
    this.isExpandable = other.isExpandable;
    this.expansionSupported = other.expansionSupported;
    this.isPasswordSyncNeeded = other.isPasswordSyncNeeded;
  }

  /**
   * Returns an independent instance built by the copy constructor; the TBase interface declares
   * this method, so generic code can copy without knowing the concrete type.
   */
  public PlatformInfo deepCopy() {
    return new PlatformInfo(this);
  }

  /**
   * Returns the object to the same state as the no-arg constructor: all references null, all flags
   * false and all isset bits cleared.
   */
  public void clear() {
    this.controllerList = null;
    this.diskList = null;
    this.temperatureList = null;
    this.fanList = null;
    this.powerList = null;
    this.serialNumber = null;
    this.modelName = null;
    setIsAllFlashIsSet(false);
    this.isAllFlash = false;
    setIsExpandableIsSet(false);
    this.isExpandable = false;
    setExpansionSupportedIsSet(false);
    this.expansionSupported = false;
    setIsPasswordSyncNeededIsSet(false);
    this.isPasswordSyncNeeded = false;
  }

  public int getControllerListSize() {
    // A null list reports size 0, so callers can't tell an unset list from an empty one by size
    // alone; use isSetControllerList for that.
    return (this.controllerList == null) ? 0 : this.controllerList.size();
  }

  public Iterator<ControllerInfo> getControllerListIterator() {
    // Unlike the size getter, this returns null rather than an empty iterator when the list is
    // unset, so callers must check before iterating.
    return (this.controllerList == null) ? null : this.controllerList.iterator();
  }

  public void addToControllerList(ControllerInfo elem) {
    // Creates the list on the first add, so adding one element to an unset field makes
    // isSetControllerList return true with size 1.
    if (this.controllerList == null) {
      this.controllerList = new ArrayList<ControllerInfo>();
    }
    this.controllerList.add(elem);
  }

  /**
   * Returns the live list, not a copy; changes made through it change this object and what write
   * sends.
   */
  public List<ControllerInfo> getControllerList() {
    return this.controllerList;
  }

  public PlatformInfo setControllerList(List<ControllerInfo> controllerList) {
    // Returns this so setters can be chained; passing null has the same effect as
    // unsetControllerList.
    this.controllerList = controllerList;
    return this;
  }

  public void unsetControllerList() {
    this.controllerList = null;
  }

  /** Returns true if field controllerList is set (has been assigned a value) and false otherwise */
  public boolean isSetControllerList() {
    // Presence for list and string fields is simply non-null, so an empty list still counts as set
    // and is written as a zero-length list.
    return this.controllerList != null;
  }

  /**
   * Only false has an effect (it drops the list); true can't create a value, so the field stays as
   * it was.
   */
  public void setControllerListIsSet(boolean value) {
    if (!value) {
      this.controllerList = null;
    }
  }

  public int getDiskListSize() {
    // Same null-as-zero rule as the controller list size.
    return (this.diskList == null) ? 0 : this.diskList.size();
  }

  public Iterator<DiskInfo> getDiskListIterator() {
    // Returns null, not an empty iterator, when the disk list is unset.
    return (this.diskList == null) ? null : this.diskList.iterator();
  }

  public void addToDiskList(DiskInfo elem) {
    // Lazily creates the disk list on first add.
    if (this.diskList == null) {
      this.diskList = new ArrayList<DiskInfo>();
    }
    this.diskList.add(elem);
  }

  public List<DiskInfo> getDiskList() {
    return this.diskList;
  }

  public PlatformInfo setDiskList(List<DiskInfo> diskList) {
    this.diskList = diskList;
    return this;
  }

  public void unsetDiskList() {
    this.diskList = null;
  }

  /** Returns true if field diskList is set (has been assigned a value) and false otherwise */
  public boolean isSetDiskList() {
    return this.diskList != null;
  }

  public void setDiskListIsSet(boolean value) {
    if (!value) {
      this.diskList = null;
    }
  }

  public int getTemperatureListSize() {
    // Same null-as-zero rule; an unset temperature list reports 0.
    return (this.temperatureList == null) ? 0 : this.temperatureList.size();
  }

  public Iterator<Temperature> getTemperatureListIterator() {
    return (this.temperatureList == null) ? null : this.temperatureList.iterator();
  }

  public void addToTemperatureList(Temperature elem) {
    // Lazily creates the temperature list on first add.
    if (this.temperatureList == null) {
      this.temperatureList = new ArrayList<Temperature>();
    }
    this.temperatureList.add(elem);
  }

  public List<Temperature> getTemperatureList() {
    return this.temperatureList;
  }

  public PlatformInfo setTemperatureList(List<Temperature> temperatureList) {
    this.temperatureList = temperatureList;
    return this;
  }

  public void unsetTemperatureList() {
    this.temperatureList = null;
  }

  /** Returns true if field temperatureList is set (has been assigned a value) and false otherwise */
  public boolean isSetTemperatureList() {
    return this.temperatureList != null;
  }

  public void setTemperatureListIsSet(boolean value) {
    if (!value) {
      this.temperatureList = null;
    }
  }

  public int getFanListSize() {
    // Same null-as-zero rule for the fan list.
    return (this.fanList == null) ? 0 : this.fanList.size();
  }

  public Iterator<FanInfo> getFanListIterator() {
    return (this.fanList == null) ? null : this.fanList.iterator();
  }

  public void addToFanList(FanInfo elem) {
    // Lazily creates the fan list on first add.
    if (this.fanList == null) {
      this.fanList = new ArrayList<FanInfo>();
    }
    this.fanList.add(elem);
  }

  public List<FanInfo> getFanList() {
    return this.fanList;
  }

  public PlatformInfo setFanList(List<FanInfo> fanList) {
    this.fanList = fanList;
    return this;
  }

  public void unsetFanList() {
    this.fanList = null;
  }

  /** Returns true if field fanList is set (has been assigned a value) and false otherwise */
  public boolean isSetFanList() {
    return this.fanList != null;
  }

  public void setFanListIsSet(boolean value) {
    if (!value) {
      this.fanList = null;
    }
  }

  public int getPowerListSize() {
    // Same null-as-zero rule for the power list.
    return (this.powerList == null) ? 0 : this.powerList.size();
  }

  public Iterator<PowerInfo> getPowerListIterator() {
    return (this.powerList == null) ? null : this.powerList.iterator();
  }

  public void addToPowerList(PowerInfo elem) {
    // Lazily creates the power list on first add.
    if (this.powerList == null) {
      this.powerList = new ArrayList<PowerInfo>();
    }
    this.powerList.add(elem);
  }

  public List<PowerInfo> getPowerList() {
    return this.powerList;
  }

  public PlatformInfo setPowerList(List<PowerInfo> powerList) {
    this.powerList = powerList;
    return this;
  }

  public void unsetPowerList() {
    this.powerList = null;
  }

  /** Returns true if field powerList is set (has been assigned a value) and false otherwise */
  public boolean isSetPowerList() {
    return this.powerList != null;
  }

  public void setPowerListIsSet(boolean value) {
    if (!value) {
      this.powerList = null;
    }
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public PlatformInfo setSerialNumber(String serialNumber) {
    // Returns this for chaining; null leaves the serial number unset and write then omits it.
    this.serialNumber = serialNumber;
    return this;
  }

  public void unsetSerialNumber() {
    this.serialNumber = null;
  }

  /** Returns true if field serialNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetSerialNumber() {
    // An empty string counts as set; only null is treated as absent.
    return this.serialNumber != null;
  }

  public void setSerialNumberIsSet(boolean value) {
    if (!value) {
      this.serialNumber = null;
    }
  }

  public String getModelName() {
    return this.modelName;
  }

  public PlatformInfo setModelName(String modelName) {
    // Returns this for chaining; null leaves the model name unset.
    this.modelName = modelName;
    return this;
  }

  public void unsetModelName() {
    this.modelName = null;
  }

  /** Returns true if field modelName is set (has been assigned a value) and false otherwise */
  public boolean isSetModelName() {
    return this.modelName != null;
  }

  public void setModelNameIsSet(boolean value) {
    if (!value) {
      this.modelName = null;
    }
  }

  public boolean isIsAllFlash() {
    // Returns the stored value whether or not the isset bit is on; an unset flag reads as false.
    return this.isAllFlash;
  }

  public PlatformInfo setIsAllFlash(boolean isAllFlash) {
    this.isAllFlash = isAllFlash;
    // Setting the bit here is what lets isSet and compareTo treat false as a real value rather
    // than a missing one.
    setIsAllFlashIsSet(true);
    return this;
  }

  public void unsetIsAllFlash() {
    // Clears only the presence bit; the stored boolean keeps its value, and write and equals still
    // use it.
    __isset_bit_vector.clear(__ISALLFLASH_ISSET_ID);
  }

  /** Returns true if field isAllFlash is set (has been assigned a value) and false otherwise */
  public boolean isSetIsAllFlash() {
    return __isset_bit_vector.get(__ISALLFLASH_ISSET_ID);
  }

  public void setIsAllFlashIsSet(boolean value) {
    // Changes presence without touching the value, so marking a flag set after construction
    // reports its current value (false by default) as assigned.
    __isset_bit_vector.set(__ISALLFLASH_ISSET_ID, value);
  }

  public boolean isIsExpandable() {
    return this.isExpandable;
  }

  public PlatformInfo setIsExpandable(boolean isExpandable) {
    this.isExpandable = isExpandable;
    setIsExpandableIsSet(true);
    return this;
  }

  public void unsetIsExpandable() {
    __isset_bit_vector.clear(__ISEXPANDABLE_ISSET_ID);
  }

  /** Returns true if field isExpandable is set (has been assigned a value) and false otherwise */
  public boolean isSetIsExpandable() {
    return __isset_bit_vector.get(__ISEXPANDABLE_ISSET_ID);
  }

  public void setIsExpandableIsSet(boolean value) {
    __isset_bit_vector.set(__ISEXPANDABLE_ISSET_ID, value);
  }

  public boolean isExpansionSupported() {
    // Returns the stored value regardless of its isset bit.
    return this.expansionSupported;
  }

  public PlatformInfo setExpansionSupported(boolean expansionSupported) {
    this.expansionSupported = expansionSupported;
    setExpansionSupportedIsSet(true);
    return this;
  }

  public void unsetExpansionSupported() {
    __isset_bit_vector.clear(__EXPANSIONSUPPORTED_ISSET_ID);
  }

  /** Returns true if field expansionSupported is set (has been assigned a value) and false otherwise */
  public boolean isSetExpansionSupported() {
    return __isset_bit_vector.get(__EXPANSIONSUPPORTED_ISSET_ID);
  }

  public void setExpansionSupportedIsSet(boolean value) {
    __isset_bit_vector.set(__EXPANSIONSUPPORTED_ISSET_ID, value);
  }

  public boolean isIsPasswordSyncNeeded() {
    // Returns the stored value regardless of its isset bit.
    return this.isPasswordSyncNeeded;
  }

  public PlatformInfo setIsPasswordSyncNeeded(boolean isPasswordSyncNeeded) {
    this.isPasswordSyncNeeded = isPasswordSyncNeeded;
    setIsPasswordSyncNeededIsSet(true);
    return this;
  }

  public void unsetIsPasswordSyncNeeded() {
    __isset_bit_vector.clear(__ISPASSWORDSYNCNEEDED_ISSET_ID);
  }

  /** Returns true if field isPasswordSyncNeeded is set (has been assigned a value) and false otherwise */
  public boolean isSetIsPasswordSyncNeeded() {
    return __isset_bit_vector.get(__ISPASSWORDSYNCNEEDED_ISSET_ID);
  }

  public void setIsPasswordSyncNeededIsSet(boolean value) {
    __isset_bit_vector.set(__ISPASSWORDSYNCNEEDED_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields: null unsets the field, any other value goes through the typed
   * setter so the isset bits stay correct. A null field argument makes the switch throw
   * NullPointerException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case CONTROLLER_LIST:
      if (value == null) {
        unsetControllerList();
      } else {
        // At runtime only the List type is checked; element types are erased, so a list holding
        // the wrong element type is accepted here and fails later where an element is used as
        // ControllerInfo, such as in write.
        setControllerList((List<ControllerInfo>)value);
      }
      break;

    case DISK_LIST:
      if (value == null) {
        unsetDiskList();
      } else {
        setDiskList((List<DiskInfo>)value);
      }
      break;

    case TEMPERATURE_LIST:
      if (value == null) {
        unsetTemperatureList();
      } else {
        setTemperatureList((List<Temperature>)value);
      }
      break;

    case FAN_LIST:
      if (value == null) {
        unsetFanList();
      } else {
        setFanList((List<FanInfo>)value);
      }
      break;

    case POWER_LIST:
      if (value == null) {
        unsetPowerList();
      } else {
        setPowerList((List<PowerInfo>)value);
      }
      break;

    case SERIAL_NUMBER:
      if (value == null) {
        unsetSerialNumber();
      } else {
        // A non-String value throws ClassCastException here.
        setSerialNumber((String)value);
      }
      break;

    case MODEL_NAME:
      if (value == null) {
        unsetModelName();
      } else {
        setModelName((String)value);
      }
      break;

    case IS_ALL_FLASH:
      if (value == null) {
        unsetIsAllFlash();
      } else {
        // The cast requires a Boolean; any other type throws ClassCastException, and unboxing then
        // passes the primitive value to the setter.
        setIsAllFlash((Boolean)value);
      }
      break;

    case IS_EXPANDABLE:
      if (value == null) {
        unsetIsExpandable();
      } else {
        setIsExpandable((Boolean)value);
      }
      break;

    case EXPANSION_SUPPORTED:
      if (value == null) {
        unsetExpansionSupported();
      } else {
        setExpansionSupported((Boolean)value);
      }
      break;

    case IS_PASSWORD_SYNC_NEEDED:
      if (value == null) {
        unsetIsPasswordSyncNeeded();
      } else {
        setIsPasswordSyncNeeded((Boolean)value);
      }
      break;

    }
  }

  /**
   * Generic getter keyed by _Fields. Lists and strings come back as stored, possibly null, while
   * the flags come back boxed and never null, even when their isset bit is clear.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case CONTROLLER_LIST:
      return getControllerList();

    case DISK_LIST:
      return getDiskList();

    case TEMPERATURE_LIST:
      return getTemperatureList();

    case FAN_LIST:
      return getFanList();

    case POWER_LIST:
      return getPowerList();

    case SERIAL_NUMBER:
      return getSerialNumber();

    case MODEL_NAME:
      return getModelName();

    case IS_ALL_FLASH:
      // Boxing loses presence: an unset flag comes back as Boolean.FALSE, the same as an explicit
      // false.
      return Boolean.valueOf(isIsAllFlash());

    case IS_EXPANDABLE:
      return Boolean.valueOf(isIsExpandable());

    case EXPANSION_SUPPORTED:
      return Boolean.valueOf(isExpansionSupported());

    case IS_PASSWORD_SYNC_NEEDED:
      return Boolean.valueOf(isIsPasswordSyncNeeded());

    }
    // Every constant is handled above, so this is reached only if a field is added to the enum
    // without a case here.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null up front with IllegalArgumentException instead of the NullPointerException a
    // switch on null would raise.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case CONTROLLER_LIST:
      // Dispatches to the per-field check: non-null for references, the isset bit for flags.
      return isSetControllerList();
    case DISK_LIST:
      return isSetDiskList();
    case TEMPERATURE_LIST:
      return isSetTemperatureList();
    case FAN_LIST:
      return isSetFanList();
    case POWER_LIST:
      return isSetPowerList();
    case SERIAL_NUMBER:
      return isSetSerialNumber();
    case MODEL_NAME:
      return isSetModelName();
    case IS_ALL_FLASH:
      return isSetIsAllFlash();
    case IS_EXPANDABLE:
      return isSetIsExpandable();
    case EXPANSION_SUPPORTED:
      return isSetExpansionSupported();
    case IS_PASSWORD_SYNC_NEEDED:
      return isSetIsPasswordSyncNeeded();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Accepts any Object so collections can use it; values of other types are never equal.
    if (that == null)
      return false;
    if (that instanceof PlatformInfo)
      return this.equals((PlatformInfo)that);
    return false;
  }

  /**
   * Compares field by field in id order and returns false at the first difference. For reference
   * fields, both absent counts as equal and exactly one absent counts as unequal; present values
   * are compared with their own equals.
   */
  public boolean equals(PlatformInfo that) {
    if (that == null)
      return false;

    boolean this_present_controllerList = true && this.isSetControllerList();
    boolean that_present_controllerList = true && that.isSetControllerList();
    if (this_present_controllerList || that_present_controllerList) {
      if (!(this_present_controllerList && that_present_controllerList))
        return false;
      // List equality is element by element in order, so the same items in a different order make
      // the objects unequal.
      if (!this.controllerList.equals(that.controllerList))
        return false;
    }

    boolean this_present_diskList = true && this.isSetDiskList();
    boolean that_present_diskList = true && that.isSetDiskList();
    if (this_present_diskList || that_present_diskList) {
      if (!(this_present_diskList && that_present_diskList))
        return false;
      if (!this.diskList.equals(that.diskList))
        return false;
    }

    boolean this_present_temperatureList = true && this.isSetTemperatureList();
    boolean that_present_temperatureList = true && that.isSetTemperatureList();
    if (this_present_temperatureList || that_present_temperatureList) {
      if (!(this_present_temperatureList && that_present_temperatureList))
        return false;
      if (!this.temperatureList.equals(that.temperatureList))
        return false;
    }

    boolean this_present_fanList = true && this.isSetFanList();
    boolean that_present_fanList = true && that.isSetFanList();
    if (this_present_fanList || that_present_fanList) {
      if (!(this_present_fanList && that_present_fanList))
        return false;
      if (!this.fanList.equals(that.fanList))
        return false;
    }

    boolean this_present_powerList = true && this.isSetPowerList();
    boolean that_present_powerList = true && that.isSetPowerList();
    if (this_present_powerList || that_present_powerList) {
      if (!(this_present_powerList && that_present_powerList))
        return false;
      if (!this.powerList.equals(that.powerList))
        return false;
    }

    boolean this_present_serialNumber = true && this.isSetSerialNumber();
    boolean that_present_serialNumber = true && that.isSetSerialNumber();
    if (this_present_serialNumber || that_present_serialNumber) {
      if (!(this_present_serialNumber && that_present_serialNumber))
        return false;
      if (!this.serialNumber.equals(that.serialNumber))
        return false;
    }

    boolean this_present_modelName = true && this.isSetModelName();
    boolean that_present_modelName = true && that.isSetModelName();
    if (this_present_modelName || that_present_modelName) {
      if (!(this_present_modelName && that_present_modelName))
        return false;
      if (!this.modelName.equals(that.modelName))
        return false;
    }

    // Presence is fixed at true for the flags, so only values are compared: a flag that was never
    // set and one explicitly set to false compare equal.
    boolean this_present_isAllFlash = true;
    boolean that_present_isAllFlash = true;
    if (this_present_isAllFlash || that_present_isAllFlash) {
      if (!(this_present_isAllFlash && that_present_isAllFlash))
        return false;
      if (this.isAllFlash != that.isAllFlash)
        return false;
    }

    boolean this_present_isExpandable = true;
    boolean that_present_isExpandable = true;
    if (this_present_isExpandable || that_present_isExpandable) {
      if (!(this_present_isExpandable && that_present_isExpandable))
        return false;
      if (this.isExpandable != that.isExpandable)
        return false;
    }

    boolean this_present_expansionSupported = true;
    boolean that_present_expansionSupported = true;
    if (this_present_expansionSupported || that_present_expansionSupported) {
      if (!(this_present_expansionSupported && that_present_expansionSupported))
        return false;
      if (this.expansionSupported != that.expansionSupported)
        return false;
    }

    boolean this_present_isPasswordSyncNeeded = true;
    boolean that_present_isPasswordSyncNeeded = true;
    if (this_present_isPasswordSyncNeeded || that_present_isPasswordSyncNeeded) {
      if (!(this_present_isPasswordSyncNeeded && that_present_isPasswordSyncNeeded))
        return false;
      if (this.isPasswordSyncNeeded != that.isPasswordSyncNeeded)
        return false;
    }

    return true;
  }

  /**
   * Every instance hashes to 0, which keeps the hashCode contract with equals for any pair, since
   * equal objects always share a hash.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders field by field in id order; for each field, an unset field sorts before a set one, and
   * only when both are set are the values compared. The first nonzero result decides.
   */
  @Override
  public int compareTo(PlatformInfo other) {
    // A different runtime class is ordered by class name, which keeps the ordering total when a
    // subclass is involved.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    PlatformInfo typedOther = (PlatformInfo)other;

    // Boolean.compareTo puts false before true: if this list is null and the other is set,
    // false.compareTo(true) gives a negative result, so this sorts first.
    lastComparison = Boolean.valueOf(isSetControllerList()).compareTo(typedOther.isSetControllerList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetControllerList()) {
      // TBaseHelper compares the lists element by element and then by length, using each element's
      // own compareTo.
      lastComparison = TBaseHelper.compareTo(this.controllerList, typedOther.controllerList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDiskList()).compareTo(typedOther.isSetDiskList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDiskList()) {
      lastComparison = TBaseHelper.compareTo(this.diskList, typedOther.diskList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTemperatureList()).compareTo(typedOther.isSetTemperatureList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTemperatureList()) {
      lastComparison = TBaseHelper.compareTo(this.temperatureList, typedOther.temperatureList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFanList()).compareTo(typedOther.isSetFanList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFanList()) {
      lastComparison = TBaseHelper.compareTo(this.fanList, typedOther.fanList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPowerList()).compareTo(typedOther.isSetPowerList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPowerList()) {
      lastComparison = TBaseHelper.compareTo(this.powerList, typedOther.powerList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSerialNumber()).compareTo(typedOther.isSetSerialNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSerialNumber()) {
      lastComparison = TBaseHelper.compareTo(this.serialNumber, typedOther.serialNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetModelName()).compareTo(typedOther.isSetModelName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetModelName()) {
      lastComparison = TBaseHelper.compareTo(this.modelName, typedOther.modelName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, this uses the isset bits: a flag that was never set sorts before an explicit
    // false.
    lastComparison = Boolean.valueOf(isSetIsAllFlash()).compareTo(typedOther.isSetIsAllFlash());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsAllFlash()) {
      // Compares primitive booleans with false before true once both flags are marked set.
      lastComparison = TBaseHelper.compareTo(this.isAllFlash, typedOther.isAllFlash);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsExpandable()).compareTo(typedOther.isSetIsExpandable());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsExpandable()) {
      lastComparison = TBaseHelper.compareTo(this.isExpandable, typedOther.isExpandable);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpansionSupported()).compareTo(typedOther.isSetExpansionSupported());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpansionSupported()) {
      lastComparison = TBaseHelper.compareTo(this.expansionSupported, typedOther.expansionSupported);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsPasswordSyncNeeded()).compareTo(typedOther.isSetIsPasswordSyncNeeded());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsPasswordSyncNeeded()) {
      lastComparison = TBaseHelper.compareTo(this.isPasswordSyncNeeded, typedOther.isPasswordSyncNeeded);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Used by generic code to map a wire id to a field; unknown ids return null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fills this object from the protocol, one field per loop pass, until a STOP marker. Fields
   * missing from the input keep whatever value this object already held, so reuse an instance only
   * after clear if old values must not leak through.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP ends the struct; a protocol failure partway through throws TException and leaves the
      // fields read so far in place.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // CONTROLLER_LIST
          // The id matched but the wire type didn't; the value is skipped rather than misread, so
          // the field keeps its previous value.
          if (field.type == TType.LIST) {
            {
              TList _list40 = iprot.readListBegin();
              // The declared element count sizes the list up front; reading a field a second time
              // replaces the earlier list instead of appending to it.
              this.controllerList = new ArrayList<ControllerInfo>(_list40.size);
              for (int _i41 = 0; _i41 < _list40.size; ++_i41)
              {
                ControllerInfo _elem42;
                _elem42 = new ControllerInfo();
                // Each element reads its own nested struct from the same protocol, so the stream
                // position advances past it before the next element.
                _elem42.read(iprot);
                this.controllerList.add(_elem42);
              }
              // Must follow the element loop to consume the protocol's list terminator before the
              // next field header is read.
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // DISK_LIST
          if (field.type == TType.LIST) {
            {
              TList _list43 = iprot.readListBegin();
              this.diskList = new ArrayList<DiskInfo>(_list43.size);
              for (int _i44 = 0; _i44 < _list43.size; ++_i44)
              {
                DiskInfo _elem45;
                _elem45 = new DiskInfo();
                _elem45.read(iprot);
                this.diskList.add(_elem45);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // TEMPERATURE_LIST
          if (field.type == TType.LIST) {
            {
              TList _list46 = iprot.readListBegin();
              this.temperatureList = new ArrayList<Temperature>(_list46.size);
              for (int _i47 = 0; _i47 < _list46.size; ++_i47)
              {
                Temperature _elem48;
                _elem48 = new Temperature();
                _elem48.read(iprot);
                this.temperatureList.add(_elem48);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // FAN_LIST
          if (field.type == TType.LIST) {
            {
              TList _list49 = iprot.readListBegin();
              this.fanList = new ArrayList<FanInfo>(_list49.size);
              for (int _i50 = 0; _i50 < _list49.size; ++_i50)
              {
                FanInfo _elem51;
                _elem51 = new FanInfo();
                _elem51.read(iprot);
                this.fanList.add(_elem51);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // POWER_LIST
          if (field.type == TType.LIST) {
            {
              TList _list52 = iprot.readListBegin();
              this.powerList = new ArrayList<PowerInfo>(_list52.size);
              for (int _i53 = 0; _i53 < _list52.size; ++_i53)
              {
                PowerInfo _elem54;
                _elem54 = new PowerInfo();
                _elem54.read(iprot);
                this.powerList.add(_elem54);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SERIAL_NUMBER
          if (field.type == TType.STRING) {
            // Reading a string makes the field non-null and therefore set; no bit is involved.
            this.serialNumber = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // MODEL_NAME
          if (field.type == TType.STRING) {
            this.modelName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // IS_ALL_FLASH
          if (field.type == TType.BOOL) {
            // The isset bit is set only when a BOOL actually arrives, so a flag absent from the
            // input keeps its previous bit.
            this.isAllFlash = iprot.readBool();
            setIsAllFlashIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // IS_EXPANDABLE
          if (field.type == TType.BOOL) {
            this.isExpandable = iprot.readBool();
            setIsExpandableIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // EXPANSION_SUPPORTED
          if (field.type == TType.BOOL) {
            this.expansionSupported = iprot.readBool();
            setExpansionSupportedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // IS_PASSWORD_SYNC_NEEDED
          if (field.type == TType.BOOL) {
            this.isPasswordSyncNeeded = iprot.readBool();
            setIsPasswordSyncNeededIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids not listed above are skipped by wire type, which lets a reader accept input from a
        // peer that has more fields.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field header, matching readFieldBegin; some protocols rely on this to track
      // nesting.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed, so an exception here still leaves the stream at the
    // struct's end.
    validate();
  }

  /**
   * Writes fields in id order. Null references are left out entirely, while the four flags are
   * always written, set or not, so a reader always sees them as set.
   */
  public void write(TProtocol oprot) throws TException {
    // Checked before any bytes go out, so a rejected object writes nothing.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.controllerList != null) {
      oprot.writeFieldBegin(CONTROLLER_LIST_FIELD_DESC);
      {
        // The element count is taken from size() before the loop; changing the list from another
        // thread during the write could make the count and the number of elements differ.
        oprot.writeListBegin(new TList(TType.STRUCT, this.controllerList.size()));
        for (ControllerInfo _iter55 : this.controllerList)
        {
          _iter55.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.diskList != null) {
      oprot.writeFieldBegin(DISK_LIST_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.diskList.size()));
        for (DiskInfo _iter56 : this.diskList)
        {
          _iter56.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.temperatureList != null) {
      oprot.writeFieldBegin(TEMPERATURE_LIST_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.temperatureList.size()));
        for (Temperature _iter57 : this.temperatureList)
        {
          _iter57.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.fanList != null) {
      oprot.writeFieldBegin(FAN_LIST_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.fanList.size()));
        for (FanInfo _iter58 : this.fanList)
        {
          _iter58.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.powerList != null) {
      oprot.writeFieldBegin(POWER_LIST_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.powerList.size()));
        for (PowerInfo _iter59 : this.powerList)
        {
          _iter59.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.serialNumber != null) {
      oprot.writeFieldBegin(SERIAL_NUMBER_FIELD_DESC);
      oprot.writeString(this.serialNumber);
      oprot.writeFieldEnd();
    }
    if (this.modelName != null) {
      oprot.writeFieldBegin(MODEL_NAME_FIELD_DESC);
      oprot.writeString(this.modelName);
      oprot.writeFieldEnd();
    }
    // Written without checking the isset bit, so an unset flag goes out as false and the reader
    // marks it as set.
    oprot.writeFieldBegin(IS_ALL_FLASH_FIELD_DESC);
    oprot.writeBool(this.isAllFlash);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_EXPANDABLE_FIELD_DESC);
    oprot.writeBool(this.isExpandable);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(EXPANSION_SUPPORTED_FIELD_DESC);
    oprot.writeBool(this.expansionSupported);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_PASSWORD_SYNC_NEEDED_FIELD_DESC);
    oprot.writeBool(this.isPasswordSyncNeeded);
    oprot.writeFieldEnd();
    // The STOP marker is what ends read's loop on the other side; without it the reader would keep
    // reading past the struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces one line such as "PlatformInfo(controllerList:null, diskList:[...], ...,
    // isPasswordSyncNeeded:false)". Lists use their own toString, so nested elements print through
    // their classes.
    StringBuilder sb = new StringBuilder("PlatformInfo(");
    boolean first = true;

    sb.append("controllerList:");
    if (this.controllerList == null) {
      sb.append("null");
    } else {
      sb.append(this.controllerList);
    }
    first = false;
    // first has just been set to false, so the separator is always written; every field appears,
    // including unset ones shown as null or false.
    if (!first) sb.append(", ");
    sb.append("diskList:");
    if (this.diskList == null) {
      sb.append("null");
    } else {
      sb.append(this.diskList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("temperatureList:");
    if (this.temperatureList == null) {
      sb.append("null");
    } else {
      sb.append(this.temperatureList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fanList:");
    if (this.fanList == null) {
      sb.append("null");
    } else {
      sb.append(this.fanList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("powerList:");
    if (this.powerList == null) {
      sb.append("null");
    } else {
      sb.append(this.powerList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("serialNumber:");
    if (this.serialNumber == null) {
      sb.append("null");
    } else {
      sb.append(this.serialNumber);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("modelName:");
    if (this.modelName == null) {
      sb.append("null");
    } else {
      sb.append(this.modelName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("isAllFlash:");
    sb.append(this.isAllFlash);
    first = false;
    if (!first) sb.append(", ");
    sb.append("isExpandable:");
    sb.append(this.isExpandable);
    first = false;
    if (!first) sb.append(", ");
    sb.append("expansionSupported:");
    sb.append(this.expansionSupported);
    first = false;
    if (!first) sb.append(", ");
    sb.append("isPasswordSyncNeeded:");
    sb.append(this.isPasswordSyncNeeded);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write; with every field optional there is nothing to check, so it
   * never throws.
   */
  public void validate() throws TException {
    // no required fields
  }

  /**
   * Java serialization hook: the object's state goes out as a compact-protocol Thrift struct
   * instead of the default field-by-field form, and any TException is wrapped in an IOException.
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
      // Java deserialization does not run field initializers for this Serializable class, so the
      // bit vector would otherwise be null when read sets the flags; BitSet grows past its one-bit
      // hint as needed.
      __isset_bit_vector = new BitSet(1);
      // Reads the same compact-protocol form that writeObject produces; using a different protocol
      // on either side would make the bytes unreadable.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
