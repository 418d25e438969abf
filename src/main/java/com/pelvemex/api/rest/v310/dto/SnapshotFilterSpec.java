/*
 * Holds the filters for listing snapshots: a VM id, vmstore ids, a name keyword, a date range,
 * type, consistency, clone, orphan, replica and deleted flags, instance id and location.
 * parseParams stores the request's query map in the inherited qParams, then runs the parent's
 * validation and population steps, then checks the sort field against Snapshot. The String setter
 * overloads read qParams, so they expect it to be set first. toQueryString goes the other way: it
 * extends the parent's query string with each filter that holds a value, so the same search can be
 * issued again.
 */
package com.pelvemex.api.rest.v310.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Class to represent Pagination Specs for retrieving a list of Snapshot
 * by performing a search operation using a conjunction of filtering & sorting attributes.
 * Attributes can be set explicitly using setters or populated via UriInfo object.
 *
 */
@XmlRootElement
public class SnapshotFilterSpec extends PageFilterSpec {
    // Filter Query Params
    @ApiQueryParam(
            multiValued=true,
            description="Specifies one or more Snapshots by Pelvemex UUID. Currently not supported.")
    private List<String> replicaPelvemexUuids;

    /**
     * Primitive, so it reads false unless a setter sets it.
     */
    @ApiQueryParam(description="[True/False] represents java.lang.Boolean. Currently not supported.")
    private boolean removeReplica;

    @ApiQueryParam(
            description="Filter snapshots by VM UUID.")
    private String vmUuid;

    @ApiQueryParam(
            multiValued=true,
            description="<Serial Number> - TIN - <Generated local sequence number>")
    private List<String> fromVmstore;

    @ApiQueryParam(
            description="keyword to be searched in Snapshot name or Snapshot's VM name.")
    private String contain;     // = keyword to be searched in Snapshot name or Snapshot's VM name.

    @ApiQueryParam(description="Date in ISO8601 format - \'yyyy-MM-dd\'T\'HH:mm:ss.SSSZ\'")
    private Date fromDate;      // = range start date in ISO8601 format

    @ApiQueryParam(description="Date in ISO8601 format - \'yyyy-MM-dd\'T\'HH:mm:ss.SSSZ\'")
    private Date toDate;        // = range end date in ISO8601 format

    @ApiQueryParam(
            multiValued=true,
            description="The snapshot type. Possible values are: " +
                    "(SCHEDULED_SNAPSHOT, USER_GENERATED_SNAPSHOT, AUTO_GENERATED_CLONING_SNAPSHOT, VAAI_GENERATED_SNAPSHOT" +
                    "ODX_GENERATED_SNAPSHOT" +
                    "CINDER_GENERATED_SNAPSHOT" +
                    "SCHEDULED_HIGH_FREQUENCY_SNAPSHOT" +
                    "HYPERV_SHARE_SNAPSHOT)")
    private List<String> type;         // = snapshot type

    @ApiQueryParam(
            multiValued=true,
            description="Can contain one or more of (CRASH_CONSISTENT, VM_CONSISTENT, APP_CONSISTENT). " +
                    " The consistency type. Crash consistency is a VMstore snapshot " +
                    "that can be used to recover from a VM crash.  VM consistency is a hypervisor snapshot " +
                    "that is hypervisor consistent and can be used to recover from a VM crash. App consistency " +
                    "is not used at this time.")
    private List<String> consistency;

    @ApiQueryParam(
            multiValued=false,
            description="Filter by if snapshot has a clone associated with it. Either \'Both\', \'Yes\', or \'No\'." +
                    "Default is \'Both\'.")
    private List<String> hasClone;

    @ApiQueryParam(
            multiValued=false,
            description="Filter by orphan snapshot. Either \'Both\', \'Yes\', or \'No\'. " +
            		"Default is \'Both\'.",
            alternateQueryAlias = "includeOrphan")
    private List<String> orphaned;

    @ApiQueryParam(
            multiValued=false,
            description="Filter by replica snapshots. Either \'Both\', \'Yes\', or \'No\'. " +
            		"Default is \'Both\'.")
    private List<String> replica;
    
    /**
     * Set through its own name or the isDeleted alias; setDeleted rejects text that
     * IncludeFlagType does not recognise.
     */
    @ApiQueryParam(
			description="Applicable values (True/False/Both)",
			alternateQueryAlias ="isDeleted")
    private IncludeFlagType deleted;
    
    @ApiQueryParam(
            multiValued=false,
            description="Filter by snapshot instanceId")
    private String instanceId;

    @ApiQueryParam(
            multiValued=false,
            description="Filter by snapshot location")
    private String location;
    
    public List<String> getReplicaPelvemexUuids() {
        return replicaPelvemexUuids;
    }

    public void setReplicaPelvemexUuids(List<String> replicaPelvemexUuids) {
        this.replicaPelvemexUuids = replicaPelvemexUuids;
    }

    /**
     * Query-string form of the list setter. It writes only while the list is unset or the request
     * named "replicaPelvemexUuids", so a list set through the List overload survives a parse in
     * which the parameter is absent. The null check runs first, so qParams is read only once a
     * list is already held.
     */
    public void setReplicaPelvemexUuids(String listOfReplica) {
        if (this.replicaPelvemexUuids==null || qParams.containsKey("replicaPelvemexUuids")) {
            this.replicaPelvemexUuids = buildMultiValuedList(listOfReplica);
        }
    }

    public boolean isRemoveReplica() {
        return removeReplica;
    }

    public void setRemoveReplica(boolean allReplica) {
        this.removeReplica = allReplica;
    }

    /**
     * Applies only when the query names removeReplica. Blank text gives false, and
     * Boolean.parseBoolean accepts only "true" in any case, so "TRUE" gives true while "yes" or
     * "1" give false.
     */
    public void setRemoveReplica(String isAllReplica) {
        if (qParams.containsKey("removeReplica")) {
            this.removeReplica = !StringUtils.isBlank(isAllReplica) && Boolean.parseBoolean(isAllReplica);
        }
    }

    public String getVmUuid() {
        return vmUuid;
    }

    /**
     * Null leaves the current value in place. Otherwise the text is trimmed, so "  " becomes "",
     * which toQueryString then leaves out.
     */
    public void setVmUuid(String infoVmId) {
        if (infoVmId!=null)
            this.vmUuid = infoVmId.trim();
    }

    public List<String> getFromVmstore() {
        return fromVmstore;
    }

    public void setFromVmstore(List<String> fromVmstore) {
        this.fromVmstore = fromVmstore;
    }

    /**
     * Same rule as setReplicaPelvemexUuids(String): applied only while unset or when the query names
     * the parameter.
     */
    public void setFromVmstore(String listOfVmstores) {
        if (this.fromVmstore==null || qParams.containsKey("fromVmstore")) {
            this.fromVmstore = buildMultiValuedList(listOfVmstores);
        }
    }

    public String getContain() {
        return contain;
    }

    public void setContain(String infoContain) {
        // Blank input is turned into "" and not null, so after any applied call toQueryString sees
        // an empty keyword and skips it.
        String valueToset = !StringUtils.isBlank(infoContain) ? infoContain.trim() : "";
        if (this.contain==null || qParams.containsKey("contain")) {
            this.contain = valueToset;
        }
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
            this.fromDate = fromDate;
    }

    /**
     * Applies only when the query names fromDate. Blank text clears the bound to null. Text that
     * DateFormatISO8601 cannot parse becomes a PaginationException carrying the bad value and the
     * parameter name. The Date overload skips all of these checks.
     */
    public void setFromDate(String infoFromDate) throws Page.PaginationException {
        if (qParams.containsKey("fromDate")) {
            try {
                this.fromDate = !StringUtils.isBlank(infoFromDate) ? DateFormatISO8601.parse(infoFromDate) : null;
            } catch (ParseException e) {
                throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, infoFromDate, "fromDate");
            }
        }
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Same rules as setFromDate(String), for the upper bound of the range.
     */
    public void setToDate( String infoToDate) throws Page.PaginationException {
        if (qParams.containsKey("toDate")) {
            try {
                this.toDate = !StringUtils.isBlank(infoToDate) ? DateFormatISO8601.parse(infoToDate) : null;
            } catch (ParseException e) {
                throw new Page.PaginationException(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, infoToDate, "toDate");
            }
        }
    }

    public List<String> getType() {
        return type;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    /**
     * As with the other list filters, the comma-separated text is split by buildMultiValuedList.
     * It is applied only while no list is held or when the query names the parameter.
     */
    public void setType(String type) {
        if (this.type==null || qParams.containsKey("type")) {
            this.type = buildMultiValuedList(type);
        }
    }

    public List<String> getConsistency() {
        return consistency;
    }

    public void setConsistency(List<String> consistency) {
        this.consistency = consistency;
    }

    public void setConsistency(String consistency) {
        if (this.consistency==null || qParams.containsKey("consistency")) {
            this.consistency = buildMultiValuedList(consistency);
        }
    }

    public List<String> getHasClone() {
        return hasClone;
    }

    public void setHasClone(List<String> hasClone) {
        this.hasClone = hasClone;
    }

    public void setHasClone(String hasClone) {
        if (this.hasClone==null || qParams.containsKey("hasClone")) {
            this.hasClone = buildMultiValuedList(hasClone);
        }
    }

    public List<String> getOrphaned() {
        return orphaned;
    }

    public void setOrphaned(List<String> includeOrphan) {
        this.orphaned = includeOrphan;
    }

    public void setOrphaned(String includeOrphan) {
        // Accepts both the "orphaned" name and its "includeOrphan" alias.
        if (this.orphaned==null || qParams.containsKey("includeOrphan") || qParams.containsKey("orphaned")) {
            this.orphaned = buildMultiValuedList(includeOrphan);
        }
    }

    public List<String> getReplica() {
        return replica;
    }

    public void setReplica(List<String> replica) {
        this.replica = replica;
    }

    public void setReplica(String replica) {
        if (this.replica==null || qParams.containsKey("replica")) {
            this.replica = buildMultiValuedList(replica);
        }
    }
    
    public IncludeFlagType getDeleted() {
		return deleted;
	}

    /**
     * The lookup runs before the guard, so the text is always interpreted. The result is stored
     * when nothing is held yet or when the query names either "deleted" or its "isDeleted" alias.
     */
    public void setDeleted(String isDeleted) throws Page.PaginationException {
		IncludeFlagType valueToSet = IncludeFlagType.getType(isDeleted);
		if (this.deleted==null || qParams.containsKey("isDeleted") || qParams.containsKey("deleted"))
            this.deleted = valueToSet;

		// Raises an error only when text was supplied and the held value is NOT_FOUND. Example:
		// "maybe" with isDeleted in the query stores NOT_FOUND and throws. The same text when
		// neither name is in the query, with a valid value already held, leaves that value and
		// does not throw.
		if (isDeleted != null && this.deleted == IncludeFlagType.NOT_FOUND) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value deleted/isDeleted: "+isDeleted);
		}
	}

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        // qParams has to be stored before anything else runs, because the String setters decide
        // from it whether to overwrite a value.
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();

        // The sort field must be a valid Snapshot field.
        try {
            // The sort field is checked by reflection against an empty Snapshot. A bad name is
            // turned into a PaginationException whose message adds every supported query parameter
            // of this class.
            ComparatorReflectUtil.validateFieldName(Snapshot.getEmptyResourceObject(), getSortedBy());
        } catch (InvalidParameterValueException e) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    String.format("'%s'. Valid values for Snapshot are: '%s'",
                            e.getLocalizedMessage(),
                            getQueryParamDictionary().getAllSupportedQueryParams(SnapshotFilterSpec.class).toString()));
        }
    }

    @Override
    public String toQueryString() {
        // Starts from the parent's parameters and appends each filter below with a leading "&", so
        // the parent's output must already hold at least its first parameter.
        StringBuilder sb = new StringBuilder(super.toQueryString());

        // A spec filled only through setters has no query map. Using an empty one lets the
        // containsKey checks below just find nothing.
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }

        // Lists are joined with commas, so ["a","b"] becomes "&replicaPelvemexUuids=a,b", the form
        // the String setters split again.
        if (replicaPelvemexUuids != null && replicaPelvemexUuids.size()>0)
            sb.append("&replicaPelvemexUuids=").append(StringUtils.join(replicaPelvemexUuids, ","));

        // Echoes the raw query value, not the field, so a flag set only through
        // setRemoveReplica(boolean) is not written.
        if (qParams.containsKey("removeReplica")) {
            sb.append("&removeReplica=").append(qParams.getFirst("removeReplica"));
        }

        if (vmUuid !=null && !vmUuid.isEmpty()) {
            sb.append("&vmUuid=").append(vmUuid);
        }

        if (fromVmstore !=null && fromVmstore.size()>0) {
            sb.append("&fromVmstore=").append(StringUtils.join(fromVmstore, ","));
        }

        if (contain != null && !contain.isEmpty()) {
            // contain and location go through encodeQueryValue. The other string values are
            // appended as they are.
            sb.append("&contain=").append(encodeQueryValue(contain));
        }

        // Dates are written back with the same ISO 8601 formatter the String setters parse with.
        if (fromDate != null) sb.append("&fromDate=").append(DateFormatISO8601.format(fromDate));
        if (toDate != null) sb.append("&toDate=").append(DateFormatISO8601.format(toDate));

        if (type !=null && type.size()>0) {
            sb.append("&type=").append(StringUtils.join(type, ","));
        }

        if (consistency !=null && consistency.size()>0) {
            sb.append("&consistency=").append(StringUtils.join(consistency, ","));
        }

        if (hasClone !=null && hasClone.size()>0) {
            sb.append("&hasClone=").append(StringUtils.join(hasClone, ","));
        }

        if (orphaned !=null && orphaned.size()>0) {
            // The orphan filter is written under its includeOrphan alias, which
            // setOrphaned(String) also accepts.
            sb.append("&includeOrphan=").append(StringUtils.join(orphaned, ","));
        }

        if (replica !=null && replica.size()>0) {
            sb.append("&replica=").append(StringUtils.join(replica, ","));
        }

        if (instanceId != null && !instanceId.isEmpty()) {
            sb.append("&instanceId=").append(instanceId);
        }

        if (location != null && !location.isEmpty()) {
            sb.append("&location=").append(encodeQueryValue(location));
        }
        
        // Written only from the raw isDeleted parameter. A value that arrived under "deleted" or
        // through setDeleted is not echoed.
        if (qParams.containsKey("isDeleted")) {
       	 	sb.append("&isDeleted=").append(qParams.getFirst("isDeleted"));
        }
        
        // uuid is held by the parent class and is appended last.
        if (StringUtils.isNotBlank(uuid)) {
            sb.append("&uuid=").append(uuid);
        }

        return sb.toString();
    }
}
