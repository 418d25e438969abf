package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

public interface ComputeResourceBroker {
	/**
	 * Paged like AlertBroker.getAlerts, but a filter error surfaces as PelvemexException rather than
	 * Page.PaginationException.
	 */
	Page getComputeResources(PageFilterSpec filterSpec)
			throws PelvemexException;
}
