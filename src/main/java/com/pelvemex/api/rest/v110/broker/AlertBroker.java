package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;

import java.util.Set;

public interface AlertBroker {

    /**
     * Neither getAlerts overload declares PelvemexException, so implementations can signal failure
     * only through unchecked exceptions.
     */
    public Page getAlerts(
            String uuid,
            boolean inboxedItems,
            PageFilterSpec pageFilterParams);

    public Page getAlerts(PageFilterSpec pageFilterParams);

    public void updateAlerts(Alerts alerts, Set<String> fields) throws PelvemexException;

}
