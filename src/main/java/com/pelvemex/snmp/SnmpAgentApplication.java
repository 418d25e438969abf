/*
 * Runs the SNMP agent process either under Commons Daemon (init, then start, then stop) or
 * standalone through main, which repeats the same steps in one go. Initialization loads a
 * properties file into the system properties, starts a deadlock-detector thread, builds a shared
 * database connection pool bound in JNDI, and initializes the SnmpAgent singleton. Starting reads
 * the HA configuration, brings up the Thrift server, and then either starts the sync data service
 * or makes this agent primary at once. The pool lives in the static ds field so a later
 * setupDataSource call can close and replace it.
 */
package com.pelvemex.snmp;

import com.pelvemex.ha.SnmpHaManager;
import com.pelvemex.ha.SnmpSyncDataService;
import com.pelvemex.ipc.server.ThriftServer;
import com.pelvemex.sm.common.diag.DeadLockDetector;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogFactory;

public class SnmpAgentApplication implements Daemon {
    static {
        LogFactory.setLogFactory(new Log4jLogFactory());
    }

    public static Logger logger = Logger.getLogger("snmpagent");

    private static final String DS_DRIVER_CLASSNAME = "db.ds.driverClassName";
    private static final String DB_USERNAME = "db.ds.username";
    private static final String DB_PASSWORD = "db.ds.password";
    private static final String DB_MAX_ACTIVE = "db.ds.maxActive";
    private static final String DB_MAX_IDLE = "db.ds.maxIdle";
    private static final String DB_MAX_WAIT = "db.ds.maxWait";
    private static final String DB_CONNECT_URI = "db.ds.url";

    public static SharedPoolDataSource ds = null;

    @Override
    public void destroy() {
    }

    @Override
    public void init(DaemonContext context) throws DaemonInitException, Exception {
        initialize();
    }

    @Override
    public void start() throws Exception {
        Log.log(Log.Message.STARTUP);

        SnmpHaManager.initHAConfig();

        startThriftServer();

        if (SnmpHaManager.isHaEnabled()) {
            startSyncDataService();
        } else {
            // Go ahead and start the SNMP service as a leader!
            SnmpAgent.getInstance().becomePrimary();
        }

        Log.log(Log.Message.STARTED);
    }

    @Override
    public void stop() throws Exception {
        stopSnmpAgent();
        Log.log(Log.Message.SHUTDOWN);
    }

    public static void startSyncDataService() {
        SnmpSyncDataService.getInstance().onServerStart();
    }

    public static void startThriftServer() {
        ThriftServer.getInstance().onServerStart();
    }

    public static void stopSnmpAgent() throws Exception {
        SnmpAgent.getInstance().stop();
    }

    public static void initializeSnmpAgent() throws Exception {
        SnmpAgent.getInstance().initialize();
    }

    public static void loadSystemProperties() throws IOException {
        // Without the snmp.configuration system property, snmp_dev.properties is read relative to
        // the working directory; a missing file throws out of this method.
        String filename = System.getProperty("snmp.configuration", "snmp_dev.properties");

        logger.debug("File name: " + filename);
        FileInputStream propFile = new FileInputStream(filename);
        // System properties serve as defaults, so after setProperties below, lookups still find
        // JVM properties that the file does not override.
        Properties p = new Properties(System.getProperties());

        try {
            p.load(propFile);
        } finally {
            propFile.close();
        }
        logger.info("=== SNMP system properties  ===");
        // Properties.toString lists only the file's own entries, as "{key=value, key=value}", so
        // splitting on commas and braces yields one entry per token, each after the first with a
        // leading space.
        StringTokenizer prop = new StringTokenizer(p.toString(), ",{}");
        while (prop.hasMoreElements()) {
            String element = prop.nextToken();
            if (element != null) {
                String[] tokens = element.split("=", 2);
                // An entry whose key contains db.ds.password is logged masked: the token "
                // db.ds.password=x" splits into " db.ds.password" and "x" and prints as
                // db.ds.password=****, while tokens without '=' print as they are.
                if (tokens == null || tokens.length != 2 || tokens[0].indexOf(DB_PASSWORD) == -1) {
                    logger.info(element);
                } else {
                    logger.info(DB_PASSWORD + "=****");
                }
            }
        }
        logger.info("=== SNMP system properties  ===");

        System.setProperties(p);
    }

    /**
     * Synchronized so concurrent calls cannot both close and replace ds; the naming factory set
     * next is used by the InitialContext created below.
     */
    public static synchronized void setupDataSource() throws Exception {
        logger.debug("setupDataSource()");
        System.setProperty("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");

        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setDriver(Constants.get(DS_DRIVER_CLASSNAME));
        cpds.setUrl(Constants.get(DB_CONNECT_URI));
        cpds.setPassword(Constants.get(DB_PASSWORD));
        cpds.setUser(Constants.get(DB_USERNAME));
        if (ds != null) {
            ds.close();
        }
        ds = new SharedPoolDataSource();
        ds.setConnectionPoolDataSource(cpds);

        ds.setDefaultMaxTotal(Constants.getAsInt(DB_MAX_ACTIVE));
        ds.setDefaultMaxIdle(Constants.getAsInt(DB_MAX_IDLE));
        ds.setDefaultMaxWaitMillis(Constants.getAsInt(DB_MAX_WAIT));

        Context ctx = new InitialContext();
        String jndiName = Constants.get("db.jndi.name");
        // rebind replaces whatever is already bound under the configured name, so a repeat call
        // re-points JNDI lookups at the new pool.
        ctx.rebind(jndiName, ds);
    }

    public static void initialize() throws Exception {
        // The properties file is loaded first so its entries are system properties before the pool
        // and the agent are set up.
        loadSystemProperties();

        startDeadLockDetector();

        setupDataSource();
        initializeSnmpAgent();
    }

    public static void startDeadLockDetector() {
        new Thread(new DeadLockDetector(logger, 900000L)).start();
    }

    public static void main(String[] args) {
        try {
            BasicConfigurator.configure();

            Log.log(Log.Message.STARTUP);

            initialize();

            SnmpHaManager.initHAConfig();

            startThriftServer();

            if (SnmpHaManager.isHaEnabled()) {
                startSyncDataService();
            } else {
                // Go ahead and start the SNMP service as a leader!
                SnmpAgent.getInstance().becomePrimary();
            }

            // Keeps the main thread alive once the services run; only an interrupt ends the loop,
            // after which the finally block logs shutdown.
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.log(Log.Message.SERVICE_START_FAILED, "SNMP application", Log.backtrace(e));
        } finally {
            Log.log(Log.Message.SHUTDOWN);
        }
    }
}
