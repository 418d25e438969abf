/*
 * Extends the v110 alert broker with the v300 AlertBroker operations for paging, bulk updates,
 * filter scope, marking all alerts read or archived, and downloadable report links. Each of these
 * six v300 methods throws UnsupportedApiException without reading its arguments, while operations
 * not overridden here keep their inherited v110 behaviour.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v300.broker.AlertBroker;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.AlertFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.TgcExtApplianceAlert;

import java.util.List;
import java.util.Set;

public class AlertBrokerImpl extends com.pelvemex.broker.impl.v110.AlertBrokerImpl implements AlertBroker {

    @Override
    public Page getAlerts(PageFilterSpec params) throws UnsupportedApiException {
        throw new UnsupportedApiException();
    }

    /**
     * Throws before touching the alerts list or the property set, so no alert is changed and
     * nothing is partially applied.
     */
    @Override
    public void updateAlerts(List<TgcExtApplianceAlert> alerts, Set<String> propertiesToBeUpdated)
            throws UnsupportedApiException, PelvemexException {
        throw new UnsupportedApiException();
    }

    @Override
    public AlertFilterScope getFilterScope() throws UnsupportedApiException {
        throw new UnsupportedApiException();
    }

    @Override
    public void markAllRead() throws UnsupportedApiException {
        throw new UnsupportedApiException();
    }

    @Override
    public void markAllArchived() throws UnsupportedApiException {
        throw new UnsupportedApiException();
    }

    /**
     * No URL is produced; the exception is the only outcome for any filter, including null.
     */
    @Override
    public String createAlertsListDownloadableUrl(AlertDownloadableReportFilter config)
            throws UnsupportedApiException, PelvemexException {
        throw new UnsupportedApiException();
    }
}
