package com.pelvemex.vm.vcenter;

import com.pelvemex.vm.VirtualMachine;

/**
 * Builds VmPelvemexUuid values for a VM, either from a given UUID or as a replacement for one judged
 * wrong.
 */
public interface PelvemexUuidProvider {

    /**
     * Creates {@link VmPelvemexUuid} instance out of the given Pelvemex UUID
     * and Virtual Machine instance.
     *
     * @param vm virtual machine instance
     * @param pelvemexUuid current UUID
     * @return VM Pelvemex UUID instance
     */
    VmPelvemexUuid createVmPelvemexUuid(VirtualMachine vm, String pelvemexUuid);

    /**
     * Recreates and returns fixed VmPelvemexUuid.
     *
     * @param vm virtual machine instance
     * @param badUuid wrong uuid
     * @return vm Pelvemex UUID instance
     */
    VmPelvemexUuid regenerateVmPelvemexUuid(VirtualMachine vm, String badUuid);
}
