/*
 * Selects async, cloud or both kinds of replication, with codes 1 to 3, and parses a filter from
 * its exact constant name.
 */
package com.pelvemex.repl;

public enum ReplicationTypeFilter {
    ASYNC(1),
    CLOUD(2),
    ASYNC_AND_CLOUD(3);
    private final int value;
    private ReplicationTypeFilter(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static ReplicationTypeFilter toReplicationTypeFilter(String typeFilter) {
        // Null, empty or any string that is not an exact, case-sensitive constant name throws
        // IllegalArgumentException; ASYNC_AND_CLOUD parses, async does not.
        if (typeFilter == null || typeFilter.length() == 0) {
            throw new IllegalArgumentException("unknown code");
        }
        if (typeFilter.equals(ASYNC.name())) {
            return ASYNC;
        }
        if (typeFilter.equals(CLOUD.name())) {
            return CLOUD;
        }
        if (typeFilter.equals(ASYNC_AND_CLOUD.name())) {
            return ASYNC_AND_CLOUD;
        }
        throw new IllegalArgumentException("unknown code");
    }
}
