/*
 * Holds nine 64-bit replication counters as a Thrift struct: logical, post-dedup logical,
 * compressed and physical byte totals, each for source and destination, plus one count of logical
 * bytes remaining. Each value lives in a public long field. A matching bit in __isset_bit_vector
 * records whether that value has been assigned. Typed setters, the generic setFieldValue path and
 * read() set the bit, while clear() and the unset methods drop it. read() and write() move the
 * values through any TProtocol, looking fields up by the ids 1 to 9 declared in _Fields. Java
 * serialization goes through the same read/write code via the compact protocol.
 */
package com.pelvemex.ipc.generated;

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

public class ReplBasicStats2 implements TBase<ReplBasicStats2, ReplBasicStats2._Fields>, java.io.Serializable, Cloneable {
  /**
   * Struct descriptor passed to writeStructBegin; only write() uses it, since read() does not
   * check the incoming struct name.
   */
  private static final TStruct STRUCT_DESC = new TStruct("ReplBasicStats2");

  /**
   * Each descriptor pairs a field name with the I64 wire type and an id from 1 to 9. write() emits
   * them in this order. The ids must match both the case labels in read() and the _Fields
   * constants, or a round trip would put values into the wrong fields.
   */
  private static final TField SRC_LOGICAL_BYTES_REPLICATED_FIELD_DESC = new TField("srcLogicalBytesReplicated", TType.I64, (short)1);
  private static final TField SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC = new TField("srcLogicalBytesReplicatedPostDedup", TType.I64, (short)2);
  private static final TField SRC_COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC = new TField("srcCompressedDataBytesReplicated", TType.I64, (short)3);
  private static final TField SRC_PHYSICAL_BYTES_REPLICATED_FIELD_DESC = new TField("srcPhysicalBytesReplicated", TType.I64, (short)4);
  private static final TField LOGICAL_BYTES_REMAINING_FIELD_DESC = new TField("logicalBytesRemaining", TType.I64, (short)5);
  private static final TField DST_LOGICAL_BYTES_REPLICATED_FIELD_DESC = new TField("dstLogicalBytesReplicated", TType.I64, (short)6);
  private static final TField DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC = new TField("dstLogicalBytesReplicatedPostDedup", TType.I64, (short)7);
  private static final TField DST_COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC = new TField("dstCompressedDataBytesReplicated", TType.I64, (short)8);
  private static final TField DST_PHYSICAL_BYTES_REPLICATED_FIELD_DESC = new TField("dstPhysicalBytesReplicated", TType.I64, (short)9);

  /**
   * Public so callers may assign directly. A direct assignment does not touch __isset_bit_vector,
   * though, so isSet for that field stays as it was; the typed setters both assign and mark the
   * field set.
   */
  public long srcLogicalBytesReplicated;
  public long srcLogicalBytesReplicatedPostDedup;
  public long srcCompressedDataBytesReplicated;
  public long srcPhysicalBytesReplicated;
  public long logicalBytesRemaining;
  public long dstLogicalBytesReplicated;
  public long dstLogicalBytesReplicatedPostDedup;
  public long dstCompressedDataBytesReplicated;
  public long dstPhysicalBytesReplicated;

  /**
   * Bit positions in __isset_bit_vector, one per field, equal to the Thrift field id minus one: id
   * 1 uses bit 0 and id 9 uses bit 8.
   */
  private static final int __SRCLOGICALBYTESREPLICATED_ISSET_ID = 0;
  private static final int __SRCLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID = 1;
  private static final int __SRCCOMPRESSEDDATABYTESREPLICATED_ISSET_ID = 2;
  private static final int __SRCPHYSICALBYTESREPLICATED_ISSET_ID = 3;
  private static final int __LOGICALBYTESREMAINING_ISSET_ID = 4;
  private static final int __DSTLOGICALBYTESREPLICATED_ISSET_ID = 5;
  private static final int __DSTLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID = 6;
  private static final int __DSTCOMPRESSEDDATABYTESREPLICATED_ISSET_ID = 7;
  private static final int __DSTPHYSICALBYTESREPLICATED_ISSET_ID = 8;
  /**
   * Sized for nine bits, all clear at construction. A new instance therefore reports every field
   * unset even though each long reads 0.
   */
  private BitSet __isset_bit_vector = new BitSet(9);

  /**
   * Maps each field to its wire id and name; read() switches on raw ids instead, while fieldForId,
   * metaDataMap and the generic accessors use these constants.
   */
  public enum _Fields implements TFieldIdEnum {
    SRC_LOGICAL_BYTES_REPLICATED((short)1, "srcLogicalBytesReplicated"),
    SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP((short)2, "srcLogicalBytesReplicatedPostDedup"),
    SRC_COMPRESSED_DATA_BYTES_REPLICATED((short)3, "srcCompressedDataBytesReplicated"),
    SRC_PHYSICAL_BYTES_REPLICATED((short)4, "srcPhysicalBytesReplicated"),
    LOGICAL_BYTES_REMAINING((short)5, "logicalBytesRemaining"),
    DST_LOGICAL_BYTES_REPLICATED((short)6, "dstLogicalBytesReplicated"),
    DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP((short)7, "dstLogicalBytesReplicatedPostDedup"),
    DST_COMPRESSED_DATA_BYTES_REPLICATED((short)8, "dstCompressedDataBytesReplicated"),
    DST_PHYSICAL_BYTES_REPLICATED((short)9, "dstPhysicalBytesReplicated");

    /**
     * Filled once in the static block below from every constant, keyed by the exact field name, so
     * lookups are case-sensitive.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Maps a wire id to its constant by a plain switch. Any id outside 1..9 returns null, so a
     * caller such as fieldForId must handle null; for example, 0 or 10 both give null.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // SRC_LOGICAL_BYTES_REPLICATED
          return SRC_LOGICAL_BYTES_REPLICATED;
        case 2: // SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP
          return SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP;
        case 3: // SRC_COMPRESSED_DATA_BYTES_REPLICATED
          return SRC_COMPRESSED_DATA_BYTES_REPLICATED;
        case 4: // SRC_PHYSICAL_BYTES_REPLICATED
          return SRC_PHYSICAL_BYTES_REPLICATED;
        case 5: // LOGICAL_BYTES_REMAINING
          return LOGICAL_BYTES_REMAINING;
        case 6: // DST_LOGICAL_BYTES_REPLICATED
          return DST_LOGICAL_BYTES_REPLICATED;
        case 7: // DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP
          return DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP;
        case 8: // DST_COMPRESSED_DATA_BYTES_REPLICATED
          return DST_COMPRESSED_DATA_BYTES_REPLICATED;
        case 9: // DST_PHYSICAL_BYTES_REPLICATED
          return DST_PHYSICAL_BYTES_REPLICATED;
        default:
          return null;
      }
    }

    /**
     * Same lookup, but an unknown id such as 12 raises IllegalArgumentException with the id in the
     * message instead of returning null.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Returns null when no field has that exact name, for example "SrcLogicalBytesReplicated" with
     * a capital S.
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
   * Per-field metadata, all DEFAULT requirement and I64 type, built by an instance-initializer
   * block on an anonymous EnumMap subclass. The result is wrapped as unmodifiable, so any later
   * put throws UnsupportedOperationException.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap = Collections.unmodifiableMap(new EnumMap<_Fields, FieldMetaData>(_Fields.class) {{
    put(_Fields.SRC_LOGICAL_BYTES_REPLICATED, new FieldMetaData("srcLogicalBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP, new FieldMetaData("srcLogicalBytesReplicatedPostDedup", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.SRC_COMPRESSED_DATA_BYTES_REPLICATED, new FieldMetaData("srcCompressedDataBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.SRC_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("srcPhysicalBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.LOGICAL_BYTES_REMAINING, new FieldMetaData("logicalBytesRemaining", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.DST_LOGICAL_BYTES_REPLICATED, new FieldMetaData("dstLogicalBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP, new FieldMetaData("dstLogicalBytesReplicatedPostDedup", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.DST_COMPRESSED_DATA_BYTES_REPLICATED, new FieldMetaData("dstCompressedDataBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    put(_Fields.DST_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("dstPhysicalBytesReplicated", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
  }});

  static {
    // Registers the metadata under this class in Thrift's global FieldMetaData registry, so
    // library code can look up the struct's fields by class once the class is initialized.
    FieldMetaData.addStructMetaDataMap(ReplBasicStats2.class, metaDataMap);
  }

  /**
   * Leaves every value at 0 and every isset bit clear.
   */
  public ReplBasicStats2() {
  }

  public ReplBasicStats2(
      long srcLogicalBytesReplicated,
      long srcLogicalBytesReplicatedPostDedup,
      long srcCompressedDataBytesReplicated,
      long srcPhysicalBytesReplicated,
      long logicalBytesRemaining,
      long dstLogicalBytesReplicated,
      long dstLogicalBytesReplicatedPostDedup,
      long dstCompressedDataBytesReplicated,
      long dstPhysicalBytesReplicated)
  {
    // Each assignment is paired with its isset call, so an instance built here reports all nine
    // fields set, even those passed as 0.
    this();
    this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
    setSrcLogicalBytesReplicatedIsSet(true);
    this.srcLogicalBytesReplicatedPostDedup = srcLogicalBytesReplicatedPostDedup;
    setSrcLogicalBytesReplicatedPostDedupIsSet(true);
    this.srcCompressedDataBytesReplicated = srcCompressedDataBytesReplicated;
    setSrcCompressedDataBytesReplicatedIsSet(true);
    this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
    setSrcPhysicalBytesReplicatedIsSet(true);
    this.logicalBytesRemaining = logicalBytesRemaining;
    setLogicalBytesRemainingIsSet(true);
    this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
    setDstLogicalBytesReplicatedIsSet(true);
    this.dstLogicalBytesReplicatedPostDedup = dstLogicalBytesReplicatedPostDedup;
    setDstLogicalBytesReplicatedPostDedupIsSet(true);
    this.dstCompressedDataBytesReplicated = dstCompressedDataBytesReplicated;
    setDstCompressedDataBytesReplicatedIsSet(true);
    this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
    setDstPhysicalBytesReplicatedIsSet(true);
  }

  /**
   * Copies the isset bits by clearing this BitSet and OR-ing in the other's, so the copy does not
   * share the other's BitSet. The longs are copied by value. A null argument throws
   * NullPointerException at the first access to other.
   */
  public ReplBasicStats2(ReplBasicStats2 other) {
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.srcLogicalBytesReplicated = other.srcLogicalBytesReplicated;
    this.srcLogicalBytesReplicatedPostDedup = other.srcLogicalBytesReplicatedPostDedup;
    this.srcCompressedDataBytesReplicated = other.srcCompressedDataBytesReplicated;
    this.srcPhysicalBytesReplicated = other.srcPhysicalBytesReplicated;
    this.logicalBytesRemaining = other.logicalBytesRemaining;
    this.dstLogicalBytesReplicated = other.dstLogicalBytesReplicated;
    this.dstLogicalBytesReplicatedPostDedup = other.dstLogicalBytesReplicatedPostDedup;
    this.dstCompressedDataBytesReplicated = other.dstCompressedDataBytesReplicated;
    this.dstPhysicalBytesReplicated = other.dstPhysicalBytesReplicated;
  }

  /**
   * Returns an independent copy built by the copy constructor; later changes to either object do
   * not affect the other.
   */
  public ReplBasicStats2 deepCopy() {
    return new ReplBasicStats2(this);
  }

  /**
   * Resets every field both ways, bit cleared and value zeroed. After this, the object equals a
   * freshly constructed one and compares equal to it in compareTo.
   */
  public void clear() {
    setSrcLogicalBytesReplicatedIsSet(false);
    this.srcLogicalBytesReplicated = 0;
    setSrcLogicalBytesReplicatedPostDedupIsSet(false);
    this.srcLogicalBytesReplicatedPostDedup = 0;
    setSrcCompressedDataBytesReplicatedIsSet(false);
    this.srcCompressedDataBytesReplicated = 0;
    setSrcPhysicalBytesReplicatedIsSet(false);
    this.srcPhysicalBytesReplicated = 0;
    setLogicalBytesRemainingIsSet(false);
    this.logicalBytesRemaining = 0;
    setDstLogicalBytesReplicatedIsSet(false);
    this.dstLogicalBytesReplicated = 0;
    setDstLogicalBytesReplicatedPostDedupIsSet(false);
    this.dstLogicalBytesReplicatedPostDedup = 0;
    setDstCompressedDataBytesReplicatedIsSet(false);
    this.dstCompressedDataBytesReplicated = 0;
    setDstPhysicalBytesReplicatedIsSet(false);
    this.dstPhysicalBytesReplicated = 0;
  }

  public long getSrcLogicalBytesReplicated() {
    return this.srcLogicalBytesReplicated;
  }

  /**
   * Assigns the value, marks it set and returns this so calls can be chained, e.g. new
   * ReplBasicStats2().setSrcLogicalBytesReplicated(10).setLogicalBytesRemaining(5).
   */
  public ReplBasicStats2 setSrcLogicalBytesReplicated(long srcLogicalBytesReplicated) {
    this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
    setSrcLogicalBytesReplicatedIsSet(true);
    return this;
  }

  /**
   * Clears only the isset bit. The stored value stays, so the getter still returns it and write()
   * still sends it.
   */
  public void unsetSrcLogicalBytesReplicated() {
    __isset_bit_vector.clear(__SRCLOGICALBYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field srcLogicalBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetSrcLogicalBytesReplicated() {
    return __isset_bit_vector.get(__SRCLOGICALBYTESREPLICATED_ISSET_ID);
  }

  /**
   * Flips the bit without touching the value. Calling it with true after a direct field assignment
   * makes the field report set.
   */
  public void setSrcLogicalBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__SRCLOGICALBYTESREPLICATED_ISSET_ID, value);
  }

  public long getSrcLogicalBytesReplicatedPostDedup() {
    return this.srcLogicalBytesReplicatedPostDedup;
  }

  /**
   * Follows the same assign, mark-set, return-this rule as the other setters.
   */
  public ReplBasicStats2 setSrcLogicalBytesReplicatedPostDedup(long srcLogicalBytesReplicatedPostDedup) {
    this.srcLogicalBytesReplicatedPostDedup = srcLogicalBytesReplicatedPostDedup;
    setSrcLogicalBytesReplicatedPostDedupIsSet(true);
    return this;
  }

  /**
   * Like every unset method here, drops the flag but keeps the number.
   */
  public void unsetSrcLogicalBytesReplicatedPostDedup() {
    __isset_bit_vector.clear(__SRCLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
  }

  /** Returns true if field srcLogicalBytesReplicatedPostDedup is set (has been assigned a value) and false otherwise */
  public boolean isSetSrcLogicalBytesReplicatedPostDedup() {
    return __isset_bit_vector.get(__SRCLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
  }

  public void setSrcLogicalBytesReplicatedPostDedupIsSet(boolean value) {
    __isset_bit_vector.set(__SRCLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID, value);
  }

  public long getSrcCompressedDataBytesReplicated() {
    return this.srcCompressedDataBytesReplicated;
  }

  public ReplBasicStats2 setSrcCompressedDataBytesReplicated(long srcCompressedDataBytesReplicated) {
    this.srcCompressedDataBytesReplicated = srcCompressedDataBytesReplicated;
    setSrcCompressedDataBytesReplicatedIsSet(true);
    return this;
  }

  public void unsetSrcCompressedDataBytesReplicated() {
    __isset_bit_vector.clear(__SRCCOMPRESSEDDATABYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field srcCompressedDataBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetSrcCompressedDataBytesReplicated() {
    return __isset_bit_vector.get(__SRCCOMPRESSEDDATABYTESREPLICATED_ISSET_ID);
  }

  public void setSrcCompressedDataBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__SRCCOMPRESSEDDATABYTESREPLICATED_ISSET_ID, value);
  }

  public long getSrcPhysicalBytesReplicated() {
    return this.srcPhysicalBytesReplicated;
  }

  /**
   * Chainable; a negative value is stored as given, since nothing checks the range of any counter.
   */
  public ReplBasicStats2 setSrcPhysicalBytesReplicated(long srcPhysicalBytesReplicated) {
    this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
    setSrcPhysicalBytesReplicatedIsSet(true);
    return this;
  }

  public void unsetSrcPhysicalBytesReplicated() {
    __isset_bit_vector.clear(__SRCPHYSICALBYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field srcPhysicalBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetSrcPhysicalBytesReplicated() {
    return __isset_bit_vector.get(__SRCPHYSICALBYTESREPLICATED_ISSET_ID);
  }

  public void setSrcPhysicalBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__SRCPHYSICALBYTESREPLICATED_ISSET_ID, value);
  }

  public long getLogicalBytesRemaining() {
    return this.logicalBytesRemaining;
  }

  /**
   * Stores the value as given and marks it set; nothing compares it with the replicated totals.
   */
  public ReplBasicStats2 setLogicalBytesRemaining(long logicalBytesRemaining) {
    this.logicalBytesRemaining = logicalBytesRemaining;
    setLogicalBytesRemainingIsSet(true);
    return this;
  }

  public void unsetLogicalBytesRemaining() {
    __isset_bit_vector.clear(__LOGICALBYTESREMAINING_ISSET_ID);
  }

  /** Returns true if field logicalBytesRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetLogicalBytesRemaining() {
    return __isset_bit_vector.get(__LOGICALBYTESREMAINING_ISSET_ID);
  }

  public void setLogicalBytesRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__LOGICALBYTESREMAINING_ISSET_ID, value);
  }

  public long getDstLogicalBytesReplicated() {
    return this.dstLogicalBytesReplicated;
  }

  public ReplBasicStats2 setDstLogicalBytesReplicated(long dstLogicalBytesReplicated) {
    this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
    setDstLogicalBytesReplicatedIsSet(true);
    return this;
  }

  public void unsetDstLogicalBytesReplicated() {
    __isset_bit_vector.clear(__DSTLOGICALBYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field dstLogicalBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetDstLogicalBytesReplicated() {
    return __isset_bit_vector.get(__DSTLOGICALBYTESREPLICATED_ISSET_ID);
  }

  public void setDstLogicalBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__DSTLOGICALBYTESREPLICATED_ISSET_ID, value);
  }

  public long getDstLogicalBytesReplicatedPostDedup() {
    return this.dstLogicalBytesReplicatedPostDedup;
  }

  public ReplBasicStats2 setDstLogicalBytesReplicatedPostDedup(long dstLogicalBytesReplicatedPostDedup) {
    this.dstLogicalBytesReplicatedPostDedup = dstLogicalBytesReplicatedPostDedup;
    setDstLogicalBytesReplicatedPostDedupIsSet(true);
    return this;
  }

  /**
   * Bit 6 is cleared; the long is kept and still appears in equals, toString and write.
   */
  public void unsetDstLogicalBytesReplicatedPostDedup() {
    __isset_bit_vector.clear(__DSTLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
  }

  /** Returns true if field dstLogicalBytesReplicatedPostDedup is set (has been assigned a value) and false otherwise */
  public boolean isSetDstLogicalBytesReplicatedPostDedup() {
    return __isset_bit_vector.get(__DSTLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
  }

  public void setDstLogicalBytesReplicatedPostDedupIsSet(boolean value) {
    __isset_bit_vector.set(__DSTLOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID, value);
  }

  public long getDstCompressedDataBytesReplicated() {
    return this.dstCompressedDataBytesReplicated;
  }

  public ReplBasicStats2 setDstCompressedDataBytesReplicated(long dstCompressedDataBytesReplicated) {
    this.dstCompressedDataBytesReplicated = dstCompressedDataBytesReplicated;
    setDstCompressedDataBytesReplicatedIsSet(true);
    return this;
  }

  public void unsetDstCompressedDataBytesReplicated() {
    __isset_bit_vector.clear(__DSTCOMPRESSEDDATABYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field dstCompressedDataBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetDstCompressedDataBytesReplicated() {
    return __isset_bit_vector.get(__DSTCOMPRESSEDDATABYTESREPLICATED_ISSET_ID);
  }

  public void setDstCompressedDataBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__DSTCOMPRESSEDDATABYTESREPLICATED_ISSET_ID, value);
  }

  public long getDstPhysicalBytesReplicated() {
    return this.dstPhysicalBytesReplicated;
  }

  /**
   * Last field, id 9 and bit 8; it is also the last one written by write() and the last key
   * compared in compareTo.
   */
  public ReplBasicStats2 setDstPhysicalBytesReplicated(long dstPhysicalBytesReplicated) {
    this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
    setDstPhysicalBytesReplicatedIsSet(true);
    return this;
  }

  public void unsetDstPhysicalBytesReplicated() {
    __isset_bit_vector.clear(__DSTPHYSICALBYTESREPLICATED_ISSET_ID);
  }

  /** Returns true if field dstPhysicalBytesReplicated is set (has been assigned a value) and false otherwise */
  public boolean isSetDstPhysicalBytesReplicated() {
    return __isset_bit_vector.get(__DSTPHYSICALBYTESREPLICATED_ISSET_ID);
  }

  public void setDstPhysicalBytesReplicatedIsSet(boolean value) {
    __isset_bit_vector.set(__DSTPHYSICALBYTESREPLICATED_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field. Any other value is cast to
   * Long and unboxed, so a boxed Integer such as Integer.valueOf(5) throws ClassCastException
   * rather than being widened. A null field throws NullPointerException from the switch.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SRC_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcLogicalBytesReplicated();
      } else {
        // The cast plus auto-unboxing turns the Long into the primitive the typed setter needs,
        // and that setter also marks the field set.
        setSrcLogicalBytesReplicated((Long)value);
      }
      break;

    case SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      if (value == null) {
        unsetSrcLogicalBytesReplicatedPostDedup();
      } else {
        setSrcLogicalBytesReplicatedPostDedup((Long)value);
      }
      break;

    case SRC_COMPRESSED_DATA_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcCompressedDataBytesReplicated();
      } else {
        setSrcCompressedDataBytesReplicated((Long)value);
      }
      break;

    case SRC_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcPhysicalBytesReplicated();
      } else {
        setSrcPhysicalBytesReplicated((Long)value);
      }
      break;

    case LOGICAL_BYTES_REMAINING:
      if (value == null) {
        unsetLogicalBytesRemaining();
      } else {
        setLogicalBytesRemaining((Long)value);
      }
      break;

    case DST_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstLogicalBytesReplicated();
      } else {
        setDstLogicalBytesReplicated((Long)value);
      }
      break;

    case DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      if (value == null) {
        unsetDstLogicalBytesReplicatedPostDedup();
      } else {
        setDstLogicalBytesReplicatedPostDedup((Long)value);
      }
      break;

    case DST_COMPRESSED_DATA_BYTES_REPLICATED:
      if (value == null) {
        unsetDstCompressedDataBytesReplicated();
      } else {
        setDstCompressedDataBytesReplicated((Long)value);
      }
      break;

    case DST_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstPhysicalBytesReplicated();
      } else {
        setDstPhysicalBytesReplicated((Long)value);
      }
      break;

    }
  }

  /**
   * Returns the current value boxed as Long whether or not the field is set. After unsetting a
   * field that held 7, this still returns 7. A null field throws NullPointerException from the
   * switch.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SRC_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcLogicalBytesReplicated());

    case SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      return Long.valueOf(getSrcLogicalBytesReplicatedPostDedup());

    case SRC_COMPRESSED_DATA_BYTES_REPLICATED:
      return Long.valueOf(getSrcCompressedDataBytesReplicated());

    case SRC_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcPhysicalBytesReplicated());

    case LOGICAL_BYTES_REMAINING:
      return Long.valueOf(getLogicalBytesRemaining());

    case DST_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstLogicalBytesReplicated());

    case DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      return Long.valueOf(getDstLogicalBytesReplicatedPostDedup());

    case DST_COMPRESSED_DATA_BYTES_REPLICATED:
      return Long.valueOf(getDstCompressedDataBytesReplicated());

    case DST_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstPhysicalBytesReplicated());

    }
    // Reached only if a _Fields constant had no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SRC_LOGICAL_BYTES_REPLICATED:
      return isSetSrcLogicalBytesReplicated();
    case SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      return isSetSrcLogicalBytesReplicatedPostDedup();
    case SRC_COMPRESSED_DATA_BYTES_REPLICATED:
      return isSetSrcCompressedDataBytesReplicated();
    case SRC_PHYSICAL_BYTES_REPLICATED:
      return isSetSrcPhysicalBytesReplicated();
    case LOGICAL_BYTES_REMAINING:
      return isSetLogicalBytesRemaining();
    case DST_LOGICAL_BYTES_REPLICATED:
      return isSetDstLogicalBytesReplicated();
    case DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP:
      return isSetDstLogicalBytesReplicatedPostDedup();
    case DST_COMPRESSED_DATA_BYTES_REPLICATED:
      return isSetDstCompressedDataBytesReplicated();
    case DST_PHYSICAL_BYTES_REPLICATED:
      return isSetDstPhysicalBytesReplicated();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof ReplBasicStats2)
      return this.equals((ReplBasicStats2)that);
    return false;
  }

  /**
   * Compares the nine longs in field-id order and stops at the first difference. The isset bits
   * play no part, so two objects holding the same numbers are equal even if one had fields unset.
   */
  public boolean equals(ReplBasicStats2 that) {
    if (that == null)
      return false;

    // Both presence flags are fixed to true for each primitive field, so the first check inside
    // the if never fails and only the value comparison decides.
    boolean this_present_srcLogicalBytesReplicated = true;
    boolean that_present_srcLogicalBytesReplicated = true;
    if (this_present_srcLogicalBytesReplicated || that_present_srcLogicalBytesReplicated) {
      if (!(this_present_srcLogicalBytesReplicated && that_present_srcLogicalBytesReplicated))
        return false;
      if (this.srcLogicalBytesReplicated != that.srcLogicalBytesReplicated)
        return false;
    }

    boolean this_present_srcLogicalBytesReplicatedPostDedup = true;
    boolean that_present_srcLogicalBytesReplicatedPostDedup = true;
    if (this_present_srcLogicalBytesReplicatedPostDedup || that_present_srcLogicalBytesReplicatedPostDedup) {
      if (!(this_present_srcLogicalBytesReplicatedPostDedup && that_present_srcLogicalBytesReplicatedPostDedup))
        return false;
      if (this.srcLogicalBytesReplicatedPostDedup != that.srcLogicalBytesReplicatedPostDedup)
        return false;
    }

    boolean this_present_srcCompressedDataBytesReplicated = true;
    boolean that_present_srcCompressedDataBytesReplicated = true;
    if (this_present_srcCompressedDataBytesReplicated || that_present_srcCompressedDataBytesReplicated) {
      if (!(this_present_srcCompressedDataBytesReplicated && that_present_srcCompressedDataBytesReplicated))
        return false;
      if (this.srcCompressedDataBytesReplicated != that.srcCompressedDataBytesReplicated)
        return false;
    }

    boolean this_present_srcPhysicalBytesReplicated = true;
    boolean that_present_srcPhysicalBytesReplicated = true;
    if (this_present_srcPhysicalBytesReplicated || that_present_srcPhysicalBytesReplicated) {
      if (!(this_present_srcPhysicalBytesReplicated && that_present_srcPhysicalBytesReplicated))
        return false;
      if (this.srcPhysicalBytesReplicated != that.srcPhysicalBytesReplicated)
        return false;
    }

    boolean this_present_logicalBytesRemaining = true;
    boolean that_present_logicalBytesRemaining = true;
    if (this_present_logicalBytesRemaining || that_present_logicalBytesRemaining) {
      if (!(this_present_logicalBytesRemaining && that_present_logicalBytesRemaining))
        return false;
      if (this.logicalBytesRemaining != that.logicalBytesRemaining)
        return false;
    }

    boolean this_present_dstLogicalBytesReplicated = true;
    boolean that_present_dstLogicalBytesReplicated = true;
    if (this_present_dstLogicalBytesReplicated || that_present_dstLogicalBytesReplicated) {
      if (!(this_present_dstLogicalBytesReplicated && that_present_dstLogicalBytesReplicated))
        return false;
      if (this.dstLogicalBytesReplicated != that.dstLogicalBytesReplicated)
        return false;
    }

    boolean this_present_dstLogicalBytesReplicatedPostDedup = true;
    boolean that_present_dstLogicalBytesReplicatedPostDedup = true;
    if (this_present_dstLogicalBytesReplicatedPostDedup || that_present_dstLogicalBytesReplicatedPostDedup) {
      if (!(this_present_dstLogicalBytesReplicatedPostDedup && that_present_dstLogicalBytesReplicatedPostDedup))
        return false;
      if (this.dstLogicalBytesReplicatedPostDedup != that.dstLogicalBytesReplicatedPostDedup)
        return false;
    }

    boolean this_present_dstCompressedDataBytesReplicated = true;
    boolean that_present_dstCompressedDataBytesReplicated = true;
    if (this_present_dstCompressedDataBytesReplicated || that_present_dstCompressedDataBytesReplicated) {
      if (!(this_present_dstCompressedDataBytesReplicated && that_present_dstCompressedDataBytesReplicated))
        return false;
      if (this.dstCompressedDataBytesReplicated != that.dstCompressedDataBytesReplicated)
        return false;
    }

    boolean this_present_dstPhysicalBytesReplicated = true;
    boolean that_present_dstPhysicalBytesReplicated = true;
    if (this_present_dstPhysicalBytesReplicated || that_present_dstPhysicalBytesReplicated) {
      if (!(this_present_dstPhysicalBytesReplicated && that_present_dstPhysicalBytesReplicated))
        return false;
      if (this.dstPhysicalBytesReplicated != that.dstPhysicalBytesReplicated)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Returns the same constant for every instance, which keeps it consistent with equals: any two
    // equal objects share the hash.
    return 0;
  }

  /**
   * Orders by fields in id order. For each field, an unset field sorts before a set one, because
   * Boolean false < true. Only when both are set are the values compared with
   * TBaseHelper.compareTo. The first non-zero result is returned, and 0 means every field matched
   * in both flag and value. A null argument throws NullPointerException at other.getClass().
   */
  public int compareTo(ReplBasicStats2 other) {
    if (!getClass().equals(other.getClass())) {
      // Different runtime classes, such as a subclass, are ordered by class name so the result
      // stays consistent without looking at fields.
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    ReplBasicStats2 typedOther = (ReplBasicStats2)other;

    // Example: this has field 1 set to 5 and other has it unset, so true compared with false gives
    // a positive result, and this sorts after other without the values being read.
    lastComparison = Boolean.valueOf(isSetSrcLogicalBytesReplicated()).compareTo(typedOther.isSetSrcLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcLogicalBytesReplicated()) {
      // Reached only when both sides have the field set, since the flag comparison above already
      // returned if they differed.
      lastComparison = TBaseHelper.compareTo(this.srcLogicalBytesReplicated, typedOther.srcLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcLogicalBytesReplicatedPostDedup()).compareTo(typedOther.isSetSrcLogicalBytesReplicatedPostDedup());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcLogicalBytesReplicatedPostDedup()) {
      lastComparison = TBaseHelper.compareTo(this.srcLogicalBytesReplicatedPostDedup, typedOther.srcLogicalBytesReplicatedPostDedup);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcCompressedDataBytesReplicated()).compareTo(typedOther.isSetSrcCompressedDataBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcCompressedDataBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcCompressedDataBytesReplicated, typedOther.srcCompressedDataBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcPhysicalBytesReplicated()).compareTo(typedOther.isSetSrcPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcPhysicalBytesReplicated, typedOther.srcPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLogicalBytesRemaining()).compareTo(typedOther.isSetLogicalBytesRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLogicalBytesRemaining()) {
      lastComparison = TBaseHelper.compareTo(this.logicalBytesRemaining, typedOther.logicalBytesRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstLogicalBytesReplicated()).compareTo(typedOther.isSetDstLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstLogicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstLogicalBytesReplicated, typedOther.dstLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstLogicalBytesReplicatedPostDedup()).compareTo(typedOther.isSetDstLogicalBytesReplicatedPostDedup());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstLogicalBytesReplicatedPostDedup()) {
      lastComparison = TBaseHelper.compareTo(this.dstLogicalBytesReplicatedPostDedup, typedOther.dstLogicalBytesReplicatedPostDedup);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstCompressedDataBytesReplicated()).compareTo(typedOther.isSetDstCompressedDataBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstCompressedDataBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstCompressedDataBytesReplicated, typedOther.dstCompressedDataBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstPhysicalBytesReplicated()).compareTo(typedOther.isSetDstPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstPhysicalBytesReplicated, typedOther.dstPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId, so an unknown id yields null here too.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until the STOP marker, in whatever order the sender wrote them. A field whose id
   * is known and whose type is I64 is stored and marked set. Fields absent from the input keep
   * whatever value and bit this object already had, because nothing is cleared first; call clear()
   * before reusing an instance.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // The STOP marker ends the field list; readStructEnd is called only after it is seen.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // SRC_LOGICAL_BYTES_REPLICATED
          // The type check guards against a sender using the same id with another type. Such a
          // field is skipped whole rather than read as a long, and the field keeps its old value
          // and bit.
          if (field.type == TType.I64) {
            this.srcLogicalBytesReplicated = iprot.readI64();
            setSrcLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP
          if (field.type == TType.I64) {
            this.srcLogicalBytesReplicatedPostDedup = iprot.readI64();
            setSrcLogicalBytesReplicatedPostDedupIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SRC_COMPRESSED_DATA_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcCompressedDataBytesReplicated = iprot.readI64();
            setSrcCompressedDataBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SRC_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcPhysicalBytesReplicated = iprot.readI64();
            setSrcPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // LOGICAL_BYTES_REMAINING
          if (field.type == TType.I64) {
            this.logicalBytesRemaining = iprot.readI64();
            setLogicalBytesRemainingIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // DST_LOGICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstLogicalBytesReplicated = iprot.readI64();
            setDstLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP
          if (field.type == TType.I64) {
            this.dstLogicalBytesReplicatedPostDedup = iprot.readI64();
            setDstLogicalBytesReplicatedPostDedupIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // DST_COMPRESSED_DATA_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstCompressedDataBytesReplicated = iprot.readI64();
            setDstCompressedDataBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // DST_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstPhysicalBytesReplicated = iprot.readI64();
            setDstPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids outside 1..9 are skipped by type, so input with extra fields still parses and the
        // fields known here are kept.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, including skipped ones, to keep the protocol's field framing
      // balanced.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate() has an empty body, so any combination of present or missing fields is accepted.
    validate();
  }

  /**
   * Emits all nine fields in id order, set or not. An unset field goes out with its current value,
   * often 0, and the receiver's read() then marks it set. Isset state therefore does not survive a
   * round trip; values do.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(SRC_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC);
    oprot.writeI64(this.srcLogicalBytesReplicatedPostDedup);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcCompressedDataBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOGICAL_BYTES_REMAINING_FIELD_DESC);
    oprot.writeI64(this.logicalBytesRemaining);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC);
    oprot.writeI64(this.dstLogicalBytesReplicatedPostDedup);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstCompressedDataBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    // The STOP marker is what lets read() on the other end leave its loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints each field as name:value in id order, regardless of isset state; an unset field shows
    // its current number.
    StringBuilder sb = new StringBuilder("ReplBasicStats2(");
    boolean first = true;

    sb.append("srcLogicalBytesReplicated:");
    sb.append(this.srcLogicalBytesReplicated);
    // Every field here is a primitive printed on each call, so first is false before every check
    // and a separator precedes each field after the first.
    first = false;
    if (!first) sb.append(", ");
    sb.append("srcLogicalBytesReplicatedPostDedup:");
    sb.append(this.srcLogicalBytesReplicatedPostDedup);
    first = false;
    if (!first) sb.append(", ");
    sb.append("srcCompressedDataBytesReplicated:");
    sb.append(this.srcCompressedDataBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("srcPhysicalBytesReplicated:");
    sb.append(this.srcPhysicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("logicalBytesRemaining:");
    sb.append(this.logicalBytesRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstLogicalBytesReplicated:");
    sb.append(this.dstLogicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstLogicalBytesReplicatedPostDedup:");
    sb.append(this.dstLogicalBytesReplicatedPostDedup);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstCompressedDataBytesReplicated:");
    sb.append(this.dstCompressedDataBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstPhysicalBytesReplicated:");
    sb.append(this.dstPhysicalBytesReplicated);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Empty, so neither read() nor write() ever rejects an instance on its contents.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization is routed through Thrift's compact protocol on the object stream. Protocol
   * failures are rethrown as IOException, the only checked exception this hook may throw.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // Fills fields from the stream with the same rules as any other read(). Fields missing from
      // the stream stay 0 and unset, because the bit vector was just replaced.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Wraps the Thrift failure so the serialization caller sees an IOException with the original
      // as its cause.
      throw new java.io.IOException(te);
    }
  }

}
