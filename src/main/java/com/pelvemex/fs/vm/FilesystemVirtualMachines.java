/*
 * Pushes collector VM inventory to the filesystem over an IPC management service and reads each
 * VM's disk properties back. A lazily created process-wide Impl stands behind Iface. It turns each
 * CollectorVirtualMachine into a VirtualMachineUpdate tree (VM, then disks, then files) and sends
 * these trees in batches. In getVmProperties it checks the filesystem's disk list against the
 * inventory before copying alignment and clone-source data onto the VM. Each Iface method in Impl
 * is synchronized on the single instance, so these calls run one at a time and share one IPC
 * client, which is created on first use.
 */
package com.pelvemex.fs.vm;

import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.ipc.client.VirtualMachineManagementService;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VdInfo;
import com.pelvemex.ipc.generated.VirtualDiskUpdate;
import com.pelvemex.ipc.generated.VirtualMachineFile;
import com.pelvemex.ipc.generated.VirtualMachineManagement;
import com.pelvemex.ipc.generated.VirtualMachineUpdate;
import com.pelvemex.ipc.generated.VmInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.util.BatchedCollection;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class FilesystemVirtualMachines {
    static private final Logger logger = Logger.getLogger("collector");

    static private Impl globalInstance = null;

    /**
     * Synchronized on the class, so concurrent first callers still get one Impl and therefore one
     * lock and one IPC client.
     */
    public static synchronized Iface getInstance() {
        if (globalInstance == null) {
            globalInstance = new Impl();
        }
        return globalInstance;
    }

    static class Impl implements Iface {
        @Override
        public synchronized void updateVirtualMachines(Collection<CollectorVirtualMachine> vmsToUpdate)
                throws PelvemexThriftException, TException, PelvemexException {
            ArrayList<VirtualMachineUpdate> updates = new ArrayList<>();
            QoSManager qosMgr = QoSManagerImpl.getInstance();
            for (CollectorVirtualMachine vm : vmsToUpdate) {
                // The flush happens before the next add, so each IPC call carries at most
                // UpdateBatchSize updates; 250 VMs go out as 100, 100 and then 50 in the final
                // flush.
                if (updates.size() == UpdateBatchSize) {
                    getVirtualMachineManagementService().updateVirtualMachines(updates);
                    updates.clear();
                }

                // Only evaluated when the JVM runs with assertions enabled.
                assert vm.vm().getPelvemexUuid() != null
                        : "CollectorVirtualMachine has a null internal VirtualMachine object when updating virtual machines for vm: "
                                + vm.toString();
                VirtualMachineQoSConfig qosConfig = qosMgr.getVMQoSConfig(vm.vm().getPelvemexUuid());
                // A VM with no QoS config gets 0 for both limits. The values are stored on the VM
                // because convertDiskToUpdate copies them onto each of its disks.
                int maxQosIops = (qosConfig != null) ? qosConfig.getMaxNormalizedIops() : 0;
                int minQosIops = (qosConfig != null) ? qosConfig.getMinNormalizedIops() : 0;
                vm.setMaxNormailzedIops(maxQosIops);
                vm.setMinNormalizedIops(minQosIops);
                VirtualMachineUpdate newUp = convertVmToUpdate(vm);
                updates.add(newUp);
            }

            // Runs whenever the input was non-empty, because the loop flushes only before adding;
            // the last 1 to 100 updates always end up here.
            if (updates.size() > 0) {
                getVirtualMachineManagementService().updateVirtualMachines(updates);
                updates.clear();
            }
        }

        @Override
        public synchronized void getVmProperties(Collection<CollectorVirtualMachine> vms) throws PelvemexThriftException,
                TException {
            // vmInfo requests go out per batch of batchSize_ VMs. iter walks the same collection
            // in step, so each returned VmInfo is paired with its VM by position across all
            // batches.
            BatchedCollection<CollectorVirtualMachine> batched = new BatchedCollection<>(vms, batchSize_);
            List<CollectorVirtualMachine> batch;
            List<String> vmIds = new ArrayList<>();

            Iterator<CollectorVirtualMachine> iter = vms.iterator();

            Collection<CollectorVirtualMachine> vmsWithError = Sets.newHashSet();

            while ((batch = batched.nextBatch()) != null) {
                vmIds.clear();
                for (CollectorVirtualMachine vm : batch) {
                    vmIds.add(vm.vm().getPelvemexUuid());
                }
                List<VmInfo> info = getVirtualMachineManagementService().vmInfo(vmIds);
                for (int i = 0; i < info.size(); i++) {
                    CollectorVirtualMachine vm = iter.next();
                    // Both the requested id and the VM at iter's position must match the returned
                    // id. Any mismatch aborts the whole call with IllegalArgumentException, and
                    // VMs from earlier positions keep the properties already set.
                    if (!vmIds.get(i).equals(info.get(i).vmPelvemexId)
                            || !vm.vm().getPelvemexUuid().equals(info.get(i).vmPelvemexId)) {
                        throw new IllegalArgumentException("Ids didn't match");
                    }

                    String errMsg = null;
                    // Counts are compared first, so the id check runs only on lists of equal size.
                    // isEqualCollection compares them as multisets, ignoring order but counting
                    // duplicates.
                    if (info.get(i).disks.size() != vm.disksAndSwap().size()) {
                        errMsg = "Disk list returned from the FS ( " + info.get(i).disks.size()
                                + " ), does not match the one from the inventory ( " + vm.disksAndSwap().size()
                                + " ), for VM " + vm.vm().name();
                    } else {
                        Collection<String> fsDiskIds = extractFileIdsFromVdInfo(info.get(i).disks);
                        Collection<String> collectorDiskIds =
                                extractFileIdsFromCollectorVmDisks(vm.disksAndSwap());

                        if (!CollectionUtils.isEqualCollection(fsDiskIds, collectorDiskIds)) {
                            errMsg = "Disk IDs returned from the FS ( " + fsDiskIds
                                    + " ), does not match the ones from the inventory ( " + collectorDiskIds
                                    + " ), for VM " + vm.vm().name();
                        }
                    }

                    // Failing VMs are only collected here and are removed after all batches,
                    // because removing them during the loop would disturb iter and the batching
                    // over the same collection.
                    if (StringUtils.isNotEmpty(errMsg)) {
                        logger.error(errMsg);
                        logger.debug("info.get(i).disks = " + info.get(i).disks);
                        logger.debug("vm.disksAndSwap() = " + vm.disksAndSwap());
                        logger.debug("info.get(i)=" + info.get(i));
                        logger.debug("vm = " + vm);

                        vmsWithError.add(vm);
                    } else {
                        // The VM's clone source is reset to creator id -1 before the disks are
                        // scanned, so a VM with no valid disk clone source ends up with that
                        // value.
                        vm.clonedFrom(new SnapshotGlobalIdWrapper("", -1L));

                        for (VdInfo s : info.get(i).disks) {
                            CollectorVirtualMachine.Disk d = vm.disk(s.diskId);
                            d.autoAligned(s.isAutoAligned);

                            SnapshotGlobalIdWrapper clonedFrom =
                                    new SnapshotGlobalIdWrapper(s.clonedFrom);
                            if (SnapshotInventoryHelper.isSnapshotGlobalIdValid(clonedFrom)) {
                                d.clonedFrom(clonedFrom);
                                vm.addClonedFromSnapshot(clonedFrom);

                                // Keep the disk clone source with the lowest creator snapshot id as the VM's.
                                if (vm.clonedFrom().getCreatorSnapshotId() == -1L
                                        || vm.clonedFrom().getCreatorSnapshotId() > clonedFrom
                                                .getCreatorSnapshotId()) {
                                    // For disk sources with creator ids 7 and then 3, the first
                                    // replaces -1 and the second replaces 7, leaving 3.
                                    vm.clonedFrom(clonedFrom);
                                }
                            }
                        }
                    }
                }
            }

            // Failures are logged through the daily throttler with a count and the VMs' names.
            // They are then removed, so the caller keeps only VMs whose properties were filled in,
            // and the caller's collection must support removal.
            if (!vmsWithError.isEmpty()) {
                LogThrottler.logDaily(Log.Message.STATS_RUN_COLLECTOR_SKIP_FAILED_VMS,
                        Integer.valueOf(vmsWithError.size()), Util.prettyPrintVms(vmsWithError));
                vms.removeAll(vmsWithError);
            }
        }

        /**
         * Null or empty input gives an empty list, so isEqualCollection never sees null.
         */
        private Collection<String> extractFileIdsFromVdInfo(Collection<VdInfo> disks) {
            List<String> fileIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(disks)) {
                for (VdInfo disk : disks) {
                    fileIds.add(disk.getDiskId());
                }
            }
            return fileIds;
        }

        /**
         * Takes each disk's uuid so the inventory side yields ids comparable with the filesystem's
         * diskId values.
         */
        private Collection<String> extractFileIdsFromCollectorVmDisks(
                Collection<CollectorVirtualMachine.Disk> disks) {
            List<String> fileIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(disks)) {
                for (CollectorVirtualMachine.Disk disk : disks) {
                    fileIds.add(disk.disk().uuid());
                }
            }
            return fileIds;
        }

        @Override
        public synchronized List<VirtualMachineUpdate> virtualMachinesToUpdates(
                Collection<CollectorVirtualMachine> vms) throws PelvemexThriftException, TException, PelvemexException {
            // Builds updates without sending them and without applying QoS, so disks carry
            // whatever IOPS limits the VMs already hold.
            List<VirtualMachineUpdate> ret = new ArrayList<>();

            for (CollectorVirtualMachine vm : vms) {
                VirtualMachineUpdate newUp = convertVmToUpdate(vm);
                ret.add(newUp);
            }
            return ret;
        }

        @Override
        public synchronized List<String> allVmsUpdated() throws PelvemexThriftException, TException {
            return getVirtualMachineManagementService().allVmsUpdated();
        }

        @Override
        public synchronized void deleteVms(List<String> toDeletePelvemexIds) throws PelvemexThriftException, TException {
            // One IPC call per id; an exception stops the loop, and the remaining ids are not
            // deleted.
            for (String id : toDeletePelvemexIds) {
                getVirtualMachineManagementService().deleteVm(id);
            }
        }

        /**
         * Number of VMs per vmInfo request in getVmProperties; this is separate from
         * UpdateBatchSize, which limits update calls.
         */
        private int batchSize_ = 100;

        private VirtualMachineUpdate convertVmToUpdate(CollectorVirtualMachine vm) throws PelvemexException {
            VirtualMachineUpdate ret = new VirtualMachineUpdate();
            // pelvemexId is the id that getVmProperties matches against the filesystem's replies;
            // instanceId and name are taken from the same wrapped VM.
            ret.pelvemexId = vm.vm().getPelvemexUuid();
            ret.instanceId = vm.vm().uuid();
            ret.name = vm.vm().name();
            ret.vmOnlyFiles = new ArrayList<>();
            convertFilesToUpdates(vm.vmOnlyFiles(), ret.vmOnlyFiles);
            ret.disks = new ArrayList<>();
            // Swap disks are sent along with regular disks, matching the disksAndSwap list that
            // getVmProperties checks against.
            for (CollectorVirtualMachine.Disk d : vm.disksAndSwap()) {
                ret.disks.add(convertDiskToUpdate(vm, d));
            }
            return ret;
        }

        private VirtualDiskUpdate convertDiskToUpdate(CollectorVirtualMachine vm, CollectorVirtualMachine.Disk d)
                throws PelvemexException {
            VirtualDiskUpdate ret = new VirtualDiskUpdate();
            ret.id = d.disk().uuid();
            ret.name = d.disk().label();
            ret.synthetic = d.disk().synthetic();
            ret.pinned = d.pinned() == PinDb.PinnedState.Pinned;
            // Each disk carries the VM-wide IOPS limits, which updateVirtualMachines sets just
            // before conversion.
            ret.minNormalizedIops = vm.getMinNormalizedIops();
            ret.maxNormalizedIops = vm.getMaxNormailzedIops();
            ret.principalId = vm.getPrincipalId();
            ret.files = new ArrayList<>();
            convertFilesToUpdates(d.files(), ret.files);
            return ret;
        }

        private void convertFilesToUpdates(Collection<CollectorVirtualMachine.File> inFiles,
                Collection<VirtualMachineFile> outFiles) throws PelvemexException {
            for (CollectorVirtualMachine.File f : inFiles) {
                outFiles.add(convertFileToUpdate(f));
            }
        }

        private VirtualMachineFile convertFileToUpdate(CollectorVirtualMachine.File f) throws PelvemexException {
            VirtualMachineFile ret = new VirtualMachineFile();
            ret.fileId = f.file().fileId();
            // A path is sent only for a file with a negative fileId; a file with an id is
            // identified by the id alone and leaves filePath unset.
            if (ret.fileId < 0) {
                ret.filePath = f.file().path();
            }
            ret.flags = f.file().flags().raw();
            return ret;
        }

        public VirtualMachineManagement.Iface getVirtualMachineManagementService() {
            // Creates the client under ipcLock on first use, with the second null check stopping a
            // racing caller from creating another; later calls return the same client.
            if (ipc == null) {
                synchronized (ipcLock) {
                    if (ipc == null) {
                        ipc = new VirtualMachineManagementService();
                    }
                }
            }
            return ipc;
        }

        /**
         * Static, so shared by every Impl, although getInstance only ever creates one.
         */
        private static int UpdateBatchSize = 100;
        private VirtualMachineManagementService ipc;
        private Object ipcLock = new Object();
    }

    public interface Iface {
        void updateVirtualMachines(Collection<CollectorVirtualMachine> vmsToUpdate)
                throws PelvemexThriftException, TException, PelvemexException;

        List<String> allVmsUpdated() throws PelvemexThriftException, TException;

        void deleteVms(List<String> toDeletePelvemexIds) throws PelvemexThriftException, TException;

        void getVmProperties(Collection<CollectorVirtualMachine> vms) throws PelvemexThriftException, TException;

        List<VirtualMachineUpdate> virtualMachinesToUpdates(Collection<CollectorVirtualMachine> vms)
                throws PelvemexThriftException, TException, PelvemexException;
    }
}
