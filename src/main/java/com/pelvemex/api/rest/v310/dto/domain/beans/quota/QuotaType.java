package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Quota types.
 */
@XmlEnum(String.class)
public enum QuotaType
{
  /** Soft quota */
  SOFT,

  /** Hard quota */
  HARD;
}
