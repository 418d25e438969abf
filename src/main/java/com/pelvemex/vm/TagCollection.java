/*
 * Describes a set of tags taken from a hypervisor: a map from each tag key to its list of values,
 * plus the source type, the source instance and the last update time (set as a long, read back as
 * a DateTime), with a single-string rendering.
 */
package com.pelvemex.vm;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/*
 * Tags from hypervisor collected in Pelvemex generic tag notation.
 *
 */

public interface TagCollection {

    public Map<String, List<String>> getKeyValuePairs();

    public void setKeyValuePairs(Map<String, List<String>> keyValuePairs);

    public String getSourceType();

    public void setSourceType(String sourceType);

    public String getSourceInstance();

    public void setSourceInstance(String sourceInstance);

    public DateTime getLastUpdatedTime();

    public void setLastUpdatedTime(long lastUpdatedTime);

    public String getTagCollectionAsString();

}
