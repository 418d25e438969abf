/*
 * Holds one page of a result list with its paging metadata, written to XML through JAXB as
 * attributes plus wrapped "items" and "errors" elements. Callers fill the items, can then sort and
 * trim them with sortPurge or sortPurgeByOffset, and build the next and previous query strings
 * with calculateNextUrl and calculatePrevUrl. Page count and current page are derived on demand
 * from limit, offset and the total. Time-based links compare item timestamps with globalMinOffset,
 * globalMaxOffset and nextOffsetDate, so those setters must run before the link calculations.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.BaseStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class Page extends PelvemexObject {
    private long completedIn;
    private long lastUpdatedTime;
    /**
     * A value of -1 means unset, and getAbsoluteTotal then reports the current item count instead.
     */
    private long absoluteTotal = -1;
    /**
     * purge and sort change this list in place, so any list passed to setItems must support remove
     * and element replacement.
     */
    private List<? extends PelvemexObject> items = new ArrayList<PelvemexObject>();
    private List<PelvemexError> errors;

    private int limit;
    private int offset;
    private String next;
    private String prev;
    private boolean overflow;

    /**
     * These three are set only through the transient setters and have no getters; the two global
     * bounds are epoch milliseconds and default to 0.
     */
    private Date nextOffsetDate;
    private long globalMaxOffset;
    private long globalMinOffset;

    public Page() {

    }

    /**
     * Copies only limit and offset from the spec; the total and links are filled in later.
     */
    public Page(PageFilterSpec spec) {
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
    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(final long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @XmlAttribute
    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    @XmlAttribute
    public String getPrev() {
        return prev;
    }

    public void setPrev(String prev) {
        this.prev = prev;
    }

    @XmlAttribute
    public boolean getOverflow() {
        return overflow;
    }

    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }

    @XmlAttribute
    public int getLimit() {
        // A zero limit is replaced by 2000 and stored, which also keeps the divisions in
        // getPageTotal and calculateCurrentPage from dividing by zero.
        if (limit == 0) {
            limit = 2000;
        }
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @XmlAttribute
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @XmlAttribute
    public int getPageTotal() {
        int numPages = 0;
        if (getAbsoluteTotal() > 0) {
            // Ceiling division, e.g. total 4500 with limit 2000 gives (4500 + 1999) / 2000 = 3
            // pages.
            numPages = (int) ((getAbsoluteTotal() + getLimit() - 1) / getLimit());
        }
        return numPages;
    }

    @XmlAttribute
    public long getAbsoluteTotal() {
        if (absoluteTotal == -1) {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }
        return absoluteTotal;
    }

    public void setAbsoluteTotal(long absoluteTotal) {
        this.absoluteTotal = absoluteTotal;
    }

    @XmlAttribute
    public int getPage() {
        int page = 1;
        // Stays 1 for a single page or a zero offset; e.g. offset 4000 with limit 2000 gives page
        // (4000 + 2000) / 2000 = 3.
        if (getPageTotal() > 1 && offset > 0) {
            page = calculateCurrentPage(offset);
        }
        return page;
    }

    @XmlElementWrapper(name = "items")
    @XmlElement(name = "typedBean")
    public List<? extends PelvemexObject> getItems() {
        return items;
    }

    public void setItems(List<? extends PelvemexObject> items) {
        this.items = items;
    }

    /**
     * Changes the spec in place (offset, page, since, until), so those values stay in the spec for
     * any later call. next is always overwritten, with null when no further page applies.
     */
    public void calculateNextUrl(PageFilterSpec spec) {
        String nextStr = null;
        if (getItems().size() > 0) {
            if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE) {
                // E.g. offset 0, limit 2000, total 4500: page 1 < 3, so the spec gets offset 2000
                // and page 2.
                if (getPage() < getPageTotal()) {
                    spec.setOffset(offset + getLimit());
                    spec.setPage(getPage() + 1);
                    nextStr = spec.toQueryString();
                }
            } else if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_TIME) {
                // The sort direction decides which end of the list holds the newest and oldest results
                Date lastTimestamp = null, firstTimestamp = null;

                // Grab last item in list
                PelvemexObject lastItem = spec.getSortOrder().toLowerCase().
                        indexOf("asc") != -1 ? getItems().get(getItems().size() - 1) : getItems().get(0);
                // Any sort order containing "asc", in any case, counts as ascending, so the newest
                // item is the last one; otherwise the list is read in reverse.
                PelvemexObject firstItem = spec.getSortOrder().toLowerCase().
                        indexOf("asc") != -1 ? getItems().get(0) : getItems().get(getItems().size() - 1);

                // The type is taken from lastItem alone, and firstItem is cast to that same type.
                if (lastItem instanceof ManagedEntity) {
                    lastTimestamp = ((ManagedEntity) lastItem).getLastUpdatedDate();
                    firstTimestamp = ((ManagedEntity) firstItem).getLastUpdatedDate();
                } else if (lastItem instanceof BaseStat) {
                    lastTimestamp = new Date(((BaseStat) lastItem).getTimeStartMs());
                    firstTimestamp = new Date(((BaseStat) firstItem).getTimeStartMs());
                }

                /*
                * We haven't reached our end point yet.
                * And we want to make sure that first record comes before last record
                 */
                if ((lastTimestamp.getTime() < globalMaxOffset) &&
                        (firstTimestamp.getTime() < lastTimestamp.getTime())) {
                    // Until is cleared so the next query is bounded only by since, the newest
                    // timestamp on this page; e.g. global max 5000, first 1000, last 3000 gives
                    // since 3000.
                    spec.setUntil(null);
                    spec.setSince(lastTimestamp);
                    nextStr = spec.toQueryString();
                }
            } else {
                // Any other query type pages by the nextOffsetDate supplied by the caller and
                // yields no link when it is unset.
                if (nextOffsetDate != null) {
                    spec.setUntil(null);
                    spec.setSince(nextOffsetDate);
                    nextStr = spec.toQueryString();
                }
            }
        }

        // Strip the leading '?' from the query string
        if (StringUtils.isNotBlank(nextStr) && nextStr.startsWith("?")) {
            nextStr = nextStr.substring(1);
        }

        next = nextStr;
    }

    /**
     * Mirrors calculateNextUrl; query types other than sequence and time never produce a previous
     * link, so prev becomes null.
     */
    public void calculatePrevUrl(PageFilterSpec spec) {
        String prevStr = null;
        if (getItems().size() > 0) {
            if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE) {
                if (getPage() > 1) {
                    // Uses this page's own offset, not the spec's, so offset 4000 with limit 2000
                    // gives 2000 whatever calculateNextUrl left in the spec.
                    spec.setOffset(offset - getLimit());

                    prevStr = spec.toQueryString();
                }
            } else if (spec.getQueryType() == PageFilterSpec.PaginationQueryType.OFFSET_BY_TIME) {
                PelvemexObject firstItem;
                Date firstTimestamp = null;

                // First item in list
                firstItem = spec.getSortOrder().toLowerCase().
                        indexOf("asc") != -1 ? getItems().get(0) : getItems().get(getItems().size() - 1);

                if (firstItem instanceof ManagedEntity) {
                    firstTimestamp = ((ManagedEntity) firstItem).getLastUpdatedDate();
                } else if (firstItem instanceof BaseStat) {
                    firstTimestamp = new Date(((BaseStat) firstItem).getTimeStartMs());
                }

                // A previous link exists only while the oldest item is newer than globalMinOffset;
                // it sets until to that timestamp and clears since.
                if (firstTimestamp.getTime() > globalMinOffset) {
                    spec.setSince(null);
                    spec.setUntil(firstTimestamp);
                    prevStr = spec.toQueryString();
                }
            }
        }
        // Strip the leading '?' from the query string
        if (StringUtils.isNotBlank(prevStr) && prevStr.startsWith("?")) {
            prevStr = prevStr.substring(1);
        }
        prev = prevStr;
    }

    @XmlTransient
    public void setNextOffsetDate(Date nextOffsetDate) {
        this.nextOffsetDate = nextOffsetDate;
    }

    @XmlTransient
    public void setGlobalMinOffset(long globalMinOffset) {
        this.globalMinOffset = globalMinOffset;
    }

    @XmlTransient
    public void setGlobalMaxOffset(long globalMaxOffset) {
        this.globalMaxOffset = globalMaxOffset;
    }

    @XmlElementWrapper(name = "errors")
    @XmlElement(name = "error")
    public List<PelvemexError> getErrors() {
        return errors;
    }

    public void setErrors(List<PelvemexError> errors) {
        this.errors = errors;
    }

    /**
     * The error list is created on first use, so getErrors stays null until an error is added.
     */
    public void addError(PelvemexError error) {
        if (errors == null) {
            errors = new ArrayList<PelvemexError>();
        }
        errors.add(error);
    }

    /**
     * purge to only contain first limited items
     *
     * @param totalItem The amount of items to keep
     */
    public void purge(final int totalItem) {
        // Removes from the end back to totalItem so the remaining indices do not shift; e.g. size
        // 5 with totalItem 3 removes index 4, then 3.
        if (items.size() > totalItem) {
            for (int i = items.size() - 1; i >= totalItem; i--) {
                items.remove(i);
            }
        }
    }

    public List<? extends PelvemexObject> sort(String fieldName, String sortOrder) {
        // When getComparator yields null, the items are left in their current order.
        return sort(getComparator(fieldName, sortOrder));
    }

    protected List<? extends PelvemexObject> sort(Comparator comparator) {
        if (comparator != null) {
            // Collections.sort is stable, so items that compare equal keep their relative order.
            Collections.sort(items, comparator);
        }
        return items;
    }

    /**
     * Get the comparator based on the field name
     *
     * @param fieldName The name of the field
     * @param sortOrder The sort order
     *
     * @return The comparator instance
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Comparator getComparator(String fieldName, String sortOrder) {
        final Comparator comparator;
        if (StringUtils.isEmpty(fieldName))
            return null;

        // The comparator comes from the first item alone, so every item must accept that
        // comparator; null is returned for an empty field name, a null or empty list, or a first
        // item that is not a ComparatorFactory.
        if (items != null && items.size() >= 1) {
            Object obj = items.get(0);

            if (obj instanceof ComparatorFactory) {
                comparator = ((ComparatorFactory) obj).getComparator(fieldName, sortOrder);
            } else {
                comparator = null;
            }
        } else {
            comparator = null;
        }
        return comparator;
    }

    /**
     * Sorts only when a field is named, then keeps the first params.getLimit() items, taking the
     * spec's limit rather than this page's.
     */
    public void sortPurge(PageFilterSpec params) {
        final String sortedByField = params.getSortedBy();
        final String sortOrder = params.getSortOrder();
        if (!StringUtils.isBlank(sortedByField)) {
            sort(sortedByField, sortOrder);
        }
        purge(params.getLimit());
    }

    /**
     * Sort the result set and return a sub-list based on the offset - limit parameters.
     *
     * @param params The filter parameters
     */
    public void sortPurgeByOffset(final PageFilterSpec params) {
        final String sortedByField = params.getSortedBy();
        final String sortOrder = params.getSortOrder();

        // Sort the result set
        sort(sortedByField, sortOrder);

        // The kept range is copied into a new list, so items is no longer a subList view of the
        // sorted list.
        final List<PelvemexObject> result = new ArrayList<PelvemexObject>();
        int offset = params.getOffset();
        // The window uses the spec's offset but this page's limit; e.g. 4500 items, offset 4000,
        // limit 2000 gives end min(6000, 4500) = 4500, leaving 500 items.
        int endIndex = getSublistEndIndex(offset);

        // Covers both an empty list (end 0) and an offset at or past the last item, which both
        // leave an empty page.
        if (offset >= endIndex) {
            setItems(result);
        } else {
            List subList = getItems().subList(offset, endIndex);
            result.addAll(subList);
            setItems(result);
        }
    }

    /**
     * Carries a PelvemexError built from the error code and its arguments in a public field for
     * callers to read.
     */
    public static class PaginationException extends PelvemexException {

        public PelvemexError pelvemexError;

        private static final long serialVersionUID = 1L;

        public PaginationException(ErrorCode er, Object... args) {
            pelvemexError = PelvemexError.getError(er, args);
        }
    }

    /**
     * A negative offset is treated as page 1.
     */
    public int calculateCurrentPage(int offset) {
        if (offset >= 0) {
            return (offset + getLimit()) / getLimit();
        }
        return 1;
    }

    /**
     * Returns the offset itself when it lies past the list, so the caller's range is empty instead
     * of going out of bounds.
     */
    public int getSublistEndIndex(int offset) {
        if (getItems().isEmpty()) {
            return 0;
        } else if (offset >= getItems().size()) {
            return offset;
        } else {
            return Math.min(offset + getLimit(), getItems().size());
        }
    }
}
