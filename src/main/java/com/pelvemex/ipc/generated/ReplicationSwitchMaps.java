/*
 * Builds one lookup table per Replication call struct, covering each args and each result _Fields
 * enum, when this class is initialized. Each table turns a constant's ordinal into a small case
 * number. Code elsewhere in the package reads table[constant.ordinal()] and switches on that
 * number, so its case labels depend on the constant names listed here and not on the ordinals the
 * enum has at run time. Each table is sized from the enum's values() at run time. Listed constants
 * get 1, 2, 3 in listing order, and every other slot keeps Java's default 0. The static block
 * allocates each table before filling it, and each single store has its own try, so a constant
 * that cannot be resolved leaves only its own slot at 0.
 */
package com.pelvemex.ipc.generated;

/**
 * Maps the ordinals of the Replication call structs' _Fields enums to switch case labels.
 * Entries whose enum constant no longer exists are skipped.
 */
class ReplicationSwitchMaps {
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getErrorInfo_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getErrorInfo_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getGlobalConfig_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getGlobalConfig_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getLocalAuthkey_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getLocalAuthkey_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplDestinations_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplDestinations_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigs_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigs_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_result$_Fields;
    /**
     * The fields come in args/result pairs, one pair per call. Each field is read only through its
     * own enum's ordinals, so a table is never indexed with another struct's constants.
     */
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll2_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll2_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getInternalStats_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getInternalStats_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplInternalState_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplInternalState_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_result$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_args$_Fields;
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_result$_Fields;
    /**
     * This is the last blank final. Here and for every table, the static block must assign the
     * field exactly once on every path, or the class does not compile.
     */
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$cleanupRestore_args$_Fields;
    /**
     * This is the only table with a field initializer. Java runs static field initializers and
     * static blocks in textual order, so this array already exists when the first store in the
     * static block writes into it.
     */
    static final int[] $SwitchMap$com$pelvemex$ipc$generated$Replication$cleanupRestore_result$_Fields = new int[Replication.cleanupRestore_result._Fields.values().length];

    static {
        // Resolving SUCCESS throws NoSuchFieldError if the enum loaded at run time has no constant
        // by that name. Catching it right here leaves only this slot at 0 and lets the rest of the
        // static block go on to build the other tables.
        try {
            // Every result table in the file maps its single listed constant, SUCCESS, to label 1.
            // For example, with SUCCESS at ordinal 0 in a one-constant enum, the table is {1}, and
            // a switch reading table[SUCCESS.ordinal()] reaches case 1.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$cleanupRestore_result$_Fields[Replication.cleanupRestore_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The allocation stays outside any try. An assignment inside a try would not count as
        // definite on the path where the error is caught, and the blank-final rules would reject
        // the class.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$cleanupRestore_args$_Fields = new int[Replication.cleanupRestore_args._Fields.values().length];
        try {
            // REQ is the only constant listed for cleanupRestore_args, so it gets label 1. Any
            // other constant the enum has at run time reads 0, which matches no case label and
            // falls to the switch's default branch.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$cleanupRestore_args$_Fields[Replication.cleanupRestore_args._Fields.REQ.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Labels restart at 1 in every table. Label 1 here has nothing to do with label 1 in the
        // cleanupRestore tables, so a switch must read the table that belongs to the enum it is
        // switching on.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_result$_Fields = new int[Replication.getRestoreStatus_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_result$_Fields[Replication.getRestoreStatus_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The length comes from values().length of the enum loaded at run time. So every ordinal
        // of that enum is an in-bounds index, even when the enum has more or fewer constants than
        // the names listed here.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_args$_Fields = new int[Replication.getRestoreStatus_args._Fields.values().length];
        try {
            // getRestoreStatus_args lists only REQ, label 1. Its table reads {1} for a
            // one-constant enum, or 1 at REQ's slot and 0 elsewhere for a longer one.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getRestoreStatus_args$_Fields[Replication.getRestoreStatus_args._Fields.REQ.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The tables are built in the reverse of the field declaration order. The order between
        // tables has no effect, because no store reads another table. Within a table, though, the
        // allocation must come before its stores.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_result$_Fields = new int[Replication.initiateRestore_result._Fields.values().length];
        try {
            // initiateRestore_result keeps the SUCCESS-to-1 pattern, so a switch over it has a
            // single non-default outcome.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_result$_Fields[Replication.initiateRestore_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Like the other REQ-only args structs in this block, initiateRestore_args maps one
        // constant to label 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_args$_Fields = new int[Replication.initiateRestore_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$initiateRestore_args$_Fields[Replication.initiateRestore_args._Fields.REQ.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // endRemoteOffload_result maps SUCCESS to 1 in its own array, separate from the args table
        // allocated next.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_result$_Fields = new int[Replication.endRemoteOffload_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_result$_Fields[Replication.endRemoteOffload_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The endRemoteOffload args table is sized from its own enum. It can differ in length from
        // the result table above, since each array follows only its own enum's values().
        $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_args$_Fields = new int[Replication.endRemoteOffload_args._Fields.values().length];
        try {
            // REPL_SRC_IPS is the only listed args constant here. If it is absent at run time, the
            // whole table stays 0 and every lookup goes to the default branch.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$endRemoteOffload_args$_Fields[Replication.endRemoteOffload_args._Fields.REPL_SRC_IPS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // beginRemoteOffloadAndSetAuthInfo_result follows the same one-entry pattern, with SUCCESS
        // mapped to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_result$_Fields = new int[Replication.beginRemoteOffloadAndSetAuthInfo_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_result$_Fields[Replication.beginRemoteOffloadAndSetAuthInfo_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_args$_Fields = new int[Replication.beginRemoteOffloadAndSetAuthInfo_args._Fields.values().length];
        try {
            // The constant name is used exactly as the enum spells it. Resolution happens by name
            // when this line first runs, so only a constant with this exact name receives label 1;
            // otherwise the catch leaves the slot 0.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$beginRemoteOffloadAndSetAuthInfo_args$_Fields[Replication.beginRemoteOffloadAndSetAuthInfo_args._Fields.REPL_SRC_AUTHENTICATIO_INFO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_result$_Fields = new int[Replication.reverseReplication_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_result$_Fields[Replication.reverseReplication_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // reverseReplication_args gets five labels, 1 through 5, in the order the stores appear.
        // For example, if its enum has six constants, five slots get labels and the sixth stays 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields = new int[Replication.reverseReplication_args._Fields.values().length];
        try {
            // REPL_IDS is label 1 here. The same constant name also gets label 1 in the
            // restoreReplication, failoverVm and other single-entry tables, but each table is
            // indexed only by its own enum.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields[Replication.reverseReplication_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Each constant has its own try. If REPL_IDS failed to resolve above, REPL_DESTINATIONID
        // still receives 2. The remaining constants keep their fixed labels and are not renumbered
        // to close the gap.
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields[Replication.reverseReplication_args._Fields.REPL_DESTINATIONID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // FAILOVER_GROUP_SOURCE_DIR takes label 3. Its slot is computed from its own ordinal, so
        // the position of a label in the array follows the enum's order, not the order of these
        // stores.
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields[Replication.reverseReplication_args._Fields.FAILOVER_GROUP_SOURCE_DIR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields[Replication.reverseReplication_args._Fields.FAILOVER_GROUP_DEST_DIR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Label 5 is the highest in this table, so a lookup here can yield only 0 through 5. If
        // this constant is missing at run time, labels 1 to 4 remain in place.
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$reverseReplication_args$_Fields[Replication.reverseReplication_args._Fields.FAILOVER_GROUP_SRM_TARGET_KEY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // restoreReplication_result, like the other result tables, maps only SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_result$_Fields = new int[Replication.restoreReplication_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_result$_Fields[Replication.restoreReplication_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // restoreReplication_args lists a single constant, REPL_IDS. Every other ordinal of its
        // enum keeps 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_args$_Fields = new int[Replication.restoreReplication_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$restoreReplication_args$_Fields[Replication.restoreReplication_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // failoverVm_result is another one-entry table, with SUCCESS mapped to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_result$_Fields = new int[Replication.failoverVm_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_result$_Fields[Replication.failoverVm_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // failoverVm_args also lists only REPL_IDS as label 1, the same layout as
        // restoreReplication_args but in a separate array indexed by a separate enum.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_args$_Fields = new int[Replication.failoverVm_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$failoverVm_args$_Fields[Replication.failoverVm_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // configureFailover_result is a single-entry table with SUCCESS mapped to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_result$_Fields = new int[Replication.configureFailover_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_result$_Fields[Replication.configureFailover_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // configureFailover_args has the most listed constants in the file: seven labels, 1
        // through 7, from REPL_ID to VM_DIR. Its array is at least as long as the run-time enum's
        // constant count, which covers every ordinal.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields = new int[Replication.configureFailover_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.REPL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // FAILOVER_GROUP_ID is label 2 here but label 1 in the
            // listReplConfigsByFailoverGroup_args table. Labels come from position in each table's
            // own listing, not from the constant name.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.FAILOVER_GROUP_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.FAILOVER_GROUP_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.SOURCE_GROUP_DIR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.DEST_GROUP_DIR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            // GROUP_SRM_TARGET_KEY takes 6. The similarly named FAILOVER_GROUP_SRM_TARGET_KEY in
            // reverseReplication_args is a different constant of a different enum, with label 5.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.GROUP_SRM_TARGET_KEY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // VM_DIR takes 7, the largest label any table here holds. A missing VM_DIR would leave
            // labels 1 to 6 unchanged.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$configureFailover_args$_Fields[Replication.configureFailover_args._Fields.VM_DIR.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // createOneShotSourceConfigWithSnapshotId_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_result$_Fields = new int[Replication.createOneShotSourceConfigWithSnapshotId_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_result$_Fields[Replication.createOneShotSourceConfigWithSnapshotId_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This table's labels 2 and 3 match createOneShotSourceConfig_args further down, but label
        // 1 goes to SNAPSHOT_ID instead of SNAPSHOT_GLOBAL_ID. The two arrays stay separate
        // because they are indexed by different enums.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_args$_Fields = new int[Replication.createOneShotSourceConfigWithSnapshotId_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_args$_Fields[Replication.createOneShotSourceConfigWithSnapshotId_args._Fields.SNAPSHOT_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // DEST_ID is 2 here, the same as in the createOneShotSourceConfig_args and
            // createReplSourceConfig_args tables. In the destination tables, where DEST_ID is
            // listed first, it is 1.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_args$_Fields[Replication.createOneShotSourceConfigWithSnapshotId_args._Fields.DEST_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // DESTINATION_DIRECTORY closes this table at label 3. A lookup therefore yields 0
            // through 3.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfigWithSnapshotId_args$_Fields[Replication.createOneShotSourceConfigWithSnapshotId_args._Fields.DESTINATION_DIRECTORY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // shutdownRealstoreReplManager_result is a single-entry table with SUCCESS mapped to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_result$_Fields = new int[Replication.shutdownRealstoreReplManager_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_result$_Fields[Replication.shutdownRealstoreReplManager_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The args table for shutdownRealstoreReplManager lists one constant. Any other ordinal
        // stays 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_args$_Fields = new int[Replication.shutdownRealstoreReplManager_args._Fields.values().length];
        try {
            // PASSWORD gets label 1. Only the constant's ordinal is used here; no field value
            // passes through this table.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$shutdownRealstoreReplManager_args$_Fields[Replication.shutdownRealstoreReplManager_args._Fields.PASSWORD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplInternalState_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplInternalState_result$_Fields = new int[Replication.getReplInternalState_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplInternalState_result$_Fields[Replication.getReplInternalState_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // No store follows this allocation, so every slot is 0 and any lookup reaches the default
        // branch. The array still gives each ordinal of getReplInternalState_args an in-bounds
        // slot.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplInternalState_args$_Fields = new int[Replication.getReplInternalState_args._Fields.values().length];
        // This allocation comes right after an empty table, with no try in between, because there
        // was nothing to store for the previous enum.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getInternalStats_result$_Fields = new int[Replication.getInternalStats_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getInternalStats_result$_Fields[Replication.getInternalStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getInternalStats_args also gets an all-zero table. Its length equals the run-time enum's
        // constant count, which is zero if the enum has no constants.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getInternalStats_args$_Fields = new int[Replication.getInternalStats_args._Fields.values().length];
        // getReplStatsDest_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_result$_Fields = new int[Replication.getReplStatsDest_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_result$_Fields[Replication.getReplStatsDest_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatsDest_args lists one constant.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_args$_Fields = new int[Replication.getReplStatsDest_args._Fields.values().length];
        try {
            // DEST_IDS is label 1 here and in the getReplDestinations_args and
            // deleteReplDestinations_args tables, but it is label 1 of 2 in the
            // replPauseDestinations_args table.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsDest_args$_Fields[Replication.getReplStatsDest_args._Fields.DEST_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatsAll2_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll2_result$_Fields = new int[Replication.getReplStatsAll2_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll2_result$_Fields[Replication.getReplStatsAll2_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatsAll2_args gets an all-zero table: allocated, but with nothing listed.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll2_args$_Fields = new int[Replication.getReplStatsAll2_args._Fields.values().length];
        // getReplStatsAll_result maps SUCCESS to 1, independently of the getReplStatsAll2 tables.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll_result$_Fields = new int[Replication.getReplStatsAll_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll_result$_Fields[Replication.getReplStatsAll_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatsAll_args is also all-zero. Any lookup through it yields 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatsAll_args$_Fields = new int[Replication.getReplStatsAll_args._Fields.values().length];
        // getReplErrorCodes_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_result$_Fields = new int[Replication.getReplErrorCodes_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_result$_Fields[Replication.getReplErrorCodes_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplErrorCodes_args has one listed constant.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_args$_Fields = new int[Replication.getReplErrorCodes_args._Fields.values().length];
        try {
            // REPL_IDS is label 1. If it cannot be resolved, the whole table stays zero.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplErrorCodes_args$_Fields[Replication.getReplErrorCodes_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatusOnly_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_result$_Fields = new int[Replication.getReplStatusOnly_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_result$_Fields[Replication.getReplStatusOnly_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplStatusOnly_args has the same single-REPL_IDS layout as the getReplErrorCodes args
        // table.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_args$_Fields = new int[Replication.getReplStatusOnly_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplStatusOnly_args$_Fields[Replication.getReplStatusOnly_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplState_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_result$_Fields = new int[Replication.getReplState_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_result$_Fields[Replication.getReplState_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplState_args lists REPL_IDS as 1. Its enum is separate from the similar ones above,
        // so its array is sized on its own.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_args$_Fields = new int[Replication.getReplState_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplState_args$_Fields[Replication.getReplState_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseIncoming_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_result$_Fields = new int[Replication.replPauseIncoming_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_result$_Fields[Replication.replPauseIncoming_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseIncoming_args lists one constant.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_args$_Fields = new int[Replication.replPauseIncoming_args._Fields.values().length];
        try {
            // PAUSE is 1 here and in the outgoing table, but 2 in the replPauseDestinations_args
            // and replPauseVms_args tables, where another constant is listed ahead of it.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseIncoming_args$_Fields[Replication.replPauseIncoming_args._Fields.PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseOutgoing_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_result$_Fields = new int[Replication.replPauseOutgoing_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_result$_Fields[Replication.replPauseOutgoing_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseOutgoing_args has the same one-entry PAUSE layout as the incoming table above.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_args$_Fields = new int[Replication.replPauseOutgoing_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseOutgoing_args$_Fields[Replication.replPauseOutgoing_args._Fields.PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseDestinations_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_result$_Fields = new int[Replication.replPauseDestinations_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_result$_Fields[Replication.replPauseDestinations_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseDestinations_args has two labels: DEST_IDS is 1 and PAUSE is 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_args$_Fields = new int[Replication.replPauseDestinations_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_args$_Fields[Replication.replPauseDestinations_args._Fields.DEST_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // PAUSE is stored in its own try. If DEST_IDS is absent, PAUSE still maps to 2, and
            // the switch's case 2 is still reached for it.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseDestinations_args$_Fields[Replication.replPauseDestinations_args._Fields.PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // replPauseVms_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_result$_Fields = new int[Replication.replPauseVms_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_result$_Fields[Replication.replPauseVms_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // replPauseVms_args follows the two-label pattern, with REPL_IDS as 1 and PAUSE as 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_args$_Fields = new int[Replication.replPauseVms_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_args$_Fields[Replication.replPauseVms_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$replPauseVms_args$_Fields[Replication.replPauseVms_args._Fields.PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // deleteReplConfigs_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_result$_Fields = new int[Replication.deleteReplConfigs_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_result$_Fields[Replication.deleteReplConfigs_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // deleteReplConfigs_args lists only REPL_IDS.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_args$_Fields = new int[Replication.deleteReplConfigs_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplConfigs_args$_Fields[Replication.deleteReplConfigs_args._Fields.REPL_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplConfigsByFailoverGroup_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_result$_Fields = new int[Replication.listReplConfigsByFailoverGroup_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_result$_Fields[Replication.listReplConfigsByFailoverGroup_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplConfigsByFailoverGroup_args lists only FAILOVER_GROUP_ID, as label 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_args$_Fields = new int[Replication.listReplConfigsByFailoverGroup_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigsByFailoverGroup_args$_Fields[Replication.listReplConfigsByFailoverGroup_args._Fields.FAILOVER_GROUP_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplConfigs_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigs_result$_Fields = new int[Replication.listReplConfigs_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigs_result$_Fields[Replication.listReplConfigs_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplConfigs_args is an all-zero table, so each lookup yields 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplConfigs_args$_Fields = new int[Replication.listReplConfigs_args._Fields.values().length];
        // updateReplFlags_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_result$_Fields = new int[Replication.updateReplFlags_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_result$_Fields[Replication.updateReplFlags_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // updateReplFlags_args has three labels, 1 through 3: REPL_ID, ENABLE_FLAGS and
        // DISABLE_FLAGS.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_args$_Fields = new int[Replication.updateReplFlags_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_args$_Fields[Replication.updateReplFlags_args._Fields.REPL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_args$_Fields[Replication.updateReplFlags_args._Fields.ENABLE_FLAGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // DISABLE_FLAGS is 3. If ENABLE_FLAGS were missing, the table would hold 1 and 3 with
            // no 2, and case 2 could not be reached through this table.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$updateReplFlags_args$_Fields[Replication.updateReplFlags_args._Fields.DISABLE_FLAGS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // setReplVmSMFlags_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_result$_Fields = new int[Replication.setReplVmSMFlags_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_result$_Fields[Replication.setReplVmSMFlags_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setReplVmSMFlags_args maps REPL_ID to 1 and FLAGS to 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_args$_Fields = new int[Replication.setReplVmSMFlags_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_args$_Fields[Replication.setReplVmSMFlags_args._Fields.REPL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // FLAGS is 2 here and 2 in the setReplDestinationSMFlags_args table too, since each of
            // these tables lists an id ahead of it.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplVmSMFlags_args$_Fields[Replication.setReplVmSMFlags_args._Fields.FLAGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // hideReplConfig_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_result$_Fields = new int[Replication.hideReplConfig_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_result$_Fields[Replication.hideReplConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // hideReplConfig_args maps REPL_ID to 1 and HIDE to 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_args$_Fields = new int[Replication.hideReplConfig_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_args$_Fields[Replication.hideReplConfig_args._Fields.REPL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$hideReplConfig_args$_Fields[Replication.hideReplConfig_args._Fields.HIDE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // modifyReplSourceConfig_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_result$_Fields = new int[Replication.modifyReplSourceConfig_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_result$_Fields[Replication.modifyReplSourceConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // modifyReplSourceConfig_args maps REPL_ID to 1 and NEW_VM_NAME to 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_args$_Fields = new int[Replication.modifyReplSourceConfig_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_args$_Fields[Replication.modifyReplSourceConfig_args._Fields.REPL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplSourceConfig_args$_Fields[Replication.modifyReplSourceConfig_args._Fields.NEW_VM_NAME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // createOneShotSourceConfig_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_result$_Fields = new int[Replication.createOneShotSourceConfig_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_result$_Fields[Replication.createOneShotSourceConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // createOneShotSourceConfig_args has three labels. It differs from the WithSnapshotId
        // table above only in which constant holds label 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_args$_Fields = new int[Replication.createOneShotSourceConfig_args._Fields.values().length];
        try {
            // SNAPSHOT_GLOBAL_ID is 1. A switch over this enum reaches case 1 only through this
            // constant.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_args$_Fields[Replication.createOneShotSourceConfig_args._Fields.SNAPSHOT_GLOBAL_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_args$_Fields[Replication.createOneShotSourceConfig_args._Fields.DEST_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createOneShotSourceConfig_args$_Fields[Replication.createOneShotSourceConfig_args._Fields.DESTINATION_DIRECTORY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // createReplSourceConfig_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_result$_Fields = new int[Replication.createReplSourceConfig_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_result$_Fields[Replication.createReplSourceConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // createReplSourceConfig_args has six labels, 1 through 6, from VM_ID to
        // ENABLED_IN_FILESYSTEM.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields = new int[Replication.createReplSourceConfig_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.VM_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.DEST_ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.VM_NAME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.VCENTER_INSTANCE_UUID.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // SMFLAGS is 5 here but 6 in the createReplDestination_args table. Each table numbers
            // its constants independently.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.SMFLAGS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            // ENABLED_IN_FILESYSTEM closes this table at label 6.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplSourceConfig_args$_Fields[Replication.createReplSourceConfig_args._Fields.ENABLED_IN_FILESYSTEM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // testReplDestinationBandwidth_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_result$_Fields = new int[Replication.testReplDestinationBandwidth_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_result$_Fields[Replication.testReplDestinationBandwidth_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // testReplDestinationBandwidth_args maps DEST_HOST, AUTH_KEY, SOURCE_IP_ADDRESS and
        // DEST_PORT_NUMBER to 1 through 4.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields = new int[Replication.testReplDestinationBandwidth_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields[Replication.testReplDestinationBandwidth_args._Fields.DEST_HOST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields[Replication.testReplDestinationBandwidth_args._Fields.AUTH_KEY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields[Replication.testReplDestinationBandwidth_args._Fields.SOURCE_IP_ADDRESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestinationBandwidth_args$_Fields[Replication.testReplDestinationBandwidth_args._Fields.DEST_PORT_NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // testReplDestination_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_result$_Fields = new int[Replication.testReplDestination_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_result$_Fields[Replication.testReplDestination_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // testReplDestination_args repeats the bandwidth test's first four labels and adds a
        // fifth.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields = new int[Replication.testReplDestination_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields[Replication.testReplDestination_args._Fields.DEST_HOST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields[Replication.testReplDestination_args._Fields.AUTH_KEY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields[Replication.testReplDestination_args._Fields.SOURCE_IP_ADDRESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields[Replication.testReplDestination_args._Fields.DEST_PORT_NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // FAIL_IF_DESTINATION_DISK_ENCRYPTION_NOT_ENABLED takes 5. The bandwidth args table
            // has no fifth label, so this case exists only for this enum.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$testReplDestination_args$_Fields[Replication.testReplDestination_args._Fields.FAIL_IF_DESTINATION_DISK_ENCRYPTION_NOT_ENABLED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // modifyReplDestination_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_result$_Fields = new int[Replication.modifyReplDestination_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_result$_Fields[Replication.modifyReplDestination_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // modifyReplDestination_args has five labels. DEST_ID comes first, followed by four NEW_
        // constants, as 2 through 5.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields = new int[Replication.modifyReplDestination_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields[Replication.modifyReplDestination_args._Fields.DEST_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields[Replication.modifyReplDestination_args._Fields.NEW_DEST_HOST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields[Replication.modifyReplDestination_args._Fields.NEW_AUTH_KEY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields[Replication.modifyReplDestination_args._Fields.NEW_SOURCE_IP_ADDRESS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$modifyReplDestination_args$_Fields[Replication.modifyReplDestination_args._Fields.NEW_DEST_PORT_NUMBER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // deleteReplDestinations_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_result$_Fields = new int[Replication.deleteReplDestinations_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_result$_Fields[Replication.deleteReplDestinations_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // deleteReplDestinations_args lists only DEST_IDS.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_args$_Fields = new int[Replication.deleteReplDestinations_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$deleteReplDestinations_args$_Fields[Replication.deleteReplDestinations_args._Fields.DEST_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplDestinations_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_result$_Fields = new int[Replication.getReplDestinations_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_result$_Fields[Replication.getReplDestinations_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getReplDestinations_args lists only DEST_IDS, with the same layout as the delete table.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_args$_Fields = new int[Replication.getReplDestinations_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getReplDestinations_args$_Fields[Replication.getReplDestinations_args._Fields.DEST_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplDestinations_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplDestinations_result$_Fields = new int[Replication.listReplDestinations_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplDestinations_result$_Fields[Replication.listReplDestinations_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // listReplDestinations_args is allocated with nothing stored, so every lookup yields 0.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$listReplDestinations_args$_Fields = new int[Replication.listReplDestinations_args._Fields.values().length];
        // setReplDestinationSMFlags_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_result$_Fields = new int[Replication.setReplDestinationSMFlags_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_result$_Fields[Replication.setReplDestinationSMFlags_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setReplDestinationSMFlags_args maps DEST_ID to 1 and FLAGS to 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_args$_Fields = new int[Replication.setReplDestinationSMFlags_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_args$_Fields[Replication.setReplDestinationSMFlags_args._Fields.DEST_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationSMFlags_args$_Fields[Replication.setReplDestinationSMFlags_args._Fields.FLAGS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // setReplDestinationThrottle_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_result$_Fields = new int[Replication.setReplDestinationThrottle_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_result$_Fields[Replication.setReplDestinationThrottle_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setReplDestinationThrottle_args maps DEST_ID to 1 and THROTTLE to 2.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_args$_Fields = new int[Replication.setReplDestinationThrottle_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_args$_Fields[Replication.setReplDestinationThrottle_args._Fields.DEST_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setReplDestinationThrottle_args$_Fields[Replication.setReplDestinationThrottle_args._Fields.THROTTLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // createReplDestination_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_result$_Fields = new int[Replication.createReplDestination_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_result$_Fields[Replication.createReplDestination_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // createReplDestination_args has six labels. THROTTLE sits at 3 here but at 2 in the
        // throttle table above.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields = new int[Replication.createReplDestination_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.DEST_HOST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.AUTH_KEY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.THROTTLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.SOURCE_IP_ADDRESS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.DEST_PORT_NUMBER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            // SMFLAGS ends this table at label 6.
            $SwitchMap$com$pelvemex$ipc$generated$Replication$createReplDestination_args$_Fields[Replication.createReplDestination_args._Fields.SMFLAGS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // setServerPortNumber_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_result$_Fields = new int[Replication.setServerPortNumber_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_result$_Fields[Replication.setServerPortNumber_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setServerPortNumber_args lists only SERVER_PORT_NUMBER.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_args$_Fields = new int[Replication.setServerPortNumber_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setServerPortNumber_args$_Fields[Replication.setServerPortNumber_args._Fields.SERVER_PORT_NUMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setLocalAuthkey_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_result$_Fields = new int[Replication.setLocalAuthkey_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_result$_Fields[Replication.setLocalAuthkey_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // setLocalAuthkey_args lists only LOCAL_AUTHKEY, as label 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_args$_Fields = new int[Replication.setLocalAuthkey_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$setLocalAuthkey_args$_Fields[Replication.setLocalAuthkey_args._Fields.LOCAL_AUTHKEY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getLocalAuthkey_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getLocalAuthkey_result$_Fields = new int[Replication.getLocalAuthkey_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getLocalAuthkey_result$_Fields[Replication.getLocalAuthkey_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getLocalAuthkey_args is all-zero: allocated, with no constants listed.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getLocalAuthkey_args$_Fields = new int[Replication.getLocalAuthkey_args._Fields.values().length];
        // getGlobalConfig_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getGlobalConfig_result$_Fields = new int[Replication.getGlobalConfig_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getGlobalConfig_result$_Fields[Replication.getGlobalConfig_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // getGlobalConfig_args is all-zero like the other empty args tables.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getGlobalConfig_args$_Fields = new int[Replication.getGlobalConfig_args._Fields.values().length];
        // getErrorInfo_result maps SUCCESS to 1.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getErrorInfo_result$_Fields = new int[Replication.getErrorInfo_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$Replication$getErrorInfo_result$_Fields[Replication.getErrorInfo_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This is the last of the 92 assignments. Java runs the static block once, before this
        // class's tables are first read, and other threads see the finished arrays once class
        // initialization completes. Only NoSuchFieldError is caught in this block; any other error
        // thrown here fails the initialization of this class.
        $SwitchMap$com$pelvemex$ipc$generated$Replication$getErrorInfo_args$_Fields = new int[Replication.getErrorInfo_args._Fields.values().length];
    }
}
