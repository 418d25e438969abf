/*
 * Public static, mutable switches that let debug runs fake, stub or skip individual operations.
 * Every boolean defaults to false except FAKE_HA_IS_ENABLED_RESULT. Because the fields are static,
 * a change made anywhere is seen by every reader in the same class loader until it is set back.
 * Nothing here synchronises access, so concurrent writers and readers get no ordering guarantee
 * beyond what the Java memory model gives plain static fields.
 */
package com.pelvemex.management;

/**
 * Debug helper class holding flags to fake or stub certain operations.
 */
public class FakeStub {

    public static boolean FAKE_REALSTORE_SUMMARY = false;

    public static boolean FAKE_VMSTORE_HARDWARE = false;

    public static boolean FAKE_REALTIME_TREND_STATS = false;

    public static boolean FAKE_PLAFORM_INFO = false;

    public static boolean FAKE_SET_DATASTORE_IP = false;

    public static boolean FAKE_SET_ADMIN_IP = false;

    public static boolean FAKE_SET_CONSOLE_OOB_STATES = false;

    public static boolean FAKE_SET_DNS = false;

    public static boolean FAKE_SET_SUPPORT = false;

    public static boolean FAKE_SET_ADMIN_PASSWORD = false;

    public static boolean FAKE_SET_TIME = false;

    public static boolean SKIP_EXEC_PLATFORM_SCRIPTS = false;

    public static boolean FAKE_SEND_EMAIL = false;

    public static boolean FAKE_VM_LIST = false;

    public static boolean FAKE_SNAPSHOT_LIST = false;

    public static boolean FAKE_SNAPSHOT_SCHEDULE = false;

    public static boolean FAKE_RESTART_TOMCAT = false;

    public static boolean FAKE_REBOOT_APPLIANCE = false;

    public static boolean FAKE_SHUTDOWN_APPLIANCE = false;

    public static boolean FAKE_FAILOVER = false;

    public static boolean FAKE_REMOTE_COPY = false;

    public static String FAKE_REMOTE_COPY_SRC = "/tmp";

    public static boolean FAKE_ALL = false;

    public static boolean FAKE_COLLECTOR_READY = false;

    public static boolean FAKE_HA_IS_ENABLED = false;
    /**
     * Defaults to true, unlike the boolean flags around it.
     */
    public static boolean FAKE_HA_IS_ENABLED_RESULT = true;

    public static String FAKE_HA_CONTROLLER = "a";

    public static boolean FAKE_POPULATE_STATS = false;

    public static boolean FAKE_POPULATE_ALERTS = false;

    public static boolean FAKE_EMPTY_VM_LIST = false;

    public static boolean FAKE_REPLICATION = false;

    public static boolean FAKE_RBAC_MGR = false;
}
