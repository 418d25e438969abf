/*
 * A PelvemexException subtype, with an optional message, that
 * ServiceGroupManager.createQuotaConfig declares.
 */
package com.pelvemex.svg.model;

import com.pelvemex.util.PelvemexException;

public class ServiceGroupCapabilityAlreadyExistsException extends PelvemexException {
    private static final long serialVersionUID = 8169341036945008947L;

    public ServiceGroupCapabilityAlreadyExistsException() {
        super();
    }

    public ServiceGroupCapabilityAlreadyExistsException(String message) {
        super(message);
    }
}
