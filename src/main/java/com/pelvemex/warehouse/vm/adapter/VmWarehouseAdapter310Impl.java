/*
 * Copies v310 virtual machines into new v310 objects for the warehouse. The two-argument clone
 * creates an empty VirtualMachine and sets each listed property from the source's matching getter.
 * cloneList applies it to each element, and the one-argument clone calls it with deepCopy true.
 * The copy holds whatever each getter returns, and only the stat depends on the flag.
 */
package com.pelvemex.warehouse.vm.adapter;

import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.warehouse.WarehouseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Same-version adapter: source and target are both v310 virtual machines, copied field by field.
 */
public class VmWarehouseAdapter310Impl implements WarehouseAdapter<VirtualMachine, VirtualMachine> {
    @Override
    public VirtualMachine instantiate() {
        return new VirtualMachine();
    }

    @Override
    public List<VirtualMachine> instantiateList() {
        return new ArrayList<>();
    }

    /**
     * Builds a new VirtualMachine from the source's getters; the stats are carried over only on a
     * deep copy.
     */
    public VirtualMachine clone(VirtualMachine vm, boolean deepCopy) {
        // Properties not listed below are left as a new VirtualMachine has them.
        VirtualMachine copy = new VirtualMachine();
        copy.setSharedModeOfDisks(vm.getSharedModeOfDisks());
        copy.setIsLive(vm.getIsLive());
        copy.setVmware(vm.getVmware());
        copy.setReplication(vm.getReplication());
        copy.setSnapshot(vm.getSnapshot());
        copy.setTagCollections(vm.getTagCollections());
        copy.setQosConfig(vm.getQosConfig());
        copy.setComposition(vm.getComposition());
        copy.setSupportMode(vm.getSupportMode());
        copy.setDiskFormatDescription(vm.getDiskFormatDescription());
        copy.setPinnedType(vm.getPinnedType());
        copy.setIsDeleted(vm.getIsDeleted());
        copy.setTimeDeleted(vm.getTimeDeleted());
        copy.setLastConfigChangedTime(vm.getLastConfigChangedTime());
        copy.setPelvemexUuidAliasList(vm.getPelvemexUuidAliasList());
        copy.setServiceGroup(vm.getServiceGroup());
        copy.setVmstoreName(vm.getVmstoreName());
        copy.setVmstorePelvemexUuid(vm.getVmstorePelvemexUuid());
        copy.setProvisionedType(vm.getProvisionedType());
        copy.setPolicyErrors(vm.getPolicyErrors());
        copy.setMigration(vm.getMigration());
        copy.setAffinityRule(vm.getAffinityRule());
        copy.setHasSyncVmFileLevelRestoreDisks(vm.getHasSyncVmFileLevelRestoreDisk());
        copy.setUuid(vm.getUuid());
        copy.setLocalAlias(vm.getLocalAlias());
        copy.setLastUpdatedTime(vm.getLastUpdatedTime());
        // When deepCopy is false setStat is never called, so a shallow copy carries no statistics
        // from the source.
        if (deepCopy) {
            copy.setStat(vm.getStat());
        }
        return copy;
    }

    @Override
    public List<VirtualMachine> cloneList(List<VirtualMachine> list, boolean deepCopy) {
        // Keeps source order; an empty input list yields an empty result.
        List<VirtualMachine> copyList = new ArrayList<>();
        for (VirtualMachine fromVm : list) {
            copyList.add(clone(fromVm, deepCopy));
        }
        return copyList;
    }

    @Override
    public VirtualMachine clone(VirtualMachine vm) {
        // Defaults to a deep copy, so the stat is included.
        return clone(vm, true);
    }
}
