package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;

/**
 * Thrift struct of system statistics whose values are addressed through _Fields. Each value is
 * identified between peers by its numeric field id, not by its position or its name.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable
{

    /**
     * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
     */
    public enum _Fields implements TFieldIdEnum {
        /**
         * Each constant pairs the Thrift field id with the field's declared name. Changing an id
         * changes which value a peer built from the same definition matches it to. Ids 7 and 14
         * are not used, so findByThriftId returns null for them.
         */
        TIMESTAMP((short)1, "timestamp"),
        COUNTER_BASE_TIMESTAMP((short)2, "counter_base_timestamp"),
        WRITE_BYTES((short)3, "write_bytes"),
        READ_BYTES((short)4, "read_bytes"),
        CACHE_READ_BYTES((short)5, "cache_read_bytes"),
        WRITE_OPERATIONS((short)6, "write_operations"),
        READ_OPERATIONS((short)8, "read_operations"),
        WRITE_LATENCY_US((short)9, "write_latency_us"),
        READ_LATENCY_US((short)10, "read_latency_us"),
        /**
         * Names switch from snake_case to camelCase from here on. findByName matches these strings
         * exactly, so "total_live_logical_space_used" or the constant name
         * TOTAL_LIVE_LOGICAL_SPACE_USED finds nothing.
         */
        TOTAL_LIVE_LOGICAL_SPACE_USED((short)11, "totalLiveLogicalSpaceUsed"),
        TOTAL_SNAPSHOT_LOGICAL_SPACE_USED((short)12, "totalSnapshotLogicalSpaceUsed"),
        BYTES_IN_FLASH((short)13, "bytes_in_flash"),
        WRITE_OPERATIONS_EXTENT((short)15, "write_operations_extent"),
        READ_OPERATIONS_EXTENT((short)16, "read_operations_extent"),
        RPC_READ_OPERATIONS((short)17, "rpc_read_operations"),
        RPC_WRITE_OPERATIONS((short)18, "rpc_write_operations"),
        RPC_READ_LATENCY_US((short)19, "rpc_read_latency_us"),
        RPC_WRITE_LATENCY_US((short)20, "rpc_write_latency_us"),
        RPC_READ_RECV_OPS((short)21, "rpcReadRecvOps"),
        RPC_READ_RECV_NS((short)22, "rpcReadRecvNs"),
        RPC_READ_WAIT_NS((short)23, "rpcReadWaitNs"),
        RPC_READ_NFS_NS((short)24, "rpcReadNfsNs"),
        RPC_READ_SEND_NS((short)25, "rpcReadSendNs"),
        RPC_READ_BYTES((short)26, "rpcReadBytes"),
        RPC_READ_OPS((short)27, "rpcReadOps"),
        RPC_READ_NS((short)28, "rpcReadNs"),
        RPC_WRITE_RECV_OPS((short)29, "rpcWriteRecvOps"),
        RPC_WRITE_RECV_NS((short)30, "rpcWriteRecvNs"),
        RPC_WRITE_WAIT_NS((short)31, "rpcWriteWaitNs"),
        RPC_WRITE_NFS_NS((short)32, "rpcWriteNfsNs"),
        RPC_WRITE_SEND_NS((short)33, "rpcWriteSendNs"),
        RPC_WRITE_BYTES((short)34, "rpcWriteBytes"),
        RPC_WRITE_OPS((short)35, "rpcWriteOps"),
        RPC_WRITE_NS((short)36, "rpcWriteNs"),
        REALSTORE_FILE_READ_SSD_NS((short)37, "realstoreFileReadSsdNs"),
        REALSTORE_FILE_READ_HDD_NS((short)38, "realstoreFileReadHddNs"),
        LOGICAL_BYTES_REMAINING((short)39, "logicalBytesRemaining"),
        SRC_LOGICAL_BYTES_REPLICATED((short)40, "srcLogicalBytesReplicated"),
        DST_LOGICAL_BYTES_REPLICATED((short)41, "dstLogicalBytesReplicated"),
        SRC_PHYSICAL_BYTES_REPLICATED((short)42, "srcPhysicalBytesReplicated"),
        DST_PHYSICAL_BYTES_REPLICATED((short)43, "dstPhysicalBytesReplicated"),
        TOTAL_LIVE_PHYSICAL_SPACE_USED((short)44, "totalLivePhysicalSpaceUsed"),
        TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED((short)45, "totalSnapshotPhysicalSpaceUsed"),
        CLONE_DEDUP_FACTOR((short)46, "cloneDedupFactor"),
        COMPRESSION_FACTOR((short)47, "compressionFactor"),
        TOTAL_LOGICAL_MAPPED_SPACE_USED((short)48, "totalLogicalMappedSpaceUsed"),
        RPC_READ_ADMIT_QNS((short)49, "rpcReadAdmitQNs"),
        RPC_READ_SEND_QNS((short)50, "rpcReadSendQNs"),
        RPC_READ_MAX_QNS((short)51, "rpcReadMaxQNs"),
        RPC_READ_QNS((short)52, "rpcReadQNs"),
        RPC_WRITE_ADMIT_QNS((short)53, "rpcWriteAdmitQNs"),
        RPC_WRITE_SEND_QNS((short)54, "rpcWriteSendQNs"),
        RPC_WRITE_MAX_QNS((short)55, "rpcWriteMaxQNs"),
        RPC_WRITE_QNS((short)56, "rpcWriteQNs"),
        RPC_READ_NORMALIZED_OPS((short)57, "rpcReadNormalizedOps"),
        RPC_WRITE_NORMALIZED_OPS((short)58, "rpcWriteNormalizedOps"),
        RPC_READ_NETWORK_NS((short)59, "rpcReadNetworkNs"),
        RPC_WRITE_NETWORK_NS((short)60, "rpcWriteNetworkNs"),
        TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED((short)61, "totalLiveThickProvisionedSpaceUsed"),
        TOTAL_LOGICAL_UNIQUE_SPACE_USED((short)62, "totalLogicalUniqueSpaceUsed"),
        DEDUP_FACTOR((short)63, "dedupFactor"),
        RPC_READ_MIRROR_OVERHEAD_NS((short)64, "rpcReadMirrorOverheadNs"),
        RPC_WRITE_MIRROR_OVERHEAD_NS((short)65, "rpcWriteMirrorOverheadNs"),
        RPC_WRITE_MIRROR_RTT_NS((short)66, "rpcWriteMirrorRttNs"),
        WRITE_OPS_MIRRORED((short)67, "writeOpsMirrored"),
        READ_OPS_MIRRORED((short)68, "readOpsMirrored"),
        TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS((short)69, "totalLogicalMappedSpaceUsedWithFullSnapshots"),
        SNAPSHOT_SAVINGS_FACTOR((short)70, "snapshotSavingsFactor");

        /**
         * Keyed by the declared field name, not by the enum constant's own name.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // Enum constants are all constructed before this block runs, so every field gets an
            // entry. If two constants ever shared a field name, the one declared later would
            // replace the earlier one.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // This switch must list every constant. An id added to the enum but not here returns
            // null. Ids 7 and 14, negative ids and any id above 70 fall through to default.
            switch(fieldId) {
                case 1: // TIMESTAMP
                    return TIMESTAMP;
                case 2: // COUNTER_BASE_TIMESTAMP
                    return COUNTER_BASE_TIMESTAMP;
                case 3: // WRITE_BYTES
                    return WRITE_BYTES;
                case 4: // READ_BYTES
                    return READ_BYTES;
                case 5: // CACHE_READ_BYTES
                    return CACHE_READ_BYTES;
                case 6: // WRITE_OPERATIONS
                    return WRITE_OPERATIONS;
                case 8: // READ_OPERATIONS
                    return READ_OPERATIONS;
                case 9: // WRITE_LATENCY_US
                    return WRITE_LATENCY_US;
                case 10: // READ_LATENCY_US
                    return READ_LATENCY_US;
                case 11: // TOTAL_LIVE_LOGICAL_SPACE_USED
                    return TOTAL_LIVE_LOGICAL_SPACE_USED;
                case 12: // TOTAL_SNAPSHOT_LOGICAL_SPACE_USED
                    return TOTAL_SNAPSHOT_LOGICAL_SPACE_USED;
                case 13: // BYTES_IN_FLASH
                    return BYTES_IN_FLASH;
                case 15: // WRITE_OPERATIONS_EXTENT
                    return WRITE_OPERATIONS_EXTENT;
                case 16: // READ_OPERATIONS_EXTENT
                    return READ_OPERATIONS_EXTENT;
                case 17: // RPC_READ_OPERATIONS
                    return RPC_READ_OPERATIONS;
                case 18: // RPC_WRITE_OPERATIONS
                    return RPC_WRITE_OPERATIONS;
                case 19: // RPC_READ_LATENCY_US
                    return RPC_READ_LATENCY_US;
                case 20: // RPC_WRITE_LATENCY_US
                    return RPC_WRITE_LATENCY_US;
                case 21: // RPC_READ_RECV_OPS
                    return RPC_READ_RECV_OPS;
                case 22: // RPC_READ_RECV_NS
                    return RPC_READ_RECV_NS;
                case 23: // RPC_READ_WAIT_NS
                    return RPC_READ_WAIT_NS;
                case 24: // RPC_READ_NFS_NS
                    return RPC_READ_NFS_NS;
                case 25: // RPC_READ_SEND_NS
                    return RPC_READ_SEND_NS;
                case 26: // RPC_READ_BYTES
                    return RPC_READ_BYTES;
                case 27: // RPC_READ_OPS
                    return RPC_READ_OPS;
                case 28: // RPC_READ_NS
                    return RPC_READ_NS;
                case 29: // RPC_WRITE_RECV_OPS
                    return RPC_WRITE_RECV_OPS;
                case 30: // RPC_WRITE_RECV_NS
                    return RPC_WRITE_RECV_NS;
                case 31: // RPC_WRITE_WAIT_NS
                    return RPC_WRITE_WAIT_NS;
                case 32: // RPC_WRITE_NFS_NS
                    return RPC_WRITE_NFS_NS;
                case 33: // RPC_WRITE_SEND_NS
                    return RPC_WRITE_SEND_NS;
                case 34: // RPC_WRITE_BYTES
                    return RPC_WRITE_BYTES;
                case 35: // RPC_WRITE_OPS
                    return RPC_WRITE_OPS;
                case 36: // RPC_WRITE_NS
                    return RPC_WRITE_NS;
                case 37: // REALSTORE_FILE_READ_SSD_NS
                    return REALSTORE_FILE_READ_SSD_NS;
                case 38: // REALSTORE_FILE_READ_HDD_NS
                    return REALSTORE_FILE_READ_HDD_NS;
                case 39: // LOGICAL_BYTES_REMAINING
                    return LOGICAL_BYTES_REMAINING;
                case 40: // SRC_LOGICAL_BYTES_REPLICATED
                    return SRC_LOGICAL_BYTES_REPLICATED;
                case 41: // DST_LOGICAL_BYTES_REPLICATED
                    return DST_LOGICAL_BYTES_REPLICATED;
                case 42: // SRC_PHYSICAL_BYTES_REPLICATED
                    return SRC_PHYSICAL_BYTES_REPLICATED;
                case 43: // DST_PHYSICAL_BYTES_REPLICATED
                    return DST_PHYSICAL_BYTES_REPLICATED;
                case 44: // TOTAL_LIVE_PHYSICAL_SPACE_USED
                    return TOTAL_LIVE_PHYSICAL_SPACE_USED;
                case 45: // TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED
                    return TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED;
                case 46: // CLONE_DEDUP_FACTOR
                    return CLONE_DEDUP_FACTOR;
                case 47: // COMPRESSION_FACTOR
                    return COMPRESSION_FACTOR;
                case 48: // TOTAL_LOGICAL_MAPPED_SPACE_USED
                    return TOTAL_LOGICAL_MAPPED_SPACE_USED;
                case 49: // RPC_READ_ADMIT_QNS
                    return RPC_READ_ADMIT_QNS;
                case 50: // RPC_READ_SEND_QNS
                    return RPC_READ_SEND_QNS;
                case 51: // RPC_READ_MAX_QNS
                    return RPC_READ_MAX_QNS;
                case 52: // RPC_READ_QNS
                    return RPC_READ_QNS;
                case 53: // RPC_WRITE_ADMIT_QNS
                    return RPC_WRITE_ADMIT_QNS;
                case 54: // RPC_WRITE_SEND_QNS
                    return RPC_WRITE_SEND_QNS;
                case 55: // RPC_WRITE_MAX_QNS
                    return RPC_WRITE_MAX_QNS;
                case 56: // RPC_WRITE_QNS
                    return RPC_WRITE_QNS;
                case 57: // RPC_READ_NORMALIZED_OPS
                    return RPC_READ_NORMALIZED_OPS;
                case 58: // RPC_WRITE_NORMALIZED_OPS
                    return RPC_WRITE_NORMALIZED_OPS;
                case 59: // RPC_READ_NETWORK_NS
                    return RPC_READ_NETWORK_NS;
                case 60: // RPC_WRITE_NETWORK_NS
                    return RPC_WRITE_NETWORK_NS;
                case 61: // TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED
                    return TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED;
                case 62: // TOTAL_LOGICAL_UNIQUE_SPACE_USED
                    return TOTAL_LOGICAL_UNIQUE_SPACE_USED;
                case 63: // DEDUP_FACTOR
                    return DEDUP_FACTOR;
                case 64: // RPC_READ_MIRROR_OVERHEAD_NS
                    return RPC_READ_MIRROR_OVERHEAD_NS;
                case 65: // RPC_WRITE_MIRROR_OVERHEAD_NS
                    return RPC_WRITE_MIRROR_OVERHEAD_NS;
                case 66: // RPC_WRITE_MIRROR_RTT_NS
                    return RPC_WRITE_MIRROR_RTT_NS;
                case 67: // WRITE_OPS_MIRRORED
                    return WRITE_OPS_MIRRORED;
                case 68: // READ_OPS_MIRRORED
                    return READ_OPS_MIRRORED;
                case 69: // TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS
                    return TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS;
                case 70: // SNAPSHOT_SAVINGS_FACTOR
                    return SNAPSHOT_SAVINGS_FACTOR;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Use this when an unknown id is a caller error. For example,
            // findByThriftIdOrThrow(14) throws IllegalArgumentException with the message "Field 14
            // doesn't exist!".
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // The match is exact and case-sensitive. A null name returns null, because no null key
            // is ever put in the map.
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        /**
         * The id is stored as a short while the lookups accept an int, so an int outside the short
         * range can never match a field.
         */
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
     * The initial size 68 equals the number of _Fields constants: ids 1 to 70, minus 7 and 14. A
     * BitSet grows when a higher bit is set, so this number only sizes the first allocation and
     * does not cap how many bits can be used.
     */
    private BitSet __isset_bit_vector = new BitSet(68);

    public static final Map<_Fields, FieldMetaData> metaDataMap;

}
