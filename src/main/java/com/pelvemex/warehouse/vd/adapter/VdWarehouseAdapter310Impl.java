/*
 * Copies v310 VirtualDisk objects field by field into new v310 instances for the warehouse, and
 * supplies empty instances and lists. cloneList builds a new list by calling the two-argument
 * clone on each element in order. Within that clone, the deepCopy flag only decides whether the
 * stat value is carried over, and every other listed field is set in either case.
 */
package com.pelvemex.warehouse.vd.adapter;

import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.warehouse.WarehouseAdapter;

import java.util.ArrayList;
import java.util.List;

public class VdWarehouseAdapter310Impl implements WarehouseAdapter<VirtualDisk, VirtualDisk> {
    @Override
    public VirtualDisk instantiate() {
        return new VirtualDisk();
    }

    @Override
    public List<VirtualDisk> instantiateList() {
        return new ArrayList<>();
    }

    public VirtualDisk clone(VirtualDisk vdisk,  boolean deepCopy) {
        // A null vdisk throws NullPointerException on the first getter call.
        VirtualDisk copy = new VirtualDisk();
        copy.setDatastoreUuid(vdisk.getDatastoreUuid());
        copy.setInstanceUuid(vdisk.getInstanceUuid());
        copy.setIsAutoAligned(vdisk.getIsAutoAligned());
        copy.setIsPinned(vdisk.getIsPinned());
        copy.setIsSynthetic(vdisk.getIsSynthetic());
        copy.setIsDiskDrive(vdisk.getIsDiskDrive());
        copy.setLastUpdatedTime(vdisk.getLastUpdatedTime());
        copy.setLocalAlias(vdisk.getLocalAlias());
        copy.setName(vdisk.getName());
        copy.setDisplayName(vdisk.getDisplayName());
        copy.setPath(vdisk.getPath());
        copy.setUuid(vdisk.getUuid());
        copy.setVmName(vdisk.getVmName());
        copy.setVmUuid(vdisk.getVmUuid());
        copy.setTypeDescription(vdisk.getTypeDescription());
        // With deepCopy false, stat keeps whatever value a newly constructed VirtualDisk starts
        // with.
        if (deepCopy) {
            copy.setStat(vdisk.getStat());
        }
        copy.setSyncVmConfig(vdisk.getSyncVmConfig());
        copy.setSharedMode(vdisk.getSharedMode());
        return copy;
    }

    @Override
    public List<VirtualDisk> cloneList(List<VirtualDisk> list, boolean deepCopy) {
        // A null input list throws NullPointerException at the loop, and an empty one yields a new
        // empty list.
        List<VirtualDisk> copyList = new ArrayList<>();
        for (VirtualDisk fromVdisk : list) {
            copyList.add(clone(fromVdisk, deepCopy));
        }
        return copyList;
    }

    @Override
    public VirtualDisk clone(VirtualDisk entity) {
        return null;
    }
}
