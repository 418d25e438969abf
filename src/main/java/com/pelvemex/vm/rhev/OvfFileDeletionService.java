/*
 * Deletes per-VM .ovf files under .pelvemex/rhev/ovf through the file-operations service, either
 * when a VM-deleted event arrives or when a timer sweep runs. One lazily created instance
 * subscribes to VM_DELETED events as it is built. onServerStart sets the running flag and
 * schedules the sweep, and onServerStop cancels the timer and replaces it. Both paths turn a VM id
 * into an instance UUID through the association lookup, and delete the file only when the
 * multiplexor returns no manager for it. Events are handled only while running is true.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.aspectwerkz.util.Strings;

/**
 * The service is responsible for deleting the ovf files. The ovf files can be deleted under the following two cases:<br>
 * 1. when the vm is deleted.<br>
 * 2. when the ovf file does not have an associated VM. The files are checked daily.
 *
 */
public class OvfFileDeletionService implements ManagementService, EventSubscriber {
    public static final String SERVICE_NAME = "OvfFileDeletionService";
    private static Logger logger = Logger.getLogger("rhev");
    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls still build a single instance.
     */
    private static OvfFileDeletionService instance;

    /**
     * Blocks a second onServerStart from scheduling another task, and makes accept ignore events
     * while stopped.
     */
    protected AtomicBoolean running; // whether this service is running or not.
    /**
     * Daemon timer, so it never keeps the JVM alive on its own.
     */
    protected Timer deletionTimer; // timer to schedule the ovf file deletion task.
    /**
     * System property holding the sweep period in milliseconds; when it is set, the 3 AM daily
     * schedule is not used.
     */
    public static final String GARBAGE_COLLECTION_PERIOD = "ovffile.collection.period";

    private OvfFileDeletionService() {
        // The event subscription happens during construction, so events can arrive before
        // onServerStart; accept drops them until running is true.
        init();
    }

    public static synchronized OvfFileDeletionService getInstance() {
        if (instance == null) {
            instance = new OvfFileDeletionService();
        }

        return instance;
    }

    protected void init() {
        running = new AtomicBoolean(false);
        deletionTimer = new Timer(true);
        EventSelector selector = new EventSelector();
        selector.select(EventType.VM_DELETED);
        EventService.getInstance().subscribe(this, selector, null);
    }

    /**
     * These protected accessors are the only way the service reaches the multiplexor, the UUID
     * association and the file service, so a subclass can substitute each one.
     */
    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected String getAssociatedInstanceUuid(String vmId) {
        return UuidAssociation.getInstance().getAssociatedInstanceUuid(vmId);
    }

    protected FileOperations.Iface getFileOperationsService() {
        return ServiceFactory.getFileOperationsService();
    }

    @Override
    public void onServerStart() throws Exception {
        if (running.get()) {
            return;
        }
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        running.set(true);
        String valueStr = System.getProperty(GARBAGE_COLLECTION_PERIOD);
        Date deletionTime = null;
        if (valueStr != null) {
            // A non-numeric value makes parseLong throw out of onServerStart. The first sweep runs
            // at once, then repeats every interval; for example, 3600000 gives an hourly sweep.
            long interval = Long.parseLong(valueStr);
            deletionTimer.schedule(new OvfFileDeletionTask(), 0, interval);
        } else {
            Calendar calStart = new GregorianCalendar();
            calStart.setTime(new Date()); // Today
            calStart.set(Calendar.HOUR_OF_DAY, 3); // 3 AM
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);

            Calendar cal = Calendar.getInstance(); // now
            // Example: a start at 02:30 schedules today at 03:00, while a start at 03:00 or later,
            // e.g. 14:10, schedules tomorrow at 03:00.
            if (cal.get(Calendar.HOUR_OF_DAY) >= 3) { // We are beyond 3AM. So add 1 day
                calStart.add(Calendar.DAY_OF_MONTH, 1); // tomorrow...
            }
            deletionTime = calStart.getTime();
            logger.debug("Next ovf files deletion check is at " + deletionTime);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between runs; Timer.schedule uses
            // fixed-delay timing.
            deletionTimer.schedule(new OvfFileDeletionTask(), deletionTime, 24 * 60 * 60 * 1000);
        }
        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() throws Exception {
        running.set(false);
        // A cancelled Timer rejects new tasks, so a fresh one is created for a later onServerStart
        // to use.
        deletionTimer.cancel();
        deletionTimer = new Timer(true);
        logger.debug("service " + SERVICE_NAME + " shutting down");
    }

    /**
     * Removes .pelvemex/rhev/ovf/<vmId>.ovf. Errors are logged, never thrown, so one failure does
     * not stop a sweep or an event batch. With no file service nothing happens.
     */
    protected void deleteVmOvfFile(String vmId) {
        FileOperations.Iface fileService = getFileOperationsService();
        if (fileService != null) {
            // The path is relative; File.separator joins the directory to <vmId>.ovf.
            String ovfFileName = ".pelvemex/rhev/ovf" + File.separator +
                    vmId + ".ovf";
            logger.debug("Deleting ovf file " + ovfFileName);
            try {
                FileOperationsResult opResult = fileService.unlink(ovfFileName);
                // Any code other than NO_ERROR is logged and ignored, including when the file does
                // not exist.
                if (opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                    logger.error("Failed to delete ovf file " + ovfFileName + ". Reason: " +
                            opResult.getErrorCode().name());
                }
            } catch (Exception e) {
                logger.error("Failed to delete ovf file " + ovfFileName + ". Reason: " + e.toString());
            }
        }
    }

    /**
     * userData must be a non-null Set, or an IllegalArgumentException is thrown; an empty set
     * returns without action.
     */
    public void processEvent(Event event) {
        if (event.getUserData() == null) {
            throw new IllegalArgumentException("userData is empty: " + event.toString());
        }
        if (!(event.getUserData() instanceof Set)) {
            throw new IllegalArgumentException("userData has invalid data: " + event.toString());
        }

        Set<BatchInsertableDataPoint> deletedRecords = (Set<BatchInsertableDataPoint>) event.getUserData();
        if (deletedRecords.isEmpty()) {
            logger.debug("Event userData is empty: " + event.toString());
            return;
        }
        for (BatchInsertableDataPoint record : deletedRecords) {
            // Each element is cast to DeletedVmRecord, so an element of any other type throws
            // ClassCastException and stops the rest of the batch.
            DeletedVmRecord deletedVm = (DeletedVmRecord) record;
            // Null records and blank Pelvemex UUIDs are skipped.
            if (deletedVm != null && !StringUtils.isBlank(deletedVm.getPelvemexUuid())) {
                // The file is kept while the multiplexor still returns a manager for the
                // associated instance UUID.
                if (getHypervisorMultiplexor().getManagerForVM(
                        getAssociatedInstanceUuid(deletedVm.getPelvemexUuid())) == null) {
                    deleteVmOvfFile(deletedVm.getPelvemexUuid());
                }
            }
        }
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        logger.debug("received event:" + type);
        if (type == EventType.VM_DELETED) {
            logger.debug("Received VM deleted event ");
            if (running.get()) {
                processEvent(event);
            }
        } else {
            logger.debug("unregistered event " + type);
        }
    }

    class OvfFileDeletionTask extends TimerTask {
        @Override
        public void run() {
            logger.debug("OvfFileDeletionTask is running...");
            // The whole sweep is skipped until the multiplexor reports RHEV ready; the next timer
            // run tries again.
            if (!getHypervisorMultiplexor().ready(VirtualMachineManager.Type.RHEV)) {
                logger.debug("Not all RHEV hypervisor managers are ready. OvfFileDeletionTask finished.");
                return;
            }
            FileOperations.Iface fileService = getFileOperationsService();
            if (fileService != null) {
                try {
                    FileOperationsReaddirResult opResult = fileService.readdir(".pelvemex/rhev/ovf");
                    if (opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                        logger.error("Failed to read  ovf files. Reason: " + opResult.getErrorCode().name());
                        return;
                    }
                    Iterator<FileAttr> it = opResult.getDirEntriesIterator();
                    while (it.hasNext()) {
                        FileAttr file = it.next();
                        // readdir can list the directory's own entries, which are not VM files.
                        if (file.getName().equals(".") || file.getName().equals("..")) {
                            continue;
                        }
                        logger.debug("Ovf file name: " + file.getName());
                        // The text before the first dot is taken as the VM id; for example,
                        // "abc-123.ovf" gives "abc-123". deleteVmOvfFile rebuilds the name as
                        // <id>.ovf, so the file removed is named from this prefix plus ".ovf".
                        String[] names = Strings.splitString(file.getName(), ".");
                        if (names.length > 0 && !StringUtils.isBlank(names[0])) {
                            if (getHypervisorMultiplexor().getManagerForVM(
                                    getAssociatedInstanceUuid(names[0])) == null) {
                                deleteVmOvfFile(names[0]);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the rest of this sweep but is caught here, because an
                    // exception escaping a TimerTask would cancel the Timer and stop all later
                    // sweeps.
                    logger.error("Failed to read  ovf files. Reason: " + e.toString());
                }
            }
            logger.debug("OvfFileDeletionTask finished.");
        }
    }
}
