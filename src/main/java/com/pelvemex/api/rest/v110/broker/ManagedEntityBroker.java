package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Generic broker for a single ManagedEntity subtype T.
 */
public interface ManagedEntityBroker<T extends ManagedEntity> {

    public T getManagedEntity(Uuid uuid) throws PelvemexException;

    /**
     * Unlike getManagedEntity, search declares no checked exception, so implementations can fail
     * only with unchecked exceptions.
     */
    public List<T> searchManagedEntities(MultivaluedMap<String, String> queryParams);

    /**
     * Returns default instance for given entity type.
     *
     * @param etc
     *            Entity type.
     * @return Default instance for given entity type.
     */
    public T getDefaultManagedEntity(ManagedEntity.EntityTypeCode etc);

}
