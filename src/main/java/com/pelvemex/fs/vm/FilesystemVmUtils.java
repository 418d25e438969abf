/*
 * Resolves hypervisor instance uuids to VMs in the HypervisorMultiplexor cache and pushes them to
 * the filesystem. Each VM that is found is wrapped as a CollectorVirtualMachine, passed through
 * PinDb.updateVirtualMachinesFromDb, and then sent as one collection through
 * FilesystemVirtualMachines. Uuids not in the cache are logged at debug level and skipped, so the
 * call does not fail because of them.
 */
package com.pelvemex.fs.vm;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.CollectorVirtualMachine;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.pindb.PinDb;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Performs updates to file system virtual machine.
 */
public class FilesystemVmUtils {
    static private final Logger logger = Logger.getLogger("util");

    public static void updateVmOnFs(String instanceId)
            throws PelvemexThriftException, TException, PelvemexException, PersistenceException {

        // Delegates with a one-element list, so single and bulk updates share the same lookup,
        // logging and send.
        updateVmsOnFs(Arrays.asList(instanceId));
    }

    /**
     * VMs with the given instance UUIDs must already be in the hypervisor cache; others are skipped.
     */
    public static void updateVmsOnFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {

        // Null or empty input returns without touching the cache, PinDb or the filesystem.
        if (CollectionUtils.isEmpty(instanceUuids)) {
            logger.debug("FilesystemVmUtils: No instanceUuids provided to update file system VMs.");
            return;
        }

        HypervisorMultiplexor multiplexor = HypervisorMultiplexor.getInstance();

        Collection<VirtualMachine> vms = new ArrayList<>();
        List<String> vmsNotFoundInCache = new ArrayList<>();
        for (String instanceUuid : instanceUuids) {
            VirtualMachine vm = multiplexor.virtualMachineByUuid(instanceUuid);
            if (vm == null) {
                vmsNotFoundInCache.add(instanceUuid);
                continue;
            }

            vms.add(vm);
        }

        if (CollectionUtils.isNotEmpty(vmsNotFoundInCache)) {
            // All missing ids go into one debug line, joined with commas, for example "u1,u2".
            String vmIds = StringUtils.join(vmsNotFoundInCache, ",");
            logger.debug("FilesystemVmUtils: No VM(s) found in cache to update file system VM(s) with instanceId(s) " + vmIds
                    + ".");
        }

        // Skipped when no uuid resolved. PinDb runs on the wrapped objects before the filesystem
        // update, so any pin state it sets is in place when each disk's pinned flag is converted.
        if (CollectionUtils.isNotEmpty(vms)) {
            Collection<CollectorVirtualMachine> wrappedVms = CollectorVirtualMachine.createCollectorObjects(vms);
            PinDb.instance().updateVirtualMachinesFromDb(wrappedVms);
            FilesystemVirtualMachines.getInstance().updateVirtualMachines(wrappedVms);
        }
    }
}
