/*
 * Quota kinds, with SOFT and HARD as the two constants.
 */
package com.pelvemex.quota.model;

public enum QuotaType {
    SOFT, HARD;
}
