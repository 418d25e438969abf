/*
 * Exercises VmWareSimVirtualMachineFactory, which builds simulated VMs from a template.
 * RecordingFactory stubs out filesystem work and the uuid association, so the first test can check
 * the files, disks, swap and datastore of VMs built from the template. The second test builds the
 * same VMs twice over a persistence root and expects the identities to match. The third starts a
 * local engine and checks each file's id against the engine.
 */
package com.pelvemex.sim.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmWareSimVirtualMachineFactoryTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * The factory as the simulated vCenter uses it, less the storage engine: the files it would
     * create are only recorded, and no uuid association is kept.
     */
    static class RecordingFactory extends VmWareSimVirtualMachineFactory {
        /**
         * Paths of every file passed to updateFilesystem, collected across all VMs this factory
         * builds.
         */
        final Set<String> createdFiles = new HashSet<String>();

        @Override
        protected Set<String> updateFilesystem(VirtualMachine vm) {
            // allVmFiles covers config, disk and swap files alike, so this set can be compared
            // with the VM's whole file map.
            for (VirtualMachineFile file : vm.allVmFiles()) {
                createdFiles.add(file.path());
            }
            // Returns the shared accumulated set, not only this VM's paths.
            return createdFiles;
        }

        @Override
        protected void setPelvemexUuid(VirtualMachine vm) {
        }
    }

    /**
     * Maps each file by its path; a later file with the same path replaces the earlier one, so the
     * size counts distinct paths.
     */
    private static Map<String, VirtualMachineFile> byPath(Iterable<VirtualMachineFile> files) {
        Map<String, VirtualMachineFile> result = new HashMap<String, VirtualMachineFile>();
        for (VirtualMachineFile file : files) {
            result.put(file.path(), file);
        }
        return result;
    }

    @Test
    public void buildsVmsWithTheirDisksAndFilesFromTheShippedTemplate() throws Exception {
        RecordingFactory factory = new RecordingFactory();
        // Loads the template text once; each createVM call below reuses it.
        String template = factory.readTemplateObject();

        // The arguments are template, VM name and submount; with sim-0 and sm1 every path becomes
        // sm1/sim-0/sim-0 plus an extension.
        VirtualMachine vm = factory.createVM(template, "sim-0", "sm1");
        assertEquals("sim-0", vm.name());

        // Every file is renamed after the VM and placed on its submount, and typed by extension
        Map<String, VirtualMachineFile> files = byPath(vm.allVmFiles());
        // Only one VM has been built so far, so the recorded set equals this VM's paths exactly.
        assertEquals(files.keySet(), factory.createdFiles);
        // Seven files in all; four of them are VM-only files, leaving the descriptor, flat extent
        // and swap file to be reached through the disk and swap.
        assertEquals(7, files.size());
        assertEquals(VmFileFlags.Type.config, files.get("sm1/sim-0/sim-0.vmx").flags().getType());
        assertEquals(VmFileFlags.Type.diskDescriptor, files.get("sm1/sim-0/sim-0.vmdk").flags().getType());
        assertEquals(VmFileFlags.Type.diskExtent, files.get("sm1/sim-0/sim-0-flat.vmdk").flags().getType());
        assertEquals(VmFileFlags.Type.swap, files.get("sm1/sim-0/sim-0.vswp").flags().getType());
        assertTrue(files.get("sm1/sim-0/sim-0.vmx").flags().flag(VirtualMachineFileFlags.FLAG_MASTERCONFIG));
        assertTrue(files.get("sm1/sim-0/sim-0-flat.vmdk").flags().flag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE));
        assertTrue(files.get("sm1/sim-0/sim-0-flat.vmdk").flags().flag(VirtualMachineFileFlags.FLAG_SNAPSHOT));
        // Only the flat extent carries the provisioned size flag; the descriptor does not.
        assertFalse(files.get("sm1/sim-0/sim-0.vmdk").flags().flag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE));
        assertEquals(4, vm.vmOnlyFiles().size());

        // One disk, its descriptor and its extent renamed the same way
        assertEquals(1, vm.disks().size());
        VirtualDisk disk = vm.disks().iterator().next();
        assertEquals("Hard disk 1", disk.label());
        assertEquals("sm1/sim-0/sim-0.vmdk", disk.displayPath());
        // A disk's files are its descriptor and extent, while dataFiles holds just the extent.
        assertEquals(byPath(disk.files()).keySet(), new HashSet<String>(java.util.Arrays.asList("sm1/sim-0/sim-0.vmdk", "sm1/sim-0/sim-0-flat.vmdk")));
        assertEquals("sm1/sim-0/sim-0-flat.vmdk", disk.dataFiles().iterator().next().path());
        assertEquals("sm1/sim-0/sim-0.vswp", vm.swapFile().files().iterator().next().path());

        // The VM sits on the datastore of its submount
        assertEquals("/pelvemex/sm1", vm.getDatastores().iterator().next().getMountDirectory());

        // Each VM gets its own identity; without a submount the paths have no prefix
        VirtualMachine other = factory.createVM(template, "sim-1", null);
        // With a null submount the path starts at the VM's own directory, as in sim-1/sim-1.vmx.
        assertTrue(byPath(other.allVmFiles()).containsKey("sim-1/sim-1.vmx"));
        assertNotEquals(vm.uuid(), other.uuid());
        // For a simulated VM the managed object reference equals its uuid.
        assertEquals(other.uuid(), other.getMor());
        assertNotEquals(disk.uuid(), other.disks().iterator().next().uuid());
    }

    @Test
    public void vmsMadeAgainKeepTheIdentitiesSavedUnderTheirNames() throws Exception {
        // Only persist.root is set here, and the reset makes the service read it, so saved
        // identities land in the temporary folder.
        System.setProperty("persist.root", root.getRoot().getAbsolutePath());
        PersistenceService.reset();
        // Each factory builds two VMs with prefix p; the second has only what the first stored to
        // go by, so equal keys show the saved uuids were reused.
        Map<String, VirtualMachine> first = new RecordingFactory().createVMs(null, 2, "p", null);
        Map<String, VirtualMachine> second = new RecordingFactory().createVMs(null, 2, "p", null);
        assertEquals(2, first.size());
        assertEquals(first.keySet(), second.keySet());
        for (VirtualMachine vm : first.values()) {
            // The maps are keyed by uuid, so the first run's uuid finds the rebuilt VM, whose name
            // and first disk uuid must match too.
            VirtualMachine again = second.get(vm.uuid());
            assertEquals(vm.name(), again.name());
            assertEquals(vm.disks().iterator().next().uuid(), again.disks().iterator().next().uuid());
        }
    }

    @Test
    public void everyFileOfTheVmCarriesTheIdThatTheEngineGaveIt() throws Exception {
        // Starts the local engine, so the real updateFilesystem runs against it instead of being
        // recorded.
        LocalEngine.start();
        VmWareSimVirtualMachineFactory factory = new VmWareSimVirtualMachineFactory() {
            @Override
            protected void setPelvemexUuid(VirtualMachine vm) {
            }
        };
        String template = factory.readTemplateObject();
        // The second VM finds the first one's files already there: those ids are kept too
        for (int round = 0; round < 2; round++) {
            VirtualMachine vm = factory.createVM(template, "ids-0", "sm1");
            // Gathers every file reachable from the VM: VM-only files, each disk's files and data
            // files, and the swap file; the extent appears twice, so the set must come to seven.
            Collection<VirtualMachineFile> files = new ArrayList<VirtualMachineFile>(vm.vmOnlyFiles());
            for (VirtualDisk disk : vm.disks()) {
                files.addAll(disk.files());
                files.addAll(disk.dataFiles());
            }
            files.addAll(vm.swapFile().files());
            assertEquals(7, new HashSet<VirtualMachineFile>(files).size());
            for (VirtualMachineFile file : files) {
                // getFileId looks the path up in the engine, with -1 treated as not found; each
                // file must exist there and its fileId must equal the engine's id.
                long engineId = VmPelvemexUuid.getFileId(file.path());
                assertNotEquals(-1L, engineId);
                assertEquals(file.path(), engineId, file.fileId());
            }
        }
    }
}
