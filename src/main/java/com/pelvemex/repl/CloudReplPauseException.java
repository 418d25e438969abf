/*
 * Declares a PelvemexException subtype named for cloud replication pause failures, whose three
 * constructors pass a message, a cause or both to the parent.
 */
package com.pelvemex.repl;

import com.pelvemex.util.PelvemexException;

public class CloudReplPauseException extends PelvemexException {

    private static final long serialVersionUID = -5206873635511001711L;

    public CloudReplPauseException(String message) {
        super(message);
    }

    public CloudReplPauseException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudReplPauseException(Throwable cause) {
        super(cause);
    }
}
