/*
 * Declares a PelvemexException subtype named for asynchronous replication pause failures, whose
 * three constructors pass a message, a cause or both to the parent.
 */
package com.pelvemex.repl;

import com.pelvemex.util.PelvemexException;

public class AsyncReplPauseException extends PelvemexException {

    private static final long serialVersionUID = 6901753343796689399L;

    public AsyncReplPauseException(String message) {
        super(message);
    }

    public AsyncReplPauseException(String message, Throwable cause) {
        super(message, cause);
    }

    public AsyncReplPauseException(Throwable cause) {
        super(cause);
    }
}
