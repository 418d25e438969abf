package com.pelvemex.svg.manager.rules;

import com.pelvemex.svg.model.ServiceGroupMember;

import java.util.Collection;

/**
 * Decides which members belong to a service group.
 */
public interface ServiceGroupMembershipManager {

    ServiceGroupRules.ServiceGroupMembershipManagerType getType();

    /**
     * The rule the members are chosen by, or null when members are kept as given.
     */
    ServiceGroupRules getServiceGroupRules();

    Collection<ServiceGroupMember> getAllMembers();

    /**
     * Returns the members that were added.
     */
    Collection<ServiceGroupMember> addMembers(Collection<ServiceGroupMember> members);

    /**
     * Returns the members that were removed.
     */
    Collection<ServiceGroupMember> removeMembers(Collection<ServiceGroupMember> members);

    Collection<ServiceGroupMember> removeAllMembers();

    boolean containsMember(ServiceGroupMember member);
}
