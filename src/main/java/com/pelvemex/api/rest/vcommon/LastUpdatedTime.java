/*
 * Contract for objects whose last-updated timestamp can be read and replaced as a Joda DateTime.
 */
package com.pelvemex.api.rest.vcommon;

import org.joda.time.DateTime;

public interface LastUpdatedTime {

    public DateTime getLastUpdatedTime();

    public void setLastUpdatedTime(DateTime lastUpdatedTime);
}
