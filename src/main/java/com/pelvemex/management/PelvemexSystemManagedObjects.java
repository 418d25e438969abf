/*
 * Builds the objects the management UI asks for: VM and virtual-disk lists, the dashboard summary
 * and VM name lists, and it applies pin/unpin changes. List building joins live VirtualMachine and
 * VirtualDisk objects with persisted performance data points, snapshot jobs, snapshot inventory
 * and replication configuration, then sorts and pages the result. getVmList and getVdList first
 * look for a cached list under the caller's page id and call buildGetVmList or buildGetVdList only
 * on a miss, so later pages of the same result reuse one build. Pin changes are first sent as JSON
 * to the secondary through HaManager, then written to PinDb, audited, refreshed in the warehouse
 * and published as an event. realstoreDownDetectedMs carries the store-down start time from one
 * summary call to the next.
 */
package com.pelvemex.management;

import com.google.gson.Gson;
import com.pelvemex.FakeStubs;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.ChangeRateHistory;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.PinningStatus;
import com.pelvemex.db.SystemTrendDataPoint;
import com.pelvemex.db.transactions.GetChangeRateHistoryForVm;
import com.pelvemex.db.transactions.GetNotificationCount;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetPerfStatsTopContributors;
import com.pelvemex.db.transactions.GetPerfStatsVd;
import com.pelvemex.db.transactions.GetPerfStatsVm;
import com.pelvemex.db.transactions.GetPinned;
import com.pelvemex.db.transactions.GetPinningStatus;
import com.pelvemex.db.transactions.GetUsageTrend;
import com.pelvemex.db.transactions.SetPinningStatus;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem.OperationFailedException;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.BaseListSo;
import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.HourlySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.IdValueListSo;
import com.pelvemex.platform.dataTransfer.IdValueSo;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.RealstoreSummarySo;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.VdListSo;
import com.pelvemex.platform.dataTransfer.VdSo;
import com.pelvemex.platform.dataTransfer.VmListSo;
import com.pelvemex.platform.dataTransfer.VmSo;
import com.pelvemex.platform.dataTransfer.WeeklySnapshotSchedule;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.util.LinearRegression;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Keeps state across calls: the two list caches with their page-id maps, the performance timers
 * and the store-down timestamp. Snapshot inventory and replication manager are singletons fetched
 * in each constructor.
 */
public class PelvemexSystemManagedObjects

{

   private static final Logger logger = Logger.getLogger("management");

   private Credentials credentialsProvider = null;

   /**
    * Every listing and pinning path reaches VMs and disks through getVirtualMachineManager, which
    * returns this field. The no-argument constructor leaves it null.
    */
   private VirtualMachineManager virtualMachines = null;

   /**
    * Guards vmListSoCache and getVmListRequestMap together, because a lookup reads both maps and a
    * store writes both.
    */
   private final Object vmListSoCacheLock = new Object();
   /**
    * Holds whole built, sorted VM lists under random UUID keys. The request map below translates a
    * caller's page id into one of these keys, so a page id finds its list only while both entries
    * are still held.
    */
   private SoLRUCache<String, VmListSo> vmListSoCache = new SoLRUCache<String, VmListSo>(
         5);
   private SoLRUCache<String, String> getVmListRequestMap = new SoLRUCache<String, String>(
         20);

   /**
    * Plays the same role as vmListSoCacheLock, for the disk caches.
    */
   private final Object vdListSoCacheLock = new Object();
   /**
    * Mirrors the VM cache: built disk lists under random UUID keys, reached through
    * getVdListRequestMap by caller page id.
    */
   private SoLRUCache<String, VdListSo> vdListSoCache = new SoLRUCache<String, VdListSo>(
         5);
   private SoLRUCache<String, String> getVdListRequestMap = new SoLRUCache<String, String>(
         20);

   /**
    * Times one full getVmList pass. It is started on every call and logged after a build.
    */
   private PerformanceTimer getVmListTimer = new PerformanceTimer(
         "getVmList-Timer");

   private PerformanceTimer getVdListTimer = new PerformanceTimer("getVdList");

   /**
    * Times the manager refresh plus the list build in getUpdatedVmList. Only this timer is
    * enabled, in initPerformanceTimers.
    */
   private PerformanceTimer refreshVcenterCacheTimer = new PerformanceTimer(
         "refreshVcenterCache-Timer");

   /**
    * Uses the default credentials provider and no virtual machine manager.
    */
   public PelvemexSystemManagedObjects()
   {
      // Passes a null VM manager, so this instance has no source of VMs unless a subclass
      // overrides getVirtualMachineManager.
      this(new DefaultPelvemexSystemCredentialsProvider(), null);
      this.snapshotInventory = SnapshotInventoryImpl.getInstance();
      this.replManager = ReplManager.getInstance();
   }

   /**
    * Uses the given credentials provider and virtual machine manager.
    */
   public PelvemexSystemManagedObjects(Credentials credentialsProvider,
         VirtualMachineManager vmManager)
   {
      this.credentialsProvider = credentialsProvider;
      this.virtualMachines = vmManager;
      this.snapshotInventory = SnapshotInventoryImpl.getInstance();
      this.replManager = ReplManager.getInstance();

      initPerformanceTimers();
   }

   /**
    * Uses the given credentials provider and the hypervisor multiplexor as
    * virtual machine manager.
    */
   public PelvemexSystemManagedObjects(Credentials credentialsProvider)
   {
      this.credentialsProvider = credentialsProvider;
      // The hypervisor multiplexor singleton acts as the VM manager, so lists cover every VM it
      // knows.
      this.virtualMachines = HypervisorMultiplexor.getInstance();
      this.snapshotInventory = SnapshotInventoryImpl.getInstance();
      this.replManager = ReplManager.getInstance();

      initPerformanceTimers();
   }

   private void initPerformanceTimers()
   {
      // Only the refresh timer is switched on here. The list timers keep the default
      // PerformanceTimer gives them.
      refreshVcenterCacheTimer.setEnabled(true);
   }

   /**
    * Real to Soap
    * 
    * @throws OperationFailedException
    */
   VdSo toVdSo(PerfStatsNormalizedVdDataPoint dpEnd,
         PerfStatsNormalizedVdDataPoint dpStart, VirtualMachine vm,
         VirtualDisk vd, HashMap pinnedVdMap) throws OperationFailedException
   {
      // Builds one disk's Soap object. VdSo is passed to updateCommonSoapVmVdSoProperties as a
      // VmSo, so it extends VmSo and shares those fields. so.id is the parent VM's uuid, not the
      // disk's.
      VdSo so = new VdSo();

      if (vm != null)
      {
         so.id = vm.uuid(); // instance UUID
         // The auto-aligned flag is asked of the collector per VM and disk uuid pair. The call
         // dereferences vd, so vd must not be null.
         so.autoAligned = Collector.getCollector().getVdiskAutoAligned(
               vm.uuid(), vd.uuid());
      }

      // With no end data point (no stats yet) every metric field is zeroed. Otherwise the data
      // point fills them from the start/end pair, where dpStart may be null.
      if (dpEnd == null)
      {
         so.a = 0f;
         so.c = 0f;
         so.i = 0f;
         so.t = 0f;
         so.sm = 0f;
         so.s = 0f;
         so.g = 0f;
         so.u = 0f;
         so.r = 0f;
         so.dm = 0f;
         so.d = 0f;
         so.pm = 0f;
         so.p = 0f;
      }
      else
      {
         dpEnd.buildVdSo(so, dpStart);
      }

      // human readable name for the user to identify this virtual disk
      so.v = vd.label();

      // pelvemex instance based uuid for the virtual disk
      so.vi = vd.uuid();

      so.path = vd.displayPath();

      // The pinned-disk map is keyed "vmId/diskId", e.g. VM "A" and disk "B" give "A/B". With no
      // parent VM, so.id is null and the key becomes "null/B".
      Integer pinned = (Integer) pinnedVdMap.get(so.id + "/" + so.vi);
      // check the db table for pinned vd
      so.e = pinned != null ? pinned.intValue() : 0;

      // A disk with no parent VM never reports auto-aligned, because the collector lookup above
      // was skipped.
      if (vm == null)
      {
         so.autoAligned = false;
      }

      // Starts as an empty map, so if SnapshotManager fails the schedule lookup falls back to
      // "system-default", finds nothing and leaves the not-scheduled defaults.
      Map<String, List<SnapshotJob>> snapshotJobs = new HashMap<String, List<SnapshotJob>>();
      try {
         snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();

      } catch (Exception ex) {
         logger.debug("Failed to getAllJobsAsMap()" + Log.backtrace(ex));
      }

      // A null data point is passed, so the replication throughput fields are not filled for
      // disks. With a null vm, the VM name and host fields are left unset.
      updateCommonSoapVmVdSoProperties(so, null, snapshotJobs, vm);

      populateScheduleToVmSo(so, snapshotJobs);

      return so;
   }

   /**
    * Real to Soap
    * 
    * @throws OperationFailedException
    */
   VmSo toVmSo(PerfStatsNormalizedVmDataPoint dpEnd,
         PerfStatsNormalizedVmDataPoint dpStart, VirtualMachine vm,
         HashMap pinnedVmMap, Map<String, List<SnapshotJob>> snapshotJobs)
         throws OperationFailedException
   {
      try
      {
         // Turns one VM data point pair into a Soap object. Callers pass a null dpStart when only
         // one point is wanted, such as top contributors.
         VmSo so = new VmSo();
         if (vm != null)
         {
            so.id = vm.uuid();
         }

         // No data point means all metrics, including the two percentage fields used by
         // top-contributor sorting, start at zero.
         if (dpEnd == null)
         {
            so.a = 0f;
            so.c = 0f;
            so.i = 0f;
            so.t = 0f;
            so.sm = 0f;
            so.s = 0f;
            so.g = 0f;
            so.u = 0f;
            so.r = 0f;
            so.dm = 0f;
            so.d = 0f;
            so.pm = 0f;
            so.p = 0f;
            so.latencyIopsPercent = 0f;
            so.flashMissMbpsPercent = 0f;
         }
         else
         {
            dpEnd.buildVmSo(so, dpStart);
         }

         // The VM is no longer known to the manager. The object still gets a usable id and name:
         // the data point's uuid when present, else "" and "Unknown".
         if (vm == null)
         {
            so.h = "";
            so.w = "";
            so.tt = false;
            so.hasSnapshots = false;

            so.id = "";
            so.n = "Unknown";

            if (null != dpEnd)
            {
               so.id = dpEnd.vcenter_uuid;
               so.n = dpEnd.vcenter_uuid;
               // The multiplexor may remember a name for a VM it no longer lists; when it does,
               // that name replaces the raw uuid.
               String rememberedName = HypervisorMultiplexor.getInstance()
                     .getVmNameByInstanceUuid(so.id);
               if (rememberedName != null)
               {
                  so.n = rememberedName;
               }
            }
         }

         // Must run after so.id is final, because the snapshot, schedule and replication lookups
         // inside are keyed by so.id.
         updateCommonSoapVmVdSoProperties(so, dpEnd, snapshotJobs, vm);

         // Unlike disks, the pinned VM map is keyed by the VM id alone.
         Integer pinned = (Integer) pinnedVmMap.get(so.id);
         // check the db table for pinned vm
         so.e = pinned != null ? pinned.intValue() : 0;

         return so;
      }
      catch (NullPointerException npe)
      {
         Log.log(Log.Message.UI_GET_VMSO_FAILED, Log.backtrace(npe));
         return null;
      }
   }

   /**
    * Fill in common properties required both by vm and virtual disk when
    * creating corresponding Soap object from Real object. This method relies on
    * some properties of Real object have already been filled-in.
    */
   protected void updateCommonSoapVmVdSoProperties(VmSo so,
         PerfStatsNormalizedVmDataPoint dpEnd,
         Map<String, List<SnapshotJob>> snapshotJobs, VirtualMachine vm)
   {
      // -1 means the value could not be correctly computed
      so.changeRate = -1f;

      // All three snapshot lookups use so.id, so callers must set the id before calling. Adapter
      // turns each snapshot found into the Soap snapshot form.
      so.cloneFromSnapshot = Adapter
            .toSsSoFromSnapshot(snapshotInventory
                  .getSnapshotForCloneVm(so.id));

      so.lastSnapshot = Adapter.toSsSoFromSnapshot(snapshotInventory
            .getLatestSnapshot(so.id));

      so.lastReplicatedSnapshot = Adapter.toSsSoFromSnapshot(snapshotInventory
            .getLatestReplicatedSnapshot(so.id));

      populateScheduleToVmSo(so, snapshotJobs);

      // Only VM data points carry replication rates, so disks, which pass null, skip this block.
      if (dpEnd != null)
      {
         so.logicalThroughput = (float) Util.convertBytesToMB(dpEnd.src_repl_logical_throughput);
         so.physicalThroughput = (float) Util.convertBytesToMB(dpEnd.src_repl_physical_throughput);
         so.bytesRemaining = (float) Util.convertBytesToMB(dpEnd.src_repl_total_bytes_remaining);
         // The guard avoids division by zero. timeRemaining is bytes remaining over logical
         // throughput, e.g. 5,000,000 bytes at 50,000 per unit gives 100 units.
         if (dpEnd.src_repl_logical_throughput > 0)
         {
            so.timeRemaining = dpEnd.src_repl_total_bytes_remaining
                  / dpEnd.src_repl_logical_throughput;
         }
      }

      // -1 marks that no replication configuration refers to this VM.
      long replId = -1;

      // An outgoing configuration takes priority. Its state becomes the VM's replication state;
      // without one the state is NOT_CONFIGURED even if the VM is a replication target.
      ReplVmConfiguration outgoingReplVmConfig = replManager
            .findOutgoingReplVmConfiguration(so.id);

      if (outgoingReplVmConfig != null)
      {
         so.replicationState = outgoingReplVmConfig.getState();
         replId = outgoingReplVmConfig.getReplId();
      }
      else
      {
         so.replicationState = ReplicationState.NOT_CONFIGURED;
      }

      so.replicationSource = "";
      // Incoming configuration is consulted only when there is no outgoing one. It sets the
      // replication id and source address but not the state.
      if (outgoingReplVmConfig == null)
      {
         ReplVmConfiguration incomingReplVmConfig = replManager
               .findIncomingReplVmConfiguration(so.id);
         if (incomingReplVmConfig != null)
         {
            replId = incomingReplVmConfig.getReplId();
            so.replicationSource = incomingReplVmConfig
                  .getSourceIpAddressFromSource();
         }
      }

      // replConfigDependent is only ever set to true here, never cleared, so it keeps the object's
      // default unless a configuration is found.
      if (replId != -1)
      {
         so.replConfigDependent = true;
         so.replId = replId;
      }

      // Live VM data overwrites the placeholders from toVmSo. syntheticType() is called three
      // times and must be non-null for any VM passed here.
      if (vm != null)
      {
         so.id = vm.uuid();
         so.n = vm.name();
         so.h = vm.hostname();
         so.w = vm.powerState();
         // true if the VM is a template.
         so.tt = vm.template();

         so.hasSnapshots = vm.hasSnapshots();

         // VM support mode
         so.supportMode = vm.supportMode().toSoap();

         // type description (human readable)
         so.typeDescription = vm.typeDescription();

         // vCenter name where VM resides
         so.vCenter = vm.manager().displayName();

         so.snapshotAllowed = vm.syntheticType().snapshotAllowed();
         so.hasIncomingReplConfig = vm.syntheticType()
               .hasIncomingReplicaConfig();
         so.displayAsSynthetic = vm.syntheticType().displayAsSynthetic();
      }
   }

   /**
    * Called with VM lists and with disk lists. Each element is read as a VmSo, and a VdSo's id is
    * its parent VM's uuid, so every disk of a VM gets that VM's change rate.
    */
   protected void fillInChangeRate(BaseListSo vmList)
   {
      try
      {
         ArrayList<String> ids = new ArrayList<String>();
         for (Object so : vmList.getFullList())
         {
            ids.add(((VmSo) so).id);
         }

         // One query fetches history for all ids at once. The map below keeps the last row per VM
         // uuid if several come back.
         List<ChangeRateHistory> crh = new GetChangeRateHistoryForVm(
               ids, false).execute();
         Map<String, ChangeRateHistory> histories = new HashMap<String, ChangeRateHistory>();
         for (ChangeRateHistory c : crh)
         {
            histories.put(c.vmUuid, c);
         }

         for (Object o : vmList.getFullList())
         {
            VmSo so = (VmSo) o;
            ChangeRateHistory c = histories.get(so.id);
            // Only a positive estimate is written. Missing or non-positive ones leave the -1 set
            // by updateCommonSoapVmVdSoProperties, and a persistence failure leaves every entry at
            // -1.
            if (c != null && c.changeRateEstimate > 0)
            {
               so.changeRate = (float) Util.convertBytesToMB(c.changeRateEstimate);
            }
         }
      }
      catch (PersistenceException e)
      {
         logger.error("Error retrieving change rate for VMs: " + Log.backtrace(e));
      }
   }

   /**
    * The following section of codes are used to handle the situation after
    * realstore down and back up.
    */
   protected long realstoreDownDetectedMs = 0;

   /**
    * Pairs a message with the elapsed downtime at which it starts to apply. Seconds become
    * milliseconds, e.g. 240 becomes 240,000.
    */
   class RealstoreDownMessages
   {
      long threshold = 0;
      String message = "";

      public RealstoreDownMessages(int numSeconds, String message)
      {
         this.threshold = numSeconds * 1000;
         this.message = message;
      }
   }

   /**
    * Entries run from the largest threshold to the smallest. The lookup walks down the array and
    * stops at the first threshold strictly below the elapsed time, so the order must stay
    * descending.
    */
   RealstoreDownMessages[] realstoreDownMessages = {
         new RealstoreDownMessages(240, "VMstore is down. Contact support."),

         new RealstoreDownMessages(220, "Checking VMstore states..."),
         new RealstoreDownMessages(200, "Registering filesystem modules..."),
         new RealstoreDownMessages(180, "Loading filesystem modules..."),
         new RealstoreDownMessages(160, "Checking filesystem modules..."),
         new RealstoreDownMessages(140, "Scanning filesystem modules..."),
         new RealstoreDownMessages(120, "Starting filesystem service..."),
         new RealstoreDownMessages(100, "Checking filesystem states..."),
         new RealstoreDownMessages(80, "Preparing filesystem modules..."),
         new RealstoreDownMessages(60, "Registering VMstore components..."),
         new RealstoreDownMessages(40, "Loading VMstore services..."),
         new RealstoreDownMessages(20, "Checking VMstore components..."),
         new RealstoreDownMessages(10, "Scanning VMstore components..."),
         new RealstoreDownMessages(0, "Preparing VMstore services..."), };

   /**
    * The first call after an outage is detected only records the start time and returns an empty
    * message. Later calls return a message chosen by the time elapsed since then.
    */
   public String getRealstoreDownMessage()
   {
      String message = "";

      if (realstoreDownDetectedMs == 0)
      {
         realstoreDownDetectedMs = System.currentTimeMillis();

         // Realstore has just crashed, now wait for the messages in the
         // next call.
         return message;
      }

      // Example: 45,000 ms elapsed skips every entry from 240 s down to 60 s and stops at the 40 s
      // entry. Exactly 40,000 ms is not strictly above that threshold, so it falls through to the
      // 20 s entry.
      long timeElapsed = (System.currentTimeMillis() - realstoreDownDetectedMs);
      int i = 0;
      // pick the first message whose threshold has already been passed
      while (timeElapsed <= realstoreDownMessages[i].threshold)
      {
         i++;
      }

      return realstoreDownMessages[i].message;
   }

   /**
    * Returns the ready message once, on the first healthy call after a timed outage, then clears
    * the timestamp so later calls return "".
    */
   public String resetRealstoreDownAlertMessage()
   {
      String message = (realstoreDownDetectedMs != 0) ? "VMstore services are now ready."
            : "";
      realstoreDownDetectedMs = 0;
      return message;
   }

   /**
    * Get Realstore Summary Information
    * 
    * @throws OperationFailedException
    */
   public RealstoreSummarySo getRealstoreSummary(int interval)
         throws OperationFailedException
   {

      // Find number of unread alerts
      int numUnreadAlerts = 0;
      // Unread-alert counting failure is only logged at debug level and the count stays 0.
      try
      {
         numUnreadAlerts = new GetNotificationCount(false, "n", false, "a")
               .execute();
      }
      catch (PersistenceException e)
      {
         logger.debug(e.getMessage());
      }

      RealstoreSummarySo so = null;
      // With any of the fake flags set, a canned summary is used instead, and only the live alert
      // count is copied into it.
      if (!FakeStub.FAKE_REALSTORE_SUMMARY && !FakeStub.FAKE_ALL)
      {
         so = new RealstoreSummarySo();
         so.date = new Date();
         so.numUnreadAlerts = numUnreadAlerts;
         so.uptime = "";

         // Get the system uptime.
         try
         {
            // Uptime failure leaves the empty string set just above.
            so.uptime = Platform.get().getSystemUptime();
         }
         catch (Exception e)
         {
            logger.debug(e.getMessage());
         }

         // While the store does not accept files, the summary returns early with only date,
         // alerts, uptime, down status and the progress message. This call is what starts the
         // outage timer.
         if (!Util.isRealstoreAcceptingFiles())
         {
            so.realstoreStatus = Util.REALSTORE_STATUS_DOWN;
            so.urgentMessage = getRealstoreDownMessage();

            return so;
         }

         // Reached only when the store is up. The first such call after an outage carries the
         // ready message once.
         so.urgentMessage = resetRealstoreDownAlertMessage();

         so.provisionedPercent = ServiceUtils.getInstance()
               .getProvisionedPercentCached();

         // Without a ready collector the summary has no performance, replication or days-till-full
         // data, and no exception is thrown.
         if (FakeStub.FAKE_COLLECTOR_READY || Collector.getCollector().isReady())
         {
            Date daysAgo7 = Util.getTime7DaysAgo();

            PerfStatsNormalizedSystemDataPoint dpCurrent = null;
            PerfStatsNormalizedSystemDataPoint dp7DayMax = null;
            PerfStatsNormalizedSystemDataPoint dp7DayMin = null;
            // Three queries: the current system point, and the maximum and minimum over the last
            // seven days, where the null end bound means up to now.
            try
            {
               dpCurrent = new GetPerfStatsSystem().systemPerfStatsCurrent();

               dp7DayMax = new GetPerfStatsSystem().systemPerfStatsMax(
                     daysAgo7, null);

               dp7DayMin = new GetPerfStatsSystem().systemPerfStatsMin(
                     daysAgo7, null);

            }
            catch (PersistenceException e)
            {
               throw OperationFailedException.createInstance(
                     "getDashboardSummary",
                     Log.Message.UI_GET_DASHBOARD_DATA_FAILED_NO_DB,
                     e.getMessage());
            }

            // Throw an exception if the dashboard data couldn't be obtained
            // because the appliance isn't running.
            if (dpCurrent != null)
            {
               // The summary is filled from the current point before replication stats and the
               // fill estimate. estimateDaysTillFull reads summary.rs, so it runs after the
               // summary is built.
               dpCurrent.buildRealstoreSummarySo(so,
                     ServiceUtils.getInstance().getUsableDiskSizeCached(),
                     dp7DayMax, dp7DayMin);
               populateReplStats(so, dpCurrent);
               estimateDaysTillFull(so, dpCurrent);
            }
            else
            {
               // A collector that is ready but has no current system point is reported as the
               // appliance not running.
               throw OperationFailedException
                     .createInstance("getDashboardSummary",
                           Log.Message.UI_NO_DASHBOARD_DATA_APPLIANCE_NOT_RUNNING);
            }
         }
      }
      else
      {
         so = FakeStubs.singleton.getRealstoreSummary();
         // More up to the second than the fake one
         so.numUnreadAlerts = numUnreadAlerts;
      }

      return so;
   }

   protected void populateReplStats(RealstoreSummarySo summary,
         PerfStatsNormalizedSystemDataPoint current)
   {
      // Counts come from the ReplManager singleton, the same instance held in the replManager
      // field.
      summary.replLinkCount = ReplManager.getInstance().getReplLinkCount();
      summary.replOutgoingCount = ReplManager.getInstance()
            .getOutgoingReplConfigCount();
      summary.replIncomingCount = ReplManager.getInstance()
            .getIncomingReplConfigCount();

      // Rates and the daily totals are filled only when some outgoing or incoming replication is
      // configured. Otherwise these fields keep their defaults.
      if (summary.replOutgoingCount > 0 || summary.replIncomingCount > 0)
      {
         // Bytes remaining use convertBytesToRealMB while the rates use convertBytesToMB; the two
         // helpers are kept as written.
         summary.replBytesRemainingInMB = (float) Util.convertBytesToRealMB(current.logical_bytes_remaining);
         summary.replSrcLogicalThroughputInMBps = (float) Util.convertBytesToMB(current.src_logical_throughput);
         summary.replSrcPhysicalThroughputInMBps = (float) Util.convertBytesToMB(current.src_physical_throughput);
         summary.replDstLogicalThroughputInMBps = (float) Util.convertBytesToMB(current.dst_logical_throughput);
         summary.replDstPhysicalThroughputInMBps = (float) Util.convertBytesToMB(current.dst_physical_throughput);

         calculateTotalReplicatedPerDay(summary);
      }
   }

   private void calculateTotalReplicatedPerDay(
         RealstoreSummarySo summary)
   {
      // The window is the past 24 hours ending now, read oldest first, with 200 passed as the last
      // argument of the query.
      Date now = Calendar.getInstance().getTime();
      Date hoursAgo24 = Util.get24HoursAgo(Calendar.getInstance().getTime());
      ArrayList<PerfStatsNormalizedSystemDataPoint> dps = new ArrayList<PerfStatsNormalizedSystemDataPoint>();

      // On a persistence failure the list stays empty, so all four daily totals come out as 0.
      try
      {
         dps = new GetPerfStatsSystem()
               .systemPerfStats(hoursAgo24, now, DatabaseOperation.Ordering.ASCENDING, 200);
      }
      catch (PersistenceException e)
      {
         logger.debug("populateReplStats() failed, " + Log.backtrace(e));
      }

      long total_src_logical_replicated = 0;
      long total_src_physical_replicated = 0;
      long total_dst_logical_replicated = 0;
      long total_dst_physical_replicated = 0;

      // for each collection interval in the past 24 hours, add the positive
      // throughput values
      for (PerfStatsNormalizedSystemDataPoint dp : dps)
      {
         // Each direction and kind is summed separately, and only positive samples count, so zero
         // or negative values never lower a total.
         if (dp.src_logical_throughput > 0)
         {
            total_src_logical_replicated += dp.src_logical_throughput;
         }

         if (dp.src_physical_throughput > 0)
         {
            total_src_physical_replicated += dp.src_physical_throughput;
         }

         if (dp.dst_logical_throughput > 0)
         {
            total_dst_logical_replicated += dp.dst_logical_throughput;
         }

         if (dp.dst_physical_throughput > 0)
         {
            total_dst_physical_replicated += dp.dst_physical_throughput;
         }
      }

      // scale the summed throughput by 600 to get total bytes replicated
      // per day
      summary.replSrcLogicalReplicatedPerDayInMB = (float) Util.convertBytesToMB(total_src_logical_replicated
            * 600L);
      // Example: source logical samples of 1,000 and 2,000 sum to 3,000, and 3,000 × 600 =
      // 1,800,000 bytes before conversion to MB.
      summary.replSrcPhysicalReplicatedPerDayInMB = (float) Util.convertBytesToMB(total_src_physical_replicated
            * 600L);
      summary.replDstLogicalReplicatedPerDayInMB = (float) Util.convertBytesToMB(total_dst_logical_replicated
            * 600L);
      summary.replDstPhysicalReplicatedPerDayInMB = (float) Util.convertBytesToMB(total_dst_physical_replicated
            * 600L);
   }

   protected void estimateDaysTillFull(RealstoreSummarySo summary,
         PerfStatsNormalizedSystemDataPoint current)
   {
      // -1 means no estimate. Every early return below leaves it in place.
      summary.daysTillFull = -1;

      LinearRegression regression = new LinearRegression();
      ArrayList<SystemTrendDataPoint> samples = null;
      try
      {
         // The trend query runs with no arguments. Each sample becomes one regression point of
         // (days, bytes in use).
         samples = new GetUsageTrend()
               .execute();

         // make a scatter plot: x=days since epoch, y=bytes in use
         for (SystemTrendDataPoint p : samples)
         {
            double millisecondsPerDay = (double) 24 * 60 * 60 * 1000; // 86400000
            regression.dataPoint(p.getTime() / millisecondsPerDay,
                  p.bytesInUse);
         }
      }
      catch (PersistenceException e)
      {
         logger.debug("Persistence exception getting usage trend: "
               + e.toString());
         return; // no estimate
      }

      // Fewer than four points are too few to fit a line.
      if (regression.numPoints() < 4)
      {
         logger.debug("Not enough data points for usage trend.");
         return; // no estimate
      }

      // bytes per day used
      double slope = regression.slope();

      // A slope under 1,000,000 bytes per day, including a flat or shrinking trend, gives no
      // estimate. This also keeps the division below away from zero and negative values.
      if (slope < 1000000)
      {
         logger.debug("Slope of usage trend: " + slope + " bytes/day");
         return; // no estimate
      }

      // summary.rs is scaled by Util.GIGA_BYTE into bytes and treated as free space. Example: rs
      // 500 with a slope of 10 × GIGA_BYTE per day gives 50 days.
      double freeSpace = summary.rs * Util.GIGA_BYTE;
      double days = freeSpace / slope;
      logger.debug("Slope of usage trend: " + slope + ", " + days
            + " days to full.");

      // Estimates beyond a year are dropped, and the field stays -1.
      if (days <= 365)
      {
         summary.daysTillFull = Math.round((float) days);
      }
   }

   public IdValueListSo getVmNameList(InParamSo inParam)
         throws OperationFailedException
   {
      // The input carries the paging and sort settings used below, so it is required.
      if (inParam == null)
      {
         throw OperationFailedException.createInstance("getVmNameList",
               Log.Message.UI_GET_VM_NAME_FAILED_MISSING_PARAMS);
      }

      IdValueListSo idValueListSo = new IdValueListSo();

      try
      {
         // Any exception while reading VMs, including from a null manager, is reported as a list
         // failure.
         Collection<VirtualMachine> vms = getVirtualMachineManager()
               .allVirtualMachines();

         idValueListSo.inParam = inParam;

         // we only need id and name
         for (VirtualMachine vm : vms)
         {
            IdValueSo so = new IdValueSo();

            so.id = vm.uuid();
            so.n = vm.name();
            idValueListSo.add(so);
         }

         // The list is sorted by the request's settings first, then cut to the requested page.
         idValueListSo.sort();
         idValueListSo.fillPageList();

         return idValueListSo;
      }
      catch (Exception e)
      {
         throw OperationFailedException.createInstance("getVmNameList",
               Log.Message.UI_LIST_VMS_FAILED, e.getMessage());
      }
   }

   /**
    * Get top contributors
    * 
    * @throws OperationFailedException
    */
   public VmListSo getTopVmList(InParamSo inParam)
         throws OperationFailedException
   {

      // inParam is used without a null check. The metric decides the query limit and ordering
      // below, and unsupported metrics are rejected by the default branch.
      com.pelvemex.api.rest.util.Util.Metric metric = com.pelvemex.api.rest.util.Util
            .toMetric(inParam.metric);
      int maxCount = 0;
      DatabaseOperation.Ordering ordering = DatabaseOperation.Ordering.NONE;
      switch (metric)
      {
      case PERFORMANCE_RESOURCE:
      case THROUGHPUT:
      case IOPS:
      case USAGE:
      case REPLICATION_RATE:
      case BYTES_REMAINING:
      case REPLICATION_RATE_INCOMING:
         // For these metrics the database returns at most one page, already in descending order.
         maxCount = inParam.pageSize;
         ordering = DatabaseOperation.Ordering.DESCENDING;
         break;
      case LATENCY:
         // for latency, get all vms for sorting by (latency x iops); the list
         // is filtered by pageSize after sorting
         maxCount = 0;
         ordering = DatabaseOperation.Ordering.DESCENDING;
         break;
      case CACHE_HIT_RATIO:
         // for cache hit ratio, get all vms for sorting by (flash miss); the
         // list is filtered by pageSize after sorting
         maxCount = 0;
         // Ascending order with no limit, so every VM comes back. The flash-miss share decides the
         // final order after normalization.
         ordering = DatabaseOperation.Ordering.ASCENDING;
         break;
      default:
         throw OperationFailedException.createInstance("getTopVmList",
               Log.Message.UI_SWITCH_ON_METRIC_NONE_UNKNOWN);
      }

      ArrayList<PerfStatsNormalizedVmDataPoint> dps = null;
      try
      {
         // A given timestamp reads data at that moment. Otherwise the query is for the peak within
         // the last seven days.
         if (inParam.atTimestamp != null)
         {
            dps = new GetPerfStatsTopContributors().topContributorsAtTime(
                  inParam.atTimestamp, metric, ordering, maxCount);
         }
         else
         {
            Date daysAgo7 = Util.getTime7DaysAgo();

            dps = new GetPerfStatsTopContributors().topContributorsAtPeak(
                  daysAgo7, null, metric, ordering, maxCount);
         }
      }
      catch (PersistenceException e)
      {
         throw OperationFailedException.createInstance("getTopVmList",
               Log.Message.UI_GET_TOP_CONTRIBUTORS_FAILED_PERSISTENCE_EXCEPTION,
               e.getMessage());
      }

      VmListSo vmList = new VmListSo();
      vmList.inParam = inParam;

      // A null result returns an empty list with no page fill applied.
      if (dps == null)
      {
         return vmList;
      }

      Map<String, List<SnapshotJob>> snapshotJobs = new HashMap<String, List<SnapshotJob>>();
      try {
         snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
         
      } catch (Exception ex) {
         logger.debug("Failed to getAllJobsAsMap()" + Log.backtrace(ex));
      }

      // Left empty, so every VM in the top list reports unpinned.
      HashMap pinnedVmMap = new HashMap();

      // totals used to calculate the percentages for latency and flash misses
      float totalLatencyIops = 0;
      float totalFlashMissMbps = 0;

      for (Iterator<PerfStatsNormalizedVmDataPoint> itr = dps.iterator(); itr
            .hasNext();)
      {
         PerfStatsNormalizedVmDataPoint dp = itr.next();
         // The first data point's timestamp becomes the list's timestamp when the caller gave
         // none, so the reply states which sample it shows.
         if (vmList.inParam.atTimestamp == null)
         {
            vmList.inParam.atTimestamp = dp.sample_ts;
         }

         // The VM may be gone. toVmSo then builds a placeholder from the data point's uuid.
         VirtualMachine vm = getVirtualMachineManager().virtualMachineByUuid(
               dp.vcenter_uuid);

         VmSo so = toVmSo(dp, null, vm, pinnedVmMap, snapshotJobs);
         if (so != null)
         {
            // For both special metrics both raw values are totalled, whichever metric was asked
            // for, so both percentages can be normalized below.
            if (metric == com.pelvemex.api.rest.util.Util.Metric.LATENCY
                  || metric == com.pelvemex.api.rest.util.Util.Metric.CACHE_HIT_RATIO)
            {
               totalLatencyIops += so.latencyIopsPercent;
               totalFlashMissMbps += so.flashMissMbpsPercent;
            }
            else if (metric == com.pelvemex.api.rest.util.Util.Metric.REPLICATION_RATE_INCOMING)
            {

               // For incoming replication the source-side rates set in
               // updateCommonSoapVmVdSoProperties are replaced by the destination-side ones. The
               // time remaining is computed the same way and only for positive throughput.
               so.logicalThroughput = (float) Util.convertBytesToMB(dp.dst_repl_logical_throughput);
               so.physicalThroughput = (float) Util.convertBytesToMB(dp.dst_repl_physical_throughput);
               so.bytesRemaining = (float) Util.convertBytesToMB(dp.dst_repl_total_bytes_remaining);
               if (dp.dst_repl_logical_throughput > 0)
               {
                  so.timeRemaining = dp.dst_repl_total_bytes_remaining
                        / dp.dst_repl_logical_throughput;
               }
            }

            vmList.add(so);
         }
      }

      if (metric == com.pelvemex.api.rest.util.Util.Metric.LATENCY
            || metric == com.pelvemex.api.rest.util.Util.Metric.CACHE_HIT_RATIO)
      {
         // calculate the percentage
         for (Iterator<VmSo> itrVm = vmList.getFullList().iterator(); itrVm
               .hasNext();)
         {
            VmSo so = itrVm.next();
            // Each raw value becomes a share of the total, e.g. raw 30 and 10 give 0.75 and 0.25.
            // A zero total gives 0 for every VM.
            so.latencyIopsPercent = (totalLatencyIops == 0) ? 0
                  : (so.latencyIopsPercent / totalLatencyIops);
            so.flashMissMbpsPercent = (totalFlashMissMbps == 0) ? 0
                  : (so.flashMissMbpsPercent / totalFlashMissMbps);
         }

         // sort
         // Put the percentage field of the metric as the sort property
         vmList.inParam.orderByList = new ArrayList<IdValueSo>();
         IdValueSo sortField = new IdValueSo();
         sortField.id = (metric == com.pelvemex.api.rest.util.Util.Metric.LATENCY) ? Util.LATENCY_IOPS_PERCENT_FIELD
               : Util.FLASH_MISS_MBPS_PERCENT_FIELD;
         sortField.n = BaseComparator.Sort.DESC.name();
         vmList.inParam.orderByList.add(sortField);
         vmList.sort();

         // Use percentage when sorted
         for (Iterator<VmSo> itrVm = vmList.getFullList().iterator(); itrVm
               .hasNext();)
         {
            VmSo so = itrVm.next();
            // Conversion to percent happens only after sorting, so the sort compares the 0–1
            // shares.
            so.latencyIopsPercent = (float) Util.convertRealToPercent(so.latencyIopsPercent);
            so.flashMissMbpsPercent = (float) Util.convertRealToPercent(so.flashMissMbpsPercent);
         }
      }

      // filter the list after the sorting
      vmList.fillPageList();

      return vmList;
   }

   /**
    * Reads the sample time of the first element. A null or empty list, or a null first element,
    * gives null. Elements must be performance data points.
    */
   private static Date extractTimestamp(ArrayList<Object> list)
   {
      if (list != null && list.size() > 0)
      {
         PerfStatsNormalizedDataPoint tmpDp = (PerfStatsNormalizedDataPoint) list.get(0);
         if (tmpDp != null)
         {
            return tmpDp.sample_ts;
         }
      }

      return null;
   }

   public VmListSo getUpdatedVmList(InParamSo inParam)
         throws OperationFailedException
   {
      // Forces fresh data: the VM manager is refreshed, then the request gets a new random page
      // id, which no cache entry maps yet, so getVmList rebuilds.
      if (inParam == null)
      {
         throw OperationFailedException.createInstance("getVmList",
               Log.Message.UI_GET_VMS_FAILED_MISSING_PARAMS);
      }

      refreshVcenterCacheTimer.start();
      try
      {
         // A refresh failure aborts before any list is built.
         getVirtualMachineManager().refresh();
      }
      catch (VirtualMachineManager.RefreshError e)
      {
         throw OperationFailedException.createInstance("getUpdatedVmList",
               Log.Message.VCACHE_REFRESH_FAILED, "all", e.toString());
      }

      UUID pageId = UUID.randomUUID();
      inParam.pageId = pageId.toString();

      // The timer brackets both the refresh and the build, so its log line shows the cost of a
      // full update.
      VmListSo res = getVmList(inParam);

      refreshVcenterCacheTimer.stop();
      logger.debug(refreshVcenterCacheTimer.toString());

      return res;
   }

   /**
    * Get the list of virtual machines
    * 
    * @throws OperationFailedException
    */
   public synchronized VmListSo getVmList(InParamSo inParam)
         throws OperationFailedException
   {
      // The method is synchronized, so builds run one at a time per instance, while the cache maps
      // are also guarded by their own lock.
      if (inParam == null)
      {
         throw OperationFailedException.createInstance("getVmList",
               Log.Message.UI_GET_VMS_FAILED_MISSING_PARAMS);
      }

      if (FakeStub.FAKE_VM_LIST)
      {
         return FakeStubs.singleton.getVmList(inParam);
      }

      getVmListTimer.start();

      // A hit returns a copy of the requested page from a list built earlier, skipping the
      // database and the change-rate queries.
      VmListSo vmList = findVmPageCache(inParam);
      if (vmList != null)
      {
         return vmList;
      }

      // findVmPageCache has already set inParam.pageId on a miss without one, so the mapping
      // stored below always has a key.
      vmList = buildGetVmList(inParam);

      synchronized (vmListSoCacheLock)
      {
         UUID uuid = UUID.randomUUID();
         // The list is stored under a new random key and the caller's page id is mapped to it, so
         // later calls with the same page id but another offset hit the cache.
         vmListSoCache.put(uuid.toString(), vmList);

         getVmListRequestMap.put(inParam.pageId, uuid.toString());
      }

      logger.debug("offset: " + inParam.offset + ", pageSize: "
            + inParam.pageSize + ", total: " + inParam.totalItem);

      getVmListTimer.stop();
      logger.debug(getVmListTimer.toString());

      return vmList;
   }

   private VmListSo findVmPageCache(InParamSo inParam)
   {
      // An empty page id counts as none.
      String callerPageId = null;
      if (inParam.pageId != null && inParam.pageId.length() > 0)
      {
         callerPageId = inParam.pageId;
      }

      synchronized (vmListSoCacheLock)
      {
         VmListSo cachedVmList = null;
         // A caller without a page id gets a new one and always misses, starting a new cached
         // result.
         if (callerPageId == null)
         {
            inParam.pageId = getOrGeneratePageId(inParam);
         }
         else
         {
            String cacheId = getVmListRequestMap.get(callerPageId);
            if (cacheId != null)
            {
               cachedVmList = vmListSoCache.get(cacheId);
            }
         }

         // The cached list takes the new request as its inParam, so fillPageList uses the new
         // offset and pageSize and writes that page into a fresh list. It is not re-sorted, so a
         // hit keeps the order chosen when the list was built.
         if (cachedVmList != null)
         {
            VmListSo vmList = new VmListSo();
            // copy the data from the cached result after sort and filtered
            // according to the offset and pageSize of inParam
            cachedVmList.inParam = inParam;
            cachedVmList.fillPageList(vmList.getList());
            // set the result of inParam
            vmList.inParam = inParam;
            // because of filtering, the absolute total item must be preserved
            vmList.inParam.absoluteTotalItem = cachedVmList.absoluteTotalItem;

            return vmList;
         }
      }

      return null;
   }

   /**
    * Return the page id of the input, or a random one if it has none.
    */
   public String getOrGeneratePageId(InParamSo inParam)
   {
      // A null inParam gives null. An existing non-empty id is kept, otherwise a random UUID
      // string is returned without storing it on inParam.
      String pageId = null;

      if (inParam != null)
      {
         if (inParam.pageId != null && inParam.pageId.length() != 0)
         {
            pageId = inParam.pageId;
         }
         else
         {
            UUID key = UUID.randomUUID();
            pageId = key.toString();
         }
      }

      return pageId;
   }

   public VmListSo buildGetVmList(InParamSo inParam)
         throws OperationFailedException
   {
      // Builds the complete sorted VM list and its first page. Bulk stats are tried first, and VMs
      // they do not cover are queried one at a time.
      logger.debug("buildGetVmList() is called, id: " + inParam.pageId);

      VmListSo vmList = new VmListSo();
      vmList.inParam = inParam;

      if (FakeStub.FAKE_EMPTY_VM_LIST)
      {
         return vmList;
      }

      // Cleared so that only the per-VM pass below sets the list timestamp. The bulk pass never
      // sets it.
      vmList.inParam.atTimestamp = null;
      Date daysAgo7 = Util.getTime7DaysAgo();

      Collection<VirtualMachine> allVms = getVirtualMachineManager()
            .allVirtualMachines();

      if (FakeStub.FAKE_POPULATE_STATS)
      {
         FakeStubs.populateFakeVmVdAndStats(allVms,
               Util.addMinutes(new Date(), -(10) * 36), new Date());
      }

      HashMap pinnedVmMap;
      try
      {
         // The pinned map is required, so a failure here aborts the whole list.
         pinnedVmMap = new GetPinned().pinnedVm(null);
      }
      catch (PersistenceException e)
      {
         throw OperationFailedException.createInstance("getVmList",
               Log.Message.UI_GET_PINNED_VM_FAILED, e.getMessage());
      }

      // create a hashmap for vms we are interested in
      // the key of hashmap is VM instance uuid
      Map<String, VirtualMachine> hVmList = new HashMap<String, VirtualMachine>(
            allVms == null ? 0 : allVms.size());
      // hVmList works as a to-do list keyed by VM uuid. The bulk pass removes each VM it converts,
      // and whatever remains is handled one by one afterwards.
      if (allVms != null)
      {
         for (VirtualMachine vm : allVms)
         {
            hVmList.put(vm.uuid(), vm);
         }
      }

      Map<String, List<SnapshotJob>> snapshotJobs = new HashMap<String, List<SnapshotJob>>();
      try
      {
         // On failure the map stays empty, and every VM then shows the system-default lookup
         // result.
         snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();

      }
      catch (Exception ex)
      {
         logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(ex));
      }
      ArrayList<PerfStatsNormalizedVmDataPoint> endList = null;
      ArrayList<PerfStatsNormalizedVmDataPoint> startList = null;
      Date endTimestamp = null;

      // Get all vm collected stats at once
      if (hVmList.size() > 0)
      {
         try
         {
            // Four queries: the newest row fixes the latest sample time T, then all rows at T are
            // read. The oldest row in the seven days before T fixes the start time S, then all
            // rows at S are read, so each VM is compared over the same S–T span.
            endList = new GetPerfStatsVm().vmPerfStats(null, null,
                  DatabaseOperation.Ordering.DESCENDING, 1, null);

            // Extract timestamp from the list
            endTimestamp = extractTimestamp((ArrayList) endList);
            if (endTimestamp != null)
            {
               endList = new GetPerfStatsVm().vmPerfStats(endTimestamp,
                     endTimestamp, DatabaseOperation.Ordering.NONE, 0, null);

               startList = new GetPerfStatsVm().vmPerfStats(
                     Util.addDays(endTimestamp, -7), endTimestamp,
                     DatabaseOperation.Ordering.ASCENDING, 1, null);

               Date startTimestamp = extractTimestamp((ArrayList) startList);

               if (startTimestamp != null)
               {
                  startList = new GetPerfStatsVm().vmPerfStats(startTimestamp,
                        startTimestamp, DatabaseOperation.Ordering.NONE, 0, null);
               }

               // Start points are indexed by VM uuid so each end point finds its partner directly.
               Hashtable<String, PerfStatsNormalizedVmDataPoint> hStartDataPoints = new Hashtable<String, PerfStatsNormalizedVmDataPoint>(
                     startList == null ? 0 : startList.size());

               if (startList != null)
               {
                  for (PerfStatsNormalizedVmDataPoint dp : startList)
                  {
                     if (dp != null)
                     {
                        hStartDataPoints.put(dp.vcenter_uuid, dp);
                     }
                  }
               }

               // Nothing is converted unless both samples have rows. VMs with an end point but no
               // start point stay in hVmList for the per-VM pass.
               if (endList != null && endList.size() > 0
                     && hStartDataPoints.size() > 0)
               {
                  for (PerfStatsNormalizedVmDataPoint endDataPoint : endList)
                  {
                     if (endDataPoint != null)
                     {
                        PerfStatsNormalizedVmDataPoint startDataPoint = hStartDataPoints
                              .get(endDataPoint.vcenter_uuid);
                        if (startDataPoint != null)
                        {
                           // got both end and start data point, convert to
                           // Soap
                           // object and add to list
                           VirtualMachine vm = hVmList
                                 .get(endDataPoint.vcenter_uuid);
                           // Data points of VMs the manager no longer lists are skipped here and
                           // never appear.
                           if (vm != null)
                           {
                              VmSo so = toVmSo(endDataPoint, startDataPoint,
                                    vm, pinnedVmMap, snapshotJobs);
                              if (so != null)
                              {
                                 // fill in some calculation properties for
                                 // sort
                                 so.fillCalculatedFields();

                                 vmList.add(so);
                              }

                              // remove the vm got done
                              hVmList.remove(endDataPoint.vcenter_uuid);
                           }
                        }
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            // Any failure in the bulk pass is logged at most every ten minutes. VMs already
            // converted stay in the list and the rest go through the per-VM pass.
            LogThrottler.logEveryTenMins(Log.Message.UI_GET_VMS_AND_STATS_FAILED,
                  Log.backtrace(e));
         }
      }

      // Get VMs remains - for those that have no stats collected yet
      for (VirtualMachine vm : hVmList.values())
      {
         // Per VM, the oldest and the newest sample from the last seven days are read. Either may
         // be missing, and toVmSo handles a null end by zeroing the metrics.
         PerfStatsNormalizedVmDataPoint startDataPoint = null;
         PerfStatsNormalizedVmDataPoint endDataPoint = null;

         try
         {
            // Start from 1 week ago
            ArrayList<PerfStatsNormalizedVmDataPoint> tmp;
            // Unlike the bulk pass, a database error here aborts the whole build.
            tmp = new GetPerfStatsVm().vmPerfStats(daysAgo7, null,
                  DatabaseOperation.Ordering.ASCENDING, 1, vm.uuid());
            if (tmp != null && tmp.size() > 0)
            {
               startDataPoint = tmp.get(0);
            }

            // When end_date is null, it means the most recent
            tmp = new GetPerfStatsVm().vmPerfStats(daysAgo7, null,
                  DatabaseOperation.Ordering.DESCENDING, 1, vm.uuid());
            if (tmp != null && tmp.size() > 0)
            {
               endDataPoint = tmp.get(0);
            }
         }
         catch (PersistenceException e)
         {
            throw OperationFailedException
                  .createInstance(
                        "getVmList",
                        Log.Message.UI_GET_VMS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION,
                        e.getMessage());
         }

         if (endDataPoint != null)
         {
            // The list timestamp ends up as the sample time of the last VM processed with data, in
            // HashMap iteration order.
            vmList.inParam.atTimestamp = endDataPoint.sample_ts;
         }

         // Note, one of the parameter may be null
         VmSo so = toVmSo(endDataPoint, startDataPoint, vm, pinnedVmMap,
               snapshotJobs);

         if (so != null)
         {
            // fill in some calculation properties for sort
            so.fillCalculatedFields();

            vmList.add(so);
         }
      }

      // Change rates are filled after every VM is in the list, with one query for all of them.
      fillInChangeRate(vmList);

      // The full count is taken before paging so findVmPageCache can report it on cached pages.
      // The set-wide difference fields are computed before the sort.
      vmList.setAbsoluteTotalItem(vmList.getFullList().size());
      vmList.setDiffFromMaxLatencyInSet();
      vmList.setDiffFromMaxSpaceUsageInSet();
      vmList.sort();
      vmList.fillPageList();

      return vmList;
   }

   private void populateScheduleToVmSo(VmSo vmSo,
         Map<String, List<SnapshotJob>> jobs)
   {
      // Each schedule starts as a crash-consistent placeholder with retention -1, which stays when
      // no job of that kind is found.
      HourlySnapshotSchedule hourlyNonSchedule = new HourlySnapshotSchedule();
      hourlyNonSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
      hourlyNonSchedule.setRetention(-1);
      vmSo.hourlySchedule = hourlyNonSchedule;

      DailySnapshotSchedule dailyNonSchedule = new DailySnapshotSchedule();
      dailyNonSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
      dailyNonSchedule.setRetention(-1);
      vmSo.dailySchedule = dailyNonSchedule;

      WeeklySnapshotSchedule weeklyNonSchedule = new WeeklySnapshotSchedule();
      weeklyNonSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
      weeklyNonSchedule.setRetention(-1);
      vmSo.weeklySchedule = weeklyNonSchedule;

      boolean isSystemDefault = false;

      // A VM with no job list of its own falls back to the "system-default" list and is flagged as
      // on the system default, even if that list is missing too.
      List<SnapshotJob> jobList = jobs.get(vmSo.id);

      if (jobList == null)
      {
         jobList = jobs.get("system-default");
         isSystemDefault = true;
      }

      vmSo.isScheduleSystemDefault = isSystemDefault;

      if (jobList != null)
      {
         for (SnapshotJob j : jobList)
         {
            // The job id prefix selects the schedule kind: "Daily_", "Hourly_", and anything else
            // is read as weekly. A later job of the same kind replaces an earlier one.
            String name = j.getId();
            if (name.startsWith("Daily_"))
            {
               DailySnapshotSchedule d = PelvemexSystemSnapshots
                     .getDailySnapshotSchedule(j);
               if (d != null)
               {
                  vmSo.dailySchedule = d;
               }
            }
            else if (name.startsWith("Hourly_"))
            {
               HourlySnapshotSchedule d = PelvemexSystemSnapshots
                     .getHourlySnapshotSchedule(j);
               if (d != null)
               {
                  vmSo.hourlySchedule = d;
               }
            }
            else
            {
               WeeklySnapshotSchedule d = PelvemexSystemSnapshots
                     .getWeeklySnapshotSchedule(j);
               if (d != null)
               {
                  vmSo.weeklySchedule = d;
               }
            }
         }
      }
      else
      {
         logger.debug("Failed to find any schedule for VM: " + vmSo.id);
      }
   }

   public VdListSo getUpdatedVdList(InParamSo inParam)
         throws OperationFailedException
   {
      // Same flow as getUpdatedVmList, without the timer: refresh, then a random page id forces a
      // rebuild.
      if (inParam == null)
      {
         throw OperationFailedException.createInstance("getVdList",
               Log.Message.UI_GET_VDS_FAILED_MISSING_PARAMS);
      }

      try
      {
         getVirtualMachineManager().refresh();
      }
      catch (VirtualMachineManager.RefreshError e)
      {
         throw OperationFailedException.createInstance("getUpdatedVdList",
               Log.Message.VCACHE_REFRESH_FAILED, "all", e.toString());
      }

      UUID pageId = UUID.randomUUID();
      inParam.pageId = pageId.toString();

      return getVdList(inParam);
   }

   /**
    * Not synchronized, unlike getVmList, so concurrent disk builds can run. The cache maps are
    * still guarded by vdListSoCacheLock.
    */
   public VdListSo getVdList(InParamSo inParam) throws OperationFailedException
   {
      if (inParam == null)
      {
         throw OperationFailedException.createInstance("getVdList",
               Log.Message.UI_GET_VDS_FAILED_MISSING_PARAMS);
      }

      getVdListTimer.start();

      // A hit skips the build and the change-rate fill. The cached objects still hold the change
      // rates written when the list was built.
      VdListSo vdList = findVdPageCache(inParam);
      if (vdList != null)
      {
         return vdList;
      }

      vdList = buildGetVdList(inParam);

      synchronized (vdListSoCacheLock)
      {
         UUID key = UUID.randomUUID();

         vdListSoCache.put(key.toString(), vdList);
         // The same list object that was cached is filled with change rates just below, so cached
         // pages carry them too.
         getVdListRequestMap.put(inParam.pageId, key.toString());
      }

      fillInChangeRate(vdList);

      logger.debug("offset: " + inParam.offset + ", pageSize: "
            + inParam.pageSize + ", total: " + inParam.totalItem);

      getVdListTimer.stop();
      logger.debug(getVdListTimer.toString());

      return vdList;
   }

   /**
    * Same lookup as findVmPageCache, for disk lists: a missing page id gets a new one and misses,
    * a known one copies the requested page from the cached list.
    */
   private VdListSo findVdPageCache(InParamSo inParam)
   {
      String callerPageId = null;
      if (inParam.pageId != null && inParam.pageId.length() > 0)
      {
         callerPageId = inParam.pageId;
      }

      synchronized (vdListSoCacheLock)
      {

         VdListSo cachedVdList = null;
         if (callerPageId == null)
         {
            inParam.pageId = getOrGeneratePageId(inParam);
         }
         else
         {
            String cacheId = getVdListRequestMap.get(callerPageId);
            if (cacheId != null)
            {
               cachedVdList = vdListSoCache.get(cacheId);
            }
         }

         if (cachedVdList != null)
         {
            VdListSo vdList = new VdListSo();
            // copy the data from the cached result after sort and filtered
            // according to the offset and pageSize of inParam
            cachedVdList.inParam = inParam;
            cachedVdList.fillPageList(vdList.getList());
            // set the result of inParam
            vdList.inParam = inParam;
            // because of filtering, the absolute total item must be preserved
            vdList.inParam.absoluteTotalItem = cachedVdList.absoluteTotalItem;

            return vdList;
         }
      }

      return null;
   }

   private VdListSo buildGetVdList(InParamSo inParam)
         throws OperationFailedException
   {
      // Builds the complete sorted disk list. Bulk stats are tried first, and disks they miss are
      // queried one at a time.
      VdListSo vdList = new VdListSo();
      vdList.inParam = inParam;
      vdList.inParam.atTimestamp = null;

      Date daysAgo7 = Util.getTime7DaysAgo();

      HashMap pinnedVdMap;
      try
      {
         pinnedVdMap = new GetPinned().pinnedVd(null, null);
      }
      catch (PersistenceException e)
      {
         // The timer started in getVdList is stopped here because this failure leaves getVdList
         // before its own stop.
         getVdListTimer.stop();
         throw OperationFailedException.createInstance("getVdList",
               Log.Message.UI_GET_PINNED_VD_FAILED, e.getMessage());
      }

      // create a hashmap for vds we interested in
      Map<String, VirtualDisk> hList = VirtualMachineUtil
            .virtualDiskMap(getVirtualMachineManager());

      // hList, from virtualDiskMap, is keyed by virtualDiskKey of VM uuid and disk uuid, the same
      // key used for the start points below. Disks are removed as the bulk pass converts them.
      ArrayList<PerfStatsNormalizedVdDataPoint> endList = null;
      ArrayList<PerfStatsNormalizedVdDataPoint> startList = null;
      Date endTimestamp = null;

      if (hList.size() > 0)
      {

         try
         {
            // Same scheme as the VM list: latest sample time T, all rows at T, oldest sample time
            // S in the seven days before T, all rows at S.
            endList = new GetPerfStatsVd().vdPerfStats(null, null,
                  DatabaseOperation.Ordering.DESCENDING, 1, null, null);

            // Extract timestamp from the list
            endTimestamp = extractTimestamp((ArrayList) endList);
            if (endTimestamp != null)
            {

               endList = new GetPerfStatsVd().vdPerfStats(endTimestamp,
                     endTimestamp, DatabaseOperation.Ordering.NONE, 0, null, null);

               startList = new GetPerfStatsVd().vdPerfStats(
                     Util.addDays(endTimestamp, -7), endTimestamp,
                     DatabaseOperation.Ordering.ASCENDING, 1, null, null);

               Date startTimestamp = extractTimestamp((ArrayList) startList);
               if (startTimestamp != null)
               {
                  startList = new GetPerfStatsVd().vdPerfStats(startTimestamp,
                        startTimestamp, DatabaseOperation.Ordering.NONE, 0, null, null);
               }

               Hashtable<String, PerfStatsNormalizedVdDataPoint> hStartDataPoints = new Hashtable<String, PerfStatsNormalizedVdDataPoint>(
                     startList == null ? 0 : startList.size());
               if (startList != null)
               {
                  for (PerfStatsNormalizedVdDataPoint dp : startList)
                  {
                     if (dp != null)
                     {
                        hStartDataPoints.put(
                              VirtualMachineUtil.virtualDiskKey(
                                    dp.vcenter_uuid, dp.vdisk_uuid), dp);
                     }
                  }
               }

               if (endList != null && endList.size() > 0
                     && hStartDataPoints.size() > 0)
               {
                  for (PerfStatsNormalizedVdDataPoint endDataPoint : endList)
                  {
                     if (endDataPoint != null)
                     {
                        String key = VirtualMachineUtil.virtualDiskKey(
                              endDataPoint.vcenter_uuid, endDataPoint.vdisk_uuid);
                        PerfStatsNormalizedVdDataPoint startDataPoint = hStartDataPoints
                              .get(key);
                        if (startDataPoint != null)
                        {
                           // got both end and start data point, convert to Soap
                           // object and add to list
                           VirtualDisk vd = hList.get(key);
                           if (vd != null)
                           {
                              // The parent VM comes from the disk and may be null, in which case
                              // toVdSo uses its no-VM defaults. toVdSo never returns null.
                              VdSo so = toVdSo(endDataPoint, startDataPoint,
                                    vd.virtualMachine(), vd, pinnedVdMap);

                              // fill in some calculation properties for sort
                              so.fillCalculatedFields();

                              vdList.add(so);

                              // remove the vd got done
                              hList.remove(key);
                           }
                        }
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            // A bulk failure is logged with its message only. Disks already converted stay, and
            // the rest fall to the per-disk pass.
            Log.log(Log.Message.UI_GET_VDS_AND_STATS_FAILED, e.getMessage());
         }
      }

      // Still have some left
      for (VirtualDisk vd : hList.values())
      {
         // Disks with no parent VM or a null VM or disk uuid are logged and left out of the list,
         // since their stats cannot be queried.
         VirtualMachine vm = vd.virtualMachine();

         if (vm == null)
         {
            Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NO_PARENT_VM,
                  vd.toString());
            continue;
         }

         String vcenter_uuid = vm.uuid();
         if (vcenter_uuid == null)
         {
            Log.log(Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID,
                  vm.name());
            continue;
         }

         String vdisk_uuid = vd.uuid();
         if (vdisk_uuid == null)
         {
            Log.log(
                  Log.Message.UI_SKIPPED_OVER_DISK_NULL_VCENTER_UUID_IN_VM,
                  vm.name());
            continue;
         }

         PerfStatsNormalizedVdDataPoint startDataPoint = null;
         PerfStatsNormalizedVdDataPoint endDataPoint = null;
         try
         {
            // Per disk: the oldest and the newest sample of the last seven days for this VM and
            // disk pair. A database error aborts the whole list.
            ArrayList<PerfStatsNormalizedVdDataPoint> tmp = new GetPerfStatsVd()
                  .vdPerfStats(daysAgo7, null, DatabaseOperation.Ordering.ASCENDING, 1,
                        vcenter_uuid, vdisk_uuid);
            if (tmp != null && tmp.size() > 0)
            {
               startDataPoint = tmp.get(0);
            }

            tmp = new GetPerfStatsVd().vdPerfStats(daysAgo7, null,
                  DatabaseOperation.Ordering.DESCENDING, 1, vcenter_uuid, vdisk_uuid);
            if (tmp != null && tmp.size() > 0)
            {
               endDataPoint = tmp.get(0);
            }
         }
         catch (PersistenceException e)
         {
            throw OperationFailedException
                  .createInstance(
                        "getVdList",
                        Log.Message.UI_GET_VDS_FAILED_GET_PERF_STATS_PERSISTENCE_EXCEPTION,
                        e.getMessage());
         }

         if (endDataPoint != null)
         {
            // As with VMs, the list timestamp ends as the sample time of the last disk processed
            // with data.
            vdList.inParam.atTimestamp = endDataPoint.sample_ts;
         }

         VdSo so = toVdSo(endDataPoint, startDataPoint, vm, vd, pinnedVdMap);

         // fill in some calculation properties for sort
         so.fillCalculatedFields();

         vdList.add(so);
      }

      // The full count is taken before paging so cached pages can report it, and the difference
      // field is set before the sort.
      vdList.setAbsoluteTotalItem(vdList.getFullList().size());
      vdList.setDiffFromMaxLatencyInSet();
      vdList.sort();
      vdList.fillPageList();

      return vdList;
   }

   //
   // pinning logic
   //
   public static class OnePinningStatus
   {
      /**
       * These two fields are what Gson writes and reads, so their names are the JSON keys
       * exchanged with the secondary. newState is 1 for pin and 0 for unpin.
       */
      InParamSo inParamSo;
      int newState;

      // NOTE: default constructor is needed for Gson

      public OnePinningStatus()
      {
      }

      public OnePinningStatus(InParamSo inParam, int newState)
      {
         this.inParamSo = inParam;
         this.newState = newState;
      }

      /**
       * Ignores the receiving instance and returns a newly parsed object, so callers use the
       * return value.
       */
      public OnePinningStatus fromJson(String json)
      {
         return new Gson().fromJson(json, OnePinningStatus.class);
      }

      public String toJson()
      {
         return new Gson().toJson(this);
      }
   }

   // Applies a pinning change received as JSON
   public void pushPinningStatus(String json) throws OperationFailedException
   {
      // Applies a change received as JSON. The ids were already resolved to instance uuids by
      // pinInFlash or unpinInFlash before they were serialized, so no uuid lookup is done here.
      OnePinningStatus ps = new OnePinningStatus().fromJson(json);
      // For a disk the owning VM is parentId, otherwise id. That VM's disk uuids are sent along to
      // the pin database.
      String vmId = ps.inParamSo.objType.equals(Util.VIRTUAL_DISK) ? ps.inParamSo.parentId
            : ps.inParamSo.id;
      Collection<String> vdUuids = VirtualMachineUtil.virtualDiskUuids(
            getVirtualMachineManager(), vmId);
      // Any state other than 1 unpins.
      if (ps.newState == 1)
      {
         pinInFlashCommon(ps.inParamSo, vdUuids);
      }
      else
      {
         unpinInFlashCommon(ps.inParamSo, vdUuids);
      }
   }

   public void pinInFlash(InParamSo inParam) throws OperationFailedException
   {
      // Id contains the uuid of the object one need to pin on/off; for a
      // virtual disk the parentId is the vm uuid.

      String objectType = inParam.objType;

      Collection<String> vdUuids = null;
      // A VM id is translated to its instance uuid and written back to inParam, so the JSON sent
      // to the secondary and the PinDb row both use it. When no association exists, inParam.id
      // keeps the caller's value and the disk lookup uses the null result.
      if (objectType.equals(Util.VIRTUAL_MACHINE))
      {

         String vmId = inParam.id;

         // Get the instance uuid of the vm
         vmId = getUuidAssociation().getInstanceUuid(vmId);
         if (vmId == null)
         {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
                  inParam.id);
         }
         else
         {
            inParam.id = vmId;
         }

         vdUuids = VirtualMachineUtil.virtualDiskUuids(
               getVirtualMachineManager(), vmId);
      }
      else if (objectType.equals(Util.VIRTUAL_DISK))
      {
         // For a disk, parentId is replaced by the lookup result even when that is null. Any other
         // object type leaves vdUuids null, and setVxPinnedState then writes nothing.
         String vmId = inParam.parentId;

         // Get the instance uuid of the vm
         vmId = getUuidAssociation().getInstanceUuid(vmId);

         inParam.parentId = vmId;

         vdUuids = VirtualMachineUtil.virtualDiskUuids(
               getVirtualMachineManager(), vmId);
      }

      pinInFlashCommon(inParam, vdUuids);
   }

   public void pinInFlashCommon(InParamSo inParam, Collection<String> vdUuids)
         throws OperationFailedException
   {
      // Must call to secondary first, if calling this on primary will result in
      // calling this on secondary using the same json string.
      // If fail to update secondary, just keep on updating primary. If primary
      // still fail, then exception is throw
      try
      {
         // The JSON carries state 1 and the already translated ids.
         HaManager.get().pushPinningStatus(
               new OnePinningStatus(inParam, 1).toJson());
      }
      catch (Exception e)
      {
         logger.debug("pinInFlash() on secondary failed. " + Log.backtrace(e));
      }

      try
      {
         // Only a persistence failure on this side is reported to the caller. The secondary's
         // failure above was only logged.
         setVxPinnedState(inParam, 1, vdUuids);
      }
      catch (PersistenceException e)
      {
         throw OperationFailedException
               .createInstance(
                     "pinInFlash",
                     Log.Message.UI_UNABLE_TO_PIN_PERSISTENCE_EXCEPTION,
                     inParam.objType, inParam.id, e.toString());
      }
   }

   /**
    * Same id translation as pinInFlash, then unpinInFlashCommon with state 0.
    */
   public void unpinInFlash(InParamSo inParam) throws OperationFailedException
   {
      // See pinInFlash() for details on what this method does
      String objectType = inParam.objType;
      Collection<String> vdUuids = null;
      if (objectType.equals(Util.VIRTUAL_MACHINE))
      {

         String vmId = inParam.id;

         // Get the instance uuid of the vm
         vmId = getUuidAssociation().getInstanceUuid(vmId);
         if (vmId == null)
         {
            Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC,
                  inParam.id);
         }
         else
         {
            inParam.id = vmId;
         }

         // The VM's disk uuids come from the manager using the translated id, or the null result
         // when no association was found.
         vdUuids = VirtualMachineUtil.virtualDiskUuids(
               getVirtualMachineManager(), vmId);
      }
      else if (objectType.equals(Util.VIRTUAL_DISK))
      {
         String vmId = inParam.parentId;

         // Get the instance uuid of the vm
         vmId = getUuidAssociation().getInstanceUuid(vmId);

         inParam.parentId = vmId;

         vdUuids = VirtualMachineUtil.virtualDiskUuids(
               getVirtualMachineManager(), vmId);
      }

      unpinInFlashCommon(inParam, vdUuids);
   }

   public void unpinInFlashCommon(InParamSo inParam, Collection<String> vdUuids)
         throws OperationFailedException
   {
      // Must call to secondary first, if calling this on primary will result in
      // calling this on secondary using the same json string.
      // If fail to update secondary, just keep on updating primary. If primary
      // still fail, then exception is throw
      try
      {
         // The JSON carries state 0, so the receiver's pushPinningStatus takes its unpin branch.
         HaManager.get().pushPinningStatus(
               new OnePinningStatus(inParam, 0).toJson());
      }
      catch (Exception e)
      {
         logger.debug("unpinInFlash() on secondary failed." + Log.backtrace(e));
      }
      try
      {
         // As with pinning, a failure on this side is the only one reported to the caller.
         setVxPinnedState(inParam, 0, vdUuids);
      }
      catch (PersistenceException e)
      {
         throw OperationFailedException.createInstance("unpinInFlash",
               Log.Message.UI_UNABLE_TO_UNPIN_PERSISTENCE_EXCEPTION,
               inParam.objType, inParam.id, e.toString());
      }
   }

   private void setVxPinnedState(InParamSo inParam, int newState,
         Collection<String> vdUuids) throws PersistenceException
   {
      // Both branches follow the same steps: write PinDb, audit the action with the current
      // username, ask the warehouse to refresh the owning VM, and publish a pin-state event.
      String objectType = inParam.objType;

      if (objectType.equals(Util.VIRTUAL_MACHINE))
      {

         String vmUuid = inParam.id;

         // For a VM the whole VM is the target, and its disk uuids are passed with it.
         PinDb.instance().pinnedVm(vmUuid, vdUuids, newState);
         Log.log(Log.Message.USER_ACTION_PIN_UNPIN_VM, getCredentialsProvider()
               .getUsername(), (newState == 1) ? "pinned" : "unpinned",
               inParam.name);

         // Need refresh from warehouse for new vm state (pin/unpinned)
         getWarehouseManagerService().refreshVm(
               Collections.singletonList(vmUuid));

         // The event has no payload, so listeners learn only that some pin state changed.
         Event event = new Event(EventType.VM_PIN_STATE_MODIFIED, null);
         EventService.getInstance().publish(event);
      }
      else if (objectType.equals(Util.VIRTUAL_DISK))
      {

         // For a disk the target is the disk id within its parent VM, and the full disk list of
         // that VM is passed as well.
         String vmUuid = inParam.parentId;
         String vdUuidTarget = inParam.id;
         PinDb.instance().pinnedVd(vdUuidTarget, vmUuid, vdUuids, newState);
         Log.log(Log.Message.USER_ACTION_PIN_UNPIN_VD,
               getCredentialsProvider().getUsername(), (newState == 1) ? "pinned"
                     : "unpinned", inParam.name);

         // Need refresh from warehouse for new vm/vd state (pin/unpinned)
         getWarehouseManagerService().refreshVm(
               Collections.singletonList(vmUuid));

         Event event = new Event(EventType.VM_PIN_STATE_MODIFIED, null);
         EventService.getInstance().publish(event);
      }
   }

   public PinningStatus getPinningStatus() throws PersistenceException
   {
      // Reads the stored pinning status as one object.
      return new GetPinningStatus().execute();
   }

   public void setPinningStatus(String jsonStatus)
         throws PersistenceException
   {
      // Parses the JSON into a status and stores it through the same transaction as the overload
      // below.
      PinningStatus pinningStatus = new PinningStatus().fromJson(jsonStatus);
      new SetPinningStatus(pinningStatus).execute();
   }

   public void setPinningStatus(PinningStatus pinningStatus)
         throws PersistenceException
   {
      new SetPinningStatus(pinningStatus).execute();
   }

   //
   // up to 5 vms
   //
   public String prettyPrintVms(List<VirtualMachine> vms)
   {
      // Joins VM names as quoted, comma-separated text. Example: names a, b, c give "'a', 'b',
      // 'c'" once the trailing ", " is cut. Null or empty names are skipped but still count toward
      // the index.
      String prettyPrintedVms = "";
      for (int i = 0; i < vms.size(); i++)
      {
         String vmName = vms.get(i).name();
         if (vmName != null && !vmName.isEmpty())
         {
            prettyPrintedVms += "'" + vmName + "', ";
            // With seven or more VMs the text stops after index 4 and appends the rest as a count,
            // e.g. 9 VMs give five names then "and 4 others". This only triggers if the VM at
            // index 4 has a name.
            if (vms.size() >= 7 && i == 4)
            {
               prettyPrintedVms += "and " + (vms.size() - 5) + " others";
               break;
            }
         }
      }
      // Only lists of one to six VMs are trimmed. The longer form ends with "others" and has no
      // trailing separator to cut.
      if (vms.size() > 0 && vms.size() < 7)
      {
         prettyPrintedVms = prettyPrintedVms.substring(0,
               prettyPrintedVms.length() - 2);
      }

      return prettyPrintedVms;
   }

   /**
    * Get replicated VMs on the default snapshot schedule with lag threshold
    * lower than the passed in value. If the passed in param is 0, ignore the
    * check and get any VM on the default snapshot schedule.
    */
   public List<VirtualMachine> getReplicatedVmsOnDefaultSchedule(int lagThresholdHours)
   {
      // A VM is picked when it has no job list of its own, so it is on the default schedule, and
      // at least one outgoing configuration has a lag threshold below the argument, or the
      // argument is 0.
      Collection<VirtualMachine> allVms = getVirtualMachineManager().allVirtualMachines();
      ArrayList<VirtualMachine> selectedVms = new ArrayList<VirtualMachine>();
      Map<String, List<SnapshotJob>> snapshotJobs = new HashMap<String, List<SnapshotJob>>();
      try
      {
         // If the jobs cannot be read the map stays empty, so every VM counts as on the default
         // schedule.
         snapshotJobs = SnapshotManager.getInstance().getAllJobsAsMap();
      }
      catch (Exception ex)
      {
         logger.debug("Failed to getAllJobsAsMap()" + Log.backtrace(ex));
      }

      for (VirtualMachine vm : allVms)
      {
         List<SnapshotJob> jobList = snapshotJobs.get(vm.uuid());
         boolean isSystemDefault = (jobList == null);
         if (!isSystemDefault)
         {
            continue;
         }

         Collection<ReplVmConfiguration> replConfigs = replManager
            .findOutgoingReplVmConfigurations(vm.uuid());
         if (CollectionUtils.isEmpty(replConfigs))
         {
            continue;
         }

         // Example: argument 4 with configurations of 6 and 2 hours picks the VM on the second
         // one. The break keeps a VM from being added twice.
         for (ReplVmConfiguration replConfig : replConfigs)
         {
            if (replConfig == null)
            {
               continue;
            }
            boolean lagTooSmall = (lagThresholdHours == 0
               || replConfig.getLagThresholdHours() < lagThresholdHours);
            if (lagTooSmall)
            {
                selectedVms.add(vm);
                break;
            }
         }
      }

      return selectedVms;
   }
   
   /**
    * Returns the warehouse singleton. Being a public method, it can be overridden to supply
    * another service.
    */
   public WarehouseManagerService getWarehouseManagerService()
   {
      return WarehouseManagerService.getInstance();
   }

   /**
    * Returns the uuid-association singleton used by pinInFlash and unpinInFlash to translate ids.
    */
   public UuidAssociation getUuidAssociation()
   {
      return UuidAssociation.getInstance();
   }

   public VirtualMachineManager getVirtualMachineManager()
   {
      return virtualMachines;
   }

   public Credentials getCredentialsProvider()
   {
      return credentialsProvider;
   }

   /**
    * Set by every constructor. updateCommonSoapVmVdSoProperties reads snapshot data through this
    * field, and the schedule check in getReplicatedVmsOnDefaultSchedule reads replication
    * configurations through replManager.
    */
   private SnapshotInventory snapshotInventory;
   private ReplManager replManager;
}
