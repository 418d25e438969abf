/*
 * One class-wide setup brings up the local engine, settings and databases, creates three simulated
 * VMware VMs with the name prefix inv, adds their manager to the hypervisor multiplexor, starts
 * the warehouse service, and keeps the first VM. The tests then call the REST brokers directly:
 * listing with refresh, fetching by the program's uuid, paging by a name offset, refreshing one
 * VM, a bulk schedule update, and the query string of a filter. All tests share the one appliance
 * and set of VMs.
 */
package com.pelvemex.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.VirtualDiskFilterSpec;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.broker.impl.v310.VirtualDiskBrokerImpl;
import com.pelvemex.broker.impl.v310.VirtualMachineBrokerImpl;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.sim.vmware.VmwareSimVirtualMachineManager;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.sun.jersey.api.uri.UriComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * VM and vDisk inventory: simulated VMware VMs reach the REST brokers' lists (refreshed on request
 * through the warehouse), and a VM is fetched by its pelvemex uuid.
 */
public class VmInventoryTest {

    /**
     * A class rule, so one local appliance serves every test of the class.
     */
    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    /**
     * The first simulated VM, shared by all tests.
     */
    private static VirtualMachine vm;

    @BeforeClass
    public static void createSimulatedVm() throws Exception {
        // Runs once for the class: engine, settings and databases come up before the simulated
        // manager is built.
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
        // Set before the simulated manager is built and refreshed below.
        System.setProperty("pelvemex.vmware.vm.sim.count", "3");
        System.setProperty("pelvemex.vmware.vm.sim.name.prefix", "inv");
        VmwareSimVirtualMachineManager sim = new VmwareSimVirtualMachineManager("Simulated VMware Manager");
        // Fills the simulator's VM list before the first VM is taken from it.
        sim.refresh();
        HypervisorMultiplexor.getInstance().addSyntheticVmManager(sim);
        // next() throws NoSuchElementException if the simulator produced no VM.
        vm = sim.allVirtualMachines().iterator().next();
        // The warehouse starts last, after the simulated manager has joined the multiplexor.
        WarehouseManagerService.getInstance().onServerStart();
    }

    @Test
    public void simulatedVmsAndTheirDisksAreListedAndAVmFetchedById() throws Exception {
        VirtualMachineBrokerImpl vms = new VirtualMachineBrokerImpl();
        VirtualMachineFilterSpec vmSpec = new VirtualMachineFilterSpec();
        // A null offset asks for the first page; the cast picks the setOffset taking a String.
        vmSpec.setOffset((String) null);
        // A limit of 100 leaves room for the three simulated VMs and any others listed.
        vmSpec.setLimit(100);
        vmSpec.setRefresh(true);
        Page page = vms.getVms(vmSpec);
        com.pelvemex.api.rest.v310.dto.domain.VirtualMachine listed = null;
        // Looks for the listed VM whose uuid is the kept VM's program uuid; the REST class shares
        // the simple name VirtualMachine, hence the full names.
        for (Object item : page.getItems()) {
            com.pelvemex.api.rest.v310.dto.domain.VirtualMachine v = (com.pelvemex.api.rest.v310.dto.domain.VirtualMachine) item;
            if (vm.getPelvemexUuid().equals(v.getUuid().getUuid())) {
                listed = v;
            }
        }
        assertNotNull("simulated VM not listed", listed);
        // The listing must tie that uuid to the VMware instance uuid of the same VM.
        assertTrue(listed.getVmware().getInstanceUuids().contains(vm.uuid()));

        com.pelvemex.api.rest.v310.dto.domain.VirtualMachine fetched = vms.getVm(vm.getPelvemexUuid());
        assertTrue(fetched.getVmware().getInstanceUuids().contains(vm.uuid()));
        try {
            // An unknown uuid must raise ResourceNotFoundException; returning normally reaches
            // fail(), and any other exception fails the test.
            vms.getVm("no-such-vm");
            fail("an unknown uuid must not be found");
        } catch (ResourceNotFoundException expected) {
        }

        VirtualDiskFilterSpec vdSpec = new VirtualDiskFilterSpec();
        vdSpec.setOffset((String) null);
        vdSpec.setLimit(100);
        vdSpec.setRefresh(true);
        // Paths of the listed vDisks whose VM uuid is the kept VM's.
        Set<String> listedDisks = new HashSet<String>();
        for (Object item : new VirtualDiskBrokerImpl().getVDisks(vdSpec).getItems()) {
            com.pelvemex.api.rest.v310.dto.domain.VirtualDisk vd = (com.pelvemex.api.rest.v310.dto.domain.VirtualDisk) item;
            if (vm.getPelvemexUuid().equals(vd.getVmUuid().getUuid())) {
                listedDisks.add(vd.getPath());
            }
        }
        // Each disk of the VM must appear by its display path; on failure the message shows the
        // set found.
        for (VirtualDisk disk : vm.disks()) {
            assertTrue(disk.displayPath() + " not in " + listedDisks, listedDisks.contains(disk.displayPath()));
        }
    }

    @Test
    public void aNameOffsetBeyondTheFirstPageGivesThatPagesOffset() throws Exception {
        VirtualMachineBrokerImpl vms = new VirtualMachineBrokerImpl();
        VirtualMachineFilterSpec all = new VirtualMachineFilterSpec();
        all.setOffset((String) null);
        all.setLimit(100);
        all.setRefresh(true);
        // Both requests sort by vmware.name, so a name's index in this full list is the offset
        // expected for it below.
        all.setSortedBy("vmware.name");
        List<?> items = vms.getVms(all).getItems();
        // Index of the last VM by name; with the three simulated VMs it is at least 2, beyond a
        // one-item first page.
        int last = items.size() - 1;
        String name = ((com.pelvemex.api.rest.v310.dto.domain.VirtualMachine) items.get(last)).getVmware().getName();

        VirtualMachineFilterSpec byName = new VirtualMachineFilterSpec();
        // The offset name:<name> asks for the page that starts at that VM; a limit of 1 makes the
        // page hold only it.
        byName.parseOffset("name:" + name);
        byName.setLimit(1);
        byName.setSortedBy("vmware.name");
        Page page = vms.getVms(byName);
        // The page's numeric offset must equal that VM's index in the full sorted list, for
        // example 2 when three VMs are listed.
        assertEquals(last, page.getOffset());
        assertEquals(name, ((com.pelvemex.api.rest.v310.dto.domain.VirtualMachine) page.getItems().get(0)).getVmware().getName());
    }

    @Test
    public void aRefreshOfOneVmKeepsTheTotalOfAllVms() throws Exception {
        VirtualMachineBrokerImpl vms = new VirtualMachineBrokerImpl();
        VirtualMachineFilterSpec spec = new VirtualMachineFilterSpec();
        spec.setOffset((String) null);
        spec.setLimit(100);
        spec.setRefresh(true);
        // Total of all VMs after a full refresh; more than one, as three are simulated.
        Long total = vms.getVms(spec).getTotal();
        assertTrue(total > 1);

        // Refreshes the kept VM alone, by its VMware uuid.
        WarehouseManagerService.getInstance().refreshVm(Collections.singletonList(vm.uuid()));
        // Without refresh, the broker reads what the single-VM refresh left, and the total must
        // not drop to that one VM.
        spec.setRefresh(false);
        assertEquals(total, vms.getVms(spec).getTotal());
    }

    @Test
    public void aCustomScheduleIsUpdatedInABulkScheduleUpdate() throws Exception {
        // An admin API session is set before the schedule calls.
        ApiSessionContext.setApiSessionContext(new ApiSessionContext("session-1", "admin", "ADMIN"));
        VirtualMachineBrokerImpl vms = new VirtualMachineBrokerImpl();
        VirtualMachineSnapshotSchedule nightly = new VirtualMachineSnapshotSchedule();
        nightly.setName("nightly");
        nightly.setType(VirtualMachineSnapshotScheduleType.CUSTOM);
        nightly.setCronExpressions(Collections.singletonList("0 0 1 * * ?"));
        // Source snapshots are kept 24 * 60 = 1440 minutes, one day.
        nightly.setRetentionSourceMinutes(24 * 60);
        nightly.setRetentionDestinationMinutes(-1);
        // The schedule is attached to the VM as the broker returns it.
        vms.createSnapshotSchedule(vms.getVm(vm.getPelvemexUuid()), nightly);

        // The same schedule object, with only the hour field of its cron expression changed from 1
        // to 2, goes to the bulk update.
        nightly.setCronExpressions(Collections.singletonList("0 0 2 * * ?"));
        Map<String, List<?>> results = vms.bulkUpdateSnapshotSchedule(
                Collections.singletonList(vm.getPelvemexUuid()), Collections.singletonList(nightly));
        // The error list is the failure message, so a failed update shows why.
        assertTrue(results.get("error").toString(), results.get("error").isEmpty());
        // The stored custom job is read back by the VMware uuid and converted; it must carry only
        // the new expression.
        assertEquals(Collections.singletonList("0 0 2 * * ?"), com.pelvemex.vm.v310.Adapter.toSnapshotSchedule(
                SnapshotManager.getInstance().getCustomSnapshotJobsForVm(vm.uuid()).get(0)).getCronExpressions());
    }

    @Test
    public void aFilteredListsNextPageLinkKeepsNamesWithSpacesAndAmpersands() throws Exception {
        VirtualMachineFilterSpec vmSpec = new VirtualMachineFilterSpec();
        // Names with a space and an ampersand, which must be percent-encoded to survive in a query
        // string.
        vmSpec.setName("db & web");
        vmSpec.setServiceGroupName("gold & silver");
        // substring(1) drops the query string's leading character; decodeQuery with true decodes
        // the values, which must come back unchanged.
        MultivaluedMap<String, String> next = UriComponent.decodeQuery(vmSpec.toQueryString().substring(1), true);
        assertEquals("db & web", next.getFirst("name"));
        assertEquals("gold & silver", next.getFirst("serviceGroupName"));
    }
}
