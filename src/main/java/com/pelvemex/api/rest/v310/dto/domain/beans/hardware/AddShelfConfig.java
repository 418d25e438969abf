package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents whether to overwrite and the logical ID of the new shelf. For internal use only.
 */
@XmlRootElement
@Undocumented
public class AddShelfConfig extends PelvemexObject {
    /**
     * logicalId is left null until set. Because it is written as an XML attribute, a null value is
     * left out of the output.
     */
    private String logicalId;
    private Boolean overwrite;

    /**
     * @return the logicalId.
     */
    @XmlAttribute
    public String getLogicalId() {
        return logicalId;
    }

    /**
     * @param logicalId the logicalId to set.
     */
    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    /**
     * @return the overwrite.
     */
    @XmlAttribute
    public Boolean isOverwrite() {
        // A null overwrite is replaced by false and stored, so this getter never returns null.
        // Later reads return the same stored false.
        if (overwrite == null) {
            overwrite = new Boolean(false);
        }
        return overwrite;
    }

    /**
     * @param isOverwrite the overwrite to set.
     */
    public void setOverwrite(Boolean isOverwrite) {
        this.overwrite = isOverwrite;
    }
}
