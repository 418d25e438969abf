/*
 * Maps the appliance REST endpoints of the v310 API onto calls to an ApplianceBroker, turning
 * broker results into response bodies and broker exceptions into web application errors. Endpoints
 * fetch the broker from the inherited responseProvider under the PLATFORM entity type code,
 * passing this resource, and then make one broker call, or a short check followed by a write. Most
 * handlers send ResourceNotFoundException to RESOURCE_NOT_FOUND, carrying the resource and id it
 * names, and send other PelvemexException failures to a 500 with an endpoint-specific error code.
 * A few test and upgrade endpoints instead return a dto Response that wraps the failure.
 * Deprecated routes delegate to the current handlers, so they share the same checks and error
 * mapping.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.validation.ValidationUtil;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ApplianceBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CapacityExpansionException;
import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedModelException;
import com.pelvemex.api.rest.v310.dto.domain.Appliance;
import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexString;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.filesystem.FileSystemInfo;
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
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceStagingAreaInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceStagingAvailableSoftware;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSupport;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;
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
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;

/**
 * JSON carries qs=1 and XML qs=0.5 in both the produced and consumed types, so content negotiation
 * picks JSON when a client accepts both equally. For example, an Accept header of application/json
 * and application/xml with no weights gets JSON. XML is served only when the client rules out JSON
 * or weights it below XML.
 */
@Path("/v310/appliance")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ApplianceResource extends Resource {

    /**
     * Action enum handed to the base Resource through getActionEnumClass. UNDEFINED is the member
     * it reports as undefined, and the other three name IP configuration actions.
     */
    public enum Action implements Resource.ActionEnumType {
        UNDEFINED, CREATE_IP_CONFIG, MODIFY_IP_CONFIG, DELETE_IP_CONFIG;

        /**
         * Satisfies Resource.ActionEnumType by naming UNDEFINED as the fallback member of this
         * enum.
         */
        @Override
        public Enum<?> getUndefinedAction() {
            return UNDEFINED;
        }
    }

    /**
     * Reads the external RBAC configuration for the appliance in the path. Every failure leaves
     * the method by a thrown exception, so a normal return always carries the broker's answer.
     */
    @GET
    @Path("/{uuid}/rbacExternalConfig")
    @Errors(codes = ErrorCodes.RBAC_EXT_CONFIG_GET)
    public RbacExternalConfig getRbacConfig(
            @PathParam("uuid") String uuid) {
        // Assigned only inside the try. Both catch blocks throw, so null is returned only if the
        // broker itself returns null.
        RbacExternalConfig rbac = null;
        try {
            ApplianceBroker broker =
                    (ApplianceBroker) responseProvider.getBroker(
                            ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The appliance uuid is the only input, and the broker decides what a missing
            // appliance means by throwing ResourceNotFoundException.
            rbac = broker.getRbacExternalConfig(uuid);
        } catch (ResourceNotFoundException e){
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            // Any other broker failure becomes a 500 with RBAC_EXT_CONFIG_GET, and the exception's
            // toString text is the detail.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RBAC_EXT_CONFIG_GET,
                    e.toString());
        }
        return rbac;
    }

    /**
     * Stores a new external RBAC configuration. The request is injected for the annotations and is
     * not read in the body, and the broker takes the config first and the uuid second.
     */
    @PUT
    @Path("/{uuid}/rbacExternalConfig")
    @AuditLog(logMessage = Log.Message.SET_RBAC_CONFIG)
    @Errors(codes = ErrorCodes.RBAC_EXT_CONFIG_SET)
    public void setRbacConfig(
            @Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            RbacExternalConfig newConfig) {
        try {
            ApplianceBroker broker =
                    (ApplianceBroker) responseProvider.getBroker(
                            ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // Argument order is config, then uuid. This is the reverse of the path-then-body order
            // of the method parameters.
            broker.setRbacExternalConfig(newConfig, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            // A failed save becomes a 500 with RBAC_EXT_CONFIG_SET and the exception text. Nothing
            // is returned on success, so the client gets an empty response.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RBAC_EXT_CONFIG_SET, e.toString());
        }
    }

    /**
     * Runs the broker's test of a candidate RBAC configuration without saving it, and returns one
     * RbacTestResult per entry the broker reports. The deprecated PUT route at the same path
     * delegates here.
     */
    @POST
    @Path("/{uuid}/testRbacExternalConfig")
    @AuditLog(logMessage = Log.Message.TEST_RBAC_CONFIG)
    @Errors(codes = ErrorCodes.RBAC_EXT_CONFIG_TEST)
    public List<RbacTestResult> testRbacConfig(
                @Context HttpServletRequest request,
                @PathParam("uuid") String uuid,
                RbacExternalConfig testConfig){
        // Null until the broker answers, for the same reason as in getRbacConfig: the catch blocks
        // always throw.
        List<RbacTestResult> result = null;
        try {
            ApplianceBroker broker =
                    (ApplianceBroker) responseProvider.getBroker(
                            ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            result = broker.testRbacExternalConfig(testConfig, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.RBAC_EXT_CONFIG_TEST, e.toString());
        }
        return result;
    }

    /**
     * Lists the certificates of an appliance. The broker is fetched before the try, so a failure
     * in getBroker is not turned into RESOURCE_NOT_FOUND. Only ResourceNotFoundException is mapped
     * here, and no PelvemexException catch exists on this route.
     */
    @GET
    @Path("/{uuid}/certificate")
    @AuditLog(logMessage = Log.Message.ANNOTATION_AUDIT_TRAIL)
    public Collection<Certificate> getCertificates(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            return broker.getCertificates(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        }
    }

    /**
     * Returns a collection even for a single certificate id, so clients read the first element.
     * The broker takes the certificate id before the appliance uuid.
     */
    @GET
    @Path("/{uuid}/certificate/{id}")
    public Collection<Certificate> getCertificate(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid,
                @PathParam("id") String certId) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            return broker.getCertificate(certId, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        }
    }

    /**
     * Uploads a certificate, whose type decides whether it is stored as signed or as a CA
     * certificate. Bad input and broker failures share one 500 path, as the comment inside the try
     * describes.
     */
    @PUT
    @Path("/{uuid}/certificate")
    @AuditLog(logMessage = Log.Message.ADD_SIGNED_CERT)
    @Errors(codes = ErrorCodes.CERT_CONFIG_ADD_CERTIFICATE)
    public void addSignedCertificate(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid, Certificate cert) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            // Input checks throw PelvemexException inside the try, so a null body, a missing type
            // and an unsupported type all come back through the catch below. They return status
            // 500 with CERT_CONFIG_ADD_CERTIFICATE and the exception text.
            if (cert == null) {
                throw new PelvemexException("Invalid certificate: object is null");
            }

            if (cert.getType() == null) {
               throw new PelvemexException("Invalid certificate: type is undefined.");
            }

            // Types are matched by constant name. CA gives signed = false, SIGNED gives signed =
            // true, and any other name throws before the broker is called. So by the broker call,
            // signed is never null.
            Boolean signed = null;
            if (Certificate.CertificateType.CA.name().equals(cert.getType().name())) {
                signed = Boolean.FALSE;
            } else if (Certificate.CertificateType.SIGNED.name().equals(cert.getType().name())) {
                signed = Boolean.TRUE;
            } else {
                throw new PelvemexException("Invalid certifiate: type is unsupported");
            }

            // Only the signed flag and the certificate content reach the broker. Other fields of
            // the Certificate body are not passed on.
            broker.addCertificate(signed, cert.getContent(), uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),   ErrorCodes.CERT_CONFIG_ADD_CERTIFICATE,
                    e.toString());
        }
    }

    /**
     * Removes one certificate by id. As with the reads, only ResourceNotFoundException is mapped
     * here.
     */
    @DELETE
    @Path("/{uuid}/certificate/{id}")
    @AuditLog(logMessage = Log.Message.DELETE_CERT)
    public void deleteCertificate(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid,
                @PathParam("id") String certId) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            broker.deleteCertificate(certId, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        }
    }

    /**
     * Asks the broker to generate a host certificate for the appliance, with no body. A failure
     * becomes a 500 with CERT_CONFIG_GENERATE_HOST_CERTIFICATE.
     */
    @POST
    @Path("/{uuid}/certificate/generate")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.GENERATE_HOST_CERT)
    @Errors(codes = ErrorCodes.CERT_CONFIG_GENERATE_HOST_CERTIFICATE)
    public void generateHostCertificate(@Context HttpServletRequest request,
                @PathParam("uuid") String uuid) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider
                .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            broker.generateCertificate(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.CERT_CONFIG_GENERATE_HOST_CERTIFICATE, e.toString());
        }
    }

    /**
     * Tells the base Resource which enum holds this resource's actions.
     */
    @Override
    protected Class<Action> getActionEnumClass() {
        return Action.class;
    }

    /**
     * Lists appliances using the paging and filter parameters of the current request, which the
     * ApiDoc annotation describes as PageFilterSpec.
     */
    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    @Errors(codes = ErrorCodes.RESOURCE_NOT_FOUND)
    public List<Appliance> getAppliances() throws javax.ws.rs.WebApplicationException {
        try {
        	ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        	// A null uuid asks the broker for every platform, whereas getAppliance passes the path
        	// uuid to the same call.
        	List<Appliance> appliances = broker.getPlatforms(getPageRequestParams310(),  null);
			return appliances;

        } catch (ResourceNotFoundException e){
        	throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
            // A generic broker failure is also reported as RESOURCE_NOT_FOUND, naming Appliance
            // with the default identifier rather than any id from the exception.
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Same broker call as getAppliances but narrowed to one uuid. The result is still a list, and
     * the request's page parameters still apply.
     */
    @GET
    @Path("/{uuid}")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    @Errors(codes = ErrorCodes.RESOURCE_NOT_FOUND)
    public List<Appliance> getAppliance(@PathParam("uuid") String uuid) throws javax.ws.rs.WebApplicationException {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            List<Appliance> appliances = broker.getPlatforms(getPageRequestParams310(),  uuid);
            return appliances;
        } catch (ResourceNotFoundException e){
        	throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Partial update of an appliance. The container carries the entity and the set of property
     * names being changed, and both go to the broker.
     */
    @PUT
    @Path("/{uuid}")
    @Errors(codes = { ErrorCodes.ERROR_MODIFYING_PROPERTIES, ErrorCodes.TE_CONTAINER_EMPTY})
    public void updatePlatform(@Context HttpServletRequest request, @PathParam("uuid") String uuid, Request<Appliance> platformContainer) {
        // A null container or an empty one is rejected with 400 TE_CONTAINER_EMPTY before any
        // validation or broker work.
        if (platformContainer == null || platformContainer.isEmpty()) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY, Appliance.class.getSimpleName());
        }
        
        try {
            // Bean-validation constraints on the entity are checked first. A violation becomes 400
            // ERROR_MODIFYING_PROPERTIES with the validator's message, so invalid input never
            // reaches the broker.
            ValidationUtil.ensureJsr303Valid(platformContainer.getEntity());
        } catch (ValidationException e) {
            throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.ERROR_MODIFYING_PROPERTIES, Appliance.class.getSimpleName(), e.getMessage());
        }

        ApplianceBroker broker =
                (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            // The property set lets the broker know which fields of the entity the client meant to
            // change.
            broker.updatePlatform(platformContainer.getEntity(), platformContainer.getPropertiesSet(), uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            // Logged with the stack trace before the 500 is thrown, because the response itself
            // names only the Appliance type and the default identifier.
            restApiLogger.error("Error modifying properties of Platform", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ERROR_MODIFYING_PROPERTIES, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Reads the appliance's descriptive info. Broker failures map to 500
     * FAILED_TO_FIND_DEFAULT_ENITY naming ApplianceInfo.
     */
    @GET
    @Path("/{uuid}/info")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceInfo getApplianceInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Lists the appliance's disks. The 500 error here names ApplianceInfo as the entity, the same
     * as the info endpoint.
     */
    @GET
    @Path("/{uuid}/disk")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<ApplianceDisk> getApplianceDisks(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getDisks(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Lists controllers by the same lookup-and-map pattern. The error entity name is
     * ApplianceInfo.
     */
    @GET
    @Path("/{uuid}/controller")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<ApplianceController> getApplianceControllers(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getControllers(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Returns the temperature readings the broker reports for the appliance.
     */
    @GET
    @Path("/{uuid}/temperature")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<Temperature> getApplianceTemperatures(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getApplianceTemperatures(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * The broker call takes no uuid, so the path value only selects this route. The descriptions
     * returned do not depend on which appliance is named.
     */
    @GET
    @Path("/{uuid}/descriptions")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    @Undocumented
    public ApplianceDescriptions getApplianceDescriptions(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            ApplianceDescriptions descriptions = broker.getDescriptions();
            return descriptions;
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * As with descriptions, the component list is fetched without the uuid. Any path value that
     * matches the route gives the same result.
     */
    @GET
    @Path("/{uuid}/component")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<ApplianceComponent> getApplianceComponents(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            List<ApplianceComponent> components = broker.getApplianceComponents();
            return components;
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
 
    /**
     * Operational status of the appliance. The 500 error names ApplianceOperationalInfo.
     */
    @GET
    @Path("/{uuid}/operationalStatus")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceOperationalInfo getApplianceOpStatus(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getOperationalInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceOperationalInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Customization info for the appliance, mapped to a 500 naming ApplianceCustomizationInfo on
     * failure.
     */
    @GET
    @Path("/{uuid}/customizationInfo")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceCustomizationInfo getApplianceCustomizationInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getApplianceCustomizationInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceCustomizationInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Configured IP entries via the broker's single-argument getConfigIps.
     */
    @GET
    @Path("/{uuid}/ips")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<ApplianceIp> getConfigIps(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getConfigIps(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceIp.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Deprecated variant that passes true as the second argument to getConfigIps. Apart from that
     * it matches getConfigIps, error mapping included.
     */
    @GET
    @Path("/{uuid}/allIps")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    @Deprecated
    @Undocumented
    public List<ApplianceIp> getAllConfigIps(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getConfigIps(uuid, true);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceIp.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * DNS configuration of the appliance.
     */
    @GET
    @Path("/{uuid}/dns")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceDns getDns(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getDnsConfiguration(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceDns.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Auto-support configuration. The same ApplianceSupport type is the body that pingTpsServer
     * accepts.
     */
    @GET
    @Path("/{uuid}/support")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceSupport getAutoSupport(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getAutoSupportConfiguration(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSupport.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Email alert configuration. The same ApplianceEmail type is the body accepted by testEmail.
     */
    @GET
    @Path("/{uuid}/emailalerts")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceEmail getEmailAlerts(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getEmailConfiguration(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceEmail.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Upgrade info. Failures map to a 500 naming ApplianceUpgradeInfo.
     */
    @GET
    @Path("/{uuid}/upgradeInfo")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceUpgradeInfo getUpgradeInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getUpgradeInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceUpgradeInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Starts an upgrade and reports the outcome in a dto Response instead of throwing on broker
     * failure. Only a missing appliance is thrown.
     */
    @POST
    @Path("/{uuid}/upgrade")
    @AuditLog(logMessage = Log.Message.START_UPGRADE)
    @Errors(codes = ErrorCodes.UPGRADE_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response upgrade(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        com.pelvemex.api.rest.v310.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.startUpgrade(uuid);
            // An empty dto Response signals that the upgrade request was accepted.
            tbr = new com.pelvemex.api.rest.v310.dto.Response();
        } catch (ResourceNotFoundException e){
        	throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
            // The 500 exception is built but wrapped, not thrown, so the client gets a normal
            // reply whose body carries UPGRADE_FAILED with empty detail strings.
            tbr = new com.pelvemex.api.rest.v310.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPGRADE_FAILED, "", "")); 
        }
        return tbr;
    }
    
    /**
     * Turns on disk encryption with the given key server settings, and returns the broker's result
     * object.
     */
    @POST
    @Path("/{uuid}/enableEncryption")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_ENABLED_ENCRYPTION)
    @Errors(codes = ErrorCodes.DISK_ENCRYPTION_ENABLE_FAILED)
    public ApplianceDiskEncryptionResult enableEncryption(@Context HttpServletRequest request, @PathParam("uuid") String uuid, KeyServer config) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The true flag selects enabling. The uuid and key server config follow in that order.
            ApplianceDiskEncryptionResult result = broker.setDiskEncryptionEnabled(true, uuid, config);
            return result;
        } catch (ResourceNotFoundException e){
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (UnsupportedModelException e) {
            // The model rejection is caught ahead of the generic PelvemexException so it maps to
            // REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL. The original exception is not passed on.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        } catch (PelvemexException e) {
            // The exception message is used as the first detail argument of
            // DISK_ENCRYPTION_ENABLE_FAILED.
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DISK_ENCRYPTION_ENABLE_FAILED, e.getMessage(), "");
        }
    }

    /**
     * Checks key server settings through the broker's testDiskEncryption without enabling
     * encryption. It maps exceptions like enableEncryption: an unsupported model gives
     * REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL and other failures give a 500
     * DISK_ENCRYPTION_TEST_FAILED.
     */
    @POST
    @Path("/{uuid}/testEncryption")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.DISK_ENCRYPTION_TEST_FAILED)
    public ApplianceDiskEncryptionResult testEncryption(@Context HttpServletRequest request, @PathParam("uuid") String uuid, KeyServer config) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.testDiskEncryption(uuid, config);
        } catch (ResourceNotFoundException e){
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (UnsupportedModelException e) {
            throw createWebAppExceptionFromErrorCode(ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DISK_ENCRYPTION_TEST_FAILED, e.getMessage(), "");
        }
    }

 
    /**
     * Sends a test using the SNMP settings in the request container. As in upgrade, a broker
     * failure is returned inside the dto Response instead of thrown.
     */
    @POST
    @Path("/{uuid}/testSNMP")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.TEST_SNMP_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testSNMP(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<ApplianceSnmp> platformContainer) {
        com.pelvemex.api.rest.v310.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider
                    .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // Only the container's entity is passed on. Its property set is not used here.
            broker.testSNMP(platformContainer.getEntity(), uuid);
            tbr = new com.pelvemex.api.rest.v310.dto.Response();
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            // The failure detail is the exception message under TEST_SNMP_FAILED.
            tbr = new com.pelvemex.api.rest.v310.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.TEST_SNMP_FAILED, e.getMessage(), "")); 
        }
        return tbr;
    }
    
    /**
     * Same pattern as testSNMP for syslog forwarding. Failures come back wrapped in the dto
     * Response with TEST_SYSLOG_FORWARDING_FAILED.
     */
    @POST
    @Path("/{uuid}/testSyslogForwarding")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.TEST_SYSLOG_FORWARDING_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testSyslogForwarding(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<ApplianceSyslogForwarding> platformContainer) {
        com.pelvemex.api.rest.v310.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider
                    .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.testSyslogForwarding(platformContainer.getEntity(), uuid);
            tbr = new com.pelvemex.api.rest.v310.dto.Response();
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            tbr = new com.pelvemex.api.rest.v310.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.TEST_SYSLOG_FORWARDING_FAILED, e.getMessage(), "")); 
        }
        return tbr;
    }
    
	/**
	 * LACP configuration read. The 500 error names ApplianceLacp.
	 */
	@GET
	@Path("/{uuid}/lacp")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceLacp getLacpConfiguration(@PathParam("uuid") String uuid) {
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			return broker.getLacpConfiguration(uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			throw createWebAppExceptionFromThrowableWith(e,
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
					ApplianceLacp.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	}
    
	/**
	 * IPMI configuration read. The 500 error names ApplianceIpmi.
	 */
	@GET
	@Path("/{uuid}/ipmi")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceIpmi getIpmiConfiguration(@PathParam("uuid") String uuid) {
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			return broker.getIpmiConfiguration(uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			throw createWebAppExceptionFromThrowableWith(e,
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
					ApplianceIpmi.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	}  
	
	/**
	 * Syslog forwarding configuration read, using the broker's getSyslogForwardingConfig.
	 */
	@GET
	@Path("/{uuid}/syslogForwarding")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceSyslogForwarding getSyslogForwardingConfiguration(@PathParam("uuid") String uuid) {
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			return broker.getSyslogForwardingConfig(uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			throw createWebAppExceptionFromThrowableWith(e,
					Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
					ApplianceSyslogForwarding.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	} 	

    /**
     * Alert counts for the appliance. The 500 error names ApplianceAlertCounts.
     */
    @GET
    @Path("/{uuid}/alertCounts")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceAlertCounts getAlertCounts(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getAlertCounts(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceAlertCounts.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Failed components of the appliance. Unlike its neighbours, the error passes an empty string
     * rather than DEFAULT_IDENTIFIER as the identifier.
     */
    @GET
    @Path("/{uuid}/failedComponents")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceFailedComponents getFailedComponents(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getFailedComponents(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceFailedComponents.class.getSimpleName(), "");
        }
    }

	/**
	 * Reads the whole SNMP configuration, with a debug log of the route and uuid first.
	 */
	@GET
	@Path("/{uuid}/snmp")
	@VMstoreOnly
	@Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
	public ApplianceSnmp getSnmpConfiguration(@PathParam("uuid") String uuid) {
		restApiLogger.debug(String.format("GET /snmp/{%s}", uuid));
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			return broker.getSnmpConfiguration(uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmp.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	}

    /**
     * Replaces the SNMP configuration. The body's toString is logged at debug level before
     * anything else happens.
     */
    @PUT
    @Path("/{uuid}/snmp")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.ERROR_MODIFYING_PROPERTIES})
    public void updateSnmpConfiguration(@Context HttpServletRequest request,
    			@PathParam("uuid") String uuid,
        		ApplianceSnmp snmpConfig) {
        restApiLogger.debug(String.format("PUT {%s}/snmp ", uuid));
        restApiLogger.debug("    " + snmpConfig.toString());

        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
        	// Validation runs inside the try, so a PelvemexException from it takes the same logged
        	// 500 ERROR_MODIFYING_PROPERTIES path as a broker failure.
        	snmpConfig.validate();
             
        	broker.updateSnmpConfig(snmpConfig, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error modifying SNMP configuration.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.ERROR_MODIFYING_PROPERTIES, ApplianceSnmp.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
	/**
	 * Lists SNMP users wrapped in a dto Response, unlike getSnmpTargets' sibling reads that return
	 * bare types.
	 */
	@GET
	@Path("/{uuid}/snmpUser")
	@VMstoreOnly
	@Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
	public com.pelvemex.api.rest.v310.dto.Response getSnmpUsers(@PathParam("uuid") String uuid) {
		restApiLogger.debug(String.format("GET {%s}/snmpUser", uuid));
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			List<ApplianceSnmpUser> users = broker.getSnmpUsers(uuid);
			// The user list's string form is built for this debug call even when debug output is
			// off.
			restApiLogger.debug("SNMP users: " + users.toString());
			return new com.pelvemex.api.rest.v310.dto.Response(users);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			restApiLogger.error("Error retrieving SNMP users.", e);
			throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpUser.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	}

	/**
	 * Reads one SNMP user. Note that the broker takes the username before the uuid, the reverse of
	 * this method's parameters. createSnmpTarget and updateSnmpTarget call this resource method
	 * directly with uuid first, so its error mapping applies to them too.
	 */
	@GET
	@Path("/{uuid}/snmpUser/{username}")
	@VMstoreOnly
	@Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
	public ApplianceSnmpUser getSnmpUser(
			@PathParam("uuid") String uuid, 
			@PathParam("username") String username) {
		restApiLogger.debug("GET /snmpUser/{" + username + "}");
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			return broker.getSnmpUser(username, uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			restApiLogger.error("Error retrieving SNMP user " + username, e);
			throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpUser.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
		}
	}

	/**
	 * Deletes an SNMP user after checking that the broker knows it, so a missing user gets a
	 * specific 400 instead of a delete failure.
	 */
	@DELETE
	@Path("/{uuid}/snmpUser/{username}")
	@VMstoreOnly
	@Errors(codes = { ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ErrorCodes.DELETE_SNMP_USER_FAILED })
	public void deleteSnmpUser(@PathParam("uuid") String uuid,
			@PathParam("username") String username) {
		restApiLogger.debug("DELETE /snmpUser/{" + username + "}");
		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			// Get the current user from the repository.
			ApplianceSnmpUser existingUser = broker.getSnmpUser(username, uuid);

			// createWebAppException returns a javax.ws.rs.WebApplicationException, which cannot be
			// a PelvemexException or ResourceNotFoundException. Thrown here, it passes both catch
			// blocks untouched and reaches the client as a 400 with SNMP_CONFIG_ENTITY_NOT_FOUND
			// rather than DELETE_SNMP_USER_FAILED.
			if (existingUser == null) {
				throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
						ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpUser.class.getSimpleName(),
						Resource.DEFAULT_IDENTIFIER);
			}

			// Reached only when the lookup returned a user, so the delete runs against an existing
			// entry.
			broker.deleteSnmpUser(username, uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			restApiLogger.error("Error deleting SNMP user " + username, e);
			// Delete failures are logged with the username and reported as 500
			// DELETE_SNMP_USER_FAILED naming that user.
			throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.DELETE_SNMP_USER_FAILED, username, "");
		}
	}

	/**
	 * Creates an SNMP user. Validation happens before the broker is fetched, so invalid input
	 * never reaches it.
	 */
	@POST
	@Path("/{uuid}/snmpUser")
	@VMstoreOnly
	@Errors(codes = {ErrorCodes.CREATE_SNMP_USER_FAILED})
	public void createSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSnmpUser user) {
		restApiLogger.debug("POST /snmpUser");
		restApiLogger.debug("    " + user.toString());

		// validate returns the exception to send instead of throwing it. Null means the user
		// passed, and any non-null value is logged and thrown as is.
		WebApplicationException exception = user.validate(false);
		if (exception != null) {
			restApiLogger.error(exception.toString());
			throw exception;
		}

		try {
			ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
			// Creation goes through updateSnmpUser as well, and no existence check is made first,
			// so a POST for a name that already exists reaches the broker the same way.
			broker.updateSnmpUser(user, uuid);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
		} catch (PelvemexException e) {
			restApiLogger.error("Error creating SNMP user " + user.getUsername(), e);
			// The failure names the username from the body under CREATE_SNMP_USER_FAILED.
			throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.CREATE_SNMP_USER_FAILED, user.getUsername(), "");
		}
	}
    
    /**
     * Updates an existing SNMP user. The path username, body validation and repository lookup are
     * checked in that order before the write.
     */
    @PUT
    @Path("/{uuid}/snmpUser/{username}")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.SNMP_INVALID_REQUEST, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ErrorCodes.UPDATE_SNMP_USER_FAILED})
    public void updateSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
        		@PathParam("username") String username,
        		ApplianceSnmpUser user) {
        restApiLogger.debug("PUT /snmpUser/{" + username + "}");
        restApiLogger.debug("    " + user.toString());

        // The path and body names must match exactly, case included. For example, a path of "ops"
        // with a body of "Ops" is rejected with 400 SNMP_INVALID_REQUEST, and so is a body with no
        // username.
        if (!username.equals(user.getUsername())) {
        	restApiLogger.debug("username in body is different than in request parameter.");
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "username",
                    "username in request body is different than in request parameter.");
        }        

        // Same validate(false) contract as createSnmpUser: a returned exception is thrown
        // unchanged.
        WebApplicationException exception = user.validate(false);
        if (exception != null) {
        	restApiLogger.error(exception.toString());
            throw exception;
        }

        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // Get the current user from the repository.
            ApplianceSnmpUser existingUser = broker.getSnmpUser(username, uuid);

            // The missing-user 400 thrown here passes both catch blocks, in the same way as in
            // deleteSnmpUser, but with an empty identifier.
            if (existingUser == null) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpUser.class.getSimpleName(), "");
            }

            // Same broker call as createSnmpUser. The preceding lookup is what makes this route
            // update-only.
            broker.updateSnmpUser(user, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Failed to update SNMP user " + username + " information.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_SNMP_USER_FAILED, username, ""); 
        }
    }

    /**
     * Lists SNMP trap targets wrapped in a dto Response.
     */
    @GET
    @Path("/{uuid}/snmpTarget")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public com.pelvemex.api.rest.v310.dto.Response getSnmpTargets(@PathParam("uuid") String uuid) {
        restApiLogger.debug(String.format("GET {%s}/snmpTarget", uuid));
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            List<ApplianceSnmpTarget> targets = broker.getSnmpTargets(uuid);
            return new com.pelvemex.api.rest.v310.dto.Response(targets);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpTarget.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Reads one trap target by id. The broker takes the id before the uuid.
     */
    @GET
    @Path("/{uuid}/snmpTarget/{targetid}")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceSnmpTarget getSnmpTarget(@PathParam("uuid") String uuid,
    			@PathParam("targetid") String id) {
        restApiLogger.debug("GET /snmpTarget/{" + id + "}");
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
    		return broker.getSnmpTarget(id, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceSnmpTarget.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Deletes a trap target after confirming it exists. The broker is fetched before the try, so
     * only the lookup and delete are covered by the catches.
     */
    @DELETE
    @Path("/{uuid}/snmpTarget/{targetid}")
    @VMstoreOnly
    @Errors(codes = { ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ErrorCodes.DELETE_SNMP_TARGET_FAILED })
    public void deleteSnmpTarget(@Context HttpServletRequest request, 
            @PathParam("uuid") String uuid,
            @PathParam("targetid") String id) {
        restApiLogger.debug("DELETE /snmpTarget/{" + id + "}");
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
    	ApplianceSnmpTarget target = null;
        try {
        	target = broker.getSnmpTarget(id, uuid);
        	// A null target gives 400 SNMP_CONFIG_ENTITY_NOT_FOUND, which leaves through the catch
        	// blocks unchanged, as in deleteSnmpUser.
        	if (target == null) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND,
                		ApplianceSnmpTarget.class.getSimpleName(),
                        Resource.DEFAULT_IDENTIFIER);
            }
        	// The delete goes to deleteTrapTarget, while reads use getSnmpTarget. Both take the id
        	// first.
        	broker.deleteTrapTarget(id, uuid);
            
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            // Any broker failure in the lookup or delete becomes 500 DELETE_SNMP_TARGET_FAILED
            // naming the path id.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
            		ErrorCodes.DELETE_SNMP_TARGET_FAILED, id, "");
        }        
    }

    /**
     * Creates the single SNMP trap target. In order, it validates the body, requires a null id,
     * rejects when a target already exists, and confirms that the named user exists before the
     * broker writes.
     */
    @POST
    @Path("/{uuid}/snmpTarget")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.SNMP_INVALID_REQUEST, ErrorCodes.MAX_SNMP_TARGET_LIMIT_REACHED, 
            ErrorCodes.SNMP_USER_NOT_FOUND, ErrorCodes.CREATE_SNMP_TARGET_FAILED})
    public void createSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSnmpTarget target) {
        restApiLogger.debug("POST /snmpTarget");
        restApiLogger.debug("    " + target.toString());
                
        // Body validation is done first, with false as the flag; updateSnmpTarget passes true
        // instead.
        WebApplicationException exception = target.validate(false);
        if (exception != null) {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        
        // The system assigns target ids, so a body that carries any id is rejected with 400
        // SNMP_INVALID_REQUEST.
        if (target.getId() != null) {
            throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_INVALID_REQUEST, "id",
                    "Value is not null. SNMP target ID value has to be null to allow system to assign an initial default SNMP target ID");
        }
        
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
        	// Only one SNMP trap target is allowed.
			List<ApplianceSnmpTarget> targets = broker.getSnmpTargets(uuid);
			// With one target already present, a list of size 1 triggers 400
			// MAX_SNMP_TARGET_LIMIT_REACHED naming the new host. Only an empty list lets creation
			// go on.
			if (targets.size() > 0) {
				throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
						ErrorCodes.MAX_SNMP_TARGET_LIMIT_REACHED, target.getHost());
			}
			// Check that the user exists.
            ApplianceSnmpUser user = getSnmpUser(uuid, target.getUsername());
            // The user is fetched through this resource's getSnmpUser, not the broker. A lookup
            // failure there is already turned into a web exception that leaves this method
            // directly, so this branch handles only a null returned by the broker.
            if (user == null) {
            	 throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                         ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            // Creation uses updateSnmpTarget, the same broker call as the PUT route.
            broker.updateSnmpTarget(target, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            // The host from the body identifies the target in the log and in
            // CREATE_SNMP_TARGET_FAILED, because no id exists yet.
            restApiLogger.error("Failed to create SNMP trap target " + target.getHost(), e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                     ErrorCodes.CREATE_SNMP_TARGET_FAILED, target.getHost(), "");
        }
    }
    
    /**
     * Updates an existing trap target. It checks the id match, the body validity, the stored
     * target and the named user, in that order.
     */
    @PUT
    @Path("/{uuid}/snmpTarget/{targetid}")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.TE_CONTAINER_EMPTY, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND,
                     ErrorCodes.SNMP_USER_NOT_FOUND, ErrorCodes.UPDATE_SNMP_TARGET_FAILED})
    public void updateSnmpTarget(@Context HttpServletRequest request, 
    		@PathParam("uuid") String uuid,
            @PathParam("targetid") String id,
    		ApplianceSnmpTarget target) {
        restApiLogger.debug("PUT /snmpTarget/{" + id + "}");
        restApiLogger.debug("    " + target.toString());

        // A body id that differs from the path id, or is missing, is rejected with 400
        // TE_CONTAINER_EMPTY naming ApplianceSnmpTarget.
        if (!id.equals(target.getId())) {
        	restApiLogger.debug("target id in body is different than in request parameter.");
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TE_CONTAINER_EMPTY,
            		ApplianceSnmpTarget.class.getSimpleName());
        }        

        // Validation here passes true where createSnmpTarget passes false, so the two routes can
        // accept different bodies.
        WebApplicationException exception = target.validate(true);
        if (exception != null) {
        	restApiLogger.error(exception.toString());
            throw exception;
        }

        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            // Get the current target from the repository.
            ApplianceSnmpTarget existingTarget = broker.getSnmpTarget(id, uuid);

            // An unknown id gives 400 SNMP_CONFIG_ENTITY_NOT_FOUND with an empty identifier, which
            // passes out through the catch blocks unchanged.
            if (existingTarget == null) {
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                        ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpTarget.class.getSimpleName(), "");
            }
            
            // Check that the user exists.
            ApplianceSnmpUser user = getSnmpUser(uuid, target.getUsername());
            // As in createSnmpTarget, lookup errors for the user have already been converted by
            // getSnmpUser, so this covers only a null user.
            if (user == null) {
            	 throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                         ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            
            // Writes the whole body as the new state of the target.
            broker.updateSnmpTarget(target, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Failed to update SNMP trap target " + id + " information.", e);
            // Failures are logged with the path id and reported as 500 UPDATE_SNMP_TARGET_FAILED.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.UPDATE_SNMP_TARGET_FAILED, id, ""); 
        }
    }
    
    /**
     * Maintenance mode state of the appliance.
     */
    @GET
    @Path("/{uuid}/maintenanceMode")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceMaintenanceMode getMaintenanceMode(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getMaintenanceMode(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceMaintenanceMode.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Disk encryption info, with an optional refresh flag read from the query string and passed to
     * the broker.
     */
    @GET
    @Path("/{uuid}/encryptionInfo")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceDiskEncryptionInfo getDiskEncryptionInfo(@PathParam("uuid") String uuid) {
        try {
            // Optional "refresh" query parameter, false when absent.
            List<String> refreshValue = getQueryParam("refresh");
            // Only the first value counts, parsed by Boolean's string constructor, which is true
            // only for "true" in any case. For example, ?refresh=TRUE gives true, ?refresh=yes
            // gives false, and ?refresh=true&refresh=false gives true.
            Boolean refresh = CollectionUtils.isEmpty(refreshValue) ? new Boolean(false) : new Boolean(refreshValue.get(0));
            
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getDiskEncryptionInfo(uuid, refresh);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceDiskEncryptionInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    
    /**
     * Starts an encryption key rotation. Broker failures become a 500 with
     * DISK_ENCRYPTION_KEY_ROTATE_FAILED and the exception message.
     */
    @POST
    @Path("/{uuid}/rotateEncryptionKey")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_ENCRYPTION_KEY_ROTATE_INITIATED)
    @Errors(codes = ErrorCodes.DISK_ENCRYPTION_ENABLE_FAILED)
    public void rotateEncryptionKey(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.rotateEncryptionKey(uuid);
        } catch (ResourceNotFoundException e){
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DISK_ENCRYPTION_KEY_ROTATE_FAILED, e.getMessage(), "");
        }
    }

    /**
     * Lists time zone names the broker reports as available for the appliance.
     */
    @GET
    @Path("/{uuid}/timezones")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public List<String> getTimezones(@PathParam("uuid") String uuid) throws javax.ws.rs.WebApplicationException {
        try {
            ApplianceBroker broker =(ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getTimezones(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Date and time configuration. The 500 error names Appliance.
     */
    @GET
    @Path("/{uuid}/dateTime")
    @Errors(codes = ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY)
    public ApplianceDateTime getDateAndTime(@PathParam("uuid") String uuid) throws javax.ws.rs.WebApplicationException {
        try {
            ApplianceBroker broker =(ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getDateTimeConfiguration(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Sends a test alert email with the given settings. The broker answers with a result string,
     * and the failure cases come back inside the dto Response instead of as thrown errors.
     */
    @POST
    @Path("/{uuid}/testEmail")
    @Errors(codes = ErrorCodes.TEST_EMAIL_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testEmail(@PathParam("uuid") String uuid, ApplianceEmail email) {
        com.pelvemex.api.rest.v310.dto.Response tbr;
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider
                    .getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            String testAlertEmailResult = broker.testAlertEmail(email, uuid);

            tbr = new com.pelvemex.api.rest.v310.dto.Response();
           // The check ignores case. For example, "Success" and "SUCCESS" both count as passed,
           // and any other text, such as an SMTP error, fills message and cause details, uses
           // TEST_EMAIL_FAILED's message as the code and sets status 400 on the returned Response.
           if (!testAlertEmailResult.toLowerCase().equals("success")) {
                PelvemexError pelvemexError = new PelvemexError();
                pelvemexError.setMessage(testAlertEmailResult);
                pelvemexError.setCauseDetails(testAlertEmailResult);
                pelvemexError.setCode(ErrorCodes.TEST_EMAIL_FAILED.getMessage());
                tbr.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
                tbr.setError(pelvemexError);
           }
            
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            // A thrown broker failure is wrapped as a 500 TEST_EMAIL_FAILED with empty details,
            // unlike the 400 set for an unsuccessful result string.
            tbr = new com.pelvemex.api.rest.v310.dto.Response(createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.TEST_EMAIL_FAILED, "", ""));
        }
        return tbr;
    }
    
    /**
     * Asks the broker to reboot the appliance. Failures become a 500 REBOOT_FAILED naming
     * Appliance.
     */
    @POST
    @Path("/{uuid}/reboot")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_APPLIANCE_REBOOT)
    public void rebootAppliance(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid){
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            broker.rebootAppliance(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e,
                    ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
                    e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.REBOOT_FAILED, Appliance.class.getSimpleName(),
                    Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Asks the broker to shut the appliance down. Failures become a 500 SHUTDOWN_FAILED.
     */
    @POST
    @Path("/{uuid}/shutdown")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_APPLIACE_SHUTDOWN_INITIATED)
    public void shutdownAppliance(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid){
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            broker.shutdownAppliance(uuid);
        } catch (ResourceNotFoundException r){
            // The not-found error names Appliance instead of the resource the exception carries,
            // while the id still comes from the exception.
            throw createWebAppExceptionFromErrorCode(r, ErrorCodes.RESOURCE_NOT_FOUND, Appliance.class.getSimpleName(), r.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.SHUTDOWN_FAILED, Appliance.class.getSimpleName(),
                    Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Triggers a controller failover and records the session user in the log before the broker
     * call.
     */
    @POST
    @Path("/{uuid}/hafailover")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.USER_ACTION_CONTROLLER_FAILOVER)
    public void failoverAppliance(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid){
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            // The log entry is written before the failover starts, so an attempt is recorded even
            // when the broker call then fails.
            Log.log(Log.Message.USER_ACTION_FAILOVER, ApiSessionContext.getApiSessionContext().getApiSessionUser());
            broker.failOver(uuid);
        } catch (ResourceNotFoundException r){
            throw createWebAppExceptionFromErrorCode(r, ErrorCodes.RESOURCE_NOT_FOUND, Appliance.class.getSimpleName(), r.getResourceId());
        } catch (Exception e) {
            // Catches any Exception, not only PelvemexException. Any other error, whether from the
            // log call or the broker, becomes a 500 FAILOVER_FAILED.
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILOVER_FAILED, Appliance.class.getSimpleName(),
                    Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Starts a capacity expansion and returns the broker's error info object.
     * CapacityExpansionException is handled in its own catch, ahead of the generic
     * PelvemexException one.
     */
    @POST
    @Path("/{uuid}/expand")
    @AuditLog(logMessage = Log.Message.CAPACITY_EXPANSION_AUDIT)
    @Errors(codes = {ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER, ErrorCodes.CAPACITY_EXPANSION_FAILED, ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL})
    public ApplianceCapacityErrorInfo expandCapacity(@Context HttpServletRequest request, @PathParam("uuid") String uuid) {
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try {
            return broker.expandCapacity(uuid);
        } catch (CapacityExpansionException e) {
            // A warning is checked before the type switch. Any warning becomes a 400 built from
            // the warning message, whatever its expansion type.
            if (e.isWarning()) {
                throw Resource.createWebAppExceptionFromWarningMessage(e.getMessage(), Response.Status.BAD_REQUEST.getStatusCode());
            }
            // Each known type picks a status and code: unsupported by the server gives 400
            // REQ_NOT_SUPPORTED_BY_API_SERVER, a failed expansion gives 500
            // CAPACITY_EXPANSION_FAILED, and invalid arguments give 400
            // REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL.
            switch(e.getCapacityExpansionType()) {
            case REQ_NOT_SUPPORTED_BY_API_SERVER:
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.REQ_NOT_SUPPORTED_BY_API_SERVER, Appliance.class.getSimpleName());
            case EXPAND_CAPACITY_FAILED:
                throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),   ErrorCodes.CAPACITY_EXPANSION_FAILED, e.getMessage());
            case EXPAND_CAPACITY_INVALID_ARGUMENTS:
                throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL, e.getMessage());
            default:
                break;
            }
        } catch (PelvemexException e) {
            // Logged without the exception object. The detail reaches the client only through
            // e.toString() in the error that follows.
            restApiLogger.error("Error expanding the capacity");
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CAPACITY_EXPANSION_FAILED, e.toString());
        }
        // Reached only when a CapacityExpansionException is not a warning and its type matches no
        // case. The client then gets a null body.
        return null;
    }
    
    /**
     * Restarts the appliance's web server through the broker. Failures become a 500
     * RESTART_SERVICE_FAILED with "tomcat" and the uuid as details.
     */
    @POST
    @Path("/{uuid}/restartWebServer")
    @Errors(codes = ErrorCodes.RESTART_SERVICE_FAILED)
    @AuditLog(logMessage = Log.Message.USER_ACTION_RESTART_WEBSERVER)
    public void restartWebServer(@Context HttpServletRequest request, @PathParam("uuid") String uuid)
    {
        try { 
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.restartWebServer(uuid);
        }
        catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        }
        catch(PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RESTART_SERVICE_FAILED, "tomcat", uuid);
        }
           
    }
    
    @PUT
    @VMstoreOnly
    @Path("/{uuid}/pingTPSServer")
    @Errors(codes = ErrorCodes.PING_TPS_SERVER_FAILED)
    @Undocumented
    public PelvemexString pingTpsServer(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSupport applianceSupport) {
        // The wrapper is created inside the try and filled only after the broker answers. A caller
        // never sees a half-filled one, because every catch throws.
        PelvemexString pelvemexString = null;
        try {
            pelvemexString = new PelvemexString();
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The support settings in the body are passed with the uuid, and the broker's reply
            // text becomes the returned string.
            String value = broker.pingTpsServer(applianceSupport, uuid);
            pelvemexString.setString(value);
            return pelvemexString;
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.PING_TPS_SERVER_FAILED,
                    Appliance.class.getSimpleName(), uuid);
        }
    }
    
    /**
     * Runs a ping test from the appliance. There are two validation stages: bean constraints here,
     * then the broker's own ValidationException.
     */
    @POST
    @VMstoreOnly
    @Path("/{uuid}/connectivity/testPing")
    @Errors(codes = ErrorCodes.TEST_PING_FAILED)
    public PingTestResult testPing(@Context HttpServletRequest request, @PathParam("uuid") String uuid, PingTestRequest pingTestRequest) {
        try {
            // Constraint violations on the request give 400 TEST_PING_FAILED with the validator's
            // message, before any broker call.
            ValidationUtil.ensureJsr303Valid(pingTestRequest);
        } catch (ValidationException e) {
            throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.TEST_PING_FAILED, e.getMessage());
        }

        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.testPing(pingTestRequest, uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            // The dto ValidationException, a different class from javax.validation's, also becomes
            // a 400 TEST_PING_FAILED. It is placed before the PelvemexException catch so
            // broker-side input errors are not reported as 500s.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),  ErrorCodes.TEST_PING_FAILED, e.toString());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.TEST_PING_FAILED,
                    Appliance.class.getSimpleName());
        }
    }

    /**
     * Identifies this resource as serving API version IID310.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    /**
     * Deprecated path of the form action=upgrade. It calls upgrade, so its reply and error
     * handling are identical.
     */
    @Deprecated
    @POST
    @Path("/{uuid}/action=upgrade")
    @AuditLog(logMessage = Log.Message.START_UPGRADE)
    @Errors(codes = ErrorCodes.UPGRADE_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response startUpgradeOld(@Context HttpServletRequest request,
                                          @PathParam("uuid") String uuid) {
        return upgrade(request, uuid);
    }

    /**
     * Deprecated action=testSNMP route, delegating to testSNMP with the same container.
     */
    @Deprecated
    @POST
    @Path("/{uuid}/action=testSNMP")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.TEST_SNMP_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testSNMPOld(@Context HttpServletRequest request,
                                @PathParam("uuid") String uuid,
                                Request<ApplianceSnmp> platformContainer) {
        return testSNMP(request, uuid, platformContainer);
    }

    /**
     * Deprecated action=testSyslogForwarding route, delegating to testSyslogForwarding.
     */
    @Deprecated
    @POST
    @Path("/{uuid}/action=testSyslogForwarding")
    @VMstoreOnly
    @Errors(codes = ErrorCodes.TEST_SYSLOG_FORWARDING_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testSyslogForwardingOld(@Context HttpServletRequest request,
            @PathParam("uuid") String uuid,
            Request<ApplianceSyslogForwarding> platformContainer) {
        return testSyslogForwarding(request, uuid, platformContainer);
    }

    /**
     * Deprecated action=testEmail route, delegating to testEmail with the same uuid and body.
     */
    @Deprecated
    @POST
    @Path("/{uuid}/action=testEmail")
    @Errors(codes = ErrorCodes.TEST_SNMP_FAILED)
    public com.pelvemex.api.rest.v310.dto.Response testEmailOld(@PathParam("uuid") String uuid,
                                 ApplianceEmail email) {
         return testEmail(uuid, email);
    }

    /**
     * Deprecated PUT form of testRbacExternalConfig. The current route uses POST, and this one
     * forwards to it unchanged.
     */
    @Deprecated
    @PUT
    @Path("/{uuid}/testRbacExternalConfig")
    @AuditLog(logMessage = Log.Message.TEST_RBAC_CONFIG)
    @Errors(codes = ErrorCodes.RBAC_EXT_CONFIG_TEST)
    public List<RbacTestResult> testRbacConfigOld(@Context HttpServletRequest request,
                                           @PathParam("uuid") String uuid,
                                           RbacExternalConfig testConfig){
        return testRbacConfig(request, uuid, testConfig);
    }
    
    /**
     * Reads the staging area info for the appliance, including the software available there.
     */
    @GET
    @Path("/{uuid}/stagingAreaInfo")
    @TgcOnly
    @Errors(codes = {ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.RESOURCE_NOT_FOUND})
    public ApplianceStagingAreaInfo getStagingAreaInfo(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getStagingAreaInfo(uuid);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceStagingAreaInfo.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    
    /**
     * Returns only the available-software list from the staging area info, using the same broker
     * call as getStagingAreaInfo.
     */
    @GET
    @Path("/{uuid}/stagingAreaInfo/availableSoftwares")
    @TgcOnly
    @Errors(codes = {ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ErrorCodes.RESOURCE_NOT_FOUND})
    public List<ApplianceStagingAvailableSoftware> getStagingAreaAvailableSoftwares(@PathParam("uuid") String uuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            ApplianceStagingAreaInfo stagingInfo = broker.getStagingAreaInfo(uuid);
            // The list comes back as the staging info holds it, so an info object without software
            // gives whatever getAvailableSoftwares returns.
            List<ApplianceStagingAvailableSoftware> availableSoftwares = stagingInfo.getAvailableSoftwares();
            return availableSoftwares;
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND,  e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY, ApplianceStagingAvailableSoftware.class.getSimpleName(), 
                    Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Starts upgrades of the listed appliances to one staged software package, and returns the
     * tasks the broker creates.
     */
    @POST
    @Path("/{uuid}/stagingAreaInfo/availableSoftwares/{softwareuuid}/startupgrade")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.START_UPGRADE_ON_VMSTORE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.STAGINGAREA_SOFTWARE_NOT_FOUND,
                                    ErrorCodes.STAGINGAREA_UPLOAD_LIMIT_REACHED, ErrorCodes.STAGINGAREA_UPLOAD_FAILED})
    public List<Task> upgradeVMstores(@PathParam("uuid") String uuid, 
            @PathParam("softwareuuid") String softwareUuid,
            List<String> applianceUuids) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The staging appliance uuid, the software uuid and the target appliance uuids from
            // the body go to the broker together. Failures map to a 500
            // VMSTORE_SOFTWARE_UPGRADE_FAILED.
            return broker.upgradeVMstores(uuid, softwareUuid, applianceUuids);
        } catch (ResourceNotFoundException re) {
            throw createWebAppExceptionFromErrorCode(re, ErrorCodes.RESOURCE_NOT_FOUND,  re.getResource(), re.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_SOFTWARE_UPGRADE_FAILED, ApplianceStagingAvailableSoftware.class.getSimpleName(), 
                    Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    /**
     * Cancels upgrades for the appliance uuids in the body and returns the broker's tasks.
     * Failures reuse VMSTORE_SOFTWARE_UPGRADE_FAILED.
     */
    @POST
    @Path("/{uuid}/stagingAreaInfo/availableSoftwares/cancelupgrade")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.CANCEL_UPGRADE_ON_VMSTORE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.UPGRADE_CANCEL_INVALID_REQUEST, ErrorCodes.UPGRADE_CANCEL_FAILED})
    public List<Task> cancelVMstoreUpgrades(@PathParam("uuid") String uuid, List<String> applianceUuids) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.cancelVMstoreUpgrades(uuid, applianceUuids);
        } catch (ResourceNotFoundException re) {
            throw createWebAppExceptionFromErrorCode(re, ErrorCodes.RESOURCE_NOT_FOUND,  re.getResource(), re.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.VMSTORE_SOFTWARE_UPGRADE_FAILED, ApplianceStagingAvailableSoftware.class.getSimpleName(), 
                    Resource.DEFAULT_IDENTIFIER);
        }
    }
    
    
    /**
     * Current delete route for a staged package. It ends in /error and takes a body list of
     * appliance uuids that goes to the three-argument broker call.
     */
    @DELETE
    @Path("/{uuid}/stagingAreaInfo/availableSoftwares/{softwareuuid}/error")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.DELETE_SOFTWARE_ON_STAGINGAREA)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.STAGINGAREA_SOFTWARE_NOT_FOUND, ErrorCodes.DELETE_STAGINGAREA_SOFTWARE_FAILED})
    public com.pelvemex.api.rest.v310.dto.Response deleteStagingAreaSoftware(@Context HttpServletRequest request,
                                              @PathParam("uuid") String uuid,
                                              @PathParam("softwareuuid") String softwareUuid,
                                              List<String> applianceUuids) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.deleteStagingAreaSoftware(uuid, softwareUuid, applianceUuids);
        } catch (ResourceNotFoundException re) {
            throw createWebAppExceptionFromErrorCode(re, ErrorCodes.RESOURCE_NOT_FOUND,  re.getResource(), re.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_STAGINGAREA_SOFTWARE_FAILED, ApplianceStagingAvailableSoftware.class.getSimpleName(),
                    Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Deprecated delete route without the /error suffix or a body. It calls the two-argument
     * broker overload and has the same error mapping.
     */
    @Deprecated
    @DELETE
    @Path("/{uuid}/stagingAreaInfo/availableSoftwares/{softwareuuid}")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.DELETE_SOFTWARE_ON_STAGINGAREA, deprecated = true, deprecatedSince = "v310.101")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.STAGINGAREA_SOFTWARE_NOT_FOUND, ErrorCodes.DELETE_STAGINGAREA_SOFTWARE_FAILED})
    public com.pelvemex.api.rest.v310.dto.Response deleteStagingAreaSoftware(@Context HttpServletRequest request,
                                              @PathParam("uuid") String uuid,
                                              @PathParam("softwareuuid") String softwareUuid) {
        try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.deleteStagingAreaSoftware(uuid, softwareUuid);
        } catch (ResourceNotFoundException re) {
            throw createWebAppExceptionFromErrorCode(re, ErrorCodes.RESOURCE_NOT_FOUND,  re.getResource(), re.getResourceId());
        } catch (PelvemexException te) {
            throw createWebAppExceptionFromThrowableWith(te,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.DELETE_STAGINGAREA_SOFTWARE_FAILED, ApplianceStagingAvailableSoftware.class.getSimpleName(), 
                    Resource.DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Reads directory info on the appliance for the path segment given. As a plain JAX-RS template
     * variable, {path} matches one segment only, so /fileDirInfo/logs reaches here but
     * /fileDirInfo/logs/app does not.
     */
    @GET
    @Path("/{uuid}/fileDirInfo/{path}")
    @VMstoreOnly
    @Errors(codes = {ErrorCodes.GET_DIRECTORY_INFO_FAILED, ErrorCodes.RESOURCE_NOT_FOUND})
    public FileSystemInfo getDirInfo(@PathParam("uuid") String uuid, @PathParam("path") String path) {
    	try {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getFileDirInfo(uuid, path);
        } catch (ResourceNotFoundException e) {
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException te) {
            // Broker failures become a 500 GET_DIRECTORY_INFO_FAILED naming Appliance with the
            // default identifier, not the requested path.
            throw createWebAppExceptionFromThrowableWith(te,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.GET_DIRECTORY_INFO_FAILED, Appliance.class.getSimpleName(), Resource.DEFAULT_IDENTIFIER);
        }
    }
}
