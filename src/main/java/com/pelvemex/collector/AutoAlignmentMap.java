/*
 * Remembers, across polls, which virtual disks were last reported auto-aligned, keyed by VM uuid
 * and disk uuid joined with a slash; updates and lookups are synchronized so they can run on
 * different threads.
 */
package com.pelvemex.collector;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AutoAlignmentMap {
    // Used to track which vdisk's were reported to be auto-aligned when last polled.
    private Set<String> alignedVdisks_ = new HashSet<>();

    public synchronized void updateMappings(Collection<CollectorVirtualMachine> vmsToUpdate) {
        for (final CollectorVirtualMachine vm : vmsToUpdate) {
            for (final CollectorVirtualMachine.Disk vd : vm.disks()) {
                final String diskKey = vm.vm().uuid() + "/" + vd.disk().uuid();

                // Disks absent from an update keep their earlier state; a disk whose autoAligned
                // value was never set throws NullPointerException here.
                if (vd.autoAligned()) {
                    alignedVdisks_.add(diskKey);
                } else {
                    alignedVdisks_.remove(diskKey);
                }
            }
        }
    }

    public synchronized boolean autoAligned(final String vmId, final String diskId) {
        return alignedVdisks_.contains(vmId + "/" + diskId);
    }
}
