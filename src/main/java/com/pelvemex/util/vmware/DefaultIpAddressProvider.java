/*
 * Collects the IP addresses stored in the database and adds the cluster IPs of active service
 * groups that have the SYNC_REPL capability. A database failure is logged, and the result then
 * holds only the cluster IPs.
 */
package com.pelvemex.util.vmware;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetIpAddresses;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class DefaultIpAddressProvider implements DatastoreIpAddressProvider {

  private static final Logger logger = Logger.getLogger("vcentercache");

  @Override
  public Set<String> getIpAddresses() {
    Set<String> ips = new HashSet<String>();
    try {
      // Replaces the empty set with the query result; if the query throws, the empty set remains,
      // so cluster IPs can still be added.
      ips = new GetIpAddresses().execute();
    } catch (PersistenceException e) {
      Log.log(Log.Message.DISCOVERY_GET_VCENTER_INFO_FROM_DB, new Object[] { e.getMessage() });
    }
    ips.addAll(getClusterIps());
    return ips;
  }

  private Set<String> getClusterIps() {
    final Set<String> result = new HashSet<>();
    // Only service groups with the SYNC_REPL capability and active records are requested.
    final Set<ServiceGroupCapabilityType> types = new HashSet<>();
    types.add(ServiceGroupCapabilityType.SYNC_REPL);
    final Collection<ServiceGroup> svgs = ServiceGroupManagerImpl.getInstance()
        .getServiceGroups(types, ServiceGroupManager.IncludeRecordType.ACTIVE_ONLY);
    if (svgs != null) {
      for (ServiceGroup svg : svgs) {
        // Groups lacking a sync-replication config or a cluster IP config are skipped, so
        // getClusterIp is called only when both exist.
        if ((svg.getSyncReplConfig() != null) && (svg.getSyncReplConfig().getClusterIpConfig() != null)) {
          final String clusterIp = ServiceGroupHelper.getClusterIp(svg);
          boolean status = result.add(clusterIp);
          // The duplicate check runs only when assertions are enabled; otherwise the set silently
          // merges a duplicate IP.
          assert (status) : "Duplicate cluster IP found, service group id: " + svg.getId() + ", for " + clusterIp;
        }
      }
    }
    logger.debug("Cluster IPs: " + result);
    return result;
  }
}
