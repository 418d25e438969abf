/*
 * Mutable holder for one ping test's host name, packet size and source address, filled field by
 * field by the adapter and printed by toString.
 */
package com.pelvemex.platform.connectivity.model;

/**
 * This class is used to capture a configuration for Ping Test.
 *
 */
public class PingTestRequest
{
  protected String hostName;
  /**
   * Stays 0 when never set.
   */
  protected int packetSize;
  protected String sourceIP;

  public PingTestRequest()
  {
  }

  public String getHostName()
  {
    return hostName;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }

  public int getPacketSize()
  {
    return packetSize;
  }

  public void setPacketSize(int packetSize)
  {
    this.packetSize = packetSize;
  }

  public String getSourceIP()
  {
    return sourceIP;
  }

  public void setSourceIP(String sourceIP)
  {
    this.sourceIP = sourceIP;
  }

  @Override
  public String toString()
  {
    // For host "h1", size 64 and no source this gives "PingTestRequest [hostName=h1,
    // packetSize=64, sourceIP=null]".
    StringBuffer sb = new StringBuffer();
    sb.append("PingTestRequest [hostName=");
    sb.append(hostName);
    sb.append(", packetSize=");
    sb.append(packetSize);
    sb.append(", sourceIP=");
    sb.append(sourceIP);
    sb.append("]");
    return sb.toString();
  }
}
