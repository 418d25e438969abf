/*
 * Holds one record of snapshot attributes that travels between processes as an Apache Thrift
 * struct, with ten numbered fields: five primitive counters and flags, three nested structs, one
 * string and a map from one file id to another. Callers fill it through fluent setters, the
 * all-arguments constructor or setFieldValue, then write() encodes it field by field and read()
 * rebuilds it from a protocol stream. Whether a field is present is tracked two ways: a BitSet for
 * the five primitives, and null for every object field. Java serialization goes through the same
 * read/write path using the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class CloudVMSnapshotAttributes implements org.apache.thrift.TBase<CloudVMSnapshotAttributes, CloudVMSnapshotAttributes._Fields>, java.io.Serializable, Cloneable {
  /**
   * Struct descriptor handed to writeStructBegin; its name labels the struct on the wire.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("CloudVMSnapshotAttributes");

  /**
   * Each descriptor ties a field name to its wire type and numeric id. The ids here must match the
   * cases in read(), the switch in findByThriftId and the _Fields constants, or a written field
   * would be read back into the wrong slot or skipped.
   */
  private static final org.apache.thrift.protocol.TField JOB_ID__FIELD_DESC = new org.apache.thrift.protocol.TField("jobId_", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField CHUNK_SIZE__FIELD_DESC = new org.apache.thrift.protocol.TField("chunkSize_", org.apache.thrift.protocol.TType.I64, (short)2);
  private static final org.apache.thrift.protocol.TField UUID__FIELD_DESC = new org.apache.thrift.protocol.TField("uuid_", org.apache.thrift.protocol.TType.STRUCT, (short)3);
  private static final org.apache.thrift.protocol.TField SNAPSHOT_ATTRIBUTES_FIELD_DESC = new org.apache.thrift.protocol.TField("snapshotAttributes", org.apache.thrift.protocol.TType.STRUCT, (short)4);
  private static final org.apache.thrift.protocol.TField NUM_TOTAL_DATA_CHUNKS__FIELD_DESC = new org.apache.thrift.protocol.TField("numTotalDataChunks_", org.apache.thrift.protocol.TType.I64, (short)5);
  private static final org.apache.thrift.protocol.TField NUM_CHUNKS_IN_DELTA__FIELD_DESC = new org.apache.thrift.protocol.TField("numChunksInDelta_", org.apache.thrift.protocol.TType.I64, (short)6);
  private static final org.apache.thrift.protocol.TField PREV_VMIDDIFFED_AGAINST__FIELD_DESC = new org.apache.thrift.protocol.TField("prevVMIDDiffedAgainst_", org.apache.thrift.protocol.TType.STRING, (short)7);
  private static final org.apache.thrift.protocol.TField PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST__FIELD_DESC = new org.apache.thrift.protocol.TField("prevSnapshotGlobalIdDiffedAgainst_", org.apache.thrift.protocol.TType.STRUCT, (short)8);
  private static final org.apache.thrift.protocol.TField IS_CLONE_DEDUP__FIELD_DESC = new org.apache.thrift.protocol.TField("isCloneDedup_", org.apache.thrift.protocol.TType.BOOL, (short)9);
  private static final org.apache.thrift.protocol.TField BASE_SNAPSHOT_FILE_MAPPING__FIELD_DESC = new org.apache.thrift.protocol.TField("baseSnapshotFileMapping_", org.apache.thrift.protocol.TType.MAP, (short)10);

  /**
   * The fields are public, so code may assign them directly; doing so bypasses the setters, and
   * for the five primitive fields the isset bit is then not updated.
   */
  public int jobId_;
  public long chunkSize_;
  public FsUuid uuid_;
  public SnapshotAttributes snapshotAttributes;
  public long numTotalDataChunks_;
  public long numChunksInDelta_;
  public String prevVMIDDiffedAgainst_;
  public SnapshotGlobalId prevSnapshotGlobalIdDiffedAgainst_;
  public boolean isCloneDedup_;
  public Map<SnapshotFileGlobalId,SnapshotFileGlobalId> baseSnapshotFileMapping_;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries the wire id and the field name; the id is what read() and
     * findByThriftId match on, the name is what findByName matches on.
     */
    JOB_ID_((short)1, "jobId_"),
    CHUNK_SIZE_((short)2, "chunkSize_"),
    UUID_((short)3, "uuid_"),
    SNAPSHOT_ATTRIBUTES((short)4, "snapshotAttributes"),
    NUM_TOTAL_DATA_CHUNKS_((short)5, "numTotalDataChunks_"),
    NUM_CHUNKS_IN_DELTA_((short)6, "numChunksInDelta_"),
    PREV_VMIDDIFFED_AGAINST_((short)7, "prevVMIDDiffedAgainst_"),
    PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_((short)8, "prevSnapshotGlobalIdDiffedAgainst_"),
    IS_CLONE_DEDUP_((short)9, "isCloneDedup_"),
    BASE_SNAPSHOT_FILE_MAPPING_((short)10, "baseSnapshotFileMapping_");

    /**
     * Name-to-constant index filled once in the static block below, so findByName is a single hash
     * lookup.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Iterates every constant, so adding a constant to the enum is enough for it to be found by
      // name.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids outside 1 to 10 fall to the default branch and give null; for example, id 11 returns
      // null rather than throwing.
      switch(fieldId) {
        case 1: // JOB_ID_
          return JOB_ID_;
        case 2: // CHUNK_SIZE_
          return CHUNK_SIZE_;
        case 3: // UUID_
          return UUID_;
        case 4: // SNAPSHOT_ATTRIBUTES
          return SNAPSHOT_ATTRIBUTES;
        case 5: // NUM_TOTAL_DATA_CHUNKS_
          return NUM_TOTAL_DATA_CHUNKS_;
        case 6: // NUM_CHUNKS_IN_DELTA_
          return NUM_CHUNKS_IN_DELTA_;
        case 7: // PREV_VMIDDIFFED_AGAINST_
          return PREV_VMIDDIFFED_AGAINST_;
        case 8: // PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_
          return PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_;
        case 9: // IS_CLONE_DEDUP_
          return IS_CLONE_DEDUP_;
        case 10: // BASE_SNAPSHOT_FILE_MAPPING_
          return BASE_SNAPSHOT_FILE_MAPPING_;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lookup above so that an unknown id fails fast; id 0, for example, ends in
      // IllegalArgumentException with the id in the message.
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

    /**
     * Wire id of the field; kept as short because Thrift field ids are 16-bit on the wire.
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
  private static final int __JOBID__ISSET_ID = 0;
  /**
   * Bit positions inside the isset BitSet, one per primitive field (indexes 0 to 4); object fields
   * need none because null already means unset.
   */
  private static final int __CHUNKSIZE__ISSET_ID = 1;
  private static final int __NUMTOTALDATACHUNKS__ISSET_ID = 2;
  private static final int __NUMCHUNKSINDELTA__ISSET_ID = 3;
  private static final int __ISCLONEDEDUP__ISSET_ID = 4;
  /**
   * Sized for the five primitive fields; a set bit means the matching primitive was assigned by a
   * setter, the constructor, or read().
   */
  private BitSet __isset_bit_vector = new BitSet(5);

  /**
   * Read-only map describing every field's name, requirement level and type, including the key and
   * value struct types of the map field. Every field is DEFAULT, so none is required on the wire.
   */
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap = Collections.unmodifiableMap(new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class) {{
    put(_Fields.JOB_ID_, new org.apache.thrift.meta_data.FieldMetaData("jobId_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    put(_Fields.CHUNK_SIZE_, new org.apache.thrift.meta_data.FieldMetaData("chunkSize_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    put(_Fields.UUID_, new org.apache.thrift.meta_data.FieldMetaData("uuid_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, FsUuid.class)));
    put(_Fields.SNAPSHOT_ATTRIBUTES, new org.apache.thrift.meta_data.FieldMetaData("snapshotAttributes", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SnapshotAttributes.class)));
    put(_Fields.NUM_TOTAL_DATA_CHUNKS_, new org.apache.thrift.meta_data.FieldMetaData("numTotalDataChunks_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    put(_Fields.NUM_CHUNKS_IN_DELTA_, new org.apache.thrift.meta_data.FieldMetaData("numChunksInDelta_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    put(_Fields.PREV_VMIDDIFFED_AGAINST_, new org.apache.thrift.meta_data.FieldMetaData("prevVMIDDiffedAgainst_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    put(_Fields.PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_, new org.apache.thrift.meta_data.FieldMetaData("prevSnapshotGlobalIdDiffedAgainst_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SnapshotGlobalId.class)));
    put(_Fields.IS_CLONE_DEDUP_, new org.apache.thrift.meta_data.FieldMetaData("isCloneDedup_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    put(_Fields.BASE_SNAPSHOT_FILE_MAPPING_, new org.apache.thrift.meta_data.FieldMetaData("baseSnapshotFileMapping_", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.MapMetaData(org.apache.thrift.protocol.TType.MAP, 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SnapshotFileGlobalId.class), 
            new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SnapshotFileGlobalId.class))));
  }});

  static {
    // Registers the metadata in Thrift's global table under this class, so generic Thrift tooling
    // can look up the field layout by class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(CloudVMSnapshotAttributes.class, metaDataMap);
  }

  /**
   * Leaves every isset bit clear and every object field null, so all ten fields start unset.
   */
  public CloudVMSnapshotAttributes() {
  }

  /**
   * Assigns all ten fields at once and marks the five primitives as set; object arguments passed
   * as null stay unset, because their presence is judged by null.
   */
  public CloudVMSnapshotAttributes(
    int jobId_,
    long chunkSize_,
    FsUuid uuid_,
    SnapshotAttributes snapshotAttributes,
    long numTotalDataChunks_,
    long numChunksInDelta_,
    String prevVMIDDiffedAgainst_,
    SnapshotGlobalId prevSnapshotGlobalIdDiffedAgainst_,
    boolean isCloneDedup_,
    Map<SnapshotFileGlobalId,SnapshotFileGlobalId> baseSnapshotFileMapping_)
  {
    // Runs the no-argument constructor first, which leaves the isset BitSet empty before the
    // setters mark bits.
    this();
    this.jobId_ = jobId_;
    setJobId_IsSet(true);
    this.chunkSize_ = chunkSize_;
    setChunkSize_IsSet(true);
    this.uuid_ = uuid_;
    this.snapshotAttributes = snapshotAttributes;
    this.numTotalDataChunks_ = numTotalDataChunks_;
    setNumTotalDataChunks_IsSet(true);
    this.numChunksInDelta_ = numChunksInDelta_;
    setNumChunksInDelta_IsSet(true);
    this.prevVMIDDiffedAgainst_ = prevVMIDDiffedAgainst_;
    this.prevSnapshotGlobalIdDiffedAgainst_ = prevSnapshotGlobalIdDiffedAgainst_;
    this.isCloneDedup_ = isCloneDedup_;
    setIsCloneDedup_IsSet(true);
    this.baseSnapshotFileMapping_ = baseSnapshotFileMapping_;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudVMSnapshotAttributes(CloudVMSnapshotAttributes other) {
    // Clears then ORs in the other object's bits, so this copy's primitive presence matches the
    // source exactly, including primitives that were never set.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.jobId_ = other.jobId_;
    this.chunkSize_ = other.chunkSize_;
    if (other.isSetUuid_()) {
      // Nested structs are rebuilt through their copy constructors only when present; a null
      // source stays null here.
      this.uuid_ = new FsUuid(other.uuid_);
    }
    if (other.isSetSnapshotAttributes()) {
      this.snapshotAttributes = new SnapshotAttributes(other.snapshotAttributes);
    }
    this.numTotalDataChunks_ = other.numTotalDataChunks_;
    this.numChunksInDelta_ = other.numChunksInDelta_;
    if (other.isSetPrevVMIDDiffedAgainst_()) {
      // The string reference is shared rather than rebuilt, as Java strings are immutable.
      this.prevVMIDDiffedAgainst_ = other.prevVMIDDiffedAgainst_;
    }
    if (other.isSetPrevSnapshotGlobalIdDiffedAgainst_()) {
      this.prevSnapshotGlobalIdDiffedAgainst_ = new SnapshotGlobalId(other.prevSnapshotGlobalIdDiffedAgainst_);
    }
    this.isCloneDedup_ = other.isCloneDedup_;
    if (other.isSetBaseSnapshotFileMapping_()) {
      // Builds a fresh HashMap and runs both the key and the value of every entry through the
      // SnapshotFileGlobalId copy constructor, so later changes to the source map or its entries
      // do not reach this copy.
      Map<SnapshotFileGlobalId,SnapshotFileGlobalId> __this__baseSnapshotFileMapping_ = new HashMap<SnapshotFileGlobalId,SnapshotFileGlobalId>();
      for (Map.Entry<SnapshotFileGlobalId, SnapshotFileGlobalId> other_element : other.baseSnapshotFileMapping_.entrySet()) {

        SnapshotFileGlobalId other_element_key = other_element.getKey();
        SnapshotFileGlobalId other_element_value = other_element.getValue();

        SnapshotFileGlobalId __this__baseSnapshotFileMapping__copy_key = new SnapshotFileGlobalId(other_element_key);

        SnapshotFileGlobalId __this__baseSnapshotFileMapping__copy_value = new SnapshotFileGlobalId(other_element_value);

        __this__baseSnapshotFileMapping_.put(__this__baseSnapshotFileMapping__copy_key, __this__baseSnapshotFileMapping__copy_value);
      }
      this.baseSnapshotFileMapping_ = __this__baseSnapshotFileMapping_;
    }
  }

  /**
   * Delegates to the copy constructor, so the result has the same isset bits and its own nested
   * objects and map.
   */
  public CloudVMSnapshotAttributes deepCopy() {
    return new CloudVMSnapshotAttributes(this);
  }

  /**
   * Returns the object to the state of a fresh instance: primitives back to 0 or false with their
   * bits cleared, object fields nulled.
   */
  public void clear() {
    setJobId_IsSet(false);
    this.jobId_ = 0;
    setChunkSize_IsSet(false);
    this.chunkSize_ = 0;
    this.uuid_ = null;
    this.snapshotAttributes = null;
    setNumTotalDataChunks_IsSet(false);
    this.numTotalDataChunks_ = 0;
    setNumChunksInDelta_IsSet(false);
    this.numChunksInDelta_ = 0;
    this.prevVMIDDiffedAgainst_ = null;
    this.prevSnapshotGlobalIdDiffedAgainst_ = null;
    setIsCloneDedup_IsSet(false);
    this.isCloneDedup_ = false;
    this.baseSnapshotFileMapping_ = null;
  }

  public int getJobId_() {
    return this.jobId_;
  }

  /**
   * Setters return this so calls can be chained; each primitive setter also marks its isset bit.
   */
  public CloudVMSnapshotAttributes setJobId_(int jobId_) {
    this.jobId_ = jobId_;
    setJobId_IsSet(true);
    return this;
  }

  /**
   * Only clears the bit; jobId_ keeps its old value, which getJobId_ still returns and write()
   * still sends.
   */
  public void unsetJobId_() {
    __isset_bit_vector.clear(__JOBID__ISSET_ID);
  }

  /** Returns true if field jobId_ is set (has been assigned a value) and false otherwise */
  public boolean isSetJobId_() {
    return __isset_bit_vector.get(__JOBID__ISSET_ID);
  }

  /**
   * Direct control over the presence bit, used by the setters, clear() and read().
   */
  public void setJobId_IsSet(boolean value) {
    __isset_bit_vector.set(__JOBID__ISSET_ID, value);
  }

  public long getChunkSize_() {
    return this.chunkSize_;
  }

  public CloudVMSnapshotAttributes setChunkSize_(long chunkSize_) {
    this.chunkSize_ = chunkSize_;
    setChunkSize_IsSet(true);
    return this;
  }

  public void unsetChunkSize_() {
    __isset_bit_vector.clear(__CHUNKSIZE__ISSET_ID);
  }

  /** Returns true if field chunkSize_ is set (has been assigned a value) and false otherwise */
  public boolean isSetChunkSize_() {
    return __isset_bit_vector.get(__CHUNKSIZE__ISSET_ID);
  }

  public void setChunkSize_IsSet(boolean value) {
    __isset_bit_vector.set(__CHUNKSIZE__ISSET_ID, value);
  }

  public FsUuid getUuid_() {
    return this.uuid_;
  }

  /**
   * Object setters store the reference as given; passing null here is the same as unsetting the
   * field.
   */
  public CloudVMSnapshotAttributes setUuid_(FsUuid uuid_) {
    this.uuid_ = uuid_;
    return this;
  }

  /**
   * Unsetting an object field means nulling it; there is no separate presence flag.
   */
  public void unsetUuid_() {
    this.uuid_ = null;
  }

  /** Returns true if field uuid_ is set (has been assigned a value) and false otherwise */
  public boolean isSetUuid_() {
    return this.uuid_ != null;
  }

  /**
   * Passing true has no effect, because an object field only counts as set when it holds a
   * non-null value.
   */
  public void setUuid_IsSet(boolean value) {
    if (!value) {
      this.uuid_ = null;
    }
  }

  public SnapshotAttributes getSnapshotAttributes() {
    return this.snapshotAttributes;
  }

  public CloudVMSnapshotAttributes setSnapshotAttributes(SnapshotAttributes snapshotAttributes) {
    this.snapshotAttributes = snapshotAttributes;
    return this;
  }

  public void unsetSnapshotAttributes() {
    this.snapshotAttributes = null;
  }

  /** Returns true if field snapshotAttributes is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotAttributes() {
    return this.snapshotAttributes != null;
  }

  public void setSnapshotAttributesIsSet(boolean value) {
    if (!value) {
      this.snapshotAttributes = null;
    }
  }

  public long getNumTotalDataChunks_() {
    return this.numTotalDataChunks_;
  }

  public CloudVMSnapshotAttributes setNumTotalDataChunks_(long numTotalDataChunks_) {
    this.numTotalDataChunks_ = numTotalDataChunks_;
    setNumTotalDataChunks_IsSet(true);
    return this;
  }

  public void unsetNumTotalDataChunks_() {
    __isset_bit_vector.clear(__NUMTOTALDATACHUNKS__ISSET_ID);
  }

  /** Returns true if field numTotalDataChunks_ is set (has been assigned a value) and false otherwise */
  public boolean isSetNumTotalDataChunks_() {
    return __isset_bit_vector.get(__NUMTOTALDATACHUNKS__ISSET_ID);
  }

  public void setNumTotalDataChunks_IsSet(boolean value) {
    __isset_bit_vector.set(__NUMTOTALDATACHUNKS__ISSET_ID, value);
  }

  public long getNumChunksInDelta_() {
    return this.numChunksInDelta_;
  }

  public CloudVMSnapshotAttributes setNumChunksInDelta_(long numChunksInDelta_) {
    this.numChunksInDelta_ = numChunksInDelta_;
    setNumChunksInDelta_IsSet(true);
    return this;
  }

  public void unsetNumChunksInDelta_() {
    __isset_bit_vector.clear(__NUMCHUNKSINDELTA__ISSET_ID);
  }

  /** Returns true if field numChunksInDelta_ is set (has been assigned a value) and false otherwise */
  public boolean isSetNumChunksInDelta_() {
    return __isset_bit_vector.get(__NUMCHUNKSINDELTA__ISSET_ID);
  }

  public void setNumChunksInDelta_IsSet(boolean value) {
    __isset_bit_vector.set(__NUMCHUNKSINDELTA__ISSET_ID, value);
  }

  public String getPrevVMIDDiffedAgainst_() {
    return this.prevVMIDDiffedAgainst_;
  }

  public CloudVMSnapshotAttributes setPrevVMIDDiffedAgainst_(String prevVMIDDiffedAgainst_) {
    this.prevVMIDDiffedAgainst_ = prevVMIDDiffedAgainst_;
    return this;
  }

  public void unsetPrevVMIDDiffedAgainst_() {
    this.prevVMIDDiffedAgainst_ = null;
  }

  /** Returns true if field prevVMIDDiffedAgainst_ is set (has been assigned a value) and false otherwise */
  public boolean isSetPrevVMIDDiffedAgainst_() {
    return this.prevVMIDDiffedAgainst_ != null;
  }

  public void setPrevVMIDDiffedAgainst_IsSet(boolean value) {
    if (!value) {
      this.prevVMIDDiffedAgainst_ = null;
    }
  }

  public SnapshotGlobalId getPrevSnapshotGlobalIdDiffedAgainst_() {
    return this.prevSnapshotGlobalIdDiffedAgainst_;
  }

  public CloudVMSnapshotAttributes setPrevSnapshotGlobalIdDiffedAgainst_(SnapshotGlobalId prevSnapshotGlobalIdDiffedAgainst_) {
    this.prevSnapshotGlobalIdDiffedAgainst_ = prevSnapshotGlobalIdDiffedAgainst_;
    return this;
  }

  public void unsetPrevSnapshotGlobalIdDiffedAgainst_() {
    this.prevSnapshotGlobalIdDiffedAgainst_ = null;
  }

  /** Returns true if field prevSnapshotGlobalIdDiffedAgainst_ is set (has been assigned a value) and false otherwise */
  public boolean isSetPrevSnapshotGlobalIdDiffedAgainst_() {
    return this.prevSnapshotGlobalIdDiffedAgainst_ != null;
  }

  public void setPrevSnapshotGlobalIdDiffedAgainst_IsSet(boolean value) {
    if (!value) {
      this.prevSnapshotGlobalIdDiffedAgainst_ = null;
    }
  }

  public boolean isIsCloneDedup_() {
    return this.isCloneDedup_;
  }

  public CloudVMSnapshotAttributes setIsCloneDedup_(boolean isCloneDedup_) {
    this.isCloneDedup_ = isCloneDedup_;
    setIsCloneDedup_IsSet(true);
    return this;
  }

  public void unsetIsCloneDedup_() {
    __isset_bit_vector.clear(__ISCLONEDEDUP__ISSET_ID);
  }

  /** Returns true if field isCloneDedup_ is set (has been assigned a value) and false otherwise */
  public boolean isSetIsCloneDedup_() {
    return __isset_bit_vector.get(__ISCLONEDEDUP__ISSET_ID);
  }

  public void setIsCloneDedup_IsSet(boolean value) {
    __isset_bit_vector.set(__ISCLONEDEDUP__ISSET_ID, value);
  }

  /**
   * Reports 0 for a null map as well as for an empty one, so callers cannot tell those two states
   * apart through this method.
   */
  public int getBaseSnapshotFileMapping_Size() {
    return (this.baseSnapshotFileMapping_ == null) ? 0 : this.baseSnapshotFileMapping_.size();
  }

  /**
   * Creates the map lazily on the first insert; a later put with a key equal to an existing one
   * replaces that entry's value.
   */
  public void putToBaseSnapshotFileMapping_(SnapshotFileGlobalId key, SnapshotFileGlobalId val) {
    if (this.baseSnapshotFileMapping_ == null) {
      this.baseSnapshotFileMapping_ = new HashMap<SnapshotFileGlobalId,SnapshotFileGlobalId>();
    }
    this.baseSnapshotFileMapping_.put(key, val);
  }

  public Map<SnapshotFileGlobalId,SnapshotFileGlobalId> getBaseSnapshotFileMapping_() {
    return this.baseSnapshotFileMapping_;
  }

  /**
   * Stores the caller's map itself, so later changes the caller makes to that map show up here and
   * in what write() sends.
   */
  public CloudVMSnapshotAttributes setBaseSnapshotFileMapping_(Map<SnapshotFileGlobalId,SnapshotFileGlobalId> baseSnapshotFileMapping_) {
    this.baseSnapshotFileMapping_ = baseSnapshotFileMapping_;
    return this;
  }

  public void unsetBaseSnapshotFileMapping_() {
    this.baseSnapshotFileMapping_ = null;
  }

  /** Returns true if field baseSnapshotFileMapping_ is set (has been assigned a value) and false otherwise */
  public boolean isSetBaseSnapshotFileMapping_() {
    return this.baseSnapshotFileMapping_ != null;
  }

  public void setBaseSnapshotFileMapping_IsSet(boolean value) {
    if (!value) {
      this.baseSnapshotFileMapping_ = null;
    }
  }

  /**
   * Generic setter used by reflective Thrift code: null unsets the field, anything else is cast to
   * the field's type, so a value of the wrong type throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case JOB_ID_:
      if (value == null) {
        unsetJobId_();
      } else {
        // The Integer is unboxed before the call; for a Long counter, passing an Integer fails at
        // the cast rather than being widened.
        setJobId_((Integer)value);
      }
      break;

    case CHUNK_SIZE_:
      if (value == null) {
        unsetChunkSize_();
      } else {
        setChunkSize_((Long)value);
      }
      break;

    case UUID_:
      if (value == null) {
        unsetUuid_();
      } else {
        setUuid_((FsUuid)value);
      }
      break;

    case SNAPSHOT_ATTRIBUTES:
      if (value == null) {
        unsetSnapshotAttributes();
      } else {
        setSnapshotAttributes((SnapshotAttributes)value);
      }
      break;

    case NUM_TOTAL_DATA_CHUNKS_:
      if (value == null) {
        unsetNumTotalDataChunks_();
      } else {
        setNumTotalDataChunks_((Long)value);
      }
      break;

    case NUM_CHUNKS_IN_DELTA_:
      if (value == null) {
        unsetNumChunksInDelta_();
      } else {
        setNumChunksInDelta_((Long)value);
      }
      break;

    case PREV_VMIDDIFFED_AGAINST_:
      if (value == null) {
        unsetPrevVMIDDiffedAgainst_();
      } else {
        setPrevVMIDDiffedAgainst_((String)value);
      }
      break;

    case PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_:
      if (value == null) {
        unsetPrevSnapshotGlobalIdDiffedAgainst_();
      } else {
        setPrevSnapshotGlobalIdDiffedAgainst_((SnapshotGlobalId)value);
      }
      break;

    case IS_CLONE_DEDUP_:
      if (value == null) {
        unsetIsCloneDedup_();
      } else {
        setIsCloneDedup_((Boolean)value);
      }
      break;

    case BASE_SNAPSHOT_FILE_MAPPING_:
      if (value == null) {
        unsetBaseSnapshotFileMapping_();
      } else {
        // The cast cannot check key and value types at runtime, so a map with other element types
        // is accepted here and fails only when its entries are used.
        setBaseSnapshotFileMapping_((Map<SnapshotFileGlobalId,SnapshotFileGlobalId>)value);
      }
      break;

    }
  }

  /**
   * Returns primitives boxed, and returns them even when unset; an unset jobId_ comes back as
   * Integer 0, not null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case JOB_ID_:
      return Integer.valueOf(getJobId_());

    case CHUNK_SIZE_:
      return Long.valueOf(getChunkSize_());

    case UUID_:
      return getUuid_();

    case SNAPSHOT_ATTRIBUTES:
      return getSnapshotAttributes();

    case NUM_TOTAL_DATA_CHUNKS_:
      return Long.valueOf(getNumTotalDataChunks_());

    case NUM_CHUNKS_IN_DELTA_:
      return Long.valueOf(getNumChunksInDelta_());

    case PREV_VMIDDIFFED_AGAINST_:
      return getPrevVMIDDiffedAgainst_();

    case PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_:
      return getPrevSnapshotGlobalIdDiffedAgainst_();

    case IS_CLONE_DEDUP_:
      return Boolean.valueOf(isIsCloneDedup_());

    case BASE_SNAPSHOT_FILE_MAPPING_:
      return getBaseSnapshotFileMapping_();

    }
    // Reached only if the switch matches no case, which every current constant avoids.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected explicitly with IllegalArgumentException instead of failing inside
    // the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case JOB_ID_:
      return isSetJobId_();
    case CHUNK_SIZE_:
      return isSetChunkSize_();
    case UUID_:
      return isSetUuid_();
    case SNAPSHOT_ATTRIBUTES:
      return isSetSnapshotAttributes();
    case NUM_TOTAL_DATA_CHUNKS_:
      return isSetNumTotalDataChunks_();
    case NUM_CHUNKS_IN_DELTA_:
      return isSetNumChunksInDelta_();
    case PREV_VMIDDIFFED_AGAINST_:
      return isSetPrevVMIDDiffedAgainst_();
    case PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_:
      return isSetPrevSnapshotGlobalIdDiffedAgainst_();
    case IS_CLONE_DEDUP_:
      return isSetIsCloneDedup_();
    case BASE_SNAPSHOT_FILE_MAPPING_:
      return isSetBaseSnapshotFileMapping_();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Accepts any Object so it works in collections; anything that is not a
    // CloudVMSnapshotAttributes is unequal.
    if (that == null)
      return false;
    if (that instanceof CloudVMSnapshotAttributes)
      return this.equals((CloudVMSnapshotAttributes)that);
    return false;
  }

  public boolean equals(CloudVMSnapshotAttributes that) {
    if (that == null)
      return false;

    // Primitive fields are treated as always present here, so equality compares their values and
    // ignores the isset bits; an unset jobId_ of 0 equals a set jobId_ of 0.
    boolean this_present_jobId_ = true;
    boolean that_present_jobId_ = true;
    if (this_present_jobId_ || that_present_jobId_) {
      if (!(this_present_jobId_ && that_present_jobId_))
        return false;
      if (this.jobId_ != that.jobId_)
        return false;
    }

    boolean this_present_chunkSize_ = true;
    boolean that_present_chunkSize_ = true;
    if (this_present_chunkSize_ || that_present_chunkSize_) {
      if (!(this_present_chunkSize_ && that_present_chunkSize_))
        return false;
      if (this.chunkSize_ != that.chunkSize_)
        return false;
    }

    // Object fields are present only when non-null: both null counts as equal, exactly one null
    // counts as unequal, and otherwise the values' own equals decides.
    boolean this_present_uuid_ = true && this.isSetUuid_();
    boolean that_present_uuid_ = true && that.isSetUuid_();
    if (this_present_uuid_ || that_present_uuid_) {
      if (!(this_present_uuid_ && that_present_uuid_))
        return false;
      if (!this.uuid_.equals(that.uuid_))
        return false;
    }

    boolean this_present_snapshotAttributes = true && this.isSetSnapshotAttributes();
    boolean that_present_snapshotAttributes = true && that.isSetSnapshotAttributes();
    if (this_present_snapshotAttributes || that_present_snapshotAttributes) {
      if (!(this_present_snapshotAttributes && that_present_snapshotAttributes))
        return false;
      if (!this.snapshotAttributes.equals(that.snapshotAttributes))
        return false;
    }

    boolean this_present_numTotalDataChunks_ = true;
    boolean that_present_numTotalDataChunks_ = true;
    if (this_present_numTotalDataChunks_ || that_present_numTotalDataChunks_) {
      if (!(this_present_numTotalDataChunks_ && that_present_numTotalDataChunks_))
        return false;
      if (this.numTotalDataChunks_ != that.numTotalDataChunks_)
        return false;
    }

    boolean this_present_numChunksInDelta_ = true;
    boolean that_present_numChunksInDelta_ = true;
    if (this_present_numChunksInDelta_ || that_present_numChunksInDelta_) {
      if (!(this_present_numChunksInDelta_ && that_present_numChunksInDelta_))
        return false;
      if (this.numChunksInDelta_ != that.numChunksInDelta_)
        return false;
    }

    boolean this_present_prevVMIDDiffedAgainst_ = true && this.isSetPrevVMIDDiffedAgainst_();
    boolean that_present_prevVMIDDiffedAgainst_ = true && that.isSetPrevVMIDDiffedAgainst_();
    if (this_present_prevVMIDDiffedAgainst_ || that_present_prevVMIDDiffedAgainst_) {
      if (!(this_present_prevVMIDDiffedAgainst_ && that_present_prevVMIDDiffedAgainst_))
        return false;
      if (!this.prevVMIDDiffedAgainst_.equals(that.prevVMIDDiffedAgainst_))
        return false;
    }

    boolean this_present_prevSnapshotGlobalIdDiffedAgainst_ = true && this.isSetPrevSnapshotGlobalIdDiffedAgainst_();
    boolean that_present_prevSnapshotGlobalIdDiffedAgainst_ = true && that.isSetPrevSnapshotGlobalIdDiffedAgainst_();
    if (this_present_prevSnapshotGlobalIdDiffedAgainst_ || that_present_prevSnapshotGlobalIdDiffedAgainst_) {
      if (!(this_present_prevSnapshotGlobalIdDiffedAgainst_ && that_present_prevSnapshotGlobalIdDiffedAgainst_))
        return false;
      if (!this.prevSnapshotGlobalIdDiffedAgainst_.equals(that.prevSnapshotGlobalIdDiffedAgainst_))
        return false;
    }

    boolean this_present_isCloneDedup_ = true;
    boolean that_present_isCloneDedup_ = true;
    if (this_present_isCloneDedup_ || that_present_isCloneDedup_) {
      if (!(this_present_isCloneDedup_ && that_present_isCloneDedup_))
        return false;
      if (this.isCloneDedup_ != that.isCloneDedup_)
        return false;
    }

    boolean this_present_baseSnapshotFileMapping_ = true && this.isSetBaseSnapshotFileMapping_();
    boolean that_present_baseSnapshotFileMapping_ = true && that.isSetBaseSnapshotFileMapping_();
    if (this_present_baseSnapshotFileMapping_ || that_present_baseSnapshotFileMapping_) {
      if (!(this_present_baseSnapshotFileMapping_ && that_present_baseSnapshotFileMapping_))
        return false;
      // Map equality follows Map.equals, which compares entries using the key and value types'
      // equals methods.
      if (!this.baseSnapshotFileMapping_.equals(that.baseSnapshotFileMapping_))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders field by field in wire-id order: for each field, an unset field sorts before a set one,
   * and only when both are set are the values compared. The first difference decides the result.
   */
  @Override
  public int compareTo(CloudVMSnapshotAttributes other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudVMSnapshotAttributes typedOther = (CloudVMSnapshotAttributes)other;

    // Example: if this has jobId_ unset and the other has it set, Boolean false compared with true
    // gives a negative result and nothing further is compared.
    lastComparison = Boolean.valueOf(isSetJobId_()).compareTo(typedOther.isSetJobId_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetJobId_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.jobId_, typedOther.jobId_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetChunkSize_()).compareTo(typedOther.isSetChunkSize_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChunkSize_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.chunkSize_, typedOther.chunkSize_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUuid_()).compareTo(typedOther.isSetUuid_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUuid_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.uuid_, typedOther.uuid_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotAttributes()).compareTo(typedOther.isSetSnapshotAttributes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotAttributes()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.snapshotAttributes, typedOther.snapshotAttributes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumTotalDataChunks_()).compareTo(typedOther.isSetNumTotalDataChunks_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumTotalDataChunks_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.numTotalDataChunks_, typedOther.numTotalDataChunks_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumChunksInDelta_()).compareTo(typedOther.isSetNumChunksInDelta_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumChunksInDelta_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.numChunksInDelta_, typedOther.numChunksInDelta_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrevVMIDDiffedAgainst_()).compareTo(typedOther.isSetPrevVMIDDiffedAgainst_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrevVMIDDiffedAgainst_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.prevVMIDDiffedAgainst_, typedOther.prevVMIDDiffedAgainst_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrevSnapshotGlobalIdDiffedAgainst_()).compareTo(typedOther.isSetPrevSnapshotGlobalIdDiffedAgainst_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrevSnapshotGlobalIdDiffedAgainst_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.prevSnapshotGlobalIdDiffedAgainst_, typedOther.prevSnapshotGlobalIdDiffedAgainst_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsCloneDedup_()).compareTo(typedOther.isSetIsCloneDedup_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsCloneDedup_()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.isCloneDedup_, typedOther.isCloneDedup_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBaseSnapshotFileMapping_()).compareTo(typedOther.isSetBaseSnapshotFileMapping_());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBaseSnapshotFileMapping_()) {
      // Map ordering is delegated to Thrift's TBaseHelper.compareTo for maps.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.baseSnapshotFileMapping_, typedOther.baseSnapshotFileMapping_);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Required by TBase; resolves a wire id through the enum, so unknown ids give null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fills this object from the protocol stream in whatever order the fields arrive. It does not
   * clear first, so any field missing from the input keeps the value it already had.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    org.apache.thrift.protocol.TField field;
    // Begins the struct; it must pair with readStructEnd after the loop for the protocol's framing
    // to stay in step.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The STOP marker ends the field list; write() emits it with writeFieldStop.
      if (field.type == org.apache.thrift.protocol.TType.STOP) { 
        break;
      }
      // Each case accepts a field only when its wire type matches the expected type; a mismatched
      // type is skipped rather than causing an error.
      switch (field.id) {
        case 1: // JOB_ID_
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.jobId_ = iprot.readI32();
            setJobId_IsSet(true);
          } else { 
            // Skipping consumes the value's bytes, so the stream stays aligned for the next field.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // CHUNK_SIZE_
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.chunkSize_ = iprot.readI64();
            setChunkSize_IsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // UUID_
          if (field.type == org.apache.thrift.protocol.TType.STRUCT) {
            this.uuid_ = new FsUuid();
            this.uuid_.read(iprot);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SNAPSHOT_ATTRIBUTES
          if (field.type == org.apache.thrift.protocol.TType.STRUCT) {
            this.snapshotAttributes = new SnapshotAttributes();
            this.snapshotAttributes.read(iprot);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // NUM_TOTAL_DATA_CHUNKS_
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.numTotalDataChunks_ = iprot.readI64();
            setNumTotalDataChunks_IsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // NUM_CHUNKS_IN_DELTA_
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.numChunksInDelta_ = iprot.readI64();
            setNumChunksInDelta_IsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // PREV_VMIDDIFFED_AGAINST_
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.prevVMIDDiffedAgainst_ = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST_
          if (field.type == org.apache.thrift.protocol.TType.STRUCT) {
            this.prevSnapshotGlobalIdDiffedAgainst_ = new SnapshotGlobalId();
            this.prevSnapshotGlobalIdDiffedAgainst_.read(iprot);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // IS_CLONE_DEDUP_
          if (field.type == org.apache.thrift.protocol.TType.BOOL) {
            this.isCloneDedup_ = iprot.readBool();
            setIsCloneDedup_IsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // BASE_SNAPSHOT_FILE_MAPPING_
          if (field.type == org.apache.thrift.protocol.TType.MAP) {
            {
              org.apache.thrift.protocol.TMap _map4 = iprot.readMapBegin();
              // Capacity is twice the announced entry count so the map does not resize while
              // filling; for 3 entries the capacity hint is 6, which HashMap rounds up to 8 with a
              // resize threshold of 6.
              this.baseSnapshotFileMapping_ = new HashMap<SnapshotFileGlobalId,SnapshotFileGlobalId>(2*_map4.size);
              for (int _i5 = 0; _i5 < _map4.size; ++_i5)
              {
                SnapshotFileGlobalId _key6;
                SnapshotFileGlobalId _val7;
                _key6 = new SnapshotFileGlobalId();
                _key6.read(iprot);
                _val7 = new SnapshotFileGlobalId();
                _val7.read(iprot);
                this.baseSnapshotFileMapping_.put(_key6, _val7);
              }
              iprot.readMapEnd();
            }
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Unknown field ids are skipped, so input from a peer with extra fields still reads.
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field after its case, including skipped ones, to match the writer's
      // writeFieldEnd.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; with no checks in validate, any mix of present and
    // absent fields is accepted.
    validate();
  }

  /**
   * Writes fields in id order. The five primitives are always written, set or not, while object
   * fields are written only when non-null. After a write and read round trip, all five primitive
   * bits are therefore set.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Written without checking the isset bit, so an unset jobId_ goes out as its current value, 0
    // after clear().
    oprot.writeFieldBegin(JOB_ID__FIELD_DESC);
    oprot.writeI32(this.jobId_);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CHUNK_SIZE__FIELD_DESC);
    oprot.writeI64(this.chunkSize_);
    oprot.writeFieldEnd();
    // Null object fields are left off the wire entirely, which read() then leaves at whatever
    // value the reader already held.
    if (this.uuid_ != null) {
      oprot.writeFieldBegin(UUID__FIELD_DESC);
      this.uuid_.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.snapshotAttributes != null) {
      oprot.writeFieldBegin(SNAPSHOT_ATTRIBUTES_FIELD_DESC);
      this.snapshotAttributes.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(NUM_TOTAL_DATA_CHUNKS__FIELD_DESC);
    oprot.writeI64(this.numTotalDataChunks_);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_CHUNKS_IN_DELTA__FIELD_DESC);
    oprot.writeI64(this.numChunksInDelta_);
    oprot.writeFieldEnd();
    if (this.prevVMIDDiffedAgainst_ != null) {
      oprot.writeFieldBegin(PREV_VMIDDIFFED_AGAINST__FIELD_DESC);
      oprot.writeString(this.prevVMIDDiffedAgainst_);
      oprot.writeFieldEnd();
    }
    if (this.prevSnapshotGlobalIdDiffedAgainst_ != null) {
      oprot.writeFieldBegin(PREV_SNAPSHOT_GLOBAL_ID_DIFFED_AGAINST__FIELD_DESC);
      this.prevSnapshotGlobalIdDiffedAgainst_.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(IS_CLONE_DEDUP__FIELD_DESC);
    oprot.writeBool(this.isCloneDedup_);
    oprot.writeFieldEnd();
    if (this.baseSnapshotFileMapping_ != null) {
      oprot.writeFieldBegin(BASE_SNAPSHOT_FILE_MAPPING__FIELD_DESC);
      {
        // The map header states struct as both key and value type and gives the entry count, which
        // the reader uses to size its loop.
        oprot.writeMapBegin(new org.apache.thrift.protocol.TMap(org.apache.thrift.protocol.TType.STRUCT, org.apache.thrift.protocol.TType.STRUCT, this.baseSnapshotFileMapping_.size()));
        for (Map.Entry<SnapshotFileGlobalId, SnapshotFileGlobalId> _iter8 : this.baseSnapshotFileMapping_.entrySet())
        {
          _iter8.getKey().write(oprot);
          _iter8.getValue().write(oprot);
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    // The STOP marker is what ends read()'s loop on the other side; without it the reader would
    // try to read past the struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces "CloudVMSnapshotAttributes(jobId_:0, chunkSize_:0, uuid_:null, ...)" style text
    // with every field listed, null objects shown as the word null and nested values through their
    // own toString.
    StringBuilder sb = new StringBuilder("CloudVMSnapshotAttributes(");
    boolean first = true;

    sb.append("jobId_:");
    sb.append(this.jobId_);
    first = false;
    // The first flag is cleared after each field, so a ", " separator goes before every field
    // after the first.
    if (!first) sb.append(", ");
    sb.append("chunkSize_:");
    sb.append(this.chunkSize_);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uuid_:");
    if (this.uuid_ == null) {
      sb.append("null");
    } else {
      sb.append(this.uuid_);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotAttributes:");
    if (this.snapshotAttributes == null) {
      sb.append("null");
    } else {
      sb.append(this.snapshotAttributes);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("numTotalDataChunks_:");
    sb.append(this.numTotalDataChunks_);
    first = false;
    if (!first) sb.append(", ");
    sb.append("numChunksInDelta_:");
    sb.append(this.numChunksInDelta_);
    first = false;
    if (!first) sb.append(", ");
    sb.append("prevVMIDDiffedAgainst_:");
    if (this.prevVMIDDiffedAgainst_ == null) {
      sb.append("null");
    } else {
      sb.append(this.prevVMIDDiffedAgainst_);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("prevSnapshotGlobalIdDiffedAgainst_:");
    if (this.prevSnapshotGlobalIdDiffedAgainst_ == null) {
      sb.append("null");
    } else {
      sb.append(this.prevSnapshotGlobalIdDiffedAgainst_);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("isCloneDedup_:");
    sb.append(this.isCloneDedup_);
    first = false;
    if (!first) sb.append(", ");
    sb.append("baseSnapshotFileMapping_:");
    if (this.baseSnapshotFileMapping_ == null) {
      sb.append("null");
    } else {
      sb.append(this.baseSnapshotFileMapping_);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Holds no checks; every field is DEFAULT in the metadata, so there is no required field to
   * enforce.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization writes the object as a Thrift compact-protocol stream over the
   * ObjectOutputStream instead of its default field layout; a TException is wrapped in IOException
   * to fit the serialization signature.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Reverses writeObject: decodes the compact-protocol stream from the ObjectInputStream into this
   * object.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // The BitSet must be re-created before read(), because deserialization skips this class's
      // field initializers and the setters in read() would otherwise hit a null bit vector.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

}
