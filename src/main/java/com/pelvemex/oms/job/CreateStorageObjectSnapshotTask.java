/*
 * Takes file-level snapshots of a batch of storage objects as one workflow task. execute reads the
 * creation params and optional names from the task data map, resolves each storage object to its
 * non-directory files, builds one SnapshotAttributes per object, asks the snapshot inventory to
 * create them all in one call, and turns each reply into a result tuple. Objects that cannot be
 * resolved, or that lack a VM, an id or files, go into skippedTsoIds rather than failing the task,
 * and come back through getErrors and the saved results. The transient fields hold per-run state
 * keyed by storage object id and are cleared by resetData. processedTso, the attribute list, the
 * file-name list and the creation results are matched by position.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.client.MaxConcurrentRequestLimitException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.SnapshotFormatInfo;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.job.snapshot.SnapshotCreationParam;
import com.pelvemex.oms.job.snapshot.SnapshotCreationResult;
import com.pelvemex.oms.job.snapshot.SnapshotProperties;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotData;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.platform.dataTransfer.DataTransferConstants;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * A workflow task serialized by XStream under this alias. Its transient fields are not serialized,
 * so on a restored instance they can be null until resetData re-creates them.
 */
@XStreamAlias("CreateStorageObjectSnapshotTask")
public class CreateStorageObjectSnapshotTask extends TaskImpl {
	private static Logger logger = Logger.getLogger("oms.task");

	/**
	 * Objects left out of snapshot creation, keyed by id. Each holds a result with its error and
	 * no snapshot id, and these results are appended to the saved results and the reported errors.
	 */
	private transient Map<String, SnapshotCreationResult> skippedTsoIds = Maps.newHashMap();
	/**
	 * Objects whose files were found, in param order. getSnapshotAttributes removes any object it
	 * skips, so position i here matches position i in the attributes, file names and creation
	 * infos.
	 */
	private transient List<StorageObject> processedTso = Lists.newArrayList();
	// tsoId - file paths
	private transient Map<String, List<String>> tsoIdToFilePathMap = Maps.newHashMap();
	// tsoId - relative file paths
	private transient Map<String, List<String>> tsoIdToRelativeFilePathMap = Maps.newHashMap();
	/**
	 * Filled by validate only when a names list of the same size as the params is given, and read
	 * by getSnapshotName.
	 */
	private transient Map<String, String> snapshotNameMap = Maps.newHashMap();
	/**
	 * Task-level failures such as validation, IPC, interruption and revert errors. getErrors
	 * returns them after the per-object skip errors.
	 */
	private transient List<TaskError> partialErrors = Lists.newArrayList();
	// tso id - SnapshotCreationParam list index
	private transient Map<String, Integer> tsoIdToSnapshotCreationParam = Maps.newHashMap();

	/**
	 * Finds the VM by the raw instance id from the object metadata. A null result makes
	 * getSnapshotCreationParam skip the object with error -9997.
	 */
	public VirtualMachine getVm(String uuid) {
		return WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(uuid);
	}

	/**
	 * revert uses this to delete snapshots that an earlier run created.
	 */
	public SnapshotManager getSnapshotManager() {
		return SnapshotManager.getInstance();
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	/**
	 * A later call for the same id replaces the earlier entry, so each id keeps only its last
	 * error.
	 */
	private void skipErrorTso(String id, TaskError taskError) {
		skippedTsoIds.put(id, new SnapshotCreationResult(id, taskError, null));
	}

	/**
	 * Builds the text that identifies one failed snapshot in log messages and in the per-object
	 * error text.
	 */
	private String getFailedEntity(StorageObject obj, SnapshotAttributes attr) {
		return "VM name= " + attr.getVmName() + ", VM id=" + attr.getVcenterInstanceUUID() + ", tsoId=" + obj.getId();
	}

	/**
	 * Fails the task when there are no params. A null names list or a list of one name passes
	 * unchanged. Any other size must equal the param count, and the names are then mapped to tso
	 * ids by position. For example, params [A,B,C] with names [n1,n2,n3] map A to n1, B to n2 and
	 * C to n3, while names [n1,n2] fail with -9898. If a tso id repeats, the later name wins.
	 */
	private boolean validate(List<SnapshotCreationParam> snapshotCreationParams, List<String> snapshotNames) {
		if (CollectionUtils.isEmpty(snapshotCreationParams)) {
			logger.error("At least one storage object should be present during snapshot creation.  CreateStorageObjectSnapshotTask.finished_failed");
			this.outcome = TaskOutcome.FINISHED_FAILED;
			partialErrors.add(new TaskError(-9897, "At least one storage object should be present during snapshot creation", null));
			return false;
		}

		// A single name is used for every snapshot, so no map is built for it. An empty list fails
		// the size check below whenever params are present.
		if (snapshotNames != null && snapshotNames.size() != 1) {
			if (snapshotNames.size() != snapshotCreationParams.size()) {
				logger.error("The snapshot names list should have the same size with the snapshotCreationParams list.  CreateStorageObjectSnapshotTask.finished_failed");
				this.outcome = TaskOutcome.FINISHED_FAILED;
				partialErrors.add(new TaskError(-9898,
						"The snapshot names list should have the same size with the storage object list", null));
				return false;
			} else {
				for (int i = 0; i < snapshotCreationParams.size(); i++) {
					SnapshotCreationParam param = snapshotCreationParams.get(i);
					String tsoId = param.getTsoId();
					snapshotNameMap.put(tsoId, snapshotNames.get(i));
				}
			}
		}
		return true;
	}

	/**
	 * This method fetch the SnapshotCreationParam in the snapshotCreationParams list sit in 'index' position and populate the fields based on the given StorageObject.
	 *
	 * @param snapshotCreationParams
	 * @param obj
	 * @param index - index in the snapshotCreationParams, should be in the 0 <= index < snapshotCreationParams.size() range.
	 * @param taskError
	 * @return SnapshotCreationParam
	 */
	private SnapshotCreationParam getSnapshotCreationParam(List<SnapshotCreationParam> snapshotCreationParams, StorageObject obj, int index, TaskError taskError) {

		// An out-of-range index returns null without touching taskError, so the caller records its
		// default error -9895.
		if (index < 0 || index > (snapshotCreationParams.size() - 1)) {
			return null;
		}

		SnapshotCreationParam snapParam = snapshotCreationParams.get(index);
		// With a lookup key, the VM instance id comes from the object's metadata under that key.
		// The VM found there then supplies the id, name and template flag, overwriting what the
		// param held. The param is changed in place in the list that was passed in.
		if (snapParam.getVmIdLookupKey() != null) {
			String vmInstanceId = obj.getMetadataProperties().get(snapParam.getVmIdLookupKey());
			if (vmInstanceId == null) {
				logger.warn("CreateStorageObjectSnapshotTask skips tsoId: " + obj.getId() + " because vmInstanceId is null");
				taskError.setErrorCode(-9998);
				taskError.setErrorMessage("VM instanceId is null for tsoId: " + obj.getId());
				return null;
			}

			// The mapped uuid is only used in the log and error text. The VM itself is looked up
			// by the raw instance id.
			String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmInstanceId);
			logger.debug("CreateStorageObjectSnapshotTask is now lookup VM for tsoId: " + obj.getId() + " instanceId: " + vmInstanceId + " pelvemexUuid: " + pelvemexUuid);
			VirtualMachine vm = getVm(vmInstanceId);

			if (vm == null) {
				logger.warn("CreateStorageObjectSnapshotTask skips tsoId: " + obj.getId() + " because VM is null");
				taskError.setErrorCode(-9997);
				taskError.setErrorMessage("VM not found for vmInstanceId: " + vmInstanceId + ", pelvemexUuid: " + pelvemexUuid + " tsoId: " + obj.getId());
				return null;
			}
			snapParam.setId(vmInstanceId);
			snapParam.setName(vm.name());
			snapParam.setTemplate(vm.template());
		} else {
			if (snapParam.getId() == null) {
				logger.warn("CreateStorageObjectSnapshotTask skips tsoId: " + obj.getId() + " because vmIdLookupKey is null, and id is null");
				taskError.setErrorCode(-9896);
				taskError.setErrorMessage("vmIdLookupKey and id are null for tsoId: " + obj.getId());
				return null;
			}
		}
		return snapParam;
	}

	/**
	 * Converts an integer deletion policy value to a {@code SnapshotDeletionPolicy}. If {@code delPolicy} is not a correct deletion policy, defaults to {@code DELETE_ON_ZERO_CLONE_REFERENCES}.
	 *
	 * @param delPolicy
	 *            deletion policy value defined as integer.
	 * @return {@code SnapshotDeletionPolicy} object equivalent to {@code delPolicy}.
	 */
	private SnapshotDeletionPolicy getFsSnapshotDeletionPolicy(int delPolicy) {
		SnapshotDeletionPolicy policy = SnapshotDeletionPolicy.findByValue(delPolicy);
		if (policy == null) {
			policy = SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
		}
		return policy;
	}

	/**
	 * Converts an integer snapshot kind value to a {@code SnapshotKind}. If {@code kind} is not a snapshot kind value, then defaults to {@code AUTO_GENERATED_CLONING_SNAPSHOT}.
	 *
	 * @param kind
	 *            snapshot kind value defined as integer.
	 * @return {@code SnapshotKind} object equivalent to {@code kind}.
	 */
	private SnapshotKind getFsSnapshotKind(int kind) {
		SnapshotKind fsKind = SnapshotKind.findByValue(kind);
		if (fsKind == null) {
			fsKind = SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
		}
		return fsKind;
	}

	/**
	 * Converts an integer snapshot format value to a {@code SnapshotFormat}. If {@code format} is not a snapshot format, then defaults to {@code GENERIC_SNAPSHOT}.
	 *
	 * @param format
	 *            snapshot format value defined as integer.
	 * @return {@code SnapshotFormat} object equivalent to {@code format}.
	 */
	private SnapshotFormat getFsSnapshotFormat(int format) {
		SnapshotFormat fsFormat = SnapshotFormat.findByValue(format);
		if (fsFormat == null) {
			fsFormat = SnapshotFormat.GENERIC_SNAPSHOT;
		}
		return fsFormat;
	}

	/**
	 * This method builds a list of SnapshotAttributes.
	 *
	 * @param snapshotCreationParams
	 * @param snapshotNames
	 *            Any of the following situations:
	 *            - = null (use default prefix <tso id>-snapshot)
	 *            - size() == 1 (use the only element in the list as snapshot prefix for all snapshots)
	 *            - size() == snapshotCreationParams.size() (use the elements in the list as prefix of the snapshots)
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<SnapshotAttributes> getSnapshotAttributes(List<SnapshotCreationParam> snapshotCreationParams, List<String> snapshotNames) {

		// Builds one attribute entry for each object left in processedTso. An object that fails
		// here is recorded as skipped and removed from processedTso, so the returned list and
		// processedTso stay the same length and order.
		List<SnapshotAttributes> attrs = new ArrayList<>();
		// Data key 1002 supplies properties for params that carry none. When both are absent, a
		// new default SnapshotProperties is used. The shared instance is the same object for every
		// such param, so setting its creator below applies to all of them.
		final SnapshotProperties commonSnapshotProperties = (SnapshotProperties) getData(1002);
		// One timestamp for the whole batch. It fills both time positions of every attribute.
		final long now = System.currentTimeMillis();

		Boolean reuseLastSnapshot = (Boolean) getData(1005);
		reuseLastSnapshot = reuseLastSnapshot == null ? false : reuseLastSnapshot;

		/**
		 * processedTso list has the same size as the fileNames list. i.e. processedTso.get(i) and fileNames.get(i) refers to the same storage object.
		 *
		 */
		Iterator<StorageObject> iter = processedTso.iterator();
		// An explicit iterator lets objects be removed while the list is walked.
		while (iter.hasNext()) {
			StorageObject obj = iter.next();
			final String ssName = getSnapshotName(snapshotNames, obj.getId());

			//get the vmInstanceId and find the associated VM
			TaskError tempError = new TaskError(-9895, "Failed to obtain SnapshotCreationInfo.", null);
			// The index of this object's param comes from the map that getFiles filled while
			// walking the params.
			SnapshotCreationParam snapshotCreationParam = getSnapshotCreationParam(snapshotCreationParams, obj,
					tsoIdToSnapshotCreationParam.get(obj.getId()),
					tempError);

			if (snapshotCreationParam == null) {
				skipErrorTso(obj.getId(), tempError);
				iter.remove();
				continue;
			}

			SnapshotProperties snapProp = snapshotCreationParam.getSnapshotProperties();
			if (snapProp == null) {
				if (commonSnapshotProperties == null) {
					snapProp = new SnapshotProperties();
				} else {
					snapProp = commonSnapshotProperties;
				}
			}

			// The attributes carry the relative paths. The absolute paths are passed separately to
			// createSnapshots as fileNames.
			List<String> destPaths = tsoIdToRelativeFilePathMap.get(obj.getId());
			if (destPaths == null) {
				skipErrorTso(obj.getId(), new TaskError(-9993, "Failed to lookup relative files to be snapshot.  TSO id: " + obj.getId(), null));
				iter.remove();
				continue;
			}

			if (snapProp.getCreator() == null) {
				snapProp.setCreator("pelvemex_system");
			}

			// Retention minutes are passed in the expiration position of the constructor.
			final long expiration = snapProp.getRetentionMinutes();
			final String instanceUuid = snapshotCreationParam.getId();
			final String existingKeywords = obj.getType() + ":" + obj.getId();
			// The tag combines the VM instance id with a "type:id" keyword for the object. For
			// example, an object of type T with id 42 gives the keyword "T:42".
			final String snaphotTag = SnapshotUtils.buildSnapshotMetadataForVm(instanceUuid, existingKeywords);

			// This is a positional Thrift constructor, so argument order matters. Each snapshot
			// starts with NO_ERROR, not marked for deletion, and with the deletion policy, kind
			// and format mapped from the properties with their fallbacks.
			SnapshotAttributes attr = new SnapshotAttributes(ssName, snapProp.getCreator(), snapshotCreationParam.getName(), instanceUuid, false,
					now, expiration, 0, getFsSnapshotDeletionPolicy(snapProp.getDeletePolicy()),
					getFsSnapshotKind(snapProp.getSnapshotKind()), SnapshotErrorCode.NO_ERROR, 0L, StringUtils.EMPTY,
					snapshotCreationParam.isTemplate(), false, false, snapProp.getReplicaRetentionMinutes(), new ArrayList(), destPaths,
					SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION, instanceUuid, null,
					now, new SnapshotFormatInfo(getFsSnapshotFormat(snapProp.getSnapshotFormat()), (byte) 0),
					-1L, 0L, false, snaphotTag, -1L, SnapshotUtils.getLocalCloudBackupInfo(), 0L, 0L);

			attrs.add(attr);
		}
		return attrs;
	}

	/**
	 * Below the limit, the retry count is incremented and the outcome becomes RETRY with no error
	 * recorded. At the limit, the task fails with the given code. For example, with limit 3 and
	 * count 2 the count becomes 3 and the task retries, and the next call fails it.
	 */
	private void handleTaskRetry(String logMessage, int errorCode, Exception e) {
		if (getRetryCount() < getRetryLimit()) {
			setRetryCount(getRetryCount() + 1);
			logger.error(logMessage + ".  CreateStorageObjectSnapshotTask.finished_retry.");
			this.outcome = TaskOutcome.RETRY;
		} else {
			logger.error(logMessage + ", but we reached the retry limit.  CreateStorageObjectSnapshotTask.finished_failed");
			partialErrors.add(new TaskError(errorCode, logMessage + " and retry limit reached.", e));
			this.outcome = TaskOutcome.FINISHED_FAILED;
		}
	}

	/**
	 * Creates filesystem snapshots for TSOs and add their results to the {@code creationInfos} list.
	 *
	 * @param attrs
	 *            snapshot attributes for TSOs.
	 * @param creationInfos
	 *            list to be populated with snapshot creation information.
	 * @param reuseLastSnapshot
	 *            true if snapshots can be reused, false otherwise.
	 * @param fileNames
	 *            filesystem file names of each TSO.
	 * @return true if no error was found, false otherwise.
	 */
	private boolean createFsSnapshots(List<SnapshotAttributes> attrs, List<SnapshotCreationInfo> creationInfos, boolean reuseLastSnapshot, List<List<String>> fileNames) {
		// Only a TException is retried in place, up to IPC_RETRY_COUNT attempts with
		// IPC_RETRY_DELAY_MS between them. Inventory-not-ready and request-limit errors defer to
		// task-level retry through handleTaskRetry. Any other caught failure ends the task. A
		// successful attempt breaks out of the loop.
		logger.debug("calling realstore for snapshot creation with attributes:" + attrs);
		context.updateStatusForTask(this, "ipc starts: create snapshots");
		for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; ++i) {
			try {
				// Reset on each attempt so a RETRY set by an earlier thrift failure does not
				// remain after a success. execute later turns UNKNOWN into FINISHED_OK.
				this.outcome = TaskOutcome.UNKNOWN;

				// The reuse flag is also passed as the refresh flag on the first call. The
				// recreate call below passes false for both.
				boolean refreshDB = reuseLastSnapshot;
				if (reuseLastSnapshot) {
					// When snapshots may be reused, add the re-usable keyword to all of them.
					for (SnapshotAttributes attr : attrs) {
						attr.setSnapshotTag(SnapshotUtils.addKeywordToTag(attr.getSnapshotTag(), "pelvemex_reusable"));
					}
				}

				// The file lists and attributes are passed in the same order, and the results are
				// read back by that same position.
				List<SnapshotCreationInfo> snapshotInfos = getSnapshotInventory().createSnapshots(fileNames, attrs, reuseLastSnapshot, refreshDB);
				if (reuseLastSnapshot) {
					/*
					 * Snapshots returned without the re-usable keyword are created again without reuse,
					 * tagged re-usable. Snapshots already re-usable are left untouched.
					 */
					List<SnapshotGlobalIdWrapper> fsSnapshotIds = Lists.transform(snapshotInfos,
							new Function<SnapshotCreationInfo, SnapshotGlobalIdWrapper>() {
								@Override
								public SnapshotGlobalIdWrapper apply(SnapshotCreationInfo snapshotInfo) {
									return new SnapshotGlobalIdWrapper(snapshotInfo.snapshotGlobalId);
								}
							});
					List<List<String>> snapshotsFileNames = Lists.newArrayList();
					List<SnapshotAttributes> snapshotAttrs = Lists.newArrayList();
					List<Integer> snapshotIndexes = Lists.newArrayList();
					// Position k of the stored attributes is matched to attrs and fileNames at k.
					// For example, if only the second of three returned snapshots lacks the
					// keyword, snapshotIndexes is [1] and its recreated info replaces
					// snapshotInfos at 1.
					List<SnapshotAttributes> newSnapAttrs = getSnapshotInventory().getSnapshotAttributes(fsSnapshotIds);
					for (int k = 0; k < newSnapAttrs.size(); k++) {
						SnapshotAttributes snapAttr = newSnapAttrs.get(k);
						if (!snapAttr.getSnapshotTag().contains("pelvemex_reusable")) {
							SnapshotAttributes attr = attrs.get(k);
							// A blank tag becomes empty and any other tag is trimmed before the
							// keyword is added, so the keyword is not added twice.
							String tag = StringUtils.isBlank(attr.getSnapshotTag()) ? StringUtils.EMPTY : attr.getSnapshotTag().trim();
							if (!tag.contains("pelvemex_reusable")) {
								attr.setSnapshotTag(SnapshotUtils.addKeywordToTag(tag, "pelvemex_reusable"));
							}

							snapshotAttrs.add(attr);
							snapshotsFileNames.add(fileNames.get(k));
							snapshotIndexes.add(k);
						}
					}
					if (!snapshotsFileNames.isEmpty() && !snapshotAttrs.isEmpty()) {
						List<SnapshotCreationInfo> recreatedInfos = getSnapshotInventory().createSnapshots(snapshotsFileNames, snapshotAttrs, false, false);
						for (int j = 0; j < recreatedInfos.size(); j++) {
							// snapshotIndexes maps each recreated result back to its original
							// position in the batch.
							snapshotInfos.set(snapshotIndexes.get(j), recreatedInfos.get(j));
						}
					}
				}
				// Results go into the caller's list, which processCreationInfos reads by position.
				creationInfos.addAll(snapshotInfos);
			} catch (SnapshotInventoryNotReadyException notReadyEx) {
				// Waiting for the inventory uses the task's own retry count, not the IPC loop.
				handleTaskRetry("SnapshotInventory not ready", -9894, notReadyEx);
				return false;
			} catch (MaxConcurrentRequestLimitException limitException) {
				handleTaskRetry("Filesystem max concurrent request reached", -9893, limitException);
				return false;
			} catch (TException thriftException) {
				logger.error("Caught thrift exception, try:" + i);
				// The last allowed attempt fails the task with -9996 rather than sleeping again.
				if (i == Workflow.IPC_RETRY_COUNT) {
					logger.error("Reached max thrift retry.  CreateStorageObjectSnapshotTask.finished_failed. Exception: " + Log.backtrace(thriftException));
					partialErrors.add(new TaskError(-9996, "Maximum IPC retry count", thriftException));
					this.outcome = TaskOutcome.FINISHED_FAILED;
					return false;
				}

				// RETRY stays as the outcome only if the sleep is interrupted. Otherwise the next
				// attempt resets it.
				this.outcome = TaskOutcome.RETRY;
				logger.debug("Wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry.  CreateStorageObjectSnapshotTask.sleep to RETRY");
				try {
					Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
				} catch (InterruptedException interruptedException) {
					logger.error("Get interrupted while sleeping.  CreateStorageObjectSnapshotTask.finished_failed.  Exception: " + Log.backtrace(interruptedException));
					partialErrors.add(new TaskError(-9995, "Get interrupted", interruptedException));
					this.outcome = TaskOutcome.FINISHED_FAILED;
					return false;
				}
				continue;
			} catch (PelvemexThriftException pelvemexException) {
				// Thrift-level service errors are not retried and fail the task at once.
				logger.error("Get PelvemexThriftException.  CreateStorageObjectSnapshotTask.finished_failed.  Exception: " + Log.backtrace(pelvemexException));
				partialErrors.add(new TaskError(-9996, "Get PelvemexThriftException", pelvemexException));
				this.outcome = TaskOutcome.FINISHED_FAILED;
				return false;
			} catch (PersistenceException persistenceException) {
				logger.error("Get PersistenceException.  CreateStorageObjectSnapshotTask.finished_failed. Exception: " + Log.backtrace(persistenceException));
				partialErrors.add(new TaskError(-9996, "Get PersistenceException", persistenceException));
				this.outcome = TaskOutcome.FINISHED_FAILED;
				return false;
			}
			// Reached only after a successful attempt, because every failure path returns or
			// continues.
			break;
		}
		context.updateStatusForTask(this, "ipc ends: create snapshots");
		return true;
	}

	/**
	 * Creates result messages for all finished snapshots and stores them in {@code resultList}.
	 *
	 * @param createInfos
	 *            filesystem creation results.
	 * @param attrs
	 *            attributes used in snapshot creation.
	 * @param resultList
	 *            list to be populated with results.
	 */
	private void processCreationInfos(List<SnapshotCreationInfo> createInfos, List<SnapshotAttributes> attrs,
			List<Tuple<StorageObjectSnapshotId, String>> resultList) {
		// Builds one result tuple per creation info. T0 always holds the snapshot id, even for a
		// failure. T1 is null on success and a formatted message on failure. processedTso and
		// attrs are read at the same index to name the failed object. Failures are also grouped by
		// message type so that each type is logged once.
		ListMultimap<Log.Message, String> multimap = ArrayListMultimap.create();

		int passedCreation = 0;
		int failedCreation = 0;
		for (int i = 0; i < createInfos.size(); i++) {
			SnapshotCreationInfo creationInfo = createInfos.get(i);
			Tuple<StorageObjectSnapshotId, String> tuple = new Tuple<>();
			tuple.setT0(new StorageObjectSnapshotData(creationInfo.snapshotGlobalId.creatorFilesystemUUID, creationInfo.snapshotGlobalId.creatorSnapshotId));
			if (creationInfo.getErrorCode() != SnapshotErrorCode.NO_ERROR) {
				String errorMessage = "not available";
				String failedEntity = getFailedEntity(processedTso.get(i), attrs.get(i));
				Log.Message failedMessage;
				// Each error code selects a log message. The max-count messages are filled with
				// limits from DataTransferConstants, and OUT_OF_SPACE shares the internal-failure
				// message with every unlisted code, which also includes the code.
				switch (creationInfo.getErrorCode()) {
				case FILE_NOT_FOUND:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_IPC_FILENOTFOUND_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case MAX_SNAPSHOTS_PER_FILE:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_IPC_MAX_PER_FILE_MAN;
					errorMessage = failedMessage.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_PER_FILE, failedEntity, failedEntity);
					break;
				case MAX_SNAPSHOTS:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_IPC_MAX_SNAPSHOT_MAN;
					errorMessage = failedMessage.getFormattedMessage(DataTransferConstants.MAX_SNAPSHOTS_SYSTEM, failedEntity);
					break;
				case CREATE_SNAPSHOT_TIMEOUT:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_IPC_TIMEOUT_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case CREATE_SNAPSHOT_DISABLED:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_DISABLED_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case MAX_FILELEVEL_SNAPSHOTS:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_IPC_MAX_FILELEVEL_SNAPSHOT_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case SNAPSHOT_TOO_MANY_FILES:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_TOO_MANY_FILES_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case TOO_MANY_SNAPSHOTS_WITH_SAME_VMID:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_TOO_MANY_SNAPSHOTS_WITH_SAME_VMID_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity);
					break;
				case OUT_OF_SPACE:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_OTHERS_INTERNAL_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity, creationInfo.getErrorCode());
					break;
				default:
					failedMessage = Log.Message.WF_TSO_SNAPSHOT_FAIL_OTHERS_INTERNAL_MAN;
					errorMessage = failedMessage.getFormattedMessage(failedEntity, creationInfo.getErrorCode());
				}

				multimap.put(failedMessage, failedEntity);
				tuple.setT1(errorMessage);
				failedCreation++;
			} else {
				tuple.setT1(null);
				passedCreation++;
			}
			resultList.add(tuple);
		}

		logger.debug("SnapshotCreationInfo passed: " + passedCreation + " failed: " + failedCreation);
		// Logs once per message type, with the failed entities joined by ", ". For example, two
		// FILE_NOT_FOUND failures produce one log naming both entities.
		for (Log.Message m : multimap.keySet()) {
			List<String> failedTsos = multimap.get(m);
			if (CollectionUtils.isNotEmpty(failedTsos)) {
				Log.log(m, new Object[]{StringUtils.join(failedTsos, ", ")});
			}
		}
	}

	/**
	 * Clears all per-run state, or re-creates a collection when it is null on a restored instance,
	 * so nothing from an earlier run of the same task carries over.
	 */
	private void resetData() {
		if (skippedTsoIds == null) {
			skippedTsoIds = Maps.newHashMap();
		} else {
			skippedTsoIds.clear();
		}

		if (processedTso == null) {
			processedTso = Lists.newArrayList();
		} else {
			processedTso.clear();
		}

		if (tsoIdToFilePathMap == null) {
			tsoIdToFilePathMap = Maps.newHashMap();
		} else {
			tsoIdToFilePathMap.clear();
		}

		if (tsoIdToRelativeFilePathMap == null) {
			tsoIdToRelativeFilePathMap = Maps.newHashMap();
		} else {
			tsoIdToRelativeFilePathMap.clear();
		}

		if (snapshotNameMap == null) {
			snapshotNameMap = Maps.newHashMap();
		} else {
			snapshotNameMap.clear();
		}

		if (partialErrors == null) {
			partialErrors = Lists.newArrayList();
		} else {
			partialErrors.clear();
		}

		if (tsoIdToSnapshotCreationParam == null) {
			tsoIdToSnapshotCreationParam = Maps.newHashMap();
		} else {
			tsoIdToSnapshotCreationParam.clear();
		}
	}

	@Override
	public void execute() {
		outcome = TaskOutcome.UNKNOWN;

		context.updateStatusForTask(this, "starts");
		// Cleared before any input is read, because validate and getFiles fill these collections.
		resetData();

		@SuppressWarnings("unchecked")
		List<SnapshotCreationParam> snapshotCreationParams = (List<SnapshotCreationParam>) getData(1004);
		@SuppressWarnings("unchecked")
		List<String> snapshotNames = (List<String>) getData(1000);

		if (!validate(snapshotCreationParams, snapshotNames)) {
			return;
		}
		// Fills processedTso, both path maps, the param index map and the skip list.
		getFiles(snapshotCreationParams);

		@SuppressWarnings("unchecked")
		List<Tuple<StorageObjectSnapshotId, String>> resultList = (List<Tuple<StorageObjectSnapshotId, String>>) getData(
				1001);

		// On a first run, an empty results list is stored under key 1001. processCreationInfos
		// later adds one tuple per snapshot to it.
		if (resultList == null) {
			resultList = Lists.newArrayList();
			saveToDataMap(1001, resultList);
		} else if (context.isSystemRestarted(false)) {
			try {
				revert();
				resultList.clear();
			} catch (Exception e) {
				logger.error(
						"Failed to revert partial created snapshots from previous run before failover happens.  CreateStorageObjectSnapshotTask.finished_failed. Exception: " + Log.backtrace(e));
				this.outcome = TaskOutcome.FINISHED_FAILED;
				partialErrors.add(new TaskError(-9999,
						"Failed to revert partial created snapshots from previous run before failover happens", e));
				return;
			}
		}

		// After this call, processedTso holds only objects that have attributes.
		List<SnapshotAttributes> attrs = getSnapshotAttributes(snapshotCreationParams, snapshotNames);

		// This is reached when every object was skipped. The skip errors are still reported
		// through getErrors.
		if (attrs.size() == 0) {
			logger.error("No file list available, no snapshot will be taken.  CreateStorageObjectSnapshotTask.finished_failed.");
			this.outcome = TaskOutcome.FINISHED_FAILED;
			return;
		}
		CrashpointManagerImpl.getInstance().debugPoint("SmDelayBeforeTakingSnapshot");

		List<SnapshotCreationInfo> createInfos = Lists.newArrayList();

		Boolean reuseLastSnapshot = (Boolean) getData(1005);
		reuseLastSnapshot = reuseLastSnapshot == null ? false : reuseLastSnapshot;
		// The file-name lists come out in processedTso order, matching attrs by position.
		List<List<String>> fileNames = getAllProcessTsoFileNames();
		if (CollectionUtils.isEmpty(fileNames)) {
			logger.error("No file names available, no snapshot will be taken.  CreateStorageObjectSnapshotTask.finished_failed.");
			this.outcome = TaskOutcome.FINISHED_FAILED;
			return;
		}
		// On false, createFsSnapshots has already set the outcome.
		boolean result = createFsSnapshots(attrs, createInfos, reuseLastSnapshot, fileNames);
		if (!result) {
			return;
		}
		processCreationInfos(createInfos, attrs, resultList);

		// UNKNOWN becomes FINISHED_OK, and any other outcome set earlier is kept.
		this.outcome = this.outcome == TaskOutcome.UNKNOWN ? TaskOutcome.FINISHED_OK : this.outcome;
		logger.debug("CreateStorageObjectSnapshot outcome: " + this.outcome);

		// The final results are written only when the outcome is FINISHED_OK.
		saveSnapshotResult(resultList);
	}

	/**
	 * This method gets all filenames of the processedTso.
	 *
	 * @return List of file names for all processed TSO
	 */
	private List<List<String>> getAllProcessTsoFileNames() {
		// An object with no recorded paths is logged and left out of the returned list.
		List<List<String>> allFileNames = Lists.newArrayList();
		for (StorageObject tso : processedTso) {
			List<String> fileNames = tsoIdToFilePathMap.get(tso.getId());
			if (CollectionUtils.isNotEmpty(fileNames)) {
				allFileNames.add(fileNames);
			} else {
				logger.error("getAllProcessTsoFileNames failed to lookup filenames for tso: " + tso.getId());
			}
		}

		return allFileNames;
	}

	private void saveSnapshotResult(List<Tuple<StorageObjectSnapshotId, String>> resultList) {
		// Pairs each raw result with the id at the same position in processedTso. A failed
		// creation gets error -9899 with its message. Skipped objects are appended after these.
		// For example, processed [A,B] with C skipped gives [A, B, C] under key 1003.
		if (outcome == TaskOutcome.FINISHED_OK) {
			List<SnapshotCreationResult> tmpList = Lists.newArrayList();
			if (CollectionUtils.isNotEmpty(resultList)) {
				for (int i = 0; i < resultList.size(); i++) {
					Tuple<StorageObjectSnapshotId, String> tuple = resultList.get(i);
					TaskError taskError = tuple.getT1() == null ? null : new TaskError(-9899, tuple.getT1(), null);
					SnapshotCreationResult scr = new SnapshotCreationResult(processedTso.get(i).getId(), taskError, tuple.getT0());
					tmpList.add(scr);
				}
			}

			// Skipped entries follow HashMap iteration order, not input order.
			if (skippedTsoIds != null && !skippedTsoIds.isEmpty()) {
				tmpList.addAll(skippedTsoIds.values());
			}
			setData(1003, tmpList);
		}
	}

	@Override
	public void revert() throws Exception {
		// Reads the raw results under key 1001 and deletes only snapshots whose tuple has no error
		// message.
		SnapshotManager ssManager = getSnapshotManager();

		Map<Integer, Object> dataMap = this.context.getDataMap();
		List<SnapshotGlobalIdWrapper> snapshotGlobalIdWrappers = Lists.newArrayList();

		@SuppressWarnings("unchecked")
		List<Tuple<StorageObjectSnapshotId, String>> resultList = (List<Tuple<StorageObjectSnapshotId, String>>) dataMap
				.get(1001);
		// A run that recorded nothing has nothing to delete.
		if (CollectionUtils.isEmpty(resultList)) {
			return;
		}

		for (Tuple<StorageObjectSnapshotId, String> result : resultList) {
			if (result.getT1() == null) {
				snapshotGlobalIdWrappers.add(new SnapshotGlobalIdWrapper(result.getT0().getCreatorFilesystemUUID(), result.getT0().getCreatorSnapshotId()));
			}
		}

		if (CollectionUtils.isNotEmpty(snapshotGlobalIdWrappers)) {
			ssManager.deleteSnapshot(snapshotGlobalIdWrappers, true);
		}
	}

	@Override
	public List<TaskError> getErrors() {
		List<TaskError> errors = Lists.newArrayList();
		if (skippedTsoIds != null && !skippedTsoIds.isEmpty()) {
			for (String id : skippedTsoIds.keySet()) {
				SnapshotCreationResult result = skippedTsoIds.get(id);
				if (result.getError() != null) {
					errors.add(result.getError());
				}
			}
			errors.addAll(partialErrors);
			return errors;
		}
		return partialErrors;
	}

	public StorageObjectOperationsUtil getStorageObjectOpUtil() {
		return StorageObjectOperationsUtil.getInstance();
	}

	/**
	 * A null names list gives "<tsoId>-snapshot", so id 42 gives "42-snapshot". One name is shared
	 * by every snapshot. Otherwise the per-id name built by validate is used.
	 */
	private String getSnapshotName(List<String> snapshotNames, String tsoId) {
		if (snapshotNames == null) {
			return tsoId + "-snapshot";
		} else if (snapshotNames.size() == 1) {
			return snapshotNames.get(0);
		} else {
			return snapshotNameMap.get(tsoId);
		}
	}

	/**
	 * This method is to get the filepath and relative file path of a <b>non-directory</b> StorageObject.
	 *
	 * @param tso
	 * @return null if the tso is null, has no physical object, or its physical object is a directory. Otherwise, return a Tuple<filePath, relativeFilePath>
	 */
	private Tuple<String, String> getStorageObjectFilePath(StorageObject tso) {
		if (tso != null) {
			FileStorageObject fileObject = tso.getPhysicalObject();

			if (fileObject != null && !fileObject.isDirectory()) {
				return new Tuple<>(fileObject.getPath(), fileObject.getRelativePath());
			}
		}
		return null;
	}

	/**
	 * This method is to
	 * - get all non-directory file object underlying a TSO's
	 * - get a list of filepaths and relative file paths.
	 * - build tsoIdToFilePathMap (tso id to list of file paths)
	 * - build tsoIdToRelativeFilePathMap (tso id to list of relative file paths)
	 *
	 * @param snapshotCreationParams
	 */
	private void getFiles(List<SnapshotCreationParam> snapshotCreationParams) {
		// Walks the params in order. A lookup failure or a null object is skipped with -9994, and
		// an object with no non-directory files is skipped with -9993. Only objects that have
		// files are added to processedTso and the path maps.
		for (int i = 0; i < snapshotCreationParams.size(); i++) {
			String id = snapshotCreationParams.get(i).getTsoId();
			StorageObject tso;
			try {
				tso = getStorageObjectOpUtil().lookupStorageObject(id);
				if (tso == null) {
					logger.error("Lookup StorageObject by objId = " + id + " return NULL");
					TaskError taskErr = new TaskError(-9994, "Lookup StorageObject by id: " + id + " return null", null);
					skippedTsoIds.put(id, new SnapshotCreationResult(id, taskErr, null));
					continue;
				}

				// Recorded before the files are checked, so an object skipped below for missing
				// files still has an entry here.
				tsoIdToSnapshotCreationParam.put(tso.getId(), i);

				List<String> tsoFilePaths = Lists.newArrayList();
				List<String> tsoRelativeFilePaths = Lists.newArrayList();
				Set<StorageObject> objectsToBeProcessed = Sets.newLinkedHashSet();
				Set<StorageObjectRelation> relationsToBeProcessed = Sets.newLinkedHashSet();

				// The linked sets keep discovery order and drop duplicates, so the path lists
				// follow the order of the expanded hierarchy.
				getStorageObjectOpUtil().expandStorageObjectHierarchy(tso, objectsToBeProcessed, relationsToBeProcessed);
				for (StorageObject obj : objectsToBeProcessed) {
					Tuple<String, String> filePath = getStorageObjectFilePath(obj);
					if (filePath != null) {
						tsoFilePaths.add(filePath.getT0());
						tsoRelativeFilePaths.add(filePath.getT1());
					}
				}

				// Both lists grow together, so an empty list means no non-directory file was
				// found.
				if (CollectionUtils.isEmpty(tsoFilePaths) || CollectionUtils.isEmpty(tsoRelativeFilePaths)) {
					TaskError taskErr = new TaskError(-9993, "Missing files to be snapshot.  TSO id: " + id, null);
					skippedTsoIds.put(id, new SnapshotCreationResult(id, taskErr, null));
				} else {
					tsoIdToFilePathMap.put(tso.getId(), tsoFilePaths);
					tsoIdToRelativeFilePathMap.put(tso.getId(), tsoRelativeFilePaths);
					processedTso.add(tso);
				}
			} catch (StorageObjectException e) {
				logger.error("Could not lookup StorageObject by objId = " + id + ". Reason: " + e.getLocalizedMessage());

				TaskError taskErr = new TaskError(-9994, "Could not lookup StorageObject id: " + id, e);
				skippedTsoIds.put(id, new SnapshotCreationResult(id, taskErr, null));
			}
		}
	}

	@VisibleForTesting
	public SnapshotInventory getSnapshotInventory() {
		return SnapshotInventoryImpl.getInstance();
	}

	@VisibleForTesting
	void resetProcessedTso() {
		processedTso.clear();
	}
}
