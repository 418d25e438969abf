package com.pelvemex.platform;

import static org.junit.Assert.assertEquals;

import com.pelvemex.db.DateFormatSystemLog;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.db.transactions.GetNotifications;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.config.persist.PersistedApplianceConfig;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The management server's own log monitor (on while the alert service is off) reads the user log
 * and stores its alert lines as notifications in the configuration database.
 */
public class MonitorLogTaskTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLineWithNothingAfterTheColonDoesNotStopTheLinesAfterIt() throws Exception {
        // the maintenance window is read for every line
        ApplianceManagerImpl.getInstance();
        PersistenceService.getInstance().register(PersistedApplianceConfig.class, 2 * 1024, 2);
        ApplianceManagerImpl.getInstance().onServerStart();

        String time = DateFormatSystemLog.format(new Timestamp(System.currentTimeMillis()));
        String message = "TEST-0002: [1] alert after an empty line " + System.nanoTime();
        File log = tmp.newFile("user.log");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write(time + " vmstore1:\n");
            writer.write(time + " vmstore1 test: USER:ALERT:" + message + "\n");
        }

        MonitorLogTask task = new MonitorLogTask();
        task.processLog(log.getPath());

        assertEquals(log.length(), task.charactersAlreadyRead);
        assertEquals(1, new GetNotifications(time, message).execute().size());
    }
}
