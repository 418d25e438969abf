package com.pelvemex.platform.connectivity.model;

/**
 * The outcome of a ping test: whether every packet came back, and the output of ping.
 */
public class PingTestResult
{
  protected boolean successful;
  protected String detail;

  public boolean isSuccessful()
  {
    return successful;
  }

  public void setSuccessful(boolean successful)
  {
    this.successful = successful;
  }

  public String getDetail()
  {
    return detail;
  }

  public void setDetail(String detail)
  {
    this.detail = detail;
  }
}
