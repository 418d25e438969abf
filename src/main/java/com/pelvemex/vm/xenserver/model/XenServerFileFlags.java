/*
 * Builds the flag set of a XenServer VM file from its type: the type is stored first and setFlags
 * then picks flags for it, while the copy constructor takes another instance's type and flags
 * instead of recomputing them.
 */
package com.pelvemex.vm.xenserver.model;

import com.pelvemex.ipc.generated.VirtualMachineFileFlags;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.xenserver.XenServerConstants;

import org.apache.log4j.Logger;

public class XenServerFileFlags extends VmFileFlags {

   private static final Logger logger = XenServerConstants.getLogger();

   public XenServerFileFlags(VmFileFlags.Type type) {
      assert type != null : "type is null";
      setType(type);
      setFlags();
   }

   public XenServerFileFlags(XenServerFileFlags other) {
      setType(other.getType());
      copy(other);
   }

   /**
    * The type must already be set, since it is matched by reference against the two type
    * constants; any other type trips the assertion, and with assertions disabled no flags are
    * added.
    */
   private void setFlags() {
      if (XenServerVirtualMachineFile.DiskExtentFile == getType()) {
         setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
         setFlag(VirtualMachineFileFlags.FLAG_PROVISIONED_SIZE);
         setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
      } else if (XenServerVirtualMachineFile.SnapshotDiskFile == getType()) {
         setFlag(VirtualMachineFileFlags.FLAG_HYPERVISOR_SNAPSHOT);
         setFlag(VirtualMachineFileFlags.FLAG_PERFORMANCE);
         setFlag(VirtualMachineFileFlags.FLAG_WORKINGSET);
      } else {
         assert false : "Unsupported XenServer file type:" + (getType() != null ? getType().toString() : "null");
      }

   }

}
