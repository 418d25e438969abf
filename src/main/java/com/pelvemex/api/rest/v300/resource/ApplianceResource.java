/*
 * Serves the version-300 REST endpoints under /v300/appliance, which read and change the
 * configuration and state of an appliance. The configuration covers external RBAC, certificates,
 * platform properties, network, DNS, support, email, SNMP settings, users and trap targets,
 * maintenance mode and timezones. Each handler asks responseProvider for the broker registered
 * under the PLATFORM entity code, casts it to ApplianceBroker and hands the work to one or more of
 * its calls. A PelvemexException from the broker becomes a WebApplicationException, usually with
 * status 500, an error code, a type name and DEFAULT_IDENTIFIER. The upgrade and test actions
 * instead return the wrapped error inside a v110 Response. Only getApplianceInfo,
 * getApplianceOpStatus and getConfigIps pass the path uuid on to the broker.
 */
package com.pelvemex.api.rest.v300.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.UnpublishedApi;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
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
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.api.rest.v300.broker.ApplianceBroker;
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v300.dto.domain.Appliance;
import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JSON is given quality 1 and XML 0.5 in both media type lists, so JSON is chosen when a client
 * accepts both formats. The action-name lookup and the version come from the overrides near the
 * end of the class.
 */
@Path("/v300/appliance")
@Produces({ MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({ MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
public class ApplianceResource extends Resource {
    // Passed as the identifier argument of most error responses in place of the path uuid, so
    // those messages name "default" rather than the requested appliance.
    protected static String DEFAULT_IDENTIFIER = "default";

    // Lists every appliance the broker knows. The call has no try block, so this handler gives
    // broker failures no error code of its own.
    @GET
    public List<Appliance> getAllAppliances() {
        // Every handler in the class repeats this lookup. The PLATFORM code selects the broker,
        // and the cast assumes that the object registered for that code is an ApplianceBroker.
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        return broker.getAllApplianceList();
    }

    // Reads the external RBAC configuration. The uuid path segment is needed to match the route
    // but is not passed on, because the broker call takes no argument.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/rbacExternalConfig")
    public RbacExternalConfig getRbacConfig(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getRbacExternalConfig();
        } catch (PelvemexException e) {
            // A broker failure on read is reported as 500 with the FAILED_TO_FIND_DEFAULT_ENITY
            // code, naming RbacExternalConfig and the default identifier.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, RbacExternalConfig.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Stores a new external RBAC configuration. The request is annotated for the audit log with
    // SET_RBAC_CONFIG, and the body goes to the broker without a null check in this method.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/rbacExternalConfig")
    @AuditLog(logMessage = Log.Message.SET_RBAC_CONFIG)
    public void setRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            RbacExternalConfig newConfig) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            broker.setRbacExternalConfig(newConfig);
        } catch (PelvemexException e) {
            // Write failures use RBAC_EXT_CONFIG_SET, so clients can tell a failed save apart from
            // a failed read of the same configuration.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RBAC_EXT_CONFIG_SET, RbacExternalConfig.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    // Runs the broker's test of a supplied RBAC configuration and returns the broker's list of
    // results as they come. It is mapped to PUT and audit logged with TEST_RBAC_CONFIG.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/testRbacExternalConfig")
    @AuditLog(logMessage = Log.Message.TEST_RBAC_CONFIG)
    public List<RbacTestResult> testRbacConfig(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            RbacExternalConfig testConfig) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.testRbacExternalConfig(testConfig);
        } catch (PelvemexException e) {
            // A test that throws, as opposed to one that returns failing results, becomes a 500
            // under RBAC_EXT_CONFIG_TEST.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RBAC_EXT_CONFIG_TEST, RbacExternalConfig.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    // Lists the installed certificates. The call has no try block, so broker errors are not
    // converted to an error code here.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/certificate")
    public Collection<Certificate> getCertificates(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        return broker.getCertificates();
    }

    // Looks up one certificate by its path id, yet returns a collection, which is whatever
    // getCertificate yields for that id. There is no try block and no null handling in this
    // method.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/certificate/{id}")
    public Collection<Certificate> getCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        return broker.getCertificate(certId);
    }

    // Installs a certificate from the request body. Its type decides how the broker is told to
    // treat the content, and the change is audit logged with ADD_CERT.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/certificate")
    @AuditLog(logMessage = Log.Message.ADD_CERT)
    public void addSignedCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Certificate cert) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        // The null and type checks throw PelvemexException inside this try. A missing certificate or
        // type is therefore reported through the catch as a 500 with the certificate error code,
        // not as a 400.
        try {
            // cert should not be null and the type should either be CA or signed.
            if (null == cert) {
                throw new PelvemexException("Invalid certificate: object is null");
            } else if (null == cert.getType()) {
                throw new PelvemexException("Invalid certificate: type is undefined.");
            }

            // Maps the certificate type to the flag that addCertificate expects. CA gives false
            // and SIGNED gives true; any other constant reaches the final branch and is refused.
            // For example, a body whose type is CA results in addCertificate(false, content).
            Boolean signed = null;
            // The comparison is made on enum constant names as strings, not by reference, and
            // getType() is known to be non-null here after the checks above.
            if (Certificate.CertificateType.CA.name().equals(cert.getType().name())) {
                signed = Boolean.FALSE;
            } else if (Certificate.CertificateType.SIGNED.name().equals(cert.getType().name())) {
                signed = Boolean.TRUE;
            }else {
                throw new PelvemexException("Invalid certifiate: type is unsupported");
            }

            // Only the content string and the derived flag reach the broker. The content itself is
            // not checked in this method.
            broker.addCertificate(signed, cert.getContent());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CERT_CONFIG_ADD_CERTIFICATE, Certificate.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    // Removes a certificate by id. There is no existence check and no try block, so the outcome
    // for an unknown id depends entirely on the broker.
    @DELETE
    @VMstoreOnly
    @Path("/{uuid}/certificate/{id}")
    @AuditLog(logMessage = Log.Message.DELETE_CERT)
    public void deleteCertificate(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("id") String certId) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        broker.deleteCertificate(certId);
    }

    // Supplies the base Resource with the Action enum declared on the v110 ApplianceResource, so
    // action names for this resource are resolved against that enum.
    @Override
    protected Class<com.pelvemex.api.rest.v110.resource.ApplianceResource.Action> getActionEnumClass() {
        return com.pelvemex.api.rest.v110.resource.ApplianceResource.Action.class;
    }

    // Builds a resource with new, resolves the action enum entry for the name "createIpConfig"
    // through the inherited getEnum, and prints the result to standard output.
    public static void main(String[] args) {
        ApplianceResource pr = new ApplianceResource();
        Resource.ActionEnumType e = pr.getEnum("createIpConfig");
        System.out.println("ActionEnumType: " + e);
    }

    // Returns appliance platforms for the paging parameters that the base class reads from the
    // current request. The uuid segment only selects this route.
    @GET
    @Path("/{uuid}")
    public List<Appliance> getPlatforms(@PathParam("uuid") String uuid) throws WebApplicationException {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            // getPageRequestParams comes from Resource and carries the caller's paging options, so
            // the size of the returned list follows those options.
            return broker.getPlatforms(getPageRequestParams());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, Appliance.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Updates platform properties from a Request wrapper, which carries both the entity and the
    // names of the properties being set.
    @PUT
    @Path("/{uuid}")
    public void updatePlatform(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Request<Appliance> platformContainer) {
        // A missing or empty container is refused with 400 before any broker lookup, so nothing
        // reaches the broker in that case.
        if (platformContainer == null || platformContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, Appliance.class.getSimpleName());
        } else {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            try {
                // Both the entity and its property set are passed on, which lets the broker know
                // which fields of the entity the caller meant to change.
                broker.updatePlatform(platformContainer.getEntity(), platformContainer.getPropertiesSet());
            } catch (PelvemexException e) {
                // The failure is logged here before it is converted, because the resulting 500
                // carries only the error code and the default identifier.
                restApiLogger.error("Error modifying properties of Platform", e);
                throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        ErrorCodes.ERROR_MODIFYING_PROPERTIES, Appliance.class.getSimpleName(),
                        DEFAULT_IDENTIFIER);
            }
        }
    }

    // Returns hardware information for the appliance named by the path uuid, which is one of the
    // few handlers that forwards the uuid to the broker.
    @GET
    @Path("/{uuid}/info")
    public ApplianceInfo getApplianceInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            ApplianceInfo appliance = broker.getInfo(uuid);
            return appliance;
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns operational status for the uuid given in the path. A failure is reported under the
    // ApplianceOperationalInfo type name.
    @GET
    @Path("/{uuid}/operationalStatus")
    public ApplianceOperationalInfo getApplianceOpStatus(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getOperationalInfo(uuid);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceOperationalInfo.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }


    // Returns the customization information. The broker call ignores the uuid, and failures name
    // ApplianceCustomizationInfo.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/customizationInfo")
    public ApplianceCustomizationInfo getApplianceCustomizationInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getApplianceCustomizationInfo();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceCustomizationInfo.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the configured IP addresses. The path uuid is wrapped in a new Appliance, the broker
    // fills in the address data, and the broker's result is returned.
    @GET
    @Path("/{uuid}/ips")
    public Appliance getConfigIps(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            Appliance appliance = new Appliance(new Uuid(uuid));
            return broker.getConfigIps(appliance);
        } catch (PelvemexException e) {
            // Unlike the returned type, the error names ApplianceIp, so a client sees the IP bean
            // in the failure message.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceIp.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }

    }

    // Returns DNS settings. Like most getters here, it maps a PelvemexException to 500 with
    // FAILED_TO_FIND_DEFAULT_ENITY and the bean's own simple name.
    @GET
    @Path("/{uuid}/dns")
    public ApplianceDns getDns(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getDnsConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceDns.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the support configuration from getAutoSupportConfiguration. The uuid is not used.
    @GET
    @Path("/{uuid}/support")
    public ApplianceSupport getAutoSupport(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getAutoSupportConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSupport.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the email alert configuration. Failures name ApplianceEmail.
    @GET
    @Path("/{uuid}/emailalerts")
    public ApplianceEmail getEmailAlerts(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getEmailConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceEmail.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns upgrade information from the broker, independent of the uuid.
    @GET
    @Path("/{uuid}/upgradeInfo")
    public ApplianceUpgradeInfo getUpgradeInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getUpgradeInfo();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceUpgradeInfo.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Starts an upgrade and is audit logged with APPLIANCE_UPGRADE. On success it returns an empty
    // v110 Response. On failure it returns a Response holding the converted exception instead of
    // throwing it.
    @POST
    @Path("/{uuid}/action=upgrade")
    @AuditLog (logMessage = Log.Message.APPLIANCE_UPGRADE)
    public com.pelvemex.api.rest.v110.dto.Response startUpgrade(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            // The empty Response is built only after startUpgrade returns without throwing, so its
            // presence means the broker accepted the request.
            broker.startUpgrade();
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (PelvemexException e) {
            // The failure is converted with empty strings for the type name and identifier, and it
            // travels inside the returned object rather than as a thrown exception.
            tbr = new com.pelvemex.api.rest.v110.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPGRADE_FAILED, "", ""));
        }
        return tbr;
    }

    // Runs the broker's SNMP test on the entity taken out of the Request wrapper. The result comes
    // back through the same Response pattern as startUpgrade, with the TEST_SNMP_FAILED code on
    // error.
    @POST
    @VMstoreOnly
    @Path("/{uuid}/action=testSNMP")
    public com.pelvemex.api.rest.v110.dto.Response testSNMP(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
                Request<ApplianceSnmp> platformContainer) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            broker.testSNMP(platformContainer.getEntity());
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (PelvemexException e) {
            tbr = new com.pelvemex.api.rest.v110.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.TEST_SNMP_FAILED, "", ""));
        }
        return tbr;
    }

    // Tests syslog forwarding with the entity from the wrapper. Success gives an empty Response,
    // and failure gives one that wraps TEST_SYSLOG_FORWARDING_FAILED.
    @POST
    @VMstoreOnly
    @Path("/{uuid}/action=testSyslogForwarding")
    public com.pelvemex.api.rest.v110.dto.Response testSyslogForwarding(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid, Request<ApplianceSyslogForwarding> platformContainer) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            broker.testSyslogForwarding(platformContainer.getEntity());
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (PelvemexException e) {
            tbr = new com.pelvemex.api.rest.v110.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.TEST_SYSLOG_FORWARDING_FAILED,
                    "", ""));
        }
        return tbr;
    }

    // Returns the LACP configuration. The broker call takes no appliance argument.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/lacp")
    public ApplianceLacp getLacpConfiguration(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getLacpConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceLacp.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the IPMI configuration. Failures are reported under ApplianceIpmi.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/ipmi")
    public ApplianceIpmi getIpmiConfiguration(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getIpmiConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceIpmi.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the syslog forwarding settings stored by the broker.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/syslogForwarding")
    public ApplianceSyslogForwarding getSyslogForwardingConfiguration(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getSyslogForwardingConfig();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSyslogForwarding.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns alert counts from the broker. Failures name ApplianceAlertCounts.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/alertCounts")
    public ApplianceAlertCounts getAlertCounts(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getAlertCounts();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceAlertCounts.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the failed hardware components reported by the broker.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/failedComponents")
    public ApplianceFailedComponents getFailedComponents(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getFailedComponents();
        } catch (PelvemexException e) {
            // This error passes an empty identifier rather than DEFAULT_IDENTIFIER, so its message
            // carries no "default" label.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceFailedComponents.class.getSimpleName(),
                    "");
        }
    }

    /**
     *
     * SNMP Configuration
     *
     */
    @GET
    @VMstoreOnly
    @Path("/{uuid}/snmp")
    public ApplianceSnmp getSnmpConfiguration(@PathParam("uuid") String uuid) {
        // Logs the route with the uuid filled in. For uuid abc the debug line reads GET
        // /snmp/{abc}.
        restApiLogger.debug(String.format("GET /snmp/{%s}", uuid));

        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getSnmpConfiguration();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmp.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);

        }
    }

    // Replaces the SNMP configuration with the request body after asking the body to validate
    // itself.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/snmp")
    public void updateSnmpConfiguration(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            ApplianceSnmp snmpConfig) {
        restApiLogger.debug(String.format("PUT {%s}/snmp ", uuid));
        // The whole configuration is written to the debug log through its toString, before
        // validation.
        restApiLogger.debug("    " + snmpConfig.toString());

        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        try {
            // Validation runs before the update, so a configuration rejected by validate never
            // reaches the broker. Its PelvemexException is reported the same way as a broker
            // failure, as a 500.
            snmpConfig.validate();
            broker.updateSnmpConfig(snmpConfig);
        } catch (PelvemexException e) {
            // Both validation failures and broker failures are logged here and returned under
            // ERROR_MODIFYING_PROPERTIES.
            restApiLogger.error("Error modifying SNMP configuration.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.ERROR_MODIFYING_PROPERTIES, ApplianceSnmp.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Lists SNMP users wrapped in a v110 Response, instead of returning the bare list that other
    // list endpoints in this class use.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/snmpUser")
    public com.pelvemex.api.rest.v110.dto.Response getSnmpUsers(@PathParam("uuid") String uuid) {
        restApiLogger.debug(String.format("GET {%s}/snmpUser", uuid));
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            List<ApplianceSnmpUser> users = broker.getSnmpUsers();
            // The full user list is written to the debug log through its toString on each call.
            restApiLogger.debug("SNMP users: " + users.toString());
            return new com.pelvemex.api.rest.v110.dto.Response(users);
        } catch (PelvemexException e) {
            restApiLogger.error("Error retrieving SNMP users.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpUser.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Fetches one SNMP user by name and returns the broker's answer as it is. createSnmpTarget and
    // updateSnmpTarget call this method directly and test its result for null.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/snmpUser/{username}")
    public ApplianceSnmpUser getSnmpUser(@PathParam("uuid") String uuid, @PathParam("username") String username) {
        restApiLogger.debug("GET /snmpUser/{" + username + "}");
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            ApplianceSnmpUser user = broker.getSnmpUser(username);
            return user;
        } catch (PelvemexException e) {
            restApiLogger.error("Error retrieving SNMP user " + username, e);
            // Because this conversion is thrown, any other method here that calls getSnmpUser
            // receives a WebApplicationException, not a PelvemexException, when the broker fails.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpUser.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Deletes an SNMP user after confirming that it exists. There are two failure paths: not found
    // gives 400, and a broker error gives 500.
    @DELETE
    @VMstoreOnly
    @Path("/{uuid}/snmpUser/{username}")
    public void deleteSnmpUser(@PathParam("uuid") String uuid, @PathParam("username") String username) {
        restApiLogger.debug("DELETE /snmpUser/{" + username + "}");
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            ApplianceSnmpUser existingUser = broker.getSnmpUser(username);
            // createWebAppException builds a WebApplicationException, which is a JAX-RS runtime
            // exception. The PelvemexException handler below does not catch it, so a missing user
            // reaches the client as this 400 rather than as the delete-failed 500.
            if (null == existingUser) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpUser.class.getSimpleName(),
                        DEFAULT_IDENTIFIER);
            }
            // This runs only when the lookup returned a user, so the broker is never asked to
            // delete a name it just reported as missing.
            broker.deleteSnmpUser(username);
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting SNMP user " + username, e);
            // The error message names the username and has an empty second argument, instead of
            // the type name and default identifier.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_SNMP_USER_FAILED, username, "");
        }
    }

    // Creates an SNMP user. The body validates itself first, and only a valid user reaches the
    // broker.
    @POST
    @VMstoreOnly
    @Path("/{uuid}/snmpUser")
    public void createSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            ApplianceSnmpUser user) {
        restApiLogger.debug("POST /snmpUser");
        restApiLogger.debug("    " + user.toString());
        // validate returns a ready-made WebApplicationException, or null, instead of throwing. It
        // is rethrown unchanged, so the client sees whatever status and code the bean chose.
        WebApplicationException exception = user.validate(false);
        if (null != exception) {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            // Creation goes through updateSnmpUser, the same broker call the PUT handler uses. No
            // check for an existing user is made here.
            broker.updateSnmpUser(user);
        } catch (PelvemexException e) {
            restApiLogger.error("Error creating SNMP user " + user.getUsername(), e);
            // Broker failures become 500 with CREATE_SNMP_TARGET_FAILED's user counterpart,
            // CREATE_SNMP_USER_FAILED, naming the submitted username.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_SNMP_USER_FAILED, user.getUsername(), "");
        }
    }

    // Updates an existing SNMP user. The name in the path must equal the name in the body, the
    // body must validate, and the user must already exist before the broker writes.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/snmpUser/{username}")
    public void updateSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("username") String username, ApplianceSnmpUser user) {
        restApiLogger.debug("PUT /snmpUser/{" + username + "}");
        restApiLogger.debug("    " + user.toString());
        // This is a plain negation of equals, and it runs before validation. A path of ops with a
        // body name of admin, or a body with no name, is refused with 400 SNMP_INVALID_REQUEST.
        if (!username.equals(user.getUsername()) == true) {
            restApiLogger.debug("username in body is different than in request parameter.");
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.SNMP_INVALID_REQUEST, "username",
                    "username in body is different than in request parameter.");
        }

        // Validation uses the same false argument as createSnmpUser, so both handlers apply the
        // same bean rules.
        WebApplicationException exception = user.validate(false);
        if (null != exception) {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            // The user must already exist. A null lookup gives a 400 that escapes the
            // PelvemexException catch, while broker errors give a 500 that names the user.
            ApplianceSnmpUser existingUser = broker.getSnmpUser(username);
            if (null == existingUser) {
                // This not-found error names the literal ApplianceConfigSnmpUser with an empty
                // identifier, unlike deleteSnmpUser, which uses the class name and the default
                // identifier.
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, "ApplianceConfigSnmpUser", "");
            }
            broker.updateSnmpUser(user);
        } catch (PelvemexException e) {
            restApiLogger.error("Failed to update SNMP user " + username + " information.", e);
            // The 500 names the path username, which the earlier check made equal to the body's.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SNMP_USER_FAILED, username, "");
        }
    }

    // Lists SNMP trap targets wrapped in a v110 Response, in the same way as getSnmpUsers.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/snmpTarget")
    public com.pelvemex.api.rest.v110.dto.Response getSnmpTargets(@PathParam("uuid") String uuid) {
        restApiLogger.debug(String.format("GET {%s}/snmpTarget", uuid));
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            List<ApplianceSnmpTarget> targets = broker.getSnmpTargets();
            return new com.pelvemex.api.rest.v110.dto.Response(targets);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpTarget.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Fetches one trap target by the id in the path and returns the broker's result unchanged,
    // which may be null. The delete and update handlers test for that.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/snmpTarget/{targetid}")
    public ApplianceSnmpTarget getSnmpTarget(@PathParam("uuid") String uuid, @PathParam("targetid") String id) {
        restApiLogger.debug("GET /snmpTarget/{" + id + "}");
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getSnmpTarget(id);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpTarget.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Deletes a trap target after checking that it exists. A missing target gives 400, and a
    // broker error gives 500 naming the id.
    @DELETE
    @VMstoreOnly
    @Path("/{uuid}/snmpTarget/{targetid}")
    public void deleteSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("targetid") String id) {
        restApiLogger.debug("DELETE /snmpTarget/{" + id + "}");
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        // Declared before the try so that it is in scope across the whole lookup and delete
        // sequence.
        ApplianceSnmpTarget target = null;
        try {
            target = broker.getSnmpTarget(id);
            // The 400 is a WebApplicationException, so it passes straight through the
            // PelvemexException handler below.
            if (null == target) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpTarget.class.getSimpleName(),
                        DEFAULT_IDENTIFIER);
            }
            // Removal uses deleteTrapTarget with the path id, not the fetched object.
            broker.deleteTrapTarget(id);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_SNMP_TARGET_FAILED, id, "");
        }
    }

    // Creates a trap target in this order: validate the body, make sure no target exists yet,
    // check that its user exists, then store it.
    @POST
    @VMstoreOnly
    @Path("/{uuid}/snmpTarget")
    public void createSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            ApplianceSnmpTarget target) {
        restApiLogger.debug("POST /snmpTarget");
        restApiLogger.debug("    " + target.toString());
        // The false argument matches the user handlers, while updateSnmpTarget validates with
        // true.
        WebApplicationException exception = target.validate(false);
        if (null != exception) {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        try {
            // Configure only one trap target.
            List<ApplianceSnmpTarget> targets = broker.getSnmpTargets();
            // Any existing target blocks creation. With one stored target the request gets 400
            // MAX_SNMP_TARGET_LIMIT_REACHED naming the new host, and with zero it proceeds. This
            // check comes before the user check, so a second target is refused even if its user is
            // unknown.
            if (targets.size() > 0) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.MAX_SNMP_TARGET_LIMIT_REACHED, target.getHost());
            }

            // Check if there is a user with such name.
            ApplianceSnmpUser user = getSnmpUser(uuid, target.getUsername());
            // The lookup goes through this class's getSnmpUser handler. A broker failure there
            // therefore arrives as that handler's 500 FAILED_TO_FIND_DEFAULT_ENITY, not as
            // CREATE_SNMP_TARGET_FAILED. A null result gives 400 SNMP_USER_NOT_FOUND.
            if (null == user) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            // Creation uses updateSnmpTarget, the same broker call as the PUT handler.
            broker.updateSnmpTarget(target);
        } catch (PelvemexException e) {
            restApiLogger.error("Failed to create SNMP trap target " + target.getHost(), e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CREATE_SNMP_TARGET_FAILED, target.getHost(), "");
        }
    }

    // Updates an existing trap target. The id in the path must equal the body's id, and the body
    // must validate with true. Both the target and its user must exist before the broker writes.
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/snmpTarget/{targetid}")
    public void updateSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            @PathParam("targetid") String id, ApplianceSnmpTarget target) {
        restApiLogger.debug("PUT /snmpTarget/{" + id + "}");
        restApiLogger.debug("    " + target.toString());
        // A mismatch, including a body with no id, is refused with 400 under TE_CONTAINER_EMPTY
        // naming ApplianceSnmpTarget. For example, a path id of 2 with a body id of 3 stops here.
        if ( !id.equals(target.getId())) {
            restApiLogger.debug("target id in body is different than in request parameter.");
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.TE_CONTAINER_EMPTY, ApplianceSnmpTarget.class.getSimpleName());
        }
        // This validation runs only after the ids match, so a mismatched request never reaches the
        // bean's own checks.
        WebApplicationException exception = target.validate(true);
        if (null != exception) {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                this);
        try {
            ApplianceSnmpTarget existingTarget = broker.getSnmpTarget(id);
            // A missing target gives 400 with an empty identifier, and the user is not looked up
            // in that case.
            if (null == existingTarget) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpTarget.class.getSimpleName(), "");
            }
            // As in createSnmpTarget, the user lookup goes through the getSnmpUser handler, so its
            // own 500 mapping applies to broker errors during this step.
            ApplianceSnmpUser user = getSnmpUser(uuid, target.getUsername());
            if (null == user) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            broker.updateSnmpTarget(target);
        } catch (PelvemexException e) {
            restApiLogger.error("Failed to update SNMP trap target " + id + " information.", e);
            // Broker failures during the existence check or the write become 500
            // UPDATE_SNMP_TARGET_FAILED naming the path id.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SNMP_TARGET_FAILED, id, "");
        }
    }

    // Returns the maintenance mode state from the broker. The uuid is not used.
    @GET
    @VMstoreOnly
    @Path("/{uuid}/maintenanceMode")
    public ApplianceMaintenanceMode getMaintenanceode(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getMaintenanceMode();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceMaintenanceMode.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Returns the list of timezone names from the broker. The route is marked UnpublishedApi, and
    // failures name Appliance rather than a timezone type.
    @UnpublishedApi
    @GET
    @Path("/{uuid}/timezones")
    public List<String> getTimezones(@PathParam("uuid") String uuid) throws WebApplicationException {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            return broker.getTimezones();
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, Appliance.class.getSimpleName(),
                    DEFAULT_IDENTIFIER);
        }
    }

    // Sends a test alert email using the supplied settings. Unlike the other test actions it takes
    // no servlet request and carries no VMstoreOnly annotation.
    @POST
    @Path("/{uuid}/action=testEmail")
    public com.pelvemex.api.rest.v110.dto.Response testEmail(@PathParam("uuid") String uuid, ApplianceEmail email) {
        com.pelvemex.api.rest.v110.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    this);
            broker.testAlertEmail(email);
            tbr = new com.pelvemex.api.rest.v110.dto.Response();
        } catch (PelvemexException e) {
            // A failure is wrapped in the returned Response with the TEST_SNMP_FAILED code and
            // empty name and identifier, following the same pattern as the SNMP test.
            tbr = new com.pelvemex.api.rest.v110.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.TEST_SNMP_FAILED, "", ""));
        }
        return tbr;
    }

    @Override
    public RestApi.Version getVersion() {
        // Reports the IID300 API version to the base class for this resource.
        return RestApi.Version.IID300;
    }
}
