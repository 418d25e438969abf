package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.PelvemexException;

/**
 * Both reports come back as a String, and failure surfaces as PelvemexException.
 */
public interface AutoSupportBroker {

    String generateAutoSupportReport() throws PelvemexException;

    String generateSupportBundle() throws PelvemexException;

}
