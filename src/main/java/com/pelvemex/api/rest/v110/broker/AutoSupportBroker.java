package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;

/**
 * Both generators return a String and report failure by throwing PelvemexException.
 */
public interface AutoSupportBroker {

    public String generateAutoSupportReport() throws PelvemexException;

    public String generateSupportBundle() throws PelvemexException;

}
