/*
 * A mutable value object that describes one sync-replication error for a service group: the
 * group's id and name, the error code as a string, and optional name, short description, detailed
 * description and free text. equals and hashCode both use all seven fields and treat null safely,
 * so two instances are equal only when every field matches. Because every field has a setter,
 * changing an instance after it is stored in a hash-based collection breaks lookups of that entry.
 */
package com.pelvemex.syncrepl.model;

public class SyncReplError{
    private String serviceGroupId;
    private String serviceGroupName;
    /**
     * Kept as a plain String, so any code text is accepted and no enum mapping is applied.
     */
    private String errorCode;
    private String errorName;
    private String errorShortDescription;
    private String errorDetailedDescription;
    private String errorText;

    /**
     * Leaves errorName, both descriptions and errorText null; callers fill them later through the
     * setters if needed.
     */
    public SyncReplError(String sgId, String serviceGroupName, String errorCode) {
        this.serviceGroupId = sgId;
        this.serviceGroupName = serviceGroupName;
        this.errorCode = errorCode;
    }

    /**
     * The svgId and svgName parameters become serviceGroupId and serviceGroupName.
     */
    public SyncReplError(String svgId, String svgName, String errorCode, String errorName, String errorShortDescription, String errorDetailedDescription, String errorText) {
        this.serviceGroupId = svgId;
        this.serviceGroupName = svgName;
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorShortDescription = errorShortDescription;
        this.errorDetailedDescription = errorDetailedDescription;
        this.errorText = errorText;
    }

    public String getServiceGroupId() {
        return serviceGroupId;
    }

    public void setServiceGroupId(String serviceGroupId) {
        this.serviceGroupId = serviceGroupId;
    }

    public String getServiceGroupName() {
        return serviceGroupName;
    }

    public void setServiceGroupName(String serviceGroupName) {
        this.serviceGroupName = serviceGroupName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorShortDescription() {
        return errorShortDescription;
    }

    public void setErrorShortDescription(String errorShortDescription) {
        this.errorShortDescription = errorShortDescription;
    }

    public String getErrorDetailedDescription() {
        return errorDetailedDescription;
    }

    public void setErrorDetailedDescription(String errorDetailedDescription) {
        this.errorDetailedDescription = errorDetailedDescription;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into a running total multiplied by 31, counting null as 0. When
        // every field is null the result is 31 to the seventh power, 27512614111, which wraps in
        // int arithmetic to 1742810335.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((errorCode == null) ? 0 : errorCode.hashCode());
        result = prime * result + ((errorDetailedDescription == null) ? 0 : errorDetailedDescription.hashCode());
        result = prime * result + ((errorName == null) ? 0 : errorName.hashCode());
        result = prime * result + ((errorShortDescription == null) ? 0 : errorShortDescription.hashCode());
        result = prime * result + ((errorText == null) ? 0 : errorText.hashCode());
        result = prime * result + ((serviceGroupId == null) ? 0 : serviceGroupId.hashCode());
        result = prime * result + ((serviceGroupName == null) ? 0 : serviceGroupName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a plain SyncReplError,
        // which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        SyncReplError other = (SyncReplError) obj;
        // Each field is compared the same null-safe way: two nulls match, while a null and a
        // non-null value do not.
        if (errorCode == null) {
            if (other.errorCode != null)
                return false;
        } else if (!errorCode.equals(other.errorCode))
            return false;
        if (errorDetailedDescription == null) {
            if (other.errorDetailedDescription != null)
                return false;
        } else if (!errorDetailedDescription.equals(other.errorDetailedDescription))
            return false;
        if (errorName == null) {
            if (other.errorName != null)
                return false;
        } else if (!errorName.equals(other.errorName))
            return false;
        if (errorShortDescription == null) {
            if (other.errorShortDescription != null)
                return false;
        } else if (!errorShortDescription.equals(other.errorShortDescription))
            return false;
        if (errorText == null) {
            if (other.errorText != null)
                return false;
        } else if (!errorText.equals(other.errorText))
            return false;
        if (serviceGroupId == null) {
            if (other.serviceGroupId != null)
                return false;
        } else if (!serviceGroupId.equals(other.serviceGroupId))
            return false;
        if (serviceGroupName == null) {
            if (other.serviceGroupName != null)
                return false;
        } else if (!serviceGroupName.equals(other.serviceGroupName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Each value appears inside single quotes, and a null field prints as 'null'.
        return "SyncReplError{" +
                "serviceGroupId='" + serviceGroupId + '\'' +
                ", serviceGroupName='" + serviceGroupName + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorName='" + errorName + '\'' +
                ", errorShortDescription='" + errorShortDescription + '\'' +
                ", errorDetailedDescription='" + errorDetailedDescription + '\'' +
                ", errorText='" + errorText + '\'' +
                '}';
    }

}
