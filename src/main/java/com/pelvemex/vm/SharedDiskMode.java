package com.pelvemex.vm;

/**
 * Shared disk type for a particular VM. Currently there
 * could be two types -
 * NONE - the disk is not shared
 * RSVD - the disk is shared in RSVD mode.
 *
 */
public enum SharedDiskMode {
	/**
	 * value is the int form that findByValue reads back.
	 */
	NONE("NONE", 0),
	RSVD("RSVD", 1);
	
	private String sharedMode;
	private int value;

	SharedDiskMode(String mode, int value) {
		this.sharedMode = mode;
		this.value = value;
	}

	public String getSharedMode() {
		return this.sharedMode;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Any value other than 1, including unknown ones, maps to NONE.
	 */
	public static SharedDiskMode findByValue(int value) { 
	    switch (value) {
	    case 1:  return RSVD;
	    default: return NONE;
	    }
	}
}
