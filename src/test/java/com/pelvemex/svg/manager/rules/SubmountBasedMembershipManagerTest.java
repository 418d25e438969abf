/*
 * Checks that a service group with SubmountBasedMembershipManager takes its members from the VM
 * list by submount. FixedVms replaces the HypervisorMultiplexor instance for each test and serves
 * a list the test fills. VmOnSubmount is a synthetic VM whose subdir and single NFS datastore name
 * a given submount. The first test checks membership and that addMembers changes nothing; the
 * second checks that ServiceGroupHelper picks the group whose rule matches a VM's submount even
 * when another group is listed first.
 */
package com.pelvemex.svg.manager.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.synthetic.SyntheticVm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubmountBasedMembershipManagerTest {

    /** The VM list the group's members are taken from. */
    private static class FixedVms extends HypervisorMultiplexor {
        /**
         * Tests add VMs straight to this list, and allVirtualMachines returns the list itself.
         */
        private final List<VirtualMachine> vms = new ArrayList<>();

        @Override
        public Collection<VirtualMachine> allVirtualMachines() {
            return vms;
        }
    }

    /** A VM on one NFS datastore mounted at the given submount. */
    private static class VmOnSubmount extends SyntheticVm {
        private final String submount;

        /**
         * Sets the inherited pelvemexUuid_ and uuid_ fields directly; the submount feeds both
         * getSubdir and the datastore.
         */
        VmOnSubmount(String pelvemexUuid, String instanceUuid, String submount) throws Exception {
            this.pelvemexUuid_ = pelvemexUuid;
            this.uuid_ = instanceUuid;
            this.submount = submount;
        }

        @Override
        protected Collection<VirtualMachineFile> computeFiles() {
            return Collections.emptyList();
        }

        @Override
        protected String computePelvemexUuid() {
            // Returns the uuid given to the constructor, which the group's member carries as its
            // id.
            return pelvemexUuid_;
        }

        // The rest of VirtualMachine is not used by the membership rule.
        public long getLastUpdated() { return 0; }
        public long getLastConfigChangedTimeInMs() { return 0; }
        public void setLastConfigChangedTimeInMs(long timeInMs) { }
        public List<DisplayStorageContainer> getDisplayOnlyStorageContainers() { return null; }
        public String getManagerName() { return null; }
        public String getManagerDisplayName() { return null; }
        /**
         * Identity comparison: only this very object counts as the same VM.
         */
        public boolean isSame(VirtualMachine other) { return other == this; }
        public String getPath() { return null; }
        /**
         * The submount alone, for example gold; the second test overrides this with the deeper
         * path zeta/vm-1.
         */
        public String getSubdir() { return submount; }
        public VirtualMachineManager manager() { return null; }
        public VirtualMachineCapability getCapability() { return null; }
        public BaseSnapshotWorkflow snapshotWorkflow(boolean isManual, String snapshotName,
                SnapshotConsistency consistency, String description, long timeoutMs, long retentionMs,
                String objectTypeId) {
            return null;
        }

        @Override
        public Set<Datastore> getDatastores() {
            // A new NFS datastore on each call, named and keyed by the submount and mounted on the
            // appliance at /pelvemex/ plus the submount, for example /pelvemex/gold.
            return Collections.<Datastore>singleton(new Datastore() {
                public String getName() { return submount; }
                public String getDatastoreUrl() { return null; }
                public Boolean isAccessible() { return true; }
                public String getIpAddress() { return null; }
                public String getMountDirectory() { return "/pelvemex/" + submount; }
                public String getRelativeMountDirectory() { return submount; }
                public String getId() { return submount; }
                public boolean isOnAppliance() { return true; }
                public DatastoreType getDatastoreType() { return DatastoreType.NFS; }
            });
        }
    }

    private FixedVms hypervisors;

    @Before
    public void setUp() {
        // A fresh list per test, installed as the multiplexor instance so the groups read these
        // VMs.
        hypervisors = new FixedVms();
        HypervisorMultiplexor.setInstanceForTest(hypervisors);
    }

    @After
    public void tearDown() {
        // Clears the test instance so later tests do not see this list.
        HypervisorMultiplexor.setInstanceForTest(null);
    }

    @Test
    public void vmOnTheRuleSubmountJoinsTheGroupAndOthersDoNot() throws Exception {
        // Two VMs, and only the first is on the gold submount that the rule names.
        hypervisors.vms.add(new VmOnSubmount("pelvemex-1", "instance-1", "gold"));
        hypervisors.vms.add(new VmOnSubmount("pelvemex-2", "instance-2", "silver"));
        GenericServiceGroup group = new GenericServiceGroup(null, "gold-group", "", null, new Date(),
                ServiceGroupCreatorType.USER_CREATED,
                new SubmountBasedMembershipManager(new SubmountBasedRule("gold")), null);

        ServiceGroupMember onGold = new ServiceGroupMember("pelvemex-1", ServiceGroupMember.Type.VIRTUAL_MACHINE,
                "instance-1");
        ServiceGroupMember onSilver = new ServiceGroupMember("pelvemex-2", ServiceGroupMember.Type.VIRTUAL_MACHINE,
                "instance-2");
        // A member is built from the VM's pelvemex uuid, type VIRTUAL_MACHINE and instance uuid;
        // only the VM with instance-1 is on gold.
        assertEquals(Collections.singletonList(onGold), new ArrayList<>(group.getAllMembers()));
        assertEquals("instance-1", group.getAllMembers().iterator().next().getInstanceUuid());
        assertTrue(group.containsMember(onGold));
        assertFalse(group.containsMember(onSilver));

        // Membership follows the rule, not requests to add members.
        assertTrue(group.addMembers(Collections.singletonList(onSilver)).isEmpty());
        assertFalse(group.containsMember(onSilver));
    }

    @Test
    public void vmIsFoundInTheGroupOfItsSubmountWhenAnotherGroupIsListedFirst() throws Exception {
        // The subdir is a path below the submount, zeta/vm-1, while the datastore still names
        // zeta; the helper is expected to return zeta's group.
        VirtualMachine vm = new VmOnSubmount("pelvemex-1", "instance-1", "zeta") {
            @Override
            public String getSubdir() { return "zeta/vm-1"; }
        };
        ServiceGroup alpha = new GenericServiceGroup(null, "alpha-group", "", null, new Date(),
                ServiceGroupCreatorType.USER_CREATED,
                new SubmountBasedMembershipManager(new SubmountBasedRule("alpha")), null);
        ServiceGroup zeta = new GenericServiceGroup(null, "zeta-group", "", null, new Date(),
                ServiceGroupCreatorType.USER_CREATED,
                new SubmountBasedMembershipManager(new SubmountBasedRule("zeta")), null);

        // alpha is listed first and its rule does not match, so getting back zeta's exact object
        // shows the search goes past a group that does not match.
        assertSame(zeta, ServiceGroupHelper.getServiceGroupBySubmount(Arrays.asList(alpha, zeta), vm));
    }
}
