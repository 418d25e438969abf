/*
 * Lifecycle states of a repository partition's sync and delete work, each with an integer code
 * from 0 to 9 and a display text. valueOf(int) maps a code back to its constant by a linear scan
 * over values(). It overloads the enum's built-in valueOf(String) rather than replacing it.
 * toString returns the display text rather than the constant name.
 */
package com.pelvemex.snapshot.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("SnapshotRepositoryPartitionSyncState")
public enum SnapshotRepositoryPartitionSyncState
{
    SYNC_INITIATED(0, "sync initiated"), 
    SYNC_IN_PROGRESS(1, "sync in progress"), 
    SYNC_COMPLETED(2, "sync completed"),
    SYNC_FAILED(3, "sync failed"),
    SYNC_CANCELLED(4, "sync cancelled"),
    DELETE_INITIATED(5, "delete initiated"),
    DELETE_IN_PROGRESS(6, "delete in progress"),
    DELETE_COMPLETED(7, "delete completed"),
    DELETE_CANCELLED(8, "delete cancelled"),
    DELETE_FAILED(9, "delete failed");

    private int code;
    private String name;
    
    private SnapshotRepositoryPartitionSyncState(int c, String n)
    {
        code = c;
        name = n;
    }
    
    /**
     * Example: valueOf(3) returns SYNC_FAILED, while valueOf(10) or valueOf(-1) throws
     * IllegalArgumentException.
     */
    public static SnapshotRepositoryPartitionSyncState valueOf(int c)
    {
        for (SnapshotRepositoryPartitionSyncState state : SnapshotRepositoryPartitionSyncState.values()) 
        {
            if (state.code == c) 
            {
                return state;
            }
        }
        throw new IllegalArgumentException("unknown code");
    }
    
    @Override
    public String toString()
    {
        for (SnapshotRepositoryPartitionSyncState state : SnapshotRepositoryPartitionSyncState.values()) 
        {
            if (state.code == code)
            {
                return name;
            }
        }
        throw new IllegalArgumentException("unknown code");
    }
}
