package com.pelvemex.tps;

/**
 * File-name suffixes that mark a report's state through archiving, sweeping and upload. A new
 * suffix must also go into ALL_EXTENSIONS, or removing all extensions will miss it.
 */
public class TPSConstants {
	// UI Directory name.
	public static final String UI_DIRECTORY_NAME = "ui";
	// Extension for files being archived.
	public static final String EXTENSION_ARCHIVING = ".archiving";
	// Extension indicating the file is being swept.
	public static final String EXTENSION_SWEEPING = ".sweeping";
	// Extension indicating the file is being uploaded.
	public static final String EXTENSION_UPLOADING = ".uploading";
	// Extension indicating deletion requested.
	public static final String EXTENSION_DELETE_REQUESTED = ".delete-requested";
	// Extension indicating upload requested.
	public static final String EXTENSION_UPLOAD_REQUESTED = ".upload-requested";
	// Extension indicating upload failed to start.
	public static final String EXTENSION_UPLOAD_FAILED_TO_START = ".upload-failed-to-start";
	// Extension indicating upload failed during transmission.
	public static final String EXTENSION_UPLOAD_FAILED_DURING_TRANSMISSION = ".upload-failed-during-transmission";
	// Extension indicating upload never attempted (but file not swept).
	public static final String EXTENSION_NEVER_UPLOADED = ".never-uploaded";
	// Extension indicating upload succeeded.
	public static final String EXTENSION_UPLOAD_SUCCEEDED = ".upload-succeeded";
	// Extension indicating upload cancelled.
	public static final String EXTENSION_UPLOAD_CANCELLED = ".upload-cancelled";
	// Used to delete ALL extensions.
	public static final String[] ALL_EXTENSIONS = { EXTENSION_ARCHIVING, EXTENSION_SWEEPING, EXTENSION_UPLOADING,
			EXTENSION_DELETE_REQUESTED, EXTENSION_UPLOAD_REQUESTED, EXTENSION_UPLOAD_FAILED_TO_START,
			EXTENSION_UPLOAD_FAILED_DURING_TRANSMISSION, EXTENSION_NEVER_UPLOADED, EXTENSION_UPLOAD_SUCCEEDED,
			EXTENSION_UPLOAD_CANCELLED };

	public static final String ERROR_SERIAL = "ERROR_Could_not_get_serial";

	// Not instantiable.
	private TPSConstants() {
	}
}
