package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** result codes of a VM config update */
@XStreamAlias("UpdateVmConfigResultEnum")
public enum UpdateVmConfigResultEnum {
    /**
     * Constant order fixes each ordinal. Add new codes at the end to keep existing ordinals.
     */
    OK, MISSING_DATA, FILE_TOO_LARGE, FAIL_READ, FAIL_WRITE, FAIL_RENAME, FAIL_UPDATE, OK_NO_CHANGE
}
