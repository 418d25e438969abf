/*
 * Tests the v310 datastore broker against the local engine. It covers the default datastore's
 * model limits, creating, listing, getting and deleting SMB file shares, refusing to delete an ACE
 * the share lacks, and validating an NFS access list. The flash sizes in the model limits equal
 * this JVM's maximum memory in GiB, while the IOPS, VM and vdisk maxima come from the model
 * settings. Engine start, settings load and database binding happen in that order before any test.
 * Tests that create shares delete them again, because the listing test expects exactly two shares.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreModelLimits;
import com.pelvemex.api.rest.v310.dto.domain.beans.FileShare;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccess;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.util.Util;
import com.pelvemex.util.WebAppSettings;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The datastore's model limits: the model's settings as the start loads them from web.xml and
 * tru-weights.properties, and the flash sizes that the storage engine's SystemConfiguration and
 * Eviction services report (the stand-in reports this JVM's memory); its SMB file shares, which
 * the engine's FileShare service holds.
 */
public class DatastoreBrokerImplTest {

    @BeforeClass
    public static void startEngineAndLoadModelSettings() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    @Test
    public void modelLimitsComeFromTheModelSettingsAndTheEngine() throws Exception {
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        DatastoreModelLimits limits = broker.getDefaultDatastoreModelLimits(Uuid.buildDefaultDatastoreUuid().getUuid());

        // The expected flash size is worked out from the JVM's maximum memory and Util.GIGA_BYTE,
        // and both flash values must match it within 1e-9.
        double flashGiB = Runtime.getRuntime().maxMemory() / Util.GIGA_BYTE;
        assertEquals(flashGiB, limits.getFlashSizeGiB(), 1e-9);
        assertEquals(flashGiB, limits.getFlashSizeEvictionThresholdGiB(), 1e-9);
        // These maxima, 100000 back-end IOPS, 1000 VMs and 8000 vdisks, are the model settings
        // that the setup loaded.
        assertEquals(100000, limits.getOperationsBackEndIopsMax().intValue());
        assertEquals(1000, limits.getVmsSupportedMax().intValue());
        assertEquals(8000, limits.getVdisksSupportedMax().intValue());

        try {
            // Any identifier other than the default datastore's UUID must raise
            // ResourceNotFoundException, not return limits.
            broker.getDefaultDatastoreModelLimits("another");
            fail("a datastore other than the default one was found");
        } catch (ResourceNotFoundException e) {
            // only the default datastore exists
        }
    }

    @Test
    public void fileSharesAreCreatedListedAndDeleted() throws Exception {
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        String ds = Uuid.buildDefaultDatastoreUuid().getUuid();
        for (String name : new String[] {"share-a", "share-b"}) {
            FileShare share = new FileShare();
            share.setName(name);
            // 1L << 30 is 1,073,741,824 bytes, so each share gets a 1 GiB quota.
            share.setQuotaBytes(1L << 30);
            // A share's path is the fixed SMB directory plus its name, so share-a gives
            // /pelvemex/.pelvemex-smb/share-a.
            assertEquals("/pelvemex/.pelvemex-smb/" + name, broker.createFileShare(ds, share).getPath());
        }
        List<FileShare> shares = broker.getFileShares(ds);
        assertEquals(2, shares.size());
        // Lookup ignores case: SHARE-B finds the share created as share-b and returns its stored
        // name.
        assertEquals("share-b", broker.getFileShare(ds, "SHARE-B").getName());

        broker.deleteFileShare(ds, "share-a");
        broker.deleteFileShare(ds, "share-b");
        // Once both are deleted the list is empty, and looking up a deleted name raises
        // ResourceNotFoundException.
        assertTrue(broker.getFileShares(ds).isEmpty());
        try {
            broker.getFileShare(ds, "share-a");
            fail("a deleted share was found");
        } catch (ResourceNotFoundException e) {
            // deleted
        }
    }

    @Test
    public void deletingAnAceThatTheShareDoesNotHoldIsRefused() throws Exception {
        DatastoreBrokerImpl broker = new DatastoreBrokerImpl();
        String ds = Uuid.buildDefaultDatastoreUuid().getUuid();
        FileShare share = new FileShare();
        share.setName("share-ace");
        share.setQuotaBytes(1L << 30);
        broker.createFileShare(ds, share);
        try {
            // The share holds no ACE by this name, so the delete must fail as not found.
            broker.deleteFileShareAce(ds, "share-ace", "no-such-ace");
            fail("an ACE that the share does not hold was deleted");
        } catch (ResourceNotFoundException e) {
            // not found
        } finally {
            // The share is removed in finally so it cannot be counted by the file share listing
            // test.
            broker.deleteFileShare(ds, "share-ace");
        }
    }

    @Test
    public void nfsAccessListWithAnInvalidAddressBeforeThePelvemexEntryIsRefused() throws Exception {
        DatastoreNfsAccesses accesses = new DatastoreNfsAccesses();
        accesses.setIsEnabled(true);
        accesses.setConfigs(Arrays.asList(nfsAccess("/other", "10.0.0.300"), nfsAccess("/pelvemex", "10.0.0.1")));
        try {
            new DatastoreBrokerImpl().setNFSAccessControl(Uuid.buildDefaultDatastoreUuid().getUuid(), accesses);
            fail("an invalid client address was accepted");
        } catch (PelvemexException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid IP address: clientIpLow"));
        }
    }

    /**
     * Builds an allowed entry with the given submount and low client bound; the high client bound
     * is fixed, and the vmstore range covers every IPv4 address.
     */
    private static DatastoreNfsAccess nfsAccess(String submount, String clientIpLow) {
        DatastoreNfsAccess access = new DatastoreNfsAccess();
        access.setSubmount(submount);
        access.setClientIpLow(clientIpLow);
        access.setClientIpHigh("10.0.0.255");
        access.setVmstoreIpLow("0.0.0.0");
        access.setVmstoreIpHigh("255.255.255.255");
        access.setIsAllowed(true);
        return access;
    }
}
