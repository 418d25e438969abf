/*
 * Holds one page of results plus its paging metadata for JAXB output, and builds the query strings
 * for the next and previous pages. The caller fills items, totals and, for time-based paging, the
 * global min/max offsets or nextOffsetDate, then calls calculateNextUrl and calculatePrevUrl with
 * a PageFilterSpec; both change that spec (offset, page, since, until) before serialising it.
 * sortPurge and sortPurgeByOffset sort items with a comparator taken from the first item and trim
 * them to a limit or an offset window. Page numbers and counts derive from absoluteTotal, which
 * falls back to the item count, and from the lazily defaulted limit.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Generic list of entities.
 */
@XmlRootElement
public class Page extends PelvemexObject {
    private long completedIn;
    /**
     * Set to the moment the Page is constructed unless replaced.
     */
    private DateTime lastUpdatedTime = new DateTime();
    /**
     * -1 marks the total as unset, in which case getAbsoluteTotal reports the current item count
     * instead.
     */
    private long absoluteTotal = -1;
    /**
     * purge and sort change this list in place, so any list given to setItems must be modifiable
     * and sortable for them.
     */
    private List<? extends PelvemexObject> items = new ArrayList<PelvemexObject>();
    /**
     * 0 means unset; getLimit replaces it with 2000 on first read.
     */
    private int limit;
    private int offset;
    private String next;
    private String prev;
    private boolean overflow;
    /**
     * Read by calculateNextUrl only when the spec's query type is neither OFFSET_BY_SEQUENCE nor
     * OFFSET_BY_TIME.
     */
    private Date nextOffsetDate;
    /**
     * Epoch-millisecond bound of the whole data set: a next link for time paging is built only
     * while the page's last timestamp is below it.
     */
    private long globalMaxOffset;
    /**
     * Epoch-millisecond bound: a previous link for time paging is built only while the page's
     * first timestamp is above it.
     */
    private long globalMinOffset;
    /**
     * Stays null unless set, and JAXB then leaves the attribute out of the output.
     */
    private Long filteredTotal = null;
    private Long total = null;
    /**
     * Defaults to true until a caller reports otherwise.
     */
    private boolean offsetMatchFound = true;

    public Page() {}

    /**
     * Constructor taking the limit and offset from the given filter spec.
     *
     * @param spec
     */
    public Page(PageFilterSpec spec) {
        // spec must not be null; a limit of 0 copied from it becomes the default later in
        // getLimit.
        this.limit = spec.getLimit();
        this.offset = spec.getOffset();
    }

    @XmlAttribute
    public long getCompletedIn() {
        return completedIn;
    }

    public void setCompletedIn(long completedIn) {
        this.completedIn = completedIn;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @XmlAttribute
    public String getNext() {
        return this.next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    @XmlAttribute
    public String getPrev() {
        return this.prev;
    }

    public void setPrev(String prev) {
        this.prev = prev;
    }

    @XmlAttribute
    public boolean getOverflow() {
        return this.overflow;
    }

    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }

    public int getLimit() {
        // The getter itself stores the default, so reading the limit changes state; non-zero
        // values, including negative ones, are returned as set.
        if (this.limit == 0) {
            this.limit = 2000; // default limit
        }

        return this.limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @XmlAttribute
    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @XmlAttribute
    public int getPageTotal() {
        int numPages = 0;
        if (this.getAbsoluteTotal() > 0) {
            // Ceiling division: total 45 with limit 20 gives (45 + 19) / 20 = 3 pages, total 40
            // gives 59 / 20 = 2; a total of 0 or less gives 0 pages.
            numPages = (int) ((this.getAbsoluteTotal() + this.getLimit() - 1) / this.getLimit());
        }
        return numPages;
    }

    @XmlAttribute
    public long getAbsoluteTotal() {
        // An unset total falls back to the current item count, or 0 when items is null.
        if (this.absoluteTotal == -1) {
            if (this.items != null) {
                return this.items.size();
            } else {
                return 0;
            }
        } else {
            return this.absoluteTotal;
        }
    }

    public void setAbsoluteTotal(long absoluteTotal) {
        this.absoluteTotal = absoluteTotal;
    }

    @XmlAttribute
    public int getPage() {
        int page = 1;
        // Single-page results and offset 0 stay on page 1; otherwise the offset decides, e.g.
        // offset 40 with limit 20 and several pages gives page 3.
        if (this.getPageTotal() > 1 && this.offset > 0) {
            page = this.calculateCurrentPage(this.offset);
        }
        return page;
    }

    @XmlElement(name = "items")
    public List<? extends PelvemexObject> getItems() {
        return this.items;
    }

    public void setItems(List<? extends PelvemexObject> objects) {
        this.items = objects;
    }

    /**
     * Calculated the next query string. The caller will have an opportunity to change the time value. Setting the time
     * value to null will not reset anything.
     */
    public void calculateNextUrl(final PageFilterSpec spec) {
        String nextStr = null;

        // An empty page never gets a next link, and next is then set to null.
        if (getItems().size() > 0) {
            if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE) {
                // E.g. offset 20, limit 20, total 45 is page 2 of 3, so the spec moves to offset
                // 40 and page 3; on the last page no link is made.
                if (this.getPage() < this.getPageTotal()) {
                    spec.setOffset(this.offset + this.getLimit());

                    // set the page number of the next page
                    spec.setPage(this.getPage() + 1);

                    // The spec has been changed before serialising, so after this call the
                    // caller's spec describes the next page.
                    nextStr = spec.toQueryString();
                }
            } else if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_TIME) {
                DateTime lastTimestamp = null;
                DateTime firstTimestamp = null;

                PelvemexObject lastItem = null;
                PelvemexObject firstItem = null;

                // A sort order containing "asc" in any case treats the end of the list as the last
                // item; any other order, such as "desc", treats the start as last; getSortOrder
                // must not return null here.
                lastItem = (spec.getSortOrder().toLowerCase().indexOf("asc") != -1)
                        ? getItems().get(getItems().size() - 1) : getItems().get(0);
                firstItem = (spec.getSortOrder().toLowerCase().indexOf("asc") != -1)
                        ? getItems().get(0) : getItems().get(getItems().size() - 1);

                // Only lastItem's type is tested, so firstItem must be of the same kind; other
                // items must offer public getFirstTimestamp(PageFilterSpec) and
                // getLastTimestamp(PageFilterSpec) returning DateTime, found by reflection.
                if (lastItem instanceof ManagedEntity) {
                    lastTimestamp = ((ManagedEntity) lastItem).getLastUpdatedTime();
                    firstTimestamp = ((ManagedEntity) firstItem).getLastUpdatedTime();
                } else {
                    Method getFirstTimestamp = null;
                    Method getLastTimestamp = null;

                    try {
                        getFirstTimestamp = firstItem.getClass().getMethod("getFirstTimestamp", PageFilterSpec.class);
                        firstTimestamp = (DateTime) getFirstTimestamp.invoke(firstItem, spec);

                        getLastTimestamp = lastItem.getClass().getMethod("getLastTimestamp", PageFilterSpec.class);
                        lastTimestamp = (DateTime) getLastTimestamp.invoke(lastItem, spec);

                    } catch (final Exception e) {
                        // If either method is missing or its call fails, the trace is printed and
                        // that timestamp stays null, which counts as 0 millis below.
                        e.printStackTrace();
                    }
                }

                // A next link needs the last timestamp before globalMaxOffset and strictly after
                // the first; e.g. first 1000, last 5000, max 9000 qualifies, while a page whose
                // items share one timestamp does not.
                if (((lastTimestamp != null) ? lastTimestamp.getMillis() : 0) < this.globalMaxOffset
                        && ((firstTimestamp != null) ? firstTimestamp.getMillis() : 0) < ((lastTimestamp != null)
                        ? lastTimestamp.getMillis() : 0)) {
                    // An until bound already set on the spec is kept as it is.
                    if (spec.getUntil() == null)
                        spec.setUntil(null);
                    // The next page starts at the last item's timestamp, or at the epoch when none
                    // was found.
                    spec.setSince((lastTimestamp != null) ? lastTimestamp.toDate() : new Date(0l));

                    nextStr = spec.toQueryString();
                }
            } else if (this.nextOffsetDate != null) {
                if (spec.getUntil() == null)
                    spec.setUntil(null);
                spec.setSince(this.nextOffsetDate);

                nextStr = spec.toQueryString();
            }
        }

        // strip a leading question mark
        if (StringUtils.isNotBlank(nextStr) && nextStr.startsWith("?")) {
            nextStr = nextStr.substring(1);
        }

        // next becomes null whenever no branch built a link, replacing any earlier value.
        next = nextStr;
    }

    /**
     * Calculated the previous query string. The caller will have an opportunity to change the time value. Setting the
     * value to null will not reset anything.
     */
    public void calculatePrevUrl(final PageFilterSpec spec) {
        String prevStr = null;

        if (getItems().size() > 0) {
            if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE) {

                // E.g. offset 40 with limit 20 is page 3, so the spec moves to page 2, offset 20;
                // an offset of 30 is page 2 and steps back one limit to 10.
                if (this.getPage() > 1) {
                    spec.setPage(this.getPage() - 1);
                    spec.setOffset(this.offset - this.getLimit());

                    prevStr = spec.toQueryString();
                }
            } else if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_TIME) {
                DateTime firstTimestamp = null;

                PelvemexObject firstItem = null;
                // Picks the same end of the list that calculateNextUrl treats as the first item.
                firstItem = (spec.getSortOrder().toLowerCase().indexOf("asc") != -1)
                        ? getItems().get(0) : getItems().get(getItems().size() - 1);

                // Same timestamp lookup as in calculateNextUrl: ManagedEntity uses
                // lastUpdatedTime, anything else the reflective getFirstTimestamp, with failures
                // leaving it null.
                if (firstItem instanceof ManagedEntity) {
                    firstTimestamp = ((ManagedEntity) firstItem).getLastUpdatedTime();
                } else {
                    Method getFirstTimestamp = null;
                    try {
                        getFirstTimestamp = firstItem.getClass().getMethod("getFirstTimestamp", PageFilterSpec.class);
                        firstTimestamp = (DateTime) getFirstTimestamp.invoke(firstItem, spec);

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // A previous link exists only while the first timestamp is later than
                // globalMinOffset; it asks for items up to that time with no lower bound, and a
                // null timestamp counts as 0, so it yields no link while globalMinOffset is not
                // negative.
                if (((firstTimestamp != null) ? firstTimestamp.getMillis() : 0) > this.globalMinOffset) {
                    spec.setSince(null);
                    spec.setUntil(firstTimestamp.toDate());

                    prevStr = spec.toQueryString();
                }
            }
        }

        // strip a leading question mark
        if (StringUtils.isNotBlank(prevStr) && prevStr.startsWith("?")) {
            prevStr = prevStr.substring(1);
        }

        // No nextOffsetDate fallback exists here, so query types other than sequence and time
        // never get a previous link.
        prev = prevStr;
    }

    public void setNextOffsetDate(final Date date) {
        this.nextOffsetDate = date;
    }

    @Undocumented
    @XmlTransient
    public Date getNextOffsetDate() {
        return nextOffsetDate;
    }

    public void setGlobalMinOffset(final long globalMinOffset) {
        this.globalMinOffset = globalMinOffset;
    }

    @Undocumented
    @XmlTransient
    public long getGlobalMinOffset() {
        return globalMinOffset;
    }

    public void setGlobalMaxOffset(final long globalMaxOffset) {
        this.globalMaxOffset = globalMaxOffset;
    }

    @Undocumented
    @XmlTransient
    public long getGlobalMaxOffset() {
        return this.globalMaxOffset;
    }

    public void purge(final int totalItem) {
        // Keeps the first totalItem items and removes the rest from the end backwards so indices
        // do not shift; e.g. 5 items with totalItem 3 removes indices 4 then 3, and totalItem 0
        // empties the list.
        if (this.items.size() > totalItem) {
            for (int i = this.items.size() - 1; i >= totalItem; i--) {
                this.items.remove(i);
            }
        }
    }

    /**
     * Default sorting interface.
     *
     * @param fieldName
     * @param sortOrder
     * @return the sorted list.
     */
    public List<? extends PelvemexObject> sort(final String fieldName, final String sortOrder) {
        return sort(getComparator(fieldName, sortOrder));
    }

    /**
     * Sorts the items with the given comparator. Sort will be skipped if the comparator is null.
     *
     * @param comparator
     * @return the items.
     */
    @SuppressWarnings("unchecked")
    protected List<? extends PelvemexObject> sort(final Comparator comparator) {
        // Collections.sort is stable, so items that compare equal keep their current relative
        // order.
        if (comparator != null)
            Collections.sort(this.items, comparator);
        return this.items;
    }

    /**
     * @param fieldName
     * @param sortOrder
     * @return the comparator object for this sort field and order
     */
    public Comparator getComparator(final String fieldName, final String sortOrder) {
        // No comparator is found for an empty field name or an empty list.
        if (StringUtils.isEmpty(fieldName))
            return null;

        if (items == null || items.size() < 1)
            return null;

        // Only the first item is asked for a comparator, so every item is expected to be
        // comparable by the one it returns; a first item that is not a ComparatorFactory leaves
        // the list unsorted.
        PelvemexObject obj = items.get(0);
        if (obj instanceof ComparatorFactory) {
            return ((ComparatorFactory) obj).getComparator(fieldName, sortOrder);
        }

        return null;
    }

    /**
     * Generic method that sorts the items and clips them to the limit specified.
     *
     * @param params
     */
    public void sortPurge(final PageFilterSpec params) {
        final String sortedByField = params.getSortedBy();
        final String sortOrder = params.getSortOrder();

        // A blank sort field skips sorting, so purge keeps the first limit items in their present
        // order; the limit comes from params, not from this page.
        if (!StringUtils.isBlank(sortedByField)) {
            sort(sortedByField, sortOrder);
        }

        purge(params.getLimit());
    }

    /**
     * Generic method that sorts the items and keeps only those from the offset up to the limit.
     *
     * @param params
     */
    public void sortPurgeByOffset(final PageFilterSpec params) {
        final String sortedByField = params.getSortedBy();
        final String sortOrder = params.getSortOrder();

        // Unlike sortPurge, sorting is tried even for a blank field; getComparator then returns
        // null and the order is kept.
        sort(sortedByField, sortOrder);

        final List<PelvemexObject> result = new ArrayList<PelvemexObject>();

        final int offset = params.getOffset();
        // The window uses this page's own getLimit: with 50 items and limit 20, offset 20 keeps
        // items 20 to 39, offset 45 keeps 45 to 49, and offset 60 returns end 60, which empties
        // the page.
        final int endIndex = getSublistEndIndex(offset);

        if (offset >= endIndex) {
            this.setItems(result);
        } else {
            // The subList view is copied into a new list so the items no longer depend on the old
            // backing list.
            List<PelvemexObject> subList = (List<PelvemexObject>) getItems().subList(offset, endIndex);
            result.addAll(subList);
            this.setItems(result);
        }
    }

    /**
     * Carries a PelvemexError built from an error code and its arguments in a public field; the
     * superclass is given no message or cause.
     */
    public static class PaginationException extends PelvemexException {
        private static final long serialVersionUID = 1L;
        public PelvemexError pelvemexError;

        public PaginationException(ErrorCode er, Object... args) {
            this.pelvemexError = PelvemexError.getError(er, args);
        }
    }

    public int calculateCurrentPage(final int offset) {
        if (offset >= 0) {
            // Integer division gives a 1-based page: with limit 20, offsets 0 to 19 are page 1 and
            // 20 to 39 page 2; negative offsets count as page 1.
            return (offset + getLimit()) / getLimit();
        } else
            return 1;
    }

    public int getSublistEndIndex(final int offset) {
        // Returns an exclusive end index for subList; an offset at or past the list size is
        // returned as the end, so the caller sees an empty window.
        if (getItems().isEmpty())
            return 0;
        if (offset >= getItems().size())
            return offset;
        return Math.min(offset + getLimit(), getItems().size());
    }

    @XmlAttribute
    public Long getFilteredTotal() {
        return filteredTotal;
    }

    public void setFilteredTotal(Long filteredTotal) {
        this.filteredTotal = filteredTotal;
    }

    @XmlAttribute
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    @XmlAttribute
    public boolean getOffsetMatchFound() {
        return offsetMatchFound;
    }

    public void setOffsetMatchFound(boolean offsetMatchFound) {
        this.offsetMatchFound = offsetMatchFound;
    }
}
