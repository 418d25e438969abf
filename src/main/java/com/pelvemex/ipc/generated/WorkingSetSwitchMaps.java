/*
 * Holds fixed lookup tables for the working set calls' argument and result field enums, each
 * turning a constant's ordinal into a case number from 1, filled once during class initialization
 * with unassigned slots left at 0.
 */
package com.pelvemex.ipc.generated;

/**
 * Generated switch-maps for Working Set
 */
class WorkingSetSwitchMaps {
    // Each array maps a _Fields ordinal to its 1-based case label.
    static final int[] GET_EVICTION_HISTOGRAM_FOR_VMS_ARGS_FIELDS;
    static final int[] GET_EVICTION_HISTOGRAM_FOR_VMS_RESULT_FIELDS;
    static final int[] GET_DEFAULT_EVICTION_GROUP_HISTOGRAM_ARGS_FIELDS;
    /**
     * Created at its declaration, which runs before the static block, so the block can write
     * SUCCESS and E into it straight away.
     */
    static final int[] GET_DEFAULT_EVICTION_GROUP_HISTOGRAM_RESULT_FIELDS = new int[WorkingSet.getDefaultEvictionGroupHistogram_result._Fields.values().length];

    static {
        try {
            GET_DEFAULT_EVICTION_GROUP_HISTOGRAM_RESULT_FIELDS[WorkingSet.getDefaultEvictionGroupHistogram_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GET_DEFAULT_EVICTION_GROUP_HISTOGRAM_RESULT_FIELDS[WorkingSet.getDefaultEvictionGroupHistogram_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // This args enum gets no entries, so all of its slots stay 0.
        GET_DEFAULT_EVICTION_GROUP_HISTOGRAM_ARGS_FIELDS = new int[WorkingSet.getDefaultEvictionGroupHistogram_args._Fields.values().length];
        GET_EVICTION_HISTOGRAM_FOR_VMS_RESULT_FIELDS = new int[WorkingSet.getEvictionHistogramForVMs_result._Fields.values().length];
        try {
            GET_EVICTION_HISTOGRAM_FOR_VMS_RESULT_FIELDS[WorkingSet.getEvictionHistogramForVMs_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            GET_EVICTION_HISTOGRAM_FOR_VMS_RESULT_FIELDS[WorkingSet.getEvictionHistogramForVMs_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        GET_EVICTION_HISTOGRAM_FOR_VMS_ARGS_FIELDS = new int[WorkingSet.getEvictionHistogramForVMs_args._Fields.values().length];
        try {
            // VM_PELVEMEX_IDS is the only mapped constant here; if it is absent at run time the
            // caught error leaves this table all zeros.
            GET_EVICTION_HISTOGRAM_FOR_VMS_ARGS_FIELDS[WorkingSet.getEvictionHistogramForVMs_args._Fields.VM_PELVEMEX_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
