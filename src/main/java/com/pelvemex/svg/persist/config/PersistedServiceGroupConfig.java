package com.pelvemex.svg.persist.config;

import com.pelvemex.persist.Updatable;

/**
 * Base class for persisted service group configurations.
 *
 */
public abstract class PersistedServiceGroupConfig extends Updatable {
}
