/*
 * Classifies each VM found while caching one vCenter by whether its UUID already appears among
 * this vCenter's collected VMs or under other managers, then decides whether to cache it and logs
 * a throttled message for the outcome. trackDuplicatesAndUpdateCache runs the steps in order:
 * checkForDuplicateUuid builds a DuplicateUuidSearchResult, addToCache stores only NEW_VM and
 * NO_DUPLICATE_FOUND VMs into vmsOut and the connection's MOR cache, and logDuplicateUuidMessage
 * logs or clears messages. Distinct VMs sharing a UUID across vCenters are recorded in one
 * process-wide DuplicateUuidRepository shared by every detector, which reports a duplicate as
 * validated once both vCenters have reported each other. A timer task in that repository drops
 * UUID entries whose last finding is older than the expiry period.
 */
package com.pelvemex.util.vmware;

import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

class DuplicateUuidDetector {

    /**
     * addToCache caches only NEW_VM and NO_DUPLICATE_FOUND, and logDuplicateUuidMessage has a case
     * for every constant, so a new constant needs a case there or logging throws.
     */
    enum DuplicateUuidSearchResultType {
        DUP_UUID_IN_DIF_VC_FOUND,
        DUP_UUID_IN_DIF_VC_VALIDATED,
        DUP_UUID_SAME_VC,
        DUP_UUID_UNKNOWN_VC,
        SAME_VM_FOUND_IN_ANOTHER_VC,
        SAME_VM_FOUND_IN_SAME_VC,
        NEW_VM,
        NO_DUPLICATE_FOUND
    }

    /**
     * Pairs the classification with whether addToCache stored the VM. It is a non-static inner
     * class, so it can only be created through a detector instance.
     */
    class DuplicateUuidTrackerResult {
        private DuplicateUuidSearchResult searchResult;
        private boolean addedToCache;

        public DuplicateUuidTrackerResult(DuplicateUuidSearchResult searchResult, boolean addedToCache) {
            this.searchResult = searchResult;
            this.addedToCache = addedToCache;
        }

        public DuplicateUuidSearchResult getSearchResult() {
            return searchResult;
        }

        public boolean isAddedToCache() {
            return addedToCache;
        }
    }

    /**
     * Which fields are set depends on where the result is built: NO_DUPLICATE_FOUND carries only
     * the type; repository results set only the type and the other VM and vCenter names; the rest
     * fill all five strings, except NEW_VM, which leaves the other pair null.
     */
    static class DuplicateUuidSearchResult {

        private String uuid;
        private String vmName;
        private String vmmName;
        private String anotherVmmName;
        private String anotherVmName;

        private DuplicateUuidSearchResultType resultType;

        /**
         * Reached only through createResult(t); every name field stays null.
         */
        private DuplicateUuidSearchResult (DuplicateUuidSearchResultType t) {
            this.resultType = t;
        }

        DuplicateUuidSearchResult (DuplicateUuidSearchResultType t, String uuid, String vmName, String vmmName, String anotherVmName, String anotherVmmName) {
            this(t);

            this.uuid = uuid;
            this.vmName = vmName;
            this.vmmName = vmmName;
            this.anotherVmName = anotherVmName;
            this.anotherVmmName = anotherVmmName;
        }


        protected DuplicateUuidSearchResultType getResultType() {
            return this.resultType;
        }




        /**
         * Private, yet the enclosing detector and repository can still call it, because Java gives
         * an outer class access to a nested class's private members; foundDuplicateVm fills these
         * fields through the private setters after construction.
         */
        private String getAnotherVmmName() {
            return anotherVmmName;
        }


        private void setAnotherVmmName(String anotherVmmName) {
            this.anotherVmmName = anotherVmmName;
        }


        private String getAnotherVmName() {
            return anotherVmName;
        }


        private void setAnotherVmName(String anotherVm) {
            this.anotherVmName = anotherVm;
        }


        public String getUuid() {
            return uuid;
        }


        public void setUuid(String uuid) {
            this.uuid = uuid;
        }


        public String getVmName() {
            return vmName;
        }


        public void setVmName(String vm) {
            this.vmName = vm;
        }


        public String getVmmName() {
            return vmmName;
        }


        public void setVmmName(String vmmName) {
            this.vmmName = vmmName;
        }


        @Override
        public String toString() {

            StringBuffer sb = new StringBuffer();
            sb.append("DuplicateUuidSearchResult = { Type: " + this.resultType.toString());
            sb.append(" Uuid: " + uuid);
            sb.append(" VM: " + vmName);
            sb.append(" VMM: " + vmmName);
            sb.append(" Another VM: " + anotherVmName);
            sb.append(" Another VMM: " + anotherVmmName + " }");
            return sb.toString();

        }
    }

    /**
     * The repository receives the detector as parent so that it can build results through these
     * factories.
     */
    private DuplicateUuidSearchResult createResult(DuplicateUuidSearchResultType t) {
        return new DuplicateUuidSearchResult(t);
    }

    private DuplicateUuidSearchResult createResult(DuplicateUuidSearchResultType t, String uuid, String vm, String vmmName, String anotherVm, String anotherVmmName) {
        return new DuplicateUuidSearchResult(t, uuid, vm, vmmName, anotherVm, anotherVmmName);
    }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes. It is the delay argument of every logDaily
     * call except the NEW_VM call, which passes 0.
     */
    private static final long INITIAL_DELAY_FOR_VCACHE_ALERTS = 30 * 60 * 1000;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is both the sweeper's period and, copied into each
     * UuidInfoAcrossVCenters, the age at which a UUID entry expires. It is not final, but the
     * repository reads it only once, so a change takes effect only if made before the repository
     * is created.
     */
    protected static long EXPIRY_PERIOD = 24 * 60 * 60 * 1000; // 24 hours

    // Once cache is started, wait until two hours before starting the sweeper to delete old duplicate entries.
    protected static long INITIAL_DELAY_TO_START_SWEEPER = 2 * 60 * 60 * 1000;

    /**
     * Built on an LRUMap holding at most 2000 entries, which drops the least recently used entry
     * once full; the reset calls below pass formatted message text.
     */
    private DelayLogThrottler delayLogThrotter;

    /**
     * Manager name of the vCenter being cached. It is the finder name in the repository and is
     * compared with managerName() so that this vCenter skips itself.
     */
    private String cacheOwnerManagerName;

    private static Logger logger = Logger.getLogger("vcentercache");

    DuplicateUuidDetector(String cacheOwnerManagerName) {
        this.cacheOwnerManagerName = cacheOwnerManagerName;
        delayLogThrotter = new DelayLogThrottler(new LRUMap(2000));
    }

    /**
     * These hooks are read once, by the DuplicateUuidRepository constructor, from whichever
     * detector first calls getCentralRepoInstance; overriding them in a later detector does not
     * change the running sweeper.
     */
    protected long getInitialSweeperDelay() {
        return DuplicateUuidDetector.INITIAL_DELAY_TO_START_SWEEPER;
    }

    protected long getSweeperPeriodicity() {
        return DuplicateUuidDetector.EXPIRY_PERIOD;
    }

    /**
     * true makes the Timer thread a daemon, so it does not keep the JVM alive.
     */
    protected boolean isSweeperDaemon() {
        return true;
    }

    /**
     * The check must run before addToCache: once the VM is put into vmsOut under its UUID,
     * checkForDuplicateUuid would find that entry and classify the VM against itself. Logging
     * comes last and uses the same result.
     */
    DuplicateUuidTrackerResult trackDuplicatesAndUpdateCache(
            VCenterCacheInstance.VcConnection vc,
            VirtualMachine vm,
            Map<String, VirtualMachine> vmsOut,
            ManagedObjectReference moRef) {
        DuplicateUuidSearchResult searchResult = checkForDuplicateUuid(vm, vmsOut);
        boolean addedToCache = addToCache(searchResult, vc, vmsOut, vm, moRef);
        logDuplicateUuidMessage(searchResult, vm);

        return new DuplicateUuidTrackerResult(searchResult, addedToCache);
    }

    /**
     * Copies the managers reporting this UUID into a new HashSet owned by the caller; the method
     * is protected, so a subclass can supply its own managers.
     */
    protected Set<VirtualMachineManager> findManagers(String vmUuid) {
        return new HashSet<VirtualMachineManager>(getHypervisorMultiplexor().getRealManagersForVM(vmUuid));
    }

    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }


    /**
     * Asks aVmm for a VM with this UUID. If there is none, the result is NO_DUPLICATE_FOUND, which
     * lets the caller go on to the next manager. A different VM (per isSame) is reported to the
     * shared repository, which returns DUP_UUID_IN_DIF_VC_FOUND or DUP_UUID_IN_DIF_VC_VALIDATED.
     * The same VM seen through two vCenters gives SAME_VM_FOUND_IN_ANOTHER_VC and is not recorded
     * in the repository.
     */
    private DuplicateUuidSearchResult handleDuplicateEncounter(VirtualMachineManager aVmm, String vmUuid, VirtualMachine vm, long discoveryTimestamp) {
        DuplicateUuidSearchResult result = createResult(DuplicateUuidSearchResultType.NO_DUPLICATE_FOUND);

        VirtualMachine anotherVm = aVmm.virtualMachineByUuid(vmUuid);
        if(anotherVm != null) {
            String anotherVmName = anotherVm.name();
            String anotherVmmName = aVmm.managerName();
            if(!vm.isSame(anotherVm)){

                // The finder is this detector's vCenter and the place found is aVmm's, so the
                // repository can later match the reverse report made by aVmm's own detector.
                result = DuplicateUuidRepository.getCentralRepoInstance(this).foundDuplicateVm(this,
                        vmUuid, cacheOwnerManagerName, anotherVmmName, anotherVmName, discoveryTimestamp);

            } else {

                logger.info("Found another VM (" + anotherVmName + ") with same UUID (" + vmUuid + ") in different vCenter (" + anotherVmmName + ")."
                        + " Both point to same files on Pelvemex System.");

                // Okay, sometimes, same VM can be found on two different vCenters. In that
                // case the uuids of the VMs match as both VMs point to the same VMware files on Pelvemex System and that's why
                // all of other properties match.
                result = createResult(DuplicateUuidSearchResultType.SAME_VM_FOUND_IN_ANOTHER_VC,
                        vmUuid, vm.name(), vm.getManagerName(), anotherVm.name(), anotherVm.getManagerName());

            }

        }
        return result;
    }

    /**
     * Checks in two stages. First vmsOut, the VMs already collected for this vCenter: a hit gives
     * SAME_VM_FOUND_IN_SAME_VC or DUP_UUID_SAME_VC and the managers are never consulted. Otherwise
     * the managers known for the UUID decide: none gives NEW_VM, only this vCenter gives
     * NO_DUPLICATE_FOUND, and any other vCenter goes through handleDuplicateEncounter.
     */
    public DuplicateUuidSearchResult checkForDuplicateUuid(VirtualMachine vm, Map<String, VirtualMachine> vmsOut) {

        String vmUuid = vm.uuid();

        // Let's check if the vmsOut map has it?
        VirtualMachine earlierAddedVm = vmsOut.get(vmUuid);
        if(earlierAddedVm != null) {

            if(vm.isSame(earlierAddedVm)) {
                return createResult(DuplicateUuidSearchResultType.SAME_VM_FOUND_IN_SAME_VC,
                        vmUuid, vm.name(), cacheOwnerManagerName, earlierAddedVm.name(), cacheOwnerManagerName);
            } else {
                // Okay so we found a different VM with same uuid in same vCenter. This should never happen
                // as, all of the uuids of VMs in a single vCenter are unique. If it happens i.e. if we fond duplicate
                // VM in same vCenter, then this scenario needs to be investigated. Let's just log this for now.

                logger.debug("We found duplicate UUID (" + vmUuid + " in the same vCenter (" + cacheOwnerManagerName + ")");
                return createResult(DuplicateUuidSearchResultType.DUP_UUID_SAME_VC,
                        vmUuid, vm.name(), cacheOwnerManagerName, earlierAddedVm.name(), cacheOwnerManagerName);
            }

        }


        // Let's check if it exists on another manager i.e. vCenter
        Set<VirtualMachineManager> vCenters = findManagers(vmUuid);
        // One timestamp per lookup, shared by every manager checked below, so the repository
        // stores the same last-finding time whichever vCenter matches.
        long discoveryTimestamp = System.currentTimeMillis();
        // An empty set means no manager knows the UUID, which falls through to NEW_VM at the end.
        if (!vCenters.isEmpty()) {

            Iterator<VirtualMachineManager> vCenterIt = vCenters.iterator();

            // If there is only one vm manager for a VM, then there are 2 possibilities,
            // a. Either it is the same vCenter we are digging
            // b. It is another vCenter.
            if(vCenters.size() == 1) {
                // Same vCenter?
                VirtualMachineManager aVmm = vCenterIt.next();
                // The single manager is this vCenter itself, so no other vCenter holds the UUID.
                if (cacheOwnerManagerName.equals(aVmm.managerName())) {
                    return createResult(DuplicateUuidSearchResultType.NO_DUPLICATE_FOUND);
                }

                return handleDuplicateEncounter(aVmm, vmUuid, vm, discoveryTimestamp);

            } else {

                // Example: with managers {self, B, C}, self is skipped; B holding no such VM gives
                // NO_DUPLICATE_FOUND and the loop continues; C holding a different VM returns the
                // repository's result. Only the first outcome other than NO_DUPLICATE_FOUND is
                // returned, so vCenters later in the iteration are not recorded in this pass.
                DuplicateUuidSearchResult currentResult = createResult(DuplicateUuidSearchResultType.NO_DUPLICATE_FOUND);

                while(vCenterIt.hasNext()) {
                    VirtualMachineManager aVmm = vCenterIt.next();

                    // Skip the vcenter, if it belongs to the same vm manager;
                    if (cacheOwnerManagerName.equals(aVmm.managerName())) {
                        continue;
                    }

                    currentResult = handleDuplicateEncounter(aVmm, vmUuid, vm, discoveryTimestamp);
                    if (!currentResult.getResultType().equals(DuplicateUuidSearchResultType.NO_DUPLICATE_FOUND)) {
                        return currentResult;
                    }
                }
                // Reached when every other manager lacked a VM with this UUID.
                return createResult(DuplicateUuidSearchResultType.NO_DUPLICATE_FOUND);
            }

        }

        // For a UUID no manager reports yet, addToCache caches the VM just as for
        // NO_DUPLICATE_FOUND, but its log call uses no delay.
        return createResult(DuplicateUuidSearchResultType.NEW_VM, vmUuid, vm.name(), cacheOwnerManagerName, null, null);
    }

    /**
     * Maps each type to one message passed to logDaily with a null first argument and a delay. The
     * UUID and this VM's name come from vm rather than from searchResult, because repository-built
     * results leave uuid and vmName null.
     */
    void logDuplicateUuidMessage(DuplicateUuidSearchResult searchResult, VirtualMachine vm) {

        String uuid = vm != null ? vm.uuid() : null;

        switch(searchResult.getResultType()) {

        case DUP_UUID_IN_DIF_VC_FOUND: {
            delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_DUP_UUID_IN_DIF_VC_FOUND,
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(),
                    uuid, vm.name(), cacheOwnerManagerName);
            break;
        }

        case DUP_UUID_IN_DIF_VC_VALIDATED: {
            delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_DUP_UUID_IN_DIF_VC_VALIDATED,
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(),
                    uuid, vm.name(), cacheOwnerManagerName);
            break;
        }

        case DUP_UUID_SAME_VC: {
            // When logDaily returns null, the support message is also written directly through
            // Log.log, outside the throttler.
            String messageLogged = delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_DUP_UUID_SAME_VC,
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(), uuid, vm.name());
            if(messageLogged == null) {
                Log.log(Message.VCACHE_SAME_VM_UUID_DETECTED_SUPPORT,
                        new Object[]{ searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(), uuid, vm.name() } );
            }
            break;
        }
        case DUP_UUID_UNKNOWN_VC: {
            // Unlike the other cases, this uses the result's own uuid and VM names instead of
            // values from vm.
            delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_DUP_UUID_UNKNOWN_VC,
                    searchResult.getVmName(), searchResult.getUuid(), searchResult.getAnotherVmName());
            break;
        }

        case SAME_VM_FOUND_IN_ANOTHER_VC: {
            delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_SAME_VM_FOUND_IN_ANOTHER_VC,
                    vm.name(), cacheOwnerManagerName, uuid, searchResult.getAnotherVmName(), searchResult.getAnotherVmmName());
            break;
        }

        case SAME_VM_FOUND_IN_SAME_VC: {
            delayLogThrotter.logDaily(null, INITIAL_DELAY_FOR_VCACHE_ALERTS, Message.VCACHE_SAME_VM_FOUND_IN_SAME_VC,
                    vm.name(), cacheOwnerManagerName, uuid);
            break;
        }

        case NEW_VM: {
            // Whenever the vCenter cache is started, all these msgs will be logged. So better don't delay logging.
            delayLogThrotter.logDaily(null, 0L, Message.VCACHE_NEW_VM,
                    vm.name(), uuid, cacheOwnerManagerName);
            break;
        }

        // Each key is rebuilt with getFormattedMessage from the same message and argument order as
        // the matching logDaily call above, so an edit to either one must be mirrored in the
        // other.
        case NO_DUPLICATE_FOUND: {
            // Just clear the msgs, and do not log anything.
            delayLogThrotter.reset(Message.VCACHE_DUP_UUID_IN_DIF_VC_FOUND.getFormattedMessage(
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(),
                    uuid, vm.name(), cacheOwnerManagerName));
            delayLogThrotter.reset(Message.VCACHE_DUP_UUID_IN_DIF_VC_VALIDATED.getFormattedMessage(
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(),
                    uuid, vm.name(), cacheOwnerManagerName));
            delayLogThrotter.reset(Message.VCACHE_DUP_UUID_SAME_VC.getFormattedMessage(
                    searchResult.getAnotherVmName(), searchResult.getAnotherVmmName(),
                    uuid, vm.name()));
            delayLogThrotter.reset(Message.VCACHE_DUP_UUID_UNKNOWN_VC.getFormattedMessage(
                    searchResult.getVmName(), searchResult.getUuid(), searchResult.getAnotherVmName()));
            delayLogThrotter.reset(Message.VCACHE_SAME_VM_FOUND_IN_ANOTHER_VC.getFormattedMessage(
                    vm.name(), cacheOwnerManagerName, uuid, searchResult.getAnotherVmName(), searchResult.getAnotherVmmName()));
            delayLogThrotter.reset(Message.VCACHE_SAME_VM_FOUND_IN_SAME_VC.getFormattedMessage(
                    vm.name(), cacheOwnerManagerName, uuid));

            delayLogThrotter.reset(Message.VCACHE_NEW_VM.getFormattedMessage(vm.name(), uuid, cacheOwnerManagerName));
            // return instead of break has the same effect here, since nothing follows the switch.
            return;
        }

        // Every current type has a case above, so only a constant added without a case reaches
        // this.
        default:
            throw new IllegalArgumentException(searchResult.getResultType().toString());

        }

    }

    /**
     * Returns true only for NEW_VM and NO_DUPLICATE_FOUND, after storing the VM. Every duplicate
     * or same-VM outcome leaves vmsOut and the MOR cache untouched, so within one vCenter the
     * first VM cached under a UUID is the one kept.
     */
    boolean addToCache(DuplicateUuidSearchResult searchResult,
            VCenterCacheInstance.VcConnection vc,
            Map<String, VirtualMachine> vmsOut,
            VirtualMachine vm, ManagedObjectReference moRef) {

        boolean addedToCache = false;

        switch(searchResult.getResultType()) {

        case NEW_VM:
        case NO_DUPLICATE_FOUND:
            addedToCache = true;
            addToCacheImpl(vc, vmsOut, vm, moRef);
            break;
        case SAME_VM_FOUND_IN_SAME_VC:
        case SAME_VM_FOUND_IN_ANOTHER_VC:
        case DUP_UUID_IN_DIF_VC_FOUND:
        case DUP_UUID_IN_DIF_VC_VALIDATED:
            break;
        case DUP_UUID_SAME_VC:
        case DUP_UUID_UNKNOWN_VC:
            break;
        default:
            break;
        }

        return addedToCache;
    }


    /**
     * Writes vmsOut and the connection's MOR cache under the same UUID key; put replaces any
     * earlier vmsOut entry for that key.
     */
    void addToCacheImpl(
            VCenterCacheInstance.VcConnection vc,
            Map<String, VirtualMachine> vmsOut,
            VirtualMachine vm, ManagedObjectReference moRef) {
        vmsOut.put(vm.uuid(), vm);
        vc.insertIntoMorCache(vm.uuid(), moRef);
        logger.trace("added vm to cache with key:" + vm.uuid());
    }

    /*
     * Singleton class to maintain the set of Uuid -> { Vcs, where each Vc -> { Vc -> { finder says, it finds him } } }
     * to duplicate Uuid that come across during vCenter caching.
     * uuidMap
     *      - maintains within it for every uuid, a list of cachers and their findings
     */
    protected static class DuplicateUuidRepository {

        /**
         * Process-wide instance; volatile, so the unsynchronized first check in
         * getCentralRepoInstance sees a fully constructed repository.
         */
        private static volatile DuplicateUuidRepository centralUuidRepo = null;

        /**
         * Guards creation only; once the repository exists, lookups never take this lock.
         */
        private static Object repoCreationLock = new Object();

        /**
         * Maps each UUID to what each finder vCenter has reported for it. It is a
         * ConcurrentHashMap, so foundDuplicateVm can use putIfAbsent while the sweeper removes
         * entries.
         */
        private Map<String, UuidInfoAcrossVCenters> uuidMap;
        private long expiryPeriod;
        private Timer sweeperTimer;

        /**
         * Double-checked creation. dud is used only by the call that constructs the repository,
         * which takes its sweeper delay, period and daemon flag; later callers get the existing
         * instance whatever detector they pass.
         */
        protected static DuplicateUuidRepository getCentralRepoInstance(DuplicateUuidDetector dud) {
            if(centralUuidRepo == null ) {
                synchronized(repoCreationLock) {
                    // Lock is to make sure we don't start two sweeper threads.
                    if (centralUuidRepo == null) {
                        centralUuidRepo = new DuplicateUuidRepository(dud);
                    }
                }
            }
            return centralUuidRepo;
        }


        /**
         * Returns false without doing anything while no repository exists.
         */
        protected static boolean stopCentralSweeper() {
            boolean result = false;
            if(centralUuidRepo != null) {
                result = centralUuidRepo.stopSweeper();
            }
            return result;
        }


        /**
         * Timer.schedule with a delay and a period runs the Sweeper first after
         * getInitialSweeperDelay (2 hours by default) and then every period (24 hours by default),
         * each interval measured from the previous run's actual start.
         */
        private DuplicateUuidRepository(DuplicateUuidDetector dud) {
            this.uuidMap = new ConcurrentHashMap<String, UuidInfoAcrossVCenters>();
            this.expiryPeriod = dud.getSweeperPeriodicity();
            this.sweeperTimer = new Timer(dud.isSweeperDaemon());
            this.sweeperTimer.schedule(new Sweeper(this), dud.getInitialSweeperDelay(), this.expiryPeriod);
            logger.info("Created central DuplicateUuidRepository with initialDelayToStartSweeper: " + dud.getInitialSweeperDelay() +
                     " periodicityOfSweepr: " + this.expiryPeriod + " and started Sweeper");
        }

        /**
         * Cancels the timer only while no UUID is tracked, returning true; otherwise it returns
         * false and the timer keeps running. purge removes the cancelled tasks from the timer's
         * queue.
         */
        protected boolean stopSweeper() {
            boolean result = false;
            if(this.uuidMap.isEmpty()){
                this.sweeperTimer.cancel();
                this.sweeperTimer.purge();
                logger.debug("Sweeper is empty, stopped it.");
                result = true;
            } else {
                logger.debug("Sweeper is not empty, will not stop sweeper");
            }
            return result;
        }

        private Map<String, UuidInfoAcrossVCenters> getMap() {
            return this.uuidMap;
        }

        /**
         * Records that finderVcName found this UUID in nameOfVcWhereWeFindAnother, refreshes the
         * entry's timestamp, then classifies. Example: vCenter A finds UUID U also in B, giving U
         * -> {A: [B]} and FOUND; later B's detector finds U in A, giving {A: [B], B: [A]}, and
         * because A's findings include B the result is VALIDATED. Only the other VM and vCenter
         * names are set on the returned result.
         */
        private DuplicateUuidSearchResult foundDuplicateVm(DuplicateUuidDetector parent, String vmUuid,
                String finderVcName, String nameOfVcWhereWeFindAnother, String anotherVmName, long timestamp) {

            logger.debug("vmUuid: " + vmUuid + " finderVcName: " + finderVcName + " uuidMap: " + this.uuidMap);

            UuidInfoAcrossVCenters allFinderInfo = this.uuidMap.get(vmUuid);

            if(allFinderInfo == null) {
                allFinderInfo = new UuidInfoAcrossVCenters(this.expiryPeriod);
                // Two callers may both find no entry; putIfAbsent lets one entry win and the other
                // caller adopt it, so no finding is lost to a replaced entry.
                UuidInfoAcrossVCenters existingInfo = this.uuidMap.putIfAbsent(vmUuid, allFinderInfo);
                if(existingInfo != null) {
                    allFinderInfo = existingInfo;
                }
                logger.debug("Created allFinderInfo: " + allFinderInfo + " for vmUuid: " + vmUuid);
            }

            // create true stores an empty finding set for a finder reporting this UUID for the
            // first time.
            UuidInfoByFinder finderInfo = allFinderInfo.getFinderInfo(finderVcName, true);

            finderInfo.foundVmIn(nameOfVcWhereWeFindAnother);
            // The timestamp belongs to the UUID, not to a finder, so a report from any finder
            // postpones expiry of every finder's data for that UUID.
            allFinderInfo.updateTimestamp(timestamp);

            if(validateDuplicate(vmUuid, allFinderInfo, finderVcName)) {
                DuplicateUuidSearchResult r2 = parent.createResult(DuplicateUuidSearchResultType.DUP_UUID_IN_DIF_VC_VALIDATED);
                r2.setAnotherVmmName(nameOfVcWhereWeFindAnother);
                r2.setAnotherVmName(anotherVmName);
                return r2;
            }

            DuplicateUuidSearchResult r2 = parent.createResult(DuplicateUuidSearchResultType.DUP_UUID_IN_DIF_VC_FOUND);
            r2.setAnotherVmmName(nameOfVcWhereWeFindAnother);
            r2.setAnotherVmName(anotherVmName);
            return r2;
        }

        // A duplicate is validated when another finder has also found the VM in the current finder's vCenter.
        private boolean validateDuplicate(String uuid, UuidInfoAcrossVCenters info, String curentFinderVc) {

            boolean result = false;

            Set<String> allFinders = info.getAllFinders();

            // A Hashtable key set is a view whose iteration must hold the table's own lock;
            // synchronizing on finderMap keeps getFinderInfo's puts out while the loop runs.
            synchronized(info.finderMap) {
                if(!allFinders.isEmpty()) {
                    for(String aFinder : allFinders) {
                        // Ignore the finder info of the current finder.
                        if(aFinder.equals(curentFinderVc)) {
                            continue;
                        }
                        UuidInfoByFinder aFinderInfo = info.getFinderInfo(aFinder);
                        // Finder names and vCenter names are the same manager names, so this asks
                        // whether another finder has found the UUID in the current finder's own
                        // vCenter.
                        if(aFinderInfo.isVcPresent(curentFinderVc)) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Per-UUID record holding one UuidInfoByFinder for each vCenter that reported the UUID,
         * plus the time of the latest report.
         */
        private class UuidInfoAcrossVCenters {

            private Map<String, UuidInfoByFinder> finderMap;

            /**
             * Zero until updateTimestamp is first called; each report then overwrites it.
             */
            private long mostRecentFinding; // To check if this has expired.
            private long expiryPeriod;

            private UuidInfoAcrossVCenters(long expirationValue) {
                finderMap = new Hashtable<String, UuidInfoByFinder>();
                expiryPeriod = expirationValue;
                logger.debug("Constructed UuidInfoAcrossVCenters with expiryPeriod as " + expiryPeriod);
            }

            /**
             * Returns null for an unknown finder unless create is true, in which case an empty
             * record is stored and returned.
             */
            private UuidInfoByFinder getFinderInfo(String finder, boolean create) {

                logger.debug("Finders (in): " + this.finderMap.keySet());

                UuidInfoByFinder result = this.finderMap.get(finder);

                if(result == null && create) {
                    result = new UuidInfoByFinder();
                    this.finderMap.put(finder, result);
                }

                return result;
            }

            private UuidInfoByFinder getFinderInfo(String finder) {
                return this.finderMap.get(finder);
            }

            /**
             * A live view backed by finderMap, not a copy; iterate it only while holding
             * finderMap's lock, as validateDuplicate does.
             */
            private Set<String> getAllFinders() {
                return this.finderMap.keySet();
            }

            private void updateTimestamp(long t) {
                this.mostRecentFinding = t;
            }

            /**
             * Expired once more than expiryPeriod has passed since the latest finding. Example
             * with a 24-hour period and the last finding at T: a sweep at T+23h keeps the entry
             * and one at T+25h removes it; at exactly T+24h it is not yet expired, because the
             * comparison is strict.
             */
            private boolean isExpired() {

                if((this.mostRecentFinding + this.expiryPeriod) < System.currentTimeMillis()) {
                    return true;
                }

                return false;
            }

            @Override
            public String toString() {
                StringBuffer sb = new StringBuffer();

                sb.append("mostRecentFinding: " + this.mostRecentFinding + "\n");
                sb.append("expiryPeriod: " + this.expiryPeriod + "\n");

                // Same locking rule as for getAllFinders, since this iterates the key set.
                synchronized(this.finderMap) {
                    for(String aFinder : this.finderMap.keySet()) {
                        sb.append(" finder: " + aFinder + " value: " + this.finderMap.get(aFinder));
                    }
                }

                return sb.toString();
            }
        }

        /**
         * Names of the vCenters in which one finder found a VM with this UUID.
         */
        private class UuidInfoByFinder {

            // Names of the vCenters in which the finder found a VM with this uuid.
            private Set<String> foundInVcNames;

            private UuidInfoByFinder() {
                // A sorted concurrent set: adding the same name twice keeps one copy, and a null
                // name is rejected with NullPointerException.
                this.foundInVcNames = new ConcurrentSkipListSet<String>();
            }


            private void foundVmIn(String vcName) {
                this.foundInVcNames.add(vcName);
            }

            /**
             * The argument is compared against vCenter names; validateDuplicate passes a finder
             * name, which matches because finders and vCenters share manager names.
             */
            private boolean isVcPresent(String finderName) {
                return this.foundInVcNames.contains(finderName);
            }

            @Override
            public String toString() {
                return this.foundInVcNames.toString();
            }

        }


        /**
         * Holds the map rather than the repository; each run removes the UUID entries whose
         * isExpired returns true.
         */
        protected class Sweeper extends TimerTask {

            private Map<String, UuidInfoAcrossVCenters> uuidMapRef;

            protected Sweeper(DuplicateUuidRepository repo) {
                this.uuidMapRef = repo.getMap();
            }

            @Override
            public void run() {

                logger.debug("Sweeper running.");
                // A ConcurrentHashMap key set iterates without ConcurrentModificationException and
                // allows removal during the loop; entries added meanwhile may or may not be
                // visited.
                Set<String> uuids = this.uuidMapRef.keySet();
                logger.debug("KeySet: " + uuids);

                if(uuids != null && !uuids.isEmpty()) {

                    UuidInfoAcrossVCenters inforAcrossVcForThaUuid;

                    for(String aUuid : uuids) {
                        // The re-fetch returns null if the entry was removed after the key was
                        // read, hence the null check.
                        inforAcrossVcForThaUuid = this.uuidMapRef.get(aUuid);
                        if(inforAcrossVcForThaUuid != null && inforAcrossVcForThaUuid.isExpired()) {
                            UuidInfoAcrossVCenters removedInfo = this.uuidMapRef.remove(aUuid);
                            logger.debug("Removed expired tracking info: " + removedInfo + " for uuid: " + aUuid);
                        }
                    }
                }

            }

        }
    }
}
