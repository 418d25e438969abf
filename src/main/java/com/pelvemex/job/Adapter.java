/*
 * Fills a REST Task from a JobProgress record. State and type are matched by enum name, and
 * replication stats supply the remaining time and percent. Extra name/value properties come from
 * the replication link and from the running workflow. Cancelability and creation time come from
 * the JobService passed in, while the workflow lookup goes through the JobService singleton.
 */
package com.pelvemex.job;

import com.pelvemex.api.rest.v110.dto.EntityTargetType;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Adapter {
	
	/**
	 * Convert a given instance of {@link JobProgress} to {@link Task}
	 * and set data as needed
	 * 
	 * @param job
	 * 				instance of {@link Task}
	 * @param progress
	 * 				instance of {@link JobProgress}
	 * @param jobService
	 * 				instance of {@link JobService}
	 * @param entityTargetType
	 * 				instance of {@link EntityTargetType}
	 */
	public static void adaptJobProgressToTask(Task job, final JobProgress progress, final JobService jobService,
	        final EntityTargetType entityTargetType) 
	{
	    job.setUuid(new Uuid(progress.getWorkflowId()));
        // The names of the progress enums are passed to the getType lookups of the Task enums.
        job.setState(Task.TaskState.getType(progress.getJobState().name()));
        job.setType(Task.TaskType.getType(progress.getJobType().name()));
        
        job.setTargetType(entityTargetType);
        job.setTargetIds(progress.getTargetVmIds());
        job.setProgressError(progress.isProgressError());
        
        List<Task.TaskProperty> propEntities = new ArrayList<Task.TaskProperty>();
        // Without stats, the remaining time, the percent and the replLinkName property are all
        // left unset.
        if (progress.getStats() != null)
        {
            RemoteCopyJobReplStats rcReplStats = progress.getStats();
            job.setProgressSecondsRemaining(rcReplStats.getTimeRemainingInSecond());
            job.setProgressPercent((float) rcReplStats.getPercentCompleted());

            ReplLink replLink = ReplManager.getInstance().findReplLink(progress.getStats().getReplLinkId());
            // A link id that finds no link simply adds no replLinkName property.
            if (replLink != null)
            {
                Task.TaskProperty propEntity = new Task.TaskProperty();
                propEntity.setName("replLinkName");
                propEntity.setValue(replLink.getLabel());
                propEntities.add(propEntity);
            }
        }
        // -1 means no config. Only a RemoteCopyWorkflow whose id is above zero adds replConfigId,
        // so id 42 gives the value "42".
        long replConfigId = -1;
        Workflow workflow = JobService.getInstance().getWorkflow(progress.getWorkflowId());
        if (workflow != null && workflow instanceof RemoteCopyWorkflow)
        {
            replConfigId = ((RemoteCopyWorkflow) workflow).getReplVmConfigId();
        }
        if (replConfigId > 0)
        {
            Task.TaskProperty propEntity = new Task.TaskProperty();
            propEntity.setName("replConfigId");
            propEntity.setValue(Long.toString(replConfigId));
            propEntities.add(propEntity);
        }

        // The property list is always set, even when it is empty.
        job.setProperties(propEntities);
        job.setIsCancelable(jobService.isJobCancelable(progress.getWorkflowId()));
        // The Date constructor treats the creation time as epoch milliseconds.
        job.setCreateDate(new Date(jobService.getJobCreationTime(progress.getWorkflowId())));
        job.setProgressDescription(progress.getStatus());
	}
}
