/*
 * Holds a request's paging, sorting, date-range and per-resource options, parsed from URI query
 * parameters and rebuilt into a query string for links to other pages. parseParams caches the
 * query map in the inherited qParams, validates it, and populates the fields through the String
 * setters. It then checks limits that depend on several fields. Most String setters overwrite a
 * field only when the query map holds that parameter's key, and several then fall back to a
 * default, so each result depends on the map as well as on the value passed. toQueryString joins
 * the inherited filter string with the paging fields held here.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

/**
 * Specify for user how the results should be paged/filtered.
 */
@XmlRootElement
@XmlType
public class PageFilterSpec extends FilterSpec {

    /**
     * Kind of offset a caller gave; parseOffset picks it from a "type:value" prefix, or from
     * whether the text is an integer.
     */
    public static enum OffsetType {
        POSITION, NAME, UUID, INVALID;

        /**
         * Trims the input and matches constant names ignoring case, so " uuid " gives UUID. Null,
         * empty or unmatched text gives INVALID, and so does the literal "invalid".
         */
        public static OffsetType findTypeByString(String typeValue) {
            if (StringUtils.isEmpty(typeValue)) return INVALID;
            for (OffsetType type : OffsetType.values()) {
                if (type.name().equalsIgnoreCase(typeValue.trim())) {
                    return type;
                }
            }
            return INVALID;
        }
    }

    /**
     * Stays POSITION until parseOffset sees a non-numeric value; the numeric branch there does not
     * reset it.
     */
    private OffsetType offsetType = OffsetType.POSITION;
    /**
     * An Integer for a numeric offset, a String for a named or typed one. After setOffset(String)
     * it is never null.
     */
    private Object offsetValue;

    @VMstoreOnly
    @ApiQueryParam(description = "The target resource to search for.")
    private EntityTargetType target;

    /**
     * Kept at 1 or more by setPage(String), which lets validatePageParams treat an omitted page as
     * 1.
     */
    @ApiQueryParam(description = "Requested page number. Starts at 1.")
    private int page;

    /**
     * The numeric position only; a named or typed offset leaves this at whatever it held before.
     */
    @ApiQueryParam(description = "Starting offset to paginate from.")
    private int offset;

    @ApiQueryParam(description = "The query type")
    private PaginationQueryType queryType;

    @ApiQueryParam(description = "'TRUE' requests to return the latest information.")
    private boolean refresh;

    @ApiQueryParam(description = "Property name of the resultant DTO to sort on.")
    private String sortedBy;

    @ApiQueryParam(description = "The sort order, either 'ASC' or 'DESC'")
    private String sortOrder;

    /**
     * The custom setter accepts either an ISO 8601 string or epoch milliseconds.
     */
    @ApiQueryParam(customSetterMethod="setSinceDate", description = "The start date in ISO8601 format - "
            + "'yyyy-MM-dd'T'HH:mm:ss.SSSZ'")
    private Date since;

    @ApiQueryParam(customSetterMethod="setUntilDate", description = "The end date in ISO8601 format - "
            + "'yyyy-MM-dd'T'HH:mm:ss.SSSZ'")
    private Date until;

    @ApiQueryParam(description = "Number of items to be included in page")
    private int limit;

    @ApiQueryParam(description = "'TRUE' indicates that all statistics should be returned.  "
            + "Used with'start' and 'until' for 'GET v310/vm'.  Can be used with one or both parameters.")
    private boolean allStats;

    @ApiQueryParam(description = "Timeout value in milliseconds for the long poll.")
    @VMstoreOnly
    private long timeout;

    @ApiQueryParam(description = "'*' value fetches ApplianceSyslogForwarding info.")
    @VMstoreOnly
    private String syslogForwarding;

    @ApiQueryParam(description = "Performance metric of the requested resource to filter results.  "
        + "Possible values are: NONE, TIMESTAMP, PERFORMANCE_RESOURCE, THROUGHPUT, IOPS, "
            + "LATENCY, CACHE_HIT_RATIO, USAGE, HOST_CPU_MEMORY, BYTES_REMAINING, "
            + "BYTES_REMAINING_INCOMING, REPLICATION_RATE, REPLICATION_RATE_INCOMING, "
            + "MIGRATION_BYTES_REMANING, MIGRATION_RATE.")
    @VMstoreOnly
    private String metric;

    @VMstoreOnly
    @ApiQueryParam(description = "Replication Link ID in the form: <TGC VM Serial Number> - RPL "
            + "- <TGC generated local sequence number>")
    private Uuid replLinkId;

    /**
     * Attribute class that setSortedBy uses to turn a sort name into its mapped reference. It is
     * kept out of XML output.
     */
    @XmlTransient
    private Class<? extends SortFilterAttribute> mappingAttributeContext;

    public static enum IncludeFlagType {
        BOTH("both"), TRUE("true"), FALSE("false"), NOT_FOUND("not_found");

        private String typeName;

        private IncludeFlagType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Matches either the constant name or its lower-case text, ignoring case, so "Both" and
         * "BOTH" both give BOTH. Null or unknown text gives NOT_FOUND, as does "not_found" itself.
         */
        public static IncludeFlagType getType(String name) {
            if (name == null) return NOT_FOUND;

            IncludeFlagType[] types = values();
            for (IncludeFlagType type : types) {
                if (name.equalsIgnoreCase(type.name()) || name.equalsIgnoreCase(type.typeName)) {
                    return type;
                }
            }
            return NOT_FOUND;
        }
    }

    public static enum PaginationQueryType {
        TOP_DOCS_BY_TIME,
        TOP_DOCS_BY_LATEST_TIME,
        OFFSET_BY_TIME,
        OFFSET_BY_SEQUENCE;

        public static final String allValues =
                "TOP_DOCS_BY_TIME, TOP_DOCS_BY_LATEST_TIME, OFFSET_BY_TIME, OFFSET_BY_SEQUENCE";

        /**
         * Exact-name match ignoring case, with no trimming, so " OFFSET_BY_TIME" fails. Null or
         * unknown text returns null, which validateParamValues treats as an invalid queryType.
         */
        public static PaginationQueryType fromString(String queryType) {
            for (PaginationQueryType type : values()) {
                if (type.name().equalsIgnoreCase(queryType)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Lenient variant: null, blank or unknown text all fall back to OFFSET_BY_SEQUENCE, so a
         * setter using it never stores null.
         */
        public static PaginationQueryType getPaginationQueryTypeFromString(String queryType) {
            if (queryType == null || queryType.trim().isEmpty()) return OFFSET_BY_SEQUENCE;

            PaginationQueryType type = PaginationQueryType.fromString(queryType);
            if (type == null) {
                return PaginationQueryType.OFFSET_BY_SEQUENCE;
            }
            return type;
        }
    }

    /**
     * Instantiate a new instance with default values for query.
     */
    public PageFilterSpec() {
    }

    /**
     * Supplies the attribute class setSortedBy needs to translate sort names. With the no-argument
     * constructor it stays null, and then only attributes whose wrapping filter is null can match.
     */
    public PageFilterSpec(Class<? extends SortFilterAttribute> mappingContext) {
        this.mappingAttributeContext = mappingContext;
    }

    public EntityTargetType getTarget() {
        return target;
    }

    public void setTarget(EntityTargetType target) {
        this.target = target;
    }

    /**
     * Null or empty input selects the inherited QUERY_TARGET_DEFAULT.
     */
    public void setTarget(String infoTarget) {
        EntityTargetType targetToSet = infoTarget != null && infoTarget.length() > 0
                ? EntityTargetType.getType(infoTarget)
                : QUERY_TARGET_DEFAULT;

        // Replaces the field only when it is unset or "target" was in the query, so a target set
        // earlier in code survives a request that omits it.
        if (this.target == null || qParams.containsKey("target")) {
            this.target = targetToSet;
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * For example, "page=abc" or "page=" gives 1, and "page=-3" parses to -3 and is then raised to
     * 1. Without a "page" key the current value is kept, but it is still lifted to at least 1.
     */
    public void setPage(String infoPage) {
        if (qParams.containsKey("page")) {
            int pageToSet = -1;
            try {
                pageToSet = infoPage != null && infoPage.length() > 0 ? Integer.parseInt(infoPage) : 1;
            } catch (NumberFormatException e) {
                pageToSet = 1;
            }
            this.page = pageToSet;
        }
        if (page <= 0) {
            page = 1;
        }
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Parses only when "offset" is in the query; an absent or empty value leaves offsetValue as
     * Integer 0.
     */
    public void setOffset(String offset) throws Page.PaginationException {
        if (qParams != null && qParams.containsKey("offset")) {
            parseOffset(offset);
        }
        if (offsetValue == null) {
            this.offsetValue = new Integer(0);
        }
    }

    public PaginationQueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(PaginationQueryType queryType) {
        this.queryType = queryType;
    }

    /**
     * Unknown text is mapped to OFFSET_BY_SEQUENCE here without an error. Rejecting it is left to
     * validateParamValues, which reads the raw query value.
     */
    public void setQueryType(String infoQueryType) {
        PaginationQueryType valueToSet = infoQueryType != null && infoQueryType.length() > 0
                ? PaginationQueryType.getPaginationQueryTypeFromString(infoQueryType)
                : PaginationQueryType.OFFSET_BY_SEQUENCE;
        // Same rule as target: a value set earlier is kept unless the request names queryType.
        if (this.queryType == null || qParams.containsKey("queryType")) {
            this.queryType = valueToSet;
        }
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case. Anything else, or an empty
     * value, stores false when the key is present.
     */
    public void setRefresh(String infoRefresh) {
        boolean valueToSet = infoRefresh != null && infoRefresh.length() > 0
                ? Boolean.parseBoolean(infoRefresh)
                : false;
        if (qParams != null && qParams.containsKey("refresh")) {
            this.refresh = valueToSet;
        }
    }

    public String getSortedBy() {
        return sortedBy;
    }

    /**
     * Looks the name up in the query-parameter dictionary, first by name, then by alias. If one of
     * its mapped attributes wraps mappingAttributeContext, that attribute's reference is stored
     * instead of the given name. Names that don't resolve are stored trimmed as given, and blank
     * input stores null.
     */
    public void setSortedBy(String infoSortedBy) {
        String valueToSet = !StringUtils.isBlank(infoSortedBy)
                ? StringUtils.trim(infoSortedBy)
                : null;
        if (sortedBy == null || qParams.containsKey("sortedBy")) {
            if (valueToSet != null) {
                final FilterSpec.QueryParamDictionary paramDictionary = FilterSpec.QueryParamDictionary
                        .getInstance();
                FilterSpec.QueryParamInfo paramInfo = paramDictionary.getQueryParamInfo(valueToSet, getClass());
                if (paramInfo == null) {
                    paramInfo = getQueryParamDictionary().getQueryParamInfoByAlias(valueToSet, getClass());
                }
                if (paramInfo != null) {
                    FilterSpec.QueryParamInfo.FilterInfo paramFilterInfo = paramInfo.getFilterInfo();
                    if (paramFilterInfo != null) {
                        for (FilterSpec.QueryParamInfo.FilterInfo.AttributeInfo mappedAttrInfo : paramFilterInfo.getMappedToAttributes()) {
                            // Compares class references; the first matching attribute wins.
                            if (mappingAttributeContext == mappedAttrInfo.getWrappingFilter()) {
                                valueToSet = mappedAttrInfo.getRef();
                                break;
                            }
                        }
                    }
                }
            }
            this.sortedBy = valueToSet;
        }
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Blank input defaults to the ASC constant's name. The value is only trimmed here;
     * validateParamValues checks it against the raw query.
     */
    public void setSortOrder(String infoSortedOrder) {
        String valueToSet = !StringUtils.isBlank(infoSortedOrder)
                ? StringUtils.trim(infoSortedOrder)
                : BaseComparator.Sort.ASC.name();
        if (sortOrder == null || qParams.containsKey("sortOrder")) {
            this.sortOrder = valueToSet;
        }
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

    /**
     * Blank or non-numeric values become -1, and any result of 0 or less is replaced by 2000. When
     * allStats is already true it becomes ALL_STATS_QUERY_PAGE_SIZE_DEFAULT instead, so
     * setAllStats must run before this call for that default to apply.
     */
    public void setLimit(String infoLimit) {
        if (qParams.containsKey("limit")) {
            int limitToSet = -1;
            try {
                limitToSet = !StringUtils.isBlank(infoLimit) ? Integer.parseInt(infoLimit) : -1;
            } catch (NumberFormatException e) {
                limitToSet = -1;
            }
            this.limit = limitToSet;
        }
        if (limit <= 0) {
            if (!allStats) {
                limit = 2000;
            } else {
                limit = ALL_STATS_QUERY_PAGE_SIZE_DEFAULT;
            }
        }
    }

    public boolean getAllStats() {
        return allStats;
    }

    public void setAllStats(boolean allStats) {
        this.allStats = allStats;
    }

    /**
     * Only "true" in any case enables it; a blank or other value clears it when the key is
     * present.
     */
    public void setAllStats(String infoAllStats) {
        if (qParams.containsKey("allStats")) {
            allStats = !StringUtils.isBlank(infoAllStats) ? Boolean.parseBoolean(infoAllStats) : false;
        }
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Parsed as an int, so a value past the int range, such as "3000000000", lands in the catch
     * and stores 0.
     */
    public void setTimeout(String infoTimeout) {
        if (qParams.containsKey("timeout")) {
            try {
                timeout = infoTimeout != null && infoTimeout.length() > 0 ? Integer.parseInt(infoTimeout)
                        : 0L;
            } catch (NumberFormatException e) {
                timeout = 0L;
            }
        }
    }

    public Uuid getReplLinkId() {
        return replLinkId;
    }

    /**
     * Null leaves the current id. Otherwise the text is wrapped as a Uuid tagged with the
     * replication-link entity type code, and anything that constructor throws propagates.
     */
    public void setReplLinkId(String replLinkId) throws Page.PaginationException {
        if (replLinkId != null) {
            this.replLinkId = new Uuid(replLinkId, ManagedEntity.EntityTypeCode.REPL_LINK);
        }
    }

    public String getSyslogForwarding() {
        return syslogForwarding;
    }

    /**
     * Trims the value; null leaves the field unchanged.
     */
    public void setSyslogForwarding(String syslogForwarding) {
        if (syslogForwarding != null) {
            this.syslogForwarding = syslogForwarding.trim();
        }
    }

    public String getMetric() {
        return metric;
    }

    /**
     * Trims the value; null leaves the field unchanged. validateParamValues checks the raw query
     * value against the known metrics.
     */
    public void setMetric(String metric) {
        if (metric != null) {
            this.metric = metric.trim();
        }
    }

    @Override
    public void parseParams(final UriInfo uriInfo) throws Page.PaginationException {
        // get the query parameter map and cache it
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams(); // this invokes the setters mentioned above
        // Must run after populateParams because it reads the parsed page, limit, dates, queryType
        // and allStats.
        validatePageParams();
    }

    private void validatePageParams() throws Page.PaginationException {

        // A page number is rejected only for OFFSET_BY_TIME queries that also give a date bound.
        // An omitted page has already become 1, so it passes.
        if (page != 1 && (since != null || until != null) && getQueryType() == PaginationQueryType.OFFSET_BY_TIME) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Page number should not be used in "
                            + "conjunction with the 'since' or 'until' date");
        }
        // An all-statistics request with limit 30 fails here, while 25 passes.
        if (allStats && limit > 25) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid limit.  The page limit for an entity "
                    + "with populated historical statistics is 25");
        }
        // General cap for every request, applied after any default limit has been filled in.
        if (limit > MAX_OBJECT_LIMIT) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid limit.  The page limit is 2000");
        }
    }

    /**
     * Catches raw query values that the lenient setters would otherwise replace with defaults
     * without an error. The since/until order check only applies once both dates have been parsed
     * into the fields.
     */
    public void validateParamValues() throws Page.PaginationException {
        if (qParams.containsKey("queryType")
                && PaginationQueryType.fromString(qParams.getFirst("queryType")) == null) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid queryType");
        }
        if (qParams.containsKey("metric")
                && Util.Metric.fromString(qParams.getFirst("metric")) == null) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid metric");
        }
        if (qParams.containsKey("sortOrder")
                && BaseComparator.Sort.fromString(qParams.getFirst("sortOrder")) == null) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid sortOrder");
        }
        // Equal dates pass; only a since strictly after until fails.
        if (since != null && until != null && since.compareTo(until) > 0) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid since and until dates");
        }
        // Must parse as an int, which matches how setTimeout reads it.
        if (qParams.containsKey("timeout")) {
            try {
                Integer.parseInt(qParams.getFirst("timeout"));
            } catch (NumberFormatException e) {
                throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid timeout");
            }
        }
    }

    /**
     * Tries ISO 8601 first. If that fails, the text is read as epoch milliseconds, for example
     * "1500000000000", formatted as ISO and parsed back. Text that is neither raises
     * INVALID_DATE_PARAMETER_VALUE with the value and "since", and blank input clears the date.
     */
    public void setSinceDate(String sinceDate) throws Page.PaginationException {
        if (qParams.containsKey("since")) {
            try {
                since = !StringUtils.isBlank(sinceDate) ? DateFormatISO8601.parse(sinceDate) : null;
            } catch (ParseException e) {
                try {
                    String isoFormatDate = getisoFormatDateFromEpochString(sinceDate);
                    since = DateFormatISO8601.parse(isoFormatDate);
                } catch (NumberFormatException nfe) {
                    throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, sinceDate,
                            "since");
                } catch (ParseException pe) {
                    throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, sinceDate,
                            "since");
                }
            }
        }
    }

    /**
     * Same two-step parse as setSinceDate, reporting failures against "until".
     */
    public void setUntilDate(String untilDate) throws Page.PaginationException {
        if (qParams.containsKey("until")) {
            try {
                until = !StringUtils.isBlank(untilDate) ? DateFormatISO8601.parse(untilDate) : null;
            } catch (ParseException e) {
                try {
                    String isoFormatDate = getisoFormatDateFromEpochString(untilDate);
                    until = DateFormatISO8601.parse(isoFormatDate);
                } catch (NumberFormatException nfe) {
                    throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, untilDate,
                            "until");
                } catch (ParseException pe) {
                    throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, untilDate,
                            "until");
                }
            }
        }
    }

    /**
     * Long.valueOf throws NumberFormatException for non-numeric text; the date setters turn that
     * into a pagination error.
     */
    private String getisoFormatDateFromEpochString(String epochStringDate) throws NumberFormatException {
        Long epoch = Long.valueOf(epochStringDate);
        Date epochDate = new Date(epoch);
        return DateFormatISO8601.format(epochDate);
    }

    @Override
    public String toQueryString() {
        // The inherited filter string comes first, and the paging pairs are appended after it.
        String filterString = super.toQueryString();
        final StringBuilder sb = new StringBuilder(filterString);
        String pageString = toQueryString(false);
        // The paging part is skipped when it has no key=value pair. "&" is added only when the
        // filter part is more than a bare "?".
        if (!StringUtils.isBlank(pageString) && pageString.indexOf("=") != -1) {
            if (!filterString.equals("?")) {
                sb.append("&");
            }
            sb.append(pageString);
        }
        return sb.toString();
    }

    // pass true to prepend question mark to the string
    private String toQueryString(boolean useQuestionMark) {
        final StringBuilder sb = new StringBuilder();
        if (useQuestionMark) {
            sb.append("?");
        }
        // Each present value is written as key=value followed by "&", and the last "&" is removed
        // at the end. Zero or negative numbers, false flags and null or empty strings are left
        // out.
        if (page > 0) {
            sb.append("page").append("=").append(page).append("&");
        }
        String textQuery = "";
        // Repeated query values are URL-encoded and joined, so "a b" and "c" give
        // "query=a+b&query=c".
        if (qParams != null && qParams.containsKey("query")) {
            for (String q : qParams.get("query")) {
                if (textQuery.length() > 0) {
                    textQuery += "&query=";
                }
                try {
                    textQuery += URLEncoder.encode(q, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure becomes a BAD_REQUEST web exception that carries the
                    // encoding error code; the same handling repeats for since and until.
                    final String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getFormattedMessage(
                            "UTF-8", q);
                    final PelvemexError pelvemexError = new PelvemexError(ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(),
                            errorMsg);
                    throw Resource.createWebAppExceptionFromPelvemexError(
                            javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
                }
            }
        }
        if (textQuery != null && !textQuery.isEmpty()) {
            sb.append("query").append("=").append(textQuery).append("&");
        }
        if (queryType != null) {
            sb.append("queryType").append("=").append(queryType.name()).append("&");
        }
        if (allStats) {
            sb.append("allStats").append("=").append("true").append("&");
        }
        if (refresh) {
            sb.append("refresh").append("=").append("true").append("&");
        }
        if (sortedBy != null && !sortedBy.isEmpty()) {
            sb.append("sortedBy").append("=").append(sortedBy).append("&");
        }
        if (sortOrder != null && !sortOrder.isEmpty()) {
            sb.append("sortOrder").append("=").append(sortOrder).append("&");
        }
        if (timeout > 0L) {
            sb.append("timeout").append("=").append(timeout).append("&");
        }
        // Dates are written in ISO 8601 and URL-encoded, since that format contains characters
        // such as ':'.
        if (since != null) {
            try {
                sb.append("since").append("=").append(URLEncoder.encode(DateFormatISO8601.format(since), "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                final String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getFormattedMessage(
                        "UTF-8", since);
                final PelvemexError pelvemexError = new PelvemexError(ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(),
                        errorMsg);
                throw Resource.createWebAppExceptionFromPelvemexError(
                        javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
            }
        }
        if (until != null) {
            try {
                sb.append("until").append("=").append(URLEncoder.encode(DateFormatISO8601.format(until), "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                final String errorMsg = ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getFormattedMessage(
                        "UTF-8", until);
                final PelvemexError pelvemexError = new PelvemexError(ErrorCodes.UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING.getCode(),
                        errorMsg);
                throw Resource.createWebAppExceptionFromPelvemexError(
                        javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode(), pelvemexError);
            }
        }
        if (limit > 0) {
            sb.append("limit").append("=").append(limit).append("&");
        }
        // Written whenever non-zero, so negative offsets are included; offsetValue itself is not
        // written.
        if (offset != 0) {
            sb.append("offset").append("=").append(offset).append("&");
        }
        if (syslogForwarding != null && !syslogForwarding.isEmpty()) {
            sb.append("syslogForwarding").append("=").append(syslogForwarding).append("&");
        }
        if (replLinkId != null) {
            sb.append("replLinkId").append("=").append(replLinkId.getUuid()).append("&");
        }
        if (metric != null && !metric.isEmpty()) {
            sb.append("metric").append("=").append(metric).append("&");
        }
        String str = sb.toString();
        // Removes only the single trailing "&" left by the last appended pair.
        return StringUtils.removeEnd(str, "&");
    }

    /**
     * Exposed in XML output; the value is set only by parseOffset.
     */
    @XmlElement
    @Undocumented
    public OffsetType getOffsetType() {
        return offsetType;
    }

    /**
     * Exposed in XML output; the value is set by parseOffset or by the Integer 0 default in
     * setOffset.
     */
    @XmlElement
    @Undocumented
    public Object getOffsetValue() {
        return offsetValue;
    }

    /**
     * Handles three forms. Empty text gives position 0. Text with no ':' is a position if it
     * parses as an int, otherwise a NAME. "type:rest" uses the prefix as the type and rejoins the
     * trimmed rest, so "uuid: a : b" gives UUID with value "a:b".
     */
    public void parseOffset(String offsetValueString) throws Page.PaginationException {
        if (StringUtils.isEmpty(offsetValueString)) {
            this.offset = 0;
            this.offsetValue = new Integer(0);
        } else {
            String[] elements = offsetValueString.split(":");
            // String.split drops trailing empty pieces, so "name:" has one element and is kept
            // whole as the NAME value "name:".
            if (elements.length <= 1) {
                int position = 0;
                try {
                    position = Integer.parseInt(offsetValueString.trim());
                    this.offset = position;
                    this.offsetValue = new Integer(position);
                } catch (NumberFormatException e) {
                    this.offsetType = OffsetType.NAME;
                    this.offsetValue = offsetValueString.trim();
                }
            } else {
                this.offsetType = OffsetType.findTypeByString(elements[0].trim());
                // An unknown prefix such as "foo:bar" is not an error; the whole untrimmed text
                // becomes a NAME value.
                if (this.offsetType == OffsetType.INVALID) {
                    this.offsetType = OffsetType.NAME;
                    this.offsetValue = offsetValueString;
                } else {
                    List<String> parts = new ArrayList<String>();
                    for (int i = 1; i < elements.length; i++) {
                        parts.add(elements[i].trim());
                    }
                    this.offsetValue = StringUtils.join(parts, ":");
                }
            }
        }
    }
}
