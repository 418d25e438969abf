/*
 * Holds two optional filters, a VmStore UUID and a Service Group UUID, on top of the inherited
 * paging filter for policy error statistics. parseParams reads them from the request URI through
 * the inherited steps. toQueryString writes them back into a URL query. The setters let each field
 * be set only once, so the first non-blank value wins.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.TgcOnly;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * This class stores all filters associated with the Policy API class.
 */
@XmlRootElement
@TgcOnly
public class PolicyErrorStatFilterSpec extends PageFilterSpec {

    @ApiQueryParam(description = "Pelvemex UUID of the VmStore which the VM errors belong to")
    private String vmStoreUuid;

    @ApiQueryParam(description = "Pelvemex UUID of the Service Group which the VM errors belong to")
    private String serviceGroupUuid;

    /*
     * Getters and Setters methods.
     */

    public String getVmStoreUuid() {
        return vmStoreUuid;
    }

    public void setVmStoreUuid(String vmStoreUuid) {
        // Null, empty or whitespace-only input never sets the field, and once it holds a value
        // later calls are ignored; for example, setting "a" and then "b" leaves "a".
        if ((this.vmStoreUuid == null) && StringUtils.isNotBlank(vmStoreUuid)) {
            this.vmStoreUuid = vmStoreUuid;
        }
    }

    public String getServiceGroupUuid() {
        return serviceGroupUuid;
    }

    public void setServiceGroupUuid(String serviceGroupUuid) {
        if ((this.serviceGroupUuid == null) && StringUtils.isNotBlank(serviceGroupUuid)) {
            this.serviceGroupUuid = serviceGroupUuid;
        }
    }

    /*
     * Configures and validates various params associated with this class.
     */
    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        // The query parameters are stored first, and then the inherited validate and populate
        // steps run in that order.
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
    }

    /*
     * Returns the filter in a query format to be added in a URL
     */
    @Override
    public String toQueryString() {
        // Each filter is appended only when it is set, after the parent's query string; with
        // vmStoreUuid "v1" and no service group the suffix is "&vmStoreUuid=v1". Values are
        // appended as they are, without URL encoding.
        StringBuilder sb = new StringBuilder(super.toQueryString());
        if (vmStoreUuid != null) {
            sb.append("&vmStoreUuid=").append(vmStoreUuid);
        }
        if (serviceGroupUuid != null) {
            sb.append("&serviceGroupUuid=").append(serviceGroupUuid);
        }
        return sb.toString();
    }
}
