/*
 * Declares listing, single lookup, adding, deleting and field-restricted updating of VmStore
 * objects keyed by UUID Strings; add and update return a VmStore, and every method may throw
 * PelvemexException.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.VmStore;

import java.util.List;
import java.util.Set;

public interface VmStoreBroker {

    public List<VmStore> getAllVmStoreList() throws PelvemexException;

    public VmStore getVmStore(String vmStoreUuid) throws PelvemexException;

    public VmStore addVmStore(VmStore vmStore) throws PelvemexException;

    public void deleteVmStore(String vmStoreUuid) throws PelvemexException;

    public VmStore updateVmStore(VmStore vmStore, Set<String> fields) throws PelvemexException;

}
