/*
 * Builds fixed lookup tables, one per argument or result field enum of the virtual machine
 * management calls, that turn a field constant's ordinal into a small case number starting at 1.
 * Each array is sized from its enum's values().length and filled once while the class initializes,
 * so readers only index it with ordinal() afterwards. Slots for constants never assigned keep the
 * default 0, which no label uses, so a lookup on them falls through to no case.
 */
package com.pelvemex.ipc.generated;

/**
 * Generated switch-maps for Virtual Machine Management
 */
class VirtualMachineManagementSwitchMaps {
    // Each array maps a _Fields ordinal to its 1-based case label.
    static final int[] UPDATE_VIRTUAL_MACHINES_ARGS_FIELDS;
    static final int[] UPDATE_VIRTUAL_MACHINES_RESULT_FIELDS;
    static final int[] ALL_VMS_UPDATED_ARGS_FIELDS;
    static final int[] ALL_VMS_UPDATED_RESULT_FIELDS;
    static final int[] DELETE_VM_ARGS_FIELDS;
    static final int[] DELETE_VM_RESULT_FIELDS;
    static final int[] VM_INFO_ARGS_FIELDS;
    static final int[] VM_INFO_RESULT_FIELDS;
    static final int[] ALL_QOS_PRINCIPALS_ARGS_FIELDS;
    static final int[] ALL_QOS_PRINCIPALS_RESULT_FIELDS;
    static final int[] ALL_VIRTUAL_MACHINES_ARGS_FIELDS;
    static final int[] ALL_VIRTUAL_MACHINES_RESULT_FIELDS;
    static final int[] CREATE_EMPTY_VM_ARGS_FIELDS;
    static final int[] CREATE_EMPTY_VM_RESULT_FIELDS;
    static final int[] CREATE_VM_FROM_FILE_ARGS_FIELDS;
    static final int[] CREATE_VM_FROM_FILE_RESULT_FIELDS;
    static final int[] UPDATE_VM_QOS_ARGS_FIELDS;
    /**
     * Unlike the rest, this table is created at its declaration, which runs before the static
     * block; no entry is ever written into it, so every slot stays 0.
     */
    static final int[] UPDATE_VM_QOS_RESULT_FIELDS = new int[VirtualMachineManagement.updateVmQos_result._Fields.values().length];

    static {
        // Sizing by values().length makes every ordinal from 0 to length minus 1 a valid index, so
        // the writes below cannot go out of bounds.
        UPDATE_VM_QOS_ARGS_FIELDS = new int[VirtualMachineManagement.updateVmQos_args._Fields.values().length];
        try {
            // Each write sits in its own try so that, if the constant is not present in the enum
            // loaded at run time, the NoSuchFieldError is dropped, that slot keeps 0, and the
            // later entries are still filled.
            UPDATE_VM_QOS_ARGS_FIELDS[VirtualMachineManagement.updateVmQos_args._Fields.INSTANCEID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Labels follow listing order, not ordinals: whatever ordinal MIN_NORMALIZED_IOPS has,
            // its slot holds 2, so a switch on this array keeps matching the right constant if the
            // enum's constants are reordered.
            UPDATE_VM_QOS_ARGS_FIELDS[VirtualMachineManagement.updateVmQos_args._Fields.MIN_NORMALIZED_IOPS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            UPDATE_VM_QOS_ARGS_FIELDS[VirtualMachineManagement.updateVmQos_args._Fields.MAX_NORMALIZED_IOPS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // No assignments follow for this result enum, so the array is all zeros and any lookup
        // through it matches no numbered case.
        CREATE_VM_FROM_FILE_RESULT_FIELDS = new int[VirtualMachineManagement.createVmFromFile_result._Fields.values().length];
        CREATE_VM_FROM_FILE_ARGS_FIELDS = new int[VirtualMachineManagement.createVmFromFile_args._Fields.values().length];
        try {
            CREATE_VM_FROM_FILE_ARGS_FIELDS[VirtualMachineManagement.createVmFromFile_args._Fields.PELVEMEX_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CREATE_VM_FROM_FILE_ARGS_FIELDS[VirtualMachineManagement.createVmFromFile_args._Fields.FILE_PATH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        CREATE_EMPTY_VM_RESULT_FIELDS = new int[VirtualMachineManagement.createEmptyVm_result._Fields.values().length];
        CREATE_EMPTY_VM_ARGS_FIELDS = new int[VirtualMachineManagement.createEmptyVm_args._Fields.values().length];
        try {
            CREATE_EMPTY_VM_ARGS_FIELDS[VirtualMachineManagement.createEmptyVm_args._Fields.PELVEMEX_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        ALL_VIRTUAL_MACHINES_RESULT_FIELDS = new int[VirtualMachineManagement.allVirtualMachines_result._Fields.values().length];
        try {
            ALL_VIRTUAL_MACHINES_RESULT_FIELDS[VirtualMachineManagement.allVirtualMachines_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        ALL_VIRTUAL_MACHINES_ARGS_FIELDS = new int[VirtualMachineManagement.allVirtualMachines_args._Fields.values().length];
        ALL_QOS_PRINCIPALS_RESULT_FIELDS = new int[VirtualMachineManagement.allQosPrincipals_result._Fields.values().length];
        try {
            ALL_QOS_PRINCIPALS_RESULT_FIELDS[VirtualMachineManagement.allQosPrincipals_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALL_QOS_PRINCIPALS_RESULT_FIELDS[VirtualMachineManagement.allQosPrincipals_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        ALL_QOS_PRINCIPALS_ARGS_FIELDS = new int[VirtualMachineManagement.allQosPrincipals_args._Fields.values().length];
        VM_INFO_RESULT_FIELDS = new int[VirtualMachineManagement.vmInfo_result._Fields.values().length];
        try {
            VM_INFO_RESULT_FIELDS[VirtualMachineManagement.vmInfo_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            VM_INFO_RESULT_FIELDS[VirtualMachineManagement.vmInfo_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        VM_INFO_ARGS_FIELDS = new int[VirtualMachineManagement.vmInfo_args._Fields.values().length];
        try {
            VM_INFO_ARGS_FIELDS[VirtualMachineManagement.vmInfo_args._Fields.VM_PELVEMEX_IDS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Numbers are per table, not per field name: E gets 1 here because it is the only entry,
        // while in vmInfo_result it gets 2 after SUCCESS.
        DELETE_VM_RESULT_FIELDS = new int[VirtualMachineManagement.deleteVm_result._Fields.values().length];
        try {
            DELETE_VM_RESULT_FIELDS[VirtualMachineManagement.deleteVm_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        DELETE_VM_ARGS_FIELDS = new int[VirtualMachineManagement.deleteVm_args._Fields.values().length];
        try {
            DELETE_VM_ARGS_FIELDS[VirtualMachineManagement.deleteVm_args._Fields.PELVEMEX_ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        ALL_VMS_UPDATED_RESULT_FIELDS = new int[VirtualMachineManagement.allVmsUpdated_result._Fields.values().length];
        try {
            ALL_VMS_UPDATED_RESULT_FIELDS[VirtualMachineManagement.allVmsUpdated_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALL_VMS_UPDATED_RESULT_FIELDS[VirtualMachineManagement.allVmsUpdated_result._Fields.E.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // As with the other args tables given no entries, indexing this one by any ordinal is in
        // range and reads 0.
        ALL_VMS_UPDATED_ARGS_FIELDS = new int[VirtualMachineManagement.allVmsUpdated_args._Fields.values().length];
        UPDATE_VIRTUAL_MACHINES_RESULT_FIELDS = new int[VirtualMachineManagement.updateVirtualMachines_result._Fields.values().length];
        try {
            UPDATE_VIRTUAL_MACHINES_RESULT_FIELDS[VirtualMachineManagement.updateVirtualMachines_result._Fields.E.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        UPDATE_VIRTUAL_MACHINES_ARGS_FIELDS = new int[VirtualMachineManagement.updateVirtualMachines_args._Fields.values().length];
        try {
            // Every blank final array must be assigned exactly once before the block ends, so the
            // order of these allocations can change but none may be dropped or repeated.
            UPDATE_VIRTUAL_MACHINES_ARGS_FIELDS[VirtualMachineManagement.updateVirtualMachines_args._Fields.UPDATES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
