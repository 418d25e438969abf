package com.pelvemex.svg.manager.rules;

/**
 * The rule by which a service group's membership manager picks its members.
 */
public interface ServiceGroupRules {

    /**
     * The kinds of membership manager; the name is what the persisted group records.
     */
    enum ServiceGroupMembershipManagerType {
        STATIC,
        SUBMOUNT_BASED
    }
}
