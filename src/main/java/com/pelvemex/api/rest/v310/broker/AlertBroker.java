package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.AlertFilterSpec;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.dto.domain.NotificationPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.AlertDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.AlertFilterScope;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This interface provides methods to manipulate {@link Alert}s.
 */
public interface AlertBroker {

    /**
     * Gets paged alerts based on the filtering criteria supplied in the request.
     *
     * @return Paged result
     * @throws Page.PaginationException If the filterSpec is not valid
     */
    Page getAlerts(AlertFilterSpec filterSpec) throws Page.PaginationException;

    /**
     * This is a bulk method and can be used to archive/un-archive or mark read/un-read multiple alerts at once.
     *
     * @param alerts Alerts with their new values
     * @param propertiesToBeUpdated Fields to be updated. Must specify at least one field
     * @throws PelvemexException if any error occurs
     */
    void updateAlerts(List<Alert> alerts, Set<String> propertiesToBeUpdated) throws PelvemexException;

    /**
     * Return the filter object values that be been seen, useful to populate filter dropdowns
     */
    AlertFilterScope getFilterScope() throws UnsupportedApiException;

    /**
     * Mark all alerts as read.
     */
    void markAllRead() throws UnsupportedApiException, PelvemexException;

    /**
     * Mark all alerts as archived.
     */
    void markAllArchived() throws UnsupportedApiException, PelvemexException;

    /**
     * Filters with AlertDownloadableReportFilter, not the AlertFilterSpec used by getAlerts.
     * Returns the download location as a String instead of the alerts themselves. Can throw
     * UnsupportedApiException as well as PelvemexException.
     */
    String createAlertsListDownloadableUrl(AlertDownloadableReportFilter filterSpec) throws UnsupportedApiException, PelvemexException;

    /**
     * Creates a policy.
     */
    NotificationPolicy createPolicy(NotificationPolicy notificationPolicy) throws ValidationException, PelvemexException;

    /**
     * Updates a policy.
     */
    NotificationPolicy updatePolicy(NotificationPolicy notificationPolicy) throws ValidationException, PelvemexException;

    /**
     * Deletes a policy.
     */
    int deletePolicy(UUID policyId) throws ResourceNotFoundException, PelvemexException;

    /**
     * Get the policy with given ID.
     */
    NotificationPolicy getPolicy(UUID policyId) throws ResourceNotFoundException, PelvemexException;

    /**
     * Get all policies.
     */
    List<NotificationPolicy> getPolicies() throws PelvemexException;

    /**
     * Get the policy applied to the alert with the given ALERT ID.
     *
     * @return null if no policy is applied
     */
    NotificationPolicy getPolicyForAlertId(String alertId) throws PelvemexException;

    /**
     * Creates an alert on the V-Appliance.
     * Internal use only.
     *
     * @return alertId
     */
    String createAlert(Alert alert) throws PelvemexException;
}
