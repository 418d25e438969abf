package com.pelvemex.api.rest;

/**
 * Pelvemex session cache provider interface to be implemented by clients. Pelvemex session cache provider
 * is used to retrieve the Pelvemex session cache that holds the Pelvemex session data.
 * 
 *
 */
public interface PelvemexSessionCacheProvider {

    /**
     * Get the Pelvemex session cache.
     * 
     * @return the Pelvemex session cache.
     */
    PelvemexSessionCache getPelvemexSessionCache();
}
