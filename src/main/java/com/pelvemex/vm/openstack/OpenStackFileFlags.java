/*
 * Builds the flags for an OpenStack file: it records the given type, then sets the performance,
 * provisioned-size and working-set flags on every instance.
 */
package com.pelvemex.vm.openstack;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;

public class OpenStackFileFlags extends VmFileFlags {

    public OpenStackFileFlags(Type type) {
        super();
        setType(type);
        setFlags();

    }

    private void setFlags() {
        super.setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
        super.setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
        super.setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
    }

}
