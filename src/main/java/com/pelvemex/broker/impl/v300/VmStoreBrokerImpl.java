/*
 * Provides the version 300 broker for VmStore entities, which the v300 factory returns for the
 * VMSTORE type code. As written, every lookup, search, list, add, update and download-URL method
 * returns null, and the delete method does nothing, so callers get no VmStore data through it.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.broker.VmStoreBroker;
import com.pelvemex.api.rest.v300.dto.domain.VmStore;
import com.pelvemex.api.rest.v300.dto.domain.beans.VMstoreDownloadableReportFilter;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * VmStore broker impl.
 */
public class VmStoreBrokerImpl extends BaseManagedEntityBroker<VmStore> implements VmStoreBroker {

	/**
	 * Entry point from the generic managed-entity broker contract; like getVmStore, it returns
	 * null whatever UUID is passed.
	 */
	@Override
	public VmStore getManagedEntity(Uuid meUuid) throws PelvemexException {
		return null;
	}

	@Override
	public List<VmStore> searchManagedEntities(MultivaluedMap<String, String> queryParams) {
		return null;
	}

	@Override
	public List<VmStore> getAllVmStoreList() throws PelvemexException {
		return null;
	}

	@Override
	public VmStore getVmStore(String vmStoreUuid) throws PelvemexException {
		return null;
	}

	@Override
	public VmStore addVmStore(VmStore vmStore) throws PelvemexException {
		return null;
	}

	@Override
	public void deleteVmStore(String vmStoreUuid) throws PelvemexException {
	}

	@Override
	public VmStore updateVmStore(VmStore vmStore, Set<String> propertiesToBeUpdated) throws PelvemexException {
		return null;
	}

	@Override
	public String createVMstoreListDownloadableUrl(VMstoreDownloadableReportFilter args) throws PelvemexException {
		return null;
	}

}
