/*
 * Quota space accounting modes, with LOGICAL as the only constant.
 */
package com.pelvemex.quota.model;

public enum QuotaSpaceAccountingMode {
    LOGICAL;
}
