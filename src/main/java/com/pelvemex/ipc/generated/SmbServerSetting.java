/*
 * Holds one set of SMB server settings as a Thrift struct and converts it to and from any
 * TProtocol by numbered field id. There are thirteen fields: four strings, six int companion
 * values, two booleans and an error-code enum. The strings and the enum count as present when
 * non-null, while each of the eight primitives has its own bit in __isset_bit_vector, which the
 * constructor, setters and read() switch on. read() loops over incoming fields and dispatches on
 * id, skipping unknown ids and mismatched types; write() emits the non-null references and every
 * primitive in id order, then a stop marker. Java serialization goes through the same read() and
 * write() with the compact protocol, and _Fields with metaDataMap let generic Thrift code address
 * fields by id or by name.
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
 * <pre>
 * Structure to hold the SMB Server settings.
 * </pre>
 */
public class SmbServerSetting implements TBase<SmbServerSetting, SmbServerSetting._Fields>, Serializable, Cloneable {
  /**
   * Struct name handed to writeStructBegin at the start of write().
   */
  private static final TStruct STRUCT_DESC = new TStruct("SmbServerSetting");

  /**
   * Each descriptor pairs a wire name, a wire type and a field id; the ids must match the case
   * numbers in read() and in _Fields.findByThriftId, or a written field would be read into the
   * wrong member or skipped.
   */
  private static final TField SMB_DATA_PATH_HOSTNAME_FIELD_DESC = new TField("smbDataPathHostname", TType.STRING, (short)1);
  /**
   * Each companion field travels as a 32-bit int (I32), even where the string or boolean beside it
   * is another type.
   */
  private static final TField SET_SMB_DATA_PATH_HOSTNAME_FIELD_DESC = new TField("setSmbDataPathHostname", TType.I32, (short)2);
  private static final TField DNS_AUTHENTICATION_DOMAIN_FIELD_DESC = new TField("dnsAuthenticationDomain", TType.STRING, (short)3);
  private static final TField SET_DNS_AUTHENTICATION_DOMAIN_FIELD_DESC = new TField("setDnsAuthenticationDomain", TType.I32, (short)4);
  private static final TField NET_BIOSWORKGROUP_NAME_FIELD_DESC = new TField("netBIOSWorkgroupName", TType.STRING, (short)5);
  private static final TField SET_NET_BIOSWORKGROUP_NAME_FIELD_DESC = new TField("setNetBIOSWorkgroupName", TType.I32, (short)6);
  private static final TField SHORT_HOSTNAME_FIELD_DESC = new TField("shortHostname", TType.STRING, (short)7);
  private static final TField SET_SHORT_HOSTNAME_FIELD_DESC = new TField("setShortHostname", TType.I32, (short)8);
  /**
   * encryptData and rejectUnencryptedAccess are the only BOOL fields on the wire.
   */
  private static final TField ENCRYPT_DATA_FIELD_DESC = new TField("encryptData", TType.BOOL, (short)9);
  private static final TField SET_ENCRYPT_DATA_FIELD_DESC = new TField("setEncryptData", TType.I32, (short)10);
  private static final TField REJECT_UNENCRYPTED_ACCESS_FIELD_DESC = new TField("rejectUnencryptedAccess", TType.BOOL, (short)11);
  private static final TField SET_REJECT_UNENCRYPTED_ACCESS_FIELD_DESC = new TField("setRejectUnencryptedAccess", TType.I32, (short)12);
  /**
   * errorCode is sent as an I32 holding the enum's numeric value, not as its name.
   */
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)13);

  /**
   * <pre>
   * The SMB data path hostname
   * </pre>
   */
  public String smbDataPathHostname;
  /**
   * <pre>
   * Whether the smb data path hostname is set
   * </pre>
   */
  public int setSmbDataPathHostname;
  /**
   * <pre>
   * The DNS authentication domain
   * </pre>
   */
  public String dnsAuthenticationDomain;
  /**
   * <pre>
   * Whether the dns authentication domain is set
   * </pre>
   */
  public int setDnsAuthenticationDomain;
  /**
   * <pre>
   * The netBIOS workgroup name
   * </pre>
   */
  public String netBIOSWorkgroupName;
  /**
   * <pre>
   * Whether the netbios workgroup name is set
   * </pre>
   */
  public int setNetBIOSWorkgroupName;
  /**
   * <pre>
   * The smb short hostname
   * </pre>
   */
  public String shortHostname;
  /**
   * <pre>
   * Whether the smb short hostname is set
   * </pre>
   */
  public int setShortHostname;
  /**
   * <pre>
   * Whether Encrypt data is set
   * </pre>
   */
  public boolean encryptData;
  /**
   * <pre>
   * Whether the encrypt data is set
   * </pre>
   */
  public int setEncryptData;
  /**
   * <pre>
   * Whether rejectUnencryptedAccess is set
   * </pre>
   */
  public boolean rejectUnencryptedAccess;
  /**
   * <pre>
   * Whether the reject unencrypted access is set
   * </pre>
   */
  public int setRejectUnencryptedAccess;
  /**
   * <pre>
   * The error code
   * </pre>
   * 
   * @see FileShareErrorCode
   */
  public FileShareErrorCode errorCode;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * <pre>
     * The SMB data path hostname
     * </pre>
     */
    SMB_DATA_PATH_HOSTNAME((short)1, "smbDataPathHostname"),
    /**
     * <pre>
     * Whether the smb data path hostname is set
     * </pre>
     */
    SET_SMB_DATA_PATH_HOSTNAME((short)2, "setSmbDataPathHostname"),
    /**
     * <pre>
     * The DNS authentication domain
     * </pre>
     */
    DNS_AUTHENTICATION_DOMAIN((short)3, "dnsAuthenticationDomain"),
    /**
     * <pre>
     * Whether the dns authentication domain is set
     * </pre>
     */
    SET_DNS_AUTHENTICATION_DOMAIN((short)4, "setDnsAuthenticationDomain"),
    /**
     * <pre>
     * The netBIOS workgroup name
     * </pre>
     */
    NET_BIOSWORKGROUP_NAME((short)5, "netBIOSWorkgroupName"),
    /**
     * <pre>
     * Whether the netbios workgroup name is set
     * </pre>
     */
    SET_NET_BIOSWORKGROUP_NAME((short)6, "setNetBIOSWorkgroupName"),
    /**
     * <pre>
     * The smb short hostname
     * </pre>
     */
    SHORT_HOSTNAME((short)7, "shortHostname"),
    /**
     * <pre>
     * Whether the smb short hostname is set
     * </pre>
     */
    SET_SHORT_HOSTNAME((short)8, "setShortHostname"),
    /**
     * <pre>
     * Whether Encrypt data is set
     * </pre>
     */
    ENCRYPT_DATA((short)9, "encryptData"),
    /**
     * <pre>
     * Whether the encrypt data is set
     * </pre>
     */
    SET_ENCRYPT_DATA((short)10, "setEncryptData"),
    /**
     * <pre>
     * Whether rejectUnencryptedAccess is set
     * </pre>
     */
    REJECT_UNENCRYPTED_ACCESS((short)11, "rejectUnencryptedAccess"),
    /**
     * <pre>
     * Whether the reject unencrypted access is set
     * </pre>
     */
    SET_REJECT_UNENCRYPTED_ACCESS((short)12, "setRejectUnencryptedAccess"),
    /**
     * <pre>
     * The error code
     * </pre>
     * 
     * @see FileShareErrorCode
     */
    ERROR_CODE((short)13, "errorCode");

    /**
     * Lookup table from wire field name to constant, filled once when the enum class loads and
     * read only by findByName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();
    static {
      // Each constant's name is distinct, so no put overwrites an earlier entry and the map ends
      // with thirteen entries.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Field ids run from 1 to 13 with no gaps, one case per constant; the same numbering is
      // hard-coded again in read().
      switch(fieldId) {
        case 1: // SMB_DATA_PATH_HOSTNAME
          return SMB_DATA_PATH_HOSTNAME;
        case 2: // SET_SMB_DATA_PATH_HOSTNAME
          return SET_SMB_DATA_PATH_HOSTNAME;
        case 3: // DNS_AUTHENTICATION_DOMAIN
          return DNS_AUTHENTICATION_DOMAIN;
        case 4: // SET_DNS_AUTHENTICATION_DOMAIN
          return SET_DNS_AUTHENTICATION_DOMAIN;
        case 5: // NET_BIOSWORKGROUP_NAME
          return NET_BIOSWORKGROUP_NAME;
        case 6: // SET_NET_BIOSWORKGROUP_NAME
          return SET_NET_BIOSWORKGROUP_NAME;
        case 7: // SHORT_HOSTNAME
          return SHORT_HOSTNAME;
        case 8: // SET_SHORT_HOSTNAME
          return SET_SHORT_HOSTNAME;
        case 9: // ENCRYPT_DATA
          return ENCRYPT_DATA;
        case 10: // SET_ENCRYPT_DATA
          return SET_ENCRYPT_DATA;
        case 11: // REJECT_UNENCRYPTED_ACCESS
          return REJECT_UNENCRYPTED_ACCESS;
        case 12: // SET_REJECT_UNENCRYPTED_ACCESS
          return SET_REJECT_UNENCRYPTED_ACCESS;
        case 13: // ERROR_CODE
          return ERROR_CODE;
        // Any id outside 1..13 gives null, which fieldForId passes straight back to its caller.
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
      // IllegalArgumentException that names the id.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Match is exact and case-sensitive on the wire name, so "encryptData" finds ENCRYPT_DATA
      // while "EncryptData" returns null.
      return byName.get(name);
    }

    /**
     * The short id written on the wire for this field; the field name is kept alongside for name
     * lookups and metadata.
     */
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Enum constructor: it only stores the id and name pair given in each constant declaration.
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
  private static final int __SETSMBDATAPATHHOSTNAME_ISSET_ID = 0;
  /**
   * Only the eight primitive fields get a bit index, 0 through 7; the four strings and the enum
   * have none because null already stands for unset.
   */
  private static final int __SETDNSAUTHENTICATIONDOMAIN_ISSET_ID = 1;
  private static final int __SETNETBIOSWORKGROUPNAME_ISSET_ID = 2;
  private static final int __SETSHORTHOSTNAME_ISSET_ID = 3;
  private static final int __ENCRYPTDATA_ISSET_ID = 4;
  private static final int __SETENCRYPTDATA_ISSET_ID = 5;
  private static final int __REJECTUNENCRYPTEDACCESS_ISSET_ID = 6;
  private static final int __SETREJECTUNENCRYPTEDACCESS_ISSET_ID = 7;
  /**
   * Starts with every bit clear, so a fresh object reports all eight primitives as unset even
   * though they hold 0 or false.
   */
  private BitSet __isset_bit_vector = new BitSet(8);
  /**
   * Per-field metadata (name, requirement, value type), keyed by _Fields and readable by generic
   * Thrift code.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps its keys in declaration order, which is also field-id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every entry uses the DEFAULT requirement type and none is REQUIRED, matching the empty
    // validate().
    tmpMap.put(_Fields.SMB_DATA_PATH_HOSTNAME, new FieldMetaData("smbDataPathHostname", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SET_SMB_DATA_PATH_HOSTNAME, new FieldMetaData("setSmbDataPathHostname", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DNS_AUTHENTICATION_DOMAIN, new FieldMetaData("dnsAuthenticationDomain", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SET_DNS_AUTHENTICATION_DOMAIN, new FieldMetaData("setDnsAuthenticationDomain", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.NET_BIOSWORKGROUP_NAME, new FieldMetaData("netBIOSWorkgroupName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SET_NET_BIOSWORKGROUP_NAME, new FieldMetaData("setNetBIOSWorkgroupName", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SHORT_HOSTNAME, new FieldMetaData("shortHostname", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SET_SHORT_HOSTNAME, new FieldMetaData("setShortHostname", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ENCRYPT_DATA, new FieldMetaData("encryptData", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.SET_ENCRYPT_DATA, new FieldMetaData("setEncryptData", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REJECT_UNENCRYPTED_ACCESS, new FieldMetaData("rejectUnencryptedAccess", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.SET_REJECT_UNENCRYPTED_ACCESS, new FieldMetaData("setRejectUnencryptedAccess", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    // Unlike the other entries, errorCode records its enum class so metadata users can map the
    // wire int back to a constant.
    tmpMap.put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, FileShareErrorCode.class)));
    // Published as an unmodifiable view, so callers cannot add or replace entries.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's global registry so it can be looked up later by this class.
    FieldMetaData.addStructMetaDataMap(SmbServerSetting.class, metaDataMap);
  }

  /**
   * Leaves all four strings and errorCode null, every primitive at 0 or false, and every isset bit
   * clear; read() fills in an object made this way.
   */
  public SmbServerSetting() {
  }

  /**
   * All-fields constructor. Each primitive assignment is followed by turning on its isset bit, so
   * all eight primitives count as present afterwards, whatever values are passed.
   */
  public SmbServerSetting(
    String smbDataPathHostname,
    int setSmbDataPathHostname,
    String dnsAuthenticationDomain,
    int setDnsAuthenticationDomain,
    String netBIOSWorkgroupName,
    int setNetBIOSWorkgroupName,
    String shortHostname,
    int setShortHostname,
    boolean encryptData,
    int setEncryptData,
    boolean rejectUnencryptedAccess,
    int setRejectUnencryptedAccess,
    FileShareErrorCode errorCode)
  {
    this();
    this.smbDataPathHostname = smbDataPathHostname;
    this.setSmbDataPathHostname = setSmbDataPathHostname;
    // The bit is set even for 0, so new SmbServerSetting(..., 0, ...) still makes
    // isSetSetSmbDataPathHostname() return true, and compareTo treats the field as present.
    setSetSmbDataPathHostnameIsSet(true);
    this.dnsAuthenticationDomain = dnsAuthenticationDomain;
    this.setDnsAuthenticationDomain = setDnsAuthenticationDomain;
    setSetDnsAuthenticationDomainIsSet(true);
    this.netBIOSWorkgroupName = netBIOSWorkgroupName;
    this.setNetBIOSWorkgroupName = setNetBIOSWorkgroupName;
    setSetNetBIOSWorkgroupNameIsSet(true);
    this.shortHostname = shortHostname;
    this.setShortHostname = setShortHostname;
    setSetShortHostnameIsSet(true);
    this.encryptData = encryptData;
    setEncryptDataIsSet(true);
    this.setEncryptData = setEncryptData;
    setSetEncryptDataIsSet(true);
    this.rejectUnencryptedAccess = rejectUnencryptedAccess;
    setRejectUnencryptedAccessIsSet(true);
    this.setRejectUnencryptedAccess = setRejectUnencryptedAccess;
    setSetRejectUnencryptedAccessIsSet(true);
    // errorCode has no bit: a null argument simply leaves it unset.
    this.errorCode = errorCode;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SmbServerSetting(SmbServerSetting other) {
    // Clearing and then OR-ing makes this object's bits an exact copy of other's bits.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // The string is copied only when other has one, otherwise it stays null; sharing the reference
    // is enough because String is immutable.
    if (other.isSetSmbDataPathHostname()) {
      this.smbDataPathHostname = other.smbDataPathHostname;
    }
    this.setSmbDataPathHostname = other.setSmbDataPathHostname;
    if (other.isSetDnsAuthenticationDomain()) {
      this.dnsAuthenticationDomain = other.dnsAuthenticationDomain;
    }
    this.setDnsAuthenticationDomain = other.setDnsAuthenticationDomain;
    if (other.isSetNetBIOSWorkgroupName()) {
      this.netBIOSWorkgroupName = other.netBIOSWorkgroupName;
    }
    this.setNetBIOSWorkgroupName = other.setNetBIOSWorkgroupName;
    if (other.isSetShortHostname()) {
      this.shortHostname = other.shortHostname;
    }
    this.setShortHostname = other.setShortHostname;
    // Primitives are copied without a check, because the bits copied above already carry their
    // presence.
    this.encryptData = other.encryptData;
    this.setEncryptData = other.setEncryptData;
    this.rejectUnencryptedAccess = other.rejectUnencryptedAccess;
    this.setRejectUnencryptedAccess = other.setRejectUnencryptedAccess;
    // The enum constant is shared, not duplicated, since enum constants are singletons.
    if (other.isSetErrorCode()) {
      this.errorCode = other.errorCode;
    }
  }

  /**
   * Delegates to the copy constructor, so the copy has the same values and the same isset bits.
   */
  public SmbServerSetting deepCopy() {
    return new SmbServerSetting(this);
  }

  /**
   * Returns the object to the state of the no-arg constructor: every reference null, every
   * primitive 0 or false, every isset bit clear.
   */
  public void clear() {
    this.smbDataPathHostname = null;
    // This clears bit 0, which belongs to the int companion and not to the string; the string's
    // own presence was removed by the null assignment above.
    setSetSmbDataPathHostnameIsSet(false);
    this.setSmbDataPathHostname = 0;
    this.dnsAuthenticationDomain = null;
    setSetDnsAuthenticationDomainIsSet(false);
    this.setDnsAuthenticationDomain = 0;
    this.netBIOSWorkgroupName = null;
    setSetNetBIOSWorkgroupNameIsSet(false);
    this.setNetBIOSWorkgroupName = 0;
    this.shortHostname = null;
    setSetShortHostnameIsSet(false);
    this.setShortHostname = 0;
    // Clearing the bit before or after resetting the value gives the same result, since neither
    // step reads the other.
    setEncryptDataIsSet(false);
    this.encryptData = false;
    setSetEncryptDataIsSet(false);
    this.setEncryptData = 0;
    setRejectUnencryptedAccessIsSet(false);
    this.rejectUnencryptedAccess = false;
    setSetRejectUnencryptedAccessIsSet(false);
    this.setRejectUnencryptedAccess = 0;
    this.errorCode = null;
  }

  /**
   * <pre>
   * The SMB data path hostname
   * </pre>
   */
  public String getSmbDataPathHostname() {
    // Returns null when the hostname is unset; no default value is substituted.
    return this.smbDataPathHostname;
  }

  /**
   * <pre>
   * The SMB data path hostname
   * </pre>
   */
  public SmbServerSetting setSmbDataPathHostname(String smbDataPathHostname) {
    // No isset bit is touched: presence of a string is its being non-null, so passing null here
    // makes the field unset.
    this.smbDataPathHostname = smbDataPathHostname;
    return this;
  }

  /**
   * Unsetting a string and assigning null to it are the same thing.
   */
  public void unsetSmbDataPathHostname() {
    this.smbDataPathHostname = null;
  }

  /** Returns true if field smbDataPathHostname is set (has been assigned a value) and false otherwise */
  public boolean isSetSmbDataPathHostname() {
    // Presence test for a string is only a null check; the content is not inspected.
    return this.smbDataPathHostname != null;
  }

  /**
   * Passing true does nothing for a string field, since presence cannot be marked without a value;
   * only false has an effect, and it discards the value.
   */
  public void setSmbDataPathHostnameIsSet(boolean value) {
    if (!value) {
      this.smbDataPathHostname = null;
    }
  }

  /**
   * <pre>
   * Whether the smb data path hostname is set
   * </pre>
   */
  public int getSetSmbDataPathHostname() {
    // Returns the raw int whether or not bit 0 is set; after construction or clear() this is 0.
    return this.setSmbDataPathHostname;
  }

  /**
   * <pre>
   * Whether the smb data path hostname is set
   * </pre>
   */
  public SmbServerSetting setSetSmbDataPathHostname(int setSmbDataPathHostname) {
    // Stores the value and sets bit 0, so even setSetSmbDataPathHostname(0) counts as present
    // afterwards.
    this.setSmbDataPathHostname = setSmbDataPathHostname;
    setSetSmbDataPathHostnameIsSet(true);
    return this;
  }

  public void unsetSetSmbDataPathHostname() {
    // Clears only bit 0 and leaves the int as it is, so the getter still returns the old value and
    // write() still sends it.
    __isset_bit_vector.clear(__SETSMBDATAPATHHOSTNAME_ISSET_ID);
  }

  /** Returns true if field setSmbDataPathHostname is set (has been assigned a value) and false otherwise */
  public boolean isSetSetSmbDataPathHostname() {
    // Reads bit 0, which the setter, the all-fields constructor and read() turn on, and which the
    // unset method and clear() turn off.
    return __isset_bit_vector.get(__SETSMBDATAPATHHOSTNAME_ISSET_ID);
  }

  public void setSetSmbDataPathHostnameIsSet(boolean value) {
    // BitSet.set(index, boolean) both sets and clears, so this one method serves the setters, the
    // unset path and clear().
    __isset_bit_vector.set(__SETSMBDATAPATHHOSTNAME_ISSET_ID, value);
  }

  /**
   * <pre>
   * The DNS authentication domain
   * </pre>
   */
  public String getDnsAuthenticationDomain() {
    // Returns null when no domain is set.
    return this.dnsAuthenticationDomain;
  }

  /**
   * <pre>
   * The DNS authentication domain
   * </pre>
   */
  public SmbServerSetting setDnsAuthenticationDomain(String dnsAuthenticationDomain) {
    // Same convention as the hostname: a non-null value makes the field present and null makes it
    // absent, with no bit involved.
    this.dnsAuthenticationDomain = dnsAuthenticationDomain;
    return this;
  }

  public void unsetDnsAuthenticationDomain() {
    this.dnsAuthenticationDomain = null;
  }

  /** Returns true if field dnsAuthenticationDomain is set (has been assigned a value) and false otherwise */
  public boolean isSetDnsAuthenticationDomain() {
    // Non-null test, the same presence rule used by equals, compareTo, write() and the copy
    // constructor.
    return this.dnsAuthenticationDomain != null;
  }

  /**
   * true is ignored; false drops the stored domain.
   */
  public void setDnsAuthenticationDomainIsSet(boolean value) {
    if (!value) {
      this.dnsAuthenticationDomain = null;
    }
  }

  /**
   * <pre>
   * Whether the dns authentication domain is set
   * </pre>
   */
  public int getSetDnsAuthenticationDomain() {
    // Raw int, returned whether or not bit 1 is set.
    return this.setDnsAuthenticationDomain;
  }

  /**
   * <pre>
   * Whether the dns authentication domain is set
   * </pre>
   */
  public SmbServerSetting setSetDnsAuthenticationDomain(int setDnsAuthenticationDomain) {
    // Sets bit 1 together with the value so that read(), compareTo and isSet see the field as
    // present.
    this.setDnsAuthenticationDomain = setDnsAuthenticationDomain;
    setSetDnsAuthenticationDomainIsSet(true);
    return this;
  }

  public void unsetSetDnsAuthenticationDomain() {
    // Clears bit 1 only; the stored int and its wire output stay unchanged.
    __isset_bit_vector.clear(__SETDNSAUTHENTICATIONDOMAIN_ISSET_ID);
  }

  /** Returns true if field setDnsAuthenticationDomain is set (has been assigned a value) and false otherwise */
  public boolean isSetSetDnsAuthenticationDomain() {
    return __isset_bit_vector.get(__SETDNSAUTHENTICATIONDOMAIN_ISSET_ID);
  }

  /**
   * Bit 1 is the index reserved for this companion in the isset id assignments.
   */
  public void setSetDnsAuthenticationDomainIsSet(boolean value) {
    __isset_bit_vector.set(__SETDNSAUTHENTICATIONDOMAIN_ISSET_ID, value);
  }

  /**
   * <pre>
   * The netBIOS workgroup name
   * </pre>
   */
  public String getNetBIOSWorkgroupName() {
    return this.netBIOSWorkgroupName;
  }

  /**
   * <pre>
   * The netBIOS workgroup name
   * </pre>
   */
  public SmbServerSetting setNetBIOSWorkgroupName(String netBIOSWorkgroupName) {
    // Plain assignment; null unsets the workgroup name.
    this.netBIOSWorkgroupName = netBIOSWorkgroupName;
    return this;
  }

  public void unsetNetBIOSWorkgroupName() {
    this.netBIOSWorkgroupName = null;
  }

  /** Returns true if field netBIOSWorkgroupName is set (has been assigned a value) and false otherwise */
  public boolean isSetNetBIOSWorkgroupName() {
    // Presence is non-null, as for the other strings.
    return this.netBIOSWorkgroupName != null;
  }

  /**
   * Only false changes anything: it sets the workgroup name to null.
   */
  public void setNetBIOSWorkgroupNameIsSet(boolean value) {
    if (!value) {
      this.netBIOSWorkgroupName = null;
    }
  }

  /**
   * <pre>
   * Whether the netbios workgroup name is set
   * </pre>
   */
  public int getSetNetBIOSWorkgroupName() {
    // Raw int, 0 until assigned.
    return this.setNetBIOSWorkgroupName;
  }

  /**
   * <pre>
   * Whether the netbios workgroup name is set
   * </pre>
   */
  public SmbServerSetting setSetNetBIOSWorkgroupName(int setNetBIOSWorkgroupName) {
    // Sets bit 2 along with the value.
    this.setNetBIOSWorkgroupName = setNetBIOSWorkgroupName;
    setSetNetBIOSWorkgroupNameIsSet(true);
    return this;
  }

  public void unsetSetNetBIOSWorkgroupName() {
    // Clears bit 2 and leaves the int as it is.
    __isset_bit_vector.clear(__SETNETBIOSWORKGROUPNAME_ISSET_ID);
  }

  /** Returns true if field setNetBIOSWorkgroupName is set (has been assigned a value) and false otherwise */
  public boolean isSetSetNetBIOSWorkgroupName() {
    return __isset_bit_vector.get(__SETNETBIOSWORKGROUPNAME_ISSET_ID);
  }

  public void setSetNetBIOSWorkgroupNameIsSet(boolean value) {
    __isset_bit_vector.set(__SETNETBIOSWORKGROUPNAME_ISSET_ID, value);
  }

  /**
   * <pre>
   * The smb short hostname
   * </pre>
   */
  public String getShortHostname() {
    return this.shortHostname;
  }

  /**
   * <pre>
   * The smb short hostname
   * </pre>
   */
  public SmbServerSetting setShortHostname(String shortHostname) {
    // Plain assignment; null unsets the short hostname.
    this.shortHostname = shortHostname;
    return this;
  }

  public void unsetShortHostname() {
    this.shortHostname = null;
  }

  /** Returns true if field shortHostname is set (has been assigned a value) and false otherwise */
  public boolean isSetShortHostname() {
    // Presence is non-null.
    return this.shortHostname != null;
  }

  /**
   * Only false has an effect, dropping the short hostname.
   */
  public void setShortHostnameIsSet(boolean value) {
    if (!value) {
      this.shortHostname = null;
    }
  }

  /**
   * <pre>
   * Whether the smb short hostname is set
   * </pre>
   */
  public int getSetShortHostname() {
    return this.setShortHostname;
  }

  /**
   * <pre>
   * Whether the smb short hostname is set
   * </pre>
   */
  public SmbServerSetting setSetShortHostname(int setShortHostname) {
    // Sets bit 3 along with the value.
    this.setShortHostname = setShortHostname;
    setSetShortHostnameIsSet(true);
    return this;
  }

  public void unsetSetShortHostname() {
    // Clears bit 3 only.
    __isset_bit_vector.clear(__SETSHORTHOSTNAME_ISSET_ID);
  }

  /** Returns true if field setShortHostname is set (has been assigned a value) and false otherwise */
  public boolean isSetSetShortHostname() {
    return __isset_bit_vector.get(__SETSHORTHOSTNAME_ISSET_ID);
  }

  public void setSetShortHostnameIsSet(boolean value) {
    __isset_bit_vector.set(__SETSHORTHOSTNAME_ISSET_ID, value);
  }

  /**
   * <pre>
   * Whether Encrypt data is set
   * </pre>
   */
  public boolean isEncryptData() {
    // Returns false both when encryption was set to false and when it was never set;
    // isSetEncryptData() tells the two apart.
    return this.encryptData;
  }

  /**
   * <pre>
   * Whether Encrypt data is set
   * </pre>
   */
  public SmbServerSetting setEncryptData(boolean encryptData) {
    // Sets bit 4 so the boolean counts as present even when it is false.
    this.encryptData = encryptData;
    setEncryptDataIsSet(true);
    return this;
  }

  public void unsetEncryptData() {
    // Clears bit 4 but keeps the boolean, so isEncryptData() still returns the last value and
    // write() still sends it.
    __isset_bit_vector.clear(__ENCRYPTDATA_ISSET_ID);
  }

  /** Returns true if field encryptData is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptData() {
    // Bit 4 is the only record of whether encryptData was assigned, since a boolean has no null.
    return __isset_bit_vector.get(__ENCRYPTDATA_ISSET_ID);
  }

  public void setEncryptDataIsSet(boolean value) {
    __isset_bit_vector.set(__ENCRYPTDATA_ISSET_ID, value);
  }

  /**
   * <pre>
   * Whether the encrypt data is set
   * </pre>
   */
  public int getSetEncryptData() {
    return this.setEncryptData;
  }

  /**
   * <pre>
   * Whether the encrypt data is set
   * </pre>
   */
  public SmbServerSetting setSetEncryptData(int setEncryptData) {
    // Sets bit 5 along with the value.
    this.setEncryptData = setEncryptData;
    setSetEncryptDataIsSet(true);
    return this;
  }

  public void unsetSetEncryptData() {
    // Clears bit 5 only.
    __isset_bit_vector.clear(__SETENCRYPTDATA_ISSET_ID);
  }

  /** Returns true if field setEncryptData is set (has been assigned a value) and false otherwise */
  public boolean isSetSetEncryptData() {
    return __isset_bit_vector.get(__SETENCRYPTDATA_ISSET_ID);
  }

  public void setSetEncryptDataIsSet(boolean value) {
    __isset_bit_vector.set(__SETENCRYPTDATA_ISSET_ID, value);
  }

  /**
   * <pre>
   * Whether rejectUnencryptedAccess is set
   * </pre>
   */
  public boolean isRejectUnencryptedAccess() {
    // Returns false both when the flag was set to false and when it was never set;
    // isSetRejectUnencryptedAccess() tells the two apart.
    return this.rejectUnencryptedAccess;
  }

  /**
   * <pre>
   * Whether rejectUnencryptedAccess is set
   * </pre>
   */
  public SmbServerSetting setRejectUnencryptedAccess(boolean rejectUnencryptedAccess) {
    // Sets bit 6 so that an explicit false counts as present.
    this.rejectUnencryptedAccess = rejectUnencryptedAccess;
    setRejectUnencryptedAccessIsSet(true);
    return this;
  }

  public void unsetRejectUnencryptedAccess() {
    // Clears bit 6 and leaves the boolean value in place.
    __isset_bit_vector.clear(__REJECTUNENCRYPTEDACCESS_ISSET_ID);
  }

  /** Returns true if field rejectUnencryptedAccess is set (has been assigned a value) and false otherwise */
  public boolean isSetRejectUnencryptedAccess() {
    return __isset_bit_vector.get(__REJECTUNENCRYPTEDACCESS_ISSET_ID);
  }

  public void setRejectUnencryptedAccessIsSet(boolean value) {
    __isset_bit_vector.set(__REJECTUNENCRYPTEDACCESS_ISSET_ID, value);
  }

  /**
   * <pre>
   * Whether the reject unencrypted access is set
   * </pre>
   */
  public int getSetRejectUnencryptedAccess() {
    return this.setRejectUnencryptedAccess;
  }

  /**
   * <pre>
   * Whether the reject unencrypted access is set
   * </pre>
   */
  public SmbServerSetting setSetRejectUnencryptedAccess(int setRejectUnencryptedAccess) {
    // Sets bit 7, the last index in the bit vector.
    this.setRejectUnencryptedAccess = setRejectUnencryptedAccess;
    setSetRejectUnencryptedAccessIsSet(true);
    return this;
  }

  public void unsetSetRejectUnencryptedAccess() {
    // Clears bit 7 only.
    __isset_bit_vector.clear(__SETREJECTUNENCRYPTEDACCESS_ISSET_ID);
  }

  /** Returns true if field setRejectUnencryptedAccess is set (has been assigned a value) and false otherwise */
  public boolean isSetSetRejectUnencryptedAccess() {
    return __isset_bit_vector.get(__SETREJECTUNENCRYPTEDACCESS_ISSET_ID);
  }

  public void setSetRejectUnencryptedAccessIsSet(boolean value) {
    __isset_bit_vector.set(__SETREJECTUNENCRYPTEDACCESS_ISSET_ID, value);
  }

  /**
   * <pre>
   * The error code
   * </pre>
   * 
   * @see FileShareErrorCode
   */
  public FileShareErrorCode getErrorCode() {
    // May return null; that is how an absent error code is represented.
    return this.errorCode;
  }

  /**
   * <pre>
   * The error code
   * </pre>
   * 
   * @see FileShareErrorCode
   */
  public SmbServerSetting setErrorCode(FileShareErrorCode errorCode) {
    // Plain assignment; null makes the error code absent, and write() then leaves it out.
    this.errorCode = errorCode;
    return this;
  }

  public void unsetErrorCode() {
    this.errorCode = null;
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    // Presence is non-null, the same rule write() uses to decide whether to emit the field.
    return this.errorCode != null;
  }

  /**
   * Only false has an effect, dropping the error code.
   */
  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.errorCode = null;
    }
  }

  /**
   * Generic setter used by code that works through _Fields. A null value routes to the matching
   * unset method; any other value is cast to the field's boxed type, so a value of the wrong type
   * throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SMB_DATA_PATH_HOSTNAME:
      // For a string or enum field, unsetting is the same as storing null; for a primitive, only
      // the isset bit is cleared.
      if (value == null) {
        unsetSmbDataPathHostname();
      } else {
        setSmbDataPathHostname((String)value);
      }
      break;

    case SET_SMB_DATA_PATH_HOSTNAME:
      if (value == null) {
        unsetSetSmbDataPathHostname();
      } else {
        // The Integer is unboxed into the int setter, which also sets the isset bit; for example,
        // setFieldValue(SET_SMB_DATA_PATH_HOSTNAME, 3) stores 3 and turns on bit 0.
        setSetSmbDataPathHostname((Integer)value);
      }
      break;

    case DNS_AUTHENTICATION_DOMAIN:
      if (value == null) {
        unsetDnsAuthenticationDomain();
      } else {
        setDnsAuthenticationDomain((String)value);
      }
      break;

    case SET_DNS_AUTHENTICATION_DOMAIN:
      if (value == null) {
        unsetSetDnsAuthenticationDomain();
      } else {
        setSetDnsAuthenticationDomain((Integer)value);
      }
      break;

    case NET_BIOSWORKGROUP_NAME:
      if (value == null) {
        unsetNetBIOSWorkgroupName();
      } else {
        setNetBIOSWorkgroupName((String)value);
      }
      break;

    case SET_NET_BIOSWORKGROUP_NAME:
      if (value == null) {
        unsetSetNetBIOSWorkgroupName();
      } else {
        setSetNetBIOSWorkgroupName((Integer)value);
      }
      break;

    case SHORT_HOSTNAME:
      if (value == null) {
        unsetShortHostname();
      } else {
        setShortHostname((String)value);
      }
      break;

    case SET_SHORT_HOSTNAME:
      if (value == null) {
        unsetSetShortHostname();
      } else {
        setSetShortHostname((Integer)value);
      }
      break;

    case ENCRYPT_DATA:
      if (value == null) {
        unsetEncryptData();
      } else {
        // Boolean is unboxed, and the typed setter sets bit 4.
        setEncryptData((Boolean)value);
      }
      break;

    case SET_ENCRYPT_DATA:
      if (value == null) {
        unsetSetEncryptData();
      } else {
        setSetEncryptData((Integer)value);
      }
      break;

    case REJECT_UNENCRYPTED_ACCESS:
      if (value == null) {
        unsetRejectUnencryptedAccess();
      } else {
        setRejectUnencryptedAccess((Boolean)value);
      }
      break;

    case SET_REJECT_UNENCRYPTED_ACCESS:
      if (value == null) {
        unsetSetRejectUnencryptedAccess();
      } else {
        setSetRejectUnencryptedAccess((Integer)value);
      }
      break;

    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        // Cast to the enum type; a non-null value of any other class fails at this cast.
        setErrorCode((FileShareErrorCode)value);
      }
      break;

    }
  }

  /**
   * Generic getter that boxes primitives, so it returns a non-null Integer or Boolean for a
   * primitive field even when that field is unset, and returns null only for an absent string or
   * error code.
   */
  public Object getFieldValue(_Fields field) {
    // A null argument makes this switch on an enum throw NullPointerException.
    switch (field) {
    case SMB_DATA_PATH_HOSTNAME:
      return getSmbDataPathHostname();

    case SET_SMB_DATA_PATH_HOSTNAME:
      return Integer.valueOf(getSetSmbDataPathHostname());

    case DNS_AUTHENTICATION_DOMAIN:
      return getDnsAuthenticationDomain();

    case SET_DNS_AUTHENTICATION_DOMAIN:
      return Integer.valueOf(getSetDnsAuthenticationDomain());

    case NET_BIOSWORKGROUP_NAME:
      return getNetBIOSWorkgroupName();

    case SET_NET_BIOSWORKGROUP_NAME:
      return Integer.valueOf(getSetNetBIOSWorkgroupName());

    case SHORT_HOSTNAME:
      return getShortHostname();

    case SET_SHORT_HOSTNAME:
      return Integer.valueOf(getSetShortHostname());

    case ENCRYPT_DATA:
      return Boolean.valueOf(isEncryptData());

    case SET_ENCRYPT_DATA:
      return Integer.valueOf(getSetEncryptData());

    case REJECT_UNENCRYPTED_ACCESS:
      return Boolean.valueOf(isRejectUnencryptedAccess());

    case SET_REJECT_UNENCRYPTED_ACCESS:
      return Integer.valueOf(getSetRejectUnencryptedAccess());

    case ERROR_CODE:
      return getErrorCode();

    }
    // Each of the thirteen constants returns above, so this throw runs only for a constant that
    // has no case.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected explicitly here, rather than left to the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    // String and enum fields are judged by non-null, primitives by their isset bit.
    switch (field) {
    case SMB_DATA_PATH_HOSTNAME:
      return isSetSmbDataPathHostname();
    case SET_SMB_DATA_PATH_HOSTNAME:
      return isSetSetSmbDataPathHostname();
    case DNS_AUTHENTICATION_DOMAIN:
      return isSetDnsAuthenticationDomain();
    case SET_DNS_AUTHENTICATION_DOMAIN:
      return isSetSetDnsAuthenticationDomain();
    case NET_BIOSWORKGROUP_NAME:
      return isSetNetBIOSWorkgroupName();
    case SET_NET_BIOSWORKGROUP_NAME:
      return isSetSetNetBIOSWorkgroupName();
    case SHORT_HOSTNAME:
      return isSetShortHostname();
    case SET_SHORT_HOSTNAME:
      return isSetSetShortHostname();
    case ENCRYPT_DATA:
      return isSetEncryptData();
    case SET_ENCRYPT_DATA:
      return isSetSetEncryptData();
    case REJECT_UNENCRYPTED_ACCESS:
      return isSetRejectUnencryptedAccess();
    case SET_REJECT_UNENCRYPTED_ACCESS:
      return isSetSetRejectUnencryptedAccess();
    case ERROR_CODE:
      return isSetErrorCode();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Null, or an object of another type, compares unequal; instanceof also admits subclasses.
    if (that == null)
      return false;
    if (that instanceof SmbServerSetting)
      return this.equals((SmbServerSetting)that);
    return false;
  }

  /**
   * Compares field by field in id order and returns false at the first difference.
   */
  public boolean equals(SmbServerSetting that) {
    if (that == null)
      return false;

    // The leading true is a no-op; a string counts as present when non-null.
    boolean this_present_smbDataPathHostname = true && this.isSetSmbDataPathHostname();
    boolean that_present_smbDataPathHostname = true && that.isSetSmbDataPathHostname();
    // Two absent strings are equal, an absent and a present string are unequal, and two present
    // strings are compared with String.equals.
    if (this_present_smbDataPathHostname || that_present_smbDataPathHostname) {
      if (!(this_present_smbDataPathHostname && that_present_smbDataPathHostname))
        return false;
      if (!this.smbDataPathHostname.equals(that.smbDataPathHostname))
        return false;
    }

    // Primitives are treated as always present here, so they are compared by value alone and the
    // isset bits play no part; an object with bit 0 set and one without it still match if both
    // ints are 0.
    boolean this_present_setSmbDataPathHostname = true;
    boolean that_present_setSmbDataPathHostname = true;
    if (this_present_setSmbDataPathHostname || that_present_setSmbDataPathHostname) {
      if (!(this_present_setSmbDataPathHostname && that_present_setSmbDataPathHostname))
        return false;
      // Plain int comparison of the companion values.
      if (this.setSmbDataPathHostname != that.setSmbDataPathHostname)
        return false;
    }

    boolean this_present_dnsAuthenticationDomain = true && this.isSetDnsAuthenticationDomain();
    boolean that_present_dnsAuthenticationDomain = true && that.isSetDnsAuthenticationDomain();
    if (this_present_dnsAuthenticationDomain || that_present_dnsAuthenticationDomain) {
      if (!(this_present_dnsAuthenticationDomain && that_present_dnsAuthenticationDomain))
        return false;
      if (!this.dnsAuthenticationDomain.equals(that.dnsAuthenticationDomain))
        return false;
    }

    boolean this_present_setDnsAuthenticationDomain = true;
    boolean that_present_setDnsAuthenticationDomain = true;
    if (this_present_setDnsAuthenticationDomain || that_present_setDnsAuthenticationDomain) {
      if (!(this_present_setDnsAuthenticationDomain && that_present_setDnsAuthenticationDomain))
        return false;
      if (this.setDnsAuthenticationDomain != that.setDnsAuthenticationDomain)
        return false;
    }

    boolean this_present_netBIOSWorkgroupName = true && this.isSetNetBIOSWorkgroupName();
    boolean that_present_netBIOSWorkgroupName = true && that.isSetNetBIOSWorkgroupName();
    if (this_present_netBIOSWorkgroupName || that_present_netBIOSWorkgroupName) {
      if (!(this_present_netBIOSWorkgroupName && that_present_netBIOSWorkgroupName))
        return false;
      if (!this.netBIOSWorkgroupName.equals(that.netBIOSWorkgroupName))
        return false;
    }

    boolean this_present_setNetBIOSWorkgroupName = true;
    boolean that_present_setNetBIOSWorkgroupName = true;
    if (this_present_setNetBIOSWorkgroupName || that_present_setNetBIOSWorkgroupName) {
      if (!(this_present_setNetBIOSWorkgroupName && that_present_setNetBIOSWorkgroupName))
        return false;
      if (this.setNetBIOSWorkgroupName != that.setNetBIOSWorkgroupName)
        return false;
    }

    boolean this_present_shortHostname = true && this.isSetShortHostname();
    boolean that_present_shortHostname = true && that.isSetShortHostname();
    if (this_present_shortHostname || that_present_shortHostname) {
      if (!(this_present_shortHostname && that_present_shortHostname))
        return false;
      if (!this.shortHostname.equals(that.shortHostname))
        return false;
    }

    boolean this_present_setShortHostname = true;
    boolean that_present_setShortHostname = true;
    if (this_present_setShortHostname || that_present_setShortHostname) {
      if (!(this_present_setShortHostname && that_present_setShortHostname))
        return false;
      if (this.setShortHostname != that.setShortHostname)
        return false;
    }

    // The boolean is compared directly, whether or not bit 4 is set on either side.
    boolean this_present_encryptData = true;
    boolean that_present_encryptData = true;
    if (this_present_encryptData || that_present_encryptData) {
      if (!(this_present_encryptData && that_present_encryptData))
        return false;
      if (this.encryptData != that.encryptData)
        return false;
    }

    boolean this_present_setEncryptData = true;
    boolean that_present_setEncryptData = true;
    if (this_present_setEncryptData || that_present_setEncryptData) {
      if (!(this_present_setEncryptData && that_present_setEncryptData))
        return false;
      if (this.setEncryptData != that.setEncryptData)
        return false;
    }

    boolean this_present_rejectUnencryptedAccess = true;
    boolean that_present_rejectUnencryptedAccess = true;
    if (this_present_rejectUnencryptedAccess || that_present_rejectUnencryptedAccess) {
      if (!(this_present_rejectUnencryptedAccess && that_present_rejectUnencryptedAccess))
        return false;
      if (this.rejectUnencryptedAccess != that.rejectUnencryptedAccess)
        return false;
    }

    boolean this_present_setRejectUnencryptedAccess = true;
    boolean that_present_setRejectUnencryptedAccess = true;
    if (this_present_setRejectUnencryptedAccess || that_present_setRejectUnencryptedAccess) {
      if (!(this_present_setRejectUnencryptedAccess && that_present_setRejectUnencryptedAccess))
        return false;
      if (this.setRejectUnencryptedAccess != that.setRejectUnencryptedAccess)
        return false;
    }

    // Error codes are compared with equals only when both are non-null; both null counts as a
    // match.
    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (!this.errorCode.equals(that.errorCode))
        return false;
    }

    // Reached only when all thirteen fields matched.
    return true;
  }

  @Override
  public int hashCode() {
    // Returns the same value for every instance, which stays consistent with equals whatever the
    // fields hold.
    return 0;
  }

  /**
   * Orders two settings field by field in id order: for each field, the side where it is unset
   * sorts first, and when both sides have it, the values decide. Unlike equals, primitive presence
   * here comes from the isset bits.
   */
  public int compareTo(SmbServerSetting other) {
    // Objects of different runtime classes, which can only happen with subclasses, are ordered by
    // class name instead.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SmbServerSetting typedOther = (SmbServerSetting)other;

    // Boolean false sorts before true, so an object with no hostname sorts before one that has a
    // hostname, whatever the other fields hold.
    lastComparison = Boolean.valueOf(isSetSmbDataPathHostname()).compareTo(typedOther.isSetSmbDataPathHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when this side is present; the check above already guarantees that
    // the other side is present too.
    if (isSetSmbDataPathHostname()) {
      // Strings are ordered by String.compareTo, which compares character by character.
      lastComparison = TBaseHelper.compareTo(this.smbDataPathHostname, typedOther.smbDataPathHostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetSmbDataPathHostname()).compareTo(typedOther.isSetSetSmbDataPathHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetSmbDataPathHostname()) {
      // Numeric order of the companion ints, reached only when bit 0 is set on both sides.
      lastComparison = TBaseHelper.compareTo(this.setSmbDataPathHostname, typedOther.setSmbDataPathHostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDnsAuthenticationDomain()).compareTo(typedOther.isSetDnsAuthenticationDomain());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDnsAuthenticationDomain()) {
      lastComparison = TBaseHelper.compareTo(this.dnsAuthenticationDomain, typedOther.dnsAuthenticationDomain);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetDnsAuthenticationDomain()).compareTo(typedOther.isSetSetDnsAuthenticationDomain());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetDnsAuthenticationDomain()) {
      lastComparison = TBaseHelper.compareTo(this.setDnsAuthenticationDomain, typedOther.setDnsAuthenticationDomain);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNetBIOSWorkgroupName()).compareTo(typedOther.isSetNetBIOSWorkgroupName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNetBIOSWorkgroupName()) {
      lastComparison = TBaseHelper.compareTo(this.netBIOSWorkgroupName, typedOther.netBIOSWorkgroupName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetNetBIOSWorkgroupName()).compareTo(typedOther.isSetSetNetBIOSWorkgroupName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetNetBIOSWorkgroupName()) {
      lastComparison = TBaseHelper.compareTo(this.setNetBIOSWorkgroupName, typedOther.setNetBIOSWorkgroupName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetShortHostname()).compareTo(typedOther.isSetShortHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShortHostname()) {
      lastComparison = TBaseHelper.compareTo(this.shortHostname, typedOther.shortHostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetShortHostname()).compareTo(typedOther.isSetSetShortHostname());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetShortHostname()) {
      lastComparison = TBaseHelper.compareTo(this.setShortHostname, typedOther.setShortHostname);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptData()).compareTo(typedOther.isSetEncryptData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptData()) {
      // For booleans false sorts before true, so encryptData false orders before true once both
      // are set.
      lastComparison = TBaseHelper.compareTo(this.encryptData, typedOther.encryptData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetEncryptData()).compareTo(typedOther.isSetSetEncryptData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetEncryptData()) {
      lastComparison = TBaseHelper.compareTo(this.setEncryptData, typedOther.setEncryptData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRejectUnencryptedAccess()).compareTo(typedOther.isSetRejectUnencryptedAccess());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRejectUnencryptedAccess()) {
      lastComparison = TBaseHelper.compareTo(this.rejectUnencryptedAccess, typedOther.rejectUnencryptedAccess);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSetRejectUnencryptedAccess()).compareTo(typedOther.isSetSetRejectUnencryptedAccess());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSetRejectUnencryptedAccess()) {
      lastComparison = TBaseHelper.compareTo(this.setRejectUnencryptedAccess, typedOther.setRejectUnencryptedAccess);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorCode()) {
      // Enum constants are ordered by their declaration position in FileShareErrorCode, not by
      // their wire values.
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero only when every field has the same presence on both sides and every present value
    // compares equal.
    return 0;
  }

  /**
   *  Returns the field with the given thrift ID, or null if no such exists
   */
  public _Fields fieldForId(int fieldId) {
    // Used by generic Thrift code to map a wire id to a field constant; it returns null for ids
    // outside 1..13.
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fills this object from the protocol. Fields may arrive in any order or be missing; a missing
   * field keeps whatever value this object already held, because nothing is cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      // Each field header carries a wire type and an id; the loop handles one header per pass.
      field = iprot.readFieldBegin();
      // The STOP marker, written by write() after the last field, ends the struct.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // SMB_DATA_PATH_HOSTNAME
          // The wire type is checked before reading; on a mismatch the value is skipped so the
          // stream stays aligned, and the member keeps its previous value.
          if (field.type == TType.STRING) {
            // No isset bit is needed for a string: the non-null value is its presence.
            this.smbDataPathHostname = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SET_SMB_DATA_PATH_HOSTNAME
          if (field.type == TType.I32) {
            // The bit is set only after a successful read, so a skipped or failed value leaves the
            // field's presence unchanged.
            this.setSmbDataPathHostname = iprot.readI32();
            setSetSmbDataPathHostnameIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // DNS_AUTHENTICATION_DOMAIN
          if (field.type == TType.STRING) {
            this.dnsAuthenticationDomain = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SET_DNS_AUTHENTICATION_DOMAIN
          if (field.type == TType.I32) {
            this.setDnsAuthenticationDomain = iprot.readI32();
            setSetDnsAuthenticationDomainIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // NET_BIOSWORKGROUP_NAME
          if (field.type == TType.STRING) {
            this.netBIOSWorkgroupName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SET_NET_BIOSWORKGROUP_NAME
          if (field.type == TType.I32) {
            this.setNetBIOSWorkgroupName = iprot.readI32();
            setSetNetBIOSWorkgroupNameIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // SHORT_HOSTNAME
          if (field.type == TType.STRING) {
            this.shortHostname = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // SET_SHORT_HOSTNAME
          if (field.type == TType.I32) {
            this.setShortHostname = iprot.readI32();
            setSetShortHostnameIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // ENCRYPT_DATA
          if (field.type == TType.BOOL) {
            // Reading the boolean also sets bit 4, so a received false still counts as present.
            this.encryptData = iprot.readBool();
            setEncryptDataIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // SET_ENCRYPT_DATA
          if (field.type == TType.I32) {
            this.setEncryptData = iprot.readI32();
            setSetEncryptDataIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // REJECT_UNENCRYPTED_ACCESS
          if (field.type == TType.BOOL) {
            this.rejectUnencryptedAccess = iprot.readBool();
            setRejectUnencryptedAccessIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // SET_REJECT_UNENCRYPTED_ACCESS
          if (field.type == TType.I32) {
            this.setRejectUnencryptedAccess = iprot.readI32();
            setSetRejectUnencryptedAccessIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // ERROR_CODE
          if (field.type == TType.I32) {
            // The wire carries the enum's int value, which FileShareErrorCode.findByValue turns
            // back into a constant.
            this.errorCode = FileShareErrorCode.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped rather than rejected, so data carrying fields beyond 13 can
        // still be read.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // readFieldEnd closes each field before the next header is read, as the protocol contract
      // requires.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; its body is empty, so no field is checked.
    validate();
  }

  /**
   * Writes this object to the protocol, field by field in id order, ending with a stop marker.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // String fields are emitted only when non-null; a reader then leaves its own copy of the field
    // untouched.
    if (this.smbDataPathHostname != null) {
      oprot.writeFieldBegin(SMB_DATA_PATH_HOSTNAME_FIELD_DESC);
      oprot.writeString(this.smbDataPathHostname);
      oprot.writeFieldEnd();
    }
    // Primitives are written whether or not their isset bit is set, so a reader sets the bit on
    // its side; writing a fresh object and reading it back gives all eight bits set with values 0
    // and false.
    oprot.writeFieldBegin(SET_SMB_DATA_PATH_HOSTNAME_FIELD_DESC);
    oprot.writeI32(this.setSmbDataPathHostname);
    oprot.writeFieldEnd();
    if (this.dnsAuthenticationDomain != null) {
      oprot.writeFieldBegin(DNS_AUTHENTICATION_DOMAIN_FIELD_DESC);
      oprot.writeString(this.dnsAuthenticationDomain);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SET_DNS_AUTHENTICATION_DOMAIN_FIELD_DESC);
    oprot.writeI32(this.setDnsAuthenticationDomain);
    oprot.writeFieldEnd();
    if (this.netBIOSWorkgroupName != null) {
      oprot.writeFieldBegin(NET_BIOSWORKGROUP_NAME_FIELD_DESC);
      oprot.writeString(this.netBIOSWorkgroupName);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SET_NET_BIOSWORKGROUP_NAME_FIELD_DESC);
    oprot.writeI32(this.setNetBIOSWorkgroupName);
    oprot.writeFieldEnd();
    if (this.shortHostname != null) {
      oprot.writeFieldBegin(SHORT_HOSTNAME_FIELD_DESC);
      oprot.writeString(this.shortHostname);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SET_SHORT_HOSTNAME_FIELD_DESC);
    oprot.writeI32(this.setShortHostname);
    oprot.writeFieldEnd();
    // The boolean goes out as BOOL, matching the type check in read().
    oprot.writeFieldBegin(ENCRYPT_DATA_FIELD_DESC);
    oprot.writeBool(this.encryptData);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SET_ENCRYPT_DATA_FIELD_DESC);
    oprot.writeI32(this.setEncryptData);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REJECT_UNENCRYPTED_ACCESS_FIELD_DESC);
    oprot.writeBool(this.rejectUnencryptedAccess);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SET_REJECT_UNENCRYPTED_ACCESS_FIELD_DESC);
    oprot.writeI32(this.setRejectUnencryptedAccess);
    oprot.writeFieldEnd();
    // errorCode is the only non-string field that can be left out, when it is null.
    if (this.errorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      // getValue gives the enum's numeric code, which read() maps back with findByValue.
      oprot.writeI32(this.errorCode.getValue());
      oprot.writeFieldEnd();
    }
    // The stop marker is what ends the read() loop on the receiving side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all thirteen fields in id order, with null shown as "null"; the isset bits do not
    // appear, so an unset int prints as its stored value.
    StringBuilder sb = new StringBuilder("SmbServerSetting(");
    // first becomes false after the first field, so each later field is preceded by ", ".
    boolean first = true;

    sb.append("smbDataPathHostname:");
    if (this.smbDataPathHostname == null) {
      sb.append("null");
    } else {
      sb.append(this.smbDataPathHostname);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("setSmbDataPathHostname:");
    sb.append(this.setSmbDataPathHostname);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dnsAuthenticationDomain:");
    if (this.dnsAuthenticationDomain == null) {
      sb.append("null");
    } else {
      sb.append(this.dnsAuthenticationDomain);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("setDnsAuthenticationDomain:");
    sb.append(this.setDnsAuthenticationDomain);
    first = false;
    if (!first) sb.append(", ");
    sb.append("netBIOSWorkgroupName:");
    if (this.netBIOSWorkgroupName == null) {
      sb.append("null");
    } else {
      sb.append(this.netBIOSWorkgroupName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("setNetBIOSWorkgroupName:");
    sb.append(this.setNetBIOSWorkgroupName);
    first = false;
    if (!first) sb.append(", ");
    sb.append("shortHostname:");
    if (this.shortHostname == null) {
      sb.append("null");
    } else {
      sb.append(this.shortHostname);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("setShortHostname:");
    sb.append(this.setShortHostname);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptData:");
    sb.append(this.encryptData);
    first = false;
    if (!first) sb.append(", ");
    sb.append("setEncryptData:");
    sb.append(this.setEncryptData);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rejectUnencryptedAccess:");
    sb.append(this.rejectUnencryptedAccess);
    first = false;
    if (!first) sb.append(", ");
    sb.append("setRejectUnencryptedAccess:");
    sb.append(this.setRejectUnencryptedAccess);
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorCode:");
    if (this.errorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.errorCode);
    }
    first = false;
    // The closing parenthesis pairs with the one opened in the builder's initial text.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called at the end of read() and the start of write(); no field is REQUIRED and the body is
   * empty, so it never throws.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook: instead of the default field-by-field form, it writes the struct in
   * Thrift's compact protocol straight onto the ObjectOutputStream.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // write() calls validate() first, so a validation failure would also surface here as a
      // TException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // TException is wrapped because writeObject may only declare IOException.
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject: it rebuilds the object by reading the compact-protocol bytes back from
   * the stream.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits must be recreated here.
      __isset_bit_vector = new BitSet(1);
      // read() sets each primitive's bit only when that field arrives, so the new bit vector ends
      // up matching the fields actually present in the stream.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Protocol errors surface to Java serialization as IOException, keeping the original
      // TException as the cause.
      throw new IOException(te);
    }
  }

}
