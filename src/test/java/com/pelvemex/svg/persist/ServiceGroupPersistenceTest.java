/*
 * Checks ServiceGroupPersistenceImpl and SyncReplPersistanceService against a persistence root in
 * a temporary folder, with the service reset before and after each test. One test stores a group
 * with a quota and reads it back through a freshly reset service. One makes the group's log
 * unwritable and expects a delete to fail while the group stays readable. One writes a uuid
 * association file of 4000 records and reads them all back.
 */
package com.pelvemex.svg.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.quota.model.QuotaError;
import com.pelvemex.quota.model.QuotaSpaceAccountingMode;
import com.pelvemex.quota.model.QuotaType;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.quota.QuotaAlertThreshold;
import com.pelvemex.svg.model.capability.quota.QuotaConfig;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.vm.vcenter.UuidAssociation.UuidAssocRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceGroupPersistenceTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("persist.root", root.getRoot().getAbsolutePath());
        System.setProperty("persist.syncdir", root.getRoot().getAbsolutePath() + "/sync");
        PersistenceService.reset();
        // Sets a fixed filesystem id before any persistence object is built.
        ServiceGroupPersistenceImpl.setFilesystemId("0a1b2c3d-0000-4000-8000-00000000abcd");
    }

    @After
    public void tearDown() {
        PersistenceService.reset();
        System.clearProperty("persist.root");
        System.clearProperty("persist.syncdir");
    }

    @Test
    public void storedServiceGroupIsReadBackAsItWasStored() throws Exception {
        // The id is null here because createServiceGroup returns the id it stores the group under;
        // the creation date is null as well.
        GenericServiceGroup group = new GenericServiceGroup(null, "gold-group", "VMs on gold", "gold-tag", null,
                ServiceGroupCreatorType.USER_CREATED,
                new SubmountBasedMembershipManager(new SubmountBasedRule("gold")), null);
        // The 2000 passed here is the last updated timestamp read back below, and the initial
        // timestamp is set to 1000 on its own line.
        QuotaError error = new QuotaError("QUOTA_THRESHOLD_EXCEEDED", "QUOTA_THRESHOLD_EXCEEDED",
                "Quota threshold has been exceeded", "85.5% of 100 GiB used", 80.0, 85.5, 2000L);
        error.setInitialTimestamp(1000L);
        // The quota holds the error above; the whole QuotaConfig is compared for equality after
        // the read.
        QuotaConfig quota = new QuotaConfig(QuotaType.HARD, QuotaSpaceAccountingMode.LOGICAL, 100L,
                new QuotaAlertThreshold(new ArrayList<>(Arrays.asList(80.0, 90.0)), 60, 3600, 500L), error, 3000L);
        group.setQuotaConfig(quota);

        String id = new ServiceGroupPersistenceImpl().createServiceGroup(group);
        assertNotNull(id);

        // A new service on the same root has only the files to go by.
        PersistenceService.reset();
        // A new persistence impl over the reset service, so the group can come only from what was
        // written under the temporary root.
        ServiceGroup read = new ServiceGroupPersistenceImpl().getServiceGroup(id);

        assertTrue(read instanceof GenericServiceGroup);
        GenericServiceGroup readGroup = (GenericServiceGroup) read;
        assertEquals(id, readGroup.getId());
        assertEquals("gold-group", readGroup.getName());
        assertEquals("VMs on gold", readGroup.getDescription());
        assertEquals("gold-tag", readGroup.getTag());
        assertEquals(ServiceGroupCreatorType.USER_CREATED, readGroup.getCreatorType());
        assertEquals(ServiceGroupRules.ServiceGroupMembershipManagerType.SUBMOUNT_BASED,
                readGroup.getMembershipManager().getType());
        // The submount comes from the submount based rule, gold.
        assertEquals("gold", readGroup.getSubmount());
        // Setting a quota config gives the group exactly one capability, QUOTA.
        assertEquals(Collections.singletonList(ServiceGroupCapabilityType.QUOTA), readGroup.getAllCapabilities());
        assertEquals(quota, readGroup.getQuotaConfig());
        assertEquals(1000L, readGroup.getQuotaConfig().getQuotaError().getInitialTimestamp());
        assertEquals(2000L, readGroup.getQuotaConfig().getQuotaError().getLastUpdatedTimestamp());
        // No sync replication config was set, so none comes back.
        assertNull(readGroup.getSyncReplConfig());
    }

    @Test
    public void groupWhoseDeleteWasNotStoredStaysFound() throws Exception {
        ServiceGroupPersistenceImpl persistence = new ServiceGroupPersistenceImpl();
        String id = persistence.createServiceGroup(new GenericServiceGroup(null, "gold-group", "", null, null,
                ServiceGroupCreatorType.USER_CREATED,
                new SubmountBasedMembershipManager(new SubmountBasedRule("gold")), null));
        // The group's log can no longer be written.
        for (File dir : root.getRoot().listFiles()) {
            File log = new File(dir, dir.getName() + ".log");
            if (log.delete()) {
                assertTrue(log.mkdir());
            }
        }

        try {
            // The delete is expected to throw ServiceGroupException because its record cannot be
            // stored.
            persistence.deleteServiceGroup(id, true);
            fail("The delete was not stored");
        } catch (ServiceGroupException e) {
            // expected
        }
        // The same impl still returns the group by name, so a delete that was not stored leaves
        // the group in place.
        assertEquals("gold-group", persistence.getServiceGroup(id).getName());
    }

    @Test
    public void syncReplLogPastOneMegabyteIsReadWhole() throws Exception {
        // The local engine is started before SyncReplPersistanceService is used.
        LocalEngine.start();
        List<Updatable> records = new ArrayList<>();
        // 4000 records numbered 0 to 3999, each with one value of 100 plus its index; the test
        // name expects this to pass one megabyte.
        for (int i = 0; i < 4000; i++) {
            records.add(new UuidAssocRecord("pelvemex-uuid-" + i, "instance-uuid-" + i, Arrays.asList(100L + i), null));
        }
        SyncReplPersistanceService service = SyncReplPersistanceService.getInstance();
        // serializeUpdatables turns the records into bytes, which are written as the uuid
        // association file under /job-syncrepl.
        service.writeBytesInSyncReplFile("/job-syncrepl", SyncReplPersistanceService.SYNC_REPL_UUIDASSOC_FILE,
                service.serializeUpdatables(records), SyncReplPersistanceService.SyncReplFileType.UUID_ASSOC_RECORD);

        // The read must return all 4000 records in write order, so index 3999 holds
        // instance-uuid-3999.
        List<Updatable> read = service.readUuidAssocRecordsFromFile("/job-syncrepl");
        assertEquals(4000, read.size());
        assertEquals("instance-uuid-3999", ((UuidAssocRecord) read.get(3999)).getInstanceUuid());
    }
}
