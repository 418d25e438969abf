package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * Represents an action to move a VM from one VMstore to another VMstore due to one or more issues with the source VMstore, such as space utilization, IOPS,
 * and/or flash tier hit rate.
 */

@XmlType()
public class RecommendationAction  extends PelvemexObject {

    /**
     * Identity is the moved VM: equals and hashCode use only this UUID. A Set of actions therefore
     * keeps one action per VM, and actions with differing datastores or results still compare
     * equal if they move the same VM.
     */
    private String targetVmPelvemexUuid; // The VM to move.
    private String targetVmDisplayName; // The name of the VM, to be displayed to the user.
    private String sourceDatastore; // The NFS IP address or IQN of the mountpoint (current location of target VM), for use by hypervisor to perform VM copy.
    private String sourceDatastoreDisplayName; // The name of the source VMstore, to be displayed to the user.
    private String sourceDatastorePelvemexUuid; // The source VMstore UUID.
    private String destinationDatastore; // The NFS IP address or IQN of the mountpoint (location to move target VM), for use by hypervisor to perform VM copy.
    private String destinationDatastoreDisplayName; // The name of the destination VMstore, to be displayed to the user.
    private String destinationDatastorePelvemexUuid; // The destination VMstore UUID.
    /**
     * A null list and an empty list are both possible; the setter stores whatever list it is
     * given, so a caller's later changes to that list show through.
     */
    private List<Recommendation.RecommendationIssueType> issueTypes; // Issues that will be resolved by copying the VM to destination VMstore.
    private RecommendationActionResult result; // The output of the VM move.
    private DateTime lastUpdatedTime;


    /**
     * Gson reflects over the fields, so the nested result and issueTypes appear by constant name.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    @XmlAttribute
    public String getTargetVmPelvemexUuid() {
        return targetVmPelvemexUuid;
    }

    public void setTargetVmPelvemexUuid(String targetVmPelvemexUuid) {
        this.targetVmPelvemexUuid = targetVmPelvemexUuid;
    }

    @XmlAttribute
    public String getSourceDatastore() {
        return sourceDatastore;
    }

    public void setSourceDatastore(String sourceDatastore) {
        this.sourceDatastore = sourceDatastore;
    }

    @XmlAttribute
    public String getDestinationDatastore() {
        return destinationDatastore;
    }

    public void setDestinationDatastore(String destinationDatastore) {
        this.destinationDatastore = destinationDatastore;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Each issue type is written as its own repeated element, holding the constant name.
     */
    @XmlElement
    public List<Recommendation.RecommendationIssueType> getIssueTypes() {
        return issueTypes;
    }

    @XmlElement
    public RecommendationActionResult getResult() {
        return result;
    }

    public void setResult(RecommendationActionResult result) {
        this.result = result;
    }

    @XmlAttribute
    public String getTargetVmDisplayName() {
        return targetVmDisplayName;
    }

    public void setTargetVmDisplayName(String targetVmDisplayName) {
        this.targetVmDisplayName = targetVmDisplayName;
    }

    @XmlAttribute
    public String getSourceDatastoreDisplayName() {
        return sourceDatastoreDisplayName;
    }

    public void setSourceDatastoreDisplayName(String sourceDatastoreDisplayName) {
        this.sourceDatastoreDisplayName = sourceDatastoreDisplayName;
    }

    @XmlAttribute
    public String getDestinationDatastoreDisplayName() {
        return destinationDatastoreDisplayName;
    }

    public void setDestinationDatastoreDisplayName(String destinationDatastoreDisplayName) {
        this.destinationDatastoreDisplayName = destinationDatastoreDisplayName;
    }

    public void setIssueTypes(List<Recommendation.RecommendationIssueType> issueTypes) {
        this.issueTypes = issueTypes;
    }

    @XmlAttribute
    public String getSourceDatastorePelvemexUuid() {
        return sourceDatastorePelvemexUuid;
    }

    public void setSourceDatastorePelvemexUuid(String sourceDatastorePelvemexUuid) {
        this.sourceDatastorePelvemexUuid = sourceDatastorePelvemexUuid;
    }

    @XmlAttribute
    public String getDestinationDatastorePelvemexUuid() {
        return destinationDatastorePelvemexUuid;
    }

    public void setDestinationDatastorePelvemexUuid(String destinationDatastorePelvemexUuid) {
        this.destinationDatastorePelvemexUuid = destinationDatastorePelvemexUuid;
    }

    /**
     * Only targetVmPelvemexUuid feeds the hash, to stay in line with equals. Changing it after
     * insertion into a hashed collection strands the entry.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((targetVmPelvemexUuid == null) ? 0 : targetVmPelvemexUuid.hashCode());
        return result;
    }

    /**
     * The exact-class check rules out equality with subclass instances.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecommendationAction other = (RecommendationAction) obj;
        if (targetVmPelvemexUuid == null) {
            if (other.targetVmPelvemexUuid != null)
                return false;
        } else if (!targetVmPelvemexUuid.equals(other.targetVmPelvemexUuid))
            return false;
        return true;
    }
}
