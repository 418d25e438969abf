/*
 * Hooks TPS into the server lifecycle: at start it cleans up interrupted report files and
 * schedules TPS timers only when HA is disabled, and at stop it tears TPS down.
 */
package com.pelvemex.tps;

import com.pelvemex.ha.HaManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

public class TPSService implements ManagementService {

  public static final String SERVICE_NAME = "TpsService";

  @Override
  public void onServerStart() {
    TPS.getInstance().cleanupInterruptedFiles();
    if (!HaManager.isHaEnabled()) {
      TPS.getInstance().start();
    }
  }

  @Override
  public void onServerStop() {
    Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
    TPS.getInstance().destroy();
    Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
  }
}
