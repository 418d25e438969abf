/*
 * Root-element request body carrying a single newPrimaryIp string, marshalled as an XML attribute.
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
public class SyncReplMakePrimaryRequest extends PelvemexObject {
    /**
     * Not validated here: any string is accepted, and the value is null when the attribute is
     * absent.
     */
    private String newPrimaryIp;

    @XmlAttribute
    public String getNewPrimaryIp() {
        return newPrimaryIp;
    }

    public void setNewPrimaryIp(final String newPrimaryIp) {
        this.newPrimaryIp = newPrimaryIp;
    }
}
