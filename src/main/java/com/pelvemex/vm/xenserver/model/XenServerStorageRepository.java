/*
 * Presents a XenServerSrInfo through the Datastore interface. It passes name, NFS server, export
 * path, relative path, id and the on-appliance check through to the SR. The URL, accessibility and
 * type are fixed values.
 */
package com.pelvemex.vm.xenserver.model;

import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.xenserver.info.XenServerSrInfo;

/**
 * The datastore of a XenServer VM: an NFS storage repository.
 */
public class XenServerStorageRepository implements Datastore {

   private XenServerSrInfo sr;

   public XenServerStorageRepository(XenServerSrInfo sr) {
      assert sr != null : "sr is null";
      this.sr = sr;
   }

   @Override
   public String getName() {
      return sr.getName();
   }

   @Override
   public String getDatastoreUrl() {
      // No URL is given; the NFS server and export path serve instead.
      return null;
   }

   @Override
   public Boolean isAccessible() {
      // Reports the SR as accessible whatever its state.
      return true;
   }

   @Override
   public String getIpAddress() {
      return sr.getServer();
   }

   @Override
   public String getMountDirectory() {
      return sr.getServerPath();
   }

   @Override
   public String getRelativeMountDirectory() {
      return sr.getRelativeMountDirectory();
   }

   @Override
   public String getId() {
      return sr.getUuid();
   }

   @Override
   public boolean isOnAppliance() {
      // True only when the NFS server is an appliance data IP and the export lies under
      // "/pelvemex", since isOnVmstore needs both.
      return sr.isOnVmstore();
   }

   @Override
   public DatastoreType getDatastoreType() {
      return DatastoreType.NFS;
   }

   @Override
   public String toString() {
      return sr.toString();
   }
}
