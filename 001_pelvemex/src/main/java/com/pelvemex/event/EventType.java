package com.pelvemex.event;

/**
 * These are the types a selector can match. Matching is by identity, so adding constants leaves
 * existing selectors unaffected.
 */
public enum EventType {
    HA_BECOME_PRIMARY, // become primary
    HA_BECOME_SECONDARY, // become secondary

    WF_RESULT, // workflow result published
    SNAPSHOT_CREATED,
    SNAPSHOT_DELETED,
    SNAPSHOT_JOB_UPDATED,
    SNAPSHOT_INVENTORY_READY,
    SNAPSHOT_DELETION_RUN_NOW,
    ARRAY_CLONE_RESULT,
    VM_CACHE_READY, // VM cache ready
    DB_UPDATABLE_WRITE, // rows written to a db updatable table

    WF_QUEUED, // workflow queued for execution
    WF_RUNNING, // workflow running
    WF_COMPLETED, // workflow completed

    REPL_MANAGER_STARTED,
    REPL_MANAGER_STOPPED,

    JOB_SERVICE_STARTED,

    FS_THRIFT_SERVER_STARTED,
}
