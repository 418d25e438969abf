/*
 * Reads XenServer inventory, records and statistics over a XenAPI connection that the constructor
 * opens and destroy disposes. The constructor checks its arguments with assertions, logs in to all
 * host IPs for a pool or to the first host IP for a standalone server, and then fetches the data
 * IPs that the VM and storage lookups use. Most query methods pass the shared connection to the
 * helper and send any failure to handleCitrixXenServerException, which throws on every branch, so
 * the return null after it is never reached. getAllStatsFromHost instead passes the stored
 * username and password and lets its exceptions through unchanged.
 */
package com.pelvemex.vm.xenserver;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.DatastoreIpAddressProvider;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.xenserver.exceptions.XenServerConnectionException;
import com.pelvemex.vm.xenserver.exceptions.XenServerCredentialException;
import com.pelvemex.vm.xenserver.exceptions.XenServerException;
import com.pelvemex.vm.xenserver.exceptions.XenServerProcessingException;
import com.pelvemex.vm.xenserver.info.XenServerHost;
import com.pelvemex.vm.xenserver.info.XenServerSrInfo;
import com.pelvemex.vm.xenserver.info.XenServerVmInfo;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VM;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpcException;

public class XenServerCitrixVmSource extends XenServerVmSource {
    /**
     * Set by the constructor and shared by every query method. destroy disposes it.
     */
    Connection connection;
    XenServerCitrixVmSourceHelper helper = new XenServerCitrixVmSourceHelper();

    public XenServerCitrixVmSource(XenServerManagerConfig xenConfig, String username, String password, DatastoreIpAddressProvider ipProvider,
            XenServerVirtualMachineManager manager) throws VirtualMachineManager.RefreshError {
        // These checks run only when the JVM has assertions enabled. Without them, a null
        // xenConfig fails later with NullPointerException at getMasterHost().
        assert xenConfig != null : "xenConfig is null";
        assert ipProvider != null : "ipProvider is null";

        assert StringUtils.isNotBlank(username) : "username is blank";
        assert StringUtils.isNotBlank(password) : "password is blank";
        assert manager != null && manager.getHypervisorType() == HypervisorType.XENSERVER : "Invalid XenServerVirtualMachineManager";

        this.ipProvider = ipProvider;
        this.manager = manager;
        this.xenConfig = xenConfig;
        this.username = username;
        this.password = password;
        // The master host is read only for the assertion below.
        XenServerHost master = xenConfig.getMasterHost();
        assert master != null : "master is null";

        try {
            // For a pool, the full host IP set is passed to the login. For a standalone server,
            // only the first IP from the set's iterator is used; an empty set throws
            // NoSuchElementException, and the isPool() argument in that branch is always false.
            if (xenConfig.isPool()) {
                connection = helper.login(username, password, xenConfig.getHostIPs(), xenConfig.getUuid(), true);
            } else {
                connection = helper.login(username, password, xenConfig.getHostIPs().iterator().next(), xenConfig.getUuid(), xenConfig.isPool(), true);
            }
        } catch (XenServerException e) {
            handleXenServerException(e, "Connect to XenServer " + xenConfig.getName());
        }
        // The data IPs are fetched once, after login, and are reused by the VM and storage
        // repository lookups.
        dataIPs = ipProvider.getIpAddresses();
    }

    @Override
    public Collection<XenServerVmInfo> getAllXenVmInfoOnVMstore() throws XenServerException {
        try {
            // The catch covers every Exception, so a runtime error here also reaches the handler
            // and comes back as XenServerConnectionException.
            return helper.getAllXenVmInfoOnVMstore(connection, dataIPs, xenConfig);
        } catch (Exception e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    @Override
    public XenServerVmInfo getXenVMInfo(String vmUuid) throws XenServerException {
        try {
            return helper.getXenVMInfo(connection, vmUuid, dataIPs, xenConfig);
        } catch (Exception e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    @Override
    public void getAllStatsFromHost(XenServerHost hostInfo, Map<String, String> devVdiMap, Map<String, VirtualMachine.VmStats> vmStats,
            Map<String, VirtualDisk.DiskStats> vdStats) throws XenServerException {
        // No connection is used here: the helper gets the stored credentials directly, and its
        // exceptions propagate without translation.
        helper.getAllStatsFromHost(hostInfo, username, password, devVdiMap, vmStats, vdStats);
    }

    @Override
    public Set<XenServerHost> getAllXenHostInfo(String xenUuid, boolean pool) throws XenServerException {
        try {
            // Only XenAPI and XML-RPC failures are translated here. Any other runtime exception
            // propagates unchanged.
            return helper.getAllXenHostInfo(connection, xenUuid, pool);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    @Override
    public XenServerManagerConfig getLastestXenServerManagerConfig() throws XenServerException {
        try {
            // XenServerException is also caught here, and the handler rethrows it unchanged.
            return helper.discoverXenServerConfigurations(connection, username, password, true);
        } catch (Types.XenAPIException | XmlRpcException | XenServerException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    @Override
    public void destroy() {
        Log.log(Log.Message.XENSERVER_DESTORY_VMSOURCE, xenConfig.toString());
        try {
            // The connection can be null, for example on an instance built with the no-argument
            // constructor.
            if (connection != null) {
                XenServerCitrixVmSourceHelper.disposeConnection(connection);
            }
        } catch (Throwable e) {
            logger.error("Failed to destory XenServerVmSource - " + e.toString());
        }
    }

    public Map<Host, Host.Record> getHostRecords() throws XenServerException {
        try {
            return helper.getHostRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<SR, SR.Record> getStorageRepositoryRecords() throws XenServerException {
        try {
            return helper.getStorageRepositoryRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<Network, Network.Record> getNetworkRecords() throws XenServerException {
        try {
            return helper.getNetworkRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<PIF, PIF.Record> getPhysicalNetworkInterfaceRecords() throws XenServerException {
        try {
            return helper.getPhysicalNetworkInterfaceRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<PBD, PBD.Record> getPhysicalBlockDeviceRecords() throws XenServerException {
        try {
            return helper.getPhysicalBlockDeviceRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<VBD, VBD.Record> getVirtualBlockDeviceRecords() throws XenServerException {
        try {
            return helper.getVirtualBlockDeviceRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<VDI, VDI.Record> getVirtualDiskImageRecords() throws XenServerException {
        try {
            return helper.getVirtualDiskImageRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Map<VM, VM.Record> getVirtualMachineRecords() throws XenServerException {
        try {
            return helper.getVirtualMachineRecords(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Set<XenServerSrInfo> getAllStorageRepositoryInfo() throws XenServerException {
        try {
            // Besides the connection, this lookup also gets the data IPs fetched at construction.
            return helper.getAllStorageRepositoryInfo(connection, dataIPs);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Set<VBD> getVirtualBlockDeviceRefs() throws XenServerException {
        try {
            return helper.getVirtualBlockDeviceRefs(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Set<VDI> getVirtualDiskImageRefs() throws XenServerException {
        try {
            return helper.getVirtualDiskImageRefs(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public Set<VM> getVirtualMachineRefs() throws XenServerException {
        try {
            return helper.getVirtualMachineRefs(connection);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    /**
     * Looks up one record for a VBD reference, such as one returned by getVirtualBlockDeviceRefs.
     */
    public VBD.Record getVirtualBlockDeviceRecord(VBD vbd) throws XenServerException {
        try {
            return helper.getVirtualBlockDeviceRecord(connection, vbd);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public VDI.Record getVirtualDiskImageRecord(VDI vdi) throws XenServerException {
        try {
            return helper.getVirtualDiskImageRecord(connection, vdi);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }

    public VM.Record getVirtualMachineRecord(VM vm) throws XenServerException {
        try {
            return helper.getVirtualMachineRecord(connection, vm);
        } catch (Types.XenAPIException | XmlRpcException e) {
            handleCitrixXenServerException(e);
            return null;
        }
    }
    
    // Maps XenAPI and XML-RPC failures to the matching XenServerException subtype.
    public void handleCitrixXenServerException(Exception e) throws XenServerException {
        // The order of the checks matters. An exception that is already a XenServerException is
        // rethrown unchanged. SessionAuthenticationFailed must be tested before the general
        // XenAPIException branch, because in the XenAPI binding it is a subclass; reversing the
        // two would report bad credentials as processing errors.
        if(e instanceof XenServerException) {
            throw (XenServerException) e;
        } else if (e instanceof Types.SessionAuthenticationFailed) {
            throw new XenServerCredentialException(e);
        } else if (e instanceof Types.XenAPIException) {
            throw new XenServerProcessingException(e);
        } else if (e instanceof XmlRpcException) {
            // XML-RPC failures, bad server responses and every other exception all map to
            // XenServerConnectionException.
            throw new XenServerConnectionException(e);
        } else if (e instanceof Types.BadServerResponse) {
            throw new XenServerConnectionException(e);
        } else {
            throw new XenServerConnectionException(e);
        }
    }

    /**
     * Leaves every field at its default, with connection null, so tests can set the fields
     * themselves.
     */
    @VisibleForTesting
    public XenServerCitrixVmSource() {}
}
