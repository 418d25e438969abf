package com.pelvemex.db;

import com.pelvemex.management.FakeStub;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.Platform;

import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Test helper (a class rule): the managers' surroundings on a test machine. The JSON-DB goes to a
 * temporary directory, the OS scripts are not run (the program's own FakeStub switch), the platform
 * reports a fixed model and serial number, and the local databases are bound. All but the
 * databases is put back afterwards.
 */
public final class LocalAppliance extends ExternalResource {

    public static final String MODEL = "T880";

    private static String jsonDb;

    private String savedRoot;
    private boolean savedSkipExec;
    private Platform savedPlatform;

    @Override
    protected void before() throws Exception {
        if (jsonDb == null) {
            jsonDb = Files.createTempDirectory("json-db").toString();
        }
        savedRoot = System.getProperty("persist.root");
        savedSkipExec = FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS;
        savedPlatform = Platform.get();

        System.setProperty("persist.root", jsonDb);
        PersistenceService.reset();
        FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS = true;
        Platform.set(new Platform() {
            @Override
            public String getHardwareModel() {
                return MODEL;
            }

            @Override
            public String getSystemSerialNumber() {
                return "SN-LOCAL-0001";
            }

            @Override
            public String getCurrentSecureProtocols() {
                return "";
            }

            @Override
            public String getDefaultSecureProtocols() {
                return "";
            }
        });
        LocalDatabases.bind();
    }

    @Override
    protected void after() {
        Platform.set(savedPlatform);
        FakeStub.SKIP_EXEC_PLATFORM_SCRIPTS = savedSkipExec;
        if (savedRoot == null) {
            System.clearProperty("persist.root");
        } else {
            System.setProperty("persist.root", savedRoot);
        }
        PersistenceService.reset();
    }
}
