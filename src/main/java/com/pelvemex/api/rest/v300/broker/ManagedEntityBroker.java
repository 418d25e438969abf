/*
 * A generic interface with no methods, bounded to ManagedEntity subtypes.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;

public interface ManagedEntityBroker<T extends ManagedEntity> {
}
