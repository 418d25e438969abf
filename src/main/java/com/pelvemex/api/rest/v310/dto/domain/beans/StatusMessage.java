/*
 * A JAXB status message holding a name, a description, the uuid of the object it concerns, a
 * VMstore uuid, a severity and a Joda DateTime creation time, all as XML attributes. The setters
 * store values as given, with no checks. toString prints every field by reflection.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.Severity;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTime;

/**
 * Represents a status message on a VMstore.
 * 
 */

@TgcOnly
@XmlType
public class StatusMessage extends PelvemexObject {

    private String name;
    private String description;
    private String objectUuid;
    private String vmstorePelvemexUuid;
    private Severity severity;
    private DateTime createTime;

    @XmlAttribute
    public String getName() {
        return name;
    }

    /**
     * The messageName argument becomes the name attribute.
     */
    public void setName(String messageName) {
        this.name = messageName;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @XmlAttribute
    public String getObjectUuid() {
        return objectUuid;
    }

    /**
     * The objId argument is stored as objectUuid and read back through getObjectUuid.
     */
    public void setObjectUuid(String objId) {
        this.objectUuid = objId;
    }

    @XmlAttribute
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    /**
     * The value passed as clusterMemberId is stored as the VMstore Pelvemex UUID.
     */
    public void setVmstorePelvemexUuid(String clusterMemberId) {
        this.vmstorePelvemexUuid = clusterMemberId;
    }

    @XmlAttribute
    public DateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(DateTime createTime) {
        this.createTime = createTime;
    }

    @XmlAttribute
    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(final Severity severity) {
        this.severity = severity;
    }

    @Override
    public String toString() {
        // reflectionToString reads fields directly, including superclass fields. A field added
        // later appears in the output without any change here.
        return ToStringBuilder.reflectionToString(this);
    }
}
