/*
 * Converts ping test data between the REST v310 DTO types and this package's model types, one
 * static method per direction. Only the fields each method sets are carried across.
 */
package com.pelvemex.platform.connectivity.model;

public class Adapter
{

  public static PingTestRequest adaptToPingTestRequest(
      com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest config)
  {
    // A null DTO yields an empty request with null host and source and packet size 0, never null.
    if (config == null)
    {
      return new PingTestRequest();
    }

    PingTestRequest result = new PingTestRequest();
    result.setHostName(config.getHostName());
    result.setPacketSize(config.getPacketSize());
    result.setSourceIP(config.getSourceIP());
    return result;
  }

  public static com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult adaptToDtoPingTestResult(
      PingTestResult pingTestResult)
  {
    // A null result likewise yields an empty DTO rather than null; only the success flag and
    // detail text are copied.
    if (pingTestResult == null)
    {
      return new com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult();
    }

    com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult result = new com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult();
    result.setSuccessful(pingTestResult.isSuccessful());
    result.setDetail(pingTestResult.getDetail());
    return result;
  }

}
