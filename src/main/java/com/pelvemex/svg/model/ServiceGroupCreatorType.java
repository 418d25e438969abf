/*
 * Kinds of creator for a service group, as ServiceGroup.getCreatorType reports them.
 */
package com.pelvemex.svg.model;

public enum ServiceGroupCreatorType {
    USER_CREATED, VMSTORE, TGC, REPLICATION;
}
