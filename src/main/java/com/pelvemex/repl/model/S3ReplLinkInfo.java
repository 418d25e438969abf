/*
 * Holds the keys and the data and admin endpoints of an S3-style destination for a cloud
 * replication link, along with its storage type, which unlike AwsReplLinkInfo is stored and can be
 * set. The base class's JSON adapter reads an info as this class only when a storage type field is
 * present, and update error messages name the type. isValidUpdate rejects a change of type or
 * endpoints, and toString masks both keys on a copy before formatting.
 */
package com.pelvemex.repl.model;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class S3ReplLinkInfo extends CloudReplLinkDestinationInfo implements Cloneable {
    private String accessKey;
    private String secretKey;
    private String dataEndPoint;
    private String adminEndPoint;
    /**
     * Must stay non-null: Gson leaves null fields out by default, so JSON without it reads back as
     * AwsReplLinkInfo, and isValidUpdate calls equals and toString on it.
     */
    private ReplLinkCloudStorageType replLinkCloudStorageType;

    public S3ReplLinkInfo(String accessKey, String secretKey, String dataEndPoint, String adminEndPoint,
            ReplLinkCloudStorageType cloudStorageType) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.dataEndPoint = dataEndPoint;
        this.adminEndPoint = adminEndPoint;
        this.replLinkCloudStorageType = cloudStorageType;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getDataEndPoint() {
        return dataEndPoint;
    }

    public void setDataEndPoint(String dataEndPoint) {
        this.dataEndPoint = dataEndPoint;
    }

    public String getAdminEndPoint() {
        return adminEndPoint;
    }

    public void setAdminEndPoint(String adminEndPoint) {
        this.adminEndPoint = adminEndPoint;
    }

    @Override
    public ReplLinkCloudStorageType getReplLinkCloudStorageType() {
        return replLinkCloudStorageType;
    }

    @Override
    public void setReplLinkCloudStorageType(ReplLinkCloudStorageType replLinkCloudStorageType) {
        this.replLinkCloudStorageType = replLinkCloudStorageType;
    }

    @Override
    public int hashCode() {
        // The storage type is left out here and in equals, so two infos with the same keys and
        // endpoints are equal even if their types differ.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(getAccessKey());
        hashCodeBuilder.append(getSecretKey());
        hashCodeBuilder.append(getDataEndPoint());
        hashCodeBuilder.append(getAdminEndPoint());
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof S3ReplLinkInfo)) {
            return false;
        }

        S3ReplLinkInfo s3ReplLinkInfo = (S3ReplLinkInfo) object;

        EqualsBuilder equalsBuilder = new EqualsBuilder();

        equalsBuilder.append(getAccessKey(), s3ReplLinkInfo.getAccessKey());
        equalsBuilder.append(getSecretKey(), s3ReplLinkInfo.getSecretKey());
        equalsBuilder.append(getDataEndPoint(), s3ReplLinkInfo.getDataEndPoint());
        equalsBuilder.append(getAdminEndPoint(), s3ReplLinkInfo.getAdminEndPoint());

        return equalsBuilder.isEquals();
    }

    @Override
    public void isValidUpdate(CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo) throws UnsupportedOperationException {
        if (cloudReplLinkDestinationInfo instanceof S3ReplLinkInfo) {
            S3ReplLinkInfo s3ReplLinkInfo = (S3ReplLinkInfo) cloudReplLinkDestinationInfo;

            // Cloud storage type should match
            if (!getReplLinkCloudStorageType().equals(s3ReplLinkInfo.getReplLinkCloudStorageType())) {
                // With this info AWS and the update CLEVERSAFE, the message reads Update of
                // property awsInfo to cleversafeInfo not supported.
                throw new UnsupportedOperationException("Update of property " + getReplLinkCloudStorageType().toString().toLowerCase()
                        + "Info to " + s3ReplLinkInfo.getReplLinkCloudStorageType().toString().toLowerCase() + "Info not supported");
            }

            // Collects every changed endpoint so one exception names them all: with both changed
            // on a CLEVERSAFE info, the message reads data endpoint, admin endpoint for type
            // cleversafeInfo.
            List<String> immutableParams = new ArrayList<String>();
            // Endpoints
            if ((s3ReplLinkInfo.getDataEndPoint() != null) && (!getDataEndPoint().equals(s3ReplLinkInfo.getDataEndPoint()))) {
                immutableParams.add("data endpoint");
            }
            if ((s3ReplLinkInfo.getAdminEndPoint() != null) && (!getAdminEndPoint().equals(s3ReplLinkInfo.getAdminEndPoint()))) {
                immutableParams.add("admin endpoint");
            }

            if (!immutableParams.isEmpty()) {
                throw new UnsupportedOperationException("Update of property " + StringUtils.join(immutableParams, ", ")
                        + " for Cloud Repl Destination of type " + getReplLinkCloudStorageType().toString().toLowerCase()
                        + "Info is not supported");
            }
        } else {
            // Reached for an AwsReplLinkInfo or a null argument; for a CLEVERSAFE info the message
            // ends with expecting cleversafeInfo.
            throw new UnsupportedOperationException(
                    "Update of cloud destination info type not supported, expecting " + getReplLinkCloudStorageType().toString().toLowerCase() + "Info.");
        }
    }

    @Override
    public String toString() {
        try {
            // Shallow copy, so masking leaves this object's keys as they are; if cloning fails, an
            // empty string is returned.
            S3ReplLinkInfo aClone = (S3ReplLinkInfo) this.clone();
            aClone.setAccessKey("****");
            aClone.setSecretKey("****");

            return Util.toString(aClone);
        } catch (CloneNotSupportedException e) {
            return "";
        }
    }

}
