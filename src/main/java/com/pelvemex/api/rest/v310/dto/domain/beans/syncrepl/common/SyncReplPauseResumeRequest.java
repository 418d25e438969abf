/*
 * Root-element request body with a single vmstoreUuid string, written and read as an XML
 * attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines the request type.
 *
 */
@XmlRootElement
public class SyncReplPauseResumeRequest extends PelvemexObject {
    /**
     * Null when the attribute is missing; no format check is made here.
     */
    private String vmstoreUuid;

    @XmlAttribute
    public String getVmstoreUuid() {
        return vmstoreUuid;
    }

    public void setVmstoreUuid(final String uuid) {
        vmstoreUuid = uuid;
    }
}
