package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.PelvemexThriftException;

/**
 * Exception thrown when maximum concurrent request limit has been reached.
 */
public class MaxConcurrentRequestLimitException extends PelvemexThriftException {
    /** @see java.io.Serializable */
    private static final long serialVersionUID = 1L;
}
