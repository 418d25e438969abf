package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.client.PelvemexHttpResponse;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VmStore;
import com.pelvemex.api.rest.v310.dto.domain.beans.VMstoreDownloadableReportFilter;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface VmStoreBroker {
    List<VmStore> getAllVmStoreList() throws PelvemexException;

    /**
     * Declares only PelvemexException; delete and update also declare ResourceNotFoundException.
     */
    VmStore getVmStore(String uuid) throws PelvemexException;

    /**
     * Adds vmstore to the VM controller's inventory.
     *
     * @param vmstore
     *            the vmstore.
     * @return vmstore
     */
    VmStore addVmStore(VmStore vmstore) throws PelvemexException;

    /**
     * Deletes a vmstore from the system.
     *
     * @param uuid
     *            The UUID referencing an existing vmstore in the system. A valid uuid must be provided.
     */
    void deleteVmStore(String uuid) throws PelvemexException, ResourceNotFoundException;

    /**
     * Only the fields named in fieldNames are meant to be applied; the uuid is passed apart from
     * the vmstore object.
     */
    VmStore updateVmStore(String uuid, VmStore vmstore, Set<String> fieldNames) throws PelvemexException, ResourceNotFoundException;

    String createVMstoreListDownloadableUrl(VMstoreDownloadableReportFilter filter) throws PelvemexException;

    /**
     * The target vmstore is given by uuid. The API path and HTTP method are passed separately
     * from the servlet request.
     */
    PelvemexHttpResponse performApiPassthrough(HttpServletRequest request, String vmStoreUuid,
            String api, String methodType) throws PelvemexException;
}
