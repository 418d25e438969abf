/*
 * Wraps a list of recommendations so that groups can be sorted by how early their first
 * recommendation was created. compareTo asks getEarliestTimestamp for each side's smallest
 * creation millis and orders on those two values. Null or empty lists count as Long.MAX_VALUE.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

/**
 * A group of {@link Recommendation recommendations}.
 *
 */
@XmlType
public class RecommendationGroup extends PelvemexObject implements Comparable<RecommendationGroup> {
    List<Recommendation> objects;

    public RecommendationGroup() {}

    public RecommendationGroup(List<Recommendation> objects) {
        // Keeps the caller's list itself, so later changes to that list show up in this group.
        this.objects = objects;
    }

    @XmlElement
    public List<Recommendation> getObjects() {
        return objects;
    }

    public void setObjects(List<Recommendation> objects) {
        this.objects = objects;
    }

    /**
     * Orders groups by their earliest recommendation creation time, ascending. A null other
     * group always gives 1. An empty group takes Long.MAX_VALUE as its time, so it sorts
     * after groups that have recommendations.
     */
    @Override
    public int compareTo(RecommendationGroup o) {
        if (o == null) {
            return 1;
        }
        if (CollectionUtils.isEmpty(o.getObjects())) {
            return CollectionUtils.isEmpty(objects) ? 0 : -1;
        }
        // Reached only when o has recommendations; if this group is empty its time is
        // Long.MAX_VALUE, so it sorts after o.
        long timeTs = getEarliestTimestamp(this);
        long oTs = getEarliestTimestamp(o);
        // Compares explicitly instead of subtracting, which could overflow with Long.MAX_VALUE;
        // for example, earliest times 1000 and 2000 give -1.
        if (timeTs < oTs) {
            return -1;
        } else if (timeTs > oTs) {
            return 1;
        } else {
            return 0;
        }
    }

    private long getEarliestTimestamp(RecommendationGroup group) {
        if (group == null || CollectionUtils.isEmpty(group.getObjects())) {
            return Long.MAX_VALUE;
        }
        long timestamp = Long.MAX_VALUE;
        for (Recommendation rec : group.getObjects()) {
            // Each recommendation in a non-empty group needs a non-null creation time, since its
            // millis are read directly.
            if (rec.getCreationTime().getMillis() < timestamp) {
                timestamp = rec.getCreationTime().getMillis();
            }
        }
        return timestamp;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
