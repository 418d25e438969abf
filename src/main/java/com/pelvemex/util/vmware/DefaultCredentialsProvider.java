/*
 * Supplies vCenter connection details for one configuration id by reading that configuration from
 * the database. Each getter calls getVcenter afresh, takes the first row, and returns an empty
 * string when no row exists or the query fails.
 */
package com.pelvemex.util.vmware;

import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Log;

import java.util.List;

public class DefaultCredentialsProvider implements VCenterCredentialsProvider {
  int id = 0;

  public DefaultCredentialsProvider(int id) {
    // Negative ids are clamped to 0.
    this.id = (id < 0 ? 0 : id);
  }

  /**
   * A query failure is logged and turned into null, the same result as an empty row list.
   */
  public static VcenterConfigSo getVcenter(int id) {
    try {
      final List<VcenterConfigSo> l = new GetVcenterConfig(id).execute();
      if (l.isEmpty()) {
        return null;
      }
      return l.get(0);
    } catch (PersistenceException e) {
      Log.log(Log.Message.DISCOVERY_GET_VCENTER_INFO_FROM_DB, new Object[] { e.getMessage() });
      return null;
    }
  }

  @Override
  public String getVCenterHostname() {
    // There is no caching, so every getter call runs a new database query.
    VcenterConfigSo so = getVcenter(id);
    return (so == null ? "" : so.host);
  }

  @Override
  public String getVCenterUsername() {
    VcenterConfigSo so = getVcenter(id);
    return (so == null ? "" : so.username);
  }

  @Override
  public String getVCenterPassword() {
    VcenterConfigSo so = getVcenter(id);
    return (so == null ? "" : so.password);
  }

  @Override
  public String getVCenterUuid() {
    VcenterConfigSo so = getVcenter(id);
    return (so == null ? "" : so.hypervisorManagerUuid);
  }
}
