/*
 * Discovers virtual machines, templates, storage domains, data centers, hosts and clusters from a
 * RHEV/oVirt 4 engine through the oVirt Java SDK 4. It converts them into the product's
 * RhevVirtualMachine, RhevStorageDomain, RhevHost, RhevCluster and RhevDatacenter models. Instance
 * queries share one Connection and its SystemService, opened in the constructor and kept until
 * close or destroy clears the connection. Callers build the domain, cluster and host maps first
 * (getDomains, getClusters, getHosts), because getVms, getVm and getTemplates take those maps and
 * leave out any disk whose storage domain is not in the domain map. For each VM, disk attachments
 * are followed to full Disk objects and combined with the VM's snapshots into DiskInfo records
 * listing base and snapshot image and metadata file paths. Most SDK failures go to the inherited
 * handleRhevException, while the stats queries wrap failures in ProcessingError and the permission
 * query wraps them in RhevException.
 */
package com.pelvemex.vm.rhev;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.util.Log;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.FileOwnerMap;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.log4j.Logger;
import org.ovirt.engine.sdk4.Connection;
import org.ovirt.engine.sdk4.ConnectionBuilder;
import org.ovirt.engine.sdk4.services.AssignedPermissionsService;
import org.ovirt.engine.sdk4.services.ClustersService;
import org.ovirt.engine.sdk4.services.DataCenterService;
import org.ovirt.engine.sdk4.services.DataCentersService;
import org.ovirt.engine.sdk4.services.DiskAttachmentsService;
import org.ovirt.engine.sdk4.services.GroupsService;
import org.ovirt.engine.sdk4.services.HostsService;
import org.ovirt.engine.sdk4.services.RolesService;
import org.ovirt.engine.sdk4.services.SnapshotsService;
import org.ovirt.engine.sdk4.services.StorageDomainsService;
import org.ovirt.engine.sdk4.services.SystemService;
import org.ovirt.engine.sdk4.services.TemplateService;
import org.ovirt.engine.sdk4.services.TemplatesService;
import org.ovirt.engine.sdk4.services.UsersService;
import org.ovirt.engine.sdk4.services.VmService;
import org.ovirt.engine.sdk4.services.VmsService;
import org.ovirt.engine.sdk4.types.Cluster;
import org.ovirt.engine.sdk4.types.Configuration;
import org.ovirt.engine.sdk4.types.DataCenter;
import org.ovirt.engine.sdk4.types.Disk;
import org.ovirt.engine.sdk4.types.DiskAttachment;
import org.ovirt.engine.sdk4.types.Group;
import org.ovirt.engine.sdk4.types.Host;
import org.ovirt.engine.sdk4.types.HostStorage;
import org.ovirt.engine.sdk4.types.Initialization;
import org.ovirt.engine.sdk4.types.NfsVersion;
import org.ovirt.engine.sdk4.types.Permission;
import org.ovirt.engine.sdk4.types.ProductInfo;
import org.ovirt.engine.sdk4.types.Role;
import org.ovirt.engine.sdk4.types.Snapshot;
import org.ovirt.engine.sdk4.types.Statistic;
import org.ovirt.engine.sdk4.types.StorageDomain;
import org.ovirt.engine.sdk4.types.StorageDomainType;
import org.ovirt.engine.sdk4.types.StorageFormat;
import org.ovirt.engine.sdk4.types.StorageType;
import org.ovirt.engine.sdk4.types.Template;
import org.ovirt.engine.sdk4.types.TemplateStatus;
import org.ovirt.engine.sdk4.types.User;
import org.ovirt.engine.sdk4.types.Value;
import org.ovirt.engine.sdk4.types.Vm;
import org.ovirt.engine.sdk4.types.VmStatus;

/**
 * VM discovery for RhevM 4.0
 */
public class RhevM40 extends RhevM {

    /**
     * Shared by all instances: a plain log4j logger on the "rhev" category, used for routine
     * progress and for errors.
     */
    protected static final Logger logger = Logger.getLogger("rhev");
    /**
     * Verbose tracing logger on the same category, used for the debug2/3/4 dumps of converted VMs
     * and DiskInfo contents.
     */
    protected static final PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("rhev");

    /**
     * Version passed in by the caller of the full constructor; the test constructor leaves it
     * null.
     */
    RhevVersion rhevVersion;
    /**
     * Session to the engine, owned by this instance: opened in the constructor, then closed and
     * set to null by close or destroy, after which getApi returns null.
     */
    protected Connection conn;
    /**
     * Root service taken once from conn; most queries start from it, while getTemplateDisks asks
     * conn for its system service again.
     */
    protected SystemService systemService;

    /**
     * Builds the connection from the address, the credentials and the connection timeout, then
     * caches its system service. If building fails, the exception goes to handleRhevException;
     * should that return, conn and systemService stay null. The file owner map orders disks with
     * RhevM.DiskComparator.
     */
    public RhevM40(String addr, String user, String password, RhevVirtualMachineManager manager,
            DatastoreIpAddressProvider ipAddressProvider, RhevVersion rhevVersion, Integer connectionTimeout,
            Integer socketTimeout) throws VirtualMachineManager.RefreshError {
        super();
        this.ipAddressProvider = ipAddressProvider;
        this.manager = manager;
        this.rhevVersion = rhevVersion;
        this.fileOwnerMap = new FileOwnerMap(new RhevM.DiskComparator());
        try {
            ConnectionBuilder myBuilder = ConnectionBuilder.connection().url(addr).user(user).password(password)
                    .timeout(connectionTimeout);
            conn = myBuilder.build();
            systemService = conn.systemService();
        } catch (Exception e) {
            handleRhevException(e, "connecting to rhev server 4.0");
        }
    }

    /**
     * Creates an instance with no connection, manager or address provider, so that tests can set
     * fields or override methods themselves.
     */
    @VisibleForTesting
    public RhevM40() {
    }

    /**
     * Connect to RhevM and retrieve product info.
     *
     * @param uri
     *            Url to connect to RhevM
     * @param user
     *            Username to connect to RhevM
     * @param password
     *            Password to connect to RhevM
     * @return RhevProductInfo containing the product name and full version number or null if we could not connect to
     *         Rhev at this version.
     */
    public static RhevProductInfo getRhevProductInfo(String uri, String user, String password,
            Integer connectionTimeout, Integer socketTimeout) {
        // Opens a throwaway connection just for this probe; the finally block closes it whether
        // the probe succeeds, returns early or throws.
        Connection conn = null;
        try {
            ConnectionBuilder connBuilder = ConnectionBuilder.connection().url(uri).user(user).password(password)
                    .timeout(connectionTimeout);
            conn = connBuilder.build();
            ProductInfo productInfo = null;
            if (conn != null) {
                // A null request or a response without an api object is treated as no 4.0 engine
                // at this address, and the caller gets null. This check sends one get request, and
                // the next line sends a second one to read the product info.
                if (conn.systemService().get() == null || conn.systemService().get().send().api() == null) {
                    logger.debug("Could not connect to RhevM 4.0 at " + uri);
                    return null;
                }
                SystemService.GetResponse getResponse = conn.systemService().get().send();
                productInfo = getResponse.api().productInfo();
            }

            // Both the product info and its version must be present; otherwise control falls
            // through to the final return null.
            if (productInfo != null && productInfo.version() != null) {
                return new RhevProductInfo(productInfo.name(), productInfo.version().fullVersion());
            }
        } catch (Exception e) {
            logger.debug(Log.backtrace(e));
            logger.error("Could not connect to RhevM 4.0 at " + uri);
        } finally {
            if (conn != null) {
                try {
                    logger.debug(String.format(RHEV_DESTROY_SESSION_LOG, conn.hashCode()));
                    conn.close();
                } catch (Exception ignore) {
                    logger.debug(Log.backtrace(ignore));
                }
            }
        }
        return null;
    }

    @Override
    public RhevVersion getRhevVersion() {
        return RhevVersion.RHEV40;
    }

    /**
     * Requires an open connection: calling it after a previous close, or on an instance from the
     * test constructor, dereferences a null conn and throws, whereas destroy checks for null.
     */
    public void close() throws Exception {
        conn.close();
        conn = null;
    }

    /**
     * Lists every VM in pages without full content, converts each one against the supplied maps
     * and keeps the non-null results. A failure converting one VM goes to manager.logException and
     * the loop moves on, so one bad VM does not stop discovery. A VM with no disk in a known
     * domain converts to null and is only logged.
     */
    @Override
    protected List<VirtualMachine> getVms(Map<String, RhevStorageDomain> domains, Map<String, RhevCluster> clusters,
            Map<String, RhevHost> hosts, RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError {
        List<VirtualMachine> retVms = new ArrayList<VirtualMachine>();
        List<Vm> vms = getVMList(false);
        logger.debug("Got " + vms.size() + " VMs to process");
        for (Vm vm : vms) {
            logger.debug("Processing VM: " + vm.id() + ", " + vm.name());

            try {
                VirtualMachine cvm = convertVm(vm, domains, clusters, hosts, manager);
                if (cvm != null) {
                    retVms.add(cvm);
                    tlogger.debug4(cvm);
                } else {
                    logger.debug("converted vm is null: " + vm.id());
                }
            } catch (Exception e) {
                manager.logException(e);
            }
        }
        logger.debug("Discovered VMs: " + retVms.size());
        return retVms;
    }

    /**
     * Pages through the VM list with the search query "page N", starting at 1 and asking for
     * RHEVM_MAX_VM_PER_PAGE VMs per page, until a page comes back null or empty. If the page size
     * were 100, 250 VMs would take four requests returning 100, 100, 50 and then an empty page
     * that ends the loop. allContent is passed on to the SDK's allContent flag.
     */
    List<Vm> getVMList(boolean allContent) throws VirtualMachineManager.RefreshError {
        List<Vm> vms = new ArrayList<Vm>();
        int page = 1;
        while (true) {
            String query = "page " + String.valueOf(page);
            List<Vm> vmsTemp = new ArrayList<Vm>();
            try {
                // When vmsService is null, no request is made, the page stays empty and the loop
                // stops at once.
                if (systemService.vmsService() != null)
                    vmsTemp = systemService.vmsService().list().search(query).max(RHEVM_MAX_VM_PER_PAGE)
                            .allContent(allContent).send().vms();
            } catch (Exception e) {
                // If handleRhevException returns instead of throwing, vmsTemp is still the empty
                // list, so the loop ends and returns the VMs gathered so far.
                handleRhevException(e, "get vms");
            }
            // Double negative: this breaks when the page is null or empty.
            if (!CollectionUtils.isNotEmpty(vmsTemp)) {
                break;
            } else {
                vms.addAll(vmsTemp);
                page++;
            }
        }
        return vms;
    }

    /**
     * Finds one VM by listing all VMs with full content and comparing ids without regard to case,
     * then converts it as getVms does. Returns null when no id matches or when the matching VM
     * converts to null. A conversion exception is logged and the search carries on through the
     * rest of the list.
     */
    @Override
    protected VirtualMachine getVm(String vmUuid, Map<String, RhevStorageDomain> domains,
            Map<String, RhevCluster> clusters, Map<String, RhevHost> hosts, RhevVirtualMachineManager manager)
            throws VirtualMachineManager.RefreshError {
        Vm vm = null;

        List<Vm> vms = getVMList(true);
        for (int i = 0; i < vms.size(); i++) {
            vm = vms.get(i);
            if (vm != null && vm.id().equalsIgnoreCase(vmUuid)) {
                try {
                    return convertVm(vm, domains, clusters, hosts, manager);
                } catch (Exception e) {
                    manager.logException(e);
                }
            }
        }
        return null;
    }

    /**
     * Lists all templates in one request with no paging and converts each one with
     * convertTemplate; a template with no disk in a known domain gives null and is left out. A
     * conversion failure is logged and skipped, while a failure of the list call itself goes to
     * handleRhevException and returns whatever was collected.
     */
    @Override
    protected List<VirtualMachine> getTemplates(Map<String, RhevStorageDomain> domains, Map<String, RhevHost> hosts,
            RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError {
        List<VirtualMachine> retTemplates = new ArrayList<VirtualMachine>();
        try {
            // A missing templates service and a null template list both give an empty result
            // rather than an error.
            if (systemService.templatesService() == null)
                return retTemplates;
            List<Template> templates = systemService.templatesService().list().send().templates();
            if (templates == null)
                return retTemplates;

            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                try {
                    VirtualMachine cvm = convertTemplate(template, domains, manager);
                    if (cvm != null) {
                        retTemplates.add(cvm);
                        tlogger.debug4(cvm);
                    }
                } catch (Exception e) {
                    logger.debug("Could not convert template: " + e);
                    manager.logException(e);
                }
            }
        } catch (Exception e) {
            handleRhevException(e, "get templates");
        }
        return retTemplates;
    }

    /**
     * Fills retVmDisks with one DiskInfo for each VM disk whose first storage domain is in
     * domains. Returns SUPPORT_MODE_MISSING_DISKS if any disk's domain is unknown, otherwise
     * SUPPORT_MODE_YES. The VM service, its disk attachments, the followed Disk objects and the
     * VM's snapshots are fetched in four separate try blocks, so a failure that
     * handleRhevException absorbs leaves that one list empty and the later steps still run.
     */
    protected SupportMode getVmDisks(Vm vm, Map<String, RhevStorageDomain> domains, List<RhevM40.DiskInfo> retVmDisks)
            throws VirtualMachineManager.RefreshError {
        SupportMode mode = SupportMode.SUPPORT_MODE_YES;

        List<DiskAttachment> diskAtachements = new ArrayList<DiskAttachment>();
        VmService vmService = null;
        try {
            vmService = systemService.vmsService().vmService(vm.id());
        } catch (Exception e) {
            handleRhevException(e, "get vm");
        }
        try {
            if (vmService != null) {
                DiskAttachmentsService diskAttachmentsService = vmService.diskAttachmentsService();
                diskAtachements = diskAttachmentsService.list().send().attachments();
            }
        } catch (Exception e) {
            handleRhevException(e, "get vmDiskAttachments");
        }
        List<Disk> disks = new ArrayList<Disk>();
        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        try {
            for (DiskAttachment diskAttachment : diskAtachements) {
                // An attachment carries only a link to its disk; followLink fetches the full Disk
                // so that its name, image id and storage domains are available.
                Disk disk = conn.followLink(diskAttachment.disk());
                disks.add(disk);
            }
        } catch (Exception e) {
            handleRhevException(e, "get vmDisks");
        }
        try {
            if (vmService != null) {
                SnapshotsService snapshotService = vmService.snapshotsService();
                // Snapshots are fetched once per VM and shared by every disk below; getVMDiskFiles
                // picks out each disk's image in each snapshot.
                snapshots = snapshotService.list().send().snapshots();
            }
        } catch (Exception e) {
            handleRhevException(e, "get vmSnapshots");
        }

        for (int i = 0; i < disks.size(); i++) {
            Disk d = disks.get(i);
            List<StorageDomain> doms = d.storageDomains();
            // A disk with no storage domain is skipped silently and does not change the mode; only
            // a disk's first domain is used to place its files.
            if (doms.size() > 0) {
                assert doms.get(0) != null : "RhevM40::getVmDisks::StorageDomain is null";

                RhevStorageDomain domain = domains.get(doms.get(0).id());
                if (domain != null) {
                    RhevM40.DiskInfo info = getDiskInfo(d, domain);
                    getVMDiskFiles(d, snapshots, info.domain, info);
                    retVmDisks.add(info);
                } else {
                    // The disk is left out but the remaining disks are still collected, so a VM
                    // with two disks, one of them on an unknown domain, gives one DiskInfo and
                    // MISSING_DISKS.
                    mode = SupportMode.SUPPORT_MODE_MISSING_DISKS;
                }
            }
        }
        return mode;
    }

    /**
     * Works like getVmDisks but for a template: the disk attachments come from the template
     * itself, and each disk gets only its base image files because no snapshots are read.
     */
    protected SupportMode getTemplateDisks(Template template, Map<String, RhevStorageDomain> domains,
            List<RhevM40.DiskInfo> retTemplateDisks) throws VirtualMachineManager.RefreshError {
        SupportMode mode = SupportMode.SUPPORT_MODE_YES;
        String templateId = template.id();
        List<DiskAttachment> diskAttachments = new ArrayList<DiskAttachment>();
        try {
            // Calls conn.systemService() instead of using the cached systemService field; both
            // come from the same connection.
            TemplatesService templatesService = conn.systemService().templatesService();
            TemplateService templateService = templatesService.templateService(templateId);
            diskAttachments = templateService.get().send().template().diskAttachments();
        } catch (Exception e) {
            handleRhevException(e, "get templateDiskAttachements");
        }
        List<Disk> disks = new ArrayList<Disk>();
        try {
            for (DiskAttachment diskAttachment : diskAttachments) {
                disks.add(conn.followLink(diskAttachment.disk()));
            }
        } catch (Exception e) {
            handleRhevException(e, "get templateDisks");
        }

        for (int i = 0; i < disks.size(); i++) {
            Disk d = disks.get(i);
            List<StorageDomain> doms = d.storageDomains();
            if (doms.size() > 0) {
                assert doms.get(0) != null : "RhevM40::getTemplateDisks::StorageDomain is null";
                RhevStorageDomain domain = domains.get(doms.get(0).id());
                if (domain != null) {
                    RhevM40.DiskInfo info = getDiskInfo(d, domain);
                    getTemplateDiskFiles(d, info.domain, info);
                    retTemplateDisks.add(info);
                } else
                    mode = SupportMode.SUPPORT_MODE_MISSING_DISKS;
            }
        }
        return mode;
    }

    /**
     * Builds a DiskInfo from the disk's id and name and from the directory the domain computes for
     * that disk id. typeDescription is set to empty, and the file lists are filled afterwards by
     * getVMDiskFiles or getTemplateDiskFiles.
     */
    private RhevM40.DiskInfo getDiskInfo(Disk d, RhevStorageDomain domain) {
        RhevM40.DiskInfo info = new RhevM40.DiskInfo();
        info.rhevDisk = d;
        info.uuid = d.id();
        info.label = d.name();
        info.displayPath = domain.getDiskDirectory(d.id());
        info.typeDescription = "";
        info.domain = domain;

        return info;
    }

    /**
     * Exposes the shared connection; it is null after close or destroy, or when the instance came
     * from the test constructor.
     */
    @Override
    public Connection getApi() throws RhevException {
        return conn;
    }

    /**
     * Returns a new empty list on each call; convertVm uses it as the list that getVmDisks fills.
     */
    @Override
    public List<RhevM40.DiskInfo> getDisks() {
        return new ArrayList<RhevM40.DiskInfo>();
    }

    /**
     * Reads the OVF text from the VM's initialization configuration data. getVm lists VMs with
     * allContent true, while getVms lists them with false. A null initialization or configuration
     * raises NullPointerException here.
     */
    @Override
    public String getBasicConfigurationAsOvf(RhevVirtualMachine vm) throws Exception {
        logger.debug("Retrieving OVF configuration from server");
        Vm rhevVm = (Vm) vm.getRhevVM();
        Initialization initialization = rhevVm.initialization();
        Configuration configuration = initialization.configuration();
        String ovfString = configuration.data();
        logger.debug("OVF String = " + ovfString);
        return ovfString;
    }

    /**
     * Holds one converted VM or template: the raw SDK Vm and the DiskInfo list, alongside the
     * inherited fields that RhevVirtualMachine reads. It is an inner (non-static) class, so each
     * instance is created through a RhevM40 instance.
     */
    public class VmInfo extends RhevM.VmInfo {
        public Vm rhevVm;
        public List<RhevM40.DiskInfo> disks;

        @Override
        public Vm getVm() {
            return rhevVm;
        }

        @Override
        public List<RhevM40.DiskInfo> getDisks() {
            return disks;
        }

        /**
         * Renders this object as JSON for log output, using a DepthAwareGsonTypeAdapterFactory
         * built with 3 and the SkipPasswordsSerializationStrategy exclusion strategy; a new Gson
         * is built on every call.
         */
        @Override
        public String toString() {
            final Gson gson = new GsonBuilder()//
                    .registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))//
                    .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy())//
                    .create();
            return gson.toJson(this);

        }
    }

    /**
     * Per-disk record that pairs the SDK Disk with the inherited fields (uuid, label, domain, file
     * lists) filled by getDiskInfo and the file builders.
     */
    public class DiskInfo extends RhevM.DiskInfo {
        public Disk rhevDisk;

        @Override
        public Disk getDisk() {
            return rhevDisk;
        }

        /**
         * Uses the same JSON rendering as VmInfo.toString; it appears in tlogger dumps such as the
         * before and after DiskInfo lines.
         */
        @Override
        public String toString() {
            final Gson gson = new GsonBuilder()//
                    .registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))//
                    .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy())//
                    .create();
            return gson.toJson(this);
        }
    }

    /**
     * Extracts the HTTP status from an HttpResponseException; any other exception type gives null.
     */
    @Override
    protected Integer getStatusCode(Exception e) {
        if (e instanceof HttpResponseException) {
            HttpResponseException ex = (HttpResponseException) e;
            return ex.getStatusCode();

        } else {
            return null;
        }
    }

    /**
     * Builds a RhevVirtualMachine from an SDK Vm in this order: disks, then storage domains, host,
     * cluster, power state and snapshot flag. Returns null when no disk lands in a known domain,
     * which getVms and getVm treat as a VM to skip.
     */
    @SuppressWarnings("deprecation")
    VirtualMachine convertVm(Vm vm, Map<String, RhevStorageDomain> domains, Map<String, RhevCluster> clusters,
            Map<String, RhevHost> hosts, RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError,
            IncompleteVmException {
        RhevM40.VmInfo info = new RhevM40.VmInfo();
        info.disks = getDisks();
        info.storageDomains = new ArrayList<RhevStorageDomain>();
        info.rhevVm = vm;
        SupportMode supportMode = getVmDisks(vm, domains, info.disks);
        // An empty list here means either that the VM has no disks or that none of them sits in a
        // domain from the supplied map.
        if (info.disks.isEmpty()) {
            logger.debug("Vm " + vm.id() + " has no disks.");
            return null;
        }
        logger.debug("info.disks: " + info.disks.size());
        // Adds each distinct domain once, checked with contains, so two disks on the same domain
        // give a single entry.
        for (RhevM40.DiskInfo disk : info.disks) {
            if (info.storageDomains.contains(disk.domain) == false) {
                info.storageDomains.add(disk.domain);
            }
        }
        if (info.storageDomains.size() == 0) {
            // No storage domains implies no disks..so no vm
            return null;
        }
        info.name = vm.name();
        info.uuid = vm.id();
        info.template = false;
        String host = "";
        // The host name stays empty when the VM reports no host or its host id is not in the hosts
        // map.
        if (vm.host() != null) {
            RhevHost h = hosts.get(vm.host().id());
            if (h != null)
                host = h.name();
        }
        info.hostName = host;
        // The clusters map is keyed by cluster name, so the VM's cluster is found by scanning the
        // values for an id match that ignores case; if nothing matches, info.cluster is left
        // unset.
        if (vm.cluster() != null) {
            for (RhevCluster cluster : clusters.values()) {
                if (cluster.id().equalsIgnoreCase(vm.cluster().id())) {
                    info.cluster = cluster;
                }
            }
        }
        VmStatus s = vm.status();
        // Only the UP status maps to poweredOn; every other status, such as down or paused, is
        // reported as poweredOff.
        if (s.name().equalsIgnoreCase("UP")) {
            info.powerState = "poweredOn";
        } else {
            info.powerState = "poweredOff";
        }
        try {
            // True only when the VM lists more than one snapshot: a count of 2 gives true and a
            // count of 1 gives false. A null snapshot list throws inside the try and goes to
            // handleRhevException.
            info.hasRhevSnapshots = vm.snapshots().size() > 1;
        } catch (Exception e) {
            handleRhevException(e, "convert Vm");
        }
        info.typeDescription = vm.description();
        // rep keeps the SDK object's toString form.
        info.rep = vm.toString();
        info.supportMode = supportMode;

        return new RhevVirtualMachine(info, manager);
    }

    /**
     * Returns all data centers when datacenterId is blank, otherwise a list holding only that one,
     * which is empty if the lookup gives null. Returns null only when the data centers service is
     * null.
     */
    private List<DataCenter> getDataCenters(String datacenterId) throws VirtualMachineManager.RefreshError {
        DataCentersService dataCentersService = null;
        try {
            dataCentersService = systemService.dataCentersService();
        } catch (Exception e) {
            handleRhevException(e, "get dataCenterService");
        }
        List<DataCenter> dataCenters = new ArrayList<DataCenter>();
        try {
            if (dataCentersService == null)
                return null;

            if (StringUtils.isBlank(datacenterId)) {
                dataCenters = dataCentersService.list().send().dataCenters();
            } else {
                DataCenter datacenter = dataCentersService.dataCenterService(datacenterId).get().send().dataCenter();
                if (datacenter != null) {
                    dataCenters.add(datacenter);
                }
            }
        } catch (Exception e) {
            handleRhevException(e, "get dataCenters");
        }
        return dataCenters;
    }

    /**
     * Fetches every storage domain in the system in one request; if the request fails and
     * handleRhevException returns, the result is an empty list.
     */
    private List<StorageDomain> getStorageDomains() throws VirtualMachineManager.RefreshError {
        List<StorageDomain> sd = new ArrayList<StorageDomain>();
        try {
            StorageDomainsService sdsService = systemService.storageDomainsService();
            sd = sdsService.list().send().storageDomains();
        } catch (Exception e) {
            handleRhevException(e, "get storageDomains");
        }
        return sd;
    }

    /**
     * Builds the map from storage domain id to RhevStorageDomain for the domains that
     * isPelvemexStorage accepts, across the data centers getDataCenters returns. Local data
     * centers and those without an id are skipped with a message throttled to once a day. For each
     * data center, the inner loop stops at the first of a domain's data centers whose id matches.
     */
    @Override
    public Map<String, RhevStorageDomain> getDomains(String datacenterId) throws VirtualMachineManager.RefreshError {
        Map<String, RhevStorageDomain> retDomains = new HashMap<String, RhevStorageDomain>();

        List<DataCenter> dataCenters = new ArrayList<DataCenter>();
        try {
            dataCenters = getDataCenters(datacenterId);
        } catch (Exception e) {
            handleRhevException(e, "get dataCenters");
        }

        try {
            // Get Storage Domains first
            List<StorageDomain> sd = getStorageDomains();
            // Storage domains are listed once and reused for every data center below.
            for (DataCenter dataCenter : dataCenters) {
                boolean dcIsLocal = dataCenter.local();
                String dcId = dataCenter.id();
                String dcName = dataCenter.name();
                StorageFormat dcStorageFormat = getStorageFormat(dataCenter);
                String dcHref = dataCenter.href();
                String message = String.format("Datacenter(id=%s,name=%s,isLocal=%s,storageFormat=%s,href=%s)", dcId,
                        dcName, dcIsLocal, dcStorageFormat, dcHref);

                logger.debug(message);
                logger.debug(Util.convertObjectToJson(dataCenter));
                // Local data centers are skipped here, so their domains never reach
                // isPelvemexStorage.
                if (dcIsLocal || dcId == null) {
                    LogThrottler.logDaily(Log.Message.STORAGE_TYPE_LOCAL_NOT_SUPPORTED, dcId, dcIsLocal, message);
                    continue;
                }

                // A storage domain attached to several data centers is tested once for each
                // matching data center, and a later acceptance replaces the earlier map entry
                // under the same id.
                for (StorageDomain storage : sd) {
                    for (DataCenter d : storage.dataCenters()) {
                        if (d.id().equalsIgnoreCase(dcId)) {
                            String id = storage.id();
                            String name = storage.name();
                            StorageFormat version = getStorageFormat(storage);
                            StorageDomainType storageDomainType = storage.type();
                            HostStorage s = storage.storage();
                            // Address, path and type come from the domain's HostStorage;
                            // isPelvemexStorage rejects blank values.
                            String addr = s.address();
                            String path = s.path();
                            StorageType storageType = s.type();
                            logger.debug(storage);
                            String storageDomainMessage = String
                                    .format("StorageDomain(id=%s,name=%s,addr=%s,path=%s,storageDomainType=%s,version=%s,storageType=%s)",
                                            id, name, addr, path, storageDomainType, version, storageType);
                            logger.debug(storageDomainMessage);
                            // isPelvemexStorage adds qualifying domains to retDomains as a side
                            // effect. The boolean it returns is only logged here.
                            boolean isPelvemexStorage = isPelvemexStorage(retDomains, dataCenter, id, name, version, addr,
                                    path, storageDomainType, storageType, storageDomainMessage);
                            logger.debug("isPelvemexStorage: " + isPelvemexStorage);
                            logger.debug(Util.convertObjectToJson(storage));

                            // Stops scanning this domain's data centers after the first match, so
                            // each pair of data center and domain is evaluated once.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            handleRhevException(e, "get storageDomains");
        }

        return retDomains;
    }

    /**
     * Decides whether a storage domain can be used and, if so, stores it in retDomains under its
     * id. With a log throttled to once a day, it rejects any domain missing its id, name, address
     * or path, and any whose storage type is blank or fails isNfs. Of the rest, only domains that
     * are on the appliance and supported are stored and return true. A domain on the appliance
     * whose type is supported but whose version is not is logged. All other cases return false
     * without a log.
     */
    protected boolean isPelvemexStorage(Map<String, RhevStorageDomain> retDomains, DataCenter dataCenter, String id,
            String name, StorageFormat version, String addr, String path, StorageDomainType storageDomainType,
            StorageType storageType, String storageDomainMessage) {

        if (StringUtils.isBlank(id) || StringUtils.isBlank(name) || StringUtils.isBlank(addr)
                || StringUtils.isBlank(path)) {
            LogThrottler.logDaily(Log.Message.RHEVM_STORAGE_DOMAIN_MISSING_INFO, storageDomainMessage);
            return false;
        }

        if (StringUtils.isBlank(storageType.value()) || !isNfs(storageType.value())) {
            LogThrottler.logDaily(Log.Message.STORAGE_DOMAIN_TYPE_NOT_SUPPORTED, id, storageType, storageDomainMessage);
            return false;
        }

        RhevStorageDomain dom = new RhevStorageDomain(id, name, addr, path, storageDomainType, version,
                dataCenter.id(), ipAddressProvider);
        if (dom.isOnAppliance()) {
            if (dom.supported()) {
                retDomains.put(id, dom);
                return true;
            } else if (dom.isTypeSupported() && !dom.isVersionSupported()) {
                LogThrottler.logDaily(Log.Message.STORAGE_FORMAT_VERSION_NOT_SUPPORTED, dom.getId(), dom.version());
            }
        }
        return false;
    }

    /**
     * Maps every data center id to a RhevDatacenter holding its name, its storage format (or the
     * fallback from getStorageFormat) and the name of its version object. Unlike getDomains and
     * getClusters, this always lists every data center, local ones included.
     */
    @Override
    public Map<String, RhevDatacenter> getDatacenters() throws VirtualMachineManager.RefreshError {
        Map<String, RhevDatacenter> retDataCenters = new HashMap<>();

        List<DataCenter> dataCenters = new ArrayList<DataCenter>();
        try {
            DataCentersService dataCentersService = systemService.dataCentersService();
            dataCenters = dataCentersService.list().send().dataCenters();
        } catch (Exception e) {
            handleRhevException(e, "get dataCenters");
        }
        // Guards against a null list from the SDK, giving an empty map.
        if (dataCenters != null) {
            for (DataCenter datacenter : dataCenters) {
                RhevDatacenter rhevDatacenter = new RhevDatacenter(datacenter.id(), datacenter.name(),
                        getStorageFormat(datacenter), datacenter.version().name());
                retDataCenters.put(datacenter.id(), rhevDatacenter);
            }
        }

        return retDataCenters;
    }

    /**
     * Returns every host keyed by host id. Hosts are paged the way VMs are, with "page N" queries
     * of up to 100 hosts and case-insensitive search, stopping at the first empty page; for
     * example, 230 hosts need pages 1 to 4, the fourth being empty.
     */
    @Override
    public Map<String, RhevHost> getHosts() throws VirtualMachineManager.RefreshError {
        Map<String, RhevHost> retHosts = new HashMap<String, RhevHost>();
        HostsService hostsService = null;
        try {
            hostsService = systemService.hostsService();
        } catch (Exception e) {
            handleRhevException(e, "get hostsService");
        }
        List<Host> hosts = new ArrayList<Host>();
        int page = 1;
        while (true) {
            String query = "page " + String.valueOf(page);
            List<Host> tempHosts = new ArrayList<Host>();
            try {
                if (hostsService != null)
                    tempHosts = hostsService.list().search(query).max(100).caseSensitive(false).send().hosts();
            } catch (Exception e) {
                // If handleRhevException returns, the page stays empty and paging ends with the
                // hosts collected so far.
                handleRhevException(e, "get hosts");
            }
            if (!CollectionUtils.isNotEmpty(tempHosts)) {
                break;
            } else {
                hosts.addAll(tempHosts);
                page++;
            }
        }

        for (int i = 0; i < hosts.size(); i++) {
            Host h = hosts.get(i);
            String name = h.name();
            String id = h.id();
            // osVersion stays null when the host reports no OS or no OS version; otherwise it
            // holds the full version string.
            String osVersion = null;
            if (h.os() != null && h.os().version() != null)
                osVersion = h.os().version().fullVersion();
            // Requires each host to have a cluster, since h.cluster() is dereferenced directly.
            retHosts.put(id, new RhevHost(id, name, h.cluster().id(), h.address(), osVersion));
        }
        return retHosts;
    }

    /**
     * Returns the clusters of the requested data center, or of all data centers when datacenterId
     * is blank, keyed by cluster name rather than by id. Each cluster gets a path of the form
     * /dataCenterName/clusterName, for example /Default/Prod for cluster Prod in data center
     * Default. Clusters without a data center are skipped, and two clusters with the same name in
     * different data centers leave only the one seen last.
     */
    @Override
    public Map<String, RhevCluster> getClusters(String datacenterId) throws VirtualMachineManager.RefreshError {
        logger.debug("getClusters()");
        Map<String, RhevCluster> retClusters = new HashMap<String, RhevCluster>();
        try {
            List<Cluster> clusters = systemService.clustersService().list().send().clusters();
            // All clusters are listed once and then matched to each data center by id, ignoring
            // case.
            List<DataCenter> dataCenters = getDataCenters(datacenterId);
            for (DataCenter dataCenter : dataCenters) {
                for (Cluster cluster : clusters) {

                    if (cluster.dataCenter() != null && cluster.dataCenter().id().equalsIgnoreCase(dataCenter.id())) {
                        String path = String.format("/%s/%s", dataCenter.name(), cluster.name());
                        RhevCluster rhevCluster = new RhevCluster(cluster.id(), cluster.name(), path, dataCenter.id());
                        logger.debug("Adding RHEV cluster " + rhevCluster);
                        retClusters.put(cluster.name(), rhevCluster);
                    }
                }
            }
        } catch (Exception e) {
            handleRhevException(e, "get clusters");
        }

        return retClusters;
    }

    /**
     * Fills the three file lists in info for a VM disk, using the VM's snapshots. The active
     * snapshot contributes the base image (disk.imageId()), and every other snapshot that includes
     * this disk contributes the image id recorded in that snapshot. Each image adds a data file
     * and a metadata file: files gets both, dataFiles the data file and configFiles the metadata
     * file. For example, an active snapshot plus two older snapshots holding the disk give six
     * entries in files and three in each of the other lists.
     */
    private void getVMDiskFiles(Disk disk, List<Snapshot> snapshots, RhevStorageDomain domain, RhevM.DiskInfo info)
            throws VirtualMachineManager.RefreshError {
        // A null argument logs a warning and returns before the lists are assigned, leaving the
        // file lists in info as they were.
        if (disk == null) {
            logger.warn("disk is null.");
            return;
        }
        if (snapshots == null) {
            logger.warn("snapshots is null.");
            return;
        }
        if (domain == null) {
            logger.warn("domain is null.");
            return;
        }
        if (info == null) {
            logger.warn("info is null.");
            return;
        }

        // The lists are new on each call, so calling this twice for the same info does not pile up
        // duplicates.
        info.files = new ArrayList<VirtualMachineFile>();
        info.dataFiles = new ArrayList<VirtualMachineFile>();
        info.configFiles = new ArrayList<VirtualMachineFile>();

        tlogger.debug("Disk: " + disk.id() + ", " + disk.name());
        tlogger.debug3("DiskInfo (before): " + info);
        tlogger.debug3("Storage domain: " + domain);

        // The active snapshot maps to the base disk image; other snapshots map to their own image of this disk.
        for (int i = 0; i < snapshots.size(); i++) {
            Snapshot snap = snapshots.get(i);
            if (snap == null) {
                logger.warn("snap is null at pos: " + i);
                continue;
            }
            tlogger.debug("snapshotType: " + snap.snapshotType());
            // isActive decides from the snapshot type name whether this snapshot is the live
            // state; a snapshot without a type is handled as a regular snapshot.
            if (snap.snapshotType() != null && isActive(snap.snapshotType().name())) {
                tlogger.debug3("base disk: " + disk.id() + ", " + disk.imageId());
                VmFileFlags.Type type = RhevVirtualMachineFile.BaseDiskFile;
                String path = domain.getDiskFilePath(disk.id(), disk.imageId());
                String metaPath = domain.getDiskMetadataFilePath(disk.id(), disk.imageId());
                VirtualMachineFile data = new RhevVirtualMachineFile(path, type, VmPelvemexUuid.getFileId(path));
                VirtualMachineFile metadata = new RhevVirtualMachineFile(metaPath,
                        RhevVirtualMachineFile.DiskMetadataFile, VmPelvemexUuid.getFileId(metaPath));
                info.files.add(data);
                info.files.add(metadata);
                info.dataFiles.add(data);
                info.configFiles.add(metadata);

                continue;
            }

            tlogger.debug3("snap.diskAttachments()");
            List<Disk> snapDisks = new ArrayList<Disk>();
            try {
                // Snapshot disk attachments are links; each one is followed to a full Disk so that
                // its id and imageId can be compared.
                List<DiskAttachment> snapDiskAttachements = snap.diskAttachments();
                if (snapDiskAttachements != null) {
                    for (DiskAttachment diskAttachment : snapDiskAttachements) {
                        snapDisks.add(conn.followLink(diskAttachment.disk()));

                        tlogger.debug3("snap.diskAttachments(): " + diskAttachment.disk().id() + ", "
                                + diskAttachment.disk().imageId());
                    }
                } else {
                    logger.debug("snapDiskAttachements is null.");
                }
            } catch (Exception e) {
                // A failure while following links goes to handleRhevException; if that returns,
                // the disks gathered before the failure are still searched.
                handleRhevException(e, "get vMDiskFiles");
            }

            Disk snapDisk = null;
            // Matches the snapshot's disk to the current disk by id, ignoring case; a snapshot
            // that does not include this disk adds no files.
            for (int j = 0; j < snapDisks.size(); j++) {
                if (snapDisks.get(j).id().equalsIgnoreCase(disk.id())) {
                    snapDisk = snapDisks.get(j);
                    break;
                }
            }
            if (snapDisk != null) {
                VmFileFlags.Type type = RhevVirtualMachineFile.SnapshotDiskFile;
                // The path combines the disk id with the snapshot's image id, so each snapshot
                // points at its own image on the domain.
                String path = domain.getDiskFilePath(disk.id(), snapDisk.imageId());
                String metaPath = domain.getDiskMetadataFilePath(disk.id(), snapDisk.imageId());
                VirtualMachineFile data = new RhevVirtualMachineFile(path, type, VmPelvemexUuid.getFileId(path));
                VirtualMachineFile metadata = new RhevVirtualMachineFile(metaPath,
                        RhevVirtualMachineFile.DiskMetadataFile, VmPelvemexUuid.getFileId(metaPath));
                info.files.add(data);
                info.files.add(metadata);
                info.dataFiles.add(data);
                info.configFiles.add(metadata);
            }
        }
        tlogger.debug("DiskInfo (after): " + info);
    }

    /**
     * A template disk is given a single image: only the base image and its metadata are added, one
     * entry each in dataFiles and configFiles and two in files. All arguments must be non-null.
     */
    private void getTemplateDiskFiles(Disk disk, RhevStorageDomain domain, RhevM40.DiskInfo info)
            throws VirtualMachineManager.RefreshError {
        info.files = new ArrayList<VirtualMachineFile>();
        info.dataFiles = new ArrayList<VirtualMachineFile>();
        info.configFiles = new ArrayList<VirtualMachineFile>();

        // prefer to use the base disk.image(id)
        VmFileFlags.Type type = RhevVirtualMachineFile.BaseDiskFile;
        // The domain derives the path and the metadata path from the disk id and the disk's
        // current image id.
        String path = domain.getDiskFilePath(disk.id(), disk.imageId());
        String metaPath = domain.getDiskMetadataFilePath(disk.id(), disk.imageId());
        VirtualMachineFile data = new RhevVirtualMachineFile(path, type, VmPelvemexUuid.getFileId(path));
        VirtualMachineFile metadata = new RhevVirtualMachineFile(metaPath,
                RhevVirtualMachineFile.DiskMetadataFile, VmPelvemexUuid.getFileId(metaPath));
        info.files.add(data);
        info.files.add(metadata);
        info.dataFiles.add(data);
        info.configFiles.add(metadata);

        tlogger.debug2("DiskInfo (after): " + info);
    }

    /**
     * Fetches the VM by uuid and reads its cpu.current.hypervisor statistic, multiplied by 1000
     * into cpuUsage; a datum of 7 gives 7000. If that statistic is absent, cpuUsage keeps its
     * default. Any failure, including an unknown VM, is wrapped in ProcessingError.
     */
    @Override
    public VirtualMachine.VmStats getVmStats(String uuid) throws VirtualMachineManager.RefreshError {
        Vm vm = null;
        VirtualMachine.VmStats stats = new VirtualMachine.VmStats();
        try {
            VmsService vmsService = systemService.vmsService();
            VmService vmService = vmsService.vmService(uuid);
            vm = vmService.get().send().vm();
            List<Statistic> vmstats = vm.statistics();
            for (Statistic s : vmstats) {
                if ("cpu.current.hypervisor".equals(s.name())) {
                    // Only the first value is read; an empty value list throws and is wrapped by
                    // the catch below.
                    stats.cpuUsage = s.values().get(0).datum().longValue() * 1000;

                }
            }
        } catch (Exception e) {
            throw new VirtualMachineManager.ProcessingError("Error getting vm stats", e);
        }
        return stats;
    }

    /**
     * Finds the VM's attached disk with the given id, ignoring case, and converts four statistics
     * from it; returns null if the VM has no such disk. The method is synchronized, so calls on
     * one instance run one at a time. Any failure is wrapped in ProcessingError.
     */
    @Override
    public synchronized VirtualDisk.DiskStats getDiskStats(String vmUuid, String diskUuid)
            throws VirtualMachineManager.RefreshError {
        VirtualDisk.DiskStats stats = new VirtualDisk.DiskStats();
        Disk disk = null;
        try {
            VmsService vmsService = systemService.vmsService();
            VmService vmService = vmsService.vmService(vmUuid);
            DiskAttachmentsService diskAttachmentsService = vmService.diskAttachmentsService();
            List<DiskAttachment> diskAttachments = diskAttachmentsService.list().send().attachments();
            for (DiskAttachment diskAttachment : diskAttachments) {
                Disk temp = conn.followLink(diskAttachment.disk());
                if (StringUtils.equalsIgnoreCase(temp.id(), diskUuid)) {
                    disk = temp;
                    break;
                }
            }
            if (disk == null) {
                return null;
            }
            List<Statistic> dstats = disk.statistics();
            for (Statistic s : dstats) {
                // Read and write throughput are divided by 1024, so a datum of 204800 gives 200
                // KBps. Latency data are multiplied by 1,000,000 and truncated to int, so 0.004
                // becomes 4000.
                if ("data.current.write".equals(s.name())) {
                    long val = s.values().get(0).datum().longValue();
                    stats.writeKBps = val / 1024;
                } else if ("data.current.read".equals(s.name())) {
                    long val = s.values().get(0).datum().longValue();
                    stats.readKBps = val / 1024;
                } else if ("disk.write.latency".equals(s.name())) {
                    double val = s.values().get(0).datum().doubleValue();
                    stats.writeLatency = (int) (val * 1000 * 1000);
                } else if ("disk.read.latency".equals(s.name())) {
                    double val = s.values().get(0).datum().doubleValue();
                    stats.readLatency = (int) (val * 1000 * 1000);
                }
            }
            // Operation counts are estimated from throughput as one operation per 8 KB, so 200
            // KBps gives 25 ops. A missing statistic leaves its field at the DiskStats default,
            // and the estimates follow from that value.
            stats.readOps = stats.readKBps / 8;
            stats.writeOps = stats.writeKBps / 8;
            // Scale the per-operation latency by the number of operations.
            stats.readLatency *= stats.readOps;
            // With the figures above, a per-operation latency of 4000 and 25 write ops give a
            // writeLatency of 100000; this is int arithmetic, so very large products wrap around.
            stats.writeLatency *= stats.writeOps;
        } catch (Exception e) {
            throw new VirtualMachineManager.ProcessingError("Error getting vm stats", e);
        }
        return stats;
    }

    /**
     * Builds a RhevVirtualMachine for a template from its disks (via getTemplateDisks), one
     * storage domain taken from the first disk, an empty host name and no snapshots. Returns null
     * when no template disk lies in a known domain.
     */
    protected VirtualMachine convertTemplate(Template template, Map<String, RhevStorageDomain> domains,
            RhevVirtualMachineManager manager) throws VirtualMachineManager.RefreshError, IncompleteVmException {
        RhevM40.VmInfo info = new RhevM40.VmInfo();
        info.disks = new ArrayList<RhevM40.DiskInfo>();
        // A template is not a Vm, so no Vm object is attached.
        info.rhevVm = null;
        SupportMode supportMode = getTemplateDisks(template, domains, info.disks);
        // use the storage domain of the first template disk
        RhevStorageDomain dom = null;
        // Each DiskInfo holds the non-null domain it was built with, so dom is null only when the
        // disk list is empty.
        if (info.disks.size() > 0) {
            dom = info.disks.get(0).domain;
        }

        if (dom == null) {
            return null;
        }
        info.name = template.name();
        info.uuid = template.id();
        info.template = true;
        info.hostName = "";
        TemplateStatus s = template.status();
        // Applies the same UP test as convertVm, here to the template status.
        if (s.name().equalsIgnoreCase("UP")) {
            info.powerState = "poweredOn";
        } else {
            info.powerState = "poweredOff";
        }
        // Templates are treated as having no snapshots.
        info.hasRhevSnapshots = false;
        info.typeDescription = template.description();
        info.rep = template.toString();
        info.supportMode = supportMode;
        info.storageDomains = new ArrayList<RhevStorageDomain>();
        info.storageDomains.add(dom);

        return new RhevVirtualMachine(info, manager);
    }

    /**
     * Lists the VM's permissions and resolves each one to a role plus either a user or a group.
     * Roles, users and groups are listed in full once, and only if the VM has any permission, then
     * searched in order by id to get their names. A permission without a role id, or with neither
     * a user id nor a group id, stops with RhevException. Other failures are logged and wrapped in
     * RhevException, while a RhevException passes through unchanged.
     */
    @Override
    protected List<RhevVmPermission> getPermissions(RhevVirtualMachine vm) throws RhevException {
        assert vm != null : "getPermissions: vm is null";

        List<RhevVmPermission> rhevVmPermissions = Lists.newArrayList();

        VmService vmService = null;

        try {
            RolesService rolesService = systemService.rolesService();
            UsersService usersService = systemService.usersService();
            GroupsService groupService = systemService.groupsService();

            Vm rhevVm = (Vm) vm.getRhevVM();
            vmService = systemService.vmsService().vmService(rhevVm.id());

            List<Permission> vmPermissions = vmService.permissionsService().list().send().permissions();

            // No permissions means an empty result and no further requests.
            if (CollectionUtils.isNotEmpty(vmPermissions)) {
                // Get all the roles, users and groups objects in the system.
                List<Role> roles = rolesService.list().send().roles();
                List<User> users = usersService.list().send().users();
                List<Group> groups = groupService.list().send().groups();

                assert (roles != null) : "roles is null";
                assert (users != null) : "users is null";
                assert (groups != null) : "groups is null";

                for (Permission vmPermission : vmPermissions) {
                    Role role = vmPermission.role();
                    User user = vmPermission.user();
                    Group group = vmPermission.group();

                    if ((role == null) || (!role.idPresent())) {
                        logger.error("Role info of permission is missing for VM " + vm.name());
                        throw new RhevException("Role info of permission is missing for VM " + vm.name());
                    }

                    // Look up the full role object.
                    for (Role r : roles) {
                        // If no listed role has this id, the partial role from the permission is
                        // kept, and its name may be missing.
                        if (StringUtils.equals(r.id(), role.id())) {
                            role = r;
                            break;
                        }
                    }

                    RhevRole rhevRole = new RhevRole(role.id(), role.name());

                    // When a permission carries both a user id and a group id, the user id is
                    // used.
                    if ((user != null) && (user.idPresent())) {
                        // Look up the full user object.
                        for (User u : users) {
                            if (StringUtils.equals(u.id(), user.id())) {
                                user = u;
                                break;
                            }
                        }

                        RhevUser rhevUser = new RhevUser(user.id(), user.name());

                        rhevVmPermissions.add(new RhevVmPermission(rhevRole, rhevUser));
                    } else if ((group != null) && (group.idPresent())) {
                        // Look up the full group object.
                        for (Group g : groups) {
                            if (StringUtils.equals(g.id(), group.id())) {
                                group = g;
                                break;
                            }
                        }

                        RhevGroup rhevGroup = new RhevGroup(group.id(), group.name());

                        rhevVmPermissions.add(new RhevVmPermission(rhevRole, rhevGroup));
                    } else {
                        logger.error("User/Group info of permission is missing for VM " + vm.name());
                        throw new RhevException("User/Group info of permission is missing for VM " + vm.name());
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof RhevException) {
                throw (RhevException) e;
            } else {
                logger.error("Get permissions of VM " + vm.name() + " failed:" + Log.backtrace(e));
                throw new RhevException("Get permissions of VM " + vm.name() + " failed.", e);
            }
        }

        return rhevVmPermissions;
    }

    /**
     * Closes the session only if it is open, then clears conn, and catches any Throwable from
     * close, so calling it again or during teardown does not pass close errors on.
     */
    @Override
    public void destroy() {
        try {
            if (conn != null) {
                logger.debug(String.format(RhevM.RHEV_DESTROY_SESSION_LOG, conn.hashCode()));
                conn.close();
                conn = null;
            }
        } catch (Throwable ignore) {
            logger.debug(Log.backtrace(ignore));
        }
    }

    /**
     * Returns the data center's storage format or, when it has none, the first non-null format
     * among its storage domains, found through the StorageDomain overload. Returns null if dc is
     * null or no format is found.
     */
    private StorageFormat getStorageFormat(DataCenter dc) {
        StorageFormat sf = null;

        if (dc != null) {
            sf = dc.storageFormat();
            if (sf == null) {
                List<StorageDomain> sDomains = dc.storageDomains();
                if (!CollectionUtils.isEmpty(sDomains)) {
                    for (StorageDomain sd : sDomains) {
                        sf = getStorageFormat(sd);
                        if (sf != null) {
                            break;
                        }
                    }
                }
            }
        }

        return sf;
    }

    /**
     * Returns the domain's storage format or, when it has none, the result of
     * StorageFormat.fromValue on the name of the domain's NFS version. Returns null when neither
     * is available.
     */
    private StorageFormat getStorageFormat(StorageDomain sd) {
        StorageFormat sf = null;

        if (sd != null) {
            sf = sd.storageFormat();
            if (sf == null && sd.storage() != null) {
                NfsVersion nfsV = sd.storage().nfsVersion();
                if (nfsV != null) {
                    sf = StorageFormat.fromValue(nfsV.name());
                }
            }
        }

        return sf;
    }

}
