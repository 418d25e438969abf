/*
 * Lets a paged result report its first and last timestamps, as Joda DateTime values, for a given
 * page filter.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.Undocumented;

import org.joda.time.DateTime;

/**
 * An interface for a Pageable object
 */
@Undocumented
public interface Pageable {
    public DateTime getFirstTimestamp(PageFilterSpec pageFilter);
    public DateTime getLastTimestamp(PageFilterSpec pageFilter);
}
