/*
 * A PelvemexException subtype, with an optional message, that updateQuotaConfig and
 * deleteQuotaConfig in ServiceGroupManager declare.
 */
package com.pelvemex.svg.model;

import com.pelvemex.util.PelvemexException;

public class ServiceGroupCapabilityNotFoundException extends PelvemexException {
    private static final long serialVersionUID = 9044458887945907579L;

    public ServiceGroupCapabilityNotFoundException() {
        super();
    }

    public ServiceGroupCapabilityNotFoundException(String message) {
        super(message);
    }
}
