/*
 * Answers every vmstore request of this API version, including the generic managed-entity lookup
 * and search from BaseManagedEntityBroker, by throwing an exception built from HTTP status 500 and
 * the REQ_NOT_SUPPORTED_BY_API_SERVER error code. No method reads its arguments or keeps state, so
 * call order does not matter, and callers never receive a VmStore, a list or an update result from
 * this class.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.VmStoreBroker;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.VmStore;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Implementation of all vmstores related operation in the rest APIs.
 */
public class VmStoreBrokerImpl extends BaseManagedEntityBroker<VmStore> implements VmStoreBroker {

    @Override
    public List<VmStore> getAllVmStoreList() throws PelvemexException {
        // The helper returns the exception rather than throwing it, so this throw statement is
        // what ends the call; each method below follows the same pattern.
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public VmStore getVmStore(String vmStoreUuid) throws PelvemexException {
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public VmStore addVmStore(VmStore vmStore) throws PelvemexException {
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public void deleteVmStore(String vmStoreUuid) throws PelvemexException {
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public VmStore updateVmStore(VmStore vmStore, Set<String> propertiesToBeUpdated) throws PelvemexException {
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public VmStore getManagedEntity(Uuid meUuid) throws PelvemexException {
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }

    @Override
    public List<VmStore> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        // This override declares no checked exceptions, so the language requires the exception
        // produced by createWebAppExceptionFromStatus to be unchecked, and the other methods throw
        // that same kind despite declaring PelvemexException.
        throw Resource.createWebAppExceptionFromStatus(Response.Status.INTERNAL_SERVER_ERROR,
                ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER);
    }
}
