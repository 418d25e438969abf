package com.pelvemex.job;

import com.pelvemex.platform.dataTransfer.DataTransferConstants;

/**
 * The service groups that ServiceGroupLookup tracks; only the system default one exists.
 */
public enum ServiceGroup {
    DEFAULT(DataTransferConstants.DEFAULT_GROUP_NAME);

    private final String uuid;

    ServiceGroup(String uuid) {
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid;
    }
}
