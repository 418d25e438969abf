/*
 * Declares how VmStore records are listed, read, added, deleted and updated, plus building a
 * download URL for a VmStore list report.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.dto.domain.VmStore;
import com.pelvemex.api.rest.v300.dto.domain.beans.VMstoreDownloadableReportFilter;

import java.util.List;
import java.util.Set;

/**
 * Every method here declares PelvemexException.
 */
public interface VmStoreBroker {

    public abstract List<VmStore> getAllVmStoreList() throws PelvemexException;

    public abstract VmStore getVmStore(String uuid) throws PelvemexException;

    public abstract VmStore addVmStore(VmStore vmStore) throws PelvemexException;

    public abstract void deleteVmStore(String uuid) throws PelvemexException;

    /**
     * Takes the set of column names to update and returns a VmStore, while deleteVmStore returns
     * nothing.
     */
    public abstract VmStore updateVmStore(VmStore vmStore, Set<String> updateColumnsList) throws PelvemexException;
    
    /**
     * Returns the URL as a String, not the report contents.
     */
    public abstract String createVMstoreListDownloadableUrl(VMstoreDownloadableReportFilter vmStoreReportFilter) throws PelvemexException;
}
