/*
 * Holds a share's security descriptor as an Apache Thrift struct with eight fields: revision, sbz,
 * control, ownerSid, groupSid, two lists of FileShareACE entries (shareSacl and shareDacl), and
 * securityInformation, using field ids 1 through 8. read takes fields off a TProtocol by id, and
 * write emits them in id order. The _Fields enum and metaDataMap let generic Thrift code address
 * each field by id or by name. The four primitive fields record whether they are set in a shared
 * BitSet, while the strings and lists count as present when they are non-null. Java serialization
 * goes through the same read and write methods, using the compact protocol.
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
 * Implements TBase so that Thrift transports and helpers can read, write, copy and compare it.
 * Java serialization is routed through the private writeObject and readObject below.
 */
public class ShareSecurityDescriptor implements TBase<ShareSecurityDescriptor, ShareSecurityDescriptor._Fields>, Serializable, Cloneable   {
  /**
   * Struct name passed to writeStructBegin. The field descriptors below pair each name with its
   * wire type and id, and those ids must match the case labels in read and in
   * _Fields.findByThriftId.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ShareSecurityDescriptor");

  private static final TField REVISION_FIELD_DESC = new TField("revision", TType.BYTE, (short)1);
  private static final TField SBZ_FIELD_DESC = new TField("sbz", TType.BYTE, (short)2);
  private static final TField CONTROL_FIELD_DESC = new TField("control", TType.I16, (short)3);
  private static final TField OWNER_SID_FIELD_DESC = new TField("ownerSid", TType.STRING, (short)4);
  private static final TField GROUP_SID_FIELD_DESC = new TField("groupSid", TType.STRING, (short)5);
  private static final TField SHARE_SACL_FIELD_DESC = new TField("shareSacl", TType.LIST, (short)6);
  private static final TField SHARE_DACL_FIELD_DESC = new TField("shareDacl", TType.LIST, (short)7);
  private static final TField SECURITY_INFORMATION_FIELD_DESC = new TField("securityInformation", TType.I32, (short)8);

  /**
   * These fields are public and can be assigned directly. Doing that for revision, sbz, control or
   * securityInformation bypasses the isset bits, so isSetX stays false unless setXIsSet(true) is
   * also called.
   */
  public byte revision;
  public byte sbz;
  public short control;
  public String ownerSid;
  public String groupSid;
  /**
   * Both ACE lists are held by reference. setShareSacl, setShareDacl and the all-args constructor
   * store the caller's own list, so later changes to that list show through here.
   */
  public List<com.pelvemex.ipc.generated.FileShareACE> shareSacl;
  public List<com.pelvemex.ipc.generated.FileShareACE> shareDacl;
  public int securityInformation;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant's id must equal the id in the matching TField descriptor above. fieldForId and
     * findByThriftId map wire ids to fields by these numbers.
     */
    REVISION((short)1, "revision"),
    SBZ((short)2, "sbz"),
    CONTROL((short)3, "control"),
    OWNER_SID((short)4, "ownerSid"),
    GROUP_SID((short)5, "groupSid"),
    SHARE_SACL((short)6, "shareSacl"),
    SHARE_DACL((short)7, "shareDacl"),
    SECURITY_INFORMATION((short)8, "securityInformation");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Runs once at class initialisation and keys each constant by its wire name, so "ownerSid"
      // maps to OWNER_SID. findByName returns null for any name not registered here.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Uses a switch rather than a map. Any id outside 1 to 8 falls to default and yields null,
      // which fieldForId passes straight back to its callers.
      switch(fieldId) {
        case 1: // REVISION
          return REVISION;
        case 2: // SBZ
          return SBZ;
        case 3: // CONTROL
          return CONTROL;
        case 4: // OWNER_SID
          return OWNER_SID;
        case 5: // GROUP_SID
          return GROUP_SID;
        case 6: // SHARE_SACL
          return SHARE_SACL;
        case 7: // SHARE_DACL
          return SHARE_DACL;
        case 8: // SECURITY_INFORMATION
          return SECURITY_INFORMATION;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For callers that treat an unknown id as an error. For example, id 9 throws
      // IllegalArgumentException with the message "Field 9 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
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
  private static final int __REVISION_ISSET_ID = 0;
  /**
   * Bit positions in __isset_bit_vector. Only the four primitive fields need one, because a
   * primitive has no null value to mark it absent.
   */
  private static final int __SBZ_ISSET_ID = 1;
  private static final int __CONTROL_ISSET_ID = 2;
  private static final int __SECURITYINFORMATION_ISSET_ID = 3;
  /**
   * Presence flags for revision, sbz, control and securityInformation. Their setters, the all-args
   * constructor and read set them; unsetX and clear clear them; the copy constructor copies them.
   */
  private BitSet __isset_bit_vector = new BitSet(4);
  /**
   * Per-field metadata keyed by _Fields. It is built once in the static block and exposed
   * read-only.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.REVISION, new FieldMetaData("revision", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BYTE)));
    tmpMap.put(_Fields.SBZ, new FieldMetaData("sbz", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BYTE)));
    tmpMap.put(_Fields.CONTROL, new FieldMetaData("control", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I16)));
    tmpMap.put(_Fields.OWNER_SID, new FieldMetaData("ownerSid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.GROUP_SID, new FieldMetaData("groupSid", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // The two ACE lists are described as lists of structs whose element class is FileShareACE,
    // rather than as plain values.
    tmpMap.put(_Fields.SHARE_SACL, new FieldMetaData("shareSacl", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, com.pelvemex.ipc.generated.FileShareACE.class))));
    tmpMap.put(_Fields.SHARE_DACL, new FieldMetaData("shareDacl", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, com.pelvemex.ipc.generated.FileShareACE.class))));
    tmpMap.put(_Fields.SECURITY_INFORMATION, new FieldMetaData("securityInformation", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    // The map is wrapped as unmodifiable so callers cannot change the shared metadata. It is then
    // registered with FieldMetaData under this class, so Thrift can look it up by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ShareSecurityDescriptor.class, metaDataMap);
  }

  /**
   * Leaves every field unset: primitives are 0 with their isset bits clear, and strings and lists
   * are null.
   */
  public ShareSecurityDescriptor() {
  }

  /**
   * Marks all four primitive fields as set even when the argument is 0. The string and list
   * arguments count as set only if they are non-null, and the lists are stored without copying.
   */
  public ShareSecurityDescriptor(
    byte revision,
    byte sbz,
    short control,
    String ownerSid,
    String groupSid,
    List<com.pelvemex.ipc.generated.FileShareACE> shareSacl,
    List<com.pelvemex.ipc.generated.FileShareACE> shareDacl,
    int securityInformation)
  {
    this();
    this.revision = revision;
    setRevisionIsSet(true);
    this.sbz = sbz;
    setSbzIsSet(true);
    this.control = control;
    setControlIsSet(true);
    this.ownerSid = ownerSid;
    this.groupSid = groupSid;
    this.shareSacl = shareSacl;
    this.shareDacl = shareDacl;
    this.securityInformation = securityInformation;
    setSecurityInformationIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ShareSecurityDescriptor(ShareSecurityDescriptor other) {
    // Clears this object's bits and then ORs in the other's, so the copy ends up with exactly the
    // same primitive presence flags. The primitive values themselves are copied whatever those
    // flags say.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.revision = other.revision;
    this.sbz = other.sbz;
    this.control = other.control;
    // Strings are immutable, so sharing the reference is enough. A null source field stays null
    // here.
    if (other.isSetOwnerSid()) {
      this.ownerSid = other.ownerSid;
    }
    if (other.isSetGroupSid()) {
      this.groupSid = other.groupSid;
    }
    if (other.isSetShareSacl()) {
      // Builds a new ArrayList and copies each element through FileShareACE's copying constructor.
      // Adding or removing entries on either object then leaves the other's list untouched.
      List<com.pelvemex.ipc.generated.FileShareACE> __this__shareSacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>();
      for (com.pelvemex.ipc.generated.FileShareACE other_element : other.shareSacl) {
        __this__shareSacl.add(new com.pelvemex.ipc.generated.FileShareACE(other_element));
      }
      this.shareSacl = __this__shareSacl;
    }
    if (other.isSetShareDacl()) {
      List<com.pelvemex.ipc.generated.FileShareACE> __this__shareDacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>();
      for (com.pelvemex.ipc.generated.FileShareACE other_element : other.shareDacl) {
        __this__shareDacl.add(new com.pelvemex.ipc.generated.FileShareACE(other_element));
      }
      this.shareDacl = __this__shareDacl;
    }
    this.securityInformation = other.securityInformation;
  }

  /**
   * Delegates to the copy constructor, which makes the copy available through the TBase interface.
   */
  public ShareSecurityDescriptor deepCopy() {
    return new ShareSecurityDescriptor(this);
  }

  /**
   * Returns the struct to its freshly constructed state: each isset bit cleared, primitives zeroed
   * and references nulled.
   */
  public void clear() {
    setRevisionIsSet(false);
    this.revision = 0;
    setSbzIsSet(false);
    this.sbz = 0;
    setControlIsSet(false);
    this.control = 0;
    this.ownerSid = null;
    this.groupSid = null;
    this.shareSacl = null;
    this.shareDacl = null;
    setSecurityInformationIsSet(false);
    this.securityInformation = 0;
  }

  public byte getRevision() {
    return this.revision;
  }

  public ShareSecurityDescriptor setRevision(byte revision) {
    this.revision = revision;
    setRevisionIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit. The stored byte keeps its old value, so getRevision still
   * returns it and write still emits it. unsetSbz, unsetControl and unsetSecurityInformation
   * behave the same way.
   */
  public void unsetRevision() {
    __isset_bit_vector.clear(__REVISION_ISSET_ID);
  }

  /** Returns true if field revision is set (has been assigned a value) and false otherwise */
  public boolean isSetRevision() {
    return __isset_bit_vector.get(__REVISION_ISSET_ID);
  }

  /**
   * Changes presence without touching the value. read and the constructors use this after
   * assigning a field directly.
   */
  public void setRevisionIsSet(boolean value) {
    __isset_bit_vector.set(__REVISION_ISSET_ID, value);
  }

  public byte getSbz() {
    return this.sbz;
  }

  public ShareSecurityDescriptor setSbz(byte sbz) {
    this.sbz = sbz;
    setSbzIsSet(true);
    return this;
  }

  public void unsetSbz() {
    __isset_bit_vector.clear(__SBZ_ISSET_ID);
  }

  /** Returns true if field sbz is set (has been assigned a value) and false otherwise */
  public boolean isSetSbz() {
    return __isset_bit_vector.get(__SBZ_ISSET_ID);
  }

  public void setSbzIsSet(boolean value) {
    __isset_bit_vector.set(__SBZ_ISSET_ID, value);
  }

  public short getControl() {
    return this.control;
  }

  public ShareSecurityDescriptor setControl(short control) {
    this.control = control;
    setControlIsSet(true);
    return this;
  }

  public void unsetControl() {
    __isset_bit_vector.clear(__CONTROL_ISSET_ID);
  }

  /** Returns true if field control is set (has been assigned a value) and false otherwise */
  public boolean isSetControl() {
    return __isset_bit_vector.get(__CONTROL_ISSET_ID);
  }

  public void setControlIsSet(boolean value) {
    __isset_bit_vector.set(__CONTROL_ISSET_ID, value);
  }

  public String getOwnerSid() {
    return this.ownerSid;
  }

  /**
   * Object fields have no isset bit, so passing null here has the same effect as unsetOwnerSid.
   */
  public ShareSecurityDescriptor setOwnerSid(String ownerSid) {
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

  /**
   * Only false has an effect, which is to null the field. Passing true cannot mark a null string
   * as present, because presence means non-null. The groupSid, shareSacl and shareDacl variants
   * work the same way.
   */
  public void setOwnerSidIsSet(boolean value) {
    if (!value) {
      this.ownerSid = null;
    }
  }

  public String getGroupSid() {
    return this.groupSid;
  }

  public ShareSecurityDescriptor setGroupSid(String groupSid) {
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

  /**
   * Treats an unset list as empty, so this returns 0 when shareSacl is null.
   */
  public int getShareSaclSize() {
    return (this.shareSacl == null) ? 0 : this.shareSacl.size();
  }

  /**
   * Unlike the size method, this returns null rather than an empty iterator when the list is
   * unset, so callers must check for null.
   */
  public Iterator<com.pelvemex.ipc.generated.FileShareACE> getShareSaclIterator() {
    return (this.shareSacl == null) ? null : this.shareSacl.iterator();
  }

  /**
   * Creates the list on first use, so adding one ACE to an unset shareSacl leaves it present with
   * size 1. Otherwise the element goes into whatever list is stored, which may be one the caller
   * supplied.
   */
  public void addToShareSacl(com.pelvemex.ipc.generated.FileShareACE elem) {
    if (this.shareSacl == null) {
      this.shareSacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>();
    }
    this.shareSacl.add(elem);
  }

  /**
   * Returns the stored list itself, not a copy, so changes made through it alter this struct.
   */
  public List<com.pelvemex.ipc.generated.FileShareACE> getShareSacl() {
    return this.shareSacl;
  }

  public ShareSecurityDescriptor setShareSacl(List<com.pelvemex.ipc.generated.FileShareACE> shareSacl) {
    this.shareSacl = shareSacl;
    return this;
  }

  public void unsetShareSacl() {
    this.shareSacl = null;
  }

  /** Returns true if field shareSacl is set (has been assigned a value) and false otherwise */
  public boolean isSetShareSacl() {
    return this.shareSacl != null;
  }

  public void setShareSaclIsSet(boolean value) {
    if (!value) {
      this.shareSacl = null;
    }
  }

  public int getShareDaclSize() {
    return (this.shareDacl == null) ? 0 : this.shareDacl.size();
  }

  public Iterator<com.pelvemex.ipc.generated.FileShareACE> getShareDaclIterator() {
    return (this.shareDacl == null) ? null : this.shareDacl.iterator();
  }

  /**
   * Same lazy creation as addToShareSacl, applied to shareDacl.
   */
  public void addToShareDacl(com.pelvemex.ipc.generated.FileShareACE elem) {
    if (this.shareDacl == null) {
      this.shareDacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>();
    }
    this.shareDacl.add(elem);
  }

  public List<com.pelvemex.ipc.generated.FileShareACE> getShareDacl() {
    return this.shareDacl;
  }

  public ShareSecurityDescriptor setShareDacl(List<com.pelvemex.ipc.generated.FileShareACE> shareDacl) {
    this.shareDacl = shareDacl;
    return this;
  }

  public void unsetShareDacl() {
    this.shareDacl = null;
  }

  /** Returns true if field shareDacl is set (has been assigned a value) and false otherwise */
  public boolean isSetShareDacl() {
    return this.shareDacl != null;
  }

  public void setShareDaclIsSet(boolean value) {
    if (!value) {
      this.shareDacl = null;
    }
  }

  public int getSecurityInformation() {
    return this.securityInformation;
  }

  public ShareSecurityDescriptor setSecurityInformation(int securityInformation) {
    this.securityInformation = securityInformation;
    setSecurityInformationIsSet(true);
    return this;
  }

  public void unsetSecurityInformation() {
    __isset_bit_vector.clear(__SECURITYINFORMATION_ISSET_ID);
  }

  /** Returns true if field securityInformation is set (has been assigned a value) and false otherwise */
  public boolean isSetSecurityInformation() {
    return __isset_bit_vector.get(__SECURITYINFORMATION_ISSET_ID);
  }

  public void setSecurityInformationIsSet(boolean value) {
    __isset_bit_vector.set(__SECURITYINFORMATION_ISSET_ID, value);
  }

  /**
   * Generic setter used through TBase. A null value unsets the field; any other value is cast to
   * the field's boxed type, so passing an Integer for REVISION throws ClassCastException. List
   * values are stored by reference.
   */
  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case REVISION:
      if (value == null) {
        unsetRevision();
      } else {
        setRevision((Byte)value);
      }
      break;

    case SBZ:
      if (value == null) {
        unsetSbz();
      } else {
        setSbz((Byte)value);
      }
      break;

    case CONTROL:
      if (value == null) {
        unsetControl();
      } else {
        setControl((Short)value);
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

    case SHARE_SACL:
      if (value == null) {
        unsetShareSacl();
      } else {
        setShareSacl((List<com.pelvemex.ipc.generated.FileShareACE>)value);
      }
      break;

    case SHARE_DACL:
      if (value == null) {
        unsetShareDacl();
      } else {
        setShareDacl((List<com.pelvemex.ipc.generated.FileShareACE>)value);
      }
      break;

    case SECURITY_INFORMATION:
      if (value == null) {
        unsetSecurityInformation();
      } else {
        setSecurityInformation((Integer)value);
      }
      break;

    }
  }

  /**
   * Boxes the primitive fields and returns them whether or not their isset bit is set. Object
   * fields come back as stored, which may be null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case REVISION:
      return Byte.valueOf(getRevision());

    case SBZ:
      return Byte.valueOf(getSbz());

    case CONTROL:
      return Short.valueOf(getControl());

    case OWNER_SID:
      return getOwnerSid();

    case GROUP_SID:
      return getGroupSid();

    case SHARE_SACL:
      return getShareSacl();

    case SHARE_DACL:
      return getShareDacl();

    case SECURITY_INFORMATION:
      return Integer.valueOf(getSecurityInformation());

    }
    // Every current constant returns above, so no existing field reaches this line. A null field
    // argument throws NullPointerException at the switch instead.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, this rejects null explicitly with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case REVISION:
      return isSetRevision();
    case SBZ:
      return isSetSbz();
    case CONTROL:
      return isSetControl();
    case OWNER_SID:
      return isSetOwnerSid();
    case GROUP_SID:
      return isSetGroupSid();
    case SHARE_SACL:
      return isSetShareSacl();
    case SHARE_DACL:
      return isSetShareDacl();
    case SECURITY_INFORMATION:
      return isSetSecurityInformation();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ShareSecurityDescriptor)
      return this.equals((ShareSecurityDescriptor)that);
    return false;
  }

  public boolean equals(ShareSecurityDescriptor that) {
    if (that == null)
      return false;

    // The four primitive fields are treated as always present, so they compare by value alone. For
    // example, two structs that both have revision 0, one set and one unset, still match on that
    // field.
    boolean this_present_revision = true;
    boolean that_present_revision = true;
    if (this_present_revision || that_present_revision) {
      if (!(this_present_revision && that_present_revision))
        return false;
      if (this.revision != that.revision)
        return false;
    }

    boolean this_present_sbz = true;
    boolean that_present_sbz = true;
    if (this_present_sbz || that_present_sbz) {
      if (!(this_present_sbz && that_present_sbz))
        return false;
      if (this.sbz != that.sbz)
        return false;
    }

    boolean this_present_control = true;
    boolean that_present_control = true;
    if (this_present_control || that_present_control) {
      if (!(this_present_control && that_present_control))
        return false;
      if (this.control != that.control)
        return false;
    }

    // Object fields are present when non-null. If both are null they match; if exactly one is null
    // the structs are unequal; otherwise String.equals decides.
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

    boolean this_present_shareSacl = true && this.isSetShareSacl();
    boolean that_present_shareSacl = true && that.isSetShareSacl();
    if (this_present_shareSacl || that_present_shareSacl) {
      if (!(this_present_shareSacl && that_present_shareSacl))
        return false;
      // Uses List.equals, which requires the same size and pairwise equal elements in the same
      // order. The same ACEs in a different order therefore compare unequal.
      if (!this.shareSacl.equals(that.shareSacl))
        return false;
    }

    boolean this_present_shareDacl = true && this.isSetShareDacl();
    boolean that_present_shareDacl = true && that.isSetShareDacl();
    if (this_present_shareDacl || that_present_shareDacl) {
      if (!(this_present_shareDacl && that_present_shareDacl))
        return false;
      if (!this.shareDacl.equals(that.shareDacl))
        return false;
    }

    boolean this_present_securityInformation = true;
    boolean that_present_securityInformation = true;
    if (this_present_securityInformation || that_present_securityInformation) {
      if (!(this_present_securityInformation && that_present_securityInformation))
        return false;
      if (this.securityInformation != that.securityInformation)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Compares field by field in id order and returns at the first difference. For each field,
   * presence is compared first with Boolean.compareTo, where false sorts before true. So a struct
   * with revision unset comes before one with revision set, whatever their values.
   */
  public int compareTo(ShareSecurityDescriptor other) {
    // An instance of a different class is ordered by class name instead of by its fields.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ShareSecurityDescriptor typedOther = (ShareSecurityDescriptor)other;

    lastComparison = Boolean.valueOf(isSetRevision()).compareTo(typedOther.isSetRevision());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRevision()) {
      // Values are compared only when this side is set. By this point the presence comparison has
      // already returned if the two sides differ, so both are set.
      lastComparison = TBaseHelper.compareTo(this.revision, typedOther.revision);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSbz()).compareTo(typedOther.isSetSbz());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSbz()) {
      lastComparison = TBaseHelper.compareTo(this.sbz, typedOther.sbz);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetControl()).compareTo(typedOther.isSetControl());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetControl()) {
      lastComparison = TBaseHelper.compareTo(this.control, typedOther.control);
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
    lastComparison = Boolean.valueOf(isSetShareSacl()).compareTo(typedOther.isSetShareSacl());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShareSacl()) {
      lastComparison = TBaseHelper.compareTo(this.shareSacl, typedOther.shareSacl);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetShareDacl()).compareTo(typedOther.isSetShareDacl());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShareDacl()) {
      lastComparison = TBaseHelper.compareTo(this.shareDacl, typedOther.shareDacl);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSecurityInformation()).compareTo(typedOther.isSetSecurityInformation());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSecurityInformation()) {
      lastComparison = TBaseHelper.compareTo(this.securityInformation, typedOther.securityInformation);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to findByThriftId, so an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads one struct from iprot and overwrites each field it finds. Fields missing from the input
   * keep their current values and isset bits, so reading into a reused object can mix old and new
   * data unless clear is called first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The loop ends only at the STOP marker that closes a struct on the wire.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // REVISION
          // Each case checks the wire type as well as the id. A matching id with an unexpected
          // type is skipped, and the field keeps its current value.
          if (field.type == TType.BYTE) {
            this.revision = iprot.readByte();
            setRevisionIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SBZ
          if (field.type == TType.BYTE) {
            this.sbz = iprot.readByte();
            setSbzIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // CONTROL
          if (field.type == TType.I16) {
            this.control = iprot.readI16();
            setControlIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // OWNER_SID
          if (field.type == TType.STRING) {
            this.ownerSid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // GROUP_SID
          if (field.type == TType.STRING) {
            this.groupSid = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SHARE_SACL
          if (field.type == TType.LIST) {
            {
              TList _list0 = iprot.readListBegin();
              // Replaces any existing list and presizes it from the declared element count. It
              // then reads exactly that many FileShareACE structs, each parsing itself from the
              // same protocol.
              this.shareSacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                com.pelvemex.ipc.generated.FileShareACE _elem2;
                _elem2 = new com.pelvemex.ipc.generated.FileShareACE();
                _elem2.read(iprot);
                this.shareSacl.add(_elem2);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // SHARE_DACL
          if (field.type == TType.LIST) {
            {
              TList _list3 = iprot.readListBegin();
              this.shareDacl = new ArrayList<com.pelvemex.ipc.generated.FileShareACE>(_list3.size);
              for (int _i4 = 0; _i4 < _list3.size; ++_i4)
              {
                com.pelvemex.ipc.generated.FileShareACE _elem5;
                _elem5 = new com.pelvemex.ipc.generated.FileShareACE();
                _elem5.read(iprot);
                this.shareDacl.add(_elem5);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // SECURITY_INFORMATION
          if (field.type == TType.I32) {
            this.securityInformation = iprot.readI32();
            setSecurityInformationIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Fields with unknown ids are skipped whole, including any nested structs or lists, so the
        // following fields are still read from the right position.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate runs only after the whole struct has been consumed, so it sees the final field
    // values.
    validate();
  }

  /**
   * Writes revision, sbz, control and securityInformation every time, even when their isset bits
   * are clear. ownerSid, groupSid and the two ACE lists are written only when non-null. All fields
   * go out in id order, 1 through 8.
   */
  public void write(TProtocol oprot) throws TException {
    // Runs before anything is written, so a failing check leaves the output untouched.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(REVISION_FIELD_DESC);
    oprot.writeByte(this.revision);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SBZ_FIELD_DESC);
    oprot.writeByte(this.sbz);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CONTROL_FIELD_DESC);
    oprot.writeI16(this.control);
    oprot.writeFieldEnd();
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
    if (this.shareSacl != null) {
      oprot.writeFieldBegin(SHARE_SACL_FIELD_DESC);
      {
        // The list header carries the element type STRUCT and the current size, and each ACE then
        // writes itself in list order.
        oprot.writeListBegin(new TList(TType.STRUCT, this.shareSacl.size()));
        for (com.pelvemex.ipc.generated.FileShareACE _iter6 : this.shareSacl)
        {
          _iter6.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.shareDacl != null) {
      oprot.writeFieldBegin(SHARE_DACL_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.shareDacl.size()));
        for (com.pelvemex.ipc.generated.FileShareACE _iter7 : this.shareDacl)
        {
          _iter7.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SECURITY_INFORMATION_FIELD_DESC);
    oprot.writeI32(this.securityInformation);
    oprot.writeFieldEnd();
    // The stop marker ends the struct; read depends on it to leave its loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints every field in id order as name:value. Primitives are printed whatever their isset
    // bits say, and null references appear as "null". For example, a new struct prints as
    // ShareSecurityDescriptor(revision:0, sbz:0, control:0, ownerSid:null, groupSid:null,
    // shareSacl:null, shareDacl:null, securityInformation:0).
    StringBuilder sb = new StringBuilder("ShareSecurityDescriptor(");
    boolean first = true;

    sb.append("revision:");
    sb.append(this.revision);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sbz:");
    sb.append(this.sbz);
    first = false;
    if (!first) sb.append(", ");
    sb.append("control:");
    sb.append(this.control);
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
    sb.append("shareSacl:");
    if (this.shareSacl == null) {
      sb.append("null");
    } else {
      sb.append(this.shareSacl);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("shareDacl:");
    if (this.shareDacl == null) {
      sb.append("null");
    } else {
      sb.append(this.shareDacl);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("securityInformation:");
    sb.append(this.securityInformation);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  /**
   * Java serialization writes this struct's compact-protocol encoding straight onto the object
   * stream instead of the object's fields. A TException is wrapped in IOException because that is
   * what this method may throw.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Reads back the compact-protocol encoding produced by writeObject; both sides must use the same
   * protocol for the bytes to parse.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // java deserialization doesn't run field initializers, so the isset bits must be recreated here
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // A malformed or truncated stream surfaces as the TException from read, wrapped here in
      // IOException so it fits the deserialization contract.
      throw new IOException(te);
    }
  }

}
