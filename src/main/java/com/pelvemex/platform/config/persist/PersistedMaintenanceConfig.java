package com.pelvemex.platform.config.persist;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Provides appliance maintenance mode related configurations.
 *
 * persistent: Yes
 *
 */
@XStreamAlias("PersistedMaintenanceConfig")
public class PersistedMaintenanceConfig
{
  /** flag indicating whether the appliance is to be placed in override maintenance mode. */
  private boolean enabled = false;

  /** Start time that maintenance mode is scheduled to be activated. */
  private long startTime = -1;

  /** End time that maintenance mode is scheduled to be deactivated. */
  private long endTime = -1;


  /** time when an alert was last generated that maintenance mode has started. */
  private long maintenanceStartedAlertTime = -1;

  /** time when an alert was last generated that maintenance mode has ended. */
  private long maintenanceEndedAlertTime = -1;

  /**
   * maintenanceStartedTime and maintenanceEndedTime are stored as the alert times, not as the
   * schedule start and end. Every time field defaults to -1 until set.
   */
  public PersistedMaintenanceConfig(boolean enabled, long startTime, long endTime, long maintenanceStartedTime,
      long maintenanceEndedTime)
  {
    setEnabled(enabled);
    setStartTime(startTime);
    setEndTime(endTime);
    setMaintenanceStartedAlertTime(maintenanceStartedTime);
    setMaintenanceEndedAlertTime(maintenanceEndedTime);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public long getStartTime()
  {
    return startTime;
  }

  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  public long getEndTime()
  {
    return endTime;
  }

  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }

  public long getMaintenanceStartedAlertTime()
  {
    return maintenanceStartedAlertTime;
  }

  public void setMaintenanceStartedAlertTime(long maintenanceStartedAlertTime)
  {
    this.maintenanceStartedAlertTime = maintenanceStartedAlertTime;
  }

  public long getMaintenanceEndedAlertTime()
  {
    return maintenanceEndedAlertTime;
  }

  public void setMaintenanceEndedAlertTime(long maintenanceEndedAlertTime)
  {
    this.maintenanceEndedAlertTime = maintenanceEndedAlertTime;
  }

  /**
   * Renders all fields as JSON through Gson. A new Gson instance is built on every call.
   */
  @Override
  public String toString()
  {
    return new Gson().toJson(this);
  }
}
