package com.pelvemex.svg.model.capability;

/*
 * Marker interface for the config of a service group capability.
 */
public interface CapabilityConfig {}
