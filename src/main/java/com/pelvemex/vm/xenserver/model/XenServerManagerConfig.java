/*
 * Describes one XenServer pool or standalone host with its member hosts, and serialises itself to
 * JSON with Gson through toJson. Hosts sit in a LinkedHashSet, so they keep insertion order, and a
 * duplicate is dropped only when all of its XenServerHost fields match. getMasterHost, getHostIPs
 * and getHostNameLabesWithMasterTag each walk that set and use the isMaster flag to find or mark
 * the master. equals and hashCode cover the name, uuid, pool flag and the whole host set.
 */
package com.pelvemex.vm.xenserver.model;

import com.google.gson.Gson;
import com.pelvemex.vm.xenserver.info.XenServerHost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * A XenServer setup, a pool or a standalone host, as discovered and persisted (as JSON, in the
 * hypervisor manager configuration). The uuid is the pool's uuid for a pool and the host's uuid
 * for a standalone XenServer.
 */
public class XenServerManagerConfig {
   private String name;
   private String uuid;
   private boolean pool;
   /**
    * Starts empty rather than null. setHosts stores the caller's set object itself, so later
    * changes to that set show here.
    */
   private Set<XenServerHost> hosts = new LinkedHashSet<>();

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public boolean isPool() {
      return pool;
   }

   public void setPool(boolean pool) {
      this.pool = pool;
   }

   public Set<XenServerHost> getHosts() {
      return hosts;
   }

   public void setHosts(Set<XenServerHost> hosts) {
      this.hosts = hosts;
   }

   public XenServerHost getMasterHost() {
      // Returns the first host flagged as master in set order, or null when no host is flagged.
      for (XenServerHost host : hosts) {
         if (host.isMaster()) {
            return host;
         }
      }
      return null;
   }

   /**
    * The master's IP comes first, so a login tries it before the other hosts.
    */
   public List<String> getHostIPs() {
      List<String> ips = new ArrayList<>();
      for (XenServerHost host : hosts) {
         // Inserting at index 0 moves a master ahead of the rest. Example: hosts A, M (master), B
         // give the IPs of M, A, B in that order. If more than one host is flagged, the last
         // master seen ends up first.
         if (host.isMaster()) {
            ips.add(0, host.getHostIP());
         } else {
            ips.add(host.getHostIP());
         }
      }
      return ips;
   }

   public List<String> getHostNameLabesWithMasterTag() {
      List<String> labels = new ArrayList<>();
      for (XenServerHost host : hosts) {
         // Example: a master named pool-1 gives the label "pool-1(master)", with no space before
         // the tag.
         labels.add(host.isMaster() ? host.getName() + "(master)" : host.getName());
      }
      return labels;
   }

   public String toJson() {
      // A new Gson instance is made on each call. Gson writes non-transient fields, so each host's
      // hostPingStatus is in the JSON too.
      return new Gson().toJson(this);
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ObjectUtils.hashCode(name);
      result = prime * result + ObjectUtils.hashCode(uuid);
      result = prime * result + (pool ? 1231 : 1237);
      // The hash of a set is the sum of its elements' hashes, so host order does not change this
      // value.
      result = prime * result + ObjectUtils.hashCode(hosts);
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof XenServerManagerConfig)) {
         return false;
      }
      XenServerManagerConfig other = (XenServerManagerConfig) obj;
      // Set equality ignores order, so two configs listing the same hosts in a different order are
      // equal.
      return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(uuid, other.uuid) && pool == other.pool
            && ObjectUtils.equals(hosts, other.hosts);
   }

   @Override
   public String toString() {
      return "XenServerManagerConfig [name=" + name + ", uuid=" + uuid + ", pool=" + pool + ", hosts=" + hosts + "]";
   }
}
