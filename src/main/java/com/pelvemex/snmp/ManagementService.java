/*
 * Declares hooks for server start and stop; each may throw.
 */
package com.pelvemex.snmp;

public interface ManagementService {
    void onServerStart() throws Exception;

    void onServerStop() throws Exception;
}
