/*
 * Measures elapsed wall-clock milliseconds between start and stop and keeps count, total, min,
 * max, last and an integer average over every completed pair. toString returns a cached string
 * that the constructor, start and stop replace, so it shows a warning until a start/stop pair
 * completes. While disabled, start and stop do nothing and toString reports the timer as disabled.
 */
package com.pelvemex.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Use PerformanceTimer to help in improving performance of code. PerformanceTimer also collects
 * stats over multiple iterations of code.
 * 
 * 
 * Usage:
 * <ul>
 * <li>Instantiate class</li>
 * <li>Call start and stop</li>
 * <li>Use getter and toString to collect data</li>
 * </ul>
 * To disable the timer, perfTimer.setEnabled(false);
 */

public class PerformanceTimer
{
  /**
   * Name constants that callers can pass to the constructor; nothing in this class reads them.
   */
  public static final String SYNCDATA_PUSH_JSON  = "syncdata-pushJson";
  public static final String SYNCDATA_PUSH_JSON_DB_UPDATE = "syncdata-pushJson-via-db-update";
 
  public static final String SYNC_REPL_WITH_FS = "repl-sync-with-fs";
  public static final String REPL_LOAD_REPL_LINK_JSON = "repl-load-repl-link-json";
  public static final String REPL_LOAD_REPL_VM_CONFIG_JSON = "repl-load-repl-vm-config-json";
  public static final String PELVEMEX_UUID_READ_JSON = "pelvemex-uuid-load-json";

  private String name;

  private long   start	  = 0;
  /**
   * Sentinels so the first completed pair sets both min and max; before any stop they read as
   * Long.MAX_VALUE and Long.MIN_VALUE.
   */
  private long   min			= Long.MAX_VALUE;
  private long   max			= Long.MIN_VALUE;
  private long   count		= 0;
  private long   total		= 0;
  private long   last   	= 0;
  private long   average  = 0;

  private boolean	enabled		= true;

  private AtomicBoolean  hasStarted = new AtomicBoolean(false);

  private String latestStat;

  public PerformanceTimer(String name)
  {
    this.name = name;
    latestStat = warnStart();
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean value)
  {
    enabled = value;
  }

  // Used to help improve performance of code
  public void start()
  {
	  if (!isEnabled()) {
		  return;
	  }
    start = System.currentTimeMillis();
    hasStarted.set(true);
    // Until the matching stop, toString reports that the timer has not stopped.
    latestStat = warnStop();
  }

  public void stop()
  {
	  if (!isEnabled()) {
		  return;
	  }
    // A stop without a preceding start records nothing and restores the not-started warning.
    if (hasStarted.get()) {
      last = System.currentTimeMillis() - start;
      if (last > max) {
	max = last;
	      }
	    if (last < min) {
	  min = last;
      }
      total += last;
      count++;
      // Integer division: a total of 10 ms over 3 calls gives an average of 3.
      average = total / count;

      latestStat = getLatestStat();
      // Cleared so a second stop without a new start is treated as unstarted.
      hasStarted.set(false);
    } else {
      latestStat = warnStart();
    }
  }

  public String getName()
  {
    return name;
  }

  public long getMin()
  {
    return min;
  }

  public long getMax()
  {
    return max;
  }

  public long getAverage()
  {
    return average;
  }

  public long getLast()
  {
    return last;
  }

  // Returns current stats
  @Override
  public String toString()
  {
	if (!isEnabled()) {
		return "Timer is disabled.";
	}
    return latestStat;
  }

  private String warnStart()
  {
    return "PerformanceTimer: " + getName() + " has not started";
  }

  private String warnStop()
  {
    return "PerformanceTimer: " + getName() + " has not stopped";
  }

  private String getLatestStat()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("PerformanceTimer, ");
    buf.append(name);
    buf.append("(ms): ");
    buf.append(count);
    buf.append(" calls, ");
    buf.append("avg: ");
    buf.append(average);
    buf.append(", min: ");
    buf.append(min);
    buf.append(", max: ");
    buf.append(max);
    buf.append(", last: ");
    buf.append(last);
    buf.append(", total: ");
    buf.append(total);
    return buf.toString();
  }
}
