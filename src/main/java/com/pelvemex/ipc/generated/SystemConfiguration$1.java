/*
 * Builds lookup tables that turn constants of the nested _Fields enums of SystemConfiguration's
 * request and reply classes into small case numbers, so code in this package can branch on a field
 * with table[field.ordinal()]. Every field holds one int array sized to its enum's values().length
 * and indexed by constant ordinal. The static initializer stores a case number for each listed
 * constant: 1 for the first, 2 for the second and 3 for the third in the listed order, and it
 * leaves every other slot at the default 0. The whole set is filled once, when this class is
 * initialized, and only the reads follow.
 */
package com.pelvemex.ipc.generated;

/**
 * The class has no access modifier, so only types in com.pelvemex.ipc.generated can reach these
 * tables. It declares no methods or instance state, and its static fields are its only content.
 */
class SystemConfiguration$1 {
    /**
     * Indexed by refreshPortmap_args._Fields ordinal. Its initializer writes no entries, so a
     * lookup of any constant of that enum returns 0.
     */
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$refreshPortmap_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$refreshPortmap_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfFlashDrives_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfFlashDrives_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfHardDrives_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfHardDrives_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableFlashSize_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableFlashSize_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableDiskSize_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableDiskSize_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$filesystemSupportsInlineCompression_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$filesystemSupportsInlineCompression_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceErrorInfo_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceErrorInfo_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_args$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_result$_Fields;
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getSystemSupportedNormalizedIops_args$_Fields;
    /**
     * This array is allocated in its declaration rather than in the static block. Java runs static
     * field initializers and static blocks in textual order, so it already exists when the block's
     * first statement writes into it. All the other fields are blank finals, and each is assigned
     * exactly once inside the block.
     */
    static final /* synthetic */ int[] $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getSystemSupportedNormalizedIops_result$_Fields = new int[SystemConfiguration.getSystemSupportedNormalizedIops_result._Fields.values().length];

    static {
        // Each store sits in its own try so that a constant missing from the enum at run time
        // (NoSuchFieldError) skips only that one entry. The slot stays 0 and the remaining tables
        // are still built. The catch covers only NoSuchFieldError, so a missing enum class or any
        // other error escapes and class initialization fails.
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getSystemSupportedNormalizedIops_result$_Fields[SystemConfiguration.getSystemSupportedNormalizedIops_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getSystemSupportedNormalizedIops args table gets no entries, so every slot stays 0.
        // Its length still matches the enum, which keeps a lookup by any of that enum's ordinals
        // in bounds.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getSystemSupportedNormalizedIops_args$_Fields = new int[SystemConfiguration.getSystemSupportedNormalizedIops_args._Fields.values().length];
        // setStatValue's reply table marks only E, with 1. A reply enum that lists no SUCCESS
        // constant gets no slot for it.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_result$_Fields = new int[SystemConfiguration.setStatValue_result._Fields.values().length];
        try {
            // The ordinal is read at run time, not fixed when this class is written. If the enum's
            // constants are reordered, E still maps to 1 wherever it sits.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_result$_Fields[SystemConfiguration.setStatValue_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The setStatValue request table maps STAT_NAME to 1 and VALUE to 2. If the enum had a
        // third constant, its slot would read 0.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_args$_Fields = new int[SystemConfiguration.setStatValue_args._Fields.values().length];
        try {
            // The case number follows listing order here, not the ordinal. For example, if
            // STAT_NAME had ordinal 0, slot 0 would hold 1, and if it had ordinal 1, slot 1 would
            // hold 1.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_args$_Fields[SystemConfiguration.setStatValue_args._Fields.STAT_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // If VALUE is absent at run time, this store is skipped and the STAT_NAME entry made
            // just above is kept.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStatValue_args$_Fields[SystemConfiguration.setStatValue_args._Fields.VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getStatValue replies follow the two-way pattern, SUCCESS → 1 and E → 2. The same pattern
        // recurs for several other reply enums below.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_result$_Fields = new int[SystemConfiguration.getStatValue_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_result$_Fields[SystemConfiguration.getStatValue_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // A lookup of E returns 2 only if this store ran; if the constant was missing, nothing
            // can look it up, and the slot reads 0.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_result$_Fields[SystemConfiguration.getStatValue_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getStatValue requests carry a single listed constant, STAT_NAME → 1. Any other constant
        // of that enum reads 0.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_args$_Fields = new int[SystemConfiguration.getStatValue_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getStatValue_args$_Fields[SystemConfiguration.getStatValue_args._Fields.STAT_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // listStats reply table: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_result$_Fields = new int[SystemConfiguration.listStats_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_result$_Fields[SystemConfiguration.listStats_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_result$_Fields[SystemConfiguration.listStats_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // The listStats request enum gets no entries, so all of its slots read 0.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$listStats_args$_Fields = new int[SystemConfiguration.listStats_args._Fields.values().length];
        // getDefaultValueOfTuningVariable replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_result$_Fields = new int[SystemConfiguration.getDefaultValueOfTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_result$_Fields[SystemConfiguration.getDefaultValueOfTuningVariable_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_result$_Fields[SystemConfiguration.getDefaultValueOfTuningVariable_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // The getDefaultValueOfTuningVariable request table maps only TUNING_VARIABLE_NAME, to 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_args$_Fields = new int[SystemConfiguration.getDefaultValueOfTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getDefaultValueOfTuningVariable_args$_Fields[SystemConfiguration.getDefaultValueOfTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // resetTuningVariableToDefaultValue replies list only E, mapped to 1. Like setStatValue,
        // this reply enum has no SUCCESS entry.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_result$_Fields = new int[SystemConfiguration.resetTuningVariableToDefaultValue_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_result$_Fields[SystemConfiguration.resetTuningVariableToDefaultValue_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // resetTuningVariableToDefaultValue requests: TUNING_VARIABLE_NAME → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_args$_Fields = new int[SystemConfiguration.resetTuningVariableToDefaultValue_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$resetTuningVariableToDefaultValue_args$_Fields[SystemConfiguration.resetTuningVariableToDefaultValue_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setFloatTuningVariable replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_result$_Fields = new int[SystemConfiguration.setFloatTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_result$_Fields[SystemConfiguration.setFloatTuningVariable_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The four typed setters (float, boolean, integer, string) each get a request table of the
        // same shape: TUNING_VARIABLE_NAME → 1, TUNING_VARIABLE_VALUE → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_args$_Fields = new int[SystemConfiguration.setFloatTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_args$_Fields[SystemConfiguration.setFloatTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // A lookup of TUNING_VARIABLE_VALUE.ordinal() in this float table returns 2 when the
            // store succeeded.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFloatTuningVariable_args$_Fields[SystemConfiguration.setFloatTuningVariable_args._Fields.TUNING_VARIABLE_VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setBooleanTuningVariable replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_result$_Fields = new int[SystemConfiguration.setBooleanTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_result$_Fields[SystemConfiguration.setBooleanTuningVariable_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setBooleanTuningVariable requests: TUNING_VARIABLE_NAME → 1, TUNING_VARIABLE_VALUE → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_args$_Fields = new int[SystemConfiguration.setBooleanTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_args$_Fields[SystemConfiguration.setBooleanTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setBooleanTuningVariable_args$_Fields[SystemConfiguration.setBooleanTuningVariable_args._Fields.TUNING_VARIABLE_VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setIntegerTuningVariable replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_result$_Fields = new int[SystemConfiguration.setIntegerTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_result$_Fields[SystemConfiguration.setIntegerTuningVariable_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setIntegerTuningVariable requests: TUNING_VARIABLE_NAME → 1, TUNING_VARIABLE_VALUE → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_args$_Fields = new int[SystemConfiguration.setIntegerTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_args$_Fields[SystemConfiguration.setIntegerTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setIntegerTuningVariable_args$_Fields[SystemConfiguration.setIntegerTuningVariable_args._Fields.TUNING_VARIABLE_VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setStringTuningVariable replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_result$_Fields = new int[SystemConfiguration.setStringTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_result$_Fields[SystemConfiguration.setStringTuningVariable_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setStringTuningVariable requests: TUNING_VARIABLE_NAME → 1, TUNING_VARIABLE_VALUE → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_args$_Fields = new int[SystemConfiguration.setStringTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_args$_Fields[SystemConfiguration.setStringTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setStringTuningVariable_args$_Fields[SystemConfiguration.setStringTuningVariable_args._Fields.TUNING_VARIABLE_VALUE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getTuningVariable replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_result$_Fields = new int[SystemConfiguration.getTuningVariable_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_result$_Fields[SystemConfiguration.getTuningVariable_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_result$_Fields[SystemConfiguration.getTuningVariable_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getTuningVariable requests: TUNING_VARIABLE_NAME → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_args$_Fields = new int[SystemConfiguration.getTuningVariable_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getTuningVariable_args$_Fields[SystemConfiguration.getTuningVariable_args._Fields.TUNING_VARIABLE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // getNfsAcl replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_result$_Fields = new int[SystemConfiguration.getNfsAcl_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_result$_Fields[SystemConfiguration.getNfsAcl_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_result$_Fields[SystemConfiguration.getNfsAcl_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // The getNfsAcl request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNfsAcl_args$_Fields = new int[SystemConfiguration.getNfsAcl_args._Fields.values().length];
        // getAccessControlList replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_result$_Fields = new int[SystemConfiguration.getAccessControlList_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_result$_Fields[SystemConfiguration.getAccessControlList_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_result$_Fields[SystemConfiguration.getAccessControlList_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // The getAccessControlList request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getAccessControlList_args$_Fields = new int[SystemConfiguration.getAccessControlList_args._Fields.values().length];
        // setProtocolLogicalSystemSpaceReporting replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_result$_Fields = new int[SystemConfiguration.setProtocolLogicalSystemSpaceReporting_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_result$_Fields[SystemConfiguration.setProtocolLogicalSystemSpaceReporting_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setProtocolLogicalSystemSpaceReporting requests: PROTOCOL → 1, then
        // ENABLE_LOGICAL_REPORTING → 2 below.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_args$_Fields = new int[SystemConfiguration.setProtocolLogicalSystemSpaceReporting_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_args$_Fields[SystemConfiguration.setProtocolLogicalSystemSpaceReporting_args._Fields.PROTOCOL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // ENABLE_LOGICAL_REPORTING reads 2 only if PROTOCOL's store has run first, since the
            // case numbers come from this listing order.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setProtocolLogicalSystemSpaceReporting_args$_Fields[SystemConfiguration.setProtocolLogicalSystemSpaceReporting_args._Fields.ENABLE_LOGICAL_REPORTING.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setFilesystemSpaceVaaiThickSupportDisabled replies: only E → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_result$_Fields = new int[SystemConfiguration.setFilesystemSpaceVaaiThickSupportDisabled_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_result$_Fields[SystemConfiguration.setFilesystemSpaceVaaiThickSupportDisabled_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // setFilesystemSpaceVaaiThickSupportDisabled requests: DISABLE → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_args$_Fields = new int[SystemConfiguration.setFilesystemSpaceVaaiThickSupportDisabled_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setFilesystemSpaceVaaiThickSupportDisabled_args$_Fields[SystemConfiguration.setFilesystemSpaceVaaiThickSupportDisabled_args._Fields.DISABLE.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // deleteCustomUsedSpacePercentThreshold replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_result$_Fields = new int[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_result$_Fields[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_result$_Fields[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // deleteCustomUsedSpacePercentThreshold requests: ID → 1, FORCE → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_args$_Fields = new int[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_args$_Fields[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // FORCE gets 2 here because it is the second constant listed for this enum, while in
            // the setCustomUsedSpacePercentThreshold request table below it gets 3. Case numbers
            // are therefore local to one table and can't be compared across tables.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$deleteCustomUsedSpacePercentThreshold_args$_Fields[SystemConfiguration.deleteCustomUsedSpacePercentThreshold_args._Fields.FORCE.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setCustomUsedSpacePercentThreshold replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_result$_Fields = new int[SystemConfiguration.setCustomUsedSpacePercentThreshold_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_result$_Fields[SystemConfiguration.setCustomUsedSpacePercentThreshold_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_result$_Fields[SystemConfiguration.setCustomUsedSpacePercentThreshold_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // setCustomUsedSpacePercentThreshold requests are the only table with three entries: ID →
        // 1, USED_SPACE_PERCENT_THRESHOLD → 2, FORCE → 3.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_args$_Fields = new int[SystemConfiguration.setCustomUsedSpacePercentThreshold_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_args$_Fields[SystemConfiguration.setCustomUsedSpacePercentThreshold_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_args$_Fields[SystemConfiguration.setCustomUsedSpacePercentThreshold_args._Fields.USED_SPACE_PERCENT_THRESHOLD.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // Worked lookup: table[FORCE.ordinal()] yields 3. If this store failed with
            // NoSuchFieldError, entries 1 and 2 would still be set.
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$setCustomUsedSpacePercentThreshold_args$_Fields[SystemConfiguration.setCustomUsedSpacePercentThreshold_args._Fields.FORCE.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        // getFilesystemSpaceErrorInfo replies list only SUCCESS → 1, with no E entry.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceErrorInfo_result$_Fields = new int[SystemConfiguration.getFilesystemSpaceErrorInfo_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceErrorInfo_result$_Fields[SystemConfiguration.getFilesystemSpaceErrorInfo_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getFilesystemSpaceErrorInfo request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceErrorInfo_args$_Fields = new int[SystemConfiguration.getFilesystemSpaceErrorInfo_args._Fields.values().length];
        // getFilesystemSpaceConfiguration replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_result$_Fields = new int[SystemConfiguration.getFilesystemSpaceConfiguration_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_result$_Fields[SystemConfiguration.getFilesystemSpaceConfiguration_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_result$_Fields[SystemConfiguration.getFilesystemSpaceConfiguration_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // The getFilesystemSpaceConfiguration request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getFilesystemSpaceConfiguration_args$_Fields = new int[SystemConfiguration.getFilesystemSpaceConfiguration_args._Fields.values().length];
        // filesystemSupportsInlineCompression replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$filesystemSupportsInlineCompression_result$_Fields = new int[SystemConfiguration.filesystemSupportsInlineCompression_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$filesystemSupportsInlineCompression_result$_Fields[SystemConfiguration.filesystemSupportsInlineCompression_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The filesystemSupportsInlineCompression request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$filesystemSupportsInlineCompression_args$_Fields = new int[SystemConfiguration.filesystemSupportsInlineCompression_args._Fields.values().length];
        // getRawDiskSize replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_result$_Fields = new int[SystemConfiguration.getRawDiskSize_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_result$_Fields[SystemConfiguration.getRawDiskSize_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_result$_Fields[SystemConfiguration.getRawDiskSize_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getRawDiskSize requests: INDEX → 1. The raw-size lookups, unlike the usable-size ones,
        // list a request constant.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_args$_Fields = new int[SystemConfiguration.getRawDiskSize_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawDiskSize_args$_Fields[SystemConfiguration.getRawDiskSize_args._Fields.INDEX.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // getRawFlashSize replies: SUCCESS → 1, E → 2.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_result$_Fields = new int[SystemConfiguration.getRawFlashSize_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_result$_Fields[SystemConfiguration.getRawFlashSize_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_result$_Fields[SystemConfiguration.getRawFlashSize_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        // getRawFlashSize requests: INDEX → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_args$_Fields = new int[SystemConfiguration.getRawFlashSize_args._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getRawFlashSize_args$_Fields[SystemConfiguration.getRawFlashSize_args._Fields.INDEX.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // getUsableDiskSize replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableDiskSize_result$_Fields = new int[SystemConfiguration.getUsableDiskSize_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableDiskSize_result$_Fields[SystemConfiguration.getUsableDiskSize_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getUsableDiskSize request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableDiskSize_args$_Fields = new int[SystemConfiguration.getUsableDiskSize_args._Fields.values().length];
        // getUsableFlashSize replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableFlashSize_result$_Fields = new int[SystemConfiguration.getUsableFlashSize_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableFlashSize_result$_Fields[SystemConfiguration.getUsableFlashSize_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getUsableFlashSize request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getUsableFlashSize_args$_Fields = new int[SystemConfiguration.getUsableFlashSize_args._Fields.values().length];
        // getNumberOfHardDrives replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfHardDrives_result$_Fields = new int[SystemConfiguration.getNumberOfHardDrives_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfHardDrives_result$_Fields[SystemConfiguration.getNumberOfHardDrives_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getNumberOfHardDrives request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfHardDrives_args$_Fields = new int[SystemConfiguration.getNumberOfHardDrives_args._Fields.values().length];
        // getNumberOfFlashDrives replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfFlashDrives_result$_Fields = new int[SystemConfiguration.getNumberOfFlashDrives_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfFlashDrives_result$_Fields[SystemConfiguration.getNumberOfFlashDrives_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // The getNumberOfFlashDrives request table is left all zero.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$getNumberOfFlashDrives_args$_Fields = new int[SystemConfiguration.getNumberOfFlashDrives_args._Fields.values().length];
        // refreshPortmap replies: only SUCCESS → 1.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$refreshPortmap_result$_Fields = new int[SystemConfiguration.refreshPortmap_result._Fields.values().length];
        try {
            $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$refreshPortmap_result$_Fields[SystemConfiguration.refreshPortmap_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        // This is the last blank final to be assigned. No entries follow, so refreshPortmap
        // requests read 0 for every constant, and every field is now non-null.
        $SwitchMap$com$pelvemex$ipc$generated$SystemConfiguration$refreshPortmap_args$_Fields = new int[SystemConfiguration.refreshPortmap_args._Fields.values().length];
    }
}
