/*
 * Serves the v310 REST snapshot API: it looks up one snapshot by UUID, lists snapshots as pages
 * (with optional offset pagination and long polling), creates snapshots, deletes one snapshot or
 * every local snapshot of a VM, lists a snapshot's disks, starts a restore from a cloud snapshot
 * and starts replication to the cloud. Most paths turn a snapshot UUID into a global id wrapper
 * through the snapshot inventory, read its attributes, then hand off to the snapshot, replication
 * or job managers. The inventory and snapshot manager are held in fields that are bound lazily to
 * their singletons unless a setter injected them first. Collector, persistence and Thrift errors
 * are translated into the API's exception types before they leave the broker.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.SnapshotBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.broker.exception.SnapshotInventoryNotReadyException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PartialDeletionException;
import com.pelvemex.api.rest.v310.dto.SnapshotFilterSpec;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotReplicateSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRestoreSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotSpec;
import com.pelvemex.api.rest.v310.resource.DeleteSnapshotResponse;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.RejectedTaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.RestoreCloudSnapshotJobProgress;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.SsSo;
import com.pelvemex.platform.model.SnapshotCloudBackupInfo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.snapshot.RestoreCloudSnapshotManager;
import com.pelvemex.snapshot.model.SnapshotReplicateRequest;
import com.pelvemex.snapshot.v310.Adapter;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.SystemHealthStatus;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

public class SnapshotBrokerImpl implements SnapshotBroker {
	/**
	 * Shared by every instance under the "api" category; it is also passed into Adapter.toSnapshot
	 * so conversion messages go to the same log.
	 */
	protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("api");
	
	/**
	 * Stays null until getSnapshotInventory binds it to the singleton or setSnapshotInventory
	 * injects a replacement.
	 */
	private SnapshotInventory snapshotInventory;
	/**
	 * Only deleteSnapshotsForVm reads this through getSnapshotManager; createSnapshots,
	 * deleteSnapshot and the VM lookups call SnapshotManager.getInstance directly, so an injected
	 * manager does not affect them.
	 */
	private SnapshotManager snapshotManager;

	
	/**
	 * Returns the injected inventory, or on first use fetches SnapshotInventoryImpl.getInstance
	 * and caches it in the field for later calls.
	 */
	public SnapshotInventory getSnapshotInventory() {
		if (snapshotInventory == null) {
			snapshotInventory = SnapshotInventoryImpl.getInstance();
		}
		return snapshotInventory;
	}
	
	public void setSnapshotInventory(SnapshotInventory snapshotInventory) {
		this.snapshotInventory = snapshotInventory;
	}

	/**
	 * Returns the injected manager, or on first use fetches SnapshotManager.getInstance and caches
	 * it.
	 */
	public SnapshotManager getSnapshotManager() {
		if (snapshotManager == null) {
			snapshotManager = SnapshotManager.getInstance();
		}
		return snapshotManager;
	}
	
	public void setSnapshotManager(SnapshotManager snapshotManager) {
		this.snapshotManager = snapshotManager;
	}
	
	/**
	 * Not cached, so each call asks ReplManager.getInstance again; replicateSnapshot goes through
	 * this method, while getErrorMessage calls the singleton directly.
	 */
	@VisibleForTesting
	public ReplManager getReplManager() {
		return ReplManager.getInstance();
	}
	
	protected JobService getJobService() {
		return JobService.getInstance();
	}

	@Override
	public Snapshot getSnapshot(String snasphotPelvemexUuid)
			throws ResourceNotFoundException, PelvemexException,
			SnapshotInventoryNotReadyException {
		// A null or empty UUID, an unknown UUID and missing attributes all surface as
		// ResourceNotFoundException. Persistence errors become PelvemexException, and the
		// collector's not-ready exception is rewrapped in the API type.
		Snapshot snapshot = null;
		// The blank check runs before the inventory is touched, so a null UUID never reaches the
		// SnapshotPelvemexUuid constructor.
		if (!StringUtils.isEmpty(snasphotPelvemexUuid)) {
			SnapshotInventory snapshotInventory = getSnapshotInventory();
			// A null wrapper here means the inventory has no global id for this UUID.
			SnapshotGlobalIdWrapper snapshotGlobalId = snapshotInventory
					.getSnapshotGlobalIdToSnapshotId(new SnapshotPelvemexUuid(
							snasphotPelvemexUuid));
			if (snapshotGlobalId != null) {
				SnapshotAttributes snapshotAttributes = null;
				try {
					snapshotAttributes = snapshotInventory
							.getSnapshotAttributes(snapshotGlobalId);
				} catch (PersistenceException e) {
					throw new PelvemexException(e);
				} catch (com.pelvemex.collector.SnapshotInventoryNotReadyException e) {
					throw new SnapshotInventoryNotReadyException(e);
				}

				if (null != snapshotAttributes) {
					// Conversion to the API Snapshot reads further data through the same inventory
					// that supplied the attributes.
					snapshot = Adapter.toSnapshot(snapshotAttributes,
							snapshotInventory, null, logger);
				} else {
					logger.error("getSnapshot failed: Could not fetch Snapshot Attributes for Snapshot-pelvemexUuid :"
							+ snasphotPelvemexUuid);
					throw new ResourceNotFoundException(Snapshot.class
							.getSimpleName(), snasphotPelvemexUuid);
				}
			} else {
				logger.error("getSnapshot failed: Could not fetch Snapshot GlobalId from Snapshot Inventory for Snapshot-pelvemexUuid :"
						+ snasphotPelvemexUuid);
				throw new ResourceNotFoundException(Snapshot.class
						.getSimpleName(), snasphotPelvemexUuid);
			}
		} else {
			logger.error("getSnapshot failed: Snapshot pelvemexUuid passed is either null or empty");
			throw new ResourceNotFoundException(Snapshot.class.getSimpleName(),
					snasphotPelvemexUuid);
		}
		return snapshot;
	}
	
	@Override
	public Page getSnapshots(SnapshotFilterSpec params)
			throws Page.PaginationException,
			SnapshotInventoryNotReadyException, PelvemexException {
		// The session comes from the cache keyed by the current request's API session id; it is
		// needed only for its API version.
		PelvemexSession session = HttpSessionManagement.getInstance()
				.getSessionCacheInstance()
				.getPelvemexSession(ApiSessionContext.getApiSessionContext().getApiSessionId());
		
		// The performance database is checked only when the request sets the deleted flag to some
		// value other than NOT_FOUND; a plain listing still works while that database is down.
		if (PageFilterSpec.IncludeFlagType.NOT_FOUND != params.getDeleted() && SystemHealthStatus.isPerfDbDown()) {
			throw new PelvemexException("Performance database is not accessible.");
		}

		// When Util.checkApiGenerationVersion accepts the session's version against "v310.21", the
		// advanced path runs, which adds offset validation, long polling and next/previous URLs;
		// otherwise the basic path runs.
		if (Util.checkApiGenerationVersion(session.getFullApiVersion(), "v310.21")) {
			return getSnapshotsByFilterSpecAdvanced(params);
		} else {
			return getSnapshotsByFilterSpec(params);
		}
	}

	@Override
	public List<String> createSnapshots(List<SnapshotSpec> requests) throws Exception {
		// Built on SnapshotManager.getInstance rather than the injected manager field.
		PelvemexSystemSnapshots tsSnapshots = new PelvemexSystemSnapshots(SnapshotManager.getInstance());
		List<SnapshotCreateRequest> adaptedReqs = new ArrayList<>();
		// Each spec is adapted in request order, so the adapted list lines up one-to-one with the
		// input; an empty request list is passed on as an empty list.
		for (SnapshotSpec req : requests) {
			SnapshotCreateRequest newReq= SnapshotCreateRequest.adapt310(req);
			adaptedReqs.add(newReq);
		}
		// The caller's API session user is passed along so the created snapshots are attributed to
		// that user.
		return tsSnapshots.createSnapshots(adaptedReqs, ApiSessionContext.getApiSessionContext().getApiSessionUser());
	}

	/**
	 * The same int is read against a different enum depending on where the snapshot lives. A value
	 * unknown to the enum makes findByValue return null, so the result is false.
	 */
	private boolean isNoError(int errorCodeValue, boolean isRemoteSnapshot) {
		if (isRemoteSnapshot) {
			CloudReplErrorCode errorCode = CloudReplErrorCode.findByValue(errorCodeValue);
			return errorCode == CloudReplErrorCode.CloudReplErrNoError;
		} else {
			SnapshotErrorCode errorCode = SnapshotErrorCode.findByValue(errorCodeValue);
			return errorCode == SnapshotErrorCode.NO_ERROR;
		}
	}

	/**
	 * Read the same way as isNoError; only the matching "not found" constant of the chosen enum
	 * gives true.
	 */
	private boolean isNotFoundError(int errorCodeValue, boolean isRemoteSnapshot) {
		if (isRemoteSnapshot) {
			CloudReplErrorCode errorCode = CloudReplErrorCode.findByValue(errorCodeValue);
			return errorCode == CloudReplErrorCode.CloudReplErrSnapshotNotFound;
		} else {
			SnapshotErrorCode errorCode = SnapshotErrorCode.findByValue(errorCodeValue);
			return errorCode == SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
		}
	}

	/**
	 * Remote codes are rendered by the replication manager for the cloud replication type; local
	 * codes go through SsSo.getErrorString.
	 */
	private String getErrorMessage(int errorCodeValue, boolean isRemoteSnapshot) {
		if (isRemoteSnapshot) {
			return ReplManager.getInstance().getErrorCodeMessage(errorCodeValue, false, ReplicationType.CLOUD);
		} else {
			SnapshotErrorCode errorCode = SnapshotErrorCode.findByValue(errorCodeValue);
			return SsSo.getErrorString(errorCode);
		}
	}

	/**
	 * Delete snapshot based on snapshot pelvemexUuid
	 *
	 * @param snapshotId snapshot pelvemexUuid
	 * @param isRemoteSnapshot whether the snapshot is a cloud snapshot
	 * @param snapshotInstanceId snapshot instanceId
	 */
	@Override
	public String deleteSnapshot(String snapshotId, boolean isRemoteSnapshot, String snapshotInstanceId)
			throws ResourceNotFoundException, PelvemexException {
		// Rejected before any inventory lookup, so a blank id always ends in ValidationException
		// rather than a not-found error.
		if (StringUtils.isBlank(snapshotId)) {
			throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Null/empty snapshot id while deleting a snapshot.");
		}
		String responseMessage = null;
		List<SnapshotGlobalIdWrapper> ids = new ArrayList<>();
		// May be null for an unknown UUID; the remote path rejects that at once, while the local
		// path carries on with an empty id list.
		SnapshotGlobalIdWrapper snapshotIdWrapper = getSnapshotIdWrapper(snapshotId);
		// Cloud backup info for the instance id is required for local deletes too, so a bad
		// instance id fails validation on either path.
		SnapshotCloudBackupInfo cbi = SnapshotUtils.getCloudBackupInfo(snapshotInstanceId);

		if (cbi == null) {
			throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Invalid snapshot instanceId");
		}

		if (isRemoteSnapshot) {
			if (snapshotIdWrapper == null) {
				throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), snapshotId);
			}
			// The wrapper is changed in place to carry the repository and uploader filesystem,
			// which the remote delete call then receives through ids.
			snapshotIdWrapper.setRepositoryId(cbi.getRepositoryId());
			snapshotIdWrapper.setUploaderFilesystemUUID(cbi.getUploaderFilesystemUUID());
			// A null filesystem UUID means the filesystem is not up yet, so the caller is told to
			// retry.
			String filesystemId = Util.getFileSystemUUID();
			if (filesystemId == null) {
				throw new PelvemexException("Filesystem is not running.  Please retry");
			}
			if (filesystemId.equalsIgnoreCase("local")) {
				throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "Attempt to delete local snapshot.");
			}

			// Allow delete only on the original cluster
			if (!filesystemId.equalsIgnoreCase(cbi.getUploaderFilesystemUUID())) {
				throw new PelvemexException("Snapshots adopted from cloud cannot be deleted");
			}
		}

		try {
			// When the inventory has no attributes, the kind checks and the sync-replication check
			// are skipped and deletion goes ahead.
			SnapshotAttributes attr = WorkflowHelper.getSnapshotInventoryImpl().getSnapshotAttributes(
					snapshotIdWrapper);
			if (attr != null)  {
				if (attr.getSnapshotKind() != null) {
					if (attr.getSnapshotKind().equals(SnapshotKind.HYPERV_SHARE_SNAPSHOT)) {
							throw new PelvemexException("Operation is not supported for Hyper-V Share backup snapshot");
					} else if (attr.getSnapshotKind().equals(SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT)) {
						throw new PelvemexException("Operation is not supported for Synchronous Replication Resync snapshot");
					}
				}

				// Runs the sync-replication validity check with the snapshot's sync replication id
				// after the kind checks pass.
				Util.syncReplSnapshotOpValidity(attr.getSyncReplId());
			}
		} catch (PersistenceException e1) {
			logger.debug(e1.getMessage());
			throw new PelvemexException(e1);
		} catch (com.pelvemex.collector.SnapshotInventoryNotReadyException e1) {
			logger.debug(e1.getMessage());
			throw new PelvemexException(e1);
		}

		// Only a known wrapper with a creator snapshot id other than -1 is queued; otherwise the
		// manager is called with an empty list.
		if (snapshotIdWrapper != null && snapshotIdWrapper.getCreatorSnapshotId() != -1L) {
			ids.add(snapshotIdWrapper);
		}

		try {
			String vmName = null;
			// The VM comes from the snapshot's vCenter instance UUID; any lookup failure gives
			// null instead of an exception, so vmName may stay null in messages.
			VirtualMachine vm = getVmForSnapshot(snapshotIdWrapper);
			if (vm != null) {
				vmName = vm.name();
			}

			List<Integer> res = Lists.newArrayList();
			// A remote delete needs the VM object, so a missing VM is reported as not found before
			// the manager is called.
			if (isRemoteSnapshot) {
				if (vm == null) {
					responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, vmName, "Specified snapshot/VM cannot be found");
					Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
					logger.debug(responseMessage);
					throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), snapshotId);
				}
				// Enum results from both paths are turned into their int values so the same
				// helpers can judge either kind of code.
				List<CloudReplErrorCode> cloudRes = SnapshotManager.getInstance().deleteRemoteSnapshot(ids, vm, true);
				for (CloudReplErrorCode ecode : cloudRes) {
					res.add(ecode.getValue());
				}
			} else {
				List<SnapshotErrorCode> localRes = SnapshotManager.getInstance().deleteSnapshot(ids, true);
				for (SnapshotErrorCode ecode : localRes) {
					res.add(ecode.getValue());
				}
			}
			// Only the first code is read because ids holds at most one snapshot.
			if (res != null && res.size() > 0) {
				Integer errorCode = res.get(0);
				if (!isNoError(errorCode, isRemoteSnapshot)) {
					responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, vmName, getErrorMessage(errorCode, isRemoteSnapshot));
					Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
					logger.debug(responseMessage);
					// A not-found code maps to ResourceNotFoundException; every other failure code
					// becomes a PelvemexException carrying the formatted message.
					if (isNotFoundError(errorCode, isRemoteSnapshot)) {
						throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), snapshotId);
					} else {
						throw new PelvemexException(responseMessage);
					}
				}
				// The event carries the VM UUID only when the VM was resolved, but the deleted
				// snapshot id is always included.
				Set<String> vmIds = new HashSet<>();
				if (vm != null) {
					vmIds.add(vm.uuid());
				}
				Set<SnapshotGlobalIdWrapper> deletedSnapshotIds = new HashSet<>();
				deletedSnapshotIds.add(snapshotIdWrapper);
				publishDeleteEvent(vmIds, deletedSnapshotIds);

				responseMessage = DeleteSnapshotResponse.DELETED_SNAPSHOT_RESOURCE.format(snapshotId, vmName);
				Log.log(Log.Message.UI_DELETE_SNAPSHOT_SUCCESS_SUPPORT, responseMessage);
				logger.debug(responseMessage);
				// Outside an API request there is no session context, so the audit entry falls
				// back to the internal operation user name.
				String userName = (ApiSessionContext.getApiSessionContext() != null) ? ApiSessionContext
						.getApiSessionContext().getApiSessionUser() : RbacManagerImpl.getInstance()
						.getInternalOpAuditEventUserName();
				// The count logged is the size of deletedSnapshotIds, which here is always 1.
				Log.log(Log.Message.USER_ACTION_DELETE_SNAPSHOST, userName, deletedSnapshotIds.size());

			} else {
				responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, vmName, "Delete result was null/empty.");
				Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
				logger.debug(responseMessage);
				throw new PelvemexException(responseMessage);
			}
		} catch (PelvemexThriftException e) {
			responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, "", e.getMessage());
			Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
			logger.debug(responseMessage);
			throw new PelvemexException(responseMessage, e);
		} catch (TException e) {
			responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, "", e.getMessage());
			Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
			logger.debug(responseMessage);
			throw new PelvemexException(responseMessage, e);
		} catch (com.pelvemex.collector.SnapshotInventoryNotReadyException e) {
			responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_RESOURCE.format(snapshotId, "", e.getMessage());
			Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
			logger.debug(responseMessage);
			throw new PelvemexException(responseMessage, e);
		}

		return responseMessage;
	}
	

	/**
	 * Delete all local snapshots of the VM given by the vmUuid of the filter spec
	 *
	 * @param snapshotFilterSpec filter spec holding the vmUuid
	 */
	@Override
	public String deleteSnapshots(SnapshotFilterSpec snapshotFilterSpec) throws ResourceNotFoundException, PelvemexException {
		// Both the spec and its VM UUID must be non-null before any lookup is made.
		Util.checkNotNull("Snapshot filter spec. object", snapshotFilterSpec);
		String vmPelvemexUuid = snapshotFilterSpec.getVmUuid();

		Util.checkNotNull("null value:" + "'vmId' query parameter was null", vmPelvemexUuid);

		return deleteSnapshotsForVm(vmPelvemexUuid);
	}

	// Delete snapshots of a VM in up to two attempts:
	// 1. the first attempt processes all snapshot ids of the VM. Snapshots that fail because they are shared
	//    or reserved for cloning are marked to be processed in a second attempt.
	// 2. the second attempt processes the snapshot ids marked in the first attempt.
	private String deleteSnapshotsForVm(String vmPelvemexUuid) throws PelvemexException {
		// A thrown exception, a null result from the manager, or an empty listing with no known VM
		// ends in PelvemexException. Second-pass failures, or failures alongside at least one
		// delete, end in PartialDeletionException. A single-pass failure with nothing deleted, or
		// "no snapshots found" for a known VM, returns the message instead of throwing.
		String responseMessage = null;
		// Counts successes across both attempts, while totalSnapshotCount stays at the first-pass
		// local count. Example: 5 local snapshots, 3 deleted first, 2 shared ones retried and 1
		// deleted, give a count of 4 against a total of 5.
		int deleteCount = 0;
		int totalSnapshotCount = 0;
		String lastFailureReason = "";
		// Reset at the start of a second pass, so when one runs, the final outcome is set by that
		// pass's failures together with deleteCount.
		boolean failed = false;
		VirtualMachine vm = getVmByPelvemexUuid(vmPelvemexUuid);
		String vmName = null;
		if (vm != null) {
			vmName = vm.name();
		}
		GetSnapshotFilter getSnapshotFilter = new GetSnapshotFilter();
		getSnapshotFilter.setVmPelvemexUuid(vmPelvemexUuid);
		// The filter asks only for snapshots not marked as deleted.
		String isDeleted = "NO";
		getSnapshotFilter.setIsDeleted(Collections.singletonList(isDeleted));

		String vmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(vmPelvemexUuid);
		// A missing instance UUID is only logged, and the filter then matches on vmPelvemexUuid
		// alone.
		if(StringUtils.isNotBlank(vmInstanceUuid)) {
			getSnapshotFilter.setVmInstanceUuid(vmInstanceUuid);
		} else {
			Log.log(Log.Message.UUID_FAILED_GET_INSTANCE_UUID_BY_PELVEMEX_UUID, vmPelvemexUuid);
		}

		// Set when the manager returns null, when there is neither a snapshot nor a VM, or when an
		// exception is caught; it forces a PelvemexException at the end.
		boolean isDeleteFailureFromExceptionOrVmNotFound = false;
		// Set only when second-pass failures are logged, and it turns the result into
		// PartialDeletionException even if nothing was deleted.
		boolean isDeleteFailureOnSecondAttempt = false;
		Throwable t = null;

		try {
			// Any exception from here on is folded into the generic catch below, except the
			// unsupported-operation types.
			List<SnapshotAttributes> snapshotAttributes = getSnapshotInventory().getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);

			if (snapshotAttributes != null && snapshotAttributes.size() > 0) {
				// Sort snapshots based on cloneReference to avoid dependency over other snapshots
				// for example: an original snapshot to fail since it's currently used by its clones
				Collections.sort(snapshotAttributes, new BaseComparator("numCloneReferences", "ASC"));

				List<SnapshotGlobalId> globalIds = new ArrayList<>();
				for (SnapshotAttributes attrs: snapshotAttributes) {
					// Null entries and entries without a global id are skipped, and the
					// sync-replication check runs for every listed snapshot, including non-local
					// ones.
					if ((attrs != null) && (attrs.snapshotGlobalId != null)) {
						Util.syncReplSnapshotOpValidity(attrs.getSyncReplId());
						SnapshotCloudBackupInfo cbi = SnapshotCloudBackupInfo.fromJsonString(attrs.cloudreplInfoTag);
						// Only snapshots whose cloud backup info reports local are queued; cloud
						// copies are left alone.
						if (cbi.isLocal()) {
							globalIds.add(attrs.snapshotGlobalId);
						}
					}
				}
				// Wrappers are built with "local" for both extra arguments and keep the order of
				// globalIds, which the per-index loop below relies on.
				List<SnapshotGlobalIdWrapper> ids = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrappers(
						globalIds, "local", "local");
				// Fixed before any attempt, so the total reported later is the number of local
				// snapshots found at the start.
				totalSnapshotCount = ids.size();

				boolean firstTry = true;
				List<SnapshotGlobalIdWrapper> secondAttemptIds = new ArrayList<>();
				// global ids in the same order as the ids of the current attempt
				List<SnapshotGlobalId> attemptGlobalIds = globalIds;
				// Filled in step with secondAttemptIds so the second pass keeps the same index
				// alignment between wrappers and raw global ids.
				List<SnapshotGlobalId> secondAttemptGlobalIds = new ArrayList<>();
				// Maps each failure reason string to the snapshot UUIDs that failed with it on the
				// second pass, so one log line can group them.
				Map<String, List<String>> failedSecondAttemptIdsMap = new HashMap<>();
				Set<String> successfulVmIds = new HashSet<>();
				Set<SnapshotGlobalIdWrapper> deletedSnapshotIds = new HashSet<>();

				do {
					// do it the second time for snapshotIds in secondAttemptIds
					if (CollectionUtils.isNotEmpty(secondAttemptIds)) {
						failed = false;
						isDeleteFailureFromExceptionOrVmNotFound = false;
						// The first-pass list is cleared and refilled; this needs the list from
						// toSnapshotGlobalIdWrappers to accept clear and addAll.
						ids.clear();
						ids.addAll(secondAttemptIds);
						attemptGlobalIds = secondAttemptGlobalIds;
						Log.log(Log.Message.UI_DELETE_SHARED_SNAPSHOTS_WILL_TRY_AGAIN, vmName, StringUtils.join(ids, ", "));
						firstTry = false;
					}

					// Result codes are matched to ids by position, so res.get(i) describes
					// ids.get(i).
					List<SnapshotErrorCode> res = getSnapshotManager().deleteSnapshot(ids, true);
					if (res != null) {
						SnapshotErrorCode errCode = null;
						SnapshotGlobalIdWrapper globalId = null;
						String snapshotId = null;

						for (int index = 0; index < res.size(); index++) {
							errCode = res.get(index);
							globalId = ids.get(index);
							// The UUID is rebuilt from the creator filesystem UUID and creator
							// snapshot id only for messages and failure grouping.
							snapshotId = SnapshotPelvemexUuid.buildSnapshotUuid(
									attemptGlobalIds.get(index).creatorFilesystemUUID, attemptGlobalIds.get(index).creatorSnapshotId);

							if (errCode == SnapshotErrorCode.NO_ERROR) {
								deleteCount++;
								if (vm != null) {
									successfulVmIds.add(vm.uuid());
								}
								try {
									// Wrappers collected across both passes feed the single delete
									// event published at the end.
									deletedSnapshotIds.add(globalId);
								} catch (NumberFormatException ex) {
									logger.warn(ex.toString());
								}
								// Overwritten on each success, so after the loop the message names
								// the last snapshot deleted and the running count.
								responseMessage = DeleteSnapshotResponse.DELETE_SNAPSHOT_VM.format(
										deleteCount, totalSnapshotCount, vmName, "last deleted snapshot: " + snapshotId);
								Log.log(Log.Message.UI_DELETE_SNAPSHOT_SUCCESS_SUPPORT, responseMessage);

							} else if (firstTry
									&& (errCode == SnapshotErrorCode.CANNOT_DELETE_SHARED_SNAPSHOT_WITH_NEIGHBORING_SNAPSHOTS 
											|| errCode == SnapshotErrorCode.CANNOT_DELETE_SHARED_SNAPSHOT
											|| errCode == SnapshotErrorCode.CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING)) {
								// on first try, continue to process other snapshot ids
								secondAttemptIds.add(globalId);
								secondAttemptGlobalIds.add(attemptGlobalIds.get(index));
							} else if (!firstTry && !secondAttemptIds.isEmpty()) {
								// on second try, continue to process all snapshots
								failed = true;
								// The reason string is the map key; snapshots failing with the
								// same text are listed together under one entry.
								lastFailureReason = SsSo.getErrorString(errCode);
								List<String> failedSsIds = failedSecondAttemptIdsMap.get(lastFailureReason);
								if (failedSsIds == null) {
									failedSsIds = new ArrayList<>();
									failedSecondAttemptIdsMap.put(lastFailureReason, failedSsIds);
								}
								failedSsIds.add(snapshotId);
							} else {
								// A first-pass failure that is not retryable overwrites
								// responseMessage, so only the last such failure is kept in the
								// message.
								failed = true;
								lastFailureReason = SsSo.getErrorString(errCode);
								responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format(
										lastFailureReason + ". Failed snapshot Id: " + snapshotId + ", VM: " + vmName + ".");
								Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_NOTICE, responseMessage);
							}
							logger.debug(responseMessage);
						}	// end for loop

						// True when 1. all first-attempt snapshots have been processed (ready to log on second attempt) or 2. the second attempt
						boolean readyToLogSupportAlert = secondAttemptIds.isEmpty() || !firstTry;
						// With retries queued on the first pass, nothing is logged or published
						// until the second pass, which then reports on both passes.
						if (readyToLogSupportAlert) {
							if (failed) {
								// Example: 3 local snapshots all failing gives the failure message
								// with a total of 3; 1 of 3 deleted gives the partial message with
								// a count of 1 against 3.
								if (deleteCount == 0) { // have not deleted any snapshots 
									responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format(
											lastFailureReason + " VM: " + vmName + ", Total snapshots: " + totalSnapshotCount);
								} else { // deleted partial snapshots of the VM
									responseMessage = DeleteSnapshotResponse.DELETE_SNAPSHOT_VM.format(deleteCount,
											totalSnapshotCount, vmName, "Failure reason: " + lastFailureReason);
								}

								// An empty map means no second pass failed, so the single message
								// is logged; otherwise the grouped reasons are logged and the
								// second-attempt flag is set.
								if (failedSecondAttemptIdsMap.isEmpty()) {
									Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
								} else {
									StringBuffer sb = new StringBuffer();
									sb.append("Snapshot deletion failures: ");

									List<String> failureReasonStr = new ArrayList<>();
									for (String failureReason : failedSecondAttemptIdsMap.keySet()) {
										List<String> snapshotIds = failedSecondAttemptIdsMap.get(failureReason);
										failureReasonStr.add(failureReason + " [" + StringUtils.join(snapshotIds, ", ") + "] ");
									}

									sb.append(StringUtils.join(failureReasonStr, ", "));
									Log.log(Log.Message.UI_DELETE_SNAPSHOT_SECOND_ATTEMPT_FAILED_SUPPORT, vmName, sb.toString());

									isDeleteFailureOnSecondAttempt = true;
								}
							} else {
								responseMessage = DeleteSnapshotResponse.DELETE_SNAPSHOT_VM.format(deleteCount,
										totalSnapshotCount, vmName, "All snapshots of VM: " + vmName + " were deleted.");
								Log.log(Log.Message.UI_DELETE_SNAPSHOT_SUCCESS_SUPPORT, responseMessage);
							}

							// Runs once per call at most, since this block is reached only on the
							// final pass; the sets hold everything deleted in both passes.
							if (!successfulVmIds.isEmpty()) {
							  publishDeleteEvent(successfulVmIds, deletedSnapshotIds);
							}
						}
					} else { // end of if (res != null)
						// A null result from the manager ends the loop on the next condition check
						// only if no ids were queued, and the flag makes the call fail.
						isDeleteFailureFromExceptionOrVmNotFound = true;
						responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format("Delete result was null/empty for VM: " + vmName);
					}
				} while (firstTry && !secondAttemptIds.isEmpty()); // end of do-while
			} else if (vm == null) {
				// With no snapshots and no resolvable VM, the UUID is treated as unknown and the
				// call fails.
				isDeleteFailureFromExceptionOrVmNotFound = true;
				responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format("No VM found for vmUuid: " + vmPelvemexUuid);
			} else {
				// A known VM without snapshots is not an error; this message is returned normally.
				responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format("No snapshots found for VM: " + vmName);
			}
		} catch (UnsupportedOperationException | com.pelvemex.api.rest.v310.dto.UnsupportedOperationException ons) { // rethrow unsupported operations unchanged
			throw ons;
		} catch (Exception e) {
			// Every other exception is folded into a PelvemexException with its cause kept. A blank
			// exception message falls back to toString.
			isDeleteFailureFromExceptionOrVmNotFound = true;
			String msg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
			responseMessage = DeleteSnapshotResponse.FAILED_DELETE_SNAPSHOT_VM.format(msg + " for VM: " + vmName);
			t = e;
		} 

		// Example outcomes: manager returns null gives PelvemexException; second-pass failures
		// give PartialDeletionException; 2 of 3 deleted in one pass gives
		// PartialDeletionException; 0 of 3 deleted in one pass returns the failure message.
		if (isDeleteFailureFromExceptionOrVmNotFound) {
			Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, responseMessage);
			logger.debug(responseMessage);
			throw new PelvemexException(responseMessage, t);
		} else if (isDeleteFailureOnSecondAttempt) {
			throw new PartialDeletionException(responseMessage);
		} else if (failed && (deleteCount > 0)) {
			throw new PartialDeletionException(responseMessage);
		}

		logger.debug(responseMessage);
		return responseMessage;
	}

	@VisibleForTesting
	SnapshotGlobalIdWrapper getSnapshotIdWrapper(String snapshotId) {
		// Fetch SnapshotGlobalIdWrapper object
		SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(snapshotId);
		return getSnapshotInventory().
				getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
	}

	/**
	 * Either step may yield null, and a null instance UUID skips the hypervisor lookup, so the
	 * result is null instead of an exception.
	 */
	private VirtualMachine getVmForSnapshot(SnapshotGlobalIdWrapper snapshotIdWrapper) {
		String vmInstanceUuid = getVmIdforSnapshot(snapshotIdWrapper);
		return getVmByInstanceUuid(vmInstanceUuid);
	}

	private String getVmIdforSnapshot(SnapshotGlobalIdWrapper snapshotIdWrapper) {
		String vmId = null;
		// Any exception, including an inventory that is not ready, is logged at debug level and
		// gives a null id.
		try {
			SnapshotAttributes attrs = getSnapshotInventory().getSnapshotAttributes(snapshotIdWrapper);
			if (attrs != null) {
				vmId =  attrs.getVcenterInstanceUUID();
			}
		} catch (Exception e) {
			logger.debug("Error while fetching vmId of a snapshot: " + e.getMessage());
		}

		return vmId;
	}

	private VirtualMachine getVmByInstanceUuid(String vmInstanceUuid) {
		VirtualMachine vm = null;
		if (vmInstanceUuid != null) {
			// Looked up through SnapshotManager.getInstance's hypervisor multiplexor, not the
			// injected manager field.
			vm = SnapshotManager.getInstance().getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
		}

		return vm;
	}

	private VirtualMachine getVmByPelvemexUuid(String vmUuid) {
		VirtualMachine vm = null;
		if (vmUuid != null) {
			// The Pelvemex UUID is first mapped to the vCenter instance UUID; an unmapped UUID
			// ends as a null VM.
			String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(vmUuid);
			vm = getVmByInstanceUuid(instanceUuid);
		}

		return vm;
	}

	private void publishDeleteEvent(Set<String> vmIds, Set<SnapshotGlobalIdWrapper> deletedSnapshotIds) {
		SnapshotEventInfo eventInfo = new SnapshotEventInfo();
		eventInfo.setVmIds(vmIds);
		eventInfo.setSnapshotIds(deletedSnapshotIds);
		// Published at low priority with the given VM and snapshot id sets.
		Event event = new Event(EventType.SNAPSHOT_DELETED, eventInfo, EventPriority.LOW);

		EventService.getInstance().publish(event);
	}

	@Override
	public List<VirtualDisk> getSnapshotDisks(String pelvemexUuid) throws PelvemexException {
		// Any failure, including an unknown UUID, surfaces as PelvemexException. Each disk gets a
		// null stat and is marked as a disk drive.
		List<VirtualDisk> disks = new ArrayList<>();
		try {
			// The disks come from SnapshotInventoryImpl.getInstance directly, while the wrapper
			// comes through the injected inventory; any exception, including a failed lookup, is
			// rethrown as PelvemexException.
			Collection<com.pelvemex.vm.VirtualDisk> snapshotDisks =
					SnapshotInventoryImpl.getInstance().getSnapshotDisks(getSnapshotIdWrapper(pelvemexUuid));
			for (com.pelvemex.vm.VirtualDisk d : snapshotDisks) {
				VirtualDisk vd = new VirtualDisk();
				// The disk label becomes the name and its display path becomes the path.
				vd.setName(d.label());
				vd.setPath(d.displayPath());
				vd.setStat(null);
				vd.setIsDiskDrive(true);
				disks.add(vd);
			}
		} catch (Exception ex) {
			logger.debug(Log.backtrace(ex));
			throw new PelvemexException(ex);
		}
		return disks;
	}


	private Page getSnapshotsByFilterSpec(SnapshotFilterSpec params)
	throws SnapshotInventoryNotReadyException, PelvemexException {
		// The page is built from the request parameters, and items are appended to it below.
		Page page = new Page(params);
		long startFindTime = System.currentTimeMillis();

		//convert snapshot params to filter
		GetSnapshotFilter getSnapshotFilter = Adapter.adaptSnapshotParamsFilterToGetSnapshotFilter(params);

		long numOfLiveSnapshot;
		List<SnapshotAttributes> snapshots;
		try {
			// The live count and the listing are read in separate calls, so the count can differ
			// from the listing size.
			numOfLiveSnapshot = getSnapshotInventory().getNumOfLiveSnapshots();
			snapshots = getSnapshotInventory()
					.getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);
		} catch (PersistenceException e) {
			throw new PelvemexException(e);	
		} catch (com.pelvemex.collector.SnapshotInventoryNotReadyException e) {
			throw new SnapshotInventoryNotReadyException(e);
		}		
		logger.debug("getSnapshotsByFilterSpec numOfLiveSnapshot: " + numOfLiveSnapshot + ", snapshot list size: " +  snapshots.size());

		for (SnapshotAttributes snapshot : snapshots) {
			Snapshot so = Adapter.toSnapshot(snapshot, getSnapshotInventory(), null, logger);
			// Snapshots with no location are left off the page and taken out of the count.
			// Example: 10 live, 4 listed, 1 without location gives 3 items and totals of 9.
			if (Strings.isNullOrEmpty(so.getLocation())) {
				numOfLiveSnapshot--;
				continue;
			} else {
				((List) page.getItems()).add(so);
			}
		}
		page.setAbsoluteTotal(numOfLiveSnapshot);
		page.setTotal(numOfLiveSnapshot);
		
		// The filtered total is the number of items actually placed on this page.
		page.setFilteredTotal(page.getItems() != null ?
					new Long(page.getItems().size()) : null);

		page.setCompletedIn(System.currentTimeMillis() - startFindTime);		
		logger.debug("getSnapshotsByFilterSpec page.filteredTotal: " + page.getFilteredTotal() + " numOfLiveSnapshot: " + numOfLiveSnapshot + ", snapshot list size: " +  snapshots.size());

		return page;
	}

	private Page getSnapshotsByFilterSpecAdvanced(SnapshotFilterSpec params)
			throws Page.PaginationException, SnapshotInventoryNotReadyException, PelvemexException {
		Page page = new Page(params);

		long startFindTime = System.currentTimeMillis();
		//convert snapshot params to filter
		GetSnapshotFilter getSnapshotFilter = Adapter.adaptSnapshotParamsFilterToGetSnapshotFilter(params);

		// The offset is copied into the filter only when an offset type is given, and only
		// POSITION is accepted.
		if (params.getOffsetType() != null) {
			PageFilterSpec.OffsetType offsetType = params.getOffsetType();
			if (offsetType != PageFilterSpec.OffsetType.POSITION) {
				throw new Page.PaginationException(ErrorCodes.INVALID_SNAPSHOT_OFFSET_TYPE, offsetType.name(), PageFilterSpec.OffsetType.POSITION.name());
			}
			getSnapshotFilter.setOffset(params.getOffset());
		}
		// A query type is optional, but when present it must be OFFSET_BY_SEQUENCE.
		if (params.getQueryType() != null) {
			PageFilterSpec.PaginationQueryType paginationQueryType = params.getQueryType();
			if (paginationQueryType != PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE) {
				throw new Page.PaginationException(ErrorCodes.INVALID_SNAPSHOT_PAGINATION_QUERY_TYPE, paginationQueryType.name(), PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE.name());
			}
		}

		long numOfLiveSnapshot = 0;
		// Used as milliseconds, since it is passed to Object.wait; zero or less turns long polling
		// off.
		long longPollTimeout = params.getTimeout();
		long startTime = System.currentTimeMillis();

		List<SnapshotAttributes> snapshots;
		while (true) {
			try {
				numOfLiveSnapshot = getSnapshotInventory().getNumOfLiveSnapshots();
				snapshots = getSnapshotInventory()
						.getSnapshotAttributesPreservePelvemexUuid(getSnapshotFilter);
			} catch (PersistenceException e) {
				throw new PelvemexException(e);
			} catch (com.pelvemex.collector.SnapshotInventoryNotReadyException e) {
				throw new SnapshotInventoryNotReadyException(e);
			}
			logger.debug("getSnapshotsByFilterSpecAdvanced numOfLiveSnapshot: " + numOfLiveSnapshot + ", snapshot list size: " +  snapshots.size());

			// Returns at once when polling is off or the query found snapshots; only an empty
			// result waits for an inventory update.
			if (longPollTimeout <= 0 || !CollectionUtils.isEmpty(snapshots)) {
				break;
			}
			logger.debug("getSnapshotsByFilterSpecAdvanced entered longPoll");
	        // The wait ends on a notify of this monitor or on timeout; either way the loop queries
	        // again, so an early wake just costs one extra query.
	        Object monitor = SnapshotInventoryImpl.getSnapshotInventoryUpdateMonitor();
			synchronized (monitor) {
				try {
					monitor.wait(longPollTimeout);
				} catch (InterruptedException ex) {
					// The interrupt flag is restored and the loop stops, keeping the last (empty)
					// query result.
					Thread.currentThread().interrupt();
					break;
				}
			}
			logger.debug("getSnapshotsByFilterSpecAdvanced wake up from longPoll");

			long now = System.currentTimeMillis();
			// Time slept is taken off the remaining budget. Example: 30000 ms with a wake after
			// 12000 ms leaves 18000 ms for the next wait.
			longPollTimeout -= (now - startTime);
			startTime = now;
			// Stopping at zero or less keeps wait from receiving 0, which would wait with no
			// limit, or a negative value, which it rejects.
			if (longPollTimeout <= 0) {
				logger.debug("getSnapshotsByFilterSpecAdvanced break out from longPoll");
				break;
			}
		}

		// Same location filter and count adjustment as the basic path.
		for (SnapshotAttributes snapshot : snapshots) {
			Snapshot so = Adapter.toSnapshot(snapshot, getSnapshotInventory(), null, logger);
			if (Strings.isNullOrEmpty(so.getLocation())) {
				numOfLiveSnapshot--;
				continue;
			} else {
				((List) page.getItems()).add(so);
			}
		}
		page.setAbsoluteTotal(numOfLiveSnapshot);
		page.setTotal(numOfLiveSnapshot);
		
		page.setFilteredTotal(page.getItems() != null ?
					new Long(page.getItems().size()) : null);

		// Next and previous URLs are computed from the request parameters only after the items and
		// totals are set.
		page.calculateNextUrl(params);
		page.calculatePrevUrl(params);

		page.setCompletedIn(System.currentTimeMillis() - startFindTime);		
		logger.debug("getSnapshotsByFilterSpecAdvanced page.filteredTotal: " + page.getFilteredTotal() + " numOfLiveSnapshot: " + numOfLiveSnapshot + ", snapshot list size: " +  snapshots.size());

		return page;
	}

	@Override
	public Task restoreCloudSnapshot(SnapshotRestoreSpec spec) throws PelvemexException, ValidationException {
		Task task = new Task();
		try {
			logger.debug("Received restoreCloudSnapshot spec: " + spec);

			// Check whether there is a local snapshot with the same SnapshotUUID
			String specSnapshotId = spec.getSnapshotUuid();
			// The wrapper may be null for an unknown UUID; it is still passed on to the restore
			// job.
			SnapshotGlobalIdWrapper snapshotIdWrapper = getSnapshotIdWrapper(specSnapshotId);
			SnapshotAttributes attr = RestoreCloudSnapshotManager.getSnapshotInventory().getSnapshotAttributes(snapshotIdWrapper);
			// A local copy with the same UUID blocks the restore; cloud copies or snapshots with
			// no backup tag do not.
			if (attr != null) {
				String cloudreplInfoTag = attr.getCloudreplInfoTag();
				if (StringUtils.isNotBlank(cloudreplInfoTag)) {
					SnapshotCloudBackupInfo info = SnapshotCloudBackupInfo.fromJsonString(cloudreplInfoTag);
					if (info.isLocal()) {
						throw new ValidationException(ValidationException.ValidationExceptionType.FEATURE_NOT_SUPPORTED,
								"Local snapshot with the same snapshot UUID exists");
					}
				}
			}

			String vmName = spec.getVmName();
			String vmId = spec.getVmVcenterInstanceUuid();
			String pelvemexUuid = spec.getVmPelvemexUuid();

			String snapshotInstanceId = spec.getInstanceId();
			// This check runs only when JVM assertions are enabled; otherwise a blank instance id
			// reaches the job.
			assert (StringUtils.isNotBlank(snapshotInstanceId)) : "Snapshot instanceId must be specified.";
			long retentionMinutes = spec.getRetentionMinutes();

			// create restore from cloud snapshot job
			String wfId = RestoreCloudSnapshotManager.createRestoreCloudSnapshotJob(vmId, vmName, pelvemexUuid, snapshotInstanceId,
					snapshotIdWrapper, retentionMinutes);

			if (wfId == null || wfId.isEmpty()) {
				logger.debug("Unable to obtain a workflow Id when creating a cloud restore snapshot: " + specSnapshotId);
				throw new PelvemexException("Unable to obtain a workflow Id when creating a cloud restore snapshot: " + specSnapshotId);
			}

			// Progress is attached to the workflow and registered before the Task is built, so the
			// task reflects the submitted state.
			Workflow restoreWorkflow = RestoreCloudSnapshotManager.getJobService().getWorkflow(wfId);
			RestoreCloudSnapshotJobProgress progress = new RestoreCloudSnapshotJobProgress(wfId);
			progress.setCloudSnapshotIdToRestoreFrom(snapshotIdWrapper);
			progress.setCloudSnapshotInstanceIdToRestoreFrom(snapshotInstanceId); 
			progress.setProgressPercent(progress.calculatePercentage()); 
			// The target VM is recorded by its Pelvemex UUID, not by the vCenter instance UUID.
			progress.setTargetVmIds(Lists.newArrayList(pelvemexUuid));
			progress.setStatus("Cloud snapshot restore task submitted.");
			restoreWorkflow.setWorkflowProgress(progress);
			RestoreCloudSnapshotManager.getJobService().registerWorkflowProgress(restoreWorkflow);

			com.pelvemex.job.v310.Adapter.adaptJobProgressToTask(task, progress, RestoreCloudSnapshotManager.getJobService(), EntityTargetType.SNAPSHOT, Task.TaskType.SNAPSHOT);

		} catch (Throwable th) {
			// Every failure becomes a PelvemexException with the extracted message, except
			// ValidationException, which is rethrown unchanged.
			logger.debug("restoreCloudSnapshot failed " + th.toString());
			// Catching Throwable also covers errors and failed assertions; only
			// ValidationException keeps its type, and everything else keeps only its message.
			if (th instanceof ValidationException) {
				throw (ValidationException) th;
			}
			throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(th));
		}
		return task;
	}


	@Override
	public void replicateSnapshot(String snapshotId, SnapshotReplicateSpec snapshotReplicateSpec)
			throws PelvemexException {
		logger.debug("Received SnapshotReplicateSpec: " + snapshotReplicateSpec + " for: " + snapshotId);
		// The replication path id is checked before the snapshot id, so a request missing both
		// fails validation rather than with not-found.
		if (Strings.isNullOrEmpty(snapshotReplicateSpec.getReplicationPathId())) {
			throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "replicationPathId cannot be empty");
		}

		if (Strings.isNullOrEmpty(snapshotId)) {
			throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), snapshotId);
		}

		SnapshotGlobalIdWrapper snapshotIdWrapper = getSnapshotIdWrapper(snapshotId);
		SnapshotAttributes attr;
		// Any lookup failure becomes a PelvemexException carrying only the message; the cause is
		// logged at debug level.
		try {
			attr = getSnapshotInventory().getSnapshotAttributes(snapshotIdWrapper);
		} catch (Exception ex) {
			String message = "Error getting snapshot attributes: " + snapshotId + ". Invalid snapshotId or SnapshotInventory may not be ready";
			logger.debug(message + " reason = " + Log.backtrace(ex));
			throw new PelvemexException(message);
		}
		if (attr != null) {
			// verify snapshot type against the configured supported types
			SnapshotKind snapshotKind = attr.getSnapshotKind();
			// These three kinds are the default list; the configuration key can replace it with a
			// comma-separated list.
			String[] systemDefaultSnapshotTypes = {SnapshotKind.SCHEDULED_SNAPSHOT.name(),
					SnapshotKind.USER_GENERATED_SNAPSHOT.name(), SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT.name()};
			String[] snapTypes = Constants.getAsArray("pelvemex.cloud.snapshot.replication.supported.types",
					StringUtils.join(systemDefaultSnapshotTypes, ","));

			List<String> snapshotTypes = Arrays.asList(snapTypes);
			boolean found = false;
			for (String type: snapshotTypes) {
				// Matching ignores case, and a null kind never matches. Example: if the setting is
				// "scheduled_snapshot", a user-generated snapshot is rejected.
				if (snapshotKind != null && snapshotKind.toString().equalsIgnoreCase(type)) {
					found = true;
					break;
				}
			}
			if (!found) {
				String message = "Feature does not support request snapshot type : " + snapshotKind + ", supported types:" + snapshotTypes;
				logger.debug(message);
				throw new ValidationException(ValidationException.ValidationExceptionType.FEATURE_NOT_SUPPORTED, message);
			}

			// The vCenter instance UUID and VM name are used to check for a snapshot workflow
			// already running on the same VM.
			String vmId = attr.getVcenterInstanceUUID();
			String vmName = attr.getVmName();
			try {
				// check whether snapshot workflow already in progress as they are not supported
				JobService.getInstance().IsSnapshotJobInProgress(vmId, vmName);
			} catch (RejectedTaskException ex) {
				String message = "A snapshot workflow for vm=" + vmName + " and vmId=" + vmId + " is already in progress. Please retry the request after some time.";
				logger.debug(message);
				// A RejectedTaskException from the in-progress check becomes a
				// JOB_ALREADY_IN_PROGRESS validation error.
				throw new ValidationException(ValidationException.ValidationExceptionType.JOB_ALREADY_IN_PROGRESS, message);
			}

			try {
				// The request spec is adapted before the call, and the inventory attributes and
				// wrapper are handed to the replication manager together.
				SnapshotReplicateRequest snapshotReplicateRequest = Adapter.adaptToSnapshotReplicateRequest(snapshotReplicateSpec);
				// replicate snapshot
				getReplManager().replicateSnapshotToCloud(attr, snapshotIdWrapper, snapshotReplicateRequest);
			} catch (CloudReplException ex) {
				// INVALID_DATA becomes a validation error with the cause attached; RUNTIME_ERROR
				// becomes a PelvemexException carrying only the message.
				if (ex.getType() == CloudReplException.CloudReplExceptionType.INVALID_DATA)
				{
					throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, com.pelvemex.api.rest.util.Util.getMessage(ex), ex);
				} else if (ex.getType() == CloudReplException.CloudReplExceptionType.RUNTIME_ERROR) {
					throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(ex));
				}
			}
		} else {
			String message = "Unable to find snapshot in the inventory: " + snapshotId;
			logger.debug(message);
			// Missing attributes for a non-empty id are reported as not found.
			throw new ResourceNotFoundException(Snapshot.class.getSimpleName(), snapshotId);
		}
	}

}
