/*
 * Filter spec that adds an alertId query parameter to FilterSpec. parseParams stores the request's
 * query parameters, then validates and populates them through the inherited steps, in that order.
 * toQueryString appends the alert id to the query string the superclass builds.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NotificationPolicyFilterSpec extends FilterSpec {

    @ApiQueryParam(description = "Alert ID corresponding to which notification policies will be fetched")
    private String alertId;

    /**
     * @return the alertId
     */
    public String getAlertId() {
        return alertId;
    }

    /**
     * @param alertId the alertId to set
     */
    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    /* (non-Javadoc)
     * @see com.pelvemex.api.rest.v310.dto.FilterSpec#parseParams(javax.ws.rs.core.UriInfo)
     */
    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        // A null UriInfo leaves the spec unchanged and raises nothing.
        if(null != uriInfo) {
            // The raw parameters must be stored first, since the validate and populate steps come
            // after it.
            this.setqParams(uriInfo.getQueryParameters());
            validateParams();
            populateParams();
        }
    }

    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder(super.toQueryString());

        // Appended even when alertId is null, because StringBuilder writes a null String as the
        // text "null".
        sb.append("&alertId=").append(alertId);

        return sb.toString();
    }

}
