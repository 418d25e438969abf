/*
 * Exposes the inherited ApplianceResource operations under /v300/flex/appliance, using only GET
 * and POST with URIs ending in action=fetch, action=modify, action=create or action=delete. Each
 * handler calls the matching inherited method with the path uuid, adding the servlet request or
 * certificate id where that method takes them. It then wraps the result, or nothing for writes, in
 * a v110 Response. A WebApplicationException from the inherited call is caught and turned into a
 * Response built from it, so the client gets the error inside the body. Exceptions of any other
 * type are not caught.
 */
package com.pelvemex.api.rest.v300.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v300.dto.domain.Appliance;
import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.api.rest.v300.resource.ApplianceResource;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("/v300/flex/appliance")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")

public class FlexApplianceResource extends ApplianceResource {
    /**
     * Supplies the v110 ApplianceResource.Action enum class in place of a v300-specific one.
     * Inherited code that asks for the action enum therefore resolves actions against the v110
     * set.
     */
    @Override
    protected Class<com.pelvemex.api.rest.v110.resource.ApplianceResource.Action> getActionEnumClass() {
        return com.pelvemex.api.rest.v110.resource.ApplianceResource.Action.class;
    }

    /**
     * The Response is created before the call and filled with setEntityCollectionRaw, so the
     * appliance list is set as a raw collection. If getPlatforms throws, that Response is
     * discarded for one built from the exception.
     */
    @GET
    @Path("/{uuid}/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedPlatforms(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response tbr = new com.pelvemex.api.rest.v110.dto.Response();
        try {
            List<Appliance> platforms = getPlatforms(uuid);
            tbr.setEntityCollectionRaw(platforms);
        } catch (WebApplicationException wae) {
            tbr = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return tbr;
    }

    /**
     * Passes the servlet request together with the uuid and container to updatePlatform. Success
     * yields an empty Response, and a WebApplicationException yields an error Response.
     */
    @POST
    @Path("/{uuid}/action=modify")
    public com.pelvemex.api.rest.v110.dto.Response updateDatastoreByPostAction(@Context HttpServletRequest request, @PathParam("uuid") String uuid, Request<Appliance> platformContainer) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            this.updatePlatform(request, uuid, platformContainer);
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (WebApplicationException wae) {
            tbr = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return tbr;
    }

    /**
     * Wraps the ApplianceInfo from getApplianceInfo with the single-object Response constructor.
     */
    @GET
    @Path("/{uuid}/info/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedApplianceInfo(@PathParam("uuid") String uuid) {
        // The null start value is always replaced: either the try block or the catch block assigns
        // result before the return.
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceInfo appliance = this.getApplianceInfo(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(appliance);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Fetches the operational status through getApplianceOpStatus and wraps the
     * ApplianceOperationalInfo it returns.
     */
    @GET
    @Path("/{uuid}/operationalStatus/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedApplianceOpStatus(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceOperationalInfo applianceOpStatus = this.getApplianceOpStatus(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(applianceOpStatus);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Wraps the ApplianceCustomizationInfo from getApplianceCustomizationInfo. Errors are wrapped
     * the same way as in the other fetch handlers.
     */
    @GET
    @Path("/{uuid}/customizationInfo/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedCustomizationInfo(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceCustomizationInfo applianceCustomizationInfo = this.getApplianceCustomizationInfo(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(applianceCustomizationInfo);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Returns the failed components reported by getFailedComponents for the uuid, wrapped in a
     * Response.
     */
    @GET
    @Path("/{uuid}/failedComponents/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedFailedComponents(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceFailedComponents failedComponents = this.getFailedComponents(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(failedComponents);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * getConfigIps returns a whole Appliance, not a separate IP type, and that Appliance is what
     * gets wrapped.
     */
    @GET
    @Path("/{uuid}/ips/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedConfigIps(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            Appliance appliance = this.getConfigIps(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(appliance);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Wraps the ApplianceDns from getDns.
     */
    @GET
    @Path("/{uuid}/dns/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedDns(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceDns dns = this.getDns(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(dns);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Although the method is named for auto support, it wraps the ApplianceSupport returned by
     * getAutoSupport.
     */
    @GET
    @Path("/{uuid}/support/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedAutoSupport(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceSupport support = this.getAutoSupport(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(support);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Wraps the ApplianceEmail returned by getEmailAlerts for the uuid.
     */
    @GET
    @Path("/{uuid}/emailalerts/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedEmailAlerts(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceEmail email = this.getEmailAlerts(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(email);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Wraps the ApplianceUpgradeInfo from getUpgradeInfo.
     */
    @GET
    @Path("/{uuid}/upgradeInfo/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedUpgradeInfo(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceUpgradeInfo upgradeInfo = this.getUpgradeInfo(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(upgradeInfo);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Delegates to getLacpConfiguration and wraps the ApplianceLacp result.
     */
    @GET
    @Path("/{uuid}/lacp/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedLacp(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceLacp lacp = this.getLacpConfiguration(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(lacp);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Delegates to getIpmiConfiguration and wraps the ApplianceIpmi result.
     */
    @GET
    @Path("/{uuid}/ipmi/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedIpmi(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceIpmi ipmi = this.getIpmiConfiguration(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(ipmi);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Delegates to getSnmpConfiguration and wraps the ApplianceSnmp result.
     */
    @GET
    @Path("/{uuid}/snmp/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedSNMP(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceSnmp snmp = this.getSnmpConfiguration(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(snmp);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Delegates to getSyslogForwardingConfiguration and wraps the ApplianceSyslogForwarding
     * result.
     */
    @GET
    @Path("/{uuid}/syslogForwarding/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedSyslogForwarding(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceSyslogForwarding logForwarding = this.getSyslogForwardingConfiguration(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(logForwarding);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Wraps the ApplianceAlertCounts from the inherited getAlertCounts. The alert list itself is
     * served by the alerts resources, not here.
     */
    @GET
    @Path("/{uuid}/alertCounts/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedAlertCounts(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceAlertCounts alertCounts = this.getAlertCounts(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(alertCounts);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Fetches the RbacExternalConfig for the uuid through getRbacConfig and wraps it.
     */
    @GET
    @Path("/{uuid}/rbacExternalConfig/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedRbacConfig(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            RbacExternalConfig cnf = this.getRbacConfig(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(cnf);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Writes the posted RbacExternalConfig through setRbacConfig, passing the servlet request as
     * well. The Response carries no data on success.
     */
    @POST
    @Path("/{uuid}/rbacExternalConfig/action=modify")
    public com.pelvemex.api.rest.v110.dto.Response setWrappedRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid, RbacExternalConfig newConfig) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            this.setRbacConfig(request, uuid, newConfig);
            result = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Passes the candidate config to testRbacConfig. The resulting list of RbacTestResult is
     * wrapped so that each check's outcome reaches the caller; an error from the call is wrapped
     * instead.
     */
    @POST
    @Path("/{uuid}/testRbacExternalConfig/action=modify")
    public com.pelvemex.api.rest.v110.dto.Response testWrappedRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid, RbacExternalConfig testConfig) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            List<RbacTestResult> testResult = this.testRbacConfig(request, uuid, testConfig);
            result = new com.pelvemex.api.rest.v110.dto.Response(testResult);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Passes the servlet request to getCertificates and wraps the returned collection.
     */
    @GET
    @Path("/{uuid}/certificate/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedCertificates(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            Collection<Certificate> certs = this.getCertificates(request, uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(certs);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Even for one certificate id, getCertificate returns a Collection, and that collection is
     * wrapped as is.
     */
    @GET
    @Path("/{uuid}/certificate/{id}/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedCertificate(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            Collection<Certificate> certs = this.getCertificate(request, uuid, certId);
            result = new com.pelvemex.api.rest.v110.dto.Response(certs);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Hands the posted Certificate to addSignedCertificate. The endpoint uses action=create and
     * returns an empty Response on success.
     */
    @POST
    @Path("/{uuid}/certificate/action=create")
    public com.pelvemex.api.rest.v110.dto.Response addWrappedSignedCertificate(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Certificate cert) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            this.addSignedCertificate(request, uuid, cert);
            result = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Uses POST with action=delete in place of HTTP DELETE. It calls deleteCertificate with the
     * request, uuid and certificate id, and returns an empty Response on success.
     */
    @POST
    @Path("/{uuid}/certificate/{id}/action=delete")
    public com.pelvemex.api.rest.v110.dto.Response deleteWrappedCertificate(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            this.deleteCertificate(request, uuid, certId);
            result = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }


    /**
     * Wraps the ApplianceMaintenanceMode returned by the inherited getMaintenanceode. The spelling
     * matches that inherited method's name.
     */
    @GET
    @Path("/{uuid}/maintenanceMode/action=fetch")
    public com.pelvemex.api.rest.v110.dto.Response getWrappedMaintenanceode(@PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response result = null;
        try {
            ApplianceMaintenanceMode maintenanceMode = this.getMaintenanceode(uuid);
            result = new com.pelvemex.api.rest.v110.dto.Response(maintenanceMode);
        } catch (WebApplicationException wae) {
            result = new com.pelvemex.api.rest.v110.dto.Response(wae);
        }
        return result;
    }

    /**
     * Reports IID300, the same version as the other v300 resources.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID300;
    }
}
