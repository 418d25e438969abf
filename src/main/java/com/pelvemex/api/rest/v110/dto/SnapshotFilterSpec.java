/*
 * Turns snapshot-filter query parameters into typed criteria and back into a query string.
 * parseParams keeps vmId and contain as strings (empty when blank), parses the two dates as ISO
 * 8601 and splits five comma-separated parameters into trimmed string lists. toQueryString
 * rebuilds an ampersand-prefixed fragment from whichever criteria are set, using the same
 * parameter names. The setters build the same criteria without a request.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

/**
 * Specifies criteria for filtering set of snapshots.
 *
 * <ul>
 * <li><b>vmId</b>: entity identifier of a VM snapshot</li>
 * <li><b>contain</b>: substring of entity uuid of the VM </li>
 * <li><b>type</b>: comma separated list of snapshot types</li>
 * <li><b>fromDate</b>: ISO 8601 time from which to return snapshots</li>
 * <li><b>toDate</b>: ISO 8601 time until which to return snapshots</li>
 * <li><b>consistency</b>: comma separated list of consistency types</li>
 * <li><b>hasClone</b>: comma separated list of clone existence values (true/false)</li>
 * <li><b>includeOrphan</b>: comma separated list of orphan snapshot kinds to include</li>
 * <li><b>isReplica</b>: comma separated list of replica values (true/false), read from the
 * <b>replica</b> query parameter</li>
 * </ul>
 *
 */
@XmlType
public class SnapshotFilterSpec extends FilterSpec {

    /**
     * After parseParams this is the empty string, not null, when the vmId parameter is blank or
     * absent, and toQueryString then omits it.
     */
    private String vmId;
    private String contain;
    /**
     * Null when the parameter is blank or absent, otherwise the instant parsed from ISO 8601 text.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * parseParams gives each of the five list criteria a new list on every call, so after parsing
     * a list is empty rather than null when its parameter is absent.
     */
    private List<String> type;
    private List<String> consistency;
    private List<String> hasClone;
    private List<String> includeOrphan;
    private List<String> isReplica;

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public String getContain() {
        return contain;
    }

    public void setContain(String contain) {
        this.contain = contain;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public List<String> getType() {
        return type;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    public List<String> getConsistency() {
        return consistency;
    }

    public void setConsistency(List<String> consistency) {
        this.consistency = consistency;
    }

    public List<String> getHasClone() {
        return hasClone;
    }

    public void setHasClone(List<String> hasClone) {
        this.hasClone = hasClone;
    }

    public List<String> getIncludeOrphan() {
        return includeOrphan;
    }

    public void setIncludeOrphan(List<String> includeOrphan) {
        this.includeOrphan = includeOrphan;
    }

    public List<String> getIsReplica() {
        return isReplica;
    }

    /**
     * Stores into isReplica, the field that getIsReplica returns and that is carried as the
     * replica query parameter.
     */
    public void setReplica(List<String> replica) {
        isReplica = replica;
    }

    /**
     * Overwrites every criterion from the query parameters, with blank meaning null, empty or
     * whitespace-only per StringUtils.isBlank. vmId, contain and the dates take the first value of
     * their parameter, while the list parameters come through getFieldValueFromQueryMap.
     */
    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
        // retrieve VM EntityId of the snapshots to filter
        String infoVmId = qParams.getFirst("vmId");
        vmId = !StringUtils.isBlank(infoVmId) ? infoVmId : StringUtils.EMPTY;

        // retrieve containing string of the VM EntityId
        String infoContain = qParams.getFirst("contain");
        contain = !StringUtils.isBlank(infoContain) ? infoContain : StringUtils.EMPTY;

        // retrieve fromDate criterium
        String infoFromDate = qParams.getFirst("fromDate");
        // A malformed date aborts with a PaginationException naming fromDate; vmId and contain are
        // already overwritten, while toDate and the lists keep their earlier values.
        try {
            fromDate = !StringUtils.isBlank(infoFromDate) ? DateFormatISO8601.parse(infoFromDate) : null;
        } catch (ParseException pe) {
            throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE,
                    "fromDate");
        }

        // retrieve toDate criterium
        String infoToDate = qParams.getFirst("toDate");
        // Handled the same way, with toDate named in the error and the lists still untouched if it
        // throws.
        try {
            toDate = !StringUtils.isBlank(infoToDate) ? DateFormatISO8601.parse(infoToDate) : null;
        } catch (ParseException pe) {
            throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE,
                    "toDate");
        }

        // retrieve type of snapshots
        String infoTypeList = getFieldValueFromQueryMap("type");
        // Example: "a, b" splits into "a" and " b" and trims to [a, b]; String.split drops
        // trailing empty pieces, so "a,b," gives two entries, while "a,,b" keeps an empty middle
        // entry.
        type = new ArrayList<String>();
        // Null or empty text leaves the list empty; text of only spaces has nonzero length and
        // yields one empty-string entry.
        if (infoTypeList != null && infoTypeList.length() > 0) {
            String[] types = infoTypeList.split(",");
            for (String infoType : types) {
                type.add(infoType.trim());
            }
        }

        // retrieve consistency of snapshots
        String consistencyTypeList = getFieldValueFromQueryMap("consistency");
        consistency = new ArrayList<String>();
        if (consistencyTypeList != null && consistencyTypeList.length() > 0) {
            String[] consistencyTypes = consistencyTypeList.split(",");
            for (String consistencyType : consistencyTypes) {
                consistency.add(consistencyType.trim());
            }
        }

        // retrieve criterium to whether snapshots have clone
        String hasCloneTypeList = getFieldValueFromQueryMap("hasClone");
        hasClone = new ArrayList<String>();
        if (hasCloneTypeList != null && hasCloneTypeList.length() > 0) {
            String[] hasCloneTypes = hasCloneTypeList.split(",");
            for (String hasCloneType : hasCloneTypes) {
                hasClone.add(hasCloneType.trim());
            }
        }

        // retrieve criterium to whether snapshots have orphan
        String includeOrphanTypeList = getFieldValueFromQueryMap("includeOrphan");
        includeOrphan = new ArrayList<String>();
        if (includeOrphanTypeList != null && includeOrphanTypeList.length() > 0) {
            String[] includeOrphanTypes = includeOrphanTypeList.split(",");
            for (String includeOrphanType : includeOrphanTypes) {
                includeOrphan.add(includeOrphanType.trim());
            }
        }

        // retrieve criterium whether snapshot is a replica
        String isReplicaTypeList = getFieldValueFromQueryMap("replica");
        // Read from the parameter named replica, the same name toQueryString writes.
        isReplica = new ArrayList<String>();
        if (isReplicaTypeList != null && isReplicaTypeList.length() > 0) {
            String[] isReplicaTypes = isReplicaTypeList.split(",");
            for (String isReplicaType : isReplicaTypes) {
                isReplica.add(isReplicaType.trim());
            }
        }
    }

    /**
     * Each set criterion adds "&name=value", so a non-empty result starts with & and a spec with
     * nothing set returns the empty string; the order is fixed, with vmId and replica last.
     */
    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        // Null and empty both skip, so the empty strings parseParams stores for a blank contain or
        // vmId produce no parameter.
        if (contain != null && !contain.isEmpty()) {
            sb.append("&contain=").append(contain);
        }
        if (fromDate != null) {
            sb.append("&fromDate=").append(DateFormatISO8601.format(fromDate));
        }
        if (toDate != null) {
            sb.append("&toDate=").append(DateFormatISO8601.format(toDate));
        }
        if (type != null && type.size() > 0) {
            // Lists rejoin with commas and no spaces, e.g. [a, b] gives "&type=a,b"; empty lists,
            // as parseParams makes for absent parameters, are omitted.
            sb.append("&type=").append(StringUtils.join(type, ","));
        }
        if (consistency != null && consistency.size() > 0) {
            sb.append("&consistency=").append(StringUtils.join(consistency, ","));
        }
        if (hasClone != null && hasClone.size() > 0) {
            sb.append("&hasClone=").append(StringUtils.join(hasClone, ","));
        }
        if (includeOrphan != null && includeOrphan.size() > 0) {
            sb.append("&includeOrphan=").append(StringUtils.join(includeOrphan, ","));
        }
        if (vmId != null && !vmId.isEmpty()) {
            sb.append("&vmId=").append(vmId);
        }
        if (isReplica != null && isReplica.size() > 0) {
            sb.append("&replica=").append(StringUtils.join(isReplica, ","));
        }
        return sb.toString();
    }
}
