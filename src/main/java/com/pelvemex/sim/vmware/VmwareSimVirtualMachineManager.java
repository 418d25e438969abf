/*
 * Simulates a vCenter virtual machine manager. On the first refresh that finds no VMs, it builds
 * them through VmWareSimVirtualMachineFactory using the count, name prefix and submounts from
 * Constants, and then answers lookups by uuid from memory. The VM map is static and shared by all
 * instances. Each constructor replaces it with a new empty map, and every access to it holds the
 * static vmMapLock.
 */
package com.pelvemex.sim.vmware;

import com.pelvemex.sim.SimVirtualMachineManagerBase;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.BaseDiskFinder;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.AddLinkedCloneToList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class VmwareSimVirtualMachineManager extends SimVirtualMachineManagerBase {

   public static final Logger logger = Logger.getLogger("vcentercache");

   private static final Object vmMapLock = new Object();
   private String hypervisorName;

   protected static Map<String, VirtualMachine> virtualMachines;
   protected BaseDiskFinder baseDiskFinder;


   public VmwareSimVirtualMachineManager(String hypervisorName) {
      logger.debug("VmwareSimVirtualMachineManager created for " + hypervisorName);
      this.hypervisorName = hypervisorName;
      // Because the map is static, building a second manager drops the first manager's VMs until a
      // refresh fills it again.
      virtualMachines = new HashMap<String, VirtualMachine>();
      baseDiskFinder = new BaseDiskFinder(new AddLinkedCloneToList());
   }

   @Override
   public VirtualMachineManager.Type getType() {
      return VirtualMachineManager.Type.VCENTER;
   }

   @Override
   public String managerName() {
      return hypervisorName;
   }

   @Override
   public synchronized void refresh() throws VirtualMachineManager.RefreshError {
      synchronized (vmMapLock) {
         if (MapUtils.isEmpty(virtualMachines)) {
            int count = Constants.getAsInt("pelvemex.vmware.vm.sim.count", 10);
            String prefix = Constants.get("pelvemex.vmware.vm.sim.name.prefix");
            String[] submounts = Constants.getAsArray("pelvemex.vmware.vm.sim.submounts", null);
            VmWareSimVirtualMachineFactory factory = new VmWareSimVirtualMachineFactory();
            try {
               virtualMachines.putAll(factory.createVMs(this, count, prefix, submounts));
            } catch (Exception ex) {
               logger.debug(Log.backtrace(ex));
               throw new VirtualMachineManager.RefreshError("Failed to create simulated virtual machine: " + ex.getMessage());
            }
         }
         logger.debug("VM count: " + virtualMachines.size());
      }
   }

   @Override
   public VirtualMachine virtualMachineByUuid(String uuid) {
      synchronized (vmMapLock) {
         return virtualMachines.get(uuid);
      }
   }

   @Override
   public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
      synchronized (vmMapLock) {
         ArrayList<VirtualMachine> res = new ArrayList<VirtualMachine>();
         // An unknown uuid yields an empty collection.
         VirtualMachine vm = virtualMachines.get(uuid);
         if (vm != null) {
            res.add(vm);
         }
         return Collections.unmodifiableCollection(res);
      }
   }

   @Override
   public Collection<VirtualMachine> allVirtualMachines() {
      synchronized (vmMapLock) {
         // Returns a read-only view of the live values, not a copy, so later changes to the map
         // show through, and iterating the view happens outside the lock.
         return Collections.unmodifiableCollection(VmwareSimVirtualMachineManager.virtualMachines.values());
      }
   }

   @Override
   public HypervisorType getHypervisorType() {
      return HypervisorType.VMWARE;
   }

   @Override
   public String getHypervisorUuid() {
      return "";
   }

   @Override
   public void setHypervisorUuid(String hypervisorUuid) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Collection<ComputeResource> getComputeHosts() {
      // Returns null rather than an empty collection, as getComputeClusters does.
      return null;
   }

   @Override
   public Collection<ComputeResource> getComputeClusters() {
      return null;
   }
}
