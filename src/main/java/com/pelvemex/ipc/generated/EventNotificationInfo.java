/*
 * Holds the details of one event notification (an event time, an event type, a snapshot id, three
 * long ids and an uploader id string) and moves them to and from a Thrift protocol. read walks the
 * incoming fields by numeric id and fills the public fields, and write emits them in id order and
 * ends with a stop marker. Java serialization goes through the same read and write with the
 * compact protocol. Presence of the four long fields is kept in one bit vector, while the three
 * object fields count as present when non-null. The _Fields enum and metaDataMap let generic code
 * reach any field by id or name through setFieldValue, getFieldValue and isSet.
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
import org.apache.thrift.meta_data.EnumMetaData;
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

/**
 * Information about the event for which an event notification is invoked 
 */
public class EventNotificationInfo implements TBase<EventNotificationInfo, EventNotificationInfo._Fields>, Serializable, Cloneable {
    /**
     * Struct name passed to writeStructBegin at the start of write.
     */
    private static final TStruct STRUCT_DESC = new TStruct("EventNotificationInfo");

    /**
     * Each descriptor pairs a field name with its wire type and numeric id. The ids must match the
     * _Fields constants and the case labels in read; a field whose id or type disagrees lands in a
     * skip branch on the reading side and stays unset.
     */
    private static final TField EVENT_TIME_MS_FIELD_DESC = new TField("eventTimeMs", TType.I64, (short)1);
    private static final TField EVENT_TYPE_FIELD_DESC = new TField("eventType", TType.I32, (short)2);
    private static final TField SNAPSHOT_GLOBAL_ID_FIELD_DESC = new TField("snapshotGlobalId", TType.STRUCT, (short)3);
    private static final TField FILE_ID_FIELD_DESC = new TField("fileId", TType.I64, (short)4);
    private static final TField REPL_ID_FIELD_DESC = new TField("replId", TType.I64, (short)5);
    private static final TField DEST_ID_FIELD_DESC = new TField("destId", TType.I64, (short)6);
    /**
     * Id 7 is sent as a Thrift STRING, so read only accepts it when the incoming type is STRING as
     * well.
     */
    private static final TField UPLOADER_FSUUID_FIELD_DESC = new TField("uploaderFSUUID", TType.STRING, (short)7);

    /**
     * Time at which the event occurred. 
     */
    public  long eventTimeMs;
    /**
     * Type of the event 
     */
    public  EventNotificationType eventType;
    /**
     * Global snapshot id for which the event occurred.
     * <p>
     * See {@link SnapshotGlobalId}
     */
    public  SnapshotGlobalId snapshotGlobalId;
    /**
     * File id for which the event occurred 
     */
    public  long fileId;
    /**
     * Replication id for the replication policy 
     */
    public  long replId;
    /**
     * Replication destination id 
     */
    public  long destId;
    /**
     * UUID of the uploader 
     */
    public  String uploaderFSUUID;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
        /**
         * Time at which the event occurred. 
         */
        EVENT_TIME_MS((short)1, "eventTimeMs"),
        /**
         * Type of the event 
         */
        EVENT_TYPE((short)2, "eventType"),
        /**
         * Global snapshot id for which the event occurred.
         * <p>
         * See {@link SnapshotGlobalId}
         */
        SNAPSHOT_GLOBAL_ID((short)3, "snapshotGlobalId"),
        /**
         * File id for which the event occurred 
         */
        FILE_ID((short)4, "fileId"),
        /**
         * Replication id for the replication policy 
         */
        REPL_ID((short)5, "replId"),
        /**
         * Replication destination id 
         */
        DEST_ID((short)6, "destId"),
        /**
         * UUID of the uploader 
         */
        UPLOADER_FSUUID((short)7, "uploaderFSUUID");

        /**
         * Filled once by the static block below from every constant, keyed by the same names the
         * descriptors use, so findByName and the wire names stay in step.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
              byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Ids 1 to 7 map one-to-one onto the constants; any other id, including zero or a
            // negative one, yields null rather than an exception.
            switch(fieldId) {
                case 1: // EVENT_TIME_MS
                    return EVENT_TIME_MS;
                case 2: // EVENT_TYPE
                    return EVENT_TYPE;
                case 3: // SNAPSHOT_GLOBAL_ID
                    return SNAPSHOT_GLOBAL_ID;
                case 4: // FILE_ID
                    return FILE_ID;
                case 5: // REPL_ID
                    return REPL_ID;
                case 6: // DEST_ID
                    return DEST_ID;
                case 7: // UPLOADER_FSUUID
                    return UPLOADER_FSUUID;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            // For example, fieldId 8 gets null from findByThriftId and is turned into an
            // IllegalArgumentException naming field 8.
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // An unknown name yields null. So does a null name, because no constant is stored
            // under a null key.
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
    private static final int __EVENTTIMEMS_ISSET_ID = 0;
    /**
     * Bit positions inside __isset_bit_vector. Only the four long fields get one, because a
     * primitive cannot be null and so cannot show by itself that it is absent.
     */
    private static final int __FILEID_ISSET_ID = 1;
    private static final int __REPLID_ISSET_ID = 2;
    private static final int __DESTID_ISSET_ID = 3;
    /**
     * Bits 0 to 3 record whether eventTimeMs, fileId, replId and destId were assigned. The object
     * fields need no bit, since null means unset for them.
     */
    private BitSet __isset_bit_vector = new BitSet(4);

    /**
     * Read-only map from each field constant to its name, requirement byte and value type, built
     * once when the class loads.
     */
    public  static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.EVENT_TIME_MS, new FieldMetaData("eventTimeMs", (byte)3, 
            new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.EVENT_TYPE, new FieldMetaData("eventType", (byte)3, 
            new EnumMetaData(TType.ENUM, EventNotificationType.class)));
        tmpMap.put(_Fields.SNAPSHOT_GLOBAL_ID, new FieldMetaData("snapshotGlobalId", (byte)3, 
            new StructMetaData(TType.STRUCT, SnapshotGlobalId.class)));
        tmpMap.put(_Fields.FILE_ID, new FieldMetaData("fileId", (byte)3, 
            new FieldValueMetaData(TType.I64        , "FileId")));
        tmpMap.put(_Fields.REPL_ID, new FieldMetaData("replId", (byte)3, 
            new FieldValueMetaData(TType.I64        , "ReplId")));
        tmpMap.put(_Fields.DEST_ID, new FieldMetaData("destId", (byte)3, 
            new FieldValueMetaData(TType.I64        , "ReplDestinationId")));
        tmpMap.put(_Fields.UPLOADER_FSUUID, new FieldMetaData("uploaderFSUUID", (byte)3, 
            new FieldValueMetaData(TType.STRING)));
        // Wrapping the map makes later put calls throw, so the registered metadata cannot change.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the map under this class so generic Thrift helpers can look up this struct's
        // field metadata by class.
        FieldMetaData.addStructMetaDataMap(EventNotificationInfo.class, metaDataMap);
    }

    /**
     * Leaves every field unset: the longs are 0 with their bits clear, and the objects are null.
     */
    public EventNotificationInfo() {
    }

    /**
     * The four long arguments are marked set whatever their value, 0 included. The object
     * arguments are stored as given, so passing null leaves that field unset.
     */
    public EventNotificationInfo(
      long eventTimeMs,
      EventNotificationType eventType,
      SnapshotGlobalId snapshotGlobalId,
      long fileId,
      long replId,
      long destId,
      String uploaderFSUUID)
    {
        this();
        this.eventTimeMs = eventTimeMs;
        setEventTimeMsIsSet(true);
        this.eventType = eventType;
        this.snapshotGlobalId = snapshotGlobalId;
        this.fileId = fileId;
        setFileIdIsSet(true);
        this.replId = replId;
        setReplIdIsSet(true);
        this.destId = destId;
        setDestIdIsSet(true);
        this.uploaderFSUUID = uploaderFSUUID;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public EventNotificationInfo(EventNotificationInfo other) {
        // The presence bits are copied first, so the copy reports the same set and unset longs as
        // other, even where a stored value is 0.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        // Primitive values are copied without checking their bits, so an unset long keeps whatever
        // value other still holds.
        this.eventTimeMs = other.eventTimeMs;
        if (other.isSetEventType()) {
            // The eventType reference is shared, not copied.
            this.eventType = other.eventType;
        }
        if (other.isSetSnapshotGlobalId()) {
            // The snapshot id gets its own copy, so changing it through the copy leaves other
            // untouched.
            this.snapshotGlobalId = new SnapshotGlobalId(other.snapshotGlobalId);
        }
        this.fileId = other.fileId;
        this.replId = other.replId;
        this.destId = other.destId;
        if (other.isSetUploaderFSUUID()) {
            // The String reference is shared; strings are immutable, so this is enough for a deep
            // copy.
            this.uploaderFSUUID = other.uploaderFSUUID;
        }
    }

    public EventNotificationInfo deepCopy() {
        return new EventNotificationInfo(this);
    }

    @Override
    public void clear() {
        // Each long has its bit cleared and its value reset to 0, and each object is nulled, which
        // brings the instance back to the no-arg constructor's state.
        setEventTimeMsIsSet(false);
        this.eventTimeMs = 0;
        this.eventType = null;
        this.snapshotGlobalId = null;
        setFileIdIsSet(false);
        this.fileId = 0;
        setReplIdIsSet(false);
        this.replId = 0;
        setDestIdIsSet(false);
        this.destId = 0;
        this.uploaderFSUUID = null;
    }

    /**
     * Time at which the event occurred. 
     */
    public long getEventTimeMs() {
        return this.eventTimeMs;
    }

    /**
     * Time at which the event occurred. 
     */
    public EventNotificationInfo setEventTimeMs(long eventTimeMs) {
        this.eventTimeMs = eventTimeMs;
        setEventTimeMsIsSet(true);
        return this;
    }

    /**
     * Only the bit is cleared. The value stays in eventTimeMs, getEventTimeMs still returns it,
     * and write still emits it.
     */
    public void unsetEventTimeMs() {
        __isset_bit_vector.clear(__EVENTTIMEMS_ISSET_ID);
    }

    /** Returns true if field eventTimeMs is set (has been assigned a value) and false otherwise */
    public boolean isSetEventTimeMs() {
        return __isset_bit_vector.get(__EVENTTIMEMS_ISSET_ID);
    }

    /**
     * Passing false has the same effect as unsetEventTimeMs. Passing true marks the current value
     * as set without changing it.
     */
    public void setEventTimeMsIsSet(boolean value) {
        __isset_bit_vector.set(__EVENTTIMEMS_ISSET_ID, value);
    }

    /**
     * Type of the event 
     */
    public EventNotificationType getEventType() {
        return this.eventType;
    }

    /**
     * Type of the event 
     */
    public EventNotificationInfo setEventType(EventNotificationType eventType) {
        // Passing null here makes the field unset, because presence is tested as non-null.
        this.eventType = eventType;
        return this;
    }

    public void unsetEventType() {
        this.eventType = null;
    }

    /** Returns true if field eventType is set (has been assigned a value) and false otherwise */
    public boolean isSetEventType() {
        return this.eventType != null;
    }

    /**
     * Passing true has no effect, since presence follows the reference. Only false changes
     * anything, by nulling the field.
     */
    public void setEventTypeIsSet(boolean value) {
        if (!value) {
            this.eventType = null;
        }
    }

    /**
     * Global snapshot id for which the event occurred.
     * <p>
     * See {@link SnapshotGlobalId}
     */
    public SnapshotGlobalId getSnapshotGlobalId() {
        return this.snapshotGlobalId;
    }

    /**
     * Global snapshot id for which the event occurred.
     * <p>
     * See {@link SnapshotGlobalId}
     */
    public EventNotificationInfo setSnapshotGlobalId(SnapshotGlobalId snapshotGlobalId) {
        // The reference is stored as it is, so later changes made by the caller show through this
        // struct.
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

    /**
     * As with the other object fields, true is a no-op and false nulls the field.
     */
    public void setSnapshotGlobalIdIsSet(boolean value) {
        if (!value) {
            this.snapshotGlobalId = null;
        }
    }

    /**
     * File id for which the event occurred 
     */
    public long getFileId() {
        return this.fileId;
    }

    /**
     * File id for which the event occurred 
     */
    public EventNotificationInfo setFileId(long fileId) {
        // Setting a value always marks it present, even when it equals the default 0.
        this.fileId = fileId;
        setFileIdIsSet(true);
        return this;
    }

    public void unsetFileId() {
        // Clears the bit only; fileId keeps its value and is still written by write.
        __isset_bit_vector.clear(__FILEID_ISSET_ID);
    }

    /** Returns true if field fileId is set (has been assigned a value) and false otherwise */
    public boolean isSetFileId() {
        return __isset_bit_vector.get(__FILEID_ISSET_ID);
    }

    public void setFileIdIsSet(boolean value) {
        __isset_bit_vector.set(__FILEID_ISSET_ID, value);
    }

    /**
     * Replication id for the replication policy 
     */
    public long getReplId() {
        return this.replId;
    }

    /**
     * Replication id for the replication policy 
     */
    public EventNotificationInfo setReplId(long replId) {
        // Stores the value and marks bit 2, so compareTo will then compare replId by value.
        this.replId = replId;
        setReplIdIsSet(true);
        return this;
    }

    public void unsetReplId() {
        __isset_bit_vector.clear(__REPLID_ISSET_ID);
    }

    /** Returns true if field replId is set (has been assigned a value) and false otherwise */
    public boolean isSetReplId() {
        return __isset_bit_vector.get(__REPLID_ISSET_ID);
    }

    public void setReplIdIsSet(boolean value) {
        __isset_bit_vector.set(__REPLID_ISSET_ID, value);
    }

    /**
     * Replication destination id 
     */
    public long getDestId() {
        return this.destId;
    }

    /**
     * Replication destination id 
     */
    public EventNotificationInfo setDestId(long destId) {
        // Stores the value and marks bit 3. The setter returns this, so calls can be chained.
        this.destId = destId;
        setDestIdIsSet(true);
        return this;
    }

    public void unsetDestId() {
        __isset_bit_vector.clear(__DESTID_ISSET_ID);
    }

    /** Returns true if field destId is set (has been assigned a value) and false otherwise */
    public boolean isSetDestId() {
        return __isset_bit_vector.get(__DESTID_ISSET_ID);
    }

    public void setDestIdIsSet(boolean value) {
        __isset_bit_vector.set(__DESTID_ISSET_ID, value);
    }

    /**
     * UUID of the uploader 
     */
    public String getUploaderFSUUID() {
        return this.uploaderFSUUID;
    }

    /**
     * UUID of the uploader 
     */
    public EventNotificationInfo setUploaderFSUUID(String uploaderFSUUID) {
        // A null argument leaves the field unset, both for isSet and for write.
        this.uploaderFSUUID = uploaderFSUUID;
        return this;
    }

    public void unsetUploaderFSUUID() {
        this.uploaderFSUUID = null;
    }

    /** Returns true if field uploaderFSUUID is set (has been assigned a value) and false otherwise */
    public boolean isSetUploaderFSUUID() {
        return this.uploaderFSUUID != null;
    }

    public void setUploaderFSUUIDIsSet(boolean value) {
        // Passing true is ignored, and passing false drops the stored string.
        if (!value) {
            this.uploaderFSUUID = null;
        }
    }

    @Override
    public void setFieldValue(_Fields field, Object value) {
        // Null unsets the chosen field. Any other value is cast to the field's type, so passing an
        // Integer for a long field throws ClassCastException rather than being widened. A null
        // field makes the switch throw NullPointerException.
        switch (field) {
        case EVENT_TIME_MS:
            if (value == null) {
                unsetEventTimeMs();
            } else {
                // The Long is auto-unboxed before setEventTimeMs, which also marks the field set.
                setEventTimeMs((Long)value);
            }
            break;

        case EVENT_TYPE:
            if (value == null) {
                unsetEventType();
            } else {
                setEventType((EventNotificationType)value);
            }
            break;

        case SNAPSHOT_GLOBAL_ID:
            if (value == null) {
                unsetSnapshotGlobalId();
            } else {
                setSnapshotGlobalId((SnapshotGlobalId)value);
            }
            break;

        case FILE_ID:
            if (value == null) {
                unsetFileId();
            } else {
                setFileId((Long)value);
            }
            break;

        case REPL_ID:
            if (value == null) {
                unsetReplId();
            } else {
                setReplId((Long)value);
            }
            break;

        case DEST_ID:
            if (value == null) {
                unsetDestId();
            } else {
                setDestId((Long)value);
            }
            break;

        case UPLOADER_FSUUID:
            if (value == null) {
                unsetUploaderFSUUID();
            } else {
                setUploaderFSUUID((String)value);
            }
            break;

        }
    }

    @Override
    public Object getFieldValue(_Fields field) {
        switch (field) {
        case EVENT_TIME_MS:
            // The long is boxed and returned even when its bit is clear, so an unset field reads
            // back as its stored value, usually 0.
            return Long.valueOf(getEventTimeMs());

        case EVENT_TYPE:
            return getEventType();

        case SNAPSHOT_GLOBAL_ID:
            return getSnapshotGlobalId();

        case FILE_ID:
            return Long.valueOf(getFileId());

        case REPL_ID:
            return Long.valueOf(getReplId());

        case DEST_ID:
            return Long.valueOf(getDestId());

        case UPLOADER_FSUUID:
            return getUploaderFSUUID();

        }
        // Reached only if a constant has no case above. A null field throws NullPointerException
        // at the switch and never gets here.
        throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    @Override
    public boolean isSet(_Fields field) {
        // Unlike getFieldValue, a null field is rejected here with an explicit
        // IllegalArgumentException.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
        case EVENT_TIME_MS:
            return isSetEventTimeMs();
        case EVENT_TYPE:
            return isSetEventType();
        case SNAPSHOT_GLOBAL_ID:
            return isSetSnapshotGlobalId();
        case FILE_ID:
            return isSetFileId();
        case REPL_ID:
            return isSetReplId();
        case DEST_ID:
            return isSetDestId();
        case UPLOADER_FSUUID:
            return isSetUploaderFSUUID();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Any object that is not an EventNotificationInfo, null included, is never equal to this
        // one.
        if (that == null) {
            return false;
        }
        if (that instanceof EventNotificationInfo) {
            return this.equals((EventNotificationInfo)that);
        }
        return false;
    }

    public boolean equals(EventNotificationInfo that) {
        if (that == null) {
            return false;
        }

        // The long fields are treated as always present, so their isset bits play no part in
        // equality. For example, an instance with fileId unset and 0 equals one where setFileId(0)
        // was called.
        boolean this_present_eventTimeMs = true;
        boolean that_present_eventTimeMs = true;
        if (this_present_eventTimeMs || that_present_eventTimeMs) {
            if (!(this_present_eventTimeMs && that_present_eventTimeMs)) {
                return false;
            }
            if (this.eventTimeMs != that.eventTimeMs) {
                return false;
            }
        }

        // For object fields, both absent counts as equal, exactly one absent as unequal, and both
        // present falls through to equals on the values.
        boolean this_present_eventType = true && this.isSetEventType();
        boolean that_present_eventType = true && that.isSetEventType();
        if (this_present_eventType || that_present_eventType) {
            if (!(this_present_eventType && that_present_eventType)) {
                return false;
            }
            // Safe to dereference because the check above guarantees both sides are non-null at
            // this point.
            if (!this.eventType.equals(that.eventType)) {
                return false;
            }
        }

        boolean this_present_snapshotGlobalId = true && this.isSetSnapshotGlobalId();
        boolean that_present_snapshotGlobalId = true && that.isSetSnapshotGlobalId();
        if (this_present_snapshotGlobalId || that_present_snapshotGlobalId) {
            if (!(this_present_snapshotGlobalId && that_present_snapshotGlobalId)) {
                return false;
            }
            if (!this.snapshotGlobalId.equals(that.snapshotGlobalId)) {
                return false;
            }
        }

        boolean this_present_fileId = true;
        boolean that_present_fileId = true;
        if (this_present_fileId || that_present_fileId) {
            if (!(this_present_fileId && that_present_fileId)) {
                return false;
            }
            if (this.fileId != that.fileId) {
                return false;
            }
        }

        boolean this_present_replId = true;
        boolean that_present_replId = true;
        if (this_present_replId || that_present_replId) {
            if (!(this_present_replId && that_present_replId)) {
                return false;
            }
            if (this.replId != that.replId) {
                return false;
            }
        }

        boolean this_present_destId = true;
        boolean that_present_destId = true;
        if (this_present_destId || that_present_destId) {
            if (!(this_present_destId && that_present_destId)) {
                return false;
            }
            if (this.destId != that.destId) {
                return false;
            }
        }

        // Strings are compared with String.equals, so the comparison is case-sensitive and exact.
        boolean this_present_uploaderFSUUID = true && this.isSetUploaderFSUUID();
        boolean that_present_uploaderFSUUID = true && that.isSetUploaderFSUUID();
        if (this_present_uploaderFSUUID || that_present_uploaderFSUUID) {
            if (!(this_present_uploaderFSUUID && that_present_uploaderFSUUID)) {
                return false;
            }
            if (!this.uploaderFSUUID.equals(that.uploaderFSUUID)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to 0. This agrees with equals, since equal instances always get
        // the same hash.
        return 0;
    }

    @Override
    public int compareTo(EventNotificationInfo other) {
        // An instance of a different class is ordered by class name before any field is looked at.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        EventNotificationInfo typedOther = (EventNotificationInfo)other;

        // Presence is compared before value. Boolean false sorts before true, so an instance whose
        // eventTimeMs is unset comes before one where it is set, and the result is -1.
        lastComparison = Boolean.valueOf(isSetEventTimeMs()).compareTo(typedOther.isSetEventTimeMs());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetEventTimeMs()) {
            // Values are compared only when both sides are set, because the presence test above
            // already returned if they differ.
            lastComparison = TBaseHelper.compareTo(this.eventTimeMs, typedOther.eventTimeMs);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetEventType()).compareTo(typedOther.isSetEventType());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetEventType()) {
            // Event types are compared only when both are non-null, which the presence step
            // guarantees here.
            lastComparison = TBaseHelper.compareTo(this.eventType, typedOther.eventType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSnapshotGlobalId()).compareTo(typedOther.isSetSnapshotGlobalId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSnapshotGlobalId()) {
            // The snapshot ids are compared through their own ordering, which is only reached when
            // both are present.
            lastComparison = TBaseHelper.compareTo(this.snapshotGlobalId, typedOther.snapshotGlobalId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFileId()).compareTo(typedOther.isSetFileId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFileId()) {
            // Equal presence on both sides lets the stored longs decide the order, so fileId 5
            // sorts before fileId 9.
            lastComparison = TBaseHelper.compareTo(this.fileId, typedOther.fileId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetReplId()).compareTo(typedOther.isSetReplId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReplId()) {
            lastComparison = TBaseHelper.compareTo(this.replId, typedOther.replId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDestId()).compareTo(typedOther.isSetDestId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestId()) {
            lastComparison = TBaseHelper.compareTo(this.destId, typedOther.destId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUploaderFSUUID()).compareTo(typedOther.isSetUploaderFSUUID());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUploaderFSUUID()) {
            // Strings are ordered lexicographically, so "a" sorts before "b".
            lastComparison = TBaseHelper.compareTo(this.uploaderFSUUID, typedOther.uploaderFSUUID);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Zero only when every field matches in both presence and value.
        return 0;
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        // Gives the same null-for-unknown-id result as findByThriftId.
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        TField field;
        // Fields may arrive in any order and any subset. The loop runs until the protocol reports
        // a STOP field.
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            // The STOP marker written by write ends the loop, and nothing after it belongs to this
            // struct.
            if (field.type == TType.STOP) { 
                break;
            }
            // Dispatch is by numeric id, not by name, so renaming a field does not change the wire
            // format.
            switch (field.id) {
                case 1: // EVENT_TIME_MS
                    if (field.type == TType.I64) {
                        this.eventTimeMs = iprot.readI64();
                        setEventTimeMsIsSet(true);
                    } else {
                        // A known id with an unexpected type is skipped and consumed, and the
                        // field keeps its earlier value. The struct is not cleared first, so
                        // fields that are absent from the input also keep their earlier values.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // EVENT_TYPE
                    if (field.type == TType.I32) {
                        // There is no isset bit to set here; the field counts as present if the
                        // result is non-null.
                        this.eventType = EventNotificationType.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // SNAPSHOT_GLOBAL_ID
                    if (field.type == TType.STRUCT) {
                        // A new SnapshotGlobalId is allocated and then filled by its own read from
                        // the same protocol.
                        this.snapshotGlobalId = new SnapshotGlobalId();
                        this.snapshotGlobalId.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // FILE_ID
                    if (field.type == TType.I64) {
                        this.fileId = iprot.readI64();
                        setFileIdIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // REPL_ID
                    if (field.type == TType.I64) {
                        this.replId = iprot.readI64();
                        setReplIdIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // DEST_ID
                    if (field.type == TType.I64) {
                        this.destId = iprot.readI64();
                        setDestIdIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // UPLOADER_FSUUID
                    if (field.type == TType.STRING) {
                        // The string is stored directly; being non-null is what marks it present.
                        this.uploaderFSUUID = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids, for example fields this class does not know, are skipped so
                    // that the rest of the struct can still be read.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Must follow each field, even a skipped one, to keep the protocol's field framing
            // balanced.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // Runs only after the whole struct has been read, so it sees the final field values.
        validate();
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        // Runs before anything is written, so a failed check leaves the output untouched.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // The long fields are written on every call, whatever their isset bits say, so an unset
        // eventTimeMs goes out with its stored value.
        oprot.writeFieldBegin(EVENT_TIME_MS_FIELD_DESC);
        oprot.writeI64(this.eventTimeMs);
        oprot.writeFieldEnd();
        // A null object field is left out of the output entirely; a reader then keeps its own
        // current value for that field.
        if (this.eventType != null) {
            oprot.writeFieldBegin(EVENT_TYPE_FIELD_DESC);
            oprot.writeI32(this.eventType.getValue());
            oprot.writeFieldEnd();
        }
        if (this.snapshotGlobalId != null) {
            oprot.writeFieldBegin(SNAPSHOT_GLOBAL_ID_FIELD_DESC);
            this.snapshotGlobalId.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(FILE_ID_FIELD_DESC);
        oprot.writeI64(this.fileId);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(REPL_ID_FIELD_DESC);
        oprot.writeI64(this.replId);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(DEST_ID_FIELD_DESC);
        oprot.writeI64(this.destId);
        oprot.writeFieldEnd();
        if (this.uploaderFSUUID != null) {
            oprot.writeFieldBegin(UPLOADER_FSUUID_FIELD_DESC);
            oprot.writeString(this.uploaderFSUUID);
            oprot.writeFieldEnd();
        }
        // The stop marker closes the field list and is what ends the read loop on the receiving
        // side.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // The output looks like EventNotificationInfo(eventTimeMs:0, eventType:null, ...) and
        // lists all seven fields every time, longs as their stored values whether or not they are
        // set.
        StringBuilder sb = new StringBuilder("EventNotificationInfo(");
        boolean first = true;

        sb.append("eventTimeMs:");
        sb.append(this.eventTimeMs);
        // The first flag is set to false before each separator check, so every field after
        // eventTimeMs is preceded by a comma and a space.
        first = false;
        if (!first) sb.append(", ");
        sb.append("eventType:");
        if (this.eventType == null) {
            sb.append("null");
        } else {
            sb.append(this.eventType);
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
        sb.append("fileId:");
        sb.append(this.fileId);
        first = false;
        if (!first) sb.append(", ");
        sb.append("replId:");
        sb.append(this.replId);
        first = false;
        if (!first) sb.append(", ");
        sb.append("destId:");
        sb.append(this.destId);
        first = false;
        if (!first) sb.append(", ");
        sb.append("uploaderFSUUID:");
        if (this.uploaderFSUUID == null) {
            sb.append("null");
        } else {
            sb.append(this.uploaderFSUUID);
        }
        first = false;
        // The closing parenthesis follows the last field, with no trailing separator.
        sb.append(")");
        return sb.toString();
    }

    /**
     * Contains no checks, so the calls in read and write never reject a struct, whatever mix of
     * fields is present.
     */
    public void validate() throws TException {
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // Java serialization writes the struct in compact protocol form into the object stream
            // instead of writing the fields one by one.
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            // The Thrift exception is kept as the cause so callers of the serialization API can
            // still inspect it.
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // java serialization doesn't call the default constructor, so the isset vector is recreated here.
            __isset_bit_vector = new BitSet(1);
            // The BitSet size given above is only a hint, and the set grows to hold bits 0 to 3 as
            // read marks the long fields present.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

}
