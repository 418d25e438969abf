package com.pelvemex.db;

import com.pelvemex.db.transactions.GetPerfStatsVmRawRealtime;

// This subclass adds the logic to retrieve raw vm realtime data when asked for
// it.
public class PerfStatsNormalizedVmRTDataPoint extends
 PerfStatsNormalizedVmDataPoint {

  @Override
  public PerfStatsNormalizedVmDataPoint getRawDataPoints() {
    try {
      return new GetPerfStatsVmRawRealtime().latest(vcenter_uuid);
    } catch (PersistenceException ex) {
      logger.error("Got error from GetPerfStatsVmRawRealtime().latest()", ex);
      // Failure is logged and reported as null, so callers must check the result before using it.
      return null;
    }
  }

}
