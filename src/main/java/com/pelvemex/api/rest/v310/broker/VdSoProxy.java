/*
 * Defines an XML root element subtype of ManagedEntity, built empty or from a Uuid.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VdSoProxy extends ManagedEntity {

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public VdSoProxy() {

    }

    public VdSoProxy(Uuid uuid) {
        super(uuid);
    }

}
