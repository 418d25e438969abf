/*
 * Turns v310 virtual machines into v300 ones for the warehouse. instantiate and instantiateList
 * make empty v300 targets. Both clone forms and cloneList pass each VM to
 * VMAdapter.adaptVMFrom310to300, handing on the deep-copy flag.
 */
package com.pelvemex.warehouse.vm.adapter;

import com.pelvemex.api.rest.adapter.dto.domain.VMAdapter;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.warehouse.WarehouseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts v310 virtual machines into v300 VirtualMachine objects; the conversion itself is left to
 * VMAdapter.
 */
public class VmWarehouseAdapter300Impl implements WarehouseAdapter<VirtualMachine, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine> {
    @Override
    public VirtualMachine instantiate() {
        return new VirtualMachine();
    }

    @Override
    public List<VirtualMachine> instantiateList() {
        return new ArrayList<>();
    }

    /**
     * cloneList calls this two-argument form for each element, so the caller's deepCopy choice
     * reaches VMAdapter unchanged.
     */
    public VirtualMachine clone(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm, boolean deepCopy) {
        return VMAdapter.adaptVMFrom310to300(vm, deepCopy);
    }

    @Override
    public List<VirtualMachine> cloneList(List<com.pelvemex.api.rest.v310.dto.domain.VirtualMachine> list, boolean deepCopy) {
        // Builds a new list in source order, one converted VM per input; an empty input gives an
        // empty result.
        List<VirtualMachine> copyList = new ArrayList<>();
        for (com.pelvemex.api.rest.v310.dto.domain.VirtualMachine fromVm : list) {
            copyList.add(clone(fromVm, deepCopy));
        }
        return copyList;
    }

    /**
     * The single-argument form always requests a deep copy.
     */
    @Override
    public VirtualMachine clone(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm) {
        return VMAdapter.adaptVMFrom310to300(vm, true);
    }
}
