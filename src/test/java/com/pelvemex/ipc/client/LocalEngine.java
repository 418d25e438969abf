package com.pelvemex.ipc.client;

import com.pelvemex.stubs.engine.EngineStub;

/**
 * Test helper: the storage engine's stand-in served in this JVM on free ports, and ServiceFactory
 * and FileShareServiceFactory pointed at it, once per JVM.
 */
public final class LocalEngine {

    private static boolean started;

    private LocalEngine() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        for (String key : new String[] { "stub.engine.port", "stub.platform.port", "stub.auth.port" }) {
            System.setProperty(key, "0");
        }
        EngineStub.main(new String[0]);
        ServiceFactory factory = ServiceFactory.getInstance();
        factory.setHost("localhost");
        factory.port = Integer.getInteger("stub.engine.port");
        FileShareServiceFactory.getInstance().port = factory.port;
        started = true;
    }
}
