/*
 * A PelvemexException subtype, with an optional message, that the three quota methods of
 * ServiceGroupManager declare.
 */
package com.pelvemex.svg.model;

import com.pelvemex.util.PelvemexException;

public class ServiceGroupNotFoundException extends PelvemexException {
    private static final long serialVersionUID = 537330596264144034L;

    public ServiceGroupNotFoundException() {
        super();
    }

    public ServiceGroupNotFoundException(String message) {
        super(message);
    }
}
