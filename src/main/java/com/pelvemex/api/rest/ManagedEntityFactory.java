/*
 * Contract returned by ManagedEntity.getFactory for creating entities from a string, a Uuid, or a
 * type code plus a Uuid, and for initializing them.
 */
package com.pelvemex.api.rest;

import com.pelvemex.api.rest.vcommon.dto.Uuid;

/**
 * Application specific factory for ManagedEntity child class.
 */
public  interface ManagedEntityFactory{ 
    public ManagedEntity create(String uuidStr);
    public ManagedEntity create(Uuid entity_uuid);
    public ManagedEntity create(ManagedEntity.EntityTypeCode etc, Uuid uuid);
    public void initialize(ManagedEntity me);
}
