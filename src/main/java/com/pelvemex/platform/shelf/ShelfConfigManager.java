package com.pelvemex.platform.shelf;

import com.pelvemex.api.rest.v310.dto.ShelfActivationException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.ExpansionEntry;
import com.pelvemex.platform.shelf.model.ShelfConfig;
import com.pelvemex.platform.shelf.model.ShelfConfigException;

import java.util.List;

/**
 * Operations to add, list and delete activated shelves and to expand capacity. Implementations may
 * throw when platform or persistence calls fail.
 */
public interface ShelfConfigManager {

    public void addShelf(String logicalId, boolean overwrite) throws ShelfConfigException, ShelfActivationException;

    /**
     * Returns the platform's error info, which may be null.
     */
    public AddCapacityErrorInfo expandCapacity(boolean overwrite) throws PelvemexException;

    // get the expansion history information
    public List<ExpansionEntry> getExpansionHistory() throws PelvemexException;

    // get the list of activated shelf configuration
    public List<ShelfConfig> getActivatedShelves();

    // delete the activated shelf configuration of a given logical Id
    public void deleteShelf(String logicalId) throws ShelfConfigException;

    public boolean isMissingActiveShelves();

    public void logDebugMessage(String msg);
}
