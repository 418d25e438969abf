package com.pelvemex.api.rest;

/**
 * Broker Factory interface
 */
public interface BrokerFactory {

    /**
     * Return the broker based on the brokerName passed in
     * 
     * @param brokerName
     * @param resourceContext
     * @return
     */
    public Object getBroker(String brokerName, ResourceContext resourceContext);
}
