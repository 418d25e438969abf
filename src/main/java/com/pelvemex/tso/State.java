package com.pelvemex.tso;

/**
 * Life state of a storage object or relation: DELETED records stay until they are purged.
 */
public enum State {
    ACTIVE,
    DELETED
}
