/*
 * JAXB root element for a service group with no fields of its own; both constructors defer to
 * ManagedEntity.
 */
package com.pelvemex.api.rest.v110.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceGroup extends ManagedEntity
{
    public ServiceGroup()
    {
    }

    public ServiceGroup(Uuid u)
    {
        super(u);
    }
}
