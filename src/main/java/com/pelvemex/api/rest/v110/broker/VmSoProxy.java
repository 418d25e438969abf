/*
 * A ManagedEntity subclass, marked as a JAXB root element, that adds no state; its Uuid
 * constructor hands the value to ManagedEntity.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VmSoProxy extends ManagedEntity {

    public VmSoProxy() {
    }

    public VmSoProxy(Uuid u) {
        super(u);
    }

}
