package com.pelvemex.vm.vcenter;

import com.pelvemex.vm.VirtualMachine;

/**
 * Builds VmPelvemexUuid values for a VM, either new or as a replacement for one judged wrong, with a
 * default value kept when none can be built.
 */
public interface PelvemexUuidProvider {

    /**
     * Creates {@link VmPelvemexUuid} instance out of the given
     * Virtual Machine instance.
     *
     * @param vm virtual machine instance
     * @param defaultValue value kept if no UUID can be built
     * @return VM Pelvemex UUID instance
     */
    VmPelvemexUuid createVmPelvemexUuid(VirtualMachine vm, String defaultValue);

    /**
     * Recreates and returns fixed VmPelvemexUuid.
     *
     * @param vm virtual machine instance
     * @param defaultValue value kept if no UUID can be built
     * @return vm Pelvemex UUID instance
     */
    VmPelvemexUuid regenerateVmPelvemexUuid(VirtualMachine vm, String defaultValue);
}
