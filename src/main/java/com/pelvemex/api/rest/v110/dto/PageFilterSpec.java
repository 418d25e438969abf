/*
 * Turns the query parameters of a paged REST request into paging, sorting, time-window and filter
 * settings, and can render those settings back into a query string. parseParams is the entry
 * point. It stores the raw parameter map and fills each field, using a default when a value is
 * absent or unparsable. It then hands the same map to nested snapshot and task filters and finally
 * checks the combined values, throwing Page.PaginationException on conflicts. toQueryString
 * rebuilds the string from the parsed fields in a fixed order. getFilterValues reads the stored
 * map directly, so it only sees data once parseParams or setFilter has set that map.
 */
package com.pelvemex.api.rest.v110.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@XmlType
public class PageFilterSpec extends FilterSpec {

    /**
     * Three-way flag read from a request field, plus NOT_FOUND for an absent or unrecognised
     * value; each constant carries a lowercase spelling that getType accepts alongside the
     * constant name.
     */
    public enum IncludeFlagType {
        BOTH("both"), TRUE("true"), FALSE("false"), NOT_FOUND("not_found");

        private String typeName;

        IncludeFlagType(String typeName) {
            this.typeName = typeName;
        }

        public static IncludeFlagType getType(String name) {
            if (name == null) {
                return NOT_FOUND;
            }

            IncludeFlagType[] types = IncludeFlagType.values();
            for (IncludeFlagType type: types) {
                // Matches either spelling case-insensitively: "True", "TRUE" and "true" all give
                // TRUE, while "yes" falls through to NOT_FOUND.
                if (name.equalsIgnoreCase(type.name()) || name.equalsIgnoreCase(type.typeName))
                    return type;
            }
            return NOT_FOUND;
        }
    }

    public enum PaginationQueryType {
        TOP_DOCS_BY_TIME, TOP_DOCS_BY_LATEST_TIME, OFFSET_BY_TIME, OFFSET_BY_SEQUENCE;

        public static PaginationQueryType getPaginationQueryTypeFromString(String queryType) {
            // A missing, blank or unrecognised type falls back to OFFSET_BY_SEQUENCE rather than
            // failing the request.
            if (queryType == null || queryType.trim().isEmpty()) {
                return OFFSET_BY_SEQUENCE;
            }

            PaginationQueryType[] allPaginationQueryType = values();
            for (PaginationQueryType type: allPaginationQueryType) {
                // Only the blank check trims; the comparison uses the untrimmed value, so "
                // OFFSET_BY_TIME" with a leading space gives OFFSET_BY_SEQUENCE.
                if (type.name().equalsIgnoreCase(queryType)) {
                    return type;
                }
            }
            return OFFSET_BY_SEQUENCE;
        }

    }

    private EntityTargetType target;
    /**
     * One-based page number; parseParams forces it to at least 1.
     */
    private int page;
    /**
     * Offset in items; 0 when absent or unparsable, and only written to the query string when
     * non-zero.
     */
    private int offset;
    /**
     * All query parameter values joined with "&" after parseParams; toQueryString overwrites it
     * with the URL-encoded form whenever the parameter map is set.
     */
    private String query;
    private PaginationQueryType queryType;
    private boolean refresh;
    private String sortedBy;
    private String sortOrder;
    /**
     * Start and end of the time window, parsed as ISO 8601; null when not given.
     */
    private Date since;
    private Date until;
    /**
     * Page size; parseParams replaces a missing or non-positive value with a default before
     * validateParams bounds it.
     */
    private int limit;
    private boolean allStats;
    /**
     * Timeout from the request; 0 when absent or not an integer, and omitted from the query string
     * unless positive.
     */
    private long timeout;
    private SnapshotFilterSpec snapshotFilter;
    private TaskFilterSpec taskFilter;

    public EntityTargetType getTarget() {
        return target;
    }

    public void setTarget(EntityTargetType target) {
        this.target = target;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public PaginationQueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(PaginationQueryType queryType) {
        this.queryType = queryType;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getSortedBy() {
        return sortedBy;
    }

    public void setSortedBy(String sortedBy) {
        this.sortedBy = sortedBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Date getSince() {
        return since;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    public Date getUntil() {
        return until;
    }

    public void setUntil(Date until) {
        this.until = until;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean getAllStats() {
        return allStats;
    }

    public void setAllStats(boolean allStats) {
        this.allStats = allStats;
    }

    public SnapshotFilterSpec getSnapshotFilter() {
        return snapshotFilter;
    }

    public void setSnapshotFilter(SnapshotFilterSpec snapshotFilter) {
        this.snapshotFilter = snapshotFilter;
    }

    public TaskFilterSpec getTaskFilter() {
        return taskFilter;
    }

    public void setTaskFilter(TaskFilterSpec taskFilter) {
        this.taskFilter = taskFilter;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        // Stored first because every later step, including the nested filters, reads from qParams.
        setqParams(uriInfo.getQueryParameters());

        String infoTarget = qParams.getFirst("target");
        this.target = (infoTarget!= null && infoTarget.length()>0)? EntityTargetType.getType(infoTarget): QUERY_TARGET_DEFAULT;

        String infoPage = qParams.getFirst("page");
        try {
            this.page = (infoPage != null && infoPage.length()>0)? Integer.parseInt(infoPage): 1;
        } catch (NumberFormatException e) {
            this.page = 1;
        }
        // Catches parsed values such as 0 or -3, which the catch above does not: "page=-3" and
        // "page=x" both end as page 1.
        if (this.page <= 0) {
            this.page = 1;
        }

        parseOffset(qParams.getFirst("offset"));

        String infoTimeout = qParams.getFirst("timeout");
        try {
            // Parsed as an int and widened to long, so a value beyond the int range, such as
            // 3000000000, counts as unparsable and becomes 0.
            this.timeout = (infoTimeout != null && infoTimeout.length() > 0) ? Integer.parseInt(infoTimeout) : 0;
        } catch (NumberFormatException e) {
            this.timeout = 0L;
        }

        String infoAllStats = qParams.getFirst("allStats");
        // Boolean.parseBoolean yields true only for "true" in any case; "yes" or "1" give false.
        this.allStats = !StringUtils.isBlank(infoAllStats) ? Boolean.parseBoolean(infoAllStats) : false;

        String infoLimit = qParams.getFirst("limit");
        try {
            this.limit = (!StringUtils.isBlank(infoLimit)) ? Integer.parseInt(infoLimit) : -1;
        } catch (NumberFormatException e) {
            this.limit = -1;
        }

        // A missing, unparsable or non-positive limit picks a default that depends on allStats; a
        // limit the caller did give is left for validateParams to bound.
        if (this.limit <=0) {
            if (!this.allStats) {
                this.limit = 2000;
            } else {
                this.limit = ALL_STATS_QUERY_PAGE_SIZE_DEFAULT;
            }
        }

        this.query = "";
        // Every value of a repeated query parameter is kept: "query=a&query=b" becomes "a&b".
        if (qParams.containsKey("query")) {
            for (String q : qParams.get("query")) {
              if (this.query.length() > 0) {
                this.query += "&";
              }
              this.query += q;
            }
        }

        String infoQueryType = qParams.getFirst("queryType");
        this.queryType = (infoQueryType != null && infoQueryType.length()>0)? PaginationQueryType.getPaginationQueryTypeFromString(infoQueryType): PaginationQueryType.OFFSET_BY_SEQUENCE;

        String infoRefresh = qParams.getFirst("refresh");
        this.refresh = (infoRefresh != null && infoRefresh.length()>0)? Boolean.parseBoolean(infoRefresh): false;

        String infoSortedBy = qParams.getFirst("sortedBy");
        sortedBy = !StringUtils.isBlank(infoSortedBy) ? StringUtils.trim(infoSortedBy) : null;

        String infoSortedOrder = qParams.getFirst("sortOrder");
        // Without a sortOrder the value defaults to the ASC constant's name, so a parsed spec
        // always writes sortOrder into its query string.
        sortOrder = !StringUtils.isBlank(infoSortedOrder) ? StringUtils.trim(infoSortedOrder) : BaseComparator.Sort.ASC.name();

        // Invalid date text stops parsing here with a PaginationException; fields after this
        // point, including the nested filters, keep their earlier values.
        setSinceDate(qParams.getFirst("since"));
        setUntilDate(qParams.getFirst("until"));

        // Each nested filter gets the same parameter map before its own parseParams so it reads
        // the same request values.
        snapshotFilter = new SnapshotFilterSpec();
        ((FilterSpec)snapshotFilter).qParams = this.qParams;
        snapshotFilter.parseParams(uriInfo);

        taskFilter = new TaskFilterSpec();
        (snapshotFilter).qParams = this.qParams;
        taskFilter.parseParams(uriInfo);

        // Runs last because its checks combine page, dates, queryType, allStats and limit, which
        // must all be parsed first.
        validateParams();
    }

    protected void parseOffset(String offsetValueString) throws Page.PaginationException {
        try {
            // Absent or non-integer text gives 0; a negative number such as "-5" is kept as is.
            this.offset = (offsetValueString != null && offsetValueString.length()>0)? Integer.parseInt(offsetValueString): 0;
        } catch (NumberFormatException e) {
            this.offset = 0;
        }
    }

    private void validateParams() throws Page.PaginationException {
        // With OFFSET_BY_TIME, a date bound cannot be combined with a page other than 1:
        // "page=2&since=...&queryType=OFFSET_BY_TIME" is rejected, while page 1 or any other query
        // type passes.
        if (page != 1 && (since != null || until != null) && getQueryType() == PaginationQueryType.OFFSET_BY_TIME) {
            throw new Page.PaginationException (ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Page number should not be used in conjunction with the 'since' or 'until' date");
        }

        // With allStats the cap is 25, so "allStats=true&limit=30" fails; the check also applies
        // to the default picked in parseParams when no limit was given.
        if (allStats && limit > 25) {
            throw new Page.PaginationException (ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid limit.  The page limit for an entity with populated historical statistics is 25");
        }

        // General upper bound from the inherited constant, checked after the allStats bound.
        if (limit > MAX_OBJECT_LIMIT) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid limit.  The page limit is 2000");
        }
    }

    /**
     * Blank text clears the date to null; unparsable text raises INVALID_DATE_PARAMETER_VALUE
     * naming the parameter and leaves since unchanged, since the assignment happens only after a
     * successful parse.
     */
    public void setSinceDate(String sinceDate) throws Page.PaginationException {
        try {
            since = !StringUtils.isBlank(sinceDate) ? DateFormatISO8601.parse(sinceDate) : null;
        } catch (ParseException e) {
            throw new Page.PaginationException (ErrorCodes.INVALID_DATE_PARAMETER_VALUE, "since");
        }
    }

    /**
     * Same rules as setSinceDate, applied to until.
     */
    public void setUntilDate(String untilDate) throws Page.PaginationException {
        try {
            until = !StringUtils.isBlank(untilDate) ? DateFormatISO8601.parse(untilDate) : null;
        } catch (ParseException e) {
            throw new Page.PaginationException (ErrorCodes.INVALID_DATE_PARAMETER_VALUE, "until");
        }
    }

    /**
     * Creates the map when none exists, so a spec built without parseParams can still carry a
     * filter; putSingle replaces any earlier filter values with this one.
     */
    public void setFilter(String filter) {
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }
        qParams.putSingle("filter", filter);
    }

    /**
     * Returns the query string for the current parameters, starting with '?'.
     * Example: "?page=1&filter=<value>".
     */
    public String toQueryString() {
        return toQueryString(true);
    }

    /**
     * Expects qParams to be set. Each value of the field is URL-encoded as UTF-8, and the values
     * are joined so that the caller's "field=" prefix completes the first pair: values "a b" and
     * "c" for query give "a+b&query=c". An absent field gives an empty string.
     */
    public String encodeParams(String field) {
        String result = "";
        if (qParams.containsKey(field)) {
            for (String q : qParams.get(field)) {
              if (result.length() > 0) {
                  result += "&" + field + "=";
              }
              try {
                  result += URLEncoder.encode(q, "UTF-8");
              } catch (UnsupportedEncodingException e) {
                  String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING
                          .getFormattedMessage("UTF-8", q);
                  PelvemexError pelvemexError = new PelvemexError(
                          ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(), errorMsg);
                  // Turns the checked encoding error into a web application exception carrying a
                  // 400 status.
                  throw Resource.createWebAppExceptionFromPelvemexError(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
              }
            }
        }
        return result;
    }

    /**
     * Each present setting is appended as "name=value&", and the trailing "&" is removed at the
     * end. For a spec with page 2, queryType OFFSET_BY_SEQUENCE, sortOrder ASC and limit 2000, and
     * nothing else set, the result is
     * "?page=2&queryType=OFFSET_BY_SEQUENCE&sortOrder=ASC&limit=2000".
     */
    private String toQueryString(boolean useQuestionMark) {
        StringBuilder sb = new StringBuilder();
        if (useQuestionMark) {
            sb.append("?");
        }
        if (page > 0) {
            sb.append("page=").append(page).append("&");
        }
        if (qParams != null) {
            // Side effect: the query field is replaced by its encoded form, so the check below
            // appends the encoded text.
            query = encodeParams("query");
            String filter = encodeParams("filter");
            if (!filter.isEmpty()) {
                sb.append("filter=").append(filter).append("&");
            }
        }

        // Also reached when qParams is null, in which case a query set through setQuery is
        // appended without encoding.
        if (query != null && !query.isEmpty()) {
            sb.append("query=").append(query).append("&");
        }
        if (queryType != null) {
            sb.append("queryType=").append(queryType.name()).append("&");
        }
        if (allStats) {
            sb.append("allStats=true").append("&");
        }
        if (refresh) {
            sb.append("refresh=true").append("&");
        }
        if (sortedBy != null && !sortedBy.isEmpty()) {
            sb.append("sortedBy=").append(sortedBy).append("&");
        }
        if (sortOrder != null && !sortOrder.isEmpty()) {
            sb.append("sortOrder=").append(sortOrder).append("&");
        }
        if (timeout > 0) {
            sb.append("timeout=").append(timeout).append("&");
        }
        if (taskFilter != null) {
            // The task filter's own string is inserted as is, whenever a task filter exists, which
            // parseParams always ensures.
            sb.append(taskFilter.toQueryString()).append("&");
        }
        if (since != null) {
            try {
                // Dates are re-formatted as ISO 8601 and URL-encoded, so characters such as ':'
                // become %3A.
                sb.append("since=").append(URLEncoder.encode(DateFormatISO8601.format(since), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING
                        .getFormattedMessage("UTF-8", since);
                PelvemexError pelvemexError = new PelvemexError(
                        ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(), errorMsg);
                throw Resource.createWebAppExceptionFromPelvemexError(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
            }
        }
        if (until != null) {
            try {
                sb.append("until=").append(URLEncoder.encode(DateFormatISO8601.format(until), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING
                        .getFormattedMessage("UTF-8", until);
                PelvemexError pelvemexError = new PelvemexError(
                        ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(), errorMsg);
                throw Resource.createWebAppExceptionFromPelvemexError(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
            }
        }
        if (limit > 0) {
            sb.append("limit=").append(limit).append("&");
        }
        // Negative offsets are written too; only 0 is left out.
        if (offset != 0) {
            sb.append("offset=").append(offset).append("&");
        }

        String str = sb.toString();
        return StringUtils.removeEnd(str, "&");
    }

    public IncludeFlagType getFlagTypeByField(String fieldName) {
        // Any value that matches no constant, or a null from the lookup, gives NOT_FOUND.
        return IncludeFlagType.getType(getFieldValueFromQueryMap(fieldName));
    }

    /*
     * When filterKey='pelvemex_sync_status' Parse "filter=provider=AWS,EC2&pelvemex_sync_status=UNSYNCHRONIZED,SYNCHRONIZING"
     * will return List{UNSYNCHRONIZED, SYNCHRONIZING}
     */
    public List<String> getFilterValues(String filterKey) {
        // Only the first filter value is read, and it must contain "=" or the result is empty.
        // Pairs split on "&" and each pair on "=". Keys compare case-insensitively, and only the
        // first matching pair counts. For filter "a=1&B=x,y" and key "b" the result is [x, y]. A
        // key with no value gives an empty list, and for "k=x=y" only x is kept.
        List<String> filterValues = new ArrayList<>();
        if (qParams != null && qParams.containsKey("filter")) {
            List<String> filters = qParams.get("filter");
            String filterEncValue = !CollectionUtils.isEmpty(filters) ? filters.get(0) : null;
            if (!StringUtils.isBlank(filterEncValue) && filterEncValue.indexOf("=") != -1) {
                String[] qryStringParts = filterEncValue.split("&");
                for (String qryPart : qryStringParts) {
                    String[] keyValueParts = qryPart.split("=");
                    String key = keyValueParts[0];
                    if (key.equalsIgnoreCase(filterKey)) {
                        String[] values = keyValueParts.length > 1 ? keyValueParts[1].split(",") : new String[0];
                        for (String val : values) {
                            filterValues.add(val);
                        }
                        break;
                    }
                }
            }
        }
        return filterValues;
    }
}
