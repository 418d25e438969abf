/*
 * Declares virtual-disk queries driven by a VirtualDiskFilterSpec, which return a filter scope or
 * Pages of disks and trend data. It also declares pinning and unpinning one disk in flash, named
 * by VM id and disk id.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope;

public interface VirtualDiskBroker {
    CommonStatFilterScope getFilterScope(VirtualDiskFilterSpec filterSpec);

    /**
     * Within this interface, only this query declares Page.PaginationException.
     */
    Page getVDisks(VirtualDiskFilterSpec filterSpec) throws Page.PaginationException;

    Page getTrendData(String vmUuid, String vDiskUuid, VirtualDiskFilterSpec filterSpec);

    Page getLatestTrendData(String vmUuid, String vDiskUuid, VirtualDiskFilterSpec filterSpec);

    /**
     * Pinning declares PelvemexException; the trend queries declare no checked exception.
     */
    void pinVDInFlash(String vmId, String vDiskId) throws PelvemexException;

    void unpinVDInFlash(String vmId, String vDiskId) throws PelvemexException;
}
