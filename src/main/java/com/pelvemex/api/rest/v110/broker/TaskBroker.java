/*
 * Declares job operations keyed by task UUID Strings: paged listing, creating a remote copy job
 * from a clone spec, acknowledging and cancelling. isJobCancelable returns a boolean without a
 * declared exception, so it can be asked before calling cancelJob.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;

public interface TaskBroker {

    /**
     * getJobs and isJobCancelable declare no checked exception; the other methods may throw
     * PelvemexException.
     */
    public Page getJobs(PageFilterSpec spec);

    public Task createRemoteCopyJob(VirtualMachineCloneSpec virtualMachineRemoteCloneSpec) throws PelvemexException;

    public void acknowledgeJob(String taskUuid) throws PelvemexException;

    public void cancelJob(String taskUuid) throws PelvemexException;

    public boolean isJobCancelable(String taskUuid);
}
