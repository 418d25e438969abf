package com.pelvemex.qos;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.fs.vm.FilesystemVirtualMachines;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.qos.model.QoSConfigException;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.qos.persist.QoSPersistenceImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * QoSManager implements generic QoS setting/api.
 *
 */
public class QoSManagerImpl
        implements QoSManager,
        EventSubscriber {
    protected static Logger logger = Logger.getLogger("qos");

    protected static QoSManager instance;

    /**
     * Created lazily on the first call, under the QoSManager class lock. Construction runs init,
     * which subscribes the new instance to VM_DELETED, SHIM_VM_MANAGER_READY and HA_BECOME_PRIMARY
     * events.
     */
    public static QoSManager getInstance() {
        synchronized (QoSManager.class) {
            if (instance == null) {
                instance = new QoSManagerImpl();
            }
        }
        return instance;
    }

    protected QoSManagerImpl() {
        init();
    }

    public FilesystemVirtualMachines.Iface getFilesystemVirtualMachines() {
        return FilesystemVirtualMachines.getInstance();
    }

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }

    protected QoSPersistenceImpl persistence;

    protected void init() {
        synchronized (QoSPersistenceImpl.class) {
            if (persistence == null) {
                persistence = QoSPersistenceImpl.getInstance();
            }
        }

        EventSelector filter = new EventSelector();
        filter.select(EventType.VM_DELETED);
        filter.select(EventType.SHIM_VM_MANAGER_READY);
        filter.select(EventType.HA_BECOME_PRIMARY);
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(
            Event event,
            Object handback) {
        EventType type = event.getType();

        if (type == EventType.HA_BECOME_PRIMARY) {
            // Catching Throwable keeps a startup failure from escaping accept. The failure is only
            // logged.
            try {
                logger.debug("Got HA_BECOME_PRIMARY event");

                // The cache is reset on every HA_BECOME_PRIMARY, even when the timer already
                // exists and startVmDeletionCheckTimer returns without doing anything.
                resetCache();
                startVmDeletionCheckTimer();
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "QoSManagerService",
                        "Failed to start service when application becomes primary: " + Log.backtrace(t));
            }
        } else if (type == EventType.SHIM_VM_MANAGER_READY) {
            try {
                logger.debug("Got SHIM_VM_MANAGER_READY event");
                startVmDeletionCheckTimer();
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, "QoSManagerService",
                        "Failed to refresh cache: " + Log.backtrace(t));
            }
        } else if (type == EventType.VM_DELETED) {
            // The payload must be a Set of DeletedVmRecord. A null set throws NullPointerException
            // in the loop, and this branch has no catch.
            Set<DeletedVmRecord> deletedRecords = (Set<DeletedVmRecord>) event.getUserData();
            logger.debug("QoSManagerService received a VM_DELETED event.");

            List<String> pelvemexUuidList = new ArrayList<>();
            for (DeletedVmRecord record : deletedRecords) {
                pelvemexUuidList.add(record.getPelvemexUuid());
            }

            // This runs on the thread that delivers the event. Because the reconciler is
            // synchronized, it waits while a timer run holds the lock.
            vmDeletionReconciler(pelvemexUuidList);
        }
    }

    synchronized void resetCache() {
        persistence.reset();
    }

    final protected Object deletetedVmReconcilerLock = new Object();

    protected Timer deletedVmCheckTimer = null;

    protected String deletedVmCheckTimerName = "qos-vm-reconcile-timer";
    final protected Object timerLock = new Object();
    protected boolean timerTaskRunning = false;
    protected boolean initializedTimerTask = false;
    protected long deletedVmCheckTimerIntervalSec = Constants.getAsLong("pelvemex.qos.deleted.vm.check.timer.interval.sec",
            300);
    protected long deletedVmCheckTimerStartDelaySec = Constants.getAsLong("pelvemex.qos.deleted.vm.check.timer.start.delay.sec",
            3600);
    protected final Object qosUpdateLock = new Object();

    protected Date lastDeletedVMCheckStartTime = null;
    protected int lastDeletedVMCheckLimit = -1;

    /**
     * Removes the QoS configs of VMs that are no longer live. The check runs periodically from a timer whose start
     * delay and interval are set by the system properties:
     * <p>
     * pelvemex.qos.deleted.vm.check.timer.start.delay.sec: the initial delay to start the first check timer
     * pelvemex.qos.deleted.vm.check.timer.interval.sec: how long to wait between timer checks
     * <p>
     * When called with null, every stored VM QoS config is checked against the live VMs. When called with a list of
     * Pelvemex VM UUIDs (from a VM_DELETED event), only the configs of those VMs are checked. In both cases the
     * warehouse is asked to refresh the affected VMs afterwards. A call is ignored while another one is running.
     */

    @VisibleForTesting
    protected synchronized void vmDeletionReconciler(List<String> pelvemexUuidList) {
        if (timerTaskRunning) {
            // some reconciler is running so ignore
            return;
        }
        timerTaskRunning = true;

        List<String> successfullyDeletedQosConfigPelvemexUuids = new ArrayList<>();
        List<String> instanceUuidsToRefreshVms = new ArrayList<>();

        try {
            // A list of Pelvemex VM UUIDs have been passed along from the VM_DELETED event, lets
            // delete the QOS config for each of them whose VM is no longer live.
            if (pelvemexUuidList != null) {
                for (String pelvemexUuid : pelvemexUuidList) {
                    logger.debug("Running QoS config delete for " + pelvemexUuid);
                    VirtualMachineQoSConfig oldQoSConfig = getVMQoSConfig(pelvemexUuid);

                    // A pelvemex UUID with no stored config is skipped. A stored config is deleted
                    // at once, with no pending-delete wait, when no live VM has its instance UUID.
                    if (oldQoSConfig != null && !checkIfVmIsLive(oldQoSConfig.getInstanceUuid())) {
                        deleteQosConfig(oldQoSConfig, pelvemexUuid, successfullyDeletedQosConfigPelvemexUuids,
                                instanceUuidsToRefreshVms);
                    }
                }
            } else {
                logger.debug("Starting vmDeletionReconciler");
                List<VirtualMachineQoSConfig> vmQoSConfigs = persistence.getVMQoSConfigs();

                // Returning here still runs the finally block.
                if (CollectionUtils.isEmpty(vmQoSConfigs)) {
                    // no vm qos configs stored, no need for further iterations
                    return;
                }

                // iterate over the stored QoS configs, check if their VMs are still live
                for (VirtualMachineQoSConfig qosConfig : vmQoSConfigs) {
                    // Holding the config's monitor keeps the liveness check and delete from
                    // interleaving with an updateQoSForConfigs call that locked the same config
                    // object.
                    synchronized (qosConfig) {
                        String pelvemexUuid = qosConfig.getPelvemexUuid();

                        if (!checkIfVmIsLive(qosConfig.getInstanceUuid())) {
                            deleteQosConfig(qosConfig, pelvemexUuid, successfullyDeletedQosConfigPelvemexUuids,
                                    instanceUuidsToRefreshVms);
                        }
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(successfullyDeletedQosConfigPelvemexUuids)) {
                logger.debug("No LIVE VMs found, successfully deleted QoS config for the"
                        + " following Pelvemex UUIDs: [" + StringUtils.join(successfullyDeletedQosConfigPelvemexUuids, ", ")
                        + "].");
            }

            // All affected VMs are refreshed in one batch after every deletion is done. No call is
            // made when nothing was deleted.
            if (CollectionUtils.isNotEmpty(instanceUuidsToRefreshVms)) {
                getWarehouseManagerService().refreshVm(instanceUuidsToRefreshVms);
            }
        } finally {
            // The finally block also runs after the early return taken when no configs are stored.
            // So the running flag is always cleared, and initializedTimerTask is set after the
            // first pass, even one that throws.
            timerTaskRunning = false;
            initializedTimerTask = true;
        }
    }

    private boolean checkIfVmIsLive(String instanceUuid) {
        VirtualMachine vm = getHypervisorMultiplexor().liveVirtualMachineByUuid(instanceUuid);
        if (vm == null) {
            return false;
        }
        return true;
    }

    protected void deleteQosConfigIfExpired(
            VirtualMachineQoSConfig qosConfig,
            String pelvemexUuid,
            List<String> successfullyDeletedQosConfigPelvemexUuids,
            List<String> instanceUuidsToRefreshVms,
            long daysInMillis) {
        // check if pendingDeletion Flag has been toggled earlier. If the flag is set to true, check
        // its update time to see if the flag has been sitting there for longer than the given
        // interval. If yes then delete the entry for that 'pelvemexUuid'. Otherwise toggle the
        // 'pendingDeleted' flag and save the Qos config.

        if (!qosConfig.isPendingDelete()) {
            // found a possibly deleted vm which hasn't been flagged before, flag it
            qosConfig.setPendingDelete(true);
            // The first time a VM is found missing, its config is only flagged, not deleted. The
            // wait in the else branch is measured from the config's update time. The instance UUID
            // is queued for a warehouse refresh only if the save succeeds, even though nothing is
            // deleted yet.
            try {
                persistence.saveVMQoSConfig(qosConfig);
                logger.debug("Unable to find LIVE VM, updated qos config pending delete to"
                        + " 'true' for principleId '" + pelvemexUuid + "'.");

                instanceUuidsToRefreshVms.add(qosConfig.getInstanceUuid());
            } catch (QoSConfigException e) {
                logger.error("Failed to save QoS config pending deletion to 'false'"
                        + " after not locating a LIVE VM, reason: " + Log.backtrace(e));
            }
        } else {
            // entry has been flagged before, delete if pending interval has passed
            long pendingDeletionUpdateTime = qosConfig.getUpdateTime().getTime();
            // A flagged config is deleted only after at least daysInMillis have passed since its
            // update time. With daysInMillis of 7 days (604800000 ms), a config flagged at time T
            // is deleted by the first call at or after T + 604800000.
            long diff = System.currentTimeMillis() - pendingDeletionUpdateTime;
            if (diff >= daysInMillis) {
                int daysPendingDeletion = (int) (diff / 86400000L);

                logger.debug("The QoS entry for principleId '" + pelvemexUuid + "' has been"
                        + " pending deletion for " + daysPendingDeletion
                        + " days, it will now be deleted.");

                try {
                    VirtualMachineQoSConfig deletedQosConfig = persistence.deleteVMQoSConfig(pelvemexUuid);
                    successfullyDeletedQosConfigPelvemexUuids.add(pelvemexUuid);

                    if (deletedQosConfig != null) {
                        instanceUuidsToRefreshVms.add(deletedQosConfig.getInstanceUuid());
                    }
                } catch (QoSConfigException e) {
                    logger.error("Failed to delete QoS config entry for VM '" + pelvemexUuid
                            + "', reason: " + Log.backtrace(e));
                }
            }
        }
    }

    protected void deleteQosConfig(
            VirtualMachineQoSConfig qosConfig,
            String pelvemexUuid,
            List<String> successfullyDeletedQosConfigPelvemexUuids,
            List<String> instanceUuidsToRefreshVms) {
        try {
            VirtualMachineQoSConfig deletedQosConfig = persistence.deleteVMQoSConfig(pelvemexUuid);
            // The pelvemex UUID counts as deleted even when persistence returns null. Only a
            // returned config adds an instance UUID to the refresh list. A failed delete is logged
            // and not rethrown, so the caller's loop goes on to the next config.
            successfullyDeletedQosConfigPelvemexUuids.add(pelvemexUuid);

            if (deletedQosConfig != null) {
                instanceUuidsToRefreshVms.add(deletedQosConfig.getInstanceUuid());
            }
        } catch (QoSConfigException e) {
            logger.error("Failed to delete QoS config entry for VM '" + pelvemexUuid
                    + "', reason: " + Log.backtrace(e));
        }
    }

    protected void startVmDeletionCheckTimer() {

        synchronized (timerLock) {
            // Both SHIM_VM_MANAGER_READY and HA_BECOME_PRIMARY call this method. The null check
            // under timerLock creates the timer only once. Later calls do nothing, including the
            // cache reset below.
            if (deletedVmCheckTimer == null) {
                logger.debug("Got SHIM_VM_MANAGER_READY event,"
                        + " starting vmDeletionReconciler Timer Task");
                resetCache();

                logger.debug("start(): Starting qos waiting for FS timer");
                timerTaskRunning = false;
                initializedTimerTask = false;

                // The daemon thread keeps the timer from holding the JVM open at shutdown.
                deletedVmCheckTimer = new Timer(deletedVmCheckTimerName, true /* use daemon thread */);

                // Property values are in seconds and are converted to milliseconds as longs, e.g.
                // 300 s becomes 300000 ms.
                long millisInterval = deletedVmCheckTimerIntervalSec * 1000L;
                long millisDelay = deletedVmCheckTimerStartDelaySec * 1000L;
                // schedule with a period runs at fixed delay. With the defaults, the first check
                // runs 3600000 ms (one hour) after the timer starts, and each later check about
                // 300000 ms after the previous one began.
                deletedVmCheckTimer.schedule(new VmDeletionReconcilerTask(), millisDelay, millisInterval);
                logger.debug("Successfully started: vmDeletionReconciler Timer Task");
            }
        }

    }

    protected class VmDeletionReconcilerTask extends TimerTask {
        @Override
        public void run() {
            // The reconciler does not catch unchecked exceptions. They are caught and logged here
            // so the Timer thread survives and later checks still run.
            try {
                vmDeletionReconciler(null);
            } catch (RuntimeException e) {
                logger.error("vmDeletionReconciler run failed, reason: " + Log.backtrace(e));
            }
        }
    }

    @Override
    public String saveVMQoSConfig(VirtualMachineQoSConfig qosConfig) throws QoSConfigException {
        logger.debug("Updating QoS settings for VM '" + qosConfig.getPelvemexUuid()
                + "'. QoS config settings => " + qosConfig.toString() + ".");
        return persistence.saveVMQoSConfig(qosConfig);
    }

    @Override
    public VirtualMachineQoSConfig deleteVMQoSConfig(String pelvemexUUID) throws QoSConfigException {
        return persistence.deleteVMQoSConfig(pelvemexUUID);
    }

    @Override
    public VirtualMachineQoSConfig getVMQoSConfig(String pelvemexUUID) {
        return persistence.getVMQoSConfig(pelvemexUUID);
    }

    @Override
    public VirtualMachineQoSConfig getVMQoSConfigByInstanceUuid(String instanceUUID) {
        return persistence.getVMQoSConfigByInstanceUuid(instanceUUID);
    }

    @Override
    public List<VirtualMachineQoSConfig> getVMQoSConfigs() {
        return persistence.getVMQoSConfigs();
    }

    @Override
    public List<String> getVMQoSConfigPelvemexUuids() {
        return persistence.getVMQoSConfigPelvemexUuids();
    }

    @Override
    public long getSystemSupportedIopsTotal() {
        return persistence.getSystemSupportedIopsTotal();
    }

    @Override
    public long getVmMinAlloatedTotal() {
        return persistence.getVmMinAlloatedTotal();
    }

    @Override
    public void updateFilesystemQoSConfig(Collection<CollectorVirtualMachine> vmsToUpdate) throws QoSConfigException {
        try {
            // update both the Java QoS persistence data for later QoS event query and FS's QoS config
            PinDb.instance().updateVirtualMachinesFromDb(vmsToUpdate);
            getFilesystemVirtualMachines().updateVirtualMachines(vmsToUpdate);
        } catch (Exception e) {
            throw new QoSConfigException(e);
        }
    }

    /**
     * Updates the VM QoS config. If values are set to zero and properties passed in include both min and max, then it
     * considers them to be using the default qos settings. It will update Filesystem QoS engine with these updated QoS
     * stats on the target VM.
     */
    @Override
    public synchronized void updateQoSForConfigs(
            VirtualMachineQoSConfig newQoSConfig,
            Set<String> propertiesToBeUpdated) throws ValidationException, QoSConfigException {
        boolean foundByPelvemexUUID = true;
        // The lookup is by pelvemex UUID first. The instance UUID is used only when that finds
        // nothing.
        VirtualMachineQoSConfig oldQoSConfig = getVMQoSConfig(newQoSConfig.getPelvemexUuid());
        if (oldQoSConfig == null) {
            foundByPelvemexUUID = false;
            oldQoSConfig = getVMQoSConfigByInstanceUuid(newQoSConfig.getInstanceUuid());
        }

        // Only update one qos config at a time
        Object objectLock = (oldQoSConfig != null) ? oldQoSConfig : this.qosUpdateLock;

        synchronized (objectLock) {
            // reject negative values, min not below max, and new values that conflict with preexisting ones
            validateUpdateQoSConfigUpdates(newQoSConfig, oldQoSConfig, propertiesToBeUpdated);

            // Default means both values are 0 and both property names are listed. The stored
            // config is then removed and nothing is saved.
            boolean setToDefaultQoS = shouldSetToDefaultQoSSettings(newQoSConfig, propertiesToBeUpdated);

            // if using default qos, delete the qos config for vm currently, if it exists, then update FS
            if (setToDefaultQoS) {
                if (oldQoSConfig != null) {
                    logger.debug("Deleting the existing QoS config for VM '"
                            + newQoSConfig.getPelvemexUuid() + "'. The values are set to use QoS default => "
                            + newQoSConfig.toString() + ".");
                    deleteVMQoSConfig(oldQoSConfig.getPelvemexUuid());
                }
                // The filesystem is updated even when there was no stored config to delete.
                updateQoSOnFs(newQoSConfig);
                return;
            }

            // the existing config was found only by instance uuid, so it is stored under a different
            // pelvemex uuid; replace it with one under the new pelvemex uuid
            if (!foundByPelvemexUUID && oldQoSConfig != null) {
                logger.debug("Deleting the existing QoS config for VM '"
                        + oldQoSConfig.getPelvemexUuid() + "'. A new QoS config will be saved for VM '" + newQoSConfig.getPelvemexUuid()
                        + "'. The values are set to use QoS default => " + newQoSConfig.toString() + ".");
                // The old entry is deleted before the new one is saved. If the save fails, neither
                // pelvemex UUID has a config.
                deleteVMQoSConfig(oldQoSConfig.getPelvemexUuid());
            }

            // If there is some preexisting qos on the target vm, keep its values for the
            // properties not being updated
            if (oldQoSConfig != null) {
                if (!containsProperty(propertiesToBeUpdated, "minNormalizedIops")) {
                    // Unlisted values are taken from the stored config. For example, with stored
                    // min 100 and max 500, a request listing only maxNormalizedIops=800 saves min
                    // 100 and max 800.
                    newQoSConfig.setMinNormalizedIops(oldQoSConfig.getMinNormalizedIops());
                }

                if (!containsProperty(propertiesToBeUpdated, "maxNormalizedIops")) {
                    newQoSConfig.setMaxNormalizedIops(oldQoSConfig.getMaxNormalizedIops());
                }
            }

            // save new qos settings
            saveVMQoSConfig(newQoSConfig);

            // saving qos settings on FS
            updateQoSOnFs(newQoSConfig);
        }
    }

    protected boolean shouldSetToDefaultQoSSettings(
            VirtualMachineQoSConfig newQoSConfig,
            Set<String> propertiesToBeUpdated) {
        boolean result = false;

        // Names are matched ignoring case, as in validation. A request with both values 0 but only
        // "minNormalizedIops" listed is not a reset: the stored max is kept, and min is saved as
        // 0.
        if (newQoSConfig.getMinNormalizedIops() == 0 && newQoSConfig.getMaxNormalizedIops() == 0
                && containsProperty(propertiesToBeUpdated, "minNormalizedIops")
                && containsProperty(propertiesToBeUpdated, "maxNormalizedIops")) {
            return true;
        }

        return result;
    }

    private static boolean containsProperty(Set<String> properties, String name) {
        for (String prop : properties) {
            if (prop.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    protected void updateQoSOnFs(VirtualMachineQoSConfig newQoSConfig) throws QoSConfigException {
        logger.debug("Updating FS with QoS settings for VM '" + newQoSConfig.getPelvemexUuid()
                + "'. QoS config settings => " + newQoSConfig.toString() + ".");

        // update FS with settings and refreshVm
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(newQoSConfig.getInstanceUuid());

        // The filesystem is updated before the warehouse refresh. If the filesystem update throws,
        // the refresh does not run.
        CollectorVirtualMachine collectorVM = new CollectorVirtualMachine(vm);
        updateFilesystemQoSConfig(Arrays.asList(collectorVM));

        getWarehouseManagerService().refreshVm(Arrays.asList(newQoSConfig.getInstanceUuid()));
    }

    protected void validateUpdateQoSConfigUpdates(
            VirtualMachineQoSConfig newQoSConfig,
            VirtualMachineQoSConfig oldQoSConfig,
            Set<String> propertiesToBeUpdated) throws ValidationException {
        // A null config or an empty property set is rejected before any field is read.
        if (newQoSConfig == null || CollectionUtils.isEmpty(propertiesToBeUpdated)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_EMPTY_PROPERTIES_ERROR,
                            "minNormalizedIops, maxNormalizedIops"));
        }

        // With no stored config, both existing values count as 0, meaning no bound.
        int existingMin = (oldQoSConfig != null) ? oldQoSConfig.getMinNormalizedIops() : 0; // both fields are primitives and
        int existingMax = (oldQoSConfig != null) ? oldQoSConfig.getMaxNormalizedIops() : 0; // must always be set

        // always consider user input given by passed property set
        int min = newQoSConfig.getMinNormalizedIops();
        int max = newQoSConfig.getMaxNormalizedIops();

        boolean passedInMinProperty = false;
        boolean passedInMaxProperty = false;

        for (String prop : propertiesToBeUpdated) {
            // Names are compared ignoring case. Any other name rejects the whole request, even
            // when the other listed names are valid.
            if (prop.equalsIgnoreCase("minNormalizedIops")) {
                passedInMinProperty = true;
                // A value of 0 means no bound, so it skips the checks below.
                if (min == 0) {
                    // In case minimum is zero, we do not need to check such values
                    // since minNormalizedIops is not allowed to be a negative value.
                    continue;
                }
                if (min < 0) {
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_INVALID_MINMAX_ERROR, "minimum"));
                }
                if (min >= max && max > 0) {
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_LESSGRTR_THAN_MIN_OR_MAX_ERROR, "minimum",
                                    "greater", "maximum", "lower"));
                }
            } else if (prop.equalsIgnoreCase("maxNormalizedIops")) {
                passedInMaxProperty = true;
                if (max == 0) {
                    // In case maximum is zero, we do not need to check such values
                    // since maxNormalizedIops is not allowed to be a negative value.
                    continue;
                }
                if (max < 0) {
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_INVALID_MINMAX_ERROR, "maximum"));
                }
                if (max <= min) {
                    throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                            Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_LESSGRTR_THAN_MIN_OR_MAX_ERROR, "maximum",
                                    "less", "minimum", "larger"));
                }
            } else {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                        Log.log(Log.Message.USER_ACTION_UPDATE_QOS_USING_UNRECOGNIZED_PROPERTY_TO_SET, prop,
                                "'minNormalizedIops', 'maxNormalizedIops'"));
            }
        }

        // min and max are now valid. Now check to see if user request fields not passed in as part
        // of this request try to conflict with some other values already set in a preexisting qos config

        // if we passed in maxIops and it is not larger than the effective min iops
        int testMin = !passedInMinProperty ? existingMin : min;
        int testMax = !passedInMaxProperty ? existingMax : max;

        // A listed max is checked against the effective min: the new min if listed, otherwise the
        // stored one. With stored min 200 and max 1000, a request listing only max=150 is
        // rejected. A 0 on either side skips the check.
        if (max > 0 && passedInMaxProperty) {
            if (testMin > 0 && max <= testMin) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                        Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_LESSGRTR_THAN_MIN_OR_MAX_ERROR, "maximum",
                                "less", "minimum", "larger"));
            }
        }

        // if we passed in minIops, and the effective maxIops is not larger than the new min iops
        if (min > 0 && passedInMinProperty) {
            // A listed min is checked against the effective max in the same way. With stored max
            // 1000, a request listing only min=1200 is rejected. With stored max 0, any positive
            // min passes.
            if (testMax > 0 && min >= testMax) {
                throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                        Log.log(Log.Message.USER_ACTION_UPDATE_QOS_CONFIG_LESSGRTR_THAN_MIN_OR_MAX_ERROR, "minimum",
                                "greater", "maximum", "lower"));
            }
        }
    }
}
