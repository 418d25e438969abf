/*
 * Runs the collector as a standalone process: it reads options from system properties, binds two
 * PostgreSQL data sources into a file-based JNDI context, points the IPC client at the realstore
 * host, optionally adds a vCenter to the hypervisor multiplexor, starts the collector and then
 * blocks the main thread on mainSync. Each of these is put in place before
 * Collector.getCollector().start() is called, and the collector is stopped once the wait ends.
 */
package com.pelvemex.collector;

import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.util.vmware.VCenterCredentialsProvider;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;
import com.pelvemex.vm.vcenter.VmwareVCenterAdv;

import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs the collector as a separate process, on the command line.
 *
 * The system properties it reads are listed in HELP.
 */
public abstract class CommandLine {
    public final static Logger logger = Logger.getLogger(CommandLine.class);

    private static int port = 9090;

    /**
     * Empty class whose single instance serves only as the monitor the main thread waits on.
     */
    public static class MainSync { }
    private final static MainSync mainSync = new MainSync();

    private static final String HELP = "java [-Doption=value...] -jar collector.jar\n"
            + "  -DselectTest=true|false\n"
            + "  -DuseVCenter=true|false - contact vCenter, if false we use mock data\n"
            + "  -DdatabaseAddress=\"localhost\" - where the database lives\n"
            + "  -DrealstoreAddress=\"localhost\" - where realstore lives\n"
            + "  If useVCenter == true:\n"
            + "    -DrealstoreExternalIP=\"10.200.207.2\"\n"
            + "    -DVCenterHostname=\"vcenter.corp.example\"\n"
            + "    -DVCenterUsername=\"administrator\"\n"
            + "    -DVCenterPassword=\"<password>\"";

    /**
     * Holds the vCenter host name, user and password that main copies from system properties.
     */
    private static class VCenterCredentials implements VCenterCredentialsProvider {
        String vCenterHostname;
        String vCenterUsername;
        String vCenterPassword;

        @Override
        public String getVCenterHostname() {
            return vCenterHostname;
        }

        @Override
        public String getVCenterUsername() {
            return vCenterUsername;
        }

        @Override
        public String getVCenterPassword() {
            return vCenterPassword;
        }

        @Override
        public String getVCenterUuid() {
            return "";
        }
    }

    /**
     * Returns a new one-element set holding the realstoreExternalIP value on each call.
     */
    private static class IpProvider implements DatastoreIpAddressProvider {
        String realstoreExternalIP;

        @Override
        public Set<String> getIpAddresses() {
            Set<String> ips = new HashSet<>();
            ips.add(realstoreExternalIP);
            return ips;
        }
    }

    public static void main(String[] args) {
        BasicConfigurator.configure();

        // Any command-line argument prints HELP and exits with status 0; options come only from -D
        // system properties.
        if (args.length > 0) {
            System.out.println(HELP);
            System.exit(0);
        }
        // new Boolean(String) is true only for "true" in any letter case, so -DuseVCenter=yes
        // turns vCenter off; absent properties keep their defaults, false for selectTest and true
        // for useVCenter.
        boolean selectTest = System.getProperty("selectTest") != null ? new Boolean(System
                .getProperty("selectTest")) : false;
        boolean useVCenter = System.getProperty("useVCenter") != null ? new Boolean(System
                .getProperty("useVCenter")) : true;

        // Each remaining option falls back to a built-in default when its property is absent.
        String vCenterHostname = System.getProperty("VCenterHostname") != null ? System
                .getProperty("VCenterHostname") : "vcenter.example";
        String realstoreExternalIP = System.getProperty("realstoreExternalIP") != null ? System
                .getProperty("realstoreExternalIP") : "10.10.10.85";
        String vCenterUsername = System.getProperty("VCenterUsername") != null ? System
                .getProperty("VCenterUsername") : "administrator";
        String vCenterPassword = System.getProperty("VCenterPassword") != null ? System
                .getProperty("VCenterPassword") : "PASSWORD_PLACEHOLDER";

        String databaseAddress = System.getProperty("databaseAddress") != null ? System
                .getProperty("databaseAddress") : "localhost";
        String realstoreAddress = System.getProperty("realstoreAddress") != null ? System
                .getProperty("realstoreAddress") : "localhost";

        try {
            /*
             * Bind a PostgreSQL DataSource into a file-based JNDI context
             * for use by the Collector
             */
            System.setProperty("db.jndi.name", "collector_jndi_resource");
            System.setProperty("perf-db.jndi.name", "collector_perf_jndi_resource");
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
            System.setProperty(Context.PROVIDER_URL, "file:///tmp");

            // The no-argument InitialContext takes its factory and provider URL from the system
            // properties set just above, so they must come first; bindings are then stored under
            // /tmp.
            InitialContext ic = new InitialContext();

            PGSimpleDataSource ds = new PGSimpleDataSource();

            ds.setServerName(databaseAddress);
            ds.setDatabaseName("realstore");
            ds.setUser("postgres");
            ds.setPassword("PASSWORD_PLACEHOLDER");

            PGSimpleDataSource perfDs = new PGSimpleDataSource();

            perfDs.setServerName(databaseAddress);
            perfDs.setDatabaseName("realstore_perf");
            perfDs.setUser("postgres");
            perfDs.setPassword("PASSWORD_PLACEHOLDER");

            try {
                // rebind replaces any binding already under the same name, so a rerun using the
                // same /tmp context does not fail on an existing entry.
                ic.rebind(Constants.get("db.jndi.name"), ds);
                ic.rebind(Constants.get("perf-db.jndi.name"), perfDs);
            } catch (NamingException e) {
                // A naming failure becomes an IllegalStateException, which the outer catch prints
                // before exiting with status 1.
                throw new IllegalStateException("Couldn't add the Collector's postgres datasources to JNDI");
            }

            /*
             * point the IPC client at realstore
             */
            ServiceFactory.getInstance().setHost(realstoreAddress);

            if (useVCenter) {
                VCenterCredentials vcc = new VCenterCredentials();
                vcc.vCenterHostname = vCenterHostname;
                vcc.vCenterUsername = vCenterUsername;
                vcc.vCenterPassword = vCenterPassword;

                IpProvider ipp = new IpProvider();
                ipp.realstoreExternalIP = realstoreExternalIP;

                // The collector reads its VMs from the multiplexor, so the vCenter is added there.
                HypervisorMultiplexor.getInstance().addHypervisor(new ShimVirtualMachineManager(
                        new VmwareVCenterAdv(new VCenterCacheInstance(vcc, ipp))), true);
            }

            try {
                /*
                 * use a 30 second collection interval, read when Collector is loaded
                 */
                System.setProperty("pelvemex.collector.interval.seconds", "30");

                // A start failure is logged and ends the process with status 1 before the wait
                // below.
                Collector.getCollector().start();
            } catch (Exception e) {
                Log.log(Log.Message.STATS_COLLECTOR_COMMANDLINE_FAILED, e.getMessage());
                System.exit(1);
            }

            /*
             * Wait here until notified while the collector services run
             */
            try {
                // Blocks until another thread notifies mainSync or this thread is interrupted;
                // either way the collector is then stopped.
                synchronized (mainSync) {
                    mainSync.wait();
                }
            } catch (InterruptedException ie) {
                // ignored
            }

            Collector.getCollector().stop();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }
}
