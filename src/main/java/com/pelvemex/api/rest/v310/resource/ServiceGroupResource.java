/*
 * Exposes service-group operations as a JAX-RS resource. Every endpoint except
 * createStatsDownloadableUrl gets a ServiceGroupBroker through getBroker. It hands the broker the
 * path id, a filter spec built from the query, or the request body, and mostly returns the
 * broker's result unchanged. Most of the code translates errors: broker exceptions are caught by
 * clauses ordered from narrower to broader types and rethrown as WebApplicationExceptions that
 * carry an ErrorCodes value, an HTTP status and message arguments. The one field this class
 * declares is a lazily fetched hostname, which fills in license-enforcement errors. A few read
 * endpoints return null instead of an error status when the lookup fails.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.util.validation.ValidationUtil;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.ServiceGroupBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CollectionChangeRequest;
import com.pelvemex.api.rest.v310.dto.MissingLicenseException;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupDeletionPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceNotAvailableException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedModelException;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.quota.QuotaPolicy;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.PolicyConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupOperationStatus;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.SvgStatsDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.srm.SrmConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplMakePrimaryRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplPauseResumeRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Log;

import java.io.IOException;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * When a client's Accept header gives JSON and XML the same quality, the server-side qs values (1
 * against 0.5) make JSON the chosen response type. XML is picked only when the client prefers it
 * or accepts nothing else.
 */
@Path("/v310/servicegroup")
@Produces({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
@Consumes({MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5"})
public class ServiceGroupResource extends Resource {
    // Holds the result of Platform.get().getHostname(). It stays null until a lookup succeeds, and
    // only the synchronized getHostname reads or writes it.
    private String hostname = null;

    // JAXB binds each constant by its own name, so CapabilityType.SYNC_REPL is written as the
    // string "SYNC_REPL".
    @XmlEnum(String.class)
    public enum CapabilityType {
        REPLICATION,
        SNAPSHOT,
        SRM,
        SYNC_REPL,
        QOS,
        QUOTA;
    }

    // Supplies the message argument of every SYNCREPL_LICENSE_ENFORCEMENT_FAILED error in this
    // class. The first successful lookup is stored and reused. Because the method is synchronized,
    // two concurrent requests can't both see a null field and race to write it.
    protected synchronized String getHostname() {
        if(hostname == null) {
            try {
                hostname = Platform.get().getHostname();
            } catch (ExecFailedException e) {
                restApiLogger.error("Failed to retrieve hostname.");
                // The failure value "UNKNOWN" is returned but not stored, so hostname stays null
                // and the next call asks the platform again.
                return "UNKNOWN";
            }
        }

        return hostname;
    }

    // getBroker passes this version to the response provider to choose the broker factory.
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

    // Does a fresh lookup on every call, through the version-specific BrokerFactory, keyed by the
    // SERVICE_GROUP entity code and this resource. Endpoints such as createServiceGroup call it
    // more than once per request, and each call repeats the lookup.
    protected ServiceGroupBroker getBroker() {
        BrokerFactory brokerFactory = this.responseProvider.getBrokerFactory(getVersion());
        // The cast relies on the factory returning a ServiceGroupBroker for this entity code. Any
        // other type would surface as a ClassCastException in the calling endpoint.
        ServiceGroupBroker broker = (ServiceGroupBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SERVICE_GROUP.value(), this);

        if (broker == null) {
            restApiLogger.error("ServiceGroupBroker is null.");
            // A missing broker ends the request here with the exception that notImplementedYet
            // builds, before any endpoint logic runs.
            throw notImplementedYet();
        }

        return broker;
    }

    // Lists service groups. The filter spec comes from getServiceGroupPageRequestParams310, which
    // the ApiDoc annotation ties to ServiceGroupPageFilterSpec query parameters. It is built
    // before the try, so only an IOException from the broker becomes
    // INVOKE_SERVICE_GROUP_OPERATION_FAILED, and any other exception leaves the method unmapped.
    @GET
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec")
    public Page getAllServiceGroups(@Context HttpServletRequest clientRequest, @Context UriInfo uriInfo) {
        ServiceGroupPageFilterSpec params = getServiceGroupPageRequestParams310();
        try {
            return getBroker().getServiceGroups(params);
        } catch (IOException e) {
            restApiLogger.error("Cannot retrieve service groups: " + ExceptionUtils.getStackTrace(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    // Fetches one group by the id in the path. A ResourceNotFoundException becomes
    // RESOURCE_NOT_FOUND, and every other exception becomes INVOKE_SERVICE_GROUP_OPERATION_FAILED
    // with the exception's message.
    @GET
    @Path("/{id}")
    @Errors(codes = { ErrorCodes.RESOURCE_NOT_FOUND })
    public ServiceGroup getServiceGroup(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            return getBroker().getServiceGroup(svgId);

        } catch (ResourceNotFoundException rnfe) {
            restApiLogger.error("Cannot find service group with groupId " + svgId);
            // The resource name and id come from the exception, not from svgId, so they describe
            // whatever the broker failed to find.
            throw createWebAppExceptionFromErrorCode(rnfe, ErrorCodes.RESOURCE_NOT_FOUND, rnfe.getResource(), rnfe.getResourceId());
        } catch (Exception e) {
            // The full backtrace goes only to the debug log, and the error log gets a one-line
            // summary naming the group id.
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error finding service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    // Creates a group and returns the broker's result passed through Util.returnValidJsonString,
    // so the body is a JSON string. Broker failures are sorted into sync-replication model,
    // license, dto validation, not-found, general Pelvemex and catch-all codes, each with its own
    // log line naming the group.
    @POST
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_CREATE)
    @Errors(codes = {ErrorCodes.INVALID_SERVICE_GROUP_REQUEST, ErrorCodes.CREATE_SERVICE_GROUP_FAILED, ErrorCodes.CREATE_SERVICE_GROUP_VALIDATION_FAILED, ErrorCodes.CREATE_SERVICE_GROUP_PELVEMEX_EXCEPTION,
            ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public String createServiceGroup(@Context HttpServletRequest clientRequest, ServiceGroup svg) {
        // The javax.validation ValidationException caught here is a different type from
        // com.pelvemex.api.rest.v310.dto.ValidationException caught further down. The first comes
        // from the JSR-303 bean check, the second from the broker. The bean check runs first, so a
        // malformed body gets a 400 before any broker is looked up.
        try {
            ValidationUtil.ensureJsr303Valid(svg);
        } catch (ValidationException ve) {
            // A bean-validation failure is always a fixed 400 with
            // CREATE_SERVICE_GROUP_VALIDATION_FAILED and the validator's message.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.CREATE_SERVICE_GROUP_VALIDATION_FAILED, ve.getMessage());
        }

        try {
            // Only a non-null, non-empty SrmConfig trips this check. A null or empty config passes
            // even when the broker doesn't accept one. The error it throws passes the catch clauses
            // below unchanged.
            if((!getBroker().acceptsSrmConfig()) && (svg.getSrmConfig() != null) && (!svg.getSrmConfig().isEmpty())) {
                throw createWebAppException(ErrorCodes.INVALID_SERVICE_GROUP_REQUEST.getHttpResponseCode(), ErrorCodes.INVALID_SERVICE_GROUP_REQUEST,
                        "Broker doesn't accept SrmConfig value set in Service Group.");
            }

            // getBroker is called a second time here, repeating the factory lookup already done
            // for the SrmConfig check.
            return Util.returnValidJsonString(getBroker().createServiceGroup(svg));
        } catch (UnsupportedModelException usme) {
            // UnsupportedModelException and MissingLicenseException come before the dto
            // ValidationException and PelvemexException clauses, so each reports its own
            // sync-replication code with the HTTP status that code defines.
            restApiLogger.error("Error creating service group " + svg.getName() + ", " + Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error("Error creating service group " + svg.getName() + ", " + Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException ve) {
            restApiLogger.error("Error (ValidationException) creating service group " + svg.getName());
            // Reuses CREATE_SERVICE_GROUP_VALIDATION_FAILED, the code the bean check sends, so
            // clients see one code for both kinds of invalid input.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_SERVICE_GROUP_VALIDATION_FAILED, Util.getMessage(ve));
        } catch (ResourceNotFoundException rnfe) {
            restApiLogger.error("Error (ResourceNotFoundException) creating service group " + svg.getName());
            // "create" fills the operation slot of SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION,
            // followed by the missing resource's name and id. The same code is filled with
            // "update" and "delete" by the other two group endpoints.
            throw createWebAppException(ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION.getHttpResponseCode(),
                    ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION,
                    "create", rnfe.getResource(), rnfe.getResourceId());
        } catch (PelvemexException te) {
            restApiLogger.error("Error creating service group " + svg.getName());
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_SERVICE_GROUP_PELVEMEX_EXCEPTION, Util.getMessage(te));
        } catch (WebApplicationException wae) {
            // Without this clause the catch (Exception) below would rewrap the SrmConfig 400, and
            // any other WebApplicationException raised in the try, as CREATE_SERVICE_GROUP_FAILED.
            throw wae;
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error creating service group " + svg.getName());
            // The catch-all maps whatever is left, unchecked exceptions included, to
            // CREATE_SERVICE_GROUP_FAILED with the exception's message.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_SERVICE_GROUP_FAILED, Util.getMessage(e));
        }
    }

    // Updates a group from the request body and returns nothing, so success is an empty response.
    // It follows createServiceGroup step for step, with the UPDATE_* codes and "update" in the
    // not-found operation slot. Here the not-found clause is the first of the broker catch
    // clauses.
    @PUT
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_UPDATE)
    @Errors(codes = {ErrorCodes.INVALID_SERVICE_GROUP_REQUEST, ErrorCodes.UPDATE_SERVICE_GROUP_FAILED, ErrorCodes.UPDATE_SERVICE_GROUP_VALIDATION_FAILED,
            ErrorCodes.UPDATE_SERVICE_GROUP_PELVEMEX_EXCEPTION, ErrorCodes.UNSUPPORTED_OPERATION, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED,
            ErrorCodes.CAN_NOT_CREATE_SYNC_REPL_CONFIG_BY_UPDATE_API, ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_USING_SYNC_REPL_UPDATE_API,
            ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_USING_SYNC_REPL_UPDATE_API})
    public void updateServiceGroup(@Context HttpServletRequest clientRequest, ServiceGroup svg) {
        try {
            ValidationUtil.ensureJsr303Valid(svg);
        } catch (ValidationException ve) {
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    ErrorCodes.UPDATE_SERVICE_GROUP_VALIDATION_FAILED, ve.getMessage());
        }

        try {
            if((!getBroker().acceptsSrmConfig()) && (svg.getSrmConfig() != null) && (!svg.getSrmConfig().isEmpty())) {
                throw createWebAppException(ErrorCodes.INVALID_SERVICE_GROUP_REQUEST.getHttpResponseCode(), ErrorCodes.INVALID_SERVICE_GROUP_REQUEST,
                        "Broker doesn't accept SrmConfig value set in Service Group.");
            }

            getBroker().updateServiceGroup(svg);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error (ResourceNotFoundException) updating service group " + svg.getName());
            throw createWebAppException(ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION.getHttpResponseCode(),
                    ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION,
                    "update", e.getResource(), e.getResourceId());
        } catch (UnsupportedModelException e) {
            restApiLogger.error(Util.getMessage(e));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(e));
        } catch (MissingLicenseException e) {
            restApiLogger.error(Util.getMessage(e));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            restApiLogger.error("Error updating service group " + svg.getName());
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_SERVICE_GROUP_VALIDATION_FAILED, Util.getMessage(e));
        } catch (PelvemexException te) {
            restApiLogger.error("Error updating service group " + svg.getName());
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_SERVICE_GROUP_PELVEMEX_EXCEPTION, Util.getMessage(te));
        } catch (WebApplicationException wae) {
            // Keeps the SrmConfig 400 raised above from being rewrapped as
            // UPDATE_SERVICE_GROUP_FAILED by the catch-all below.
            throw wae;
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error updating service group " + svg.getName());
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_SERVICE_GROUP_FAILED, Util.getMessage(e));
        }
    }

    // Deletes a group and returns the ServiceGroup object the broker hands back. Two flags are
    // read from the query through ServiceGroupDeletionPageFilterSpec: reuse of the cluster IP and
    // a forced delete.
    @DELETE
    @Path("/{id}")
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_DELETE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.DELETE_SERVICE_GROUP_FAILED})
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.ServiceGroupDeletionPageFilterSpec")
    public ServiceGroup deleteServiceGroup(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            // Reading the query parameters sits inside the try, so an exception there is mapped by
            // the same catch clauses as a broker failure.
            ServiceGroupDeletionPageFilterSpec params = getServiceGroupDeletionPageRequestParams310();
            // Boolean.parseBoolean gives true only for "true" in any letter case. For example
            // "TRUE" gives true, while "yes", "1" or null give false, so an absent flag means no
            // cluster-IP reuse and no forced delete.
            return getBroker().deleteServiceGroup(svgId, Boolean.parseBoolean(params.getReuseClusterIp()), Boolean.parseBoolean(params.getIsForced()));
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error deleting service group " + svgId + ", failed to find service group.");
            throw createWebAppException(ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION.getHttpResponseCode(),
                    ErrorCodes.SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION,
                    "delete", e.getResource(), e.getResourceId());
        } catch (PelvemexException te) {
            restApiLogger.error("Error deleting service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_SERVICE_GROUP_PELVEMEX_EXCEPTION, Util.getMessage(te));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error deleting service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_SERVICE_GROUP_FAILED, Util.getMessage(e));
        }
    }

    // Pages through the members of one group using the generic PageFilterSpec from
    // getPageRequestParams310. There is no try block, so whatever the broker throws reaches the
    // JAX-RS layer unmapped.
    @GET
    @Path("/{id}/members")
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    public Page getServiceGroupMembers(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        PageFilterSpec spec = getPageRequestParams310();
        return getBroker().getServiceGroupMembers(svgId, spec);
    }

    // Lists the group's snapshot schedules. Only an IOException is mapped, to
    // INVOKE_SERVICE_GROUP_OPERATION_FAILED, and other exceptions pass through unchanged.
    @GET
    @Path("/{id}/snapshotSchedules")
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules(@PathParam("id") String svgId) {
        try {
            return getBroker().getSnapshotSchedules(svgId);
        } catch (IOException e) {
            restApiLogger.error("Cannot retrieve service groups: " + ExceptionUtils.getStackTrace(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, Util.getMessage(e));
        }
    }

    // Not-found is RESOURCE_NOT_FOUND, unsupported is 400, and any other PelvemexException is 500
    // with UPDATE_POLICY_CONFIG_FAILED.
    @PUT
    @Path("/{id}/policyConfig")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_POLICY_CONFIG_UPDATE)
    public void updatePolicyConfig(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, PolicyConfig policyConfig) {
        // The PolicyConfig body goes to the broker as received, with no bean validation here.
        try {
            getBroker().updatePolicyConfig(svgId, policyConfig);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating policy configuration for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to update policy configuration for " + svgId);
            // Unlike the other unsupported-operation clauses, this one passes the broker's message
            // as the only argument, with a fixed 400.
            throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION, Util.getMessage(e));
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating policy configuration for " + svgId);
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_POLICY_CONFIG_FAILED, Util.getMessage(e));
        }
    }

    // Replaces the QoS config of one group. For the unsupported case the exception itself goes in,
    // plus "ServiceGroup" and the id as message arguments. For id abc, the arguments are
    // "ServiceGroup" and "abc" rather than the broker's text.
    @PUT
    @Path("/{id}/qosConfig")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_QOS_CONFIG_UPDATE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.UPDATE_QOS_CONFIG_FAILED})
    public void updateQoSConfig(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, VirtualMachineQoSConfig qosConfig) {
        try {
            getBroker().updateQoSConfig(svgId, qosConfig);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating qos configuration for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to update QoS configuration on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating qos configuration for " + svgId);
            // Any other PelvemexException becomes a fixed 500 with UPDATE_QOS_CONFIG_FAILED and
            // the exception's message.
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_QOS_CONFIG_FAILED, Util.getMessage(e));
        }
    }

    // Reads the QoS config of one group. Not-found and unsupported are mapped the same way as in
    // updateQoSConfig.
    @GET
    @Path("/{id}/qosConfig")
    @TgcOnly
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND})
    public VirtualMachineQoSConfig getQoSConfig(@PathParam("id") String svgId) {
        try {
            return getBroker().getQoSConfig(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error getting qos configuration for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to get QoS configuration on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            // A PelvemexException other than not-found or unsupported becomes a null return, not an
            // error. A JAX-RS method returning null sends an empty 204 response, so clients must
            // handle an empty body.
            restApiLogger.error("Failed to find QoSConfig for service group " + svgId);
            return null;
        }
    }

    // Reads the policy config of one group. The unsupported case is the only one turned into an
    // error status, and it is logged with its stack trace through the two-argument error call.
    @GET
    @Path("/{id}/policyConfig")
    @TgcOnly
    public PolicyConfig getPolicyConfig(@PathParam("id") String svgId) {
        try {
            return getBroker().getPolicyConfig(svgId);
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to get policy config on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            // Every PelvemexException except the unsupported-operation one ends as a null return,
            // which JAX-RS sends as an empty 204 response. Not-found is not mapped separately
            // here.
            restApiLogger.error("Failed to find PolicyConfig for service group " + svgId);
            return null;
        }
    }

    // Returns the replication config taken from the full ServiceGroup rather than asking the
    // broker for it directly. Any exception from the lookup, a missing group included, is logged
    // and leaves svg null. The method then returns null, which JAX-RS sends as an empty 204.
    @GET
    @Path("/{id}/replConfig")
    public VirtualMachineReplicationConfig getReplConfig(@PathParam("id") String svgId) {
        ServiceGroup svg = null;

        try {
            svg = getBroker().getServiceGroup(svgId);
        } catch (Exception e) {
            restApiLogger.error("Failed to find service group with groupId " + svgId);
        }

        if(svg != null) {
            return svg.getReplConfig();
        } else {
            return null;
        }
    }

    // Replaces the rules of one group. Failures map the same three ways as updateQoSConfig, with a
    // 500 and UPDATE_RULES_FAILED for the general case.
    @PUT
    @Path("/{id}/rules")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_RULES_UPDATE)
    public void updateServiceGroupRules(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, ServiceGroupRules rules) {
        try {
            getBroker().updateRules(svgId, rules);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating rules for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to update service group rules on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating rules for " + svgId);
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_RULES_FAILED, Util.getMessage(e));
        }
    }

    // Passes a CollectionChangeRequest to the broker's updateGroupsPrioritiesHigher for this
    // group. The mapping matches updateServiceGroupRules, with
    // UPDATE_GROUPS_PRIORITIES_HIGHER_FAILED as the general code.
    @PUT
    @Path("/{id}/groupsPrioritiesHigher")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_HIGHER_PRIORITY_GROUPS_UPDATE)
    @Undocumented
    public void updateGroupsPrioritiesHigher(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, CollectionChangeRequest payload) {
        try {
            getBroker().updateGroupsPrioritiesHigher(svgId, payload);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating groups priorities higher for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to update group priorities ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating groups priorities higher for " + svgId);
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_GROUPS_PRIORITIES_HIGHER_FAILED, Util.getMessage(e));
        }
    }

    // Same pattern as the other TgcOnly PUTs, plus a separate path for MultiErrorPelvemexException,
    // which holds several errors.
    @PUT
    @Path("/{id}/members/static")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_STATIC_MEMBERS_UPDATE)
    public void updateStaticMembers(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, CollectionChangeRequest payload) {
        // The CollectionChangeRequest is handed to the broker unchanged. Not-found and unsupported
        // follow the same mapping as the other group-scoped PUTs.
        try {
            getBroker().updateStaticMembers(svgId, payload);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating static members for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to update static members on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (MultiErrorPelvemexException e) {
            // This handler sits above the PelvemexException one so multi-error failures take the
            // per-error BAD_REQUEST path, not the single UPDATE_STATIC_MEMBERS_FAILED code.
            createWebAppExceptionFromMultiPelvemexError(e, Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.BAD_REQUEST.getStatusCode());
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating static members for " + svgId);
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UPDATE_STATIC_MEMBERS_FAILED, Util.getMessage(e));
        }
    }

    // Like getReplConfig, reads the SrmConfig from the full ServiceGroup. It returns null, sent as
    // an empty 204, when the lookup throws anything.
    @GET
    @Path("/{id}/srmConfig")
    public SrmConfig getSrmConfig(@PathParam("id") String svgId) {
        ServiceGroup svg = null;

        try {
            svg = getBroker().getServiceGroup(svgId);
        } catch (Exception e) {
            restApiLogger.error("Failed to find service group with groupId " + svgId);
        }

        if(svg != null) {
            return svg.getSrmConfig();
        } else {
            return null;
        }
    }

    // Returns plain text, but a PelvemexException is turned into an error whose body is JSON.
    // Clients must read the error body as JSON even though success is text/plain.
    @POST
    @Path("/svgListDownloadable")
    @Produces(MediaType.TEXT_PLAIN)
    @TgcOnly
    public String createSvgListDownloadableUrl(SvgDownloadableReportFilter config) {
        // This path has no group id, so the unsupported error carries only "ServiceGroup" as its
        // argument.
        try {
            return getBroker().createSvgListDownloadableUrl(config);
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to create service group report download URL.", e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPORT_SVGLIST_DOWNLOADABLE_URL_FAILED);
        }
    }

    // Returns, as text/plain, a URL for a stats report on the group whose uuid is in the path. The
    // broker comes straight from responseProvider.getBroker, not from getBroker, so getBroker's
    // null check and notImplementedYet response are not part of this path. Every PelvemexException
    // becomes a 500 with CREATE_REPORT_SVGSTATS_DOWNLOADABLE_URL_FAILED in a JSON-typed error.
    @TgcOnly
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{uuid}/statsDownloadable")
    public String createStatsDownloadableUrl(@Context HttpServletRequest clientRequest, @PathParam("uuid") String uuid, SvgStatsDownloadableReportFilter config) throws PelvemexException {
        try {
            ServiceGroupBroker serviceGroupBroker = (ServiceGroupBroker) this.responseProvider.getBroker(ManagedEntity.EntityTypeCode.SERVICE_GROUP.value(), this);
            return serviceGroupBroker.createStatsDownloadableUrl(uuid, config);
        } catch (PelvemexException e) {
            restApiLogger.error("Error create the service group stat list downloadable url", e);
            throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CREATE_REPORT_SVGSTATS_DOWNLOADABLE_URL_FAILED);
        }
    }

    // Applies the group's policy through the broker. There is no separate not-found clause: the
    // unsupported case is a 400, and every other PelvemexException is a 500 with
    // APPLY_SERVICEGROUP_POLICY_FAILED.
    @POST
    @Path("/{id}/policy")
    @TgcOnly
    public void applyPolicy(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            getBroker().applyPolicy(svgId);
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to apply policy on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.APPLY_SERVICEGROUP_POLICY_FAILED);
        }
    }

    // Returns the broker's ServiceGroupOperationStatus for the group. Failures map to not-found,
    // then unsupported as a 400, then a 500 with GET_SVG_OPERATION_STATUS_FAILED.
    @GET
    @Path("/{id}/operationStatus")
    @TgcOnly
    public ServiceGroupOperationStatus getOperationStatus(@PathParam("id") String svgId) {
        try {
            return getBroker().getServiceGroupOperationStatus(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Failed to find service group " + svgId);
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to get operation status on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_SVG_OPERATION_STATUS_FAILED);
        }
    }

    // Applies QoS to the group. The mapping is that of applyPolicy plus a RESOURCE_NOT_FOUND
    // clause ahead of it, and the general failure code is APPLY_SERVICEGROUP_QOS_FAILED.
    @POST
    @Path("/{id}/qos")
    @TgcOnly
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_QOS_APPLY)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.APPLY_SERVICEGROUP_QOS_FAILED})
    public void applyQoS(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            getBroker().applyQoS(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error applying qos for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to apply QoS policy on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.APPLY_SERVICEGROUP_QOS_FAILED);
        }
    }

    // QoS counterpart of getOperationStatus that reads getServiceGroupQoSOperationStatus. The
    // general failure code is GET_SVG_QOS_OPERATION_STATUS_FAILED.
    @GET
    @Path("/{id}/qos/operationStatus")
    @TgcOnly
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.GET_SVG_QOS_OPERATION_STATUS_FAILED})
    public ServiceGroupOperationStatus getQoSOperationStatus(@PathParam("id") String svgId) {
        try {
            return getBroker().getServiceGroupQoSOperationStatus(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error getting QoS operation status for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.UnsupportedOperationException e) {
            restApiLogger.error("Unsupported operation to get QoS operation status on ServiceGroup " + svgId, e);
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UNSUPPORTED_OPERATION,
                    ServiceGroup.class.getSimpleName(), svgId);
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_SVG_QOS_OPERATION_STATUS_FAILED);
        }
    }

    // Passes a whole ServiceGroup body to the broker's testSyncReplConfig and returns the
    // SyncReplTestResult as received. Unlike createServiceGroup, no bean validation runs first.
    @POST
    @Path("/syncRepl/test")
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_TEST)
    @Errors(codes = {ErrorCodes.CAN_NOT_TEST_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public SyncReplTestResult testSyncReplConfig(@Context HttpServletRequest clientRequest, ServiceGroup svg) {
        try {
            return getBroker().testSyncReplConfig(svg);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (PelvemexException e) {
            restApiLogger.debug(Log.backtrace(e));
            // svg.getName() is read only for the log line. The error sent back holds just the
            // exception's message.
            restApiLogger.error("Error testing synchronous replication service group " + svg.getName());
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CAN_NOT_TEST_SYNC_REPL_CONFIG, Util.getMessage(e));
        }
    }

    // Tests a QuorumServerInfo body and returns the broker's result. Every PelvemexException
    // becomes a 500 with CAN_NOT_TEST_QUORUM_SERVER, and the quorum server's toString goes to the
    // error log.
    @POST
    @Path("/syncRepl/test/quorumServer")
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_TEST)
    @Errors(codes = {ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER})
    public SyncReplTestResult testQuorumServer(@Context HttpServletRequest clientRequest, QuorumServerInfo qs) {
        try {
            return getBroker().testQuorumServer(qs);
        } catch (PelvemexException e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error testing quorum server " + qs.toString());
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER, Util.getMessage(e));
        }
    }

    // ServiceNotAvailableException is caught before ValidationException, ResourceNotFoundException
    // and PelvemexException. Each gets its own code, and the validation error uses "test" as the
    // operation argument.
    @TgcOnly
    @POST
    @Path("/syncRepl/test/quorumServer/{vmStoreUuid}")
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_TEST)
    @Errors(codes = {ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER})
    public SyncReplTestResult testQuorumServerOnTgc(@Context HttpServletRequest clientRequest,
                                                    @PathParam("vmStoreUuid") String vmStoreUuid, QuorumServerInfo qs) {
        // The vmStoreUuid path segment and the QuorumServerInfo body go to the broker together,
        // without checks here.
        try {
            return getBroker().testQuorumServerOnTgc(vmStoreUuid, qs);
        } catch(ServiceNotAvailableException snae) {
            restApiLogger.error(Util.getMessage(snae));
            throw createWebAppException(ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER_PELVEMEX_EXCEPTION.getHttpResponseCode(),
                    ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER_PELVEMEX_EXCEPTION, Util.getMessage(snae));
        } catch(com.pelvemex.api.rest.v310.dto.ValidationException ve) {
            // "test" fills the operation slot of QUORUMSERVER_VALIDATION_FAILED, followed by the
            // validation message.
            throw createWebAppException(ErrorCodes.QUORUMSERVER_VALIDATION_FAILED.getHttpResponseCode(),
                    ErrorCodes.QUORUMSERVER_VALIDATION_FAILED, "test", Util.getMessage(ve));
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error testing given quorum server " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException te) {
            restApiLogger.debug(Log.backtrace(te));
            restApiLogger.error("Error testing quorum server " + qs.toString() + "on vmStore with UUID " + vmStoreUuid);
            throw createWebAppException(ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER.getHttpResponseCode(), ErrorCodes.CAN_NOT_TEST_QUORUM_SERVER, Util.getMessage(te));
        }
    }

    // Pauses the sync-replication configs named in the request. The broker's list of PelvemexError
    // is sent as the response body, so outcomes the broker reports in that list come back in a
    // normal response. Only exceptions become error statuses.
    @POST
    @Path("/syncRepl/pause")
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_PAUSE)
    @Errors(codes = {ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public List<PelvemexError> pauseSelectedSyncRepl(@Context HttpServletRequest clientRequest, SyncReplPauseResumeRequest pauseRequest) {
        try {
            return getBroker().pauseSelectedSyncReplConfig(pauseRequest);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (PelvemexException ex) {
            restApiLogger.error("Error pausing all SyncRepl configs: ");
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG, Util.getMessage(ex));
        }
    }

    // Resume counterpart of pauseSelectedSyncRepl, with the same mapping except that
    // CAN_NOT_RESUME_SYNC_REPL_CONFIG is the general code.
    @POST
    @Path("/syncRepl/resume")
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_RESUME)
    @Errors(codes = {ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public List<PelvemexError> resumeSelectedSyncRepl(@Context HttpServletRequest clientRequest, SyncReplPauseResumeRequest resumeRequest) {
        try {
            return getBroker().resumeSelectedSyncReplConfig(resumeRequest);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (PelvemexException ex) {
            restApiLogger.error("Error resuming all SyncRepl configs ");
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_CONFIG, Util.getMessage(ex));
        }
    }

    // Pauses sync replication for one group. Clauses run from model and license checks through dto
    // validation and other PelvemexExceptions to a catch-all, each with its own code. Every log
    // line starts with the group id and the failure message.
    @Path("/{id}/syncRepl/pause")
    @POST
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_PAUSE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public void pauseSyncRepl(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            getBroker().pauseSyncReplConfig(svgId);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException ve) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(ve));
            // Dto validation gets the pause-specific
            // CAN_NOT_PAUSE_SYNC_REPL_CONFIG_VALIDATION_FAILED, with the status that code defines.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG_VALIDATION_FAILED, Util.getMessage(ve));
        } catch (PelvemexException te) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(te));
            // Other PelvemexExceptions get the *_PELVEMEX_EXCEPTION code, which keeps them apart
            // from the catch-all CAN_NOT_PAUSE_SYNC_REPL_CONFIG below.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION, Util.getMessage(te));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CAN_NOT_PAUSE_SYNC_REPL_CONFIG, Util.getMessage(e));
        }
    }

    // Resume counterpart of pauseSyncRepl, using the CAN_NOT_RESUME_* codes for the
    // PelvemexException and catch-all cases.
    @Path("/{id}/syncRepl/resume")
    @POST
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    @AuditLog(logMessage = Log.Message.SYNC_REPL_CONFIG_RESUME)
    public void resumeSyncRepl(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            getBroker().resumeSyncReplConfig(svgId);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException ve) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(ve));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.RESOURCE_NOT_FOUND, Util.getMessage(ve));
        } catch (PelvemexException te) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(te));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION, Util.getMessage(te));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CAN_NOT_RESUME_SYNC_REPL_CONFIG, Util.getMessage(e));
        }
    }

    // Dto validation failures become a 400 with FAILED_MAKE_PRIMARY_INVALID_CONFIG and the message
    // filled in. Other PelvemexExceptions use the *_PELVEMEX_EXCEPTION code, and anything else uses
    // FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG.
    @Path("/{id}/syncRepl/makePrimary")
    @POST
    @AuditLog(logMessage = Log.Message.SYNC_REPL_MANUAL_FAILOVER)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.FAILED_MAKE_PRIMARY_INVALID_CONFIG, ErrorCodes.FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG, ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED})
    public void makePrimary(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId,
                            SyncReplMakePrimaryRequest makePrimaryRequest) {
        // The SyncReplMakePrimaryRequest body is passed to makeSyncReplPrimary together with the
        // path id, without checks here.
        try {
            getBroker().makeSyncReplPrimary(svgId, makePrimaryRequest);
        } catch (UnsupportedModelException usme) {
            restApiLogger.error(Util.getMessage(usme));
            throw createWebAppException(ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_UNSUPPORTED_MODEL, Util.getMessage(usme));
        } catch (MissingLicenseException mle) {
            restApiLogger.error(Util.getMessage(mle));
            throw createWebAppException(ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED.getHttpResponseCode(),
                    ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED, getHostname());
        } catch (ResourceNotFoundException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromThrowableWithMsgFilled(e, Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.FAILED_MAKE_PRIMARY_INVALID_CONFIG,
                    Util.getMessage(e));
        } catch (PelvemexException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION, Util.getMessage(e));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG, Util.getMessage(e));
        }
    }

    // Returns a page of historic sync-replication stats for one group. The page parameters come
    // from getPageRequestParamsForPerfSlices310.
    @GET
    @Path("/{id}/syncRepl/statsHistoric")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    public Page getSyncReplTrendData(@PathParam("id") String svgId) {
        try {
            return getBroker().getSyncReplTrendData(svgId, getPageRequestParamsForPerfSlices310());
        } catch (ResourceNotFoundException rnfe) {
            restApiLogger.error("Failed to find service group with groupId " + svgId);
            // The id argument is the path svgId, not rnfe.getResourceId(), so the error always
            // reports the id the client sent.
            throw createWebAppExceptionFromErrorCode(rnfe, ErrorCodes.RESOURCE_NOT_FOUND, rnfe.getResource(), svgId);
        } catch (PelvemexException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            // Passes the exception plus two message arguments: its message and "service group id:
            // " followed by the path id, for example "service group id: 42".
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.FAILED_GET_TREND_DATA, Util.getMessage(e), "service group id: " + svgId);
        }
    }

    // Real-time counterpart of getSyncReplTrendData with the same page parameters. Unlike that
    // method, not-found reports the exception's own resource id rather than the path id.
    @GET
    @Path("/{id}/syncRepl/statsRealtime")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND})
    @VMstoreOnly
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    public Page getLatestSyncReplTrendData(@PathParam("id") String svgId) {
        try {
            return getBroker().getLatestSyncReplTrendData(svgId, getPageRequestParamsForPerfSlices310());
        } catch (ResourceNotFoundException rnfe) {
            throw createWebAppExceptionFromErrorCode(rnfe, ErrorCodes.RESOURCE_NOT_FOUND, rnfe.getResource(), rnfe.getResourceId());
        } catch (Page.PaginationException pe) {
            // A PaginationException carries its own PelvemexError, which is returned as-is with a
            // 400. That lets bad paging parameters be told apart from a failed fetch, which is
            // reported with FAILED_GET_REAL_TIME_TREND_DATA below.
            throw createWebAppExceptionFromPelvemexError(Response.Status.BAD_REQUEST.getStatusCode(), pe.pelvemexError);
        } catch (PelvemexException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.FAILED_GET_REAL_TIME_TREND_DATA, Util.getMessage(e), "service group id: " + svgId);
        }
    }

    // Reads the group's quota policy. Not-found comes first, other PelvemexExceptions become
    // GET_QUOTA_POLICY_PELVEMEX_EXCEPTION, and any other exception becomes
    // GET_QUOTA_POLICY_FAILED, with its backtrace at debug level.
    @GET
    @Path("/{id}/quotaPolicy")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.GET_QUOTA_POLICY_PELVEMEX_EXCEPTION, ErrorCodes.GET_QUOTA_POLICY_FAILED})
    public QuotaPolicy getQuotaPolicy(@PathParam("id") String svgId) {
        try {
            return getBroker().getQuotaPolicy(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error getting quota policy for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error getting quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.GET_QUOTA_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error getting quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.GET_QUOTA_POLICY_FAILED, Util.getMessage(e));
        }
    }

    // Dto validation failures map to INVALID_CREATE_QUOTA_POLICY_REQUEST. Other PelvemexExceptions
    // become CREATE_QUOTA_POLICY_PELVEMEX_EXCEPTION, and anything else CREATE_QUOTA_POLICY_FAILED.
    @POST
    @Path("/{id}/quotaPolicy")
    @RequiresRole(roles=RestApiRoleTypes.PELVEMEX_INTERNAL, serverTypes={RequiresRole.ServerType.VMSTORE})
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_QUOTA_POLICY_CREATE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.CREATE_QUOTA_POLICY_PELVEMEX_EXCEPTION, ErrorCodes.CREATE_QUOTA_POLICY_FAILED, ErrorCodes.INVALID_CREATE_QUOTA_POLICY_REQUEST})
    public void createQuotaPolicy(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, QuotaPolicy quotaPolicy) {
        // The QuotaPolicy body goes to the broker as received, and bean validation is not run on
        // it here.
        try {
            getBroker().createQuotaPolicy(svgId, quotaPolicy);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error creating quota policy for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (com.pelvemex.api.rest.v310.dto.ValidationException e) {
            restApiLogger.error(Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(ErrorCodes.INVALID_CREATE_QUOTA_POLICY_REQUEST, Util.getMessage(e));
        } catch (PelvemexException e) {
            restApiLogger.error("Error creating quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_QUOTA_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error creating quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_QUOTA_POLICY_FAILED, Util.getMessage(e));
        }
    }

    // Replaces the group's quota policy. Like create, RequiresRole limits it to the
    // PELVEMEX_INTERNAL role on VMSTORE servers. Failures take the same three tiers as
    // getQuotaPolicy, with UPDATE_* codes.
    @PUT
    @Path("/{id}/quotaPolicy")
    @RequiresRole(roles=RestApiRoleTypes.PELVEMEX_INTERNAL, serverTypes={RequiresRole.ServerType.VMSTORE})
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_QUOTA_POLICY_UPDATE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.UPDATE_QUOTA_POLICY_PELVEMEX_EXCEPTION, ErrorCodes.UPDATE_QUOTA_POLICY_FAILED})
    public void updateQuotaPolicy(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId, QuotaPolicy quotaPolicy) {
        try {
            getBroker().updateQuotaPolicy(svgId, quotaPolicy);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error updating qos configuration for " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error updating quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_QUOTA_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error updating quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_QUOTA_POLICY_FAILED, Util.getMessage(e));
        }
    }

    // Deletes the group's quota policy and returns the QuotaPolicy object the broker's delete
    // hands back. It has the same role limit as create and update, and the three-tier mapping uses
    // DELETE_* codes.
    @DELETE
    @Path("/{id}/quotaPolicy")
    @RequiresRole(roles=RestApiRoleTypes.PELVEMEX_INTERNAL, serverTypes={RequiresRole.ServerType.VMSTORE})
    @AuditLog(logMessage = Log.Message.SERVICE_GROUP_QUOTA_POLICY_DELETE)
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.DELETE_QUOTA_POLICY_PELVEMEX_EXCEPTION, ErrorCodes.DELETE_QUOTA_POLICY_FAILED})
    public QuotaPolicy deleteQuotaPolicy(@Context HttpServletRequest clientRequest, @PathParam("id") String svgId) {
        try {
            return getBroker().deleteQuotaPolicy(svgId);
        } catch (ResourceNotFoundException e) {
            restApiLogger.error("Error deleting quota policy on service group " + svgId + ", failed to find service group.");
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
        } catch (PelvemexException e) {
            restApiLogger.error("Error deleting quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_QUOTA_POLICY_PELVEMEX_EXCEPTION, Util.getMessage(e));
        } catch (Exception e) {
            restApiLogger.debug(Log.backtrace(e));
            restApiLogger.error("Error deleting quota policy on service group " + svgId);
            throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_QUOTA_POLICY_FAILED, Util.getMessage(e));
        }
    }

    // Not-found reports the path id; other PelvemexExceptions map to FAILED_GET_TREND_DATA with the
    // group id as an extra message argument.
    @GET
    @Path("/{id}/quota/statsHistoric")
    @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
    @Errors(codes = {ErrorCodes.RESOURCE_NOT_FOUND, ErrorCodes.FAILED_GET_TREND_DATA})
    public Page getQuotaTrendData(@PathParam("id") String svgId) {
        // Page parameters come from getPageRequestParamsForPerfSlices310, the same source the
        // sync-replication stats endpoints use.
        try {
            return getBroker().getQuotaTrendData(svgId, getPageRequestParamsForPerfSlices310());
        } catch (ResourceNotFoundException rnfe) {
            restApiLogger.error("Failed to find service group with groupId " + svgId);
            throw createWebAppExceptionFromErrorCode(rnfe, ErrorCodes.RESOURCE_NOT_FOUND, rnfe.getResource(), svgId);
        } catch (PelvemexException e) {
            restApiLogger.error(svgId + ", reason: " + Util.getMessage(e));
            throw createWebAppExceptionFromErrorCode(e, ErrorCodes.FAILED_GET_TREND_DATA, Util.getMessage(e), "service group id: " + svgId);
        }
    }
}
