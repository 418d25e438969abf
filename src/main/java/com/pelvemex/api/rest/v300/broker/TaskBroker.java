package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v300.dto.PageFilterSpec;

public interface TaskBroker {

    /**
     * Returns the v300 Page and declares no checked exception.
     */
    com.pelvemex.api.rest.v300.dto.Page getJobs(PageFilterSpec pageFilterSpec);

    /**
     * Invoked for an initial copy of remote vm. User will need to be logged on
     * to source. And will call the target vmstore.
     *
     * @param vmCloneSpec
     */
    Task createRemoteCopyJob(VirtualMachineCloneSpec vmCloneSpec) throws PelvemexException;

    /**
     * Invoked by the user to acknowledge a particular error.
     *
     * @param jobId
     */
    public void acknowledgeJob(String jobId) throws PelvemexException;

    /**
     * cancelJob declares PelvemexException, while isJobCancelable declares no checked exception.
     */
    public void cancelJob(String jobId) throws PelvemexException;

    public boolean isJobCancelable(String jobId);
}
