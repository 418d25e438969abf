package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;

/**
 * No method here declares a checked exception.
 */
public interface VirtualDiskBroker {

    public Page getVDisks(PageFilterSpec pageFilterParams);

    /**
     * Trend queries take the VM UUID and the virtual disk UUID together with the filter spec.
     */
    public Page getTrendData(
            String vmUuid,
            String vdiskUuid,
            PageFilterSpec pageFilterParams);

    public Page getLatestTrendData(
            String vmUuid,
            String vdiskUuid,
            PageFilterSpec pageFilterParams);

}
