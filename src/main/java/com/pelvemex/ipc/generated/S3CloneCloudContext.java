/*
 * Holds four optional string values (an endpoint, an access key, a secret key and an admin
 * endpoint) as a Thrift struct that can be written to and read from any Thrift protocol. A field
 * counts as set exactly when it is non-null, and that one rule drives copying, equality, ordering
 * and serialization alike. The nested _Fields enum maps wire ids 1 to 4 and field names to
 * constants, and the generic setFieldValue, getFieldValue and isSet methods dispatch on those
 * constants. Java serialization is routed through write and read with the compact protocol, so an
 * object stream carries the Thrift encoding rather than the default field layout.
 */
package com.pelvemex.ipc.generated;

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

public class S3CloneCloudContext implements TBase<S3CloneCloudContext, S3CloneCloudContext._Fields>, java.io.Serializable, Cloneable {

    /**
     * These descriptors are what write emits; each short id and TType.STRING must match the case
     * labels and type checks in read and the ids in _Fields, or a peer will skip the data as
     * unknown or mistyped.
     */
    private static final TStruct STRUCT_DESC = new TStruct("S3CloneCloudContext");
    private static final TField S3_CLONE_END_POINT_FIELD_DESC = new TField("S3CloneEndPoint", TType.STRING, (short) 1);
    private static final TField S3_CLONE_ACCESS_KEY_FIELD_DESC = new TField("S3CloneAccessKey", TType.STRING, (short) 2);
    private static final TField S3_CLONE_SECRET_KEY_FIELD_DESC = new TField("S3CloneSecretKey", TType.STRING, (short) 3);
    private static final TField S3_CLONE_ADMIN_END_POINT_FIELD_DESC = new TField("S3CloneAdminEndPoint", TType.STRING, (short) 4);


    /**
     * Null means unset: there are no separate isset flags, so assigning a field directly keeps
     * every isSet method consistent.
     */
    public String S3CloneEndPoint;
    public String S3CloneAccessKey;
    public String S3CloneSecretKey;
    public String S3CloneAdminEndPoint;

    /**
     * Each constant pairs the wire id used by read and write with the name used in metaDataMap,
     * findByName and toString.
     */
    public enum _Fields implements TFieldIdEnum {
        S3_CLONE_END_POINT((short) 1, "S3CloneEndPoint"),
        S3_CLONE_ACCESS_KEY((short) 2, "S3CloneAccessKey"),
        S3_CLONE_SECRET_KEY((short) 3, "S3CloneSecretKey"),
        S3_CLONE_ADMIN_END_POINT((short) 4, "S3CloneAdminEndPoint");

        /**
         * Filled once from every constant in the static block below, so findByName returns null
         * for any string other than the four exact, case-sensitive field names.
         */
        private static final java.util.Map<String, _Fields> byName = new java.util.HashMap<String, _Fields>();

        static {
            for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Unknown ids such as 0 or 5 give null rather than an exception, which lets fieldForId
         * report fields this struct does not know.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1: // S3_CLONE_END_POINT
                    return S3_CLONE_END_POINT;
                case 2: // S3_CLONE_ACCESS_KEY
                    return S3_CLONE_ACCESS_KEY;
                case 3: // S3_CLONE_SECRET_KEY
                    return S3_CLONE_SECRET_KEY;
                case 4: // S3_CLONE_ADMIN_END_POINT
                    return S3_CLONE_ADMIN_END_POINT;
                default:
                    return null;
            }
        }

        /**
         * Strict lookup: for id 7 this throws IllegalArgumentException with the message "Field 7
         * doesn't exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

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
     * Keyed by _Fields in an EnumMap and wrapped unmodifiable, so the four entries cannot change
     * after class initialization.
     */
    public static final java.util.Map<_Fields, FieldMetaData> metaDataMap;

    static {
        java.util.Map<_Fields, FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, FieldMetaData>(_Fields.class);
        // Every field is DEFAULT requirement, not REQUIRED, which is why validate has nothing to
        // check.
        tmpMap.put(_Fields.S3_CLONE_END_POINT, new FieldMetaData("S3CloneEndPoint", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));
        tmpMap.put(_Fields.S3_CLONE_ACCESS_KEY, new FieldMetaData("S3CloneAccessKey",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.STRING)));
        tmpMap.put(_Fields.S3_CLONE_SECRET_KEY, new FieldMetaData("S3CloneSecretKey",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.STRING)));
        tmpMap.put(_Fields.S3_CLONE_ADMIN_END_POINT, new FieldMetaData("S3CloneAdminEndPoint", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));

        metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
        // Registers the map with Thrift's global metadata registry so reflective Thrift tooling
        // can look up this class's fields.
        FieldMetaData.addStructMetaDataMap(S3CloneCloudContext.class, metaDataMap);
    }

    /**
     * Leaves all four fields null, that is unset; clear returns an instance to this same state.
     */
    public S3CloneCloudContext() {
    }

    /**
     * Assigns the four values as given; passing null for any argument leaves that field unset.
     */
    public S3CloneCloudContext(
            String S3CloneEndPoint,
            String S3CloneAccessKey,
            String S3CloneSecretKey,
            String S3CloneAdminEndPoint) {
        this();
        this.S3CloneEndPoint = S3CloneEndPoint;
        this.S3CloneAccessKey = S3CloneAccessKey;
        this.S3CloneSecretKey = S3CloneSecretKey;
        this.S3CloneAdminEndPoint = S3CloneAdminEndPoint;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public S3CloneCloudContext(S3CloneCloudContext other) {
        // Strings are immutable, so copying the reference yields an independent copy; an unset
        // source field is skipped and the new field stays null anyway.
        if (other.isSetS3CloneEndPoint()) {
            this.S3CloneEndPoint = other.S3CloneEndPoint;
        }
        if (other.isSetS3CloneAccessKey()) {
            this.S3CloneAccessKey = other.S3CloneAccessKey;
        }
        if (other.isSetS3CloneSecretKey()) {
            this.S3CloneSecretKey = other.S3CloneSecretKey;
        }
        if (other.isSetS3CloneAdminEndPoint()) {
            this.S3CloneAdminEndPoint = other.S3CloneAdminEndPoint;
        }
    }

    /**
     * Delegates to the copy constructor, so the result equals this instance and shares no mutable
     * state with it.
     */
    public S3CloneCloudContext deepCopy() {
        return new S3CloneCloudContext(this);
    }

    /**
     * Unsets every field, matching the state of a freshly built instance.
     */
    @Override
    public void clear() {
        this.S3CloneEndPoint = null;
        this.S3CloneAccessKey = null;
        this.S3CloneSecretKey = null;
        this.S3CloneAdminEndPoint = null;
    }

    public String getS3CloneEndPoint() {
        return this.S3CloneEndPoint;
    }

    /**
     * Returns this so setters can be chained; passing null is the same as calling
     * unsetS3CloneEndPoint.
     */
    public S3CloneCloudContext setS3CloneEndPoint(String S3CloneEndPoint) {
        this.S3CloneEndPoint = S3CloneEndPoint;
        return this;
    }

    public void unsetS3CloneEndPoint() {
        this.S3CloneEndPoint = null;
    }

    /**
     * Returns true if field S3CloneEndPoint is set (has been assigned a value) and false otherwise
     */
    public boolean isSetS3CloneEndPoint() {
        return this.S3CloneEndPoint != null;
    }

    /**
     * Because set-ness is just non-null, true has no effect here; only false changes anything, by
     * clearing the value. The other three IsSet setters behave the same way.
     */
    public void setS3CloneEndPointIsSet(boolean value) {
        if (!value) {
            this.S3CloneEndPoint = null;
        }
    }

    public String getS3CloneAccessKey() {
        return this.S3CloneAccessKey;
    }

    /**
     * Chainable like the other setters; a null argument unsets the field.
     */
    public S3CloneCloudContext setS3CloneAccessKey(String S3CloneAccessKey) {
        this.S3CloneAccessKey = S3CloneAccessKey;
        return this;
    }

    public void unsetS3CloneAccessKey() {
        this.S3CloneAccessKey = null;
    }

    public boolean isSetS3CloneAccessKey() {
        return this.S3CloneAccessKey != null;
    }

    public void setS3CloneAccessKeyIsSet(boolean value) {
        if (!value) {
            this.S3CloneAccessKey = null;
        }
    }

    public String getS3CloneSecretKey() {
        return this.S3CloneSecretKey;
    }

    /**
     * Chainable like the other setters; a null argument unsets the field.
     */
    public S3CloneCloudContext setS3CloneSecretKey(String S3CloneSecretKey) {
        this.S3CloneSecretKey = S3CloneSecretKey;
        return this;
    }

    public void unsetS3CloneSecretKey() {
        this.S3CloneSecretKey = null;
    }

    public boolean isSetS3CloneSecretKey() {
        return this.S3CloneSecretKey != null;
    }

    public void setS3CloneSecretKeyIsSet(boolean value) {
        if (!value) {
            this.S3CloneSecretKey = null;
        }
    }

    public String getS3CloneAdminEndPoint() {
        return this.S3CloneAdminEndPoint;
    }

    /**
     * Chainable like the other setters; a null argument unsets the field.
     */
    public S3CloneCloudContext setS3CloneAdminEndPoint(String S3CloneAdminEndPoint) {
        this.S3CloneAdminEndPoint = S3CloneAdminEndPoint;
        return this;
    }

    public void unsetS3CloneAdminEndPoint() {
        this.S3CloneAdminEndPoint = null;
    }

    public boolean isSetS3CloneAdminEndPoint() {
        return this.S3CloneAdminEndPoint != null;
    }

    public void setS3CloneAdminEndPointIsSet(boolean value) {
        if (!value) {
            this.S3CloneAdminEndPoint = null;
        }
    }

    /**
     * Generic setter: a null value unsets the field, while any non-null value is cast to String,
     * so passing another type throws ClassCastException. A null field argument makes the switch
     * itself throw NullPointerException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case S3_CLONE_END_POINT:
                if (value == null) {
                    unsetS3CloneEndPoint();
                } else {
                    setS3CloneEndPoint((String) value);
                }
                break;

            case S3_CLONE_ACCESS_KEY:
                if (value == null) {
                    unsetS3CloneAccessKey();
                } else {
                    setS3CloneAccessKey((String) value);
                }
                break;

            case S3_CLONE_SECRET_KEY:
                if (value == null) {
                    unsetS3CloneSecretKey();
                } else {
                    setS3CloneSecretKey((String) value);
                }
                break;

            case S3_CLONE_ADMIN_END_POINT:
                if (value == null) {
                    unsetS3CloneAdminEndPoint();
                } else {
                    setS3CloneAdminEndPoint((String) value);
                }
                break;

        }
    }

    /**
     * Returns null for an unset field; the trailing IllegalStateException is reached only if a
     * _Fields constant has no case here.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case S3_CLONE_END_POINT:
                return getS3CloneEndPoint();

            case S3_CLONE_ACCESS_KEY:
                return getS3CloneAccessKey();

            case S3_CLONE_SECRET_KEY:
                return getS3CloneSecretKey();

            case S3_CLONE_ADMIN_END_POINT:
                return getS3CloneAdminEndPoint();

        }
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // Checked explicitly so a null argument yields IllegalArgumentException instead of the
        // NullPointerException the switch would throw.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case S3_CLONE_END_POINT:
                return isSetS3CloneEndPoint();
            case S3_CLONE_ACCESS_KEY:
                return isSetS3CloneAccessKey();
            case S3_CLONE_SECRET_KEY:
                return isSetS3CloneSecretKey();
            case S3_CLONE_ADMIN_END_POINT:
                return isSetS3CloneAdminEndPoint();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Non-null objects of this type go to the typed overload; anything else is unequal.
        if (that == null) {
            return false;
        }
        if (that instanceof S3CloneCloudContext) {
            return this.equals((S3CloneCloudContext) that);
        }
        return false;
    }

    public boolean equals(S3CloneCloudContext that) {
        if (that == null) {
            return false;
        }

        // For each field in id order: both unset counts as equal, only one set returns false, and
        // both set compares with String.equals. Example: an endpoint of null against "" returns
        // false, because "" counts as set.
        boolean this_present_S3CloneEndPoint = true && this.isSetS3CloneEndPoint();
        boolean that_present_S3CloneEndPoint = true && that.isSetS3CloneEndPoint();
        if (this_present_S3CloneEndPoint || that_present_S3CloneEndPoint) {
            if (!(this_present_S3CloneEndPoint && that_present_S3CloneEndPoint))
                return false;
            if (!this.S3CloneEndPoint.equals(that.S3CloneEndPoint))
                return false;
        }

        boolean this_present_S3CloneAccessKey = true && this.isSetS3CloneAccessKey();
        boolean that_present_S3CloneAccessKey = true && that.isSetS3CloneAccessKey();
        if (this_present_S3CloneAccessKey || that_present_S3CloneAccessKey) {
            if (!(this_present_S3CloneAccessKey && that_present_S3CloneAccessKey))
                return false;
            if (!this.S3CloneAccessKey.equals(that.S3CloneAccessKey))
                return false;
        }

        boolean this_present_S3CloneSecretKey = true && this.isSetS3CloneSecretKey();
        boolean that_present_S3CloneSecretKey = true && that.isSetS3CloneSecretKey();
        if (this_present_S3CloneSecretKey || that_present_S3CloneSecretKey) {
            if (!(this_present_S3CloneSecretKey && that_present_S3CloneSecretKey))
                return false;
            if (!this.S3CloneSecretKey.equals(that.S3CloneSecretKey))
                return false;
        }

        boolean this_present_S3CloneAdminEndPoint = true && this.isSetS3CloneAdminEndPoint();
        boolean that_present_S3CloneAdminEndPoint = true && that.isSetS3CloneAdminEndPoint();
        if (this_present_S3CloneAdminEndPoint || that_present_S3CloneAdminEndPoint) {
            if (!(this_present_S3CloneAdminEndPoint && that_present_S3CloneAdminEndPoint))
                return false;
            if (!this.S3CloneAdminEndPoint.equals(that.S3CloneAdminEndPoint))
                return false;
        }

        // Reached only when all four fields passed the checks above.
        return true;
    }

    /**
     * Every instance hashes to 0, which trivially satisfies the contract that equal objects have
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Compares field by field in id order; the first nonzero result wins. For each field set-ness
     * is compared first, where Boolean false sorts before true, so an unset field orders before a
     * set one; then set values are compared through TBaseHelper.compareTo. Example: if this has
     * endpoint "a" and other has none, Boolean.valueOf(true).compareTo(false) returns 1 and the
     * method returns 1. A null other throws NullPointerException at getClass.
     */
    public int compareTo(S3CloneCloudContext other) {
        // Instances of different runtime classes are ordered by class name, so subclasses never
        // reach the field comparisons.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        S3CloneCloudContext typedOther = other;

        lastComparison = Boolean.valueOf(isSetS3CloneEndPoint()).compareTo(typedOther.isSetS3CloneEndPoint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetS3CloneEndPoint()) {
            lastComparison = TBaseHelper.compareTo(this.S3CloneEndPoint, typedOther.S3CloneEndPoint);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetS3CloneAccessKey()).compareTo(typedOther.isSetS3CloneAccessKey());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetS3CloneAccessKey()) {
            lastComparison = TBaseHelper.compareTo(this.S3CloneAccessKey, typedOther.S3CloneAccessKey);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetS3CloneSecretKey()).compareTo(typedOther.isSetS3CloneSecretKey());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetS3CloneSecretKey()) {
            lastComparison = TBaseHelper.compareTo(this.S3CloneSecretKey, typedOther.S3CloneSecretKey);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetS3CloneAdminEndPoint()).compareTo(typedOther.isSetS3CloneAdminEndPoint());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetS3CloneAdminEndPoint()) {
            lastComparison = TBaseHelper.compareTo(this.S3CloneAdminEndPoint, typedOther.S3CloneAdminEndPoint);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Returns null for ids other than 1 to 4, as findByThriftId does.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Reads fields until the STOP marker, assigning ids 1 to 4 when their type is STRING. A known
     * id arriving with another type, and any unknown id, is skipped with TProtocolUtil.skip, so
     * decoding continues past data from a differently defined peer. Fields absent from the input
     * keep their current values, so reading into a reused instance can mix old and new data unless
     * clear is called first; if an id repeats, the last value read wins.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
                case 1: // S3_CLONE_END_POINT
                    if (field.type == TType.STRING) {
                        this.S3CloneEndPoint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // S3_CLONE_ACCESS_KEY
                    if (field.type == TType.STRING) {
                        this.S3CloneAccessKey = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // S3_CLONE_SECRET_KEY
                    if (field.type == TType.STRING) {
                        this.S3CloneSecretKey = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // S3_CLONE_ADMIN_END_POINT
                    if (field.type == TType.STRING) {
                        this.S3CloneAdminEndPoint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Runs after the whole struct is consumed; validate is empty, so any mix of present and
        // absent fields is accepted.
        validate();
    }

    /**
     * Validates first, then writes only the non-null fields, so unset fields are simply absent on
     * the wire rather than encoded as empty strings.
     */
    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        if (this.S3CloneEndPoint != null) {
            oprot.writeFieldBegin(S3_CLONE_END_POINT_FIELD_DESC);
            oprot.writeString(this.S3CloneEndPoint);
            oprot.writeFieldEnd();
        }
        if (this.S3CloneAccessKey != null) {
            oprot.writeFieldBegin(S3_CLONE_ACCESS_KEY_FIELD_DESC);
            oprot.writeString(this.S3CloneAccessKey);
            oprot.writeFieldEnd();
        }
        if (this.S3CloneSecretKey != null) {
            oprot.writeFieldBegin(S3_CLONE_SECRET_KEY_FIELD_DESC);
            oprot.writeString(this.S3CloneSecretKey);
            oprot.writeFieldEnd();
        }
        if (this.S3CloneAdminEndPoint != null) {
            oprot.writeFieldBegin(S3_CLONE_ADMIN_END_POINT_FIELD_DESC);
            oprot.writeString(this.S3CloneAdminEndPoint);
            oprot.writeFieldEnd();
        }
        // The stop marker is what ends the read loop on the receiving side; without it a reader
        // would run on into whatever follows.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("S3CloneCloudContext(");
        boolean first = true;

        sb.append("S3CloneEndPoint:");
        if (this.S3CloneEndPoint == null) {
            sb.append("null");
        } else {
            sb.append(this.S3CloneEndPoint);
        }
        // first becomes false after each field, so each later field is preceded by a comma and
        // space.
        first = false;
        if (!first) sb.append(", ");
        sb.append("S3CloneAccessKey:");
        if (this.S3CloneAccessKey == null) {
            sb.append("null");
        } else {
            sb.append(this.S3CloneAccessKey);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("S3CloneSecretKey:");
        if (this.S3CloneSecretKey == null) {
            sb.append("null");
        } else {
            sb.append(this.S3CloneSecretKey);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("S3CloneAdminEndPoint:");
        if (this.S3CloneAdminEndPoint == null) {
            sb.append("null");
        } else {
            sb.append(this.S3CloneAdminEndPoint);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is required, so this accepts every combination of set and unset fields; it is still
     * invoked by both read and write.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization hook: wraps the object stream in a Thrift transport and compact protocol,
     * and rethrows TException as IOException so ObjectOutputStream callers see the usual exception
     * type.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Must use the same protocol as writeObject or the bytes will not parse; fields absent from
     * the stream stay null, and a TException surfaces as IOException.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

}
