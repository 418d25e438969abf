/*
 * Runs a two-step workflow to completion on the test thread, then finds it through the task broker
 * with an id-prefix filter. It checks the task's state, type and error flag, and then that
 * acknowledging the job removes it from the same listing. Calling run() directly means the job has
 * finished before getJobs is asked.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.TaskFilterSpec;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.oms.job.CreateFileStorageObjectsTask;
import com.pelvemex.oms.job.DeleteFileFromFileSystemTask;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.StdWorkflow;
import com.pelvemex.oms.job.StdWorkflowFactory;
import com.pelvemex.oms.job.TransitionSpec;
import com.pelvemex.oms.job.WorkflowSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * REST /task: a finished job is listed with its state and type until it is acknowledged.
 */
public class TaskBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Test
    public void failedJobIsListedUntilAcknowledged() throws Exception {
        // a job whose second step fails (no paths to delete)
        WorkflowSpec spec = new WorkflowSpec(new HashMap<Integer, Object>(), new ArrayList<Integer>(),
                TransitionSpec.build(Arrays.<com.pelvemex.oms.job.Task>asList(new CreateFileStorageObjectsTask(),
                        new DeleteFileFromFileSystemTask())), new ArrayList<String>(),
                JobType.CREATE_STORAGE_OBJECT, "task-test");
        // The workflow is only built here; nothing runs until wf.run() on the next line.
        StdWorkflow wf = StdWorkflowFactory.createWorkflow(spec, false, -1);
        wf.run();

        TaskBrokerImpl broker = new TaskBrokerImpl();
        TaskFilterSpec filter = new TaskFilterSpec();
        // Filtering on ids that start with the workflow id should match this job alone, hence the
        // single expected item. The uuid check allows the task uuid to extend the workflow id.
        filter.setStartsWithId(wf.getId());
        Page page = broker.getJobs(filter);
        assertEquals(1, page.getItems().size());
        Task task = (Task) page.getItems().get(0);
        assertTrue(task.getUuid().getUuid(), task.getUuid().getUuid().startsWith(wf.getId()));
        assertEquals(Task.TaskState.FAILED, task.getState());
        assertEquals(Task.TaskType.CREATE_STORAGE_OBJECT, task.getType());
        // The failed second step sets the progress error flag as well as the FAILED state.
        assertTrue(task.isProgressError());

        broker.acknowledgeJob(wf.getId());
        // After acknowledgement the same filter must return an empty page.
        assertTrue(broker.getJobs(filter).getItems().isEmpty());
    }
}
