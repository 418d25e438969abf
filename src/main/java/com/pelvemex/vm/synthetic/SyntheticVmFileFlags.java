/*
 * Gives each synthetic file the performance and working-set flags and the type other, set once at
 * construction.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;

public class SyntheticVmFileFlags extends VmFileFlags {

    public SyntheticVmFileFlags() {
        setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
        setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
        setType(VmFileFlags.Type.other);
    }
}
