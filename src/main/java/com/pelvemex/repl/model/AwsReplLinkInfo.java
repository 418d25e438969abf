/*
 * Holds the access key, secret key and region of an AWS destination for a cloud replication link.
 * The storage type is fixed at AWS, and equality and hashing use all three fields. An update may
 * keep the region but not change it, and toString prints JSON with both keys masked.
 */
package com.pelvemex.repl.model;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class AwsReplLinkInfo extends CloudReplLinkDestinationInfo implements Cloneable {
    private String accessKey;
    private String secretKey;
    private String awsRegion;

    public AwsReplLinkInfo(String accessKey, String secretKey, String awsRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.awsRegion = awsRegion;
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

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    @Override
    public ReplLinkCloudStorageType getReplLinkCloudStorageType() {
        return ReplLinkCloudStorageType.AWS;
    }

    /**
     * Empty because the type is fixed: getReplLinkCloudStorageType returns AWS whatever is passed
     * here.
     */
    @Override
    public void setReplLinkCloudStorageType(ReplLinkCloudStorageType replLinkCloudStorageType) {
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(getAccessKey());
        hashCodeBuilder.append(getSecretKey());
        hashCodeBuilder.append(getAwsRegion());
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

        if (!(object instanceof AwsReplLinkInfo)) {
            return false;
        }

        AwsReplLinkInfo awsReplLinkInfo = (AwsReplLinkInfo) object;

        EqualsBuilder equalsBuilder = new EqualsBuilder();

        equalsBuilder.append(getAccessKey(), awsReplLinkInfo.getAccessKey());
        equalsBuilder.append(getSecretKey(), awsReplLinkInfo.getSecretKey());
        equalsBuilder.append(getAwsRegion(), awsReplLinkInfo.getAwsRegion());

        return equalsBuilder.isEquals();
    }

    @Override
    public void isValidUpdate(CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo) throws UnsupportedOperationException {
        if (cloudReplLinkDestinationInfo instanceof AwsReplLinkInfo) {
            AwsReplLinkInfo awsReplLinkInfo = (AwsReplLinkInfo) cloudReplLinkDestinationInfo;
            // A null region in the update keeps the stored one, and keys are not checked, so they
            // may differ. With stored region eu-west-1, an update of null or eu-west-1 passes and
            // us-east-1 throws. The stored region must be non-null whenever the update gives one.
            if ((awsReplLinkInfo.getAwsRegion() != null) && (!getAwsRegion().equals(awsReplLinkInfo.getAwsRegion()))) {
                throw new UnsupportedOperationException("Update of property region for cloudReplDestination of type awsInfo is not supported");
            }
        } else {
            // Any other subclass is rejected, as is a null argument, which fails instanceof.
            throw new UnsupportedOperationException("Update of cloud destination info type not supported. Expecting awsS3Info ");
        }
    }

    @Override
    public String toString() {
        try {
            // Object.clone makes a shallow copy, so masking the copy's keys leaves this object's
            // keys unchanged.
            AwsReplLinkInfo aClone = (AwsReplLinkInfo) this.clone();
            aClone.setAccessKey("****");
            aClone.setSecretKey("****");
            return new Gson().toJson(aClone);
        } catch (CloneNotSupportedException e) {
            // Reached only if cloning fails; the caller then gets an empty string instead of the
            // keys.
            return "";
        }
    }
}
