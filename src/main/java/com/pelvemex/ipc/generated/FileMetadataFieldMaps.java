/*
 * Builds one lookup table per request and response shape, turning the position of each field
 * constant into a small case number so a switch can branch on a field without depending on its
 * position in the enum. Each table is an int array as long as its enum's constant list and is
 * indexed by a constant's ordinal. Slots that are never assigned keep Java's default of 0, which
 * no case uses, so they fall to a switch's default branch. All tables are filled once, during
 * class initialization, and are only read afterwards.
 */
package com.pelvemex.ipc.generated;

/**
 * Maps the ordinal of each FileMetadata argument/result field enum constant to
 * a switch case number. Constants missing at run time are skipped.
 */
class FileMetadataFieldMaps {
    /**
     * Each of these blank finals must be assigned exactly once before the static block ends, or
     * the class will not compile. Adding a table means declaring it here and creating and filling
     * it below. In every table an index is an ordinal of the matching _Fields enum and a value is
     * a case number starting at 1, or 0 for no case.
     */
    static final int[] FILE_STATS_ARGS_FIELDS;
    static final int[] FILE_STATS_RESULT_FIELDS;
    static final int[] SPACE_RESERVE_ARGS_FIELDS;
    static final int[] SPACE_RESERVE_RESULT_FIELDS;
    static final int[] SET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS;
    static final int[] SET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS;
    static final int[] GET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS;
    static final int[] GET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS;
    static final int[] SPACE_CHECK_FILES_ARGS_FIELDS;
    static final int[] SPACE_CHECK_FILES_RESULT_FIELDS;
    static final int[] SPACE_CHECK_VMS_ARGS_FIELDS;
    static final int[] SPACE_CHECK_VMS_RESULT_FIELDS;
    static final int[] POLL_SPACE_CHECKS_DONE_ARGS_FIELDS;
    static final int[] POLL_SPACE_CHECKS_DONE_RESULT_FIELDS;
    static final int[] IS_THICK_PROVISIONED_ARGS_FIELDS;
    static final int[] IS_THICK_PROVISIONED_RESULT_FIELDS;
    static final int[] ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS;
    static final int[] ALLOCATED_BITMAP_FOR_FILE_RESULT_FIELDS;
    static final int[] ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS;
    static final int[] ALLOCATED_BITMAP_FOR_SNAPSHOT_RESULT_FIELDS;
    static final int[] CHUNK_SIZE_IN_BYTES_ARGS_FIELDS;
    static final int[] CHUNK_SIZE_IN_BYTES_RESULT_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_FILES_RESULT_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_RESULT_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS;
    static final int[] UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_RESULT_FIELDS;
    static final int[] EARLY_FLUSH_ARGS_FIELDS;
    static final int[] EARLY_FLUSH_RESULT_FIELDS;
    static final int[] RESET_FILE_GLOBAL_ID_ARGS_FIELDS;
    static final int[] RESET_FILE_GLOBAL_ID_RESULT_FIELDS;
    static final int[] UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_ARGS_FIELDS;
    static final int[] UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_RESULT_FIELDS;
    static final int[] DISABLE_CHECKSUMS_FOR_FILE_ARGS_FIELDS;
    static final int[] DISABLE_CHECKSUMS_FOR_FILE_RESULT_FIELDS;
    static final int[] IOS_DISABLED_ARGS_FIELDS;
    static final int[] IOS_DISABLED_RESULT_FIELDS;
    static final int[] DISABLE_IOS_ARGS_FIELDS;
    static final int[] DISABLE_IOS_RESULT_FIELDS;
    static final int[] ENABLE_IOS_ARGS_FIELDS;
    static final int[] ENABLE_IOS_RESULT_FIELDS;
    static final int[] REMOTE_CLONE_ARGS_FIELDS;
    static final int[] REMOTE_CLONE_RESULT_FIELDS;
    static final int[] NUM_LOGICAL_UNITS_BEYOND_EOF_ARGS_FIELDS;
    static final int[] NUM_LOGICAL_UNITS_BEYOND_EOF_RESULT_FIELDS;
    static final int[] VERIFY_AND_FIX_DATA_BEYOND_EOF_ARGS_FIELDS;
    /**
     * This is the only table built in its declaration. Field initializers and static blocks run in
     * textual order, so this array exists before the static block below writes into it. Moving the
     * declaration after the block would leave it null when the block runs.
     */
    static final int[] VERIFY_AND_FIX_DATA_BEYOND_EOF_RESULT_FIELDS = new int[FileMetadata.verifyAndFixDataBeyondEOF_result._Fields.values().length];

    static {
        // Every assignment gets its own try, so a constant missing from one enum only leaves its
        // own slot at 0. The neighbouring assignments still run, whether they come before or after
        // it.
        try {
            // In this response table only E gets a case, so E takes case 1. Elsewhere E is 2 when
            // SUCCESS holds 1. A case number is only meaningful for the table it is stored in.
            VERIFY_AND_FIX_DATA_BEYOND_EOF_RESULT_FIELDS[FileMetadata.verifyAndFixDataBeyondEOF_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Creating the array sits outside any try. An error raised while loading or listing the
        // enum itself is therefore not caught and stops this class from initializing. Later uses
        // of the class then fail with NoClassDefFoundError.
        VERIFY_AND_FIX_DATA_BEYOND_EOF_ARGS_FIELDS = new int[FileMetadata.verifyAndFixDataBeyondEOF_args._Fields.values().length];
        try {
            VERIFY_AND_FIX_DATA_BEYOND_EOF_ARGS_FIELDS[FileMetadata.verifyAndFixDataBeyondEOF_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The index can never go out of range, because both the length and the ordinal come from
        // the same enum. If SUCCESS has ordinal 1 and E has ordinal 2 in a three-constant enum,
        // the array becomes {0, 1, 2}. A switch on slot 0 lands in the default branch.
        NUM_LOGICAL_UNITS_BEYOND_EOF_RESULT_FIELDS = new int[FileMetadata.numLogicalUnitsBeyondEOF_result._Fields.values().length];
        try {
            NUM_LOGICAL_UNITS_BEYOND_EOF_RESULT_FIELDS[FileMetadata.numLogicalUnitsBeyondEOF_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // SUCCESS and E get 1 and 2. Reordering the enum's constants changes which slot holds
            // each number, but SUCCESS still maps to 1 and E to 2.
            NUM_LOGICAL_UNITS_BEYOND_EOF_RESULT_FIELDS[FileMetadata.numLogicalUnitsBeyondEOF_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        NUM_LOGICAL_UNITS_BEYOND_EOF_ARGS_FIELDS = new int[FileMetadata.numLogicalUnitsBeyondEOF_args._Fields.values().length];
        try {
            NUM_LOGICAL_UNITS_BEYOND_EOF_ARGS_FIELDS[FileMetadata.numLogicalUnitsBeyondEOF_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Only SUCCESS is given a case in this response table. Every other ordinal in the array
        // stays 0.
        REMOTE_CLONE_RESULT_FIELDS = new int[FileMetadata.remoteClone_result._Fields.values().length];
        try {
            REMOTE_CLONE_RESULT_FIELDS[FileMetadata.remoteClone_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        REMOTE_CLONE_ARGS_FIELDS = new int[FileMetadata.remoteClone_args._Fields.values().length];
        try {
            // The four arguments get cases 1 to 4, in the order they are assigned here. If SRC_IP
            // had ordinal 2, slot 2 would hold 1, whatever constant came first in the enum.
            REMOTE_CLONE_ARGS_FIELDS[FileMetadata.remoteClone_args._Fields.SRC_IP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REMOTE_CLONE_ARGS_FIELDS[FileMetadata.remoteClone_args._Fields.DST_IP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REMOTE_CLONE_ARGS_FIELDS[FileMetadata.remoteClone_args._Fields.SOURCE_PATH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // The numbers are fixed in each statement rather than counted. If SOURCE_PATH were
            // missing at run time, its slot would stay 0 and DST_PATH would still get 4, not 3.
            REMOTE_CLONE_ARGS_FIELDS[FileMetadata.remoteClone_args._Fields.DST_PATH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Like the table at the top, this response table maps only E, so E takes case 1.
        ENABLE_IOS_RESULT_FIELDS = new int[FileMetadata.enableIos_result._Fields.values().length];
        try {
            ENABLE_IOS_RESULT_FIELDS[FileMetadata.enableIos_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        ENABLE_IOS_ARGS_FIELDS = new int[FileMetadata.enableIos_args._Fields.values().length];
        try {
            ENABLE_IOS_ARGS_FIELDS[FileMetadata.enableIos_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        DISABLE_IOS_RESULT_FIELDS = new int[FileMetadata.disableIos_result._Fields.values().length];
        try {
            DISABLE_IOS_RESULT_FIELDS[FileMetadata.disableIos_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        DISABLE_IOS_ARGS_FIELDS = new int[FileMetadata.disableIos_args._Fields.values().length];
        try {
            DISABLE_IOS_ARGS_FIELDS[FileMetadata.disableIos_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This response table has both SUCCESS and E, so they get 1 and 2, unlike the E-only
        // tables just above.
        IOS_DISABLED_RESULT_FIELDS = new int[FileMetadata.iosDisabled_result._Fields.values().length];
        try {
            IOS_DISABLED_RESULT_FIELDS[FileMetadata.iosDisabled_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            IOS_DISABLED_RESULT_FIELDS[FileMetadata.iosDisabled_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        IOS_DISABLED_ARGS_FIELDS = new int[FileMetadata.iosDisabled_args._Fields.values().length];
        try {
            IOS_DISABLED_ARGS_FIELDS[FileMetadata.iosDisabled_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Another E-only response table, so E maps to 1 here.
        DISABLE_CHECKSUMS_FOR_FILE_RESULT_FIELDS = new int[FileMetadata.disableChecksumsForFile_result._Fields.values().length];
        try {
            DISABLE_CHECKSUMS_FOR_FILE_RESULT_FIELDS[FileMetadata.disableChecksumsForFile_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        DISABLE_CHECKSUMS_FOR_FILE_ARGS_FIELDS = new int[FileMetadata.disableChecksumsForFile_args._Fields.values().length];
        try {
            DISABLE_CHECKSUMS_FOR_FILE_ARGS_FIELDS[FileMetadata.disableChecksumsForFile_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_RESULT_FIELDS = new int[FileMetadata.updateFileGlobalIdRandomUUID_result._Fields.values().length];
        try {
            UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_RESULT_FIELDS[FileMetadata.updateFileGlobalIdRandomUUID_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_RESULT_FIELDS[FileMetadata.updateFileGlobalIdRandomUUID_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The two argument constants get cases 1 and 2. A switch would handle FILE_ID before
        // NEW_FILE_ID only if its case labels are written in that order. The numbers themselves
        // impose no order on reading.
        UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_ARGS_FIELDS = new int[FileMetadata.updateFileGlobalIdRandomUUID_args._Fields.values().length];
        try {
            UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_ARGS_FIELDS[FileMetadata.updateFileGlobalIdRandomUUID_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_FILE_GLOBAL_ID_RANDOM_UUID_ARGS_FIELDS[FileMetadata.updateFileGlobalIdRandomUUID_args._Fields.NEW_FILE_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        RESET_FILE_GLOBAL_ID_RESULT_FIELDS = new int[FileMetadata.resetFileGlobalId_result._Fields.values().length];
        try {
            RESET_FILE_GLOBAL_ID_RESULT_FIELDS[FileMetadata.resetFileGlobalId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            RESET_FILE_GLOBAL_ID_RESULT_FIELDS[FileMetadata.resetFileGlobalId_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        RESET_FILE_GLOBAL_ID_ARGS_FIELDS = new int[FileMetadata.resetFileGlobalId_args._Fields.values().length];
        try {
            RESET_FILE_GLOBAL_ID_ARGS_FIELDS[FileMetadata.resetFileGlobalId_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // REMOVE_FILE_HANDLE_MAPPING takes case 2 next to FILE_ID. Any other constant in this
            // enum stays at 0.
            RESET_FILE_GLOBAL_ID_ARGS_FIELDS[FileMetadata.resetFileGlobalId_args._Fields.REMOVE_FILE_HANDLE_MAPPING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        EARLY_FLUSH_RESULT_FIELDS = new int[FileMetadata.earlyFlush_result._Fields.values().length];
        try {
            EARLY_FLUSH_RESULT_FIELDS[FileMetadata.earlyFlush_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            EARLY_FLUSH_RESULT_FIELDS[FileMetadata.earlyFlush_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // No constant is assigned in this argument table, so every slot stays 0. A switch driven
        // by it always takes its default branch. If the enum has no constants, the array has
        // length zero and no lookup into it is possible.
        EARLY_FLUSH_ARGS_FIELDS = new int[FileMetadata.earlyFlush_args._Fields.values().length];
        UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_RESULT_FIELDS = new int[FileMetadata.unsharedBitmapForSnapshotAndFile_result._Fields.values().length];
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_RESULT_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_RESULT_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS = new int[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.values().length];
        try {
            // The snapshot identifier is case 1 here, while the table at 198 gives its file path
            // case 1. The numbers follow each table's own argument list, not shared constant
            // names.
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.SNAPSHOT_GLOBAL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.BASE_FILE_PATH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.START_BYTE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // CHUNK_SIZE_IN_BYTES is 5 and TIME_OUT_US is 6 in all three unshared-bitmap argument
            // tables. In the allocated-bitmap tables below, the same names are 4 and 5, because
            // one fewer path or identifier comes first.
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.CHUNK_SIZE_IN_BYTES.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_SNAPSHOT_AND_FILE_ARGS_FIELDS[FileMetadata.unsharedBitmapForSnapshotAndFile_args._Fields.TIME_OUT_US.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_RESULT_FIELDS = new int[FileMetadata.unsharedBitmapForFileAndSnapshot_result._Fields.values().length];
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_RESULT_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_RESULT_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS = new int[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.values().length];
        try {
            // This file-first variant mirrors the snapshot-first table above, with the two leading
            // arguments swapped. Cases 3 to 6 (START_BYTE, LENGTH, CHUNK_SIZE_IN_BYTES,
            // TIME_OUT_US) are the same in both.
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.BASE_SNAPSHOT_GLOBAL_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.START_BYTE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.CHUNK_SIZE_IN_BYTES.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILE_AND_SNAPSHOT_ARGS_FIELDS[FileMetadata.unsharedBitmapForFileAndSnapshot_args._Fields.TIME_OUT_US.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        UNSHARED_BITMAP_FOR_FILES_RESULT_FIELDS = new int[FileMetadata.unsharedBitmapForFiles_result._Fields.values().length];
        try {
            UNSHARED_BITMAP_FOR_FILES_RESULT_FIELDS[FileMetadata.unsharedBitmapForFiles_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_RESULT_FIELDS[FileMetadata.unsharedBitmapForFiles_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS = new int[FileMetadata.unsharedBitmapForFiles_args._Fields.values().length];
        try {
            // The two file paths take cases 1 and 2, followed by the same four range and timing
            // arguments as cases 3 to 6.
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.FILE_PATH1.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.FILE_PATH2.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.START_BYTE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.CHUNK_SIZE_IN_BYTES.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            UNSHARED_BITMAP_FOR_FILES_ARGS_FIELDS[FileMetadata.unsharedBitmapForFiles_args._Fields.TIME_OUT_US.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        CHUNK_SIZE_IN_BYTES_RESULT_FIELDS = new int[FileMetadata.chunkSizeInBytes_result._Fields.values().length];
        try {
            CHUNK_SIZE_IN_BYTES_RESULT_FIELDS[FileMetadata.chunkSizeInBytes_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CHUNK_SIZE_IN_BYTES_RESULT_FIELDS[FileMetadata.chunkSizeInBytes_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Like the early flush argument table, this one assigns nothing, so each lookup yields 0.
        CHUNK_SIZE_IN_BYTES_ARGS_FIELDS = new int[FileMetadata.chunkSizeInBytes_args._Fields.values().length];
        ALLOCATED_BITMAP_FOR_SNAPSHOT_RESULT_FIELDS = new int[FileMetadata.allocatedBitmapForSnapshot_result._Fields.values().length];
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_RESULT_FIELDS[FileMetadata.allocatedBitmapForSnapshot_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_RESULT_FIELDS[FileMetadata.allocatedBitmapForSnapshot_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS = new int[FileMetadata.allocatedBitmapForSnapshot_args._Fields.values().length];
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS[FileMetadata.allocatedBitmapForSnapshot_args._Fields.SNAPSHOT_GLOBAL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // START_BYTE is case 2 here but case 3 in the unshared-bitmap tables. Reusing a case
            // number from another table for this lookup would select the wrong branch.
            ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS[FileMetadata.allocatedBitmapForSnapshot_args._Fields.START_BYTE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS[FileMetadata.allocatedBitmapForSnapshot_args._Fields.LENGTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS[FileMetadata.allocatedBitmapForSnapshot_args._Fields.CHUNK_SIZE_IN_BYTES.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_SNAPSHOT_ARGS_FIELDS[FileMetadata.allocatedBitmapForSnapshot_args._Fields.TIME_OUT_US.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        ALLOCATED_BITMAP_FOR_FILE_RESULT_FIELDS = new int[FileMetadata.allocatedBitmapForFile_result._Fields.values().length];
        try {
            ALLOCATED_BITMAP_FOR_FILE_RESULT_FIELDS[FileMetadata.allocatedBitmapForFile_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_FILE_RESULT_FIELDS[FileMetadata.allocatedBitmapForFile_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS = new int[FileMetadata.allocatedBitmapForFile_args._Fields.values().length];
        try {
            // FILE_PATH leads with case 1, and then the same range, chunk and timeout cases 2 to 5
            // follow as in the snapshot variant above.
            ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS[FileMetadata.allocatedBitmapForFile_args._Fields.FILE_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS[FileMetadata.allocatedBitmapForFile_args._Fields.START_BYTE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS[FileMetadata.allocatedBitmapForFile_args._Fields.LENGTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS[FileMetadata.allocatedBitmapForFile_args._Fields.CHUNK_SIZE_IN_BYTES.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ALLOCATED_BITMAP_FOR_FILE_ARGS_FIELDS[FileMetadata.allocatedBitmapForFile_args._Fields.TIME_OUT_US.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        IS_THICK_PROVISIONED_RESULT_FIELDS = new int[FileMetadata.isThickProvisioned_result._Fields.values().length];
        try {
            IS_THICK_PROVISIONED_RESULT_FIELDS[FileMetadata.isThickProvisioned_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            IS_THICK_PROVISIONED_RESULT_FIELDS[FileMetadata.isThickProvisioned_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        IS_THICK_PROVISIONED_ARGS_FIELDS = new int[FileMetadata.isThickProvisioned_args._Fields.values().length];
        try {
            // PATH is the only argument mapped, so it is case 1. Any other ordinal gives 0.
            IS_THICK_PROVISIONED_ARGS_FIELDS[FileMetadata.isThickProvisioned_args._Fields.PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        POLL_SPACE_CHECKS_DONE_RESULT_FIELDS = new int[FileMetadata.pollSpaceChecksDone_result._Fields.values().length];
        try {
            POLL_SPACE_CHECKS_DONE_RESULT_FIELDS[FileMetadata.pollSpaceChecksDone_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            POLL_SPACE_CHECKS_DONE_RESULT_FIELDS[FileMetadata.pollSpaceChecksDone_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        POLL_SPACE_CHECKS_DONE_ARGS_FIELDS = new int[FileMetadata.pollSpaceChecksDone_args._Fields.values().length];
        try {
            // CHECK_IDS is the single mapped argument, so it holds case 1.
            POLL_SPACE_CHECKS_DONE_ARGS_FIELDS[FileMetadata.pollSpaceChecksDone_args._Fields.CHECK_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        SPACE_CHECK_VMS_RESULT_FIELDS = new int[FileMetadata.spaceCheckVMs_result._Fields.values().length];
        try {
            SPACE_CHECK_VMS_RESULT_FIELDS[FileMetadata.spaceCheckVMs_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SPACE_CHECK_VMS_RESULT_FIELDS[FileMetadata.spaceCheckVMs_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SPACE_CHECK_VMS_ARGS_FIELDS = new int[FileMetadata.spaceCheckVMs_args._Fields.values().length];
        try {
            // VM_PELVEMEX_IDS is the only argument with a case here, and it takes 1.
            SPACE_CHECK_VMS_ARGS_FIELDS[FileMetadata.spaceCheckVMs_args._Fields.VM_PELVEMEX_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        SPACE_CHECK_FILES_RESULT_FIELDS = new int[FileMetadata.spaceCheckFiles_result._Fields.values().length];
        try {
            SPACE_CHECK_FILES_RESULT_FIELDS[FileMetadata.spaceCheckFiles_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SPACE_CHECK_FILES_RESULT_FIELDS[FileMetadata.spaceCheckFiles_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SPACE_CHECK_FILES_ARGS_FIELDS = new int[FileMetadata.spaceCheckFiles_args._Fields.values().length];
        try {
            // FILENAMES takes case 1. It is the only mapped argument of this space-check request.
            SPACE_CHECK_FILES_ARGS_FIELDS[FileMetadata.spaceCheckFiles_args._Fields.FILENAMES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        GET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS = new int[FileMetadata.getSyncSnapshotsCollapsed_result._Fields.values().length];
        try {
            GET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS[FileMetadata.getSyncSnapshotsCollapsed_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS[FileMetadata.getSyncSnapshotsCollapsed_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        GET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS = new int[FileMetadata.getSyncSnapshotsCollapsed_args._Fields.values().length];
        try {
            // The getter's argument table maps only FILE_ID. The setter's table below maps FILE_ID
            // and SYNC_COLLAPSED.
            GET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS[FileMetadata.getSyncSnapshotsCollapsed_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        SET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS = new int[FileMetadata.setSyncSnapshotsCollapsed_result._Fields.values().length];
        try {
            // The setter's response maps only E, so it gets 1, while the getter's response above
            // uses 2 for E.
            SET_SYNC_SNAPSHOTS_COLLAPSED_RESULT_FIELDS[FileMetadata.setSyncSnapshotsCollapsed_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        SET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS = new int[FileMetadata.setSyncSnapshotsCollapsed_args._Fields.values().length];
        try {
            SET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS[FileMetadata.setSyncSnapshotsCollapsed_args._Fields.FILE_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // SYNC_COLLAPSED takes case 2, after FILE_ID at 1.
            SET_SYNC_SNAPSHOTS_COLLAPSED_ARGS_FIELDS[FileMetadata.setSyncSnapshotsCollapsed_args._Fields.SYNC_COLLAPSED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SPACE_RESERVE_RESULT_FIELDS = new int[FileMetadata.spaceReserve_result._Fields.values().length];
        try {
            SPACE_RESERVE_RESULT_FIELDS[FileMetadata.spaceReserve_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SPACE_RESERVE_RESULT_FIELDS[FileMetadata.spaceReserve_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SPACE_RESERVE_ARGS_FIELDS = new int[FileMetadata.spaceReserve_args._Fields.values().length];
        try {
            SPACE_RESERVE_ARGS_FIELDS[FileMetadata.spaceReserve_args._Fields.PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // CONVERT_TO_THICK is case 2, after PATH at 1. Neither value depends on where either
            // constant sits in its enum.
            SPACE_RESERVE_ARGS_FIELDS[FileMetadata.spaceReserve_args._Fields.CONVERT_TO_THICK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        FILE_STATS_RESULT_FIELDS = new int[FileMetadata.fileStats_result._Fields.values().length];
        try {
            FILE_STATS_RESULT_FIELDS[FileMetadata.fileStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            FILE_STATS_RESULT_FIELDS[FileMetadata.fileStats_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The last table is filled here. Once the block finishes, class initialization is
        // complete, and the language makes every array fully written before any thread can read
        // these fields.
        FILE_STATS_ARGS_FIELDS = new int[FileMetadata.fileStats_args._Fields.values().length];
        try {
            // PATH is case 1 in this table, the same number PATH holds in the two other
            // single-path tables above.
            FILE_STATS_ARGS_FIELDS[FileMetadata.fileStats_args._Fields.PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
