/*
 * Manages quorum servers over REST through create, list and delete endpoints, all marked TgcOnly.
 * Each call fetches a QuorumServerBroker by the QUORUM_SERVER entity code and maps its exceptions
 * in one of two ways. Validation failures become QUORUMSERVER_VALIDATION_FAILED, using that code's
 * own HTTP status and an operation word. Other broker failures become 500 with an
 * operation-specific code.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.QuorumServerBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/v310/quorumServer")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class QuorumServerResource extends Resource {

	/**
	 * Creates a quorum server and returns the broker's result as JSON text via
	 * Util.returnValidJsonString. Validation errors pass "create" as the operation argument, ahead
	 * of the message.
	 */
	@TgcOnly
	@POST
	@Errors(codes = { ErrorCodes.QUORUMSERVER_ADD_FAILED })
	public String createQuorumServer(QuorumServerInfo quorumServer) {
		QuorumServerBroker broker = (QuorumServerBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.QUORUM_SERVER.value(), this);
		try {
			return Util.returnValidJsonString(broker.createQuorumServer(quorumServer));
		} catch (ValidationException e) {
			throw createWebAppException(ErrorCodes.QUORUMSERVER_VALIDATION_FAILED.getHttpResponseCode(),
					ErrorCodes.QUORUMSERVER_VALIDATION_FAILED, "create", Util.getMessage(e));
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.QUORUMSERVER_ADD_FAILED, Util.getMessage(e));
		}
	}

	/**
	 * Returns the broker's list of quorum servers. A failure becomes 500 QUORUMSERVER_GET_FAILED.
	 */
	@TgcOnly
	@GET
	@Errors(codes = { ErrorCodes.QUORUMSERVER_GET_FAILED })
	public List<QuorumServerInfo> getQuorumServers() {
		QuorumServerBroker broker = (QuorumServerBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.QUORUM_SERVER.value(), this);
		List<QuorumServerInfo> result = new ArrayList<QuorumServerInfo>();
		try {
			result = broker.getQuorumServerList();
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.QUORUMSERVER_GET_FAILED, Util.getMessage(e));
		}
		return result;
	}

	/**
	 * Deletes a quorum server by id, trying the catches in order. A ResourceNotFoundException
	 * becomes RESOURCE_NOT_FOUND with the resource name and id it carries. A ValidationException
	 * becomes the validation error with "delete". Any other PelvemexException becomes 500
	 * QUORUMSERVER_DELETE_FAILED.
	 */
	@TgcOnly
	@DELETE
	@Path("/{id}")
	@Errors(codes = { ErrorCodes.QUORUMSERVER_DELETE_FAILED, ErrorCodes.RESOURCE_NOT_FOUND })
	public void deleteQourumServer(@PathParam("id") String quorumServerId) {
		QuorumServerBroker broker = (QuorumServerBroker) responseProvider
				.getBroker(ManagedEntity.EntityTypeCode.QUORUM_SERVER.value(), this);
		try {
			broker.deleteQuorumServer(quorumServerId);
		} catch (ResourceNotFoundException e) {
			throw createWebAppExceptionFromErrorCode(null, ErrorCodes.RESOURCE_NOT_FOUND, e.getResource(),
					e.getResourceId());
		} catch (ValidationException e) {
			throw createWebAppException(ErrorCodes.QUORUMSERVER_VALIDATION_FAILED.getHttpResponseCode(),
					ErrorCodes.QUORUMSERVER_VALIDATION_FAILED, "delete", Util.getMessage(e));
		} catch (PelvemexException e) {
			throw createWebAppException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					ErrorCodes.QUORUMSERVER_DELETE_FAILED, Util.getMessage(e));
		}
	}
	
	@Override
	public RestApi.Version getVersion() {
		return RestApi.Version.IID310;
	}
}
