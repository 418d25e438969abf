package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope;

/**
 * Every type here is the v300 Page or PageFilterSpec, and no method declares a checked exception.
 */
public interface VirtualDiskBroker {

    public CommonStatFilterScope getFilterScope(PageFilterSpec pageFilterSpec);

    public abstract Page getVDisks(PageFilterSpec pageFilterSpec);
 
    /**
     * Trend data needs both the VM UUID and the disk UUID.
     */
    public abstract Page getTrendData(String vmUUID, String diskUUID, PageFilterSpec pageFilterSpec);
    
    /**
     * To collect the trend data stats from the latest perf slice date
     *
     * @param vmUUID The UUID of the VM owning the VDisk
     * @param vDiskUUID The UUID of the VDisk to get trend data of
     * @param pageFilterSpec The filter specification used to construct pagination
     * @return Page
     */
    public abstract Page getLatestTrendData(String vmUUID, String vDiskUUID, PageFilterSpec pageFilterSpec);
}
