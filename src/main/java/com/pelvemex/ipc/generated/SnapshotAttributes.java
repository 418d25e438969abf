/*
 * Holds the attributes of one snapshot record as a Thrift struct of 32 numbered fields, and moves
 * it to and from any TProtocol. A reference-typed field counts as set when it is non-null. Each of
 * the 16 primitive fields records whether it is set in a shared BitSet, which the setters, unset
 * methods, read, the copy constructor and clear all update. read fills fields by id and skips
 * unknown or mistyped ones, while write emits the non-null references, every primitive, and then a
 * stop marker. equals, compareTo, deepCopy, the _Fields lookup and metaDataMap give field-level
 * and reflective access, and Java serialization goes through the compact protocol.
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
 * Implementing TBase lets Thrift transports, TBaseHelper comparisons and metadata lookups treat
 * this struct like any other, keyed by the _Fields enum declared below. Serializable is served by
 * the private writeObject and readObject further down, which encode the struct with the Thrift
 * compact protocol instead of writing the Java fields directly.
 */
public class SnapshotAttributes implements TBase<SnapshotAttributes, SnapshotAttributes._Fields>, Serializable, Cloneable {
  /**
   * Only write uses this descriptor, passing it to writeStructBegin. read calls readStructBegin
   * but ignores its result, so an incoming struct is matched by its field ids and never by this
   * name.
   */
  private static final TStruct STRUCT_DESC = new TStruct("SnapshotAttributes");

  /**
   * Each descriptor holds the wire name, a type byte and the field id, and write passes it to
   * writeFieldBegin. The type byte must match the TType that read checks for the same id. For
   * example, read accepts field 1 only as TType.STRING, and 11 is used for every string field
   * here. If an id changes in this table but not in read's case labels and in _Fields, a value
   * written by one side lands in the wrong field or is skipped on the other side.
   */
  private static final TField SNAPSHOT_NAME_FIELD_DESC = new TField("snapshotName", (byte) 11, (short) 1);
  private static final TField SNAPSHOT_CREATOR_FIELD_DESC = new TField("snapshotCreator", (byte) 11, (short) 2);
  private static final TField VM_NAME_FIELD_DESC = new TField("vmName", (byte) 11, (short) 3);
  private static final TField VM_ID_FIELD_DESC = new TField("vmId", (byte) 11, (short) 4);
  /**
   * Type byte 2 is used for every boolean field (ids 5, 14, 15, 16 and 27), and read checks each
   * of them against TType.BOOL. The byte is fixed here, but the value is written for every call
   * whether or not its isset bit is on.
   */
  private static final TField VMWARE_SNAPSHOT_TAKEN_FIELD_DESC = new TField("vmwareSnapshotTaken", (byte) 2, (short) 5);
  /**
   * Type byte 10 marks the 64-bit fields, which read only accepts under TType.I64. These are all
   * the long-typed members: times in milliseconds, space totals, retention minutes and the two id
   * fields.
   */
  private static final TField CREATION_TIME_MS_FIELD_DESC = new TField("creationTimeMs", (byte) 10, (short) 6);
  private static final TField EXPIRATION_TIME_MS_FIELD_DESC = new TField("expirationTimeMs", (byte) 10, (short) 7);
  /**
   * Type byte 8 is the 32-bit integer code, which read checks as TType.I32. The four enum-typed
   * fields (ids 9, 10, 11 and 20) use the same byte because write sends them as getValue() ints
   * and read turns the int back with findByValue.
   */
  private static final TField NUM_CLONE_REFERENCES_FIELD_DESC = new TField("numCloneReferences", (byte) 8, (short) 8);
  private static final TField DELETION_POLICY_FIELD_DESC = new TField("deletionPolicy", (byte) 8, (short) 9);
  private static final TField SNAPSHOT_KIND_FIELD_DESC = new TField("snapshotKind", (byte) 8, (short) 10);
  private static final TField ERROR_CODE_FIELD_DESC = new TField("errorCode", (byte) 8, (short) 11);
  private static final TField TOTAL_LOGICAL_SPACE_USED_FIELD_DESC = new TField("totalLogicalSpaceUsed", (byte) 10, (short) 12);
  private static final TField VM_SNAPSHOT_ID_FIELD_DESC = new TField("vmSnapshotId", (byte) 11, (short) 13);
  private static final TField VM_IS_TEMPLATE_FIELD_DESC = new TField("vmIsTemplate", (byte) 2, (short) 14);
  private static final TField IS_REPLICA_FIELD_DESC = new TField("isReplica", (byte) 2, (short) 15);
  private static final TField IS_COLLAPSED_FIELD_DESC = new TField("isCollapsed", (byte) 2, (short) 16);
  private static final TField REPLICA_RETENTION_MINUTES_FIELD_DESC = new TField("replicaRetentionMinutes", (byte) 10, (short) 17);
  /**
   * Type byte 15 marks a list field and says nothing about the element type. That type travels
   * separately in the TList header that write builds: I64 for fileIds and STRING for filePaths.
   */
  private static final TField FILE_IDS_FIELD_DESC = new TField("fileIds", (byte) 15, (short) 18);
  private static final TField FILE_PATHS_FIELD_DESC = new TField("filePaths", (byte) 15, (short) 19);
  private static final TField DELETION_STATE_FIELD_DESC = new TField("deletionState", (byte) 8, (short) 20);
  private static final TField VCENTER_INSTANCE_UUID_FIELD_DESC = new TField("vcenterInstanceUUID", (byte) 11, (short) 21);
  /**
   * Type byte 12 marks a nested struct. The field header only frames it, and the nested object's
   * own read and write handle its contents, as happens for ids 22 and 24.
   */
  private static final TField SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("snapshotGlobalId", (byte) 12, (short) 22);
  private static final TField LAST_UPDATE_TIME_MS_FIELD_DESC = new TField("lastUpdateTimeMs", (byte) 10, (short) 23);
  private static final TField SNAPSHOT_FORMAT_INFO_FIELD_DESC = new TField("snapshotFormatInfo", (byte) 12, (short) 24);
  private static final TField SNAPSHOT_ID_FIELD_DESC = new TField("snapshotId", (byte) 10, (short) 25);
  private static final TField TOTAL_PHYSICAL_SPACE_USED_FIELD_DESC = new TField("totalPhysicalSpaceUsed", (byte) 10, (short) 26);
  private static final TField INCOMPLETE_VM_FIELD_DESC = new TField("incompleteVm", (byte) 2, (short) 27);
  private static final TField SNAPSHOT_TAG_FIELD_DESC = new TField("snapshotTag", (byte) 11, (short) 28);
  private static final TField SYNC_REPL_ID_FIELD_DESC = new TField("syncReplId", (byte) 10, (short) 29);
  private static final TField CLOUDREPL_INFO_TAG_FIELD_DESC = new TField("cloudreplInfoTag", (byte) 11, (short) 30);
  private static final TField CLOUD_SNAPSHOT_RESTORE_TIME_MS_FIELD_DESC = new TField("cloudSnapshotRestoreTimeMs", (byte) 10, (short) 31);
  private static final TField TOTAL_LOGICAL_SPACE_USED_MAPPED_FIELD_DESC = new TField("totalLogicalSpaceUsedMapped", (byte) 10, (short) 32);

  /**
   * Reference fields are public and can be assigned directly. Their set state is simply non-null,
   * so a direct assignment marks them set or unset with no further bookkeeping, and write and
   * equals react to it at once.
   */
  public String snapshotName;
  public String snapshotCreator;
  public String vmName;
  public String vmId;
  /**
   * Primitive fields are public too, but assigning one directly does not touch its bit in
   * __isset_bit_vector. isSetVmwareSnapshotTaken and compareTo would then still report the old set
   * state. Use the setter, which writes the value and the bit together.
   */
  public boolean vmwareSnapshotTaken;
  public long creationTimeMs;
  public long expirationTimeMs;
  public int numCloneReferences;
  /**
   * The four enum-typed fields are reference fields, so null means unset. Their wire form is the
   * int from getValue, and read maps an incoming int back through findByValue.
   */
  public SnapshotDeletionPolicy deletionPolicy;
  public SnapshotKind snapshotKind;
  public SnapshotErrorCode errorCode;
  public long totalLogicalSpaceUsed;
  public String vmSnapshotId;
  public boolean vmIsTemplate;
  public boolean isReplica;
  public boolean isCollapsed;
  public long replicaRetentionMinutes;
  /**
   * fileIds and filePaths hold whatever List they are given. setFileIds, setFieldValue and the
   * all-arguments constructor store the caller's list itself, so later changes the caller makes to
   * that list show up here. Only the copy constructor builds a separate ArrayList.
   */
  public List<Long> fileIds;
  public List<String> filePaths;
  public SnapshotDeletionState deletionState;
  public String vcenterInstanceUUID;
  /**
   * The two struct-typed fields are held by reference through their setters. deepCopy and the copy
   * constructor instead copy them with their own copy constructors, so a copied SnapshotAttributes
   * shares no nested object with its source.
   */
  public SnapshotGlobalId snapshotGlobalId;
  public long lastUpdateTimeMs;
  public SnapshotFormatInfo snapshotFormatInfo;
  public long snapshotId;
  public long totalPhysicalSpaceUsed;
  public boolean incompleteVm;
  public String snapshotTag;
  public long syncReplId;
  public String cloudreplInfoTag;
  public long cloudSnapshotRestoreTimeMs;
  public long totalLogicalSpaceUsedMapped;

  /**
   * After this constructor every reference is null, every primitive is zero or false and the
   * BitSet is empty, so isSet reports false for all 32 fields. An instance built this way is the
   * usual target for read.
   */
  public SnapshotAttributes() {
  }

  /**
   * Parameters follow field ids 1 to 32 in order. Every primitive argument ends up marked as set,
   * even a zero or false one, while each reference argument counts as set only if it is non-null.
   * List arguments are stored as given, not copied.
   */
  public SnapshotAttributes(
      String snapshotName,
      String snapshotCreator,
      String vmName,
      String vmId,
      boolean vmwareSnapshotTaken,
      long creationTimeMs,
      long expirationTimeMs,
      int numCloneReferences,
      SnapshotDeletionPolicy deletionPolicy,
      SnapshotKind snapshotKind,
      SnapshotErrorCode errorCode,
      long totalLogicalSpaceUsed,
      String vmSnapshotId,
      boolean vmIsTemplate,
      boolean isReplica,
      boolean isCollapsed,
      long replicaRetentionMinutes,
      List<Long> fileIds,
      List<String> filePaths,
      SnapshotDeletionState deletionState,
      String vcenterInstanceUUID,
      SnapshotGlobalId snapshotGlobalId,
      long lastUpdateTimeMs,
      SnapshotFormatInfo snapshotFormatInfo,
      long snapshotId,
      long totalPhysicalSpaceUsed,
      boolean incompleteVm,
      String snapshotTag,
      long syncReplId,
      String cloudreplInfoTag,
      long cloudSnapshotRestoreTimeMs,
      long totalLogicalSpaceUsedMapped)
  {
    // this() runs the no-argument constructor, and the field initializer for __isset_bit_vector
    // runs as part of that chain. The BitSet therefore exists before the setXxxIsSet calls below
    // write to it.
    this();
    this.snapshotName = snapshotName;
    this.snapshotCreator = snapshotCreator;
    this.vmName = vmName;
    this.vmId = vmId;
    this.vmwareSnapshotTaken = vmwareSnapshotTaken;
    // The bit is set no matter what value is passed. For example, a vmwareSnapshotTaken of false
    // still leaves isSetVmwareSnapshotTaken() returning true, which then affects compareTo against
    // an instance where the field was never set.
    setVmwareSnapshotTakenIsSet(true);
    this.creationTimeMs = creationTimeMs;
    setCreationTimeMsIsSet(true);
    this.expirationTimeMs = expirationTimeMs;
    setExpirationTimeMsIsSet(true);
    this.numCloneReferences = numCloneReferences;
    setNumCloneReferencesIsSet(true);
    this.deletionPolicy = deletionPolicy;
    this.snapshotKind = snapshotKind;
    this.errorCode = errorCode;
    this.totalLogicalSpaceUsed = totalLogicalSpaceUsed;
    setTotalLogicalSpaceUsedIsSet(true);
    this.vmSnapshotId = vmSnapshotId;
    this.vmIsTemplate = vmIsTemplate;
    setVmIsTemplateIsSet(true);
    this.isReplica = isReplica;
    setIsReplicaIsSet(true);
    this.isCollapsed = isCollapsed;
    setIsCollapsedIsSet(true);
    this.replicaRetentionMinutes = replicaRetentionMinutes;
    setReplicaRetentionMinutesIsSet(true);
    // Both lists are aliased, not copied, so the caller and this object share the same List
    // instances from here on.
    this.fileIds = fileIds;
    this.filePaths = filePaths;
    this.deletionState = deletionState;
    this.vcenterInstanceUUID = vcenterInstanceUUID;
    this.snapshotGlobalId = snapshotGlobalId;
    this.lastUpdateTimeMs = lastUpdateTimeMs;
    setLastUpdateTimeMsIsSet(true);
    this.snapshotFormatInfo = snapshotFormatInfo;
    this.snapshotId = snapshotId;
    setSnapshotIdIsSet(true);
    this.totalPhysicalSpaceUsed = totalPhysicalSpaceUsed;
    setTotalPhysicalSpaceUsedIsSet(true);
    this.incompleteVm = incompleteVm;
    setIncompleteVmIsSet(true);
    this.snapshotTag = snapshotTag;
    this.syncReplId = syncReplId;
    setSyncReplIdIsSet(true);
    this.cloudreplInfoTag = cloudreplInfoTag;
    this.cloudSnapshotRestoreTimeMs = cloudSnapshotRestoreTimeMs;
    setCloudSnapshotRestoreTimeMsIsSet(true);
    this.totalLogicalSpaceUsedMapped = totalLogicalSpaceUsedMapped;
    setTotalLogicalSpaceUsedMappedIsSet(true);
  }

  /**
   * Builds an independent copy. Presence bits are copied as a whole, Strings and enum values are
   * shared, lists are rebuilt into new ArrayLists, and nested structs are copied through their own
   * copy constructors. If other is null, the first access to other.__isset_bit_vector throws
   * NullPointerException.
   */
  public SnapshotAttributes(SnapshotAttributes other) {
    // Clearing and then OR-ing copies the other object's presence bits exactly. For example, if
    // other has only bits 1 and 9 set (creationTimeMs and lastUpdateTimeMs), this object ends with
    // exactly bits 1 and 9 set.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Strings are immutable, so sharing the same instance is enough. When the source field is null
    // the branch is skipped and the field here stays null, so unset stays unset.
    if (other.isSetSnapshotName()) {
      this.snapshotName = other.snapshotName;
    }
    if (other.isSetSnapshotCreator()) {
      this.snapshotCreator = other.snapshotCreator;
    }
    if (other.isSetVmName()) {
      this.vmName = other.vmName;
    }
    if (other.isSetVmId()) {
      this.vmId = other.vmId;
    }
    // Primitive values are copied whether or not they are set. Their set state has already come
    // across with the BitSet above, so an unset field in other stays unset here even though its
    // value is copied too.
    this.vmwareSnapshotTaken = other.vmwareSnapshotTaken;
    this.creationTimeMs = other.creationTimeMs;
    this.expirationTimeMs = other.expirationTimeMs;
    this.numCloneReferences = other.numCloneReferences;
    // Enum-typed fields are copied by reference, and the copy shares the same constant as the
    // source.
    if (other.isSetDeletionPolicy()) {
      this.deletionPolicy = other.deletionPolicy;
    }
    if (other.isSetSnapshotKind()) {
      this.snapshotKind = other.snapshotKind;
    }
    if (other.isSetErrorCode()) {
      this.errorCode = other.errorCode;
    }
    this.totalLogicalSpaceUsed = other.totalLogicalSpaceUsed;
    if (other.isSetVmSnapshotId()) {
      this.vmSnapshotId = other.vmSnapshotId;
    }
    this.vmIsTemplate = other.vmIsTemplate;
    this.isReplica = other.isReplica;
    this.isCollapsed = other.isCollapsed;
    this.replicaRetentionMinutes = other.replicaRetentionMinutes;
    // A new ArrayList receives the same elements in the same order. Adding to or removing from one
    // list afterwards does not affect the other, while the boxed Long elements themselves are
    // shared.
    if (other.isSetFileIds()) {
      List<Long> __this__fileIds = new ArrayList<Long>();
      for (Long other_element : other.fileIds) {
        __this__fileIds.add(other_element);
      }
      this.fileIds = __this__fileIds;
    }
    if (other.isSetFilePaths()) {
      List<String> __this__filePaths = new ArrayList<String>();
      for (String other_element : other.filePaths) {
        __this__filePaths.add(other_element);
      }
      this.filePaths = __this__filePaths;
    }
    if (other.isSetDeletionState()) {
      this.deletionState = other.deletionState;
    }
    if (other.isSetVcenterInstanceUUID()) {
      this.vcenterInstanceUUID = other.vcenterInstanceUUID;
    }
    if (other.isSetSnapshotGlobalId()) {
      // Each nested struct is copied through its own copy constructor, so changing the copy's
      // snapshotGlobalId leaves the source's unchanged. The guard keeps a null source from
      // reaching that constructor.
      this.snapshotGlobalId = new SnapshotGlobalId(other.snapshotGlobalId);
    }
    this.lastUpdateTimeMs = other.lastUpdateTimeMs;
    if (other.isSetSnapshotFormatInfo()) {
      this.snapshotFormatInfo = new SnapshotFormatInfo(other.snapshotFormatInfo);
    }
    this.snapshotId = other.snapshotId;
    this.totalPhysicalSpaceUsed = other.totalPhysicalSpaceUsed;
    this.incompleteVm = other.incompleteVm;
    if (other.isSetSnapshotTag()) {
      this.snapshotTag = other.snapshotTag;
    }
    this.syncReplId = other.syncReplId;
    if (other.isSetCloudreplInfoTag()) {
      this.cloudreplInfoTag = other.cloudreplInfoTag;
    }
    this.cloudSnapshotRestoreTimeMs = other.cloudSnapshotRestoreTimeMs;
    this.totalLogicalSpaceUsedMapped = other.totalLogicalSpaceUsedMapped;
  }

  /**
   * Returns a fresh object built by the copy constructor above, so the result shares no list or
   * nested struct with this one.
   */
  public SnapshotAttributes deepCopy() {
    return new SnapshotAttributes(this);
  }

  /**
   * Puts every field back in its no-argument-constructor state: references to null, primitives to
   * zero or false, all 16 presence bits off. Afterwards isSet returns false for every field, yet
   * write still emits the zero primitives.
   */
  public void clear() {
    this.snapshotName = null;
    this.snapshotCreator = null;
    this.vmName = null;
    this.vmId = null;
    // Both the bit and the value are reset. Clearing only the bit would leave the old value in
    // place, and write, equals and toString read the value regardless of the bit.
    setVmwareSnapshotTakenIsSet(false);
    this.vmwareSnapshotTaken = false;
    setCreationTimeMsIsSet(false);
    this.creationTimeMs = 0;
    setExpirationTimeMsIsSet(false);
    this.expirationTimeMs = 0;
    setNumCloneReferencesIsSet(false);
    this.numCloneReferences = 0;
    this.deletionPolicy = null;
    this.snapshotKind = null;
    this.errorCode = null;
    setTotalLogicalSpaceUsedIsSet(false);
    this.totalLogicalSpaceUsed = 0;
    this.vmSnapshotId = null;
    setVmIsTemplateIsSet(false);
    this.vmIsTemplate = false;
    setIsReplicaIsSet(false);
    this.isReplica = false;
    setIsCollapsedIsSet(false);
    this.isCollapsed = false;
    setReplicaRetentionMinutesIsSet(false);
    this.replicaRetentionMinutes = 0;
    this.fileIds = null;
    this.filePaths = null;
    this.deletionState = null;
    this.vcenterInstanceUUID = null;
    this.snapshotGlobalId = null;
    setLastUpdateTimeMsIsSet(false);
    this.lastUpdateTimeMs = 0;
    this.snapshotFormatInfo = null;
    setSnapshotIdIsSet(false);
    this.snapshotId = 0;
    setTotalPhysicalSpaceUsedIsSet(false);
    this.totalPhysicalSpaceUsed = 0;
    setIncompleteVmIsSet(false);
    this.incompleteVm = false;
    this.snapshotTag = null;
    setSyncReplIdIsSet(false);
    this.syncReplId = 0;
    this.cloudreplInfoTag = null;
    setCloudSnapshotRestoreTimeMsIsSet(false);
    this.cloudSnapshotRestoreTimeMs = 0;
    setTotalLogicalSpaceUsedMappedIsSet(false);
    this.totalLogicalSpaceUsedMapped = 0;
  }

  public String getSnapshotName() {
    return this.snapshotName;
  }

  /**
   * Returns this so that setters can be chained. Passing null stores null, which also makes the
   * field unset, the same as unsetSnapshotName.
   */
  public SnapshotAttributes setSnapshotName(String snapshotName) {
    this.snapshotName = snapshotName;
    return this;
  }

  public void unsetSnapshotName() {
    this.snapshotName = null;
  }

  /** Returns true if field snapshotName is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotName() {
    // Only null means unset for String fields, so an empty string still counts as set. It is also
    // written on the wire and compared in equals.
    return this.snapshotName != null;
  }

  /**
   * For reference fields, passing true has no effect because there is no separate flag to raise;
   * only passing false does anything, and it nulls the field. The same rule holds for every other
   * reference field's setXxxIsSet method.
   */
  public void setSnapshotNameIsSet(boolean value) {
    if (!value) {
      this.snapshotName = null;
    }
  }

  public String getSnapshotCreator() {
    return this.snapshotCreator;
  }

  public SnapshotAttributes setSnapshotCreator(String snapshotCreator) {
    this.snapshotCreator = snapshotCreator;
    return this;
  }

  public void unsetSnapshotCreator() {
    this.snapshotCreator = null;
  }

  /** Returns true if field snapshotCreator is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotCreator() {
    return this.snapshotCreator != null;
  }

  public void setSnapshotCreatorIsSet(boolean value) {
    if (!value) {
      this.snapshotCreator = null;
    }
  }

  public String getVmName() {
    return this.vmName;
  }

  public SnapshotAttributes setVmName(String vmName) {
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

  public String getVmId() {
    return this.vmId;
  }

  public SnapshotAttributes setVmId(String vmId) {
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

  public void setVmIdIsSet(boolean value) {
    if (!value) {
      this.vmId = null;
    }
  }

  public boolean isVmwareSnapshotTaken() {
    return this.vmwareSnapshotTaken;
  }

  /**
   * The value is stored before the bit is raised. Both steps are needed, because assigning only
   * the public field would leave isSetVmwareSnapshotTaken() false.
   */
  public SnapshotAttributes setVmwareSnapshotTaken(boolean vmwareSnapshotTaken) {
    this.vmwareSnapshotTaken = vmwareSnapshotTaken;
    setVmwareSnapshotTakenIsSet(true);
    return this;
  }

  public void unsetVmwareSnapshotTaken() {
    // Only the bit is cleared and the stored value stays. After setCreationTimeMs(5) followed by
    // unsetCreationTimeMs(), getCreationTimeMs() still returns 5, and write still sends 5, while
    // isSetCreationTimeMs() returns false.
    __isset_bit_vector.clear(__VMWARESNAPSHOTTAKEN_ISSET_ID);
  }

  /** Returns true if field vmwareSnapshotTaken is set (has been assigned a value) and false otherwise */
  public boolean isSetVmwareSnapshotTaken() {
    // Presence for primitives is read only from the BitSet, at the index given by the matching
    // __..._ISSET_ID constant, and never from the value. A field set to 0 therefore counts as set.
    return __isset_bit_vector.get(__VMWARESNAPSHOTTAKEN_ISSET_ID);
  }

  public void setVmwareSnapshotTakenIsSet(boolean value) {
    __isset_bit_vector.set(__VMWARESNAPSHOTTAKEN_ISSET_ID, value);
  }

  public long getCreationTimeMs() {
    return this.creationTimeMs;
  }

  public SnapshotAttributes setCreationTimeMs(long creationTimeMs) {
    this.creationTimeMs = creationTimeMs;
    setCreationTimeMsIsSet(true);
    return this;
  }

  public void unsetCreationTimeMs() {
    __isset_bit_vector.clear(__CREATIONTIMEMS_ISSET_ID);
  }

  /** Returns true if field creationTimeMs is set (has been assigned a value) and false otherwise */
  public boolean isSetCreationTimeMs() {
    return __isset_bit_vector.get(__CREATIONTIMEMS_ISSET_ID);
  }

  /**
   * Passing true marks the field as set without changing its value. Passing false behaves like
   * unsetCreationTimeMs. read and the setters call this after storing a value.
   */
  public void setCreationTimeMsIsSet(boolean value) {
    __isset_bit_vector.set(__CREATIONTIMEMS_ISSET_ID, value);
  }

  public long getExpirationTimeMs() {
    return this.expirationTimeMs;
  }

  public SnapshotAttributes setExpirationTimeMs(long expirationTimeMs) {
    this.expirationTimeMs = expirationTimeMs;
    setExpirationTimeMsIsSet(true);
    return this;
  }

  public void unsetExpirationTimeMs() {
    __isset_bit_vector.clear(__EXPIRATIONTIMEMS_ISSET_ID);
  }

  /** Returns true if field expirationTimeMs is set (has been assigned a value) and false otherwise */
  public boolean isSetExpirationTimeMs() {
    return __isset_bit_vector.get(__EXPIRATIONTIMEMS_ISSET_ID);
  }

  public void setExpirationTimeMsIsSet(boolean value) {
    __isset_bit_vector.set(__EXPIRATIONTIMEMS_ISSET_ID, value);
  }

  public int getNumCloneReferences() {
    return this.numCloneReferences;
  }

  /**
   * The int is stored and marked set whatever its sign. Nothing here limits the range, so negative
   * counts pass through to write unchanged.
   */
  public SnapshotAttributes setNumCloneReferences(int numCloneReferences) {
    this.numCloneReferences = numCloneReferences;
    setNumCloneReferencesIsSet(true);
    return this;
  }

  public void unsetNumCloneReferences() {
    __isset_bit_vector.clear(__NUMCLONEREFERENCES_ISSET_ID);
  }

  /** Returns true if field numCloneReferences is set (has been assigned a value) and false otherwise */
  public boolean isSetNumCloneReferences() {
    return __isset_bit_vector.get(__NUMCLONEREFERENCES_ISSET_ID);
  }

  public void setNumCloneReferencesIsSet(boolean value) {
    __isset_bit_vector.set(__NUMCLONEREFERENCES_ISSET_ID, value);
  }

  /**
   * 
   * @see SnapshotDeletionPolicy
   */
  public SnapshotDeletionPolicy getDeletionPolicy() {
    return this.deletionPolicy;
  }

  /**
   * 
   * @see SnapshotDeletionPolicy
   */
  public SnapshotAttributes setDeletionPolicy(SnapshotDeletionPolicy deletionPolicy) {
    // Stores the constant as given. Passing null unsets the field, and write will then leave out
    // field 9 altogether.
    this.deletionPolicy = deletionPolicy;
    return this;
  }

  public void unsetDeletionPolicy() {
    this.deletionPolicy = null;
  }

  /** Returns true if field deletionPolicy is set (has been assigned a value) and false otherwise */
  public boolean isSetDeletionPolicy() {
    return this.deletionPolicy != null;
  }

  public void setDeletionPolicyIsSet(boolean value) {
    if (!value) {
      this.deletionPolicy = null;
    }
  }

  /**
   * 
   * @see SnapshotKind
   */
  public SnapshotKind getSnapshotKind() {
    return this.snapshotKind;
  }

  /**
   * 
   * @see SnapshotKind
   */
  public SnapshotAttributes setSnapshotKind(SnapshotKind snapshotKind) {
    this.snapshotKind = snapshotKind;
    return this;
  }

  public void unsetSnapshotKind() {
    this.snapshotKind = null;
  }

  /** Returns true if field snapshotKind is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotKind() {
    return this.snapshotKind != null;
  }

  public void setSnapshotKindIsSet(boolean value) {
    if (!value) {
      this.snapshotKind = null;
    }
  }

  /**
   * 
   * @see SnapshotErrorCode
   */
  public SnapshotErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * 
   * @see SnapshotErrorCode
   */
  public SnapshotAttributes setErrorCode(SnapshotErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  public void unsetErrorCode() {
    this.errorCode = null;
  }

  /** Returns true if field errorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return this.errorCode != null;
  }

  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.errorCode = null;
    }
  }

  public long getTotalLogicalSpaceUsed() {
    return this.totalLogicalSpaceUsed;
  }

  /**
   * Stores the long and raises bit 4, which is the index __TOTALLOGICALSPACEUSED_ISSET_ID assigns
   * to this field.
   */
  public SnapshotAttributes setTotalLogicalSpaceUsed(long totalLogicalSpaceUsed) {
    this.totalLogicalSpaceUsed = totalLogicalSpaceUsed;
    setTotalLogicalSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalLogicalSpaceUsed() {
    __isset_bit_vector.clear(__TOTALLOGICALSPACEUSED_ISSET_ID);
  }

  /** Returns true if field totalLogicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLogicalSpaceUsed() {
    return __isset_bit_vector.get(__TOTALLOGICALSPACEUSED_ISSET_ID);
  }

  public void setTotalLogicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALLOGICALSPACEUSED_ISSET_ID, value);
  }

  public String getVmSnapshotId() {
    return this.vmSnapshotId;
  }

  public SnapshotAttributes setVmSnapshotId(String vmSnapshotId) {
    this.vmSnapshotId = vmSnapshotId;
    return this;
  }

  public void unsetVmSnapshotId() {
    this.vmSnapshotId = null;
  }

  /** Returns true if field vmSnapshotId is set (has been assigned a value) and false otherwise */
  public boolean isSetVmSnapshotId() {
    return this.vmSnapshotId != null;
  }

  public void setVmSnapshotIdIsSet(boolean value) {
    if (!value) {
      this.vmSnapshotId = null;
    }
  }

  public boolean isVmIsTemplate() {
    return this.vmIsTemplate;
  }

  public SnapshotAttributes setVmIsTemplate(boolean vmIsTemplate) {
    this.vmIsTemplate = vmIsTemplate;
    setVmIsTemplateIsSet(true);
    return this;
  }

  public void unsetVmIsTemplate() {
    __isset_bit_vector.clear(__VMISTEMPLATE_ISSET_ID);
  }

  /** Returns true if field vmIsTemplate is set (has been assigned a value) and false otherwise */
  public boolean isSetVmIsTemplate() {
    return __isset_bit_vector.get(__VMISTEMPLATE_ISSET_ID);
  }

  public void setVmIsTemplateIsSet(boolean value) {
    __isset_bit_vector.set(__VMISTEMPLATE_ISSET_ID, value);
  }

  public boolean isIsReplica() {
    return this.isReplica;
  }

  public SnapshotAttributes setIsReplica(boolean isReplica) {
    this.isReplica = isReplica;
    setIsReplicaIsSet(true);
    return this;
  }

  public void unsetIsReplica() {
    __isset_bit_vector.clear(__ISREPLICA_ISSET_ID);
  }

  /** Returns true if field isReplica is set (has been assigned a value) and false otherwise */
  public boolean isSetIsReplica() {
    return __isset_bit_vector.get(__ISREPLICA_ISSET_ID);
  }

  public void setIsReplicaIsSet(boolean value) {
    __isset_bit_vector.set(__ISREPLICA_ISSET_ID, value);
  }

  public boolean isIsCollapsed() {
    return this.isCollapsed;
  }

  public SnapshotAttributes setIsCollapsed(boolean isCollapsed) {
    this.isCollapsed = isCollapsed;
    setIsCollapsedIsSet(true);
    return this;
  }

  public void unsetIsCollapsed() {
    __isset_bit_vector.clear(__ISCOLLAPSED_ISSET_ID);
  }

  /** Returns true if field isCollapsed is set (has been assigned a value) and false otherwise */
  public boolean isSetIsCollapsed() {
    return __isset_bit_vector.get(__ISCOLLAPSED_ISSET_ID);
  }

  public void setIsCollapsedIsSet(boolean value) {
    __isset_bit_vector.set(__ISCOLLAPSED_ISSET_ID, value);
  }

  public long getReplicaRetentionMinutes() {
    return this.replicaRetentionMinutes;
  }

  public SnapshotAttributes setReplicaRetentionMinutes(long replicaRetentionMinutes) {
    this.replicaRetentionMinutes = replicaRetentionMinutes;
    setReplicaRetentionMinutesIsSet(true);
    return this;
  }

  public void unsetReplicaRetentionMinutes() {
    __isset_bit_vector.clear(__REPLICARETENTIONMINUTES_ISSET_ID);
  }

  /** Returns true if field replicaRetentionMinutes is set (has been assigned a value) and false otherwise */
  public boolean isSetReplicaRetentionMinutes() {
    return __isset_bit_vector.get(__REPLICARETENTIONMINUTES_ISSET_ID);
  }

  public void setReplicaRetentionMinutesIsSet(boolean value) {
    __isset_bit_vector.set(__REPLICARETENTIONMINUTES_ISSET_ID, value);
  }

  public int getFileIdsSize() {
    // Returns 0 both when the list is unset and when it is empty, so the size cannot tell the two
    // apart. isSetFileIds can: for example, null and an empty list both give 0 here, but only the
    // empty list makes isSetFileIds() true.
    return (this.fileIds == null) ? 0 : this.fileIds.size();
  }

  public Iterator<Long> getFileIdsIterator() {
    // Unlike the size method, this returns null when the list is unset, so callers have to check
    // for null before iterating.
    return (this.fileIds == null) ? null : this.fileIds.iterator();
  }

  public void addToFileIds(long elem) {
    // The list is created on first use. Adding to an unset field therefore also sets it: after
    // clear(), addToFileIds(7) leaves fileIds equal to [7] and isSetFileIds() returning true.
    if (this.fileIds == null) {
      this.fileIds = new ArrayList<Long>();
    }
    // The primitive long is autoboxed to Long. If fileIds was supplied by a caller, the element is
    // added to that caller's list.
    this.fileIds.add(elem);
  }

  public List<Long> getFileIds() {
    return this.fileIds;
  }

  public SnapshotAttributes setFileIds(List<Long> fileIds) {
    this.fileIds = fileIds;
    return this;
  }

  public void unsetFileIds() {
    this.fileIds = null;
  }

  /** Returns true if field fileIds is set (has been assigned a value) and false otherwise */
  public boolean isSetFileIds() {
    return this.fileIds != null;
  }

  public void setFileIdsIsSet(boolean value) {
    if (!value) {
      this.fileIds = null;
    }
  }

  public int getFilePathsSize() {
    return (this.filePaths == null) ? 0 : this.filePaths.size();
  }

  public Iterator<String> getFilePathsIterator() {
    return (this.filePaths == null) ? null : this.filePaths.iterator();
  }

  public void addToFilePaths(String elem) {
    // Works like addToFileIds: the first add creates an ArrayList and so makes filePaths set. The
    // element is stored as given.
    if (this.filePaths == null) {
      this.filePaths = new ArrayList<String>();
    }
    this.filePaths.add(elem);
  }

  public List<String> getFilePaths() {
    return this.filePaths;
  }

  public SnapshotAttributes setFilePaths(List<String> filePaths) {
    // Stores the caller's list without copying it. Passing null unsets the field.
    this.filePaths = filePaths;
    return this;
  }

  public void unsetFilePaths() {
    this.filePaths = null;
  }

  /** Returns true if field filePaths is set (has been assigned a value) and false otherwise */
  public boolean isSetFilePaths() {
    return this.filePaths != null;
  }

  public void setFilePathsIsSet(boolean value) {
    if (!value) {
      this.filePaths = null;
    }
  }

  /**
   * 
   * @see SnapshotDeletionState
   */
  public SnapshotDeletionState getDeletionState() {
    return this.deletionState;
  }

  /**
   * 
   * @see SnapshotDeletionState
   */
  public SnapshotAttributes setDeletionState(SnapshotDeletionState deletionState) {
    this.deletionState = deletionState;
    return this;
  }

  public void unsetDeletionState() {
    this.deletionState = null;
  }

  /** Returns true if field deletionState is set (has been assigned a value) and false otherwise */
  public boolean isSetDeletionState() {
    return this.deletionState != null;
  }

  public void setDeletionStateIsSet(boolean value) {
    if (!value) {
      this.deletionState = null;
    }
  }

  public String getVcenterInstanceUUID() {
    return this.vcenterInstanceUUID;
  }

  public SnapshotAttributes setVcenterInstanceUUID(String vcenterInstanceUUID) {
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

  public SnapshotGlobalId getSnapshotGlobalId() {
    return this.snapshotGlobalId;
  }

  /**
   * Stores the nested struct by reference, unlike the copy constructor, so later changes made
   * through the caller's reference are visible here.
   */
  public SnapshotAttributes setSnapshotGlobalId(SnapshotGlobalId snapshotGlobalId) {
    this.snapshotGlobalId = snapshotGlobalId;
    return this;
  }

  public void unsetSnapshotGlobalId() {
    this.snapshotGlobalId = null;
  }

  /** Returns true if field snapshotGlobalId is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotGlobalId() {
    return this.snapshotGlobalId != null;
  }

  public void setSnapshotGlobalIdIsSet(boolean value) {
    if (!value) {
      this.snapshotGlobalId = null;
    }
  }

  public long getLastUpdateTimeMs() {
    return this.lastUpdateTimeMs;
  }

  public SnapshotAttributes setLastUpdateTimeMs(long lastUpdateTimeMs) {
    this.lastUpdateTimeMs = lastUpdateTimeMs;
    setLastUpdateTimeMsIsSet(true);
    return this;
  }

  public void unsetLastUpdateTimeMs() {
    __isset_bit_vector.clear(__LASTUPDATETIMEMS_ISSET_ID);
  }

  /** Returns true if field lastUpdateTimeMs is set (has been assigned a value) and false otherwise */
  public boolean isSetLastUpdateTimeMs() {
    return __isset_bit_vector.get(__LASTUPDATETIMEMS_ISSET_ID);
  }

  public void setLastUpdateTimeMsIsSet(boolean value) {
    __isset_bit_vector.set(__LASTUPDATETIMEMS_ISSET_ID, value);
  }

  public SnapshotFormatInfo getSnapshotFormatInfo() {
    return this.snapshotFormatInfo;
  }

  public SnapshotAttributes setSnapshotFormatInfo(SnapshotFormatInfo snapshotFormatInfo) {
    this.snapshotFormatInfo = snapshotFormatInfo;
    return this;
  }

  public void unsetSnapshotFormatInfo() {
    this.snapshotFormatInfo = null;
  }

  /** Returns true if field snapshotFormatInfo is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotFormatInfo() {
    return this.snapshotFormatInfo != null;
  }

  public void setSnapshotFormatInfoIsSet(boolean value) {
    if (!value) {
      this.snapshotFormatInfo = null;
    }
  }

  public long getSnapshotId() {
    return this.snapshotId;
  }

  public SnapshotAttributes setSnapshotId(long snapshotId) {
    this.snapshotId = snapshotId;
    setSnapshotIdIsSet(true);
    return this;
  }

  public void unsetSnapshotId() {
    __isset_bit_vector.clear(__SNAPSHOTID_ISSET_ID);
  }

  /** Returns true if field snapshotId is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotId() {
    return __isset_bit_vector.get(__SNAPSHOTID_ISSET_ID);
  }

  public void setSnapshotIdIsSet(boolean value) {
    __isset_bit_vector.set(__SNAPSHOTID_ISSET_ID, value);
  }

  public long getTotalPhysicalSpaceUsed() {
    return this.totalPhysicalSpaceUsed;
  }

  public SnapshotAttributes setTotalPhysicalSpaceUsed(long totalPhysicalSpaceUsed) {
    this.totalPhysicalSpaceUsed = totalPhysicalSpaceUsed;
    setTotalPhysicalSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalPhysicalSpaceUsed() {
    __isset_bit_vector.clear(__TOTALPHYSICALSPACEUSED_ISSET_ID);
  }

  /** Returns true if field totalPhysicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalPhysicalSpaceUsed() {
    return __isset_bit_vector.get(__TOTALPHYSICALSPACEUSED_ISSET_ID);
  }

  public void setTotalPhysicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALPHYSICALSPACEUSED_ISSET_ID, value);
  }

  public boolean isIncompleteVm() {
    return this.incompleteVm;
  }

  public SnapshotAttributes setIncompleteVm(boolean incompleteVm) {
    this.incompleteVm = incompleteVm;
    setIncompleteVmIsSet(true);
    return this;
  }

  public void unsetIncompleteVm() {
    __isset_bit_vector.clear(__INCOMPLETEVM_ISSET_ID);
  }

  /** Returns true if field incompleteVm is set (has been assigned a value) and false otherwise */
  public boolean isSetIncompleteVm() {
    return __isset_bit_vector.get(__INCOMPLETEVM_ISSET_ID);
  }

  public void setIncompleteVmIsSet(boolean value) {
    __isset_bit_vector.set(__INCOMPLETEVM_ISSET_ID, value);
  }

  public String getSnapshotTag() {
    return this.snapshotTag;
  }

  public SnapshotAttributes setSnapshotTag(String snapshotTag) {
    this.snapshotTag = snapshotTag;
    return this;
  }

  public void unsetSnapshotTag() {
    this.snapshotTag = null;
  }

  /** Returns true if field snapshotTag is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotTag() {
    return this.snapshotTag != null;
  }

  public void setSnapshotTagIsSet(boolean value) {
    if (!value) {
      this.snapshotTag = null;
    }
  }

  public long getSyncReplId() {
    return this.syncReplId;
  }

  public SnapshotAttributes setSyncReplId(long syncReplId) {
    this.syncReplId = syncReplId;
    setSyncReplIdIsSet(true);
    return this;
  }

  public void unsetSyncReplId() {
    __isset_bit_vector.clear(__SYNCREPLID_ISSET_ID);
  }

  /** Returns true if field syncReplId is set (has been assigned a value) and false otherwise */
  public boolean isSetSyncReplId() {
    return __isset_bit_vector.get(__SYNCREPLID_ISSET_ID);
  }

  public void setSyncReplIdIsSet(boolean value) {
    __isset_bit_vector.set(__SYNCREPLID_ISSET_ID, value);
  }

  public String getCloudreplInfoTag() {
    return this.cloudreplInfoTag;
  }

  public SnapshotAttributes setCloudreplInfoTag(String cloudreplInfoTag) {
    this.cloudreplInfoTag = cloudreplInfoTag;
    return this;
  }

  public void unsetCloudreplInfoTag() {
    this.cloudreplInfoTag = null;
  }

  /** Returns true if field cloudreplInfoTag is set (has been assigned a value) and false otherwise */
  public boolean isSetCloudreplInfoTag() {
    return this.cloudreplInfoTag != null;
  }

  public void setCloudreplInfoTagIsSet(boolean value) {
    if (!value) {
      this.cloudreplInfoTag = null;
    }
  }

  public long getCloudSnapshotRestoreTimeMs() {
    return this.cloudSnapshotRestoreTimeMs;
  }

  public SnapshotAttributes setCloudSnapshotRestoreTimeMs(long cloudSnapshotRestoreTimeMs) {
    this.cloudSnapshotRestoreTimeMs = cloudSnapshotRestoreTimeMs;
    setCloudSnapshotRestoreTimeMsIsSet(true);
    return this;
  }

  public void unsetCloudSnapshotRestoreTimeMs() {
    __isset_bit_vector.clear(__CLOUDSNAPSHOTRESTORETIMEMS_ISSET_ID);
  }

  /** Returns true if field cloudSnapshotRestoreTimeMs is set (has been assigned a value) and false otherwise */
  public boolean isSetCloudSnapshotRestoreTimeMs() {
    return __isset_bit_vector.get(__CLOUDSNAPSHOTRESTORETIMEMS_ISSET_ID);
  }

  public void setCloudSnapshotRestoreTimeMsIsSet(boolean value) {
    __isset_bit_vector.set(__CLOUDSNAPSHOTRESTORETIMEMS_ISSET_ID, value);
  }

  public long getTotalLogicalSpaceUsedMapped() {
    return this.totalLogicalSpaceUsedMapped;
  }

  public SnapshotAttributes setTotalLogicalSpaceUsedMapped(long totalLogicalSpaceUsedMapped) {
    this.totalLogicalSpaceUsedMapped = totalLogicalSpaceUsedMapped;
    setTotalLogicalSpaceUsedMappedIsSet(true);
    return this;
  }

  public void unsetTotalLogicalSpaceUsedMapped() {
    __isset_bit_vector.clear(__TOTALLOGICALSPACEUSEDMAPPED_ISSET_ID);
  }

  /** Returns true if field totalLogicalSpaceUsedMapped is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLogicalSpaceUsedMapped() {
    return __isset_bit_vector.get(__TOTALLOGICALSPACEUSEDMAPPED_ISSET_ID);
  }

  public void setTotalLogicalSpaceUsedMappedIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALLOGICALSPACEUSEDMAPPED_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field, and any other value is cast to
   * the field's Java type and passed to the typed setter, which for primitives also raises the
   * presence bit. A value of the wrong class throws ClassCastException, and a null field throws
   * NullPointerException from the switch.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SNAPSHOT_NAME:
      if (value == null) {
        unsetSnapshotName();
      } else {
        setSnapshotName((String)value);
      }
      break;

    case SNAPSHOT_CREATOR:
      if (value == null) {
        unsetSnapshotCreator();
      } else {
        setSnapshotCreator((String)value);
      }
      break;

    case VM_NAME:
      if (value == null) {
        unsetVmName();
      } else {
        setVmName((String)value);
      }
      break;

    case VM_ID:
      if (value == null) {
        unsetVmId();
      } else {
        setVmId((String)value);
      }
      break;

    case VMWARE_SNAPSHOT_TAKEN:
      if (value == null) {
        unsetVmwareSnapshotTaken();
      } else {
        // The value must be a Boolean. It is cast and then unboxed for the primitive setter, so
        // passing, say, a String here throws ClassCastException.
        setVmwareSnapshotTaken((Boolean)value);
      }
      break;

    case CREATION_TIME_MS:
      if (value == null) {
        unsetCreationTimeMs();
      } else {
        setCreationTimeMs((Long)value);
      }
      break;

    case EXPIRATION_TIME_MS:
      if (value == null) {
        unsetExpirationTimeMs();
      } else {
        setExpirationTimeMs((Long)value);
      }
      break;

    case NUM_CLONE_REFERENCES:
      if (value == null) {
        unsetNumCloneReferences();
      } else {
        // Only an Integer is accepted. A Long holding the same number fails the cast, because
        // there is no numeric widening through Object.
        setNumCloneReferences((Integer)value);
      }
      break;

    case DELETION_POLICY:
      if (value == null) {
        unsetDeletionPolicy();
      } else {
        setDeletionPolicy((SnapshotDeletionPolicy)value);
      }
      break;

    case SNAPSHOT_KIND:
      if (value == null) {
        unsetSnapshotKind();
      } else {
        setSnapshotKind((SnapshotKind)value);
      }
      break;

    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((SnapshotErrorCode)value);
      }
      break;

    case TOTAL_LOGICAL_SPACE_USED:
      if (value == null) {
        unsetTotalLogicalSpaceUsed();
      } else {
        setTotalLogicalSpaceUsed((Long)value);
      }
      break;

    case VM_SNAPSHOT_ID:
      if (value == null) {
        unsetVmSnapshotId();
      } else {
        setVmSnapshotId((String)value);
      }
      break;

    case VM_IS_TEMPLATE:
      if (value == null) {
        unsetVmIsTemplate();
      } else {
        setVmIsTemplate((Boolean)value);
      }
      break;

    case IS_REPLICA:
      if (value == null) {
        unsetIsReplica();
      } else {
        setIsReplica((Boolean)value);
      }
      break;

    case IS_COLLAPSED:
      if (value == null) {
        unsetIsCollapsed();
      } else {
        setIsCollapsed((Boolean)value);
      }
      break;

    case REPLICA_RETENTION_MINUTES:
      if (value == null) {
        unsetReplicaRetentionMinutes();
      } else {
        setReplicaRetentionMinutes((Long)value);
      }
      break;

    case FILE_IDS:
      if (value == null) {
        unsetFileIds();
      } else {
        // The unchecked cast does not check the element types, and the list is stored by reference
        // through setFileIds. A list with non-Long elements is only noticed later, for example
        // when write iterates it as long.
        setFileIds((List<Long>)value);
      }
      break;

    case FILE_PATHS:
      if (value == null) {
        unsetFilePaths();
      } else {
        setFilePaths((List<String>)value);
      }
      break;

    case DELETION_STATE:
      if (value == null) {
        unsetDeletionState();
      } else {
        setDeletionState((SnapshotDeletionState)value);
      }
      break;

    case VCENTER_INSTANCE_UUID:
      if (value == null) {
        unsetVcenterInstanceUUID();
      } else {
        setVcenterInstanceUUID((String)value);
      }
      break;

    case SNAPSHOT_GLOBAL_ID:
      if (value == null) {
        unsetSnapshotGlobalId();
      } else {
        setSnapshotGlobalId((SnapshotGlobalId)value);
      }
      break;

    case LAST_UPDATE_TIME_MS:
      if (value == null) {
        unsetLastUpdateTimeMs();
      } else {
        setLastUpdateTimeMs((Long)value);
      }
      break;

    case SNAPSHOT_FORMAT_INFO:
      if (value == null) {
        unsetSnapshotFormatInfo();
      } else {
        setSnapshotFormatInfo((SnapshotFormatInfo)value);
      }
      break;

    case SNAPSHOT_ID:
      if (value == null) {
        unsetSnapshotId();
      } else {
        setSnapshotId((Long)value);
      }
      break;

    case TOTAL_PHYSICAL_SPACE_USED:
      if (value == null) {
        unsetTotalPhysicalSpaceUsed();
      } else {
        setTotalPhysicalSpaceUsed((Long)value);
      }
      break;

    case INCOMPLETE_VM:
      if (value == null) {
        unsetIncompleteVm();
      } else {
        setIncompleteVm((Boolean)value);
      }
      break;

    case SNAPSHOT_TAG:
      if (value == null) {
        unsetSnapshotTag();
      } else {
        setSnapshotTag((String)value);
      }
      break;

    case SYNC_REPL_ID:
      if (value == null) {
        unsetSyncReplId();
      } else {
        setSyncReplId((Long)value);
      }
      break;

    case CLOUDREPL_INFO_TAG:
      if (value == null) {
        unsetCloudreplInfoTag();
      } else {
        setCloudreplInfoTag((String)value);
      }
      break;

    case CLOUD_SNAPSHOT_RESTORE_TIME_MS:
      if (value == null) {
        unsetCloudSnapshotRestoreTimeMs();
      } else {
        setCloudSnapshotRestoreTimeMs((Long)value);
      }
      break;

    case TOTAL_LOGICAL_SPACE_USED_MAPPED:
      if (value == null) {
        unsetTotalLogicalSpaceUsedMapped();
      } else {
        setTotalLogicalSpaceUsedMapped((Long)value);
      }
      break;

    }
  }

  /**
   * Generic getter keyed by _Fields. Primitive values are boxed, and a value is returned even when
   * the field is unset. For example, an unset creationTimeMs gives Long 0 rather than null, so
   * callers should check isSet(field) first.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SNAPSHOT_NAME:
      return getSnapshotName();

    case SNAPSHOT_CREATOR:
      return getSnapshotCreator();

    case VM_NAME:
      return getVmName();

    case VM_ID:
      return getVmId();

    case VMWARE_SNAPSHOT_TAKEN:
      return Boolean.valueOf(isVmwareSnapshotTaken());

    case CREATION_TIME_MS:
      return Long.valueOf(getCreationTimeMs());

    case EXPIRATION_TIME_MS:
      return Long.valueOf(getExpirationTimeMs());

    case NUM_CLONE_REFERENCES:
      return Integer.valueOf(getNumCloneReferences());

    case DELETION_POLICY:
      return getDeletionPolicy();

    case SNAPSHOT_KIND:
      return getSnapshotKind();

    case ERROR_CODE:
      return getErrorCode();

    case TOTAL_LOGICAL_SPACE_USED:
      return Long.valueOf(getTotalLogicalSpaceUsed());

    case VM_SNAPSHOT_ID:
      return getVmSnapshotId();

    case VM_IS_TEMPLATE:
      return Boolean.valueOf(isVmIsTemplate());

    case IS_REPLICA:
      return Boolean.valueOf(isIsReplica());

    case IS_COLLAPSED:
      return Boolean.valueOf(isIsCollapsed());

    case REPLICA_RETENTION_MINUTES:
      return Long.valueOf(getReplicaRetentionMinutes());

    case FILE_IDS:
      return getFileIds();

    case FILE_PATHS:
      return getFilePaths();

    case DELETION_STATE:
      return getDeletionState();

    case VCENTER_INSTANCE_UUID:
      return getVcenterInstanceUUID();

    case SNAPSHOT_GLOBAL_ID:
      return getSnapshotGlobalId();

    case LAST_UPDATE_TIME_MS:
      return Long.valueOf(getLastUpdateTimeMs());

    case SNAPSHOT_FORMAT_INFO:
      return getSnapshotFormatInfo();

    case SNAPSHOT_ID:
      return Long.valueOf(getSnapshotId());

    case TOTAL_PHYSICAL_SPACE_USED:
      return Long.valueOf(getTotalPhysicalSpaceUsed());

    case INCOMPLETE_VM:
      return Boolean.valueOf(isIncompleteVm());

    case SNAPSHOT_TAG:
      return getSnapshotTag();

    case SYNC_REPL_ID:
      return Long.valueOf(getSyncReplId());

    case CLOUDREPL_INFO_TAG:
      return getCloudreplInfoTag();

    case CLOUD_SNAPSHOT_RESTORE_TIME_MS:
      return Long.valueOf(getCloudSnapshotRestoreTimeMs());

    case TOTAL_LOGICAL_SPACE_USED_MAPPED:
      return Long.valueOf(getTotalLogicalSpaceUsedMapped());

    }
    // Every one of the 32 _Fields constants has a case above, so this line is not reached for a
    // non-null argument. A null argument fails earlier, at the switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike setFieldValue and getFieldValue, a null argument here is rejected with
    // IllegalArgumentException before the switch can throw NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SNAPSHOT_NAME:
      return isSetSnapshotName();
    case SNAPSHOT_CREATOR:
      return isSetSnapshotCreator();
    case VM_NAME:
      return isSetVmName();
    case VM_ID:
      return isSetVmId();
    case VMWARE_SNAPSHOT_TAKEN:
      return isSetVmwareSnapshotTaken();
    case CREATION_TIME_MS:
      return isSetCreationTimeMs();
    case EXPIRATION_TIME_MS:
      return isSetExpirationTimeMs();
    case NUM_CLONE_REFERENCES:
      return isSetNumCloneReferences();
    case DELETION_POLICY:
      return isSetDeletionPolicy();
    case SNAPSHOT_KIND:
      return isSetSnapshotKind();
    case ERROR_CODE:
      return isSetErrorCode();
    case TOTAL_LOGICAL_SPACE_USED:
      return isSetTotalLogicalSpaceUsed();
    case VM_SNAPSHOT_ID:
      return isSetVmSnapshotId();
    case VM_IS_TEMPLATE:
      return isSetVmIsTemplate();
    case IS_REPLICA:
      return isSetIsReplica();
    case IS_COLLAPSED:
      return isSetIsCollapsed();
    case REPLICA_RETENTION_MINUTES:
      return isSetReplicaRetentionMinutes();
    case FILE_IDS:
      return isSetFileIds();
    case FILE_PATHS:
      return isSetFilePaths();
    case DELETION_STATE:
      return isSetDeletionState();
    case VCENTER_INSTANCE_UUID:
      return isSetVcenterInstanceUUID();
    case SNAPSHOT_GLOBAL_ID:
      return isSetSnapshotGlobalId();
    case LAST_UPDATE_TIME_MS:
      return isSetLastUpdateTimeMs();
    case SNAPSHOT_FORMAT_INFO:
      return isSetSnapshotFormatInfo();
    case SNAPSHOT_ID:
      return isSetSnapshotId();
    case TOTAL_PHYSICAL_SPACE_USED:
      return isSetTotalPhysicalSpaceUsed();
    case INCOMPLETE_VM:
      return isSetIncompleteVm();
    case SNAPSHOT_TAG:
      return isSetSnapshotTag();
    case SYNC_REPL_ID:
      return isSetSyncReplId();
    case CLOUDREPL_INFO_TAG:
      return isSetCloudreplInfoTag();
    case CLOUD_SNAPSHOT_RESTORE_TIME_MS:
      return isSetCloudSnapshotRestoreTimeMs();
    case TOTAL_LOGICAL_SPACE_USED_MAPPED:
      return isSetTotalLogicalSpaceUsedMapped();
    }
    throw new IllegalStateException();
  }

  /**
   * Anything that is not a SnapshotAttributes, including null, is unequal. Everything else goes to
   * the typed overload below.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SnapshotAttributes)
      return this.equals((SnapshotAttributes)that);
    return false;
  }

  /**
   * Compares field by field in id order and returns false at the first difference. A reference
   * field has to be either absent on both sides or present with equal values on both sides.
   * Primitive fields are compared by value alone.
   */
  public boolean equals(SnapshotAttributes that) {
    if (that == null)
      return false;

    // The true && prefix leaves just the isSet result. If neither side has the field, the block is
    // skipped. If only one side has it, the method returns false. If both have it, the values are
    // compared with equals.
    boolean this_present_snapshotName = true && this.isSetSnapshotName();
    boolean that_present_snapshotName = true && that.isSetSnapshotName();
    if (this_present_snapshotName || that_present_snapshotName) {
      if (!(this_present_snapshotName && that_present_snapshotName))
        return false;
      if (!this.snapshotName.equals(that.snapshotName))
        return false;
    }

    boolean this_present_snapshotCreator = true && this.isSetSnapshotCreator();
    boolean that_present_snapshotCreator = true && that.isSetSnapshotCreator();
    if (this_present_snapshotCreator || that_present_snapshotCreator) {
      if (!(this_present_snapshotCreator && that_present_snapshotCreator))
        return false;
      if (!this.snapshotCreator.equals(that.snapshotCreator))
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

    boolean this_present_vmId = true && this.isSetVmId();
    boolean that_present_vmId = true && that.isSetVmId();
    if (this_present_vmId || that_present_vmId) {
      if (!(this_present_vmId && that_present_vmId))
        return false;
      if (!this.vmId.equals(that.vmId))
        return false;
    }

    // Both flags are the constant true for primitive fields, so presence never decides the result
    // and only the values are compared. For example, an instance whose creationTimeMs was never
    // set equals one where setCreationTimeMs(0) was called, since both hold 0.
    boolean this_present_vmwareSnapshotTaken = true;
    boolean that_present_vmwareSnapshotTaken = true;
    if (this_present_vmwareSnapshotTaken || that_present_vmwareSnapshotTaken) {
      if (!(this_present_vmwareSnapshotTaken && that_present_vmwareSnapshotTaken))
        return false;
      if (this.vmwareSnapshotTaken != that.vmwareSnapshotTaken)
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

    boolean this_present_expirationTimeMs = true;
    boolean that_present_expirationTimeMs = true;
    if (this_present_expirationTimeMs || that_present_expirationTimeMs) {
      if (!(this_present_expirationTimeMs && that_present_expirationTimeMs))
        return false;
      if (this.expirationTimeMs != that.expirationTimeMs)
        return false;
    }

    boolean this_present_numCloneReferences = true;
    boolean that_present_numCloneReferences = true;
    if (this_present_numCloneReferences || that_present_numCloneReferences) {
      if (!(this_present_numCloneReferences && that_present_numCloneReferences))
        return false;
      if (this.numCloneReferences != that.numCloneReferences)
        return false;
    }

    boolean this_present_deletionPolicy = true && this.isSetDeletionPolicy();
    boolean that_present_deletionPolicy = true && that.isSetDeletionPolicy();
    if (this_present_deletionPolicy || that_present_deletionPolicy) {
      if (!(this_present_deletionPolicy && that_present_deletionPolicy))
        return false;
      // Once both sides are known to be set, the enum values are compared with equals. The
      // presence check above keeps a null value from reaching this call.
      if (!this.deletionPolicy.equals(that.deletionPolicy))
        return false;
    }

    boolean this_present_snapshotKind = true && this.isSetSnapshotKind();
    boolean that_present_snapshotKind = true && that.isSetSnapshotKind();
    if (this_present_snapshotKind || that_present_snapshotKind) {
      if (!(this_present_snapshotKind && that_present_snapshotKind))
        return false;
      if (!this.snapshotKind.equals(that.snapshotKind))
        return false;
    }

    boolean this_present_errorCode = true && this.isSetErrorCode();
    boolean that_present_errorCode = true && that.isSetErrorCode();
    if (this_present_errorCode || that_present_errorCode) {
      if (!(this_present_errorCode && that_present_errorCode))
        return false;
      if (!this.errorCode.equals(that.errorCode))
        return false;
    }

    boolean this_present_totalLogicalSpaceUsed = true;
    boolean that_present_totalLogicalSpaceUsed = true;
    if (this_present_totalLogicalSpaceUsed || that_present_totalLogicalSpaceUsed) {
      if (!(this_present_totalLogicalSpaceUsed && that_present_totalLogicalSpaceUsed))
        return false;
      if (this.totalLogicalSpaceUsed != that.totalLogicalSpaceUsed)
        return false;
    }

    boolean this_present_vmSnapshotId = true && this.isSetVmSnapshotId();
    boolean that_present_vmSnapshotId = true && that.isSetVmSnapshotId();
    if (this_present_vmSnapshotId || that_present_vmSnapshotId) {
      if (!(this_present_vmSnapshotId && that_present_vmSnapshotId))
        return false;
      if (!this.vmSnapshotId.equals(that.vmSnapshotId))
        return false;
    }

    boolean this_present_vmIsTemplate = true;
    boolean that_present_vmIsTemplate = true;
    if (this_present_vmIsTemplate || that_present_vmIsTemplate) {
      if (!(this_present_vmIsTemplate && that_present_vmIsTemplate))
        return false;
      if (this.vmIsTemplate != that.vmIsTemplate)
        return false;
    }

    boolean this_present_isReplica = true;
    boolean that_present_isReplica = true;
    if (this_present_isReplica || that_present_isReplica) {
      if (!(this_present_isReplica && that_present_isReplica))
        return false;
      if (this.isReplica != that.isReplica)
        return false;
    }

    boolean this_present_isCollapsed = true;
    boolean that_present_isCollapsed = true;
    if (this_present_isCollapsed || that_present_isCollapsed) {
      if (!(this_present_isCollapsed && that_present_isCollapsed))
        return false;
      if (this.isCollapsed != that.isCollapsed)
        return false;
    }

    boolean this_present_replicaRetentionMinutes = true;
    boolean that_present_replicaRetentionMinutes = true;
    if (this_present_replicaRetentionMinutes || that_present_replicaRetentionMinutes) {
      if (!(this_present_replicaRetentionMinutes && that_present_replicaRetentionMinutes))
        return false;
      if (this.replicaRetentionMinutes != that.replicaRetentionMinutes)
        return false;
    }

    boolean this_present_fileIds = true && this.isSetFileIds();
    boolean that_present_fileIds = true && that.isSetFileIds();
    if (this_present_fileIds || that_present_fileIds) {
      if (!(this_present_fileIds && that_present_fileIds))
        return false;
      // List equality depends on order: [1, 2] and [2, 1] are unequal, and an empty list differs
      // from an unset one because the presence check comes first.
      if (!this.fileIds.equals(that.fileIds))
        return false;
    }

    boolean this_present_filePaths = true && this.isSetFilePaths();
    boolean that_present_filePaths = true && that.isSetFilePaths();
    if (this_present_filePaths || that_present_filePaths) {
      if (!(this_present_filePaths && that_present_filePaths))
        return false;
      if (!this.filePaths.equals(that.filePaths))
        return false;
    }

    boolean this_present_deletionState = true && this.isSetDeletionState();
    boolean that_present_deletionState = true && that.isSetDeletionState();
    if (this_present_deletionState || that_present_deletionState) {
      if (!(this_present_deletionState && that_present_deletionState))
        return false;
      if (!this.deletionState.equals(that.deletionState))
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

    boolean this_present_snapshotGlobalId = true && this.isSetSnapshotGlobalId();
    boolean that_present_snapshotGlobalId = true && that.isSetSnapshotGlobalId();
    if (this_present_snapshotGlobalId || that_present_snapshotGlobalId) {
      if (!(this_present_snapshotGlobalId && that_present_snapshotGlobalId))
        return false;
      // Nested structs are compared with their own equals, so equality reaches down through
      // snapshotGlobalId and, below, snapshotFormatInfo.
      if (!this.snapshotGlobalId.equals(that.snapshotGlobalId))
        return false;
    }

    boolean this_present_lastUpdateTimeMs = true;
    boolean that_present_lastUpdateTimeMs = true;
    if (this_present_lastUpdateTimeMs || that_present_lastUpdateTimeMs) {
      if (!(this_present_lastUpdateTimeMs && that_present_lastUpdateTimeMs))
        return false;
      if (this.lastUpdateTimeMs != that.lastUpdateTimeMs)
        return false;
    }

    boolean this_present_snapshotFormatInfo = true && this.isSetSnapshotFormatInfo();
    boolean that_present_snapshotFormatInfo = true && that.isSetSnapshotFormatInfo();
    if (this_present_snapshotFormatInfo || that_present_snapshotFormatInfo) {
      if (!(this_present_snapshotFormatInfo && that_present_snapshotFormatInfo))
        return false;
      if (!this.snapshotFormatInfo.equals(that.snapshotFormatInfo))
        return false;
    }

    boolean this_present_snapshotId = true;
    boolean that_present_snapshotId = true;
    if (this_present_snapshotId || that_present_snapshotId) {
      if (!(this_present_snapshotId && that_present_snapshotId))
        return false;
      if (this.snapshotId != that.snapshotId)
        return false;
    }

    boolean this_present_totalPhysicalSpaceUsed = true;
    boolean that_present_totalPhysicalSpaceUsed = true;
    if (this_present_totalPhysicalSpaceUsed || that_present_totalPhysicalSpaceUsed) {
      if (!(this_present_totalPhysicalSpaceUsed && that_present_totalPhysicalSpaceUsed))
        return false;
      if (this.totalPhysicalSpaceUsed != that.totalPhysicalSpaceUsed)
        return false;
    }

    boolean this_present_incompleteVm = true;
    boolean that_present_incompleteVm = true;
    if (this_present_incompleteVm || that_present_incompleteVm) {
      if (!(this_present_incompleteVm && that_present_incompleteVm))
        return false;
      if (this.incompleteVm != that.incompleteVm)
        return false;
    }

    boolean this_present_snapshotTag = true && this.isSetSnapshotTag();
    boolean that_present_snapshotTag = true && that.isSetSnapshotTag();
    if (this_present_snapshotTag || that_present_snapshotTag) {
      if (!(this_present_snapshotTag && that_present_snapshotTag))
        return false;
      if (!this.snapshotTag.equals(that.snapshotTag))
        return false;
    }

    boolean this_present_syncReplId = true;
    boolean that_present_syncReplId = true;
    if (this_present_syncReplId || that_present_syncReplId) {
      if (!(this_present_syncReplId && that_present_syncReplId))
        return false;
      if (this.syncReplId != that.syncReplId)
        return false;
    }

    boolean this_present_cloudreplInfoTag = true && this.isSetCloudreplInfoTag();
    boolean that_present_cloudreplInfoTag = true && that.isSetCloudreplInfoTag();
    if (this_present_cloudreplInfoTag || that_present_cloudreplInfoTag) {
      if (!(this_present_cloudreplInfoTag && that_present_cloudreplInfoTag))
        return false;
      if (!this.cloudreplInfoTag.equals(that.cloudreplInfoTag))
        return false;
    }

    boolean this_present_cloudSnapshotRestoreTimeMs = true;
    boolean that_present_cloudSnapshotRestoreTimeMs = true;
    if (this_present_cloudSnapshotRestoreTimeMs || that_present_cloudSnapshotRestoreTimeMs) {
      if (!(this_present_cloudSnapshotRestoreTimeMs && that_present_cloudSnapshotRestoreTimeMs))
        return false;
      if (this.cloudSnapshotRestoreTimeMs != that.cloudSnapshotRestoreTimeMs)
        return false;
    }

    boolean this_present_totalLogicalSpaceUsedMapped = true;
    boolean that_present_totalLogicalSpaceUsedMapped = true;
    if (this_present_totalLogicalSpaceUsedMapped || that_present_totalLogicalSpaceUsedMapped) {
      if (!(this_present_totalLogicalSpaceUsedMapped && that_present_totalLogicalSpaceUsedMapped))
        return false;
      if (this.totalLogicalSpaceUsedMapped != that.totalLogicalSpaceUsedMapped)
        return false;
    }

    // Reached only when all 32 fields passed their checks.
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders instances field by field in id order. For each field, unset sorts before set, and if
   * both are set their values decide. The first field that differs gives the result, and 0 means
   * no field differs.
   */
  public int compareTo(SnapshotAttributes other) {
    // A different runtime class (such as a subclass) is ordered by class name instead of by
    // fields. A null other throws NullPointerException from getClass.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SnapshotAttributes typedOther = (SnapshotAttributes)other;

    // Boolean ordering puts false before true, so an instance without snapshotName sorts before
    // one that has it: Boolean.valueOf(false).compareTo(true) gives -1, and that value is returned
    // at once.
    lastComparison = Boolean.valueOf(isSetSnapshotName()).compareTo(typedOther.isSetSnapshotName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotName()) {
      // Reached only when both sides are set, because the presence comparison above has already
      // returned otherwise. TBaseHelper then orders the two Strings.
      lastComparison = TBaseHelper.compareTo(this.snapshotName, typedOther.snapshotName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotCreator()).compareTo(typedOther.isSetSnapshotCreator());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotCreator()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotCreator, typedOther.snapshotCreator);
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
    // Unlike equals, presence bits count here for primitive fields too. An unset
    // vmwareSnapshotTaken sorts before an explicitly set false, even though equals treats the two
    // as equal.
    lastComparison = Boolean.valueOf(isSetVmwareSnapshotTaken()).compareTo(typedOther.isSetVmwareSnapshotTaken());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmwareSnapshotTaken()) {
      lastComparison = TBaseHelper.compareTo(this.vmwareSnapshotTaken, typedOther.vmwareSnapshotTaken);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCreationTimeMs()).compareTo(typedOther.isSetCreationTimeMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCreationTimeMs()) {
      // The long timestamps are compared numerically through TBaseHelper, so an earlier
      // creationTimeMs sorts first when every earlier field is tied.
      lastComparison = TBaseHelper.compareTo(this.creationTimeMs, typedOther.creationTimeMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpirationTimeMs()).compareTo(typedOther.isSetExpirationTimeMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpirationTimeMs()) {
      lastComparison = TBaseHelper.compareTo(this.expirationTimeMs, typedOther.expirationTimeMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumCloneReferences()).compareTo(typedOther.isSetNumCloneReferences());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumCloneReferences()) {
      lastComparison = TBaseHelper.compareTo(this.numCloneReferences, typedOther.numCloneReferences);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeletionPolicy()).compareTo(typedOther.isSetDeletionPolicy());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeletionPolicy()) {
      lastComparison = TBaseHelper.compareTo(this.deletionPolicy, typedOther.deletionPolicy);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotKind()).compareTo(typedOther.isSetSnapshotKind());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotKind()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotKind, typedOther.snapshotKind);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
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
    lastComparison = Boolean.valueOf(isSetTotalLogicalSpaceUsed()).compareTo(typedOther.isSetTotalLogicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalSpaceUsed, typedOther.totalLogicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmSnapshotId()).compareTo(typedOther.isSetVmSnapshotId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmSnapshotId()) {
      lastComparison = TBaseHelper.compareTo(this.vmSnapshotId, typedOther.vmSnapshotId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetVmIsTemplate()).compareTo(typedOther.isSetVmIsTemplate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVmIsTemplate()) {
      lastComparison = TBaseHelper.compareTo(this.vmIsTemplate, typedOther.vmIsTemplate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsReplica()).compareTo(typedOther.isSetIsReplica());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsReplica()) {
      lastComparison = TBaseHelper.compareTo(this.isReplica, typedOther.isReplica);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsCollapsed()).compareTo(typedOther.isSetIsCollapsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsCollapsed()) {
      lastComparison = TBaseHelper.compareTo(this.isCollapsed, typedOther.isCollapsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReplicaRetentionMinutes()).compareTo(typedOther.isSetReplicaRetentionMinutes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReplicaRetentionMinutes()) {
      lastComparison = TBaseHelper.compareTo(this.replicaRetentionMinutes, typedOther.replicaRetentionMinutes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFileIds()).compareTo(typedOther.isSetFileIds());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFileIds()) {
      // List ordering is handed to TBaseHelper, and this method relies on it only for the sign of
      // the result.
      lastComparison = TBaseHelper.compareTo(this.fileIds, typedOther.fileIds);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetFilePaths()).compareTo(typedOther.isSetFilePaths());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFilePaths()) {
      lastComparison = TBaseHelper.compareTo(this.filePaths, typedOther.filePaths);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeletionState()).compareTo(typedOther.isSetDeletionState());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeletionState()) {
      lastComparison = TBaseHelper.compareTo(this.deletionState, typedOther.deletionState);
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
    lastComparison = Boolean.valueOf(isSetSnapshotGlobalId()).compareTo(typedOther.isSetSnapshotGlobalId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotGlobalId()) {
      // Nested structs are ordered through TBaseHelper, which hands the comparison to the nested
      // type.
      lastComparison = TBaseHelper.compareTo(this.snapshotGlobalId, typedOther.snapshotGlobalId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastUpdateTimeMs()).compareTo(typedOther.isSetLastUpdateTimeMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastUpdateTimeMs()) {
      lastComparison = TBaseHelper.compareTo(this.lastUpdateTimeMs, typedOther.lastUpdateTimeMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotFormatInfo()).compareTo(typedOther.isSetSnapshotFormatInfo());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotFormatInfo()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotFormatInfo, typedOther.snapshotFormatInfo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotId()).compareTo(typedOther.isSetSnapshotId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotId()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotId, typedOther.snapshotId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalPhysicalSpaceUsed()).compareTo(typedOther.isSetTotalPhysicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalPhysicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalPhysicalSpaceUsed, typedOther.totalPhysicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIncompleteVm()).compareTo(typedOther.isSetIncompleteVm());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIncompleteVm()) {
      lastComparison = TBaseHelper.compareTo(this.incompleteVm, typedOther.incompleteVm);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotTag()).compareTo(typedOther.isSetSnapshotTag());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotTag()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotTag, typedOther.snapshotTag);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSyncReplId()).compareTo(typedOther.isSetSyncReplId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSyncReplId()) {
      lastComparison = TBaseHelper.compareTo(this.syncReplId, typedOther.syncReplId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCloudreplInfoTag()).compareTo(typedOther.isSetCloudreplInfoTag());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCloudreplInfoTag()) {
      lastComparison = TBaseHelper.compareTo(this.cloudreplInfoTag, typedOther.cloudreplInfoTag);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCloudSnapshotRestoreTimeMs()).compareTo(typedOther.isSetCloudSnapshotRestoreTimeMs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCloudSnapshotRestoreTimeMs()) {
      lastComparison = TBaseHelper.compareTo(this.cloudSnapshotRestoreTimeMs, typedOther.cloudSnapshotRestoreTimeMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalSpaceUsedMapped()).compareTo(typedOther.isSetTotalLogicalSpaceUsedMapped());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalSpaceUsedMapped()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalSpaceUsedMapped, typedOther.totalLogicalSpaceUsedMapped);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Reaching this point means every field has the same presence and, where set, the same value.
    // Two fresh no-argument instances compare as 0.
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Hands the lookup to _Fields and returns null for an id outside 1 to 32.
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads one struct from the protocol, field by field, until it meets a STOP header. Fields are
   * not cleared first, so reading into a used instance keeps old values for every field the
   * message leaves out. Unknown ids and fields whose wire type differs from the expected one are
   * skipped rather than failing.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The STOP marker ends the struct. write always emits it through writeFieldStop, and without
      // it this loop would keep reading into the next data on the transport.
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatch uses only the numeric id. The field name in the header is not consulted, so
      // renaming a field does not affect its wire compatibility.
      switch (field.id) {
        case 1: // SNAPSHOT_NAME
          if (field.type == TType.STRING) {
            // A field read from the stream counts as set because it is non-null, so no bit is
            // needed here.
            this.snapshotName = iprot.readString();
          } else { 
            // A field with the expected id but another wire type is skipped whole. The member
            // keeps its prior value, so a sender and receiver that disagree on a field's type
            // simply ignore that field.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SNAPSHOT_CREATOR
          if (field.type == TType.STRING) {
            this.snapshotCreator = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // VM_NAME
          if (field.type == TType.STRING) {
            this.vmName = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // VM_ID
          if (field.type == TType.STRING) {
            this.vmId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // VMWARE_SNAPSHOT_TAKEN
          if (field.type == TType.BOOL) {
            this.vmwareSnapshotTaken = iprot.readBool();
            // Primitive fields need the explicit bit. Without it, a value that was present on the
            // wire would report isSetVmwareSnapshotTaken() false.
            setVmwareSnapshotTakenIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // CREATION_TIME_MS
          if (field.type == TType.I64) {
            this.creationTimeMs = iprot.readI64();
            setCreationTimeMsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // EXPIRATION_TIME_MS
          if (field.type == TType.I64) {
            this.expirationTimeMs = iprot.readI64();
            setExpirationTimeMsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // NUM_CLONE_REFERENCES
          if (field.type == TType.I32) {
            this.numCloneReferences = iprot.readI32();
            setNumCloneReferencesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // DELETION_POLICY
          if (field.type == TType.I32) {
            // The wire int is mapped back to the enum through findByValue, the reverse of getValue
            // in write.
            this.deletionPolicy = SnapshotDeletionPolicy.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // SNAPSHOT_KIND
          if (field.type == TType.I32) {
            this.snapshotKind = SnapshotKind.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // ERROR_CODE
          if (field.type == TType.I32) {
            this.errorCode = SnapshotErrorCode.findByValue(iprot.readI32());
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // TOTAL_LOGICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLogicalSpaceUsed = iprot.readI64();
            setTotalLogicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // VM_SNAPSHOT_ID
          if (field.type == TType.STRING) {
            this.vmSnapshotId = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // VM_IS_TEMPLATE
          if (field.type == TType.BOOL) {
            this.vmIsTemplate = iprot.readBool();
            setVmIsTemplateIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // IS_REPLICA
          if (field.type == TType.BOOL) {
            this.isReplica = iprot.readBool();
            setIsReplicaIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // IS_COLLAPSED
          if (field.type == TType.BOOL) {
            this.isCollapsed = iprot.readBool();
            setIsCollapsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // REPLICA_RETENTION_MINUTES
          if (field.type == TType.I64) {
            this.replicaRetentionMinutes = iprot.readI64();
            setReplicaRetentionMinutesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // FILE_IDS
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count, which sets the ArrayList's initial
              // capacity, and the loop reads that many I64 values. A list that was read always
              // replaces any earlier fileIds entirely.
              TList _list0 = iprot.readListBegin();
              this.fileIds = new ArrayList<Long>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; ++_i1)
              {
                long _elem2;
                _elem2 = iprot.readI64();
                this.fileIds.add(_elem2);
              }
              // Every readListBegin must be matched by readListEnd so that the protocol's framing
              // stays in step before the field ends.
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // FILE_PATHS
          if (field.type == TType.LIST) {
            {
              TList _list3 = iprot.readListBegin();
              this.filePaths = new ArrayList<String>(_list3.size);
              for (int _i4 = 0; _i4 < _list3.size; ++_i4)
              {
                String _elem5;
                _elem5 = iprot.readString();
                this.filePaths.add(_elem5);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // DELETION_STATE
          if (field.type == TType.I32) {
            this.deletionState = SnapshotDeletionState.findByValue(iprot.readI32());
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
        case 22: // SNAPSHOT_GLOBAL_ID
          if (field.type == TType.STRUCT) {
            // A new nested object is created and fills itself from the stream, so any earlier
            // snapshotGlobalId is replaced rather than merged.
            this.snapshotGlobalId = new SnapshotGlobalId();
            this.snapshotGlobalId.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // LAST_UPDATE_TIME_MS
          if (field.type == TType.I64) {
            this.lastUpdateTimeMs = iprot.readI64();
            setLastUpdateTimeMsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // SNAPSHOT_FORMAT_INFO
          if (field.type == TType.STRUCT) {
            this.snapshotFormatInfo = new SnapshotFormatInfo();
            this.snapshotFormatInfo.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // SNAPSHOT_ID
          if (field.type == TType.I64) {
            this.snapshotId = iprot.readI64();
            setSnapshotIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // TOTAL_PHYSICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalPhysicalSpaceUsed = iprot.readI64();
            setTotalPhysicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 27: // INCOMPLETE_VM
          if (field.type == TType.BOOL) {
            this.incompleteVm = iprot.readBool();
            setIncompleteVmIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 28: // SNAPSHOT_TAG
          if (field.type == TType.STRING) {
            this.snapshotTag = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 29: // SYNC_REPL_ID
          if (field.type == TType.I64) {
            this.syncReplId = iprot.readI64();
            setSyncReplIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 30: // CLOUDREPL_INFO_TAG
          if (field.type == TType.STRING) {
            this.cloudreplInfoTag = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 31: // CLOUD_SNAPSHOT_RESTORE_TIME_MS
          if (field.type == TType.I64) {
            this.cloudSnapshotRestoreTimeMs = iprot.readI64();
            setCloudSnapshotRestoreTimeMsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 32: // TOTAL_LOGICAL_SPACE_USED_MAPPED
          if (field.type == TType.I64) {
            this.totalLogicalSpaceUsedMapped = iprot.readI64();
            setTotalLogicalSpaceUsedMappedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids with no case here are skipped whole, value included. A sender with more fields
          // than this class can still be read, and only the known ids are kept.
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called for every field, including skipped ones, so the protocol can close the field it
      // opened with readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // check for required fields of primitive type, which can't be checked in the validate method
    validate();
  }

  /**
   * Writes fields in id order between writeStructBegin and a stop marker. References are written
   * only when non-null, while primitives are always written. validate runs first, so an exception
   * from it would stop the write before any bytes go out.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // A null reference field is left out of the stream entirely, so the reader sees it as absent
    // and keeps that member null.
    if (this.snapshotName != null) {
      oprot.writeFieldBegin(SNAPSHOT_NAME_FIELD_DESC);
      oprot.writeString(this.snapshotName);
      oprot.writeFieldEnd();
    }
    if (this.snapshotCreator != null) {
      oprot.writeFieldBegin(SNAPSHOT_CREATOR_FIELD_DESC);
      oprot.writeString(this.snapshotCreator);
      oprot.writeFieldEnd();
    }
    if (this.vmName != null) {
      oprot.writeFieldBegin(VM_NAME_FIELD_DESC);
      oprot.writeString(this.vmName);
      oprot.writeFieldEnd();
    }
    if (this.vmId != null) {
      oprot.writeFieldBegin(VM_ID_FIELD_DESC);
      oprot.writeString(this.vmId);
      oprot.writeFieldEnd();
    }
    // Primitives are written no matter what their bit says, so an unset field goes out as its
    // current value. For example, writing a new SnapshotAttributes() and reading it back gives
    // creationTimeMs 0 with isSetCreationTimeMs() true, because read raises the bit for every
    // primitive it finds.
    oprot.writeFieldBegin(VMWARE_SNAPSHOT_TAKEN_FIELD_DESC);
    oprot.writeBool(this.vmwareSnapshotTaken);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CREATION_TIME_MS_FIELD_DESC);
    oprot.writeI64(this.creationTimeMs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(EXPIRATION_TIME_MS_FIELD_DESC);
    oprot.writeI64(this.expirationTimeMs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_CLONE_REFERENCES_FIELD_DESC);
    oprot.writeI32(this.numCloneReferences);
    oprot.writeFieldEnd();
    if (this.deletionPolicy != null) {
      oprot.writeFieldBegin(DELETION_POLICY_FIELD_DESC);
      // An enum field goes out as its int value under the I32 type byte in
      // DELETION_POLICY_FIELD_DESC.
      oprot.writeI32(this.deletionPolicy.getValue());
      oprot.writeFieldEnd();
    }
    if (this.snapshotKind != null) {
      oprot.writeFieldBegin(SNAPSHOT_KIND_FIELD_DESC);
      oprot.writeI32(this.snapshotKind.getValue());
      oprot.writeFieldEnd();
    }
    if (this.errorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.errorCode.getValue());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(TOTAL_LOGICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalSpaceUsed);
    oprot.writeFieldEnd();
    if (this.vmSnapshotId != null) {
      oprot.writeFieldBegin(VM_SNAPSHOT_ID_FIELD_DESC);
      oprot.writeString(this.vmSnapshotId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(VM_IS_TEMPLATE_FIELD_DESC);
    oprot.writeBool(this.vmIsTemplate);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_REPLICA_FIELD_DESC);
    oprot.writeBool(this.isReplica);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IS_COLLAPSED_FIELD_DESC);
    oprot.writeBool(this.isCollapsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPLICA_RETENTION_MINUTES_FIELD_DESC);
    oprot.writeI64(this.replicaRetentionMinutes);
    oprot.writeFieldEnd();
    if (this.fileIds != null) {
      oprot.writeFieldBegin(FILE_IDS_FIELD_DESC);
      {
        // The list header carries the element type and the current size, and then each element
        // follows. The size is taken before the loop, so the list must not change during the
        // write.
        oprot.writeListBegin(new TList(TType.I64, this.fileIds.size()));
        for (long _iter6 : this.fileIds)
        {
          oprot.writeI64(_iter6);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.filePaths != null) {
      oprot.writeFieldBegin(FILE_PATHS_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRING, this.filePaths.size()));
        for (String _iter7 : this.filePaths)
        {
          oprot.writeString(_iter7);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.deletionState != null) {
      oprot.writeFieldBegin(DELETION_STATE_FIELD_DESC);
      oprot.writeI32(this.deletionState.getValue());
      oprot.writeFieldEnd();
    }
    if (this.vcenterInstanceUUID != null) {
      oprot.writeFieldBegin(VCENTER_INSTANCE_UUID_FIELD_DESC);
      oprot.writeString(this.vcenterInstanceUUID);
      oprot.writeFieldEnd();
    }
    if (this.snapshotGlobalId != null) {
      oprot.writeFieldBegin(SNAPSHOT_GLOBAL_ID_FIELD_DESC);
      // The nested struct writes its own begin marker, fields and stop marker inside this field's
      // frame.
      this.snapshotGlobalId.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(LAST_UPDATE_TIME_MS_FIELD_DESC);
    oprot.writeI64(this.lastUpdateTimeMs);
    oprot.writeFieldEnd();
    if (this.snapshotFormatInfo != null) {
      oprot.writeFieldBegin(SNAPSHOT_FORMAT_INFO_FIELD_DESC);
      this.snapshotFormatInfo.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SNAPSHOT_ID_FIELD_DESC);
    oprot.writeI64(this.snapshotId);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_PHYSICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalPhysicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(INCOMPLETE_VM_FIELD_DESC);
    oprot.writeBool(this.incompleteVm);
    oprot.writeFieldEnd();
    if (this.snapshotTag != null) {
      oprot.writeFieldBegin(SNAPSHOT_TAG_FIELD_DESC);
      oprot.writeString(this.snapshotTag);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(SYNC_REPL_ID_FIELD_DESC);
    oprot.writeI64(this.syncReplId);
    oprot.writeFieldEnd();
    if (this.cloudreplInfoTag != null) {
      oprot.writeFieldBegin(CLOUDREPL_INFO_TAG_FIELD_DESC);
      oprot.writeString(this.cloudreplInfoTag);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(CLOUD_SNAPSHOT_RESTORE_TIME_MS_FIELD_DESC);
    oprot.writeI64(this.cloudSnapshotRestoreTimeMs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_SPACE_USED_MAPPED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalSpaceUsedMapped);
    oprot.writeFieldEnd();
    // The stop marker is what read's loop waits for. Leaving it out would make a reader run on
    // into whatever data follows.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Builds a single line of the form "SnapshotAttributes(snapshotName:x, snapshotCreator:null,
   * ..., totalLogicalSpaceUsedMapped:0)" with all 32 fields in id order. Null references print as
   * "null", and primitives print their value even when unset.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SnapshotAttributes(");
    // first turns false after the opening field and stays false, so ", " goes before every field
    // after the first.
    boolean first = true;

    sb.append("snapshotName:");
    if (this.snapshotName == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotName);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotCreator:");
    if (this.snapshotCreator == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotCreator);
    }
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
    sb.append("vmId:");
    if (this.vmId == null) {
      sb.append("null");
    } else {
      sb.append(this.vmId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmwareSnapshotTaken:");
    // The raw value is printed with no check of the presence bit, so an unset flag shows as false.
    sb.append(this.vmwareSnapshotTaken);
    first = false;
    if (!first) sb.append(", ");
    sb.append("creationTimeMs:");
    sb.append(this.creationTimeMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("expirationTimeMs:");
    sb.append(this.expirationTimeMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("numCloneReferences:");
    sb.append(this.numCloneReferences);
    first = false;
    if (!first) sb.append(", ");
    sb.append("deletionPolicy:");
    if (this.deletionPolicy == null) {
      sb.append("null");
    } else {
      sb.append(this.deletionPolicy);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotKind:");
    if (this.snapshotKind == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotKind);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorCode:");
    if (this.errorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.errorCode);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLogicalSpaceUsed:");
    sb.append(this.totalLogicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmSnapshotId:");
    if (this.vmSnapshotId == null) {
      sb.append("null");
    } else {
      sb.append(this.vmSnapshotId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmIsTemplate:");
    sb.append(this.vmIsTemplate);
    first = false;
    if (!first) sb.append(", ");
    sb.append("isReplica:");
    sb.append(this.isReplica);
    first = false;
    if (!first) sb.append(", ");
    sb.append("isCollapsed:");
    sb.append(this.isCollapsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replicaRetentionMinutes:");
    sb.append(this.replicaRetentionMinutes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fileIds:");
    if (this.fileIds == null) {
      sb.append("null");
    } else {
      // The list is printed with its own toString, so the output shows every element.
      sb.append(this.fileIds);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("filePaths:");
    if (this.filePaths == null) {
      sb.append("null");
    } else {
      sb.append(this.filePaths);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("deletionState:");
    if (this.deletionState == null) {
      sb.append("null");
    } else {
      sb.append(this.deletionState);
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
    sb.append("snapshotGlobalId:");
    if (this.snapshotGlobalId == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotGlobalId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastUpdateTimeMs:");
    sb.append(this.lastUpdateTimeMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotFormatInfo:");
    if (this.snapshotFormatInfo == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotFormatInfo);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotId:");
    sb.append(this.snapshotId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalPhysicalSpaceUsed:");
    sb.append(this.totalPhysicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("incompleteVm:");
    sb.append(this.incompleteVm);
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotTag:");
    if (this.snapshotTag == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotTag);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("syncReplId:");
    sb.append(this.syncReplId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cloudreplInfoTag:");
    if (this.cloudreplInfoTag == null) {
      sb.append("null");
    } else {
      sb.append(this.cloudreplInfoTag);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("cloudSnapshotRestoreTimeMs:");
    sb.append(this.cloudSnapshotRestoreTimeMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLogicalSpaceUsedMapped:");
    sb.append(this.totalLogicalSpaceUsedMapped);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
    // check for required fields
  }

  /**
   * Java serialization writes the struct as Thrift compact-protocol bytes on the
   * ObjectOutputStream, which bypasses default field serialization. A TException is wrapped in
   * IOException to fit the serialization signature.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject: the object's state is rebuilt by reading compact-protocol bytes from
   * the stream, and a TException becomes IOException.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // read fills only the fields present in the stream, and since write always emits every
      // primitive, all 16 presence bits come back set. BitSet grows when higher bits are set, so
      // the small initial size passed above still holds bits up to 15.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Each primitive field owns one index in __isset_bit_vector, assigned 0 to 15 in field-id order.
   * Indexes must stay unique, because two fields sharing one would make setting either one mark
   * both as set.
   */
  private static final int __VMWARESNAPSHOTTAKEN_ISSET_ID = 0;
  private static final int __CREATIONTIMEMS_ISSET_ID = 1;
  private static final int __EXPIRATIONTIMEMS_ISSET_ID = 2;
  private static final int __NUMCLONEREFERENCES_ISSET_ID = 3;
  private static final int __TOTALLOGICALSPACEUSED_ISSET_ID = 4;
  private static final int __VMISTEMPLATE_ISSET_ID = 5;
  private static final int __ISREPLICA_ISSET_ID = 6;
  private static final int __ISCOLLAPSED_ISSET_ID = 7;
  private static final int __REPLICARETENTIONMINUTES_ISSET_ID = 8;
  private static final int __LASTUPDATETIMEMS_ISSET_ID = 9;
  private static final int __SNAPSHOTID_ISSET_ID = 10;
  private static final int __TOTALPHYSICALSPACEUSED_ISSET_ID = 11;
  private static final int __INCOMPLETEVM_ISSET_ID = 12;
  private static final int __SYNCREPLID_ISSET_ID = 13;
  private static final int __CLOUDSNAPSHOTRESTORETIMEMS_ISSET_ID = 14;
  private static final int __TOTALLOGICALSPACEUSEDMAPPED_ISSET_ID = 15;
  /**
   * One bit per primitive field, with all bits off at construction, which makes every primitive
   * start out unset. Every constructor gets this initializer, but deserialization does not run it,
   * hence the explicit assignment in readObject.
   */
  private BitSet __isset_bit_vector = new BitSet(16);

  /**
   * Maps each field to its wire id and its name, so field-level calls such as isSet, getFieldValue
   * and setFieldValue, and the metadata map, can be keyed by constant. The ids here must match the
   * descriptors at the top and the case labels in read.
   */
  public enum _Fields implements TFieldIdEnum {
    SNAPSHOT_NAME((short)1, "snapshotName"),
    SNAPSHOT_CREATOR((short)2, "snapshotCreator"),
    VM_NAME((short)3, "vmName"),
    VM_ID((short)4, "vmId"),
    VMWARE_SNAPSHOT_TAKEN((short)5, "vmwareSnapshotTaken"),
    CREATION_TIME_MS((short)6, "creationTimeMs"),
    EXPIRATION_TIME_MS((short)7, "expirationTimeMs"),
    NUM_CLONE_REFERENCES((short)8, "numCloneReferences"),
    /**
     * 
     * @see SnapshotDeletionPolicy
     */
    DELETION_POLICY((short)9, "deletionPolicy"),
    /**
     * 
     * @see SnapshotKind
     */
    SNAPSHOT_KIND((short)10, "snapshotKind"),
    /**
     * 
     * @see SnapshotErrorCode
     */
    ERROR_CODE((short)11, "errorCode"),
    TOTAL_LOGICAL_SPACE_USED((short)12, "totalLogicalSpaceUsed"),
    VM_SNAPSHOT_ID((short)13, "vmSnapshotId"),
    VM_IS_TEMPLATE((short)14, "vmIsTemplate"),
    IS_REPLICA((short)15, "isReplica"),
    IS_COLLAPSED((short)16, "isCollapsed"),
    REPLICA_RETENTION_MINUTES((short)17, "replicaRetentionMinutes"),
    FILE_IDS((short)18, "fileIds"),
    FILE_PATHS((short)19, "filePaths"),
    /**
     * 
     * @see SnapshotDeletionState
     */
    DELETION_STATE((short)20, "deletionState"),
    VCENTER_INSTANCE_UUID((short)21, "vcenterInstanceUUID"),
    SNAPSHOT_GLOBAL_ID((short)22, "snapshotGlobalId"),
    LAST_UPDATE_TIME_MS((short)23, "lastUpdateTimeMs"),
    SNAPSHOT_FORMAT_INFO((short)24, "snapshotFormatInfo"),
    SNAPSHOT_ID((short)25, "snapshotId"),
    TOTAL_PHYSICAL_SPACE_USED((short)26, "totalPhysicalSpaceUsed"),
    INCOMPLETE_VM((short)27, "incompleteVm"),
    SNAPSHOT_TAG((short)28, "snapshotTag"),
    SYNC_REPL_ID((short)29, "syncReplId"),
    CLOUDREPL_INFO_TAG((short)30, "cloudreplInfoTag"),
    CLOUD_SNAPSHOT_RESTORE_TIME_MS((short)31, "cloudSnapshotRestoreTimeMs"),
    TOTAL_LOGICAL_SPACE_USED_MAPPED((short)32, "totalLogicalSpaceUsedMapped");

    /**
     * Lookup from wire name to constant, filled once when the enum class is initialized, and read
     * by findByName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks every constant in declaration order. Each name appears once, so no
      // entry is overwritten.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Lookup by number goes through a switch rather than the name map. An id outside 1 to 32,
      // such as 33 from a newer sender, returns null.
      switch(fieldId) {
        case 1: // SNAPSHOT_NAME
          return SNAPSHOT_NAME;
        case 2: // SNAPSHOT_CREATOR
          return SNAPSHOT_CREATOR;
        case 3: // VM_NAME
          return VM_NAME;
        case 4: // VM_ID
          return VM_ID;
        case 5: // VMWARE_SNAPSHOT_TAKEN
          return VMWARE_SNAPSHOT_TAKEN;
        case 6: // CREATION_TIME_MS
          return CREATION_TIME_MS;
        case 7: // EXPIRATION_TIME_MS
          return EXPIRATION_TIME_MS;
        case 8: // NUM_CLONE_REFERENCES
          return NUM_CLONE_REFERENCES;
        case 9: // DELETION_POLICY
          return DELETION_POLICY;
        case 10: // SNAPSHOT_KIND
          return SNAPSHOT_KIND;
        case 11: // ERROR_CODE
          return ERROR_CODE;
        case 12: // TOTAL_LOGICAL_SPACE_USED
          return TOTAL_LOGICAL_SPACE_USED;
        case 13: // VM_SNAPSHOT_ID
          return VM_SNAPSHOT_ID;
        case 14: // VM_IS_TEMPLATE
          return VM_IS_TEMPLATE;
        case 15: // IS_REPLICA
          return IS_REPLICA;
        case 16: // IS_COLLAPSED
          return IS_COLLAPSED;
        case 17: // REPLICA_RETENTION_MINUTES
          return REPLICA_RETENTION_MINUTES;
        case 18: // FILE_IDS
          return FILE_IDS;
        case 19: // FILE_PATHS
          return FILE_PATHS;
        case 20: // DELETION_STATE
          return DELETION_STATE;
        case 21: // VCENTER_INSTANCE_UUID
          return VCENTER_INSTANCE_UUID;
        case 22: // SNAPSHOT_GLOBAL_ID
          return SNAPSHOT_GLOBAL_ID;
        case 23: // LAST_UPDATE_TIME_MS
          return LAST_UPDATE_TIME_MS;
        case 24: // SNAPSHOT_FORMAT_INFO
          return SNAPSHOT_FORMAT_INFO;
        case 25: // SNAPSHOT_ID
          return SNAPSHOT_ID;
        case 26: // TOTAL_PHYSICAL_SPACE_USED
          return TOTAL_PHYSICAL_SPACE_USED;
        case 27: // INCOMPLETE_VM
          return INCOMPLETE_VM;
        case 28: // SNAPSHOT_TAG
          return SNAPSHOT_TAG;
        case 29: // SYNC_REPL_ID
          return SYNC_REPL_ID;
        case 30: // CLOUDREPL_INFO_TAG
          return CLOUDREPL_INFO_TAG;
        case 31: // CLOUD_SNAPSHOT_RESTORE_TIME_MS
          return CLOUD_SNAPSHOT_RESTORE_TIME_MS;
        case 32: // TOTAL_LOGICAL_SPACE_USED_MAPPED
          return TOTAL_LOGICAL_SPACE_USED_MAPPED;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // For callers that want a failure instead of null: an unknown id, say 40, throws
      // IllegalArgumentException with the message "Field 40 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Name lookup is exact and case-sensitive. "snapshotName" finds SNAPSHOT_NAME, while
      // "SnapshotName" or an unknown name returns null.
      return byName.get(name);
    }

    /**
     * The wire id and name are fixed per constant and exposed through getThriftFieldId and
     * getFieldName, which the TFieldIdEnum interface requires.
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

  /**
   * Per-field metadata keyed by _Fields, giving each field's name, requirement level and value
   * type, for code that inspects structs reflectively. It is built once in the static block below
   * and cannot be changed afterwards.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields declaration order, so iterating metaDataMap visits
    // fields in id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SNAPSHOT_NAME, new FieldMetaData("snapshotName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SNAPSHOT_CREATOR, new FieldMetaData("snapshotCreator", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VM_NAME, new FieldMetaData("vmName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VM_ID, new FieldMetaData("vmId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VMWARE_SNAPSHOT_TAKEN, new FieldMetaData("vmwareSnapshotTaken", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.CREATION_TIME_MS, new FieldMetaData("creationTimeMs", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.EXPIRATION_TIME_MS, new FieldMetaData("expirationTimeMs", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.NUM_CLONE_REFERENCES, new FieldMetaData("numCloneReferences", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    // Enum fields are described with EnumMetaData and their enum class, even though on the wire
    // they travel as I32 values.
    tmpMap.put(_Fields.DELETION_POLICY, new FieldMetaData("deletionPolicy", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, SnapshotDeletionPolicy.class)));
    tmpMap.put(_Fields.SNAPSHOT_KIND, new FieldMetaData("snapshotKind", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, SnapshotKind.class)));
    tmpMap.put(_Fields.ERROR_CODE, new FieldMetaData("errorCode", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, SnapshotErrorCode.class)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_SPACE_USED, new FieldMetaData("totalLogicalSpaceUsed", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.VM_SNAPSHOT_ID, new FieldMetaData("vmSnapshotId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VM_IS_TEMPLATE, new FieldMetaData("vmIsTemplate", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.IS_REPLICA, new FieldMetaData("isReplica", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.IS_COLLAPSED, new FieldMetaData("isCollapsed", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.REPLICA_RETENTION_MINUTES, new FieldMetaData("replicaRetentionMinutes", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    // A list is described by ListMetaData wrapping its element's metadata. Here the element is I64
    // and carries the name "FileId" beside the type.
    tmpMap.put(_Fields.FILE_IDS, new FieldMetaData("fileIds", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.I64, "FileId"))));
    tmpMap.put(_Fields.FILE_PATHS, new FieldMetaData("filePaths", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.DELETION_STATE, new FieldMetaData("deletionState", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, SnapshotDeletionState.class)));
    tmpMap.put(_Fields.VCENTER_INSTANCE_UUID, new FieldMetaData("vcenterInstanceUUID", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SNAPSHOT_GLOBAL_ID, new FieldMetaData("snapshotGlobalId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, SnapshotGlobalId.class)));
    tmpMap.put(_Fields.LAST_UPDATE_TIME_MS, new FieldMetaData("lastUpdateTimeMs", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SNAPSHOT_FORMAT_INFO, new FieldMetaData("snapshotFormatInfo", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, SnapshotFormatInfo.class)));
    // The snapshotId entry also carries a name beside its I64 type, "SnapshotId", in the same way
    // the fileIds element carries "FileId".
    tmpMap.put(_Fields.SNAPSHOT_ID, new FieldMetaData("snapshotId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64, "SnapshotId")));
    tmpMap.put(_Fields.TOTAL_PHYSICAL_SPACE_USED, new FieldMetaData("totalPhysicalSpaceUsed", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.INCOMPLETE_VM, new FieldMetaData("incompleteVm", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.SNAPSHOT_TAG, new FieldMetaData("snapshotTag", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SYNC_REPL_ID, new FieldMetaData("syncReplId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.CLOUDREPL_INFO_TAG, new FieldMetaData("cloudreplInfoTag", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CLOUD_SNAPSHOT_RESTORE_TIME_MS, new FieldMetaData("cloudSnapshotRestoreTimeMs", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_SPACE_USED_MAPPED, new FieldMetaData("totalLogicalSpaceUsedMapped", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    // Wrapping the map makes any attempt by callers to change metaDataMap throw
    // UnsupportedOperationException.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this class's map with FieldMetaData, so the metadata can also be found by
    // SnapshotAttributes.class, not only through this static field.
    FieldMetaData.addStructMetaDataMap(SnapshotAttributes.class, metaDataMap);
  }
}
