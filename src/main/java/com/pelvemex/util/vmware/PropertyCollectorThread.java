/*
 * Runs a long-lived loop against one vCenter's property collector that keeps a local view of
 * datastores, their VMs and mounted hosts in step with vCenter, and turns property changes into
 * VMware events for the owning VmwareVCenterAdv. run logs in and creates two filters: one over the
 * cached appliance datastores, traversing to their VMs and, unless tag collection is off, the
 * custom fields manager; the other over every Datastore under the root folder. It then calls
 * waitForUpdatesEx with the last version string, and getPropertyUpdates merges truncated batches
 * before handleUpdate dispatches them by object type. A full sync requested through
 * setFullSyncStarted is picked up at the top of a loop pass, and finishFullSyncOnRequest releases
 * a semaphore that waitUntilFullSyncUpdatesReceived waits on. Any failure other than a socket read
 * timeout ends the thread, is stored as the full-sync error and clears isReady.
 */
package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.db.transactions.UpdateHypervisorManagerConfig;
import com.pelvemex.event.EventType;
import com.pelvemex.event.vmware.VmwareEntityRenameEvent;
import com.pelvemex.event.vmware.VmwareQueryVmsEvent;
import com.pelvemex.event.vmware.VmwareReConfigureVmEvent;
import com.pelvemex.event.vmware.VmwareVMCustomFieldDefEvent;
import com.pelvemex.event.vmware.VmwareVMHostChangeEvent;
import com.pelvemex.event.vmware.VmwareVMInventoryPathChangeEvent;
import com.pelvemex.event.vmware.VmwareVMOutEvent;
import com.pelvemex.event.vmware.VmwareVMPowerStateEvent;
import com.pelvemex.event.vmware.VmwareVMSnapshotEvent;
import com.pelvemex.event.vmware.VmwareVMTagEvent;
import com.pelvemex.event.vmware.VmwareVMTemplateEvent;
import com.pelvemex.job.JobService;
import com.pelvemex.log.AlertMessage;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.LimitedLoggingDelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.VasaUtil;
import com.pelvemex.util.vmware.VCenterCacheInstance.VcConnection;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManager.ConnectionError;
import com.pelvemex.vm.VirtualMachineManager.InvalidCredentials;
import com.pelvemex.vm.VirtualMachineManager.RefreshError;
import com.pelvemex.vm.vcenter.VmwareEventHandler;
import com.pelvemex.vm.vcenter.VmwareVCenterAdv;
import com.vmware.vim25.ArrayOfCustomFieldDef;
import com.vmware.vim25.ArrayOfCustomFieldValue;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.InvalidCollectorVersion;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.ContainerView;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.ViewManager;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Public methods such as isReady, setFullSyncStarted and waitUntilFullSyncUpdatesReceived work
 * through the two atomic flags and the semaphore, while the other fields are read and written by
 * run and the handlers it calls.
 */
public class PropertyCollectorThread implements Runnable {

    /**
     * Logs under the shared "vcentercache" category rather than the class name, so output goes
     * wherever that category is routed.
     */
    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * The %s is filled with the vCenter hostname in dumpVmCache, so each vCenter gets its own
     * hourly throttle key.
     */
    private static final String LOG_THROTTLER_DUMP_VM_CACHE_KEY_FORMAT = "Hourly_VM_dump_vCenter_%s";

    /**
     * Paths ending in this suffix, compared case-insensitively, are left out of both the old and
     * the new file sets in vmFileChangeTaskHandler, so a change to log files alone never queues a
     * reconfigure.
     */
    private static final String LOG_FILE_EXT = ".log";

    private VmwareVCenterAdv vmwareVCenterAdv;
    private VCenterCacheInstance vcc;
    /**
     * Either the throttler the multiplexor already holds for this manager or a new one; run uses
     * its notice key to report connection errors as a delayed notice, and falls back to an alert
     * when the notice is not logged.
     */
    private DelayLogThrottler delayLogThrotter;

    /**
     * Counts alerts that recordFailure actually logged; resetDelayThrottlerKeys sets it back to
     * zero after a loop pass while ready.
     */
    private int alertCount = 0;

    /**
     * Local IP addresses taken from the cache instance; a NAS datastore whose remote host resolves
     * to one of them is treated as on the appliance.
     */
    private Set<String> datastoreIPSet;
    /**
     * Used for waiting only in test mode; otherwise it is assigned from the service instance,
     * while waitForUpdates goes through the connection's own VIM service.
     */
    private VimPortType vimPort;
    private PropertyCollector propertyCollector;

    /**
     * Built by propSpecConfiguration or its no-tag variant and reused both for the main filter and
     * for each filter added for a newly found appliance datastore.
     */
    private PropertySpec propertySpecs[];
    /**
     * Starting objects of the main filter; cleared and rebuilt on each initialization and appended
     * to by buildNewDatastoreCacheObject.
     */
    private List<ObjectSpec> objectSpecs = Lists.newArrayList();
    private PropertyFilterSpec propertyFilterSpec;

    /**
     * Every filter created on the collector; reconfigurePropertyCollector destroys and clears them
     * before a rebuild.
     */
    private List<PropertyFilter> propertyFilters = Lists.newArrayList();

    /**
     * Version token passed to waitForUpdatesEx; reset to empty whenever the filters are built and
     * when a full sync starts, and finishFullSyncOnRequest treats a blank value as a refresh that
     * did not complete.
     */
    private String updateVersion = "";
    /**
     * Set only by setVimPort; it switches waitForUpdates to the injected port, lets the loop block
     * on waitForUpdateRun, and keeps initializeMorsFromVcenterCache from overwriting the shared
     * maps, the provider and vimPort.
     */
    private boolean dummyPCforTest = false;

    private CustomFieldDefinitionProvider cfdProvider;

    /**
     * False until the first update batch is handled, and set false again by propagateException;
     * while false, handleUpdate only collects touched VMs for one query-all event.
     */
    private AtomicBoolean isReady = new AtomicBoolean(false);
    /**
     * Set from outside through setFullSyncStarted and read at the top of every loop pass;
     * finishFullSyncOnRequest clears it.
     */
    private AtomicBoolean fullSyncRequested = new AtomicBoolean(false);
    /**
     * True from the loop pass that picks up a full-sync request until finishFullSyncOnRequest runs
     * at the end of that pass; only the run thread changes it.
     */
    private boolean updatesForFullSync = false;
    /**
     * Receives a permit each time finishFullSyncOnRequest ends a full sync or sees an error;
     * setFullSyncStarted drains leftover permits before a new request.
     */
    private Semaphore fullSyncUpdatesReceived = new Semaphore(0);

    @VisibleForTesting
    public Semaphore waitForUpdateRun = null;

    /**
     * Custom field key to name mapping as seen in CustomFieldsManager updates, guarded by its own
     * monitor; it lets an assign on a known key be reported as a rename with the old name.
     */
    private HashMap<Integer, String> customFieldDefMap = new HashMap<Integer, String>();

    /**
     * Registers the throttlers at construction, so getHypervisorMultiplexor and managerName must
     * already work here; no vCenter call is made until run.
     */
    public PropertyCollectorThread(VmwareVCenterAdv vmwareVCenter) {
        this.vmwareVCenterAdv = vmwareVCenter;
        this.vcc = vmwareVCenter.getVcc();
        registerDelayThrottlerAndMessageKeys();
    }

    /**
     * Clears any previous full-sync error, names the thread after the vCenter host, and throws
     * RefreshError when the job service is not ready, which run reports as an internal error
     * before the thread ends.
     */
    private void init() throws VirtualMachineManager.RefreshError, InvalidProperty, RuntimeFault, RemoteException {
        vmwareVCenterAdv.setFullSyncRefreshError(null);
        Thread.currentThread().setName("PropertyCollector-" + vcc.getVCenterHostname());

        if (!JobService.getInstance().isReady()) {
            logger.info("skip refresh, JobService is not ready.");
            throw new VirtualMachineManager.RefreshError("JobService is not ready.");
        }

        logger.debug("login to vCenter and initialize propertyCollector");
        initializePropertyCollector();
    }

    @Override
    public void run() {
        Throwable refreshError = null;
        try {
            init();

            WaitOptions options = new WaitOptions();
            // The same property, 15 seconds by default, also sets the socket read timeout in
            // waitForUpdates; a read timeout is handled below as a plain retry.
            options.setMaxWaitSeconds(
                    Constants.getAsInt("pelvemex.vcentercache.propertycollector.wait.timeout.in.sec", 15));

            // Now that the list is built, probe the property collector for
            // updates.
            while (true) {
                // Runs before every poll, so a full-sync request made while a wait is in progress
                // takes effect on the following waitForUpdatesEx call.
                initializeFullSyncOnRequest();
                try {
                    // Wait on a lock instead of the blocking vim query
                    if (dummyPCforTest && waitForUpdateRun != null) {
                        waitForUpdateRun.acquire();
                    }
                    // Retrieve all the updates starting from updateVersion
                    // revision from Vcenter.
                    // It is possible that vCenter responds back with just first
                    // set of updates.
                    // In that case, pass the prevVersion to the vCenter again
                    // to receive all the changes.
                    UpdateSet update = getPropertyUpdates(options);
                    // A null result means no filter set came back; getPropertyUpdates may still
                    // have moved updateVersion forward.
                    if (update != null) {
                        handleUpdate(update.getFilterSet());
                    }
                    // Once ready, every pass logs the VM cache size at most hourly and resets the
                    // connection-error notice key, so a later connection failure starts its notice
                    // delay from zero.
                    if (isReady()) {
                        dumpVmCache(true, "propertyCollectorThread::run()");
                        resetDelayThrottlerKeys();
                    }
                } catch (RemoteException e) {
                    // This is normal behavior, just retry
                    if (e.detail instanceof SocketTimeoutException) {
                        // During a full sync with inventory already present, a timeout is logged
                        // every ten minutes with a backtrace; any other timeout is logged hourly
                        // without one.
                        if (updatesForFullSync && vmwareVCenterAdv.hasInventory()) {
                            LogThrottler.logEveryTenMins(Message.VCACHE_PROPERTY_COLLECTOR_FULLREFRESH_TIMEOUT,
                                    vcc.getCredentialsProvider().getVCenterHostname(), Log.backtrace(e));
                        } else {
                            LogThrottler.logHourly(Message.VCACHE_WAITFORUPDATE_TIMEOUT,
                                    vcc.getCredentialsProvider().getVCenterHostname());
                        }
                        // The finally block below still runs on this continue, so a pass that
                        // times out can end a full sync.
                        continue;
                    } else {
                        // Any other remote failure leaves the loop and reaches the outer handlers,
                        // which end the thread.
                        throw e;
                    }
                } catch (Throwable t) {
                    throw t;
                } finally {
                    // Runs after every pass with a null error, so a full sync lasts a single pass:
                    // the pass after the request ends it, and marks it complete only if a version
                    // is held; a pass that times out right after the version was emptied ends the
                    // request without marking completion.
                    finishFullSyncOnRequest(refreshError);
                }
            }
        } catch (InvalidCredentials ic) {
            // recordFailure uses the first argument as its LogThrottler key; the manager name also
            // fills the message text.
            recordFailure(Message.VCACHE_REFRESH_CREDENTIAL_ERROR, vmwareVCenterAdv.managerName(),
                    vmwareVCenterAdv.managerName());
            // refreshError is still null here, so the caught error is recorded and the finally
            // block hands it to finishFullSyncOnRequest.
            refreshError = (refreshError == null) ? ic : refreshError;
            // propagateException clears isReady and throws, so the return below is not reached,
            // but the finally block still runs before the exception leaves run.
            propagateException(ic);
            return;
        } catch (ConnectionError ce) {
            // The notice key was registered in registerDelayThrottlerAndMessageKeys with a delay
            // of vc.connection.error.notice.delay.minutes and is reset on every ready pass, so a
            // notice covers errors that persist past that delay.
            String messageLogged = delayLogThrotter.log(Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier(), vmwareVCenterAdv.managerName());
            if (messageLogged == null) {
                // Not logged as a notice, so record the failure as an alert
                recordFailure(Message.VCACHE_REFRESH_CONNECTION_ERROR, vmwareVCenterAdv.managerName(),
                        vmwareVCenterAdv.managerName());
            }
            refreshError = (refreshError == null) ? ce : refreshError;
            propagateException(ce);
            return;
        } catch (RefreshError re) {
            // Refresh errors, including a JobService that is not ready or a NotReadyException from
            // datastore classification, are reported with the internal-error message.
            recordFailure(Message.VCACHE_REFRESH_INTERNAL_ERROR, vmwareVCenterAdv.managerName());
            refreshError = (refreshError == null) ? re : refreshError;
            propagateException(re);
            return;
        } catch (Throwable t) {
            // Any other failure, including the RuntimeException wrapping an unexpected error, also
            // ends the thread after being recorded as internal.
            recordFailure(Message.VCACHE_REFRESH_INTERNAL_ERROR, vmwareVCenterAdv.managerName());
            refreshError = (refreshError == null) ? t : refreshError;
            propagateException(t);
        } finally {
            // Runs on every exit path; with an error it stores that error as the full-sync refresh
            // error and releases a semaphore permit, so a caller in
            // waitUntilFullSyncUpdatesReceived is not left waiting for its full timeout.
            finishFullSyncOnRequest(refreshError);
            if (refreshError != null) {
                logger.error("Property collector thread for vCenter " + vmwareVCenterAdv.managerName()
                        + " threw " + refreshError.toString() + ", so exiting the thread");
            } else {
                logger.info("Property collector thread for vCenter " + vmwareVCenterAdv.managerName()
                        + " now exiting");
            }
            propertyFilters.clear();
        }
    }

    /**
     * Marks the thread not ready so isReady reports false to callers, then rethrows the cause
     * wrapped in an unchecked exception, which is what ends run.
     */
    private void propagateException(Throwable t) {
        isReady.set(false);
        throw new RuntimeException(t);
    }

    /**
     * The order matters: initializeMorsFromVcenterCache logs in and assigns propertyCollector,
     * which both the datastore container-view filter and the main filter then use, and objectSpecs
     * must be rebuilt before the main filter spec reads them.
     */
    private void initializePropertyCollector() throws InvalidProperty, RuntimeFault, RemoteException, RefreshError {
        CrashpointManagerImpl.getInstance()
                .debugPoint("com.pelvemex.util.vmware.PropertyCollectorThread#DelayFullSyncRefreshForTimeout");
        List<ManagedObjectReference> surveillantMORList = initializeMorsFromVcenterCache(false);
        initializeDatastoreContainerView();
        objectSpecConfiguration(surveillantMORList);
        // With tag collection disabled only the core VM properties are watched, and the custom
        // fields manager is in neither the object list nor the property specs.
        if (Constants.getTagCollectionDisable()) {
            propSpecConfigurationWithoutTagCollection();
        } else {
            propSpecConfiguration();
        }

        propertyFilterSpec = new PropertyFilterSpec();
        // With no watched objects no main filter is created and only the all-datastores filter
        // remains, so new appliance datastores can still be found.
        if (!objectSpecs.isEmpty()) {
            propertyFilterSpec.setObjectSet(objectSpecs.toArray(new ObjectSpec[1]));
            propertyFilterSpec.setPropSet(propertySpecs);
            // partialUpdates is false for the main filter, so changed VM properties arrive as
            // whole values; the datastore filters use true.
            propertyFilters.add(propertyCollector.createFilter(propertyFilterSpec, false));
        }
        // An empty version makes the next wait start a new sequence for the freshly created
        // filters.
        updateVersion = "";
    }

    /**
     * Adds a filter that watches host and info of every Datastore under the root folder,
     * recursively, so datastores that are not yet cached are reported and can be classified by
     * handleDatastoreUpdates.
     */
    private void initializeDatastoreContainerView() throws RuntimeFault, RemoteException, RefreshError {
        VcConnection conn = vcc.useConnection();
        try {
            ViewManager viewMgr = conn.getServiceInstance().getViewManager();
            ContainerView cView = viewMgr.createContainerView(conn.getServiceInstance().getRootFolder(),
                    new String[] { "Datastore" }, true);

            PropertyFilterSpec fSpec = new PropertyFilterSpec();

            // Configure the view to start from
            ObjectSpec oSpec = new ObjectSpec();
            oSpec.setObj(cView.getMOR());
            // The view object itself is skipped; only the datastores reached through its view
            // property are reported.
            oSpec.setSkip(true);

            // Create a traversal spec to get from the view to the entities
            TraversalSpec tSpec = new TraversalSpec();
            tSpec.setName("traverseDatastores");
            tSpec.setPath("view");
            tSpec.setSkip(false);
            tSpec.setType("ContainerView");
            oSpec.setSelectSet(new SelectionSpec[] { tSpec });

            // Specify the type and properties of interest
            PropertySpec dsSpecs = new PropertySpec();
            dsSpecs.setType("Datastore");
            dsSpecs.setPathSet(new String[] { "host", "info" });

            fSpec.setObjectSet(new ObjectSpec[] { oSpec });
            fSpec.setPropSet(new PropertySpec[] { dsSpecs });
            // Partial updates are requested here, so a mount change can arrive as a single element
            // named like host[...] as well as a whole array; datastoreHostTaskHandler accepts both
            // forms.
            propertyFilters.add(propertyCollector.createFilter(fSpec, true));
        } finally {
            // The borrowed connection is returned even when view or filter creation fails.
            vcc.closeConnection(conn);
        }
    }

    /**
     * Builds the list of objects to watch from the cache's appliance datastores and, as side
     * effects, replaces the datacenter, datastore-to-VM and datastore-to-host maps on
     * VmwareVCenterAdv and reassigns propertyCollector, vimPort and the custom-field provider.
     * Called with a login during initialization and with skipVcenterLogin true when a datastore
     * change only needs the mappings rebuilt.
     */
    private List<ManagedObjectReference> initializeMorsFromVcenterCache(boolean skipVcenterLogin)
            throws RefreshError, InvalidProperty, RuntimeFault, RemoteException {
        if (!skipVcenterLogin) {
            vcc.login(true);
        }
        VcConnection conn = vcc.useConnection();
        try {

            ServiceInstance serviceInstance = conn.getServiceInstance();
            // Get Vcenter uuid if not set
            if (StringUtils.isBlank(vmwareVCenterAdv.getHypervisorUuid())) {
                if (StringUtils.isBlank(vcc.getCredentialsProvider().getVCenterUuid())) {
                    // Get uuid from vCenter.
                    String hypervisorInstanceUuid = serviceInstance.getAboutInfo().instanceUuid;
                    if (StringUtils.isNotBlank(hypervisorInstanceUuid)) {
                        // update vCenterCredentialProvider
                        updateVcenterCredentialProviderWithVcenterUuid(hypervisorInstanceUuid);
                        vmwareVCenterAdv.setHypervisorUuid(hypervisorInstanceUuid);
                    }
                } else {
                    vmwareVCenterAdv.setHypervisorUuid(vcc.getCredentialsProvider().getVCenterUuid());
                }
            }

            vcc.buildVcenterObjects(false);

            datastoreIPSet = vcc.getLocalIps();
            ArrayList<ManagedObjectReference> surveillantMORList = new ArrayList<ManagedObjectReference>();
            // The custom fields manager goes first in the list, so objectSpecConfiguration gives
            // it a plain spec without traversal.
            if (!Constants.getTagCollectionDisable()) {
                // have custom field manager in the list of MOrs.
                surveillantMORList.add(serviceInstance.getCustomFieldsManager().getMOR());
            }
            // The cached datastore list is read under the cache's sync lock; the four maps are
            // built locally and copied into the shared maps afterwards, still under that lock.
            synchronized (vcc.getCacheSyncLock()) {
                Collection<DatastoreCacheObj> datastoreObs = vcc.cachedDatastoreList;
                ArrayList<String> datacenters = new ArrayList<String>();
                Map<String, Set<ManagedObjectReference>> datacenterDatastoreMap = new HashMap<String, Set<ManagedObjectReference>>();
                Map<ManagedObjectReference, Set<ManagedObjectReference>> datastoreVmMap = new HashMap<ManagedObjectReference, Set<ManagedObjectReference>>();
                Map<ManagedObjectReference, Set<ManagedObjectReference>> datastoreHostMap = new HashMap<ManagedObjectReference, Set<ManagedObjectReference>>();
                for (DatastoreCacheObj datastore : datastoreObs) {
                    // Only datastores marked as on the appliance are watched; others remain only
                    // in the cache.
                    if (datastore.isOnAppliance()) {
                        ManagedObjectReference datastoreMor = new ManagedObjectReference();
                        datastoreMor.setType("Datastore");
                        datastoreMor.set_value(datastore.getDatastoreMOR());
                        surveillantMORList.add(datastoreMor);

                        String datacenterMor = datastore.getDatacenterMor();
                        if (datacenterMor != null) {
                            // A list with a contains check keeps each datacenter once, in order of
                            // first appearance.
                            if (!datacenters.contains(datacenterMor)) {
                                datacenters.add(datacenterMor);
                            }

                            ManagedObjectReference dcMOR = new ManagedObjectReference();
                            dcMOR.setType("Datacenter");
                            dcMOR.set_value(datacenterMor);

                            if (datacenterDatastoreMap.get(datacenterMor) == null) {
                                datacenterDatastoreMap.put(datacenterMor, new HashSet<ManagedObjectReference>());
                            }
                            datacenterDatastoreMap.get(datacenterMor).add(datastoreMor);
                        }

                        // Every appliance datastore gets an entry even with no VMs or hosts, so
                        // later lookups by datastore return an empty set rather than null.
                        if (datastoreVmMap.get(datastoreMor) == null) {
                            datastoreVmMap.put(datastoreMor, new HashSet<ManagedObjectReference>());
                        }
                        for (String vm : datastore.getVirtualMachineMors()) {
                            ManagedObjectReference vmMor = new ManagedObjectReference();
                            vmMor.setType("VirtualMachine");
                            vmMor.set_value(vm);
                            datastoreVmMap.get(datastoreMor).add(vmMor);
                        }

                        if (datastoreHostMap.get(datastoreMor) == null) {
                            datastoreHostMap.put(datastoreMor, new HashSet<ManagedObjectReference>());
                        }
                        for (String host : datastore.getMountedHostMors()) {
                            ManagedObjectReference hostMor = new ManagedObjectReference();
                            hostMor.setType("HostSystem");
                            hostMor.set_value(host);
                            datastoreHostMap.get(datastoreMor).add(hostMor);
                        }
                    }
                }

                // The shared maps are cleared and refilled in place rather than replaced, so
                // callers holding these map objects see the new contents; in test mode they are
                // left as they are.
                if (!dummyPCforTest) {
                    vmwareVCenterAdv.getDatacenters().clear();
                    vmwareVCenterAdv.getDatacenters().addAll(datacenters);

                    vmwareVCenterAdv.getDatacenterDatastoreMap().clear();
                    vmwareVCenterAdv.getDatacenterDatastoreMap().putAll(datacenterDatastoreMap);

                    vmwareVCenterAdv.getDatastoreVmMap().clear();
                    vmwareVCenterAdv.getDatastoreVmMap().putAll(datastoreVmMap);

                    vmwareVCenterAdv.getDatastoreHostMap().clear();
                    vmwareVCenterAdv.getDatastoreHostMap().putAll(datastoreHostMap);
                }
            }

            // Reassigned on every call, including the rebuilds triggered by datastore changes.
            propertyCollector = serviceInstance.getPropertyCollector();

            logger.debug("vSphere API Version: " + serviceInstance.getAboutInfo().getApiVersion());
            
            if (!dummyPCforTest) {
                this.cfdProvider = new CustomFieldDefinitionProviderImpl();
                this.vimPort = serviceInstance.getServerConnection().getVimService();
            }
            return surveillantMORList;
        } finally {
            vcc.closeConnection(conn);
        }
    }

    /**
     * Writes the uuid into the first stored configuration row for this hostname; with no row
     * nothing is written, and a persistence failure is only logged while the caller still sets the
     * uuid in memory.
     */
    private void updateVcenterCredentialProviderWithVcenterUuid(String vcenterUuid) {
        String hostName = vcc.getCredentialsProvider().getVCenterHostname();
        try {
            List<VcenterConfigSo> vcentersList = new GetVcenterConfig(hostName).execute();
            if (CollectionUtils.isNotEmpty(vcentersList)) {
                VcenterConfigSo vCenterConfigSo = vcentersList.get(0);
                vCenterConfigSo.setHypervisorManagerUuid(vcenterUuid);
                UpdateHypervisorManagerConfig cmd = new UpdateHypervisorManagerConfig(vCenterConfigSo);
                cmd.execute();
            }
        } catch (PersistenceException e) {
            Log.log(Message.DISCOVERY_GET_VCENTER_INFO_FROM_DB, e.getMessage());
        }
    }

    /**
     * Each datastore gets a spec that traverses its vm property, so the VirtualMachine property
     * spec applies to every VM on it; other objects get a plain spec. Null input leaves the list
     * empty.
     */
    private void objectSpecConfiguration(List<ManagedObjectReference> surveillantMORs) {
        if (surveillantMORs == null) {
            logger.debug("no object found.");
        }
        objectSpecs.clear();
        if (surveillantMORs != null) {
            for (int i = 0; i < surveillantMORs.size(); i++) {
                ManagedObjectReference obj = surveillantMORs.get(i);
                ObjectSpec objectSpec = new ObjectSpec();
                objectSpec.setObj(obj);
                if ("Datastore".equals(obj.getType())) {
                    objectSpec.setSelectSet(new SelectionSpec[] { createTraversalSpecWithVm() });
                    objectSpec.setSkip(false);
                }
                objectSpecs.add(objectSpec);
            }
        }
    }

    /**
     * Walks Datastore.vm; with skip false the reached VMs are reported against the VirtualMachine
     * property spec, and with no nested select set the walk stops at the VMs.
     */
    private TraversalSpec createTraversalSpecWithVm() {
        TraversalSpec tSpec = new TraversalSpec();
        tSpec.setName("traverseVM");
        tSpec.setPath("vm");
        tSpec.setSkip(false);
        tSpec.setType("Datastore");
        return tSpec;
    }

    /**
     * Only the core VM paths, with no CustomFieldsManager spec, used when tag collection is
     * disabled.
     */
    private void propSpecConfigurationWithoutTagCollection() {
        propertySpecs = new PropertySpec[1];
        propertySpecs[0] = new PropertySpec();
        propertySpecs[0].setType("VirtualMachine");
        propertySpecs[0].setPathSet(new String[] { "name", "datastore", "config.template", "config.instanceUuid",
                "snapshot", "layoutEx.file", "runtime.powerState", "runtime.host", "parent" });
    }

    /**
     * The first nine paths match the no-tag variant; the hardware, guest and customValue paths are
     * the ones isTagUpdateEvent routes to tag handling, and the second spec watches the field
     * definitions of CustomFieldsManager.
     */
    private void propSpecConfiguration() {
        propertySpecs = new PropertySpec[2];
        propertySpecs[0] = new PropertySpec();
        propertySpecs[0].setType("VirtualMachine");
        propertySpecs[0].setPathSet(new String[] { "name", "datastore", "config.template", "config.instanceUuid",
                "snapshot", "layoutEx.file", "runtime.powerState", "runtime.host", "parent",
                "config.hardware.numCPU", "config.hardware.memoryMB", "guest.guestId", "guest.guestFamily",
                "guest.guestFullName", "guest.ipAddress", "guest.screen.width", "guest.screen.height", "customValue" });

        propertySpecs[1] = new PropertySpec();
        propertySpecs[1].setType("CustomFieldsManager");
        propertySpecs[1].setPathSet(new String[] { "field" });
    }

    /**
     * Starts a full sync once per request: when requested and not already running, it rebuilds
     * every filter if the thread is ready, or keeps the filters from init if not, then empties the
     * version so the next wait begins a new sequence.
     */
    private void initializeFullSyncOnRequest() throws RemoteException, RefreshError {
        if (fullSyncRequested.get() && !updatesForFullSync) {
            if (isReady()) {
                logger.debug("propertyCollector: reconfigure propertyCollector for full-sync request");
                reconfigurePropertyCollector();
            }
            this.updateVersion = "";
            updatesForFullSync = true;
        }
    }

    /**
     * Calls waitForUpdates again while vCenter marks results truncated, concatenating the filter
     * sets into the first UpdateSet and moving updateVersion to each returned version. Example: a
     * reply with 2 filter updates and truncated true, then one with 1 and truncated false, yields
     * one UpdateSet with 3 filter updates and the second reply's version. Returns null when the
     * first reply has no filter set.
     */
    private UpdateSet getPropertyUpdates(WaitOptions options) throws RemoteException, RefreshError {
        UpdateSet returnedUpdate = null;
        while (true) {
            UpdateSet update = waitForUpdates(updateVersion, options);
            if (update == null || update.getFilterSet() == null) {
                logger.debug("No update received from the vcenter. PropertyCollector version is "
                        + (update != null ? update.getVersion() : "null"));
                // No changes happened in the vCenter
                if (update != null) {
                    // A reply without changes can still carry a newer version, which is kept so
                    // the next wait continues from it.
                    updateVersion = update.getVersion();
                }
                break;
            } else {
                String oldVersion = updateVersion;
                updateVersion = update.getVersion();

                if (returnedUpdate == null) {
                    returnedUpdate = update;
                } else {
                    PropertyFilterUpdate filterUpdate[] = returnedUpdate.getFilterSet();
                    // Merging rewrites the public fields of the first reply in place, copying the
                    // earlier filter updates first so their order is kept.
                    returnedUpdate.filterSet = new PropertyFilterUpdate[filterUpdate.length + update.filterSet.length];
                    returnedUpdate.version = update.getVersion();
                    int i = 0;
                    int j;
                    while (i < filterUpdate.length) {
                        returnedUpdate.filterSet[i] = filterUpdate[i];
                        i++;
                    }
                    j = 0;
                    while (j < update.filterSet.length) {
                        returnedUpdate.filterSet[i] = update.filterSet[j];
                        j++;
                        i++;
                    }
                }
                // A null truncated flag counts as not truncated.
                if (update.truncated != null && update.truncated != false) {
                    // Update must be truncated. So query the vCenter
                    // again to receive all the updates.
                    logger.debug("Update for version " + oldVersion + " from vCenter " + vcc.getVCenterHostname()
                            + " is truncated, so querying again from the vCenter to receive all the updates");
                    continue;
                }
                break;
            }
        }
        return returnedUpdate;
    }

    /**
     * Borrows a connection for a single wait and returns it afterwards; in test mode the injected
     * port is used instead. The read timeout is the same seconds setting in milliseconds, e.g. 15
     * gives 15000.
     */
    private UpdateSet waitForUpdates(String version, WaitOptions options)
            throws InvalidCollectorVersion, RuntimeFault, RemoteException, RefreshError {
        VcConnection conn = vcc.useConnection();
        try {
            if (dummyPCforTest) {
                return vimPort.waitForUpdatesEx(propertyCollector.getMOR(), version, options);
            }
            ServiceInstance serviceInstance = conn.getServiceInstance();
            serviceInstance.getServerConnection().getVimService().getWsc()
                    .setReadTimeout(1000 * Constants.getAsInt("pelvemex.vcentercache.propertycollector.wait.timeout.in.sec", 15));
            return serviceInstance.getServerConnection().getVimService().waitForUpdatesEx(
                    this.propertyCollector.getMOR(), version, options);
        } finally {
            vcc.closeConnection(conn);
        }
    }

    /**
     * Does nothing on a normal pass outside a full sync. With an error it records it on
     * VmwareVCenterAdv; with a full sync running and no error it marks the refresh complete only
     * when a version is held. In both cases it clears the request, ends the full-sync state and
     * releases one permit for waitUntilFullSyncUpdatesReceived.
     */
    private void finishFullSyncOnRequest(Throwable refreshError) {
        if (refreshError != null || updatesForFullSync) {
            if (refreshError != null) {
                vmwareVCenterAdv.setFullSyncRefreshError(refreshError);
            }
            // Refresh is marked complete only when no error occurred and
            // the update version is not empty.
            if (refreshError == null && updatesForFullSync && StringUtils.isNotBlank(updateVersion)) {
                vmwareVCenterAdv.markFullRefreshComplete();
            }
            logger.debug("propertyCollector: full-sync complete");
            fullSyncRequested.set(false);
            fullSyncUpdatesReceived.release();
            updatesForFullSync = false;
        }
    }

    /**
     * Casts the value to VirtualMachinePowerState; the event carries the instance uuid looked up
     * by MOR, which is null when the MOR is not in the uuid map.
     */
    private void vmPowerTaskHandler(ManagedObjectReference morUpdated, Object value) {
        if (value != null) {
            VirtualMachinePowerState vmPowertState = (VirtualMachinePowerState) value;
            logger.debug("PropertyCollector update: 'runtime.powerState' new value: " + vmPowertState.toString()
                    + " for object " + morUpdated.getVal());
            VmwareVMPowerStateEvent vmPowerStateEvent = new VmwareVMPowerStateEvent(EventType.VMWARE_POWER_STATE,
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), vmPowertState.toString());
            vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmPowerStateEvent, vmwareVCenterAdv),
                    false);
        } else {
            logger.error("PropertyCollector update: 'runtime.powerState' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }
    
    /**
     * Drops keys absent from the full definition list just received, so customFieldDefMap follows
     * vCenter's set after a whole-array update; a key mapped to a null name also counts as absent.
     * Keys are gathered first because removing while iterating keySet would throw
     * ConcurrentModificationException.
     */
    private void removeDeletedEntriesFromCustomFieldDefMap(HashMap<Integer, String> newMap) {
        synchronized (customFieldDefMap) {
            List<Integer> keyToRemove = new ArrayList<>();
            for (Integer key : customFieldDefMap.keySet()) {
                if (newMap.get(key) == null) {
                    keyToRemove.add(key);
                }
            }

            for (Integer key : keyToRemove) {
                customFieldDefMap.remove(key);
            }
        }
    }
    
    /**
     * Handles changes on CustomFieldsManager.field in three shapes: the whole
     * ArrayOfCustomFieldDef, a single CustomFieldDef, or a String for an element property. A null
     * value in any change returns at once, so the rest of that change set is not handled either.
     */
    private void handleCustomFieldUpdates(ManagedObjectReference morUpdated, ObjectUpdate objUpdated,
            ServiceInstance serviceInstance) {

        PropertyChange[] pfChanges = objUpdated.getChangeSet();
        for (PropertyChange propChange : pfChanges) {
            String name = propChange.getName();
            Object value = propChange.getVal();
            PropertyChangeOp op = propChange.getOp();
            if (value == null) {
                return;
            }

            if (value instanceof ArrayOfCustomFieldDef) {
                ArrayOfCustomFieldDef cfdaObject = (ArrayOfCustomFieldDef) value;
                if (cfdaObject != null) {
                    CustomFieldDef cfda[] = ((cfdaObject).CustomFieldDef);
                    if (cfda != null) {
                        HashMap<Integer, String> newMap = new HashMap<Integer, String>();
                        for (CustomFieldDef cfd : cfda) {
                            newMap.put(cfd.getKey(), cfd.getName());
                            handleCustomFieldDef(morUpdated, op, cfd.getName(), cfd.getKey());
                        }
                        removeDeletedEntriesFromCustomFieldDefMap(newMap);
                    }
                }
            } else if (value instanceof CustomFieldDef) {
                CustomFieldDef cfd = (CustomFieldDef) value;
                handleCustomFieldDef(morUpdated, op, cfd.getName(), cfd.getKey());
            } else if (value instanceof String) {
                try {
                    // need to parse out key from the update field name
                    if (name != null) {
                        // For a property name ending in [7], the text between the first '[' and
                        // the first ']' is parsed as key 7; a non-numeric key throws
                        // NumberFormatException, which the catch below logs.
                        int startIndex = name.indexOf('[');
                        int endIndex = name.indexOf(']');
                        if ((startIndex != -1) && (endIndex != -1) && (endIndex > startIndex)) {
                            Integer key = Integer.valueOf(name.substring(startIndex + 1, endIndex));
                            handleCustomFieldDef(morUpdated, op, name, key);
                        } else {
                            logger.error("PropertyCollectorThread.handleCustomFieldUpdates: " + name
                                    + " for object " + morUpdated.getVal()
                                    + ", failed to parse the key from update field name.  So skipping this update");
                        }
                    } else {
                        logger.error("PropertyCollectorThread.handleCustomFieldUpdates: " + name
                                + " for object " + morUpdated.getVal()
                                + ", failed to parse the key from update field name.  Name is null. So skipping this update");
                    }
                } catch (Exception e) {
                    logger.error("PropertyCollectorThread.handleCustomFieldUpdates: " + name
                            + " for object " + morUpdated.getVal()
                            + ", failed to parse the key from update field name.  So skipping this update");
                }
            } else {
                logger.error("PropertyCollectorThread.handleCustomFieldUpdates: " + name
                        + " for object " + morUpdated.getVal()
                        + ", failed to recognize value type.  So skipping this update");

            }
        }
    }

    /**
     * Names starting with customValue go to vmCustomAttributeTaskHandler; any other tag property
     * becomes a tag event with a single entry, its value in string form, for example
     * guest.ipAddress mapped to the new address. A null value is logged and dropped.
     */
    private void vmTagTaskHandler(ManagedObjectReference morUpdated, String name, Object value,
            ServiceInstance serviceInstance, PropertyChangeOp op) {
        if ((name != null) && name.startsWith("customValue")) {
            vmCustomAttributeTaskHandler(morUpdated, name, value, serviceInstance, op);
        } else if (value != null) {
            String strValue = "";
            if (value instanceof String) {
                strValue = (String) value;
            } else {
                strValue = value.toString();
            }
            logger.debug("PropertyCollectorThread.vmTagTaskHandler for: " + name + " new value: " + strValue
                    + " for object " + morUpdated.getVal());
            HashMap<String, String> keyValues = new HashMap<String, String>();
            keyValues.put(name, strValue);
            VmwareVMTagEvent vmTagEvent = new VmwareVMTagEvent(EventType.VMWARE_TAG,
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), name, keyValues);
            vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmTagEvent, vmwareVCenterAdv), false);
        } else {
            logger.error("PropertyCollectorThread.vmTagTaskHandler for: " + name + " for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }

    /**
     * Applies one definition change under the map's monitor: remove deletes the key; assign on a
     * known key is a rename that stores the new name and emits an event with old and new names;
     * assign on an unknown key is treated as add, which stores the name unless it is null.
     * Example: key 3 holds owner, an assign of team for key 3 stores team and emits owner to team.
     * A whole array arriving with assign emits this event for every known key, even when a name is
     * unchanged.
     */
    private void handleCustomFieldDef(ManagedObjectReference morUpdated, PropertyChangeOp op, String fieldName,
            int index) {

        Integer key = Integer.valueOf(index);
        synchronized (customFieldDefMap) {
            if (op == PropertyChangeOp.remove) {
                customFieldDefMap.remove(key);
            } else {
                if (op == PropertyChangeOp.assign) {
                    // This is the case of rename operation.
                    String oldFieldName = customFieldDefMap.get(key);
                    if (oldFieldName == null) {
                        // We were not able to find old mapping, treat this
                        // update as add
                        op = PropertyChangeOp.add;
                    } else {
                        customFieldDefMap.put(key, fieldName);
                        VmwareVMCustomFieldDefEvent vmCFDEvent = new VmwareVMCustomFieldDefEvent(
                                EventType.VMWARE_CUSTOM_FIELD_DEF, oldFieldName, fieldName, index);
                        vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmCFDEvent, vmwareVCenterAdv),
                                false);
                    }
                }

                if (op == PropertyChangeOp.add) {
                    if (fieldName == null) {
                        logger.error("PropertyCollectorThread.handleCustomFieldDef for object: "
                                + morUpdated.getVal()
                                + ", Receive an ADD operation, but fieldName is null.  So skipping this update");
                    } else {
                        customFieldDefMap.put(key, fieldName);
                    }
                }
            }
        }
    }

    /**
     * Formats entries as { key, name } in the map's iteration order for the debug log.
     */
    private void dumpCustomFieldMap(Map<Integer, String> cfDefs) {
        String result = "Custom Field Def Map= [";
        for (Integer key : cfDefs.keySet()) {
            String value = cfDefs.get(key);
            result += (" { " + key + ", " + value + " } ");
        }
        result += " ] ";

        logger.debug("PropertyCollectorThread.dumpCustomFieldMap: " + result);
    }

    /**
     * Turns a customValue change on a VM into one tag event. Field names come from the provider's
     * current definitions, not from customFieldDefMap. For the whole customValue array it builds
     * name-to-value and key-to-name maps from entries with non-blank string values and sends CLEAR
     * when none remain; for customValue[key] it sends ADD or ASSIGN with one pair, or REMOVE with
     * the key mapped to null when the op is remove or the new value is blank.
     */
    private void vmCustomAttributeTaskHandler(ManagedObjectReference morUpdated, String name, Object value,
            ServiceInstance serviceInstance, PropertyChangeOp op) {
        logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name + " for object "
                + morUpdated.getVal());
        String operation = "REPLACE";

        // A null map means the service instance or its CustomFieldsManager was absent; an empty
        // map still proceeds, and every key lookup below then finds no name.
        Map<Integer, String> cfDefs = cfdProvider.getCustomFieldDefMap(serviceInstance);
        if (cfDefs == null) {
            logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name + " for object "
                    + morUpdated.getVal() + ", Custom Field Manager is null.  So skipping this update");
            return;
        }

        dumpCustomFieldMap(cfDefs);

        HashMap<String, String> keyValues = new HashMap<String, String>();
        HashMap<Integer, String> keyToNames = new HashMap<Integer, String>();
        if ("customValue".equals(name)) {
            // Presumably, everything is replaced. Loop through arrayOf and pick
            // each
            // custom value name.
            logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - full table update, and PropertyChangeOp is: "
                    + op);
            // The whole-array change is expected to carry ArrayOfCustomFieldValue; a null wrapper
            // is logged and nothing is sent.
            ArrayOfCustomFieldValue cfvaArray = (ArrayOfCustomFieldValue) value;
            if (cfvaArray == null) {
                logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name + " for object "
                        + morUpdated.getVal()
                        + ", ArrayOfCustomFieldValue is null.  So skipping this update");
                return;
            }

            CustomFieldValue cfva[] = (cfvaArray).CustomFieldValue;
            if (cfva == null) {
                // All custom values were removed.
                // We add a vmTagEvent with empty key-value tags with operation of "CLEAR"
                logger.debug("PropertyCollectThread.vmCustomAttributeTaskHandler: add VmTagEvent to be handled");
                VmwareVMTagEvent vmTagEvent = new VmwareVMTagEvent(EventType.VMWARE_TAG,
                        vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), name, keyValues);
                vmTagEvent.setKeyToNames(keyToNames);
                vmTagEvent.setOperation("CLEAR");
                vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmTagEvent, vmwareVCenterAdv), false);
            } else {

                // Loop through the custom fields returned to build keyValues pairs
                // and keyToNams map
                for (int i = 0; i < cfva.length; i++) {
                    // Entries whose key has no definition are logged and skipped; blank values are
                    // dropped as well, so a VM whose only values are blank ends in the CLEAR
                    // branch below.
                    Integer intKey = Integer.valueOf(cfva[i].getKey());
                    String fieldName = cfDefs.get(intKey);

                    if (fieldName == null) {
                        logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name
                                + " for object " + morUpdated.getVal() + ", Cannot get custom field name for index: "
                                + cfva[i].getKey() + ".  So skipping this update");
                    } else {
                        logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - keyValues.put fieldName: "
                                + fieldName + " to value: " + ((CustomFieldStringValue) cfva[i]).value);
                        logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - keyToNames.put intKey: "
                                + intKey + " to fieldName: " + fieldName);
                        String svalue = ((CustomFieldStringValue) cfva[i]).value;
                        if ((svalue != null) && (svalue.trim().length() > 0)) {
                            keyValues.put(fieldName, svalue);
                            keyToNames.put(intKey, fieldName);
                        }
                    }
                }

                // In case not a single keyValue pair is returned, this means
                // everything is deleted
                // We add a vmTagEvent with empty key-value tags with operation
                // of "CLEAR"
                if (keyValues.isEmpty()) {
                    VmwareVMTagEvent vmTagEvent = new VmwareVMTagEvent(EventType.VMWARE_TAG,
                            vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), name, keyValues);
                    vmTagEvent.setKeyToNames(keyToNames);
                    vmTagEvent.setOperation("CLEAR");
                    vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmTagEvent, vmwareVCenterAdv),
                            false);
                    return;
                }
            }
        } else {
            // customValue[key] - new value op=add
            // customValue[key] - updated value op=assign
            // customValue[key] - removed value op=remove
            try {
                // For customValue[12] this takes the text between the 12-character prefix and the
                // last character, giving key 12, which is then looked up in the definitions.
                Integer intKey = Integer.valueOf(name.substring("customValue[".length(), name.length() - 1));
                String fieldName = cfDefs.get(intKey);

                if ((op == PropertyChangeOp.add) || (op == PropertyChangeOp.assign)) {
                    operation = (op == PropertyChangeOp.add) ? "ADD" : "ASSIGN";
                    if (value == null) {
                        logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name
                                + " for object " + morUpdated.getVal() + ", Cannot get custom field value for index: "
                                + intKey + ".  So skipping this update");
                    } else {
                        // This means the value is not empty, it will be either a
                        // new value, or an
                        // updated value
                        String svalue = ((CustomFieldStringValue) value).value;
                        // A null string value throws NullPointerException here, which the catch
                        // below logs before skipping the update.
                        if (svalue.trim().length() > 0) {
                            logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - PropertyChangeOp is ADD or ASSIGN - keyValues.put fieldName: "
                                    + fieldName + " to value: " + svalue);
                            logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - PropertyChangeOp is ADD or ASSIGN - keyToNames.put intKey: "
                                    + intKey + " to fieldName: " + fieldName);

                            if (fieldName == null) {
                                logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name
                                        + " for object " + morUpdated.getVal()
                                        + ", Cannot get custom field name for index: " + intKey
                                        + ".  So skipping this update");
                            } else {
                                keyValues.put(fieldName, svalue);
                                keyToNames.put(intKey, fieldName);
                            }
                        } else {
                            // This means it is actually not add or assign
                            // operation, but turns out to be a delete
                            // operation
                            logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - PropertyChangeOp is ADD or ASSIGN but treated as REMOVE");
                            logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - keyToNames.put intKey: "
                                    + intKey + " to null");
                            // Mapping the key to null marks a removal; keyValues stays empty, yet
                            // the event below is still sent because keyToNames is not empty.
                            keyToNames.put(intKey, null);
                            op = PropertyChangeOp.remove;
                            operation = "REMOVE";
                        }
                    }
                } else if (op == PropertyChangeOp.remove) {
                    logger.debug("PropertyCollectorThread.vmCustomAttributeTaskHandler - PropertyChangeOp is REMOVE. keyToNames.put intKey: "
                            + intKey + " to null");
                    keyToNames.put(intKey, null);
                    operation = "REMOVE";
                }
            } catch (NumberFormatException ne) {
                logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name + " for object "
                        + morUpdated.getVal() + ", NumberFormatException while parsing for: " + name
                        + ".  So skipping this update");
            } catch (NullPointerException e) {
                logger.error("PropertyCollectorThread.vmCustomAttributeTaskHandler update: " + name + " for object "
                        + morUpdated.getVal() + ", NullPointerException while parsing for: " + name
                        + ".  So skipping this update");
            }
        }

        // If we got some thing in the keyvalue pairs, we continue, else return
        if (!keyValues.isEmpty() || !keyToNames.isEmpty()) {
            // The whole-array branch with values sends REPLACE and the single-key branch sends the
            // op chosen above; when parsing failed both maps are empty and no event is sent.
            logger.debug("PropertyCollectThread.vmCustomAttributeTaskHandler: add VmTagEvent to be handled");
            VmwareVMTagEvent vmTagEvent = new VmwareVMTagEvent(EventType.VMWARE_TAG,
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), name, keyValues);
            vmTagEvent.setKeyToNames(keyToNames);
            vmTagEvent.setOperation(operation);
            vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmTagEvent, vmwareVCenterAdv), false);
        }
    }

    /**
     * Casts the value to Boolean; a null value is logged and dropped.
     */
    private void vmTemplateTaskHandler(ManagedObjectReference morUpdated, Object value) {
        if (value != null) {
            Boolean isTemplate = (Boolean) value;
            logger.debug("PropertyCollector update: 'config.template' new value: " + isTemplate + " for object "
                    + morUpdated.getVal());
            VmwareVMTemplateEvent vmwareTemplateEvent = new VmwareVMTemplateEvent(EventType.VMWARE_TEMPLATE,
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), isTemplate);
            vmwareVCenterAdv
                    .startVmwareEventHandler(new VmwareEventHandler(vmwareTemplateEvent, vmwareVCenterAdv), false);
        } else {
            logger.error("PropertyCollector update: 'config.template' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }

    /**
     * Shared by VM name changes and datastore info.name changes: VM renames are keyed by instance
     * uuid, datastore renames by MOR with a null uuid, and any other event type is logged and
     * dropped.
     */
    private void vmRenameTaskHandler(ManagedObjectReference morUpdated, Object value, EventType eventType)
            throws RefreshError {

        if (value != null) {
            String newName = (String) value;
            logger.debug("PropertyCollector update: 'Entity rename' new value: " + newName + " for object: "
                    + morUpdated.getVal());
            VmwareEntityRenameEvent vmwareRenameEvent = null;
            if (EventType.VMWARE_VM_RENAME == eventType) {
                vmwareRenameEvent = new VmwareEntityRenameEvent(eventType,
                        vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), newName);
                vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmwareRenameEvent, vmwareVCenterAdv),
                        false);
            } else if (EventType.VMWARE_DATASTORE_RENAME == eventType) {
                vmwareRenameEvent = new VmwareEntityRenameEvent(eventType, null, morUpdated, newName);
                vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmwareRenameEvent, vmwareVCenterAdv),
                        false);
            } else {
                logger.error("PropertyCollector update: 'Entity rename' for object " + morUpdated.getVal()
                        + ", failed, due to unknow event type: " + eventType.toString() + ". So skipping this update.");
            }
        } else {
            logger.error("PropertyCollector update: 'Entity rename' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }

    /**
     * Unlike the other VM handlers, a null value is not skipped: it produces an event with
     * hasSnapshots false, while any non-null snapshot info counts as having snapshots.
     */
    private void vmSnapshotTaskHandler(ManagedObjectReference morUpdated, Object value) {

        VmwareVMSnapshotEvent vmwareSnapshotEvent = new VmwareVMSnapshotEvent(EventType.VMWARE_SNAPSHOT,
                vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated));
        logger.debug("PropertyCollector update: 'snapshot' for object " + morUpdated.getVal());
        VirtualMachineSnapshotInfo vmsi = (VirtualMachineSnapshotInfo) value;

        if ((vmsi != null)) {
            logger.debug("snapshot tree is not empty");
            vmwareSnapshotEvent.setHasSnapshots(true);
        } else {
            logger.debug("snapshot tree is empty");
            vmwareSnapshotEvent.setHasSnapshots(false);
        }

        vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(vmwareSnapshotEvent, vmwareVCenterAdv), false);

    }

    /**
     * Resolves the new host's name through a HostSystem bound to the service instance's
     * connection, so handling this change reads the host name from vCenter on this thread.
     */
    private void vmHostSetTaskHandler(ManagedObjectReference morUpdated, Object value,
            ServiceInstance serviceInstance) {

        if (value != null) {
            ManagedObjectReference newHostMOR = (ManagedObjectReference) value;
            logger.debug(
                    "PropertyCollector update: 'runtime.host' new value: " + newHostMOR.getVal() + " for object "
                            + morUpdated.getVal());
            HostSystem hostSystem = new HostSystem(serviceInstance.getServerConnection(), newHostMOR);
            VmwareVMHostChangeEvent hostEvent = new VmwareVMHostChangeEvent(EventType.VMWARE_HOST,
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated), hostSystem.getName());
            vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(hostEvent, vmwareVCenterAdv), false);

        } else {
            logger.error("PropertyCollector update: 'runtime.host' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }

    /**
     * Emits an inventory path event and also adds the VM to reconfigVmMors, so handleUpdate sends
     * a reconfigure event for it at the end of the batch.
     */
    private void vmParentFolderTaskHandler(ManagedObjectReference morUpdated, Object value,
            Set<ManagedObjectReference> reconfigVmMors) {

        if (value != null) {
            ManagedObjectReference parentMOR = (ManagedObjectReference) value;
            logger.debug("PropertyCollector update: 'VM parent' new value: " + parentMOR.getVal() + " for object: "
                    + morUpdated.getVal());
            VmwareVMInventoryPathChangeEvent vmwareHpvPathEvent = new VmwareVMInventoryPathChangeEvent(
                    EventType.VMWARE_HPVPATH, vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated),
                    morUpdated);
            vmwareVCenterAdv
                    .startVmwareEventHandler(new VmwareEventHandler(vmwareHpvPathEvent, vmwareVCenterAdv), false);
            // Hypervspace path should be updated for this VM.
            reconfigVmMors.add(morUpdated);
        } else {
            logger.error("PropertyCollector update: 'VM parent' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
    }

    /**
     * Decides whether a VM's file list really changed. The old set is the cached VM's file paths;
     * each new file named like [ds1] vm/vm.vmx becomes a real path through the relative mount
     * directory of the VM's cached datastore named ds1. The VM is queued for reconfigure when any
     * new file lies on a datastore not among its cached datastores or when the two sets differ.
     */
    private void vmFileChangeTaskHandler(ManagedObjectReference morUpdated, Object value,
            Set<ManagedObjectReference> reconfigVmMors) {
        CrashpointManagerImpl.getInstance()
                .debugPoint("com.pelvemex.util.vmware.PropertyCollectorThread.vmFileChangeTaskHandler");
        if (value != null) {
            logger.debug("PropertyCollector update: 'layoutEx.file' for object " + morUpdated.getVal());
            VirtualMachineFileLayoutExFileInfo fileArray[] = null;
            // The change can carry the whole file array or, for an element change, a single file
            // info; any other type leaves fileArray null and nothing is compared.
            if (value instanceof ArrayOfVirtualMachineFileLayoutExFileInfo) {
                fileArray = ((ArrayOfVirtualMachineFileLayoutExFileInfo) value)
                        .getVirtualMachineFileLayoutExFileInfo();
            } else if (value instanceof VirtualMachineFileLayoutExFileInfo) {
                fileArray = new VirtualMachineFileLayoutExFileInfo[] { (VirtualMachineFileLayoutExFileInfo) value };
            }

            if (fileArray != null) {
                Set<String> existingFileNames = Sets.newHashSet();
                Set<Datastore> datastores = Sets.newHashSet();
                // The cached VM's files and datastores are copied out under the VM map lock, and
                // the comparison below runs outside it.
                synchronized (vmwareVCenterAdv.getVmMapLock()) {
                    String vmId = vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated);
                    if (StringUtils.isNotBlank(vmId)) {
                        VirtualMachine vm = vmwareVCenterAdv.virtualMachineByUuid(vmId);
                        if (vm != null && vm.allVmFiles() != null) {
                            // Collect the VM's existing file paths, excluding log files.
                            for (VirtualMachineFile file : vm.allVmFiles()) {
                                if (file != null && StringUtils.isNotBlank(file.path())
                                        && !StringUtils.endsWithIgnoreCase(file.path(), LOG_FILE_EXT)) {
                                    existingFileNames.add(file.path());
                                }
                            }
                            if (vm != null && vm.getDatastores() != null) {
                                datastores.addAll(vm.getDatastores());
                            }
                        } else {
                            logger.warn("VM not found by ID or empty list of files for VM with ID "
                                    + vmId + " , while trying to get existing files to compare with new ones.");
                        }
                    } else {
                        logger.warn("No VM instanceUuid found for MOR = " + morUpdated.getVal()
                                + ", while trying to get existing files to compare with the new ones");
                    }
                }

                // For the new file names, convert the datastore name within [] to a real mounted directory path.
                Set<String> newFileNames = Sets.newHashSet();
                boolean datastoreChanged = false;
                String datastoreName;
                String relativeMountDirectory;
                for (VirtualMachineFileLayoutExFileInfo file : fileArray) {
                    if (file != null && file instanceof VirtualMachineFileLayoutExFileInfo
                            && StringUtils.isNotBlank(file.getName())
                            && !StringUtils.endsWithIgnoreCase(file.getName(), LOG_FILE_EXT)) {
                        datastoreName = StringUtils.substringBetween(file.getName(), "[", "]");
                        Datastore datastore = null;
                        relativeMountDirectory = null;
                        if (StringUtils.isNotEmpty(datastoreName)) {
                            for (Datastore ds : datastores) {
                                if (datastoreName.equals(ds.getName())) {
                                    datastore = ds;
                                    break;
                                }
                            }
                        }
                        // A single file on an unknown datastore, or one without a bracketed name,
                        // is enough: the loop stops and the VM is queued without comparing the
                        // remaining files.
                        if (datastore == null) {
                            logger.debug("One or more files for the VM: " + morUpdated + " has moved to a different datastore.");
                            datastoreChanged = true;
                            break;
                        } else {
                            relativeMountDirectory = datastore.getRelativeMountDirectory();
                            newFileNames.add(VCenterCacheInstance.getRealFilePath(file.getName(), relativeMountDirectory));
                        }
                    }
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("existingFileNames: " + existingFileNames);
                    logger.trace("newFileNames:      " + newFileNames);
                }
                // Example: old {a.vmx, a.vmdk} and new {a.vmx, a-000001.vmdk} have equal sizes but
                // differ in both directions, so the VM is queued.
                if (datastoreChanged || existingFileNames.size() != newFileNames.size()
                        || !Sets.difference(existingFileNames, newFileNames).isEmpty()
                        || !Sets.difference(newFileNames, existingFileNames).isEmpty()) {
                    logger.debug("Add MOR: " + morUpdated.getVal() + " to reconfigVmMors.");
                    reconfigVmMors.add(morUpdated);
                }
            }
        } else {
            logger.error("PropertyCollector update: 'Virtual Machine file layout info ' returned null for object "
                    + morUpdated.getVal() + ", so skipping this update.");
        }
    }

    /**
     * Keeps the datastore-to-host map in step with Datastore.host changes. A remove op or null
     * value unmounts one host whose id is cut from the property name; an add op collects host MORs
     * from the value or from the name, adds those not yet present, and then rebuilds the mappings
     * without a new login. Other ops such as assign change nothing.
     */
    private void datastoreHostTaskHandler(ManagedObjectReference datastoreMOR, PropertyChange hostProperty)
            throws RuntimeFault, RemoteException, RefreshError {
        String name = hostProperty.getName();
        Object value = hostProperty.getVal();
        PropertyChangeOp operation = hostProperty.getOp();

        boolean buildVcenterCache = false;

        if ((PropertyChangeOp.remove == operation) || (value == null)) {
            Set<ManagedObjectReference> existingDatastoreHosts = vmwareVCenterAdv.getDatastoreHostMap().get(
                    datastoreMOR);

            // Extract the host id from the property name
            String host = (name.startsWith("host[")) ? name.substring(6, name.length() - 2) : null;
            logger.debug("PropertyCollector update: 'unmount datastore' " + datastoreMOR.getVal() + ", from host "
                    + host);

            ManagedObjectReference hostMor = new ManagedObjectReference();
            hostMor.setType("HostSystem");
            hostMor.set_value(host);

            // An unmount does not trigger the mapping rebuild that a mount does; a host not in the
            // set is ignored.
            if (existingDatastoreHosts != null) {
                existingDatastoreHosts.remove(hostMor);
            }
        } else if (PropertyChangeOp.add == operation) {
            logger.debug("PropertyCollector update: 'host changes' for " + datastoreMOR.getVal() + " for object: "
                    + datastoreMOR.getVal());
            Set<ManagedObjectReference> newHostMors = Sets.newHashSet();

            if (value instanceof ArrayOfDatastoreHostMount) {
                DatastoreHostMount[] newMountedHosts = ((ArrayOfDatastoreHostMount) value).getDatastoreHostMount();
                for (DatastoreHostMount dhm : newMountedHosts) {
                    ManagedObjectReference hostKey = dhm.getKey();
                    newHostMors.add(hostKey);
                }
            } else if (value instanceof DatastoreHostMount) {
                DatastoreHostMount newMountedHost = (DatastoreHostMount) value;
                ManagedObjectReference hostKey = newMountedHost.getKey();
                if (hostKey != null) {
                    newHostMors.add(hostKey);
                }
            } else {
                // The value carries no host mount, so the host id is taken
                // from the property name instead.
                logger.debug("Construct hostMOR from host name property on the datastore: " + datastoreMOR.getVal());
                String host = (name.startsWith("host[")) ? name.substring(6, name.length() - 2)  : null;
                logger.debug("PropertyCollector update: 'unmount datastore' " + datastoreMOR.getVal() + ", from host "
                        + host);

                ManagedObjectReference hostMor = new ManagedObjectReference();
                hostMor.setType("HostSystem");
                hostMor.set_value(host);

                newHostMors.add(hostMor);
            }

            // now mount the new host to the particular datastore
            Set<ManagedObjectReference> existingDatastoreHosts = vmwareVCenterAdv.getDatastoreHostMap().get(
                    datastoreMOR);
            if (existingDatastoreHosts == null) {
                logger.debug("initializing hostSet for the datastore " + datastoreMOR.get_value()
                        + " in the propertyCollector cache");
                existingDatastoreHosts = Sets.newHashSet();
                vmwareVCenterAdv.getDatastoreHostMap().put(datastoreMOR, existingDatastoreHosts);
            }
            for (ManagedObjectReference hostKey : newHostMors) {
                if (!existingDatastoreHosts.contains(hostKey)) {
                    logger.debug("PropertyCollector update: 'mount datastore' " + datastoreMOR.getVal() + " on host: "
                            + hostKey.getVal());
                    existingDatastoreHosts.add(hostKey);
                }
            }
            // The rebuild replaces the datastore-host map from the cache's own datastore list, so
            // the hosts added here last only as long as the cache agrees with them.
            buildVcenterCache = true;
        }

        if (buildVcenterCache) {
            // Rebuild the datastore mapping in the vCenter cache.
            initializeMorsFromVcenterCache(true);
        }
    }

    /**
     * Adds or removes VMs on one datastore's entry in the datastore-to-VM map and, unless
     * skipSync, compares a copy of the old set with the new one through syncWithVCenterCache;
     * newVmMors is the set that collects VMs to reconfigure. A delete expects the datastore to
     * have an entry already.
     */
    private void datastoreVMTaskHandler(ManagedObjectReference morUpdated, ManagedObjectReference[] vms,
            Set<ManagedObjectReference> newVmMors, boolean deleteVm, boolean skipSync) {
        if (vms == null) {
            logger.debug("no vm in this datastore!");
            return;
        }
        // The copy is taken before the change so the comparison sees the earlier membership.
        Set<ManagedObjectReference> oldVms = vmwareVCenterAdv.getDatastoreVmMap().get(morUpdated) != null ? Sets
                .newHashSet(vmwareVCenterAdv.getDatastoreVmMap().get(morUpdated)) : Sets
                .<ManagedObjectReference> newHashSet();

        logger.debug("Updated VMs: " + Arrays.toString(vms) + " Operation: " + (deleteVm ? "delete" : "add"));

        if (!deleteVm) {
            if (!vmwareVCenterAdv.getDatastoreVmMap().containsKey(morUpdated)) {
                vmwareVCenterAdv.getDatastoreVmMap().put(morUpdated, Sets.<ManagedObjectReference> newHashSet());
            }
            vmwareVCenterAdv.getDatastoreVmMap().get(morUpdated).addAll(Arrays.asList(vms));
        } else {
            vmwareVCenterAdv.getDatastoreVmMap().get(morUpdated).removeAll(Arrays.asList(vms));
        }

        if (!skipSync) {
            syncWithVCenterCache(oldVms, vmwareVCenterAdv.getDatastoreVmMap().get(morUpdated), newVmMors);
        }
        return;
    }

    /**
     * Stores a non-blank instance uuid that differs from the stored one under the VM map lock and
     * queues the VM for reconfigure; it returns the previous uuid, possibly null, in every case so
     * the caller can pair new and old in the reconfigure event.
     */
    private String vmInstanceUuidTaskHandler(ManagedObjectReference morUpdated, Object value,
            Set<ManagedObjectReference> reconfigVmMors) {
        String oldInstanceUuid = null;
        if (value != null) {
            oldInstanceUuid = vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(morUpdated);
            String newInstanceUuid = (String) value;
            logger.debug("PropertyCollector update: 'config.instanceUuid' for object " + morUpdated.getVal()
                    + " old Instance uuid: " + oldInstanceUuid + " new Instance uuid: " + newInstanceUuid);
            if ((StringUtils.isNotBlank(newInstanceUuid))
                    && (StringUtils.isBlank(oldInstanceUuid) || !oldInstanceUuid.equals(newInstanceUuid))) {
                // Since the uuid for the VM is changed, we will add this VM to
                // reconfigureVmMors list so that we will register reconfigure
                // event for this VM.
                logger.trace("InstanceUuid changed for " + morUpdated.getVal());
                synchronized (vmwareVCenterAdv.getVmMapLock()) {
                    vmwareVCenterAdv.getVCenterMORInstanceUuidMap().put(morUpdated, newInstanceUuid);
                }
                reconfigVmMors.add(morUpdated);
            }
        } else {
            logger.error("PropertyCollector update: 'config.instanceUuid' for object " + morUpdated.getVal()
                    + ", returned null. So skipping this update.");
        }
        return oldInstanceUuid;
    }

    /**
     * True for the hardware and guest properties, any customValue path, and any change on a
     * CustomFieldsManager object; these are checked before the remove test in handleUpdate, so tag
     * removals still reach vmTagTaskHandler.
     */
    private boolean isTagUpdateEvent(ManagedObjectReference morUpdated, String name) {
        if (name == null) {
            return false;
        } else if (!"config.hardware.numCPU".equals(name) && !"config.hardware.memoryMB".equals(name)
                && !"guest.guestId".equals(name) && !"guest.guestFamily".equals(name)
                && !"guest.guestFullName".equals(name) && !"guest.ipAddress".equals(name)
                && !"guest.screen.width".equals(name) && !"guest.screen.height".equals(name)
                && !name.startsWith("customValue") && !"CustomFieldsManager".equals(morUpdated.getType())) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches one merged UpdateSet while holding a single borrowed connection. Datastores go to
     * handleDatastoreUpdates and the custom fields manager to handleCustomFieldUpdates. VMs are
     * only collected before readiness or during a full sync; otherwise a VM is new, deleted or
     * changed, and each property change goes to its handler. Afterwards it sends either one
     * query-all event and sets isReady, or a reconfigure event for each collected VM with a known
     * uuid.
     */
    private void handleUpdate(PropertyFilterUpdate[] pfus) throws InvalidProperty, RuntimeFault, RemoteException,
            RefreshError {
        Set<ManagedObjectReference> reconfigVmMors = Sets.newHashSet();
        Map<String, String> newToOldInstanceUuid = Maps.newHashMap();
        VcConnection conn = vcc.useConnection();
        try {
            ServiceInstance serviceInstance = conn.getServiceInstance();
            if ((pfus != null) && pfus.length > 0) {
                for (int i = 0; i < pfus.length; i++) {
                    // A null entry or a filter update without objects is logged and skipped, and
                    // the rest of the batch is still handled.
                    if (pfus[i] == null) {
                        logger.error("vCenter " + vcc.getVCenterHostname()
                                + " returned UpdateSet with a null PropertyFilterUpdate for update version "
                                + updateVersion);
                        continue;
                    }
                    ObjectUpdate[] ou = pfus[i].getObjectSet();
                    if (ou == null) {
                        logger.warn(" Received null ObjectUpdate from vCenter " + vcc.getVCenterHostname()
                                + " for update version " + updateVersion);
                        continue;
                    }
                    for (ObjectUpdate objUpdated : ou) {
                        ManagedObjectReference morUpdated = objUpdated.getObj();

                        if ("Datastore".equals(morUpdated.getType())) {
                            handleDatastoreUpdates(morUpdated, objUpdated, reconfigVmMors);

                        } else {
                            logger.debug("Object changed: " + morUpdated.getVal() + "; Object type: "
                                    + morUpdated.getType() + "; PropertyCollector version: " + this.updateVersion);
                            if ("CustomFieldsManager".equals(morUpdated.getType())) {
                                handleCustomFieldUpdates(morUpdated, objUpdated, serviceInstance);
                            } else {
                                // VM event handling.
                                if (updatesForFullSync || !isReady()) {
                                    reconfigVmMors.add(morUpdated);
                                } else {
                                    ManagedObjectReference dsMor = null;
                                    // A VM counts as new only when neither the uuid map nor any
                                    // datastore set holds it; finding it on a datastore also
                                    // supplies dsMor for a later removal.
                                    boolean newVm = !vmwareVCenterAdv.getVCenterMORInstanceUuidMap().containsKey(
                                            morUpdated);
                                    for (Entry<ManagedObjectReference, Set<ManagedObjectReference>> vmEntry : vmwareVCenterAdv
                                            .getDatastoreVmMap().entrySet()) {
                                        if (vmEntry.getValue().contains(morUpdated)) {
                                            newVm = false;
                                            dsMor = vmEntry.getKey();
                                            break;
                                        }
                                    }
                                    PropertyChange[] changes = objUpdated.getChangeSet();
                                    // A leave kind, or an update without changes, is handled as a
                                    // deletion below.
                                    if ((ObjectUpdateKind.leave != objUpdated.getKind()) && (changes != null)) {
                                        String name;
                                        Object value;

                                        // Changes are keyed by property name, so of two changes
                                        // with the same name only the last is kept, and handling
                                        // follows HashMap order rather than vCenter's order.
                                        Map<String, PropertyChange> vmProperties = getPropertyValueMap(changes);
                                        // For a new VM only the datastore and instance uuid
                                        // changes are used; its other property changes in this
                                        // update are not dispatched to handlers.
                                        if (newVm) {
                                            PropertyChange datastoreProperty = vmProperties.get("datastore");
                                            PropertyChange uuidProperty = vmProperties.get("config.instanceUuid");
                                            // Handle the update event for a new VM added in vCenter.
                                            handleNewVmUpdates(datastoreProperty, uuidProperty, morUpdated,
                                                    reconfigVmMors);
                                        } else {
                                            for (Entry<String, PropertyChange> property : vmProperties.entrySet()) {
                                                name = property.getKey();
                                                PropertyChange propertyUpdate = property.getValue();
                                                value = propertyUpdate.getVal();
                                                if (isTagUpdateEvent(morUpdated, name)) {
                                                    vmTagTaskHandler(morUpdated, name, value, serviceInstance,
                                                            propertyUpdate.getOp());
                                                } else if (propertyUpdate.getOp() == PropertyChangeOp.remove) {
                                                    logger.debug("Property: " + name + " removed.");
                                                } else if ("runtime.powerState".equals(name)) {
                                                    vmPowerTaskHandler(morUpdated, value);
                                                } else if ("config.template".equals(name)) {
                                                    vmTemplateTaskHandler(morUpdated, value);
                                                } else if ("name".equals(name)) {
                                                    vmRenameTaskHandler(morUpdated, value, EventType.VMWARE_VM_RENAME);
                                                } else if ("snapshot".equals(name)) {
                                                    vmSnapshotTaskHandler(morUpdated, value);
                                                } else if ("runtime.host".equals(name)) {
                                                    vmHostSetTaskHandler(morUpdated, value, serviceInstance);
                                                } else if ("parent".equals(name)) {
                                                    vmParentFolderTaskHandler(morUpdated, value, reconfigVmMors);
                                                } else if (StringUtils.startsWith(name, "layoutEx.file")) {
                                                    vmFileChangeTaskHandler(morUpdated, value, reconfigVmMors);
                                                } else if ("config.instanceUuid".equals(name)) {
                                                    // Update the cached VM's instanceUuid to the latest
                                                    // instanceUuid and remember the old one.
                                                    String oldInstanceUuid = vmInstanceUuidTaskHandler(morUpdated,
                                                            value, reconfigVmMors);
                                                    if (value != null) {
                                                        String instanceUuid = (String) value;
                                                        // Maps the new uuid to the previous one so the
                                                        // reconfigure event below can carry both; the
                                                        // previous one may be null.
                                                        newToOldInstanceUuid.put(instanceUuid, oldInstanceUuid);
                                                    }
                                                } else {
                                                    try {
                                                        logger.debug(
                                                                "PropertyCollector update: unknown property " + name
                                                                        + " with value " + Util.toString(value));
                                                    } catch (Throwable e) {
                                                        logger.debug("PropertyCollector update: unknown property "
                                                                + name + " error serializing value "
                                                                + Log.backtrace(e));
                                                    }
                                                }
                                            }
                                        }
                                    } else if (dsMor != null) { // VM is deleted event.
                                        logger.debug("Removing VirtualMachine with MOR: " + morUpdated.getVal()
                                                + " from the datastore " + dsMor.getVal());
                                        // Removing the VM from its datastore shrinks that set, so
                                        // syncWithVCenterCache sends the VM-out event.
                                        this.datastoreVMTaskHandler(dsMor, new ManagedObjectReference[] { morUpdated },
                                                reconfigVmMors, true, false);
                                    } else {
                                        // VM is deleted event.
                                        logger.warn(
                                                "Datastore ManagedObjectReference is null for a VM deletion incremental update event. VM = "
                                                        + morUpdated.get_value());
                                        // Without a datastore entry the out event is sent
                                        // directly, with a uuid that is null when the MOR was
                                        // never mapped.
                                        String instanceUuid = vmwareVCenterAdv.getVCenterMORInstanceUuidMap()
                                                .get(morUpdated);
                                        VmwareVMOutEvent vmwareVMUnregisterEvent = new VmwareVMOutEvent(
                                                EventType.VMWARE_VM_OUT, instanceUuid, morUpdated);
                                        vmwareVCenterAdv.startVmwareEventHandler(
                                                new VmwareEventHandler(vmwareVMUnregisterEvent, vmwareVCenterAdv),
                                                false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            logger.debug("PropertyCollectorThread: updatedForFullSync = " + updatesForFullSync + ",  isReady = "
                    + isReady());

            // If this is a full-refresh update or initial auto-discovery update, 
            // send all the VMs to the VMware event handler.
            if (updatesForFullSync || !isReady()) {
                logger.debug("adding a query VMs event to refresh all VMs from vCenter " + vcc.getVCenterHostname()
                        + " in batches.");
                // using a separate event type to refresh the VMs from vCenter.
                VmwareQueryVmsEvent queryAllVmsEvent = new VmwareQueryVmsEvent(
                        EventType.VMWARE_REFRESH_VM_LIST, Lists.newArrayList(reconfigVmMors), updatesForFullSync);
                vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(queryAllVmsEvent, vmwareVCenterAdv),
                        true);

                // Mark refresh as complete, so that any events received from 
                // vCenter from this point will be consumed.
                isReady.set(true);
            } else {
                // Filter out the VMs for which instanceUuid is not available.
                reconfigVmMors = Sets.filter(reconfigVmMors, new Predicate<ManagedObjectReference>() {

                    @Override
                    public boolean apply(ManagedObjectReference vmMor) {
                        return StringUtils.isNotBlank(vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(vmMor));
                    }
                });
                for (ManagedObjectReference vmMor : reconfigVmMors) {
                    String instanceUuid = vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(vmMor);
                    assert (StringUtils.isNotBlank(instanceUuid)) : "instanceUuid of the VM cannot be blank while registering reconfigVm event";
                    // An old uuid is found only when this batch changed the VM's uuid; otherwise
                    // it is null.
                    String oldInstanceUuid = StringUtils.isNotBlank(instanceUuid) ? newToOldInstanceUuid
                            .get(instanceUuid) : null;
                    VmwareReConfigureVmEvent reconfigureVmEvent = new VmwareReConfigureVmEvent(
                            EventType.VMWARE_RECONFIGURE_VM, instanceUuid, vmMor, oldInstanceUuid);
                    vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(reconfigureVmEvent,
                            vmwareVCenterAdv), false);
                }
            }
        } finally {
            vcc.closeConnection(conn);
        }
    }

    /**
     * Registers a VM seen for the first time. A non-blank uuid goes into the uuid map at once, and
     * the first entry of its datastore list is taken as its datastore. With both, the VM is added
     * to that datastore and queued through syncWithVCenterCache; with only a uuid it is queued
     * directly; with only a datastore it is added to the map without sync, so no event is sent
     * from here.
     */
    private void handleNewVmUpdates(PropertyChange datastoreProperty, PropertyChange uuidProperty,
            ManagedObjectReference newVmMor, Set<ManagedObjectReference> reconfigVmMors) throws RuntimeFault,
            RemoteException, RefreshError {

        ManagedObjectReference dsMor = null;
        String instanceUuid = null;

        if (uuidProperty != null) {
            String uuidValue = (String) uuidProperty.getVal();
            if (StringUtils.isNotBlank(uuidValue)) {
                vmwareVCenterAdv.getVCenterMORInstanceUuidMap().put(newVmMor, uuidValue);
                instanceUuid = uuidValue;
            } else {
                logger.warn("InstanceUuid for the new VM " + newVmMor.getVal() + " is "
                        + (uuidValue == null ? "null" : "blank") + ", so skipping this update from vCenter "
                        + vcc.getVCenterHostname());
            }
        }

        if (datastoreProperty != null && datastoreProperty.getVal() != null) {
            ManagedObjectReference[] dsMors = ((ArrayOfManagedObjectReference) datastoreProperty.getVal())
                    .getManagedObjectReference();
            if (dsMors != null && dsMors.length > 0) {
                dsMor = dsMors[0];
            } else {
                logger.error("Could not find the datastore property value for the new VM " + newVmMor.getVal());
            }
        } else {
            logger.error("Received null value for the datastore property of the new VM: " + newVmMor.getVal());
        }

        if(StringUtils.isNotBlank(instanceUuid) && dsMor != null) {
            logger.debug("Adding new VirtualMachine with MOR = " + newVmMor.getVal() + ", uuid = " + instanceUuid
                    + " on the datastore " + dsMor.getVal());
            this.datastoreVMTaskHandler(dsMor, new ManagedObjectReference[] { newVmMor }, reconfigVmMors, false, false);
        } else if (StringUtils.isNotBlank(instanceUuid)) {
            // We received a valid VM MOR and instanceUuid, so adding to reconfigVMs map.
            logger.debug("Not able to determine the datastore on which the new VM " + newVmMor.getVal()
                    + " has been created. So trying to refresh the VM using its MOR");
            reconfigVmMors.add(newVmMor);
        } else if( dsMor != null) {
            this.datastoreVMTaskHandler(dsMor, new ManagedObjectReference[] { newVmMor }, reconfigVmMors, false, true);
        }
    }

    /**
     * Removes the datastore from the given datacenter set, from both per-datastore maps and from
     * the cache instance.
     */
    private void removeCachedDatastores(Set<ManagedObjectReference> datastores, ManagedObjectReference datastoreMor) {
        // Remove datastore from the cached lists
        datastores.remove(datastoreMor);
        if (vmwareVCenterAdv.getDatastoreVmMap().containsKey(datastoreMor)) {
            vmwareVCenterAdv.getDatastoreVmMap().remove(datastoreMor);
        }
        if (vmwareVCenterAdv.getDatastoreHostMap().containsKey(datastoreMor)) {
            vmwareVCenterAdv.getDatastoreHostMap().remove(datastoreMor);
        }
        // remove from vcenter cache
        vcc.deleteDatastore(datastoreMor.getVal());
    }

    /**
     * Sorts datastore changes from every filter. A datastore in some datacenter set is known: host
     * changes update mounts and info.name is a rename. An unknown one is classified from its info:
     * NAS whose remote host resolves to a local IP, or a non-VMFS non-local datastore whose URL
     * names a storage container, is on the appliance and gets cached and watched; anything else
     * with info goes to addOffApplianceDatastoreObjIfRequired. A leave removes a known datastore
     * from the caches.
     */
    private void handleDatastoreUpdates(ManagedObjectReference datastoreMor, ObjectUpdate updates,
            Set<ManagedObjectReference> reconfigVmMors) throws RuntimeFault, RemoteException, RefreshError {
        PropertyChange[] changes = updates.getChangeSet();
        if ((ObjectUpdateKind.leave != updates.getKind()) && (changes != null)) {
            boolean datastoreFromCache = false;
            for (Set<ManagedObjectReference> datastores : vmwareVCenterAdv.getDatacenterDatastoreMap().values()) {
                if (datastores.contains(datastoreMor)) {
                    datastoreFromCache = true;
                    break;
                }
            }
            
            Map<String, PropertyChange> updateChangeMap = getPropertyValueMap(changes);
            if (datastoreFromCache) {
                logger.debug("Object changed: " + datastoreMor.getVal() + "; Object type: " + datastoreMor.getType()
                        + " type = modify; PropertyCollector version: " + this.updateVersion);
                for (Entry<String, PropertyChange> change : updateChangeMap.entrySet()) {
                    PropertyChange property = change.getValue();

                    // A startsWith test covers both the whole host array and single host[...]
                    // elements.
                    if (property.getName().startsWith("host")) {
                        datastoreHostTaskHandler(datastoreMor, property);
                    } else if (property.getName().startsWith("info.name")) {
                        vmRenameTaskHandler(datastoreMor, property.getVal(), EventType.VMWARE_DATASTORE_RENAME);
                    } else {
                        try {
                            logger.debug("PropertyCollector update: unknown property " + property.getName()
                                    + " with value " + Util.toString(property.getVal()));
                        } catch (Throwable e) {
                            logger.debug("PropertyCollector update: unknown property " + property.getName()
                                    + " error serializing value " + Log.backtrace(e));
                        }
                    }
                }
            } else {
                boolean onAppliance = false;
                boolean foundInfoProperty = false;
                DatastoreInfo datastoreInfo = null;
                for (PropertyChange property : updateChangeMap.values()) {
                    if (property.getName().startsWith("info")) {
                        foundInfoProperty = true;
                        Object dsInfo = property.getVal();
                        if (dsInfo != null) {
                            if (dsInfo instanceof NasDatastoreInfo) {
                                datastoreInfo = (DatastoreInfo) dsInfo;
                                HostNasVolume nasVolume = ((NasDatastoreInfo) dsInfo).getNas();
                                String hostnameOrIp = nasVolume.getRemoteHost();
                                if (StringUtils.isNotEmpty(hostnameOrIp)) {
                                    try {
                                        // The lookup blocks this thread; an unresolvable host is
                                        // logged and leaves the datastore off the appliance.
                                        InetAddress addr = InetAddress.getByName(hostnameOrIp);
                                        String ipAddress = addr.getHostAddress();
                                        // getByName returns a single address, and only that one is
                                        // compared with the local IP set.
                                        onAppliance = (ipAddress != null && datastoreIPSet.contains(ipAddress));
                                    } catch (UnknownHostException e) {
                                        Log.log(Message.DISCOVERY_RESOLVE_DATASTORE_IP_FAILURE, hostnameOrIp);
                                    }
                                }
                            } else if (dsInfo instanceof DatastoreInfo && !(dsInfo instanceof VmfsDatastoreInfo)
                                    && !(dsInfo instanceof LocalDatastoreInfo)) {
                                datastoreInfo = (DatastoreInfo) dsInfo;
                                String containerId = VasaUtil
                                        .getStorageContainerIdFromDatastoreUrl(datastoreInfo.getUrl());
                                try {
                                    if (StringUtils.isNotBlank(containerId)
                                            && VasaUtil.datastoreIsStorageContainer(logger, containerId)) {
                                        logger.debug("Found storage container datastore: " + datastoreInfo.name);
                                        onAppliance = true;
                                    }
                                } catch (NotReadyException e) {
                                    // NotReadyException here aborts the whole batch as a
                                    // RefreshError, which ends the thread, whereas on the
                                    // off-appliance path below it is only logged.
                                    throw new RefreshError(e.getLocalizedMessage(), e);
                                }
                            }
                        }
                    }
                }

                if (!foundInfoProperty) {
                    logger.trace("info property not found or has null value for datastore: " + datastoreMor);
                }
                if (onAppliance) {
                    logger.debug("Object changed: " + datastoreMor.getVal() + "; Object type: " + datastoreMor.getType()
                            + " type = add; PropertyCollector version: " + this.updateVersion);
                    buildNewDatastoreCacheObject(datastoreMor);
                } else if (datastoreInfo != null) {
                    try {
                        vcc.addOffApplianceDatastoreObjIfRequired(datastoreInfo, datastoreMor.get_value());
                    } catch (NotReadyException e) {
                        // If we were not able to add the offApplianceDatastoreObj,
                        // log an error message and continue.
                        logger.error(
                                "Error while adding the off-appliance datastore with in the vCenter cache. Reason: "
                                        + Log.backtrace(e));
                    }
                }
            }
        } else {
            // Only a datastore held in a datacenter set is removed, from the first set that
            // contains it; a leave for any other datastore changes nothing.
            for (Set<ManagedObjectReference> datastores : vmwareVCenterAdv.getDatacenterDatastoreMap().values()) {
                if (datastores.contains(datastoreMor)) {
                    logger.debug("Object changed: " + datastoreMor.getVal() + "; Object type: " + datastoreMor.getType()
                            + " type = leave; PropertyCollector version: " + this.updateVersion);
                    removeCachedDatastores(datastores, datastoreMor);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the mappings without logging in, which also reassigns propertyCollector and
     * replaces the custom field provider, then adds a filter on just this datastore with the VM
     * traversal and property specs so its VMs start reporting. The spec is also appended to
     * objectSpecs, which is rebuilt from scratch on the next full-sync reconfigure.
     */
    private void buildNewDatastoreCacheObject(ManagedObjectReference dsMor) throws RuntimeFault, RemoteException,
            RefreshError {
        // Rebuild all the datastore cache objects, including the new datastore.
        initializeMorsFromVcenterCache(true);

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(dsMor);
        objectSpec.setSelectSet(new SelectionSpec[] { createTraversalSpecWithVm() });
        objectSpec.setSkip(false);

        objectSpecs.add(objectSpec);

        PropertyFilterSpec newDsFspec = new PropertyFilterSpec();
        newDsFspec.setObjectSet(new ObjectSpec[] { objectSpec });
        newDsFspec.setPropSet(propertySpecs);
        propertyFilters.add(propertyCollector.createFilter(newDsFspec, true));
    }

    /**
     * A later change with the same name replaces an earlier one; null input gives an empty map.
     */
    private Map<String, PropertyChange> getPropertyValueMap(PropertyChange[] changes) {
        Map<String, PropertyChange> returnObjectMap = Maps.newHashMap();
        if (changes != null) {
            for (PropertyChange p : changes) {
                String propertyName = p.getName();
                returnObjectMap.put(propertyName, p);
            }
        }
        return returnObjectMap;
    }

    /**
     * Destroys every filter on the collector before rebuilding, so only the new filters decide
     * what the next wait reports; the rebuild logs in again. If destroying one filter fails, the
     * exception stops the loop and the list is not cleared.
     */
    private void reconfigurePropertyCollector() throws RuntimeFault, RemoteException, RefreshError {
        // Destroy existing property filters
        for (PropertyFilter propertyFilter : propertyFilters) {
            propertyFilter.destroyPropertyFilter();
        }
        propertyFilters.clear();

        // Re-initialize the property collector
        initializePropertyCollector();
    }

    /**
     * Compares only set sizes to choose a direction: a larger new set queues each added VM for
     * reconfigure, a smaller one sends a VM-out event for each VM that is gone. With equal sizes,
     * as when adding a VM already on the datastore, nothing happens.
     */
    private void syncWithVCenterCache(Set<ManagedObjectReference> oldVmMors, Set<ManagedObjectReference> newVmMors,
            Set<ManagedObjectReference> reconfigVmMors) {
        synchronized (vmwareVCenterAdv.getVmMapLock()) {
            if (oldVmMors.size() < newVmMors.size()) {
                // There are new VMs
                for (ManagedObjectReference vmMOR : newVmMors) {
                    if (!oldVmMors.contains(vmMOR)) {
                        reconfigVmMors.add(vmMOR);
                    }
                }
            } else if (oldVmMors.size() > newVmMors.size()) {
                for (ManagedObjectReference vmMOR : oldVmMors) {
                    String instanceUuid = vmwareVCenterAdv.getVCenterMORInstanceUuidMap().get(vmMOR);
                    if (!newVmMors.contains(vmMOR)) {
                        // VM is deleted
                        VmwareVMOutEvent vmwareVMUnregisterEvent = new VmwareVMOutEvent(EventType.VMWARE_VM_OUT,
                                instanceUuid, vmMOR);
                        vmwareVCenterAdv.startVmwareEventHandler(new VmwareEventHandler(
                                vmwareVMUnregisterEvent, vmwareVCenterAdv), false);
                    }
                }
            }
        }
    }

    /**
     * Takes one permit released by finishFullSyncOnRequest and returns false if none comes within
     * the given milliseconds; a permit is also released when the thread fails, so true alone does
     * not mean the refresh completed.
     */
    public boolean waitUntilFullSyncUpdatesReceived(long maxWaitTimeInMs) throws InterruptedException {
        return fullSyncUpdatesReceived.tryAcquire(maxWaitTimeInMs, TimeUnit.MILLISECONDS);
    }

    public boolean isReady() {
        return isReady.get();
    }

    public PropertySpec[] getPropertySpecs() {
        return propertySpecs;
    }

    /**
     * Returns a new array on each call; with an empty list the result has length one with a null
     * element.
     */
    public ObjectSpec[] getObjectSpecs() {
        return objectSpecs.toArray(new ObjectSpec[1]);
    }

    public Set<String> getDatastoreIPSet() {
        return datastoreIPSet;
    }

    /**
     * Reports the request flag, which stays true from setFullSyncStarted(true) until the loop pass
     * that handles the request finishes.
     */
    public boolean isFullSyncStarted() {
        return fullSyncRequested.get();
    }

    /**
     * Drains leftover permits first, so a later wait only sees a permit from this request's end;
     * passing false withdraws a request not yet picked up but does not stop one already running.
     */
    public void setFullSyncStarted(boolean fullSyncStarted) {
        if (fullSyncUpdatesReceived.availablePermits() > 0) {
            fullSyncUpdatesReceived.drainPermits();
        }
        this.fullSyncRequested.set(fullSyncStarted);
    }

    /**
     * Switches the instance into test mode and marks it ready at once, so the first batch takes
     * the per-change path instead of the query-all path.
     */
    @VisibleForTesting
    public void setVimPort(VimPortType vimPort) {
        this.vimPort = vimPort;
        this.dummyPCforTest = true;
        isReady.set(true);
    }

    @VisibleForTesting
    void setCustomFieldDefinitionProvider(CustomFieldDefinitionProvider cfdProvider) {
        this.cfdProvider = cfdProvider;
    }

    /**
     * Reads CustomFieldsManager.field on every call, so names reflect vCenter at call time rather
     * than the update being processed. Returns null when the service instance or its manager is
     * absent and an empty map when there are no definitions; definitions with a null name are left
     * out.
     */
    class CustomFieldDefinitionProviderImpl implements CustomFieldDefinitionProvider {

        @Override
        public Map<Integer, String> getCustomFieldDefMap(ServiceInstance serviceInstance) {
            HashMap<Integer, String> map = new HashMap<Integer, String>();

            if (serviceInstance == null) {
                return null;
            }
            CustomFieldsManager cfManager = serviceInstance.getCustomFieldsManager();
            if (cfManager == null) {
                return null;
            }

            CustomFieldDef[] cfDefs = cfManager.getField();
            if ((cfDefs == null) || (cfDefs.length == 0)) {
                return map;
            }

            for (int i = 0; i < cfDefs.length; i++) {
                if (cfDefs[i].getName() != null) {
                    map.put(new Integer(cfDefs[i].getKey()), cfDefs[i].getName());
                }
            }

            return map;
        }

    }
    
    /**
     * Suppresses alerts while a full sync is requested or running, where the error reaches the
     * caller through the full-sync error instead. Otherwise logs through LogThrottler with
     * args[0], which must be a String, as the manager name, and counts alerts actually logged.
     * Returns whether a message was logged; any exception is logged as a warning and gives false.
     */
    private boolean recordFailure(Message message, Object... args) {
        try {
            if (fullSyncRequested.get() || this.updatesForFullSync) {
                return false;
            }
            if (message == null) {
                return false;
            }
            if (args.length <= 0) {
                return false;
            }
            String managerName = (String) args[0];
            String messageLogged = LogThrottler.logWithDetails(managerName, message, args,
                    AlertMessage.AlertState.TRIGGERED, managerName, "", "");

            if (messageLogged != null) {
                alertCount++;
            }

            logger.debug(vmwareVCenterAdv.managerName() + ", alertCount after record failure: " + alertCount);
            return (messageLogged != null);
        } catch (Exception e) {
            logger.warn("Encountered exception while logging failure", e);
        }
        return false;
    }
    
    /**
     * Only a newly created throttler gets the notice key registered here; one returned by the
     * multiplexor is used as it is. The manager name is registered with LogThrottler at a
     * ten-minute interval, which recordFailure later uses as its key.
     */
    private void registerDelayThrottlerAndMessageKeys() {
        delayLogThrotter = getHypervisorMultiplexor().getManagerRefreshLogThrottler(vmwareVCenterAdv.managerName());
        if (delayLogThrotter == null) {
            // if not found, register a new delay throttler
            delayLogThrotter = new LimitedLoggingDelayLogThrottler();
            delayLogThrotter.register(Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier(),
                    Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE, getDelayBeforeReportingNoticeInMs(),
                    Long.MAX_VALUE, true);
        }
        
        LogThrottler.register(vmwareVCenterAdv.managerName(), LogInterval.TEN_MIN);
    }
    
    /**
     * Called after every pass while ready, so the notice delay counts only uninterrupted failure.
     */
    private void resetDelayThrottlerKeys() {
        if (alertCount > 0) {
            alertCount = 0;
            logger.debug("resetDelayThrottlerKeys");
        }
        
        delayLogThrotter.reset(Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier());
    }
    
    public DelayLogThrottler getLogThrottler() {
        return delayLogThrotter;
    }
    
    HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }
    
    /**
     * Minutes from vc.connection.error.notice.delay.minutes, 45 by default, turned into
     * milliseconds: 45 × 60 × 1000 = 2,700,000.
     */
    private long getDelayBeforeReportingNoticeInMs() {
        return Constants.getAsLong("vc.connection.error.notice.delay.minutes", 45) * 60 * 1000;
    }

    /**
     * Logs only the VM cache size, prefixed by the caller label; with throttling it goes through
     * the per-vCenter hourly key, otherwise straight to the debug log.
     */
    public void dumpVmCache(boolean throttleEveryHour, String caller) {
        StringBuilder vmDump = new StringBuilder(caller + "   ");
        vmDump.append("VirtualMachine cache size = " + vmwareVCenterAdv.virtualMachines().size());

        if (throttleEveryHour) {
            final String dumpKey = String.format(LOG_THROTTLER_DUMP_VM_CACHE_KEY_FORMAT, vcc.getVCenterHostname());
            LogThrottler.logHourly(dumpKey, Message.VCACHE_DUMP_VM_CACHE, vmDump.toString());
        } else {
            logger.debug("For vCenter " + vcc.getVCenterHostname() + "   " + vmDump);
        }
    }
}
