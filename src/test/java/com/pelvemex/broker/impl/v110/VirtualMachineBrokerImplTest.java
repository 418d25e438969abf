/*
 * Checks that the top-contributor listing comes from stored normalized performance samples and not
 * from the live VM inventory. The test writes one sample for a VM identifier that no hypervisor
 * reports. It then asks the broker for top contributors since that sample's time and expects the
 * identifier among them. The class rule and the class-level setup must run before the write and
 * the query: the setup starts the local engine, loads the web application settings and binds the
 * local databases.
 */
package com.pelvemex.broker.impl.v110;

import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.LocalDatabases;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.db.transactions.SetPerfStatsNormalized;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.util.WebAppSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Top contributors of the v110 API, read from the performance database.
 */
public class VirtualMachineBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
        LocalDatabases.bind();
    }

    @Test
    public void aTopContributorNoLongerInTheInventoryIsListed() throws Exception {
        // a VM that the hypervisors no longer report, with a sample at a time of its own
        String gone = "gone-" + UUID.randomUUID();
        // The same fixed time is the sample's timestamp and the filter's since value, so the query
        // window starts exactly at the sample.
        Date when = new Date(978307200000L);
        PerfStatsNormalizedVmDataPoint dp = new PerfStatsNormalizedVmDataPoint();
        dp.vcenter_uuid = gone;
        dp.sample_ts = when;
        new SetPerfStatsNormalized().vmStats(dp);

        PageFilterSpec spec = new PageFilterSpec();
        spec.setSince(when);
        spec.setSortedBy("IOPS");
        // A large limit keeps the new entry from being cut off the page if other rows rank above
        // it by IOPS.
        spec.setLimit(10000);
        List<String> listed = new ArrayList<String>();
        for (Object item : new VirtualMachineBrokerImpl().getTopContributorVms(spec).getItems()) {
            // Items come back as plain objects, so each one is cast to VirtualMachine before its
            // UUID value is read.
            listed.add(((VirtualMachine) item).getUuid().getValue());
        }
        // The listed identifiers are the failure message, so a failure shows what was returned
        // instead.
        assertTrue(listed.toString(), listed.contains(gone));
    }
}
