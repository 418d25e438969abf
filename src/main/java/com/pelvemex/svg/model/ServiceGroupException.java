/*
 * General service group failure, a PelvemexException subtype with constructors for a message, a
 * cause, both or neither; many ServiceGroupManager methods declare it.
 */
package com.pelvemex.svg.model;

import com.pelvemex.util.PelvemexException;

public class ServiceGroupException extends PelvemexException {
    private static final long serialVersionUID = 2836236030761831748L;

    public ServiceGroupException() {
        super();
    }

    public ServiceGroupException(String message) {
        super(message);
    }

    public ServiceGroupException(Throwable cause) {
        super(cause);
    }

    public ServiceGroupException(String message, Throwable cause) {
        super(message, cause);
    }
}
