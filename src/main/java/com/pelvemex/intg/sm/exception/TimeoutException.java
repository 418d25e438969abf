package com.pelvemex.intg.sm.exception;

/**
 * An operation timed out; the bitmap holds what was computed before the timeout.
 */
public class TimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    private final byte[] partialBitmap;

    public TimeoutException(String message, Throwable cause, byte[] partialBitmap) {
        super(message, cause);
        this.partialBitmap = partialBitmap;
    }

    public byte[] getPartialBitmap() {
        return partialBitmap;
    }
}
