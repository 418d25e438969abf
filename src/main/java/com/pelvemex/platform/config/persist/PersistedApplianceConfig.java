/*
 * Holds appliance-wide settings stored under the XStream alias PersistedApplianceConfig: a
 * maintenance schedule, a user agreement section, a set of HTTPS protocol names and two boolean
 * flags. Every field is reached only through plain getters and setters, with no checks or copying,
 * so callers see and change the stored objects directly.
 */
package com.pelvemex.platform.config.persist;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.Set;

/**
 * Provides various appliance configurations.
 *
 * persistent: Yes
 *
 */
@XStreamAlias("PersistedApplianceConfig")
public class PersistedApplianceConfig extends Updatable
{
  private static final long serialVersionUID = 5566213750318658157L;

  /**
   * Starts null and stays null until setMaintenanceConfig is called, so readers must handle a
   * missing maintenance section; the same holds for userAgreementConfig.
   */
  private PersistedMaintenanceConfig maintenanceConfig;

  /** flag indicating if complete VM snapshots are required (default) or allow complete or incomplete VM snapshots */
  private boolean allowSnapshotIncompleteVm = false;

  /** flag indicating if the APM feature is enabled. */
  private boolean enableApm = true;

  /** User agreement configuration. */
  private PersistedUserAgreementConfig userAgreementConfig;

  /** HTTPS security protocols. */
  private Set<String> httpsProtocols = Sets.newHashSet();

  public PersistedApplianceConfig()
  {
    // Every instance built by this constructor gets the same inherited id, "default".
    id = "default";
  }

  public PersistedMaintenanceConfig getMaintenanceConfig()
  {
    return maintenanceConfig;
  }

  public void setMaintenanceConfig(PersistedMaintenanceConfig maintenanceConfig)
  {
    this.maintenanceConfig = maintenanceConfig;
  }

  public boolean isAllowSnapshotIncompleteVm()
  {
    return allowSnapshotIncompleteVm;
  }

  public boolean isEnableApm()
  {
    return enableApm;
  }

  public PersistedUserAgreementConfig getUserAgreementConfig()
  {
    return userAgreementConfig;
  }

  public void setAllowSnapshotIncompleteVm(boolean allowSnapshotIncompleteVm)
  {
    this.allowSnapshotIncompleteVm = allowSnapshotIncompleteVm;
  }

  public void setEnableApm(boolean enableApm)
  {
    this.enableApm = enableApm;
  }

  public void setUserAgreementConfig(PersistedUserAgreementConfig userAgreementConfig)
  {
    this.userAgreementConfig = userAgreementConfig;
  }

  public void setHttpsProtocols(Set<String> httpsProtocols)
  {
    // Stores the given reference as is, including null, which replaces the empty set the field
    // starts with.
    this.httpsProtocols = httpsProtocols;
  }

  public Set<String> getHttpsProtocols()
  {
    // Returns the live set, so adding to or removing from it changes this object's stored
    // protocols.
    return httpsProtocols;
  }
}
