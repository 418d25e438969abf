package com.pelvemex.api.rest.v310.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.Filter;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.sorting.comparator.ComparatorReflectUtil;
import com.pelvemex.api.sorting.comparator.InvalidParameterValueException;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualDiskFilterSpec extends VirtualEntityFilterSpec {

    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "path", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
    @ApiQueryParam(description = "Virtual Disk path")
    private String path;

    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "displayName", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
    @ApiQueryParam(description = "Virtual Disk display name")
    private String displayName;

    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "vmName", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
    @ApiQueryParam(description = "Name of the VM the Virtual Disk belongs to")
    private String vmName;

    /**
     * Maps to the nested ref vmUuid.uuid, not a top-level attribute.
     */
    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "vmUuid.uuid", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
    @ApiQueryParam(description = "Pelvemex Uuid of VM this disk belongs to")
    private String vmUuid;

    /**
     * Accepted under both autoAligned and the isAutoAligned alias.
     */
    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "isAutoAligned", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN) })
    @ApiQueryParam(description = "Applicable values (True/False/Both)",
            alternateQueryAlias = "isAutoAligned")
    private IncludeFlagType autoAligned;

    @Filter(mappedToAttributes = {
            @Filter.Attribute(ref = "isDiskDrive", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.BOOLEAN) })
    @ApiQueryParam(description = "Applicable values (True/False/Both)",
            alternateQueryAlias = "isDiskDrive")
    private IncludeFlagType isDiskDrive;

    /**
     * Default constructor
     */
    public VirtualDiskFilterSpec() {
        // Supplies VdAttribute as the attribute type used by the @Filter mappings.
        super(VdAttribute.class);
    }

    /**
     * @return the Virtual Disk's path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the Virtual Disk's display name/
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the name of the VM that the Virtual Disk belongs to.
     */
    public String getVmName() {
        return vmName;
    }

    /**
     * @return the Pelvemex Uuid of the VM that the Virtual Disk belongs to.
     */
    public String getVmUuid() {
        return vmUuid;
    }

    /**
     * @return the autoAligned
     */
    public IncludeFlagType getAutoAligned() { return autoAligned; }

    /**
     * @return the isDiskDrive filter flag
     */
    public IncludeFlagType getIsDiskDrive() {
        return isDiskDrive;
    }

    /**
     * Sets the Virtual Disk path. If the input is null, the input will be ignored.
     * @param path the path to set
     */
    public void setPath(String path) {
        // The value is trimmed, but an empty result is kept as the empty string. toQueryString
        // skips empty values.
        if (path != null) {
            this.path = path.trim();
        }
    }

    /**
     * Sets the Virtual Disk display name. If the input is null, the input will be ignored.
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        if (displayName != null) {
            this.displayName = displayName.trim();
        }
    }

    /**
     * Sets name of the VM that the Virtual Disk belongs to. If the input is null, the input will be ignored.
     * @param vmName the vmName to set
     */
    public void setVmName(String vmName) {
        if (vmName != null) {
            this.vmName = vmName.trim();
        }
    }

    /**
     * Sets Pelvemex Uuid of the VM that the Virtual Disk belongs to. If the input is null, the input will be ignored.
     * @param vmUuid the vmUuid to set
     */
    public void setVmUuid(String vmUuid) {
        if (vmUuid != null) {
            this.vmUuid = vmUuid.trim();
        }
    }

    public void setAutoAligned(String isAutoAligned) throws Page.PaginationException {
        final IncludeFlagType valueToSet = IncludeFlagType.getType(isAutoAligned);

        // An existing value is replaced only when the query named either spelling of the
        // parameter.
        if (this.autoAligned == null || qParams.containsKey("isAutoAligned") || qParams.containsKey("autoAligned")) {
            this.autoAligned = valueToSet;
        }
        // Checks the stored field, not valueToSet, and throws only for a non-null input. A null
        // input never raises an error.
        if (isAutoAligned != null && this.autoAligned == IncludeFlagType.NOT_FOUND) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value autoAligned/isAutoAligned: " + isAutoAligned);
        }
    }

    public void setIsDiskDrive(String isDiskDrive) throws Page.PaginationException {
        final IncludeFlagType valueToSet = IncludeFlagType.getType(isDiskDrive);

        // An existing value is replaced only when the query named isDiskDrive.
        if (this.isDiskDrive == null || qParams.containsKey("isDiskDrive")) {
            this.isDiskDrive = valueToSet;
        }
        // As with autoAligned, a null input never throws.
        if (isDiskDrive != null && this.isDiskDrive == IncludeFlagType.NOT_FOUND) {
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    "Invalid value isDiskDrive: " + isDiskDrive);
        }
    }

    /**
     * Parse query parameters from url to VirtualDiskFilterSpec object
     *
     * @throws Page.PaginationException
     */
    @Override
    public void parseParams(final UriInfo uriInfo) throws Page.PaginationException {
        // The String setters read qParams, so it is stored before population and value checks.
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
        validateParamValues();
        // The sort field must name a field of VirtualDisk, checked against an empty instance.
        try {
            // validate the field used for sorting
            ComparatorReflectUtil.validateFieldName(VirtualDisk.getEmptyResourceObject(),
                    getSortedBy());
        } catch (InvalidParameterValueException e) {
            // The message lists every query parameter this spec supports.
            throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE,
                    String.format("'%s'. Valid values for VirtualDisk are: '%s'", e.getLocalizedMessage(), getQueryParamDictionary()
                            .getAllSupportedQueryParams(VirtualDiskFilterSpec.class).toString()));
        }

    }

    @Override
    public String toQueryString() {
        final StringBuilder sb = new StringBuilder(super.toQueryString());
        // Created on demand so a spec built without parseParams can still be serialised. This
        // replaces the null field on this object.
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }

        if (path != null && !path.isEmpty()) {
            sb.append("&path=").append(encodeQueryValue(path));
        }

        if (displayName != null && !displayName.isEmpty()) {
            sb.append("&displayName=").append(encodeQueryValue(displayName));
        }

        if (vmName != null && !vmName.isEmpty()) {
            sb.append("&vmName=").append(encodeQueryValue(vmName));
        }

        if (vmUuid != null && !vmUuid.isEmpty()) {
            sb.append("&vmUuid=").append(encodeQueryValue(vmUuid));
        }

        // Echoes the raw first query value rather than the field, under whichever name the
        // query used.
        if (qParams.containsKey("isAutoAligned")) {
            sb.append("&isAutoAligned=").append(qParams.getFirst("isAutoAligned"));
        } else if (qParams.containsKey("autoAligned")) {
            sb.append("&autoAligned=").append(qParams.getFirst("autoAligned"));
        }

        // Emitted only when the query held isDiskDrive, not when the field was set otherwise.
        if (qParams.containsKey("isDiskDrive")) {
            sb.append("&isDiskDrive=").append(qParams.getFirst("isDiskDrive"));
        }

        return sb.toString();
    }
}
