/*
 * Implements VmStoreBroker without any behavior. The list, get, add and update methods return
 * null, deleteVmStore does nothing, and the downloadable-URL and passthrough methods throw
 * UnsupportedOperationException whatever the arguments.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.client.PelvemexHttpResponse;
import com.pelvemex.api.rest.v310.broker.VmStoreBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VmStore;
import com.pelvemex.api.rest.v310.dto.domain.beans.VMstoreDownloadableReportFilter;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class VmStoreBrokerImpl implements VmStoreBroker {

	@Override
	public List<VmStore> getAllVmStoreList() throws PelvemexException {
		// Returns null rather than an empty list, so callers must handle null.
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
	public void deleteVmStore(String vmStoreUuid) throws PelvemexException,
			ResourceNotFoundException {
	}

	@Override
	public VmStore updateVmStore(String vmStoreUuid, VmStore vmStore,
			Set<String> propertiesToBeUpdated) throws PelvemexException,
			ResourceNotFoundException {
		// The set of properties to update is not consulted, and null is returned for any uuid or
		// payload.
		return null;
	}

	@Override
    public String createVMstoreListDownloadableUrl(VMstoreDownloadableReportFilter filter) throws PelvemexException {
		throw new UnsupportedOperationException();
	}

	@Override
	public PelvemexHttpResponse performApiPassthrough(HttpServletRequest req, String vmStoreUuid, String api, String methodType) throws PelvemexException {
		// No request data is read before the exception is thrown.
		throw new UnsupportedOperationException();
	}
}
