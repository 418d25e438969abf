/*
 * Starts three Thrift servers, each on its own thread, whose multiplexed processors route calls by
 * service name to dynamic proxies of the generated Iface types. main builds the in-memory service
 * objects first, because several of them share Files and Datastore, and only then registers and
 * serves them. Each proxied call goes through call, which looks up a public method with the same
 * name and parameter types on the service object and passes on that method's own exception. The
 * call is counted in CALLS and CALL_NS even when it throws. A method the service object lacks
 * fails with PelvemexThriftException where the Iface method declares it, and otherwise with
 * TApplicationException UNKNOWN_METHOD.
 */
package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.Authentication;
import com.pelvemex.ipc.generated.CloudRepl;
import com.pelvemex.ipc.generated.FileMetadata;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileShare;
import com.pelvemex.ipc.generated.Iscsi;
import com.pelvemex.ipc.generated.KeyValueStore;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.PlatformManagement;
import com.pelvemex.ipc.generated.Quota;
import com.pelvemex.ipc.generated.Raid;
import com.pelvemex.ipc.generated.RaidMuxer;
import com.pelvemex.ipc.generated.RealstorePhoneHome;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.SyncRepl;
import com.pelvemex.ipc.generated.SystemConfiguration;
import com.pelvemex.ipc.generated.VirtualMachineManagement;
import com.pelvemex.ipc.generated.Eviction;
import com.pelvemex.ipc.generated.WorkingSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Stand-in for the appliance's own services (a device, not rebuilt): the storage engine on
 * localhost:9090, the hardware service on 50500 and the authentication daemon on 61100, served as
 * ipc.client's factories call them (binary protocol, unframed socket, multiplexed by service name).
 * State is kept in memory. Each service is a plain object whose public methods carry the names and
 * parameter types of the Iface methods that the program calls; any other method of the service
 * answers with the service's own error.
 */
public class EngineStub {

    /** Calls served, by "Service.method"; Performance reports from these. */
    static final Map<String, AtomicLong> CALLS = new ConcurrentHashMap<>();
    /** Time spent in calls served, in ns, by "Service.method". */
    static final Map<String, AtomicLong> CALL_NS = new ConcurrentHashMap<>();
    static final long STARTED_MS = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("stub.host", "localhost");
        Files files = new Files();
        Snapshots snapshots = new Snapshots(files);
        Datastore datastore = new Datastore(files, snapshots);
        Appliance appliance = new Appliance(files);

        TMultiplexedProcessor engine = new TMultiplexedProcessor();
        register(engine, FileOperations.class, files);
        register(engine, FileMetadata.class, files.metadata);
        register(engine, Snapshot.class, snapshots);
        Repl repl = new Repl(datastore);
        register(engine, Replication.class, repl);
        register(engine, SyncRepl.class, repl.sync);
        register(engine, CloudRepl.class, repl.cloud);
        register(engine, Performance.class, datastore.performance);
        register(engine, VirtualMachineManagement.class, datastore.vms);
        register(engine, SystemConfiguration.class, datastore.config);
        register(engine, Eviction.class, datastore.eviction);
        register(engine, SuperBlockSvc.class, datastore);
        register(engine, WorkingSet.class, datastore.workingSet);
        register(engine, KeyValueStore.class, appliance.keyValues);
        register(engine, Quota.class, appliance.quotas);
        register(engine, RealstorePhoneHome.class, appliance.phoneHome);
        register(engine, Raid.class, appliance.raid);
        register(engine, RaidMuxer.class, appliance.expansions);
        register(engine, FileShare.class, new FileShares(files));
        register(engine, Iscsi.class, new IscsiVolumes());
        TMultiplexedProcessor hardware = new TMultiplexedProcessor();
        register(hardware, PlatformManagement.class, appliance.hardware);
        TMultiplexedProcessor auth = new TMultiplexedProcessor();
        register(auth, Authentication.class, appliance.authentication);

        serve(host, "stub.engine.port", 9090, engine);
        serve(host, "stub.platform.port", 50500, hardware);
        serve(host, "stub.auth.port", 61100, auth);
        System.out.println("engine stand-in: filesystem " + datastore.getFilesystemUUID() + " serving on " + host);
    }

    /** Port 0 takes a free port; the port taken is set back under the same key. */
    private static void serve(String host, String portKey, int port, TProcessor processor) throws Exception {
        TServerSocket socket = new TServerSocket(new java.net.InetSocketAddress(host, Integer.getInteger(portKey, port)));
        System.setProperty(portKey, String.valueOf(socket.getServerSocket().getLocalPort()));
        final TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(processor).protocolFactory(new TBinaryProtocol.Factory()));
        Thread t = new Thread(server::serve, "thrift-" + port);
        t.start();
    }

    /**
     * Registers service S (a generated class) under its simple name, served by impl through a proxy
     * of S.Iface. A public method of impl that matches no Iface method is a slip: it fails the start.
     */
    private static void register(TMultiplexedProcessor mux, Class<?> service, Object impl) throws Exception {
        String name = service.getSimpleName();
        Class<?> iface = Class.forName(service.getName() + "$Iface");
        if (impl != null) {
            for (Method m : impl.getClass().getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                        && find(iface, m.getName(), m.getParameterTypes()) == null) {
                    throw new IllegalStateException(name + " has no method " + m);
                }
            }
        }
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
                (p, m, a) -> call(name, impl, m, a));
        Class<?> processor = Class.forName(service.getName() + "$Processor");
        mux.registerProcessor(name, (TProcessor) processor.getConstructor(iface).newInstance(proxy));
    }

    private static Object call(String service, Object impl, Method m, Object[] args) throws Throwable {
        String key = service + "." + m.getName();
        Method target = impl == null ? null : find(impl.getClass(), m.getName(), m.getParameterTypes());
        if (target == null) {
            for (Class<?> e : m.getExceptionTypes()) {
                if (e == PelvemexThriftException.class) {
                    throw new PelvemexThriftException(key + " is not served by the engine stand-in");
                }
            }
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, key + " is not served by the engine stand-in");
        }
        long start = System.nanoTime();
        try {
            return target.invoke(impl, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            CALLS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
            CALL_NS.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(System.nanoTime() - start);
        }
    }

    private static Method find(Class<?> c, String name, Class<?>[] types) {
        try {
            return c.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    static long calls(String key) {
        AtomicLong n = CALLS.get(key);
        return n == null ? 0 : n.get();
    }

    static long callNs(String key) {
        AtomicLong n = CALL_NS.get(key);
        return n == null ? 0 : n.get();
    }
}
