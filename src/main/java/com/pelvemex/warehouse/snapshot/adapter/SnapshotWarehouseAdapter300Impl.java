/*
 * Warehouse adapter whose source type is the v310 snapshot DTO and whose result type is the v110
 * snapshot DTO.
 */
package com.pelvemex.warehouse.snapshot.adapter;

import com.pelvemex.api.rest.adapter.dto.domain.SnapshotAdapter;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.warehouse.WarehouseAdapter;

import java.util.List;

public class SnapshotWarehouseAdapter300Impl implements WarehouseAdapter<Snapshot, com.pelvemex.api.rest.v310.dto.domain.Snapshot> {

    @Override
    public List<Snapshot> cloneList(List<com.pelvemex.api.rest.v310.dto.domain.Snapshot> sourceList, boolean deepCopy) {
        return null;
    }

    @Override
    public Snapshot instantiate() {
        return null;
    }

    @Override
    public List<Snapshot> instantiateList() {
        return null;
    }

    @Override
    public Snapshot clone(com.pelvemex.api.rest.v310.dto.domain.Snapshot snapshot) {
        // Conversion is handed entirely to SnapshotAdapter.adaptSnapshotFrom310to110; no fields
        // are copied or adjusted here.
        return SnapshotAdapter.adaptSnapshotFrom310to110(snapshot);
    }
}
