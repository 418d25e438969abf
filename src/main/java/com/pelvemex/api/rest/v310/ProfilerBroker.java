package com.pelvemex.api.rest.v310;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;

/**
 * Abstractions to describe and retrieve profiler stats.
 */
public interface ProfilerBroker {

    /**
     * Returns the phase timing stats for the given page filter.
     *
     * @return
     *  list of stats
     */
    Page getPhaseTimingStats(PageFilterSpec pageFilterSpec)
    throws ValidationException, Page.PaginationException, PelvemexException;
}
