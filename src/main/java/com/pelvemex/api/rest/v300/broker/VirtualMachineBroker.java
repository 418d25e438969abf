package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;
import com.pelvemex.api.rest.v300.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v300.dto.domain.VmFilterScope;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;

import java.util.List;
import java.util.Set;

public interface VirtualMachineBroker {

    /**
     * Called with a spec this returns a VmFilterScope. The no-argument overload below returns the
     * v110 FilterScope.
     */
    public VmFilterScope getFilterScope(PageFilterSpec pageFilterSpec);

    public FilterScope getFilterScope();

    /**
     * Overloaded with the String form below. A null literal resolves only to the String form,
     * since a long cannot be null.
     */
    public void deleteReplConfig(long id) throws PelvemexException;

    public void deleteReplConfig(String pelvemexUuid) throws PelvemexException;

    /**
     * The config is created together with the VM's pelvemexUuid.
     */
    public VirtualMachineReplicationConfig createReplConfig(VirtualMachineReplicationConfig newConfig, String pelvemexUuid) throws PelvemexException;
    
    /**
     * Returns the v300 Page and declares no checked exception.
     */
    public Page getVms(PageFilterSpec pageFilterSpec);

    /**
     * To collect and return trend data stats for a virtualMachine
     *
     * @param vmUuid The UUID of the VM to collect the trend data stats
     * @param pageFilterSpec Default range will be used if date is not provided
     * @return The collected TrendData stats for a virtual machine
     */
    public abstract Page getTrendData(String vmUuid, PageFilterSpec pageFilterSpec);
    
    public abstract Page getLatestTrendData(String vmUUID, PageFilterSpec pageFilterSpec);

    /**
     * The uuid is a plain String here, not the Uuid type used by other brokers.
     */
    public abstract VirtualMachine getVm(String uuid);

    public abstract java.util.List<VirtualMachine> getParentVmsNotReplicated(String uuid);

    /**
     * updateColumnsList is a Set despite its name, so a repeated column name counts once.
     */
    public abstract void updateVm(VirtualMachine updateVmSpec, java.util.Set<String> updateColumnsList) throws PelvemexException;

    /**
     * Takes the VM as well as the config, unlike DatastoreBroker.updateReplConfig.
     */
    public void updateReplConfig(VirtualMachine vm, VirtualMachineReplicationConfig vmReplConfig, java.util.Set<String> updateColumnsList) throws PelvemexException;

    /**
     * Update the snapshot schedule for this VM.
     */
    public void updateSnapshotSchedule(VirtualMachine vm, VirtualMachineSnapshotSchedule schedule, java.util.Set<String> updateColumnsList) throws PelvemexException;

    /** Update such that the user snapshot schedule is empty so that only system schedule holds for this VM. */
    public void updateSnapshotScheduleToDefault(List<String> vmIds) throws PelvemexException;

    /**
     * Support clone of VM
     */
    Task createClone(String parentVmUuid, VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException;

    /** Returns a URL to download a list of all Virtual Machines. */
    public abstract String createVmListDownloadableUrl(VirtualMachineDownloadableReportFilter filter) throws PelvemexException;
    
    /** Returns a URL to download stats of a Virtual Machine. */
    public abstract String createStatsDownloadableUrl(String vmUuid, VirtualMachineStatDownloadableReportFilter filter) throws PelvemexException;

}
