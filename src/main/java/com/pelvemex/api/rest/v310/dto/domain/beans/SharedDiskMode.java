/*
 * An XML enum of shared disk modes. Each constant carries a string name and an integer code: NONE
 * is 0 and RSVD is 1.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SharedDiskMode", namespace = "/v310/dto/domain/beans/SharedDiskMode")
@XmlEnum
public enum SharedDiskMode {

    NONE("NONE", 0),
    RSVD("RSVD", 1);

    private String sharedMode;
    private int value;

    /**
     * JAXB binds these constants by their names. The stored string and integer are reachable only
     * through the getters.
     */
    SharedDiskMode(String mode, int value) {
        this.sharedMode = mode;
        this.value = value;
    }

    public String getSharedMode() {
        return sharedMode;
    }

    public int getValue() {
        return value;
    }

}
