/*
 * Describes the cloud destination of a replication link: a provider-specific destination info, a
 * repository id and url, the owning Tgc host and uuid, and encryption key info. It converts to and
 * from JSON with Gson, where the info's abstract type is read by its own adapter. Equality and
 * hashing cover only the repository id, the info and the key info. isValidUpdate checks a
 * requested change against the stored values and delegates the info check to the info's own
 * subclass.
 */
package com.pelvemex.repl.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.api.rest.v310.dto.UnsupportedOperationException;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CloudReplLinkDestination implements Cloneable {
    private CloudReplLinkDestinationInfo destinationInfo;
    private String repoId;
    private String repoUrl;

    private String owningTgcHost;
    private String owningTgcUuid;
    private CloudReplLinkEncryptionKeyInfo cloudReplLinkEncryptionKeyInfo;

    public CloudReplLinkDestination() {
    }

    public CloudReplLinkDestinationInfo getDestinationInfo() {
        return destinationInfo;
    }

    public void setDestinationInfo(CloudReplLinkDestinationInfo destinationInfo) {
        this.destinationInfo = destinationInfo;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }

    public String getOwningTgcHost() {
        return owningTgcHost;
    }

    public void setOwningTgcHost(String owningTgcHost) {
        this.owningTgcHost = owningTgcHost;
    }

    public String getOwningTgcUuid() {
        return owningTgcUuid;
    }

    public void setOwningTgcUuid(String owningTgcUuid) {
        this.owningTgcUuid = owningTgcUuid;
    }

    public CloudReplLinkEncryptionKeyInfo getCloudReplLinkEncryptionKeyInfo() {
        return cloudReplLinkEncryptionKeyInfo;
    }

    public void setCloudReplLinkEncryptionKeyInfo(CloudReplLinkEncryptionKeyInfo cloudReplLinkEncryptionKeyInfo) {
        this.cloudReplLinkEncryptionKeyInfo = cloudReplLinkEncryptionKeyInfo;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the clone shares its destination info and key info objects with this
            // one.
            return (CloudReplLinkDestination) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Ignores this instance and returns a new object; the destination info is read through the
     * adapter on CloudReplLinkDestinationInfo, which picks S3ReplLinkInfo when the JSON has a
     * storage type field and AwsReplLinkInfo otherwise.
     */
    public CloudReplLinkDestination fromJson(String json) {
        return new Gson().fromJson(json, CloudReplLinkDestination.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Like toJson, but leaves out the fields that hold credentials, such as the info's access and
     * secret keys.
     */
    @Override
    public String toString() {
        return new GsonBuilder().addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy()).create()
                .toJson(this);
    }

    /**
     * Uses the same three fields as equals, so repoUrl and the owning host and uuid change neither
     * the hash nor equality.
     */
    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(repoId);
        hashCodeBuilder.append(getDestinationInfo());
        hashCodeBuilder.append(getCloudReplLinkEncryptionKeyInfo());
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

        if (!(object instanceof CloudReplLinkDestination)) {
            return false;
        }

        CloudReplLinkDestination crld = (CloudReplLinkDestination) object;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(getRepoId(), crld.getRepoId());
        equalsBuilder.append(getDestinationInfo(), crld.getDestinationInfo());
        equalsBuilder.append(getCloudReplLinkEncryptionKeyInfo(), crld.getCloudReplLinkEncryptionKeyInfo());

        return equalsBuilder.isEquals();
    }

    /**
     * The stored repoId must be non-null whenever the update gives one, because it is the receiver
     * of the equals call.
     */
    public void isValidUpdate(CloudReplLinkDestination cloudReplLinkDestination) throws UnsupportedOperationException {

        // Repo id is not required in the update request. However, if provided, it should match with what is already set.
        if ((cloudReplLinkDestination.getRepoId() != null) && (!getRepoId().equals(cloudReplLinkDestination.getRepoId()))) {
            throw new UnsupportedOperationException("Update of property repositoryId for CloudReplDestination is not supported.");
        }

        // A destination with no info skips the info check, so any info in the update is accepted.
        if (getDestinationInfo() != null) {
            getDestinationInfo().isValidUpdate(cloudReplLinkDestination.getDestinationInfo());
        }
    }
}
