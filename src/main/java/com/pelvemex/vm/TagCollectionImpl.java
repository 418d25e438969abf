/*
 * Holds hypervisor tags as a plain mutable bean. Each field is stored and returned as passed, and
 * the map is kept by reference rather than copied, so later changes the caller makes to it show
 * here. The update time is kept as a long and turned into a joda DateTime on each read.
 */
package com.pelvemex.vm;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/*
 * Tags from hypervisor collected in Pelvemex generic tag notation.
 *
 */

public class TagCollectionImpl implements TagCollection {
    protected String sourceType;
    protected String sourceInstance;
    protected Map<String, List<String>> keyValuePairs;
    /**
     * Read by getLastUpdatedTime as milliseconds since the epoch; it stays zero after the
     * no-argument constructor.
     */
    protected long lastUpdatedTime;

    public TagCollectionImpl() {

    }

    public TagCollectionImpl(String srcType, String srcInstance, Map<String, List<String>> kvPairs, long ts) {
        this.sourceType = srcType;
        this.sourceInstance = srcInstance;
        this.keyValuePairs = kvPairs;
        this.lastUpdatedTime = ts;
    }

    @Override
    public Map<String, List<String>> getKeyValuePairs() {
        return keyValuePairs;
    }

    @Override
    public void setKeyValuePairs(Map<String, List<String>> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String getSourceInstance() {
        return sourceInstance;
    }

    @Override
    public void setSourceInstance(String sourceInstance) {
        this.sourceInstance = sourceInstance;
    }

    @Override
    public DateTime getLastUpdatedTime() {
        // Builds a new DateTime from the stored millis on each call, in the default time zone; an
        // unset value yields the epoch.
        return new DateTime(lastUpdatedTime);
    }

    @Override
    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public String getTagCollectionAsString() {
        // For example, key env with values prod and test renders as "env=> [prod,test,]": each
        // value is followed by a comma, and keys run together with no separator, in the map's
        // iteration order. A key whose value list is null makes the inner loop throw
        // NullPointerException.
        String result = "sourceType=" + sourceType + ", sourceInstance=" + sourceInstance + ", "
                + "timestamp=" + lastUpdatedTime;
        if (keyValuePairs == null) {
            result += ", keyValuePairs=null";
        } else {
            result += ", keyValuePairs=(";
            for (String key : keyValuePairs.keySet()) {
                List<String> valueList = keyValuePairs.get(key);
                result += key + "=> [";
                for (String value : valueList) {
                    result += value + ",";
                }
                result += "]";
            }
            result += ")";
        }
        return result;
    }

    @Override
    public String toString() {
        // Unlike getTagCollectionAsString, this leaves the pairs to the map's own toString.
        return "TagCollectionImpl [sourceType=" + sourceType + ", sourceInstance=" + sourceInstance + ", keyValuePairs="
                + keyValuePairs + ", lastUpdatedTime=" + lastUpdatedTime + "]";
    }

}
