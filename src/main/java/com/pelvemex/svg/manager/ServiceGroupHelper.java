package com.pelvemex.svg.manager;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.svg.manager.capability.ServiceGroupCapabilityManager;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.syncrepl.SyncReplErrorInfoHelper;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.PelvemexVirtualMachine;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.synthetic.SnapshotVirtualMachineManager;
import com.pelvemex.vm.synthetic.SnapshotVm;
import com.pelvemex.vm.synthetic.SyntheticVm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class contains general purpose static helper methods for service groups.
 */
public class ServiceGroupHelper {

    protected static PelvemexDebugLogger tlogger = PelvemexDebugLogger.getLogger("svg");

    /**
     * Get the IP address string for the cluster IP, if this service group is a syncrepl service group.
     * Otherwise, null is returned.
     * @param svg
     * @return IP address string.
     */
    public static String getClusterIp(ServiceGroup svg) {
        if (svg.getSyncReplConfig() != null && svg.getSyncReplConfig().getClusterIpConfig() != null) {
            String clusterIp = svg.getSyncReplConfig().getClusterIpConfig().getIpAddress();
            // The assertion is checked only when assertions are enabled. Otherwise an empty
            // address can be returned.
            assert (!Strings.isNullOrEmpty(clusterIp)) : "Cluster IP is null or empty from " + svg.getId();
            return clusterIp;
        }
        return null;
    }

    /**
     * Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     * Clients shall not access the internal data structure of SyncReplError.
     * @param svgId service group ID
     * @param svgName service group name
     * @param fsState
     */
    public static SyncReplError adaptSyncReplError (String svgId, String svgName, SyncReplGetStateInfo fsState) {
        // The numeric error code is stored in its decimal string form.
        return new SyncReplError(svgId, svgName, Integer.toString(fsState.getReplErrorNumber()), fsState.getReplErrorName(),
                fsState.getReplErrorDescription(), fsState.getReplErrorDetailDescription(), fsState.getReplErrorText());
    }

    /** Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     *  Clients shall not access the internal data structure of SyncReplError.
     * @param sgId service group ID
     * @param sgName service group name
     * @param errorCode
     */
    public static SyncReplError adaptSyncReplError (String sgId, String sgName, SyncReplErrorCode errorCode) {
        // Name and descriptions are looked up from the error code through the shared helper
        // instance.
        SyncReplErrorInfoHelper errorHelper = SyncReplErrorInfoHelper.getInstance();
        return adaptSyncReplError(sgId, sgName, errorCode,
                errorHelper.getErrorName(errorCode), errorHelper.getErrorDescription(errorCode), errorHelper.getDetailedErrorDescription(errorCode));
    }

    /** Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     *  Clients shall not access the internal data structure of SyncReplError.
     *
     * @param sg
     * @param errorCode - if null, it will construct a new SyncReplError
     * @param state
     */
    public static SyncReplError adaptSyncReplError (ServiceGroup sg, SyncReplErrorCode errorCode, SyncReplConfigState state) {
        // An error already recorded in the state takes precedence, and errorCode is then ignored.
        if (state != null && state.getError() != null) {
            return state.getError();
        }
        // A null error code is reported as SyncReplErrFailed.
        String normalizedErrorCode = errorCode == null ? SyncReplErrorCode.SyncReplErrFailed.name() : errorCode.name();
        return new SyncReplError(sg.getId(), sg.getName(), normalizedErrorCode);
    }

    /** Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     *  Clients shall not access the internal data structure of SyncReplError.
     * @param sg
     * @param errorCode
     * @param errorName
     * @param errorDescription
     * @param errorDetailedDescription
     */
    public static SyncReplError adaptSyncReplError (ServiceGroup sg, SyncReplErrorCode errorCode,
            String errorName, String errorDescription, String errorDetailedDescription) {
        // The group may be null, leaving ID and name null, but errorCode must be non-null because
        // name() is called on it.
        return new SyncReplError(sg == null ? null: sg.getId(),
                sg == null ? null : sg.getName(), errorCode.name(), errorName, errorDescription, errorDetailedDescription, null);
    }

    /** Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     *  Clients shall not access the internal data structure of SyncReplError.
     * @param sgId
     * @param sgName
     * @param errorCode
     * @param errorName
     * @param errorDescription
     * @param errorDetailedDescription
     */
    public static SyncReplError adaptSyncReplError (String sgId, String sgName, SyncReplErrorCode errorCode,
            String errorName, String errorDescription, String errorDetailedDescription) {
        // errorCode must be non-null because name() is called on it.
        return new SyncReplError(sgId, sgName, errorCode.name(), errorName, errorDescription, errorDetailedDescription, null);
    }

    /** Adaptors to convert to a client-easy-to-consume version of SyncRepl error.
     *  Clients shall not access the internal data structure of SyncReplError.
     * @param sg
     * @param errorCode
     */
    public static SyncReplError adaptSyncReplError (ServiceGroup sg, SyncReplErrorCode errorCode) {
        // Name and descriptions come from the shared helper. The group may be null, as the
        // delegate handles that.
        SyncReplErrorInfoHelper errorHelper = SyncReplErrorInfoHelper.getInstance();
        return adaptSyncReplError(sg, errorCode,
                errorHelper.getErrorName(errorCode), errorHelper.getErrorDescription(errorCode), errorHelper.getDetailedErrorDescription(errorCode));
    }

    /**
     * Returns true if the given subdirectory path belongs to a SyncRepl service group which is in secondary SyncRepl role.
     *
     * @param subdir subdirectory
     * @return true if the given subdirectory belongs to a secondary SyncRepl service group.
     */
    public static boolean isSyncReplSecondary(String subdir) {
        if (StringUtils.isNotBlank(subdir)) {
            SyncReplConfigState syncReplState = ServiceGroupManagerImpl.getInstance().getSyncReplStateForSubmount(subdir);
            // A submount with no SyncRepl state makes both isSyncReplSecondary and
            // isSyncReplPrimary return false. Negating one does not give the other.
            if (syncReplState != null && !syncReplState.getIsPrimary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given subdirectory path belongs to a SyncRepl service group which is in primary SyncRepl role.
     *
     * @param subdir subdirectory
     * @return true if the given subdirectory belongs to a primary SyncRepl service group.
     */
    public static boolean isSyncReplPrimary(String subdir) {
        if (StringUtils.isNotBlank(subdir)) {
            SyncReplConfigState syncReplState = ServiceGroupManagerImpl.getInstance().getSyncReplStateForSubmount(subdir);
            // Null or blank subdirs, and subdirs without SyncRepl state, report false.
            if (syncReplState != null) {
                return syncReplState.getIsPrimary();
            }
        }
        return false;
    }

    /**
     * Returns the SyncRepl service group which controls that pelvemex VM entry will return.
     *
     * @param serviceGroups all SL or SR service groups
     * @param vm pelvemex vm entry
     * @return
     */
    public static ServiceGroup getSyncReplServiceGroup(Collection<ServiceGroup> serviceGroups, VirtualMachine vm) {
        if (serviceGroups == null || vm == null) {
            return null;
        }

        // The first SyncRepl group in iteration order whose submount rule matches wins.
        for (ServiceGroup svg : serviceGroups) {
            if (svg.getSyncReplConfig() != null) {
                // This cast assumes every group with a SyncRepl config is a GenericServiceGroup,
                // and a ClassCastException follows otherwise.
                GenericServiceGroup gsg = (GenericServiceGroup) svg;
                ServiceGroupRules rules = gsg.getServiceGroupRules();

                // Service group type cannot be service level here.
                if (rules instanceof SubmountBasedRule) {
                    String ruleSubmount = ((SubmountBasedRule) rules).getSubmount();
                    assert (StringUtils.isNotBlank(ruleSubmount)) : "ruleSubmount is null or empty";
                    if (isServiceGroupSubmountMatch(ruleSubmount, vm)) {
                        return svg;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns whether the service group supports SyncRepl v2 version.
     * @param svg
     * @return
     */
    public static boolean isUpgradedSyncReplServiceGroup(ServiceGroup svg) {
        SyncReplConfig syncReplConfig = svg.getSyncReplConfig();
        if (syncReplConfig != null) {
            // A missing config, or any version other than SYNC_REPL_V2, reports false.
            return PersistedSyncReplConfig.SyncReplVersion.SYNC_REPL_V2 == syncReplConfig.getVersion();
        }
        return false;
    }

    /**
     * Get datastore assoicated with the provided sync repl service group.
     * @param sg
     * @return the datastore UUID of sync_repl service group, or null if the group or its SyncRepl config is missing.
     */
    public static String getSyncReplDataStoreId(GenericServiceGroup sg) {
        if (sg == null) {
            return null;
        }

        SyncReplConfig syncReplConfig = sg.getSyncReplConfig();
        if (syncReplConfig == null) {
            return null;
        }
        // The datastore UUID is taken from the config's file system value.
        return syncReplConfig.getDatastoreUuidFromFs();
     }

    /**
     * Returns true if the service group submount matches the virtual machine's information.
     *
     * The logic to match the virtual machine to a service group is as follows:
     *      1. one of the virtual machine's datastores need to match the specified service group configuration submount
     *      2. for a deleted vm, its sync repl id has to be valid and its sync repl submount need to match
     *
     * @param serviceGroupSubmount submount of the service group specified by service groups config (or of the synthetic source vm)
     * @param vm the virtual machine information of the vm
     * @return true if this vm is contained in the rules of this service group.
     */
    public static boolean isServiceGroupSubmountMatch(String serviceGroupSubmount, VirtualMachine vm) {
        // The single submount is wrapped in a set so both overloads share one matching path.
        return isServiceGroupSubmountMatch(Sets.newHashSet(serviceGroupSubmount), vm);
    }

    public static boolean isServiceGroupSubmountMatch(Collection<String> serviceGroupSubmounts, VirtualMachine vm) {
        // An empty submount set or a null VM never matches.
        if (CollectionUtils.isEmpty(serviceGroupSubmounts) || vm == null) {
            return false;
        }

        // Check if VirtualMachine info's datastore matches the submount in the service group
        Set<Datastore> datastores = vm.getDatastores();
        if (CollectionUtils.isNotEmpty(datastores)) {
            for (Datastore ds : datastores) {
                // Matching on the submount only.
                // If the user sets a readonly mount in the service group, it shouldn't filter out the source VM.
                if (serviceGroupSubmounts.contains(ds.getRelativeMountDirectory())) {
                    return true;
                }
            }
        }

        // If the input vm is a Pelvemex virtual machine.
        if (vm instanceof PelvemexVirtualMachine) {

            // A Pelvemex VM whose datastores did not match is matched by SyncRepl ID only when it is
            // a deleted synthetic VM. All other Pelvemex VMs stop here.
            if (vm.syntheticType() != VirtualMachineType.DELETED) {
                // Only deleted vms are matched through their SyncRepl ID.
                return false;
            }

            PelvemexVirtualMachine pelvemexVM = (PelvemexVirtualMachine) vm;
            SyntheticVm syntheticVm = pelvemexVM.getSyntheticVmRef();
            // The ID is -1 for any synthetic VM that is not a SnapshotVm. Whether -1 counts as
            // valid is left to isSyncReplIdValid.
            long syncReplId = getSyntheticVMSyncReplId(syntheticVm);
            if (!ServiceGroupManagerImpl.getInstance().isSyncReplIdValid(syncReplId)) {
                // Only VMs that are associated with valid SyncRepl ID shall be applied.
                return false;
            }

            // Found the used mount point for syncReplId, compare it with the submount.
            String syncReplSubmount = getSubmountBySyncReplId(syncReplId);
            if (syncReplSubmount == null) {
                // There no valid submount found from SyncRepl service group config for the SyncRepl ID.
                return false;
            }

            // Matching on the submount only.
            // If the user sets a readonly mount in the service group, it shouldn't filter out the source VM.
            if (serviceGroupSubmounts.contains(syncReplSubmount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the submount associated with the syncReplId from the sync_repl service group config.
     * @param syncReplId specified sync repl id of the source VM
     * @return
     */
    public static String getSubmountBySyncReplId(long syncReplId) {
        // Only active SYNC_REPL groups are searched. The first group with an equal ID supplies the
        // submount.
        Collection<ServiceGroup> sgs = getSyncReplServiceGroups();
        for (ServiceGroup sg : sgs) {
            GenericServiceGroup gsg = (GenericServiceGroup) sg;
            // This relies on every group returned by getSyncReplServiceGroups having a SyncRepl
            // config. There is no null check before getSyncReplId.
            if (gsg.getSyncReplConfig().getSyncReplId() == syncReplId) {
                return gsg.getSyncReplSubmount();
            }
        }
        return null;
    }

    /** Returns the SyncRepl ID of synthetic type, or -1 if not associated with a valid SyncRepl ID.
     * @param syntheticVm the specified synthetic VM
     * @return
     */
    public static long getSyntheticVMSyncReplId(SyntheticVm syntheticVm) {
        if (!(syntheticVm instanceof SnapshotVm)) {
            return -1;
        }

        SnapshotVm snapshotVm = (SnapshotVm)syntheticVm;
        String uuid = syntheticVm.uuid();
        SnapshotVirtualMachineManager manager = (SnapshotVirtualMachineManager) snapshotVm.manager();
        SnapshotInventory inventory = manager.getSnapshotInvnetory();
        SnapshotAttributes attributes = inventory.getLatestLocalSnapshot(uuid);
        return attributes.getSyncReplId();
    }

    /**
     * Get the SyncRepl service group corresponding to the given VmId.
     * @param vmId VmId
     */
    public static ServiceGroup getSyncReplSvgForVm (String vmId) {
        VirtualMachine vm = VirtualMachineUtil.getVirtualMachineByUuid(vmId);
        // An unknown VM UUID yields null without querying the service groups.
        if (vm == null) {
            return null;
        }
        Collection<ServiceGroup> allGroups = getSyncReplServiceGroups();
        return ServiceGroupHelper.getSyncReplServiceGroup(allGroups, vm);
    }

    /**
     * Get the SyncRepl submount corresponding to the given VmId.
     * Note: Returns null if the given VmId does not belong to any SyncRepl service group.
     *
     * @param vmId VmId
     * @return The SyncRepl submount corresponding to the given VmId.
     */
    public static String getSyncReplSubMountForVm(String vmId) {
        ServiceGroup svg = getSyncReplSvgForVm(vmId);
        // VMs outside every SyncRepl group yield null.
        if (svg == null) {
            return null;
        }
        assert (svg instanceof GenericServiceGroup) : "Sync repl service group is not instance of GenericServiceGroup";
        return ((GenericServiceGroup)svg).getSyncReplSubmount();
    }

    /**
     * Get the SyncRepl service group corrsponding to the given virtual machine.
     *
     * @param vm virtual machine entry
     */
    public static ServiceGroup getSyncReplSvgForVm(VirtualMachine vm) {
        if(vm == null) {
            return null;
        }
        Collection<ServiceGroup> allGroups = getSyncReplServiceGroups();
        return getSyncReplServiceGroup(allGroups, vm);
    }

    /**
     * Get the SyncRepl service group corresponding to the given service group ID.
     *
     * @param svgId service group ID
     */
    public static ServiceGroup getSyncReplServiceGroup(String svgId) {
        Collection<ServiceGroup> allGroups = getSyncReplServiceGroups();
        // No active SyncRepl groups means no lookup is attempted.
        if (CollectionUtils.isEmpty(allGroups)) {
            return null;
        }

        for(ServiceGroup svg : allGroups) {
            // svgId must be non-null once any SyncRepl group exists, since equals is called on it.
            if (svgId.equals(svg.getId()) && svg.getSyncReplConfig() != null) {
                return (GenericServiceGroup)svg;
            }
        }
        return null;
    }

    /**
     * Get all active SyncRepl service groups.
     */
    public static Collection<ServiceGroup> getSyncReplServiceGroups() {
        Set<ServiceGroupCapabilityType> types = new HashSet<ServiceGroupCapabilityType>();
        types.add(ServiceGroupCapabilityType.SYNC_REPL);
        // Only active records with the SYNC_REPL capability are returned.
        return ServiceGroupManagerImpl.getInstance().getServiceGroups(types, ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY);
    }

    /**
     * Returns true if the given Pelvemex virtual machine belongs to a SyncRepl enabled service group.
     *
     * @param serviceGroups SyncRepl or Protection groups
     * @param vm the virtual machine information of the vm
     * @return true if the given Pelvemex virtual machine belongs to a SyncRepl enabled service group
     */
    public static boolean isVmBelongToSyncRepl(Collection<ServiceGroup> serviceGroups, VirtualMachine vm) {
        ServiceGroup group = getSyncReplServiceGroup(serviceGroups, vm);
        // A group is returned only when its SyncRepl config is present, so this repeats that
        // condition.
        if (group != null && group.getSyncReplConfig() != null) {
            return true;
        }
        return false;
    }

    /**
     * Gets all cluster IP configs for SyncRepl service groups.
     *
     * @param serviceGroups service groups to look at
     * @return all cluster IP configs for SyncRepl service groups
     */
    public static Collection<IpConfig> getClusterIpConfigs(Collection<ServiceGroup> serviceGroups) {
        List<IpConfig> clusterIpConfigs = new ArrayList<>();
        // Groups without a cluster IP config are skipped, and a null or empty collection yields an
        // empty list.
        if(CollectionUtils.isNotEmpty(serviceGroups)) {
            for(ServiceGroup svg : serviceGroups) {
                if (svg.getSyncReplConfig() != null && svg.getSyncReplConfig().getClusterIpConfig() != null) {
                    clusterIpConfigs.add(svg.getSyncReplConfig().getClusterIpConfig());
                }
            }
        }
        return clusterIpConfigs;
    }

    /**
     * Gets the SyncRepl submount belonging to the service group that has the given ip address as cluster IP.
     * @param ip
     * @return
     */
    public static String getSyncReplSubmountByIp(Collection<? extends ServiceGroup> serviceGroups, String ip) {
        if(CollectionUtils.isNotEmpty(serviceGroups)) {
            for(ServiceGroup svg : serviceGroups) {
                SyncReplConfig syncReplConfig = svg.getSyncReplConfig();
                // A null ip never matches, because a non-null address is required before equals.
                if (syncReplConfig != null && syncReplConfig.getClusterIpConfig() != null &&
                        syncReplConfig.getClusterIpConfig().getIpAddress() != null &&
                        syncReplConfig.getClusterIpConfig().getIpAddress().equals(ip)) {
                    // This cast assumes groups with a cluster IP are GenericServiceGroup
                    // instances.
                    String syncReplSubmount = ((GenericServiceGroup)svg).getSyncReplSubmount();
                    assert (StringUtils.isNotBlank(syncReplSubmount)) : "syncReplSubmount is null or empty";
                    return syncReplSubmount;
                }
            }
        }
        return null;
    }


    /**
     * Returns the SyncRepl config state of a service group if available. If not available returns null.
     *
     * @param serviceGroup service group
     * @return Syncrepl config state of the service group if available.
     */
    public static SyncReplConfigState getSyncReplConfigState(ServiceGroup serviceGroup) {
        // Groups that are not GenericServiceGroup, or that lack a capability manager or SYNC_REPL
        // capability, report null.
        if (serviceGroup instanceof GenericServiceGroup) {
            GenericServiceGroup sg = (GenericServiceGroup)serviceGroup;
            ServiceGroupCapabilityManager svgCapabilityMgr = sg.getCapabilityManager();
            if (svgCapabilityMgr != null ){
                ServiceGroupCapabilityConfig svgCapabilityConfig = svgCapabilityMgr.getCapability(ServiceGroupCapabilityType.SYNC_REPL);
                if (svgCapabilityConfig != null) {
                    // This cast relies on the SYNC_REPL capability always being stored as a
                    // SyncReplCapabilityConfig.
                    SyncReplCapabilityConfig syncReplCapabilityConfig = (SyncReplCapabilityConfig) svgCapabilityConfig;
                    return syncReplCapabilityConfig.getState();
                }
            }
        }
        return null;
    }


    public static boolean isSyncReplSubmount(String submount) {
        return ServiceGroupManagerImpl.getInstance().isSyncReplSubmount(submount);
    }


    /** This utility will use the fullPath to derive the relative path with /pelvemex/ prefix removed **/
    public static String getRelativePath(String fullPath) {
        // Only the exact prefix with both slashes is stripped. For example, "/pelvemex/vm1/a.vmx"
        // becomes "vm1/a.vmx", while "/pelvemex" and "pelvemex/x" are returned unchanged. Null and
        // empty input are returned as given.
        String pelvemex = "/pelvemex/";
        if (fullPath == null || fullPath.isEmpty()) {
           return fullPath;
        }
        if (fullPath.startsWith(pelvemex)) {
            return fullPath.substring(pelvemex.length());
        } else {
            return fullPath;
        }
    }

    /**
     * Returns that service group which contains the virtual machine under that service group's submount. Returns null
     * it no such service group is found.
     *
     * @param serviceGroups all service groups
     * @param vm the virtual machine information of the vm
     * @return
     */
    public static ServiceGroup getServiceGroupBySubmount(Collection<ServiceGroup> serviceGroups,
    VirtualMachine vm) {
        if (CollectionUtils.isEmpty(serviceGroups) || vm == null) {
            return null;
        }
        String configFileDir = vm.getSubdir();
        // The candidate starts as the first group in iteration order and is replaced by the first matching group.
        // It is only returned when isFound was set by some matching group. A rule submount equal
        // to the VM's subdir returns at once. Otherwise a matching group whose submount sorts
        // lower by String.compareTo replaces the candidate.
        ServiceGroup candidateSvg = (GenericServiceGroup) serviceGroups.iterator().next();
        boolean isFound = false;
        for (ServiceGroup svg : serviceGroups) {
            ServiceGroupRules rules = ((GenericServiceGroup)svg).getServiceGroupRules();

            // Service group type cannot be service level here.
            if (rules instanceof SubmountBasedRule) {
                String ruleSubmount = ((SubmountBasedRule)rules).getSubmount();
                assert (StringUtils.isNotBlank(ruleSubmount)) : "ruleSubmount is null or empty";
                if (isServiceGroupSubmountMatch(ruleSubmount, vm)) {
                    if (!isFound) {
                        candidateSvg = svg;
                    }
                    isFound = true;
                    if (ruleSubmount.equals(configFileDir)) {
                        //perfect match early-fail
                        return svg;
                    }
                    String candidateSvgSubmount =  ((GenericServiceGroup)candidateSvg).getSubmount();
                    String svgSubmount = ((GenericServiceGroup)svg).getSubmount();
                    if(svgSubmount.compareTo(candidateSvgSubmount) < 0) {
                        candidateSvg = svg;
                    }
                }
            }
        }
        if (!isFound) {
            return null;
        } else {
            return candidateSvg;
        }
    }

    /**
     * Get all the service groups whose submount rule matches the specified vm.
     * @param serviceGroups
     * @param vm
     * @return
     */
    public static Set<ServiceGroup> getAllServiceGroupsBySubmount(Collection<ServiceGroup> serviceGroups,
            VirtualMachine vm) {
        // A null collection or VM yields an empty mutable set, never null.
        Set<ServiceGroup> filteredServiceGroups = new HashSet<ServiceGroup>();
        if (serviceGroups == null || vm == null) {
            return filteredServiceGroups;
        }

        for (ServiceGroup svg : serviceGroups) {
            // Every group is cast to GenericServiceGroup, so any other type throws.
            ServiceGroupRules rules = ((GenericServiceGroup) svg).getServiceGroupRules();

                // Service group type cannot be service level here.
                if (rules instanceof SubmountBasedRule) {
                    String ruleSubmount = ((SubmountBasedRule) rules).getSubmount();
                    assert (StringUtils.isNotBlank(ruleSubmount)) : "ruleSubmount is null or empty";
                    if (isServiceGroupSubmountMatch(ruleSubmount, vm)) {
                        filteredServiceGroups.add(svg);
                    }
                }
        }
        return filteredServiceGroups;
    }

    /**
     * Looks for the service group with submount matching the provided submount.
     *
     * @param serviceGroups collection of all service groups
     * @param submount submount for which to find group
     * @return
     */
    public static ServiceGroup getServiceGroupBySubmount(Collection<ServiceGroup> serviceGroups, String submount) {
        // This lookup uses exact matching only.
        return getServiceGroupBySubmount(serviceGroups, submount, false);
    }

    /**
     * Looks for the service group with submount matching the provided submount.
     *
     * @param serviceGroups collection of all service groups
     * @param submount submount for which to find group
     * @param performNestedMatch flag indicating if nested match is allowed
     * @return
     */
    public static ServiceGroup getServiceGroupBySubmount(Collection<ServiceGroup> serviceGroups, String submount,
            boolean performNestedMatch) {

        // A blank submount returns null before serviceGroups is read, so a null collection is
        // tolerated only in that case.
        if (!StringUtils.isNotBlank(submount)) {
            return null;
        }

        // A trailing separator is appended to both sides so prefix tests respect path boundaries.
        // For example, "vol/a" becomes "vol/a/" and "vol/ab" becomes "vol/ab/", and neither starts
        // with the other. Without it, "vol/a" would count as a nested match of "vol/ab".
        String submountToMatch = FileUtil.normalizePath(submount) + File.separator;
        for (ServiceGroup svg : serviceGroups) {
            if (!(svg instanceof GenericServiceGroup)) {
                continue;
            }

            // Groups that are not GenericServiceGroup, or that have a blank submount, are skipped
            // rather than failing the lookup.
            String ruleSubmount = ((GenericServiceGroup) svg).getSubmount();
            if (!StringUtils.isNotBlank(ruleSubmount)) {
                continue;
            }

            String svgSubmount = FileUtil.normalizePath(ruleSubmount) + File.separator;
            tlogger.debug5("Comparing svg submount with target submount: " + svgSubmount + ", " + submountToMatch);
            if (performNestedMatch) {
                // Return nested match service group if found.
                if (svgSubmount.startsWith(submountToMatch) || submountToMatch.startsWith(svgSubmount)) {
                    tlogger.debug5("Found nested match service group.");
                    return svg;
                }
            } else if (svgSubmount.equals(submountToMatch)) {
                // Return exact match service group if found.
                tlogger.debug5("Found exact match failover service group.");
                return svg;
            }
        }
        return null;
    }

    /**
     * Looks for the failover group with source/destination having the given subdir.
     *
     * @param serviceGroups collection of all service groups
     * @param subdir failover group subdir
     * @param considerFailoverState flag indicating whether failover state should be considered
     * @return matching @FailoverGroup
     */
    public static FailoverGroup getFailoverGroupBySubdir(Collection<ServiceGroup> serviceGroups, String subdir,
            boolean considerFailoverState) {
        for (ServiceGroup svg : serviceGroups) {
            if (svg instanceof FailoverGroup) {
                FailoverGroup fog = (FailoverGroup) svg;
                // This is a three-state flag. Null means the state was not asked for, or could not
                // be determined, and then both the source and destination subdirs are compared.
                // The source check runs first, so when the state is undetermined a source match
                // wins over a destination match.
                Boolean isFailoverGroupPrimary = null;

                if (considerFailoverState) {
                    try {
                        isFailoverGroupPrimary = isFailoverGroupPrimary(fog);
                    } catch (Exception e) {
                        tlogger.debug("Failed to determine if the failover group is primary or not.", e);
                    }
                }

                // If the failover group is primary or the failover group state is undetermined, consider the source
                // subdir as well.
                if (isFailoverGroupPrimary == null || isFailoverGroupPrimary) {
                    String source = fog.getSourceSubdir();
                    assert (StringUtils.isNotBlank(source)) : "sourceSubdir is null or empty";

                    // Unlike the prefix-based lookups, this is an exact comparison of normalized
                    // paths with no separator appended. StringUtils.equals treats two nulls as
                    // equal.
                    if (StringUtils.equals(FileUtil.normalizePath(source), FileUtil.normalizePath(subdir))) {
                        return fog;
                    }
                }

                // If the failover group is secondary or the failover group state is undetermined, consider the destination
                // subdir as well.
                if (isFailoverGroupPrimary == null || !isFailoverGroupPrimary) {
                    String dest = fog.getDestSubdir();
                    assert (StringUtils.isNotBlank(dest)) : "destSubdir is null or empty";

                    if (StringUtils.equals(FileUtil.normalizePath(dest), FileUtil.normalizePath(subdir))) {
                        return fog;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for the failover group that has its sourceSubdir matching the provided subdir.
     *
     * @param serviceGroups all service groups
     * @param subdir failover group subdir
     * @return matching @FailoverGroup
     */
    public static FailoverGroup getPrimaryFailoverGroupBySubdir(Collection<ServiceGroup> serviceGroups, String subdir) {
        // This lookup uses exact matching of the source subdir only.
        return getPrimaryFailoverGroupBySubdir(serviceGroups, subdir, false);
    }

    /**
     * Looks for the failover group that has its sourceSubdir matching the provided subdir.
     *
     * @param serviceGroups all service groups
     * @param subdir failover group subdir
     * @param performNestedMatch flag indicating if nested match is allowed
     * @return matching @FailoverGroup
     */
    public static FailoverGroup getPrimaryFailoverGroupBySubdir(Collection<ServiceGroup> serviceGroups, String subdir,
            boolean performNestedMatch) {
        // There is no blank check here, unlike getServiceGroupBySubmount, so subdir goes straight
        // to normalizePath.
        String subdirToMatch = FileUtil.normalizePath(subdir) + File.separator;
        for (ServiceGroup svg : serviceGroups) {
            if (svg instanceof FailoverGroup) {
                FailoverGroup fog = (FailoverGroup) svg;

                // Find the primary failover group in active state only.
                Boolean isFailoverGroupPrimary = null;
                try {
                    isFailoverGroupPrimary = isFailoverGroupPrimary(fog);
                } catch (Exception e) {
                    tlogger.debug("Failed to determine if the failover group is primary or not.", e);
                }

                // Skip secondary failover group if failover group state is determined and is not primary.
                if (isFailoverGroupPrimary != null && !isFailoverGroupPrimary) {
                    continue;
                }

                tlogger.debug5("Found primary failover group: " + fog.getName());
                String source = fog.getSourceSubdir();
                assert (StringUtils.isNotBlank(source)) : "sourceSubdir is null or empty";
                String fogSourceSubdir = FileUtil.normalizePath(source) + File.separator;

                tlogger.debug5("Comparing fog source subdir with target subdir: " + fogSourceSubdir + ", " + subdirToMatch);

                // Nested matching here also works in both directions, and the first qualifying
                // failover group in iteration order wins.
                if (performNestedMatch) {
                    // Return nested match failover group if found.
                    if (fogSourceSubdir.startsWith(subdirToMatch) || subdirToMatch.startsWith(fogSourceSubdir)) {
                        tlogger.debug5("Found nested match failover service group.");
                        return fog;
                    }
                } else if (StringUtils.equals(fogSourceSubdir, subdirToMatch)) {
                    // Return exact match failover group if found.
                    tlogger.debug5("Found exact match failover service group.");
                    return fog;
                }
            }
        }
        return null;
    }

    /**
     * The caller's array is reused only when it has exactly two slots; otherwise a new one is
     * allocated. Callers must use the returned array. Slot 0 holds the name and slot 1 the
     * submount. A slot is left untouched when no group is found or the value is empty, so earlier
     * contents survive in a reused array.
     */
    public static String[] getServiceGroupNameAndSubmountForVm(VirtualMachine vm, String[] results) {
        if (results == null || results.length != 2) {
            results = new String[2];
        }

        ServiceGroup svg =
                getServiceGroupBySubmount(ServiceGroupManagerImpl.getInstance().getServiceGroups(), vm);
        if (svg != null) {
            if (StringUtils.isNotEmpty(svg.getName())) {
                results[0] = svg.getName();
            }
            if ((svg instanceof GenericServiceGroup) && StringUtils.isNotEmpty(((GenericServiceGroup) svg).getSubmount())) {
                results[1] = ((GenericServiceGroup) svg).getSubmount();
            }
        }
        return results;
    }

    /**
     * Determines based on the srm config of the failover group if it's primary or not.
     *
     * @param fog the failover group object
     * @return true if failover group is primary, false otherwise
     * @throws Exception if failed to determine the failover group state
     */
    private static boolean isFailoverGroupPrimary(FailoverGroup fog) throws Exception {
        assert (fog.getSrmConfig() != null) : "Failover group doesn't contain SRM config";
        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant.
        // Together with the default branch, any unrecognised state ends in an exception. Both
        // callers catch it and treat the state as undetermined.
        DRFailoverState drFogState = DRFailoverState.valueOf(fog.getSrmConfig().getFailoverState());
        // Every state not listed in one of the two groups falls to the default branch and throws.
        // A newly added failover state must be placed in one of these groups.
        switch (drFogState) {
            case FailoverNone:
            case FailoverPrimary:
            case FailoverPrimaryPreparingToFailOver:
            case FailoverFormerPrimaryExpectingReverse:
                return true;
            case FailoverNormalSecondary:
            case FailoverPromotedSecondary:
            case FailoverInTestFailover:
                return false;
            default:
                // An unknown state.
                throw new Exception("The failover group " + fog.getName() + " is in an unknown state.");
        }
    }
}
