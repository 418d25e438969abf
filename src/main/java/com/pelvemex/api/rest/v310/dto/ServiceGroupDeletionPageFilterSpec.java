/*
 * Holds two flags for deleting a service group, on top of the inherited filter: whether to reuse
 * the replication cluster IP and whether to force that reuse. Both are kept as raw strings rather
 * than booleans. parseParams fills them from the request URI through the inherited steps, and
 * toQueryString writes both back into a URL query.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class stores all filters associated with the ServiceGroup REST API.
 */
@XmlRootElement
public class ServiceGroupDeletionPageFilterSpec extends FilterSpec
{
    @ApiQueryParam(description = "When set to true, system will reuse the synchronous replication cluster IP address as data IP address after "
            +"service group deletion.", alternateQueryAlias = "reuseClusterIp")
    private String reuseClusterIp;

    /**
     * Defaults to "false", so a filter that was never set still writes "&isForced=false".
     */
    @ApiQueryParam(description = "When set to true, even if there is a risk of duplicate IPs in the network, system will force reuse the "
            + "synchronous replication cluster IP address as data IP address after service group deletion.", alternateQueryAlias = "isForced")
    private String isForced = "false";

    public String getReuseClusterIp()
    {
        return reuseClusterIp;
    }

    public void setReuseClusterIp(String reuseClusterIp)
    {
        this.reuseClusterIp = reuseClusterIp;
    }

    public String getIsForced() {
        return isForced;
    }

    public void setIsForced(String isForced) {
        this.isForced = isForced;
    }

    /*
     * Configures and validates various params associated with this class.
     */
    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException
    {
        // The query parameters are stored before the inherited validate and populate steps, which
        // run in that order.
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
    }

    /*
     * Returns the filter in a query format to be added in a URL
     */
    @Override
    public String toQueryString()
    {
        final StringBuilder sb = new StringBuilder(super.toQueryString());
        // Both flags are appended unconditionally; an unset reuseClusterIp is written as the text
        // "null", giving "&reuseClusterIp=null&isForced=false".
        sb.append("&reuseClusterIp=").append(reuseClusterIp);
        sb.append("&isForced=").append(isForced);
        return sb.toString();
    }
}
