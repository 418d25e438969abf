/*
 * Converts paging results between the v300 and v310 REST page DTOs, copying items, counts and
 * navigation links field by field. The two versions mark missing values differently: v300 uses 0
 * or -1 where v310 uses null, and each method maps one form to the other.
 */
package com.pelvemex.broker.impl.v310.adapter;

import org.joda.time.DateTime;

public class PageAdapter {

    /**
     * The argument must not be null, because it is dereferenced without a check.
     */
    public static com.pelvemex.api.rest.v310.dto.Page adaptV300PageToV310Page(com.pelvemex.api.rest.v300.dto.Page v300Page) {
        com.pelvemex.api.rest.v310.dto.Page page = new com.pelvemex.api.rest.v310.dto.Page();

        page.setItems(v300Page.getItems());
        page.setAbsoluteTotal(v300Page.getAbsoluteTotal());
        page.setCompletedIn(v300Page.getCompletedIn());
        page.setFilteredTotal(v300Page.getFilteredTotal());
        // A zero timestamp means unset and becomes null; any other value is treated as epoch
        // milliseconds.
        page.setLastUpdatedTime((v300Page.getLastUpdatedTime() != 0) ? new DateTime(v300Page.getLastUpdatedTime())
                : null);
        page.setLimit(v300Page.getLimit());
        page.setNext(v300Page.getNext());
        page.setPrev(v300Page.getPrev());
        page.setOffset(v300Page.getOffset());
        page.setOffsetMatchFound(v300Page.getOffsetMatchFound());
        page.setOverflow(v300Page.getOverflow());
        page.setTotal(v300Page.getTotal());

        return page;
    }

    public static com.pelvemex.api.rest.v300.dto.Page adaptV310PageToV300Page(com.pelvemex.api.rest.v310.dto.Page v310Page) {
        com.pelvemex.api.rest.v300.dto.Page page = new com.pelvemex.api.rest.v300.dto.Page();

        page.setItems(v310Page.getItems());
        page.setAbsoluteTotal(v310Page.getAbsoluteTotal());
        page.setCompletedIn(v310Page.getCompletedIn());
        // A null total becomes -1 in v300, so a missing filtered total reads as -1 rather than 0.
        page.setFilteredTotal((v310Page.getFilteredTotal() != null) ? v310Page.getFilteredTotal().longValue() : -1);
        page.setLastUpdatedTime((v310Page.getLastUpdatedTime() != null) ? v310Page.getLastUpdatedTime().getMillis()
                : 0);
        page.setLimit(v310Page.getLimit());
        page.setNext(v310Page.getNext());
        page.setPrev(v310Page.getPrev());
        page.setOffset(v310Page.getOffset());
        page.setOffsetMatchFound(v310Page.getOffsetMatchFound());
        page.setOverflow(v310Page.getOverflow());
        page.setTotal((v310Page.getTotal() != null) ? v310Page.getTotal().longValue() : -1);

        // The global offsets and the next offset date are copied only toward v300; the reverse
        // method does not set them.
        page.setGlobalMaxOffset(v310Page.getGlobalMaxOffset());
        page.setGlobalMinOffset(v310Page.getGlobalMinOffset());
        page.setNextOffsetDate(v310Page.getNextOffsetDate());

        return page;
    }

}
