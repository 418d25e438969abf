package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;

/**
 * No method here declares a checked exception.
 */
public interface VirtualDiskBroker {

    public Page getVDisks(PageFilterSpec pageFilterParams);

    /**
     * Trend queries take the vmxPath and the VM UUID together with the filter spec.
     */
    public Page getTrendData(
            String vmxPath,
            String vmUuid,
            PageFilterSpec pageFilterParams);

    public Page getLatestTrendData(
            String vmxPath,
            String vmUuid,
            PageFilterSpec pageFilterParams);

}
