/*
 * Pairs a list of VM UUID strings with a list of snapshot schedules in one XML root element. It
 * carries the data only and does not check that either list is set.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class VirtualMachineBulkSnapshotScheduleConfig extends PelvemexObject {
    private List<String> vmPelvemexUuids;
    private List<VirtualMachineSnapshotSchedule> snapshotSchedules;

    /**
     * JAXB writes a list of strings on an attribute as a single whitespace-separated value, so an
     * id containing a space would split into two ids on reading.
     */
    @XmlAttribute
    public List<String> getVmPelvemexUuids() {
        return vmPelvemexUuids;
    }

    public void setVmPelvemexUuids(List<String> ids) {
        this.vmPelvemexUuids = ids;
    }

    /**
     * Each schedule becomes its own repeated element.
     */
    @XmlElement
    public List<VirtualMachineSnapshotSchedule> getSnapshotSchedules() {
        return snapshotSchedules;
    }

    /**
     * Stores the caller's list itself, without copying it.
     */
    public void setSnapshotSchedules(List<VirtualMachineSnapshotSchedule> snapshotSchedules) {
        this.snapshotSchedules = snapshotSchedules;
    }
}
