/*
 * Maps storage access protocols to a display name and a numeric code, with lookups by name
 * (ignoring case) and by code.
 */
package com.pelvemex.fs.file;

import com.pelvemex.api.rest.util.Util;

public enum DataProtocol {
	NFS("NFS", 0), SMB("SMB", 1), UNKNOWN("UNKNOWN", 99);

	private String name;
	private final int value;

	private DataProtocol(String n, int value) {
		this.name = n;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

    public static DataProtocol fromString(String s) {
        for (DataProtocol m : DataProtocol.values()) {
            if (m.name.equalsIgnoreCase(s)) {
                return m;
            }
        }
        // No match gives null, not UNKNOWN; a null argument also gives null.
        return null;
    }

	public static DataProtocol findByValue(int value) {
		switch (value) {
		case 0:
			return NFS;
		case 1:
			return SMB;
		// Every code other than 0 and 1, including 99, maps to UNKNOWN.
		default:
			return UNKNOWN;
		}
	}

	@Override
	public String toString() {
		return Util.toString(this);
	}
}
