/*
 * Turns disaster-recovery actions on a service group into REST calls. Each endpoint resolves a
 * GroupRecoveryBroker through getBroker on every request and hands it the group id from the path.
 * Endpoints whose broker call yields a value (failover, test failover start, snapshot replication
 * sync) return that value after passing it through Util.returnValidJsonString. The remaining
 * endpoints return nothing. The class keeps no state of its own and does not enforce any order
 * between the actions.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.GroupRecoveryBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Every action here is a POST on /v310/groupRecovery/{id}/<action>, where id is the service group
 * id. Each action translates only a broker PelvemexException, always into HTTP 500 with
 * INVOKE_SERVICE_GROUP_OPERATION_FAILED and the exception's toString as the message.
 */
@Path("/v310/groupRecovery")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class GroupRecoveryResource extends Resource {

    /**
     * Pins this resource to API version IID310, which getBroker uses to choose the broker factory.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }

	/**
	 * Asks the factory for this resource's version for the broker registered under the
	 * GROUP_DISASTER_RECOVERY entity type, passing this resource along, and casts the result. A
	 * null broker is logged and turned into the exception from notImplementedYet. So when no
	 * broker is registered, every action stops here before any broker call is made.
	 */
	protected GroupRecoveryBroker getBroker() {
		BrokerFactory brokerFactory = responseProvider.getBrokerFactory(getVersion());
		GroupRecoveryBroker broker =
				(GroupRecoveryBroker) brokerFactory
						.getBroker(ManagedEntity.EntityTypeCode.GROUP_DISASTER_RECOVERY.value(), this);
		if (broker == null) {
			restApiLogger.error("ServiceGroupBroker is null.");
			throw notImplementedYet();
		}
		return broker;
	}

	/**
	 * Runs a failover for the group and returns the broker's result as JSON text. The injected
	 * request is not read in the body. The action is tagged with RUN_FAILOVER for the audit log.
	 */
	@POST
	@Path("/{id}/failOver")
    @AuditLog(logMessage = Log.Message.RUN_FAILOVER)
	@Undocumented
	public String runFailoverOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			return Util.returnValidJsonString(getBroker().runFailoverOperation(svgId));
		} catch (PelvemexException e) {
			// The group id and the exception text are logged first. The same exception text then
			// becomes the error message returned to the client.
			restApiLogger.error("Error performing failover on group " + svgId + ".  Exception: "
                    + e.toString());
            throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                    ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Starts a test failover for the group. Like failOver, it returns the broker's result through
	 * Util.returnValidJsonString and is tagged TEST_FAILOVER_START for the audit log.
	 */
	@POST
	@Path("/{id}/testFailoverStart")
	@AuditLog(logMessage = Log.Message.TEST_FAILOVER_START)
	@Undocumented
	public String runTestFailoverStartOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			return Util.returnValidJsonString(getBroker().runTestFailoverStartOperation(svgId));
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing test failover start on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Stops a test failover. The method is void, so on success JAX-RS sends an empty response (204
	 * No Content) and nothing from the broker reaches the client.
	 */
	@POST
	@Path("/{id}/testFailoverStop")
	@AuditLog(logMessage = Log.Message.TEST_FAILOVER_STOP)
	@Undocumented
	public void runTestFailoverStopOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runTestFailoverStopOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing test failover stop on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Prepare step for reverse replication on the group. It is void, so success yields an empty
	 * response; failure uses the shared 500 mapping.
	 */
	@POST
	@Path("/{id}/prepareReverseReplication")
	@AuditLog(logMessage = Log.Message.PREPARE_REVERSE_REPL)
	@Undocumented
	public void runPrepareReverseReplicationOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runPrepareReverseReplicationOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing prepare reverse replication on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Reverses replication for the group. Success yields an empty response, and a broker failure
	 * is logged with the group id before being rethrown.
	 */
	@POST
	@Path("/{id}/reverseReplication")
	@AuditLog(logMessage = Log.Message.REVERSE_REPL)
	@Undocumented
	public void runReverseReplicationOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runReverseReplicationOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing reverse replication on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Restores replication for the group. It is void like the other replication actions and is
	 * tagged RESTORE_REPL for the audit log.
	 */
	@POST
	@Path("/{id}/restoreReplication")
	@AuditLog(logMessage = Log.Message.RESTORE_REPL)
	@Undocumented
	public void runRestoreReplicationOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runRestoreReplicationOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing restore replication on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Prepare step for restoring replication. It is void, and it is tagged PREPARE_RESTORE_REPL
	 * for the audit log.
	 */
	@POST
	@Path("/{id}/prepareRestoreReplication")
	@AuditLog(logMessage = Log.Message.PREPARE_RESTORE_REPL)
	@Undocumented
	public void runPrepareRestoreReplicationOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runPrepareRestoreReplicationOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing prepare restore replication on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Triggers a snapshot replication sync and, like failOver, returns the broker's result as JSON
	 * text. Its error log calls the action a snapshot sync.
	 */
	@POST
	@Path("/{id}/snapshotReplSync")
	@AuditLog(logMessage = Log.Message.SNAPSHOT_REPL_SYNC)
	@Undocumented
	public String runSnapshotReplSyncOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			return Util.returnValidJsonString(getBroker().runSnapshotReplSyncOperation(svgId));
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing snapshot sync on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}

	/**
	 * Prepares the group for failover. It is void, so nothing is returned on success.
	 */
	@POST
	@Path("/{id}/prepareFailover")
    @AuditLog(logMessage = Log.Message.PREPARE_FAILOVER)
	@Undocumented
	public void runPrepareFailoverOperation(@Context HttpServletRequest request, @PathParam("id") String svgId) {
		try {
			getBroker().runPrepareFailoverOperation(svgId);
			return;
		} catch (PelvemexException e) {
			restApiLogger.error("Error performing prepare failover on group " + svgId + ".  Exception: "
					+ e.toString());
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.INVOKE_SERVICE_GROUP_OPERATION_FAILED, e.toString());
		}
	}
}
