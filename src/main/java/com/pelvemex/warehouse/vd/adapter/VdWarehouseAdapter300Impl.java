/*
 * Adapts v310 virtual disks into v110 VirtualDisk objects for the warehouse, and supplies empty
 * v110 instances and lists. Both clone overloads delegate to VDAdapter.adaptVDFrom310to110, and
 * cloneList converts each element in order into a new list.
 */
package com.pelvemex.warehouse.vd.adapter;

import com.pelvemex.api.rest.adapter.dto.domain.VDAdapter;
import com.pelvemex.api.rest.v110.dto.domain.VirtualDisk;
import com.pelvemex.warehouse.WarehouseAdapter;

import java.util.ArrayList;
import java.util.List;

public class VdWarehouseAdapter300Impl implements WarehouseAdapter<VirtualDisk, com.pelvemex.api.rest.v310.dto.domain.VirtualDisk> {
    @Override
    public VirtualDisk instantiate() {
        return new VirtualDisk();
    }

    @Override
    public List<VirtualDisk> instantiateList() {
        return new ArrayList<>();
    }

    public VirtualDisk clone(com.pelvemex.api.rest.v310.dto.domain.VirtualDisk vdisk,  boolean deepCopy) {
        return VDAdapter.adaptVDFrom310to110(vdisk, deepCopy);
    }

    @Override
    public List<VirtualDisk> cloneList(List<com.pelvemex.api.rest.v310.dto.domain.VirtualDisk> list, boolean deepCopy) {
        // A null input list throws NullPointerException at the loop, and an empty one yields a new
        // empty list.
        List<VirtualDisk> copyList = new ArrayList<>();
        for (com.pelvemex.api.rest.v310.dto.domain.VirtualDisk fromVdisk : list) {
            copyList.add(clone(fromVdisk, deepCopy));
        }
        return copyList;
    }

    @Override
    public VirtualDisk clone(com.pelvemex.api.rest.v310.dto.domain.VirtualDisk vdisk) {
        // Passes true, so this behaves the same as clone(vdisk, true).
        return VDAdapter.adaptVDFrom310to110(vdisk, true);
    }
}
