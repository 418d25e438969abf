/*
 * Talks to a XenServer pool or standalone host through the XenAPI and through the host's HTTP
 * stats handler. The login methods build a Connection for a host address, follow a pool member to
 * its master and can check the server's uuid. Discovery, VM listing and the record getters all
 * take that logged-in Connection, and callers release it with disposeConnection. VM listing loads
 * the pool's PBD, SR, host, VBD and VDI records once and joins them in memory, keeping VMs with
 * disks on NFS SRs served from the given data IPs and listing each disk's VHD chain and snapshot
 * files. Stats come from a separate authenticated HTTP request whose XML is averaged per VM and
 * written into maps the caller passes in.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.util.Constants;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.xenserver.XenServerVmSource.XenVmPowerState;
import com.pelvemex.vm.xenserver.exceptions.XenServerConnectionException;
import com.pelvemex.vm.xenserver.exceptions.XenServerCredentialException;
import com.pelvemex.vm.xenserver.exceptions.XenServerException;
import com.pelvemex.vm.xenserver.exceptions.XenServerMasterConnectionException;
import com.pelvemex.vm.xenserver.exceptions.XenServerMasterCredentialException;
import com.pelvemex.vm.xenserver.exceptions.XenServerMasterProcessingException;
import com.pelvemex.vm.xenserver.exceptions.XenServerProcessingException;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.pelvemex.vm.xenserver.info.XenServerSrInfo;
import com.pelvemex.vm.xenserver.info.XenServerVdiInfo;
import com.pelvemex.vm.xenserver.info.XenServerVmInfo;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;
import com.pelvemex.vm.xenserver.model.XenServerVirtualMachineFile;
import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XenAPI calls of the XenServer VM source: login, discovery of the pool or standalone host,
 * the VMs whose disks are on the VMstore, and the performance metrics that a host keeps (its
 * rrd_updates HTTP handler).
 */
public class XenServerCitrixVmSourceHelper {
    private static final Logger logger = XenServerConstants.getLogger();

    /**
     * Read once at class load; it switches both the XenAPI URL and the stats URL to plain HTTP,
     * and the default port from 443 to 80.
     */
    private static final boolean USE_HTTP = Constants.getAsBoolean(Constants.XENSERVER_CONNECTION_USING_HTTP_INSTEAD, false);
    /**
     * One port serves both the XenAPI and rrd_updates, since connect and getRrdUpdates build their
     * URLs with it.
     */
    private static final int PORT = Constants.getAsInt(Constants.XENSERVER_CONNECTION_DEFAULT_PORT_NUMBER, USE_HTTP ? 80 : 443);
    /**
     * Seconds, passed to each Connection; a short connect limit lets the pool login loop move on
     * quickly from a host that does not answer.
     */
    private static final int CONNECTION_TIMEOUT_SEC = Constants.getAsInt(Constants.XENSERVER_CONNECTION_TIMEOUT_IN_SEC, 5);
    /**
     * Seconds to wait for a XenAPI reply, which also covers the calls that return all records of a
     * type.
     */
    private static final int REPLY_TIMEOUT_SEC = Constants.getAsInt(Constants.XENSERVER_REPLY_TIMEOUT_IN_SEC, 600);
    /**
     * With the defaults the stats request asks for 5-second steps starting 5 * 12 = 60 seconds
     * before now.
     */
    private static final int STATS_INTERVAL_SEC = Constants.getAsInt(Constants.XENSERVER_STATS_COLLECTION_INTERVAL_IN_SECONDS, 5);
    private static final int STATS_INTERVAL_MULTIPLIER = Constants.getAsInt(Constants.XENSERVER_STATS_COLLECTION_INTERVAL_MULTIPLIER, 12);
    /**
     * Milliseconds, for the stats HTTP connect and read limits, unlike the XenAPI limits above,
     * which are in seconds.
     */
    private static final int STATS_REQUEST_TIMEOUT_MS = Constants.getAsInt(Constants.XENSERVER_STATS_COLLECTION_REQUEST_TIMEOUT_IN_MS, 10000);
    private static final int STATS_SOCKET_TIMEOUT_MS = Constants.getAsInt(Constants.XENSERVER_STATS_COLLECTION_SOCKET_TIMEOUT_IN_MS, 10000);

    // ==========================================================================================
    // Login
    // ==========================================================================================

    /**
     * Logs in to a pool through the first of its hosts that answers. Wrong credentials are not
     * retried on the other hosts.
     */
    public Connection login(String username, String password, Collection<String> hostIPs, String uuid,
            boolean checkUuid) throws XenServerException {
        // Thrown as is when hostIPs is empty; otherwise each failing host replaces it, so the
        // caller sees the last failure.
        XenServerException lastError = new XenServerConnectionException("No XenServer host to connect to.");
        for (String hostIP : hostIPs) {
            try {
                // isPool is always true here, so a pool member leads to its master instead of
                // failing.
                return login(username, password, hostIP, uuid, true, checkUuid);
            } catch (XenServerCredentialException e) {
                // The same credentials would fail on every host of the pool, so a credential error
                // ends the loop at once.
                throw e;
            } catch (XenServerException e) {
                // Connection and processing failures are only logged, and the next host is tried.
                logger.info("Login to XenServer host " + hostIP + " failed: " + e.getMessage());
                lastError = e;
            }
        }
        throw lastError;
    }

    /**
     * A pool member answers with its master's address, where the login goes on when isPool is set.
     * With checkUuid, the server must have the given uuid: the pool's for a pool, the host's for a
     * standalone XenServer.
     */
    public Connection login(String username, String password, String hostIP, String uuid, boolean isPool,
            boolean checkUuid) throws XenServerException {
        // A malformed address fails here as a connection exception, before any login is sent.
        Connection connection = connect(hostIP);
        try {
            // Logs in with the newest API version the library knows and an originator string
            // naming this machine.
            Session.loginWithPassword(connection, username, password, APIVersion.latest().toString(), originator());
        } catch (Types.HostIsSlave e) {
            // Without isPool a member host is not accepted, since a standalone XenServer was
            // expected at this address.
            if (!isPool) {
                throw new XenServerProcessingException(String.format(
                        "XenServer %s is a member of the pool whose master is %s.", hostIP, e.masterIPAddress), e);
            }
            logger.debug("XenServer host " + hostIP + " is a pool member, login to master " + e.masterIPAddress);
            // The member connection holds no session, since its login failed, and is replaced by
            // one to the master.
            connection = connect(e.masterIPAddress);
            try {
                Session.loginWithPassword(connection, username, password, APIVersion.latest().toString(), originator());
            } catch (Types.SessionAuthenticationFailed e1) {
                throw new XenServerMasterCredentialException("Invalid credentials for XenServer " + e.masterIPAddress, e1);
            } catch (Types.XenAPIException e1) {
                throw new XenServerMasterProcessingException(e1.toString(), e1);
            } catch (XmlRpcException e1) {
                throw new XenServerMasterConnectionException("Failed to connect to XenServer " + e.masterIPAddress, e1);
            }
        } catch (Types.SessionAuthenticationFailed e) {
            throw new XenServerCredentialException("Invalid credentials for XenServer " + hostIP, e);
        } catch (Types.XenAPIException | XmlRpcException e) {
            throw toXenServerException(e, hostIP);
        }

        // Runs only after a successful login, so each failure below logs out before it throws.
        if (checkUuid) {
            String actualUuid;
            try {
                Pool.Record pool = getPool(connection);
                // A standalone host still has one XenAPI pool object, so its own uuid is read from
                // that pool's master host.
                actualUuid = isPool ? pool.uuid : pool.master.getUuid(connection);
            } catch (Types.XenAPIException | XmlRpcException e) {
                disposeConnection(connection);
                throw toXenServerException(e, hostIP);
            }
            // StringUtils.equals treats two nulls as equal, so a null expected uuid only matches a
            // null actual uuid.
            if (!StringUtils.equals(uuid, actualUuid)) {
                disposeConnection(connection);
                throw new XenServerProcessingException(String.format(
                        "XenServer %s has UUID %s instead of %s.", hostIP, actualUuid, uuid));
            }
        }
        return connection;
    }

    /**
     * Ends the session on the connection; any failure of the logout is logged at debug level and
     * never thrown, which lets finally blocks call it.
     */
    public static void disposeConnection(Connection connection) {
        try {
            Session.logout(connection);
        } catch (Exception e) {
            logger.debug("Logout from XenServer failed: " + e.toString());
        }
    }

    private static Connection connect(String hostIP) throws XenServerConnectionException {
        try {
            // The empty file part leaves the URL as protocol, host and port only.
            URL url = new URL(USE_HTTP ? "http" : "https", hostIP, PORT, "");
            return new Connection(url, REPLY_TIMEOUT_SEC, CONNECTION_TIMEOUT_SEC);
        } catch (MalformedURLException e) {
            throw new XenServerConnectionException("Invalid XenServer address " + hostIP, e);
        }
    }

    /**
     * Falls back to the header constant alone when the local host name cannot be resolved, so a
     * lookup failure never blocks a login.
     */
    private static String originator() {
        try {
            return XenServerConstants.XEN_ORIGINATOR_HEADER + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return XenServerConstants.XEN_ORIGINATOR_HEADER;
        }
    }

    /**
     * Order matters: SessionAuthenticationFailed is itself a XenAPIException and must be tested
     * first; anything else, such as XmlRpcException or an IOException, becomes a connection
     * failure.
     */
    private static XenServerException toXenServerException(Exception e, String hostIP) {
        if (e instanceof XenServerException) {
            return (XenServerException) e;
        } else if (e instanceof Types.SessionAuthenticationFailed) {
            return new XenServerCredentialException("Invalid credentials for XenServer " + hostIP, e);
        } else if (e instanceof Types.XenAPIException) {
            return new XenServerProcessingException(e.toString(), e);
        }
        return new XenServerConnectionException("Failed to connect to XenServer " + hostIP + ": " + e.getMessage(), e);
    }

    // ==========================================================================================
    // Discovery and test
    // ==========================================================================================

    /**
     * Discovers a XenServer that is not configured yet, from the address of any of its hosts.
     */
    public XenServerManagerConfig discoverXenServerConfigurations(String host, String username, String password)
            throws XenServerException {
        // No uuid is known yet, so none is checked; isPool lets the address of a member lead to
        // the master.
        Connection connection = login(username, password, host, null, true, false);
        try {
            // pingHosts is true, so each host found is also logged in to once with the same
            // credentials.
            return discoverXenServerConfigurations(connection, username, password, true);
        } catch (Types.XenAPIException | XmlRpcException e) {
            throw toXenServerException(e, host);
        } finally {
            // The session ends whether discovery succeeds or throws.
            disposeConnection(connection);
        }
    }

    /**
     * Logs in as the XenServer source does with this configuration, and discovers it again.
     */
    public XenServerManagerConfig testXenServerConfigurations(XenServerManagerConfig xenConfig, String username,
            String password) throws XenServerException {
        Connection connection;
        // A pool may be reached through any of its hosts; a standalone XenServer only through the
        // first listed address, with isPool false so a host that has become a pool member is
        // refused.
        if (xenConfig.isPool()) {
            connection = login(username, password, xenConfig.getHostIPs(), xenConfig.getUuid(), true);
        } else {
            connection = login(username, password, xenConfig.getHostIPs().iterator().next(), xenConfig.getUuid(),
                    false, true);
        }
        try {
            return discoverXenServerConfigurations(connection, username, password, true);
        } catch (Types.XenAPIException | XmlRpcException e) {
            // Errors at this stage name the configuration rather than one host address.
            throw toXenServerException(e, xenConfig.getName());
        } finally {
            disposeConnection(connection);
        }
    }

    /**
     * Several hosts, or a named pool, make a pool; else the master is a standalone XenServer. With
     * pingHosts, each host is logged in to, and its ping status holds the failure if any.
     */
    public XenServerManagerConfig discoverXenServerConfigurations(Connection connection, String username,
            String password, boolean pingHosts) throws Types.XenAPIException, XmlRpcException, XenServerException {
        // The pool supplies both the master reference for the host map and the name and uuid
        // chosen below.
        Pool.Record pool = getPool(connection);
        Collection<XenServerHost> hosts = getXenHostMap(connection, pool).values();
        XenServerHost master = null;
        // Only the host whose reference equals pool.master is marked master, and references are
        // unique map keys, so at most one host matches.
        for (XenServerHost host : hosts) {
            if (host.isMaster()) {
                master = host;
            }
            if (pingHosts) {
                // A null status means the host accepted the login; otherwise it holds the error
                // message.
                host.setHostPingStatus(pingHost(host.getHostIP(), username, password));
            }
        }
        // Happens when pool.master is not among the host records.
        if (master == null) {
            throw new XenServerProcessingException("The master of XenServer pool " + pool.uuid + " is not found.");
        }

        XenServerManagerConfig xenConfig = new XenServerManagerConfig();
        // Example: one host with a blank pool name is standalone; one host in a named pool, or two
        // hosts with no pool name, make a pool.
        xenConfig.setPool(hosts.size() > 1 || StringUtils.isNotBlank(pool.nameLabel));
        // Same rule as the uuid check in login: the pool uuid for a pool, the master host's uuid
        // for a standalone XenServer.
        xenConfig.setUuid(xenConfig.isPool() ? pool.uuid : master.getUuid());
        // An unnamed pool takes its master host's name.
        xenConfig.setName(StringUtils.isNotBlank(pool.nameLabel) ? pool.nameLabel : master.getName());
        // The order is that of the HashMap values, not sorted.
        xenConfig.setHosts(new LinkedHashSet<>(hosts));
        return xenConfig;
    }

    /**
     * Returns null when the host answers, otherwise the message of the mapped exception.
     */
    private String pingHost(String hostIP, String username, String password) {
        try {
            Connection connection = connect(hostIP);
            Session.loginWithPassword(connection, username, password, APIVersion.latest().toString(), originator());
            // Logout only runs after a login that succeeded.
            disposeConnection(connection);
            return null;
        } catch (Types.HostIsSlave e) {
            // Answers as a member of the pool.
            return null;
        } catch (Exception e) {
            // Mapped as a failed login is, so wrong credentials and unreachable hosts give
            // different messages.
            return toXenServerException(e, hostIP).getMessage();
        }
    }

    private static Pool.Record getPool(Connection connection) throws Types.XenAPIException, XmlRpcException {
        // Takes the first pool the set yields; on an empty set next throws NoSuchElementException.
        return Pool.getAll(connection).iterator().next().getRecord(connection);
    }

    private Map<Host, XenServerHost> getXenHostMap(Connection connection, Pool.Record pool)
            throws Types.XenAPIException, XmlRpcException {
        // Keyed by the XenAPI host reference, so a VM's residentOn and the pool's master can be
        // looked up directly.
        Map<Host, XenServerHost> hosts = Maps.newHashMap();
        for (Map.Entry<Host, Host.Record> entry : Host.getAllRecords(connection).entrySet()) {
            Host.Record record = entry.getValue();
            XenServerHost host = new XenServerHost();
            host.setUuid(record.uuid);
            host.setName(record.nameLabel);
            host.setHostName(record.hostname);
            host.setHostIP(record.address);
            if (record.softwareVersion != null) {
                // A host record without software version leaves the version unset.
                host.setVersion(record.softwareVersion.get(XenServerConstants.SOFTWARE_VERSION));
            }
            host.setMaster(entry.getKey().equals(pool.master));
            hosts.put(entry.getKey(), host);
        }
        return hosts;
    }

    /**
     * All hosts of a pool, or the host of a standalone XenServer, whose uuid is given.
     */
    public Set<XenServerHost> getAllXenHostInfo(Connection connection, String xenUuid, boolean pool)
            throws Types.XenAPIException, XmlRpcException {
        Set<XenServerHost> hosts = new LinkedHashSet<>();
        for (XenServerHost host : getXenHostMap(connection, getPool(connection)).values()) {
            // With pool false only the host whose uuid equals xenUuid is kept, so the set has at
            // most one host.
            if (pool || StringUtils.equals(xenUuid, host.getUuid())) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    // ==========================================================================================
    // VMs on the VMstore
    // ==========================================================================================

    public Collection<XenServerVmInfo> getAllXenVmInfoOnVMstore(Connection connection, Set<String> dataIPs,
            XenServerManagerConfig xenConfig) throws Types.XenAPIException, XmlRpcException {
        // Every VM record of the pool goes through the same filter that getXenVMInfo uses for one
        // VM.
        return getXenVmInfos(connection, VM.getAllRecords(connection), dataIPs, xenConfig);
    }

    /**
     * Null when the VM is gone or has no disk on the VMstore.
     */
    public XenServerVmInfo getXenVMInfo(Connection connection, String vmUuid, Set<String> dataIPs,
            XenServerManagerConfig xenConfig) throws Types.XenAPIException, XmlRpcException {
        VM vm;
        try {
            // An unknown uuid raises UuidInvalid, which is taken as the VM being gone.
            vm = VM.getByUuid(connection, vmUuid);
        } catch (Types.UuidInvalid e) {
            return null;
        }
        Map<VM, VM.Record> vms = Maps.newHashMap();
        // A one-entry map lets the shared filter run for this VM alone; the filter still loads all
        // SR, host, VBD and VDI records.
        vms.put(vm, vm.getRecord(connection));
        Collection<XenServerVmInfo> infos = getXenVmInfos(connection, vms, dataIPs, xenConfig);
        // Empty when the filter dropped the VM, as a control domain, a snapshot or a VM without
        // disks on the VMstore.
        return infos.isEmpty() ? null : infos.iterator().next();
    }

    /**
     * Keeps the VMs (templates too) with at least one disk on the VMstore; a VM with other disks
     * elsewhere is marked as missing disks. Snapshots and the control domain are left out.
     */
    private Collection<XenServerVmInfo> getXenVmInfos(Connection connection, Map<VM, VM.Record> vms,
            Set<String> dataIPs, XenServerManagerConfig xenConfig) throws Types.XenAPIException, XmlRpcException {
        // All records are loaded once here and joined in memory, so the loop over VMs makes no
        // further XenAPI calls.
        Map<SR, XenServerSrInfo> srs = getSrInfoMap(connection, dataIPs);
        Map<Host, XenServerHost> hosts = getXenHostMap(connection, getPool(connection));
        Map<VBD, VBD.Record> vbds = VBD.getAllRecords(connection);
        Map<VDI, VDI.Record> vdis = VDI.getAllRecords(connection);
        Map<String, VDI.Record> vdisByUuid = Maps.newHashMap();
        // Maps each VDI reference to the snapshot VDIs taken of it, found through each snapshot's
        // snapshotOf field.
        Map<VDI, List<VDI.Record>> vdiSnapshots = Maps.newHashMap();
        for (VDI.Record vdi : vdis.values()) {
            vdisByUuid.put(vdi.uuid, vdi);
            // A snapshot whose snapshotOf is missing or a null XenAPI reference is not attached to
            // any disk.
            if (Boolean.TRUE.equals(vdi.isASnapshot) && vdi.snapshotOf != null && !vdi.snapshotOf.isNull()) {
                if (!vdiSnapshots.containsKey(vdi.snapshotOf)) {
                    vdiSnapshots.put(vdi.snapshotOf, Lists.<VDI.Record>newArrayList());
                }
                vdiSnapshots.get(vdi.snapshotOf).add(vdi);
            }
        }

        List<XenServerVmInfo> infos = Lists.newArrayList();
        for (Map.Entry<VM, VM.Record> entry : vms.entrySet()) {
            VM.Record vm = entry.getValue();
            // Control domains and VM snapshots are skipped; snapshot disk files still appear under
            // the disk they were taken of, through vdiSnapshots.
            if (Boolean.TRUE.equals(vm.isControlDomain) || Boolean.TRUE.equals(vm.isASnapshot)) {
                continue;
            }
            // RUNNING and PAUSED count as ON; every other state, such as HALTED or SUSPENDED,
            // counts as OFF.
            XenVmPowerState powerState = vm.powerState == Types.VmPowerState.RUNNING
                    || vm.powerState == Types.VmPowerState.PAUSED ? XenVmPowerState.ON : XenVmPowerState.OFF;
            XenServerHost host = null;
            // Only a powered-on VM gets a host, and it stays null when residentOn is not among the
            // host records.
            if (XenVmPowerState.ON == powerState && vm.residentOn != null) {
                host = hosts.get(vm.residentOn);
            }
            String folder = vm.otherConfig != null ? vm.otherConfig.get(XenServerConstants.FOLDER) : null;
            // The folder text is appended as is; example: a config named Lab and no folder gives
            // the path /Lab.
            String path = "/" + xenConfig.getName() + StringUtils.defaultString(folder);
            // toWireString gives the VM's opaque reference as a string.
            XenServerVmInfo info = new XenServerVmInfo(vm.uuid, vm.nameLabel, entry.getKey().toWireString(), path,
                    vm.nameDescription, powerState, Boolean.TRUE.equals(vm.isATemplate),
                    vm.snapshots != null && !vm.snapshots.isEmpty(), host);

            boolean missingDisks = false;
            // Each VBD is matched with its record, its VDI and that VDI's SR from the maps loaded
            // above.
            for (VBD vbdRef : vm.VBDs) {
                VBD.Record vbd = vbds.get(vbdRef);
                // Only disk VBDs with media count, so CD drives and empty drives are skipped.
                if (vbd == null || vbd.type != Types.VbdType.DISK || Boolean.TRUE.equals(vbd.empty)) {
                    continue;
                }
                VDI.Record vdi = vdis.get(vbd.VDI);
                // A VBD whose VDI is not among the records is skipped and does not mark the VM as
                // missing disks.
                if (vdi == null) {
                    continue;
                }
                XenServerSrInfo sr = srs.get(vdi.SR);
                // A disk on another SR is not added but marks the VM as missing disks, which keeps
                // it listed only if another disk is on the VMstore.
                if (sr == null || !sr.isOnVmstore()) {
                    missingDisks = true;
                    continue;
                }
                // A disk is flagged as a base copy when its name label equals the BASE_COPY
                // constant.
                XenServerVdiInfo disk = new XenServerVdiInfo(vdi.uuid, vdi.nameLabel, vbd.device,
                        sr.getVdiFilePath(vdi.uuid), vdi.nameDescription,
                        XenServerConstants.BASE_COPY.equals(vdi.nameLabel), sr);
                addVhdChain(disk, vdi, sr, vdisByUuid);
                // Looked up by the VBD's VDI reference, the same key vdiSnapshots was built from
                // through snapshotOf.
                if (vdiSnapshots.containsKey(vbd.VDI)) {
                    for (VDI.Record snapshot : vdiSnapshots.get(vbd.VDI)) {
                        addFile(disk, sr.getVdiFilePath(snapshot.uuid), XenServerVirtualMachineFile.SnapshotDiskFile);
                    }
                }
                info.addDisk(disk);
            }
            // A VM with no disk on the VMstore is left out, even if it has disks elsewhere.
            if (info.getDisks().isEmpty()) {
                continue;
            }
            if (missingDisks) {
                info.setSupportMode(SupportMode.SUPPORT_MODE_MISSING_DISKS);
            }
            infos.add(info);
        }
        return infos;
    }

    /**
     * The VDI's own VHD file and those of its parents ("vhd-parent" in the SM config), up to the
     * base copy.
     */
    private void addVhdChain(XenServerVdiInfo disk, VDI.Record vdi, XenServerSrInfo sr,
            Map<String, VDI.Record> vdisByUuid) {
        // seen ends the walk if parent links loop; example: A with parent B and B with parent A
        // adds A's and B's files once each, then stops.
        Set<String> seen = new HashSet<>();
        VDI.Record current = vdi;
        while (current != null && seen.add(current.uuid)) {
            addFile(disk, sr.getVdiFilePath(current.uuid), XenServerVirtualMachineFile.DiskExtentFile);
            // The walk also stops at a parent uuid that is not in the VDI records; every file path
            // in the chain is built with the disk's own SR.
            String parent = current.smConfig != null ? current.smConfig.get(XenServerConstants.VHD_PARENT) : null;
            current = parent != null ? vdisByUuid.get(parent) : null;
        }
    }

    private void addFile(XenServerVdiInfo disk, String path, VmFileFlags.Type type) {
        // The file id is computed from the path.
        disk.getDataFiles().add(new XenServerVirtualMachineFile(path, type, VmPelvemexUuid.getFileId(path)));
    }

    public Set<XenServerSrInfo> getAllStorageRepositoryInfo(Connection connection, Set<String> dataIPs)
            throws Types.XenAPIException, XmlRpcException {
        return new LinkedHashSet<>(getSrInfoMap(connection, dataIPs).values());
    }

    private Map<SR, XenServerSrInfo> getSrInfoMap(Connection connection, Set<String> dataIPs)
            throws Types.XenAPIException, XmlRpcException {
        // Every PBD of a shared SR holds the same device config.
        Map<SR, Map<String, String>> deviceConfigs = Maps.newHashMap();
        for (PBD.Record pbd : PBD.getAllRecords(connection).values()) {
            // Only the first PBD with a device config is kept for each SR, and an SR without any
            // keeps a null server.
            if (pbd.deviceConfig != null && !deviceConfigs.containsKey(pbd.SR)) {
                deviceConfigs.put(pbd.SR, pbd.deviceConfig);
            }
        }
        Map<SR, XenServerSrInfo> srs = Maps.newHashMap();
        for (Map.Entry<SR, SR.Record> entry : SR.getAllRecords(connection).entrySet()) {
            SR.Record sr = entry.getValue();
            Map<String, String> deviceConfig = deviceConfigs.get(entry.getKey());
            String server = deviceConfig != null ? deviceConfig.get(XenServerConstants.SERVER_KEY) : null;
            String serverPath = deviceConfig != null ? deviceConfig.get(XenServerConstants.SERVER_PATH_KEY) : null;
            // An SR is on the VMstore only if it is NFS, does not hold ISO images and its server
            // resolves to one of the data IPs.
            boolean onAppliance = XenServerConstants.NFS.equalsIgnoreCase(sr.type)
                    && !XenServerConstants.ISO.equalsIgnoreCase(sr.contentType) && isDataIp(server, dataIPs);
            srs.put(entry.getKey(), new XenServerSrInfo(sr.uuid, sr.nameLabel, server, serverPath, onAppliance));
        }
        return srs;
    }

    private boolean isDataIp(String server, Set<String> dataIPs) {
        if (server == null || dataIPs == null) {
            return false;
        }
        try {
            // The server name is resolved first, so a name in the SR config matches when it
            // resolves to an address listed in dataIPs.
            return dataIPs.contains(InetAddress.getByName(server).getHostAddress());
        } catch (UnknownHostException e) {
            logger.error("Could not find the address of NFS server " + server);
            return false;
        }
    }

    // ==========================================================================================
    // Stats
    // ==========================================================================================

    /**
     * Reads the VM metrics of the last STATS_INTERVAL_SEC * STATS_INTERVAL_MULTIPLIER seconds from
     * the host and averages them. CPU values are fractions of a CPU; disk values are bytes and
     * requests per second, latencies in microseconds. Disks are found through devVdiMap
     * ("vmUuid/device" to VDI uuid).
     */
    public void getAllStatsFromHost(XenServerHost hostInfo, String username, String password,
            Map<String, String> devVdiMap, Map<String, VirtualMachine.VmStats> vmStats,
            Map<String, VirtualDisk.DiskStats> vdStats) throws XenServerException {
        // Unix seconds; with the defaults, 60 seconds before now.
        long start = System.currentTimeMillis() / 1000 - (long) STATS_INTERVAL_SEC * STATS_INTERVAL_MULTIPLIER;
        // Asks for averaged values at the collection step, with rows from start onward.
        String query = String.format("/rrd_updates?start=%d&cf=AVERAGE&interval=%d", start, STATS_INTERVAL_SEC);
        Map<String, Map<String, Double>> metrics = parseRrdUpdates(getRrdUpdates(hostInfo.getHostIP(), query,
                username, password));

        for (Map.Entry<String, Map<String, Double>> entry : metrics.entrySet()) {
            String vmUuid = entry.getKey();
            Map<String, Double> values = entry.getValue();

            VirtualMachine.VmStats stats = new VirtualMachine.VmStats();
            double cpuTotal = 0;
            int cpus = 0;
            // The CPU metric format is filled with a digit pattern, so every numbered VCPU metric
            // matches and their mean is taken.
            String cpuPattern = String.format(XenServerConstants.METRIC_CPU, "\\d+");
            for (Map.Entry<String, Double> value : values.entrySet()) {
                if (value.getKey().matches(cpuPattern)) {
                    cpuTotal += value.getValue();
                    cpus++;
                }
            }
            // In thousandths of a percent; ready is the time a VCPU was runnable but not running.
            if (cpus > 0) {
                // Example: two VCPUs averaging 0.5 and 0.3 give 0.4 * 100 * 1000 = 40000.
                stats.cpuUsage = (long) (cpuTotal / cpus * 100 * 1000);
            }
            // The three contention fractions are summed and scaled the same way; a missing metric
            // counts as 0.
            stats.cpuReady = (long) ((get(values, XenServerConstants.METRIC_RUNSTATE_FULL_CONTENTION)
                    + get(values, XenServerConstants.METRIC_RUNSTATE_CONCURRENCY_HAZARD)
                    + get(values, XenServerConstants.METRIC_RUNSTATE_PARTIAL_CONTENTION)) * 100 * 1000);
            vmStats.put(vmUuid, stats);

            // Each VM scans the whole device map, keeping only the keys that start with its uuid
            // and a slash.
            for (Map.Entry<String, String> dev : devVdiMap.entrySet()) {
                if (!dev.getKey().startsWith(vmUuid + "/")) {
                    continue;
                }
                // Example: a key made of the VM uuid, a slash and xvda gives the device xvda.
                String device = dev.getKey().substring(vmUuid.length() + 1);
                VirtualDisk.DiskStats disk = new VirtualDisk.DiskStats();
                // Bytes per second divided by 1024 and truncated; example: 3072 bytes per second
                // gives 3.
                disk.readKBps = (long) (get(values, String.format(XenServerConstants.METRIC_VBD_READ, device)) / 1024);
                disk.writeKBps = (long) (get(values, String.format(XenServerConstants.METRIC_VBD_WRITE, device)) / 1024);
                disk.readOps = (long) get(values, String.format(XenServerConstants.METRIC_VBD_IOPS_READ, device));
                disk.writeOps = (long) get(values, String.format(XenServerConstants.METRIC_VBD_IOPS_WRITE, device));
                // Latency per operation times the operations, as the other sources report it.
                disk.readLatency = (long) get(values, String.format(XenServerConstants.METRIC_VBD_READ_LATENCY, device))
                        * disk.readOps;
                // Example: a write latency of 250 with 40 write operations gives 10000.
                disk.writeLatency = (long) get(values, String.format(XenServerConstants.METRIC_VBD_WRITE_LATENCY, device))
                        * disk.writeOps;
                // The map value for the device is the VDI uuid, which together with the VM uuid
                // keys the disk stats.
                vdStats.put(VirtualMachineUtil.virtualDiskKey(vmUuid, dev.getValue()), disk);
            }
        }
    }

    private static double get(Map<String, Double> values, String metric) {
        Double value = values.get(metric);
        // A metric missing from the averaged row reads as 0.
        return value != null ? value : 0;
    }

    private Document getRrdUpdates(String hostIP, String query, String username, String password)
            throws XenServerException {
        HttpURLConnection http = null;
        try {
            // The query is the URL's file part, so path and parameters go to the same host and
            // port as the XenAPI.
            URL url = new URL(USE_HTTP ? "http" : "https", hostIP, PORT, query);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(STATS_REQUEST_TIMEOUT_MS);
            http.setReadTimeout(STATS_SOCKET_TIMEOUT_MS);
            String credentials = username + ":" + password;
            // HTTP Basic authentication with the XenAPI user name and password, as UTF-8 bytes in
            // Base64.
            http.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            // getResponseCode sends the request; a connect or read timeout surfaces as an
            // IOException.
            int status = http.getResponseCode();
            // 401 and 403 both become a credential error, kept apart from other HTTP failures.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new XenServerCredentialException("Invalid credentials for XenServer host " + hostIP);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new XenServerProcessingException(String.format("Reading stats from XenServer host %s failed: HTTP %d %s",
                        hostIP, status, http.getResponseMessage()));
            }
            // The stream is closed here, before the disconnect in finally.
            try (InputStream in = http.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new XenServerProcessingException("Invalid stats from XenServer host " + hostIP, e);
        } catch (IOException e) {
            throw new XenServerConnectionException("Reading stats from XenServer host " + hostIP + " failed: " + e.toString(), e);
        } finally {
            if (http != null) {
                // Disconnects on every path, including after a status that was not OK.
                http.disconnect();
            }
        }
    }

    /**
     * An rrd_updates document names its columns in the legend ("AVERAGE:vm:<uuid>:<metric>") and
     * holds one row of values per step. Gives, per VM uuid, the average of each metric over the
     * rows, leaving out unknown (NaN) values.
     */
    static Map<String, Map<String, Double>> parseRrdUpdates(Document doc) {
        // Each legend entry is one column; its index matches the position of a v element within
        // every row.
        NodeList legend = doc.getElementsByTagName("entry");
        int columns = legend.getLength();
        // Per column, the sum and the count of usable values.
        double[] totals = new double[columns];
        int[] counts = new int[columns];
        NodeList rows = doc.getElementsByTagName("row");
        for (int r = 0; r < rows.getLength(); r++) {
            NodeList values = ((Element) rows.item(r)).getElementsByTagName("v");
            // A short row fills only the columns it has, and v elements beyond the legend are
            // ignored.
            for (int c = 0; c < columns && c < values.getLength(); c++) {
                try {
                    double value = Double.parseDouble(values.item(c).getTextContent().trim());
                    // NaN and infinite values are skipped, so they do not enter the average.
                    if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                        totals[c] += value;
                        counts[c]++;
                    }
                } catch (NumberFormatException e) {
                    // Not a value, as NaN.
                }
            }
        }

        Map<String, Map<String, Double>> metrics = Maps.newHashMap();
        for (int c = 0; c < columns; c++) {
            // Only four-part names with vm second are kept; host columns and columns with no
            // usable value are dropped.
            String[] parts = legend.item(c).getTextContent().trim().split(":");
            if (parts.length != 4 || !"vm".equals(parts[1]) || counts[c] == 0) {
                continue;
            }
            if (!metrics.containsKey(parts[2])) {
                metrics.put(parts[2], Maps.<String, Double>newHashMap());
            }
            // Example: a column with values 2, NaN and 4 averages to 6 / 2 = 3.
            metrics.get(parts[2]).put(parts[3], totals[c] / counts[c]);
        }
        return metrics;
    }

    // ==========================================================================================
    // Records, as the XenAPI gives them (for the support dump)
    // ==========================================================================================

    public Map<Host, Host.Record> getHostRecords(Connection connection) throws Types.XenAPIException, XmlRpcException {
        // Each getter below is one XenAPI call whose result is returned unchanged.
        return Host.getAllRecords(connection);
    }

    public Map<SR, SR.Record> getStorageRepositoryRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return SR.getAllRecords(connection);
    }

    public Map<Network, Network.Record> getNetworkRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return Network.getAllRecords(connection);
    }

    public Map<PIF, PIF.Record> getPhysicalNetworkInterfaceRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return PIF.getAllRecords(connection);
    }

    public Map<PBD, PBD.Record> getPhysicalBlockDeviceRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return PBD.getAllRecords(connection);
    }

    public Map<VBD, VBD.Record> getVirtualBlockDeviceRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return VBD.getAllRecords(connection);
    }

    public Map<VDI, VDI.Record> getVirtualDiskImageRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return VDI.getAllRecords(connection);
    }

    public Map<VM, VM.Record> getVirtualMachineRecords(Connection connection)
            throws Types.XenAPIException, XmlRpcException {
        return VM.getAllRecords(connection);
    }

    public Set<VBD> getVirtualBlockDeviceRefs(Connection connection) throws Types.XenAPIException, XmlRpcException {
        // References only; a record takes a separate getRecord call, as the single-record getters
        // below make.
        return VBD.getAll(connection);
    }

    public Set<VDI> getVirtualDiskImageRefs(Connection connection) throws Types.XenAPIException, XmlRpcException {
        return VDI.getAll(connection);
    }

    public Set<VM> getVirtualMachineRefs(Connection connection) throws Types.XenAPIException, XmlRpcException {
        return VM.getAll(connection);
    }

    public VBD.Record getVirtualBlockDeviceRecord(Connection connection, VBD vbd)
            throws Types.XenAPIException, XmlRpcException {
        return vbd.getRecord(connection);
    }

    public VDI.Record getVirtualDiskImageRecord(Connection connection, VDI vdi)
            throws Types.XenAPIException, XmlRpcException {
        return vdi.getRecord(connection);
    }

    public VM.Record getVirtualMachineRecord(Connection connection, VM vm) throws Types.XenAPIException, XmlRpcException {
        return vm.getRecord(connection);
    }
}
