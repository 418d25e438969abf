/*
 * Gives ManagedEntityBroker implementations a shared ManagedEntityFactory and a default-entity
 * lookup that rejects every type code unless a subclass overrides it.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.ManagedEntityFactory;
import com.pelvemex.api.rest.v110.dto.PelvemexRuntimeException;

public abstract class BaseManagedEntityBroker<T extends ManagedEntity> implements ManagedEntityBroker<T> {

    /**
     * A ManagedEntityFactory to be used by subclasses.
     */
    protected ManagedEntityFactory doFactory = ManagedEntity.getFactory();

    /**
     * Construct an instance.
     */
    protected BaseManagedEntityBroker() {
    }

    @Override
    public T getDefaultManagedEntity(ManagedEntity.EntityTypeCode etc) {
        // Unchecked, so callers see no declared exception; the message includes the requested type
        // code.
        throw new PelvemexRuntimeException("Default instance is not supported for entity type " + etc);
    }

}
