package com.pelvemex.vm.rhev;

/**
 * Enum to specify a RHEV version.
 */
public enum RhevVersion {
    /**
     * OTHER is the value for any release not named here.
     */
    RHEV33, RHEV34, RHEV40, OTHER;
}
