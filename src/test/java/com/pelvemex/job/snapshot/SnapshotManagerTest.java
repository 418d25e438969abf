/*
 * Tests snapshot handling against a locally started engine and bound databases. The first test
 * syncs the inventory, creates a file snapshot through SnapshotManager, resolves its id from the
 * returned UUID, checks it is listed and named, deletes it, and checks it is gone. The other two
 * tests exercise pure helpers: the location parsed from an instance id, and the rewriting of an
 * absolute disk path in a descriptor line.
 */
package com.pelvemex.job.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderSnapshotSpec;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Snapshots of a file (no VM needed): created through SnapshotManager on the storage engine's
 * Snapshot service, listed from the snapshot inventory that is synced into the configuration
 * database, and deleted again.
 */
public class SnapshotManagerTest {

    @BeforeClass
    public static void startEngineAndDatabases() throws Exception {
        // Runs once for the class, before any test. It starts the engine, loads settings and binds
        // the databases, in that order.
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    @Test
    public void aFileSnapshotIsCreatedListedAndDeleted() throws Exception {
        // The file has to exist on the engine before it can be snapshotted.
        ServiceFactory.getFileOperationsService().create("job22/disk.img");
        SnapshotInventoryImpl inventory = (SnapshotInventoryImpl) SnapshotInventoryImpl.getInstance();
        // A full synchronous sync of the inventory before the snapshot is created, so the lookups
        // below work against a current inventory.
        inventory.runFullSyncSnapshotsFromFileSystemOnceSync();

        CinderSnapshotSpec spec = new CinderSnapshotSpec();
        spec.setFile("job22/disk.img");
        spec.setDescription("job22");
        spec.setSnapshotCreator("admin");
        spec.setVmName("job22");
        // The description and the VM name are both "job22", which is the name asserted below.
        spec.setInstanceId("job22-volume");
        // Returns the new snapshot's UUID string.
        String uuid = SnapshotManager.getInstance().createFileSnapshots(spec, false, true);

        // the snapshot's id as the API resolves it from its UUID
        SnapshotGlobalIdWrapper id = inventory.getSnapshotGlobalIdToSnapshotId(new SnapshotPelvemexUuid(uuid));
        // The UUID is the failure message, so a failed assertion shows which snapshot was missing.
        assertTrue(uuid, inventory.getAllSnapshotIds().contains(id));
        assertEquals("job22", inventory.getSnapshotAttributes(id).getSnapshotName());

        // Deletes the snapshot by the id resolved above and returns one error code per id
        // requested.
        List<SnapshotErrorCode> deleted = SnapshotManager.getInstance().deleteSnapshots("admin",
                Collections.singletonList(id), true);
        assertEquals(Collections.singletonList(SnapshotErrorCode.NO_ERROR), deleted);
        assertFalse(inventory.getAllSnapshotIds().contains(id));
    }

    @Test
    public void aSnapshotOfThisFilesystemIsLocatedLocally() {
        // the instance id a local snapshot carries: the filesystem's UUID, "-SST-", the repository
        String instanceId = UUID.randomUUID() + "-SST-local";
        // The test expects the text after "-SST-" to be returned as the location.
        assertEquals("local", SnapshotUtils.getSnapshotLocation(instanceId));
    }

    @Test
    public void aCloneDiskPathIsMadeRelativeToItsOwnDisk() {
        String line = "scsi0:1.fileName = \"/vmfs/volumes/ds1/clone-01/data-disk.vmdk\"\n";
        // The disk list includes "disk.vmdk", which is a suffix of "data-disk.vmdk". The expected
        // result keeps the full name, so a suffix match on the path is not enough.
        String updated = new RemoveAbsoluteDiskPathTask().updateALine(line, "clone-01",
                Arrays.asList("disk.vmdk", "data-disk.vmdk"));
        // The absolute datastore path is reduced to the bare disk file name, with the quotes and
        // newline kept.
        assertEquals("scsi0:1.fileName = \"data-disk.vmdk\"\n", updated);
    }
}
