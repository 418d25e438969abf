/*
 * Aggregates the parts of a sync-replication policy for the REST API: its configuration, current
 * state, statistics, alert thresholds, datastore name and a last-updated timestamp. Only the state
 * info is created up front; the other nested parts stay null until their setters are called.
 * toString renders the whole object as JSON through Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.SyncReplStats;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

@XmlRootElement
public class SyncReplPolicy extends PelvemexObject implements LastUpdatedTime {

    private SyncReplConfig syncReplConfig = null;
    private SyncReplStateInfo syncReplStateInfo = null;
    private Stats<SyncReplStats> syncReplStats = null;
    private SyncReplAlertThreshold alertThreshold = null;
    private DateTime lastUpdatedTime = new DateTime(0);
    private String datastoreName;

    /**
     * Creates an empty SyncReplStateInfo, whose own constructor sets state INITIALIZING, so
     * getSyncReplStateInfo returns non-null unless a caller passes null to its setter.
     */
    public SyncReplPolicy() {
        this.syncReplStateInfo = new SyncReplStateInfo();
    }

    @XmlElement
    public SyncReplAlertThreshold getAlertThreshold() {
        return alertThreshold;
    }

    public void setAlertThreshold(SyncReplAlertThreshold alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    @XmlElement
    public SyncReplConfig getSyncReplConfig() {
        return syncReplConfig;
    }

    public void setSyncReplConfig(SyncReplConfig syncReplConfig) {
        this.syncReplConfig = syncReplConfig;
    }

    @XmlElement
    public SyncReplStateInfo getSyncReplStateInfo() {
        return syncReplStateInfo;
    }

    public void setSyncReplStateInfo(SyncReplStateInfo syncReplState) {
        this.syncReplStateInfo = syncReplState;
    }

    @XmlElement
    public Stats<SyncReplStats> getSyncReplStats() {
        return syncReplStats;
    }

    public void setSyncReplStats(Stats<SyncReplStats> syncReplStats) {
        this.syncReplStats = syncReplStats;
    }

    /**
     * TgcOnly marks this attribute, and it is the only member of the class carrying that
     * annotation.
     */
    @TgcOnly
    @XmlAttribute
    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * Builds a new Gson on every call, registering DepthAwareGsonTypeAdapterFactory with the
     * argument 3 and SkipPasswordsSerializationStrategy as a serialization exclusion strategy. It
     * then serializes this object, nested parts included, to a JSON string.
     */
    @Override
    public String toString() {
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))
                .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy()).create();
        return gson.toJson(this);
    }

    /**
     * Declared final, so subclasses cannot change how the timestamp is read; it is written as an
     * XML attribute through DateTimeAdapter.
     */
    @Override
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public final DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime time) {
        this.lastUpdatedTime = time;
    }
}
