package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.AuthEntity;
import com.pelvemex.ipc.generated.AuthenticationConfigurationException;
import com.pelvemex.ipc.generated.Config;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.ExpansionEntry;
import com.pelvemex.ipc.generated.ExpansionHistory;
import com.pelvemex.ipc.generated.KeyValueErrorCode;
import com.pelvemex.ipc.generated.KeyValueIterationResult;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.ipc.generated.KeyValueUpdateResult;
import com.pelvemex.ipc.generated.HardwareParentType;
import com.pelvemex.ipc.generated.HypervisorHost;
import com.pelvemex.ipc.generated.IpmiLanInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetBondType;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.QuotaErrorCode;
import com.pelvemex.ipc.generated.QuotaErrorFullInfo;
import com.pelvemex.ipc.generated.QuotaInfo;
import com.pelvemex.ipc.generated.QuotaSpaceAccountingMode;
import com.pelvemex.ipc.generated.QuotaStats;
import com.pelvemex.ipc.generated.QuotaType;
import com.pelvemex.ipc.generated.RaidGroupList;
import com.pelvemex.ipc.generated.SetQuotaResult;
import com.pelvemex.ipc.generated.TestResult;
import com.pelvemex.ipc.generated.UnsetQuotaResult;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-ins for the appliance's other services: the key-value store, quotas and phone-home files
 * of the storage engine, RAID (one group, never expanded), the hardware service (this machine,
 * named by the OS stand-in's state folder) and the authentication daemon (no directory server).
 */
class Appliance {
    static final String STATE = System.getProperty("stub.state", System.getenv().getOrDefault("PELVEMEX_STUB_STATE",
            "/var/lib/pelvemex-stubs"));

    /** A value that the OS script stand-ins keep (bin/install-stubs.sh seeds them). */
    static String state(String name) {
        try {
            return new String(java.nio.file.Files.readAllBytes(Paths.get(STATE, name)), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    final KeyValues keyValues = new KeyValues();
    final Quotas quotas;
    final PhoneHome phoneHome = new PhoneHome();
    final RaidGroups raid = new RaidGroups();
    final Expansions expansions = new Expansions();
    final Hardware hardware = new Hardware();
    final Auth authentication = new Auth();

    Appliance(Files fs) {
        quotas = new Quotas(fs);
    }

    static class KeyValues {
        /** Database name to key to {value, timestamp}. */
        final Map<String, TreeMap<String, Object[]>> dbs = new TreeMap<>();

        private TreeMap<String, Object[]> db(String name) {
            return dbs.computeIfAbsent(name, k -> new TreeMap<>());
        }

        public synchronized KeyValueReadResult get(String databaseName, List<String> keysToGet) {
            KeyValueReadResult r = new KeyValueReadResult(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (String k : keysToGet) {
                Object[] v = db(databaseName).get(k);
                r.errorCodes.add(v == null ? KeyValueErrorCode.ENTRY_NOT_FOUND : KeyValueErrorCode.NO_ERROR);
                r.keys.add(k);
                r.data.add(v == null ? null : (String) v[0]);
                r.timestamps.add(v == null ? 0L : (Long) v[1]);
            }
            return r;
        }

        public synchronized KeyValueUpdateResult put(String databaseName, List<String> keys, List<String> values, List<Long> versions) {
            KeyValueUpdateResult r = new KeyValueUpdateResult(new ArrayList<>());
            for (int i = 0; i < keys.size(); i++) {
                db(databaseName).put(keys.get(i), new Object[] {values.get(i), System.currentTimeMillis()});
                r.errorCodes.add(KeyValueErrorCode.NO_ERROR);
            }
            return r;
        }

        public synchronized KeyValueUpdateResult remove(String databaseName, List<String> keysToRemove) {
            KeyValueUpdateResult r = new KeyValueUpdateResult(new ArrayList<>());
            for (String k : keysToRemove) {
                r.errorCodes.add(db(databaseName).remove(k) == null ? KeyValueErrorCode.ENTRY_NOT_FOUND : KeyValueErrorCode.NO_ERROR);
            }
            return r;
        }

        /** The cookie is the number of keys already returned; all the rest come in one answer. */
        public synchronized KeyValueIterationResult iterate(String databaseName, long cookie) {
            KeyValueIterationResult r = new KeyValueIterationResult(new ArrayList<>(), new ArrayList<>(), 0, KeyValueErrorCode.NO_ERROR);
            int i = 0;
            for (Map.Entry<String, Object[]> e : db(databaseName).entrySet()) {
                if (i++ >= cookie) {
                    r.keys.add(e.getKey());
                    r.timestamps.add((Long) e.getValue()[1]);
                }
            }
            r.iterationCookie = i;
            return r;
        }
    }

    static class Quotas {
        final Files fs;
        final TreeMap<String, Long> limits = new TreeMap<>();

        Quotas(Files fs) {
            this.fs = fs;
        }

        public synchronized SetQuotaResult setQuota(String path, QuotaType type, QuotaSpaceAccountingMode mode, long sizeBytes) {
            String p = Files.norm(path);
            Files.Node n = fs.lookup(p);
            if (n == null || !n.dir) {
                return new SetQuotaResult(QuotaErrorCode.QuotaErrDirNotFound, 0);
            }
            if (sizeBytes < fs.sizeUnder(p)) {
                return new SetQuotaResult(QuotaErrorCode.QuotaErrLimitTooSmall, sizeBytes);
            }
            limits.put(p, sizeBytes);
            return new SetQuotaResult(QuotaErrorCode.QuotaErrNoError, sizeBytes);
        }

        public synchronized UnsetQuotaResult unsetQuota(String path) {
            return new UnsetQuotaResult(limits.remove(Files.norm(path)) == null ? QuotaErrorCode.QuotaErrNotFound : QuotaErrorCode.QuotaErrNoError);
        }

        public synchronized List<QuotaInfo> listQuotas() {
            List<QuotaInfo> out = new ArrayList<>();
            for (Map.Entry<String, Long> e : limits.entrySet()) {
                QuotaStats s = new QuotaStats();
                s.spaceTotal = e.getValue();
                s.spaceUsedLiveLogical = fs.sizeUnder(e.getKey());
                s.spaceUsedLivePhysical = s.spaceUsedLiveLogical;
                s.spaceProvisioned = s.spaceUsedLiveLogical;
                s.spaceSavingsFactor = 1.0;
                s.compressionFactor = 1.0;
                QuotaInfo q = new QuotaInfo();
                q.stats = s;
                q.dirPath = e.getKey();
                q.limit = e.getValue();
                out.add(q);
            }
            return out;
        }

        public List<QuotaErrorFullInfo> getQuotaErrorInfo() {
            List<QuotaErrorFullInfo> out = new ArrayList<>();
            for (QuotaErrorCode code : QuotaErrorCode.values()) {
                out.add(new QuotaErrorFullInfo(code.name(), code.name().replaceFirst("^QuotaErr", ""), code));
            }
            return out;
        }
    }

    /** The engine's part of a phone-home report or support bundle: what the stand-in holds. */
    class PhoneHome {
        private void write(String dir, String name, String text) throws IOException {
            File d = new File(dir);
            d.mkdirs();
            java.nio.file.Files.write(new File(d, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }

        public void writeTpsFiles(String outputDirectoryPath) throws IOException {
            StringBuilder b = new StringBuilder();
            new TreeMap<>(EngineStub.CALLS).forEach((k, v) -> b.append(k).append(' ').append(v).append('\n'));
            write(outputDirectoryPath, "engine-calls.txt", b.toString());
        }

        public void writeSupportBundleFiles(String outputDirectoryPath) throws IOException {
            writeTpsFiles(outputDirectoryPath);
            write(outputDirectoryPath, "engine-keyvalue-dbs.txt", String.join("\n", keyValues.dbs.keySet()) + "\n");
        }
    }

    static class RaidGroups {
        /** Devices in the one RAID group: the stand-in's store, and one more for each expansion. */
        int devices = 1;

        /** One RAID group holds the stand-in's store. */
        public RaidGroupList raidGetGroupList() {
            return new RaidGroupList(Collections.singletonList(1L));
        }
    }

    static class Expansions {
        final List<ExpansionEntry> history = new ArrayList<>();

        public synchronized ExpansionHistory getExpansionHistory(long groupUuid) {
            return new ExpansionHistory(new ArrayList<>(history));
        }
    }

    class Hardware {
        /** A healthy controller, the only one and so the active one: its description would name a failure. */
        public PlatformInfo getPlatformInfo() {
            PlatformInfo p = new PlatformInfo();
            ControllerInfo c = new ControllerInfo();
            c.locator = "a";
            c.role = "Active";
            c.status = "ok";
            c.cpuList = new ArrayList<>();
            c.memoryList = new ArrayList<>();
            c.adapterList = new ArrayList<>();
            c.temperatureList = new ArrayList<>();
            c.fanList = new ArrayList<>();
            c.domList = new ArrayList<>();
            p.controllerList = new ArrayList<>(Collections.singletonList(c));
            p.diskList = new ArrayList<>();
            p.temperatureList = new ArrayList<>();
            p.fanList = new ArrayList<>();
            p.powerList = new ArrayList<>();
            p.serialNumber = state("product-serial");
            p.modelName = state("hardware-model");
            // flash (the stand-in's memory) in front of disk (the disk it runs from), as SystemConfiguration reports
            p.isAllFlash = false;
            p.expansionSupported = true;
            p.isExpandable = true;
            return p;
        }

        /** This machine's BMC is not reached: no IPMI LAN is known. */
        public List<IpmiLanInfo> getIpmiLanInfo() {
            return new ArrayList<>();
        }

        /** Adds one more device to the RAID group; the history keeps the group's size before each expansion. */
        public AddCapacityErrorInfo expandCapacity(boolean overwrite, int testPoint, int timeOutMs) {
            synchronized (expansions) {
                expansions.history.add(new ExpansionEntry(System.currentTimeMillis(), raid.devices++));
            }
            return new AddCapacityErrorInfo(0, "NO_ERROR", "", "");
        }

        /** This machine's network interfaces that are up: the first as the admin bond, the others as data. */
        public List<NetBondInfo> getNetBondInfo() throws IOException {
            List<NetBondInfo> out = new ArrayList<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                NetBondInfo b = new NetBondInfo();
                b.locator = "a";
                b.parentId = "a";
                b.bondname = ni.getName();
                b.status = "up";
                b.bondType = out.isEmpty() ? NetBondType.NET_BOND_ADMIN : NetBondType.NET_BOND_DATA;
                b.parentType = HardwareParentType.CONTROLLER;
                b.ifList = new ArrayList<>();
                byte[] mac = ni.getHardwareAddress();
                StringBuilder m = new StringBuilder();
                for (int i = 0; mac != null && i < mac.length; i++) {
                    m.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i]));
                }
                b.macAddress = m.toString();
                for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                    if (b.ipaddr == null || a.getAddress() instanceof Inet4Address) {
                        b.ipaddr = a.getAddress().getHostAddress();
                    }
                }
                out.add(b);
            }
            return out;
        }
    }

    /** The authentication daemon with no directory server to reach. */
    static class Auth {
        Config config;

        private AuthenticationConfigurationException none() {
            return new AuthenticationConfigurationException(config == null ? "no directory is configured"
                    : "directory " + config.dnsDomain + " is not reachable");
        }

        public synchronized boolean configureAuthenticationServer(Config c) {
            config = c;
            return true;
        }

        /** The one test that can be run here: does the domain name resolve? */
        public List<TestResult> configurationTest(Config c) {
            TestResult t = new TestResult("dns", false, "");
            try {
                t.testResultDetail = InetAddress.getByName(c.dnsDomain).getHostAddress();
                t.testResult = true;
            } catch (Exception e) {
                t.testResultDetail = "cannot resolve " + c.dnsDomain;
            }
            return new ArrayList<>(Collections.singletonList(t));
        }

        /** The principal's host name is looked up; the directory itself never answers. */
        public List<TestResult> servicePrincipalTest(String servicePrincipal) throws AuthenticationConfigurationException {
            if (config == null) {
                throw none();
            }
            Config c = new Config();
            c.dnsDomain = servicePrincipal;
            List<TestResult> out = configurationTest(c);
            out.add(new TestResult("directory", false, none().getMessage()));
            return out;
        }

        public List<HypervisorHost> hypervHostsList(String servicePrincipal) throws AuthenticationConfigurationException {
            throw none();
        }

        public AuthEntity authenticateUser(String username, String password) throws AuthenticationConfigurationException {
            throw none();
        }

        public AuthEntity getEntityByName(String name) throws AuthenticationConfigurationException {
            throw none();
        }

        public AuthEntity getEntityById(String id) throws AuthenticationConfigurationException {
            throw none();
        }

        public List<AuthEntity> enumGroups() throws AuthenticationConfigurationException {
            throw none();
        }

        public List<AuthEntity> getGroupMembership(AuthEntity entity) throws AuthenticationConfigurationException {
            throw none();
        }
    }
}
