package com.pelvemex.platform.config.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Provides the user agreement configuration.
 *
 * persistent: Yes
 *
 */
@XStreamAlias("PersistedUserAgreementConfig")
public class PersistedUserAgreementConfig
{
  /** flag indicating whether the user agreement is shown. */
  private boolean enabled = false;

  /** Text of the user agreement. */
  private String message;

  public PersistedUserAgreementConfig(boolean enabled, String message)
  {
    this.enabled = enabled;
    this.message = message;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public String getMessage()
  {
    return message;
  }
}
