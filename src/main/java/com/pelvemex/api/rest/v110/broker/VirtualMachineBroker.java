/*
 * Declares virtual machine operations: paged listing and trend data, single VM lookup,
 * field-restricted updates of VMs, replication configs and snapshot schedules, replication config
 * create and delete, downloadable report URLs, a filter scope and cloning. Lookups, paging and
 * getFilterScope declare no checked exception, while every method that changes state, and each URL
 * builder, may throw PelvemexException.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig;

import java.util.List;
import java.util.Set;

public interface VirtualMachineBroker {

    /**
     * Overloaded by id and by the VM's UUID; an int or long argument selects this overload, a
     * String the next.
     */
    public void deleteReplConfig(long replConfigId) throws PelvemexException;

    public void deleteReplConfig(String pelvemexUuid) throws PelvemexException;

    /**
     * The VM's UUID is passed beside the configuration rather than inside it.
     */
    public VirtualMachineReplicationConfig createReplConfig(
            VirtualMachineReplicationConfig vmReplConf,
            String pelvemexUuid) throws PelvemexException;

    public Page getVms(PageFilterSpec pageFilterParams);

    public Page getTrendData(String uuid, PageFilterSpec pageFilterParams);

    public Page getLatestTrendData(String uuid, PageFilterSpec pageFilterParams);

    public VirtualMachine getVm(String uuid);

    public List<VirtualMachine> getParentVmsNotReplicated(String uuid);

    public void updateVm(VirtualMachine vmInfo, Set<String> fields) throws PelvemexException;

    /**
     * Takes the owning VM object beside the config, unlike createReplConfig, which takes the VM
     * UUID as a String.
     */
    public void updateReplConfig(
            VirtualMachine vm,
            VirtualMachineReplicationConfig vmReplConf,
            Set<String> fields) throws PelvemexException;

    public void updateSnapshotSchedule(
            VirtualMachine vm,
            VirtualMachineSnapshotSchedule vmSchedule,
            Set<String> fields) throws PelvemexException;

    /**
     * Takes a list of UUID Strings, so one call covers many VMs, and passes no schedule, unlike
     * updateSnapshotSchedule.
     */
    public void updateSnapshotScheduleToDefault(List<String> uuids) throws PelvemexException;

    public String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException;

    public String createStatsDownloadableUrl(
            String uuid,
            VirtualMachineStatDownloadableReportFilter filter) throws PelvemexException;

    public FilterScope getFilterScope();

    /**
     * Returns a Task, unlike SnapshotBroker.createClone, which returns void and throws plain
     * Exception.
     */
    public Task createClone(String vmUuid, VirtualMachineCloneSpec spec) throws PelvemexException;

}
