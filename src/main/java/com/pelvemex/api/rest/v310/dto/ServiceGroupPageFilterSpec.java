/*
 * Holds the query-parameter filters for a paged service group listing, on top of the paging
 * filters of PageFilterSpec. Each field's @ApiQueryParam names the setter that receives the raw
 * query string. List setters split the string with buildMultiValuedList and keep only the first
 * non-blank value they are given. The deleted and membershipType setters parse into enums and
 * throw PaginationException for unrecognised text, and their getters supply a default when nothing
 * was stored. toQueryString turns the stored filters back into "&name=value" pairs after the
 * superclass's own query string.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.ErrorCodes;

import java.util.List;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Versioned page filter custom spec
 *
 */
@XmlRootElement
public class ServiceGroupPageFilterSpec extends PageFilterSpec
{
    public ServiceGroupPageFilterSpec()
    {
        super();
    }

    /**
     * Each constant has a lowercase wire name next to its Java name, and NOT_FOUND is the marker
     * for text that matches no other constant.
     */
    @XmlEnum(String.class)
    public static enum MembershipType
    {
        STATIC("static"),
        DIRECTORY("directory"),
        ALL("all"),
        NOT_FOUND("not_found");

        private String typeName;

        MembershipType(String typeName)
        {
            this.typeName = typeName;
        }

        /**
         * Returns NOT_FOUND for null or unmatched input instead of throwing, so each caller
         * decides whether that is an error.
         */
        public static MembershipType getType(String name)
        {
            if (name == null)
            {
                return NOT_FOUND;
            }

            MembershipType[] types = MembershipType.values();

            for (MembershipType type : types)
            {
                // Matching ignores case and accepts either the constant name or the wire name, so
                // "Directory", "DIRECTORY" and "directory" all give DIRECTORY, and "not_found"
                // itself resolves to NOT_FOUND.
                if (name.equalsIgnoreCase(type.name()) || name.equalsIgnoreCase(type.typeName))
                {
                    return type;
                }
            }
            return NOT_FOUND;
        }
    }

    /**
     * Stays null until a non-blank value arrives, and a null field is left out of toQueryString.
     */
    @ApiQueryParam(multiValued = true, customSetterMethod = "setCapabilities", description = "Service group capabilities")
    private List<String> capabilities;

    /**
     * The setter accepts both "deleted" and the alias "isDeleted", and both keys are checked when
     * deciding whether a later value may overwrite an earlier one.
     */
    @ApiQueryParam(customSetterMethod = "setDeleted", description = "Return deleted service groups. Applicable values (True/False/Both)", alternateQueryAlias = "isDeleted")
    private IncludeFlagType deleted;

    /**
     * Left null when the request does not set it, even though the getter reports ALL in that case.
     */
    @ApiQueryParam(customSetterMethod = "setMembershipType", description = "Return service groups based on membership type. Applicable values (directory)")
    private MembershipType membershipType;

    @TgcOnly
    @ApiQueryParam(multiValued = true, customSetterMethod = "setSyncReplVmstorePelvemexUuids", description = "Pelvemex UUIDs of the VMstores participating in the synchronously replicated service group.")
    private List<String> syncReplVmstorePelvemexUuids;

    @TgcOnly
    @ApiQueryParam(customSetterMethod = "setQuorumServerId", description = "Quorum server uuid configured for the service group")
    private String quorumServerId;

    @TgcOnly
    @ApiQueryParam(multiValued = true, customSetterMethod = "setSyncReplStates", description = "Current states of synchronously replicated service group")
    private List<String> syncReplStates;

    @TgcOnly
    @ApiQueryParam(multiValued = true, customSetterMethod = "setPrimaryVmstorePelvemexUuids", description = "Pelvemex UUIDs of the primary VMstores participating in synchronously replicated service group")
    private List<String> primaryVmstorePelvemexUuids;

    @TgcOnly
    @ApiQueryParam(multiValued = true, customSetterMethod = "setSecondaryVmstorePelvemexUuids", description = "Pelvemex UUIDs of the secondary VMstores participating in synchronously replicated service group")
    private List<String> secondaryVmstorePelvemexUuids;

    @TgcOnly
    @ApiQueryParam(multiValued = true, customSetterMethod = "setQuorumServerStates", description = "Quorum server states")
    private List<String> quorumServerStates;

	/**
	 * Only the first non-blank call stores anything. After "a,b", a later "c" is ignored, and null
	 * or whitespace-only input is skipped without error.
	 */
	public void setCapabilities(String capabilities)
	{
		if (this.capabilities == null && StringUtils.isNotBlank(capabilities))
		{
			this.capabilities = buildMultiValuedList(capabilities);
		}
	}

	public List<String> getCapabilities()
	{
		return capabilities;
	}

    public void setDeleted(String isDeleted) throws Page.PaginationException
    {
        IncludeFlagType valueToSet = IncludeFlagType.getType(isDeleted);
        // Overwriting an earlier value is allowed only while the query parameters hold one of the
        // two keys; otherwise only the first call stores a value.
        if (this.deleted == null || qParams.containsKey("isDeleted") || qParams.containsKey("deleted"))
        {
            this.deleted = valueToSet;
        }

        // Validation reads the stored field rather than valueToSet, so it throws only when an
        // unrecognised value was actually stored. A null argument never throws.
        if (isDeleted != null && deleted == IncludeFlagType.NOT_FOUND)
        {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid value deleted/isDeleted: " + isDeleted);
        }
    }

    /**
     * When nothing was stored, the default is whatever IncludeFlagType parses from "false". The
     * field itself stays null, so toQueryString still omits it.
     */
    public IncludeFlagType getDeleted()
    {
        if (deleted == null)
        {
            return IncludeFlagType.getType("false");
        }

        return deleted;
    }

    public void setMembershipType(String membershipType) throws Page.PaginationException
    {
        MembershipType valueToSet = MembershipType.getType(membershipType);
        // The same first-wins rule as setDeleted, except that only the "membershipType" key
        // permits overwriting.
        if (this.membershipType == null || qParams.containsKey("membershipType"))
        {
            this.membershipType = valueToSet;
        }

        // For example, "static" stores STATIC and passes, while "bogus" stores NOT_FOUND and
        // throws INVALID_QUERY_PARAMETER_VALUE.
        if (membershipType != null && this.membershipType == MembershipType.NOT_FOUND)
        {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid value for membershipType: " + membershipType);
        }
    }

    /**
     * An unset filter reads as ALL, because getType("all") matches the wire name of ALL.
     */
    public MembershipType getMembershipType()
    {
        if (this.membershipType == null)
        {
            return MembershipType.getType("all");
        }

        return membershipType;
    }

    public void setSyncReplVmstorePelvemexUuids(String syncReplVmstorePelvemexUuids)
	{
		if (this.syncReplVmstorePelvemexUuids == null && StringUtils.isNotBlank(syncReplVmstorePelvemexUuids))
		{
			this.syncReplVmstorePelvemexUuids = buildMultiValuedList(syncReplVmstorePelvemexUuids);
		}
	}

    public List<String> getSyncReplVmstorePelvemexUuids()
    {
        return syncReplVmstorePelvemexUuids;
    }

    /**
     * The id is stored as given, not split into a list, and only the first non-blank value is
     * kept.
     */
    public void setQuorumServerId(String quorumServerId) throws Page.PaginationException
    {
        if (this.quorumServerId == null && StringUtils.isNotBlank(quorumServerId))
        {
            this.quorumServerId = quorumServerId;
        }
    }

    public String getQuorumServerId()
    {
        return quorumServerId;
    }

    public List<String> getSyncReplStates()
    {
        return syncReplStates;
    }

    public void setSyncReplStates(String syncReplStates)
	{
		if (this.syncReplStates == null && StringUtils.isNotBlank(syncReplStates))
		{
			this.syncReplStates = buildMultiValuedList(syncReplStates);
		}
	}

    public List<String> getPrimaryVmstorePelvemexUuids()
    {
        return primaryVmstorePelvemexUuids;
    }

    public void setPrimaryVmstorePelvemexUuids(String primaryVmstorePelvemexUuids)
	{
		if (this.primaryVmstorePelvemexUuids == null && StringUtils.isNotBlank(primaryVmstorePelvemexUuids))
		{
			this.primaryVmstorePelvemexUuids = buildMultiValuedList(primaryVmstorePelvemexUuids);
		}
	}

	public List<String> getSecondaryVmstorePelvemexUuids()
	{
		return secondaryVmstorePelvemexUuids;
	}

    public void setSecondaryVmstorePelvemexUuids(String secondaryVmstorePelvemexUuids)
	{
		if (this.secondaryVmstorePelvemexUuids == null && StringUtils.isNotBlank(secondaryVmstorePelvemexUuids))
		{
			this.secondaryVmstorePelvemexUuids = buildMultiValuedList(secondaryVmstorePelvemexUuids);
		}
	}

    public List<String> getQuorumServerStates()
    {
        return quorumServerStates;
    }

    public void setQuorumServerStates(String quorumServerStates)
	{
		if (this.quorumServerStates == null && StringUtils.isNotBlank(quorumServerStates))
		{
			this.quorumServerStates = buildMultiValuedList(quorumServerStates);
		}
	}

    @Override
    public String toQueryString()
    {
        // The superclass output comes first, and each filter that is present is appended in a
        // fixed order as "&name=value", with list values joined by commas.
        StringBuilder sb = new StringBuilder(super.toQueryString());
        if (capabilities != null && !capabilities.isEmpty()) {
            sb.append("&capabilities=").append(StringUtils.join(capabilities, ","));
        }
        // Enums are appended through their default toString, so the constant name is written (for
        // example "&membershipType=DIRECTORY"), not the lowercase wire name. NOT_FOUND is never
        // written.
        if (deleted != null && deleted != IncludeFlagType.NOT_FOUND) {
            sb.append("&deleted=").append(deleted);
        }
        if (membershipType != null && membershipType != MembershipType.NOT_FOUND) {
            sb.append("&membershipType=").append(membershipType);
        }
        if (syncReplVmstorePelvemexUuids != null && !syncReplVmstorePelvemexUuids.isEmpty()) {
            sb.append("&syncReplVmstorePelvemexUuids=").append(StringUtils.join(syncReplVmstorePelvemexUuids, ","));
        }
        if (quorumServerId != null) {
            sb.append("&quorumServerId=").append(quorumServerId);
        }
        // These lists are checked only for null, not for emptiness, unlike capabilities and
        // syncReplVmstorePelvemexUuids. For example, ["up","down"] is written as
        // "&syncReplStates=up,down".
        if (syncReplStates != null) {
            sb.append("&syncReplStates=").append(StringUtils.join(syncReplStates, ","));
        }
        if (primaryVmstorePelvemexUuids != null) {
            sb.append("&primaryVmstorePelvemexUuids=").append(StringUtils.join(primaryVmstorePelvemexUuids, ","));
        }
        if (secondaryVmstorePelvemexUuids != null) {
            sb.append("&secondaryVmstorePelvemexUuids=").append(StringUtils.join(secondaryVmstorePelvemexUuids, ","));
        }
        if (quorumServerStates != null) {
            sb.append("&quorumServerStates=").append(StringUtils.join(quorumServerStates, ","));

        }
        return sb.toString();
    }
}
