package com.pelvemex.api.rest;

/**
 * Broker Factory interface
 */
public interface BrokerFactory {

    /**
     * Return the broker for the entity type code passed in
     * 
     * @param entityTypeCode
     * @param resourceContext
     * @return
     */
    public Object getBroker(String entityTypeCode, ResourceContext resourceContext);
}
