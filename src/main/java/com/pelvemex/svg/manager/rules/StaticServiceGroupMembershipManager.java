/*
 * Holds a group's members in an insertion-ordered list and changes it only as asked: adds skip
 * nulls and members already present, removals take out every equal copy, and each call reports
 * only what it changed. Membership is decided by equals, as List.contains does.
 */
package com.pelvemex.svg.manager.rules;

import com.pelvemex.svg.model.ServiceGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the members it is given. getAllMembers returns the kept list itself, so callers may add to
 * it directly.
 */
public class StaticServiceGroupMembershipManager implements ServiceGroupMembershipManager {

    private final List<ServiceGroupMember> members = new ArrayList<>();

    @Override
    public ServiceGroupRules.ServiceGroupMembershipManagerType getType() {
        return ServiceGroupRules.ServiceGroupMembershipManagerType.STATIC;
    }

    @Override
    public ServiceGroupRules getServiceGroupRules() {
        return null;
    }

    @Override
    public Collection<ServiceGroupMember> getAllMembers() {
        return members;
    }

    @Override
    public Collection<ServiceGroupMember> addMembers(Collection<ServiceGroupMember> newMembers) {
        List<ServiceGroupMember> added = new ArrayList<>();
        if (newMembers != null) {
            for (ServiceGroupMember member : newMembers) {
                // Checking the kept list after each add also drops repeats within one batch:
                // members [b] plus [a, a, null, b] gives added [a] and members [b, a].
                if (member != null && !members.contains(member)) {
                    members.add(member);
                    added.add(member);
                }
            }
        }
        return added;
    }

    @Override
    public Collection<ServiceGroupMember> removeMembers(Collection<ServiceGroupMember> oldMembers) {
        List<ServiceGroupMember> removed = new ArrayList<>();
        if (oldMembers != null) {
            for (ServiceGroupMember member : oldMembers) {
                // Loops because the list, open to direct additions, may hold a member twice, yet
                // each is reported once: members [a, b, a] minus [a, c] leaves [b] and returns
                // [a].
                while (members.remove(member)) {
                    if (!removed.contains(member)) {
                        removed.add(member);
                    }
                }
            }
        }
        return removed;
    }

    @Override
    public Collection<ServiceGroupMember> removeAllMembers() {
        // Copied before the clear so the returned list still holds the old members.
        List<ServiceGroupMember> removed = new ArrayList<>(members);
        members.clear();
        return removed;
    }

    @Override
    public boolean containsMember(ServiceGroupMember member) {
        return members.contains(member);
    }
}
