/*
 * Holds six 64-bit counters and job-id bounds as an Apache Thrift struct, and converts it to and
 * from Thrift protocols and Java serialization. Each field is paired with a bit in one shared
 * BitSet that records whether the field was assigned. Setters, the full constructor and read raise
 * that bit, while the unset methods and clear drop it. The _Fields enum maps wire ids and names to
 * fields, and the generic setFieldValue, getFieldValue and isSet methods dispatch through it to
 * the typed accessors. Java serialization goes through writeObject and readObject, which encode
 * with the compact protocol by calling write and read.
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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The fields are public and can be assigned directly, but direct assignment does not raise the
 * matching isset bit. In that case isSet still reports false until a setter or read records the
 * field.
 */
public class CloudReplVMStoreSummaryInfo implements TBase<CloudReplVMStoreSummaryInfo, CloudReplVMStoreSummaryInfo._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("CloudReplVMStoreSummaryInfo");
    /**
     * These descriptors are used only by write. Type byte 10 is Thrift's I64, and the short is the
     * field id that read matches on, so these ids must stay in step with _Fields and the read
     * switch.
     */
    private static final TField NUM_VMS_FIELD_DESC = new TField("numVms", (byte) 10, (short) 1);
    private static final TField NUM_LIVE_VMS_FIELD_DESC = new TField("numLiveVms", (byte) 10, (short) 2);
    private static final TField NUM_LIVE_SNAPSHOTS_FIELD_DESC = new TField("numLiveSnapshots", (byte) 10, (short) 3);
    private static final TField NUM_SNAPSHOTS_UPLOADED_FIELD_DESC = new TField("numSnapshotsUploaded", (byte) 10, (short) 4);
    private static final TField MAX_JOB_ID_UPLOADED_FIELD_DESC = new TField("maxJobIdUploaded", (byte) 10, (short) 5);
    private static final TField MIN_JOB_ID_UNRECLAIMED_FIELD_DESC = new TField("minJobIdUnreclaimed", (byte) 10, (short) 6);

    /**
     * Primitive longs default to 0, so a value of 0 cannot by itself tell an unassigned field from
     * an assigned zero; the isset bits below carry that distinction.
     */
    public long numVms;
    public long numLiveVms;
    public long numLiveSnapshots;
    public long numSnapshotsUploaded;
    public long maxJobIdUploaded;
    public long minJobIdUnreclaimed;

    /**
     * Links each Thrift field id and its field name to one constant; getThriftFieldId and
     * getFieldName expose them to generic Thrift code.
     */
    public enum _Fields implements TFieldIdEnum {
        NUM_VMS((short) 1, "numVms"),
        NUM_LIVE_VMS((short) 2, "numLiveVms"),
        NUM_LIVE_SNAPSHOTS((short) 3, "numLiveSnapshots"),
        NUM_SNAPSHOTS_UPLOADED((short) 4, "numSnapshotsUploaded"),
        MAX_JOB_ID_UPLOADED((short) 5, "maxJobIdUploaded"),
        MIN_JOB_ID_UNRECLAIMED((short) 6, "minJobIdUnreclaimed");
        /**
         * Filled once by the static block below, keyed by exact field name.
         */
        private static final Map<String, _Fields> byName = new HashMap<>();

        static {
            // Covers every constant, so each field can be looked up by name.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        private final short _thriftId;
        private final String _fieldName;

        /**
         * Unknown ids return null rather than throwing, so a caller can treat an unrecognised id
         * as absent. For example, 4 gives NUM_SNAPSHOTS_UPLOADED and 7 gives null.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch(fieldId) {
                case 1:
                    return NUM_VMS;
                case 2:
                    return NUM_LIVE_VMS;
                case 3:
                    return NUM_LIVE_SNAPSHOTS;
                case 4:
                    return NUM_SNAPSHOTS_UPLOADED;
                case 5:
                    return MAX_JOB_ID_UPLOADED;
                case 6:
                    return MIN_JOB_ID_UNRECLAIMED;
                default:
                    return null;
            }
        }

        /**
         * Does the same lookup, but an unknown id such as 0 or 7 raises IllegalArgumentException
         * with the id in its message.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            } else {
                return fields;
            }
        }

        /**
         * Returns null for a name that matches no field, including a name that differs only in
         * letter case.
         */
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        @Override
        public short getThriftFieldId() {
            return this._thriftId;
        }

        @Override
        public String getFieldName() {
            return this._fieldName;
        }

    }

    /**
     * Bit positions in __isset_bit_vector, one per field, each equal to the field id minus one.
     * The accessors below use the literal positions 0 to 5 rather than these constants, so the two
     * must agree.
     */
    private static final int __NUMVMS_ISSET_ID = 0;
    private static final int __NUMLIVEVMS_ISSET_ID = 1;
    private static final int __NUMLIVESNAPSHOTS_ISSET_ID = 2;
    private static final int __NUMSNAPSHOTSUPLOADED_ISSET_ID = 3;
    private static final int __MAXJOBIDUPLOADED_ISSET_ID = 4;
    private static final int __MINJOBIDUNRECLAIMED_ISSET_ID = 5;
    /**
     * Presence flags shared by the accessors, the copy constructor, compareTo and read, with one
     * bit for each of the six fields.
     */
    private BitSet __isset_bit_vector = new BitSet(6);
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
        // Built as an EnumMap, so entries iterate in id order. Requirement byte 3 is Thrift's
        // default requirement, which is neither required nor optional, and value type 10 is I64.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
        tmpMap.put(_Fields.NUM_VMS, new FieldMetaData("numVms", (byte) 3, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.NUM_LIVE_VMS, new FieldMetaData("numLiveVms", (byte) 3, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.NUM_LIVE_SNAPSHOTS, new FieldMetaData("numLiveSnapshots", (byte) 3, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.NUM_SNAPSHOTS_UPLOADED, new FieldMetaData("numSnapshotsUploaded", (byte) 3, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.MAX_JOB_ID_UPLOADED, new FieldMetaData("maxJobIdUploaded", (byte) 3, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.MIN_JOB_ID_UNRECLAIMED, new FieldMetaData("minJobIdUnreclaimed", (byte) 3, new FieldValueMetaData((byte) 10)));
        // The map is wrapped read-only, so callers of metaDataMap cannot change the field list.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the map with FieldMetaData so generic Thrift code can look up this class's
        // fields by class.
        FieldMetaData.addStructMetaDataMap(CloudReplVMStoreSummaryInfo.class, metaDataMap);
    }

    /**
     * Leaves every field at 0 and every isset bit clear.
     */
    public CloudReplVMStoreSummaryInfo() {
    }

    /**
     * Assigns all six values and raises all six bits, so isSet is true for each field afterward,
     * even for a value of 0.
     */
    public CloudReplVMStoreSummaryInfo(long numVms, long numLiveVms, long numLiveSnapshots, long numSnapshotsUploaded, long maxJobIdUploaded, long minJobIdUnreclaimed) {
        this();
        this.numVms = numVms;
        this.setNumVmsIsSet(true);
        this.numLiveVms = numLiveVms;
        this.setNumLiveVmsIsSet(true);
        this.numLiveSnapshots = numLiveSnapshots;
        this.setNumLiveSnapshotsIsSet(true);
        this.numSnapshotsUploaded = numSnapshotsUploaded;
        this.setNumSnapshotsUploadedIsSet(true);
        this.maxJobIdUploaded = maxJobIdUploaded;
        this.setMaxJobIdUploadedIsSet(true);
        this.minJobIdUnreclaimed = minJobIdUnreclaimed;
        this.setMinJobIdUnreclaimedIsSet(true);
    }

    /**
     * Fields are primitives, so the copy shares no state with other; other must not be null.
     */
    public CloudReplVMStoreSummaryInfo(CloudReplVMStoreSummaryInfo other) {
        // Clearing and then OR-ing gives this object an exact copy of other's bits in its own
        // BitSet rather than a shared reference.
        this.__isset_bit_vector.clear();
        this.__isset_bit_vector.or(other.__isset_bit_vector);
        this.numVms = other.numVms;
        this.numLiveVms = other.numLiveVms;
        this.numLiveSnapshots = other.numLiveSnapshots;
        this.numSnapshotsUploaded = other.numSnapshotsUploaded;
        this.maxJobIdUploaded = other.maxJobIdUploaded;
        this.minJobIdUnreclaimed = other.minJobIdUnreclaimed;
    }

    /**
     * Returns an independent copy through the copy constructor.
     */
    public CloudReplVMStoreSummaryInfo deepCopy() {
        return new CloudReplVMStoreSummaryInfo(this);
    }

    /**
     * Returns the object to its freshly constructed state, with every bit cleared and every value
     * zeroed.
     */
    public void clear() {
        this.setNumVmsIsSet(false);
        this.numVms = 0L;
        this.setNumLiveVmsIsSet(false);
        this.numLiveVms = 0L;
        this.setNumLiveSnapshotsIsSet(false);
        this.numLiveSnapshots = 0L;
        this.setNumSnapshotsUploadedIsSet(false);
        this.numSnapshotsUploaded = 0L;
        this.setMaxJobIdUploadedIsSet(false);
        this.maxJobIdUploaded = 0L;
        this.setMinJobIdUnreclaimedIsSet(false);
        this.minJobIdUnreclaimed = 0L;
    }

    /**
     * Returns the stored value whether or not the field is set, so an unset field reads as its
     * last value or 0.
     */
    public long getNumVms() {
        return this.numVms;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    public CloudReplVMStoreSummaryInfo setNumVms(long numVms) {
        this.numVms = numVms;
        this.setNumVmsIsSet(true);
        return this;
    }

    /**
     * Only drops the presence bit; the stored value stays in place and is still visible through
     * the getter, write, toString and equals.
     */
    public void unsetNumVms() {
        this.__isset_bit_vector.clear(0);
    }

    /**
     * Reflects setters, read and setNumVmsIsSet only, not direct writes to the public field.
     */
    public boolean isSetNumVms() {
        return this.__isset_bit_vector.get(0);
    }

    /**
     * Marks presence without touching the value; the constructors, setters and clear all go
     * through it.
     */
    public void setNumVmsIsSet(boolean value) {
        this.__isset_bit_vector.set(0, value);
    }

    public long getNumLiveVms() {
        return this.numLiveVms;
    }

    public CloudReplVMStoreSummaryInfo setNumLiveVms(long numLiveVms) {
        this.numLiveVms = numLiveVms;
        this.setNumLiveVmsIsSet(true);
        return this;
    }

    /**
     * Like unsetNumVms, this clears bit 1 and keeps the stored count.
     */
    public void unsetNumLiveVms() {
        this.__isset_bit_vector.clear(1);
    }

    public boolean isSetNumLiveVms() {
        return this.__isset_bit_vector.get(1);
    }

    public void setNumLiveVmsIsSet(boolean value) {
        this.__isset_bit_vector.set(1, value);
    }

    public long getNumLiveSnapshots() {
        return this.numLiveSnapshots;
    }

    public CloudReplVMStoreSummaryInfo setNumLiveSnapshots(long numLiveSnapshots) {
        this.numLiveSnapshots = numLiveSnapshots;
        this.setNumLiveSnapshotsIsSet(true);
        return this;
    }

    /**
     * Clears bit 2 only; numLiveSnapshots keeps its value.
     */
    public void unsetNumLiveSnapshots() {
        this.__isset_bit_vector.clear(2);
    }

    public boolean isSetNumLiveSnapshots() {
        return this.__isset_bit_vector.get(2);
    }

    public void setNumLiveSnapshotsIsSet(boolean value) {
        this.__isset_bit_vector.set(2, value);
    }

    public long getNumSnapshotsUploaded() {
        return this.numSnapshotsUploaded;
    }

    public CloudReplVMStoreSummaryInfo setNumSnapshotsUploaded(long numSnapshotsUploaded) {
        this.numSnapshotsUploaded = numSnapshotsUploaded;
        this.setNumSnapshotsUploadedIsSet(true);
        return this;
    }

    /**
     * Clears bit 3 only; numSnapshotsUploaded keeps its value.
     */
    public void unsetNumSnapshotsUploaded() {
        this.__isset_bit_vector.clear(3);
    }

    public boolean isSetNumSnapshotsUploaded() {
        return this.__isset_bit_vector.get(3);
    }

    public void setNumSnapshotsUploadedIsSet(boolean value) {
        this.__isset_bit_vector.set(3, value);
    }

    /**
     * maxJobIdUploaded and minJobIdUnreclaimed follow the same accessor pattern as the counters,
     * using bits 4 and 5.
     */
    public long getMaxJobIdUploaded() {
        return this.maxJobIdUploaded;
    }

    public CloudReplVMStoreSummaryInfo setMaxJobIdUploaded(long maxJobIdUploaded) {
        this.maxJobIdUploaded = maxJobIdUploaded;
        this.setMaxJobIdUploadedIsSet(true);
        return this;
    }

    /**
     * Clears bit 4 only; maxJobIdUploaded keeps its value.
     */
    public void unsetMaxJobIdUploaded() {
        this.__isset_bit_vector.clear(4);
    }

    public boolean isSetMaxJobIdUploaded() {
        return this.__isset_bit_vector.get(4);
    }

    public void setMaxJobIdUploadedIsSet(boolean value) {
        this.__isset_bit_vector.set(4, value);
    }

    public long getMinJobIdUnreclaimed() {
        return this.minJobIdUnreclaimed;
    }

    public CloudReplVMStoreSummaryInfo setMinJobIdUnreclaimed(long minJobIdUnreclaimed) {
        this.minJobIdUnreclaimed = minJobIdUnreclaimed;
        this.setMinJobIdUnreclaimedIsSet(true);
        return this;
    }

    /**
     * Clears bit 5 only; minJobIdUnreclaimed keeps its value.
     */
    public void unsetMinJobIdUnreclaimed() {
        this.__isset_bit_vector.clear(5);
    }

    public boolean isSetMinJobIdUnreclaimed() {
        return this.__isset_bit_vector.get(5);
    }

    public void setMinJobIdUnreclaimedIsSet(boolean value) {
        this.__isset_bit_vector.set(5, value);
    }

    /**
     * Generic setter reached through _Fields. A null value unsets the field; any other value is
     * cast to Long and unboxed. A value of another type, such as an Integer, fails with
     * ClassCastException, and a null field fails in the switch with NullPointerException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch(field) {
            case NUM_VMS:
                // Because null means unset, the previous value survives while isSet turns false.
                if (value == null) {
                    this.unsetNumVms();
                } else {
                    this.setNumVms((Long) value);
                }
                break;
            case NUM_LIVE_VMS:
                if (value == null) {
                    this.unsetNumLiveVms();
                } else {
                    this.setNumLiveVms((Long) value);
                }
                break;
            case NUM_LIVE_SNAPSHOTS:
                if (value == null) {
                    this.unsetNumLiveSnapshots();
                } else {
                    this.setNumLiveSnapshots((Long) value);
                }
                break;
            case NUM_SNAPSHOTS_UPLOADED:
                if (value == null) {
                    this.unsetNumSnapshotsUploaded();
                } else {
                    this.setNumSnapshotsUploaded((Long) value);
                }
                break;
            case MAX_JOB_ID_UPLOADED:
                if (value == null) {
                    this.unsetMaxJobIdUploaded();
                } else {
                    this.setMaxJobIdUploaded((Long) value);
                }
                break;
            case MIN_JOB_ID_UNRECLAIMED:
                if (value == null) {
                    this.unsetMinJobIdUnreclaimed();
                } else {
                    this.setMinJobIdUnreclaimed((Long) value);
                }
        }

    }

    /**
     * Returns the field boxed as a Long, including for unset fields. Every current constant has a
     * case, so no existing field reaches the default branch. A null field throws
     * NullPointerException at the switch.
     */
    public Object getFieldValue(_Fields field) {
        switch(field) {
            case NUM_VMS:
                return this.getNumVms();
            case NUM_LIVE_VMS:
                return this.getNumLiveVms();
            case NUM_LIVE_SNAPSHOTS:
                return this.getNumLiveSnapshots();
            case NUM_SNAPSHOTS_UPLOADED:
                return this.getNumSnapshotsUploaded();
            case MAX_JOB_ID_UPLOADED:
                return this.getMaxJobIdUploaded();
            case MIN_JOB_ID_UNRECLAIMED:
                return this.getMinJobIdUnreclaimed();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Unlike getFieldValue, this rejects a null field explicitly with IllegalArgumentException.
     */
    public boolean isSet(_Fields field) {
        if (field == null) {
            throw new IllegalArgumentException();
        } else {
            switch(field) {
                case NUM_VMS:
                    return this.isSetNumVms();
                case NUM_LIVE_VMS:
                    return this.isSetNumLiveVms();
                case NUM_LIVE_SNAPSHOTS:
                    return this.isSetNumLiveSnapshots();
                case NUM_SNAPSHOTS_UPLOADED:
                    return this.isSetNumSnapshotsUploaded();
                case MAX_JOB_ID_UPLOADED:
                    return this.isSetMaxJobIdUploaded();
                case MIN_JOB_ID_UNRECLAIMED:
                    return this.isSetMinJobIdUnreclaimed();
                default:
                    throw new IllegalStateException();
            }
        }
    }

    public boolean equals(Object that) {
        // Delegates to the typed overload only for instances of this class; null and objects of
        // any other type give false.
        return that == null?false:(that instanceof CloudReplVMStoreSummaryInfo?this.equals((CloudReplVMStoreSummaryInfo)that):false);
    }

    /**
     * Compares all six values in id order and stops at the first difference.
     */
    public boolean equals(CloudReplVMStoreSummaryInfo that) {
        if (that == null) {
            return false;
        } else {
            // The presence locals are fixed at true, so isset bits play no part here. For example,
            // an unset field holding 5 equals a set field holding 5.
            boolean this_present_numVms = true;
            boolean that_present_numVms = true;
            // With both flags true, this condition reduces to the two numVms values differing.
            if((this_present_numVms || that_present_numVms) && (!this_present_numVms || !that_present_numVms || this.numVms != that.numVms)) {
                return false;
            } else {
                boolean this_present_numLiveVms = true;
                boolean that_present_numLiveVms = true;
                if((this_present_numLiveVms || that_present_numLiveVms) && (!this_present_numLiveVms || !that_present_numLiveVms || this.numLiveVms != that.numLiveVms)) {
                    return false;
                } else {
                    boolean this_present_numLiveSnapshots = true;
                    boolean that_present_numLiveSnapshots = true;
                    if((this_present_numLiveSnapshots || that_present_numLiveSnapshots) && (!this_present_numLiveSnapshots || !that_present_numLiveSnapshots || this.numLiveSnapshots != that.numLiveSnapshots)) {
                        return false;
                    } else {
                        boolean this_present_numSnapshotsUploaded = true;
                        boolean that_present_numSnapshotsUploaded = true;
                        if((this_present_numSnapshotsUploaded || that_present_numSnapshotsUploaded) && (!this_present_numSnapshotsUploaded || !that_present_numSnapshotsUploaded || this.numSnapshotsUploaded != that.numSnapshotsUploaded)) {
                            return false;
                        } else {
                            boolean this_present_maxJobIdUploaded = true;
                            boolean that_present_maxJobIdUploaded = true;
                            if((this_present_maxJobIdUploaded || that_present_maxJobIdUploaded) && (!this_present_maxJobIdUploaded || !that_present_maxJobIdUploaded || this.maxJobIdUploaded != that.maxJobIdUploaded)) {
                                return false;
                            } else {
                                boolean this_present_minJobIdUnreclaimed = true;
                                boolean that_present_minJobIdUnreclaimed = true;
                                if((this_present_minJobIdUnreclaimed || that_present_minJobIdUnreclaimed) && (!this_present_minJobIdUnreclaimed || !that_present_minJobIdUnreclaimed || this.minJobIdUnreclaimed != that.minJobIdUnreclaimed)) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same value for every instance, which agrees with equals whatever the fields
     * hold.
     */
    public int hashCode() {
        return 0;
    }

    /**
     * Orders by class name when the classes differ, then field by field in id order. For each
     * field, an unset flag sorts before a set one, and values are compared only when both are set.
     * For example, if both hold numVms 3 and this has numLiveVms unset while other has it set, the
     * result is negative. A null other throws NullPointerException.
     */
    public int compareTo(CloudReplVMStoreSummaryInfo other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            int lastComparison = 0;
            CloudReplVMStoreSummaryInfo typedOther = (CloudReplVMStoreSummaryInfo)other;
            // Boolean false orders before true, so presence decides before value; this means isset
            // bits affect ordering even though equals ignores them.
            lastComparison = Boolean.valueOf(this.isSetNumVms()).compareTo(typedOther.isSetNumVms());
            if(lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetNumVms()) {
                    // Reached only when both flags are set, so the two longs are compared
                    // numerically.
                    lastComparison = TBaseHelper.compareTo(this.numVms, typedOther.numVms);
                    if(lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isSetNumLiveVms()).compareTo(typedOther.isSetNumLiveVms());
                if(lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isSetNumLiveVms()) {
                        lastComparison = TBaseHelper.compareTo(this.numLiveVms, typedOther.numLiveVms);
                        if(lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = Boolean.valueOf(this.isSetNumLiveSnapshots()).compareTo(typedOther.isSetNumLiveSnapshots());
                    if(lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.isSetNumLiveSnapshots()) {
                            lastComparison = TBaseHelper.compareTo(this.numLiveSnapshots, typedOther.numLiveSnapshots);
                            if(lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = Boolean.valueOf(this.isSetNumSnapshotsUploaded()).compareTo(typedOther.isSetNumSnapshotsUploaded());
                        if(lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if (this.isSetNumSnapshotsUploaded()) {
                                lastComparison = TBaseHelper.compareTo(this.numSnapshotsUploaded, typedOther.numSnapshotsUploaded);
                                if(lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            lastComparison = Boolean.valueOf(this.isSetMaxJobIdUploaded()).compareTo(typedOther.isSetMaxJobIdUploaded());
                            if(lastComparison != 0) {
                                return lastComparison;
                            } else {
                                if (this.isSetMaxJobIdUploaded()) {
                                    lastComparison = TBaseHelper.compareTo(this.maxJobIdUploaded, typedOther.maxJobIdUploaded);
                                    if(lastComparison != 0) {
                                        return lastComparison;
                                    }
                                }

                                lastComparison = Boolean.valueOf(this.isSetMinJobIdUnreclaimed()).compareTo(typedOther.isSetMinJobIdUnreclaimed());
                                if(lastComparison != 0) {
                                    return lastComparison;
                                } else {
                                    if (this.isSetMinJobIdUnreclaimed()) {
                                        lastComparison = TBaseHelper.compareTo(this.minJobIdUnreclaimed, typedOther.minJobIdUnreclaimed);
                                        if(lastComparison != 0) {
                                            return lastComparison;
                                        }
                                    }

                                    // All six fields matched in presence and, where set, in value.
                                    return 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a wire id to a field for generic Thrift code; an unknown id yields null.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Reads fields in whatever order the stream gives them until a STOP marker. It does not reset
     * this object first, so a field missing from the stream keeps its previous value and presence
     * bit.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();

        while(true) {
            TField field = iprot.readFieldBegin();
            // Type 0 is Thrift's STOP marker, which ends the struct.
            if (field.type == 0) {
                iprot.readStructEnd();
                // Runs only after a complete struct has been consumed; its body is empty, so it
                // adds no check.
                this.validate();
                return;
            }

            // A known id whose wire type is not I64, and any unknown id, is consumed with
            // TProtocolUtil.skip rather than breaking the rest of the read. For example, id 9 of
            // any type is skipped, and id 3 sent as a string is skipped, leaving numLiveSnapshots
            // unchanged.
            switch(field.id) {
                case 1:
                    if (field.type == 10) {
                        // The presence bit is raised only after a successful readI64, so a read
                        // that throws leaves the previous flag in place.
                        this.numVms = iprot.readI64();
                        this.setNumVmsIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 10) {
                        this.numLiveVms = iprot.readI64();
                        this.setNumLiveVmsIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 10) {
                        this.numLiveSnapshots = iprot.readI64();
                        this.setNumLiveSnapshotsIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 10) {
                        this.numSnapshotsUploaded = iprot.readI64();
                        this.setNumSnapshotsUploadedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 10) {
                        this.maxJobIdUploaded = iprot.readI64();
                        this.setMaxJobIdUploadedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6:
                    if (field.type == 10) {
                        this.minJobIdUnreclaimed = iprot.readI64();
                        this.setMinJobIdUnreclaimedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }

            // Closes every field, including skipped ones, before the next readFieldBegin.
            iprot.readFieldEnd();
        }
    }

    /**
     * Writes all six fields in id order as I64 regardless of their presence bits, so an unset
     * field goes out with its stored value.
     */
    public void write(TProtocol oprot) throws TException {
        this.validate();
        // validate runs before any bytes are written, so a failed check would leave the protocol
        // untouched.
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldBegin(NUM_VMS_FIELD_DESC);
        oprot.writeI64(this.numVms);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(NUM_LIVE_VMS_FIELD_DESC);
        oprot.writeI64(this.numLiveVms);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(NUM_LIVE_SNAPSHOTS_FIELD_DESC);
        oprot.writeI64(this.numLiveSnapshots);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(NUM_SNAPSHOTS_UPLOADED_FIELD_DESC);
        oprot.writeI64(this.numSnapshotsUploaded);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MAX_JOB_ID_UPLOADED_FIELD_DESC);
        oprot.writeI64(this.maxJobIdUploaded);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MIN_JOB_ID_UNRECLAIMED_FIELD_DESC);
        oprot.writeI64(this.minJobIdUnreclaimed);
        oprot.writeFieldEnd();
        // The STOP marker is what ends the loop in read on the receiving side.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Lists all six fields and their values and ignores presence. For example, numVms 3 with the
     * rest 0 gives CloudReplVMStoreSummaryInfo(numVms:3, numLiveVms:0, numLiveSnapshots:0,
     * numSnapshotsUploaded:0, maxJobIdUploaded:0, minJobIdUnreclaimed:0).
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("CloudReplVMStoreSummaryInfo(");
        boolean first = true;
        sb.append("numVms:");
        sb.append(this.numVms);
        // first is set false after each field, so the check below always adds a separator. The
        // last field has no such check, so no trailing comma appears.
        first = false;
        if(!first) {
            sb.append(", ");
        }

        sb.append("numLiveVms:");
        sb.append(this.numLiveVms);
        first = false;
        if(!first) {
            sb.append(", ");
        }

        sb.append("numLiveSnapshots:");
        sb.append(this.numLiveSnapshots);
        first = false;
        if(!first) {
            sb.append(", ");
        }

        sb.append("numSnapshotsUploaded:");
        sb.append(this.numSnapshotsUploaded);
        first = false;
        if(!first) {
            sb.append(", ");
        }

        sb.append("maxJobIdUploaded:");
        sb.append(this.maxJobIdUploaded);
        first = false;
        if(!first) {
            sb.append(", ");
        }

        sb.append("minJobIdUnreclaimed:");
        sb.append(this.minJobIdUnreclaimed);
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is required, so there is nothing to check, but both read and write still call it.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization hook. It encodes the struct with Thrift's compact protocol directly onto
     * the object stream and wraps any TException in an IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Decodes what writeObject produced, again wrapping a TException in an IOException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Java deserialization does not run this class's field initializers, so the BitSet
            // must be created here before read sets bits in it. The size given is only a hint, and
            // the set grows as bits 0 to 5 are raised.
            this.__isset_bit_vector = new BitSet(1);
            this.read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }
}
