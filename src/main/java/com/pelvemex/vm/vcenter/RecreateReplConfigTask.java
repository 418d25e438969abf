package com.pelvemex.vm.vcenter;

import com.google.common.collect.Sets;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RecreateReplConfigWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Checks if the provided old/new Pelvemex virtual machine UUID pair requires
 * its replication configuration to be recreated or not. The workflow to
 * re-create the replication configurations will be submitted if needed.
 *
 */
public class RecreateReplConfigTask implements Runnable {
    private static final Logger logger = Logger.getLogger("vcentercache");

    VirtualMachine vm = null;
    UuidAssociation.UuidAssocRecord oldRec = null;
    UuidAssociation.UuidAssocRecord newRec = null;
    /**
     * Remains null unless run() submits a workflow, so getWorkflow() returns null before run or
     * when nothing needs recreating.
     */
    Workflow wf = null;


    public RecreateReplConfigTask(VirtualMachine vm, UuidAssociation.UuidAssocRecord oldRec, UuidAssociation.UuidAssocRecord newRec) {
        this.vm = vm;
        this.newRec = newRec;
        this.oldRec = oldRec;
    }

    public Workflow getWorkflow() {
        return wf;
    }

    /**
     * Confirming that given replication config should be recreated or not.
     * @param incomingReplConfigs the replication configurations associated with this VM
     *                            as incoming configuration.
     * @param outReplConfig the replication configuration associated with this VM
     *                             as outgoing configuration.
     * @return true only if the given replication configuration should be
     * recreated.
     */
    public boolean toRecreateReplConfig(Collection<ReplVmConfiguration> incomingReplConfigs,
            ReplVmConfiguration outReplConfig) {
        // Skip VMs that are failover primary candidates of a service group
        ServiceGroup svg = RecoveryManagerImpl.getInstance().getFailoverPrimaryCandidateGroupForVm(vm);
        // Failover primary candidates of a service group are never recreated.
        if (svg != null) {
            logger.debug(String.format(
                    "No need to reconfigure repl config, it's a service group member candidate: "
                            + "{newPelvemexUuid: %s, newInstanceUuid: %s, oldPelvemexUuid: %s, oldInstanceUuid: %s, groupName: %s}",
                    newRec.getPelvemexUuid(), newRec.getInstanceUuid(), oldRec.getPelvemexUuid(), oldRec.getInstanceUuid(), svg.getName()));
            return false;
        }

        // Check VM has the capability
        assert(vm.getCapability() != null);
        // The assert above runs only with assertions enabled. Without them, a null capability
        // fails here with NullPointerException.
        if (!vm.getCapability().isSupported((VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION))) {
            logger.debug("Virtual machine does not support Replication: vmId: " + vm.uuid() + ", " + vm.getCapability());
            return false;
        }

        // Any incoming configuration counts here, whether or not it belongs to a service group.
        final boolean foundIncomingServiceGroupReplConfig =
                CollectionUtils.isNotEmpty(incomingReplConfigs);

        // An outgoing configuration counts as a service group one when its failover group id is
        // non-blank.
        final boolean foundOutgoingServiceGroupReplConfig = (outReplConfig != null &&
                !StringUtils.isBlank(outReplConfig.getFailoverGroupId()));

        // Recreate only when there is an outgoing replication config that belongs to no
        // failover group and the instance has no incoming replication config
        if (outReplConfig != null && !foundIncomingServiceGroupReplConfig && !foundOutgoingServiceGroupReplConfig) {
            return true;
        }

        // Logged for every rejected outgoing configuration that passed the two checks above,
        // including a null one.
        Log.log(Log.Message.VCACHE_DUPLICATE_INSTANCE_UUID_FOR_TEST_FAILOVER_UUID, new Object[]{oldRec.toString(), newRec.toString()});

        return false;
    }

    private Workflow submitReplConfigRecreationWorkflow(VirtualMachine vm, String existingPelvemexUuid,
            String newPelvemexUuid) {

        RecreateReplConfigWorkflow wf = new RecreateReplConfigWorkflow(
                vm.uuid(),
                existingPelvemexUuid,
                newPelvemexUuid,
                vm.getFileIds());

        JobService.getInstance().doWorkflow(wf, -1L);

        logger.info("Submitted ReplConfigRecreate workflow (id:" + wf.getId() + ") for instanceUuid: " + vm.uuid()
                + " existing Pelvemex UUID: " + existingPelvemexUuid + " new Pelvemex UUID: " + newPelvemexUuid);

        return wf;
    }

    @Override
    public void run() {
        // Both lookups use the new record's instance UUID.
        final Collection<ReplVmConfiguration> incomingReplConfigs = RecreateReplConfigWorkflow.getReplManager()
                .getIncomingReplVmConfigurations(newRec.getInstanceUuid());

        final Collection<ReplVmConfiguration> outReplConfigs = RecreateReplConfigWorkflow.getReplManager()
                .findOutgoingReplVmConfigurations(newRec.getInstanceUuid());

        // Collect the repl configs to recreate
        Collection<ReplVmConfiguration> recreateReplConfigs = Sets.newHashSet();
        // Each outgoing configuration is tested separately, but the set only decides whether any
        // qualify. At most one workflow is submitted per run.
        if (CollectionUtils.isNotEmpty(outReplConfigs)) {
            for (final ReplVmConfiguration outReplConfig : outReplConfigs) {
                if (toRecreateReplConfig(incomingReplConfigs, outReplConfig)) {
                    recreateReplConfigs.add(outReplConfig);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(recreateReplConfigs)) {
                wf = submitReplConfigRecreationWorkflow(vm, oldRec.getPelvemexUuid(), newRec.getPelvemexUuid());
                logger.debug("Created a wf to reconfigure repl config for old TUUID: " + oldRec.getPelvemexUuid()
                        + ", new TUUID: " + newRec.getPelvemexUuid());
        } else {
            logger.debug("No need to reconfigure repl config for old TUUID: " + oldRec.getPelvemexUuid()
                    + ", new TUUID: " + newRec.getPelvemexUuid());
        }
    }
}
