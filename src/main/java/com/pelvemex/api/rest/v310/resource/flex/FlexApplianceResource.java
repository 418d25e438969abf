/*
 * Publishes appliance operations under /v310/flex/appliance, each endpoint a thin wrapper that
 * calls an inherited ApplianceResource method with the path uuid and packs the outcome into a
 * Response envelope. Reads use GET with an action=fetch suffix, and changes use POST with
 * action=modify, create or delete suffixes. A returned bean or list goes into the Response, and a
 * call with no result gives an empty Response. A WebApplicationException from the base call is
 * caught and turned into an error Response rather than left to escape to JAX-RS. The class
 * declares no fields, so calls share no state here and need no particular order.
 */
package com.pelvemex.api.rest.v310.resource.flex;

import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.domain.Appliance;
import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCapacityErrorInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDateTime;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDescriptions;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDns;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSupport;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v310.resource.ApplianceResource;

import java.util.ArrayList;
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

/**
 * REST resource for the Appliance Web Service.
 *
 */
@Path("/v310/flex/appliance")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FlexApplianceResource extends ApplianceResource {
    /**
     * Tells the base ApplianceResource which enum lists its actions; returning the base Action
     * class means this flex resource uses that same action set rather than one of its own.
     */
    @Override
    protected Class<ApplianceResource.Action> getActionEnumClass() {
        return ApplianceResource.Action.class;
    }

    /**
     * Serves GET on the bare uuid path, so /v310/flex/appliance/abc/action=fetch binds uuid to
     * "abc". getAppliance yields a List even for one uuid, so the list is attached with
     * setEntityCollectionRaw rather than passed to the constructor as the single-bean endpoints
     * do.
     */
    @GET
    @Path("/{uuid}/action=fetch")
    public Response getWrappedPlatforms(@PathParam("uuid") String uuid) {
        // Built empty before the call so a successful fetch only has to attach the collection; on
        // failure this instance is dropped and replaced by the error Response.
        Response tbr = new Response();
        try {
            List<Appliance> appliances = this.getAppliance(uuid);
            tbr.setEntityCollectionRaw(appliances);
        } catch (WebApplicationException wae) {
            // Only WebApplicationException becomes an error Response; any other runtime exception
            // from getAppliance propagates out of the method to the JAX-RS runtime.
            tbr = new Response(wae);
        }
        return tbr;
    }


    /**
     * The body is a Request envelope, passed whole to updatePlatform, so unwrapping the Appliance
     * entity is left to the base method; the servlet request goes along with it. Success returns
     * an empty Response with no updated appliance in it.
     */
    @POST
    @Path("/{uuid}/action=modify")
    public Response updateDatastoreByPostAction(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Request<Appliance> platformContainer) {
        // Left unassigned on purpose: the try and catch paths both assign it, and the compiler's
        // definite-assignment check would reject a new path that forgot to.
        Response tbr;
        try {
            this.updatePlatform(request, uuid, platformContainer);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * Template for the single-result fetch endpoints that follow: the getter's return value goes
     * straight into the Response constructor, and a WebApplicationException becomes an error
     * Response, so the method never returns null even though result starts as null.
     */
    @GET
    @Path("/{uuid}/info/action=fetch")
    public Response getWrappedApplianceInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceInfo appliance = this.getApplianceInfo(uuid);
            result = new Response(appliance);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Unlike the whole-appliance fetch, the disk List goes to the Response constructor rather than
     * to setEntityCollectionRaw; the controller, temperature, component and IP list endpoints
     * below do the same.
     */
    @GET
    @Path("/{uuid}/disk/action=fetch")
    public Response getWrappedApplianceDisks(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            List<ApplianceDisk> disks = this.getApplianceDisks(uuid);
            result = new Response(disks);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Same list-through-constructor handling as the disk fetch, for the List from
     * getApplianceControllers.
     */
    @GET
    @Path("/{uuid}/controller/action=fetch")
    public Response getWrappedApplianceControllers(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            List<ApplianceController> controllers = this.getApplianceControllers(uuid);
            result = new Response(controllers);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Temperatures come back as a List of Temperature beans and are wrapped exactly like the disk
     * list.
     */
    @GET
    @Path("/{uuid}/temperature/action=fetch")
    public Response getWrappedApplianceTemperatures(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            List<Temperature> temperatures = this.getApplianceTemperatures(uuid);
            result = new Response(temperatures);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Components are a List too; compare the failed-components endpoint, which returns a single
     * aggregate bean instead.
     */
    @GET
    @Path("/{uuid}/component/action=fetch")
    public Response getWrappedApplianceComponents(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            List<ApplianceComponent> components = this.getApplianceComponents(uuid);
            result = new Response(components);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Descriptions are one ApplianceDescriptions bean rather than a list, wrapped as a single
     * entity.
     */
    @GET
    @Path("/{uuid}/descriptions/action=fetch")
    public Response getWrappedApplianceDescriptions(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceDescriptions descriptions = this.getApplianceDescriptions(uuid);
            result = new Response(descriptions);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The path segment is operationalStatus while the base getter is getApplianceOpStatus; the
     * bean it returns is an ApplianceOperationalInfo.
     */
    @GET
    @Path("/{uuid}/operationalStatus/action=fetch")
    public Response getWrappedApplianceOpStatus(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceOperationalInfo applianceOpStatus = this.getApplianceOpStatus(uuid);
            result = new Response(applianceOpStatus);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns one ApplianceCustomizationInfo bean; this class has no matching modify endpoint for
     * it.
     */
    @GET
    @Path("/{uuid}/customizationInfo/action=fetch")
    public Response getWrappedCustomizationInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceCustomizationInfo applianceCustomizationInfo = this.getApplianceCustomizationInfo(uuid);
            result = new Response(applianceCustomizationInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The failed-component data arrives as one ApplianceFailedComponents bean rather than a List,
     * so it is wrapped as a single entity.
     */
    @GET
    @Path("/{uuid}/failedComponents/action=fetch")
    public Response getWrappedFailedComponents(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceFailedComponents failedComponents = this.getFailedComponents(uuid);
            result = new Response(failedComponents);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The path says ips while the base getter is getConfigIps; its List of ApplianceIp beans is
     * wrapped through the constructor like the disk list.
     */
    @GET
    @Path("/{uuid}/ips/action=fetch")
    public Response getWrappedConfigIps(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            List<ApplianceIp> configIps = this.getConfigIps(uuid);
            result = new Response(configIps);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * DNS settings come back as one ApplianceDns bean; this class declares no endpoint to change
     * them.
     */
    @GET
    @Path("/{uuid}/dns/action=fetch")
    public Response getWrappedDns(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceDns dns = this.getDns(uuid);
            result = new Response(dns);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The ApplianceSupport bean read here is the same type the pingTPSServer endpoint accepts
     * inside its Request envelope.
     */
    @GET
    @Path("/{uuid}/support/action=fetch")
    public Response getWrappedAutoSupport(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceSupport support = this.getAutoSupport(uuid);
            result = new Response(support);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The emailalerts segment is all lower case, unlike the camel-case segments around it; clients
     * must match it exactly.
     */
    @GET
    @Path("/{uuid}/emailalerts/action=fetch")
    public Response getWrappedEmailAlerts(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceEmail email = this.getEmailAlerts(uuid);
            result = new Response(email);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns the ApplianceUpgradeInfo bean from getUpgradeInfo; nothing in this class starts an
     * upgrade.
     */
    @GET
    @Path("/{uuid}/upgradeInfo/action=fetch")
    public Response getWrappedUpgradeInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceUpgradeInfo upgradeInfo = this.getUpgradeInfo(uuid);
            result = new Response(upgradeInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * This class declares no modify endpoint for LACP, IPMI, SNMP or syslog forwarding, so these
     * four are read-only here.
     */
    @GET
    @Path("/{uuid}/lacp/action=fetch")
    public Response getWrappedLacp(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceLacp lacp = this.getLacpConfiguration(uuid);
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
            ApplianceIpmi ipmi = this.getIpmiConfiguration(uuid);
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
            ApplianceSnmp snmp = this.getSnmpConfiguration(uuid);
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
            ApplianceSyslogForwarding logForwarding = this.getSyslogForwardingConfiguration(uuid);
            result = new Response(logForwarding);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Alert counts come from the alerts bean package rather than the hardware one, but are wrapped
     * the same way as every other single bean.
     */
    @GET
    @Path("/{uuid}/alertCounts/action=fetch")
    public Response getWrappedAlertCounts(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceAlertCounts alertCounts = this.getAlertCounts(uuid);
            result = new Response(alertCounts);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Fetches the external RBAC settings as a bare RbacExternalConfig; the modify and test
     * endpoints below take that same type directly as the body, with no Request envelope.
     */
    @GET
    @Path("/{uuid}/rbacExternalConfig/action=fetch")
    public Response getWrappedRbacConfig(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            RbacExternalConfig config = this.getRbacConfig(uuid);
            result = new Response(config);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Unlike the RBAC fetch, this also takes the servlet request, handed to setRbacConfig with the
     * new settings; success gives an empty Response that does not echo the stored config.
     */
    @POST
    @Path("/{uuid}/rbacExternalConfig/action=modify")
    public Response setWrappedRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            RbacExternalConfig newConfig) {
        Response result = null;
        try {
            this.setRbacConfig(request, uuid, newConfig);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Both this and the modify above end in action=modify, so only the testRbacExternalConfig path
     * segment tells them apart; the List of RbacTestResult from testRbacConfig is wrapped through
     * the constructor.
     */
    @POST
    @Path("/{uuid}/testRbacExternalConfig/action=modify")
    public Response testWrappedRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            RbacExternalConfig testConfig) {
        Response result = null;
        try {
            List<RbacTestResult> testResult = this.testRbacConfig(request, uuid, testConfig);
            result = new Response(testResult);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The two certificate fetches are the only GET endpoints here that also take the servlet
     * request, which is passed on to the base getter.
     */
    @GET
    @Path("/{uuid}/certificate/action=fetch")
    public Response getWrappedCertificates(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        Response result = null;
        try {
            Collection<Certificate> certs = this.getCertificates(request, uuid);
            result = new Response(certs);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * The {id} segment binds to certId, so .../certificate/7/action=fetch gives certId "7";
     * getCertificate still returns a Collection, so the response wraps a collection, not a single
     * Certificate.
     */
    @GET
    @Path("/{uuid}/certificate/{id}/action=fetch")
    public Response getWrappedCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        Response result = null;
        try {
            Collection<Certificate> certs = this.getCertificate(request, uuid, certId);
            result = new Response(certs);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Takes a Certificate bean as the body; any value addSignedCertificate might return is not
     * used, and success yields an empty Response.
     */
    @POST
    @Path("/{uuid}/certificate/action=create")
    public Response addWrappedSignedCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Certificate cert) {
        Response result = null;
        try {
            this.addSignedCertificate(request, uuid, cert);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Deletion is mapped to POST with an action=delete suffix rather than HTTP DELETE, in keeping
     * with the action-suffix paths of the rest of the resource.
     */
    @POST
    @Path("/{uuid}/certificate/{id}/action=delete")
    public Response deleteWrappedCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        Response result = null;
        try {
            this.deleteCertificate(request, uuid, certId);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Takes no body, so generateHostCertificate receives only the servlet request and the uuid.
     */
    @POST
    @Path("/{uuid}/certificate/generate/action=create")
    public Response generateWrappedHostCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        Response result = null;
        try {
            this.generateHostCertificate(request, uuid);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Returns the ApplianceMaintenanceMode bean as read; this class declares no endpoint to change
     * it.
     */
    @GET
    @Path("/{uuid}/maintenanceMode/action=fetch")
    public Response getWrappedMaintenanceMode(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceMaintenanceMode maintenanceMode = this.getMaintenanceMode(uuid);
            result = new Response(maintenanceMode);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Read-only view of encryption state; the enable, test and key-rotation endpoints below are
     * the POST counterparts.
     */
    @GET
    @Path("/{uuid}/encryptionInfo/action=fetch")
    public Response getWrappedDiskEncryptionInfo(@PathParam("uuid") String uuid) {
        Response result = null;
        try {
            ApplianceDiskEncryptionInfo applianceDiskEncryptionInfo = this.getDiskEncryptionInfo(uuid);
            result = new Response(applianceDiskEncryptionInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Takes a KeyServer bean as the body and wraps the ApplianceDiskEncryptionResult from
     * enableEncryption; the test endpoint below uses the same body and result types.
     */
    @POST
    @Path("/{uuid}/enableEncryption/action=modify")
    public Response enableWrappedDiskEncryptionInfo(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            KeyServer config) {
        Response result = null;
        try {
            ApplianceDiskEncryptionResult applianceDiskEncryptionResult = this.enableEncryption(request, uuid, config);
            result = new Response(applianceDiskEncryptionResult);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Shares the body and result types of the enable endpoint but calls testEncryption; the two
     * are told apart only by the path segment.
     */
    @POST
    @Path("/{uuid}/testEncryption/action=modify")
    public Response testWrappedDiskEncryption(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            KeyServer config) {
        Response result = null;
        try {
            ApplianceDiskEncryptionResult applianceDiskEncryptionResult = this.testEncryption(request, uuid, config);
            result = new Response(applianceDiskEncryptionResult);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * No body and an empty Response on success: only the uuid and servlet request reach
     * rotateEncryptionKey.
     */
    @POST
    @Path("/{uuid}/rotateEncryptionKey/action=modify")
    public Response rotateEncryptionKeyWrapped(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        Response result = null;
        try {
            this.rotateEncryptionKey(request, uuid);
            result = new Response();
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * Like the whole-appliance fetch, this builds the Response first and attaches a collection
     * through setEntityCollectionRaw.
     */
    @GET
    @Path("/{uuid}/timezones/action=fetch")
    public Response getWrappedTimezones(@PathParam("uuid") String uuid) {
        Response tbr = new Response();
        try {
            List<String> timezones = this.getTimezones(uuid);
            // Each timezone String is wrapped in a PelvemexString, so the collection holds entity
            // beans rather than bare strings. An empty list from getTimezones gives an empty
            // collection, not an error.
            List<PelvemexString> wrappedTimezones = new ArrayList<>();
            for(String s : timezones) {
                wrappedTimezones.add(new PelvemexString(s));
            };
            // Attached only after the loop finishes; if getTimezones throws, tbr is replaced by an
            // error Response and the empty one is discarded.
            tbr.setEntityCollectionRaw(wrappedTimezones);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to retrieve appliance date and time information.
     *
     * @param uuid UUID of an appliance
     * @return wrapped ApplianceDateTime
     */
    @GET
    @Path("/{uuid}/dateTime/action=fetch")
    public Response getWrappedDateTimeConfig(@PathParam("uuid") String uuid) {
        Response tbr = null;
        try {
            ApplianceDateTime dt = this.getDateAndTime(uuid);
            tbr = new Response(dt);
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to reboot an appliance.
     *
     * @param uuid UUID of an appliance
     * @return wrapped null
     */
    @POST
    @Path("/{uuid}/reboot/action=modify")
    public Response wrappedReboot(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        // Reboot, shutdown, failover and web-server restart share this shape: no body, the servlet
        // request and uuid passed to the base call, and an empty Response once that call returns.
        Response tbr = null;
        try {
            this.rebootAppliance(request, uuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to shutdown an appliance.
     *
     * @param uuid UUID of an appliance
     * @return wrapped null
     */
    @POST
    @Path("/{uuid}/shutdown/action=modify")
    public Response wrappedShutdown(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        // Same no-body, empty-Response handling as reboot; only the base method called differs.
        Response tbr = null;
        try {
            this.shutdownAppliance(request, uuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to failover an appliance.
     *
     * @param uuid UUID of an appliance
     * @return wrapped null
     */
    @POST
    @Path("/{uuid}/hafailover/action=modify")
    public Response wrappedFailover(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        // Same pattern again, calling failoverAppliance; nothing about the failover outcome is
        // placed in the Response.
        Response tbr = null;
        try {
            this.failoverAppliance(request, uuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to restart the Web Server for an appliance.
     *
     * @param uuid UUID of an appliance
     * @return wrapped null
     */
    @POST
    @Path("/{uuid}/restartWebServer/action=modify")
    public Response wrappedRestartWebServer(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        // Same pattern, calling restartWebServer; the Response is built only after that call
        // returns.
        Response tbr = null;
        try {
            this.restartWebServer(request, uuid);
            tbr = new Response();
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to ping the TPS server using the given support configuration.
     *
     * @param uuid UUID of an appliance
     * @param applianceSupportRequest wrapped support configuration
     * @return wrapped ping result
     */
    @POST
    @Path("/{uuid}/pingTPSServer/action=modify")
    public Response wrappedPingTpsServer(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Request<ApplianceSupport> applianceSupportRequest) {
        Response tbr = null;
        try {
            // The support bean is unwrapped here with getEntity, unlike the appliance modify,
            // which hands its envelope to the base method whole; the result of pingTpsServer goes
            // straight into the Response constructor.
            tbr = new Response(this.pingTpsServer(request, uuid, applianceSupportRequest.getEntity()));
        } catch (WebApplicationException wae) {
            tbr = new Response(wae);
        }
        return tbr;
    }

    /**
     * JSON API to expand the capacity of an appliance.
     *
     * @param uuid UUID of an appliance
     * @return wrapped ApplianceCapacityErrorInfo
     */
    @POST
    @Path("/{uuid}/expand/action=modify")
    public Response expandWrappedCapacity(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        // The outcome is always an ApplianceCapacityErrorInfo bean wrapped as an entity; an error
        // Response is produced only when expandCapacity throws a WebApplicationException.
        Response result = null;
        try {
            ApplianceCapacityErrorInfo capacityErrorInfo = this.expandCapacity(request, uuid);
            result = new Response(capacityErrorInfo);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }

    /**
     * API to ping a specific host.
     * @param uuid UUID of an appliance
     * @param pingTestRequest the ping operation parameters
     * @return wrapped PingTestResult
     */
    @POST
    @Path("/{uuid}/connectivity/testPing/action=modify")
    public Response wrappedTestPing(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            PingTestRequest pingTestRequest) {
        // The PingTestRequest arrives as a bare body, not inside a Request envelope, and this
        // method passes it to testPing without reading or altering it.
        Response result = null;
        try {
            PingTestResult testResult = this.testPing(request, uuid, pingTestRequest);
            result = new Response(testResult);
        } catch (WebApplicationException wae) {
            result = new Response(wae);
        }
        return result;
    }
}
