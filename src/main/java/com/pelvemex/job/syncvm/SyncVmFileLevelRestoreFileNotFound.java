package com.pelvemex.job.syncvm;

import com.pelvemex.job.TaskException;

/**
 * A TaskException subtype kept apart from SyncVmException, so a catch block can tell a missing
 * file-level-restore file apart from other sync failures.
 */
public class SyncVmFileLevelRestoreFileNotFound extends TaskException {

	private static final long serialVersionUID = 6890750780390700426L;

	/**
     * Constructor.
     */
    public SyncVmFileLevelRestoreFileNotFound() {
        super();
    }

    /**
     * Constructs an {@code SyncVmFileLevelRestoreFileNotFound} with the specified cause.
     *
     * @param cause The cause.
     */
    public SyncVmFileLevelRestoreFileNotFound(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an {@code SyncVmFileLevelRestoreFileNotFound} with the specified detail message.
     *
     * @param message
     *            detailed error message.
     */
    public SyncVmFileLevelRestoreFileNotFound(String message) {
        super(message);
    }

    /**
     * Constructs an {@code SyncVmFileLevelRestoreFileNotFound} with the specified detail message and cause.
     *
     * @param message
     *            detailed error message.
     * @param cause
     *            The cause.
     */
    public SyncVmFileLevelRestoreFileNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
