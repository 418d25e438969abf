package com.pelvemex.oms.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvemex.job.JobService;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class StdWorkflowTest {

    /**
     * The first task has no files to create and succeeds; the second has no paths to delete and
     * fails. The workflow ends FAILED with the second task's error, after reverting both tasks.
     */
    @Test
    public void failedTaskFailsTheWorkflowAndRevertsTheTasksBeforeIt() {
        CreateFileStorageObjectsTask create = new CreateFileStorageObjectsTask();
        DeleteFileFromFileSystemTask delete = new DeleteFileFromFileSystemTask();
        WorkflowSpec spec = new WorkflowSpec(new HashMap<Integer, Object>(), new ArrayList<Integer>(),
                TransitionSpec.build(Arrays.<Task>asList(create, delete)), new ArrayList<String>(),
                JobType.CREATE_STORAGE_OBJECT, "test");
        StdWorkflow wf = StdWorkflowFactory.createWorkflow(spec, false, -1);

        wf.run();

        assertEquals(TaskOutcome.FINISHED_OK, create.getOutcome());
        assertEquals(TaskOutcome.FINISHED_FAILED, delete.getOutcome());
        assertEquals(JobState.FAILED, wf.getJobState());
        assertNotNull(wf.getResult().getError());

        JobProgress progress = JobService.getInstance().getJobProgress(wf.getId());
        assertEquals(JobState.FAILED, progress.getJobState());
        assertEquals(JobType.CREATE_STORAGE_OBJECT, progress.getJobType());
        assertEquals("test", progress.getTag());
        List<TaskError> errors = progress.getErrors();
        assertEquals(1, errors.size());
        assertEquals(Log.Message.WF_FILE_DELETE_OPERATION_FAILED.getFormattedMessage(),
                errors.get(0).getErrorMap().get("errorMessage"));
        // the create task was reverted last
        assertEquals("cleanup finishes", progress.getStatus());
        assertEquals(1.0f, progress.getProgressPercent(), 0.0f);
    }

    /**
     * The first task is given no objects to persist and throws; the task after it must not run,
     * and the workflow ends FAILED.
     */
    @Test
    public void taskThatThrowsStopsTheWorkflow() {
        PersistStorageObjectsAndRelationsTask persist = new PersistStorageObjectsAndRelationsTask();
        CreateFileStorageObjectsTask create = new CreateFileStorageObjectsTask();
        WorkflowSpec spec = new WorkflowSpec(new HashMap<Integer, Object>(), new ArrayList<Integer>(),
                TransitionSpec.build(Arrays.<Task>asList(persist, create)), new ArrayList<String>(),
                JobType.CREATE_STORAGE_OBJECT, "test");
        StdWorkflow wf = StdWorkflowFactory.createWorkflow(spec, false, -1);

        wf.run();

        assertEquals(TaskOutcome.FINISHED_FAILED, persist.getOutcome());
        assertEquals(TaskOutcome.UNKNOWN, create.getOutcome());
        assertEquals(JobState.FAILED, wf.getJobState());
    }
}
