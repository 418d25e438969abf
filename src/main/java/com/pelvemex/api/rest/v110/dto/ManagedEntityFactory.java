/*
 * Creation hook returned by ManagedEntity.getFactory that builds and initializes entities from a
 * Uuid or type code.
 */
package com.pelvemex.api.rest.v110.dto;

public interface ManagedEntityFactory {
    public ManagedEntity create(String uuid);

    public ManagedEntity create(Uuid uuid);

    public ManagedEntity create(ManagedEntity.EntityTypeCode etc, Uuid uuid);

    public void initialize(ManagedEntity managedEntity);
}
