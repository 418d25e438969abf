/*
 * Holds one cloud context, made of a storage kind, a U sub-context and a client configuration, and
 * converts it to and from the Thrift wire format. Each of the three fields counts as set exactly
 * when it is non-null, and every accessor, equals, compareTo and write test presence that way. The
 * _Fields enum maps each wire id and field name to a field, and the generic setFieldValue,
 * getFieldValue and isSet switch on it. read and write walk the fields in id order 1 to 3, and
 * Java serialization goes through the same pair using the compact protocol.
 */
package com.pelvemex.ipc.generated;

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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({ "unused", "serial" })
public class CloudContext implements TBase<CloudContext, CloudContext._Fields>, java.io.Serializable,
        Cloneable {
    // Struct header passed to writeStructBegin, so encoded output starts with the name
    // CloudContext.
    private static final TStruct STRUCT_DESC = new TStruct("CloudContext");

    // Each descriptor holds a field's name, wire type and id; the id and type must agree with the
    // cases in read, or the field is skipped on decode.
    private static final TField CLOUD_KIND_FIELD_DESC = new TField("CloudKind", TType.I32,
            (short) 1);
    private static final TField U_FIELD_DESC = new TField("U", TType.STRUCT, (short) 2);
    private static final TField CLIENT_CONFIG_FIELD_DESC = new TField("clientConfig",
            TType.STRUCT, (short) 3);

    /**
     * 
     * @see CloudStorageType
     */
    public CloudStorageType CloudKind;
    // Nested struct under id 2; null means unset, and write leaves it out.
    public UCloudContext U;
    public CloudClientConfig clientConfig;

    /**
     * The set of fields this struct contains, along with convenience methods
     * for finding and manipulating them.
     */
    public enum _Fields implements TFieldIdEnum {
        /**
         * 
         * @see CloudStorageType
         */
        CLOUD_KIND((short) 1, "CloudKind"), U((short) 2, "U"), CLIENT_CONFIG((short) 3,
                "clientConfig");

        /**
         * Filled once in the static block below from each constant's field name; lookups are exact
         * and case-sensitive, so "CloudKind" resolves but "cloudKind" gives null.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not
         * found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Ids outside 1 to 3 fall to default and give null, for example findByThriftId(4).
            switch (fieldId) {
            case 1: // CLOUD_KIND
                return CLOUD_KIND;
            case 2: // U
                return U;
            case 3: // CLIENT_CONFIG
                return CLIENT_CONFIG;
            default:
                return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Turns the null result for an unknown id into an IllegalArgumentException that names
            // the id.
            _Fields fields = findByThriftId(fieldId);
            if (fields == null)
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not
         * found.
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

    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // An EnumMap keyed by _Fields keeps its entries in declaration order, which is the same as
        // wire id order.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(
                _Fields.CLOUD_KIND,
                new FieldMetaData("CloudKind", TFieldRequirementType.DEFAULT,
                        new EnumMetaData(TType.ENUM, CloudStorageType.class)));
        tmpMap.put(_Fields.U, new FieldMetaData("U", TFieldRequirementType.DEFAULT,
                new StructMetaData(TType.STRUCT, UCloudContext.class)));
        tmpMap.put(_Fields.CLIENT_CONFIG, new FieldMetaData("clientConfig",
                TFieldRequirementType.DEFAULT, new StructMetaData(TType.STRUCT,
                        CloudClientConfig.class)));
        // The map is wrapped read-only and registered with FieldMetaData under this class, so
        // generic Thrift code can find these field descriptions by class.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(CloudContext.class, metaDataMap);
    }

    public CloudContext() {
    }

    // Stores the three arguments as given, without copying; any null argument leaves that field
    // unset.
    public CloudContext(CloudStorageType CloudKind, UCloudContext U, CloudClientConfig clientConfig) {
        this();
        this.CloudKind = CloudKind;
        this.U = U;
        this.clientConfig = clientConfig;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public CloudContext(CloudContext other) {
        // CloudKind is an enum constant, so copying the reference is enough; the two structs below
        // are rebuilt through their own copy constructors, so this object never holds the same
        // nested instances as other.
        if (other.isSetCloudKind()) {
            this.CloudKind = other.CloudKind;
        }
        if (other.isSetU()) {
            this.U = new UCloudContext(other.U);
        }
        if (other.isSetClientConfig()) {
            this.clientConfig = new CloudClientConfig(other.clientConfig);
        }
    }

    public CloudContext deepCopy() {
        return new CloudContext(this);
    }

    // Unsetting means nulling, so after clear every isSet method returns false and write emits an
    // empty struct.
    @Override
    public void clear() {
        this.CloudKind = null;
        this.U = null;
        this.clientConfig = null;
    }

    /**
     * 
     * @see CloudStorageType
     */
    public CloudStorageType getCloudKind() {
        return this.CloudKind;
    }

    /**
     * 
     * @see CloudStorageType
     */
    public CloudContext setCloudKind(CloudStorageType CloudKind) {
        this.CloudKind = CloudKind;
        return this;
    }

    public void unsetCloudKind() {
        this.CloudKind = null;
    }

    /**
     * Returns true if field CloudKind is set (has been assigned a value) and false otherwise
     */
    public boolean isSetCloudKind() {
        return this.CloudKind != null;
    }

    // Presence is only null-ness, so passing true has no effect and cannot mark the field set;
    // only false changes anything, by clearing it.
    public void setCloudKindIsSet(boolean value) {
        if (!value) {
            this.CloudKind = null;
        }
    }

    public UCloudContext getU() {
        return this.U;
    }

    public CloudContext setU(UCloudContext U) {
        this.U = U;
        return this;
    }

    public void unsetU() {
        this.U = null;
    }

    /**
     * Returns true if field U is set (has been assigned a value) and false otherwise
     */
    public boolean isSetU() {
        return this.U != null;
    }

    public void setUIsSet(boolean value) {
        if (!value) {
            this.U = null;
        }
    }

    public CloudClientConfig getClientConfig() {
        return this.clientConfig;
    }

    public CloudContext setClientConfig(CloudClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        return this;
    }

    public void unsetClientConfig() {
        this.clientConfig = null;
    }

    /**
     * Returns true if field clientConfig is set (has been assigned a value) and false otherwise
     */
    public boolean isSetClientConfig() {
        return this.clientConfig != null;
    }

    public void setClientConfigIsSet(boolean value) {
        if (!value) {
            this.clientConfig = null;
        }
    }

    // A null value unsets the field; a non-null value is cast to the field's type, so a value of
    // the wrong class throws ClassCastException.
    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
        case CLOUD_KIND:
            if (value == null) {
                unsetCloudKind();
            } else {
                setCloudKind((CloudStorageType) value);
            }
            break;
        case U:
            if (value == null) {
                unsetU();
            } else {
                setU((UCloudContext) value);
            }
            break;
        case CLIENT_CONFIG:
            if (value == null) {
                unsetClientConfig();
            } else {
                setClientConfig((CloudClientConfig) value);
            }
            break;
        }
    }

    /**
     * Returns the value of the given field
     */
    public Object getFieldValue(_Fields field) {
        // Every constant returns inside the switch; the throw after it is reached only by a
        // constant that has no case here.
        switch (field) {
        case CLOUD_KIND:
            return getCloudKind();
        case U:
            return getU();
        case CLIENT_CONFIG:
            return getClientConfig();
        }
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been
     * assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // Null is rejected with IllegalArgumentException before the switch is reached.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
        case CLOUD_KIND:
            return isSetCloudKind();
        case U:
            return isSetU();
        case CLIENT_CONFIG:
            return isSetClientConfig();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        // Any other type, including a subclass that is not a CloudContext, compares unequal.
        if (that instanceof CloudContext) {
            return this.equals((CloudContext) that);
        }
        return false;
    }

    public boolean equals(CloudContext that) {
        if (that == null) {
            return false;
        }

        // For each field, unset on both sides counts as a match, set on one side only is a
        // mismatch, and set on both compares the values with equals. For example, two objects
        // whose only set field is an equal clientConfig are equal.
        boolean this_present_CloudKind = this.isSetCloudKind();
        boolean that_present_CloudKind = that.isSetCloudKind();
        if (this_present_CloudKind || that_present_CloudKind) {
            if (!(this_present_CloudKind && that_present_CloudKind)) {
                return false;
            }
            if (!this.CloudKind.equals(that.CloudKind)) {
                return false;
            }
        }

        boolean this_present_U = this.isSetU();
        boolean that_present_U = that.isSetU();
        if (this_present_U || that_present_U) {
            if (!(this_present_U && that_present_U)) {
                return false;
            }
            if (!this.U.equals(that.U)) {
                return false;
            }
        }

        boolean this_present_clientConfig = this.isSetClientConfig();
        boolean that_present_clientConfig = that.isSetClientConfig();
        if (this_present_clientConfig || that_present_clientConfig) {
            if (!(this_present_clientConfig && that_present_clientConfig)) {
                return false;
            }
            if (!this.clientConfig.equals(that.clientConfig)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    // Fields are compared in id order, and the first difference decides the result.
    public int compareTo(CloudContext other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        CloudContext typedOther = (CloudContext) other;

        // Boolean ordering puts unset before set, so an object without CloudKind sorts before one
        // that has it: false compared to true gives a negative number.
        lastComparison = Boolean.valueOf(isSetCloudKind()).compareTo(typedOther.isSetCloudKind());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCloudKind()) {
            // Reached only when both sides have the field, because the presence comparison above
            // returned if they differed.
            lastComparison = TBaseHelper.compareTo(this.CloudKind, typedOther.CloudKind);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetU()).compareTo(typedOther.isSetU());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetU()) {
            lastComparison = TBaseHelper.compareTo(this.U, typedOther.U);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetClientConfig()).compareTo(typedOther.isSetClientConfig());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetClientConfig()) {
            lastComparison = TBaseHelper.compareTo(this.clientConfig, typedOther.clientConfig);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    // Fields absent from the input keep the values they had before read, since read never clears
    // them; call clear first when reusing an instance.
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            // TType.STOP marks the end of the struct's field list, and it is the only way out of
            // the loop.
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
            case 1: // CLOUD_KIND
                // A field is decoded only when its wire type matches the expected one; a known id
                // that arrives with another type is skipped instead of read.
                if (field.type == TType.I32) {
                    // The wire carries the enum's int value, which CloudStorageType.findByValue
                    // maps back to a constant.
                    this.CloudKind = CloudStorageType.findByValue(iprot.readI32());
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 2: // U
                if (field.type == TType.STRUCT) {
                    // A fresh instance is created before it reads, so any earlier U is replaced
                    // instead of being merged.
                    this.U = new UCloudContext();
                    this.U.read(iprot);
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 3: // CLIENT_CONFIG
                if (field.type == TType.STRUCT) {
                    this.clientConfig = new CloudClientConfig();
                    this.clientConfig.read(iprot);
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            default:
                // Unknown ids are skipped along with their whole value, so input that carries
                // extra fields still decodes.
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Checks run after the whole struct is consumed, so they see the final values of all
        // fields.
        validate();
    }

    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Unset fields are left out entirely instead of being written as null, which matches read
        // leaving absent fields untouched.
        if (this.CloudKind != null) {
            oprot.writeFieldBegin(CLOUD_KIND_FIELD_DESC);
            // Writes the enum's int value, which findByValue in read turns back into the constant.
            oprot.writeI32(this.CloudKind.getValue());
            oprot.writeFieldEnd();
        }
        if (this.U != null) {
            oprot.writeFieldBegin(U_FIELD_DESC);
            this.U.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.clientConfig != null) {
            oprot.writeFieldBegin(CLIENT_CONFIG_FIELD_DESC);
            this.clientConfig.write(oprot);
            oprot.writeFieldEnd();
        }
        // The stop marker ends the field list; read loops until it sees this marker.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Unset fields print as null, for example CloudContext(CloudKind:null, U:null,
        // clientConfig:null).
        StringBuilder sb = new StringBuilder("CloudContext(");
        boolean first = true;

        sb.append("CloudKind:");
        if (this.CloudKind == null) {
            sb.append("null");
        } else {
            sb.append(this.CloudKind);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("U:");
        if (this.U == null) {
            sb.append("null");
        } else {
            sb.append(this.U);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("clientConfig:");
        if (this.clientConfig == null) {
            sb.append("null");
        } else {
            sb.append(this.clientConfig);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {
    }

    // Java serialization stores the Thrift compact encoding of this object instead of the default
    // field layout, and a TException is rethrown wrapped in an IOException.
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    // Deserialization does not run a constructor of this class, so all three fields start null and
    // only what read decodes from the compact stream gets filled in.
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
            ClassNotFoundException {
        try {
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

}
