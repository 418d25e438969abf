/*
 * Derives a group's members from a submount rule: each time members are asked for, it walks every
 * VM the hypervisor multiplexor singleton reports and keeps those the helper matches to the rule's
 * submount. No member list is stored, so the result follows the current VM inventory, and the add
 * and remove calls change nothing and report nothing.
 */
package com.pelvemex.svg.manager.rules;

import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.rules.SubmountBasedRule;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The members are the VMs whose datastore is mounted on the rule's submount. They are worked out
 * from the current VM list on each call, so members can be neither added nor removed by hand.
 */
public class SubmountBasedMembershipManager implements ServiceGroupMembershipManager {

    private final SubmountBasedRule rule;

    public SubmountBasedMembershipManager(SubmountBasedRule rule) {
        this.rule = rule;
    }

    @Override
    public ServiceGroupRules.ServiceGroupMembershipManagerType getType() {
        return ServiceGroupRules.ServiceGroupMembershipManagerType.SUBMOUNT_BASED;
    }

    @Override
    public ServiceGroupRules getServiceGroupRules() {
        return rule;
    }

    @Override
    public Collection<ServiceGroupMember> getAllMembers() {
        List<ServiceGroupMember> members = new ArrayList<>();
        // A null VM collection is treated as having no VMs, giving an empty list.
        Collection<VirtualMachine> vms = HypervisorMultiplexor.getInstance().allVirtualMachines();
        if (vms != null) {
            for (VirtualMachine vm : vms) {
                if (ServiceGroupHelper.isServiceGroupSubmountMatch(rule.getSubmount(), vm)) {
                    // Each member takes its two ids from the VM and is typed as a virtual machine;
                    // containsMember compares these objects by equals.
                    members.add(new ServiceGroupMember(vm.getPelvemexUuid(), ServiceGroupMember.Type.VIRTUAL_MACHINE,
                            vm.uuid()));
                }
            }
        }
        return members;
    }

    @Override
    public Collection<ServiceGroupMember> addMembers(Collection<ServiceGroupMember> members) {
        return Collections.emptyList();
    }

    @Override
    public Collection<ServiceGroupMember> removeMembers(Collection<ServiceGroupMember> members) {
        return Collections.emptyList();
    }

    @Override
    public Collection<ServiceGroupMember> removeAllMembers() {
        return Collections.emptyList();
    }

    @Override
    public boolean containsMember(ServiceGroupMember member) {
        // Rebuilds the whole member list on every call, so its cost grows with the number of VMs.
        return getAllMembers().contains(member);
    }
}
