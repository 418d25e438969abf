/*
 * Serves the version 3.10 REST endpoints under /v310/vmstorePool. These cover listing, reading,
 * creating, updating and deleting VMstore pools, changing pool members, producing a downloadable
 * pool-list URL, and per-pool recommendations, engine control and predictions. Every handler gets
 * a VmstorePoolBroker from getBroker, which resolves it through the factory for the version that
 * getVersion reports, then passes the request data to one broker method and returns that method's
 * result as the response body. No state is kept between requests, because the broker is looked up
 * again on each call. Where a handler catches ResourceNotFoundException, it becomes
 * RESOURCE_NOT_FOUND built from the exception's resource name and id; any other PelvemexException
 * becomes a web error with a code specific to the operation.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiDoc;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.VmstorePoolBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CollectionChangeRequest;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.VmstorePool;
import com.pelvemex.api.rest.v310.dto.domain.beans.VmstorePoolDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.engine.EngineState;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.FlashMissRatePrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.IOLoadPrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.SpacePrediction;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.VMstoreUsage;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction.VmRelocationTemplate;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation.Recommendation;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation.RecommendationIssueSelection;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.util.Log;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Both media-type lists give JSON a qs weight of 1 and XML a weight of 0.5, so when a client's
 * Accept header allows both equally the response is JSON. A method can override this, as the
 * downloadable-URL endpoint does with plain text.
 */
@Path("/v310/vmstorePool")
@Produces({ MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5" })
@Consumes({ MediaType.APPLICATION_JSON + ";qs=1, " + MediaType.APPLICATION_XML + ";qs=0.5" })
public class VmstorePoolResource extends Resource {

  // Reports IID310. getBroker passes this value to the response provider, so the broker it
  // receives is the one registered for this API version.
  @Override
  public RestApi.Version getVersion() {
    return RestApi.Version.IID310;
  }

  // Resolves the broker on every call instead of caching it. The factory for this version is asked
  // for the broker registered under the VMSTORE_POOL entity type code, with this resource passed
  // along. The result is cast, so a broker of another type under that code would fail here with a
  // ClassCastException.
  protected VmstorePoolBroker getBroker() {
    BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());

    VmstorePoolBroker broker = (VmstorePoolBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.VMSTORE_POOL.value(), this);
    // When no broker is registered, the failure is logged and the not-implemented exception is
    // thrown, so callers of getBroker never receive null.
    if (broker == null) {
      restApiLogger.error("VmstorePoolBroker is null.");
      throw notImplementedYet();
    }

    return broker;
  }

  @GET
  @TgcOnly
  @ApiDoc(type = "QueryParameter", queryParamDTO = "com.pelvemex.api.rest.v310.dto.PageFilterSpec")
  public Page getVmstorePools(@Context HttpServletRequest request) {
    // Declared before the try so that the catch block can still reach these paging and filter
    // settings and log them through toQueryString.
    PageFilterSpec params = getPageRequestParams310();
    try {
      return getBroker().getVmstorePools(params);
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting VMstore pools " + params.toQueryString());
      // A list failure has no not-found branch. Any broker error becomes a 500 with
      // GET_VMSTORE_POOL_FAILED, and the exception's getMessage text is the detail.
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_VMSTORE_POOL_FAILED,
          e.getMessage());
    }
  }

  @GET
  @Path("/{poolUuid}")
  @TgcOnly
  public VmstorePool getVmstorePool(@Context HttpServletRequest request, @PathParam("poolUuid") String poolId) {
    // Starts as null so that it is definitely assigned after the try. Both catches throw, so the
    // return below is reached only when the broker call completed.
    VmstorePool pool = null;
    try {
      pool = getBroker().getVmstorePool(poolId);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find VMstore pool with ID " + poolId);
      // A missing pool becomes RESOURCE_NOT_FOUND built from the resource name and id carried by
      // the exception. Any other PelvemexException becomes a 500 with the pool-specific code and the
      // exception message.
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting VMstore pool " + poolId);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.GET_VMSTORE_POOL_FAILED,
          e.getMessage());
    }
    return pool;
  }

  @POST
  @AuditLog(logMessage = Log.Message.VMSTORE_POOL_CREATE)
  @TgcOnly
  public VmstorePool createVmstorePool(@Context HttpServletRequest request, VmstorePool pool) {
    try {
      // The body goes to the broker exactly as received. Unlike the update handler, no id from the
      // URL is written into it.
      return getBroker().createVmstorePool(pool);
    } catch (PelvemexException e) {
      restApiLogger.error("Error creating VMstore pool " + pool.getName());
      // When the PelvemexException wraps a cause, that cause is given to the error builder instead
      // of the wrapper. For example, a PelvemexException wrapping an IllegalArgumentException
      // yields an error built from the IllegalArgumentException, while one with no cause is passed
      // itself. Update, delete and member changes unwrap in the same way, one level deep.
      throw createWebAppExceptionFromErrorCode(ErrorCodes.CREATE_VMSTORE_POOL_FAILED, e.getCause() != null ? e.getCause() : e);
    }
  }

  @PUT
  @Path("/{poolUuid}")
  @AuditLog(logMessage = Log.Message.VMSTORE_POOL_UPDATE)
  @TgcOnly
  public void updateVmstorePool(@Context HttpServletRequest request, @PathParam("poolUuid") String id, VmstorePool pool) {
    // The body is checked before its uuid is set, since setting the uuid needs an object. A
    // missing body is answered with 400 and UPDATE_VMSTORE_POOL_FAILED, and the broker is never
    // called.
    if (pool == null) {
      throw createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.UPDATE_VMSTORE_POOL_FAILED,
          "VMstore pool is null.");
    }

    // Set id from the URL path.
    pool.setUuid(new Uuid(id, ManagedEntity.EntityTypeCode.VMSTORE_POOL));

    // By now the uuid built from the path, typed as VMSTORE_POOL, has replaced any id the body
    // carried. The broker therefore updates the pool that the URL names, whatever the body said.
    try {
      getBroker().updateVmstorePool(pool);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Error updating VMstore pool. Failed to find VMstore pool " + id);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      // pool cannot be null here because of the check above, so its name is safe to read for the
      // log line.
      restApiLogger.error("Error updating VMstore pool " + pool.getName());
      throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_VMSTORE_POOL_FAILED, e.getCause() != null ? e.getCause() : e);
    }
  }

  @DELETE
  @Path("/{poolUuid}")
  @AuditLog(logMessage = Log.Message.VMSTORE_POOL_DELETE)
  @TgcOnly
  public void deleteVmstorePool(@Context HttpServletRequest request, @PathParam("poolUuid") String poolId) {
    try {
      // Only the path id is sent to the broker. The not-found error is built from the resource
      // name and id held by the exception, not from poolId directly.
      getBroker().deleteVmstorePool(poolId);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Error deleting VMstore pool. Failed to find VMstore pool " + poolId);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error deleting VMstore pool " + poolId);
      throw createWebAppExceptionFromErrorCode(ErrorCodes.DELETE_SVMSTORE_POOL_FAILED, e.getCause() != null ? e.getCause() : e);
    }
  }

  @PUT
  @Path("/{poolUuid}/members")
  @TgcOnly
  @AuditLog(logMessage = Log.Message.VMSTORE_POOL_MEMBERS_UPDATE)
  public void updateVmStorePoolMembers(@Context HttpServletRequest request, @PathParam("poolUuid") String poolId,
      CollectionChangeRequest changeList) {
    try {
      // The change request is forwarded unaltered together with the path id. This handler does not
      // check or apply the individual additions and removals.
      getBroker().updateMembers(poolId, changeList);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Error updating VMstore pool members. Failed to find VMstore pool " + poolId);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error updating VMstore pool members for pool " + poolId);
      throw createWebAppExceptionFromErrorCode(ErrorCodes.UPDATE_VMSTORE_POOL_MEMBERS_FAILED, e.getCause() != null ? e.getCause()
          : e);
    }
  }

  @POST
  @Path("/vmPoolListDownloadable")
  @Produces(MediaType.TEXT_PLAIN)
  @TgcOnly
  public String createVmstorePoolListDownloadableUrl(VmstorePoolDownloadableReportFilter filter) {
    try {
      // A POST with a filter body that needs no pool id. The resulting URL string is returned as
      // plain text, as this method's Produces override declares.
      return getBroker().createVMstorePoolListDownloadableUrl(filter);
    } catch (PelvemexException e) {
      // Unlike the other handlers, this failure path logs nothing. It hands the exception itself,
      // the 500 status and CREATE_REPORT_POOL_DOWNLOADABLE_URL_FAILED to the content-type-JSON
      // variant of the error builder.
      throw createWebAppExceptionFromThrowableWithContentTypeJson(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.CREATE_REPORT_POOL_DOWNLOADABLE_URL_FAILED);
    }
  }

  // ----------------------------------------------------------
  // Recommendations
  // ----------------------------------------------------------
  @POST
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_CREATE)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_CREATE_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/recommendation/internal")
  @Undocumented
  public Recommendation createRecommendation(@Context HttpServletRequest request, Recommendation recommendation) {
    Recommendation result = null;
    try {
      // Only the body reaches the broker, because the poolUuid in the path is not bound to any
      // parameter. The pool named in the failure log is read from the recommendation's own
      // getVmstorePoolId.
      result = getBroker().createRecommendation(recommendation);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation for pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error creating Recommendation for VMstorePool " + recommendation.getVmstorePoolId());
      // The recommendation, engine and prediction handlers put e.toString() in the error detail.
      // That string starts with the exception class name and is followed by its message, so a
      // message "x" gives a detail of the form "ClassName: x". The pool handlers above use
      // getMessage instead.
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_CREATE_FAILED, e.toString());
    }
    return result;
  }

  @POST
  @Errors(codes = { ErrorCodes.ENGINE_RESTART_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/recommendation/restart")
  @Undocumented
  public void restartEngine(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    try {
      // Engine control is addressed by the pool uuid from the path, not by a recommendation id.
      getBroker().restartEngine(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find the pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error start over recomemdantion engine for VMstorePool " + poolUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.ENGINE_RESTART_FAILED, e.toString());
    }
  }

  @POST
  @Errors(codes = { ErrorCodes.ENGINE_SWITCH_OVER_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/recommendation/switchOver")
  @Undocumented
  public void switchOverEngine(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    try {
      // Same shape as restartEngine; only the broker call and the ENGINE_SWITCH_OVER_FAILED code
      // differ.
      getBroker().switchOverEngine(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find the pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error switch over recomemdantion engine for VMstorePool " + poolUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.ENGINE_SWITCH_OVER_FAILED, e.toString());
    }
  }

  @GET
  @TgcOnly
  @Path("/{poolUuid}/recommendation/state")
  @Errors(codes = { ErrorCodes.ENGINE_GET_STATE_FAILED })
  @Undocumented
  public EngineState getEngineState(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    try {
      // In JAX-RS, the literal segment state outranks the {recoUuid} template on the GET that
      // reads a single recommendation. A request for .../recommendation/state therefore lands here
      // and is never treated as a recommendation id.
      return getBroker().getEngineState(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find the pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting recommendation engine state for VMstorePool " + poolUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.ENGINE_GET_STATE_FAILED, e.toString());
    }
  }

  @GET
  @Path("/{poolUuid}/recommendation/current")
  @Errors(codes = { ErrorCodes.RECOMMENDATION_GET_FOR_POOL_FAILED })
  @TgcOnly
  public Recommendation getCurrentRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    Recommendation result = null;
    try {
      // The literal segment current wins over the {recoUuid} template for the same reason, so this
      // handler, not getRecommendation, answers .../recommendation/current. The lookup is keyed by
      // the pool uuid alone.
      result = getBroker().getCurrentRecommendation(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation for pool " + poolUuid + ", " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting Recommendation for pool " + poolUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_GET_FOR_POOL_FAILED, e.toString());
    }
    return result;
  }

  @GET
  @Path("/{poolUuid}/recommendation/{recoUuid}")
  @Errors(codes = { ErrorCodes.RECOMMENDATION_GET_FAILED })
  @TgcOnly
  public Recommendation getRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid) {
    Recommendation rec = null;
    try {
      // The lookup uses the recommendation uuid only. The poolUuid from the path is not passed on,
      // so this handler does not check it against the recommendation that is found.
      rec = getBroker().getRecommendation(recoUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation with ID " + recoUuid + ", " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting Recommendation " + recoUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RECOMMENDATION_GET_FAILED,
          e.toString());
    }

    return rec;
  }

  @GET
  @Errors(codes = { ErrorCodes.RECOMMENDATION_GET_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/recommendationHistory")
  public List<Recommendation> getRecommendations(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    // Reuses the paging and filter parameters of the pool list, together with the path's pool
    // uuid. The result is a plain List rather than a Page, and a generic failure logs the
    // parameters as a query string.
    PageFilterSpec params = getPageRequestParams310();
    try {
      return getBroker().getRecommendations(poolUuid, params);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation for pool: " + poolUuid + ", " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error getting Recommendation " + params.toQueryString());
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RECOMMENDATION_GET_FAILED,
          e.toString());
    }
  }

  @PUT
  @Path("/{poolUuid}/recommendation/{recoUuid}/issues")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_CUSTOM)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_CUSTOM_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_CUSTOM_FAILED })
  @TgcOnly
  public void customizeRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid, List<RecommendationIssueSelection> selections) {
    try {
      // The pool id, the recommendation id and the list of issue selections are all forwarded. Any
      // check that the selections fit the recommendation is left to the broker.
      getBroker().updateIssues(poolUuid, recoUuid, selections);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation target for " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error updating Recommendation target" + recoUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_CUSTOM_FAILED, e.toString());
    }
  }

  @PUT
  @Path("/{poolUuid}/recommendation/{recoUuid}")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_UPDATE)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_UPDATE_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_UPDATE_FAILED })
  @TgcOnly
  public void updateRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid, Request<Recommendation> recommendationReq) {
    try {
      // The request wrapper is split into the recommendation entity and its set of properties to
      // be updated. Both go to the broker along with the two ids from the path.
      getBroker().updateRecommendation(poolUuid, recoUuid, recommendationReq.getEntity(),
          recommendationReq.getPropertiesToBeUpdated());
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation with ID " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error updating Recommendation " + recoUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_UPDATE_FAILED, e.toString());
    }
  }

  @PUT
  @Path("/{poolUuid}/recommendation/{recoUuid}/internal")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_UPDATE)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_UPDATE_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_UPDATE_FAILED })
  @TgcOnly
  @Undocumented
  public void updateRecommendationInternal(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid, Request<Recommendation> recommendationReq) {
    try {
      // Takes the same inputs as updateRecommendation but calls the broker's internal update. The
      // extra /internal segment gives the route one more path segment than the public PUT, so the
      // two routes never match the same URL.
      getBroker().updateRecommendationInternal(poolUuid, recoUuid, recommendationReq.getEntity(),
          recommendationReq.getPropertiesToBeUpdated());
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation with ID " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error updating Recommendation " + recoUuid);
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_UPDATE_FAILED, e.toString());
    }
  }

  @POST
  @Path("/{poolUuid}/recommendation/{recoUuid}/accept")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_ACCEPT)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_ACCEPT_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_ACCEPT_FAILED })
  @TgcOnly
  public void acceptRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid) {
    try {
      // Accept, cancel, acknowledge and reset each send only the recommendation uuid, and all four
      // map failures the same way. Not-found becomes RESOURCE_NOT_FOUND, and any other broker
      // error becomes a 500 carrying that action's own FAILED code.
      getBroker().acceptRecommendation(recoUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Failed to accept Recommendation");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_ACCEPT_FAILED, e.toString());
    }
  }

  @POST
  @Path("/{poolUuid}/recommendation/{recoUuid}/cancel")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_CANCEL)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_CANCEL_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_CANCEL_FAILED })
  @TgcOnly
  public void cancelRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid) {
    try {
      // Same flow as accept, with RECOMMENDATION_CANCEL_FAILED as the generic code.
      getBroker().cancelRecommendation(recoUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Failed to cancel Recommendation");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_CANCEL_FAILED, e.toString());
    }
  }

  @POST
  @Path("/{poolUuid}/recommendation/{recoUuid}/acknowledge")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_ACK)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_ACK_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_ACK_FAILED })
  @TgcOnly
  public void acknowledgeRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid) {
    try {
      // Same flow as accept, with RECOMMENDATION_ACK_FAILED as the generic code.
      getBroker().acknowledgeRecommendation(recoUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Failed to acknowledge Recommendation");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_ACK_FAILED, e.toString());
    }
  }

  @POST
  @Path("/{poolUuid}/recommendation/{recoUuid}/reset")
  @AuditLog(logMessage = Log.Message.RECOMMENDATION_RESET)
  @Errors(codes = { ErrorCodes.RECOMMENDATION_RESET_INVALID_REQUEST, ErrorCodes.RECOMMENDATION_RESET_FAILED })
  @TgcOnly
  public void resetRecommendation(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid,
      @PathParam("recoUuid") String recoUuid) {
    try {
      // Same flow as accept, with RECOMMENDATION_RESET_FAILED as the generic code.
      getBroker().resetRecommendation(recoUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find Recommendation " + recoUuid + ", " + e);
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Failed to reset Recommendation");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.RECOMMENDATION_RESET_FAILED, e.toString());
    }
  }

  @GET
  @Errors(codes = { ErrorCodes.PREDICTION_SPACE_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/spacePrediction")
  @Undocumented
  public SpacePrediction predictSpaceInternal(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    try {
      // Each of the three prediction GETs takes only the pool uuid and returns the broker's
      // prediction object directly. The not-found log line includes the exception backtrace
      // through Log.backtrace.
      return getBroker().predictSpaceInternal(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to generate space prediction for pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error creating space prediction for VMstorePool");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.PREDICTION_SPACE_FAILED,
          e.toString());
    }
  }

  @GET
  @Errors(codes = { ErrorCodes.PREDICTION_IOLOAD_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/ioLoadPrediction")
  @Undocumented
  public IOLoadPrediction predictIOLoad(@Context HttpServletRequest request, @PathParam("poolUuid") String poolUuid) {
    try {
      // Same structure as the space prediction, with PREDICTION_IOLOAD_FAILED for failures other
      // than not-found.
      return getBroker().predictIOLoad(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to generate IO load prediction for pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error creating IO load prediction for VMstorePool");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.PREDICTION_IOLOAD_FAILED,
          e.toString());
    }
  }

  @GET
  @Errors(codes = { ErrorCodes.PREDICTION_FLASH_MISS_RATE_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/flashMissRatePrediction")
  @Undocumented
  public FlashMissRatePrediction getFlashMissRatePrediction(@Context HttpServletRequest request,
      @PathParam("poolUuid") String poolUuid) {
    try {
      // Same structure as the other predictions, with PREDICTION_FLASH_MISS_RATE_FAILED for
      // failures other than not-found.
      return getBroker().getFlashMissRatePrediction(poolUuid);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to generate flash miss rate prediction for pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Error creating flash miss rate prediction for VMstorePool");
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.PREDICTION_FLASH_MISS_RATE_FAILED, e.toString());
    }
  }

  @POST
  @Errors(codes = { ErrorCodes.GET_HYPOTHETICAL_POST_RELOCATION_STATS_FAILED })
  @TgcOnly
  @Path("/{poolUuid}/hypotheticalPostRelocationUsage")
  @Undocumented
  public List<VMstoreUsage> getHypotheticalPostRelocationUsage(@Context HttpServletRequest request,
      @PathParam("poolUuid") String poolUuid, List<VmRelocationTemplate> relocations) {
    try {
      // Uses POST because the candidate relocations arrive as a list in the request body. The
      // broker receives that list with the pool uuid, and its list of VMstoreUsage is returned as
      // the response. Both failure branches log the backtrace, and a generic failure maps to
      // GET_HYPOTHETICAL_POST_RELOCATION_STATS_FAILED.
      return getBroker().getHypotheticalPostRelocationUsage(poolUuid, relocations);
    } catch (ResourceNotFoundException e) {
      restApiLogger.error("Failed to find pool: " + Log.backtrace(e));
      throw createWebAppExceptionFromErrorCode(e, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(), e.getResourceId());
    } catch (PelvemexException e) {
      restApiLogger.error("Failed to get hypothetical post relocation stats: " + Log.backtrace(e));
      throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
          ErrorCodes.GET_HYPOTHETICAL_POST_RELOCATION_STATS_FAILED, e.toString());
    }
  }
}
