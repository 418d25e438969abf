/*
 * Base for query filter specifications. Subclasses parse request parameters and write them back as
 * a query string, while this class keeps the raw parameters and derives field searches from them.
 * Each "query" parameter of the form value:field:name adds one entry to a field-to-value map that
 * is built lazily. The lookup method and hasFieldQueries both read that map.
 */
package com.pelvemex.api.rest.v110.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType
public abstract class FilterSpec extends PelvemexObject {
    private final static String QUERY_FIELD_VAL_DELIM = ":field:";

    protected static final String URL_ENCODE_CHAR_TYPE = "UTF-8";

    //data structure to hold the fields on which search queries are placed. Field names are kept in lower case, values are trimmed.
    Map<String, String> fieldValueMap = null;

    @XmlTransient
    protected MultivaluedMap<String, String> qParams;

    public static final EntityTargetType QUERY_TARGET_DEFAULT = EntityTargetType.VM;

    //page number is one-based
    public static final int QUERY_PAGE_NUMBER_DEFAULT = 1;

    public static final int QUERY_OFFSET_NUMBER_DEFAULT = 0;

    public static final int QUERY_TIMEOUT_NUMBER_DEFAULT = 0;

    public static final int ALL_STATS_QUERY_PAGE_SIZE_DEFAULT = 25;

    public static final int MAX_OBJECT_LIMIT = 2000;

    public final int QUERY_TIMEOUT_IN_SEC_DEFAULT = QUERY_TIMEOUT_NUMBER_DEFAULT;

    public final int QUERY_TIMEOUT_IN_SEC_MAX = 30;

    public final int QUERY_JOB_COMPLETION_TIMEOUT_IN_MINUTES_MAX = 30;

    abstract void parseParams(UriInfo uriInfo) throws Page.PaginationException;

    abstract String toQueryString();

    public void setqParams(MultivaluedMap<String, String> qParams) {
        this.qParams = qParams;
    }

    public MultivaluedMap<String, String> getQParams() {
        return qParams;
    }

    public Map<String, String> getFieldToValueMap() {
        // The map is built once and then cached. Terms added later through addQueryTerm or
        // setqParams are not picked up, so all parameters must be in place before the first
        // lookup.
        if (fieldValueMap == null) {
            fieldValueMap = new HashMap<String, String>();

            if (qParams != null && qParams.containsKey("query")) {
                for (String q : qParams.get("query")) {
                    // Only the first delimiter splits a term. "vm1:field:Name" stores key "name"
                    // with value "vm1", and ":field:name" stores "*". Terms without the delimiter
                    // are skipped, and a later term for the same field overwrites an earlier one.
                    int fieldIndexTokenIdx = q.indexOf(QUERY_FIELD_VAL_DELIM);

                    if (fieldIndexTokenIdx != -1) {
                        String qVal = q.substring(0, fieldIndexTokenIdx);
                        String qField = q.substring(fieldIndexTokenIdx + QUERY_FIELD_VAL_DELIM.length());

                        // If field preceding :field: is blank then turning it into *
                        qVal = StringUtils.isEmpty(qVal) ? "*" : qVal.trim();

                        fieldValueMap.put(qField.toLowerCase(), qVal);
                    }
                }
            }
        }

        return fieldValueMap;
    }

    public String getFieldValueFromQueryMap(String fieldName) {
        // The name is lowercased to match how keys are stored, so a null name throws
        // NullPointerException.
        return getFieldToValueMap().get(fieldName.toLowerCase());
    }

    public boolean hasFieldQueries() {
        return getFieldToValueMap().size() > 0;
    }

    public void addQueryTerm(String term) {
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }

        List<String> qVals = qParams.get("query");
        if (qVals == null) {
            qVals = new ArrayList<String>();
        }

        // A term already present is not added twice. The list is put back afterward because a
        // newly created list is not in the map yet.
        if (!qVals.contains(term)) {
            qVals.add(term);
        }

        qParams.put("query", qVals);
    }
}
