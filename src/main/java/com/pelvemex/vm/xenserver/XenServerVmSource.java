/*
 * Adapts data from a XenServer manager to the generic VM source used by the cached VM manager.
 * Subclasses supply the raw queries. allVirtualMachines refreshes the manager config and converts
 * every VM record into a XenServerVirtualMachine. For powered-on VMs it also records their hosts
 * and a VM-device-to-VDI map. refreshAllStats queries only those recorded hosts, so it gathers
 * nothing until a VM refresh has run, and the stats getters read what it cached. Every failure
 * goes through handleXenServerException, which turns it into a RefreshError.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.CachedVirtualMachineManager;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.xenserver.exceptions.XenServerConnectionException;
import com.pelvemex.vm.xenserver.exceptions.XenServerCredentialException;
import com.pelvemex.vm.xenserver.exceptions.XenServerException;
import com.pelvemex.vm.xenserver.exceptions.XenServerProcessingException;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.pelvemex.vm.xenserver.info.XenServerVdiInfo;
import com.pelvemex.vm.xenserver.info.XenServerVmInfo;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;
import com.pelvemex.vm.xenserver.model.XenServerVirtualMachine;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class XenServerVmSource implements CachedVirtualMachineManager.VmSource {
    protected static final Logger logger = XenServerConstants.getLogger();
    XenServerManagerConfig xenConfig;
    String username;
    String password;
    /**
     * Latest addresses from ipProvider, reloaded before the Xen queries on each full or single-VM
     * refresh.
     */
    Set<String> dataIPs;
    DatastoreIpAddressProvider ipProvider;
    XenServerVirtualMachineManager manager;

    /**
     * Stats caches rebuilt by refreshAllStats and read by getVmStats and getDiskStats; VM stats
     * are keyed by VM uuid, disk stats by VirtualMachineUtil.virtualDiskKey.
     */
    Map<String, VirtualMachine.VmStats> vmStats = Maps.newConcurrentMap();
    Map<String, VirtualDisk.DiskStats> vdStats = Maps.newConcurrentMap();

    /**
     * Hosts running a powered-on VM, keyed by host IP, and a map from "<VM uuid>/<device>" to VDI
     * uuid; refreshAllStats walks the hosts and passes the device map to getAllStatsFromHost.
     */
    Map<String, XenServerHost> activeHostsIpInfoMap = Maps.newConcurrentMap();
    Map<String, String> devVdiMap = Maps.newConcurrentMap();

    /**
     * Compared against each VM record's power state; only ON VMs contribute hosts and disk
     * mappings.
     */
    public static enum XenVmPowerState {
        ON, OFF;
    }

    public abstract Collection<XenServerVmInfo> getAllXenVmInfoOnVMstore() throws XenServerException;
    public abstract XenServerVmInfo getXenVMInfo(String uuid) throws XenServerException;
    /**
     * Implementations fill the two output maps for one host; refreshAllStats hands in fresh maps
     * per host and merges them afterwards.
     */
    public abstract void getAllStatsFromHost(XenServerHost hostInfo,
            Map<String, String> devVdiMap,
            Map<String, VirtualMachine.VmStats> vmStats, Map<String, VirtualDisk.DiskStats> vdStats) throws XenServerException;
    public abstract Set<XenServerHost> getAllXenHostInfo(String xenUuid, boolean pool) throws XenServerException;
    public abstract XenServerManagerConfig getLastestXenServerManagerConfig() throws XenServerException;

    /**
     * Reloads the manager config, and only when it differs from the stored one does it replace
     * xenConfig and persist it. The assert is checked only when assertions are enabled. A failed
     * save is only logged, so the in-memory config is still the new one and the next call sees it
     * as unchanged.
     */
    protected void refreshHostsInfo() throws XenServerException {
        XenServerManagerConfig newXenConfig = getLastestXenServerManagerConfig();
        assert(newXenConfig.getUuid().equals(xenConfig.getUuid())) :
            "UUID of xenConfig mismatch.";
        if (newXenConfig.equals(xenConfig)) {
            logger.debug("XenServerManagerConfig is not changed for XenServer - " + xenConfig.getName());
        } else {
            logger.debug("XenServerManagerConfig is changed. NEW:" + newXenConfig.toString() + " OLD:" + xenConfig.toJson());
            if (!newXenConfig.getHosts().equals(xenConfig.getHosts())) {
                // Report new host list only if hosts in the list are changed.
                Log.log(Log.Message.XENSERVER_HOSTS_CHANGED, xenConfig.getName(),
                        StringUtils.join(newXenConfig.getHostNameLabesWithMasterTag(), ","));
            }

            // Assigned before the persisted record is built so the saved config is the new one;
            // the log lines above still use the old config's name.
            xenConfig = newXenConfig;

            // Update the persisted hypervisor manager config
            VcenterConfigSo newHypervisorConfig = new VcenterConfigSo(0, xenConfig.getUuid(), username, password,
                    HypervisorType.XENSERVER.name(), xenConfig);

            PelvemexSystem system = new PelvemexSystem();
            try {
                system.updateHypervisorManagerConfigList(newHypervisorConfig,
                        Util.generateHypervisorManagerIdFromHost(xenConfig.getUuid()));
            } catch (PelvemexSystem.ConfigurationException e) {
                logger.error(Log.backtrace(e));
            }
        }
    }

    /**
     * New host and device maps are built locally and copied into the shared maps only after every
     * VM has been processed, so a XenServerException leaves the previous maps in place. VMs that
     * raise IncompleteVmException are logged and left out instead of failing the whole refresh.
     */
    @Override
    public Collection<VirtualMachine> allVirtualMachines() throws VirtualMachineManager.RefreshError {
        PhaseTimer timer = new PhaseTimer(logger, "XenVMsRefresh:" + xenConfig.getName());
        timer.nextPhase("Start");

        Collection<VirtualMachine> allPelvemexVMs = Lists.newArrayList();
        Map<String, XenServerHost> newActiveHostsIpInfoMap = Maps.newHashMap();
        Map<String, String> newDevVdiMap = Maps.newHashMap();

        try {
            dataIPs = ipProvider.getIpAddresses();

            timer.nextPhase("UpdateHostInfo");

            refreshHostsInfo();

            timer.nextPhase("FetchVMsInfo");

            Collection<XenServerVmInfo> xenVMs = getAllXenVmInfoOnVMstore();
            logger.debug(String.format("XenVMsRefresh:%s Xen VMs found on %s",
                    xenVMs.size(), xenConfig.getName()));

            timer.nextPhase("AdaptToPelvemexVMs");
            for (XenServerVmInfo info : xenVMs) {
                // Powered-off VMs are still returned but add no host or disk mapping, so
                // refreshAllStats fetches nothing for them.
                if (XenVmPowerState.ON == info.getPowerState()) {
                    // Find active hosts
                    if (info.getHostInfo() != null) {
                        XenServerHost hostInfo = info.getHostInfo();
                        newActiveHostsIpInfoMap.put(hostInfo.getHostIP(), hostInfo);
                    }

                    // Find uuidDevice to vdiUUID map
                    for (XenServerVdiInfo disk : info.getDisks()) {
                        // Example: VM uuid u1 with a disk on device d stores key "u1/d" with that
                        // disk's VDI uuid; a second disk reporting the same device overwrites the
                        // entry.
                        newDevVdiMap.put(info.getUuid() + "/" + disk.getDevice(), disk.getUuid());
                    }
                }
                try {
                    XenServerVirtualMachine pelvemexVM = new XenServerVirtualMachine(info, manager);
                    allPelvemexVMs.add(pelvemexVM);
                } catch (IncompleteVmException e) {
                    String message = String.format("VM {Name:%s, UUID:%s} is skipped. Reason:%s",
                            info.getName(), info.getUuid(), e.toString());
                    logger.info(message);
                }
            }

            // Replacing rather than merging means hosts of VMs that stopped or disappeared drop
            // out of the next stats refresh.
            activeHostsIpInfoMap.clear();
            activeHostsIpInfoMap.putAll(newActiveHostsIpInfoMap);
            newActiveHostsIpInfoMap = null;
            devVdiMap.clear();
            devVdiMap.putAll(newDevVdiMap);
            newDevVdiMap = null;

        } catch (XenServerException e) {
            // handleXenServerException always throws, so a failed refresh never returns a partial
            // list.
            handleXenServerException(e, "Refresh all virtual machines");
        } finally {
            // Runs on success and failure alike, so the phase timings are always closed.
            timer.done(false);
        }
        return allPelvemexVMs;
    }

    /**
     * Refreshes one VM and adds its host and disk mappings to the shared maps without removing
     * older entries; those stay until the next full refresh replaces the maps. Returns null when
     * the subclass reports no such VM.
     */
    @Override
    public VirtualMachine virtualMachine(String uuid) throws VirtualMachineManager.RefreshError {
        try {
            dataIPs = ipProvider.getIpAddresses();
            XenServerVmInfo info = getXenVMInfo(uuid);
            if (info != null) {
                if (XenVmPowerState.ON == info.getPowerState()) {
                    // Find active hosts
                    if (info.getHostInfo() != null) {
                        XenServerHost hostInfo = info.getHostInfo();
                        activeHostsIpInfoMap.put(hostInfo.getHostIP(), hostInfo);
                    }

                    // Find uuidDevice to vdiUUID map
                    for (XenServerVdiInfo disk : info.getDisks()) {
                        devVdiMap.put(info.getUuid() + "/" + disk.getDevice(), disk.getUuid());
                    }
                }
                return new XenServerVirtualMachine(info, manager);
            } else {
                logger.info("Refresh single VM - " + uuid + " failed. " +
                        "The VM is not on this VMstore any more");
                return null;
            }
        } catch (XenServerException | IncompleteVmException e) {
            // Logged with the backtrace first because the converted error's message keeps only
            // e.getMessage().
            logger.info("Refresh single VM - " + uuid + " failed. " +
                    Log.backtrace(e));
            handleXenServerException(e, String.format("refresh VM {UUID:%s}", uuid));
            return null;
        }
    }

    /**
     * Never returns null: a VM without cached stats, for example before the first refreshAllStats
     * or after a failed one, gets an empty VmStats.
     */
    @Override
    public VirtualMachine.VmStats getVmStats(String uuid) throws VirtualMachineManager.RefreshError {
        VirtualMachine.VmStats stats = vmStats.get(uuid);
        if (stats == null) {
            stats = new VirtualMachine.VmStats();
        }
        return stats;
    }

    @Override
    public VirtualDisk.DiskStats getDiskStats(String vmUuuid, String diskUUid) throws VirtualMachineManager.RefreshError {
        VirtualDisk.DiskStats stats = vdStats.get(VirtualMachineUtil.virtualDiskKey(
                vmUuuid, diskUUid));
        if (stats == null) {
            stats = new VirtualDisk.DiskStats();
        }
        return stats;
    }

    /**
     * Clears both caches first, then queries each active host into fresh maps and merges them. If
     * one host throws, hosts already merged keep their stats, remaining hosts are skipped, and the
     * error is rethrown as a RefreshError.
     */
    @Override
    public void refreshAllStats() throws VirtualMachineManager.RefreshError {
        vmStats.clear();
        vdStats.clear();

        try {
            for (XenServerHost hostInfo : activeHostsIpInfoMap.values()) {
                Map<String, VirtualMachine.VmStats> vmStatsRecent = Maps.newHashMap();
                Map<String, VirtualDisk.DiskStats> vdStatsRecent = Maps.newHashMap();

                getAllStatsFromHost(hostInfo, devVdiMap, vmStatsRecent, vdStatsRecent);

                vmStats.putAll(vmStatsRecent);
                vdStats.putAll(vdStatsRecent);
            }
        } catch (XenServerException e) {
            handleXenServerException(e, "Refresh stats from XenServer host");
        }
    }

    /**
     * Converts any exception into a RefreshError subtype and always throws. The instanceof checks
     * run in order, so a XenServerMasterCredentialException matches the credential branch, and a
     * plain XenServerException or any other exception becomes a ProcessingError. Only
     * ConnectionError receives the manager; the others get the message "Exception while <context>:
     * <message>".
     */
    public void handleXenServerException(Exception e, String context) throws VirtualMachineManager.RefreshError {
        String msg = "Exception while " + context + ": " + e.getMessage();
        if (e instanceof VirtualMachineManager.RefreshError) {
            throw (VirtualMachineManager.RefreshError)e;
        } else if (e instanceof XenServerCredentialException) {
            throw new VirtualMachineManager.InvalidCredentials(msg);
        } else if (e instanceof XenServerProcessingException) {
            throw new VirtualMachineManager.ProcessingError(msg, e);
        } else if (e instanceof XenServerConnectionException) {
            throw new VirtualMachineManager.ConnectionError(manager, msg);
        } else if (e instanceof XenServerException) {
            throw new VirtualMachineManager.ProcessingError(msg, e);
        } else {
            throw new VirtualMachineManager.ProcessingError(msg, e);
        }
    }
}
