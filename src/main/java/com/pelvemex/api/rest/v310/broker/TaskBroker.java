package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

public interface TaskBroker {
    /**
     * Gets the jobs matching the filter.
     *
     * @param filterSpec
     *            the job filter.
     * @return Page of jobs.
     */
    Page getJobs(TaskFilterSpec filterSpec);

    void acknowledgeJob(String jobId) throws PelvemexException;

    void cancelJob(String jobId) throws PelvemexException;

    /**
     * Declares no exception, unlike cancelJob, so it can be used as a check before cancelling.
     */
    boolean isJobCancelable(String jobId);
}
