/*
 * Contract for objects that expose a readable and settable last-updated Date.
 */
package com.pelvemex.common;

import java.util.Date;

public interface LastUpdatedTime {

    public Date getLastUpdatedTime();

    public void setLastUpdatedTime(Date lastUpdatedTime);
}
