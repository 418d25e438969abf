package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.broker.impl.v310.ApplianceBrokerImpl;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.generated.CreateSyncReplConfigResult;
import com.pelvemex.ipc.generated.CreateSyncReplDestConfigArgs;
import com.pelvemex.ipc.generated.CreateSyncReplSourceConfigArgs;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.oms.FilterConstraint;
import com.pelvemex.oms.StorageObjectFilterSpec;
import com.pelvemex.oms.StorageObjectManager;
import com.pelvemex.oms.StorageObjectManagerImpl;
import com.pelvemex.oms.StorageObjectQueryResult;
import com.pelvemex.oms.exception.NotReadyException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.shared.IpConfig;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.syncrepl.SyncReplFSException;
import com.pelvemex.syncrepl.model.SyncReplParticipantInfo;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

public class ServiceGroupManagerImpl
        implements ServiceGroupManager, ManagementService, EventSubscriber {

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");

    /**
     * Matched case-insensitively as prefixes of the first path element only, so ".Pelvemex-data" is
     * also rejected, while "foo/.pelvemex" is not.
     */
    private static final String[] INVALID_TOP_FOLDERS = new String[] {
            ".pelvemex", "__repl", "lost+found"
    };

    /**
     * Checks the submount of the group's rule and creates its directory when it does not exist
     * yet. A blank submount skips every check. Every outcome other than "exists as a directory" or
     * "created" is turned into a ServiceGroupException, including any Throwable from the file
     * service.
     */
    @VisibleForTesting
    public void handleSubmountRule(GenericServiceGroup gsg) throws ServiceGroupException {
        String ruleSubmount = gsg.getSubmount();
        if (StringUtils.isNotBlank(ruleSubmount)) {
            String errStr = null;
            String invalidTopFolder = checkInvalidTopFolder(ruleSubmount);
            if (invalidTopFolder != null) {
                errStr = "Invalid directory path. Directory path cannot start with \"" +
                        invalidTopFolder + "\"";
            } else {
                FileOperationsAttrResult attrResult = null;
                try {
                    attrResult = getFileOpertionService()
                            .getattr(ruleSubmount);
                    if (attrResult != null) {
                        if (attrResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                            // Any file type other than 16384L is reported as an existing path that
                            // is not a directory.
                            if (attrResult.getFileAttr().getFileType() != 16384L) {
                                errStr = "The path: " + ruleSubmount
                                        + " already exists but is not a directory.";
                            }
                        } else if (attrResult.getErrorCode() == FileOperationsErrorCode.ERROR_NOENT) {
                            // Only the ERROR_NOENT case creates the directory. Other error codes
                            // are reported and nothing is created.
                            if (!FileUtil.createDirectory(ruleSubmount)) {
                                errStr = "Unable to create the directory " + ruleSubmount;
                            }
                        } else {
                            errStr = "Unable to verify the existence of the target directory: "
                                    + ruleSubmount + ". Error: "
                                    + attrResult.getErrorCode().name();
                        }
                    } else {
                        errStr = "Unable to verify the existence of the target directory: "
                                + ruleSubmount + ".";
                    }
                } catch (Throwable e) {
                    logger.debug(Log.backtrace(e));
                    errStr = "Unable to verify the existence of the target directory: "
                            + ruleSubmount + ". Exception: " + e.getMessage();
                }
            }

            // All branches record their failure in errStr, so this is the single place that logs
            // and throws.
            if (errStr != null) {
                logger.debug(errStr);
                throw new ServiceGroupException(errStr);
            }
        }
    }

    /**
     * Returns the first reserved folder that the first path element starts with after lowercasing,
     * or null when the path is blank or nothing matches. A path with a leading "/" has an empty
     * first element and so never matches.
     */
    private String checkInvalidTopFolder(String path) {
        String invalidFolder = null;
        if (StringUtils.isNotBlank(path)) {
            String[] pathElements = path.split("/");
            for (String ivFolder : INVALID_TOP_FOLDERS) {
                if (pathElements[0].toLowerCase().startsWith(ivFolder)) {
                    invalidFolder = ivFolder;
                    break;
                }
            }
        }
        return invalidFolder;
    }

    /**
     * Both timestamps come from separate currentTimeMillis calls and may differ by a millisecond.
     * A missing config or alert threshold only logs a warning.
     */
    private void setLastUpdatedTime(GenericServiceGroup sg) {
        if ((sg.getSyncReplConfig() == null)
                || (sg.getSyncReplConfig().getAlertThreshold() == null)) {
            logger.warn("The service group " + sg.getName()
                    + " does not have valid configuration.");
        } else {
            sg.getSyncReplConfig().setLastUpdatedTimestamp(System.currentTimeMillis());
            sg.getSyncReplConfig().getAlertThreshold().setLastUpdatedTimestamp(
                    System.currentTimeMillis());
        }
    }

    /**
     * The assert is checked only when assertions are enabled. Otherwise a group without a config
     * fails with NullPointerException on the next line.
     */
    public Set<IpConfig> getAllClusterIps() {
        Set<IpConfig> clusterIps = new HashSet<>();
        for (GenericServiceGroup sg : refreshAndGetSyncReplServiceGroups()) {
            SyncReplConfig config = sg.getSyncReplConfig();
            assert (config != null);
            IpConfig clusterIp = config.getClusterIpConfig();
            clusterIps.add(clusterIp);
        }

        return clusterIps;
    }

    /**
     * Rules that are not SubmountBasedRule fail with ClassCastException. A null rule or null
     * submount is rejected before validateSubMount runs.
     */
    private void validateSyncReplSubmount(GenericServiceGroup sg, boolean isUpdateRequest)
            throws ServiceGroupException {
        SubmountBasedRule rule = (SubmountBasedRule) sg.getServiceGroupRules();

        if ((rule == null) || (rule.getSubmount() == null)) {
            throw new ServiceGroupException(
                    "Can not have empty service group rules or empty submount. Please add submount based rules in your service group.");
        }
        validateSubMount(rule.getSubmount(), sg.getId(), isUpdateRequest);
    }

    /**
     * Accepts only a single path element relative to /pelvemex. The duplicate check skips the group
     * with the same id, so re-saving a group with its own submount passes.
     */
    @VisibleForTesting
    void validateSubMount(String submount, String svgId, boolean isUpdateRequest)
            throws ServiceGroupException {
        if (submount.contains("/")) {
            throw new ServiceGroupException(
                    "Please provide the relative path of the submount to /pelvemex: e.g. "
                            + "if the path is /pelvemex/foo, please provide 'foo'.");
        }

        Collection<GenericServiceGroup> sgs = getSyncReplServiceGroups();
        for (GenericServiceGroup sg : sgs) {
            String sgSubmount = sg.getSyncReplSubmount();
            if (sgSubmount == null) {
                logger.debug("This service group doesn't have SyncRepl submount: " + sg);
            } else if ((sgSubmount.equals(submount)) && (!sg.getId().equals(svgId))) {
                throw new ServiceGroupException(
                        "There is already a service group " + sg.getName()
                                + " with this submount configured: " + submount + ", please pick a different submount.");
            }
        }

        // The vvol and datastore checks run only on create. An update keeps a submount that was
        // already accepted.
        if (!isUpdateRequest) {
            validateAgainstVvol(submount);
            validateNonExistingDatastore(submount);
        }
    }

    /**
     * Rejects the submount if any datastore on any hypervisor manager sits at the same path, above
     * it, or below it. Both isSubPath orders are checked so that nesting in either direction
     * conflicts.
     */
    private void validateNonExistingDatastore(String submount) throws ServiceGroupException {
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance()
                .getRealManagers(null);
        for (VirtualMachineManager vmm : managers) {
            List<Datastore> datastores = vmm.getAllDatastores();
            if ((datastores != null) && (!datastores.isEmpty())) {
                for (Datastore ds : datastores) {
                    String existingSubmount = ds.getRelativeMountDirectory();
                    // A datastore with no relative mount directory is treated as mounted at
                    // /pelvemex itself. It only conflicts with a blank submount.
                    if (existingSubmount == null) {
                        if (StringUtils.isBlank(submount)) {
                            throw new ServiceGroupException(
                                    "The path /pelvemex is already being used by a datastore. Please pick another datastore.");
                        }
                    } else if ((isSubPath(existingSubmount, submount))
                            || (isSubPath(submount, existingSubmount))) {
                        throw new ServiceGroupException("The path /pelvemex/" + submount
                                + " is already being used by a datastore. Please pick a new submount.");
                    }
                }
            }
        }
    }

    /**
     * Returns true when parentPath equals childPath or lies below it, after trailing slashes are
     * stripped from both. For example ("foo/bar", "foo") gives true and ("foo", "foo") gives true,
     * but ("foobar", "foo") gives false.
     */
    private boolean isSubPath(String parentPath, String childPath) {
        parentPath = removeTrailingSlash(parentPath);
        childPath = removeTrailingSlash(childPath);

        if (parentPath.startsWith(childPath)) {
            String residue = parentPath.substring(childPath.length());
            if (StringUtils.isBlank(residue)) {
                return true;
            }
            if (residue.startsWith("/")) {
                return true;
            }
            // If there is any more residue, it isn't a subpath. e.g: LootBox vs LootBoxNov12.
            // LootBox is not an ancestor for LootBoxNov12.
            return false;
        }
        return false;
    }

    /**
     * Strips every trailing slash, so "foo//" becomes "foo". A blank path is returned unchanged.
     */
    private String removeTrailingSlash(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Looks up storage containers whose metadata type is "stgCnt" and rejects the submount named
     * "vvols-" plus the container id. Only the first result of the query is compared.
     */
    private void validateAgainstVvol(String submount) throws ServiceGroupException {
        StorageObjectManager objMgr = new StorageObjectManagerImpl();
        String key = "metadataProperties.type";
        FilterConstraint constraint = new FilterConstraint(
                key, "stgCnt", FilterConstraint.ComparisonOperator.EQUALS);
        StorageObjectFilterSpec filter =
                new StorageObjectFilterSpec(Collections.singletonList(constraint));
        try {
            StorageObjectQueryResult queryResult = objMgr.getStorageObject(filter);
            if (queryResult != null) {
                Set<StorageObject> storageObjects = queryResult.getResults();
                if (CollectionUtils.isNotEmpty(storageObjects)) {
                    // Set iteration order decides which container is compared when there is more
                    // than one.
                    StorageObject storageObject = (StorageObject) storageObjects.iterator().next();
                    if (submount.equals("vvols-" + storageObject.getId())) {
                        throw new ServiceGroupException(
                                "Can not create Synchronous Replication submount that is used by VirtualVolume - "
                                        + submount);
                    }
                }
            }
        } catch (StorageObjectException e) {
            throw new ServiceGroupException(e);
        } catch (NotReadyException e) {
            throw new ServiceGroupException(e);
        }
    }

    /**
     * Sends the create request to the file system as source or destination, depending on
     * createAsPrimary. On success it stores the returned syncReplId on the group's config. The
     * timer is stopped and logged in finally, so the timing is logged on failure too.
     */
    @VisibleForTesting
    public void sendSyncReplCreation(GenericServiceGroup sg)
            throws ServiceGroupException, PelvemexSystem.ConfigurationException, ExecFailedException,
            TException, SyncReplFSException, PelvemexException {
        PerformanceTimer timer = new PerformanceTimer("CreateSyncReplToFS");
        try {
            timer.start();
            SyncReplConfig config = sg.getSyncReplConfig();
            if (config == null) {
                throw new ServiceGroupException(
                        "Can not have empty synchronous replication configuration. Please add the configuration to the service group.");
            }
            // The rules are cast to SubmountBasedRule without a check, so other rule types fail
            // here with ClassCastException.
            String submount = ((SubmountBasedRule) sg.getServiceGroupRules()).getSubmount();

            CreateSyncReplConfigResult result;
            if (config.getThisVmStoreInfo().getCreateAsPrimary()) {
                try {
                    result = sendSyncReplSourceConfigToFS(sg, submount);
                } catch (TException ex) {
                    logger.error(
                            "Exception was thrown sending SyncRepl config to FS, removing cluster IP.", ex);
                    throw ex;
                }
            } else {
                result = sendSyncReplDestConfigToFS(sg, submount);
                logger.debug("Sending SyncRepl creation request to secondary FS.");
            }
            // A result with no error code set counts as success.
            if ((result.isSetErrorCode())
                    && (result.getErrorCode() != SyncReplErrorCode.SyncReplErrNoError)) {
                logger.error("Failed to create SyncRepl config.");
                throw new SyncReplFSException(result.getErrorCode(),
                        "Failed to create Synchronous Replication configuration on the file system, error code returned from FS is "
                        + result.getErrorCode());
            }

            sg.getSyncReplConfig().setSyncReplId(result.getSyncReplId());
            logger.debug("Successfully sent createSyncRepl request to the FS: " + timer
                    .toString());
        } finally {
            timer.stop();
            logger.debug("Method sendSyncReplCreation() took time: " + timer.toString());
        }
    }

    /**
     * Only the first entry of otherVmStoresInfo is used as the peer. A port string that is not
     * numeric makes Integer.parseInt throw NumberFormatException.
     */
    private CreateSyncReplConfigResult sendSyncReplDestConfigToFS(GenericServiceGroup sg,
            String submount)
            throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        String sourceAuthKey =
                ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getAuthKey();

        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getIpAddress();
        String peerAuthkey =
                ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getAuthKey();
        int peerPort = Integer.parseInt(
                ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getPortNumber());

        SyncReplCreateOtherInfo otherInfo = new SyncReplCreateOtherInfo(sg.getName(),
                sg.getDescription(),
                sg.getCreatorType().name(),
                config.isPrimary(),
                config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(),
                config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null
                        ? "" : config.getQuorumServerInfo().getName());

        String quorumServerAuthKey = config.getQuorumServerInfo() == null
                ? "" : config.getQuorumServerInfo().getAuthKey();

        CreateSyncReplDestConfigArgs args =
                new CreateSyncReplDestConfigArgs(submount, sourceAuthKey, otherInfo,
                        quorumServerAuthKey);

        CreateSyncReplConfigResult result =
                getSyncReplService().createSyncReplDestConfig(args);

        return result;
    }

    private void removeClusterIp(SyncReplConfig config)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        removeClusterIp(config, false);
    }

    /**
     * Rebuilds the cluster IP set from all SyncRepl groups, drops this config's IP and pushes the
     * whole remaining set. With reuseClusterIp the dropped IP is also passed to the broker.
     */
    @VisibleForTesting
    public void removeClusterIp(SyncReplConfig config, boolean reuseClusterIp)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        IpConfig clusterIp = config.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        // Removal relies on IpConfig equality, so an IP that no longer matches any group's config
        // leaves the set unchanged.
        existingIps.remove(clusterIp);
        if (reuseClusterIp) {
            pushAllClusterIp(existingIps, clusterIp);
        } else {
            pushAllClusterIp(existingIps);
        }
    }

    /**
     * The broker always receives the complete set of cluster IPs, not just the new one.
     */
    private void createClusterIp(SyncReplConfig config)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
            PelvemexException {
        PerformanceTimer timer = new PerformanceTimer("ConfigClusterIp");
        timer.start();
        IpConfig clusterIp = config.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        existingIps.add(clusterIp);
        pushAllClusterIp(existingIps);
        timer.stop();
        logger.debug("Successfully configured cluster IP: " + timer
                .toString());
    }

    /**
     * Removing the old IP before adding the new one keeps this correct when both are equal: the IP
     * stays in the set.
     */
    private void updateClusterIp(SyncReplConfig oldConfig, SyncReplConfig newConfig)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
            PelvemexException {
        IpConfig newClusterIp = newConfig.getClusterIpConfig();
        IpConfig oldClusterIp = oldConfig.getClusterIpConfig();
        Set<IpConfig> existingIps = getAllClusterIpConfigs();
        existingIps.remove(oldClusterIp);
        existingIps.add(newClusterIp);
        pushAllClusterIp(existingIps);
    }

    /**
     * Converts each IpConfig to the REST DTO in the iteration order of existingIps. The broker's
     * PelvemexException is rethrown as ExecFailedException.
     */
    @VisibleForTesting
    public void pushAllClusterIp(Set<IpConfig> existingIps, IpConfig reusedClusterIp)
            throws PelvemexException {
        Set<com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig> ipDtos = new LinkedHashSet<>();
        for (IpConfig ip : existingIps) {
            ipDtos.add(new com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig(
                    ip.getIpAddress(), ip.getNetmask(), ip.getGateway(), ip.getVlanId()));
        }
        try {
            if (reusedClusterIp != null) {
                com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig reusedIp =
                        new com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig(
                                reusedClusterIp.getIpAddress(), reusedClusterIp.getNetmask(), reusedClusterIp.getGateway(), reusedClusterIp.getVlanId());
                new ApplianceBrokerImpl().setClusterIps(ipDtos, reusedIp);
            } else {
                new ApplianceBrokerImpl().setClusterIps(ipDtos);
            }
            // Runs only after setClusterIps returns, so the last pushed set is never updated by a
            // failed push.
            updateLastPushedClusterIps(existingIps);
        } catch (com.pelvemex.api.rest.v310.dto.PelvemexException e) {
            throw new ExecFailedException(e.getMessage(), e);
        }
    }

    public void pushAllClusterIp(Set<IpConfig> existingIps)
            throws PelvemexSystem.ConfigurationException, ExecFailedException,
                PelvemexException {
        pushAllClusterIp(existingIps, null);
    }

    /**
     * Reads the groups without refreshing them and keeps only the groups that support SYNC_REPL.
     * getAllClusterIps refreshes first and does no capability filtering.
     */
    private Set<IpConfig> getAllClusterIpConfigs() {
        List<GenericServiceGroup> sgs = new ArrayList<>(getSyncReplServiceGroups());
        Set<IpConfig> ipSet = new HashSet<>();
        for (GenericServiceGroup sg : sgs) {
            if (sg.isSupported(ServiceGroupCapabilityType.SYNC_REPL)) {
                ipSet.add(sg.getSyncReplConfig().getClusterIpConfig());
            }
        }
        return ipSet;
    }

    /**
     * Same peer rules as the destination path, but a missing quorum is sent as null address and
     * auth key with port 0.
     */
    private CreateSyncReplConfigResult sendSyncReplSourceConfigToFS(GenericServiceGroup sg,
            String submount)
            throws TException {
        SyncReplConfig config = sg.getSyncReplConfig();
        SyncReplVmStoreInfo thisVmStore = config.getThisVmStoreInfo();
        SyncReplVmStoreInfo otherVmStore = (SyncReplVmStoreInfo) config.getOtherVmStoresInfo()
                .get(0);
        IpConfig clusterIp = config.getClusterIpConfig();
        SyncReplParticipantInfo quorum = config.getQuorumServerInfo();

        SyncReplConnectionParameters connectionParameters =
                new SyncReplConnectionParameters(thisVmStore.getIpAddress(),
                        otherVmStore.getIpAddress(), Integer.parseInt(otherVmStore.getPortNumber()),
                        otherVmStore.getAuthKey(), clusterIp.getIpAddress(),
                        quorum == null ? null : quorum.getIpAddress(),
                                quorum == null ? 0 : Integer.parseInt(quorum.getPortNumber()),
                                        quorum == null ? null : quorum.getAuthKey());
        SyncReplCreateOtherInfo otherInfo = createSyncReplCreateOtherInfo(sg);
        CreateSyncReplSourceConfigArgs args =
                new CreateSyncReplSourceConfigArgs(submount, connectionParameters, otherInfo);

        CreateSyncReplConfigResult result =
                getSyncReplService().createSyncReplSourceConfig(args);

        return result;
    }

    private SyncReplCreateOtherInfo createSyncReplCreateOtherInfo(GenericServiceGroup sg) {
        SyncReplConfig config = sg.getSyncReplConfig();
        String myIp = config.getThisVmStoreInfo().getIpAddress();
        String peerIp = ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getIpAddress();
        String peerAuthkey =
                ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getAuthKey();
        int peerPort = Integer.parseInt(
                ((SyncReplVmStoreInfo) config.getOtherVmStoresInfo().get(0)).getPortNumber());
        SyncReplCreateOtherInfo ret = new SyncReplCreateOtherInfo(sg.getName(),
                sg.getDescription(),
                sg.getCreatorType().name(),
                config.isPrimary(),
                config.getClusterIpConfig().getIpAddress(),
                config.getClusterIpConfig().getNetmask(),
                config.getClusterIpConfig().getGateway(),
                config.getClusterIpConfig().getVlanId(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplErrorAlertIntervalInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertInitialDelayInSecs(),
                config.getAlertThreshold()
                        .getSyncReplOutOfSyncAlertIntervalInSecs(),
                myIp,
                peerIp,
                peerAuthkey,
                peerPort,
                config.getQuorumServerInfo() == null
                        ? "" : config.getQuorumServerInfo().getName());
        return ret;
    }

    private void validateQosConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateSrmConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateSnapshotConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    private void validateReplicationConfig(GenericServiceGroup genericServiceGroup)
            throws ServiceGroupException {}

    /**
     * The capability check runs first, then the submount check, which reads the rules and may
     * query hypervisors and storage objects. The vm store, cluster IP and quorum checks follow.
     */
    private void validateSyncReplConfig(GenericServiceGroup genericServiceGroup,
            boolean isUpdateRequest)
            throws ServiceGroupException {
        validateSyncReplCapability(genericServiceGroup);
        validateSyncReplSubmount(genericServiceGroup, isUpdateRequest);
        validateVmStoreInfo(genericServiceGroup);
        validateClusterIpConfig(genericServiceGroup);
        validateQuorumServerInfo(genericServiceGroup);
    }
}
