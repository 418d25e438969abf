/*
 * Adds action-style fetch and modify paths on top of ApplianceResource under /v110/flex/appliance.
 * Every handler forwards the path uuid to an inherited getter or to updatePlatform and wraps the
 * outcome in a Response DTO. A WebApplicationException raised by the inherited call is caught and
 * returned as new Response(wae), so errors reach the client as a Response body instead of being
 * thrown from these methods. Only the platform fetch places a collection into the Response; the
 * others pass a single bean to the Response constructor.
 */
package com.pelvemex.api.rest.v110.resource.flex;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.domain.Appliance;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.resource.ApplianceResource;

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

/**
 * Resource to fetch and modify appliance settings through action paths
 */
@Path("/v110/flex/appliance")
@Produces({"application/json;qs=1", "application/xml;qs=0.5"})
@Consumes({"application/json;qs=1", "application/xml;qs=0.5"})
public class FlexApplianceResource extends ApplianceResource {

    // Supplies ApplianceResource.Action as the action enum class for the inherited code that calls
    // getActionEnumClass.
    @Override
    protected Class<ApplianceResource.Action> getActionEnumClass() {
        return ApplianceResource.Action.class;
    }

    @GET
    @Path("/{uuid}/action=fetch")
    public Response getWrappedPlatforms(@PathParam("uuid") String uuid) {
        // The Response is created before the fetch so the platform list can be set on it; if
        // getPlatforms throws, this instance is discarded and replaced by one wrapping the
        // exception.
        Response tbr = new Response();
        try {
            final List<Appliance> platforms = getPlatforms(uuid);
            // setEntityCollectionRaw stores the list in the Response as a collection, unlike the
            // single-bean handlers below that pass their object to the constructor.
            tbr.setEntityCollectionRaw(platforms);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @POST
    @Path("/{uuid}/action=modify")
    public Response updateDatastoreByPostAction(@Context HttpServletRequest request, @PathParam("uuid") String uuid, Request<Appliance> platformContainer) {
        Response tbr;
        try {
            // The servlet request is handed to updatePlatform along with the uuid and container; a
            // plain new Response is returned when no WebApplicationException occurs.
            updatePlatform(request, uuid, platformContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    @GET
    @Path("/{uuid}/info/action=fetch")
    public Response getWrappedApplianceInfo(@PathParam("uuid") String uuid) {
        // Starts null but every path assigns it, either the info bean wrapped in a Response or the
        // caught exception wrapped instead; the same pattern repeats in each fetch handler below.
        Response result = null;
        try {
            ApplianceInfo appliance = getApplianceInfo(uuid);
            result = new Response(appliance);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/operationalStatus/action=fetch")
    public Response getWrappedApplianceOpStatus(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // Operational status comes from getApplianceOpStatus for the same uuid; only the
            // called getter and bean type differ from the info handler.
            ApplianceOperationalInfo applianceOpStatus = getApplianceOpStatus(uuid);
            result = new Response(applianceOpStatus);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/customizationInfo/action=fetch")
    public Response getWrappedCustomizationInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // Customization info is fetched for the uuid and passed straight to the Response
            // constructor, with no change to the bean.
            ApplianceCustomizationInfo applianceCustomizationInfo = getApplianceCustomizationInfo(uuid);
            result = new Response(applianceCustomizationInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/failedComponents/action=fetch")
    public Response getWrappedFailedComponents(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceFailedComponents failedComponents = getFailedComponents(uuid);
            result = new Response(failedComponents);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/ips/action=fetch")
    public Response getWrappedConfigIps(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // The ips fetch returns an Appliance from getConfigIps rather than a dedicated bean,
            // so the Response carries the same DTO type as the platform list elements.
            Appliance appliance = getConfigIps(uuid);
            result = new Response(appliance);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/dns/action=fetch")
    public Response getWrappedDns(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // getDns is called with the raw path uuid; no check is made on the uuid here before
            // the call.
            ApplianceDns dns = getDns(uuid);
            result = new Response(dns);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/support/action=fetch")
    public Response getWrappedAutoSupport(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceSupport support = getAutoSupport(uuid);
            result = new Response(support);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/emailalerts/action=fetch")
    public Response getWrappedEmailAlerts(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // Email alert settings come back as one ApplianceEmail bean from getEmailAlerts.
            ApplianceEmail email = getEmailAlerts(uuid);
            result = new Response(email);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/upgradeInfo/action=fetch")
    public Response getWrappedUpgradeInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceUpgradeInfo upgradeInfo = getUpgradeInfo(uuid);
            result = new Response(upgradeInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/lacp/action=fetch")
    public Response getWrappedLacp(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceLacp lacp = getLacpConfiguration(uuid);
            result = new Response(lacp);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/ipmi/action=fetch")
    public Response getWrappedIpmi(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceIpmi ipmi = getIpmiConfiguration(uuid);
            result = new Response(ipmi);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/snmp/action=fetch")
    public Response getWrappedSNMP(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // SNMP settings come from getSnmpConfiguration; a WebApplicationException there
            // becomes the Response body just as in the other fetch handlers.
            ApplianceSnmp snmp = getSnmpConfiguration(uuid);
            result = new Response(snmp);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/syslogForwarding/action=fetch")
    public Response getWrappedSyslogForwarding(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // Syslog forwarding configuration is wrapped as an ApplianceSyslogForwarding bean;
            // failures are reported through the Response, never thrown from this method.
            ApplianceSyslogForwarding logForwarding = getSyslogForwardingConfiguration(uuid);
            result = new Response(logForwarding);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    @GET
    @Path("/{uuid}/alertCounts/action=fetch")
    public Response getWrappedAlertCounts(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            // Alert counts for the appliance are returned as a single ApplianceAlertCounts bean
            // inside the Response.
            ApplianceAlertCounts alertCounts = getAlertCounts(uuid);
            result = new Response(alertCounts);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    // Reports IID110 as the API version this resource belongs to.
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }

}
