/*
 * Client-side proxy for the VirtualMachineManagement Thrift service, covering VM updates, lookup,
 * deletion, creation and QoS settings. The remote-calling methods each check out a protocol from
 * ServiceFactory without an explicit timeout, build a new generated client on it and forward one
 * call. They check the transport back in within finally, so it is handed back whether the call
 * returns or throws. Calls share no state beyond the factory.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.QosPrincipal;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.VirtualMachineManagement;
import com.pelvemex.ipc.generated.VirtualMachineUpdate;
import com.pelvemex.ipc.generated.VmInfo;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class VirtualMachineManagementService implements
        VirtualMachineManagement.Iface {

    private static String SERVICE_NAME = "VirtualMachineManagement";

    @Override
    public void updateVirtualMachines(List<VirtualMachineUpdate> vms)
            throws PelvemexThriftException, TException {
        // Uses the single-argument checkout, so the timeout is whatever ServiceFactory applies by
        // default, unlike WorkingSetService, which passes its own.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new VirtualMachineManagement.Client(p).updateVirtualMachines(vms);
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    @Override
    public List<String> allVmsUpdated() throws PelvemexThriftException,
            TException {
        // The returned list comes straight from the generated client; nothing is filtered or
        // reordered on this side.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new VirtualMachineManagement.Client(p).allVmsUpdated();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void deleteVm(String pelvemexVmId)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new VirtualMachineManagement.Client(p).deleteVm(pelvemexVmId);
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    @Override
    public List<VmInfo> vmInfo(List<String> vmMountPaths)
            throws PelvemexThriftException, TException {
        // Paths are sent as given; the result is whatever the service returns for them, with no
        // ordering or size check made here.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new VirtualMachineManagement.Client(p).vmInfo(vmMountPaths);
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    /**
     * Declares only TException. A PelvemexThriftException from the service still propagates, because
     * Thrift-generated exceptions extend TException.
     */
    @Override
    public List<VirtualMachineUpdate> allVirtualMachines() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
          return new VirtualMachineManagement.Client(p).allVirtualMachines();
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    @Override
    public void createEmptyVm(String vmFilePath) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
          new VirtualMachineManagement.Client(p).createEmptyVm(vmFilePath);
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    @Override
    public void createVmFromFile(String vmUrlPath, String vmFilePath)
            throws TException {
      assert(false);
    }


    /*
     QoS Management interface
    */
    @Override
    public List<QosPrincipal> allQosPrincipals() throws PelvemexThriftException,
            TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
          return new VirtualMachineManagement.Client(p).allQosPrincipals();
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }

    @Override
    public void updateVmQos(String pelvemexId, int reservedIops, int capIops)
    throws TException {
        // reservedIops and capIops are passed through unchanged; this side makes no check that the
        // reservation stays at or below the cap.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
          new VirtualMachineManagement.Client(p).updateVmQos(
                  pelvemexId, reservedIops, capIops);
        } finally { ServiceFactory.checkinProtocol(p.getTransport()); }
    }
}
