/*
 * Declares alert operations: paging through alerts with either the v110 or the v300 page types,
 * reading the filter scope, marking all alerts read or archived, updating chosen fields, and
 * building a download URL for an alert report.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Alerts;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.AlertFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.alerts.TgcExtApplianceAlert;

import java.util.List;
import java.util.Set;

public interface AlertBroker {

    /**
     * This overload takes the v110 page types plus a uuid and an inboxedItems flag, and, unlike
     * the v300 overload below, declares no checked exception.
     */
    Page getAlerts(String uuid, boolean inboxedItems, PageFilterSpec pageFilterSpec);

    /**
     * The v300 overload can throw UnsupportedApiException, so callers must handle it.
     */
    com.pelvemex.api.rest.v300.dto.Page getAlerts(com.pelvemex.api.rest.v300.dto.PageFilterSpec pageFilterSpec) throws UnsupportedApiException;

    AlertFilterScope getFilterScope() throws UnsupportedApiException;

    /**
     * Update the alerts
     *
     * @throws PelvemexException
     */
    void updateAlerts(Alerts alerts, Set<String> updatedFields) throws PelvemexException;

    void markAllRead() throws UnsupportedApiException, PelvemexException;

    void markAllArchived() throws UnsupportedApiException, PelvemexException;

    /**
     * This overload updates a list of TgcExtApplianceAlert beans and takes a field-name set, like
     * the Alerts overload above.
     */
    void updateAlerts(List<TgcExtApplianceAlert> alertsList, Set<String> fieldSet) throws UnsupportedApiException, PelvemexException;

    /**
     * Returns the URL as a String rather than the report itself.
     */
    String createAlertsListDownloadableUrl(AlertDownloadableReportFilter alertReportFilter) throws UnsupportedApiException, PelvemexException;
}
