package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.Eviction;
import com.pelvemex.ipc.generated.FileMetadata;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.KeyValueStore;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.RealstorePhoneHome;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.SyncRepl;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.ipc.generated.VirtualMachineManagement;
import com.pelvemex.ipc.generated.WorkingSet;

import java.io.IOException;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Factory for generated client proxy objects for connecting to the server IPC services.
 */
public class ServiceFactory extends ThriftServiceFactory {

    /**
     * Name for the snapshot service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the snapshot service.
     */
    public static final String SNAPSHOT_SERVICE_CLASS = "snapshot";

    /**
     * Name for the file operations service class configurable using system properties. Specifying
     * the value for this property configures the service factory to use the class specified by the
     * value when constructing the file operations service.
     */
    public static final String FILE_OPERATIONS_SERVICE_CLASS = "fileoperations";

    /**
     * Name for the file metadata service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the file metadata service.
     */
    public static final String FILE_METADATA_SERVICE_CLASS = "filemetadata";

    /**
     * Name for the replication service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the replication service.
     */
    public static final String REPL_SERVICE_CLASS = "replication";

    /**
     * Name for the superblock service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the superblock service.
     */
    public static final String SUPER_BLOCK_SERVICE_CLASS = "superblock";

    /**
     * Name for the performance service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the performance service.
     */
    public static final String PERFORMANCE_SERVICE_CLASS = "performance";

    /**
     * Name for the system configuration service class configurable using system properties.
     * Specifying the value for this property configures the service factory to use the class
     * specified by the value when constructing the system configuration service.
     */
    public static final String SYSTEM_CONFIG_SERVICE_CLASS = "sysconfig";

    /**
     * Name for the virtual machine management service class configurable using system properties.
     * Specifying the value for this property configures the service factory to use the class
     * specified by the value when constructing the virtual machine management service.
     */
    public static final String VIRTUAL_MACHINE_MANAGEMENT_SERVICE_CLASS = "vmmanagement";

    /**
     * Name for the working set service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the working set service.
     */
    public static final String WORKING_SET_SERVICE_CLASS = "workingset";

    /**
     * Name for the sync replication service class configurable using system properties. Specifying
     * the value for this property configures the service factory to use the class specified by the
     * value when constructing the sync replication service.
     */
    public static final String SYNC_REPL_SERVICE_CLASS = "syncrepl";

    /**
     * Name for the RAID service class configurable using system properties. Specifying the value
     * for this property configures the service factory to use the class specified by the value when
     * constructing the RAID service.
     */
    public static final String RAID_SERVICE_CLASS = "raid";

    /**
     * Name for the Eviction service class configurable using system properties. Specifying the
     * value for this property configures the service factory to use the class specified by the
     * value when constructing the Eviction service.
     */
    public static final String EVICTION_SERVICE_CLASS = "evictionservice";

    /**
     * Name for the CloudReplication service class configurable using system properties. Specifying
     * the value for this property configures the service factory to use the class specified by the
     * value when constructing the CloudReplication service.
     */
    public static final String CLOUD_REPL_SERVICE_CLASS = "cloudrepl";

    /**
     * Name for the Quota service class configurable using system properties. Specifying the value
     * for this property configures the service factory to use the class specified by the value when
     * constructing the Quota service.
     */
    public static final String QUOTA_SERVICE_CLASS = "quota";

    /**
     * The constructor is private, so the holder creates the only instance. It sets the hostname
     * and port fields used for every protocol checked out through this factory; the defaults are
     * localhost and port 9090.
     */
    private ServiceFactory() {
        hostname = "localhost";
        port = 9090;
    }

    /**
     * The holder class is initialized by the JVM on the first call to getInstance. Class
     * initialization is thread-safe, so exactly one ServiceFactory is built without explicit
     * locking.
     */
    private static class SingletonHolder {
        private static ServiceFactory ourInstance = new ServiceFactory();
    }

    public static ServiceFactory getInstance() {
        return SingletonHolder.ourInstance;
    }

    /**
     * Checks out a client protocol connecting to the server's named service.
     *
     * @param serviceName the name of the requested service.
     * @return a client protocol connecting to the service.
     *
     * @see #checkinProtocol(TTransport)
     */
    public static TProtocol checkoutProtocol(String serviceName) {
        // Each static entry point forwards to the singleton, so all callers share one factory's
        // connection settings.
        return getInstance()._checkoutProtocol(serviceName);
    }

    /**
     * Checks out a client protocol connecting to the server's named service.
     *
     * @param serviceName the name of the requested service.
     * @param socketTimeoutMs the socket timeout to use in milliseconds.
     * @return a client protocol connecting to the service.
     *
     * @see #checkinProtocol(TTransport)
     */
    public static TProtocol checkoutProtocol(String serviceName, int socketTimeoutMs) {
        // socketTimeoutMs is passed on unchanged and applies only to the connection checked out
        // here.
        return getInstance()._checkoutProtocol(serviceName, socketTimeoutMs);
    }

    /**
     * Checks in an existing client protocol connecting to the server's named service.
     *
     * @param transport the underlying {@code TTransport} for the client protocol to check in.
     */
    public static void checkinProtocol(TTransport transport) {
        // The argument is the transport underlying a protocol obtained from checkoutProtocol, not
        // the protocol itself.
        getInstance()._checkinProtocol(transport);
    }

    /**
     * For a plain IOException the message omits the exception's own text. The TTransportException
     * overload below includes it.
     */
    @Override
    protected String getErrorMessage(IOException e) {
        return "Cannot connect to filesystem. " +
               "\nContact support.";
    }

    @Override
    protected String getErrorMessage(TTransportException e) {
        // e.getMessage() may be null, in which case the literal text "null" appears in the
        // message.
        return "Cannot connect to filesystem: " + e.getMessage() + ". " +
               "\nContact support.";
    }

    /**
     * Creates the file operations service client proxy.
     *
     * @return the file operations service client proxy.
     */
    public static FileOperations.Iface getFileOperationsService() {
        // The property named by FILE_OPERATIONS_SERVICE_CLASS, for example -Dfileoperations=<class
        // name>, replaces the default client. When it is unset, a new FileOperationsService is
        // built on every call; nothing is cached. An empty value is not null, so it goes to
        // Class.forName and ends in the IllegalArgumentException below.
        final String implementor = System.getProperty(FILE_OPERATIONS_SERVICE_CLASS);
        if (implementor == null) {
            return new FileOperationsService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            // The named class needs an accessible no-argument constructor. The cast is inside the
            // try, so a class that loads but does not implement FileOperations.Iface is also
            // reported as an IllegalArgumentException.
            return (FileOperations.Iface) c.newInstance();
        } catch (final Exception e) {
            // Any failure to load, instantiate or cast ends here: a missing class, a constructor
            // that throws, or a wrong type. Only the class name is reported; the caught exception
            // is not chained.
            throw new IllegalArgumentException("cannot create File Operations service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the file metadata service client proxy.
     *
     * @return the file metadata service client proxy.
     */
    public static FileMetadata.Iface getFileMetadataService() {
        // This uses the same property-override rule as getFileOperationsService; the key is
        // "filemetadata".
        final String implementor = System.getProperty(FILE_METADATA_SERVICE_CLASS);
        if (implementor == null) {
            return new FileMetadataService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (FileMetadata.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create File Metadata service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the snapshot service client proxy.
     *
     * @return the snapshot service client proxy.
     */
    public static Snapshot.Iface getSnapshotService() {
        // This uses the same property-override rule; the key is "snapshot".
        final String implementor = System.getProperty(SNAPSHOT_SERVICE_CLASS);
        if (implementor == null) {
            return new SnapshotService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (Snapshot.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Snapshot service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the replication service client proxy.
     *
     * @return the replication service client proxy.
     */
    public static Replication.Iface getReplicationService() {
        // This uses the same property-override rule; the key is "replication".
        final String implementor = System.getProperty(REPL_SERVICE_CLASS);
        if (implementor == null) {
            return new ReplicationService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (Replication.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Replication service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the cloud replication service client proxy.
     *
     * @return the cloud replication service client proxy.
     */
    public static CloudRepl.Iface getCloudReplicationService() {
        // This uses the same property-override rule; the key is "cloudrepl".
        final String implementor = System.getProperty(CLOUD_REPL_SERVICE_CLASS);
        if (implementor == null) {
            return new CloudReplicationService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (CloudRepl.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create CloudReplication service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the super block service.
     *
     * @return the super block service client proxy.
     */
    public static SuperBlockSvc.Iface getSuperblockService() {
        // This uses the same property-override rule; the key is "superblock".
        final String implementor = System.getProperty(SUPER_BLOCK_SERVICE_CLASS);
        if (implementor == null) {
            return new SuperBlockService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (SuperBlockSvc.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create SuperBlock service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the performance service client proxy.
     *
     * @return the performance service client proxy.
     */
    public static Performance.Iface getPerformanceService() {
        // This uses the same property-override rule; the key is "performance".
        final String implementor = System.getProperty(PERFORMANCE_SERVICE_CLASS);
        if (implementor == null) {
            return new PerformanceService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (Performance.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Performance service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the system configuration service client proxy.
     *
     * @return the system configuration service client proxy.
     */
    public static SystemConfiguration.Iface getSystemConfigurationService() {
        // This uses the same property-override rule; the key is "sysconfig".
        final String implementor = System.getProperty(SYSTEM_CONFIG_SERVICE_CLASS);
        if (implementor == null) {
            return new SystemConfigurationService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (SystemConfiguration.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create SystemConfiguration service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the virtual machine management service client proxy.
     *
     * @return the virtual machine management service client proxy.
     */
    public static VirtualMachineManagement.Iface getVirtualMachineManagementService() {
        // This uses the same property-override rule; the key is "vmmanagement".
        final String implementor = System.getProperty(VIRTUAL_MACHINE_MANAGEMENT_SERVICE_CLASS);
        if (implementor == null) {
            return new VirtualMachineManagementService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (VirtualMachineManagement.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create VirtualMachineManagement service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the working set service client proxy.
     *
     * @return the working set service client proxy.
     */
    public static WorkingSet.Iface getWorkingSetService() {
        // This uses the same property-override rule; the key is "workingset".
        final String implementor = System.getProperty(WORKING_SET_SERVICE_CLASS);
        if (implementor == null) {
            return new WorkingSetService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (WorkingSet.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create WorkingSet service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the RAID service client proxy.
     *
     * @return the RAID service client proxy.
     */
    public static RaidService getRaidService() {
        final String implementor = System.getProperty(RAID_SERVICE_CLASS);
        if (implementor == null) {
            return new RaidService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            // Unlike the other getters, the override must be RaidService or a subclass of it,
            // because the cast is to the concrete class rather than to an Iface interface.
            return (RaidService) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Raid service from class:"
                    + implementor);
        }
    }


    /**
     * Creates the Eviction service client proxy.
     *
     * @return the Eviction service client proxy.
     */
    public static Eviction.Iface getEvictionService() {
        // This uses the same property-override rule; the key is "evictionservice".
        final String implementor = System.getProperty(EVICTION_SERVICE_CLASS);
        if (implementor == null) {
            return new EvictionService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (Eviction.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Eviction service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the RealstorePhoneHome service client proxy.
     *
     * @return the RealstorePhoneHome service client proxy.
     */
    public static RealstorePhoneHome.Iface getRealstorePhoneHomeService() {
        // No system property is read here, so this service cannot be swapped for another class.
        // Each call returns a new default instance.
        return new RealstorePhoneHomeService();
    }
    
    /**
     * Creates the KeyValueStore service client proxy.
     *
     * @return the KeyValueStore service client proxy.
     */
    public static KeyValueStore.Iface getKeyValueStoreService() {
        // There is no property override here either; each call returns a new KeyValueStoreService.
        return new KeyValueStoreService();
    }

    /**
     * Creates the sync replication service client proxy.
     *
     * @return the sync replication service client proxy.
     */
    public static SyncRepl.Iface getSyncReplService() {
        // This uses the same property-override rule; the key is "syncrepl".
        final String implementor = System.getProperty(SYNC_REPL_SERVICE_CLASS);
        if (implementor == null) {
            return new SyncReplService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (SyncRepl.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create SyncRepl service from class:"
                    + implementor);
        }
    }

    /**
     * Creates the Quota service client proxy.
     *
     * @return the Quota service client proxy.
     */
    public static Quota.Iface getQuotaService() {
        // This uses the same property-override rule; the key is "quota".
        final String implementor = System.getProperty(QUOTA_SERVICE_CLASS);
        if (implementor == null) {
            return new QuotaService();
        }
        try {
            final Class<?> c = Class.forName(implementor);
            return (Quota.Iface) c.newInstance();
        } catch (final Exception e) {
            throw new IllegalArgumentException("cannot create Quota service from class:"
                    + implementor);
        }
    }

}
