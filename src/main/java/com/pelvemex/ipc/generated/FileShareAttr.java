/*
 * Holds the attributes of one file share and moves them to and from a Thrift protocol. The
 * attributes are error and type codes, share and path names, a comment, a byte quota, a connection
 * limit, a security descriptor, a host list and two flags. Object-valued fields count as present
 * when they are non-null, while the four primitive fields record presence in a bit set that their
 * setters, the all-fields constructor and read switch on. read walks incoming fields by id and
 * skips unknown or mistyped ones, and write emits non-null objects plus all four primitives
 * unconditionally. Java serialization runs through the same read and write in compact form, and
 * _Fields and metaDataMap let generic code reach each field by id or name.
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
 * Implements TBase so protocol code can read, write, compare and copy it generically. The ids in
 * the field descriptors below are each value's identity on the wire, so renumbering one breaks
 * exchange with peers that still use the old id.
 */
public class FileShareAttr implements TBase<FileShareAttr, FileShareAttr._Fields>, Serializable, Cloneable {
  /**
   * Struct descriptor handed to writeStructBegin at the start of every write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FileShareAttr");

  /**
   * Each descriptor pairs a field name with its wire type and id. write passes them to
   * writeFieldBegin, and read accepts an id only with the same type: for example, id 6 must arrive
   * as I64 or it is skipped.
   */
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", TType.I32, (short)1);
  private static final TField FILE_SHARE_TYPE_FIELD_DESC = new TField("fileShareType", TType.I32, (short)2);
  private static final TField FILE_SHARE_NAME_FIELD_DESC = new TField("fileShareName", TType.STRING, (short)3);
  private static final TField FILE_PATH_NAME_FIELD_DESC = new TField("filePathName", TType.STRING, (short)4);
  private static final TField COMMENT_FIELD_DESC = new TField("comment", TType.STRING, (short)5);
  private static final TField QUOTA_BYTES_FIELD_DESC = new TField("quotaBytes", TType.I64, (short)6);
  private static final TField MAX_CONNECTIONS_FIELD_DESC = new TField("maxConnections", TType.I32, (short)7);
  private static final TField SHARE_SEC_DESC_FIELD_DESC = new TField("shareSecDesc", TType.STRUCT, (short)8);
  /**
   * Declares hostAcl as a LIST; the element type STRUCT is given separately in the list header
   * that write emits.
   */
  private static final TField HOST_ACL_FIELD_DESC = new TField("hostAcl", TType.LIST, (short)9);
  private static final TField CREATE_DIRECTORY_FIELD_DESC = new TField("createDirectory", TType.BOOL, (short)10);
  private static final TField ENCRYPT_DATA_FIELD_DESC = new TField("encryptData", TType.BOOL, (short)11);
  private static final TField FILE_SYSTEM_NAME_FIELD_DESC = new TField("fileSystemName", TType.STRING, (short)12);

  /**
   * Error code.
   *
   * @see FileShareErrorCode
   */
  public FileShareErrorCode errorCode;
  /**
   * File share type.
   *
   * @see FileShareType
   */
  public FileShareType fileShareType;
  /**
   * Name under which the folder is shared
   */
  public String fileShareName;
  /**
   * Path of the shared folder
   */
  public String filePathName;
  /**
   * User specific string to differentiate file shares.
   */
  public String comment;
  /**
   * The amount of storage on the filesystem that remote nodes can access
   */
  public long quotaBytes;
  /**
   * Number of maximum concurrent connections permitted by the share.
   */
  public int maxConnections;
  /**
   * Share security descriptor.
   */
  public ShareSecurityDescriptor shareSecDesc;
  /**
   * Hosts listed for the share. Null means absent; an empty list still counts as present and is
   * written as a zero-length list.
   */
  public List<FileShareHost> hostAcl;
  /**
   * create directory specified by filePathName if not already exists
   */
  public boolean createDirectory;
  /**
   * Enable encryption for share.
   */
  public boolean encryptData;
  /**
   * Name of the file system in which this file share resides.
   */
  public String fileSystemName;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Error code.
     *
     * @see FileShareErrorCode
     */
    ERROR_CODE((short)1, "errorCode"),
    /**
     * File share type.
     *
     * @see FileShareType
     */
    FILE_SHARE_TYPE((short)2, "fileShareType"),
    /**
     * Name under which the folder is shared
     */
    FILE_SHARE_NAME((short)3, "fileShareName"),
    /**
     * Path of the shared folder
     */
    FILE_PATH_NAME((short)4, "filePathName"),
    /**
     * User specific string to differentiate file shares.
     */
    COMMENT((short)5, "comment"),
    /**
     * The amount of storage on the filesystem that remote nodes can access
     */
    QUOTA_BYTES((short)6, "quotaBytes"),
    /**
     * Number of maximum concurrent connections permitted by the share.
     */
    MAX_CONNECTIONS((short)7, "maxConnections"),
    /**
     * Share security descriptor.
     */
    SHARE_SEC_DESC((short)8, "shareSecDesc"),
    /**
     * Id 9 carries hostAcl as a list of FileShareHost structs, matching HOST_ACL_FIELD_DESC.
     */
    HOST_ACL((short)9, "hostAcl"),
    /**
     * create directory specified by filePathName if not already exists
     */
    CREATE_DIRECTORY((short)10, "createDirectory"),
    /**
     * Enable encryption for share.
     */
    ENCRYPT_DATA((short)11, "encryptData"),
    /**
     * Name of the file system in which this file share resides.
     */
    FILE_SYSTEM_NAME((short)12, "fileSystemName");

    /**
     * Maps each wire field name to its constant, filled once by the static block below when the
     * enum class initializes; only findByName reads it.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf visits every constant, so all twelve names are registered before any lookup
      // can run.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a wire id to its constant; ids outside 1 to 12 give null. read does not use this,
      // since it switches on the raw id itself.
      switch(fieldId) {
        case 1: // ERROR_CODE
          return ERROR_CODE;
        case 2: // FILE_SHARE_TYPE
          return FILE_SHARE_TYPE;
        case 3: // FILE_SHARE_NAME
          return FILE_SHARE_NAME;
        case 4: // FILE_PATH_NAME
          return FILE_PATH_NAME;
        case 5: // COMMENT
          return COMMENT;
        case 6: // QUOTA_BYTES
          return QUOTA_BYTES;
        case 7: // MAX_CONNECTIONS
          return MAX_CONNECTIONS;
        case 8: // SHARE_SEC_DESC
          return SHARE_SEC_DESC;
        case 9: // HOST_ACL
          return HOST_ACL;
        case 10: // CREATE_DIRECTORY
          return CREATE_DIRECTORY;
        case 11: // ENCRYPT_DATA
          return ENCRYPT_DATA;
        case 12: // FILE_SYSTEM_NAME
          return FILE_SYSTEM_NAME;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Example: id 13 makes findByThriftId return null, so this throws IllegalArgumentException
      // with the message "Field 13 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // The match is an exact, case-sensitive HashMap lookup, so "quotaBytes" finds QUOTA_BYTES
      // but "QuotaBytes" gives null.
      return byName.get(name);
    }

    /**
     * Id and name are fixed per constant and mirror the TField descriptors above; the two must
     * agree for lookups by id and by name to reach the same field.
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
  private static final int __QUOTABYTES_ISSET_ID = 0;
  /**
   * Each constant is a bit index into __isset_bit_vector. The primitive fields need it because a
   * long, int or boolean cannot be null to mark absence.
   */
  private static final int __MAXCONNECTIONS_ISSET_ID = 1;
  private static final int __CREATEDIRECTORY_ISSET_ID = 2;
  private static final int __ENCRYPTDATA_ISSET_ID = 3;
  /**
   * Presence flags for quotaBytes, maxConnections, createDirectory and encryptData, at bits 0 to 3
   * in that order. Object fields do not use it. It is not final because readObject has to replace
   * it.
   */
  private BitSet __isset_bit_vector = new BitSet(4);

  /**
   * Field metadata keyed by _Fields, built in an anonymous EnumMap initializer and wrapped
   * unmodifiable so callers cannot change it. Every entry has DEFAULT requirement, so no field is
   * mandatory.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap = Collections.unmodifiableMap(new EnumMap<_Fields, FieldMetaData>(_Fields.class) {{
    put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", TFieldRequirementType.DEFAULT,
        new EnumMetaData(TType.ENUM, FileShareErrorCode.class)));
    put(_Fields.FILE_SHARE_TYPE, new FieldMetaData("fileShareType", TFieldRequirementType.DEFAULT,
        new EnumMetaData(TType.ENUM, FileShareType.class)));
    put(_Fields.FILE_SHARE_NAME, new FieldMetaData("fileShareName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.FILE_PATH_NAME, new FieldMetaData("filePathName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.COMMENT, new FieldMetaData("comment", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    put(_Fields.QUOTA_BYTES, new FieldMetaData("quotaBytes", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    put(_Fields.MAX_CONNECTIONS, new FieldMetaData("maxConnections", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    put(_Fields.SHARE_SEC_DESC, new FieldMetaData("shareSecDesc", TFieldRequirementType.DEFAULT,
        new StructMetaData(TType.STRUCT, ShareSecurityDescriptor.class)));
    // The list entry nests element metadata, so generic code can see that hostAcl holds
    // FileShareHost structs.
    put(_Fields.HOST_ACL, new FieldMetaData("hostAcl", TFieldRequirementType.DEFAULT,
        new ListMetaData(TType.LIST,
            new StructMetaData(TType.STRUCT, FileShareHost.class))));
    put(_Fields.CREATE_DIRECTORY, new FieldMetaData("createDirectory", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.ENCRYPT_DATA, new FieldMetaData("encryptData", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    put(_Fields.FILE_SYSTEM_NAME, new FieldMetaData("fileSystemName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
  }});

  static {
    // Registers the map in the library's per-class registry, so tools can find this struct's field
    // metadata by class.
    FieldMetaData.addStructMetaDataMap(FileShareAttr.class, metaDataMap);
  }

  /**
   * Leaves every object field null and every presence bit clear, so nothing counts as set, while
   * the primitives hold 0 or false.
   */
  public FileShareAttr() {
  }

  /**
   * Assigns every field. The four primitive presence bits are set unconditionally, so even a quota
   * of 0 or a false flag is marked set, while null object arguments leave those fields unset.
   */
  public FileShareAttr(
    FileShareErrorCode errorCode,
    FileShareType fileShareType,
    String fileShareName,
    String filePathName,
    String comment,
    long quotaBytes,
    int maxConnections,
    ShareSecurityDescriptor shareSecDesc,
    List<FileShareHost> hostAcl,
    boolean createDirectory,
    boolean encryptData,
    String fileSystemName)
  {
    this();
    this.errorCode = errorCode;
    this.fileShareType = fileShareType;
    this.fileShareName = fileShareName;
    this.filePathName = filePathName;
    this.comment = comment;
    this.quotaBytes = quotaBytes;
    setQuotaBytesIsSet(true);
    this.maxConnections = maxConnections;
    setMaxConnectionsIsSet(true);
    this.shareSecDesc = shareSecDesc;
    this.hostAcl = hostAcl;
    this.createDirectory = createDirectory;
    setCreateDirectoryIsSet(true);
    this.encryptData = encryptData;
    setEncryptDataIsSet(true);
    this.fileSystemName = fileSystemName;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FileShareAttr(FileShareAttr other) {
    // Presence bits are copied wholesale first, so the primitive copies below need no checks. A
    // primitive value is taken even when its bit is clear, which keeps the getters equal to the
    // source's.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetErrorCode()) {
      // Enum and String values are shared by reference; both types are immutable, so sharing is
      // harmless.
      this.errorCode = other.errorCode;
    }
    if (other.isSetFileShareType()) {
      this.fileShareType = other.fileShareType;
    }
    if (other.isSetFileShareName()) {
      this.fileShareName = other.fileShareName;
    }
    if (other.isSetFilePathName()) {
      this.filePathName = other.filePathName;
    }
    if (other.isSetComment()) {
      this.comment = other.comment;
    }
    this.quotaBytes = other.quotaBytes;
    this.maxConnections = other.maxConnections;
    if (other.isSetShareSecDesc()) {
      // A new descriptor object is built from the source's, so the two instances do not share that
      // reference.
      this.shareSecDesc = new ShareSecurityDescriptor(other.shareSecDesc);
    }
    if (other.isSetHostAcl()) {
      // Builds a fresh ArrayList and a new FileShareHost for each element, so neither the list nor
      // its element references are shared with other.
      List<FileShareHost> __this__hostAcl = new ArrayList<FileShareHost>();
      for (FileShareHost other_element : other.hostAcl) {
        __this__hostAcl.add(new FileShareHost(other_element));
      }
      this.hostAcl = __this__hostAcl;
    }
    this.createDirectory = other.createDirectory;
    this.encryptData = other.encryptData;
    if (other.isSetFileSystemName()) {
      this.fileSystemName = other.fileSystemName;
    }
  }

  /**
   * Delegates to the copy constructor; the result shares no list or nested struct reference with
   * this object.
   */
  public FileShareAttr deepCopy() {
    return new FileShareAttr(this);
  }

  /**
   * Returns the object to the no-arg constructor's state: object fields null, primitives zeroed
   * and all four presence bits cleared.
   */
  public void clear() {
    this.errorCode = null;
    this.fileShareType = null;
    this.fileShareName = null;
    this.filePathName = null;
    this.comment = null;
    setQuotaBytesIsSet(false);
    this.quotaBytes = 0;
    setMaxConnectionsIsSet(false);
    this.maxConnections = 0;
    this.shareSecDesc = null;
    this.hostAcl = null;
    setCreateDirectoryIsSet(false);
    this.createDirectory = false;
    setEncryptDataIsSet(false);
    this.encryptData = false;
    this.fileSystemName = null;
  }

  /**
   * Error code.
   *
   * @see FileShareErrorCode
   */
  public FileShareErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * Error code.
   *
   * @see FileShareErrorCode
   */
  public FileShareAttr setErrorCode(FileShareErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  public void unsetErrorCode() {
    this.errorCode = null;
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    // Presence of an object field is simply a non-null value; there is no separate flag to keep in
    // sync.
    return this.errorCode != null;
  }

  /**
   * Passing true does nothing, because presence here is the non-null value itself; only false
   * changes state, by clearing the field.
   */
  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.errorCode = null;
    }
  }

  /**
   * File share type.
   *
   * @see FileShareType
   */
  public FileShareType getFileShareType() {
    return this.fileShareType;
  }

  /**
   * File share type.
   *
   * @see FileShareType
   */
  public FileShareAttr setFileShareType(FileShareType fileShareType) {
    this.fileShareType = fileShareType;
    return this;
  }

  public void unsetFileShareType() {
    this.fileShareType = null;
  }

  /** Returns true if field fileShareType is set (has been assigned a value) and false otherwise */
  public boolean isSetFileShareType() {
    return this.fileShareType != null;
  }

  public void setFileShareTypeIsSet(boolean value) {
    if (!value) {
      this.fileShareType = null;
    }
  }

  /**
   * Name under which the folder is shared
   */
  public String getFileShareName() {
    return this.fileShareName;
  }

  /**
   * Name under which the folder is shared
   */
  public FileShareAttr setFileShareName(String fileShareName) {
    this.fileShareName = fileShareName;
    return this;
  }

  public void unsetFileShareName() {
    this.fileShareName = null;
  }

  /** Returns true if field fileShareName is set (has been assigned a value) and false otherwise */
  public boolean isSetFileShareName() {
    return this.fileShareName != null;
  }

  public void setFileShareNameIsSet(boolean value) {
    if (!value) {
      this.fileShareName = null;
    }
  }

  /**
   * Path of the shared folder
   */
  public String getFilePathName() {
    return this.filePathName;
  }

  /**
   * Path of the shared folder
   */
  public FileShareAttr setFilePathName(String filePathName) {
    this.filePathName = filePathName;
    return this;
  }

  public void unsetFilePathName() {
    this.filePathName = null;
  }

  /** Returns true if field filePathName is set (has been assigned a value) and false otherwise */
  public boolean isSetFilePathName() {
    return this.filePathName != null;
  }

  public void setFilePathNameIsSet(boolean value) {
    if (!value) {
      this.filePathName = null;
    }
  }

  /**
   * User specific string to differentiate file shares.
   */
  public String getComment() {
    return this.comment;
  }

  /**
   * User specific string to differentiate file shares.
   */
  public FileShareAttr setComment(String comment) {
    this.comment = comment;
    return this;
  }

  public void unsetComment() {
    this.comment = null;
  }

  /** Returns true if field comment is set (has been assigned a value) and false otherwise */
  public boolean isSetComment() {
    return this.comment != null;
  }

  public void setCommentIsSet(boolean value) {
    if (!value) {
      this.comment = null;
    }
  }

  /**
   * The amount of storage on the filesystem that remote nodes can access
   */
  public long getQuotaBytes() {
    return this.quotaBytes;
  }

  /**
   * The amount of storage on the filesystem that remote nodes can access
   */
  public FileShareAttr setQuotaBytes(long quotaBytes) {
    this.quotaBytes = quotaBytes;
    // Setting also marks presence, so setQuotaBytes(0) makes isSetQuotaBytes true even though 0 is
    // also the default.
    setQuotaBytesIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit. quotaBytes keeps its value, so getQuotaBytes still returns it
   * and write still emits it.
   */
  public void unsetQuotaBytes() {
    __isset_bit_vector.clear(__QUOTABYTES_ISSET_ID);
  }

  /** Returns true if field quotaBytes is set (has been assigned a value) and false otherwise */
  public boolean isSetQuotaBytes() {
    // Reflects only the bit, not the value: after setQuotaBytes(7) and unsetQuotaBytes() this is
    // false while the getter still returns 7.
    return __isset_bit_vector.get(__QUOTABYTES_ISSET_ID);
  }

  public void setQuotaBytesIsSet(boolean value) {
    __isset_bit_vector.set(__QUOTABYTES_ISSET_ID, value);
  }

  /**
   * Number of maximum concurrent connections permitted by the share.
   */
  public int getMaxConnections() {
    return this.maxConnections;
  }

  /**
   * Number of maximum concurrent connections permitted by the share.
   */
  public FileShareAttr setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
    setMaxConnectionsIsSet(true);
    return this;
  }

  public void unsetMaxConnections() {
    __isset_bit_vector.clear(__MAXCONNECTIONS_ISSET_ID);
  }

  /** Returns true if field maxConnections is set (has been assigned a value) and false otherwise */
  public boolean isSetMaxConnections() {
    return __isset_bit_vector.get(__MAXCONNECTIONS_ISSET_ID);
  }

  public void setMaxConnectionsIsSet(boolean value) {
    __isset_bit_vector.set(__MAXCONNECTIONS_ISSET_ID, value);
  }

  /**
   * Share security descriptor.
   */
  public ShareSecurityDescriptor getShareSecDesc() {
    return this.shareSecDesc;
  }

  /**
   * Share security descriptor.
   */
  public FileShareAttr setShareSecDesc(ShareSecurityDescriptor shareSecDesc) {
    this.shareSecDesc = shareSecDesc;
    return this;
  }

  public void unsetShareSecDesc() {
    this.shareSecDesc = null;
  }

  /** Returns true if field shareSecDesc is set (has been assigned a value) and false otherwise */
  public boolean isSetShareSecDesc() {
    return this.shareSecDesc != null;
  }

  public void setShareSecDescIsSet(boolean value) {
    if (!value) {
      this.shareSecDesc = null;
    }
  }

  /**
   * Returns 0 both for a null list and an empty one, so it cannot tell unset from empty;
   * isSetHostAcl can.
   */
  public int getHostAclSize() {
    return (this.hostAcl == null) ? 0 : this.hostAcl.size();
  }

  /**
   * Returns null rather than an empty iterator when the list is unset, so callers must check
   * before iterating.
   */
  public Iterator<FileShareHost> getHostAclIterator() {
    return (this.hostAcl == null) ? null : this.hostAcl.iterator();
  }

  /**
   * Creates an ArrayList on the first add, which also makes the field count as set.
   */
  public void addToHostAcl(FileShareHost elem) {
    if (this.hostAcl == null) {
      this.hostAcl = new ArrayList<FileShareHost>();
    }
    this.hostAcl.add(elem);
  }

  /**
   * Returns the live list, not a copy; changes through it alter this object and what write emits.
   */
  public List<FileShareHost> getHostAcl() {
    return this.hostAcl;
  }

  /**
   * Keeps the caller's list by reference, so later changes the caller makes to it show up here and
   * in write.
   */
  public FileShareAttr setHostAcl(List<FileShareHost> hostAcl) {
    this.hostAcl = hostAcl;
    return this;
  }

  public void unsetHostAcl() {
    this.hostAcl = null;
  }

  /** Returns true if field hostAcl is set (has been assigned a value) and false otherwise */
  public boolean isSetHostAcl() {
    return this.hostAcl != null;
  }

  public void setHostAclIsSet(boolean value) {
    if (!value) {
      this.hostAcl = null;
    }
  }

  /**
   * create directory specified by filePathName if not already exists
   */
  public boolean isCreateDirectory() {
    return this.createDirectory;
  }

  /**
   * create directory specified by filePathName if not already exists
   */
  public FileShareAttr setCreateDirectory(boolean createDirectory) {
    this.createDirectory = createDirectory;
    setCreateDirectoryIsSet(true);
    return this;
  }

  public void unsetCreateDirectory() {
    __isset_bit_vector.clear(__CREATEDIRECTORY_ISSET_ID);
  }

  /** Returns true if field createDirectory is set (has been assigned a value) and false otherwise */
  public boolean isSetCreateDirectory() {
    return __isset_bit_vector.get(__CREATEDIRECTORY_ISSET_ID);
  }

  public void setCreateDirectoryIsSet(boolean value) {
    __isset_bit_vector.set(__CREATEDIRECTORY_ISSET_ID, value);
  }

  /**
   * Enable encryption for share.
   */
  public boolean isEncryptData() {
    return this.encryptData;
  }

  /**
   * Enable encryption for share.
   */
  public FileShareAttr setEncryptData(boolean encryptData) {
    this.encryptData = encryptData;
    setEncryptDataIsSet(true);
    return this;
  }

  public void unsetEncryptData() {
    __isset_bit_vector.clear(__ENCRYPTDATA_ISSET_ID);
  }

  /** Returns true if field encryptData is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptData() {
    return __isset_bit_vector.get(__ENCRYPTDATA_ISSET_ID);
  }

  public void setEncryptDataIsSet(boolean value) {
    __isset_bit_vector.set(__ENCRYPTDATA_ISSET_ID, value);
  }

  /**
   * Name of the file system in which this file share resides.
   */
  public String getFileSystemName() {
    return this.fileSystemName;
  }

  /**
   * Name of the file system in which this file share resides.
   */
  public FileShareAttr setFileSystemName(String fileSystemName) {
    this.fileSystemName = fileSystemName;
    return this;
  }

  public void unsetFileSystemName() {
    this.fileSystemName = null;
  }

  /** Returns true if field fileSystemName is set (has been assigned a value) and false otherwise */
  public boolean isSetFileSystemName() {
    return this.fileSystemName != null;
  }

  public void setFileSystemNameIsSet(boolean value) {
    if (!value) {
      this.fileSystemName = null;
    }
  }

  /**
   * Generic setter by field. Null unsets; otherwise the value is cast to the field's type, so a
   * wrong type throws ClassCastException. For the primitive fields, null only clears the presence
   * bit and leaves the old number or flag in place.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((FileShareErrorCode)value);
      }
      break;

    case FILE_SHARE_TYPE:
      if (value == null) {
        unsetFileShareType();
      } else {
        setFileShareType((FileShareType)value);
      }
      break;

    case FILE_SHARE_NAME:
      if (value == null) {
        unsetFileShareName();
      } else {
        setFileShareName((String)value);
      }
      break;

    case FILE_PATH_NAME:
      if (value == null) {
        unsetFilePathName();
      } else {
        setFilePathName((String)value);
      }
      break;

    case COMMENT:
      if (value == null) {
        unsetComment();
      } else {
        setComment((String)value);
      }
      break;

    case QUOTA_BYTES:
      if (value == null) {
        unsetQuotaBytes();
      } else {
        // Unboxes a Long. An Integer passed here fails the cast instead of widening.
        setQuotaBytes((Long)value);
      }
      break;

    case MAX_CONNECTIONS:
      if (value == null) {
        unsetMaxConnections();
      } else {
        setMaxConnections((Integer)value);
      }
      break;

    case SHARE_SEC_DESC:
      if (value == null) {
        unsetShareSecDesc();
      } else {
        setShareSecDesc((ShareSecurityDescriptor)value);
      }
      break;

    case HOST_ACL:
      if (value == null) {
        unsetHostAcl();
      } else {
        // Unchecked cast: element types are not verified here, so a list holding other objects
        // fails only when its elements are used, for example during write.
        setHostAcl((List<FileShareHost>)value);
      }
      break;

    case CREATE_DIRECTORY:
      if (value == null) {
        unsetCreateDirectory();
      } else {
        setCreateDirectory((Boolean)value);
      }
      break;

    case ENCRYPT_DATA:
      if (value == null) {
        unsetEncryptData();
      } else {
        setEncryptData((Boolean)value);
      }
      break;

    case FILE_SYSTEM_NAME:
      if (value == null) {
        unsetFileSystemName();
      } else {
        setFileSystemName((String)value);
      }
      break;

    }
  }

  /**
   * Generic getter by field. Primitive values are boxed and returned even when their presence bit
   * is clear, so a never-set quota comes back as 0L. A null field makes the enum switch throw
   * NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ERROR_CODE:
      return getErrorCode();

    case FILE_SHARE_TYPE:
      return getFileShareType();

    case FILE_SHARE_NAME:
      return getFileShareName();

    case FILE_PATH_NAME:
      return getFilePathName();

    case COMMENT:
      return getComment();

    case QUOTA_BYTES:
      return Long.valueOf(getQuotaBytes());

    case MAX_CONNECTIONS:
      return Integer.valueOf(getMaxConnections());

    case SHARE_SEC_DESC:
      return getShareSecDesc();

    case HOST_ACL:
      return getHostAcl();

    case CREATE_DIRECTORY:
      return Boolean.valueOf(isCreateDirectory());

    case ENCRYPT_DATA:
      return Boolean.valueOf(isEncryptData());

    case FILE_SYSTEM_NAME:
      return getFileSystemName();

    }
    // Reached only if a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Null is rejected explicitly here with IllegalArgumentException, whereas getFieldValue fails
    // inside the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ERROR_CODE:
      return isSetErrorCode();
    case FILE_SHARE_TYPE:
      return isSetFileShareType();
    case FILE_SHARE_NAME:
      return isSetFileShareName();
    case FILE_PATH_NAME:
      return isSetFilePathName();
    case COMMENT:
      return isSetComment();
    case QUOTA_BYTES:
      return isSetQuotaBytes();
    case MAX_CONNECTIONS:
      return isSetMaxConnections();
    case SHARE_SEC_DESC:
      return isSetShareSecDesc();
    case HOST_ACL:
      return isSetHostAcl();
    case CREATE_DIRECTORY:
      return isSetCreateDirectory();
    case ENCRYPT_DATA:
      return isSetEncryptData();
    case FILE_SYSTEM_NAME:
      return isSetFileSystemName();
    }
    throw new IllegalStateException();
  }

  /**
   * Accepts any object and delegates to the typed overload. A subclass instance passes instanceof
   * and is compared field by field.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof FileShareAttr)
      return this.equals((FileShareAttr)that);
    return false;
  }

  /**
   * Compares fields in id order and stops at the first difference. An object field must be present
   * on both sides or absent on both, and if present the two values must be equal by equals.
   */
  public boolean equals(FileShareAttr that) {
    if (that == null)
      return false;

    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (!this.errorCode.equals(that.errorCode))
        return false;
    }

    boolean this_present_fileShareType = true && this.isSetFileShareType();
    boolean that_present_fileShareType = true && that.isSetFileShareType();
    if (this_present_fileShareType || that_present_fileShareType) {
      if (!(this_present_fileShareType && that_present_fileShareType))
        return false;
      if (!this.fileShareType.equals(that.fileShareType))
        return false;
    }

    boolean this_present_fileShareName = true && this.isSetFileShareName();
    boolean that_present_fileShareName = true && that.isSetFileShareName();
    if (this_present_fileShareName || that_present_fileShareName) {
      if (!(this_present_fileShareName && that_present_fileShareName))
        return false;
      if (!this.fileShareName.equals(that.fileShareName))
        return false;
    }

    boolean this_present_filePathName = true && this.isSetFilePathName();
    boolean that_present_filePathName = true && that.isSetFilePathName();
    if (this_present_filePathName || that_present_filePathName) {
      if (!(this_present_filePathName && that_present_filePathName))
        return false;
      if (!this.filePathName.equals(that.filePathName))
        return false;
    }

    boolean this_present_comment = true && this.isSetComment();
    boolean that_present_comment = true && that.isSetComment();
    if (this_present_comment || that_present_comment) {
      if (!(this_present_comment && that_present_comment))
        return false;
      if (!this.comment.equals(that.comment))
        return false;
    }

    // Presence is fixed to true for the primitives, so their values are compared regardless of
    // presence bits: an unset quota of 0 equals a set quota of 0.
    boolean this_present_quotaBytes = true;
    boolean that_present_quotaBytes = true;
    if (this_present_quotaBytes || that_present_quotaBytes) {
      if (!(this_present_quotaBytes && that_present_quotaBytes))
        return false;
      if (this.quotaBytes != that.quotaBytes)
        return false;
    }

    boolean this_present_maxConnections = true;
    boolean that_present_maxConnections = true;
    if (this_present_maxConnections || that_present_maxConnections) {
      if (!(this_present_maxConnections && that_present_maxConnections))
        return false;
      if (this.maxConnections != that.maxConnections)
        return false;
    }

    boolean this_present_shareSecDesc = true && this.isSetShareSecDesc();
    boolean that_present_shareSecDesc = true && that.isSetShareSecDesc();
    if (this_present_shareSecDesc || that_present_shareSecDesc) {
      if (!(this_present_shareSecDesc && that_present_shareSecDesc))
        return false;
      if (!this.shareSecDesc.equals(that.shareSecDesc))
        return false;
    }

    boolean this_present_hostAcl = true && this.isSetHostAcl();
    boolean that_present_hostAcl = true && that.isSetHostAcl();
    if (this_present_hostAcl || that_present_hostAcl) {
      if (!(this_present_hostAcl && that_present_hostAcl))
        return false;
      // List equality is element-wise and in order, relying on FileShareHost.equals for each pair.
      if (!this.hostAcl.equals(that.hostAcl))
        return false;
    }

    boolean this_present_createDirectory = true;
    boolean that_present_createDirectory = true;
    if (this_present_createDirectory || that_present_createDirectory) {
      if (!(this_present_createDirectory && that_present_createDirectory))
        return false;
      if (this.createDirectory != that.createDirectory)
        return false;
    }

    boolean this_present_encryptData = true;
    boolean that_present_encryptData = true;
    if (this_present_encryptData || that_present_encryptData) {
      if (!(this_present_encryptData && that_present_encryptData))
        return false;
      if (this.encryptData != that.encryptData)
        return false;
    }

    boolean this_present_fileSystemName = true && this.isSetFileSystemName();
    boolean that_present_fileSystemName = true && that.isSetFileSystemName();
    if (this_present_fileSystemName || that_present_fileSystemName) {
      if (!(this_present_fileSystemName && that_present_fileSystemName))
        return false;
      if (!this.fileSystemName.equals(that.fileSystemName))
        return false;
    }

    return true;
  }

  /**
   * Returns the same constant for every instance, which stays consistent with equals because any
   * two equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders by presence and then by value, field by field in id order. Boolean.compareTo puts false
   * before true, so an object missing errorCode sorts before one that has it.
   */
  public int compareTo(FileShareAttr other) {
    // Different runtime classes, such as a subclass, are ordered by class name before any field is
    // examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    FileShareAttr typedOther = (FileShareAttr)other;

    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorCode()) {
      lastComparison = TBaseHelper.compareTo(this.errorCode, typedOther.errorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileShareType()).compareTo(typedOther.isSetFileShareType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileShareType()) {
      lastComparison = TBaseHelper.compareTo(this.fileShareType, typedOther.fileShareType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileShareName()).compareTo(typedOther.isSetFileShareName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileShareName()) {
      lastComparison = TBaseHelper.compareTo(this.fileShareName, typedOther.fileShareName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFilePathName()).compareTo(typedOther.isSetFilePathName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFilePathName()) {
      lastComparison = TBaseHelper.compareTo(this.filePathName, typedOther.filePathName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetComment()).compareTo(typedOther.isSetComment());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetComment()) {
      lastComparison = TBaseHelper.compareTo(this.comment, typedOther.comment);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, primitives are ordered here by presence bit first. For example, an unset
    // quota of 5 against a set quota of 0 returns -1 without comparing 5 and 0.
    lastComparison = Boolean.valueOf(isSetQuotaBytes()).compareTo(typedOther.isSetQuotaBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetQuotaBytes()) {
      lastComparison = TBaseHelper.compareTo(this.quotaBytes, typedOther.quotaBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMaxConnections()).compareTo(typedOther.isSetMaxConnections());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMaxConnections()) {
      lastComparison = TBaseHelper.compareTo(this.maxConnections, typedOther.maxConnections);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetShareSecDesc()).compareTo(typedOther.isSetShareSecDesc());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetShareSecDesc()) {
      lastComparison = TBaseHelper.compareTo(this.shareSecDesc, typedOther.shareSecDesc);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHostAcl()).compareTo(typedOther.isSetHostAcl());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHostAcl()) {
      lastComparison = TBaseHelper.compareTo(this.hostAcl, typedOther.hostAcl);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCreateDirectory()).compareTo(typedOther.isSetCreateDirectory());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreateDirectory()) {
      lastComparison = TBaseHelper.compareTo(this.createDirectory, typedOther.createDirectory);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptData()).compareTo(typedOther.isSetEncryptData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptData()) {
      lastComparison = TBaseHelper.compareTo(this.encryptData, typedOther.encryptData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileSystemName()).compareTo(typedOther.isSetFileSystemName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileSystemName()) {
      lastComparison = TBaseHelper.compareTo(this.fileSystemName, typedOther.fileSystemName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Lets generic TBase code map a wire id to a field; unknown ids give null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until STOP, in whatever order they arrive. Each known id is accepted only with
   * its expected type, and unknown ids or wrong types are skipped, so peers with extra or changed
   * fields can still be read. Fields absent from the stream keep whatever value this object
   * already held, because nothing is cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // ERROR_CODE
          if (field.type == TType.I32) {
            this.errorCode = FileShareErrorCode.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // FILE_SHARE_TYPE
          if (field.type == TType.I32) {
            this.fileShareType = FileShareType.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // FILE_SHARE_NAME
          if (field.type == TType.STRING) {
            this.fileShareName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // FILE_PATH_NAME
          if (field.type == TType.STRING) {
            this.filePathName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // COMMENT
          if (field.type == TType.STRING) {
            this.comment = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // QUOTA_BYTES
          if (field.type == TType.I64) {
            this.quotaBytes = iprot.readI64();
            // Presence is marked only when the value arrived with the right type; a skipped field
            // leaves the bit as it was.
            setQuotaBytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // MAX_CONNECTIONS
          if (field.type == TType.I32) {
            this.maxConnections = iprot.readI32();
            setMaxConnectionsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // SHARE_SEC_DESC
          if (field.type == TType.STRUCT) {
            // A fresh descriptor is built and filled by its own read, replacing any previous one
            // instead of merging into it.
            this.shareSecDesc = new ShareSecurityDescriptor();
            this.shareSecDesc.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // HOST_ACL
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count. The ArrayList is presized to it, then
              // each element is read as a new FileShareHost; the header's element type is not
              // checked against STRUCT.
              TList _list16 = iprot.readListBegin();
              this.hostAcl = new ArrayList<FileShareHost>(_list16.size);
              for (int _i17 = 0; _i17 < _list16.size; ++_i17)
              {
                FileShareHost _elem18;
                _elem18 = new FileShareHost();
                _elem18.read(iprot);
                this.hostAcl.add(_elem18);
              }
              // Closes the list before readFieldEnd below, matching the nesting that write
              // produces.
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // CREATE_DIRECTORY
          if (field.type == TType.BOOL) {
            this.createDirectory = iprot.readBool();
            setCreateDirectoryIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // ENCRYPT_DATA
          if (field.type == TType.BOOL) {
            this.encryptData = iprot.readBool();
            setEncryptDataIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // FILE_SYSTEM_NAME
          if (field.type == TType.STRING) {
            this.fileSystemName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown ids are consumed according to their type, so the stream stays positioned at
          // the next field header.
          TProtocolUtil.skip(iprot, field.type);
      }
      // Runs for every field, skipped ones included, pairing each readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Validation runs after the whole struct is read. It has no checks, because no field is
    // required.
    validate();
  }

  /**
   * Writes fields in id order. Object fields are omitted when null, but the four primitives are
   * always emitted, so a reader always marks them set: a fresh object written and read back
   * reports isSetQuotaBytes true with value 0.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    if (this.errorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode.getValue());
      oprot.writeFieldEnd();
    }
    if (this.fileShareType != null) {
      oprot.writeFieldBegin(FILE_SHARE_TYPE_FIELD_DESC);
      oprot.writeI32(this.fileShareType.getValue());
      oprot.writeFieldEnd();
    }
    if (this.fileShareName != null) {
      oprot.writeFieldBegin(FILE_SHARE_NAME_FIELD_DESC);
      oprot.writeString(this.fileShareName);
      oprot.writeFieldEnd();
    }
    if (this.filePathName != null) {
      oprot.writeFieldBegin(FILE_PATH_NAME_FIELD_DESC);
      oprot.writeString(this.filePathName);
      oprot.writeFieldEnd();
    }
    if (this.comment != null) {
      oprot.writeFieldBegin(COMMENT_FIELD_DESC);
      oprot.writeString(this.comment);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(QUOTA_BYTES_FIELD_DESC);
    oprot.writeI64(this.quotaBytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MAX_CONNECTIONS_FIELD_DESC);
    oprot.writeI32(this.maxConnections);
    oprot.writeFieldEnd();
    if (this.shareSecDesc != null) {
      oprot.writeFieldBegin(SHARE_SEC_DESC_FIELD_DESC);
      this.shareSecDesc.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.hostAcl != null) {
      oprot.writeFieldBegin(HOST_ACL_FIELD_DESC);
      {
        // The header carries element type STRUCT and the current size. The size is taken before
        // iterating, so the list must not change during write or the count would not match the
        // elements.
        oprot.writeListBegin(new TList(TType.STRUCT, this.hostAcl.size()));
        for (FileShareHost _iter19 : this.hostAcl)
        {
          _iter19.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(CREATE_DIRECTORY_FIELD_DESC);
    oprot.writeBool(this.createDirectory);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ENCRYPT_DATA_FIELD_DESC);
    oprot.writeBool(this.encryptData);
    oprot.writeFieldEnd();
    if (this.fileSystemName != null) {
      oprot.writeFieldBegin(FILE_SYSTEM_NAME_FIELD_DESC);
      oprot.writeString(this.fileSystemName);
      oprot.writeFieldEnd();
    }
    // STOP marks the end of the fields; read's loop relies on it to finish.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Lists every field as name:value in id order, separated by a comma and a space. Null object
   * fields print as null, and primitives print their value even when unset.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("FileShareAttr(");
    boolean first = true;

    sb.append("errorCode:");
    if (this.errorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.errorCode);
    }
    first = false;
    // first is already false after the first field, so every later field gets a separator and the
    // output never ends with one.
    if (!first) sb.append(", ");
    sb.append("fileShareType:");
    if (this.fileShareType == null) {
      sb.append("null");
    } else {
      sb.append(this.fileShareType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileShareName:");
    if (this.fileShareName == null) {
      sb.append("null");
    } else {
      sb.append(this.fileShareName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("filePathName:");
    if (this.filePathName == null) {
      sb.append("null");
    } else {
      sb.append(this.filePathName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("comment:");
    if (this.comment == null) {
      sb.append("null");
    } else {
      sb.append(this.comment);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("quotaBytes:");
    sb.append(this.quotaBytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("maxConnections:");
    sb.append(this.maxConnections);
    first = false;
    if (!first) sb.append(", ");
    sb.append("shareSecDesc:");
    if (this.shareSecDesc == null) {
      sb.append("null");
    } else {
      sb.append(this.shareSecDesc);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("hostAcl:");
    if (this.hostAcl == null) {
      sb.append("null");
    } else {
      // The list prints through its own toString, which renders each FileShareHost with its
      // toString.
      sb.append(this.hostAcl);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("createDirectory:");
    sb.append(this.createDirectory);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptData:");
    sb.append(this.encryptData);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileSystemName:");
    if (this.fileSystemName == null) {
      sb.append("null");
    } else {
      sb.append(this.fileSystemName);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks, since every field has DEFAULT requirement. read calls it after parsing and
   * write calls it before emitting.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization writes the struct in Thrift compact form to the object stream instead of
   * using default field serialization. A TException is wrapped so callers see an IOException.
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
      // Deserialization does not run this class's field initializers, so without this line the bit
      // set would be null when read sets bits. The size argument is only a hint; BitSet grows as
      // bits 0 to 3 are set.
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
