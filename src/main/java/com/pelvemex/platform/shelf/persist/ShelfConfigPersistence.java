/*
 * Read and delete access to the persisted active shelves; deleting a shelf also records the
 * current RAID group UUIDs.
 */
package com.pelvemex.platform.shelf.persist;

import com.pelvemex.platform.shelf.model.ShelfConfig;
import com.pelvemex.platform.shelf.model.ShelfConfigException;

import java.util.List;

public interface ShelfConfigPersistence {
    public List<ShelfConfig> getActivatedShelves();

    public ShelfConfig getShelfConfigById(String logicalId);

    public void deleteShelf(String logicalId, List<Long> raidGroupUuids) throws ShelfConfigException;
}
