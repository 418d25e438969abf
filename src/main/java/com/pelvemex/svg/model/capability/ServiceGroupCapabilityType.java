/*
 * Names the capability kinds; each ServiceGroupCapabilityConfig records one as its fixed type.
 */
package com.pelvemex.svg.model.capability;

public enum ServiceGroupCapabilityType {
    REPLICATION, SNAPSHOT, SRM, SYNC_REPL, QOS, QUOTA
}
