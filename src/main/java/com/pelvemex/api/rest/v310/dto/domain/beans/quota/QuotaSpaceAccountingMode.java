package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Quota space accounting mode.
 */
@XmlEnum(String.class)
public enum QuotaSpaceAccountingMode
{
  /** Logical usage */
  LOGICAL;
}
