/*
 * Holds one file record for Thrift protocols: two nested headers, permissions, a file name, uid
 * and gid, size, a checksum flag, two checksum byte fields, an alignment mode and table, a sublist
 * count and a nested snapshot id. read fills the fields from a TProtocol by numeric field id and
 * write emits them in id order. Whether each of the seven primitive fields is present is tracked
 * in a shared BitSet, while object and binary fields count as present whenever they are non-null.
 * Java serialization goes through writeObject and readObject, so the serialized bytes are this
 * struct's compact-protocol encoding.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class CloudReplFileObject implements TBase<CloudReplFileObject, CloudReplFileObject._Fields>, Serializable, Cloneable {
  /**
   * Struct name passed to writeStructBegin; the binary and compact protocols do not put it on the
   * wire, so renaming it does not change the encoded bytes.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CloudReplFileObject");

  /**
   * Each descriptor pairs a field name, a wire type and a numeric id. write emits these ids, and
   * findByThriftId must map the same ids back, or a reader will skip the field or read it into the
   * wrong member.
   */
  private static final TField COMMON_HDR_FIELD_DESC = new TField("commonHdr", TType.STRUCT, (short)1);
  private static final TField FILE_HDR_FIELD_DESC = new TField("fileHdr", TType.STRUCT, (short)2);
  private static final TField PERMISSIONS_FIELD_DESC = new TField("permissions", TType.I32, (short)3);
  private static final TField FILE_NAME_FIELD_DESC = new TField("fileName", TType.STRING, (short)4);
  private static final TField UID_FIELD_DESC = new TField("uid", TType.I32, (short)5);
  private static final TField GID_FIELD_DESC = new TField("gid", TType.I32, (short)6);
  private static final TField FILE_SIZE_FIELD_DESC = new TField("fileSize", TType.I64, (short)7);
  private static final TField HAS_CHECKSUMS_FIELD_DESC = new TField("hasChecksums", TType.BOOL, (short)8);
  /**
   * Binary fields use TType.STRING on the wire, which is why read accepts STRING for the
   * ByteBuffer members as well as for fileName.
   */
  private static final TField MD5_CHECKSUM_FIELD_DESC = new TField("md5Checksum", TType.STRING, (short)9);
  private static final TField FILE_CONTENT_CHECKSUM_FIELD_DESC = new TField("fileContentChecksum", TType.STRING, (short)10);
  private static final TField ALIGNMENT_MODE_FIELD_DESC = new TField("alignmentMode", TType.I32, (short)11);
  private static final TField ALIGNMENT_TABLE_FIELD_DESC = new TField("alignmentTable", TType.STRING, (short)12);
  private static final TField NUM_SUBLISTS_FIELD_DESC = new TField("numSublists", TType.I32, (short)13);
  private static final TField BASE_SNAPSHOT_FILE_GLOBAL_ID_FIELD_DESC = new TField("baseSnapshotFileGlobalId", TType.STRUCT, (short)14);

  /**
   * Fields are public, but assigning a primitive directly skips its presence bit. For example,
   * obj.uid = 5 leaves isSetUid() false, so compareTo and isSet still treat uid as absent while
   * write and equals use 5.
   */
  public CloudReplCommonObjectHdr commonHdr;
  public CloudReplFileHdr fileHdr;
  public int permissions;
  public String fileName;
  public int uid;
  public int gid;
  public long fileSize;
  public boolean hasChecksums;
  /**
   * Setters store the buffer reference as given. A caller that keeps and changes the buffer, or
   * moves its position, changes what this object writes and compares.
   */
  public ByteBuffer md5Checksum;
  public ByteBuffer fileContentChecksum;
  public int alignmentMode;
  public ByteBuffer alignmentTable;
  public int numSublists;
  public SnapshotFileGlobalId baseSnapshotFileGlobalId;

  /**
   * Links each field's numeric id to its name. read uses the id form and reflective callers use
   * the name form through setFieldValue, getFieldValue and isSet.
   */
  public enum _Fields implements TFieldIdEnum {
    COMMON_HDR((short)1, "commonHdr"),
    FILE_HDR((short)2, "fileHdr"),
    PERMISSIONS((short)3, "permissions"),
    FILE_NAME((short)4, "fileName"),
    UID((short)5, "uid"),
    GID((short)6, "gid"),
    FILE_SIZE((short)7, "fileSize"),
    HAS_CHECKSUMS((short)8, "hasChecksums"),
    MD5_CHECKSUM((short)9, "md5Checksum"),
    FILE_CONTENT_CHECKSUM((short)10, "fileContentChecksum"),
    ALIGNMENT_MODE((short)11, "alignmentMode"),
    ALIGNMENT_TABLE((short)12, "alignmentTable"),
    NUM_SUBLISTS((short)13, "numSublists"),
    BASE_SNAPSHOT_FILE_GLOBAL_ID((short)14, "baseSnapshotFileGlobalId");

    /**
     * Name lookup table. It is filled once in the static block below, after every constant has
     * been built, and is only read after that.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Returns null for any id outside 1 through 14. read depends on that null to skip fields
     * written by a sender that knows more ids than this class.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1:
          return COMMON_HDR;
        case 2:
          return FILE_HDR;
        case 3:
          return PERMISSIONS;
        case 4:
          return FILE_NAME;
        case 5:
          return UID;
        case 6:
          return GID;
        case 7:
          return FILE_SIZE;
        case 8:
          return HAS_CHECKSUMS;
        case 9:
          return MD5_CHECKSUM;
        case 10:
          return FILE_CONTENT_CHECKSUM;
        case 11:
          return ALIGNMENT_MODE;
        case 12:
          return ALIGNMENT_TABLE;
        case 13:
          return NUM_SUBLISTS;
        case 14:
          return BASE_SNAPSHOT_FILE_GLOBAL_ID;
        default:
          return null;
      }
    }

    /**
     * Strict lookup for callers that treat an unknown id as an error. For example, 15 gives
     * IllegalArgumentException with the message "Field 15 doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Exact, case-sensitive match on the declared field name. "fileName" finds FILE_NAME, while
     * "filename" or null returns null.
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

  /**
   * Bit positions in __isset_bit_vector, one for each primitive field. Object fields need no bit
   * because null already means absent. Each index must stay unique, or setting one field would
   * mark another as present.
   */
  private static final int __PERMISSIONS_ISSET_ID = 0;
  private static final int __UID_ISSET_ID = 1;
  private static final int __GID_ISSET_ID = 2;
  private static final int __FILESIZE_ISSET_ID = 3;
  private static final int __HASCHECKSUMS_ISSET_ID = 4;
  private static final int __ALIGNMENTMODE_ISSET_ID = 5;
  private static final int __NUMSUBLISTS_ISSET_ID = 6;
  /**
   * Shared presence flags for the primitive fields. The constructor argument is only a size hint,
   * and BitSet grows if a higher index is used.
   */
  private BitSet __isset_bit_vector = new BitSet(7);
  /**
   * Per-field metadata registered with the Thrift library, so generic code can inspect this
   * struct's field names, types and requirement levels.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  static {
    // EnumMap keeps the entries in _Fields declaration order, which is also id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every field is marked DEFAULT, not REQUIRED, which matches validate checking nothing.
    tmpMap.put(_Fields.COMMON_HDR, new FieldMetaData("commonHdr", TFieldRequirementType.DEFAULT,
        new StructMetaData(TType.STRUCT, CloudReplCommonObjectHdr.class)));
    tmpMap.put(_Fields.FILE_HDR, new FieldMetaData("fileHdr", TFieldRequirementType.DEFAULT,
        new StructMetaData(TType.STRUCT, CloudReplFileHdr.class)));
    tmpMap.put(_Fields.PERMISSIONS, new FieldMetaData("permissions", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FILE_NAME, new FieldMetaData("fileName", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.UID, new FieldMetaData("uid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.GID, new FieldMetaData("gid", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.FILE_SIZE, new FieldMetaData("fileSize", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.HAS_CHECKSUMS, new FieldMetaData("hasChecksums", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.BOOL)));
    // The second argument marks the STRING field as binary, telling it apart from the text
    // fileName field that has the same wire type.
    tmpMap.put(_Fields.MD5_CHECKSUM, new FieldMetaData("md5Checksum", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.FILE_CONTENT_CHECKSUM, new FieldMetaData("fileContentChecksum", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.ALIGNMENT_MODE, new FieldMetaData("alignmentMode", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ALIGNMENT_TABLE, new FieldMetaData("alignmentTable", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.NUM_SUBLISTS, new FieldMetaData("numSublists", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.BASE_SNAPSHOT_FILE_GLOBAL_ID, new FieldMetaData("baseSnapshotFileGlobalId", TFieldRequirementType.DEFAULT,
        new StructMetaData(TType.STRUCT, SnapshotFileGlobalId.class)));
    // The map is made unmodifiable before it is published and registered under this class, so
    // later changes to tmpMap cannot reach other readers.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CloudReplFileObject.class, metaDataMap);
  }

  /**
   * Leaves every field absent: object fields null and all presence bits clear. read expects to
   * start from this state.
   */
  public CloudReplFileObject() {
  }

  /**
   * Stores every argument and marks all seven primitives present. Object and binary arguments
   * passed as null stay absent, because their presence is only a null check.
   */
  public CloudReplFileObject(
      CloudReplCommonObjectHdr commonHdr,
      CloudReplFileHdr fileHdr,
      int permissions,
      String fileName,
      int uid,
      int gid,
      long fileSize,
      boolean hasChecksums,
      ByteBuffer md5Checksum,
      ByteBuffer fileContentChecksum,
      int alignmentMode,
      ByteBuffer alignmentTable,
      int numSublists,
      SnapshotFileGlobalId baseSnapshotFileGlobalId)
  {
    this();
    this.commonHdr = commonHdr;
    this.fileHdr = fileHdr;
    this.permissions = permissions;
    setPermissionsIsSet(true);
    this.fileName = fileName;
    this.uid = uid;
    setUidIsSet(true);
    this.gid = gid;
    setGidIsSet(true);
    this.fileSize = fileSize;
    setFileSizeIsSet(true);
    this.hasChecksums = hasChecksums;
    setHasChecksumsIsSet(true);
    this.md5Checksum = md5Checksum;
    this.fileContentChecksum = fileContentChecksum;
    this.alignmentMode = alignmentMode;
    setAlignmentModeIsSet(true);
    this.alignmentTable = alignmentTable;
    this.numSublists = numSublists;
    setNumSublistsIsSet(true);
    this.baseSnapshotFileGlobalId = baseSnapshotFileGlobalId;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplFileObject(CloudReplFileObject other) {
    // Presence bits are copied before any field, so each primitive in the copy is present exactly
    // when it is present in other. Clearing first means the OR leaves no bit that other lacks.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetCommonHdr()) {
      // Nested structs are rebuilt through their own copy constructors, so changing the copy's
      // headers does not touch other.
      this.commonHdr = new CloudReplCommonObjectHdr(other.commonHdr);
    }
    if (other.isSetFileHdr()) {
      this.fileHdr = new CloudReplFileHdr(other.fileHdr);
    }
    this.permissions = other.permissions;
    if (other.isSetFileName()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy.
      this.fileName = other.fileName;
    }
    this.uid = other.uid;
    this.gid = other.gid;
    this.fileSize = other.fileSize;
    this.hasChecksums = other.hasChecksums;
    if (other.isSetMd5Checksum()) {
      // Binary fields go through TBaseHelper.copyBinary so the copy does not share the ByteBuffer
      // object, and its position and limit, with other.
      this.md5Checksum = TBaseHelper.copyBinary(other.md5Checksum);
    }
    if (other.isSetFileContentChecksum()) {
      this.fileContentChecksum = TBaseHelper.copyBinary(other.fileContentChecksum);
    }
    this.alignmentMode = other.alignmentMode;
    if (other.isSetAlignmentTable()) {
      this.alignmentTable = TBaseHelper.copyBinary(other.alignmentTable);
    }
    this.numSublists = other.numSublists;
    if (other.isSetBaseSnapshotFileGlobalId()) {
      this.baseSnapshotFileGlobalId = new SnapshotFileGlobalId(other.baseSnapshotFileGlobalId);
    }
  }

  /**
   * Returns a copy through the copy constructor above, with the same presence bits and copied
   * nested structs and buffers.
   */
  public CloudReplFileObject deepCopy() {
    return new CloudReplFileObject(this);
  }

  @Override
  public void clear() {
    // Clears each primitive's bit as well as zeroing its value, so compareTo and isSet see it as
    // absent. Object fields become null, which is their absent state.
    this.commonHdr = null;
    this.fileHdr = null;
    setPermissionsIsSet(false);
    this.permissions = 0;
    this.fileName = null;
    setUidIsSet(false);
    this.uid = 0;
    setGidIsSet(false);
    this.gid = 0;
    setFileSizeIsSet(false);
    this.fileSize = 0;
    setHasChecksumsIsSet(false);
    this.hasChecksums = false;
    this.md5Checksum = null;
    this.fileContentChecksum = null;
    setAlignmentModeIsSet(false);
    this.alignmentMode = 0;
    this.alignmentTable = null;
    setNumSublistsIsSet(false);
    this.numSublists = 0;
    this.baseSnapshotFileGlobalId = null;
  }

  public CloudReplCommonObjectHdr getCommonHdr() {
    return this.commonHdr;
  }

  /**
   * Object setters return this so calls can be chained, and passing null here is the same as
   * unsetCommonHdr.
   */
  public CloudReplFileObject setCommonHdr(CloudReplCommonObjectHdr commonHdr) {
    this.commonHdr = commonHdr;
    return this;
  }

  public void unsetCommonHdr() {
    this.commonHdr = null;
  }

  /** Returns true if field commonHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetCommonHdr() {
    return this.commonHdr != null;
  }

  /**
   * Only false has an effect. Passing true leaves the field as it is, because presence follows the
   * reference being non-null.
   */
  public void setCommonHdrIsSet(boolean value) {
    if (!value) {
      this.commonHdr = null;
    }
  }

  public CloudReplFileHdr getFileHdr() {
    return this.fileHdr;
  }

  public CloudReplFileObject setFileHdr(CloudReplFileHdr fileHdr) {
    this.fileHdr = fileHdr;
    return this;
  }

  public void unsetFileHdr() {
    this.fileHdr = null;
  }

  /** Returns true if field fileHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetFileHdr() {
    return this.fileHdr != null;
  }

  public void setFileHdrIsSet(boolean value) {
    if (!value) {
      this.fileHdr = null;
    }
  }

  public int getPermissions() {
    return this.permissions;
  }

  /**
   * Marking the bit here is what makes a value of 0 count as present. For example,
   * setPermissions(0) makes isSetPermissions() true, while a fresh object also holds 0 but reports
   * false.
   */
  public CloudReplFileObject setPermissions(int permissions) {
    this.permissions = permissions;
    setPermissionsIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit and keeps the stored number. write sends primitives no matter
   * what the bit says, so after setPermissions(7) and unsetPermissions() the encoding still
   * carries 7.
   */
  public void unsetPermissions() {
    __isset_bit_vector.clear(__PERMISSIONS_ISSET_ID);
  }

  /** Returns true if field permissions is set (has been assigned a value) and false otherwise */
  public boolean isSetPermissions() {
    return __isset_bit_vector.get(__PERMISSIONS_ISSET_ID);
  }

  /**
   * Lets callers or read mark presence separately from the value. read sets the bit right after
   * decoding each primitive.
   */
  public void setPermissionsIsSet(boolean value) {
    __isset_bit_vector.set(__PERMISSIONS_ISSET_ID, value);
  }

  public String getFileName() {
    return this.fileName;
  }

  public CloudReplFileObject setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  public void unsetFileName() {
    this.fileName = null;
  }

  /** Returns true if field fileName is set (has been assigned a value) and false otherwise */
  public boolean isSetFileName() {
    return this.fileName != null;
  }

  public void setFileNameIsSet(boolean value) {
    if (!value) {
      this.fileName = null;
    }
  }

  public int getUid() {
    return this.uid;
  }

  public CloudReplFileObject setUid(int uid) {
    this.uid = uid;
    setUidIsSet(true);
    return this;
  }

  public void unsetUid() {
    __isset_bit_vector.clear(__UID_ISSET_ID);
  }

  /** Returns true if field uid is set (has been assigned a value) and false otherwise */
  public boolean isSetUid() {
    return __isset_bit_vector.get(__UID_ISSET_ID);
  }

  public void setUidIsSet(boolean value) {
    __isset_bit_vector.set(__UID_ISSET_ID, value);
  }

  public int getGid() {
    return this.gid;
  }

  public CloudReplFileObject setGid(int gid) {
    this.gid = gid;
    setGidIsSet(true);
    return this;
  }

  public void unsetGid() {
    __isset_bit_vector.clear(__GID_ISSET_ID);
  }

  /** Returns true if field gid is set (has been assigned a value) and false otherwise */
  public boolean isSetGid() {
    return __isset_bit_vector.get(__GID_ISSET_ID);
  }

  public void setGidIsSet(boolean value) {
    __isset_bit_vector.set(__GID_ISSET_ID, value);
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public CloudReplFileObject setFileSize(long fileSize) {
    this.fileSize = fileSize;
    setFileSizeIsSet(true);
    return this;
  }

  public void unsetFileSize() {
    __isset_bit_vector.clear(__FILESIZE_ISSET_ID);
  }

  /** Returns true if field fileSize is set (has been assigned a value) and false otherwise */
  public boolean isSetFileSize() {
    return __isset_bit_vector.get(__FILESIZE_ISSET_ID);
  }

  public void setFileSizeIsSet(boolean value) {
    __isset_bit_vector.set(__FILESIZE_ISSET_ID, value);
  }

  /**
   * The getter is named isHasChecksums because the field is a boolean. It returns the stored value
   * whether or not its presence bit is set.
   */
  public boolean isHasChecksums() {
    return this.hasChecksums;
  }

  public CloudReplFileObject setHasChecksums(boolean hasChecksums) {
    this.hasChecksums = hasChecksums;
    setHasChecksumsIsSet(true);
    return this;
  }

  public void unsetHasChecksums() {
    __isset_bit_vector.clear(__HASCHECKSUMS_ISSET_ID);
  }

  /** Returns true if field hasChecksums is set (has been assigned a value) and false otherwise */
  public boolean isSetHasChecksums() {
    return __isset_bit_vector.get(__HASCHECKSUMS_ISSET_ID);
  }

  public void setHasChecksumsIsSet(boolean value) {
    __isset_bit_vector.set(__HASCHECKSUMS_ISSET_ID, value);
  }

  /**
   * array() returns the whole backing array and ignores position and limit, so rightSize first
   * swaps in a buffer that covers exactly the readable bytes. For example, a 32-byte array viewed
   * with position 8 and limit 24 yields the 16 bytes between them. The field itself may be
   * replaced, so a buffer obtained earlier from bufferForMd5Checksum may no longer be the stored
   * one.
   */
  public byte[] getMd5Checksum() {
    setMd5Checksum(TBaseHelper.rightSize(md5Checksum));
    return md5Checksum == null ? null : md5Checksum.array();
  }

  /**
   * Returns the stored buffer with no copy and no resizing. Its position and limit are shared with
   * this object, so reading it in place by moving the position changes what write and equals see.
   */
  public ByteBuffer bufferForMd5Checksum() {
    return md5Checksum;
  }

  /**
   * ByteBuffer.wrap shares the caller's array, so later changes to that array show up in this
   * field. A null array unsets the field.
   */
  public CloudReplFileObject setMd5Checksum(byte[] md5Checksum) {
    setMd5Checksum(md5Checksum == null ? (ByteBuffer)null : ByteBuffer.wrap(md5Checksum));
    return this;
  }

  public CloudReplFileObject setMd5Checksum(ByteBuffer md5Checksum) {
    this.md5Checksum = md5Checksum;
    return this;
  }

  public void unsetMd5Checksum() {
    this.md5Checksum = null;
  }

  /** Returns true if field md5Checksum is set (has been assigned a value) and false otherwise */
  public boolean isSetMd5Checksum() {
    return this.md5Checksum != null;
  }

  public void setMd5ChecksumIsSet(boolean value) {
    if (!value) {
      this.md5Checksum = null;
    }
  }

  /**
   * Same resizing as getMd5Checksum: the field may be replaced by an exactly sized buffer before
   * its array is returned.
   */
  public byte[] getFileContentChecksum() {
    setFileContentChecksum(TBaseHelper.rightSize(fileContentChecksum));
    return fileContentChecksum == null ? null : fileContentChecksum.array();
  }

  public ByteBuffer bufferForFileContentChecksum() {
    return fileContentChecksum;
  }

  /**
   * Wraps without copying, like the md5 setter, and null unsets the field.
   */
  public CloudReplFileObject setFileContentChecksum(byte[] fileContentChecksum) {
    setFileContentChecksum(fileContentChecksum == null ? (ByteBuffer)null : ByteBuffer.wrap(fileContentChecksum));
    return this;
  }

  public CloudReplFileObject setFileContentChecksum(ByteBuffer fileContentChecksum) {
    this.fileContentChecksum = fileContentChecksum;
    return this;
  }

  public void unsetFileContentChecksum() {
    this.fileContentChecksum = null;
  }

  /** Returns true if field fileContentChecksum is set (has been assigned a value) and false otherwise */
  public boolean isSetFileContentChecksum() {
    return this.fileContentChecksum != null;
  }

  public void setFileContentChecksumIsSet(boolean value) {
    if (!value) {
      this.fileContentChecksum = null;
    }
  }

  /**
   * Returns the stored number even when its presence bit is clear. A fresh object therefore
   * reports 0.
   */
  public int getAlignmentMode() {
    return this.alignmentMode;
  }

  public CloudReplFileObject setAlignmentMode(int alignmentMode) {
    this.alignmentMode = alignmentMode;
    setAlignmentModeIsSet(true);
    return this;
  }

  public void unsetAlignmentMode() {
    __isset_bit_vector.clear(__ALIGNMENTMODE_ISSET_ID);
  }

  /** Returns true if field alignmentMode is set (has been assigned a value) and false otherwise */
  public boolean isSetAlignmentMode() {
    return __isset_bit_vector.get(__ALIGNMENTMODE_ISSET_ID);
  }

  public void setAlignmentModeIsSet(boolean value) {
    __isset_bit_vector.set(__ALIGNMENTMODE_ISSET_ID, value);
  }

  /**
   * Resizes before returning the array, so the caller gets only the readable bytes, and the stored
   * buffer may be replaced in the process.
   */
  public byte[] getAlignmentTable() {
    setAlignmentTable(TBaseHelper.rightSize(alignmentTable));
    return alignmentTable == null ? null : alignmentTable.array();
  }

  public ByteBuffer bufferForAlignmentTable() {
    return alignmentTable;
  }

  /**
   * Wraps the caller's array without copying it, and null unsets the field.
   */
  public CloudReplFileObject setAlignmentTable(byte[] alignmentTable) {
    setAlignmentTable(alignmentTable == null ? (ByteBuffer)null : ByteBuffer.wrap(alignmentTable));
    return this;
  }

  public CloudReplFileObject setAlignmentTable(ByteBuffer alignmentTable) {
    this.alignmentTable = alignmentTable;
    return this;
  }

  public void unsetAlignmentTable() {
    this.alignmentTable = null;
  }

  /** Returns true if field alignmentTable is set (has been assigned a value) and false otherwise */
  public boolean isSetAlignmentTable() {
    return this.alignmentTable != null;
  }

  public void setAlignmentTableIsSet(boolean value) {
    if (!value) {
      this.alignmentTable = null;
    }
  }

  public int getNumSublists() {
    return this.numSublists;
  }

  /**
   * Sets the value and its presence bit together, like the other primitive setters.
   */
  public CloudReplFileObject setNumSublists(int numSublists) {
    this.numSublists = numSublists;
    setNumSublistsIsSet(true);
    return this;
  }

  public void unsetNumSublists() {
    __isset_bit_vector.clear(__NUMSUBLISTS_ISSET_ID);
  }

  /** Returns true if field numSublists is set (has been assigned a value) and false otherwise */
  public boolean isSetNumSublists() {
    return __isset_bit_vector.get(__NUMSUBLISTS_ISSET_ID);
  }

  public void setNumSublistsIsSet(boolean value) {
    __isset_bit_vector.set(__NUMSUBLISTS_ISSET_ID, value);
  }

  public SnapshotFileGlobalId getBaseSnapshotFileGlobalId() {
    return this.baseSnapshotFileGlobalId;
  }

  /**
   * Stores the nested id by reference. Changes the caller makes to it afterwards show up in this
   * object.
   */
  public CloudReplFileObject setBaseSnapshotFileGlobalId(SnapshotFileGlobalId baseSnapshotFileGlobalId) {
    this.baseSnapshotFileGlobalId = baseSnapshotFileGlobalId;
    return this;
  }

  public void unsetBaseSnapshotFileGlobalId() {
    this.baseSnapshotFileGlobalId = null;
  }

  /** Returns true if field baseSnapshotFileGlobalId is set (has been assigned a value) and false otherwise */
  public boolean isSetBaseSnapshotFileGlobalId() {
    return this.baseSnapshotFileGlobalId != null;
  }

  public void setBaseSnapshotFileGlobalIdIsSet(boolean value) {
    if (!value) {
      this.baseSnapshotFileGlobalId = null;
    }
  }

  /**
   * Generic setter where null means unset. Primitives must arrive boxed (Integer, Long, Boolean)
   * and binary fields as ByteBuffer. A byte[] for a binary field, or any other wrong type, fails
   * with ClassCastException, so the byte[] that getFieldValue returns cannot be passed straight
   * back in.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case COMMON_HDR:
      if (value == null) {
        unsetCommonHdr();
      } else {
        setCommonHdr((CloudReplCommonObjectHdr)value);
      }
      break;

    case FILE_HDR:
      if (value == null) {
        unsetFileHdr();
      } else {
        setFileHdr((CloudReplFileHdr)value);
      }
      break;

    case PERMISSIONS:
      if (value == null) {
        unsetPermissions();
      } else {
        setPermissions((Integer)value);
      }
      break;

    case FILE_NAME:
      if (value == null) {
        unsetFileName();
      } else {
        setFileName((String)value);
      }
      break;

    case UID:
      if (value == null) {
        unsetUid();
      } else {
        setUid((Integer)value);
      }
      break;

    case GID:
      if (value == null) {
        unsetGid();
      } else {
        setGid((Integer)value);
      }
      break;

    case FILE_SIZE:
      if (value == null) {
        unsetFileSize();
      } else {
        setFileSize((Long)value);
      }
      break;

    case HAS_CHECKSUMS:
      if (value == null) {
        unsetHasChecksums();
      } else {
        setHasChecksums((Boolean)value);
      }
      break;

    case MD5_CHECKSUM:
      if (value == null) {
        unsetMd5Checksum();
      } else {
        setMd5Checksum((ByteBuffer)value);
      }
      break;

    case FILE_CONTENT_CHECKSUM:
      if (value == null) {
        unsetFileContentChecksum();
      } else {
        setFileContentChecksum((ByteBuffer)value);
      }
      break;

    case ALIGNMENT_MODE:
      if (value == null) {
        unsetAlignmentMode();
      } else {
        setAlignmentMode((Integer)value);
      }
      break;

    case ALIGNMENT_TABLE:
      if (value == null) {
        unsetAlignmentTable();
      } else {
        setAlignmentTable((ByteBuffer)value);
      }
      break;

    case NUM_SUBLISTS:
      if (value == null) {
        unsetNumSublists();
      } else {
        setNumSublists((Integer)value);
      }
      break;

    case BASE_SNAPSHOT_FILE_GLOBAL_ID:
      if (value == null) {
        unsetBaseSnapshotFileGlobalId();
      } else {
        setBaseSnapshotFileGlobalId((SnapshotFileGlobalId)value);
      }
      break;

    }
  }

  /**
   * Boxes primitives whatever their presence bits say, so an absent uid comes back as 0, not null.
   * Binary fields come back as byte[] through the resizing getters, which may replace the stored
   * buffer.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case COMMON_HDR:
      return getCommonHdr();

    case FILE_HDR:
      return getFileHdr();

    case PERMISSIONS:
      return Integer.valueOf(getPermissions());

    case FILE_NAME:
      return getFileName();

    case UID:
      return Integer.valueOf(getUid());

    case GID:
      return Integer.valueOf(getGid());

    case FILE_SIZE:
      return Long.valueOf(getFileSize());

    case HAS_CHECKSUMS:
      return Boolean.valueOf(isHasChecksums());

    case MD5_CHECKSUM:
      return getMd5Checksum();

    case FILE_CONTENT_CHECKSUM:
      return getFileContentChecksum();

    case ALIGNMENT_MODE:
      return Integer.valueOf(getAlignmentMode());

    case ALIGNMENT_TABLE:
      return getAlignmentTable();

    case NUM_SUBLISTS:
      return Integer.valueOf(getNumSublists());

    case BASE_SNAPSHOT_FILE_GLOBAL_ID:
      return getBaseSnapshotFileGlobalId();

    }
    // Only reachable if _Fields gains a constant this switch does not handle. A null argument
    // fails earlier, in the switch itself.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here with IllegalArgumentException, before the switch would fail on
    // it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case COMMON_HDR:
      return isSetCommonHdr();
    case FILE_HDR:
      return isSetFileHdr();
    case PERMISSIONS:
      return isSetPermissions();
    case FILE_NAME:
      return isSetFileName();
    case UID:
      return isSetUid();
    case GID:
      return isSetGid();
    case FILE_SIZE:
      return isSetFileSize();
    case HAS_CHECKSUMS:
      return isSetHasChecksums();
    case MD5_CHECKSUM:
      return isSetMd5Checksum();
    case FILE_CONTENT_CHECKSUM:
      return isSetFileContentChecksum();
    case ALIGNMENT_MODE:
      return isSetAlignmentMode();
    case ALIGNMENT_TABLE:
      return isSetAlignmentTable();
    case NUM_SUBLISTS:
      return isSetNumSublists();
    case BASE_SNAPSHOT_FILE_GLOBAL_ID:
      return isSetBaseSnapshotFileGlobalId();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CloudReplFileObject)
      return this.equals((CloudReplFileObject)that);
    return false;
  }

  /**
   * Object and binary fields must be present in both objects or absent in both, and are compared
   * only when both have them. Primitive fields count as always present, so their presence bits are
   * ignored and only values are compared. For example, a fresh object equals one where only
   * setUid(0) was called.
   */
  public boolean equals(CloudReplFileObject that) {
    if (that == null)
      return false;

    boolean this_present_commonHdr = true && this.isSetCommonHdr();
    boolean that_present_commonHdr = true && that.isSetCommonHdr();
    if (this_present_commonHdr || that_present_commonHdr) {
      if (!(this_present_commonHdr && that_present_commonHdr))
        return false;
      // Nested structs are compared with their own equals.
      if (!this.commonHdr.equals(that.commonHdr))
        return false;
    }

    boolean this_present_fileHdr = true && this.isSetFileHdr();
    boolean that_present_fileHdr = true && that.isSetFileHdr();
    if (this_present_fileHdr || that_present_fileHdr) {
      if (!(this_present_fileHdr && that_present_fileHdr))
        return false;
      if (!this.fileHdr.equals(that.fileHdr))
        return false;
    }

    // The presence flags are constant true, so this block reduces to comparing the two ints. The
    // same holds for every primitive field below.
    boolean this_present_permissions = true;
    boolean that_present_permissions = true;
    if (this_present_permissions || that_present_permissions) {
      if (!(this_present_permissions && that_present_permissions))
        return false;
      if (this.permissions != that.permissions)
        return false;
    }

    boolean this_present_fileName = true && this.isSetFileName();
    boolean that_present_fileName = true && that.isSetFileName();
    if (this_present_fileName || that_present_fileName) {
      if (!(this_present_fileName && that_present_fileName))
        return false;
      if (!this.fileName.equals(that.fileName))
        return false;
    }

    boolean this_present_uid = true;
    boolean that_present_uid = true;
    if (this_present_uid || that_present_uid) {
      if (!(this_present_uid && that_present_uid))
        return false;
      if (this.uid != that.uid)
        return false;
    }

    boolean this_present_gid = true;
    boolean that_present_gid = true;
    if (this_present_gid || that_present_gid) {
      if (!(this_present_gid && that_present_gid))
        return false;
      if (this.gid != that.gid)
        return false;
    }

    boolean this_present_fileSize = true;
    boolean that_present_fileSize = true;
    if (this_present_fileSize || that_present_fileSize) {
      if (!(this_present_fileSize && that_present_fileSize))
        return false;
      if (this.fileSize != that.fileSize)
        return false;
    }

    boolean this_present_hasChecksums = true;
    boolean that_present_hasChecksums = true;
    if (this_present_hasChecksums || that_present_hasChecksums) {
      if (!(this_present_hasChecksums && that_present_hasChecksums))
        return false;
      if (this.hasChecksums != that.hasChecksums)
        return false;
    }

    boolean this_present_md5Checksum = true && this.isSetMd5Checksum();
    boolean that_present_md5Checksum = true && that.isSetMd5Checksum();
    if (this_present_md5Checksum || that_present_md5Checksum) {
      if (!(this_present_md5Checksum && that_present_md5Checksum))
        return false;
      // ByteBuffer.equals compares only the bytes between position and limit, so two buffers over
      // different arrays with the same readable bytes are equal.
      if (!this.md5Checksum.equals(that.md5Checksum))
        return false;
    }

    boolean this_present_fileContentChecksum = true && this.isSetFileContentChecksum();
    boolean that_present_fileContentChecksum = true && that.isSetFileContentChecksum();
    if (this_present_fileContentChecksum || that_present_fileContentChecksum) {
      if (!(this_present_fileContentChecksum && that_present_fileContentChecksum))
        return false;
      if (!this.fileContentChecksum.equals(that.fileContentChecksum))
        return false;
    }

    boolean this_present_alignmentMode = true;
    boolean that_present_alignmentMode = true;
    if (this_present_alignmentMode || that_present_alignmentMode) {
      if (!(this_present_alignmentMode && that_present_alignmentMode))
        return false;
      if (this.alignmentMode != that.alignmentMode)
        return false;
    }

    boolean this_present_alignmentTable = true && this.isSetAlignmentTable();
    boolean that_present_alignmentTable = true && that.isSetAlignmentTable();
    if (this_present_alignmentTable || that_present_alignmentTable) {
      if (!(this_present_alignmentTable && that_present_alignmentTable))
        return false;
      if (!this.alignmentTable.equals(that.alignmentTable))
        return false;
    }

    boolean this_present_numSublists = true;
    boolean that_present_numSublists = true;
    if (this_present_numSublists || that_present_numSublists) {
      if (!(this_present_numSublists && that_present_numSublists))
        return false;
      if (this.numSublists != that.numSublists)
        return false;
    }

    boolean this_present_baseSnapshotFileGlobalId = true && this.isSetBaseSnapshotFileGlobalId();
    boolean that_present_baseSnapshotFileGlobalId = true && that.isSetBaseSnapshotFileGlobalId();
    if (this_present_baseSnapshotFileGlobalId || that_present_baseSnapshotFileGlobalId) {
      if (!(this_present_baseSnapshotFileGlobalId && that_present_baseSnapshotFileGlobalId))
        return false;
      if (!this.baseSnapshotFileGlobalId.equals(that.baseSnapshotFileGlobalId))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(CloudReplFileObject other) {
    // Only a different runtime subclass reaches this branch, and it is ordered by class name. A
    // null other throws NullPointerException here.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplFileObject typedOther = (CloudReplFileObject)other;

    // Unlike equals, this check uses the presence bits of primitives. Two objects that hold the
    // same uid but differ in whether it was set compare as nonzero.
    lastComparison = Boolean.valueOf(isSetCommonHdr()).compareTo(typedOther.isSetCommonHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCommonHdr()) {
      // TBaseHelper.compareTo on the nested struct hands the comparison to that struct's own
      // compareTo.
      lastComparison = TBaseHelper.compareTo(this.commonHdr, typedOther.commonHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileHdr()).compareTo(typedOther.isSetFileHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileHdr()) {
      lastComparison = TBaseHelper.compareTo(this.fileHdr, typedOther.fileHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPermissions()).compareTo(typedOther.isSetPermissions());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPermissions()) {
      lastComparison = TBaseHelper.compareTo(this.permissions, typedOther.permissions);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileName()).compareTo(typedOther.isSetFileName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileName()) {
      lastComparison = TBaseHelper.compareTo(this.fileName, typedOther.fileName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUid()).compareTo(typedOther.isSetUid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUid()) {
      lastComparison = TBaseHelper.compareTo(this.uid, typedOther.uid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGid()).compareTo(typedOther.isSetGid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGid()) {
      lastComparison = TBaseHelper.compareTo(this.gid, typedOther.gid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileSize()).compareTo(typedOther.isSetFileSize());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileSize()) {
      lastComparison = TBaseHelper.compareTo(this.fileSize, typedOther.fileSize);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHasChecksums()).compareTo(typedOther.isSetHasChecksums());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHasChecksums()) {
      lastComparison = TBaseHelper.compareTo(this.hasChecksums, typedOther.hasChecksums);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMd5Checksum()).compareTo(typedOther.isSetMd5Checksum());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMd5Checksum()) {
      // Buffers are compared byte by byte over their readable ranges.
      lastComparison = TBaseHelper.compareTo(this.md5Checksum, typedOther.md5Checksum);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileContentChecksum()).compareTo(typedOther.isSetFileContentChecksum());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileContentChecksum()) {
      lastComparison = TBaseHelper.compareTo(this.fileContentChecksum, typedOther.fileContentChecksum);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAlignmentMode()).compareTo(typedOther.isSetAlignmentMode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAlignmentMode()) {
      lastComparison = TBaseHelper.compareTo(this.alignmentMode, typedOther.alignmentMode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAlignmentTable()).compareTo(typedOther.isSetAlignmentTable());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAlignmentTable()) {
      lastComparison = TBaseHelper.compareTo(this.alignmentTable, typedOther.alignmentTable);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumSublists()).compareTo(typedOther.isSetNumSublists());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumSublists()) {
      lastComparison = TBaseHelper.compareTo(this.numSublists, typedOther.numSublists);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBaseSnapshotFileGlobalId()).compareTo(typedOther.isSetBaseSnapshotFileGlobalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBaseSnapshotFileGlobalId()) {
      lastComparison = TBaseHelper.compareTo(this.baseSnapshotFileGlobalId, typedOther.baseSnapshotFileGlobalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Lookup used by the TBase interface. It returns null for unknown ids, just as findByThriftId
   * does.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the STOP marker, in whatever order they arrive. The object is not cleared
   * first, so fields missing from the input keep their earlier values. Reading into a fresh object
   * leaves them absent.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP ends the struct. Without this check the loop would keep reading into the next data on
      // the transport.
      if (field.type == TType.STOP) { 
        break;
      }
      _Fields fieldId = _Fields.findByThriftId(field.id);
      if (fieldId == null) {
        // An unknown id is consumed and ignored, so input from a sender with extra fields still
        // parses.
        TProtocolUtil.skip(iprot, field.type);
      } else {
        switch (fieldId) {
          case COMMON_HDR:
            if (field.type == TType.STRUCT) {
              // A new nested instance is created for each read, so this object never reuses a
              // header another object might still hold.
              this.commonHdr = new CloudReplCommonObjectHdr();
              this.commonHdr.read(iprot);
            } else { 
              // A known id with an unexpected wire type is skipped, not read, and leaves the field
              // unchanged.
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case FILE_HDR:
            if (field.type == TType.STRUCT) {
              this.fileHdr = new CloudReplFileHdr();
              this.fileHdr.read(iprot);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case PERMISSIONS:
            if (field.type == TType.I32) {
              this.permissions = iprot.readI32();
              // The presence bit is set only after a successful decode. A primitive that is
              // missing from the input stays marked absent.
              setPermissionsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case FILE_NAME:
            if (field.type == TType.STRING) {
              this.fileName = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case UID:
            if (field.type == TType.I32) {
              this.uid = iprot.readI32();
              setUidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case GID:
            if (field.type == TType.I32) {
              this.gid = iprot.readI32();
              setGidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case FILE_SIZE:
            if (field.type == TType.I64) {
              this.fileSize = iprot.readI64();
              setFileSizeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case HAS_CHECKSUMS:
            if (field.type == TType.BOOL) {
              this.hasChecksums = iprot.readBool();
              setHasChecksumsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case MD5_CHECKSUM:
            if (field.type == TType.STRING) {
              // The buffer from readBinary is stored as it is. Its readable range is the decoded
              // bytes.
              this.md5Checksum = iprot.readBinary();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case FILE_CONTENT_CHECKSUM:
            if (field.type == TType.STRING) {
              this.fileContentChecksum = iprot.readBinary();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case ALIGNMENT_MODE:
            if (field.type == TType.I32) {
              this.alignmentMode = iprot.readI32();
              setAlignmentModeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case ALIGNMENT_TABLE:
            if (field.type == TType.STRING) {
              this.alignmentTable = iprot.readBinary();
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case NUM_SUBLISTS:
            if (field.type == TType.I32) {
              this.numSublists = iprot.readI32();
              setNumSublistsIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case BASE_SNAPSHOT_FILE_GLOBAL_ID:
            if (field.type == TType.STRUCT) {
              this.baseSnapshotFileGlobalId = new SnapshotFileGlobalId();
              this.baseSnapshotFileGlobalId.read(iprot);
            } else { 
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
        }
      }
      // readFieldEnd runs after every field, skipped or not, so the protocol's per-field state
      // stays in step.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct has been consumed. validate is empty here, so no field is
    // required to be present.
    validate();
  }

  /**
   * Calls validate before writing anything, so a failing check would leave the output untouched.
   * Fields are written in id order.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Object and binary fields are left out when null, which is how a reader sees them as absent.
    if (this.commonHdr != null) {
      oprot.writeFieldBegin(COMMON_HDR_FIELD_DESC);
      this.commonHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.fileHdr != null) {
      oprot.writeFieldBegin(FILE_HDR_FIELD_DESC);
      this.fileHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    // Primitives are written every time, even when their presence bits are clear. A receiver
    // therefore always gets a value for these ids, 0 or false if they were never set.
    oprot.writeFieldBegin(PERMISSIONS_FIELD_DESC);
    oprot.writeI32(this.permissions);
    oprot.writeFieldEnd();
    if (this.fileName != null) {
      oprot.writeFieldBegin(FILE_NAME_FIELD_DESC);
      oprot.writeString(this.fileName);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(UID_FIELD_DESC);
    oprot.writeI32(this.uid);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(GID_FIELD_DESC);
    oprot.writeI32(this.gid);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(FILE_SIZE_FIELD_DESC);
    oprot.writeI64(this.fileSize);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HAS_CHECKSUMS_FIELD_DESC);
    oprot.writeBool(this.hasChecksums);
    oprot.writeFieldEnd();
    if (this.md5Checksum != null) {
      oprot.writeFieldBegin(MD5_CHECKSUM_FIELD_DESC);
      // writeBinary writes the buffer's readable bytes, from position to limit.
      oprot.writeBinary(this.md5Checksum);
      oprot.writeFieldEnd();
    }
    if (this.fileContentChecksum != null) {
      oprot.writeFieldBegin(FILE_CONTENT_CHECKSUM_FIELD_DESC);
      oprot.writeBinary(this.fileContentChecksum);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(ALIGNMENT_MODE_FIELD_DESC);
    oprot.writeI32(this.alignmentMode);
    oprot.writeFieldEnd();
    if (this.alignmentTable != null) {
      oprot.writeFieldBegin(ALIGNMENT_TABLE_FIELD_DESC);
      oprot.writeBinary(this.alignmentTable);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(NUM_SUBLISTS_FIELD_DESC);
    oprot.writeI32(this.numSublists);
    oprot.writeFieldEnd();
    if (this.baseSnapshotFileGlobalId != null) {
      oprot.writeFieldBegin(BASE_SNAPSHOT_FILE_GLOBAL_ID_FIELD_DESC);
      this.baseSnapshotFileGlobalId.write(oprot);
      oprot.writeFieldEnd();
    }
    // The STOP marker is what makes a reader's loop end. Without it, read would go on decoding
    // past this struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Lists every field in id order. Null object fields print as "null", and primitives print
    // their values whatever their presence bits say.
    StringBuilder sb = new StringBuilder("CloudReplFileObject(");
    boolean first = true;

    sb.append("commonHdr:");
    if (this.commonHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.commonHdr);
    }
    // first is set to false after each field, so every field after commonHdr is preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileHdr:");
    if (this.fileHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.fileHdr);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("permissions:");
    sb.append(this.permissions);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileName:");
    if (this.fileName == null) {
      sb.append("null");
    } else {
      sb.append(this.fileName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("uid:");
    sb.append(this.uid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("gid:");
    sb.append(this.gid);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileSize:");
    sb.append(this.fileSize);
    first = false;
    if (!first) sb.append(", ");
    sb.append("hasChecksums:");
    sb.append(this.hasChecksums);
    first = false;
    if (!first) sb.append(", ");
    sb.append("md5Checksum:");
    if (this.md5Checksum == null) {
      sb.append("null");
    } else {
      // Binary fields are formatted through TBaseHelper.toString, not printed as ByteBuffer
      // objects.
      TBaseHelper.toString(this.md5Checksum, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileContentChecksum:");
    if (this.fileContentChecksum == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.fileContentChecksum, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("alignmentMode:");
    sb.append(this.alignmentMode);
    first = false;
    if (!first) sb.append(", ");
    sb.append("alignmentTable:");
    if (this.alignmentTable == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.alignmentTable, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("numSublists:");
    sb.append(this.numSublists);
    first = false;
    if (!first) sb.append(", ");
    sb.append("baseSnapshotFileGlobalId:");
    if (this.baseSnapshotFileGlobalId == null) {
      sb.append("null");
    } else {
      sb.append(this.baseSnapshotFileGlobalId);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write. It is empty, so no field combination is rejected.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization writes this struct's compact-protocol encoding straight into the object
   * stream. A TException is wrapped in an IOException because writeObject may only throw
   * IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Rebuilds the object from the compact encoding written by writeObject. Protocol errors come out
   * as IOException, with the TException as the cause.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the bit vector must be created here.
      __isset_bit_vector = new BitSet(1);
      // read starts from the state left by deserialization, with every field default and no
      // presence bits set, so only the fields in the stream become present.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
