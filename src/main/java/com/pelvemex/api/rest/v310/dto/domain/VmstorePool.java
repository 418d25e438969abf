/*
 * Holds the XML-bound REST view of a pool of VMstores. It carries the pool's name, description,
 * notification preference, preferred recommendation issue types, member stores, pool statistics
 * and a FIPS flag, each a plain getter and setter pair over its own field.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.beans.VmstorePoolNotificationPreference;
import com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation.Recommendation;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VmstorePoolStat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VmstorePool extends ManagedEntity {

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public VmstorePoolNotificationPreference getNotificationPreference() {
        return notificationPreference;
    }

    public void setNotificationPreference(VmstorePoolNotificationPreference notificationPreference) {
        this.notificationPreference = notificationPreference;
    }

    @XmlElement
    public List<Recommendation.RecommendationIssueType> getIssueTypePreference() {
        return issueTypePreference;
    }

    public void setIssueTypePreference(List<Recommendation.RecommendationIssueType> issueTypesPreference) {
        this.issueTypePreference = issueTypesPreference;
    }

    /**
     * The member list starts empty, so a new pool returns an empty list rather than null, though
     * setMembers may store null. JAXB writes each store as its own repeated members element, with
     * no wrapper element around them.
     */
    @XmlElement(name = "members")
    public List<VmStore> getMembers() {
        return members;
    }

    public void setMembers(List<VmStore> members) {
        this.members = members;
    }

    @XmlElement
    public VmstorePoolStat getStat() {
        return stat;
    }

    public void setStat(VmstorePoolStat stat) {
        this.stat = stat;
    }

    /**
     * The flag is boxed, so it may be null, meaning it is not set; JAXB then omits the attribute.
     */
    @XmlAttribute
    public Boolean getIsFipsEnabled() {
        return isFipsEnabled;
    }

    public void setIsFipsEnabled(Boolean isFipsEnabled) {
        this.isFipsEnabled = isFipsEnabled;
    }

    private String name;
    private String description;
    private VmstorePoolNotificationPreference notificationPreference;
    private List<Recommendation.RecommendationIssueType> issueTypePreference;
    private List<VmStore> members = new ArrayList<>();
    private VmstorePoolStat stat;
    private Boolean isFipsEnabled;
}
