/*
 * A JAXB root-element ManagedEntity subclass with no state of its own; both constructors defer to
 * ManagedEntity, one passing a Uuid.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SsSoProxy extends ManagedEntity {

    public SsSoProxy() {
        super();
    }

    public SsSoProxy(Uuid u) {
        super(u);
    }

}
