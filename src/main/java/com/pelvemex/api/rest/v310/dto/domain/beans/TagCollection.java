/*
 * A JAXB bundle of tags read from one source: a source type, a source instance, a list of
 * key-value pairs and the time of the last update. The three constants hold source type names.
 * sourceType itself is a free string, so nothing here limits it to those constants. values is
 * marshalled as an element and the other fields as attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.v310.dto.KeyValuePair;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class TagCollection extends PelvemexObject {

    public static final String VSPHERE_CUSTOM_ATTRIBUTES = "VSPHERE_CUSTOM_ATTRIBUTES";

    public static final String VSPHERE_5_TAGS = "VSPHERE_5_TAGS";

    public static final String VSPHERE_METADATA = "VSPHERE_METADATA";

    private String sourceType;

    private String sourceInstance;

    /**
     * Null until setValues is called. The setter keeps the caller's list reference, so later
     * changes to that list show through here.
     */
    private List<KeyValuePair> values;

    /**
     * Null until set. Nothing here updates it when values changes.
     */
    private DateTime lastUpdatedTime;

    @XmlAttribute
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(final String sourceType) {
        this.sourceType = sourceType;
    }

    @XmlAttribute
    public String getSourceInstance() {
        return sourceInstance;
    }

    public void setSourceInstance(String sourceInstance) {
        this.sourceInstance = sourceInstance;
    }

    @XmlElement
    public List<KeyValuePair> getValues() {
        return values;
    }

    public void setValues(final List<KeyValuePair> newValues) {
        values = newValues;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

}
