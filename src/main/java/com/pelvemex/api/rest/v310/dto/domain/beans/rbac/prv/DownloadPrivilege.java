/*
 * Builds a MANAGE_RESOURCE privilege whose constructor registers nine POST grants, each tying one
 * resource class to a single download URI pattern. The grants are separate RestrictedUriAccess
 * objects passed one by one to addAllowedaccess, and nothing is computed at run time. To add a
 * download endpoint, append another block of the same shape.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.resource.AlertsResource;
import com.pelvemex.api.rest.v310.resource.DatastoreResource;
import com.pelvemex.api.rest.v310.resource.LicenseResource;
import com.pelvemex.api.rest.v310.resource.ReportResource;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource;
import com.pelvemex.api.rest.v310.resource.VirtualMachineResource;
import com.pelvemex.api.rest.v310.resource.VmStoreResource;
import com.pelvemex.api.rest.v310.resource.VmstorePoolResource;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiPrivilege;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestrictedUriAccess;

/**
 * The class lists the resources and their URIs for download
 * of various statistics and list downloads.
 */
@TgcOnly
public class DownloadPrivilege extends RestApiPrivilege {
    /**
     * Passes the MANAGE_RESOURCE constant by name, so this privilege has the same type string as
     * FullResMgmtPrivilege.
     */
    public DownloadPrivilege() {
        super(RestApiPrivilegeTypes.MANAGE_RESOURCE.name());
        // Each grant is built, given its method and URI, and passed to addAllowedaccess before the
        // variable is reassigned, so every registered object keeps its own URI.
        RestrictedUriAccess indUseAccMngAccess = new RestrictedUriAccess(VirtualMachineResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/vm/vmListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(VirtualMachineResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        // Unlike the list-download URIs, this pattern has an asterisk in its middle segment. The
        // datastore and report-export stats grants below use the same shape.
        indUseAccMngAccess.addRestrictingUri("/vm/*/statsDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(VmStoreResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/vmstore/vmstoreListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(ServiceGroupResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/servicegroup/svgListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(VmstorePoolResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/vmstorePool/vmPoolListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(AlertsResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/alert/alertListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(LicenseResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/license/licenseListDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(DatastoreResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        indUseAccMngAccess.addRestrictingUri("/datastore/*/statsDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
        indUseAccMngAccess = new RestrictedUriAccess(ReportResource.class, "POST");
        indUseAccMngAccess.addHttpMethod("POST");
        // The URI starts with reportExport while the grant is bound to ReportResource, so a
        // resource class and its path prefix need not share a name.
        indUseAccMngAccess.addRestrictingUri("/reportExport/*/statsDownloadable");
        this.addAllowedaccess(indUseAccMngAccess);
    }
}
