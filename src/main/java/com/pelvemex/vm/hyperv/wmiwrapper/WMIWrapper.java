/*
 * Connects to one Hyper-V host through openwsman WS-Management calls and, where the host allows
 * it, a PowerShell remote shell. Through these it inventories VMs and disks, collects metrics and
 * runs host operations such as import, start/stop, storage moves, disk changes and
 * checkpoint-based snapshots. A full refresh pulls six WMI classes in parallel into
 * enumerateResults, builds vmUUIDtoVMs from them in a fixed order, walks parent disks, drops VMs
 * with no files on this store and republishes the result in vmUUIDtoVMsCopy. Host operations use
 * the remote shell on hosts of major version 10 or later and otherwise, or after shell errors,
 * call the THS provider's TT_Importer methods. Native openwsman objects are freed explicitly
 * through cleanupWMIObjects or clearXmlDocs.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.client.FileShareService;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.job.hyperv.HyperVCreateArraySnapshotList;
import com.pelvemex.job.hyperv.HyperVSnapshotListWorkflow;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.hyperv.HyperVShare;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVmSource;
import com.pelvemex.vm.hyperv.RemoteShell;
import com.pelvemex.vm.hyperv.RemoteShellException;
import com.pelvemex.vm.hyperv.model.HyperVConfig;
import com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt.HostManager;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.openwsman.Client;
import org.openwsman.ClientOptions;
import org.openwsman.EndPointReference;
import org.openwsman.Filter;
import org.openwsman.OpenWSMan;
import org.openwsman.XmlDoc;
import org.openwsman.XmlNode;

public class WMIWrapper
{

   private static final PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("hyperv");

   // Maps between Hyper-V UUIDs and the Pelvemex dumb VMs
   // Required for maintaining thread safety of vmUUIDtoVMs reference
   public volatile Map<String, VM> vmUUIDtoVMs = new ConcurrentHashMap<>();
   /**
    * Last completed VM map, rebuilt under lockVMUUIDtoVMsCopy at the end of each full refresh.
    * getVM reads it under the same lock whenever the single-VM shell path fails or is disabled, so
    * callers still get an answer while vmUUIDtoVMs is being cleared and rebuilt.
    */
   public volatile Map<String, VM> vmUUIDtoVMsCopy = new ConcurrentHashMap<>();
   public HostManager hostManager = new HostManager(this);
   /**
    * Disks reachable as parents, keyed by path. It is emptied at the start of each refresh's
    * processing and then looked up through disk.parent in analyzeData and analyzeStatsData to walk
    * each chain until a path is not found.
    */
   public Map<String, VMDisk> parentVHDs = new HashMap<>(); // key is path

   /**
    * Pulled pages of each enumeration, keyed by the class's WQL filter string, so later
    * ResultsProcessor passes find them by the same filter. Each XmlDoc is native memory and must
    * be released through clearXmlDocs, which the enumerating methods do in finally blocks.
    */
   public Map<String, List<XmlDoc>> enumerateResults = new ConcurrentHashMap<>();
   /**
    * Metric pages of the current stats pass, keyed by the vmUUIDtoVMs key of the VM they were
    * pulled for. It is cleared before and after each pass and on failure.
    */
   public Map<String, List<XmlDoc>> VMsforBaseMetricValue = new ConcurrentHashMap<>();
   /**
    * Reset to zero at the start of every full refresh and read by analyzeStatsData to scale CPU
    * readings; while either stays zero the CPU statistic is reported as 0.
    */
   public Long totalProcessingPower = 0L;
   public long processors = 0;

   /**
    * Each of these holds the wall-clock time of the last run, in epoch milliseconds except
    * timeSinceLastRemoteShellState, which canUseRemoteShell stores in epoch seconds. A value of 0
    * means never run, so the first check always passes.
    */
   private volatile long timeSinceLastRefreshVMUUIDtoVMs = 0;
   private volatile long timeSinceLastTHSVersion = 0;
   private volatile long timeSinceLastRemoteShellState = 0;
   private volatile long timeSinceLastVmStatsConnection = 0;
   private volatile long timeSinceLastHostInfoCollection = 0;

   // Controls the use of GSS API authentication or Basic authentication
   protected static boolean useGssAuthentication = true;

   /**
    * In milliseconds, compared against System.currentTimeMillis: a THS version result, success or
    * failure, is reused for 60000 ms (one minute) by default.
    */
   private static final long THS_VERSION_CACHE_TIME = Constants.getAsLong("pelvemex.hyperv.vm.wmi.transport.vss.versioninfo.cache.ms", 60000L);
   /**
    * In seconds, because canUseRemoteShell compares it with the clock divided by 1000; the default
    * of 28800 s is eight hours.
    */
   private static final long REMOTESHELL_STATE_CACHE_TIME = Constants.getAsLong("pelvemex.hyperv.remoteshell.state.cache.s", 28800L); // default 8 hours
   /**
    * The default of 21600000 ms is six hours between host-info refreshes.
    */
   private static final long HYPERV_HOST_INFO_COLLECTION_INTERVAL = Constants.getAsLong("pelvemex.hyperv.host.info.collection.interval.ms", 21600000L);
   /**
    * Seconds; used as the transport timeout of the THS registered-profile enumeration instead of
    * TRANSPORT_TIMEOUT.
    */
   private static final int THS_VERSION_TIMEOUT = Constants.getAsInt("pelvemex.hyperv.vm.wmi.transport.vss.versioninfo.timeout.s", 30);

   /**
    * Maximum number of items requested per enumerate or pull page.
    */
   private static final int PULL_OBJECTS_COUNT = Constants.getAsInt("pelvemex.hyperv.vm.wmi.pull.objects.count", 20);
   /**
    * Default transport timeout in seconds for new clients; newClient also substitutes it for any
    * negative timeout.
    */
   private static final int TRANSPORT_TIMEOUT = Constants.getAsInt("pelvemex.hyperv.vm.wmi.transport.timeout.s", 60);
   /**
    * The default of -1 leaves openwsman debugging alone; any other value is passed to
    * OpenWSMan.set_debug by the production constructor.
    */
   private static final int WMI_DEBUG_LEVEL = Constants.getAsInt("pelvemex.hyperv.vm.wmi.debug.log", -1);
   protected static final boolean GET_DIFFERENCING_VHDX_LOCALLY = true;

   /**
    * When true, refreshVmStats skips metric collection for VMs whose last known state is not "up".
    */
   private static final boolean PERF_COUNTER_OPTIMIZATION = Constants.getAsBoolean("pelvemex.hyperv.vm.wmi.perf.counter.optimization", true);

   /**
    * Worker count handed to WMIUtil by makeParallelAPICalls.
    */
   private static final int MAX_THREADS = Constants.getAsInt("pelvemex.hyperv.vm.wmi.parallel.api.threads", 3);
   /**
    * Start and ceiling of the adaptive wait used by makeParallelAPICalls. It begins at
    * WMI_PARALLEL_API_MIN_WAIT_TIME (330 by default), grows by 30 after each failure and is
    * clamped to WMI_PARALLEL_API_MAX_WAIT_TIME (420 by default).
    */
   private static final int WMI_PARALLEL_API_MIN_WAIT_TIME = Constants.getAsInt("pelvemex.hyperv.vm.wmi.parallel.api.max.wait.time.in.sec", 330);
   private static final int WMI_PARALLEL_API_MAX_WAIT_TIME = Constants.getAsInt("pelvemex.hyperv.vm.wmi.parallel.api.min.wait.time.in.sec", 420);
   /**
    * Batch size for the production checkpoint create and delete commands.
    */
   private static final int WMI_PRODUCTION_CHECKPOINTS_COUNT = Constants.getAsInt("pelvemex.hyperv.vm.wmi.production.checkpoints.count", 10);
   /**
    * Default 330000 ms (5.5 minutes). It throttles shouldRefreshVM and also sets how often
    * refreshStats replaces the long-lived stats client.
    */
   private static final long WMI_REFRESH_SINGLE_VM_INTERVAL = Constants.getAsLong("pelvemex.hyperv.vm.wmi.refresh.single.vm.interval.in.msec", 330000L);

   /**
    * Current parallel-call wait, kept per instance and changed only by makeParallelAPICalls.
    */
   private int wmiParallelApiWaitTime = WMI_PARALLEL_API_MIN_WAIT_TIME;
   /**
    * Seconds; applied to VSS requester calls and to every call made through invokeThsImporter.
    */
   private static final int TRANSPORT_VSS_TIMEOUT = Constants.getAsInt("pelvemex.hyperv.vm.wmi.transport.vss.timeout.s", 180);
   /**
    * Seconds that checkAvhdxFilePathList keeps polling before it gives up.
    */
   private static final int PULL_VSS_AVHDX_TIMEOUT = Constants.getAsInt("pelvemex.hyperv.pull.vss.avhdx.timeout.s", 30);

   /**
    * Static flag. When set, getLocalPath returns its input unchanged, newClient sleeps one second
    * per client, and populateHostLookups keeps the host names preset by setDataHostName.
    */
   private static boolean UNIT_TEST_ONLY = false;

   /**
    * Parsed WinRM configuration written by getRemoteShellConfig; canUseRemoteShell reads its
    * remote-shell access flag.
    */
   private HyperVConfig hvConfig;
   /**
    * Raw stdout of the remote OS version query, a dotted string whose first part
    * isHost2016OrGreater parses. Null means unknown and makes isHost2016OrGreater query again.
    */
   private String osVersion = null;

   /**
    * PowerShell function text that is sent ahead of the call in createVmCheckpoint. The checkpoint
    * name must stay the same as the one in removePelvemexCheckpoint, or the remove step will not
    * find it.
    */
   private static String createPelvemexCheckpoint = "Function Create-PelvemexVMCheckpoint() { Param( [Parameter(Mandatory=$True)] [string]$vmId ) "
           + "$vm = Get-VM -Id $vmId ; " + "if ($vm -eq $null) { Write-Error 'VM with VMID: $vmId not found, Creating Pelvemex checkpoint failed'; return } "
           + "Checkpoint-VM -VM $vm -SnapshotName 'PelvemexCheckpoint' ; " + "return 'Creating Pelvemex checkpoint successful' }";

   /**
    * Counterpart of the create function. createVmCheckpoint and deleteVmCheckpoint send the
    * function text followed by its invocation in one command, so the remote session defines the
    * function before calling it.
    */
   private static String removePelvemexCheckpoint =
           "Function Remove-PelvemexVMCheckpoint() { Param( [Parameter(Mandatory=$True)] [string]$vmId ) " + "$vm = Get-VM -Id $vmId ; "
                   + "if ($vm -eq $null) { Write-Error 'VM with VMID: $vmId not found, Removing Pelvemex checkpoint failed'; return } "
                   + "Remove-VMSnapshot -VM $vm -Name 'PelvemexCheckpoint' ; " + "return 'Removing Pelvemex checkpoint successful' }";

   /**
    * Static; the production constructor resets the flag to false, so a test must call this after
    * constructing with the single-argument constructor.
    */
   public static void setUnitTestOnly()
   {
      UNIT_TEST_ONLY = true;
   }

   // Renders a value as a single-quoted PowerShell string literal for use inside a remote shell command line
   private static String toPowerShellLiteral(String value)
   {
      // Doubles every single-quote character, both the ASCII one and the typographic variants,
      // because PowerShell accepts each of them as a quote delimiter and reads a doubled quote as
      // one literal quote: it's becomes it''s. A null value becomes the text null through
      // String.valueOf.
      String escaped = String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
      // Then backslash-escapes each double quote and doubles the run of backslashes in front of
      // it, because backslashes before a quote are themselves escapes during command-line argument
      // splitting: a"b becomes a\"b and a\"b becomes a\\\"b.
      escaped = escaped.replaceAll("(\\\\*)\"", "$1$1\\\\\"");
      // Traced end to end, the input it's"x comes out as 'it''s\"x'.
      return "'" + escaped + "'";
   }

   /**
    * Host name reported by the host itself. refreshVmList clears it before processing and returns
    * null when the computer-system pass leaves it null. invokeMethodHelper sends it as the
    * SystemName selector and refuses to invoke anything while it is null.
    */
   public String hyperVHostName = null;
   /**
    * Address used for every client, remote shell and log line of this wrapper.
    */
   public String addr = null;
   /**
    * Credentials used only by the unit-test constructor, which switches clients to Basic
    * authentication.
    */
   private String user = null;
   private String pass = null;
   /**
    * Client kept open across stats calls, so the metric control calls and the enumeration for one
    * VM share a connection. refreshStats replaces it once WMI_REFRESH_SINGLE_VM_INTERVAL has
    * passed.
    */
   private Client vmStatsClient = null;
   /**
    * Host names that mark a UNC path as belonging to this store. The list is shared by all
    * instances, filled lazily by isThisOurFile and again on every full refresh, and compared
    * against lower-cased hosts.
    */
   private static volatile List<String> dataHostNames = null;

   /**
    * Separate monitors for the live map, the published copy, page accumulation, refresh
    * throttling, product-info queries and remote-shell state, so each can be held without blocking
    * the others; getProductInfo and getTHSProductInfo share one of them.
    */
   private final Object lockVMUUIDtoVMs = new Object();
   private final Object lockVMUUIDtoVMsCopy = new Object();
   private final Object lockPopulateXmlDocForVms = new Object();
   private final Object lockTimeSinceLastRefreshVMUUIDtoVMs = new Object();
   private final Object lockGetTHSProductInfo = new Object();
   private final Object lockTimeSinceLastRemoteShellState = new Object();

   /**
    * pi is read by getProductInfo after the registered profile is processed. thsPi caches the THS
    * provider version together with the last failure in its ex field, and both are handed out only
    * as copies.
    */
   public ProductInfo pi = new ProductInfo();
   public ProductInfo thsPi = new ProductInfo();

   /**
    * The upper-case TT path is used only for the VSS requester provider. pelvemexProviderNamespace,
    * in lower case, serves the importer and the registered profile, so keep each caller on its own
    * constant.
    */
   public static final String namespaceTT = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/CIMV2/TT".intern();
   public static final String namespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/v2".intern();
   /**
    * Wildcard resource URI over the virtualization namespace, used for class enumerations.
    */
   public static final String URI = (namespace + "/*").intern();
   /**
    * Interop namespace wildcard; getProductInfo enumerates the registered profile through it.
    */
   public static final String URIcimV2 = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/interop/*".intern();
   public static final String pelvemexProviderNamespace = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/tt".intern();

   /**
    * Captures the ParentPath string value from a CIM-XML property in a method response.
    */
   private static final String captureInvokeMethodPattern = "<PROPERTY NAME=\"ParentPath\" TYPE=\"string\"><VALUE>([^<]+)</VALUE>";
   /**
    * From an InstanceID such as Microsoft:ABC\x\y.vhdx this captures ABC, everything up to the
    * first backslash.
    */
   private static final String captureVMUUIDFromInstanceIDPattern = "Microsoft:([^\\\\]+)";
   /**
    * From the same InstanceID this captures x\y.vhdx, everything after the first backslash.
    */
   private static final String captureVHDFromInstanceIDPattern = "Microsoft:[^\\\\]+\\\\(.+)";
   /**
    * From Microsoft:v\A\B this captures A and B.
    */
   private static final String captureParentAndDefFromVMetricPattern = "Microsoft:v\\\\([^\\\\]+)\\\\([^\\\\]+)";
   /**
    * From Microsoft:d\A\B\C\D\E\F this captures A, then the four parts B\C\D\E as one group, then
    * F.
    */
   private static final String captureParentAndDefFromDMetricPattern = "Microsoft:d\\\\([^\\\\]+)\\\\([^\\\\]+\\\\[^\\\\]+\\\\[^\\\\]+\\\\[^\\\\]+)\\\\([^\\\\]+)";
   /**
    * ISO 8601 duration. For P1DT2H3M4.5S the groups are an empty sign, unset years and months,
    * days 1, hours 2, minutes 3, seconds 4 and fraction .5.
    */
   private static final String captureIntervalPattern =
           "^(-?)P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)D)?(?:T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+)(\\.[0-9]+)?S)?)?$";
   /**
    * The importer patterns read single fields out of compact JSON text without parsing it. Quoted
    * fields stop at the closing quote, so "InstanceId":"J1" yields J1.
    */
   private static final String captureImporterInstanceIDPattern = "\"InstanceId\":\"([^\"]+)\"";
   private static final String captureImporterErrorDescriptionPattern = "\"ErrorDescription\":\"([^\"]+)\"";
   /**
    * Numeric fields run up to the next comma, so "JobState":7, yields 7; a field matches only when
    * a comma follows it.
    */
   private static final String captureImporterJobStatePattern = "\"JobState\":([^,]+),";
   private static final String captureImporterJobStatusPattern = "\"JobStatus\":\"([^\"]+)\"";
   private static final String captureImporterPercentCompletePattern = "\"PercentComplete\":([^,]+),";
   private static final String captureImporterTimeOfLastStateChangePattern = "\"TimeOfLastStateChange\":\"([^\"]+)\"";
   /**
    * Captures everything before the first dot: host1.corp.local gives host1.
    */
   private static final String captureShortHostNamePattern = "^([^\\.]+)";

   public static final Pattern invokeMethodPattern = Pattern.compile(captureInvokeMethodPattern);
   public static final Pattern vmUUIDFromInstanceIDPattern = Pattern.compile(captureVMUUIDFromInstanceIDPattern);
   public static final Pattern vhdFromInstanceIDPattern = Pattern.compile(captureVHDFromInstanceIDPattern);
   public static final Pattern parentAndDefFromVMetricPattern = Pattern.compile(captureParentAndDefFromVMetricPattern);
   public static final Pattern parentAndDefFromDMetricPattern = Pattern.compile(captureParentAndDefFromDMetricPattern);
   public static final Pattern intervalPattern = Pattern.compile(captureIntervalPattern);
   public static final Pattern importerInstanceIDPattern = Pattern.compile(captureImporterInstanceIDPattern);
   public static final Pattern importerErrorDescriptionPattern = Pattern.compile(captureImporterErrorDescriptionPattern);
   public static final Pattern importerJobStatePattern = Pattern.compile(captureImporterJobStatePattern);
   public static final Pattern importerJobStatusPattern = Pattern.compile(captureImporterJobStatusPattern);
   public static final Pattern importerPercentCompletePattern = Pattern.compile(captureImporterPercentCompletePattern);
   public static final Pattern importerTimeOfLastStateChangePattern = Pattern.compile(captureImporterTimeOfLastStateChangePattern);
   public static final Pattern shortHostNamePattern = Pattern.compile(captureShortHostNamePattern);

   /**
    * Metric definition ids used as keys into the stats maps of VMs and disks; analyzeStatsData
    * rescales only the CPU one.
    */
   public static final String AGGREGATED_AVERAGE_CPU_UTILIZATION = "3F6F1051-C8FC-47EF-9821-C07240848749".intern();
   public static final String DISK_DATA_READ = "A9DFBC22-E05F-438D-9405-22E2078353D6".intern();
   public static final String DISK_DATA_WRITTEN = "534FA8D7-9875-4FAB-BAA6-2424DF29B31E".intern();
   public static final String AVERAGE_DISK_LATENCY = "72544D55-3035-41DA-B9D7-6C5A39BF8F35".intern();

   private static RbacManager rbacmanager;
   public static RbacManager getRbacManager()
   {
      // Filled lazily with the singleton on first use, unless a test injected a manager through
      // setRbacManager.
      if (rbacmanager == null)
      {
         rbacmanager = RbacManagerImpl.getInstance();
      }

      return rbacmanager;
   }

   // Sets the internal RbacManager. Currently used in integration tests only
   public static void setRbacManager(RbacManager manager)
   {
      rbacmanager = manager;
   }

   // Prints exceptions to run-time log.
   public static void logException(String fnName, Throwable e)
   {
      // Logs at debug level in the form name(): backtrace; a null throwable logs only the fixed
      // prefix.
      String msg = "";
      if (e != null)
      {
         msg = fnName + "(): " + Log.backtrace(e);
      }
      logger.debug("HyperV exception: " + msg);
   }

   // Calls the given function on all given tuples in parallel.
   public List<Tuple> makeParallelAPICalls(List<Tuple> inputs, WMIUtil.Functor f) throws ExecutionException
   {
      // WMIUtil runs f over the inputs with MAX_THREADS workers and waits up to
      // wmiParallelApiWaitTime. The wait adapts: with the defaults, one failure moves it from 330
      // to 360, further failures to 390 and then 420, where it stays, and any success returns it
      // to 330.
      try
      {
         List<Tuple> ret = WMIUtil.makeParallelAPICalls(inputs, f, MAX_THREADS, wmiParallelApiWaitTime);

         wmiParallelApiWaitTime = WMI_PARALLEL_API_MIN_WAIT_TIME;

         return ret;
      }
      catch (ExecutionException ex)
      {
         wmiParallelApiWaitTime += 30;
         if (wmiParallelApiWaitTime > WMI_PARALLEL_API_MAX_WAIT_TIME)
         {
            wmiParallelApiWaitTime = WMI_PARALLEL_API_MAX_WAIT_TIME;
         }
         throw ex;
      }
   }

   // Function pointer for the parallel api call methods.
   public WMIUtil.Functor invokerOfPopulateXmlDocForVms = new WMIUtil.Functor()
   {
      @Override
      public Tuple execute(Tuple t) throws PelvemexException
      {
         if (t == null)
         {
            return null;
         }

         // Each tuple carries its own filters, URI and key. The null client makes
         // populateXmlDocForVms open and close a fresh client for each task.
         return populateXmlDocForVms(t.filterList, t, t.uri, t.vmName, null);
      }

      @Override
      public String method()
      {
         return "refresh Hyper-V VMs on " + addr;
      }
   };

   /**
    * Used by refreshVmList to run each class enumeration on a worker against the virtualization
    * namespace.
    */
   public WMIUtil.Functor Enumerator = new WMIUtil.Functor()
   {
      @Override
      public Tuple execute(Tuple t) throws ExecutionException, PelvemexException
      {
         return enumerate(t, URI);
      }

      @Override
      public String method()
      {
         return "refresh Hyper-V VMs on " + addr;
      }
   };

   public WMIUtil.Functor invokerOfImportSystemDefinition = new WMIUtil.Functor()
   {
      @Override
      public Tuple execute(Tuple t) throws PelvemexException
      {
         if (t == null)
         {
            return null;
         }
         // Each tuple imports one VM, taking its name and config path from the tuple.
         return invokeImportSystemDefinition(t.vmName, t.systemDefinitionFile);
      }

      @Override
      public String method()
      {
         return "import Hyper-V VMs on " + addr;
      }
   };

   public WMIUtil.Functor invokerOfSetParentVirtualHardDisk = new WMIUtil.Functor()
   {
      @Override
      public Tuple execute(Tuple t) throws PelvemexException
      {
         // Tuples without child-parent pairs are skipped with a null result.
         if (t == null || CollectionUtils.isEmpty(t.childParentDisks))
         {
            return null;
         }
         return invokeSetParentVirtualHardDisk(t);
      }

      @Override
      public String method()
      {
         return "set differencing disks on " + addr;
      }
   };

   public WMIWrapper(String addr)
   {
      // Production constructor. It queries the OS version over the remote shell before returning,
      // so construction does network I/O and leaves osVersion null on failure.
      if (WMIWrapper.WMI_DEBUG_LEVEL != -1)
      {
         OpenWSMan.set_debug(WMIWrapper.WMI_DEBUG_LEVEL);
      }
      this.addr = addr;
      // These flags are static, so constructing a production instance switches every instance in
      // the process to GSS authentication and production behaviour.
      useGssAuthentication = true;
      UNIT_TEST_ONLY = false;

      getOSVersion();
   }

   /**
    * Frees each native document and then empties the list in place, keeping the list object itself
    * so any map or interface holding it stays consistent; a null list is ignored.
    */
   private static void clearXmlDocs(List<XmlDoc> list)
   {
      if (list != null)
      {
         for (XmlDoc doc : list)
         {
            if (doc != null)
            {
               doc.delete();
               doc = null;
            }
         }
         list.clear();
      }
   }

   /**
    * Applies the same release to every list in the map, after which all keys are removed.
    */
   private static void clearXmlDocs(Map<String, List<XmlDoc>> xmlDocs)
   {
      if (xmlDocs != null)
      {
         for (List<XmlDoc> list : xmlDocs.values())
         {
            if (list != null)
            {
               for (XmlDoc doc : list)
               {
                  if (doc != null)
                  {
                     doc.delete();
                     doc = null;
                  }
               }
            }
         }
         xmlDocs.clear();
      }
   }

   // Used by unit tests
   public WMIWrapper(String addr, String user, String pass)
   {
      // Unit-test constructor: Basic authentication with the given credentials and no OS version
      // query, so osVersion is first fetched by isHost2016OrGreater.
      if (addr == null || user == null || pass == null)
      {
         throw new IllegalArgumentException("Unit test needs addr, user, and pass filled in.");
      }

      this.addr = addr;
      this.user = user;
      this.pass = pass;

      // These flags are static, so this affects every instance until the production constructor
      // runs again.
      UNIT_TEST_ONLY = true;
      useGssAuthentication = false;
   }

   /**
    * Replaces the shared list with the single lower-cased name. Null clears it, so the next
    * isThisOurFile call reloads the names from RBAC.
    */
   public static void setDataHostName(String dataHostName)
   {
      if (dataHostName != null)
      {
         dataHostNames = new ArrayList<>();
         dataHostNames.add(dataHostName.toLowerCase());
      }
      else
      {
         dataHostNames = null;
      }
   }

   /**
    * getProductInfo - From Hyper-V host; Uses GSS API authentication
    */
   public ProductInfo getProductInfo() throws ExecutionException, PelvemexException
   {
      // Enumerates the registered profile over the interop namespace and lets ResultsProcessor
      // process it, after which pi is checked for a version. A missing version is logged and the
      // profile marked 0.0.0 rather than failing. Holding the product-info lock keeps this from
      // interleaving with getTHSProductInfo.
      synchronized (lockGetTHSProductInfo)
      {
         ResultsProcessor results = new ResultsProcessor(this);
         Msvm_RegisteredProfile rp = new Msvm_RegisteredProfile(this);

         try
         {
            enumerate(new Tuple(rp), URIcimV2);
            results.processEnumerateHelper(new Tuple(rp));

            logger.debug("WMI API call succeeded on " + addr + ". Using GSS: " + useGssAuthentication + ". userFromKeytab: " +
                         RbacManagerImpl.getUserFromKeytab());

            if (pi.getFullVersion() == null)
            {
               logger.error("getProductInfo (ignoring empty result)");
               rp.setVersion("0.0.0");
            }
         }
         catch (Exception ex)
         {
            // Only an exception whose cause message carries HRESULT 0x8033801a is tolerated;
            // anything else propagates unchanged.
            if (ex.getCause() == null || !ex.getCause().getMessage().contains("HRESULT 0x8033801a"))
            {
               throw ex;
            }

            // HRESULT 0x8033801a is ignored; fall back to enumerating the computer systems
            logException("getProductInfo (ignoring error)", ex);

            // In that case the version is marked 0.0.0 and a computer-system enumeration runs
            // instead, so any failure of that enumeration still propagates; its pages are freed
            // without being processed.
            rp.setVersion("0.0.0");
            Msvm_ComputerSystem cs = new Msvm_ComputerSystem(this);
            try
            {
               enumerate(new Tuple(cs), URI);
            }
            finally
            {
               clearXmlDocs(enumerateResults.get(cs.getWqlFilter()));
            }
         }
         finally
         {
            clearXmlDocs(enumerateResults.get(rp.getWqlFilter()));
         }

         // Returns a copy, so callers never hold the shared instance that later calls overwrite.
         return new ProductInfo(pi);
      }
   }

   /**
    * getTHSProductInfo - From the Pelvemex Hyper-V Services provider; result is cached for THS_VERSION_CACHE_TIME
    */
   public ProductInfo getTHSProductInfo() throws PelvemexException
   {
      synchronized (lockGetTHSProductInfo)
      {
         // Inside the cache window the stored result is replayed: a cached failure is rethrown as
         // the same exception object and a cached success is returned as a copy. Example with the
         // 60000 ms default: after a call fails at t=0, every call through t=60000 rethrows
         // without contacting the host.
         if (System.currentTimeMillis() <= (timeSinceLastTHSVersion + THS_VERSION_CACHE_TIME))
         {
            if (thsPi.ex != null)
            {
               throw thsPi.ex;
            }
            return new ProductInfo(thsPi);
         }
         // Stamped before the query, so a failed or slow query still starts a new cache window.
         timeSinceLastTHSVersion = System.currentTimeMillis();
         ResultsProcessor results = new ResultsProcessor(this);
         TT_RegisteredProfile rp = new TT_RegisteredProfile(this);

         try
         {
            // Uses THS_VERSION_TIMEOUT as the transport timeout and enumerates under the provider
            // namespace.
            enumerate(new Tuple(rp, THS_VERSION_TIMEOUT), pelvemexProviderNamespace + "/*");
            results.processEnumerateHelper(new Tuple(rp));
         }
         catch (PelvemexException ex)
         {
            // Each failure is stored before it is thrown, so the cache branch above can replay it.
            thsPi.ex = ex;
            throw ex;
         }
         catch (Exception ex)
         {
            // Any other exception is wrapped, so the cached failure is always a PelvemexException
            // that can be rethrown above.
            thsPi.ex = new WMIFailureException(ex);
            throw thsPi.ex;
         }
         finally
         {
            clearXmlDocs(enumerateResults.get(rp.getWqlFilter()));
         }
         // A successful query clears any earlier cached failure.
         thsPi.ex = null;
         return new ProductInfo(thsPi);
      }
   }
   private static void populateHostLookups()
   {
      // In unit tests the names preset through setDataHostName are kept; otherwise the list is
      // replaced with the CIFS service principal names from RBAC, and isThisOurFile treats a null
      // result as no match.
      if (UNIT_TEST_ONLY && dataHostNames != null)
      {
         return;
      }

      dataHostNames = getRbacManager().getCifsServicePrincipalNames();
   }

   /**
    * Full inventory pass, serialized per instance. It returns the live vmUUIDtoVMs map, or null
    * when the host name could not be read. Every XmlDoc page it pulls is freed before it returns,
    * on success or failure.
    */
   private synchronized Map<String, VM> refreshVmList()
           throws ExecutionException, PelvemexException
   {
      // Stamped first, so shouldRefreshVM sees a recent refresh even if this one fails.
      timeSinceLastRefreshVMUUIDtoVMs = System.currentTimeMillis();

      long refreshTime = System.currentTimeMillis();

      // Host information is collected on its own, longer schedule (six hours by default).
      if (System.currentTimeMillis() > timeSinceLastHostInfoCollection + HYPERV_HOST_INFO_COLLECTION_INTERVAL)
      {
         timeSinceLastHostInfoCollection = System.currentTimeMillis();
         hostManager.refresh();
      }

      // Frees any pages left from an earlier pass before new ones are pulled into the same map.
      clearXmlDocs(enumerateResults);
      // Refreshes the data host names on every pass, so the ownership checks in analyzeData use
      // current names.
      populateHostLookups(); // get domain lookups

      List<Tuple> list = new ArrayList<>();

      Msvm_ComputerSystem msvmComputerSystem = new Msvm_ComputerSystem(this);
      Msvm_VirtualSystemSettingData msvmVirtualSystemSettingData = new Msvm_VirtualSystemSettingData(this);
      Msvm_StorageAllocationSettingData msvmStorageAllocationSettingData = new Msvm_StorageAllocationSettingData(this);
      Msvm_Processor msvmProcessor = new Msvm_Processor(this);
      Msvm_ProcessorSettingData msvmProcessorSettingData = new Msvm_ProcessorSettingData(this);
      Msvm_MemorySettingData msvmMemorySettingData = new Msvm_MemorySettingData(this);

      // The six class enumerations run in parallel, and each stores its pages in enumerateResults
      // under its own WQL filter.
      list.add(new Tuple(msvmComputerSystem));
      list.add(new Tuple(msvmVirtualSystemSettingData));
      list.add(new Tuple(msvmStorageAllocationSettingData));
      list.add(new Tuple(msvmProcessor));
      list.add(new Tuple(msvmProcessorSettingData));
      list.add(new Tuple(msvmMemorySettingData));

      try
      {
         // On failure or timeout nothing is processed, and the previous map stays as it was.
         makeParallelAPICalls(list, Enumerator);
      }
      catch (ExecutionException ex)
      {
         // cleanup everything
         clearXmlDocs(enumerateResults);

         throw ex;
      }

      Map<String, VM> localVmUUIDtoVMsCopy = null;

      synchronized (lockVMUUIDtoVMs)
      {
         // Processing happens under lockVMUUIDtoVMs, so refreshVmStats and the map writes in getVM
         // wait until the rebuilt map is complete.
         ResultsProcessor results = new ResultsProcessor(this);
         // copy the keys, the map is cleared below
         Set<String> oldVmUUIDs = new HashSet<>(vmUUIDtoVMs.keySet());

         // Runs on the previous pass's VMs before they are dropped.
         WMIUtil.processRecoveryCheckpointVMs(vmUUIDtoVMs.values());

         // The map is cleared and rebuilt in place rather than replaced, so the reference held by
         // callers of getVMs stays the same object.
         vmUUIDtoVMs.clear();
         parentVHDs.clear(); // enumeration process populates it
         int beforeVmUuidToVmsSize = 0;
         // Host totals start again from zero for this pass.
         totalProcessingPower = 0L;
         processors = 0L;
         hyperVHostName = null;

         try
         {
            // sequential process the enumerated data (single threaded)
            results.processEnumerateHelper(new Tuple(new Msvm_ComputerSystem(this)));

            // stop if Host name is not available
            if (hyperVHostName == null)
            {
               // result deleted when returning from this function
               return null;
            }

            // The remaining classes are processed one after another on this thread, after the
            // computer-system pass whose host name was just checked.
            results.processEnumerateHelper(new Tuple(new Msvm_VirtualSystemSettingData(this)));
            results.processEnumerateHelper(new Tuple(new Msvm_StorageAllocationSettingData(this)));
            results.processEnumerateHelper(new Tuple(new Msvm_Processor(this)));
            results.processEnumerateHelper(new Tuple(new Msvm_ProcessorSettingData(this)));
            results.processEnumerateHelper(new Tuple(new Msvm_MemorySettingData(this)));
            // Parent chains are resolved only after the disk passes have attached disks to the
            // VMs.
            this.refreshParentVHDs(results);
            // Counts the VMs before analyzeData prunes them, for the log line below.
            beforeVmUuidToVmsSize = vmUUIDtoVMs.size();
            // analyzeData removes malformed VMs, checkpoints and VMs with no files on this store,
            // and reports VMs that have disappeared since oldVmUUIDs.
            analyzeData(oldVmUUIDs);
         }
         catch (ExecutionException ex)
         {
            throw ex;
         }
         finally
         {
            // cleanup everything
            clearXmlDocs(enumerateResults);
         }

         logger.debug("Scraped " + vmUUIDtoVMs.size() + " VMs from " + beforeVmUuidToVmsSize + " objects, took " +
                      (System.currentTimeMillis() - refreshTime) / 1000 + " seconds from " + addr);
         // Holds the same map object, not a copy; the copy is made below under the other lock.
         localVmUUIDtoVMsCopy = vmUUIDtoVMs;
      }

      // Builds one log entry per VM as name:id, adding |fewerDisks:old->new when the VM had more
      // disks in the previous copy, for example vm1:abc|fewerDisks:3->2, before the copy is
      // replaced.
      synchronized (lockVMUUIDtoVMsCopy)
      {
         StringBuilder vmList = new StringBuilder();
         for (VM vm : localVmUUIDtoVMsCopy.values())
         {
            if (vm != null)
            {
               vmList.append(vm.getName());
               vmList.append(":");
               vmList.append(vm.getId());
               VM oldVm = vmUUIDtoVMsCopy.get(vm.getId());
               if ((oldVm != null) && (oldVm.getDisksByHypervWmiIds().size() > vm.getDisksByHypervWmiIds().size()))
               {
                  vmList.append("|fewerDisks:");
                  vmList.append(oldVm.getDisksByHypervWmiIds().size());
                  vmList.append("->");
                  vmList.append(vm.getDisksByHypervWmiIds().size());
               }
               vmList.append(",");
            }
         }
         logger.debug("Logged these VMs from " + hyperVHostName + ": " + vmList);

         // Clearing and refilling both happen under lockVMUUIDtoVMsCopy, and getVM reads the copy
         // under the same lock, so it never sees the empty state.
         vmUUIDtoVMsCopy.clear();
         vmUUIDtoVMsCopy.putAll(localVmUUIDtoVMsCopy);
      }

      // Runs after the copy is published and outside both locks.
      shortSmbPathNotification();

      return vmUUIDtoVMs;
   }

   /**
    * Counts VMs whose config file's UNC host is a short name without a dot. When any exist, it
    * logs a throttled daily message per host with the count and up to five distinct names.
    */
   protected void shortSmbPathNotification()
   {
      int shortSmbHostNameCount = 0;
      ArrayList<String> shortSmbHostNameVms = new ArrayList<>();

      for (Entry<String, VM> entry : vmUUIDtoVMs.entrySet())
      {
         VM vm = entry.getValue();
         if (hasShortSmbHostNamePath(vm.configFileHostPath))
         {
            ++shortSmbHostNameCount;
            shortSmbHostNameVms.add(vm.name);
         }
      }

      if (shortSmbHostNameCount > 0)
      {
         LogThrottler.logMessage(hyperVHostName, Message.HYPERV_SHORT_SMB_HOST_NAME, LogInterval.DAY, shortSmbHostNameCount, ImmutableSet.copyOf(Iterables.limit(
                 shortSmbHostNameVms, 5)).toString(), hyperVHostName);
      }
   }

   // No need to lock vmUUIDtoVMsCopy as ResultsProcessor directly modify the VM structures in vmUUIDtoVMs
   private VM refreshVmStats(String vmUuidFilter, String diskPelvemexUuidFilter)
           throws ExecutionException, PelvemexException
   {
      // Refreshes metrics for one VM, or for one of its disks when a disk filter is given, and
      // returns the VM from the live map. It returns null when the VM is unknown or, with
      // PERF_COUNTER_OPTIMIZATION on, when its last state is not "up". The whole pass runs under
      // lockVMUUIDtoVMs.
      long refreshTime = System.currentTimeMillis();

      synchronized (lockVMUUIDtoVMs)
      {
         ResultsProcessor results = new ResultsProcessor(this);

         // no data to process - check if we have data to report
         if (vmUUIDtoVMs == null || vmUUIDtoVMs.get(vmUuidFilter) == null)
         {
            return null;
         }

         VM vm = vmUUIDtoVMs.get(vmUuidFilter);

         // checking vm's previous reported status before collecting the VM stat
         // if vm not up then no need to collect the stat
         if ((vm.getStatus() == null || !"up".equals(vm.getStatus().getState())) && PERF_COUNTER_OPTIMIZATION)
         {
            return null;
         }

         // Discards pages left from an earlier stats pass before new ones are pulled.
         clearXmlDocs(this.VMsforBaseMetricValue);
         if (vmUuidFilter == null)
         {
            throw new WMIFailureException("When getting performance counters, VM UUID filter must be populated.");
         }

         try
         {
            refreshStats(results, vmUuidFilter, diskPelvemexUuidFilter);
         }
         catch (ExecutionException ex)
         {
            // cleanup local memory (full or partial data) and rethrow
            clearXmlDocs(this.VMsforBaseMetricValue);
            throw ex;
         }
         catch (PelvemexException ex)
         {
            // cleanup local memory (full or partial data) and rethrow
            clearXmlDocs(this.VMsforBaseMetricValue);
            throw ex;
         }

         // The first-time result only decides whether the scrape duration is logged.
         boolean gotStatsBefore = analyzeStatsData(vmUuidFilter, diskPelvemexUuidFilter);

         if (!gotStatsBefore)
         {

            if (diskPelvemexUuidFilter != null)
            {
               logger.debug("Scraped Hyper-V VMDisk " + diskPelvemexUuidFilter + " took " +
                            (System.currentTimeMillis() - refreshTime) / 1000 + " seconds from " + addr);
            }
            else
            {
               logger.debug("Scraped Hyper-V VM stats " + vmUuidFilter + " took " +
                            (System.currentTimeMillis() - refreshTime) / 1000 + " seconds from " + addr);
            }
         }

         return vmUUIDtoVMs.get(vmUuidFilter);
      }
   }

   /**
    * Breadth-first walk up the disk chains. The first round asks for the setting data of every VM
    * disk; each later round asks only for the disks returned by the previous round that have a
    * non-empty displayPath. The walk ends when a round returns none. Example: child a, parent b
    * and grandparent c take three rounds, the third returning nothing.
    */
   private void refreshParentVHDs(ResultsProcessor results) throws ExecutionException
   {
      // Use a HashMap as a set
      Map<VMDisk, Integer> vhdInQueue = new HashMap<>();
      List<Tuple> vhds = new ArrayList<>();

      // The map serves as a set, so a parent shared by several children is queried once per round.
      for (VMDisk value : flattenValues(vmUUIDtoVMs))
      {
         vhdInQueue.put(value, 1);
      }

      while (vhdInQueue.size() != 0)
      {
         vhds.clear();
         for (VMDisk vhd : vhdInQueue.keySet())
         {
            vhds.add(new Tuple(vhd));
         }
         // Emptied before the round runs, so it collects only this round's parents.
         vhdInQueue.clear();

         for (Tuple tuple : vhds)
         {
            if (tuple != null && tuple.disk != null)
            {
               VMDisk disk = results.processGetVirtualHardDiskSettingData(tuple);
               if (disk != null && disk.displayPath != null && !disk.displayPath.isEmpty())
               {
                  vhdInQueue.put(disk, 1);
               }
            }
         }
      }
   }

   /**
    * Switches metric collection on (2) for the VM or disk, enumerates its metric instances into
    * VMsforBaseMetricValue, processes and frees them, then switches collection off again (4), all
    * over the shared stats client.
    */
   private void refreshStats(ResultsProcessor results, String vmUuidFilter, String diskPelvemexUuidFilter)
           throws ExecutionException, PelvemexException
   {

      // Once WMI_REFRESH_SINGLE_VM_INTERVAL has passed, the shared stats client is closed, freed
      // and replaced; within the interval it is reused.
      if (System.currentTimeMillis() > timeSinceLastVmStatsConnection + WMI_REFRESH_SINGLE_VM_INTERVAL)
      {
         timeSinceLastVmStatsConnection = System.currentTimeMillis();
         if (vmStatsClient == null)
         {
            vmStatsClient = newClient();
         }
         else
         {
            // The transport is closed before the native object is deleted.
            vmStatsClient.transport().close();
            vmStatsClient.delete();
            vmStatsClient = newClient();
         }
      }

      // Enable metrics
      invokeControlMetrics(new Tuple(new CIM_BaseMetricValue(this), vmUuidFilter, diskPelvemexUuidFilter), 2);

      // collect the metrics
      enumerate(new Tuple(new CIM_BaseMetricValue(this), vmUuidFilter, diskPelvemexUuidFilter), URI);

      // pass the collected metrics value to process
      results.processEnumerateHelper(new Tuple(new CIM_BaseMetricValue(this)));

      // Pages are freed right after processing, before the disable call.
      clearXmlDocs(this.VMsforBaseMetricValue);

      // Disable metrics
      invokeControlMetrics(new Tuple(new CIM_BaseMetricValue(this), vmUuidFilter, diskPelvemexUuidFilter), 4);
   }

   /**
    * Fresh native options for each call; callers free them through cleanupWMIObjects or
    * invokeMethodHelper.
    */
   private ClientOptions newClientOptions()
   {
      return new ClientOptions();
   }

   public Client newClient()
   {
      return newClient(TRANSPORT_TIMEOUT);
   }

   /**
    * Builds a client for addr with GSS-Negotiate and the keytab user, or with Basic and the
    * unit-test credentials, chosen by the static authentication flag. A negative timeout selects
    * TRANSPORT_TIMEOUT, and every timeout is in seconds.
    */
   public Client newClient(int transportTimeout)
   {
      if (transportTimeout < 0)
      {
         transportTimeout = TRANSPORT_TIMEOUT;
      }
      Client client = new Client(addr);
      if (useGssAuthentication)
      {
         client.transport().set_username(RbacManagerImpl.getUserFromKeytab());
         client.transport().set_password(" ");
         client.transport().set_auth_method("GSS-Negotiate");
         client.transport().set_timeout(transportTimeout);
      }
      else
      {
         client.transport().set_username(user);
         client.transport().set_password(pass);
         client.transport().set_auth_method("Basic");
         client.transport().set_timeout(transportTimeout);
      }

      // Unit tests pause for one second per new client.
      if (UNIT_TEST_ONLY)
      {
         try
         {
            Thread.sleep(1000);
         }
         catch (Throwable e)
         {
            // Do nothing
         }
      }

      return client;
   }

   /**
    * Collects every disk of every VM into one list: only the disks in each VM's own map, not
    * parents reached through parentVHDs. A null map gives null.
    */
   private static List<VMDisk> flattenValues(Map<String, VM> map)
   {
      if (map == null)
      {
         return null;
      }

      List<VMDisk> ret = new ArrayList<>();
      for (VM vm : map.values())
      {
         for (VMDisk disk : vm.getDisksByHypervWmiIds().values())
         {
            ret.add(disk);
         }
      }

      return ret;
   }

   // Searches input string and returns the first match (or null if not found)
   public static String findMatch(Pattern pattern, String input)
   {
      // Returns capture group 1 of the match, so every pattern passed here needs at least one
      // group; returns null when Util.findAllMatches finds none.
      Matcher match = Util.findAllMatches(pattern, input);
      if (match == null)
      {
         return null;
      }

      return match.group(1);
   }

   /**
    * Obtained lazily from FileShareServiceFactory unless it was set through setFileShareService.
    */
   private static FileShareService fileShareService;

   public static void setFileShareService(FileShareService s)
   {
      WMIWrapper.fileShareService = s;
   }

   protected static FileShareService getFileShareService()
   {
      if (fileShareService == null)
      {
         fileShareService = FileShareServiceFactory.getFileShareService();
      }

      return fileShareService;
   }

   /**
    * Resolves the share named in a UNC path to its local directory through the file share service.
    * It returns null when the path has no share name, when the lookup reports an error or throws,
    * or when the directory is not under the store's SMB mount prefix checked below.
    */
   public static String getLocalSharePath(String hostPath)
   {
      HyperVShare uncPath = new HyperVShare(hostPath);
      String shareName = uncPath.getShareName();
      if (shareName == null)
      {
         return null;
      }
      try
      {
         FileShareAttr attr = getFileShareService().fileShareLookup(shareName, new String());

         if (attr.getErrorCode() != FileShareErrorCode.NO_ERROR)
         {
            return null;
         }

         String sharePath = attr.getFilePathName();
         if (sharePath == null || !sharePath.startsWith("/pelvemex/.pelvemex-smb"))
         {
            return null;
         }

         return sharePath;
      }
      catch (Throwable t)
      {
         WMIWrapper.logException("getLocalSharePath", t);
      }
      return null;
   }

   /**
    * Turns a host UNC path into a store-relative path. For example, share path
    * /pelvemex/.pelvemex-smb/s1 with relative file vm/a.vhdx gives .pelvemex-smb/s1/vm/a.vhdx, which
    * then goes through case correction. Unit tests get the input back unchanged.
    */
   public static String getLocalPath(String hostPath)
   {
      if (UNIT_TEST_ONLY)
      {
         return hostPath;
      }
      if (hostPath == null)
      {
         return null;
      }

      String sharePath = WMIWrapper.getLocalSharePath(hostPath);
      if (sharePath == null)
      {
         return null;
      }

      // Strip the "/pelvemex" mount prefix and the following slash
      sharePath = sharePath.substring("/pelvemex".length());
      if (sharePath.startsWith("/"))
      {
         sharePath = sharePath.substring(1);
      }

      StringBuilder output = new StringBuilder();
      output.append(sharePath);
      // The slash is added only when the share path is non-empty, so an empty remainder gives just
      // the relative file path.
      if (sharePath.length() != 0)
      {
         output.append('/');
      }
      // A UNC path that names only a share, with no file part, yields null.
      String filePath = new HyperVShare(hostPath).getRelativeFilePath();
      if (StringUtils.isBlank(filePath))
      {
         return null;
      }
      output.append(filePath);

      return output.toString() != null ? VmPelvemexUuid.getCaseSensitiveFilePath(output.toString()) : null;
   }

   // get the Hyper-V Osversion
   public void getOSVersion()
   {
      // Runs a WMI version query through the remote shell when the remote-shell property is
      // enabled, and the raw stdout becomes osVersion. A failed command, an exception or the
      // disabled property leave it null. The shell is cleaned up on every path.
      if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.enable", true))
      {
         RemoteShell rs = null;
         boolean result = false;
         try
         {
            rs = new RemoteShell(this.addr, "getOsVersion");
            result = rs.invoke("(Get-WmiObject -class Win32_OperatingSystem).Version");
            if (result)
            {
               osVersion = rs.stdout;
               logger.debug(String.format("Host: %s, Version: %s", this.addr, osVersion));
            }
            else
            {
               osVersion = null;
            }
         }
         catch (PelvemexException e)
         {
            osVersion = null;
            logger.debug(e.getMessage());
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
      }
      else
      {
         osVersion = null;
      }
   }

   // returns true if the Hyper-V osVersion is 2016 or greater
   public boolean isHost2016OrGreater()
   {
      // Queries the host again while the version is unknown, so on hosts without remote-shell
      // access every call tries again.
      boolean result = false;

      if (this.osVersion == null)
      {
         getOSVersion();
      }

      if (this.osVersion != null)
      {
         try
         {
            // Only the part before the first dot counts: 10.0.17763 gives 10 and true, 6.3.9600
            // gives 6 and false, and an unparsable part gives false.
            String majorVersion = this.osVersion.split("[.]")[0];
            result = Integer.parseInt(majorVersion) >= 10;
         }
         catch (Exception e)
         {
            logger.error("Exception while retriving OSVersion from " + this.osVersion + ", Error: " + e.getMessage());
            return false;
         }
      }
      return result;
   }

   // returns true if the Remote Shell config is allowAccess=1
   public boolean canUseRemoteShell()
   {
      // Returns false without touching the cache when the remote shell is disabled by property.
      // Otherwise the WinRM configuration is read again at most once per
      // REMOTESHELL_STATE_CACHE_TIME seconds: if the stamp is 1000 s and the default is 28800 s,
      // the next read happens after 29800 s. Any failure during the read caches access as denied
      // for the same window.
      boolean status = false;
      if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.enable", true))
      {
         synchronized (lockTimeSinceLastRemoteShellState)
         {
            if (System.currentTimeMillis() / 1000 > timeSinceLastRemoteShellState + REMOTESHELL_STATE_CACHE_TIME)
            {
               logger.debug("Updating Remote Shell state cache");
               // Stamped before the query, so a slow or failing query also holds the cached answer
               // for the full window.
               timeSinceLastRemoteShellState = System.currentTimeMillis() / 1000;
               try
               {
                  // in case error, this command would timeout so set timeout to 60
                  getRemoteShellConfig(true);
               }
               catch (Exception e)
               {
                  logger.error("Exception while retrieving remote shell config: " + e.getMessage());
                  hvConfig = new HyperVConfig();
                  hvConfig.setAllowRemoteShellAccess(false);
               }
               // On this branch hvConfig is always set, either by getRemoteShellConfig or by the
               // catch block, so the cached branch below reads the value stored here.
               status = hvConfig.isAllowRemoteShellAccess();
            }
            else
            {
               status = hvConfig.isAllowRemoteShellAccess();
            }
         }
      }
      return status;
   }

   // invoke a remote ps shell command to check the status of the Remote Shell config
   public void getRemoteShellConfig(boolean isTimeout) throws ExecutionException, PelvemexException
   {
      // Stays null when the property is disabled or the command fails, and the null is then handed
      // to the parser; any exception there records access as denied.
      String remoteShellConfig = null;
      if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.enable", true))
      {
         RemoteShell rs = null;
         boolean result = false;
         try
         {
            rs = new RemoteShell(this.addr, "getRemoteShellConfig");
            if (isTimeout)
            {
               // With isTimeout set, the command waits at most 60 seconds.
               rs.setTransportTimeout(60);
            }
            // parseHyperVConfigXML reads this pretty-formatted WinRM configuration.
            result = rs.invoke("winrm get winrm/config -format:pretty");
            if (result)
            {
               remoteShellConfig = new String(rs.stdout);
            }
         }
         catch (PelvemexException e)
         {
            logger.debug("Error retrieving Remote Shell config: " + e.getMessage());
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
      }
      try
      {
         hvConfig = HyperVmSource.parseHyperVConfigXML(remoteShellConfig);
      }
      catch (Exception e)
      {
         logger.error("Exception while retrieving remote shell config: " + e.getMessage());
         hvConfig = new HyperVConfig();
         hvConfig.setAllowRemoteShellAccess(false);
      }
   }

   // A file is ours if it is under .pelvemex-smb/ or its UNC host is one of our data host names.
   public static boolean isThisOurFile(String file)
   {
      // Examples: a UNC host of nas1.corp.local matches a data name of nas1.corp.local, and a
      // short host nas1 matches it through its short form. When no names can be loaded, even after
      // populateHostLookups, the answer is false.
      if (file == null)
      {
         return false;
      }

      if (file.startsWith(".pelvemex-smb/"))
      {
         return true;
      }

      HyperVShare uncPath = new HyperVShare(file);
      if (uncPath.getIpAddress() == null)
      {
         return false;
      }

      String fileHost = uncPath.getIpAddress().toLowerCase();
      if (StringUtils.isBlank(fileHost))
      {
         return false;
      }

      if (dataHostNames == null)
      {
         populateHostLookups();

         if (dataHostNames == null)
         {
            return false;
         }
      }

      // Works on a copy, since another thread can replace dataHostNames at any time.
      List<String> localDataHostNames = new ArrayList<>(dataHostNames);

      // Hyper-V may report a short host name instead of a FQDN; in that case compare against the short data host names.
      if (!fileHost.contains("."))
      {
         // Names whose short form is blank are dropped. Hosts with a dot are compared only against
         // the full names.
         localDataHostNames.clear();
         for (String dataHostName : dataHostNames)
         {
            dataHostName = findMatch(WMIWrapper.shortHostNamePattern, dataHostName);
            if (StringUtils.isNotBlank(dataHostName))
            {
               localDataHostNames.add(dataHostName);
            }
         }
      }

      if (localDataHostNames.contains(fileHost))
      {
         return true;
      }

      return false;
   }

   // Returns true if the UNC host of the path is a short host name (contains no dot).
   private static boolean hasShortSmbHostNamePath(String configFileHostPath)
   {
      // Null or blank hosts do not count as short names.
      HyperVShare uncPath = new HyperVShare(configFileHostPath);
      if (uncPath.getIpAddress() == null)
      {
         return false;
      }

      String fileHost = uncPath.getIpAddress().toLowerCase();
      if (StringUtils.isBlank(fileHost))
      {
         return false;
      }

      if (!fileHost.contains("."))
      {
         return true;
      }

      return false;
   }

   public void close()
   {
      // Do nothing
   }

   /**
    * Reports this host alone, using the address for both Host arguments.
    */
   public List<Host> getHosts()
   {
      List<Host> ret = new ArrayList<>();
      ret.add(new Host(addr, addr));
      return ret;
   }

   public boolean shouldRefreshVM()
   {
      boolean getVMs = false;
      // Refresh VM list at most once per WMI_REFRESH_SINGLE_VM_INTERVAL
      synchronized (lockTimeSinceLastRefreshVMUUIDtoVMs)
      {
         // The check and the new stamp happen under one lock, so among concurrent callers only one
         // gets true per interval. checkAvhdxFilePathList resets the stamp to 0 to make the next
         // call return true.
         if (System.currentTimeMillis() > timeSinceLastRefreshVMUUIDtoVMs + WMI_REFRESH_SINGLE_VM_INTERVAL)
         {
            timeSinceLastRefreshVMUUIDtoVMs = System.currentTimeMillis();
            getVMs = true;
         }
      }
      return getVMs;

   }

   public VM getVM(String vmUuid) throws ExecutionException, PelvemexException
   {
      VM vm = null;
      // Single-VM refresh. When it is enabled and the remote shell is usable, a host script
      // returns the VM as a JSON array, which is parsed into fresh VM objects written into the
      // live map. Every failure path returns the entry from vmUUIDtoVMsCopy instead, which may be
      // null. When several VMs come back, the last one parsed is returned.
      if (Constants.getAsBoolean("pelvemex.hyperv.perform.single.vm.refresh", true) && canUseRemoteShell())
      {
         PhaseTimer t = new PhaseTimer(logger, "WMIWrapper.getVm()");
         RemoteShell rs = new RemoteShell(this.addr, "singleVmRefresh-" + vmUuid);
         boolean result = false;
         try
         {
            t.nextPhase("invoke()");
            String cmd =
                    String.format("%s; Get-PelvemexPSVM -vmId %s -vmstoreSharePath %s", rs.importCommand, toPowerShellLiteral(vmUuid), rs.getHyperVSharepath());
            logger.debug(this.addr + "," + cmd);
            result = rs.invoke(cmd);

         }
         catch (PelvemexException e)
         {
            logger.error(this.addr + ", remote Shell Error: " + e.getMessage());
         }
         // A false result, with or without an exception, falls back to the copy.
         if (!result)
         {
            logger.error(this.addr + ", remote Shell error: " + rs.errorString);
            synchronized (lockVMUUIDtoVMsCopy)
            {
               vm = vmUUIDtoVMsCopy.get(vmUuid);
            }
            rs.cleanup();
            return vm;
         }

         try
         {
            t.nextPhase("parseJson()");
            if (rs.stdout != null)
            {
               rs.stdout = rs.stdout.trim();
            }
            // Stdout that, after trimming, is empty or exactly two double-quote characters is
            // treated as no data and answered from the copy.
            if (rs.stdout != null && !rs.stdout.isEmpty() && !rs.stdout.equals("\"\""))
            {
               JSONArray vms = new JSONArray(rs.stdout);

               for (int i = 0; i < vms.length(); i++)
               {
                  JSONObject vmJson = vms.getJSONObject(i);

                  vm = new VM();
                  vm.name = vmJson.getString("name");
                  vm.uuid = vmJson.getString("uuid");
                  String biosUuid = vmJson.getString("biosUUID");
                  if (biosUuid != null)
                  {
                     vm.setBiosUuid(biosUuid);
                  }
                  // VmName holds the uuid, not the display name.
                  vm.VmName = vmJson.getString("uuid");
                  vm.hostName = this.addr;
                  Status powerStatus = new Status();
                  // powerState arrives as a string and is parsed to a long for Status.set. The
                  // numeric fields below throw NumberFormatException on non-numeric text, which
                  // the generic catch turns into a fallback to the copy.
                  powerStatus.set(Long.parseLong(vmJson.getString("powerState")));
                  vm.powerState = powerStatus;
                  vm.numCpu = Integer.parseInt(vmJson.getString("processors"));
                  vm.operationalStatus = Integer.parseInt(vmJson.getString("operationalStatus"));
                  // configFile is the store-relative path from getLocalPath and is null when the
                  // file is not on this store; configFileHostPath keeps the UNC path.
                  vm.configFile = getLocalPath(vmJson.getString("configFileHostPath"));
                  vm.configFileHostPath = vmJson.getString("configFileHostPath");
                  vm.addStateFile(vmJson.getString("localStatePath"));

                  // Disks are keyed by their WMI id. Entries with an instanceID use the full
                  // VMDisk constructor; the others get only the display path.
                  JSONObject jsonDisks = (JSONObject) vmJson.get("hypervWmiIdsToDisks");
                  Iterator<?> diskIter = jsonDisks.keys();
                  while (diskIter.hasNext())
                  {
                     VMDisk disk = null;
                     VMDisk parentDisk = null;
                     String diskUuid = diskIter.next().toString();
                     JSONObject jsonDisk = jsonDisks.getJSONObject(diskUuid);

                     if (jsonDisk.has("instanceID"))
                     {
                        disk = new VMDisk(jsonDisk.getString("displayPath"), jsonDisk.getString("vdiskUuid"), jsonDisk.getString("instanceID"),
                                false, false);
                     }
                     else
                     {
                        disk = new VMDisk(jsonDisk.getString("displayPath"));
                     }

                     if (disk != null)
                     {
                        vm.addDisk(diskUuid, disk);
                        // Disks that yield a non-blank GUID are also indexed by it, mapping the
                        // GUID to the WMI id.
                        String hypervGuid = VMDisk.HyperVVirtualDiskPelvemexUuid(disk);
                        if (StringUtils.isNotBlank(hypervGuid))
                        {
                           vm.hypervGuidsToHypervWmiIds.put(hypervGuid, disk.id());
                        }
                        vm.addRecoveryFile(disk.displayPath);

                        // now find the parents
                        String localShareParentPath = null;
                        String diskPath = jsonDisk.getString("displayPath");
                        // Walks the parent chain through the host. Each parent found becomes a
                        // disk keyed by its path, the current disk is marked as a child pointing
                        // at it, and the walk moves up until no parent is reported. Example:
                        // a.avhdx with parent b.avhdx, whose parent is c.vhdx, adds b and c to the
                        // VM.
                        localShareParentPath = HyperVWinrmUtil.getParentDiskInfo(addr, "/pelvemex/" +
                                                                             WMIWrapper.getLocalPath(diskPath), diskPath);
                        while (localShareParentPath != null)
                        {
                           parentDisk = new VMDisk(localShareParentPath);
                           disk.isChild(true);
                           disk.parent = localShareParentPath;
                           vm.addDisk(localShareParentPath, parentDisk);
                           vm.hypervGuidsToHypervWmiIds.put(localShareParentPath, localShareParentPath);
                           diskPath = localShareParentPath;
                           disk = parentDisk;
                           localShareParentPath = HyperVWinrmUtil.getParentDiskInfo(addr, "/pelvemex/" +
                                                                                WMIWrapper.getLocalPath(diskPath), diskPath);

                        }
                     }
                  }

                  // Each snapshot becomes its own VM carrying its state file, the store-relative
                  // paths of those of its files that resolve, and the parent VM's uuid; it is
                  // stored both in the parent's snapshots and in the live map.
                  JSONObject jsonSnapshots = (JSONObject) vmJson.get("snapshotStateFiles");
                  Iterator<?> ssIter = jsonSnapshots.keys();
                  while (ssIter.hasNext())
                  {
                     String ssUuid = ssIter.next().toString();
                     JSONObject snapshot = jsonSnapshots.getJSONObject(ssUuid);

                     VM ssVm = new VM();
                     ssVm.uuid = ssUuid;
                     ssVm.addStateFile(snapshot.getString("Path"));

                     JSONArray ssFiles = snapshot.getJSONArray("Files");
                     for (int j = 0; j < ssFiles.length(); j++)
                     {
                        String ssFile = ssFiles.getString(j);
                        String tempSnapshotFile = getLocalPath(ssFile);
                        if (StringUtils.isNotBlank(tempSnapshotFile))
                        {
                           ssVm.localSnapshotConfigPaths.add(tempSnapshotFile);
                        }
                     }

                     ssVm.snapshotParentUUID = vm.uuid;
                     vm.snapshots.put(ssVm.uuid, ssVm);
                     synchronized (lockVMUUIDtoVMs)
                     {
                        vmUUIDtoVMs.put(ssVm.uuid, ssVm);
                     }
                  }

                  vm.setHasVirtualSystemSettingData();
                  synchronized (lockVMUUIDtoVMs)
                  {
                     vmUUIDtoVMs.put(vm.uuid, vm);
                  }

               }
            }
            else
            {
               logger.error("Empty Remote Shell stdout");
               synchronized (lockVMUUIDtoVMsCopy)
               {
                  vm = vmUUIDtoVMsCopy.get(vmUuid);
               }
               rs.cleanup();
               return vm;
            }
         }
         catch (JSONException e)
         {
            logger.error("JSONException while parsing JSON: " + e.getMessage());
            synchronized (lockVMUUIDtoVMsCopy)
            {
               vm = vmUUIDtoVMsCopy.get(vmUuid);
            }
            rs.cleanup();
            logger.debug4(vm);
            return vm;
         }
         catch (Exception e)
         {
            logger.error("Exception while parsing JSON: " + e.getMessage());
            synchronized (lockVMUUIDtoVMsCopy)
            {
               vm = vmUUIDtoVMsCopy.get(vmUuid);
            }
            rs.cleanup();
            logger.debug4(vm);
            return vm;
         }
         finally
         {
            t.done();
         }
         logger.debug("Single VM refresh success");
         rs.cleanup();
         logger.debug4(vm);
         return vm;
      }
      else
      {
         // Single-VM refresh is disabled or the remote shell is not usable, so the answer comes
         // from the copy only.
         synchronized (lockVMUUIDtoVMsCopy)
         {
            vm = vmUUIDtoVMsCopy.get(vmUuid);
         }
         logger.debug4(vm);
         return vm;
      }
   }

   /**
    * May return null when the host name could not be read. Any failure other than
    * ExecutionException or PelvemexException is wrapped in WMIFailureException.
    */
   public Map<String, VM> getVMs() throws ExecutionException, PelvemexException
   {
      Map<String, VM> vms = null;

      try
      {
         vms = refreshVmList();
         return vms;
      }
      catch (ExecutionException ex)
      {
         throw ex;
      }
      catch (PelvemexException ex)
      {
         throw ex;
      }
      catch (Throwable t)
      {
         WMIWrapper.logException("getVMs", t);
         throw new WMIFailureException(t);
      }
   }

   /**
    * Whole-VM metrics only, with no disk filter.
    */
   public VM getVMStats(String vmUuid) throws ExecutionException, PelvemexException
   {
      return refreshVmStats(vmUuid, null);
   }

   /**
    * Metrics for one disk, selected by the disk filter; the VM's own stats are cleared in this
    * case.
    */
   public VM getVMStats(String vmUuid, String diskPelvemexUuid) throws ExecutionException, PelvemexException
   {
      return refreshVmStats(vmUuid, diskPelvemexUuid);
   }

   // returns false if stats were collected for a VM or disk for the first time
   private boolean analyzeStatsData(String vmUuidFilter, String diskPelvemexUuidFilter)
   {
      // Besides detecting first-time stats, this clears stats that do not belong to the request.
      // Every other VM loses its VM stats, and the requested VM keeps its own only when no disk
      // was asked for. On every disk and parent chain, only the disk matching the disk filter
      // keeps its stats.
      boolean gotStatsBefore = true;

      for (Iterator<Map.Entry<String, VM>> vmIter = vmUUIDtoVMs.entrySet().iterator(); vmIter.hasNext();)
      {
         VM vm = vmIter.next().getValue();

         // if a disk was asked, the VM stats are cleared too
         if (diskPelvemexUuidFilter != null || !vmUuidFilter.equals(vm.uuid))
         {
            vm.stats.clear();
         }

         Statistic stat = vm.stats.get(AGGREGATED_AVERAGE_CPU_UTILIZATION);
         if (stat != null)
         {
            // CPU rescaling: any zero input gives 0; otherwise the integer result is (100000 ×
            // value) / totalProcessingPower × (processors / numCpu). Example: value 5000, total
            // 1000000, 8 processors and 2 vCPUs give 500 × 4 = 2000; with 3 vCPUs, 8/3 truncates
            // to 2, giving 1000.
            if (totalProcessingPower == 0L ||
                vm.numCpu == 0 ||
                processors == 0L ||
                stat.value() == 0L)
            {
               stat.setLatestValue(0L);
            }
            else
            {
               stat.setLatestValue((100000 * stat.value()) / totalProcessingPower *
                                   (processors / vm.numCpu));
            }

            // A VM reporting CPU for the first time turns the overall result false and is marked,
            // so later passes count it as already seen.
            if (!vm.gotStatsBefore)
            {
               gotStatsBefore = false;
               vm.gotStatsBefore = true;
            }
         }

         // Walk each disk and its parent chain
         for (VMDisk disk : vm.getDisksByHypervWmiIds().values())
         {
            while (disk != null)
            {
               // only the disk matching diskPelvemexUuidFilter keeps its stats
               if (diskPelvemexUuidFilter == null ||
                   !diskPelvemexUuidFilter.equals(VMDisk.HyperVVirtualDiskPelvemexUuid(disk)))
               {
                  disk.stats.clear();
               }

               // first stats for this disk
               if (disk.stats.size() > 0 && !disk.gotStatsBefore)
               {
                  gotStatsBefore = false;
                  disk.gotStatsBefore = true;
               }

               // Parents are found through parentVHDs by path, and the walk ends at the first
               // parent that is not in it.
               disk = parentVHDs.get(disk.parent);
            }
         }
      }

      return gotStatsBefore;
   }

   // Analyzes the data contained within the class dictionaries
   protected void analyzeData(Set<String> oldVmUUIDs) throws ExecutionException
   {
      // remove VMs we're not happy with:
      //   1) checkpoints
      //   2) unknown VM configuration
      //   3) no VM file on this VMstore
      Set<Integer> disksWithBadParentReturnValues = new HashSet<>();

      // Each VM is dropped when it is malformed or has a snapshot parent. Otherwise its files on
      // this store are counted: the config file, every disk and every parent reached through
      // parentVHDs. A VM whose count stays at zero is removed.
      for (Iterator<Map.Entry<String, VM>> vmIter = vmUUIDtoVMs.entrySet().iterator(); vmIter.hasNext();)
      {
         VM vm = vmIter.next().getValue();

         if (vm.isMalformed())
         {
            logger.debug("VM is malformed: " + vm + " on " + addr);
            vmIter.remove();
            continue;
         }
         else if (vm.snapshotParentUUID != null)
         {
            vmIter.remove();
            logger.debug("Removing vm: " + vm + " from " + addr + " because it's actually a checkpoint.");
            continue;
         }
         else if (isThisOurFile(vm.configFileHostPath))
         {
            ++vm.filesOnVMStore;
         }

         for (VMDisk disk : vm.getDisksByHypervWmiIds().values())
         {
            while (disk != null)
            {
               // Non-zero parent lookup codes are collected in a set, so one warning lists each
               // distinct code once.
               if (disk.checkForParentReturnValue != null && disk.checkForParentReturnValue != 0)
               {
                  disksWithBadParentReturnValues.add(disk.checkForParentReturnValue);
               }
               if (isThisOurFile(disk.displayPath))
               {
                  ++vm.filesOnVMStore;
               }

               disk = parentVHDs.get(disk.parent);
               if (disk != null)
               {
                  // attach the parent disk to the VM as well
                  ResultsProcessor.appendDiskToVM(vmUUIDtoVMs, vm.getId(), disk);
               }
            }
         }

         // no files on this VMstore, get rid of it
         if (vm.filesOnVMStore == 0)
         {
            logger.debug("Removing vm: " + vm + " from " + addr + " because it has no files on this VMstore.");

            vmIter.remove();
            continue;
         }
      }

      if (disksWithBadParentReturnValues.size() > 0)
      {
         logger.warn("Failed to retrieve parent VHD for disks from " + this.addr + " with following return value(s): " + disksWithBadParentReturnValues);
      }

      // Report on removed VM's
      if (oldVmUUIDs != null)
      {
         // Only logs; nothing is done about VMs that disappeared.
         for (String oldVmUUID : oldVmUUIDs)
         {
            if (vmUUIDtoVMs.get(oldVmUUID) == null)
            {
               logger.debug("Old VM with Hyper-V UUID " + oldVmUUID + " no longer exists on " + addr);
            }
         }
      }
   }

   /**
    * Null tuples and interfaces without a WQL filter are returned unchanged without contacting the
    * host. Metric classes go through the per-VM associator path; every other class is a single WQL
    * enumeration on a fresh client whose pages land in enumerateResults.
    */
   public Tuple enumerate(Tuple wqlFilter, String uri) throws ExecutionException, PelvemexException
   {
      if (wqlFilter == null || wqlFilter.processInterface.getWqlFilter() == null)
      {
         return wqlFilter;
      }

      if (wqlFilter.processInterface instanceof CIM_BaseMetricValue)
      {
         enumerateBaseMetricValue(wqlFilter, uri);
      }
      else
      {
         List<Filter> filterList = new ArrayList<>();
         Filter filter = new Filter();
         filter.wql(wqlFilter.processInterface.getWqlFilter());

         filterList.add(filter);
         populateXmlDocForVms(filterList, wqlFilter, uri, null, null);
      }
      return wqlFilter;
   }

   private Tuple enumerateBaseMetricValue(Tuple wqlFilter, String uri) throws PelvemexException
   {
      // Returns null when no VMs are known yet, since each metric query starts from a VM's
      // endpoint reference.
      if (this.vmUUIDtoVMs.isEmpty())
      {
         return null;
      }
      for (Entry<String, VM> vmEntry : this.vmUUIDtoVMs.entrySet())
      {
         if (vmEntry != null && vmEntry.getKey() != null && vmEntry.getValue() != null)
         {
            // The VM filter is compared with the VM's uuid field; a null filter takes the first
            // usable VM. The method returns after the first VM, or the first matching disk, for
            // which a request is made.
            if ((wqlFilter.vmUuidFilter == null) || (wqlFilter.vmUuidFilter.equals(vmEntry.getValue().uuid)))
            {
               List<Filter> filterList = new ArrayList<>();
               String[] strings = {};

               if (wqlFilter.diskPelvemexUuidFilter == null) // get just the VM stats for all disks
               {
                  Filter filter = new Filter();
                  // VMs or disks without an endpoint reference are skipped.
                  EndPointReference msvmComputerSystemEndPointReference = vmEntry.getValue().toEpr();
                  if (msvmComputerSystemEndPointReference == null)
                  {
                     continue;
                  }
                  // From the VM's endpoint, CIM_MetricForME associations lead to its
                  // CIM_BaseMetricValue instances, with Antecedent and Dependent given as the
                  // roles.
                  filter.associators(msvmComputerSystemEndPointReference, "CIM_MetricForME", "CIM_BaseMetricValue", "Antecedent", "Dependent", strings);
                  filterList.add(filter);
                  // Uses the shared stats client, which stays open for the control calls around
                  // this enumeration.
                  return populateXmlDocForVms(filterList, wqlFilter, uri, vmEntry.getKey(), this.vmStatsClient);
               }
               else // get just the VM stats for 1 disk
               {
                  for (Entry<String, VMDisk> diskEntry : vmEntry.getValue().getDisksByHypervWmiIds().entrySet())
                  {
                     if (diskEntry != null && diskEntry.getKey() != null && diskEntry.getValue() != null)
                     {
                        if (!wqlFilter.diskPelvemexUuidFilter.equals(VMDisk.HyperVVirtualDiskPelvemexUuid(diskEntry.getValue())))
                        {
                           continue;
                        }
                        Filter filter = new Filter();
                        EndPointReference msvmStorageAllocationEndPointReference = diskEntry.getValue().toEpr();
                        if (msvmStorageAllocationEndPointReference == null)
                        {
                           continue;
                        }
                        filter.associators(msvmStorageAllocationEndPointReference, "CIM_MetricForME", "CIM_BaseMetricValue", "Antecedent", "Dependent",
                                           strings);
                        filterList.add(filter);
                        return populateXmlDocForVms(filterList, wqlFilter, uri, vmEntry.getKey(), this.vmStatsClient);
                     }
                     else
                     {
                        break;
                     }
                  }
               }
            }
         }
      }
      return wqlFilter;
   }

   /**
    * Enumerates each filter and pulls pages until the host returns no context. Only the context is
    * taken from the enumerate response, which is then freed, so every kept page comes from a pull.
    * Metric pages are stored under VmName in VMsforBaseMetricValue, and all other pages under the
    * WQL filter in enumerateResults. All filters are freed at the end, so the caller must not
    * reuse them.
    */
   private Tuple populateXmlDocForVms(List<Filter> filterList, Tuple wqlFilter, String uri, String VmName, Client vmStatsClient)
           throws PelvemexException
   {
      if (filterList == null || uri == null)
      {
         return null;
      }

      ClientOptions options = newClientOptions();
      Client client = null;

      // Without a shared client, a new one is built with the tuple's timeout and closed in the
      // finally block; a shared client is left open.
      if (vmStatsClient == null)
      {
         client = newClient(wqlFilter.transportTimeout);

         if (client == null)
         {
            return null;
         }
      }
      else
      {
         client = vmStatsClient;
      }

      options.set_max_elements(PULL_OBJECTS_COUNT);
      try
      {
         for (Filter filter : filterList)
         {
            if (filter == null)
            {
               continue;
            }
            XmlDoc result = null;

            result = client.enumerate(options, filter, uri);

            // XXX: check if errorCode is populated on errors
            if (!HyperVWinrmUtil.validateResult(addr, wqlFilter, result, client, false))
            {
               logger.error("enumerate error " + wqlFilter.processInterface.getWqlFilter() + " on " + addr);
               if (result != null)
               {
                  result.delete();
               }
               continue;
            }
            // Page accumulation is serialized across the parallel enumerations that write into the
            // shared maps.
            synchronized (lockPopulateXmlDocForVms)
            {
               String context = result.context();
               result.delete();
               while (context != null)
               {
                  result = client.pull(options, null, uri, context);

                  if (!HyperVWinrmUtil.validateResult(addr, wqlFilter, result, client, false))
                  {
                     context = null;
                     logger.warn("enumerate pull empty or error " + wqlFilter.processInterface.getWqlFilter() +
                                 " on " + addr);
                     if (result != null)
                     {
                        result.delete();
                     }
                     continue;
                  }

                  // XXX: check if 'no results left' is populated with only 'context' being passed back on completion
                  if (wqlFilter.processInterface instanceof CIM_BaseMetricValue)
                  {
                     if (this.VMsforBaseMetricValue.get(VmName) == null)
                     {
                        List<XmlDoc> listOfResults = new ArrayList<>();
                        listOfResults.add(result);
                        this.VMsforBaseMetricValue.put(VmName, listOfResults);
                     }
                     else
                     {
                        this.VMsforBaseMetricValue.get(VmName).add(result);
                     }
                  }
                  else
                  {
                     if (this.enumerateResults.get(wqlFilter.processInterface.getWqlFilter()) == null)
                     {
                        // The new list is set on the interface and also stored in the map, so both
                        // refer to the same list of pages.
                        wqlFilter.processInterface.setDoc(new ArrayList<XmlDoc>());
                        this.enumerateResults.put(wqlFilter.processInterface.getWqlFilter(), wqlFilter.processInterface.getDoc());
                     }
                     this.enumerateResults.get(wqlFilter.processInterface.getWqlFilter()).add(result);
                  }

                  // A null context ends the loop. A failed pull also ends it, and the pages
                  // already collected are kept.
                  context = result.context();
               }
            }
         }
      }
      catch (PelvemexException ex)
      {
         throw ex;
      }
      finally
      {
         if (vmStatsClient != null)
         {
            cleanupWMIObjects(null, options, null); // Leave the client open for reuse
         }
         else
         {
            cleanupWMIObjects(client, options, null);
         }
         for (Filter filter : filterList)
         {
            filter.delete();
         }
      }
      return wqlFilter;
   }

   /**
    * Invokes a method on the named class in this host's virtualization namespace, addressed by
    * three selectors. It returns the response when HyperVWinrmUtil.validateResult accepts it, and
    * the caller must then free it; otherwise it frees the response and returns null. The options
    * are always freed here, and a client created here is closed. Missing options, class, method or
    * host name return null without any call.
    */
   private XmlDoc invokeMethodHelper(Tuple inputTuple, ClientOptions options, String classname, String method, Client vmStatsClient)
           throws PelvemexException
   {
      XmlDoc result = null;

      if (options == null || classname == null || method == null)
      {
         // nothing to invoke
         return result;
      }

      if (hyperVHostName == null)
      {
         logger.error("hyperVHostName not populated, perhaps VM refresh failed. Skipping " + method + " on " + method + ", try again later.");
         return result;
      }

      options.add_selector("SystemCreationClassName", "Msvm_ComputerSystem");
      options.add_selector("CreationClassName", classname);
      // note the case here; hyperVHostName is case sensitive!
      options.add_selector("SystemName", hyperVHostName);

      Client client = null;

      if (vmStatsClient != null)
      {
         client = vmStatsClient;

      }
      else
      {
         client = newClient();
      }

      try
      {
         result = client.invoke(options, namespace + "/" + classname, method, null);

         // Responses are logged only for calls that do not use the shared stats client.
         if (vmStatsClient == null)
         {
            logger.debug("Result from invoking " + method + ": " + result);
         }

         // validate results; returns false on error
         if (HyperVWinrmUtil.validateResult(addr, inputTuple, result, client, true))
         {
            return result;
         }

         if (result != null)
         {
            result.delete();
         }
         return null;
      }
      catch (PelvemexException ex)
      {
         if (result != null)
         {
            result.delete();
         }
         throw ex; // rethrow after cleanup
      }
      finally
      {
         if (vmStatsClient != null)
         {
            cleanupWMIObjects(null, options, null);
         }
         else
         {
            cleanupWMIObjects(client, options, null);
         }
      }
   }

   // set the MetricCollectionEnabled to 2 (enable) or 4 (disable)
   private ClientOptions invokeControlMetricsOptions(EndPointReference epr, Integer status)
   {
      // Builds options for ControlMetrics against the metric service, with the target endpoint as
      // Subject, or returns null when there is no endpoint. The caller passes them to
      // invokeMethodHelper, which frees them.
      if (epr == null)
      {
         return null;
      }

      ClientOptions options = newClientOptions();

      options.add_selector("Name", "metricsvc");
      // possible values: 2 means enable, 4 means disable
      options.add_property("MetricCollectionEnabled", status.toString());
      options.add_property("Subject", epr);
      return options;
   }

   /**
    * Switches metric collection for the VM named in inputTuple, or for its first disk matching the
    * disk filter, and frees the response at once. Unknown VMs, a null tuple and a null VM filter
    * are ignored without an error.
    */
   private void invokeControlMetrics(Tuple inputTuple, Integer status) throws PelvemexException
   {
      if (inputTuple == null || inputTuple.vmUuidFilter == null)
      {
         return;
      }

      VM vm = vmUUIDtoVMs.get(inputTuple.vmUuidFilter);
      if (vm == null)
      {
         return;
      }

      ClientOptions options = null;

      if (inputTuple.diskPelvemexUuidFilter == null)
      {
         options = invokeControlMetricsOptions(vm.toEpr(), status);
         if (options != null)
         {
            cleanupWMIObjects(null, null, invokeMethodHelper(inputTuple, options, "Msvm_MetricService", "ControlMetrics", this.vmStatsClient));
         }
      }
      else
      {
         for (VMDisk disk : vm.getDisksByHypervWmiIds().values())
         {
            if (disk != null && inputTuple.diskPelvemexUuidFilter.equals(VMDisk.HyperVVirtualDiskPelvemexUuid(disk)))
            {
               options = invokeControlMetricsOptions(disk.toEpr(), status);
               if (options != null)
               {
                  cleanupWMIObjects(null, null, invokeMethodHelper(inputTuple, options, "Msvm_MetricService", "ControlMetrics", this.vmStatsClient));
                  return;
               }
            }
         }
      }
   }

   /**
    * Re-parents differencing disks. The pairs become a JSON array such as
    * [{"key":"child.avhdx","value":"parent.vhdx"}], with the child at index 0 of each pair and the
    * parent at index 1. A passed reply sets result true; failed sets it false and raises the text
    * after the first colon; any other reply raises the raw value; blank output raises a setup
    * hint.
    */
   public Tuple invokeSetParentVirtualHardDisk(Tuple returnTuple) throws PelvemexException
   {
      if (canUseRemoteShell() && isHost2016OrGreater())
      {
         // The pair list must not be null; an empty list returns null without contacting the host.
         List<ArrayList<String>> childParentDisks = returnTuple.childParentDisks;
         if (childParentDisks.isEmpty())
         {
            return null;
         }

         JSONArray jsonArray = new JSONArray();
         for (ArrayList<String> childParentPair : childParentDisks)
         {
            JSONObject json = new JSONObject();
            try
            {
               // A pair that fails JSON conversion is logged and left out of the array.
               json.put("key", childParentPair.get(0));
               json.put("value", childParentPair.get(1));
               jsonArray.put(json);
            }
            catch (JSONException e)
            {
               logger.debug(e.getMessage());
            }
         }
         boolean result = false;
         RemoteShell rs = null;
         try
         {
            rs = new RemoteShell(this.addr, "setParentVhd");
            // The JSON text is quoted as one PowerShell literal, so quotes and backslashes inside
            // the paths reach the script intact.
            String strJson = toPowerShellLiteral(jsonArray.toString());
            String cmd = String.format("%s; Set-ParentVirtualHardDisks -strJsonChildParentList %s", rs.importCommand, strJson);
            result = rs.invoke(cmd);
            if (result)
            {
               String returnValue = rs.stdout;

               if (StringUtils.isBlank(returnValue))
               {
                  throw new RemoteShellException("Please check WinRM settings on the host");
               }

               if (!returnValue.startsWith("passed"))
               {
                  if (returnValue.startsWith("failed"))
                  {
                     returnTuple.result = false;
                     throw new RemoteShellException(returnValue.substring(returnValue.indexOf(":") + 1));
                  }
                  else
                  {
                     throw new RemoteShellException("Error code: " + returnValue);
                  }
               }

               logger.debug("Set parent call passed with message : " + returnValue.substring(returnValue.indexOf(":") + 1));

               returnTuple.result = true;
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . ChildParentPair: " + childParentDisks.toString() +
                         ". Remote shell failed with exception : " + e.getMessage());

            // Shell errors, including raised replies, go to the THS variant unless the fallbackths
            // property is false.
            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsSetParentVirtualHardDisk(returnTuple);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
         return returnTuple;
      }
      else
      {
         return invokeThsSetParentVirtualHardDisk(returnTuple);
      }
   }

   /**
    * THS variant: the same JSON array is sent as the strJsonChildParentList property to
    * TT_Importer's SetParentVirtualHardDisks, and its ReturnValue follows the same passed/failed
    * convention. A null response sets result false without throwing.
    */
   public Tuple invokeThsSetParentVirtualHardDisk(Tuple returnTuple) throws PelvemexException
   {
      List<ArrayList<String>> childParentDisks = returnTuple.childParentDisks;
      if (childParentDisks.isEmpty())
      {
         return null;
      }

      JSONArray jsonArray = new JSONArray();
      for (ArrayList<String> childParentPair : childParentDisks)
      {
         JSONObject json = new JSONObject();
         try
         {
            json.put("key", childParentPair.get(0));
            json.put("value", childParentPair.get(1));
            jsonArray.put(json);
         }
         catch (JSONException e)
         {
            logger.debug(e.getMessage());
         }
      }

      ClientOptions options = newClientOptions();
      XmlDoc result = null;

      // set up the options for method invocation
      options.add_property("strJsonChildParentList", jsonArray.toString());

      Client client = newClient();
      try
      {
         result = invokeThsImporter(client, options, "SetParentVirtualHardDisks");
         if (result == null)
         {
            returnTuple.result = false;
         }
         else
         {

            // ReturnValue is read from the first child of the response body.
            String returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
            if (StringUtils.isBlank(returnValue))
            {
               throw new WMIFailureException(
                       "On Windows Server 2016 : please enable winrs and use recommended settings or " +
                       "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                       "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.");
            }

            if (!returnValue.startsWith("passed"))
            {
               if (returnValue.startsWith("failed"))
               {
                  returnTuple.result = false;
                  throw new WMIFailureException(returnValue.substring(returnValue.indexOf(":") + 1));
               }
               else
               {
                  throw new WMIFailureException("Error code: " + returnValue);
               }
            }

            logger.debug("Set parent call passed with message : " + returnValue.substring(returnValue.indexOf(":") + 1));

            returnTuple.result = true;
         }
      }
      catch (PelvemexException ex)
      {
         throw ex;
      }
      finally
      {
         // Client, options and response are all released here, including when an exception is
         // thrown.
         cleanupWMIObjects(client, options, result);
      }
      return returnTuple;
   }

   // Releases the native openwsman objects; any argument may be null
   private void cleanupWMIObjects(Client client, ClientOptions options, XmlDoc result)
   {
      // The transport is closed before the client is deleted; after this call the objects passed
      // in must not be used again.
      if (client != null)
      {
         client.transport().close();
         client.delete();
      }

      if (options != null)
      {
         options.delete();
      }

      if (result != null)
      {
         result.delete();
      }
   }

   /**
    * vmId is inserted into the embedded XML without escaping; the note is XML-escaped, so it may
    * contain markup characters such as < or &.
    */
   private String toVirtualSystemSettingDataEmbeddedString(String vmId, String note)
   {
      // Example: vmId ABC and note a&b give an InstanceID value of Microsoft:ABC and a Notes value
      // of a&amp;b.
      return "<INSTANCE CLASSNAME=\"Msvm_VirtualSystemSettingData\">" + "<PROPERTY NAME=\"InstanceID\" TYPE=\"string\"><VALUE>Microsoft:" + vmId +
             "</VALUE></PROPERTY>" + "<PROPERTY.ARRAY NAME=\"Notes\" TYPE=\"string\"><VALUE.ARRAY><VALUE>" + StringEscapeUtils.escapeXml(note) +
             "</VALUE></VALUE.ARRAY></PROPERTY.ARRAY>" + "</INSTANCE>";
   }

   /**
    * Replaces the Notes of one VM through the management service's ModifySystemSettings; the Tuple
    * holds only a description passed to validation.
    */
   protected void invokeModifySystemSettings(String vmId, String notes)
           throws PelvemexException
   {
      ClientOptions options = new ClientOptions();

      options.add_selector("Name", "vmms");
      options.add_property("SystemSettings", toVirtualSystemSettingDataEmbeddedString(vmId, notes));
      invokeMethodHelper(new Tuple("ModifySystemSettings on " + vmId + " with " + notes), options, "Msvm_VirtualSystemManagementService", "ModifySystemSettings",
                         null);
   }

   protected String getVmNotes(String vmId)
           throws PelvemexException, ExecutionException
   {
      Msvm_VirtualSystemSettingData_Notes vssd = new Msvm_VirtualSystemSettingData_Notes(this, vmId);

      try
      {
         // enumerate returns its tuple, whose pages ResultsProcessor turns into tuples. The first
         // tuple's notes are returned, and no match gives null.
         List<Tuple> notes = new ResultsProcessor(this).processEnumerateHelper(enumerate(new Tuple(vssd), URI));
         if ((notes == null) || (notes.size() == 0))
         {
            return null;
         }
         return notes.get(0).getNotes();
      }
      finally
      {
         // Pages are freed by the filter of this notes query even when processing throws.
         clearXmlDocs(enumerateResults.get(vssd.getWqlFilter()));
      }
   }

   // Removes the #CLUSTER-INVARIANT# tag from the VM notes
   protected void clearClusterInvariant(String vmId)
   {
      try
      {
         String note = getVmNotes(vmId);

         if (StringUtils.isNotBlank(note))
         {
            // Removes each #CLUSTER-INVARIANT#:{...} block, braces included: "keep
            // #CLUSTER-INVARIANT#:{a=1} me" becomes "keep  me". The notes are written back only
            // when something was removed, and every failure is only logged.
            String newNotes = note.replaceAll("#CLUSTER-INVARIANT#:\\{[^\\}]+\\}", "");

            if (!note.equals(newNotes))
            {
               invokeModifySystemSettings(vmId, newNotes);
            }
         }
      }
      catch (PelvemexException | ExecutionException ex)
      {
         logException("clearClusterInvariant", ex);
      }
   }

   /**
    * Imports the VM from the given config file: over the remote shell (Import-VM3) on Windows Server 2016 or later,
    * otherwise (or as fallback) through Pelvemex Hyper-V Services.
    */
   public Tuple invokeImportSystemDefinition(String vmName, String systemDefinitionFile) throws PelvemexException
   {
      // Derives the target folder from the config path. \\srv\share\vm1\Virtual Machines\X.vmcx
      // splits on backslashes with two leading parts from the \\ prefix; parts 2 to 4 rebuild
      // \\srv\share\vm1\, the folder two levels above the file. The smart paging and VM paths use
      // that folder, and snapshots and disks use its Snapshots and Virtual Hard Disks subfolders.
      // Copying and new-id generation are requested.
      if (canUseRemoteShell() && isHost2016OrGreater())
      {
         logger.debug("About to add " + vmName + " with " + systemDefinitionFile + " to the inventory of " + this.addr);

         Tuple ret = null;
         String[] pathParts = systemDefinitionFile.split("\\\\");
         StringBuilder basePaths = new StringBuilder();
         basePaths.append("\\\\");
         for (int i = 2; i < pathParts.length - 2; i++)
         {
            basePaths.append(pathParts[i]);
            basePaths.append("\\");
         }
         RemoteShell rs = null;
         boolean result = false;
         try
         {
            rs = new RemoteShell(this.addr, "clone");
            result = rs.invoke(String.format(
                    "%s; Import-VM3 -copy %s -generateNewId %s -path %s -smartPagingFilePath %s -snapshotFilePath %s -vhdDestinationPath %s -virtualMachinePath %s ",
                    rs.importCommand, "true", "true", toPowerShellLiteral(systemDefinitionFile), toPowerShellLiteral(basePaths.toString()),
                    toPowerShellLiteral(basePaths.toString() + "Snapshots\\"), toPowerShellLiteral(basePaths.toString() + "Virtual Hard Disks\\"),
                    toPowerShellLiteral(basePaths.toString())));
            if (result)
            {
               ret = new Tuple();
               ret.result = true;
               ret.vmName = vmName;
               ret.systemDefinitionFile = systemDefinitionFile;
               // A reply other than passed throws here and is handled like any shell failure by
               // the catch below.
               handleImportVM2result(rs.stdout, ret);
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . CloneName: " + vmName +
                         " . Remote shell failed with exception : " + e.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsImportSystemDefinition(vmName, systemDefinitionFile);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
         return ret;
      }
      else
      {
         return invokeThsImportSystemDefinition(vmName, systemDefinitionFile);
      }
   }

   /**
    * The THS import picks its method by the provider's major version. Version 0 fails with a
    * message, 1 calls ImportVM with only the config path, 2 calls ImportVM2, and 3 or later calls
    * ImportVM3 with the same derived folders as the shell path. Only ImportVM2 and ImportVM3
    * replies are parsed, and after them the cluster-invariant tag is removed from the notes of the
    * VM whose UUID comes from the config path. Failures are returned in result and errorString
    * rather than thrown.
    */
   public Tuple invokeThsImportSystemDefinition(String vmName, String systemDefinitionFile) throws PelvemexException
   {
      logger.debug("About to add " + vmName + " with " + systemDefinitionFile + " to the inventory of " + this.addr);

      Tuple ret = new Tuple();
      ret.result = true;
      ret.vmName = vmName;
      ret.systemDefinitionFile = systemDefinitionFile;

      // set up the options for method invocation
      ClientOptions options = new ClientOptions();
      Client client = newClient();

      ProductInfo pInfo = null;
      try
      {
         pInfo = getTHSProductInfo();
      }
      catch (Throwable t)
      {
         logException("invokeImportSystemDefinition", t);
         // The client and options are released here because this path returns before the final
         // cleanup.
         cleanupWMIObjects(client, options, null);

         ret.result = false;
         ret.errorString = "On Windows Server 2016 : please enable winrs and use recommended settings or " +
                           "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                           "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.";
         return ret;
      }

      assert (pInfo != null);
      Version version = new Version();

      assert (pInfo.getFullVersion() != null);
      version.setFullVersion(pInfo.getFullVersion());

      String methodName = null;
      if (version.getMajor() == 0)
      {
         ret.result = false;
         ret.errorString = "Failed to get THS version from the host. Check if THS is properly installed.";
         cleanupWMIObjects(client, options, null);
         return ret;
      }
      else if (version.getMajor() == 1)
      {
         options.add_property("configFilePath", systemDefinitionFile);
         methodName = "ImportVM";
      }
      else if (version.getMajor() >= 3)
      {
         String[] pathParts = systemDefinitionFile.split("\\\\");
         StringBuilder basePaths = new StringBuilder();
         basePaths.append("\\\\");
         for (int i = 2; i < pathParts.length - 2; i++)
         {
            basePaths.append(pathParts[i]);
            basePaths.append("\\");
         }
         options.add_property("Copy", "true");
         options.add_property("GenerateNewId", "true");
         options.add_property("Path", systemDefinitionFile);
         options.add_property("SmartPagingFilePath", basePaths.toString());
         options.add_property("SnapshotFilePath", basePaths.toString() + "Snapshots\\");
         options.add_property("VhdDestinationPath", basePaths.toString() + "Virtual Hard Disks\\");
         options.add_property("VirtualMachinePath", basePaths.toString());

         methodName = "ImportVM3";
      }
      else
      {
         options.add_property("configFilePath", systemDefinitionFile);
         methodName = "ImportVM2";
      }

      // The reply is validated inside the try, so a validation failure becomes errorString rather
      // than an exception.
      XmlDoc result = invokeThsImporter(client, options, methodName);

      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple(methodName + " on " + vmName), result, client, true);

         // ImportVM2 and ImportVM3 return a result string
         if ("ImportVM2".equals(methodName) || "ImportVM3".equals(methodName))
         {
            String returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
            handleImportVM2result(returnValue, ret);

            // Gather VM UUID from the path...
            clearClusterInvariant(WMIUtil.getUuidFromPath(getLocalPath(systemDefinitionFile)));
         }
      }
      catch (PelvemexException ex)
      {
         ret.result = false;
         ret.errorString = ex.getMessage();
         return ret;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
      return ret;
   }

   /**
    * Success requires the reply to start with passed. A failed reply raises the text after the
    * first colon, a blank reply raises the setup hint, and anything else raises "Error code:" plus
    * the raw reply. Example: failed:disk locked raises "disk locked".
    */
   protected void handleImportVM2result(String returnValue, Tuple ret) throws WMIFailureException
   {
      if (StringUtils.isBlank(returnValue))
      {
         throw new WMIFailureException(
                 "On Windows Server 2016 : please enable winrs and use recommended settings or " +
                 "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                 "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.");
      }

      if (returnValue.startsWith("passed"))
      {
         logger.debug("Import VM passed with message : " + returnValue.substring(returnValue.indexOf(":") + 1));
         ret.result = true;
         return;
      }
      else if (returnValue.startsWith("failed"))
      {
         logger.error("Clone failed: " + returnValue);
         throw new WMIFailureException(returnValue.substring(returnValue.indexOf(":") + 1));
      }
      else
      {
         logger.error("Clone failed: " + returnValue);
         throw new WMIFailureException("Error code: " + returnValue);
      }
   }

   // Creates production checkpoints; VMs whose checkpoint could not be created
   // are downgraded to crash consistent
   public List<String> createProductionCheckpointWithDowngrade(List<String> vmIds, HyperVSnapshotListWorkflow context, List<SnapshotAttributes> attrs,
           int indexStartInclusive, int indexEndExclusive) throws PelvemexException
   {
      List<String> successfulVmIds = new ArrayList<>();
      // Results come back in the order of vmIds, one entry per id.
      List<Tuple> results = createOrDeleteProductionCheckpoint(vmIds, true); // CreateSnapshot
      for (int i = 0; i < vmIds.size(); i++)
      {
         Tuple result = results.get(i);
         // A null entry counts as neither downgraded nor successful. The two checks below are
         // independent: a blank systemDefinitionFile downgrades the VM at its absolute index
         // indexStartInclusive + i, and a blank errorString counts it as successful.
         if (result != null)
         {
            // any VMs that cant be put in production mode will be treated as crash consistent and errorString will be populated
            if (StringUtils.isBlank(result.systemDefinitionFile))
            {
               context.vmConsistentSnapshotDowngrade(result.errorString, attrs, indexStartInclusive + i, indexStartInclusive + i + 1);
            }
            if (StringUtils.isBlank(result.errorString))
            {
               successfulVmIds.add(vmIds.get(i));
            }
         }
      }
      return successfulVmIds;
   }

   // deleting checkpoints with a warning message
   public void deleteProductionCheckpointWithWarning(List<String> vmIds) throws PelvemexException
   {
      // Every id gets an entry in errors, null when its deletion succeeded, so createErrorMap can
      // pair ids and messages by position; a missing result counts as "Unspecified error".
      List<Tuple> results = createOrDeleteProductionCheckpoint(vmIds, false); // DestroySnapshot
      List<String> errors = new ArrayList<>();
      for (int i = 0; i < vmIds.size(); i++)
      {
         Tuple result = results.get(i);
         if (result == null)
         {
            errors.add("Unspecified error");
            logger.error("Error is unknown as result is empty.");
         }
         else
         {
            if (StringUtils.isNotBlank(result.errorString))
            {
               errors.add(result.errorString);
            }
            else
            {
               errors.add(null);
            }
         }
      }
      Map<String, List<String>> errorMap = HyperVUtil.createErrorMap(vmIds, errors);
      if (errorMap.size() != 0)
      {
         HyperVUtil.consolidateLogMessages(errorMap, Message.HYPERV_WMI_FAIL_TO_DELETE_CHECKPOINTS, "VM-consistent snapshots error(s): ", true);
      }
   }

   /**
    * Synchronized on this wrapper, like vmConsistentSnapshots. Creates production checkpoints for
    * the VMs in the index range, downgrading those that fail, or all of them if creation throws,
    * and then takes the snapshots. In the finally block it deletes the checkpoints that were
    * created, whether or not the snapshots succeeded. Deletion errors are logged daily and never
    * thrown.
    */
   public synchronized List<SnapshotCreationInfo> vmProductionCheckpoints(HyperVCreateArraySnapshotList hvcasl, HyperVSnapshotListWorkflow context,
           List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths, Set<String> vhdxFilePaths, int indexStartInclusive,
           int indexEndExclusive) throws Exception
   {
      List<SnapshotCreationInfo> ret = null;
      List<String> successfulVmIds = new ArrayList<>();

      // A view of the context's ids for this range.
      List<String> vmIds = context.getVmIds().subList(indexStartInclusive, indexEndExclusive);

      // Crashpoint markers bracket each step of the flow.
      CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.Before.CreateProductionCheckpointWithDowngrade");

      try
      {
         successfulVmIds.addAll(createProductionCheckpointWithDowngrade(vmIds, context, attrs, indexStartInclusive, indexEndExclusive));
      }
      catch (PelvemexException ex)
      {
         // If creation as a whole throws, every VM of the range is downgraded and none is deleted
         // later.
         context.vmConsistentSnapshotDowngrade(ex.getMessage(), attrs, indexStartInclusive, indexEndExclusive);
      }

      CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.Before.CreateSnapshots");

      try
      {
         ret = hvcasl.createSnapshots(context, attrs, paths, newXmlFilePaths, indexStartInclusive, indexEndExclusive);
      }
      catch (Exception ex)
      {
         throw ex;
      }
      finally
      {
         // Always delete the production checkpoints that were created
         CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.BeforeDeleteProductionCheckpoint");

         try
         {
            if (CollectionUtils.isNotEmpty(successfulVmIds))
            {
               this.deleteProductionCheckpointWithWarning(successfulVmIds);
            }
            else
            {
               logger.error("All production checkpoints are failed. Nothing to delete.");
            }
         }
         catch (Throwable ex)
         {
            LogThrottler.logDaily(Message.HYPERV_WMI_FAIL_TO_DELETE_CHECKPOINTS, "all VMs", this.addr, ex.getMessage());
         }
      }
      return ret;
   }

   // If fails to invoke the snapshots will be crash consistent

   public synchronized List<SnapshotCreationInfo> vmConsistentSnapshots(HyperVCreateArraySnapshotList hvcasl, HyperVSnapshotListWorkflow context,
           List<SnapshotAttributes> attrs, List<List<String>> paths, List<String> newXmlFilePaths, Set<String> vhdxFilePaths, int indexStartInclusive,
           int indexEndExclusive) throws Exception
   {
      // Takes VM-consistent snapshots for the VMs in the range. THS availability is probed first.
      // VMs before the first one with an XML config get production checkpoints in one batch on
      // hosts that allow it. Each remaining VM is then snapshotted alone, wrapped in a THS VSS
      // prepare and complete when its config is XML, and is redone crash consistent if its
      // snapshot took longer than the workflow timeout.
      CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.Before.GetTHSInfo");

      List<SnapshotCreationInfo> createInfos = new ArrayList<>();
      boolean isTHSInstalled = false;
      ProductInfo pInfo = null;
      try
      {
         pInfo = getTHSProductInfo();
         assert (pInfo != null);
         Version version = new Version();
         version.setFullVersion(pInfo.getFullVersion());
         // Any successful version read counts as THS being installed.
         isTHSInstalled = true;
      }
      catch (Throwable t)
      {
         logger.debug("Error getting THS product info " + ExceptionUtils.getStackTrace(t));
         isTHSInstalled = false;
      }

      try
      {
         CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.Before.TakeSnapshotVmcx");

         // 1. fetch the config files from paths
         // 2. Find the index of the first xml config file.
         // 3. take production checkpoint snapshots for the files before it
         int productionIndexEndExclusive = indexStartInclusive;
         // Finds the first VM in the range whose first file is an XML config; every VM before it
         // takes the production-checkpoint path. Example: a range 0 to 5 with XML configs at 2 and
         // 4 sends VMs 0 and 1 to production checkpoints and VMs 2, 3 and 4 to the loop below,
         // where VM 3 gets no VSS prepare.
         for (; productionIndexEndExclusive < indexEndExclusive; productionIndexEndExclusive++)
         {
            assert (HyperVVirtualMachineFile.isConfigFile(paths.get(productionIndexEndExclusive).get(0))) : "First file in file list should be config file" +
                                                                                                    paths.get(productionIndexEndExclusive);
            if (HyperVVirtualMachineFile.isXmlFile(paths.get(productionIndexEndExclusive).get(0)))
            {
               // At this point we have the boundary of all the files which are xml files
               break;
            }
         }
         // When the first VM already has an XML config, nothing is done here.
         if (productionIndexEndExclusive != indexStartInclusive)
         {
            // Without remote shell on a host of version 10 or later, the whole range is
            // downgraded; because the start index is not advanced, the loop below still snapshots
            // every VM of the range.
            if (this.isHost2016OrGreater() && canUseRemoteShell())
            {
               createInfos.addAll(vmProductionCheckpoints(hvcasl, context, attrs, paths, newXmlFilePaths, vhdxFilePaths, indexStartInclusive,
                       productionIndexEndExclusive));
               // The loop below then starts after the checkpointed VMs.
               indexStartInclusive = productionIndexEndExclusive;
            }
            else
            {
               // we have to downgrade crash-consistent since remote shell is not enabled
               context.vmConsistentSnapshotDowngrade("Remote Shell is disabled.", attrs, indexStartInclusive, indexEndExclusive);
            }
         }
      }
      catch (Throwable t)
      {
         // A failure anywhere in this phase downgrades from the current start index, which has
         // moved past the checkpointed VMs only if that step finished.
         context.vmConsistentSnapshotDowngrade(t.getMessage(), attrs, indexStartInclusive, indexEndExclusive);
      }

      CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.Before.TakeSnapshotXml");

      // Per-VM pass over the VMs that remain; each VM's snapshot goes through
      // hvcasl.createSnapshots with a range of one.
      for (int i = indexStartInclusive; i < indexEndExclusive; i++)
      {
         assert (HyperVVirtualMachineFile.isConfigFile(paths.get(i).get(0))) : "First file in file list should be config file" + paths.get(i);
         String vmId = context.getVmIds().get(i);
         boolean isXmlFile = HyperVVirtualMachineFile.isXmlFile(paths.get(i).get(0));
         boolean callAbortBackup = false;

         Set<String> avhdxFilePaths = null;
         boolean ret = false;
         boolean snapshotDowngradeCalled = false;
         PhaseTimer timer = new PhaseTimer(logger, "vmConsistentSnapshot : " + vmId);
         // Taken before the prepare call and later passed to getAvhdxFilePathList as the
         // comparison time.
         long timeForCheckPointCompareInMs = System.currentTimeMillis();

         if (isXmlFile)
         {
            if (isTHSInstalled)
            {
               try
               {
                  timer.nextPhase("Calling THS prepareVmConsistentSnapshot for vmID : " + vmId + " : hostname : " + this.addr + " : workflowId : " + context.getId());
                  ret = prepareVmConsistentSnapshot(vmId);
                  timer.nextPhase("THS prepareVmConsistentSnapshot returned : " + ret + " : for vmID : " + vmId + " : hostname : " + this.addr + " : workflowId : " + context.getId());
               }
               catch (PelvemexException ex)
               {
                  timer.nextPhase("THS prepareVmConsistentSnapshot threw an exception : " + ex.getMessage() + " : for vmId : " + vmId + " : workflowId : " + context.getId());
                  context.vmConsistentSnapshotDowngrade(ex.getMessage(), attrs, i, i + 1);
                  snapshotDowngradeCalled = true;
               }
               // A false result and an exception both leave ret false. The downgrade is recorded
               // once either way, and the later complete call is told to abort the backup.
               if (ret == false) // if it failed to invoke the prepare method
               {
                  if (!snapshotDowngradeCalled)
                  {
                     context.vmConsistentSnapshotDowngrade("Unspecified error", attrs, i, i + 1);
                     snapshotDowngradeCalled = true;
                  }
                  callAbortBackup = true;
               }
            }
            else
            {
               // Without THS, an XML-config VM is downgraded with the setup hint and snapshotted
               // without a prepare.
               context.vmConsistentSnapshotDowngrade("On Windows Server 2016 : please enable winrs and use recommended settings or " +
                                                     "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                                                     "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly.", attrs, i, i + 1);
               snapshotDowngradeCalled = true;
            }
         }
         // Only the snapshot call itself is timed, not the prepare above.
         long timeOutBeginning = System.currentTimeMillis();
         long totalTime = 0;

         CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.BeforeOnPostSnapshot");

         // List to store the Snapshot info which will be later used to cleanup all checkpoints if the time out happened.
         List<SnapshotCreationInfo> localCreateInfos = new ArrayList<>();

         try
         {
            localCreateInfos = hvcasl.createSnapshots(context, attrs, paths, newXmlFilePaths, i, i + 1);
            totalTime = System.currentTimeMillis() - timeOutBeginning;
         }
         catch (Exception ex)
         {
            throw ex;
         }
         finally
         {
            // complete the VSS snapshot in all cases once it was prepared
            try
            {
               // Complete runs whenever a prepare was attempted, even a failed one; its failures
               // are only recorded on the timer and do not stop the flow.
               if (isXmlFile && isTHSInstalled)
               {
                  CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper.BeforeCompleteVmConsistentSnapshot");

                  timer.nextPhase("Calling THS completeVmConsistentSnapshot for vmId : " + vmId + " : hostname : " + this.addr + " : workflowId : " + context.getId());
                  boolean returnComplete = completeVmConsistentSnapshot(callAbortBackup);

                  timer.nextPhase("THS completeVmConsistentSnapshot returned : " + returnComplete + " : for vmId : " + vmId + " : hostname : " + this.addr + " : workflowId : " + context.getId());
               }
            }
            catch (PelvemexException ex)
            {
               timer.nextPhase("THS completeVmConsistentSnapshot threw an exception : " + ex.getMessage() + " : for vmId : " + vmId + " : hostname : " +  this.addr + " : workflowId : " + context.getId());
            }

            // check the avhdx files exist. If timeout then it would set vmUUidToVms cache lastCallTime to 0.
            avhdxFilePaths = hvcasl.getAvhdxFilePathList(context, vhdxFilePaths, timeForCheckPointCompareInMs);
            // Runs even when createSnapshots threw, before that exception propagates.
            this.checkAvhdxFilePathList(avhdxFilePaths);
         }

         final long WF_SNAPSHOT_TIMEOUT_MS = Constants.getAsLong("pelvemex.workflow.snapshot.timeout.ms", 90000);
         // Example with the 90000 ms default: when a VM not yet downgraded takes 95 s to snapshot,
         // it is downgraded, its snapshots are deleted, its config is restored from backup and the
         // snapshot is retaken crash consistent. A VM already downgraded keeps its slow snapshot.
         if (totalTime > WF_SNAPSHOT_TIMEOUT_MS && !snapshotDowngradeCalled)
         {
            context.vmConsistentSnapshotDowngrade("Took more than " + WF_SNAPSHOT_TIMEOUT_MS + " milliseconds to take VM-consistent snapshot.", attrs, i, i + 1);

            // Delete the current VM's snapshots because we will again create it in crash consistent way
            HyperVUtil.deleteSnapshot(localCreateInfos);

            // Update the disk config back to original from backup and create only crash consistent snapshots
            context.fixConfigFileIfDowngraded(attrs, paths, newXmlFilePaths, i);
            createInfos.addAll(hvcasl.createSnapshots(context, attrs, paths, newXmlFilePaths, i, i + 1));
         }
         else
         {
            createInfos.addAll(localCreateInfos);
         }
      }
      return createInfos;
   }

   /**
    * Asks the THS VSS requester to prepare a snapshot of one VM; returns true when the reply
    * validates.
    */
   public boolean prepareVmConsistentSnapshot(String vmId) throws PelvemexException
   {
      ClientOptions options = new ClientOptions();

      options.add_property("VMId", vmId);
      return this.invokeHyperVHost("PrepareVMConsistentSnapshot", options);
   }

   /**
    * Ends the VSS operation started by prepareVmConsistentSnapshot, aborting it when asked to.
    */
   public boolean completeVmConsistentSnapshot(boolean callAbortBackup) throws PelvemexException
   {
      ClientOptions options = new ClientOptions();

      options.add_property("CallAbortBackup", callAbortBackup ? "true" : "false");
      return this.invokeHyperVHost("CompleteVMConsistentSnapshot", options);
   }

   /**
    * Calls a method on the TT_VssRequesterProvider class with the VSS timeout and returns whether
    * HyperVWinrmUtil.validateResult accepted the reply. When validation throws and the reply is a
    * fault, the known MessageID texts are replaced by explanatory WMIFailureExceptions; other
    * faults and exceptions propagate unchanged. The options passed in are freed here, so callers
    * must not reuse them.
    */
   public boolean invokeHyperVHost(String method, ClientOptions options) throws PelvemexException
   {
      Client client = newClient();
      client.transport().set_timeout(TRANSPORT_VSS_TIMEOUT);
      XmlDoc result = null;

      try
      {
         Tuple inputMethodName = new Tuple(method);
         result = client.invoke(options, namespaceTT + "/TT_VssRequesterProvider", method, null);

         if (HyperVWinrmUtil.validateResult(addr, inputMethodName, result, client, true))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      catch (PelvemexException ex)
      {
         if (result == null)
         {
            throw ex;
         }
         else
         {
            if (result.isFault())
            {
               XmlNode body = result.body();
               if (body != null)
               {
                  // The MessageID node's text is matched exactly against the listed strings; an
                  // unlisted value falls through to rethrow the original exception.
                  XmlNode messageIDNode = body.find((String) null, "MessageID", 1);
                  if (messageIDNode != null)
                  {
                     String messageIDstr = messageIDNode.toString();
                     switch (messageIDstr)
                     {
                        case "HRESULT 0x80338000":
                           throw new WMIFailureException("Pelvemex Hyper-V Services is not installed on the Hyper-V host.");
                        case "HRESULT = 0x800706BE":
                           throw new WMIFailureException("Remote procedure call failed. Pelvemex Hyper-V Services may have crashed.");
                        case "MI RESULT 1":
                           throw new WMIFailureException("The call to the Hyper-V host encountered a failure. It may succeed upon retry.");
                        case "MI RESULT 6":
                           throw new WMIFailureException(
                                   "One of the Pelvemex Hyper-V Services component was not registered correctly on the Hyper-V host. Please uninstall and reinstall Pelvemex Hyper-V Services on the Hyper-V host.");
                        case "MI RESULT 11":
                           throw new WMIFailureException("Another snapshot set is in progress on the Hyper-V host.");
                        case "MI RESULT 27":
                           throw new WMIFailureException("The Hyper-V host was out of memory or other system resources.");
                        default:
                           break;
                     }
                  }
               }
            }
         }
         throw ex;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
   }

   /**
    * Polls the avhdx paths every two seconds while any of them can still be found, for up to
    * PULL_VSS_AVHDX_TIMEOUT seconds. Example with the 30 s default: if a file is still present at
    * 31 s, the wait ends and the refresh stamp is zeroed, so the next shouldRefreshVM call returns
    * true. Lookup errors count as not found, and an empty set returns after one pass.
    */
   private void checkAvhdxFilePathList(Set<String> avhdxFilePaths)
   {
      long timeOutBeginning = System.currentTimeMillis();
      boolean checking = false;
      boolean timedOut = false;
      do
      {
         checking = false;
         for (String avhdxFilePath : avhdxFilePaths)
         {
            try
            {
               // The lookup ignores case. NO_ERROR means the file still exists, which ends the
               // scan for this round.
               FileOperationsAttrResult result = ServiceFactory.getFileOperationsService().getattrCaseInsensitive(avhdxFilePath);
               if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR)
               {
                  checking = true;
                  break;
               }
            }
            catch (Exception ex)
            {
               logger.warn("Exception caught when getting the attr for " + avhdxFilePath + ": " + ex.getMessage());
               // do nothing.
            }
         }
         if (checking)
         {
            // Timed out waiting for avhdx files
            if (System.currentTimeMillis() - timeOutBeginning > PULL_VSS_AVHDX_TIMEOUT * 1000)
            {
               timedOut = true;

               // Set lastCallTime to 0 so it will refresh VM list if it times out
               synchronized (lockTimeSinceLastRefreshVMUUIDtoVMs)
               {
                  timeSinceLastRefreshVMUUIDtoVMs = 0;
               }
            }
            // No sleep after a timeout, so the loop exits at once.
            if (!timedOut)
            {
               try
               {
                  Thread.sleep(2000);
               }
               catch (InterruptedException e)
               {
                  // Ok to ignore
               }
            }
         }
      }
      while (checking && !timedOut);
   }

   /**
    * Sets the VSS timeout on the client, adds the instanceId selector for TT_Importer in the
    * provider namespace and invokes the method. The raw reply, possibly null, is returned without
    * validation; the caller validates it and frees the client, options and reply.
    */
   private XmlDoc invokeThsImporter(Client client, ClientOptions options, String method)
   {
      client.transport().set_timeout(TRANSPORT_VSS_TIMEOUT);
      options.add_selector("instanceId", "1");
      return client.invoke(options, pelvemexProviderNamespace + "/TT_Importer", method, null);
   }

   public Tuple invokeStopVm(String uuid) throws PelvemexException
   {
      return invokeStopStartVmHelper(uuid, false);
   }

   public Tuple invokeStartVm(String uuid) throws PelvemexException
   {
      return invokeStopStartVmHelper(uuid, true);
   }

   /**
    * trueMeansStart picks Start-PelvemexVm or Stop-PelvemexVm. Shell failures fall back to THS unless
    * the fallbackths property is false.
    */
   private Tuple invokeStopStartVmHelper(String vmUuid, boolean trueMeansStart) throws PelvemexException
   {
      // On the shell path, success means only that the command completed; its output is not read.
      if (canUseRemoteShell() && isHost2016OrGreater()) // use remote shell only for 2016
      {
         String cmd = null;
         RemoteShell rs = null;
         boolean result = false;

         try
         {
            rs = new RemoteShell(this.addr, "startStopVm");
            if (trueMeansStart)
            {
               cmd = String.format("%s; Start-PelvemexVm -vmId %s", rs.importCommand, toPowerShellLiteral(vmUuid));
            }
            else
            {
               cmd = String.format("%s; Stop-PelvemexVm -vmId %s", rs.importCommand, toPowerShellLiteral(vmUuid));
            }
            result = rs.invoke(cmd);

            if (!result)
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error(
                    "Usage : " + rsUsage + " . Host : " + this.addr + " . VmUUID: " + vmUuid + " . Remote shell failed with exception : " + e.getMessage());
            // Shell errors go to the THS variant unless the fallbackths property is false.
            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsStopStartVmHelper(vmUuid, trueMeansStart);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }

         Tuple ret = new Tuple();
         ret.result = true;
         return ret;
      }
      else // WS 2012
      {
         return invokeThsStopStartVmHelper(vmUuid, trueMeansStart);
      }

   }

   /**
    * THS variant. The provider version must be readable, and a major version of 1 throws. An
    * unreadable version or a failed validation returns result false, and validation failures are
    * logged with a start or stop message.
    */
   private Tuple invokeThsStopStartVmHelper(String vmUuid, boolean trueMeansStart) throws PelvemexException
   {

      String startOrStop = null;

      if (trueMeansStart)
      {
         startOrStop = "StartVM";
      }
      else
      {
         startOrStop = "StopVM";
      }

      logger.debug("About to " + startOrStop + " with uuid " + vmUuid);

      Tuple ret = new Tuple();
      ret.result = true;

      ProductInfo pInfo = null;
      try
      {
         pInfo = getTHSProductInfo();
      }
      catch (Throwable t)
      {
         logException("invokeStopStartVmHelper" + startOrStop, t);
         ret.result = false;
         return ret;
      }
      assert (pInfo != null);
      Version version = new Version();
      version.setFullVersion(pInfo.getFullVersion());
      if (version.getMajor() == 1)
      {
         throw new WMIFailureException(" Sync not supported, please upgrade THS on hypervisor " + this.hyperVHostName);
      }

      ClientOptions options = new ClientOptions();

      // vmId is the only property; the method name selects start or stop.
      options.add_property("vmId", vmUuid);
      Client client = newClient();

      XmlDoc result = invokeThsImporter(client, options, startOrStop);
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple(startOrStop + " on " + vmUuid), result, client, true);
         if (result != null)
         {
            logger.debug(startOrStop + " result " + result.body().toXML());
         }
      }
      catch (PelvemexException ex)
      {
         if (trueMeansStart)
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_START_VM, vmUuid, this.addr, ex.getMessage());
         }
         else
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_STOP_VM, vmUuid, this.addr, ex.getMessage());
         }
         ret.result = false;
         return ret;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }

      return ret;
   }

   /**
    * Restores network settings from the backup config and starts the VM with a single host script.
    * The shell path reports success as soon as the command succeeds, and shell errors fall back to
    * THS unless the fallbackths property is false.
    */
   public Tuple invokeStartVmRestoreNetworkSettings(String vmUuid, String backupXmlFile) throws PelvemexException
   {
      if (canUseRemoteShell() && isHost2016OrGreater()) // use remote shell only for 2016
      {
         logger.debug("About to restore network settings and start vm with uuid " + vmUuid);
         boolean result = false;
         RemoteShell rs = null;
         try
         {
            rs = new RemoteShell(this.addr, "restoreNetworkSettings");
            String cmd =
                    String.format("%s; Restore-NetworkSettings -backupConfigPath %s -currentVmId %s", rs.importCommand, toPowerShellLiteral(backupXmlFile),
                                  toPowerShellLiteral(vmUuid));
            result = rs.invoke(cmd);

            if (!result)
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error(
                    "Usage : " + rsUsage + " . Host : " + this.addr + " . VmUUID: " + vmUuid + " . Remote shell failed with exception : " + e.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsStartVmRestoreNetworkSettings(vmUuid, backupXmlFile);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }

         Tuple ret = new Tuple();
         ret.result = true;
         return ret;
      }
      else
      {
         return invokeThsStartVmRestoreNetworkSettings(vmUuid, backupXmlFile);
      }
   }

   /**
    * THS variant of the same restore: RestoreNetworkSettings with the backup path and VM id.
    * Failures are logged and returned as result false.
    */
   public Tuple invokeThsStartVmRestoreNetworkSettings(String vmUuid, String backupXmlFile) throws PelvemexException
   {
      logger.debug("About to restore network settings and start vm with uuid " + vmUuid);

      Tuple ret = new Tuple();
      ret.result = true;

      ClientOptions options = new ClientOptions();

      options.add_property("backupConfigPath", backupXmlFile);
      options.add_property("currentVmId", vmUuid);
      Client client = newClient();

      XmlDoc result = invokeThsImporter(client, options, "RestoreNetworkSettings");
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple("RestoreNetworkSettings on " + vmUuid), result, client, true);

         if (result != null)
         {
            logger.debug(" RestoreNetworkSettings result " + result.body().toXML());
         }
      }
      catch (PelvemexException ex)
      {
         Log.log(Message.HYPERV_WMI_FAIL_TO_RESTORE_NETWORK_START_VM, vmUuid, this.addr, ex.getMessage());
         ret.result = false;
         return ret;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
      return ret;
   }

   /**
    * Defines the checkpoint function and calls it in one command through invokePowershellCmdlet.
    * Returns null on success, or one RemoteShellException holding the text after failed:; a null
    * reply counts as failed:Unspecified error. Example: "failed: access denied" gives the message
    * " access denied", leading space included.
    */
   public Throwable[] createVmCheckpoint(String vmUuid)
   {
      Throwable[] errors = null;

      // invoke the method to create vm checkpoint
      String result = invokePowershellCmdlet(String.format("%s; Create-PelvemexVMCheckpoint -vmId %s", createPelvemexCheckpoint, toPowerShellLiteral(vmUuid)));
      if (result == null)
      {
         result = "failed:Unspecified error";
      }
      if (result.startsWith("failed"))
      {
         logger.error("Failed to create checkpoint for VM: " + vmUuid + ", Error: " + result.substring("failed:".length()));
         errors = new Throwable[1];
         errors[0] = new RemoteShellException(result.substring("failed:".length()));
      }
      return errors;
   }

   /**
    * Same flow as createVmCheckpoint for removal, except that failures go to the daily throttled
    * log instead of the error log.
    */
   public Throwable[] deleteVmCheckpoint(String vmUuid)
   {
      Throwable[] errors = null;

      // invoke the method to delete vm checkpoint
      String result = invokePowershellCmdlet(String.format("%s; Remove-PelvemexVMCheckpoint -vmId %s", removePelvemexCheckpoint, toPowerShellLiteral(vmUuid)));
      if (result == null)
      {
         result = "failed:Unspecified error";
      }
      if (result.startsWith("failed"))
      {
         LogThrottler.logDaily(Message.HYPERV_FAIL_TO_DELETE_CHECKPOINTS, vmUuid, this.addr, result.substring("failed:".length()));
         errors = new Throwable[1];
         errors[0] = new RemoteShellException(result.substring("failed:".length()));
      }
      return errors;
   }

   /**
    * Starts a storage move of the VM to destUncPath and returns the job id parsed from the reply,
    * such as J1 from "InstanceId":"J1", or null when the reply has no id. A reply starting with
    * failed raises the text after failed:.
    */
   public String relocate(String vmUuid, String destUncPath) throws PelvemexException
   {
      if (canUseRemoteShell() && isHost2016OrGreater()) // use remote shell only for 2016
      {
         String jobID = null;
         boolean result = false;
         RemoteShell rs = null;
         try
         {
            rs = new RemoteShell(this.addr, "relocate");
            String cmd = String.format("%s; Move-VMStorage -vmId %s -destinationStoragePath %s", rs.importCommand, toPowerShellLiteral(vmUuid),
                                       toPowerShellLiteral(destUncPath));
            result = rs.invoke(cmd);
            if (result)
            {
               String returnValue = rs.stdout;

               if (returnValue.startsWith("failed"))
               {
                  throw new WMIFailureException(returnValue.substring("failed:".length()));
               }
               jobID = findMatch(importerInstanceIDPattern, returnValue);
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error(
                    "Usage : " + rsUsage + " . Host : " + this.addr + " . VmUUID: " + vmUuid + " . Remote shell failed with exception : " + e.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return relocateThs(vmUuid, destUncPath);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }

         return jobID;
      }
      else
      {
         return relocateThs(vmUuid, destUncPath);
      }
   }

   /**
    * THS variant through moveVMStorage. A null reply gives a null job id, a failed reply raises
    * its text, and resources are freed in every case.
    */
   public String relocateThs(String vmUuid, String destUncPath) throws PelvemexException
   {
      Client client = newClient();
      ClientOptions options = new ClientOptions();
      options.add_property("vmId", vmUuid);
      options.add_property("DestinationStoragePath", destUncPath);

      String jobID = null;

      XmlDoc result = invokeThsImporter(client, options, "moveVMStorage");
      if (result != null)
      {
         logger.debug("moveVMStorage result " + result.body().toXML());
      }
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple("moveVMStorage on " + vmUuid), result, client, true);
         if (result != null)
         {
            String returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
            if (returnValue.startsWith("failed"))
            {
               throw new WMIFailureException(returnValue.substring("failed:".length()));
            }
            jobID = findMatch(importerInstanceIDPattern, returnValue);
         }
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }

      return jobID;
   }

   private void populateImporterTaskFromWMI(XmlDoc result, ImporterTask ret)
   {
      String returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
      populateImporterTaskFromWMIHelper(returnValue, ret);
   }

   /**
    * A failed: reply puts the task into the error state with its message. Otherwise the fields are
    * pulled out by the importer patterns:
    * {"ErrorDescription":"x","JobState":7,"JobStatus":"ok","PercentComplete":40,"TimeOfLastStateChange":"t"}
    * sets error x, time t, progress 40.0, and the state from 7 and ok. A null reply leaves the
    * task unchanged.
    */
   private void populateImporterTaskFromWMIHelper(String returnValue, ImporterTask ret)
   {
      if (returnValue != null)
      {
         if (returnValue.startsWith("failed:"))
         {
            ret.setState(ImporterTask.TaskState.error);
            ret.setError(returnValue.substring("failed:".length()));
         }
         else
         {
            String error = findMatch(importerErrorDescriptionPattern, returnValue);
            String strJob = findMatch(importerJobStatePattern, returnValue);
            String jobStatus = findMatch(importerJobStatusPattern, returnValue);
            String strPercent = findMatch(importerPercentCompletePattern, returnValue);
            String time = findMatch(importerTimeOfLastStateChangePattern, returnValue);

            // set these unconditionally
            ret.setError(error);
            // Error and completion time are overwritten even when absent, which sets them to null.
            ret.setCompleteDateTime(time);

            // Unparsable numbers are logged and leave progress or state as they were.
            if (strPercent != null)
            {
               try
               {
                  ret.setProgress(Float.parseFloat(strPercent));
               }
               catch (NumberFormatException ex)
               {
                  assert (false) : "Failed to parse " + strPercent + " to float.";
                  logger.error("Failed to parse " + strPercent + " to float.");
               }
            }
            if (strJob != null)
            {
               try
               {
                  ret.setState(Integer.parseInt(strJob), jobStatus);
               }
               catch (NumberFormatException ex)
               {
                  assert (false) : "Failed to parse " + strJob + " to int.";
                  logger.error("Failed to parse " + strJob + " to int.");
               }
            }
         }
      }
   }

   /**
    * Polls a storage move by its job id. The task starts as missing and keeps that state unless
    * the reply sets another. The VM id is used only in log text.
    */
   public ImporterTask getRelocateVmStatus(String pelvemexUuid, String taskMor) throws PelvemexException
   {
      if (canUseRemoteShell() && isHost2016OrGreater())
      {
         ImporterTask ret = new ImporterTask(taskMor);

         // not there??  Was removed? Shall report as success (OK) or failure (missing)?
         ret.setState(ImporterTask.TaskState.missing);

         boolean result = false;
         RemoteShell rs = null;
         try
         {
            rs = new RemoteShell(this.addr, "getRelocateStatus");
            String cmd = String.format("%s; Get-StorageMigrationStatus -instanceId %s", rs.importCommand, toPowerShellLiteral(taskMor));
            result = rs.invoke(cmd);
            if (result)
            {
               populateImporterTaskFromWMIHelper(rs.stdout, ret);
               logger.debug("getRelocateVmStatus state: " + ret.getState() + ", progress: " + ret.getProgress());
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . PelvemexUUID: " + pelvemexUuid +
                         " . Remote shell failed with exception : " + e.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return getThsRelocateVmStatus(pelvemexUuid, taskMor);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }

         return ret;
      }
      else
      {
         return getThsRelocateVmStatus(pelvemexUuid, taskMor);
      }
   }

   /**
    * THS variant through GetStorageMigrationStatus; validation failures are logged and rethrown.
    */
   public ImporterTask getThsRelocateVmStatus(String pelvemexUuid, String taskMor) throws PelvemexException
   {
      ImporterTask ret = new ImporterTask(taskMor);

      // not there?? Was removed? Shall report as success (OK) or failure (missing)?
      ret.setState(ImporterTask.TaskState.missing);

      ClientOptions options = new ClientOptions();
      options.add_property("InstanceID", taskMor);
      Client client = newClient();

      XmlDoc result = invokeThsImporter(client, options, "GetStorageMigrationStatus");
      if (result != null)
      {
         logger.debug("GetStorageMigrationStatus result " + result.body().toXML());
      }

      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple("GetStorageMigrationStatus on " + taskMor), result, client, true);
         if (result != null)
         {
            populateImporterTaskFromWMI(result, ret);
         }
      }
      catch (PelvemexException ex)
      {
         logException("getRelocateVmStatus", ex);
         throw ex;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
      return ret;
   }

   /**
    * Requests state 4 for the job and then reads back its status through getRelocateVmStatus,
    * which picks the shell or THS again.
    */
   public ImporterTask cancelRelocateVm(String taskMor) throws PelvemexException
   {
      if (canUseRemoteShell() && isHost2016OrGreater())
      {
         ImporterTask ret = new ImporterTask(taskMor);

         // not there?? Was removed? Shall report as success (OK) or failure (missing)?
         ret.setState(ImporterTask.TaskState.missing);

         boolean result = false;
         RemoteShell rs = null;
         try
         {
            rs = new RemoteShell(this.addr, "cancelRelocate");
            String cmd = String.format("%s; Request-MigrationJobStatusChange -instanceId %s -requestedState 4", rs.importCommand, toPowerShellLiteral(taskMor));
            result = rs.invoke(cmd);
            if (!result)
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException e)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . Remote shell failed with exception : " +
                         e.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return cancelThsRelocateVm(taskMor);
            }
            throw e;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
         return getRelocateVmStatus("", taskMor); // Get the results in fail
                                                  // state
      }
      else
      {
         return cancelThsRelocateVm(taskMor);
      }
   }

   /**
    * THS variant: validation errors are only logged, and the status read afterwards is returned in
    * every case.
    */
   public ImporterTask cancelThsRelocateVm(String taskMor) throws PelvemexException
   {
      ImporterTask ret = new ImporterTask(taskMor);

      // not there?? Was removed? Shall report as success (OK) or failure (missing)?
      ret.setState(ImporterTask.TaskState.missing);

      ClientOptions options = new ClientOptions();
      options.add_property("InstanceID", taskMor);
      options.add_property("RequestedState", Integer.toString(4));
      Client client = newClient();

      XmlDoc result = invokeThsImporter(client, options, "RequestMigrationJobStatusChange");
      if (result != null)
      {
         logger.debug("RequestMigrationJobStatusChange result " + result.body().toXML());
      }
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple("RequestMigrationJobStatusChange on " + taskMor), result, client, true);
      }
      catch (PelvemexException ex)
      {
         logException("cancelRelocateVm", ex);
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
      return getRelocateVmStatus("", taskMor); // Get the results in fail state
   }

   /**
    * Attaches or detaches disks. disks holds several paths joined by a pipe, such as
    * \\h\s\a.vhdx|\\h\s\b.vhdx, and isScsi is sent as 1 or 0. Returns a CloneResult naming the VM
    * in both arrays, with errors null on success or holding the one failure.
    */
   public CloneResult invokeAddRemoveDisks(String vmId, String disks, boolean add, boolean isScsi)
   {
      if (canUseRemoteShell() && isHost2016OrGreater())
      {
         String scsi;
         if (isScsi)
         {
            scsi = Integer.toString(1);
         }
         else
         {
            scsi = Integer.toString(0);
         }

         CloneResult cResult = null;
         String cmd = null;
         String[] vmIdreturn = new String[1];
         vmIdreturn[0] = vmId;
         Throwable[] errors = null;

         Tuple ret = new Tuple();
         ret.result = true;

         // The shell receives the pipe wrapped in escaped double quotes as its delimiter argument,
         // while the THS path sends a bare pipe.
         String delimiter = "\\\"|\\\"";

         RemoteShell rs = null;
         boolean result = false;
         try
         {
            rs = new RemoteShell(this.addr, "addRemoveDisk");
            if (add)
            {
               cmd = String.format("%s; Add-Vhd -vmId %s -paths %s -delimiter %s -isScsi %s", rs.importCommand, toPowerShellLiteral(vmId),
                                   toPowerShellLiteral(disks), delimiter, scsi);
            }
            else
            {
               cmd = String.format("%s; Remove-Vhd -vmId %s -paths %s -delimiter %s -isScsi %s", rs.importCommand, toPowerShellLiteral(vmId),
                                   toPowerShellLiteral(disks), delimiter, scsi);
            }
            result = rs.invoke(cmd);
            if (result)
            {
               // A reply other than passed throws here and is handled by the catch below.
               handleAddRemoveDisksResult(rs.stdout, ret, add);
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException ex)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . VmId: " + vmId + " . Disks : " + disks + ". Remote shell failed with exception : " +
                         ex.getMessage());

            // With the fallback enabled, the THS result replaces this one; otherwise the failure
            // is logged and returned in the errors array.
            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsAddRemoveDisks(vmId, disks, add, isScsi);
            }
            if (add)
            {
               Log.log(Message.HYPERV_WMI_FAIL_TO_ADD_DISKS, vmId, this.addr, ExceptionUtils.getMessage(ex));
            }
            else
            {
               Log.log(Message.HYPERV_WMI_FAIL_TO_REMOVE_DISKS, vmId, this.addr, ExceptionUtils.getMessage(ex));
            }
            errors = new Throwable[1];
            errors[0] = ex;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
         cResult = new CloneResult(vmIdreturn, vmIdreturn, errors);

         return cResult;

      }
      else
      {
         return invokeThsAddRemoveDisks(vmId, disks, add, isScsi);
      }
   }

   /**
    * Invoke Add/Remove disks to/from VM -
    *
    */
   private CloneResult invokeThsAddRemoveDisks(String vmId, String disks, boolean add, boolean isScsi)
   {
      // THS variant. The provider version must be readable, and isScsi is sent only when the
      // version is at least 3.0.3.1. Failures are logged and returned in the errors array.
      CloneResult cResult = null;
      String[] vmIdreturn = new String[1];
      vmIdreturn[0] = vmId;

      Throwable[] errors = null;

      Tuple ret = new Tuple();
      ret.result = true;

      boolean versionCheckforScsi = false;
      ProductInfo pInfo = null;
      try
      {
         pInfo = getTHSProductInfo();
         assert (pInfo != null);
         Version version = new Version();
         version.setFullVersion(pInfo.getFullVersion());
         versionCheckforScsi = version.isVersionAtLeast(3, 0, 3, 1);
      }
      catch (PelvemexException ex)
      {
         if (add)
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_ADD_DISKS, vmId, this.addr, ExceptionUtils.getMessage(ex));
         }
         else
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_REMOVE_DISKS, vmId, this.addr, ExceptionUtils.getMessage(ex));
         }
         errors = new Throwable[1];
         errors[0] = ex;
         cResult = new CloneResult(vmIdreturn, vmIdreturn, errors);
         return cResult;
      }

      String scsi;
      if (isScsi)
      {
         scsi = Integer.toString(1);
      }
      else
      {
         scsi = Integer.toString(0);
      }

      ClientOptions options = new ClientOptions();
      options.add_property("vmId", vmId);
      options.add_property("paths", disks);
      options.add_property("delimiter", "|");
      // Only THS 3.0.3.1 or later gets the isScsi option
      if (versionCheckforScsi)
      {
         options.add_property("isScsi", scsi);
      }
      Client client = newClient();
      String addRemove = null;
      if (add)
      {
         addRemove = "AddVHD";
      }
      else
      {
         addRemove = "RemoveVHD";
      }
      XmlDoc result = invokeThsImporter(client, options, addRemove);
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple(addRemove + " on vm " + vmId), result, client, true);
         if (result != null)
         {
            logger.debug(addRemove + " result " + result.body().toXML());
            String returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
            handleAddRemoveDisksResult(returnValue, ret, add);
         }
      }
      catch (PelvemexException ex)
      {
         if (add)
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_ADD_DISKS, vmId, this.addr, ex.getMessage());
         }
         else
         {
            Log.log(Message.HYPERV_WMI_FAIL_TO_REMOVE_DISKS, vmId, this.addr, ex.getMessage());
         }
         errors = new Throwable[1];
         errors[0] = ex;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }
      cResult = new CloneResult(vmIdreturn, vmIdreturn, errors);

      return cResult;

   }

   /**
    * Uses the same passed/failed convention as the import replies, with add or remove wording in
    * each message; blank replies raise the setup hint.
    */
   protected void handleAddRemoveDisksResult(String returnValue, Tuple ret, boolean add) throws WMIFailureException
   {
      if (StringUtils.isBlank(returnValue))
      {
         if (add)
         {
            throw new WMIFailureException(String.format("Failed to add disks to VM - %s",
                                                        "On Windows Server 2016 : please enable winrs and use recommended settings or " +
                                                            "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                                                            "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly."));
         }
         throw new WMIFailureException(String.format("Failed to remove disks from VM - %s",
                                                     "On Windows Server 2016 : please enable winrs and use recommended settings or " +
                                                         "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. " +
                                                         "On Windows Server 2012 : check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly."));
      }

      if (returnValue.startsWith("passed"))
      {
         if (add)
         {
            logger.debug("Add disks passed with message : " + returnValue.substring(returnValue.indexOf(":") + 1));
         }
         else
         {
            logger.debug("Remove disks passed with message : " + returnValue.substring(returnValue.indexOf(":") + 1));
         }
         ret.result = true;
         return;
      }
      else if (returnValue.startsWith("failed"))
      {
         if (add)
         {
            throw new WMIFailureException(" Failed to add disks to VM with error " + returnValue.substring(returnValue.indexOf(":") + 1));
         }

         throw new WMIFailureException(" Failed to remove disks from VM with error " + returnValue.substring(returnValue.indexOf(":") + 1));
      }
      else
      {
         if (add)
         {
            throw new WMIFailureException(" Failed to add disks to VM with error " + returnValue);
         }

         throw new WMIFailureException(" Failed to remove disks from VM with error " + returnValue);
      }
   }

   /**
    * Invoke a script block or cmdlet over PowerShell
    */
   public String invokePowershellCmdlet(String cmdlet)
   {
      // Runs the command with its result converted to compressed JSON and returns "passed: "
      // followed by the shell output. On shell failure it returns the THS variant's result, unless
      // the fallbackths property is false, in which case the reply is "failed: " followed by the
      // shell's error text.
      if (canUseRemoteShell() && isHost2016OrGreater()) // if allowed remote
                                                        // shell and 2016
      {
         RemoteShell rs = null;
         boolean result = false;
         String retValue = null;
         try
         {
            rs = new RemoteShell(this.addr, "invokeCmdlet");

            String cmd = String.format("%s; $result = %s; ConvertTo-Json -InputObject $result -Compress", rs.importUtilCommand, cmdlet);
            result = rs.invoke(cmd);
            if (result)
            {
               retValue = new String("passed: " + rs.stdout);
            }
            else
            {
               throw new RemoteShellException("Error: " + rs.errorString);
            }
         }
         catch (PelvemexException ex)
         {
            String rsUsage = "n/a";
            if (rs != null)
            {
               rsUsage = rs.usage;
            }
            logger.error("Usage : " + rsUsage + " . Host : " + this.addr + " . cmdlet : " + cmdlet +
                         " . Remote shell failed with exception : " + ex.getMessage());

            if (Constants.getAsBoolean("pelvemex.hyperv.remoteshell.fallbackths", true))
            {
               return invokeThsPowershellCmdlet(cmdlet);
            }
            retValue = new String("failed: " + rs.errorString);
            return retValue;
         }
         finally
         {
            if (rs != null)
            {
               rs.cleanup();
               rs = null;
            }
         }
         return retValue;
      }
      else
      {
         return invokeThsPowershellCmdlet(cmdlet);
      }
   }

   /**
    * THS variant: the command's output is piped through ConvertTo-Json and run by RunTtPsScript.
    * The ReturnValue is returned without a passed prefix, and a failure returns null.
    */
   public String invokeThsPowershellCmdlet(String cmdlet)
   {
      cmdlet = cmdlet + "| ConvertTo-Json -Compress";
      Client client = newClient();
      ClientOptions options = new ClientOptions();
      options.add_property("script", cmdlet);

      String returnValue = null;
      XmlDoc result = invokeThsImporter(client, options, "RunTtPsScript");
      try
      {
         HyperVWinrmUtil.validateResult(addr, new Tuple("RunTtPsScript"), result, client, true);
         if (result != null)
         {
            logger.debug("RunTtPsScript result " + result.body().toXML());
            returnValue = ResultsProcessor.getStringValueFromNode(result.body().child(), "ReturnValue");
         }
      }
      catch (PelvemexException ex)
      {
         logException("invokePowershellCmdlet", ex);
         return returnValue;
      }
      finally
      {
         cleanupWMIObjects(client, options, result);
      }

      return returnValue;
   }

   // Processes the VMs in batches of WMI_PRODUCTION_CHECKPOINTS_COUNT
   public List<Tuple> createOrDeleteProductionCheckpoint(List<String> vmIds, boolean isCreating) throws PelvemexException
   {
      List<Tuple> list = new ArrayList<>();
      // Splits the ids into batches of WMI_PRODUCTION_CHECKPOINTS_COUNT and concatenates their
      // results in order. Example with the default of 10: 23 ids run as 0-10, 10-20 and 20-23. The
      // batches are subList views, so any id the helper rewrites also changes in the caller's
      // list.
      for (int i = 0; i < vmIds.size(); i += WMI_PRODUCTION_CHECKPOINTS_COUNT)
      {
         int end = ((i + WMI_PRODUCTION_CHECKPOINTS_COUNT) < vmIds.size()) ? (i + WMI_PRODUCTION_CHECKPOINTS_COUNT) : vmIds.size();
         List<Tuple> localList = createOrDeleteProductionCheckpointHelper(vmIds.subList(i, end), isCreating);
         list.addAll(localList);
      }
      return list;
   }

   /**
    * Crashpoint values are 1-based positions within the batch. On create, only the first positive
    * one among the create, timeout and rename values is applied by prefixing that id, and a
    * positive all-value sends the text Exception instead of the ids. On delete, one position gets
    * a SystemException prefix. Ids are joined with commas, as a,b,c, into one quoted argument. A
    * null stdout gives a null result.
    */
   private List<Tuple> createOrDeleteProductionCheckpointHelper(List<String> vmIds, boolean isCreating) throws PelvemexException
   {
      List<Tuple> retVal = null;
      boolean result = false;
      int indexAll = 0;

      // Crashpoints can rename a VM id (1-based index) to induce a failure on the host for testing.
      int indexCreate = 0;
      int indexTimeout = 0;
      int indexRename = 0;
      try
      {
         if (isCreating)
         {
            indexCreate = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.wmiwrapper.Add.CheckpointCreationException");

            indexTimeout = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.wmiwrapper.Add.CheckpointCreationTimeoutException");

            indexRename = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.wmiwrapper.Add.CheckpointCreationRenameException");
            indexAll = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.wmiwrapper.Add.CheckpointCreationAllException");

            if (vmIds != null && !vmIds.isEmpty())
            {
               if (indexCreate > 0)
               {
                  String newId = "CheckpointCreationException:" + vmIds.get(indexCreate - 1);
                  vmIds.set(indexCreate - 1, newId);
               }
               else if (indexTimeout > 0)
               {
                  String newId = "TimeoutException:" + vmIds.get(indexTimeout - 1);
                  vmIds.set(indexTimeout - 1, newId);
               }
               else if (indexRename > 0)
               {
                  String newId = "PelvemexRenameCheckpointDeletionException:" + vmIds.get(indexRename - 1);
                  vmIds.set(indexRename - 1, newId);
               }
            }
         }
         else
         {
            int index = CrashpointManagerImpl.getInstance().getDelayPoint("com.pelvemex.vm.hyperv.wmiwrapper.Add.CheckpointDeletionException");
            if (index > 0)
            {
               if (vmIds != null && !vmIds.isEmpty())
               {
                  String newId = "SystemException:" + vmIds.get(index - 1);
                  vmIds.set(index - 1, newId);
               }
            }
         }
      }
      catch (Exception e)
      {
         logger.error("Inducing exception failed: " + e.getMessage());
      }

      StringBuilder vmIdsString = new StringBuilder();
      if (indexAll > 0)
      {
         vmIdsString.append("Exception");
      }
      else
      {
         for (String vmId : vmIds)
         {
            vmIdsString.append(vmId);
            vmIdsString.append(",");
         }
         vmIdsString.deleteCharAt(vmIdsString.length() - 1);
      }

      RemoteShell rs = null;
      try
      {
         rs = new RemoteShell(this.addr, "createDeleteProductionCheckpoint");
         String cmd = null;
         String checkPoint = null;
         if (!isCreating)
         {
            checkPoint = "DestroySnapshot";
            cmd = String.format("%s; Destroy-Snapshot -vmIds %s -consistencyLevel 1", rs.importCommand, toPowerShellLiteral(vmIdsString.toString()));
         }
         else
         {
            checkPoint = "CreateSnapshot";
            cmd = String.format("%s; Create-Snapshot -vmIds %s -consistencyLevel 1 -timeoutInSeconds 540", rs.importCommand,
                                toPowerShellLiteral(vmIdsString.toString()));
         }
         result = rs.invoke(cmd);
         if (result)
         {
            if (rs.stdout != null)
            {
               logger.debug(checkPoint + " result " + rs.stdout);
               try
               {
                  retVal = getCreateProductionCheckpointResults(rs.stdout, vmIds);
               }
               catch (JSONException e)
               {
                  throw new WMIFailureException(e);
               }
            }
         }
         else
         {
            throw new RemoteShellException("Error: " + rs.errorString);
         }
      }
      finally
      {
         if (rs != null)
         {
            rs.cleanup();
            rs = null;
         }
      }
      return retVal;
   }

   /**
    * One entry per requested id, in the same order, and null where the reply has no result for
    * that id.
    */
   public List<Tuple> getCreateProductionCheckpointResults(String result, List<String> vmIds) throws JSONException
   {
      List<Tuple> ret = new ArrayList<>();
      Map<String, Tuple> results = WMIUtil.getProductionCheckpointResults(result);

      for (String vmId : vmIds)
      {
         Tuple tuple = results.get(vmId);
         ret.add(tuple);
      }

      return ret;
   }

   public HostManager getHostManager()
   {
      return hostManager;
   }

   /**
    * Null until getRemoteShellConfig or canUseRemoteShell has run.
    */
   public HyperVConfig getHvConfig()
   {
      return hvConfig;
   }
}
