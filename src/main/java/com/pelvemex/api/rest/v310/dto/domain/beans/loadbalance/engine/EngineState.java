/*
 * Declares eight state constants with no fields or methods; JAXB maps each one by its constant
 * name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.engine;

import com.pelvemex.api.rest.annotations.Undocumented;

@Undocumented
public enum EngineState {
    STOPPED,
    STARTED,
    DISABLED,
    READY,
    RUNNING,
    NEW_RECOMMENDATION,
    REFRESHING_RECOMMENDATION,
    BAD;
}
