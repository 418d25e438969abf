/*
 * Caches name and uuids per VM instance uuid in a TimedMapAdvanced, fed from two sources: live VMs
 * from the HypervisorMultiplexor, stamped with the current time, and deleted-VM records from the
 * database, stamped with their deletion time. The constructor only sets up the map and subscribes
 * to COLLECTOR_FINISHED, so nothing is loaded until refresh() runs or the first such event
 * arrives. refresh() loads deleted VMs first and live VMs second, while each event reloads only
 * live VMs. Lookups by instance uuid return the cached name, or null when no record is held.
 */
package com.pelvemex.vm;

import com.google.common.collect.Lists;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.util.Log;
import com.pelvemex.util.TimedMap;
import com.pelvemex.util.TimedMapAdvanced;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Virtual machine name and uuid tracker. This is to keep track of live virtual machine
 * and history.
 */
public class VmNameUuidTracker implements EventSubscriber {

    private static final Logger logger = Logger.getLogger("vmManager");

    // Records keyed by instance UUID.
    TimedMapAdvanced<VmNameUuidRecord> vmNameUuidMap;

    /**
     * Tells the timed map how to key and date each record, the sample timestamp serving as the
     * time for its retention.
     */
    private static class VmNameUuidRecordConvert implements TimedMap.Convert<VmNameUuidRecord> {

        /**
         *  Use instance UUID as key.
         */
        @Override
        public String key(VmNameUuidRecord val) {
            return val.getVmInstanceUuid();
        }

        @Override
        public Date time(VmNameUuidRecord val) {
            return val.getSampleTs();
        }
    }

    /**
     * Registers itself with the EventService singleton; the null handback is what accept later
     * receives.
     */
    public VmNameUuidTracker() {
        // records are kept for seven days (in seconds)
        vmNameUuidMap = new TimedMapAdvanced<VmNameUuidRecord>(new VmNameUuidRecordConvert(), 604800L);

        // Subscribe for VM collector finished event so we can update the cached records.
        final EventSelector filter = new EventSelector();
        // COLLECTOR_FINISHED is the one type accept acts on.
        filter.select(EventType.COLLECTOR_FINISHED);

        // Subscribe for COLLECTOR_FINISHED
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * Looks up the VM name for the given instance UUID.
     *
     * @param instanceUuid
     * @return the VM name, or null if no record is found
     */
    public String getVmNameByInstanceUuid(String instanceUuid) {
        VmNameUuidRecord record = vmNameUuidMap.lookup(instanceUuid);
        if (record != null) {
            return record.getVmName();
        }
        return null;
    }

    protected void refreshFromRecords(Collection<VmNameUuidRecord> records) {
        // Null or empty input returns before the map is touched.
        if (!CollectionUtils.isNotEmpty(records)) {
            return;
        }

        vmNameUuidMap.insert(records);
    }

    public void refreshFromVMs(Collection<VirtualMachine> vms) {
        if (CollectionUtils.isEmpty(vms)) {
            return;
        }
        List<VmNameUuidRecord> records = Lists.newArrayList();

        for (VirtualMachine vm : vms) {
            // Each live VM is stamped with the time of this refresh, not the time it was
            // collected.
            VmNameUuidRecord record = new VmNameUuidRecord(new Date(), vm.uuid(), vm.getPelvemexUuid(), vm.name());
            records.add(record);
        }
        refreshFromRecords(records);
    }

    protected void refreshFromDeletedVmRecords(Collection<DeletedVmRecord> deletedVms) {
        if (CollectionUtils.isEmpty(deletedVms)) {
            return;
        }
        List<VmNameUuidRecord> records = Lists.newArrayList();

        for (DeletedVmRecord deletedVm : deletedVms) {
            // Deleted VMs keep their deletion time in milliseconds, and their vCenter uuid fills
            // the instance-uuid key.
            VmNameUuidRecord record = new VmNameUuidRecord(new Date(deletedVm.getTimestampInMs()), deletedVm.getVcenterUuid(), deletedVm.getPelvemexUuid(), deletedVm.getName());
            records.add(record);
        }
        refreshFromRecords(records);
    }

    protected void refreshFromLiveVMs() {
        Collection<VirtualMachine> allVms = HypervisorMultiplexor.getInstance().allVirtualMachines();
        refreshFromVMs(allVms);
    }

    protected void refreshFromDeletedVMs() {
        List<DeletedVmRecord> allDeletedVmRecords = Lists.newArrayList();
        try {
            // A PersistenceException is logged and leaves the list empty, so refresh still goes on
            // to the live VMs.
            allDeletedVmRecords = new GetDeletedVms(null, null).execute();
        } catch (PersistenceException e) {
            logger.error("Failed to load all deleted VM records. Detail:" + Log.backtrace(e));
        }
        refreshFromDeletedVmRecords(allDeletedVmRecords);
    }

    public void refresh() {
        // Deleted first, live second: for an instance uuid present in both, the live record is
        // inserted last.
        refreshFromDeletedVMs();
        refreshFromLiveVMs();
    }

    /**
     * Return all the records from cache.
     */
    public Collection<VmNameUuidRecord> getAllRecords() {
        // Returns whatever the timed map holds now, deleted and live records alike.
        return vmNameUuidMap.getAllValues();
    }

    @Override
    public void accept(Event event, Object handback) {
        final EventType type = event.getType();
        switch (type) {
        // Only live VMs are reloaded here; deleted-VM records come in only through refresh().
        case COLLECTOR_FINISHED:
            refreshFromLiveVMs();
            break;
        default:
        }
    }
}
