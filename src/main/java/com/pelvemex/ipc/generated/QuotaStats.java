/*
 * Holds eight quota figures, six 64-bit space counts and two double factors, as a Thrift struct
 * that can be built field by field, compared, and carried over the wire or through Java
 * serialization. Each field pairs a public primitive with one bit in a shared BitSet that records
 * whether it has been assigned. The typed setters, the all-values constructor and read() turn
 * those bits on, while clear() and the unset methods turn them off. The _Fields enum maps wire ids
 * and names to constants, and setFieldValue, getFieldValue and isSet dispatch on it for generic
 * access. read() and write() move the struct over any TProtocol, and writeObject/readObject route
 * Java serialization through them with TCompactProtocol.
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
 * Implementing TBase lets Thrift protocol code, TBaseHelper and metadata lookups handle this
 * struct generically through _Fields instead of its typed accessors.
 */
public class QuotaStats implements TBase<QuotaStats, QuotaStats._Fields>, Serializable, Cloneable   {
  /**
   * Struct name passed to writeStructBegin at the start of write().
   */
  private static final TStruct STRUCT_DESC = new TStruct("QuotaStats");

  /**
   * Each descriptor carries a field's name, wire type and id; write() emits them as field headers,
   * while read() matches incoming fields by id and type only, never by name. For example, id 1
   * must arrive as I64 to be read into spaceTotal.
   */
  private static final TField SPACE_TOTAL_FIELD_DESC = new TField("spaceTotal", TType.I64, (short)1);
  private static final TField SPACE_USED_LIVE_LOGICAL_FIELD_DESC = new TField("spaceUsedLiveLogical", TType.I64, (short)2);
  private static final TField SPACE_USED_LIVE_PHYSICAL_FIELD_DESC = new TField("spaceUsedLivePhysical", TType.I64, (short)3);
  private static final TField SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL_FIELD_DESC = new TField("spaceUsedSnapshotsPelvemexLogical", TType.I64, (short)4);
  private static final TField SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL_FIELD_DESC = new TField("spaceUsedSnapshotsPelvemexPhysical", TType.I64, (short)5);
  private static final TField SPACE_PROVISIONED_FIELD_DESC = new TField("spaceProvisioned", TType.I64, (short)6);
  private static final TField SPACE_SAVINGS_FACTOR_FIELD_DESC = new TField("spaceSavingsFactor", TType.DOUBLE, (short)7);
  private static final TField COMPRESSION_FACTOR_FIELD_DESC = new TField("compressionFactor", TType.DOUBLE, (short)8);

  /**
   * Assigning these public fields directly leaves the matching isset bit untouched, so isSet and
   * compareTo can still treat the field as absent; the setters update value and bit together.
   */
  public long spaceTotal;
  public long spaceUsedLiveLogical;
  public long spaceUsedLivePhysical;
  public long spaceUsedSnapshotsPelvemexLogical;
  public long spaceUsedSnapshotsPelvemexPhysical;
  public long spaceProvisioned;
  public double spaceSavingsFactor;
  public double compressionFactor;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * These ids must match the FIELD_DESC ids and the cases in findByThriftId and read(), or
     * lookups and decoding would pair ids with the wrong fields.
     */
    SPACE_TOTAL((short)1, "spaceTotal"),
    SPACE_USED_LIVE_LOGICAL((short)2, "spaceUsedLiveLogical"),
    SPACE_USED_LIVE_PHYSICAL((short)3, "spaceUsedLivePhysical"),
    SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL((short)4, "spaceUsedSnapshotsPelvemexLogical"),
    SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL((short)5, "spaceUsedSnapshotsPelvemexPhysical"),
    SPACE_PROVISIONED((short)6, "spaceProvisioned"),
    SPACE_SAVINGS_FACTOR((short)7, "spaceSavingsFactor"),
    COMPRESSION_FACTOR((short)8, "compressionFactor");

    /**
     * Name-to-constant index filled once in the static block below and read by findByName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Every constant is registered under its wire name, and the names are distinct, so no entry
      // overwrites another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Ids outside 1 to 8 fall to the default branch. For example, findByThriftId(9) returns
      // null, which lets generic callers recognise a field id this struct does not define.
      switch(fieldId) {
        case 1: // SPACE_TOTAL
          return SPACE_TOTAL;
        case 2: // SPACE_USED_LIVE_LOGICAL
          return SPACE_USED_LIVE_LOGICAL;
        case 3: // SPACE_USED_LIVE_PHYSICAL
          return SPACE_USED_LIVE_PHYSICAL;
        case 4: // SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL
          return SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL;
        case 5: // SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL
          return SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL;
        case 6: // SPACE_PROVISIONED
          return SPACE_PROVISIONED;
        case 7: // SPACE_SAVINGS_FACTOR
          return SPACE_SAVINGS_FACTOR;
        case 8: // COMPRESSION_FACTOR
          return COMPRESSION_FACTOR;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the null case in an exception; for example, fieldId 0 throws
      // IllegalArgumentException with the message "Field 0 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // The lookup is exact and case-sensitive. "spaceTotal" finds SPACE_TOTAL, while "SpaceTotal"
      // and a null name both return null.
      return byName.get(name);
    }

    /**
     * Wire id of this field, the value getThriftFieldId reports to protocol code.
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
  private static final int __SPACETOTAL_ISSET_ID = 0;
  /**
   * Indexes into __isset_bit_vector, one bit per field; these positions 0 to 7 line up with the
   * declaration order of the fields.
   */
  private static final int __SPACEUSEDLIVELOGICAL_ISSET_ID = 1;
  private static final int __SPACEUSEDLIVEPHYSICAL_ISSET_ID = 2;
  private static final int __SPACEUSEDSNAPSHOTSTINTRILOGICAL_ISSET_ID = 3;
  private static final int __SPACEUSEDSNAPSHOTSTINTRIPHYSICAL_ISSET_ID = 4;
  private static final int __SPACEPROVISIONED_ISSET_ID = 5;
  private static final int __SPACESAVINGSFACTOR_ISSET_ID = 6;
  private static final int __COMPRESSIONFACTOR_ISSET_ID = 7;
  /**
   * Bit i set means the field at isset index i has been assigned. The size of 8 matches the eight
   * fields, and a new object starts with every bit clear.
   */
  private BitSet __isset_bit_vector = new BitSet(8);

  /**
   * Per-field metadata keyed by _Fields; it is unmodifiable once built, so callers cannot add or
   * change entries.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in enum declaration order, so iteration follows wire ids 1 to 8.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every field is registered with requirement DEFAULT, not REQUIRED, which is why validate()
    // has nothing to check.
    tmpMap.put(_Fields.SPACE_TOTAL, new FieldMetaData("spaceTotal", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_USED_LIVE_LOGICAL, new FieldMetaData("spaceUsedLiveLogical", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_USED_LIVE_PHYSICAL, new FieldMetaData("spaceUsedLivePhysical", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL, new FieldMetaData("spaceUsedSnapshotsPelvemexLogical", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL, new FieldMetaData("spaceUsedSnapshotsPelvemexPhysical", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_PROVISIONED, new FieldMetaData("spaceProvisioned", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SPACE_SAVINGS_FACTOR, new FieldMetaData("spaceSavingsFactor", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.COMPRESSION_FACTOR, new FieldMetaData("compressionFactor", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.DOUBLE)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class in FieldMetaData's shared registry, so code holding only
    // the class can look up its field metadata.
    FieldMetaData.addStructMetaDataMap(QuotaStats.class, metaDataMap);
  }

  /**
   * Leaves all eight values at zero and every isset bit clear.
   */
  public QuotaStats() {
  }

  /**
   * Sets each value and marks all eight fields present, so the result compares as fully set in
   * compareTo.
   */
  public QuotaStats(
      long spaceTotal,
      long spaceUsedLiveLogical,
      long spaceUsedLivePhysical,
      long spaceUsedSnapshotsPelvemexLogical,
      long spaceUsedSnapshotsPelvemexPhysical,
      long spaceProvisioned,
      double spaceSavingsFactor,
      double compressionFactor)
  {
    this();
    this.spaceTotal = spaceTotal;
    setSpaceTotalIsSet(true);
    this.spaceUsedLiveLogical = spaceUsedLiveLogical;
    setSpaceUsedLiveLogicalIsSet(true);
    this.spaceUsedLivePhysical = spaceUsedLivePhysical;
    setSpaceUsedLivePhysicalIsSet(true);
    this.spaceUsedSnapshotsPelvemexLogical = spaceUsedSnapshotsPelvemexLogical;
    setSpaceUsedSnapshotsPelvemexLogicalIsSet(true);
    this.spaceUsedSnapshotsPelvemexPhysical = spaceUsedSnapshotsPelvemexPhysical;
    setSpaceUsedSnapshotsPelvemexPhysicalIsSet(true);
    this.spaceProvisioned = spaceProvisioned;
    setSpaceProvisionedIsSet(true);
    this.spaceSavingsFactor = spaceSavingsFactor;
    setSpaceSavingsFactorIsSet(true);
    this.compressionFactor = compressionFactor;
    setCompressionFactorIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public QuotaStats(QuotaStats other) {
    // Clearing and then ORing in other's bits gives this object an equal but separate BitSet.
    // Later unset or set calls on either copy then leave the other's presence flags unchanged. A
    // null other throws NullPointerException here.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // All fields are primitives, so plain assignment already yields an independent copy.
    this.spaceTotal = other.spaceTotal;
    this.spaceUsedLiveLogical = other.spaceUsedLiveLogical;
    this.spaceUsedLivePhysical = other.spaceUsedLivePhysical;
    this.spaceUsedSnapshotsPelvemexLogical = other.spaceUsedSnapshotsPelvemexLogical;
    this.spaceUsedSnapshotsPelvemexPhysical = other.spaceUsedSnapshotsPelvemexPhysical;
    this.spaceProvisioned = other.spaceProvisioned;
    this.spaceSavingsFactor = other.spaceSavingsFactor;
    this.compressionFactor = other.compressionFactor;
  }

  /**
   * Returns a copy that shares no mutable state with this object, as the copy constructor above
   * shows.
   */
  public QuotaStats deepCopy() {
    return new QuotaStats(this);
  }

  /**
   * Resets every bit and every value to zero, leaving the object equal in state to one made with
   * the no-argument constructor.
   */
  public void clear() {
    setSpaceTotalIsSet(false);
    this.spaceTotal = 0;
    setSpaceUsedLiveLogicalIsSet(false);
    this.spaceUsedLiveLogical = 0;
    setSpaceUsedLivePhysicalIsSet(false);
    this.spaceUsedLivePhysical = 0;
    setSpaceUsedSnapshotsPelvemexLogicalIsSet(false);
    this.spaceUsedSnapshotsPelvemexLogical = 0;
    setSpaceUsedSnapshotsPelvemexPhysicalIsSet(false);
    this.spaceUsedSnapshotsPelvemexPhysical = 0;
    setSpaceProvisionedIsSet(false);
    this.spaceProvisioned = 0;
    setSpaceSavingsFactorIsSet(false);
    this.spaceSavingsFactor = 0.0;
    setCompressionFactorIsSet(false);
    this.compressionFactor = 0.0;
  }

  public long getSpaceTotal() {
    return this.spaceTotal;
  }

  /**
   * Stores the value, marks it present and returns this for chaining, for example new
   * QuotaStats().setSpaceTotal(100).setSpaceProvisioned(50).
   */
  public QuotaStats setSpaceTotal(long spaceTotal) {
    this.spaceTotal = spaceTotal;
    setSpaceTotalIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; the stored value stays, and write(), equals and toString still
   * use it.
   */
  public void unsetSpaceTotal() {
    __isset_bit_vector.clear(__SPACETOTAL_ISSET_ID);
  }

  /** Returns true if field spaceTotal is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceTotal() {
    return __isset_bit_vector.get(__SPACETOTAL_ISSET_ID);
  }

  /**
   * Lets read() and the constructors mark presence without going through the value setter; passing
   * false works like unsetSpaceTotal().
   */
  public void setSpaceTotalIsSet(boolean value) {
    __isset_bit_vector.set(__SPACETOTAL_ISSET_ID, value);
  }

  public long getSpaceUsedLiveLogical() {
    return this.spaceUsedLiveLogical;
  }

  public QuotaStats setSpaceUsedLiveLogical(long spaceUsedLiveLogical) {
    this.spaceUsedLiveLogical = spaceUsedLiveLogical;
    setSpaceUsedLiveLogicalIsSet(true);
    return this;
  }

  public void unsetSpaceUsedLiveLogical() {
    __isset_bit_vector.clear(__SPACEUSEDLIVELOGICAL_ISSET_ID);
  }

  /** Returns true if field spaceUsedLiveLogical is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceUsedLiveLogical() {
    return __isset_bit_vector.get(__SPACEUSEDLIVELOGICAL_ISSET_ID);
  }

  public void setSpaceUsedLiveLogicalIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEUSEDLIVELOGICAL_ISSET_ID, value);
  }

  public long getSpaceUsedLivePhysical() {
    return this.spaceUsedLivePhysical;
  }

  public QuotaStats setSpaceUsedLivePhysical(long spaceUsedLivePhysical) {
    this.spaceUsedLivePhysical = spaceUsedLivePhysical;
    setSpaceUsedLivePhysicalIsSet(true);
    return this;
  }

  public void unsetSpaceUsedLivePhysical() {
    __isset_bit_vector.clear(__SPACEUSEDLIVEPHYSICAL_ISSET_ID);
  }

  /** Returns true if field spaceUsedLivePhysical is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceUsedLivePhysical() {
    return __isset_bit_vector.get(__SPACEUSEDLIVEPHYSICAL_ISSET_ID);
  }

  public void setSpaceUsedLivePhysicalIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEUSEDLIVEPHYSICAL_ISSET_ID, value);
  }

  public long getSpaceUsedSnapshotsPelvemexLogical() {
    return this.spaceUsedSnapshotsPelvemexLogical;
  }

  public QuotaStats setSpaceUsedSnapshotsPelvemexLogical(long spaceUsedSnapshotsPelvemexLogical) {
    this.spaceUsedSnapshotsPelvemexLogical = spaceUsedSnapshotsPelvemexLogical;
    setSpaceUsedSnapshotsPelvemexLogicalIsSet(true);
    return this;
  }

  public void unsetSpaceUsedSnapshotsPelvemexLogical() {
    // Uses isset index 3, the bit that belongs to field id 4.
    __isset_bit_vector.clear(__SPACEUSEDSNAPSHOTSTINTRILOGICAL_ISSET_ID);
  }

  /** Returns true if field spaceUsedSnapshotsPelvemexLogical is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceUsedSnapshotsPelvemexLogical() {
    return __isset_bit_vector.get(__SPACEUSEDSNAPSHOTSTINTRILOGICAL_ISSET_ID);
  }

  public void setSpaceUsedSnapshotsPelvemexLogicalIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEUSEDSNAPSHOTSTINTRILOGICAL_ISSET_ID, value);
  }

  public long getSpaceUsedSnapshotsPelvemexPhysical() {
    return this.spaceUsedSnapshotsPelvemexPhysical;
  }

  public QuotaStats setSpaceUsedSnapshotsPelvemexPhysical(long spaceUsedSnapshotsPelvemexPhysical) {
    this.spaceUsedSnapshotsPelvemexPhysical = spaceUsedSnapshotsPelvemexPhysical;
    setSpaceUsedSnapshotsPelvemexPhysicalIsSet(true);
    return this;
  }

  public void unsetSpaceUsedSnapshotsPelvemexPhysical() {
    // Uses isset index 4, the bit that belongs to field id 5.
    __isset_bit_vector.clear(__SPACEUSEDSNAPSHOTSTINTRIPHYSICAL_ISSET_ID);
  }

  /** Returns true if field spaceUsedSnapshotsPelvemexPhysical is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceUsedSnapshotsPelvemexPhysical() {
    return __isset_bit_vector.get(__SPACEUSEDSNAPSHOTSTINTRIPHYSICAL_ISSET_ID);
  }

  public void setSpaceUsedSnapshotsPelvemexPhysicalIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEUSEDSNAPSHOTSTINTRIPHYSICAL_ISSET_ID, value);
  }

  public long getSpaceProvisioned() {
    return this.spaceProvisioned;
  }

  public QuotaStats setSpaceProvisioned(long spaceProvisioned) {
    this.spaceProvisioned = spaceProvisioned;
    setSpaceProvisionedIsSet(true);
    return this;
  }

  public void unsetSpaceProvisioned() {
    __isset_bit_vector.clear(__SPACEPROVISIONED_ISSET_ID);
  }

  /** Returns true if field spaceProvisioned is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceProvisioned() {
    return __isset_bit_vector.get(__SPACEPROVISIONED_ISSET_ID);
  }

  public void setSpaceProvisionedIsSet(boolean value) {
    __isset_bit_vector.set(__SPACEPROVISIONED_ISSET_ID, value);
  }

  public double getSpaceSavingsFactor() {
    return this.spaceSavingsFactor;
  }

  public QuotaStats setSpaceSavingsFactor(double spaceSavingsFactor) {
    this.spaceSavingsFactor = spaceSavingsFactor;
    setSpaceSavingsFactorIsSet(true);
    return this;
  }

  public void unsetSpaceSavingsFactor() {
    __isset_bit_vector.clear(__SPACESAVINGSFACTOR_ISSET_ID);
  }

  /** Returns true if field spaceSavingsFactor is set (has been assigned a value) and false otherwise */
  public boolean isSetSpaceSavingsFactor() {
    return __isset_bit_vector.get(__SPACESAVINGSFACTOR_ISSET_ID);
  }

  public void setSpaceSavingsFactorIsSet(boolean value) {
    __isset_bit_vector.set(__SPACESAVINGSFACTOR_ISSET_ID, value);
  }

  public double getCompressionFactor() {
    return this.compressionFactor;
  }

  public QuotaStats setCompressionFactor(double compressionFactor) {
    this.compressionFactor = compressionFactor;
    setCompressionFactorIsSet(true);
    return this;
  }

  public void unsetCompressionFactor() {
    __isset_bit_vector.clear(__COMPRESSIONFACTOR_ISSET_ID);
  }

  /** Returns true if field compressionFactor is set (has been assigned a value) and false otherwise */
  public boolean isSetCompressionFactor() {
    return __isset_bit_vector.get(__COMPRESSIONFACTOR_ISSET_ID);
  }

  public void setCompressionFactorIsSet(boolean value) {
    __isset_bit_vector.set(__COMPRESSIONFACTOR_ISSET_ID, value);
  }

  /**
   * A null value unsets the field and keeps its stored number. Any other value is unboxed from the
   * expected wrapper type.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SPACE_TOTAL:
      if (value == null) {
        unsetSpaceTotal();
      } else {
        // The cast requires a boxed Long. An Integer such as 5 throws ClassCastException, and it
        // is not widened.
        setSpaceTotal((Long)value);
      }
      break;

    case SPACE_USED_LIVE_LOGICAL:
      if (value == null) {
        unsetSpaceUsedLiveLogical();
      } else {
        setSpaceUsedLiveLogical((Long)value);
      }
      break;

    case SPACE_USED_LIVE_PHYSICAL:
      if (value == null) {
        unsetSpaceUsedLivePhysical();
      } else {
        setSpaceUsedLivePhysical((Long)value);
      }
      break;

    case SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL:
      if (value == null) {
        unsetSpaceUsedSnapshotsPelvemexLogical();
      } else {
        setSpaceUsedSnapshotsPelvemexLogical((Long)value);
      }
      break;

    case SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL:
      if (value == null) {
        unsetSpaceUsedSnapshotsPelvemexPhysical();
      } else {
        setSpaceUsedSnapshotsPelvemexPhysical((Long)value);
      }
      break;

    case SPACE_PROVISIONED:
      if (value == null) {
        unsetSpaceProvisioned();
      } else {
        setSpaceProvisioned((Long)value);
      }
      break;

    case SPACE_SAVINGS_FACTOR:
      if (value == null) {
        unsetSpaceSavingsFactor();
      } else {
        // The double fields need a boxed Double; passing a Long or Float here throws
        // ClassCastException.
        setSpaceSavingsFactor((Double)value);
      }
      break;

    case COMPRESSION_FACTOR:
      if (value == null) {
        unsetCompressionFactor();
      } else {
        setCompressionFactor((Double)value);
      }
      break;

    }
  }

  /**
   * Returns the boxed current value whether or not the field is set, so an unset field reads back
   * as its leftover number, which is 0 after clear().
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SPACE_TOTAL:
      return getSpaceTotal();

    case SPACE_USED_LIVE_LOGICAL:
      return getSpaceUsedLiveLogical();

    case SPACE_USED_LIVE_PHYSICAL:
      return getSpaceUsedLivePhysical();

    case SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL:
      return getSpaceUsedSnapshotsPelvemexLogical();

    case SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL:
      return getSpaceUsedSnapshotsPelvemexPhysical();

    case SPACE_PROVISIONED:
      return getSpaceProvisioned();

    case SPACE_SAVINGS_FACTOR:
      return getSpaceSavingsFactor();

    case COMPRESSION_FACTOR:
      return getCompressionFactor();

    }
    // Every constant has a case above. A null field throws NullPointerException at the switch
    // before this line is reached.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // isSet rejects a null field with IllegalArgumentException before the switch, instead of the
    // NullPointerException that getFieldValue would give.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SPACE_TOTAL:
      return isSetSpaceTotal();
    case SPACE_USED_LIVE_LOGICAL:
      return isSetSpaceUsedLiveLogical();
    case SPACE_USED_LIVE_PHYSICAL:
      return isSetSpaceUsedLivePhysical();
    case SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL:
      return isSetSpaceUsedSnapshotsPelvemexLogical();
    case SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL:
      return isSetSpaceUsedSnapshotsPelvemexPhysical();
    case SPACE_PROVISIONED:
      return isSetSpaceProvisioned();
    case SPACE_SAVINGS_FACTOR:
      return isSetSpaceSavingsFactor();
    case COMPRESSION_FACTOR:
      return isSetCompressionFactor();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Anything that is not a QuotaStats, including null, is unequal, and a QuotaStats goes to the
    // typed overload below.
    if (that == null)
      return false;
    if (that instanceof QuotaStats)
      return this.equals((QuotaStats)that);
    return false;
  }

  /**
   * Compares the eight values field by field and returns false at the first difference. The
   * present flags are fixed at true because the fields are primitives, so isset bits play no part.
   * For example, a fresh object equals one built with all eight values 0 even though only the
   * latter has its bits set.
   */
  public boolean equals(QuotaStats that) {
    if (that == null)
      return false;

    boolean this_present_spaceTotal = true;
    boolean that_present_spaceTotal = true;
    if (this_present_spaceTotal || that_present_spaceTotal) {
      // With both flags always true, this branch never returns; only the value comparison below
      // can fail.
      if (!(this_present_spaceTotal && that_present_spaceTotal))
        return false;
      if (this.spaceTotal != that.spaceTotal)
        return false;
    }

    boolean this_present_spaceUsedLiveLogical = true;
    boolean that_present_spaceUsedLiveLogical = true;
    if (this_present_spaceUsedLiveLogical || that_present_spaceUsedLiveLogical) {
      if (!(this_present_spaceUsedLiveLogical && that_present_spaceUsedLiveLogical))
        return false;
      if (this.spaceUsedLiveLogical != that.spaceUsedLiveLogical)
        return false;
    }

    boolean this_present_spaceUsedLivePhysical = true;
    boolean that_present_spaceUsedLivePhysical = true;
    if (this_present_spaceUsedLivePhysical || that_present_spaceUsedLivePhysical) {
      if (!(this_present_spaceUsedLivePhysical && that_present_spaceUsedLivePhysical))
        return false;
      if (this.spaceUsedLivePhysical != that.spaceUsedLivePhysical)
        return false;
    }

    boolean this_present_spaceUsedSnapshotsPelvemexLogical = true;
    boolean that_present_spaceUsedSnapshotsPelvemexLogical = true;
    if (this_present_spaceUsedSnapshotsPelvemexLogical || that_present_spaceUsedSnapshotsPelvemexLogical) {
      if (!(this_present_spaceUsedSnapshotsPelvemexLogical && that_present_spaceUsedSnapshotsPelvemexLogical))
        return false;
      if (this.spaceUsedSnapshotsPelvemexLogical != that.spaceUsedSnapshotsPelvemexLogical)
        return false;
    }

    boolean this_present_spaceUsedSnapshotsPelvemexPhysical = true;
    boolean that_present_spaceUsedSnapshotsPelvemexPhysical = true;
    if (this_present_spaceUsedSnapshotsPelvemexPhysical || that_present_spaceUsedSnapshotsPelvemexPhysical) {
      if (!(this_present_spaceUsedSnapshotsPelvemexPhysical && that_present_spaceUsedSnapshotsPelvemexPhysical))
        return false;
      if (this.spaceUsedSnapshotsPelvemexPhysical != that.spaceUsedSnapshotsPelvemexPhysical)
        return false;
    }

    boolean this_present_spaceProvisioned = true;
    boolean that_present_spaceProvisioned = true;
    if (this_present_spaceProvisioned || that_present_spaceProvisioned) {
      if (!(this_present_spaceProvisioned && that_present_spaceProvisioned))
        return false;
      if (this.spaceProvisioned != that.spaceProvisioned)
        return false;
    }

    boolean this_present_spaceSavingsFactor = true;
    boolean that_present_spaceSavingsFactor = true;
    if (this_present_spaceSavingsFactor || that_present_spaceSavingsFactor) {
      if (!(this_present_spaceSavingsFactor && that_present_spaceSavingsFactor))
        return false;
      // Doubles are compared with !=, so 0.0 and -0.0 count as equal and a NaN value never
      // matches, not even a NaN in a copy.
      if (this.spaceSavingsFactor != that.spaceSavingsFactor)
        return false;
    }

    boolean this_present_compressionFactor = true;
    boolean that_present_compressionFactor = true;
    if (this_present_compressionFactor || that_present_compressionFactor) {
      if (!(this_present_compressionFactor && that_present_compressionFactor))
        return false;
      if (this.compressionFactor != that.compressionFactor)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0, so objects that are equal under equals() always share a hash code.
    return 0;
  }

  /**
   * Orders field by field, from id 1 to id 8. For each field, an unset field sorts before a set
   * one, and the values are compared only when both sides have it set. For example, if this has
   * spaceTotal set to 5 and the other has it unset, true.compareTo(false) gives 1, so this sorts
   * after. A null other throws NullPointerException.
   */
  public int compareTo(QuotaStats other) {
    // For objects of different runtime classes, such as a subclass, the order comes from the class
    // names alone and no fields are compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    QuotaStats typedOther = (QuotaStats)other;

    lastComparison = Boolean.valueOf(isSetSpaceTotal()).compareTo(typedOther.isSetSpaceTotal());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // The bits are equal at this point, so testing only this side's bit tells whether both values
    // are present.
    if (isSetSpaceTotal()) {
      lastComparison = TBaseHelper.compareTo(this.spaceTotal, typedOther.spaceTotal);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceUsedLiveLogical()).compareTo(typedOther.isSetSpaceUsedLiveLogical());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceUsedLiveLogical()) {
      lastComparison = TBaseHelper.compareTo(this.spaceUsedLiveLogical, typedOther.spaceUsedLiveLogical);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceUsedLivePhysical()).compareTo(typedOther.isSetSpaceUsedLivePhysical());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceUsedLivePhysical()) {
      lastComparison = TBaseHelper.compareTo(this.spaceUsedLivePhysical, typedOther.spaceUsedLivePhysical);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceUsedSnapshotsPelvemexLogical()).compareTo(typedOther.isSetSpaceUsedSnapshotsPelvemexLogical());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceUsedSnapshotsPelvemexLogical()) {
      lastComparison = TBaseHelper.compareTo(this.spaceUsedSnapshotsPelvemexLogical, typedOther.spaceUsedSnapshotsPelvemexLogical);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceUsedSnapshotsPelvemexPhysical()).compareTo(typedOther.isSetSpaceUsedSnapshotsPelvemexPhysical());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceUsedSnapshotsPelvemexPhysical()) {
      lastComparison = TBaseHelper.compareTo(this.spaceUsedSnapshotsPelvemexPhysical, typedOther.spaceUsedSnapshotsPelvemexPhysical);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceProvisioned()).compareTo(typedOther.isSetSpaceProvisioned());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceProvisioned()) {
      lastComparison = TBaseHelper.compareTo(this.spaceProvisioned, typedOther.spaceProvisioned);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpaceSavingsFactor()).compareTo(typedOther.isSetSpaceSavingsFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpaceSavingsFactor()) {
      lastComparison = TBaseHelper.compareTo(this.spaceSavingsFactor, typedOther.spaceSavingsFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCompressionFactor()).compareTo(typedOther.isSetCompressionFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCompressionFactor()) {
      lastComparison = TBaseHelper.compareTo(this.compressionFactor, typedOther.compressionFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Returns 0 when every presence bit matches and every set value matches. Values behind unset
    // bits are ignored here, although equals() compares them.
    return 0;
  }

  /**
   * Returns null for an id this struct does not define, as findByThriftId does.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields until STOP. A known id with the expected type is assigned and marked set, and
   * anything else is skipped. The object is not cleared first, so fields absent from the input
   * keep their earlier values and bits, and reading into a reused object merges old and new state.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true) {
      field = iprot.readFieldBegin();
      // STOP ends the field list that write() closes with writeFieldStop.
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // SPACE_TOTAL
          // The type check keeps a mismatched field from being misread. If id 1 arrives as I32, it
          // is skipped and spaceTotal and its bit stay as they were.
          if (field.type == TType.I64) {
            this.spaceTotal = iprot.readI64();
            setSpaceTotalIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // SPACE_USED_LIVE_LOGICAL
          if (field.type == TType.I64) {
            this.spaceUsedLiveLogical = iprot.readI64();
            setSpaceUsedLiveLogicalIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SPACE_USED_LIVE_PHYSICAL
          if (field.type == TType.I64) {
            this.spaceUsedLivePhysical = iprot.readI64();
            setSpaceUsedLivePhysicalIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL
          if (field.type == TType.I64) {
            this.spaceUsedSnapshotsPelvemexLogical = iprot.readI64();
            setSpaceUsedSnapshotsPelvemexLogicalIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL
          if (field.type == TType.I64) {
            this.spaceUsedSnapshotsPelvemexPhysical = iprot.readI64();
            setSpaceUsedSnapshotsPelvemexPhysicalIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SPACE_PROVISIONED
          if (field.type == TType.I64) {
            this.spaceProvisioned = iprot.readI64();
            setSpaceProvisionedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // SPACE_SAVINGS_FACTOR
          if (field.type == TType.DOUBLE) {
            this.spaceSavingsFactor = iprot.readDouble();
            setSpaceSavingsFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // COMPRESSION_FACTOR
          if (field.type == TType.DOUBLE) {
            this.compressionFactor = iprot.readDouble();
            setCompressionFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // An unknown id, such as 9, is skipped over by its declared type, so input with extra
          // fields still decodes the known ones.
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, skipped or not, to keep the protocol in step with the field
      // stream.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
    // Runs once the whole struct has been consumed; validate() checks nothing here.
    validate();
  }

  /**
   * Writes all eight fields unconditionally, ignoring the isset bits. After unsetSpaceTotal(),
   * spaceTotal is still sent, and a reader's read() marks it set again.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(SPACE_TOTAL_FIELD_DESC);
    oprot.writeI64(this.spaceTotal);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_USED_LIVE_LOGICAL_FIELD_DESC);
    oprot.writeI64(this.spaceUsedLiveLogical);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_USED_LIVE_PHYSICAL_FIELD_DESC);
    oprot.writeI64(this.spaceUsedLivePhysical);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_USED_SNAPSHOTS_PELVEMEX_LOGICAL_FIELD_DESC);
    oprot.writeI64(this.spaceUsedSnapshotsPelvemexLogical);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_USED_SNAPSHOTS_PELVEMEX_PHYSICAL_FIELD_DESC);
    oprot.writeI64(this.spaceUsedSnapshotsPelvemexPhysical);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_PROVISIONED_FIELD_DESC);
    oprot.writeI64(this.spaceProvisioned);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SPACE_SAVINGS_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.spaceSavingsFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(COMPRESSION_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.compressionFactor);
    oprot.writeFieldEnd();
    // Marks the end of the field list so the reader's loop in read() stops.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints all eight values whether set or not, for example "QuotaStats(spaceTotal:100,
    // spaceUsedLiveLogical:0, ...)" with ", " between entries.
    StringBuilder sb = new StringBuilder("QuotaStats(");
    boolean first = true;

    sb.append("spaceTotal:");
    sb.append(this.spaceTotal);
    first = false;
    // first is already false at each of these checks, so the separator is always appended before
    // every field after the first.
    if (!first) sb.append(", ");
    sb.append("spaceUsedLiveLogical:");
    sb.append(this.spaceUsedLiveLogical);
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceUsedLivePhysical:");
    sb.append(this.spaceUsedLivePhysical);
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceUsedSnapshotsPelvemexLogical:");
    sb.append(this.spaceUsedSnapshotsPelvemexLogical);
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceUsedSnapshotsPelvemexPhysical:");
    sb.append(this.spaceUsedSnapshotsPelvemexPhysical);
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceProvisioned:");
    sb.append(this.spaceProvisioned);
    first = false;
    if (!first) sb.append(", ");
    sb.append("spaceSavingsFactor:");
    sb.append(this.spaceSavingsFactor);
    first = false;
    if (!first) sb.append(", ");
    sb.append("compressionFactor:");
    sb.append(this.compressionFactor);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called at the end of read() and the start of write(). With no REQUIRED fields it checks
   * nothing, so both complete for any field values.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hands off to write() with the compact protocol, so the stream holds Thrift
   * bytes, not default Java field data. A TException is rethrown as IOException, the only checked
   * exception this hook may throw.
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
      // Java deserialization does not run field initializers, so the isset vector must be created here.
      __isset_bit_vector = new BitSet(1);
      // Decodes with TCompactProtocol to match writeObject, so any stream passed in must have been
      // produced by writeObject.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Wraps a decoding failure in IOException, as readObject's signature requires.
      throw new IOException(te);
    }
  }

}
