/*
 * Implements the shelf-config operations as a lazily created singleton. It reaches the platform
 * through three IPC service clients and a persistence store, all held in static fields. Creating
 * the instance fills the service clients and subscribes it to HA_BECOME_PRIMARY events, whose
 * handler only logs. Capacity expansion and expansion-history queries go to the hardware and
 * RAID-muxer services, and every failure is wrapped in a CapacityExpansionException. Shelf
 * deletion first asks the RAID service for the current RAID group UUIDs, then passes them with the
 * logical ID to the persistence layer.
 */
package com.pelvemex.platform.shelf.impl;

import com.pelvemex.api.rest.v310.dto.CapacityExpansionException;
import com.pelvemex.api.rest.v310.dto.ShelfActivationException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.RaidMuxerService;
import com.pelvemex.ipc.client.RaidMuxerServiceFactory;
import com.pelvemex.ipc.client.RaidService;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.SystemHardwareService;
import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.ExpansionEntry;
import com.pelvemex.ipc.generated.ExpansionHistory;
import com.pelvemex.ipc.generated.RaidGroupList;
import com.pelvemex.platform.shelf.ShelfConfigManager;
import com.pelvemex.platform.shelf.model.ShelfConfig;
import com.pelvemex.platform.shelf.model.ShelfConfigException;
import com.pelvemex.platform.shelf.persist.ShelfConfigPersistence;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

public class ShelfConfigManagerImpl implements ShelfConfigManager, EventSubscriber {
    protected static Logger logger = Logger.getLogger("shelf");

    /**
     * Set once by getInstance and shared by the whole process; each constructor call reassigns the
     * static service fields below.
     */
    protected static ShelfConfigManagerImpl instance;

    protected static ShelfConfigPersistence persistence;
    protected static RaidMuxerService raidMuxerService;
    protected static SystemHardwareService systemHardwareService;
    protected static RaidService raidService;

    /**
     * The null check and the creation run under the class lock, so concurrent first calls build
     * one instance and subscribe to events once.
     */
    public static ShelfConfigManagerImpl getInstance() {
        synchronized (ShelfConfigManagerImpl.class) {
            if (instance == null) {
                instance = new ShelfConfigManagerImpl();
            }
        }
        return instance;
    }

    protected ShelfConfigManagerImpl() {
        raidMuxerService = RaidMuxerServiceFactory.getRaidMuxerService();
        systemHardwareService = PlatformServiceFactory.getPlatformService();
        raidService = ServiceFactory.getRaidService();

        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        EventService.getInstance().subscribe(this, filter, null);
    }

    @Override
    public void accept(Event event, Object handback) {
        // The constructor's filter selects only HA_BECOME_PRIMARY; any other type falls to the
        // empty default and is ignored.
        final EventType type = event.getType();
        switch (type) {
        case HA_BECOME_PRIMARY:
            // The try only writes the starting and started log messages; an exception from them is
            // logged as a start failure and not passed to the event service.
            try {
                Log.log(Log.Message.SERVICE_STARTING, "Got " + type.name() + " event, running "
                        + ShelfConfigManager.class.getSimpleName());
                Log.log(Log.Message.SERVICE_STARTED, ShelfConfigManager.class.getSimpleName());
            } catch (Exception e) {
                Log.log(Log.Message.SERVICE_START_FAILED, ShelfConfigManager.class.getSimpleName(),
                        "Failed to initialize enclosure information for RecoveryManagerService, reason: "
                                + Log.backtrace(e));
            }
            break;
        default:
        }
    }

    @Override
    public void addShelf(String logicalId, boolean overwrite) throws ShelfConfigException, ShelfActivationException {
        // No Ops which directly return success without adding shelf
        logDebugMessage(String.format("Starting adding shelf to VMstore: {logicalId: %s, overwrite: %b}", logicalId,
                overwrite));
        return;
    }

    /**
     * Never returns null. A null list or an empty list gives a new empty list. A failed call is
     * logged and rethrown as a ShelfConfigException.
     */
    private List<Long> getExistingRaidGroupUuids() throws ShelfConfigException {
        // Declared outside the try so the emptiness check below can read it; any exception from
        // the call, including transport errors, becomes a ShelfConfigException with the original
        // as cause.
        RaidGroupList raidGroupList = null;
        try {
            raidGroupList = raidService.raidGetGroupList();
        } catch (Exception e) {
            logger.error("Failed to retrieve the RAID group UUIDs from platform, reason: " + e.toString());
            throw new ShelfConfigException("Failed to retrieve the RAID group UUIDs from platform", e);
        }
        // Example: a UUID list [7, 9] is returned as is, while a null group list or an empty UUID
        // list both yield a new empty ArrayList.
        if (raidGroupList != null && !CollectionUtils.isEmpty(raidGroupList.getUuidList())) {
            return raidGroupList.getUuidList();
        }
        return new ArrayList<Long>();
    }

    @Override
    public List<ShelfConfig> getActivatedShelves() {
        return persistence.getActivatedShelves();
    }

    @Override
    public void deleteShelf(String logicalId) throws ShelfConfigException {
        // The RAID group lookup runs before persistence is touched, so if it fails nothing is
        // deleted and the ShelfConfigException reaches the caller.
        persistence.deleteShelf(logicalId, getExistingRaidGroupUuids());
    }

    @Override
    public boolean isMissingActiveShelves() {
        // Always reports that no active shelves are missing, whatever the persisted or hardware
        // state.
        return false;
    }

    @Override
    public void logDebugMessage(String msg) {
        logRecoveryDebugMessage(msg);
    }

    /**
     * Static, so other code can log with the same prefix without the singleton; a null message is
     * dropped rather than logged as "SHELF-CONFIG-OP: null".
     */
    public static void logRecoveryDebugMessage(String msg) {
        if (msg == null) {
            return;
        }

        msg = "SHELF-CONFIG-OP: " + msg;

        logger.debug(msg);
    }

    @Override
    public AddCapacityErrorInfo expandCapacity(boolean overwrite) throws CapacityExpansionException {
        // Stays null unless the service call returns, so the END_OF_FILE path below hands null to
        // the caller.
        AddCapacityErrorInfo errorInfo = null;
        try {
            errorInfo = systemHardwareService.expandCapacity(overwrite, 0, 0);
            return errorInfo;
        } catch (TTransportException e) {
            // A transport end-of-file is treated as completion of the add: it is logged at debug
            // level and null is returned. Every other transport error type is rethrown the same
            // way as the general case.
            if (TTransportException.END_OF_FILE == e.getType()) {
                logDebugMessage("Completed adding shelf.");
                return errorInfo;
            } else {
                // Uses the exception message when it has visible text and its toString otherwise,
                // so the caller gets a non-blank description.
                String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
                logger.error(e.toString());
                throw new CapacityExpansionException(
                        CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_FAILED, errMsg, false);
            }
        } catch (Exception e) {
            String errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
            logger.error(e.toString());
            throw new CapacityExpansionException(
                    CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_FAILED, errMsg, false);
        }
    }

    @Override
    public List<ExpansionEntry> getExpansionHistory() throws CapacityExpansionException {
        // Stays null when no RAID group exists, so callers get null rather than an empty list in
        // that case.
        List<ExpansionEntry> expansionEntryList = null;
        Long raidGroupUUID = null;
        try {
            // only the history of the first RAID group is fetched
            List<Long> raidGroupUUIDs = getExistingRaidGroupUuids();
            // Only the first UUID in the RAID service's order is used; for [7, 9], group 7's
            // history is fetched and group 9 is ignored.
            if (raidGroupUUIDs != null && !raidGroupUUIDs.isEmpty()) {
                raidGroupUUID = raidGroupUUIDs.get(0);
                ExpansionHistory expansionHistory = raidMuxerService.getExpansionHistory(raidGroupUUID);
                expansionEntryList = expansionHistory.getHistory();
            }
            return expansionEntryList;
        } catch (Exception e) {
            logger.error(e.toString());
            throw new CapacityExpansionException(
                    CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_HISTORY_FETCH_FAILED, e, false);
        }
    }

}
